package oracle.spatial.rdf.server.parser.sparql;

/**
 * Property list made of predicate and object list pairs, separated by semicolons.
 */
public class ASTPropertyListNotEmptyPath extends SimpleNode {

  public ASTPropertyListNotEmptyPath(int id) {
    super(id);
  }

  public ASTPropertyListNotEmptyPath(sparqlParse parser, int id) {
    super(parser, id);
  }

  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();

      // we know that the pattern of the property list is an alternating pattern of iriref or 'a' and -
      // objectlistpath
    if (this.children != null) {
      // Steps through the children in pairs; an odd number of children throws an
      // ArrayIndexOutOfBoundsException on the last pair.
      for (int ii = 0; ii < this.children.length; ii += 2) {
        Node c = this.children[ii];
        if (c != null) {
          sb.append(c.printSPARQLText());
        }
        
        c = this.children[ii + 1];
        if (c != null) {
          sb.append(c.printSPARQLText());
        }
        
        // With 4 children, the semicolon is written only after the first pair, at ii=0, since 2 is
        // not less than 2.
        if (ii < this.children.length - 2) {
          sb.append(";\n");
        }
      }

    }

    return sb.toString();
  }
}
