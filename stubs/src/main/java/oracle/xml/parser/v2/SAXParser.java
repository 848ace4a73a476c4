/*
 * Stand-in for the database vendor's XML parser oracle.xml.parser.v2.SAXParser (not available
 * here): a SAX1 org.xml.sax.Parser that hands on to the JDK's own SAX parser, without namespace
 * processing (the caller wraps it in a ParserAdapter, which does that).
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public class SAXParser implements Parser {
    private final Parser parser;

    public SAXParser() {
        try {
            parser = SAXParserFactory.newInstance().newSAXParser().getParser();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setLocale(Locale locale) throws SAXException {
        parser.setLocale(locale);
    }

    public void setEntityResolver(EntityResolver resolver) {
        parser.setEntityResolver(resolver);
    }

    public void setDTDHandler(DTDHandler handler) {
        parser.setDTDHandler(handler);
    }

    public void setDocumentHandler(DocumentHandler handler) {
        parser.setDocumentHandler(handler);
    }

    public void setErrorHandler(ErrorHandler handler) {
        parser.setErrorHandler(handler);
    }

    public void parse(InputSource source) throws SAXException, IOException {
        parser.parse(source);
    }

    public void parse(String systemId) throws SAXException, IOException {
        parser.parse(systemId);
    }
}
