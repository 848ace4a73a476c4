/*
 * Parse-tree node for an update request, with no state of its own.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTUpdate extends SimpleNode {

  public ASTUpdate(int id) {
    super(id);
  }

  public ASTUpdate(sparqlParse p, int id) {
    super(p, id);
  }

}
