/*
 * Function-call node. Its first child prints the function name, and the later children print the
 * arguments in order. The DISTINCT flag, set through the ASTFunctionArgs methods, is the only
 * state cloneNode copies; children and parent are left for the tree copier.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTFunctionCall extends SimpleNode implements ASTFunctionArgs {

  public ASTFunctionCall(int id) {
    super(id);
  }

  public ASTFunctionCall(sparqlParse p, int id) {
    super(p, id);
  }

  public void setsDistinct(boolean isDistinct) {
    this.isDistinct = isDistinct;
  }

  public boolean getDistinct() {
    return isDistinct;
  }

  @Override
    public Node cloneNode() {
    ASTFunctionCall ans = new ASTFunctionCall(this.parser, this.id);
    ans.children = null;
    ans.parent = null;
    ans.setsDistinct(this.isDistinct);
    return ans;
  }

  public String printSPARQLText() throws ParseException {
    StringBuffer s = new StringBuffer();

    // With children f, a, b and isDistinct set, the text is "f( DISTINCT a,b)". A null children
    // array yields an empty string.
    if (children != null) {
      Node node = children[0];
      if (node != null)
        s.append(node.printSPARQLText());
      s.append("(");
      if (isDistinct)
        s.append(" DISTINCT ");
      for (int i = 1; i < children.length; i++) {
        node = children[i];
        if (node != null) {
          s.append(node.printSPARQLText());
          // A comma follows every argument except the one at the last index.
          if (i < children.length - 1) {
            s.append(",");
          }
        }
      }
      s.append(")");
    }
    return s.toString();
  }

  private boolean isDistinct = false;
}
