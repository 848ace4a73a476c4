package oracle.spatial.rdf.server;

import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;

/**
 * class containing the inference engine functionality.
 */
public class InferenceEngine {

  String models[];      // the user visible models from the query
  String rulebases[];   // all the rulebases
  String dest;          // the rules index
  String options;       // rules index options
  Connection conn;      // the JDBC connection to the database

  String m_sourceTab;

  String m_network_owner;
  String m_network_name;

  LinkedList axioms;    // list of axioms in database format
  LinkedList rules;     // list of rules (plus constraints) in database format

  URIset URIs;          // a collection of URI IDs keyed by value
  LiteralSet literals;  // a collection of literal IDs keyed by value

  String srcQuery;      // generated SQL query representing the source data

  boolean rdfsCMPAxioms;// does the set of rules include RDFS12

  InferenceEngine(String models[], String rulebases[], String dest,
                  String options, Connection conn,
                  String p_network_owner,
                  String p_network_name)
    throws SQLException
  {
    this.models = models;
    this.rulebases = rulebases;
    this.dest = dest;
    this.options = options;
    this.conn = conn;
    rules = new LinkedList();    // list of all rules to run
    axioms = new LinkedList();   // list of all axioms to insert
    rdfsCMPAxioms = false;

    m_network_owner    = p_network_owner;
    m_network_name     = p_network_name;
  }


  /**
   * Constructor using a temporary table instead of models as the source.
   */
  InferenceEngine(String p_sourceTab,
                  String rulebases[],
                  String dest,
                  String options,
                  Connection conn,
                  String p_network_owner,
                  String p_network_name)
    throws SQLException
  {
    m_sourceTab = p_sourceTab;
    this.rulebases = rulebases;
    this.dest = dest;
    this.options = options;
    this.conn = conn;
    rules = new LinkedList();    // list of all rules to run
    axioms = new LinkedList();   // list of all axioms to insert
    rdfsCMPAxioms = false;

    m_network_owner    = p_network_owner;
    m_network_name     = p_network_name;
  }


  /** prints the message on a new line to standard output */
  protected static void log( String what )
  {
    System.out.print("\n");
    System.out.print( what );
  }


  public void run()
    throws java.sql.SQLException, oracle.spatial.rdf.server.RDFException,
           ParseException
  {
    try
    {
      loadRules();
      resolveNames();
      srcQuery = generateSource( null );
      runRules();
    }
    finally
    {
      closeRules();
    }
  }  //  end run()


  public void update( String which )
    throws java.sql.SQLException, oracle.spatial.rdf.server.RDFException,
           ParseException
  {
    try
    {
      loadRules();
      resolveNames();
      srcQuery = generateSource( which );
      runRules();
    }
    finally
    {
      closeRules();
    }
  }  //  end update()


  /**
   * this method reads the rulebase tables to load up the rules from all rule
   * bases into our internal rule format.
   */
  public void loadRules()
    throws SQLException, RDFException, ParseException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    sparqlParse parser = new sparqlParse( (Reader)null );

