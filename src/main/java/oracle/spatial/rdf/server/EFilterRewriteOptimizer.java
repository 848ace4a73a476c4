package oracle.spatial.rdf.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.sparql.ASTEFilter;
import oracle.spatial.rdf.server.parser.sparql.ASTFilter;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Query optimization rewrite for translating EFILTER queries to GRAPH
 * patterns with FILTERs.
 */
public class EFilterRewriteOptimizer implements SparqlQueryOptimizer {
  /**
   * Repeatedly rewrites EFILTER clauses in the query until none are left.
   *
   * @param parseTree
   * @return
   * @throws RDFException
   */
  @Override
  public Node optimizeQuery(Node parseTree) throws RDFException, ParseException {

    // Put an int wrapper around count, so that we can maintain the value across
    // recursive calls to transformSingleEFilter
    int[] count = new int[]{0};
    // Each pass rewrites at most one EFILTER and restarts from the root, because the rewrite
    // reshapes child lists that an ongoing traversal would otherwise be indexing. The loop ends
    // when a pass finds nothing to rewrite.
    boolean transform_again = transformSingleEFilter(parseTree, count);
    while (transform_again) {
      transform_again = transformSingleEFilter(parseTree, count);
    }

    return parseTree;
  }

  /**
   * Finds an EFILTER statement to transform in parseTree and performs the
   * transformation. Returns true if a transformation was performed, and false
   * if there were no more transformations to perform.
   *
   * @param parseTree
   * @param count
   * @return
   * @throws RDFException
   */

  private boolean transformSingleEFilter(Node parseTree, int[] count)
      throws RDFException {

    SimpleNode nextNode = null;
    boolean transformed = false;

    // We will be performing a breadth first search on the parse tree,
    // trying to rewrite the children of each ASTGroupGraphPattern.

    Queue<Node> queue = new LinkedList<Node>();

    queue.offer(parseTree);

    // Perform BFS until queue is empty OR an EFILTER transformation occurs
    while (!transformed && !queue.isEmpty()) {
      nextNode = (SimpleNode) queue.remove();
      if (nextNode.id == 48) {
        // try to rewrite each child of the group graph pattern
        ASTGroupGraphPattern ggp = (ASTGroupGraphPattern) nextNode;


        // The loop stops at the first child that yields a rewrite, because the children of ggp
        // have just been rearranged.
        for (int i = 0; i < nextNode.jjtGetNumChildren() && !transformed; i++) {
          // Try to transform nextNode.jjtGetChild(i)
          transformed = rewriteEFilter(ggp, nextNode.jjtGetChild(i), i,
              count);
        }
      }


      // If we managed to transform the current ggpNode, we do not need to
      // recure any further.
      if (!transformed) {
        int childNum = nextNode.jjtGetNumChildren();
        for (int i = 0; i < childNum; i++) {
          queue.offer(nextNode.jjtGetChild(i));
        }
      }
    }

    return transformed;
  }

