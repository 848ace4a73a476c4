/*
 * Rewrites SPARQL select queries that use COUNT(DISTINCT *) into equivalent queries the engine can
 * evaluate, and rejects that aggregate where no rewrite clears it. optimizeQuery walks the parse
 * tree top down. At each select query it searches the HAVING tree and select expressions, and on a
 * hit hands the query to rewriteSelQuery before descending, so the subqueries it builds are
 * visited too. When every aggregate is COUNT(DISTINCT *), MAX or MIN, the WHERE pattern is wrapped
 * in one distinct select-all subquery and DISTINCT is dropped from the counts. Otherwise the query
 * is split into two joined subqueries that share the GROUP BY keys, one for ordinary aggregates
 * and one for the distinct-star counts.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTAggregate;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupClause;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupCondition;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTHavingClause;
import oracle.spatial.rdf.server.parser.sparql.ASTHavingCondition;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectClause;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTSolutionModifier;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Holds no fields, so one instance can serve any number of queries.
 */
public class CntDistStarRewriteOptimizer implements SparqlQueryOptimizer {
	public CntDistStarRewriteOptimizer() {
	}

	/**
	 * Edits the tree in place and returns the node it was given. The throw fires only at
	 * non-select nodes reached by the walk. A select query whose expressions held COUNT(DISTINCT
	 * *) has already lost DISTINCT in rewriteSelQuery, so those aggregates pass when reached,
	 * while one anywhere the rewrite did not clear still throws.
	 */
	@Override
	public Node optimizeQuery (Node n) 
		throws RDFException, ParseException {
		int i, len;

		// 7: select query node
		if (((SimpleNode)n).id == 7) {
			ASTSelectQuery selectQueryPart = (ASTSelectQuery)n;
			
			boolean hasCountStar = false;
			
			// HAVING is searched first, and the select-expression scan runs only if it found
			// nothing, since one hit is enough to trigger the rewrite.
			if (selectQueryPart.getsolnMod().hasHaving() == true) {
				Node havingExpr = selectQueryPart.getsolnMod().getHavingTree();				
				if (havingExpr != null)
					if (containsDistinctStarAgg(havingExpr) == true)
						hasCountStar = true;
			}

			if (hasCountStar == false) {
				for (SelectExpression selectExpr : selectQueryPart.getselDesc().getSelectExpressions()) {
					if (selectExpr.getExprTree() == null)
						continue;
					else if (containsDistinctStarAgg(selectExpr.getExprTree()) == true) {
						hasCountStar = true;
						break;
					}
				}
			}
			
			if (hasCountStar == true) {
				rewriteSelQuery(selectQueryPart);
			}
		} else {
			if (isDistinctStarAgg(n) == true)
				throw new RDFException("Aggregate COUNT(DISTINCT *) not supported in this position");
		}

		// The child count is read after rewriteSelQuery, which can detach an emptied solution
		// modifier from this node, so the loop sees the rewritten children.
		len = ((SimpleNode)n).jjtGetNumChildren();
    	for (i=0; i<len; i++) {
    		Node child = n.jjtGetChild(i);
    		optimizeQuery((SimpleNode)child);
    	}

		return n;
	}
	
