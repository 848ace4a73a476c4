package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTComparisonOperator;
import oracle.spatial.rdf.server.parser.sparql.ASTFilter;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTPathAlternative;
import oracle.spatial.rdf.server.parser.sparql.ASTRelationalExpression;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * The PropertyPathAlternateRewriteOptimizer class implements a query optimization to
 * rewrite a triples block whose predicate is an alternative of distinct triple atoms into
 * a triples block with a new predicate variable, followed by a FILTER (var IN (alternatives)).
 *
 */
public class PropertyPathAlternateRewriteOptimizer implements SparqlQueryOptimizer
{
	/**
	 * Suffix for generated predicate variables; it only grows, so each rewrite by this instance
	 * gets a distinct name such as PP$A$0, PP$A$1.
	 */
	private int varCntr = 0;
	
	public PropertyPathAlternateRewriteOptimizer() {
		this.varCntr = 0;
	}

	/**
	 * @param queryAST -- AST to optimize
	 * @returns the optimized AST
	 */
	public Node optimizeQuery(Node queryAST) throws RDFException, ParseException {
		// Each pass rewrites at most one block and restarts the search from the root, so the loop
		// ends only when a full search finds nothing left to rewrite.
		boolean matchedPattern = true;
		while (matchedPattern) {
			matchedPattern = transformOneAlt(queryAST);
		}
		return queryAST;
	}

	/*
	 * transformOneAlt()
	 *
	 * Breadth-first search for the first rewritable triples block; rewrites it and
	 * returns true, or returns false if none was found.
	 */
	private boolean transformOneAlt(Node queryAST) {
		java.util.Queue<NodeInfo> queue = new java.util.LinkedList<NodeInfo>();
		boolean matchFound = false;
		// The root has no enclosing group graph pattern, so parent is null and position 0 until a
		// node of type 48 is passed.
		queue.add(new NodeInfo((SimpleNode) queryAST, null, 0));
		do {
			NodeInfo nfo = queue.remove();
			SimpleNode node = nfo.node;
			ASTGroupGraphPattern parent = nfo.parentGGP;
			int posInParent = nfo.pos;
			if (isTbWithRewritableAltPropPath(node)) {
				matchFound = true;
				transformAlt(node, parent, posInParent);
			}
			// Once a block is rewritten the tree has changed, so children are not queued and the
			// search stops.
			if (!matchFound) {
				if (node.id == 48) {
					parent = (ASTGroupGraphPattern) node;
				}
				for (int i = 0; i < node.jjtGetNumChildren(); i++) {
					// Below a group graph pattern the position is that child's own index; deeper
					// nodes inherit it, so an insertion always lands right after the top-level
					// child holding the match.
					if (node.id == 48) {
						posInParent = i; // track the ggp child node we will
											// insert in
					}
					queue.add(new NodeInfo((SimpleNode) node.jjtGetChild(i), parent, posInParent));
				}
			}
		} while (!queue.isEmpty() && !matchFound);
		return matchFound;
	}

	/**
	 * isTbWithRewritableAltPropPath()
	 * 
	 * Checks whether the node is a triples block of the following form:
	 * ASTTriplesBlock 
	 * ASTTripleAtom (var or uri) 
	 * ASTPathAlternative 
	 *   ASTTripleAtom (var or uri) 
	 *   ASTTripleAtom (var or uri)
	 *   ....
	 * where all alternatives are triple atoms with distinct names.
	 */
	private boolean isTbWithRewritableAltPropPath(SimpleNode node) {
		boolean isRewritablePath = false;

		if (node.id == 47) {
			if (node.jjtGetNumChildren() >= 2) {
				SimpleNode child1 = (SimpleNode) node.jjtGetChild(1);
				// Only a predicate of type 65 qualifies; any other predicate shape is left for
				// other rewrites.
				if (child1.id == 65) {
					SimpleNode pathChild = (SimpleNode) child1;
					// paths containing a node of type 57 are left as they are
					if (OptimizerUtils.containsNodeType(pathChild, 57)) {
						isRewritablePath = false;
					} else {// verify that the alternates in the PathAlternate
							// are all triple atoms
							// and that there are no duplicates
						Set<String> seenAlternates = new HashSet<String>();
						for (int i = 0; i < pathChild.jjtGetNumChildren(); i++) {
							SimpleNode altChild = (SimpleNode) pathChild.jjtGetChild(i);
							// A single non-atom alternative, such as a nested path, makes the
							// whole block unrewritable.
							if (altChild.id != 73) {
								return false;
							} else {
								String alternateUri = ((ASTTripleAtom) altChild).name;
								// A repeated alternative, for example a|a, is rejected, so the IN
								// list never holds the same name twice.
								if (seenAlternates.contains(alternateUri)) {
									return false;
								}
								seenAlternates.add(alternateUri);
							}
						}
						isRewritablePath = true;
					}
				}
			}
		}

		return isRewritablePath;

	}

