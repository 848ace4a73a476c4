package oracle.spatial.rdf.server;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import oracle.jdbc.OracleBfile;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.rdf.server.parser.sparql.ASTConstructQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTConstructTemplate;
import oracle.spatial.rdf.server.parser.sparql.ASTFullSparqlQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTModify;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadsNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSelectDescriptor;
import oracle.spatial.rdf.server.parser.sparql.SparqlSourceDescriptor;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;
import oracle.sql.ARRAY;
import oracle.sql.BFILE;

public class UpdateEngine
{
  private sparqlParse parser;
  private Connection conn;
  private String[] matchModels;
  private String precompIdx;
  private int isRdfVWModel;
  private SQLGenContext ctx;
  private String matchOptions = "";
  private String networkOwner;
  private String networkName;
  private boolean debug = false;
  private boolean bulkSafe = false;
  private boolean mmSafe = false;
  private boolean disableMMValidity = false;
  private boolean disableTripleValidity = false;
  private boolean disableTripleDup = false;
  private boolean recordBindings = false;
  private boolean clobSupport = false;
  private boolean safeForHints = false;
  private boolean inStream = true;
  ResultSet insertRS = null;
  ResultSet deleteRS = null;
  Observable observable = null;
  private String isoLevel = null;

  private void doModify(ASTModify mod2, boolean pNoVal)
    throws ParseException, RDFException, SQLException, TypeException, FilterException 
  {
    String idTabName = "";
    
    if (!inStream){
      log("Cleaning up temporary tables", debug);
      // Cleanup runs only in table mode; stream mode never creates temporary tables.
      cleanupTemporaryTables(this.bulkSafe);
    }
    
    int genFlags = 0;
    if (pNoVal)
      genFlags |= 0x200;

    // figure out variables used by WHERE clause and templates
    Set<String> vars = extractTemplateVars(mod2, true);

    // pull out the query; the last child must be a group graph pattern (node id 48)
    int numChildren = mod2.jjtGetNumChildren();
    SimpleNode lastChild = (SimpleNode)mod2.jjtGetChild(numChildren - 1);
    if (lastChild.id != 48)
      throw new ParseException("Group graph pattern expected");
    ASTGroupGraphPattern where = (ASTGroupGraphPattern)mod2.jjtGetChild(numChildren - 1);

    SparqlSourceDescriptor srcDesc = mod2.getsourceDesc(); 
    ASTSelectQuery select2 = whereToSelectQuery(where.cloneSubTree(), srcDesc);

    if (checkMMSafe())
      mmSafe = isMMSafe(select2, vars, srcDesc);
    log("mmSafe=[" + mmSafe + "]", debug);

    // re-extract the template variables when merging models
    if (doMergeModels()) {
      // mmSafe above was decided on the first variable set; only the SQL generated below sees this
      // re-extracted set.
      vars = extractTemplateVars(mod2, false);
    }

    String bindingSQL = buildSQLfromSPARQL(select2, select2, "", vars, genFlags, false, pNoVal || disableMMValidity || doDelAsIns(), true);
    if (recordBindings)
      recordLongString(bindingSQL, "BINDINGS_TAB", 4000);

    // create a temporary table that holds variable bindings
    String table;

    if (!inStream) {
      log("Creating transient bindings table", debug);
      table = createTransientTable(select2.getselDesc(), bindingSQL);
      
      bindingSQL = "select * from " + table;
      
      if (safeForHints) {
        // Committing also makes permanent any earlier uncommitted work on this connection.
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
            // The delete template gets a clone of the WHERE pattern because genConstructQuery
            // re-parents the pattern it is given; the original is kept intact for an insert child
            // that may follow.
            cq = genConstructQuery((ASTQuadPattern)child.jjtGetChild(0).cloneSubTree(), (ASTGroupGraphPattern)where.cloneSubTree(),
                mod2.getsourceDesc().getWithGraph());
          }
          if (child.id == 39) {
            hasInsert = true;
            // The insert template links the original WHERE node itself, so after this call its
            // parent is the new construct query.
            cq = genConstructQuery((ASTQuadPattern)child.jjtGetChild(0).cloneSubTree(), where, mod2.getsourceDesc().getWithGraph());
          }
          
          int subFlags = 0;
          // Delete-as-insert takes precedence over merge-models; the two branches never both set
          // flags.
          if (doDelAsIns()) {
            subFlags |= 0x1000;
          } else if (doMergeModels()) {
            subFlags |= 0x800;
            if (!pNoVal && !disableMMValidity)
              subFlags |= 0x400;
            subFlags |= 0x1000;
          } else {
            // Outside the special modes, 0x800 is dropped whenever CLOB support is on.
            if (!disableTripleDup && !clobSupport)
              subFlags |= 0x800;
            if (!disableTripleValidity)
              subFlags |= 0x400;
          }
          // The construct SQL reads from bindingSQL, which by now is either the full binding query
          // or a select from the transient table.
          String constructSQL = buildSQLfromSPARQL((SimpleNode)cq.jjtGetParent(), cq, bindingSQL, null, subFlags, true, true, false);
          
          if (!inStream) {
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
          // Deletes are always written before inserts, whatever the order of the clauses in the
          // request.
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
      // Close failures are only logged so they cannot replace an exception thrown from the try
      // block.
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

    private Observer createAndAddObserver(Statement pStmt){
        // Returns null when no observable is set; rmObserver accepts that null.
        JdbcStatementObserver javaObs = null;
        if (observable != null) {
            javaObs = new JdbcStatementObserver(pStmt);
            log("Adding observer to stmt", debug);    
            observable.addObserver(javaObs);
        }
        return javaObs;
    }
  
    private void rmObserver(Observer pObs){
        if (observable != null && pObs != null) {
            observable.deleteObserver(pObs);
        }
    }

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
      // bfilename over sys.dual yields exactly one row, so the result of next() is not checked.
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

  private void setTransction() throws SQLException, RDFException{
      log("Setting Transaction", debug);
      
      StringBuffer sbnd = new StringBuffer();
      String TRANS_ISO = "";
        // Only READ COMMITTED and SERIALIZABLE are accepted; any other value raises an
        // RDFException before anything is committed.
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
      log("Checking isMMSafe", debug);

      // These are immutable empty sets.
      Set<String> warnings = Collections.emptySet();
      Set<String> aggAliasFilter = Collections.emptySet();

      SPARQLEngine eng = SPARQLEngine.buildSPARQLTree(pSFWSel, ctx, null, warnings, aggAliasFilter, null);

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

    // True only when no needed variable is a lexical variable of the query; an empty needed set
    // gives true.
    return (!QueryUtils.containsAny(vars, lexicalVars));
  }

  private static ASTSelectQuery whereToSelectQuery(Node pSFW, SparqlSourceDescriptor srcDesc) throws ParseException {
    List emptyOrder = Collections.emptyList();

    List<Node> chPats = new ArrayList<Node>();
    chPats.add(pSFW);

    ASTSelectQuery ret =
      OptimizerUtils.genSelectQuery(chPats,
                                    emptyOrder,
                                    false, null);
    
    ret.getselDesc().setIsTopSelect(true);
    // merge srcDesc
     if (srcDesc != null) {
       // Changes the caller's descriptor: a WITH graph becomes the sole default graph only when no
       // default graph was given, e.g. WITH g gives default graph "<g>".
       if ((srcDesc.getDefaultGraphs().size() == 0) && (srcDesc.getWithGraph() != null )) {
         srcDesc.addDefaultGraph("<" + srcDesc.getWithGraph() + ">");  // default graph name needs <> marks
         srcDesc.setDefaultFromWith(true);
       }
       ret.setsourceDesc(srcDesc);
     }
     
    return ret;    
  }

  private static ASTConstructQuery genConstructQuery(SimpleNode sn,
                                                     ASTGroupGraphPattern pGGP,
                                                     String pWithGraph)
  {
    // create a construct query
    ASTConstructQuery ret = new ASTConstructQuery(10);

    // compute selDesc
      SparqlSelectDescriptor selDesc = new SparqlSelectDescriptor();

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

        if ((pWithGraph != null) && (child.id == 47)) {
          ASTQuadsNotTriples quad = new ASTQuadsNotTriples(46);

          // graph comes from the WITH graph
          ASTTripleAtom dg = new ASTTripleAtom(73);
          dg.type = 1;
          dg.name = pWithGraph;
          dg.jjtSetParent(quad);
          quad.jjtAddChild(dg, 0);

          // The WITH graph atom is child 0 and the original triple child 1; the quad takes the
          // triple's slot j in the template.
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
        SimpleNode child = (SimpleNode)sn.jjtGetChild(j);
        ret.jjtAddChild(child, j);
        child.jjtSetParent(ret);
      }
    }

    // link in the construct query
    ASTFullSparqlQuery fq = new ASTFullSparqlQuery(5);
    fq.jjtAddChild(ret,0);
    ret.jjtSetParent(fq);
    return ret;
  }

  private GraphsInfo processGraphs(String pGraphName, String[] defGraphs, String[] namedGraphs)
    throws SQLException, RDFException
  {
    log("Processing graphs", debug);
    CallableStatement ocs = null;
    try {
      String sql;
      // From 19c the call takes network owner and name first, giving 10 placeholders instead of 8;
      // all later positions shift by two.
      if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c))
        sql = "begin  mdsys.sdo_rdf.processGraphs(?,?,?,?,?,?,?,?,?,?); end;";
      else
        sql = "begin  mdsys.sdo_rdf.processGraphs(?,?,?,?,?,?,?,?); end;";
      ocs = conn.prepareCall(sql);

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
      ocs.registerOutParameter(idx++, Types.ARRAY, "SYS.ODCINUMBERLIST");
      ocs.registerOutParameter(idx++, Types.ARRAY, "SYS.ODCINUMBERLIST");
      ocs.registerOutParameter(idx++, Types.ARRAY, "MDSYS.RDF_MODELS");
      ocs.registerOutParameter(idx++, Types.ARRAY, "SYS.ODCINUMBERLIST");
      // The last parameter is both input and output: sent as 0 and read back into info.flag.
      ocs.setInt(idx, flagIn);
      ocs.registerOutParameter(idx, Types.INTEGER);
      ocs.execute();

      GraphsInfo info = new GraphsInfo();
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

  private GraphsInfo noPlSqlProcessGraphs(String[] defGraphs, String[] namedGraphs)
  {
    log("Using noPlSqlProcessGraphs", debug);
    URIset graphSet = new URIset();
    for (int i = 0; i < defGraphs.length; i++) {
      // Lookups below unwrap the URI the same way, so put and get use the same key.
      graphSet.put(QueryUtils.unwrapUri(defGraphs[i]));
    }
    for (int i = 0; i < namedGraphs.length; i++) {
      graphSet.put(QueryUtils.unwrapUri(namedGraphs[i]));
    }
    // A resolution failure is only logged; every graph then falls through to id 0 below.
    try {
      graphSet.resolve(conn, QueryUtils.getLocalValueDollarName(ctx.clnPfxForRdfObjName));
    }
    catch (SQLException e) {
      log("Exception found in noPlSqlProcessGraphs: " + e.getClass().toString() + ": " + e.getMessage(), debug);
    }
    log("graphSet: " + graphSet.toString(), debug);

    // unresolved graphs get id 0
    long[] dgids = new long[defGraphs.length];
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
    // No model information is produced on this path and flag is always 0.
    info.dmodels = new String[0];
    info.dmids = new long[0];
    info.flag = 0;
    log(info.dump(), debug);
    return info;
  }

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
    if (pNine)
      colsPerVar = 9;
    // pTen overrides pNine when both are set.
    if (pTen)
      colsPerVar = 10;

    List selectList = selDesc.getSelectList();
    // Sized for the worst case of every column of every variable plus one trailing entry; the used
    // prefix is copied out below.
    int[] pids = new int[colsPerVar * selectList.size() + 1];
    int varIdx = 0;
    int cnt = 0;
    for (String var : (List<String>) selectList) {
      boolean include;
      if (includeVars != null && !includeVars.contains(var))
        include = false;
      else
        include = true;
      log("  var=[" + var + "] include=[" + include + "]", debug);
      if (include) {
        // Full column lists are taken when neither merge-models nor delete-as-insert is active, or
        // when pReducible is false; otherwise each included variable keeps only its column at
        // offset 1. With two variables and 8 columns, the full form gives 0..15 and then 16; the
        // reduced form gives 1, 9 and then 16.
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
      // An excluded variable still advances varIdx, so offsets of later variables keep their
      // position in the select list.
      varIdx++;
    }
    // The trailing entry is always the number of select-list variables times colsPerVar, whether
    // or not any variable was included.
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

  private String getTransientTableName() throws SQLException
  {
    CallableStatement ocs = null;
    try {
      ocs = conn.prepareCall("begin  select 'RDF$UPD' || lpad(to_char(mod(sys_context('USERENV','SESSION_USERID'),65535),'FMXXXX'),4,0) || '$' || lpad(to_char(mod(sys_op_combined_hash(sys_guid()),18446744073709551615),'FMXXXXXXXXXXXXXXXX'),18,'0')  into ?  from dual; end;");
      ocs.registerOutParameter(1, Types.VARCHAR);
      ocs.execute();
      // The name combines the session user id with a hash of a fresh GUID, so concurrent sessions
      // and calls get distinct tables.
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

  private void setupSQLContext(SQLGenContext ctx) throws SQLException, RDFException
  {
    // A supplied context is reused and its connection, version, network and model fields are
    // overwritten.
    if (ctx != null)
      this.ctx = ctx;
    else
      this.ctx = new SQLGenContext();

    this.ctx.conn = conn;
    this.ctx.srcTabName = "BASIC_TRIPLES";
    this.ctx.dbVersion = QueryUtils.getDatabaseVersion(conn);
    // Versions older than 12.2 are rejected before any network metadata is read.
    if (!this.ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_12_2))
      throw new RDFException("Database versions older than 12.2 are not supported");

    this.ctx.clnNetworkOwner = QueryUtils.getNetworkOwnerOrMdsys(networkOwner);
    this.ctx.clnNetworkName = QueryUtils.getNetworkNameOrEmptyString(networkName);
    this.ctx.clnPfxForRdfObjName = QueryUtils.getPfxForRdfObjName(this.ctx.clnNetworkOwner, this.ctx.clnNetworkName);
    // Storage form and string size are queried only when a supplied context has not already loaded
    // model metadata.
    if (!this.ctx.isModelMetadataInited()) {
      this.ctx.networkStorageForm = QueryUtils.getNetworkStorageForm(conn, this.ctx.clnPfxForRdfObjName);
      this.ctx.networkMaxStringSize = QueryUtils.getNetworkMaxStringSize(conn, this.ctx.clnPfxForRdfObjName);
    }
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
    parser.URIs.resolve(conn, QueryUtils.getLocalValueDollarName(ctx.clnPfxForRdfObjName));
    // Canonical ID mapping runs only with OPT_SAMEAS=T and only after the URIs have been resolved.
    if (matchOptions.indexOf("OPT_SAMEAS=T") != -1)
      parser.URIs.updateToCanonicalIDs(conn, precompIdx, ctx.clnPfxForRdfObjName);
    ctx.URImap = parser.URIs;
    parser.literals.resolve(conn, QueryUtils.getLocalValueDollarName(ctx.clnPfxForRdfObjName), ctx.dbVersion,
                            ctx.networkMaxStringSize);
    ctx.litMap = parser.literals;
    ctx.varMap = parser.variables;
    if (parser.baseURISet) {
      ctx.baseURI = parser.baseURI.getBaseURI();
      ctx.baseURIset = 1;
    }
  }
}
