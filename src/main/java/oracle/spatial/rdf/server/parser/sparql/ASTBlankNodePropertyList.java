package oracle.spatial.rdf.server.parser.sparql;

/**
 * Blank node with its properties, [ p o ; q r ]: the children are a predicate and its object, or
 * one property list node when there are several predicates.
 */
public class ASTBlankNodePropertyList extends SimpleNode {

  public ASTBlankNodePropertyList(int id) {
    super(id);
  }

  public ASTBlankNodePropertyList(sparqlParse p, int id) {
    super(p, id);
  }

  /**
   * Prints "[ " + properties + "] "; the trailing space separates the next term.
   */
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer("[ ");
    sb.append(super.printSPARQLText());
    sb.append("] ");
    return sb.toString();
  }
}
