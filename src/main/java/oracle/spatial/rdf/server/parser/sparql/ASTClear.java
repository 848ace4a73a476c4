package oracle.spatial.rdf.server.parser.sparql;

/**
 * CLEAR operation; its child is the GraphRefAll naming what is cleared.
 */
public class ASTClear extends SimpleNode {
  public ASTClear(int id) {
    super(id);
  }

  /**
   * There is no printSPARQLText override, so printing comes from SimpleNode.
   */
  public ASTClear(sparqlParse p, int id) {
    super(p, id);
  }
}
