/*
 * Translates SPARQL query patterns over an Oracle semantic network into SQL, and also rewrites
 * patterns back to SPARQL text, reports a pattern's variable signature and graph sources, and
 * expands or constrains rule antecedent/consequent patterns. A single sparqlParse instance is
 * shared by every method: most entry points reset it and parse again, and later steps read the
 * state that parse left behind (URIs, literals, variables, top-level node), so calls on one engine
 * must not interleave. The options string stored by setOptions is appended to every parse and
 * picks hints and the signature form. The main translation resolves network metadata, parses,
 * applies hints, resolves term IDs, optionally applies VPD, builds SQL top-down or through
 * SPARQLEngine, fills the signature, enforces a length limit and may compare plan costs of two SQL
 * variants.
 */
package oracle.spatial.rdf.server;

import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import oracle.spatial.rdf.server.parser.sparql.ASTInput;
import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;
import oracle.sql.CLOB;

/**
 * Holds the reusable parser, the JDBC connection and the flag bitmask shared by every translation
 * made through this instance.
 */
public class TranslateEngine
{
  /**
   * Reset before each parse by most methods; getPatternVariables with newParse false instead reads
   * whatever the previous parse left here.
   */
  sparqlParse parser;
  Connection conn;
  /**
   * Bitmask of the FLAG_PROJECTALL..FLAG_PROJ_CANON bits; setOptions can OR in FLAG_ENFORCEVPD,
   * and nothing in this class clears a bit once set.
   */
  int flag;

  /**
   * Option substrings compared against upper-cased option text to choose which signature form is
   * returned, with PG_MATCH tested first.
   */
  public static final String RDF_TERMS_ONLY = "RDFT_ONLY=T";
  public static final String PLUS_RDF_TERMS = "PLUS_RDFT=T";
  public static final String VC_TERMS_ONLY = "RDFT_ONLY=VC";
  public static final String PLUS_VC_TERMS = "PLUS_RDFT=VC";
  public static final String TOP_DOWN_TRANS="TOP_DOWN_TRANS=T";
  public static final String PG_MATCH = "PG_MATCH=T";
  
  public final static String NO_SRID_MSG = "Unable to retrieve SRID value for semantic network";
  public final static String NO_DIM_MSG = "Unable to retrieve Dimension value for semantic network";

  /**
   * Bits for the engine's flag field, not for out_flags.
   */
  public final static int FLAG_PROJECTALL          = 1 << 0;
  public final static int FLAG_ENFORCEVPD          = 1 << 1;
  public final static int FLAG_FROM_START          = 1 << 2;
  public final static int FLAG_CTX_SPEC_SPARQL     = 1 << 3;
  public final static int FLAG_CTX_PLUS_SPARQL     = 1 << 4;
  public final static int FLAG_NG_ALL_UNNAMED      = 1 << 5;
  public final static int FLAG_USE_ENT_UNNAMED     = 1 << 6;
  public final static int FLAG_MATCH_UNNAMED       = 1 << 7;
  public final static int FLAG_NONEMPTY_NAMED      = 1 << 8;
  public final static int FLAG_STRICT_DEFAULT      = 1 << 9;
  public final static int FLAG_CONS_STRICT         = 1 << 10;
  public final static int FLAG_CONS_UNIQUE         = 1 << 11;
  public final static int FLAG_CONS_NO_CONST_PROJ  = 1 << 12;
  public final static int FLAG_PROJ_CANON          = 1 << 13;

  /**
   * Bits for out_flags[0]; they reuse the values 1..16 of the first group, so the two groups must
   * never be combined in one word.
   */
  public final static int FLAG_BAD_FILTER          = 1 << 0;
  public final static int FLAG_LONG_QUERY          = 1 << 1;
  public final static int FLAG_UNION_QUERY         = 1 << 2;
  public final static int FLAG_ORDER_BY_QUERY      = 1 << 3;
  public final static int FLAG_DISTICT_QUERY       = 1 << 4;

  /**
   * Generated SQL longer than this is discarded (replaced by an empty string) unless
   * FLAG_FROM_START is set.
   */
  public final static int MAX_REWRITE_LENGTH       = 64536;
  public final static int CLOB_CHUNK_SIZE          = 3500;
  public final static int DEFAULT_MIN_SVP_CLUSTER_SIZE = 1;

  public final static String MDSYS_RDFVTAB = "\"MDSYS\".RDF_VALUE$";
  public static String DEFAULT_Q_HINT = "NO_MERGE(R)";
  public static String NO_SWAP_HINT = "NO_SWAP_JOIN_INPUTS(R)";
  /**
   * Defaults to a single space so that getOptions() + other options always yields a separated,
   * non-null string.
   */
  private String m_szOptions = " ";
	
  public String getOptions(){
	 return m_szOptions; 
  }
  
