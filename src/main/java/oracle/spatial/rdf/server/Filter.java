package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTAggregate;
import oracle.spatial.rdf.server.parser.sparql.ASTBooleanSpecialNode;
import oracle.spatial.rdf.server.parser.sparql.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.sparql.ASTComparisonOperator;
import oracle.spatial.rdf.server.parser.sparql.ASTFunctionArgs;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * One SPARQL expression (a FILTER conjunct, a SELECT, BIND or GROUP BY expression, an ORDER BY
 * condition or a HAVING condition) together with the query context it is translated in. The
 * expression is the parse tree itself: this class analyses it (variables, lexical needs, special
 * cases), validates it and compiles it to SQL.
 * <p>
 * Operands are handed to the function handlers as String[11] rows (see {@link #OPND_SLOTS}). The
 * kind codes in slot 7 are the same codes that {@link #getNodeRetType} returns.
 */
public class Filter implements Cloneable {

  // Kind codes of operands (slot 7) and expression return types (getNodeRetType)
  public static final int RT_UNKNOWN = 0;
  /** boolean expression: comparisons, logical operators, BOOLEAN functions, EXISTS */
  public static final int RT_BOOLEAN = 2;
  /** numeric expression (NUMERIC, DOUBLE, FLOAT, arithmetic); the SQL number is in slot 9 */
  public static final int RT_NUMERIC = 3;
  /** variable, bind variable or ORABIND value: every column comes from a value row */
  public static final int RT_VAR = 4;
  /** constant IRI */
  public static final int RT_IRI = 5;
  /** IRI-valued expression (URI functions) */
  public static final int RT_IRI_EXPR = 6;
  /** constant blank node */
  public static final int RT_BNODE = 7;
  /** plain literal constant */
  public static final int RT_PLAIN = 8;
  /** language-tagged literal constant */
  public static final int RT_LANG = 9;
  /** typed literal constant of any other datatype */
  public static final int RT_TYPED = 10;
  /** plain string expression (LITERAL functions, SYS_CONTEXT instructions) */
  public static final int RT_LIT_EXPR = 11;
  /** numeric literal constant; slot 9 holds the lexical number */
  public static final int RT_NUM_CONST = 12;
  /** xsd:string literal constant */
  public static final int RT_STRING = 20;
  /** WKT, KML, GML and GeoJSON valued terms (constants or asWKT, ... results) */
  public static final int RT_WKT = 21;
  public static final int RT_KML = 22;
  public static final int RT_GML = 23;
  public static final int RT_GEOJSON = 24;
  /** SDO_GEOMETRY expression; the raw SQL is in slot 8 */
  public static final int RT_GEOM = 25;
  /** timestamp expression (DATETIME functions); the SQL timestamp is in slot 9 */
  public static final int RT_DATETIME = 26;
  /** SDO_RDF_TERM object expression (CLOB capable) */
  public static final int RT_OBJ_TERM = 27;
  /** VARCHAR RDF term expression; the term is in slot 9 */
  public static final int RT_VC_TERM = 28;
  /** integer expression; the SQL number is in slot 9 */
  public static final int RT_INTEGER = 29;

  /**
   * Layout of an operand row as the handlers read it: 0 lexical value, 1 VALUE_TYPE, 2
   * VNAME_PREFIX (the whole value for constants and expressions), 3 VNAME_SUFFIX, 4 LITERAL_TYPE,
   * 5 LANGUAGE_TYPE, 6 LONG_VALUE, 7 kind code, 8 LOCAL_VAR / NON_LOCAL_VAR / CONSTANT (raw SQL
   * for SDO_GEOMETRY), 9 raw constant or value SQL, 10 RDF term.
   */
  public static final int OPND_SLOTS = 11;

  private static final String XSD = RDFConstants.xsdnsp;
  private static final String HAS_VID_FUNC = RDFConstants.orardfnsp + "hasVID";
  private static final String SAME_CANON_FUNC = RDFConstants.orardfnsp + "sameCanonTerm";
  private static final String SDO_JOIN_FUNC = SpatialFilterHandler.SDO_JOIN;
  private static final String SDO_DIST_JOIN_FUNC = SpatialFilterHandler.SDO_DIST_JOIN;
  private static final String NULL_STR = "NULL";
  private static final String TRUE_COND = "(1=1)";
  private static final String FALSE_COND = "(1=0)";

  /** Built-ins that have no handler and are translated here, with {min, max} arity (-1: any). */
  private static final Map<String, int[]> BUILTIN_ARITY = new HashMap<String, int[]>();
  static {
    String[] one = {"STR", "LANG", "DATATYPE", "BOUND", "IRI", "URI", "ABS", "CEIL", "FLOOR",
                    "ROUND", "STRLEN", "UCASE", "LCASE", "ENCODE_FOR_URI", "YEAR", "MONTH",
                    "DAY", "HOURS", "MINUTES", "SECONDS", "TIMEZONE", "TZ", "MD5", "SHA1",
                    "SHA256", "SHA384", "SHA512", "ISIRI", "ISURI", "ISBLANK", "ISLITERAL",
                    "ISNUMERIC", "EXISTS", "NOT EXISTS"};
    String[] two = {"LANGMATCHES", "CONTAINS", "STRSTARTS", "STRENDS", "STRBEFORE", "STRAFTER",
                    "STRLANG", "STRDT", "SAMETERM"};
    String[] none = {"RAND", "NOW", "UUID", "STRUUID"};
    for (String s : one)
      BUILTIN_ARITY.put(s, new int[] {1, 1});
    for (String s : two)
      BUILTIN_ARITY.put(s, new int[] {2, 2});
    for (String s : none)
      BUILTIN_ARITY.put(s, new int[] {0, 0});
    BUILTIN_ARITY.put("BNODE", new int[] {0, 1});
    // Zero arguments pass the arity check, but validateNode rejects COALESCE without arguments.
    BUILTIN_ARITY.put("CONCAT", new int[] {0, -1});
    BUILTIN_ARITY.put("COALESCE", new int[] {0, -1});
    BUILTIN_ARITY.put("SUBSTR", new int[] {2, 3});
    BUILTIN_ARITY.put("REPLACE", new int[] {3, 4});
    BUILTIN_ARITY.put("REGEX", new int[] {2, 3});
    BUILTIN_ARITY.put("IF", new int[] {3, 3});
    // At least the tested value. For the built-in form, the list items follow as children 1 and
    // later.
    BUILTIN_ARITY.put("IN", new int[] {1, -1});
    BUILTIN_ARITY.put("NOT IN", new int[] {1, -1});
  }

  // ---------------------------------------------------------------------------------------------
  // State
  // ---------------------------------------------------------------------------------------------

  private SimpleNode filterTree;
  private SQLGenContext ctx;
  /** GRAPH atom active where the filter stands; EXISTS patterns are built under it */
  private ASTTripleAtom activeGraph;

  /** variables carried as lexical values (no value id) where the filter is applied */
  private Set<String> lexVars = new HashSet<String>();
  /** all variables in scope where the filter stands (setInScopeVars) */
  private Set<String> inScopeVars = null;
  /** variables definitely bound where the filter is applied */
  private Set<String> defBoundVars = new HashSet<String>();

  // clause-tree bookkeeping (GenerateQuery)
  /** bit 1: all variables bound locally; bit 2: BOUND() is used */
  private int specialCaseFlags = 0;
  private Set<String> depVars = null;
  private int pushCnt = 0;
  private boolean pushedToJoin = false;

  // correlated EXISTS: the variables of the query the filter is applied to
  private Set<String> currAliasedVars = null;
  private Set<String> currAllVars = null;

  // text and spatial: the conjunct moved to a secondary filter, or, in that secondary filter,
  // the mark that it was extracted
  private Node secondaryNode = null;
  private boolean isSecondary = false;

  private boolean initialized = false;

  // analysis results, computed lazily from the tree (null: not computed)
  private Set<String> vars = null;
  private Set<String> existsVars = null;
  private Set<String> lexPosVars = null;
  private Set<ASTTripleAtom.BindVar> bindVarObjs = null;
  private boolean hasExists = false;
  private boolean usesBound = false;

  public Filter(SimpleNode filterTree, SQLGenContext ctx) {
    this(filterTree, ctx, null);
  }

  public Filter(SimpleNode filterTree, SQLGenContext ctx, ASTTripleAtom activeGraph) {
    this.filterTree = filterTree;
    this.ctx = ctx;
    this.activeGraph = activeGraph;
  }

  /**
   * Deep copy: the expression tree is copied through cloneSubTree and the variable sets are
   * copied; the context is shared.
   */
  public Object clone() throws CloneNotSupportedException {
    // super.clone copies every field by reference. The tree and the variable sets are replaced
    // below, and currAliasedVars and currAllVars stay shared.
    Filter f = (Filter) super.clone();
    if (filterTree != null)
      f.filterTree = (SimpleNode) filterTree.cloneSubTree();
    if (activeGraph != null)
      f.activeGraph = (ASTTripleAtom) activeGraph.cloneNode();
    f.lexVars = new HashSet<String>(lexVars);
    f.inScopeVars = (inScopeVars == null) ? null : new HashSet<String>(inScopeVars);
    f.defBoundVars = new HashSet<String>(defBoundVars);
    f.depVars = (depVars == null) ? null : new HashSet<String>(depVars);
    // The copied tree has new nodes, so a reference into the old tree would never match in
    // genCond. extractSecondaryFilter searches again on the copy.
    f.secondaryNode = null;
    // Without this the copy would share the original's analysis sets and keep results for the old
    // tree.
    f.resetAnalysis();
    return f;
  }

  public String toString() {
    return toString("");
  }

  public String toString(String indent) {
    StringBuffer sb = new StringBuffer();
    sb.append(indent).append("Filter: flags [").append(specialCaseFlags).append("]");
    if (activeGraph != null)
      sb.append(" GRAPH [").append(activeGraph.name).append("]");
    sb.append("\n");
    if (filterTree != null)
      sb.append(filterTree.dumpToStr(indent + "  "));
    return sb.toString();
  }

  // ---------------------------------------------------------------------------------------------
  // Static helpers
  // ---------------------------------------------------------------------------------------------

  /**
   * The kind of value an expression returns (see the RT_* codes). Functions take their type from
   * funcTypeMap; an unknown function gives RT_UNKNOWN.
   */
  public static int getNodeRetType(SimpleNode node, Map<String, String> funcTypeMap,
                                   SQLGenContext ctx) {
    if (node == null)
      return RT_UNKNOWN;
    // Wrapper nodes with one child are looked through, so FILTER(?x > 1) is typed as the
    // comparison.
    node = unwrap(node);
    switch (node.id) {
      case -1:
      case 78:
      case 79:
      case 57:
        return RT_BOOLEAN;
      case 80:
        if (node.jjtGetNumChildren() == 1)
          return getNodeRetType((SimpleNode) node.jjtGetChild(0), funcTypeMap, ctx);
        return RT_BOOLEAN;
      case 82:
      case 84:
        return isIntegerArith(node, funcTypeMap, ctx) ? RT_INTEGER : RT_NUMERIC;
      case 86: {
        SimpleNode op = (SimpleNode) node.jjtGetChild(0);
        // Unary minus or plus keeps RT_INTEGER only for an RT_INTEGER operand. A numeric constant
        // such as -3 is typed RT_NUMERIC here.
        if (op.id == 87 && "!".equals(opName(op)))
          return RT_BOOLEAN;
        if (node.jjtGetNumChildren() > 1) {
          int t = getNodeRetType((SimpleNode) node.jjtGetChild(1), funcTypeMap, ctx);
          return (t == RT_INTEGER) ? RT_INTEGER : RT_NUMERIC;
        }
        return RT_NUMERIC;
      }
      case 73:
        return atomKind((ASTTripleAtom) node);
      case 88:
        return typeCode(lookupType(funcTypeMap, ((ASTBuiltInCall) node).name));
      case 89:
        return typeCode(lookupType(funcTypeMap, ((ASTAggregate) node).name));
      case 58:
      case 90: {
        String fn = funcName(node);
        // A bare IRI parses as a call node holding only the name atom, and it is treated as that
        // IRI.
        if (node.id == 90 && node.jjtGetNumChildren() == 1)
          return RT_IRI;
        if (fn == null)
          return RT_UNKNOWN;
        // User-defined functions and aggregates always return SDO_RDF_TERM objects, whatever
        // funcTypeMap says.
        if (fn.startsWith(UserDefinedFuncHandler.USER_DEFINED_FUNC_PREFIX) ||
            fn.startsWith(UserDefinedAggHandler.USER_DEFINED_AGG_PREFIX))
          return RT_OBJ_TERM;
        return typeCode(lookupType(funcTypeMap, fn));
      }
      default:
        return RT_UNKNOWN;
    }
  }

  /**
   * True for an alias of a sub-query, whose columns are named alias$..., as opposed to an alias
   * of a value table, whose columns are alias.VALUE_ID and so on; sub-query aliases are qualified
   * ("R.X", "r1.X").
   */
  public static boolean isSubQAlias(String alias) {
    // For example "R.X" is a sub-query alias and "V1" a value-table alias.
    return alias != null && alias.indexOf('.') >= 0;
  }

  /**
   * Suffix of the value columns for the subject (1), predicate (2) or object (3) atom of an
   * in-memory row; 0 gives no suffix.
   */
  public static String getAtomSuffix(int atomIdx) {
    switch (atomIdx) {
      case 1:
        return RDFConstants.v_subjSuffix;
      case 2:
        return RDFConstants.v_predSuffix;
      case 3:
        return RDFConstants.v_objSuffix;
      default:
        return "";
    }
  }

  private static SimpleNode unwrap(SimpleNode node) {
    // FILTER, EFILTER, HAVING and ORDER conditions and a relational node without operator stand
    // for their one child
    while (node != null && (node.id == 56 || node.id == 57 || node.id == 17 || node.id == 19 ||
                            (node.id == 80 && node.jjtGetNumChildren() == 1)) &&
           node.jjtGetNumChildren() == 1)
      node = (SimpleNode) node.jjtGetChild(0);
    return node;
  }

  private static String opName(SimpleNode n) {
    String name = null;
    try {
      // Operator nodes of several classes each carry a public name field. Any failure gives null,
      // so the callers' equals tests simply fail.
      name = (String) n.getClass().getField("name").get(n);
    } catch (Exception e) {
      name = null;
    }
    return name;
  }

  private static String funcName(SimpleNode node) {
    // The first child of a call is the name atom, so arguments start at index 1 everywhere in this
    // class.
    if (node.jjtGetNumChildren() > 0 && ((SimpleNode) node.jjtGetChild(0)).id == 73)
      return ((ASTTripleAtom) node.jjtGetChild(0)).name;
    return null;
  }

  private static String lookupType(Map<String, String> funcTypeMap, String name) {
    if (funcTypeMap == null || name == null)
      return null;
    return funcTypeMap.get(name);
  }

  private static int typeCode(String t) {
    if (t == null)
      return RT_UNKNOWN;
    if (t.equals("BOOLEAN"))
      return RT_BOOLEAN;
    if (t.equals("NUMERIC") || t.equals("DOUBLE") || t.equals("FLOAT"))
      return RT_NUMERIC;
    if (t.equals("INTEGER"))
      return RT_INTEGER;
    if (t.equals("LITERAL"))
      return RT_LIT_EXPR;
    if (t.equals("URI"))
      return RT_IRI_EXPR;
    if (t.equals("VC_RDF_TERM"))
      return RT_VC_TERM;
    if (t.equals("SDO_RDF_TERM"))
      return RT_OBJ_TERM;
    if (t.equals("DATETIME"))
      return RT_DATETIME;
    if (t.equals("SDO_GEOM"))
      return RT_GEOM;
    if (t.equals("WKT"))
      return RT_WKT;
    if (t.equals("KML"))
      return RT_KML;
    if (t.equals("GML"))
      return RT_GML;
    if (t.equals("GEOJSON"))
      return RT_GEOJSON;
    return RT_UNKNOWN;
  }

  private static boolean isIntegerArith(SimpleNode node, Map<String, String> funcTypeMap,
                                        SQLGenContext ctx) {
    // Any "/" makes the result non-integer. For example 1 + 2 is RT_INTEGER, while 1 + 2.0 and ?a
    // + 1 are RT_NUMERIC, since a variable is RT_VAR.
    for (int i = 0; i < node.jjtGetNumChildren(); i++) {
      SimpleNode c = (SimpleNode) node.jjtGetChild(i);
      if (c.id == 83 || c.id == 85) {
        if ("/".equals(opName(c)))
          return false;
        continue;
      }
      int t = getNodeRetType(c, funcTypeMap, ctx);
      if (t == RT_INTEGER)
        continue;
      if (t == RT_NUM_CONST && c.id == 73 && isIntegerType(numericType((ASTTripleAtom) c)))
        continue;
      return false;
    }
    return true;
  }

  /** The integer datatypes: the numeric ones (OrderCond.NUMERIC_IN) but decimal, float, double. */
  private static final String INTEGER_IN = "('" + String.join("','", RDFConstants.xsdInteger,
    RDFConstants.xsdInt, RDFConstants.xsdLong, RDFConstants.xsdShort, RDFConstants.xsdByte,
    RDFConstants.xsdNonPositiveInteger, RDFConstants.xsdNegativeInteger,
    RDFConstants.xsdNonNegativeInteger, RDFConstants.xsdPositiveInteger,
    RDFConstants.xsdUnsignedLong, RDFConstants.xsdUnsignedInt, RDFConstants.xsdUnsignedShort,
    RDFConstants.xsdUnsignedByte) + "')";

  private static boolean isIntegerType(String dt) {
    return dt != null && INTEGER_IN.indexOf("'" + dt + "'") >= 0;
  }

  private static boolean isNumericType(String dt) {
    return dt != null && OrderCond.NUMERIC_IN.indexOf("'" + dt + "'") >= 0;
  }

  private static boolean isCalendarType(String dt) {
    return dt != null && OrderCond.CALENDAR_IN.indexOf("'" + dt + "'") >= 0;
  }

  /** The datatype of a numeric atom, derived from its lexical form when the parser set none. */
  private static String numericType(ASTTripleAtom a) {
    if (a.litType != null)
      return a.litType;
    if (a.type != ASTTripleAtom.ATOM_TYPE_LITERAL_NUMERIC)
      return null;
    // The exponent is checked first. For example "1.5E2" is xsd:double, "1.5" is xsd:decimal and
    // "42" is xsd:integer.
    if (a.name.toUpperCase().contains("E"))
      return RDFConstants.xsdDouble;
    if (a.name.contains("."))
      return RDFConstants.xsdDecimal;
    return RDFConstants.xsdInteger;
  }

  private static int atomKind(ASTTripleAtom a) {
    switch (a.type) {
      case ASTTripleAtom.ATOM_TYPE_VAR:
      case ASTTripleAtom.ATOM_TYPE_BIND_VAR:
      case ASTTripleAtom.ATOM_TYPE_ORABIND_VAR:
        return RT_VAR;
      case ASTTripleAtom.ATOM_TYPE_URI:
        return RT_IRI;
      case ASTTripleAtom.ATOM_TYPE_LITERAL_NUMERIC:
        return RT_NUM_CONST;
      case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_PLAIN:
        return RT_PLAIN;
      case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG:
      case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG_TYPED:
        return RT_LANG;
      case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_TYPED:
        // A typed literal's kind depends on its datatype, so xsd:string and the geometry types get
        // their own codes.
        return typedKind(a.litType);
      case ASTTripleAtom.ATOM_TYPE_SYS_CTX_FUNCTION:
        return RT_LIT_EXPR;
      case ASTTripleAtom.ATOM_TYPE_BLANK_NODE:
        return RT_BNODE;
      default:
        return RT_UNKNOWN;
    }
  }

  private static int typedKind(String dt) {
    if (dt == null)
      return RT_PLAIN;
    if (dt.equals(RDFConstants.xsdString))
      return RT_STRING;
    if (isNumericType(dt))
      return RT_NUM_CONST;
    if (dt.equals(RDFConstants.OGC_WKT_TYPE) || dt.equals(RDFConstants.ORA_WKT_TYPE))
      return RT_WKT;
    if (dt.equals(RDFConstants.OGC_KML_TYPE))
      return RT_KML;
    if (dt.equals(RDFConstants.OGC_GML_31_TYPE) || dt.equals(RDFConstants.ORA_GML_31_TYPE))
      return RT_GML;
    if (dt.equals(RDFConstants.OGC_GEOJSON_TYPE))
      return RT_GEOJSON;
    return RT_TYPED;
  }

  private static boolean isBuiltIn(Node n, String name) {
    return ((SimpleNode) n).id == 88 && name.equals(((ASTBuiltInCall) n).name);
  }

  private static boolean isVarAtom(Node n) {
    return ((SimpleNode) n).id == 73 && ((ASTTripleAtom) n).type == ASTTripleAtom.ATOM_TYPE_VAR;
  }

  private static String up(String name) {
    return (name == null) ? null : name.toUpperCase();
  }

  // ---------------------------------------------------------------------------------------------
  // Life cycle
  // ---------------------------------------------------------------------------------------------

  /**
   * Readies the filter for SQL generation once its tree and variable sets are final: the
   * analysis is recomputed from the current tree.
   */
  public void init() throws RDFException {
    if (filterTree == null)
      throw new RDFException("Empty filter expression");
    resetAnalysis();
    analyse();
    initialized = true;
  }

  /**
   * Checks arity and operand types of every operator and function in the expression. A function
   * that is neither a built-in, nor in funcTypeMap, nor a user-defined function is an error.
   */
  public void validateFilter(Map<String, String> funcTypeMap) throws RDFException, TypeException {
    if (filterTree == null)
      throw new RDFException("Empty filter expression");
    validateNode(filterTree, funcTypeMap, false);
  }

  /**
   * Rewrites the expression with the optimizer; the analysis is refreshed from the new tree.
   */
  public void applyFilterOptimizer(SparqlFilterOptimizer opt) throws RDFException, FilterException {
    Node n = opt.optimizeFilter(filterTree);
    if (n != null)
      filterTree = (SimpleNode) n;
    resetAnalysis();
    if (initialized)
      analyse();
  }

  public SimpleNode getFilterTree() {
    return filterTree;
  }

  public void setSQLGenCtx(SQLGenContext ctx) {
    this.ctx = ctx;
    resetAnalysis();
  }

  // ---------------------------------------------------------------------------------------------
  // Variable analysis
  // ---------------------------------------------------------------------------------------------

  private void resetAnalysis() {
    vars = null;
    existsVars = null;
    lexPosVars = null;
    bindVarObjs = null;
  }

  /**
   * Walks the tree once and records the variables (outside and inside EXISTS patterns), the bind
   * variables, and the variables whose lexical columns the SQL reads.
   */
  private void analyse() {
    // Results are memoized until resetAnalysis, which must follow every change to the tree or the
    // context.
    if (vars != null)
      return;
    vars = new HashSet<String>();
    existsVars = new HashSet<String>();
    lexPosVars = new HashSet<String>();
    bindVarObjs = new HashSet<ASTTripleAtom.BindVar>();
    hasExists = false;
    usesBound = false;
    if (filterTree != null) {
      SimpleNode root = unwrap(filterTree);
      // Only the arguments are visited, with lexical false, so COALESCE(?a, ?b) adds no lexical
      // join variables.
      if (isCoalesceVarArgs(root)) {
        // COALESCE over variables is computed on value ids alone
        for (int i = 0; i < root.jjtGetNumChildren(); i++)
          collect((SimpleNode) root.jjtGetChild(i), false);
      } else
        collect(filterTree, true);
    }
  }

  private void collect(SimpleNode n, boolean lexical) {
    switch (n.id) {
      case 73: {
        ASTTripleAtom a = (ASTTripleAtom) n;
        if (a.type == ASTTripleAtom.ATOM_TYPE_VAR) {
          vars.add(up(a.name));
          if (lexical)
            lexPosVars.add(up(a.name));
        } else if (a.type == ASTTripleAtom.ATOM_TYPE_BIND_VAR) {
          bindVarObjs.add(a.getBindVar());
        }
        return;
      }
      case 88: {
        String name = ((ASTBuiltInCall) n).name;
        if (name.equals("EXISTS") || name.equals("NOT EXISTS")) {
          hasExists = true;
          // Pattern variables go to existsVars, not vars. getVars counts them only when they are
          // in scope outside.
          collectPattern(n);
          return;
        }
        if (name.equals("BOUND")) {
          usesBound = true;
          // BOUND reads the value id or VALUE_TYPE only, never the lexical columns.
          collectChildren(n, false);
          return;
        }
        // Operand index 0 means no operator child: every child of sameTerm is an operand.
        if (name.equals("SAMETERM") && idComparable(n, 0)) {
          collectChildren(n, false);
          return;
        }
        collectChildren(n, true);
        return;
      }
      case 80: {
        if (n.jjtGetNumChildren() >= 2 && ((SimpleNode) n.jjtGetChild(1)).id == 81 &&
            idComparable(n, 1)) {
          collectChildren(n, false);
          return;
        }
        collectChildren(n, lexical);
        return;
      }
      case 89: {
        ASTAggregate agg = (ASTAggregate) n;
        // COUNT counts value ids
        collectChildren(n, !"COUNT".equals(agg.name));
        return;
      }
      case 58:
      case 90: {
        String fn = funcName(n);
        // hasVID and sameCanonTerm need only value ids. Child 0 is the function name and is
        // skipped.
        boolean idOnly = HAS_VID_FUNC.equals(fn) || SAME_CANON_FUNC.equals(fn);
        for (int i = 1; i < n.jjtGetNumChildren(); i++)
          collect((SimpleNode) n.jjtGetChild(i), !idOnly);
        return;
      }
      default:
        collectChildren(n, lexical);
    }
  }

  private void collectChildren(SimpleNode n, boolean lexical) {
    for (int i = 0; i < n.jjtGetNumChildren(); i++)
      collect((SimpleNode) n.jjtGetChild(i), lexical);
  }

  /**
   * Variables of an EXISTS pattern; only those in scope outside are variables of the filter (bind
   * variables of the pattern belong to the sub-query built for it).
   */
  private void collectPattern(SimpleNode n) {
    Map<String, String> pv = new HashMap<String, String>();
    patternVars(n, pv);
    existsVars.addAll(pv.keySet());
  }

  /**
   * True when an = / != / IN / NOT IN comparison (or sameTerm) can be done on value ids: every
   * operand is a variable, a bind variable or an IRI of the model, at least one is a variable,
   * variables are compared with variables only when term comparison is not strict (filterFlags
   * bit 2), and IRIs only when the value-id filter optimization is on (filterFlags bit 4 clear).
   */
  private boolean idComparable(SimpleNode n, int opIdx) {
    // With no operator child, as in sameTerm, the test is an equality.
    String op = "=";
    if (opIdx > 0) {
      op = opName((SimpleNode) n.jjtGetChild(opIdx));
      if (!"=".equals(op) && !"!=".equals(op) && !"IN".equals(op) && !"NOT IN".equals(op))
        return false;
    }
    int flags = (ctx == null) ? 0 : ctx.filterFlags;
    boolean hasVar = false;
    int numVars = 0;
    boolean hasIri = false;
    for (int i = 0; i < n.jjtGetNumChildren(); i++) {
      // The operator child is not an operand.
      if (i == opIdx && opIdx > 0)
        continue;
      SimpleNode c = (SimpleNode) n.jjtGetChild(i);
      if (c.id != 73)
        return false;
      ASTTripleAtom a = (ASTTripleAtom) c;
      if (a.type == ASTTripleAtom.ATOM_TYPE_VAR) {
        hasVar = true;
        numVars++;
      } else if (a.type == ASTTripleAtom.ATOM_TYPE_URI) {
        // only IRIs whose value id is known
        if (ctx == null || ctx.URImap == null || ctx.URImap.get(a.name) == null)
          return false;
        hasIri = true;
      } else if (a.type != ASTTripleAtom.ATOM_TYPE_BIND_VAR &&
                 a.type != ASTTripleAtom.ATOM_TYPE_ORABIND_VAR)
        return false;
    }
    if (!hasVar)
      return false;
    if (numVars > 1 && (flags & 2) == 0)
      return false;
    if (hasIri && (flags & 4) != 0)
      return false;
    return true;
  }

  /**
   * The variables of the expression, upper case. Variables that occur only inside an EXISTS
   * pattern count only when they are in scope where the filter stands.
   */
  public Set<String> getVars() {
    analyse();
    Set<String> ret = new HashSet<String>(vars);
    if (inScopeVars != null) {
      for (String v : existsVars)
        if (inScopeVars.contains(v))
          ret.add(v);
    }
    return ret;
  }

  /**
   * Variables whose lexical columns the SQL reads and that are not carried lexically: they need a
   * join with the value table.
   */
  public Set<String> getfJoinVars() {
    analyse();
    Set<String> ret = new HashSet<String>(lexPosVars);
    // the clause-tree translation reads value ids from the joined value table as well
    if (ctx != null && ctx.usingTopDownTrans)
      ret.addAll(vars);
    // Lexically carried variables need no value-table join.
    ret.removeAll(lexVars);
    return ret;
  }

  /** Names (upper case) of the bind variables of the expression. */
  public Set<String> getBindVars() {
    Set<String> ret = new HashSet<String>();
    for (ASTTripleAtom.BindVar bv : getBindVarObjs())
      ret.add(up(bv.bvName));
    return ret;
  }

  public Set<ASTTripleAtom.BindVar> getBindVarObjs() {
    analyse();
    return new HashSet<ASTTripleAtom.BindVar>(bindVarObjs);
  }

  /**
   * Variables that the filter refers to without converting them to value ids: those carried as
   * lexical values where the filter stands, and, when every join is lexical (lexJoinFlags bit
   * 1), all the variables it reads lexically.
   */
  public Set<String> getRequiredLexVars() {
    Set<String> ret = QueryUtils.getCommonVars(getVars(), lexVars);
    // When every join is lexical, every lexically read variable must be carried as a lexical
    // value.
    if (ctx != null && (ctx.lexJoinFlags & SQLGenContext.ALL_LEX_JOIN) > 0)
      ret.addAll(lexPosVars);
    return ret;
  }

  public void setLexVars(Set<String> lexVars) {
    // Names are added, not replaced. clearLexVars empties the set.
    for (String v : lexVars)
      this.lexVars.add(up(v));
  }

  public void clearLexVars() {
    lexVars.clear();
  }

  /**
   * @param inScopeVars all variables in scope where the filter stands; they decide which
   *        variables of an EXISTS pattern are variables of the filter
   * @param projectedVars the variables of the node the filter belongs to (a subset of the first
   *        set, so not needed here)
   */
  public void setInScopeVars(Set<String> inScopeVars, Set<String> projectedVars) {
    this.inScopeVars = upSet(inScopeVars);
  }

  public void setDefBoundVars(Set<String> defBoundVars) {
    this.defBoundVars = upSet(defBoundVars);
  }

  public boolean containsExists() {
    analyse();
    return hasExists;
  }

  // ---------------------------------------------------------------------------------------------
  // Validation
  // ---------------------------------------------------------------------------------------------

  private void validateNode(SimpleNode n, Map<String, String> funcTypeMap, boolean inAgg)
    throws RDFException, TypeException {
    int numCh = n.jjtGetNumChildren();
    switch (n.id) {
      case 88: {
        String name = ((ASTBuiltInCall) n).name;
        // A max of -1 means no upper bound on the argument count.
        int[] ar = BUILTIN_ARITY.get(name);
        if (ar == null && lookupType(funcTypeMap, name) == null)
          throw new RDFException("Unsupported built-in function: " + name);
        if (ar != null && (numCh < ar[0] || (ar[1] >= 0 && numCh > ar[1])))
          throw new TypeException("Invalid number of arguments to " + name + ": " + numCh);
        if (name.equals("EXISTS") || name.equals("NOT EXISTS")) {
          // EXISTS must hold exactly its group graph pattern. The pattern is not validated as an
          // expression.
          if (numCh != 1 || ((SimpleNode) n.jjtGetChild(0)).id != 48)
            throw new TypeException(name + " expects a group graph pattern");
          return;
        }
        // A bind variable is accepted too. builtInCond treats it as always bound.
        if (name.equals("BOUND") && !isVarAtom(n.jjtGetChild(0)) &&
            !(((SimpleNode) n.jjtGetChild(0)).id == 73 &&
              ((ASTTripleAtom) n.jjtGetChild(0)).type == ASTTripleAtom.ATOM_TYPE_BIND_VAR))
          throw new TypeException("BOUND expects a variable");
        if (name.equals("COALESCE") && numCh == 0)
          throw new TypeException("COALESCE expects at least one argument");
        for (int i = 0; i < numCh; i++) {
          SimpleNode c = (SimpleNode) n.jjtGetChild(i);
          int t = getNodeRetType(c, funcTypeMap, ctx);
          // Only COALESCE and IF pass a geometry through unchanged. Every other built-in reads its
          // arguments lexically.
          if (t == RT_GEOM && !name.equals("COALESCE") && !name.equals("IF"))
            throw new TypeException("Geometry argument not allowed in " + name);
          validateNode(c, funcTypeMap, inAgg);
        }
        return;
      }
      case 89: {
        ASTAggregate agg = (ASTAggregate) n;
        if (inAgg)
          throw new TypeException("Nested aggregate " + agg.name);
        if (lookupType(funcTypeMap, agg.name) == null)
          throw new RDFException("Unsupported aggregate: " + agg.name);
        boolean star = "*".equals(agg.modifier);
        if (star && !"COUNT".equals(agg.name))
          throw new TypeException(agg.name + "(*) is not allowed");
        int max = "GROUP_CONCAT".equals(agg.name) ? 2 : 1;
        // COUNT(*) has no children, so star allows zero. GROUP_CONCAT's second child is its
        // separator.
        if ((!star && numCh < 1) || numCh > max)
          throw new TypeException("Invalid number of arguments to " + agg.name + ": " + numCh);
        for (int i = 0; i < numCh; i++)
          validateNode((SimpleNode) n.jjtGetChild(i), funcTypeMap, true);
        return;
      }
      case 58:
      case 90: {
        String fn = funcName(n);
        if (fn == null)
          throw new RDFException("Invalid function call in expression");
        if (n.id == 90 && numCh == 1)
          return;
        boolean userFunc = fn.startsWith(UserDefinedFuncHandler.USER_DEFINED_FUNC_PREFIX);
        boolean userAgg = fn.startsWith(UserDefinedAggHandler.USER_DEFINED_AGG_PREFIX);
        if (!userFunc && !userAgg && lookupType(funcTypeMap, fn) == null)
          throw new RDFException("Unsupported function: " + fn);
        // The argument count includes the name atom. For example xsd:integer(?x) has two children.
        if (fn.startsWith(XSD) && numCh != 2)
          throw new TypeException("Invalid number of arguments to " + fn + ". Expecting 1 argument");
        // hasVID takes one argument and sameCanonTerm two, plus the name atom.
        if ((fn.equals(HAS_VID_FUNC) && numCh != 2) || (fn.equals(SAME_CANON_FUNC) && numCh != 3))
          throw new TypeException("Invalid number of arguments to " + fn);
        if (userAgg && inAgg)
          throw new TypeException("Nested aggregate " + fn);
        for (int i = 1; i < numCh; i++)
          validateNode((SimpleNode) n.jjtGetChild(i), funcTypeMap, inAgg || userAgg);
        return;
      }
      case 80:
      case 82:
      case 84:
      case 86: {
        for (int i = 0; i < numCh; i++) {
          SimpleNode c = (SimpleNode) n.jjtGetChild(i);
          if (c.id == 81 || c.id == 83 || c.id == 85 || c.id == 87)
            continue;
          int t = getNodeRetType(c, funcTypeMap, ctx);
          if (t == RT_GEOM)
            throw new TypeException("Geometry value used as an operand of " +
                                    sparqlName(n.id));
          // Booleans may be compared or negated, but they are rejected in arithmetic.
          if (n.id != 80 && n.id != 86 && t == RT_BOOLEAN)
            throw new TypeException("Boolean value used in arithmetic");
          validateNode(c, funcTypeMap, inAgg);
        }
        if (n.id == 80 && numCh > 1 && ((SimpleNode) n.jjtGetChild(1)).id != 81)
          throw new TypeException("Comparison operator expected");
        // More than lhs, operator and one operand only occurs in an IN or NOT IN list.
        if (n.id == 80 && numCh > 3) {
          String op = opName((SimpleNode) n.jjtGetChild(1));
          if (!"IN".equals(op) && !"NOT IN".equals(op))
            throw new TypeException("Invalid comparison");
        }
        return;
      }
      case 73: {
        ASTTripleAtom a = (ASTTripleAtom) n;
        if (a.type == ASTTripleAtom.ATOM_TYPE_PROPERTY_PATH)
          throw new TypeException("Property path not allowed in expression");
        return;
      }
      default:
        for (int i = 0; i < numCh; i++)
          validateNode((SimpleNode) n.jjtGetChild(i), funcTypeMap, inAgg);
    }
  }

  private static String sparqlName(int id) {
    return (id >= 0 && id < oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants.jjtNodeName.length)
      ? oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants.jjtNodeName[id] : "expression";
  }

  // ---------------------------------------------------------------------------------------------
  // Clause-tree bookkeeping (GenerateQuery, ClauseTreeNode)
  // ---------------------------------------------------------------------------------------------

  /** Sets flag bit 1 when every variable of the filter is bound by the clause itself. */
  public void setIsLocal(Set<String> newBindings) {
    if (upSet(newBindings).containsAll(getVars()))
      specialCaseFlags |= 1;
  }

  /** Sets flag bit 2 when the filter uses BOUND(). */
  public void setUsesBound() {
    analyse();
    if (usesBound)
      specialCaseFlags |= 2;
  }

  public int getSpecialCaseFlags() {
    return specialCaseFlags;
  }

  public void clearSpecialCase() {
    specialCaseFlags = 0;
  }

  /** The variables bound at the clause of the filter or below it. */
  public void setDepVars(Set<String> depVars) {
    this.depVars = upSet(depVars);
  }

  /**
   * Records the filter under each variable it nulls when it fails: the variables bound at its
   * clause or below, or, without that information, its own variables.
   */
  public void updateVarDependencyMap(Map<String, List<Filter>> varFilterDepMap) {
    // Without depVars the filter is registered under its own variables.
    Set<String> dv = (depVars != null) ? depVars : getVars();
    for (String v : dv) {
      List<Filter> l = varFilterDepMap.get(v);
      if (l == null) {
        l = new ArrayList<Filter>();
        varFilterDepMap.put(v, l);
      }
      // Filter does not override equals, so entries compare by identity. Repeated calls do not add
      // the filter twice.
      if (!l.contains(this))
        l.add(this);
    }
  }

  /** True when every variable of the filter is in vars. */
  public boolean isValidForVars(Set<String> vars) {
    return upSet(vars).containsAll(getVars());
  }

  public int getPushCnt() {
    return pushCnt;
  }

  public void incrementPushCnt() {
    pushCnt++;
  }

  public boolean getPushedToJoin() {
    return pushedToJoin;
  }

  public void setPushedToJoin(boolean pushed) {
    pushedToJoin = pushed;
  }

  // ---------------------------------------------------------------------------------------------
  // Select-expression special cases (SelectExpression)
  // ---------------------------------------------------------------------------------------------

  private SimpleNode root() {
    return unwrap(filterTree);
  }

  private static boolean isCoalesceVarArgs(SimpleNode n) {
    // COALESCE without arguments is not treated as the value-id special case.
    if (n == null || !isBuiltIn(n, "COALESCE") || n.jjtGetNumChildren() == 0)
      return false;
    for (int i = 0; i < n.jjtGetNumChildren(); i++)
      if (!isVarAtom(n.jjtGetChild(i)))
        return false;
    return true;
  }

  private static boolean noneIn(SimpleNode n, Set<String> set) {
    for (int i = 0; i < n.jjtGetNumChildren(); i++) {
      String name = ((ASTTripleAtom) n.jjtGetChild(i)).name;
      // The sets may hold names in either spelling, so both are checked.
      if (set.contains(name) || set.contains(up(name)))
        return false;
    }
    return true;
  }

  /** The expression is a single variable that is in vars. */
  public boolean isSimpleVarExprFromSet(Set<String> vars) {
    SimpleNode r = root();
    if (r == null || !isVarAtom(r))
      return false;
    String name = ((ASTTripleAtom) r).name;
    return vars.contains(name) || vars.contains(up(name));
  }

  /** The expression is a single variable that is not in vars. */
  public boolean isSimpleVarExprNotFromSet(Set<String> vars) {
    SimpleNode r = root();
    if (r == null || !isVarAtom(r))
      return false;
    String name = ((ASTTripleAtom) r).name;
    return !vars.contains(name) && !vars.contains(up(name));
  }

  /** The expression is COALESCE over variables none of which is a LOB variable. */
  public boolean isCoalesceNonLobSpecialCase(Set<String> lobVars) {
    SimpleNode r = root();
    return isCoalesceVarArgs(r) && noneIn(r, lobVars);
  }

  /**
   * The expression is COALESCE over variables only: its value is the first bound value id, so no
   * lexical value is needed.
   */
  public boolean isCoalesceNonLexSpecialCase() {
    return isCoalesceVarArgs(root());
  }

  /** As above, when none of the variables is carried as a lexical value. */
  public boolean isCoalesceNonLexSpecialCase(Set<String> lexVars) {
    SimpleNode r = root();
    return isCoalesceVarArgs(r) && noneIn(r, lexVars);
  }

  // ---------------------------------------------------------------------------------------------
  // SQL generation: operands
  // ---------------------------------------------------------------------------------------------

  private static final String NON_LIT_TYPES = "('UR','URI','BL','BLN','BN')";
  /**
   * Oracle treats '' as NULL, so an empty lexical value is written as CHR(0). Tests that mean
   * "empty" turn it back into NULL with NULLIF.
   */
  private static final String EMPTY_STR = "TO_CHAR(CHR(0))";
  private static final String DATETIME_FUNC = "sem_apis.getV$DateTimeTZVal";
  /**
   * The pattern matches forms such as "12", "1.", ".5" and "-3.2e+4". It does not match "1e" or
   * hex digits.
   */
  private static final String NUM_PATTERN = "[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?";

  /**
   * The counter is shared by all instances, so the aliases it numbers never repeat.
   */
  private static final java.util.concurrent.atomic.AtomicInteger existsCounter =
    new java.util.concurrent.atomic.AtomicInteger(0);

  /** Where the columns of the variables come from, and what the translation is for. */
  private static class Env {
    Map<String, String> aliases;
    Map<String, String> idCols;
    Map<String, String> funcTypeMap;
    Map<String, FilterFuncHandler> handlers;
    /** wrap the columns of variables outside aggregates in MIN(): grouped select list */
    boolean groupWrap = false;
    /**
     * Greater than zero while translating inside an aggregate, where variables are not wrapped in
     * MIN.
     */
    int aggDepth = 0;

    Env(Map<String, String> aliases, Map<String, String> idCols,
        Map<String, String> funcTypeMap, Map<String, FilterFuncHandler> handlers) {
      // Null maps become empty maps, so lookup never has to test for null.
      this.aliases = (aliases == null) ? Collections.<String, String>emptyMap() : aliases;
      this.idCols = (idCols == null) ? Collections.<String, String>emptyMap() : idCols;
      this.funcTypeMap = funcTypeMap;
      this.handlers = (handlers == null) ? Collections.<String, FilterFuncHandler>emptyMap() : handlers;
    }
  }

  /** An operand: its handler row, its kind and its value id when it has one. */
  private static class Opnd {
    String[] c = new String[OPND_SLOTS];
    String vid = null;
    int kind = RT_UNKNOWN;
    ASTTripleAtom atom = null;
    /**
     * Set for lexically carried variables. Their vid must not be used to compare or correlate.
     */
    boolean lexOnly = false;
    boolean isConst = false;
  }

  private Env newEnv(Map<String, String> aliases, Map<String, String> idCols,
                     Map<String, String> funcTypeMap, Map<String, FilterFuncHandler> handlers) {
    if (funcTypeMap == null && ctx != null)
      funcTypeMap = ctx.funcTypeMap;
    if (handlers == null && ctx != null)
      handlers = ctx.funcHandMap;
    return new Env(aliases, idCols, funcTypeMap, handlers);
  }

  private static String lookup(Map<String, String> m, String name) {
    // The exact name is tried first, then upper case, then any key equal ignoring case.
    String v = m.get(name);
    if (v == null || v.length() == 0)
      v = m.get(up(name));
    if (v == null) {
      // variable names compare without case
      for (Map.Entry<String, String> e : m.entrySet())
        if (e.getKey() != null && e.getKey().equalsIgnoreCase(name))
          v = e.getValue();
    }
    // an empty entry means the column is not available
    return (v == null || v.length() == 0) ? null : v;
  }

  private static String lit(String s) {
    // A null value becomes SQL NULL, and an empty value becomes CHR(0) (see EMPTY_STR).
    if (s == null)
      return NULL_STR;
    if (s.length() == 0)
      return EMPTY_STR;
    return "'" + QueryUtils.escapeSingleQuotes(s) + "'";
  }

  private static String nvl2(String test, String val) {
    // The type columns of a computed value are NULL whenever the value is NULL, so an unbound
    // result has no type either.
    return "NVL2(" + test + "," + val + ",NULL)";
  }

  private int maxVc() {
    return (ctx == null) ? RDFConstants.DB_STANDARD_VC_LEN : ctx.networkMaxStringSize;
  }

  /** The columns of a variable, bind variable or ORABIND value. */
  private Opnd varOpnd(ASTTripleAtom a, Env env) throws RDFException {
    Opnd o = new Opnd();
    o.kind = RT_VAR;
    o.atom = a;
    String[] c = o.c;
    if (a.type == ASTTripleAtom.ATOM_TYPE_BIND_VAR) {
      ASTTripleAtom.BindVar bv = a.getBindVar();
      String t = bv.getTermCol();
      o.vid = bv.getIdCol();
      c[1] = t + "." + RDFConstants.v_valTypeSuffix;
      c[2] = t + "." + RDFConstants.v_vname;
      c[3] = NULL_STR;
      c[4] = t + "." + RDFConstants.v_litTypeSuffix;
      c[5] = t + "." + RDFConstants.v_litLangSuffix;
      c[6] = t + "." + RDFConstants.v_longLitSuffix;
      c[0] = c[2];
      c[8] = FilterFuncHandler.NON_LOCAL_VAR;
    } else if (a.type == ASTTripleAtom.ATOM_TYPE_ORABIND_VAR) {
      // encoded bind value; OraBindValueProcessor turns each column reference into a ? marker
      String p = OraBindValueProcessor.buildBvKeyString(a.bindId);
      o.vid = p + "." + RDFConstants.v_valueIdSuffix;
      fillTableCols(c, p, "");
      c[8] = FilterFuncHandler.CONSTANT;
    } else {
      String v = up(a.name);
      String alias = lookup(env.aliases, a.name);
      String idc = lookup(env.idCols, a.name);
      // A variable needs either an alias or an id column, or the expression cannot be translated.
      if (alias == null && idc == null)
        throw new RDFException("Variable ?" + a.name + " is not available to the expression");
      o.lexOnly = lexVars.contains(v);
      // With only an id column, every lexical column is NULL. NULL_CLOB keeps slot 6 CLOB-typed.
      if (alias == null) {
        for (int i = 0; i < 7; i++)
          c[i] = NULL_STR;
        c[6] = RDFConstants.NULL_CLOB;
        c[8] = FilterFuncHandler.NON_LOCAL_VAR;
      } else if (isSubQAlias(alias)) {
        // Sub-query columns are named alias$..., so the suffixes are appended without a dot.
        o.vid = alias + RDFConstants.valueIdSuffix;
        c[1] = alias + RDFConstants.valTypeSuffix;
        c[2] = alias + RDFConstants.prefix_Suffix;
        c[3] = alias + RDFConstants.suffix_Suffix;
        c[4] = alias + RDFConstants.litTypeSuffix;
        c[5] = alias + RDFConstants.litLangSuffix;
        c[6] = alias + RDFConstants.longLitSuffix;
        c[0] = "(" + c[2] + " || " + c[3] + ")";
        c[8] = FilterFuncHandler.NON_LOCAL_VAR;
      } else {
        // in-memory rows carry the value columns once per triple position, told apart by the
        // position flags of the atom (as in OrderCond)
        String sfx = "";
        if (ctx != null && (ctx.contextFlags & SQLGenContext.SGC_FLAG_IM_VM) > 0) {
          if ((a.flags & ASTTripleAtom.ATOM_FLAG_SUBJECT) > 0)
            sfx = getAtomSuffix(1);
          else if ((a.flags & ASTTripleAtom.ATOM_FLAG_PREDICATE) > 0)
            sfx = getAtomSuffix(2);
          else if ((a.flags & ASTTripleAtom.ATOM_FLAG_OBJECT) > 0)
            sfx = getAtomSuffix(3);
        }
        o.vid = alias + "." + RDFConstants.v_valueIdSuffix + sfx;
        fillTableCols(c, alias, sfx);
        c[8] = FilterFuncHandler.LOCAL_VAR;
      }
      // A separately given id column takes precedence over the alias's VALUE_ID.
      if (idc != null)
        o.vid = idc;
    }
    c[7] = String.valueOf(RT_VAR);
    c[9] = a.name;
    c[10] = QueryUtils.buildOptTerm(c);
    // A grouped select list needs an aggregate around every column. A grouping variable has one
    // value per group, so MIN returns it.
    if (env.groupWrap && env.aggDepth == 0) {
      // a grouping variable outside an aggregate: one value per group
      for (int i = 0; i < 6; i++)
        if (!NULL_STR.equals(c[i]))
          c[i] = "MIN(" + c[i] + ")";
      // the CLOB long value cannot be aggregated
      c[6] = RDFConstants.NULL_CLOB;
      c[10] = "MIN(" + c[10] + ")";
      if (o.vid != null)
        o.vid = "MIN(" + o.vid + ")";
    }
    return o;
  }

  private static void fillTableCols(String[] c, String alias, String sfx) {
    c[1] = alias + "." + RDFConstants.v_valTypeSuffix + sfx;
    c[2] = alias + "." + RDFConstants.v_prefix_Suffix + sfx;
    c[3] = alias + "." + RDFConstants.v_suffix_Suffix + sfx;
    c[4] = alias + "." + RDFConstants.v_litTypeSuffix + sfx;
    c[5] = alias + "." + RDFConstants.v_litLangSuffix + sfx;
    c[6] = alias + "." + RDFConstants.v_longLitSuffix + sfx;
    c[0] = "(" + c[2] + " || " + c[3] + ")";
  }

  /** The columns of a constant; IRIs that are in the model carry their value id. */
  private Opnd constOpnd(ASTTripleAtom a) {
    Opnd o = new Opnd();
    String[] c = o.c;
    o.atom = a;
    o.isConst = true;
    o.kind = atomKind(a);
    String lex = a.name;
    String vtype;
    String ltype = null;
    String lang = null;
    String term;
    switch (a.type) {
      case ASTTripleAtom.ATOM_TYPE_URI:
        vtype = RDFConstants.valTypeCodeURI;
        term = "<" + lex + ">";
        // Only IRIs found in URImap get a value id. Every other constant is compared lexically.
        if (ctx != null && ctx.URImap != null && ctx.URImap.get(lex) != null)
          o.vid = ctx.URImap.get(lex);
        break;
      case ASTTripleAtom.ATOM_TYPE_BLANK_NODE:
        vtype = RDFConstants.valTypeCodeBlankNode;
        term = lex;
        break;
      case ASTTripleAtom.ATOM_TYPE_SYS_CTX_FUNCTION: {
        // SYS_CONTEXT('ns','param'), checked by the parser, evaluated by the database
        String v = lex.trim();
        // SYS_CONTEXT is evaluated by the database, so it is not a constant. Its value type is
        // 'PL' only when the value is not NULL.
        c[0] = c[2] = v;
        c[1] = nvl2(v, "'PL'");
        c[3] = c[4] = c[5] = NULL_STR;
        c[6] = RDFConstants.NULL_CLOB;
        c[7] = String.valueOf(RT_LIT_EXPR);
        c[8] = FilterFuncHandler.CONSTANT;
        c[9] = v;
        c[10] = QueryUtils.buildOptTerm(c);
        o.kind = RT_LIT_EXPR;
        o.isConst = false;
        return o;
      }
      case ASTTripleAtom.ATOM_TYPE_LITERAL_NUMERIC:
        vtype = "TL";
        ltype = numericType(a);
        term = "\"" + lex + "\"^^<" + ltype + ">";
        break;
      case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG:
      case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG_TYPED:
        vtype = "PL@";
        lang = a.litLang;
        term = "\"" + lex + "\"@" + lang;
        break;
      case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_TYPED:
        vtype = "TL";
        ltype = a.litType;
        term = "\"" + lex + "\"^^<" + ltype + ">";
        break;
      default:
        vtype = "PL";
        term = "\"" + lex + "\"";
    }
    // A constant's whole value is in the prefix slot, and the suffix is NULL.
    c[0] = lit(lex);
    c[1] = lit(vtype);
    c[2] = c[0];
    c[3] = NULL_STR;
    c[4] = lit(ltype);
    c[5] = lit(lang);
    c[6] = RDFConstants.NULL_CLOB;
    c[7] = String.valueOf(o.kind);
    c[8] = FilterFuncHandler.CONSTANT;
    c[9] = lex;
    // Slot 9 of a numeric constant is pasted into SQL as a number. A lexical form that does not
    // match NUM_PATTERN, such as "12abc", becomes TO_NUMBER(NULL) rather than invalid SQL.
    if (o.kind == RT_NUM_CONST && (lex == null || !lex.trim().matches(NUM_PATTERN)))
      c[9] = "TO_NUMBER(NULL)";
    else if (o.kind == RT_NUM_CONST)
      c[9] = lex.trim();
    c[10] = lit(term);
    return o;
  }

  private Opnd exprOpnd(int kind, String val, String vtype, String ltype) {
    Opnd o = new Opnd();
    o.kind = kind;
    String[] c = o.c;
    c[0] = c[2] = val;
    // The type columns are written only when their values are given, and then they follow the
    // value's nullness.
    c[1] = (vtype == null) ? NULL_STR : nvl2(val, lit(vtype));
    c[3] = NULL_STR;
    c[4] = (ltype == null) ? NULL_STR : nvl2(val, lit(ltype));
    c[5] = NULL_STR;
    c[6] = RDFConstants.NULL_CLOB;
    c[7] = String.valueOf(kind);
    c[8] = FilterFuncHandler.CONSTANT;
    c[9] = val;
    c[10] = QueryUtils.buildOptTerm(c);
    return o;
  }

  private Opnd numOpnd(String num, int kind, String dt) {
    // Slot 0 holds the text form, and slot 9 keeps the raw number for comparisons and arithmetic.
    Opnd o = exprOpnd(kind, QueryUtils.buildSafeToChar(num), "TL", dt);
    o.c[9] = num;
    return o;
  }

  /** A number whose datatype is the SQL expression dtSql. */
  private Opnd numOpndOfType(String num, String dtSql) {
    Opnd o = numOpnd(num, RT_NUMERIC, RDFConstants.xsdDecimal);
    o.c[4] = nvl2(o.c[0], dtSql);
    o.c[10] = QueryUtils.buildOptTerm(o.c);
    return o;
  }

  /**
   * Result of an arithmetic operation: xsd:integer when every operand is an integer (intTests, see
   * intTest), else xsd:decimal; decided at run time when an operand's datatype is known only then.
   */
  private Opnd arithOpnd(String num, List<String> intTests) {
    StringBuffer test = new StringBuffer();
    for (String t : intTests) {
      // A single operand known not to be an integer makes the result xsd:decimal. If every test is
      // TRUE_COND the result is xsd:integer. Otherwise the SQL decides: for ?x + 1 only ?x's
      // datatype is tested.
      if (FALSE_COND.equals(t))
        return numOpnd(num, RT_NUMERIC, RDFConstants.xsdDecimal);
      if (!TRUE_COND.equals(t))
        QueryUtils.appendToList(test, t, " AND ", "");
    }
    if (test.length() == 0)
      return numOpnd(num, RT_INTEGER, RDFConstants.xsdInteger);
    return numOpndOfType(num, "(CASE WHEN " + test + " THEN '" + RDFConstants.xsdInteger +
                         "' ELSE '" + RDFConstants.xsdDecimal + "' END)");
  }

  private Opnd strOpnd(String s) {
    return exprOpnd(RT_LIT_EXPR, s, "PL", null);
  }

  private Opnd iriOpnd(String s) {
    return exprOpnd(RT_IRI_EXPR, s, RDFConstants.valTypeCodeURI, null);
  }

  private Opnd boolOpnd(String cond) {
    // The value is NULL when the condition is unknown. Slot 9 keeps the condition itself for ebv
    // and boolNum.
    String v = "(CASE WHEN " + cond + " THEN 'true' WHEN NOT " + cond + " THEN 'false' END)";
    Opnd o = exprOpnd(RT_BOOLEAN, v, "TL", RDFConstants.xsdBoolean);
    o.c[9] = cond;
    return o;
  }

  private Opnd dateOpnd(String ts) {
    Opnd o = exprOpnd(RT_DATETIME, "TO_CHAR(" + ts + "," + RDFConstants.DATETIME_FMT + ")", "TL",
                      RDFConstants.xsdDateTime);
    o.c[9] = ts;
    return o;
  }

  /** A VARCHAR RDF term, as sem_apis.compose_rdf_term builds it. */
  private Opnd termOpnd(String t) {
    Opnd o = new Opnd();
    o.kind = RT_VC_TERM;
    String[] c = o.c;
    c[0] = RDFConstants.VNAME_VC_FUNC + "(" + t + ")";
    c[1] = RDFConstants.VTYPE_VC_FUNC + "(" + t + ")";
    c[2] = RDFConstants.VNPFX_VC_FUNC + "(" + t + ")";
    c[3] = RDFConstants.VNSFX_VC_FUNC + "(" + t + ")";
    c[4] = RDFConstants.LTYPE_VC_FUNC + "(" + t + ")";
    c[5] = RDFConstants.LATAG_VC_FUNC + "(" + t + ")";
    c[6] = RDFConstants.NULL_CLOB;
    c[7] = String.valueOf(RT_VC_TERM);
    c[8] = FilterFuncHandler.CONSTANT;
    c[9] = t;
    c[10] = t;
    return o;
  }

  /** An SDO_RDF_TERM object (VALUE_TYPE, VALUE_NAME, LITERAL_TYPE, LANGUAGE_TYPE, LONG_VALUE). */
  private Opnd objTermOpnd(String t) {
    Opnd o = new Opnd();
    o.kind = RT_OBJ_TERM;
    String[] c = o.c;
    String p = "(" + t + ").";
    c[1] = p + RDFConstants.v_valTypeSuffix;
    c[0] = c[2] = p + RDFConstants.v_vname;
    c[3] = NULL_STR;
    c[4] = p + RDFConstants.v_litTypeSuffix;
    c[5] = p + RDFConstants.v_litLangSuffix;
    c[6] = p + RDFConstants.v_longLitSuffix;
    c[7] = String.valueOf(RT_OBJ_TERM);
    c[8] = FilterFuncHandler.CONSTANT;
    c[9] = t;
    c[10] = QueryUtils.buildOptTerm(c);
    return o;
  }

  private Opnd geomOpnd(String g) {
    // Slot 6 holds the CLOB copy of the WKT, and slot 8 holds the raw geometry, per the operand
    // layout.
    Opnd o = exprOpnd(RT_GEOM, "SDO_UTIL.TO_WKTGEOMETRY(" + g + ")", "TL",
                      RDFConstants.OGC_WKT_TYPE);
    o.c[6] = o.c[0];
    o.c[8] = g;
    return o;
  }

  private Opnd geoLitOpnd(String v, int kind) {
    String dt = RDFConstants.OGC_WKT_TYPE;
    if (kind == RT_KML)
      dt = RDFConstants.OGC_KML_TYPE;
    else if (kind == RT_GML)
      dt = RDFConstants.OGC_GML_31_TYPE;
    else if (kind == RT_GEOJSON)
      dt = RDFConstants.OGC_GEOJSON_TYPE;
    Opnd o = exprOpnd(kind, v, "TL", dt);
    // A geometry literal may exceed a VARCHAR, so a CLOB copy travels in slot 6.
    o.c[6] = "TO_CLOB(" + v + ")";
    return o;
  }

  /** Wraps the SQL of a function by the type the function returns. */
  private Opnd typedResult(String sql, int type, String dt) {
    switch (type) {
      case RT_BOOLEAN:
        return boolOpnd("(" + sql + ")");
      case RT_INTEGER:
        return numOpnd(sql, RT_INTEGER, RDFConstants.xsdInteger);
      case RT_NUMERIC:
        return numOpnd(sql, RT_NUMERIC, (dt == null) ? RDFConstants.xsdDecimal : dt);
      case RT_LIT_EXPR:
        return strOpnd(sql);
      case RT_IRI_EXPR:
        return iriOpnd(sql);
      case RT_DATETIME:
        return dateOpnd(sql);
      case RT_GEOM:
        return geomOpnd(sql);
      case RT_WKT:
      case RT_KML:
      case RT_GML:
      case RT_GEOJSON:
        return geoLitOpnd(sql, type);
      case RT_OBJ_TERM:
        return objTermOpnd(sql);
      default:
        // Unknown types are read as VARCHAR RDF terms and decomposed with the term functions.
        return termOpnd(sql);
    }
  }

  private static boolean isNumKind(Opnd o) {
    return o.kind == RT_NUMERIC || o.kind == RT_INTEGER || o.kind == RT_NUM_CONST;
  }

  private static boolean isDateKind(Opnd o) {
    return o.kind == RT_DATETIME ||
      (o.isConst && o.atom != null && isCalendarType(o.atom.litType));
  }

  private static boolean isBoolKind(Opnd o) {
    return o.kind == RT_BOOLEAN ||
      (o.isConst && o.atom != null && RDFConstants.xsdBoolean.equals(o.atom.litType));
  }

  /** A term whose kind and datatype are known only at run time. */
  private static boolean isTermKind(Opnd o) {
    return !o.isConst && (o.kind == RT_VAR || o.kind == RT_VC_TERM || o.kind == RT_OBJ_TERM);
  }

  /** The number a term holds, NULL when it is not a numeric literal. */
  private static String termNum(Opnd o) {
    return "(CASE WHEN " + o.c[4] + " IN " + OrderCond.NUMERIC_IN + " THEN " + num(o) + " END)";
  }

  /**
   * Whether a numeric operand is an integer: TRUE_COND or FALSE_COND when that is known here,
   * else a test of its datatype.
   */
  private static String intTest(Opnd o) {
    if (o.kind == RT_INTEGER)
      return TRUE_COND;
    // For example 3 gives TRUE_COND, while 3.0 and any string constant give FALSE_COND.
    if (o.isConst)
      return (o.kind == RT_NUM_CONST && isIntegerType(numericType(o.atom))) ? TRUE_COND : FALSE_COND;
    if (o.kind != RT_NUMERIC && !isTermKind(o))
      return FALSE_COND;
    return "(" + o.c[4] + " IN " + INTEGER_IN + ")";
  }

  /** The numeric value of an operand, NULL when it is not numeric. */
  private static String num(Opnd o) {
    if (o.kind == RT_NUMERIC || o.kind == RT_INTEGER || o.kind == RT_NUM_CONST)
      return o.c[9];
    // Booleans and non-typed constants have no numeric value. Typed constants and terms are
    // converted at run time.
    if (o.kind == RT_BOOLEAN || (o.isConst && o.kind != RT_TYPED))
      return "TO_NUMBER(NULL)";
    return QueryUtils.buildOptNumber(o.c);
  }

  private static String dateVal(Opnd o) {
    if (o.kind == RT_DATETIME)
      return o.c[9];
    return DATETIME_FUNC + "(" + o.c[1] + "," + o.c[2] + "," + o.c[3] + "," + o.c[4] + "," +
      o.c[5] + ")";
  }

  /** 1 for true, 0 for false and NULL for a value without an effective boolean value. */
  private static String boolNum(Opnd o) {
    if (o.kind == RT_BOOLEAN)
      return "(CASE WHEN " + o.c[9] + " THEN 1 WHEN NOT " + o.c[9] + " THEN 0 END)";
    // Only xsd:boolean literals have a value here. For example "1"^^xsd:boolean gives 1, and
    // anything else gives NULL.
    return "(CASE WHEN " + o.c[4] + " = '" + RDFConstants.xsdBoolean + "' THEN (CASE WHEN " +
      o.c[0] + " IN ('true','1') THEN 1 WHEN " + o.c[0] + " IN ('false','0') THEN 0 END) END)";
  }

  /** The effective boolean value of an operand as an SQL condition. */
  private String ebv(Opnd o) {
    if (o.kind == RT_BOOLEAN)
      return o.c[9];
    if (o.isConst && o.atom != null) {
      String lex = o.atom.name;
      switch (o.kind) {
        case RT_NUM_CONST:
          try {
            // For example, "0" and "0.0" are false and "-2" is true. A lexical form Java cannot
            // parse counts as false.
            return (Double.parseDouble(lex) != 0) ? TRUE_COND : FALSE_COND;
          } catch (NumberFormatException e) {
            return FALSE_COND;
          }
        case RT_PLAIN:
        case RT_STRING:
        case RT_LANG:
          return (lex.length() > 0) ? TRUE_COND : FALSE_COND;
        case RT_TYPED:
          if (RDFConstants.xsdBoolean.equals(o.atom.litType))
            return (lex.equals("true") || lex.equals("1")) ? TRUE_COND : FALSE_COND;
          // NULL = NULL is unknown in SQL, so a row with this condition is rejected, and it stays
          // rejected under NOT. This mirrors an EBV error, which fails both the filter and its
          // negation.
          return "(null=null)";
        default:
          return "(null=null)";
      }
    }
    if (isNumKind(o))
      return "(" + o.c[9] + " <> 0)";
    if (o.kind == RT_DATETIME || o.kind == RT_GEOM || o.kind == RT_IRI_EXPR)
      return "(null=null)";
    String n = num(o);
    // Run-time EBV: xsd:boolean by lexical form, numbers by non-zero, IRIs and blank nodes
    // unknown, plain and xsd:string literals by non-emptiness. Any other datatype falls through to
    // NULL, which is also unknown.
    return "((CASE WHEN " + o.c[4] + " = '" + RDFConstants.xsdBoolean + "' THEN (CASE WHEN " +
      o.c[0] + " IN ('true','1') THEN 1 WHEN " + o.c[0] + " IN ('false','0') THEN 0 END)" +
      "\n WHEN " + o.c[4] + " IN " + OrderCond.NUMERIC_IN + " THEN (CASE WHEN " + n +
      " <> 0 THEN 1 WHEN " + n + " = 0 THEN 0 END)" +
      "\n WHEN " + o.c[1] + " IN " + NON_LIT_TYPES + " THEN NULL" +
      "\n WHEN " + o.c[4] + " IS NULL OR " + o.c[4] + " = '" + RDFConstants.xsdString +
      "' THEN (CASE WHEN NULLIF(" + o.c[0] + "," + EMPTY_STR + ") IS NULL THEN 0 ELSE 1 END)" +
      " END) = 1)";
  }

  /** IRI, blank node or literal family of an operand, as 'U', 'B' or 'L'. */
  private static String family(Opnd o) {
    if (o.isConst)
      return (o.kind == RT_IRI) ? "'U'" : (o.kind == RT_BNODE) ? "'B'" : "'L'";
    if (o.kind == RT_IRI_EXPR)
      return nvl2(o.c[0], "'U'");
    // The family is NULL when VALUE_TYPE is NULL, that is, when the variable is unbound.
    return "(CASE WHEN " + o.c[1] + " IN " + RDFConstants.URI_TYPES + " THEN 'U' WHEN " + o.c[1] +
      " IN " + RDFConstants.BLN_TYPES + " THEN 'B' WHEN " + o.c[1] + " IS NOT NULL THEN 'L' END)";
  }

  /** Datatype for term comparison: xsd:string counts as no datatype. */
  private static String cmpType(Opnd o) {
    // xsd:string counts as no datatype, so "a" equals "a"^^xsd:string. Language-tagged literals
    // are told apart by their tag.
    if (o.isConst)
      return (o.atom == null || o.atom.litType == null ||
              RDFConstants.xsdString.equals(o.atom.litType) ||
              o.kind == RT_LANG) ? "'-'" : lit(o.atom.litType);
    return "NVL(NULLIF(" + o.c[4] + ",'" + RDFConstants.xsdString + "'),'-')";
  }

  private static String cmpLang(Opnd o) {
    if (o.isConst)
      return (o.atom == null || o.atom.litLang == null) ? "'-'" : lit(o.atom.litLang.toLowerCase());
    return "NVL(LOWER(" + o.c[5] + "),'-')";
  }

  /** RDF term equality of two operands through their components. */
  private static String termEq(Opnd l, Opnd r) {
    // a computed term against a constant: compare the serialized terms
    if ((l.kind == RT_VC_TERM && r.isConst) || (r.kind == RT_VC_TERM && l.isConst) ||
        (l.kind == RT_VC_TERM && r.kind == RT_VC_TERM))
      return "(" + l.c[10] + " = " + r.c[10] + ")";
    if (l.isConst && !r.isConst)
      return termEqConst(r, l);
    if (r.isConst && !l.isConst)
      return termEqConst(l, r);
    return "(" + l.c[0] + " = " + r.c[0] + " AND " + family(l) + " = " + family(r) + " AND " +
      cmpType(l) + " = " + cmpType(r) + " AND " + cmpLang(l) + " = " + cmpLang(r) + ")";
  }

  /** RDF term equality of an operand and a constant. */
  private static String termEqConst(Opnd v, Opnd c) {
    // computed strings and IRIs carry no type columns of their own
    if (v.kind == RT_LIT_EXPR)
      return (c.kind == RT_PLAIN || c.kind == RT_STRING) ? "(" + v.c[0] + " = " + c.c[0] + ")"
        : "(" + v.c[0] + " IS NULL AND 1=0)";
    if (v.kind == RT_IRI_EXPR)
      return (c.kind == RT_IRI) ? "(" + v.c[0] + " = " + c.c[0] + ")"
        : "(" + v.c[0] + " IS NULL AND 1=0)";
    StringBuffer sb = new StringBuffer("(");
    sb.append(v.c[0]).append(" = ").append(c.c[0]).append(" AND ");
    if (c.kind == RT_IRI)
      sb.append(v.c[1]).append(" IN ").append(RDFConstants.URI_TYPES);
    else if (c.kind == RT_BNODE)
      sb.append(v.c[1]).append(" IN ").append(RDFConstants.BLN_TYPES);
    else {
      sb.append(v.c[1]).append(" NOT IN ").append(NON_LIT_TYPES).append(" AND ")
        .append(cmpType(v)).append(" = ").append(cmpType(c)).append(" AND ")
        .append(cmpLang(v)).append(" = ").append(cmpLang(c));
    }
    return sb.append(")").toString();
  }

  // ---------------------------------------------------------------------------------------------
  // SQL generation: expressions
  // ---------------------------------------------------------------------------------------------

  /** SQL condition for an expression used as a boolean (FILTER, HAVING, IF, logical operands). */
  private String genCond(SimpleNode n, Env env) throws RDFException {
    // The split-off spatial conjunct is always a top-level AND child (see conjuncts). (1=1)
    // removes it without changing the other conjuncts. The match is by identity, so the copy in
    // the secondary filter is translated normally.
    if (secondaryNode != null && n == secondaryNode && !isSecondary)
      return TRUE_COND;
    switch (n.id) {
      case -1:
        return ((ASTBooleanSpecialNode) n).name;
      case 56:
      case 57:
      case 17:
      case 19:
        if (n.jjtGetNumChildren() == 1)
          return genCond((SimpleNode) n.jjtGetChild(0), env);
        return joinConds(n, " AND ", env);
      case 79:
        return joinConds(n, " AND ", env);
      case 78:
        return joinConds(n, " OR ", env);
      case 80:
        return relational(n, env);
      case 86: {
        SimpleNode op = (SimpleNode) n.jjtGetChild(0);
        if (op.id == 87 && "!".equals(opName(op)) && n.jjtGetNumChildren() > 1)
          return "(NOT " + genCond((SimpleNode) n.jjtGetChild(1), env) + ")";
        return ebv(genOpnd(n, env));
      }
      case 88:
        return builtInCond((ASTBuiltInCall) n, env);
      case 58:
      case 90: {
        String fn = funcName(n);
        if (HAS_VID_FUNC.equals(fn)) {
          Opnd a = genOpnd((SimpleNode) n.jjtGetChild(1), env);
          // Expressions and constants not in the model have no value id, so the test becomes NULL
          // IS NOT NULL, which is false.
          return "(" + ((a.vid != null) ? a.vid : NULL_STR) + " IS NOT NULL)";
        }
        if (SAME_CANON_FUNC.equals(fn)) {
          Opnd a = genOpnd((SimpleNode) n.jjtGetChild(1), env);
          Opnd b = genOpnd((SimpleNode) n.jjtGetChild(2), env);
          // Value ids are used only when both sides have usable ids. Otherwise terms are compared.
          if (a.vid != null && b.vid != null && !a.lexOnly && !b.lexOnly)
            return "(" + a.vid + " = " + b.vid + ")";
          return termEq(a, b);
        }
        return ebv(genOpnd(n, env));
      }
      default:
        return ebv(genOpnd(n, env));
    }
  }

  private String joinConds(SimpleNode n, String sep, Env env) throws RDFException {
    StringBuffer sb = new StringBuffer("(");
    for (int i = 0; i < n.jjtGetNumChildren(); i++) {
      if (i > 0)
        sb.append(sep).append("\n");
      sb.append(genCond((SimpleNode) n.jjtGetChild(i), env));
    }
    return sb.append(")").toString();
  }

  private String relational(SimpleNode n, Env env) throws RDFException {
    if (n.jjtGetNumChildren() == 1)
      return genCond((SimpleNode) n.jjtGetChild(0), env);
    String op = opName((SimpleNode) n.jjtGetChild(1));
    SimpleNode lhs = (SimpleNode) n.jjtGetChild(0);
    if ("IN".equals(op) || "NOT IN".equals(op)) {
      List<SimpleNode> list = new ArrayList<SimpleNode>();
      for (int i = 2; i < n.jjtGetNumChildren(); i++)
        list.add((SimpleNode) n.jjtGetChild(i));
      return inCond(lhs, list, "NOT IN".equals(op), idComparable(n, 1), env);
    }
    Opnd l = genOpnd(lhs, env);
    Opnd r = genOpnd((SimpleNode) n.jjtGetChild(2), env);
    // idComparable can still yield no usable id, for example for a lexically carried variable.
    // Then the comparison falls back to values.
    if (("=".equals(op) || "!=".equals(op)) && idComparable(n, 1)) {
      String c = idEq(l, r);
      if (c != null)
        return "=".equals(op) ? c : "(NOT " + c + ")";
    }
    return compare(l, op, r);
  }

  /** Value-id equality, or null when an operand has no usable value id. */
  private static String idEq(Opnd l, Opnd r) {
    if (l.lexOnly || r.lexOnly)
      return null;
    if (l.vid == null || r.vid == null)
      return null;
    return "(" + l.vid + " = " + r.vid + ")";
  }

  private String compare(Opnd l, String op, Opnd r) throws RDFException {
    String sqlOp = "!=".equals(op) ? "<>" : op;
    if (!"=".equals(op) && !"!=".equals(op) && !"<".equals(op) && !">".equals(op) &&
        !"<=".equals(op) && !">=".equals(op))
      throw new RDFException("Unsupported comparison operator " + op);
    // The first matching case wins: numbers, then calendar values, then booleans, then terms. A
    // non-numeric term compared with 5 gives NULL, which is unknown.
    if (isNumKind(l) || isNumKind(r))
      return "(" + num(l) + " " + sqlOp + " " + num(r) + ")";
    if (isDateKind(l) || isDateKind(r))
      return "(" + dateVal(l) + " " + sqlOp + " " + dateVal(r) + ")";
    if (isBoolKind(l) || isBoolKind(r))
      return "(" + boolNum(l) + " " + sqlOp + " " + boolNum(r) + ")";
    String cond;
    if ("=".equals(op))
      cond = termEq(l, r);
    else if ("!=".equals(op))
      cond = "(NOT " + termEq(l, r) + ")";
    else // ordering of literals of one datatype (plain and string literals)
      cond = "(" + l.c[0] + " " + sqlOp + " " + r.c[0] + " AND " + family(l) + " = 'L' AND " +
        family(r) + " = 'L' AND " + cmpType(l) + " = " + cmpType(r) + ")";
    if (!isTermKind(l) || !isTermKind(r))
      return cond;
    // two terms typed at run time: numbers compare by value, other terms as above
    String nl = termNum(l);
    String nr = termNum(r);
    // For example "2"^^xsd:int = "2.0"^^xsd:decimal is true by value, although the terms differ.
    // When either side is not numeric, term comparison applies.
    return "((" + nl + " IS NOT NULL AND " + nr + " IS NOT NULL AND " + nl + " " + sqlOp + " " + nr +
      ") OR ((" + nl + " IS NULL OR " + nr + " IS NULL) AND " + cond + "))";
  }

  private String inCond(SimpleNode lhs, List<SimpleNode> list, boolean negated, boolean byId,
                        Env env) throws RDFException {
    // An empty list makes IN false and NOT IN true.
    if (list.isEmpty())
      return negated ? TRUE_COND : FALSE_COND;
    Opnd l = genOpnd(lhs, env);
    StringBuffer sb = new StringBuffer("(");
    for (int i = 0; i < list.size(); i++) {
      Opnd r = genOpnd(list.get(i), env);
      String c = byId ? idEq(l, r) : null;
      if (c == null)
        c = compare(l, "=", r);
      if (i > 0)
        sb.append(" OR ");
      sb.append(c);
    }
    sb.append(")");
    return negated ? "(NOT " + sb.toString() + ")" : sb.toString();
  }

  private String builtInCond(ASTBuiltInCall n, Env env) throws RDFException {
    String name = n.name;
    if (name.equals("EXISTS") || name.equals("NOT EXISTS"))
      return existsCond(n, name.equals("NOT EXISTS"), env);
    if (name.equals("BOUND")) {
      ASTTripleAtom a = (ASTTripleAtom) n.jjtGetChild(0);
      // Bind variables always carry a value.
      if (a.type != ASTTripleAtom.ATOM_TYPE_VAR)
        return TRUE_COND;
      if (defBoundVars.contains(up(a.name)))
        return TRUE_COND;
      Opnd o = varOpnd(a, env);
      // A lexically carried variable is bound when its VALUE_TYPE is not NULL.
      if (o.lexOnly || o.vid == null)
        return "(" + o.c[1] + " IS NOT NULL)";
      return "(" + o.vid + " IS NOT NULL)";
    }
    if (name.equals("IN") || name.equals("NOT IN")) {
      List<SimpleNode> list = new ArrayList<SimpleNode>();
      for (int i = 1; i < n.jjtGetNumChildren(); i++)
        list.add((SimpleNode) n.jjtGetChild(i));
      // The built-in IN form never compares by value id.
      return inCond((SimpleNode) n.jjtGetChild(0), list, name.equals("NOT IN"), false, env);
    }
    if (name.equals("SAMETERM")) {
      Opnd a = genOpnd((SimpleNode) n.jjtGetChild(0), env);
      Opnd b = genOpnd((SimpleNode) n.jjtGetChild(1), env);
      if (idComparable(n, 0)) {
        String c = idEq(a, b);
        if (c != null)
          return c;
      }
      // sameTerm is stricter than term equality: the datatype and language columns must match
      // exactly, so xsd:string differs from a plain literal.
      return "(" + a.c[0] + " = " + b.c[0] + " AND " + family(a) + " = " + family(b) +
        " AND NVL(" + a.c[4] + ",'-') = NVL(" + b.c[4] + ",'-') AND NVL(" + a.c[5] + ",'-') = NVL(" +
        b.c[5] + ",'-'))";
    }
    if (name.equals("ISIRI") || name.equals("ISURI") || name.equals("ISBLANK") ||
        name.equals("ISLITERAL") || name.equals("ISNUMERIC")) {
      Opnd a = genOpnd((SimpleNode) n.jjtGetChild(0), env);
      // The result is known from the operand's kind, except whether a computed value is NULL.
      if (a.isConst || a.kind == RT_BOOLEAN || isNumKind(a) || a.kind == RT_IRI_EXPR ||
          a.kind == RT_LIT_EXPR || a.kind == RT_DATETIME) {
        boolean iri = a.kind == RT_IRI || a.kind == RT_IRI_EXPR;
        boolean bn = a.kind == RT_BNODE;
        boolean val;
        if (name.equals("ISBLANK"))
          val = bn;
        else if (name.equals("ISLITERAL"))
          val = !iri && !bn;
        else if (name.equals("ISNUMERIC"))
          val = isNumKind(a);
        else
          val = iri;
        if (a.isConst)
          return val ? TRUE_COND : FALSE_COND;
        // A computed value gives true only when it is not NULL. The false branch is false on every
        // row.
        return val ? "(" + a.c[0] + " IS NOT NULL)" : "(" + a.c[0] + " IS NULL AND 1=0)";
      }
      if (name.equals("ISBLANK"))
        return "(" + a.c[1] + " IN " + RDFConstants.BLN_TYPES + ")";
      if (name.equals("ISLITERAL"))
        return "(" + a.c[1] + " NOT IN " + NON_LIT_TYPES + ")";
      if (name.equals("ISNUMERIC"))
        return "(" + a.c[4] + " IN " + OrderCond.NUMERIC_IN + " AND " + num(a) + " IS NOT NULL)";
      return "(" + a.c[1] + " IN " + RDFConstants.URI_TYPES + ")";
    }
    if (name.equals("REGEX")) {
      Opnd t = genOpnd((SimpleNode) n.jjtGetChild(0), env);
      Opnd p = genOpnd((SimpleNode) n.jjtGetChild(1), env);
      String flags = "";
      if (n.jjtGetNumChildren() > 2)
        flags = regexFlags(genOpnd((SimpleNode) n.jjtGetChild(2), env));
      // For run-time terms only literals are matched, never IRIs or blank nodes.
      String guard = isTermKind(t)
        ? " AND " + t.c[1] + " NOT IN " + NON_LIT_TYPES : "";
      return "(REGEXP_LIKE(" + t.c[0] + ", " + p.c[0] + flags + ")" + guard + ")";
    }
    if (name.equals("LANGMATCHES")) {
      Opnd l = genOpnd((SimpleNode) n.jjtGetChild(0), env);
      Opnd r = genOpnd((SimpleNode) n.jjtGetChild(1), env);
      // langMatches with "*" accepts any non-empty tag. LANG of an untagged literal is CHR(0).
      if (r.isConst && r.atom != null && "*".equals(r.atom.name))
        return "(NULLIF(" + l.c[0] + "," + EMPTY_STR + ") IS NOT NULL)";
      // An exact tag matches, and so does any subtag. For example "en-US" matches "en" through
      // LIKE 'EN-%'.
      return "(UPPER(" + l.c[0] + ") = UPPER(" + r.c[0] + ") OR UPPER(" + l.c[0] + ") LIKE UPPER(" +
        r.c[0] + ") || '-%')";
    }
    return ebv(genOpnd(n, env));
  }

  /**
   * The match parameter argument (with its leading comma) for SPARQL regex flags: s becomes n,
   * q is dropped; empty when there is none.
   */
  private static String regexFlags(Opnd f) {
    if (f.isConst && f.atom != null) {
      StringBuffer sb = new StringBuffer();
      for (char ch : f.atom.name.toCharArray()) {
        // Oracle has no s flag; its n flag lets "." match a newline. q has no Oracle counterpart
        // and is dropped, as is any other letter. For example "si" becomes "ni".
        if (ch == 'i' || ch == 'm' || ch == 'x')
          sb.append(ch);
        else if (ch == 's')
          sb.append('n');
      }
      return (sb.length() == 0) ? "" : ", " + lit(sb.toString());
    }
    // Run-time flags: TRANSLATE maps s to n and deletes q, since q has no partner in the target
    // string. For example 'sqi' becomes 'ni'.
    return ", TRANSLATE(" + f.c[0] + ",'sq','n')";
  }

  /** Operand for an expression used as a value. */
  private Opnd genOpnd(SimpleNode n, Env env) throws RDFException {
    switch (n.id) {
      case 73: {
        ASTTripleAtom a = (ASTTripleAtom) n;
        if (a.type == ASTTripleAtom.ATOM_TYPE_VAR || a.type == ASTTripleAtom.ATOM_TYPE_BIND_VAR ||
            a.type == ASTTripleAtom.ATOM_TYPE_ORABIND_VAR)
          return varOpnd(a, env);
        return constOpnd(a);
      }
      case 56:
      case 57:
      case 17:
      case 19:
        if (n.jjtGetNumChildren() == 1)
          return genOpnd((SimpleNode) n.jjtGetChild(0), env);
        return boolOpnd(genCond(n, env));
      case 80:
        if (n.jjtGetNumChildren() == 1)
          return genOpnd((SimpleNode) n.jjtGetChild(0), env);
        return boolOpnd(genCond(n, env));
      case -1:
      case 78:
      case 79:
        return boolOpnd(genCond(n, env));
      case 82:
      case 84:
        return arith(n, env);
      case 86: {
        SimpleNode op = (SimpleNode) n.jjtGetChild(0);
        String opn = opName(op);
        if ("!".equals(opn))
          return boolOpnd(genCond(n, env));
        Opnd a = genOpnd((SimpleNode) n.jjtGetChild(1), env);
        String v = "-".equals(opn) ? "(-" + num(a) + ")" : num(a);
        return arithOpnd(v, Collections.singletonList(intTest(a)));
      }
      case 88:
        return builtInValue((ASTBuiltInCall) n, env);
      case 89:
        return aggregate((ASTAggregate) n, env);
      case 58:
      case 90: {
        String fn = funcName(n);
        if (n.id == 90 && n.jjtGetNumChildren() == 1)
          return constOpnd((ASTTripleAtom) n.jjtGetChild(0));
        if (HAS_VID_FUNC.equals(fn) || SAME_CANON_FUNC.equals(fn))
          return boolOpnd(genCond(n, env));
        List<SimpleNode> args = new ArrayList<SimpleNode>();
        for (int i = 1; i < n.jjtGetNumChildren(); i++)
          args.add((SimpleNode) n.jjtGetChild(i));
        boolean distinct = ((ASTFunctionArgs) n).getDistinct();
        boolean userAgg = fn.startsWith(UserDefinedAggHandler.USER_DEFINED_AGG_PREFIX);
        // Arguments of a user aggregate count as inside an aggregate. The finally block restores
        // the depth on any exception.
        if (userAgg)
          env.aggDepth++;
        try {
          String sql = callHandler(fn, args, env, distinct);
          int t = fn.startsWith(UserDefinedFuncHandler.USER_DEFINED_FUNC_PREFIX) || userAgg
            ? RT_OBJ_TERM : typeCode(lookupType(env.funcTypeMap, fn));
          return typedResult(sql, t, castType(fn));
        } finally {
          if (userAgg)
            env.aggDepth--;
        }
      }
      default:
        throw new RDFException("Unsupported expression: " + sparqlName(n.id));
    }
  }

  private static String castType(String fn) {
    // Cast functions such as xsd:decimal report their target datatype for the result.
    if (fn != null && fn.startsWith(XSD))
      return fn;
    return null;
  }

  private Opnd arith(SimpleNode n, Env env) throws RDFException {
    StringBuffer sb = new StringBuffer("(");
    List<String> intTests = new ArrayList<String>();
    String pending = null;
    for (int i = 0; i < n.jjtGetNumChildren(); i++) {
      SimpleNode c = (SimpleNode) n.jjtGetChild(i);
      // Operators come as children between operands, for example ?a, +, 2, -, ?b.
      if (c.id == 83 || c.id == 85) {
        pending = opName(c);
        continue;
      }
      Opnd o = genOpnd(c, env);
      String v = num(o);
      intTests.add(intTest(o));
      // Adjacent operands without an operator child are joined with * in a multiplicative node and
      // + otherwise.
      if (pending == null && i > 0)
        pending = (n.id == 84) ? "*" : "+";
      if (pending == null)
        sb.append(v);
      else if (pending.equals("/")) {
        // division gives a decimal
        intTests.add(FALSE_COND);
        // A zero divisor gives NULL instead of an SQL error. For example 1/0 evaluates to NULL, so
        // the expression is unbound.
        sb.append(" / NULLIF(").append(v).append(",0)");
      } else
        sb.append(" ").append(pending).append(" ").append(v);
      pending = null;
    }
    sb.append(")");
    return arithOpnd(sb.toString(), intTests);
  }

  private Opnd builtInValue(ASTBuiltInCall n, Env env) throws RDFException {
    String name = n.name;
    int numCh = n.jjtGetNumChildren();
    if (name.equals("STR")) {
      Opnd a = genOpnd((SimpleNode) n.jjtGetChild(0), env);
      if (a.isConst)
        return a.kind == RT_BNODE ? strOpnd(NULL_STR) : strOpnd(a.c[0]);
      return strOpnd("(CASE WHEN " + a.c[1] + " IN " + RDFConstants.BLN_TYPES + " THEN NULL ELSE " +
                     a.c[0] + " END)");
    }
    if (name.equals("LANG")) {
      Opnd a = genOpnd((SimpleNode) n.jjtGetChild(0), env);
      // LANG is NULL for IRIs, blank nodes and unbound values, and the empty string for untagged
      // literals.
      return strOpnd("(CASE WHEN " + a.c[1] + " IS NULL OR " + a.c[1] + " IN " + NON_LIT_TYPES +
                     " THEN NULL ELSE NVL(" + a.c[5] + "," + EMPTY_STR + ") END)");
    }
    if (name.equals("DATATYPE")) {
      Opnd a = genOpnd((SimpleNode) n.jjtGetChild(0), env);
      // An explicit datatype comes first. Otherwise a tagged literal is rdf:langString and an
      // untagged one xsd:string.
      return iriOpnd("(CASE WHEN " + a.c[1] + " IS NULL OR " + a.c[1] + " IN " + NON_LIT_TYPES +
                     " THEN NULL WHEN " + a.c[4] + " IS NOT NULL THEN " + a.c[4] + " WHEN " + a.c[5] +
                     " IS NOT NULL THEN '" + RDFConstants.rdfnsp + "langString' ELSE '" +
                     RDFConstants.xsdString + "' END)");
    }
    if (name.equals("IF")) {
      String cond = genCond((SimpleNode) n.jjtGetChild(0), env);
      Opnd a = genOpnd((SimpleNode) n.jjtGetChild(1), env);
      Opnd b = genOpnd((SimpleNode) n.jjtGetChild(2), env);
      Opnd o;
      // If the condition is unknown, neither branch applies and the result is NULL.
      if (isNumKind(a) && isNumKind(b))
        o = numOpnd("(CASE WHEN " + cond + " THEN " + num(a) + " WHEN NOT " + cond + " THEN " +
                    num(b) + " END)", RT_NUMERIC, RDFConstants.xsdDecimal);
      else
        o = termOpnd("(CASE WHEN " + cond + " THEN " + a.c[10] + " WHEN NOT " + cond + " THEN " +
                     b.c[10] + " END)");
      // The value id is kept only when both branches have usable ids.
      if (a.vid != null && b.vid != null && !a.lexOnly && !b.lexOnly)
        o.vid = "(CASE WHEN " + cond + " THEN " + a.vid + " WHEN NOT " + cond + " THEN " + b.vid +
          " END)";
      return o;
    }
    if (name.equals("COALESCE")) {
      StringBuffer terms = new StringBuffer();
      StringBuffer vids = new StringBuffer();
      boolean allVids = true;
      for (int i = 0; i < numCh; i++) {
        Opnd a = genOpnd((SimpleNode) n.jjtGetChild(i), env);
        QueryUtils.appendToList(terms, a.c[10], ",", "");
        if (a.vid == null || a.lexOnly)
          allVids = false;
        else
          QueryUtils.appendToList(vids, a.vid, ",", "");
      }
      Opnd o = termOpnd("COALESCE(" + terms + ")");
      // The value id is kept only when every argument has a usable id.
      if (allVids && numCh > 0)
        o.vid = "COALESCE(" + vids + ")";
      return o;
    }
    if (name.equals("REPLACE")) {
      Opnd t = genOpnd((SimpleNode) n.jjtGetChild(0), env);
      Opnd p = genOpnd((SimpleNode) n.jjtGetChild(1), env);
      Opnd r = genOpnd((SimpleNode) n.jjtGetChild(2), env);
      String repl = r.c[0];
      if (r.isConst && r.atom != null)
        repl = lit(r.atom.name.replaceAll("\\$(\\d)", "\\\\$1"));
      String flags = "";
      if (numCh > 3)
        flags = regexFlags(genOpnd((SimpleNode) n.jjtGetChild(3), env));
      // Start position 1 and occurrence 0 replace every match, as SPARQL REPLACE does.
      String val = "REGEXP_REPLACE(" + t.c[0] + ", " + p.c[0] + ", " + repl + ", 1, 0" + flags + ")";
      // The result keeps the input's value type, datatype and language. IRIs and blank nodes give
      // NULL.
      return termOpnd("(CASE WHEN " + t.c[1] + " NOT IN " + NON_LIT_TYPES + " THEN " +
                      RDFConstants.RDFT_VC_FUNC + "(" + val + "," + t.c[1] + "," + t.c[4] + "," +
                      t.c[5] + ") END)");
    }
    if (name.equals("EXISTS") || name.equals("NOT EXISTS") || name.equals("BOUND") ||
        name.equals("SAMETERM") || name.equals("REGEX") || name.equals("LANGMATCHES") ||
        name.equals("ISIRI") || name.equals("ISURI") || name.equals("ISBLANK") ||
        name.equals("ISLITERAL") || name.equals("ISNUMERIC") || name.equals("IN") ||
        name.equals("NOT IN"))
      return boolOpnd(builtInCond(n, env));
    List<SimpleNode> args = new ArrayList<SimpleNode>();
    for (int i = 0; i < numCh; i++)
      args.add((SimpleNode) n.jjtGetChild(i));
    String sql = callHandler(name, args, env, false);
    int t = typeCode(lookupType(env.funcTypeMap, name));
    if (t == RT_UNKNOWN)
      t = RT_VC_TERM;
    return typedResult(sql, t, null);
  }

  private Opnd aggregate(ASTAggregate agg, Env env) throws RDFException {
    String name = agg.name;
    String distinct = (agg.distinct != null && agg.distinct.length() > 0) ? "DISTINCT " : "";
    // COUNT(*) counts rows, not values.
    if ("*".equals(agg.modifier))
      return numOpnd("COUNT(" + distinct + "*)", RT_INTEGER, RDFConstants.xsdInteger);
    // The finally block restores the depth on every path, including errors.
    env.aggDepth++;
    try {
      Opnd a = genOpnd((SimpleNode) agg.jjtGetChild(0), env);
      if (name.equals("COUNT")) {
        // The vid and the term are NULL exactly when the operand is unbound, so either counts
        // bound values.
        String v = (a.vid != null && !a.lexOnly) ? a.vid : a.c[10];
        return numOpnd("COUNT(" + distinct + v + ")", RT_INTEGER, RDFConstants.xsdInteger);
      }
      if (name.equals("SUM")) {
        // a sum of integers is an integer
        String t = intTest(a);
        if (!TRUE_COND.equals(t) && !FALSE_COND.equals(t))
          t = "(MIN(CASE WHEN " + t + " THEN 1 ELSE 0 END) = 1)";
        return arithOpnd("SUM(" + distinct + num(a) + ")", Collections.singletonList(t));
      }
      if (name.equals("AVG"))
        return numOpnd(name + "(" + distinct + num(a) + ")", RT_NUMERIC, RDFConstants.xsdDecimal);
      if (name.equals("MIN") || name.equals("MAX")) {
        if (isNumKind(a))
          return numOpnd(name + "(" + num(a) + ")", a.kind == RT_INTEGER ? RT_INTEGER : RT_NUMERIC,
                         a.kind == RT_INTEGER ? RDFConstants.xsdInteger : RDFConstants.xsdDecimal);
        if (!isTermKind(a))
          return termOpnd(name + "(" + a.c[10] + ")");
        // numbers order by value, not as text: when every value of the group is a number, the
        // result is the least (greatest) number, typed with the group's datatype (xsd:decimal
        // when the datatypes differ)
        String n = termNum(a);
        Opnd m = numOpndOfType(name + "(" + n + ")", "(CASE WHEN MIN(" + a.c[4] + ") = MAX(" +
                               a.c[4] + ") THEN MIN(" + a.c[4] + ") ELSE '" +
                               RDFConstants.xsdDecimal + "' END)");
        // COUNT skips NULL, so the counts are equal only when every bound value in the group is
        // numeric. For example, with "9" and "10" as xsd:int, MAX gives 10 where text comparison
        // would give "9".
        return termOpnd("(CASE WHEN COUNT(" + n + ") = COUNT(" + a.c[10] + ") THEN " + m.c[10] +
                        " ELSE " + name + "(" + a.c[10] + ") END)");
      }
      if (name.equals("SAMPLE"))
        return termOpnd("MIN(" + a.c[10] + ")");
      if (name.equals("GROUP_CONCAT")) {
        String sep = " ";
        if (agg.jjtGetNumChildren() > 1 && ((SimpleNode) agg.jjtGetChild(1)).id == 73)
          sep = ((ASTTripleAtom) agg.jjtGetChild(1)).name;
        // Empty strings become NULL here, and LISTAGG skips NULL values, so they add neither a
        // value nor a separator.
        String s = "NULLIF(" + a.c[0] + "," + EMPTY_STR + ")";
        // lit would turn an empty separator into CHR(0), which would appear between the items. An
        // Oracle '' is NULL, so LISTAGG joins the items with nothing between them.
        String sepSql = (sep.length() == 0) ? "''" : lit(sep);
        return strOpnd("LISTAGG(" + distinct + s + ", " + sepSql + ") WITHIN GROUP (ORDER BY " + s +
                       ")");
      }
      throw new RDFException("Unsupported aggregate: " + name);
    } finally {
      env.aggDepth--;
    }
  }

  /**
   * Calls the handler registered for a function with one operand row per argument; user-defined
   * functions and aggregates use their own handlers.
   */
  private String callHandler(String name, List<SimpleNode> argNodes, Env env, boolean distinct)
    throws RDFException {
    List<String[]> args = new ArrayList<String[]>();
    boolean nested = false;
    for (SimpleNode an : argNodes) {
      Opnd a = genOpnd(an, env);
      // An argument that is neither a constant nor a variable is an expression result, which the
      // handler must be told about.
      if (!a.isConst && a.kind != RT_VAR)
        nested = true;
      args.add(a.c);
    }
    FilterFuncHandler h = env.handlers.get(name);
    if (h == null) {
      if (name.startsWith(UserDefinedFuncHandler.USER_DEFINED_FUNC_PREFIX))
        h = new UserDefinedFuncHandler();
      else if (name.startsWith(UserDefinedAggHandler.USER_DEFINED_AGG_PREFIX))
        h = new UserDefinedAggHandler();
      else
        throw new RDFException("Unsupported function: " + name);
    }
    // Options are space-separated KEY=VALUE pairs with a leading space.
    StringBuffer opts = new StringBuffer(" ");
    if (nested)
      opts.append("NESTED_INPUT=TRUE ");
    if (maxVc() > RDFConstants.DB_STANDARD_VC_LEN)
      opts.append("EXTENDED_VC=TRUE ");
    if (distinct)
      opts.append(UserDefinedAggHandler.DISTINCT).append("=TRUE ");
    if (isSecondary)
      opts.append("SECONDARY_EXTRACTED=TRUE ");
    if (ctx != null) {
      if (ctx.disableSqlXsdCast)
        opts.append("SQL_XSD_CAST=FALSE ");
      if (ctx.notTableRewrite)
        opts.append("TABLE_REWRITE=FALSE ");
      if (ctx.baseURIset != 0 && ctx.baseURI != null && ctx.baseURI.length() > 0)
        opts.append(TermConstructFilterHandler.BASE_URI).append("=").append(ctx.baseURI).append(" ");
    }
    String sql = h.genSQL(args, name, opts.toString());
    // A handler returning no SQL means it does not support this call.
    if (sql == null || sql.length() == 0)
      throw new RDFException("Unsupported function: " + name);
    return sql;
  }

  // ---------------------------------------------------------------------------------------------
  // EXISTS / NOT EXISTS
  // ---------------------------------------------------------------------------------------------

  /**
   * Tells the filter about the query it is applied to: an EXISTS pattern is correlated with the
   * outer variables bound there (allVars) or available through its aliases (aliasedVars). The
   * EXISTS sub-query stands on its own and is correlated by columns, so the SQL text itself, the
   * projected and the lexical variables are not needed.
   */
  public void setCurrSQL(String currSQL, Set<String> aliasedVars, Set<String> projectedVars,
                         Set<String> allLexVars, Set<String> allVars) {
    this.currAliasedVars = upSet(aliasedVars);
    this.currAllVars = upSet(allVars);
  }

  private static Set<String> upSet(Set<String> s) {
    if (s == null)
      return null;
    Set<String> r = new HashSet<String>();
    for (String v : s)
      r.add(up(v));
    return r;
  }

  private static void patternVars(SimpleNode n, Map<String, String> out) {
    for (int i = 0; i < n.jjtGetNumChildren(); i++) {
      SimpleNode c = (SimpleNode) n.jjtGetChild(i);
      if (c.id == 73) {
        ASTTripleAtom a = (ASTTripleAtom) c;
        // The first spelling seen is kept, under its upper-case key.
        if (a.type == ASTTripleAtom.ATOM_TYPE_VAR && !out.containsKey(up(a.name)))
          out.put(up(a.name), a.name);
      } else
        patternVars(c, out);
    }
  }

  /**
   * EXISTS / NOT EXISTS as a sub-query over the pattern, built with the active graph and
   * correlated on the variables it shares with the outer query. Outer variables that may be
   * unbound are masked: one more test per subset of them, in which they match anything.
   */
  private String existsCond(ASTBuiltInCall n, boolean negated, Env env) throws RDFException {
    if (ctx == null)
      throw new RDFException("No query context for EXISTS");
    // The pattern is built from a copy, so rewriting it for SQL leaves this filter's own tree
    // unchanged.
    SimpleNode pattern = (SimpleNode) n.jjtGetChild(0).cloneSubTree();
    Map<String, String> innerVars = new HashMap<String, String>();
    patternVars(pattern, innerVars);
    // An unmasked GRAPH variable joins the pattern's variables, so the sub-query is correlated on
    // the active graph as well.
    if (activeGraph != null && activeGraph.type == ASTTripleAtom.ATOM_TYPE_VAR &&
        !QueryUtils.isMasked(activeGraph))
      innerVars.put(up(activeGraph.name), activeGraph.name);

    // outer variables available where the filter is applied
    List<String> shared = new ArrayList<String>();
    for (String v : innerVars.keySet()) {
      if (lookup(env.aliases, v) == null && lookup(env.idCols, v) == null)
        continue;
      // When the variables of the applied query are known, a pattern variable is shared only if
      // that query binds it or reaches it through an alias. Otherwise scope decides.
      if (currAllVars != null && !currAllVars.contains(v) &&
          (currAliasedVars == null || !currAliasedVars.contains(v)))
        continue;
      if (currAllVars == null && inScopeVars != null && !inScopeVars.contains(v))
        continue;
      shared.add(v);
    }
    // The sort fixes the column order, so the outer and inner lists of every masking set line up
    // position by position.
    Collections.sort(shared);

    Set<String> sharedRaw = new HashSet<String>();
    Set<String> lexShared = new HashSet<String>();
    for (String v : shared) {
      sharedRaw.add(innerVars.get(v));
      if (lexVars.contains(v))
        lexShared.add(innerVars.get(v));
    }

    SPARQLTreeNode tree =
      SPARQLEngine.buildSPARQLTree(pattern, ctx, activeGraph, new HashSet<String>(),
                                   new HashSet<String>(), null);
    // The shared variables must be projected so the outer query can correlate on them.
    tree.addProjectVars(sharedRaw);
    // inside the pattern, a FILTER on a variable the pattern does not bind is an error when the
    // variable is in scope outside and undefined otherwise
    if (inScopeVars != null)
      rewriteUndefVars(tree, upSet(inScopeVars));
    try {
      SPARQLEngine.prepareSTreeForTrans(tree, ctx, lexShared);
    } catch (TypeException te) {
      throw new RDFException(te.getMessage());
    }
    String inner = tree.toSQL();
    // The counter is static and atomic, so two EXISTS sub-queries never get the same alias, even
    // when built in one statement or on several threads.
    String alias = "EX" + existsCounter.incrementAndGet();

    if (shared.isEmpty())
      return "(" + (negated ? "NOT " : "") + "EXISTS (SELECT 1 FROM (" + inner + ") " + alias +
        "))";

    String[] outerCols = new String[shared.size()];
    String[] innerCols = new String[shared.size()];
    String[] anyCols = new String[shared.size()];
    List<Integer> maskIdx = new ArrayList<Integer>();
    StringBuffer pred = new StringBuffer();
    for (int i = 0; i < shared.size(); i++) {
      String v = shared.get(i);
      ASTTripleAtom va = new ASTTripleAtom(73);
      va.type = ASTTripleAtom.ATOM_TYPE_VAR;
      va.name = innerVars.get(v);
      Opnd o = varOpnd(va, env);
      // A variable carried only lexically has no usable value id, so it is correlated on its RDF
      // term column. Every other variable is correlated on its value id.
      if (o.lexOnly || o.vid == null) {
        outerCols[i] = o.c[10];
        innerCols[i] = alias + "." + va.name + RDFConstants.termSuffix;
      } else {
        outerCols[i] = o.vid;
        innerCols[i] = alias + "." + va.name + RDFConstants.valueIdSuffix;
      }
      anyCols[i] = "1";
      boolean mayBeUnbound = !defBoundVars.contains(v);
      if (mayBeUnbound)
        maskIdx.add(Integer.valueOf(i));
      if (pred.length() > 0)
        pred.append(" AND ");
      // An outer variable that may be unbound matches any inner value. For example, with ?x
      // unbound the test (x IS NULL OR x = EX1.x) is true for every inner row.
      if (mayBeUnbound)
        pred.append("(").append(outerCols[i]).append(" IS NULL OR ").append(outerCols[i])
            .append(" = ").append(innerCols[i]).append(")");
      else
        pred.append(outerCols[i]).append(" = ").append(innerCols[i]);
    }

    String prefix;
    // This setting makes the test an IN or NOT IN over the column lists instead of a correlated
    // EXISTS.
    if (ctx.disableNotExists)
      prefix = negated ? "NOT IN" : "IN";
    else
      prefix = negated ? "NOT EXISTS" : "EXISTS";
    int masked = maskIdx.size();
    Set<Integer> noMask = Collections.emptySet();
    String outerList = QueryUtils.genColListForIn(outerCols, noMask, anyCols, outerCols, false, null);
    String innerList = QueryUtils.genColListForIn(innerCols, noMask, anyCols, innerCols, false, null);

    boolean correlated = !ctx.disableNotExists && !ctx.forceMaskForNE &&
      (masked > ctx.neMaskThreshold || ctx.disableMaskForNE);
    // When no shared variable can be unbound, a single test is enough and no masking sets are
    // built. The correlated form passes "1" as the inner list because matching is done by pred.
    if (correlated || masked == 0)
      return QueryUtils.buildExistsCond(outerList, prefix, correlated ? "1" : innerList, inner,
                                        alias, ctx, "", pred.toString(),
                                        correlated ? Integer.MAX_VALUE : masked);
    // Masking sets multiply with the number of masked variables, so their count is capped at 32.
    if (masked > 32)
      throw new RDFException("Limit of 32 potentially unbound variables exceeded in negation pattern");

    StringBuffer sb = new StringBuffer("(");
    sb.append(QueryUtils.buildExistsCond(outerList, prefix, innerList, inner, alias, ctx, "",
                                         pred.toString(), masked));
    for (Set<Integer> msk : QueryUtils.genMaskingSets(maskIdx)) {
      StringBuffer nullTest = new StringBuffer();
      for (Integer i : msk) {
        if (nullTest.length() > 0)
          nullTest.append(" AND ");
        nullTest.append(outerCols[i.intValue()]).append(" IS NULL");
      }
      String mOuter = QueryUtils.genColListForIn(outerCols, msk, anyCols, outerCols, false, null);
      String mInner = QueryUtils.genColListForIn(innerCols, msk, anyCols, innerCols, false, null);
      String clause = QueryUtils.buildExistsCond(mOuter, prefix, mInner, inner, alias, ctx, "", "",
                                                 masked);
      // NOT EXISTS: a masked clause only matters on rows where exactly those outer variables are
      // NULL. On other rows NOT (nullTest) is true and the conjunct drops out.
      if (negated)
        sb.append("\nAND (NOT (").append(nullTest).append(") OR ").append(clause).append(")");
      else
        sb.append("\nOR (").append(nullTest).append(" AND ").append(clause).append(")");
    }
    sb.append(")");
    return sb.toString();
  }

  private void rewriteUndefVars(SPARQLTreeNode node, Set<String> outerVars) throws RDFException {
    // the optimizer compares raw atom names: keep both spellings
    Set<String> patVars = new HashSet<String>(node.getCumulativeVars());
    // Upper-case spellings are added so both forms are found.
    patVars.addAll(upSet(node.getCumulativeVars()));
    for (Filter f : node.getAllFilters()) {
      UnDefVarFilterOptimizer o =
        new UnDefVarFilterOptimizer(patVars, outerVars, new HashSet<String>(), ctx);
      f.applyFilterOptimizer(o);
    }
    for (int i = 0; i < node.getNumChildren(); i++)
      rewriteUndefVars(node.getChild(i), outerVars);
  }

  // ---------------------------------------------------------------------------------------------
  // SQL entry points
  // ---------------------------------------------------------------------------------------------

  /**
   * WHERE / ON condition. varAliases maps each variable to a value-table alias (columns
   * alias.VALUE_ID, alias.VNAME_PREFIX, ...) or a sub-query alias (columns alias$RDFVID, ...).
   */
  public String toSQL(Map<String, String> varAliases, Map<String, String> funcTypeMap,
                      Map<String, FilterFuncHandler> handlers) throws RDFException {
    Env env = newEnv(varAliases, null, funcTypeMap, handlers);
    return genCond(filterTree, env);
  }

  /**
   * WHERE condition with the value ids of the variables given separately (varIdCols), the
   * lexical columns coming from the value-table aliases in varTabAliases.
   */
  public String toSQL(Map<String, String> varTabAliases, Map<String, String> varIdCols,
                      Map<String, String> funcTypeMap,
                      Map<String, FilterFuncHandler> handlers) throws RDFException {
    Env env = newEnv(varTabAliases, varIdCols, funcTypeMap, handlers);
    return genCond(filterTree, env);
  }

  /**
   * The 11 column expressions of a SELECT / BIND expression: 0 value id, 1 value type, 2 prefix,
   * 3 suffix, 4 literal type, 5 language, 6 CLOB, 7 unused, 8 RDF term, 9 the serialized value
   * computed over the input row, 10 the reference to it one level up. For full terms (variables
   * and numeric constants) every column is computed directly; otherwise columns 1 to 8 decompose
   * srtRef, the column that carries column 9 to the outer select.
   */
  public String[] toSelectExprSQL(String srtRef, Map<String, String> lexAliases,
                                  Map<String, String> vidCols, Map<String, String> funcTypeMap,
                                  Map<String, FilterFuncHandler> handlers, Set<String> gbyVars)
    throws RDFException {
    Env env = newEnv(lexAliases, vidCols, funcTypeMap, handlers);
    env.groupWrap = gbyVars != null && !gbyVars.isEmpty();
    SimpleNode r = root();
    String[] se = new String[OPND_SLOTS];
    int type = getNodeRetType(r, env.funcTypeMap, ctx);

    // Only slot 0 is computed: the first bound value id. The caller reads no lexical columns.
    if (isCoalesceVarArgs(r)) {
      // value ids only
      StringBuffer vids = new StringBuffer();
      for (int i = 0; i < r.jjtGetNumChildren(); i++) {
        Opnd a = varOpnd((ASTTripleAtom) r.jjtGetChild(i), env);
        QueryUtils.appendToList(vids, (a.vid == null) ? "TO_NUMBER(NULL)" : a.vid, ",", "");
      }
      for (int i = 1; i < OPND_SLOTS; i++)
        se[i] = NULL_STR;
      se[0] = "COALESCE(" + vids + ")";
      se[6] = RDFConstants.NULL_CLOB;
      se[10] = srtRef;
      return se;
    }

    Opnd o = genOpnd(r, env);
    if (type == RT_VAR || type == RT_NUM_CONST) {
      // Constants never carry a value id.
      se[0] = (o.vid != null && !o.isConst) ? o.vid : "TO_NUMBER(NULL)";
      for (int i = 1; i < 7; i++)
        se[i] = o.c[i];
      se[7] = NULL_STR;
      se[8] = o.c[10];
      se[9] = o.c[10];
      se[10] = srtRef;
      return se;
    }

    se[0] = (o.vid != null && !o.lexOnly && !o.isConst) ? o.vid : "TO_NUMBER(NULL)";
    se[7] = NULL_STR;
    se[10] = srtRef;
    if (type == RT_WKT || type == RT_GML || type == RT_GEOM) {
      // CLOB valued: the lexical form travels as a CLOB
      String dt = (type == RT_GML) ? RDFConstants.OGC_GML_31_TYPE : RDFConstants.OGC_WKT_TYPE;
      String clob = (o.kind == RT_GEOM || o.kind == RT_WKT || o.kind == RT_GML)
        ? o.c[6] : "TO_CLOB(" + o.c[0] + ")";
      // An operand without its own CLOB gets one made from its lexical form.
      if (RDFConstants.NULL_CLOB.equals(clob))
        clob = "TO_CLOB(" + o.c[0] + ")";
      se[9] = clob;
      se[1] = nvl2(srtRef, "'TL'");
      se[2] = QueryUtils.shortenClobForTerm(srtRef, NULL_STR, lit(dt), ctx);
      se[3] = NULL_STR;
      se[4] = nvl2(srtRef, lit(dt));
      se[5] = NULL_STR;
      se[6] = srtRef;
      // The term is given only when it fits a VARCHAR of the network's size. Otherwise it is NULL.
      se[8] = "(CASE WHEN " + QueryUtils.computeClobTermLen(srtRef, NULL_STR, lit(dt)) + " <= " +
        maxVc() + " THEN '\"' || TO_CHAR(" + srtRef + ") || '\"^^<" + dt + ">' END)";
      return se;
    }
    // the RDF term travels as a VARCHAR and is decomposed one level up
    se[9] = o.c[10];
    // Slots 1 to 6 decompose the VARCHAR term carried by srtRef.
    Opnd d = termOpnd(srtRef);
    for (int i = 1; i < 7; i++)
      se[i] = d.c[i];
    se[8] = srtRef;
    return se;
  }

  /**
   * ORDER BY keys of the expression; the caller appends the direction (orderStr) to the last
   * one: value family, numeric value, calendar value, then lexical value.
   */
  public String toOrderBySQL(Map<String, String> lexAliases, Map<String, String> vidCols,
                             Map<String, String> funcTypeMap,
                             Map<String, FilterFuncHandler> handlers, String dirStr,
                             String orderStr) throws RDFException {
    Env env = newEnv(lexAliases, vidCols, funcTypeMap, handlers);
    Opnd o = genOpnd(root(), env);
    // Expressions typed here have a single key.
    if (isNumKind(o))
      return num(o);
    if (o.kind == RT_BOOLEAN)
      return boolNum(o);
    if (o.kind == RT_DATETIME)
      return o.c[9];
    if (o.kind == RT_LIT_EXPR || o.kind == RT_IRI_EXPR || o.isConst)
      return o.c[0];
    String dval = o.c[1] + ", " + o.c[2] + ", " + o.c[3] + ", " + o.c[4] + ", " + o.c[5];
    StringBuffer sb = new StringBuffer();
    // Each key but the last gets orderStr, and the caller appends it to the last.
    sb.append(new OrderCond().buildOrderFamExpr(o.c[1], o.c[4], o.c[5])).append(" ")
      .append(orderStr).append(",\n");
    sb.append("CASE WHEN (").append(o.c[4]).append(" IN ").append(OrderCond.NUMERIC_IN)
      .append(")\nTHEN ").append(num(o)).append("\nELSE NULL END ").append(orderStr).append(",\n");
    sb.append("CASE WHEN (").append(o.c[4]).append(" IN ").append(OrderCond.CALENDAR_IN)
      .append(")\nTHEN ").append(OrderCond.CALENDAR_ORDER_FUNC).append("(").append(dval)
      .append(",").append(dirStr).append(")\nELSE NULL END ").append(orderStr).append(",\n");
    sb.append(o.c[0]);
    return sb.toString();
  }

  /** GROUP BY key of the expression: its RDF term, or its number for numeric expressions. */
  public String toGroupBySQL(Map<String, String> lexAliases, Map<String, String> vidCols,
                             Map<String, String> funcTypeMap,
                             Map<String, FilterFuncHandler> handlers) throws RDFException {
    Env env = newEnv(lexAliases, vidCols, funcTypeMap, handlers);
    Opnd o = genOpnd(root(), env);
    if (isNumKind(o))
      return num(o);
    if (o.kind == RT_BOOLEAN)
      return boolNum(o);
    if (o.kind == RT_VAR && o.vid != null && !o.lexOnly)
      return o.vid;
    return o.c[10];
  }

  /**
   * HAVING clause (with its keyword, as the GROUP BY clause before it) over the grouped rows;
   * variables outside aggregates are grouping variables and are read through MIN().
   */
  public String getSQLForHavingCond(Map<String, String> lexAliases, Map<String, String> vidCols,
                                    Map<String, String> funcTypeMap,
                                    Map<String, FilterFuncHandler> handlers, Set<String> gbyVars)
    throws RDFException {
    Env env = newEnv(lexAliases, vidCols, funcTypeMap, handlers);
    env.groupWrap = gbyVars != null && !gbyVars.isEmpty();
    return "HAVING " + genCond(filterTree, env);
  }

  // ---------------------------------------------------------------------------------------------
  // Text and spatial
  // ---------------------------------------------------------------------------------------------

  private List<SimpleNode> conjuncts() {
    List<SimpleNode> l = new ArrayList<SimpleNode>();
    SimpleNode r = root();
    if (r == null)
      return l;
    // Only the top-level AND is split. An OR stays one conjunct.
    if (r.id == 79) {
      for (int i = 0; i < r.jjtGetNumChildren(); i++)
        l.add(unwrap((SimpleNode) r.jjtGetChild(i)));
    } else
      l.add(r);
    return l;
  }

  /**
   * Splits off a spatial join conjunct (sdoJoin, sdoDistJoin): it is applied after the BGP rows
   * are joined with the value table, in the returned filter, and dropped from this one.
   */
  public Filter extractSecondaryFilter() throws RDFException {
    // A secondary filter is never split again.
    if (isSecondary)
      return null;
    if (secondaryNode == null) {
      for (SimpleNode c : conjuncts()) {
        if ((c.id == 58 || c.id == 90)) {
          String fn = funcName(c);
          if (SDO_JOIN_FUNC.equals(fn) || SDO_DIST_JOIN_FUNC.equals(fn)) {
            secondaryNode = c;
            break;
          }
        }
      }
    }
    if (secondaryNode == null)
      return null;
    Filter f = new Filter((SimpleNode) secondaryNode.cloneSubTree(), ctx, activeGraph);
    // Marks the copy so its conjunct is translated rather than replaced by (1=1), and handlers get
    // SECONDARY_EXTRACTED.
    f.isSecondary = true;
    // Definitely bound variables carry over, but lexical variables do not.
    f.defBoundVars = new HashSet<String>(defBoundVars);
    f.init();
    return f;
  }

  /** Variables a secondary filter needs joined with the value table. */
  public Set<String> getSecondaryJoinVars() {
    if (isSecondary)
      return getVars();
    Set<String> s = new HashSet<String>();
    if (secondaryNode != null) {
      for (ASTTripleAtom a : OptimizerUtils.collectAllVariables(secondaryNode))
        if (a.type == ASTTripleAtom.ATOM_TYPE_VAR)
          s.add(up(a.name));
    }
    return s;
  }

  private void collectTextCalls(SimpleNode n, String func, int labelArg, List<String[]> out) {
    if ((n.id == 58 || n.id == 90) && func.equals(funcName(n)) &&
        n.jjtGetNumChildren() > labelArg) {
      SimpleNode l = (SimpleNode) n.jjtGetChild(labelArg);
      // A label must be an unsigned integer literal argument. Any other form is ignored.
      if (l.id == 73 && ((ASTTripleAtom) l).type == ASTTripleAtom.ATOM_TYPE_LITERAL_NUMERIC &&
          ((ASTTripleAtom) l).name.matches("\\d+")) {
        String label = ((ASTTripleAtom) l).name;
        boolean seen = false;
        // Each label is reported once, however often it occurs.
        for (String[] x : out)
          if (x[1].equals(label))
            seen = true;
        if (!seen)
          out.add(new String[] {TextFilterHandler.SCORE_OP, label});
      }
    }
    for (int i = 0; i < n.jjtGetNumChildren(); i++)
      collectTextCalls((SimpleNode) n.jjtGetChild(i), func, labelArg, out);
  }

  /**
   * {operator, label} pairs the BGP query projects as operator(label) AS ANC$label: the scores of
   * the labelled textContains calls of this filter.
   */
  public List<String[]> extractAncInfoForPrim() throws RDFException {
    List<String[]> l = new ArrayList<String[]>();
    if (filterTree != null && QueryUtils.hasOracleTextFunction(filterTree))
      collectTextCalls(filterTree, TextFilterHandler.ORATXT_CONTAINS, 3, l);
    return l;
  }

  /** {operator, label} pairs of the scores (textScore) this expression reads as R.ANC$label. */
  public List<String[]> extractAncInfoForAnc() throws RDFException {
    List<String[]> l = new ArrayList<String[]>();
    if (filterTree != null && QueryUtils.hasOracleTextFunction(filterTree))
      collectTextCalls(filterTree, TextFilterHandler.ORATXT_SCORE, 1, l);
    return l;
  }

  /**
   * Records, for each variable this filter restricts to IRIs (?x = &lt;iri&gt;, ?x IN (...),
   * sameTerm), the set of those IRI atoms under the variable's name, intersected with what is
   * already recorded; property paths use them as start and end nodes.
   */
  @SuppressWarnings("unchecked")
  public void updateSubMap(Map smap, Map<String, String> varAliases, Map<String, String> varIDs) {
    for (SimpleNode c : conjuncts()) {
      ASTTripleAtom var = null;
      Set<ASTTripleAtom> iris = new HashSet<ASTTripleAtom>();
      List<SimpleNode> ops = new ArrayList<SimpleNode>();
      if (c.id == 80 && c.jjtGetNumChildren() >= 3 && ((SimpleNode) c.jjtGetChild(1)).id == 81) {
        String op = ((ASTComparisonOperator) c.jjtGetChild(1)).name;
        if (!"=".equals(op) && !"IN".equals(op))
          continue;
        for (int i = 0; i < c.jjtGetNumChildren(); i++)
          if (i != 1)
            ops.add((SimpleNode) c.jjtGetChild(i));
        // For IN, the variable must be the tested value, not a list item.
        if ("IN".equals(op) && !isVarAtom(ops.get(0)))
          continue;
      } else if (isBuiltIn(c, "SAMETERM") && c.jjtGetNumChildren() == 2) {
        ops.add((SimpleNode) c.jjtGetChild(0));
        ops.add((SimpleNode) c.jjtGetChild(1));
      } else
        continue;
      boolean ok = true;
      for (SimpleNode o : ops) {
        if (o.id != 73) {
          ok = false;
          break;
        }
        ASTTripleAtom a = (ASTTripleAtom) o;
        if (a.type == ASTTripleAtom.ATOM_TYPE_VAR) {
          // A conjunct with two variables restricts neither to constants.
          if (var != null) {
            ok = false;
            break;
          }
          var = a;
        } else if (a.type == ASTTripleAtom.ATOM_TYPE_URI)
          iris.add(a);
        else {
          ok = false;
          break;
        }
      }
      if (!ok || var == null || iris.isEmpty())
        continue;
      // The key is the trimmed name as written, not upper case.
      String key = var.name.trim();
      Set<ASTTripleAtom> prev = (Set<ASTTripleAtom>) smap.get(key);
      if (prev == null)
        smap.put(key, iris);
      else
        prev.retainAll(iris);
    }
  }
}
