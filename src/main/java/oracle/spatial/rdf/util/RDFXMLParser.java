/*
 * Converts an RDF/XML document into parser callbacks. parseRDFXML takes a database CLOB, opens its
 * ASCII stream and hands it to parseRDFXMLStream, which builds an RDFXMLContentHandler and runs a
 * SAX2 reader over the stream. The int options value is a bit set read in several places: bit 1
 * wraps the input in XMLInputStream, bit 2 passes a triple list to the handler, and bit 0x80 turns
 * on console logging. The whole value is also forwarded to the handler. Checked SQL, I/O and SAX
 * errors from the CLOB path are rethrown as RDFException, and main runs the stream path on an
 * inline sample and prints the collected list in groups of three.
 */
package oracle.spatial.rdf.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.spatial.rdf.server.RDFException;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.SAXParser;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Holds only static methods and no fields, so each call builds its own handler and parser and
 * calls share nothing.
 */
public class RDFXMLParser {

      /**
       * Prints only when bit 0x80 (128) of options is set: options 130 logs, options 2 does not. A
       * newline is printed before each message, and callers also end their messages with a
       * newline, so consecutive entries are separated by a blank line.
       */
      private static void log(String msg, int options) {
      if((options & 0x80)== 128) {
            System.out.print("\n");
            System.out.print(msg);
        }
    }
    
    /**
     * Parses one RDF/XML stream to its end on the calling thread, and the handler built here
     * receives every SAX event. The caller's triples list reaches the handler only when bit 2 is
     * set; with bit 2 clear this method passes the list nowhere. The stagingTable and partName
     * values are not used here, only handed to the handler.
     */
    private static void parseRDFXMLStream(InputStream rdfStream, String docid, int modelid, int options, ArrayList<String> triples, String stagingTable, String partName) throws IOException,  SAXException, SQLException 
    {
        // Bit 2 (value 2) gives the handler the caller's list to fill. For example, options 3 sets
        // both this flag and the ASCII flag below.
        final boolean storingDocument = ((options & 2) == 2);
        final boolean asciiCharset = ((options & 1)==1);

        RDFXMLContentHandler rdfXMLContentHandler = null;
        // Both branches pass the same document id, model id, options, staging table and partition
        // name. Only the list argument differs.
        if (storingDocument)
            rdfXMLContentHandler = new RDFXMLContentHandler(triples, docid, modelid, options, stagingTable, partName);
        else
            rdfXMLContentHandler = new RDFXMLContentHandler(null, docid, modelid, options, stagingTable, partName);

        InputStream inStream = rdfStream;
        // With bit 1 set, the raw stream is read through XMLInputStream instead of directly. The
        // CLOB path supplies an ASCII stream as the raw input.
        if (asciiCharset) inStream =  new XMLInputStream(rdfStream);
        // ParserAdapter exposes the SAX1 parser through the SAX2 XMLReader interface, so the
        // content handler receives SAX2 callbacks with namespace URIs and local names.
        XMLReader parser = new ParserAdapter(new SAXParser());
        parser.setContentHandler(rdfXMLContentHandler);
        // Every external entity or DTD reference resolves to empty text. Parsing therefore never
        // opens the systemId it names, and declarations in such a DTD contribute nothing.
        parser.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        // Blocks until the whole document has been read. Malformed XML surfaces as SAXException,
        // which parseRDFXML maps to RDFException.
        parser.parse(new InputSource(inStream));
    }
    
    
    /**
     * Database-facing entry point that reads the CLOB as an ASCII stream and parses it. Options
     * are forwarded unchanged, so bit 2 decides whether the handler is given the list created
     * below. Any SQLException, IOException or SAXException is rethrown as RDFException carrying
     * only the original message text, not the original exception.
     */
    public static void parseRDFXML(CLOB rdfXMLDoc, String docid, int modelid, int options, String stagingTable, String partName) throws RDFException
    {
        // Like every log call here, this prints only when bit 0x80 of options is set.
        log("parseRDFXML: docid="+docid+" modelid="+modelid+" options="+options+"\n", options);
        log("parseRDFXML: staging_table="+stagingTable+" part_name="+partName+"\n", options);

        // A fresh list for each call. It is reachable only through the handler, and only while
        // this call runs.
        ArrayList<String> triples = new ArrayList<String>();
        try
        {
        	log("parseRDFXML: calling Stream: docid="+docid+" modelid="+modelid+" options="+options+"\n", options);
            // getAsciiStream can itself throw SQLException. That exception lands in the first
            // catch below, together with any SQLException raised by parseRDFXMLStream.
            parseRDFXMLStream(rdfXMLDoc.getAsciiStream(), docid, modelid, options, triples, stagingTable, partName);
            log("parseRDFXML: ...DONE Stream: docid="+docid+" modelid="+modelid+" options="+options+"\n", options);
        }
        catch(SQLException sqle)
        {
            // Each catch uses a different message prefix to tell which stage failed: CLOB access,
            // stream reading or XML parsing.
            throw new RDFException("Error extracting RDFXML content from CLOB :"+ sqle.getMessage());
        }
        catch(IOException ioe)
        {
            throw new RDFException("IOException: Error reading data from the stream: "+ ioe.getMessage());
        }
        catch(SAXException saxe)
        {
            throw new RDFException("RDFXML Parse Exception :"+ saxe.getMessage());
        }
    }
    
