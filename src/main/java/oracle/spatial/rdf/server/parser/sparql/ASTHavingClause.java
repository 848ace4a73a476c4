/*
 * Prints "HAVING " followed by the SimpleNode rendering of its children, adding nothing after
 * them.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTHavingClause extends SimpleNode {
  public ASTHavingClause(int id) {
    super(id);
  }

  public ASTHavingClause(sparqlParse p, int id) {
    super(p, id);
  }

  public String printSPARQLText() throws ParseException {
    StringBuffer s = new StringBuffer();
    s.append("HAVING ");
    s.append(super.printSPARQLText());
    return s.toString();
  }

}
