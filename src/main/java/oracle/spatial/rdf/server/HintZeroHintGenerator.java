/*
 * Turns a user hint of the form HINT0={...} into SQL optimizer hint text for the SQL built from a
 * SPARQL basic graph pattern. Callers register variable-to-alias mappings, the BGP and optional
 * per-table alias sets, then call generateHint. generateHint makes two passes over the brace
 * content. The first pass records option flags in queryFlags and adds GET_CANON_VALUE and
 * EXACT_VIA_FUNCTION variables to ctx.varMap; the second builds the main hint in hintStr,
 * translating ?variables to aliases and expanding shortcut options. Join and anti-join sections
 * are cut out of the content by extractAndPadHint0 and turned into per-join hints on demand, and
 * queryFlags and hint0leadPosMap are handed to callers as live maps.
 */
package oracle.spatial.rdf.server;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HintGenerator implementation that parses and emits SQL hint
 * syntax.  One SQL hint is emitted, which specifies 1 join 
 * hint and 1 anti join hint.  If joins and anti joins other
 * than those specified by the hints should happen, then they 
 * are implemented using the default algorithms.
 * 
 */
public class HintZeroHintGenerator implements HintGenerator {
    
    /**
     * Hint name written by generateValueJoinHint and the NO_VALUE_INDEX shortcut, each time in the
     * form NO_INDEX(alias).
     */
    private static final String NO_INDEX_HINT  = "NO_INDEX";
    
    /**
     * Only used in the first pass, to add variable names to ctx.varMap.alwaysCanonNames and
     * ctx.varMap.funcExactNames.
     */
    SQLGenContext ctx;
    
    /**
     * Guards the detailed QueryUtils.log calls; the constructor sets it to false and nothing in
     * this class changes it.
     */
    boolean m_bLog;
    
    /**
     * Set to true by the first pass of buildHint once non-empty HINT0 content has been found.
     */
    boolean hint0present;
    
    /**
     * Null until setUserHint is called; afterwards it always has the form HINT0={...}, which every
     * parsing method feeds through extractAndPadHint0.
     */
    String userHint;
    
     // alias generation hint
    StringBuffer hintStr;
    
    // map of leading aliases to their positions.
    Map<String, Integer> hint0leadPosMap;
    
    /**
     * Keys are upper-cased SPARQL variable names without the leading '?', and values are
     * upper-cased SQL aliases. Filled by addVarAlias and read to translate ?var items and to list
     * value aliases.
     */
    Map<String, String> varAliases;
    
    /**
     * Options found in the hint, keyed by option. Most values are null and only mark presence,
     * while MAX_PP_DEPTH holds its integer text. Filled in the first pass and read by the second
     * pass, generateValueJoinHint and callers via getQueryOptions.
     */
    Map<Hint.QueryOption, String> queryFlags;
    
    /**
     * Must be set through setSPARQLBGP before generateHint runs on non-empty HINT0 content, since
     * its triple count bounds the accepted Tn aliases and drives the ALL_LINK and NO_LINK_INDEX
     * expansions.
     */
    SPARQLBGP bgp;
    
    /**
     * Alias sets from setSPMInfo; each may stay null, which the shortcut code treats like an empty
     * set.
     */
    private Set<String> svpAliasSet   = null;
    private Set<String> mvpAliasSet   = null;
    private Set<String> pcnAliasSet   = null;
    /**
     * Table aliases to leave out of the shortcut expansions. isTAliasExcluded and isVAliasExcluded
     * upper-case the probe before the lookup, so entries must already be upper case to match.
     */
    private Set<String> excludedTripleTabs = null;
    private Set<String> excludedValueTabs  = null;
    
    /**
     * Creates a HintGenerator that generates SQL hints.
     * 
     * @param ctx    SQLGenContext for the SPARQL query 
     * @param bLog   not used; logging is always disabled.
     */
    public HintZeroHintGenerator(SQLGenContext ctx, boolean bLog) {
        this.ctx = ctx;
        // Every if (m_bLog) block below is therefore inert, while the unguarded QueryUtils.log
        // calls for bad sequences and MAX_PP_DEPTH errors still run.
        m_bLog = false;
        hint0present = false;
        userHint = null;
        // hintStr is only ever appended to or prefixed, never cleared, so its text accumulates
        // across calls to generateHint.
        hintStr = new StringBuffer("");
        varAliases = new HashMap<String, String>();
        hint0leadPosMap = new HashMap<String, Integer>();
        queryFlags = new HashMap<Hint.QueryOption, String>();
        bgp = null;
        
        this.svpAliasSet = null;
        this.mvpAliasSet = null;
        this.pcnAliasSet = null;
        this.excludedTripleTabs = null;
        this.excludedValueTabs  = null;
    }
    
    /**
     * @see HintGenerator#setUserHint(String)
     */
    public void setUserHint(String hint){
        // Wraps the raw hint so extractAndPadHint0 can find it; e.g. "LEADING(?x t0) USE_NL"
        // becomes "HINT0={LEADING(?x t0) USE_NL}". Content after the first '}' in the raw hint is
        // later ignored, and a later call replaces the earlier hint.
        userHint = "HINT0={"+hint+"}";
    }
    
    /**
     *  @see HintGenerator#addVarAlias(String, String)
     */
    public void addVarAlias(String var, String alias){
        // Both sides are upper-cased so later lookups with szVar.toUpperCase() match however the
        // variable is written in the hint; adding the same variable again replaces its alias.
        varAliases.put(var.toUpperCase(), alias.toUpperCase());
    }
    
    /**
     * @see HintGenerator#setSPARQLBGP(SPARQLBGP bgp)
     */
    public void setSPARQLBGP(SPARQLBGP bgp){
        // Stored as given; needed before generateHint because computeSqlMultiAliasHint0 and
        // processHintShortcuts call getNumTriples on it.
        this.bgp = bgp;
    }
    
    /**
     * @see HintGenerator#setSPMInfo(Set<String>, Set<String>,
     *                               Set<String>, Set<String>, Set<String>)
     */
    public void setSPMInfo(Set<String> excludedTripleTabs, 
                           Set<String> excludedValueTabs, 
                           Set<String> svpAliasSet,
                           Set<String> mvpAliasSet,
                           Set<String> pcnAliasSet) {
        // The sets are kept by reference and any may be null. They only affect the final pass of
        // generateHint, so this must run before that call to have any effect.
        this.excludedTripleTabs = excludedTripleTabs;
        this.excludedValueTabs  = excludedValueTabs;
        this.svpAliasSet        = svpAliasSet;
        this.mvpAliasSet        = mvpAliasSet;
        this.pcnAliasSet        = pcnAliasSet;
    }
    
