package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * Contract to be satisfied by implementing classes to provide access to the
 * triples block
 */
public interface SPARQLTriplesBlock
{
  /**
   * Accessors for the positions of one triple pattern, or for its property path.
   */
  public ASTTripleAtom getSubject();
  
  public ASTTripleAtom getPredicate();
  
  public ASTTripleAtom getObject();
  
  public PPNode getPath();
 
  /**
   * Tells whether the block carries a property path, reached through getPath().
   */
  public boolean containsPropertyPath();

}
