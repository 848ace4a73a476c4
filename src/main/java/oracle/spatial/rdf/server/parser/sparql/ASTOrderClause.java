/*
 * Parse-tree node printed on a new line as ORDER BY and a space, followed directly by its
 * children's SPARQL text.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTOrderClause extends SimpleNode {

  public ASTOrderClause(int id) {
    super(id);
  }

  public ASTOrderClause(sparqlParse parser, int id) {
    super(parser, id);
  }

  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    sb.append("\nORDER BY ");
    sb.append(super.printSPARQLText());
    return sb.toString();
  }
}
