/*
 * Holds one inference rule read from a result-set row (NAME, ANTECEDENTS, FILTER, CONSEQUENTS) and
 * compiles it into a prepared INSERT that adds only triples not already present in a source table.
 * The expected call order is: the constructor, then parse (builds both parse trees, the variable
 * map and the rule type), then resolve (creates missing consequent terms), then generateSQL (needs
 * the trees and variables), then run as often as needed, then close. The options string decides
 * legacy mode, the parallel hint and plan logging, and a leading hint comment in the filter can
 * switch on syntax checks or the WITH clause.
 */
package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Vector;

import oracle.spatial.rdf.server.parser.sparql.ASTInput;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;

/**
 * A user-defined rule to apply
 */
public class Rule
{
  /**
   * Used as the WITH-clause alias for the source table and as ctx.srcTabName when m_bUseWithClause
   * is true.
   */
  public static final String BASIC_TRIPLES = "BASIC_TRIPLES";

  /**
   * Starts as general; parse changes it to axiom when there are no antecedents, or to one-shot
   * when the consequents hold no variables.
   */
  int         type           = TYPE_GENERAL;

  static final int    TYPE_GENERAL   = 0;
  static final int    TYPE_AXIOM     = 1;  // Axiomatic triple: no antecedents
  static final int    TYPE_ONESHOT   = 2;  // One-shot triple:  no existential variables
  static final int    NTYPES         = 3;

  /**
   * Set only by getAntecedentPropIDs, when an antecedent predicate URI has no ID.
   */
  boolean              ignore;
  /**
   * When false, generateSQL wraps subject and predicate variables that may bind literals in a
   * DECODE that raises a URI error for non-URI, non-blank-node values.
   */
  boolean   m_bSkipSyntaxCheck;
  boolean   m_bUseWithClause;
  String    m_szOptions;
  String    name;
  String    antecedents;
  String    filter;
  String    consequents;
  ASTInput  antecedentsTree;
  ASTInput  consequentsTree;
  VariableSet variables;
  /**
   * has_liN and liN_refs are filled by resolve from rdf:_N URIs in the consequents.
   */
  boolean   has_liN;
  Vector    liN_refs;
  /**
   * Prepared by generateSQL, executed by run and released by close.
   */
  PreparedStatement stmt;

  // Constructor
  Rule(ResultSet rs,
       String options) throws SQLException
  {
    name = rs.getString("NAME");
    antecedents = rs.getString("ANTECEDENTS");
    filter = rs.getString("FILTER");
    consequents = rs.getString("CONSEQUENTS");
    antecedentsTree = null;
    consequentsTree = null;
    variables = null;
    has_liN = false;
    liN_refs = new Vector();
    ignore = false;
    m_szOptions = options;
    // New-mode defaults; parseRuleOptions or LEGACY_MODE may override them.
    m_bSkipSyntaxCheck = true;
    m_bUseWithClause = false;

    // legacy mode may be requested through the options
    if (InferenceEngine.hasOption(m_szOptions, "LEGACY_MODE"))
    {
      System.out.println("Rule: user-defined rulebase codepath using LEGACY mode (syntax checks will be performed)");
      m_bSkipSyntaxCheck = false;
      m_bUseWithClause = true;
    }
    else
    {
      // new mode -- syntax checks are skipped by default
      parseRuleOptions();

      // SQL filters are not supported in this mode
      if (filter != null)
        throw new SQLException("Error: SQL filter is not allowed in user-defined rules");
    }
  }

  // Parse antecedents and consequents
  void parse(sparqlParse xlp,
             Connection conn,
             String graph,
             String model) throws ParseException, SQLException
  {
    // The unescaped-CLOB option is given to the parser only when the network's storage form is
    // UNESC; otherwise the option string is empty.
    String clob_opt = " STORAGE_FORM=UNESC ";  // unescaped CLOB as default

    String storage_form = QueryUtils.getNetworkStorageForm(conn,
                            QueryUtils.getPfxForRdfObjName(QueryUtils.getNetworkOwnerOrMdsys(graph),
                                                           QueryUtils.getNetworkNameOrEmptyString(model)));

    if (!storage_form.equals("UNESC")) clob_opt = "";

    // parse antecedents (WHERE section)
    if (antecedents == null)
      type = TYPE_AXIOM;
    else
    {
      antecedentsTree = xlp.parse(antecedents, clob_opt);
      // The parser's variable set is captured right after the antecedents are parsed, before the
      // consequents parse runs on the same parser.
      variables = xlp.variables;
    }

    // parse consequents (SELECT section)
    consequentsTree = xlp.parse(consequents, clob_opt);

    // The axiom test comes first, so an axiom stays an axiom even when its consequents hold no
    // variables.
    if (type != TYPE_AXIOM && 
        consequentsTree.getNVars() == 0)
      type = TYPE_ONESHOT;
  }


