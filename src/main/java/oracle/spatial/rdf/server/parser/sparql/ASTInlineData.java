/*
 * Parse-tree node whose SPARQL text is the keyword VALUES followed directly by whatever SimpleNode
 * prints for its children.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTInlineData extends SimpleNode {

  public ASTInlineData(int id) {
    super(id);
  }

  public ASTInlineData(sparqlParse parser, int id) {
    super(parser, id);
  }

  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    sb.append("VALUES ");
    sb.append(super.printSPARQLText());

    return sb.toString();
  }
}
