package oracle.spatial.rdf.server.parser.sparql;

/**
 * One triple pattern of the host's parenthesized form, (?s ?p ?o); it prints in parentheses.
 */
public class ASTTriplePattern extends SimpleNode {

  public ASTTriplePattern(int id) {
    super(id);
  }

  public ASTTriplePattern(sparqlParse p, int id) {
    super(p, id);
  }

  @Override
  public String printSPARQLText() throws ParseException {
    return "(" + super.printSPARQLText() + ") ";
  }

}
