/*
 * Parse-tree node printed on a new line as OFFSET and a space, followed directly by its children's
 * SPARQL text.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTOffsetClause extends SimpleNode {

  public ASTOffsetClause(int id) {
    super(id);
  }

  public ASTOffsetClause(sparqlParse parser, int id) {
    super(parser, id);
  }

  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    sb.append("\nOFFSET ");
    sb.append(super.printSPARQLText());

    return sb.toString();
  }
}
