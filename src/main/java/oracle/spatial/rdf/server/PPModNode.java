/*
 * Property path node carrying a ?, *, + or range modifier with its bounds, which setModDetails
 * records and the getters expose to the visitor. accept works post-order: children are translated
 * first and their SQL is passed to visit, or null if there are none. toString(indent) prints the
 * node and then each child, indented by two more spaces per level.
 */
package oracle.spatial.rdf.server;

import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * Property path node that represents a modifier
 * ?,*,+ and {} qualifiers
 * 
 * 
 */
public class PPModNode extends AbstractPPNode implements PPNode {
	
	/**
	 * The -1 defaults mean not yet set; until setModDetails runs, toString prints an empty
	 * modifier and -1 bounds.
	 */
	private int modifier = -1;
	private boolean exact = false;
	private int minOcc = -1;
	private int maxOcc = -1;

	/**
	 * Only stores the set in the inherited field, unlike the sequence node, which also passes it
	 * down to one child.
	 */
	public void setStartNodes(Set<ASTTripleAtom> sNodes) {
		this.sNodes = sNodes;
	}

	public void setEndNodes(Set<ASTTripleAtom> tNodes) {
		this.tNodes = tNodes;
	}

	public void setModDetails(int modifier, boolean exactRange, int minOcc, int maxOcc) {
		this.modifier = modifier;
		this.exact = exactRange;
		this.minOcc = minOcc;
		this.maxOcc = maxOcc;
	}

	public int getModifier() {
		return this.modifier;
	}

	public boolean isExactRange() {
		return this.exact;
	}

	public int getMinOcc() {
		return this.minOcc;
	}

	public int getMaxOcc() {
		return this.maxOcc;
	}

	public String accept(PPSQLTransVisitor v) throws RDFException {
		String retSQL = "";
		
		int numAlts = this.getNumChildren();
		if (numAlts > 0) {
			String[] altSQL = new String[numAlts];
			for (int lp = 0; lp < numAlts; lp++) {
				altSQL[lp] = this.getChild(lp).accept(v);
			}
			retSQL = v.visit(this, altSQL);
		} else {
			retSQL = v.visit(this, null);
		}
		
		return (retSQL);
	}

	public String toString(String indent) {
		String str = indent + this.getClass().getName() + ": Direction [" + this.direction + "]\n";

		String modStr = "";
		// Any value other than the four PPNode modifier constants leaves modStr empty, giving
		// Modifier[].
		switch(this.modifier) {
			case PPNode.QUESTION:
				modStr = "?";
				break;
			case PPNode.STAR:
				modStr = "*";
				break;
			case PPNode.PLUS:
				modStr = "+";
				break;
			case PPNode.RANGE:
				modStr = "Range";
				break;
		}
		
		str += indent + "Modifier[" + modStr + "] exact[" + this.exact + "] minOcc[" + this.minOcc + "] maxOcc[" + this.maxOcc + "]\n";
		if (this.hasConstrainedStart()) {
			str += indent + "START [" + this.getStartNodes().toString() + "]\n";
		}
		if (this.hasConstrainedEnd()) {
			str += indent + "End [" + this.getEndNodes().toString() + "]\n";
		}
		for (int lp = 0; lp < this.getNumChildren(); lp++) {
			str += this.getChild(lp).toString(indent + "  ") + "\n";
		}
		
		return(str);
	}
}
