/*
 * Rewrites a SPARQL parse tree so that each run of consecutive BIND patterns inside a group node
 * (id 48, the id given to a new ASTGroupGraphPattern elsewhere) is folded, together with the
 * patterns before it, into a generated nested SELECT. optimizeQuery calls removeBind repeatedly.
 * Each call performs at most one rewrite and reports whether it did one, so the loop ends once a
 * full pass finds nothing to move, or fails after MAX_ITERS passes.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

public class BindRewriteOptimizer implements SparqlQueryOptimizer {
  /**
   * Upper bound on rewrite passes; running out of passes is reported as a ParseException rather
   * than returning a partly rewritten tree.
   */
  private static final int MAX_ITERS = 10000;
  
  @Override
  public Node optimizeQuery(Node n) throws RDFException, ParseException  {
    int i=0;
    boolean changed=true;
    while (changed && i < MAX_ITERS) {
      changed = removeBind(n);
      i++;
    }
    // i stays below MAX_ITERS only if some pass returned false before the limit; for example, two
    // rewrites followed by one clean pass leave i at 3, and the tree is returned.
    if (i < MAX_ITERS)
      return n;
    else
      throw new ParseException("BindRewriteOptimizer: entered infinite loop when optimizing query tree");
  }
  
  // Moves a run of BIND patterns (and the patterns before them) into a nested SELECT query
  private boolean removeBind(Node n0) throws ParseException {
    // Depth-first walk with an explicit stack. It stops at the first group that gets rewritten,
    // and the next pass starts again from the root.
    Stack<Node> stack = new Stack<Node>();
    stack.push(n0);
    boolean changed = false;
    while (!stack.isEmpty() && !changed) {
      Node parent = stack.pop();
      if (((SimpleNode)parent).id == 48) {
        List<Node> bindExprs = new ArrayList<Node>();
        int i = 0;
        int startNonFilter = 0;
        while (i < parent.jjtGetNumChildren() && !changed) {
          // Children before the first BIND are pushed for later search by the else branch. Once a
          // BIND is found, its index becomes startNonFilter and the inner loop extends the run
          // over each directly following BIND.
          if (OptimizerUtils.isGPNTBind(parent.jjtGetChild(i))) {
            // Child 0 of each BIND wrapper is the expression handed to genSelectQuery.
            bindExprs.add(parent.jjtGetChild(i).jjtGetChild(0));
            startNonFilter = i;
            i++;
            boolean done = false;
            while (!done && i < parent.jjtGetNumChildren()) {
              if (OptimizerUtils.isGPNTBind(parent.jjtGetChild(i))) {
                bindExprs.add(parent.jjtGetChild(i).jjtGetChild(0));
                i++;
              } else
                done = true;
            }
            List<Node> childTriples = new ArrayList<Node>();
            List<Node> childFilters = new ArrayList<Node>();
            // Everything before the run goes into the subquery, except filters that contain no
            // text filter; those stay in the outer group. A filter that does contain a text filter
            // moves into the subquery with the triples.
            for (int j=0; j < startNonFilter; j++)
              if (OptimizerUtils.isGPNTFilter(parent.jjtGetChild(j))) {
                if (!OptimizerUtils.containsTextFilter(parent.jjtGetChild(j)))
                  childFilters.add(parent.jjtGetChild(j));
                else 
                  childTriples.add(parent.jjtGetChild(j));
              } else
                childTriples.add(parent.jjtGetChild(j));
            List<Node> childNonFilter = new ArrayList<Node>();
            // Children from i, the first non-BIND after the run, stay in the outer group after the
            // kept filters.
            for (int j=i; j < parent.jjtGetNumChildren(); j++)
              childNonFilter.add(parent.jjtGetChild(j));
            ASTSelectQuery nsubq = OptimizerUtils.genSelectQuery(childTriples,bindExprs);
            ASTGraphPatternNotTriples grnt = new ASTGraphPatternNotTriples(49);
            grnt.jjtAddChild(nsubq, 0);
            nsubq.jjtSetParent(grnt);
            ((SimpleNode)parent).jjtSetInitCapacity(1+childFilters.size()+childNonFilter.size());
            parent.jjtAddChild(grnt,0);
            grnt.jjtSetParent(parent);
            int k = 1;
            Iterator<Node> I = childFilters.iterator();
            while (I.hasNext()) {
              Node m = I.next();
              parent.jjtAddChild(m, k);
              m.jjtSetParent(parent);
              k++;
            }
            I = childNonFilter.iterator();
            while (I.hasNext()) {
              Node m = I.next();
              parent.jjtAddChild(m,k);
              m.jjtSetParent(parent);
              k++;
            }
            // Setting changed ends both loops, so one call performs exactly one rewrite.
            changed=true;
          } else {
            stack.push(parent.jjtGetChild(i));
            i++;
          }
        }
      } else {
        for (int i=0; i < parent.jjtGetNumChildren(); i++)
          stack.push(parent.jjtGetChild(i));
      }
    }
    return changed;
  }
}
