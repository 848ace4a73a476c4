/*
 * Parse-tree node type; no own state, printing or cloning logic.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTDeleteWhere extends SimpleNode {
  public ASTDeleteWhere(int id) {
    super(id);
  }

  public ASTDeleteWhere(sparqlParse p, int id) {
    super(p, id);
  }
}