  /**
   * Runs only when USE_JENA_HINTS=T is present. Builds the triple hint (jenaHTHint) and the
   * final-select hint (jenaFSHint) from two entries of namespaceMap whose values start with the
   * semtech key; only jenaHTHint is appended to genContext.queryOptions.
   */
  public void setJenaOptions(HashMap namespaceMap, SQLGenContext genContext) throws RDFException{
      // Jena New Query Hint Support 
      genContext.jenaHTHint = "";
      genContext.jenaFSHint = "";
      if(m_szOptions.contains("USE_JENA_HINTS=T")){

        // set default hint
        genContext.jenaHTHint  += " ALLOW_DUP=T ";
        String key = "http://oracle.com/semtech#";
        if (namespaceMap.containsKey("ORACLE_SEM_HT_NS")) {
           String namespace = (String)namespaceMap.get("ORACLE_SEM_HT_NS");
           if (namespace.startsWith(key)) {
             String sub_namespace = namespace.substring(key.length());
             // Plain assignment, so a matching HT namespace replaces the default " ALLOW_DUP=T "
             // instead of adding to it.
             genContext.jenaHTHint = "HINT0 = { " + sub_namespace + " }";
           }
        }
        
        if (namespaceMap.containsKey("ORACLE_SEM_FS_NS")) {
           String namespace = (String) namespaceMap.get("ORACLE_SEM_FS_NS");
           if (namespace.startsWith(key)) {
             // Upper-cased so keys match case-insensitively; e.g. a suffix "dop=4,result_cache"
             // becomes the keys DOP=4 and RESULT_CACHE.
             String sub_namespace = namespace.substring(key.length()).toUpperCase();
             String[]  javaKeys ;
             String curKey ;

             // Keys copied into the HT hint; STRICT_DEFAULT=T is matched here before the generic
             // key=value branch could take it.
             Map htOnlyHints= new HashMap();
              htOnlyHints.put("INF_ONLY", "INF_ONLY=T");
              htOnlyHints.put("STRICT_DEFAULT=T","STRICT_DEFAULT=T");

             Map dupHints = new HashMap();
             // ALLOW_DUP=F is handled by deleting the ALLOW_DUP=T text already in the HT hint.
             dupHints.put("ALLOW_DUP=F","ALLOW_DUP=T");

             // Option names that become FS hints of the form NAME(n); DEGREE and DOP both map to
             // PARALLEL.
             Map fsParHints = new HashMap();
             fsParHints.put("DEGREE", "PARALLEL");
             fsParHints.put("DOP", "PARALLEL");
             fsParHints.put("ODS", "DYNAMIC_SAMPLING");

             Map fsSpecialHints = new HashMap();
             fsSpecialHints.put("RESULT_CACHE", "RESULT_CACHE");
             
             // Each comma-separated key is tested against the maps in a fixed order; keys matching
             // none of them are ignored.
             javaKeys = sub_namespace.split(",");

             for (int hintIndex = 0; hintIndex < javaKeys.length; hintIndex++ ) {
                 curKey = javaKeys[hintIndex]; 
                 if (htOnlyHints.containsKey(curKey)){
                     genContext.jenaHTHint += " " + (String)htOnlyHints.get(curKey);

                 } else if (dupHints.containsKey(curKey)){
                  // Remove dup hint from ht
                      genContext.jenaHTHint = genContext.jenaHTHint.replaceAll((String)dupHints.get(curKey), "");
                 

                 } else if (fsSpecialHints.containsKey(curKey)) {
                    genContext.jenaFSHint += " " + (String)fsSpecialHints.get(curKey) ;
          
                 } else if (curKey.indexOf("=")>0){
                     // Only keys with '=' after the first character reach here; the part before
                     // '=' selects the FS hint, e.g. DOP=4 gives parString DOP.
                     String parString = curKey.substring(0, curKey.indexOf("=")); 
                     if (fsParHints.containsKey(parString)) { 
                          // get out degree option
                          int outDegree = Integer.parseInt(QueryUtils.extractPlainOption( curKey, parString));
                          genContext.jenaFSHint += " " + (String)fsParHints.get(parString) + "(" +outDegree+ ")";
                     }
                 }

              }

           }

        }
        // The FS hint is left on genContext only; callers read jenaFSHint themselves.
        genContext.queryOptions += genContext.jenaHTHint;
      }

  }
	
  /**
   * Null resets the options to a single space; otherwise the string replaces the previous options,
   * and ENF_VPD=T anywhere in it turns on VPD enforcement.
   */
  public void setOptions(String szOptions){
	  if(szOptions == null){
		  m_szOptions = " ";
	  } else {
	      if (szOptions.indexOf("ENF_VPD=T")>=0) {
		      flag |= FLAG_ENFORCEVPD;  
	      }
		m_szOptions = szOptions;
      }
  }
  
  
  /**
   * Initializes a new TranslateEngine (stuff that could be done just once, even
   * for multiple queries)
   **/
  public TranslateEngine(int flag, Connection conn)
  {
    // The parser is built without a reader because each parse call receives the query text
    // directly.
    parser = new sparqlParse((Reader)null);
    this.conn = conn;
    this.flag = flag;
  }

  /**
   * Package-private constructor; flag stays 0, so no FLAG_ bits are active until setOptions adds
   * one.
   */
  TranslateEngine(Connection conn)
  {
    parser = new sparqlParse((Reader)null);
    this.conn = conn;
  }

