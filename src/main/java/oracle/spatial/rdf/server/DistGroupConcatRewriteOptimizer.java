package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ASTAggregate;
import oracle.spatial.rdf.server.parser.sparql.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupClause;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupCondition;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectClause;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTSolutionModifier;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Query optimization rewrite for queries in the form:
 * SELECT (GROUP_CONCAT(DISTINCT str(?x)) AS ?name)
 * WHERE {query}
 * After rewrite:
 * SELECT (GROUP_CONCAT(DISTINCT ?v) AS name)
 * WHERE {
 *   SELECT ?v WHERE {query} GROUP BY ?v
 * }
 */
public class DistGroupConcatRewriteOptimizer implements SparqlQueryOptimizer {
  /**
   * Recurses through the query and rewrites selects that contain exactly one
   * (DISTINCT GROUP_CONCAT) aggregate and no other aggregate.
   */
  @Override
  public Node optimizeQuery(Node parseTree) throws RDFException, ParseException {
    // selects
    if (((SimpleNode)parseTree).id == 7) {
      // Only a SELECT holding exactly one DISTINCT GROUP_CONCAT and no other aggregate is
      // rewritten; every other SELECT is passed through unchanged, but its children are still
      // visited.
      ASTSelectQuery thisSelect = (ASTSelectQuery)parseTree;
     
      // find GROUP_CONCAT( DISTINCT in select clause
      int iDistGC = 0;
      int iOtherAggr = 0;
      // The counts come from the select descriptor's expressions, not from walking the select
      // clause nodes. Entries with a null expression tree are plain variables and are not counted.
      for(SelectExpression selExp : thisSelect.getselDesc().getSelectExpressions()) {
        if(selExp.getExprTree() != null) {
          if(isDistinctGroupConcat(selExp.getExprTree())) {
            iDistGC++;
            continue;
          }

          // other aggregate
          if(((SimpleNode)selExp.getExprTree()).id == 89) {
            iOtherAggr++;
          }
        }
      }      

      // Two DISTINCT GROUP_CONCATs, or one beside any other aggregate, would not survive the inner
      // GROUP BY, so the query is left alone.
      if(iDistGC == 1 && iOtherAggr == 0) {
        rewriteSelQuery(thisSelect);
      }
    }

    // Recursion runs after the rewrite, so it also descends into the new inner SELECT created
    // under this one.
    int childNum = ((SimpleNode)parseTree).jjtGetNumChildren();
    for (int i = 0; i < childNum; i++) {
      SimpleNode child = (SimpleNode) parseTree.jjtGetChild(i);
      optimizeQuery(child);
    }

    return parseTree;
  }

