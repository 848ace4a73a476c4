package oracle.spatial.rdf.server.parser.sparql;

/**
 * Blank node with its properties, [ p o ; q r ]: the children are a predicate and its object, or
 * one property list node when there are several predicates.
 */
public class ASTBlankNodePropertyListPath extends SimpleNode {

  public ASTBlankNodePropertyListPath(int id) {
    super(id);
  }

  public ASTBlankNodePropertyListPath(sparqlParse p, int id) {
    super(p, id);
  }

  /**
   * Same form as BlankNodePropertyList: "[ " + properties + "] ".
   */
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer("[ ");
    sb.append(super.printSPARQLText());
    sb.append("] ");
    return sb.toString();
  }
}