  /**
   * Parses the query and runs the optimizer chain in list order, each optimizer taking the
   * previous one's tree, then prints the result as SPARQL text. ParseExceptions from the
   * optimizers become RDFExceptions, while those from the initial parse propagate unchanged.
   */
  public String parseAndUnparse(String query,String networkOwnerName,String networkName) throws ParseException,RDFException,SQLException
  {
    HashMap namespaceMap = SPARQLEngine.setupNamespaceMap();
    String clnPfxForRdfObjName = QueryUtils.getPfxForRdfObjName(QueryUtils.getNetworkOwnerOrMdsys(networkOwnerName),QueryUtils.getNetworkNameOrEmptyString(networkName));
    String storageForm = QueryUtils.getNetworkStorageForm(conn,clnPfxForRdfObjName);
    
    // UNESC storage networks need the STORAGE_FORM option so the parser treats literal text in
    // that form.
    Node current = parser.parse(query, namespaceMap,
          getOptions()+
                         (storageForm.equals("UNESC") ? " STORAGE_FORM=UNESC " : "" ) );
    
    List<SparqlQueryOptimizer> optimizers = new ArrayList<SparqlQueryOptimizer>();
    // collections and [ ] lists are expanded first: TurtleExpandOptimizer takes atoms only
    optimizers.add(new CollectionExpandOptimizer());
    optimizers.add(new BNPropListExpandOptimizer());
    optimizers.add(new GroupByAliasRewriteOptimizer());
    optimizers.add(new BindRewriteOptimizer());
    optimizers.add(new TurtleExpandOptimizer());
    optimizers.add(new ConstructExpandOptimizer());
    optimizers.add(new BindingsRewriteOptimizer());	
    optimizers.add(new ValuesRewriteOptimizer());
    // Runs last so it reduces group graph patterns already reshaped by the rewrites above.
    optimizers.add(new GGPReduceOptimizer());

    try {
      for (SparqlQueryOptimizer opt : optimizers) {
          current = opt.optimizeQuery(current);
      }
    } catch (ParseException e) {
        throw new RDFException(e.getMessage());
    }
    
    return current.printSPARQLText();
  }

  /**
   * Convenience form that always re-parses the pattern.
   */
  public String[] getPatternVariables(String pattern, String options)throws ParseException, SQLException, RDFException
  {
    return getPatternVariables(pattern, options, true);
  }

  /**
   * Returns the variable signature for the pattern, using the top-level query node when the parse
   * produced one and the parser's variable map otherwise. With newParse false nothing is parsed,
   * so the result describes the last parse, which is how translateQueryPattern reuses its own
   * parse.
   */
  public String[] getPatternVariables(String pattern, String options, boolean newParse)throws ParseException, SQLException, RDFException
  {
    String[] results = null;

    if( newParse == true ){
      parser.reset();
    
      parser.parse(pattern, null, getOptions()+ options);
    }
    
    if (parser.hasTopLevelQueryNode())
    {
      ASTTopLevelQueryNode tnode = parser.getTopLevelQueryNode();
      String tempValue = "" ;
      // A null options argument leaves tempValue empty, so the default
      // returnVDollarSignature(false, false) form is chosen.
      if ( options != null )
        tempValue = options.toUpperCase() ;
            
      // Substring tests in this order: e.g. options "rdft_only=vc" upper-case to RDFT_ONLY=VC and
      // select returnSignature(true), while "PLUS_RDFT=T" selects returnVDollarSignature(true,
      // false).
      if(tempValue.indexOf(PG_MATCH)>=0)
        results = tnode.getselDesc().returnPGSignature();
      else if(tempValue.indexOf(RDF_TERMS_ONLY)>=0)
       results = tnode.getselDesc().returnSignature(false);      
      else if(tempValue.indexOf(PLUS_RDF_TERMS)>=0)
       results = tnode.getselDesc().returnVDollarSignature(true, false);      
      else if(tempValue.indexOf(VC_TERMS_ONLY)>=0)
       results = tnode.getselDesc().returnSignature(true);  
      else if(tempValue.indexOf(PLUS_VC_TERMS)>=0)
        results = tnode.getselDesc().returnVDollarSignature(true, true);
      else
        results = tnode.getselDesc().returnVDollarSignature(false, false);
   }
    else /* fall back */
      results = parser.variables.returnSignature();

    return results;
  }
  
  public void getSources(String pattern, HashMap namespaceMap, 
                         Collection<String> defaultGraphs, 
                         Collection<String> namedGraphs)
                         throws ParseException, SQLException, RDFException
  {
     // Delegates with no extra options.
     getSources(pattern, namespaceMap, defaultGraphs, namedGraphs, "");
  }
    
  /**
   * Parses the pattern with the boolean parse overload and appends its default and named graphs to
   * the caller's collections, which are added to and never cleared; a parse without a top-level
   * node adds nothing.
   */
  public void getSources(String pattern, HashMap namespaceMap, 
                         Collection<String> defaultGraphs, 
                         Collection<String> namedGraphs, 
                         String extraOptions)
                         throws ParseException, SQLException, RDFException
  {
    parser.reset();
    parser.parse(pattern, namespaceMap, true,  getOptions()+
                 extraOptions);
    
    if (parser.hasTopLevelQueryNode())
    {
      ASTTopLevelQueryNode tnode = parser.getTopLevelQueryNode();
      defaultGraphs.addAll( tnode.getsourceDesc().getDefaultGraphs());
      namedGraphs.addAll( tnode.getsourceDesc().getNamedGraphs() );
    }
   }

