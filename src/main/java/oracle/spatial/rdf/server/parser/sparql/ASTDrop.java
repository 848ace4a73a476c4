package oracle.spatial.rdf.server.parser.sparql;

/**
 * Marker node with no state of its own beyond SimpleNode.
 */
public class ASTDrop extends SimpleNode {
  public ASTDrop(int id) {
    super(id);
  }

  public ASTDrop(sparqlParse p, int id) {
    super(p, id);
  }
}