    /**
     * @see HintGenerator#generateHint()
     */
    public String generateHint(){
        // generate initial hint0 list of aliases.
        buildHint(false);
        // generate final hint0 list of aliases.
        buildHint(true);
        return hintStr.toString();
    }

    /**
     * @see HintGenerator#generateJoinHint(String, String)
     */
    public String generateJoinHint(String lAlias, String rAlias) {
        // Builds a hint for one join between lAlias and rAlias from the join section alone.
        // Returns empty when there is no user hint, no join section, a rejected section or no
        // recognised keyword.
        String joinHint = "";
        if (userHint != null) {
            String userHint0 = userHint;
            String[] joinHintSec1 = new String[1];
            extractAndPadHint0(userHint0, new String[1], joinHintSec1, new String[1]);
            String joinHintSec = joinHintSec1[0];
            if (hasBadCharSeq(joinHintSec)) {
                QueryUtils.log("SKIPPED JOIN HINT " +
                                   "due to presence of bad char seq: " +
                                   joinHintSec + "\n");
            }
            else if (joinHintSec.length() > 0) {
                // Only the text between the first '(' and the last ')' of the section is examined;
                // padding it with spaces lets each ' NAME ' search match whole words at either
                // end.
                int begPos = joinHintSec.indexOf("(");
                int endPos = joinHintSec.lastIndexOf(")");
                String szHint0 = " " + joinHintSec.substring(begPos + 1, endPos) + " ";
                szHint0 = szHint0.toUpperCase();
                
                if (m_bLog) {
                    QueryUtils.log("EXTRACTED_JOIN_HINT==>[" + szHint0 + "]\n");
                }
                // NO_MERGE does not depend on the join method, and when present it is emitted for
                // both inputs.
                if (szHint0.indexOf(" " + Hint.JoinHint.NO_MERGE.getName() + " ") >= 0) {
                    joinHint += Hint.JoinHint.NO_MERGE.getName() + "(" + lAlias + ") " +
                    	Hint.JoinHint.NO_MERGE.getName() + "(" + rAlias + ") ";
                }
                
                if (szHint0.indexOf(" " + Hint.JoinHint.USE_NL.getName() + " ") >= 0) {
                    joinHint = joinHint + Hint.JoinHint.USE_NL.getName() + "(" + 
                               lAlias + " " + rAlias + ")";
                }
                else if (szHint0.indexOf(" " + Hint.JoinHint.SWAP_JOIN_INPUTS.getName() + " ") >= 0) {
                    joinHint = joinHint + Hint.JoinHint.USE_HASH.getName() + "(" + 
                    lAlias + " " + rAlias + ")" +
                    " " + Hint.JoinHint.SWAP_JOIN_INPUTS.getName() + "(" + rAlias + ")";
                }
                else if (szHint0.indexOf(" " + Hint.JoinHint.USE_HASH.getName() + " ") >= 0) {
                    joinHint = joinHint + Hint.JoinHint.USE_HASH.getName() + "(" + 
                    lAlias + " " + rAlias + ")";
                }
                if(! joinHint.equals("")){
                    joinHint = "/*+ " + joinHint + " */";
                }
            }
            if (m_bLog) {
                QueryUtils.log("GENERATED_JOIN_SQL_HINT==>[" + joinHint + "]\n");
            }
        }
        // return alias-specific hint
        return joinHint;
    }
    
    
    /**
     * @see HintGenerator#generateAntiJoinHint()
     */
    public String generateAntiJoinHint() {
        // Same flow as generateJoinHint but on the anti-join section, and the resulting hint names
        // no aliases.
        String ajHint = "";
        if (userHint != null) {
            String userHint0 = userHint;
            String[] ajHintSec1 = new String[1];
            extractAndPadHint0(userHint0, new String[1], new String[1], ajHintSec1);
            String ajHintSec = ajHintSec1[0];
            if (m_bLog) {
                QueryUtils.log("EXTRACTED_HINT0_FOR_AJ==>[" + ajHintSec + "]\n");
            }
            
            if (hasBadCharSeq(ajHintSec)) {
                QueryUtils.log("SKIPPED JOIN HINT " +
                                   "due to presence of bad char seq: " +
                                   ajHintSec + "\n");
            }
            else if (ajHintSec.length() > 0) {
                int begPos = ajHintSec.indexOf("(");
                int endPos = ajHintSec.lastIndexOf(")");
                String szHint0 = " " + ajHintSec.substring(begPos + 1, endPos) + " ";
                szHint0 = szHint0.toUpperCase();
                if (m_bLog)
                    QueryUtils.log("EXTRACTED_AJ_HINT==>[" + szHint0 + "]\n");
                // Exactly one anti-join option is kept, chosen in this order: NO_UNNEST, UNNEST,
                // HASH_AJ, NL_AJ, MERGE_AJ. Because each search is padded with spaces, a name
                // matches only as a whole word of the section.
                if (szHint0.indexOf(" " + Hint.AntiJoinHint.NO_UNNEST.getName() + " ") >= 0)
                    ajHint += Hint.AntiJoinHint.NO_UNNEST.getName();
                else if (szHint0.indexOf(" " + Hint.AntiJoinHint.UNNEST.getName() + " ") >= 0)
                    ajHint += Hint.AntiJoinHint.UNNEST.getName();
                else if (szHint0.indexOf(" " + Hint.AntiJoinHint.HASH_AJ.getName() + " ") >= 0)
                    ajHint += Hint.AntiJoinHint.HASH_AJ.getName();
                else if (szHint0.indexOf(" " + Hint.AntiJoinHint.NL_AJ.getName() + " ") >= 0)
                    ajHint += Hint.AntiJoinHint.NL_AJ.getName();
                else if (szHint0.indexOf(" " + Hint.AntiJoinHint.MERGE_AJ.getName() + " ") >= 0)
                    ajHint += Hint.AntiJoinHint.MERGE_AJ.getName();
                if(! ajHint.equals("")){
                    ajHint = "/*+ " + ajHint + " */";
                }
            }
            if (m_bLog) {
                QueryUtils.log("GENERATED_ANTI_JOIN_SQL_HINT==>[" + ajHint + "]\n");
            }
        }
        return ajHint;
    }

