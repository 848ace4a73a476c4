/*
 * Parse-tree node that prints the UNDEF keyword and a space, ignoring any children.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTUndef extends SimpleNode {

  public ASTUndef(int id) {
    super(id);
  }

  public ASTUndef(sparqlParse p, int id) {
    super(p, id);
  }

  public String printSPARQLText() {
    return "UNDEF ";
  }
  
}
