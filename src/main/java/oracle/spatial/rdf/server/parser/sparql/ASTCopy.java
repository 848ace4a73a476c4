/*
 * Parse-tree node type that adds only the two SimpleNode constructors.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTCopy extends SimpleNode {
  public ASTCopy(int id) {
    super(id);
  }

  public ASTCopy(sparqlParse p, int id) {
    super(p, id);
  }
}