  // recognize user-preference options from the user-specified rule text
  private void parseRuleOptions()
  {
    String ruleText;
    String upperText;
    String opts[];
    int    start = -1;
    int    end   = -1;

    if (filter == null)
      return; // no user filter; no options

    // Trimming first lets a hint comment after leading whitespace still count as starting at index
    // 0.
    filter = filter.trim();
    ruleText = filter;
    // Options are matched on an upper-cased copy, so option names are case-insensitive, while the
    // remaining filter keeps its original case.
    upperText = ruleText.toUpperCase();

    start = upperText.indexOf("/*+");
    end   = upperText.indexOf("*/");

    // if rule starts with sql comment pattern containing user hints
    if (start != 0 ||  // not found or not at the beginning of text
        end < 0)       // end of comment not found
      return;

    // parse the options text
    opts = upperText.substring(start + 3, end).split("\\s+");

    // remove hint comment text from the 'filter'
    filter = filter.substring(end + 2).trim();

    // An empty remainder becomes null, so the constructor's no-filter check passes.
    if (filter.length() == 0)
      filter = null;

    // examine the hint options
    for (int i = 0; i < opts.length; i++)
    {
      String option = opts[i];
      String optname = null;
      String optvalue = null;

      if (option.trim().length() == 0)
        continue;

      // "A=B" yields a name and a value, and "A=" splits to ["A"], so it is treated as a bare
      // name. "A=B=C" has three parts and is skipped.
      String pairs[] = option.split("=");

      if (pairs.length == 1)
      {
        optname = pairs[0];
        optvalue = null;
      }
      else if (pairs.length == 2)
      {
        optname = pairs[0];
        optvalue = pairs[1];
      }
      else
        continue;

      parseRuleOption(optname, optvalue);
    }
  }

  // apply a single user option
  private void parseRuleOption(String optname,
                               String optvalue)
  {
    // Only these two names have an effect; the value and any other name are ignored.
    if (optname.equals("ENABLE_SYNTAX_CHECKING"))
      m_bSkipSyntaxCheck = false;
    else if (optname.equals("ENABLE_WITH_CLAUSE"))
      m_bUseWithClause = true;
  }

  // Build the ID triples of an axiomatic rule
  IDTriple[] getAxiomTriples(URIset uris,
                             LiteralSet lits)
  {
    // Builds one IDTriple per consequent triple, with slots 0 to 2 for subject, predicate and
    // object. Slot 3 holds the canonical object: the same ID for a URI, or the exact literal ID
    // for a literal. IDs come from the given sets, and resolve creates any term whose lookup
    // returns null. Atom types other than 1 to 6 leave their slot unset.
    int nTriples = consequentsTree.getNTriples();
    Vector triples = consequentsTree.getTriples();
    IDTriple[] result = new IDTriple[nTriples];

    for (int i = 0; i < nTriples; i++)
    {
      result[i] = new IDTriple();

      for (int j = 0; j < 3; j++)
      {
        ASTTripleAtom atom = ((ASTTripleAtom[]) triples.elementAt(i))[j];

        switch (atom.type)
        {
          case 1:  // URI
            result[i].set(j, uris.get(atom.name));
            // object position also fills the canonical object
            if (j == 2)
              result[i].set(3, uris.get(atom.name));
            break;

          case 2:  // literals
          case 3:
          case 4:
          case 5:
          case 6:
            result[i].set(j, lits.get(atom));
            if (j == 2)
              result[i].set(3, lits.getExact(atom));
            break;

          default:
            break;
        }
      }
    }

    return result;
  }

