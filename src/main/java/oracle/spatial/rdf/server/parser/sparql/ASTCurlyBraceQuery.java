/*
 * Parse-tree node type adding nothing to SimpleNode except its constructors.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTCurlyBraceQuery extends SimpleNode {
  public ASTCurlyBraceQuery(int id) {
    super(id);
  }

  public ASTCurlyBraceQuery(sparqlParse p, int id) {
    super(p, id);
  }
}
