/*
 * Parse-tree node that adds nothing to SimpleNode beyond its two constructors.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTObjectListPath extends SimpleNode {

  public ASTObjectListPath(int id) {
    super(id);
  }

  public ASTObjectListPath(sparqlParse parser, int id) {
    super(parser, id);
  }
}
