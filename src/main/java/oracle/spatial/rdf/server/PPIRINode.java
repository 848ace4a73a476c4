/*
 * Property path node built around the predicate atom it stands for; accept translates any children
 * first and hands their SQL, or null when there are none, to the visitor's IRI overload.
 */
package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * A node that represents an IRI in a PropertyPath expression
 *
 */
public class PPIRINode extends AbstractPPNode implements PPNode{

	/**
	 * Set only by the constructor; getPredAtom returns it unchanged.
	 */
	private ASTTripleAtom predAtom = null;
	
	public PPIRINode(ASTTripleAtom predAtom) {
		this.predAtom = predAtom;
	}

	/**
	 * Visitor pattern implementation
	 */
	public String accept(PPSQLTransVisitor v) throws RDFException {
		String retSQL = "";
		
		int numAlts = this.getNumChildren();
		if(numAlts > 0) {
			String[] altSQL = new String[numAlts];
			for (int lp = 0; lp < numAlts; lp++) {
				altSQL[lp] = this.getChild(lp).accept(v);
			}
			retSQL = v.visit(this, altSQL);
		} else {
			retSQL  = v.visit(this, null);
		}
		
		return (retSQL);
	}	

	public ASTTripleAtom getPredAtom() {
		return(this.predAtom);
	}

}
