package oracle.spatial.rdf.server.parser.sparql;

/**
 * BIND ( expression AS ?var ): child 0 is the expression and child 1 the variable. The parser
 * numbers the BINDs of a query in bindId and keeps any hint comment written inside the
 * parentheses.
 */
public class ASTBind extends SimpleNode {

  /**
   * Stays -1 until the parser assigns a number.
   */
  public int bindId = -1;

  public String comment = "";

  public ASTBind(int id) {
    super(id);
  }

  public ASTBind(sparqlParse p, int id) {
    super(p, id);
  }

  public Node cloneNode() {
    ASTBind n = new ASTBind(parser, id);
    n.children = null;
    n.parent = null;
    n.bindId = this.bindId;
    n.comment = this.comment;
    return n;
  }

  @Override
  public String toString() {
    return super.toString() + " bindId: " + bindId + " Comment: [" + comment + "]";
  }

  /**
   * comment is not printed, so the hint is lost in the reprinted text. With no children the result
   * is "".
   */
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    if (children != null) {
      sb.append("BIND (");
      Node n = children[0];
      // A null child leaves a gap, e.g. "BIND ( AS ?x) ".
      if (n != null)
        sb.append(n.printSPARQLText());
      sb.append(" AS ");
      n = children[1];
      if (n != null)
        sb.append(n.printSPARQLText());
      sb.append(") ");
    }
    return sb.toString();
  }

  public String getComment() {
    return comment;
  }
}