  /**
   * Asks sem_apis.get_plan_cost for the optimizer cost of the SQL text, passed through a
   * session-duration temporary CLOB so long statements fit. A SQLException while preparing or
   * running the query yields Long.MAX_VALUE, so a candidate that cannot be costed always loses the
   * comparison in translateQueryPattern.
   */
  private long getPlanCost(String sqlQuery) throws SQLException, RDFException
   {
      PreparedStatement stmt = null;
      ResultSet rset = null;
      long cost = 0;
      // create a temp CLOB for SQL query text
      Clob sqlClob = CLOB.createTemporary(conn, false, CLOB.DURATION_SESSION);
      
      try {
         stmt = conn.prepareStatement("SELECT sem_apis.get_plan_cost( ? ) from dual");
         
        // Set the CLOB data into the temp CLOB locator
        sqlClob.setString(1L, sqlQuery);
         
         stmt.setClob(1, sqlClob); 
         
         rset = stmt.executeQuery();
         // If several rows came back the last one would win; one row from dual is expected.
         while (rset.next()) {
            cost = rset.getLong(1);
         }
      } catch (SQLException sqle) {
         // ERROR in query translation - 
         // set cost to maximum value so that this query is disregarded
         cost = Long.MAX_VALUE;
      }
      finally {
         // The temporary CLOB is freed in finally so session-duration LOBs do not accumulate
         // across calls.
         if(sqlClob != null) {
            sqlClob.free();
         }
         if(rset != null) {
            rset.close();
         }
         if(stmt != null) {
            stmt.close();
         }
      }
      
      return cost;
   }
   
  public String translateQueryPattern(int[] namedVars, String pattern,
                                      String[] graphNames,
                                      String opt,
                                      long opt_int,
                                      String execURI,
                                      long[] iths,
                                      long[] ithsep,
                                      long[] itho,
                                      String[] projVars,
                                      HashMap namespaceMap,
                                      String dataset,
                                      String[][] tablesOut,
                                      int[] out_flags, 
                                      List<Integer> illegalFilterVarIdx,
                                      String[] optVar, 
                                      int[] model_types, 
                                      int isRdfVW, String networkOwnerName,String networkName)
                                      throws SQLException, ParseException, RDFException, TypeException, FilterException
  {
     // Passes null for the variable map, the SPM components and the generation context, so a fresh
     // SQLGenContext is created.
     return translateQueryPattern(
           namedVars, 
           pattern, 
           graphNames, 
           opt, 
           opt_int, 
           execURI, 
           iths, 
           ithsep, 
           itho,
           projVars, 
           namespaceMap, 
           dataset, 
           tablesOut, 
           out_flags, 
           illegalFilterVarIdx, 
           optVar, 
           model_types, 
           isRdfVW, 
           null,
           null,
           null,
           networkOwnerName,networkName
           );
  }

  public String translateQueryPattern(int[] namedVars, 
      String pattern,
      String[] graphNames,
      String opt,
      long opt_int,
      String execURI,
      long[] iths,
      long[] ithsep,
      long[] itho,
      String[] projVars,
      HashMap namespaceMap,
      String dataset,
      String[][] tablesOut,
      int[] out_flags, 
      List<Integer> illegalFilterVarIdx,
      String[] optVar, 
      int[] model_types, 
      int isRdfVW,
      Map<String, String> orig2newVarMap,
      String networkOwnerName,String networkName)
      throws SQLException, ParseException, RDFException, TypeException, FilterException
  {
    // Same as the full overload with no SPM components and a fresh generation context.
    return translateQueryPattern(
          namedVars, 
          pattern, 
          graphNames, 
          opt, 
          opt_int, 
          execURI, 
          iths, 
          ithsep, 
          itho,
          projVars, 
          namespaceMap, 
          dataset, 
          tablesOut, 
          out_flags, 
          illegalFilterVarIdx, 
          optVar, 
          model_types, 
          isRdfVW, 
          orig2newVarMap,
          null,
          null,
          networkOwnerName,networkName
          );
  }
  
