/*
 * Models one node of a clause tree over an RDF triple pattern and turns that node's basic graph
 * pattern into a single SQL SELECT statement. populateClauseTreeNode must run first. It fills the
 * variable map, the RDF term map and the set of new bindings, and setSpecialCaseFilters and the
 * SQL builders all depend on these. bgpToSQL then assembles SELECT, FROM and WHERE. Each triple
 * becomes an alias T<n> over a triple table, constants become ID tests, and repeated variables
 * become equality joins between aliases. On the optimized path, chosen variables are also joined
 * to MDSYS.RDF_VALUE$ aliases to return their values. A HINT0 LEADING list can decide which triple
 * alias represents each variable.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;


/**
 * Tree links are kept by hand: setParent sets only the upward link, and nothing here adds the node
 * to the parent's children list, so callers keep both sides consistent.
 */
public class ClauseTreeNode {
	/**
	 * Set only by the two-argument constructor; the no-argument constructor leaves it null.
	 */
	public String edgeRowSrc; 
	public String label;
	public String type;
	public BasicGraphPattern bgp;
	/**
	 * Starts at 0 and is otherwise only copied by copyAll; nothing in this class reads it.
	 */
	public int children_left;
	
	public List<ClauseTreeNode> children;
	protected ClauseTreeNode parent;
	
	/**
	 * Never assigned here except through copyAll, so it stays null unless a caller sets it.
	 */
	public Map<String, String> edgeTable; 
	/**
	 * Maps each variable name to the position string of its first occurrence, as stored in the
	 * graph pattern's elements. The SQL builders compare it with "Subject" and "Predicate" and
	 * treat anything else as the object, which picks the triple column that carries the variable.
	 */
	public Map<String, String> varset;
	/**
	 * Keyed by the name part of each graph-pattern element key whose type is not "0"; built by
	 * extractRDFTerms.
	 */
	public Map<String, String> rdfTermSet;
	public Map<String, String> varTable;
	/**
	 * Only ever added to, never cleared, so a second populateClauseTreeNode call keeps the earlier
	 * entries.
	 */
	private Set<String> newBindings; // store the set of new bindings introduced by the clause at this node 
	/**
	 * Reset by each bgpToSQL call and filled only by constructOptimizedSelect; needsJoin reads it,
	 * so FROM and WHERE must be built after the SELECT list.
	 */
	private HashSet<String> variablesToBeJoined;
	
        // edge table column names, used in construction of the WHERE clause
        public final String subjectCol = "START_NODE_ID";
        public final String predicateCol = "P_VALUE_ID";
        public final String canonObjCol = "CANON_END_NODE_ID";
        public final String exactObjCol = "END_NODE_ID";
	/**
	 * getDummyVarName appends the node id, so node 3 yields DUMMY$3 and a node built without an id
	 * yields DUMMY$-1.
	 */
	private static final String DUMMY_VAR_PREFIX = "DUMMY$";

	/**
	 * A TreeSet, so dummy names come back in string order, e.g. DUMMY$10 before DUMMY$2.
	 */
	private SortedSet<String> dummyVarsForLOJ;
	
	private List<Filter> filters;
	private Set<String> filterJoinVars; // record variables used in Filter conditions
	/**
	 * Maps an upper-case table alias such as T2, or a projection name, to its 1-based place in the
	 * HINT0 LEADING list. When the map is empty, the extractFirst... methods fall back to the
	 * first matching triple.
	 */
	private Map<String, Integer> hint0leadPosMap;

	boolean m_bLog = false;

	/**
	 * Walks the tree in pre-order, printing each node before its children and adding one space of
	 * indent per level.
	 */
	public static void printClauseTree(String tab, ClauseTreeNode ctn)
	{
		System.out.println(ctn.debugToString(tab));
		List ctnChildren = ctn.children;
                if (ctnChildren != null)
                {
	        	for (int i = 0; i < ctnChildren.size(); i++)
   	     		{
				printClauseTree(tab + " ", (ClauseTreeNode)ctnChildren.get(i));
       			}
                }
	}

	/**
	 * Writes the newline before the message, so the last message printed is left without a
	 * trailing newline.
	 */
	private static void log(String msg) {
		System.out.print("\n");
		System.out.print(msg);
		return;
	}

	// Append string to passed sql list, using the divider unless the list still equals ref
	private static String appendToList(String str, String app, String div, String ref) {
		String debugStr = "";

		String tmp;
		// The comparison with ref ignores case. With ref "" as used throughout, appending "b" to
		// "" gives "b", and appending "b" to "a" with ", " gives "a, b".
		if (str.equalsIgnoreCase(ref)) {
			tmp = str + app;
		} else
			tmp = str + div + app;

		return tmp;	

	}


	/**
	 * Leaves the id at -1 and, unlike the other constructor, registers no dummy variable for this
	 * node.
	 */
	public ClauseTreeNode() {
		label = null;
		children_left = 0;
		children = new ArrayList<ClauseTreeNode>();
		hint0leadPosMap = new HashMap<String,Integer>();
		filters = new ArrayList<Filter>();
		filterJoinVars = new HashSet<String>();
		newBindings = new HashSet<String>();
		varset = new HashMap<String, String>();
		
		id = -1;
		
		dummyVarsForLOJ = new TreeSet<String>();
		
		bgp = new BasicGraphPattern();
	}
	
	public ClauseTreeNode(String v, int id) {
		edgeRowSrc = v;
		label = null;
		children_left = 0;
		children = new ArrayList<ClauseTreeNode>();
		hint0leadPosMap = new HashMap<String,Integer>();
		filters = new ArrayList<Filter>();
		filterJoinVars = new HashSet<String>();
		newBindings = new HashSet<String>();
		varset = new HashMap<String, String>();
		
		this.id = id;
		
		dummyVarsForLOJ = new TreeSet<String>();
		// Registers the node's own DUMMY$<id> name, so the set is never empty for nodes built this
		// way.
		addDummyVarForLOJ(getDummyVarName());
		
		bgp = new BasicGraphPattern();
	}
	
	private int id;
	

	public String getDummyVarName() {
		return DUMMY_VAR_PREFIX + id;
	}
	
