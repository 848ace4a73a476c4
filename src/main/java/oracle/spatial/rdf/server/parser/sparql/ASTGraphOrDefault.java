/*
 * Parse-tree node type whose behaviour comes entirely from SimpleNode.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTGraphOrDefault extends SimpleNode {
  public ASTGraphOrDefault(int id) {
    super(id);
  }

  public ASTGraphOrDefault(sparqlParse p, int id) {
    super(p, id);
  }
}
