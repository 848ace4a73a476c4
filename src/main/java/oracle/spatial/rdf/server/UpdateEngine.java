package oracle.spatial.rdf.server;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;

/**
 * Class to handle the SPARQL Update here.
 */
public class UpdateEngine {
	//Parser
	private sparqlParse parser;
	
	//Connection
	private Connection conn;
	
	//Model and index settings
	private String applyModel;
	private long applyModelId;
	private String modelOwner;
	private String appTabName;
	private String appColName;
	private String[] matchModels;
	private String precompIdx;
	private long precompIdxId;
	private String matchIndexStatus;
	private String vmViewName;

	//If the model is RDF_VW$_MODEL
	private int isRdfVWModel;
	
	//Query options 
	private String maxVcLenArg = "";
	private String matchOptions = "";
	private String options = "";
	
	//BlankNode prefix to be recognized as anonymous
	private static final String ANON_BN = "[]";
	/**
	 * Default names of the temporary tables for deleted and inserted triples; insertTabName and
	 * deleteTabName start with these.
	 */
	private static final String DELETE_TAB_NAME = "RDF_UPD_DEL$";
	private static final String INSERT_TAB_NAME = "RDF_UPD_INS$";
	private static final String INSERT_CLOB_TAB_NAME = "RDF_UPD_INS_CLOB$";
	
	// insert tab
	private String insertTabName = INSERT_TAB_NAME;
	// delete tab
	private String deleteTabName = DELETE_TAB_NAME;
	
	
  //SQLGenerator
  private SQLGenContext ctx;

  //Triple ids common columns;
  private static final String GRAPH_COL_NAME = "RDF$STC_GRAPH";
	private static final String SUB_COL_NAME = "RDF$STC_SUB";
	private static final String PRED_COL_NAME = "RDF$STC_PRED";
	private static final String OBJ_COL_NAME = "RDF$STC_OBJ";
	private static final String CLOB_COL_NAME = "RDF$STC_CLOB";
	
  //Column names
	private static final String P_VALUE_ID = "P_VALUE_ID";
	private static final String START_NODE_ID = "START_NODE_ID";
	private static final String CANON_END_NODE_ID = "CANON_END_NODE_ID";
  private static final String END_NODE_ID = "END_NODE_ID";
  private static final String MODEL_ID = "MODEL_ID";
  private static final String COST = "COST";
  private static final String CTXT1 = "CTXT1";
  private static final String CTXT2 = "CTXT2";
  private static final String DISTANCE = "DISTANCE";
  private static final String EXPLAIN = "EXPLAIN";
  private static final String PATH = "PATH";
  private static final String G_ID = "G_ID";
  private static final String LINK_ID = "LINK_ID";
  
  private static final String EXT_TAB_PREFIX = "RDF_EXT$";
  private static final String LOAD_DATA_DIR_PREFIX = "LOAD_DATA_DIR";
  private static final String VC_STAB_PREFIX = "RDF_VSTAB$";
  private static final String CLOB_STAB_PREFIX = "RDF_CSTAB$";
  
  //Formats
  private static final String TTL_EXT = "TTL";
  private static final String TRIG_EXT = "TRIG";
  private static final String NTRIPLE_EXT = "NT";
  private static final String NQUAD_EXT = "NQ";
  
  private static final String TTL_FMT = "TURTLE";
  private static final String TRIG_FMT = "TRIG";
  private static final String NTRIPLE_FMT = "N-TRIPLE";
  private static final String NTRIPLE_FMT_ALT = "NTRIPLE";
  private static final String NQUAD_FMT = "N-QUAD";
  private static final String NQUAD_FMT_ALT = "NQUAD";
	
  private static final String SKIP_NORM_HINT = " SKIP_NORM=T ";
  
	//Specification related
	private String rdfTablespace;
	private String currentSchema;
	private String currentUser;
	
  /**
   * Default fetch and batch sizes, copied into fetchSize and batchSize.
   */
  private static final int DEFAULT_FETCH_SIZE = 500;
  private static final int DEFAULT_BATCH_SIZE = 500;
 	
