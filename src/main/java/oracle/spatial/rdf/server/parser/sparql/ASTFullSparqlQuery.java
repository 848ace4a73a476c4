/*
 * Parse-tree node type with only SimpleNode-delegating constructors and no state.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTFullSparqlQuery extends SimpleNode {
  public ASTFullSparqlQuery(int id) {
    super(id);
  }

  public ASTFullSparqlQuery(sparqlParse p, int id) {
    super(p, id);
  }
}
