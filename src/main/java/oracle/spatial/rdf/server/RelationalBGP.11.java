package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

public class RelationalBGP implements SPARQLBGP {
	
  private int queryOptions = 0;

  private int id;
  private BasicGraphPattern bgp;  
  private Map<String, String> varset;
  private List<SPARQLTriplesBlock> myTrips;
  private Map<String, String> rdfTermSet;
  private List<Filter> filters;    
  private HashSet<Filter> filterSet_for_BGP;
  private Map<String, Integer> hint0leadPosMap;
  private String userHint;
  private Set<String> projectVars;
  private Set<String> leftJoinVars;
  private Map<String, String> varAliases;
  private Map<String, String> withMap;
  private HashMap<String, DBDictionaryInfo> relPredSet;
  private HashMap<String, TPOmap> predMapSet;
  private HashSet<String> VarSet_for_BGP;
  private Map<String, String> DatatypeFam_for_var;
  private Map<String, Set<Long>> Geometry_VarSRID;
  private Map<String, String> Geometry_VarDimension;
  private HashMap<String, LtcTabRowInfo> LtcRowInfo_for_Tmap_plus_Col;
  private List<String> TFTglobalList;
  private List<String> noTFTglobalList;
  private ArrayList<TFTinfo> TFTinfoGlobalList;
  private int null_TFTidx;
  private Map<String, TmapInfo> TmapInfo_for_Tmap;
  private List<String> breakTpatCSRList;
  private Map<String, CSRinfo> CSRinfo_for_CSRkey;
  private Map<String, CSRinfo> CSRinfo_for_CSRAlias;
  private HashMap<String, RRTabRowInfo> RRrowInfo_for_MatchingRow;
  private HashMap<String, Set<String>> RRrowSet_for_BGPconst;
  private HashMap<String, Set<String>> RRrowSet_for_BGPvar;
  private HashMap<String, Set<String>> RRrowSet_for_TriplePattern;
  private HashMap<String, List<String>> OccPosList_for_Var;
  private HashMap<String, ArrayList<Filter>> FilterList_for_Var;
  private HashMap<String, List<String>> SimpleConstraintList_for_Var;
  private HashSet<RelExpr> RelExprFilterList_for_BGP;
  private HashSet<RelExpr> TwoVarRelExprFilterList_for_BGP;
  private HashSet<String> VarSet_filter2vCond_outer;
  private HashMap<String, Set<String>> TmapSet_for_svar;
  private HashSet<String> Tmaps_with_nonUnique_Smaps;  
  private HashMap<String, Set<String>> PredConstSet_for_pvar;
  private HashMap<String, String> Subj_for_TpatCSRGroup;
  private HashMap<String, Set<String>> TmapSet_for_TpatCSRGroup;
  private HashMap<String, Set<String>> TpatSet_for_TpatCSRGroup;
  private HashMap<String, String> CSRAlias_for_TpatCSRGroup;
  private Map<String, MCSR> MCSR_for_MCSRkey;
  private Map<Integer, MCSR> MCSR_for_MCSRid;
  private List<Long> time_bSUM_List;
  private List<Long> time_bSTT_List;  
  private HashMap<String, List<String>> predList_for_CSRAlias;
  private HashMap<String, List<String>> objeList_for_CSRAlias; 
  private HashMap<String, List<String>> varsList_for_CSRAlias;
  private HashMap<String, List<List<String>>> TrueMatchingRRrowListList_for_CSRAliasPlusTmap;
  private List<String> RRrowList_All; 
  private HashMap<String, String> FullOccInfo_for_VarPlusCSRAlias;
  private Map<String, Map<String, Set<String>>> occPosSet_for_CSRAlias_for_var; 
  private HashMap<String, Set<String>> TypeInfoSet_for_VarPlusCSRAlias;
  private Map<String, String> mcc_for_var;
  private HashMap<String, List<String>> NativeVarList_for_CSRAlias;
  private HashSet<String> CLOBVarPlusMCSRAlias_Set_for_BGP;
  private HashMap<String, TriplesBlock> TpatInfo_for_TpatKey;
  private HashMap<String, String> LtabExpr_for_Tmap;
  private HashMap<String, String> SubjExpr_for_Tmap;
  private HashMap<String, Integer> sTFT_idx_for_Tmap;
  private HashMap<String, String> SubjRRrowid_for_Tmap;
  private HashMap<String, Integer> RRrowFlags_for_Tmap;
  private List<TriplesBlock> dummyTBList;
  private List<String> condForNullSkipping;
  private int graph_use_mode;
  private boolean graphMatchUnnamed;
  private String bgp_graph;
  private boolean is_bgp_graph_const;
  private boolean is_bgp_graph_a_var;
  private int model_id;  
  private String rr_tab_qname;
  private String Ltc_tab_qname;
  private String rr_tab_dummy_query;
  private Integer alias;
  private SQLGenContext ctx;
  private String defaultOwner;
  private HintGenerator hintG;
  private String sqlHint;
  private boolean rtyp_pred_only;
  private boolean graphQuery = false;
  private ASTTripleAtom activeGraph = null;
  private static Set<String> spcl_chars;
    
