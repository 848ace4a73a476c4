package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * Tracks lexical variables, finalCols is the list of lexical variable and Rdf term column name for final projection
 */
public abstract class AbstractSPARQLTreeNode implements SPARQLTreeNode {
  protected static final String LHS_ALIAS = "r1";
  protected static final String RHS_ALIAS = "r2";
  protected static final String MAIN_ALIAS = "R";
  protected static final String RDFCT_FUNC = "SEM_APIS.COMPOSE_CANON_TERM";
  protected static final String RDFT_FUNC = "SEM_APIS.COMPOSE_RDF_TERM";
  protected static final int[] RDFT_CLOB_COLS ={0,4,6,7,5};
  protected static final int[] RDFT_VC_COLS ={0,4,6,7};
  protected static final String LIT_DOESC_FUNC = "SEM_APIS.escape_rdf_value";
  protected static final String CLOB_LIT_DOESC_FUNC = "SEM_APIS.escape_clob_value";
  protected static final String TERM_DOESC_FUNC = "SEM_APIS.escape_rdf_term";
  protected static final String CLOB_TERM_DOESC_FUNC = "SEM_APIS.escape_clob_term";
  protected static final String LIT_ESC_FUNC = "SEM_APIS.unescape_rdf_value";
  protected static final String CLOB_LIT_ESC_FUNC = "SEM_APIS.unescape_clob_value";
  protected static final String TERM_ESC_FUNC = "SEM_APIS.unescape_rdf_term";
  protected static final String CLOB_TERM_ESC_FUNC = "SEM_APIS.unescape_clob_term";

  protected SQLGenContext ctx;
  // Node type
  protected int type;
  // BGP in this node
  protected SPARQLBGP myBGP;
  protected int overloadedServiceInfo;
  protected String sparqlText;
  // Filters
  protected List<Filter> myFilters;
  //limit on rownum
  protected int limit;

  // True if this node's BGP is pushed down to its children
  protected boolean pushingMyBGP;
  protected String myBgpWithAlias;
  // Pushed bgp computed at  it's parent 
  protected boolean pushingParentBGP;
  protected String parentBGPAlias;
  protected SPARQLBGP parentBGP;
  // Parent, child nodes
  protected SPARQLTreeNode parent;
  protected List<SPARQLTreeNode> children;

  // projection variables
  protected Set<String> projectVars;
  protected String[] varProjColumns;
  protected String vid_alias = "$RDFVID";
  protected String vtype_alias = "$RDFVTYP";
  protected String prefix_alias = "$_PREFIX";
  protected String suffix_alias =       "$_SUFFIX";
  protected String litType_alias = "$RDFLTYP";
  protected String langType_alias = "$RDFLANG";
  protected String longLit_alias =  "$RDFCLOB";
  protected String term_alias = "$RDFTERM";
  protected String srt_alias = "$SRT";
  protected String onum_alias = "$RDFONUM";
  protected String odate_alias = "$RDFODATE";
  protected String otype_alias = "$RDFOTYP";
  protected int vidProjIdx;
  protected String[] finalCols;
  protected int vidFinalIdx;

  protected Set<String> lexVars;
  protected List<Filter> localBGPFilters;
  protected List<Filter> localNonBGPFilters;
  protected List<List<Filter>> childJoinFilters;

  // True if it's graph query
  protected boolean graphQuery = false;
  // active graph for this block
  protected ASTTripleAtom activeGraph = null;

  protected List<Filter> rejectedBGPFilters ;
  protected Set<String> plsVars;
  protected Set<String> plsLexVars;
  // support to handle active graph other than default
  protected boolean unmaskGraph = false;
  // slice id for combinine mode
  private SortedSet<Integer> bindIds;
  // Minus node test, minus does not use pshed BGP
  protected boolean containsMinus = false;
 
  // following sets are used to store the values necessary to init filter array
  // allVars of the current node and children nodes
  protected Set<String> myCumulativeVars = null;
  // allVars of the current node and children nodes, includes pushed cols from parent
  protected Set<String> myCumulativeAndPushedVars = null;
  //Set of all lexvars + vars required for lex vars for filter array.
  protected Set<String> myRequiredLexVars = null;
  //Set of all lexvars + vars required for lex vars for filter array.
  protected Set<String> myAllLexVars = null;
  // Vars bound definitely at current node and all children nodes
  protected Set<String> myDefBoundVars = null;
  // Vars bound definitely at current node and all children nodes including pushed from parent
  protected Set<String> myDefBoundAndPushedVars=null;
  // list of bindVar, fjoinvar names of all filters of this and children
  protected Set<String> myPushCandidates = null;
  // list of hints needed for this and children
  protected Set<String> myCumulativeHintVars=null;
  // union of projectVars + lexVars
  protected Set<String> myProjectVars = null;
  // name of vars bound at this and children  
  protected Set<String> myCumulativeBindVars = null;
  // LOB valued variables 
  protected Set<String> myLobVars = null;
  // column expectd to be VC in RDFCT (this and children)
  protected Set<String> myVcVars = null;
  // current node selectivity
  protected int nodeSelectivity = 0;

  /**
   * Builds the sql call for res2vid function
   * @param valueCol
   * @param lexCol
   * @param vidCol
   * @param resType
   * @return
   */
  public String buildRes2VidCall(String valueCol, String lexCol, String vidCol, String resType){
   String maxVcLenArg = QueryUtils.getMaxVcLenArg(ctx);
   // A null value column gives NULL; a non-null value whose RES2VID lookup returns null gives 0,
   // so callers can tell an unbound variable from an unresolved term.
   return "NVL2(" + valueCol + ",NVL(SEM_APIS.RES2VID('"+ resType + "'," + valueCol + "," +   lexCol + "," + vidCol +
          maxVcLenArg + "),0),NULL)";
  }
  protected List<String> updateVnameForSubstr(List<String> rdfCompArgs){
   // Reads slots 0, 5, 7 and 6 of the compose argument list (value, long literal, language,
   // literal type), then puts the new name in slot 0; the input list is copied, not changed.
   String newVar = QueryUtils.genVNameSubstr(rdfCompArgs.get(0), rdfCompArgs.get(5), rdfCompArgs.get(7), rdfCompArgs.get(6), ctx);
   List<String> newArgs = new ArrayList<String>(rdfCompArgs);
   newArgs.remove(0);
   newArgs.add(0, newVar);
   return newArgs;
  }

