/*
 * Parse-tree node printed as its children's SPARQL text wrapped as (^ ... ), so the caret and the
 * text share one pair of parentheses.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTInversePathElt extends SimpleNode {

  public ASTInversePathElt(int id) {
    super(id);
  }

  public ASTInversePathElt(sparqlParse parser, int id) {
    super(parser, id);
  }

  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    sb.append("(^");
    sb.append(super.printSPARQLText()).append(")");

    return sb.toString();
  }
}
