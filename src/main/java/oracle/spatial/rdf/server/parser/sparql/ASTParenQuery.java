/*
 * Parse-tree node that adds nothing to SimpleNode beyond its two constructors.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTParenQuery extends SimpleNode {

  public ASTParenQuery(int id) {
    super(id);
  }

  public ASTParenQuery(sparqlParse parser, int id) {
    super(parser, id);
  }
}
