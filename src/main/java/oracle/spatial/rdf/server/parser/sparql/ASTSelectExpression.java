/*
 * A parse-tree node for a select expression that keeps a free-text comment and prints its two
 * children as a parenthesized "expression AS variable" pair.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTSelectExpression extends SimpleNode {
  
  public String comment = "";
  
  public ASTSelectExpression(int id) {
    super(id);
  }

  public ASTSelectExpression(sparqlParse p, int id) {
    super(p, id);
  }

  public Node cloneNode() {
    ASTSelectExpression n = new ASTSelectExpression(parser, id);
    n.children = null;
    n.parent = null;
    
    n.comment = this.comment;
    
    return(n);
  }
  
  @Override
  public String toString() {
   String strRep = "ASTSelectExpression Comment: ["+comment+"]";
   return(strRep);
  }
  
  /**
   * Expects children[0] to be the expression and children[1] the target, so an expression printing
   * "?a + 1 " and a target printing "?b " give "(?a + 1  AS ?b ) ". With no children it returns an
   * empty string.
   */
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    if (children != null) {
      sb.append("(");
      Node n = children[0];
      if (n != null) {
        sb.append(n.printSPARQLText());
      }
      sb.append(" AS ");
      n = children[1];
      if (n != null) {
        sb.append(n.printSPARQLText());
      }
      sb.append(") ");
    }
    return sb.toString();
  }
  
  
  public String getComment()
  {
    return comment;
  }
  
  public void setComment(String comm)
  {
    comment = comm;
  }
  
  
  
}
