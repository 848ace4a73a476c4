/*
 * Parse-tree node type with no state or behaviour beyond SimpleNode.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTCreate extends SimpleNode {
  public ASTCreate(int id) {
    super(id);
  }

  public ASTCreate(sparqlParse p, int id) {
    super(p, id);
  }
}
