package oracle.spatial.rdf.server;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.rdf.server.Hint.AntiJoinHint;
import oracle.spatial.rdf.server.Hint.JoinHint;
import oracle.spatial.rdf.server.Hint.QueryOption;
import oracle.spatial.rdf.server.Hint.SQLHint;
import oracle.spatial.rdf.server.Hint.SQLHint.Arg;
import oracle.spatial.rdf.server.HintProvider.HintBuilder;
import oracle.spatial.rdf.server.HintProvider.HintToken;
import oracle.spatial.rdf.server.parser.sparql.ParseException;

/**
 * Adapts a HintEngine to the simple HintGenerator API used by the SPARQL
 * translator. Problems raised by the engine while generating a hint are
 * reported and replaced by an empty hint.
 */
public class HintEngineAdapter implements HintGenerator {

   // hint formatting specifics
   private static final String HINT_FORMAT = "/*+ %s */ ";
   private static final String LEADING_HINT = "LEADING";
   private static final String NO_INDEX_HINT = "NO_INDEX";
   private static final String EMPTY_HINT = "";

   // patterns
   private static final Pattern TABLE_ALIAS_PATTERN = 
         Pattern.compile("t(-?[0-9]+)", Pattern.CASE_INSENSITIVE);

   // engine used only to extract query options
   private static final HintEngine QUERY_OPTION_ENGINE = new HintEngine(
         QueryOptionHintProvider.getInstance(),
         BGPJoinHintProvider.getInstance(),
         AntiJoinHintProvider.getInstance()
         );

   private static enum State {
		  /**
		   * The adapter is in the reset state. The engine and mappings are
		   * empty,  but the information (e.g. user hint) could be set at any
		   * time. The hint is empty but is not representative of the updated
		   * state of the translation/hint process.
		   */
		  RESET,
		  /**
		   * The adapter has been initialized at some point, but is not ready to
		   * generate hints yet. The hint should
		   * still be considered empty, as the user hint may still be null.
		   */
		  PENDING,
		  /**
		   * The adapter has all the information needed to generate hints. 
		   * The hint is not currently in sync with the 
		   * current state of the engine and the user hint, so a call to 
		   * {@link #generateHint()} or any hint related methods should
		   * cause it to be generated. Calls to {@link #generateHint()}
		   * should get the ball rolling.
		   */
		  READY,
		  /**
		   * The Hint Engine adapter has generated the internal hint and
		   * it can be accessed.
		   */
		  GENERATED
   };

   private final HintEngine engine;
   private final Map<SQLHint.Arg, String> mappings;   
   private State state;
   private String userHint;
   private SPARQLBGP bgp;
   private SQLGenContext ctx;
   
   private Map<Hint.QueryOption, String> queryOptions;
   
   Hint hint;

   /**
    * 
    * @param engine hint engine
    */
   public HintEngineAdapter(HintEngine engine, SQLGenContext ctx) {
      this.engine = engine;
      this.userHint = null;
      this.mappings = new HashMap<SQLHint.Arg, String>();
      this.bgp = null;
      this.hint = null;
      this.ctx = ctx;
      if(ctx == null)
         throw new IllegalArgumentException("SQL Generation Context may not be null");
      this.state = State.RESET;
      this.queryOptions = null;
      assert(checkRep()) : "CheckRep failed (you should never see this)";
   }

   private boolean checkRep() {
      assert(engine != null) : "HintEngineAdapter has a null engine";
      assert(mappings != null) : "HintEngineAdapter has null mappings";
      assert(ctx != null) : "HintEngineAdapter has null SQLGenContext";      
      switch(this.state){
      case RESET:
         assert(userHint == null) : 
         "HintEngineAdapter has non-null hint in the RESET state: " 
               + userHint;
         assert(mappings.isEmpty()) :
            "HintEngineAdapter has non-empty mappings: " + mappings;
         assert(bgp == null) : 
            "HintEngineAdapter has non-null BGP in the RESET state: " + bgp;
         assert(hint == null) :
            "HintEngineAdapter has non-null hint in the RESET state: " + hint;
         assert(queryOptions == null) :
            "HintEngineAdapter has non-null query options in RESET state.";
         break;
      case PENDING:
         assert(userHint != null || mappings.size() > 0 || bgp != null) :
            "HintEngineAdapter appears to be in RESET state but is currently" +
            " in PENDING state";
         assert(hint == null) :
            "HintEngineAdapter has non-null hint in the PENDING state: " 
               + hint;
         break;
      case READY:
         assert(userHint != null) : 
            "HintEngineAdapater has null hint in READY state.";
         assert(bgp != null) :
            "HintEngineAdapter has null BGP in READY state.";
         assert(hint == null) :
            "HintEngineAdapter has non-null hint in the READY state: " + hint;
         break;
      case GENERATED:
         assert(hint != null) : 
            "HintEngineAdapter has null hint in the GENERATED state.";
         assert(queryOptions != null) :
            "HintEngineAdapter has null query options in RESET state.";
         break;
      default:
         assert(false) : "HintEngineAdapter has unknown state, " + state;
      }
      return(true);
   }

