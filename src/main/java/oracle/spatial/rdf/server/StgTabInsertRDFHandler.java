package oracle.spatial.rdf.server;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import oracle.spatial.rdf.server.parser.QuadHandler;
import oracle.sql.CLOB;

/**
 * Quad handler that batch-inserts quads into staging tables. Objects that
 * fit the VARCHAR object column go to the VARCHAR staging table; longer
 * objects go to the CLOB staging table, if one is configured.
 */
public class StgTabInsertRDFHandler
  implements QuadHandler
{
  private String stabOwner;             // Owner of the staging table to insert to
  private String vcStabName;            // Name of the staging table for VARCHAR values
  private String clobStabName;          // Name of the staging table for CLOB values
  private int    stabObjColSize;        // Size of VARCHAR column in staging table
  private String destGraph;             // Target graph name for insert 
  // Use static connection so it is shared across instances
  private static
    Connection sConn;                   // Connection to use for database interaction
  private Connection conn;
  private PreparedStatement vcPs;       // Prepared statement for VARCHAR inserts
  private PreparedStatement clobPs;     // Prepared statement for Clob inserts
  private List<Clob> clobs = null;      // Store Clobs created in batch for later cleanup
  private static final int DEFAULT_BATCH_SIZE = 10000; // Size of batch before executing
  private int    quadsInBatch;          // Number of quads in the prepared statement
  private int    numVc;                 // Number of quads in the VC prepared statement
  private int    numClob;               // Number of quads in the Clob prepared statement
  private String options;               // Passed in options
  private boolean tripleOnly;   // Triple-only flag
  private static final String TRIPLE_ONLY_FLAG = "TRIPLE_ONLY=T";
  private boolean debug;                // Debug mode flag
  private static final String DEBUG_FLAG = "DEBUG=T";

  private static DateFormat dateFormat =
    new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

  /**
   * When conn is null, the shared static server-side connection is used instead, so every such
   * handler works in the same session and transaction. Options are only parsed later, in init().
   */
  public StgTabInsertRDFHandler(String stabOwner, 
                                String vcStabName, 
                                String clobStabName,
                                String destGraph,
                                Connection conn,
                                String options)
    throws SQLException
  {
    this.stabOwner = stabOwner;
    this.vcStabName = vcStabName;
    this.clobStabName = clobStabName;
    this.destGraph = destGraph;
    if (conn == null)
      this.conn = getConnection();
    else
      this.conn = conn;
    this.options = options;
  }

  /**
   * Must run before processQuad. Options are read first because triple-only mode drops the graph
   * column and its fourth bind parameter from both inserts. On failure both statements are closed.
   */
  public void init() throws RDFException
  { /* Create the prepared statements for the staging tables */
    try
    { // Set options
      setOptions();

      String sgPattern = "";

      // Construct vc insert statement
      String ownerName = QueryUtils.enquoteNameSQLName(this.stabOwner);
      String vcTableName = QueryUtils.enquoteNameSQLName(this.vcStabName);
      String clobTableName = "";
      if (this.clobStabName != null)
        clobTableName = QueryUtils.enquoteNameSQLName(this.clobStabName);
      // Determine the size of the VARCHAR object column
      setObjColSize();
      // The object column size is already set here, so processQuad can route each object by
      // length.
      String vcInsertSql = null;
      if (this.tripleOnly)
        vcInsertSql = 
          "INSERT " + sgPattern + "/*+ APPEND */ INTO " + ownerName + "." + vcTableName + "(RDF$STC_SUB, RDF$STC_PRED, RDF$STC_OBJ)" +
          " VALUES (?,?,?)";
      else
        vcInsertSql = 
          "INSERT " + sgPattern + "/*+ APPEND */ INTO " + ownerName + "." + vcTableName + "(RDF$STC_SUB, RDF$STC_PRED, RDF$STC_OBJ, RDF$STC_GRAPH)" +
          " VALUES (?,?,?,?)";
      
      log("VC insert statement:\n" + vcInsertSql, this.debug);
      this.vcPs = this.conn.prepareStatement(vcInsertSql);      

      // If configured for Clobs, construct the insert statement for Clob table
      if (this.clobStabName != null) 
      { // Construct clob insert statement
        String clobInsertSql = null;
        if (this.tripleOnly)
          clobInsertSql = 
            "INSERT " + sgPattern + "/*+ APPEND */ INTO " + ownerName + "." + clobTableName + "(RDF$STC_SUB, RDF$STC_PRED, RDF$STC_OBJ)" +
            " VALUES (?,?,?)";
        else
          clobInsertSql = 
            "INSERT " + sgPattern + "/*+ APPEND */ INTO " + ownerName + "." + clobTableName + "(RDF$STC_SUB, RDF$STC_PRED, RDF$STC_OBJ, RDF$STC_GRAPH)" +
            " VALUES (?,?,?,?)";
        log("CLOB insert statement:\n" + clobInsertSql, this.debug);
        this.clobPs = this.conn.prepareStatement(clobInsertSql);
      }
      else
        log("CLOB staging table is null ... skipping CLOB support", this.debug);

      // Init quads in batch count
      quadsInBatch = 0;
      this.numVc = 0;
      this.numClob = 0;
      // Init list of clobs to clean
      clobs = new ArrayList<Clob>();
    }
    catch (SQLException e)
    { // Close prepared statement
      this.closePreparedStatement();
      throw new RDFException("Exception initializing quad handler:" + e.getMessage(), e);
    }
  }

  /**
   * Any SQL or RDF failure closes both prepared statements, so no further quads can be added until
   * init() runs again. A non-null destGraph replaces the quad's own graph.
   */
  public void processQuad(String s, String p, String o, String g) throws RDFException
  {
    try
    {  // Check that g is null in triple only mode
      if (g != null && this.tripleOnly)
        throw new RDFException("Encountered quad GRAPH " + g + " { " + s + " " + p + " " + o + " . } in triple-only mode");
      String targetGraph = null;
      if (this.destGraph == null)
        targetGraph = g;
      else
        targetGraph = this.destGraph;
        
      // Get length of object
      int olen = o.length();
      if (this.debug) 
        log("Adding quad to batch:[" + targetGraph + "," + s + "," + p + "," + o + "]", this.debug);

      // Equal length still fits: with size 4000, a 4000-char object goes to VARCHAR and a
      // 4001-char one to CLOB.
      if (olen <= this.stabObjColSize)
      { // Set values
        this.vcPs.setString(1, s);
        this.vcPs.setString(2, p);
        this.vcPs.setString(3, o);
        if (!this.tripleOnly)
          this.vcPs.setString(4, targetGraph);
        this.vcPs.addBatch();
        this.quadsInBatch++;
        this.numVc++;
      }
      else if (this.clobStabName != null)
      { // Set values in clob pstmt
        this.clobPs.setString(1, s);
        this.clobPs.setString(2, p);
        // Create a clob for the object
        boolean cache = false;
        Clob o1 = null;
        // The temporary CLOB is kept in clobs and freed only after the batch executes, because the
        // pending batch still refers to it.
        o1 = CLOB.createTemporary(this.conn, cache, CLOB.DURATION_SESSION);
        o1.setString(1, o);
        this.clobPs.setClob(3, o1);
        this.clobs.add(o1);
        if (!this.tripleOnly)
          this.clobPs.setString(4, targetGraph);
        this.clobPs.addBatch();
        // The threshold counts both statements together: 6000 VARCHAR plus 4000 CLOB quads trigger
        // execution.
        this.quadsInBatch++;
        this.numClob++;
      }
      else
      { // Throw exception
        throw new RDFException("Triple object exceeds " + this.stabObjColSize + " bytes");
      }
      // Execute the batch if hit batch size
      if (this.quadsInBatch >= DEFAULT_BATCH_SIZE)
        executeAndClean();
    }
    catch (SQLException e)
    { // Close prepared statement
      this.closePreparedStatement();
      throw new RDFException("Exception processing quad:" + e.getMessage(), e);
    }
    catch (RDFException e)
    { // Close prepared statement
      this.closePreparedStatement();
      throw e;
    }
  }

  /**
   * Statements are closed even on success, so the handler needs init() again before further use.
   */
  public void commit() throws RDFException
  {
    try
    {  // Execute current batch if not empty
      if (this.quadsInBatch > 0)
        executeAndClean();
      // Commit
      log("Committing inserts", this.debug);
      this.conn.commit();
    }
    catch (SQLException e)
    {
      throw new RDFException("Exception during commit:" + e.getMessage(), e);
    }
    finally
    { // Close prepared statement
      this.closePreparedStatement();
    }
  }

  /**
   * Case-insensitive substring match: "debug=t" enables debug mode. Null options leave both flags
   * false.
   */
  private void setOptions()
  {
    String opt = "";
    if (this.options != null)
      opt = this.options.toUpperCase();
    // Check for debug mode
    this.debug = false;
    if (opt.contains(DEBUG_FLAG))
      this.debug = true;
    // Check for triple-only mode
    this.tripleOnly = false;
    if (opt.contains(TRIPLE_ONLY_FLAG))
      this.tripleOnly = true;
  }

  /**
   * The connection is cached in a static field shared by all instances and is never closed here.
   */
  private Connection getConnection() throws SQLException
  {
    if (this.sConn == null)
      this.sConn = DriverManager.getConnection("jdbc:oracle:kprb:");
    return this.sConn;
  }

  /**
   * VARCHAR rows run before CLOB rows, and each batch is committed, so earlier batches stay stored
   * if a later one fails. Counters reset and CLOBs are freed even when execution throws.
   */
  private void executeAndClean() throws SQLException
  {
    try
    { // Execute batch
      log("Executing batch of size " + this.quadsInBatch, this.debug);
      log("Num VC=[" + this.numVc + "] Num Clob=[" + this.numClob + "]", this.debug);
      if (this.numVc > 0)
      { // Execute VC prepared statement
        log("Executing VC batch of size " + this.numVc, this.debug);
        this.vcPs.executeBatch();
      }
      if (this.numClob > 0)
      { // Execute Clob Prepared statement
        log("Executing Clob batch of size " + this.numClob, this.debug);
        this.clobPs.executeBatch();
      }
      // Commit after each batch
      log("Committing batch", this.debug);
      this.conn.commit();
    }
    finally
    { // Clean up
      this.quadsInBatch = 0;
      this.numVc = 0;
      this.numClob = 0;
      cleanupClobs();
    }
  }

  // Determine the size of the O column in the staging table
  private void setObjColSize()
  {
    // 4000 stays in force when the query fails or finds no row. The lookup matches owner and table
    // names exactly as passed, unquoted, so they must be in the case stored in the dictionary.
    this.stabObjColSize = 4000;
    PreparedStatement objStmt = null;
    ResultSet objRS = null;
    try
    {  // Create statement for checking VC column size
      StringBuffer sb = new StringBuffer();
      sb.append("SELECT char_length FROM SYS.ALL_TAB_COLUMNS ");
      sb.append("WHERE table_name = ? AND column_name = ? AND owner = ?");
      objStmt = this.conn.prepareStatement(sb.toString());
      objStmt.setString(1, this.vcStabName);
      objStmt.setString(2, "RDF$STC_OBJ");
      objStmt.setString(3, this.stabOwner);
      objRS = objStmt.executeQuery();
      if (objRS.next())
        this.stabObjColSize = objRS.getInt(1);
    }
    catch (SQLException e)
    {
      log("Exception found retrieving staging table object column size:\n" + e.getMessage(), this.debug);
    }
    finally
    { // Close the ResultSet
      if (objRS != null)
      {
        try
        {
          objRS.close();
        }
        catch (SQLException e1)
        { 
          log("Exception found closing ResultSet: " + e1.getMessage(), this.debug);
        }
      }
      // Close the prepared statement
      if (objStmt != null)
      {
        try
        {
          objStmt.close();
        }
        catch (SQLException e1)
        { 
          log("Exception found closing PreparedStatement: " + e1.getMessage(), this.debug);
        }
      }
    }
  }

  private void cleanupClobs()
  { // Close the list of clobs created
    if (this.clobs != null)
    { // Loop through Clobs and free 
      Iterator<Clob> iter = clobs.iterator();
      while (iter.hasNext())
      {
        Clob c = (Clob)iter.next();
        // Each free is tried separately, so one failure does not stop the rest from being freed.
        try
        {
          if (c != null)
            c.free();
        }
        catch (SQLException e)
        { // Exception freeing Clob
          log("Exception found cleaning clob:" + e.getMessage(), this.debug);
        }
      }
      // Clear the collection
      clobs.clear();
    }
  }

  private void closePreparedStatement()
  { // Close the prepared statement
    // Each statement is closed in its own try, so a failure on one still closes the other.
    try
    {
      if (this.vcPs != null)
        this.vcPs.close();
    }
    catch (SQLException err)
    { 
      log("Exception found closing VC prepared statement:" + err.getMessage(), this.debug);
    }
    // Close clob prepared statement
    try
    {
      if (this.clobPs != null)
        this.clobPs.close();
    }
    catch (SQLException err)
    { 
      log("Exception found closing Clob prepared statement:" + err.getMessage(), this.debug);
    }
  }
  
  // Method for writing messages if debug flag is set
  private static void log(String msg, boolean logMsg)
  {
    if (logMsg)
    {
      String dateStr = null;
      // The shared SimpleDateFormat is not thread-safe, hence the lock around format.
      synchronized (dateFormat)
      {
        dateStr = 
          dateFormat.format(Calendar.getInstance().getTime());
      }
      QueryUtils.log("LOAD_TTL [" + dateStr + "]: " + msg + "\n");
    }
  }
}
