/*
 * Removes trailing VALUES clauses (id 23, called JJTValuesClause in the error text) by moving
 * their data blocks inside the SELECT they follow. When the tree contains id 12 together with id
 * 23 or 13, optimizeQuery first nests the whole top-level query body in a generated SELECT that
 * takes over the solution modifiers. It then calls removeSingleBindings until no clause is left.
 * Each call rewrites at most one clause, and the loop fails after MAX_ITERS passes.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSolnModDesc;

public class BindingsRewriteOptimizer implements SparqlQueryOptimizer {
  private static final int MAX_ITERS = 10000;
  
  @Override
  public Node optimizeQuery(Node n) throws RDFException, ParseException  {
    Node top = n;
    boolean changed=true;
    int iterations=0;
    
    // The nesting runs at most once, before the removal loop, and only when the tree search finds
    // these node ids.
    if (OptimizerUtils.containsNodeType(n,12) && 
       (OptimizerUtils.containsNodeType(n,23) || 
        OptimizerUtils.containsNodeType(n, 13))) { 
      nestValuesClause(top);
    }
    while (iterations < MAX_ITERS && changed) {
      changed = removeSingleBindings(top);
      iterations++;
    }
    if (iterations < MAX_ITERS)
      return top;
    else
      throw new ParseException("BindingsRewriteOptimizer: entered infinite loop when optimizing query tree");
  }
  
  private void nestValuesClause(Node n) throws RDFException, ParseException {
    // Expects the top-level query as the root's first grandchild; a node of any other class there
    // is reported as an RDFException.
    SimpleNode topNode = (SimpleNode)n.jjtGetChild(0);
    SimpleNode queryNode = (SimpleNode)topNode.jjtGetChild(0);
    SimpleNode valuesClause = null;
    
    ASTTopLevelQueryNode q;
    
    try {
      q = (ASTTopLevelQueryNode)queryNode;
    } catch (Exception e) {
      throw new RDFException("Unexpected node type found under FullSparqlQuery");
    }
    /* collect select query body params */
    List<Node> bodyNodes;
    // The body is the query's own children followed by topNode's children after the first. For
    // query children [A, B] and topNode children [q, V], the body is [A, B, V].
    int capacity = topNode.jjtGetNumChildren() + q.jjtGetNumChildren();
    
    bodyNodes = new ArrayList<Node>(capacity);
    
    for (int i=0 ; i < q.jjtGetNumChildren() ; i++) {
      bodyNodes.add(q.jjtGetChild(i));
    }
    
    for (int i=1 ; i < topNode.jjtGetNumChildren() ; i++) {
      bodyNodes.add(topNode.jjtGetChild(i));
    }
    
    // Children are then written back: q at topNode's slot 0, and a new group at q's slot 0 holding
    // the nested SELECT built from bodyNodes.
    q.jjtSetInitCapacity(1);
    topNode.jjtSetInitCapacity(1);

    topNode.jjtAddChild(q, 0);
    
    ASTGroupGraphPattern ggp = new ASTGroupGraphPattern(48);
    ggp.jjtSetParent(q);
    q.jjtAddChild(ggp, 0);
    
    // this is the select query that to be nested
    List<Node> selectClauseVars = Collections.emptyList();
    
    // groupByVars stays null without a GROUP BY. The nested SELECT gets an empty select list and
    // these variables.
    Set<String> groupByVars = null;
    if (q.getsolnMod().hasGroupBy()) {
    	groupByVars = (q.getsolnMod().getGroupByVars());
    }
    ASTSelectQuery nsq = OptimizerUtils.genSelectQuery(bodyNodes, selectClauseVars, false, groupByVars);
    nsq.jjtSetParent(ggp);
    ggp.jjtAddChild(nsq, 0);
    
    /* move solution modifiers into nested query */
    nsq.setsolnMod(q.getsolnMod());
    q.setsolnMod(new SparqlSolnModDesc());
    
  }

  private boolean removeSingleBindings(Node n0) throws ParseException {
    // Breadth-first search for a node with id 5 or 7 whose last child has id 23; the first hit is
    // rewritten and ends the search.
    Queue<Node> q = new LinkedList<Node>();
    q.offer(n0);
    boolean success = false;
    while (!q.isEmpty() && !success) {
      SimpleNode n = (SimpleNode)q.remove();
      if (n.id == 5 || n.id == 7) {
        SimpleNode bindClause = (SimpleNode)n.jjtGetChild(n.jjtGetNumChildren()-1);
        if (bindClause.id == 23) {
          SimpleNode bvnode = (SimpleNode)bindClause.jjtGetChild(0);
          // The clause's first child must have id 25; anything else aborts with a ParseException.
          if (bvnode.id != 25)
            throw new ParseException("BindingsRewriteOptimizer: unexpected node type found under JJTValuesClause");
          else {
            success = true;
            // iptr receives the index of the SELECT child under n when n has id 5. When n has id 7
            // it stays 0, and n itself is the SELECT.
            int[] iptr = new int[1];
            ASTSelectQuery selectQuery = extractSelectQ(n,iptr);
            removeBindings(n, selectQuery, iptr[0],bvnode);
          }
        }
      }
      if (!success) {
        for (int i=0; i < n.jjtGetNumChildren(); i++) {
          q.offer(n.jjtGetChild(i));
        }
      }
    }
    return success;
  }
  
  private ASTSelectQuery extractSelectQ(SimpleNode n, int[] iptr) {
    if (n.id == 7)
      return (ASTSelectQuery)n;
    SimpleNode cn = null;
    for (int i = 0; i < n.jjtGetNumChildren(); i++) {
      cn = (SimpleNode)n.jjtGetChild(i);
      if (cn.id == 7) {
        iptr[0] = i;
        return ((ASTSelectQuery)cn);
      }
    }
    return null;
  }
  
  private void removeBindings(Node n, ASTSelectQuery selectQuery, int idx, Node bvnode) throws ParseException{
    if (selectQuery.getselDesc().containsAggregate()) {
      // if aggregate then we will have to make a wrapper SELECT query and make this same transform recursively
      SimpleNode s = ((SimpleNode)n);
      // The wrapper from genWrapperSelect goes into slot idx of s. s is n, or n's parent when n is
      // the SELECT itself.
      if (((SimpleNode)n).id == 7)
        s = (SimpleNode)n.jjtGetParent();
      
      ASTGraphPatternNotTriples optBvnode = OptimizerUtils.nestDataBlock(bvnode);

      List<Node> grpNotTripleList = new ArrayList<Node>();
      grpNotTripleList.add(optBvnode);
      ASTSelectQuery wrapperSelectQuery = OptimizerUtils.genWrapperSelect(selectQuery,grpNotTripleList);
      
      s.jjtAddChild(wrapperSelectQuery, idx);
      wrapperSelectQuery.jjtSetParent(s);
    } else {
      // if sub select query, push the list of bindings into the query
      boolean done = false;
      // Without an aggregate, the SELECT's first child with id 48 is rebuilt as two children: a
      // clone of its old contents wrapped in a new id-49 node, then the nested data block.
      for (int j=0 ; j < selectQuery.jjtGetNumChildren() && !done; j++) {
        SimpleNode sn = (SimpleNode)selectQuery.jjtGetChild(j);
        
        if (sn.id == 48) {
          ASTGroupGraphPattern gp = (ASTGroupGraphPattern)sn;
          
          ASTGroupGraphPattern optGGP = (ASTGroupGraphPattern)gp.cloneSubTree();
          ASTGraphPatternNotTriples optGGP_wrapper = new ASTGraphPatternNotTriples(49);
          optGGP_wrapper.jjtAddChild(optGGP,0);
          optGGP.jjtSetParent(optGGP_wrapper);
          
          ASTGraphPatternNotTriples optBvnode = OptimizerUtils.nestDataBlock(bvnode);
          
          gp.jjtSetInitCapacity(2);
          gp.jjtAddChild(optGGP_wrapper, 0);
          optGGP_wrapper.jjtSetParent(gp); 
          gp.jjtAddChild(optBvnode, 1);
          optBvnode.jjtSetParent(gp);
          
          done = true;
        }
      }
    }
    
    // The trailing clause is checked again before removal. Removing it is what lets the loop end,
    // since removeSingleBindings only acts while a last child has id 23.
    if (((SimpleNode)n.jjtGetChild(n.jjtGetNumChildren()-1)).id != 23) {
      throw new ParseException("BindingsRewriteOptimizer: Trailing JJTBindingsClause not found under parent"); 
    }
    
    n.jjtRemoveChild(n.jjtGetNumChildren()-1);
  }
}
