/*
 * Turns a SPARQL SELECT node of the RDF query tree into SQL text. The constructor stores the
 * select, source and solution-modifier descriptors and derives the query-shape flags. The set
 * getters (cumulative, push-candidate, definitely bound, LOB, VC, lexical and bind variables)
 * compute once, then cache unmodifiable sets that parent and child nodes read. setProjections must
 * run before toSQL: it builds the projection masks and topProjVars, chooses pushedVars and
 * recurses into the single child. toSQL translates the child, wraps the text in inline views
 * (grouping or select expressions, DISTINCT, row numbering and ORDER BY, re-sort, per-graph limit,
 * graph unmasking) and ends with a value-join SELECT. Because those wrappers update pushedVars and
 * definedVars, their order matters.
 */
package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.SparqlSelectDescriptor;
import oracle.spatial.rdf.server.parser.sparql.SparqlSolnModDesc;
import oracle.spatial.rdf.server.parser.sparql.SparqlSourceDescriptor;

/**
 * Internal representation of SPARQL SELECT query 
 *
 */
public class SelectSPARQLTreeNode extends AbstractSPARQLTreeNode implements SPARQLTreeNode {
  
  //flags used for selecting the list of columns
  private static final int[] ID_ONLY_VEC = {0, 1, 0, 0, 0, 0, 0, 0, 0};  
  /**
   * Nine-slot column masks in finalCols order (name, ID, prefix, suffix, type, CLOB, literal type,
   * language tag, then a term slot 8). buildTopSelectForVar writes a column's real value only
   * where its slot is above 0. ID_ONLY_VEC asks for slot 1 alone; this mask asks for every slot
   * except the CLOB slot 5.
   */
  private static final int[] ALL_BUT_CLOB_VEC = {1, 1, 1, 1, 1, 0, 1, 1, 1};  
  /**
   * Every slot is set, so nothing is nulled out. Nested selects, graph-property queries and
   * value-join projections use it, and its slot 8 makes buildFinalSelect emit a computed RDF term
   * rather than a NULL one.
   */
  private static final int[] ALL_COLUMN_VEC = {1, 1, 1, 1, 1, 1, 1, 1, 1};  
  /**
   * Positions inside the finalCols layout: ID at 1, prefix at 2, CLOB at 5. buildWrapperSelect
   * works on the varProjColumns layout instead and uses its own local indexes 0, 3 and 7.
   */
  private static final int ID_COL_IDX = 1;
  private static final int PREFIX_COL_IDX = 2;
  private static final int CLOB_COL_IDX = 5;
  
  //function names for different RDF term components
  private static final String[] COMPONENT_FUNCS = {"MDSYS.SDO_RDF.VNAME",     //name
                                                  "",                         //id
                                                  "MDSYS.SDO_RDF.VNPFX",      //prefix
                                                  "MDSYS.SDO_RDF.VNSFX",      //suffix
                                                  "MDSYS.SDO_RDF.VTYPE",      //type
                                                  "",                         //clob
                                                  "MDSYS.SDO_RDF.LTYPE",      //literal type
                                                  "MDSYS.SDO_RDF.LATAG"       //language tag
                                                  };
  
  /**
   * The same component functions as COMPONENT_FUNCS, but ordered by the varProjColumns layout that
   * buildWrapperSelect reads, where ID is slot 0 and CLOB slot 7. Both arrays leave ID and CLOB
   * empty because those two are never derived from an RDF term.
   */
  private static final String[] COMPONENT_FUNCS_VPROJ = {"",                 //id
                                                  "MDSYS.SDO_RDF.VNAME",      //vname
                                                  "MDSYS.SDO_RDF.VTYPE",      //vtype
                                                  "MDSYS.SDO_RDF.VNPFX",      //vnpfx
                                                  "MDSYS.SDO_RDF.VNSFX",      //vnsfx
                                                  "MDSYS.SDO_RDF.LTYPE",      //ltype
                                                  "MDSYS.SDO_RDF.LATAG",      //latag
                                                  ""                          //clob
                                                  };
  
  private SparqlSelectDescriptor selDesc;                   //SELECT clause descriptor
  private SparqlSourceDescriptor sourceDesc;                //source clause descriptor
  private SparqlSolnModDesc solnMod;                        //solution modifier descriptors
  
  private boolean orderByExists = false;                    //if ORDER BY exists in query
  private boolean distinctExists = false;                   //if DISTINCT exists in query
  private boolean limitExists = false;                      //if LIMIT exists in query
  private boolean offsetExists = false;                     //if OFFSET exists in query
  /**
   * Set from the constructor arguments. buildVarProjVectors uses them to pick 2 columns per
   * variable (rdfTermsOnly) or 9 (plusRDFTerms, which wins when both are set) instead of 8, and
   * buildFinalSelect uses them to decide whether a term column is emitted.
   */
  private boolean rdfTermsOnly = false;
  private boolean plusRDFTerms = false;
  /**
   * Becomes true once wrapForSPARQLOrderBy has numbered rows as SEM$ROWNUM. From then on DISTINCT,
   * graph unmasking and the final SELECT read R.SEM$ROWNUM instead of generating a new ROWNUM, so
   * the order-based numbering survives.
   */
  private boolean rowNumProjected = false;
  /**
   * Set by setQueryFlags. Together with an aggregate in the select list they send toSQL through
   * wrapForGrouping and block the LIMIT push-down; GROUP BY also keeps filter join variables out
   * of the push candidates.
   */
  private boolean groupByExists = false;
  private boolean havingExist = false;
  private boolean aggregateExist = false;
  
  /**
   * Variables whose complete value columns already exist in the inline view R, either because the
   * child produced them or because an earlier wrapper value-joined them. Every wrapper checks it
   * so it does not join a variable twice, then adds what it joined, so the order of wrappers in
   * toSQL shapes its contents.
   */
  private Set<String> pushedVars;                           //set of pushed variables at this node
  /**
   * Variables available as columns of the current inline view. setProjections seeds it from the
   * child; wrapForGrouping replaces it with the group-by variables and select list,
   * wrapSelectExpressions adds expression aliases, and wrapForGraphUnMask swaps the graph variable
   * pair.
   */
  private Set<String> definedVars;                          //set of defined variables at this node
  
  /**
   * Set when toSQL applies DISTINCT before ORDER BY. It stops toSQL from applying DISTINCT a
   * second time and lets pushTopK and needResort treat DISTINCT as already done.
   */
  private boolean distinctPushedDown = false;               //if DISTINCT has been pushed down to child sub-query
  
  /**
   * Variables whose columns, beyond the bare ID, are requested from this node. buildVarProjVectors
   * fills it, and setProjections, buildFinalSelect and wrapForSPARQLOrderBy read it, so it must be
   * built before any of them run.
   */
  private Set<String> topProjVars;
  /**
   * One row per select-list variable and one slot per column. A 1 marks a column requested through
   * ctx.pIDs, and buildFinalSelect passes the row as the column mask for that variable.
   */
  private int[][] varProjVectors;

  /**
   * Construct a SelectSPARQLTreeNode object
   * @param id Node id
   * @param context SQL generation context
   * @param level Node level
   */
  public SelectSPARQLTreeNode(int id, SQLGenContext context, int level, SparqlSelectDescriptor sd, SparqlSourceDescriptor srcd, SparqlSolnModDesc smd, boolean rdfTermsOnly, boolean usePlusRDFTerms) {
    super(id, context, level);
    
    this.selDesc = sd;
    this.sourceDesc = srcd;
    this.solnMod = smd;
    // Both descriptors' expressions are bound to the generation context here, before any lazy
    // getter, setProjections or toSQL can read them.
    this.selDesc.initExpressions(context);
    this.solnMod.initExpressions(context);
    this.rdfTermsOnly = rdfTermsOnly;
    this.plusRDFTerms = usePlusRDFTerms;
    
    // Every flag starts false. Only setQueryFlags, called last, turns the query-shape flags on
    // from the descriptors.
    orderByExists = false;
    distinctExists = false;
    limitExists = false;
    offsetExists = false;
    rowNumProjected = false;
    groupByExists = false;
    havingExist = false;
    aggregateExist = false;
    
    distinctPushedDown = false;
    
    // Stays empty until setProjections copies in the child's variables; toSQL and its wrappers
    // depend on that step having run.
    definedVars = new HashSet<String>();                  //all variables in child BGP
    pushedVars = new HashSet<String>();
    
    // Null marks the cached set as not yet computed, which getDefiniteBoundVars tests before
    // rebuilding it.
    myDefBoundVars = null;                                //reset the list of definitely bound variables
          
    setQueryFlags();
  }

  /*
   * The SELECT clause can use variables that are undefined, and 
   * hence the emptiness is tested in the child. 
   */
  @Override
  public boolean isEmpty() {    
    return false;
  }
  
