/*
 * Parse-tree node for a path repetition modifier written in braces. minOcc and maxOcc hold the
 * bounds, with -1 meaning unset, and exact marks a single count. cloneNode copies all three
 * without children or parent.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTComplexPathMod extends SimpleNode {
  public ASTComplexPathMod(int id) {
    super(id);
  }

  public ASTComplexPathMod(sparqlParse p, int id) {
    super(p, id);
  }

  @Override
  public Node cloneNode() {
    ASTComplexPathMod ans = new ASTComplexPathMod(this.parser, this.id);
    ans.children = null;
    ans.parent = null;
    ans.minOcc = this.minOcc;
    ans.maxOcc = this.maxOcc;
    ans.exact = this.exact;
    return ans;
  }

  @Override
  public String toString() {
    return super.toString() + ": {" + minOcc + "," + maxOcc + "} exact [" +
      exact + "]";
  }

  /**
   * Prints {n} for an exact count, else {min,max} leaving out a bound that is not set.
   */
  public String printSPARQLText() {
    if (exact)
      return "{" + minOcc + "} ";
    // With exact false, minOcc 2 and maxOcc -1 this yields "{2,} ". With both bounds unset it
    // yields "{,} ".
    return "{" + (minOcc >= 0 ? String.valueOf(minOcc) : "") + "," +
      (maxOcc >= 0 ? String.valueOf(maxOcc) : "") + "} ";
  }

  public int minOcc = -1;

  public int maxOcc = -1;

  public boolean exact = false;
}
