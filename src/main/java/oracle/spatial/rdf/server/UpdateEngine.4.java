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
import oracle.spatial.rdf.server.parser.sparql.ASTConstructQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTCopy;
import oracle.spatial.rdf.server.parser.sparql.ASTDeleteData;
import oracle.spatial.rdf.server.parser.sparql.ASTDeleteWhere;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphOrDefault;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphRefAll;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTInsertClause;
import oracle.spatial.rdf.server.parser.sparql.ASTInsertData;
import oracle.spatial.rdf.server.parser.sparql.ASTModify;
import oracle.spatial.rdf.server.parser.sparql.ASTMove;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadData;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadsNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;

/**
 * Runs SPARQL Update operations by turning each parse-tree node into SQL on conn. CLEAR, ADD, MOVE
 * and COPY act on graph IDs; INSERT DATA and DELETE DATA bind triples in batches; DELETE WHERE
 * goes through a generated CONSTRUCT query.
 */
public class UpdateEngine {
  private sparqlParse parser;
  private Connection conn;
  private String[] matchModels;
  private String applyModel;
  private String appTabName;
  private SQLGenContext ctx;
  private String maxVcLenArg = "";
  private boolean debug = false;
  private boolean bulkSafe = false;
  private boolean recordDeletes = false;
  private boolean inStream = true;
  ResultSet deleteRS=null;
  private boolean truncateSafe = false;
  
