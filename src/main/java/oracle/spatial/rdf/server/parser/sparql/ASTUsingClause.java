/*
 * Parse-tree node for a USING clause, with no fields of its own.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTUsingClause extends SimpleNode  {

  public ASTUsingClause(int id) {
    super(id);
  }

  public ASTUsingClause(sparqlParse p, int id) {
    super(p, id);
  }

}
