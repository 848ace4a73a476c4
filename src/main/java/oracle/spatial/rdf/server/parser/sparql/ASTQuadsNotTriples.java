/*
 * Parse-tree node printed as GRAPH, then its first child's text, then an opening brace, the
 * remaining children and a closing brace.
 */
package oracle.spatial.rdf.server.parser.sparql;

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
    // [graph atom, TriplesBlock?]: the triples go in braces after the graph term
    for (int i = 0; i < jjtGetNumChildren(); i++) {
      sb.append(jjtGetChild(i).printSPARQLText());
      if (i == 0)
        sb.append("{ ");
    }
    // With only the graph child present, the result is GRAPH, that child's text and an empty brace
    // pair, as in GRAPH g{ } .
    sb.append("} ");
    return sb.toString();
  }
}
