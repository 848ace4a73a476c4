/*
 * Group pattern node that prints its children inside a pair of braces. Its comment string is
 * copied by cloneNode and shown by toString. toString does not call the SimpleNode version, so its
 * output is just the class label and the comment.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTGroupGraphPattern extends SimpleNode {
  public ASTGroupGraphPattern(int id) {
    super(id);
  }

  public ASTGroupGraphPattern(sparqlParse p, int id) {
    super(p, id);
  }

  @Override
  public Node cloneNode() {
    ASTGroupGraphPattern ans = new ASTGroupGraphPattern(this.parser, this.id);
    ans.children = null;
    ans.parent = null;
    // The clone gets the same comment reference; strings are immutable, so sharing it is harmless.
    ans.comment = this.comment;
    return ans;
  }

  @Override
  public String toString() {
    return "ASTGroupGraphPattern Comment: [" + comment + "]";
  }

  public String printSPARQLText() throws ParseException {
    StringBuffer s = new StringBuffer();
    s.append("{");
    s.append(super.printSPARQLText());
    s.append("}");
    return s.toString();
  }

  public String comment = "";
}
