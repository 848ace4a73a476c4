package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to hold all Query context info
 */
public class SQLGenContext implements Cloneable {
	/**
	 * Starts false and changes only through setModelMetadataInited; clone carries the current
	 * value over to the copy.
	 */
	private boolean modelMetadataInited;
	public int nTriples;
    /**
     * SQL generation caller may choose a table name prefix
     * to enable multiple generators to work concurrently 
     */
    public String srcTabName;
    
	/**
	 * URI -> ID mappings
	 */
	public URIset URImap;
	/**
	 * Variable positions & possible attributes that determine join conditions
	 */
	public VariableSet varMap;
	/**
	 * Literal value constraints from SPARQL
	 */
	public LiteralSet litMap;		
	/**
	 * Parse syntax type (for debugging etc)
	 */
	public int syntaxType;
	/**
	 * Model names as passed from SDO_RDF
	 */
	public String[] models;
	/**
	 * Context Flags can hold options like:
	 * -spec sparql, -plus sparql, -unnamed match also, etc
	 */
	public int contextFlags;
	/**
	 * Bits of contextFlags, combined with OR. Each is a distinct power of two, so they can be
	 * tested independently; for example SGC_FLAG_CTX_SPEC_SPARQL | SGC_FLAG_MATCH_UNNAMED gives
	 * 0x05.
	 */
	public static final int SGC_FLAG_CTX_SPEC_SPARQL = 0x01;
	public static final int SGC_FLAG_CTX_PLUS_SPARQL = 0x02;
	public static final int SGC_FLAG_MATCH_UNNAMED 	 = 0x04;
	public static final int SGC_FLAG_IM_VM 			 = 0x08;
	
	/**
	 * Type info of each given model (regular, multi, reasoning)
	 */
	public int[] model_types;
	boolean isRdfVWModel;
    /**
     * Other specific filter/SPARQL function translation flags
     */
    public int filterFlags = 0;
    /**
     * Set where Top-Down translation is performed
     */
    public boolean usingTopDownTrans = false;
    /**
     * Useful to keep the cursor's connection for doing LOB manipulation etc
     */
    public Connection conn = null;
    /**
     * CLN-specific, stores optional Network Owner,
     * useful for referencing an absolute table name, etc
     */
    public String clnNetworkOwner = "";
    /**
     * CLN-specific, as above
     */
    public String clnNetworkName = "";
    /**
     * CLN-specific, as above
     */
    public String clnPfxForRdfObjName = "";
    /**
     * CLN-specific, as above
     */
    public String networkStorageForm = "";
    /**
     * CLN-specific, VARCHAR2(MAX) vs VARCHAR2(4000)
     */
    public int networkMaxStringSize = 4000;
    /**
     * CLN specific
     */
    public boolean orderColsPopulated = false;
    /**
     * Versioning info for DB (important for some optimizations)
     */
    public OracleDatabaseVersion dbVersion = null;
    /**
     * Lateral PP optimization enabled flag
     */
    public boolean lateralPPOptEnabled = false;
    /**
     * Enables use of range function in PP graph cycle function
     */
    public boolean lateralPPRangeOptEnabled = false;
    /**
     * Enable UDF-free approach, if possible, by disabling the prevalence of the 
     * older scalar functions in the generated SQL
     */
    public boolean udfEnabled = true;
    /**
     * Enable/disable overloaded SDO_RDF.service() SQL operator
     */
    public boolean overloadedServiceEnabled;
    /**
     * clone copies the spm, svp, mvp and pcn switches by value, but the maps, sets and lists among
     * them by reference.
     */
    public boolean spmEnabled = true;
    public boolean spmUsedInQuery = false;
    public boolean spmEnforced = false;
    public boolean spmCostBased = false;
    public boolean spmValuesEnabled = true;
    public boolean spmValueProjEnabled = true;
    /**
     * If clustering is not present during SVM creation, then these must be false
     */
    public boolean svpEnabled = true;
    public int minSvpClusterSize = 1;
    /**
     * clone does not copy this map, so a context and its clone hold the same object. Changing its
     * contents through one is visible through the other.
     */
    public Map<String, List<String>> spmTabColMap = null;
    public Map<String, Set<String>> svpPropSetMap = null;  
    public Map<String, Set<String>> svpValuePropSetMap = null;
    public Set<String> svpSubjValTabs = null;
    public String simpleSvpTabName = "";    
    public String qualifiedSvpTabName = "";
    /**
     * The various svp,mvp,pcn,etc off and on switches
     */
    public boolean mvpEnabled = true;
    public Set<String> mvpPropSet = null;
    public Set<String> mvpValuePropSet = null;
    public Set<String> mvpSubjValTabs = null;
    public String qualifiedMvpTabPrefix = "";
    public boolean pcnEnabled = true;
    public List<Map.Entry<String, List<String>>> sortedPcnPropList = null;
    public Map<String, Set<String>> pcnValuePropSetMap = null;
    public Set<String> pcnSubjValTabs = null;
    public String qualifiedPcnTabPrefix = "";
    public boolean preferPcn = false;
    
    /**
     * Left null by the constructor. clone hands the copy the same object rather than a new one.
     */
    public OraBindValueInfo bvInfo;
    /**
     * clone gives the copy a new array with the same elements, so changing an element in the copy
     * leaves the source untouched.
     */
    public int[] pIDs; // for building SQL view in String getModelsSQLFrom(int[] pIDs)
    public String vmViewName;
    public String queryOptions;
    /**
     * clone gives the copy a new HashMap with the same entries. Adding or removing keys in the
     * copy does not touch the source, but the values themselves are shared.
     */
    public Map<String, String> funcTypeMap;
    public Map<String, FilterFuncHandler> funcHandMap;
    // For join on result variables,
    // also used to disambiguate VJOIN on GIDs and AUGMENTED_EXPR
    public Set<String> vjoinVars;
    public boolean notTableRewrite;
    public boolean disableSqlXsdCast;
    public boolean ppQuery;
    public boolean disableIMVC;
    public boolean noTC;
    public boolean disableMview;
    // DAG merge disable
    public boolean disableNoMerge;
    public boolean enableNoMerge;
    // DAG swap disable
    public boolean disableNoSwap;
    /**
     * This field and disableNoSwap have no initializer, but the constructor sets both to true, so
     * a new context starts with both set.
     */
    public boolean disableValueNoSwap;
    // Spatial CONTAINS
    public long srid;
    public boolean matSpaIdx;
    public String geoColumn;
    public String geoTolerance;
    public String geoDimension;
    // Base VMV, param oriented (e.g. for params oriented to non default graph VMVs)
    public String defaultGraph;
    public String namedGraphs;
    // VMV name generated
    public String vmDefault;
    public String vmNamed;
    public String optDistinctGQuery;
    public boolean disableGMVOpt;
    
