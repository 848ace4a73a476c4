/*
 * Parse-tree node type; construction only, everything else inherited from SimpleNode.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTDataBlock extends SimpleNode {
  public ASTDataBlock(int id) {
    super(id);
  }

  public ASTDataBlock(sparqlParse p, int id) {
    super(p, id);
  }
}