  // out_flags: 0 if sql generated not too long, and no bad filters
  //            1 if bad filters detected
  //            2 if sql generated too long
  public String translateQueryPattern(int[] namedVars, 
      String pattern,
      String[] graphNames,
      String opt,
      long opt_int,
      String execURI,
      long[] iths,
      long[] ithsep,
      long[] itho,
      String[] projVars,
      HashMap namespaceMap,
      String dataset,
      String[][] tablesOut,
      int[] out_flags, 
      List<Integer> illegalFilterVarIdx,
      String[] optVar, 
      int[] model_types, 
      int isRdfVW, 
      Map<String, String> orig2newVarMap,
      SPMComponents existingSpmComp,
      SQLGenContext genContext,
      String networkOwnerName, String networkName)
      throws SQLException, ParseException, RDFException, TypeException, FilterException
  {
    // Exactly one of these becomes 1 when the first child of the root has id 3, 5 or 2; otherwise
    // all stay 0 and the method returns the "Unrecognized" message.
    int type5 = 0;
    int type2 = 0;
    int type3 = 0;
    String jngsql=null;
    String sql=null;
    String bindSQL = null;  // Jena-New Query Hint Support
    // May be null; SPARQLEngine.translateSPARQL receives it as given.
    SPMComponents spmComp = existingSpmComp;
    // A caller-supplied context is mutated in place, including spmEnabled, which the SPM cost
    // comparison below sets to false.
    if (genContext == null)
      genContext = new SQLGenContext();

    genContext.conn = conn;
    genContext.dbVersion = QueryUtils.getDatabaseVersion(this.conn);
    // Versions older than 12.2 fail here, before any parsing.
    if (!genContext.dbVersion.isCompatible(OracleDatabaseVersion.V_12_2)) {
        throw new RDFException("Database versions older than 12.2 are not supported");
    }
    genContext.clnNetworkOwner = QueryUtils.getNetworkOwnerOrMdsys(networkOwnerName);
    genContext.clnNetworkName = QueryUtils.getNetworkNameOrEmptyString(networkName);
    genContext.clnPfxForRdfObjName = QueryUtils.getPfxForRdfObjName(genContext.clnNetworkOwner,genContext.clnNetworkName);
 
    // Storage form and max string size are queried only when the context has no model metadata
    // yet, so a reused context skips these round trips.
    if (!genContext.isModelMetadataInited()) { 
       genContext.networkStorageForm=QueryUtils.getNetworkStorageForm(conn,genContext.clnPfxForRdfObjName);
       genContext.networkMaxStringSize=QueryUtils.getNetworkMaxStringSize(conn,genContext.clnPfxForRdfObjName);
    } 
    
    // The parser must be reset first because its URI, literal and variable maps feed the
    // resolution and signature steps below.
    parser.reset();
    SimpleNode root1tn= parser.parse(pattern, namespaceMap,
                 getOptions() + (genContext.networkStorageForm.equals("UNESC") ? " STORAGE_FORM=UNESC " : "" ));

    // Copies the parser's original-to-new variable name mapping for callers that need to relate
    // the pattern's variables to the rewritten ones.
    if (orig2newVarMap != null)
      orig2newVarMap.putAll(parser.getOrigVarMap());

    genContext.queryOptions = getOptions();

    // Must run after queryOptions is set from getOptions(), because it appends the Jena HT hint to
    // that string.
    setJenaOptions(namespaceMap,genContext);
    SPARQLEngine.setOptimizerHints(namespaceMap, genContext);
    
    // Projects every variable: namedVars is rebuilt as 0..n-1 where n is half the signature
    // length, e.g. a signature of 6 entries gives {0, 1, 2}. newParse false reuses the parse
    // above, which a reparse would otherwise reset.
    if ((flag & FLAG_PROJECTALL) != 0) {
      int size = getPatternVariables(pattern, genContext.queryOptions, false).length / 2;
      namedVars = new int[size];
      for (int i = 0; i < namedVars.length; i++)
        namedVars[i] = i;
    }

    // Root id 0 with first child id 3, 5 or 2 selects the syntax type recorded in
    // genContext.syntaxType.
    if (root1tn.id == 0) // Root.
    {
      SimpleNode child1tn = (SimpleNode) root1tn.jjtGetChild(0);
      if (child1tn.id == 3)
      {
        type3 = 1;
        genContext.syntaxType = 3;
      }
      else if (child1tn.id == 5)
      {
        type5 = 1;
        genContext.syntaxType = 5;
      }
      else if (child1tn.id == 2)
      {
        type2 = 1;
        genContext.syntaxType = 2;
      }
      else{
        System.out.println("Unexpected AST firstChild id: "+child1tn.id+"\n");
      }
    }
    else{
      System.out.println("Unexpected AST root id: "+root1tn.id+"\n");
    }
    if (type5 != 0 || type3 != 0 || type2 != 0)
    {
        // resolve before applying VPD, otherwise the constant term check will fail
        String localValueDollarname = QueryUtils.getLocalValueDollarName(genContext.clnPfxForRdfObjName);
        // A bracketed USE_LOCAL_VALUES option replaces the default local values table name, and
        // the name is rejected with an RDFException when isSafeTabName returns false.
        String localValueDollarnameOption = QueryUtils.extractBracketedOption(genContext.queryOptions.toUpperCase(), "USE_LOCAL_VALUES");

        if (localValueDollarnameOption != null) {
            localValueDollarname = localValueDollarnameOption;
            
            if (QueryUtils.isSafeTabName(localValueDollarname) == false)
                throw new RDFException("Invalid local values table name");
        }
        parser.URIs.resolve(conn, localValueDollarname);
        
        // check for OPT_SAMEAS=T option        
        if(genContext.queryOptions.indexOf("OPT_SAMEAS=T")!=(-1)){
            // OPT_SAMEAS=T maps the resolved URI IDs to canonical IDs using the opt argument
            // before SQL is generated.
            parser.URIs.updateToCanonicalIDs(conn, opt, genContext.clnPfxForRdfObjName);
        }        

        // resolving literals
        parser.literals.resolve(conn, localValueDollarname, genContext.dbVersion, genContext.networkMaxStringSize);

      // VPD enforcement works only on curly-brace patterns (syntax type 2) and rewrites the parsed
      // tree through sparqlSemAnalyzer before SQL generation.
      if ((flag&FLAG_ENFORCEVPD)>0)
      {
        if (type2 == 0)
          throw new ParseException("VPD: Unrecognized RDF Query format for VPD. Use Curly Brace Syntax");

        sparqlSemAnalyzer semanalyzer = new sparqlSemAnalyzer(
                   graphNames, true, conn, parser.URIs, parser.literals);
        if (root1tn instanceof ASTInput)
        {
          ASTInput root1 = (ASTInput)root1tn;
          semanalyzer.applyVPDPolicy(root1);
        }
        else
          throw new RDFException("RDFVPD Internal Error [root node is not of ASTInput type]");
      }

      // Hands the resolved URI, literal and variable maps to the generator; every SQL builder
      // below reads them from genContext.
      genContext.srcTabName = "BASIC_TRIPLES";
      genContext.URImap = parser.URIs;
      genContext.varMap = parser.variables;
      genContext.litMap = parser.literals;
      genContext.models = graphNames;
      genContext.model_types = model_types;
      if (isRdfVW == 1)
          genContext.isRdfVWModel = true;
      else
          genContext.isRdfVWModel = false;

      // Semantic search modes also require curly-brace syntax; each engine flag maps to a context
      // bit: MATCH_UNNAMED to 0x4, CTX_SPEC_SPARQL to 0x1, CTX_PLUS_SPARQL to 0x2.
      if ((flag&(FLAG_CTX_SPEC_SPARQL|FLAG_CTX_PLUS_SPARQL|FLAG_MATCH_UNNAMED))>0)
      {
        if (type2 == 0)
          throw new ParseException("CTX: Unrecognized RDF Query format for Semantic Search. Use Curly Brace Syntax");

        if ((flag&FLAG_MATCH_UNNAMED)>0)
          genContext.contextFlags |= 0x4;

        if ((flag&FLAG_CTX_SPEC_SPARQL)>0)
          genContext.contextFlags |= 0x1;

        if ((flag&FLAG_CTX_PLUS_SPARQL)>0)
          genContext.contextFlags |= 0x2;
      }

      if (parser.baseURISet)
      {
        genContext.baseURI = parser.baseURI.getBaseURI();
        genContext.baseURIset = 1;
      }   
      
      int isTopDown=0;
      // If top-down is specified in the Query Options, then top-down is enabled.
	      if( genContext.queryOptions.indexOf(TOP_DOWN_TRANS)>=0)
	  	  	isTopDown=1;
   	
      // Top-down generation is used when TOP_DOWN_TRANS=T is in the options or when the syntax is
      // type 3; types 2 and 5 otherwise go through SPARQLEngine.
      if(isTopDown!=0||(type5==0&&type2==0)){
    	  
    	  // forcing top-down
    	  genContext.usingTopDownTrans=true; 
    	  genContext.filterFlags |= 4;

    	 // Whether the pattern ends with a space is passed through to the generator.
    	 GenerateQuery rqc = new GenerateQuery(pattern.endsWith(" "), genContext.queryOptions);
         	 	 
         // Now, get the model IDs from the model names.
     	 rqc.addWithMap("BASIC_TRIPLES", rqc.resolveModels(genContext,graphNames, opt, opt_int, execURI, dataset, iths, ithsep, itho, projVars, flag));
     	 
     	 // Type 3 syntax builds the SQL from link and value joins, with the hint built once for
     	 // the open section and again for the close section.
     	 if (type5==0&&type2==0){
	      	 rqc.buildHint(genContext,false); // false for not in close section. 
	         rqc.buildJoin_LINK(genContext,root1tn);
	         if ((flag&FLAG_PROJECTALL)!=0)
	           rqc.buildJoin_VALUE(genContext,null);
	         else
	           rqc.buildJoin_VALUE(genContext,namedVars);
	         rqc.buildHint(genContext,true);
             // adjust hint in the open section, which is not accessiable in the first call but available now.	         
             if (rqc.hint0present) {
               // The open-section hint is only known after the second buildHint call, so the WHERE
               // clauses are adjusted afterwards when HINT0 was present.
               rqc.adjustWhereVec(genContext);
             }
	  
	         jngsql=rqc.buildSQLQuery(true);
     	  } else{
              // use full SPARQL grammar
     	  	if (type5!=0&&isTopDown!=0)
            throw new ParseException("Top-down translation is not allowed with full SPARQL syntax");

            // Type 2 with the top-down option reaches here and uses the full SPARQL grammar
            // builder; type 5 with that option is rejected just above.
            jngsql = rqc.buildSQLfromSPARQL(genContext,root1tn, parser.getTopLevelQueryNode(),namedVars, flag, out_flags, 
            		illegalFilterVarIdx, optVar);
     	  }
     		
  	      sql = jngsql;
     		
     	}   else {
         //Jena New Query Hint Support, Start
         if (genContext.queryOptions.indexOf("__localBindQ=[") >= 0){
          	  int idx = genContext.queryOptions.indexOf("__localBindQ=[");
          	  int bracketIndex = genContext.queryOptions.indexOf("]",idx);
          	  bindSQL = genContext.queryOptions.substring(idx+14, bracketIndex);
          	  System.out.println("bindSQL=["+bindSQL+"]");
         }
         // Jena New Query Hint Support, End
         
         SPARQLEngine.setQueryOptions(genContext, flag);

         // Query options must be applied to genContext before the triple row sources and the
         // SPARQL translation that read them.
         SPARQLEngine.setTripleRowSources(genContext, graphNames, opt, opt_int, execURI, dataset, iths, ithsep, itho, projVars, flag);

         sql = SPARQLEngine.translateSPARQL(genContext,root1tn, parser.getTopLevelQueryNode(), namedVars, bindSQL, spmComp);
     }
     
      // Fills tablesOut[0] with the same signature choice as getPatternVariables, but from
      // getOptions() rather than genContext.queryOptions; getOptions() cannot return null because
      // setOptions maps null to a space.
      if (parser.hasTopLevelQueryNode())
      {
          ASTTopLevelQueryNode tnode = parser.getTopLevelQueryNode();
          String tempValue = "" ;
          if ( getOptions() != null )
              tempValue = getOptions().toUpperCase() ;
                
          if(tempValue.indexOf(PG_MATCH)>=0)
              tablesOut[0] = tnode.getselDesc().returnPGSignature();
          else if(tempValue.indexOf(RDF_TERMS_ONLY)>=0)
              tablesOut[0] = tnode.getselDesc().returnSignature(false);      
          else if(tempValue.indexOf(PLUS_RDF_TERMS)>=0)
              tablesOut[0] = tnode.getselDesc().returnVDollarSignature(true, false);
          else if(tempValue.indexOf(VC_TERMS_ONLY)>=0)
              tablesOut[0] = tnode.getselDesc().returnSignature(true);      
          else if(tempValue.indexOf(PLUS_VC_TERMS)>=0)
              tablesOut[0] = tnode.getselDesc().returnVDollarSignature(true, true);
          else
              tablesOut[0] = tnode.getselDesc().returnVDollarSignature(false, false);
      } else 
      {
        tablesOut[0] = parser.variables.returnSignature();
      }

      // E.g. 70000 characters against the 64536 limit empties the SQL and sets FLAG_LONG_QUERY so
      // the caller falls back to start-fetch-close; FLAG_FROM_START disables the check.
      if ((flag&FLAG_FROM_START)==0 && sql.length()>MAX_REWRITE_LENGTH){
          QueryUtils.log("Query length ["+sql.length()+"] exceedes max query rewrite length ["+MAX_REWRITE_LENGTH+"] ... falling back to start-fetch-close strategy"+"\n");
          sql = "";
          out_flags[0] |= FLAG_LONG_QUERY;
      }
      
      // Assigning "" above stores the interned literal, so this reference comparison skips the
      // cost comparison for discarded SQL. The comparison runs only when SPM was used, is
      // cost-based and is not enforced.
      if ( sql != "" && genContext.spmUsedInQuery == true && 
           genContext.spmCostBased == true && genContext.spmEnforced == false) {
         // SPM is used. Compare plan cost of signature query with rewritten query
         
         long sigQueryCost = 0;
         long rwrQueryCost = 0;
         
         sigQueryCost = getPlanCost(sql);
         
         // get query without SPM package
         genContext.spmEnabled = false;
         
         // With spmEnabled now false, the same tree is translated again to get the variant without
         // the SPM package.
         jngsql = SPARQLEngine.translateSPARQL(genContext, root1tn, parser.getTopLevelQueryNode(),namedVars, bindSQL, spmComp);

          // When the non-SPM variant is too long, the SPM version is returned without costing it.
          if ((flag&FLAG_FROM_START)==0 && jngsql.length()>MAX_REWRITE_LENGTH){
              return sql;
          }
         
         rwrQueryCost = getPlanCost(jngsql);
         
         // Only a strictly cheaper variant is returned, e.g. costs 120 against 90 return jngsql;
         // ties, including both costs being Long.MAX_VALUE, keep the SPM SQL.
         if (sigQueryCost > rwrQueryCost ) {
           return jngsql;
         }
         
       }

    } else
    {
      sql = "Unrecognized RDF Query format!";
    }

    return sql;
  }