    /**
     * This is used after col/col comparison optimizations
     * which innevitably will open a parameterized Value subquery
     */
    public int finalValJoinFlag = 0;
    /**
     * Bits of finalValJoinFlag, combined with OR; for example FLAG_FINAL_VALUE_JOIN_HASH |
     * FLAG_FINAL_VALUE_NO_IDX gives 0x05.
     */
    public static final int FLAG_FINAL_VALUE_JOIN_HASH = 0x01;
    public static final int FLAG_FINAL_VALUE_JOIN_NL   = 0x02;
    public static final int FLAG_FINAL_VALUE_NO_IDX    = 0x04;
    
    public boolean useExactValue;
    public String localValues = null;
    /**
     * Default generator is based on AST, Old is based on TRIPLES
     */
    public boolean useOldHintGenerator;
    /**
     * CLN networks table aliases optimized out, pos 1 BIT set (if non-RDFCT, pos 0)
     */
    public int optJoinFlags = 0;
    /**
     * Bit of optJoinFlags. It has the same value, 0x01, as DISABLE_COALESCE and ALL_LEX_JOIN,
     * which belong to other fields, so a test must read the field the constant is meant for.
     */
    public static final int DISABLE_OPT_COALESCE = 0x01;
    /**
     * CLN named networks coalescing control
     *  - 1 DISABLE_COALESCE, 
     *  - 2 Disable smart resolution of GID column join source per triple
     *  - 4 DISABLE_GID_TRANS_OPT 
     *   e.g. SDO_RDF.STR_ARG1_EQ_VALUE() associated with specific link/value table, 
     *   or disable elimination of unnamed graphs (e.g. FILTER EXISTS { ...smalljoins...}
     */
    public int ngJoinFlags = 0;
    /**
     * Bits of ngJoinFlags, matching the 1, 2 and 4 listed above; for example DISABLE_COALESCE |
     * DISABLE_GID_TRANS_OPT gives 0x05 and leaves the 0x02 GID join resolution enabled.
     */
    public static final int DISABLE_COALESCE = 0x01;
    public static final int DISABLE_GID_JOIN_OPT = 0x02;
    public static final int DISABLE_GID_TRANS_OPT = 0x04;
    /**
     * Join optimization in ID TABLES
     * 0 OFF
     * 1 ALL LEX JOIN (i.e. not VID)
     */
    public int lexJoinFlags = 0;
    /**
     * Bit of lexJoinFlags. The constructor never assigns lexJoinFlags, so its value at creation
     * comes only from the field initializer (0); clone copies it.
     */
    public static final int ALL_LEX_JOIN = 0x01;
    public int baseURIset = 0;
    public String baseURI = "";
    public boolean rdfTermsOnly = false;
    public boolean plusRDFTerms = false;
    public boolean vcTerms = false;
    public String defaultBGPHint = "";
    public String serviceProxy = "";
    public String serviceURLCharset = "";
    public int httpMethod = 1;
    /**
     * SERVICE escape option
     */
    public boolean escapeService = true;
    public boolean useXMLParser = false;
    public boolean nullServiceCLOB = false;
    public String serviceNRows = "0";
    public boolean serviceJoinPushDown = false; /* service push down join */
    /*
     * Enable/disable same model service URL transformation (replacing SERVICE
     * IRI with local query against given model)
     */
    public boolean serviceSEMU = true;
    /*
     * Preferred join method for SDO_RDF_JOIN/JOIN_OBJ overloads, etc E.g the
     * SDO_RDF_LINK8 no indexbased NL variants of the SDO_RDF_JOIN() functions
     * (via MORPH transformation actually)
     */
    public boolean overloadedNL = false;  		// SDO_RDF_POINT_OBJ_MATCH, SDO_RDF_LINK, SDO_RDF_LIKE8 etc
    public boolean joinOverloaded = false;		// SDO_RDF_JOIN
    public boolean startPPOpt = true; 			// SDO_RDF_PATH_%
    /**
     * Strict use of model_network_no_upd table
     */
    public boolean strictPPNodeSet = false;
    public boolean dmpSTree = false;
    public boolean dmpAST = false;
    
    public boolean useBindVars = false;
    public boolean useBindValues = false;
    public boolean disableCBindOpt = false;
    public boolean disableDistanceOpt = false;
    public boolean disableDistGCOpt = false;
    public boolean forceDistGCOpt = false;
    /**
     * RDFT/RDFOT Opt for STR with arg1 VALUE 
     */
    public boolean useOldOptimizationForSTR = true;
    public boolean useExactForExpr = true;
    // Control flags for PP opts
    public boolean allowPPDup = false;
    public boolean disableSPPOpt = false;
    public boolean disableCObjPPOpt = true;
    public boolean disableZeroPPOpt = true;
    
    public boolean disableSeqPPOpt = false;
    public boolean disableAltPPOpt = false;
    public boolean disableInvPPOpt = false;
    
    public boolean disableFilterConjOpt = false;
    public boolean disableSelExprNoMerge = false;
    /*
     * SPARQL FROM / FROM NAMED GRAPH overrides
     */
    public Collection<String> namedGraphsList = null;
    public Collection<String> defaultGraphList = null;
    public boolean allRejectFilter = false;
    /*
     * Special control of final query rewriting
     */
    public boolean enableSubNoSwap = false;
    public boolean enableSubNoMerge = false;
    public boolean disableAliasOpt = false;
    /*
     * CONSTRUCT / DESCRIBE options
     */
    public boolean constructUnique = false;
    public boolean constructStrict = false;
    public boolean constructNoConstProj = false;
    public boolean constructNarrowCols = false;
    /**
     * DESCRIBE <exp> FROM clause opt
     */
    public boolean describeIncludeNG = false;
    /**
     * SDO_RDF.UNESCAPE_RESULTS(), allows control of post-query unescaping and
     * result conversions
     */
    public boolean unescapeResults = false;
    public boolean isPGQuery = false;
    /**
     (1) SDO_RDF.UNESCAPE_STR_FUNC - places escape_sequence_to_string() transformations on single operator expressions 
     (2) SDO_RDF.UNESCAPE_UNI_RXGEX - places escape_uni_sequence_to_string() transformation on REGEX functions
     */
    public boolean unescapeStrFunc = true;
    public boolean unescapeUniRegex = true;
    /**
     * Disable vid lex opt
     */
    public boolean disableVidLexOpt = false;
    /**
     * Disable fast paths for open dataset and VMV invocations that use ROWNUM
     */
    public boolean disableRowNumOpt = false;
    /*
     * Disable experimental RDFT optimization for CLOB subqueries
     * e.g. where statements apply escape_sequence_to_string transformation
     */
    public boolean disableClobRDFTOpt = false;
    /*
     * Disable patch based inline RDF term transf (on select exps)
     */
    public boolean disableInLineRDFT = false;
    /*
     * Enables redirection of aggregates to RDFT-capable optimized functions
     */
    public boolean clobAggSupport = false; 
    /*
     * Enables support for optimization to include RDFT strings early on ORDER BY & GROUP BY
     */
    public boolean clobExpSupport = false;
    
