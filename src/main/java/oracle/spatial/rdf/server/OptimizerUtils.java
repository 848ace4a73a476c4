package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTBind;
import oracle.spatial.rdf.server.parser.sparql.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.sparql.ASTComparisonOperator;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTInlineData;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectClause;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectExpression;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.ASTUnionGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * A number of utility methods related to query re-writing optimizations on the SPARQL syntax tree
 *
 */
public class OptimizerUtils {
	// Prefix of the internal names of variables generated for property path sequence joins
	public final static String PP_SEQ_VAR_PREFIX = "PP$S$";
	
	// Prefix of the internal names of variables generated for property path alternate joins
	public final static String PP_ALT_VAR_PREFIX = "PP$A$";


	/**
	 * Generate a wrapper select query for the input selQuery
	 * @param selQ - the input ASTSelectQuery
	 * @param selExpressions - if not null, these nodes are added to the wrapper query's group graph pattern
	 * @return - a new ASTSelectQuery that is the wrapper query
	 */
	public static ASTSelectQuery genWrapperSelect( ASTSelectQuery selQ, List<Node> selExpressions) {
		ASTSelectQuery wrapper = new ASTSelectQuery(7);

		ASTSelectClause wrapperSelClause = OptimizerUtils.genSelectClause(selQ.getselDesc().getSelectList(), null);
		wrapper.jjtAddChild(wrapperSelClause, 0);
		wrapperSelClause.jjtSetParent(wrapper);

		// This runs after the select clause is attached at child 0, because populateSelDesc reads
		// the query's own children.
		wrapper.getselDesc().populateSelDesc(wrapper, false);

		ASTGroupGraphPattern wrapperGGP  =  new ASTGroupGraphPattern(48);
		wrapper.jjtAddChild(wrapperGGP, 1);
		wrapperGGP.jjtSetParent(wrapper);

		// next add the sub-select as the nested query
		ASTGraphPatternNotTriples innerGGPNT = new ASTGraphPatternNotTriples(49);
		wrapperGGP.jjtAddChild(innerGGPNT, 0);
		innerGGPNT.jjtSetParent(wrapperGGP);
		ASTGroupGraphPattern innerGGP  =  new ASTGroupGraphPattern(48);
		innerGGPNT.jjtAddChild(innerGGP, 0);
		innerGGP.jjtSetParent(innerGGPNT);
		innerGGP.jjtAddChild(selQ, 0);
		selQ.jjtSetParent(innerGGP);

		// move isTopSelect from the original select query to wrapper select query.
		// the isTopSelect should be on the wrapper select query
		wrapper.getselDesc().setIsTopSelect(selQ.getselDesc().getIsTopSelect());
		selQ.getselDesc().setIsTopSelect(false);

		if( selExpressions != null ) {  // put the extra nodes in the wrapper GGP

			// Index 0 of the wrapper GGP holds the nested sub-select, so the extra nodes are
			// placed after it.
			int childIndex = 1;
			for(Node n : selExpressions) {
				// The extra nodes are moved, not copied, and their parent is overwritten.
				wrapperGGP.jjtAddChild(n, childIndex);
				n.jjtSetParent(wrapperGGP);
				childIndex++;
			}
		}
		return wrapper;
	}

	/**
	 * Construct a SELECT query from a list of WHERE clause nodes and a list of select expressions
	 * @param children - children of the WHERE clause; their visible variables form the select list
	 * @param selExpressions - select expressions to add to the select list
	 * @return the new select query
	 * @throws ParseException 
	 */
	public static ASTSelectQuery genSelectQuery(List<Node> children, List<Node> selExpressions) throws ParseException {
		return genSelectQuery(children, selExpressions, true, null);
	}