  private void doClear(SimpleNode node) throws ParseException, 
  SQLException, RDFException, TypeException, FilterException {
    boolean silent = false;
    if(((SimpleNode)node.jjtGetChild(0)).id != 43) 
      throw new ParseException("GraphRefAll expected");
    // Only node id 29 sets silent; DEFAULT and ALL below pass false regardless.
    if(node.id == 29)
      silent = true;
    ASTGraphRefAll grraf = (ASTGraphRefAll)node.jjtGetChild(0);
    // ALL on an autolist sub-partitioned model drops every graph ID >= 0 and sets truncateSafe.
    // That flag is a field, so it keeps its value for later calls.
    if(grraf.name!=null && grraf.name.equals("ALL") && 
      QueryUtils.autolistSubPartitioned(ctx)) {
      truncateSafe = true;
      dropGraph(" >= 0", silent);
    }
    else if(grraf.jjtGetNumChildren() > 0) {
      String iri = ((ASTTripleAtom)grraf.jjtGetChild(0).jjtGetChild(0)).name;
      // When doDelAsIns() holds, the clear becomes a DELETE WHERE over a pattern from
      // getDummyQuadPattern and runs through doDeleteWhere instead of dropGraph.
      if(!doDelAsIns()) {
        String gid =  parser.URIs.get(iri);
        if(gid!=null) {
          log("Clearing graphID=[" + gid + "]", debug);
          // The ID is parsed as a long and printed again, so only a number reaches the SQL text; a
          // non-numeric value throws NumberFormatException.
          dropGraph(" = " + Long.toString(Long.parseLong(gid)), silent);
        }
        else {
          log("Cannot clear nonexistent graph <" + iri + ">", debug);
        }
      }
      else {
        log("Using DELETE WHERE operation to allow delete as insert", debug);
        ASTQuadPattern t2pat = getDummyQuadPattern(iri, 1);
        ASTDeleteWhere dw = new ASTDeleteWhere(36);
        dw.jjtAddChild(t2pat, 0);
        // Parent and child links are set both ways so the new tree is consistent when dumped and
        // executed.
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
      if(!truncateSafe) 
        dropGraph("", false);
      else {
        String sql;
        if(appTabName!=null) {
          log("Truncating application table", debug);
          sql = "TRUNCATE TABLE " + getSanitizedAppTabOwner() + "." +
                 getSanitizedAppTabName();
        }
        else {
          log("Calling truncate procedure", debug);
          // Only this call has placeholders, so the three parameters are bound only when
          // appTabName is null.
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
          // The update count is logged only for the TRUNCATE TABLE statement.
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

  private void doAdd(SimpleNode node) throws ParseException, 
  RDFException, SQLException, TypeException, FilterException {
    if(node.jjtGetNumChildren() < 2) 
      throw new ParseException("Wrong number of children under ADD node");
    
    // Builds INSERT <hint> INTO OWNER.TAB(COL) SELECT <hint>
    // mdsys.sdo_rdf_triple_s(s.COL.rdf_c_id, <destgid>, s.COL.rdf_s_id, s.COL.rdf_p_id,
    // s.COL.rdf_o_id) FROM OWNER.TAB s WHERE <graph ID of s> = <srcgid>, copying existing IDs with
    // only the graph replaced.
    if(doIdOnlyAdd()) { 
      log("Match model == apply model: doing id-based insert into application table", debug);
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
        // The observer is removed in finally, so it doesn't stay registered after a failed
        // execute.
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
      // Both branches do the same rewrite; only the log text differs.
      if(this.matchModels.length == 1 && applyModel.equals(this.matchModels[0]))
        log("Match model == apply model, but using modify operation to allow bulk load and hints", debug);
      else log("Match model =/= apply model: doing modfiy operation", debug);
      // Child 1 is the destination and child 0 the source. MOVE and COPY nodes are passed here too
      // and follow the same layout.
      SimpleNode destGraphPart = (SimpleNode)node.jjtGetChild(1);
      String dstg0 = extractGraphName(
        (ASTGraphOrDefault)destGraphPart);
      ASTInsertClause t2dummyIns = (ASTInsertClause)
        getDummyInsOrDelClause(dstg0, true, 1);
      SimpleNode whereNode = (SimpleNode)node.jjtGetChild(0);
      String fromg0 = extractGraphName((ASTGraphOrDefault)whereNode); 
      ASTGroupGraphPattern t2where = getDummyGroupGraphPattern(fromg0, 1);  
      // The insert clause must be child 0 and the WHERE pattern child 1 of the Modify node.
      ASTModify mod = new ASTModify(37);
      mod.jjtAddChild(t2dummyIns, 0);
      t2dummyIns.jjtSetParent(mod);
      mod.jjtAddChild(t2where, 1);
      t2where.jjtSetParent(mod);
      log("Transformed Modify Operation:\n", debug);
      log("\n" + mod.dumpToStr(""), debug);
      doModify(mod, true);
    }
  }

  private void doMove(ASTMove n) throws ParseException, RDFException, SQLException, 
  TypeException, FilterException {
    if(n.jjtGetNumChildren() < 2)
      throw new ParseException("Wrong number of children under MOVE node");
    String srcId = getGraphIDString((SimpleNode)n.jjtGetChild(0), true);
    String dstId = getGraphIDString((SimpleNode)n.jjtGetChild(1), true);
    log("From graph=[" + srcId + "]" + " destination graph=[" + dstId + "]", debug);
    // Without this early return, dropping the destination would also erase the source, since both
    // IDs name the same graph in the same single model.
    if(srcId.equals(dstId) &&
    matchModels.length == 1 && applyModel.equals(matchModels[0])) return;
    log("Dropping destination graph", debug);
    // The order matters: the destination is emptied first, then filled from the source, and the
    // source is dropped only afterwards, so a failed add leaves the source intact.
    dropGraph(" = " + dstId, false);
    log("Adding from graph to destination graph", debug);
    doAdd(n);
    // The source is dropped only when updateSameModel() holds; otherwise the source graph is kept.
    if(updateSameModel())
      {
      log("Dropping from graph", debug);
      dropGraph(" = " + srcId, true);
      }
    else 
      log("Match model =/= apply model: do not drop source graph", debug);
  }
  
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
  
  private void doCreate() {
    log("Create called ...not supported", debug);
  }
  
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
      // Autocommit is switched off on the shared connection and is not switched back on in this
      // method.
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
          checkQuadElement(ta, 0);
          graph.append(":<").append(ta.name).append(">");
          tb = (ASTTriplesBlock)qp.jjtGetChild(1);
        }
        else if(qn.id == 47) {
          tb = (ASTTriplesBlock)qn;
        }
        addTBToInsert(pStmt, tb, graph.toString(), clobs);
        if(debug) dumpQuad(graph.toString(), tb, sb, debug);
      }
      if(debug) 
        sb.append("\n=======================================================");
      log(sb.toString(), debug);
      // All rows added by addTBToInsert are sent in one batch. Clobs gathered during binding are
      // released in finally, after the statement is closed.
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

  private void doDeleteData(ASTDeleteData n) throws ParseException, 
  RDFException,  SQLException {
    if(((SimpleNode)n.jjtGetChild(0)).id != 45)
          throw new ParseException("Quad data expected");
    ASTQuadData qd = (ASTQuadData)n.jjtGetChild(0);
    PreparedStatement pStmt = null;
    String ownername = getSanitizedAppTabOwner();
    String tabname = getSanitizedAppTabName();
    String s2rdftab = getSanitizedAppColName();
    // Matches the tuple (graph ID, subject ID, predicate ID, rdf_c_id) against one tuple per
    // batched row. NVL2 maps a null graph argument to ID 0, the ID that also clears the default
    // graph. The text has 12 placeholders (3 + 2 + 2 + 5); maxVcLenArg is appended to the last
    // res2vid call.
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
    // With recordDeletes set, the statement text is recorded before it is prepared.
    if(this.recordDeletes) recordString(sql, "DELETES_TAB", 4000);
    Observer l = null;
    List<Clob> clobs = new ArrayList<Clob>();
    try {
      pStmt = conn.prepareStatement(sql);
      conn.setAutoCommit(false);
      l = this.createAndAddObserver((Statement)pStmt);
      String rdfNulDtPrefix = QueryUtils.getLocalValueDollarName(ctx.clnPfxForRdfObjName);
      log("Dumping DELETE DATA", debug);
      StringBuffer sb = new StringBuffer("");
      if(debug) sb.append("\n[RDF$STC_GRAPH, RDF$STC_SUC, RDF$STC_PRED, RDF$STC_OBJ]").
          append("\n=======================================================");
      
      for(int j=0; j < qd.jjtGetNumChildren(); j++) {
        SimpleNode qn = (SimpleNode)qd.jjtGetChild(j);
        ASTTriplesBlock tb = null;
        // An empty string is passed as the graph for plain triples.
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

  private void doDeleteWhere(ASTDeleteWhere n) throws ParseException, 
  RDFException,  SQLException, TypeException, FilterException {
    // Outside stream mode, temporary tables are cleaned up before the new query is built.
    if(!inStream) {
      log("Cleaning up temporary tables", debug);
      cleanupTemporaryTables(bulkSafe);
    }
    ASTConstructQuery cq = genConstructQuery((ASTQuadPattern)n.jjtGetChild(0), null, "");
    int promotedFlags = 0;
    boolean t2reuseDuringId = false;
    // The 0x1000 flag bit and ID reuse are turned on together, and only when doDelAsIns() holds.
    if(doDelAsIns()) {
      promotedFlags |= 0x1000;
      t2reuseDuringId = true;
    }
    String sql = this.buildSQLfromSPARQL(
      (SimpleNode)cq.jjtGetParent(),cq,"", null, promotedFlags, true, t2reuseDuringId, true);
    log("Performing DELETE WHERE", debug); 
    // Outside stream mode, the matches go to a table (a transient ID table when doDelAsIns()
    // holds) and are deleted from there. In stream mode they are read through deleteRS, which is
    // closed in finally.
    if(!inStream) { 
      if(doDelAsIns()) {
        log("Creating transient insert id table", debug);
        String tidrstab = createTransientIdTable();
        populateIDTable(tidrstab, sql);
        performDelete(tidrstab);
      }
      else {
        this.populateTable(sql, 38, false);
        performDelete("");
      }
    }
    else {
      try {
        log("Populating result set", debug);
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
}
