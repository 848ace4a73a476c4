/*
 * Maps each QueryOption constant to a parsable hint token. When the parser reports one, the option
 * is recorded on the context's hint builder, and some options are then expanded into concrete SQL
 * hints. TOKENS is built once in the static initializer and is what getParsableTokens hands to the
 * base provider. parseToken records the option first and then calls postProcess on the same
 * context. postProcess builds link hints over the triple aliases T0..Tn-1 and value hints over
 * join variables. A USE_NL or USE_HASH expansion is skipped when the token tree already holds such
 * a hint naming a matching alias or variable.
 */
package oracle.spatial.rdf.server;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.rdf.server.Hint.QueryOption;
import oracle.spatial.rdf.server.Hint.SQLHint;
import oracle.spatial.rdf.server.Hint.SQLHint.Arg;
import oracle.spatial.rdf.server.parser.sparql.ParseException;

public class QueryOptionHintProvider extends HintProvider {

  /**
   * Keyed by token, valued by the QueryOption constant it stands for; wrapped unmodifiable so the
   * shared map cannot change after class initialization.
   */
  private static final Map<HintToken, Enum> TOKENS;
  
  
  static {
    Map<HintToken, Enum> map        = new HashMap<HintToken, Enum>();
    Set<String>          markerSet  = new HashSet<String>();
    
    // Names in this set get a token built with createToken; every other option gets a no-argument
    // token. Only MAX_PP_DEPTH is listed.
    markerSet.add("MAX_PP_DEPTH");
    
    for ( QueryOption qo : QueryOption.values() ) {
      HintToken tok;
      
      if ( markerSet.contains(qo.getName()) ) {
        tok = HintToken.createToken(qo.getName());
      } else {
        tok = HintToken.createNoArgToken(qo.getName());
      }
      
      map.put(tok, qo);
    }
    
    TOKENS = Collections.unmodifiableMap(map);
  }

  /**
   * Private so the instance handed out by getInstance is the only one.
   */
  private QueryOptionHintProvider() {
    
  }
  
  private static final QueryOptionHintProvider instance = 
    new QueryOptionHintProvider();
  
  public static QueryOptionHintProvider getInstance() {
    return instance;
  }
  
  /**
   * These three tokens serve both as the hint names written into generated SQL hints and as the
   * targets searched for in the existing token tree.
   */
  private static final HintToken USE_NL_TOKEN   =
    HintToken.createToken("USE_NL"); 
  
  private static final HintToken USE_HASH_TOKEN =
    HintToken.createToken("USE_HASH"); 
  
  private static final HintToken NO_INDEX_TOKEN =
    HintToken.createToken("NO_INDEX"); 
  

  @Override
  protected Map<HintToken, Enum> getParsableTokens() {
    return TOKENS;
  }
  
