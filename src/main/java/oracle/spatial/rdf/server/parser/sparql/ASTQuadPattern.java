/*
 * Parse-tree node that adds nothing to SimpleNode beyond its two constructors.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTQuadPattern extends SimpleNode {

  public ASTQuadPattern(int id) {
    super(id);
  }

  public ASTQuadPattern(sparqlParse parser, int id) {
    super(parser, id);
  }
}