  /**
   * Rewrite query to
   *     SELECT (GROUP_CONCAT(DISTINCT ?v) AS name)
   *     WHERE {
   *       SELECT ?v WHERE {query} GROUP BY ?v
   *     }
   */
  private void rewriteSelQuery(ASTSelectQuery thisSelect) throws RDFException, ParseException {
    // create new GroupGraphPattern parent
    ASTGroupGraphPattern newGGPat = new ASTGroupGraphPattern(48);

    // create new Select, child of GGP
    ASTSelectQuery newSel = new ASTSelectQuery(7);
    // The inner select's children are placed at fixed positions: select clause at 0, graph pattern
    // at 1 and solution modifier at 2. The graph pattern slot is filled later, when the original
    // pattern is moved across.
    newGGPat.jjtAddChild(newSel, 0);
    newSel.jjtSetParent(newGGPat);

    // create new Select Clause for new select 
    ASTSelectClause newSelClause = new ASTSelectClause(8);
    newSel.jjtAddChild(newSelClause, 0);
    newSelClause.jjtSetParent(newSel);

    int iSelIndex = 0;

    // create new SolnModifier for new select
    ASTSolutionModifier newSolnMod = new ASTSolutionModifier(13);
    newSel.jjtAddChild(newSolnMod, 2); // #2 after selectClause (#0) and GroupGraphPattern (#1)
    newSolnMod.jjtSetParent(newSel);

    // create GroupBy on new SolutionModifier
    ASTGroupClause newGroupClause = new ASTGroupClause(14);
    newSolnMod.jjtAddChild(newGroupClause, 0);
    newGroupClause.jjtSetParent(newSolnMod);

    int groupNodeNum = 0;
    // get ASTGroupByCond from original GroupBy and to num of childs
    groupNodeNum = thisSelect.getsolnMod().getGroupByConds().size();
    // This reserves one slot more than the original GROUP BY has conditions, so the condition for
    // the aggregate argument can go at index groupNodeNum after the copied conditions.
    newGroupClause.jjtSetInitCapacity(groupNodeNum + 1);

    // take over var(s)/expression(s) from SELECT clause to GroupBy clause of original query
    for (int j = 0; j < thisSelect.jjtGetNumChildren(); j++) {
      if (((SimpleNode)thisSelect.jjtGetChild(j)).id == 8) {
        ASTSelectClause thisSelectClause = (ASTSelectClause)thisSelect.jjtGetChild(j);

        for (int k = 0; k < thisSelectClause.jjtGetNumChildren(); k++) {
          SimpleNode selChild = (SimpleNode)thisSelectClause.jjtGetChild(k);

          // if it's an (DISTINCT GROUP_CONCAT) expression
          if (selChild.id == 9 && 
              isDistinctGroupConcat(selChild.jjtGetChild(0))) {
            // the aggregate and its argument
            SimpleNode selChild0 = (SimpleNode)selChild.jjtGetChild(0);
            SimpleNode gcChild0 = (SimpleNode)selChild0.jjtGetChild(0);

            ASTGroupCondition newGPCond = new ASTGroupCondition(15);
            // The condition is added before its children are filled in. For a non-variable
            // argument it ends up with the expression at 0 and the alias variable GC$1 at 1, which
            // is an (expr AS ?var) grouping.
            newGroupClause.jjtAddChild(newGPCond, groupNodeNum);

            Node gcAdd;
            Node selAdd;

            // if it's var then use it for GROUP_CONCAT and GROUP BY
            if (gcChild0.id == 73 && ((ASTTripleAtom)gcChild0).type == 0) {
              gcAdd = gcChild0.cloneSubTree();
              selAdd = gcAdd.cloneSubTree();
            } else { // if it's an expression then create a new var and use it for GROUP_CONCAT and GROUP BY
              gcAdd = gcChild0.cloneSubTree();

              ASTTripleAtom newTAtom = new ASTTripleAtom(73);
              newTAtom.type = 0;
              // The name is fixed, so at most one rewritten argument per SELECT can use it; the
              // guard in optimizeQuery allows only one.
              newTAtom.name = "GC" + '$' + "1";

              newGPCond.jjtAddChild(newTAtom, 1);
              newTAtom.jjtSetParent(newGPCond);

              selAdd = newTAtom.cloneSubTree();
              Node varAdd = newTAtom.cloneSubTree();
              Node gcExpr;

              // if it's STR(...) around original var then replace the original var with the new var
              // in expression for GROUP_CONCAT
              if (gcChild0.id == 88 &&
                  ((ASTBuiltInCall)gcChild0).name.equals("STR") &&
                  gcChild0.jjtGetNumChildren() == 1 &&
                  ((SimpleNode)gcChild0.jjtGetChild(0)).id == 73 &&
                  ((ASTTripleAtom)gcChild0.jjtGetChild(0)).type == 0) {

                gcExpr = gcChild0.cloneSubTree();
                gcExpr.jjtAddChild(varAdd, 0);
                varAdd.jjtSetParent(gcExpr);
              } else {
                gcExpr = varAdd;
              }
              
              selChild0.jjtAddChild(gcExpr, 0);
              gcExpr.jjtSetParent(selChild0);

              // update all existing (DISTINCT GROUP_CONCAT) in outer select expression to use new variable
              for(SelectExpression selExp : thisSelect.getselDesc().getSelectExpressions()) {
                if(selExp.getExprTree() != null) { 
                  if(isDistinctGroupConcat(selExp.getExprTree())) {
                    ASTAggregate gcAgAdd = (ASTAggregate)selExp.getExprTree();
                    Node tCChild = gcExpr.cloneSubTree();

                    gcAgAdd.jjtAddChild(tCChild, 0);
                    tCChild.jjtSetParent(gcAgAdd);
                
                  }
                }
              }	// for
            }

            newGPCond.jjtAddChild(gcAdd, 0);
            gcAdd.jjtSetParent(newGPCond);

            newSelClause.jjtAddChild(selAdd, iSelIndex++);
            selAdd.jjtSetParent(newSelClause);

          } else { // if it's an other variable, just add it to inner select and outer group by
            SimpleNode tCChild = (SimpleNode)selChild.cloneSubTree();
            newSelClause.jjtAddChild(tCChild, iSelIndex++);
            tCChild.jjtSetParent(newSelClause);
          }
        }
      } else if (((SimpleNode)thisSelect.jjtGetChild(j)).id == 48) {
        // add original Graph Pattern to new select
        ASTGroupGraphPattern origGraphPattern = (ASTGroupGraphPattern)thisSelect.jjtGetChild(j);
        // The original pattern is moved, not cloned, so the inner select now owns it. Setting the
        // new group pattern into the same slot j detaches the pattern from the outer select.
        newSel.jjtAddChild(origGraphPattern, 1);
        origGraphPattern.jjtSetParent(newSel);

        // replace parent pointer at original GGP in original select with [new] GGP
        // (becomes child of original select)
        thisSelect.jjtAddChild(newGGPat, j);
        newGGPat.jjtSetParent(thisSelect);

      } else if (((SimpleNode)thisSelect.jjtGetChild(j)).id == 13) {
        // add original GROUP BY to new select
        ASTSolutionModifier origSolnMod = (ASTSolutionModifier)thisSelect.jjtGetChild(j);

        //for order by child nodes
        for (int k = origSolnMod.jjtGetNumChildren()-1; k >= 0; k--) {		    
          SimpleNode mod_child = (SimpleNode)origSolnMod.jjtGetChild(k);
          
          if (mod_child.id == 14) {
            int iNumGrpChld = 0;
            ASTGroupClause thisGroupClause = (ASTGroupClause)mod_child;

            // for all child nodes
            for (int m = 0; m < thisGroupClause.jjtGetNumChildren(); m++) {
              Node tCChild = thisGroupClause.jjtGetChild(m).cloneSubTree();
              newGroupClause.jjtAddChild(tCChild, iNumGrpChld++);
              tCChild.jjtSetParent(newGroupClause);
              //Here we know what variables were used in GroupBy in original query.
            }
          }
        }
      }
    }	// j = 0...SELECT.numChild
    
    // remove (DISTINCT from GROUP_CONCAT in select clause of outer query
    removeDistinctGCFromSelect(thisSelect);

    // The inner select's descriptors are built from the assembled nodes, so every child must be in
    // place before this call.
    newSel.getselDesc().populateSelDesc(newSel, false);
    newSel.getsolnMod().populateSolnMod(newSel);
    newSel.getsolnMod().setSolnModExists(true);
  }

