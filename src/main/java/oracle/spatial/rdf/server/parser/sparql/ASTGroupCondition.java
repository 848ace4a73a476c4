package oracle.spatial.rdf.server.parser.sparql;

public class ASTGroupCondition extends SimpleNode {
  public ASTGroupCondition(int id) {
    super(id);
  }

  public ASTGroupCondition(sparqlParse p, int id) {
    super(p, id);
  }

  public String printSPARQLText() throws ParseException {
    StringBuffer s = new StringBuffer();

    if (children != null) {
      // Two or more children mean an expression bound to a variable; only the first two children
      // are printed.
      if (children.length > 1) {
        // (expression AS ?var)
        s.append("(");
        Node node = children[0];
        if (node != null)
          s.append(node.printSPARQLText());
        // The second child is the variable atom, which prints with its ?, e.g. (?x + 1 AS ?y).
        s.append(" AS ");
        node = children[1];
        if (node != null)
          s.append(node.printSPARQLText());
        s.append(") ");
      } else {
        // A single child prints as it is, with no parentheses.
        s.append(super.printSPARQLText());
      }
    }
    return s.toString();
  }
}