 	//Log
 	private static final int MAX_TERM_LOG_LEN = 500;
  private static final int DEL_TRIPLE_OP = 0;
  private static final int DROP_GRAPH_OP = 1;
 	private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
 	/**
 	 * Accepts names that start with an uppercase letter followed only by uppercase letters,
 	 * digits, '$' or '_'. For example, "IDX_1$" matches, while "idx1" and "1IDX" do not.
 	 */
 	private static final Pattern SIMPLE_IDX_NAME = Pattern.compile("^[A-Z][A-Z0-9\\$_]*$");
  /**
   * Nothing is formatted or written unless on is true.
   */
  private static void log(String msg, boolean on) {
    if (on) {
      String timestamp;
      // SimpleDateFormat is not thread-safe. The shared static instance is locked while formatting
      // so that concurrent log calls do not corrupt each other's timestamps.
      synchronized(dateFormat) {
        timestamp = dateFormat.format(Calendar.getInstance().getTime());
      }
      QueryUtils.log("SPARQL UPDATE [" + timestamp + "] " + msg + "\n");
    }
  }

  /**
   * Writes each element after a space inside brackets. For example, {1, 2} gives "[ 1 2]" and an
   * empty array gives "[]". A null array throws NullPointerException.
   */
  private static <T> void dumpArray(T[] arr, StringBuffer sb) {
    sb.append("[");
  	for (int i = 0; i < arr.length; i++) {
  		sb.append(" " + arr[i]);
  	}
  	sb.append("]");
  }
  
  /**
   * Uses the same "[ a b]" layout as dumpArray, in the collection's iteration order.
   */
  private static <T> void dumpCollection(Collection<T> c, StringBuffer sb) {
    sb.append("[");
    for (T i: c) {
      sb.append(" " + i);
    }
    sb.append("]");
  }

  /**
   * The generic T[] version cannot take primitive arrays, so long[] and int[] need their own
   * overloads.
   */
  private static void dumpArray(long[] arr, StringBuffer sb) {
    sb.append("[");
    for (int i = 0; i < arr.length; i++) {
      sb.append(" " + arr[i]);
    }
    sb.append("]");
  }

  private static void dumpArray(int[] arr, StringBuffer sb) {
    sb.append("[");
    for (int i = 0; i < arr.length; i++) {
      sb.append(" " + arr[i]);
    }
    sb.append("]");
  }   	
  
 	//Flags
  private boolean debug = false;
  /**
   * Option strings are matched as NAME=T or NAME=F tokens. Names without a value, such as
   * MM_OPTIONS or LOAD_DIR, take an argument.
   */
  private static final String DEBUG_FLAG = "DEBUG=T";
 	private int numOps;
  private boolean bulkSafe;  

  //MERGE MODELS
	private boolean mmSafe;
	private boolean disableMM;
  private static final String DISABLE_MM_FLAG = "ENABLE_MM=F";
	private boolean forceMM;
  private static final String FORCE_MM_FLAG = "FORCE_MM=T";
	private boolean disableMMValidity;
  private static final String DISABLE_MM_VALIDITY_FLAG = "MM_VALIDITY=F";
	private String mmOptions = "";
  private static final String MM_OPTIONS_FLAG = "MM_OPTIONS";
  private static final String APP_IDX_FLAG = "APP_TAB_IDX";
	private String appIdxName = "";
	private boolean useIdxForSchPvt = true;
	private static final String DISABLE_SCH_PVT_IDX_FLAG = "SCH_PVT_IDX=F";

	//BULK LOAD
  private boolean disableBulk;	
  private static final String DISABLE_BULK_FLAG = "ENABLE_BULK=F";
  private boolean forceBulk;	
  private static final String FORCE_BULK_FLAG = "FORCE_BULK=T";
  private static final long BULK_THRESHOLD = 1000;
	private String bulkOptions = "";	
  private static final String BULK_OPTIONS_FLAG = "BULK_OPTIONS";
  
	//Triple checks
  private boolean disableTripleValidity;
  private static final String DISABLE_VALID_CHECK = "TRIPLE_VALID_CHECK=F"; 
	private boolean disableTripleDup;
  private static final String DISABLE_DUP_CHECK = "TRIPLE_DUP_CHECK=F"; 

  //Dump temp tabs
	private boolean dumpTempTabs;
  private static final String DUMP_TEMP_TABS_FLAG = "DUMP_TEMP_TABS=T";

	//Strict bnode
	private boolean strictBNode;
  private static final String STRICT_BNODE_FLAG = "STRICT_BNODE=T";
  private static final String NO_STRICT_BNODE_FLAG = "STRICT_BNODE=F";
  
  //Recording tables
	private boolean recordBindings;
  private static final String RECORD_BINDINGS_FLAG = "RECORD_BINDINGS=T";
  private static final String BINDINGS_TAB_NAME = "BINDINGS_TAB";
	private boolean recordMM;
  private static final String RECORD_MM_FLAG = "RECORD_MM=T";
  private static final String MM_TAB_NAME = "MM_TAB";
	private boolean recordInserts;
  private static final String RECORD_INSERTS_FLAG = "RECORD_INSERTS=T";
  private static final String INSERTS_TAB_NAME = "INSERTS_TAB";
	private boolean recordDeletes;
  private static final String RECORD_DELETES_FLAG = "RECORD_DELETES=T";
  private static final String DELETES_TAB_NAME = "DELETES_TAB";
  
