/*
 * Declares the contract for a node in a SPARQL query tree. Each node has one of three types (join,
 * optional or minus), a parent and indexed children, and carries triples blocks, filters, hints
 * and variable sets like those of SPARQLBGP. The rearrangement methods compute projections, pushed
 * BGPs, lexical and in-scope variables, filters and selectivity over the tree. The query-builder
 * methods then turn the prepared tree into SQL text, and collectSPMComponents extracts SPM
 * components.
 */
package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

public interface SPARQLTreeNode
{
    // Type constants
    public final static int JOIN_NODE    = 0;
    /**
     * Values accepted by setType and returned by getType; addChild(child, type) takes a type of
     * the same kind for the child.
     */
    public final static int OPT_NODE     = 1;
    public final static int MINUS_NODE   = 2;
   
    // Flag values
    public final static int IS_OVERLOADED      = 0x01;
    /**
     * The flags are separate bits, so they can be ORed into one int.
     */
    public final static int OVERLOADED_NL      = 0x02;
    public final static int JOIN_INSIDE        = 0x04;
   
    // Type setup
    public void   setType(int type);

    // Node setup/rearrangements
    public void          setParent(SPARQLTreeNode p);
    public void          addChild(SPARQLTreeNode child);
    /**
     * Overload that attaches a child together with a node type, such as OPT_NODE or MINUS_NODE.
     */
    public void          addChild(SPARQLTreeNode child,
                                  int            type);
    public void          addTriplesBlock(SPARQLTriplesBlock tb) throws RDFException;
    public void          addOptionalTriplesBlock(SPARQLTriplesBlock tb) throws RDFException;
    public void          addFilter(Filter f);
    public void          addUserHint(String hint);
    /**
     * Same signatures as the hint methods in SPARQLBGP, declared at node level.
     */
    public String        getJoinHint(String leftVar,
                                     String rightVar);
    public String        getAntiJoinHint();
    /**
     * Takes a BGP and a variable name, in the same shape as SPARQLBGP.pushBGP.
     */
    public void          pushBGP(SPARQLBGP       bgp,
                                 String     var);
    public boolean       needsParentBGPPushDown();

    // Query info getters
    public Set<String>              getBGPVars();
    public Set<String>              getOptionalBGPVars();
    public List<SPARQLTriplesBlock> getBGPTriplesBlocks();
    public List<SPARQLTriplesBlock> getBGPMandatoryTriplesBlocks();
    public List<SPARQLTriplesBlock> getBGPOptionalTriplesBlocks();
    public List<Filter>             getAllFilters();
    public void                     setIsGraphQuery(boolean isGraphQuery);
    public boolean                  isGraphQuery();
    public void                     setActiveGraph(ASTTripleAtom graph);
    public ASTTripleAtom            getActiveGraph();
    public void                     addJoinVarsForHint(Set<String> varset);
    /**
     * Filter setup is split across allocateFilters and initFilters, both of which may throw
     * RDFException.
     */
    public void                     allocateFilters() throws RDFException;
    public void                     popSPMAuxTabsInfo();
    
    
    // Tree rearrangements
    public void       setProjections() throws RDFException;
    public void       setPushedBGPs() throws RDFException;
    public void       setLexVars() throws RDFException;
    public void       propagateLexVars() throws RDFException;
    /**
     * Receives the in-scope variables of a child.
     */
    public void       setInScopeVars(Set<String> childInscopeVars) throws RDFException;
    public void       setInScopeLexVars(Set<String> childInscopeLexVars) throws RDFException;
    public void       initFilters() throws RDFException;
    public boolean    verifyPushedBGPs() throws RDFException;
    public void       setLocalSelectivity();
    /**
     * Unlike SPARQLBGP.setGlobalSelectivity, which takes pushed-variable counts and returns
     * nothing, this takes a forced selectivity and returns an int.
     */
    public int        setGlobalSelectivity(int forcedSF);
    public void       markForUnmask();
    public void       unmarkForUnmask();
    /**
     * Bind IDs are kept in a SortedSet, so iteration follows ascending ID order.
     */
    public void       setBindIds(SortedSet<Integer> bindIds);
    public SortedSet<Integer>           getBindIds();
    public Set<String>                  getCumulativeBindVars();
    public void       setSparqlText(String sqlText);
    public String     getSparqlText();
    /**
     * Stores the overloaded-service information as a plain int.
     */
    public void       setOverloadedServiceInfo(int info);
    public int        getOverloadedServiceInfo();
    public void       resetVarLists();
    public int        getBGPId();
    
    // Query components
    public void                                       addProjectVars(Set<String> vars);
    public void                                       addProjectVar(String var);
    public Set<String>                                getLobVars();
    public Set<String>                                getVcVars();
    public Set<String>                                getAllLexVars();
    public Set<String>                                getRequiredLexVars();
    public void                                       addLexVar(String v);
    public void                                       addLexVars(Set<String> varset);
  
    
    // Tree info access
    public boolean                       isEmpty();
    /**
     * Offers two separate emptiness checks, one for contained BGPs and one for the local BGP.
     */
    public boolean                       containsEmptyBGP();
    public boolean                       containsEmptyLocalBGP();
    public Set<String>                   getDefiniteBoundVars();
    public Set<String>                   getDefiniteBoundAndPushedVars();
    public int                           getType();
    public SPARQLTreeNode           getParent();
    /**
     * Children are addressed by index from 0 up to getNumChildren() - 1; removeChild returns the
     * node it removed.
     */
    public SPARQLTreeNode           getChild(int i);
    public SPARQLTreeNode           removeChild(int i);
    public int                           getNumChildren();
    /**
     * Filters are split into local and non-local lists, while getAllFilters returns them together.
     */
    public List<Filter>                  getLocalFilters();
    public List<Filter>                  getNonLocalFilters();
    public boolean                       hasChildVarFilter();
    public boolean                       hasExistsFilter();
    public Set<String>                   getBGPAndPushedVars();
    public Set<String>                   getCumulativeVars();
    public Set<String>                   getCumulativeAndPushedVars();
    public Set<String>                   getPushCandidates();
    public Set<String>                   getCumulativeHintVars();
    public Set<String>                   getProjectVars();
    /**
     * Takes the same parameter shape as SPARQLBGP.genOuterSelectComponents and can throw
     * SQLException while building the outer select.
     */
    public void                          genOuterSelectComponents(Set<String>          rootBGPJoinCondVars,
                                                                  Set<String>          allBGPsConds,
                                                                  Map<String,List<String>>        varColMap,
                                                                  String[]             formatColNames,
                                                                  String[]             varBVColNames,
                                                                  Map<String,String>        subQAliases,
                                                                  Set<String>          lobVars) throws SQLException;
    // Query builder
    public String     buildSubQForCLOB(String bgpName,
                                       String lobVar,
                                       String lobVarCol) throws SQLException;
    public void                          pushJoinVarsForHint();
    public void                          setLimit(int _limit);
    /**
     * Together with the limit and the hint variables pushed above, this produces the node's SQL.
     */
    public String                        toSQL() throws RDFException;
    public String                        toString(String indent);
    
    // Extract the SPM components
    public SPMComponents collectSPMComponents();
    
}