	/**
	 * Construct a SELECT query from a list of WHERE clause nodes and a list of select expressions
	 * @param children - children of the WHERE clause.
	 * @param selExpressions - select expressions to add to the select list (i.e., after the SELECT keyword)
	 * @param firstClause - if true, then create a nested group graph pattern, and put the children inside it.  Otherwise just
	 *                      add the children to the query node itself.
	 * @param selVars - list of variables for the select list. If null, the variables visible in the children are used
	 * @return the new select query
	 * @throws ParseException 
	 */
	public static ASTSelectQuery genSelectQuery(List<Node> children, List<Node> selExpressions, boolean firstClause, Set<String> selVars)
			throws ParseException {

		ASTSelectQuery query = new ASTSelectQuery(7);
		query.noGraphMask = true;

		Set<ASTTripleAtom> vars = new HashSet();
		if(selVars == null )
			for (Node n : children)
				vars.addAll(OptimizerUtils.collectVisibleVars(n));
		else
			for( String v : selVars ) {
				// Variables given by name are upper-cased by the callers. This path keeps the
				// names as passed.
				ASTTripleAtom ta = new ASTTripleAtom(73);
				ta.type = 0 ;
				ta.name = v;
				vars.add(ta);
			}

		ASTSelectClause selClause = genSelectClause(vars, selExpressions);
		query.jjtAddChild(selClause, 0);
		selClause.jjtSetParent(query);

		// selExpressions must not be null here, unlike in genSelectClause.
		if (!selExpressions.isEmpty())
			query.getselDesc().setHasExpression();

		// The select descriptor is populated before the WHERE part is attached. It sees only the
		// select clause at child 0.
		query.getselDesc().populateSelDesc(query, false);

		Node parent = query;
		int offset = 1;
		// If firstClause is false, the children are placed directly in the query starting at child
		// 1, after the select clause.
		if(firstClause) {  // need a sub-clause to put the children in
			parent  = new ASTGroupGraphPattern(48);
			parent.jjtSetParent(query);
			query.jjtAddChild(parent, 1);
			offset = 0;
			parent.jjtSetInitCapacity(children.size());
		}

		for (Node n : children) {
			parent.jjtAddChild(n, offset);
			n.jjtSetParent(parent);
			offset++;
		}
		return query;
	}

	/**
	 *  Generate a select clause from a list of string variable names
	 * @param vars - list of names of "variables"
	 * @param selExpressions - select expressions to add after the variables, may be null
	 * @return the new select clause
	 */
	public static ASTSelectClause genSelectClause(List<String> vars, List<Node> selExpressions) {

		List<ASTTripleAtom> selClauseVars = new ArrayList(vars.size());
		for (String v : vars) {
			ASTTripleAtom t = new ASTTripleAtom(73);
			// Names are upper-cased to match the upper-cased names used by collectVisibleVarNames
			// and nested select lists.
			t.name = v.toUpperCase();
			t.type = 0;
			selClauseVars.add(t);
		}
		return genSelectClause(selClauseVars, selExpressions);
	}

	/** 
	 * Generate a select clause from a set of variables and nodes from the argument list.
	 * @param vars - list of variables to add to the select list
	 * @param children - other nodes to add as select expressions (expression at child 0, variable at child 1), may be null
	 * 
	 * @return the new select clause
	 */
	public static ASTSelectClause genSelectClause(Collection<ASTTripleAtom> vars, List<Node> children) {
		ASTSelectClause selClause = new ASTSelectClause(8);

		int size = vars.size();
		if( children != null )
			size = size + children.size();

		selClause.jjtSetInitCapacity(size);

		int offset = 0;
		for (ASTTripleAtom v : vars) {
			v.jjtSetParent(selClause);
			selClause.jjtAddChild(v, offset);
			offset++;
		}
		if (children != null) {
			for (Node n : children) {
				ASTSelectExpression selexp = new ASTSelectExpression(9);
				// Each child must have the expression at child 0 and the variable at child 1. Both
				// are re-parented into the new select expression, so they no longer belong to n.
				Node expression = n.jjtGetChild(0);
				expression.jjtSetParent(selexp);
				Node var = n.jjtGetChild(1);
				var.jjtSetParent(selexp);
				// Expression node id 53 is treated as a BIND, and its comment is carried onto the
				// new select expression.
				if (((SimpleNode) n).id == 53) { // is a BIND
					selexp.setComment(((ASTBind)n).getComment());
				}
				selexp.jjtSetInitCapacity(2);
				selexp.jjtAddChild(expression, 0);
				selexp.jjtAddChild(var, 1);

				selexp.jjtSetParent(selClause);
				selClause.jjtAddChild(selexp, offset);
				offset++;
			}
		}
		return selClause;
	}