	/**
	 * Edits selectQuery in place and picks one of two rewrites. varsSatisfied is only a flag: it
	 * stays 0 while every aggregate in HAVING and the select expressions is COUNT(DISTINCT *), MAX
	 * or MIN, and becomes -1 as soon as one is not. Those three give the same result over
	 * deduplicated rows: COUNT(*) over distinct solutions equals COUNT(DISTINCT *), and MAX and
	 * MIN ignore duplicates. Any other aggregate, e.g. SUM, would change, so it needs the split
	 * form.
	 */
	private void rewriteSelQuery(ASTSelectQuery selectQuery) 
		throws RDFException, ParseException {
		int ii, qq, selectModCnt, varsSatisfied;
		ASTGraphPatternNotTriples graphPatternNotTriplesPart, innerGraphPatternNotTriplesPart;
		ASTSelectQuery outerSelectQuery, innerSelectQuery;
		ASTGroupGraphPattern outerGroupGraphPattern, innerGroupGraphPattern, allGroupGraphPattern;
		ASTSelectClause outerSelectClause, innerSelectClause;
		ASTSolutionModifier outerSolutionModifier, innerSolutionModifier;
		ASTHavingClause innerHavingClause;
		int outerSelectModCnt, outerSelectVarCnt, outerGroupByCnt;
		int innerSelectModCnt, innerSelectVarCnt, innerGroupByCnt, innerHavingCnt;

		varsSatisfied = 0;
		if (selectQuery.getsolnMod().hasHaving() == true) {
			Node havingExpr = selectQuery.getsolnMod().getHavingTree();
			if (havingExpr != null) {
				if (isDistinctStarCompatible(havingExpr) == false)
					varsSatisfied = -1;
			}
		}

		if (varsSatisfied >= 0) {
			for (SelectExpression selectExpr : selectQuery.getselDesc().getSelectExpressions()) {
				if (selectExpr.getExprTree() == null)
					continue;
				else if (isDistinctStarCompatible(selectExpr.getExprTree()) == false) {
					varsSatisfied = -1;
					break;
				}
			}
		}
		
		// Only COUNT(DISTINCT *), MAX and MIN aggregates: evaluate them over a SELECT DISTINCT * subquery
		if (varsSatisfied >= 0) { 
			// DISTINCT is cleared first, so each former COUNT(DISTINCT *) becomes a plain COUNT(*)
			// over the distinct rows; GROUP BY and HAVING stay on the original query.
			removeDistinctStarFromSelect(selectQuery);
			ASTSelectQuery newSelectQueryPart = new ASTSelectQuery(7);
			ASTGroupGraphPattern groupGraphPattern;
			groupGraphPattern = new ASTGroupGraphPattern(48);
			groupGraphPattern.jjtAddChild(newSelectQueryPart, 0);
			newSelectQueryPart.jjtSetParent(groupGraphPattern);

			selectModCnt = selectQuery.jjtGetNumChildren();
			for (ii=0; ii<selectModCnt; ii++) {
				if (((SimpleNode)selectQuery.jjtGetChild(ii)).id == 48) {
					ASTGroupGraphPattern currGraphPattern = (ASTGroupGraphPattern)selectQuery.jjtGetChild(ii);
					// The pattern goes to index 1 because populateSelectDistinctStar reads child 1
					// and fills index 0 with the generated select clause.
					newSelectQueryPart.jjtAddChild(currGraphPattern, 1);
					currGraphPattern.jjtSetParent(newSelectQueryPart);
					
					// The wrapper is put at the same index, in place of the WHERE pattern, which
					// now lives only inside the subquery.
					selectQuery.jjtAddChild(groupGraphPattern, ii);
					groupGraphPattern.jjtSetParent(selectQuery);
				}
			}
			populateSelectDistinctStar(newSelectQueryPart);
			return;
		}

		// Other aggregates present: split into an outer subquery for the ordinary aggregates
		// and an inner subquery evaluating COUNT(DISTINCT *) over a SELECT DISTINCT * subquery
		graphPatternNotTriplesPart = new ASTGraphPatternNotTriples(49);
		outerGroupGraphPattern = new ASTGroupGraphPattern(48);
		outerSelectQuery = new ASTSelectQuery(7);
		outerGroupGraphPattern.jjtAddChild(outerSelectQuery, 0);
		outerSelectQuery.jjtSetParent(outerGroupGraphPattern);
		graphPatternNotTriplesPart.jjtAddChild(outerGroupGraphPattern, 0);
		outerGroupGraphPattern.jjtSetParent(graphPatternNotTriplesPart);
		// These counters are the next free child slots of each subquery. Parts are appended in the
		// order the original children are visited: select clause first, then pattern, then
		// solution modifier.
		outerSelectModCnt = 0; 
		outerSelectClause = new ASTSelectClause(8);
		outerSelectQuery.jjtAddChild(outerSelectClause, outerSelectModCnt++);
		outerSelectClause.jjtSetParent(outerSelectQuery);
		outerSelectVarCnt = 0;
		outerGroupByCnt = 0;
		outerSolutionModifier = new ASTSolutionModifier(13);
		
		innerGraphPatternNotTriplesPart = new ASTGraphPatternNotTriples(49);
		innerGroupGraphPattern = new ASTGroupGraphPattern(48);
		innerSelectQuery = new ASTSelectQuery(7);
		innerGroupGraphPattern.jjtAddChild(innerSelectQuery, 0);
		innerSelectQuery.jjtSetParent(innerGroupGraphPattern);
		innerGraphPatternNotTriplesPart.jjtAddChild(innerGroupGraphPattern, 0);
		innerGroupGraphPattern.jjtSetParent(innerGraphPatternNotTriplesPart);
		innerSelectModCnt = 0; 
		innerSelectClause = new ASTSelectClause(8);
		innerSelectQuery.jjtAddChild(innerSelectClause, innerSelectModCnt++);
		innerSelectClause.jjtSetParent(innerSelectQuery);
		innerSelectVarCnt = 0;
		innerGroupByCnt = 0;
		innerHavingCnt = 0;
		innerSolutionModifier = new ASTSolutionModifier(13);
		
		// Both subqueries sit in one group pattern, so their results are joined on the variables
		// they both project, which are the GROUP BY keys added below. Example: SELECT
		// (COUNT(DISTINCT *) AS ?c) (SUM(?x) AS ?s) ... GROUP BY ?g gives an outer subquery
		// projecting the SUM and ?g and an inner one projecting the count and ?g, while the top
		// query keeps just ?c and ?s.
		allGroupGraphPattern = new ASTGroupGraphPattern(48);
		allGroupGraphPattern.jjtAddChild(graphPatternNotTriplesPart, 0);
		graphPatternNotTriplesPart.jjtSetParent(allGroupGraphPattern);
		allGroupGraphPattern.jjtAddChild(innerGraphPatternNotTriplesPart, 1);
		innerGraphPatternNotTriplesPart.jjtSetParent(allGroupGraphPattern);

		// Names each subquery already projects, so a grouping key is not added to its select
		// clause twice.
		Set<String> outerVarsInSelect = new HashSet<String>();
		Set<String> innerVarsInSelect = new HashSet<String>();
		
		// The child count is re-read each pass because an emptied solution modifier is removed
		// from selectQuery inside this loop.
		for (ii=0; ii<selectQuery.jjtGetNumChildren(); ii++) {
			if (((SimpleNode)selectQuery.jjtGetChild(ii)).id == 8) { 
				ASTSelectClause currSelectClause = (ASTSelectClause)selectQuery.jjtGetChild(ii);

				int selCnt = currSelectClause.jjtGetNumChildren();
				for (qq=0; qq<selCnt; qq++) {
					Node selExpr = (Node)currSelectClause.jjtGetChild(qq);
					SimpleNode currNode;
					ASTTripleAtom currTripleAtom;
					boolean hasDist = false;

					// 9: (expression AS ?var)
					if ( ((SimpleNode)selExpr).id == 9) {
						// Child 0 is the expression and child 1 the variable it is bound to.
						currNode = (SimpleNode)((SimpleNode)selExpr).jjtGetChild(0); 
						currTripleAtom = (ASTTripleAtom)((Node)selExpr).jjtGetChild(1);
						if (containsDistinctStarAgg(currNode) == true) {
							hasDist = true;
							if (isDistinctStarCompatible(currNode) == false) {
								throw new RDFException("COUNT(DISTINCT *) not supported together with specified aggregate, please rewrite your query");
							}
							
							// After the compatibility check, DISTINCT is stripped so the inner
							// subquery takes COUNT(*) over rows that are already distinct.
							removeDistinctStar(currNode);
							innerSelectQuery.getselDesc().setHasExpression();
						} else {
							outerSelectQuery.getselDesc().setHasExpression();
						}
					} else {
						// A bare variable carries no aggregate, so it always goes to the outer
						// subquery.
						currTripleAtom = (ASTTripleAtom)selExpr;
					}
					
					if (hasDist == true) {
						innerSelectClause.jjtAddChild(selExpr, innerSelectVarCnt++);
						selExpr.jjtSetParent(innerSelectClause);
						innerVarsInSelect.add(currTripleAtom.name);						
					} else {
						outerSelectClause.jjtAddChild(selExpr, outerSelectVarCnt++);
						selExpr.jjtSetParent(outerSelectClause);
						outerVarsInSelect.add(currTripleAtom.name);						
					}
										
					// The moved projection is replaced in the top query by a copy of its variable
					// alone, so the top query only passes on values computed in the subqueries.
					currSelectClause.jjtAddChild(currTripleAtom.cloneSubTree(), qq);
				}

				// Clears the descriptor's expression trees, since those expressions now belong to
				// the subqueries.
				for (SelectExpression selExpr : selectQuery.getselDesc().getSelectExpressions()) {
					if (selExpr.getExprTree() == null)
						continue;
					else {
						selExpr.setExprTree(null);
					}
				}
			} else if (((SimpleNode)selectQuery.jjtGetChild(ii)).id == 48) {
				ASTGroupGraphPattern currGraphPattern = (ASTGroupGraphPattern)selectQuery.jjtGetChild(ii);
				
				// The original pattern moves to the outer subquery and a deep copy feeds the inner
				// one, because one node cannot have two parents. The copy is read through a
				// distinct select-all subquery so that COUNT(*) there counts distinct solutions.
				selectQuery.jjtAddChild(allGroupGraphPattern, ii);
				allGroupGraphPattern.jjtSetParent(selectQuery);
				
				outerSelectQuery.jjtAddChild(currGraphPattern, outerSelectModCnt++);
				currGraphPattern.jjtSetParent(outerSelectQuery);
				ASTGroupGraphPattern innerGraphPattern = (ASTGroupGraphPattern)currGraphPattern.cloneSubTree();
				ASTSelectQuery newSelectQueryPart = new ASTSelectQuery(7);
				newSelectQueryPart.jjtAddChild(innerGraphPattern, 1);
				innerGraphPattern.jjtSetParent(newSelectQueryPart);
				
				populateSelectDistinctStar(newSelectQueryPart);
				ASTGroupGraphPattern distinctGroupGraphPattern = new ASTGroupGraphPattern(48);
				distinctGroupGraphPattern.jjtAddChild(newSelectQueryPart, 0);
				newSelectQueryPart.jjtSetParent(distinctGroupGraphPattern);
								
				innerSelectQuery.jjtAddChild(distinctGroupGraphPattern, innerSelectModCnt++);
				distinctGroupGraphPattern.jjtSetParent(innerSelectQuery);				
			} else if (((SimpleNode)selectQuery.jjtGetChild(ii)).id == 13) { 
				ASTSolutionModifier currSolnModifier = (ASTSolutionModifier)selectQuery.jjtGetChild(ii);
				int orderModIdx;
				SimpleNode orderObject;
				
				// Walks modifiers from last to first so that removing the current one with
				// jjtRemoveChild does not shift the ones still to be visited.
				for (orderModIdx=currSolnModifier.jjtGetNumChildren()-1; orderModIdx>=0; orderModIdx--) {					
					// 14: GROUP BY clause
					if (((SimpleNode)currSolnModifier.jjtGetChild(orderModIdx)).id == 14) {
						// Each subquery's solution modifier is attached once, guarded by its
						// descriptor's solnModExists flag.
						if (outerSelectQuery.getsolnMod().solnModExists() == false) {
							outerSelectQuery.jjtAddChild(outerSolutionModifier, outerSelectModCnt++);
							outerSolutionModifier.jjtSetParent(outerSelectQuery);
							outerSelectQuery.getsolnMod().setSolnModExists(true);
						}
						ASTGroupClause newGroupByClause = new ASTGroupClause(14);
						outerSolutionModifier.jjtAddChild(newGroupByClause, outerGroupByCnt++);
						newGroupByClause.jjtSetParent(outerSolutionModifier);

						if (innerSelectQuery.getsolnMod().solnModExists() == false) {
							innerSelectQuery.jjtAddChild(innerSolutionModifier, innerSelectModCnt++);
							innerSolutionModifier.jjtSetParent(innerSelectQuery);
							innerSelectQuery.getsolnMod().setSolnModExists(true);
						}
						ASTGroupClause innerGroupByClause = new ASTGroupClause(14);
						innerSolutionModifier.jjtAddChild(innerGroupByClause, innerGroupByCnt);
						innerGroupByClause.jjtSetParent(innerSolutionModifier);
										
						ASTTripleAtom newGroupExpr;
						// Generated names restart at G$1 for each GROUP BY clause.
						int groupCondAddedCnt = 1;
						int groupExprCnt=0;
						Node node = currSolnModifier.jjtGetChild(orderModIdx);
						for (groupExprCnt=0; groupExprCnt<node.jjtGetNumChildren(); groupExprCnt++) {
							ASTGroupCondition groupCond = (ASTGroupCondition)node.jjtGetChild(groupExprCnt);
							String varname;
							
							// One child means an expression or variable with no AS; with two
							// children, the variable is child 1.
							if (groupCond.jjtGetNumChildren() == 1) {
								// unnamed group expression: bind it to a generated variable
								if (((SimpleNode)groupCond.jjtGetChild(0)).id != 73) {
									newGroupExpr = new ASTTripleAtom(73);
									newGroupExpr.type = 0;
									newGroupExpr.name = "G$"+groupCondAddedCnt++;
									varname = newGroupExpr.name;
									// Adding the variable as child 1 gives the condition the shape
									// of (expr AS ?var), so both subqueries group by the same name
									// and can project it.
									groupCond.jjtAddChild(newGroupExpr, 1);
								} else {
									varname = ((ASTTripleAtom)groupCond.jjtGetChild(0)).name;
								}
							} else {
								varname = ((ASTTripleAtom)groupCond.jjtGetChild(1)).name;
							}							
							
							// The original condition moves to the outer GROUP BY and a deep copy
							// goes to the inner one, keeping both groupings identical.
							newGroupByClause.jjtAddChild(groupCond, groupExprCnt);
							groupCond.jjtSetParent(newGroupByClause);

							ASTGroupCondition innerGroupCond = (ASTGroupCondition)groupCond.cloneSubTree();
							innerGroupByClause.jjtAddChild(innerGroupCond, groupExprCnt);
							innerGroupCond.jjtSetParent(innerGroupByClause);
														
							// Each grouping key is projected by both subqueries so that the join
							// pairs rows from the same group.
							if (outerVarsInSelect.contains(varname) == false) {
								newGroupExpr = new ASTTripleAtom(73);
								newGroupExpr.type = 0;
								newGroupExpr.name = varname;
								outerSelectClause.jjtAddChild(newGroupExpr, outerSelectVarCnt++);
							}
							
							if (innerVarsInSelect.contains(varname) == false) {
								newGroupExpr = new ASTTripleAtom(73);
								newGroupExpr.type = 0;
								newGroupExpr.name = varname;
								innerSelectClause.jjtAddChild(newGroupExpr, innerSelectVarCnt++);								
							}
						}

						// The descriptor's group conditions are emptied to match the tree, which
						// no longer groups at the top level.
						currSolnModifier.jjtRemoveChild(orderModIdx);
						selectQuery.getsolnMod().setGroupByConds(new ArrayList<>());
						
						// An emptied solution modifier is detached from selectQuery and its flag
						// reset.
						if (currSolnModifier.jjtGetNumChildren() == 0) {							
							selectQuery.jjtRemoveChild(ii);
							selectQuery.getsolnMod().setSolnModExists(false);
						}
					// 16: HAVING clause
					} else if (((SimpleNode)currSolnModifier.jjtGetChild(orderModIdx)).id == 16) {
						ASTHavingClause newHavingClause, currHavingClause = (ASTHavingClause)currSolnModifier.jjtGetChild(orderModIdx);

						List<Node> havingExprs = new ArrayList<Node>();
						// Conditions are gathered first and routed afterwards. A bracketed
						// expression contributes each of its children as a separate condition,
						// taken last to first.
						for (int hh=0; hh<currHavingClause.jjtGetNumChildren(); hh++) {
							SimpleNode currNode = (SimpleNode)currHavingClause.jjtGetChild(hh);
							orderObject = (SimpleNode)currNode.jjtGetChild(0);
							// 79: bracketted expression, split into separate having conditions
							if (orderObject.id == 79) {
								Node brExpr = (SimpleNode)currNode.jjtGetChild(0);
								for (qq=brExpr.jjtGetNumChildren()-1; qq>=0; qq--) {
									ASTHavingCondition havingCond = new ASTHavingCondition(17);
									havingCond.jjtAddChild(brExpr.jjtGetChild(qq), 0);
									brExpr.jjtGetChild(qq).jjtSetParent(havingCond);									
									havingExprs.add(havingCond);
								}
							} else
								havingExprs.add((Node)currNode);
						}
						
						newHavingClause = null;
						int newHavingCnt = 0;
						
						innerHavingClause = null;
						innerHavingCnt = 0;
						// Each condition goes to exactly one subquery. Those without
						// COUNT(DISTINCT *) go to the outer HAVING; the rest pass the
						// compatibility check and go to the inner HAVING with DISTINCT stripped. A
						// HAVING clause is created on its first condition, so a subquery with none
						// gets no HAVING.
						for (Node havingExpr : havingExprs) {
							if (containsDistinctStarAgg(havingExpr) == false) {
								if (outerSelectQuery.getsolnMod().solnModExists() == false) {
									outerSelectQuery.jjtAddChild(outerSolutionModifier, outerSelectModCnt++);
									outerSelectQuery.getsolnMod().setSolnModExists(true);
								}
								
								if (newHavingCnt == 0) {
									newHavingClause = new ASTHavingClause(16);
									outerSolutionModifier.jjtAddChild(newHavingClause, outerGroupByCnt++);
									newHavingClause.jjtSetParent(outerSolutionModifier);
								}
								newHavingClause.jjtAddChild(havingExpr, newHavingCnt++);
								havingExpr.jjtSetParent(newHavingClause);
							} else {
								if (isDistinctStarCompatible(havingExpr) == false) {
									throw new RDFException("COUNT(DISTINCT *) not supported together with specified aggregate, please rewrite your query");
								}
								if (innerSelectQuery.getsolnMod().solnModExists() == false) {
									innerSelectQuery.jjtAddChild(innerSolutionModifier, innerSelectModCnt++);
									innerSelectQuery.getsolnMod().setSolnModExists(true);
								}
								
								if (innerHavingCnt == 0) {
									innerHavingClause = new ASTHavingClause(16);
									innerSolutionModifier.jjtAddChild(innerHavingClause, innerGroupByCnt++);
									innerHavingClause.jjtSetParent(innerSolutionModifier);
								}
								innerHavingClause.jjtAddChild(havingExpr, innerHavingCnt++);
								havingExpr.jjtSetParent(innerHavingClause);
								removeDistinctStar(havingExpr);
							}
						}
						
						currSolnModifier.jjtRemoveChild(orderModIdx);
						// Clearing both the condition and the tree stops the top query's
						// descriptor from reporting a HAVING.
						selectQuery.getsolnMod().setHavingCond(null, false);
						selectQuery.getsolnMod().setHavingTree(null);
					
						if (currSolnModifier.jjtGetNumChildren() == 0) {							
							selectQuery.jjtRemoveChild(ii);
							selectQuery.getsolnMod().setSolnModExists(false);
						}
					}
				}
			}
		}

		// Descriptors are rebuilt from the finished subquery trees, so this must follow all the
		// moves above.
		outerSelectQuery.getselDesc().populateSelDesc(outerSelectQuery, false);
		innerSelectQuery.getselDesc().populateSelDesc(innerSelectQuery, false);

		outerSelectQuery.getsolnMod().populateSolnMod(outerSelectQuery);
		innerSelectQuery.getsolnMod().populateSolnMod(innerSelectQuery);
				
		// The top query now only projects variables, because its aggregates have moved into the
		// subqueries.
		selectQuery.getselDesc().setHasAggregate(false);
	}
	
