package oracle.spatial.rdf.server;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.Observer;
import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSelectDescriptor;
import oracle.spatial.rdf.server.parser.sparql.SparqlSourceDescriptor;

/*
* This class does the following:
* 1. Processes SPARQL and generates SQL for a WHERE clause of either a delete or an insert operation
* 2  Executes the above SQL and gathers the resulting triples
* 3  Given the above results and triples to be inserted and/or deleted,
*         inserts and/or deletes them
*/

public class UpdateEngine {

  private Connection conn;
  private String[] matchModels;
  private String precompIdx;
  private long precompIdxId;
  private String matchIndexStatus;
  private String vmViewName;
  private long applyModelId;
  private SQLGenContext ctx;
  private String insertTabName = "RDF_UPD_INS$";
  private String deleteTabName = "RDF_UPD_DEL$";
  private List<String> transientTables;
  private String rdfTablespace;
  private String currentUser;
  private String networkOwner;
  private boolean debug = false;
  private boolean recordInserts = false;
  private boolean clobSupport = false;
  private boolean safeForHints = false;
 // ResultSets and Statements by query type  
  ResultSet insertRS = null;
  ResultSet deleteRS = null;
  Statement delStmt = null;
  Statement insStmt = null;

  private boolean projExact = false;
  private boolean externalConn = false;
  
  /*
   * Convenience method. Returns network owner if it is non-null and is not "MDSYS", or a zero-length string, null otherwise
   */
  private static String getNetworkOwnerOrNull(String owner) {
    // Null is checked first to avoid a call on null. Only the quoted form "\"MDSYS\"" is matched,
    // so an unquoted MDSYS is returned as is.
    return (((owner != null) && (!owner.equals("\"MDSYS\"")) && (owner.length() != 0)) ? owner : null);
  }
  
  /*
   * Convenience method. Returns network name if it is non-null and is not a zero-length string, null otherwise
   */
  private static String getNetworkNameOrNull(String owner) {
    // Both null and the empty string become null.
    return (((owner != null) && (owner.length() != 0)) ? owner : null);
  }

  private String buildSQLfromSPARQL(SimpleNode root, ASTTopLevelQueryNode node, String outerVdollarSignature, Collection<String> variables, int baseFlag, boolean getSelectList, boolean getOrderBy, boolean useDataset) throws ParseException, RDFException, FilterException, SQLException, TypeException {
   // Deal with dataset clause for queries
    SparqlSourceDescriptor srcDesc = node.getsourceDesc();
    GraphsInfo graphsInfo = null;
    // Without a dataset, an empty GraphsInfo is used. On an external connection the graphs are
    // resolved without calling PL/SQL.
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
    // Bits are only ever set here, never cleared. baseFlag is OR-ed last, so it can add options
    // but cannot remove those already derived.
    if (srcDesc.getDefaultFromWith())
      useFlag |= 0x100;
    if (!projExact)
      useFlag |= 0x2000;
    useFlag |= baseFlag;
    log("buildSQLfromSPARQL flag=["+useFlag+"]", debug);
    SPARQLEngine.setQueryOptions(ctx, useFlag);
    SPARQLEngine.setTripleRowSources(ctx, matchModels, precompIdx, precompIdxId, matchIndexStatus, vmViewName, graphsInfo.dgids, graphsInfo.ngids,
      graphsInfo.dmids, graphsInfo.dmodels, useFlag);
    //Process SPARQL
    return SPARQLEngine.translateSPARQL(ctx, root, node, 
      fillPList(node.getselDesc(), true, getSelectList, getOrderBy, variables),
      outerVdollarSignature, null);
  }
  
