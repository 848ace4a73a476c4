/*
 * Parse-tree node that holds a path modifier token in name and prints it followed by a space.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTSimplePathMod extends SimpleNode {

  public String name;

  public ASTSimplePathMod(int id) {
    super(id);
  }

  public ASTSimplePathMod(sparqlParse p, int id) {
    super(p, id);
  }

  /**
   * Copies only name; children and parent stay null for the caller to set.
   */
  public Node cloneNode() {
    ASTSimplePathMod n = new ASTSimplePathMod(parser, id);
    n.children = null;
    n.parent = null;

    n.name = this.name;

    return (n);
  }
  
  @Override
  public String toString() {
   String strRep = "";
   strRep += super.toString() + ": " + this.name;

   return(strRep);
  }
  
  public String printSPARQLText() {
    return name + " ";
  }

}
