/*
 * Prints a property path alternative: the children's SPARQL text, joined by "| ", inside
 * parentheses.
 */
package oracle.spatial.rdf.server.parser.sparql;

/**
 * Property path alternative printed as (a| b| c).
 */
public class ASTPathAlternative extends SimpleNode {

  public ASTPathAlternative(int id) {
    super(id);
  }

  public ASTPathAlternative(sparqlParse parser, int id) {
    super(parser, id);
  }

  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    // With no children the result is the empty string, without even the parentheses.
    if (this.children != null) {
      sb.append("(");
      for (int ii = 0; ii < this.children.length; ii++) {
        Node c = this.children[ii];
        if (c != null) {
          sb.append(c.printSPARQLText());
          // Null children are skipped; the separator goes after each printed child that is not in
          // the last slot.
          if (ii < this.children.length - 1) {
            sb.append("| ");
          }
        }
      }
      sb.append(")");
    }
    return sb.toString();
  }
}