  //CLOB SUPPORT
  private boolean clobSupport;
  private static final String CLOB_SUPPORT_FLAG = "CLOB_UPDATE_SUPPORT=T";
  private static final String NO_CLOB_SUPPORT_FLAG = "CLOB_UPDATE_SUPPORT=F";
  private static final String CLOB_BULK_ERROR = "BULK_LOAD is not supported with CLOB_UPDATE_SUPPORT";
  
  //Misc flags
	private boolean safeForHints;
  private boolean append;
  private static final String APPEND_FLAG = "APPEND";
  private boolean parallel;
  private static final String PARALLEL_FLAG = "PARALLEL";
  private int dop;
  private boolean ods;
  private static final String ODS_FLAG = "DYNAMIC_SAMPLING";
  private int ods_level;
  
  //Streaming
  private boolean inStream = true;
  private static final String NO_STREAMING_FLAG = "STREAMING=F";
  private static final String STREAMING_FLAG = "STREAMING=T";
  
  //Result sets for inserts and deletes
  ResultSet insertRS = null;
  ResultSet deleteRS = null;
  
  //Statement instances for progress reporting
  Statement delStmt = null;
  Statement insStmt = null;
  
  //Observable instance for progress reporting
  Observable observable = null;
  
  //Statement instances for progress reporting (observers)
  Observer delStmtObserver = null;
  Observer insStmtObserver = null;
  
	//Delete as Insert related
	private boolean delAsIns;
  private static final String DEL_AS_INS_FLAG = "DEL_AS_INS=T";
  private boolean daiSafe;
  
  private String loadOptions = "";
  private static final String LOAD_OPTIONS_FLAG = "LOAD_OPTIONS";
  private boolean resumeLoad;
  private static final String RESUME_LOAD_FLAG = "RESUME_LOAD=T";
  private String loadDirName = "";
  private static final String LOAD_DIR_FLAG = "LOAD_DIR";
  private boolean projExact;
  private static final String PROJ_EXACT_FLAG = "PROJ_EXACT_VALUES=T";
  
  private boolean truncateSafe;
  private boolean externalConn;
  
  private boolean forceTtlParser;
  private static final String FORCE_TTL_PARSE_FLAG = "TTL_PARSER=T";
  
  private boolean forceNqParser;
  private static final String FORCE_NQ_PARSE_FLAG = "NQ_PARSER=T";
  
  private boolean clobOnlyLoad;  
  private static final String CLOB_ONLY_LOAD_FLAG = "LOAD_CLOB_ONLY=T";
  
  private String loadFormat = null;
  private static final String LOAD_FORMAT_FLAG = "LOAD_FORMAT";
  
	//Transaction Isolation
	private static final String READ_COMMITTED = "READ COMMITTED";
	private static final String SERIALIZABLE = "SERIALIZABLE";
  private static final String SERIAL_ISO_FLAG = "SERIALIZABLE=T";
	private String isoLevel = null;
	private int nonautoFlag = Connection.TRANSACTION_NONE;
	
  private List<String> transientTables;
  
  // Maximum column length
  public final static int MAX_COL_LEN = 4000;

	//General errors
	private static final String SERIAL_STREAM_ERROR = "Serializable isolation level is not supported with STREAMING=F"; 
	/**
	 * Serializable isolation is rejected together with non-streaming, merge models, bulk load,
	 * delete-as-insert and LOAD.
	 */
	private static final String SERIAL_MM_ERROR = "Serializable isolation level is not supported with MERGE_MODELS"; 
	private static final String SERIAL_BULK_ERROR = "Serializable isolation level is not supported with BULK_LOAD"; 
	private static final String SERIAL_DEL_INS_ERROR = "Serializable isolation level is not supported with DELETE AS INSERT"; 
	private static final String SERIAL_LOAD_ERROR = "Serializable isolation level is not supported for LOAD";
	private static final String BAD_ISO_VALUE = "Unrecognized isolation level: ";
	private static final String FILE_INVALID_CHAR_ERROR = "Invalid file URI: ";
	private static final int TABLE_DOES_NOT_EXIST_CODE = 942;
	private static final String TABLE_DOES_NOT_EXIST_MSG = "ORA-00942";
	private static final String MISSING_TEMPORARY_TABS = "Temporary tables do not exist. Call sem_apis.create_sparql_update_tables procedure";

