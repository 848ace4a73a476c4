package oracle.spatial.rdf.server.parser.sparql;

/**
 * RDF collection ( a b c ); the children are its members in order.
 */
public class ASTCollectionPath extends SimpleNode {

  public ASTCollectionPath(int id) {
    super(id);
  }

  public ASTCollectionPath(sparqlParse p, int id) {
    super(p, id);
  }

  /**
   * Prints the members as "( ... ) "; the trailing space keeps this text apart from whatever
   * follows it.
   */
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer("( ");
    sb.append(super.printSPARQLText());
    sb.append(") ");
    return sb.toString();
  }
}
