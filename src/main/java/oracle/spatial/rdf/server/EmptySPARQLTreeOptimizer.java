/*
 * Simplifies a SPARQL tree in two phases, each repeated until a pass changes nothing. The first
 * phase deletes one empty child per pass; it stops early if the root itself becomes empty. The
 * second phase replaces one qualifying intermediate node per pass with its children. Each pass
 * restarts a depth-first walk from the root, because every edit shifts child indexes. Both phases
 * stop with an RDFException at 10000 passes, and the root's variable lists are reset once at the
 * end.
 */
package oracle.spatial.rdf.server;

import java.util.Stack;

public class EmptySPARQLTreeOptimizer implements SPARQLTreeOptimizer {
  private static final String MAX_ITERS_ERROR = 
    "Error optimizing SPARQL Tree: max iterations reached while removing empty nodes";
  private static final int MAX_ITERS = 10000;

  public EmptySPARQLTreeOptimizer(){
  }

  /* Removes nodes that contain no triple atoms and merges consecutive 
   * UNION, JOIN, LEFT_JOIN nodes
   */
  public SPARQLTreeNode optimizeTree(SPARQLTreeNode q) throws RDFException{
    int iters = 0;
    boolean changed = true;
    // One node is removed per pass, so a root with three empty children takes four passes: three
    // removals and a final pass that reports no change.
    while(!q.isEmpty() && changed && iters < MAX_ITERS){
      changed = removeSingleEmptyNode(q) ;
      iters++;
    }
    if (iters >= MAX_ITERS) 
       throw new RDFException (MAX_ITERS_ERROR);
    iters = 0;
    changed = true;
    // This phase starts only after the empty-node phase has settled, so the walk no longer finds
    // empty children.
    while(!q.isEmpty() && changed && iters < MAX_ITERS){
      changed =  removeSingleNonLeafNode(q);
      iters++;
    }
    if (iters >= MAX_ITERS) 
       throw new RDFException (MAX_ITERS_ERROR);
     
    q.resetVarLists();
    return q;
  }

  /* Removes first empty node encountered. 
   * Returns T if removed any node, F otherwise 
   */
  private boolean removeSingleEmptyNode(SPARQLTreeNode q){
    // Only children are tested, never the root of the walk. The walk ends at the first removal,
    // because index i would no longer match the shifted siblings.
    Stack<SPARQLTreeNode> stack = new Stack<SPARQLTreeNode>();
    stack.push(q);
    while(!stack.isEmpty()){
      SPARQLTreeNode curr = stack.pop();
      for( int i = 0 ; i < curr.getNumChildren(); i++){
        SPARQLTreeNode child = curr.getChild(i);
        if (child.isEmpty()){
          curr.removeChild(i);
          return true;
        }else{
          stack.push(child);
        }
      }
    }
    return false;
  }

  /**
   * Searches depth-first for a single child to dissolve: a SimpleSPARQLTreeNode with children, the
   * low bit of its overloaded service info clear, type 0 or 1, an empty local BGP and no filters.
   */
  private boolean removeSingleNonLeafNode(SPARQLTreeNode q){
    Stack<SPARQLTreeNode> stack = new Stack<SPARQLTreeNode>();
    stack.push(q);
    while(!stack.isEmpty()){
      SPARQLTreeNode curr = stack.pop();
      for( int i = 0 ; i < curr.getNumChildren(); i++){
        SPARQLTreeNode child = curr.getChild(i);
        int num = child.getNumChildren();
        if (num > 0 && SimpleSPARQLTreeNode.class.isInstance(child) 
                && (child.getOverloadedServiceInfo() & 0x01) == 0
                && (child.getType() == 0 || child.getType() == 1)
                && child.containsEmptyLocalBGP() 
                && child.getAllFilters().isEmpty()){          
          // A type-0 child is spliced straight into the parent when it has one child or the parent
          // is itself simple. For example, a child at i=2 with children a, b, c leaves a at 2, b
          // at 3 and c at 4 in the parent.
          if (child.getType() == 0 && (num == 1 || SimpleSPARQLTreeNode.class.isInstance(curr))){
            SPARQLTreeNode grandchild = child.getChild(0);
            if (grandchild.getType() == 0 && 
                    (SimpleSPARQLTreeNode.class.isInstance(grandchild) ||
                     SelectSPARQLTreeNode.class.isInstance(grandchild) ||
                     UnionSPARQLTreeNode.class.isInstance(grandchild)) 
                    && graphCompatible(curr, child, grandchild)){
              curr.removeChild(i);
              curr.addChild(grandchild, i);
              grandchild.setParent(curr);
              int pos = i + 1;
              for (int j = 1; j < child.getNumChildren(); j++){
                SPARQLTreeNode otherChild = child.getChild(j);
                curr.addChild(otherChild, pos);
                otherChild.setParent(curr);
                pos++;
              }
              return true;
            }
          }else{
            // This branch covers type 1, or type 0 with several children under a non-simple
            // parent. The first grandchild takes the child's slot and its type, and the other
            // grandchildren become its own children rather than siblings.
            SPARQLTreeNode grandchild = child.getChild(0);
            if (grandchild.getType() == 0 
                    && SimpleSPARQLTreeNode.class.isInstance(grandchild) && graphCompatible(curr, child, grandchild)){
              curr.removeChild(i);
              curr.addChild(grandchild, i);
              grandchild.setParent(curr);
              grandchild.setType(child.getType());
              for (int j = 1; j < child.getNumChildren(); j++){
                SPARQLTreeNode otherChild = child.getChild(j);
                grandchild.addChild(otherChild);
                otherChild.setParent(grandchild);
              }
              return true;
            }
          }
        }
        stack.push(child);
      }
    }
    return false;
  }

  //TODO: some JOINs in GRAPH clauses have filters, they might be eliminated if possible
  private boolean graphCompatible(SPARQLTreeNode curr, SPARQLTreeNode child, SPARQLTreeNode grandChild){
    // Lifting is allowed if neither adjacent pair involves GRAPH, or if either pair shares the
    // same active graph and both of its nodes are simple. A graph-query child whose grandchild has
    // the low service bit set always blocks lifting.
    if (child.isGraphQuery() && (grandChild.getOverloadedServiceInfo()&0x01) == 0x01)
      return false;
    if (noActiveGraph(curr, child) || noActiveGraph(child, grandChild)) return true;
    if ((sameActiveGraph(curr, child) && 
          SimpleSPARQLTreeNode.class.isInstance(curr) && SimpleSPARQLTreeNode.class.isInstance(child))
            || (sameActiveGraph(child, grandChild) && 
                SimpleSPARQLTreeNode.class.isInstance(child) && SimpleSPARQLTreeNode.class.isInstance(grandChild)))
      return true;
    return false;
  }

  private boolean sameActiveGraph(SPARQLTreeNode t1, SPARQLTreeNode t2){
    // Two non-graph nodes count as sharing a graph; two graph nodes share one only if their active
    // graphs are equal; a mixed pair never does.
    if (t1.isGraphQuery() != t2.isGraphQuery())
      return false;
    if (t1.isGraphQuery()){
      if (t1.getActiveGraph().equals(t2.getActiveGraph()))
        return true;
      else
        return false;
    }
    return true;
  }

  private boolean noActiveGraph(SPARQLTreeNode t1, SPARQLTreeNode t2){
    if (t1.isGraphQuery() || t2.isGraphQuery())
      return false;
    else
      return true;
  }

}
