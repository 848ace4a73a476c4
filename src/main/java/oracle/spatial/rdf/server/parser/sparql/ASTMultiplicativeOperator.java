/*
 * Parse-tree node whose name field holds the operator text; printing emits that name followed by
 * one space, and the clone copies only the name.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTMultiplicativeOperator extends SimpleNode {

  public String name;

  public ASTMultiplicativeOperator(int id) {
    super(id);
  }

  public ASTMultiplicativeOperator(sparqlParse parser, int id) {
    super(parser, id);
  }

  @Override
  public Node cloneNode() {
    ASTMultiplicativeOperator rc = new ASTMultiplicativeOperator(parser, id);
    rc.children = null;
    rc.parent = null;
    rc.name = this.name;
    return rc;

  }

  public String toString() {
    return super.toString() + ": " + name;
  }

  @Override
  public String printSPARQLText() {
    StringBuffer sb = new StringBuffer();

    // A null name prints as the text null, since StringBuffer.append writes a null String that
    // way.
    sb.append(name).append(" ");


    return sb.toString();
  }
}
