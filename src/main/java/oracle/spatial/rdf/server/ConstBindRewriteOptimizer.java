package oracle.spatial.rdf.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTSelectClause;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectExpression;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSelectDescriptor;

public class ConstBindRewriteOptimizer implements SparqlQueryOptimizer {
	
	/**
	 * Method to apply the Rewrite-BIND-into-Const query transformation:
	 * replace BIND variables with constants 
	 *  
	 * When BIND variables are replaced with constants, the variables are still 
	 * included in select expression. (e.g., SELECT ?s ?bindvar)  
	 * */
	@Override
	public Node optimizeQuery(Node queryTree) throws RDFException,
			ParseException {
	
		//Rewrte-BIND-Into-CONST()
		//	Replace all variables with corresponding constants (bind-value)
		//  where 	
		//		(1) the constant variables are projected out,
		//		(2) the queries containing the variable does not contain 
		//			dangerous queries (e.g., limit, aggregates)
		//		(3) the queries containing the variable does not contain 
		//			NWFO variables
		//		(4) no GoP Optional operator lies between the BIND query and 
		//			the query 

		Queue<SimpleNode> queue = new LinkedList<SimpleNode>();
		// Breadth-first walk over the whole tree; children are queued only after the current node
		// is rewritten, so replaced subtrees are walked in their new form.
		queue.offer((SimpleNode)queryTree);
		
		while(!queue.isEmpty()) {
			SimpleNode curNode = queue.remove();
			int numChildren = curNode.jjtGetNumChildren();
			// Each child of an id 48 node is a candidate source of constant BINDs, and only the
			// siblings after it are rewritten with its values.
			if(curNode.id == 48) {
				for(int i=0; i < numChildren; i++) {
					// collect the const bind values of the current child 
					Map<String, ASTTripleAtom> cv = getConstBindValues(curNode.jjtGetChild(i));
					if(cv.size() > 0) {
						// Declared outside the sibling loop, so a variable bound by an earlier
						// sibling counts as bound for every later sibling too.
						Set<String> boundvars = new HashSet<String>();
						for(int j=i+1; j < numChildren; j++) {
							SimpleNode subNode = (SimpleNode)curNode.jjtGetChild(j);
							
							// non-replaceable vars (NRV) are variables contained in 
							// EXISTS nodes, problematic sub-selects and the excluded 
							// operators 
							// Note: NRV will not replace with constants 
							Set<String> nrv = new HashSet<String>(); 	
							// Computed per sibling, so a variable that cannot be replaced in one
							// sibling may still be replaced in another.
							getNonReplaceableVars(nrv, subNode);
							
							// #bound-vars: all variables that are (certainly) bound 
							// (excluding the ones inside Optional operators)
							getBoundVars(boundvars, subNode, null);
							
							// for each const-bind-variables
							for(String v : cv.keySet()) {
								// the const-bind-variable is in NRV, thus cannot be replaced 
								if(nrv.contains(v)) { break; }
								
								// current query contains the const-bind-variable 
								// in a certainly bound state (i.e., not in NWFO 
								// variables)
								if(boundvars.contains(v) && 
										!isNWFOvar(v, subNode, false)) {
									// The sibling itself is passed with curNode and j as its
									// parent slot, so a sibling that is just the variable atom is
									// replaced in place.
									replaceVar(v, cv.get(v), subNode, curNode, j);
								}
							}
						}
					}
					
				}
			}
			for(int i=0; i < numChildren; i++) { queue.offer((SimpleNode)curNode.jjtGetChild(i)); }
		}
		
		
		
		return queryTree;
	}
	