  /**
   * @param type
   */
  public AbstractSPARQLTreeNode(int type, SQLGenContext ctx, int myBGPId) {
    this.ctx = ctx;
    this.type = type;
    if (ctx.isRdfVWModel)
      this.myBGP = new RelationalBGP(myBGPId, ctx);
    else if((ctx.contextFlags&8)>0)
      this.myBGP = new InmemoryVMBGP(myBGPId, ctx);
    else
      this.myBGP = new SimpleBGP(myBGPId, ctx);

    // Filters
    this.myFilters = new ArrayList<Filter>();
    // Projectable variables
    this.projectVars = new HashSet<String>();
    // Column order here is what buildSelectForVar walks by index; index 1 is empty so it names the
    // plain value column, and index 8 (term) is read only when numColsForV reaches 9.
    this.varProjColumns=new String[9];
    this.varProjColumns[0] = vid_alias;
    this.varProjColumns[1] = "";
    this.varProjColumns[2] = vtype_alias;
    this.varProjColumns[3] = prefix_alias;
    this.varProjColumns[4] = suffix_alias;
    this.varProjColumns[5] = litType_alias;
    this.varProjColumns[6] = langType_alias;
    this.varProjColumns[7] = longLit_alias;
    this.varProjColumns[8] = term_alias;
    this.vidProjIdx = 0;
    // columns for use in outer select expression
    finalCols = new String[8];
    finalCols[0] = "";
    finalCols[1] = vid_alias;
    finalCols[2] = prefix_alias;
    finalCols[3] = suffix_alias;
    finalCols[4] = vtype_alias;
    finalCols[5] = longLit_alias;
    finalCols[6] = litType_alias;
    finalCols[7] = langType_alias;
    vidFinalIdx = 1;
    this.lexVars = new HashSet<String>();
    // Initial parent BGP state
    this.pushingMyBGP = false;
    this.myBgpWithAlias = "RBGP" + myBGPId;
    this.pushingParentBGP = false;
    this.parentBGPAlias=""; 
    this.parentBGP = null;
    // Hierarchy
    this.parent = null;
    this.children = new ArrayList<SPARQLTreeNode>();
    // filters
    this.localBGPFilters = new ArrayList<Filter>();
    this.localNonBGPFilters = new ArrayList<Filter>();
    this.childJoinFilters = new ArrayList<List<Filter>>();
    // slice
    this.limit = -1;
    // Not a graph query
    this.graphQuery = false;
    this.activeGraph = null;
    this.rejectedBGPFilters = new ArrayList<Filter>();
    this.plsVars = new HashSet<String>();
    this.plsLexVars = new HashSet<String>();
    this.bindIds = new TreeSet<Integer>();
    this.containsMinus = false;
    this.overloadedServiceInfo = 0;
  }


  public void setType(int type) {
    this.type = type;
  }

  public void setParent(SPARQLTreeNode p) {
    this.parent = p;
  }

  public void addChild(SPARQLTreeNode c) {
    // Adding a type-2 child sets containsMinus; removeChild never clears it.
    children.add(c);
    if (c.getType() == 2)
      containsMinus = true;
  }

  public void addChild(SPARQLTreeNode c, int pos) {
    children.add(pos, c);
    if (c.getType() == 2)
      containsMinus = true;
  }

  public void addTriplesBlock(
    SPARQLTriplesBlock tBlock) throws RDFException {
    myBGP.addTriplesBlock(tBlock);
  }

  public void addOptionalTriplesBlock(SPARQLTriplesBlock otBlock) throws RDFException {
    myBGP.addOptionalTriplesBlock(otBlock);
  }

  public void addFilter(Filter f) {
    myFilters.add(f);
  }
  public void addUserHint(String h){
    myBGP.addUserHint(h);
  }

  public String getJoinHint(String i, String j) {
    String jh = "";
    if (myBGP.getNumTriples() > 0) {
      jh = myBGP.getJoinHint(i, j);
    } else if (getNumChildren() > 0) {
      jh =
          getChild(0)
          .getJoinHint(i, j);
    }
    return jh;
  }
  public String getAntiJoinHint(){
    String jh = "";
    if (myBGP.getNumTriples() > 0) {
      jh = myBGP.getAntiJoinHint();
    } else if (getNumChildren() > 0) {
      jh =
          getChild(0)
          .getAntiJoinHint();
    }
    return jh;
  }

  /**
   * @param pbgp, parent Bgp
   * @param alias Name of the view in join expressions, e.g. PB1
   */
  public void pushBGP(SPARQLBGP pbgp, String alias) {
    // Type-2 nodes never take a pushed BGP. A node with its own triples merges the parent BGP into
    // its own; an empty node keeps it so it can pass it on to its children.
    if (getType() != 2) {
      if (myBGP.getNumTriples() > 0) {
        // if current BGP has non zero triples, push it 
        myBGP.pushBGP(pbgp, alias);
      }
      else {
        // Current BGP is not pushable, push parentBGP if at least one child needs it
        this.pushingParentBGP = true;
        this.parentBGPAlias = alias;
        this.parentBGP = pbgp;
      }
    }
  }

  public boolean needsParentBGPPushDown() {
    boolean need = false;
    if (getType() != 2) {
      if (myBGP.getNumTriples() > 0) {
        need = myBGP.needsParentBGPPushDown();
      }
      else {
        // An empty node needs the parent BGP when any child does; for a type-2 node the answer is
        // always false.
        for (int i = 0; i < getNumChildren(); i++) {
          SPARQLTreeNode c = getChild(i);
          if (c.needsParentBGPPushDown()) {
            need = true;
            break;
          }
        }
      }
    }
    return need;
  }

  public List<Filter> getAllFilters() {
    return myFilters;
  }
  
  public Set<String> getBGPVars() {
    return myBGP.getBGPVars();
  }

  public Set<String> getOptionalBGPVars() {
    return myBGP.getOptionalBGPVars();
  }

  public List<SPARQLTriplesBlock> getBGPMandatoryTriplesBlocks() {
    return myBGP.getMandatoryTriplesBlocks();
  }

  public List<SPARQLTriplesBlock> getBGPTriplesBlocks() {
    return myBGP.getTriplesBlocks();
  }

  public List<SPARQLTriplesBlock> getBGPOptionalTriplesBlocks() {
    return myBGP.getOptionalTriplesBlocks();
  }

  public void setIsGraphQuery(boolean p) {
    this.graphQuery = p;
    myBGP.setIsGraphQuery(p);
  }

  public boolean isGraphQuery() {
    return graphQuery;
  }

