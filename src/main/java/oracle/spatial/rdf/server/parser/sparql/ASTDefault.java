/*
 * Parse-tree node type with no fields or overrides of its own.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTDefault extends SimpleNode {
  public ASTDefault(int id) {
    super(id);
  }

  public ASTDefault(sparqlParse p, int id) {
    super(p, id);
  }
}
