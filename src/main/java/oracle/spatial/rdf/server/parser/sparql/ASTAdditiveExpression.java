package oracle.spatial.rdf.server.parser.sparql;

/**
 * Operands separated by additive operators, wrapped in parentheses so precedence is kept when
 * the query is printed again.
 */
public class ASTAdditiveExpression extends SimpleNode {

  public ASTAdditiveExpression(int id) {
    super(id);
  }

  public ASTAdditiveExpression(sparqlParse parser, int id) {
    super(parser, id);
  }

  /**
   * The parentheses keep a - (b + c) from being printed again as a - b + c.
   */
  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    sb.append("( ");
    sb.append(super.printSPARQLText());
    sb.append(")");
    return sb.toString();
  }
}
