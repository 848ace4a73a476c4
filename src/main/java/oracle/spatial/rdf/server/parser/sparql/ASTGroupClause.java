/*
 * Prints "GROUP BY " followed by the SimpleNode rendering of its children, adding nothing after
 * them.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTGroupClause extends SimpleNode {
  public ASTGroupClause(int id) {
    super(id);
  }

  public ASTGroupClause(sparqlParse p, int id) {
    super(p, id);
  }

  public String printSPARQLText() throws ParseException {
    StringBuffer s = new StringBuffer();
    s.append("GROUP BY ");
    s.append(super.printSPARQLText());
    return s.toString();
  }
}