	// Return a map <Var, Const> that contains the <var, value> pairs of const bind clauses
	private Map<String, ASTTripleAtom> getConstBindValues(Node n) {
		// Keys are upper-cased variable names, so every lookup in this class compares names
		// case-insensitively; an empty map means no rewrite.
		Map<String, ASTTripleAtom> cv = new HashMap<String, ASTTripleAtom>();
		ASTSelectQuery sq = null;
		
		// Check if the node wraps a subquery, either directly or through a 
		// group graph pattern with the subquery as its only child 
		if(((SimpleNode)n).id==49) {
			SimpleNode child0 = (SimpleNode)n.jjtGetChild(0); 
			if(child0.id == 7) {
				sq = (ASTSelectQuery)n.jjtGetChild(0);
			} else if(child0.id == 48 && child0.jjtGetNumChildren() == 1 && 
					((SimpleNode)child0.jjtGetChild(0)).id == 7) {
				sq = (ASTSelectQuery)child0.jjtGetChild(0);
			}
			
			// collect variables and values
			if(sq != null) {
				for(SelectExpression se : sq.getselDesc().getSelectExpressions()) {
					// Only select expressions whose value is a constant qualify; other expressions
					// bound to a variable are left alone.
					if(se.isConstant()) {
						cv.put(se.getVar().name.toUpperCase(), (ASTTripleAtom)se.getExprTree());
					}					
				}
			}
		} 
		return cv;
	}
	
	// Replace every instance of v in the tree rooted at n with a clone of 
	// constant; returns true if anything was replaced 
	private boolean replaceVar(String v, ASTTripleAtom constant, Node n, 
			Node parent, int idx) {
		SimpleNode sn = (SimpleNode)n;
		int numChildren = sn.jjtGetNumChildren();
		
		if(sn.id==73) {
			ASTTripleAtom triAtom = (ASTTripleAtom)sn;
			// type 0: variable 
			if(triAtom.type == 0
					&& v.equals(triAtom.name.toUpperCase())) {
				// Each occurrence gets its own clone, so no constant node ends up with two
				// parents.
				ASTTripleAtom cloneNode = (ASTTripleAtom) constant.cloneNode();
				cloneNode.jjtSetParent(parent);
				// jjtAddChild at an existing index puts the clone into that slot of the parent,
				// replacing the variable atom.
				parent.jjtAddChild(cloneNode, idx);
				return true;
			}
		} else if(sn.id==7) {
			// A variable not visible from this sub-select is a different variable inside it, so
			// nothing is replaced and false is returned.
			if(OptimizerUtils.collectVisibleVarNames(sn).contains(v)) {
				// replace v in select and where clause
				int idxSelClause = -1, idxWhereClause = -1;
				for(int i=0; i < numChildren; i++) {
					if(((SimpleNode)sn.jjtGetChild(i)).id == 8) {
						idxSelClause = i;
					} else if (((SimpleNode)sn.jjtGetChild(i)).id == 48) {
						idxWhereClause = i;
					}
				}
				boolean replacedInWhereClause =
						replaceVar(v, constant, sn.jjtGetChild(idxWhereClause), sn, idxWhereClause);
				
				ASTSelectClause selClause = (ASTSelectClause)sn.jjtGetChild(idxSelClause);
				ASTSelectQuery sq = (ASTSelectQuery)sn;
				
				// replace v in select clause
				if(replacedInWhereClause) {
					// if SELECT * then we must substitute by the actual variables 
					if(sq.getselDesc().getSelectAll()){
						List<String> selectList = sq.getselDesc().getSelectList();
						selClause.jjtSetInitCapacity(selectList.size());
						int cnt = 0;
						for(String selVarName : selectList) {
							ASTTripleAtom var = new ASTTripleAtom(73);
							var.type=0;
							var.name = selVarName;
							selClause.jjtAddChild(var, cnt);
							var.jjtSetParent(selClause);
							cnt++;
						}
						sq.getselDesc().setSelectAll(false); // we have rewritten * with actual variable names 
					}
					
					// create select expression  <Const <VAR>> to preserve variable name {v} in the select clause 
					for(int i=0; i < selClause.jjtGetNumChildren(); i++) {
						SimpleNode selClauseChildI = (SimpleNode)selClause.jjtGetChild(i);
						if(selClauseChildI.id==73 &&
								((ASTTripleAtom)selClauseChildI).type==0 &&
								v.equals(((ASTTripleAtom)selClauseChildI).name.toUpperCase())) {
							// The new expression holds the constant as child 0 and the original ?v
							// atom as child 1, keeping the column name, e.g. ?x becomes (<c> AS
							// ?x).
							ASTSelectExpression selExp = new ASTSelectExpression(9);
							Node exprConstant = (ASTTripleAtom)((ASTTripleAtom)constant).cloneNode();
							exprConstant.jjtSetParent(selExp);
							selExp.jjtAddChild(exprConstant, 0);
							selClauseChildI.jjtSetParent(selExp);
							selExp.jjtAddChild(selClauseChildI, 1);
							selClause.jjtAddChild(selExp, i); // the select expression takes the place of the variable 
							selExp.jjtSetParent(selClause);
						}
					}
				}
				// This also rewrites v inside existing expressions such as (?v + 1 AS ?y); child 0
				// of the expressions just created is a constant and yields no match.
				boolean replacedInSelClause = false;
				for(int i=0; i < selClause.jjtGetNumChildren(); i++) {
					SimpleNode child = (SimpleNode)selClause.jjtGetChild(i);
					if(child.id == 9) {
						if(replaceVar(v, constant, child.jjtGetChild(0), child, 0)) {
							replacedInSelClause=true;
						}
					}
				}
				
				// if replaced in select or where clause, then the sparql select descriptor 
				// must be updated
				if(replacedInWhereClause || replacedInSelClause) {
					// The descriptor is rebuilt from the rewritten tree, copying the old flags, so
					// it matches the new select and where clauses.
					SparqlSelectDescriptor newSd = new SparqlSelectDescriptor();
					SparqlSelectDescriptor oldSd = sq.getselDesc();
					newSd.setIsTopSelect(oldSd.getIsTopSelect());
					newSd.setSelectModifier(oldSd.getSelectModifier());
					newSd.setSelectAll(oldSd.getSelectAll());
					newSd.setFromConstruct(oldSd.isFromConstruct());
					newSd.setDescribeAll(oldSd.isDescribeAll());
					newSd.setHasExpression();
					newSd.populateSelDesc(sq, false);
					sq.setselDesc(newSd);
				}
				// The result tells an enclosing sub-select whether it too must rewrite its select
				// clause.
				return (replacedInWhereClause || replacedInSelClause);
			}
		} else if(!(OptimizerUtils.isExistsNode(sn) || sn.id==54
				 || sn.id==55 || sn.id==13 || sn.id==24)) { 
			boolean replaced = false;
			for(int i=0; i < sn.jjtGetNumChildren(); i++) {
				if(replaceVar(v, constant, sn.jjtGetChild(i), sn, i)) replaced = true;
			}
			return replaced;
		}
		return false;
	}
	
