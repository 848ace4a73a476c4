/*
 * Parse-tree node with only the two SimpleNode constructors, nothing else.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTQuads extends SimpleNode {

  public ASTQuads(int id) {
    super(id);
  }

  public ASTQuads(sparqlParse parser, int id) {
    super(parser, id);
  }
}