	//Network info
	private String networkOwner;
	private String networkName;

  // Default fetch's size
  private int fetchSize = DEFAULT_FETCH_SIZE;
  
  // Default batch's size
  private int batchSize = DEFAULT_BATCH_SIZE;
  
  private boolean autocommit = true;

  private static final String AUTOCOMMIT_FLAG = "AUTOCOMMIT=T";
  private static final String NO_AUTOCOMMIT_FLAG = "AUTOCOMMIT=F";
  
  /**
   * AUTOCOMMIT=F is rejected for the same group of modes as serializable isolation.
   */
  private static final String AUTOCOMMIT_LOAD_ERROR = "AUTOCOMMIT=F is not supported for LOAD";
  private static final String AUTOCOMMIT_BULK_ERROR = "AUTOCOMMIT=F is not supported with BULK_LOAD";
  private static final String AUTOCOMMIT_MM_ERROR = "AUTOCOMMIT=F is not supported with MERGE_MODELS";
  private static final String AUTOCOMMIT_DEL_INS_ERROR = "AUTOCOMMIT=F is not supported with DELETE AS INSERT";
  private static final String AUTOCOMMIT_STREAM_ERROR = "AUTOCOMMIT=F is not supported with STREAMING=F";
  
  private static final String UNKNOWN_TYPE_ERROR = "Unknown value_type found in update statement";
  private static final String STRICT_BN_MM_ERROR = "STRICT_BNODE=F flag should be used for MERGE MODELS";
  private static final String CREATE_TRANSIENT_TAB_ERROR = "Unable to create transient result table: ";
  
  //Hex representation of options (update context flags)
  private int ctxFlag = 0;
  /**
   * Bit masks for ctxFlag. Each is a distinct power of two so they can be ORed together without
   * overlap.
   */
  private static final int NO_AUTOCOMMIT_HEX_FLAG = 0x1;
  private static final int NO_STRICT_BNODE_HEX_FLAG = 0x2;
  private static final int CLOB_SUPPORT_HEX_FLAG = 0x4;
  private static final int NO_STREAMING_HEX_FLAG = 0x8;

	private static final int[] SUBJ_TYPES_ARRAY = 
	  new int[] {1, 11};

	private static final int[] PRED_TYPES_ARRAY = 
	  new int[] {1};

	private static final int[] OBJ_TYPES_ARRAY = 
	  new int[] {0, 7, 8, 9};
	
	// AST optimizers applied, in order, to each parsed update.
	private static List<SparqlQueryOptimizer> astOptimizers;
	
	static {
		// The optimizers run in list order, so moving an entry changes which rewrite sees the
		// output of which.
		astOptimizers = new ArrayList<SparqlQueryOptimizer>();
		astOptimizers.add(new CollectionExpandOptimizer());
		astOptimizers.add(new BNPropListExpandOptimizer());
		astOptimizers.add(new BlankNodesRewriteOptimizer());
		astOptimizers.add(new TurtleExpandOptimizer());
		astOptimizers.add(new ModifyRewriteOptimizer());
	}
	
 	//Constructors
  public UpdateEngine(Connection conn, String applyModel, long applyModelId,
      String modelOwner, String appTabName, String appColName, 
      String[] matchModels, String precompIdx, long precompIdxId, 
      String matchIndexStatus, String vmViewName, int isRdfVWModel, 
      String matchOptions, String options, String currentSchema, 
      String currentUser, String rdfTablespace, int ctxFlag, String networkOwner, 
      String networkName) throws SQLException, RDFException {
    // Delegates with externalConn set to false.
    this (conn, applyModel, applyModelId, modelOwner, appTabName,
        appColName, matchModels, precompIdx, precompIdxId, matchIndexStatus,
        vmViewName, isRdfVWModel, matchOptions, options, currentSchema,
        currentUser, rdfTablespace, ctxFlag, false, networkOwner, networkName);
  }

  public UpdateEngine(Connection conn, String applyModel, long applyModelId,
      String modelOwner, String appTabName, String appColName, 
      String[] matchModels, String precompIdx, long precompIdxId, 
      String matchIndexStatus, String vmViewName, int isRdfVWModel, 
      String matchOptions, String options, String currentSchema, 
      String currentUser, String rdfTablespace, int ctxFlag, boolean externalConn, 
      String networkOwner, String networkName) throws SQLException, RDFException {
    // Delegates with no SQL generation context.
    this (conn, applyModel, applyModelId, modelOwner, appTabName,
        appColName, matchModels, precompIdx, precompIdxId, matchIndexStatus,
        vmViewName, isRdfVWModel, matchOptions, options, currentSchema,
        currentUser, rdfTablespace, ctxFlag, externalConn, null, networkOwner, networkName);
  }

