/*
 * Parse-tree node that prints its children's SPARQL text joined by a comma and a space, and prints
 * nothing when it has no children.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTObjectList extends SimpleNode {

  public ASTObjectList(int id) {
    super(id);
  }

  public ASTObjectList(sparqlParse parser, int id) {
    super(parser, id);
  }

  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();

    if (this.children != null) {
      for (int ii = 0; ii < this.children.length; ii++) {
        Node c = this.children[ii];
        if (c != null) {
          sb.append(c.printSPARQLText());
          // The separator depends on position only: children printing a, b and c give a, b, c with
          // no trailing comma.
          if (ii < this.children.length - 1) {
            sb.append(", ");
          }
        }
      }

    }
    
    return sb.toString();
  }

}
