package oracle.spatial.rdf.server;

import java.util.HashSet;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Represents one item of a SELECT clause, either a plain variable or an expression bound to an
 * alias variable; the Filter form is built only by initExpression.
 */
public class SelectExpression {
  
  /**
   * Expressions calling any of these built-ins must not be merged, since each evaluation can yield
   * a fresh value.
   */
  private static final String UNMERGEABLE_FUNCTIONS[] =  { "BNODE",  "UUID",  "STRUUID",  "RAND" };
  private ASTTripleAtom var= null;
  private Node exprTree = null;
  private Filter expr = null;
  private SQLGenContext ctx;
  
  /** 
  * Optional developer specified hint used to override optimizer decisions
  *
  */
  private String comment = null;
  
   
  public SelectExpression() {
  }
  
  /**
   * Deep copy: the var node and expression tree are cloned, and the Filter is cloned separately,
   * so the copy does not share mutable nodes with this one. ctx is not copied.
   */
  public Object clone() throws CloneNotSupportedException {
    SelectExpression se = new SelectExpression();
    if (var != null)
      se.setVar((ASTTripleAtom)var.cloneNode());
    if (exprTree != null)
      se.setExprTree(exprTree.cloneSubTree());
    if (expr != null){
      try {
        se.setExpr((Filter) expr.clone());
      } catch (CloneNotSupportedException e) {
        // A Filter that cannot be cloned leaves the copy with a null expr rather than failing the
        // whole clone.
        e.printStackTrace();
      }
    }
    se.setComment(comment);
    return (Object) se;
  }
  
  /**
   * Must run before prepareExpression, validateFilter or processUnDefVars, which all act only on
   * the Filter built here; with no expression tree, expr stays null.
   */
  public void initExpression(SQLGenContext _ctx){

    if (exprTree!=null)
      expr = new Filter((SimpleNode)exprTree, _ctx);
    ctx=_ctx;
  }
  
  public void  prepareExpression() throws RDFException{
    if (expr!=null)
      expr.init();
  }

  
  /**
   * Check if expression contains aggregate function.
   */
  public boolean containsAggregate(){
    boolean ret=false;
    if (exprTree != null)
      ret = OptimizerUtils.containsAggregate((Node)exprTree);
    return ret;
  }
  
  public boolean containsBooleanSpecialNode(){
    boolean ret=false;
    // node type -1 marks a boolean special node
    if ((exprTree != null) && (OptimizerUtils.containsNodeType((Node)exprTree, -1)))
      ret = true;
    return ret;
  }
  
  /**
   * Throws NullPointerException when var is null, so callers must only use this on items that have
   * a variable.
   */
  public boolean isBindSpecialCase() {
      
      // atom type 9 marks the bind special case
      if(var.type == 9){
          return true;
      }else{
          return false;
      }
  }

  
  /**
   * True when the expression calls BNODE, UUID, STRUUID or RAND anywhere in its tree.
   */
  public boolean containsUnmergeableFunction(){
    boolean ret=false;    
    if (exprTree != null)
      ret = OptimizerUtils.containsBuiltIn((Node)exprTree, SelectExpression.UNMERGEABLE_FUNCTIONS);
    return ret;
  }

  /**
   * determines whether the expression contains functions or if just a constant item.
   * @return true (just a constant) if the expr tree is a single atom node (id 73) whose
   * type is one of the constant types 1 to 6.  Otherwise returns false
   */
  public boolean isConstant() {
    if (this.exprTree != null) {
      SimpleNode sn = (SimpleNode)this.exprTree;
      // Only a bare atom counts; any operator or function wrapped around a constant makes this
      // return false.
      if (sn.id == 73) {
        switch ( ((ASTTripleAtom)sn).type) {
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
            return true;
          default:
            return false;
        }
      }
    }
    return false;
  }
  
  /**
   * True only when the expression is just a reference to a variable in boundVars.
   */
  public boolean isBoundVarAlias(Set<String> boundVars){
    boolean ret=false;    
    if (expr != null)
      ret = expr.isSimpleVarExprFromSet(boundVars);
    return ret;
  }

  /**
   * Check if there is a hint specified ensuring non-NULL value. Or, check if
   * the binding expression is not from optional branch
   * @param auxData
   * @param notNullVars
   * @return
   */
  public boolean isDefBound(HintGenerator auxData, Set<String> notNullVars ) {

    boolean definitelyBound = false;
    if (comment != null) {
      auxData.setUserHint(QueryUtils.extractHint0Contents(comment));
      auxData.generateHint();
      definitelyBound = auxData.getQueryOptions().containsKey(Hint.QueryOption.DEF_NON_NULL);
    }
    
    // isBindSpecialCase dereferences var, so var must be set here.
    return definitelyBound || isBindSpecialCase() || isConstant() || isBoundVarAlias(notNullVars);
  }

  /**
   * Check if CLOB needs to be retrieved for this binding variable
   * 
   * @param lobVars
   * @return
   */
  public boolean mayReturnLob(Set<String> lobVars) {

    boolean lob = true;
    if (expr == null) {
      // lobVars holds upper-cased variable names, so compare against the var name string.
      lob = lobVars.contains(getVarStr());
    } else if (!ctx.clobAggSupport && !ctx.clobExpSupport
        && (expr.isSimpleVarExprNotFromSet(lobVars) || expr.isCoalesceNonLobSpecialCase(lobVars))) {
      lob = false;
    }
    return lob;
  }
  
