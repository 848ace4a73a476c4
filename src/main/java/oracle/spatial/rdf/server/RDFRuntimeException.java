/*
 * Unchecked RDF server exception that carries only a message and no cause.
 */
package oracle.spatial.rdf.server;

public class RDFRuntimeException  extends RuntimeException {

  public RDFRuntimeException(String message) {
    super(message);
  }
}
