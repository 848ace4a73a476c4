/*
 * Parse-tree leaf for a comparison operator. The operator text lives in the public name field.
 * cloneNode copies that field, and printSPARQLText emits it followed by a single space.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTComparisonOperator extends SimpleNode {
  public ASTComparisonOperator(int id) {
    super(id);
  }

  public ASTComparisonOperator(sparqlParse p, int id) {
    super(p, id);
  }

  @Override
  public Node cloneNode() {
    ASTComparisonOperator ans = new ASTComparisonOperator(this.parser, this.id);
    ans.children = null;
    ans.parent = null;
    ans.name = this.name;
    return ans;
  }

  @Override
  public String toString() {
    return super.toString() + ": " + name;
  }

  public String printSPARQLText() {
    String s = name + " ";
    return s;
  }

  public String name;
}
