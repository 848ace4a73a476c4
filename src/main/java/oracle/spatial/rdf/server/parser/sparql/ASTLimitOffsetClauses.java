/*
 * Parse-tree node with only the two SimpleNode constructors and no behaviour of its own.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTLimitOffsetClauses extends SimpleNode {

  public ASTLimitOffsetClauses(int id) {
    super(id);
  }

  public ASTLimitOffsetClauses(sparqlParse parser, int id) {
    super(parser, id);
  }
}
