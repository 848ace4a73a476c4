/*
 * Cancels the JDBC statement it holds when an Observable it watches notifies it with the argument
 * "cancel", in any letter case, and ignores every other notification.
 */
package oracle.spatial.rdf.server;

import java.sql.Statement;
import java.util.Observable;
import java.util.Observer;

public class JdbcStatementObserver implements Observer 
{
  private Statement stmt = null; // Statement to cancel

  // Constructor
  public JdbcStatementObserver(Statement stmt) 
  {
    this.stmt = stmt;
  }

  @Override
  public void update(Observable obj, Object arg) 
  {
    if ( stmt == null )
      return;
    if(obj != null && arg != null && arg.toString().equalsIgnoreCase("cancel")) { 

      try { 	
    	  // A statement that is already closed is skipped, and any exception from the check or the
    	  // cancel is only logged, so it never reaches the notifying Observable.
    	  if ( stmt != null && !stmt.isClosed() ) stmt.cancel();
      } catch (Exception e) {
         QueryUtils.log("Exception in JDBC statement cancel call: " + e.getMessage());
      }

    }
  }
}
