package oracle.spatial.rdf.server.parser.sparql;

/**
 * Constant boolean put into a filter in place of a part that cannot be true, with the SQL
 * condition in name, "(1=0)" or "(null=null)". It is not made by the parser: its id is -1, which
 * has no entry in the node name table.
 */
public class ASTBooleanSpecialNode extends SimpleNode {

  public String name;

  public ASTBooleanSpecialNode(int id) {
    super(id);
  }

  public ASTBooleanSpecialNode(sparqlParse p, int id) {
    super(p, id);
  }

  public Node cloneNode() {
    ASTBooleanSpecialNode n = new ASTBooleanSpecialNode(parser, id);
    n.children = null;
    n.parent = null;
    n.name = this.name;
    return n;
  }

  @Override
  public String toString() {
    // Id -1 has no entry in the name table, so super.toString is skipped.
    if (id == -1)
      return "BooleanSpecialNode: " + name;
    return super.toString() + ": " + name;
  }

  /**
   * Prints the SQL condition as is, not SPARQL syntax.
   */
  public String printSPARQLText() {
    return name;
  }
}