  /**
   * Rewrites EFILTER subexpression found under parent. Returns true if a
   * rewritable EFILTER triples block was found; false otherwise.
   *
   * @param ggpNode the group graph pattern containing parent
   * @param parent  child of ggpNode to search
   * @param i       index of parent in ggpNode
   * @param count
   * @return
   * @throws RDFException
   */
  private boolean rewriteEFilter(ASTGroupGraphPattern ggpNode,
                                 Node parent, int i, int[] count)
      throws RDFException {
    boolean found = false;
    SimpleNode nextNode = null;
    ASTTripleAtom triple0 = null;
    SimpleNode triple1 = null;
    ASTTripleAtom triple2 = null;
    ASTTriplesBlock tb = null;

    Queue<Node> queue = new LinkedList<Node>();
    queue.offer(parent);

    // Perform BFS (don't recure inside ASTGroupGraphPatterns) until queue is
    // empty OR a rewritable EFILTER ASTTriplesBlock is found

    while (!found && !queue.isEmpty()) {
      nextNode = (SimpleNode) queue.remove();
      // The search stays within the subtree of one group-pattern child. Nested group patterns are
      // reached later by the outer breadth-first search, and each is handled against its own
      // ggpNode.
      if (OptimizerUtils.isRewritableEFilterTB(nextNode)) {
        found = true;
        tb = (ASTTriplesBlock) nextNode;

        // An EFILTER found anywhere under a GRAPH-style node with id 51 is rejected before any
        // change is made.
        if(OptimizerUtils.hasAncestorType(nextNode, 51)) {
          throw new RDFException("EFILTER clauses are not supported inside " +
              "EDGE clauses"); 
        }
      }
      // Don't recure inside ASTGroupGraphPatterns.
      else if (nextNode.id != 48) {
        int childNum = nextNode.jjtGetNumChildren();
        for (int j = 0; j < childNum; j++) {
          queue.offer(nextNode.jjtGetChild(j));
        }
      }
    } //while !found && queue isEmpty

    if (found) {
      // subject atom, predicate node, object atom
      if ((((SimpleNode) tb.jjtGetChild(0)).id == 73) &&
          ((((SimpleNode) tb.jjtGetChild(1)).id == 67) ||
              (((SimpleNode) tb.jjtGetChild(1)).id == 64)) &&
          (((SimpleNode) tb.jjtGetChild(2)).id == 73)) {

        triple0 = (ASTTripleAtom) tb.jjtGetChild(0);
        triple1 = (SimpleNode) tb.jjtGetChild(1);
        triple2 = (ASTTripleAtom) tb.jjtGetChild(2);
        // Create GraphPatternNotTriples with graph variable G$count
        ASTGraphPatternNotTriples newGraph = buildEFilterGPNT(triple0,
            triple1, triple2, count);


        // A fourth child is the following triples block of a chained pattern. After the rewrite it
        // becomes a sibling placed right after the new GRAPH pattern, so it is not lost.
        boolean four_children = (tb.jjtGetNumChildren() == 4);
        Node grandparent = tb.jjtGetParent();
        if (((SimpleNode) grandparent).id == 47) {
          // If the EFILTER block is nested in a triples block, detach it
          // and insert the new graph pattern after child i

          // Remove child #3
          grandparent.jjtRemoveChild(3);

          //Save the sub-ranges of ggp.
          Node[] before_tb = new Node[i + 1];
          // Example: with 5 children and i = 1, indexes 0 and 1 are kept before the new pattern
          // and 2 to 4 come after it. With a fourth child, capacity grows from 5 to 7.
          Node[] after_tb = new Node[ggpNode.jjtGetNumChildren() - (i + 1)];
          for (int j = 0; j < before_tb.length; j++) {
            before_tb[j] = ggpNode.jjtGetChild(j);
          }
          for (int j = 0, k = i + 1; k < ggpNode.jjtGetNumChildren();
               k++, j++) {
            after_tb[j] = ggpNode.jjtGetChild(k);
          }
          // one extra slot for the new graph pattern
          int numChildren = ggpNode.jjtGetNumChildren() + 1;
          if (four_children) {
            numChildren++; // Last child of original tb
          }
          ggpNode.jjtSetInitCapacity(numChildren);
          // Re-add all the children that are before the filter.
          for (int j = 0; j < before_tb.length; j++) {
            ggpNode.jjtAddChild(before_tb[j], j);
          }
          ggpNode.jjtAddChild(newGraph, before_tb.length);
          newGraph.jjtSetParent(ggpNode);

          int index = before_tb.length + 1;
          if (four_children) {
            Node lastChild = tb.jjtGetChild(3);
            ggpNode.jjtAddChild(lastChild, index);
            lastChild.jjtSetParent(ggpNode);
            index++;
          }
          //Re-add all the children that are after the filter.
          for (int j = 0; j < after_tb.length; j++, index++) {
            ggpNode.jjtAddChild(after_tb[j], index);
          }

        } else if (((SimpleNode) grandparent).id == 48) {
          // If the EFILTER block sits directly in the group graph pattern,
          // child i is replaced with the new graph pattern.
          //Save the sub-ranges of ggp.
          Node[] before_tb = new Node[i];
          // In this branch child i itself is replaced, so before_tb holds only indexes 0 to i-1
          // and the capacity grows only when there is a fourth child.
          Node[] after_tb = new Node[ggpNode.jjtGetNumChildren() - (i + 1)];
          for (int j = 0; j < before_tb.length; j++) {
            before_tb[j] = ggpNode.jjtGetChild(j);
          }
          for (int j = 0, k = i + 1; k < ggpNode.jjtGetNumChildren();
               k++, j++) {
            after_tb[j] = ggpNode.jjtGetChild(k);
          }
          int numChildren = ggpNode.jjtGetNumChildren();
          if (four_children) {
            numChildren++; // Last child of original tb
          }
          ggpNode.jjtSetInitCapacity(numChildren);
          // Re-add all the children that are before the filter.
          for (int j = 0; j < before_tb.length; j++) {
            ggpNode.jjtAddChild(before_tb[j], j);
          }
          ggpNode.jjtAddChild(newGraph, before_tb.length);
          newGraph.jjtSetParent(ggpNode);

          int index = before_tb.length + 1;
          if (four_children) {
            Node lastChild = tb.jjtGetChild(3);
            ggpNode.jjtAddChild(lastChild, index);
            lastChild.jjtSetParent(ggpNode);
            index++;
          }
          //Re-add all the children that are after the filter.
          for (int j = 0; j < after_tb.length; j++, index++) {
            ggpNode.jjtAddChild(after_tb[j], index);
          }

        }
      }
      // This value should propagate outside of this function!
      return true;
    }
    // This value should propagate outside of this function!
    return false;
  }