    public boolean rdftStrExp = false;
    public boolean noRdftStrExp = false;
    
    /*
     * Introduce avg opt requiring no ROWNUM OR ROWNUM = 1 OR other constant
     * limit 1, e.g. simple agg count(*) / avg, COUNT on rdft exps )
     */
    public boolean strictAggCard = false;
    public boolean aggValPushDown = false;
    public boolean disableNullJoin;
    public boolean disableNullExprJoin;
    public boolean inlineOrderBy;
    public boolean useOrderCol;
    public boolean useBloomFilter;
    public boolean inlineAggregates;
    public boolean inlineSample;
    public boolean hashVids;
    public boolean distinctPdwn;
    public boolean valuesClauseOpt;
    /**
     * Control for use of SQL's full FILTER EXISTS/NOT EXISTS support
     */
    public boolean disableNotExists = false;
    public boolean forceMaskForNE = false;
    public boolean disableMaskForNE = false;
    public int neMaskThreshold = 4;
    /**
     * Opt control at the query parser level:
     * - add unnest hint to all
     */
    public boolean allUnnest = false;
    public boolean allNest = false;
    public boolean allHashAj = false;
    public boolean allNlAj = false;
    public boolean allMergeAj = false;
    /**
     * RDF materializer query rewrites
     */
    public boolean forceRDFVFilterOpt;
    public boolean disableRDFVFilterOpt;
    public boolean disableLocalLexFilterOpt;
    /**
     * Explicit UNDEF variable param to disallow generation of joins on unbound variables, 
     * while still allow embedding of the RDFT opt
     */
    public boolean allowUnDefVarsInExpr = true;
    /**
     * Optimize each SPARQL algebra group or not (e.g. after Beyond DAG transformation)
     */
    public boolean topDownOpt = true;
    /**
     * Enables SQL 2011 value constants & extended VC extesions
     */
    public boolean extendedVc = false;
    /**
     * Enables projection of an aliased resid for ORDER BY handling
     */
    public boolean jenaOrderByWorkaround = true;
    /**
     * Inlines CLOB subqueries
     */
    public boolean inlineClobSubQ = false;
    public ArrayList<RelationalBGP.TFTinfo> TFTinfoGlobalList;
    /**
     * Controls matchability of STree nodes against Schema_Map nodes
     */
    public int r2r_smap_matchability_level = 1;
    /**
     * The level constants rise from MIN (0) through CONGRUENT (1) and SIMILAR (2) to MAX (99). The
     * field initializer above says 1, but the constructor then sets 0, so a new context actually
     * starts at R2R_SMAP_MATCHABILITY_MIN.
     */
    public static final int R2R_SMAP_MATCHABILITY_MIN = 0;
    public static final int R2R_SMAP_MATCHABILITY_CONGRUENT = 1;
    public static final int R2R_SMAP_MATCHABILITY_SIMILAR = 2;
    public static final int R2R_SMAP_MATCHABILITY_MAX = 99;
    /**
     * 64-bit mask built by OR-ing the R2RF_ constants; for example R2RF_MODE | R2RF_CNF is 0x8 |
     * 0x40000 = 0x40008. All current bits fit below 0x200000, but the field and the constants stay
     * long.
     */
    public long R2RFlags = 0;
    /**
     * The three logging levels are separate bits, so more than one can be set in the mask at once.
     */
    public static final long R2RF_LOG1 = 0x1; /* PERF only */
    public static final long R2RF_LOG2 = 0x2; /* PERF + FULL */
    public static final long R2RF_LOG4 = 0x4; /* FULL only */
    public static final long R2RF_MODE = 0x8; /* if set lexical else VID*/
    public static final long R2RF_CONFORMANCE = 0x10; /* sqlsem CONFORMANCE */
    public static final long R2RF_BFLOAT_AS_DOUBLE = 0x20; 	/* map NUMBER/BFLOATs as xsd:double in the absence of static information */
    public static final long R2RF_SKIP_BNODE_AUGM = 0x40; 	/* skip bnode augm */
    public static final long R2RF_SKIP_BNODE_GRAPH_AUGM = 0x80; 	/* skip graph column augm for bnodes */
    public static final long R2RF_SKIP_IRI_ESCAPE = 0x100; 	/* skip IRIs escapes during probe/index dump, etc */
    public static final long R2RF_SKIP_TTL_ESCAPE = 0x200; 	/* as above but for escaped string literals */
    public static final long R2RF_VALCOMP_INLINE = 0x400; /* For the relatively rare value comp, inline the long exp */
    public static final long R2RF_VALCOMP_EMBEDDED = 0x800; /* For the relatively rare language comp, inline the long exp */
    public static final long R2RF_SKIP_NATIVE_FILTER = 0x1000; /* alternative of the above for JENA (calls function) */
    public static final long R2RF_SKIP_NO_MERGE_HINT = 0x2000;/* NO_MERGE to make it more select fiendly for all non SPM values */
    public static final long R2RF_SKIP_UNION_ALL_OPT = 0x4000; /* disables the UNION ALL opt */
    public static final long R2RF_SKIP_SPARQL_2V_FILTER = 0x8000; /* disables the SPARQL two-valued filter variants */
    public static final long R2RF_USE_UTL_URL = 0x10000; /* uses UTL_URL instead of just UTL_ESCAPE for native escapes */
    public static final long R2RF_SKIP_ESC_SBYTE_OPT = 0x20000; /* skips all the single byte escapes and only introduces true multi byte ones */
    /**
     * R2RF_CNF, R2RF_FORCE_CNF and R2RF_FORCE_NO_CNF are independent bits, so the mask itself can
     * hold more than one of them at the same time.
     */
    public static final long R2RF_CNF = 0x40000; /* Try Conjunctive Normal Form OPT for the BGP */
    public static final long R2RF_FORCE_CNF = 0x80000; /* Force CNF OPT for the BGP */
    public static final long R2RF_FORCE_NO_CNF = 0x100000; /* Skip CNF OPT for the BGP */
    public String basicTriples = "";
    public String basicTriplesWith = "";
    public boolean infOnly = false;
    public boolean allUnnamedTrips = false;
    public boolean entUnnamedTrips = false;
    public boolean nonEmptyNamed = false;
    public String minLabel = "";
    public String policyName = "";
    public boolean forceDup = false;
    public boolean relaxFilter = false;
    public boolean allLinkHash = false;
    public boolean allLinkNL = false;
    public boolean allLinkNoIndex = false;
    public boolean allNLValueHash = false;
    public boolean allNLValueNL = false;
    public boolean allValueNoMerge = false;
    public boolean allLValueHash = false;
    public boolean allLValueNL = false;
    public boolean allLValueNoIndex = false;
    public boolean allNLValueNoIndex = false;
    public boolean allBgpHash = false;
    public boolean allBgpNL = false;
    public boolean allNoMerge = false;
    public boolean allSwap = false;
    public boolean allOrdered = false;
    public boolean allPullBgp = false;
    public boolean allMaterialize = false;
    public boolean allStatsHints = false;
    public String allStatsHintsArg = "";
    /**
     * QueryUtils.getMaxPPDepth(null) is called here and again in the constructor, both writing
     * this field. Any cost of that call is therefore paid twice for each new context.
     */
    public int ppMaxDepth = QueryUtils.getMaxPPDepth(null); /*-1 UNLIMITED*/
    public boolean ppUseHash = false;
    public boolean ppUseNL = false;
    public boolean ppUseRW = false;
    public boolean ppDistinctRW = false;
    public boolean ppUseBFS = false;
    public boolean ppUseDFS = false;
    
