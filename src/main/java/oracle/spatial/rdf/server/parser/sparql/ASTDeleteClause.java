/*
 * Parse-tree node type that relies entirely on SimpleNode for behaviour.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTDeleteClause extends SimpleNode {
  public ASTDeleteClause(int id) {
    super(id);
  }

  public ASTDeleteClause(sparqlParse p, int id) {
    super(p, id);
  }
}
