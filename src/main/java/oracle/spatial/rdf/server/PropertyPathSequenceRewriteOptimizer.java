package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ASTPathSequence;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * 
 * The PropertyPathSequenceRewriteOptimizer class implements a query optimization that
 * rewrites a property path sequence into a chain of triples blocks with intermediate
 * variables inserted to join the sequence together. E.g. 
 * a/b/c becomes
 * { ?s a ?1 . ?1 b ?2 . ?2 c ?x }
 *  
 * Structurally, rewrites a triples block of the following format:  
 * 		ASTTriplesBlock
 *          [0]ASTTripleAtom  (SUBJ)
 *          [1]ASTPathSequence  (PRED) 
 *              [0] (sequence element) 
 *              [1] (sequence element) 
 *          [2]ASTTripleAtom (OBJ)
 *          ....
 * rewritten to: 
 * 		ASTTriplesBlock
 *          [0]ASTTripleAtom  (SUBJ)
 *          [1]sequence element 0
 *          [2]ASTTripleAtom  -> newly inserted variable (e.g. PP$S$0)
 *          [3]ASTTriplesBlock
 *              [0]ASTTripleAtom  -> the variable (PP$S$0)
 *              [1]sequence element 1
 *              [2]ASTTripleAtom  (OBJ) -> original object passed to this function
 * ....
 *      
 */
public class PropertyPathSequenceRewriteOptimizer implements SparqlQueryOptimizer {

	/**
	 * Shared across all rewrites by this instance so each intermediate variable, PP$S$0, PP$S$1
	 * and so on, is unique.
	 */
	private int varCntr;

	public PropertyPathSequenceRewriteOptimizer() {
		varCntr = 0;
	}
	
	/**
	 * @param queryAST -- AST to optimize
	 */
	public Node optimizeQuery(Node queryAST) throws RDFException, ParseException {
		boolean matchedPattern = true;
		while (matchedPattern) {
			// One sequence per pass, restarting from the root; sequence elements that are
			// themselves sequences match again on later passes.
			matchedPattern = transformOneSequence(queryAST);
		}
		return queryAST;
	}

	/*
	 * transformOneSequence()
	 */
	private boolean transformOneSequence(Node queryAST) {
		java.util.Queue<SimpleNode> queue = new java.util.LinkedList<SimpleNode>();
		boolean matchFound = false;
		queue.add((SimpleNode) queryAST);
		do {
			SimpleNode node = queue.remove();
			if (isTbWithRewritableSeqPropPath(node)) {
				matchFound = true;
				transformSequence(node);
			}
			if (!matchFound) {
				for (int i = 0; i < node.jjtGetNumChildren(); i++) {
					queue.add((SimpleNode) node.jjtGetChild(i));
				}
			}
		} while (!queue.isEmpty() && !matchFound);
		return matchFound;
	}