	/**
	 * True only for an aggregate node whose distinct field is non-empty and whose modifier is "*";
	 * any other node gives false.
	 */
	private static boolean isDistinctStarAgg(Node n) {
		boolean agg = false;
		
		// 89: aggregate node
		if (((SimpleNode)n).id == 89) {
			if ((((ASTAggregate)n).distinct.equals("") == false) && (((ASTAggregate)n).modifier.equals("*") == true) )
				agg = true;
		}
		
		return agg;
	}
	
	/**
	 * Depth-first search with an explicit stack. Children are pushed last to first so they pop
	 * left to right. It returns true at the first match, or false after visiting every node under
	 * n.
	 */
	private static boolean containsDistinctStarAgg(Node n) {
		Stack<Node> hierStack = new Stack<Node>();
		boolean doneTraverse = false;
		
		hierStack.push(n);
		while ((doneTraverse == false) && (hierStack.isEmpty() == false)) {
			Node curr = hierStack.pop();
			if (isDistinctStarAgg(curr) == true)
				doneTraverse = true;
			for (int i=curr.jjtGetNumChildren()-1; i>=0; i--) {
				hierStack.push(curr.jjtGetChild(i));
			}
		}
		
		return doneTraverse;
	}
	
	/**
	 * Nodes that are not aggregates count as compatible. An aggregate passes if it has DISTINCT
	 * with a * modifier, whatever its name, or if it is named MAX or MIN. Because && binds tighter
	 * than ||, the test reads as (DISTINCT and *) or MAX or MIN.
	 */
	private static boolean isDistStarCompatibleAgg(Node n) {
		boolean compatible = true;

		if (((SimpleNode)n).id == 89) {
			ASTAggregate aggNode = (ASTAggregate)n;
			if ( (aggNode.distinct.equals("") == false) && (aggNode.modifier.equals("*") == true) ||
				 (aggNode.name.equals("MAX") == true) || (aggNode.name.equals("MIN") == true) ) {
				;
			} else
				compatible = false;
		}
		
		return compatible;
	}
	/**
	 * Uses the same stack walk as containsDistinctStarAgg but stops at the first incompatible
	 * aggregate; a subtree with no aggregates is compatible.
	 */
	private static boolean isDistinctStarCompatible(Node n) {
		Stack<Node> hierStack = new Stack<Node>();
		boolean isCompatible = true;
		
		hierStack.push(n);
		while ((isCompatible == true) && (hierStack.isEmpty() == false)) {
			Node curr = hierStack.pop();
			if (isDistStarCompatibleAgg(curr) == false)
				isCompatible = false;
			for (int i=curr.jjtGetNumChildren()-1; i>=0; i--) {
				hierStack.push(curr.jjtGetChild(i));
			}
		}
		
		return isCompatible;
	}
	
