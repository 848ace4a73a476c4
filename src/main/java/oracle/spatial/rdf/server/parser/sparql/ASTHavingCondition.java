/*
 * Parse-tree node that adds nothing to SimpleNode beyond its two constructors.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTHavingCondition extends SimpleNode {

  public ASTHavingCondition(int id) {
    super(id);
  }

  public ASTHavingCondition(sparqlParse parser, int id) {
    super(parser, id);
  }
}