   private static String escapeHintString(String hintString) {
      return(String.format(HINT_FORMAT, hintString));
   }

   private void checkAccess() {
      String hint = this.userHint;
      // A GENERATED adapter matches no case and keeps its current hint; it is regenerated only
      // after a new user hint or BGP moves the state back to READY.
      switch(this.state){
      case PENDING:
      case RESET:
         System.err.printf("[%5s] %7s: %s\n", "hint", "warning", 
               "attempting to access hint information before user hint " +
                       "string has been set.  Returning empty values. You " +
                       "may see this image if the SPARQL query contains a UNION.");  
         hint = EMPTY_HINT;  
      // RESET and PENDING fall through on purpose: after the warning they share the generation
      // path with READY, so every hint method reaches the GENERATED state even without a user hint
      // or BGP.
      case READY:
         try{
            // The engine always receives the local copy, so when the state was RESET or PENDING
            // generation runs with an empty user hint while the stored user hint keeps its value,
            // possibly null.
            this.hint = this.engine.generateHint(bgp, ctx, hint, true);
         }
         catch(ParseException e){
            System.err.printf("[%5s] %7s: %s\n", "hint", "error", 
                  String.format(
                  "problem occured while generating hint for user hint " +
                  "'%s':\n\t%s", this.userHint, e.getMessage()));
            e.printStackTrace();
            // A parse failure yields an empty hint rather than propagating, so translation
            // continues with no optimizer hints.
            this.hint = new HintBuilder().toHint();
         }
         this.queryOptions = this.hint.getQueryOptionsMap();
         this.state = State.GENERATED;
         break;
      }
      assert(checkRep()) : "failed";
   }

   /**
    * Note that setting the user hint before any other method is optional.
    * If the user hint is never set, it is assumed to be empty.  
    */
   public void setUserHint(String userHint) {
      
      if(userHint != null && userHint.equals(this.userHint))
         return;
      
      // by consolidating everything into "", we can assume that
      // any operation that is being performed with a null hint
      // will work with ""
      if(userHint == null && this.userHint == "")
         return;
      else if(userHint == null)
         this.userHint = "";
      else
         this.userHint = userHint;
      switch(this.state){
      case RESET:
         this.state = State.PENDING;
         break;
      case PENDING:
         // if we have a BGP, we are ready
         if(this.bgp != null)
            this.state = State.READY;
         // otherwise, don't freak out
         break;
      case READY:
      case GENERATED:
         // A new user hint makes the generated hint stale; clearing it keeps the READY invariant
         // that the hint is null.
         this.hint = null;
         this.state = State.READY;
         break;
      }
      // Query options are derived from the user hint, so any change discards the cached map and
      // getQueryOptions recomputes it.
      this.queryOptions = null;
      assert(checkRep()) : "failed";
   }

   public void addVarAlias(String var, String alias) {
      this.mappings.put(SQLHint.Arg.createVariableArgument(var), alias);
      // Alias mappings are read when SQL text is produced, not when the hint is generated, so
      // adding one never invalidates a generated hint; each state except RESET keeps its value.
      switch(this.state){
      case RESET:
         // we need regenerate the hint with the alias map,
         // but we don't need to regenerate the internal hint
      case PENDING:
         // again, no issue. we need the BGP and user hints
         // but the data mappings come without order
         this.state = State.PENDING;
         break;
      case READY:
         // we need to make sure that we don't regenerate the 
         // hint and that we force a call to generateHint to invalidate
         // the SQL hint
         this.state = State.READY;
         break;
      case GENERATED:
         // we need regenerate the hint with the alias map,
         // but we don't need to regenerate the internal hint
         this.state = State.GENERATED;
         break;
      }
      assert(checkRep()) : "failed"; 
   }