	/**
	 * Sets the select modifier to 1 and the select-all flag, then puts at child 0 a select clause
	 * listing each variable visible in the pattern. Precondition: the pattern is already at child
	 * 1. The HashSet drops repeated names, so the clause follows set order, not pattern order.
	 */
	private static void populateSelectDistinctStar(ASTSelectQuery selectQuery)  {
		selectQuery.getselDesc().setSelectModifier(1);
		selectQuery.getselDesc().setSelectAll(true);
		
		Set<String> varNames = new HashSet<String>();
		
		varNames.addAll(OptimizerUtils.collectVisibleVarNames(selectQuery.jjtGetChild(1) ));
		
		ASTSelectClause selClause = OptimizerUtils.genSelectClause(new ArrayList<String>(varNames), null );
		
		selectQuery.jjtAddChild(selClause, 0);
		selClause.jjtSetParent(selectQuery);
		
		selectQuery.getselDesc().populateSelDesc(selectQuery, false );
	}
	
	/**
	 * Visits every node under n without stopping early. On each aggregate with DISTINCT and *, it
	 * sets distinct to the empty string in place, leaving COUNT(*).
	 */
	private static void removeDistinctStar(Node n) {
		Stack<Node> hierStack = new Stack<Node>();
		
		hierStack.push(n);
		while (hierStack.isEmpty() == false) {
			Node curr = hierStack.pop();
			if (isDistinctStarAgg(curr) == true) {
				((ASTAggregate)curr).distinct = "";
			}
			for (int i=curr.jjtGetNumChildren()-1; i>=0; i--) {
				hierStack.push(curr.jjtGetChild(i));
			}
		}
	}
	
