/*
 * Prints a WHERE clause as the WHERE keyword and a space, followed by the text the superclass
 * produces for the children.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTWhereClause extends SimpleNode {

  public ASTWhereClause(int id) {
    super(id);
  }

  public ASTWhereClause(sparqlParse p, int id) {
    super(p, id);
  }

  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer("WHERE ");
    sb.append(super.printSPARQLText());
    return sb.toString();
  }
  
}
