/*
 * Parse-tree node with only the two SimpleNode constructors, nothing else.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTPathElt extends SimpleNode {

  public ASTPathElt(int id) {
    super(id);
  }

  public ASTPathElt(sparqlParse parser, int id) {
    super(parser, id);
  }
}
