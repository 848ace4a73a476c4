/*
 * Prints a negated property set as "!(" followed by the children's SPARQL text joined by "| " and
 * a closing ")".
 */
package oracle.spatial.rdf.server.parser.sparql;

/**
 * Negated property set !(a| ^b): the children are IRI atoms and inverse IRI nodes.
 */
public class ASTPathNegatedPropertySet extends SimpleNode {

  public ASTPathNegatedPropertySet(int id) {
    super(id);
  }

  public ASTPathNegatedPropertySet(sparqlParse parser, int id) {
    super(parser, id);
  }

  @Override
  public String printSPARQLText() throws ParseException {
    // The brackets are written even when children is null, so an empty set prints "!()".
    StringBuffer sb = new StringBuffer("!(");
    if (this.children != null) {
      for (int ii = 0; ii < this.children.length; ii++) {
        Node c = this.children[ii];
        if (c != null) {
          sb.append(c.printSPARQLText());
          // As in the alternative, null children are skipped and only the last slot gets no
          // separator.
          if (ii < this.children.length - 1) {
            sb.append("| ");
          }
        }
      }
    }
    sb.append(")");
    return sb.toString();
  }
}