	public static Set<ASTTripleAtom> collectVisibleVars(Node node) {
		Set<ASTTripleAtom> retval = new HashSet();
		Stack<Node> stack = new Stack();
		stack.push(node);
		while (!stack.isEmpty()) {
			Node current = stack.pop();
			int id = ((SimpleNode) current).id;
			// Only triple atoms of type 0 or 9 count as variables. Other atom types, such as
			// constants, are skipped and have no children to visit.
			if (id == 73) {
				// The same rule of type 0 or 9 is used in collectAllVariables, so the two stay
				// consistent.
				if (((ASTTripleAtom) current).type == 0 || ((ASTTripleAtom) current).type == 9)
					retval.add((ASTTripleAtom) current);
				continue;

			} else if (id == 7) {  // we dont traverse into nested queries, but we add the select list
				for(String v: ((ASTSelectQuery) current).getselDesc().getSelectList() ) {
					ASTTripleAtom ta = new ASTTripleAtom(73);
					ta.name = v.toUpperCase();
					ta.type = 0 ;
					retval.add(ta);
				}
				continue;

			} else if (id == 54 || id == 56 || id == 13) { // these sub-trees are not traversed
				continue;
			}

			// Children are pushed in reverse order so that they are popped left to right.
			for (int i = current.jjtGetNumChildren() - 1; i >= 0; i--) {
				stack.push(current.jjtGetChild(i));
			}
		}
		return retval;
	}


	/**
	 * Starting at argument node, collect all variables visible from that that node (not going into nested select queries,
	 * except to collect the appropriate projection - see collectVisibleVars)
	 * @param node
	 * @return a set of variable names (upper-cased)
	 */
	public static Set<String> collectVisibleVarNames( Node node ) {
		Set<ASTTripleAtom> vars = collectVisibleVars(node);
		Set<String> retval = new HashSet();
		for(ASTTripleAtom indexVar : vars )  {
			String name = indexVar.name.toUpperCase();
			retval.add(name);
		}
		return retval;
	}

	/**
	 * Determine if the given Node contains a Blank Node variable (i.e., a variable starting with B$)
	 * @param node - node to search under
	 * @return whether it has a BNVar
	 */
	public static boolean hasBNVar(Node node) {
		Stack<Node> stack = new Stack();
		stack.push(node);
		while (!stack.isEmpty()) {
			Node current = stack.pop();
			if (((SimpleNode) current).id == 73) {
				ASTTripleAtom triple = (ASTTripleAtom) current;
				// This checks the "B$" prefix only. After collectBNVars has run, "B$$" names also
				// match.
				if (triple.type == 0 && triple.name.startsWith("B$") ) 
					return true;
				continue;
			}

			for (int i = current.jjtGetNumChildren() - 1; i >= 0; i--) {
				stack.push(current.jjtGetChild(i));
			}
		}
		return false;
	}
	
	public static List<String> collectBNVars( Node node) {
		List<String> retval = new ArrayList();
		Stack<Node> stack = new Stack();
		stack.push(node);
		while (!stack.isEmpty()) {
			Node current = stack.pop();
			if (((SimpleNode) current).id == 73) {
				ASTTripleAtom triple = (ASTTripleAtom) current;
				// Names that already start with "B$$" are excluded. This makes the rename
				// idempotent, so a second call does not turn "B$x" into "B$$$x". The list keeps
				// only the first occurrence of each renamed name.
				if (triple.type == 0 && triple.name.startsWith("B$") && ! triple.name.startsWith("B$$"))  {  // it is a BNODE var, now we change it to a BNODEVAR for later use by bnode()
					// The node is renamed in place, so this collector also changes the tree.
					triple.name = triple.name.replaceFirst("B\\$", "B\\$\\$"); 
					if( ! retval.contains(triple.name) )
						retval.add(triple.name);
				}
				continue;
			}
			
			for (int i = current.jjtGetNumChildren() - 1; i >= 0; i--) {
				stack.push(current.jjtGetChild(i));
			}
		}
		return retval;		
	}
	
