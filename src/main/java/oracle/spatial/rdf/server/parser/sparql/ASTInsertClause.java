/*
 * Parse-tree node that adds nothing to SimpleNode beyond its two constructors.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTInsertClause extends SimpleNode {

  public ASTInsertClause(int id) {
    super(id);
  }

  public ASTInsertClause(sparqlParse parser, int id) {
    super(parser, id);
  }
}
