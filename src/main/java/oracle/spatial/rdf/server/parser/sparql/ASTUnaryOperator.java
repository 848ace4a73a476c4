/*
 * Holds a unary operator token in name and prints it followed by a space; cloneNode copies only
 * name and leaves children and parent null.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTUnaryOperator extends SimpleNode {
  
  public String name;

  public ASTUnaryOperator(int id) {
    super(id);
  }

  public ASTUnaryOperator(sparqlParse p, int id) {
    super(p, id);
  }

  public Node cloneNode() {
    ASTUnaryOperator n = new ASTUnaryOperator(parser, id);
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
