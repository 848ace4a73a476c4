package oracle.spatial.rdf.server.parser.sparql;

/**
 * Aggregate call: name is COUNT, SUM, MIN, MAX, AVG, SAMPLE or GROUP_CONCAT, distinct is
 * "DISTINCT" or "", and modifier is "*" for COUNT(*) and "" otherwise. Child 0 is the argument
 * (none for COUNT(*)); for GROUP_CONCAT a child 1 holds the SEPARATOR string literal.
 */
public class ASTAggregate extends SimpleNode {

  public String name = "";

  public String distinct = "";

  public String modifier = "";

  public ASTAggregate(int id) {
    super(id);
  }

  public ASTAggregate(sparqlParse p, int id) {
    super(p, id);
  }

  /**
   * Copies only the three strings, with no children or parent.
   */
  public Node cloneNode() {
    ASTAggregate n = new ASTAggregate(parser, id);
    n.children = null;
    n.parent = null;
    n.name = this.name;
    n.distinct = this.distinct;
    n.modifier = this.modifier;
    return n;
  }

  @Override
  public String toString() {
    return super.toString() + ": " + name + "(" + distinct + " " + modifier + ")";
  }

  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    sb.append(name).append("(");
    // Any non-empty distinct prints DISTINCT, whatever its text.
    if (distinct.length() > 0)
      sb.append("DISTINCT ");
    // For COUNT(*), child 0 is not printed even if present.
    if (modifier.equals("*"))
      sb.append("* ");
    else if (children != null && children[0] != null)
      sb.append(children[0].printSPARQLText());
    // The length check keeps single-argument aggregates from reading past the array.
    if (children != null && children.length > 1 && children[1] != null)
      sb.append("; SEPARATOR=").append(children[1].printSPARQLText());
    sb.append(")");
    return sb.toString();
  }
}
