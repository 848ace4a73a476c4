/*
 * Signals RDF/XML rejected by the handler, as a SAXException that callbacks can throw.
 */
package oracle.spatial.rdf.util;

import org.xml.sax.SAXException;

public class RDFXMLParseException extends SAXException{
    public RDFXMLParseException (String msg) {
        super(msg);
    }
}
