/*
 * Prefixes the SimpleNode rendering of its children with "GRAPH ", adding no braces or trailing
 * text of its own.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTGraphGraphPattern extends SimpleNode {
  public ASTGraphGraphPattern(int id) {
    super(id);
  }

  public ASTGraphGraphPattern(sparqlParse p, int id) {
    super(p, id);
  }

  public String printSPARQLText() throws ParseException {
    StringBuffer s = new StringBuffer();
    s.append("GRAPH ");
    s.append(super.printSPARQLText());
    return s.toString();
  }
}