  @Override
  public boolean containsEmptyBGP() {    
    //empty if any child contains an empty BGP
    for (int i = 0; i < this.getNumChildren(); i++) {
      // Any child that reports an empty BGP makes this node report one; with no children the
      // answer is false.
      if (getChild(i).containsEmptyBGP()) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * A parent's BGP is never merged into a SELECT node, which is also why needsParentBGPPushDown
   * answers false.
   */
  @Override
  public void pushBGP(SPARQLBGP bgp, String pvtT) {
    //cannot push.
  }

  @Override
  public boolean needsParentBGPPushDown() {    
    return false;
  }

  @Override
  public Set<String> getCumulativeVars() {
    // Computed once and cached. For SELECT * it is the union of every child's variables (children
    // of type 2 excluded) and this node's BGP variables. Otherwise it is the select-list names
    // minus generated ones, so the alias ?z of (?y+1 AS ?z) counts while ?y does not.
    if (this.myCumulativeVars == null) {
      myCumulativeVars = new HashSet<String>();
      
      if (selDesc.selectAllVars()) {                      //for SELECT *
        for (SPARQLTreeNode child: this.children) {       //get cumulative variables from all children other than type 2
          if (child.getType() != 2) {
            myCumulativeVars.addAll(child.getCumulativeVars());
          }
        }

        myCumulativeVars.addAll(this.myBGP.getBGPVars()); //add all BGP variables
      }
      else {
        for (SelectExpression se: selDesc.getSelectExpressions()) {
          String v = se.getVarStr();
          
          if (!isGeneratedVar(v)) {
            myCumulativeVars.add(v);
          }
        }
      }
      
      //for a GRAPH variable
      if (graphQuery && (activeGraph.type == 0)) {
        // A variable active graph (type 0) is output too. Under unmaskGraph its name is replaced
        // by the QueryUtils.unMaskVar form; otherwise the name is added as is.
        if (this.unmaskGraph) {
          myCumulativeVars.remove(activeGraph.name);                //remove non-NULL value variable
          myCumulativeVars.add(QueryUtils.unMaskVar(activeGraph.name));         //add ?g
        }
        else {
          myCumulativeVars.add(activeGraph.name);
        }
      }
      
      // Wrapped unmodifiable so callers cannot change the cached set; the other getters below
      // follow the same pattern.
      myCumulativeVars = Collections.unmodifiableSet(myCumulativeVars);
    }
    
    return myCumulativeVars;
  }
  
  @Override
  public Set<String> getCumulativeAndPushedVars() {
    //for SELECT, we do not keep track. treat cumulative+pushed=cumulative
    return getCumulativeVars();
  }
  
  @Override
  public Set<String> getPushCandidates() {
    // Built once. Filter join variables and the children's candidates are added only when
    // ctx.aggValPushDown is set or the query has neither DISTINCT nor GROUP BY. Filter bind
    // variables and all cumulative bind variables are added in every case.
    if (this.myPushCandidates == null) {
      myPushCandidates = new HashSet<String>();
      Set<String> jv;
      
      //get all filter join variables
      for (Filter f : this.myFilters) {
        if ((ctx.aggValPushDown) || (!distinctExists && !groupByExists)) {
          jv = f.getfJoinVars();
          
          //if there is distinct, cannot push
          myPushCandidates.addAll(jv);
        }
        myPushCandidates.addAll(f.getBindVars());
      }
      
      if ((ctx.aggValPushDown) || (!distinctExists && !groupByExists)) {                              //if there is distinct, cannot push
        for (SPARQLTreeNode child: this.children) {
          myPushCandidates.addAll(child.getPushCandidates());
        }
      }
      
      myPushCandidates.addAll(this.getCumulativeBindVars());
      
      myPushCandidates = Collections.unmodifiableSet(myPushCandidates);
    }
    
    return myPushCandidates;
  }

  @Override
  public Set<String> getDefiniteBoundVars() {
    // Returns the cached set when present; the constructor resets it to null.
    if (myDefBoundVars != null) {
      return myDefBoundVars;
    }
    
    myDefBoundVars = new HashSet<String>();
      
    // canBind turns false when the select list has an aggregate and either ctx.strictAggCard or a
    // graph query applies, unless ctx.disableNullExprJoin is set. In those cases wrapForGrouping
    // can place the child behind an outer join that yields NULLs, so child variables are not taken
    // as definitely bound.
    boolean canBind = true;
    
    //if there is aggregate and strict aggregate, do not bind BGP variables
    if (this.selDesc.containsAggregate() && (ctx.strictAggCard || isGraphQuery())) {
      if (!this.ctx.disableNullExprJoin) {
        canBind = false;
      }
    }
    
    // Only BGPs contribute here: this node's own BGP and children of type 0. Other kinds of child
    // add nothing.
    if (canBind) {
      myDefBoundVars.addAll(this.myBGP.getDefiniteBoundVars());
      
      for (int i = 0; i < this.getNumChildren(); i++) {
        SPARQLTreeNode child = this.getChild(i);
        
        if (child.getType() == 0) {          //for BGP
          myDefBoundVars.addAll(child.getDefiniteBoundVars());
        }
      }
    }
    
    // The hint generator, old or engine-based according to ctx.useOldHintGenerator, gets this
    // node's own BGP. It is then used twice: to judge select expressions and to evaluate
    // per-variable user hints.
    HintGenerator hintGen = null;
    
    if (this.ctx.useOldHintGenerator) {
      hintGen = new HintZeroHintGenerator(this.ctx, true);
    }
    else {
      hintGen = new HintEngineAdapter(HintEngine.getDefaultInstance(), ctx);
    }
    
    hintGen.setSPARQLBGP(myBGP);  //need its own BGP

    // An expression alias counts as bound when null-expression joins are disabled or the
    // expression is definitely bound over the set gathered so far. Any addition turns canBind back
    // on, so the final intersection below runs.
    for (SelectExpression se : this.selDesc.getSelectExpressions()) {
      //if we do not force join on null or expr is defined bound
      if (this.ctx.disableNullExprJoin || se.isDefBound(hintGen, myDefBoundVars)) {
        canBind = true;
        myDefBoundVars.add(se.getVarStr()); 
      }
    }
    
    //check hint for SELECT variables
    Map<String, String> hint0s = this.selDesc.getVarComments();
    
    // A select variable with a hint comment is marked bound when its hint text yields the
    // DEF_NON_NULL query option. One generator is reused, and its user hint is replaced for each
    // variable.
    for (String v : this.selDesc.getSelectList()) {
      if (hint0s.containsKey(v)) {
        String usrHint = QueryUtils.extractHint0Contents(hint0s.get(v));
        hintGen.setUserHint(usrHint);
        hintGen.generateHint();
        
        if (hintGen.getQueryOptions().containsKey(Hint.QueryOption.DEF_NON_NULL)) {
          myDefBoundVars.add(v);
          canBind = true;
        }
      }
    }
    
    // canBind is still false only when nothing was added, and then the set is already empty.
    // Otherwise the set is cut down to variables this node actually outputs.
    if (canBind) {
      myDefBoundVars = QueryUtils.getCommonVars(myDefBoundVars, getCumulativeVars());  //keep only the shared ones
    }
    
    myDefBoundVars = Collections.unmodifiableSet(myDefBoundVars);
    
    return myDefBoundVars;
  }

  @Override
  public Set<String> getDefiniteBoundAndPushedVars() {
    //for SELECT, we do not keep track. treat defBound+pushed=defBound
    return getDefiniteBoundVars();
  }
  
  @Override
  public Set<String> getLobVars() {
    // Cached once. With bit 8 of ctx.contextFlags set, no variable is a LOB variable; this matches
    // getVcVars, which then treats every BGP variable as VC.
    if (myLobVars == null) {
      if ((ctx.contextFlags & 8) > 0) {
        myLobVars = Collections.emptySet();
      }
      else {
        Set<String> lVar;
        // VC variables are computed first so that child LOB variables known to be VC can be
        // removed.
        Set<String> vcVars = getVcVars();
        Set<String> lobVars = new HashSet<String>();
        
        if (myBGP != null) {
          lobVars.addAll(myBGP.getLobVars());
        }
        
        for (int i = 0; i < this.getNumChildren(); i++) {
          SPARQLTreeNode child = this.getChild(i);
          
          // Children of type 2 contribute nothing, as in getCumulativeVars.
          if (child.getType() != 2)  {
            lVar = QueryUtils.getDistinctVars(child.getLobVars(), vcVars); //remove VC vars
            lobVars.addAll(lVar);
          }
        }
        
        // An expression alias becomes a LOB variable when its expression may return a LOB, judged
        // against the LOB variables found so far, and the alias is not a VC variable.
        if (this.selDesc.containsExpression()) {
          for (SelectExpression se : this.selDesc.getSelectExpressions()) {
            if (se.mayReturnLob(lobVars) && !vcVars.contains(se.getVarStr())) { //if return LOB CANNOT be guaranteed as VC
              lobVars.add(se.getVarStr());
            }
          }
        }
        
        //keep only the LOB variables referenced at this node
        Set<String> jVars = new HashSet<String>();
        jVars.addAll(this.getCumulativeVars());            //need lexical value only for project variables requiring lex. value if they are clob. 
        jVars.addAll(solnMod.getVars());                   //DISTINCT, ORDER BY variables require lexical value
        jVars.addAll(selDesc.getJoinVars());
        // Only LOB variables referenced at this node survive: projected variables,
        // solution-modifier variables and select-expression join variables. A LOB variable used
        // only inside the child is dropped.
        myLobVars = QueryUtils.getCommonVars(lobVars, jVars);
      }
      
      myLobVars = Collections.unmodifiableSet(myLobVars);
    }
    
    return myLobVars;
  }
  
  @Override
  public Set<String> getVcVars() {
    // Cached once. With bit 8 of ctx.contextFlags every BGP variable is VC. Otherwise the set is
    // the union of this BGP's and type-0 children's VC variables, intersected with the variables
    // this node outputs.
    if (myVcVars == null) {
      if ((ctx.contextFlags & 8) > 0) {
        myVcVars = getBGPVars();
      }
      else {
        Set<String> vcVars = new HashSet<String>();
        
        if (myBGP != null) {
          vcVars.addAll(myBGP.getVcVars());
        }
        
        for (int i = 0; i < this.getNumChildren(); i++) {
          SPARQLTreeNode child = this.getChild(i);
          
          if (child.getType() == 0) {
            vcVars.addAll(child.getVcVars());
          }
        }
        
        //get common vcVars
        myVcVars = QueryUtils.getCommonVars(vcVars, getCumulativeVars());
      }
      
      myVcVars = Collections.unmodifiableSet(myVcVars);
    }
    
    return myVcVars;
  }
  
  /**
   * Get variables that will be referred without converting to VID values.
   */
  @Override
  public Set<String> getRequiredLexVars() {
    // Cached once. The steps run in a fixed order because each select expression is tested against
    // the set built so far.
    if (this.myRequiredLexVars == null) {
      myRequiredLexVars = new HashSet<String>();
      
      if (myBGP != null) {
        myRequiredLexVars.addAll(myBGP.getRequiredLexVars());                   //BGP: constraint filters
      }
      
      // When the graph variable needs its lexical value, its unmasked name needs it as well, since
      // getCumulativeVars may output that name instead.
      if (this.unmaskGraph && myRequiredLexVars.contains(this.activeGraph.name)) {
        myRequiredLexVars.add(QueryUtils.unMaskVar(activeGraph.name));
      }
      
      for (int i = 0; i < this.getNumChildren(); i++) {
        // A child's required lexical variables count only if the child actually outputs them.
        myRequiredLexVars.addAll(QueryUtils.getCommonVars(this.getChild(i).getRequiredLexVars(), this.getChild(i).getCumulativeVars()));
      }
      
      // An alias needs its lexical value when its expression returns one given the variables
      // already collected. Expressions are handled in list order, so an alias built from an
      // earlier lexical alias is caught. The expression's own required variables are added too;
      // bind special cases are skipped.
      if (this.selDesc.containsExpression()) {
        //ignore bind expressions
        for (SelectExpression se : this.selDesc.getSelectExpressions()) {
          if (se.getExpr() != null) {
            if (!se.isBindSpecialCase()) {
              if (se.returnsLexValue(myRequiredLexVars)) {
                myRequiredLexVars.add(se.getVarStr());    //send back lex value for the projected variable
              }
            
              myRequiredLexVars.addAll(se.getExpr().getRequiredLexVars());
            }
          }
        }
      }
      
      
      // Filters at this node add their own requirements last, after the expression checks above
      // have run.
      for (Filter f : this.myFilters) {
        myRequiredLexVars.addAll(f.getRequiredLexVars());        
      }
      
      myRequiredLexVars = Collections.unmodifiableSet(myRequiredLexVars);
    }
    
    return myRequiredLexVars;
  }

  @Override
  public Set<String> getCumulativeBindVars() {
    // Computed once: the union of this BGP's bind variables, every child's cumulative bind
    // variables and the aliases of select expressions that are bind special cases.
    if (myCumulativeBindVars == null) {
      myCumulativeBindVars = new HashSet<String>();
      
      if (myBGP != null) {
        myCumulativeBindVars.addAll(myBGP.getBindVars());
      }
      
      for (SPARQLTreeNode child : this.children) {
        myCumulativeBindVars.addAll(child.getCumulativeBindVars());
      }
      
      for (SelectExpression se : this.selDesc.getSelectExpressions()) {
        if (se.isBindSpecialCase()) {
          myCumulativeBindVars.add(se.getVarStr());
        }
      }
      
      myCumulativeBindVars = Collections.unmodifiableSet(myCumulativeBindVars);
    }
    
    return myCumulativeBindVars;
  }
  
  @Override
  public void propagateLexVars() throws RDFException {
    // Runs top-down. This node's lexical variable set goes to every filter and both descriptors,
    // then each child computes and propagates its own.
    Set<String> lexVars = this.getAllLexVars();
        
    for (Filter f: getAllFilters()) {
      f.setLexVars(lexVars);
    }
    
    this.selDesc.setLexVars(lexVars);
    this.solnMod.setLexVars(lexVars);
    
    int c = this.getNumChildren();
    
    for (int i = 0; i < c; i++) {
      this.getChild(i).propagateLexVars();
    }
  }

  @Override
  public void setProjections() throws RDFException {  
    // Copies the child's output variables, and any variable graph name, into definedVars, which
    // toSQL and every wrapper read.
    definedVars.addAll(getDefinedVars());           //get all defined variables in child nodes and BGP(s) at this node
    
    // Builds topProjVars, which seed the set of variables this node needs inline from the child.
    buildVarProjVectors();
    
    //PUSH DOWN
    Set<String> projOnlyVars = new HashSet<String>();
    projOnlyVars.addAll(this.topProjVars);              //project list (variables considered as uses)
    
    Set<String> defVars = new HashSet<String>();
    defVars.addAll(definedVars);
    defVars.addAll(selDesc.getSelectList());
    
    // The solution modifier gets its in-scope variables (child output plus select list) and the
    // definitely bound set before either descriptor prepares expressions. Its getVars is read only
    // after that preparation.
    solnMod.setInScopeVars(defVars);
    solnMod.setDefBoundVars(this.getDefiniteBoundVars());
    solnMod.prepareExpressions();
    selDesc.prepareExpressions();
    
    projOnlyVars.addAll(solnMod.getVars());             //ORDER BY, DISTINCT, etc. join with inline view

    //use converted SELECT expression variables to join rather than inlining
    projOnlyVars.addAll(selDesc.getJoinVars());
    
    projOnlyVars.addAll(getAllLexVars());               //because we create inline view for the LEX VALUE query
    
    // A child variable is pushed, meaning the child delivers it with full columns, only when this
    // node needs it inline and it is a push candidate or lexical variable. Any other variable
    // remains an ID that a wrapper or the final SELECT value-joins later.
    extractVarsToPush(projOnlyVars);                         //compute local push down vars and inline vars
    
    // Filters are validated only after both descriptors have prepared their expressions.
    solnMod.validateFilters();
    selDesc.validateFilters();
    
    // Recursion goes top-down with exactly one child: the child first receives this node's pushed
    // variables as extra projections, then sets up its own.
    if (this.getNumChildren() == 1) {
      SPARQLTreeNode child = this.getChild(0);
      
      child.addProjectVars(pushedVars);
      
      //now set projection variables for the child
      child.setProjections();
    }
  }
  
  @Override
  public int setGlobalSelectivity(int globalScope) {
    int numChildren = this.getNumChildren();
    // Selectivity starts at 0, and each child's result is combined into the running value, which
    // is also what the next child receives. A LIMIT forces the value to 1. buildFinalValueJoinHint
    // reads the stored nodeSelectivity, where 0 enables the automatic hash-join hint.
    int selec = 0;
    
    for (int i = 0; i < numChildren; i++) {
      int childSelec = this.getChild(i).setGlobalSelectivity(selec);
      selec = QueryUtils.combineSelectivity(childSelec,selec);
    }
    
    if (solnMod.hasLimit()) {
      selec = 1;
    }   
    
    this.nodeSelectivity = selec;
    return selec;
  }

  /**
   * Create SQL for the sub query
   * @return SQL
   */
  @Override
  public String toSQL() throws RDFException {
    SPARQLTreeNode child;
    StringBuffer q = new StringBuffer("");
    String sql;
    
    child = null; 
    // level and offset stay -1 unless a LIMIT is pushed into the child; -1 is the absent value
    // that later code tests with >= 0.
    int level = -1;
    int offset = -1;
    boolean pushedDownLimit = false;
    Set<String> defVars = new HashSet<String>();
    
    if (this.getNumChildren() == 1) {
      child = this.getChild(0);
      
      // The LIMIT goes into a SimpleSPARQLTreeNode child only when nothing between child and
      // output can drop or reorder rows: no DISTINCT, ORDER BY, aggregate, GROUP BY, HAVING or
      // variable graph. The child gets limit plus offset. With LIMIT 10 OFFSET 5 the child gets
      // 15, and the final WHERE adds only R.SEM$ROWNUM > 5 because pushedDownLimit suppresses
      // ROWNUM <= 10.
      if (this.limitExists && !distinctExists && !this.orderByExists && !selDesc.containsAggregate() && !groupByExists && !havingExist &&
          !(graphQuery && unmaskGraph) && !(graphQuery && (activeGraph.type == 0))) {        //did not push below aggregation
        if (child instanceof SimpleSPARQLTreeNode) {
          level = solnMod.getLimit();
          offset = solnMod.getOffset();
          
          //if meaningful
          if ((level >= 0) && (offset >= 0)) {
            level += offset;
          }
          
          child.setLimit(level);    //set the level for bgp directly
          pushedDownLimit = true;
        }
      }
      
      sql = child.toSQL();              //translate child to SQL
      // defVars collects the child's definitely bound variables. The wrappers pass it on to value
      // joins, and wrapForGrouping may clear or narrow it.
      defVars.addAll(child.getDefiniteBoundVars());
    }
    else if (this.getNumChildren() == 0) {
      // With no child, the FROM source is a one-row query.
      sql = "SELECT NULL FROM DUAL";
    }
    else {
      throw new RDFException("Syntax Tree Error: ASTSelectQuery with more than one child");
    }
    
    //GROUP BY
    ////////////////////////////////////////////////////////////////////////////
    if (selDesc.containsAggregate() || groupByExists || havingExist) {
      // Grouping takes precedence. Select expressions with no aggregate, GROUP BY or HAVING are
      // instead computed level by level in wrapSelectExpressions.
      try {
        sql = wrapForGrouping(sql, defVars);
      }
      catch (SQLException se) {
        throw new RDFException(se.getMessage(), se);
      }
    }
    else if (selDesc.containsExpression()) {      //SELECT expressions without aggregates
      try {
        sql = wrapSelectExpressions(sql, defVars);
      }
      catch (SQLException se) {
        throw new RDFException(se.getMessage(), se);
      }
    }
    
    //ORDER BY
    ////////////////////////////////////////////////////////////////////////////    
    if (orderByExists) {
      // DISTINCT runs before ORDER BY only when ctx.distinctPdwn is set and every
      // solution-modifier variable is projected. Marking it pushed down prevents the second
      // DISTINCT below and allows a top-K cut.
      if (distinctExists && doDistinctBeforeOrderBy()) {    //DISTINCT before order by
        try {      
          sql = wrapForSPARQLDistinct(sql);
        }
        catch (SQLException se) {
          throw new RDFException(se.getMessage(), se);
        }
        
        distinctPushedDown = true;  //order by distinct already
      }
    }
    
    // The order-by wrapper is also what numbers rows, so it runs for OFFSET, or for a LIMIT that
    // was not pushed down, even without ORDER BY. pushTopK is decided before the wrapper because
    // it reads distinctPushedDown.
    if (orderByExists || offsetExists || (limitExists && !pushedDownLimit)) {
      boolean topK = pushTopK();
      
      try {      
        sql = wrapForSPARQLOrderBy(sql, defVars, topK);
      }
      catch (SQLException se) {
        throw new RDFException(se.getMessage(), se);
      }
      
      rowNumProjected = true;
    }

    //DO DISTINCT AFTER ORDER BY
    if (distinctExists && !distinctPushedDown) {    //DISTINCT after order by semantics required
      // Otherwise DISTINCT follows ordering. Because it groups on the select list and keeps
      // MIN(SEM$ROWNUM) once rows are numbered, each distinct row keeps its earliest position.
      try {      
        sql = wrapForSPARQLDistinct(sql);
      }
      catch (SQLException se) {
        throw new RDFException(se.getMessage(), se);
      }
    } 
    
    // needResort holds when ORDER BY, a late DISTINCT and LIMIT or OFFSET all occur. Grouping
    // loses the order and leaves gaps in SEM$ROWNUM, so rows are re-sorted and renumbered before
    // the row-number filters apply.
    if (needResort()) {
      try {      
        sql = wrapForReSort(sql);
      }
      catch (SQLException se) {
        throw new RDFException(se.getMessage(), se);
      }
    }
    
    // With a variable graph, LIMIT and OFFSET apply per graph in wrapForLimitOffset, and
    // generatedLimit then keeps the final WHERE from applying them again globally.
    boolean generatedLimit = false;
    
    //limit push down for graph. currently, needs to re-sort
    if (isNGLimitSpecialCase()) {
      try {      
        sql = wrapForLimitOffset(sql, pushedDownLimit);
        generatedLimit = true;
      }
      catch (SQLException se) {
        throw new RDFException(se.getMessage(), se);
      }
    }
    
      
    //GRAPH unmasking
    if (graphQuery && unmaskGraph) {
      // Unmasking runs after all row-shaping wrappers and rewrites definedVars and pushedVars for
      // the graph variable pair, which the final projection below then reads.
      try {      
        sql = wrapForGraphUnMask(sql, defVars);
      }
      catch (SQLException se) {
        throw new RDFException(se.getMessage(), se);
      }
    }
    
    //////////SELECT generation
    //Get Select Projection for outer query
    Set<String> jVars = new HashSet<String>();
    Set<String> projVars = this.topProjVars;
    String[] wFromStr = {""};
    String[] wWhereStr = {""};
    Map<String, List<String>> expDetailsMap = new HashMap<String, List<String>>();
    Map<String, String> varMaps = new HashMap<String, String>();
    
    // Projected variables that are defined but not yet pushed exist in R only as IDs, so the child
    // builds value joins for them.
    for (String v : projVars) {
      if (definedVars.contains(v) && !this.pushedVars.contains(v)) {
        jVars.add(v);
      }
    }
    
    //start value join
    if (!jVars.isEmpty()) {   
      //for vid-id join
      if (child != null) {
        try {
          // The one-element arrays wFromStr and wWhereStr and the two maps are out parameters. The
          // child fills them with extra FROM sources, join conditions, per-variable column
          // expressions and the inline-view aliases used by the hint.
          child.genOuterSelectComponents(jVars, defVars, expDetailsMap, wFromStr, wWhereStr, varMaps, this.getLobVars());        
        }
        catch (SQLException se) {
          throw new RDFException(se.getMessage(), se);
        }
      }
    }
    
    // The output of the inherited buildWithForBind is placed ahead of the SELECT text.
    q.append(this.buildWithForBind());
    
    // The hint covers only the inline views the child added for the value join.
    String valHint = buildFinalValueJoinHint(varMaps.values());
    
    q.append("SELECT").append(" ").append(valHint).append(" ");
    
    //projection vars
    try {
      q.append(buildFinalSelect(jVars, expDetailsMap)).append("\n");
    }
    catch (SQLException se) {
      throw new RDFException(se.getMessage(), se);
    }
    
    //FROM
    q.append("FROM (").append(sql).append(") R").append(wFromStr[0]).append("\n");
    
    //WHERE CONDITION
    q.append("WHERE (1=1) ").append(wWhereStr[0]);

    // Row-number filters apply here unless wrapForLimitOffset already did them. ROWNUM counts only
    // rows that pass the other predicates, so with ORDER BY and LIMIT 10 OFFSET 5, R.SEM$ROWNUM >
    // 5 drops rows 1 to 5 and ROWNUM <= 10 then keeps rows 6 to 15.
    if (!generatedLimit && (limitExists || offsetExists)) {
      level = solnMod.getLimit();
      offset = solnMod.getOffset();
      
      if (offset >= 0) {
        q.append(" AND R.SEM$ROWNUM > ").append(offset);
      }
      
      if ((level >= 0) && !pushedDownLimit) {
        q.append(" AND ROWNUM <= ").append(level);
      }
      
    }
    
    // Only the top select adjusts escaping. With storage form UNESC, results are escaped when
    // unescaped output is not requested and term columns are produced; with any other form they
    // are unescaped only when ctx.unescapeResults asks for it.
    if (ctx.networkStorageForm.equals("UNESC") && this.selDesc.getIsTopSelect()) {
      if (!(ctx.unescapeResults) && (ctx.rdfTermsOnly || ctx.plusRDFTerms || ctx.vcTerms)) {
        q = new StringBuffer(this.wrapForEscapeSpecialChars(q.toString(), selDesc.getSelectList(),
            "SEM$ROWNUM", false));
      }
    } else {
      if (ctx.unescapeResults && this.selDesc.getIsTopSelect()) {
        q = new StringBuffer(this.wrapForUnescape(q.toString(), selDesc.getSelectList(),
            "SEM$ROWNUM", false));
      }
    }
    // Graph-property queries get one more wrapper that rewrites each select variable into its
    // serialized label form.
    if (ctx.isPGQuery && this.selDesc.getIsTopSelect()) {
      q = new StringBuffer(this.wrapForPGProjection(q.toString(), selDesc.getSelectList(),
              "SEM$ROWNUM"));
    }
    
    // The top select is wrapped once more in SELECT * with the top-level hint. Nested selects
    // return their text unchanged for the parent to embed.
    if (this.selDesc.getIsTopSelect()) {
      return "SELECT " + getTopLevelHint() + "* FROM (\n" + q.toString() + "\n) WHERE (1=1)";
    }
    else {
      return q.toString();
    }
  }
  
  /**
   * Wraps sql so that each non-generated select variable becomes one serialized column. Lexical
   * variables under ctx.vcTerms serialize their term column through serializePGVariable; the rest
   * get a CASE over type, prefix, suffix, literal-type and language columns from
   * serializedPGVariable. The row number follows as PG$ROWNUM, so the comma after the last
   * variable always has a column after it.
   */
  private String wrapForPGProjection(String sql, List<String> projParams, String rownum) {
    StringBuffer q = new StringBuffer("");
    
    String finalVal;
    String valJoinSELECT = "SELECT ";
    
    Set<String> lexVars = this.getAllLexVars();
    
    q.append(valJoinSELECT);
    
    for (String v : projParams) {
      if (!this.isGeneratedVar(v)) {
        finalVal = "";
        
        if (lexVars.contains(v) && ctx.vcTerms) {
          String varname = v+term_alias;
          finalVal = serializePGVariable(varname);
        } else {
          finalVal = 
                serializedPGVariable(v,
                                     v+vtype_alias,
                                     v+prefix_alias,
                                     v+suffix_alias,
                                     v+litType_alias,
                                     v+langType_alias);
        }
        
        q.append("\n").append(finalVal).append(" as ");
        q.append(v).append(",");
      }
    }
    q.append("\n").append(rownum).append(" as ").append("PG$ROWNUM").append("\n");
    q.append(" FROM (").append(sql).append(") R").append("\n");
    q.append("WHERE (1=1)");
        
    return q.toString();
  }
  
  /**
   * Emits a CASE over a serialized term column bt. NULL stays NULL, text starting with an
   * underscore or a double quote is returned unchanged, and an IRI of the form '<' + prefix +
   * local + '>' for one of five fixed prefixes becomes a label such as 'vertex:' plus the local
   * part. For a prefix of length L, substr from L+2 with length len-(L+2) drops '<', prefix and
   * '>'; L=10 and a 15-character term leave 3 local characters.
   */
  private String serializePGVariable(String bt) {
    String vertexPfx = "http://xmlns.oracle.com/pg/vertex/";
    String edgePfx = "http://xmlns.oracle.com/pg/edge/";
    String labelPfx = "http://xmlns.oracle.com/pg/label/";
    String vertexPropPfx = "http://xmlns.oracle.com/pg/property/vertex/";
    String edgePropPfx = "http://xmlns.oracle.com/pg/property/edge/";
    StringBuilder retval = new StringBuilder("");
    
    retval.append("(CASE\n");
    retval.append("WHEN ("+bt+" IS NULL)\n");
    retval.append("THEN NULL\n");
    retval.append("WHEN (substr("+bt+",1,1) IN ('_','\"'))\n");
    retval.append("THEN "+bt+"\n");
    retval.append("WHEN (substr("+bt+",1,"+(vertexPfx.length()+1)+") = '<"+vertexPfx+"')\n");
    retval.append("THEN 'vertex:'||substr("+bt+","+(vertexPfx.length()+2)+",(length("+bt+")-"+(vertexPfx.length()+2)+"))\n");
    retval.append("WHEN (substr("+bt+",1,"+(edgePfx.length()+1)+") = '<"+edgePfx+"')\n");
    retval.append("THEN 'edge:'||substr("+bt+","+(edgePfx.length()+2)+",(length("+bt+")-"+(edgePfx.length()+2)+"))\n");
    retval.append("WHEN (substr("+bt+",1,"+(labelPfx.length()+1)+") = '<"+labelPfx+"')\n");
    retval.append("THEN 'label:'||substr("+bt+","+(labelPfx.length()+2)+",(length("+bt+")-"+(labelPfx.length()+2)+"))\n");
    retval.append("WHEN (substr("+bt+",1,"+(vertexPropPfx.length()+1)+") = '<"+vertexPropPfx+"')\n");
    retval.append("THEN 'vertexProperty:'||substr("+bt+","+(vertexPropPfx.length()+2)+",(length("+bt+")-"+(vertexPropPfx.length()+2)+"))\n");
    retval.append("WHEN (substr("+bt+",1,"+(edgePropPfx.length()+1)+") = '<"+edgePropPfx+"')\n");
    retval.append("THEN 'edgeProperty:'||substr("+bt+","+(edgePropPfx.length()+2)+",(length("+bt+")-"+(edgePropPfx.length()+2)+"))\n");
    retval.append("ELSE "+bt+"\n");
    retval.append("END)");
    
    return retval.toString();
  }

  private String serializedPGVariable(String var, 
                                   String typeCol, 
                                   String prefixCol, 
                                   String suffixCol, 
                                   String litTypeCol,
                                   String langTypeCol) {
    StringBuilder retval = new StringBuilder("(CASE WHEN ");
    
    retval.append(typeCol).append(" IS NULL THEN NULL");
    retval.append("\nWHEN ").append(typeCol).append(" IN ('UR','URI') THEN");
    retval.append(" DECODE(").append(prefixCol).append(",");
    retval
       .append("'")
       .append("http://xmlns.oracle.com/pg/vertex/")
       .append("','vertex:'||")
       .append(suffixCol)
       .append(",");
    retval
       .append("'")
       .append("http://xmlns.oracle.com/pg/edge/")
       .append("','edge:'||")
       .append(suffixCol)
       .append(",");
    retval
       .append("'")
       .append("http://xmlns.oracle.com/pg/label/")
       .append("','label:'||")
       .append(suffixCol)
       .append(",");
    retval
       .append("'")
       .append("http://xmlns.oracle.com/pg/property/vertex/")
       .append("','vertexProperty:'||")
       .append(suffixCol)
       .append(",");
    retval
       .append("'")
       .append("http://xmlns.oracle.com/pg/property/edge/")
       .append("','edgeProperty:'||")
       .append(suffixCol)
       .append(",");
    retval.append("'<'||").append(prefixCol).append("||").append(suffixCol).append("||'>'").append(")");
    retval.append("\nWHEN ").append(typeCol).append(" IN ('BN','BLN') THEN ").append(prefixCol);
    retval.append("\nELSE '\"'||").append(var).append("||'\"'||(CASE ");
    retval.append(" WHEN ").append(litTypeCol).append(" IS NOT NULL THEN '^^<'||");
    retval.append(litTypeCol).append("||'>'");
    retval.append(" WHEN ").append(langTypeCol).append(" IS NOT NULL THEN '@'||");
    retval.append(langTypeCol);
    retval.append(" ELSE '' END)");
    retval.append(" END)");
    return retval.toString();
  }
  
  /**
   * This method modifies the queryFlags with other flags related to the query:
   * - if ORDER BY exists in query
   * - if DISTINCT exists in query
   * - if LIMIT exists in query
   * - if OFFSET exists in query
   * - if GROUP BY exists in query
   * - if HAVING exists in query
   */
  private void setQueryFlags() {
    if (selDesc.getSelectModifier() == 1) {
      this.distinctExists = true;
    }
    
    if (solnMod.solnModExists()) {
      if (!solnMod.getOrderConds().isEmpty()) {
        this.orderByExists = true;
      }
      
      if (solnMod.hasLimit()) {
        this.limitExists = true;
      }
      
      if (solnMod.hasOffset()) {
        this.offsetExists = true;
      }
      
      if (solnMod.hasGroupBy()) {
        this.groupByExists = true;
      }
      
      if (solnMod.hasHaving()) {
        this.havingExist = true;
      }
    }
  }

  /**
   * Get all bound vars in child and the active graph variable
   * @return defined variables
   */
  private Set<String> getDefinedVars() {
    // The child's output variables are used only when there is exactly one child.
    Set<String> vars = new HashSet<String>();
        
    if (getNumChildren() == 1) {
      vars.addAll(this.getChild(0).getCumulativeVars());
    }
    
    // A variable active graph (type 0) adds the graph name to the defined variables.
    if ((this.activeGraph != null) && (this.activeGraph.type == 0))
    {
      vars.add(activeGraph.name);
    }
    
    return vars;
  }
  
  private void validateSelectExpressions() throws RDFException {
    // With an aggregate or GROUP BY, a select expression that has no aggregate and no boolean
    // special node may use only GROUP BY variables, and a plain variable must itself be one. For
    // example, SELECT ?x (COUNT(?y) AS ?c) with GROUP BY ?z fails with 'Variable ?x is not a GROUP
    // BY variable'.
    if (selDesc.containsAggregate() || groupByExists) {
      //check to make sure only aggregates are using the vars
      Set<String> gbyVars = solnMod.getGroupByVars();
      
      for (SelectExpression se : selDesc.getSelectExpressions()) {
        if (!se.containsAggregate() && !se.containsBooleanSpecialNode()) {
          if (se.getExpr() != null) {
            if (gbyVars != null && QueryUtils.getDistinctVars(se.getVars(), gbyVars).size() != 0) {
              throw new RDFException("Only aggregate expressions  allowed in SELECT clause");
            }
          }
          else {
            //if variable, should be from group by
            if (gbyVars == null || !gbyVars.contains(se.getVarStr())) {
              throw new RDFException("Variable ?" + se.getVarStr() + " is not a GROUP BY variable");
            }
          }
        }
      }
    }
    
    //check unbound variables in SELECT expressions
    if (selDesc.containsExpression()) {
      // Expressions are checked in list order against the child's variables plus earlier aliases.
      // So (?a+1 AS ?b) (?b*2 AS ?c) passes, while the reverse order fails with 'SELECT expression
      // variable ?b is undefined'.
      Set<String> autoVars = new HashSet<String>();
      
      if (this.getNumChildren() == 1) {
        autoVars.addAll(this.getChild(0).getCumulativeVars());
      }
      
      for (SelectExpression se : selDesc.getSelectExpressions()) {
        if (se.getExpr() != null) {
          validateExpression(se, autoVars, "SELECT expression");
          autoVars.add(se.getVarStr());
        }
      }
    }
    
  }
  
  /**
   * Re-runs the select-list checks, then checks GROUP BY conditions and HAVING against the child's
   * output variables.
   */
  private void validateGrouping() throws RDFException {
    //check against select list
    validateSelectExpressions();
    
    Set<String> autoVars = new HashSet<String>();
    
    if (this.getNumChildren() == 1) {
      autoVars.addAll(this.getChild(0).getCumulativeVars());
    }
    
    //group by
    for (SelectExpression se : solnMod.getGroupByConds()) {
      // Every GROUP BY condition is checked against the same scope, and no GROUP BY alias is added
      // to it, so one condition cannot use another's alias.
      validateExpression(se, autoVars, "GROUP BY");
    }
        
    if (havingExist) {
      Filter hf = solnMod.getHavingConds();
      // The GROUP BY membership test on HAVING variables is skipped when the filter tree has a
      // node of type 89 or -1, or a user-defined or spatial aggregate. The check that the child
      // defines every HAVING variable runs regardless.
      Set<String> vars = hf.getVars();
      
      //skip the GROUP BY check for these node types and for user defined or spatial aggregates
      if (!OptimizerUtils.containsNodeType(hf.getFilterTree(), 89) && 
          !OptimizerUtils.containsUserDefinedOrSpatialAggregate(hf.getFilterTree()) &&
          !OptimizerUtils.containsNodeType(hf.getFilterTree(), -1)) {
      
        //non-aggregate variables
        Set<String> gbyVars = solnMod.getGroupByVars();
        
        for (String v : vars) {
          if (!gbyVars.contains(v)) {
            throw new RDFException("HAVING variable ?" + v + " is not a GROUP BY variable");
          }
        }
      }
      
      for (String v : vars) {
        if (!autoVars.contains(v)) {
          throw new RDFException("HAVING variable ?" + v + " is undefined");
        }
      }
    }
    
  }
  
  /**
   * Every variable the expression reads must be in scope. An aliased expression may not reuse a
   * name already in scope ('Alias ?x is already defined'), while a plain variable entry must
   * already be in scope; a null name skips both checks.
   */
  private void validateExpression(SelectExpression se, Set<String> inScopeVars, String clause) throws RDFException {
    for (String var : se.getVars()) {
      if (!inScopeVars.contains(var)) {
        throw new RDFException(clause + " variable ?" + var + " is undefined");
      }
    }  
    
    String sv = se.getVarStr();
          
    if (se.getExpr() != null) {
      if (sv != null && inScopeVars.contains(sv)) {
        throw new RDFException("Alias ?" + sv + " is already defined");
      }
    }
    else {
      if (sv != null && !inScopeVars.contains(sv)) {
        throw new RDFException(clause + " variable ?" + sv + " is undefined");
      }
    }
  }

  /**
   * Only child 0 is consulted. A child variable is pushed when this node needs it inline and it is
   * a push candidate or lexical variable; pushedVars only grows here.
   */
  private void extractVarsToPush(Set<String> inlineVars) {
    if (this.getNumChildren() > 0) {
      Set<String> childVars = this.getChild(0).getCumulativeVars();                            //only a single child exists
      
      if (childVars.size() > 0) {
        Set<String> curPushCs = new HashSet<String>();
        curPushCs.addAll(this.getPushCandidates());
        
        curPushCs.addAll(this.getAllLexVars());
        
        for (String v : childVars) {
          if (inlineVars.contains(v) && curPushCs.contains(v)) {
            pushedVars.add(v);
          }
        }
      }
    }
  }
  
  /**
   * Build the per-variable column projection vectors and the set of top projected variables.
   */
  private void buildVarProjVectors() {
    //number of columns per variable
    int numColumns = 8;
    // idx is the one column slot that does not by itself make a variable count as projected: the
    // ID slot 1 normally, or slot 0 in the two-column layout.
    int idx = 1;
    
    // plusRDFTerms takes precedence over rdfTermsOnly: 9 columns against 2, with 8 as the default.
    if (this.plusRDFTerms) {
      numColumns = 9;
    }
    else if (this.rdfTermsOnly) {
      numColumns = 2;
      idx = 0;
    }
    
    // maxPID bounds the flat positions: any pID at or above numColumns × numVars lies past the
    // last variable and is ignored.
    int numVars = this.selDesc.getSelectList().size();
    int maxPID = numColumns * numVars;
    
    varProjVectors = new int[numVars][numColumns];
    topProjVars = new HashSet<String>();
    
    //clear all vectors
    for (int i = 0; i < numVars; i++) {
        for (int j = 0; j < numColumns; j++) {
          varProjVectors[i][j] = 0;
        }
    }
    
    if (this.selDesc.getIsTopSelect()) {
      // Graph-property queries request every slot except idx and the last one, for every select
      // variable.
      if (ctx.isPGQuery) {
        for (int i = 0; i < numVars; i++) {
          for (int j = 0; j < numColumns-1; j++) {
            if (j != idx) {
              varProjVectors[i][j] = 1;
              topProjVars.add(this.selDesc.getSelectList().get(i));
            }
          }
        }
      } else {
        // Each pID is a flat position: pID / numColumns picks the select-list variable and pID %
        // numColumns the column. With 8 columns, pID 19 marks variable 2, column 3, and since 3 is
        // not idx the variable joins topProjVars; pID 17 marks only variable 2's ID slot and adds
        // nothing.
        for (int i = 0; i < ctx.pIDs.length; i++) {
          int pID = ctx.pIDs[i];
  
          if (pID < maxPID) {
            varProjVectors[pID / numColumns][pID % numColumns] = 1;
            if (pID % numColumns != idx) {
              topProjVars.add(this.selDesc.getSelectList().get(pID / numColumns));
            }
          }
        }
      }
    }
    else {
      // A nested select projects whatever its parent asked of it through addProjectVars.
      topProjVars.addAll(this.getProjectVars());
    }
  }
  
  @Override
  protected String buildFinalValueJoinHint(Collection<String> val_inlineViews)
  {
    StringBuffer buff = new StringBuffer("");
    
    if (this.selDesc.getIsTopSelect()) {
      if ((!ctx.disableNoMerge && ((ctx.contextFlags & 8) == 0)) || ctx.enableNoMerge) {
        buff.append(TranslateEngine.DEFAULT_Q_HINT);
      }
      else if ((ctx.contextFlags & 8) > 0) {
        buff.append("MERGE(R)");
      }
      
      if (!ctx.disableNoSwap) {
        buff.append(" ").append(TranslateEngine.NO_SWAP_HINT);
      }
      
      //append FS hint for JENA
      if (ctx.jenaFSHint != null) {
        buff.append(ctx.jenaFSHint);
      }
    }
    else {
      if (ctx.enableSubNoMerge) {
        buff.append(TranslateEngine.DEFAULT_Q_HINT);
      }
      else if ((ctx.contextFlags & 8) > 0) {
        buff.append("MERGE(R)");
      }
      
      if (ctx.enableSubNoSwap) {
        buff.append(" ").append(TranslateEngine.NO_SWAP_HINT);
      }
    }
    
    // For each value-join view, R is named first in a LEADING list and the view is kept from
    // swapping join inputs. Views V1 and V2 give ' LEADING(R V1 V2) NO_SWAP_JOIN_INPUTS(V1)
    // NO_SWAP_JOIN_INPUTS(V2)'.
    if (!ctx.disableValueNoSwap && !val_inlineViews.isEmpty()) {
      StringBuffer leading = new StringBuffer(" LEADING(R");
      StringBuffer noswap = new StringBuffer("");
     
      for (String v : val_inlineViews) {
        leading.append(" ").append(v);
        noswap.append(" NO_SWAP_JOIN_INPUTS(").append(v).append(")");
      }
      
      leading.append(")");
      buff.append(leading).append(noswap);
    }
    
    if (!val_inlineViews.isEmpty()) {
      // A join-method hint is added when bit 1 or 2 of ctx.finalValJoinFlag is set, or when
      // nodeSelectivity is 0 and both automatic hint flags are on. Bit 1 chooses hash join and
      // wins over bit 2, which chooses nested loops; the automatic case uses hash join.
      if (((ctx.finalValJoinFlag & 1) > 0) ||
          ((ctx.finalValJoinFlag & 2) > 0) ||
          ((nodeSelectivity == 0) && ctx.useAutoHints && ctx.useAutoValueHints)) {    //if we do not know any selective filter
        String methodHint = "";
        
        //join method
        if ((ctx.finalValJoinFlag & 1) > 0) {
          methodHint = " USE_HASH";
        }
        else if ((ctx.finalValJoinFlag & 2) > 0) {
          methodHint = " USE_NL";
        }
        else {
          methodHint = " USE_HASH";
        }
                
        buff.append(" ").append(methodHint).append("(");
      
        for (String v : val_inlineViews) {
          buff.append(v).append(" ");          
        }
        
        buff.append(")");
      }
    }
    
    if (!val_inlineViews.isEmpty()) {
      // Bit 4 of ctx.finalValJoinFlag adds a NO_INDEX hint for each view.
      if ((ctx.finalValJoinFlag & 4) > 0) {
        for (String v : val_inlineViews) {
          buff.append(" NO_INDEX("+v+")");
        }
      }
    }
    
    if (buff.length() > 0) {
      buff.insert(0, "/*+ ");
      buff.append(" */");
    }
    
    return buff.toString();
  }
  
  /**
   * Used to create the value table for the final result.
   * 
   * @param projVars variables value-joined from inline views
   * @param inlineExpMap inline variables that has already been translated to SQL
   * @return SQL of the final SELECT
   */
  private String buildFinalSelect(Set<String> projVars, Map<String, List<String>> inlineExpMap) throws SQLException {
    String pos;
    StringBuffer builder = new StringBuffer("");
    boolean addComma = false;
    
    // Passed to buildTopSelectForVar as its isTopSelect argument; it is true only for the top
    // select and only while ctx.vcTerms is off.
    boolean fromVITView = this.selDesc.getIsTopSelect();
    
    if (ctx.vcTerms) {
      fromVITView = false;
    }
    
    List<String> selectList = new ArrayList<String>();
    selectList.addAll(this.selDesc.getSelectList());
    
    //for graph variable, add if its known value
    if (graphQuery && (this.activeGraph.type == 0)) {
      // A variable graph name is projected too, upper-cased and unmasked under unmaskGraph, unless
      // the select list already holds it.
      String g = this.activeGraph.name.toUpperCase();
      
      if (unmaskGraph) {
        g = QueryUtils.unMaskVar(g);
      }
      
      if (!selectList.contains(g)) {
        selectList.add(g);
      }
    }
    
    // numCols is the slot read as the term flag: 1 when the top select produces only RDF terms,
    // otherwise 8.
    boolean rdfTermsOnly_simplePGQuery = rdfTermsOnly && (this.selDesc.getIsTopSelect());
    
    int numCols = 8;
    
    if (rdfTermsOnly_simplePGQuery) {
      numCols = 1;
    }
    
    Set<String> lexVars = this.getAllLexVars();
    
    for (int v = 0; v < selectList.size(); v++) {
      String var = selectList.get(v);
      
      if (!this.isGeneratedVar(var)) {
        boolean issueConcept = rdfTermsOnly || plusRDFTerms;
        boolean isLexVar = lexVars.contains(var);
        
        if (addComma) {
          builder.append(",\n");
        }
        
        // Each variable falls into one of three cases. A defined, projected variable gets its
        // mask-selected columns. A defined variable that is not projected gets just its ID with a
        // NULL term. An undefined variable gets NULL columns, plus a NULL term when terms are
        // issued or a nested select needs a lexical value.
        if (this.definedVars.contains(var)) {
          if (this.topProjVars.contains(var)) {  //IF PROJECTED
            int[] pIDVec;
            
            // Nested selects take every column and issue a term only for lexical variables.
            // Graph-property top selects take every column. Other top selects use the variable's
            // varProjVectors row.
            if (!this.selDesc.getIsTopSelect()) {
              pIDVec = ALL_COLUMN_VEC;
              issueConcept = isLexVar;
            }
            else if (ctx.isPGQuery) {
              pIDVec = ALL_COLUMN_VEC;
            } else {
              pIDVec = varProjVectors[v];
            }
            
            // The term is emitted as NULL (issueConcept2) when terms are issued but the mask's
            // term slot is 0, so a term is computed only when requested. pIDVec[numCols] is read
            // only when issueConcept is true.
            builder.append(buildTopSelectForVar("R", var, inlineExpMap, projVars, rdfTermsOnly_simplePGQuery, pIDVec, issueConcept, issueConcept && pIDVec[numCols] == 0, fromVITView, isLexVar, false, "", "", false, ctx.hashVids));
          }
          else {                                                                 //IF NOT PROJECTED    
            builder.append(buildTopSelectForVar("R", var, inlineExpMap, projVars, rdfTermsOnly_simplePGQuery, ID_ONLY_VEC, issueConcept, true, fromVITView, isLexVar, false, "", "", false, ctx.hashVids));
          }
        }
        else {                     //ELSE undefined = print NULL
          builder.append(buildNullSelectForVar(var, rdfTermsOnly_simplePGQuery, issueConcept || (isLexVar && !this.selDesc.getIsTopSelect())));
        }
        
        addComma = true;
      }
    }
    
    //insert SEM$ROWNUM
    if (this.selDesc.getIsTopSelect() || isWrappedSelect()) {
      // SEM$ROWNUM is added for the top select or a wrapped nested select. It is the constant 1 by
      // default, ROWNUM under ctx.disableRowNumOpt, and R.SEM$ROWNUM when rows were already
      // numbered or this wrapper select must pass its child's numbering through.
      pos = "1";
      
      if (ctx.disableRowNumOpt) {
        pos = "ROWNUM";
      }
      
      if (rowNumProjected || isWrapperSelect()) {
        pos = "R.SEM$ROWNUM";
      }
      
      if (addComma) {
        builder.append(",\n");
      }
      
      builder.append(pos).append(" AS SEM$ROWNUM");
    }
       
    // An empty list becomes NULL, so the SELECT list is never empty.
    if (builder.length() == 0) {
      builder.append("NULL");
    }
    
    return builder.toString();
  }
  
  /**
   * Order by workaround: need to have SEM$ROWNUM in the output when JENA puts the wrapper.
   * @return
   */
  private boolean isWrapperSelect() {
    // Applies only under ctx.jenaOrderByWorkaround. It is true for a top select that just wraps
    // one nested SelectSPARQLTreeNode and has no modifiers, aggregates or expressions of its own,
    // so it passes the nested numbering through instead of creating one.
    if (!this.ctx.jenaOrderByWorkaround) {
      return false;
    }
    
    boolean res = false;
    
    if (this.selDesc.getIsTopSelect() && 
        (getNumChildren() == 1) && (getChild(0) instanceof SelectSPARQLTreeNode) &&
        !distinctExists && !orderByExists && !limitExists && !offsetExists && !groupByExists && !havingExist && !this.aggregateExist &&
        !this.selDesc.containsExpression()) {
      res = true;
    }
    
    return res;
  }
  
  /**
   * Order by workaround: need to have SEM$ROWNUM in the output when JENA needs a wrapper.
   * @return
   */
  private boolean isWrappedSelect() {
    // Applies only under ctx.jenaOrderByWorkaround. It is true for a nested select whose parent is
    // the root, so it outputs SEM$ROWNUM for that parent to read.
    if (!this.ctx.jenaOrderByWorkaround) {
      return false;
    }
    
    boolean res = false;
    
    if (!this.selDesc.getIsTopSelect() && (getParent() != null) && (getParent().getParent() == null)) {
      res = true;
    }
    
    return res;
  }
  
  /**
   * Merges the graph variable pair into one column set under maskGraphVar (the
   * QueryUtils.unMaskVar form of the active graph name). When both are defined but only one is
   * pushed, the other is value-joined so both carry full columns. Other defined variables pass
   * through buildValJoinSelect; buildUnMaskForVar adds the merged columns and, when the select
   * list holds maskGraphVar, an agreement condition. Afterwards joined names are pushed,
   * maskGraphVar is defined and the other name is not.
   */
  private String wrapForGraphUnMask(String sql, Set<String> defVars) throws SQLException {
    StringBuffer q = new StringBuffer("");
    
    String maskGraphVar = QueryUtils.unMaskVar(activeGraph.name);
    String unmaskGraphVar = activeGraph.name;
    Set<String> jVars = new HashSet<String>();
    
    if ((this.definedVars.contains(maskGraphVar) && this.definedVars.contains(unmaskGraphVar))) {       //If it has been defined
      if (this.pushedVars.contains(maskGraphVar) && !this.pushedVars.contains(unmaskGraphVar)) {
        jVars.add(unmaskGraphVar);
      }
      else if (!this.pushedVars.contains(maskGraphVar) && this.pushedVars.contains(unmaskGraphVar)) {
        jVars.add(maskGraphVar);
      }
    }

    Map<String, List<String>> expDetailsMap = new HashMap<String, List<String>>();
    String[] wFromStr = {""};
    String[] wWhereStr = {""};
    Map<String, String> varMaps = new HashMap<String, String>();
    SPARQLTreeNode child = this.getChild(0);
    
    if (!jVars.isEmpty() && child != null) {
      child.genOuterSelectComponents(jVars, defVars, expDetailsMap, wFromStr, wWhereStr, varMaps, this.getLobVars());        
    }
    
    String hint = buildFinalValueJoinHint(varMaps.values());
    
    boolean canon = false;
    
    if (this.selDesc.getSelectList().contains(maskGraphVar)) {
      canon = true;
    }
    
    Set<String> allLex = this.getAllLexVars();
    boolean allLexVar = (allLex.contains(maskGraphVar) || allLex.contains(unmaskGraphVar));
    
    Set<String> avoidVars = new HashSet<String>();
    avoidVars.add(maskGraphVar);
    avoidVars.add(unmaskGraphVar);
    
    // Reuses the order-by numbering when it exists; otherwise rows are numbered here.
    String sem$rowNum = "ROWNUM";
    
    if (this.rowNumProjected) {
      sem$rowNum = "SEM$ROWNUM";
    }
    
    String[] canonRDFT = {""};
    String innerSELECT = buildValJoinSelect(this.definedVars, jVars, expDetailsMap, 
                                            sem$rowNum, avoidVars, 
                                            null, null);
    
    innerSELECT += ",\n";
    
    //add unmasked vid
    innerSELECT += buildUnMaskForVar("R", maskGraphVar, expDetailsMap, jVars, allLexVar, canon, canonRDFT);
    
    q.append("SELECT ").append(hint).append(" ");
    q.append(innerSELECT).append("\n");
    q.append("FROM (\n").append(sql).append(") R").append(wFromStr[0]).append("\n");
    q.append("WHERE (1=1) ").append(wWhereStr[0]).append(canonRDFT[0]);
    
    //add to pushedVars
    this.pushedVars.addAll(jVars);
    
    if (this.pushedVars.contains(unmaskGraphVar)) {
      this.pushedVars.add(maskGraphVar);
    }
    
    //make unmasked variable defined
    this.definedVars.add(maskGraphVar);
    this.definedVars.remove(unmaskGraphVar);
    
    return q.toString();
  }
  
  /**
   * 
   * @param defVars        all defined variables.  NULL-padded if not pushed or joined.
   * @param joinVars       value-joined variables.
   * @param inlineVMap     expression components
   * @param aliasVID       expression projected as SEM$ROWNUM, or null
   * @param avoidVars      variables to skip
   * @param minVars        variables kept as values under MIN aggregation, or null
   * @param avoidRDFT      variables whose components are passed through unchanged
   * @return
   * @throws SQLException 
   */
  private String buildValJoinSelect(Set<String> defVars, Set<String> joinVars, Map<String, List<String>> inlineVMap,
                                    String aliasVID,
                                    Set<String> avoidVars,
                                    Set<String> minVars,
                                    Set<String> avoidRDFT) throws SQLException {

    // Projects each defined variable not in avoidVars, comma-separated, then SEM$ROWNUM from
    // aliasVID when given; an empty result becomes NULL. With minVars the projection sits under a
    // GROUP BY: components are wrapped in MIN, and variables outside minVars are nulled out.
    StringBuffer innerSELECT = new StringBuffer("");
    boolean addComma = false;
    boolean minMax = false;
    String valueHeadRDFT = "", valueTailRDFT = "";
    boolean lobVar = false;
    boolean valueIDExists = false;
    Set<String> curLexVars = this.getAllLexVars();
    
    if (minVars != null) {
      minMax = true;
      valueHeadRDFT = "MIN(";
      valueTailRDFT = ")";
    }
    
    //VALUE JOIN
    for (String v : defVars) {
      if (avoidVars == null || !avoidVars.contains(v)) {
        valueIDExists = false;
        
        if (minVars != null) {
          valueIDExists = minVars.contains(v);
        }
        
        boolean valueExistsOnly = false;
        
        if (avoidRDFT != null) {
          valueExistsOnly = avoidRDFT.contains(v);
        }
        
        if (addComma) {
          innerSELECT.append(",\n");
        }
        
        // A variable that is neither pushed nor joined has only its ID column. Without minVars it
        // is copied as is. With minVars, a grouping variable keeps the bare column and any other
        // variable becomes a NULL value, since it is neither grouped nor aggregated.
        if (!(this.pushedVars.contains(v) || joinVars.contains(v))) {                   //only the value ID is available
          String val = "R." + v + finalCols[1];
          
          if (!valueIDExists) {
            if (minMax) {
              val = buildNullValueForVar(1, ID_COL_IDX, CLOB_COL_IDX);
            }
            else {
              val = valueHeadRDFT + val + valueTailRDFT;
            }
          }
          
          innerSELECT.append(QueryUtils.buildAliasExpr(ctx,val, v + finalCols[1]));
        }
        else {
          // Pushed or joined variables get all columns through buildTopSelectForVar, with a term
          // added only for lexical variables and MIN passed as head and tail. avoidRDFT members
          // keep their components unchanged (noOptimizedCanon).
          lobVar = curLexVars.contains(v);
          
          innerSELECT.append(buildTopSelectForVar("R", v, inlineVMap, joinVars, false, ALL_COLUMN_VEC, lobVar, false, false, lobVar, valueIDExists, valueHeadRDFT, valueTailRDFT, valueExistsOnly, false));
        }
        
        addComma = true;
      }
    }
    
    //insert SEM$ROWNUM
    if (aliasVID != null) {
      if (addComma) {
        innerSELECT.append(",\n");
      }
      
      innerSELECT.append(aliasVID).append(" AS SEM$ROWNUM");
    }
       
    if (innerSELECT.length() == 0) {
      innerSELECT.append("NULL");
    }
    
    return innerSELECT.toString();
  }
  
  /**
   * Build the projected columns (and optionally the RDF term) for a variable.
   * @param qryAlias
   * @param var
   * @param inlineViewMap
   * @param joinVars
   * @param idOnly
   * @param pIDVec
   * @param issueConcept
   * @param issueConcept2
   * @return
   * @throws SQLException 
   */
  private String buildTopSelectForVar(String qryAlias, 
                                      String var,
                                      Map<String, List<String>> inlineViewMap,
                                      Set<String> joinVars, boolean idOnly,
                                      int[] pIDVec, boolean issueConcept, 
                                      boolean issueConcept2, boolean isTopSelect, boolean useFullCLOB,
                                      boolean valueMoreThan, String headA, String tailA,
                                      boolean noOptimizedCanon, boolean issueEncVC) throws SQLException  {
    // Emits the column list for one variable: the ID alone when idOnly, otherwise the eight
    // finalCols columns, plus the term when issueConcept is set. headA and tailA wrap columns in
    // an aggregate such as MIN, and valueMoreThan marks a variable that is grouped rather than
    // aggregated.
    int idx = 0;
    int ncol = 8;
    List<String> aliasedCols;
    String crdft;
    boolean clobExists = false;    //used for the RDF term
    boolean hasHead = false;
    String brdft;

    if (headA != null && headA.length() > 0) {
      hasHead = true;
    }
    
    if (idOnly) {
      idx = 1;
      ncol = 2;
    }
    
    StringBuffer build = new StringBuffer("");
    
    // The exact RDF term expression is built up front. It supplies the hashed ID and, under an
    // aggregate with full CLOB, the source of every component.
    crdft = buildRDFTForVar(qryAlias, var, inlineViewMap, false, false, false, true);
    
    // Value-joined variables take their columns from the child's inline-view map; all others read
    // R.<var><suffix>. With useFullCLOB and issueEncVC, the ID becomes a hash of the term.
    if (joinVars.contains(var)) {
      aliasedCols = inlineViewMap.get(var);
    }
    else {
      aliasedCols = new ArrayList<String>(8);
      
      for (int i = 0; i < 8; i++) {
        if ((i == ID_COL_IDX) && useFullCLOB && issueEncVC) {
          aliasedCols.add(QueryUtils.buildVidHash(crdft));
        }
        else {
          aliasedCols.add(qryAlias + "." + var + finalCols[i]);      
        }
      }
    }
      
    for (int i = idx; i < ncol; i++) {
      // The top select writes every column so its output layout stays fixed, with unrequested
      // columns as NULL values. Other selects write only masked-in columns.
      if ((pIDVec[i] > 0) || this.selDesc.getIsTopSelect()) {
        if (i != CLOB_COL_IDX) {
          String topVal = aliasedCols.get(i);
          
          if (!idOnly && pIDVec[i] <= 0) {
            topVal = buildNullValueForVar(i, ID_COL_IDX, CLOB_COL_IDX);
          }
          
          // Under an aggregate head, an ungrouped variable becomes NULL. A grouped variable with
          // full CLOB gets a NULL ID and each other component derived from the term by
          // COMPONENT_FUNCS. Otherwise the column is wrapped as head+column+tail, but a grouped
          // variable's ID stays bare unless useFullCLOB is set. noOptimizedCanon skips all of
          // this.
          if (!noOptimizedCanon && (!valueMoreThan || useFullCLOB || i != ID_COL_IDX)) {
            if (hasHead && !valueMoreThan) {
              topVal = buildNullValueForVar(i, ID_COL_IDX, CLOB_COL_IDX);
            }
            else if (useFullCLOB && hasHead) {
              if (i == ID_COL_IDX) {
                topVal = "NULL";
              }
              else {
                topVal = COMPONENT_FUNCS[i] + "(" + crdft + ")";
              }
            }
            else {
              topVal = headA + topVal + tailA;
            }
          }
          
          QueryUtils.appendToList(build, QueryUtils.buildAliasExpr(ctx,topVal, var + finalCols[i]), ", ", "");
        }
        else if (!idOnly) {
          // The CLOB column defaults to a NULL value and is copied when requested. Under an
          // aggregate head it is rebuilt by buildSubQForCLOB from the ID and MIN of the prefix,
          // for a grouped variable when ctx.clobAggSupport is on; otherwise it is nulled.
          String topVal = buildNullValueForVar(i, ID_COL_IDX, CLOB_COL_IDX);
          
          if (pIDVec[i] > 0) {
            topVal = aliasedCols.get(CLOB_COL_IDX);
            
            if (!headA.equals("") && !noOptimizedCanon) {
              clobExists = true;
              
              if (valueMoreThan && !useFullCLOB && ctx.clobAggSupport) {
                String id = aliasedCols.get(ID_COL_IDX);
                String pr = aliasedCols.get(PREFIX_COL_IDX);
                
                if (!valueMoreThan || useFullCLOB) {
                  id = headA + id + tailA;
                }
                
                topVal = buildSubQForCLOB(var, id, headA + pr + tailA);
              }
              else {
                topVal = buildNullValueForVar(i, ID_COL_IDX, CLOB_COL_IDX);
              }
            }
          }
                    
          QueryUtils.appendToList(build, QueryUtils.buildAliasExpr(ctx,topVal, var + finalCols[i]), ", ", "");
        }
      }
    }
    
    // The term comes after the columns. It is NULL under issueConcept2; otherwise it takes the
    // canonical form for grouped values unless ctx.useExactForExpr is set, else the exact form,
    // with the same head handling as the columns.
    if (issueConcept) {
      build.append(",\n");
      
      //generate RDF term for the current column
      if (issueConcept2) {
        build.append(buildNullRDFTForVar(var));
      }
      else {
        if (valueMoreThan && !ctx.useExactForExpr) {
          brdft = buildCanonRDFTForVar("R", var, inlineViewMap, isTopSelect, !this.pushedVars.contains(var), clobExists, useFullCLOB); 
        }
        else {
          brdft = buildRDFTForVar("R", var, inlineViewMap, isTopSelect, !this.pushedVars.contains(var), clobExists, useFullCLOB); 
        }
        
        if (!noOptimizedCanon && (!valueMoreThan || !useFullCLOB)) {
          if (hasHead && !valueMoreThan) {
            brdft = "NULL";
          }
          else {
            brdft = headA + brdft + tailA;
          }
        }
        
        build.append(QueryUtils.buildAliasExpr(ctx,brdft, var + term_alias));
      }
    }
    
    return build.toString();
  }
  
  /**
   * Builds merged columns for the graph pair: mCols from maskVar, uCols from the name that
   * QueryUtils.maskVar gives. When neither is pushed, only the ID column (slot 1) is emitted;
   * otherwise slots 0 to 7 plus the term in slot 8. Under issueConcept each output is
   * COALESCE(mask, other); otherwise it is the other name's value alone.
   */
  private String buildUnMaskForVar(String qryAlias, 
                                   String maskVar,
                                   Map<String, List<String>> inlineViewMap,
                                   Set<String> joinVars, boolean lexVar, boolean issueConcept,
                                   String[] jVarStat) throws SQLException  {
    StringBuffer build = new StringBuffer("");

    String unMaskVar = QueryUtils.maskVar(maskVar).name;
    boolean unDef = this.definedVars.contains(maskVar);
    List<String> mCols = null;
    List<String> uCols = null;
    
    if (!this.pushedVars.contains(maskVar) && !this.pushedVars.contains(unMaskVar)) {
      mCols = new ArrayList<String>(9);
      uCols = new ArrayList<String>(9);
      
      for (int i = 0; i < 9; i++) {
        if (i == ID_COL_IDX) {
          if (unDef) {
            mCols.add(qryAlias + "." + maskVar + finalCols[i]);
          }
          else {
            // An undefined maskVar contributes a typed NULL ID, so COALESCE falls back to the
            // other column.
            mCols.add("TO_NUMBER(NULL)");
          }
          
          uCols.add(qryAlias + "." + unMaskVar + finalCols[i]);
        }
        else {
          mCols.add("NULL");
          uCols.add("NULL");
        }
      }
    }
    else {
      if (joinVars.contains(maskVar)) {
        mCols = inlineViewMap.get(maskVar);
      }
      else {
        mCols = new ArrayList<String>(9);
  
        for (int i = 0; i < 8; i++) {
          if (unDef) {
            mCols.add(qryAlias + "." + maskVar + finalCols[i]);      
          }
          else {
            if (i == ID_COL_IDX) {
              mCols.add("TO_NUMBER(NULL)");
            }
            else  {
              mCols.add("NULL");
            }
          }
        }
      }
      
      mCols.add(buildRDFTForVar(qryAlias, maskVar, inlineViewMap, false, joinVars.contains(maskVar), false, false));
      
      if (joinVars.contains(unMaskVar)) {
        uCols = inlineViewMap.get(unMaskVar);
      }
      else  {
        uCols = new ArrayList<String>(9);
        
        for (int i = 0; i < 8; i++) {
          uCols.add(qryAlias + "." + unMaskVar + finalCols[i]); 
        }
      }
      uCols.add(buildRDFTForVar(qryAlias, unMaskVar, inlineViewMap, false, joinVars.contains(unMaskVar), false, false));
    }
    
    //for lexical values, use unbound ID value
    if (lexVar) {
      // For lexical variables both IDs are nulled, so the agreement check below compares terms
      // instead.
      mCols.remove(ID_COL_IDX);
      mCols.add(ID_COL_IDX, "TO_NUMBER(NULL)");
      
      uCols.remove(ID_COL_IDX);
      uCols.add(ID_COL_IDX, "TO_NUMBER(NULL)");
    }
    
    String alt;
    
    int MIN = 0;
    int MAX = 8;
    
    if (!this.pushedVars.contains(maskVar) && !this.pushedVars.contains(unMaskVar)) {
      MIN = 1;
      MAX = 2;
    }
    
    //vp columns
    for (int i = MIN; i < MAX; i++) {
      if (issueConcept) {
        alt = "COALESCE(" + mCols.get(i) + "," + uCols.get(i) + ")";
      }
      else {
        alt = uCols.get(i);
      }
        
      QueryUtils.appendToList(build, QueryUtils.buildAliasExpr(ctx,alt, maskVar + finalCols[i]), ", ", "");
    }
        
    //rdf text
    if (lexVar) {
      if (issueConcept) {
        alt = "COALESCE(" + mCols.get(8) + "," + uCols.get(8) + ")";
      }
      else {
        alt = uCols.get(8);
      }

      QueryUtils.appendToList(build, QueryUtils.buildAliasExpr(ctx,alt, maskVar + term_alias), ", ", "");
    }
        
    //generate join condition
    if (issueConcept) {
      // The condition keeps a row when the two sides agree or one side is missing. With IDs u=5
      // and m=NULL both sides give 5; u=5 and m=7 give 5 = 7, which drops the row; two NULLs give
      // 0 = 0. Terms use 'RDF$NULL' as the fallback value.
      int k = 1;
      String nullVal = "0";
      
      if (lexVar) {
        k = 8;
        nullVal = "'RDF$NULL'";
      }
      
      jVarStat[0] = "AND (COALESCE(" + uCols.get(k) + "," + mCols.get(k) + "," + nullVal + ") = COALESCE(" + mCols.get(k) + "," + uCols.get(k) + "," + nullVal + "))";
    }
    
    return build.toString();
  }
  
  
  /**
   * Fills an undefined variable with a NULL value in each column (the ID alone when idOnly) so its
   * column names still exist for outer queries, plus a NULL term when issueEncVC is set.
   */
  private String buildNullSelectForVar(String var, boolean idOnly, boolean issueEncVC) {
    StringBuffer build = new StringBuffer("");
    
    int idx = 0;
    int ncol = 8;
    
    if (idOnly) {
      idx = 1;
      ncol = 2;
    }
    
    for (int i = idx; i < ncol; i++) {
      String nVal = buildNullValueForVar(i, ID_COL_IDX, CLOB_COL_IDX);
      QueryUtils.appendToList(build, QueryUtils.buildAliasExpr(ctx, nVal, var + finalCols[i]), ", ", "");
    }
    
    if (issueEncVC) {
      build.append(",\n");
      build.append(buildNullRDFTForVar(var));
    }
    
    return build.toString();
  }
  
  /**
   * The term column of a variable projected as NULL.
   */
  private String buildNullRDFTForVar(String var) {
    return QueryUtils.buildAliasExpr(ctx, "NULL", var + term_alias);
  }
  
  /**
   * Build the projection of all defined variables from the wrapped view.
   * 
   * @param minVars variables kept under MIN aggregation, or null
   * @param aliasVID expression projected as SEM$ROWNUM, or null
   * @param avoidVars variables projected as NULL
   * @return
   * @throws SQLException 
   */
  private String buildWrapperSelect(Set<String> minVars, String aliasVID, Set<String> avoidVars) throws SQLException {
    // Uses the varProjColumns layout (ID 0, prefix 3, CLOB 7, term 8). A variable that is not
    // pushed has only its ID; a pushed one has 8 columns, and a pushed lexical one 9 including the
    // term.
    StringBuffer build = new StringBuffer("");
    
    int var;
    String headX = "";
    String tailX = "";
    
    if (minVars != null) {
      headX = "MIN(";
      tailX = ")";
    }
    
    Set<String> allLexVars = this.getAllLexVars();
    
    int id_col_idx = 0;
    int clob_col_idx = 7;
    int prefix_col_idx = 3;
    int termIdx;
    
    //VALUE JOIN
    for (String v : definedVars) {
      var = 1;
      termIdx = 0;
      
      // termIdx is the column a DISTINCT groups on: the term for pushed lexical variables,
      // otherwise the ID. This matches the GROUP BY that wrapForSPARQLDistinct writes.
      if (allLexVars.contains(v) && pushedVars.contains(v)) {
        var = 9;
        termIdx = 8;
      }
      else if (pushedVars.contains(v)) {
        var = 8;
      }
      
      for (int i = 0; i < var; i++) {
        String val = "R." + v + varProjColumns[i];
        
        if (i != clob_col_idx) {
          // With minVars, variables outside it become NULL. For a member, the grouped column stays
          // bare, and the other columns become MIN(...) or, for a lexical member, are derived from
          // the term by COMPONENT_FUNCS_VPROJ with the ID nulled. DISTINCT ?x, with ?x pushed and
          // not lexical, keeps R.x's ID bare and takes MIN of its other columns.
          if (minVars != null && (i != termIdx || !minVars.contains(v))) {
            if (!minVars.contains(v)) {
              val = buildNullValueForVar(i, id_col_idx, clob_col_idx);
            }
            else if (allLexVars.contains(v) && (headX != null) && (headX.length() > 0)) {
              if (i == id_col_idx) {
                val = buildNullValueForVar(i, id_col_idx, clob_col_idx);
              }
              else {
                val = COMPONENT_FUNCS_VPROJ[i] + "(R." + v + varProjColumns[8] + ")";
              }
            }
            else {
              val = headX + val + tailX;
            }
          }
        }
        else if (!headX.equals("")) {
          //CLOB column
          if (termIdx == id_col_idx && minVars.contains(v)) {
            // Under MIN, the CLOB column is rebuilt only for an ID-grouped member, by
            // buildSubQForCLOB from its ID and MIN of its prefix; in every other case it is NULL.
            val = buildSubQForCLOB(v, "R." + v + varProjColumns[id_col_idx], headX + "R." + v + varProjColumns[prefix_col_idx] + tailX);
          }
          else {
            val = buildNullValueForVar(i, id_col_idx, clob_col_idx);
          }
        }
        
        QueryUtils.appendToList(build, QueryUtils.buildAliasExpr(ctx,val, v + varProjColumns[i]), ", ", "");
      }
    }
    
    // avoidVars get a NULL ID column so that later GROUP BY clauses and projections can name them.
    if (avoidVars != null) {
      for (String v : avoidVars) {
        QueryUtils.appendToList(build, QueryUtils.buildAliasExpr(ctx,buildNullValueForVar(0, id_col_idx, clob_col_idx), v + varProjColumns[0]), ", ", "");
      }
    }
        
    //insert SEM$ROWNUM
    if (aliasVID != null) {
      // Under grouping the row number becomes MIN(aliasVID), the earliest position among the
      // merged rows.
      QueryUtils.appendToList(build, headX + aliasVID + tailX + " AS SEM$ROWNUM", ", ", "");
    }
       
    if (build.length() == 0) {
      build.append("NULL");
    }
    
    return build.toString();
  }
  
  /**
   * Restores order after DISTINCT has grouped the rows: the inner query sorts by the surviving row
   * numbers and the outer one renumbers with ROWNUM. Surviving numbers 1, 4, 9 become 1, 2, 3, so
   * OFFSET 1 skips exactly one distinct row.
   */
  private String wrapForReSort(String sql) throws SQLException {
    StringBuffer q = new StringBuffer("");
    
    //just move ROWNUM to the outside of the parents
    String outerSelect = buildWrapperSelect(null, "ROWNUM", null);
    String innerSelect = buildWrapperSelect(null, null, null);
    
    q.append("SELECT ").append(outerSelect).append("\n");
    q.append("FROM (\n");
    q.append("SELECT ").append(innerSelect).append("\n");
    q.append("FROM (").append(sql).append(") R\n");
    q.append("ORDER BY R.SEM$ROWNUM) R");
    
    return q.toString();
  }

  /**
   * Wraps previousSqlTxt in one GROUP BY query. It may first outer-join the child, then
   * value-joins what the expressions, GROUP BY and HAVING need, serializes each select expression
   * and builds GROUP BY and HAVING. It then validates and may add decomposition levels. Finally it
   * resets definedVars to the grouped variables and select list, so later wrappers see only those.
   */
  private String wrapForGrouping(String previousSqlTxt, Set<String> defBoundVars) throws RDFException, SQLException {
    StringBuffer sql;
    StringBuffer q = new StringBuffer("");
    String childQuery = previousSqlTxt;
    
    // With a variable graph, the graph variable joins the GROUP BY, so groups form per graph.
    boolean merge = (graphQuery && (this.activeGraph.type == 0));
    
    // For an unmasked graph with an aggregate, the child is left-outer-joined to the
    // distinct-graphs query on the graph ID, or its term when lexical, so every graph yields a
    // group even without matching child rows. Only the graph variable, if it was bound before,
    // stays definitely bound.
    if (graphQuery && unmaskGraph && this.selDesc.containsAggregate()) {       //unmasking for aggregate
      sql = new StringBuffer("");
      String grapgVar = this.activeGraph.name;
      String vidVar = grapgVar+vid_alias;
      
      if (this.getAllLexVars().contains(grapgVar)) {
        vidVar = this.activeGraph.name+term_alias;
      }
      
      String formatedDGSelect = buildWrapperSelect(null, null, null);
      
      //take the graph variable from the distinct graph query
      String modifiedDGSPARQL = grapgVar.replace("$","\\$");
            
      // Rewrites R.<graph> followed by '$', whitespace or a comma to DG.<graph>, so the graph
      // column comes from the outer side. '$' in the name is escaped for the regex, and $1
      // restores the character that followed.
      formatedDGSelect = formatedDGSelect.replaceAll("R\\."+modifiedDGSPARQL+"(\\$|\\s|,)", "DG."+modifiedDGSPARQL+"$1");
      
      String dgSql = this.myBGP.distinctGraphsQuery(grapgVar, pushedVars.contains(grapgVar));
      
      sql.append("SELECT ").append(formatedDGSelect).append("\n");
      sql.append("FROM (").append(dgSql).append(") DG\n");
      sql.append("LEFT OUTER JOIN\n");
      sql.append("(").append(childQuery).append(") R\n");
      sql.append("ON (").append("DG.").append(vidVar);
      sql.append("=R.").append(vidVar).append(")");
      
      childQuery = sql.toString();
      
      if (defBoundVars.contains(this.activeGraph.name)) {
        defBoundVars.clear();
        defBoundVars.add(this.activeGraph.name);
      }
      else {
        defBoundVars.clear();
      }
    }
    else if (selDesc.containsAggregate() && ctx.strictAggCard) {         //NULL generating JOIN
      sql = new StringBuffer("");
      
      sql.append("SELECT GB.*\n");
      sql.append("FROM (SELECT 1 FROM DUAL) DG").append("\n");
      sql.append("LEFT OUTER JOIN\n");
      sql.append("(").append(childQuery).append(") GB\n");
      sql.append("ON (1=1)");
      
      childQuery = sql.toString();
      defBoundVars.clear();
    }
    
    Set<String> joinVars = new HashSet<String>();
    
    // Each expression is prepared with the current scope and bound set before its join variables
    // are read; those that are defined and not pushed are value-joined.
    for (SelectExpression se : selDesc.getSelectExpressions()) {
      if (this.ctx.allowUnDefVarsInExpr) {
        se.processUnDefVars(this.definedVars);
      }
      
      se.setInScopeVars(definedVars);
      se.setDefBoundVars(defBoundVars);
      se.prepareExpression();
            
      for (String v : se.getJoinVars()) {
        if (!this.pushedVars.contains(v) && this.definedVars.contains(v)) {
          joinVars.add(v);
        }
      }
    }
    
    if (groupByExists || havingExist) {
       if (this.ctx.allowUnDefVarsInExpr) {
         solnMod.processUnDefVarsForGroupBy(this.definedVars);
       }
    }
    
    //group by variables should be value-joined as well
    if (groupByExists || merge) {
      Set<String> gbJoinVars = solnMod.getAllGroupByJoinVars();
      
      if (merge && this.getAllLexVars().contains(this.activeGraph.name)) {
        gbJoinVars.add(this.activeGraph.name);
      }
      
      for (String v : gbJoinVars) {
        if (!this.pushedVars.contains(v) && this.definedVars.contains(v)) {
          joinVars.add(v);
        }
      }
    }
    
    if (havingExist) {
      Filter filter = solnMod.getHavingConds();
      
      for (String v : filter.getfJoinVars()) {
        if (!this.pushedVars.contains(v) && this.definedVars.contains(v)) {
          joinVars.add(v);
        }
      }
    }
    
    Map<String, List<String>> inlineViewMap = new HashMap<String, List<String>>();
    Map<String, String> vdbHintMap = new HashMap<String, String>();
    Map<String, String> varMap = new HashMap<String, String>();
    String[] wFromStr = {""};
    String[] wWhereStr = {""};
    
    if (!joinVars.isEmpty() && this.getNumChildren() > 0) {
      //value join
      this.getChild(0).genOuterSelectComponents(joinVars, defBoundVars, inlineViewMap, wFromStr, wWhereStr, vdbHintMap, this.getLobVars());        
    }
    
    //start inline view and projection to next level
    String hint = buildFinalValueJoinHint(vdbHintMap.values());
    
    //PROJECT ALREADY COMPUTED EXPRESSIONS
    for (String v : pushedVars) {
      // Filled only after the hint was built, so the hint names just the value-join views.
      // vdbHintMap maps pushed variables, and varMap maps every defined variable to its ID column,
      // joined ones overridden by the inline view's ID (slot 1); expressions are serialized
      // against both maps.
      vdbHintMap.put(v, "R." + v);
    }
    
    //PROJECT VALUE JOIN VARS
    for (String v : definedVars) {
      varMap.put(v, "R." + v + vid_alias);
    }
    
    //OVERRIDE: PROJECT VALUE JOIN VARS
    for (String v: joinVars) {
      varMap.put(v, inlineViewMap.get(v).get(1));
    }
    
    // gbyVars is the grouped set handed to the serializers and to buildValJoinSelect; a variable
    // graph is added to it.
    Set<String> gbyVars = solnMod.getGroupByVars();
    
    if (merge) {
      gbyVars.add(this.activeGraph.name);
    }
    
    Map<String, Integer> exprTypeMap = new HashMap<String, Integer>();
    Map<String, List<String>> inlineExpMap = new HashMap<String, List<String>>();
    Map<String, SelectExpression> serializedSEMap = new HashMap<String, SelectExpression>();
    
    //if the expression results should be decomposed afterwards
    boolean calcCLOBClause = false;
    
    // calcCLOBClause turns on for any expression when ctx.useExactForExpr is off, or for a
    // lexical-valued expression whose type is neither 4 nor 12. It triggers the decomposition
    // levels of wrapForSRTdecomp.
    for (SelectExpression se : selDesc.getSelectExpressions()) {
      if (!this.ctx.useExactForExpr) 
      { 
        calcCLOBClause = true;
      }
      
      if (se.getExpr() != null) {
        Filter f = se.getExpr();
        int type = Filter.getNodeRetType(f.getFilterTree(), ctx.funcTypeMap,this.ctx);
        
        exprTypeMap.put(se.getVarStr(), type);
        
        if ((type != 4) && (type != 12) && se.returnsLexValue()) {
          calcCLOBClause = true;
        }
        
        if (se.isBindSpecialCase()) {
          f = se.getBindVarExpr();
        }
        
        //for aggregate, inline the outer query's components
        f.setSQLGenCtx(this.ctx);
        
        String varExpr = "R." + se.getVarStr() + srt_alias;
        String[] serializedSE = f.toSelectExprSQL(varExpr, vdbHintMap, varMap, ctx.funcTypeMap, ctx.funcHandMap, gbyVars);
        
        // expList has 12 slots. Slots 0 to 7 follow finalCols order (name, ID, prefix, suffix,
        // type, CLOB, literal type, language tag), with slot 0 formed as prefix || suffix. Slots 8
        // to 11 carry the remaining serialized parts: addSRTselection reads 9 and 10,
        // wrapForSRTdecomp reads 9 and 11.
        List<String> expList = new ArrayList<String>(12);
        
        expList.add(serializedSE[2] + " || " + serializedSE[3]);
        expList.add(serializedSE[0]);
        expList.add(serializedSE[2]);
        expList.add(serializedSE[3]);
        expList.add(serializedSE[1]);
        expList.add(serializedSE[6]);
        expList.add(serializedSE[4]);
        expList.add(serializedSE[5]);
        expList.add(serializedSE[7]);
        expList.add(serializedSE[8]);
        expList.add(serializedSE[9]);
        expList.add(serializedSE[10]);
        
        inlineExpMap.put(se.getVarStr(), expList);
        serializedSEMap.put(se.getVarStr(), se);
      }
    }
            
    //Start outer SELECT of GROUP BY
    String vdbSelect = buildValJoinSelect(definedVars, joinVars, inlineViewMap, null, inlineExpMap.keySet(), gbyVars, inlineExpMap.keySet());
    
    // vdbSelect, built just above with gbyVars as minVars, keeps grouped variables bare, nulls the
    // rest and skips expression aliases; the alias columns are appended here.
    if (inlineExpMap.size() > 0) {
      vdbSelect = addSRTselection(inlineExpMap, vdbSelect, exprTypeMap, serializedSEMap);
    }
   
    sql = new StringBuffer("");
    Set<String> allLexVars = this.getAllLexVars();
    
    // GROUP BY keys: an expression's SQL, a lexical variable's term (exact or canonical), a joined
    // variable's inline ID, or otherwise its R ID column. A variable graph is inserted as the
    // first key.
    if (groupByExists || merge) {
      sql.append("GROUP BY ");
      
      List<SelectExpression> gbyConds = this.solnMod.getGroupByConds();
      
      if (merge) {
        SelectExpression se = new SelectExpression();
        se.setVar(activeGraph);
        gbyConds.add(0, se);
      }
      
      for (SelectExpression se : gbyConds) {
        String value = "";
        if (se.getExpr() != null) {
          Filter f = se.getExpr();
          f.setSQLGenCtx(ctx);
          
          value = f.toGroupBySQL(vdbHintMap, varMap, ctx.funcTypeMap, ctx.funcHandMap);
        }
        else {
          String var = se.getVarStr();
          
          if (allLexVars.contains(var)) {
            if (ctx.useExactForExpr) {
              value = this.buildRDFTForVar("R", var, inlineViewMap, false, joinVars.contains(var), false, true);
            }
            else {
              value = this.buildCanonRDFTForVar("R", var, inlineViewMap, false, joinVars.contains(var), false, true); 
            }
          } 
          else {
            if (joinVars.contains(var)) {                //PUSHED
              value = inlineViewMap.get(var).get(1);
            }
            else {
              value = "R." + var + vid_alias;        //GROUP BY variable should not be NULL
            }
          }
        }
        
        QueryUtils.appendToList(sql, value, ", ", "GROUP BY ");
      }
      
      sql.append("\n");
    }
    
    StringBuffer havingStr = new StringBuffer("");
    
    if (havingExist)
    {
      havingStr.append(solnMod.getHavingConds().getSQLForHavingCond(vdbHintMap, varMap, ctx.funcTypeMap, ctx.funcHandMap, gbyVars));
      havingStr.append("\n");
    }
    
    //final check 
    validateGrouping();
        
    //declare all grouping variables defined
    pushedVars.addAll(joinVars);
        
    //FROM
    q.append("SELECT ").append(hint).append(" ").append(vdbSelect).append("\n");
    // validateGrouping ran above, after processUnDefVars and expression preparation had been
    // applied, and the joined variables are now marked pushed. The possibly outer-joined child is
    // wrapped as R.
    q.append("FROM (").append(childQuery).append(") R\n").append(wFromStr[0]).append("\n");
        
    q.append("WHERE (1=1)").append(wWhereStr[0]).append("\n");
        
    //GROUP BY
    q.append(sql);
          
    //HAVING COND
    q.append(havingStr);
    
    if (calcCLOBClause) {
      wrapForSRTdecomp(definedVars, inlineExpMap, q, exprTypeMap, null, serializedSEMap);
    }    
 
    //prepare for the next wrapper
    this.definedVars.clear();
    // After grouping only grouped variables and select-list names exist. Lexical-valued expression
    // aliases count as pushed because their full columns were produced.
    this.definedVars.addAll(gbyVars);
    this.definedVars.addAll(this.selDesc.getSelectList());
    
    for (SelectExpression se : this.selDesc.getSelectExpressions()) {
      if (se.returnsLexValue()) {
        this.pushedVars.add(se.getVarStr());
      }
    }
    
    return q.toString();
  }
  
  /**
   * Computes select expressions without aggregates in levels, because one SELECT cannot read an
   * alias defined in the same list. An expression that reads a variable not yet defined closes the
   * current level. (?a+1 AS ?b) (?b*2 AS ?c) gives level 0 [?b] and level 1 [?c], each wrapped
   * around the previous SQL.
   */
  private String wrapSelectExpressions(String previousSqlTxt, Set<String> defBoundVars) throws RDFException, SQLException {
    int begin = 0;
    int end;
    String sql = previousSqlTxt;
        
    List<List<SelectExpression>> levelledOrder = new ArrayList<List<SelectExpression>>();
    List<Set<String>> definedVarsAtLevel = new ArrayList<Set<String>>();
    
    Set<String> tmpBoundVars = new HashSet<String>();
    List<SelectExpression> currExps = new ArrayList<SelectExpression>();
    
    for (String v : this.definedVars) {
      if (!this.selDesc.containsVar(v)) {
        ASTTripleAtom atom = new ASTTripleAtom(73);
        atom.type = 0;
        atom.name = v;
        
        SelectExpression se = new SelectExpression();
        se.setVar(atom);
      }
    }
    
    //divide the list into one that should be processed at its own level
    for (SelectExpression se : this.selDesc.getSelectExpressions()) {
      Set<String> allLvlVars = new HashSet<String>(this.definedVars);
      allLvlVars.addAll(tmpBoundVars);

      if (this.ctx.allowUnDefVarsInExpr) {
        se.processUnDefVars(allLvlVars);
      }
      
      se.setInScopeVars(allLvlVars);
      se.setDefBoundVars(defBoundVars);
      se.prepareExpression();
      
      Filter f = se.getExpr();
      
      if (f != null) {
        // definedVarsAtLevel records each level's scope, including that level's own aliases.
        if (!this.definedVars.containsAll(se.getVars())) {
          levelledOrder.add(currExps);
          currExps = new ArrayList<SelectExpression>();
          
          this.definedVars.addAll(tmpBoundVars);
          definedVarsAtLevel.add(new HashSet<String>(this.definedVars));
        }
        
        currExps.add(se);
        tmpBoundVars.add(se.getVarStr());
      }
    }
    
    if (currExps.size() > 0) {
      levelledOrder.add(currExps);
      this.definedVars.addAll(tmpBoundVars);
      definedVarsAtLevel.add(new HashSet<String>(this.definedVars));
    }
    
    // Validation runs after the levels are formed and every expression's scope has been set.
    this.validateSelectExpressions();
    
    List<List<String[]>> ancPThrough = new ArrayList<List<String[]>>(levelledOrder.size());
    
    for(end = 0; end < levelledOrder.size(); end++) {
      ancPThrough.add(new ArrayList<String[]>());
    }
    
    // Ancillary info from each level's expressions is added to every lower level's list, so those
    // values pass through all inner wraps up to the level that reads them.
    for (end = levelledOrder.size()-1; end >= 0; end--) {
      //bind projection: get all from current level
      currExps = levelledOrder.get(end);
      List<String[]> ancVars = new ArrayList<String[]>();
      
      for (SelectExpression se : currExps) {
        Filter f = se.getExpr();
        
        if (f != null) {
          ancVars.addAll(f.extractAncInfoForAnc());
        }
      }
      
      //project through for all from end down to beg
      for (begin = end-1; begin >= 0; begin--) {
        ancPThrough.get(begin).addAll(ancVars);
      }
    }
    
    // Levels are wrapped innermost first, each with its own scope and pass-through list.
    for (begin = 0; begin < levelledOrder.size(); begin++) {
      sql = wrapForSPARQLSelectExpr(sql, levelledOrder.get(begin), defBoundVars, definedVarsAtLevel.get(begin), ancPThrough.get(begin));
    }
    
    return sql;
  }
  
  /**
   * Wraps previousSqlTxt in one SELECT that computes a level's expressions. The FROM and WHERE
   * text is built first and the SELECT list is inserted in front at the end, because each
   * expression receives the SQL built so far through setCurrSQL before it is serialized.
   */
  private String wrapForSPARQLSelectExpr(String previousSqlTxt,
                                         List<SelectExpression> selectExpr,
                                         Set<String> defBoundVars, Set<String> defVarsAtLevel,
                                         List<String[]> projThroughAncInfo) throws RDFException, SQLException {
    StringBuffer q = new StringBuffer("");
    Set<String> joinVars = new HashSet<String>();
    Set<ASTTripleAtom.BindVar> bindVars = new HashSet<ASTTripleAtom.BindVar>();
    
    for (SelectExpression se : selectExpr) {
      for (String v : se.getJoinVars()) {
        if (!this.pushedVars.contains(v) && defVarsAtLevel.contains(v)) {
          joinVars.add(v);
        }
      }
      
      //do not support non-projected variables
      if (se.isBindSpecialCase() && !this.pushedVars.contains(se.getVarStr())) {
        // An unpushed bind special case adds its alias as an extra FROM source, written as the
        // alias followed by the same name.
        bindVars.add(se.getVar().getBindVar());
      }
    }
    
    Map<String, List<String>> inlineViewMap = new HashMap<String, List<String>>();
    Map<String, String> vdbHintMap = new HashMap<String, String>();
    Map<String, String> varMap = new HashMap<String, String>();
    String[] wFromStr = {""};
    String[] wWhereStr = {""};
    
    if (!joinVars.isEmpty() && this.getNumChildren() > 0) {
      //value join
      this.getChild(0).genOuterSelectComponents(joinVars, defBoundVars, inlineViewMap, wFromStr, wWhereStr, vdbHintMap, this.getLobVars());        
    }
    
    String outerValHint = buildFinalValueJoinHint(vdbHintMap.values());
    
    //PROJECT ALREADY COMPUTED EXPRESSIONS
    for (String v : pushedVars) {
      // vdbHintMap maps pushed variables to their R columns, and varMap maps this level's
      // variables to their ID columns; the hint was already built from the value-join views alone.
      vdbHintMap.put(v, "R." + v);
    }
    
    //PROJECT VALUE JOIN VARS
    for (String v : defVarsAtLevel) {
      varMap.put(v, "R." + v + vid_alias);
    }
    
    Set<String> exprVarsDecls = new HashSet<String>();
    
    for (SelectExpression se : selectExpr) {
      if (se.getExpr() != null) {
        exprVarsDecls.add(se.getVarStr());        
      }
    }
    
    ///////Start outer SELECT
    String vdbSelect = buildValJoinSelect(defVarsAtLevel, joinVars, inlineViewMap, null, exprVarsDecls, null, null);
    
    //add additional information for the ancillary parents
    if (projThroughAncInfo.size() > 0) {
      StringBuffer ancP = new StringBuffer("");
      
      if (addAncProjections(projThroughAncInfo, ancP)) {
        vdbSelect += "\n," + ancP.toString();
      }
    }
    
    String selectClause = "SELECT " + outerValHint + " " + vdbSelect + "\n";
    
    //FROM CLAUSE
    q.append("FROM (\n");
    q.append(previousSqlTxt).append("\n) R\n");
    
    if (!bindVars.isEmpty()) {
      for (ASTTripleAtom.BindVar bv : bindVars) {
        q.append(", " + bv.getAlias() + " " + bv.getAlias());
      }
      
      q.append("\n");
    }
    
    //WHERE CLAUSE : join condition
    if (!joinVars.isEmpty()) {
      q.append(wFromStr[0]).append("\n");
      q.append("WHERE (1=1) ").append(wWhereStr[0]).append("\n");
    }
    else {
      q.append("WHERE (1=1)");
    }
    
    Map<String, Integer> exprTypeMap = new HashMap<String, Integer>();
    Map<String, List<String>> inlineExpMap = new HashMap<String, List<String>>();
    Map<String, SelectExpression> serializedSEMap = new HashMap<String, SelectExpression>();
    boolean calcCLOBClause = false; 
           
    for (SelectExpression se : selectExpr) {
      if (!this.ctx.useExactForExpr) { 
        calcCLOBClause = true;
      }
      
      if (se.getExpr() != null) {
        Filter f = se.getExpr();
        int type = Filter.getNodeRetType(f.getFilterTree(), ctx.funcTypeMap, this.ctx);
        
        exprTypeMap.put(se.getVarStr(), type);
        
        if ((type != 4) && (type != 12) &&
            (se.returnsLexValue())) {
          calcCLOBClause = true;
        }

        if (se.isBindSpecialCase()) {
          f = se.getBindVarExpr();
        }
        
        f.setSQLGenCtx(ctx);
        // The scope handed to the expression excludes this level's own aliases.
        f.setCurrSQL(selectClause + q.toString(), QueryUtils.getDistinctVars(defVarsAtLevel, exprVarsDecls), this.pushedVars, this.getAllLexVars(), defVarsAtLevel);
        // No grouped variables apply here, so an empty set takes the place that gbyVars fills in
        // wrapForGrouping.
        Set<String> genCompMap = Collections.emptySet();
        
        String varExpr = "R." + se.getVarStr() + srt_alias;
        String[] serializedSE = f.toSelectExprSQL(varExpr, vdbHintMap, varMap, ctx.funcTypeMap, ctx.funcHandMap, genCompMap);
        
        List<String> expList = new ArrayList<String>(12);
        expList.add(serializedSE[2] + " || " + serializedSE[3]);
        expList.add(serializedSE[0]);
        expList.add(serializedSE[2]);
        expList.add(serializedSE[3]);
        expList.add(serializedSE[1]);
        expList.add(serializedSE[6]);
        expList.add(serializedSE[4]);
        expList.add(serializedSE[5]);
        expList.add(serializedSE[7]);
        expList.add(serializedSE[8]);
        expList.add(serializedSE[9]);
        expList.add(serializedSE[10]);
        
        inlineExpMap.put(se.getVarStr(), expList);
        serializedSEMap.put(se.getVarStr(), se);
      }
    }
    
    if (inlineExpMap.size() > 0) {
      vdbSelect = addSRTselection(inlineExpMap, vdbSelect, exprTypeMap, serializedSEMap);
    }
    
    // Only now is the SELECT list, with the expression columns, placed in front.
    q.insert(0, "SELECT " + outerValHint + " " + vdbSelect + "\n");
    
    pushedVars.addAll(joinVars);
    
    if (calcCLOBClause) {
      wrapForSRTdecomp(defVarsAtLevel, inlineExpMap, q, exprTypeMap, projThroughAncInfo, serializedSEMap);
    }
    
    // Lexical-valued aliases count as pushed from here on, so outer wrappers do not value-join
    // them.
    for (SelectExpression se : serializedSEMap.values()) {
      if (se.returnsLexValue()) {
        this.pushedVars.add(se.getVarStr());
      }
    }
    
    return q.toString();    
  }
  
  /**
   * Appends expression columns to a select list, dropping a lone 'NULL' placeholder first. Types
   * other than 4 and 12 contribute the ID (slot 1) and, when lexical-valued, slot 10 as the srt
   * column; types 4 and 12 contribute slots 0 to 7 and the term from slot 9.
   */
  private String addSRTselection(Map<String, List<String>> inlineExpMap, String query, Map<String, Integer> expressionTypeMap,
                                 Map<String, SelectExpression> serializedSEMap) {
    String outerSELECT = query;
    int j;
    
    boolean addComma = true;
    
    if (outerSELECT.equals("NULL")) {
      outerSELECT = "";
      addComma = false;
    }
    
    for (Map.Entry<String, List<String>> entry : inlineExpMap.entrySet()) {
      outerSELECT += "\n";
      String varName = entry.getKey();
      List<String> valueList = entry.getValue();
      SelectExpression se = serializedSEMap.get(varName);
      
      //get expression type
      int exprType = expressionTypeMap.get(varName).intValue();
      
      if ((exprType != 4) && (exprType != 12)) {
        if (addComma) {
          outerSELECT += ", ";
        }
        
        outerSELECT += QueryUtils.buildAliasExpr(ctx,valueList.get(1), varName + finalCols[1]);
        
        if (se.returnsLexValue()) {
          outerSELECT += ", " + QueryUtils.buildAliasExpr(ctx,valueList.get(10), varName + srt_alias);
        }
      }
      else {
        String[] subVEC = {valueList.get(0), valueList.get(1), valueList.get(2), valueList.get(3),
                           valueList.get(4), valueList.get(5), valueList.get(6), valueList.get(7),
                           valueList.get(9)};
        
        String[] inlineVecAlias = {varName + finalCols[0], varName + finalCols[1], varName + finalCols[2],
                                   varName + finalCols[3], varName + finalCols[4], varName + finalCols[5],
                                   varName + finalCols[6], varName + finalCols[7], varName + term_alias};
        
        for (j = 0; j < 9; j++) { //for each component
          if (addComma) {
            outerSELECT += ", ";
          }
          
          outerSELECT += QueryUtils.buildAliasExpr(ctx,subVEC[j], inlineVecAlias[j]);
          addComma = true;
        }
      }
      
      addComma = true;
    }
    
    return outerSELECT;
  }
  
  /**
   * Append the ancillary projections to the buffer.
   * @return true if the buffer is non-empty afterwards
   */
  private boolean addAncProjections(List<String[]> ancInfo, StringBuffer ancP) {
    // A list that already has content is continued with a comma. Each entry adds R.ANC$ followed
    // by its second element.
    boolean addComma = ancP.length() > 0;
    
    if (ancInfo != null) {
      for (String[] anc : ancInfo) {
        if (addComma) {
          ancP.append(",");
        }
        
        ancP.append("\n").append("R.").append("ANC$").append(anc[1]);
        addComma = true;
      }
    }
    
    return addComma;
  }
  
  /**
   * Wraps sql in up to three SELECT levels, each inserted in front, so the last one ends up
   * outermost. Level one carries expression results through. Level two decomposes them into
   * components, or in canonical mode into ID, CLOB and term. Level three, only when
   * ctx.useExactForExpr is off, derives the components from the term. Non-expression columns come
   * from buildValJoinSelect at every level.
   */
  private void wrapForSRTdecomp(Set<String> vidExpMap,
                               Map<String, List<String>> inlineExpMap,
                               StringBuffer sql,
                               Map<String, Integer> expressionTypeMap,
                               List<String[]> ancPThrough,
                               Map<String, SelectExpression> serializedSEMap) throws SQLException {
    //non-expression columns are kept unchanged from the previous level
    String innerSELECT;
    int j;
    
    innerSELECT = buildValJoinSelect(vidExpMap, new HashSet<String>(), null, null, inlineExpMap.keySet(), null, null);
    
    if (innerSELECT.equals("NULL")) {
      innerSELECT = "";
    }
    
    // Scratch arrays reused for each variable; only the first size entries count.
    String[] selectComponents = new String[9];
    String[] aliasComponents = new String[9];
    int size = 0;
    
    //first level: project the computed expression values
    StringBuffer outerSELECT = new StringBuffer("");
    outerSELECT.append(innerSELECT);
    
    boolean addComma = true;
    
    if (outerSELECT.length() == 0) {
      addComma = false;
    }
    
    for (Map.Entry<String, List<String>> entry : inlineExpMap.entrySet()) {
      outerSELECT.append("\n");
      String varName = entry.getKey();
      List<String> valueList = entry.getValue();
      SelectExpression se = serializedSEMap.get(varName);
      int exprType = expressionTypeMap.get(varName).intValue();
      
      // Level one: non-lexical results carry the ID only, and lexical ones also the srt value from
      // slot 11; types 4 and 12 carry all eight columns and the term.
      if ((exprType != 4) && (exprType != 12)) {
        if (!se.returnsLexValue()) {
          selectComponents[0] = "R." + varName + finalCols[1];
          aliasComponents[0] = varName + finalCols[1];
          size = 1;
        }
        else {
          selectComponents[0] = "R." + varName + finalCols[1];
          selectComponents[1] = valueList.get(11);
          aliasComponents[0] = varName + finalCols[1];
          aliasComponents[1] = varName + srt_alias;
          size = 2;
        }
      }
      else {
        for (j = 0; j < 8; j++) {
          selectComponents[j] = "R." + varName + finalCols[j];
          aliasComponents[j] = varName + finalCols[j];
        }
        
        selectComponents[8] = "R." + varName + term_alias;
        aliasComponents[8] = varName + term_alias;
        size = 9;
      }
                
      for (j = 0; j < size; j++) { //for each component
        if (addComma) {
          outerSELECT.append(", ");
        }
        
        outerSELECT.append(QueryUtils.buildAliasExpr(ctx,selectComponents[j], aliasComponents[j]));
        addComma = true;
      }
      
      addComma = true;
    }
    
    addAncProjections(ancPThrough, outerSELECT);
    
    String finalHint = "SELECT ";
    
    // NO_MERGE(R) is used unless ctx.disableSelExprNoMerge is set and no expression has an
    // unmergeable function; in that case MERGE(R) is added only when bit 8 of ctx.contextFlags is
    // set.
    if (ctx.disableSelExprNoMerge && !needsSelExprNoMerge(serializedSEMap.values())) {
      if ((ctx.contextFlags & 8) > 0) {
        finalHint += "/*+ MERGE(R) */ ";
      }
    }
    else {
      finalHint += "/*+ NO_MERGE(R) */ ";
    }
    
    sql.insert(0, finalHint + outerSELECT.toString() + "\nFROM (\n");
    sql.append("\n) R\n");
    sql.append("WHERE (1=1)");
      
    //second level: decompose the expression values
    StringBuffer decompSELECT = new StringBuffer(innerSELECT);
    
    addComma = true;
    
    if (decompSELECT.length() == 0) {
      addComma = false;
    }
    
    for (Map.Entry<String, List<String>> entry : inlineExpMap.entrySet()) {
      decompSELECT.append("\n");
      String varName = entry.getKey();
      SelectExpression se = serializedSEMap.get(varName);
      int exprType = expressionTypeMap.get(varName).intValue();
      
      if ((exprType != 4) && (exprType != 12)) {
        if (!se.returnsLexValue()) {
          selectComponents[0] = "R." + varName + finalCols[1];
          aliasComponents[0] = varName + finalCols[1];
          size = 1;
        }
        else {
          List<String> valueList = entry.getValue();
          
          // In exact mode, types 21, 23 and 25 split the CLOB result: name and prefix get
          // character values only when within ctx.networkMaxStringSize, and the CLOB column is
          // filled only when the value is longer.
          if (ctx.useExactForExpr) {
            if ((exprType != 21) && (exprType != 23) && (exprType != 25)) {
              selectComponents[0] = valueList.get(0);
              selectComponents[2] = valueList.get(2);
              selectComponents[5] = valueList.get(5);
            }
            else {
              selectComponents[0] = buildVcFromClobExpr(valueList.get(5), valueList.get(7), valueList.get(6));
              selectComponents[2] = buildVcFromClobExpr(valueList.get(5), valueList.get(7), valueList.get(6));
              selectComponents[5] = buildClobFromClobExpr(valueList.get(5), valueList.get(7), valueList.get(6));
            }
            
            selectComponents[1] = "R." + varName + finalCols[1];
            selectComponents[3] = valueList.get(3);
            selectComponents[4] = valueList.get(4);
            selectComponents[6] = valueList.get(6);
            selectComponents[7] = valueList.get(7);
            selectComponents[8] = valueList.get(9);
            
            // For the listed types, CHR(0) characters are removed from name, prefix and suffix;
            // type 27 first converts its CLOB text to character.
            if ((exprType == 5) || (exprType == 6) || (exprType == 7) || (exprType == 8) || (exprType == 9) ||
                (exprType == 10) || (exprType == 11) || (exprType == 20) || (exprType == 27) || (exprType == 28)) {
              if (exprType == 27) {
                selectComponents[0] = QueryUtils.wrapClobToChar(selectComponents[0]);
                selectComponents[2] = QueryUtils.wrapClobToChar(selectComponents[2]);
              }
              
              selectComponents[0] = removeChr0(selectComponents[0]);
              selectComponents[2] = removeChr0(selectComponents[2]);
              selectComponents[3] = removeChr0(selectComponents[3]);
            }
            
            for (j = 0; j < 8; j++) {
              aliasComponents[j] = varName + finalCols[j];
            }
            
            aliasComponents[8] = varName + term_alias;
            size = 9;
          }
          else {
            // Canonical mode carries the ID, the CLOB column and the term; the next level derives
            // the rest.
            if ((exprType != 21) && (exprType != 23) && (exprType != 25)) {
              selectComponents[1] = valueList.get(5);
            }
            else {
              selectComponents[1] = buildClobFromClobExpr(valueList.get(5), valueList.get(7), valueList.get(6));
            }
            
            selectComponents[0] = "R." + varName + finalCols[1];
            selectComponents[2] = valueList.get(9);
            aliasComponents[0] = varName + finalCols[1];
            aliasComponents[1] = varName + finalCols[5];
            aliasComponents[2] = varName + term_alias;
            size = 3;
          }
        }
      }
      else {
        if (ctx.useExactForExpr) {
          for (j = 0; j < 8; j++) {
            selectComponents[j] = "R." + varName + finalCols[j];
            aliasComponents[j] = varName + finalCols[j];
          }
          
          selectComponents[8] = "R." + varName + term_alias;
          aliasComponents[8] = varName + term_alias;
          size = 9;
        }
        else {
          selectComponents[0] = "R." + varName + finalCols[1];
          selectComponents[1] = "R." + varName + term_alias;
          selectComponents[2] = "R." + varName + finalCols[5];
          aliasComponents[0] = varName + finalCols[1];
          aliasComponents[1] = varName + term_alias;
          aliasComponents[2] = varName + finalCols[5];
          size = 3;
        }
      }
      
      for (j = 0; j < size; j++) { //for each component
        if (addComma) {
          decompSELECT.append(", ");
        }
        
        decompSELECT.append(QueryUtils.buildAliasExpr(ctx,selectComponents[j], aliasComponents[j]));
        addComma = true;
      }
      
      addComma = true;
    }
    
    addAncProjections(ancPThrough, decompSELECT);
    
    sql.insert(0, finalHint + decompSELECT.toString() + "\nFROM (\n");
    sql.append("\n) R\n");
    sql.append("WHERE (1=1)");
    
    //third level: derive the components from the RDF term
    if (!ctx.useExactForExpr) {
      // Level three takes the type from the term, and name, prefix and suffix from it only when
      // the CLOB column is NULL (NVL2). Literal type and language tag also come from the term,
      // while CLOB and term pass through. Non-lexical results keep only their ID.
      StringBuffer customizedVDBRDFT = new StringBuffer(innerSELECT);
            
      addComma = true;
      if (customizedVDBRDFT.length() == 0) {
        addComma = false;
      }
      
      for (Map.Entry<String, List<String>> entry : inlineExpMap.entrySet()) {
        customizedVDBRDFT.append("\n");
        String varName = entry.getKey();
        SelectExpression se = serializedSEMap.get(varName);
        
        selectComponents[0] = "R." + varName + finalCols[1];
        selectComponents[1] = COMPONENT_FUNCS[4] + "(R." + varName + term_alias + ")";
        selectComponents[2] = "NVL2(R." + varName + finalCols[5] + ",NULL," + COMPONENT_FUNCS[0] + "(R." + varName + term_alias + "))";
        selectComponents[3] = "NVL2(R." + varName + finalCols[5] + ",NULL," + COMPONENT_FUNCS[2] + "(R." + varName + term_alias + "))";
        selectComponents[4] = "NVL2(R." + varName + finalCols[5] + ",NULL," + COMPONENT_FUNCS[3] + "(R." + varName + term_alias + "))";
        selectComponents[5] = COMPONENT_FUNCS[6] + "(R." + varName + term_alias + ")";
        selectComponents[6] = COMPONENT_FUNCS[7] + "(R." + varName + term_alias + ")";
        selectComponents[7] = "R." + varName + finalCols[5];
        selectComponents[8] = "R." + varName + term_alias;

        aliasComponents[0] = varName + finalCols[1];
        aliasComponents[1] = varName + finalCols[4];
        aliasComponents[2] = varName + finalCols[0];
        aliasComponents[3] = varName + finalCols[2];
        aliasComponents[4] = varName + finalCols[3];
        aliasComponents[5] = varName + finalCols[6];
        aliasComponents[6] = varName + finalCols[7];
        aliasComponents[7] = varName + finalCols[5];
        aliasComponents[8] = varName + term_alias;
        
        if (se.returnsLexValue()) {
          size = 9;
        }
        else {
          size = 1;
        }
        
        for (j = 0; j < size; j++) { //for each component
          if (addComma) {
            customizedVDBRDFT.append(", ");
          }
          
          customizedVDBRDFT.append(QueryUtils.buildAliasExpr(ctx, selectComponents[j], aliasComponents[j]));
          addComma = true;
        }
        
        addComma = true;
      }
      
      addAncProjections(ancPThrough, customizedVDBRDFT);
      
      sql.insert(0, finalHint + customizedVDBRDFT.toString() + "\nFROM (\n");
      sql.append("\n) R\n");
      sql.append("WHERE (1=1)");
    }
  }
  
  /**
   * True as soon as one expression contains a function that cannot be merged.
   */
  private boolean needsSelExprNoMerge(Collection<SelectExpression> exprs) {
    boolean ret = false;
    
    for (SelectExpression se : exprs) {
      if (se.containsUnmergeableFunction()) {
        ret = true;
        break;
      }
    }
    
    return ret;
  }
  
  /**
   * REPLACE with no replacement argument deletes every CHR(0).
   */
  private String removeChr0(String var) {
    return "REPLACE("+var+",CHR(0))";
  }
    
  /**
   * Character half of a CLOB split: a NULL input stays NULL, otherwise TO_CHAR is applied only
   * when the computed term length is at most ctx.networkMaxStringSize. With a limit of 4000, a
   * length of 3000 fills this column while buildClobFromClobExpr returns NULL; a length of 5000
   * does the reverse.
   */
  private String buildVcFromClobExpr(String castClobAsClob, String origVal, String ttype) {
    return "(NVL2("+castClobAsClob+",(CASE WHEN "+
                                   QueryUtils.computeClobTermLen(castClobAsClob, origVal, ttype)+
                                   " <= "+ctx.networkMaxStringSize+
                                   " THEN TO_CHAR("+castClobAsClob+")"+
                                   " ELSE NULL END"+
                                   "), NULL))";
  }

  /**
   * CLOB half: the value itself only when its computed length exceeds the limit, so exactly one of
   * the two forms is non-null for a non-null input.
   */
  private String buildClobFromClobExpr(String castClobAsClob, String origVal, String ttype) {
    return "(NVL2("+castClobAsClob+",(CASE WHEN "+
                                   QueryUtils.computeClobTermLen(castClobAsClob, origVal, ttype)+
                                   " > "+ctx.networkMaxStringSize+
                                   " THEN " +castClobAsClob+
                                   " ELSE NULL END" +
                                   "), NULL))";
  }
  

  /**
   * DISTINCT can come before ORDER BY only when ctx.distinctPdwn is set and every
   * solution-modifier variable is in the select list, since the grouping keeps only select-list
   * columns. SELECT DISTINCT ?x with ORDER BY ?y returns false.
   */
  private boolean doDistinctBeforeOrderBy() {
    if (!this.ctx.distinctPdwn) {
      return false;
    }
    
    Set<String> orderbyVars = solnMod.getVars();
    List<String> projListVars = this.selDesc.getSelectList();
    
    //enforce DISTINCT before order by 
    if (projListVars.containsAll(orderbyVars)) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Implements DISTINCT as a GROUP BY over the select list, keyed on each variable's ID, or its
   * term when lexical, with buildWrapperSelect keeping members and the MIN row number. Undefined
   * select variables first get NULL ID columns in an inner wrapper so the GROUP BY can name them.
   * SEM$ROWNUM is kept only when rows were already numbered.
   */
  private String wrapForSPARQLDistinct(String previousSqlTxt) throws SQLException {
    StringBuffer q = new StringBuffer("");
    Set<String> lobVars = this.getAllLexVars();
    
    Set<String> projVarSet = new HashSet<String>();
    projVarSet.addAll(selDesc.getSelectList());
    
    //undefined SELECT variables
    Set<String> missingSelVars = new HashSet<String>();
    
    for (String v : projVarSet) {
      if (!this.definedVars.contains(v)) {
        missingSelVars.add(v);
      }
    }
    
    String rownum = null;
    
    if (this.rowNumProjected) {
      rownum = "R.SEM$ROWNUM";
    }
    
    StringBuffer checkUndefinedSELECT = new StringBuffer("");
    
    if (!missingSelVars.isEmpty()) {
      checkUndefinedSELECT.append("SELECT ").append(buildWrapperSelect(null, rownum, missingSelVars)).append("\n");
      checkUndefinedSELECT.append("FROM (").append(previousSqlTxt).append(") R");
    }
    else {
      checkUndefinedSELECT.append(previousSqlTxt);
    }
    
    //DISTINCT is done with GROUP BY
    String groupBYSELECTstr = "SELECT " + buildWrapperSelect(projVarSet, rownum, null);
    StringBuffer groupBYClause = new StringBuffer("GROUP BY ");
    
    int var;
    
    for (String v : projVarSet) {
      var = 0;
      if (lobVars.contains(v)) {
        var = 8;
      }
      
      QueryUtils.appendToList(groupBYClause, "R."+v+varProjColumns[var], ", ", "GROUP BY ");
    }
    
    String fromClause = "FROM (" +checkUndefinedSELECT.toString() + ") R";
    
    q.append(groupBYSELECTstr).append("\n").append(fromClause).append("\n");
    q.append(groupBYClause);
    
    return q.toString();
  }
  
  /**
   * Value-joins what sorting and projection need, sorts in an inner SELECT and numbers rows as
   * SEM$ROWNUM in the outer one, where ROWNUM follows the inner order. With oneRowSemantics and a
   * LIMIT, the outer WHERE cuts to limit plus offset rows; LIMIT 10 OFFSET 5 keeps 15 for toSQL to
   * trim. With no ORDER BY key, the inner SELECT and join text are left out.
   */
  private String wrapForSPARQLOrderBy(String previousSqlTxt, Set<String> defBoundVars, boolean oneRowSemantics) throws RDFException, SQLException {
    StringBuffer q = new StringBuffer("");

    //remove bindvars
    solnMod.cleanupOrderConds(this.definedVars);
    
    //identify new variables required to join
    Set<String> reqVars = solnMod.getVars();
    
    // With ORDER BY, projected variables are joined here as well, so their values travel through
    // the sort and count as pushed afterwards.
    if (orderByExists) {
      reqVars.addAll(topProjVars);
    }    
    //remove pushed list
    Set<String> jVars = new HashSet<String>();
    
    for (String v : reqVars) {
      if (!this.pushedVars.contains(v) && this.definedVars.contains(v)) {
        jVars.add(v);
      }
    }
        
    Map<String, List<String>> inlineViewMap = new HashMap<String, List<String>>();
    Map<String, String> vdbHintMap = new HashMap<String, String>();
    String[] wFromStr = {""};
    String[] wWhereStr = {""};
    
    if (!jVars.isEmpty() && this.getNumChildren() > 0) {
      //value join
      this.getChild(0).genOuterSelectComponents(jVars, defBoundVars, inlineViewMap, wFromStr, wWhereStr, vdbHintMap, this.getLobVars());        
    }
    
    String hint = buildFinalValueJoinHint(vdbHintMap.values());
    
    for (String v : this.pushedVars) {
      vdbHintMap.put(v, "R." + v);
    }
    
    int limit = -1;
    int offset = -1;
    
    if (oneRowSemantics) {
      if (limitExists) {
        limit = solnMod.getLimit();
        offset = solnMod.getOffset();
        
        //if meaningful
        if ((limit >= 0) && (offset >= 0)) {
          limit += offset;
        }
      }
    }
    
    String orderByClause = buildSPARQLOrderBy(vdbHintMap);
    String sem$rowNum = "ROWNUM";
    
    // Built before pushedVars is updated, so the jVars take their columns from the inline-view
    // map. buildWrapperSelect runs after the update and projects them with full columns.
    String valSELECT = buildValJoinSelect(this.definedVars, jVars, inlineViewMap, null, null, null, null);
        
    //declare all joined variables pushed
    this.pushedVars.addAll(jVars);
    
    String wrapperProj = buildWrapperSelect(null, sem$rowNum, null);
    
    q.append("SELECT ").append(hint).append(" ").append(wrapperProj).append("\n");
    
    //FROM CLAUSE
    q.append("FROM (\n");
    
    //start ORDER BY
    if (orderByClause.length() > 0) {
      q.append("SELECT ").append(valSELECT).append("\n");
      
      //FROM CLAUSE
      q.append("FROM (\n");
    }
    
    q.append(previousSqlTxt).append("\n").append(") R\n");
    
    if (orderByClause.length() > 0) {
      q.append(wFromStr[0]).append("\n");
      q.append("WHERE (1=1) ").append(wWhereStr[0]).append("\n");
    
      q.append(orderByClause).append("\n").append(") R\n");
    }
    
    //WHERE CLAUSE
    q.append("WHERE (1=1)");
    if (limit >= 0) {
      q.append(" AND ROWNUM <= "+Integer.toString(limit));
    }
    
    return q.toString();  
  }
  
  /**
   * Assumes that the ORDER BY values are projected in the incoming inline view
   * @param sqlColHMap
   * @return
   * @throws RDFException
   */
  private String buildSPARQLOrderBy(Map<String, String> sqlColHMap) throws RDFException {
    // Conditions are serialized against sqlColHMap in order; an empty result means no sorting.
    StringBuffer orderByBuffer = new StringBuffer("");
    
    for (OrderCond oc : this.solnMod.getOrderConds()) {
      QueryUtils.appendToList(orderByBuffer, oc.toSQL(sqlColHMap, ctx.funcTypeMap, ctx.funcHandMap), ",\n", "");
    }
    
    // A variable graph is prepended as the first sort key (its ID, or its term when lexical), so
    // each graph's rows are contiguous and numbered consecutively, which the per-graph limits in
    // wrapForLimitOffset rely on. ORDER BY ?x under graph ?g sorts by ?g first.
    if (this.graphQuery && (this.activeGraph.type == 0)) {
      String optionalSortVar;
      
      //need sort as well
      optionalSortVar = this.activeGraph.name + vid_alias;
      
      if (this.getAllLexVars().contains(this.activeGraph.name)) {
        optionalSortVar = this.activeGraph.name + term_alias;
      }
      
      if (orderByBuffer.length() > 0) {
        optionalSortVar += ", ";
      }
      
      orderByBuffer.insert(0, optionalSortVar);
    }
    
    if (orderByBuffer.length() > 0) {
      orderByBuffer.insert(0, " ORDER BY ");
    }
    
    return orderByBuffer.toString();
  }
  
  /**
   * Applies LIMIT and OFFSET to numbered rows. With a variable graph, each row joins
   * MIN(SEM$ROWNUM) - 1 of its graph, so bounds count within the graph: rows numbered 11 to 20
   * have MIN$ROWNUM 10, and OFFSET 2 LIMIT 3 keeps SEM$ROWNUM > 12 and <= 15, the third to fifth
   * rows. When inclusive, the upper bound is skipped because the LIMIT was already pushed down.
   */
  private String wrapForLimitOffset(String previousSqlTxt, boolean inclusive) throws SQLException {
    StringBuffer q = new StringBuffer("");
    String rowNum;
    String minus1SeqNum;
    int limit, offset;
    
    if (this.graphQuery && (this.activeGraph.type == 0)) {
      rowNum = buildWrapperSelect(null, "SEM$ROWNUM", null);
      
      String vidVar = this.activeGraph.name + vid_alias;
      
      if (this.getAllLexVars().contains(this.activeGraph.name)) {
        vidVar = this.activeGraph.name + term_alias;
      }
      
      //first row number of each graph
      minus1SeqNum = "(SELECT "+vidVar+", (MIN(SEM$ROWNUM) - 1) MIN$ROWNUM" + "\n" +
                     "FROM (" + previousSqlTxt + ")" + "\n" +
                     "GROUP BY "+vidVar+")";
      
      q.append("SELECT ").append(rowNum).append("\n");
      q.append("FROM ("+previousSqlTxt+") R,\n");
      q.append(minus1SeqNum + " R_MIN" + "\n");      
      q.append("WHERE R."+vidVar+"=R_MIN."+vidVar);
      
      //apply limit and offset per graph
      if (limitExists || offsetExists) {
        limit = solnMod.getLimit();
        offset = solnMod.getOffset();

        if (offset >= 0) {
          q.append(" AND R.SEM$ROWNUM > (R_MIN.MIN$ROWNUM + ").append(offset).append(")");
        }
        
        if (limit >= 0 && !inclusive) {
          if (offset >= 0) {
            limit += offset;
          }
                    
          q.append(" AND R.SEM$ROWNUM <= (R_MIN.MIN$ROWNUM + ").append(limit).append(")");
        }
      }
    }
    else {
      // Without a graph variable the bounds are global; the upper bound uses ROWNUM, which counts
      // only rows that passed the offset filter.
      rowNum = buildWrapperSelect(null, "SEM$ROWNUM", null);
      
      q.append("SELECT ").append(rowNum).append("\n");
      q.append("FROM (").append(previousSqlTxt).append(") R\n");
      q.append("WHERE (1=1)");

      if (limitExists || offsetExists) {
        limit = solnMod.getLimit();
        offset = solnMod.getOffset();

        if (offset >= 0) {
          q.append(" AND R.SEM$ROWNUM > ").append(offset);
        }
        
        if ((limit >= 0) && !inclusive) {
          q.append(" AND ROWNUM <= ").append(limit);
        }
      }
    }
    
    return q.toString();
  }

  /**
   * An early row cut inside the order wrapper is allowed only when no re-sort or per-graph limit
   * follows and DISTINCT is absent or already done, because those later steps change which rows
   * remain.
   */
  private boolean pushTopK() {
    if (!needResort() && !isNGLimitSpecialCase() && 
        (!distinctExists || this.distinctPushedDown)) {
      return true;
    }
    
    return false;
  }
  
  /**
   * True for ORDER BY with a DISTINCT applied after ordering and a LIMIT or OFFSET.
   */
  private boolean needResort() {
    return (orderByExists && distinctExists && !distinctPushedDown && (this.solnMod.hasLimit() || this.solnMod.hasOffset()));
  }
  
  /**
   * True when LIMIT or OFFSET meets a variable active graph (type 0) in a graph query.
   */
  private boolean isNGLimitSpecialCase() {
    if ((limitExists||offsetExists) && graphQuery && this.activeGraph.type == 0) {
      return true;
    }
    
    return false;
  }
  
  /**
   * For debugging
   */
  @Override
  public String toString(String indent) {
    // Debug dump of class, type, projections, descriptors, graph, lexical and PLS variable sets,
    // BGP, filters, then each child indented two more spaces. The lexical sets print only once
    // cached, while plsVars and myBGP must be non-null.
    String out = indent + this.getClass().getName() + ": Type [" + type + "]\n";

    out += indent + "Projections: " + projectVars + "\n";
    
    out += this.selDesc.toString(indent);
    out += this.solnMod.toString(indent);
    
    if (this.isGraphQuery()) {
      out += indent + "GRAPH: ["+this.activeGraph.name + "] [unmaskGraph="+unmaskGraph+"]\n";
    }
    
    out += (indent + "Required Lex Vars: [");
    
    if (this.myRequiredLexVars != null) {
      for (String v : this.myRequiredLexVars) {
        out += v + " ";
      }
    }
    
    out += "]\n";
    
    out += (indent + "Lex Vars: [");    
    
    if (this.myAllLexVars != null) {
      for (String v : this.myAllLexVars) {
        out += v + " ";
      }
    }
    
    out += "]\n";
    
    out += (indent + "PLS Vars: [");
    
    for (String v : this.plsVars) {
      out += v + " ";
    }
    
    out += "]\n";

    out += indent + "BGP: " + "\n";
    out += myBGP.toString(indent) + "\n";
    
    for (Filter f : this.myFilters) {
      out += f.toString(indent) + "\n";
    }
    
    for (SPARQLTreeNode child : this.children) {
      out += child.toString(indent + "  ") + "\n";
    }
    
    return out;
  }
  
  
}
