/*
 * Checked exception for RDF server errors, carrying a message and an optional cause.
 */
package oracle.spatial.rdf.server;

public class RDFException extends Exception {

  public RDFException(String message) {
    super(message);
  }

  public RDFException(String message, Throwable cause) {
    super(message, cause);
  }

}
