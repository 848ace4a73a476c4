/*
 * Parse-tree node printed as its children's text inside ( ), with any IN or NOT IN arguments
 * gathered into their own parenthesised comma list.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTRelationalExpression extends SimpleNode {

  public ASTRelationalExpression(int id) {
    super(id);
  }

  public ASTRelationalExpression(sparqlParse parser, int id) {
    super(parser, id);
  }

  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    sb.append("( ");
    if (this.children != null) {
      boolean inSeen = false;
      for (int ii = 0; ii < this.children.length; ii++) {
        Node c = this.children[ii];
        if (c != null) {
          // The whole printed text of a child is compared, so only a child printing exactly IN or
          // NOT IN with one trailing space opens the list.
          String c_out = c.printSPARQLText();
          sb.append(c_out);
          // after IN / NOT IN the remaining children form a comma separated list
          if (c_out.equals("NOT IN ") || c_out.equals("IN ")) {
            inSeen = true;
            sb.append("(");
          } else if (inSeen && ii < this.children.length - 1) {
            sb.append(",");
          }

        }
      }

      // For children printing x, IN, a and b the result is ( xIN (a,b)); a comma follows every
      // list item except the last child.
      if (inSeen) {
        sb.append(")");
      }
    }
    sb.append(")");
    return sb.toString();
  }
}