	/*
	 * Matches a triples block whose predicate is a path sequence that contains no node
	 * of type 57 and has at least one child that is a triple atom, path alternative,
	 * path element, path inverse or path sequence.
	 */
	private boolean isTbWithRewritableSeqPropPath(SimpleNode node) {
		if (node.id == 47 && node.jjtGetNumChildren() >= 2 && ((SimpleNode) node.jjtGetChild(1)).id == 66) {
			SimpleNode seqPath = (SimpleNode) node.jjtGetChild(1);
			// Paths containing a node of type 57 are left as they are.
			if (OptimizerUtils.containsNodeType(seqPath, 57)) {
				return false;
			}
			for (int i = 0; i < seqPath.jjtGetNumChildren(); i++) {
				int childId = ((SimpleNode) seqPath.jjtGetChild(i)).id;
				// Matches when any one element is of type 73, 65, 67, 68 or 66.
				if (childId == 73 || childId == 65 || childId == 67 || childId == 68 || childId == 66) {
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * Rewrites the sequence into a chain of nested triples blocks, one per sequence
	 * element, joined by new intermediate variables. A trailing triples block of the
	 * original block is reattached to the last block of the chain.
	 */
	private void transformSequence(SimpleNode tbNode) {

		// First split the triples block into subject, sequence and object
		ASTTriplesBlock ppTb = (ASTTriplesBlock) tbNode;
		ASTTripleAtom tripleAtomSubj = (ASTTripleAtom) ppTb.jjtGetChild(0);
		ASTPathSequence seqPath = (ASTPathSequence) ppTb.jjtGetChild(1);
		ASTTripleAtom tripleAtomObj = (ASTTripleAtom) ppTb.jjtGetChild(2);
		
		// Catch and hold initial trailing child, if it exists
		boolean hasExtraChild = false;
		ASTTriplesBlock extraChild = null;
		// A fourth child is the rest of the triples chain; it is detached so it can be reattached
		// after the last generated block.
		if(ppTb.jjtGetNumChildren()>3) {
			// save node
			hasExtraChild = true;
			extraChild = (ASTTriplesBlock) ppTb.jjtGetChild(3); // should be of type triples block
			ppTb.jjtRemoveChild(3);
		}
	
		// The elements are copied to a list because the sequence node's children get reparented
		// while the chain is built.
		List<SimpleNode> orignalSeqPathChildren = extractSeqElements(seqPath);
		int nodeCnt = orignalSeqPathChildren.size();
		
		/**  iterate over the path elements building the remaining portion of the tree on the fly
		 * Note at each pass, ppTb is reassigned to point to a newly constructed ast triples block under 
		 *  the current ppTb.  
		 */ 
	
		for (int i = 0; i < nodeCnt; i++) {
			
			SimpleNode seqElt = orignalSeqPathChildren.get(i);
			
			//**  child 0 is the subject (original subject or previous intermediate variable)
			ppTb.jjtAddChild(tripleAtomSubj, 0);  // note will be replaced
			tripleAtomSubj.jjtSetParent(ppTb);
			// child 1 is always ref to predicate
			ppTb.jjtAddChild(seqElt, 1);	
			seqElt.jjtSetParent(ppTb);

			//** assign new node tag var -- 
			ASTTripleAtom new_pp_node_obj = new ASTTripleAtom(73);
			new_pp_node_obj.type = 0; // var
			String node_name = "PP$S$"+Integer.toString(varCntr); // tag variable
			varCntr++;
			new_pp_node_obj.name = node_name;
			// 1. Assign triple atom as object of cur triples block 
			ppTb.jjtAddChild(new_pp_node_obj, 2);
			new_pp_node_obj.jjtSetParent(ppTb);
			// the new variable becomes the subject of the next triples block
			tripleAtomSubj = (ASTTripleAtom) new_pp_node_obj.cloneNode();
			
			// For a/b/c, three elements give blocks nested two deep, each linked through child 3.
			if (i < nodeCnt-1) {
				// 2. If not last entry, set parent to this new node...
				ASTTriplesBlock nwTb = new ASTTriplesBlock(47);
				// set child point to newly created tb as the last child
				ppTb.jjtAddChild(nwTb, 3);
				nwTb.jjtSetParent(ppTb);
				// reset tb to current triples block as descend into rewritten -- right child version 
				ppTb = nwTb;
			}
			
		}
			// Finally , now set obj node of newest triples block
		ppTb.jjtAddChild(tripleAtomObj, 2);
		tripleAtomObj.jjtSetParent(ppTb);
		 
		// reassign extra  if there is one
		if(hasExtraChild) {
			// The detached trailing block ends the chain, so the rest of the original pattern
			// follows the rewritten sequence.
			ppTb.jjtAddChild(extraChild, 3);
			extraChild.jjtSetParent(ppTb);
		}

		
		return;

	}

	private List<SimpleNode> extractSeqElements(ASTPathSequence seqPath) {
		List<SimpleNode> seqNodesList = new ArrayList<SimpleNode>();
		SimpleNode child = null;
		for (int i = 0; i<seqPath.jjtGetNumChildren(); i++) {
			// put subnodes into temporary struct list
			seqNodesList.add((SimpleNode) seqPath.jjtGetChild(i) );
		}
		return seqNodesList;
	}
	
}
