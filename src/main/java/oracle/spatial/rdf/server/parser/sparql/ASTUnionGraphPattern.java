/*
 * Prints alternative graph patterns joined by the UNION keyword.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTUnionGraphPattern extends SimpleNode {

  public ASTUnionGraphPattern(int id) {
    super(id);
  }

  public ASTUnionGraphPattern(sparqlParse p, int id) {
    super(p, id);
  }
  
  /**
   * With children A, B and C the text is A's text, then "UNION " and B's, then "UNION " and C's. A
   * null child is skipped along with its keyword.
   */
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    if (children != null) {
      Node n = children[0];
      if (n != null) {
        sb.append(n.printSPARQLText());
      }
      for (int i = 1; i < children.length; i++) {
        n = children[i];
        if (n != null) {
          sb.append("UNION ");
          sb.append(n.printSPARQLText());
        }
      }
    }
    return sb.toString();
  }

}
