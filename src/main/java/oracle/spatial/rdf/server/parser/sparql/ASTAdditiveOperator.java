/*
 * Leaf node of the SPARQL tree for one additive operator, whose symbol is kept in name.
 */
package oracle.spatial.rdf.server.parser.sparql;

/**
 * Holds the operator symbol, + or -, in name.
 */
public class ASTAdditiveOperator extends SimpleNode {

  public String name;

  public ASTAdditiveOperator(int id) {
    super(id);
  }

  public ASTAdditiveOperator(sparqlParse parser, int id) {
    super(parser, id);
  }

  /**
   * The copy has no children or parent, so the caller must attach it.
   */
  @Override
  public Node cloneNode() {
    ASTAdditiveOperator rc = new ASTAdditiveOperator(parser, id);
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
    // The trailing space keeps the operator apart from the next operand.
    return name + " ";
  }
}
