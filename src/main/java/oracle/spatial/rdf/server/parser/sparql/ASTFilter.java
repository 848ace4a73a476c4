/*
 * Prints its children through the SimpleNode printer inside "FILTER (" and ")", so child text T
 * becomes "FILTER (T)".
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTFilter extends SimpleNode {
  public ASTFilter(int id) {
    super(id);
  }

  public ASTFilter(sparqlParse p, int id) {
    super(p, id);
  }

  public String printSPARQLText() throws ParseException {
    StringBuffer s = new StringBuffer();
    s.append("FILTER (");
    s.append(super.printSPARQLText());
    s.append(")");
    return s.toString();
  }
}
