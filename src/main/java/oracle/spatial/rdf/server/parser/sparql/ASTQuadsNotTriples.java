package oracle.spatial.rdf.server.parser.sparql;

/**
 * GRAPH block inside quads; the graph term and its triples follow the keyword.
 */
public class ASTQuadsNotTriples extends SimpleNode {

  public ASTQuadsNotTriples(int id) {
    super(id);
  }

  public ASTQuadsNotTriples(sparqlParse parser, int id) {
    super(parser, id);
  }

  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    sb.append("GRAPH ");
    sb.append(super.printSPARQLText());
    return sb.toString();
  }
}