	public SortedSet<String> getDummyVarsForLOJ() {
		return dummyVarsForLOJ;
	}
	
	public void addDummyVarForLOJ(String v) {
		dummyVarsForLOJ.add(v);
	}
	
	
	public int getNumChildren() {
		int nChildren = 0;
		
		if (children != null) {
			nChildren = children.size();
		}
		
		return nChildren;
	}
	
	/**
	 * Returns null only when the list is null; an index outside the list still throws from
	 * List.get.
	 */
	public ClauseTreeNode getChild(int i) {
		ClauseTreeNode child = null;
		
		if (children != null) {
			child = children.get(i);
		}
		
		return child;
	}
	
	
	public void addFilter(Filter filter) {
		filters.add(filter);
	}
	public List<Filter> getFilters() {
		return filters;
	}
	
	
	public List<Filter> getLocalFilters() {
		List<Filter> localFs = new ArrayList<Filter>();
		for (Filter f : filters) {
			// bit 1 of the special case flags marks a local filter
			if ((f.getSpecialCaseFlags() & 1) > 0) {
				localFs.add(f);
			}
		}
		
		return localFs;
	}
	
	/**
	 * Tests the same bit as getLocalFilters with the opposite outcome, so every filter lands in
	 * exactly one of the two lists.
	 */
	public List<Filter> getNonLocalFilters() {
		List<Filter> nonlocalFs = new ArrayList<Filter>();
		for (Filter f : filters) {
			if ((f.getSpecialCaseFlags() & 1) <= 0) {
				nonlocalFs.add(f);
			}
		}
		
		return nonlocalFs;
	}
	
	public void addFilterJoinVar(String filterJoinVar) {
		filterJoinVars.add(filterJoinVar);
	}
	public Set<String> getFilterJoinVars() {
		return filterJoinVars;
	}
	
	/**
	 * newBindings must already be filled by populateClauseTreeNode, because each filter is given
	 * it here to set its flags, and getLocalFilters later reads the resulting bit.
	 */
	public void setSpecialCaseFilters() throws RDFException
	{
		// set the special case flag information for each filter
		for (Filter filter : filters) {
			filter.setIsLocal(newBindings);
			filter.setUsesBound();
		}
	}
	
	/**
	 * Order matters: varset is rebuilt before rdfTermSet, and updateNewBindings reads the fresh
	 * varset. newBindings itself is added to, not replaced.
	 */
	public void populateClauseTreeNode(BasicGraphPattern bp,  Set<String> existingBindings) {
		bgp = bp; 
		varset = new HashMap<String, String>();

		extractVariables();

		rdfTermSet = new HashMap<String, String>();

		extractRDFTerms();
		
		updateNewBindings(existingBindings);
	}
		    
	/**
	 * Visits the elements of each triple as subject, predicate, object with positions 0, 1, 2, and
	 * each variable keeps the position of its first appearance. For triples (x p y) and (y q z), y
	 * is first met as the object of the first triple, so its entry comes from the element keyed
	 * "y,2" even though it is a subject later.
	 */
	private void extractVariables() {
		int tbListTotal = 0;


		// parse varset from a query;for each element in a triple (sub, pred, obj)
		//   tblock: triple block
		for (TriplesBlock tblock : bgp.TBList) {
		    TriplesBlock.Element [] eList = { tblock.getSubject(),
						      tblock.getPredicate(),
						      tblock.getObject() };


		    // tblockE: triple block element
		    int tbEPos = 0;
		    for (TriplesBlock.Element tblockE : eList) {
				String uniqueValue = tblockE.getName();
						
				// The element lookup key is the variable name, a comma and the position number,
				// matching how BGPelements is keyed everywhere else in this class.
				if (tblockE.isVariable() && !(varset.containsKey(uniqueValue))) {
				    // put variables and table column info into varset
				    varset.put(uniqueValue,
							   bgp.BGPelements.get (uniqueValue + ',' + tbEPos).position);
				}
				
				tbEPos++;
		    }
		}
	}
	
	/**
	 * Only the text before the first comma of each key is kept, so a name recorded at several
	 * positions ends up with whichever entry the hash map iterates last.
	 */
	private void extractRDFTerms() {
		for (String name : bgp.BGPelements.keySet()) {
			if (!bgp.BGPelements.get(name).type.equalsIgnoreCase("0")) {
				rdfTermSet.put (name.split(",")[0], bgp.BGPelements.get(name).position);
			}
		}	
	}
	
	/**
	 * A variable counts as new when the passed set does not contain it; with varset {x, y} and
	 * existing {x}, only y is added.
	 */
	private void updateNewBindings(Set<String> existingBindings) {
		for (String var : varset.keySet()) {
			if (!existingBindings.contains(var)) {
				newBindings.add(var);
			}
		}
	}
	
	
	
		  
		
	public void setLabel(String lb) {
		label = lb;
	}
	
	public void setParent(ClauseTreeNode parentNode) {
		parent = parentNode;
	}
	public ClauseTreeNode getParent() {
		return parent;
	}

	
	
	public void setType(String t) {
		type = t;
	}
	
	
	public String toString() {
		String parentLabel = "null";
		
		if (parent != null) {
			parentLabel = parent.label;
		}
		
		int nChildren = 0;
		if (children != null) {
			nChildren = children.size();
		}
		
		return "Label [" + label + "], Type [" + type + "], Parent [" + parentLabel + "], Num Children [" + nChildren + "]";
	}
	
	
	public String debugToString(String indent) {
		String s = indent + toString() + "\n";
		if (bgp != null) {
			s += ""	+ indent + "BGP: " + bgp.toString() + "\n";
		} else {
			s += ""	+ indent + "BGP is NULL\n";
		}
		s += ""	+ indent + "New Bindings:\n"	;
		s += indent;
		for (String var : newBindings) {
			s += " " + var;
		}
		s += "\n";

		s += ""	+ indent + "Vars:\n"	;
		s += indent;
		for (String var : varset.keySet()) {
			s += " " + var;
		}
		s += "\n";
		
		s += ""	+ indent + "Filter Join Vars:\n"	;
		s += indent;
		for (String var : filterJoinVars) {
			s += " " + var;
		}
		s += "\n";
		
		s += ""	+ indent + "Filters:\n"	;
		s += indent;
		for (Filter filter : filters)
		{
			s += filter.toString() + "\n";
		}
		
		return s;
	}

