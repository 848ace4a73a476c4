/*
 * Contract for nodes carrying a DISTINCT flag: one setter, one getter.
 */
package oracle.spatial.rdf.server.parser.sparql;

public interface ASTFunctionArgs extends Node {
  public void setsDistinct(boolean isDistinct);

  public boolean getDistinct();
}