  public String unparse(Vector tripleAtomsets, HashSet ids, URIset URImap)
  {
    int a;
    String theText;
    theText = "";
    ASTTripleAtom[] atoms2;
    ASTTripleAtom tale;
    for (Iterator i = tripleAtomsets.iterator(); i.hasNext();)
    {
      atoms2 = (ASTTripleAtom[])i.next();
      theText += "(";      
      for (a = 0; a < 3; a++)
      {
        //Triple Atom
        tale = atoms2[a];
        if (a > 0)
          theText += " ";   		
        switch (tale.type)
        {
        case 0:
          theText += "?" + tale.name;
          break;
        case 1:
          theText += "<" + tale.name + ">";
          // Predicate-position URIs (a == 1) add their looked-up ID to ids when a set is supplied;
          // expandPattern uses these IDs.
          if(a==1 && ids != null){
        	  ids.add( URImap.get( tale.name ) );
          }
          break;
        case 2:
          theText += tale.name;
          break;
        case 3:
          theText += "\"" + tale.name + "\"";
          break;
        case 4:
          theText += "\"" + tale.name + "\"" + "@" + tale.litLang;
          break;
        case 5:
        case 6:
          theText += "\"" + tale.name + "\"" + "^^<" + tale.litType + ">";                   			   
          break;
        }
      }
      theText += ")";            
    }
    return theText;
  }
  
