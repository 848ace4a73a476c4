/*
 * Parse-tree node with only the two SimpleNode constructors and no behaviour of its own.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTPropertyListNotEmpty extends SimpleNode {

  public ASTPropertyListNotEmpty(int id) {
    super(id);
  }

  public ASTPropertyListNotEmpty(sparqlParse parser, int id) {
    super(parser, id);
  }
}
