/*
 * Parse-tree node for an update unit, holding no fields of its own.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTUpdateUnit extends SimpleNode {

  public ASTUpdateUnit(int id) {
    super(id);
  }

  public ASTUpdateUnit(sparqlParse p, int id) {
    super(p, id);
  }

}