   public void setSPARQLBGP(SPARQLBGP bgp) {
      if(bgp == null)
         return;
      else if(bgp.equals(this.bgp))
         return;
      
      this.bgp = bgp;
      switch(this.state){
      case RESET:
         this.state = State.PENDING;
         break;
      case PENDING:
         if(this.userHint != null)
            this.state = State.READY;
         break;
      case READY:
      case GENERATED:
         // A different BGP invalidates any generated hint; an equal or null BGP is ignored so the
         // state is not disturbed.
         this.hint = null;
         this.state = State.READY;
         break;
      }
      
      assert(checkRep()) : "failed";
   }
   
   public void setSPMInfo(Set<String> predMvp, Set<String> predSingle, Set<String> predSpm, Set<String> mvpPredicateConstants, Set<String> svpPredicateConstants) {
	  //do nothing. no spms
      return;
   }
   
   
   /**
    * This implementation invokes checkAccess to ensure that the hint has been
    * properly generated -- checkAccess looks at the state of the class when
    * deciding what code path to take. It will then take the hint and generate
    * a SQL String. Before returning the hint, it wraps it in the SQL hint
    * comment. In this case, we simply add on a prefix and suffix to the hint
    * and return.
    */
   public String generateHint(){
      this.checkAccess();
      StringBuilder sb = new StringBuilder();
      // in the case where check access may not have
      // generated a hint
      if(this.state != State.GENERATED)
         return sb.toString();
      
      for(SQLHint sqlHint : this.hint.getSQLHints()){
         // With no BGP, arguments cannot be checked against the triple count and are passed
         // through unfiltered.
         if(this.bgp != null){
            sqlHint = removeBadArguments(sqlHint, this.mappings, this.bgp);

            // A hint whose arguments were all invalid is dropped entirely rather than emitted with
            // an empty argument list.
            if(sqlHint == null)
               continue;
         }
         if(sb.length() > 0)
            sb.append(" ");
         sb.append(sqlHint.toSQLString(this.mappings));
      }
      if(sb.length() == 0)
         return sb.toString();

      String hint = escapeHintString(sb.toString());

      return(hint);
   }

   /**
    * Calls to this method assume that the hints of the JoinHint type
    * associated with the current hint are designed for use as join
    * hints within the query block. This should be the case for most
    * situations.
    */
   public String generateJoinHint(String left, String right){
      this.checkAccess();
      StringBuilder sb = new StringBuilder();
      // in the case where check access may not have
      // generated a hint
      if(this.state != State.GENERATED)
         return sb.toString();
      for(JoinHint joinHint : this.hint.getBGPJoinHints()){
         if(sb.length() > 0)
            sb.append(" ");
         sb.append(joinHint.toSQLString(left, right));
      }
      
      if(sb.length() == 0)
         return(sb.toString());
      
      String hint = escapeHintString(sb.toString());
      return(hint);
   }

   /**
    * Just like {@link #generateJoinHint(String, String)}, this
    * depends upon the join hints being useful in the context of the
    * query block. This will be almost certainly untrue when any
    * use of anti-join hints is mixed with unions.
    */
   public String generateAntiJoinHint(){
      this.checkAccess();
      StringBuilder sb = new StringBuilder();
      // in the case where check access may not have
      // generated a hint
      if(this.state != State.GENERATED)
         return sb.toString();
      for(AntiJoinHint joinHint : this.hint.getAntiJoinHints()){
         if(sb.length() > 0)
            sb.append(" ");
         sb.append(joinHint.toSQLString());
      }
      if(sb.length() == 0)
         return(sb.toString());
      
      String hint = escapeHintString(sb.toString());
      return(hint);
   }

