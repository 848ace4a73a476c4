/*
 * Parse-tree node printed as OPTIONAL on a new line followed directly by its children's SPARQL
 * text, with no space added between them.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTOptionalGraphPattern extends SimpleNode {

  public ASTOptionalGraphPattern(int id) {
    super(id);
  }

  public ASTOptionalGraphPattern(sparqlParse parser, int id) {
    super(parser, id);
  }

  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    sb.append("\nOPTIONAL");
    sb.append(super.printSPARQLText());

    return sb.toString();
  }
}