    try
    {
      // general strategy, construct a huge union all query that selects
      // all the rules from all the different rulebase tables.  Group
      // by (ie "distinct") on the rule body, using MIN(name)
      // as the aggregate.  Then parse each resulting rule into our
      // internal format.

      String rdfPfx =
    	      QueryUtils.getPfxForRdfObjName(
    	          QueryUtils.getNetworkOwnerOrMdsys(m_network_owner),
    	          QueryUtils.getNetworkNameOrEmptyString(m_network_name));

      String unioned = "";
      for( int i=0; i < rulebases.length; i++ )
      {
        // The name is concatenated into the table name rather than bound, so it has to pass the
        // identifier check before any SQL is built.
        checkRulebaseName( rulebases[i] );
        // Each rulebase adds one branch joined by UNION ALL, so duplicates across rulebases
        // survive to the GROUP BY below rather than being dropped here.
        if( i > 0 )  unioned += "\nUNION ALL\n";
        // The '?' is bound to the rulebase name, so a rule name comes out as
        // "<rulebase>-<rule_name>"; there is exactly one bind per rulebase, in the same order as
        // the loop that binds them.
        unioned += "SELECT ? || '-' || rule_name name, " +
                      "consequents, antecedents, filter\n" +
                   "FROM " + rdfPfx + "RDFR_" + rulebases[i];
      }

      // Rules with an identical body from several rulebases collapse into one row; MIN(NAME) picks
      // the alphabetically smallest qualified name, so the same rulebases always give the same
      // name.
      String query = "SELECT MIN(NAME) NAME, consequents, antecedents, filter\n"+
                      "FROM (" + unioned + ")\n"+
                      "GROUP BY consequents, antecedents, filter";

      ps = conn.prepareStatement( query );
      for( int i=0; i < rulebases.length; i++ )
        ps.setString( i+1, rulebases[i] );
      rs = ps.executeQuery();
      while( rs.next() )
      {
        Rule rule = new Rule( rs, options );
        rule.parse( parser, conn, m_network_owner, m_network_name );
        // Type 1 rules are axioms that get inserted directly; every other type is run iteratively
        // by runRules.
        if (rule.type == 1)
          axioms.add( rule );
        else
          rules.add( rule );
        // Names carry a "<rulebase>-" prefix, so the rule name is matched as the suffix "-RDFS12".
        if( rule.name.endsWith("-RDFS12") )  rdfsCMPAxioms = true;
      }
      // The parser collects every URI and literal seen across all rules, so these sets are only
      // complete after the loop has finished.
      URIs = parser.URIs;
      literals = parser.literals;
    }
    finally
    {
      if( rs != null )  rs.close();
      if( ps != null )  ps.close();
    }
  }  //  end loadRules()


  /**
   * rulebase names become part of an unquoted table name, so they may
   * only hold characters allowed in an unquoted SQL identifier.
   */
  private static void checkRulebaseName( String name )
    throws SQLException
  {
    // A null or empty name would produce a bare prefix table name, so it is rejected outright.
    if( name == null || name.length() == 0 )
      throw new SQLException( "Invalid rulebase name" );
    for( int i=0; i < name.length(); i++ )
    {
      char c = name.charAt(i);
      // Only letters, digits, '_', '$' and '#' are accepted, so any quote, space, dot or operator
      // in a name fails the check.
      if( !Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#' )
        throw new SQLException( "Invalid rulebase name: " + name );
    }
  }


  /**
   * resolveNames takes the rules from the previous step and gives them
   * actual database IDs for constants, schemas, etc.
   */
  public void resolveNames()
    throws SQLException
  {
    // The RDFS12 axioms are built later through getOrCreate; registering their URIs here lets them
    // be resolved in the same batch as the rule constants.
    if( rdfsCMPAxioms )
    {
      URIs.put( "http://www.w3.org/1999/02/22-rdf-syntax-ns#type" );
      URIs.put( "http://www.w3.org/2000/01/rdf-schema#domain" );
      URIs.put( "http://www.w3.org/2000/01/rdf-schema#range" );
      URIs.put( "http://www.w3.org/2000/01/rdf-schema#Resource" );
      URIs.put( "http://www.w3.org/2000/01/rdf-schema#" +
                          "ContainerMembershipProperty" );
    }

    String rdfPfx =
      QueryUtils.getPfxForRdfObjName(
          QueryUtils.getNetworkOwnerOrMdsys(m_network_owner),
          QueryUtils.getNetworkNameOrEmptyString(m_network_name));
    String dollarPfx = QueryUtils.getLocalValueDollarName(rdfPfx);

    int templobMaxSize = QueryUtils.getNetworkMaxStringSize(conn, rdfPfx);

    // URIs and literals must be resolved before the rules, because Rule.resolve looks up their IDs
    // in these sets.
    URIs.resolve( conn, dollarPfx );
    literals.resolve( conn, dollarPfx, templobMaxSize );
    for (ListIterator I = rules.listIterator();  I.hasNext();)
    {
      Rule rule = (Rule)I.next();
      rule.resolve( conn, URIs, literals );
    }

    for (ListIterator I = axioms.listIterator();  I.hasNext();)
    {
      Rule rule = (Rule)I.next();
      rule.resolve( conn, URIs, literals );
    }
  }  //  end resolveNames()


  /**
   * Call analyze_intermediate.
   */
  private void collectStats()
    throws SQLException
  {
    CallableStatement stmt = null;
    StringBuffer sbSQL = new StringBuffer();
    try
    {
      sbSQL.append(" { call mdsys.rdf_apis.analyze_intermediate(?,?) } ");
      stmt = conn.prepareCall( sbSQL.toString() );

      stmt.setString(1, m_network_owner );
      stmt.setString(2, m_network_name );

      stmt.execute();
      
      stmt.close();
    }
    catch ( SQLException e )
    {
      try { if ( stmt != null )  stmt.close(); }
      catch ( SQLException ee ) { }

      throw e;
    }
  }



  private int getRowCount()
    throws SQLException
  {
    PreparedStatement ps = null;
    try
    {
      // dest is concatenated into the SQL text, not bound, and is used as it is.
      ps = conn.prepareStatement( "select count(1) from " + dest );
      int count = 0;
      ResultSet results = ps.executeQuery();

      // An empty result leaves count at 0.
      if ( results.next() )
      {
        count = results.getInt(1);
        results.close();
      }
      ps.close();

      return count;
    }
    catch ( SQLException e )
    {
      try { if ( ps != null )  ps.close(); }
      catch ( SQLException ee ) { }

      throw e;
    }
  }



  /**
   * inserts the axioms, then runs the rules repeatedly until no new
   * triples are inferred.
   */
  public void runRules()
    throws SQLException, RDFException
  {
    SQLGenContext context = new SQLGenContext();

    // all the axioms have to be run first

    runAxioms();

    context.srcTabName = "BASIC_TRIPLES";
    context.URImap = URIs;
    context.litMap = literals;

    // first convert all the rules to actual SQL

    for( ListIterator R = rules.listIterator(); R.hasNext(); )
    {
      Rule rule = (Rule)R.next();
      // Ignored rules are removed from the list, but generateSQL is still called on them in this
      // pass.
      if (rule.ignore)      // if the rule has no URIs, we can ignore it
        R.remove();
      rule.generateSQL(context, conn, srcQuery, dest); // get ready to run it
    }

    int preTotal  = getRowCount();
    int total  = preTotal;
    int runCount = 0;

    // repeat as long as we found new data
    for( int runs=0; runs == 0 || runCount > 0; runs++ )
    {
      runCount = 0;
      for( ListIterator R = rules.listIterator(); R.hasNext(); )
      {
        Rule rule = (Rule)R.next();
        int count = rule.run();
        // Committing after each rule keeps every rule's inserts visible to the next rule's query
        // on the same destination.
        conn.commit();
        runCount+= count;
        total += count;
        // New rows from a rule that references rdf:_N style properties need their container
        // membership axioms added before later rules see them.
        if( count > 0 && rdfsCMPAxioms && rule.has_liN )
        {
          HashSet tripleSet = new HashSet();
          addCMPAxioms( tripleSet, rule.liN_refs );
          filterAxioms( tripleSet );
          insertAxioms( tripleSet );
          rule.has_liN = false;
        }
        // A type 2 rule is dropped after it first produces rows, because the rule index cannot
        // gain anything more from it.
        if (count > 0 && rule.type == 2) {
          //this non deep joined rule won't contribute any
          //new triples to the rules index
          rule.close();
          R.remove();
        }
        /*
         * Refresh statistics when the triples have grown
         * by about 30% (and at least 200)
         */
        int deltaTriples = total - preTotal;
        // For example, with preTotal 1000 the stats are refreshed once 300 new rows exist; with
        // preTotal 100 they wait for 200 rows. The integer division rounds preTotal down to a
        // multiple of 10 first.
        if ((deltaTriples >= (preTotal / 10 * 3)) && (deltaTriples >= 200))
        {
          collectStats();

          // The threshold is re-based, so the next refresh needs another 30% of growth on top of
          // the new total.
          preTotal  = total;          
        }
      }
    }
  }  //  end runRules()


  /**
   * Cleanup any cursors associated with the rules which which otherwise
   * might keep the rule object in memory until the connection is closed
   * or the gc gets 'em.
   */
  void closeRules()
    throws SQLException
  {
    // if the inferencing never complete the rule loading phase,
    // rules will be null when we get here
    if (rules == null)  return;
    // close the prepared statements associated with the rules
    for( Iterator I = rules.listIterator(); I.hasNext(); )
    {
      Rule rule = (Rule)I.next();
      rule.close();
    }
  }  //  end closeRules()


  /**
   * this function generates the source query for the inference.
   *  @param which  passed on when resolving the models
   * @return  a query which retrieves based on source
   */
  String generateSource( String which )
    throws java.sql.SQLException, oracle.spatial.rdf.server.RDFException
  {
    StringBuffer query = new StringBuffer();
    String src;

    // fUseInline is fixed to false, so the INLINE wrapper is never generated.
    boolean fUseInline = false;
    if (fUseInline)
      query.append("SELECT /*+ INLINE */ start_node_id, p_value_id, " +
                   "canon_end_node_id, canon_end_node_id end_node_id\n " +
                   "from (");

    // A source table given to the constructor takes precedence over models, which are then never
    // read.
    if (m_sourceTab != null)
    {
        StringBuffer sbSQL = new StringBuffer();
        sbSQL.append("SELECT start_node_id, p_value_id, canon_end_node_id, ").append(
          "canon_end_node_id end_node_id\n").append(
          "FROM ").append(m_sourceTab);
        src = sbSQL.toString();
    }
    else
    {
        src =
        new GenerateQuery().resolveModels(
              conn,models, which, "VALID", m_network_owner, m_network_name);
    }

    // only add the selection from Source table if we got anything from it.
    if( src != null && src.trim().length() > 0 )
    {
      query.append(src);
      query.append("\nUNION ALL\n");
    }
    // The destination is always unioned in, so rules see the triples they inferred earlier as
    // source data.
    query.append( "SELECT start_node_id, p_value_id, canon_end_node_id, " +
                  "canon_end_node_id end_node_id\n" );
    
    query.append("FROM ").append(dest);

    if (fUseInline)
      query.append("\n)");
    return query.toString();
  }  //  end generateSource()


  /**
   * Gives n comma-separated markers, e.g. n=3 gives "?, ?, ?"; n must be at least 1.
   */
  String makeInList( int n )
  {
    String in = "?";
    for( int i=1; i < n; i++ )
      in +=  ", ?";
    return in;
  }

  /**
   * Gives n tuples of k markers, e.g. n=2, k=3 gives "(?, ?, ?), (?, ?, ?)".
   */
  String makeInList( int n, int k )
  {
    String IN = "(?";
    for( int i=1; i < k; i++ )
      IN +=  ", ?";
    IN += ")";
    String list = IN;
    for( int i=1; i < n; i++ )
      list +=  ", " + IN;
    return list;
  }


  /**
   * handle the axioms found in all of the rules, inserting them directly
   * into the dest index.  Some of the axioms are stored as special rules.
   * rdfs12 inserts a LOT of axioms, so we treat that one as a special
   * case.
   */
  void runAxioms()
    throws SQLException
  {
    // A HashSet drops duplicate axiom triples before the query is built, which relies on IDTriple
    // equality.
    HashSet triples = new HashSet();
    for( ListIterator A = axioms.listIterator(); A.hasNext(); )
    {
      Rule axiom = (Rule)A.next();
      IDTriple[] tt = axiom.getAxiomTriples(URIs, literals);

      for( int i=0; i < tt.length; i++ )
      {
        triples.add( tt[i] );
      }
      
      if( rdfsCMPAxioms && axiom.has_liN )
      {
        addCMPAxioms( triples, axiom.liN_refs );
        axiom.has_liN = false;
      }
    }
    if( rdfsCMPAxioms )
    {
      Statement stmt = null;
      ResultSet rset = null;
      try
      {
        stmt = conn.createStatement();
        // Every container membership property already present in the models gets its three RDFS12
        // axioms up front, not only those named by rules.
        rset = stmt.executeQuery(GenerateQuery.selectCMP(models));
        while( rset.next() )
        {
          String value_id = rset.getString("VALUE_ID");
          addCMPAxioms( triples, value_id );
        }
      }
      finally
      {
        if (rset != null)
          rset.close();
        if (stmt != null)
          stmt.close();
      }
    }
    filterAxioms( triples );
    insertAxioms( triples );
  }  //  end runAxioms()


  /**
   * the axioms may include triples we already know.  So we have to remove
   * those axioms which are already somewhere in the source table.
   */
  void filterAxioms( HashSet triples )
    throws SQLException
  {
    // One bind group per triple; the statement grows with the set size and has three binds per
    // triple.
    String SQL = "SELECT start_node_id s, p_value_id p, canon_end_node_id co\n"+
                 "FROM (" + srcQuery +")\n"+
                 "WHERE (start_node_id, p_value_id, canon_end_node_id) " +
                 "IN\n(" + makeInList(triples.size(),3) + ")";
    PreparedStatement existing = null;
    ResultSet check  = null;

    // Returns before preparing, because an empty set would produce an empty IN list.
    if( triples.isEmpty() )  return;

    IDTriple triple;
    int col = 1;

    try
    {
      existing = conn.prepareStatement( SQL );
      Iterator I = triples.iterator();
      while( I.hasNext() )
      {
        triple = (IDTriple)I.next();
        existing.setLong( col++, triple.s );
        existing.setLong( col++, triple.p );
        existing.setLong( col++, triple.co );
      }
      // A single IDTriple is reused as the lookup key for remove, which depends on IDTriple
      // equality and hashing by value.
      triple = new IDTriple();
      check = existing.executeQuery();
      while( check.next() )
      {
        triple.s = check.getLong("S");
        triple.p = check.getLong("P");
        triple.co = check.getLong("CO");

        // Triples already present in the source are removed, so only new axioms are inserted.
        if( triples.remove(triple) ) ;
      }
    }
    finally
    {
      if( check != null )  check.close();
      if( existing != null )  existing.close();
    }
  }  //  end filterAxioms()


  /**
   * insert all of the axioms which haven't been filtered, one row
   * at a time.
   */
  void insertAxioms( HashSet triples )
    throws SQLException
  {
    PreparedStatement ps = null;

    if( triples.isEmpty() )  return;

    try
    {
      // Rows are inserted one at a time without batching; the caller commits.
      ps = conn.prepareStatement( "INSERT INTO " + dest +
                                  "(start_node_id, p_value_id, " +
                                  "canon_end_node_id) VALUES(?, ?, ?)" );

      for( Iterator I = triples.iterator(); I.hasNext(); )
      {
        IDTriple t = (IDTriple)I.next();

        ps.setLong(1, t.s);
        ps.setLong(2, t.p);
        ps.setLong(3, t.co);
        ps.executeUpdate();
      }
    }
    finally
    {
      if( ps != null )  ps.close();
    }
  }  //  end insertAxioms()


  void createTransientTable()
    throws SQLException
  {
  }  //  end createTransientTable()


  /**
   * special handling of rdfs12: the axioms for a container membership
   * property are built by hand.
   * @param moreTriples  the list of axioms to add to
   * @param value_id the value_id of the container membership property
   */
  public void addCMPAxioms( HashSet moreTriples, String value_id )
    throws SQLException
  {
    IDTriple TRIPLE_TYPE  = new IDTriple();
    IDTriple TRIPLE_DOM   = new IDTriple();
    IDTriple TRIPLE_RANGE = new IDTriple();

    // Slot 0 is the subject in all three triples, which is the membership property being
    // described.
    TRIPLE_TYPE.set(0, value_id);
    TRIPLE_DOM.set(0,  value_id);
    TRIPLE_RANGE.set(0, value_id);

    TRIPLE_TYPE.set( 1, URIs.getOrCreate(
                          conn, "http://www.w3.org/1999/02/22-rdf-syntax-ns#type" ) );
    String CMP = URIs.getOrCreate(
                           conn, "http://www.w3.org/2000/01/rdf-schema#" +
                                       "ContainerMembershipProperty" );
    TRIPLE_TYPE.set( 2, CMP );
    // Slots 2 and 3 receive the same ID, matching the canonical and non-canonical object columns
    // used elsewhere.
    TRIPLE_TYPE.set( 3, CMP );
    TRIPLE_DOM.set( 1, URIs.getOrCreate(
                         conn, "http://www.w3.org/2000/01/rdf-schema#domain") );
    TRIPLE_RANGE.set( 1, URIs.getOrCreate(
                              conn, "http://www.w3.org/2000/01/rdf-schema#range") );
    String RESOURCE = URIs.getOrCreate(
                              conn, "http://www.w3.org/2000/01/rdf-schema#Resource" );
    TRIPLE_DOM.set( 2, RESOURCE );
    TRIPLE_DOM.set( 3, RESOURCE );
    TRIPLE_RANGE.set( 2, RESOURCE );
    TRIPLE_RANGE.set( 3, RESOURCE );

    // we could check to make sure that any of these triples exist already
    // by using filterAxioms()...

    moreTriples.add( TRIPLE_TYPE );
    moreTriples.add( TRIPLE_DOM );
    moreTriples.add( TRIPLE_RANGE );
  }  //  end addCMPAxioms()


  /** call addCMPAxioms for each value_id in the list */
  public void addCMPAxioms( HashSet moreTriples, Vector value_ids )
    throws SQLException
  {
    for( Iterator I = value_ids.listIterator(); I.hasNext(); )
      addCMPAxioms( moreTriples, (String)I.next() );
  }  //  end addCMPAxioms()


  /**
   * scan the "option" string for a specific option.
   *  @param options  an Oracle hint string or similar
   * @param option  is this option set in the string
   * @param defval  what to use as a default value if there's no parameter
   * @return the value of the option, or defval
   */
  static int extractOption( String options, String option, int defval )
  {
    int value  = defval;
    String  s  = extractOption( options, option, Integer.toString(value) );

    try
    {
      // A value that does not parse leaves defval in place.
      value = Integer.parseInt( s );
    }
    catch( Exception e ) { }
    return value;
  }  //  end extractOption()
  static String extractOption( String options, String option, String defval )
  {
    if( options == null )  return defval;
    // Wrapping the string in commas lets each option be matched as ",NAME=" without hitting
    // another option that merely ends with the same text. An empty non-null string throws here at
    // charAt(0).
    if( options.charAt(0) != ',')  options = "," + options;
    if( options.charAt(options.length()-1) != ',')  options = options + ",";
    String upper = options.toUpperCase();
    option = option.toUpperCase();
    String start = "," + option + "=";
    int beg = upper.indexOf(start);

    if( beg < 0 )  return defval;
    beg += start.length();
    int end = upper.indexOf( ',', beg );
    if( end < 0 )  end = upper.length();
    // The value is returned in upper case, because matching was done on the upper-cased copy.
    return upper.substring( beg, end );
  }  //  end extractOption()
  static boolean hasOption( String options, String option )
  {
    if( options == null )  return false;
    if( options.charAt(0) != ',')  options = "," + options;
    if( options.charAt(options.length()-1) != ',')  options = options + ",";
    String upper = options.toUpperCase();
    option = option.toUpperCase();
    if( upper.indexOf("," + option + ",") != -1 )  return true;
    if( upper.indexOf("," + option + "=") != -1 )  return true;
    return false;
  }  //  end hasOption()


  static CharSequence buildParallelHint( String options )
  {
    int parallel = extractOption( options, "DOP", 1 );

    // A DOP below 2, including an absent or unparsable one, yields no hint.
    if( parallel < 2 )  return "";

    StringBuilder hint = new StringBuilder();
    hint.append(" parallel(").append( parallel ).append(") ");

    return hint;
  }  //  end buildParallelHint()


  /**
   * for debugging, mostly.  This just formats the set of URIs and rules.
   */
  @Override
  public String toString()
  {
    String out  = URIs.toString();

    // The axiom and rule listings are repeated three times over.
    for( int i=0; i < 3; i++ )
    {
      out += "Axioms:\n";
      for( ListIterator A=axioms.listIterator(); A.hasNext(); )
      {
        Rule r  = (Rule)A.next();
        out += r.toString() + "\n";
      }
      out += "Rules:\n";
      for( ListIterator R=rules.listIterator(); R.hasNext(); )
      {
        Rule r  = (Rule)R.next();
        out += r.toString() + "\n";
      }
    }
    return out;
  }  //  end toString()


}  //  end class InferenceEngine