  // Generate the INSERT statement applying this rule
  void generateSQL(SQLGenContext ctx,
                   Connection conn,
                   String srcTab,
                   String dstTab) throws SQLException, RDFException
  {
    // Index j selects the subject, predicate or canonical-object column compared in each existence
    // subquery.
    String cols[] = {"START_NODE_ID", "P_VALUE_ID", "CANON_END_NODE_ID"};
    GenerateQuery mainQ = new GenerateQuery();
    GenerateQuery filterQ = null;
    boolean objTypeChecked = false;  // object is already restricted to URIs

    // The shared context gets this rule's variables and a zeroed triple count before
    // buildJoin_LINK reads them.
    ctx.varMap = variables;

    if (m_bUseWithClause)
      ctx.srcTabName = BASIC_TRIPLES;
    else
      ctx.srcTabName = "(" + srcTab + ")";

    ctx.nTriples = 0;

    String ruleName = QueryUtils.enquoteNameSQLName(name);

    if (m_bUseWithClause)
      mainQ.addWithMap(BASIC_TRIPLES, srcTab);

    // With no filter, the antecedent join goes straight into mainQ; otherwise it is built in
    // filterQ, whose output columns mainQ selects by alias.
    if (filter == null)
      mainQ.buildJoin_LINK(ctx, antecedentsTree);
    else
    {
      filterQ = new GenerateQuery();
      filterQ.buildJoin_LINK(ctx, antecedentsTree);
      filterQ.buildJoin_VALUE(ctx, null);
    }

    // DISTINCT stops two bindings that produce the same triple from inserting it twice in one
    // statement.
    mainQ.distinct = true;

    // these rules may only produce URI objects
    if (name.equals("RDFS-RDFS3") || name.equals("RDFS-RDFS4B"))
    {
      if (filter == null)
      {
        mainQ.addFrom("MDSYS.RDF_VALUE$ v");
        mainQ.addWhere("v.value_id = " + variables.getMappingByName("O"));
        mainQ.addWhere("v.value_type = 'UR'");
      }
      else
      {
        filterQ.addFrom("MDSYS.RDF_VALUE$ v");
        filterQ.addWhere("v.value_id = " + variables.getMappingByName("O"));
        filterQ.addWhere("v.value_type = 'UR'");
      }
      objTypeChecked = true;
    }

    Vector triples = consequentsTree.getTriples();
    GenerateQuery[] existQ = new GenerateQuery[triples.size()];

    for (int i = 0; i < triples.size(); i++)
    {
      ASTTripleAtom[] triple = (ASTTripleAtom[]) triples.elementAt(i);

      // subquery checking whether the inferred triple already exists
      existQ[i] = new GenerateQuery();
      existQ[i].addSelect("*");
      existQ[i].addFrom("(" + srcTab + ") x");

      for (int j = 0; j < 3; j++)
      {
        // Alias T<i>_<j>, for example T1_2 for the object of the second consequent, names the
        // select column that the multi-table insert reads.
        String colAlias = "T" + i + "_" + j;
        ASTTripleAtom atom = triple[j];
        String rawMapping = null;
        String mapping;

        switch (atom.type)
        {
          case 0:  // variable
          {
            mapping = variables.getMappingByName(atom.name);
            variables.getExactMappingByName(atom.name);

            // subject and predicate must not be literals
            if (j < 2 && !objTypeChecked && !m_bSkipSyntaxCheck &&
                variables.getMaybeLiteralByName(atom.name))
            {
              String valAlias = "V" + i + "_" + j;

              if (filter == null)
              {
                mainQ.addFrom("MDSYS.RDF_VALUE$ " + valAlias);
                mainQ.addWhere(mapping + " = " + valAlias + ".value_id");
              }
              else
              {
                filterQ.addFrom("MDSYS.RDF_VALUE$ " + valAlias);
                filterQ.addWhere(mapping + " = " + valAlias + ".value_id");
              }

              rawMapping = mapping;
              mapping = "DECODE(" + valAlias + ".value_type, 'UR', " + mapping + ", DECODE("
                        + valAlias + ".value_type, 'BN', " + mapping
                        + ", MDSYS.RDF_APIS.raiseURIError('" + ruleName + "', " + j + ")))";
            }
            break;
          }

          case 1:  // URI
          {
            mapping = ctx.URImap.get(atom.name);
            break;
          }

          case 2:  // literals
          case 3:
          case 4:
          case 5:
          case 6:
          {
            mapping = ctx.litMap.get(atom);
            ctx.litMap.getExact(atom);
            break;
          }

          default:
            throw new RDFException("Internal Error: Rule.generateSQL() invalid atom type " + atom.type);
        }

        // With one consequent and no filter, NOT EXISTS sits in mainQ's own WHERE, so it compares
        // against the mapping expressions, using the raw ID instead of the error-raising DECODE.
        // In the multi-table form, the subquery compares against the select aliases instead.
        if (triples.size() <= 1 && filter == null)
        {
          if (mapping != null && mapping.startsWith("DECODE("))
            existQ[i].addWhere("x." + cols[j] + " = " + rawMapping);
          else
            existQ[i].addWhere("x." + cols[j] + " = " + mapping);
        }
        else
          existQ[i].addWhere("x." + cols[j] + " = " + colAlias);

        if (filter == null)
          mainQ.addSelect(mapping + " " + colAlias);
        else
        {
          mainQ.addSelect(colAlias);
          filterQ.addSelect(mapping + " " + colAlias);
        }
      }
    }

    if (filter != null)
      throw new SQLException("Error: SQL filter is not allowed in rule " + ruleName);

    StringBuilder sql;

    // One consequent gives a direct-path INSERT ... SELECT with NOT EXISTS. Several consequents
    // give INSERT ALL, where each WHEN branch checks its own triple and one SELECT feeds all
    // branches.
    if (triples.size() == 1)
    {
      mainQ.addWhere("\nNOT EXISTS ( " + existQ[0].buildSQLQuery() + ")");
      sql = new StringBuilder().append("INSERT /*+ ").append(InferenceEngine.buildParallelHint(m_szOptions))
                               .append(" append */ INTO ").append(dstTab)
                               .append(" (START_NODE_ID,P_VALUE_ID,CANON_END_NODE_ID) /* rule: ").append(ruleName).append(" */\n")
                               .append(mainQ.buildSQLQuery());
    }
    else
    {
      // multi-table insert: one branch per consequent triple
      sql = new StringBuilder().append("INSERT /*+ ").append(InferenceEngine.buildParallelHint(m_szOptions))
                               .append(" */ ALL /* rule: ").append(ruleName).append(" */\n");

      for (int i = 0; i < triples.size(); i++)
      {
        sql.append("WHEN NOT EXISTS (").append(existQ[i].buildSQLQuery()).append(")\n")
           .append("THEN INTO ").append(dstTab).append(" (START_NODE_ID,P_VALUE_ID,CANON_END_NODE_ID) VALUES(");

        for (int j = 0; j < 3; j++)
        {
          if (j > 0)
            sql.append(", ");
          sql.append("T").append(i).append("_").append(j);
        }

        sql.append(")\n");
      }

      sql.append(mainQ.buildSQLQuery());
    }

    stmt = conn.prepareStatement(sql.toString());
  }

