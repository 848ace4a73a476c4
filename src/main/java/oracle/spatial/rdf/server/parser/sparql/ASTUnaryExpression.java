/*
 * Parse-tree node for a unary expression, carrying no fields of its own.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTUnaryExpression extends SimpleNode {

  public ASTUnaryExpression(int id) {
    super(id);
  }

  public ASTUnaryExpression(sparqlParse p, int id) {
    super(p, id);
  }

}
