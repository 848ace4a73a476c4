package oracle.spatial.rdf.server;

import java.util.Observable;

/**
 * Observable object associated to a SPARQL Statement
 */
public class SPARQLStatementObservable extends Observable
{
  /**
   * Cancel SPARQL query 
   */
  public void cancelSparqlQuery()
  {
    // notifyObservers() sends nothing unless setChanged() was called first.
    setChanged();
    notifyObservers("cancel");
  }
  
}
