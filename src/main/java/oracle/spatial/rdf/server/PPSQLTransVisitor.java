package oracle.spatial.rdf.server;

/**
 * Implements the visitor pattern to
 * support generation of SQL from the Property
 * Path syntax tree representation
 *
 */
public interface PPSQLTransVisitor {
	/**
	 * children holds the SQL returned by each child's accept, in child order. It is null when the
	 * node has no children.
	 */
	public String visit(PPModNode modNode, String[] children) throws RDFException;
	public String visit(PPSeqNode seqNode, String[] children) throws RDFException;
	public String visit(PPAltNode altNode, String[] children) throws RDFException;
	public String visit(PPNegatedNode negNode, String[] children) throws RDFException;
	public String visit(PPIRINode irtNode, String[] children) throws RDFException;
	
	/**
	 * Collects the WITH clauses built up while the nodes are visited.
	 */
	public String getWITHClauses() throws RDFException;
}
