/*
 * Parse-tree node for one ordering key whose dir field is ASC (0) by default or DESC (1); printing
 * emits the matching word and then the children's text in parentheses, and the clone copies dir.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTOrderCondition extends SimpleNode {

  public ASTOrderCondition(int id) {
    super(id);
  }

  public ASTOrderCondition(sparqlParse parser, int id) {
    super(parser, id);

  }

  @Override
  public Node cloneNode() {
    ASTOrderCondition rc = new ASTOrderCondition(parser, id);
    rc.children = null;
    rc.parent = null;
    rc.dir = this.dir;
    return rc;
  }
  public static final int ASC = 0;

  public static final int DESC = 1;
  public int dir = ASC;

  public String toString() {
    return super.toString() + ": " + this.dir;
  }

  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();

    // A dir other than 0 or 1 prints no direction word, leaving just the parenthesised text.
    if(this.dir == ASC)
    {
      sb.append("ASC ");
    }else if(this.dir == DESC)
    {
      sb.append("DESC ");
    }

    sb.append("(");
    sb.append(super.printSPARQLText());
    sb.append(")");

    return sb.toString();
  }

}