	/**
	 * Assigns references, so both nodes then share the same children list, graph pattern and maps;
	 * parent, id, filters, bindings and the hint map are not copied.
	 */
	public void copyAll( ClauseTreeNode n) {
		this.label = n.label;
                this.type = n.type; 

                this.bgp = n.bgp;

                this.children = n.children;

                this.children_left = n.children_left;

                this.edgeTable = n.edgeTable;

                this.varset = n.varset;

                this.rdfTermSet = n.rdfTermSet;
        }

	/**
	 * Children are compared with List.equals, so equality recurses through the whole subtree, in
	 * order.
	 */
	public boolean equals (Object o) {
		boolean result = false;
		if (o instanceof ClauseTreeNode) {
			ClauseTreeNode n = (ClauseTreeNode) o;
			
			if (id == n.getId()
					&& label.equals(n.label)
	                && type.equals(n.type)
	                && ((bgp != null && bgp.equals(n.bgp)) || (bgp == null && n.bgp == null))
	                && children.equals(n.children)) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * The map is reset first, so an absent or malformed hint leaves it empty. For an img
	 * containing HINT0={ LEADING(t0 ?x t2) }, the upper-cased tokens give T0 at 1. They give the
	 * projection name for X at 2 if the variable map has one, and T2 at 3.
	 */
	public void popHint0leadPosMap(SQLGenContext sqlCtx, String img) {
		hint0leadPosMap = new HashMap<String,Integer>();
		
		if (img != null) {
	        String imgu = img.toUpperCase();
	
	        /*
	         * Look for the LEADING(...) list inside HINT0={ ... }
	         */
	        String     sf = "",
	                   hs = "",
	                   leadArgs = "";
	        int        bindx;
	        
	        /*
	         * Extract HINT0 from img
	         */
	        if (   -1 == (bindx = imgu.toUpperCase().indexOf("HINT0"))) {
	        	// HINT0 is not present
	        	return;
	        }
	        // Everything after the first HINT0 is kept; the checks below then require '=' and '{'
	        // as the next non-blank characters.
	        sf = imgu.substring (bindx + "HINT0".length(), imgu.length()).trim();
	        if ( sf.equals("") ||
	             sf.charAt(0) != '=' ) {
	        	// '=' is not at the place it should be
	        	return;
	        }
	        sf = sf.substring (1, sf.length()).trim();
	        
	        if ( sf.equals("") ||
	             sf.charAt(0) != '{' ) {
	        	// '{' is not at the place it should be
	        	return;
	        }
	        if (-1 == (bindx = sf.indexOf("}"))) {
	        	// No closing curly brace
	        	return;
	        }
	        // Only the text up to the first closing brace belongs to the hint, so LEADING must
	        // appear inside that first pair of braces.
	        hs = "{ " + sf.substring (1,bindx) + " }";
	        
	        /*
	         * Extract the arguments of LEADING(...) from hs
	         */
	        bindx = 0;

	        String pattern = "LEADING";
	        if (-1 == (bindx = hs.indexOf (pattern))) {
	        	return;
	        } else {
	        	int parndx   = hs.indexOf ("(", bindx),
	        		parndx1 = hs.indexOf (")", bindx);
	        	// Parsing goes on only when the first ')' after LEADING has a larger index than
	        	// the first '('.
	        	if (parndx >= parndx1) {
	        		return;
	        	}
	        	leadArgs = hs.substring(parndx + 1, parndx1).trim();
	        }
	        
	        /*
	         * Build the map of positions
	         */
	        int     pos = 0;
	        if (leadArgs.length() > 0) {
		        StringTokenizer leadTokens = new StringTokenizer(leadArgs);
		        
		        String  namePtr = "",
		        		next = "",
		        		tableAlias = "";
		        
		        while (true == leadTokens.hasMoreTokens()) {
		        	next = leadTokens.nextToken().trim();
		        	// Tokens starting with T are taken as triple aliases as written; since img was
		        	// upper-cased, they match the upper-cased aliases looked up by the
		        	// extractFirst... methods.
		        	if (next.startsWith("T")) {
		        		pos++;
		        		hint0leadPosMap.put(next, pos);
		        	} else  {
		        		if (next.startsWith("?") ||
		        			next.startsWith("$")) {
			        		namePtr = next.substring(1);
			        		// Variable tokens lose their ? or $ and are mapped through their
			        		// projection name. A variable with no projection, or any other token,
			        		// is skipped without using up a position.
			        		String tmpNm = sqlCtx.varMap.getProjectionByName (namePtr.toUpperCase());
			        		  if (tmpNm != null) {
					        		pos++;
					        		hint0leadPosMap.put(tmpNm, pos);
			        		  } 
		        		}  else {
		        			// Binding or NULL
		        			continue;
		        		}
		        	}
		        	
		        } // end while (true == leadTokens.hasMoreTokens())
	        }
		}
	}
	
    /**
     * The returned aliases T<i> use the triple's index in TBList, the same numbering constructFrom
     * gives its FROM entries, so they match aliases in the generated query.
     */
    public List<String> extractIncomingEdges(String name) {
    	List<String> edgeList = new ArrayList<String>();
    	int i = 0;
    	for (TriplesBlock tb : bgp.TBList) {
    		if (tb.getObject().isVariable() && tb.getObject().getName().equalsIgnoreCase(name))
    			edgeList.add("T" + i);
    		
    		i++;
    	}
    	return edgeList;
    } 
    
    /**
     * Defaults to the first matching alias, so the name must be the object of at least one triple
     * or get(0) throws. With a hint, the listed alias with the smallest LEADING position wins.
     * Edges [T0, T2] with map {T2=1, T0=3} give T2, and edges missing from the map are ignored.
     */
    public String extractFirstIncomingEdge(String name) {
    	String firstE = null;
    	
    	List<String> edges = extractIncomingEdges(name);
    	int firsti = -1;
    	firstE = edges.get(0);
    	
    	if (!hint0leadPosMap.isEmpty()) {
    		Integer value;
        	for (String edge : edges) {
        		value = hint0leadPosMap.get(edge.toUpperCase());
        		if (value != null) {
        			if (firsti < 0) {
            			firsti = value.intValue();
            			firstE = edge;
        			} else if (value.intValue() < firsti) {
            			firsti = value.intValue();
            			firstE = edge;
        			}
        		}	
        	}	
    	}
    	return firstE;
    } 
    
    
    /**
     * Works like extractIncomingEdges but matches triples whose subject is the named variable.
     */
    public List<String> extractOutgoingEdges(String name) {
    	List<String> edgeList = new ArrayList<String>();
    	int i = 0;
    	for (TriplesBlock tb : bgp.TBList) {
    		if (tb.getSubject().isVariable() && tb.getSubject().getName().equalsIgnoreCase(name))
    			edgeList.add("T" + i);
    		
    		i++;
    	}
    	return edgeList;
    } 
    
    /**
     * Chooses among subject aliases exactly as extractFirstIncomingEdge does among object aliases,
     * including the need for at least one match.
     */
    public String extractFirstOutgoingEdge(String name) {
    	String firstE = null;
    	
    	List<String> edges = extractOutgoingEdges(name);
    	int firsti = -1;
    	firstE = edges.get(0);
    	
    	if (!hint0leadPosMap.isEmpty()) {
    		Integer value;
        	for (String edge : edges) {
        		value = hint0leadPosMap.get(edge.toUpperCase());
        		if (value != null) {
        			if (firsti < 0) {
            			firsti = value.intValue();
            			firstE = edge;
        			} else if (value.intValue() < firsti) {
            			firsti = value.intValue();
            			firstE = edge;
        			}
        		}	
        	}	
    	}
    	
    	
    	return firstE;
    }
    
    
    /**
     * Chooses among predicate aliases by the same LEADING-position rule; the name must be the
     * predicate of some triple.
     */
    public String extractFirstTableAlias(String name) {
    	String firstT = null;
    	
    	List<String> tables = extractAllTableAliases(name);
    	int firsti = -1;
    	firstT = tables.get(0);
    	
    	if (!hint0leadPosMap.isEmpty()) {
    		Integer value;
    		for (String table : tables) {
    			value = hint0leadPosMap.get(table.toUpperCase());
    			if (value != null) {
        			if (firsti < 0) {
        				firsti = value.intValue();
        				firstT = table;
        			} else if (value.intValue() < firsti) {
        				firsti = value.intValue();
        				firstT = table;
        			}
    			}
    		}
    	}
    	
    	return firstT;
    } 
    
    /**
     * Matches triples whose predicate is the named variable.
     */
    public List<String> extractAllTableAliases(String name) {
    	List<String> tableList = new ArrayList<String>();
    	int i = 0;
    	for (TriplesBlock tb : bgp.TBList) {
    		if (tb.getPredicate().isVariable() && tb.getPredicate().getName().equalsIgnoreCase(name))
    			tableList.add("T" + i);
    		
    		i++;
    	}
    	return tableList;
    } 

    /**
     * The value-table path runs only when isOptimized is set and intersection is non-empty;
     * otherwise only internal IDs are selected.
     */
    public String bgpToSQL(boolean isOptimized, List<String> intersection, 
    		SQLGenContext sqlCtx,
    		int [] projectMappings, 
    		String gLevelTable, 
    		boolean isGraphGroup, 
    		boolean objectIsCanonical, 
    		String graphName,
    		String img,
    		boolean applyHint,
    		Map<String,String> varPositionNamesMap,
    		Map<String,String> varKindNamesMap,
    		boolean addRdfLevel,
    		int level) throws RDFException {
    	String selectStr = new String();
        String fromStr = "";
        String whereStr = "";
        // Cleared on every call, so on the plain path needsJoin always answers false.
        variablesToBeJoined = new HashSet<String>();
        Map<String, String> filterVarMap = new HashMap<String, String>();
        
        if(isOptimized && !intersection.isEmpty()) {
        	// Must run before constructOptimizedFrom and constructOptimizedWhere, since it decides
        	// which variables get a value-table join and records their aliases in the variable
        	// map.
        	selectStr = constructOptimizedSelect(varset, intersection, sqlCtx, projectMappings, getFilterJoinVars(), addRdfLevel, level);
        	
    		if (applyHint){
    			// Parse hint string to build the map of leading hints by position
    			// (these will be checked by extractFirstIncomingEdge, extractFirstOutgoingEdge and extractFirstTableAlias methods).
    			popHint0leadPosMap(sqlCtx, img);
    		}
    		
        	
    		fromStr = constructOptimizedFrom(intersection, gLevelTable, sqlCtx, isGraphGroup, graphName);
    		whereStr = constructOptimizedWhere(intersection, sqlCtx, objectIsCanonical);
    	
        } else {
        	fromStr = constructFrom(gLevelTable, sqlCtx, isGraphGroup, graphName);
        	selectStr = constructSelect(varset, intersection, sqlCtx, addRdfLevel, level);
        	whereStr = constructWhere(intersection, sqlCtx);
        }
                
        // Only local filters are added here. Both WHERE builders return at least "(1=1)", so each
        // filter is always joined with " AND".
        for (Filter filter : getLocalFilters()) {
        	filter.setSQLGenCtx(sqlCtx);
        	whereStr = appendToList(whereStr, filter.toSQL(varPositionNamesMap, varKindNamesMap, sqlCtx.funcHandMap), " AND\n", "");
        }
        
        String sql = "SELECT " + selectStr 
        + "\nFROM " + fromStr 
        + "\nWHERE " + whereStr;
        
        return sql;
    }
    
    private String constructOptimizedFrom(
    		List<String> intersection, 
    		String gLevelTable, 
    		SQLGenContext sqlCtx,
    		boolean isGraphGroup, 
    		String graphName) {
        // Starts from the plain triple list; with ref "" this is just the constructFrom result.
        String fromStr =  appendToList(new String(""), constructFrom(gLevelTable, sqlCtx, isGraphGroup, graphName), ", ", ""); 

    	for(String name : intersection) {
    		if(needsJoin(name)) {    		
    			String position = varset.get(name);
    			String type;
    			
    			if (position.equalsIgnoreCase("Subject"))
    			{
    				type = "0";
    			} else if (position.equalsIgnoreCase("Predicate"))
    			{
    				type = "1";
    			}else 
    			{
    				type = "2";
    			}
    			// The alias V<uniqueId> comes from the variable's element at its recorded position
    			// (Subject 0, Predicate 1, otherwise 2). The SELECT list uses the same rule, so
    			// both clauses name the same alias; e.g. object x with uniqueId 5 adds
    			// "MDSYS.RDF_VALUE$ V5".
    			fromStr = appendToList(fromStr, "MDSYS.RDF_VALUE$ V" + bgp.BGPelements.get (name + ',' + type).uniqueId, ", ", "");
    		}
    	}
    	return fromStr;
    }
    

	/*
	* Builds the SELECT list for the variables in the intersection, selecting from
	* the RDF_VALUE$ aliases only the columns required by the projection mappings,
	* followed by the ID columns of the remaining variables.
	*/
    private String constructOptimizedSelect(Map<String, String> varset, 
    						List<String> intersection, 
    						SQLGenContext sqlCtx, 
    						int [] projectMappings, 
    						Set<String> filterJoinVars, 
				    		boolean addRdfLevel,
				    		int level) {
        String selectStr = new String("");
        // These one-element arrays act as counters shared with QueryUtils.selectNeeded, which can
        // advance them; j serves as an index into projectMappings and i as a position counter.
        int     j[] = new int [1];
		j[0] = 0;
        int     i[] = new int [1];
		i[0] = 0;
		// For a variable outside the intersection, i jumps by this count at once. A variable
		// inside the intersection makes eight selectNeeded calls, since isProjected is always
		// true.
		int tnPerTripleOldWay        =       8;    // N of attrs in TN per variable

        // Here we take every projected variable name and check ...
        for (String name : (Vector<String>) sqlCtx.varMap.indexedNames)
        {
        	if (intersection.contains(name))
        	{       
        		boolean fieldWasAdded = false;
  		  	  	boolean isJoinVar = filterJoinVars.contains(name);
  		  	  	boolean isProjected = true; // all variables are projected at this point
        		String position = varset.get(name); // "position" stands for the column of the edge entry
       			String type;
       			
       			if (position.equalsIgnoreCase("Subject")) {
       				type = "0";
       			} else if (position.equalsIgnoreCase("Predicate")) {
       				type = "1";
       			}
       			else {
       				type = "2";
       			}
       			
       			String v_alias = "V" + bgp.BGPelements.get (name + ',' + type).uniqueId;

       			/*
       			 * Build up the value type expression
       			 */
       			String rdfValueType = " (CASE WHEN " + v_alias + ".VALUE_TYPE IS NULL THEN NULL WHEN " 
       					   + v_alias + ".VALUE_TYPE = 'UR' THEN '" + "URI"
      					   + "'\n WHEN " + v_alias + ".VALUE_TYPE = 'BN' THEN '" + "BLN"
      					   + "'\n ELSE '" + "LIT" + "'\nEND) ";

       			if (QueryUtils.selectNeeded(isProjected, isJoinVar, false, projectMappings, j, i)) {
    				selectStr = appendToList(selectStr, v_alias + ".VALUE_NAME AS " + name, ", ", "");
    				fieldWasAdded = true;
    			}
    	        
    			
       			// the $RDFVID column is always selected
       			QueryUtils.selectNeeded(isProjected, isJoinVar, false, projectMappings, j, i);
       			selectStr = appendToList(selectStr, 
       					         optimizedPartSelect(name),
       						     ", ", "");

       			if (QueryUtils.selectNeeded(isProjected, isJoinVar, false, projectMappings, j, i)) { 
       				selectStr = appendToList(selectStr, v_alias + ".VNAME_PREFIX AS " + name + "$_PREFIX", ", ", "");
    				fieldWasAdded = true;
       			}

       			if (QueryUtils.selectNeeded(isProjected, isJoinVar, false, projectMappings, j, i)) {
    				selectStr = appendToList(selectStr, v_alias + ".VNAME_SUFFIX AS " + name + "$_SUFFIX", ", ", "");
    				fieldWasAdded = true;
    			}        	       			 

       			
    			if (QueryUtils.selectNeeded(isProjected, isJoinVar, false, projectMappings, j, i)) {
    				selectStr = appendToList(selectStr, rdfValueType + " AS " + name + "$RDFVTYP", ", ", "");
    				fieldWasAdded = true;
    			}
    			        	        
    	        if (isProjected || isJoinVar) {
    	        	// As with the $RDFVID call, this call only moves the counters; its answer is
    	        	// discarded.
    	        	QueryUtils.selectNeeded(isProjected, false, true, projectMappings, j, i);
	    			if (QueryUtils.selectNeeded(isProjected, isJoinVar, true, projectMappings, j, i)) {
	    				selectStr = appendToList(selectStr, v_alias + ".LITERAL_TYPE AS " + name + "$RDFLTYP", ", ", "");
	    				fieldWasAdded = true;
	    			}   
	
	    			if (QueryUtils.selectNeeded(isProjected, isJoinVar, true, projectMappings, j, i)) {
	    				selectStr = appendToList(selectStr, v_alias + ".LANGUAGE_TYPE AS " + name + "$RDFLANG", ", ", "");
	    				fieldWasAdded = true;
	    			} 
    	        }
    			
    			// A variable is joined to the value table only when at least one value column was
    			// chosen. The $RDFVID column alone does not count, and such a variable gets no V
    			// alias in FROM or WHERE.
    			if (fieldWasAdded) {
    				selectStr = selectStr + "\n";
    		        variablesToBeJoined.add(name);
    		        sqlCtx.varMap.addProjection(name, v_alias);
    			}
        	} else {
    			// Skips the eight attribute slots of a variable this node does not bind, and lets
    			// incrementJ step past the projectMappings entries inside that span.
    			i[0] += tnPerTripleOldWay;
    			j[0] = this.incrementJ (j[0], i[0], projectMappings);
        	}
        }
        
        /*
         * Now deal with the variables not in intersection
         */
        Map<String, String> varsetFromAdditionalRdfTerms = new HashMap<String, String>();
        
        for (String key : varset.keySet()) {
        	if (!intersection.contains(key)) {
        		varsetFromAdditionalRdfTerms.put(key, varset.get(key));
        	}
        }
        
        // Variables of this node outside the intersection get only ID columns; constructSelect
        // also adds the DUMMY$ column and any context and level columns here.
        String sstr = constructSelect(varsetFromAdditionalRdfTerms, intersection, sqlCtx, addRdfLevel, level);
        if (!sstr.equalsIgnoreCase("")) {
			selectStr = appendToList(selectStr, sstr, ", ", ""); 
        }	

        return selectStr;
    }

    
	/*
	* Advance j (current selection position) past the projection mappings
	* that fall into the last 8 projection positions before i.
	*/
    private int incrementJ (int j, int i, int[] projectMappings) {
    	// Scans positions i-8 to i-1 and moves past an entry each time it equals the current
    	// position, so entries in that window must be ascending. With j=2, i=16 and mappings [3,
    	// 9, 10, 12, 20], positions 10 and 12 match and the result is 4.
    	int nj = j;
    	int ni = i - 8;

    	while (ni < i && nj < projectMappings.length) {
    		if (projectMappings[nj] == ni) {
    			nj++;
    		}
    		ni = ni + 1;
    	}
    	
    	return nj;
    }
    

    /**
     * The $RDFVID column comes from the alias chosen for the variable: START_NODE_ID for a
     * subject, CANON_END_NODE_ID for an object, P_VALUE_ID for a predicate. A position matching
     * none of these yields an empty string.
     */
    private String optimizedPartSelect(String name) {
        String partStr = new String("");
        if(varset.get(name).equalsIgnoreCase("Subject")) {
			String firstOutE = extractFirstOutgoingEdge(name);
			partStr = appendToList(partStr, 
				                   firstOutE + "." + subjectCol +" AS " + name + "$RDFVID", 
				                   ", ", "");
        }
        
        if(varset.get(name).equalsIgnoreCase("Object")) {
			String firstInE = extractFirstIncomingEdge(name);
			partStr = appendToList(partStr, 
				                   firstInE + "." + canonObjCol + "  AS " + name + "$RDFVID", 
				                   ", ", "");
        } 
        
        if(varset.get(name).equalsIgnoreCase("Predicate")) {
        	String firstOutE = extractFirstTableAlias(name);
			partStr = appendToList(partStr, 
				                   firstOutE + "." + predicateCol +" AS " + name + "$RDFVID",
				                   ", ", "");
        }          
        
       return partStr;
    }
    
/**
 * Ties each joined variable's V alias by VALUE_ID to the same triple alias chosen for its $RDFVID
 * column, then appends the plain triple conditions.
 */
private String constructOptimizedWhere(List<String> intersection, 
		SQLGenContext sqlCtx, 
		boolean objectIsCanonical) {
		String whereStr = new String("");

		for (String name : intersection) {
			if(needsJoin(name)) {
				if (varset.get(name).equalsIgnoreCase("Subject")) {
					String firstOutE = extractFirstOutgoingEdge(name);
					whereStr = appendToList(whereStr, 
							"V" + bgp.BGPelements.get (name + ',' + "0").uniqueId + "." + 
								  "VALUE_ID" + " = " + firstOutE + "." + subjectCol,
								  " AND\n", "");
				}

				if (varset.get(name).equalsIgnoreCase("Object")) {
					String firstInE = extractFirstIncomingEdge(name);
					// With objectIsCanonical set, the value row is matched on END_NODE_ID;
					// otherwise it is matched on CANON_END_NODE_ID.
					if (objectIsCanonical) {
						whereStr = appendToList(whereStr, 
								"V" + bgp.BGPelements.get (name + ',' + "2").uniqueId + "." + 
									  "VALUE_ID" + " = " + firstInE + "." + exactObjCol,
									  " AND\n", "");
					} else {
						whereStr = appendToList(whereStr, 
								"V" + bgp.BGPelements.get (name + ',' + "2").uniqueId + "." + 
									  "VALUE_ID" + " = " + firstInE + "." + canonObjCol,
									  " AND\n", "");
					}
				} 

				if (varset.get(name).equalsIgnoreCase("Predicate")) {
					String firstOutE = extractFirstTableAlias(name);
					whereStr = appendToList(whereStr, 
							"V" + bgp.BGPelements.get (name + ',' + "1").uniqueId + "." + 
							"VALUE_ID" + " = " + firstOutE + "." + predicateCol, 
							" AND\n", "");
				}

			}
		}

		// constructWhere never returns an empty string, so this branch always appends.
		String tmp = constructWhere(intersection, sqlCtx);
		if(!tmp.equalsIgnoreCase("")) {
			whereStr = appendToList(whereStr, 
		    		tmp, 
		    		" AND\n", ""); 
		}
		return whereStr;
	}
        
    /**
     * True only for variables that constructOptimizedSelect marked during the current bgpToSQL
     * call.
     */
    private boolean needsJoin(String name) {
    	if(variablesToBeJoined.contains(name)) {
    		return true;
    	} else {
    		return false;
    	}
    }
        
    // Constructs the FROM clause 
    // T0, T1,...
    public String constructFrom(String gLevelTable, 
    		SQLGenContext sqlCtx,
    		boolean isGraphGroup, 
    		String graphName) {
        // Aliases T0, T1, ... follow TBList order. The table is gLevelTable when non-null, else
        // graphName when isGraphGroup, else BASIC_TRIPLES.
        String str = new String("");
        int n = 0;
        for (TriplesBlock tb : bgp.TBList) {
            if (gLevelTable != null) {
                str = appendToList(str, gLevelTable + " T" + n++, ", ", "");
            } else {
            	if (isGraphGroup) {
                    str = appendToList(str, graphName + " T" + n++, ", ", "");
            	} else {
                    str = appendToList(str, "BASIC_TRIPLES" + " T" + n++, ", ", "");
            	}
            	
            }
        }
        
        // An empty pattern selects from DUAL, so the statement keeps a single-row FROM source.
        if (str.length() == 0) {
        	str = "DUAL";
        }

	    // Records the triple count in the shared context, 0 for an empty pattern.
	    sqlCtx.nTriples = n;
	    
        return str;
    }

    // Constructs the SELECT clause
    // 1 AS DUMMY$<id>, Tn.<column> AS <var>$RDFVID, ...
    public String constructSelect(Map<String, String> filteredVarSet, 
    		List<String> joinList, SQLGenContext sqlCtx, 
		    		boolean addRdfLevel,
		    		int level) {
        // The dummy column always comes first, so the SELECT list is never empty, even when there
        // are no variables.
        String str = appendToList("", 
        						  "1 AS " + getDummyVarName(), 
        						  ", ", "");
        for (String name : filteredVarSet.keySet()) {
        	// A key equal to "Dummy" in any case is skipped. Any position other than Subject or
        	// Predicate is treated as an object.
        	if (!name.equalsIgnoreCase("Dummy")) {
	            if (filteredVarSet.get(name).equalsIgnoreCase("Subject")) {
	                str = appendToList(str, 
	                		extractFirstOutgoingEdge(name) + 
	                		".START_NODE_ID AS " + name + "$RDFVID", 
	                		",\n", "");
	
	            } else if (filteredVarSet.get (name).equalsIgnoreCase("Predicate")) {
	                str = appendToList(str, 
	                		extractFirstTableAlias(name) + 
	                		     ".P_VALUE_ID AS " + name + "$RDFVID", 
	                		",\n", "");
	            } else
	            {
	                str = appendToList(str, 
	                		extractFirstIncomingEdge(name) + 
	                		     ".CANON_END_NODE_ID" + " AS " + name + "$RDFVID", 
	                		",\n", "");
	            }
        	}
        }

		// Bit value 1 wins over bit value 2 when both are set. With bit value 2 and three triples,
		// the column is " COALESCE(T0.CTXT2, T1.CTXT2, T2.CTXT2) as T0_CTXT2 ".
		if ((sqlCtx.contextFlags & 1) > 0) {
			if (bgp.TBList.size() > 0) {
				str = appendToList(str, 
						" T0.CTXT2 as T0_CTXT2 ", 
						",\n", "");
			} else {
				str = appendToList(str, 
						" NULL as T0_CTXT2 ", 
						",\n", "");
			}			
		} else if ((sqlCtx.contextFlags & 2) > 0){
			StringBuffer buf = new StringBuffer();

			if (bgp.TBList.size() > 1) {
				buf.append(" COALESCE(T0.CTXT2");
				for (int i=1; i<bgp.TBList.size(); i++) {
					buf.append(", T" + i + ".CTXT2");
				}
				buf.append(") ");	
			} else if (bgp.TBList.size() == 1) {
				buf.append(" T0.CTXT2 ");
			} else {
				buf.append(" NULL ");
			}

			str = appendToList(str,
					buf.toString()	+ " as T0_CTXT2 ",
					",\n", "");
		}
		
		if (addRdfLevel){
			// Emits the level as a quoted string, so level 2 gives '2' as RDF$L.
			str = appendToList(str, "'"+level+"' as "+"RDF$L"+" ", ",\n", "");
		}
		
        return str;
    }

    // Constructs the WHERE clause
    public String constructWhere(List<String> joinList, SQLGenContext sqlCtx) {
        String str = new String("");
        int n = 0;
        for (TriplesBlock tb : bgp.TBList) {
            TriplesBlock.Element subj = tb.getSubject();
            TriplesBlock.Element pred = tb.getPredicate();
            TriplesBlock.Element objt = tb.getObject();

            // A constant whose ID exists is compared with its canonical ID. A constant that does
            // not exist is tested against a subquery that returns no rows, because rownum < 1
            // never holds, so the block yields no rows.
            if (!subj.isVariable()) {
                if (subj.exists()) {
                    str = appendToList(str, 
                    		"T" + n + "." + subjectCol +
                    		    " = " + subj.getCanonicalID().toString(), 
                    		" AND\n", "");
                }
                else {
                    str = appendToList(str, 
                    		"T" + n + "." + subjectCol + 
                    		" IN (SELECT NULL FROM mdsys.rdf_namespace$ where rownum < 1)",
                    		" AND\n", "");
                }
            }
            if (!pred.isVariable()) {
                if (pred.exists()) {
                    str = appendToList(str, 
                    		"T" + n + "." + predicateCol +
                    		    " = " + pred.getCanonicalID().toString(), 
                    		" AND\n", "");
                }
                else {
                    str = appendToList(str, 
                    		"T" + n + "." + predicateCol + 
                    		" IN (SELECT NULL FROM mdsys.rdf_namespace$ where rownum < 1)",
                    		" AND\n", "");
                }
            }
            if (!objt.isVariable()) {
            	Long cnid = objt.getCanonicalID();
            	String canonicalID = "";
            	if (cnid != null) {
            		canonicalID = cnid.toString();
            	}
            	
                // A system context function is written by its name in place of a canonical ID.
                if (objt.isSysCtxFunction()) {
                	canonicalID =  objt.getName();
                }
                
                if (objt.exists()) {
                	str = appendToList(str,
                    		"T" + n + "." + canonObjCol +
                    		" = " + canonicalID,
                    		" AND\n", "");
                }
                else {
                	str = appendToList(str, 
                    		"T" + n + "." + canonObjCol + 
                    		" IN (SELECT NULL FROM mdsys.rdf_namespace$ where rownum < 1)",
                    		" AND\n", "");
                }
            }
            n++;
        }

        // Joins repeated variables in a star: every other alias is equated with the one the
        // extractFirst... methods choose, so all of them are equal by transitivity. Without a
        // hint, object x in T0 and T2 gives T0.CANON_END_NODE_ID = T2.CANON_END_NODE_ID.
        for(String name : varset.keySet())
        {
        	if(bgp.BGPelements.containsKey (name + ',' + "2") &&
        		bgp.BGPelements.get (name + ',' + "2").position.equalsIgnoreCase("Object") && 
        		bgp.BGPelements.get (name + ',' + "2").in_degree > 1) {
	        	List<String> edges = extractIncomingEdges(name);
				String t1 = extractFirstIncomingEdge(name);
	        	for (String t2 : edges)
	        	{
	        		if(!t2.equals(t1)) {
	        			str = appendToList(str, 
	        					t1 + "." + canonObjCol + " = " + t2 + "." + canonObjCol, 
	                			" AND\n", "");
	        		}
	        	}
        	}
        	
        	if(bgp.BGPelements.containsKey(name + ',' + "0") && 
        		bgp.BGPelements.get(name + ',' + "0").position.equalsIgnoreCase("Subject") && 
        		bgp.BGPelements.get (name + ',' + "0").out_degree > 1) {
	        	List<String> edges = extractOutgoingEdges(name);
				String t1 = extractFirstOutgoingEdge(name);
	        	for (String t2 : edges)
	        	{
	        		if(!t2.equals(t1))
	        		{
	        			str = appendToList(str, 
	        					t1 + "." + subjectCol + " = " + t2 + "." + subjectCol, 
	                			" AND\n", "");
	        		}
	        	}
        	}
        	
        	// A variable used as both object and subject links its chosen object alias's
        	// CANON_END_NODE_ID to its chosen subject alias's START_NODE_ID.
        	if((bgp.BGPelements.containsKey(name + ',' + "2") && 
        		bgp.BGPelements.containsKey(name + ',' + "0")) &&
        		( bgp.BGPelements.get (name + ',' + "2").in_degree > 0 && 
        		  bgp.BGPelements.get (name + ',' + "0").out_degree > 0))
        	{
				String t_obj = extractFirstIncomingEdge(name);
				String t_sub = extractFirstOutgoingEdge(name);

        		str = appendToList(str, 
        				t_obj + "." + canonObjCol + " = " + t_sub + "." + subjectCol, 
            			" AND\n", "");
        	}
        }
        for (String name : varset.keySet()) {
        	if(varset.get(name).equalsIgnoreCase("Predicate") && 
        		bgp.BGPelements.containsKey(name + ',' + "1") &&
        		bgp.BGPelements.get(name + ',' + "1").occurences > 1) {
        		List<String> predTables = extractAllTableAliases(name);
				String t1 = extractFirstTableAlias(name);

        		for (String t2 : predTables) {
        			if (!t2.equalsIgnoreCase(t1)) {
        				str = appendToList (str, 
        						t1 + "." + predicateCol + " = " + t2 + "." + predicateCol, 
        						" AND\n", "");
        			}
        		}
        	}
        	// A predicate variable also used as a subject, or as an object, is joined on
        	// P_VALUE_ID to START_NODE_ID or CANON_END_NODE_ID of the matching chosen alias.
        	if(bgp.BGPelements.containsKey(name + ',' + "1") &&
        		bgp.BGPelements.containsKey(name + ',' + "0")) {
				String t_pred  = extractFirstTableAlias(name),
					   t_start = extractFirstOutgoingEdge(name);
				
        		str = appendToList(str, 
        				t_pred + "." + predicateCol + " = " + t_start + "." + subjectCol, 
            			" AND\n", "");
        	}
        	
        	if(bgp.BGPelements.containsKey(name + ',' + "1") && bgp.BGPelements.containsKey(name + ',' + "2"))
        	{
				String t1 = extractFirstIncomingEdge(name);
				String t2 = extractFirstTableAlias(name);
        		str = appendToList(str, 
        				t2 + "." + predicateCol + " = " + t1 + "." + canonObjCol,	
            			" AND\n", "");
        	}
        }
        
        // Make the triples of the block agree on their CTXT2 column
		if ( (sqlCtx.contextFlags & 1) > 0 &&
			 bgp.TBList.size() > 1) {
			for (int i = 1; i < bgp.TBList.size(); i++) {
				str = appendToList(
						str,
						"T0.CTXT2 = T" + i + ".CTXT2 ",
						" AND\n", "");
			}
		} else if ( (sqlCtx.contextFlags & 2) > 0 &&
				 bgp.TBList.size() > 1){
			// With bit value 2, each later triple's context must equal the first non-null context,
			// or be null. For T0 = 'a' and T1 = 'b', the COALESCE gives 'a' while NVL(T1.CTXT2,
			// ...) gives 'b', so the row is rejected; with T1 null, the row passes.
			StringBuffer buf = new StringBuffer(" COALESCE(");

			for (int i=0; i<bgp.TBList.size(); i++) {
					buf.append("T" + i + ".CTXT2,");
			}
			buf.append("'RDFCTX$NULLCTX')");
			for (int i=1; i<bgp.TBList.size(); i++) {
				str = appendToList(
						str,
						buf.toString() + " = NVL(T" + i + ".CTXT2, " + buf.toString() + ") ", " AND\n", "");
			}
		}
        
        // Keeps the WHERE clause valid when there are no constants, joins or context conditions.
        if (str.equalsIgnoreCase("")) {
        	str =  "(1=1)";
        }

        return str;
    }
        
    
  	/**
  	 * Needs a parent, and returns the parent's own variable map rather than a copy.
  	 */
  	public HashMap <String, String> getParentVariables () {
		return (HashMap)(this.parent.varset);
  	}




	
	public Set<String> getNewBindings() {
		return newBindings;
	}


	/**
	 * Every filter receives the same set object.
	 */
	public void setFilterDepVars(Set<String> depVars) {
		for (Filter filter : filters) {
			filter.setDepVars(depVars);
		}
		
	}



	/**
	 * Replaces only the pattern; varset, rdfTermSet and newBindings are not recomputed as they are
	 * in populateClauseTreeNode.
	 */
	public void setBGP(BasicGraphPattern bgp) {
		this.bgp = bgp;
		
	}


	public int getId() {
		return id;
	}
	
	
}