  /**
   * Parses a rule's antecedent and consequent, rejects consequent variables not bound by the
   * antecedent, resolves and creates terms in the network, then rewrites both patterns in place as
   * unparsed triples. ntriples[0] and nvars[0] receive the consequent's counts, and the result
   * holds the predicate IDs of both patterns, or null when there are none.
   */
  public long[] expandPattern(String[] antePattern, String[] consPattern, HashMap namespaceMap, int[] ntriples, int[] nvars, String networkOwnerName,String networkName) 
		  throws ParseException, SQLException, RDFException{    
	 
    HashSet ids = new HashSet();  
	  
	 String clnPfxForRdfObjName = QueryUtils.getPfxForRdfObjName(QueryUtils.getNetworkOwnerOrMdsys(networkOwnerName),QueryUtils.getNetworkNameOrEmptyString(networkName));
	 
	 String storageForm = QueryUtils.getNetworkStorageForm(conn,clnPfxForRdfObjName);
	 String Options = getOptions()+
              (storageForm.equals("UNESC") ? " STORAGE_FORM=UNESC " : "" );
	 int maxStringSize = QueryUtils.getNetworkMaxStringSize(conn,clnPfxForRdfObjName);

	    
     parser.reset();
     ASTInput rootan= null;
     Set avars = null;    
    		       
     // An empty antecedent leaves avars null, so every consequent variable counts as unbound.
     if ( antePattern[0].equals("") ){
    	 rootan = null;
    	 avars = null;
     }else{
         rootan = parser.parse(antePattern[0], namespaceMap,Options);
         avars = parser.variables.set.keySet();
     }
     
     ASTInput roottn = parser.parse(consPattern[0], namespaceMap, Options);
     Set tvars = parser.variables.set.keySet();
     if(avars != null)
    	 tvars.removeAll(avars);
     
     // Any consequent variable left after removing the antecedent ones fails the rule, and the
     // message names the first one.
     if ( !tvars.isEmpty() ) {
  	   throw new RDFException("Consequent variable '"+tvars.iterator().next()+  
                                       "' is unbound in antecedent.");
   }    
    String clnPfxForRdfObjName1 = QueryUtils.getPfxForRdfObjName(QueryUtils.getNetworkOwnerOrMdsys(networkOwnerName),QueryUtils.getNetworkNameOrEmptyString(networkName));
    String localValueDollarname = QueryUtils.getLocalValueDollarName(clnPfxForRdfObjName1);
    // Unresolved URIs and literals are created in the network after resolution, so every term
    // written by unparse can map to an ID.
    parser.URIs.resolve(conn, localValueDollarname);
    parser.URIs.createUnresolved(conn);
    
    parser.literals.resolve(conn, localValueDollarname,maxStringSize);

    parser.literals.createUnresolved(conn);

    if(rootan != null){
    	rootan.collect();
        antePattern[0] = unparse(rootan.getTriples(),ids,parser.URIs);
    }
    roottn.collect();
    consPattern[0] = unparse(roottn.getTriples(),ids,parser.URIs);
    ntriples[0] = roottn.getNTriples();
    nvars[0] = roottn.getNVars();
  
    // The set removes duplicate IDs, and the returned order follows the HashSet, not the pattern;
    // Long.parseLong throws if an ID string is not numeric.
    if ( ids.isEmpty() )
  		  return null;
    
    long idArray[] = new long[ids.size()];
    Iterator idIterator = ids.iterator();
    int i=0;
    while ( idIterator.hasNext() ){
    		String idString = (String)idIterator.next();
    		idArray[i++] = Long.parseLong( idString );
    }
    return idArray;
      
   }

