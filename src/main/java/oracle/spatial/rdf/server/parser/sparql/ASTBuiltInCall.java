package oracle.spatial.rdf.server.parser.sparql;

/**
 * Call of a SPARQL built-in function; name is the upper-cased function name (STR, BOUND, REGEX,
 * COALESCE, SAMETERM, ISIRI, ...) and the children are the arguments. EXISTS and NOT EXISTS have
 * a group graph pattern as their only child.
 */
public class ASTBuiltInCall extends SimpleNode {

  public String name;

  public ASTBuiltInCall(int id) {
    super(id);
  }

  public ASTBuiltInCall(sparqlParse p, int id) {
    super(p, id);
  }

  public Node cloneNode() {
    ASTBuiltInCall n = new ASTBuiltInCall(parser, id);
    n.children = null;
    n.parent = null;
    n.name = this.name;
    return n;
  }

  @Override
  public String toString() {
    return super.toString() + ": " + name;
  }

  /**
   * Prints name(arg1,arg2), or name followed by the pattern for EXISTS and NOT EXISTS.
   */
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    sb.append(name);
    // EXISTS takes a pattern rather than an argument list, so no parentheses are added.
    if (name.equals("EXISTS") || name.equals("NOT EXISTS")) {
      sb.append(" ");
      sb.append(super.printSPARQLText());
      return sb.toString();
    }
    sb.append("(");
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        // Null children are skipped. Each non-null child after index 0 is preceded by a comma.
        if (children[i] != null) {
          if (i > 0)
            sb.append(",");
          sb.append(children[i].printSPARQLText());
        }
      }
    }
    sb.append(")");
    return sb.toString();
  }
}