    public boolean disablePPsj = false;
    public boolean disablePPsjDist = false;
    public boolean disableLatPPOpt = false;
    public boolean forceLatPPOpt = false;
    /*
     * Allow force hint on SVMs
     */
    public boolean allMvpHash = false;
    public boolean allMvpNL = false;
    public boolean allSvpHash = false;
    public boolean allSvpNL = false;
    public boolean allPcnHash = false;
    public boolean allPcnNL = false;
    public boolean allSpmHash = false;
    public boolean allSpmNL = false;
    public boolean allMvpNoIndex = false;
    public boolean allSvpNoIndex = false;
    public boolean allPcnNoIndex = false;
    public boolean allSpmNoIndex = false;
    public boolean useAutoHints = false;
    public boolean useAutoLinkHints = false;
    public boolean useAutoValueHints = false;
    public boolean useBottomUpTrans = false;
    public boolean strictOGC = false;
    public String vmExpression = "";
    public boolean dmpSQL = false;
    public boolean allGraphsDefault = true; /*Default behavior*/
    public boolean graphMatchUnnamed = false;
    public boolean useVM = false;
    public boolean noPushVal = false;
    
    public String asOfClause = null;
    public Map<String, String> varBGPIDs;
    /**
     * The initializers set jenaFSHint and jenaHTHint to "", but the constructor then sets both to
     * null, so a new context holds null in them.
     */
    public String jenaFSHint = "";
    public String jenaHTHint = "";
    public String optParamHint = "";
    public boolean optEmptySparqlTree = true;
    public boolean optStreeMerge = false;
    public boolean spmStreeMerge = true;
    /**
     * These package-private fields are reset by the constructor and copied by clone like the
     * public ones.
     */
    int optionsFlag = 0;
    String precompIdxName = "";
    long precompIdxID = 0;
    String idxStatus = "";
    /**
     * clone passes these arrays by reference, unlike pIDs and model_types, which it copies into
     * new arrays.
     */
    long[] defaultGIDs = null;
    long[] namedGIDs = null;
    long[] defaultMIDs = null;
    String defaultModels[] = null;
    
