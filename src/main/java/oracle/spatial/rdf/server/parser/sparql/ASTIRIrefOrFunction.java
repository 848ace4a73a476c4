package oracle.spatial.rdf.server.parser.sparql;

/**
 * Node that is either a bare IRI reference or a function call whose name is the first child and
 * whose arguments are the rest.
 */
public class ASTIRIrefOrFunction extends SimpleNode implements ASTFunctionArgs {

  private boolean isDistinct = false;

  public ASTIRIrefOrFunction(int id) {
    super(id);
  }

  public ASTIRIrefOrFunction(sparqlParse parser, int id) {
    super(parser, id);
  }

   /**
    * Marks a call as DISTINCT, which adds a DISTINCT keyword after the opening parenthesis when
    * printed.
    */
   public void setsDistinct(boolean b) {
      isDistinct = b;
    }
    
    public boolean getDistinct() {
      return isDistinct;
    }
    
  /**
   * Shallow copy: children and parent start empty, so the caller must attach them; only the
   * DISTINCT flag is carried over.
   */
  @Override
  public Node cloneNode() {
    ASTIRIrefOrFunction rc = new ASTIRIrefOrFunction(parser, id);
    rc.children = null;
    rc.parent = null;
    rc.setsDistinct(this.isDistinct);
    return rc;

  }

  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();

    if (this.children != null) {
      // this node represents an iriref so we are just adding the iriref information.
      Node child = this.children[0];
      if (child != null) {
        sb.append(child.printSPARQLText());
      }

      // More than one child means a function call; a single child prints as the bare IRI with no
      // parentheses.
      if (this.children.length > 1) {
        sb.append("(");
        if (this.isDistinct) {
          sb.append(" DISTINCT ");
        }
        // we have a function call - the first child is the function name - we can skip that
        for (int ii = 1; ii < this.children.length; ii++) {
          Node c = this.children[ii];
          if (c != null) {
            sb.append(c.printSPARQLText());
            // The separator rests on the index, so a null last child leaves a trailing ", " after
            // the previous argument.
            if (ii < this.children.length - 1) {
              sb.append(", ");
            }
          }
        }

        sb.append(")");

      }
    }

    return sb.toString();
  }
}
