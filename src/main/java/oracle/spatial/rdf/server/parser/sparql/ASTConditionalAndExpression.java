/*
 * Prints a logical AND as its non-null operands joined by " && " and wrapped in one pair of
 * parentheses, so nesting keeps its grouping in the regenerated text.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTConditionalAndExpression extends SimpleNode {
  public ASTConditionalAndExpression(int id) {
    super(id);
  }

  public ASTConditionalAndExpression(sparqlParse p, int id) {
    super(p, id);
  }

  public String printSPARQLText() throws ParseException {
    StringBuffer s = new StringBuffer();
    s.append("(");
    // With operands a, b and c the result is "(a && b && c)". A null children array gives "()".
    if (children != null) {
      Node node = children[0];
      if (node != null) {
        s.append(node.printSPARQLText());
      }
      for (int i = 1; i < children.length; i++) {
        node = children[i];
        if (node != null) {
          s.append(" && ");
          s.append(node.printSPARQLText());
        }
      }
    }
    s.append(")");
    return s.toString();
  }
}
