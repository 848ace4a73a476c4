package oracle.spatial.rdf.server;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import oracle.spatial.rdf.server.parser.QuadHandler;
import oracle.sql.CLOB;

/**
 * QuadHandler for inserting RDF triples into a model.
 * 
 */
public class InsertRDFHandler implements QuadHandler {
  /** Model owner */
  private String modelOwner;
  /** Model name */
  private String modelName;
  /** Table name */
  private String tableName;
  /** Column name */
  private String columnName;
  /** Destination graph.  If null, the graph names in the file are used */
  private String destGraph;
  /** Connection to use */
  private static Connection sConn;
  private Connection conn;
  /** Prepared statement to use in batching */
  private PreparedStatement ps;
  /** List of clobs for temporary pieces that have to be freed */
  private List<Clob> clobs = null;
  /** Batch size of inserts */
  private static final int DEFAULT_BATCH_SIZE = 500;
  private int quadsInBatch;
  /** Options string */
  private String options;
  private boolean debug;
  private static final String DEBUG_FLAG = "DEBUG=T";
  /** Date format */
  private static DateFormat dateFormat =
      new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

  /**
   * Constructor
   * @param modelOwner Owner of the model
   * @param modelName Name of the model
   * @param tableName Table for the model
   * @param columnName Column for the model
   * @param destGraph Optional graph to insert all triples into
   * @param conn Connection to use
   * @param options Load options
   * @throws SQLException Exception thrown
   */
  public
  InsertRDFHandler(String modelOwner, String modelName, String tableName,
                   String columnName, String destGraph, Connection conn,
                   String options)
    throws SQLException
  {
    this.modelOwner = modelOwner;
    this.modelName = modelName;
    this.tableName = tableName;
    this.columnName = columnName;
    this.destGraph = destGraph;
    if (conn == null) {
      this.conn = getConnection();
    }
    else {
      this.conn = conn;
    }
    this.options = options;
  }
  
  @Override
  public void
  init()
    throws RDFException
  {
    try {
      setOptions();
      String owner, table, column;
      owner = QueryUtils.enquoteNameSQLName(modelOwner);
      table = QueryUtils.enquoteNameSQLName(tableName);
      column = QueryUtils.enquoteNameSQLName(columnName);
      String sql =
          "INSERT INTO " + owner + "." + table + "(" + column +
          ") VALUES (sdo_rdf_triple_s(?,?,?,?))";
      log("Insert statement:\n" + sql, debug);
      ps = conn.prepareStatement(sql);
      quadsInBatch = 0;
      clobs = new ArrayList<Clob>();
    }
    catch (SQLException e)
    {
      throw new
        RDFException("Exception initializing quad handler:" + e.getMessage(),
                     e);
    }
  }

  @Override
  public void
  processQuad(String s, String p, String o, String c)
    throws RDFException
  {
    try {
      String graph = modelName;
      if (destGraph != null) {
        // destGraph takes precedence over the graph in the quad; the result is always
        // "<model>:<graph>", or just the model when neither is given.
        graph = graph + ":" + destGraph;
      }
      else if (c != null) {
        graph = graph + ":" + c;
      }
      log("Adding quad to batch:[" + graph + "," + s + "," + p + "," + o + "]",
          debug);
      ps.setString(1, graph);
      ps.setString(2, s);
      ps.setString(3, p);
      // Handle longer strings with clob
      if (o.length() <= 4000) {
        ps.setString(4, o);
      }
      else {
        Clob clob = CLOB.createTemporary(conn, false, 10);
        clob.setString(1, o);
        ps.setClob(4, clob);
        clobs.add(clob);
      }
      ps.addBatch();
      quadsInBatch++;
      // A full batch of 500 is executed at once; the remainder is flushed in commit.
      if (quadsInBatch == DEFAULT_BATCH_SIZE) {
        executeAndClean();
      }
    }
    catch (SQLException e)
    {
      // On failure the statement is closed, so this handler cannot process any further quads.
      closePreparedStatement();
      throw new
        RDFException("Exception processing quad:" + e.getMessage(), e);
    }
  }

  @Override
  public void
  commit()
    throws RDFException
  {
    try {
      // Do any remaining batch updates
      if (quadsInBatch > 0) {
        executeAndClean();
      }
      log("Committing inserts", debug);
      conn.commit();
    }
    catch (SQLException e)
    {
      throw new
        RDFException("Exception during commit:" + e.getMessage(), e);
    }
    finally {
      closePreparedStatement();
    }
  }
  
  /** 
   * Look for the debug option and set the corresponding boolean.
   */
  private void
  setOptions()
  {
    String[] opts = new String[] {""};
    if (options != null) {
      opts[0] = options.toUpperCase();
    }
    debug = false;
    // A substring match is used, so "DEBUG=T" anywhere in the upper-cased options turns debug on.
    if (opts[0].contains(DEBUG_FLAG)) {
      debug = true;
    }
  }
  
  /**
   * Get database connection 
   * @return Connection to use
   * @throws SQLException Exception thrown
   */
  private Connection
  getConnection()
  throws SQLException
  {
    if (sConn == null) {
    	// A single connection is shared across all handlers that are not given one and is never
    	// closed here.
    	sConn = DriverManager.getConnection("jdbc:oracle:kprb:");
    }
    return sConn;
  }
  
  /**
   * Execute the batch and clean up any possible clobs.
   */
  private void
  executeAndClean()
    throws SQLException
  {
    try {
      log("Executing batch of size " + quadsInBatch, debug);
      ps.executeBatch();
    }
    finally {
      // The counter is reset and the CLOBs freed even when the batch fails, so they are never
      // freed twice or left to leak.
      quadsInBatch = 0;
      cleanupClobs();
    }
  }
  
  /** 
   * Free any of the temporary clobs.
   * This method swallows any exceptions, logging them in debug mode.
   */
  private void
  cleanupClobs()
  {
    if (clobs != null) {
      for (Clob clob : clobs) {
        try {
          if (clob != null) {
            clob.free();
          }
        } catch (SQLException e) {
          log("Exception found cleaning clob:" + e.getMessage(), debug);
        }
      }
      clobs.clear();
    }
  }
  
  private void
  closePreparedStatement()
  {
    try {
      if (ps != null) {
        ps.close();
      }
        }
    catch (SQLException e)
    {
    	log("Exception found closing prepared statement:" + e.getMessage(), debug);
    }
  }

  /**
   * Output the message with timestamp to the log.
   * 
   * @param msg Message to log
   * @param debug Only log when true
   */
  private static void
  log(String msg, boolean debug)
  {
    if (debug) {
      String dateStr = null;
      // SimpleDateFormat is not thread-safe, and this shared static instance must be locked before
      // use.
      synchronized (dateFormat) {
        dateStr = dateFormat.format(Calendar.getInstance().getTime());
      }
      QueryUtils.log("LOAD_TTL [" + dateStr + "]: " + msg + "\n");
    }
  }
}