    /**
     * Constructor init section
     */
    public SQLGenContext() {
    	// Re-assigns fields that already have initializers. Because the constructor body runs
    	// after the initializers, its value wins wherever the two differ:
    	// r2r_smap_matchability_level ends at 0, and jenaFSHint and jenaHTHint end at null. It
    	// also supplies the only starting value for fields declared without one, such as
    	// overloadedServiceEnabled, useOldHintGenerator and inlineOrderBy, which start as true.
    	modelMetadataInited = false;
    	nTriples = 0;
    	srcTabName = null;
    	URImap = null;
    	varMap = null;
    	litMap = null;
    	syntaxType = 0;
    	models = null;
        contextFlags = 0;
    	model_types = null;
    	isRdfVWModel = false;
        filterFlags = 0;
        usingTopDownTrans = false;
        conn = null;
        clnNetworkOwner = "";
        clnNetworkName = "";
        clnPfxForRdfObjName = "";
        networkStorageForm = "";
        networkMaxStringSize = 4000;
        orderColsPopulated = false;
        
        dbVersion = null;
        lateralPPOptEnabled = false;
        lateralPPRangeOptEnabled = false;
        udfEnabled = true;
        // The declaration has no initializer, so this line is what makes the service overload on
        // by default.
        overloadedServiceEnabled = true;
        spmEnabled = true;
        spmUsedInQuery = false;
        spmEnforced = false;
        spmCostBased = false;
        spmValuesEnabled = true;
        spmValueProjEnabled = true;
        svpEnabled = true;
        minSvpClusterSize = 1;
        spmTabColMap = null;
        svpPropSetMap = null;
        svpValuePropSetMap = null;
        svpSubjValTabs = null;
        simpleSvpTabName = "";    
        qualifiedSvpTabName = "";

        mvpEnabled = true;
        mvpPropSet = null;
        mvpValuePropSet = null;
        mvpSubjValTabs = null;
        qualifiedMvpTabPrefix = "";

        pcnEnabled = true;
        sortedPcnPropList = null;
        pcnValuePropSetMap = null;
        pcnSubjValTabs = null;
        qualifiedPcnTabPrefix = "";
        preferPcn = false;

        bvInfo = null; // lazily initialized
        pIDs = null; // for building SQL view in String getModelsSQLFrom(int[] pIDs)
        vmViewName = null;
        queryOptions = null;
        funcTypeMap = null;
        vjoinVars = null;
        notTableRewrite = false;
        disableSqlXsdCast = false;
        ppQuery = false;
        disableIMVC = false;
        noTC = false;
        disableMview = false;
        disableNoMerge = false;
        enableNoMerge = false;
        disableNoSwap = true;
        disableValueNoSwap = true;
        srid = -1;
        matSpaIdx = false;
        geoColumn = "";
        geoTolerance = "" ;
        geoDimension = "";
        defaultGraph = "";
        namedGraphs = "";
        vmDefault = "";
        vmNamed = "";
        optDistinctGQuery = null;
        disableGMVOpt = false;
        finalValJoinFlag = 0; // possible values FLAG_FINAL_VALUE_JOIN_HASH,
        // FLAG_FINAL_VALUE_JOIN_NL, FLAG_FINAL_VALUE_NO_IDX
        useExactValue = false;
        localValues = null;
        // A new context uses the TRIPLES-based hint generator unless a caller clears this.
        useOldHintGenerator = true;
        optJoinFlags = 0;
        ngJoinFlags = 0;
        baseURIset = 0;
        baseURI = "";
        rdfTermsOnly = false;
        plusRDFTerms = false;
        vcTerms = false;
        defaultBGPHint = "";
        serviceProxy = "";
        serviceURLCharset = "";
        httpMethod = 1;
        escapeService = true;
        useXMLParser = false;
        nullServiceCLOB = false;
        serviceNRows = "0";
        serviceJoinPushDown = false;
        serviceSEMU = true;
        overloadedNL = false;
        joinOverloaded = false;
        startPPOpt = true;
        strictPPNodeSet = false; // set to true for EXISTS-PP in 3 var graph case
        dmpSTree = false;
        dmpAST = false;
        useBindVars = false;
        useBindValues = false;
        disableCBindOpt = false;
        disableDistanceOpt = false;
        disableDistGCOpt = false;
        forceDistGCOpt = false;
        useOldOptimizationForSTR = true;
        useExactForExpr = true;
        
        allowPPDup = false;
        disableSPPOpt = false;
        disableCObjPPOpt = true;
        disableZeroPPOpt = true;
        disableSeqPPOpt = false;
        disableAltPPOpt = false;
        disableInvPPOpt = false;
        disableFilterConjOpt = false;
        disableSelExprNoMerge = false;
        namedGraphsList = null;
        defaultGraphList = null;
        allRejectFilter = false;
        enableSubNoSwap = false;
        enableSubNoMerge = false;
        disableAliasOpt = false;
        
        constructUnique = false;
        constructStrict = false;
        constructNoConstProj = false;
        constructNarrowCols = false;
        describeIncludeNG = false;
        unescapeResults = false;
        isPGQuery = false;
        unescapeStrFunc = true; // on by default
        unescapeUniRegex = true; // on by default
        
        disableVidLexOpt = false;
        disableRowNumOpt = false;
        disableClobRDFTOpt = false;
        disableInLineRDFT = false;
        clobAggSupport = false;
        clobExpSupport = false;
        
        rdftStrExp = false;
        noRdftStrExp = false;
        strictAggCard = false;
        aggValPushDown = false;
        disableNullJoin = false;
        disableNullExprJoin = false;
        // These fields have no initializer, so the constructor alone decides their starting
        // values: inline ORDER BY, order columns, Bloom filter, inline aggregates and sample,
        // distinct push-down and the VALUES clause optimization all start on, while hashVids
        // starts off.
        inlineOrderBy = true;
        useOrderCol = true;
        useBloomFilter = true;
        inlineAggregates = true;
        inlineSample = true;
        hashVids = false;
        distinctPdwn = true;
        valuesClauseOpt = true;
        
        forceRDFVFilterOpt = false;
        disableRDFVFilterOpt = false;
        disableLocalLexFilterOpt = false;
        allowUnDefVarsInExpr = true;
        topDownOpt = true;
        extendedVc = false;
        jenaOrderByWorkaround = true;
        inlineClobSubQ = false;
        // Overrides the field initializer 1 (R2R_SMAP_MATCHABILITY_CONGRUENT) with 0
        // (R2R_SMAP_MATCHABILITY_MIN).
        r2r_smap_matchability_level = 0;
        R2RFlags = 0;
        
        basicTriples = "";
        basicTriplesWith = "";
        infOnly = false;
        allUnnamedTrips = false;
        entUnnamedTrips = false;
        nonEmptyNamed = false;
        minLabel = "";
        policyName = "";
        forceDup = false;
        allLinkHash = false;
        allLinkNL = false;
        allLinkNoIndex = false;
        allNLValueHash = false;
        allNLValueNL = false;
        allValueNoMerge = false;
        
        allLValueHash = false;
        allLValueNL = false;
        allLValueNoIndex = false;
        allNLValueNoIndex = false;
        allBgpHash = false;
        allBgpNL = false;
        allNoMerge = false;
        allSwap = false;
        allOrdered = false;
        allPullBgp = false;
        allMaterialize = false;
        allStatsHints = false;
        allStatsHintsArg = "";
        ppMaxDepth = QueryUtils.getMaxPPDepth(null); //Unlimited
        ppUseHash = false; // connect by only thru ancestor
        ppUseNL = false;
        ppUseRW = false;
        ppDistinctRW = false;
        ppUseBFS = false;
        ppUseDFS = false;
        
        disablePPsj = false;
        disablePPsjDist = false;
        disableLatPPOpt = false;
        forceLatPPOpt = false;  /* PP UNBOUNDED QUERIES */
        
        allMvpHash = false;
        allMvpNL = false;
        allSvpHash = false;
        allSvpNL = false ;
        allPcnHash = false;
        allPcnNL = false;
        allSpmHash = false;
        allSpmNL = false;
        allMvpNoIndex = false;
        allSvpNoIndex = false;
        allPcnNoIndex = false;
        allSpmNoIndex = false;
        
        useAutoHints = false;
        useAutoLinkHints= false;
        useAutoValueHints = false;
        useBottomUpTrans = false;
        strictOGC = false;
        vmExpression = "";
        dmpSQL = false;
        allGraphsDefault = true; /*Default behavior*/
        graphMatchUnnamed = false;
        useVM = false;
        noPushVal = false;
        disableNotExists = false;
        forceMaskForNE = false;
        disableMaskForNE = false;
        neMaskThreshold = 4;
        allUnnest = false;
        allNest = false;
        allHashAj = false;
        allNlAj = false;
        allMergeAj = false;

        
        asOfClause = null;
        varBGPIDs = null;
        // Null here, not the "" of the field initializers, so code reading these hints sees null
        // on a new context.
        jenaFSHint = null;
        jenaHTHint = null;
        optParamHint = "";
        optEmptySparqlTree = true;
        optStreeMerge = false;
        spmStreeMerge = true;
        
        optionsFlag = 0;
        precompIdxName = "";
        precompIdxID = 0;
        idxStatus = "";
        
        defaultGIDs = null;
        namedGIDs = null;
        defaultMIDs = null;
        defaultModels = null;
    }
    
    
    