	/**
	 * transformAlt()
	 * 
	 * This function rewrites the tree corresponding to a Triple Block containing a Property path alternates with three Triple Atoms 
	 * So, the incoming transform looks like the following: 
	 * ASTTriplesBlock 
	 * ASTTripleAtom (var or uri) 
	 * ASTPathAlternative 
	 * ASTTripleAtom (var or uri) 
	 * ASTTripleAtom (var or uri)
	 * ....
	 * into this (inside the containing group graph pattern):
	 *   ASTTriplesBlock 
	 *     ASTTripleAtom S
	 *     ASTTripleAtom P -- new variable e.g. PP$A$0
	 *     ASTTripleAtom O
	 *   ASTGraphPatternNotTriples 
	 *     ASTFilter 
	 *       ASTRelationalExpression 
	 *         ASTTripleAtom P
	 *         ASTComparisonOperator (IN) 
	 *         ASTTripleAtom UriA/var 
	 *         ASTTripleAtom UriB/var 
	 *         ....
	 *       
	 * @param tbNode
	 * @param parentGgp
	 * @param posInParent
	 */
	private void transformAlt(SimpleNode tbNode, ASTGroupGraphPattern parentGgp, int posInParent) {

		// First build the ASTPathAlternative into a list
		ASTTriplesBlock ppTb = (ASTTriplesBlock) tbNode;
		// Read before child 1 is replaced below, since the new variable takes its slot and the
		// alternatives hang off this reference.
		ASTPathAlternative alternatePath = (ASTPathAlternative) ppTb.jjtGetChild(1);

		// build expression list that will be used with filter
		List<ASTTripleAtom> alternateNodeList = new ArrayList<ASTTripleAtom>();
		for (int childNo = 0; childNo < alternatePath.jjtGetNumChildren(); childNo++) {
			alternateNodeList.add((ASTTripleAtom) alternatePath.jjtGetChild(childNo));
		}

		// Now build a new ASTTripleAtom and create a GraphPatternNotTriples
		// containing a filter and use that ASTTripleAtom as node 0 in the filter
		// and pass in the list of uris/variable from the ASTPathAlternative

		// need to add additional var to property node
		ASTTripleAtom new_pp_node = new ASTTripleAtom(73);
		new_pp_node.type = 0; // var
		String node_name = "PP$A$" + Integer.toString(varCntr); // tag
																// variable
		varCntr++;
		new_pp_node.name = node_name;
		// Overwrites the alternative at position 1; its atoms are moved under the filter
		// afterwards.
		ppTb.jjtAddChild(new_pp_node, 1);
		new_pp_node.jjtSetParent(ppTb);

		// Now build the graph pattern not triples node containing the filter
		ASTGraphPatternNotTriples filterNode = buildInFilter((ASTTripleAtom) new_pp_node.cloneNode(), alternateNodeList);

		// now insert the filter node into the parent ggp after the rewritten block
		Node[] originalChildren = parentGgp.children;
		// Expand capacity of ggp by one
		parentGgp.jjtSetInitCapacity(originalChildren.length + 1);
		// Copy over the original ggp children
		for (int i = 0; i <= posInParent; i++) {
			// If the triples block was reached before any group graph pattern, parentGgp is null
			// here; a match is expected below a node of type 48.
			parentGgp.jjtAddChild(originalChildren[i], i);
		}
		// Add the new child -- the filter node
		parentGgp.jjtAddChild(filterNode, posInParent + 1);
		filterNode.jjtSetParent(parentGgp);
		// Copy now the original children after the allocated index
		for (int i = posInParent + 1; i < originalChildren.length; i++) {
			// Children after the insertion point shift right by one; a parent with n children ends
			// with n+1, e.g. position 1 of 3 gives old 0,1, filter, old 2.
			parentGgp.jjtAddChild(originalChildren[i], i + 1);
		}

	}

	/*
	 * Build the following:
	 *
	 * ASTGraphPatternNotTriples
	 *   o ASTFilter 
	 *       o ASTRelationalExpression 
	 *           o ASTTripleAtom P1 
	 *           o ASTComparisonOperator (IN) 
	 *           o ASTTripleAtom alt1Node 
	 *           o ASTTripleAtom alt2Node ....
	 *                     
	 * using the passed in search node and alternates
	 */
	private ASTGraphPatternNotTriples buildInFilter(ASTTripleAtom searchNode, List<ASTTripleAtom> alternates) {

		// build filter node
		ASTGraphPatternNotTriples fgnode = new ASTGraphPatternNotTriples(49);
		ASTFilter fnode = new ASTFilter(56);
		fgnode.jjtAddChild(fnode, 0);
		fnode.jjtSetParent(fgnode);

		// build the relational expression
		ASTRelationalExpression rnode = new ASTRelationalExpression(80);
		fnode.jjtAddChild(rnode, 0);
		rnode.jjtSetParent(fnode);
		// number of kids for relational expression is number of alternates + 2
		// for search var and comparison operator
		rnode.jjtSetInitCapacity(alternates.size() + 2);

		// add var
		rnode.jjtAddChild(searchNode, 0);
		searchNode.jjtSetParent(rnode);

		// add comparison operator
		ASTComparisonOperator compNode = new ASTComparisonOperator(81);
		compNode.name = "IN";

		rnode.jjtAddChild(compNode, 1);
		compNode.jjtSetParent(rnode);
		// Alternatives start at index 2, after the variable at 0 and the operator at 1, keeping
		// their original order.
		int j = 2;
		for (ASTTripleAtom alt : alternates) {
			rnode.jjtAddChild(alt, j);
			alt.jjtSetParent(rnode);
			j++;
		}

		return fgnode;
	}

	/**
	 * One entry of the search queue: a node plus where a filter for it must be inserted.
	 */
	public static class NodeInfo {
		public SimpleNode node;
		public ASTGroupGraphPattern parentGGP; // closest containing group graph
												// pattern to node
		public int pos; // position in parentGGP

		public NodeInfo(SimpleNode node, ASTGroupGraphPattern ggp, int pos) {
			this.node = node;
			this.parentGGP = ggp;
			this.pos = pos;
		}
	}

}
