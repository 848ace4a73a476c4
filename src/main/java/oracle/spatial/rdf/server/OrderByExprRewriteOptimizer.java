package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ASTOrderClause;
import oracle.spatial.rdf.server.parser.sparql.ASTOrderCondition;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectClause;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectExpression;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTSolutionModifier;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Optimizer which rewrites the ORDER BY clause so that aggregate expressions
 * are ordered by a variable.  This is done by adding variables to the SELECT clause, setting 
 * those variables' values to the appropriate ORDER BY expression, and then changing
 * the ORDER BY clause to order by the variable.
 * 
 */
public class OrderByExprRewriteOptimizer implements SparqlQueryOptimizer {

	/**
	 * Counter for the generated "A$n" variable names; it is never reset, so one optimizer instance
	 * keeps numbering across queries and the names stay unique within a tree.
	 */
	int totalVars = 0;
	
	/**
	 * Rewrites every qualifying SELECT in the tree, including nested subqueries, by recursing into
	 * all children after handling the current node; the same node is returned.
	 */
	@Override
	public Node optimizeQuery(Node n) throws RDFException, ParseException {
		
		// node id 7: select query
		if(((SimpleNode)n).id==7) {
			ASTSelectQuery node = (ASTSelectQuery)n;
			
			// We rewrite iff the query contains an order by AND contains aggregates or group by
			if(node.solnMod.getOrderConds().size()>0 && (node.solnMod.hasGroupBy() || node.getselDesc().containsAggregate())) {
				rewriteSelect(node);		
			}
		}
		
		// recurse into children
		int numChildren = ((SimpleNode)n).jjtGetNumChildren();
		for(int i=0;i<numChildren;i++) {
			optimizeQuery((SimpleNode)n.jjtGetChild(i));
		}
		return n;
	}

	/**
	 * Rewrites the Select
	 */
	@SuppressWarnings("unchecked")
	private void rewriteSelect(ASTSelectQuery node) {
		// Rebuilds the full list of order conditions so the solution modifier can be replaced in
		// one step; the list keeps the original condition order.
		List orderConds = new ArrayList();
		ASTSelectClause c = null;
		
		// iterate over the children
		for(int i=0;i<node.jjtGetNumChildren();i++) {
			
			// node id 8: select clause, node id 13: solution modifier
			if(((SimpleNode)node.jjtGetChild(i)).id == 8) {
				// The select clause is assumed to come before the solution modifier among the
				// children, since an aggregate condition appends to it.
				c = (ASTSelectClause)node.jjtGetChild(i);
				
			} else if(((SimpleNode)node.jjtGetChild(i)).id == 13) {
				ASTSolutionModifier sm = (ASTSolutionModifier)node.jjtGetChild(i);
				
				// find the order by clause (node id 18)
				for(int j=0;j<sm.jjtGetNumChildren();j++) {
					if(((SimpleNode)sm.jjtGetChild(j)).id==18) {
						ASTOrderClause oc = (ASTOrderClause)sm.jjtGetChild(j);
						
						// now work with the ordering conditions
						for(int k=0;k<oc.jjtGetNumChildren();k++) {
							
							// order condition node (node id 19)
							if(((SimpleNode)oc.jjtGetChild(k)).id == 19) {
								ASTOrderCondition ocn = (ASTOrderCondition)oc.jjtGetChild(k);
								// Every order condition gets an entry, not only aggregates, so the
								// replacement list has one entry per original condition and the
								// directions are kept.
								OrderCond oc2 = new OrderCond();
								oc2.setDir(ocn.dir);
								orderConds.add(oc2);
								
								// The node is only a difficult block when it is an aggregate
								SimpleNode n1 = (SimpleNode)ocn.jjtGetChild(0);
								// node id 73: triple atom
								if(((SimpleNode)n1).id!=73) {
									// Non-atom expressions without an aggregate stay as expression
									// trees; only aggregate ones are moved into the projection.
									if(OptimizerUtils.containsAggregate(n1)) {
										
										// rewrite the select clause to add the var
										ASTSelectExpression ase = new ASTSelectExpression(9);
										// The new select expression holds the moved expression at
										// index 0 and the bound variable at index 1.
										ase.jjtSetInitCapacity(2);
										ase.jjtAddChild(n1,0);
										n1.jjtSetParent(ase);
										totalVars+=1;
										// With totalVars at 2 before this step, the new variable
										// is named "A$3".
										String varName = "A$"+totalVars;
										
										// now add the var (atom type 0)
										ASTTripleAtom var = new ASTTripleAtom(73);
										var.type=0;
										var.name = varName;
										ase.jjtAddChild(var,1);
										var.jjtSetParent(ase);
										
										// add to select clause
										c.jjtAddChild(ase,c.jjtGetNumChildren());
										ase.jjtSetParent(c);
										
										// add to selDesc
										node.getselDesc().addSelection(var,n1,null);
										node.selDesc.setHasExpression();
										
										// set the order condition
										ASTTripleAtom tempVar = (ASTTripleAtom) var.cloneNode();
										ocn.jjtAddChild(tempVar,0);
										tempVar.jjtSetParent(ocn);
										oc2.setVar(tempVar);
										
										
									} else {
										oc2.setExprTree(n1);
									}
									
								} else { // just build the object
									ASTTripleAtom t = (ASTTripleAtom) n1;
									// Atom type 0 is a variable; any other atom is kept as an
									// expression tree.
									if(t.type==0) {
										oc2.setVar(t);
									} else { // rewrite to be an expression
										oc2.setExprTree(t);
									}
								}
								
							}
							
						}
					}
				}
			}
		}
		
		// The list replaces the parsed conditions only when some variable was ever generated; the
		// counter spans calls, so a later query can be replaced even without an aggregate of its
		// own.
		if(totalVars>0) {
			node.getsolnMod().setOrderConds(orderConds);
		}
		
	}

}