    /**
     * Duplicate ctx & contents
     * @return duplicate obj ref
     * @throws CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException {
	// Builds the copy through the constructor instead of super.clone(). Every field therefore
	// first takes its constructor default and is then overwritten below. A field this method does
	// not assign keeps its constructor value in the copy, and the copy is always exactly a
	// SQLGenContext.
	SQLGenContext rt = new SQLGenContext();
	rt.modelMetadataInited = this.modelMetadataInited;
    rt.nTriples = this.nTriples;
    // new String gives an equal but distinct object. When the source field is null, the copy keeps
    // its constructor value, which is null for this field.
    if(this.srcTabName != null) rt.srcTabName = new String(this.srcTabName);
	// These three are copied through their own clone methods, so how deep the copy goes depends on
	// URIset, VariableSet and LiteralSet.
	if(this.URImap != null) rt.URImap = (URIset) this.URImap.clone();
	if(this.varMap != null) rt.varMap = (VariableSet) this.varMap.clone();
	if(this.litMap != null) rt.litMap = (LiteralSet) this.litMap.clone();
	rt.syntaxType = this.syntaxType;
	// Array clone is shallow: a new array holding the same String references.
	if(this.models != null) rt.models =(String[]) this.models.clone();
	rt.contextFlags = this.contextFlags;
	if(this.model_types != null) rt.model_types = (int[]) this.model_types.clone();
	rt.isRdfVWModel = this.isRdfVWModel;
	rt.filterFlags = this.filterFlags;
	rt.usingTopDownTrans = this.usingTopDownTrans;
	// The copy and the source share one Connection, as well as the same dbVersion object.
	rt.conn = this.conn;
	rt.clnNetworkOwner = this.clnNetworkOwner;
	rt.clnNetworkName = this.clnNetworkName;
	rt.clnPfxForRdfObjName = this.clnPfxForRdfObjName;
	rt.networkStorageForm = this.networkStorageForm ;
	rt.networkMaxStringSize = this.networkMaxStringSize ;
	rt.orderColsPopulated = this.orderColsPopulated ;
	rt.dbVersion = this.dbVersion;
	rt.lateralPPOptEnabled = this.lateralPPOptEnabled;
	rt.lateralPPRangeOptEnabled = this.lateralPPRangeOptEnabled;
	rt.udfEnabled = this.udfEnabled;
	rt.overloadedServiceEnabled = this.overloadedServiceEnabled;
	rt.spmEnabled = this.spmEnabled ;
	rt.spmUsedInQuery = this.spmUsedInQuery;
	rt.spmEnforced = this.spmEnforced;
	rt.spmCostBased = this.spmCostBased;
	rt.spmValuesEnabled = this.spmValuesEnabled;
	rt.spmValueProjEnabled = this.spmValueProjEnabled;
	rt.svpEnabled = this.svpEnabled;
	rt.minSvpClusterSize = this.minSvpClusterSize;
	// From here through preferPcn the map, set and list fields are shared by reference with the
	// source. Only the booleans, ints and strings are independent.
	rt.spmTabColMap = this.spmTabColMap;
	rt.svpPropSetMap = this.svpPropSetMap;
	rt.svpValuePropSetMap = this.svpValuePropSetMap;
	rt.svpSubjValTabs = this.svpSubjValTabs;
	rt.simpleSvpTabName = this.simpleSvpTabName;
	rt.qualifiedSvpTabName = this.qualifiedSvpTabName;
	rt.mvpEnabled = this.mvpEnabled;
	rt.mvpPropSet = this.mvpPropSet;
	rt.mvpValuePropSet = this.mvpValuePropSet;
	rt.mvpSubjValTabs = this.mvpSubjValTabs;
	rt.qualifiedMvpTabPrefix = this.qualifiedMvpTabPrefix;
	rt.pcnEnabled = this.pcnEnabled;
	rt.sortedPcnPropList = this.sortedPcnPropList;
	rt.pcnValuePropSetMap = this.pcnValuePropSetMap;
	rt.pcnSubjValTabs = this.pcnSubjValTabs;
	rt.qualifiedPcnTabPrefix = this.qualifiedPcnTabPrefix;
	rt.preferPcn = this.preferPcn;
	rt.bvInfo = this.bvInfo;
	if(this.pIDs != null) rt.pIDs = (int[]) this.pIDs.clone();
	if(this.vmViewName != null) rt.vmViewName = new String(this.vmViewName);
	if(this.queryOptions != null) rt.queryOptions = new String(this.queryOptions);
	// The copy gets a HashMap whatever map type the source held. Keys and values are the same
	// objects as in the source.
	if(this.funcTypeMap != null) {
	    rt.funcTypeMap = new HashMap<String, String>();
	    rt.funcTypeMap.putAll(this.funcTypeMap);
	}
	if(this.funcHandMap != null) {
	    rt.funcHandMap = new HashMap<String, FilterFuncHandler>();
	    rt.funcHandMap.putAll(this.funcHandMap);
	}
	if(this.vjoinVars != null) {
	    rt.vjoinVars = new HashSet<String>();
	    rt.vjoinVars.addAll(this.vjoinVars);
	}
	rt.notTableRewrite = this.notTableRewrite;
	rt.disableSqlXsdCast = this.disableSqlXsdCast;
	rt.ppQuery = this.ppQuery;
	rt.disableIMVC = this.disableIMVC;
	rt.noTC = this.noTC;
	rt.disableMview = this.disableMview;
	rt.disableNoMerge = this.disableNoMerge;
	rt.enableNoMerge = this.enableNoMerge;
	rt.disableNoSwap = this.disableNoSwap;
	rt.disableValueNoSwap = this.disableValueNoSwap;
	rt.srid = this.srid;
	rt.matSpaIdx = this.matSpaIdx;
	rt.geoColumn = this.geoColumn;
	rt.geoTolerance = this.geoTolerance;
	rt.geoDimension = this.geoDimension;
	// When a source string is null, the copy keeps the constructor's "" instead. For example, a
	// source with defaultGraph == null gives a copy with defaultGraph equal to "".
	if(this.defaultGraph != null) rt.defaultGraph = new String(this.defaultGraph);
	if(this.namedGraphs!= null) rt.namedGraphs = new String(this.namedGraphs);
	if(this.vmDefault != null) rt.vmDefault = new String(this.vmDefault);
	if(this.vmNamed != null) rt.vmNamed = new String(this.vmNamed);
	if(this.optDistinctGQuery != null) rt.optDistinctGQuery = new String(this.optDistinctGQuery);
	rt.disableGMVOpt = this.disableGMVOpt;
	rt.finalValJoinFlag = this.finalValJoinFlag;
	rt.useExactValue = this.useExactValue;
	if(this.localValues != null) rt.localValues = new String(this.localValues);
	rt.useOldHintGenerator = this.useOldHintGenerator;
	rt.optJoinFlags = this.optJoinFlags;
	rt.ngJoinFlags = this.ngJoinFlags;
	rt.lexJoinFlags = this.lexJoinFlags;
	rt.baseURIset = this.baseURIset;
	// Same rule as above: a null baseURI in the source leaves "" in the copy.
	if(this.baseURI != null) rt.baseURI = new String(this.baseURI);
	rt.rdfTermsOnly = this.rdfTermsOnly;
	rt.plusRDFTerms = this.plusRDFTerms;
	rt.vcTerms = this.vcTerms;
	if(this.defaultBGPHint != null) rt.defaultBGPHint = new String(this.defaultBGPHint);
	if(this.serviceProxy != null) rt.serviceProxy = new String(this.serviceProxy);
	if(this.serviceURLCharset != null) rt.serviceURLCharset = new String(this.serviceURLCharset);
	rt.httpMethod = this.httpMethod;
	rt.escapeService = this.escapeService;
	rt.useXMLParser = this.useXMLParser;
	rt.nullServiceCLOB = this.nullServiceCLOB;
	rt.serviceNRows = this.serviceNRows;
	rt.serviceJoinPushDown = this.serviceJoinPushDown;
	rt.serviceSEMU = this.serviceSEMU;
	rt.overloadedNL =  this.overloadedNL;
	rt.joinOverloaded = this.joinOverloaded;
	rt.startPPOpt = this.startPPOpt;
	rt.strictPPNodeSet = this.strictPPNodeSet;
	rt.escapeService = this.escapeService;
	rt.dmpSTree = this.dmpSTree;
	rt.dmpAST = this.dmpAST;
	rt.useBindVars = this.useBindVars;
	rt.useBindValues = this.useBindValues;
	rt.disableCBindOpt = this.disableCBindOpt;
	rt.disableDistanceOpt = this.disableDistanceOpt;
	rt.disableDistGCOpt = this.disableDistGCOpt;
	rt.forceDistGCOpt = this.forceDistGCOpt;
	rt.useOldOptimizationForSTR = this.useOldOptimizationForSTR;
	rt.useExactForExpr = this.useExactForExpr;
	rt.allowPPDup = this.allowPPDup;
	rt.disableSPPOpt = this.disableSPPOpt;
	rt.disableCObjPPOpt = this.disableCObjPPOpt;
	rt.disableZeroPPOpt = this.disableZeroPPOpt;
	rt.disableSeqPPOpt = this.disableSeqPPOpt;
	rt.disableAltPPOpt = this.disableAltPPOpt;
	rt.disableInvPPOpt = this.disableInvPPOpt;
	rt.disableFilterConjOpt = this.disableFilterConjOpt;
	rt.disableSelExprNoMerge = this.disableSelExprNoMerge;
	rt.allRejectFilter = this.allRejectFilter;
	rt.disableAliasOpt = this.disableAliasOpt;
	// The copy gets an ArrayList whatever Collection type the source held. It keeps the source's
	// iteration order and any duplicate entries.
	if(this.namedGraphsList != null) {
	    rt.namedGraphsList = new ArrayList<String>();
	    rt.namedGraphsList.addAll(this.namedGraphsList);
	}
	if(this.defaultGraphList != null) {
	    rt.defaultGraphList = new ArrayList<String>();
	    rt.defaultGraphList.addAll(this.defaultGraphList);
	}
	rt.enableSubNoMerge = this.enableSubNoMerge;
	rt.enableSubNoSwap = this.enableSubNoSwap;
	rt.constructUnique = this.constructUnique;
	rt.constructStrict = this.constructStrict;
	rt.constructNoConstProj = this.constructNoConstProj;
	rt.constructNarrowCols = this.constructNarrowCols;
	rt.describeIncludeNG = this.describeIncludeNG;
	rt.unescapeResults = this.unescapeResults;
	rt.isPGQuery = this.isPGQuery;
	rt.unescapeStrFunc = this.unescapeStrFunc;
	rt.unescapeUniRegex = this.unescapeUniRegex;
	
	rt.disableVidLexOpt = this.disableVidLexOpt;
	rt.disableRowNumOpt = this.disableRowNumOpt;
	rt.disableClobRDFTOpt = this.disableClobRDFTOpt;
	rt.disableInLineRDFT = this.disableInLineRDFT;
	rt.clobAggSupport = this.clobAggSupport;
	rt.clobExpSupport = this.clobExpSupport;
	
	rt.rdftStrExp = this.rdftStrExp;
	rt.noRdftStrExp = this.noRdftStrExp;
	
	rt.strictAggCard = this.strictAggCard;
	rt.aggValPushDown = this.aggValPushDown;
	rt.disableNullJoin = this.disableNullJoin;
	rt.disableNullExprJoin = this.disableNullExprJoin;
	rt.inlineOrderBy = this.inlineOrderBy;
	rt.useOrderCol = this.useOrderCol;
	rt.useBloomFilter = this.useBloomFilter;
	rt.inlineAggregates = this.inlineAggregates;
	rt.inlineSample = this.inlineSample;
	rt.hashVids = this.hashVids;
	rt.distinctPdwn = this.distinctPdwn;
	rt.valuesClauseOpt = this.valuesClauseOpt;
	rt.forceRDFVFilterOpt = this.forceRDFVFilterOpt;
	rt.disableRDFVFilterOpt = this.disableRDFVFilterOpt;
	rt.disableLocalLexFilterOpt = this.disableLocalLexFilterOpt;
	rt.allowUnDefVarsInExpr = this.allowUnDefVarsInExpr;
	rt.topDownOpt = this.topDownOpt;
	rt.extendedVc = this.extendedVc;
	rt.jenaOrderByWorkaround = this.jenaOrderByWorkaround;
	rt.inlineClobSubQ = this.inlineClobSubQ;
	rt.r2r_smap_matchability_level = this.r2r_smap_matchability_level;
	rt.R2RFlags = this.R2RFlags;
	
    rt.basicTriples = this.basicTriples;
    rt.basicTriplesWith = this.basicTriplesWith;
	rt.infOnly = this.infOnly;
	rt.allUnnamedTrips = this.allUnnamedTrips;
	rt.entUnnamedTrips = this.entUnnamedTrips;
	rt.nonEmptyNamed = this.nonEmptyNamed;
	rt.minLabel = this.minLabel;
	rt.policyName = this.policyName;
	rt.forceDup = this.forceDup;
	rt.relaxFilter = this.relaxFilter;
	rt.allLinkHash = this.allLinkHash;
	rt.allLinkNL = this.allLinkNL;
	rt.allLinkNoIndex = this.allLinkNoIndex;
	rt.allNLValueHash = this.allNLValueHash;
	rt.allNLValueNL = this.allNLValueNL;
	rt.allValueNoMerge = this.allValueNoMerge;
	
	rt.allLValueHash = this.allLValueHash;
	rt.allLValueNL = this.allLValueNL;
	rt.allLValueNoIndex = this.allLValueNoIndex;
	rt.allNLValueNoIndex = this.allNLValueNoIndex;
	rt.allBgpHash = this.allBgpHash;
	rt.allBgpNL = this.allBgpNL;
	rt.allNoMerge = this.allNoMerge;
	rt.allSwap = this.allSwap;
	rt.allOrdered = this.allOrdered;
	rt.allPullBgp = this.allPullBgp;
	rt.allMaterialize = this.allMaterialize;
	rt.allStatsHints = this.allStatsHints;
	rt.allStatsHintsArg = this.allStatsHintsArg;
	rt.ppMaxDepth = this.ppMaxDepth;
	rt.ppUseHash = this.ppUseHash;
	rt.ppUseNL = this.ppUseNL;
	rt.ppUseRW = this.ppUseRW;
	rt.ppDistinctRW = this.ppDistinctRW;
	rt.ppUseBFS = this.ppUseBFS;
	rt.ppUseDFS = this.ppUseDFS;
	rt.disablePPsj = this.disablePPsj;
	rt.disablePPsjDist = this.disablePPsjDist;
	rt.disableLatPPOpt = this.disableLatPPOpt;
	rt.forceLatPPOpt = this.forceLatPPOpt;

	rt.allMvpHash = this.allMvpHash;
	rt.allMvpNL = this.allMvpNL;
	rt.allSvpHash = this.allSvpHash;
	rt.allSvpNL = this.allSvpNL ;
	rt.allPcnHash = this.allPcnHash;
	rt.allPcnNL = this.allPcnNL;
	rt.allSpmHash = this.allSpmHash;
	rt.allSpmNL = this.allSpmNL;
	rt.allMvpNoIndex = this.allMvpNoIndex;
	rt.allSvpNoIndex = this.allSvpNoIndex;
	rt.allPcnNoIndex = this.allPcnNoIndex;
	rt.allSpmNoIndex = this.allSpmNoIndex;

	rt.useAutoHints = this.useAutoHints;
	rt.useAutoValueHints = this.useAutoValueHints;
	rt.useAutoLinkHints= this.useAutoLinkHints;
	rt.useBottomUpTrans = this.useBottomUpTrans ;
	rt.strictOGC = this.strictOGC;
	rt.vmExpression = this.vmExpression;
	rt.dmpSQL = this.dmpSQL;
	rt.allGraphsDefault = this.allGraphsDefault; /*Default behavior*/
	rt.graphMatchUnnamed = this.graphMatchUnnamed;
	rt.useVM = this.useVM;
	rt.noPushVal = this.noPushVal;
	
