package oracle.spatial.rdf.server.parser;

import oracle.spatial.rdf.server.RDFException;

/**
 * Receives the statements read by the Turtle/TriG and N-Quads parsers. Terms are passed as
 * {@code <iri>}, {@code "lex"}, {@code "lex"@lang}, {@code "lex"^^<datatype>} or
 * {@code _:label}.
 */
public interface QuadHandler {

  /**
   * Called once before the first quad.
   * @throws RDFException Exception thrown
   */
  public void init() throws RDFException;

  /**
   * Process one quad.
   * @param s Subject
   * @param p Predicate
   * @param o Object
   * @param g Graph name, or null for the default graph
   * @throws RDFException Exception thrown
   */
  public void processQuad(String s, String p, String o, String g) throws RDFException;

  /**
   * Called once after the whole input has been parsed.
   * @throws RDFException Exception thrown
   */
  public void commit() throws RDFException;
}