  public RelationalBGP(int id, SQLGenContext ctx) {
    this.id = id;
	  this.ctx = ctx;
    bgp      = new BasicGraphPattern();
    varset   = new HashMap<String, String>(); 
    myTrips  = new ArrayList<SPARQLTriplesBlock>();
    rdfTermSet = new HashMap<String, String>(); 
    filters = new ArrayList<Filter>();     
    filterSet_for_BGP = new HashSet<Filter>();
    hint0leadPosMap = new HashMap<String, Integer>();
    projectVars = new HashSet<String>();
    leftJoinVars = new HashSet<String>();
    varAliases = new HashMap<String, String>();
    withMap = new HashMap<String, String>();
    relPredSet = new HashMap<String, DBDictionaryInfo>();  
    predMapSet = new HashMap<String, TPOmap>();
    // This starts as null rather than empty, so it must be assigned before any lookup.
    VarSet_for_BGP = null;
    DatatypeFam_for_var = new HashMap<String, String>();
    Geometry_VarSRID = new HashMap();
    Geometry_VarDimension = new HashMap();
    // Like VarSet_for_BGP, this starts as null and must be assigned before use.
    LtcRowInfo_for_Tmap_plus_Col = null;
    TFTglobalList = new ArrayList();
    noTFTglobalList = new ArrayList();
    TFTinfoGlobalList = new ArrayList();
    // The context gets this object's list, not a copy. Constructing another BGP on the same
    // context, including through shallowClone, rebinds the context to that newer, empty list.
    ctx.TFTinfoGlobalList = TFTinfoGlobalList;
    // A value of -1 means that no TFT index has been chosen yet.
    null_TFTidx = -1;
    TmapInfo_for_Tmap = new HashMap();
    breakTpatCSRList = new ArrayList();
    CSRinfo_for_CSRkey = new HashMap();
    CSRinfo_for_CSRAlias = new HashMap();
    RRrowInfo_for_MatchingRow = new HashMap();
    RRrowSet_for_BGPconst = new HashMap();
    RRrowSet_for_BGPvar = new HashMap();
    RRrowSet_for_TriplePattern = new HashMap();
    OccPosList_for_Var = new HashMap();
    FilterList_for_Var = new HashMap();
    SimpleConstraintList_for_Var = new HashMap();
    RelExprFilterList_for_BGP = new HashSet<RelExpr>();
    TwoVarRelExprFilterList_for_BGP = new HashSet<RelExpr>();
    VarSet_filter2vCond_outer = new HashSet(); 
    TmapSet_for_svar = new HashMap();
    Tmaps_with_nonUnique_Smaps = new HashSet();
    PredConstSet_for_pvar = new HashMap();
    Subj_for_TpatCSRGroup = new HashMap();
    TmapSet_for_TpatCSRGroup = new HashMap();
    TpatSet_for_TpatCSRGroup = new HashMap();
    CSRAlias_for_TpatCSRGroup = new HashMap();
    // LinkedHashMap keeps MCSR entries in insertion order, so iterating over them gives the same
    // order on every run.
    MCSR_for_MCSRkey = new LinkedHashMap();
    MCSR_for_MCSRid = new LinkedHashMap();
    time_bSUM_List = new ArrayList();
    time_bSTT_List = new ArrayList();
    predList_for_CSRAlias = new HashMap();
    objeList_for_CSRAlias = new HashMap();
    varsList_for_CSRAlias = new HashMap();
    TrueMatchingRRrowListList_for_CSRAliasPlusTmap = new HashMap();
    RRrowList_All = new ArrayList();
    FullOccInfo_for_VarPlusCSRAlias = new HashMap();
    occPosSet_for_CSRAlias_for_var = new HashMap();
    TypeInfoSet_for_VarPlusCSRAlias = new HashMap();
    mcc_for_var = new HashMap();
    NativeVarList_for_CSRAlias = new HashMap();
    CLOBVarPlusMCSRAlias_Set_for_BGP = new HashSet();
    TpatInfo_for_TpatKey = new HashMap(); 
    LtabExpr_for_Tmap = new HashMap();
    SubjExpr_for_Tmap = new HashMap();
    sTFT_idx_for_Tmap = new HashMap();
    SubjRRrowid_for_Tmap = new HashMap();
    RRrowFlags_for_Tmap = new HashMap();
    dummyTBList = new ArrayList();
    condForNullSkipping = new ArrayList();
    graph_use_mode = 0;
    graphMatchUnnamed = false;
    bgp_graph = null;
    is_bgp_graph_const = false;
    is_bgp_graph_a_var = false;
    queryOptions = 0;     // no peculiar options in beginning
    model_id = 0;
    rr_tab_qname = "";
    Ltc_tab_qname = "";
    rr_tab_dummy_query = "";
    alias    = 0;
    defaultOwner = null;
    userHint = null;
    hintG = new HintZeroHintGenerator(ctx, false);
    sqlHint = "";
    rtyp_pred_only = false;
    graphQuery = false;
    activeGraph = null;
    // The set is static, so every construction replaces the one instance shared by all
    // RelationalBGP objects, and all of them see the last assignment.
    spcl_chars = new HashSet(Arrays.asList(new String[] {"t", "r", "n" }));
    elapsedTimeInfoHandler = new ElapsedTimeInfoHandler();
  }
  @Override
  public SPARQLBGP shallowClone() throws RDFException {
    // Only the triples blocks carry over. They are re-added one by one so the clone rebuilds its
    // derived state. The block objects themselves are shared. Hints, filters, projection and graph
    // settings start from the constructor defaults.
    RelationalBGP newBGP = new RelationalBGP(this.id, this.ctx);
    for(SPARQLTriplesBlock tb : myTrips) {
      newBGP.addTriplesBlock(tb);
    }
    return newBGP;
  }
  
  
  @Override
  public void setIsGraphQuery(boolean flag) {
    graphQuery = flag;
  }
  