  // Execute the rule; returns the number of inserted rows
  int run() throws SQLException
  {
    long startTime = System.currentTimeMillis();
    // The returned count is rows inserted across all branches of the statement.
    int rowcnt = stmt.executeUpdate();
    long endTime = System.currentTimeMillis();

    StringBuilder msg = new StringBuilder();
    msg.append("\nrule ").append(name).append(" rowcnt = ").append(rowcnt).append(" (")
       .append(endTime - startTime).append(" ms)");

    if (debugLoggingEnabled())
    {
      System.out.println(msg.toString());
      System.out.println("rule " + name + " plan = ");
      dumpPlan(stmt.getConnection());
    }

    return rowcnt;
  }

  private boolean debugLoggingEnabled()
  {
    // LOG defaults to 0, so timing and plan output appear only at level 5 or higher.
    return InferenceEngine.extractOption(m_szOptions, "LOG", 0) >= 5;
  }

  void close() throws SQLException
  {
    // Does nothing if generateSQL never prepared a statement.
    if (stmt != null)
      stmt.close();
  }

  public String toString()
  {
    return "A: " + antecedents + "\n" +
           "F: " + filter + "\n" +
           "C: " + consequents + "\n";
  }

  // Make sure all URIs and literals of the consequents exist
  public void resolve(Connection conn,
                      URIset uris,
                      LiteralSet lits) throws SQLException
  {
    // Looks up each consequent URI and literal and creates the missing ones through conn. Every
    // rdf:_N URI also records its ID in liN_refs. The regex allows zero digits, so a bare "_"
    // suffix also matches, and a repeated URI is added once per occurrence.
    int nTriples = consequentsTree.getNTriples();
    Vector triples = consequentsTree.getTriples();

    for (int i = 0; i < nTriples; i++)
    {
      for (int j = 0; j < 3; j++)
      {
        ASTTripleAtom atom = ((ASTTripleAtom[]) triples.elementAt(i))[j];

        switch (atom.type)
        {
          case 1:  // URI
            if (uris.get(atom.name) == null)
              uris.create(conn, atom.name);

            // remember rdf:_N container membership properties
            if (atom.name.matches("http://www.w3.org/1999/02/22-rdf-syntax-ns#_[0-9]*"))
            {
              has_liN = true;
              liN_refs.add(uris.get(atom.name));
            }
            break;

          case 2:  // literals
          case 3:
          case 4:
          case 5:
          case 6:
            if (lits.getExact(atom) == null)
              lits.create(conn, atom);
            break;

          default:
            break;
        }
      }
    }
  }