  /**
   * Builds and returns a ASTGraphPatternNotTriples object for the EFILTER
   * (encapsulated in an ASTTriplesBlock). The resulting tree is a GRAPH
   * pattern over a fresh graph variable whose group graph pattern holds a
   * triples block (triple0, predicate atom, triple2) followed by the FILTER.
   *
   * @param triple0
   * @param triple1
   * @param triple2
   * @param count
   * @return
   * @throws RDFException
   */
  private ASTGraphPatternNotTriples buildEFilterGPNT(ASTTripleAtom triple0,
                                                     SimpleNode triple1,
                                                     ASTTripleAtom triple2,
                                                     int[] count)
      throws RDFException {

    ASTGraphPatternNotTriples newGraph = new
        ASTGraphPatternNotTriples(49);

    ASTGraphGraphPattern ggp =
        new ASTGraphGraphPattern(51);

    newGraph.jjtAddChild(ggp, 0);
    ggp.jjtSetParent(newGraph);


    ASTTripleAtom fresh_var = new ASTTripleAtom(73);
    fresh_var.type = 0;
    // Each EFILTER gets its own graph variable, for example G$0 and then G$1, taken from the
    // shared counter.
    fresh_var.name = "G" + '$' + count[0];
    count[0]++;
    // Add in $G_#
    ggp.jjtAddChild(fresh_var, 0);
    fresh_var.jjtSetParent(ggp);

    ASTGroupGraphPattern newGGP = new ASTGroupGraphPattern(48);
    ggp.jjtAddChild(newGGP, 1);
    newGGP.jjtSetParent(ggp);


    ASTTriplesBlock tb = new ASTTriplesBlock(47);
    // Add triple0
    tb.jjtAddChild(triple0, 0);
    triple0.jjtSetParent(tb);

    // Add triple1
    if (triple1.jjtGetNumChildren() != 2) {
      throw new RDFException("EFilterRewriteOptimizer: Unexpected number of " +
          "children under predicate");
    }
    // This throws only when both checks fail, so a mismatch in just one child passes on to the
    // casts below.
    if ((((SimpleNode) triple1.jjtGetChild(0)).id != 73) &&
        (((SimpleNode) triple1.jjtGetChild(1)).id != 57)) {
      throw new RDFException("EFilterRewriteOptimizer: Unexpected node type " +
          "under predicate");
    }
    ASTTripleAtom newTripleAtom = (ASTTripleAtom) triple1.jjtGetChild(0);

    tb.jjtAddChild(newTripleAtom, 1);
    newTripleAtom.jjtSetParent(tb);

    // Add triple2
    tb.jjtAddChild(triple2, 2);
    triple2.jjtSetParent(tb);

    newGGP.jjtAddChild(tb, 0);
    tb.jjtSetParent(newGGP);

    // Add filter expression
    ASTEFilter eFilter = (ASTEFilter) triple1.jjtGetChild(1);
    if (eFilter.jjtGetNumChildren() != 1) {
      throw new RDFException("EFilterRewriteOptimizer: Unexpected number of " +
          "children under ASTEFilter");
    }
    ASTFilter newFilter = new ASTFilter(56);
    Node function = eFilter.jjtGetChild(0);

    newFilter.jjtAddChild(function, 0);
    function.jjtSetParent(newFilter);

    // Replace the EFILTER under the predicate with the new filter
    triple1.jjtAddChild(newFilter, 1);
    newFilter.jjtSetParent(triple1);

    // Get predicates in function
    Set<String> relevant_predicates = getFilterPredicates(newFilter);

    // For all variable predicates, replace with fresh variables
    Map<String, String> fresh_vars = new HashMap<String, String>();
    // Each distinct predicate IRI named in the filter is mapped to a fresh variable V$n. The set
    // removes duplicates, so a repeated IRI shares one variable.
    for (String var : relevant_predicates) {
      String fresh = "V$" + count[0];
      count[0]++;
      fresh_vars.put(var, fresh);
    }
    updateFilterPredicates(newFilter, fresh_vars);

    // Now we have a map of new Filter and fresh_vars. We need to add the
    // following as children of tb:
    // [global_graph: predicate: V_#]

    ASTTriplesBlock prev_tb = tb;

    // The added blocks form a chain, each one hung at slot 3 of the one before it, so that they
    // are all joined to the main triple. Iteration order follows the HashMap, which does not
    // affect the meaning.
    for (Map.Entry<String, String> entry : fresh_vars.entrySet()) {
      ASTTriplesBlock blank_tb = new ASTTriplesBlock(47);
      // Each added triple has the form (?G$n, predicate, ?V$m), which binds the fresh variable
      // through the graph variable.
      Node global_graph_child = fresh_var.cloneNode();
      ASTTripleAtom pred = new ASTTripleAtom(73);
      pred.type = 1;
      pred.name = entry.getKey();

      ASTTripleAtom var = new ASTTripleAtom(73);
      var.type = 0;
      var.name = entry.getValue();

      blank_tb.jjtAddChild(global_graph_child, 0);
      global_graph_child.jjtSetParent(blank_tb);
      blank_tb.jjtAddChild(pred, 1);
      pred.jjtSetParent(blank_tb);
      blank_tb.jjtAddChild(var, 2);
      var.jjtSetParent(blank_tb);

      prev_tb.jjtAddChild(blank_tb, 3);
      blank_tb.jjtSetParent(prev_tb);
      prev_tb = blank_tb;
    }

    ASTGraphPatternNotTriples newGroupNotTriples = new
        ASTGraphPatternNotTriples(49);
    // {{filter...}
    newGGP.jjtAddChild(newGroupNotTriples, 1);
    newGroupNotTriples.jjtSetParent(newGGP);

    // always 1st child
    newGroupNotTriples.jjtAddChild(newFilter, 0);
    newFilter.jjtSetParent(newGroupNotTriples);

    return newGraph;
  }