	// collect all variables of triple atoms that appear in a subtree which has 
	// at its root an exists node, a problematic subselect node or one of the 
	// excluded operators 
	private void getNonReplaceableVars(Set<String> vars, Node n) {
		// if the current node is <EXISTS>|<NOT-EXISTS> 
		// then retrieve all query variables and return 
		SimpleNode sn = (SimpleNode)n;
		// Every variable under such a node is non-replaceable, and the walk does not descend
		// further.
		if(OptimizerUtils.isExistsNode(sn) || isProblematicSelect(sn) ||
				sn.id==54 || sn.id==55 
				|| sn.id==13 || sn.id==24) {
			Set<String> tmp = new HashSet<String>();
			getAllVars(n, tmp);
			vars.addAll(tmp);
			return;
		} 
		int numChildren = sn.jjtGetNumChildren();
		for(int i=0; i < numChildren; i++) {
			getNonReplaceableVars(vars, sn.jjtGetChild(i));
		}
	}
	
	// Return true if sn is a select query which contains aggregate expressions 
	// or has a limit/offset/having solution modifier 
	private boolean isProblematicSelect(SimpleNode sn) {
		boolean res = false;
		
		if(sn.id == 7) {
			ASTSelectQuery selQuery = (ASTSelectQuery)sn;
			if(selQuery.getselDesc().containsAggregate()) {
				res = true;
			} else {
				if(selQuery.getsolnMod().hasLimit() || 
						selQuery.getsolnMod().hasOffset() || 
						selQuery.getsolnMod().hasHaving()) { 
					res = true;
				}
			}
		}
		return res;
	}
	
