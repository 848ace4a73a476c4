/*
 * Wraps the text its children print through the SimpleNode printer in "CONSTRUCT { " and " } ",
 * restoring the keyword and braces when the template is regenerated.
 */
package oracle.spatial.rdf.server.parser.sparql;

/**
 *  Simple node wrapper for the Construct Template
 */

public class ASTConstructTemplate extends SimpleNode {
  public ASTConstructTemplate(int id) {
    super(id);
  }

  public ASTConstructTemplate(sparqlParse p, int id) {
    super(p, id);
  }

  public String printSPARQLText() throws ParseException {
    StringBuffer s = new StringBuffer();
    s.append("CONSTRUCT { ");
    s.append(super.printSPARQLText());
    s.append(" } ");
    return s.toString();
  }
}