     /**
     * Generates the SQL hint for joins with the value table aliases of
     * unbound variables.
     * @param unbAliases   collection of unbounded vars.
     * @param leadAlias    alias used in LEADING hint.
     * @return a string containing the SQL hint, or an empty string if
     *         no hint applies.
     */
    public String generateValueJoinHint(Collection<String> unbAliases, 
                                        String leadAlias) {
        // Builds the hint from up to three independent parts, in this order: a join-method list
        // over all unbound aliases, one NO_INDEX per alias, and LEADING plus NO_MERGE on
        // leadAlias.
        StringBuffer sb = new StringBuffer("");
        String method = "";
        if(!unbAliases.isEmpty() &&
           (this.queryFlags.containsKey(Hint.QueryOption.ALL_NONLOCAL_VALUE_NL) ||
            this.queryFlags.containsKey(Hint.QueryOption.ALL_NONLOCAL_VALUE_HASH))){
            // When both value-join flags are set, the nested-loop form wins. The method is written
            // with the option's string form rather than getName.
            if(this.queryFlags.containsKey(Hint.QueryOption.ALL_NONLOCAL_VALUE_NL)){
                method = " " + Hint.JoinHint.USE_NL;
            }else if(this.queryFlags.containsKey(Hint.QueryOption.ALL_NONLOCAL_VALUE_HASH)){
                method = " " + Hint.JoinHint.USE_HASH;
            }
            sb.append(method + "(");
            for(String alias : unbAliases){
                sb.append(alias).append(" ");
            }
            sb.append(")");
        }
        
        // NO_NL_VALUE_INDEX adds NO_INDEX(alias) for every unbound alias, whether or not a join
        // method was chosen.
        if(!unbAliases.isEmpty()){
            if(this.queryFlags.containsKey(Hint.QueryOption.NO_NL_VALUE_INDEX)){
                for(String alias : unbAliases){
                    sb.append(" " + NO_INDEX_HINT + "(");
                    sb.append(alias).append(") ");
                }
            }
        }
        
        if(this.queryFlags.containsKey(Hint.QueryOption.ALL_NONLOCAL_VALUE_NO_MERGE)){
            sb.append(" LEADING(").append(leadAlias).append(")");
            sb.append(" NO_MERGE(").append(leadAlias).append(")");
        }
        
        if(sb.length() > 0){
            sb.insert(0, " /*+");
            sb.append(" */");
        }
        
        return sb.toString();
    }
    
    /**
     * @see HintGenerator#specifiesBGPPushDown()
     */
    public boolean specifiesBGPPushDown(){
        // Plain substring test on the whole upper-cased userHint, including the HINT0={ } wrapper
        // and the join sections, with no word boundaries. The option name embedded in a longer
        // word therefore also counts.
        boolean pushDown = false;
        if(this.userHint != null &&
                this.userHint.toUpperCase().contains(Hint.QueryOption.BGP_PUSH_DOWN.getName())){
            pushDown = true;
        }
        return pushDown;
    }

    /**
     * @see HintGenerator#getHintVars()
     */
    public Set<String> getHintVars(){
        // Collects every VAR_REGEX_PATTERN match in the upper-cased hint and drops each match's
        // first character. Names come back upper case and duplicates collapse in the set; with no
        // user hint the set is empty.
        Set<String> hintVars = new HashSet<String>();
        if(userHint != null){
            String upperHint = this.userHint.toUpperCase();
            Matcher m = VAR_REGEX_PATTERN.matcher(upperHint);
            while(m.find()){
                String matchVar = 
                    upperHint.substring(m.start(), m.end()).substring(1);
                hintVars.add(matchVar);
            }
        }
        return hintVars;
    }

    /**
     * @see HintGenerator#getQueryOptions()
     */
    public Map<Hint.QueryOption, String> getQueryOptions(){
        // Returns the live map, so it holds the flags stored by generateHint only after that call.
        return this.queryFlags;
    }

    /**
     * @see HintGenerator#getTransOrderMap()
     */
    public Map<String, Integer> getTransOrderMap(){
        // Live map filled during the final pass, from upper-cased alias to its 1-based position in
        // a LEADING list. It stays empty when NO_OPT_TRANSITIVITY is given.
        return this.hint0leadPosMap;
    }