   /**
    * Generates the hints for the join between the values list and the
    * specified alias, as selected by the query options of the hint:
    * nested loops or hash joins on the values, a LEADING and no merge
    * hint on the alias, or no index hints on each value.
    */
   public String generateValueJoinHint(Collection<String> vals, String alias){
      this.checkAccess();
      StringBuilder sb = new StringBuilder();
      // in the case where check access may not have
      // generated a hint
      if(this.state != State.GENERATED)
         return sb.toString();
      Set<QueryOption> qos = this.hint.getQueryOptions();
      // build the values into static arguments for ease of use
      List<SQLHint.Arg> args = new LinkedList<SQLHint.Arg>();
      // Each value becomes a static argument so it is written as is, without alias lookup.
      for(String val : vals)
         args.add(SQLHint.Arg.createStaticArgument(val));
      Arg talias = Arg.createStaticArgument(alias);
      for(QueryOption option : qos){
         SQLHint h = null;
         switch(option){
         case ALL_NONLOCAL_VALUE_NL:
            h = SQLHint.createMultiArgHint(JoinHint.USE_NL.getName(), args);
            // the values could have gotten scared away
            if(!args.isEmpty())
               sb.append(h.toSQLString());
            break;            
         case ALL_NONLOCAL_VALUE_HASH:
            h = SQLHint.createMultiArgHint(JoinHint.USE_HASH.getName(), args);
            // the values could have gotten scared away
            if(!args.isEmpty())
               sb.append(h.toSQLString());
            break;
         case ALL_NONLOCAL_VALUE_NO_MERGE:
            sb.append(
                  SQLHint.createSingleArgHint(LEADING_HINT, talias, false)
                  .toSQLString());
            sb.append(
                  SQLHint.createSingleArgHint(
                        JoinHint.NO_MERGE.getName(), talias, false)
                        .toSQLString());
            break;
         case NO_NL_VALUE_INDEX:
            // One NO_INDEX hint per value, e.g. values v1 and v2 give NO_INDEX(v1) NO_INDEX(v2).
            for(Arg ialias : args){
               sb.append(
                     SQLHint.createSingleArgHint(NO_INDEX_HINT, ialias, false)
                     .toSQLString());
            }
            break;
         }
      }
      if(sb.length() == 0)
         return(sb.toString());
      String hint = escapeHintString(sb.toString());
      return(hint);
  }

   /**
    * This method looks at the query options supported by this
    * implementation of the HintGenerator interface and figures
    * out if the BGP_PUSH_DOWN option has been specified.
    */
   public boolean specifiesBGPPushDown(){
      return(this.getQueryOptions().containsKey(Hint.QueryOption.BGP_PUSH_DOWN));
   }
   /**
    * Gets the list of variables referenced by this hint.
    * If the hint is null, no hint is set or the generator had already
    * been reset, we notify the caller empty handed.
    */
   public Set<String> getHintVars(){
      Set<String> vars = new HashSet<String>();
      // Retrieve variable names from the hint string, if any.
      if (this.userHint == null)
          return vars;


      // Any parse failure yields an empty set, so callers never see an exception for a malformed
      // user hint.
      List<HintToken> htokens = new LinkedList<HintToken>();
      try{
         htokens = HintEngine.parseText(this.userHint);
      }
      catch(Exception e){
         return(vars);
      }
      // Breadth-first walk over the token tree; only leaf tokens are tested against the variable
      // pattern.
      Queue<HintToken> Q = new LinkedList<HintToken>(htokens);
      while(!Q.isEmpty()){
         HintProvider.HintToken ht = Q.remove();
         // we only care about variables, not tables
         if(!ht.getChildren().isEmpty()){
            Q.addAll(ht.getChildren());
            continue;
         }
         if(GeneralSQLHintProvider.VARIABLE_PATTERN.matcher(ht.getValue()).matches())
            vars.add(ht.getValue());
      }
      return(vars);
   }

   /**
    * Gets the query options specified by the user hint. If they have not
    * been computed yet, they are generated with the query option engine
    * and kept until the user hint changes.
    */
   public Map<Hint.QueryOption, String> getQueryOptions(){
      // Computed with a separate engine that needs only the user hint and BGP, so this works
      // without triggering full hint generation.
      if(queryOptions != null)
         return(queryOptions);
      // case where hint is null, we need
      // to return an empty map
      if(this.userHint == null)
         return(new HashMap<Hint.QueryOption, String>());
      Hint hint = null;
      try{
         // The BGP may still be null here; it is passed through unchecked.
         hint = QUERY_OPTION_ENGINE.generateHint(bgp, this.ctx, this.userHint, true);
      }
      catch(ParseException e){
         System.err.printf("[%5s] %7s: %s\n", "hint", "error", 
               String.format(
               "problem occured while generating query option hint for user hint " +
               "'%s':\n\t%s", this.userHint, e.getMessage()));
         e.printStackTrace();
         hint = new HintBuilder().toHint();
      }
      this.queryOptions = hint.getQueryOptionsMap();
      return(queryOptions);
   }