	// Return true if var occurs in an OPTIONAL pattern in the sub-tree rooted 
	// at n without being bound by a preceding sibling pattern 
	private boolean isNWFOvar(String var, Node n, boolean foundOptional) {
		SimpleNode sn = (SimpleNode)n;
		
		// inspect the children in order only below an optional node 
		boolean toInspectChildren = (foundOptional || sn.id == 50); 
		boolean res = false;
		if(toInspectChildren) {
			Set<String> boundvars = new HashSet<String>();
			for(int i=0; i < sn.jjtGetNumChildren() && !res; i++) {
				Node childI = sn.jjtGetChild(i);
				if(isGpntOpt(childI)) {
					// Get all variables contained in the child
					Set<String> optChildVars = new HashSet<String>();
					getAllVars(childI, optChildVars);
						
					// A variable inside an optional child is NWFO unless an earlier sibling
					// already bound it.
					if(optChildVars.contains(var) && !boundvars.contains(var)) { 
						res = true; // found nwfo-var 
						break;
					}
				} else {
					// for non-option type operators (e.g., Union, Graph), we still have to 
					// collect all bound variables 
					getBoundVars(boundvars, childI, null); 
					if(isNWFOvar(var, sn.jjtGetChild(i), true))
						res = true; // found nwfo-var 
				}
			} 
		} else {
			// call child recursively
			for(int i=0; i < sn.jjtGetNumChildren(); i++) {
				res = res || isNWFOvar(var, sn.jjtGetChild(i), false);				
			}
		}
		return res;
	}
	
	
	// Traverse over the query to get all variables, include both bound and unbound ones  
	private void getAllVars(Node n, Set<String> allVar) {
		SimpleNode sn = (SimpleNode)n;
		// Only variable atoms (type 0) are collected, upper-cased; constants are skipped.
		if(sn.id==73 && ((ASTTripleAtom)sn).type == 0) {
			allVar.add(((ASTTripleAtom)sn).name.toUpperCase());
		} else {
			int numChildren = n.jjtGetNumChildren();
			for(int i=0; i < numChildren; i++) {
				getAllVars(n.jjtGetChild(i), allVar);
			}
		}
	}	
	
	// Traverse over the query to get all bound variables 
	private void getBoundVars(Set<String> allVar, Node n, Set<String> parentVisibleVars) {
		SimpleNode sn = (SimpleNode)n;
		int numChildren = n.jjtGetNumChildren();
		if(sn.id==73 && ((ASTTripleAtom)sn).type == 0) {
			String varname = ((ASTTripleAtom)sn).name.toUpperCase();
			// Below a sub-select, only variables it projects count as bound.
			if(parentVisibleVars == null || parentVisibleVars.contains(varname)) {
				allVar.add(varname);
			}
		} else if(sn.id==7) {
			// calculates the set of visible variables  
			if(parentVisibleVars == null) {
				parentVisibleVars = new HashSet<String>();
				parentVisibleVars.addAll(OptimizerUtils.collectVisibleVarNames(sn));
			} else {
				// With nested sub-selects, the visible set shrinks to the variables projected by
				// every enclosing select.
				parentVisibleVars.retainAll(OptimizerUtils.collectVisibleVarNames(sn));
			}

			for(int i=0; i < numChildren; i++) {
				// Only the id 48 child of a select is walked, so its select clause adds no bound
				// variables.
				if(((SimpleNode)sn.jjtGetChild(i)).id==48) {
					getBoundVars(allVar, sn.jjtGetChild(i), parentVisibleVars);
				}
			}
		} else if(sn.id != 50 &&
				!OptimizerUtils.isExistsNode(sn) && 
				sn.id != 54 && sn.id != 55 
				&& sn.id != 13 && sn.id != 24
				&& sn.id != 56){ // we should not go beyond this node 
			for(int i=0; i < numChildren; i++) {
				Set<String> visibleVar = null;
				if(parentVisibleVars != null) {
					// Each child gets its own copy, since the sub-select branch narrows the set in
					// place.
					visibleVar = new HashSet<String>();
					visibleVar.addAll(parentVisibleVars);
				}
				getBoundVars(allVar, sn.jjtGetChild(i), visibleVar);
			}
		}
	}
	
	// whether a node wraps a single GOP-OPTIONAL operator 
	private boolean isGpntOpt(Node n) {
		boolean res = false;
		if(((SimpleNode)n).id==49 && n.jjtGetNumChildren()==1 && 
				((SimpleNode)n.jjtGetChild(0)).id==50) {
			res = true;
		}
		return res;
	}

}
