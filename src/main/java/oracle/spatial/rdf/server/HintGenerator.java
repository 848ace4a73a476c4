package oracle.spatial.rdf.server;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The interface used by the SPARQL parser to generate hints in the target
 * SQL. This interface only performs hint validation and generation. It should
 * never interact directly with database connections, perform any validation
 * that is external to the set of strings passed by the parser,
 * or execute complex code. In other words, it is a convenient indirect
 * interface.
 */
public interface HintGenerator {

   public static final String BGP_JOIN_KEYWORD = "BGP_JOIN";
   public static final String AJ_KEYWORD = "ANTI_JOIN";
   public static final String HASH_KEYWORD = "USE_HASH";
   public static final String NL_KEYWORD = "USE_NL";

   public static final int UNSELECTIVE = 0;
   public static final int SELECTIVE = 1;
   
   /**
    * Matches a question mark followed by letters, digits or underscores, case-insensitively, e.g.
    * ?p1.
    */
   public static final String VAR_REGEX = "\\?([A-Z]|[0-9]|_)+";
   public static final Pattern VAR_REGEX_PATTERN = 
         Pattern.compile(VAR_REGEX, Pattern.CASE_INSENSITIVE);
   /**
    * Matches a leading space, the keyword, optional spaces and one parenthesised group that
    * contains no closing parenthesis, so nested parentheses are not supported.
    */
   public static final String JOIN_HINT_REGEX = " " + BGP_JOIN_KEYWORD + " *\\([^\\)]*\\)";
   public static final Pattern JOIN_HINT_REGEX_PATTERN = 
         Pattern.compile(JOIN_HINT_REGEX, Pattern.CASE_INSENSITIVE);
   public static final String AJ_HINT_REGEX = " " + AJ_KEYWORD + " *\\([^\\)]*\\)";
   public static final Pattern AJ_HINT_REGEX_PATTERN = 
         Pattern.compile(AJ_HINT_REGEX, Pattern.CASE_INSENSITIVE);
   /**
    * Matches a USE_HASH or USE_NL hint whose argument list mentions an alias of the form T
    * followed by digits; the closing part after the digits is unconstrained.
    */
   public static final String LINK_JOIN_REGEX =
         "([^\\s]*\\s)*(" + HASH_KEYWORD + "|" + NL_KEYWORD + ")\\s*\\(" +
         "[^\\)]*T[0-9]+.*";
   public static final Pattern LINK_JOIN_REGEX_PATTERN = 
         Pattern.compile(LINK_JOIN_REGEX, Pattern.CASE_INSENSITIVE);
   /**
    * Same shape as the link pattern, but matching aliases of the form V followed by digits.
    */
   public static final String VALUE_JOIN_REGEX = 
         "([^\\s]*\\s)*(" + HASH_KEYWORD + "|" + NL_KEYWORD + ")\\s*\\(" +
         "[^\\)]*V[0-9]+.*";
   public static final Pattern VALUE_JOIN_REGEX_PATTERN = 
         Pattern.compile(VALUE_JOIN_REGEX, Pattern.CASE_INSENSITIVE);

   /**
    * Names of the query options that set the join method for all link joins at once.
    */
   public static final String[] LINK_JOIN_HINTS = new String[]{
      Hint.QueryOption.ALL_LINK_NL.getName(),
      Hint.QueryOption.ALL_LINK_HASH.getName(),
   };

   /**
    * Names of the query options that choose join method or index use for MVP, SVP and SPM tables.
    */
   public static final String[] SPM_JOIN_HINTS = new String[]{
      Hint.QueryOption.ALL_MVP_HASH.getName(),
      Hint.QueryOption.ALL_MVP_NL.getName(),
      Hint.QueryOption.ALL_SVP_HASH.getName(),
      Hint.QueryOption.ALL_SVP_NL.getName(),
      Hint.QueryOption.ALL_SPM_HASH.getName(),
      Hint.QueryOption.ALL_SPM_NL.getName(),
      Hint.QueryOption.NO_MVP_INDEX.getName(),
      Hint.QueryOption.NO_SVP_INDEX.getName(),
      Hint.QueryOption.NO_SPM_INDEX.getName(),
   };

