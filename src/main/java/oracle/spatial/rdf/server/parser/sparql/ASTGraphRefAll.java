/*
 * Parse-tree node with a public name field and no methods of its own.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTGraphRefAll extends SimpleNode {
  public ASTGraphRefAll(int id) {
    super(id);
  }

  public ASTGraphRefAll(sparqlParse p, int id) {
    super(p, id);
  }

  public String name;
}