  public void setActiveGraph(ASTTripleAtom aGraph) {
    this.activeGraph = aGraph;
    myBGP.setActiveGraph(aGraph);
  }
  public  ASTTripleAtom getActiveGraph(){
    return this.activeGraph;
  }
  /**
   * @param jVars
   */
  public void addJoinVarsForHint(Set<String> jVars) {
    myBGP.addJoinVarsForHint(jVars);
  }
  /**
   *  push having vars from init filter array into each bgp
   *  and collectHaving vars from bgp into init filter array
   * @throws RDFException
   */
  public void propagateLexVars() throws RDFException {
    // Lex vars sent down are this node's required lex vars plus lex vars not bound in this BGP;
    // the type-1 node also adds lex vars inherited from its parent scope. The same set is given to
    // every filter before the children are handled.
    Set<String> havingVars=new HashSet<String>(getRequiredLexVars());
    // collect non local having vars
    havingVars.addAll(QueryUtils.getDistinctVars(getAllLexVars(), getBGPVars()));
    // add PLS having vars,which derived from root node
    if(type==1)
      havingVars.addAll(plsLexVars);
    List<Filter>filters= getAllFilters();
    // push all non local having vars to each filter
    for(Filter f:filters){
      f.setLexVars(havingVars);
    }
    // Collect having variables
    Set<String>vars=null;
    int numChildren = getNumChildren();
    for (int i = 0; i < numChildren; i++) {
      SPARQLTreeNode c = getChild(i);
      // collect having vars from each child 
      c.propagateLexVars();
    }
    
  }
  /**
   * Sets the in-scope variables of this node, its children and its filters.
   * @param scopeVars
   * @throws RDFException
   */
  public void setInScopeVars(Set<String> scopeVars) throws RDFException{
    // Each child's scope is this BGP's vars plus the cumulative vars of the children before it,
    // which models left-to-right join order. The parent scope is only stored in plsVars and is not
    // passed down.
    Set<String> nscope=new HashSet<String>();
    plsVars.addAll(scopeVars);
    nscope.addAll(getBGPVars());
    int numChildren = getNumChildren();
    Set<String> emptyScope=null;
    for (int i = 0; i < numChildren; i++) {
     SPARQLTreeNode c = getChild(i);
      c.setInScopeVars(nscope);
      nscope.addAll(c.getCumulativeVars());
    }
    // Filters see this node's cumulative vars, plus the parent-scope vars only on a type-1 node;
    // emptyScope keeps the set without them.
    nscope=new HashSet<String>(getCumulativeVars());
    emptyScope= new HashSet<String>(nscope);
    if(type==1){
     nscope.addAll(plsVars);
    }
    List<Filter> filters= getAllFilters();
    for(Filter f : filters){
      f.setInScopeVars(nscope, emptyScope);
      f.setDefBoundVars(getDefiniteBoundVars());
    }
  }
  /**
   * Sets the in-scope lex variables of this node and its children.
   * @param scopeVars
   * @throws RDFException
   */
  public void setInScopeLexVars(Set<String> scopeVars) throws RDFException{
    // Same left-to-right scheme as setInScopeVars, applied to lex vars.
    Set<String> nscope=new HashSet<String>();
    plsLexVars.addAll(scopeVars);
    nscope.addAll(myBGP.getAllLexVars());
    int numChildren = getNumChildren();
    for (int i = 0; i < numChildren; i++) {
     SPARQLTreeNode c = getChild(i);
      c.setInScopeLexVars(nscope);
      nscope.addAll(c.getAllLexVars());
    }
  }
  /**
   * Sorts the filters of this node into BGP, non-BGP and child join filters,
   * then does the same for the children.
   * @throws RDFException
   */

  public void allocateFilters() throws RDFException{
    localBGPFilters = new ArrayList<Filter>();
    localNonBGPFilters = new ArrayList<Filter>();
    childJoinFilters = new ArrayList<List<Filter>>();
    // A local filter whose vars are all in this BGP goes to the BGP; one that also uses child vars
    // stays at node level. A filter the BGP refuses is kept in rejectedBGPFilters, which is not
    // reset here and builds up over repeated calls.
    Set<String> bgpVars = getBGPVars();
    // Sort local filters into 2 collections: local BGP filters, local non-BGP filters.
    for (Filter filter : getLocalFilters()) {
      if (bgpVars.containsAll(filter.getVars())) {
        localBGPFilters.add(filter);
      } else {
        localNonBGPFilters.add(filter);
      }
    }
    //  push all local bgpfilters to bgp and collect rejected filters
    for (Filter filter : localBGPFilters) {
      boolean accepted = myBGP.addFilter(filter);
      if (!accepted) {
        rejectedBGPFilters.add(filter);
      }
    }
    // Now gather the non-local filters of each child
    int numChildren = getNumChildren();
    // childJoinFilters holds one list per child, in child order, even when the list is empty, so
    // index i always matches child i.
    for (int i = 0; i < numChildren; i++)
    {
      SPARQLTreeNode c = getChild(i);
      List<Filter> cf = new ArrayList<Filter>();
      cf.addAll(c.getNonLocalFilters());
      childJoinFilters.add(cf);
    }
    // Push param filters down the tree
    for (int i = 0; i < numChildren; i++) {
      SPARQLTreeNode c = getChild(i);
      c.allocateFilters();
    }
   
  }
  /**
   * clear existing aux table list
   */
  public void popSPMAuxTabsInfo(){
    int numChildren = getNumChildren();
    myBGP.popSPMAuxTabsInfo();
    for (int i = 0; i < numChildren; i++) {
      SPARQLTreeNode c = getChild(i);
      c.popSPMAuxTabsInfo();
    }
  }

  /**
   * Every child that needs a push is served before recursing, so a node pushes its kept parent BGP
   * in preference to its own. Each child gets a shallow clone of the BGP.
   */
  public void setPushedBGPs() throws RDFException {
    int numChildren = getNumChildren();
    for (int i = 0; i < numChildren; i++) {
      SPARQLTreeNode c = getChild(i);
      if (c.needsParentBGPPushDown()) {
        // A node holding a parent BGP forwards that one instead of its own, since it has no
        // triples of its own to push.
        if (this.pushingParentBGP) {
          // Pushing parent node's BGP down
          c.pushBGP(parentBGP.shallowClone(), this.parentBGPAlias);
        } else if (myBGP.getNumTriples() > 0) {
          // Push this node's BGP down
          pushingMyBGP = true;
          c.pushBGP(myBGP.shallowClone(), myBgpWithAlias);
        }
      }
    }
    for (int i = 0; i < numChildren; i++) {
      SPARQLTreeNode c = getChild(i);
      c.setPushedBGPs();
    }
  }
  /**
   * Add updated required lex variable from children
   */
  public void setLexVars() throws RDFException {
    Set<String> allLexVars = getAllLexVars();
    List<Filter>lfs=null;
    int numChildren = getNumChildren();
    List<Filter> nlfs=null;
    for (int i = 0; i < numChildren; i++) {
     SPARQLTreeNode c = getChild(i);
      // Each child is told about the lex vars of this node that it actually binds, and this
      // happens for all children before any of them recurses.
      c.addLexVars(QueryUtils.getCommonVars(allLexVars, c.getCumulativeVars()));
    }
    for (int i = 0; i < numChildren; i++) {
     SPARQLTreeNode c = getChild(i);
      c.setLexVars();
    }
  }
  /**
   *
   * @throws RDFException
   */
  public void initFilters() throws RDFException {
    for (Filter f : myFilters) {
      f.init();
    }
    int numChildren = getNumChildren();
    for (int i = 0; i < numChildren; i++) {
      SPARQLTreeNode c = getChild(i);
      c.initFilters();
    }
  }

  public boolean verifyPushedBGPs()
    throws RDFException
  {
    boolean valid = true;
    boolean ok = myBGP.verifyPushedBGP();
    if (!ok) {
      valid = false;
    }
    // Verify the pushed BGPs of each child subtree
    int numChildren = getNumChildren();
    for (int i = 0; i < numChildren; i++)
    {
      SPARQLTreeNode c = getChild(i);
      ok = c.verifyPushedBGPs();
      if (!ok)
      {
        valid = false;
      }
    }
    return valid;
  }
  // Set local selectivity of the bgp
  public void setLocalSelectivity(){
    myBGP.setLocalSelectivity();
    int numChildren = getNumChildren();
    for (int i = 0; i < numChildren; i++)
    {
      SPARQLTreeNode c = getChild(i); 
      c.setLocalSelectivity();
    }
    
  }
  /**
   * @param selectivity
   */
  public int setGlobalSelectivity(int selectivity){
    // The selectivity passed down combines this BGP's local selectivity with the incoming value,
    // and only type-0 children fold their result back in; later children see the running value.
    // The BGP's global selectivity is set with the value after the first child.
    int ns = 0;
    int ch = 0;
    int cls = myBGP.getLocalSelectivity();
    ns = QueryUtils.combineSelectivity(cls,selectivity);
    int numChildren = getNumChildren();
    if(numChildren>0){
      for (int i = 0; i < numChildren; i++)
      {
        SPARQLTreeNode c = getChild(i); 
        cls = c.setGlobalSelectivity(ns);
        ch = c.getType();
        if(ch==0){
          ns= QueryUtils.combineSelectivity(cls,ns);
        }
        if(i==0){
          //set global selectivity for first child
          myBGP.setGlobalSelectivity(ns);
        }
      }
    }else
      myBGP.setGlobalSelectivity(ns);
    nodeSelectivity = ns;
    return ns;
  }
  /**
   * set unmask flag,
   */
  public void markForUnmask(){
    this.unmaskGraph = true;
  }
  /**
   * clear unmask flag
   */
  public void unmarkForUnmask(){
    this.unmaskGraph = false;
  }
  /**
   * clear lists
   */
  public void resetVarLists(){
    // Cached var sets must be reset after any change to the tree, filters or BGP, since every getX
    // below builds its set once and returns that same set afterwards. myLobVars and myVcVars are
    // not cleared here.
    myCumulativeVars = null;
    myCumulativeAndPushedVars = null;
    myRequiredLexVars = null;
    myAllLexVars = null;
    myDefBoundVars = null;
    myDefBoundAndPushedVars =null;
    myPushCandidates = null;
    myCumulativeHintVars=null;
    myProjectVars = null;
    myCumulativeBindVars = null;
    for(int i=0; i<getNumChildren(); i++)
      getChild(i).resetVarLists();
  }

