/*
 * Prints a block of triples by joining the text of its children.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTTriplesBlock extends SimpleNode {

  public ASTTriplesBlock(int id) {
    super(id);
  }

  public ASTTriplesBlock(sparqlParse p, int id) {
    super(p, id);
  }

  /**
   * The first three children print back to back, and each later non-null child is preceded by ".\n
   * ". With five children, the separator appears before the fourth and the fifth.
   */
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        Node n = children[i];
        if (n != null) {
          if (i >= 3) {
            sb.append(".\n ");
          }
          sb.append(n.printSPARQLText());
        }
      }
    }
    return sb.toString();
  }
  
}
