/*
 * Pairs a subject variable name with a predicate name in public fields.
 */
package oracle.spatial.rdf.server;

public class predVarMapping
{
  public String subjVarName;
  public String predName;

  public predVarMapping(String subjVarName,String predName)
  {
    this.subjVarName = subjVarName;
    this.predName = predName;
  }  
}