  /**
   * Returns a set of the variable predicates in the specified filter.
   *
   * @param filter
   * @return
   * @throws RDFException
   */
  private Set<String> getFilterPredicates(ASTFilter filter)
      throws RDFException {
    Set<String> relevant_predicates = new HashSet<String>();

    Queue<Node> queue = new LinkedList<Node>();
    queue.offer(filter);

    SimpleNode nextNode = null;
    ASTBuiltInCall temp_exists = null;
    ASTTripleAtom tempVar = null;

    while (!queue.isEmpty()) {
      nextNode = (SimpleNode) queue.remove();
      if (nextNode.id == 58 ||
          nextNode.id == 90
          ) {
        // neq(?pred,?relationship)
        // skip first child, because it can't possibly be a relationship
        for (int i = 1; i < nextNode.jjtGetNumChildren(); i++) {
          queue.offer(nextNode.jjtGetChild(i));
        }

      } else {
        if (nextNode.id == 73) {
          tempVar = (ASTTripleAtom) nextNode;
          if (tempVar.type == 1) {
            relevant_predicates.add(tempVar.name);
          }
        } else {
          // EXISTS is not supported inside EFILTER
          if (nextNode.id == 88) {
            temp_exists = (ASTBuiltInCall) nextNode;
            if (temp_exists.name.equals("EXISTS") ||
                temp_exists.name.equals("NOT EXISTS")) {
              throw new RDFException("EXISTS statements are not supported " +
                  "inside EFILTER clauses");
            }
          }

          for (int i = 0; i < nextNode.jjtGetNumChildren(); i++) {
            queue.offer(nextNode.jjtGetChild(i));
          }
        }
      }
    }

    return relevant_predicates;
  }

  /**
   * Replaces predicates in specified filter using specified mapping.
   *
   * @param filter
   * @param fresh_vars
   * @throws RDFException
   */
  private void updateFilterPredicates(ASTFilter filter,
                                      Map<String, String> fresh_vars)
      throws RDFException {
    ASTTripleAtom tempVar;

    Queue<Node> queue = new LinkedList<Node>();
    queue.offer(filter);
    SimpleNode nextNode = null;

    while (!queue.isEmpty()) {
      nextNode = (SimpleNode) queue.remove();
      if (nextNode.id == 58 ||
          nextNode.id == 90
          ) {
        // neq(?pred,?relationship)
        // skip first child, because it can't possibly be a relationship
        for (int i = 1; i < nextNode.jjtGetNumChildren(); i++) {
          queue.offer(nextNode.jjtGetChild(i));
        }

      } else {
        if (nextNode.id == 73) {
          tempVar = (ASTTripleAtom) nextNode;
          if (tempVar.type == 1) {
            // Every type-1 atom reached here was collected by getFilterPredicates using the same
            // traversal, so the map lookup finds a value for it.
            tempVar.type = 0;
            tempVar.name = fresh_vars.get(tempVar.name);
          }
        } else {
          for (int i = 0; i < nextNode.jjtGetNumChildren(); i++) {
            queue.offer(nextNode.jjtGetChild(i));
          }
        }
      }
    }
  }
}
