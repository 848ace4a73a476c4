package oracle.spatial.rdf.server;

/**
 * Represents a negated set of nodes in a PropertyPath structure
 * 
 */
public class PPNegatedNode extends AbstractPPNode implements PPNode {

	/**
	 * Default constructor
	 */
	public PPNegatedNode() {
	}
	
	/**
	 * Iterates over any children of this node calling accept
	 * for each in turn (generate some appropriate SQL)
	 * 
	 */
	public String accept(PPSQLTransVisitor v) throws RDFException {
		String retSQL = "";
		
		int numChild = this.getNumChildren();
		// Children are translated in order before the visitor combines them.
		if (numChild > 0) {
			String[] childSQL = new String[numChild];
			for (int lp = 0; lp < numChild; lp++) {
				childSQL[lp] = this.getChild(lp).accept(v);
			}
			retSQL = v.visit(this, childSQL);
		} else {
			// A node with no children passes null to the visitor.
			retSQL = v.visit(this, null);
		}
		
		return (retSQL);
	}
}
