package oracle.spatial.rdf.server.parser.sparql;

/**
 * ADD operation; its children are the source and destination GraphOrDefault nodes.
 */
public class ASTAdd extends SimpleNode {
  public ASTAdd(int id) {
    super(id);
  }

  /**
   * There is no printSPARQLText override, so printing comes from SimpleNode.
   */
  public ASTAdd(sparqlParse p, int id) {
    super(p, id);
  }
}
