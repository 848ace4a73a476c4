package oracle.spatial.rdf.server;

import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * Interface to represent a node in a PropertyPath expression
 * in a SPARQL query. By default a node represents a forward
 * direction relationship using a predicate
 * 
 *
 */
public interface PPNode {
	/**
	 * Constant to indicate that the relationship is
	 * in the forward direction
	 */
	public static final int FORWARD = 0;

	/**
	 * Constant to indicate that the relationship is
	 * in the reverse direction
	 */
	public static final int REVERSE = 1;
	
	/**
	 * Constant to represent the '?' modifier
	 */
	public static final int QUESTION = 0;

	/**
	 * Constant to represent the '*' modifier
	 */
	public static final int STAR = 1;
	
	/**
	 * Constant to represent the '+' modifier
	 */
	public static final int PLUS = 2;
	
	/**
	 * Constant to represent the '{}' modifier
	 */
	public static final int RANGE = 3;
	
	/**
	 * URI used to product Join ASTTripleAtoms
	 * to join property path information
	 */
	public static final String PP_NAME_URI = "http://xmlns.oracle.com/propertyPath";
	
	/**
	 * Add a new child to the current node
	 * 
	 * @param child The new child add to the set
	 */
	public void addChild(PPNode child);
	
	/**
	 * @return How many child nodes does <this> have
	 */
	public int getNumChildren();
	
	/**
	 * @param index - index of the child required [0 to n-1]
	 * @return The nth child of this node
	 */
	public PPNode getChild(int index);
	
	/**
	 * Sets the parent of the current instance to be
	 * the given input
	 * @param parent The parent of the current instance
	 */
	public void setParent(PPNode parent);
	
	/**
	 * @return current instances parent
	 */
	public PPNode getParent();
	
	/**
	 * Set the direction of this node to the given value
	 * @param newDir New direction for node
	 */
	public void setDirection(int newDir);
	
	/**
	 * @return The nodes direction
	 */
	public int getDirection();

	/**
	 * Set the source nodes of the current instance to the given set
	 * 
	 * @param sNodes The starting nodes of the property path expression
	 */
	public void setStartNodes(Set<ASTTripleAtom> sNodes);
	
	/**
	 * @return Does <this> have a restricted set of starting nodes
	 */
	public boolean hasConstrainedStart();
	
	/**
	 * @return The set of restrained start set (if it exists)
	 */
	public Set<ASTTripleAtom> getStartNodes();

	/**
	 * Set the target nodes of the current instance to the given set
	 * 
	 * @param tNodes The end target nodes of the property path expression
	 */
	public void setEndNodes(Set<ASTTripleAtom> tNodes);
	
	/**
	 * @return Does <this> have a restricted set of end target nodes
	 */
	public boolean hasConstrainedEnd();
	
	/**
	 * @return The set of restrained end set (if it exists)
	 */
	public Set<ASTTripleAtom> getEndNodes();
	
	/**
	 * Visitor pattern implementation to
	 * support logic for SQL generation for the given node.
	 * 
	 * @param v The SQL Generator Tree walker
	 * @return Any partial SQL generated for the node in question
	 */
	public String accept(PPSQLTransVisitor v) throws RDFException;
	
	/**
	 * @param indent Size of indent for current instances string
	 * @return String representation of <this>
	 */
	public String toString(String indent);
}
