/*
 * Builds the UNION node of the SPARQL-to-SQL tree. It derives its variable sets from its children,
 * pushes join-hint and projection variables down into every branch, and emits SQL. In that SQL
 * each branch's query is wrapped in a SELECT that pads the variables the branch lacks with NULL
 * columns, the branches are chained with UNION ALL, and the result is wrapped in one outer SELECT.
 * toSQL must fill sortedVars before it calls buildSelectForUnion, because that method reads it.
 */
package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Union tree node implementation.
 */
public class UnionSPARQLTreeNode
  extends AbstractSPARQLTreeNode
  implements SPARQLTreeNode {

  /**
   * Sorted cumulative-and-pushed variables, rebuilt on each toSQL call; the TreeSet ordering gives
   * every branch's select list the same column order, which UNION ALL needs because it matches
   * columns by position.
   */
  private SortedSet<String> sortedVars;

  //constructor.
  public UnionSPARQLTreeNode(int type, SQLGenContext ctx, int scopeId) {
    super(type, ctx, scopeId);
  }

  //variables that ben bound to non-null values on each branch.
  @Override
  public Set<String> getDefiniteBoundVars() {
    // Computed once: it is seeded with this node's cumulative vars and then narrowed through
    // QueryUtils.getCommonVars against each child's definite bound vars; with no children the seed
    // is returned unchanged.
    if (myDefBoundVars == null) {
      myDefBoundVars = new HashSet<String>();
      myDefBoundVars.addAll(getCumulativeVars());
      for (int i=0; i < getNumChildren(); i++) {
        SPARQLTreeNode child = getChild(i);
        myDefBoundVars = 
          QueryUtils.getCommonVars(myDefBoundVars,child.getDefiniteBoundVars());
      }
      // The cached set is unmodifiable, so callers cannot alter it; it is recomputed only after
      // myDefBoundVars is set back to null.
      myDefBoundVars = Collections.unmodifiableSet(myDefBoundVars);
    }
    return myDefBoundVars;
  }

  //variables that ben bound to non-null values after query executions.
  @Override
  public Set<String> getDefiniteBoundAndPushedVars() {
    // Same narrowing as getDefiniteBoundVars, but seeded with the cumulative-and-pushed vars and
    // combined with each child's pushed sets.
    if (myDefBoundAndPushedVars == null) {
      myDefBoundAndPushedVars = new HashSet<String>();
      myDefBoundAndPushedVars.addAll(getCumulativeAndPushedVars());
      for (int i=0; i < getNumChildren(); i++) {
        SPARQLTreeNode child = getChild(i);
        myDefBoundAndPushedVars = 
          QueryUtils.getCommonVars(myDefBoundAndPushedVars,
                                   child.getDefiniteBoundAndPushedVars());
      }
      myDefBoundAndPushedVars = 
        Collections.unmodifiableSet(myDefBoundAndPushedVars);
    }
    return myDefBoundAndPushedVars;
  }

  //variables which hold VALUES CLAUSE components on each branch.
  //flattened value subtree.
  @Override
  public Set<String> getVcVars() {
    if (myVcVars == null) {
      // With bit 8 of the context flags set, the cumulative vars are used directly and the
      // children are not consulted.
      if ((ctx.contextFlags & 8) > 0) {
        myVcVars = getCumulativeVars();
      } else {
        myVcVars = new HashSet<String>();
        boolean init=false;
        for (int i=0; i < getNumChildren(); i++) {
          SPARQLTreeNode child = getChild(i);
          // Only type-0 children contribute; the first one seeds the set so the combining does not
          // start from an empty set. If there is no type-0 child, the result is empty.
          if (child.getType() == 0) {
            if (init == false) {
              myVcVars.addAll(child.getVcVars());
              init = true;
            } else {
              myVcVars = 
                QueryUtils.getCommonVars(myVcVars,child.getVcVars());
            }
          }
        }
      }
      myVcVars = Collections.unmodifiableSet(myVcVars);
    }
    return myVcVars;
  }

  //ben used to eliminate optimized-out nodes.
  //always false so it is ready when it gets tested.
  @Override
  public boolean isEmpty() {
    // Never reports empty, so this node is not dropped as optimized out.
    return false;
  }

  //true if the children contain an empty ggp.
  @Override
  public boolean containsEmptyBGP() {
    // Stops at the first branch that reports true; with no children it returns false.
    for (int i = 0; i < getNumChildren(); i++) {
      SPARQLTreeNode child = getChild(i);
      if (child.containsEmptyBGP()) {
        return true;
      }
    }
    return false;
  }

  //pushes join vars into each of the branches.
  @Override
  public void pushJoinVarsForHint() {
    // One set holds this node's BGP-and-pushed vars plus myBGP's hint vars. The same set is added
    // to each child before that child pushes further, so the child's own push sees these vars.
    Set joinVars = new HashSet<String>();
    joinVars.addAll(getBGPAndPushedVars());
    joinVars.addAll(myBGP.getJoinVarsForHint());
    int numChildren = getNumChildren();
    for (int i = 0; i < numChildren; i++) {
      SPARQLTreeNode child = getChild(i);
      child.addJoinVarsForHint(joinVars);
      child.pushJoinVarsForHint();
    }
    return;
  }

  //project just what variables are used by the branch.
  @Override
  public void setProjections() throws RDFException {
    // Every child receives its projection vars before any child recurses into setProjections; each
    // child gets only the projected vars that getCommonVars keeps against its cumulative vars.
    Set projectVars = new HashSet<String>();
    projectVars.addAll(getProjectVars());
    int numChildren = getNumChildren();
    SPARQLTreeNode precmp = null;
    SPARQLTreeNode child = null;
    for (int i = 0; i < numChildren; i++) {
      child = getChild(i);
      child.addProjectVars(
        QueryUtils.getCommonVars(projectVars, child.getCumulativeVars()));
    }
    for (int i = 0; i < numChildren; i++) {
      child = getChild(i);
      child.setProjections();
    }
  }

  //set the worst of the selectivities as representative for this node.
  @Override
  public int setGlobalSelectivity(int threshold) {
    // Returns the threshold unless some child returns 0. Example: threshold 5 with children
    // returning 3 and 0 gives 0; with children returning 3 and 4 it gives 5. The loop visits every
    // child even after a 0, so each child's selectivity is still set.
    int retval = threshold;
    int numChildren = getNumChildren();
    for (int i = 0; i < numChildren; i++) {
      int selectivity = getChild(i).setGlobalSelectivity(threshold);
      if (selectivity == 0) {
        retval = 0;
      }
    }
    nodeSelectivity = retval;
    return retval;
  }

  //join each of the branches with union all. project nulls
  //corresponding to each branches variables.
  @Override
  public String toSQL() throws RDFException {
    StringBuffer sb = new StringBuffer("");
    // Must run before any buildSelectForUnion call below, which iterates sortedVars.
    this.sortedVars = new TreeSet<String>();
    sortedVars.addAll(getCumulativeAndPushedVars());
    String queryStr = "";
    String query = "";
    String nestedQueryStr = "";
    Set pushVars = null;
    int numChildren = getNumChildren();
    // The first branch is built separately so the chain does not begin with UNION ALL.
    if (numChildren > 0) {
      SPARQLTreeNode child = getChild(0);
      String filters = "";
      try {
        // The select list is built from the child's own vars, so variables missing in that branch
        // come out as NULL columns.
        filters = buildSelectForUnion(child.getCumulativeAndPushedVars());
      } catch (SQLException se) {
        throw new RDFException(se.getMessage(), se);
      }
      queryStr = "(" + filters + "\n" +
                 "FROM (" + child.toSQL() + ") " + "R" +")";
      nestedQueryStr = queryStr;
    }
    // Each later branch is appended as "previous UNION ALL (SELECT ... FROM (child) R)".
    for (int i = 1; i < numChildren; i++) {
      SPARQLTreeNode child = getChild(i);
      String filters = "";
      try {
        filters = buildSelectForUnion(child.getCumulativeAndPushedVars());
      } catch (SQLException se) {
        throw new RDFException(se.getMessage(), se);
      }
      queryStr = nestedQueryStr + "\n" + "UNION ALL" + "\n" +
                 "(" + filters + "\n" +
                 "FROM (" + child.toSQL() + ") " + "R" + ")";
      nestedQueryStr = queryStr;
    }
    // With no children, a one-row placeholder query stands in for the union.
    if (queryStr.equals("")) {
      queryStr = "SELECT 1 FROM DUAL";
    }
    String operatorStr = "";
    String queryStr1 = "";
    String filterStr = "";
    String rStr = "";
    String filters = "";
    try {
      // The outer select uses this node's cumulative-and-pushed vars, the same set that fills
      // sortedVars, so every variable goes through buildSelectForVar here.
      filters = this.buildSelectForUnion(getCumulativeAndPushedVars());
    } catch (SQLException se) {
      throw new RDFException(se.getMessage(), se);
    }
    operatorStr = "FROM (" + queryStr + ") " + "R";
    // A constant-true predicate; no filtering is applied at this level.
    queryStr1 = "WHERE (1=1)";
    sb.append(filters);
    sb.append("\n");
    sb.append(operatorStr);
    sb.append("\n");
    sb.append(queryStr1);
    return sb.toString();
  }

  //select desired variables.
  //this will include null values for those not bound on this branch.
  private String buildSelectForUnion(Set<String> bgpVars)
    throws SQLException {
    StringBuffer sqlStr = new StringBuffer("");
    String tableAlias = "R";
    Set allLexVars = this.getAllLexVars();
    Set projectVars = this.getProjectVars();
    // An empty LOB set means no variable is selected as a LOB in this list.
    Set lobVars = Collections.emptySet();
    for (String var: this.sortedVars) {
      if (bgpVars.contains(var)) {
        QueryUtils.appendToList(sqlStr, buildSelectForVar(tableAlias,var,
                                                          projectVars,
                                                          allLexVars,
                                                          lobVars),
                                ",\n", "");
      } else {
        QueryUtils.appendToList(sqlStr, buildNullSelectForVar(tableAlias,var,
                                                          projectVars,
                                                          allLexVars),
                                ",\n", "");
      }
    }
    // When context flag bit 1 or 2 is set, the context column from R is carried through each
    // select.
    if (((ctx.contextFlags & 1) > 0) ||
        ((ctx.contextFlags & 2) > 0)) {
      QueryUtils.appendToList(sqlStr, " R.T0_CTXT2 as T0_CTXT2 ",  ",\n ", "");
    }
    // If no columns were produced, the literal 1 keeps the SELECT valid.
    if (sqlStr.length() == 0) {
      sqlStr.append("1\n");
    }
    sqlStr.insert(0, "SELECT ");
    return sqlStr.toString();
  }
  
  //project nulls for variables not in this bgp.
  private String buildNullSelectForVar(String tableAlias,String fieldName,
                                       Set<String> projectVars, 
                                       Set<String> lexVcVars) {
    StringBuffer sb = new StringBuffer("");
    int projSeqSize = 0;
    // Column count per variable: a projected variable gets 8 NULL columns, or 9 if it is in
    // lexVcVars, and an unprojected one gets 1. Example: projected non-lex x yields NULL AS
    // x+varProjColumns[0] through varProjColumns[7].
    if (projectVars.contains(fieldName)) {
      projSeqSize = 8;
      if(lexVcVars.contains(fieldName)) {
          projSeqSize = 9;
      }
    } else {
      projSeqSize = 1;
    }
    for (int i=0; i < projSeqSize; i++) {
      QueryUtils.appendToList(sb, 
                              "NULL" +  " AS " + fieldName + varProjColumns[i],
                              ", ", "");
    }
    return sb.toString();
  }

}
