package oracle.spatial.rdf.server;

/**
 * Exception signalling a type error.
 */
public class TypeException extends RDFException{
  public TypeException(String errString)
  {
    super(errString);
  }

}
