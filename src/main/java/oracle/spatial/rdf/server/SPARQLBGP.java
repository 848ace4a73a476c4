package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * Contract for a basic graph pattern: its triples blocks (mandatory and OPTIONAL), filters,
 * variable sets, hints and selectivity. It is used first during parsing and then during SQL
 * generation.
 */
public interface SPARQLBGP
{
    // SPARQL engine: add user hint to this BGP
    public void addUserHint(String hint);

    // SPARQL engine: get the best join hint between leftVar and rightVar
    public String getJoinHint(String leftVar,
                              String rightVar);

    // SPARQL engine: get the anti join hint, if any
    public String getAntiJoinHint();

    // SPARQL engine: get the join hint for the value SPARQL builtin filter
    public String getValueJoinHint(Collection<String> exprVars,
                                   String                  var);

    // SPARQL parsing: add a SPARQL triples block
    public void addTriplesBlock(SPARQLTriplesBlock tb) throws RDFException;

    // SPARQL parsing: add a SPARQL OPTIONAL triples block
    public void addOptionalTriplesBlock(SPARQLTriplesBlock tb) throws RDFException;

    // SPARQL parsing: get the number of triples
    public int getNumTriples();

    // SPARQL parsing: add a filter
    public boolean addFilter(Filter f);

    // SPARQL parsing: add a set of projection variables
    public Set<String> addProjectVars(Set<String> vars);

    // SPARQL parsing: add a projection variable
    public boolean addProjectVar(String v);

    // SPARQL parsing: get all the lexical values vars in this BGP *only*.
    //                 This method does not distinguish between lexical vars
    //                 selected in an inner query and thus not required,
    //                 and the ones refd by the consumer query. 
    public Set<String> getAllLexVars();

    // SPARQL parsing: get the lexical values vars that are required to be 
    //                 dereferenced prior to leaving the engine 
    public Set<String> getRequiredLexVars();

    // SPARQL parsing: add an internal lexical values var
    public boolean addLexVar(String v);

    // SPARQL parsing: add a set of internal lexical values vars
    public Set<String> addLexVars(Set<String> varset);

    // SPARQL engine: push another BGP into this one
    public void pushBGP(SPARQLBGP   bgp,
                        String var);

    // SPARQL engine: whether the parent BGP needs to be pushed down into this one
    public boolean needsParentBGPPushDown();

    // SPARQL engine: verify the pushed BGP
    public boolean verifyPushedBGP();

    // SPARQL engine: compute the local BGP selectivity
    public void setLocalSelectivity();

    // SPARQL engine: get the local BGP selectivity
    public int getLocalSelectivity();

    // SPARQL engine: set the global BGP selectivity
    public void setGlobalSelectivity(int pushed_vars);

    // SPARQL engine: set the global join vars to generate join hints for
    public void addJoinVarsForHint(Set<String> varset);

    // SPARQL Parsing: clone
    public SPARQLBGP shallowClone() throws RDFException;
    
    // SPARQL engine: set the CONSTRUCT query flag
    public void setIsGraphQuery(boolean isGraphQuery);
    
    // SPARQL engine: get the CONSTRUCT query flag
    public boolean isGraphQuery();

    // SPARQL engine: set the active graph
    public void setActiveGraph(ASTTripleAtom graph);
    
    // SPARQL parsing: get the bind vars, if any exist
    public Set<String> getBindVars();

    // SPARQL compiling: pop SPM aux tabls info
    public void popSPMAuxTabsInfo();

    // SPARQL compiling: get the SPM aux tabls value vars
    public Set<String> getSPMAuxValueVars();
    
    
    // SPARQL compiling: get the BGP id
    public int getId();

    // SPARQL compiling: push required outer filters
    public void genOuterSelectComponents(Set<String>    joinCondVars,
                                         Set<String>    allBGPConds,
                                         Map<String,List<String>>  varColsMap,
                                         String[]       colNames,
                                         String[]       vColNames,
                                         Map<String,String>        varMap,
                                         Set<String>    requiredLobVars) throws SQLException;
    
    // SPARQL compiling: build subq for CLOB
    public String buildSubQForCLOB(String bgpName,
                                   String lobVar,
                                   String lobVarCol) throws SQLException;

    // SPARQL compiling: build subq for CLOB: overloaded version with additional
    //                   column prefixes
    public String buildSubQForCLOB(String bgpName,
                                   String lobVar,
                                   String lobVarCol,
                                   Set<String> varPrefix) throws SQLException;
    
    // SPARQL compling: build the distinct graphs query
    public String distinctGraphsQuery(String ptn_F,
                                      boolean isDatasetQuery);
           
    // Retrieve information on the BGP
    public List<Filter>                  getFilters();
    /**
     * Read-only views of the variables and blocks collected during parsing and engine setup.
     */
    public Set<String>                   getBGPVars();
    public Set<String>                   getMandatoryBGPVars();
    public Set<String>                   getOptionalBGPVars();
    public List<SPARQLTriplesBlock>      getTriplesBlocks();
    public List<SPARQLTriplesBlock>      getMandatoryTriplesBlocks();
    public List<SPARQLTriplesBlock>      getOptionalTriplesBlocks();
    public Set<String>                   getJoinVarsForHint();
    public Set<String>                   getBGPAndPushedVars();
    public Set<String>                   getDefiniteBoundVars();
    public Set<String>                   getDefiniteBoundAndPushedVars();
    public Set<String>                   getProjectVars();
    public Set<String>                   getHintVars();
    public Set<String>                   getLobVars();
    public Set<String>                   getVcVars();
    public boolean                       refsNonExistingTerm();
    public String                        toSQL() throws RDFException;
    public String                        toString(String indent);
    
    // Extract the SPM components
    public SPMComponents extractSPMComponents();
}
