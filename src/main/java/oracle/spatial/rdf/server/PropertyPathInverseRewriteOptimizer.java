package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * 
 * Converts an inverse W3C property path triple block into an equivalent subject/object swapped triple block of the form:
 * 
 * { e1 ^e2 e3 } -> { e3 e2 e1 } 
 * 
 * where e2 is a single triple atom
 * 
 * ASTTriplesBlock
 *  |  |  | 
 * e1   ^e2  e3
 * 
 * ..... gets converted into
 * 
 * ASTTriplesBlock
 *  |  |  | 
 * e3  e2   e1
 * 
 * 
 */
public class PropertyPathInverseRewriteOptimizer implements SparqlQueryOptimizer {

	/**
	 * @param multimodelAST
	 *            -- AST to optimize
	 */
	public Node optimizeQuery(Node multimodelAST) throws RDFException, ParseException {
		// Repeats until a whole search finds no inverse path; each swap can expose another, such
		// as a double inverse.
		boolean matchedPattern = true;
		while (matchedPattern) {
			matchedPattern = transformInverse(multimodelAST);
		}
		return multimodelAST;
	}

	/*
	 * transformInverse()
	 * 
	 * converts the first matching block of the form: 
	 * 
	 *     ASTTriplesBlock ASTTripleAtom ASTPathInverse ASTTripleAtom
	 * 
	 * 
	 * into this:
	 * 
	 *     ASTTriplesBlock ASTTripleAtom ASTTripleAtom ASTTripleAtom
	 * 
	 * and removes the ASTPathInverse node from the tree.
	 *  
	 * Operates iteratively as transformations introduce new query patterns that can be further optimized
	 */

	private boolean transformInverse(Node multimodelAST) {

		java.util.Queue<SimpleNode> queue = new java.util.LinkedList<SimpleNode>();
		boolean matchFound = false;
		queue.add((SimpleNode) multimodelAST);
		do {
			SimpleNode node = queue.remove();
			if (isTbWithRewritableInvPropPath(node)) {
				matchFound = true;
				// Calls the single-node overload, not this search method.
				transformInverse(node);
			}
			// After a rewrite the tree has changed, so the search stops instead of walking stale
			// children.
			if (!matchFound) {
				for (int i = 0; i < node.jjtGetNumChildren(); i++) {
					queue.add((SimpleNode) node.jjtGetChild(i));
				}
			}
		} while (!queue.isEmpty() && !matchFound);
		return matchFound;
	}

	/**
	 * Checks if node is a triples block with at least three children whose predicate
	 * is an inverse path over a single triple atom:
	 * ASTTriplesBlock 
	 *  ASTTripleAtom 
	 *  ASTPathInverse 
	 *    ASTTripleAtom
	 *  ASTTripleAtom
	 * 
	 * @param node
	 * @return
	 */
	private boolean isTbWithRewritableInvPropPath(SimpleNode node) {
		boolean isRewritablePath = false;
		if (node.id == 47) {
			if (node.jjtGetNumChildren() >= 3) {
				SimpleNode child1 = (SimpleNode) node.jjtGetChild(1);
				// Checks that child 1 has a child before reading it; an inverse with no child is
				// not rewritten.
				if (child1.jjtGetNumChildren() > 0 // make sure the predicate has a child to inspect
						&& child1.id == 68) {
					SimpleNode childOfInv = (SimpleNode) child1.jjtGetChild(0);
					// Only an inverse over a single atom is swapped; an inverse over a sequence or
					// other path stays.
					if (childOfInv.id == 73) {
						isRewritablePath = true;
					}
				}
			}
		}
		return isRewritablePath;
	}

	/**
	 * transformInverse()
	 * 
	 * This function rewrites the tree corresponding to a Triple Block containing a Property path inverse. The incoming tree looks like the following: 
	 * ASTTriplesBlock 
	 *  ASTTripleAtom (var or uri) =  PP_S
	 *  ASTPathInverse  
	 *      ASTTripleAtom (var or uri) = PP_P 
	 *  ASTTripleAtom = PP_O
	 * ....
	 * into this: 
	 * ASTTriplesBlock 
	 *  ASTTripleAtom = PP_O
	 *  ASTTripleAtom (var or uri) = PP_P (inside Inverse) 
	 *  ASTTripleAtom (var or uri) =  PP_S 
	 *  .... 
	 * 
	 * @param tbNode
	 */
	private void transformInverse(SimpleNode tbNode) {
		ASTTriplesBlock ppTb = (ASTTriplesBlock) tbNode;

		// swap nodes in place syntax tree
		Node childAtom1 = ppTb.jjtGetChild(0);
		Node childInv = ppTb.jjtGetChild(1);
		Node tripleAtom2 = ppTb.jjtGetChild(2);

		// place the atom inside the inverse at middle position
		ppTb.replaceChild(childInv.jjtGetChild(0), 1);

		// place old third triple atom as new first position entry
		ppTb.replaceChild(tripleAtom2, 0);

		// place old first triple atom as new third position entry
		ppTb.replaceChild(childAtom1, 2);

	}
}