  /**
   * Validates and rewrites a VPD apply pattern: at least one consequent variable must also appear
   * in the antecedent, otherwise an RDFException is raised. Terms are resolved and created, both
   * trees are reduced by GGPReduceOptimizer, the constraint locations are collected into the
   * returned list, and both patterns are replaced in place with their unparsed SPARQL.
   */
  public ArrayList<String> processVPDPatterns(String[] antePattern, String[] consPattern, HashMap namespaceMap) 
	throws ParseException, RDFException
  {
    ASTInput rootan= null;
    ASTInput roottn = null;
    ArrayList<String> constrloc = new ArrayList<String>();
    
    parser.reset();
    rootan = parser.parse(antePattern[0], namespaceMap,
                   getOptions());
    Set avars = parser.variables.set.keySet();
    
    roottn = parser.parse(consPattern[0], namespaceMap, 
                   getOptions());
    Set tvars = parser.variables.set.keySet();
    
    int orig_size = tvars.size();
    if(avars != null) {
       tvars.removeAll(avars);
    }
    
    // An unchanged size means no consequent variable was bound by the antecedent, e.g. consequent
    // {?a, ?b} and antecedent {?c}.
    if(orig_size == tvars.size()) {
       throw new RDFException("invalid apply pattern with all unbound variables");
    }
    
    try {
       // Uses the resolve overloads without a local values table name and a literal size of 4000;
       // SQL failures are wrapped as RDFException with the cause kept.
       parser.URIs.resolve(conn);
       parser.URIs.createUnresolved(conn);
           
       parser.literals.resolve(conn, 4000);
       parser.literals.createUnresolved(conn);
    }
    catch(SQLException sqle) {
       throw new RDFException("URI/Literal resolution error:"+sqle.getMessage(), sqle);
    }

    SparqlQueryOptimizer optimizer = new GGPReduceOptimizer();

    ASTInput ante_root = null;
    ASTInput cons_root = null;
    
    try {
       // The optimizer's result is cast back to ASTInput because processVPDConstraint and
       // unparseSparql work on that type.
       ante_root = (ASTInput)optimizer.optimizeQuery(rootan);
       cons_root = (ASTInput)optimizer.optimizeQuery(roottn);
    }
    catch(Exception ge) {
       throw new RDFException(ge.getMessage(), ge);
    }
     
    sparqlSemAnalyzer.processVPDConstraint(tvars, ante_root, cons_root, parser.URIs, parser.literals, constrloc);

    antePattern[0] = sparqlSemAnalyzer.unparseSparql(ante_root);
    consPattern[0] = sparqlSemAnalyzer.unparseSparql(cons_root);
    
    return constrloc;
    
  }
}
