/*
 * Flattens nested group graph patterns. A GraphPatternNotTriples child that directly wraps another
 * GroupGraphPattern is replaced in the outer group by the inner group's children. optimizeQuery
 * repeats depth-first passes, sharing a one-element flag array, until a pass collapses nothing; it
 * fails with a ParseException after 10000 passes.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

public class GGPCollapseOptimizer implements SparqlQueryOptimizer{
  private static final int MAX_ITERS = 10000;

  /* Replaces child position with grandChild-s, in current order
   * post: numChildren(parent) = numChildren(parent) - 1 + numChildren(grandChild)
   */
  public static void collapseGGP (Node parent, Node grandChild, int childIndex){
    // Children are copied out because the child array is cleared and rebuilt. For example, a, X,
    // b, where X wraps a group holding p and q, becomes a, p, q, b, with capacity 3 - 1 + 2 = 4.
    List<Node> children = new ArrayList<Node>();
    for (int i = 0; i < parent.jjtGetNumChildren(); i++)
      children.add(parent.jjtGetChild(i));
    ((SimpleNode)parent).children = null;
    parent.jjtSetInitCapacity(children.size() + grandChild.jjtGetNumChildren() -1);
    int pos = 0;
    for (int j = 0; j < children.size(); j++){
      if (j == childIndex){
        for (int k = 0; k < grandChild.jjtGetNumChildren(); k++){
          Node newChild = grandChild.jjtGetChild(k);
          parent.jjtAddChild(newChild, pos);
          newChild.jjtSetParent(parent);
          pos++;
        }
      }else{
        parent.jjtAddChild(children.get(j), pos);
        pos++;
      }
    }
  }

  public Node optimizeQuery(Node q) throws RDFException, ParseException{
    boolean[] changed = new boolean[1];
    changed[0] = true;
    int iters = 0;
    while(changed[0] && iters < MAX_ITERS){
      changed[0] = false;
      collapseSingleGGP(q, changed); 
      iters++;
    }
    if (iters >= MAX_ITERS) 
      throw new ParseException("GGPCollapseOptimizer: entered infinite loop when optimizing query tree");
    return q;
  }

  /* Does a single DFS GroupGraphPattern collapse
   * (node ids: 48 GroupGraphPattern, 49 GraphPatternNotTriples)
   */
  public void collapseSingleGGP (Node q, boolean[] changed){
    Node child = null, grandChild = null;
    // After any collapse, every further recursive call returns at once, so the pass stops
    // descending.
    if (changed[0]) return;
    if (((SimpleNode)q).id == 48){
      //Look for first child to be collapsed; no backwards recursion 
      for (int i = 0; i < q.jjtGetNumChildren(); i++){
        child = q.jjtGetChild(i);
        if (((SimpleNode)child).id == 49){
          // Only the wrapper's first child is inspected.
          grandChild = child.jjtGetChild(0);
          if (((SimpleNode)grandChild).id == 48){
            changed[0] = true;
            collapseGGP(q, grandChild, i);
          }
        }
        if (!changed[0]) collapseSingleGGP(child, changed);
      }
    }else{
      for (int i = 0; i < q.jjtGetNumChildren(); i++)
        collapseSingleGGP(q.jjtGetChild(i), changed);
    }
  }
}
