/*
 * Gathers a SPARQL query's solution modifiers from its parse tree and carries them through later
 * processing: GROUP BY entries, a HAVING condition, ORDER BY conditions, LIMIT and OFFSET.
 * populateSolnMod fills the order and group lists, the limit and offset, and the raw HAVING
 * subtree. initExpressions then stores the SQL generation context and turns that subtree into a
 * Filter. The scope, bound-variable, prepare and validate passes forward to every entry and the
 * filter, and they expect initExpressions to have run first. A limit or offset of -1 means the
 * clause was absent.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import oracle.spatial.rdf.server.Filter;
import oracle.spatial.rdf.server.FilterFuncHandler;
import oracle.spatial.rdf.server.OrderCond;
import oracle.spatial.rdf.server.QueryUtils;
import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.SQLGenContext;
import oracle.spatial.rdf.server.SelectExpression;
import oracle.spatial.rdf.server.TypeException;

public class SparqlSolnModDesc {
  /**
   * Changed only through setSolnModExists and copied by clone; nothing in this class derives it
   * from the parse tree.
   */
  private boolean solnModExists;
  /**
   * Both start at -1, meaning absent; hasLimit and hasOffset test for >= 0, so an explicit LIMIT 0
   * still counts as present.
   */
  private int solnOffset, solnLimit;
  private List<OrderCond> orderCondList;
  private List<SelectExpression> groupByList;
  /**
   * Built from havingTree by initExpressions or supplied through setHavingCond; it stays null
   * until then, even when a HAVING clause was parsed.
   */
  private Filter havingCond;
  /**
   * Raw HAVING parse subtree set by populateHavingCond; processUnDefVarsForGroupBy replaces it
   * with the filter's rewritten tree.
   */
  private Node havingTree;
  /**
   * Set by populateHavingCond or setHavingCond, independently of whether havingCond is built yet;
   * hasHaving and setLexVars read it.
   */
  private boolean havingModExist;
  /**
   * Needed by validateFilters and processUnDefVarsForGroupBy whenever a HAVING filter exists.
   */
  private SQLGenContext ctx;

  public SparqlSolnModDesc() {
    this.solnModExists = false;
    this.solnOffset = -1;
    this.solnLimit = -1;
    this.orderCondList = new ArrayList<OrderCond>();
    this.groupByList = new ArrayList<SelectExpression>();
    this.havingModExist = false;
    this.havingCond = null;
    this.havingTree = null;
  }

  public void setSQLGenCtx(SQLGenContext ctx) {
    this.ctx = ctx;
  }

  /**
   * Every ORDER BY and GROUP BY entry receives the given scope, but the HAVING filter does not.
   */
  public void setInScopeVars(Set<String> inScopevars) {
    for (OrderCond oc : orderCondList) {
      oc.setInScopeVars(inScopevars);
    }
    for (SelectExpression se : groupByList) {
      se.setInScopeVars(inScopevars);
    }
    if (havingCond!=null) {
      // HAVING sees only the variables of plain GROUP BY entries, those without an expression, and
      // the same set is passed for both of its scope arguments.
      Set<String> grVars = getGroupByVars();
      Set<String> havingVars = grVars;
      havingCond.setInScopeVars(grVars,havingVars);
    }
  }

  public void setDefBoundVars(Set<String> defBoundVars) {
    for (OrderCond oc : orderCondList) {
      oc.setDefBoundVars(defBoundVars);
    }
    for (SelectExpression se : groupByList) {
      se.setDefBoundVars(defBoundVars);
    }
    if (havingCond!=null)
      havingCond.setDefBoundVars(defBoundVars);
  }

  /**
   * Each call builds a new Filter from havingTree, replacing any earlier havingCond, so later
   * passes see a fresh filter.
   */
  public void initExpressions(SQLGenContext ctx) {
    setSQLGenCtx(ctx);
    for (OrderCond oc : orderCondList)
      oc.initExpression(ctx);
    for (SelectExpression se : groupByList)
      se.initExpression(ctx);
    if (havingTree!=null) {
      havingCond = new Filter((SimpleNode)havingTree, ctx);
    }

  }
  /**
   * Run after initExpressions; before that havingCond is still null unless setHavingCond was used,
   * so the HAVING filter would skip init.
   */
  public void prepareExpressions() throws RDFException {
    for (OrderCond oc : orderCondList)
      oc.prepareExpression();
    for (SelectExpression se: groupByList)
      se.prepareExpression();
    if (havingCond!=null)
      havingCond.init();
  }

  @Override
  protected Object clone() throws CloneNotSupportedException {
    SparqlSolnModDesc clone = new SparqlSolnModDesc();
    clone.setSolnModExists(solnModExists);
    clone.setLimit(solnLimit);
    clone.setOffset(solnOffset);
    clone.setSQLGenCtx(ctx);
    clone.setHavingCond(this.havingCond, this.havingModExist);
    clone.setHavingTree(this.havingTree);
    for (OrderCond condition : orderCondList) {
      try {
        clone.addOrderCond((OrderCond) condition.clone());
      } catch (CloneNotSupportedException e) {
        System.out.println("Error cloning query tree [SparqlSolnModDesc]");
        e.printStackTrace();
      }
    }
    for (SelectExpression se : groupByList) {
      try {
        clone.addGroupCond((SelectExpression) se.clone());
      } catch (CloneNotSupportedException e) {
        System.out.println("Error cloning query tree [SparqlSolnModDesc]");
        e.printStackTrace();
      }

    }
    return clone;
  }

  /**
   * Breadth-first walk using a queue. The four clause kinds are consumed without descending into
   * them, and every other node has its children queued. Calling this twice appends the order and
   * group entries a second time.
   */
  public void populateSolnMod(Node n) {
    int type;
    Queue<Node> Q = new LinkedList<Node>();
    Q.offer(n);
    while (!Q.isEmpty()) {
      Node node = Q.remove();
      type = ((SimpleNode) node).id;
      if (type == sparqlParseTreeConstants.JJTORDERCLAUSE) {
        populateOrderConds((ASTOrderClause)node);
      } else if (type == sparqlParseTreeConstants.JJTLIMITOFFSETCLAUSES) {
        populateLimitOffset((ASTLimitOffsetClauses)node);
      } else if (type == sparqlParseTreeConstants.JJTGROUPCLAUSE) {
        populateGroupByList((ASTGroupClause)node);
      } else if (type == sparqlParseTreeConstants.JJTHAVINGCLAUSE) {
        populateHavingCond((ASTHavingClause)node);
      }else if (type == sparqlParseTreeConstants.JJTGROUPGRAPHPATTERN ||
                type == sparqlParseTreeConstants.JJTSELECTCLAUSE) {
        // do not traverse into these subtrees

      } else {
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
          Q.offer(node.jjtGetChild(i));
        }
      }
    }
  }

  public void cleanupOrderConds(Set<String> definedVars) throws RDFException {
    for (OrderCond oc : orderCondList) {
      oc.processUnDefVars(definedVars);
    }
  }

  /**
   * Unions only the ORDER BY variables; GROUP BY and HAVING variables are not included.
   */
  public Set<String> getVars() {
    Set<String> vars = new HashSet<String>();
    for (OrderCond oc : orderCondList) {
      vars.addAll(oc.getVars());
    }
    return vars;
  }

  /**
   * Skips any entry with an expression, including ones of the form (expr AS ?v), so only bare
   * grouping variables are returned.
   */
  public Set<String> getGroupByVars() {
    Set<String> vars = new HashSet<String>();
    for (SelectExpression oc : groupByList) {
      if (oc.getExpr()==null) {
        vars.addAll(oc.getVars());
      }
    }
    return vars;
  }

  public Set<String> getAllGroupByVars() {
    Set<String> vars = new HashSet<String>();
    for (SelectExpression oc : groupByList) {
      vars.addAll(oc.getVars());
    }
    return vars;
  }

  /**
   * Built from each entry's getJoinVars rather than getVars, so its result can differ from
   * getAllGroupByVars.
   */
  public Set<String> getAllGroupByJoinVars() {
    Set<String> vars = new HashSet<String>();
    for (SelectExpression oc : groupByList) {
      vars.addAll(oc.getJoinVars());
    }
    return vars;
  }

  /**
   * Each clause's first child is an atom whose name is parsed as an int. For example, LIMIT 10
   * OFFSET 5 gives solnLimit 10 and solnOffset 5. Text that is not an integer or overflows int
   * throws NumberFormatException, and a repeated clause overwrites the earlier value.
   */
  private void populateLimitOffset(ASTLimitOffsetClauses n) {
    for (int i = 0; i < n.jjtGetNumChildren(); i++) {
      SimpleNode sn = (SimpleNode) n.jjtGetChild(i);
      if (sn.id == sparqlParseTreeConstants.JJTLIMITCLAUSE) {
        solnLimit = Integer.parseInt(((ASTTripleAtom) sn.jjtGetChild(0)).name);
      } else if (sn.id == sparqlParseTreeConstants.JJTOFFSETCLAUSE) {
        solnOffset = Integer.parseInt(((ASTTripleAtom) sn.jjtGetChild(0)).name);
      }
    }
  }

  private void populateOrderConds(ASTOrderClause n) {
    OrderCond oc;
    for (int i = 0; i < n.jjtGetNumChildren(); i++) {
      // Every child must be an order condition node, or the cast throws ClassCastException.
      ASTOrderCondition sn = (ASTOrderCondition) n.jjtGetChild(i);
      oc = new OrderCond();
      oc.setDir(sn.dir);
      // a variable atom becomes the sort variable; anything else is an expression
      SimpleNode col = (SimpleNode) sn.jjtGetChild(0);
      if (col.id == sparqlParseTreeConstants.JJTTRIPLEATOM) {
        ASTTripleAtom atom = (ASTTripleAtom)col;
        // An atom of type 0 is stored as the sort variable, and any other atom type goes through
        // the expression path like a non-atom child.
        if (atom.type!=0) {
          oc.setExprTree(atom);
        } else {
          oc.setVar((ASTTripleAtom) col);
        }
      } else {
        oc.setExprTree(col);
      }
      orderCondList.add(oc);
    }
  }


  private void populateGroupByList(ASTGroupClause n) {
    SelectExpression selExpr;
    for (int i = 0; i < n.jjtGetNumChildren(); i++) {
      ASTGroupCondition gc = (ASTGroupCondition)n.jjtGetChild(i);
      selExpr = new SelectExpression();
      // Two or more children mean the expression-with-variable form: child 0 is the expression and
      // child 1 the variable it binds. A single child follows the same type-0 rule as ORDER BY.
      if (gc.jjtGetNumChildren()>1) {
        Node expr = gc.jjtGetChild(0);
        ASTTripleAtom var = (ASTTripleAtom)(SimpleNode)gc.jjtGetChild(1);
        selExpr.setVar(var);
        selExpr.setExprTree((SimpleNode)expr);
      } else {

        SimpleNode n2 = (SimpleNode) gc.jjtGetChild(0);
        if (n2.id==sparqlParseTreeConstants.JJTTRIPLEATOM) {
          if (((ASTTripleAtom)n2).type==0) {
            selExpr.setVar((ASTTripleAtom)n2);
          } else {
            selExpr.setExprTree(n2);
          }
        }
        else {
          selExpr.setExprTree(n2);
        }

      }
      groupByList.add(selExpr);
    }
  }


  /**
   * With several HAVING conditions, each condition's inner expression is moved under one new AND
   * node wrapped in a new HAVING condition node. For example, HAVING (A) (B) becomes
   * HavingCondition(ConditionalAnd(A, B)). A single condition node is used as it is.
   */
  private void populateHavingCond(ASTHavingClause n) {
    int numChildren=n.jjtGetNumChildren();;
    SimpleNode child;
    Node condA;
    if (numChildren>1) {
      // create a having condition whose single child is a 'conditional and'
      // node; each having condition becomes a child of that node
      condA = new ASTHavingCondition(sparqlParseTreeConstants.JJTHAVINGCONDITION);
      ASTConditionalAndExpression andExpr =
        new ASTConditionalAndExpression(sparqlParseTreeConstants.JJTCONDITIONALANDEXPRESSION);
      condA.jjtAddChild(andExpr,0);
      andExpr.jjtSetParent(condA);
      for (int i=0; i<numChildren;i++) {
        // Each moved node gets the AND node as its parent, so later traversals from the expression
        // reach the synthesized conjunction.
        child = (SimpleNode)n.jjtGetChild(i).jjtGetChild(0);
        andExpr.jjtAddChild(child, i);
        child.jjtSetParent(andExpr);
      }
    } else {
      condA = (SimpleNode)n.jjtGetChild(0);
    }
    havingTree = condA;
    havingModExist = true;
  }


  /**
   * A TypeException is rethrown as an RDFException carrying the same message; checks run over
   * GROUP BY, then HAVING, then ORDER BY.
   */
  public void validateFilters() throws RDFException {
    try {
      for (SelectExpression se : groupByList) {
        se.validateFilter();
      }
      if (havingCond!=null)
        havingCond.validateFilter(ctx.funcTypeMap);
      for (OrderCond oc: orderCondList) {
        oc.validateFilter();
      }
    } catch (TypeException te) {
      throw new RDFException(te.getMessage());
    } catch (RDFException e) {
      throw e;  
    }
  }

  public void processUnDefVarsForGroupBy(Set<String> definedVars)
  throws RDFException {
    for (SelectExpression se : groupByList) {
      se.processUnDefVars(definedVars);
    }
    if (havingCond!=null) {
      QueryUtils.processUnDefVars(havingCond, definedVars, ctx);
      // Resynchronizes the raw tree with the rewritten filter, so toString and clones sharing
      // havingTree see the updated condition.
      havingTree=havingCond.getFilterTree();
    }
  }



  public String toString() {
    String str = "";

    str += "=======================================\n";
    str += "Solution Modifier\n";
    str += "=======================================\n";
    str += "solnModExists: " + solnModExists + "\n";
    str += "Group By: \n";
    for (SelectExpression se : groupByList) {
      str += se.toString("");
    }
    if (havingTree!=null) {
      str+="having: " + ((SimpleNode)havingTree).dumpToStr("");
    }
    str += "solnOffset: " + solnOffset + "\n";
    str += "solnLimit: " + solnLimit + "\n";
    str += "Order By: \n";
    for (OrderCond oc: orderCondList) {
        str+=oc.toString();
    }
    str += "=======================================\n";

    return str;
  }

  public String toString(String indent) {
    String str = "";

    str += indent + "=======================================\n";
    str += indent + "Solution Modifier\n";
    str += indent + "=======================================\n";
    str += indent + "solnModExists: " + solnModExists + "\n";
    str += indent + "Group By: \n";
    for (SelectExpression se : groupByList) {
      str += se.toString(indent);
    }
    if (havingTree!=null) {
      str+=indent+"Having:\n" + ((SimpleNode)havingTree).dumpToStr(indent);
    }
    str += indent + "solnOffset: " + solnOffset + "\n";
    str += indent + "solnLimit: " + solnLimit + "\n";
    str += indent + "Order By: \n";
    for (OrderCond oc: orderCondList) {
        str+=oc.toString(indent);
    }
    str += indent + "=======================================\n";

    return str;
  }

  /**
   * Unlike the other toString variants, this one prints no GROUP BY or HAVING section.
   */
  public String toString(Map<String,String> iriMap,
                         Map<String,String> invIriMap,
                         Map<String, FilterFuncHandler> invHandlerMap) {
    String str = "";

    str += "=======================================\n";
    str += "Solution Modifier\n";
    str += "=======================================\n";
    str += "solnModExists: " + solnModExists + "\n";
    str += "solnOffset: " + solnOffset + "\n";
    str += "solnLimit: " + solnLimit + "\n";
    str += "Order By: \n";
    for (OrderCond oc: orderCondList) {
      str += oc.toString(iriMap, invIriMap, invHandlerMap);
    }
    str += "=======================================\n";
    return str;
  }

  public List<OrderCond> getOrderConds() {
    return orderCondList;
  }

  public void setOrderConds(List<OrderCond> orderCondList) {
    this.orderCondList = orderCondList;
  }

  public List<SelectExpression> getGroupByConds() {
    return groupByList;
  }
  public void setGroupByConds(List<SelectExpression> groupByList) {
    this.groupByList = groupByList;
  }

  public Filter getHavingConds() {
    return havingCond;
  }

  public void setSolnModExists(boolean solnModExists) {
    this.solnModExists = solnModExists;
  }

  public boolean solnModExists() {
    return solnModExists;
  }

  public boolean hasLimit() {
    return solnLimit>=0;
  }

  public boolean hasOffset() {
    return solnOffset>=0;
  }

  public boolean hasGroupBy() {
    return groupByList.size()>0;
  }

  public boolean hasHaving() {
    return havingModExist;
  }

  public int getLimit() {
    return solnLimit;
  }

  public int getOffset() {
    return solnOffset;
  }

  public void setLimit(int solnLimit) {
    this.solnLimit = solnLimit;
  }

  public void setOffset(int solnOffset) {
    this.solnOffset = solnOffset;
  }

  public void addOrderCond(OrderCond oc) {
    this.orderCondList.add(oc);
  }

  public void addGroupCond(SelectExpression expr) {
    this.groupByList.add(expr);
  }

  public void setHavingCond(Filter havingCond, boolean exists) {
    this.havingCond = havingCond;
    this.havingModExist=exists;
  }

  /**
   * @return the havingTree
   */
  public Node getHavingTree() {
    return havingTree;
  }

  /**
   * @param havingTree the havingTree to set
   */
  public void setHavingTree(Node havingTree) {
    this.havingTree = havingTree;
  }

  /**
   * The HAVING filter is called only when a HAVING clause was recorded, which relies on havingCond
   * having been built by then.
   */
  public void setLexVars(Set<String> lexVars) {
    for (OrderCond oc:getOrderConds()) {
      oc.setLexVars(lexVars);
    }
    for (SelectExpression oc:getGroupByConds()) {
      oc.setLexVars(lexVars);
    }
    if (havingModExist) {
      havingCond.setLexVars(lexVars);
    }
  }
}
