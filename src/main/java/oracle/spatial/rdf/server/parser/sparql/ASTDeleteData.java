/*
 * Parse-tree node type declaring only constructors that delegate to SimpleNode.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTDeleteData extends SimpleNode {
  public ASTDeleteData(int id) {
    super(id);
  }

  public ASTDeleteData(sparqlParse p, int id) {
    super(p, id);
  }
}