  // Property IDs used in the antecedents; an unknown property marks the rule as ignorable
  protected HashSet getAntecedentPropIDs(URIset uris)
  {
    // Collects IDs of constant predicates (type 1) only; variable predicates add nothing. The
    // first predicate with no ID clears the set, marks the rule ignorable and returns empty, so a
    // caller receives either every constant predicate ID or none.
    HashSet propIDs = new HashSet();

    for (ASTTripleAtom[] triple : (Vector<ASTTripleAtom[]>) antecedentsTree.tripleVec)
    {
      if (triple[1].type == 1)
      {
        String id = uris.get(triple[1].name);

        if (id == null)
        {
          propIDs.clear();
          ignore = true;
          return propIDs;
        }

        propIDs.add(id);
      }
    }

    return propIDs;
  }

  // Property IDs produced by the consequents
  protected HashSet getConsequentPropIDs(URIset uris)
  {
    HashSet propIDs = new HashSet();

    // Unlike the antecedent version, there is no null check, so an unknown predicate URI adds null
    // to the set.
    for (ASTTripleAtom[] triple : (Vector<ASTTripleAtom[]>) consequentsTree.tripleVec)
    {
      if (triple[1].type == 1)
        propIDs.add(uris.get(triple[1].name));
    }

    return propIDs;
  }

  private static void dumpPlan(Connection conn)
  {
    CharSequence plan;

    try
    {
      // Any failure while fetching the plan is printed and treated like a missing plan.
      plan = getPlan(conn);
    }
    catch (Exception e)
    {
      System.out.println("error occured getting query plan: " + e.getMessage());
      plan = null;
    }

    if (plan == null)
      System.out.println("error: unable to dump query plan");
    else
    {
      System.out.println("------------------------- PLAN -------------------------");
      System.out.println(plan);
      System.out.println("------------------------- END  -------------------------");
    }
  }

  // Fetch the execution plan of the most recent INSERT
  private static CharSequence getPlan(Connection conn) throws SQLException
  {
    // Takes the most recently active cached statement whose text begins with INSERT, using the
    // first row after sorting by LAST_ACTIVE_TIME descending.
    String sqlIdQuery = "select SQL_ID from SYS.V_$SQL where SQL_TEXT like 'INSERT%' order by LAST_ACTIVE_TIME DESC";
    PreparedStatement idStmt = null;
    String sqlId = null;

    try
    {
      idStmt = conn.prepareStatement(sqlIdQuery);
      ResultSet rs = idStmt.executeQuery();
      if (rs.next())
        sqlId = rs.getString(1);
    }
    finally
    {
      if (idStmt != null)
      {
        try
        {
          idStmt.close();
        }
        catch (Exception e) {}
      }
    }

    if (sqlId == null)
      throw new SQLException("unable to find SQL ID for last query");

    PreparedStatement planStmt = null;

    try
    {
      // Formats the last execution's plan of that SQL ID with I/O statistics, without byte and
      // cost columns. No output rows give null.
      planStmt = conn.prepareStatement("select plan_table_output from table(dbms_xplan.display_cursor(?, format=>'TYPICAL IOSTATS -BYTES -COST LAST'))");
      planStmt.setString(1, sqlId);
      ResultSet rs = planStmt.executeQuery();
      StringBuilder plan = new StringBuilder();

      while (rs.next())
      {
        plan.append(rs.getString(1));
        plan.append("\n");
      }

      if (plan.length() <= 0)
        return null;

      return plan;
    }
    finally
    {
      if (planStmt != null)
      {
        try
        {
          planStmt.close();
        }
        catch (Exception e) {}
      }
    }
  }
}
