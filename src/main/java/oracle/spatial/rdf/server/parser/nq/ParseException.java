package oracle.spatial.rdf.server.parser.nq;

/**
 * Syntax or load error raised by the N-Quads parser.
 */
public class ParseException extends Exception {

    /**
     * Only a message is kept; the parser never passes a cause.
     */
    public ParseException(String message) {
        super(message);
    }
}