    /**
     * The first pass (bFinal false) records option flags and the terminal-keyword variables, and
     * the final pass emits the SQL hint into hintStr. Both passes re-extract the content from
     * userHint, and empty content ends either pass with no effect.
     */
    private void buildHint(boolean bFinal) {
        if (userHint != null) {
            String userHint0 = userHint;
            if (m_bLog)
                QueryUtils.log(varAliases.toString() + "\n");
            if (m_bLog)
                QueryUtils.log("HINT0 processing ... \n");
            String szHint0 = "";
            String[] szHint01 = new String[1];
            extractAndPadHint0(userHint0, szHint01, new String[1], new String[1]);
            szHint0 = szHint01[0];
            if (szHint0.equals("")) {
                return;
            }
            // Only the final pass, which copies hint text into hintStr, checks for bad sequences.
            // When one is found nothing is appended, and the flags from the first pass stay set.
            if (bFinal) {
                if (!hasBadCharSeq(szHint0)) {
                    computeSqlHint0(szHint0, true);
                    if (m_bLog)
                        QueryUtils.log("final hint==> " + hintStr.toString() + "\n");
                }
                else {
                    QueryUtils.log("SKIPPED HINT0 due to presence of bad char seq: " +
                                   szHint0 + "\n");
                }
            } else {
                hint0present = true;
                // Each option is detected as a space-padded whole word in the upper-cased content.
                // The first three use literal names that map to differently named options, e.g.
                // NO_OPT_TRANSITIVITY sets NO_OPT_TRANS_FOR_LEADING. Most values stay null since
                // only presence matters.
                if (szHint0.toUpperCase().indexOf(" NO_OPT_TRANSITIVITY ") >= 0)
                    queryFlags.put(Hint.QueryOption.NO_OPT_TRANS_FOR_LEADING, null);
                if (szHint0.toUpperCase().indexOf(" USE_WITH ") >= 0)
                    queryFlags.put(Hint.QueryOption.USE_WITH, null);
                if (szHint0.toUpperCase().indexOf(" GET_EXACT_VALUES ") >= 0)
                    queryFlags.put(Hint.QueryOption.USE_EXACT_VALS, null);
                // These searches build the name from the option's string form instead of a
                // literal.
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.ALL_NONLOCAL_VALUE_NL + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.ALL_NONLOCAL_VALUE_NL, null);
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.ALL_NONLOCAL_VALUE_HASH + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.ALL_NONLOCAL_VALUE_HASH, null);
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.ALL_NONLOCAL_VALUE_NO_MERGE + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.ALL_NONLOCAL_VALUE_NO_MERGE, null);
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.ALL_LOCAL_VALUE_NL + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.ALL_LOCAL_VALUE_NL, null);
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.ALL_LOCAL_VALUE_HASH + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.ALL_LOCAL_VALUE_HASH, null);
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.ALL_LINK_HASH + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.ALL_LINK_HASH, null);
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.ALL_LINK_NL + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.ALL_LINK_NL, null);
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.LEX_JOIN + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.LEX_JOIN, null);
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.NO_LINK_INDEX + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.NO_LINK_INDEX, null);
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.NO_VALUE_INDEX + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.NO_VALUE_INDEX, null);
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.NO_NL_VALUE_INDEX + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.NO_NL_VALUE_INDEX, null);
                
                int iStPos;
                // MAX_PP_DEPTH takes an argument, so its search has no trailing space. The value
                // is the trimmed text between the first '(' after the name and the next ')', e.g.
                // ' MAX_PP_DEPTH( 5 ) ' stores "5".
                iStPos = szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.MAX_PP_DEPTH);
                if (iStPos >= 0)  {
                    iStPos = szHint0.toUpperCase().indexOf("(", iStPos);
                    if( iStPos >= 0){
                        int endPos = szHint0.toUpperCase().indexOf(")", iStPos);
                        // '()' with nothing inside is skipped silently. '( )' or '(X)' reaches
                        // parseInt, which throws; the error is logged and the option stays unset.
                        if( endPos > iStPos + 1)  {
                            try   {
                                String maxPpDepthStr = szHint0.toUpperCase().substring(iStPos+1, endPos).trim();
                                //check to make sure that it is an integer
                                Integer.parseInt(maxPpDepthStr);
                                queryFlags.put(Hint.QueryOption.MAX_PP_DEPTH, maxPpDepthStr);
                            }catch(Exception e) {
                                QueryUtils.log("Error reading MAX_PP_DEPTH for\n"+ 
                                        szHint0.toUpperCase().substring(iStPos+1, endPos).trim() + "\n" +
                                        e.getMessage());
                            }
                        }
                    }
                }
                
                // The path and per-table options below follow the same presence-only pattern, and
                // both members of a pair such as USE_PP_HASH and USE_PP_NL can be recorded
                // together.
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.USE_PP_HASH + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.USE_PP_HASH, null);
                    
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.USE_PP_NL + " ") >= 0) 
                    queryFlags.put(Hint.QueryOption.USE_PP_NL, null);
                    
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.DISABLE_PP_SJ + " ") >= 0) 
                    queryFlags.put(Hint.QueryOption.DISABLE_PP_SJ, null);
                
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.DISABLE_PP_SJ_DIST + " ") >= 0) 
                    queryFlags.put(Hint.QueryOption.DISABLE_PP_SJ_DIST, null);
                    
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.DEF_NON_NULL + " ") >= 0) 
                    queryFlags.put(Hint.QueryOption.DEF_NON_NULL, null);

                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.USE_PP_RW + " ") >= 0) 
                    queryFlags.put(Hint.QueryOption.USE_PP_RW, null);

                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.RW_PP_DISTINCT + " ") >= 0) 
                    queryFlags.put(Hint.QueryOption.RW_PP_DISTINCT, null);
                    
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.USE_PP_BFS + " ") >= 0) 
                    queryFlags.put(Hint.QueryOption.USE_PP_BFS, null);
                
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.USE_PP_DFS + " ") >= 0) 
                    queryFlags.put(Hint.QueryOption.USE_PP_DFS, null);
                
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.ALL_MVP_HASH + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.ALL_MVP_HASH, null);
                
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.ALL_MVP_NL + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.ALL_MVP_NL, null);
                
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.ALL_SVP_HASH + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.ALL_SVP_HASH, null);
                
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.ALL_SVP_NL + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.ALL_SVP_NL, null);
                
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.ALL_PCN_HASH + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.ALL_PCN_HASH, null);
                
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.ALL_PCN_NL + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.ALL_PCN_NL, null);
                
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.ALL_SPM_HASH + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.ALL_SPM_HASH, null);
                
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.ALL_SPM_NL + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.ALL_SPM_NL, null);
                
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.NO_MVP_INDEX + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.NO_MVP_INDEX, null);
                
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.NO_SVP_INDEX + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.NO_SVP_INDEX, null);
                
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.NO_PCN_INDEX + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.NO_PCN_INDEX, null);
                
                if (szHint0.toUpperCase().indexOf(" " + Hint.QueryOption.NO_SPM_INDEX + " ") >= 0)
                    queryFlags.put(Hint.QueryOption.NO_SPM_INDEX, null);
                
                // Non-emitting pass: registers GET_CANON_VALUE and EXACT_VIA_FUNCTION variables in
                // ctx.varMap and appends nothing to hintStr.
                computeSqlHint0(szHint0, false);
            }
        }
    }

    private boolean hasBadCharSeq(String hint) {
        return (hint.indexOf("'") >= 0 || hint.indexOf("--") >= 0 ||
                hint.indexOf(";") >= 0 || hint.indexOf("/*") >= 0 ||
               hint.indexOf("*/") >= 0 );
    }

    /**
     * Splits the wrapped hint into three outputs passed back through one-element arrays: the
     * general content, the join section and the anti-join section. Every output is reset to empty
     * first, so any early return (no HINT0, no '=', no '{', no '}') yields empty strings.
     */
    private void extractAndPadHint0(String userHint0, String[] szHint0,
                                    String[] joinHintSec, String[] ajHintSec) {
        szHint0[0] = "";
        joinHintSec[0] = "";
        ajHintSec[0] = "";
        if(m_bLog){
            QueryUtils.log("Input HINT==> " + userHint0 + "\n");
        }
        // Case-insensitive search for the marker. The text after it is trimmed, so spaces around
        // '=' and '{' are tolerated.
        int begPos = userHint0.toUpperCase().indexOf("HINT0");
        int endPos;
        if (begPos < 0) {
            return;
        }
        String szHint00 = userHint0.substring(begPos + "HINT0".length(), userHint0.length()).trim();
        
        if (m_bLog) {
            QueryUtils.log("1st cut: szHint0==> " + szHint00 + "\n");
        }
        
        if (!szHint00.equals("") && szHint00.charAt(0) == '=') {
            szHint00 = szHint00.substring(1, szHint00.length()).trim();
            if (m_bLog) {
                QueryUtils.log("2nd cut: szHint0==> " + szHint00 + "\n");
            }
            if (!szHint00.equals("") && szHint00.charAt(0) == '{') {
                
                endPos = szHint00.indexOf("}");
                if (endPos < 0) {
                    return;
                }
                // Content stops at the first '}' and is re-wrapped with spaces so keywords at
                // either edge still match ' NAME ' searches. E.g. "{LEADING(?x t0) USE_NL}"
                // becomes "{ LEADING(?x t0) USE_NL }".
                szHint00 = "{ " + szHint00.substring(1, endPos) + " }";
                
  	            Pattern p;
                p = HintGenerator.JOIN_HINT_REGEX_PATTERN;
                Matcher m = p.matcher(szHint00);
                // Only the first match becomes the join section, but splitting on the pattern
                // removes every match from the remaining content, so those words are not read
                // again as flags or keywords. Each piece is re-joined with a leading space.
                if (m.find()) {
                    joinHintSec[0] = m.group();
                    if (m_bLog) {
                        QueryUtils.log("JOIN HINT==> " + joinHintSec[0] + "\n");
                    }
                    
                    String[] strArray = p.split(szHint00);
                    
                    String str = "";
                    for (int ii = 0; ii < strArray.length; ii++) {
                        str = str + " " + strArray[ii];
                    }
                    szHint00 = str;
                }
                // The anti-join section is cut the same way, from content already stripped of the
                // join section.
                p = HintGenerator.AJ_HINT_REGEX_PATTERN;
                m = p.matcher(szHint00);
                if (m.find()) {
                    ajHintSec[0] = m.group();
                    if (m_bLog) {
                        QueryUtils.log("AJ HINT==> " + ajHintSec[0] + "\n");
                    }
                    
                    String[] strArray = p.split(szHint00);
                    
                    int ii;
                    String str = "";
                    for (ii = 0; ii < strArray.length; ii++) {
                        str = str + " " + strArray[ii];
                    }
                    szHint00 = str;
                }
                
                if (m_bLog) {
                    QueryUtils.log("HINT0 content==> " + szHint00 + "\n");
                }
                
                szHint0[0] = szHint00;
            }
        }
    }

    /**
     * In the final pass, appends in order the simple keywords, the multi-alias keywords, the table
     * and index keywords with only the first alias translated, then the shortcut expansions, and
     * wraps the result. In the first pass it only records terminal-keyword variables.
     */
    private void computeSqlHint0(
                                 String content, boolean bFinal) {
        String[] simpleKeywords = { "RESULT_CACHE", "NO_REWRITE", "NO_QUERY_TRANSFORMATION", "ORDERED", "FIRST_ROWS", "ALL_ROWS", "MATERIALIZE", "MERGE", "NO_MERGE" };
        String[] multiAliasKeywords = { "LEADING", "USE_NL", "USE_HASH", "USE_MERGE", "NO_USE_NL", "NO_USE_HASH", "NO_USE_MERGE", "SWAP_JOIN_INPUTS", "NO_SWAP_JOIN_INPUTS" };
        String[] allTabIndexAliasKeywords =
        { "INDEX", "INDEX_FFS", "INDEX_SS", "INDEX_JOIN", "INDEX_COMBINE", "FULL", "USE_NL_WITH_INDEX", "PARALLEL_INDEX", "PARALLEL", "INDEX_ASC", "INDEX_DESC", "INDEX_SS_ASC", "INDEX_SS_DESC", "NO_INDEX", "NO_INDEX_FFS", "NO_INDEX_SS", "NO_PARALLEL_INDEX", "NO_PARALLEL", "INMEMORY", "NO_INMEMORY", "INMEMORY_PRUNING", "NO_INMEMORY_PRUNING", "PX_JOIN_FILTER", "NO_PX_JOIN_FILTER" };
        String[] terminalAliasKeywords = { "GET_CANON_VALUE", "EXACT_VIA_FUNCTION" };
        
        if (bFinal) {
            // Simple keywords must appear as space-padded whole words and are matched
            // case-sensitively on the content as written, unlike multi-alias keywords, which are
            // searched in upper case. The padding keeps ' MERGE ' from matching ' NO_MERGE '.
            for (int ii = 0; ii < simpleKeywords.length; ii++) {
                if (content.indexOf(" " + simpleKeywords[ii] + " ") >= 0) {
                    hintStr.append(" " + simpleKeywords[ii] + " ");
                }
            }
            // Each keyword scans the whole content again, and overlapping names are told apart
            // inside computeSqlMultiAliasHint0. E.g. 'NO_USE_NL(' is not taken as USE_NL because
            // the character before a match must be a space.
            for (int ii = 0; ii < multiAliasKeywords.length; ii++) {
                computeSqlMultiAliasHint0(multiAliasKeywords[ii], "(", ")", multiAliasKeywords[ii], "(", ")", content, true, true,
                        true, false);
            }
            // With bOnlyFirstAlias, only the first item (the table) is translated and the rest,
            // such as an index name, is copied verbatim.
            for (int ii = 0; ii < allTabIndexAliasKeywords.length; ii++) {
                computeSqlMultiAliasHint0(allTabIndexAliasKeywords[ii], "(", ")", allTabIndexAliasKeywords[ii], "(", ")", content, true, true,
                        true, true);
            }
            
            // Runs after the explicit keywords so the LINK_JOIN and VALUE_JOIN pattern checks
            // inside it see the text those produced.
            processHintShortcuts();
            
            // Wrapping happens once, after everything is appended; an empty hintStr stays empty.
            if (hintStr.length() > 0) {
                hintStr.insert(0, " /*+ ");
                hintStr.append(" */ ");
            }
        }
        
        else {
            // do not compute/emit SQL hint.
            for (int ii = 0; ii < terminalAliasKeywords.length; ii++) {
                // bEmit is false and triple aliases are off, so nothing is appended to hintStr;
                // matching variables only land in ctx.varMap.
                computeSqlMultiAliasHint0(terminalAliasKeywords[ii], "(", ")", null, null, null, content, false, true, false, false);
            }
        }
    }
    
    /*
     * Process and append shortcut options like ALL_LINK, ALL_LOCAL_VALUE and the NO_*_INDEX options to the hint.
     */
    private void processHintShortcuts(){
        // Expands shortcut options into explicit hints over every alias in a category. bgp must be
        // set, and each block reads the queryFlags stored by the first pass.
        int numTriples = this.bgp.getNumTriples();
        String hintType;
        StringBuffer aliasBuffer;

        //use_nl/use_hash for ALL_LINK_HASH/ALL_LINK_NL
        if ((this.queryFlags.containsKey(Hint.QueryOption.ALL_LINK_NL) ||
                this.queryFlags.containsKey(Hint.QueryOption.ALL_LINK_HASH)) &&
                numTriples > 1 &&
                !HintGenerator.LINK_JOIN_REGEX_PATTERN.matcher(hintStr.toString()).matches()){
            
            // The link shortcut needs at least two triples and is skipped when hintStr as built so
            // far matches LINK_JOIN_REGEX_PATTERN as a whole. Nested loop wins when both flags are
            // set. E.g. three triples with T1 excluded give ' <method>( t0 t2) '.
            hintType =  Hint.JoinHint.USE_HASH.getName();
            if(queryFlags.containsKey(Hint.QueryOption.ALL_LINK_NL)){
                hintType =  Hint.JoinHint.USE_NL.getName();
            }
            aliasBuffer = new StringBuffer("");
            for(int i = 0; i < numTriples; i++){
                // Aliases are written lower case but checked for exclusion as upper-case 'Tn'. If
                // every triple is excluded, nothing is appended.
                if(! isTAliasExcluded("T" + i)){
                    aliasBuffer.append(" t").append(i);
                }
            }
            
            if(aliasBuffer.length() > 0){
                hintStr.append(" " + hintType + "(").append(aliasBuffer.toString()).append(") ");
            }
        }
        
        //use_nl/use_hash for ALL_SVP_HASH/ALL_SVP_NL/ALL_SPM_HASH/ALL_SPM_NL
        if( (this.queryFlags.containsKey(Hint.QueryOption.ALL_SVP_HASH) ||
                this.queryFlags.containsKey(Hint.QueryOption.ALL_SVP_NL) ||
                this.queryFlags.containsKey(Hint.QueryOption.ALL_SPM_HASH) ||
                this.queryFlags.containsKey(Hint.QueryOption.ALL_SPM_NL)) && 
                this.svpAliasSet != null && this.svpAliasSet.size() > 0){
            
            // ALL_SPM_* options apply to all three per-table alias sets below. NL options win over
            // HASH options even when mixed, e.g. ALL_SVP_HASH with ALL_SPM_NL gives nested loop.
            hintType =  Hint.JoinHint.USE_HASH.getName();
            if(queryFlags.containsKey(Hint.QueryOption.ALL_SVP_NL) ||
                    this.queryFlags.containsKey(Hint.QueryOption.ALL_SPM_NL)){
                hintType =  Hint.JoinHint.USE_NL.getName();
            }
            
            // Aliases are written in the set's iteration order, and no exclusion check applies to
            // these sets.
            hintStr.append(" " + hintType + "(");
            for(String alias : this.svpAliasSet){
                hintStr.append(" " + alias);
            }
            hintStr.append(") ");
        }
        
        //use_nl/use_hash for ALL_MVP_HASH/ALL_MVP_NL/ALL_SPM_HASH/ALL_SPM_NL
        if( (this.queryFlags.containsKey(Hint.QueryOption.ALL_MVP_HASH) ||
                this.queryFlags.containsKey(Hint.QueryOption.ALL_MVP_NL) ||
                this.queryFlags.containsKey(Hint.QueryOption.ALL_SPM_HASH) ||
                this.queryFlags.containsKey(Hint.QueryOption.ALL_SPM_NL)) && 
                this.mvpAliasSet != null && this.mvpAliasSet.size() > 0){
            
            hintType =  Hint.JoinHint.USE_HASH.getName();
            if(queryFlags.containsKey(Hint.QueryOption.ALL_MVP_NL) ||
                    this.queryFlags.containsKey(Hint.QueryOption.ALL_SPM_NL)){
                hintType =  Hint.JoinHint.USE_NL.getName();
            }
            
            hintStr.append(" " + hintType + "(");
            for(String alias : this.mvpAliasSet){
                hintStr.append(" " + alias);
            }
            hintStr.append(") ");
        }
        
        //use_nl/use_hash for ALL_PCN_HASH/ALL_PCN_NL/ALL_SPM_HASH/ALL_SPM_NL
        if( (this.queryFlags.containsKey(Hint.QueryOption.ALL_PCN_HASH) ||
                this.queryFlags.containsKey(Hint.QueryOption.ALL_PCN_NL) ||
                this.queryFlags.containsKey(Hint.QueryOption.ALL_SPM_HASH) ||
                this.queryFlags.containsKey(Hint.QueryOption.ALL_SPM_NL)) && 
                this.pcnAliasSet != null && this.pcnAliasSet.size() > 0){
            
            hintType =  Hint.JoinHint.USE_HASH.getName();
            if(queryFlags.containsKey(Hint.QueryOption.ALL_PCN_NL) ||
                    this.queryFlags.containsKey(Hint.QueryOption.ALL_SPM_NL)){
                hintType =  Hint.JoinHint.USE_NL.getName();
            }
            
            hintStr.append(" " + hintType + "(");
            for(String alias : this.pcnAliasSet){
                hintStr.append(" " + alias);
            }
            hintStr.append(") ");
        }
        
        //no_index for NO_LINK_INDEX
        if(this.queryFlags.containsKey(Hint.QueryOption.NO_LINK_INDEX) && numTriples > 1){
            // NO_LINK_INDEX, like the link shortcut, needs more than one triple. Each non-excluded
            // triple gets NO_INDEX(Tn) in upper case, with no check for an existing explicit hint.
            for(int i = 0; i < numTriples; i++){
                if(! isTAliasExcluded("T" + i)){
                    hintStr.append(" NO_INDEX(T").append(i).append(") ");
                }
            }
        }
        
        //no_index for NO_SVP_INDEX/NO_SPM_INDEX
        if ((this.queryFlags.containsKey(Hint.QueryOption.NO_SVP_INDEX) ||
             this.queryFlags.containsKey(Hint.QueryOption.NO_SPM_INDEX)) &&
            this.svpAliasSet != null && this.svpAliasSet.size() > 0){
            
            // NO_SPM_INDEX covers the SVP, MVP and PCN sets here and below, and each alias gets
            // its own NO_INDEX entry.
            for(String alias : this.svpAliasSet){
                hintStr.append(" NO_INDEX(").append(alias).append(") ");
            }
        }
        
        //no_index for NO_MVP_INDEX/NO_SPM_INDEX
        if ((this.queryFlags.containsKey(Hint.QueryOption.NO_MVP_INDEX) ||
             this.queryFlags.containsKey(Hint.QueryOption.NO_SPM_INDEX)) &&
            this.mvpAliasSet != null && this.mvpAliasSet.size() > 0){
            
            for(String alias : this.mvpAliasSet){
                hintStr.append(" NO_INDEX(").append(alias).append(") ");
            }
        }
        
        //no_index for NO_PCN_INDEX/NO_SPM_INDEX
        if ((this.queryFlags.containsKey(Hint.QueryOption.NO_PCN_INDEX) ||
             this.queryFlags.containsKey(Hint.QueryOption.NO_SPM_INDEX)) &&
            this.pcnAliasSet != null && this.pcnAliasSet.size() > 0){
            
            for(String alias : this.pcnAliasSet){
                hintStr.append(" NO_INDEX(").append(alias).append(") ");
            }
        }
        
        // The local value shortcut is skipped if no variable aliases were registered. It is also
        // skipped if hintStr, including every shortcut appended above, matches
        // VALUE_JOIN_REGEX_PATTERN as a whole.
        if((this.queryFlags.containsKey(Hint.QueryOption.ALL_LOCAL_VALUE_NL) ||
                this.queryFlags.containsKey(Hint.QueryOption.ALL_LOCAL_VALUE_HASH)) &&
                !this.varAliases.isEmpty() &&
                !HintGenerator.VALUE_JOIN_REGEX_PATTERN.matcher(hintStr.toString()).matches()){
            
            hintType =  Hint.JoinHint.USE_HASH.getName();
            if(queryFlags.containsKey(Hint.QueryOption.ALL_LOCAL_VALUE_NL)){
                hintType =  Hint.JoinHint.USE_NL.getName();
            }
            aliasBuffer = new StringBuffer("");
            // Aliases come from varAliases values, so an alias mapped from two variables is listed
            // twice, in HashMap order.
            for(String vAlias : this.varAliases.values()){
                if(! isVAliasExcluded(vAlias)){
                    aliasBuffer.append(" ").append(vAlias);
                }
            }
            if(aliasBuffer.length() > 0){
                hintStr.append(" " + hintType + "(").
                append(aliasBuffer.toString()).append(") ");
            }
        }
        
        if(this.queryFlags.containsKey(Hint.QueryOption.NO_VALUE_INDEX)
                && !this.varAliases.isEmpty()){
            // Unlike the local value join above, this is applied without a pattern check on
            // hintStr.
            for(String vAlias : this.varAliases.values()){
                if(! isVAliasExcluded(vAlias)){
                    hintStr.append(" " + NO_INDEX_HINT
                            + "(").append(vAlias).append(") ");
                }
            }
        }
    }

    /**
     * Finds each occurrence of usKeyword followed by begToken ... endToken in hint0 and rewrites
     * its item list. In prefix mode ?var items become their aliases; Tn items are kept when n is
     * below the triple count, and other items are skipped. In emit mode the result is appended to
     * hintStr as sqlKeyword(items...); otherwise variables are recorded in ctx.varMap. Scanning
     * returns when no further occurrence or closing token exists.
     */
    private void computeSqlMultiAliasHint0(String usKeyword, String begToken, String endToken, String sqlKeyword, String sqlBegToken, String sqlEndToken,
            String hint0, boolean bEmit, boolean bWithPrefix, boolean bWithTripleAlias, boolean bOnlyFirstAlias) {
        int iBegPos;
        int iNextPos;
        String szItem;
        int iEndPos;
        int iTripleAliasNumber;
        int iStartPos = 0;

        // Read before the loop, so bgp must be non-null even if the keyword never occurs.
        int nTriples = this.bgp.getNumTriples();
        if (m_bLog)
            QueryUtils.log("****************** User Keyword=" + usKeyword + "\n");

        while (true) {

            // The search runs on the upper-cased hint, so keywords are case-insensitive, but the
            // positions index into hint0 unchanged.
            iBegPos = hint0.toUpperCase().indexOf(usKeyword, iStartPos);
            if (m_bLog)
                QueryUtils.log("-------------------- UsrKeyword=" + usKeyword + " iStartPos=" + iStartPos + " iBegPos=" + iBegPos
                        + "\n Remaining Hint0==> " + hint0.substring(iStartPos, hint0.length()) + "\n");
            if (iBegPos < 0)
                return;

            // A match preceded by anything but a space is part of a longer word, e.g. INDEX inside
            // NO_INDEX. Scanning resumes at the next space and ends if there is none.
            if (iBegPos > 0 && hint0.charAt(iBegPos - 1) != ' ') {
                iNextPos = hint0.indexOf(" ", iBegPos);
                if (iNextPos < 0)
                    return;
                iStartPos = iNextPos;
                continue;
            }

            szItem = hint0.substring(iBegPos + usKeyword.length(), hint0.length()).trim();

            // The keyword must be followed, after spaces, by begToken. Otherwise it is a prefix
            // such as INDEX in INDEX_FFS or USE_NL in USE_NL_WITH_INDEX, and scanning moves past
            // the next space.
            if (szItem.indexOf(begToken) != 0) {
                iNextPos = szItem.indexOf(" ");
                if (iNextPos < 0)
                    return;
                iStartPos = iBegPos + usKeyword.length() + iNextPos;
                continue;
            }

            // A missing closing token ends processing of this keyword altogether, not just this
            // occurrence.
            iEndPos = szItem.indexOf(endToken);
            if (iEndPos < 0)
                return;

            if (m_bLog)
                QueryUtils.log("hint0 w/o UsrKeyword=" + szItem + "\n");

            szItem = szItem.substring(begToken.length(), iEndPos).trim();
            if (m_bLog)
                QueryUtils.log("list=" + szItem + "\n");

            // Per occurrence, iItem counts list items, iTrans counts emitted aliases and decides
            // when to open the keyword, and iLeadPos numbers LEADING positions from 1. All three
            // reset for every occurrence, so a second LEADING list restarts positions at 1.
            int iItem = 0;
            int iTrans = 0;
            // position of an alias within the LEADING hint
            int iLeadPos = 0;
            while (szItem.length() > 0) {
                iItem++;
                iNextPos = szItem.indexOf(" ");
                if (iNextPos < 0)
                    iNextPos = szItem.length();
                // In first-alias mode, the items after the first are consumed in one step and
                // copied verbatim only if the first alias was emitted. E.g. 'INDEX(t0 idx1)' with
                // two triples gives ' INDEX(t0 idx1)'.
                if (bOnlyFirstAlias && iItem > 1) {
                    iNextPos = szItem.length();
                    if (iTrans > 0)
                        hintStr.append(szItem);
                }

                else if (bWithPrefix && szItem.charAt(0) == '?' && (!bOnlyFirstAlias || iItem == 1)) {

                    // The variable name runs from after the first character up to the next space.
                    String szVar = szItem.substring(1, iNextPos);
                    if (m_bLog)
                        QueryUtils.log("Var:" + szVar + "%\n");
                    if (bEmit) {

                        // Unknown variables are dropped silently. The keyword and '(' are written
                        // only when the first alias is found, so a list with no known items
                        // produces nothing. E.g. LEADING(?x t1), with ?x mapped to V0 and two
                        // triples, gives ' LEADING(V0 t1 )' and positions {V0=1, T1=2}.
                        String szAlias = (String) varAliases.get(szVar.toUpperCase());
                        if (m_bLog)
                            QueryUtils.log("alias=" + szAlias + "$\n");
                        if (szAlias != null)
                        {

                            if (iTrans == 0) {
                                hintStr.append(" " + sqlKeyword + sqlBegToken);

                                if (m_bLog)
                                    QueryUtils.log("hintStr=" + hintStr.toString() + "%\n");

                            }
                            iTrans++;
                            hintStr.append(szAlias + " ");
                            // Positions are recorded only for LEADING and only when
                            // NO_OPT_TRANSITIVITY was not given; a repeated alias keeps its last
                            // position.
                            if (!queryFlags.containsKey(Hint.QueryOption.NO_OPT_TRANS_FOR_LEADING) && usKeyword.equalsIgnoreCase("LEADING")) {
                                iLeadPos++;
                                hint0leadPosMap.put(szAlias.toUpperCase(), iLeadPos);
                            }

                            if (m_bLog)
                                QueryUtils.log("SqlHint0:" + hintStr.toString() + "%\n");
                        }

                    }
                    else if (varAliases.containsKey(szVar.toUpperCase())) {
                        // Non-emit mode: a known variable goes into the set chosen by the keyword.
                        // The variable name is stored, not its alias.
                        if (usKeyword.equalsIgnoreCase("GET_CANON_VALUE"))
                            ctx.varMap.alwaysCanonNames.add(szVar.toUpperCase());
                        else if (usKeyword.equalsIgnoreCase("EXACT_VIA_FUNCTION"))
                            ctx.varMap.funcExactNames.add(szVar.toUpperCase());
                    }
                    else {
                        // '?*' adds every registered variable name; any other unknown name is
                        // ignored.
                        if (szVar.equals("*")) // wildcard
                        {
                            if (m_bLog)
                                QueryUtils.log("wildcard variable\n");
                            if (usKeyword.equalsIgnoreCase("GET_CANON_VALUE"))
                                for (String varName : varAliases.keySet())
                                    ctx.varMap.alwaysCanonNames.add(varName.toUpperCase());
                            else if (usKeyword.equalsIgnoreCase("EXACT_VIA_FUNCTION"))
                                for (String varName : varAliases.keySet())
                                    ctx.varMap.funcExactNames.add(varName.toUpperCase());
                        }
                    }
                }

                else if (bWithTripleAlias && (szItem.charAt(0) == 'T' || szItem.charAt(0) == 't') && (!bOnlyFirstAlias || iItem == 1)) {

                    // Triple aliases keep their original case in the output but are stored upper
                    // case in the position map.
                    String szTripleAlias = szItem.substring(0, iNextPos);
                    if (m_bLog)
                        QueryUtils.log("TripleAlias: " + szTripleAlias + "*\n");
                    // The text after the first letter must parse as an integer; something like
                    // 'tx' throws NumberFormatException out of this method. Numbers not below
                    // nTriples are dropped.
                    iTripleAliasNumber = (new Integer(szTripleAlias.substring(1, szTripleAlias.length())));
                    if (m_bLog)
                        QueryUtils.log("AliasNum: " + iTripleAliasNumber + "*nTriples=" + nTriples + "\n");
                    if (iTripleAliasNumber < nTriples)
                    {
                        if (iTrans == 0) {
                            hintStr.append(" " + sqlKeyword + sqlBegToken);
                            if (m_bLog)
                                QueryUtils.log("hintStr=" + hintStr.toString() + "%\n");
                        }
                        iTrans++;
                        if (bEmit) {
                            hintStr.append(szTripleAlias + " ");
                            if (!queryFlags.containsKey(Hint.QueryOption.NO_OPT_TRANS_FOR_LEADING) && usKeyword.equalsIgnoreCase("LEADING")) {
                                iLeadPos++;
                                hint0leadPosMap.put(szTripleAlias.toUpperCase(), iLeadPos);
                            }
                            if (m_bLog)
                                QueryUtils.log("SqlHint0:" + hintStr.toString() + "%\n");

                        }
                    }
                }
                else {
                    if (m_bLog)
                        QueryUtils.log("Skipped Item#" + iItem + "* Item=" + szItem.substring(0, iNextPos) + "*\n");
                }

                // Advance past the item just handled; trimming collapses repeated spaces between
                // items.
                szItem = szItem.substring(iNextPos, szItem.length()).trim();
            }

            // The closing token is added only when something was opened for this occurrence.
            if (bEmit && iTrans > 0) {
                hintStr.append(sqlEndToken);
                if (m_bLog)
                    QueryUtils.log(hintStr.toString() + "%\n");
            }

            // Resume after the first endToken at or after this occurrence, which lies past its
            // item list.
            iStartPos = hint0.indexOf(endToken, iBegPos) + 1;
        }
    }
    
    /**
     * A null set means no exclusions. The alias is upper-cased before the lookup, so 't0' and 'T0'
     * are treated alike.
     */
    private boolean isTAliasExcluded(String alias){
        boolean bVal = false;
        if(this.excludedTripleTabs != null && 
                this.excludedTripleTabs.contains(alias.toUpperCase())){
            bVal = true;
        }
        return bVal;
    }
    
    /**
     * Same rule for value-table aliases: null means none excluded, and the probe is upper-cased
     * before the lookup.
     */
    private boolean isVAliasExcluded(String alias){
        boolean bVal = false;
        if(this.excludedValueTabs != null && 
                this.excludedValueTabs.contains(alias.toUpperCase())){
            bVal = true;
        }
        return bVal;
    }
    
}
