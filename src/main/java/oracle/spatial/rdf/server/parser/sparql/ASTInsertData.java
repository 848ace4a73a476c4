/*
 * Parse-tree node that adds nothing to SimpleNode beyond its two constructors.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTInsertData extends SimpleNode {

  public ASTInsertData(int id) {
    super(id);
  }

  public ASTInsertData(sparqlParse parser, int id) {
    super(parser, id);
  }
}