  // Helper method to get the hint
  protected String getTopLevelHint() {
    // Top level  hint, if it exists
    String topHint = "";
    if (this.ctx.optParamHint != null && this.ctx.optParamHint.length() > 0) {
      topHint = " /*+ " + this.ctx.optParamHint + " */ ";
    }
    return topHint;
  }

  public int getBGPId() {
    return myBGP.getId();
  }
  public void addProjectVars(Set<String> v){
    projectVars.addAll(v);
  }


  public void addProjectVar(String var){
    projectVars.add(var);
  }
  
  public Set<String> getLobVars() {
    // With contextFlags bit 8 set, no vars are LOB. Otherwise child LOB vars count only when they
    // are not VARCHAR vars of this subtree, and type-2 children are skipped.
    if(myLobVars==null){
      if((ctx.contextFlags&8)>0)
        myLobVars = Collections.emptySet();
      else {
        Set<String> vcVars = getVcVars();
        myLobVars = new HashSet<String>();
        if(myBGP != null)
          myLobVars.addAll(myBGP.getLobVars());
        for(int i=0; i<getNumChildren(); i++) {
          SPARQLTreeNode child = getChild(i);
          if(child.getType() != 2)
            myLobVars.addAll(QueryUtils.getDistinctVars(child.getLobVars(), vcVars));
        }
      }
      myLobVars = Collections.unmodifiableSet(myLobVars);
    }
    return myLobVars;
  }
  
  public Set<String> getVcVars() {
    // With contextFlags bit 8 set, every BGP var counts as VARCHAR. Otherwise only type-0 children
    // add to the set.
    if(myVcVars == null) {
      if((ctx.contextFlags&8)>0)
        myVcVars = getBGPVars();
      else {
        myVcVars = new HashSet<String>();
        if(myBGP != null)
          myVcVars.addAll(myBGP.getVcVars());
        for(int i=0; i<getNumChildren(); i++) {
          SPARQLTreeNode child = getChild(i);
          if(child.getType() == 0)
            myVcVars.addAll(child.getVcVars());
        }
      }
      myVcVars = Collections.unmodifiableSet(myVcVars);
    }
    return myVcVars;
  }
  

  /**
   * Set of all lexvars & required lex vars of this and children
   */
  public Set<String> getAllLexVars() {
    if(myAllLexVars == null) {
      myAllLexVars = new HashSet<String>();
      myAllLexVars.addAll(lexVars);
      myAllLexVars.addAll(getRequiredLexVars());
      myAllLexVars = Collections.unmodifiableSet(myAllLexVars);
    }
    return myAllLexVars;
  }
  
  /**
   * The required lex vars of the BGP, the children and the filters of this node.
   * @return
   */
  public Set<String> getRequiredLexVars(){
    if(myRequiredLexVars==null) {
      myRequiredLexVars = new HashSet<String>();
      if(myBGP!=null)
        myRequiredLexVars.addAll(myBGP.getRequiredLexVars());
      for (int i = 0; i < getNumChildren(); i++) {
        // Only child-required lex vars that the child binds are passed upward.
        myRequiredLexVars.addAll(QueryUtils.getCommonVars(getChild(i).getRequiredLexVars(), getChild(i).getCumulativeVars()));
      }
      for (Filter f : myFilters) {
        // get all required lex vars upto this node
        myRequiredLexVars.addAll(f.getRequiredLexVars());
      }
      myRequiredLexVars = Collections.unmodifiableSet(myRequiredLexVars);
    }
    return myRequiredLexVars;
  }

  //add lex var for this node
  public void addLexVar(String v)
  {

  lexVars.add(v);
  }

 //add lex vars for this node
  public void addLexVars(Set<String> v)
  {

  lexVars.addAll(v);
  }

  /**
   * true: if not a union child, no model flags set, not a graph query,
   * no children, BGP is null or empty and no filters.
   * @return
   */
  public boolean isEmpty(){
    boolean ret=false;
    // A union child, a node with contextFlags bits 1 or 2 set, or a graph query is never empty;
    // otherwise a node is empty only when it has no children, no triples and no filters.
    if(getParent() instanceof UnionSPARQLTreeNode)
      ret=false;
    else if((ctx.contextFlags&3)>0)
      ret=false;
    else if(isGraphQuery())
      ret=false;
    else if(getNumChildren()==0 && (myBGP==null||myBGP.getNumTriples()==0) && myFilters.isEmpty())
      ret=true;
    return ret;
  }

  public boolean containsEmptyBGP() {
    // Check if this node or any child contains and empty BGP
    boolean cEmptyBGP = containsEmptyLocalBGP();
    if( cEmptyBGP )
      return cEmptyBGP;
    // Now check if any children have an emtpy BGP
    for(int i=0; i<getNumChildren(); i++) {
      SPARQLTreeNode child = getChild(i);
      if( child.containsEmptyBGP() )
        return true;
    }
    return false;
  }

  public boolean containsEmptyLocalBGP() {
    // With these context flags set, BGP's need not exist
    if( (ctx.contextFlags&3)>0) {
      return false;
    } else {
      if( myBGP!=null && myBGP.getNumTriples()!=0 )
        return false;
      else
        return true;
    }
  }

  public Set<String> getDefiniteBoundVars() {
    if( myDefBoundVars == null ) {
      myDefBoundVars = new HashSet<String>();
      myDefBoundVars.addAll(myBGP.getDefiniteBoundVars());
      for(int i=0; i<getNumChildren(); i++) {
        SPARQLTreeNode child = getChild(i);
        // Only type-0 children add definitely bound vars; vars from other child types may be
        // unbound.
        if( child.getType() == 0 )
          myDefBoundVars.addAll(child.getDefiniteBoundVars());
      }
      myDefBoundVars = Collections.unmodifiableSet(myDefBoundVars);
    }
    return myDefBoundVars;
  }
  