	rt.disableNotExists = this.disableNotExists;
	rt.forceMaskForNE = this.forceMaskForNE;
	rt.disableMaskForNE = this.disableMaskForNE;
	rt.neMaskThreshold = this.neMaskThreshold;
	
	rt.allUnnest = this.allUnnest;
	rt.allNest = this.allNest;
	rt.allHashAj = this.allHashAj;
	rt.allNlAj = this.allNlAj;
	rt.allMergeAj = this.allMergeAj;
	
	// asOfClause and the hint strings are immutable Strings, so sharing the reference behaves like
	// a copy.
	rt.asOfClause = this.asOfClause;
	rt.jenaFSHint = this.jenaFSHint;
	rt.jenaHTHint = this.jenaHTHint;
	rt.optParamHint = this.optParamHint;
	rt.optEmptySparqlTree = this.optEmptySparqlTree;
	rt.optStreeMerge = this.optStreeMerge;
	rt.spmStreeMerge = this.spmStreeMerge;
	// Copied into a new HashMap. A null source leaves the copy at the constructor's null.
	if(this.varBGPIDs != null) {
	    rt.varBGPIDs = new HashMap<String, String>();
	    rt.varBGPIDs.putAll(this.varBGPIDs);
	}
	rt.optionsFlag = this.optionsFlag;
	rt.precompIdxName = this.precompIdxName;
	rt.precompIdxID = this.precompIdxID;
	rt.idxStatus = this.idxStatus;
	
	// The GID, MID and model arrays are shared with the source, so writing an element through the
	// copy changes the source too.
	rt.defaultGIDs = this.defaultGIDs;
	rt.namedGIDs = this.namedGIDs;
	rt.defaultMIDs = this.defaultMIDs;
	rt.defaultModels = this.defaultModels;
	
	return rt;
    }
    
    /**
     * Set model metadata switch
     * @param isInited true= metadata inited
     */
    public void setModelMetadataInited(boolean isInited) {
		// Only writes the flag; no metadata is loaded or checked here.
		modelMetadataInited = isInited;
	}
	/**
	 * Get model metadata switch
	 * @return boolean
	 */
	public boolean isModelMetadataInited() {
		return modelMetadataInited;
	}	
	
}