  /**
   * Converts the generic enum back to a QueryOption by constant name; Enum.valueOf throws
   * IllegalArgumentException for a name with no matching constant, so the type must come from
   * TOKENS.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected void parseToken(HintContext context, HintToken token, Enum type) 
    throws ParseException {
    
    QueryOption qo = QueryOption.valueOf(type.name());
    
    assert qo != null : "Invalid type, '" + type + 
                        "' for token '" + token.getValue() + "'";
    token.getValue();
    
    List<HintToken> children = token.getChildren();
    
    // A bare option is recorded alone; with children, only the first child's value is passed as
    // the option's argument and any further children are ignored.
    if ( children.isEmpty() ) {
      context.getHintBuilder().addQueryOption(qo);
    } else {
      context.getHintBuilder().addQueryOption(qo,
        children.get(0).getValue());
    }
        
    // Runs for every parsed option; options with no case in postProcess add nothing further.
    postProcess(context, qo);
  }

  /**
   * Each handled option adds its SQL hints straight to the builder; sqlHint is reused across the
   * cases and nothing is returned.
   */
  private static void postProcess(HintContext context, QueryOption qo) {
    SQLHint sqlHint = null;
    
    switch ( qo ) {
      case ALL_LINK_NL:
      case ALL_LINK_HASH:
        int numTriples = context.getSPARQLBGP().getNumTriples();
        
        // The empty set makes the search match only T-style aliases, not variables. A single
        // triple has no link join, so the hint is added only for two or more triples and only when
        // no USE_NL or USE_HASH naming a T alias was written.
        if ( !searchForLinkJoin(context.getTokenTree(), new HashSet<String>())
             && ( numTriples > 1 ) ) {
          List<Arg> args = new LinkedList<Arg>();
          
          // Aliases are numbered from zero: three triples give the arguments T0, T1 and T2 in one
          // multi-argument hint.
          for ( int i = 0; i < numTriples; ++i ) {
            args.add(Arg.createStaticArgument("T" + i));
          }
          
          switch ( qo ) {
            case ALL_LINK_NL:
              sqlHint = SQLHint.createMultiArgHint(
                USE_NL_TOKEN.getValue(), args);
              break;
            case ALL_LINK_HASH:
              sqlHint = SQLHint.createMultiArgHint(
                USE_HASH_TOKEN.getValue(), args);
              break;
          }
          
          context.getHintBuilder().addSQLHint(sqlHint);
        }
        
        break;
      case ALL_LOCAL_VALUE_NL:
      case ALL_LOCAL_VALUE_HASH:
        Set<String> valueJoinVars = getValueJoinVariables(context);
        
        // Here the search also matches "?name" children whose upper-cased name is in
        // valueJoinVars; with no value-join variables there is nothing to hint.
        if ( !searchForValueJoin(context.getTokenTree(), valueJoinVars)
             && !valueJoinVars.isEmpty() ) {
          List<Arg> args = new LinkedList<Arg>();
          
          // Iteration follows HashSet order, so the argument order in the hint is not fixed.
          for ( String varName : valueJoinVars ) {
            args.add(Arg.createVariableArgument(varName));
          }
          
          switch ( qo ) {
            case ALL_LOCAL_VALUE_NL:
              sqlHint =
                SQLHint.createMultiArgHint(USE_NL_TOKEN.getValue(), args);
              break;
            case ALL_LOCAL_VALUE_HASH:
              sqlHint =
                SQLHint.createMultiArgHint(USE_HASH_TOKEN.getValue(), args);
              break;
          }
          
          context.getHintBuilder().addSQLHint(sqlHint);
        }
        
        break;
      case NO_LINK_INDEX:
        numTriples = context.getSPARQLBGP().getNumTriples();
        
        // A count of zero or less adds nothing.
        if ( numTriples < 1 ) {
          break;
        }
        
        // Unlike the ALL_LINK cases, one single-argument NO_INDEX hint is added per alias, with no
        // search of the token tree and even for a single triple.
        for ( int i = 0; i < numTriples; ++i ) {
          sqlHint = SQLHint.createSingleArgHint(NO_INDEX_TOKEN.getValue(),
            Arg.createStaticArgument("T" + i), false);
          context.getHintBuilder().addSQLHint(sqlHint);
        }
        
        break;
      case NO_VALUE_INDEX:
        // One NO_INDEX hint per value-join variable, again without searching the token tree.
        valueJoinVars = getValueJoinVariables(context);
        
        if ( valueJoinVars.isEmpty() ) {
          break;
        }
        
        List<Arg> args = new LinkedList<Arg>();
        
        for ( String varName : valueJoinVars ) {
          sqlHint = SQLHint.createSingleArgHint(NO_INDEX_TOKEN.getValue(),
            Arg.createVariableArgument(varName), false);
          context.getHintBuilder().addSQLHint(sqlHint);
        }
        break;
    }
  }
  
  /**
   * True when searchTree reports a USE_NL or USE_HASH token whose no-argument children include an
   * alias such as T2 or t-1; the given set becomes the comparator's variable set.
   */
  private static boolean searchForLinkJoin(List<HintToken> tokens, 
                           Set<String> emptyBucket) {
    
    RegexTokenComparator comp = 
      new RegexTokenComparator(
        RegexTokenComparator.T_ALIAS_PATTERN, emptyBucket);
    
    return searchTree(USE_NL_TOKEN, tokens, comp) ||
           searchTree(USE_HASH_TOKEN, tokens, comp);
  }
  
  /**
   * Same search as searchForLinkJoin, but with V-style aliases such as V0, plus "?name" children
   * whose upper-cased name is in the given set.
   */
  private static boolean searchForValueJoin(List<HintToken> tokens, 
                           Set<String> emptyBucket) {
    
    RegexTokenComparator comp = 
      new RegexTokenComparator(
        RegexTokenComparator.V_ALIAS_PATTERN, emptyBucket);
    
    return searchTree(USE_NL_TOKEN, tokens, comp) ||
           searchTree(USE_HASH_TOKEN, tokens, comp);
  }
  
