package oracle.spatial.rdf.server;

import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTInversePathElt;
import oracle.spatial.rdf.server.parser.sparql.ASTPathElt;
import oracle.spatial.rdf.server.parser.sparql.ASTPathSequence;
import oracle.spatial.rdf.server.parser.sparql.ASTSimplePathMod;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

public class ConstObjPPRewriteOptimizer implements SparqlQueryOptimizer {
	
	/**
	 * Method to apply Const-Obj-PP query rewrite transformations. When any 
	 * unbounded property path (e.g., <p>/<q>* or (<p>/<q>)+) is applied 
	 * constant object, the subject and object are swapped and the property 
	 * path is reversed 
	 * */
	@Override
	public Node optimizeQuery(Node queryTree) throws RDFException,
			ParseException {
		
		// Rewrites only a triple whose subject (child 0) is a variable, child 1 is the path and
		// object (child 2) is a constant.
		if(((SimpleNode) queryTree).id == 47 
				&& queryTree.jjtGetNumChildren() > 2) {
			if(isVar(queryTree.jjtGetChild(0)) 
					&& isConstant(queryTree.jjtGetChild(2))) {
				Node psc = queryTree.jjtGetChild(1);
				// Allowed paths are a single unbounded element or a sequence that ends in one and
				// has no nested sequence.
				if(isUnboundedPathElt(psc) || 
						(isUnboundedPathSeq(psc) && !containsPathSequence(psc))) {
					rewriteTriplesBlock((ASTTriplesBlock)queryTree);
				}
			}
		}

		int numChildren = ((SimpleNode)queryTree).jjtGetNumChildren();
		
		for(int i=0; i < numChildren; i++) {
			// Children are visited after the rewrite, so nested triples blocks are rewritten too.
			optimizeQuery((SimpleNode)queryTree.jjtGetChild(i));
		}

		return queryTree;
	}
	
	// swapping subject and object, and then reversing property path 
	private void rewriteTriplesBlock(ASTTriplesBlock queryTree) {
			
		// reverse nodes 
		Node tpn0 = queryTree.jjtGetChild(0);
		Node tpn2 = queryTree.jjtGetChild(2);
		// tpn0 is read before its slot is overwritten; the two writes swap subject and object.
		queryTree.jjtAddChild(tpn2, 0);
		queryTree.jjtAddChild(tpn0, 2);
		
		// reverse unbounded path or path-seq which contains the 
		// unbounded path or add inverse path if it's a path elt  
		SimpleNode pathSc = (SimpleNode)queryTree.jjtGetChild(1);
		// The caller admits only an id 67 element or a path sequence, so the cast in the else
		// branch holds.
		if(pathSc.id == 67) {
			reverseUnboundedPathElt((ASTPathElt)pathSc);
		} else {
			reverseUnboundedPathSeq((ASTPathSequence)pathSc);
		}
	
	}
	
	private void reverseUnboundedPathSeq(ASTPathSequence pathSc) {
		// travel the path sequence and add inverse to every element
		// reverse the order of the path sequence
		int numChildren = pathSc.jjtGetNumChildren();
		for(int i=0; i < numChildren; i++) {
			if(isUnboundedPathElt(pathSc.jjtGetChild(i))){
				reverseUnboundedPathElt((ASTPathElt)pathSc.jjtGetChild(i));
			} else {
				// An element that is already inverted is unwrapped rather than inverted twice.
				pathSc.jjtAddChild(reverseNode(pathSc.jjtGetChild(i)), i);
			}
		}

		// reverse path sequence order
		for(int i=0; i < numChildren/2; i++) {
			Node tmp = pathSc.jjtGetChild(i);
			pathSc.jjtAddChild(pathSc.jjtGetChild(numChildren - i - 1), i);
			pathSc.jjtAddChild(tmp, numChildren - i - 1);
		}
		
	}
	
	// returns an inverse node of incoming node or removes 
	// the inverse node from the incoming node 
	private Node reverseNode(Node n) {
		Node resNode = null;
		if(((SimpleNode)n).id == 68) {
			resNode = n.jjtGetChild(0);
		} else {
			resNode = new ASTInversePathElt(68);
			resNode.jjtAddChild(n, 0);
			n.jjtSetParent(resNode);
		} 
		return resNode;
	}
	
	// add inverse path child to this path element
	private void reverseUnboundedPathElt(ASTPathElt pathE) {
		// The modifier stays on the outer element, so (<q>)* becomes (^<q>)*.
		Node innerElt = pathE.jjtGetChild(0);
		ASTInversePathElt inverseElt = new ASTInversePathElt(68);
		inverseElt.jjtAddChild(innerElt, 0);
		innerElt.jjtSetParent(inverseElt);
		pathE.jjtAddChild(inverseElt,0);
		inverseElt.jjtSetParent(pathE);
	} 
	
	// path seq node is a unbounded path sequence if:
	// (1) its last children is an unbounded path elt 
	private boolean isUnboundedPathSeq(Node n) {
		boolean res = false;
		if(((SimpleNode)n).id==66 
				&& isUnboundedPathElt(n.jjtGetChild(n.jjtGetNumChildren() - 1))) {
			res = true;
		}
		
		return res;
	} 
	
	// returns true if the tree n contains a path sequence node 
	private boolean containsPathSequence(Node n) {
		Stack<Node> ns = new Stack<Node>();
		// n itself is not tested, only its descendants; pushing children in reverse order visits
		// them left to right.
		for(int i= n.jjtGetNumChildren() - 1; i >= 0; i--) {
			ns.push(n.jjtGetChild(i));
		} 
		boolean res = false;
		while(!res && !ns.isEmpty()) {
			Node subnode = ns.pop();
			if(((SimpleNode)subnode).id==66) {
				res = true;
			}
			for(int i= subnode.jjtGetNumChildren() - 1; i >= 0; i--) {
				ns.push(subnode.jjtGetChild(i));
			} 
		}
		
		return res;
	}

	// path elt node is unbounded if: 
	// (1) it has two children
	// (2) its second child is modifier 
	// (3) its modifier is * or + (i.e., unbounded modifier)
	private boolean isUnboundedPathElt(Node n) {
		boolean res = false;
		if(((SimpleNode)n).id==67 && n.jjtGetNumChildren()==2 &&
				isUnboundModifier(n.jjtGetChild(1))){
			res = true; 
		}
		return res;
	} 
	
	private boolean isUnboundModifier(Node n) {
		boolean res = false;
		if(((SimpleNode)n).id==69 
				&& ("*".equals(((ASTSimplePathMod)n).name) 
					|| "+".equals(((ASTSimplePathMod)n).name))){
			res = true; 
		}
		return res;
	}
	
	// return true if n is a variable triple atom 
	private boolean isVar(Node n) {
		boolean res = false;
		// Type 0 marks a variable atom; any other type is treated as a constant by isConstant.
		if(((SimpleNode)n).id==73 
					&& ((ASTTripleAtom)n).type == 0){
			res = true; 
		}
		return res;
	}
	
	private boolean isConstant(Node n) {
		boolean res = false;
		if(((SimpleNode)n).id==73 
					&& ((ASTTripleAtom)n).type != 0){
			res = true; 
		}
		return res;
	}
}
