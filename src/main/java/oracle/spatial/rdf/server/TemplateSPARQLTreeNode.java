package oracle.spatial.rdf.server;

/** Interface for SPARQL tree nodes used in template SPARQL queries
 */

public interface TemplateSPARQLTreeNode extends SPARQLTreeNode {

	/**
	 * Marks the start of a basic graph pattern; paired with closeBGP.
	 */
	public void openBGP();
	
	public void closeBGP();
	
}
