package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * SimpleSPARQLTreeNode: Encapsulation of a simple query.
 *
 */
public class SimpleSPARQLTreeNode extends AbstractSPARQLTreeNode
  implements SPARQLTreeNode
{

  // Variables the BGP rejected for projection; they are added when the BGP
  // subquery is wrapped
  private Set<String> rejectedBGPProjections;
  
  // Variables for lexical value lookup required for non-local purposes, in
  // addition to those required within the BGP
  private Set<String> rejectedBGPLexVars;
  
  private String valuesTab;
  
  /**
   * Constructor
   * @param pbgpid  ID of parent BGP
   * @param pctx    SQL generation context
   */
  public SimpleSPARQLTreeNode(int pbgpid, SQLGenContext pctx, int ptype)
  {
    this(pbgpid, pctx, ptype, null);
  }

  /**
   * Constructor with query text
   * @param pbgpid      ID of parent BGP
   * @param pctx        SQL generation context
   * @param ptype       Type of node (basic, optional, minus)
   * @param queryText   SPARQL query text, if already known
   */
  public SimpleSPARQLTreeNode(int pbgpid, SQLGenContext pctx, int ptype,
    String queryText)
  {
    super(pbgpid, pctx, ptype);
    setSparqlText(queryText);
    rejectedBGPProjections = new HashSet<String>();
    rejectedBGPLexVars = new HashSet<String>();
    // A local values table given in the context overrides the default one named from the prefix.
    valuesTab =
      QueryUtils.getLocalValueDollarName(pctx.clnPfxForRdfObjName);
    if (pctx.localValues != null)
      valuesTab = pctx.localValues;
  }
  
  /* (non-Javadoc)
   * @see oracle.spatial.rdf.server.SPARQLTreeNode#getRequiredLexVars()
   */
  @Override
  public Set<String> getRequiredLexVars()
  {
    // Every variable that is required for use as a lexical value is in this
    // node must go into the result set.
    if (myRequiredLexVars == null) {
      myRequiredLexVars = new HashSet<String>();
      
      if (myBGP != null)
        myRequiredLexVars.addAll(myBGP.getRequiredLexVars());
      
      // A child's lexical variables are kept only if the child actually binds them.
      for (int i = 0; i < getNumChildren(); i++)
        myRequiredLexVars.addAll(QueryUtils.
          getCommonVars(getChild(i).getRequiredLexVars(),
            getChild(i).getCumulativeVars()));
            
      for (Filter f : myFilters)
        myRequiredLexVars.addAll(f.getRequiredLexVars());
      
      // unless disabled, variables that are definitely bound as value ids
      // do not need a lexical form
      if (!ctx.disableVidLexOpt) {
        Set<String> vidVars = getDefBoundVidVars();
        for (String v : vidVars)
          myRequiredLexVars.remove(v);   
      }        
      
      // Cached on first call and made read-only; later changes to the BGP, children or filters are
      // not reflected.
      myRequiredLexVars = Collections.unmodifiableSet(myRequiredLexVars);
    }
    return myRequiredLexVars;
  }
  
  /* (non-Javadoc)
   * @see oracle.spatial.rdf.server.SPARQLTreeNode#setProjections()
   */
  @Override
  public void setProjections() throws RDFException
  {
    int numChildren = getNumChildren();

    // First, remove variables that are bound in my BGP or in a child
    // and cannot be pushed.
    Set<String> origProjectVars = new HashSet<String>(getProjectVars());
    Set<String> pushedVars = new HashSet<String>();
    for (String v : origProjectVars) {
      // Variables that are bound but cannot be pushed down are removed from the project list
      // before any projections are assigned.
      if (myBGP.getBGPVars().contains(v) && !localBGPFilters.contains(v))
        pushedVars.add(v);
      for (int i = 0; i < numChildren; i++) {
        SPARQLTreeNode nextChild = getChild(i);
        if (nextChild.getCumulativeVars().contains(v) &&
          !nextChild.getPushCandidates().contains(v)) {
          pushedVars.add(v);
        }
      }
    }
    origProjectVars.removeAll(pushedVars);
    
    // All the variables that must be definitely bound in the result
    Set<String> childDefiniteProjected = new HashSet<String>();

    // List of all necessary variables to be returned by child
    List<Set<String>> childProjected = new ArrayList<Set<String>>(numChildren+1);

    // Initialize it
    for (int i = 0; i < numChildren+1; i++)
      childProjected.add(new HashSet<String>());
    
    // Now, get all the BGP and filter variables that need to be joined.
    Set<String> postRequiredVars = new HashSet<String>();
    postRequiredVars.addAll(getJoinVarsForFilters(localBGPFilters));
    postRequiredVars.addAll(myBGP.getBindVars());
    postRequiredVars.addAll(myBGP.getSPMAuxValueVars());
    
    // children variables that are definitely bound can be directly projected.
    Set<String> commonVars = QueryUtils.getCommonVars(getProjectVars(), postRequiredVars);
    childDefiniteProjected.addAll(commonVars);
    childProjected.get(0).addAll(childDefiniteProjected);
    rejectedBGPProjections.addAll(myBGP.addProjectVars(commonVars));
    
    // Propagate variables
    Iterator<String> varIterator;
    for (int i = 0; i < numChildren; i++) {
      SPARQLTreeNode child = getChild(i);
      int childType = child.getType();
      
      // Intersection between project vars and push candidates,
      // cumulative vars also has push candidates, but that doesn't matter
      Set<String> simpleProjVars = QueryUtils.getCommonVars(
        QueryUtils.getCommonVars(getProjectVars(), child.getPushCandidates()),
          child.getCumulativeVars());
      
      // If variables are common to the project vars of the parent and are
      // definite bound in the child, they represent simple joins, and can be 
      // special cased as a project variable.
      if (childType == 0) {
        Set<String> defVars = QueryUtils.getCommonVars(simpleProjVars,
          child.getDefiniteBoundVars());
        childDefiniteProjected.addAll(defVars);
        child.addProjectVars(defVars);
      }
      
      // Get the push candidates that are also in need of projection
      child.addProjectVars(QueryUtils.getCommonVars(simpleProjVars, origProjectVars));
      
      // Get the distinct variables to join on in the child filters and projected vars
      Set<String> childFVars = getJoinVarsForFilters(child.getNonLocalFilters());
      Set<String> simpleJoinVars = QueryUtils.getCommonVars(childFVars, child.getCumulativeVars());
      if (childType == 0)
        childDefiniteProjected.addAll(QueryUtils.getCommonVars(
          child.getDefiniteBoundVars(), simpleJoinVars));
      child.addProjectVars(simpleJoinVars);
      
      // Record what is definitely projected up to and including this child
      childProjected.get(i+1).addAll(childDefiniteProjected);
    }
    
    // Filter variables of a child that it does not bind itself must be
    // projected by an earlier node. Try to use the definite bound vars
    // first and only use the optional ones if no definite ones exist.
    // Look before and add at that level, if no definite var is found
    // and the var is in your BGP, add it 
    Set<String> notToProcess = new HashSet<String>();
    for (int i = 0; i < numChildren; i++) {
      SPARQLTreeNode child = getChild(i);
      
      // Filter variables that child i needs but does not bind must come from the BGP or from an
      // earlier child.
      Set<String> newVars = QueryUtils.getDistinctVars(
        getJoinVarsForFilters(child.getNonLocalFilters()), child.getCumulativeVars());      
      newVars.removeAll(childProjected.get(i));
      newVars.removeAll(notToProcess);

      varIterator = newVars.iterator();
      while (varIterator.hasNext()) {
        String nv = varIterator.next();
        boolean found = false;
        // The search runs from the nearest earlier child back to the first, stopping at the first
        // basic child that definitely binds the variable.
        for (int j = i-1; j >= 0 && !found; j--) {
          SPARQLTreeNode prev = getChild(j);
          if (prev.getType() == 0)
            if (prev.getDefiniteBoundVars().contains(nv)) {
              found = true;
              prev.addProjectVar(nv);
              notToProcess.add(nv);
            }
        }
        if (!found && myBGP.getBGPVars().contains(nv)) {
          found = true;
          // If the BGP rejects the projection, it is added later when the BGP subquery is wrapped.
          if (!myBGP.addProjectVar(nv))
            rejectedBGPProjections.add(nv);
          notToProcess.add(nv);
        }
        // When no definite source exists, every earlier child that may bind the variable projects
        // it.
        if (!found) {
          for (int j = i-1; j >= 0; j--) {
            SPARQLTreeNode prev = getChild(j);
            if (prev.getCumulativeVars().contains(nv))
              prev.addProjectVar(nv);
          }
        }
      }
    }

    // Propagate information to the children
    for (int i = 0; i < numChildren; i++)
      getChild(i).setProjections();  
  }
  
  /* (non-Javadoc)
   * @see oracle.spatial.rdf.server.SPARQLTreeNode#setLexVars()
   */
  @Override
  public void setLexVars() throws RDFException
  {
    // Put myRequiredLexVars into place for the filter and BGP
    rejectedBGPLexVars.addAll(
      myBGP.addLexVars(QueryUtils.getCommonVars(getRequiredLexVars(), getBGPVars())));

    // And also for the children
    int numChildren = getNumChildren();
    for (int i = 0; i < numChildren; i++) {
      SPARQLTreeNode child = getChild(i);
      child.addLexVars(QueryUtils.getCommonVars(getRequiredLexVars(),
        child.getCumulativeVars()));  
    }
    
    // Propagate values
    for (int i = 0; i < numChildren; i++)
      getChild(i).setLexVars();
  }
  
  /* (non-Javadoc)
   * @see oracle.spatial.rdf.server.SPARQLTreeNode#toSQL()
   */
  @Override
  public String toSQL() throws RDFException
  {
    return toSQL(null, null, null, null, null, null);
  }
  
  public String toSQL(String fromSQL, Set<String> joinVars,
    Set<String> joinDefVars, Set<String> joinProjVars, Set<String> joinLVars,
      Set<String> joinCumVars) throws RDFException
  {
    return toSQL(fromSQL, Collections.<Integer>emptySet(), Collections.<Filter>emptyList(),
      0, -1, joinVars, joinDefVars, joinProjVars, joinLVars, joinCumVars);  
  }
  
  // Conceptually, the list of *left* children BGPs with no right in parallel with joinvars.
  public String toSQL(String fromSQL, Set<Integer> fromBGPs, List<Filter> fromFilters,
    int ptype, int pBgpId, Set<String> javs, Set<String> jdvs, Set<String> jpvs,
    Set<String> jlvs, Set<String> jcvs) throws RDFException
  {
    StringBuffer queryBuf = new StringBuffer("");
    
    boolean requiresContext = false;
  
    // The first child to process
    int firstChild = 0;
    
    int numChildren = getNumChildren();

    // Joins
    Set<String> onVars;
    Set<String> onDefVars;
    Set<String> onPVars;
    Set<String> onLVars;
    Set<String> onCumVars;
    Set<Integer> onBGPs;
    // Projected variables that are definitely bound
    Set<String> defProjVars;
    // SQL of everything joined so far
    String leftSQL;
    boolean fromLeft = false;
    
    // If the BGP is known to return nothing (because a term does not exist),
    // simply create a query that returns nothing.
    if (myBGP.refsNonExistingTerm() && fromSQL ==  null) {
      
      String allNullQuery = buildAllNullSelect(getCumulativeAndPushedVars(),
        getProjectVars(),getAllLexVars());
      String fromClause = "FROM "+ QueryUtils.getLocalNamespaceDollarName(ctx.clnPfxForRdfObjName);
      String whereClause = "WHERE 1=0";
      
      queryBuf.append(allNullQuery).append("\n");
      queryBuf.append(fromClause).append("\n");
      queryBuf.append(whereClause);
      
    } else {
    
      // If there is an existing FROM clause, start with that. Otherwise, get the
      // left child from this one.
      if (fromSQL != null) {
        fromLeft = true;
        // Everything has been set from above, pass them along.
        String r1SQL = fromSQL;
        
        onVars = new HashSet<String>(javs);
        onDefVars = new HashSet<String>(jdvs);
        onPVars = new HashSet<String>(jpvs);
        onLVars = new HashSet<String>(jlvs);
        onCumVars = new HashSet<String>(jcvs);
        onBGPs = new HashSet<Integer>(fromBGPs);
        
        Set<String> cumVars = new HashSet<String>();
        Set<String> defVars = new HashSet<String>();
        Set<String> projVars = new HashSet<String>();
        Set<String> lexVars = new HashSet<String>();
        Set<String> bgpVars = new HashSet<String>();
        boolean[] hasNoop = new boolean[1];

        defProjVars = new HashSet<String>();
        Set<Integer> myBGPs = new HashSet<Integer>();
        myBGPs.add(getBGPId());
        String spartqlText;
        try {
          spartqlText = translateMyBGP(cumVars, defVars, projVars, lexVars, bgpVars, hasNoop, defProjVars);
        } catch (SQLException e) {
          throw new RDFException(e.getMessage(), e);
        }
        
        requiresContext = hasNoop[0];
        
        // Lexical values still needed by the pushed filters or by this node's BGP
        Set<String> leftLVars = getJoinVarsForFilters(fromFilters);
        leftLVars.addAll(QueryUtils.getCommonVars(getAllLexVars(), myBGP.getBGPVars()));
        Set<String> pushedVars = getCumulativeVars();
        // Keeps only the filter and lexical variables that this node binds, and drops those the
        // BGP already projects.
        leftLVars.removeAll(QueryUtils.getDistinctVars(leftLVars, pushedVars));
        leftLVars.removeAll(projVars);
        
        // The lexical values still missing are joined onto the BGP subquery here, so the pushed
        // filters in buildOn can use them.
        if (leftLVars.size() > 0) {
          String varsForSelect[] = { "" };
          String joinsForFrom[] = { "" };
          String prejoinsForWhere[] = { "" };
          String joinHints[] = { "" };
          Map<String, String> filterMap = new HashMap<String, String>();
    
          try {
            buildFinalValueJoin(leftLVars, leftLVars, getDefiniteBoundVars(), getAllLexVars(),
                varsForSelect, joinsForFrom, prejoinsForWhere, joinHints, filterMap);
          } catch (SQLException e) {
            throw new RDFException(e.getMessage(), e);
          }
          
          // Wrap the BGP subquery with the value joins
          spartqlText = "SELECT R.*" + varsForSelect[0] + "\nFROM (" +spartqlText +") R" + joinsForFrom[0] + "\nWHERE (1=1)" + prejoinsForWhere[0];
          
          // Add this to the set of BGP vars that are available.
          projVars.addAll(leftLVars);
        }
        
        // Build the select
        String r1HintStr = getJoinHint("r1", "r2");
        String selectClause;
        try {
          selectClause = buildSelect(
            onVars, cumVars, onPVars, projVars, onLVars, lexVars, onBGPs, myBGPs, "r1", "r2", r1HintStr);
        } catch (SQLException e) {
          throw new RDFException(e.getMessage(), e);
        }
        
        leftSQL = selectClause + "\n" + buildFrom(r1SQL, spartqlText, getType())
          + "\n" + buildOn(onVars, cumVars, onDefVars, defVars, onLVars, lexVars, onCumVars,
          bgpVars, fromFilters, requiresContext, ptype, pBgpId);
        
        // From here the accumulated sets describe the joined left side, so each later child joins
        // against everything joined so far.
        onVars.addAll(cumVars);
        onCumVars.addAll(bgpVars);
        onPVars.addAll(projVars);
        onLVars.addAll(lexVars);
        
        // Also, keep track of the current BGP that is being joined in
        onBGPs.addAll(myBGPs);
        
        // This now always provides values because it contains the BGP
        onDefVars.addAll(defVars);
        defProjVars.addAll(QueryUtils.getCommonVars(projVars, defVars));
      } else {
        onVars = new HashSet<String>();
        onDefVars = new HashSet<String>();
        onPVars = new HashSet<String>();
        onLVars = new HashSet<String>();
        onBGPs = new HashSet<Integer>();
        onBGPs.add(getBGPId());
        onCumVars = new HashSet<String>();
        boolean[] hasNoop = new boolean[1];
        defProjVars = new HashSet<String>();
        try {
          leftSQL = translateMyBGP(onVars, onDefVars, onPVars, onLVars,
            onCumVars, hasNoop, defProjVars);
        } catch (SQLException e) {
          throw new RDFException(e.getMessage(), e);
        }
        requiresContext = hasNoop[0];
      }
    
      // Rest of the joins
      for (int i = firstChild; i < numChildren; i++) {
        SPARQLTreeNode child = getChild(i);
        String r2SQL;
        
        Set<String> cvars = child.getCumulativeAndPushedVars();
        Set<String> dvars = child.getDefiniteBoundAndPushedVars();
        Set<String> rshcvars = child.getCumulativeVars();
        Set<String> requiredVars = new HashSet<String>(child.getProjectVars());
        
        Set<String> rshlvars = child.getAllLexVars();
        
        Set<Integer> r2BGPs = new HashSet<Integer>();
        if (child instanceof SimpleSPARQLTreeNode)
          r2BGPs.add(child.getBGPId());
                
        boolean useInnerSQL = false;
        // Children are joined in order, and each one sees leftSQL together with the accumulated
        // sets from the BGP and the earlier children.
        if (child instanceof ServiceSPARQLTreeNode && ctx.serviceJoinPushDown) {
          r2SQL = ((ServiceSPARQLTreeNode)child).toSQL(onVars,leftSQL);
        } else if ((child.getOverloadedServiceInfo() & 2) != 0) {
          // Evaluate the child through an inline sem_match_nl call; with flag 4 the
          // left results are passed in and the call returns the whole join
          useInnerSQL = (child.getOverloadedServiceInfo() & 4) != 0;
          try {
            r2SQL = ((SimpleSPARQLTreeNode)child).getInnerSQL(
              onVars, onPVars, onLVars, cvars, requiredVars, rshlvars, leftSQL,
                useInnerSQL);
          } catch (SQLException e) {
            throw new RDFException(e.getMessage(), e);
          }
          
          // getInnerSQL returns null when the child shares no variable with the left side.
          if (r2SQL == null) {
            useInnerSQL = false; // no join variables, use the plain child SQL
            r2SQL = child.toSQL();
          }
        } else if (ctx.topDownOpt && isTdwnCompatible(child, onVars)) {
          r2SQL = ((SimpleSPARQLTreeNode)child).toSQL(leftSQL, onBGPs,
            childJoinFilters.get(i), getType(), getBGPId(),
            onVars, onDefVars, onPVars, onLVars, onCumVars);
          // The child's SQL already contains the left side joined in, so it replaces leftSQL
          // instead of being joined again.
          useInnerSQL = true;
        } else {
          r2SQL = child.toSQL();
        }
        
        // A minus child does not add variables, so the accumulated sets are left unchanged.
        if (child.getType() == 2) {
          String minusHint = child.getAntiJoinHint(); 
          try {
            leftSQL = wrapForMinus(onVars, cvars, onDefVars, dvars,
              onPVars, requiredVars, onLVars, rshlvars, onBGPs, leftSQL,
                r2SQL, "r1", "r2", minusHint);
          } catch (SQLException e) {
            throw new RDFException(e.getMessage(), e);
          }
        } else {
  
          String joinSQL;
          if (!useInnerSQL) {
            // get hints for the join
            String js = child.getJoinHint("r1", "r2");
            // The first child joined to an empty BGP gets no join hint.
            if (i == 0 && myBGP.getNumTriples() == 0)
              js = "";
            requiresContext = requiresContext || child.containsEmptyBGP();
            
            String selectClause;
            try {
              selectClause = buildSelect(
                onVars, cvars, onPVars, requiredVars, onLVars, rshlvars,
                onBGPs, r2BGPs, "r1", "r2", js);
            } catch (SQLException e) {
              throw new RDFException(e.getMessage(), e);
            }
            
            joinSQL = selectClause + "\n" + buildFrom(leftSQL, r2SQL, child.getType())
              + "\n" + buildOn(onVars, cvars, onDefVars, dvars, onLVars, rshlvars,
              onCumVars, rshcvars, childJoinFilters.get(i), requiresContext, ptype, -1);
          } else {
            joinSQL = r2SQL;
          }
          leftSQL = joinSQL;
  
          onVars.addAll(cvars);
          onCumVars.addAll(rshcvars);
          onPVars.addAll(requiredVars);
          onLVars.addAll(rshlvars);
          onBGPs.addAll(r2BGPs);          
          
          // Only basic children make their variables definitely bound; optional children may leave
          // them null.
          if (child.getType() == 0) {
            onDefVars.addAll(dvars);
            defProjVars.addAll(QueryUtils.getCommonVars(requiredVars, dvars));
          }
        }
      }
    
      Set<String> fJoinVars = getJoinVarsForFilters(localNonBGPFilters);
      fJoinVars.removeAll(getBindVarsForFilters(localNonBGPFilters));
      fJoinVars.addAll(getProjectVars());
      
      // Projected variables whose values are materialized by the joins
      Set<String> matAtSPM = new HashSet<String>(onPVars);
      for (int i = 0; i < numChildren; i++) {
        SPARQLTreeNode child = getChild(i);
        matAtSPM.removeAll(QueryUtils.getDistinctVars(child.getCumulativeVars(), child.getProjectVars()));
      }
      matAtSPM.removeAll(QueryUtils.getDistinctVars(myBGP.getBGPVars(), myBGP.getProjectVars()));
      
      // Treat the materialized variables as already having values
      defProjVars.addAll(matAtSPM);
 
      Set<String> finalLVars = QueryUtils.getDistinctVars(fJoinVars, defProjVars);
      Set<String> finalPVars = QueryUtils.getDistinctVars(getProjectVars(), defProjVars);
                
      Set<String> finalAllLVars = new HashSet<String>(getAllLexVars());
      Set<String> possAutoPVars = QueryUtils.getCommonVars(defProjVars, finalAllLVars);
      Set<String> finalLVarsAnswer = new HashSet<String>();
      
      // lexical values still to be produced for the variables projected by my BGP
      finalLVarsAnswer.addAll(QueryUtils.getCommonVars(possAutoPVars, QueryUtils.getDistinctVars(
        myBGP.getProjectVars(), myBGP.getAllLexVars())));
      
      // and for the variables projected by each child
      for (int i = 0; i < numChildren; i++) {
        SPARQLTreeNode child = getChild(i);
        finalLVarsAnswer.addAll(QueryUtils.getCommonVars(possAutoPVars, QueryUtils.getDistinctVars(
          child.getProjectVars(), child.getAllLexVars())));
      }
      
      // With no filters, no limit, no pushed BGP and no missing value joins, the joined SQL is
      // already the result and is not wrapped.
      if (localNonBGPFilters.isEmpty() && limit < 0 &&
        !pushingMyBGP && finalLVars.isEmpty() && finalLVarsAnswer.isEmpty()) {
        queryBuf.append(leftSQL);
      } else {
        String topSQL;
        String topWithText = "";
        
        if (pushingMyBGP) {
          try {
            topWithText = buildBGPWith();
          } catch (SQLException e) {
            throw new RDFException(e.getMessage(), e);
          }
        }
        
        // These two names are aliases, not copies, so adding to them also adds to finalAllLVars
        // and defProjVars.
        Set<String> topAllLexVars = finalAllLVars;
        Set<String> topDefVars = defProjVars;
        if (fromLeft) {
          topAllLexVars.addAll(onLVars);
          topDefVars.addAll(QueryUtils.getDistinctVars(onPVars, finalPVars));
        }
        
        // Finalize projection
        String topVarsForSelect[] = { "" };
        String topJoinsForFrom[] = { "" };
        String topPrejoinsForWhere[] = { "" };
        String topJoinHints[] = { "" };
        Map<String, String> topFilterMap = new HashMap<String, String>();
  
        // In the top-down case the definitely bound variables come from the parent's jdvs;
        // otherwise they come from this node.
        Set<String> rvars = jdvs;
        if (!fromLeft)
          rvars = getDefiniteBoundVars();
        
        try {
          buildFinalValueJoin(finalLVars, finalPVars, rvars,
            finalAllLVars, topVarsForSelect, topJoinsForFrom,
              topPrejoinsForWhere, topJoinHints, topFilterMap);
        } catch (SQLException e) {
          throw new RDFException(e.getMessage(), e);
        }
    
        try {
          topSQL = buildSelect(
            onVars, new HashSet<String>(), topDefVars, new HashSet<String>(), topAllLexVars,
              new HashSet<String>(), onBGPs, new HashSet<Integer>(), finalLVarsAnswer,
                "R", "", topJoinHints[0]);
        } catch (SQLException e) {
          throw new RDFException(e.getMessage(), e);
        }
    
        String topFrom = new StringBuilder().append("FROM (").append(leftSQL).append(") ")
          .append("R").toString();
        
        String whereClause = "WHERE (1=1) ";
        
        topSQL += topVarsForSelect[0];
        topFrom += topJoinsForFrom[0];
        whereClause += topPrejoinsForWhere[0];
        
        // Each bind variable object used in the filters is added to the FROM clause under its own
        // alias.
        for (ASTTripleAtom.BindVar bindFVar : getBindVarObjsForFilters(localNonBGPFilters))
          topFrom += ", " + bindFVar.getAlias() + " " + bindFVar.getAlias();
        
        queryBuf.append(topWithText);
        queryBuf.append(topSQL).append("\n").append(topFrom).append("\n").append(whereClause);
        queryBuf.append(buildFinalWhere(topFilterMap, localNonBGPFilters, queryBuf.toString(),
          getCumulativeAndPushedVars(), getProjectVars(), getAllLexVars(),
            getCumulativeVars()));
        // ROWNUM is applied after the filters in the same WHERE clause.
        if (limit >= 0)
          queryBuf.append(" AND ROWNUM <= " + limit);
      }
    }
    return queryBuf.toString();
  }

  // check if the preconditions for top-down SQL generation (TDWN) are satisfied.
  private boolean isTdwnCompatible(SPARQLTreeNode child, Set<String> onVars)
  {
    // The checks run in order, and each later check runs only while ok is still true.
    boolean ok = true;
    
    // must be simple
    if (!(child instanceof SimpleSPARQLTreeNode))
      ok = false;
    
    // must be basic or optional
    else if (child.getType() != 0 &&
             child.getType() != 1)
      ok = false;
    
    else {
      // no existence filters supported for TDWN
      if (child.hasExistsFilter())
        ok = false;

      // It does not support minus in any of its children 
      for (int j = 0; j < child.getNumChildren() && ok; ++j)
        if (child.getChild(j).getType() == 2)
          ok = false;
      
      // Optional grandchildren must not bind variables outside the child's BGP
      // that are already joined on
      if (ok) {
        // A grandchild optional variable that lies outside the child's BGP but is already joined
        // on the left would change how the optional pattern matches when the left rows are pushed
        // down.
        Set<String> included = child.getBGPVars();
        for (int j = 0; j < child.getNumChildren() && ok; ++j) {
          SPARQLTreeNode grandchild = child.getChild(j);
          if (grandchild.getType() == 1) {
            // see if grandchild vars, local to that node, match onVars
            Set<String> localVars = new HashSet<String>(grandchild.getCumulativeVars());
            localVars.removeAll(included);
            for (String s : localVars)
              if (onVars.contains(s))
                ok = false;
          }
        }
      }
      
      // further restrictions for an optional child
      if (ok && child.getType() == 1) {
        if (child.hasChildVarFilter())
            // child variable filters not supported.
            ok = false;
          else {
            // every grandchild must itself be a simple optional node
            for (int j = 0; j < child.getNumChildren() && ok; ++j) {
              SPARQLTreeNode grandkid = child.getChild(j);
              if (!(grandkid instanceof SimpleSPARQLTreeNode) || grandkid.getType() != 1)
                ok = false;
            }
          }
      }
    }

    return ok;
  }
    
  private String getInnerSQL(Set<String> onVars, Set<String> onPVars,
    Set<String> onLVars, Set<String> cumVars, Set<String> requiredVars,
    Set<String> rshlvars, String fromSQL, boolean pushedResults) throws SQLException
  {
    String iterFn = "sem_match_nl";
    
    Set<String> joinVars = QueryUtils.getCommonVars(onVars, cumVars);
    
    Iterator<String> joinIterator;
    String v;
    StringBuffer colsAsResults = new StringBuffer("");
    StringBuffer lexNeedsVid = new StringBuffer("");
    StringBuffer valsNeeded = new StringBuffer("");
    StringBuffer termsNeeded = new StringBuffer("");
    StringBuffer equivJoins = new StringBuffer("");
    // With no shared variables there is nothing to push into sem_match_nl, so the method returns
    // null and the caller falls back to the child's own SQL.
    if (joinVars.size() > 0) {
      
      // For every variable to join on, flag whether the left side provides it as a lexical value
      equivJoins.append("'");
      joinIterator = joinVars.iterator();
      while (joinIterator.hasNext()) {
        v = joinIterator.next();
        
        QueryUtils.appendToList(equivJoins, v, " ", "'");
        
        // The flag after each variable tells the table function whether the pushed cursor supplies
        // that variable as a lexical term (1) or as an id (0); buildDistinct uses the same split.
        if (onLVars.contains(v)) {
          QueryUtils.appendToList(equivJoins, "1" , " ", "'");
        } else {
          QueryUtils.appendToList(equivJoins, "0" , " ", "'");
        }
       }
       equivJoins.append("'");
       
      // The actual pushed results
      colsAsResults.append("cursor(");
      // When the left results are pushed whole, the call returns the full join; otherwise only the
      // distinct join columns are sent.
      if (pushedResults) {
        colsAsResults.append(fromSQL);
      } else
        colsAsResults.append(buildDistinct(joinVars, onLVars, fromSQL));
      
      colsAsResults.append(")");
      
      StringBuffer models = new StringBuffer("'");
      for (int i = 0; i < ctx.models.length; i++)
      {
    	  QueryUtils.appendToList(models, ctx.models[i], " ", "'");
      }
      models.append("'");

      Set<String> varsReturn;
      Set<String> lexReturn;
      Set<String> lexUsedInPlace;
      // A pushed call also returns the left side's columns, so the id, value and term lists cover
      // the union of both sides.
      if (pushedResults) {
        varsReturn = QueryUtils.getUnion(onVars, cumVars);
        lexReturn = QueryUtils.getUnion(onPVars, requiredVars);
        lexUsedInPlace = QueryUtils.getUnion(onLVars, rshlvars);
      } else {
        varsReturn = cumVars;
        lexReturn = requiredVars;
        lexUsedInPlace = rshlvars;
      }
      
      // variables returned only as ids
      lexNeedsVid.append("'");
      joinIterator = varsReturn.iterator();
      while (joinIterator.hasNext()) {
        v = joinIterator.next();
        if (!lexUsedInPlace.contains(v) && !lexReturn.contains(v))
          QueryUtils.appendToList(lexNeedsVid, v , " ", "'");
      }
      lexNeedsVid.append("'");
      
      // projected variables returned with their values
      valsNeeded.append("'");
      joinIterator = lexReturn.iterator();
      while (joinIterator.hasNext()) {
        v = joinIterator.next();
        if (!lexUsedInPlace.contains(v))
          QueryUtils.appendToList(valsNeeded, v , " ", "'");
      }
      valsNeeded.append("'");

      // projected variables returned as lexical terms
      termsNeeded.append("'");
      joinIterator = lexUsedInPlace.iterator();
      while (joinIterator.hasNext()) {
        v = joinIterator.next();
        if (lexReturn.contains(v))
          QueryUtils.appendToList(termsNeeded, v , " ", "'");
      }
      termsNeeded.append("'");
      
      StringBuffer indexStatus = new StringBuffer("'INVALID'");
      StringBuffer options = new StringBuffer();
      options.append("''' ");
      // request RDFT information for the variables
      options.append("PLUS_RDFT=VC").append(" ");     
      options.append(ctx.queryOptions).append(" '''");
      
      // The lists of graph and named graph URIs.  These must be separated by spaces.
      StringBuffer graphList = new StringBuffer("'");
      for (String g : ctx.defaultGraphList) {
        QueryUtils.appendToList(graphList, g , " ", "'");
      }
      graphList.append("'");
      
      StringBuffer namedGraphList = new StringBuffer("'");
      for (String g : ctx.namedGraphsList) {
        QueryUtils.appendToList(namedGraphList, g , " ", "'");
      }
      namedGraphList.append("'");
      
      String newText = getSparqlText();
      
      String bgpID = "";
      // In top-down mode each row gets a BGP$ marker column: a variable's id when the node has
      // variables, otherwise the constant 1, so a non-null value shows the BGP matched.
      if (ctx.topDownOpt) {
        if (cumVars.size() > 0)
          bgpID += ", "+cumVars.iterator().next()+"$RDFVID";
        else
          bgpID += ", "+1;
        bgpID += " AS BGP$"+this.getBGPId();
      }
      
      return new StringBuffer("")
        .append("select SM.*")
        .append(bgpID)
        .append(" from table("+iterFn+"(")
        .append("\nstr_query=>").append(QueryUtils.enquoteLiteral(newText))
        .append(",\nstr_models=>").append(models)
        .append(",\nstr_index_status=>").append(indexStatus)
        .append(",\nstr_options=>").append(options)
        .append(",\nstr_graphs=>").append(graphList)
        .append(",\nstr_named_graphs=>").append(namedGraphList)
        .append(",\nid_vars=>").append(lexNeedsVid)
        .append(",\nval_vars=>").append(valsNeeded)
        .append(",\nterm_vars=>").append(termsNeeded)
        .append(",\njoin_vars=>").append(equivJoins)
        .append(",\npushed_results=>").append(colsAsResults)
        .append(",\nnetwork_owner=>").append(QueryUtils.enquoteLiteral(ctx.clnNetworkOwner))
        .append(",\nnetwork_name=>").append(QueryUtils.enquoteLiteral(ctx.clnNetworkName))
        .append(")")
        .append(") ")
        .append("SM").toString();
    }
    
    return null;
  }

  private String buildDistinct(Set<String> varsToSelect, Set<String> lexVars, String fromSQL)
  {
    String ISCLOB = "$ISCLOB";
    StringBuffer buf = new StringBuffer("");
    buf.append("SELECT DISTINCT ");
    
    int i = 0;
    for (String v : varsToSelect) {
      if (i > 0)
        buf.append(", ");
      if (!lexVars.contains(v))
        buf.append(v).append("$RDFVID");
      else {
    	// A lexical join variable is sent as its shortened term form together with its term
    	// column, instead of its id.
    	buf.append(QueryUtils.shortenVNforTerm(v+"$RDFCLOB", v+"$RDFLANG", v+"$RDFLTYP", ctx)).append(" AS ").append(v).append(ISCLOB);
        buf.append(",").append(v).append("$RDFTERM");
      }
      i++;
    }
    buf.append(" FROM(").append(fromSQL).append(")");
    
    return buf.toString();
  }
  private String translateMyBGP(Set<String> cumVars, Set<String> dvars, Set<String> pvars,
    Set<String> lvars, Set<String> cvars, boolean[] hasNoop, Set<String> jvars)
      throws RDFException, SQLException
  {
    // Translate the BGP
    String spartqlText = "";
    // When the BGP is pushed into a WITH clause, only its alias is referenced here; buildBGPWith
    // emits the body at the top of the query.
    if (pushingMyBGP) {
      spartqlText = this.myBgpWithAlias;
    } else {
      spartqlText = genBGPSubquery();
    }
    cumVars.addAll(myBGP.getBGPAndPushedVars());
    dvars.addAll(myBGP.getDefiniteBoundAndPushedVars());
    pvars.addAll(myBGP.getProjectVars());
    // Rejected projections and lexical variables still come out of this node, because
    // genBGPSubquery adds them in its wrapper.
    pvars.addAll(rejectedBGPProjections);
    pvars.addAll(rejectedBGPLexVars);
    lvars.addAll(myBGP.getAllLexVars());
    cvars.addAll(myBGP.getBGPVars());
    // A BGP with no triples produces no graph column of its own, which is what makes later joins
    // require the context join.
    hasNoop[0] = (myBGP.getNumTriples() == 0);
    jvars.addAll(QueryUtils.getCommonVars(pvars, dvars));
    return spartqlText;
  }
  
  // Get all values that are definitely bound from produced values, but not lexical
  private Set<String> getDefBoundVidVars()
  {
    Set<String> tss = new HashSet<String>();
    Set<String> requiredLexVars = myBGP.getRequiredLexVars();
    
    for (String s : myBGP.getDefiniteBoundVars())
      if (!requiredLexVars.contains(s))
        tss.add(s);
    
    for (int i = 0; i < getNumChildren(); i++) {
      SPARQLTreeNode child = getChild(i);
      requiredLexVars = child.getRequiredLexVars();
      // Only basic (type 0) children count, since the variables of optional and minus children may
      // be unbound.
      if (child.getType() == 0) {
        for (String s : child.getDefiniteBoundVars())
            if (!requiredLexVars.contains(s))
              tss.add(s);
      }
    }
    return tss;
  }
  
  // Generate the SQL for my BGP
  private String genBGPSubquery() throws RDFException, SQLException
  {
    String spartqlText = myBGP.toSQL();
    
    // If the BGP rejected projections, lexical variables or filters, wrap it
    // to add them.
    if (!rejectedBGPFilters.isEmpty() || !rejectedBGPProjections.isEmpty() ||
      !rejectedBGPLexVars.isEmpty()) {
      Set<String> projVars = new HashSet<String>();
      projVars.addAll(rejectedBGPProjections);
      for (Filter jf : rejectedBGPFilters)
        projVars.addAll(jf.getfJoinVars());
      projVars.addAll(rejectedBGPLexVars);
      // Variables the BGP already projects need no extra value join.
      projVars.removeAll(myBGP.getProjectVars());
      
      // Generate all the necessary lexical value finds for those values.
      Set<String> allLexVars = myBGP.getAllLexVars();
      Set<String> lexRequired = new HashSet<String>(rejectedBGPProjections);
      lexRequired.addAll(rejectedBGPLexVars);

      // Build final select pieces
      String finalSelect[] = { "" };
      String finalFrom[] = { "" };
      String finalWhere[] = { "" };
      String finalJoinHints[] = { "" };
      Map<String, String> tempMap = new HashMap<String, String>();
      
      buildFinalValueJoin(projVars, lexRequired, myBGP.getDefiniteBoundVars(),
        allLexVars, finalSelect, finalFrom,
          finalWhere, finalJoinHints, tempMap);     
      
      Set<Integer> thisBGP = new HashSet<Integer>();
      thisBGP.add(getBGPId());
      Set<Integer> emptyBGP = Collections.emptySet();
      String newSelect = buildSelect(
        myBGP.getBGPAndPushedVars(), new HashSet<String>(), myBGP.getProjectVars(),
        new HashSet<String>(), allLexVars, new HashSet<String>(), thisBGP, emptyBGP, 
          "R", "", finalJoinHints[0]);
      
      String newFrom = new StringBuilder().append("FROM (").append(spartqlText)
        .append(") ").append("R").toString();
      String newWhere = "WHERE (1=1) ";
      
      newSelect += finalSelect[0];
      newFrom += finalFrom[0];
      newWhere += finalWhere[0];
      
      spartqlText = newSelect + "\n" + newFrom + "\n" + newWhere;
      
      // Build final filters
      String sparqlTextFilters = buildFinalWhere(tempMap, rejectedBGPFilters, spartqlText,
        myBGP.getBGPAndPushedVars(), myBGP.getProjectVars(), myBGP.getAllLexVars(),
        myBGP.getBGPVars());
     
      spartqlText += sparqlTextFilters;
    }
    
    return spartqlText;
  }
  
  // Build the value joins and the selected value columns for the given variables
  private void buildFinalValueJoin(Set<String> matNecessary,
      Set<String> productionNeeded, Set<String> dvars, Set<String> allLexVars,
      String[] finalSelect, String[] finalFrom, String[] finalWhere,
      String[] finalJoinHints, Map<String, String> alMap)
      throws SQLException {
    // Get all the re-aliasing
    Map<String, List<String>> aliases = new HashMap<String, List<String>>();
    // Fills aliases, the FROM joins, the WHERE prejoins and alMap for every variable in
    // matNecessary; the SELECT loop below reads the aliases map.
    genOuterSelectComponents(matNecessary, dvars, aliases, finalFrom,
        finalWhere, alMap, getLobVars());
    
    StringBuffer selectClause = new StringBuffer("");
    
    String alx;
    for (Map.Entry<String, List<String>> an : aliases.entrySet()) {
      alx = an.getKey();
      
      // value columns of variables wanted in the result
      if (productionNeeded.contains(alx)) {
        selectClause.append(",\n");
        selectClause.append(buildNonVidSelect(alx, an.getValue()));
      }
      
      // lexical term of variables needed as lexical values
      if (allLexVars.contains(alx)) {
        selectClause.append(", ");
        selectClause.append(QueryUtils.buildAliasExpr(ctx,
          buildRDFTForVar("", alx, aliases, false, true, false, true),
          alx + term_alias));
      }
    }
    
    finalSelect[0] = selectClause.toString();
    // The join hint depends on the aliases that genOuterSelectComponents recorded in alMap, so it
    // is computed only after that call.
    finalJoinHints[0] = myBGP.getValueJoinHint(alMap.values(), "R");
  }

  // Generate the select clause snippet needed to find just the lexical values of a variable
  // CAUTION: This only works when the fromKey node is part of simple SPARQL tree node (result side).
  private String buildNonVidSelect(String v, List<String> m)
  {
    StringBuffer vcolsS = new StringBuffer("");
    String apf[] = { "", vid_alias, prefix_alias, suffix_alias, vtype_alias, 
                     longLit_alias, litType_alias, langType_alias };
    
    // the id column is skipped
    for (int i = 0; i < apf.length; i++) {
      // Index 1 is the id column, which the base query already supplies; m is indexed by the same
      // column order as apf.
      if (i == 1)
        continue;
      if (i > 0)
        vcolsS.append(", ");
      String alef = QueryUtils.buildAliasExpr(ctx, m.get(i),v+apf[i]);
      vcolsS.append(alef);
    }
    
    return vcolsS.toString();
  }

  private String buildBGPWith() throws RDFException, SQLException
  {
    StringBuffer withClause = new StringBuffer("");
    withClause.append("WITH "+myBgpWithAlias+" AS (\n");
    withClause.append(genBGPSubquery());
    withClause.append("\n)\n");
    return withClause.toString();
  }
  
  // Filters that have to be applied in the where clause over the result.
  // Account for possible renaming of variables in the select statement
  private String buildFinalWhere(Map<String, String> filterMap,
    List<Filter> filterList, String selectSQL, Set<String> rdvars, Set<String> rpvars,
      Set<String> rlvars, Set<String> bgpVars) throws RDFException
  {
    StringBuffer extraWheres = new StringBuffer("");
    
    Map<String, String> aliasMap = buildFilterAliasMap(getCumulativeVars(), new HashSet<String>(), "R", "");
    aliasMap.putAll(filterMap);
    
    for (Filter f : filterList) {
      f.setCurrSQL(selectSQL,rdvars,rpvars,rlvars,bgpVars);
      String ps = f.toSQL(aliasMap, ctx.funcTypeMap, ctx.funcHandMap);
      QueryUtils.appendToList(extraWheres, "("+ps+")", " AND\n", "dummy");
    }
    return extraWheres.toString();
  }

  // Simple filter alias map, one for each join type
  private Map<String, String> buildFilterAliasMap(Set<String> varsL, Set<String> varsR,
    String lalias, String ralias)
  {
    Map<String, String> aliasMap = new HashMap<String, String> ();
    
    for (String v : varsR)
      aliasMap.put(v, ralias+"."+v);
    
    for (String v : QueryUtils.getDistinctVars(varsL, varsR)) {
      aliasMap.put(v, lalias+"."+v);
    }
    
    return aliasMap;
  }

  // Build a coalesce sequence over the shared variables. This assumes that both aliases exist.
  private String buildCoalesceForVar(String r1, String r2, String v, Set<String> r1Vars,
    Set<String> r2Vars, Set<String> r1VarsLex, Set<String> r2VarsLex)
  {
    StringBuffer cvars = new StringBuffer("");
    
    // Determine which sides project the variable and its lexical values
    int bval = 0;
    int bvall = 0;
    
    if (r1Vars.contains(v)) 
      bval++;
    if (r2Vars.contains(v))
      bval += 2;
      
    if (r1VarsLex.contains(v)) 
      bvall++;
    if (r2VarsLex.contains(v))
      bvall += 2;
    
    int numOChildren;

    // Only the id column is needed unless either side projects the variable
    numOChildren = 1;
    // A projected variable carries eight value columns, as in buildNonVidSelect; a variable used
    // only for joining carries just its id column.
    if (bval > 0 || bvall > 0)
      numOChildren = 8;
    
    // Which side has a val?
    boolean r1HasVal = ((bval&1) == 1 || (bvall&1) == 1);
    boolean r2HasVal = ((bval&2) == 2 || (bvall&2) == 2);
    
    boolean needsCoalesce;
    
    // The id column is always coalesced; the other columns only when both sides have them
    for (int i = 0; i < numOChildren; i++) {
      
      // Column 0 is the id, which is coalesced on every shared variable; the value columns are
      // coalesced only when both sides carry them, and otherwise taken from whichever side does.
      if (i == 0 || (r1HasVal && r2HasVal))
        needsCoalesce = true;
      else
        needsCoalesce = false;
      
      if (!needsCoalesce) {
        if (r1HasVal) {
          QueryUtils.appendToList(cvars, QueryUtils.buildAliasExpr(ctx, r1+"."+v+varProjColumns[i], v+varProjColumns[i]), ", ", "");
        } else {
          QueryUtils.appendToList(cvars, QueryUtils.buildAliasExpr(ctx, r2+"."+v+varProjColumns[i], v+varProjColumns[i]), ", ", "");
        }
      } else {
        QueryUtils.appendToList(cvars,
          QueryUtils.buildAliasExpr(ctx, new StringBuilder().append("COALESCE (").append(r1).append(".")
          .append(v).append(varProjColumns[i]).append(", ").append(r2)
          .append(".").append(v).append(varProjColumns[i]).append(") ")
          .append("").toString(),  v+varProjColumns[i]), ", ", "");
      }
    }
    
    // add a column for the lexical term
    if (bvall > 0) {
      // (bvall & 3) > 2 only when bvall == 3, that is, when both sides have the term; then it is
      // coalesced, and otherwise it is taken from the one side that has it.
      if ((bvall&3) > 2) {
          QueryUtils.appendToList(cvars,
              QueryUtils.buildAliasExpr(ctx, new StringBuilder().append("COALESCE (").append(r1).append(".")
              .append(v).append(varProjColumns[8]).append(", ").append(r2)
              .append(".").append(v).append(varProjColumns[8]).append(") ")
              .append("").toString(),  v+varProjColumns[8]), ", ", "");
      } else if ((bvall&1) > 0) {
          QueryUtils.appendToList(cvars, QueryUtils.buildAliasExpr(ctx, r1+"."+v+varProjColumns[8], v+varProjColumns[8]), ", ", "");
      } else {
          QueryUtils.appendToList(cvars, QueryUtils.buildAliasExpr(ctx, r2+"."+v+varProjColumns[8], v+varProjColumns[8]), ", ", "");
      }
    }
    return cvars.toString();
  }

  private String buildSelect(Set<String> r1Vars, Set<String> r2Vars, Set<String> r1PVars,
    Set<String> r2PVars, Set<String> r1VarsLex, Set<String> r2VarsLex, String r1alias,
      String r2alias, String selectStr) throws SQLException
  {
    Set<String> noLexOnly = Collections.<String> emptySet();
    Set<Integer> onEmptySet = Collections.<Integer> emptySet();
    return buildSelect(r1Vars,r2Vars,r1PVars,r2PVars,r1VarsLex,r2VarsLex,
      onEmptySet,onEmptySet,noLexOnly, r1alias,r2alias,selectStr);
  };

  private String buildSelect(Set<String> r1Vars, Set<String> r2Vars, Set<String> r1PVars,
    Set<String> r2PVars, Set<String> r1VarsLex, Set<String> r2VarsLex, Set<Integer> r1BGPs,
      Set<Integer> r2BGPs, String r1alias, String r2alias, String selectStr) throws SQLException
  {
    Set<String> onEmptySet = Collections.<String> emptySet();
    return buildSelect(r1Vars,r2Vars,r1PVars,r2PVars,r1VarsLex,r2VarsLex,
      r1BGPs,r2BGPs,onEmptySet, r1alias,r2alias,selectStr);
  };

  private String buildSelect(Set<String> r1Vars, Set<String> r2Vars, Set<String> r1PVars,
    Set<String> r2PVars, Set<String> r1VarsLex, Set<String> r2VarsLex, Set<String> showOnlyLex,
      String r1alias, String r2alias, String selectStr) throws SQLException
  {
    Set<Integer> onEmptySet = Collections.<Integer> emptySet();
    return buildSelect(r1Vars,r2Vars,r1PVars,r2PVars,r1VarsLex,r2VarsLex,
      onEmptySet,onEmptySet,showOnlyLex, r1alias,r2alias,selectStr);
  };

  private String buildSelect(Set<String> r1Vars, Set<String> r2Vars, Set<String> r1PVars,
    Set<String> r2PVars, Set<String> r1VarsLex, Set<String> r2VarsLex, Set<Integer> r1BGPs,
      Set<Integer> r2BGPs, Set<String> showOnlyLex, String r1alias, String r2alias, String selectStr)
    throws SQLException
  {
    StringBuffer selectExpr = new StringBuffer("");
    
    // Create expressions for all variables that are one
    // sided, coalesced for the shared ones
    Set<String> solo = QueryUtils.getDistinctVars(r1Vars, r2Vars);
    Set<String> shared = QueryUtils.getCommonVars(r1Vars, r2Vars);
    Set<String> solo2 = QueryUtils.getDistinctVars(r2Vars, r1Vars);
    
    // If the left side has no variables, just return all the right columns
    if ((solo.size()==0) && (shared.size()==0) && (solo2.size()>0)) {      
      String r1Star = "";
      
      // in top-down mode the left columns are kept as well
      if (ctx.topDownOpt)
      {
        r1Star = r1alias+".*, ";
      }
      
      QueryUtils.appendToList(selectExpr, r1Star+r2alias+".*", ",\n", "");
      
    } else {
    
      for (String v : solo)
        QueryUtils.appendToList(selectExpr, buildSelectForVar(r1alias, v, r1PVars, r1VarsLex,
          showOnlyLex), ",\n", "");
      
      for (String v : shared)
        QueryUtils.appendToList(selectExpr, buildCoalesceForVar(r1alias, r2alias,
          v, r1PVars, r2PVars, r1VarsLex, r2VarsLex), ",\n", "");
  
      for (String v : solo2)
        QueryUtils.appendToList(selectExpr, buildSelectForVar(r2alias, v, r2PVars, r2VarsLex,
          showOnlyLex), ",\n", "");
              
      // Append in the BGP ids as well
      if (ctx.topDownOpt)
      {
        for (Integer i : r1BGPs)
          QueryUtils.appendToList(selectExpr, "BGP$"+i, ",\n", "");
        for (Integer i : r2BGPs)
          QueryUtils.appendToList(selectExpr, "BGP$"+i, ",\n", "");
      }
      
      // context column
      if ((ctx.contextFlags & 3) > 0) {
        if (r2alias.equals(""))
          QueryUtils.appendToList(selectExpr, " "+ r1alias + "." + "T0_CTXT2" + " as T0_CTXT2 ", ",\n ", "");
        else
          QueryUtils.appendToList(selectExpr, " nvl(" + r1alias + "." + "T0_CTXT2, " + r2alias + "." + "T0_CTXT2) as T0_CTXT2 ", ",\n ", "");
      }
    }    
    // The SELECT must not be empty, so a constant column stands in when no variables are
    // projected.
    if (selectExpr.length()==0)
      selectExpr.append("1\n");
    return "SELECT "+selectStr+" "+selectExpr.toString();
  };  

  // Build a select that returns only nulls
  private String buildAllNullSelect(Set<String> left, Set<String> pvars,
      Set<String> lvars) {
      StringBuffer selectExpr = new StringBuffer("");
      
      for (String v : left)
        QueryUtils.appendToList(selectExpr, buildAllNullSelectForVar(v, pvars, lvars), ",\n", "");
      
      if ((ctx.contextFlags & 3) > 0)
        QueryUtils.appendToList(selectExpr, "NULL as T0_CTXT2 ", ",\n ", "");
      
      if (ctx.topDownOpt)
        QueryUtils.appendToList(selectExpr, "NULL as BGP$"+this.getBGPId(), ",\n", "");
      
      if (selectExpr.length()==0)
        selectExpr.append("1\n");
      
      return "SELECT "+selectExpr.toString();
  }

  // Build a select for a variable that is returning all null values.  This means
  // projected vars and lobs all go out in simple ways.
  private String buildAllNullSelectForVar(String v, Set<String> pvars,
    Set<String> lvars)
  {
   StringBuffer thisV = new StringBuffer("");
   
   // Is it projected?
   int numOChildren = 1;
   int nullSubstNum = 0;
   int lobSubstNum = 7;
   if (pvars.contains(v)) {;
     numOChildren = 8;
     if (lvars.contains(v))
       numOChildren = 9;
   }
   
   // Projected vars get terms
   for (int i = 0; i < numOChildren; i++) {
           
     QueryUtils.appendToList(thisV, QueryUtils.buildAliasExpr(ctx, buildNullValueForVar(i, nullSubstNum, lobSubstNum),
       v+varProjColumns[i]), ", ", "");
   }
   
   return thisV.toString();
 }

  private String buildFrom(String l, String r, int jtype)
  {
    String joinClause = "INNER JOIN";
    // optional nodes are outer joined
    if (jtype == 1)
      joinClause = "LEFT OUTER JOIN";
    
    StringBuilder fromClause = new StringBuilder().append("FROM (").append(l)
      .append(") ").append("r1").append("\n");
    
    fromClause.append(joinClause).append("\n(")
      .append(r).append(") ") .append("r2");
    
    return fromClause.toString();
  }
  
  private String buildOn(Set<String> r1Vars, Set<String> r2Vars, Set<String> r1DVars,
    Set<String> r2DVars, Set<String> r1LVars, Set<String> r2LVars,
    Set<String> r1CVars, Set<String> r2CVars, List<Filter> jf, boolean requiresContext,
      int pType, int pBgp) throws RDFException
  {
    String vid = vid_alias;
    String lex = term_alias;
    StringBuffer onClause = new StringBuffer("");
    
    // These are going to be in the select clause, conceptually
    Set<String> mustProject = QueryUtils.getCommonVars(r1Vars, r2Vars);
    
    // Join all the joinable ones
    for (String v : mustProject)
    {
      String nul = "0";
      String rr1a = "r1";
      String rr1v = rr1a+"."+v+vid;
      String rr1l = rr1a+"."+v+lex;
      
      String rr2a = "r2";
      String rr2v = rr2a+"."+v+vid;
      String rr2l = rr2a+"."+v+lex;
      
      String rr1Unified = rr1v;
      String rr2Unified = rr2v;
      
      String joinClause;
      
      // If both sides have the lexical value, join on it; if only one side has it,
      // turn it into an id
      if (r1LVars.contains(v) && r2LVars.contains(v)) {
        rr1Unified = rr1l;
        rr2Unified = rr2l;
        nul = "'RDF$NULL'";
      } else if (r1LVars.contains(v)) {
        // Only the left side carries the lexical form, so it is mapped back to an id through the
        // values table before it is compared with the right id column.
        rr1Unified = buildRes2VidCall(rr1l, rr1a+"."+v+litType_alias, rr1a+"."+v+langType_alias, valuesTab);
      } else if (r2LVars.contains(v)) {
        rr2Unified = buildRes2VidCall(rr2l, rr2a+"."+v+litType_alias, rr2a+"."+v+langType_alias, valuesTab);
      }
      
      // Variables that are not definitely bound may be null on either side
      if (this.ctx.disableNullJoin) {
          joinClause = "("+rr1Unified+" = "+rr2Unified+")";
      } else if ((this.ctx.optJoinFlags & 1) > 0) {
          joinClause = "("+rr1Unified+" = "+rr2Unified;
          if (!r1DVars.contains(v))
              joinClause += " OR "+rr1Unified+" IS NULL";
          if (!r2DVars.contains(v))
              joinClause += " OR "+rr2Unified+" IS NULL";
          joinClause += ")";
      } else {
          // A side that is not definitely bound falls back to the other side's value and then to
          // the null marker, so a null on one side still joins; when both sides are null, marker
          // equals marker.
          String rr1Joined = rr1Unified;
          if (!r1DVars.contains(v))
              rr1Joined = "COALESCE("+rr1Unified+","+rr2Unified+","+nul+")";
          String rr2Joined = rr2Unified;
          if (!r2DVars.contains(v))
              rr2Joined = "COALESCE("+rr2Unified+","+rr1Unified+","+nul+")";
          joinClause = "("+rr1Joined+" = "+rr2Joined+")";
      }         
      QueryUtils.appendToList(onClause, joinClause, " AND\n", "");
    }
    
    // Manufactured the requested join for graphs
    if ((requiresContext && (this.ctx.contextFlags & 3) > 0) ||
        (this.ctx.contextFlags & 2) > 0)
    {
        // Both sides fall back to a fixed marker when their graph column is null, so a row with no
        // graph joins a row with one graph value, and two rows with no graph join each other.
        String joinClause = "(coalesce(r1."+"T0_CTXT2"+",r2."+"T0_CTXT2"+",'RDFCTX$NULLCTX') = coalesce(r2."+"T0_CTXT2"+",r1."+"T0_CTXT2"+",'RDFCTX$NULLCTX'))";
        QueryUtils.appendToList(onClause, joinClause, " AND\n", "");
    }
    else if ((this.ctx.contextFlags & 1) > 0) {
      String joinClause = "(r1."+"T0_CTXT2"+" = r2."+"T0_CTXT2"+")";
      QueryUtils.appendToList(onClause, joinClause, " AND\n", "");
    }
      
    Map<String, String> aliasMap = buildFilterAliasMap(r1CVars, r2CVars, "r1", "r2");
    for (Filter f : jf) {
      String ps = f.toSQL(aliasMap, this.ctx.funcTypeMap, this.ctx.funcHandMap);
      QueryUtils.appendToList(onClause, "("+ps+")", " AND\n", "");
    }
      
    // In top-down mode under an optional parent, require the parent BGP's rows on the left
    if (this.ctx.topDownOpt && pType == 1 && pBgp >= 0) {
      String bgpCheckClause = "r1.BGP$"+pBgp+" IS NOT NULL";
      QueryUtils.appendToList(onClause, bgpCheckClause, " AND\n", "");
    }

    // Add a fake on clause if there isn't one.
    if (onClause.length()==0)
      onClause.append("(1=1)");
    
    String onStr = "ON ("+onClause.toString()+")";
    return onStr;
  }

  // Basically, the left side must be completely projected by whichever vars remain in the WHERE.
  // The right side must be efficiently filtered out.    This is basically:
  // Select (left sides other variables) left
  // from (bgp) left
  // where not exists (
  //     select * from rightbgp
  //     where leftbgp.a = rightbgp.a
  //     and leftbgp.b = rightbgp.b
  // ))
  private String wrapForMinus(Set<String> rleftProjVars, Set<String> rrightCumVars,
    Set<String> rleftLexDef, Set<String> rrightLexDef, Set<String> rleftPVars,
    Set<String> rrightPVars, Set<String> rleftLVars, Set<String> rrightLVars,
    Set<Integer> leftBGPs, String leftQuery, String rightQuery,
    String leftAlias, String rightAlias, String minusHint)
      throws RDFException, SQLException
  {
    
    Set<String> cjVars;
    
    StringBuffer finalQuery = new StringBuffer("");
    
    cjVars = QueryUtils.getCommonVars(rleftProjVars, rrightCumVars);
    
    // If no shared variables, it is a no-op. Ignore totally empty minus clauses
    if (!cjVars.isEmpty())
    {
      Set<String> emptyStr = Collections.<String>emptySet();
      Set<Integer> emptyBGP = Collections.<Integer>emptySet();
      
      // Rewrite the left query so all that pops out are the shared vars
      String leftSelect = buildSelect(rleftProjVars,emptyStr,rleftPVars, emptyStr, rleftLVars, emptyStr, leftBGPs, emptyBGP, leftAlias, "", "");
      String leftFrom = "FROM ("+leftQuery+") "+leftAlias;
          
      // Join expressions for each shared variable
      int numJoins = cjVars.size();
      String cvar[] = (String[])cjVars.toArray(new String[0]);
      String larr[] = new String[numJoins];
      String rarr[] = new String[numJoins];
      String lhids[] = new String[numJoins];
      String rhids[] = new String[numJoins];
      
      for (int i = 0; i < cvar.length; i++) {
        
        // Compare lexical terms if both sides have them, otherwise compare ids
        if (rleftLVars.contains(cvar[i]) && rrightLVars.contains(cvar[i])) {
          larr[i] = leftAlias+"."+cvar[i]+"$RDFTERM";
          lhids[i] = "'0'";
          rarr[i] = rightAlias+"."+cvar[i]+"$RDFTERM";
          rhids[i] = "'0'";
        }
        else if (rleftLVars.contains(cvar[i])) {
          larr[i] = QueryUtils.wrapSQLforNumeric(buildRes2VidCall(leftAlias+"."+cvar[i]+"$RDFTERM", leftAlias+"."+cvar[i]+"$RDFLTYP", leftAlias+"."+cvar[i]+"$RDFLANG", this.valuesTab));
          lhids[i] = "-1";
          rarr[i] = rightAlias+"."+cvar[i]+"$RDFVID";
          rhids[i] = "-1";
        } else if (rrightLVars.contains(cvar[i])) {
          larr[i] = leftAlias+"."+cvar[i]+"$RDFVID";
          lhids[i] = "-1";
          rarr[i] = QueryUtils.wrapSQLforNumeric(buildRes2VidCall(rightAlias+"."+cvar[i]+"$RDFTERM", rightAlias+"."+cvar[i]+"$RDFLTYP", rightAlias+"."+cvar[i]+"$RDFLANG", this.valuesTab));
          rhids[i] = "-1";
        } else {
          larr[i] = leftAlias+"."+cvar[i]+"$RDFVID";
          lhids[i] = "-1";
          rarr[i] = rightAlias+"."+cvar[i]+"$RDFVID";
          rhids[i] = "-1";
        }
      }
      
      // The masked in-list clause is built either as a correlated NOT EXISTS or as a NOT IN list,
      // depending on the context flag.
      String whereType = "NOT EXISTS";
      if (this.ctx.disableNotExists)
        whereType = "NOT IN";
      
      StringBuffer leftFilter = new StringBuffer("");
      
      leftFilter.append("WHERE ((");
      leftFilter.append(QueryUtils.buildMaskedInListClause(cvar, rleftLexDef,
        rrightLexDef, larr, rarr, lhids, rhids,
        rightQuery, rightAlias, whereType, "AND", false, minusHint, ctx)+")");
      
      // Check whether any join variable is definitely bound on the left.
      boolean foundIt = false;
      for (int i = 0; i < cvar.length; i++) {
        if (rleftLexDef.contains(cvar[i])) {
          foundIt = true;
          break;
        }
      }
      
      // If none is, also keep the left rows whose join values are all null
      if (!foundIt) {
        StringBuffer nullTest = new StringBuffer("");
        // With two or more join variables the row is kept only when every one of them is null; for
        // example, COALESCE(a, b) IS NULL holds only if a and b are both null.
        if (larr.length > 1) {
          nullTest.append("COALESCE(");
          for (int i = 0; i < larr.length; i++)
          {
            String bvar = larr[i];
            // Id expressions are numeric and are turned into text so that COALESCE sees one type
            // across all join columns; term columns, marked by a quoted hid, are already text.
            if (!lhids[i].startsWith("'"))
              bvar = QueryUtils.buildSafeToChar(bvar);
            QueryUtils.appendToList(nullTest, bvar, ",", "COALESCE(");
          }
          nullTest.append(")");
        } else {
          nullTest.append(larr[0]);
        }
        leftFilter.append(" OR ("+nullTest.toString()+" IS NULL)");
      }
      leftFilter.append(")");
      
      finalQuery.append(leftSelect).append("\n");
      finalQuery.append(leftFrom).append("\n");
      finalQuery.append(leftFilter.toString());
    } else {
      finalQuery.append(leftQuery);
    }
    
    return finalQuery.toString();
    
  }
}
