/*
 * Parse-tree node printed as a caret directly followed by its children's SPARQL text, with no
 * space or parentheses between them.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTInverseIRIref extends SimpleNode {

  public ASTInverseIRIref(int id) {
    super(id);
  }

  public ASTInverseIRIref(sparqlParse parser, int id) {
    super(parser, id);
  }

  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    sb.append("^");
    sb.append(super.printSPARQLText());

    return sb.toString();
  }


}