   /**
   * Return true if specified node is an (DISTINCT GROUP_CONCAT ) aggregate expression, false otherwise.
   *
   * @param expr
   * @return
   */
  private static boolean isDistinctGroupConcat(Node expr) {
    boolean bRet = false;

    // if its an aggregate then it should be an (GROUP_CONCAT DISTINCT ) function
    if(((SimpleNode)expr).id == 89 && 
       ((ASTAggregate)expr).name.equals("GROUP_CONCAT") &&
       !((ASTAggregate)expr).distinct.equals("")) {
      bRet = true;
    }
    return bRet;
  }

  /**
   * Remove (DISTINCT from GROUP_CONCAT
   *
   * @param expr
   */
  private static void removeDistinctGC(Node expr) {
    if(isDistinctGroupConcat(expr)) {
      ((ASTAggregate)expr).distinct = "";
    }
  }

  /**
   * Remove (DISTINCT from all GROUP_CONCAT expressions in select clause
   *
   * @param select
   */
  private static void removeDistinctGCFromSelect(ASTSelectQuery select) {
    // remove from select expressions
    for(SelectExpression selExp : select.getselDesc().getSelectExpressions()) {
      if(selExp.getExprTree() != null) { 
        removeDistinctGC(selExp.getExprTree());
      }
    }

    // remove from select clause node
    for (int i = 0; i < select.jjtGetNumChildren(); i++) {
      // Only the select clause nodes need changing here; the expression trees were updated in the
      // loop above.
      if (((SimpleNode)select.jjtGetChild(i)).id == 8) {
        Node selClause = select.jjtGetChild(i);

        for (int j = 0; j < selClause.jjtGetNumChildren(); j++) {
          SimpleNode selChild = (SimpleNode)selClause.jjtGetChild(j);

          if(selChild.id == 9) { 
            removeDistinctGC(selChild.jjtGetChild(0));	
          }

        }	// for
      }
    }
  }
}