   /**
    * Names of the query options that choose hash or nested-loop joins against values, for local
    * and nonlocal values.
    */
   public static final String[] VALUE_JOIN_HINTS = new String[]{
      Hint.QueryOption.ALL_LOCAL_VALUE_HASH.getName(),
      Hint.QueryOption.ALL_LOCAL_VALUE_NL.getName(),
      Hint.QueryOption.ALL_NONLOCAL_VALUE_HASH.getName(),
      Hint.QueryOption.ALL_NONLOCAL_VALUE_NL.getName(),
   };

   /**
    * This call provides access to the user hint. This string is provided
    * as the raw SQL text, and, as such, is not escaped in any sort of way.
    * If the hint is null, it should not be considered
    * valid.  If the hint is empty, then the user did not set it and there
    * should be no optimizer-related hints generated.
    * @param hint a vaguely formatted query hint
    */
   public void setUserHint(String hint);

   /**
    * Petty simple. Tells the hint engine that the variable represented
    * by var is associated with the alias alias.
    */
   public void addVarAlias(String var, String alias);

   /**
    * Provides the query BGP (Basic Graph Pattern). This method should be called
    * once, immediately after engine is created.
    * @param bgp basic graph pattern
    */
   public void setSPARQLBGP(SPARQLBGP bgp);

   /**
    * Informs the Hint Generator of the available nonreifed quad tables.
    * The callee should not modify the actual data structures: they are not
    * copied for the sake of speed. The callee can make use of this
    * information to generate query options such as ALL_MVP_HASH. 
    * 
    * The last two parameters hold the actual constants that appear as predicate
    * in the BGP. They can be used to decide on query strategies. 
    * @param mvpTables MVP (multi-valued predicate) tables that contain at 
    * least one instance of the predicate
    * @param svpTables SVP (single-valued predicate) tables that contain at 
    * least one instance of the predicate
    * @param predSet the names of all SPM (SVP+MVP) tables
    * @param mvpPredicateConstants Predicate constatnts in the query that refer to MVP tables.
    * @param svpPredicateConstants Predicate constatnts in the query that refer to SVP tables.
    */
   public void setSPMInfo(Set<String> mvpTables, 
          				  Set<String> svpTables,
          				  Set<String> predSet,
          				  Set<String> mvpPredicateConstants,
          				  Set<String> svpPredicateConstants);

   /**
    * Generate a SQL Hint representation of this hint.
    */
   public String generateHint(); 

   /**
    * Generate the SQL join hints for the given left and right sides.
    */
   public String generateJoinHint(String leftVars, String rightVars);

   /**
    * Generate the SQL anti-join hints.
    */
   public String generateAntiJoinHint();

   /**
    * Generates the hints for the join between the given value tables and
    * the alias, as selected by the query options of the hint.
    * 
    * This method should be called
    * by the translator each time a BIND alias is to be joined to 
    * values list using BIND.
    * @param vals the value tables 
    * @param alias alias
    */
   public String generateValueJoinHint(Collection<String> vals, String alias);

   /**
    * Some common query options are used to trigger BGP pushdown, so we need
    * some way to determine if BGP pushdown is specified.
    */
   public boolean specifiesBGPPushDown();

   /**
    * Variables referenced by Hint.
    * 
    * @return set of hint variables (e.g. "?p1"); this set is write-safe
    */
   public Set<String> getHintVars();

   /**
    * Query Options map.
    */
   public Map<Hint.QueryOption, String> getQueryOptions();

   /**
    * Gets a mapping from hint-related table aliases to table and join ordering.
    * In the Hint Engine Adapter, this method returns the entire transorder hint
    * map. The code that uses the results takes it from there.
    */
   public Map<String, Integer> getTransOrderMap();
}