  @Override
  public boolean isGraphQuery() {
    return graphQuery;
  }
  
  @Override
  public void setActiveGraph(ASTTripleAtom g) {
    activeGraph = g;
    // a variable graph: remember its name in upper case
    if (activeGraph.type == 0) {
      graphVar = activeGraph.name.toUpperCase();
    }
    log("setting: activeGraph=" + activeGraph + " graphVar="+graphVar) ;
  }
  
  @Override
  public void addUserHint(String userHint){
	// The hint is kept here and also passed on, so the generator builds its hints with it.
	this.userHint = userHint;
    hintG.setUserHint(userHint);
  }
 
  @Override
  public String getJoinHint(String tab1, String tab2) {
    // Join hints are not used for relational views, so the caller always receives an empty string.
    return "";
  }
  
  @Override
  public String getAntiJoinHint() {
  	 return "";
  }

  @Override
  public String getValueJoinHint(Collection<String> tabs, String tabO) {
    // The default is a single space, so the value can still be concatenated into SQL without
    // losing a separator.
    String hint = " ";
    // disable the merge for tab_vals unless flag 0x2000 is set
    if (((ctx.R2RFlags & 0x2000L) == 0L))
      hint = " /*+ NO_MERGE(" + tabO + ") */ ";
    return hint;
  }
  
  @Override
  public void addTriplesBlock(SPARQLTriplesBlock tb) 
                               throws RDFException {
    myTrips.add(tb);
    // disallow property path patterns
    if (tb.containsPropertyPath())
      throw new RDFException("Property Path patterns currently not supported for RDFView models");
    else
      log("no property paths in this SPARQLTriplesBlock");
    // The block is merged into bgp only after the property-path check has passed.
    bgp.addTriplesBlock(tb, ctx);
    // This runs after every addition, so it sees the block that was just merged.
    populateFromTBs();
  }
 
  
  @Override
  public void addOptionalTriplesBlock(SPARQLTriplesBlock tb) 
                                throws RDFException {
    // OPTIONAL is always rejected, which is why the optional list is always empty.
    throw new RDFException("OPTIONAL inlining not supported for RDF Views");
  }

  
  @Override
  public List<SPARQLTriplesBlock> getTriplesBlocks() {
	// This returns the live list, not a copy. Changes made through it affect this BGP.
	return myTrips;
  }
  
  
  @Override
  public List<SPARQLTriplesBlock> getMandatoryTriplesBlocks() {
	// This is the same list as getTriplesBlocks, because optional blocks are never accepted.
	return myTrips;
  }
  
  
  @Override
  public List<SPARQLTriplesBlock> getOptionalTriplesBlocks() {
	return Collections.emptyList();
  }

  
  @Override
  public int getNumTriples() {
    // This counts triples in bgp, not the number of blocks in myTrips.
    return bgp.numTriples();
  }
  
}
