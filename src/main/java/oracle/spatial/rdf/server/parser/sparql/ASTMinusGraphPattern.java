/*
 * Parse-tree node printed as MINUS on a new line followed directly by its children's SPARQL text,
 * with no space added between them.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTMinusGraphPattern extends SimpleNode {

  public ASTMinusGraphPattern(int id) {
    super(id);
  }

  public ASTMinusGraphPattern(sparqlParse parser, int id) {
    super(parser, id);
  }

  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    sb.append("\nMINUS");
      sb.append(super.printSPARQLText());

    return sb.toString();
  }

}
