/*
 * Turns a SPARQL CONSTRUCT template into SQL that returns one row per template triple for each
 * solution of its single child pattern. Triples blocks arrive through openBGP, closeBGP and
 * addTriplesBlock and are grouped into BGPs tagged with the active graph; getTBList flattens these
 * into a cached list of quads on first use, so every block must be added before setProjections or
 * toSQL runs. setProjections decides which of the subject, predicate, object and graph components
 * need their full columns and pushes those variables into the child. toSQL then projects every
 * template triple over the child's rows, unpivots them into SUBJ, PRED, OBJ and GRAPH column
 * groups, filters out incomplete rows and prefixes the WITH clause built by buildWithForBind.
 */
package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * SPARQL parse tree node in the Construct Query pattern.
 */

public class ConstructSPARQLTreeNode
   extends AbstractSPARQLTreeNode
   implements TemplateSPARQLTreeNode {

  /**
   * Wide width of one template triple: four components (S, P, O, G) of COLS_PER_VAR columns each,
   * 4 × 10 = 40; setProjections also maps a pID below this to a component by pID / COLS_PER_VAR.
   */
  private static final int    TOTAL_RET_COLS  = 40;
  /**
   * Narrow width of one triple: each component keeps only an ID, a CLOB and an RDF term column, 4
   * × 3 = 12.
   */
  private static final int    CUT_TOTAL_RET_COLS = 12;
  /**
   * Column limit; once triples × TOTAL_RET_COLS (plus rownum) exceeds it, buildUnPivot switches to
   * the narrow form.
   */
  private static final int    MAX_NUMB_COLS   = 1000;
  private static final int    COLS_PER_VAR    = 10;
  /**
   * Column within a component that setProjections skips, because that column is produced for a
   * component whether or not the component is projected.
   */
  private static final int    ID_COL_IDX      = 1;
  /**
   * Index of the CLOB value column among the TOTAL_CLOB_COLS component columns; UNIQUE output
   * leaves it out.
   */
  private static final int    CLOB_COL_IDX    = 5;
  /**
   * Count of per-component value columns emitted before the $RDFTERM and $RDFCLBT columns.
   */
  private static final int    TOTAL_CLOB_COLS = 8;
  /**
   * Columns dropped from the narrow width under UNIQUE, one CLOB column per component: 12 - 4 = 8,
   * which is two columns (ID and term) for each of the four components.
   */
  private static final int    CUT_TOTAL_CLOB_COLS = 4;
  /**
   * Written to both the value and the alias of a slot that buildElemProjection must omit; the two
   * concatenate to MASK_PROJ_FLAG.
   */
  private static final String MASK_COL_FLAG   = "-1";
  private static final String MASK_PROJ_FLAG  = "-1-1";

  /**
   * One entry per run of triples blocks added between openBGP/closeBGP calls, each tagged with the
   * graph that was active when it was opened.
   */
  private List<QuadBGP>      bgpList;                 // Basic Graph Pattern
  /**
   * When true, the next addTriplesBlock starts a new entry in bgpList instead of extending the
   * current one.
   */
  private boolean            newBGPonTB     = true;   // New BGP opened on triples-block
  /**
   * Index into bgpList of the BGP that addTriplesBlock extends; -1 until the first block is added.
   */
  private int                currBGPIdx     = -1;     // Current open BGP on the triples-block
  /**
   * Flattened (graph, triple) list built lazily by getTBList; null until then.
   */
  private List<Quad>         tbList;                  // holds the template triples
  private boolean            rdfTermsOnly   = false;
  private boolean            plusRDFTerms   = false;
  /**
   * When non-empty, toSQL uses this SQL for the bindings instead of the child's SQL.
   */
  private String             bindingsSQL    = null;
  /**
   * When a component flag is true, its full value columns and RDF term are computed from the
   * child's variables; otherwise only the ID column carries data (see buildElemProjection).
   */
  private boolean            subjProjected  = false;
  private boolean            predProjected  = false;
  private boolean            objProjected   = false;
  private boolean            graphProjected = false;
  /**
   * Variable names seen in each template position, filled by setProjections and handed to the
   * child when that position is projected.
   */
  Set<String>                subjVars       = null;
  Set<String>                predVars       = null;
  Set<String>                objVars        = null;
  Set<String>                graphVars      = null;

  /**
   * The child pattern is not created here and is expected to be attached as this node's only child
   * before setProjections or toSQL.
   */
  public ConstructSPARQLTreeNode(int level, SQLGenContext ctx, int ID,
                 boolean rdfTermsOnly, boolean plusRDF, String bindingsSQL) {
    super(level, ctx, ID);
    this.rdfTermsOnly = rdfTermsOnly;
    this.plusRDFTerms = plusRDF;
    this.bgpList      = new ArrayList<QuadBGP>();
    this.newBGPonTB = true;
    this.currBGPIdx   = -1;
    this.tbList       = null;
    this.bindingsSQL  = bindingsSQL;
    this.subjProjected   = false;
    this.predProjected   = false;
    this.objProjected    = false;
    this.graphProjected  = false;
    this.subjVars        = new HashSet<String>();
    this.predVars        = new HashSet<String>();
    this.objVars         = new HashSet<String>();
    this.graphVars       = new HashSet<String>();
  }

  @Override
  public void openBGP() { this.newBGPonTB = true; }
  
  @Override
  public void closeBGP() { this.newBGPonTB = true; this.setActiveGraph(null); }

  @Override
  public boolean containsEmptyBGP() {
    for (int i=0; i<getNumChildren(); i++)
      if (getChild(i).containsEmptyBGP())
        return true;
    return false;
  }

  @Override
  public void setProjections() throws RDFException {
    if (getNumChildren() == 1) {
      SPARQLTreeNode childN = getChild(0);
      Set<String> tmpVars = new HashSet<String>();
      // A constant in a position sets that position's flag so the constant's term is built, unless
      // constructNoConstProj suppresses that.
      for (Quad quad : getTBList()) {
        TriplesBlock trip = quad.triple;
        TriplesBlock.Element subj = trip.getSubject();
        if (subj.isVariable()) {
          tmpVars.add(subj.getName());
          subjVars.add(subj.getName());
        }
        else
          if (!ctx.constructNoConstProj)
            this.subjProjected = true;  // if the elem is const, build the constant always
        TriplesBlock.Element pred = trip.getPredicate();
        if (pred.isVariable()) {
          tmpVars.add(pred.getName());
          predVars.add(pred.getName());
        }
        else if (!ctx.constructNoConstProj)
          this.predProjected = true;  // if the elem is const, build the constant always
        TriplesBlock.Element obj = trip.getObject();
        if (obj.isVariable()) {
          tmpVars.add(obj.getName());
          objVars.add(obj.getName());
        }
        else if (!ctx.constructNoConstProj)
          this.objProjected = true;  // if the elem is const, build the constant always
        ASTTripleAtom namedGraph = quad.graph;
        if (namedGraph != null) {
          TriplesBlock.Element g = TriplesBlock.getElementForNode(namedGraph, ctx);
          if (g.isVariable()) {
            tmpVars.add(g.getName());
            graphVars.add(g.getName());
          }
          else if (!ctx.constructNoConstProj)
            this.graphProjected = true;  // if the elem is const, build the constant always
        }
      }
      // The object is not forced, since the strict filter in buildUnPivot tests only SUBJ$RDFVTYP,
      // PRED$RDFVTYP and GRAPH$RDFVTYP.
      if (ctx.constructStrict) {
        this.subjProjected = true;  // always project the column
        this.predProjected = true;  // always project the column
        this.graphProjected = true;  // always project the column
      }
      // check if lexical columns are required
      Set<String> lexVars = getAllLexVars();
      if (!this.subjProjected && QueryUtils.containsAny(lexVars, subjVars))
        this.subjProjected = true;
      if (!this.predProjected && QueryUtils.containsAny(lexVars, predVars))
        this.predProjected = true;
      if (!this.objProjected && QueryUtils.containsAny(lexVars, objVars))
        this.objProjected = true;
      if (!this.graphProjected && QueryUtils.containsAny(lexVars, graphVars))
        this.graphProjected = true;
      // check if columns required because of the parts of the IDs
      int skipCol = ID_COL_IDX;
      for (int j=0; j<ctx.pIDs.length; j++) {
        int pID = ctx.pIDs[j];
        if (pID < TOTAL_RET_COLS) {
          if (pID % COLS_PER_VAR != skipCol) {
            if (pID/COLS_PER_VAR == 0)
              this.subjProjected = true;
            else if (pID/COLS_PER_VAR == 1)
              this.predProjected = true;
            else if (pID/COLS_PER_VAR == 2)
              this.objProjected = true;
            else if (pID/COLS_PER_VAR == 3)
              this.graphProjected = true;
          }
        }
      }

      // check that all the template variables are present in the BGP
      Set<String> diff = QueryUtils.getDistinctVars(tmpVars, childN.getCumulativeVars());
      // Only the first variable missing from the child's cumulative variables is named in the
      // error.
      if (!diff.isEmpty()) {
        Iterator<String> it = diff.iterator();
        if (it.hasNext()) {   // if there is a variable that is not present, error out
          String s = it.next();
          throw new RDFException(
              "CONSTRUCT template variable ?" + s + " is undefined");
        }
      }
      if (this.subjProjected)
        childN.addProjectVars(subjVars);
      if (this.predProjected)
        childN.addProjectVars(predVars);
      if (this.objProjected)
        childN.addProjectVars(objVars);
      if (this.graphProjected)
        childN.addProjectVars(graphVars);
      // Recurses only after the child has received every variable this template needs.
      childN.setProjections();
    } else
      throw new RDFException("Invalid number of children under ConstructSPARQLTreeNode");
  }

  @Override
  public void setActiveGraph(ASTTripleAtom active) { this.activeGraph = active; }

  @Override
  public void addTriplesBlock(SPARQLTriplesBlock bgp) {
    // After openBGP, adding blocks A and B puts both in bgpList[0]. After closeBGP, adding C
    // creates bgpList[1] tagged with the then-active graph.
    if (newBGPonTB) {  // create a new BGP
      BasicGraphPattern bgpN = new BasicGraphPattern();
      bgpList.add(new QuadBGP(this.activeGraph, bgpN));
      this.currBGPIdx++;
      this.newBGPonTB = false;
    }
    // The block goes to the BGP at currBGPIdx, which is the last one created.
    bgpList.get(currBGPIdx).bgp.addTriplesBlock(bgp, ctx);
  }

  @Override
  public String toSQL() throws RDFException {
    // The template must hold at least one triple; otherwise the unpivot would have no IN tuples.
    if (getTBList().size() == 0)
      throw new RDFException("An empty CONSTRUCT template is not allowed");
    String chSQL = "";
    if (getNumChildren() == 1) {
      SPARQLTreeNode childN = getChild(0);
      // Supplied bindings SQL takes the place of the child's SQL; the child must still be present.
      if (this.bindingsSQL != null && this.bindingsSQL.length() > 0)
        chSQL = this.bindingsSQL;
      else
        chSQL = childN.toSQL();
      try {
        // build the UNPIVOT query on top of the bindings
        String preSQL = buildUnPivot(chSQL);
        // add the BIND that sits at the top
        String postSQL = buildWithForBind();
        return postSQL+preSQL;
      } catch (SQLException s) {
        // SQLExceptions from the column builders are rethrown as RDFException with the same
        // message and cause.
        throw new RDFException(s.getMessage(), s);
      }
    }
    else
      throw new RDFException("Unexpected number of children under ConstructSPARQLTreeNode");
  }

  // ------------------------------------------------------------------
  // Helping methods and nested classes for bundling templates
  // ------------------------------------------------------------------

  private static class QuadBGP {
    public ASTTripleAtom     graph;
    public BasicGraphPattern bgp;

    public QuadBGP(ASTTripleAtom graph, BasicGraphPattern bgp) {
      this.graph = graph;
      this.bgp = bgp;
    }
  }

  /**
   * A single template triple paired with the graph it was added under.
   */
  private static class Quad {
    public ASTTripleAtom graph;
    public TriplesBlock  triple;

    public Quad(ASTTripleAtom graph, TriplesBlock triple) {
      this.graph = graph;
      this.triple = triple;
    }
  }

  private List<Quad> getTBList() {
    // The cache is built once, in bgpList order. Blocks added after the first call are not
    // reflected.
    if (tbList == null) {
      tbList = new ArrayList<Quad>();
      if (bgpList != null)
        for (QuadBGP quad : bgpList)
          for (TriplesBlock tb : quad.bgp.getTriplesList())
            tbList.add(new Quad(quad.graph, tb));
    }
    return tbList;
  }

  /**
   * Builds the query that unpivots the projected template triples of each
   * binding row into SUBJ, PRED, OBJ and GRAPH columns.
   * The narrow form (fewer columns, decomposed again from the RDF term) is used
   * when requested or when the wide form would exceed the column limit.
   * For UNIQUE output duplicates are removed and the rownum column is added by
   * an outer select; otherwise each row carries its rownum.
   */
  private String buildUnPivot(String preSQL) throws SQLException {
    // ctx flags are copied locally so that constNarrow can be forced on without changing ctx.
    boolean constUnique = ctx.constructUnique;
    boolean constStrict = ctx.constructStrict;
    boolean constNarrow = ctx.constructNarrowCols;
    // Example: 25 triples × 40 = 1000 columns, plus 1 for rownum when not UNIQUE, gives 1001 >
    // 1000, so the narrow form is used.
    int totColNum = getTBList().size() * TOTAL_RET_COLS;
    if (!constUnique)
      totColNum++;  // Add rownum
    if (totColNum > MAX_NUMB_COLS) {
      constNarrow = true;
    }
    // lexCols names the final output columns. lexDecCols names the narrow unpivot measures.
    // decomCols rebuilds wide columns from narrow ones. setCols and outCols are the outer UNIQUE
    // select, where the CLOB columns come back as NULL.
    StringBuffer lexCols = new StringBuffer("");
    StringBuffer lexDecCols = new StringBuffer("");
    StringBuffer decomCols = new StringBuffer("");
    StringBuffer setCols = new StringBuffer("");
    StringBuffer outCols = new StringBuffer("");
    String[] tID = new String[]{"SUBJ", "PRED", "OBJ", "GRAPH"};
    for (int i=0; i<tID.length; i++) {   // List of columns to be returned S,P,O,(G)
      QueryUtils.appendToList(lexCols, buildColumnsList(tID[i], constUnique, false), ",\n", "");
      if (constNarrow) {
        QueryUtils.appendToList(lexDecCols, buildShortColumnsList(tID[i], constUnique, false), ",\n", "");
        QueryUtils.appendToList(decomCols, decomposeRDFTerm(tID[i], constUnique), ",\n", "");
      }
      if (constUnique) {
        QueryUtils.appendToList(setCols, buildColumnsList(tID[i], false, true), ",\n", "");
        QueryUtils.appendToList(outCols, buildColumnsList(tID[i], false, true), ",\n", "");
      }
    }
    if (!constUnique) {   // Rownum is added
      QueryUtils.appendToList(lexCols, "SEM$ROWNUM", ",\n", "");
      QueryUtils.appendToList(lexDecCols, "SEM$ROWNUM", ",\n", "");
      QueryUtils.appendToList(decomCols, "SEM$ROWNUM", ",\n", "");
    }
    StringBuffer rdfCols = new StringBuffer("");
    // The FOR list needs one name per column in each IN tuple. Wide non-unique gives 40 plus
    // CRNUM, matching 4 × 10 plus SEM$ROWNUM. Narrow UNIQUE gives 12 - 4 = 8, matching 4 × 2.
    int stopCol = TOTAL_RET_COLS;
    int clobStopCol= TOTAL_CLOB_COLS;
    if (constNarrow)   {// narrow output uses fewer columns
      stopCol = CUT_TOTAL_RET_COLS;
      clobStopCol= CUT_TOTAL_CLOB_COLS;
    }
    if (constUnique)
      stopCol = stopCol - clobStopCol; // Cut out the CLOB cols
    for (int j=0; j<stopCol; j++)     // List of columns that pivot into a set
      QueryUtils.appendToList(rdfCols, "C"+j, ", ", "");
    if (!constUnique)   // Rownum is added
      QueryUtils.appendToList(rdfCols, "CRNUM", ", ", "");
    StringBuffer forCols = new StringBuffer("");
    tID = new String[]{"S", "P", "O", "G"};
    // One IN tuple per template triple, in S, P, O, G order, using the S{i}/P{i}/O{i}/G{i} aliases
    // produced by buildTBProjection.
    for (int i=0; i<getTBList().size(); i++) {
      StringBuffer list = new StringBuffer("");
      for (int j=0; j<tID.length; j++) {
        if (!constNarrow)
          QueryUtils.appendToList(list, buildColumnsList(tID[j]+i, constUnique, false), ",\n", "");
        else
          QueryUtils.appendToList(list, buildShortColumnsList(tID[j]+i, constUnique, false), ",\n", "");
      }
      if (!constUnique)   // Rownum is added
        QueryUtils.appendToList(list, "SEM$ROWNUM", ",\n", "");
      QueryUtils.appendToList(forCols, "("+list.toString()+")", ",\n", "");
    }
    StringBuffer sql = new StringBuffer("");
    // ------- DISTINCT is for UNIQUE output
    sql.append("SELECT ");
    // UNIQUE output deduplicates on columns without CLOBs and takes the hint in the outer select
    // instead.
    if (constUnique)
      sql.append("DISTINCT ");
    else
      sql.append(getTopLevelHint());
    sql.append(lexCols.toString() + "\n");
    // The narrow form adds a subquery that rebuilds wide columns from each unpivoted RDF term, so
    // the outer select still sees the full column list.
    if (constNarrow)
      sql.append("FROM (\n SELECT ").append(decomCols).append("\n");
    sql.append("FROM (\n").append(buildConstructWrapper(preSQL, constUnique, constNarrow)).append(")\n");
    sql.append("UNPIVOT INCLUDE NULLS\n");
    if (!constNarrow)
      sql.append("((").append(lexCols.toString()).append(")\n");
    else
      sql.append("((").append(lexDecCols.toString()).append(")\n");
    sql.append("FOR (").append(rdfCols.toString()).append(")\n");
    sql.append("IN (").append(forCols.toString()).append("))");
    // The rownum is added only after DISTINCT, so it cannot make otherwise equal rows distinct; it
    // is constant 1 unless disableRowNumOpt is set.
    if (constUnique) {    // the outer select adds the rownum to the unique rows
      String seq = "1";
      if (ctx.disableRowNumOpt)
        seq = "ROWNUM";
      if (!constNarrow)
        sql.insert(0, "SELECT " +  
                   getTopLevelHint() + setCols.toString() +",\n" + seq + 
                       " AS SEM$ROWNUM\nFROM ("); 
      else
        sql.insert(0, "SELECT " +  
                   getTopLevelHint() + outCols.toString() +",\n" + seq + 
                       " AS SEM$ROWNUM\nFROM (");
      sql.append(")");
    }
    // close the narrow decomposition subquery
    if (constNarrow)
      sql.append("\n)");
    // The always-true condition lets every later condition start with AND.
    sql.append("\nWHERE (1=1) ");
    // Add Template Certain RDF Constraints, e.g. no blank predicates!
    if (constStrict)
      sql.append("AND SUBJ$RDFVTYP IN ('UR','URI','BL','BLN') AND " +
          "PRED$RDFVTYP IN ('UR','URI') AND " +
          "NVL(GRAPH$RDFVTYP,'UR') IN ('UR','URI') ");
    // A projected component has its value type computed, so a null type marks an unbound variable.
    // An unprojected one carries only its ID, so the ID is tested instead. Either way, rows with
    // an unbound S, P or O are dropped.
    if (subjProjected)
      sql.append("AND SUBJ$RDFVTYP IS NOT NULL ");
      // if we've projected then test derived, otherwise test source
    else
      sql.append("AND SUBJ$RDFVID IS NOT NULL ");    // an output col not derived here!
    if (predProjected)
      sql.append("AND PRED$RDFVTYP IS NOT NULL ");
    else
      sql.append("AND PRED$RDFVID IS NOT NULL ");    // an output col not derived here!
    if (objProjected)
      sql.append("AND OBJ$RDFVTYP IS NOT NULL ");
    else
      sql.append("AND OBJ$RDFVID IS NOT NULL ");    // an output col not derived here!
    return sql.toString();
  }

  /**
   * Builds the column list of a quad component: the term component columns,
   * the RDF term and, unless unique, the CLOB term.
   * With forCTASOnly the CLOB columns are projected as NULL.
   */
  private String buildColumnsList(String var,
                                  boolean constUnique,
                                  boolean forCTASOnly) {
    // Example for "SUBJ", not UNIQUE: eight SUBJ-prefixed component columns, then SUBJ$RDFTERM and
    // SUBJ$RDFCLBT, giving 10 names. UNIQUE drops index CLOB_COL_IDX and $RDFCLBT, giving 8.
    StringBuffer ret = new StringBuffer("");
    String delim = "";
    for (int i=0; i<TOTAL_CLOB_COLS; i++) {
      if (!constUnique || i != CLOB_COL_IDX) {
        String addl = var + finalCols[i];
        // With forCTASOnly, CLOB columns become NULL expressions, so the outer UNIQUE select
        // restores the full column shape after DISTINCT.
        if (forCTASOnly && i==CLOB_COL_IDX)
          addl = "NULL AS " + addl;
        QueryUtils.appendToList(ret, addl, ", ", delim);
      }
    }
    QueryUtils.appendToList(ret, var+"$RDFTERM", ", ", delim);
    if (!constUnique) {
      String addl = var + "$RDFCLBT";
      if (forCTASOnly)
        addl = "TO_CLOB(NULL) AS " + addl;
      QueryUtils.appendToList(ret, addl, ", ", delim);
    }
    return ret.toString();
  }

  /**
   * Builds the narrow column list of a quad component: the ID column,
   * the CLOB column unless unique, and the RDF term.
   */
  private String buildShortColumnsList(String var,
                                       boolean constUnique,
                                       boolean forCTASOnly) {
    // Non-unique output gives three names (ID, CLOB, term), matching the three narrow columns that
    // buildElemProjection emits; UNIQUE gives two.
    StringBuffer ret = new StringBuffer("");
    String delim = "";
    QueryUtils.appendToList(ret, var+finalCols[1], ", ", delim);
    if (!constUnique) {
      String addl = var + finalCols[5];
      if (forCTASOnly)
         addl = "NULL AS " + addl;
      QueryUtils.appendToList(ret, addl, ", ", delim); 
    }
    QueryUtils.appendToList(ret, var + "$RDFTERM", ", ", delim);
    return ret.toString();
  }

  /**
   * Builds the select that projects the terms of every template triple
   * over the rows of the bindings query.
   */
  private String buildConstructWrapper(String postSQL,
                                       boolean constUnique,
                                       boolean constNarrow) throws SQLException {
    // Each template triple contributes one group of S, P, O and G columns computed from the
    // bindings row, which is aliased R.
    StringBuffer expCols = new StringBuffer("SELECT ");
    Set<String> rdfTerms = getAllLexVars();

    for (int i=0; i<getTBList().size(); i++) {
      Quad quad = getTBList().get(i);
      ASTTripleAtom graph = quad.graph;
      TriplesBlock block  = quad.triple;
      QueryUtils.appendToList(expCols, buildTBProjection(graph, block, i, rdfTerms, constNarrow),
                              ",\n", "SELECT ");
    }
    // The per-row rownum is only needed when duplicates are kept; UNIQUE output adds it above the
    // DISTINCT instead.
    if (!constUnique) {
      String seq = "1";
      if (ctx.disableRowNumOpt)
        seq = "ROWNUM";
      QueryUtils.appendToList(expCols, seq+ " AS SEM$ROWNUM", ",\n","SELECT ");
    }
    expCols.append("\nFROM (\n" + postSQL + ") R");
    return expCols.toString();
  }

  private String buildTBProjection(final ASTTripleAtom graph,
                                   final TriplesBlock block, int i,
                                   final Set<String> rdfTermsRV,
                                   boolean narrow) throws SQLException {
    StringBuffer pairs = new StringBuffer("");
    // the graph element, if any
    final TriplesBlock.Element g = (graph != null)?
        TriplesBlock.getElementForNode(graph, ctx):null;
    // project the elements in the order given in the construct template
    final TriplesBlock.Element s = block.getSubject();
    final TriplesBlock.Element p = block.getPredicate();
    final TriplesBlock.Element t = block.getObject();
    // Components are emitted in S, P, O, G order, matching the order of the IN tuples in
    // buildUnPivot.
    QueryUtils.appendToList(pairs, buildElemProjection(s, "S" + i, subjProjected, rdfTermsRV, narrow), ", ", "");
    pairs.append("\n");
    QueryUtils.appendToList(pairs, buildElemProjection(p, "P" + i,predProjected, rdfTermsRV, narrow), ", ", "");
    pairs.append("\n");
    QueryUtils.appendToList(pairs, buildElemProjection(t, "O" + i, objProjected, rdfTermsRV, narrow), ", ", "");
    pairs.append("\n");
    QueryUtils.appendToList(pairs, buildElemProjection(g, "G" + i, graphProjected, rdfTermsRV, narrow), ", ", "");
    return pairs.toString();
  }

  /**
   * Builds the projection of one template element (variable, URI, other
   * constant, or an absent graph) with columns aliased by the given prefix.
   * Columns that are not needed in the narrow form are left out.
   */
  private String buildElemProjection(
      TriplesBlock.Element elem, String pref, boolean projectAllVars,
      final Set<String> rdfTermsRV, boolean narrow)
        throws SQLException {
    // Slots 0 to 7 are the component columns named by varProjColumns, slot 8 is the RDF term and
    // slot 9 is the CLOB term. Slots masked with MASK_COL_FLAG are dropped at the end, so the wide
    // form yields 10 columns and the narrow form 3.
    StringBuffer line = new StringBuffer("");
    String[] vals = new String[COLS_PER_VAR];
    String[] aliases = new String[COLS_PER_VAR];
    final int idN = 0;
    final int vnamN = 1;
    final int vtypN = 2;
    final int LpfxN = 3;
    final int RsfxN = 4;
    final int lobN = 5;
    final int ltypN = 6;
    final int clobTN = 7;
    final int termN = 8;
    final int termLobN = 9;
    if (elem != null) {
      switch (elem.getType()) {

        case 0: // variable
          // Columns of a variable are read from the bindings row R.
          String prefix = "R."+elem.getName();
          for (int i=0; i<TOTAL_CLOB_COLS; i++) {
            // In the narrow form only the ID and CLOB-term slots are kept. When the position is
            // not projected, every slot except the ID stays NULL.
            if (!narrow || i == idN || i == clobTN) {
              vals[i] = "NULL";
              if (projectAllVars || i == idN) {
                vals[i] = prefix + varProjColumns[i]; 
                // Values are unescaped only when unescapeResults is requested and the network
                // storage form is not UNESC.
                if (!ctx.networkStorageForm.equals("UNESC") && ctx.unescapeResults) {
                  if (i == vnamN || i == LpfxN || i == RsfxN || i == lobN || i == ltypN)
                    vals[i] = unescapeColumn("SEM_APIS.unescape_rdf_value", vals[i], ctx.noTC);
                  else if (i == clobTN)
                    vals[i] = unescapeColumn("SEM_APIS.unescape_clob_value", vals[i]);
                }
              }
              aliases[i] = " AS "+ pref + varProjColumns[i];
            } else {
              vals[i] = MASK_COL_FLAG;
              aliases[i] = MASK_COL_FLAG;
            }
          }
          if (projectAllVars) {
            // The term is composed only for projected positions. The flag passed tells
            // buildRDFTForVar whether the variable is one of rdfTermsRV.
            vals[termN] = buildRDFTForVar("R", elem.getName(),
                                          null, false, false, false,
                                          rdfTermsRV.contains(elem.getName()), false,
                                          "SEM_APIS.COMPOSE_RDF_TERM");
            // With UNESC storage the term is escaped unless unescaped results were asked for;
            // other storage forms unescape only on request.
            if (ctx.networkStorageForm.equals("UNESC")) {
              if (!ctx.unescapeResults)
                vals[termN] = escapeColumnSpecialChars("SEM_APIS.escape_rdf_term", vals[termN]);
            } else {
              if (ctx.unescapeResults)
                vals[termN] = unescapeColumn("SEM_APIS.unescape_rdf_term", vals[termN], ctx.noTC);
            }
          }
          else
            vals[termN] = "NULL";
          aliases[termN] = " AS "+ pref + "$RDFTERM";
          if (!narrow) {
            if (projectAllVars) {
              vals[termLobN] = buildRDFTForVar("R", elem.getName(),
                                               null, true, false, false,
                                               rdfTermsRV.contains(elem.getName()), false,
                                               "SEM_APIS.COMPOSE_RDF_TERM");
              if (ctx.networkStorageForm.equals("UNESC")) {
                if (!ctx.unescapeResults)
                  vals[termLobN] = escapeColumnSpecialChars("SEM_APIS.escape_clob_term", vals[termLobN]);
              } else {
                if (ctx.unescapeResults)
                  vals[termLobN] = unescapeColumn("SEM_APIS.unescape_clob_term", vals[termLobN]);
              }
            }
            else
              vals[termLobN] = "TO_CLOB(NULL)";
            aliases[termLobN] = " AS " + pref + "$RDFCLBT";
          } else {
            vals[termLobN] = MASK_COL_FLAG;
            aliases[termLobN] = MASK_COL_FLAG; 
          }
          break;

        case 1: // URI
          // Just project the URI
          vals[idN] = elem.getCanonicalID() != null?
                  ("TO_NUMBER('"+elem.getCanonicalID()+"')"):"TO_NUMBER(NULL)";
          aliases[idN] = " AS "+ pref + varProjColumns[idN];
          String valName = QueryUtils.enquoteLiteral(elem.getValueName());
          vals[vnamN] = valName;
          if (!ctx.networkStorageForm.equals("UNESC") && ctx.unescapeResults)
            vals[vnamN] = unescapeColumn("SEM_APIS.unescape_rdf_value", vals[vnamN], ctx.noTC);
          aliases[vnamN] = " AS "+ pref + varProjColumns[vnamN];
          vals[vtypN] = "'URI'";
          aliases[vtypN] = " AS "+ pref + varProjColumns[vtypN];
          // The prefix and suffix are computed in SQL from the quoted value name.
          vals[LpfxN] = "MDSYS.RDF_APIS.VALUE_NAME_PREFIX("+
                  valName + ",'URI')";
          if (!ctx.networkStorageForm.equals("UNESC") && ctx.unescapeResults)
            vals[LpfxN] = unescapeColumn("SEM_APIS.unescape_rdf_value", vals[LpfxN], ctx.noTC);
          aliases[LpfxN] = " AS "+ pref + varProjColumns[LpfxN];
          vals[RsfxN] = "MDSYS.RDF_APIS.VALUE_NAME_SUFFIX("+
                  valName+",'URI')";
          if (!ctx.networkStorageForm.equals("UNESC") && ctx.unescapeResults)
            vals[RsfxN] = unescapeColumn("SEM_APIS.unescape_rdf_value", vals[RsfxN], ctx.noTC);
          aliases[RsfxN] = " AS "+ pref + varProjColumns[RsfxN];
          vals[lobN] = "NULL";
          aliases[lobN] = " AS "+ pref + varProjColumns[lobN];
          vals[ltypN] = "NULL";
          aliases[ltypN] = " AS "+ pref + varProjColumns[ltypN];
          vals[clobTN] = "TO_CLOB(NULL)";
          aliases[clobTN] = " AS "+ pref + varProjColumns[clobTN];
          // Arguments are listed in the order that buildFuncCall pairs with RDFT_VC_COLS and
          // RDFT_CLOB_COLS.
          List<String> args = new ArrayList<String>(8);
          args.add(vals[vnamN]); 
          args.add(vals[idN]); 
          args.add(vals[LpfxN]);
          args.add(vals[RsfxN]); 
          args.add(vals[vtypN]); 
          args.add(vals[clobTN]);
          args.add(vals[lobN]);
          args.add(vals[ltypN]);
          vals[termN] = QueryUtils.buildFuncCall("SEM_APIS.COMPOSE_RDF_TERM", RDFT_VC_COLS, args);
          aliases[termN] = " AS "+ pref + "$RDFTERM";
          if (!narrow) {
            vals[termLobN] = QueryUtils.buildFuncCall("SEM_APIS.COMPOSE_RDF_TERM", RDFT_CLOB_COLS, args);
            aliases[termLobN] = " AS "+ pref + "$RDFCLBT";
          } else {
            // Narrow form: slots 1 to 6 and the CLOB term are masked, leaving ID, CLOB value and
            // term.
            for (int i=1; i<=6; i++) {
              vals[i] = MASK_COL_FLAG;
              aliases[i] = MASK_COL_FLAG;
            }
            vals[termLobN] = MASK_COL_FLAG;
            aliases[termLobN] = MASK_COL_FLAG;
          }
          break;

        default: // Constant literal, Blank Node, XSD, G...
          vals[idN] = elem.getCanonicalID() != null?
                  ("TO_NUMBER('"+elem.getCanonicalID()+"')"):"TO_NUMBER(NULL)";
          aliases[idN] = " AS "+ pref + varProjColumns[idN];
          String vstr = elem.getValueName();
          String lang = elem.getLitLang();
          String ltype = elem.getLitType();
          // The value name is shortened for the term from the literal's value, language and
          // datatype before quoting.
          valName = QueryUtils.enquoteLiteral(QueryUtils.shortenConstVNforTerm(vstr, lang, ltype, ctx));
          vals[vnamN] = valName;
          if (!ctx.networkStorageForm.equals("UNESC") && ctx.unescapeResults)
            vals[vnamN] = unescapeColumn("SEM_APIS.unescape_rdf_value", vals[vnamN], ctx.noTC);
          aliases[vnamN] = " AS "+ pref + varProjColumns[vnamN];
          vals[vtypN] = "'LIT'";
          aliases[vtypN] = " AS "+ pref + varProjColumns[vtypN];
          vals[LpfxN] = valName;
          if (!ctx.networkStorageForm.equals("UNESC") && ctx.unescapeResults)
            vals[LpfxN] = unescapeColumn("SEM_APIS.unescape_rdf_value", vals[LpfxN], ctx.noTC);
          aliases[LpfxN] = " AS "+ pref + varProjColumns[LpfxN];
          vals[RsfxN] = "NULL";
          aliases[RsfxN] = " AS "+ pref + varProjColumns[RsfxN];
          vals[lobN] = ltype != null? QueryUtils.enquoteLiteral(ltype):"NULL";
          if (!ctx.networkStorageForm.equals("UNESC") && ctx.unescapeResults)
            vals[lobN] = unescapeColumn("SEM_APIS.unescape_rdf_value", vals[lobN], ctx.noTC);
          aliases[lobN] = " AS "+ pref + varProjColumns[lobN];
          vals[ltypN] = lang != null? ("'"+lang+"'"):"NULL";
          if (!ctx.networkStorageForm.equals("UNESC") && ctx.unescapeResults)
            vals[ltypN] = unescapeColumn("SEM_APIS.unescape_rdf_value", vals[ltypN], ctx.noTC);
          aliases[ltypN] = " AS "+ pref + varProjColumns[ltypN];
          vals[clobTN] = "NULL";
          // A literal whose canonical length exceeds networkMaxStringSize also carries its value
          // as a CLOB built from chunks of 3500 characters.
          int canonLen = QueryUtils.computeConstTermLen(vstr, lang, ltype);
          if (canonLen > ctx.networkMaxStringSize) {
            vals[clobTN] = QueryUtils.splitClobInChunks(vstr, 3500);
            if (!ctx.networkStorageForm.equals("UNESC") && ctx.unescapeResults)
              vals[clobTN] = unescapeColumn("SEM_APIS.unescape_clob_value", vals[clobTN]);
          }
          aliases[clobTN] = " AS "+ pref + varProjColumns[clobTN];
          List<String> inArgs = new ArrayList<String>(8);
          inArgs.add(vals[vnamN]); 
          inArgs.add(vals[idN]); 
          inArgs.add(vals[LpfxN]);
          inArgs.add(vals[RsfxN]); 
          inArgs.add(vals[vtypN]); 
          inArgs.add(vals[clobTN]);
          inArgs.add(vals[lobN]);
          inArgs.add(vals[ltypN]);
          // The canonical composer is the default; useExactForExpr keeps the exact lexical form.
          String composeFunc = "SEM_APIS.COMPOSE_CANON_TERM";
          if (ctx.useExactForExpr)
            composeFunc = "SEM_APIS.COMPOSE_RDF_TERM";
          vals[termN] = QueryUtils.buildFuncCall(composeFunc, RDFT_VC_COLS, inArgs);
          aliases[termN] = " AS "+ pref + "$RDFTERM";
          if (!narrow) {
            vals[termLobN] = QueryUtils.buildFuncCall("SEM_APIS.COMPOSE_RDF_TERM", RDFT_CLOB_COLS, inArgs);
            aliases[termLobN] = " AS "+ pref + "$RDFCLBT";
          } else {
            for (int i=1; i<=6; i++) {
              vals[i] = MASK_COL_FLAG;
              aliases[i] = MASK_COL_FLAG;
            }
            vals[termLobN] = MASK_COL_FLAG;
            aliases[termLobN] = MASK_COL_FLAG;
          }
          break;
      }
      // with hashed VIDs the ID is derived from the RDF term
      if (ctx.hashVids) {
        if (elem.getType() == 0 && rdfTermsRV.contains(elem.getName()))
          vals[idN] = QueryUtils.buildVidHash(vals[termN]);
        else if (elem.getType() != 0) {
          String hashedId = QueryUtils.buildVidHash(vals[termN]);
          vals[idN] = elem.getCanonicalID() != null?
                  ("TO_NUMBER('"+elem.getCanonicalID()+"')"):hashedId;
        }
      }
    }
    else {    // no component here, so we fill in with nulls
      // An absent component still emits the same number of columns as a present one, so every IN
      // tuple of the unpivot has the same width.
      vals[idN] = "TO_NUMBER(NULL)";
      aliases[idN] = " AS "+ pref + varProjColumns[idN];
      vals[clobTN] = "TO_CLOB(NULL)";
      aliases[clobTN] = " AS "+ pref + varProjColumns[clobTN];
      vals[termN] = "NULL";
      aliases[termN] = " AS "+ pref + "$RDFTERM";
      if (!narrow) {
        vals[vnamN] = "NULL";
        aliases[vnamN] = " AS "+ pref + varProjColumns[vnamN];
        vals[vtypN] = "NULL";
        aliases[vtypN] = " AS "+ pref + varProjColumns[vtypN];
        vals[LpfxN] = "NULL";
        aliases[LpfxN] = " AS "+ pref + varProjColumns[LpfxN];
        vals[RsfxN] = "NULL";
        aliases[RsfxN] = " AS "+ pref + varProjColumns[RsfxN];
        vals[lobN] = "NULL";
        aliases[lobN] = " AS "+ pref + varProjColumns[lobN];
        vals[ltypN] = "NULL";
        aliases[ltypN] = " AS "+ pref + varProjColumns[ltypN];
        vals[termLobN] = "TO_CLOB(NULL)";
        aliases[termLobN] = " AS "+ pref + "$RDFCLBT";
      } else {
        for (int i=1; i<=6; i++) {
          vals[i] = MASK_COL_FLAG;
          aliases[i] = MASK_COL_FLAG;
        }
        vals[termLobN] = MASK_COL_FLAG;
        aliases[termLobN] = MASK_COL_FLAG;
      }
    }
    // A slot is left out only when both its value and alias are the mask, so "-1" + "-1" equals
    // MASK_PROJ_FLAG.
    for (int i=0; i<vals.length; i++) {
      if (!(vals[i]+aliases[i]).equals(MASK_PROJ_FLAG))
        QueryUtils.appendToList(line, vals[i]+aliases[i], ", ", "");
    }
    return line.toString();
  }

  /**
   * Decomposes the RDF term column of a quad component back into its
   * component columns and the CLOB term, for the narrow form.
   */
  private String decomposeRDFTerm(String preffix, boolean constNoDups) {
    // Used only in the narrow form. It turns each unpivoted RDF term back into its name, prefix,
    // suffix, type, datatype and language through SDO_RDF accessors, and passes the VID, CLOB and
    // term through. This gives 10 columns when not UNIQUE and 9 when UNIQUE.
    StringBuffer declist = new StringBuffer("");
    String sep = "";
    QueryUtils.appendToList(declist, "MDSYS.SDO_RDF.VNAME("+ preffix +"$RDFTERM) " + preffix, ", ", sep);
    QueryUtils.appendToList(declist, preffix + "$RDFVID", ", ", sep);  // VID
    QueryUtils.appendToList(declist, "MDSYS.SDO_RDF.VNPFX("+ preffix +"$RDFTERM) " + preffix + "$_PREFIX", ", ", sep);
    QueryUtils.appendToList(declist, "MDSYS.SDO_RDF.VNSFX("+ preffix +"$RDFTERM) " + preffix + "$_SUFFIX", ", ", sep);
    QueryUtils.appendToList(declist, "MDSYS.SDO_RDF.VTYPE("+ preffix +"$RDFTERM) " + preffix + "$RDFVTYP", ", ", sep);
    if (!constNoDups)      
      QueryUtils.appendToList(declist, preffix + "$RDFCLOB", ", ", sep);      
    QueryUtils.appendToList(declist, "MDSYS.SDO_RDF.LTYPE("+ preffix +"$RDFTERM) " + preffix + "$RDFLTYP", ", ", sep);
    QueryUtils.appendToList(declist, "MDSYS.SDO_RDF.LATAG("+ preffix +"$RDFTERM) " + preffix + "$RDFLANG", ", ", sep);
    QueryUtils.appendToList(declist, preffix + "$RDFTERM", ", ", sep);
    // The CLOB term is recomposed from the accessors. Under UNIQUE no CLOB column survives the
    // unpivot, so a NULL CLOB is used.
    String compose = "SEM_APIS.COMPOSE_RDF_TERM(";      // Proc call
    compose += "MDSYS.SDO_RDF.VNAME("+ preffix +"$RDFTERM), ";
    compose += "MDSYS.SDO_RDF.VTYPE("+ preffix +"$RDFTERM), ";
    compose += "MDSYS.SDO_RDF.LTYPE("+ preffix +"$RDFTERM), ";
    compose += "MDSYS.SDO_RDF.LATAG("+ preffix +"$RDFTERM), ";
    if (!constNoDups)      
      compose += preffix + "$RDFCLOB";
    else
      compose += "TO_CLOB(NULL)";
    compose += ") "+ preffix + "$RDFCLBT";
    QueryUtils.appendToList(declist, compose, ", ", sep);
    return declist.toString();
  }

  @Override
  public String toString(String indent) {
    // Prints each template BGP, preceded by its graph when it has one, then the inherited node
    // dump.
    String retS = indent + "====== Construct Pattern =======\n";
    for (QuadBGP quad : bgpList) {
      if (quad.graph != null)
        retS += "GRAPH: " + quad.graph.toString() + "\n";
      retS += quad.bgp.toString()+"\n";
    }
    retS += indent + "================================\n";
    retS += super.toString(indent);
    return retS;
  }

}
