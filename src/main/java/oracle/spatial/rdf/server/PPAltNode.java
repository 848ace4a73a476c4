package oracle.spatial.rdf.server;

/**
 * Represents Alternative path nodes
 *
 */
public class PPAltNode extends AbstractPPNode implements PPNode {

	/**
	 * Children are added later through addChild.
	 */
	public PPAltNode() {
	}

	/**
	 * Iterates over this nodes children calling accept on each in
	 *  turn to generate some SQL
	 * 
	 */
	public String accept(PPSQLTransVisitor v) throws RDFException {
		String retSQL = "";
		
		// Children are translated first, in order, and the visitor combines their SQL.
		int numAlts = this.getNumChildren();
		if(numAlts > 0) {
			String[] altSQL = new String[numAlts];
			for (int lp = 0; lp < numAlts; lp++) {
				altSQL[lp] = this.getChild(lp).accept(v);
			}
			retSQL = v.visit(this, altSQL);
		} else {
			// With no children the visitor receives null, not an empty array.
			retSQL  = v.visit(this, null);
		}
		
		return (retSQL);
	}	
}
