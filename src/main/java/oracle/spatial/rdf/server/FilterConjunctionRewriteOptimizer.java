/*
 * Rewrites a SPARQL parse tree so that a FILTER over a conjunction becomes one FILTER pattern per
 * conjunct, flattening nested conjunctions. Each pass searches breadth-first for the first such
 * filter. It builds a copy of the filter's parent with the filter replaced by the split filters,
 * installs that copy in the grandparent at the parent's recorded index, and stops. optimizeQuery
 * repeats passes until one finds nothing, failing with a ParseException after 10000 passes.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import oracle.spatial.rdf.server.parser.sparql.ASTConditionalAndExpression;
import oracle.spatial.rdf.server.parser.sparql.ASTFilter;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

public class FilterConjunctionRewriteOptimizer implements SparqlQueryOptimizer{
  private static final int MAX_ITERS = 10000;

  public Node optimizeQuery(Node q) throws RDFException, ParseException{
     
    boolean changed = true;
    int iters = 0;
    while(changed && iters < MAX_ITERS){
      changed = decomposeOneFilter(q);
      iters++;
    }
    if (iters >= MAX_ITERS) 
      throw new ParseException("FilterConjunctionRewriteOptimizer: entered infinite loop when optimizing query tree");

    return q;  
  }

  private boolean decomposeOneFilter(Node q){
    // Each queued node carries its index in its own parent, so that a rebuilt node can be put back
    // into the same slot.
    Queue<NodePosPair> queue = new LinkedList<NodePosPair>();
    queue.add(new NodePosPair(q, 0));
    while(!queue.isEmpty()){
      NodePosPair p = queue.remove();
      Node curr = p.node;
      int currPos = p.pos;
      for (int i = 0; i < curr.jjtGetNumChildren(); i++){
        Node child = curr.jjtGetChild(i);
        if (!isConjunctiveFilter(child))
          queue.add(new NodePosPair(child,i));
        else{
          List<ASTGraphPatternNotTriples> filters = decomposeConjunction((ASTGraphPatternNotTriples) child);
          Node replacementNode = replaceFilterInParent(curr, filters, i);   
          Node parent = curr.jjtGetParent();
          // The rebuilt node goes into the slot the old parent held, and its parent link is set to
          // match.
          parent.jjtAddChild(replacementNode, currPos);
          replacementNode.jjtSetParent(parent);
          // The pass returns after one rewrite because the tree has changed under the queued
          // entries.
          return true;
        }
      }
    }
    return false;
  }

  private Node replaceFilterInParent(Node old, List<ASTGraphPatternNotTriples> filters, int removeFilterPos){
    // Children are copied in three runs: those before the filter, the split filters, then those
    // after it. For example, x, F, y with F split into f1, f2 becomes x, f1, f2, y.
    Node ret = old.cloneNode();
    // For the example, the capacity is 3 - 1 + 2 = 4: the old count, minus the removed filter,
    // plus the new ones.
    ret.jjtSetInitCapacity(old.jjtGetNumChildren() + filters.size() -1);
    for (int i = 0; i < removeFilterPos; i++){
      Node child = old.jjtGetChild(i);
      ret.jjtAddChild(child, i);
      child.jjtSetParent(ret);
    }
    int pos = removeFilterPos;
    for (ASTGraphPatternNotTriples filter: filters){
      ret.jjtAddChild(filter, pos);
      filter.jjtSetParent(ret);
      pos++;
    }
    for (int i = removeFilterPos+1; i < old.jjtGetNumChildren(); i++){
      Node child = old.jjtGetChild(i);
      ret.jjtAddChild(child,pos);
      child.jjtSetParent(ret);
      pos++;
    }
    return ret;
  }

  // GraphPatternNotTriples (49) holding a single Filter (56) over a ConditionalAndExpression (79)
  private boolean isConjunctiveFilter(Node child){
    // All three levels must match; a filter with more than one child, or one over another
    // expression, is left alone.
    boolean ret = false;
    if (((SimpleNode)child).id == 49){
      ASTGraphPatternNotTriples gpnt = (ASTGraphPatternNotTriples) child;
      if (gpnt.jjtGetNumChildren() == 1 
          && ((SimpleNode)gpnt.jjtGetChild(0)).id == 56){
        ASTFilter filter = (ASTFilter) gpnt.jjtGetChild(0);
        if (filter.jjtGetNumChildren() == 1
            && ((SimpleNode)filter.jjtGetChild(0)).id == 79)
          ret = true;
      }
    }
    return ret;
  }
  
  private List<ASTGraphPatternNotTriples> decomposeConjunction(ASTGraphPatternNotTriples gpnt){
    // Each conjunct gets its own GraphPatternNotTriples and Filter wrapper. A conjunct that is
    // itself a ConditionalAndExpression is split recursively, so the conjuncts a and (b && c)
    // yield the three filters a, b, c.
    List<ASTGraphPatternNotTriples> ret = new ArrayList<ASTGraphPatternNotTriples>(); 
    ASTConditionalAndExpression cond = (ASTConditionalAndExpression) gpnt.jjtGetChild(0).jjtGetChild(0);
    for (int i = 0; i < cond.jjtGetNumChildren(); i++){
      ASTGraphPatternNotTriples candidate = buildGpntFilter(cond.jjtGetChild(i));
      if (isConjunctiveFilter(candidate))
        ret.addAll(decomposeConjunction(candidate));
      else
        ret.add(buildGpntFilter(cond.jjtGetChild(i)));
    }
    return ret;
  }

  private ASTGraphPatternNotTriples buildGpntFilter(Node relExpr){
    // Builds the 49 to 56 to expression chain that isConjunctiveFilter tests for, setting the
    // parent link at each level.
    ASTGraphPatternNotTriples gpnt = new ASTGraphPatternNotTriples(49);
    ASTFilter filter = new ASTFilter(56);
    gpnt.jjtAddChild(filter, 0);
    filter.jjtSetParent(gpnt);
    filter.jjtAddChild(relExpr, 0);
    relExpr.jjtSetParent(filter);
    return gpnt;
  }
  
  private static class NodePosPair{
    Node node; 
    int pos;

    NodePosPair(Node n, int p){
      node = n;
      pos = p;
    }
  }

}