  public Set<String> getDefiniteBoundAndPushedVars() {
    if( myDefBoundAndPushedVars == null ) {
      myDefBoundAndPushedVars = new HashSet<String>();
      myDefBoundAndPushedVars.addAll(myBGP.getDefiniteBoundAndPushedVars());
      for(int i=0; i<getNumChildren(); i++) {
        SPARQLTreeNode child = getChild(i);
        if( child.getType() == 0 )
          myDefBoundAndPushedVars.addAll(child.getDefiniteBoundAndPushedVars());
      }
      myDefBoundAndPushedVars = Collections.unmodifiableSet(myDefBoundAndPushedVars);
    }
    return myDefBoundAndPushedVars;
  }
  
  public int getType() {
    return type;
  }

  public SPARQLTreeNode getParent() {
    return parent;
  }

  public SPARQLTreeNode getChild(int i) {
    return children.get(i);
  }

  public SPARQLTreeNode removeChild(int i) {
    return children.remove(i);
  }

  public int getNumChildren() {
    return children.size();
  }

  public List<Filter> getLocalFilters() {
    // A filter is local when every var it uses is bound somewhere in this subtree, type-2 children
    // excluded; otherwise it is non-local and is later collected by the parent as a join filter.
    Set<String> nodeVars = getCumulativeVars();
    List<Filter> lfs = new ArrayList<Filter>();
    for (Filter filter :myFilters) {
      if( nodeVars.containsAll(filter.getVars()) )
        lfs.add(filter);
    }
    return lfs;
  }

  public List<Filter> getNonLocalFilters() {
    Set<String> nodeVars = getCumulativeVars();
    List<Filter> lfs = new ArrayList<Filter>();
    for (Filter filter :myFilters) {
      if( !nodeVars.containsAll(filter.getVars()) )
        lfs.add(filter);
    }
    return lfs;
  }
  //Returns true is this node contains filter containing child var
  public boolean hasChildVarFilter(){
    Set<String> nodevars=getBGPVars();
    // Child vars are cumulative vars minus this BGP's vars, so a var bound both here and in a
    // child does not count.
    Set<String> childVars=new HashSet<String>(getCumulativeVars());
    childVars.removeAll(nodevars);
    for (Filter filter :myFilters) {
      Set<String> filterVars=filter.getVars();
      for(String v: childVars){
        if(filterVars.contains(v))
            return true;
      }
    }
    return false;
  }
  // Returns true if filter contains EXISTS 
  public boolean hasExistsFilter(){
    for (Filter filter :myFilters) {
         if(filter.containsExists())
            return true;
      }
    return false;
  }
  public Set<String> getBGPAndPushedVars() {
    return myBGP.getBGPAndPushedVars();
  }
  /**
   * ignores minus child nodes
   * @return 
   */
  public Set<String> getCumulativeVars() {
    // Type-2 children are excluded, so their vars are never visible above them.
    if(myCumulativeVars==null){
      myCumulativeVars = new HashSet<String>();
      for (SPARQLTreeNode n : children) {
        if (n.getType() != 2) {
          myCumulativeVars.addAll(n.getCumulativeVars());
        }
      }
      myCumulativeVars.addAll(myBGP.getBGPVars());
      myCumulativeVars = Collections.unmodifiableSet(myCumulativeVars);
    }
    return myCumulativeVars;
  }

  public Set<String> getCumulativeAndPushedVars() {
    if (myCumulativeAndPushedVars == null) {
      myCumulativeAndPushedVars = new HashSet<String>();
      for (SPARQLTreeNode n : children) {
        if (n.getType() != 2) {
          myCumulativeAndPushedVars.addAll(n.getCumulativeAndPushedVars());
        }
      }
      myCumulativeAndPushedVars.addAll(myBGP.getBGPAndPushedVars());
      myCumulativeAndPushedVars = Collections.unmodifiableSet(myCumulativeAndPushedVars);
    }

    return myCumulativeAndPushedVars;
  }
  //returns filter join vars and bind vars of this node and children
  public Set<String> getPushCandidates() {
    if (myPushCandidates == null) {
      myPushCandidates = new HashSet<String>();
      for (Filter f : myFilters) {
        myPushCandidates.addAll(f.getfJoinVars());
        myPushCandidates.addAll(f.getBindVars());
      }
      for (SPARQLTreeNode n : children) {
        myPushCandidates.addAll(n.getPushCandidates());
      }
      myPushCandidates.addAll(myBGP.getBindVars());
      myPushCandidates.addAll(myBGP.getSPMAuxValueVars());
      myPushCandidates = Collections.unmodifiableSet(myPushCandidates);
    }
    return myPushCandidates;
  }

  public Set<String> getCumulativeHintVars() {
    if (myCumulativeHintVars == null) {
      myCumulativeHintVars = new HashSet<String>();
      if (myBGP!=null)
        myCumulativeHintVars.addAll(myBGP.getHintVars());
      for (SPARQLTreeNode n : children) {
        myCumulativeHintVars.addAll(n.getCumulativeHintVars());
      }
      myCumulativeHintVars = Collections.unmodifiableSet(myCumulativeHintVars);
    }
    return myCumulativeHintVars;
  }
  public Set<String> getProjectVars() {
    if(myProjectVars==null){
      myProjectVars= new HashSet<String>();
      myProjectVars.addAll(projectVars);
      // Copy up required lex vars that are cumulative vars and have a val column
      myProjectVars.addAll(QueryUtils.getCommonVars(getAllLexVars(), this.getCumulativeAndPushedVars()));
      myProjectVars= Collections.unmodifiableSet(myProjectVars);
    }
    return myProjectVars;
  }

  public void genOuterSelectComponents(Set<String> vars, Set<String> clobVars, Map<String,List<String>> varValueColumnMap,String[] columns, String[] lcolumns, 
                                       Map<String, String> lOuterSubQ, Set<String> rdfTColVars) throws SQLException{
    myBGP.genOuterSelectComponents(vars, clobVars,varValueColumnMap, columns, lcolumns, lOuterSubQ, rdfTColVars );
  }
 
  public String buildSubQForCLOB(String v, String subjAlias, String pAlias) throws SQLException{
    return myBGP.buildSubQForCLOB(v, subjAlias, pAlias, getLobVars());
  }
  /**
   * Push join vars. The join processing is L2R, so push vars from 0->N child node.
   */
  public void pushJoinVarsForHint() {
    // Have a list of vars at each node level
    Set<String> levelVars = new HashSet<String>();
    // First vars at this node
    levelVars.addAll(getBGPAndPushedVars());
    // Add join vars
    levelVars.addAll(myBGP.getJoinVarsForHint());
    int numChildren = getNumChildren();
    for (int i = 0; i < numChildren; i++) {
      SPARQLTreeNode child = getChild(i);
      // ask child to add join vars
      child.addJoinVarsForHint(levelVars);
      // Push a level down
      child.pushJoinVarsForHint();
      // Current level contains the cumulative vars of this child node,
      // vars up to this level is applied on the output of this child
      levelVars.addAll(child.getCumulativeAndPushedVars());
    }

  }

  public void setLimit(int val) {
    this.limit = val;
  }
  public void setBindIds(SortedSet<Integer> ids) {
    this.bindIds = ids;
  }
  public SortedSet<Integer> getBindIds() {
    return this.bindIds;
  }

