package oracle.spatial.rdf.server;

import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * Property Path Node that represents path navigation
 * from one part of the graph to another
 * 
 *
 */
public class PPSeqNode extends AbstractPPNode implements PPNode {

	/*
	 * By default start nodes are local to parent
	 *
	 * (non-Javadoc)
	 * @see oracle.spatial.rdf.server.PPNode#setStartNodes(java.util.Set)
	 */
	public void setStartNodes(Set<ASTTripleAtom> sNodes) {
		// The set is kept here and also handed to the child at the path's entry point. Children
		// must already be added, or nothing propagates.
		this.sNodes = sNodes;
		
		if (this.getNumChildren() > 0) {
			// In a reverse sequence the path is walked from the last child, so that child receives
			// the set as its end set.
			if (this.getDirection() == PPNode.FORWARD) {
				// Forward seq path
				this.getChild(0).setStartNodes(sNodes);
			} else {
				// Reverse seq path
				this.getChild(this.getNumChildren()-1).setEndNodes(sNodes);
			}
		}
	}

	/*
	 * By default end nodes are local to parent
	 *
	 * (non-Javadoc)
	 * @see oracle.spatial.rdf.server.PPNode#setEndNodes(java.util.Set)
	 */
	public void setEndNodes(Set<ASTTripleAtom> tNodes) {
		this.tNodes = tNodes;
		
		// Forward: the last child receives the end set. Reverse: the first child receives it as
		// its start set. With no children nothing is propagated.
		for (int lp=0; lp<this.getNumChildren(); lp++) {
			if (this.getDirection() == PPNode.FORWARD) {
				// Forward seq path
				this.getChild(this.getNumChildren()-1).setEndNodes(tNodes);
			} else {
				// Reverse seq path
				this.getChild(0).setStartNodes(tNodes);
			}
		}
	}
		
	/**
	 * Visitor pattern implementation to
	 * support logic for SQL generation for the given node.
	 * 
	 * The function simply iterates over the children of the 
	 * current instance calling accept for each and
	 * injects any generated SQL into the visitor
	 * for further decoration.
	 * 
	 */
	public String accept(PPSQLTransVisitor v) throws RDFException {
		String retSQL = "";
		
		int numChild = this.getNumChildren();
		if(numChild > 0) {
			String[] childSQL = new String[numChild];
			for (int lp = 0; lp < numChild; lp++) {
				childSQL[lp] = this.getChild(lp).accept(v);
			}
			retSQL = v.visit(this, childSQL);
		} else {
			retSQL  = v.visit(this, null);
		}
		
		return (retSQL);		
	}
}
