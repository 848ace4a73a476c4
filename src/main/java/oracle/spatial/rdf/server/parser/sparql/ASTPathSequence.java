package oracle.spatial.rdf.server.parser.sparql;

/**
 * Property path sequence printed as (a/ b/ c), with the elements joined by slashes.
 */
public class ASTPathSequence extends SimpleNode {

  public ASTPathSequence(int id) {
    super(id);
  }

  public ASTPathSequence(sparqlParse parser, int id) {
    super(parser, id);
  }

  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    //An ASTPathSequence will have a list of ASTPathElt children. So we will have to handle that..
    if (this.children != null) {
      // Parentheses keep the sequence grouped when it sits inside an alternative or an inverse
      // path.
      sb.append("(");

      for (int ii = 0; ii < this.children.length; ii++) {
        Node c = this.children[ii];
        if (c != null) {
          sb.append(c.printSPARQLText());
          if (ii < this.children.length - 1) {
            sb.append("/ ");
          }
        }
      }

      sb.append(")");
    }


    return sb.toString();
  }
}