  public Set<String> getCumulativeBindVars() {
    if (myCumulativeBindVars == null) {
      myCumulativeBindVars = new HashSet<String>();
      if (myBGP != null)
        myCumulativeBindVars.addAll(myBGP.getBindVars());
      for (SPARQLTreeNode n : children) {
        myCumulativeBindVars.addAll(n.getCumulativeBindVars());
      }
      myCumulativeBindVars = Collections.unmodifiableSet(myCumulativeBindVars);
    }
    return myCumulativeBindVars;
  }

  public void setSparqlText(String sparqlText) {
    this.sparqlText = sparqlText;
  }

  public String getSparqlText() {
    return sparqlText;
  }

  public void setOverloadedServiceInfo(int info) {
    this.overloadedServiceInfo = info;
  }

  public int getOverloadedServiceInfo() {
    return this.overloadedServiceInfo;
  }

  protected Set<String> getJoinVarsForFilters(List<Filter> flts) {
    Set<String> jVars = new HashSet<String>();
    for (Filter f : flts) {
      jVars.addAll(f.getfJoinVars());
      jVars.addAll(f.getBindVars());
    }
    return jVars;
  }

  /**
   * Get vars that have user specified bind
   * @param flts
   * @return
   */
  protected Set<String> getBindVarsForFilters(List<Filter> flts) {
    Set<String> jVars = new HashSet<String>();
    for (Filter f : flts) {
      jVars.addAll(f.getBindVars());
    }
    return jVars;
  }

  /**
   * Get vars that have user specified bind
   * @param flts
   * @return
   */
  protected Set<ASTTripleAtom.BindVar> getBindVarObjsForFilters(List<Filter> flts) {
    Set<ASTTripleAtom.BindVar> jVars = new HashSet<ASTTripleAtom.BindVar>();
    for (Filter f : flts) {
      jVars.addAll(f.getBindVarObjs());
    }
    return jVars;
  }


  // Push BGP down to the children
  protected void setPushedBGP() throws RDFException {
    // Setup push down BGP's for children
    int numChildren = getNumChildren();
    for (int i = 0; i < numChildren; i++) {
      SPARQLTreeNode c = getChild(i);
      if (c.needsParentBGPPushDown()) {
        if (this.pushingParentBGP) {
          // Pushing parent node's BGP down
          c.pushBGP(parentBGP.shallowClone(), this.parentBGPAlias);
        } else if (myBGP.getNumTriples() > 0) {
          // Push this node's BGP down
          pushingMyBGP = true;
          c.pushBGP(myBGP.shallowClone(), myBgpWithAlias);
        }
      }
    }
  }

  protected String buildSelectForVar(String alias, String v, Set<String> vidVars, Set<String> lobVars, Set<String> smpVarSet) throws SQLException {
    StringBuffer colVal = new StringBuffer("");
    int numColsForV = 1;
    int start = 0;
    // composed RDF term column instead of the projected term column
    boolean addRdfTerm = false;
    // Only vid variables get all eight attribute columns (varProjColumns 0..7); others get just
    // the value column at index 0. A LOB variable adds a ninth column: in smp mode a composed term
    // takes it, otherwise the stored term column at index 8 is projected.
    if(vidVars.contains(v)) {
      // Get columns for all attributes for this variable
      numColsForV = 8;
      if(lobVars.contains(v)){
        if(smpVarSet.contains(v))
          addRdfTerm = true;
        else
          numColsForV+=1;
    }
    } 
     
    // Index 1 of varProjColumns is the empty suffix, so i=1 projects the bare variable column
    // alias.v.
    for(int i=start; i<numColsForV; i++) {
      // Prepare string for BGP
      String colName = varProjColumns[i];
      String colstr = alias +"."+v+colName;
      colstr = QueryUtils.buildAliasExpr(ctx, colstr, v+colName);
      QueryUtils.appendToList(colVal, colstr, ", ", "");
    }
    if(addRdfTerm){
        String cstr= composeRDFTForVar(alias,v, null, false, false, false, true);
        cstr=QueryUtils.buildAliasExpr(ctx, cstr, v+varProjColumns[8]);
        QueryUtils.appendToList(colVal, cstr, ", ", "");
    }
     return colVal.toString();
  }

  /**
   * 
   * @param colAlias
   * @param v
   * @param valueColMap value columns per variable, used if fromMap
   * @param forClob
   * @param fromMap
   * @param handleClobComp
   * @param smp
   * @return
   * @throws SQLException
   */
  protected String buildCanonRDFTForVar(String colAlias, String v, Map<String, List<String>> valueColMap, boolean forClob, boolean fromMap, boolean handleClobComp, boolean smp ) throws SQLException {
    return buildRDFTForVar(colAlias, v, valueColMap, forClob, fromMap,handleClobComp, smp, false, RDFCT_FUNC);
  }

  protected String buildRDFTForVar(String colAlias, String v, Map<String, List<String>> valueColMap, boolean forClob, boolean fromMap, boolean handleClobComp, boolean smp) throws SQLException {
    return buildRDFTForVar(colAlias, v, valueColMap, forClob, fromMap,handleClobComp, smp, false, RDFT_FUNC);
  }
   protected String composeRDFTForVar(String colAlias, String v, Map<String, List<String>> valueColMap, boolean forClob, boolean fromMap, boolean handleClobComp, boolean smp) throws SQLException {
    return buildRDFTForVar(colAlias, v, valueColMap, forClob, fromMap,handleClobComp, smp, true, RDFT_FUNC);
  }


