/*
 * Turns BIND patterns whose first expression child is a triple atom of type 1 to 6 into bind
 * variables. Matching variable atoms in the same group are retyped to 9 with the BIND's bindId,
 * and the bindId is registered on the top-level query node. optimizeQuery runs only when the
 * root's first child has id 5. It caches the top-level query node, then repeats removeBind until a
 * pass reports no change or MAX_ITERS is reached. A pass reports a change only when it deletes a
 * BIND. When it instead keeps the BIND and gives it a generated SELECT, the walk continues in the
 * same pass.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTBind;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

public class BindVarRewriteOptimizer implements SparqlQueryOptimizer {
  private static final int MAX_ITERS = 10000;
  /**
   * Set by optimizeQuery before any pass; removeBind registers every handled bindId here.
   */
  private ASTTopLevelQueryNode topLevelQueryNode = null;
  
  @Override
  public Node optimizeQuery(Node n) throws RDFException, ParseException  {
    // The cast assumes the root has at least one child; the top-level query node is taken as the
    // first grandchild.
    if (((SimpleNode)n.jjtGetChild(0)).id != 5)
      // not a SELECT query
      return n;
    int i=0;
    boolean changed=true;
    topLevelQueryNode = (ASTTopLevelQueryNode)n.jjtGetChild(0).jjtGetChild(0);
    while (i < MAX_ITERS && changed) { 
      changed = removeBind(n);
      i++;
    }
    if (i < MAX_ITERS)
      return n;
    else
      throw new ParseException("BindVarRewriteOptimizer: entered infinite loop when optimizing query tree");
  }
  
  private boolean removeBind(Node n0) throws RDFException,ParseException {
    Stack<Node> stack = new Stack<Node>();
    stack.push(n0);
    boolean changed = false;
    while (!stack.isEmpty() && !changed) {
      Node parent = stack.pop();
      if (((SimpleNode)parent).id == 48) {
        for (int i=0; i < parent.jjtGetNumChildren() && !changed; i++) {
          if (isReplaceableGPNTBind(parent.jjtGetChild(i))) {
            // bindId comes from the BIND node and the variable name from its second child. The
            // first child is the atom that isReplaceableGPNTBind checked.
            int bindId = ((ASTBind)parent.jjtGetChild(i).jjtGetChild(0)).bindId;
            String varName = ((ASTTripleAtom)parent.jjtGetChild(i).jjtGetChild(0).jjtGetChild(1)).name;
            // Earlier non-filter patterns are scanned with defined=false, so any plain use of the
            // name there, or a subselect projecting it, throws. Earlier filters and all later
            // siblings get their uses retyped instead.
            for (int j=0; j < i; j++)
              if (OptimizerUtils.isGPNTFilter(parent.jjtGetChild(j)))
                replaceWithBindVar(parent.jjtGetChild(j), varName, bindId, true, true);
              else
                replaceWithBindVar(parent.jjtGetChild(j), varName, bindId, false, false);
            for (int j=i+1; j < parent.jjtGetNumChildren(); j++)
              replaceWithBindVar(parent.jjtGetChild(j), varName, bindId, true, true);
            boolean[] proj = new boolean[1]; 
            proj[0] = false;
            // proj is a one-element array so the recursive isProjected can report back; the loop
            // stops as soon as a later sibling projects the variable.
            for (int j=i+1; j < parent.jjtGetNumChildren() && !proj[0]; j++)
              isProjected(parent.jjtGetChild(j),varName,proj);
            // If a later pattern already exposes the variable as a bind variable, the BIND is
            // dropped and the pass ends. Otherwise its variable atom is retyped to 9, and the BIND
            // gets a generated SELECT over no triples with the BIND expression as its only
            // function.
            if (proj[0]) {
              ((SimpleNode)parent).jjtRemoveChild(i);
              changed = true;
            } else {
              updateBindVar(((ASTTripleAtom)parent.jjtGetChild(i).jjtGetChild(0).jjtGetChild(1)), bindId);
              // add variable to select clause
              List<Node> childTriples = new ArrayList<Node>();
              List<Node> childFunc = new ArrayList<Node>();
              childFunc.add(parent.jjtGetChild(i).jjtGetChild(0));
              ASTSelectQuery nsubq = OptimizerUtils.genSelectQuery(childTriples,childFunc);
              parent.jjtGetChild(i).jjtAddChild(nsubq, 0);
              nsubq.jjtSetParent(parent.jjtGetChild(i));
            }
            // Registered on both branches, so the top-level query knows every bindId that was
            // rewritten.
            topLevelQueryNode.addBindVar(bindId);
          } else
            stack.push(parent.jjtGetChild(i));
        } 
      } else {
        for (int i=0; i < parent.jjtGetNumChildren(); i++)
          stack.push(parent.jjtGetChild(i));
      }
    } 
    return changed;
  }
  
  private boolean isReplaceableGPNTBind(Node n) {
    // Accepts only a node with id 49 that has exactly one child, with id 53, whose first child is
    // a triple atom of type 1 to 6. Any other shape is pushed for further search instead.
    if (((SimpleNode)n).id != 49)
      return false;
    if (n.jjtGetNumChildren() != 1)
      return false;
    if (((SimpleNode)n.jjtGetChild(0)).id != 53)
      return false;
    SimpleNode son = (SimpleNode)n.jjtGetChild(0).jjtGetChild(0);
    if (son.id != 73)
      return false;
    int oType = ((ASTTripleAtom)son).type;
    if (oType == 1 ||
        oType == 2 || 
        oType == 3 ||
        oType == 4 ||
        oType == 5 ||
        oType == 6)
     return true;
    return false;
  }
  
  private void updateBindVar(ASTTripleAtom n, int i) {
    n.type = 9;
    n.bindId = i;
  }
  
  /**
   * Recurses through n. At a type-0 atom named varName it retypes when defined and replaced are
   * both true, does nothing when only defined is true, and throws when defined is false. A node
   * with id 7 is not descended into; it throws only when defined is false and its select list
   * contains the name.
   */
  private void replaceWithBindVar(Node n, String varName, int bindId, boolean defined, boolean replaced) throws RDFException {
    if (((SimpleNode)n).id == 73) {
      ASTTripleAtom m = (ASTTripleAtom)n;
      if (m.type == 0 &&
          m.name.equals(varName)) { 
        if (defined) {
          if (replaced) 
            // replace
            updateBindVar(m,bindId);
        } else 
          throw new RDFException("Bind variable ?" + varName + " is already defined");
      }
      return;
    }
    switch (((SimpleNode)n).id) {
    default: 
      for (int i=0; i < n.jjtGetNumChildren(); i++)
        replaceWithBindVar(n.jjtGetChild(i),varName,bindId,defined,replaced);
      return;
    case 7:
      if (!defined && (((ASTSelectQuery)n).getselDesc().getSelectList().contains(varName)))
        throw new RDFException("Bind variable ?" + varName + " is already defined");
      return;
    }
  }
  
  // sets proj[0] when the variable is projected as a bind variable below n
  private void isProjected(Node n, String varName, boolean[] proj) {
    // Only ids 47 and 51 are checked for a type-9 atom named varName: every child for 47, only the
    // first child for 51. A match returns at once. Otherwise recursion continues into the
    // children, except below ids 50, 55 and 7.
    switch (((SimpleNode)n).id) {
    default: 
      break;
    case 47:
      for (int i=0; i < n.jjtGetNumChildren(); i++) {
        Node m = n.jjtGetChild(i);
        if (((SimpleNode)m).id == 73) {
          ASTTripleAtom p = (ASTTripleAtom)m;
          if (p.type == 9 && p.name.equals(varName)) {
            proj[0] = true;
            return;
          }
        }
      }
      break;
    case 51:
      Node m = n.jjtGetChild(0);
      if (((SimpleNode)m).id == 73) {
        ASTTripleAtom p = (ASTTripleAtom)m;
        if (p.type == 9 && p.name.equals(varName)) {
          proj[0] = true;
          return;
        }
      }
      break;
    } 
    if (((SimpleNode)n).id == 50 ||
        ((SimpleNode)n).id == 55 ||
        ((SimpleNode)n).id == 7)
      return;    
    for (int i=0; i < n.jjtGetNumChildren(); i++)
      isProjected(n.jjtGetChild(i), varName, proj);
  }
}
