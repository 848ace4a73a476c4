/*
 * Parse-tree node whose SPARQL text is a newline and WHERE with a trailing space, ignoring its
 * children entirely.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTSelectClause extends SimpleNode {

  public ASTSelectClause(int id) {
    super(id);
  }

  public ASTSelectClause(sparqlParse parser, int id) {
    super(parser, id);
  }

  @Override
  public String printSPARQLText() {
    StringBuffer message = new StringBuffer();
    message.append("\nWHERE ");
    return message.toString();
  }
}