  /**
   * same as above but where we have no knowledge of which var's are unbound
   */
  public boolean returnsLexValue(){
    return(returnsLexValue(null));
  }
  
  /**
   * If expr is a coalesce special case not needing lexical values, then return false.
   * @param unboundVars
   * @return
   */
  public boolean returnsLexValue(Set<String> unboundVars){
    boolean lex = false;
    if (expr != null) {
      boolean isSimpleVar=false;
      if (unboundVars != null)
        isSimpleVar = expr.isCoalesceNonLexSpecialCase(unboundVars);
      else
        isSimpleVar = expr.isCoalesceNonLexSpecialCase();
      if (isSimpleVar)
        lex = false;
      else
        lex = true;
    }
    return lex;
  }
  
  public void validateFilter() throws RDFException,TypeException{
    if (expr!=null)
      expr.validateFilter(ctx.funcTypeMap);

  }
  
  /**
   * Rewrites the Filter in place and then refreshes exprTree from it, so the two stay in step for
   * later printing and cloning.
   */
  public void processUnDefVars(Set<String> definedVars) throws RDFException{
    
    if (expr!=null){
      //replace undefined vars with default value on syntax tree.
      // If expr is not affected by outer join, the result is the same as original expression.
      QueryUtils.processUnDefVars(expr, definedVars, ctx);
      //reassign syntax tree to exprTree
      exprTree=expr.getFilterTree();
    }
  }
  
  public String toString() {
    return toString("");
  }
   public String toString(String indent) {
    String txt = indent + "SelectExpression Comment:[" + comment + "]\n";
    if (var != null)
      txt += indent + "\tVar: " + var.name + "\n";
    if (exprTree != null)
      txt += indent + "\tExpr:\n" + ((SimpleNode)exprTree).dumpToStr(indent) + "\n";
    return txt;
  }
  
  /**
   * Renders as "(expr AS ?name) " for an aliased item, or "?name " otherwise. Both forms need var
   * to be set.
   */
  public String printSPARQLText() throws ParseException {
    StringBuffer ret = new StringBuffer();
    if (exprTree!=null){
      ret.append("(");
      ret.append(exprTree.printSPARQLText());
      ret.append(" AS ?");
      ret.append(var.name);
      ret.append(") ");
    } else {
      ret.append("?");
      ret.append(var.name);
      ret.append(" ");
    }
    return ret.toString();
  }

  /**
   * @return the var
   */
  public ASTTripleAtom getVar() {
    return var;
  }
  
  /**
   * Upper-cased so variable names compare case-insensitively, for example ?x and ?X both give "X".
   */
  public String getVarStr() {
    if (var != null)
      return var.name.toUpperCase();
    return null;
  }

  /**
   * @return the exprTree
   */
  public Node getExprTree() {
    return exprTree;
  }

  /**
   * @return the expr
   */
  public Filter getExpr() {
    return expr;
  }
  
  /**
   * Builds a new Filter over the alias variable alone, using the context from initExpression.
   */
  public Filter getBindVarExpr() throws RDFException{
    Filter bindExpr = new Filter(getVar(),ctx);
    bindExpr.init();
    return bindExpr;
  }
  
  /**
   * With no Filter, falls back to the alias variable name, so var must be set then.
   */
  public Set<String> getVars() {
    Set<String> bvs = new HashSet<String>();
    if (expr != null)
      bvs.addAll(expr.getVars());
    else
      bvs.add(getVar().name.toUpperCase());
    return  bvs;
  }
  
  public Set<String> getJoinVars() {
    Set<String> bvs = new HashSet<String>();
    // A non-lex coalesce special case contributes no join variables.
    if (expr != null && !expr.isCoalesceNonLexSpecialCase())
      bvs.addAll(expr.getfJoinVars());
    return  bvs;
  }
  
  public void setLexVars(Set<String> lexVars) {
    if (expr != null)
      expr.setLexVars(lexVars);
  }
  
  public void setInScopeVars(Set<String> inScopeVars) {
    if (expr != null)
      expr.setInScopeVars(inScopeVars, inScopeVars);
  }

  public void setDefBoundVars(Set<String> defBoundVars) {
    if (expr != null)
      expr.setDefBoundVars(defBoundVars);
  }

  /**
   * @param var the var to set
   */
  public void setVar(ASTTripleAtom var) {
    this.var = var;
  }

  /**
   * @param exprTree the exprTree to set
   */
  public void setExprTree(Node exprTree) {
    this.exprTree = exprTree;
  }

  /**
   * @param expr the expr to set
   */
  public void setExpr(Filter expr) {
    this.expr = expr;
  }


  /**
   * Aliased means both an expression and a target variable are present.
   */
  public boolean isAliased() {
    boolean aliased = false;
    if (getExprTree() != null && getVar() != null)
      aliased = true;
    return aliased;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }
  
}
