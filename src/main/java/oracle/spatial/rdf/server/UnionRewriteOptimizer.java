/*
 * Rewrites a SPARQL query tree in two phases, each repeated until a pass makes no change and
 * capped at 10000 passes. transformSingleUnion walks the tree carrying a keepUnion flag, and at a
 * UNION that may not stay it calls pushUnion. pushUnion replaces the pattern two levels above the
 * UNION with a new group graph pattern holding one UNION whose branches are copies of that
 * pattern, each with the UNION's slot filled by one branch. collapseSingleUnion then finds a UNION
 * branch that only wraps another UNION, and collapseUnion splices the inner branches into the
 * outer one. Both phases change queryTree in place and return it.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

public class UnionRewriteOptimizer implements SparqlQueryOptimizer {

  public UnionRewriteOptimizer() {
  }

  public Node optimizeQuery(Node queryTree) throws RDFException, ParseException
  {
    // nodePath and indexPath mirror the recursion: entry k is a node and its slot within entry
    // k-1, the top having a dummy slot 0.
    List<Node> nodePath = new ArrayList<Node>();
    nodePath.add(queryTree);

    List<Integer> indexPath = new ArrayList<Integer>();
    indexPath.add(new Integer(0));

    boolean[] changed = new boolean[1];
    changed[0] = true;

    int numIterations = 0;

    new GGPCollapseOptimizer();

    // transform the pattern
    while (changed[0] && numIterations < 10000)
    {
      changed[0] = false;
      // The top starts with keepUnion true, so a UNION directly at the top is left in place.
      transformSingleUnion(queryTree, nodePath, indexPath, true, changed);
      numIterations++;
    }
    if (numIterations >= 10000)
    {
      throw new ParseException("UnionRewriteOptimizer: entered infinite loop when optimizing query tree");
    }
    numIterations = 0;
    changed[0] = true;
    // collapse consecutive unions that may have resulted
    while (changed[0] && numIterations < 10000)
    {
      changed[0] = false;
      // Flattening runs only after no further union can be pushed.
      collapseSingleUnion(queryTree, changed);
      numIterations++;
    }
    if (numIterations >= 10000)
    {
      throw new ParseException("UnionRewriteOptimizer: entered infinite loop when optimizing query tree");
    }

    return queryTree;
  }
  
  /**
   * At most one UNION is pushed per pass; once the changed flag is set, every remaining call
   * returns without work.
   */
  public void transformSingleUnion(Node node,
                                   List<Node> nodePath,
                                   List<Integer> indexPath,
                                   boolean keepUnion,
                                   boolean[] changed)
      throws ParseException
  {
    Node parentPattern, baseGroupPattern, child, grandParentNode;
    int parentNodeId;

    if (!changed[0])
    {
      parentNodeId = ((SimpleNode) node).id;
      baseGroupPattern = null;
      // node id 55: UNION
      if (parentNodeId == 55)
      {
        // A UNION reached while keepUnion holds stays, and its branches are searched with the flag
        // still true.
        if (keepUnion)
        {
          // the union is left in place; look for unions inside its branches
          for (int i = 0; i < node.jjtGetNumChildren(); i++)
          {
            child = node.jjtGetChild(i);
            nodePath.add(child);
            indexPath.add(new Integer(i));

            transformSingleUnion(child, nodePath, indexPath, keepUnion, changed);

            nodePath.remove(nodePath.size() - 1);
            indexPath.remove(indexPath.size() - 1);
          }
        }
        else // not keepUnion
        {
          changed[0] = true;
          // The UNION's parent, grandparent and great-grandparent come from the path, and the new
          // group graph pattern copies the grandparent's parser and id.
          parentPattern = nodePath.get(nodePath.size() - 2);
          grandParentNode = nodePath.get(nodePath.size() - 3);
          baseGroupPattern = nodePath.get(nodePath.size() - 4);

          // change the tree so that the UNION is inside the group graph pattern
          pushUnion(node,
                    new ASTGroupGraphPattern(((SimpleNode) grandParentNode).parser, 
                                             ((SimpleNode) grandParentNode).id),
                    parentPattern,
                    grandParentNode,
                    baseGroupPattern,
                    indexPath.get(indexPath.size() - 2).intValue(),
                    indexPath.get(indexPath.size() - 3).intValue());
        }
      }
      else // not a UNION node
      {
        // A node with id 50 turns keeping unions back on for its subtree.
        if (parentNodeId == 50)
        {
          keepUnion = true;
        }
        for (int i = 0; i < node.jjtGetNumChildren(); i++)
        {
          child = node.jjtGetChild(i);
          nodePath.add(child);
          indexPath.add(new Integer(i));

          // Through ids 48, 49, 0 or 50 with a single child the flag passes down unchanged; any
          // other node, or one with several children, makes unions below it candidates for
          // pushing.
          if ((parentNodeId == 48 
               || parentNodeId == 49
               || parentNodeId == 0
               || parentNodeId == 50) 
               && node.jjtGetNumChildren() == 1)
          {
            // don't reset the power of transforming in this case
            transformSingleUnion(child, nodePath, indexPath, keepUnion, changed);
          }
          else
          {
            transformSingleUnion(child, nodePath, indexPath, false, changed);
          }

          nodePath.remove(nodePath.size() - 1);
          indexPath.remove(indexPath.size() - 1);
        }
      }
    }
  }

  /**
   * With grandparent G = [X, P, Y], P holding UNION U of branches b1 and b2, and elemIdx 1, the
   * base pattern's slot parentElemIdx gets a new pattern holding a copy of P whose child 0 is a
   * copy of U with branches [X, b1, Y] and [X, b2, Y], each built from its own clone of G.
   */
  public void pushUnion(Node unionNode, 
                        Node newGroupGraphPattern, 
                        Node parentNode, 
                        Node grandParentNode, 
                        Node baseGroupPattern,
                        int elemIdx,
                        int parentElemIdx)
  {
    baseGroupPattern.jjtAddChild(newGroupGraphPattern, parentElemIdx);
    newGroupGraphPattern.jjtSetParent(baseGroupPattern);

    Node parentPatternClone = parentNode.cloneNode();
    Node unionNodeClone = unionNode.cloneNode();

    parentPatternClone.jjtAddChild(unionNodeClone, 0);
    unionNodeClone.jjtSetParent(parentPatternClone);
    newGroupGraphPattern.jjtAddChild(parentPatternClone, 0);
    parentPatternClone.jjtSetParent(newGroupGraphPattern);
    Node unionChild, newNode;

    // The union copy starts empty and gets one rebuilt branch per original branch.
    unionNodeClone.jjtSetInitCapacity(unionNode.jjtGetNumChildren()); 
    for (int i = 0; i < unionNode.jjtGetNumChildren(); i++)
    {
      unionChild = unionNode.jjtGetChild(i).cloneSubTree();

      // Branches with id 48 are merged through GGPCollapseOptimizer.collapseGGP; any other branch
      // simply takes slot elemIdx.
      if (((SimpleNode) unionChild).id == 48)
      {
        newNode = collapseUnionChild(grandParentNode, unionChild, elemIdx);
      }
      else
      {
        newNode = addUnionChild(grandParentNode, unionChild, elemIdx);
      }
      unionNodeClone.jjtAddChild(newNode, i);
      newNode.jjtSetParent(unionNodeClone);
    }
  }

  /**
   * Deep-clones the grandparent and lets collapseGGP place the branch at elemIdx within that
   * clone.
   */
  public Node collapseUnionChild(Node baseGroupPattern, Node unionChild, int elemIdx)
  {
    Node baseGroupPatternClone = baseGroupPattern.cloneSubTree();
    GGPCollapseOptimizer.collapseGGP(baseGroupPatternClone, unionChild, elemIdx);
    return baseGroupPatternClone;
  }

  /**
   * Shallow copy of the grandparent whose other children are deep clones kept in their original
   * slots; slot elemIdx, the old parent's slot, receives the branch itself.
   */
  public Node addUnionChild(Node baseGroupPattern, Node unionChild, int elemIdx)
  {
    Node baseGroupPatternClone = baseGroupPattern.cloneNode();
    Node child;

    baseGroupPatternClone.jjtSetInitCapacity(baseGroupPattern.jjtGetNumChildren());

    for (int j = 0; j < baseGroupPattern.jjtGetNumChildren(); j++)
    {
      if (j != elemIdx)
      {
        child = baseGroupPattern.jjtGetChild(j).cloneSubTree();
        baseGroupPatternClone.jjtAddChild(child, j);
        child.jjtSetParent(baseGroupPatternClone);
      }
    }

    baseGroupPatternClone.jjtAddChild(unionChild, elemIdx);
    unionChild.jjtSetParent(baseGroupPatternClone);
    return baseGroupPatternClone;
  }

  /**
   * Flattens the first UNION branch found that has id 48, a single id-49 child, and under it a
   * single UNION.
   */
  public void collapseSingleUnion(Node node, boolean[] changed)
  {
    Node parentNode, grandParentNode, tmpNode;

    if (!changed[0])
    {
      parentNode = null;
      grandParentNode = null;
      if (((SimpleNode) node).id == 55)
      {
        for (int i = 0; i < node.jjtGetNumChildren(); i++)
        {
          parentNode = node.jjtGetChild(i);
          if (((SimpleNode) parentNode).id == 48
              && parentNode.jjtGetNumChildren() == 1)
          {
            grandParentNode = parentNode.jjtGetChild(0);
            if (((SimpleNode) grandParentNode).id == 49
                && grandParentNode.jjtGetNumChildren() == 1)
            {
              tmpNode = grandParentNode.jjtGetChild(0);

              // a UNION nested as the only content of a branch
              if (((SimpleNode) tmpNode).id == 55)
              {
                changed[0] = true;
                collapseUnion(node, i);
              }
            }
          } 
          // Also searches inside each branch for nested cases, unless a change was already made.
          if (!changed[0])
          {
            collapseSingleUnion(parentNode, changed);
          }       
        }
      }
      else
      {
        for (int i = 0; i < node.jjtGetNumChildren(); i++)
        {
          collapseSingleUnion(node.jjtGetChild(i), changed);
        }
      }
    }
  }

  /**
   * Saves the children, clears the child array and re-adds them in order with branch elemIdx
   * replaced by the inner UNION's branches: outer [a, X, c] with X wrapping a UNION of [p, q]
   * becomes [a, p, q, c].
   */
  public void collapseUnion(Node node, int elemIdx)
  {
    List<Node> children = new ArrayList<Node>();

    int j = 0;
    for (int i = 0; i < node.jjtGetNumChildren(); i++)
    {
      children.add(node.jjtGetChild(i));
    }
    ((SimpleNode) node).children = null;
    // Capacity is the inner branch count plus the outer count minus the one replaced branch.
    node.jjtSetInitCapacity(
      children.get(elemIdx).jjtGetChild(0).jjtGetChild(0).jjtGetNumChildren() + children.size() - 1);

    Node child = null;
    Node child2 = null;
    Node child3 = null;
    for (int i = 0; i < children.size(); i++)
    {
      if (i != elemIdx)
      {
        node.jjtAddChild(children.get(i), j);
        j++;
      }
      else
      {
        child = children.get(i);
        child2 = child.jjtGetChild(0);
        child3 = child2.jjtGetChild(0);
        for (int k = 0; k < child3.jjtGetNumChildren(); k++)
        {
          child2 = child3.jjtGetChild(k);

          node.jjtAddChild(child2, j);
          // Only the spliced inner branches get a new parent; the other branches already had node
          // as parent.
          child2.jjtSetParent(node); 
          j++;
        }
      }
    }
  }
}
