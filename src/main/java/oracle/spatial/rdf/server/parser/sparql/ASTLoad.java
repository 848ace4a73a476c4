/*
 * Parse-tree node carrying one silent flag, false by default and set through setSilent, which the
 * clone copies while leaving its children and parent unset.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTLoad extends SimpleNode {

  private boolean silent = false;

  public ASTLoad(int id) {
    super(id);
  }

  public ASTLoad(sparqlParse parser, int id) {
    super(parser, id);
  }

  @Override
  public Node cloneNode() {
    ASTLoad node = new ASTLoad(parser, id);
    node.children = null;
    node.parent = null;
    node.setSilent(this.silent);
    return node;

  }

  public void setSilent(boolean silent) {
    this.silent = silent;
  }

  public boolean getSilent() {
    return this.silent;
  }
}
