/*
 * Turns a restricted subset of RDF/XML into N-Triples-style strings while a SAX parser streams the
 * document. The only shapes accepted are rdf:RDF, then rdf:Description with rdf:about, then either
 * rdf:type with rdf:resource or property elements with rdf:resource or text plus an optional
 * rdf:datatype. startElement pushes an RDFElement frame onto the rdfNodes stack, and endElement
 * checks the top frame and pops it, so the stack mirrors the element nesting. Each triple goes
 * either into the caller's tripleAtoms list or, when that list is null, into the target table
 * through JDBC. startDocument prepares the insert statements and endDocument closes them along
 * with the connection.
 */
package oracle.spatial.rdf.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import oracle.sql.CLOB;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class RDFXMLContentHandler implements ContentHandler {
    // namespace map
    private HashMap<String,String> nmspcMap = new HashMap();
    // context of rdf:Description, rdf:type
    private Stack<RDFElement> rdfNodes = new Stack<RDFElement>();
    // parse results: triples representing RDF/XML document
    private ArrayList<String> tripleAtoms;
    // when parsing xml property
    private StringBuffer currentTextData;

    // jdbc
    private Connection conn;
    /**
     * Insert used for objects of up to 4000 characters. It is prepared in startDocument, and
     * database mode needs it to be non-null.
     */
    private PreparedStatement insTriple;
    /**
     * Insert that binds the object as a CLOB for longer objects. It is prepared in startDocument,
     * or lazily in addTriple if it is still null.
     */
    private PreparedStatement insTripleWithClob;
    /**
     * Bound into the fourth column, RDF$STC_GRAPH, of every row inserted.
     */
    private String docid;
    private int modelid;
    private String loadMethod;

    private String targetTable;
    private String columnList;
    private String columnListWithClob;

    /**
     * Bit flags from the constructor: 4 selects BULKLOAD as loadMethod and 0x80 turns on log
     * output.
     */
    private int rdfxml_parse_flags;
    
    private void log(String reason) {
        // 0x80: debug output flag
        if ((this.rdfxml_parse_flags & 0x80) == 0x80) {
            System.out.print("\n");
            System.out.print(reason + "\n");
        }
    }

    /**
     * The connection may be null. If tripleAtoms is also null, startDocument prepares nothing, and
     * the first triple that reaches the database branch raises the invalid SQL state error.
     */
    public RDFXMLContentHandler(ArrayList<String> tripleAtoms, Connection connection, 
                                String docid, int modelid,
                                int flags, String targetTable, String partition) {
        this.tripleAtoms = tripleAtoms;
        conn = connection;
        this.docid = docid;
        this.modelid = modelid;
        this.rdfxml_parse_flags = flags;
        // 4: bulk load flag
        if ((this.rdfxml_parse_flags & 4) == 4) 
            this.loadMethod = "BULKLOAD";
        else 
            this.loadMethod = "DML";

        // A partition narrows the insert target. For example, table STAGE with partition P1 yields
        // "STAGE partition(P1) ", which is spliced directly into the insert SQL.
        if (partition == null) {
            this.targetTable = targetTable;
        }
        else {
            this.targetTable = targetTable + 
                " partition(" + partition + ") ";
        }
        
        // Both lists have four columns, bound in the order subject, predicate, object (or CLOB),
        // docid.
        columnList = " (RDF$STC_sub, RDF$STC_pred, RDF$STC_obj, RDF$STC_GRAPH) ";
        columnListWithClob = " (RDF$STC_sub, RDF$STC_pred, RDF$STC_clob, RDF$STC_GRAPH) ";

        // load default known namespaces
        nmspcMap.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        nmspcMap.put("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
        nmspcMap.put("xsd", "http://www.w3.org/2001/XMLSchema#");
        nmspcMap.put("owl", "http://www.w3.org/2002/07/owl#");
        nmspcMap.put("dc", "http://purl.org/dc/elements/1.1/");
        nmspcMap.put("dcterms", "http://purl.org/dc/terms/");
        nmspcMap.put("orardf", "http://xmlns.oracle.com/rdf/");
    }

    public RDFXMLContentHandler(ArrayList<String> tripleAtoms, 
                                String docid, int modelid,
                                int flags, String targetTable, String partition) 
        throws SQLException {
        // Delegates with a null connection, so when triples are collected in memory no connection
        // is opened at all.
        this(tripleAtoms, (Connection)null, docid, modelid, flags, targetTable, partition);
        // use the internal kprb connection when triples are not collected in memory
        if (tripleAtoms == null)
            conn = DriverManager.getConnection("jdbc:oracle:kprb:");
    }

    /**
     * Adds a triple whose object is used as given, for example a resource URI already wrapped in
     * angle brackets.
     */
    private void addTriple(String sub, String pro, String obj) 
        throws SAXException {
        addTriple(sub, pro, obj, false, null);
    }
    
    /**
     * Any SQLException from close is swallowed, so the parse error message from raiseError is the
     * one that propagates. The connection is left open here.
     */
    private void cleanup() {
        try {
            if (insTriple != null)
                insTriple.close();
            insTriple = null;

            if (insTripleWithClob != null)
                insTripleWithClob.close();
            insTripleWithClob = null;
        }
        catch (SQLException e) {
        }
    }

    /**
     * Always throws, so code after a call to it is never reached. The exception is a SAXException
     * and can pass through every ContentHandler callback.
     */
    private void raiseError(String errorMessage) throws RDFXMLParseException {
        cleanup();
        throw new RDFXMLParseException (errorMessage);
    }

    /**
     * if typed == true, the object is quoted and, if datatype is not null,
     * ^^<datatype> is appended; returns without adding if the object is null
     * or empty
     */
    private void addTriple(String subject, String predicate, String object,
                           boolean typed, String datatype) 
        throws SAXException {
        String obj = object;
        log("addTriple: sub=" + subject + " pro=" + predicate + " obj=" + object + "*");
        // The empty check runs before trimming, so whitespace-only text still produces an empty
        // quoted literal "".
        if (obj == null || obj.length() == 0) {
            return;
        }

        log("addTriple: processing ...");
        if (typed) {
            // Backslashes are escaped before quotes, because the other order would double the
            // backslashes just added for the quotes. Example: text  a"b\c  becomes "a\"b\\c", and
            // with datatype D it becomes "a\"b\\c"^^<D>.
            obj = "\"" + obj.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            if (datatype != null) {
                obj = obj + "^^" + "<" + datatype + ">";
            }
        }

        // In list mode each triple appends exactly three entries in order (subject, predicate,
        // object), so entry i*3 starts triple i.
        if (tripleAtoms != null) {
            log("addTriple: into tripleAtoms ...");
            tripleAtoms.add(subject);
            tripleAtoms.add(predicate);
            tripleAtoms.add(obj);
        }
        else {
            log("addTriple: into "+this.targetTable+" ...");
            // invalid SQL state
            if (insTriple == null) {
                // Database mode depends on startDocument having run with a connection.
                raiseError("invalid SQL state while parsing RDF/XML document");
            }

            // The threshold counts the final object string, including the quotes, escapes and
            // datatype suffix.
            if (obj.length() > 4000) {
                // LOB insert
                CLOB tmpClob;
                log("addTriple: object.length=" + obj.length());
                try {
                    log("addTriple: inserting into " + this.targetTable + " ... modelid=" + modelid + " docid=" + docid + "*");
                    if (insTripleWithClob == null) {
                        log("addTriple: need to prepare the CLOB insert statement");
                        insTripleWithClob = conn
                            .prepareStatement("insert into "
                                              + this.targetTable
                                              + this.columnListWithClob
                                              + "values (:1,:2,:3,:4)");
                        log("prepareStatement: insert into "
                                           + this.targetTable
                                           + this.columnListWithClob
                                           + "values (:1,:2,:3,:4)");
                    }
                    
                    log("addTriple: already-prepared CLOB insert statement");
                    insTripleWithClob.setString(1, subject);
                    insTripleWithClob.setString(2, predicate);
                    // Temporary CLOB
                    tmpClob = CLOB.createTemporary(this.conn, false, 10);
                    tmpClob.open(1);
                    tmpClob.setString(1, obj);
                    insTripleWithClob.setClob(3, tmpClob);
                    insTripleWithClob.setString(4, docid);

                    log("addTriple: just before insTripleWithClob.executeUpdate() of CLOB insert statement");
                    insTripleWithClob.executeUpdate();
                    log("addTriple: just AFTER insTripleWithClob.executeUpdate() of CLOB insert statement");

                    tmpClob.close();
                    tmpClob.freeTemporary();
                }
                catch (SQLException e) {
                    raiseError("Error populating triples table with CLOB object" +
                               e.getMessage());
                    return;
                }
            }
            else {
                try {
                    log("addTriple: inserting into " + this.targetTable + " ... modelid=" + modelid + " docid=" + docid + "*");
                    insTriple.setString(1, subject);
                    insTriple.setString(2, predicate);
                    insTriple.setString(3, obj);
                    insTriple.setString(4, docid);
                    // execute insTriple
                    insTriple.execute();
                }
                catch (SQLException e) {
                    raiseError("Error populating triples table " + e.getMessage());
                }
            }
        }
    }

    public void setDocumentLocator(Locator locator) 
        // ignore
    {
    }

    public void startDocument() throws SAXException 
        // prepare sql and statement
    {
        // With no connection (list mode through the first constructor) there is nothing to
        // prepare.
        if (conn == null) {
            // nothing to prepare without a connection
            return;
        }
        try {
            log("prepareStatement: insert into " + this.targetTable + this.columnList + "values (:1,:2,:3,:4)");
            insTriple = conn.prepareStatement("insert into " + this.targetTable + this.columnList + "values (:1,:2,:3,:4)");
            
            log("prepareStatement: insert into " + this.targetTable + this.columnListWithClob + "values (:1,:2,:3,:4)");
            insTripleWithClob = conn.prepareStatement("insert into " + this.targetTable + this.columnListWithClob + "values (:1,:2,:3,:4)");
        }
        catch (SQLException e) {
            raiseError("Error populating triples table " + e.getMessage());
        }
    }

    public void endDocument() throws SAXException 
        // close connection
    {
        // Fields are nulled afterwards, so a repeated endDocument returns here.
        if (conn == null)
            return;
        try {
            if (insTriple != null)
                insTriple.close();
            if (insTripleWithClob != null)
                insTripleWithClob.close();
            // Closes the connection even when the caller supplied it. Close errors are ignored.
            conn.close();

            insTriple = null;
            insTripleWithClob = null;
            conn = null;
        } catch (SQLException e) {
        }
    }

    public void startPrefixMapping(String prefix, String uri)
        throws SAXException {
        // The map is flat rather than scoped. Redeclaring a prefix with the same URI is a no-op,
        // while a different URI is rejected.
        if (nmspcMap.containsKey(prefix)) {
            // check if the known uri for this prefix equals the new one
            if (!nmspcMap.get(prefix).equals(uri))
                raiseError("duplicate namespace map for " + prefix);
            return; // do nothing
        }

        nmspcMap.put(prefix, uri);
    }

    public void endPrefixMapping(String prefix) 
        throws SAXException {
        // Removes the prefix outright, including a preloaded one such as rdf, so any later use of
        // that prefix has to be declared again.
        if (nmspcMap.remove(prefix) == null) {
            raiseError("namespace map does not exist for " + prefix);
        }
    }

    private String getRDFTagName(String uri, String localName, String qName)
        throws SAXException {
        // A parser that reports namespaces returns uri plus localName directly. For example, the
        // rdf namespace with local name about gives the full rdf#about URI.
        if (uri != null && localName != null && uri.length() > 0 &&
                localName.length() > 0) // with namespace
        {
            return uri + localName;
        } else // without namespace
        {
            String prefix = null;
            String namespace = null;

            if (qName.indexOf(":") > 0) {
                prefix = qName.substring(0, qName.indexOf(":"));
                namespace = (String)nmspcMap.get(prefix);

                if (namespace != null) // namespace declared
                {
                    return namespace + qName.substring(qName.indexOf(":") + 1);
                }
            }

            raiseError("invalid namespace context for RDF/XML document - " + qName);
        }
        // Not reached, because raiseError throws.
        return null;
    }

    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes attr) 
        throws SAXException {
        // Every element is resolved to a full URI first, so the comparisons below do not depend on
        // which prefix the document chose.
        String rdfTagName = getRDFTagName(namespaceURI, localName, qName);

        if (rdfTagName
                .equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#RDF")) {
            // rdf:RDF is accepted only as the outermost element, when the stack is empty.
            if (!rdfNodes.empty())
                raiseError("incorrect use of <rdf:RDF> element in RDFXML");

            rdfNodes.add(new RDFElement(RDFElement.RDF_RDF, null));
        } else if (rdfTagName
                .equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#Description")) {
            // A Description must sit directly under rdf:RDF, which rules out nested descriptions.
            if (rdfNodes.empty() || !rdfNodes.lastElement().isElemType(RDFElement.RDF_RDF))
                raiseError("invalid context for <rdf:Description> element ");

            // A frame is pushed for each rdf:about attribute, and its value becomes the subject of
            // the triples emitted inside.
            for (int i = 0; i < attr.getLength(); i++) {
                if (getRDFTagName(attr.getURI(i), attr.getLocalName(i),
                                  attr.getQName(i)).equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#about"))
                    rdfNodes.add(new RDFElement(RDFElement.RDF_DESCRIPTION, attr
                            .getValue(i)));
            }

        } else if (rdfTagName
                .equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")) {
            if (rdfNodes.empty()
                    || !rdfNodes.lastElement().isElemType(RDFElement.RDF_DESCRIPTION))
                raiseError("invalid context for <rdf:type> element ");

            for (int i = 0; i < attr.getLength(); i++) {
                if (getRDFTagName(attr.getURI(i), attr.getLocalName(i),
                                  attr.getQName(i)).equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#resource")) {
                    addTriple("<" + rdfNodes.lastElement().getContext() + ">",
                              "<" + rdfTagName + ">",
                              "<" + attr.getValue(i) + ">");
                    currentTextData = null;
                }
            }

            // A TYPE frame is pushed whether or not rdf:resource was present, so that endElement
            // can match the closing tag.
            rdfNodes.add(new RDFElement(RDFElement.RDF_TYPE, null));
        } else {
            String datatype = null;

            // Any other element is taken as a property of the Description on top of the stack. The
            // text buffer is reset just after this check, before the attribute loop, so that an
            // rdf:resource attribute can null it again.
            if (rdfNodes.empty()
                    || !rdfNodes.lastElement().isElemType(RDFElement.RDF_DESCRIPTION))
                raiseError("unsupported RDFXML syntax at " + rdfTagName);

            // reset the buffer for text data
            currentTextData = new StringBuffer();

            // only handle @rdf:resource and @rdf:datatype
            for (int i = 0; i < attr.getLength(); i++) {
                String attrTagName = getRDFTagName(attr.getURI(i),
                                                   attr.getLocalName(i),
                                                   attr.getQName(i));
                if (attrTagName
                        .equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#resource")) {
                    addTriple("<" + rdfNodes.lastElement().getContext() + ">",
                              "<" + rdfTagName + ">",
                              "<" + attr.getValue(i) + ">");
                    // A null buffer makes characters() drop the element's text, and tells
                    // endElement that the triple has already been emitted.
                    currentTextData = null;
                } else if (attrTagName
                        .equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#datatype")) {
                    datatype = attr.getValue(i);
                }
            }

            // The property frame carries the rdf:datatype value, or null, as its context for use
            // when the element closes.
            rdfNodes.add(new RDFElement(RDFElement.RDF_PROP_TEXT_NODE, datatype));
        }
    }

    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException {
        String rdfTagName = getRDFTagName(namespaceURI, localName, qName);

        if (rdfTagName
                .equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#RDF")) {
            if (rdfNodes.empty()
                    || !rdfNodes.lastElement().isElemType(RDFElement.RDF_RDF))
                raiseError("error closing element <rdf:RDF>");

            rdfNodes.pop();
        } else if (rdfTagName
                .equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#Description")) {
            if (rdfNodes.empty()
                    || !rdfNodes.lastElement().isElemType(RDFElement.RDF_DESCRIPTION))
                raiseError("error closing element <rdf:Description>");

            rdfNodes.pop();
        } else if (rdfTagName
                .equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")) {
            // The currentTextData check rejects rdf:type elements that contained text.
            if (rdfNodes.empty()
                    || !rdfNodes.lastElement().isElemType(RDFElement.RDF_TYPE)
                    || (currentTextData != null && currentTextData.length() > 0)) // rdf:type
                                                                                  // should
                                                                                  // not
                                                                                  // have
                                                                                  // text
                                                                                  // value
                raiseError("error closing element <rdf:type>");

            rdfNodes.pop();
        } else {
            if (rdfNodes.empty()
                    || !rdfNodes.lastElement().isElemType(RDFElement.RDF_PROP_TEXT_NODE))
                raiseError("error closing element " + rdfTagName);

            // After the property frame is popped, the Description frame is on top, and its context
            // is the subject.
            RDFElement rdfTextProp = rdfNodes.pop();

            if (currentTextData != null) // property has text node
            {
                RDFElement rdfDescElem = rdfNodes.lastElement();
                addTriple("<" + rdfDescElem.getContext() + ">",
                          "<" + rdfTagName + ">",
                          currentTextData.toString(),
                          true, rdfTextProp.getContext());
            }
        }
    }

    public void characters(char[] ch, int start, int length) 
        // append data to currentTextData buffer
    {
        // A null buffer means text is being ignored.
        if (currentTextData == null)
            return;

        // A parser may split one text node across several calls, so chunks are appended instead of
        // replacing one another.
        currentTextData.append(ch, start, length);
    }

    public void ignorableWhitespace(char[] arg0, int arg1, int arg2) 
        // ignore
    {
    }

    public void processingInstruction(String arg0, String arg1) 
        // ignore
    {
    }
    public void skippedEntity(String arg0) 
        // ignore
    {
    }

    /**
     * Stack frame for one open element. elemContext holds the subject URI for a Description and
     * the datatype (possibly null) for a property text node, and it is null for RDF and TYPE
     * frames.
     */
    class RDFElement {
        int elemType;
        String elemContext;

        static final int RDF_RDF = 1;

        static final int RDF_DESCRIPTION = 2;

        static final int RDF_TYPE = 3;

        static final int RDF_PROP_TEXT_NODE = 4;

        RDFElement(int type, String context) {
            elemType = type;
            elemContext = context;
        }

        boolean isElemType(int type) {
            if (type == elemType)
                return true;
            else
                return false;
        }

        String getContext() {
            return elemContext;
        }
    }
}