   /**
    * The LEADING hint arguments are traversed and placed into the 
    * map, using the mapped alias if the argument is a variable key in
    * the mappings map. Otherwise, the static argument value is added.
    * Each argument is mapped to its 1-based position in the LEADING hint.
    * An empty map is returned when there is no LEADING hint or the
    * NO_OPT_TRANS_FOR_LEADING option is set.
    */
   public Map<String, Integer> getTransOrderMap() {
      // Keys are upper-cased and compared case-insensitively, so lookups with any casing of an
      // alias find the same position.
      Map<String, Integer> transOrderMap = 
         new TreeMap<String, Integer>(CaseInsensitiveComparator.getInstance());

      this.checkAccess();
      // in the case where check access may not have
      // generated a hint
      if(this.state != State.GENERATED)
         return transOrderMap;
      Set<SQLHint> sqlHints = this.hint.getSQLHints();
   
      // if the caller said that we should not be optimizing for the LEADING hint
      // (i.e. LQP hint), we will return an empty map.
      if (this.hint.getQueryOptions().contains(QueryOption.NO_OPT_TRANS_FOR_LEADING))
         return transOrderMap;

      // extract LEADING hint
      SQLHint leadingHint = null;
      for (SQLHint sqlHint : sqlHints) 
         if (sqlHint.getName().equalsIgnoreCase("LEADING")) {
            leadingHint = sqlHint;
            break;
         }
   
      // return empty map if no LEADING hint
      if (leadingHint == null)
         return transOrderMap;

      // extract hint arguments
      List<SQLHint.Arg> hintArgs = leadingHint.getArguments();
      int idx = 1;
      for(SQLHint.Arg arg : hintArgs) {
         String argValue = null;
         // Variables without a mapping fall back to their raw text, e.g. LEADING(?x t0) with ?x
         // mapped to T3 gives {T3=1, T0=2}.
         if(arg.isVariable() && this.mappings.containsKey(arg))
            argValue = this.mappings.get(arg);
         else
            argValue = arg.getValue();
         // A repeated argument keeps only its last position because put overwrites.
         transOrderMap.put(argValue.toUpperCase(), idx++);
      }
      return transOrderMap;
   }

   /**
    * Reset all state from this hint generator.
    */
   public void reset() {
      this.userHint = null;
      this.bgp = null;
      this.mappings.clear();
      this.hint = null;
      this.queryOptions = null;
      this.state = State.RESET;
      // note that the engine may still have
      // state, but that shouldn't matter
      // since we can't make use of it anyway
      assert(checkRep()) : "failed";
   }

   private static SQLHint removeBadArguments(SQLHint hint,
                                             Map<SQLHint.Arg, String> mappings,
                                             SPARQLBGP bgp) {
      boolean valid;
      int numTriples = bgp.getNumTriples();

      List<SQLHint.Arg> args = new LinkedList<SQLHint.Arg>();
      for(SQLHint.Arg arg : hint.getArguments()) {
         valid = true;
         String origin = null;
         Matcher ma = TABLE_ALIAS_PATTERN.matcher(arg.getValue());

         if(mappings != null && mappings.containsKey(arg)) {
            origin = mappings.get(arg);
         }

         // Static aliases like t2 are kept only when their number indexes an existing triple: with
         // 3 triples t0 to t2 pass, t3 and t-1 are removed.
         if(arg.isStatic() && ma.matches()) {
            try {
               int i = Integer.parseInt(ma.group(1));
               if(i >= numTriples || i < 0)
                  valid = false;
            } catch(Exception e) {
               System.err.printf("[%5s] %7s: %s\n", "hint", "error", 
                     "unexpected table alias format " + arg.getValue());
            }
         } else if(arg.isVariable() && origin == null) {
            valid = false;
         }

         if(valid)
            args.add(arg);
      }

      // The unchanged hint object is returned when nothing was removed.
      if(args.size() == hint.getArguments().size())
         return hint;

      if(args.isEmpty())
         return null;

      return SQLHint.createMultiArgHint(hint.getName(), args);
   }

   private static final class CaseInsensitiveComparator implements Comparator<String> {
      private static final CaseInsensitiveComparator INSTANCE = 
            new CaseInsensitiveComparator();

      public static CaseInsensitiveComparator getInstance() {
         return(INSTANCE);
      }

      public int compare(String s1, String s2) {
         if (s1 == s2)
            return 0;

         // Null sorts before every non-null string, so the tree map can order a null key.
         if (s1 == null)
            return -1;

         if (s2 == null)
            return 1;

         return s1.toLowerCase().compareTo(s2.toLowerCase());        
      }
   }
}
