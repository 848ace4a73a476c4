package oracle.spatial.rdf.server;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import oracle.spatial.rdf.server.parser.sparql.ASTDeleteClause;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTInsertClause;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadsNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.sql.CLOB;

public class UpdateEngine {

  private Connection conn;
  private String[] matchModels;
  private String applyModel;
  private String modelOwner;
  private SQLGenContext ctx;
  private String insertTabName = "RDF_UPD_INS$";
  private String currentSchema;
  private boolean debug = false;
  private boolean bulkSafe = false;
  private boolean mmSafe = false;
  private boolean disableMM = false;
  private boolean forceMM = false;
  private String mmOptions = "";
  private boolean forceBulk = false;
  private String bulkOptions = "";
  private boolean dumpTempTabs = false;
  private boolean strictBNode = false;
  private boolean recordMM = false;
  private boolean recordInserts = false;
  private boolean clobSupport = false;
  private boolean parallel = false;
  private int dop = 0;
  private boolean inStream = true;
  ResultSet insertRS = null;
  private boolean delAsIns = false;
  private boolean daiSafe = false;
  private int nonautoFlag = 0;
  private int batchSize = 500;

  /**
   * Picks one of three load paths: merge models from the ID table passed in, bulk load from the
   * quad staging table, or a plain INSERT ... SELECT into the application table. The optional dump
   * mirrors that choice.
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
      log("Performing merge models", debug);
      StringBuffer sb = new StringBuffer();
      sb.append("BEGIN\n");
      sb.append("  sdo_rdf.merge_models(\n");

      // Placeholders are bound by position, so the order here must match the setString calls
      // below. For merge models the network owner and name come first, before destination_model.
      if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c)) {
        sb.append("     network_owner=>?,\n");
        sb.append("     network_name=>?,\n");
      }
      sb.append("     source_model=>'',\n");
      sb.append("     destination_model=>?,\n");
      sb.append("     source_table=>?");

      // add options
      //
      boolean useOptions = false;
      // Explicit merge options win over parallelism. With no options and dop=4 the string is "
      // DOP=4 ". With neither, no options argument is emitted at all.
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
        // The bind sequence repeats the conditions used to build the text (19c, then useOptions),
        // so both must change together.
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
        // The observer is removed before the statement is closed, even when execute throws. A
        // close failure is only logged and never hides the original exception.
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
      // As with merge models, explicit bulk options override the PARALLEL flag built from dop.
      if (this.bulkOptions.length() > 0) {
        useOptions = true;
        bulkOptionsStr = this.bulkOptions;
      } else if (parallel && (dop > 0)) {
        useOptions = true;
        bulkOptionsStr = " PARALLEL=" + dop + " ";
      }

      // Appended to whatever was chosen above, including user options. For example, empty options
      // with dop=8 on UNESC storage give " PARALLEL=8  SRC_UNESC=SKIP ".
      if (ctx.networkStorageForm.equals("UNESC")) {
        useOptions = true;
        bulkOptionsStr += " SRC_UNESC=SKIP ";
      }

      if (useOptions) {
        sb.append(",\n");
        sb.append("    flags =>? ");
      }

      // Unlike the merge-models call, the network owner and name are the last placeholders here,
      // after the optional flags.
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

      String appTabFullName = getSanitizedAppTabOwner() + "." + getSanitizedAppTabName();

      // The model name is inlined as a literal, so the only binds are the flag and, from 19c, the
      // network owner and name. A row with a graph yields "model:graph"; a NULL graph yields the
      // model name alone.
      StringBuffer sql = new StringBuffer("INSERT").append(getSQLInsertHint()).append(" INTO ").append(appTabFullName).append("(")
          .append(getSanitizedAppColName()).append(")")
          .append(" select ").append(getSQLSelectHint()).append(" sdo_rdf_triple_s(").append(getSanitizedLiteral(applyModel)).append(" || ")
          .append("NVL2(dm.").append("RDF$STC_GRAPH")
          .append(",").append("':'||dm.").append("RDF$STC_GRAPH")
          .append(",").append("''), ")
          .append("?, ")
          .append("dm.").append("RDF$STC_SUB").append(", ")
          .append("dm.").append("RDF$STC_PRED").append(", ");
      
      if (!this.clobSupport) {
        sql.append("dm.").append("RDF$STC_OBJ");
      } else {
        // With CLOB support the CLOB column is preferred, and RDF$STC_OBJ is converted to CLOB
        // only when the CLOB column is NULL.
        sql.append("COALESCE(dm.").append("RDF$STC_CLOB").append(",to_clob(dm.").append("RDF$STC_OBJ").append("))");
      }  

      // The 20c constructor flag is inlined, not bound, so the network placeholders stay at
      // positions 2 and 3 below.
      if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_20c)) {
        sql.append("," + getTripleConstructorFlag());
      }

      if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c)) {
        sql.append(",?,?");
      }

      sql.append(")");
      
      // Reads from the quad staging table, not the ID table used by merge models.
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
    // True only when exactly one match model exists and it equals the apply model.
    return  ((matchModels.length == 1) && applyModel.equals(matchModels[0]));
  }

  private boolean doIdOnlyAdd() {
    // Bulk load takes precedence, and strict blank-node handling rules this shortcut out.
    return !doBulkLoad() && updateSameModel() && !strictBNode;
  }

  private boolean doBulkLoad() {
    return (bulkSafe && forceBulk);
  }

  private boolean checkMMSafe() {
    return (bulkSafe && forceMM && !disableMM && !inStream);
  }

  private boolean doMergeModels() {
    // Requires bulkSafe and !forceBulk, so merge models and bulk load are never both selected. It
    // also runs only when the model owner is the current schema.
    return (forceMM && mmSafe && !disableMM && !strictBNode && bulkSafe && !forceBulk && (modelOwner.equals(currentSchema)));
  }

  private boolean doDelAsIns() {
    // Like merge models, this applies only when the model owner is the current schema.
    return (daiSafe && delAsIns && (modelOwner.equals(currentSchema)));
  }

  /**
   * Streams rows from insertRS into the application table in JDBC batches of batchSize. insertRS
   * column order is graph, subject, predicate, object, CLOB object.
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
      // Autocommit is switched off on the shared connection, and this method never commits.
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
        if (this.insertRS.getString(1) == null) {
          // Parameter 1 is the model name, or "model:graph" when the row has a graph.
          ps.setString(1, applyModel);
        } else {
          ps.setString(1, applyModel + ":" + this.insertRS.getString(1));
        }
         
        ps.setInt(2, nonautoFlag);
        ps.setString(3, this.insertRS.getString(2));
        ps.setString(4, this.insertRS.getString(3));

        // A non-null CLOB column replaces column 4 as the object value. Each temporary CLOB is
        // kept in clobList because the queued batch still refers to it until executeBatch runs.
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

        // Temporary CLOBs are released only after the batch that uses them has executed. For
        // example, 1203 rows with batchSize 500 give batches of 500, 500 and then 203 after the
        // loop.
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
      
      // Flushes the final partial batch. Nothing is executed when the result set is empty.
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
      
      // Runs even on failure, so temporary CLOBs from an unexecuted batch are released too.
      cleanupClobs(clobList);
    }
  }

  /**
   * Placeholder layout: 1 model[:graph], 2 flag, 3 subject, 4 predicate, 5 object. From 19c, 6 and
   * 7 are network owner and name. The 20c flag is inlined, so owner and name keep positions 6 and
   * 7.
   */
  private String buildTripleInsStmt() throws SQLException {
    // 20c Constructor
    if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_20c)) {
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

      // With CLOB support a fifth column holds the first 20 characters of the CLOB, or '' when
      // there is none.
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
    Statement s = null;
    ResultSet rs = null;

    try {
      s = conn.createStatement();
      String fullClnUpdTabName;
      fullClnUpdTabName = getSanitizedTabName(idTabName);

      sb.append(" Table [" + idTabName + "]:");
      
      StringBuffer qry = new StringBuffer();
      // The ID table holds numeric IDs, read as BigDecimal, rather than lexical values.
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
    if (dumpDebug) {
      sb.append("\n[").append(namedGraph).append(", ")
      .append(((ASTTripleAtom)trBlk.jjtGetChild(0)).printSPARQLTextForUpd()).append(", ")
      .append(((ASTTripleAtom)trBlk.jjtGetChild(1)).printSPARQLTextForUpd()).append(", ");
      
      String objStr = ((ASTTripleAtom)trBlk.jjtGetChild(2)).printSPARQLTextForUpd();
      
      if (objStr.length() > 500) {
        objStr = objStr.substring(0, 20) + "...";
      }
      
      sb.append(objStr).append("]");
      
      // A fourth child is a nested triples block, so dumping recurses once per chained triple.
      if (trBlk.jjtGetNumChildren() == 4) {
        dumpQuad(namedGraph, (ASTTriplesBlock)trBlk.jjtGetChild(3), sb, dumpDebug);
      }
    }
  }

  //
  // extract name from virtual graph
  //
  private String extractGraphName(SimpleNode virtNdGr) {
    String result = null;
    if (virtNdGr.jjtGetNumChildren() > 0) {
      ASTTripleAtom child = (ASTTripleAtom)virtNdGr.jjtGetChild(0);
      result = child.name;
    }
    return result;
  }

  /**
   * Builds an INSERT or DELETE clause over a dummy triples block. Without a graph: clause ->
   * QuadPattern -> TriplesBlock. With a graph: clause -> QuadPattern -> QuadsNotTriples(graph
   * atom, TriplesBlock).
   */
  private SimpleNode getDummyInsOrDelClause(String namedGraph, boolean isIns, int valType) {
    ASTTriplesBlock dummyTrBl = getDummyTriplesBlock(); 
    
    Node child = null;
    
    if (namedGraph == null) {
      // simply attach dummy trblk
      child = dummyTrBl;
    } else {
      // need to build quad not triples
      
      ASTQuadsNotTriples qdNotTriples = null;
      // valType is copied as-is onto the graph atom, so the caller decides whether the name is a
      // variable or an IRI.
      ASTTripleAtom varOrIRIref = new ASTTripleAtom(73);
      varOrIRIref.type = valType;
      varOrIRIref.name = namedGraph;
      qdNotTriples = new ASTQuadsNotTriples(46);  // name it temp node - is one level above triples block
      // Each jjtAddChild is paired with an explicit jjtSetParent so the tree can be walked upward
      // as well as downward.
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
   * With a graph the shape is GroupGraphPattern -> GraphPatternNotTriples ->
   * GraphGraphPattern(graph atom, GroupGraphPattern -> TriplesBlock). Without one, the triples
   * block sits directly under the outer pattern.
   */
  private ASTGroupGraphPattern getDummyGroupGraphPattern(String namedGraph, int valType) {
    ASTTriplesBlock dummyTrBl = getDummyTriplesBlock();

    Node child = null;


    if (namedGraph == null) {
      // simply attach dummy trblk
      child = dummyTrBl;
    } else {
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
   * Same quad subtree as getDummyInsOrDelClause, without the INSERT or DELETE wrapper.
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
}
