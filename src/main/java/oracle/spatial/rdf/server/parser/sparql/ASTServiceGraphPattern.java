/*
 * Represents a SERVICE clause: child 0 is the endpoint atom and child 1 the graph pattern, and the
 * node also carries a SILENT flag and a comment. getEndpoint and getGraphPattern return those two
 * parts as strings. validateGraphPattern rejects patterns that use system-context functions or
 * either kind of bind variable.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.Iterator;

import oracle.spatial.rdf.server.OptimizerUtils;

public class ASTServiceGraphPattern extends SimpleNode {
  private boolean silent = false;
  private String comment       = "";
  
  public ASTServiceGraphPattern(int id) {
    super(id);
  }

  public ASTServiceGraphPattern(sparqlParse p, int id) {
    super(p, id);
  }

  public Node cloneNode() {
    ASTServiceGraphPattern n = new ASTServiceGraphPattern(parser, id);
    n.children = null;
    n.parent   = null;
    n.silent   = this.silent;
    n.comment  = this.comment;
    return(n);
  }
  
  /**
   * The output is "SERVICE ", then "SILENT " if the flag is set, then the children's text as the
   * superclass prints them.
   */
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer("SERVICE ");
    if (silent) {
      sb.append("SILENT ");
    }
    sb.append(super.printSPARQLText());
    return sb.toString();
  }
  
  /**
   * Returns an empty string when there are no children; a variable endpoint raises ParseException
   * instead of returning its name, so only a fixed endpoint gets through.
   */
  public String getEndpoint() throws ParseException
  {
    String endpoint = "";
    if (children != null  && children[0] != null)
    {
      endpoint = ((ASTTripleAtom) children[0]).name;
      if (((ASTTripleAtom) children[0]).type == ASTTripleAtom.ATOM_TYPE_VAR) {
        throw new ParseException("Variable used as SERVICE endpoint");
      }
    }
    return endpoint;
  }
  
  public String getGraphPattern() throws ParseException
  {
    String pattern = "";
    if (children != null  && children[1] != null)
    {
      Node n = children[1];
      pattern = n.printSPARQLText();
    }
    return pattern;
  }
  
  /**
   * Collects every triple atom below the pattern child and throws on the first system-context
   * function or bind variable it finds; a pattern with neither returns normally.
   */
  public void validateGraphPattern() throws ParseException
  {
    if (children != null  && children[1] != null)
    {
      int type[] = new int [1];
      type[0] = 73;  // node id of the triple atoms
      Iterator i = OptimizerUtils.collectNodesOfType(children[1], type).iterator();
      while (i.hasNext())
      {
        ASTTripleAtom n = (ASTTripleAtom) i.next();
        if (n.type == ASTTripleAtom.ATOM_TYPE_SYS_CTX_FUNCTION) {
          throw new ParseException("sys context functions not allowed inside SERVICE");
        } else if (n.type == ASTTripleAtom.ATOM_TYPE_BIND_VAR || n.type == ASTTripleAtom.ATOM_TYPE_ORABIND_VAR) {
          throw new ParseException("Bind variables not allowed inside SERVICE");
        }
      }
    }
  }

  public void setSilent(boolean silentIn) {
    this.silent = silentIn;
  }
  
  public boolean getSilent() {
    return this.silent;
  }
  
  public void setComment(String comm)
  {
    comment = comm;
  }
  
  public String getComment()
  {
    return comment;
  }

}