  /**
   * Returns the BGP variables, in their original case, whose upper-cased name occurs among the
   * projected variables or any filter's join variables. Example: projected {X}, filter join vars
   * {Y}, BGP vars {x, z} gives {x}.
   */
  private static Set<String> getValueJoinVariables(HintContext context) {
    SPARQLBGP     bgp         = context.getSPARQLBGP();
    Set<String>   varBucket   = new HashSet<String>();
    Set<String>   joinVars    = new HashSet<String>();
    
  	/**
  	 * If the projection variable needs to be in the joins for the bind,
  	 * it needs to be a value join
  	 */
    joinVars.addAll(bgp.getProjectVars());
    
    /**
     * If filter variable needs to be in the joins for the filter,
     * it needs to be a value join
     */
    for ( Filter f : bgp.getFilters() ) {
      joinVars.addAll(f.getfJoinVars());
    }
    
    /**
     * If the BGP variable is in the joins due to filters or projections,
     * it needs to be a value join
     */
    for ( String name : bgp.getBGPVars() ) {
      if ( joinVars.contains(name.toUpperCase()) ) {
        varBucket.add(name);
      }
    }
    
    return varBucket;
  }
  
  /**
   * Serves only as a match test: compare returns 0 for a match and -1 otherwise, never a positive
   * value, so it defines no ordering.
   */
  private static final class RegexTokenComparator
    implements Comparator<HintToken> {
    
    private final Pattern                     regex;
    private final Set<String>                 vars;
    
    /**
     * Case-insensitive and whole-string: "T0", "t12" and "T-3" match, while "T" and "TX1" do not.
     */
    public static final Pattern               T_ALIAS_PATTERN =
      Pattern.compile("^t-?[0-9]+$", Pattern.CASE_INSENSITIVE);
    public static final Pattern               V_ALIAS_PATTERN =
      Pattern.compile("^v-?[0-9]+$", Pattern.CASE_INSENSITIVE);
    
    /**
     * Captures the name after a leading question mark, e.g. "?x" gives "x"; any whitespace in the
     * value prevents a match.
     */
    private static final Pattern              VAR_PATTERN =
      Pattern.compile("^\\?(\\S+)$");
    
    public RegexTokenComparator(Pattern regex, Set<String> vars) {
      this.regex  = regex;
      this.vars   = vars;
    }
     
    @Override
    public int compare(HintToken arg0, HintToken arg1) {
      String      value0  = arg0.getValue();
      String      value1  = arg1.getValue();
      
      // Hint names are compared ignoring case, so use_nl and USE_NL count as the same hint.
      if ( !value0.equalsIgnoreCase(value1) ) { 
        return -1;
      }
      
      // Two bare tokens carry no alias or variable, so nothing can match.
      if ( arg0.getChildren().isEmpty() && arg1.getChildren().isEmpty() ) {
        return -1;
      }
      
      if ( !arg0.getChildren().isEmpty() && !arg1.getChildren().isEmpty() ) {
        /**
         * This will never match if there are child nodes.
         */
        return -1;
      }
      
      /**
       * Find arbitrary table alias and match them
       */
      List<HintToken> children = arg0.getChildren();
      
      // Exactly one side has children at this point; scan that side, whichever argument it is.
      if ( children.isEmpty() ) {
        children = arg1.getChildren();
      }
      
      for ( HintToken tok : children ) {
        // Only NO_ARG children are checked; children of other types are skipped.
        if ( tok.getType() != HintToken.Type.NO_ARG ) {
          /**
           * Not interested.
           */
          continue;
        }
        
        String tokVal = tok.getValue();
        
        if ( regex.matcher(tokVal).matches() ) {
          return 0;
        }
        
        Matcher match = VAR_PATTERN.matcher(tokVal);
        
        if ( !match.matches() ) {
          continue;
        }
        
        // The captured name is upper-cased before lookup, so only upper-case entries in vars can
        // match.
        if ( vars.contains(match.group(1).toUpperCase()) ) {
          return 0;
        }
      }
      
      // No child matched the alias pattern or a listed variable.
      return -1;
    }
  }
  
}
