/*
 * Parse-tree node type; nothing beyond the SimpleNode constructors.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTGraphRef extends SimpleNode {
  public ASTGraphRef(int id) {
    super(id);
  }

  public ASTGraphRef(sparqlParse p, int id) {
    super(p, id);
  }
}