	/**
	 * Strips DISTINCT from the select expressions and HAVING tree held by the descriptors, and
	 * from the select clause and HAVING clauses in the tree, so the later walk in optimizeQuery
	 * finds none in these places.
	 */
	private static void removeDistinctStarFromSelect(ASTSelectQuery selectQuery) {
		for (SelectExpression selExpr : selectQuery.getselDesc().getSelectExpressions()) {
			if (selExpr.getExprTree() == null)
				continue;
			else {
				removeDistinctStar(selExpr.getExprTree());
			}
		}
		
		if (selectQuery.getsolnMod().hasHaving() == true &&
			selectQuery.getsolnMod().getHavingTree() != null)
			removeDistinctStar(selectQuery.getsolnMod().getHavingTree());
		
		int i, len;
		len = selectQuery.jjtGetNumChildren();
		
		for (i=0; i<len; i++) {
			if (((SimpleNode)selectQuery.jjtGetChild(i)).id == 8) { 
				removeDistinctStar(selectQuery.jjtGetChild(i));
			} else if (((SimpleNode)selectQuery.jjtGetChild(i)).id == 13) {				
				Node havingModifier = selectQuery.jjtGetChild(i); 
				for (int p=0; p<havingModifier.jjtGetNumChildren(); p++) {
					if (((SimpleNode)havingModifier.jjtGetChild(p)).id == 16) {				
						removeDistinctStar(havingModifier.jjtGetChild(p));
					}
				}
			}
		}
	}
}
