/*
 * Parse-tree node with nothing beyond its two constructors and its superclass.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class ASTVerbEFilter extends SimpleNode
{

  public ASTVerbEFilter(int id)
  {
    super(id);
  }

  public ASTVerbEFilter(sparqlParse p, int id)
  {
    super(p, id);
  }
  
}
