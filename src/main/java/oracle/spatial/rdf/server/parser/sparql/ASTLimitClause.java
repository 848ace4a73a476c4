/*
 * Parse-tree node printed on a new line as LIMIT and a space, followed directly by its children's
 * SPARQL text.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTLimitClause extends SimpleNode {

  public ASTLimitClause(int id) {
    super(id);
  }

  public ASTLimitClause(sparqlParse parser, int id) {
    super(parser, id);
  }

  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    sb.append("\nLIMIT ");
    sb.append(super.printSPARQLText());

    return sb.toString();
  }
}
