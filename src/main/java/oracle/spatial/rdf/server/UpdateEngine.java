/*
 * Executes SPARQL Update requests against an RDF model held in database tables, turning each
 * operation into SQL, PL/SQL calls or batched JDBC statements on one connection. doUpdate parses
 * the request, applies a fixed list of AST optimizers, registers constant terms, resolves the
 * parser's URI and literal maps into the shared SQLGenContext, and then hands each child of the
 * UpdateCommand node to a per-operation method. DELETE and INSERT templates become CONSTRUCT
 * queries whose rows are either streamed through result sets into batched DML or staged in
 * temporary and transient tables, then applied by plain DML, bulk load, merge models or
 * delete-as-insert. An option string and a context bit mask, read once in the constructor, choose
 * among these paths, while per-request flags, statements and result sets live in instance fields.
 */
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
import java.util.HashMap;
import oracle.spatial.rdf.server.parser.sparql.ASTCopy;
import oracle.spatial.rdf.server.parser.sparql.ASTDeleteData;
import oracle.spatial.rdf.server.parser.sparql.ASTDeleteWhere;
import oracle.spatial.rdf.server.parser.sparql.ASTInsertData;
import oracle.spatial.rdf.server.parser.sparql.ASTLoad;
import oracle.spatial.rdf.server.parser.sparql.ASTModify;
import oracle.spatial.rdf.server.parser.sparql.ASTMove;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.StringTokenizer;
import oracle.jdbc.OracleBfile;
import oracle.spatial.rdf.server.parser.nq.NquadsParser;
import oracle.spatial.rdf.server.parser.ttl.TtlParser;
import java.sql.Clob;
import oracle.spatial.rdf.server.parser.sparql.ASTConstructQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphOrDefault;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphRefAll;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTInsertClause;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadData;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadsNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import java.sql.Array;
import java.sql.Types;
import java.util.Collections;
import java.util.Set;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.rdf.server.parser.sparql.ASTConstructTemplate;
import oracle.spatial.rdf.server.parser.sparql.ASTFullSparqlQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SparqlSelectDescriptor;
import oracle.spatial.rdf.server.parser.sparql.SparqlSourceDescriptor;
import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.jdbc.OracleTypes;
import oracle.sql.CLOB;
import oracle.spatial.rdf.server.parser.sparql.ASTDeleteClause;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;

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
	/**
	 * Numeric id of the apply model. getGraphIDString adds it after gid*power(2,32) to form a
	 * composite id, populateIDTable writes it as MODEL_ID, and dropGraph uses it to name the
	 * MODEL_<id> partition and its MODEL_<id>_NULLG subpartition.
	 */
	private long applyModelId;
	/**
	 * Schema that owns the model, and also the application table when one is given. Merge models
	 * and delete-as-insert run only when it equals currentSchema, and the recording tables written
	 * by recordString live in this schema.
	 */
	private String modelOwner;
	/**
	 * Application table of the model. When it is null, getSanitizedAppTabName falls back to
	 * ctx.clnNetworkName + "#RDFT_" + applyModel, getSanitizedAppTabOwner to the network owner,
	 * and getSanitizedAppColName to TRIPLE.
	 */
	private String appTabName;
	private String appColName;
	/**
	 * Models the WHERE part reads from. When this holds exactly one name and it equals applyModel,
	 * updateSameModel is true, which allows the id-only ADD and lets MOVE drop its source graph.
	 */
	private String[] matchModels;
	/**
	 * Passed to processGraphs as its graph-name argument and to setTripleRowSources. With
	 * OPT_SAMEAS=T in matchOptions, setupParserInfoInCtx also uses it to swap URI ids for
	 * canonical ids.
	 */
	private String precompIdx;
	private long precompIdxId;
	private String matchIndexStatus;
	private String vmViewName;

	//If the model is RDF_VW$_MODEL
	private int isRdfVWModel;

	//Query options 
	private String maxVcLenArg = "";
	/**
	 * Query translation options. setOptions appends PLUS_RDFT=VC to them, doUpdate hands them to
	 * the parser (adding STORAGE_FORM=UNESC on unescaped networks), and setupSQLContext stores
	 * them in ctx.queryOptions.
	 */
	private String matchOptions = "";
	/**
	 * Raw option string from the caller. setOptions only scans an uppercased copy of it, and
	 * performDelete passes it unchanged to delete_as_insert.
	 */
	private String options = "";

	//BlankNode prefix to be recognized as anonymous
	private static final String ANON_BN = "[]";
	/**
	 * Fixed names of the DELETE and INSERT staging tables. This class never creates them;
	 * getNumRowsInTab and cleanupTemporaryTables turn a missing-table error into a message asking
	 * for create_sparql_update_tables.
	 */
	private static final String DELETE_TAB_NAME = "RDF_UPD_DEL$";
	private static final String INSERT_TAB_NAME = "RDF_UPD_INS$";
	/**
	 * Insert staging table with an extra CLOB column. CLOB_UPDATE_SUPPORT=T points insertTabName
	 * at it, and LOAD in doUpdate points it back at the plain table.
	 */
	private static final String INSERT_CLOB_TAB_NAME = "RDF_UPD_INS_CLOB$";

	// insert tab
	private String insertTabName = INSERT_TAB_NAME;
	// delete tab
	private String deleteTabName = DELETE_TAB_NAME;


  //SQLGenerator
  private SQLGenContext ctx;

  //Triple ids common columns;
  private static final String GRAPH_COL_NAME = "RDF$STC_GRAPH";
	/**
	 * Columns shared by the update staging tables and the LOAD staging tables. populateTable fills
	 * them in graph, subject, predicate, object order, with the CLOB column added only when
	 * clobSupport is on.
	 */
	private static final String SUB_COL_NAME = "RDF$STC_SUB";
	private static final String PRED_COL_NAME = "RDF$STC_PRED";
	private static final String OBJ_COL_NAME = "RDF$STC_OBJ";
	private static final String CLOB_COL_NAME = "RDF$STC_CLOB";

  //Column names
	private static final String P_VALUE_ID = "P_VALUE_ID";
	/**
	 * Columns of the transient id tables that createTransientIdTable builds and populateIDTable
	 * fills. LINK_ID is a virtual column computed from MODEL_ID, G_ID and the three node ids.
	 */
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

  /**
   * Name prefixes of the objects LOAD creates. doLoad appends a suffix made from the network name
   * and the session id, so concurrent sessions get separate external tables, staging tables and
   * directory objects.
   */
  private static final String EXT_TAB_PREFIX = "RDF_EXT$";
  private static final String LOAD_DATA_DIR_PREFIX = "LOAD_DATA_DIR";
  private static final String VC_STAB_PREFIX = "RDF_VSTAB$";
  private static final String CLOB_STAB_PREFIX = "RDF_CSTAB$";

  //Formats
  private static final String TTL_EXT = "TTL";
  private static final String TRIG_EXT = "TRIG";
  private static final String NTRIPLE_EXT = "NT";
  private static final String NQUAD_EXT = "NQ";

  /**
   * LOAD_FORMAT spellings that doLoad accepts. Each group maps to one extension code, so N-TRIPLE
   * and NTRIPLE both become NT, and N-QUAD and NQUAD both become NQ.
   */
  private static final String TTL_FMT = "TURTLE";
  private static final String TRIG_FMT = "TRIG";
  private static final String NTRIPLE_FMT = "N-TRIPLE";
  private static final String NTRIPLE_FMT_ALT = "NTRIPLE";
  private static final String NQUAD_FMT = "N-QUAD";
  private static final String NQUAD_FMT_ALT = "NQUAD";

  /**
   * Parse option text that getGraphID and insertConstVals append on 20c-compatible databases.
   */
  private static final String SKIP_NORM_HINT = " SKIP_NORM=T ";

	//Specification related
	private String rdfTablespace;
	private String currentSchema;
	private String currentUser;

  /**
   * The fetch size goes on every per-operation statement in doUpdate. The batch size is the row
   * count at which performDeleteFromRS and performInsertFromRS run and clear their batches; no
   * option changes either value.
   */
  private static final int DEFAULT_FETCH_SIZE = 500;
  private static final int DEFAULT_BATCH_SIZE = 500;

 	//Log
 	private static final int MAX_TERM_LOG_LEN = 500;
  private static final int DEL_TRIPLE_OP = 0;
  private static final int DROP_GRAPH_OP = 1;
 	/**
 	 * SimpleDateFormat is not thread-safe, so log locks this single shared instance while
 	 * formatting.
 	 */
 	private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
 	/**
 	 * Matches a plain identifier: one uppercase letter followed by uppercase letters, digits, $ or
 	 * _.
 	 */
 	private static final Pattern SIMPLE_IDX_NAME = Pattern.compile("^[A-Z][A-Z0-9\\$_]*$");
  /**
   * Writes a message through QueryUtils.log with a millisecond timestamp prefix. When on is false,
   * nothing is formatted or written, although callers still build the message string first.
   */
  private static void log(String msg, boolean on) {
    if (on) {
      String timestamp;
      synchronized(dateFormat) {
        timestamp = dateFormat.format(Calendar.getInstance().getTime());
      }
      QueryUtils.log("SPARQL UPDATE [" + timestamp + "] " + msg + "\n");
    }
  }

  /**
   * Appends each element preceded by a space, inside brackets. For example {1,2} gives "[ 1 2]"
   * and an empty array gives "[]". The overloads below do the same for collections and for long
   * and int arrays, which GraphsInfo.dump and fillPList use.
   */
  private static <T> void dumpArray(T[] arr, StringBuffer sb) {
    sb.append("[");
  	for (int i = 0; i < arr.length; i++) {
  		sb.append(" " + arr[i]);
  	}
  	sb.append("]");
  }

  private static <T> void dumpCollection(Collection<T> c, StringBuffer sb) {
    sb.append("[");
    for (T i: c) {
      sb.append(" " + i);
    }
    sb.append("]");
  }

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
  private static final String DEBUG_FLAG = "DEBUG=T";
 	/**
 	 * Number of operations in the current request. Most of the safety flags below are set only
 	 * when it is 1, and LOAD refuses to run with any other count.
 	 */
 	private int numOps;
  /**
   * Set in doUpdate for a lone ADD (unless ENABLE_BULK=F) or for a lone MODIFY that starts with an
   * INSERT clause. It is required by doBulkLoad, checkMMSafe and doMergeModels, and it makes
   * cleanupTemporaryTables truncate rather than delete.
   */
  private boolean bulkSafe;  

  //MERGE MODELS
	private boolean mmSafe;
	/**
	 * Merge-models switches. doMergeModels needs forceMM and mmSafe, needs disableMM false, strict
	 * blank nodes off, bulkSafe on and forceBulk off, and needs the model owned by the current
	 * schema. MM_VALIDITY=F drops flag 0x400 and makes the bindings projection reducible.
	 */
	private boolean disableMM;
  private static final String DISABLE_MM_FLAG = "ENABLE_MM=F";
	private boolean forceMM;
  private static final String FORCE_MM_FLAG = "FORCE_MM=T";
	private boolean disableMMValidity;
  private static final String DISABLE_MM_VALIDITY_FLAG = "MM_VALIDITY=F";
	private String mmOptions = "";
  private static final String MM_OPTIONS_FLAG = "MM_OPTIONS";
  private static final String APP_IDX_FLAG = "APP_TAB_IDX";
	/**
	 * Index named by APP_TAB_IDX={...}. When set, getSanitizedAppIdxHint hints this index for the
	 * DELETE statements whatever its other arguments are.
	 */
	private String appIdxName = "";
	/**
	 * When true, getSanitizedAppIdxHint may fall back to a network link index for non-MDSYS
	 * networks if no APP_TAB_IDX is set. SCH_PVT_IDX=F turns that fallback off.
	 */
	private boolean useIdxForSchPvt = true;
	private static final String DISABLE_SCH_PVT_IDX_FLAG = "SCH_PVT_IDX=F";

	//BULK LOAD
  private boolean disableBulk;	
  /**
   * ENABLE_BULK=F (and also CLOB_UPDATE_SUPPORT=T) stops doUpdate from ever setting bulkSafe. Even
   * when bulkSafe is set, doBulkLoad still needs FORCE_BULK=T.
   */
  private static final String DISABLE_BULK_FLAG = "ENABLE_BULK=F";
  private boolean forceBulk;	
  private static final String FORCE_BULK_FLAG = "FORCE_BULK=T";
  private static final long BULK_THRESHOLD = 1000;
	private String bulkOptions = "";	
  private static final String BULK_OPTIONS_FLAG = "BULK_OPTIONS";

	//Triple checks
  private boolean disableTripleValidity;
  /**
   * Clearing these drops flag 0x400 (validity) or 0x800 (duplicates) from the CONSTRUCT SQL that
   * doModify builds on its plain path. CLOB support also drops 0x800 there.
   */
  private static final String DISABLE_VALID_CHECK = "TRIPLE_VALID_CHECK=F"; 
	private boolean disableTripleDup;
  private static final String DISABLE_DUP_CHECK = "TRIPLE_DUP_CHECK=F"; 

  //Dump temp tabs
	private boolean dumpTempTabs;
  /**
   * When set, performDelete and performInsert log the staging or id table contents, and the
   * streaming methods log each row they batch.
   */
  private static final String DUMP_TEMP_TABS_FLAG = "DUMP_TEMP_TABS=T";

	//Strict bnode
	private boolean strictBNode;
  /**
   * Strict blank-node handling defaults from ctxFlag. Merge models requires it off, doIdOnlyAdd
   * requires it off, and doUpdate may switch it on for a single MODIFY.
   */
  private static final String STRICT_BNODE_FLAG = "STRICT_BNODE=T";
  private static final String NO_STRICT_BNODE_FLAG = "STRICT_BNODE=F";

  //Recording tables
	private boolean recordBindings;
  /**
   * These flags copy generated SQL into one-column (or numbered two-column) tables in the model
   * owner's schema, using recordString or recordLongString. The names that follow each flag are
   * those tables.
   */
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
  /**
   * CLOB support adds RDF$STC_CLOB to the staging columns and to the bind lists. It conflicts with
   * FORCE_BULK=T and, when it comes from the option string, also disables bulk load.
   */
  private static final String CLOB_SUPPORT_FLAG = "CLOB_UPDATE_SUPPORT=T";
  private static final String NO_CLOB_SUPPORT_FLAG = "CLOB_UPDATE_SUPPORT=F";
  private static final String CLOB_BULK_ERROR = "BULK_LOAD is not supported with CLOB_UPDATE_SUPPORT";

  //Misc flags
	private boolean safeForHints;
  /**
   * APPEND and PARALLEL feed the INSERT hints only while safeForHints is set, which doUpdate does
   * for single-operation requests. dop stays 0 without PARALLEL and becomes -1 when PARALLEL has
   * no well-formed number in parentheses.
   */
  private boolean append;
  private static final String APPEND_FLAG = "APPEND";
  private boolean parallel;
  private static final String PARALLEL_FLAG = "PARALLEL";
  private int dop;
  /**
   * Set by DYNAMIC_SAMPLING. ods_level is the number in parentheses or -1, and getSQLSelectHint
   * emits it only when it is positive.
   */
  private boolean ods;
  private static final String ODS_FLAG = "DYNAMIC_SAMPLING";
  private int ods_level;

  //Streaming
  private boolean inStream = true;
  /**
   * When streaming, CONSTRUCT rows are read through result sets and written with batched DML.
   * Otherwise they are staged in tables first. Merge models, bulk load, delete-as-insert and LOAD
   * all turn streaming off.
   */
  private static final String NO_STREAMING_FLAG = "STREAMING=F";
  private static final String STREAMING_FLAG = "STREAMING=T";

  //Result sets for inserts and deletes
  ResultSet insertRS = null;
  /**
   * Open result sets of the current streaming operation. populateResultSet opens them on delStmt
   * and insStmt, the perform*FromRS methods read them, and doModify and doDeleteWhere close them
   * in their finally blocks.
   */
  ResultSet deleteRS = null;

  //Statement instances for progress reporting
  Statement delStmt = null;
  /**
   * Recreated for every operation in doUpdate and closed in its finally block. populateResultSet
   * runs its queries on them, so the result sets stay usable for the whole operation.
   */
  Statement insStmt = null;

  //Observable instance for progress reporting
  Observable observable = null;

  //Statement instances for progress reporting (observers)
  Observer delStmtObserver = null;
  Observer insStmtObserver = null;

	//Delete as Insert related
	private boolean delAsIns;
  /**
   * Delete-as-insert runs only when doDelAsIns holds: this option is set, doUpdate marked the
   * operation daiSafe, and the model owner equals currentSchema.
   */
  private static final String DEL_AS_INS_FLAG = "DEL_AS_INS=T";
  private boolean daiSafe;

  /**
   * Extra file names for LOAD, separated by spaces. They are cut from the original-case option
   * string so they still match names on disk.
   */
  private String loadOptions = "";
  private static final String LOAD_OPTIONS_FLAG = "LOAD_OPTIONS";
  /**
   * Makes doLoad skip its existence checks and the file parsing, and bulk-load whatever the
   * staging tables already hold.
   */
  private boolean resumeLoad;
  private static final String RESUME_LOAD_FLAG = "RESUME_LOAD=T";
  /**
   * Directory object named by LOAD_DIR={...}. When it is empty, doLoad creates its own directory
   * over the file's folder and drops it afterwards.
   */
  private String loadDirName = "";
  private static final String LOAD_DIR_FLAG = "LOAD_DIR";
  /**
   * Unless this is set, buildSQLfromSPARQL adds flag 0x2000 to every translation.
   */
  private boolean projExact;
  private static final String PROJ_EXACT_FLAG = "PROJ_EXACT_VALUES=T";

  /**
   * Lets CLEAR ALL truncate instead of delete, and lets dropGraph use subpartition DDL on
   * autolist-subpartitioned storage. doUpdate sets it for a lone CLEAR/DROP with autocommit, and
   * doClear sets it for ALL on autolist storage.
   */
  private boolean truncateSafe;
  /**
   * When true, buildSQLfromSPARQL resolves dataset graphs in Java through noPlSqlProcessGraphs
   * rather than through the processGraphs PL/SQL call.
   */
  private boolean externalConn;

  /**
   * Sends LOAD through the in-process parsers even for .nt or .nq files. NQ_PARSER=T selects
   * NquadsParser, and otherwise TtlParser is used.
   */
  private boolean forceTtlParser;
  private static final String FORCE_TTL_PARSE_FLAG = "TTL_PARSER=T";

  private boolean forceNqParser;
  private static final String FORCE_NQ_PARSE_FLAG = "NQ_PARSER=T";

  /**
   * Makes the external-table LOAD path write into the CLOB staging table with CLOB_ONLY, instead
   * of into the VARCHAR table with VC_ONLY.
   */
  private boolean clobOnlyLoad;  
  private static final String CLOB_ONLY_LOAD_FLAG = "LOAD_CLOB_ONLY=T";

  /**
   * Overrides the file extension in doLoad. It is read from the uppercased options, so its value
   * is always uppercase.
   */
  private String loadFormat = null;
  private static final String LOAD_FORMAT_FLAG = "LOAD_FORMAT";

	//Transaction Isolation
	private static final String READ_COMMITTED = "READ COMMITTED";
	private static final String SERIALIZABLE = "SERIALIZABLE";
  private static final String SERIAL_ISO_FLAG = "SERIALIZABLE=T";
	/**
	 * READ COMMITTED unless SERIALIZABLE=T is given. setTransction applies it only when autocommit
	 * is on. SERIALIZABLE is refused with streaming off, merge models, bulk load, delete-as-insert
	 * and LOAD.
	 */
	private String isoLevel = null;
	/**
	 * Bound as the second triple-constructor argument in every insert path. SERIALIZABLE=T sets it
	 * to 1; otherwise it keeps the value of Connection.TRANSACTION_NONE, which is 0.
	 */
	private int nonautoFlag = Connection.TRANSACTION_NONE;

  /**
   * Transient tables created during the request. dropTransientTables drops each one with PURGE
   * after the commit, or after the rollback when something fails.
   */
  private List<String> transientTables;

  // Maximum column length
  public final static int MAX_COL_LEN = 4000;

	//General errors
	private static final String SERIAL_STREAM_ERROR = "Serializable isolation level is not supported with STREAMING=F"; 
	private static final String SERIAL_MM_ERROR = "Serializable isolation level is not supported with MERGE_MODELS"; 
	private static final String SERIAL_BULK_ERROR = "Serializable isolation level is not supported with BULK_LOAD"; 
	private static final String SERIAL_DEL_INS_ERROR = "Serializable isolation level is not supported with DELETE AS INSERT"; 
	private static final String SERIAL_LOAD_ERROR = "Serializable isolation level is not supported for LOAD";
	private static final String BAD_ISO_VALUE = "Unrecognized isolation level: ";
	private static final String FILE_INVALID_CHAR_ERROR = "Invalid file URI: ";
	/**
	 * Oracle error code and message prefix for a missing table or view; isMissingTabsException
	 * accepts either one.
	 */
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

  /**
   * When true, doUpdate starts its own transaction and commits at the end. Either way, the JDBC
   * connection must already be in manual-commit mode.
   */
  private boolean autocommit = true;

  private static final String AUTOCOMMIT_FLAG = "AUTOCOMMIT=T";
  private static final String NO_AUTOCOMMIT_FLAG = "AUTOCOMMIT=F";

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
   * Bits of ctxFlag read by setDefaults. For example ctxFlag 0x5 turns autocommit off and CLOB
   * support on, and leaves strict blank nodes and streaming at their defaults.
   */
  private static final int NO_AUTOCOMMIT_HEX_FLAG = 0x1;
  private static final int NO_STRICT_BNODE_HEX_FLAG = 0x2;
  private static final int CLOB_SUPPORT_HEX_FLAG = 0x4;
  private static final int NO_STREAMING_HEX_FLAG = 0x8;

	/**
	 * Atom types allowed as subject in INSERT/DELETE DATA: 1, which insertConstVals maps to UR,
	 * and 11, which insertConstVals skips as a blank node.
	 */
	private static final int[] SUBJ_TYPES_ARRAY = 
	  new int[] {1, 11};

	/**
	 * Only type 1, a URI in insertConstVals' mapping, may be a predicate. checkQuadElement applies
	 * the same rule to GRAPH names.
	 */
	private static final int[] PRED_TYPES_ARRAY = 
	  new int[] {1};

	/**
	 * Types refused as object: checkAtomType is called with allowTypes false. Type 0 is what this
	 * class gives to variables, for example in genConstructQuery and getDummyTriplesBlock.
	 */
	private static final int[] OBJ_TYPES_ARRAY = 
	  new int[] {0, 7, 8, 9};

	// AST optimizers applied, in order, to each parsed update.
	private static List<SparqlQueryOptimizer> astOptimizers;

	static {
		// Order matters here: doUpdate passes each optimizer the tree returned by the one before
		// it, in list order.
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
    // Convenience overloads chain down to the full constructor. This one passes externalConn
    // false, the next passes a null SQLGenContext, and the one after passes a null Observable,
    // which leaves progress observers off.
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
    this (conn, applyModel, applyModelId, modelOwner, appTabName,
        appColName, matchModels, precompIdx, precompIdxId, matchIndexStatus,
        vmViewName, isRdfVWModel, matchOptions, options, currentSchema,
        currentUser, rdfTablespace, ctxFlag, externalConn, ctx, null, networkOwner, networkName);
  }

  public UpdateEngine(Connection conn, String applyModel, long applyModelId, 
  		String modelOwner, String appTabName, String appColName,
  		String[] matchModels, String precompIdx, long precompIdxId, 
  		String matchIndexStatus, String vmViewName, int isRdfVWModel,
  		String matchOptions, String options, String currentSchema, 
  		String currentUser, String rdfTablespace, int ctxFlag, 
      boolean externalConn, SQLGenContext ctx, Observable o, 
      String networkOwner, String networkName) 
  throws SQLException, RDFException {  
  	// The parser is built without input. doUpdate resets it and hands it each request string, and
  	// it keeps the URI, literal and variable maps that setupParserInfoInCtx later resolves.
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
    
    // A null option string keeps the field's empty default, so the contains() checks in setOptions
    // never see null.
    if (matchOptions != null) {
      this.matchOptions = matchOptions;
    }
    
    if (options != null) {
      this.options = options;
    }

    this.ctxFlag = ctxFlag;
  
    // Order matters: setDefaults seeds flags from ctxFlag, setOptions lets the option string
    // override them, and postProcessOptions rejects conflicting combinations and may turn
    // streaming off.
    setDefaults();
    setOptions();
    postProcessOptions();
    
    transientTables = new ArrayList<String>();
    this.rdfTablespace = rdfTablespace;
    this.currentSchema = currentSchema;
    this.currentUser = currentUser;
    this.externalConn = externalConn;
    // Null network owner and name become empty strings here; setupSQLContext then stores the
    // cleaned forms that QueryUtils builds from them.
    this.networkOwner = (networkOwner != null ? networkOwner : "");
    this.networkName = (networkName != null ? networkName : "");
    // setupSQLContext needs conn and the network names set first, and getMaxVcLenArg reads the
    // context that setupSQLContext has just filled.
    setupSQLContext(ctx);
    maxVcLenArg = QueryUtils.getMaxVcLenArg(this.ctx);
  }

  /**
   * Set default values according to ctxFlag
   * 
   */
  private void setDefaults() {
    // Each set bit moves its setting away from the default. NO_AUTOCOMMIT turns autocommit off,
    // NO_STRICT_BNODE turns strict blank nodes off, CLOB_SUPPORT turns CLOB support on, and
    // NO_STREAMING turns streaming off.
    autocommit = (ctxFlag & NO_AUTOCOMMIT_HEX_FLAG) == 0;
    strictBNode = (ctxFlag & NO_STRICT_BNODE_HEX_FLAG) == 0;
    clobSupport = (ctxFlag & CLOB_SUPPORT_HEX_FLAG) > 0;
    inStream = !((ctxFlag & NO_STREAMING_HEX_FLAG) > 0);
  }

    /**
     * Set default option values and override them based on user-specified
     * options.
     *
     * @throws RDFException
     */
    private void setOptions() throws RDFException {

        // The uppercased copy sits in a one-element array so extractEnclosedOption can cut braced
        // values out of it. Later contains() checks then cannot match flags written inside those
        // braces; for example MM_OPTIONS={STREAMING=F} shrinks to MM_OPTIONS={}.
        String[] optionBox = new String[1];  // Use String array to allow indirect modification
        optionBox[0] = options.toUpperCase();

        // Assume default values
        debug = false;
        if (optionBox[0].contains("DEBUG=T")) {
            debug = true;
        }

        if (optionBox[0].contains("LOAD_OPTIONS")) {
            // LOAD_OPTIONS is cut from the original-case string because it lists file names. It is
            // extracted first, so the indices into both strings still line up.
            loadOptions = extractEnclosedOption("LOAD_OPTIONS", optionBox, options);
        }

        if (optionBox[0].contains("LOAD_DIR")) {
            // A blank LOAD_DIR value keeps the empty default, which makes doLoad create its own
            // directory object.
            String tmpStr = extractEnclosedOption("LOAD_DIR", optionBox, null).trim();
            if (tmpStr.length() > 0) {
                loadDirName = tmpStr;
            }
        }

        if (optionBox[0].contains("BULK_OPTIONS")) {
            bulkOptions = extractEnclosedOption("BULK_OPTIONS", optionBox, null);
        }

        if (optionBox[0].contains("MM_OPTIONS")) {
            mmOptions = extractEnclosedOption("MM_OPTIONS", optionBox, null);
        }

        if (optionBox[0].contains("APP_TAB_IDX")) {
            String tmpIdx = extractEnclosedOption("APP_TAB_IDX", optionBox, null).trim();
            if (tmpIdx.length() > 0) {
                appIdxName = tmpIdx;
            }
        }

        /** Note Default behavior, index to be used for schema-private triples */
        useIdxForSchPvt = true;
        if (optionBox[0].contains("SCH_PVT_IDX=F")) {
            useIdxForSchPvt = false;
        }

        disableBulk = false;
        if (optionBox[0].contains("ENABLE_BULK=F")) {
            disableBulk = true;
        }

        forceBulk = false;
        if (optionBox[0].contains("FORCE_BULK=T")) {
            forceBulk = true;
        }


        disableMM = false;
        if (optionBox[0].contains("ENABLE_MM=F")) {
            disableMM = true;
        }

        forceMM = false;
        if (optionBox[0].contains("FORCE_MM=T")) {
            forceMM = true;
        }

        disableMMValidity = false;
        if (optionBox[0].contains("MM_VALIDITY=F")) {
            disableMMValidity = true;
        }

        disableTripleValidity = false;
        if (optionBox[0].contains("TRIPLE_VALID_CHECK=F")) {
            disableTripleValidity = true;
        }

        disableTripleDup = false;
        if (optionBox[0].contains("TRIPLE_DUP_CHECK=F")) {
            disableTripleDup = true;
        }


        /** Note: dump temp tables defaults to false */
        dumpTempTabs = false;
        if (optionBox[0].contains("DUMP_TEMP_TABS=T")) {
            dumpTempTabs = true;
        }

        /** Note: STRICT_BNODE follow the context default value */
        if (optionBox[0].contains("STRICT_BNODE=T")) {
            strictBNode = true;
        }
        if (optionBox[0].contains("STRICT_BNODE=F")) {
            strictBNode = false;
        }

        /** Note: recordBindings defaults to false */
        recordBindings = false;
        if (optionBox[0].contains("RECORD_BINDINGS=T")) {
            recordBindings = true;
        }

        /** Note: recordMM defaults to false */
        recordMM = false;
        if (optionBox[0].contains("RECORD_MM=T")) {
            recordMM = true;
        }

        /** Note: recordInserts defaults to false */
        recordInserts = false;
        if (optionBox[0].contains("RECORD_INSERTS=T")) {
            recordInserts = true;
        }

        /** Note: recordDeletes defaults to false */
        recordDeletes = false;
        if (optionBox[0].contains("RECORD_DELETES=T")) {
            recordDeletes = true;
        }

        /**
         * Note: If CLOB_UPDATE_SUPPORT is set to T, we inhibit bulk
         * load. Furthermore, insertTabName = RDF_UPD_INS_CLOB$.
         */
        if (optionBox[0].contains("CLOB_UPDATE_SUPPORT=T")) {
            clobSupport = true;
            disableBulk = true;
            insertTabName = "RDF_UPD_INS_CLOB$";
        }
        // Tested after =T, so =F wins, but disableBulk stays true once =T has been seen.
        if (optionBox[0].contains("CLOB_UPDATE_SUPPORT=F")) {
            clobSupport = false;
            insertTabName = "RDF_UPD_INS$";
        }

        /**
         * Note: append and parallel default to false
         */
        append = false;
        parallel = false;
        if (optionBox[0].contains("APPEND")) {
            append = true;
        }
        if (optionBox[0].contains("PARALLEL")) {
            parallel = true;
            // dop becomes -1 when PARALLEL has no well-formed number in parentheses; the hint and
            // option builders test dop > 0 and then leave the degree out.
            dop = extractNumericParenOption("PARALLEL", optionBox[0]);
        }
        if (optionBox[0].contains("DYNAMIC_SAMPLING")) {
            ods = true;
            ods_level = extractNumericParenOption("DYNAMIC_SAMPLING", optionBox[0]);
        }

        projExact = false;
        if (optionBox[0].contains("PROJ_EXACT_VALUES=T")) {
            projExact = true;
        }

        /** Note: forceTtlParser defaults to false */
        forceTtlParser = false;
        if (optionBox[0].contains("TTL_PARSER=T")) {
            forceTtlParser = true;
        }

        /** Note: forceNqParser defaults to false */
        forceNqParser = false;
        if (optionBox[0].contains("NQ_PARSER=T")) {
            forceNqParser = true;
        }

        /** Note: clobOnlyLoad defaults to false */
        clobOnlyLoad = false;
        if (optionBox[0].contains("LOAD_CLOB_ONLY=T")) {
            clobOnlyLoad = true;
        }

        loadFormat = null;
        if (optionBox[0].contains("LOAD_FORMAT")) {
            // The value runs up to the next space, comma or newline, so "LOAD_FORMAT=N-TRIPLE
            // DEBUG=T" gives N-TRIPLE.
            loadFormat = extractEqualsOption("LOAD_FORMAT", optionBox[0]);
        }

        // Find whether update query need to run in streaming mode
        if (optionBox[0].contains("STREAMING=F")) {
            inStream = false;
        }

        if (optionBox[0].contains("STREAMING=T")) {
            inStream = true;
        }

        // Find whether delete should be converted to insert query
        delAsIns = false;
        if (optionBox[0].contains("DEL_AS_INS=T")) {
            delAsIns = true;
        }

        // Find Whether LOAD should resume
        resumeLoad = false;
        if (optionBox[0].contains("RESUME_LOAD=T")) {
            resumeLoad = true;
        }

        /**
         * Note: default isolation level is READ COMMITTED. For SERIALIZABLE,
         * nonautoFlag is set to 1.
         */
        isoLevel = "READ COMMITTED";
        if (optionBox[0].contains("SERIALIZABLE=T")) {
            isoLevel = "SERIALIZABLE";
            nonautoFlag = 1;
        }

        /**
         * Note: autocommit flag defaults to true
         */
        if (optionBox[0].contains("AUTOCOMMIT=F")) {
            // AUTOCOMMIT=T is tested last, so it wins when both appear; with neither, the ctxFlag
            // default stays.
            autocommit = false;
        }
        if (optionBox[0].contains("AUTOCOMMIT=T")) {
            autocommit = true;
        }

        String showOptionsLog = ""
        + "Options\n"
        + "            ctxFlag=[" + ctxFlag + "]\n"
        + "              debug=[" + debug + "]\n"
        + "        disableBulk=[" + disableBulk + "]\n"
        + "          forceBulk=[" + forceBulk + "]\n"
        + "          disableMM=[" + disableMM + "]\n"
        + "            forceMM=[" + forceMM + "]\n"
        + "  disableMMValidity=[" + disableMMValidity + "]\n"
        + "       dumpTempTabs=[" + dumpTempTabs + "]\n"
        + "        strictBNode=[" + strictBNode + "]\n"
        + "        clobSupport=[" + clobSupport + "]\n"
        + "             append=[" + append + "]\n"
        + "                dop=[" + dop + "]\n"
        + "          ods_level=[" + ods_level + "]\n"
        + "         appIdxName=[" + appIdxName + "]\n"
        + "           inStream=[" + inStream + "]\n"
        + "           delAsIns=[" + delAsIns + "]\n"
        + "         resumeLoad=[" + resumeLoad + "]\n"
        + "           isoLevel=[" + isoLevel + "]\n"
        + "         autocommit=[" + autocommit + "]\n"
        + "        loadDirName=[" + loadDirName + "]\n"
        + "          projExact=[" + projExact + "]\n"
        + "     forceTtlParser=[" + forceTtlParser + "]\n"
        + "       clobOnlyLoad=[" + clobOnlyLoad + "]\n"
        + "         loadFormat=[" + loadFormat + "]\n"
        + "       externalConn=[" + externalConn + "]\n"
        + "       networkOwner=[" + networkOwner + "]\n"
        + "        networkName=[" + networkName + "]\n";

        log(showOptionsLog, debug);

        // Appended after the options are logged. setupSQLContext copies matchOptions into
        // ctx.queryOptions, so every translation sees this setting.
        matchOptions = matchOptions + " PLUS_RDFT=VC ";
        log("Query Translation Options=[" + matchOptions + "]", debug);
    }

    private void postProcessOptions() throws RDFException {

        // Rejects option combinations the later paths cannot handle. For example FORCE_MM=T throws
        // while strict blank nodes are still on, and a valid FORCE_MM=T turns streaming off.
        boolean serializableLevel = isoLevel.equals("SERIALIZABLE");

        if (!inStream) {

            if (serializableLevel) {
                throw new RDFException("Serializable isolation level is not supported with STREAMING=F");
            }

            if (autocommit == false) {
                throw new RDFException("AUTOCOMMIT=F is not supported with STREAMING=F");
            }
        }

        if (forceMM) {
            if (strictBNode) {
                throw new RDFException("STRICT_BNODE=F flag should be used for MERGE MODELS");
            }

            if (serializableLevel) {
                throw new RDFException("Serializable isolation level is not supported with MERGE_MODELS");
            }

            if (autocommit == false) {
                throw new RDFException("AUTOCOMMIT=F is not supported with MERGE_MODELS");
            }

            // Merge models works from staged tables, so streaming is switched off; the bulk-load
            // and delete-as-insert checks below do the same.
            inStream = false;
        }

        if (forceBulk) {
            if (serializableLevel) {
                throw new RDFException("Serializable isolation level is not supported with BULK_LOAD");
            }

            if (autocommit == false) {
                throw new RDFException("AUTOCOMMIT=F is not supported with BULK_LOAD");
            }

            inStream = false;
        }

        if (delAsIns) {
            if (serializableLevel) {
                throw new RDFException("Serializable isolation level is not supported with DELETE AS INSERT");
            }

            if (autocommit == false) {
                throw new RDFException("AUTOCOMMIT=F is not supported with DELETE AS INSERT");
            }

            inStream = false;
        }

        // clobSupport can come from ctxFlag alone, which does not set disableBulk, so this
        // combination is checked on its own.
        if (forceBulk && clobSupport) {
            throw new RDFException("BULK_LOAD is not supported with CLOB_UPDATE_SUPPORT");
        }

    }

    /**
     * Returns the integer inside NAME( ... ), or -1. Whitespace between the name and "(" is
     * ignored. For "PARALLEL ( 4 )": i=0, j=9, the stripped prefix equals "PARALLEL(", the ")" is
     * at 13, and " 4 " trims to 4. "PARALLEL", "PARALLEL()" and non-numbers all give -1; a parse
     * failure is only logged.
     */
    private int extractNumericParenOption(String optName, String str) {
        int i, j;
        int value = -1;
        i = str.indexOf(optName);
        if ((i < 0)
                || ((j = str.indexOf("(", i)) < 0)
                || !str.substring(i, j + 1).replaceAll("\n", "").replaceAll("\t", "").replaceAll(" ", "")
                        .equals(optName + "(")) {
            return value;
        }

        i = j;
        if ((j = str.indexOf(")", i)) > (i + 1)) {
            try {
                value = Integer.parseInt(str.substring(i + 1, j).trim());
            } catch (NumberFormatException e) {
                log("Error extracting numeric value for option [" + optName + "]: " + e.getMessage(), debug);
            }
        }
        return value;
    }

    /**
     * Returns the text between NAME={ and its matching }, counting nested braces, and cuts that
     * text out of optionStr[0], leaving NAME={}. For " A={x} B " the depth goes 1, 2, 1, 0 and the
     * whole inner text is returned. With no NAME={ or no matching brace, it returns an empty
     * string and changes nothing. If origStr is given, the value is cut from it at the same
     * indices so its case is kept.
     */
    private String extractEnclosedOption(String optionName, String[] optionStr, String origStr) {

        int i, j, openBrace = '{', closeBrace = '}', depth = 1;
        String optionSubString = "", optionSubStringValue = "";

        log("Extracting enclosed option:"
                    + "\n    optionName=[" + optionName + "]"
                    + "\n     optionStr=[" + optionStr[0] + "]",
                debug);

        optionSubString = optionName + "=" + (char) openBrace;
        i = optionStr[0].indexOf(optionSubString);
        j = 0;
        if (i >= 0) {
            i += optionSubString.length();
            int k;
            for (k = i; (k < optionStr[0].length()) && (depth >0); k++) {
                if (optionStr[0].charAt(k) == openBrace) {
                    depth += 1;
                }
                else if (optionStr[0].charAt(k) == closeBrace) {
                    depth -= 1;
                }
                if (depth == 0) {
                    j = k;
                }
            }

            if ((j > 0) && (depth == 0)) {
                if (origStr != null) {
                    optionSubStringValue = origStr.substring(i, j);
                }
                else {
                    optionSubStringValue = optionStr[0].substring(i, j);
                }
                optionStr[0] = optionStr[0].substring(0, i) + optionStr[0].substring(j);
            }
        }

        log("Extracted enclosed option:"
                    + "\n          optionKey=[" + optionSubString + "]"
                    + "\n    extractedOption=[" + optionSubStringValue + "]"
                    + "\n          optionStr=[" + optionStr[0] + "]",
                debug);

        return optionSubStringValue;
    }

    /**
     * Returns the text after NAME= up to the first space, comma or newline, or up to the end of
     * the string. For example "LOAD_FORMAT=NQ,X" gives NQ; if NAME= is absent the result is an
     * empty string.
     */
    private String extractEqualsOption(String optionName, String str) {

        int i = 0, j = 0;
        String optionSubString = "", optionSubStringValue = "";

        log("Extracting equals option:"
                    + "\n    optionName=[" + optionName + "]"
                    + "\n     optionStr=[" + str + "]",
                debug);

        optionSubString = optionName + "=";
        if ((i = str.indexOf(optionSubString)) >= 0) {
            i += optionSubString.length();
            j = 0;
            int k;
            for (k = i; (k < str.length()) && (j == 0); k++) {
                if ((str.charAt(k) == ' ') || (str.charAt(k) == ',') || (str.charAt(k) == '\n')) {
                    j = k;
                }
            }
            if (j == 0) {
                j = str.length();
            }

            optionSubStringValue = str.substring(i, j);
        }

        log("Extracted equals option:"
                    + "\n          optionKey=[" + optionSubString + "]"
                    + "\n    extractedOption=[" + optionSubStringValue + "]"
                    + "\n          optionStr=[" + str + "]",
                debug);
        return optionSubStringValue;
    }

    /**
     * Check if the URI contains an illegal character
     *
     */
    private boolean containsIllegalChars(String s) {

        // Check for illegal characters
        if (s.contains("'") || s.contains("\"") || s.contains(" ") || s.contains(";")) {
            return true;
        }
        return false;
    }

    /**
     * Checks every name against containsIllegalChars and joins the getSanitizedLiteral forms with
     * commas. The first bad name throws, with prologBase in the message. doLoad calls it only for
     * this check and builds the same list again itself.
     */
    private String getLocation(String prologBase, List<String> baseLocList) throws RDFException, SQLException {

        StringBuffer baseLoc = new StringBuffer();
        boolean firstLoc = false;

        for (String loc : baseLocList) {

            if (containsIllegalChars(loc)) {
                throw new RDFException("Invalid file URI: <" + prologBase + "/" + loc + ">");
            }

            if (firstLoc) {
                baseLoc.append(",");
            }
            firstLoc = true;
            baseLoc.append(getSanitizedLiteral(loc));
        }

        return baseLoc.toString();
    }

    /**
     * Runs one request. On a ParseException, SQLException or RDFException it rolls back, drops the
     * transient tables and rethrows. On success it commits (when autocommit is on), drops the
     * transient tables, and truncates the staging tables when streaming is off.
     */
    public void doUpdate(String upd) throws ParseException, SQLException, RDFException {
        log("Processing Update Statement\n" + upd, debug);

        // JDBC auto-commit would commit each statement on its own and defeat the rollback and the
        // final commit below.
        if (conn.getAutoCommit()) {
            throw new RDFException("Connection should not be in auto-commit mode");
        }

        SimpleNode astTree;
        SimpleNode u, n2;
        HashMap nsprtMap = SPARQLEngine.setupNamespaceMap();

        parser.reset();
        astTree = parser.parse(upd,
                nsprtMap,
                matchOptions + (ctx.networkStorageForm.equals("UNESC") ? " STORAGE_FORM=UNESC " : ""));

        SPARQLEngine.setOptimizerHints(nsprtMap, ctx);

        if (debug) {
            log("Syntax Tree:\n", debug);
            log("\n" + astTree.dumpToStr(""), debug);
        }

        // Run the optimizers

        for (SparqlQueryOptimizer optimizer : astOptimizers) {
            astTree = (SimpleNode) optimizer.optimizeQuery(astTree);
        }

        if (debug) {
            log("Optimized Syntax Tree:\n", debug);
            log("\n" + astTree.dumpToStr(""), debug);
        }

        // INPUT_ESCAPE=F makes any non-ASCII character in the raw request an error. It is refused
        // on UNESC networks.
        if (matchOptions != null && matchOptions.contains("INPUT_ESCAPE=F")) {
            // Check to see if there are any unescaped
            // characters and throw a syntax error.
            if (ctx.networkStorageForm.equals("UNESC")) {
                throw new RDFException("INPUT_ESCAPE=F option not supported for fully-unescaped RDF network");
            }
            checkForUnescapedChars(upd);
        }

        // Constants are registered before setupParserInfoInCtx resolves the parser's URI and
        // literal maps to ids. Graph ids read later, for example in doClear and getGraphIDString,
        // come from those resolved maps.
        insertConstVals(astTree);

        log("Updating Parser Fields in SQLGenContext", debug);
        setupParserInfoInCtx();

        // setTransction commits anything pending and then starts the transaction at isoLevel.
        if (autocommit) {
            setTransction();
        }

        /**
         * Repeatedly drop down a level (first child) until the
         * UpdateCommand node (id 26) is found.
         */
        boolean found = false;
        u = (SimpleNode) astTree;
        while (!found) {
            if (u.id != 26) {
                if (u.jjtGetNumChildren() > 0) {
                    u = (SimpleNode) u.jjtGetChild(0);
                    continue;
                } else {
                    // A tree with no node 26 on its first-child path is rejected here.
                    throw new ParseException("No UPDATE command found");
                }
            } else {
                found = true;
            }
        }

        // The per-request safety flags are reset once, before the loop. Most of them are then set
        // only when numOps is 1, while truncateSafe may also be set inside doClear.
        numOps = u.jjtGetNumChildren();
        truncateSafe = false;
        daiSafe = false;
        bulkSafe = false;
        safeForHints = false;
        mmSafe = false;
        int pos = 0;
        try {

            while (pos < u.jjtGetNumChildren()) {
                try {

                    // Each operation gets fresh statements that carry the fetch size and progress
                    // observers. populateResultSet opens result sets on them, and the finally
                    // block closes them when the operation ends.
                    delStmt = conn.createStatement();
                    delStmtObserver = createAndAddObserver(delStmt);

                    insStmt = conn.createStatement();
                    insStmtObserver = createAndAddObserver(insStmt);

                    log("Setting fetch size: " + fetchSize, debug);
                    delStmt.setFetchSize(fetchSize);
                    insStmt.setFetchSize(fetchSize);

                    log("Processing Update " + pos, debug);
                    n2 = (SimpleNode) u.jjtGetChild(pos);
                    switch (n2.id) {
                    case 27: // LOAD
                        log("Executing LOAD", debug);
                        // LOAD must be the only operation and cannot run with SERIALIZABLE or
                        // AUTOCOMMIT=F.
                        if (numOps > 1) {
                            throw new ParseException("LOAD should be called as a single operation");
                        }

                        if (isoLevel.equals("SERIALIZABLE")) {
                            throw new ParseException("Serializable isolation level is not supported for LOAD");
                        }

                        if (autocommit == false) {
                            throw new ParseException("AUTOCOMMIT=F is not supported for LOAD");
                        }

                        // LOAD always goes through staging tables and the non-CLOB insert table
                        // name.
                        inStream = false;
                        insertTabName = "RDF_UPD_INS$";

                        doLoad((ASTLoad) n2);
                        break;
                    case 28: // CLEAR
                    case 29: // DROP
                        log("Executing CLEAR/DROP", debug);
                        // Only a lone CLEAR/DROP may use delete-as-insert, and it may truncate
                        // only when autocommit is on.
                        if (numOps == 1) {
                            log("Marking as safe for delete as insert", debug);
                            daiSafe = true;

                            if (autocommit) {
                                log("Marking as safe for truncate", debug);
                                truncateSafe = true;
                            }
                        }

                        // Hints are only allowed when the request holds this single operation; the
                        // same rule repeats for ADD, DELETE WHERE and MODIFY.
                        if ((append || parallel) && (numOps == 1)) {
                            log("Marking as safe for SQL hints", debug);
                            safeForHints = true;
                        }

                        doClear(n2);
                        break;
                    case 30: // CREATE
                        log("Executing CREATE", debug);
                        doCreate();
                        break;
                    case 31: // ADD
                        log("Executing ADD", debug);
                        // A lone ADD is bulk-safe unless ENABLE_BULK=F; doBulkLoad still needs
                        // FORCE_BULK=T.
                        if ((!disableBulk) && (numOps == 1)) {
                            log("Marking as safe for bulk load", debug);
                            bulkSafe = true;
                        }

                        if ((append || parallel) && (numOps == 1)) {
                            log("Marking as safe for SQL hints", debug);
                            safeForHints = true;
                        }

                        doAdd(n2);
                        break;
                    case 32: // MOVE
                        log("Executing MOVE", debug);
                        doMove((ASTMove) n2);
                        break;
                    case 33: // COPY
                        log("Executing COPY", debug);
                        doCopy((ASTCopy) n2);
                        break;
                    case 34: // INSERT DATA
                        log("Executing INSERT DATA", debug);
                        doInsertData((ASTInsertData) n2);
                        break;
                    case 35: // DELETE DATA
                        log("Executing DELETE DATA", debug);
                        doDeleteData((ASTDeleteData) n2);
                        break;
                    case 36: // DELETE WHERE
                        log("Executing DELETE WHERE", debug);

                        if ((append || parallel) && (numOps == 1)) {
                            log("Marking as safe for SQL hints", debug);
                            safeForHints = true;
                        }

                        if (numOps == 1) {
                            log("Marking as safe for delete as insert", debug);
                            daiSafe = true;
                        }

                        doDeleteWhere((ASTDeleteWhere) n2);
                        break;
                    case 37: // MODIFY (child id 38: delete clause, 39: insert clause)
                        log("Executing MODIFY", debug);
                        // Only a lone MODIFY whose first child is an INSERT clause (id 39) is
                        // bulk-safe.
                        if ((!disableBulk) && (numOps == 1)
                            && (n2.jjtGetNumChildren() >= 1)
                            && (((SimpleNode) n2.jjtGetChild(0)).id == 39)) {

                            log("Marking as safe for bulk load", debug);
                            bulkSafe = true;
                        }

                        if ((append || parallel) && (numOps == 1)) {
                            log("Marking as safe for SQL hints", debug);
                            safeForHints = true;
                        }

                        // A lone MODIFY that starts with a DELETE clause and has no INSERT clause
                        // second is a delete-only MODIFY, so it may use delete-as-insert.
                        if ((numOps == 1)
                            && (n2.jjtGetNumChildren() >= 2)
                            && (((SimpleNode) n2.jjtGetChild(0)).id == 38)
                            && (((SimpleNode) n2.jjtGetChild(1)).id != 39)) {

                            log("Marking as safe for delete as insert", debug);
                            daiSafe = true;
                        }

                        // With non-strict blank nodes, strictBNode is switched on just for this
                        // MODIFY when OptimizerUtils.hasBNVar reports a blank-node variable in its
                        // INSERT clause, whether that clause is the first or second child. The
                        // saved value is restored afterwards.
                        boolean tmpStrictBNode = strictBNode;
                        if ((strictBNode == false)
                            && (n2.jjtGetNumChildren() >= 1)
                            && ((SimpleNode) n2.jjtGetChild(0)).id == 39) {

                            strictBNode = OptimizerUtils.hasBNVar(n2.jjtGetChild(0));
                        }
                        else if ((strictBNode == false) && (n2.jjtGetNumChildren() >= 2)
                                    && ((SimpleNode) n2.jjtGetChild(1)).id == 39) {

                            strictBNode = OptimizerUtils.hasBNVar(n2.jjtGetChild(1));
                        }
                        log("MODIFY, strictBNode=[" + strictBNode + "]", debug);

                        doModify((ASTModify) n2, false);
                        strictBNode = tmpStrictBNode;

                        log("End MODIFY, strictBNode=[" + strictBNode + "]", debug);
                        break;

                    default:
                        throw new ParseException("Unexpected node type under Update");
                    }
                } finally {

                    // Observers are removed before their statements close. Close failures are only
                    // logged, so they cannot hide the operation's own exception.
                    rmObserver(delStmtObserver);
                    delStmtObserver = null;
                    rmObserver(insStmtObserver);
                    insStmtObserver = null;

                    if (delStmt != null) {
                        try {
                            delStmt.close();
                        } catch (SQLException e) {
                            log("Exception found closing delete statement:" + e.getMessage(), debug);
                        }
                    }

                    if (insStmt != null) {
                        try {
                            insStmt.close();
                        } catch (SQLException e) {
                            log("Exception found closing insert statement:" + e.getMessage(), debug);
                        }
                    }
                }
                pos++;
            }
        } catch (ParseException | SQLException | RDFException e) {

            // Work already done in the transaction is undone. Transient tables are created by
            // autonomous DDL, so they are dropped explicitly.
            log("Exception found: " + e.getClass().toString() + ": " + e.getMessage() + "\n ...Rolling back transaction",
                    debug);
            conn.rollback();
            dropTransientTables();
            throw (e);
        }
        // With autocommit off, the caller owns the transaction and must commit or roll back
        // itself.
        if (autocommit) {
            log("Operations completed normally ...committing transaction", debug);
            conn.commit();
        } else {
            log("Autocommit is off", debug);
        }

        log("Dropping transient tables", debug);
        dropTransientTables();

        // With streaming off, the staging tables are emptied by truncation once the request is
        // finished.
        if (!inStream) {
            log("Cleaning up temporary tables", debug);
            cleanupTemporaryTables(true);
        }
    }

  /** ASTLoad ::=  'LOAD' IRIref ( 'INTO' 'GRAPH' IRIref )?
   */
  private void doLoad(ASTLoad loadNode) throws ParseException, SQLException, RDFException
  {
    // Get node: IRIref - URI of file
    // [, IRIref - graph where file should be imported
    if (loadNode.jjtGetNumChildren() < 1)
    {
      // Child 0 is the source IRI; an optional child 1 is the INTO GRAPH IRI.
      throw new ParseException("Wrong number of children under LOAD node");
    }

    // Get session/process ID to build unique name of staging table during upload
    String suffix = getSessionIdTabSuffix();

    // Generate names of external, VS, and CS tables
    String extTabName = "RDF_EXT$" + suffix;
    // Names end with a suffix made of ctx.clnNetworkName and the last ten digits of the session
    // id. Each name goes through getSanitizedTabName before it is spliced into DDL.
    String sanExtTabName = getSanitizedTabName(extTabName);
    String vsTabName = "RDF_VSTAB$" + suffix;
    String sanVSTabName = getSanitizedTabName(vsTabName);
    String csTabName = "RDF_CSTAB$" + suffix;
    String sanCSTabName = getSanitizedTabName(csTabName);
    // The VARCHAR staging table sizes its object column to the network's maximum string size,
    // while the CLOB table takes longer objects. Both use the RDF$STC_* columns that
    // bulk_load_from_staging_table reads.
    String vsTabSchema =
      "(RDF$STC_GRAPH VARCHAR2(4000),RDF$STC_SUB   VARCHAR2(4000),RDF$STC_PRED  VARCHAR2(4000),RDF$STC_OBJ   VARCHAR2("
        + Integer.toString(ctx.networkMaxStringSize) + "))";
    String csTabSchema =
      "(RDF$STC_GRAPH VARCHAR2(4000),RDF$STC_SUB   VARCHAR2(4000),RDF$STC_PRED  VARCHAR2(4000),RDF$STC_OBJ   CLOB)";

    // Without LOAD_DIR, a directory object named LOAD_DATA_DIR<modelId><suffix>$ is created over
    // the file's folder and dropped at the end.
    boolean dirNameFromUser = (loadDirName.length() > 0);
    // If dir name not given by user option, assume auto-dir
    boolean autoDirCreate = !dirNameFromUser;
    String directoryName = loadDirName;
    if (autoDirCreate)
    {
      // Auto-name the directory
      directoryName = "LOAD_DATA_DIR" + applyModelId + suffix + "$";
    }
    // The directory name is quoted only for DDL. getBfile and the external table receive the
    // unquoted directoryName or the quoted form as each needs.
    String sanDirectoryName = getSanitizedTabName(directoryName);

    // Check that tables don't already exist
    if (!resumeLoad)
    {
      // Leftovers from an interrupted load make this throw unless RESUME_LOAD=T is given.
      checkTableNotExists(extTabName);
      checkTableNotExists(vsTabName);
      checkTableNotExists(csTabName);
    }

    boolean isNq = false;

    // Get name of destination graph (may be null)
    String destGraph = null;
    if (loadNode.jjtGetNumChildren() > 1)
    {
      // The destination graph is kept without angle brackets; it gets them when written to the
      // handler or to the graph column.
      destGraph = extractGraphName((SimpleNode) loadNode.jjtGetChild(1));
      log("Destination graph:" + destGraph, debug);
    }

    Statement s = null;
    PreparedStatement ps = null;
    CallableStatement ocs = null;
    int rowsAffected = 0;
    StringBuffer sb = new StringBuffer("");

    String fileExt = "";
    try
    {
      
      // With RESUME_LOAD=T, nothing is parsed or created, and the code goes straight to loading
      // the existing staging tables.
      if (!resumeLoad)
      {
        // Get absolute URL of file
        String srcFileURL = extractGraphName(loadNode);
        // The LOAD IRI must be a file URI. Its parent folder becomes the directory path and its
        // name is the first file loaded. A non-file URI fails here and is reported as an
        // RDFException, unless SILENT is set.
        File f = new File(new URI(srcFileURL));
        String fullPath = f.getParent();
        log("Directory:" + fullPath, debug);
        String fileName = f.getName();
        StringBuffer badName = new StringBuffer();
        // The extension is whatever follows the last dot, and the bad file is named after the part
        // before it. For example data.nt gives extension nt and bad file data.bad, while a name
        // with no dot keeps its whole name before .bad.
        int extPos = fileName.lastIndexOf(".");
  
        // Get file extension
        if (extPos < 0)
        {
          badName.append(fileName);
        }
        else
        {
          String tmp = fileName.substring(0, extPos);
          badName.append(tmp);
          fileExt = fileName.substring(extPos + 1);
        }
        if (fileExt == null)
        {
          fileExt = "";
        }
        // Add .bad file extension to bad file name
        badName.append(".bad");
  
        // Set up list of files to load
        List fileList = new ArrayList();
        // The LOAD IRI's file comes first, followed by every space-separated token of
        // LOAD_OPTIONS; all of them are read from the same directory.
        fileList.add(fileName);
        if (loadOptions.length() > 0)
        {
          StringTokenizer st = new StringTokenizer(loadOptions, " ");
          while (st.hasMoreTokens())
          {
            fileList.add(st.nextToken());
          }
        }
        if (debug)
        {
          StringBuffer tmpsb = new StringBuffer("File names:[");
          Iterator iList = fileList.iterator();
          while (iList.hasNext())
          {
            tmpsb.append(" ").append((String) iList.next());
          }
          tmpsb.append("]");
          log(tmpsb.toString(), debug);
        }
  
        // Path and bad-file name are checked for quotes, spaces and semicolons because they end up
        // in DDL text.
        if (containsIllegalChars(fullPath) ||
          containsIllegalChars(badName.toString()))
        {
          throw new RDFException("Invalid file URI: <" + srcFileURL + ">");
        }
  
        getLocation(fullPath, fileList);
  
        // Compose location clause
        StringBuffer locSb = new StringBuffer();
        // Builds the LOCATION list of quoted file literals, joined by commas, for the external
        // table.
        boolean haveOne = false;
        Iterator iList = fileList.iterator();
        while (iList.hasNext())
        {
          if (haveOne)
          {
            locSb.append(",");
          }
          haveOne = true;
          locSb.append(getSanitizedLiteral((String) iList.next()));
        }
  
        // Create directory object for the input files
        String dirLiteral = getSanitizedLiteral(fullPath);
        // A CREATE OR REPLACE over the auto-named directory, plus READ/WRITE for the network owner
        // when another user is loading.
        if (autoDirCreate)
        {
          sb.setLength(0);
          sb.append("CREATE OR REPLACE DIRECTORY ").append(sanDirectoryName)
            .append(" AS ").append(dirLiteral);
          log("Executing: \n" + sb, debug);
          s = conn.createStatement();
          rowsAffected = s.executeUpdate(sb.toString());
          log("Number of rows affected: " + rowsAffected, debug);
          s.close();
  
          // Grant statements are recorded only when recordInserts is on; the create statements are
          // not recorded.
          if (!currentUser.equals(networkOwner))
          {
            sb.setLength(0);
            sb.append("GRANT READ,WRITE ON DIRECTORY ").append(sanDirectoryName)
              .append(" TO ").append(ctx.clnNetworkOwner);
            if (recordInserts)
            {
              recordString(sb.toString(), "INSERTS_TAB",
                4000);
            }
            log("Executing: \n" + sb, debug);
            s = conn.createStatement();
            rowsAffected = s.executeUpdate(sb.toString());
            log("Number of rows affected: " + rowsAffected, debug);
            s.close();
          }
        }
  
        // Create staging tables 
        log("Creating transient staging tables", debug);
        // Both staging tables are created with compression on Enterprise Edition and with
        // NOLOGGING, and are granted to the network owner when the loading user is someone else.
        sb.setLength(0);
        sb.append("CREATE TABLE ").append(sanVSTabName).append(vsTabSchema)
          .append(getCompressClause()).append(getNoLoggingClause());
        log("Executing: \n" + sb, debug);
        s = conn.createStatement();
        rowsAffected = s.executeUpdate(sb.toString());
        log("Number of rows affected: " + rowsAffected, debug);
        s.close();
        if (!currentUser.equals(networkOwner))
        {
          sb.setLength(0);
          sb.append("GRANT READ ON ").append(sanVSTabName).append(" TO ")
            .append(ctx.clnNetworkOwner);
          log("Executing: \n" + sb, debug);
          s = conn.createStatement();
          rowsAffected = s.executeUpdate(sb.toString());
          log("Number of rows affected: " + rowsAffected, debug);
          s.close();
        }
        sb.setLength(0);
        sb.append("CREATE TABLE ").append(sanCSTabName).append(csTabSchema)
          .append(getCompressClause()).append(getNoLoggingClause());
        log("Executing: \n" + sb, debug);
        s = conn.createStatement();
        rowsAffected = s.executeUpdate(sb.toString());
        log("Number of rows affected: " + rowsAffected, debug);
        s.close();
        if (!currentUser.equals(networkOwner))
        {
          sb.setLength(0);
          sb.append("GRANT READ ON ").append(sanCSTabName).append(" TO ")
            .append(ctx.clnNetworkOwner);
          log("Executing: \n" + sb, debug);
          s = conn.createStatement();
          rowsAffected = s.executeUpdate(sb.toString());
          log("Number of rows affected: " + rowsAffected, debug);
          s.close();
        }

        // An explicit load format overrides the file extension
        if (loadFormat != null)
        {
          if (loadFormat.equals("TTL") || loadFormat.equals("TURTLE"))
          {
            fileExt = "TTL";
          }
          else if (loadFormat.equals("TRIG"))
          {
            fileExt = "TRIG";
          } 
          else if (loadFormat.equals("NT") || loadFormat.equals("N-TRIPLE") || loadFormat.equals("NTRIPLE"))
          {
            fileExt = "NT";
          } 
          else if (loadFormat.equals("NQ") || loadFormat.equals("N-QUAD") || loadFormat.equals("NQUAD"))
          {
            fileExt = "NQ";
          }
          else
          {
            throw new RDFException("Invalid LOAD_FORMAT value - expected TURTLE, TRIG, N-TRIPLE, or N-QUAD");
          }
        }
        
        // The extension is compared in uppercase, so data.NT and data.nt are treated the same.
        fileExt = fileExt.toUpperCase();
        if (fileExt.equals("TTL") || fileExt.equals("TRIG") || fileExt.equals("NT") || fileExt.equals("NQ"))
        {
          // recognized format
        }
        else
        {
          throw new RDFException(
            "Unrecognized file type for LOAD operation - file should have .nt, .ttl, .trig or .nq extension "
            + "or LOAD_FORMAT specification should be given in options argument");
        }
        // Turtle and TriG files, or any file when a parser is forced, are parsed in-process. The
        // other recognised formats go through an external table.
        if (fileExt.equals("TTL") || fileExt.equals("TRIG") || forceTtlParser || forceNqParser)
        {
          // TTL and TRIG can be handled through our own parser rather than the
          // bulk loader using an external table that links to the input file
  
          for (Iterator flIt = fileList.iterator(); flIt.hasNext();)
          {
            String fileParms = "";
            if (debug)
            {
              StringBuffer tmpsb = new StringBuffer(fileParms);
              tmpsb.append(" DEBUG=T ");
              fileParms = tmpsb.toString();
            }
            String nextFile = (String) flIt.next();
  
            // Each file is read as a BFILE through the directory object and streamed to the
            // parser. The handler writes rows into the VARCHAR and CLOB staging tables. The stream
            // and the BFILE are closed even when parsing fails.
            OracleBfile bfile = getBfile(directoryName, nextFile);
            bfile.openFile();
            InputStream fStream = bfile.getBinaryStream();
  
            String graphName = null;
            // The handler gets the graph in angle brackets, or null for the default graph, so
            // these rows already carry their graph.
            if (destGraph != null)
            {
              graphName = "<" + destGraph + ">";
            }
            else
            {
              graphName = destGraph;
            }
            // The parser's own ParseException types are turned into RDFException below, which
            // keeps the error in the same catch path as the rest of the load.
            StgTabInsertRDFHandler hndlr =
              new StgTabInsertRDFHandler(currentSchema, vsTabName, csTabName, graphName, conn, fileParms);
            try
            {
              if (forceNqParser)
              {
                NquadsParser.getParser().parse(fStream, hndlr);
              }
              else
              {
                TtlParser.getParser().parse(fStream, hndlr);
              }
            }
            catch (oracle.spatial.rdf.server.parser.ttl.ParseException pe)
            {
              throw new RDFException(pe.getMessage());
            }
            catch (oracle.spatial.rdf.server.parser.nq.ParseException pe)
            {
              throw new RDFException(pe.getMessage());
            }
            finally
            {
              fStream.close();
              bfile.close();
            }
          }
        }
        else
        {
          // Use bulk loader
          isNq = true;
  
          // Rows from this branch do not carry the destination graph yet, which is why isNq
          // triggers the graph UPDATE further down.
          String parallelParm = "";
          // Parallel external-table creation is requested only for more than one file and a dop
          // above 1.
          if ((fileList.size() > 1) && (dop > 1))
          {
            parallelParm = ",parallel=>" + dop;
          }
  
          sb.setLength(0);
          // The flags ask for CLOB columns in the external table; the table name, directory and
          // bad file are bound rather than spliced in.
          sb.append("BEGIN").append("\n  sem_apis.create_source_external_table(")
            .append("source_table=>?,").append("def_directory=>?,")
            .append("bad_file=>?").append(parallelParm)
            .append(",flags=>' CLOB=T CLOB_LEN=10000000 ');\nEND;");
          String debugMsg =
            buildBindVarLog(new String[] { sanExtTabName, sanDirectoryName, badName.toString() });
          if (recordInserts)
          {
            recordString(sb.toString() + debugMsg, "INSERTS_TAB",
              4000);
          }
          log("Executing: \n" + sb + debugMsg, debug);
          ocs = conn.prepareCall(sb.toString());
          ocs.setString(1, sanExtTabName);
          ocs.setString(2, sanDirectoryName);
          ocs.setString(3, badName.toString());
          ocs.execute();
          int updateCount = ocs.getUpdateCount();
          log("Number of rows affected: " + updateCount, debug);
          ocs.close();
  
          sb.setLength(0);
          // Points the external table at every file in the list; the names were validated above.
          sb.append("ALTER TABLE ").append(sanExtTabName).append(" LOCATION (")
            .append(locSb.toString()).append(")");
          log("Executing: \n" + sb, debug);
          s = conn.createStatement();
          rowsAffected = s.executeUpdate(sb.toString());
          log("Number of rows affected: " + rowsAffected, debug);
          s.close();
          
  
          // VC_ONLY fills the VARCHAR staging table; LOAD_CLOB_ONLY=T switches to CLOB_ONLY and
          // the CLOB table.
          String flagsParm = " VC_ONLY ";
          String outSt = vsTabName;
          if (clobOnlyLoad)
          {
            flagsParm = " CLOB_ONLY ";
            outSt = csTabName;
          }
  
          // The input format is N-TRIPLE only when LOAD_FORMAT was given and resolved to NT; in
          // every other case on this branch it is N-QUAD.
          String formatStr = "N-QUAD";
          if ((loadFormat != null) && (fileExt.equals("NT")))
          {
            formatStr = "N-TRIPLE";
          }
          sb.setLength(0);
          // The PL/SQL block commits after loading the staging table.
          sb.append("BEGIN").append("\n  sem_apis.load_into_staging_table(")
            .append("staging_table=>?,").append("source_table=>?,")
            .append("input_format=>?,")
            .append("staging_table_owner=>?").append(parallelParm)
            .append(", flags=>?);")
            .append("\n  commit;").append("\nEND;");
          debugMsg = buildBindVarLog(new String[] { outSt, sanExtTabName, formatStr, currentSchema,
            flagsParm });
          if (recordInserts)
          {
            recordString(sb.toString() + debugMsg, "INSERTS_TAB",
              4000);
          }
          log("Executing: \n" + sb + debugMsg, debug);
          ocs = conn.prepareCall(sb.toString());
          ocs.setString(1, outSt);
          ocs.setString(2, sanExtTabName);
          ocs.setString(3, formatStr);
          ocs.setString(4, currentSchema);
          ocs.setString(5, flagsParm);
          ocs.execute();
          updateCount = ocs.getUpdateCount();
          log("Number of rows affected: " + updateCount, debug);
          ocs.close();
        }
      }
      List stagingTabList = new ArrayList();
      // Only non-empty staging tables are bulk loaded. limitTo1 turns each count into a cheap
      // 0-or-1 existence check.
      long numVSRows = getNumRowsInTab(vsTabName, true);
      if (numVSRows > 0)
      {
        stagingTabList.add(vsTabName);
      }
      long numCSRows = getNumRowsInTab(csTabName, true);
      if (numCSRows > 0)
      {
        stagingTabList.add(csTabName);
      }

      // Set the graph column of the staging tables to the destination graph if requested
      if ((resumeLoad || isNq) && (destGraph != null))
      {
        // Rows from the external table or from an earlier interrupted load get the INTO GRAPH IRI,
        // in angle brackets, written into their graph column.
        log("Updating for destination graph:" + destGraph, debug);
        for (Iterator tabItr = stagingTabList.iterator(); tabItr.hasNext();)
        {
          String tabName = (String) tabItr.next();
          String sanTabName = getSanitizedTabName(tabName);
          sb.setLength(0);
          sb.append("UPDATE ").append(sanTabName).append(" SET ")
            .append("RDF$STC_GRAPH").append("=?");
  
          String debugMsg = buildBindVarLog(new String[] { "<" + destGraph + ">" });
          log("Executing: \n" + sb + debugMsg, debug);
  
          ps = conn.prepareStatement(sb.toString());
          ps.setString(1, "<" + destGraph + ">");
          rowsAffected = ps.executeUpdate();
          log("Number of rows affected: " + rowsAffected, debug);
  
        }
      }
      // Each non-empty staging table is bulk loaded into applyModel. On 19c-compatible databases
      // the network owner and name are passed too, as null for MDSYS or an empty value.
      for (Iterator tabItr = stagingTabList.iterator(); tabItr.hasNext();)
      {
        String tabName = (String) tabItr.next();
        log("Bulk loading staging table=[" + tabName + "]", debug);
        sb.setLength(0);
        sb.append("BEGIN").append("\n  sem_apis.bulk_load_from_staging_table(")
          .append("model_name=>?,").append("table_owner=>?,")
          .append("table_name=>?")
            .append(",flags=>?");
        if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c))
        {
          sb.append(",network_owner=>?").append(",network_name=>?");
          
         }
        sb.append(");\nEND;");
        
        // BULK_OPTIONS replaces the flags completely; otherwise PARALLEL=<dop> is used when
        // parallel with a positive dop. PARSE is added whenever it is missing, so empty options
        // give " PARSE ".
        String bulkExecPrefix = "";
        if (bulkOptions.length() > 0)
        {
          // User has provided full set of options to be used for bulk load
          bulkExecPrefix = bulkOptions;
        }
        else
        {
          if (parallel && (dop > 0))
          {
            bulkExecPrefix = " PARALLEL=" + dop + " ";
          }
        }
        // The PARSE test is case-insensitive and matches PARSE anywhere in the flag text.
        if (!bulkExecPrefix.toUpperCase().contains("PARSE"))
        {
          bulkExecPrefix += " PARSE ";
        }
        
        String debugMsg =
          buildBindVarLog(new String[] { applyModel, currentSchema, tabName, bulkExecPrefix });
        if (recordInserts)
        {
          recordString(sb.toString() + debugMsg,
            "INSERTS_TAB", 4000);
        }
        log("Executing: \n" + sb + debugMsg, debug);
        ocs = conn.prepareCall(sb.toString());
        ocs.setString(1, applyModel);
        ocs.setString(2, currentSchema);
        ocs.setString(3, tabName);
        ocs.setString(4, bulkExecPrefix );
        if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c))
        {
          ocs.setString(5, getNetworkOwnerOrNull(ctx.clnNetworkOwner));
          ocs.setString(6, getNetworkNameOrNull(ctx.clnNetworkName));
        }
        
        ocs.execute();
        int updateCount = ocs.getUpdateCount();
        log("Number of rows affected: " + updateCount, debug);
      }

      // Drop transient staging tables, external table and auto-created directory
      sb.setLength(0);
      // Cleanup: both staging tables are dropped, the external table only if it exists (the
      // in-process parser path never creates one), and the directory only if it was auto-created.
      sb.append("DROP TABLE ").append(sanVSTabName);
      log("Executing: \n" + sb, debug);
      s = conn.createStatement();
      rowsAffected = s.executeUpdate(sb.toString());
      log("Number of rows affected: " + rowsAffected, debug);
      s.close();
      sb.setLength(0);
      sb.append("DROP TABLE ").append(sanCSTabName);
      log("Executing: \n" + sb, debug);
      s = conn.createStatement();
      rowsAffected = s.executeUpdate(sb.toString());
      log("Number of rows affected: " + rowsAffected, debug);
      s.close();
      // doesTableExist matches user_tables by exact name, so the unquoted name is passed here.
      if (doesTableExist(extTabName))
      {
        sb.setLength(0);
        sb.append("DROP TABLE ").append(sanExtTabName);
        log("Executing: \n" + sb, debug);
        s = conn.createStatement();
        rowsAffected = s.executeUpdate(sb.toString());
        log("Number of rows affected: " + rowsAffected, debug);
        s.close();
      }
      if (autoDirCreate)
      {
        sb.setLength(0);
        sb.append("DROP DIRECTORY ").append(sanDirectoryName);
        log("Executing: \n" + sb, debug);
        s = conn.createStatement();
        rowsAffected = s.executeUpdate(sb.toString());
        log("Number of rows affected: " + rowsAffected, debug);
      }
    }
    catch (SQLException e)
    {
      // With LOAD SILENT, errors are only logged and the operation ends quietly. Otherwise SQL
      // errors are rethrown as they are and anything else is wrapped in an RDFException.
      log("Error in load: " + e.getClass().toString() + ": " + e.getMessage(), debug);
      if (!loadNode.getSilent())
        throw e;
    }
    catch (Exception e)
    {
      log("Error in load: " + e.getClass().toString() + ": " + e.getMessage(), debug);
      if (!loadNode.getSilent())
        throw new RDFException(e.getMessage(), e);
    }
    finally
    {
      try
      {
        if (s != null)
          s.close();
      }
      catch (SQLException ex)
      {
        log("Exception found closing statement:" + ex.getMessage(), debug);
      }
      try
      {
        if (ps != null)
          ps.close();
      }
      catch (SQLException ex)
      {
        log("Exception found closing prepared statement:" + ex.getMessage(), debug);
      }
      try
      {
        if (ocs != null)
          ocs.close();
      }
      catch (SQLException ex)
      {
        log("Exception found closing ocs:" + ex.getMessage(), debug);
      }
    }
  }

  /**
   * Handles CLEAR (id 28) and DROP (id 29) on a GraphRefAll child naming one graph, DEFAULT, NAMED
   * or ALL. The local silent flag is true for DROP and is passed to dropGraph as its deleteSubP
   * argument. When delete-as-insert applies, the graph is cleared through a synthetic DELETE WHERE
   * instead.
   */
  private void doClear(SimpleNode node) throws ParseException, 
  SQLException, RDFException, TypeException, FilterException {
    boolean silent = false;
    if(((SimpleNode)node.jjtGetChild(0)).id != 43) 
      throw new ParseException("GraphRefAll expected");
    if(node.id == 29)
      silent = true;
    ASTGraphRefAll grraf = (ASTGraphRefAll)node.jjtGetChild(0);
    // ALL on autolist-subpartitioned storage sets truncateSafe and clears every subpartition,
    // including the default-graph one, through dropGraph's " >= 0" filter.
    if(grraf.name!=null && grraf.name.equals("ALL") && 
      QueryUtils.autolistSubPartitioned(ctx)) {
      truncateSafe = true;
      dropGraph(" >= 0", silent);
    }
    else if(grraf.jjtGetNumChildren() > 0) {
      // The IRI sits in the grandchild atom of the GraphRefAll.
      String iri = ((ASTTripleAtom)grraf.jjtGetChild(0).jjtGetChild(0)).name;
      // Without delete-as-insert, the graph id comes from the parser's resolved URI map; a graph
      // with no id is skipped, with only a log line.
      if(!doDelAsIns()) {
        String gid =  parser.URIs.get(iri);
        if(gid!=null) {
          log("Clearing graphID=[" + gid + "]", debug);
          // The id is parsed and printed again as a long before it is spliced in, so "42" gives
          // the filter " = 42".
          dropGraph(" = " + Long.toString(Long.parseLong(gid)), silent);
        }
        else {
          log("Cannot clear nonexistent graph <" + iri + ">", debug);
        }
      }
      else {
        log("Using DELETE WHERE operation to allow delete as insert", debug);
        // Type 1 makes the graph atom an IRI, so the pattern is GRAPH <iri> { ?S ?P ?O } and every
        // triple in that graph is deleted.
        ASTQuadPattern t2pat = getDummyQuadPattern(iri, 1);
        ASTDeleteWhere dw = new ASTDeleteWhere(36);
        dw.jjtAddChild(t2pat, 0);
        t2pat.jjtSetParent(dw);
        log("Transformed DELETE WHERE Operation:\n", debug);
        log("\n" + dw.dumpToStr(""), debug);
        doDeleteWhere(dw);
      }
    }
    else if(grraf.name.equals("DEFAULT")) {
      log("Clearing default graph", debug);
      if(!doDelAsIns()) {
        dropGraph(" = 0", false);       
      }
      else {
        log("Using DELETE WHERE operation to allow delete as insert", debug);
        // DEFAULT uses a plain triples block with no GRAPH wrapper. The dropGraph call above
        // always passes false for deleteSubP.
        ASTQuadPattern t2pat = getDummyQuadPattern(null, 0);
        ASTDeleteWhere dw = new ASTDeleteWhere(36);
        dw.jjtAddChild(t2pat, 0);
        t2pat.jjtSetParent(dw);
        log("Transformed DELETE WHERE Operation:\n", debug);
        log("\n" + dw.dumpToStr(""), debug);
        doDeleteWhere(dw);
      }
    }
    else if(grraf.name.equals("NAMED")) {
      log("Clearing all named graphs", debug);
      if(!doDelAsIns()) {
        dropGraph(" != 0", silent);    
      }
      else {
        log("Using DELETE WHERE operation to allow delete as insert", debug);
        // NAMED wraps ?S ?P ?O in GRAPH ?G; type 0 makes G a variable, so every named graph
        // matches.
        ASTQuadPattern t2pat = getDummyQuadPattern("G", 0);
        ASTDeleteWhere dw = new ASTDeleteWhere(36);
        dw.jjtAddChild(t2pat, 0);
        t2pat.jjtSetParent(dw);
        log("Transformed DELETE WHERE Operation:\n", debug);
        log("\n" + dw.dumpToStr(""), debug);
        doDeleteWhere(dw);
      }
    }
    else if(grraf.name.equals("ALL")) {
      log("Clearing all graphs", debug);
      // Without truncateSafe, the empty filter deletes every row of the application table. With
      // it, the table is truncated, or SEM_APIS.TRUNCATE_SEM_MODEL runs when there is no
      // application table.
      if(!truncateSafe) 
        dropGraph("", false);
      else {
        String sql;
        // An application table is truncated directly, and its update count is logged; the
        // procedure path binds model, network owner and network name instead.
        if(appTabName!=null) {
          log("Truncating application table", debug);
          sql = "TRUNCATE TABLE " + getSanitizedAppTabOwner() + "." +
                 getSanitizedAppTabName();
        }
        else {
          log("Calling truncate procedure", debug);
          sql = "BEGIN SEM_APIS.TRUNCATE_SEM_MODEL(?,NULL,?,?); END;";
        }
        CallableStatement ocs = null;
        try {
          log("Executing: \n" + sql, debug);
          ocs = conn.prepareCall(sql);
          if(appTabName==null) {
            ocs.setString(1, applyModel);
            ocs.setString(2, getNetworkOwnerOrNull(ctx.clnNetworkOwner));
            ocs.setString(3, getNetworkNameOrNull(ctx.clnNetworkName));
          }
          ocs.execute();
          if(appTabName!=null) {
            int numRows = ocs.getUpdateCount();
            log("Number of rows affected: " + numRows, debug);
          }
        }
        finally {
          try {
            if(ocs != null) ocs.close();
          }
          catch(SQLException se) { 
            log("Exception found closing ocs:" + se.getMessage(), debug);
          }
        }
      }
    }
    else
      throw new ParseException("Unknown clear option");
  }

  /**
   * ADD copies triples from the source graph to the destination graph. When the id-only path
   * applies, it is one INSERT ... SELECT that copies link ids. Otherwise it becomes a synthetic
   * MODIFY: INSERT { GRAPH dst { ?S ?P ?O } } WHERE { GRAPH src { ?S ?P ?O } }, run with pNoVal
   * true.
   */
  private void doAdd(SimpleNode node) throws ParseException, 
  RDFException, SQLException, TypeException, FilterException {
    if(node.jjtGetNumChildren() < 2) 
      throw new ParseException("Wrong number of children under ADD node");
    
    // The id-only copy needs: no bulk load, match model equal to apply model, and strict blank
    // nodes off.
    if(doIdOnlyAdd()) { 
      log("Match model == apply model: doing id-based insert into application table", debug);
      // The source id is the resolved graph id, or 0 for DEFAULT. The destination is the SQL
      // expression gid*power(2,32) + modelId; for example graph 5 in model 7 gives "5*power(2,32)
      // + 7", the layout that tripleGraphToIDString decodes.
      String srcgid = getGraphIDString((SimpleNode)node.jjtGetChild(0), true);
      String destgid = getGraphIDString((SimpleNode)node.jjtGetChild(1), false);
      String ownername = getSanitizedAppTabOwner();
      String tabname = getSanitizedAppTabName();
      String s2rdftab = getSanitizedAppColName();
      StringBuilder sqlst = new StringBuilder("INSERT ");
      sqlst.append(getSQLInsertHint());
      sqlst.append(" INTO ");
      sqlst.append(ownername);
      sqlst.append(".");
      sqlst.append(tabname);
      sqlst.append("(");
      sqlst.append(s2rdftab);
      sqlst.append(")\nSELECT ");
      sqlst.append(getSQLSelectHint());
      sqlst.append(" mdsys.sdo_rdf_triple_s(");
      sqlst.append("s.");
      sqlst.append(s2rdftab);
      sqlst.append(".rdf_c_id,");
      sqlst.append(destgid);
      sqlst.append(", s.");
      sqlst.append(s2rdftab);
      sqlst.append(".rdf_s_id, s.");
      sqlst.append(s2rdftab);
      sqlst.append(".rdf_p_id, s.");
      sqlst.append(s2rdftab);
      sqlst.append(".rdf_o_id)\nFROM ");
      sqlst.append(ownername);
      sqlst.append(".");
      sqlst.append(tabname);
      sqlst.append(" s\nWHERE ");
      // Rows are chosen by the graph part of their composite id, compared to the source id.
      sqlst.append(tripleGraphToIDString("s", s2rdftab));
      sqlst.append(" = ");
      sqlst.append(srcgid);
      Statement ocs=null;
      String sql = sqlst.toString();
      Observer l = null;
      try {
        log("Executing: \n" + sql, debug);
        ocs = conn.createStatement();
        l = this.createAndAddObserver((Statement)ocs);
        int numRows = ocs.executeUpdate(sqlst.toString()); 
        log("Number of rows affected: " + numRows, debug);
      }
      finally {
        this.rmObserver(l);
        l = null;
        try {
          if(ocs != null) ocs.close();
        }
        catch(SQLException se) { 
          log("Exception found closing statement:" + se.getMessage(), debug);
        }
      }      
    }
    else {
      // This path still runs for the same model when strict blank nodes or bulk load rule out the
      // id-only copy.
      if(this.matchModels.length == 1 && applyModel.equals(this.matchModels[0]))
        log("Match model == apply model, but using modify operation to allow bulk load and hints", debug);
      else log("Match model =/= apply model: doing modfiy operation", debug);
      SimpleNode destGraphPart = (SimpleNode)node.jjtGetChild(1);
      String dstg0 = extractGraphName(
        (ASTGraphOrDefault)destGraphPart);
      // A null graph name gives a plain triples block, which means the default graph; a named
      // graph is wrapped as an IRI quad.
      ASTInsertClause t2dummyIns = (ASTInsertClause)
        getDummyInsOrDelClause(dstg0, true, 1);
      SimpleNode whereNode = (SimpleNode)node.jjtGetChild(0);
      String fromg0 = extractGraphName((ASTGraphOrDefault)whereNode); 
      // The WHERE reads ?S ?P ?O from the source graph, wrapped in GRAPH <src> when the source is
      // named.
      ASTGroupGraphPattern t2where = getDummyGroupGraphPattern(fromg0, 1);  
      ASTModify mod = new ASTModify(37);
      mod.jjtAddChild(t2dummyIns, 0);
      t2dummyIns.jjtSetParent(mod);
      mod.jjtAddChild(t2where, 1);
      t2where.jjtSetParent(mod);
      log("Transformed Modify Operation:\n", debug);
      log("\n" + mod.dumpToStr(""), debug);
      // pNoVal true adds flag 0x200 and makes the bindings projection reducible.
      doModify(mod, true);
    }
  }

  /**
   * MOVE drops the destination, ADDs the source to it, then drops the source with deleteSubP true.
   * The source is dropped only when the model read from is the model written to. A MOVE from a
   * graph to itself within the same model does nothing.
   */
  private void doMove(ASTMove n) throws ParseException, RDFException, SQLException, 
  TypeException, FilterException {
    if(n.jjtGetNumChildren() < 2)
      throw new ParseException("Wrong number of children under MOVE node");
    String srcId = getGraphIDString((SimpleNode)n.jjtGetChild(0), true);
    String dstId = getGraphIDString((SimpleNode)n.jjtGetChild(1), true);
    log("From graph=[" + srcId + "]" + " destination graph=[" + dstId + "]", debug);
    // Both ids are resolved graph ids (getGraphIDString with isui true), or "0" for DEFAULT.
    if(srcId.equals(dstId) &&
    matchModels.length == 1 && applyModel.equals(matchModels[0])) return;
    log("Dropping destination graph", debug);
    dropGraph(" = " + dstId, false);
    log("Adding from graph to destination graph", debug);
    doAdd(n);
    if(updateSameModel())
      {
      log("Dropping from graph", debug);
      dropGraph(" = " + srcId, true);
      }
    else 
      log("Match model =/= apply model: do not drop source graph", debug);
  }

  /**
   * COPY is MOVE without dropping the source; a copy of a graph onto itself in the same model does
   * nothing.
   */
  private void doCopy(ASTCopy n) throws ParseException, RDFException, SQLException, 
  TypeException, FilterException {
    if(n.jjtGetNumChildren() < 2)
      throw new ParseException("Wrong number of children under COPY node");
    String srcId = getGraphIDString((SimpleNode)n.jjtGetChild(0), true);
    String dstId = getGraphIDString((SimpleNode)n.jjtGetChild(1), true);
    log("From graph=[" + srcId + "]" + " destination graph=[" + dstId + "]", debug);
    if(srcId.equals(dstId) &&  
    matchModels.length == 1 && applyModel.equals(matchModels[0])) return;
    log("Dropping destination graph", debug);
    dropGraph(" = " + dstId, false);
    log("Adding from graph to destination graph", debug);
    doAdd(n);
  }

  /**
   * CREATE GRAPH only writes a log line.
   */
  private void doCreate() {
    log("Create called ...not supported", debug);
  }

  /**
   * INSERT DATA adds each triple as one batched call of the triple constructor from
   * buildTripleInsStmt. The first argument is applyModel, or applyModel:<iri> inside a GRAPH
   * block. Temporary CLOBs made for long objects are freed after the batch runs or fails.
   */
  private void doInsertData(ASTInsertData n) throws ParseException, 
  RDFException,  SQLException {
    if(((SimpleNode)n.jjtGetChild(0)).id != 45)
        throw new ParseException("Quad data expected");
    ASTQuadData qd = (ASTQuadData)n.jjtGetChild(0);
    PreparedStatement pStmt = null;
    String sql = buildTripleInsStmt();
    Observer l = null;
    List<Clob> clobs = new ArrayList<Clob>();
    try {
      pStmt = conn.prepareStatement(sql);
      // Keeps the batch inside the current transaction.
      conn.setAutoCommit(false);
      l = this.createAndAddObserver((Statement)pStmt);
      log("Dumping INSERT DATA", debug);
      StringBuffer sb = new StringBuffer("");
      if(debug) sb.append("\n[RDF$STC_GRAPH, RDF$STC_SUC, RDF$STC_PRED, RDF$STC_OBJ]").
          append("\n=======================================================");
      for(int j=0; j < qd.jjtGetNumChildren(); j++) {
        SimpleNode qn = (SimpleNode)qd.jjtGetChild(j);
        ASTTriplesBlock tb = null;
        StringBuilder graph = new StringBuilder(applyModel);
        if(qn.id == 46) {
          ASTQuadsNotTriples qp = (ASTQuadsNotTriples)qn;
          ASTTripleAtom ta = (ASTTripleAtom)qp.jjtGetChild(0);
          // Position 0 applies the predicate rule, so a GRAPH name must be an IRI (type 1).
          checkQuadElement(ta, 0);
          graph.append(":<").append(ta.name).append(">");
          tb = (ASTTriplesBlock)qp.jjtGetChild(1);
        }
        else if(qn.id == 47) {
          tb = (ASTTriplesBlock)qn;
        }
        // addTBToInsert recurses through child 3 of each triples block, so a chain of triples adds
        // one batch entry per triple.
        addTBToInsert(pStmt, tb, graph.toString(), clobs);
        if(debug) dumpQuad(graph.toString(), tb, sb, debug);
      }
      if(debug) 
        sb.append("\n=======================================================");
      log(sb.toString(), debug);
      // All collected triples are sent in one executeBatch call.
      pStmt.executeBatch();
    }  
    finally {
      this.rmObserver(l);
      l = null;
      try {
        if(pStmt != null)
          pStmt.close();
      }
      catch(SQLException se) { 
        log("Exception found closing prepared statement:" + se.getMessage(), debug);
      }
      cleanupClobs(clobs);
    }
  }

  /**
   * DELETE DATA deletes each triple by matching (graph id, subject id, predicate id, canonical
   * object id) against ids looked up with res2vid. NVL2 turns a null graph bind into graph id 0,
   * the default graph. Long objects are bound as temporary CLOBs and freed afterwards.
   */
  private void doDeleteData(ASTDeleteData n) throws ParseException, 
  RDFException,  SQLException {
    if(((SimpleNode)n.jjtGetChild(0)).id != 45)
          throw new ParseException("Quad data expected");
    ASTQuadData qd = (ASTQuadData)n.jjtGetChild(0);
    PreparedStatement pStmt = null;
    String ownername = getSanitizedAppTabOwner();
    String tabname = getSanitizedAppTabName();
    String s2rdftab = getSanitizedAppColName();
    // Bind layout: 1-3 are graph, value table and graph; 4-5 value table and subject; 6-7 value
    // table and predicate; 8-12 value table, object, literal type, language and CLOB. maxVcLenArg
    // follows the twelfth bind.
    String sql = "DELETE " + getSanitizedAppIdxHint(0, true) +
         " FROM " + ownername + "." + tabname + " s where (" +
         "  " + tripleGraphToIDString("s", s2rdftab) + ",  "+
         " s." + s2rdftab + ".rdf_s_id," +
         " s." + s2rdftab + ".rdf_p_id," +
         " s." + s2rdftab + ".rdf_c_id) " +
         " in((NVL2(?,sem_apis.res2vid(?,?, null, null),0)," + 
         " sem_apis.res2vid(?,?,null,null)," +
         " sem_apis.res2vid(?,?,null,null)," + 
         " sem_apis.res2vid(?,?,?,?,?" +maxVcLenArg+ ")))"; 
    if(this.recordDeletes) recordString(sql, "DELETES_TAB", 4000);
    Observer l = null;
    List<Clob> clobs = new ArrayList<Clob>();
    try {
      pStmt = conn.prepareStatement(sql);
      conn.setAutoCommit(false);
      l = this.createAndAddObserver((Statement)pStmt);
      // The value table name that every res2vid call receives as its first argument.
      String rdfNulDtPrefix = QueryUtils.getLocalValueDollarName(ctx.clnPfxForRdfObjName);
      log("Dumping DELETE DATA", debug);
      StringBuffer sb = new StringBuffer("");
      if(debug) sb.append("\n[RDF$STC_GRAPH, RDF$STC_SUC, RDF$STC_PRED, RDF$STC_OBJ]").
          append("\n=======================================================");
      
      for(int j=0; j < qd.jjtGetNumChildren(); j++) {
        SimpleNode qn = (SimpleNode)qd.jjtGetChild(j);
        ASTTriplesBlock tb = null;
        String graph = "";
        if(qn.id == 46) {
          ASTQuadsNotTriples qp = (ASTQuadsNotTriples)qn;
          ASTTripleAtom ta = (ASTTripleAtom)qp.jjtGetChild(0);
          checkQuadElement(ta, 0);
          graph = "<"+ta.name+">";
          tb = (ASTTriplesBlock)qp.jjtGetChild(1);
        }
        else if(qn.id == 47)
          tb = (ASTTriplesBlock)qn;
        // addTBToDelete fills the twelve binds for each triple and recurses through chained
        // triples blocks.
        addTBToDelete(pStmt, tb, graph, rdfNulDtPrefix, clobs);  
        if(debug) dumpQuad(graph, tb, sb, debug);
      }
      if(debug) 
        sb.append("\n=======================================================");
      log(sb.toString(), debug);
      pStmt.executeBatch();
    }
    finally {
      this.rmObserver(l);
      l = null;
      try {
        if(pStmt != null)
          pStmt.close();
      }
      catch(SQLException se) { 
        log("Exception found closing prepared statement:" + se.getMessage(), debug);
      }
      cleanupClobs(clobs);
    }
  }

  /**
   * DELETE WHERE turns its quad pattern into a CONSTRUCT whose template and pattern are the same
   * quads, then deletes every quad that CONSTRUCT yields. With delete-as-insert the ids go into a
   * transient id table handed to delete_as_insert. Otherwise the rows go to the delete staging
   * table, or through deleteRS when streaming.
   */
  private void doDeleteWhere(ASTDeleteWhere n) throws ParseException, 
  RDFException,  SQLException, TypeException, FilterException {
    // cleanupTemporaryTables truncates only when bulkSafe is set; otherwise it deletes rows inside
    // the transaction.
    if(!inStream) {
      log("Cleaning up temporary tables", debug);
      cleanupTemporaryTables(bulkSafe);
    }
    // With no WHERE argument, genConstructQuery re-parents the quad pattern's own children, so the
    // pattern serves as the query.
    ASTConstructQuery cq = genConstructQuery((ASTQuadPattern)n.jjtGetChild(0), null, "");
    int promotedFlags = 0;
    boolean t2reuseDuringId = false;
    if(doDelAsIns()) {
      // Flag 0x1000 and the reuse argument are set together when delete-as-insert applies.
      promotedFlags |= 0x1000;
      t2reuseDuringId = true;
    }
    // The root is the ASTFullSparqlQuery created by genConstructQuery. getSelectList is true, so
    // each variable gets 10 columns in fillPList, and the dataset clause is used.
    String sql = this.buildSQLfromSPARQL(
      (SimpleNode)cq.jjtGetParent(),cq,"", null, promotedFlags, true, t2reuseDuringId, true);
    log("Performing DELETE WHERE", debug); 
    if(!inStream) { 
      if(doDelAsIns()) {
        log("Creating transient insert id table", debug);
        // Ids go into a new transient table, which performDelete then passes to delete_as_insert.
        String tidrstab = createTransientIdTable();
        populateIDTable(tidrstab, sql);
        performDelete(tidrstab);
      }
      else {
        // Id 38 selects the delete staging table, and false leaves blank-node labels unchanged.
        this.populateTable(sql, 38, false);
        performDelete("");
      }
    }
    else {
      try {
        log("Populating result set", debug);
        // The delete result set is opened on delStmt and read row by row into batched deletes.
        this.populateResultSet(sql, 38, false);
        this.performDeleteFromRS();
      }
      finally {
        try {
          if(deleteRS != null)
            deleteRS.close();
        }
        catch(SQLException se) { 
          log("Exception found closing delete RS:" + se.getMessage(), debug);
        }       
      }
    }
  }

  /**
   * MODIFY builds a bindings SELECT from the WHERE pattern, then turns each DELETE and INSERT
   * template into a CONSTRUCT over those bindings. It stages the rows (in tables, id tables or
   * result sets) and finally applies all deletes before all inserts.
   */
  private void doModify(ASTModify mod2, boolean pNoVal)
    throws ParseException, RDFException, SQLException, TypeException, FilterException 
  {
    String idTabName = "";
    
    if (!inStream){
      log("Cleaning up temporary tables", debug);
      cleanupTemporaryTables(this.bulkSafe);
    }
    
    int genFlags = 0;
    // pNoVal is true only for the synthetic MODIFY built by doAdd.
    if (pNoVal)
      genFlags |= 0x200;

    // figure out variables used by WHERE clause and templates
    Set<String> vars = extractTemplateVars(mod2, true);

    // pull out the query; the last child must be a group graph pattern (node id 48)
    int numChildren = mod2.jjtGetNumChildren();
    // The WHERE pattern must be the last child; every child before it must be a DELETE (38),
    // INSERT (39) or blank-node (40) clause.
    SimpleNode lastChild = (SimpleNode)mod2.jjtGetChild(numChildren - 1);
    if (lastChild.id != 48)
      throw new ParseException("Group graph pattern expected");
    ASTGroupGraphPattern where = (ASTGroupGraphPattern)mod2.jjtGetChild(numChildren - 1);

    SparqlSourceDescriptor srcDesc = mod2.getsourceDesc(); 
    // The WHERE is cloned before it is wrapped in a SELECT, because genConstructQuery later
    // re-parents the original nodes.
    ASTSelectQuery select2 = whereToSelectQuery(where.cloneSubTree(), srcDesc);

    // The merge-models safety check runs only when merge models is possible at all; otherwise
    // mmSafe keeps the false value set in doUpdate.
    if (checkMMSafe())
      mmSafe = isMMSafe(select2, vars, srcDesc);
    log("mmSafe=[" + mmSafe + "]", debug);

    // re-extract the template variables when merging models
    if (doMergeModels()) {
      // For merge models, object variables are left out of the needed set, so the bindings can be
      // reduced to ids.
      vars = extractTemplateVars(mod2, false);
    }

    // Projects only the template variables. getSelectList false gives 9 columns per variable in
    // fillPList, and when reducible with merge models or delete-as-insert only column 1 of each
    // variable is kept.
    String bindingSQL = buildSQLfromSPARQL(select2, select2, "", vars, genFlags, false, pNoVal || disableMMValidity || doDelAsIns(), true);
    if (recordBindings)
      recordLongString(bindingSQL, "BINDINGS_TAB", 4000);

    // create a temporary table that holds variable bindings
    String table;

    // Without streaming, the bindings are stored in a transient table and the templates then read
    // "select * from <table>".
    if (!inStream) {
      log("Creating transient bindings table", debug);
      table = createTransientTable(select2.getselDesc(), bindingSQL);
      
      bindingSQL = "select * from " + table;
      
      // Rows written with APPEND or parallel DML cannot be read by the same transaction until it
      // commits, so the commit comes before any template reads the table.
      if (safeForHints) {
        conn.commit();
        log("Committing to be able to read from transient table", debug);   
      }
    }
    else {
        log("Skipping bindings table creation", debug);
    }

    boolean hasDelete = false;
    boolean hasInsert = false;
    
    try {
      
      // loop through the DELETEs (id 38), INSERTs (id 39) and BNODEs (id 40)
      for (int i = 0; i < numChildren - 1; i++) {
        SimpleNode child = (SimpleNode)mod2.jjtGetChild(i);
        
        // Blank-node clauses (id 40) are skipped; any other unexpected id throws.
        if ((child.id != 38) && 
            (child.id != 39)){
          if (child.id != 40)
            throw new RDFException("Unexpected child node under ASTModify");
        }
        else{
          // pull out template and generate a CONSTRUCT statement from it
          ASTConstructQuery cq = null;
          
          if (child.id == 38) {
            hasDelete = true;
            // The DELETE template gets a clone of the WHERE and of its quad pattern. The WITH
            // graph wraps plain triples into that graph.
            cq = genConstructQuery((ASTQuadPattern)child.jjtGetChild(0).cloneSubTree(), (ASTGroupGraphPattern)where.cloneSubTree(),
                mod2.getsourceDesc().getWithGraph());
          }
          if (child.id == 39) {
            hasInsert = true;
            // The INSERT template links the original WHERE subtree.
            cq = genConstructQuery((ASTQuadPattern)child.jjtGetChild(0).cloneSubTree(), where, mod2.getsourceDesc().getWithGraph());
          }
          
          // Delete-as-insert sets 0x1000 only. Merge models sets 0x800 and 0x1000, plus 0x400
          // unless validation is off. The plain path sets 0x800 unless duplicate checks are off or
          // CLOB support is on, and 0x400 unless validity checks are off.
          int subFlags = 0;
          if (doDelAsIns()) {
            subFlags |= 0x1000;
          } else if (doMergeModels()) {
            subFlags |= 0x800;
            if (!pNoVal && !disableMMValidity)
              subFlags |= 0x400;
            subFlags |= 0x1000;
          } else {
            if (!disableTripleDup && !clobSupport)
              subFlags |= 0x800;
            if (!disableTripleValidity)
              subFlags |= 0x400;
          }
          // The CONSTRUCT runs over bindingSQL: either the bindings query itself or a select from
          // the transient bindings table.
          String constructSQL = buildSQLfromSPARQL((SimpleNode)cq.jjtGetParent(), cq, bindingSQL, null, subFlags, true, true, false);
          
          if (!inStream) {
            // Each merge-models or delete-as-insert template gets its own id table; performDelete
            // and performInsert below receive the one created last.
            if (doMergeModels() || doDelAsIns()) {
              log("Creating transient insert id table", debug);
              idTabName = createTransientIdTable();
              populateIDTable(idTabName, constructSQL);
            }
            else {
              log("Populating temporary INSERT/DELETE table", debug);
              populateTable(constructSQL, child.id, child.id == 39);
            }
          }
          else {
              log("Populating result set", debug);
              populateResultSet(constructSQL, child.id, child.id == 39);
          }
        }
      }

      // Finally do the disk writing.
      if (!inStream) {
          // Deletes are applied before inserts, whatever order the clauses came in.
          if (hasDelete)
            performDelete(idTabName);
          if (hasInsert)
            performInsert(idTabName);
      }
      else {
          if (hasDelete)
            performDeleteFromRS();
          if (hasInsert)
            performInsertFromRS();
      }
    }
    finally{
      try{
        if (deleteRS != null)
            deleteRS.close();
      }
      catch (SQLException s){
        log("Exception found closing delete RS:" + s.getMessage(), debug);
      } 
      
      try{
      if (insertRS != null)
          insertRS.close();
      }
      catch (SQLException s){
        log("Exception found closing insert RS:" + s.getMessage(), debug);
      }
    }
  }

    /**
     * Registers a JdbcStatementObserver for the statement on the shared Observable. It returns
     * null when there is no Observable, and rmObserver accepts that null.
     */
    private Observer createAndAddObserver(Statement pStmt){
        JdbcStatementObserver javaObs = null;
        if (observable != null) {
            javaObs = new JdbcStatementObserver(pStmt);
            log("Adding observer to stmt", debug);    
            observable.addObserver(javaObs);
        }
        return javaObs;
    }

    /**
     * Does nothing when there is no Observable or no observer, so callers can pass the result of
     * createAndAddObserver straight in.
     */
    private void rmObserver(Observer pObs){
        if (observable != null && pObs != null) {
            observable.deleteObserver(pObs);
        }
    }

  /**
   * Builds a BFILE locator with bfilename over the directory object and file name; the caller
   * opens and closes it.
   */
  private OracleBfile getBfile(String dirName, String fileName) throws SQLException
  {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      log("Getting BFILE: dirName=[" + dirName + "] file=[" + fileName + "]", debug);
      String sql = "select bfilename(?, ?) from sys.dual";
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, dirName);
      pstmt.setString(2, fileName);
      log("Executing sql=[" + sql + "] with values=[" + dirName + "][" + fileName + "]", debug);
      rs = pstmt.executeQuery();
      rs.next();
      log("Reading BFILE from result", debug);
      BFILE bfile = ((OracleResultSet) rs).getBFILE(1);
      rs.close();
      pstmt.close();
      return (OracleBfile) bfile;
    }
    catch (SQLException e) {
      if (rs != null)
        rs.close();
      if (pstmt != null)
        pstmt.close();
      throw e;
    }
  }

  /**
   * Commits the current transaction and then sets its isolation level for the next one. Any value
   * other than READ COMMITTED or SERIALIZABLE throws.
   */
  private void setTransction() throws SQLException, RDFException{
      log("Setting Transaction", debug);
      
      StringBuffer sbnd = new StringBuffer();
      String TRANS_ISO = "";
        if (isoLevel.equals("READ COMMITTED"))
            TRANS_ISO = "READ COMMITTED";
        else {
            if (isoLevel.equals("SERIALIZABLE"))
                TRANS_ISO = "SERIALIZABLE";
            else 
                throw new RDFException("Unrecognized isolation level: " + isoLevel);
        }
        sbnd.append("SET TRANSACTION ISOLATION LEVEL ").append(TRANS_ISO);

        
        String code;
        java.sql.Statement stmt = null;
        int rowC;
        
      { // first commit the current transaction
            // SET TRANSACTION must be the first statement of a transaction, so pending work is
            // committed before it runs.
            conn.commit();
        code = sbnd.toString();
        log("Executing: \n" + code, debug); 
        
        try {
            stmt = conn.createStatement();
        
            rowC = stmt.executeUpdate(code);
            log("Number of rows affected: " + rowC, debug);
          
        } finally {
            try{
                if (stmt != null)
                    stmt.close();
            }
            catch (SQLException s){
                log("Exception found closing statement:" + s.getMessage(), debug);
            }
        }
      }
  }

  /**
   * Answers true when none of the needed variables is among
   * the lexical variables of the given query.
   */
  private boolean isMMSafe(Node pSFWSel,
                           Set<String> vars,
                           SparqlSourceDescriptor srcDesc)
    throws ParseException, RDFException, FilterException, SQLException, TypeException
  {
      // Translates the bindings SELECT into a SPARQL tree and asks it for its lexical variables.
      // For example, needed {s,p} against lexical {o} is safe, but against {p} it is not.
      log("Checking isMMSafe", debug);

      Set<String> warnings = Collections.emptySet();
      Set<String> aggAliasFilter = Collections.emptySet();

      SPARQLTreeNode eng = SPARQLEngine.buildSPARQLTree(pSFWSel, ctx, null, warnings, aggAliasFilter, null);

      // Get lexical variables of the query
      Set<String> lexicalVars = eng.getAllLexVars();

      if (debug) {
          StringBuffer sb3 = new StringBuffer("");
          dumpCollection(vars, sb3);
          log("  neededVars=" + sb3.toString(), debug);
          sb3.delete(0, sb3.length());
          dumpCollection(lexicalVars, sb3);
          log("  lexVars=" + sb3.toString(), debug);
      }

    return (!QueryUtils.containsAny(vars, lexicalVars));
  }

  /**
   * Wraps the WHERE pattern in a top-level SELECT with no ORDER BY. With a WITH graph and no USING
   * default graphs, the WITH graph becomes the default graph and is marked, which makes
   * buildSQLfromSPARQL add flag 0x100. srcDesc is changed in place.
   */
  private static ASTSelectQuery whereToSelectQuery(Node pSFW, SparqlSourceDescriptor srcDesc) throws ParseException {
    List emptyOrder = Collections.emptyList();

    List<Node> chPats = new ArrayList<Node>();
    chPats.add(pSFW);

    ASTSelectQuery ret =
      OptimizerUtils.genSelectQuery(chPats,
                                    emptyOrder,
                                    false, null);
    
    // Marking the SELECT as top-level lets the translator treat it as the outermost query.
    ret.getselDesc().setIsTopSelect(true);
    // merge srcDesc
     if (srcDesc != null) {
       // USING default graphs take precedence: the WITH graph is added only when none are given.
       if ((srcDesc.getDefaultGraphs().size() == 0) && (srcDesc.getWithGraph() != null )) {
         srcDesc.addDefaultGraph("<" + srcDesc.getWithGraph() + ">");  // default graph name needs <> marks
         srcDesc.setDefaultFromWith(true);
       }
       ret.setsourceDesc(srcDesc);
     }
     
    return ret;    
  }

  /**
   * Builds a CONSTRUCT that projects SUBJ, PRED, OBJ and GRAPH, hung under a new
   * ASTFullSparqlQuery that callers reach through jjtGetParent. With a WHERE pattern, sn's
   * children become the template; without one, they become the query's own children. The nodes are
   * re-parented rather than copied.
   */
  private static ASTConstructQuery genConstructQuery(SimpleNode sn,
                                                     ASTGroupGraphPattern pGGP,
                                                     String pWithGraph)
  {
    // create a construct query
    ASTConstructQuery ret = new ASTConstructQuery(10);

    // compute selDesc
      SparqlSelectDescriptor selDesc = new SparqlSelectDescriptor();

      // Type 0 atoms are variables; these four names define the projected columns that the staging
      // SQL reads as SUBJ$RDFTERM and the like.
      ASTTripleAtom v1 = new ASTTripleAtom(73);
      v1.type = 0;
      v1.name = "SUBJ";
      selDesc.addSelection(v1, null);

      ASTTripleAtom v2 = new ASTTripleAtom(73);
      v2.type = 0;
      v2.name = "PRED";
      selDesc.addSelection(v2, null);

      ASTTripleAtom v3 = new ASTTripleAtom(73);
      v3.type = 0;
      v3.name = "OBJ";
      selDesc.addSelection(v3, null);

      ASTTripleAtom v4 = new ASTTripleAtom(73);
      v4.type = 0;
      v4.name = "GRAPH";
      selDesc.addSelection(v4, null);

      selDesc.setIsTopSelect(true);
      ret.setselDesc(selDesc);

    if (pGGP != null) {
      // convert QuadPattern to ConstructTemplate
      ASTConstructTemplate construct = new ASTConstructTemplate(59);

      // go through all children, and wrap triples (id 47) into quads
      // when a WITH graph is given
      for (int j = 0; j < sn.jjtGetNumChildren(); j++) {
        SimpleNode child = (SimpleNode)sn.jjtGetChild(j);

        // Under WITH, each plain triples block becomes a GRAPH <with> quad; quads that already
        // name a graph are kept as they are.
        if ((pWithGraph != null) && (child.id == 47)) {
          ASTQuadsNotTriples quad = new ASTQuadsNotTriples(46);

          // graph comes from the WITH graph
          ASTTripleAtom dg = new ASTTripleAtom(73);
          dg.type = 1;
          dg.name = pWithGraph;
          dg.jjtSetParent(quad);
          quad.jjtAddChild(dg, 0);

          quad.jjtAddChild(child, 1);
          child.jjtSetParent(quad);

          construct.jjtAddChild(quad, j);
          quad.jjtSetParent(construct);
        } else {
          construct.jjtAddChild(child, j);
          child.jjtSetParent(construct);
        }
      }

      // link in construct template
      ret.jjtAddChild(construct, 0);
      construct.jjtSetParent(ret);

      // link in the group graph pattern
      ret.jjtAddChild(pGGP, 1);
      pGGP.jjtSetParent(ret);
    } else {
      // link in the children directly
      for (int j = 0; j < sn.jjtGetNumChildren(); j++) {
        // Without a WHERE, as in DELETE WHERE, the quads act as both the pattern and the template.
        SimpleNode child = (SimpleNode)sn.jjtGetChild(j);
        ret.jjtAddChild(child, j);
        child.jjtSetParent(ret);
      }
    }

    // link in the construct query
    ASTFullSparqlQuery fq = new ASTFullSparqlQuery(5);
    // The wrapper node is what the translator receives as the root.
    fq.jjtAddChild(ret,0);
    ret.jjtSetParent(fq);
    return ret;
  }

  /**
   * Resolves default and named graph IRIs with sdo_rdf.processGraphs. The call returns graph ids
   * for each list, the default model names and ids, and a flag that buildSQLfromSPARQL folds into
   * its options.
   */
  private GraphsInfo processGraphs(String pGraphName, String[] defGraphs, String[] namedGraphs)
    throws SQLException, RDFException
  {
    log("Processing graphs", debug);
    CallableStatement ocs = null;
    try {
      String sql;
      // 19c-compatible databases take network owner and name first, giving 10 parameters instead
      // of 8.
      if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c))
        sql = "begin  mdsys.sdo_rdf.processGraphs(?,?,?,?,?,?,?,?,?,?); end;";
      else
        sql = "begin  mdsys.sdo_rdf.processGraphs(?,?,?,?,?,?,?,?); end;";
      ocs = conn.prepareCall(sql);

      // Both graph lists travel as MDSYS.RDF_GRAPHS collections built on the Oracle connection.
      Array defArr = ((OracleConnection) conn).createOracleArray("MDSYS.RDF_GRAPHS", defGraphs);
      Array namedArr = ((OracleConnection) conn).createOracleArray("MDSYS.RDF_GRAPHS", namedGraphs);

      int flagIn = 0;
      int idx = 1;
      if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c)) {
        ocs.setString(idx++, getNetworkOwnerOrNull(ctx.clnNetworkOwner));
        ocs.setString(idx++, getNetworkNameOrNull(ctx.clnNetworkName));
      }
      ocs.setArray(idx++, defArr);
      ocs.setArray(idx++, namedArr);
      ocs.setString(idx++, pGraphName);

      // first output parameter position
      int outIdx = idx;
      // Out parameters start right after the three inputs: position 6 on 19c (2 network arguments
      // plus 3 inputs) and 4 before that.
      ocs.registerOutParameter(idx++, Types.ARRAY, "SYS.ODCINUMBERLIST");
      ocs.registerOutParameter(idx++, Types.ARRAY, "SYS.ODCINUMBERLIST");
      ocs.registerOutParameter(idx++, Types.ARRAY, "MDSYS.RDF_MODELS");
      ocs.registerOutParameter(idx++, Types.ARRAY, "SYS.ODCINUMBERLIST");
      // The last parameter is both input (0) and output; its returned value becomes info.flag.
      ocs.setInt(idx, flagIn);
      ocs.registerOutParameter(idx, Types.INTEGER);
      ocs.execute();

      GraphsInfo info = new GraphsInfo();
      // The outputs are read in the order they were registered.
      info.dgids = SQLEntryPoints.getlongArray((ARRAY) ocs.getArray(outIdx++));
      info.ngids = SQLEntryPoints.getlongArray((ARRAY) ocs.getArray(outIdx++));
      info.dmodels = SQLEntryPoints.getStringArray((ARRAY) ocs.getArray(outIdx++));
      info.dmids = SQLEntryPoints.getlongArray((ARRAY) ocs.getArray(outIdx++));
      info.flag = ocs.getInt(outIdx);
      ocs.close();
      log(info.dump(), debug);
      return info;
    }
    finally {
      try {
        if (ocs != null)
          ocs.close();
      }
      catch (SQLException s) {
        log("Exception found closing ocs:" + s.getMessage(), debug);
      }
    }
  }

  /**
   * Resolves graph IRIs through a URIset in Java, for connections that must not call PL/SQL.
   * Graphs that do not resolve get id 0. No default models are returned and the flag is 0.
   */
  private GraphsInfo noPlSqlProcessGraphs(String[] defGraphs, String[] namedGraphs)
  {
    log("Using noPlSqlProcessGraphs", debug);
    URIset graphSet = new URIset();
    for (int i = 0; i < defGraphs.length; i++) {
      graphSet.put(QueryUtils.unwrapUri(defGraphs[i]));
    }
    for (int i = 0; i < namedGraphs.length; i++) {
      graphSet.put(QueryUtils.unwrapUri(namedGraphs[i]));
    }
    // A resolution failure is only logged; every graph then gets id 0.
    try {
      graphSet.resolve(conn, QueryUtils.getLocalValueDollarName(ctx.clnPfxForRdfObjName));
    }
    catch (SQLException e) {
      log("Exception found in noPlSqlProcessGraphs: " + e.getClass().toString() + ": " + e.getMessage(), debug);
    }
    log("graphSet: " + graphSet.toString(), debug);

    // unresolved graphs get id 0
    long[] dgids = new long[defGraphs.length];
    // Ids line up with the input arrays by index, so graph i of defGraphs gets dgids[i].
    for (int i = 0; i < defGraphs.length; i++) {
      String id = graphSet.get(QueryUtils.unwrapUri(defGraphs[i]));
      if (id != null)
        dgids[i] = Long.parseLong(id);
      else
        dgids[i] = 0L;
    }
    long[] ngids = new long[namedGraphs.length];
    for (int i = 0; i < namedGraphs.length; i++) {
      String id = graphSet.get(QueryUtils.unwrapUri(namedGraphs[i]));
      if (id != null)
        ngids[i] = Long.parseLong(id);
      else
        ngids[i] = 0L;
    }

    GraphsInfo info = new GraphsInfo();
    info.dgids = dgids;
    info.ngids = ngids;
    // Empty arrays rather than null, so setTripleRowSources always gets arrays.
    info.dmodels = new String[0];
    info.dmids = new long[0];
    info.flag = 0;
    log(info.dump(), debug);
    return info;
  }

  /**
   * Lists the projected column positions for the translator. Each variable gets colsPerVar
   * columns: 9, or 10 when pTen. A final position after the last variable is added. For two
   * included variables with 10 columns the list is 0..19 and then 20; reduced for merge models or
   * delete-as-insert it is 1, 11, 20.
   */
  private int[] fillPList(SparqlSelectDescriptor selDesc, boolean pNine, boolean pTen, boolean pReducible,
                          Collection<String> includeVars)
  {
    log("Building PID list", debug);
    if (debug && includeVars != null) {
      StringBuffer sb = new StringBuffer("");
      dumpArray(includeVars.toArray(new String[0]), sb);
      log("includeVars=" + sb.toString(), debug);
    }

    // number of columns per variable
    int colsPerVar = 8;
    // pNine is true at the only call site, so the count is 9 or 10.
    if (pNine)
      colsPerVar = 9;
    if (pTen)
      colsPerVar = 10;

    List selectList = selDesc.getSelectList();
    // Sized for the worst case; the used part is copied out at the end.
    int[] pids = new int[colsPerVar * selectList.size() + 1];
    int varIdx = 0;
    int cnt = 0;
    for (String var : (List<String>) selectList) {
      boolean include;
      if (includeVars != null && !includeVars.contains(var))
        include = false;
      else
        include = true;
      // A variable left out by includeVars still takes its colsPerVar positions, since varIdx
      // grows for every variable.
      log("  var=[" + var + "] include=[" + include + "]", debug);
      if (include) {
        // Full columns are kept when neither merge models nor delete-as-insert applies, or when
        // the projection is not reducible. Otherwise only column 1 of each variable is kept.
        if (!doMergeModels() && !doDelAsIns() || !pReducible) {
          for (int j = 0; j < colsPerVar; j++) {
            pids[cnt] = varIdx * colsPerVar + j;
            cnt++;
          }
        }
        else {
          pids[cnt] = varIdx * colsPerVar + 1;
          cnt++;
        }
      }
      varIdx++;
    }
    // The trailing position comes after every variable's columns, e.g. 20 for two variables of 10
    // columns.
    pids[cnt] = varIdx * colsPerVar;
    cnt++;

    int[] ret = new int[cnt];
    for (int j = 0; j < cnt; j++) {
      ret[j] = pids[j];
    }
    StringBuffer sb = new StringBuffer("");
    dumpArray(ret, sb);
    log("PIDs: " + sb.toString(), debug);
    return ret;
  }

  /**
   * Asks the database for a fresh table name starting RDF$UPD and built from the session user id
   * and a hash of a new GUID. The result is quoted through getSanitizedTabName.
   */
  private String getTransientTableName() throws SQLException
  {
    CallableStatement ocs = null;
    try {
      ocs = conn.prepareCall("begin  select 'RDF$UPD' || lpad(to_char(mod(sys_context('USERENV','SESSION_USERID'),65535),'FMXXXX'),4,0) || '$' || lpad(to_char(mod(sys_op_combined_hash(sys_guid()),18446744073709551615),'FMXXXXXXXXXXXXXXXX'),18,'0')  into ?  from dual; end;");
      ocs.registerOutParameter(1, Types.VARCHAR);
      ocs.execute();
      String tabName = getSanitizedTabName(ocs.getString(1));
      log("Generated transient table name: [" + tabName + "]", debug);
      return tabName;
    }
    finally {
      try {
        if (ocs != null)
          ocs.close();
      }
      catch (SQLException s) {
        log("Exception found closing ocs:" + s.getMessage(), debug);
      }
    }
  }

  /**
   * Reuses the caller's SQLGenContext or creates a new one, then fills it with the connection,
   * database version, cleaned network names, storage form, string size, models and options.
   * Databases older than 12.2 are refused.
   */
  private void setupSQLContext(SQLGenContext ctx) throws SQLException, RDFException
  {
    if (ctx != null)
      this.ctx = ctx;
    else
      this.ctx = new SQLGenContext();

    this.ctx.conn = conn;
    this.ctx.srcTabName = "BASIC_TRIPLES";
    this.ctx.dbVersion = QueryUtils.getDatabaseVersion(conn);
    if (!this.ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_12_2))
      throw new RDFException("Database versions older than 12.2 are not supported");

    this.ctx.clnNetworkOwner = QueryUtils.getNetworkOwnerOrMdsys(networkOwner);
    this.ctx.clnNetworkName = QueryUtils.getNetworkNameOrEmptyString(networkName);
    this.ctx.clnPfxForRdfObjName = QueryUtils.getPfxForRdfObjName(this.ctx.clnNetworkOwner, this.ctx.clnNetworkName);
    // The storage form and string size are read from the database only when the context's model
    // metadata was not filled in beforehand.
    if (!this.ctx.isModelMetadataInited()) {
      this.ctx.networkStorageForm = QueryUtils.getNetworkStorageForm(conn, this.ctx.clnPfxForRdfObjName);
      this.ctx.networkMaxStringSize = QueryUtils.getNetworkMaxStringSize(conn, this.ctx.clnPfxForRdfObjName);
    }
    // UNESC networks also get unescaped results; the same storage form changes parser options,
    // bulk-load flags and the triple constructor flag.
    if (this.ctx.networkStorageForm.equals("UNESC"))
      this.ctx.unescapeResults = true;

    this.ctx.models = matchModels;
    if (isRdfVWModel == 1)
      this.ctx.isRdfVWModel = true;
    else
      this.ctx.isRdfVWModel = false;
    this.ctx.queryOptions = matchOptions;
  }

  private void setupParserInfoInCtx() throws SQLException
  {
    // Resolves every URI the parser collected to an id through the value table; doClear and
    // getGraphIDString look graphs up in this map.
    parser.URIs.resolve(conn, QueryUtils.getLocalValueDollarName(ctx.clnPfxForRdfObjName));
    // OPT_SAMEAS=T swaps URI ids for canonical ids taken from precompIdx.
    if (matchOptions.indexOf("OPT_SAMEAS=T") != -1)
      parser.URIs.updateToCanonicalIDs(conn, precompIdx, ctx.clnPfxForRdfObjName);
    ctx.URImap = parser.URIs;
    parser.literals.resolve(conn, QueryUtils.getLocalValueDollarName(ctx.clnPfxForRdfObjName), ctx.dbVersion,
                            ctx.networkMaxStringSize);
    ctx.litMap = parser.literals;
    ctx.varMap = parser.variables;
    // A BASE declared in the request is handed to the translator.
    if (parser.baseURISet) {
      ctx.baseURI = parser.baseURI.getBaseURI();
      ctx.baseURIset = 1;
    }
  }

  /*
   * Convenience method. Returns network owner if it is non-null and is not "MDSYS", or a zero-length string, null otherwise
   */
  private static String getNetworkOwnerOrNull(String owner) {
    // Returns null for the MDSYS network (compared in its quoted form), so the procedures called
    // with it get null.
    return (((owner != null) && (!owner.equals("\"MDSYS\"")) && (owner.length() != 0)) ? owner : null);
  }

  /*
   * Convenience method. Returns network name if it is non-null and is not a zero-length string, null otherwise
   */
  private static String getNetworkNameOrNull(String owner) {
    return (((owner != null) && (owner.length() != 0)) ? owner : null);
  }

  /**
   * Translates a SPARQL subtree to SQL. It resolves the dataset graphs (in PL/SQL or in Java),
   * sets query options and triple sources in ctx, and calls translateSPARQL with the projected
   * positions from fillPList. Without useDataset an empty GraphsInfo is used, with null arrays and
   * flag 0.
   */
  private String buildSQLfromSPARQL(SimpleNode root, ASTTopLevelQueryNode node, String outerVdollarSignature, Collection<String> variables, int baseFlag, boolean getSelectList, boolean getOrderBy, boolean useDataset) throws ParseException, RDFException, FilterException, SQLException, TypeException {
   // Deal with dataset clause for queries
    SparqlSourceDescriptor srcDesc = node.getsourceDesc();
    GraphsInfo graphsInfo = null;
    if (useDataset) {
      if (externalConn) {
        // Do not use PL/SQL
        graphsInfo = noPlSqlProcessGraphs((String [])srcDesc.getDefaultGraphs().toArray(new String[0]),
          (String [])srcDesc.getNamedGraphs().toArray(new String[0]));
      }
      else {
        graphsInfo = processGraphs(this.precompIdx,
          (String [])srcDesc.getDefaultGraphs().toArray(new String[0]),
          (String [])srcDesc.getNamedGraphs().toArray(new String[0]));
      }
    }
    else
      graphsInfo = new GraphsInfo();        
    //Setup Query Options and sources
    int useFlag = graphsInfo.flag;
    // The final flag is the dataset flag, plus 0x100 for a default graph taken from WITH, plus
    // 0x2000 unless PROJ_EXACT_VALUES=T, plus the caller's baseFlag.
    if (srcDesc.getDefaultFromWith())
      useFlag |= 0x100;
    if (!projExact)
      useFlag |= 0x2000;
    useFlag |= baseFlag;
    log("buildSQLfromSPARQL flag=["+useFlag+"]", debug);
    // Options and triple sources are stored in the shared ctx, so each translation must set them
    // again before calling translateSPARQL.
    SPARQLEngine.setQueryOptions(ctx, useFlag);
    SPARQLEngine.setTripleRowSources(ctx, matchModels, precompIdx, precompIdxId, matchIndexStatus, vmViewName, graphsInfo.dgids, graphsInfo.ngids,
      graphsInfo.dmids, graphsInfo.dmodels, useFlag);
    //Process SPARQL
    return SPARQLEngine.translateSPARQL(ctx, root, node, 
      fillPList(node.getselDesc(), true, getSelectList, getOrderBy, variables),
      outerVdollarSignature, null);
  }

  /**
   * Returns " tablespace <quoted name> " when an RDF tablespace is configured, and an empty string
   * otherwise.
   */
  private String getTablespaceClause() throws SQLException{
      String rtClause = "";
      if (rdfTablespace != null)
        rtClause = " tablespace "+ getSanitizedTabName(rdfTablespace) + " ";
      return rtClause;
  }  


  /*
   * Creates a transient table with the columns of the select descriptor's v$ signature
   * and fills it from the passed-in SQL query.
   *
   * Returns the name of the transient table created
   */
  private String createTransientTable(SparqlSelectDescriptor selDesc, String outerVdollarSignature) throws SQLException, RDFException {
    String         createSql      = null;
    String         insertSql      = null;
    StringBuffer   tableCols      = new StringBuffer("(");
    String         tabName        = null;

    //Process the vdollar signature
    String[] cols = selDesc.returnVDollarSignature(true, true /*transient tables types handling*/);

    // The signature comes as (type, name) pairs. VC becomes VARCHAR2 of the network string size,
    // VC<n> becomes VARCHAR2(n) (so VC200 gives VARCHAR2(200)), NU becomes NUMBER and CL becomes
    // CLOB. A non-numeric VC suffix throws.
    for (int i=0; i<cols.length; i+=2) {
      if (i>0) {
        tableCols.append(",");
      }
      tableCols.append(" ").append(getSanitizedTabName(cols[i+1]));
      if (cols[i].equals("VC"))
        tableCols.append(" VARCHAR2(").append(Integer.toString(ctx.networkMaxStringSize)).append(")");
      else if (cols[i].startsWith("VC")) {
        try {
          int vcTypeL = Integer.parseInt(cols[i].substring(2).trim()); //"VC".length == 2
          tableCols.append(" VARCHAR2(" + Integer.toString(vcTypeL) + ")");
        } catch (NumberFormatException nfe) {
          throw new RDFException("Unable to create transient result table: "+nfe.getMessage(), nfe);
        }
      }
      else if (cols[i].equals("NU"))
        tableCols.append(" NUMBER");
      else if (cols[i].equals("CL"))
        tableCols.append(" CLOB");
    }
    tableCols.append(")");
    // A fresh name is used for every bindings table, so one request can hold several.
    tabName = getTransientTableName();
    StringBuffer cs = new StringBuffer("DECLARE\n");
    // The DDL runs in an autonomous transaction, so its implicit commit does not end the update's
    // own transaction.
    cs.append("  PRAGMA AUTONOMOUS_TRANSACTION;\n")
      .append("BEGIN\n")
      .append("  EXECUTE IMMEDIATE\n")
      .append("    '").append("CREATE TABLE ").append(tabName).append(tableCols)
      .append(getParallelClause())
      .append(getTablespaceClause()) 
      .append(getCompressClause())
      .append(getNoLoggingClause())
      .append("';\n")
      .append("END;");
    createSql = cs.toString();

    CallableStatement s = null;
    try {
      log("Executing: \n" + createSql, debug);
      s = conn.prepareCall(createSql);
      s.execute();
      int rowsAffected = s.getUpdateCount();
      log("Number of rows affected: " + rowsAffected, debug);
    } finally {
      try {
        if (s != null) {
          s.close();
        }
      }
      catch (SQLException e) {
        log("Exception found closing ocs:" + e.getMessage(), debug);
      }
    }
    //Keep track of transient tables so they can be dropped later
    transientTables.add(tabName);
   // Execute the query and record values.
    StringBuffer p = new StringBuffer("");
    // The INSERT lists the same column names, in the same order, as the CREATE above.
    for (int i=0; i<cols.length; i+=2) {
      if (i>0)
        p.append(",");
      p.append(" ").append(getSanitizedTabName(cols[i+1]));
    }
    // The bindings query is wrapped as a subquery and its rows copied into the new table, with the
    // hints this request allows.
    insertSql =
        new StringBuffer("INSERT").append(getSQLInsertHint()).append(" INTO ")
        .append(tabName)
        .append("\n")
        .append(" SELECT ").append(getSQLSelectHint()).append(" ")
        .append(p)
        .append(" FROM (")
        .append(outerVdollarSignature)
        .append(")").toString();

    if (recordInserts){
    	recordString(insertSql.toString(), "INSERTS_TAB", 1000); 
    }
   
   Statement st = null;
    Observer ob = null;
    try {
      log("Executing: \n" + insertSql, debug);
      st = conn.createStatement();
      ob = createAndAddObserver(st);
      int rowsAffected = st.executeUpdate(insertSql);
      log("Number of rows affected: " + rowsAffected, debug);
    } finally {
      rmObserver(ob);
      try {
        if (st != null) {
          st.close();
        }
      }
      catch (SQLException e) {
        log("Exception found closing statement:" + e.getMessage(), debug);
      }
    }
  
    return tabName;

  }

  private void dropTransientTable(String tabName) throws SQLException {

    String         dropSql  = null;
    Statement      s        = null;
    String tab = this.getSanitizedTabName(tabName);
    // PURGE skips the recycle bin, so the transient table's space is freed at once.
    dropSql  = "DROP TABLE " + tab + " PURGE";
    
    try {
      log("Executing: \n" + dropSql, debug);
      s = conn.createStatement();
      int rowsAffected = s.executeUpdate(dropSql);
      log("Number of rows affected: " + rowsAffected, debug);
    } finally {
      try {
        if (s != null) {
          s.close();
        }
      }
      catch (SQLException e) {
        log("Exception found closing stmt: " + e.getMessage(), debug);
      }
    }
  }

  /**
   * Drops every recorded table and then forgets them all. If one drop fails, the rest are left and
   * the list is not cleared.
   */
  private void dropTransientTables() throws SQLException {
    for (String tableName : transientTables) {
      dropTransientTable(tableName);
    }
    transientTables.clear();
  }

  /**
   * Counts the rows of a table. With limitTo1, "rownum < 2" makes the result 0 or 1, which is
   * enough for an emptiness test. A missing table becomes the create_sparql_update_tables hint.
   */
  private long getNumRowsInTab(String tabName, boolean limitTo1) throws SQLException, RDFException {
    Statement s      = null;
    ResultSet rs     = null;
    String    query  = null;
    long      found  = 0;
    try {
      s = conn.createStatement();
      String tab = this.getSanitizedTabName(tabName);
      query = "select count(*) from (" + tab + ")";
      if (limitTo1)
        query = query + " where rownum < 2";
      rs = s.executeQuery(query);
       if (rs.next())
        found =  rs.getLong(1);
      log("Checking table rows: tabName=[" + tabName + "] count=[" + found + "]", debug);
    }
    catch (SQLException sqle) {
      if (isMissingTabsException(sqle)) {
        throw new RDFException("Temporary tables do not exist. Call sem_apis.create_sparql_update_tables procedure");
      }
      else
        throw sqle;
    } finally {
      try {
        if (rs != null)
          rs.close();
      }
      catch (SQLException e) {
        log("Exception found closing RS:" + e.getMessage(), debug);
      }
      try {
        if (s != null) {
          s.close();
        }
      }
      catch (SQLException e) {
        log("Exception found closing statement:" + e.getMessage(), debug);
      }
    }
    return found;
  }

  /**
   * Throws when the table holds any row, pointing the user to RESUME_LOAD=T.
   */
  private void checkEmptyTable(String tabName) throws SQLException, RDFException {
    long count = getNumRowsInTab(tabName, true);
    log("Checking empty table: tabName=[" + tabName + "] count=[" + count + "]", debug);
    if (count > 0)
      throw new RDFException("Table " + tabName + " is not empty, truncate or use RESUME_LOAD=T flag in case of interrupted load");
  }

  private boolean doesTableExist(String tabName) throws SQLException{
    PreparedStatement  ps    = null;
    ResultSet rs     = null;
    String    query  = null;
    long      found  = 0;

    try {
      // Looks only at tables owned by the connected user, matching the name exactly as given.
      query = "select count(*) from sys.user_tables where table_name = ?";
      ps = conn.prepareStatement(query);
      ps.setString(1, tabName);
      rs = ps.executeQuery();
      if (rs.next())
        found =  rs.getLong(1);
      log("Checking table does not exist: tabName=[" + tabName + "] count=[" + found + "]", debug);
      if (found > 0)
        return true;
    } finally {
      try {
        if (rs != null)
          rs.close();
      }
      catch (SQLException e) {
        log("Exception found closing RS:" + e.getMessage(), debug);
      }
      try {
        if (ps != null) {
          ps.close();
        }
      }
      catch (SQLException e) {
        log("Exception found closing prepared statement:" + e.getMessage(), debug);
      }
    }
    return false;
  }

  /**
   * Throws when the table already exists, pointing the user to RESUME_LOAD=T.
   */
  private void checkTableNotExists(String tabName) throws SQLException, RDFException {
    if (doesTableExist(tabName))
      throw new RDFException("Table " + tabName + " already exists, drop or use RESUME_LOAD=T flag in case of interrupted load");
  }

  /**
   * Builds the LOAD name suffix from ctx.clnNetworkName and the session id modulo 10^10; for
   * example session 12345678901234 gives the digits 5678901234.
   */
  private String getSessionIdTabSuffix() throws SQLException, RDFException {
    String    tabSuffix = "";
    long      sid       = 0;
    Statement stmt      = null;
    ResultSet rs        = null;

    log("Getting session-id-based table suffix" , debug);
    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery("SELECT SYS_CONTEXT('USERENV','SESSIONID') FROM SYS.DUAL");
      if (rs.next())
        sid = rs.getLong(1);
      else
        throw new RDFException("Unable to retrieve session id when creating staging table");
      log("sessionId=[" + sid + "]", debug);
      String number = Long.toString(sid % 10000000000l);
      tabSuffix = ctx.clnNetworkName + number;
    } finally {
      try {
        if (rs != null)
          rs.close();
      }
      catch (SQLException e) {
        log("Exception found closing RS:" + e.getMessage(), debug);
      }
      try {
        if (stmt != null) {
          stmt.close();
        }
      }
      catch (SQLException e) {
        log("Exception found closing statement:" + e.getMessage(), debug);
      }
    }
    log("Returning tabSuffix=[" + tabSuffix + "]" , debug);
    return tabSuffix;
  }

  /**
   * Empties both staging tables in one PL/SQL block: by TRUNCATE when truncate is true, otherwise
   * by DELETE. A missing table turns into the create_sparql_update_tables hint.
   */
  private void cleanupTemporaryTables(boolean truncate) throws SQLException, RDFException {
    String                 script    = "";
    String delTab = getSanitizedTabName(deleteTabName);
    String insTab = getSanitizedTabName(insertTabName);
    // TRUNCATE is DDL and runs through execute immediate, with the statement text passed as a
    // quoted literal.
    if (truncate) {
        log("Truncating temporary tables", debug);
      script = "BEGIN\n" +
               "  execute immediate " + getSanitizedLiteral("TRUNCATE TABLE " + delTab) + ";\n" +
               "  execute immediate " + getSanitizedLiteral("TRUNCATE TABLE " + insTab) + ";\n";
      script += "END;";
    }
    else {
      // DELETE keeps the emptying inside the current transaction.
      log("Deleting temporary tables", debug);
      script = "BEGIN\n" +
               "  DELETE " + delTab + ";\n" +
               "  DELETE " + insTab + ";\n";
      script += "END;";
    }
    CallableStatement s = null;
    try {
      log("Executing: \n" + script, debug);
      s = conn.prepareCall(script);
      s.execute();
      int rowsAffected = s.getUpdateCount();
      log("Number of rows affected: " + rowsAffected, debug);
    }
    catch (SQLException sqle) {
      if (isMissingTabsException(sqle)) {
        throw new RDFException("Temporary tables do not exist. Call sem_apis.create_sparql_update_tables procedure");
      }
      else
        throw sqle;
    } finally {
      try {
        if (s != null) {
          s.close();
        }
      }
      catch (SQLException e) {
        log("Exception found closing ocs:" + e.getMessage(), debug);
      }
    }
  }

  /*
   * Insert data into either insert or delete temporary tables
   */
  private void populateTable(String outerVdollarSignature, int insertOrDelete, boolean isTripleIns) throws SQLException {
    // Copies CONSTRUCT rows into the DELETE (38) or INSERT (39) staging table, mapping GRAPH,
    // SUBJ, PRED and OBJ terms to the RDF$STC_* columns. The table is committed afterwards when
    // hints are in use.
    String         insertSql      = null;
    String         tabName        = "";
   // Get name of temporary table (38: delete, 39: insert)
    if (insertOrDelete == 38) {
      // Any other insertOrDelete value leaves the table name empty.
      tabName = getSanitizedTabName(deleteTabName);
    }
    else if (insertOrDelete == 39) {
      tabName = getSanitizedTabName(insertTabName);
    }
    
    // Execute the query and create insert statement
    StringBuffer tabColumnList =
        new StringBuffer("INSERT").append(getSQLInsertHint()).append(" INTO ")
        .append(tabName)
        .append("(")
        .append("RDF$STC_GRAPH").append(",")
        .append("RDF$STC_SUB").append(",")
        .append("RDF$STC_PRED").append(",")
        .append("RDF$STC_OBJ");
    // Terms are copied unchanged unless the caller asks for the blank-node rewrite.
    StringBuffer a0 = new StringBuffer("SUBJ$RDFTERM");
    StringBuffer a1 = new StringBuffer("OBJ$RDFTERM");
    if (clobSupport)
      tabColumnList.append(",").append("RDF$STC_CLOB");
    // For inserts, labels starting with "_:m" lose everything up to and including the second 'm'.
    // For example "_:m12m34" becomes "_:34", while other terms pass through unchanged.
    if (isTripleIns) {
      a0 = new StringBuffer("decode(substr(SUBJ$RDFTERM,1,3),");
      a0.append("'_:m', '_:'||substr(SUBJ$RDFTERM,(instr(SUBJ$RDFTERM, 'm',1,2)+1)),").append("SUBJ$RDFTERM)");
      a1 = new StringBuffer("decode(substr(OBJ$RDFTERM,1,3),");
      a1.append("'_:m', '_:'||substr(OBJ$RDFTERM,(instr(OBJ$RDFTERM, 'm',1,2)+1)),").append("OBJ$RDFTERM)");
    }
    // DELETE_TAB: GRAPH$RDFTERM, SUBJ$RDFTERM, PRED$RDFTERM, OBJ$RDFTERM, OBJ$RDFCLOB, OBJ$RDFCLBT
    StringBuffer tabSelectList =
        new StringBuffer(")")
        .append(" SELECT ")
        .append(getSQLSelectHint())
        .append(" GRAPH$RDFTERM,").append(a0)
        .append(",PRED$RDFTERM,").append(a1);
    // NVL2 yields OBJ$RDFCLBT when OBJ$RDFCLOB is not null, and null otherwise.
    if (clobSupport) {
      tabSelectList.append(",")
      .append("NVL2(OBJ$RDFCLOB,OBJ$RDFCLBT,OBJ$RDFCLOB)");
    }
    tabSelectList.append(" FROM (")
        .append(outerVdollarSignature)
        .append(")");
    insertSql =
        tabColumnList.toString() + tabSelectList.toString();
    if (recordInserts){
    	recordString(insertSql.toString(), "INSERTS_TAB", 1000); 
    }
     
    Statement st = null;
    Observer ob = null;
    try {
      log("Executing: \n" + insertSql, debug);
      st = conn.createStatement();
      ob = createAndAddObserver(st);
      int rowsAffected = st.executeUpdate(insertSql);
      log("Number of rows affected: " + rowsAffected, debug);
    } finally {
      rmObserver(ob);
      try {
        if (st != null) {
          st.close();
        }
      }
      catch (SQLException e) {
        log("Exception found closing statement:" + e.getMessage(), debug);
      }
    }
    // Rows written with APPEND or parallel DML must be committed before this transaction can read
    // them.
    if (safeForHints) {
      conn.commit();
      log("Committing to be able to read from temporary table", debug);
    }
  }
  /*
   * Creates a transient table to hold IDs
   *
   * Returns the name of the transient table created
   */
  private String createTransientIdTable() throws SQLException {
    // Creates an id table with P_VALUE_ID, START_NODE_ID, CANON_END_NODE_ID, END_NODE_ID,
    // MODEL_ID, G_ID and helper columns. LINK_ID is a virtual column joining uppercase hex ids:
    // model 7, graph 5, subject 10, predicate 11 and object 12 give "7g5_A_B_C", and with no graph
    // "7_A_B_C".
    String         tabName = getTransientTableName();
    // Both DDL statements run in one autonomous block, so their implicit commits do not touch the
    // update's transaction.
    String         createSql = new StringBuilder("DECLARE\n")
    .append("  PRAGMA AUTONOMOUS_TRANSACTION;\n")
    .append("BEGIN\n")
    .append("  EXECUTE IMMEDIATE\n")
    .append("    ").append(getSanitizedLiteral(
      new StringBuilder().append("CREATE TABLE ").append(tabName)
        .append("(\n       ").append("P_VALUE_ID")
        .append("            NUMBER NOT NULL\n     , ").append("START_NODE_ID")
        .append("         NUMBER\n     , ").append("CANON_END_NODE_ID")
        .append("     NUMBER\n     , ").append("END_NODE_ID")
        .append("           NUMBER\n     , ").append("MODEL_ID")
        .append("              NUMBER\n     , ").append("COST")
        .append("                  NUMBER\n     , ").append("CTXT1")
        .append("                 NUMBER\n     , ").append("CTXT2")
        .append("                 VARCHAR2(4000)\n     , ").append("DISTANCE")
        .append("              NUMBER\n     , ").append("EXPLAIN")
        .append("               VARCHAR2(4000)\n     , ").append("PATH")
        .append("                  VARCHAR2(4000)\n     , ").append("G_ID")
        .append("                  NUMBER\n     )\n    ")
        .append(getParallelClause()).append("\n    ")
        .append(getTablespaceClause()).append("\n    ")
        .append(getCompressClause()).append("\n    ")
        .append(getNoLoggingClause()).toString()))
        .append(";\n\n\n  EXECUTE IMMEDIATE\n    ").append(getSanitizedLiteral(
          new StringBuilder().append("ALTER TABLE ").append(tabName)
            .append(" add\n     (").append("LINK_ID")
            .append(" as (\n       to_char(").append("MODEL_ID")
            .append(",         'FMXXXXXXXXXXXXXXXX') ||\n       (CASE when ").append("G_ID")
            .append(" IS NOT NULL then\n                  'g'|| to_char(").append("G_ID")
            .append(",  'FMXXXXXXXXXXXXXXXX')\n             else NULL\n        END)                                             ||'_'||\n       to_char(").append("START_NODE_ID")
            .append(",    'FMXXXXXXXXXXXXXXXX') ||'_'||\n       to_char(").append("P_VALUE_ID")
            .append(",       'FMXXXXXXXXXXXXXXXX') ||'_'||\n       to_char(").append("CANON_END_NODE_ID")
            .append(",'FMXXXXXXXXXXXXXXXX')))").toString()))
        .append(";\n\n\n").toString();
    // When another user owns the network, the owner gets SELECT on the table, since merge_models
    // and delete_as_insert read it.
    if (!currentUser.equals(networkOwner)) {
      String grantToOwnerSql = " EXECUTE IMMEDIATE\n   "
        + getSanitizedLiteral(new StringBuilder().append("GRANT SELECT ON ").append(tabName)
          .append(" TO ").append(ctx.clnNetworkOwner).toString())
            + ";\n"; 
      createSql += grantToOwnerSql;
    }
    createSql += "END;";
    CallableStatement s = null;
    Observer ob = null;
    try {
      log("Executing: \n" + createSql, debug);
      s = conn.prepareCall(createSql);
      ob = createAndAddObserver(s);
      s.execute();
      int rowsAffected = s.getUpdateCount();
      log("Number of rows affected: " + rowsAffected, debug);
    } finally {
      rmObserver(ob);
      try {
        if (s != null) {
          s.close();
        }
      }
      catch (SQLException e) {
        log("Exception found closing ocs:" + e.getMessage(), debug);
      }
    }
  //Keep track of transient tables so they can be dropped later
     transientTables.add(tabName);
    return tabName;
  }

  /**
   * Fills an id table from a CONSTRUCT query's id columns. PRED$RDFVID becomes P_VALUE_ID,
   * SUBJ$RDFVID becomes START_NODE_ID, OBJ$RDFVID fills both end-node columns, GRAPH$RDFVID
   * becomes G_ID, MODEL_ID is applyModelId and COST is 1.
   */
  private void populateIDTable(String tabName, String sanitizedTabIDExpr) throws SQLException {
    String insertSql =
        new StringBuilder("INSERT ")
        .append(getSQLInsertHint())
        .append(" INTO ").append(tabName)
        .append("(").append("P_VALUE_ID")
        .append(",").append("START_NODE_ID")
        .append(",").append("CANON_END_NODE_ID")
        .append(",").append("END_NODE_ID")
        .append(",").append("MODEL_ID")
        .append(",").append("COST").append(",").append("CTXT1")
        .append(",").append("CTXT2").append(",").append("DISTANCE")
        .append(",").append("EXPLAIN").append(",").append("PATH")
        .append(",").append("G_ID").append(" )")
        .append("  SELECT ")
        .append(getSQLSelectHint())
        .append(" ").append("PRED$RDFVID")
        .append(", ").append("SUBJ$RDFVID")
        .append(", ").append("OBJ$RDFVID")
        .append(", ").append("OBJ$RDFVID")
        .append(", ").append(Long.toString(applyModelId))
        .append(", 1, NULL, NULL, NULL, NULL, NULL, ")
        .append("GRAPH$RDFVID")
        .append(" FROM (")
        .append(sanitizedTabIDExpr)
        .append(")").toString();
    if (recordInserts) {
        recordString(insertSql.toString(), "INSERTS_TAB", 1000);
    }
    Statement st = null;
    Observer ob = null;
    try {
      log("Executing: \n" + insertSql, debug);
      st = conn.createStatement();
      ob = createAndAddObserver(st);
      int rowsAffected = st.executeUpdate(insertSql);
      log("Number of rows affected: " + rowsAffected, debug);
    } finally {
      rmObserver(ob);
      try {
        if (st != null) {
          st.close();
        }
      }
      catch (SQLException e) {
        log("Exception found closing statement:" + e.getMessage(), debug);
      }
    }
    // Direct-path or parallel DML rows must be committed before merge or delete-as-insert reads
    // them.
    if (safeForHints) {
      conn.commit();
      log("Committing to be able to read from bindings id table", debug);
    }
  }

  /*
   * Opens either the delete or the insert result set over the passed-in query
   */
  private void populateResultSet(String outerVdollarSignature, int insertOrDelete, boolean isTripleIns) throws SQLException {
    // Opens deleteRS (38) on delStmt or insertRS (39) on insStmt over the CONSTRUCT query. The
    // columns are graph, subject, predicate, object, plus the long-object text when clobSupport is
    // on.
    String         insertSql      = null;
 
    StringBuffer a0 = new StringBuffer("SUBJ$RDFTERM");
    StringBuffer a1 = new StringBuffer("OBJ$RDFTERM");
    // The same "_:m" rewrite as in populateTable: "_:m12m34" becomes "_:34".
    if (isTripleIns) {
      a0 = new StringBuffer("decode(substr(SUBJ$RDFTERM,1,3),");
      a0.append("'_:m', '_:'||substr(SUBJ$RDFTERM,(instr(SUBJ$RDFTERM, 'm',1,2)+1)),").append("SUBJ$RDFTERM)");
      a1 = new StringBuffer("decode(substr(OBJ$RDFTERM,1,3),");
      a1.append("'_:m', '_:'||substr(OBJ$RDFTERM,(instr(OBJ$RDFTERM, 'm',1,2)+1)),").append("OBJ$RDFTERM)");
    }
    StringBuffer outputCols = new StringBuffer("SELECT ");
     outputCols.append(getSQLSelectHint())
      .append(" GRAPH$RDFTERM,").append(a0)
      .append(",PRED$RDFTERM,").append(a1);
    if (clobSupport) {
      outputCols.append(",")
      .append("NVL2(OBJ$RDFCLOB,OBJ$RDFCLBT,OBJ$RDFCLOB)");
    }
    outputCols.append(" FROM (")
      .append(outerVdollarSignature)
      .append(")");
    insertSql =
        outputCols.toString();
 
    if (recordInserts){
    	recordString(insertSql.toString(), "INSERTS_TAB", 4000); 
    }

    log("Executing: \n" + insertSql, debug);
    // The result set is left open for the perform*FromRS methods and is closed by the operation's
    // finally block.
    if (insertOrDelete == 38) {
      log("Creating Delete Result Set", debug);
      deleteRS = delStmt.executeQuery(insertSql);
    }
    else if (insertOrDelete == 39) {
      log("Creating Insert Result Set", debug);
      insertRS = insStmt.executeQuery(insertSql);
    }

  }

	/**
	 * Gets the numeric id of a graph IRI through sdo_rdf.parse_property_value with the UR option.
	 * On 19c the network owner and name come first. The id is read from the out parameter that
	 * follows the inputs.
	 */
	private long getGraphID(String graphname) throws SQLException
	{
		CallableStatement ocs = null;
		try {
		String sql="";
		if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c))
			sql="declare dummy boolean;begin mdsys.sdo_rdf.parse_property_value(?,?,?,?,?,dummy); end;";
		else
			sql="declare dummy boolean;begin mdsys.sdo_rdf.parse_property_value(?,?,?,dummy); end;";
		ocs = conn.prepareCall(sql);
		String parseOpts = "UR";


		// 20c-compatible databases get SKIP_NORM=T added to the parse options.
		if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_20c))
			parseOpts += " SKIP_NORM=T ";

		
		int i = 1;
		if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c))
		{
			ocs.setString(i++, getNetworkOwnerOrNull(ctx.clnNetworkOwner));
			ocs.setString(i++,getNetworkNameOrNull(ctx.clnNetworkName));
		}
		ocs.setString(i++, graphname);
		ocs.setString(i++,parseOpts);
		
		ocs.registerOutParameter(i, OracleTypes.NUMBER);
		
		ocs.execute();
		// i already points at the out parameter: 5 on 19c and 3 otherwise.
		return ocs.getLong(i);
		}
		finally
		{
			try {
				if (ocs != null) ocs.close();
			} catch (SQLException e) {
				log("Exception found closing ocs:" + e.getMessage(),debug);
			}
		}
	}

	/* Returns the SQL expression that extracts the graph part of the link's model id */
	private String tripleGraphToIDString(String alias, String colname)
	{
		// Extracts the graph id from a link's composite model id by masking bits 32 to 95 and
		// dividing by 2^32. For example 5*2^32 + 7 gives 5, and a default-graph id of just 7 gives
		// 0.
		String str = "("
		+ "bitand("+alias+"."+colname+".rdf_m_id,"+"((power(2,96)-1)-(power(2,32)-1)))/(power(2,32))"
		+ ")";
		return str;
		
	}

	/**
	 * Turns a GraphOrDefault node (id 41) into SQL text. With isui true it gives the resolved
	 * graph id, or "0" for DEFAULT. With isui false it gives the composite "gid*power(2,32) +
	 * modelId", or just the model id for DEFAULT.
	 */
	private String getGraphIDString(SimpleNode node,boolean isui) throws ParseException, SQLException
	{
		String res;
		// 41: GraphOrDefault node
		if(node.id == 41)
		{
			if(isui)
			{
				res = "0";
				if(node.jjtGetNumChildren() > 0)
				{
					res = Long.toString(Long.parseLong(parser.URIs.get(((ASTTripleAtom)node.jjtGetChild(0)).name)));
				}
			}
			else
			{
				// The destination graph id comes from getGraphID, which asks the database rather
				// than the parser's map.
				res = "" + Long.toString(applyModelId);
				
				if(node.jjtGetNumChildren() > 0)
				{
					res =  Long.toString(getGraphID(((ASTTripleAtom)node.jjtGetChild(0)).name)) + "*power(2,32) + " + Long.toString(applyModelId);
				}
			}
		}
		else
			throw new ParseException("GraphOrDefault expected");
		return res;
	}

	/**
	 * Truncates or drops one subpartition of the network's RDF_LINK$ table, in an autonomous
	 * transaction so the DDL commit stays out of the update. The subpartition name goes through
	 * simpleSQLName before it is spliced in.
	 */
	private void truncateSubP(String appPartitionName, String subPartitionName, boolean dropInstead) throws SQLException{

		StringBuffer sb = new StringBuffer();
		sb.append("DECLARE\n");
		sb.append("  PRAGMA AUTONOMOUS_TRANSACTION;\n");
		sb.append("BEGIN\n");
		sb.append("  EXECUTE IMMEDIATE\n");
		sb.append("    'ALTER TABLE ").append(appPartitionName).append("RDF_LINK$ ");
		if (dropInstead)
			sb.append("DROP ");
		else
			sb.append("TRUNCATE ");
		sb.append("SUBPARTITION (").append(QueryUtils.simpleSQLName(subPartitionName, 128)).append(")';\n");
		sb.append("END;");
		CallableStatement ts =null;
		try {
			log("Executing: \n" + sb, debug);
			ts = conn.prepareCall(sb.toString());
			ts.execute();
		} finally {
			try {
				if (ts != null)
					ts.close();
			} catch (SQLException e) {
				log("Exception found closing ocs:" + e.getMessage(),debug);
			}
		}
		

	}

	/**
	 * Adds the subpartition RDF_SUBP_<gid> for graph gid to partition MODEL_<modelId>, so that the
	 * FOR (model, gid) subpartition DDL in dropGraph has a target.
	 */
	private void addAutolistSubP(String appPartitionName,long modelId, long subPartId) throws SQLException{

		StringBuffer sb = new StringBuffer();
		sb.append("DECLARE\n");
		sb.append("  PRAGMA AUTONOMOUS_TRANSACTION;\n");
		sb.append("BEGIN\n");
		sb.append("  EXECUTE IMMEDIATE\n");
		sb.append("    'ALTER TABLE ").append(appPartitionName).append("RDF_LINK$ ");
		sb.append("MODIFY PARTITION MODEL_").append(modelId).append(" ADD SUBPARTITION RDF_SUBP_").append(subPartId).append(" values ( ").append(subPartId).append(")';\n");
		sb.append("END;");
		CallableStatement ts =null;
		try {
			log("Executing: \n" + sb, debug);
			ts = conn.prepareCall(sb.toString());
			ts.execute();
		} finally {
			try {
				if (ts != null)
					ts.close();
			} catch (SQLException e) {
				log("Exception found closing ocs:" + e.getMessage(),debug);
			}
		}
	}
	/**
	 * Removes every triple whose graph part matches filter (" = <gid>", " = 0", " != 0", " >= 0"
	 * or "" for all). With truncateSafe on autolist-subpartitioned storage it uses subpartition
	 * DDL; otherwise it runs a DELETE on the application table. deleteSubP chooses DROP over
	 * TRUNCATE.
	 */
	private void dropGraph(String filter, boolean deleteSubP) throws SQLException {
		StringBuffer sb = new StringBuffer();

		String table = getSanitizedAppTabOwner() + "." + getSanitizedAppTabName();
		PreparedStatement ps = null;
		ResultSet rs = null;

		// Subpartition DDL is used only when truncateSafe is set and the storage is
		// autolist-subpartitioned.
		boolean autolistSubP = (truncateSafe && QueryUtils.autolistSubPartitioned(ctx));

		if (autolistSubP) {
			if (filter.contains(" != 0") || filter.contains(" >= 0")) {
				// Lists every subpartition of the model's partition except the default-graph one
				// (MODEL_<id>_NULLG), with the owner name unquoted as the dictionary stores it.
				String sel = " SELECT SUBPARTITION_NAME FROM SYS.ALL_TAB_SUBPARTITIONS WHERE TABLE_OWNER = ? AND TABLE_NAME = ? AND PARTITION_NAME = ? AND SUBPARTITION_NAME != ? ";
				try {
					log("Executing: \n" + sel, debug);
					ps = conn.prepareStatement(sel);
					ps.setString(1,QueryUtils.checkRemoveEnclosingQuotes(ctx.clnNetworkOwner));
					ps.setString(2,QueryUtils.getNetworkNamePfx(ctx.clnNetworkName) + "RDF_LINK$");
					ps.setString(3, "MODEL_" + applyModelId);
					ps.setString(4, "MODEL_" + applyModelId + "_NULLG");

					rs = ps.executeQuery();
					while (rs.next()) {
						String partitionName = rs.getString(1);
						truncateSubP(ctx.clnPfxForRdfObjName, partitionName, deleteSubP);
					}
					rs.close(); rs = null;
					ps.close(); ps = null;

					// " >= 0" also clears the default graph; only the named-graph subpartitions
					// are ever dropped, the NULLG one is always truncated.
					if (filter.contains(" >= 0")) {
						String subPartitionName = "MODEL_" + applyModelId + "_NULLG";
						truncateSubP(ctx.clnPfxForRdfObjName, subPartitionName, false);
					}
				} catch (SQLException s) {
					throw s;
				} finally {
					if (rs != null)
						rs.close();
					if (ps != null)
						ps.close();
				}
				return;
			}
			// The default graph (" = 0") is its own NULLG subpartition and is truncated.
			if (filter.contains(" = 0")) {
				sb.append(" ALTER TABLE ").append(ctx.clnPfxForRdfObjName).append("RDF_LINK$ ").append("TRUNCATE SUBPARTITION (MODEL_").append(applyModelId).append("_NULLG").append(")");
			} else {
				// filter.substring(3) removes the " = " prefix, so " = 42" gives graph 42. A
				// missing subpartition is added first so the FOR clause can find it.
				if (!QueryUtils.existAutolistSubP(ctx,filter.substring(3), applyModelId)) {
					addAutolistSubP(ctx.clnPfxForRdfObjName,applyModelId, Long.parseLong(filter.substring(3)));
				}
				sb.append(" ALTER TABLE ").append(ctx.clnPfxForRdfObjName).append("RDF_LINK$ ");
				if (deleteSubP)
					sb.append("DROP ");
				else
					sb.append("TRUNCATE ");
				sb.append("SUBPARTITION FOR (").append(applyModelId).append(",").append(Long.parseLong(filter.substring(3))).append(")");
			}
			
		} else {
			
			// The DELETE uses index kind 1, allowing a network index only for a single-graph
			// filter. An empty filter has no WHERE and removes every triple in the table.
			sb.append("BEGIN\n ").append(" DELETE ")
			.append(getSanitizedAppIdxHint(1, filter.contains(" = ")))
			.append(" FROM ")
			.append(table)
			.append(" s");

			if (!filter.equals(""))
			{
				sb.append(" WHERE ")
				.append(tripleGraphToIDString("s", getSanitizedAppColName()))
				.append(filter);
			} // else all facts as no limiting row filter
			
			sb.append(";\nEND;");
			
			if(recordDeletes) {
				recordString(sb.toString(),"DELETES_TAB",4000);
			}
		}

		// Both branches run through this one callable statement; the update count is only logged.
		CallableStatement ocs = null;
		Observer obs=null;
		try {
			log("Executing: \n" + sb, debug);
			ocs = conn.prepareCall(sb.toString());
			obs=createAndAddObserver(ocs);
			ocs.execute();

			int rows = ocs.getUpdateCount();
			log("Number of rows affected: " + rows, debug);
			
			
		} finally {
			rmObserver(obs);
			obs=null;
			try {
				if (ocs != null)
					ocs.close();
			} catch (SQLException e) {
				log("Exception found closing ocs:" + e.getMessage(),debug);
			}
		}
	}

	/**
	 * Applies staged deletes. With delete-as-insert, it hands the id table to
	 * sdo_rdf.delete_as_insert. Otherwise it deletes the application-table rows whose (graph,
	 * subject, predicate, canonical object) ids match the rows of RDF_UPD_DEL$, resolved with
	 * res2vid.
	 */
	private void performDelete(String tabname) throws SQLException {
		
		String perspective = "";
		
		// The dump reads the id table for delete-as-insert and the delete staging table otherwise.
		if(dumpTempTabs) {
			log("Dumping DELETE table",debug);
			StringBuffer tabstr = new StringBuffer("");
			if(doDelAsIns()) {
				dumpIDTable(tabname, tabstr);
			}
			else {
				dumpQuadTable("RDF_UPD_DEL$",tabstr);
			}
			log(tabstr.toString(),debug);
		}
		
		if (doDelAsIns()) {
			log("Performing delete as insert:" + tabname,debug);
			StringBuffer sb = new StringBuffer();
			
			sb.append("BEGIN\n")
			.append("sdo_rdf.delete_as_insert(");
			// On 19c the network owner and name are named parameters that come first, and the bind
			// order below follows the same shape.
			if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c))
				sb.append("\np_network_owner=>?,")
				.append("\np_network_name=>?,");
			
			sb.append("\nmodel_name=>?")
			.append(",\nmodel_id_value=>?")
			.append(",\ndel_tab_name=>?")
			.append(",\ntablespace_name=>?")
			.append(",\noptions=>?");
			
			boolean hasMMOpts = false;
			// mm_options is added, and bound, only when MM_OPTIONS gave a non-empty value.
			if(mmOptions.length() > 0) {
				hasMMOpts = true;
				sb.append(",\nmm_options=>?");
			}
			
			sb.append(");\nEND;");
			
			String bindvarlog = buildBindVarLog(
				new String[] {
					getNetworkOwnerOrNull(ctx.clnNetworkOwner),
					getNetworkNameOrNull(ctx.clnNetworkName),
					applyModel,
					Long.toString(applyModelId),
					tabname,
					rdfTablespace,
					options,
					mmOptions}
			);
			
			if(recordMM) {
				recordString(sb.toString() + bindvarlog, "MM_TAB",4000);
			}

			CallableStatement ocs = null;
			Observer obs=null;
			try {
				log("Executing: \n" + sb + bindvarlog, debug);
				int i = 1;
				ocs = conn.prepareCall(sb.toString());
				obs=createAndAddObserver(ocs);
				if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c))
				{
					ocs.setString(i++, getNetworkOwnerOrNull(ctx.clnNetworkOwner));				
					ocs.setString(i++, getNetworkNameOrNull(ctx.clnNetworkName));
				}
				ocs.setString(i++, applyModel);
				ocs.setLong(i++, applyModelId);
				ocs.setString(i++, tabname);
				ocs.setString(i++, rdfTablespace);
				ocs.setString(i++, options);
				if(hasMMOpts) {
					ocs.setString(i, mmOptions);
				}
				
				ocs.execute();
				
				int rows = ocs.getUpdateCount();
				log("Number of rows affected: " + rows, debug);
			} finally {
				rmObserver(obs);
				obs=null;
				try {
					if (ocs != null)
						ocs.close();
				} catch (SQLException e) {
					log("Exception found closing ocs:" + e.getMessage(),debug);
				}
			}
		}
		else
		{
			log("Deleting from application table",debug);
			String table = getSanitizedAppTabOwner() + "." + getSanitizedAppTabName();
			String col = getSanitizedAppColName();
			StringBuffer sb = new StringBuffer();
			
			// Index hint kind 0 without the network-index fallback, so only an APP_TAB_IDX index
			// can be hinted here.
			sb.append("DELETE ")
			.append(getSanitizedAppIdxHint(0, false))
			.append(" FROM ")
			.append(table)
			.append(" s");
			
			sb.append(" WHERE (  ")
			.append(tripleGraphToIDString("s", col))
			.append(", ")
			.append("  s.")
			.append(col)
			.append(".rdf_s_id, s.")
			.append(col)
			.append(".rdf_p_id, s.")
			.append(col)
			.append(".rdf_c_id) ");
			// Each staged row is turned into ids: a null graph gives 0, and the object is looked
			// up with its literal type and language, which sdo_rdf.ltype and latag take from the
			// object text.
			sb.append(" IN ( ");
			sb.append(" SELECT ")
			.append(" NVL2(dm.").append("RDF$STC_GRAPH").append(",")
			.append("       sem_apis.res2vid(?, dm.").append("RDF$STC_GRAPH").append(", null, null),")
			.append("       0),")
			.append("  sem_apis.res2vid(?, dm.").append("RDF$STC_SUB").append(", null, null),")
			.append("  sem_apis.res2vid(?, dm.").append("RDF$STC_PRED").append(", null, null),")
			.append("  sem_apis.res2vid(?, dm.").append("RDF$STC_OBJ")
			.append(", ")
			.append("  sdo_rdf.ltype(dm.").append("RDF$STC_OBJ").append("),")
			.append("  sdo_rdf.latag(dm.").append("RDF$STC_OBJ").append(")");

			// With CLOB support, the long object text from the staging table is passed as an extra
			// res2vid argument.
			if(clobSupport) 
				sb.append(", ").append("RDF$STC_CLOB").append(maxVcLenArg);
			
			sb
			.append(")")
			.append(" FROM ")
			.append("RDF_UPD_DEL$")
			.append(" dm ")
			.append(")");
			
			if(recordDeletes) {
				recordString(sb.toString(),"DELETES_TAB",4000);
			}
			
			PreparedStatement ps = null;
			Observer obs=null;
			try {
				log("Executing: \n" + sb, debug);
				ps = conn.prepareStatement(sb.toString());
				obs=createAndAddObserver(ps);
				// All four placeholders receive the value table name.
				String valuename = QueryUtils.getLocalValueDollarName(ctx.clnPfxForRdfObjName);
				ps.setString(1, valuename);
				ps.setString(2, valuename);
				ps.setString(3, valuename);
				ps.setString(4, valuename);
				
				int rows = ps.executeUpdate();
				log("Number of rows affected: " + rows, debug);
				
			} finally {
				rmObserver(obs);
				obs=null;
				try {
					if (ps != null)
						ps.close();
				} catch (SQLException e) {
					log("Exception found closing statement:" + e.getMessage(),debug);
				}
			}
		}
	}

	/**
	 * Streams deleteRS into a batched DELETE. Each row binds graph, subject, predicate, object
	 * (repeated for ltype and latag) and an optional temporary CLOB. The batch runs every
	 * batchSize rows and once more for the remainder.
	 */
	private void performDeleteFromRS() throws SQLException
	{
		log("Deleting from application table",debug);
		PreparedStatement ps = null;
		
		// delete from link$ a where(g,s,p) in ( select (g,s p) from rs)
		String table = getSanitizedAppTabOwner() + "." + getSanitizedAppTabName();
		String col = getSanitizedAppColName();
		// Index hint kind 0 with the network-index fallback allowed.
		String sb = "DELETE " 
			+ getSanitizedAppIdxHint(0, true)
			+ " FROM "
			+ table
			+ " s"
			+ " WHERE (  "
			+ tripleGraphToIDString("s", col)
			+ ",   s." + col + ".rdf_s_id, s." + col
			+ ".rdf_p_id, s." + col + ".rdf_c_id) "
			+ " IN ("
			+ "(NVL2(?,sem_apis.res2vid(?,?, null, null),0), sem_apis.res2vid(?,?,null,null), sem_apis.res2vid(?,?,null,null), sem_apis.res2vid(?,?,sdo_rdf.ltype(?),sdo_rdf.latag(?),?"+maxVcLenArg+")"
			+ "))";

		if(recordDeletes) {
			recordString(sb,"DELETES_TAB",4000);
		}

		List<Clob> toFree = null; 

		// The CLOB list exists only with CLOB support; cleanupClobs accepts null.
		if(clobSupport)
			toFree = new ArrayList<Clob>();

		Observer obs=null;
		try {
			ps = conn.prepareStatement(sb);
			conn.setAutoCommit(false);
			obs=createAndAddObserver(ps);

			StringBuffer tabstr = new StringBuffer("");
			if(dumpTempTabs) {
				log("Dumping DELETE Result Set",debug);
				tabstr
				.append("\n[RDF$STC_GRAPH, RDF$STC_SUC, RDF$STC_PRED, RDF$STC_OBJ]")
				.append("\n=======================================================");
			}

			int num=0;
			String valuename = QueryUtils.getLocalValueDollarName(ctx.clnPfxForRdfObjName);
			while (deleteRS.next()) { 

				// Bind order: 1 graph for NVL2, 2-3 value table and graph, 4-5 subject, 6-7
				// predicate, 8-9 object, 10-11 object text again for ltype and latag, 12 CLOB or
				// null.
				ps.setString(1, deleteRS.getString(1));
				ps.setString(2, valuename);
				ps.setString(3, deleteRS.getString(1));
				ps.setString(4, valuename);
				ps.setString(5, deleteRS.getString(2));
				ps.setString(6, valuename);
				ps.setString(7, deleteRS.getString(3));
				ps.setString(8, valuename);
				ps.setString(9, deleteRS.getString(4));
				ps.setString(10, deleteRS.getString(4));
				ps.setString(11, deleteRS.getString(4));
				
				Clob lobClob = null;

				// Column 5 holds the long-object text. When present it is copied into a
				// session-duration temporary CLOB, which is freed after its batch runs.
				if(clobSupport && deleteRS.getString(5) != null) {
					lobClob = oracle.sql.CLOB.createTemporary(conn, false,oracle.sql.CLOB.DURATION_SESSION);
					lobClob.setString(1, deleteRS.getString(5));
					toFree.add(lobClob);
				}
				
				ps.setClob(12, lobClob);
				
				ps.addBatch();
				num++;
				
				// A full batch runs and its CLOBs are freed at once, so at most batchSize
				// temporary CLOBs are held at a time.
				if(num == batchSize) { // Submit the batch
					ps.executeBatch();
					num = 0;
					cleanupClobs(toFree);
				}
				
				if (dumpTempTabs) {
					tabstr.append("\n[").append(deleteRS.getString(1)).append(",").append(deleteRS.getString(2)).append(",").append(deleteRS.getString(3)).append(",");
					if(clobSupport && deleteRS.getString(5) != null) {
						tabstr.append(deleteRS.getString(5).substring(0,20)).append("...]");
					} else {
						tabstr.append(deleteRS.getString(4)).append("]");
					}
				}
			}

			if(dumpTempTabs) {
				tabstr.append("\n=======================================================");
				log(tabstr.toString(),debug);
			}
			
			// The last partial batch runs here; its CLOBs are freed in the finally block.
			if(num > 0) { // Submit unfinished batch
				ps.executeBatch();
			}

		} finally {
			
			rmObserver(obs);
			obs=null;
			
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
				log("Exception found closing prepared statement:" + e.getMessage(),debug);
			}
			cleanupClobs(toFree);
		}
	}

	/**
	 * Frees every temporary CLOB and empties the list so it can be reused. A free that fails is
	 * only logged, so the other CLOBs are still freed.
	 */
	private void cleanupClobs(List<Clob> toFree) { 
		if(toFree != null) {
			for (Clob tmp : toFree) try {
				if(tmp != null) tmp.free();
			} catch (SQLException t) { 
				log("Exception found cleaning clob:" + t.getMessage(),debug);
			}  
			toFree.clear();
		}
	}

  /**
   * Applies staged inserts by one of three paths: merge models from the id table, bulk load from
   * the insert staging table, or a single INSERT ... SELECT through the triple constructor.
   * doMergeModels is tested first, and it requires bulk load to be off.
   */
  private void performInsert(String trigInsTabName) throws SQLException {
    String mmOptionsStr = "";
    if (dumpTempTabs) {
      log("Dumping INSERT table", debug);
      StringBuffer sb = new StringBuffer("");
      if (doMergeModels()) {
        dumpIDTable(trigInsTabName, sb);
      } else {
         dumpQuadTable(insertTabName, sb);
      }
      log(sb.toString(), debug);
    }
    
    // now determine if we should do MM, do bulk load or simple method
    //
    if (doMergeModels()) {
      // merge_models gets an empty source model; the rows come from the transient id table named
      // in source_table.
      log("Performing merge models", debug);
      StringBuffer sb = new StringBuffer();
      sb.append("BEGIN\n");
      sb.append("  sdo_rdf.merge_models(\n");

      if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c)) {
        sb.append("     network_owner=>?,\n");
        sb.append("     network_name=>?,\n");
      }
      // The source model is written as a literal in the SQL, so it takes no bind.
      sb.append("     source_model=>'',\n");
      sb.append("     destination_model=>?,\n");
      sb.append("     source_table=>?");

      // add options
      //
      boolean useOptions = false;
      // MM_OPTIONS wins; otherwise DOP=<dop> is passed when parallel with a positive dop. Without
      // either, the options argument is left out.
      if (mmOptions.length() > 0) {
        useOptions = true;
        sb.append(",\n");
        sb.append("     options=>?");
        mmOptionsStr = mmOptions;
      } else if (parallel && (dop > 0)) {
        useOptions = true;
        sb.append(",\n");
        sb.append("     options=>?");
        mmOptionsStr = " DOP=" + dop + " ";
      }

      sb.append(");\n");
      sb.append("END;");

      // build log of bind vars
      //
      String bindVarLog = buildBindVarLog(new String[] {
          getNetworkOwnerOrNull(ctx.clnNetworkOwner),
          getNetworkNameOrNull(ctx.clnNetworkName),
          applyModel,
          trigInsTabName,
          mmOptionsStr });

      // if recording...
      //
      if (this.recordMM) {
        recordString(sb.toString() + bindVarLog, "MM_TAB", 4000);
      }

      // log before merge
      //
      CallableStatement cs = null;
      Observer mm_obs = null;
      try {
        log("Executing: \n" + sb + bindVarLog, debug);
        int bindIndex = 1;
        cs = conn.prepareCall(sb.toString());
        mm_obs = createAndAddObserver(cs);

        if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c)) {
          cs.setString(bindIndex++, getNetworkOwnerOrNull(ctx.clnNetworkOwner));
          cs.setString(bindIndex++, getNetworkNameOrNull(ctx.clnNetworkName));
        }

        cs.setString(bindIndex++, applyModel);
        cs.setString(bindIndex++, trigInsTabName);

        if (useOptions) {
          cs.setString(bindIndex++, mmOptionsStr);
        }

        cs.execute();
        int updCnt = cs.getUpdateCount();
        log("Number of rows affected: " + updCnt, debug);
      } finally {
        rmObserver(mm_obs);
        ResultSet rs = null;
        try {
          if (cs != null) {
            cs.close();
          } // end if
        }
        catch (SQLException exp) {
          log("Exception found closing ocs:" + exp.getMessage(), debug);
        } // end catch
      }
    } else if (doBulkLoad()) {
      // Bulk-loads the insert staging table, owned by currentSchema, into applyModel.
      log("Performing bulk load", debug);
      StringBuffer sb = new StringBuffer();
      sb.append("BEGIN\n");
      sb.append("  sem_apis.bulk_load_from_staging_table(\n");
      sb.append("    model_name  =>?,\n");
      sb.append("    table_owner =>?,\n");
      sb.append("    table_name  =>?");

      // add options
      //
      boolean useOptions = false;
      String bulkOptionsStr = "";
      // BULK_OPTIONS wins; otherwise PARALLEL=<dop> is used when parallel with a positive dop.
      if (this.bulkOptions.length() > 0) {
        useOptions = true;
        bulkOptionsStr = this.bulkOptions;
      } else if (parallel && (dop > 0)) {
        useOptions = true;
        bulkOptionsStr = " PARALLEL=" + dop + " ";
      }

      // On UNESC networks SRC_UNESC=SKIP is always added, which forces the flags argument even
      // without other options.
      if (ctx.networkStorageForm.equals("UNESC")) {
        useOptions = true;
        bulkOptionsStr += " SRC_UNESC=SKIP ";
      }

      if (useOptions) {
        sb.append(",\n");
        sb.append("    flags =>? ");
      }

      // Network arguments come after the flags here, and the binds follow the same order.
      if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c)) {
        sb.append(",\n");
        sb.append("    network_owner=>? ");
        sb.append(",\n");
        sb.append("    network_name=>? ");
      }

      sb.append(");\n");
         sb.append("END;");
      
      String bindVarLog = buildBindVarLog(new String[] {
          applyModel,
          currentSchema,
          insertTabName,
          bulkOptionsStr,
          getNetworkOwnerOrNull(ctx.clnNetworkOwner),
          getNetworkNameOrNull(ctx.clnNetworkName)});
      
      if (this.recordInserts) {
        recordString(sb.toString() + bindVarLog, "INSERTS_TAB", 500);
      }

      CallableStatement cs = null;
      Observer mm_obs = null;
      try {
        log("Executing: \n" + sb + bindVarLog, debug);
        int bindIndex = 1;
        cs = conn.prepareCall(sb.toString());
        
        mm_obs = createAndAddObserver(cs);

        // Binds are counted up so the optional flags and network arguments land in the right
        // slots.
        cs.setString(bindIndex++, applyModel);
        cs.setString(bindIndex++, currentSchema);
        cs.setString(bindIndex++, insertTabName);
        
        if (useOptions) {
          cs.setString(bindIndex++, bulkOptionsStr);
        }
            
        if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c)) {
          cs.setString(bindIndex++, getNetworkOwnerOrNull(ctx.clnNetworkOwner));
          cs.setString(bindIndex++, getNetworkNameOrNull(ctx.clnNetworkName));
        }

        cs.execute();
        int updCnt = cs.getUpdateCount();
        log("Number of rows affected: " + updCnt, debug);
      } finally {
        rmObserver(mm_obs);
        ResultSet rs = null;
        try {
          if (cs != null) {
            cs.close();
          } // end if
        }
        catch (SQLException exp) {
          log("Exception found closing ocs:" + exp.getMessage(), debug);
        } // end catch
      }      
    } else {
      // default, just insert the tuple into the application table
      //
      log("Inserting into application table", debug);

      // Default path: one INSERT ... SELECT that builds each triple from the staging row. The
      // model argument is 'M' || ':'||graph, or just 'M' when the row has no graph.
      String appTabFullName = getSanitizedAppTabOwner() + "." + getSanitizedAppTabName();

      // The model name is spliced in as a quoted literal; the transaction flag and, on 19c, the
      // network owner and name are the only binds.
      StringBuffer sql = new StringBuffer("INSERT").append(getSQLInsertHint()).append(" INTO ").append(appTabFullName).append("(")
          .append(getSanitizedAppColName()).append(")")
          .append(" select ").append(getSQLSelectHint()).append(" sdo_rdf_triple_s(").append(getSanitizedLiteral(applyModel)).append(" || ")
          .append("NVL2(dm.").append("RDF$STC_GRAPH")
          .append(",").append("':'||dm.").append("RDF$STC_GRAPH")
          .append(",").append("''), ")
          .append("?, ")
          .append("dm.").append("RDF$STC_SUB").append(", ")
          .append("dm.").append("RDF$STC_PRED").append(", ");
      
      // With CLOB support, the long object from RDF$STC_CLOB is used when present, and otherwise
      // the short object is converted to a CLOB.
      if (!this.clobSupport) {
        sql.append("dm.").append("RDF$STC_OBJ");
      } else {
        sql.append("COALESCE(dm.").append("RDF$STC_CLOB").append(",to_clob(dm.").append("RDF$STC_OBJ").append("))");
      }  

      // 20c constructors take the storage flag inline, between the object and the network
      // arguments.
      if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_20c)) {
        sql.append("," + getTripleConstructorFlag());
      }

      if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c)) {
        sql.append(",?,?");
      }

      sql.append(")");
      
      sql.append(" from ").append(getSanitizedTabName(insertTabName)).append(" dm");

      String bindVarLog = buildBindVarLog(new String[] { Integer.toString(nonautoFlag)}); 
      
      // if recording...
      //
      if (this.recordInserts) {
        recordString(sql.toString() + bindVarLog, "INSERTS_TAB", 1000);
      }

      PreparedStatement ps = null;
      Observer ins_obs = null;
      try {
        log("Executing: \n" + sql + bindVarLog, debug);
        
        ps = conn.prepareStatement(sql.toString());
        ins_obs = createAndAddObserver(ps);
        // nonautoFlag is always bind 1; the network binds 2 and 3 exist only on 19c-compatible
        // databases.
        ps.setInt(1, nonautoFlag);
        
        if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c)) {
          ps.setString(2, getNetworkOwnerOrNull(ctx.clnNetworkOwner));
          ps.setString(3, getNetworkNameOrNull(ctx.clnNetworkName));
        }
        
        int updCnt = ps.executeUpdate();

        log("Number of rows affected: " + updCnt, debug);
      }
      finally {
        rmObserver(ins_obs);
        ResultSet rs = null;
        try {
          if (ps != null) {
            ps.close();
          }
        }
        catch (SQLException exp) {
          log("Exception found closing statement:" + exp.getMessage(), debug);
        } // end catch
      }
    }
  }  

  //
  // Determine how applyModel matches with matchModels
  //
  private boolean updateSameModel() {
    // True when the WHERE part reads exactly one model and it is the one being updated.
    return  ((matchModels.length == 1) && applyModel.equals(matchModels[0]));
  }

  /**
   * Id-only ADD copies link ids within one model, so it needs the same model, no bulk load and
   * non-strict blank nodes.
   */
  private boolean doIdOnlyAdd() {
    return !doBulkLoad() && updateSameModel() && !strictBNode;
  }

  /**
   * Bulk load happens only for a bulk-safe operation when FORCE_BULK=T is given.
   */
  private boolean doBulkLoad() {
    return (bulkSafe && forceBulk);
  }

  /**
   * The merge-models safety check is worth running only for a bulk-safe, non-streaming request
   * with FORCE_MM=T and ENABLE_MM not F.
   */
  private boolean checkMMSafe() {
    return (bulkSafe && forceMM && !disableMM && !inStream);
  }

  /**
   * Merge models needs every listed condition, including a model owned by the current schema.
   */
  private boolean doMergeModels() {
    return (forceMM && mmSafe && !disableMM && !strictBNode && bulkSafe && !forceBulk && (modelOwner.equals(currentSchema)));
  }

  /**
   * Delete-as-insert needs the option, an operation that doUpdate marked daiSafe, and a model
   * owned by the current schema.
   */
  private boolean doDelAsIns() {
    return (daiSafe && delAsIns && (modelOwner.equals(currentSchema)));
  }

  /**
   * Streams insertRS into batched triple-constructor inserts from buildTripleInsStmt. The batch
   * runs every batchSize rows and once more for the remainder. Long objects go in as temporary
   * CLOBs, which are freed with their batch.
   */
  private void performInsertFromRS() throws SQLException {
    log("Inserting into application table", debug);
    PreparedStatement ps = null;
    String insStmt = buildTripleInsStmt();
    Observer ins_obs = null;
    List<Clob> clobList = null;
    if (clobSupport) {
      clobList = new ArrayList<Clob>();
    }
    
    try {
      ps = conn.prepareStatement(insStmt);
      conn.setAutoCommit(false);
      ins_obs = createAndAddObserver(ps);
      
      StringBuffer sb = new StringBuffer("");
      if (dumpTempTabs) {
        log("Dumping INSERT Result Set", debug);
        sb.append("\n[RDF$STC_GRAPH, RDF$STC_SUC, RDF$STC_PRED, RDF$STC_OBJ]\n" 
            + "=======================================================");
      }

      int batchCnt = 0;
      while (this.insertRS.next()) {
        // A null graph gives the model name alone, e.g. "M"; a graph gives "M:<g>".
        if (this.insertRS.getString(1) == null) {
          ps.setString(1, applyModel);
        } else {
          ps.setString(1, applyModel + ":" + this.insertRS.getString(1));
        }
         
        // Bind order follows buildTripleInsStmt: 1 model[:graph], 2 transaction flag, 3 subject, 4
        // predicate, 5 object or CLOB, then 6-7 network owner and name on 19c.
        ps.setInt(2, nonautoFlag);
        ps.setString(3, this.insertRS.getString(2));
        ps.setString(4, this.insertRS.getString(3));

        // When long-object text is present it replaces the short object, copied into a temporary
        // CLOB.
        if (clobSupport && (this.insertRS.getString(5) != null)) {
          Clob tmpClob = CLOB.createTemporary(conn, false, 10);
          tmpClob.setString(1, this.insertRS.getString(5));
          ps.setClob(5,tmpClob);
          clobList.add(tmpClob);
        } else {
          ps.setString(5, this.insertRS.getString(4));
        }
            
        if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c)) {
          ps.setString(6, getNetworkOwnerOrNull(ctx.clnNetworkOwner));
          ps.setString(7, getNetworkNameOrNull(ctx.clnNetworkName));            
        }

        ps.addBatch();
        batchCnt += 1;

        // A full batch runs and its CLOBs are freed, which bounds how many temporary CLOBs are
        // open at once.
        if (batchCnt == batchSize) {
          ps.executeBatch();
          batchCnt = 0;
          cleanupClobs(clobList);
        }

        if (dumpTempTabs) {
          sb.append("\n[").append(this.insertRS.getString(1)).append(",")
            .append(this.insertRS.getString(2)).append(",")
            .append(this.insertRS.getString(3)).append(",");
          if (clobSupport && (this.insertRS.getString(5) != null)) {
            sb.append(this.insertRS.getString(5).substring(0, 20)).append("...]");
          } else {
            sb.append(this.insertRS.getString(4)).append("]");
          }
        }
      }      

      if (dumpTempTabs) {
        sb.append("\n=======================================================");
        log(sb.toString(), debug);
      }
      
      // Runs the last partial batch; its CLOBs are freed in the finally block.
      if (batchCnt > 0) {
        ps.executeBatch();
      }
    }
    finally {
      rmObserver(ins_obs);

      ResultSet rs = null;
      try {
        if (ps != null) {
          ps.close();
        }
      }
      catch (SQLException exp) {
        log("Exception found closing prepared statement:" + exp.getMessage(), debug);
      }
      
      cleanupClobs(clobList);
    }
  }

  /**
   * Returns a one-row INSERT through sdo_rdf_triple_s with five core binds (model, flag, subject,
   * predicate, object). 19c-compatible databases add network owner and name binds, and 20c also
   * adds the inline storage flag before them.
   */
  private String buildTripleInsStmt() throws SQLException {
    // 20c Constructor
    if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_20c)) {
      // Seven binds on 20c, because the storage flag is written into the SQL text rather than
      // bound.
      return "INSERT INTO " + getSanitizedAppTabOwner() + "." + getSanitizedAppTabName()
          + "(" + getSanitizedAppColName() + ") VALUES(sdo_rdf_triple_s(?,?,?,?,?,"
          + getTripleConstructorFlag() + ",?,?))";
    }

    // 19c Constructor
    if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c)) {
      return "INSERT INTO " + getSanitizedAppTabOwner() + "." + getSanitizedAppTabName()
          + "(" + getSanitizedAppColName() + ") VALUES(sdo_rdf_triple_s(?,?,?,?,?,?,?))";
    }
    // 18c Constructor
    else {
      return "INSERT INTO " + getSanitizedAppTabOwner() + "." + getSanitizedAppTabName()
          + "(" + getSanitizedAppColName() + ") VALUES(sdo_rdf_triple_s(?,?,?,?,?))";
    }
  }

  //
  // Dump quad staging table
  //
  private void dumpQuadTable(String tabName, StringBuffer sb) throws SQLException {
    // Appends every row of a staging table for debug logging. With CLOB support, the first 20
    // characters of any long object are shown as an extra column.
    Statement s = null;
    ResultSet rs = null;

    try {
      s = conn.createStatement();
      String fullClnUpdTabName;
      fullClnUpdTabName = getSanitizedTabName(tabName);

      sb.append(" Table [" + tabName + "]:");
      
      StringBuffer qry = new StringBuffer();
      qry.append("select " + "RDF$STC_GRAPH" + ", " + "RDF$STC_SUB"
          + ", " + "RDF$STC_PRED" + ", " + "RDF$STC_OBJ" + " ");

      // The CLOB column is cut to 20 characters in SQL, so long objects are never fully fetched
      // for the dump.
      if (clobSupport) {
        qry.append(",NVL2(" + "RDF$STC_CLOB" + ","
            + "substr(" + "RDF$STC_CLOB" + ",1,20),'')");
      }

      qry.append("from ").append(fullClnUpdTabName);

      rs = s.executeQuery(qry.toString());

      if (!clobSupport) {
        // non clob dump
        sb.append("\n[RDF$STC_GRAPH, RDF$STC_SUC, RDF$STC_PRED, RDF$STC_OBJ]\n"
            + "=======================================================");
        while (rs.next()) {
          sb.append("\n[").append(rs.getString(1) + ", ").
                 append(rs.getString(2) + ", ").
                 append(rs.getString(3) + ", ").
                 append(rs.getString(4) + "]");
        }
        sb.append("\n=======================================================");
      } else {
        // clob dump
        sb.append("\n[RDF$STC_GRAPH, RDF$STC_SUC, RDF$STC_PRED, RDF$STC_OBJ, substr(RDF$STC_CLOB,1,20)]\n"
            + "==================================================================================");
        while (rs.next()) {
          sb.append("\n[").append(rs.getString(1) + ", ").
                 append(rs.getString(2) + ", ").
                 append(rs.getString(3) + ", ").
                 append(rs.getString(4) + ", ").
                 append(rs.getString(5) + "]");
        }
        sb.append("\n==================================================================================");
      }
    } finally {
      try {
        if (rs != null) { rs.close(); }
      } catch (SQLException e) {
        log("Exception found closing RS:" + e.getMessage(), debug);
      }
      
      try {
        if (s != null) { s.close(); }
      } catch (SQLException e) {
        log("Exception found closing statement:" + e.getMessage(), debug);
      }
    }
  }

  //
  // Dump ID table, for merge models
  //
  private void dumpIDTable(String idTabName, StringBuffer sb) throws SQLException {
    // Appends the graph, subject, predicate and canonical object ids of every row of an id table,
    // read as BigDecimal so large NUMBER values print exactly.
    Statement s = null;
    ResultSet rs = null;

    try {
      s = conn.createStatement();
      String fullClnUpdTabName;
      fullClnUpdTabName = getSanitizedTabName(idTabName);

      sb.append(" Table [" + idTabName + "]:");
      
      StringBuffer qry = new StringBuffer();
      qry.append("select G_ID, START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID ").append("from ")
         .append(fullClnUpdTabName);

      rs = s.executeQuery(qry.toString());

      sb.append("\n[G_ID, START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID]\n" + "=======================================================");
      while (rs.next()) {
        sb.append("\n[").append(rs.getBigDecimal(1) + ", ").append(rs.getBigDecimal(2) + ", ").append(rs.getBigDecimal(3) + ", ")
            .append(rs.getBigDecimal(4) + "]");
      }
      sb.append("\n=======================================================");
    } finally {
      try {
        if (rs != null) { rs.close(); }
      } catch (SQLException e) {
        log("Exception found closing RS:" + e.getMessage(), debug);
      }
      
      try {
        if (s != null) { s.close(); }
      } catch (SQLException e) {
        log("Exception found closing statement:" + e.getMessage(), debug);
      }
    }
  }

  //
  // Dump Quad pattern
  //
  private void dumpQuad(String namedGraph, ASTTriplesBlock trBlk, StringBuffer sb, boolean dumpDebug) throws ParseException {
    // Appends one line per triple of a triples block, following child 3 through chained blocks.
    // Objects longer than 500 characters are cut to their first 20 characters plus "...".
    if (dumpDebug) {
      sb.append("\n[").append(namedGraph).append(", ")
      .append(((ASTTripleAtom)trBlk.jjtGetChild(0)).printSPARQLTextForUpd()).append(", ")
      .append(((ASTTripleAtom)trBlk.jjtGetChild(1)).printSPARQLTextForUpd()).append(", ");
      
      String objStr = ((ASTTripleAtom)trBlk.jjtGetChild(2)).printSPARQLTextForUpd();
      
      if (objStr.length() > 500) {
        objStr = objStr.substring(0, 20) + "...";
      }
      
      sb.append(objStr).append("]");
      
      if (trBlk.jjtGetNumChildren() == 4) {
        dumpQuad(namedGraph, (ASTTriplesBlock)trBlk.jjtGetChild(3), sb, dumpDebug);
      }
    }
  }

  //
  // extract name from virtual graph
  //
  private String extractGraphName(SimpleNode virtNdGr) {
    // Returns the name of the node's first child atom, or null when the node has no children,
    // which callers treat as the default graph.
    String result = null;
    if (virtNdGr.jjtGetNumChildren() > 0) {
      ASTTripleAtom child = (ASTTripleAtom)virtNdGr.jjtGetChild(0);
      result = child.name;
    }
    return result;
  }

  /**
   * Builds an INSERT (39) or DELETE (38) clause over the template ?S ?P ?O. With a graph name, the
   * triple is wrapped in a quad whose graph atom has type valType.
   */
  private SimpleNode getDummyInsOrDelClause(String namedGraph, boolean isIns, int valType) {
    ASTTriplesBlock dummyTrBl = getDummyTriplesBlock(); 
    
    Node child = null;
    
    // A null graph leaves the plain triples block, which targets the default graph.
    if (namedGraph == null) {
      // simply attach dummy trblk
      child = dummyTrBl;
    } else {
      // need to build quad not triples
      
      ASTQuadsNotTriples qdNotTriples = null;
      ASTTripleAtom varOrIRIref = new ASTTripleAtom(73);
      varOrIRIref.type = valType;
      varOrIRIref.name = namedGraph;
      qdNotTriples = new ASTQuadsNotTriples(46);  // name it temp node - is one level above triples block
      qdNotTriples.jjtAddChild(varOrIRIref, 0);
      varOrIRIref.jjtSetParent(qdNotTriples);
      qdNotTriples.jjtAddChild(dummyTrBl, 1);
      dummyTrBl.jjtSetParent(qdNotTriples);
      
      child = qdNotTriples;
    }
    ASTQuadPattern qdPattern = new ASTQuadPattern(44);
    qdPattern.jjtAddChild(child, 0);
    child.jjtSetParent(qdPattern);
    
    SimpleNode insDelClause = null;
    if (isIns) { 
      insDelClause = new ASTInsertClause(39);
    } else {
      insDelClause = new ASTDeleteClause(38);
    }
    insDelClause.jjtAddChild(qdPattern, 0);
    qdPattern.jjtSetParent(insDelClause);
    return insDelClause;
  }

  /**
   * Builds a WHERE pattern of ?S ?P ?O. With a graph name, it is nested as GRAPH <name> { ?S ?P ?O
   * } using the parser's node ids (49 and 51).
   */
  private ASTGroupGraphPattern getDummyGroupGraphPattern(String namedGraph, int valType) {
    ASTTriplesBlock dummyTrBl = getDummyTriplesBlock();

    Node child = null;


    if (namedGraph == null) {
      // simply attach dummy trblk
      child = dummyTrBl;
    } else {
      // The inner group holds the triples, and the GRAPH node pairs the graph atom with that
      // group.
      ASTGroupGraphPattern ggp = new ASTGroupGraphPattern(48);
      ggp.jjtAddChild(dummyTrBl, 0);
      dummyTrBl.jjtSetParent(ggp);
      ASTTripleAtom varOrIRIref = new ASTTripleAtom(73);
      varOrIRIref.type = valType;
      varOrIRIref.name  = namedGraph;
      ASTGraphGraphPattern gGrPattern = new ASTGraphGraphPattern(51);
      gGrPattern.jjtAddChild(varOrIRIref, 0);
      varOrIRIref.jjtSetParent(gGrPattern);
      gGrPattern.jjtAddChild(ggp, 1);
      ggp.jjtSetParent(gGrPattern);
      ASTGraphPatternNotTriples gPNotTriples = null;
      gPNotTriples = new ASTGraphPatternNotTriples(49);
      gPNotTriples.jjtAddChild(gGrPattern, 0);
      gGrPattern.jjtSetParent(gPNotTriples);
      child = gPNotTriples;
    }
    ASTGroupGraphPattern ggPattern = new ASTGroupGraphPattern(48);
    ggPattern.jjtAddChild(child, 0);
    child.jjtSetParent(ggPattern);
    return ggPattern;
  }

  /**
   * Builds a quad pattern (id 44) of ?S ?P ?O, wrapped in a quad when a graph name is given;
   * doClear uses it as a DELETE WHERE body.
   */
  private ASTQuadPattern getDummyQuadPattern(String namedGraph, int valType) {
    ASTTriplesBlock dummyTrBl = getDummyTriplesBlock();
    
    Node child = null;
    
    if (namedGraph == null) {
      // simply attach dummy trblk
      child = dummyTrBl;
    } else {
      // need to build quad not triples
      ASTQuadsNotTriples qdNotTriples = null;
      ASTTripleAtom varOrIRIref = new ASTTripleAtom(73);
      varOrIRIref.type = valType;
      varOrIRIref.name  = namedGraph;
      qdNotTriples = new ASTQuadsNotTriples(46);  // name it temp node - is one level above triples block
      qdNotTriples.jjtAddChild(varOrIRIref, 0);
      varOrIRIref.jjtSetParent(qdNotTriples);
      qdNotTriples.jjtAddChild(dummyTrBl, 1);
      dummyTrBl.jjtSetParent(qdNotTriples);
      child = qdNotTriples;
    }
    ASTQuadPattern qdPattern = new ASTQuadPattern(44);
    qdPattern.jjtAddChild(child, 0);
    child.jjtSetParent(qdPattern);
    return qdPattern;
  }  

  // ****************************************************************************
  // OPERATION  : getDummyTriplesBlock
  // ============================================================
  // Returns a dummy triple block whose elements are variables.
  //
  // Used as a template to generate the "INSERT SELECT" SQL. 
  // ****************************************************************************
  private ASTTriplesBlock getDummyTriplesBlock()
  {
    // Variables S, P and O (type 0) fill the three positions; the block has no fourth child, so
    // the chain ends here.
    ASTTripleAtom s = new ASTTripleAtom(73);
    s.type = 0;
    s.name = "S";

    ASTTripleAtom p = new ASTTripleAtom(73);
    p.type = 0;
    p.name = "P";

    ASTTripleAtom o = new ASTTripleAtom(73);
    o.type = 0;
    o.name = "O";

    ASTTriplesBlock tb = new ASTTriplesBlock(47);
    tb.jjtAddChild(s, 0);
    s.jjtSetParent(tb);
    tb.jjtAddChild(p, 1);
    p.jjtSetParent(tb);
    tb.jjtAddChild(o, 2);
    o.jjtSetParent(tb);

    return tb;
  }

  // ****************************************************************************
  // OPERATION  : addTBToInsert
  // ============================================================
  // Append the triples block element from a parsed AST to an INSERT
  // statement (batched execution). Handles the special case of long literals 
  // for which a temporary CLOB is created.
  // This method is called recursively to process all the triples block elements. 
  // ============================================================
  // Input parameters:
  //          stmt                            : the insert statement
  //          tb                              : the triples block from which to get the data
  //          modelName                       : the model name
  //          appendedClobs                   : collects the temporary CLOBs created
  // ============================================================
  // OUTPUT : 
  //          The created statement is updated with the new data. The caller
  //          should call execute()
  // ****************************************************************************
  private void addTBToInsert(PreparedStatement stmt, 
                             ASTTriplesBlock tb, 
                             String modelName, 
                             java.util.List<java.sql.Clob> appendedClobs)
      throws ParseException, java.sql.SQLException
  {
    // Binds one triple and recurses through child 3 for chained triples, adding one batch entry
    // per triple. Subject, predicate and object are checked with checkQuadElement positions 1, 2
    // and 3.
    ASTTripleAtom s, p, o;
    int pos = 0;
    stmt.setString(1, modelName);
    stmt.setInt(2, nonautoFlag); 
    s = (ASTTripleAtom) tb.jjtGetChild(0);
    checkQuadElement(s,++pos);
    stmt.setString(3, s.printSPARQLTextForUpd());

    p = (ASTTripleAtom) tb.jjtGetChild(1);
    checkQuadElement(p,++pos);
    stmt.setString(4, p.printSPARQLTextForUpd());

    o = (ASTTripleAtom) tb.jjtGetChild(2);
    checkQuadElement(o,++pos);
    // Objects whose computed constant length fits the network string size go in as text; longer
    // ones go in as a session temporary CLOB, recorded for freeing.
    if (QueryUtils.computeConstTermLen(o.name, o.litLang, o.litType) <=
        ctx.networkMaxStringSize)
    {
		stmt.setString(5, o.printSPARQLTextForUpd());
    }
    else{
      // long term: pass it as a temporary CLOB
		Clob big = CLOB.createTemporary(conn, false, CLOB.DURATION_SESSION);
		big.setString(1L, o.printSPARQLTextForUpd());
		stmt.setClob(5, big);
		appendedClobs.add(big);
    }
    // On older databases the statement has only five binds, so the network arguments are not set.
    if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c)){
    	stmt.setString(6, getNetworkOwnerOrNull(ctx.clnNetworkOwner));
    	stmt.setString(7, getNetworkNameOrNull(ctx.clnNetworkName));
    }
    stmt.addBatch();
    // A fourth child is the next triples block in the chain.
    if (tb.jjtGetNumChildren() == 4)
      addTBToInsert(stmt, (ASTTriplesBlock) tb.jjtGetChild(3), modelName,appendedClobs);
  }

  private void addTBToDelete(PreparedStatement stmt, 
                             ASTTriplesBlock tb, 
                             String modelName, String clnModelName, 
                             java.util.List<java.sql.Clob> appendedClobs)
     throws ParseException, java.sql.SQLException
  {

    // Binds one triple for the DELETE DATA statement and recurses through chained blocks. Position
    // 9 carries short objects; long objects leave it as "" and go in bind 12 as a temporary CLOB,
    // with the type and language still bound separately.
    ASTTripleAtom s,p,o;
    int pos = 0;
    stmt.setString(1, modelName);
    stmt.setString(2, clnModelName);
    stmt.setString(3, modelName);
    stmt.setString(4, clnModelName);
    s = (ASTTripleAtom) tb.jjtGetChild(0);
    checkQuadElement(s,++pos);
    stmt.setString(5, s.printSPARQLTextForUpd());
    stmt.setString(6, clnModelName);

    p = (ASTTripleAtom) tb.jjtGetChild(1);
    checkQuadElement(p,++pos);
    stmt.setString(7, p.printSPARQLTextForUpd());
    stmt.setString(8, clnModelName);

    o = (ASTTripleAtom) tb.jjtGetChild(2);

    // The object type rule is checked only for objects short enough to be bound as text.
    if (QueryUtils.computeConstTermLen(o.name, o.litLang, o.litType) <=
        ctx.networkMaxStringSize) 
    {
      checkQuadElement(o, ++pos);
      stmt.setString(9, o.printSPARQLTextForUpd());
      stmt.setClob(12, (java.sql.Clob) null);
    }
    else {
      stmt.setString(9, "");
      Clob big = CLOB.createTemporary(conn, false, CLOB.DURATION_SESSION);
      big.setString(1L, o.printSPARQLTextForUpd());
      stmt.setClob(12, big);
      appendedClobs.add(big);
    }

    // Type and language are bound only when the literal has them; otherwise null is bound.
    String objType = o.literalHasType() ? o.litType : null;
    String objLang = o.literalHasLang() ? o.litLang : null;

    stmt.setString(10, objType);
    stmt.setString(11, objLang);
    stmt.addBatch();
    if (tb.jjtGetNumChildren() == 4) {
      addTBToDelete(stmt,(ASTTriplesBlock)tb.jjtGetChild(3), modelName, clnModelName,appendedClobs);
    }
  }
  // ****************************************************************************
  // OPERATION  : checkAtomType
  // ============================================================
  // Enforces rules over allowed types in triples block depending of their positions: 
  // subject can be a UR or a BN and predicate can only be a UR.
  // This method is currently used only used when parsing SPARQL updates.
  // ============================================================
  // Input parameters:
  //          ast                     : the AST atom defining the triple element
  //          allowedPositionTypes    : the array of allowed triple atom types
  //          allowTypes              : flag indicating handling :
  //                                    - true: check against allowed types
  //                                    - false: check against disallowed types
  // ============================================================
  // OUTPUT : 
  // If any violation found : throws a ParseException
  // ****************************************************************************
  private void checkAtomType(ASTTripleAtom ast,
                             int[] allowedPositionTypes,
                             boolean allowTypes) throws ParseException
  {
    // With allowTypes true the atom's type must be in the array; with false it must not be. Either
    // way a violation throws a ParseException that names the atom.
    if ( allowTypes )
    {
      boolean atomTypeFound = false;
      for (int i = 0; i < allowedPositionTypes.length; i++)
      {
	atomTypeFound = atomTypeFound ||
	  ( ast.type == allowedPositionTypes[i] );
      }
      if (!atomTypeFound )
      {
	throw new ParseException("Unexpected element in " +
				    "UPDATE DATA request:" +
				    ast.printSPARQLTextForUpd());
      }
    }
    else
    {
      for (int i = 0; i < allowedPositionTypes.length; i++)
      {
	if ( ast.type == allowedPositionTypes[i] )
	{
	  throw new ParseException("Unexpected element in " +
				      "UPDATE DATA request:" +
				      ast.printSPARQLTextForUpd());
	}
      }
    }
  }


  // ****************************************************************************
  // OPERATION  : checkQuadElement
  // ============================================================
  // Apply rules over the components of a quad (triplesblock + graph name) parsed
  // from an INSERT/DELETE DATA SPARQL statement. An error is thrown if any rule is violated.
  // ============================================================
  // Input parameters:
  //        ast   : the AST triples block node atom to check
  //        pos   : the position of the element within the quad
  //                (1: subject, 2: predicate, 3: object)
  // ============================================================
  // Output : None
  // ****************************************************************************
  private void checkQuadElement(ASTTripleAtom ast, int pos) throws ParseException
  {
     // Positions 0 (graph) and 2 (predicate) must be IRIs, 1 (subject) must be an IRI or blank
     // node, and 3 (object) must not be one of the refused types. Any other position is not
     // checked.
     switch(pos)
    {
      case 0:
      case 2: checkAtomType(ast,PRED_TYPES_ARRAY,true); break;
      case 1: checkAtomType(ast,SUBJ_TYPES_ARRAY,true); break;
      case 3: checkAtomType(ast,OBJ_TYPES_ARRAY,false); break;
    }
  }

  // ****************************************************************************
  // OPERATION  : recordString
  // ============================================================
  // Inserts a string into a given table. The string length shouldn't exceed
  // the maximum supported in the target table column. If it does it is
  // truncated.
  // ============================================================
  // Input parameters:
  //        st             : the string to insert
  //        targTab        : the table to insert the string in (owned by the model owner)
  //        maxAllowedSize : the maximum string length
  // ============================================================
  // Output : None
  // ****************************************************************************
 private void recordString(String st, String targTab, int maxAllowedSize) throws java.sql.SQLException
 {
   // Cuts the text to maxAllowedSize characters, so 4500 characters with a limit of 4000 keeps the
   // first 4000, and then inserts it as one row.
   if(st.length() > maxAllowedSize)
     st = st.substring(0, maxAllowedSize);
   String stmt = "INSERT INTO " + getSanitizedModelOwner() + "." +
     getSanitizedTabName(targTab) + " VALUES(?)";
   java.sql.PreparedStatement ps = null;
   try{
     log("Executing: \n" + stmt,debug);
     ps = conn.prepareStatement(stmt);
     ps.setString(1,st);
     int nup = ps.executeUpdate();
     log("Number of rows affected: " + nup,debug);
   }
   finally{
     try{
       if(ps!=null)ps.close();
     }
     catch(java.sql.SQLException sqe)
     {log("Exception found closing statement:" + sqe.getMessage(),debug);}
   }
 }

  // ****************************************************************************
  // OPERATION  : recordLongString
  // ============================================================
  // Inserts a long string into a given table as a sequence of numbered
  // pieces, each one at most maxAllowedSize characters long.
  // ============================================================
  // Input parameters:
  //        st             : the string to insert
  //        targTab        : the table to insert the string in (owned by the model owner)
  //        maxAllowedSize : the maximum length of a piece
  // ============================================================
  // Output : None
  // ****************************************************************************
  private void recordLongString(String st, String targTab, int maxAllowedSize) throws java.sql.SQLException
  {
    String piece = "";
    String rst = st;
    String tail = "";
    java.sql.PreparedStatement ps = null;
    int pos=0, count = 0;

    try{
      String targTabFQ = getSanitizedModelOwner() + "." +
        getSanitizedTabName(targTab);
      // Stores full pieces while more than maxAllowedSize characters remain, then the tail. With a
      // limit of 4000: 9000 characters give pieces 0 and 1 of 4000 and piece 2 of 1000, and
      // exactly 8000 give pieces 0 and 1.
      while(rst.length() - pos > maxAllowedSize)
	{
	  piece = rst.substring(pos,maxAllowedSize+pos);
	  pos += maxAllowedSize;
	  String cstmt = "INSERT INTO " + targTabFQ + " VALUES(?,?)";
	  log("Executing: \n" + cstmt,debug);
	  ps = conn.prepareStatement(cstmt);
	  ps.setInt(1,count);
	  ps.setString(2,piece);
	  int nup = ps.executeUpdate();
	  log("Number of rows affected: " + nup,debug);
	  count++;
	}
      // Nothing is left over when the length is an exact multiple of maxAllowedSize, because the
      // loop's strict > leaves the last full piece to this branch.
      if(pos<rst.length())
	{
	  tail = rst.substring(pos);
	  String cstmt = "INSERT INTO " + targTabFQ + " VALUES(?,?)";
	  log("Executing: \n" + cstmt,debug);
	  ps = conn.prepareStatement(cstmt);
	  ps.setInt(1,count);
	  ps.setString(2,tail);
	  int nup = ps.executeUpdate();
	  log("Number of rows affected: " + nup,debug);
	}
    } finally{
      try{
	if (ps != null) ps.close();
      }
      catch(java.sql.SQLException sqe)
	{log("Exception found closing statement:"
	     + sqe.getMessage(),debug);}
    }
  }
  // ****************************************************************************
  // OPERATION  : extractTemplateVars
  // ============================================================
  // Extracts all the template variables from a SPARQL update statement (INSERT/DELETE template)
  // Template variables are variables that belong to the INSERT or DELETE template in a
  // MODIFY update operation (and not in the WHERE clause part)
  // ============================================================
  // Input parameters:
  //        stmt     : the parsed statement AST node
  //        hasInsertPattern : flag indicating if variables in object
  //                           position are included (true) or not (false)
  // ============================================================
  // Output : the set of all template variables (variable names)
  // ****************************************************************************
  private java.util.Set<String> extractTemplateVars(Node stmt, boolean hasInsertPattern)
  {
    // Walks the tree with a stack. Inside each INSERT (39) or DELETE (38) clause it collects
    // variable (type 0) names from triple subjects and predicates, from objects only when
    // hasInsertPattern is true, and from graph atoms. Nodes outside those clauses are only
    // traversed.
    log("Extracting template variables: includeObj=[" + hasInsertPattern + "]",debug);
    ASTTripleAtom tp;
    java.util.Set<String> s = new java.util.HashSet<String>(); // Keep template vars unique
    Node cn, ctn; // Current node
    java.util.Stack<Node> wk = new java.util.Stack<Node>();
    wk.push(stmt);
    while(!wk.isEmpty())
      {
	cn = wk.pop();
	log("  Current Node=[" + cn.toString() + "]",debug);
	if(((SimpleNode)cn).id == 39
	   || ((SimpleNode)cn).id == 38)
	  {
	    log("  Found INSERT/DELETE template",debug);
	    java.util.Stack<Node> template = new java.util.Stack<Node>();
	    ASTTripleAtom tp2 =null;
	    template.push(cn);
	    while(!template.isEmpty())
	      {
		ctn = template.pop();
		log("    Current Template Node=[" + ctn.toString() + "]",debug);
		if(((SimpleNode)ctn).id == 47)
		  {
			  // The first three children are the triple pattern elements
			  for(int i = 0 ; i < 3 ; i++)
				{
					// Children 0-2 of a triples block are subject, predicate and object; children
					// from 3 on are chained blocks pushed for later.
					if(((SimpleNode)((SimpleNode)ctn).jjtGetChild(i)).id == 73)
					{
		            	tp2 = (ASTTripleAtom) ctn.jjtGetChild(i);
		            	if(tp2.type == 0)
       			       	{
			       			log("      Found triple pattern template variable=[" + tp2.name + "] position=[" + i +"]",debug);
			       			// Position 2 is the object, so object variables are added only when
			       			// hasInsertPattern is true.
			       			if(i < 2 || hasInsertPattern)
			       			{
			       				log("        Adding triple pattern template variable=[" + tp2.name + "] position=[" + i +"]",debug);
			       				s.add(tp2.name);
			       			}
		        		}	
					}			
				}
				for(int i = 3; i < ctn.jjtGetNumChildren() ; i++)
				{
					template.push(ctn.jjtGetChild(i));
				}
		  }
		else if(((SimpleNode)ctn).id == 73)
		  {
		    tp = (ASTTripleAtom)ctn;
		    if(tp.type == 0)
		      {
			log("      Found graph template variable=[" + tp.name + "]",debug);
			log("        Adding graph template variable=[" + tp.name + "]",debug);
			s.add(tp.name);
		      }
		  }
		else
		  {
		    for(int i = 0 ; i < ctn.jjtGetNumChildren() ; i++)
		      template.push(ctn.jjtGetChild(i));
		  }
	      }
	  }
	else
	  {
	    // Outside a template, children are pushed so templates deeper in the tree are still found.
	    for(int i = 0 ; i < cn.jjtGetNumChildren() ; i++)
	      wk.push(cn.jjtGetChild(i));
	  }
      }
    return s;
  }

  // ****************************************************************************
  // OPERATION  : insertConstVals
  // ============================================================
  // Inserts all of the constants found within the INSERT and/or the DELETE Block
  // of the UPDATE statement.
  // ============================================================
  // Input parameters:
  //        stmt        : the parsed statement AST node
  // ****************************************************************************
  private void insertConstVals(Node stmt)
    throws java.sql.SQLException, RDFException
  {
    // Sends every constant term of the request, except blank nodes, to sdo_rdf.parse_object_node
    // in one batch. Atom types map to parse types: 1 to UR, 2 and 5 to TL, 3 to PL and 4 to PL@.
    // Any other type throws.
    log("Inserting constant values",debug);
    java.sql.CallableStatement ocs = null;
    java.util.Set<ASTTripleAtom> s = extractAllConstants(stmt);
    String type = null;
    java.util.List<java.sql.Clob> csList = new java.util.ArrayList<java.sql.Clob>();
    boolean batchIsLaunched = false;
    try{
      // The three outputs are discarded; the call is made only for its effect in the database. On
      // 19c the network owner and name come first.
      String fmt =
		  (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c))
		  ?   
		  "declare\n"
		  + " dummy1 number;\n"
		  + " dummy2 number;\n"
		  + " dummy3 boolean;\n"
		  + "begin\n"
		  + " mdsys.sdo_rdf.parse_object_node(?,?,?,?,?,?,dummy1,dummy2,dummy3);\n"
		  + "end;"
		  :
		  "declare\n"
		  + " dummy1 number;\n"
		  + " dummy2 number;\n"
		  + " dummy3 boolean;\n"
		  + "begin\n"
		  + " mdsys.sdo_rdf.parse_object_node(?,?,?,?,dummy1,dummy2,dummy3);\n"
		  + "end;"  ;

      // One callable statement is reused, and each term adds one batch entry.
      ocs = conn.prepareCall(fmt);
      int colIndex = 1;

      // Driver deferred insert execution
      for(ASTTripleAtom tp : s)
      {
    	// The bind index restarts for every term, because the parameters are set again for each
    	// batch entry.
    	colIndex = 1; 
	switch(tp.type)
	  {
	  case 1: type = "UR"; break;
	  case 2: type = "TL"; break;
	  case 3: type = "PL"; break;
	  case 4: type="PL@"; break;
	  case 5: type = "TL"; break;
	  // Blank nodes (type 11) are skipped without a batch entry.
	  case 11: continue; // blank nodes are skipped
	  default: throw new 
                  RDFException("Unknown "
			       + "value_type found in update statement");
	  }
	
	if(ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c)){
    	ocs.setString(colIndex++, getNetworkOwnerOrNull(ctx.clnNetworkOwner));
    	ocs.setString(colIndex++, getNetworkNameOrNull(ctx.clnNetworkName));
    }
	
	// Terms longer than the network string size are bound as a temporary CLOB and given a long
	// parse type: TL becomes TLL, PL becomes PLL and PL@ becomes PLL@. An IRI becomes UK.
	if (QueryUtils.computeConstTermLen(tp.name, tp.litLang, tp.litType) > 
	    ctx.networkMaxStringSize) 
	  {
	    Clob bigClob = CLOB.createTemporary(conn, false, CLOB.DURATION_SESSION);
	    bigClob.setString(1L, tp.name);
	    ocs.setClob(colIndex++, bigClob);
        switch(tp.type)
    	{
    	case 2: type = "TLL"; break;
    	case 3: type = "PLL"; break;
    	case 4: type="PLL@"; break;
    	case 5: type = "TLL"; break;
    	default: type="UK"; break;
    	}
		csList.add(bigClob);
	  }
	else ocs.setString(colIndex++, tp.name);

	// The SKIP_NORM text is appended to the parse type rather than passed as a separate argument.
	if(ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_20c))
		  type+= " SKIP_NORM=T ";
	
	ocs.setString(colIndex++, tp.litType);
	ocs.setString(colIndex++, tp.litLang);
	ocs.setString(colIndex++, type);

        String dbgStr = tp.name;
	if(dbgStr.length()<=500)
	  log("Inserting value=[" + ctx.clnNetworkOwner + "][" + ctx.clnNetworkName + "][" + tp.name+"]["+tp.litType+"]["+tp.litLang+"]["+type+"]",debug);
	else
	  log("Inserting value=[" + ctx.clnNetworkOwner + "][" + ctx.clnNetworkName + "][" + dbgStr.substring(0,20)+"...]["+tp.litType+"]["+tp.litLang+"]["+type+"]",debug);
	ocs.addBatch();
	batchIsLaunched = true;
      }// For inserts
     	// The batch runs only if some term was added, so a request that has only variables and
     	// blank nodes makes no call.
     	if(batchIsLaunched){	
     		ocs.executeBatch();
     		cleanupClobs(csList);	
     	}
 
    
    }// try
    finally{
      try{
	if(ocs!=null)ocs.close();
      }
      catch(java.sql.SQLException sqe){
	log("Exception found closing ocs:" + sqe.getMessage(),debug);
      }
      
      cleanupClobs(csList); // Also released here when an SQL error occurs
    }

  }

  // ****************************************************************************
  // OPERATION  : extractAllConstants
  // ============================================================
  // Extracts all the constant terms from a SPARQL update statement
  // ============================================================
  // Input parameters:
  //        stmt  : the parsed SPARQL update statement (AST)
  // ============================================================
  // Output : 
  //        The set of all matching constant terms coded as a 
  //        ASTTripleAtom node.
  // ****************************************************************************
  private java.util.Set<ASTTripleAtom> extractAllConstants(Node stmt)
  {
    // Collects every non-variable atom (id 73, type other than 0) in the tree, plus the WITH,
    // USING and USING NAMED graphs of MODIFY nodes as IRI atoms.
    log("Extracting template constants",debug);
    ASTTripleAtom tp;
    java.util.Set<ASTTripleAtom> s = new java.util.HashSet<ASTTripleAtom>(); // Keep template constants unique
    Node cn; // Current node
    java.util.Stack<Node> wk = new java.util.Stack<Node>();

    wk.push(stmt);
    while(!wk.isEmpty())
      {
	cn = wk.pop();
        log("    Current Template Node=[" + cn.toString() + "]",debug);
	// INSERT DATA (34) and DELETE DATA (35) subtrees are skipped entirely; their terms go straight
	// to the triple constructor or to res2vid.
	if(((SimpleNode)cn).id == 73)
	  {
	    tp = (ASTTripleAtom) cn;
	    if(tp.type != 0)
	      {
		log("      Found template constant=[" + tp.name + "]",debug);
		s.add(tp);
	      }
	  }
	else if(((SimpleNode)cn).id == 34 ||
		((SimpleNode)cn).id == 35)
	  continue;// We pick up graphs from the query block constructor
	else
	  {
	    // MODIFY dataset graphs are strings, not atoms, so they are turned into IRI atoms to be
	    // registered as well.
	    if(((SimpleNode)cn).id == 37)
	      {
		SparqlSourceDescriptor srcDesc = ((ASTTopLevelQueryNode)cn).getsourceDesc();
		if(srcDesc.getWithGraph() != null)
		  {
		    log("      Found template constant=[" + srcDesc.getWithGraph() + "]",debug);
		    s.add(uriToTripleAtom(srcDesc.getWithGraph()));
		  }
		for(String st : srcDesc.getDefaultGraphs()) 
		  {
		    log("      Found template constant=[" + st + "]",debug);
		    s.add(uriToTripleAtom(st));
		  }
		for(String st : srcDesc.getNamedGraphs())
		  {
		    log("      Found template constant=[" + st + "]",debug);
		    s.add(uriToTripleAtom(st));
		  }	    
	      }
	    for(int i = 0 ; i < cn.jjtGetNumChildren() ; i++)
	      wk.push(cn.jjtGetChild(i));
	  }
      }
    return s;
  }

  private ASTTripleAtom uriToTripleAtom(String uri)
  {
    // Makes an IRI atom (type 1) from a graph name, with its angle brackets removed by
    // QueryUtils.unwrapUri.
    ASTTripleAtom s = new ASTTripleAtom(73);
    s.type = 1;
    s.name = QueryUtils.unwrapUri(uri);
    return s;
  }

  // ****************************************************************************
  // OPERATION  : isMissingTabsException
  // ============================================================
  // Checks if the SQL exception is expressing a missing table or view.
  // ============================================================
  // Input parameters:
  //          sqe  : the SQL exception
  // ============================================================
  // Output : true if the table or view does not exist, false otherwise
  // ****************************************************************************
  private boolean isMissingTabsException(java.sql.SQLException sqe)
  {
     // Matches by error code first, then by the message text for drivers that report another code.
     if (sqe.getErrorCode() == 942)
	return true;
    else if (sqe.getMessage().contains("ORA-00942"))
      return true;
    else
      return false;
  }


  // ****************************************************************************
  // OPERATION  : hasIllegalChar 
  // ============================================================
  // Check if the given SPARQL Update statement does contain unescaped 
  // Unicode characters. 
  // ============================================================
  // Input parameters:
  //          stmt   : the SPARQL Update statement
  // ============================================================
  // Output : 
  //          The index of the first unescaped Unicode character found
  //          within the input string, -1 if not unescaped Unicode 
  //          characters are found.
  // ****************************************************************************
  private int hasIllegalChar(String stmt){
    if(stmt!=null)
      for(int i = 0 ; i<stmt.length()  ; i++){
	if(stmt.codePointAt(i) > 0x007f){
	  return i;
	}
      }
    return -1;
  }


  // ****************************************************************************
  // OPERATION  : checkForUnescapedChars 
  // ============================================================
  // Check if the given SPARQL Update statement does contain unescaped Unicode 
  // characters. 
  // ============================================================
  // Input parameters:
  //          sparqlStmt   : the SPARQL Update statement
  // ============================================================
  // Output : None
  // throws RDFException if Unicode characters are found, nothing otherwise 
  // ****************************************************************************
  private void checkForUnescapedChars(String sparqlStmt)
    throws RDFException
  {
    // Throws with the offending character when the raw request holds any non-ASCII character.
    log("Checking for unescaped Unicode or special characters",debug);
    int ucidx = hasIllegalChar(sparqlStmt);
    if(ucidx> -1)
      throw new RDFException("Unescaped special character or Unicode character: " 
							    + sparqlStmt.charAt(ucidx));
  }

  // ****************************************************************************
  // OPERATION  : buildBindVarLog
  // ============================================================
  // Build a printable (for logging) representation of a set of bind values
  // ============================================================
  // Input parameters:
  //          ab  : the set of bind values
  // ============================================================
  // Output : A string containing the printable representation of the bind values
  // ****************************************************************************
  private String buildBindVarLog(String[] ab){
    // Formats bind values for logs, e.g. {"a","b"} gives "\nBind Vals=[a]\n          [b]"; a null
    // value prints as [null].
    StringBuffer ret = new StringBuffer("\n");
    ret.append("Bind Vals=");
    for(int i=0 ; i < ab.length ; i++)
      {
	if(i>0)
	  ret.append("\n          ");
	ret.append("[").append(ab[i]).append("]");
      }
    return ret.toString();
  }


  // ****************************************************************************
  // OPERATION  : getSQLSelectHint
  // ============================================================
  // Builds the hint for a SELECT statement based on the parallel and ods flags set
  // for the current Update operation (session).
  // ============================================================
  // ============================================================
  // OUTPUT : The generated hint 
  // ****************************************************************************
  private String getSQLSelectHint()
  {
    String txt = "";
    if(parallel || ods)
      {
	txt += " /*+";
	if(parallel)
	  {
	    txt +=" PARALLEL";
	    if(dop > 0)
	      txt +="(" + Integer.toString(dop) + ")";
	  }
	if(ods_level > 0)
	  txt += " DYNAMIC_SAMPLING(" + Integer.toString(ods_level) + ")";
	txt += " */ ";
      }
    return txt;
  }


  // ****************************************************************************
  // OPERATION  : getSQLInsertHint
  // ============================================================
  // Builds the hint for an INSERT statement based on the append and parallel
  // flags set for the current update (session). 
  // ============================================================
  // ============================================================
  // OUTPUT : The generated hint if needed. 
  // ****************************************************************************
  private String getSQLInsertHint()
  {
    String txt = "";
    if(safeForHints)
      {
        if(append || parallel)
	  {
	    txt+=" /*+";
	    if(append)
	      txt += " APPEND";
	    if(parallel)
	      {
		txt +=" ENABLE_PARALLEL_DML PARALLEL";
		if(dop > 0)
		  txt +="(" + Integer.toString(dop) + ")"; 
	      }
	    txt +=" */ ";
	  }
      }
    return txt;
  }

  // ****************************************************************************
  // OPERATION  : getTripleConstructorFlag
  // ============================================================
  // Computes the value to be used by the Triple constructor for the STORAGE_FLAG
  // object attribute. Returned value depends on the network storage form.
  // ============================================================
  // ============================================================
  // OUTPUT : The in-line Triple constructor for the STORAGE_FLAG. 
  // ****************************************************************************
  private String getTripleConstructorFlag()
  {
    // The triple constructor's storage flag is written inline as to_number(3) on UNESC networks
    // and to_number(5) otherwise.
    String fl = "to_number(0)";
    if(this.ctx.networkStorageForm.equals("UNESC"))
      fl = "to_number(3)";
    else
      fl = "to_number(5)";
    return fl;
  }
  /**
   * Result of graph resolution: default and named graph ids in input order, default model names
   * and ids, and the flag that buildSQLfromSPARQL folds into its options. dump prints only the
   * arrays that are not null.
   */
  private static class GraphsInfo
  {
    public long[] dgids = null;
    public long[] ngids = null;
    public String[] dmodels = null;
    public long[] dmids = null;
    public int flag = 0;

    public String dump()
    {
      StringBuffer sb = new StringBuffer("");
      sb.append("Default GIDs: ");
      if (dgids != null)
	oracle.spatial.rdf.server.UpdateEngine.dumpArray(dgids, sb);
      sb.append("\n");
      sb.append("Named GIDs: ");
      if (ngids != null)
	oracle.spatial.rdf.server.UpdateEngine.dumpArray(ngids, sb);
      sb.append("\n");
      sb.append("Default Models: ");
      if (dmodels != null)
	  oracle.spatial.rdf.server.UpdateEngine.dumpArray(dmodels, sb);
      sb.append("\n");
      sb.append("Default Model IDs: ");
      if (dmids != null)
	oracle.spatial.rdf.server.UpdateEngine.dumpArray(dmids, sb);
      sb.append("\n");
      sb.append("flag: ["+flag+"]");
      return sb.toString();
    }
  }

  /**
   * The triple column is TRIPLE when no application table is given, and appColName otherwise,
   * enquoted.
   */
  private String getSanitizedAppColName() throws java.sql.SQLException
  {
    return QueryUtils.enquoteNameSQLName((appTabName == null ? "TRIPLE" 
					  : appColName));
  }

  private String getSanitizedModelOwner() throws java.sql.SQLException
  {
    return QueryUtils.enquoteNameSQLName(modelOwner);
  }

  /**
   * The owner is the network owner when there is no application table, and the model owner
   * otherwise.
   */
  private String getSanitizedAppTabOwner() throws java.sql.SQLException
  {
    return QueryUtils.enquoteNameSQLName((appTabName == null ? ctx.clnNetworkOwner : 
				       modelOwner));
  }

  /**
   * Without an application table, the name is the network name followed by #RDFT_ and the model
   * name, passed through getSanitizedTabName.
   */
  private String getSanitizedAppTabName() throws java.sql.SQLException
  {
    return getSanitizedTabName((appTabName == null ? (ctx.clnNetworkName + 
					    "#RDFT_" + applyModel) : 
             appTabName));
  }

  private String getSanitizedTabName(String tabName) throws java.sql.SQLException
  {
    return QueryUtils.enquoteNameSQLName(tabName);
  }

  // Builds an INDEX hint: the configured application index if any, otherwise
  // (when allowed) one of the network link indexes selected by idxKind.
  private String getSanitizedAppIdxHint(int idxKind, boolean allowNetworkIdx) throws java.sql.SQLException
  {
    // An APP_TAB_IDX index is always hinted when given. Otherwise, for non-MDSYS networks with
    // SCH_PVT_IDX on and the caller allowing it, kind 0 hints the network's #RDF_LNK_PCSGM_IDX and
    // kind 1 its #RDF_LNK_H_IDX. Any other case returns an empty string.
    String hint = "";
    if(appIdxName.length() > 0)
      {
	String idx = QueryUtils.enquoteNameSQLName(appIdxName);
	hint = " /*+ INDEX(s " + idx + ") */ ";
      }
    else if(useIdxForSchPvt && allowNetworkIdx && !ctx.clnNetworkOwner.equals("\"MDSYS\""))
      {
	String idx = null;
	// The network index name is built from the network name and checked with simpleSQLName, up to
	// 128 characters.
	if(idxKind == 0)
	  idx = QueryUtils.simpleSQLName(ctx.clnNetworkName + "#RDF_LNK_PCSGM_IDX", 128);
	else if(idxKind == 1)
	  idx = QueryUtils.simpleSQLName(ctx.clnNetworkName + "#RDF_LNK_H_IDX", 128);
	if(idx != null)
	  hint = " /*+ INDEX(s " + idx + ") */ ";
      }
    return hint;
  }

  private String getSanitizedLiteral(String literal) throws java.sql.SQLException
  {
    return QueryUtils.enquoteLiteral(literal);
  }

  /**
   * Adds COMPRESS only when QueryUtils.isEnterpriseEditionDB reports true; otherwise it returns a
   * single space.
   */
  private String getCompressClause() throws java.sql.SQLException
  {
    String compClause = " ";
    if(QueryUtils.isEnterpriseEditionDB(conn))
      compClause = " COMPRESS";
    return compClause;
  }

  /**
   * Every table this class creates is made NOLOGGING.
   */
  private String getNoLoggingClause()
  {
    return " NOLOGGING";
  }

  /**
   * Returns " PARALLEL" for CREATE TABLE when the PARALLEL option is on, with no degree.
   */
  private String getParallelClause()
  {
    String parClause = "";
    if(parallel)
      parClause = " PARALLEL";
    return parClause;
  }
}
