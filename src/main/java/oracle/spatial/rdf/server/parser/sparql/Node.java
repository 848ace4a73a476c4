package oracle.spatial.rdf.server.parser.sparql;

/**
 * A node of the SPARQL parse tree. The parser builds the tree through the jjt* methods; the
 * optimizers also clone, rewire and print it.
 */
public interface Node
{
  /** Called when the node is made the current node of the parser. */
  public void jjtOpen();

  /** Called after all the children of the node have been added. */
  public void jjtClose();

  public void jjtSetParent(Node n);

  /**
   * Null for a node just made by cloneNode, which has no parent.
   */
  public Node jjtGetParent();

  /** Puts n at index i of the children, growing the child array when needed. */
  public void jjtAddChild(Node n, int i);

  /**
   * Indices start at 0; after jjtRemoveChild(pos) the child that was at pos + 1 is at pos.
   */
  public Node jjtGetChild(int i);

  public int jjtGetNumChildren();

  /** Replaces the children with childNum empty slots. */
  public void jjtSetInitCapacity(int childNum);

  /** Removes the child at pos and moves the later children one place down. */
  public void jjtRemoveChild(int pos);

  /** A copy of this node alone, with its own fields but no parent and no children. */
  public Node cloneNode();

  /** A deep copy of this node and its whole subtree. */
  public Node cloneSubTree();

  /** The SPARQL text of this node and its subtree. */
  public String printSPARQLText() throws ParseException;
}
