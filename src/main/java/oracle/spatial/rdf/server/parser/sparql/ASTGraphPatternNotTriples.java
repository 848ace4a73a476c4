/*
 * Node carrying one flag, transformedBindings, which starts false, is copied by cloneNode and is
 * appended by toString. Unlike most sibling nodes, cloneNode here does not itself set children or
 * parent.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTGraphPatternNotTriples extends SimpleNode {

  public ASTGraphPatternNotTriples(int id) {
    super(id);
    transformedBindings = false;            // clone needed
  }

  public ASTGraphPatternNotTriples(sparqlParse p, int id) {
    super(p, id);
    transformedBindings = false;
  }

  @Override
  public Node cloneNode() {
    ASTGraphPatternNotTriples ans = new
      ASTGraphPatternNotTriples(this.parser, this.id);
    ans.transformedBindings = this.transformedBindings;
    return ans;
  }

  @Override
  public String toString() {
    return super.toString() + " transformedBindings: " + transformedBindings;
  }

  /**
   * Only prepends prefix to the single-line toString output.
   */
  public String toString(String prefix) {
    return prefix + toString();
  }

  public boolean transformedBindings = false;
}
