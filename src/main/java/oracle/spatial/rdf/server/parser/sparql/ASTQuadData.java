/*
 * Parse-tree node with only the two SimpleNode constructors, nothing else.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTQuadData extends SimpleNode {

  public ASTQuadData(int id) {
    super(id);
  }

  public ASTQuadData(sparqlParse parser, int id) {
    super(parser, id);
  }
}