  protected String buildRDFTForVar(String colAlias, String v, Map<String, List<String>> valueColMap, boolean forClob, boolean fromMap, boolean handleClobComp, boolean smp, boolean forceFunCall, String rdfFunc) throws SQLException{
     StringBuffer colVal = new StringBuffer("");
     // RDFT_VC_COLS and RDFT_CLOB_COLS are index lists into the eight compose arguments; the CLOB
     // list adds index 5, the long-literal argument, at the end, so {0,4,6,7} becomes {0,4,6,7,5}.
     int[] rdfCols=RDFT_VC_COLS;
     if(forClob)
       rdfCols=RDFT_CLOB_COLS;
     if(!fromMap){
        // Argument order is fixed and read by index elsewhere: 0 value, 1 vid, 2 prefix, 3 suffix,
        // 4 value type, 5 long literal, 6 literal type, 7 language.
        List<String> rdfCompArgs = new ArrayList<String>(8);
        rdfCompArgs.add(colAlias+"."+v);
        rdfCompArgs.add(colAlias+"."+v+vid_alias);
        rdfCompArgs.add(colAlias+"."+v+prefix_alias);
        rdfCompArgs.add(colAlias+"."+v+suffix_alias);
        rdfCompArgs.add(colAlias+"."+v+vtype_alias);
        if(handleClobComp) {
          // With smp the long literal is passed as NULL; otherwise the CLOB value comes from the
          // first child's subquery, so a node handling CLOB composition must have at least one
          // child.
          if(smp)
            rdfCompArgs.add("NULL");
          else
            rdfCompArgs.add(getChild(0).buildSubQForCLOB(v, colAlias+"."+v+vid_alias, colAlias+"."+v+prefix_alias));
        }else
            rdfCompArgs.add(colAlias+"."+v+longLit_alias);
        //literal type
        rdfCompArgs.add(colAlias+"."+v+litType_alias);
        //lang type
        rdfCompArgs.add(colAlias+"."+v+langType_alias);
        // Three outcomes here: with smp and a non-CLOB term the precomputed term column is used as
        // is; with smp and a CLOB term the compose call runs only when the long-literal argument
        // (index 5) is non-null, otherwise the stored term is cast to CLOB; without smp the term
        // is built inline unless inline building is disabled or the canonical function is
        // requested.
        if(forceFunCall==false &&!ctx.disableClobRDFTOpt&&smp&&!forClob){
          //optimized in-memory table term usage
          colVal.append(colAlias+"."+v+term_alias);
        }
        else if(forceFunCall==false &&!ctx.disableClobRDFTOpt&&smp&&forClob){
          String tVC= QueryUtils.buildFuncCall(rdfFunc, rdfCols, rdfCompArgs) ;
          colVal.append("NVL2("+rdfCompArgs.get(5)+","+tVC+","+"TO_CLOB("+colAlias+"."+v+term_alias+"))");
        }
        // Inline term building to avoid the compose function call
        else if(!ctx.disableInLineRDFT&&!ctx.disableClobRDFTOpt&&!smp&&!forceFunCall&&!rdfFunc.equals(RDFCT_FUNC)){
          colVal.append(QueryUtils.buildInLineRDFT(rdfCompArgs.get(0), rdfCompArgs.get(4), rdfCompArgs.get(7), rdfCompArgs.get(6), false, false));
     }
     else{
       // For non-CLOB terms the value argument is replaced with a substring-safe name before the
       // compose call; CLOB compose calls keep the raw column.
       if(!forClob)
         rdfCompArgs = updateVnameForSubstr(rdfCompArgs);
       colVal.append(QueryUtils.buildFuncCall(rdfFunc, rdfCols, rdfCompArgs));
     }
    }
    else{
      // direct access
      List<String> rdfCompArgs = valueColMap.get(v);
      if(!ctx.disableInLineRDFT&&!ctx.disableClobRDFTOpt&&!smp&&!forceFunCall&&!rdfFunc.equals(RDFCT_FUNC)){
          colVal.append(QueryUtils.buildInLineRDFT(rdfCompArgs.get(0), rdfCompArgs.get(4), rdfCompArgs.get(7), rdfCompArgs.get(6), false, false));
      }
      else{
        if(!forClob)
         rdfCompArgs = updateVnameForSubstr(rdfCompArgs);
        colVal.append(QueryUtils.buildFuncCall(rdfFunc, rdfCols, rdfCompArgs));
      }
    }
    return colVal.toString();
  }
  protected String buildNullValueForVar(int i, int colAlias, int termAlias) {
    String cval="NULL";
    if(i==colAlias)
      cval="TO_NUMBER(NULL)";
    else if(i==termAlias)
      cval="TO_CLOB(NULL)";
    return cval;
  }

  protected String buildFinalValueJoinHint(Collection<String> valColJV) {
    StringBuffer joinHint = new StringBuffer("");
    // No merge hint
    if( (!ctx.disableNoMerge && (ctx.contextFlags & 8) == 0) || ctx.enableNoMerge ) {
      joinHint.append(TranslateEngine.DEFAULT_Q_HINT);
    }
    // No swap
    if( !ctx.disableNoSwap ) {
      joinHint.append(" ").append(TranslateEngine.NO_SWAP_HINT);
    }
    // Build hint for LHS,NO_SWAP_JOIN and prevent swap for SPM joins
    if(!ctx.disableValueNoSwap&&!valColJV.isEmpty()){
      StringBuffer vtN = new StringBuffer(" LEADING(" + MAIN_ALIAS);
      StringBuffer noStap=new StringBuffer("");
      for (String vid : valColJV) {
        vtN.append(" ").append(vid);
        noStap.append(" NO_SWAP_JOIN_INPUTS(").append(vid).append(")");
      }
      vtN.append(")");
      joinHint.append(vtN).append(noStap);
    }
    // Add join method hint
    if(!valColJV.isEmpty() && ( (this.ctx.finalValJoinFlag & (1 | 2)) > 0 ||
        (nodeSelectivity == 0 && this.ctx.useAutoHints && this.ctx.useAutoValueHints ))) {      
      String mthHint = "";
      if((this.ctx.finalValJoinFlag & 1) > 0)
        mthHint = " USE_HASH";
      else if((this.ctx.finalValJoinFlag & 2) > 0)
        mthHint = " USE_NL";
      else
        mthHint = " USE_HASH";
      joinHint.append(" ").append(mthHint);
      joinHint.append("(");
      for (String vid : valColJV) {
        joinHint.append(vid).append(" ");
      }
      joinHint.append(")");
    }
   
    // Bit 4 of finalValJoinFlag adds NO_INDEX for every value-table alias, independent of the
    // method bits.
    if(!valColJV.isEmpty() && ((this.ctx.finalValJoinFlag & 4) > 0)) {
      for (String vid : valColJV) {
        joinHint.append(" NO_INDEX(").append(vid).append(")");
      }
    }
    // The hint comment is wrapped only if something was appended, so with every option off the
    // result is an empty string rather than an empty hint.
    if(joinHint.length()>0){
      joinHint.insert(0, "/*+ ");
      joinHint.append(" */");
    }
    return joinHint.toString();
  }

  protected String buildWithForBind() {
    StringBuffer buf = new StringBuffer("");
    boolean first = true;
    for (Integer bid : getBindIds()) {
      if( !first )
        buf.append(",\n");
      if(ctx.useBindValues ){
        // weaker form, we expect ids and RDF terms to come in pairs 
        buf.append("BV"+bid+" AS (SELECT :"+String.valueOf(2*bid)+" AS VALUE_ID, SDO_RDF_TERM(:"+String.valueOf(2*bid+1)+") AS TERM FROM DUAL)");
      }else
      buf.append("BV"+bid+" AS (SELECT ? AS VALUE_ID, SDO_RDF_TERM(?) AS TERM FROM DUAL)");
      first = false;
    }
    // The WITH prefix is added only if at least one bind id exists, so an empty set yields an
    // empty string.
    if( buf.length() > 0 ) {
      buf.insert(0, "WITH /*+ MATERIALIZE */\n");
      buf.append("\n");
    }
    return buf.toString();
  }
  protected String escapeColumnSpecialChars(String escFunc, String colExpr){
    return escFunc+"("+colExpr+
    ", options=>' SPCLCH_ONLY=T NETWORK_STORAGE_FORM=UNESC '"
      +QueryUtils.getMaxVcLenArg(ctx)
       +") ";
  }
  protected String unescapeColumn(String unescFunc, String colExpr){
    return unescapeColumn(unescFunc, colExpr, false);
  }

  protected String unescapeColumn(String unescFunc, String colExpr, boolean noTC)
  {
    // The unescape function is called only when the value contains a backslash; other values pass
    // through unchanged, which avoids a function call per row.
    return "(CASE WHEN INSTR(" + colExpr+
    ",'\\') > 0 THEN "
      + unescFunc + "(" + (noTC?colExpr+",options=>'NO_TC=T'":colExpr)
      + QueryUtils.getMaxVcLenArg(ctx)
      +") ELSE " + colExpr + " END)";
  }