  public UpdateEngine(Connection conn, String applyModel, long applyModelId,
      String modelOwner, String appTabName, String appColName, 
      String[] matchModels, String precompIdx, long precompIdxId, 
      String matchIndexStatus, String vmViewName, int isRdfVWModel, 
      String matchOptions, String options, String currentSchema, 
      String currentUser, String rdfTablespace, int ctxFlag, boolean externalConn, 
      SQLGenContext ctx, String networkOwner, String networkName) throws SQLException, RDFException {
    // Delegates with no Observable for progress reporting, so the observable field stays null.
    this (conn, applyModel, applyModelId, modelOwner, appTabName,
        appColName, matchModels, precompIdx, precompIdxId, matchIndexStatus,
        vmViewName, isRdfVWModel, matchOptions, options, currentSchema,
        currentUser, rdfTablespace, ctxFlag, externalConn, ctx, null, networkOwner, networkName);
  }

  /**
   * This is the full constructor, and the shorter constructors all delegate to it.
   */
  public UpdateEngine(Connection conn, String applyModel, long applyModelId, 
  		String modelOwner, String appTabName, String appColName,
  		String[] matchModels, String precompIdx, long precompIdxId, 
  		String matchIndexStatus, String vmViewName, int isRdfVWModel,
  		String matchOptions, String options, String currentSchema, 
  		String currentUser, String rdfTablespace, int ctxFlag, 
      boolean externalConn, SQLGenContext ctx, Observable o, 
      String networkOwner, String networkName) 
  throws SQLException, RDFException {  
  	// The cast picks the Reader overload of the parser constructor; without it, a bare null could
  	// match more than one constructor.
  	this.parser = new sparqlParse((Reader) null);
    this.conn = conn;
    this.applyModel = applyModel;
    this.applyModelId = applyModelId;
    this.modelOwner = modelOwner;
    this.appTabName = appTabName;
    this.appColName = appColName;
    this.matchModels = matchModels;
    this.precompIdx = precompIdx;
    this.precompIdxId = precompIdxId;
    this.matchIndexStatus = matchIndexStatus;
    this.vmViewName = vmViewName;
    this.isRdfVWModel = isRdfVWModel;
    this.observable  = o;
    
    // A null argument keeps the field's empty-string default, so matchOptions and options are not
    // null when setOptions runs.
    if (matchOptions != null) {
      this.matchOptions = matchOptions;
    }
    
    if (options != null) {
      this.options = options;
    }

    this.ctxFlag = ctxFlag;
  
    // ctxFlag has to be stored before this call because setDefaults reads it. The three calls run
    // in a fixed order: ctxFlag defaults first, then option parsing, then post-processing.
    setDefaults();
    setOptions();
    postProcessOptions();
    
    transientTables = new ArrayList<String>();
    this.rdfTablespace = rdfTablespace;
    this.currentSchema = currentSchema;
    this.currentUser = currentUser;
    this.externalConn = externalConn;
    // Network owner and name are never null after construction; a missing value becomes the empty
    // string.
    this.networkOwner = (networkOwner != null ? networkOwner : "");
    this.networkName = (networkName != null ? networkName : "");
    // The SQL context must be set up before the next line, because getMaxVcLenArg reads this.ctx
    // and not the ctx parameter, which may be null.
    setupSQLContext(ctx);
    maxVcLenArg = QueryUtils.getMaxVcLenArg(this.ctx);
  }

  /**
   * Set default values according to ctxFlag
   * 
   */
  private void setDefaults() {
    // Each bit of ctxFlag is tested on its own, so the bits can be combined. A clear bit leaves
    // autocommit, strict blank nodes and streaming on and CLOB support off. For example, ctxFlag
    // 0x5 (0x1 | 0x4) gives autocommit false, strictBNode true, clobSupport true and inStream
    // true.
    autocommit = (ctxFlag & NO_AUTOCOMMIT_HEX_FLAG) == 0;
    strictBNode = (ctxFlag & NO_STRICT_BNODE_HEX_FLAG) == 0;
    clobSupport = (ctxFlag & CLOB_SUPPORT_HEX_FLAG) > 0;
    inStream = !((ctxFlag & NO_STREAMING_HEX_FLAG) > 0);
  }
  
}
