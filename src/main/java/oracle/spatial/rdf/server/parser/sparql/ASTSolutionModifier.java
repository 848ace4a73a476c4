/*
 * Parse-tree node for a solution modifier, with no state of its own.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTSolutionModifier extends SimpleNode {

  public ASTSolutionModifier(int id) {
    super(id);
  }

  public ASTSolutionModifier(sparqlParse p, int id) {
    super(p, id);
  }
  

}
