/*
 * Prints its children through the SimpleNode printer inside "EFILTER (" and ")", so child text T
 * becomes "EFILTER (T)".
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTEFilter extends SimpleNode {

  public ASTEFilter(int id) {
    super(id);
  }

  public ASTEFilter(sparqlParse p, int id) {
    super(p, id);
  }

  public String printSPARQLText() throws ParseException {
    StringBuffer s = new StringBuffer();
    s.append("EFILTER (");
    s.append(super.printSPARQLText());
    s.append(")");
    return s.toString();
  }
}
