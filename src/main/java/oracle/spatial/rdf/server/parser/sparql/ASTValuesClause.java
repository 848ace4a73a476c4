/*
 * Prints a VALUES clause as a newline and the VALUES keyword, followed by the children's text from
 * the superclass.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTValuesClause extends SimpleNode {

  public ASTValuesClause(int id) {
    super(id);
  }

  public ASTValuesClause(sparqlParse p, int id) {
    super(p, id);
  }
  
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer("\nVALUES ");
    sb.append(super.printSPARQLText());
    return sb.toString();
  }
}
