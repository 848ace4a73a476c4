package oracle.spatial.rdf.server.parser.sparql;

/**
 * Marker node for one triple pattern; it prints through SimpleNode.
 */
public class ASTTriplePattern extends SimpleNode {

  public ASTTriplePattern(int id) {
    super(id);
  }

  public ASTTriplePattern(sparqlParse p, int id) {
    super(p, id);
  }

}