	/**
	 * This helper method can be used by any rewrite to build an List of BNode() ASTSelectExpressions for the argument list of names.
	 * @param bnVariableNames
	 * @return the list of select expressions
	 */
	public static List<Node> buildBNListFromBNVars(List<String> bnVariableNames) {
		List<Node> bnodeVars = new ArrayList();
		for( String name : bnVariableNames) {
			ASTBuiltInCall bn = new ASTBuiltInCall(88);
			bn.name = "BNODE";
			
			
			ASTTripleAtom tat = new ASTTripleAtom(73);
			tat.type = 0; 
			tat.name=name;
			
			ASTSelectExpression sexp = new ASTSelectExpression(9);
			// These select expressions are not given a parent, and BNODE() is given no arguments.
			// The caller attaches them.
			sexp.jjtAddChild(bn, 0);
			sexp.jjtAddChild(tat, 1);
			bnodeVars.add(sexp);
		}
		return bnodeVars;
		
	}
	
	/**
	 * Given the root Node of an Expression list, reduce each aliased entry to its second child only.
	 * @param node
	 */
	public static void removeAliasedExpressions(Node node) {
		
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			Node child = node.jjtGetChild(i);
			// An aliased entry such as an expression with a variable keeps only the child at index
			// 1. Resetting the capacity to 1 drops child 0 before the variable is stored at index
			// 0.
			if (child.jjtGetNumChildren() > 1) {  // there is an alias
				Node var = child.jjtGetChild(1);
				child.jjtSetInitCapacity(1);
				child.jjtAddChild(var, 0);
			}
		}
	}

	/**
	 * Convenience method to determine if the given expression node is a GPNTBind
	 * @param node - the sub-query (i.e., GPNTBind)
	 * @return whether it is a GPNTBind
	 */
	public static boolean isGPNTBind(Node node) {
		boolean retval = false;
		if (((SimpleNode) node).id == 49 && node.jjtGetNumChildren() == 1) {
			Node child = node.jjtGetChild(0);
			if (((SimpleNode) child).id == 53) {
				retval = true;
			}
		}
		return retval;
	}
	
	/**
	 * Convenience method to determine if the given expression node is a GPNTFilter
	 * @param node - the sub-query (i.e., GPNTFilter)
	 * @return whether it is a GPNTFilter
	 */
	public static boolean isGPNTFilter(Node node) {
		boolean retval = false;
		if (((SimpleNode) node).id == 49 && node.jjtGetNumChildren() == 1) {
			Node child = node.jjtGetChild(0);
			if (((SimpleNode) child).id == 56) {
				retval = true;
			}
		}
		return retval;
	}

	/**
	 * Return whether the argument is an Exists expression (also works for NotExists)
	 * @param node - the node to check
	 * @return
	 */
	public static boolean isExistsNode(SimpleNode node) {
		boolean retval = false;
		if ( node.id ==  88 ) {
			String name = ((ASTBuiltInCall)node).name;
			if(  name.equals("EXISTS") || name.equals("NOT EXISTS")  )
				retval = true;
		}
		return retval;
	}
	
	public static boolean isAggregateNode( SimpleNode node ) {
		if( node.id == 89 )
			return true;
		// Aggregate extensions are recognised by a URI substring in the function name at child 0,
		// which is assumed to be a triple atom.
		if( (node.id == 58 || node.id == 90) && (node.jjtGetNumChildren() > 0) ) {
			ASTTripleAtom val = (ASTTripleAtom)node.jjtGetChild(0);
			if( val.name.contains("http://xmlns.oracle.com/rdf/aggExtensions/") )
				return true;
		}
		return false;
	}

	/**
	 * Build a Union graph pattern containing with an ASTSelectQuery for each row
	 * @param bindingsNode - The "data block" with BINDINGs to nest in a UNION
	 * @return a GGPNT with a nested UNION statement
	 * @throws ParseException 
	 */
	public static ASTGraphPatternNotTriples buildUnionGGP(Node bindingsNode) throws ParseException {

		// begin by creating the GroupGraphPatternNotTriples
		ASTGraphPatternNotTriples  unionQuery = new ASTGraphPatternNotTriples(49);
		ASTGroupGraphPattern newggp = new ASTGroupGraphPattern(48);
		unionQuery.jjtAddChild(newggp, 0);
		newggp.jjtSetParent(unionQuery);
		ASTGraphPatternNotTriples ggpnt = new ASTGraphPatternNotTriples(49);
		newggp.jjtAddChild(ggpnt, 0);
		ggpnt.jjtSetParent(newggp);
		ASTUnionGraphPattern ugp = new ASTUnionGraphPattern(55);
		ggpnt.jjtAddChild(ugp, 0);
		ugp.jjtSetParent(ggpnt);

		// First, go through the datablock to get SELECT variables
		List<Node> vals = new ArrayList();
		// index ends up as both the count of variables and the position where the first value
		// starts. The checks below rely on it as the row width.
		int index = 0;
		boolean inVars = true;
		for (int i = 0; i < bindingsNode.jjtGetNumChildren() && inVars; i++) {
			Node child = bindingsNode.jjtGetChild(i);
			if (((SimpleNode) child).id == 73 && ((ASTTripleAtom) child).type == 0) {
				vals.add(child);
			} else { // not a VARIABLE
				inVars = false;
				index = i;
			}
		}

		// Make sure the remaining entries form complete rows
		if (index == 0 || (bindingsNode.jjtGetNumChildren() % index) != 0) {
			throw (new ParseException("Incorrect number of BINDINGS specified"));
		}

		int unionNum = 0;
		List<Node> singleBind = new ArrayList(index);
		for (int i = index; i < bindingsNode.jjtGetNumChildren(); i++) {
			// A new row begins at each multiple of index after the first one, so the row just
			// collected is flushed before its successor begins. With index 2, the flushes happen
			// at i = 4, 6, ...
			if ((i % index) == 0 && i != index) { // first time at new row, need to build new GroupGraphPattern with SelectQuery
				ASTGroupGraphPattern selGGP = buildSingleSelect(vals, singleBind);
				ugp.jjtAddChild(selGGP, unionNum);
				selGGP.jjtSetParent(ugp);
				unionNum++;
				singleBind.clear();
			}
			singleBind.add(bindingsNode.jjtGetChild(i));
		}

		// get the final row after loop exits
		if (!singleBind.isEmpty()) {
			ASTGroupGraphPattern selGGP = buildSingleSelect(vals, singleBind);
			ugp.jjtAddChild(selGGP, unionNum);
			selGGP.jjtSetParent(ugp);
			unionNum++;
		}
		return unionQuery;
	}

	/**
	 *  Place a data block within an inline data node wrapped in a graph pattern
	 * @param child - the data block
	 * @return a graph pattern node with the child inside
	 */
	public static ASTGraphPatternNotTriples nestDataBlock( Node child) {
		ASTGraphPatternNotTriples selQuery = new ASTGraphPatternNotTriples(49);

		ASTInlineData datablock = new ASTInlineData(24); 
		selQuery.jjtAddChild(datablock, 0);
		datablock.jjtSetParent(selQuery);
		datablock.jjtAddChild(child, 0);
		child.jjtSetParent(datablock);
		return selQuery;
	}

	public static ASTGroupGraphPattern buildSingleSelect(List<Node> vals, List<Node> singleBind) {
		int undefs = 0;
		for(Node b: singleBind) {
			if( ((SimpleNode)b).id == 91)
				undefs++;
		}

		ASTGroupGraphPattern ggp = new ASTGroupGraphPattern(48);
		ASTSelectQuery selQuery = new ASTSelectQuery(7);
		selQuery.jjtSetInitCapacity(2);
		ASTSelectClause selectClause = new ASTSelectClause(8);
		// UNDEF values (id 91) produce no select expression, so the capacity counts only the bound
		// values. A row that is all UNDEF leaves the capacity unset.
		if( singleBind.size() - undefs > 0)
			selectClause.jjtSetInitCapacity(singleBind.size() - undefs);
		selectClause.jjtSetParent(selQuery);
		selQuery.jjtAddChild(selectClause, 0);
		int ctr = 0;
		for (int i = 0; i < singleBind.size(); i++) {
			Node bindVal = singleBind.get(i);
			// UNDEF leaves its variable unbound in this row, so no select expression is made for
			// it. The variable index i still advances, which keeps vals.get(i) aligned with the
			// value's position.
			if (((SimpleNode) bindVal).id == 91) { 
				continue;
			}

			ASTSelectExpression selExpr = new ASTSelectExpression(9);

			// copy the value and its variable into this expression
			Node bCopied = bindVal.cloneNode();
			bCopied.jjtSetParent(selExpr);

			Node vCopied = vals.get(i).cloneNode();
			vCopied.jjtSetParent(selExpr);
			selExpr.jjtSetInitCapacity(2);
			selExpr.jjtAddChild(bCopied, 0);
			selExpr.jjtAddChild(vCopied, 1);

			selExpr.jjtSetParent(selectClause);
			selectClause.jjtAddChild(selExpr, ctr);
			ctr++;
		}
		// A row that binds nothing returns an empty group graph pattern with no select query
		// inside it. The union branch then matches with no bindings.
		if( ctr > 0 ) {
			selQuery.getselDesc().setHasExpression();
			selQuery.getselDesc().populateSelDesc(selQuery, false);
			ASTGroupGraphPattern innerggp = new ASTGroupGraphPattern(48);
			innerggp.jjtSetParent(selQuery);
			selQuery.jjtAddChild(innerggp, 1);
			ggp.jjtAddChild(selQuery, 0);
			selQuery.jjtSetParent(ggp);
		}
		return ggp;
	}
	
	/**
	 * Return whether the input node contains any type of aggregation function (SPARQL standard or user-defined)
	 * @param node
	 * @return
	 */
	public static boolean containsAggregate(Node node)  {
		return( containsNodeType(node, 89) || containsUserDefinedOrSpatialAggregate( node ));
	}	
	
	/**
	 * Determine if the input node contains the Node type
	 * @param node
	 * @param nodeType
	 * @return whether it is found
	 */
	public static boolean containsNodeType( Node node, int nodeType)  {
		int[] nodeTypes = new int[1];
		nodeTypes[0] = nodeType;
		return containsNodeType( node,  nodeTypes);
	}
	
	/**
	 * Determine if the sub-tree of the input node has any of the types listed in the nodeTypes
	 * @param node
	 * @param nodeTypes
	 * @return whether any of the node type is found under the root node
	 */
	public static boolean containsNodeType( Node node, int[] nodeTypes)  {
		SimpleNode nodeSimple;
		Queue<Node> queue = new LinkedList<Node>();
		queue.offer(node);
		boolean retval = false;
		// This is a breadth-first search that stops at the first matching id and does not enqueue
		// the children of that match.
		while( !retval  && !queue.isEmpty() ) {
			nodeSimple = (SimpleNode)queue.remove();
			for( int i = 0; i < nodeTypes.length && !retval  ; i++)
				if( nodeSimple.id == nodeTypes[i] )
					retval = true;
			if( !retval ) {
				for( int i=0; i < nodeSimple.jjtGetNumChildren(); i++)
					queue.offer(nodeSimple.jjtGetChild(i));
			}
		}
		return retval;
	}
	
	/**
	 * Collect all variables found in sub-tree of input node
	 * @param node
	 * @return
	 */
	public static Set<ASTTripleAtom> collectAllVariables( Node node ) {
		List<SimpleNode> vars = collectNodesOfType(node, new int[] {73});
		Set<ASTTripleAtom> retval = new HashSet();
		for( SimpleNode var : vars ) {
			if (((ASTTripleAtom) var).type == 0 || ((ASTTripleAtom) var).type == 9)
				retval.add((ASTTripleAtom)var);
		}
		return retval;
	}

	/**
	 * Collect all node of type in nodeTypes in sub-tree of input node
	 * @param node
	 * @return
	 */
	public static List<SimpleNode> collectNodesOfType( Node node , int[] nodeTypes) {
		List<SimpleNode> retval = new ArrayList();
		SimpleNode nodeSimple;
		Queue<Node> queue = new LinkedList<Node>();
		queue.offer(node);
		while( !queue.isEmpty() ) {
			nodeSimple = (SimpleNode)queue.remove();
			for( int i = 0; i < nodeTypes.length; i++)
				if( nodeSimple.id == nodeTypes[i] ) {
					retval.add(nodeSimple);
				}
			
			// Children of matching nodes are still visited, so nested matches are also returned.
			for( int i=0; i < nodeSimple.jjtGetNumChildren(); i++)
				queue.offer(nodeSimple.jjtGetChild(i));
		}
		return retval;
	}
	
	 
	/**
	 * Determine if node contains any functions with the names in names[] or contained in URIs in uris[]
	 * @param node
	 * @param names
	 * @param uris
	 * @return
	 */
	public static boolean containsFunction( Node node, String[] names, String[] uris){
		Stack<SimpleNode> stack = new Stack();
		stack.push((SimpleNode)node);
		while( !stack.isEmpty() ) {
			SimpleNode current = stack.pop();
			// For function call nodes, child 0 holds the function name. names is matched exactly,
			// while uris is matched as a substring so that a whole namespace can be covered.
			if( current.id == 90 ) {
				String funName = ((ASTTripleAtom)current.jjtGetChild(0)).name;
				if( names != null )
					for(int i = 0; i < names.length; i++) {
						if(funName.equals(names[i]))
							return true;
					}
				if( uris != null )
					for(int i = 0; i < uris.length; i++) {
						if( funName.contains(uris[i]))
							return true;
					}
			}
			for(int i = 0; i < current.jjtGetNumChildren(); i++)
				stack.push((SimpleNode)current.jjtGetChild(i));
		}
		return false;
	}
	
	public static boolean containsBuiltIn( Node node, String[] names ){
		Stack<SimpleNode> stack = new Stack();
		stack.push((SimpleNode)node);
		while( !stack.isEmpty() ) {
			SimpleNode current = stack.pop();
			if( current.id == 88 ) {
				String builtName = ((ASTBuiltInCall)current).name;
				if( names != null )
					for(int i = 0; i < names.length; i++) {
						if(builtName.equals(names[i]))
							return true;
					}
			}
			for(int i = 0; i < current.jjtGetNumChildren(); i++)
				stack.push((SimpleNode)current.jjtGetChild(i));
		}
		return false;
	}

	public static boolean containsTextFilter( Node node){
		String[] names = { // names of text functions
				"http://xmlns.oracle.com/rdf/textContains",
				"http://xmlns.oracle.com/rdf/textScore",
				"http://xmlns.oracle.com/rdf/like"
		};
		
		return containsFunction( node, names, null);
	}
	
	/**
	 * Identify any functions that contain an aggregation function of their own, i.e., any expression with a call to one of
	 * the Spatial or agg extensions aggregation functions
	 * @param selectClause
	 * @return
	 */
	public static boolean containsUserDefinedOrSpatialAggregate( Node selectClause)  {
		String[] funcs = {
		"http://xmlns.oracle.com/rdf/geo/aggrCentroid",
		"http://xmlns.oracle.com/rdf/geo/aggrConcatLines",
		"http://xmlns.oracle.com/rdf/geo/aggrConvexhull",
		"http://xmlns.oracle.com/rdf/geo/aggrMBR",
		"http://xmlns.oracle.com/rdf/geo/aggrUnion",
		"http://www.opengis.net/def/function/geosparql/aggBoundingBox",
		"http://www.opengis.net/def/function/geosparql/aggBoundingCircle",
		"http://www.opengis.net/def/function/geosparql/aggCentroid",
		"http://www.opengis.net/def/function/geosparql/aggConcaveHull",
		"http://www.opengis.net/def/function/geosparql/aggConvexHull",
		"http://www.opengis.net/def/function/geosparql/aggUnion",
		};

		String uris[] = {
				"http://xmlns.oracle.com/rdf/aggExtensions/"
		};
		
		return containsFunction( selectClause, funcs, uris);
	}
	
	/**
	 * Determine if the sub-tree has a RDF term (IRI or Literal) with a datatype !=
	 * XSD_BOOLEAN
	 * 
	 * @param expr - root of the sub-tree
	 * @return
	 */
	public static boolean containsNonBooleanConstant(Node expr) {
		boolean retval = false;
		if (expr != null) {
			Stack<SimpleNode> stack = new Stack();
			stack.push((SimpleNode) expr);
			while (!stack.empty() && !retval) {
				SimpleNode current = stack.pop();
				if (current.id == 73) {
					ASTTripleAtom node = (ASTTripleAtom) current;
					// Any non-variable atom counts unless its literal datatype is xsd:boolean. An
					// IRI, which has no litType, therefore counts as non-boolean.
					if (node.type != 0) {
						if (node.litType == null
								|| !node.litType.equals("http://www.w3.org/2001/XMLSchema#boolean"))
							retval = true;
					}
				} else {
					for (int i = 0; i < current.jjtGetNumChildren(); i++)
						stack.push((SimpleNode) current.jjtGetChild(i));
				}
			}
		}
		return retval;
	}
	
	/**
	 * Return whether the sub-tree has a non-positive comparison, e.g.,  "!=", "NOT IN"
	 * @param expr - the root
	 * @return 
	 */
	public static boolean containsNegatedComparison(Node expr) {
		boolean retval = false;
		if (expr != null) {
			Stack<SimpleNode> stack = new Stack();
			stack.push((SimpleNode) expr);
			while (!stack.empty() && !retval) {
				SimpleNode current = stack.pop();
				if (current.id == 81) {
					ASTComparisonOperator node = (ASTComparisonOperator) current;
					if (node.name.equals("!=") || node.name.equals("NOT IN")) {
						retval = true;
					}
				}			
				
				if (!retval) {
					for (int i = 0; i < current.jjtGetNumChildren(); i++)
						stack.push((SimpleNode) current.jjtGetChild(i));
				}
			}
		}
		return retval;
	}

	/**
	 * Determine whether the input node is a TriplesBlock in the correct format
	 * to re-write as an external filter
	 * @param tb - triples block from within an exists statement
	 * @return - whether suitable for external filter
	 */
	public static boolean isRewritableEFilterTB(Node tb) {
		boolean isRewritable = false;	
		if (((SimpleNode) tb).id == 47){
			ASTTriplesBlock triplesBlock = (ASTTriplesBlock)tb;
			// The form accepted is a triples block with at least three children, where child 1 is
			// node 67 or 64 with exactly two children and its second child is node 57.
			if (triplesBlock.jjtGetNumChildren() >= 3){
				SimpleNode child1 = (SimpleNode)triplesBlock.jjtGetChild(1);
				if ((child1.id == 67 || child1.id == 64) && child1.jjtGetNumChildren() == 2){
					SimpleNode child2 = (SimpleNode)child1.jjtGetChild(1);
					if (child2.id == 57) {
						isRewritable = true;
					}
				}
			}
		}
		return isRewritable;
	}	
	
	/**
	 * Determine whether the input Node has an ancestor of the input type
	 * @param node - node to look for an ancestor
	 * @param ancestorType - type of ancestor to look for
	 * @return
	 */
	public static boolean hasAncestorType(Node node, int ancestorType) {
		boolean encounteredAncestor = false;
		Node parent = node.jjtGetParent();

		// The start node itself is not tested, only the nodes above it.
		while (!encounteredAncestor && parent != null) {
			if (((SimpleNode) parent).id == ancestorType) {
				encounteredAncestor = true;
				break;
			}
			parent = parent.jjtGetParent();
		}
		return encounteredAncestor;
	}


}