  protected String wrapForUnescape(String query, List<String> projectionVars, String ROWNUM, boolean carryRdfTerms){
    String termUnescFunc = CLOB_TERM_ESC_FUNC;
    if(ctx.vcTerms)
      termUnescFunc = TERM_ESC_FUNC;

    String select = "SELECT ";
    StringBuffer sb = new StringBuffer("");
    sb.append(select);

    for(String v : projectionVars) {
      // Variables starting with A$ are generated internally and are never projected in the
      // wrapper.
      if(!isGeneratedVar(v)) {
        // In rdfTermsOnly mode the value and attribute columns are dropped unless carryRdfTerms is
        // set; the vid column is always kept. The term column is added only when terms are
        // requested and not already carried.
        if(!ctx.rdfTermsOnly || carryRdfTerms)
          QueryUtils.appendToList(sb, QueryUtils.buildAliasExpr(ctx, unescapeColumn(LIT_ESC_FUNC, v, ctx.noTC), v), ",", select);
        // Taking name of the value column
        String vidAlias = v + vid_alias;
        // append value column
        QueryUtils.appendToList(sb, vidAlias, ",", select);
        if(!ctx.rdfTermsOnly||carryRdfTerms) {
          QueryUtils.appendToList(sb, QueryUtils.buildAliasExpr(ctx, unescapeColumn(LIT_ESC_FUNC, v+prefix_alias, ctx.noTC), v+prefix_alias), ",", select);
          QueryUtils.appendToList(sb, QueryUtils.buildAliasExpr(ctx, unescapeColumn(LIT_ESC_FUNC, v+suffix_alias, ctx.noTC), v+suffix_alias), ",", select);
          QueryUtils.appendToList(sb, v+vtype_alias, ",", select);
          // The long literal uses the CLOB unescape function without the noTC option, unlike the
          // VARCHAR attribute columns.
          QueryUtils.appendToList(sb, QueryUtils.buildAliasExpr(ctx, unescapeColumn(CLOB_LIT_ESC_FUNC, v+longLit_alias), v+longLit_alias), ",", select);
          QueryUtils.appendToList(sb, QueryUtils.buildAliasExpr(ctx, unescapeColumn(LIT_ESC_FUNC, v+litType_alias, ctx.noTC), v+litType_alias), ",", select);
          QueryUtils.appendToList(sb, QueryUtils.buildAliasExpr(ctx, unescapeColumn(LIT_ESC_FUNC, v+langType_alias, ctx.noTC), v+langType_alias), ",", select);
        }
        if((ctx.plusRDFTerms||ctx.rdfTermsOnly)&& !carryRdfTerms) {
          QueryUtils.appendToList(sb, QueryUtils.buildAliasExpr(ctx, unescapeColumn(termUnescFunc, v+term_alias), v+term_alias), ",", select);
        }
      }
    }
    if( ROWNUM != null )  // Append projection for ROW_NUM
      QueryUtils.appendToList(sb, QueryUtils.buildAliasExpr(ctx, ROWNUM,  "SEM$ROWNUM"), ",", select);

    // Check if there is no projection vars, if so add 1
    if( sb.length()==select.length() ) {
      // No columns selected, in queries like select * from .... where ... transforms into select 1 from where...
      sb.append("1");
    }
    sb.append("\n");

    // Now add from clause
    sb.append(" FROM ("+query+") "+MAIN_ALIAS);
    sb.append("\n");
    sb.append("WHERE (1=1)");
    return sb.toString();
  }
  protected static boolean isGeneratedVar(String v)
  {

    return v!=null&&v.startsWith("A$");
  }

  protected String wrapForEscapeSpecialChars(String query, List<String> projectionVars, String ROWNUM, boolean carryRdfTerms){
    String termEscFunc = CLOB_TERM_DOESC_FUNC;
    if(ctx.vcTerms)
      termEscFunc = TERM_DOESC_FUNC;
    String select = "SELECT ";
    StringBuffer sb = new StringBuffer("");
    sb.append(select);
    for(String v : projectionVars) {
      if(!isGeneratedVar(v)) {
        if(!ctx.rdfTermsOnly || carryRdfTerms)
          QueryUtils.appendToList(sb, v, ",", select);
        // Taking name of the value column
        String vidAlias = (v + vid_alias);
        // append value column
        QueryUtils.appendToList(sb, vidAlias, ",", select);
        if(!ctx.rdfTermsOnly||carryRdfTerms) {
          QueryUtils.appendToList(sb, v+prefix_alias, ",", select);
          QueryUtils.appendToList(sb, v+suffix_alias, ",", select);
          QueryUtils.appendToList(sb,  v+vtype_alias, ",", select);
          QueryUtils.appendToList(sb, v+longLit_alias, ",", select);
          QueryUtils.appendToList(sb, v+litType_alias, ",", select);
          QueryUtils.appendToList(sb, v+langType_alias, ",", select);
        }
        if((ctx.plusRDFTerms||ctx.rdfTermsOnly)&& !carryRdfTerms) {
          QueryUtils.appendToList(sb, QueryUtils.buildAliasExpr(ctx, escapeColumnSpecialChars(termEscFunc, v+term_alias), v+term_alias), ",", select);
        }
      }
    }
    if( ROWNUM != null )  // Append projection for ROW_NUM
      QueryUtils.appendToList(sb, QueryUtils.buildAliasExpr(ctx, ROWNUM,  "SEM$ROWNUM"), ",", select);
    // Check if there is no projection vars, if so add 1
    if( sb.length()==select.length() ) {
      // No columns selected, in queries like select * from .... where ... transforms into select 1 from where...
      sb.append("1");
    }
    sb.append("\n");

    // Now add from clause
    sb.append(" FROM ("+query+") "+MAIN_ALIAS);
    sb.append("\n");
    sb.append("WHERE (1=1)");
    return sb.toString();
  }

  public String toString(String indent) {
    String o = indent + getClass().getName() + ": Type [" + type + "]\n";
    o += indent + "Projections: " + projectVars + "\n";
    if( isGraphQuery() ) {
      // activeGraph is assumed to be set whenever graphQuery is true.
      o += indent + "GRAPH: [" + activeGraph.name + "] [unmaskGraph=" + unmaskGraph + "]\n";
    }
    o += indent + "overloadedServiceInfo: [" + getOverloadedServiceInfo() + "]\n";
    o += indent + "sparqlText: [" + getSparqlText() + "]\n";
    o+=indent+ "Required Lex Vars: [";
    if(myRequiredLexVars!=null){
      for (String v : myRequiredLexVars)
        o+=v+" ";
    }
    o+="]\n";    
    o+=indent+ "Lex Vars: [";
    if(myAllLexVars!=null){
      for (String v : myAllLexVars) {
        o+=v+" ";
      }
    }
    o+="]\n";
    // (i) Dump scope of this node
    o+=indent+ "PLS Vars: [";
    for (String v : plsVars) {
      o+=v+" ";
    }
    o+="]\n";
    // (ii) Dump BGP
    o += indent + "BGP: " + "\n";
    o += myBGP.toString(indent) + "\n";
    // (iii) Dump non-BGP Filters for this node
    for (Filter f : myFilters) {
      o += f.toString(indent) + "\n";
    }
    // (iv) Children
    // Dump children tree
    for (SPARQLTreeNode c : children) {
      o += c.toString(indent + "  ") + "\n";
    }
    return o;
  }

  @Override
  public SPMComponents collectSPMComponents() {
    SPMComponents spmComponents = new SPMComponents();
    for(int i=0; i<getNumChildren(); i++) {
      SPARQLTreeNode child = getChild(i);
      spmComponents.addAllSPMComponents(child.collectSPMComponents());
    }
    spmComponents.addAllSPMComponents(myBGP.extractSPMComponents());
    return spmComponents;
  }

}
