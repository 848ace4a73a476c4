/*
 * Parse-tree node with only the two SimpleNode constructors, nothing else.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTMove extends SimpleNode {

  public ASTMove(int id) {
    super(id);
  }

  public ASTMove(sparqlParse parser, int id) {
    super(parser, id);
  }


}