    /**
     * Standalone driver that needs no database connection. It parses an in-memory document and
     * prints what the handler collected.
     */
    public static void main(String[] args) throws IOException, SAXException, SQLException
    {
        String xmlString = "&lt;rdf:RDF xmlns:rdf=&quot;http://www.w3.org/1999/02/22-rdf-syntax-ns#&quot; xmlns:c=&quot;http://s.opencalais.com/1/pred/&quot;&gt;&lt;rdf:Description c:calaisRequestID=&quot;ef312504-b7d9-4e52-bae1-4fb61bc2ae91&quot; c:id=&quot;http://id.opencalais.com/uOdph0AJVwTrkw4MjJ4nUw&quot; rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/DocInfo&quot;/&gt;&lt;c:document&gt;&lt;![CDATA[The strongest rain ever recorded in India shut down the financial hub of Mumbai, snapped communication lines, closed airports and forced thousands of people to sleep in their offices or walk home during the night, officials said today.]]&gt;&lt;/c:document&gt;&lt;c:docTitle/&gt;&lt;c:docDate&gt;2009-02-13&lt;/c:docDate&gt;&lt;/rdf:Description&gt;&lt;rdf:Description c:contentType=&quot;TEXT/raw&quot; c:emVer=&quot;UnifiedIM-DJ&quot; c:langIdVer=&quot;DefaultLangId&quot; c:language=&quot;English&quot; c:processingVer=&quot;CalaisJob01&quot; c:submissionDate=&quot;2009-02-13 16:18:13.060&quot; rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/meta&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/DocInfoMeta&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:submitterCode&gt;08485e29-a9fa-e6d7-65c5-12a54cae74db&lt;/c:submitterCode&gt;&lt;c:signature&gt;digestalg-1|lCgyO7FZ9TIZN38Zy8gIqpeGInw=|L0JbAIhoW/YgmV9MfPUWn0njq9A4+oj8OCv/5E3L6MIQmKOFz9JS1w==&lt;/c:signature&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/lid/DefaultLangId&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/lid/DefaultLangId&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:lang rdf:resource=&quot;http://d.opencalais.com/lid/DefaultLangId/English&quot;/&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/cat/1&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/cat/DocCat&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:category rdf:resource=&quot;http://d.opencalais.com/cat/Calais/BusinessFinance&quot;/&gt;&lt;c:classifierName&gt;Calais&lt;/c:classifierName&gt;&lt;c:categoryName&gt;Business_Finance&lt;/c:categoryName&gt;&lt;c:score&gt;0.483&lt;/c:score&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/genericHasher-1/6293fd3d-7bd5-3a94-a823-6abc6fdf2232&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/em/r/CompanyReorganization&quot;/&gt;&lt;c:status&gt;announced&lt;/c:status&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/Instance/1&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/InstanceInfo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/6293fd3d-7bd5-3a94-a823-6abc6fdf2232&quot;/&gt;&lt;!--CompanyReorganization: status: announced; --&gt;&lt;c:detection&gt;[]The strongest rain ever recorded in India shut down the financial hub of Mumbai, snapped communication lines, closed airports and forced thousands of people to sleep in their offices or walk home during the night, officials said today.[]&lt;/c:detection&gt;&lt;c:prefix/&gt;&lt;c:exact&gt;The strongest rain ever recorded in India shut down the financial hub of Mumbai, snapped communication lines, closed airports and forced thousands of people to sleep in their offices or walk home during the night, officials said today.&lt;/c:exact&gt;&lt;c:suffix/&gt;&lt;c:offset&gt;0&lt;/c:offset&gt;&lt;c:length&gt;235&lt;/c:length&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/genericHasher-1/06a99ff2-3761-34b7-8f2a-0a76ccf6794d&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/em/e/City&quot;/&gt;&lt;c:name&gt;Mumbai&lt;/c:name&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/Instance/2&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/InstanceInfo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/06a99ff2-3761-34b7-8f2a-0a76ccf6794d&quot;/&gt;&lt;!--City: Mumbai; --&gt;&lt;c:detection&gt;[ recorded in India shut down the financial hub of ]Mumbai[, snapped communication lines, closed airports]&lt;/c:detection&gt;&lt;c:prefix&gt; recorded in India shut down the financial hub of &lt;/c:prefix&gt;&lt;c:exact&gt;Mumbai&lt;/c:exact&gt;&lt;c:suffix&gt;, snapped communication lines, closed airports&lt;/c:suffix&gt;&lt;c:offset&gt;73&lt;/c:offset&gt;&lt;c:length&gt;6&lt;/c:length&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/Relevance/1&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/RelevanceInfo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/06a99ff2-3761-34b7-8f2a-0a76ccf6794d&quot;/&gt;&lt;c:relevance&gt;0.571&lt;/c:relevance&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/er/geo/ralg-geo1/ac6f4ab8-e3fd-d98d-2e36-0fd7abfc4c53&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/er/Geo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;!--Mumbai--&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/06a99ff2-3761-34b7-8f2a-0a76ccf6794d&quot;/&gt;&lt;c:name&gt;Mumbai,Maharashtra,India&lt;/c:name&gt;&lt;c:latitude&gt;18.964722&lt;/c:latitude&gt;&lt;c:longitude&gt;72.825836&lt;/c:longitude&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/er/geo/ralg-geo1/11a98374-ebec-8e0c-7a54-751d2161804d&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/er/Geo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;!--India--&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/69b2e356-c1e7-3f3b-bab3-676f21d08e4d&quot;/&gt;&lt;c:name&gt;India&lt;/c:name&gt;&lt;c:latitude&gt;21.767889&lt;/c:latitude&gt;&lt;c:longitude&gt;78.87176&lt;/c:longitude&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/genericHasher-1/69b2e356-c1e7-3f3b-bab3-676f21d08e4d&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/em/e/Country&quot;/&gt;&lt;c:name&gt;India&lt;/c:name&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/Instance/3&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/InstanceInfo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/69b2e356-c1e7-3f3b-bab3-676f21d08e4d&quot;/&gt;&lt;!--Country: India; --&gt;&lt;c:detection&gt;[strongest rain ever recorded in ]India[ shut down the financial hub of Mumbai, snapped]&lt;/c:detection&gt;&lt;c:prefix&gt;strongest rain ever recorded in &lt;/c:prefix&gt;&lt;c:exact&gt;India&lt;/c:exact&gt;&lt;c:suffix&gt; shut down the financial hub of Mumbai, snapped&lt;/c:suffix&gt;&lt;c:offset&gt;36&lt;/c:offset&gt;&lt;c:length&gt;5&lt;/c:length&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/Relevance/2&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/RelevanceInfo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/69b2e356-c1e7-3f3b-bab3-676f21d08e4d&quot;/&gt;&lt;c:relevance&gt;0.571&lt;/c:relevance&gt;&lt;/rdf:Description&gt;&lt;/rdf:RDF&gt;";
                // Inline RDF/XML sample that the driver parses below, built by string
                // concatenation with no line breaks between parts.
                String xmlString2 = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">" +
            "<rdf:Description rdf:about=\"http://www.w3.org/TR/2003/PR-owl-guide-20031209/wine\">" +
            "    <rdf:type rdf:resource=\"http://www.w3.org/2002/07/owl#Ontology\"/>" +
            "    <rdfs:label>Wine Ontology</rdfs:label>" +
            "    <rdfs:comment>Derived from the DAML Wine ontology at " +
            "      http://ontolingua.stanford.edu/doc/chimaera/ontologies/wines.daml" +
            "      Substantially changed, in particular the Region based relations.    </rdfs:comment>" +
            "    <owl:imports rdf:resource=\"http://www.w3.org/TR/2003/PR-owl-guide-20031209/food\"/>" +
            "    <owl:priorVersion rdf:resource=\"http://www.w3.org/TR/2003/CR-owl-guide-20030818/wine\"/>" +
            "    <rdfs:comment>An example OWL ontology</rdfs:comment>" +
            "  </rdf:Description></rdf:RDF>";
        // Passed to the handler because options below set bit 2, so the handler can fill it during
        // parsing.
        ArrayList<String> triples = new ArrayList<String>();
        // Options 2 sets only the store bit, leaving logging (0x80) and the ASCII wrapper (1) off.
        // getBytes encodes with the platform default charset. The null partition name is passed
        // through to the handler unchanged.
        parseRDFXMLStream(new ByteArrayInputStream(xmlString2.getBytes()), "dummy-docid",1, 2, triples, "mdsys.transient_rdf_triple$", null);
        
        // Reads the list as flat triples, where entries i, i+1 and i+2 hold subject, property and
        // object. If the size is not a multiple of three, the last group throws
        // IndexOutOfBoundsException.
        for (int i= 0; i < triples.size(); i+=3)
        {
            // (i/3)+1 turns the starting index into a 1-based triple number: index 0 gives 1, 3
            // gives 2, 6 gives 3.
            System.out.println("Triple :"+((i/3)+1));
            System.out.println("  Subject : "+triples.get(i));
            System.out.println("    Property : "+triples.get(i+1));
            System.out.println("       Object : "+triples.get(i+2));
        }
        // Printed after the loop whether or not any triples were collected.
        System.out.println("Triples processed");
    }
    
}