  private String getTablespaceClause() throws SQLException{
      String rtClause = "";
      // The clause is empty when no tablespace is set, and it is padded with spaces on both sides
      // so it can be appended between other clauses.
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

    // cols holds (type, name) pairs, so the loop steps by two.
    for (int i=0; i<cols.length; i+=2) {
      if (i>0) {
        tableCols.append(",");
      }
      tableCols.append(" ").append(getSanitizedTabName(cols[i+1]));
      // The exact "VC" check must come before the prefix check. Otherwise the empty suffix of "VC"
      // would fail to parse.
      if (cols[i].equals("VC"))
        tableCols.append(" VARCHAR2(").append(Integer.toString(ctx.networkMaxStringSize)).append(")");
      else if (cols[i].startsWith("VC")) {
        try {
          // "VC200" yields VARCHAR2(200), and spaces after the prefix are trimmed.
          int vcTypeL = Integer.parseInt(cols[i].substring(2).trim()); //"VC".length == 2
          tableCols.append(" VARCHAR2(" + Integer.toString(vcTypeL) + ")");
        } catch (NumberFormatException nfe) {
          // A non-numeric length suffix ends the whole table creation.
          throw new RDFException("Unable to create transient result table: "+nfe.getMessage(), nfe);
        }
      }
      else if (cols[i].equals("NU"))
        tableCols.append(" NUMBER");
      else if (cols[i].equals("CL"))
        tableCols.append(" CLOB");
    }
    tableCols.append(")");
    tabName = getTransientTableName();
    // The CREATE TABLE runs in an autonomous transaction, so the implicit commit of the DDL does
    // not commit the caller's pending insert and delete work on conn.
    StringBuffer cs = new StringBuffer("DECLARE\n");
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
      // A close failure is only logged, so it cannot replace an exception raised by the execute.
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
    // The insert column list is built from the same pairs as the table, so the columns line up by
    // position.
    for (int i=0; i<cols.length; i+=2) {
      if (i>0)
        p.append(",");
      p.append(" ").append(getSanitizedTabName(cols[i+1]));
    }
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
      // The observer is removed in finally, so it does not outlive the statement even when
      // execution fails.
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
    // PURGE drops the table without placing it in the recycle bin.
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

  private void dropTransientTables() throws SQLException {
    // The first failing drop stops the loop, and the tables after it are left in place.
    for (String tableName : transientTables) {
      dropTransientTable(tableName);
    }
  }

  private long getNumRowsInTab(String tabName, boolean limitTo1) throws SQLException, RDFException {
    Statement s      = null;
    ResultSet rs     = null;
    String    query  = null;
    long      found  = 0;
    try {
      s = conn.createStatement();
      String tab = this.getSanitizedTabName(tabName);
      query = "select count(*) from (" + tab + ")";
      // ROWNUM is applied before the aggregate, so the count is 0 or 1. This turns the count into
      // a cheap existence check.
      if (limitTo1)
        query = query + " where rownum < 2";
      rs = s.executeQuery(query);
       if (rs.next())
        found =  rs.getLong(1);
      log("Checking table rows: tabName=[" + tabName + "] count=[" + found + "]", debug);
    }
    catch (SQLException sqle) {
      // A missing staging table becomes an RDFException that explains how to create the tables;
      // every other SQL error is rethrown as is.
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
      // The name is bound and compared exactly against the dictionary, so it must be given in its
      // stored case and without quotes.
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

  private void checkTableNotExists(String tabName) throws SQLException, RDFException {
    if (doesTableExist(tabName))
      throw new RDFException("Table " + tabName + " already exists, drop or use RESUME_LOAD=T flag in case of interrupted load");
  }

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
      // The modulo keeps the low ten decimal digits of the session id. For example, 123456789012
      // becomes 3456789012.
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

  private void cleanupTemporaryTables(boolean truncate) throws SQLException, RDFException {
    String                 script    = "";
    String delTab = getSanitizedTabName(deleteTabName);
    String insTab = getSanitizedTabName(insertTabName);
    // TRUNCATE is DDL, so it commits implicitly and cannot be rolled back. It must run through
    // execute immediate inside PL/SQL. The DELETE branch stays inside the current transaction.
    if (truncate) {
        log("Truncating temporary tables", debug);
      script = "BEGIN\n" +
               "  execute immediate " + getSanitizedLiteral("TRUNCATE TABLE " + delTab) + ";\n" +
               "  execute immediate " + getSanitizedLiteral("TRUNCATE TABLE " + insTab) + ";\n";
      script += "END;";
    }
    else {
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
    String         insertSql      = null;
    String         tabName        = "";
   // Get name of temporary table (38: delete, 39: insert)
    if (insertOrDelete == 38) {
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
    StringBuffer a0 = new StringBuffer("SUBJ$RDFTERM");
    StringBuffer a1 = new StringBuffer("OBJ$RDFTERM");
    // With CLOB support the insert gains a fifth target column, which matches the fifth select
    // item added below.
    if (clobSupport)
      tabColumnList.append(",").append("RDF$STC_CLOB");
    // Only subject and object terms that begin with "_:m" are rewritten, to "_:" plus the text
    // after the second 'm'. For example, "_:m12mb1" becomes "_:b1". All other terms pass through
    // unchanged.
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
    if (clobSupport) {
      // NVL2 gives OBJ$RDFCLBT when OBJ$RDFCLOB is non-null and null otherwise. This extra column
      // must stay paired with RDF$STC_CLOB in the column list.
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
    // The commit makes the staged rows visible to the reads that follow. It also commits any other
    // uncommitted work on conn.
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
    String         tabName = getTransientTableName();
    // The autonomous block keeps the DDL commit away from the caller's transaction. LINK_ID is a
    // virtual column built from uppercase hex with no padding. For example, MODEL_ID 10, G_ID
    // null, START_NODE_ID 255, P_VALUE_ID 1 and CANON_END_NODE_ID 16 give "A_FF_1_10". With G_ID 2
    // the result is "Ag2_FF_1_10".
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
    // The exact, case-sensitive string compare decides the grant. When the current user is not the
    // network owner, the owner is granted SELECT on the new table.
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
 
  private void populateIDTable(String tabName, String sanitizedTabIDExpr) throws SQLException {
    // Column order here must match the select list. Both end-node columns take OBJ$RDFVID,
    // MODEL_ID is the fixed applyModelId, COST is 1, and the context, distance, explain and path
    // columns are left null.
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
    // The commit makes the ID rows readable by later statements, and it also commits all other
    // pending work on conn.
    if (safeForHints) {
      conn.commit();
      log("Committing to be able to read from bindings id table", debug);
    }
  }

  /*
   * Opens either the delete or the insert result set over the passed-in query
   */
  private void populateResultSet(String outerVdollarSignature, int insertOrDelete, boolean isTripleIns) throws SQLException {
    String         insertSql      = null;
 
    StringBuffer a0 = new StringBuffer("SUBJ$RDFTERM");
    StringBuffer a1 = new StringBuffer("OBJ$RDFTERM");
    // This uses the same blank-node rewrite as populateTable, so the result set and the staging
    // tables see identical terms.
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
    // The statement for the chosen kind must already be open. The result set stays open in a field
    // so the caller can iterate it. A code other than 38 or 39 opens nothing.
    if (insertOrDelete == 38) {
      log("Creating Delete Result Set", debug);
      deleteRS = delStmt.executeQuery(insertSql);
    }
    else if (insertOrDelete == 39) {
      log("Creating Insert Result Set", debug);
      insertRS = insStmt.executeQuery(insertSql);
    }

  }

}
