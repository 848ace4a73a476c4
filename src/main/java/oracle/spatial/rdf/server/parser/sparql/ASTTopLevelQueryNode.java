/*
 * Contract for a top-level query node: getters and setters for its name and for its select, source
 * and solution-modifier descriptors, a boolean type flag, and the sorted set of bind-variable ids
 * it uses.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.SortedSet;

public interface ASTTopLevelQueryNode extends Node 
{
  public Node cloneNode();

  public String getName();

  public void setName(String name);
  
  public SparqlSelectDescriptor getselDesc();

  public void setselDesc(SparqlSelectDescriptor sd);

  public SparqlSourceDescriptor getsourceDesc();

  public void setsourceDesc(SparqlSourceDescriptor srcDesc);

  public SparqlSolnModDesc getsolnMod();

  public void setsolnMod(SparqlSolnModDesc solnMod);

  public boolean getType();

  public void addBindVar(int i);
  
  public SortedSet<Integer> getBindVars();


}
