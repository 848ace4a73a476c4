/*
 * Parse-tree node whose SPARQL text is its children's text wrapped in parentheses, with a space
 * after the opening parenthesis but none before the closing one.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTMultiplicativeExpression extends SimpleNode {

  public ASTMultiplicativeExpression(int id) {
    super(id);
  }

  public ASTMultiplicativeExpression(sparqlParse parser, int id) {
    super(parser, id);
  }

  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    sb.append("( ");
    sb.append(super.printSPARQLText());
    sb.append(")");
    
    return sb.toString();
  }
}
