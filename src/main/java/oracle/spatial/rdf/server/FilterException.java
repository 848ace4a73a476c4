/*
 * Exception for filter errors, carrying only a message.
 */
package oracle.spatial.rdf.server;

public class FilterException extends RDFException {
  public FilterException(String message) {
    super(message);
  }
}
