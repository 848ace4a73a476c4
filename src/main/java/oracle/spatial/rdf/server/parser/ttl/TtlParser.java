/*
 * Parses Turtle and TriG text into quads and passes each one to a QuadHandler as soon as it is
 * recognized, so no graph is built in memory. parse() prepares the handler and a default namespace
 * map, then runs a recursive-descent walk: trigDoc reads directives and blocks, and triples,
 * predicateObjectList and objectList produce terms that become subject, predicate, object and
 * graph context. Terms travel as strings: bracketed IRIs, quoted literals with a language tag or
 * datatype suffix, and "_:" blank node labels. The namespace map and base URI are shared state:
 * directives update them, and later prefixed names and relative IRIs are resolved against them.
 */
package oracle.spatial.rdf.server.parser.ttl;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import oracle.spatial.rdf.server.QueryUtils;
import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.SPARQLEngine;
import oracle.spatial.rdf.server.parser.QuadHandler;
import oracle.spatial.rdf.server.parser.sparql.SPARQLBasePrefix;

public class TtlParser implements TtlParserConstants {
    /**
     * Handler supplied to parse(); it receives every quad, and also the init and commit calls that
     * bracket one parse.
     */
    private QuadHandler qh;
    // SPARQL BASE and PREFIX setup
    private boolean baseURISet = false;
    /**
     * Expansion uses this object only while baseURISet is true, so IRIs read before the first base
     * directive keep their literal text.
     */
    private SPARQLBasePrefix baseURI = new SPARQLBasePrefix();
    /**
     * Replaced with a fresh default map at the start of each parse; later prefix directives
     * overwrite entries that share a prefix.
     */
    private HashMap<String,String> nspMap;

    public TtlParserTokenManager token_source;
    SimpleCharStream jj_input_stream;
    public Token token;
    public Token jj_nt;
    private int jj_ntk;
    private int jj_gen;

    public static TtlParser getParser() {
        return new TtlParser((Reader) null);
    }

    /**
     * The order matters: handler init, default namespaces, base reset, stream reset as UTF-8,
     * grammar walk, then commit. ReInit must come before Input so tokens are read from the new
     * stream. If any step throws, commit is skipped, and RDFException is rethrown as
     * ParseException carrying only its message.
     */
    public void parse(InputStream is, QuadHandler qh)
        throws ParseException {
        try {
            this.qh = qh;
            this.qh.init();

            // Setup standard namespaces, may be overridden by TTL file
            try {
                nspMap = SPARQLEngine.setupNamespaceMap();
            } catch (Exception e) {
                throw new ParseException("Error setting default namespaces:" + e.getMessage());
            }

            baseURISet = false;
            ReInit(is, "UTF-8");
            Input();
            this.qh.commit();
        } catch (RDFException e) {
            throw new ParseException(e.getMessage());
        }
    }

    /**
     * Resolves the new base against the current base first, so a relative base builds on the
     * previous one; only then does expansion switch on.
     */
    private void setBaseURI(String baseuri)
        throws ParseException {
        // a relative base is resolved against the base before it
        baseURI.setBaseURI(expandURIwBase(baseuri));
        baseURISet = true;
    }
    
    /**
     * Returns the input unchanged until a base directive has been seen.
     */
    private String expandURIwBase(String test) {
        if (baseURISet) {
            test = baseURI.getExtendedURI(test);
        }
        return test;
    }    

    private String canonicalizeToEscaped(String value) {
        return QueryUtils.canonicalizeToEscaped(value);
    }

    /**
     * Turns the library RDFException into a ParseException so callers handle a single exception
     * type.
     */
    private static String escapeUnicode(String str) throws ParseException {
        String origstr = str;
        try {
            str = QueryUtils.escapeUnicode(str);
            return str;
        } catch (RDFException e) {
            throw new ParseException(e.getMessage());
        }
    }

    private void updateNspMap(String prefix, String baseuri) {
        nspMap.put(prefix, baseuri);
    }

    /**
     * Returns the live map, so a caller sees the prefixes declared by the last parse and any
     * changes it makes affect later name resolution.
     */
    public HashMap getNspMap() {
        return nspMap;
    }

  /**
   * Kind 0 must follow the document, so trailing input that neither directive nor block can start
   * causes an error here.
   */
  final public void Input() throws ParseException {
    trigDoc();
    jj_consume_token(0);
  }

  /**
   * The first switch only decides whether the next token can start another item, and the second
   * picks directive or block. The loop ends on the first token that fits neither, and Input then
   * checks for kind 0.
   */
  final public void trigDoc() throws ParseException {
    label_1:
    while (true) {
      switch (jj_ntk==-1?jj_ntk():jj_ntk) {
      case 6:
      case 7:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 30:
      case 41:
      case 45:
      case 47:
        ;
        break;
      default:
        // Records that this choice point was tried at the current generation, so
        // generateParseException can list what was expected.
        jj_la1[0] = jj_gen;
        break label_1;
      }
      switch (jj_ntk==-1?jj_ntk():jj_ntk) {
      case 6:
      case 7:
      case 11:
      case 12:
        directive();
        break;
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 30:
      case 41:
      case 45:
      case 47:
        block();
        break;
      default:
        jj_la1[1] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
    }
  }

  /**
   * Kind 13 is consumed before a label and a wrapped graph. Kind 41 opens a wrapped graph with a
   * null context, which callers treat as the default graph. Kinds 45 and 47 are top-level triples
   * whose subject is a property list or a collection.
   */
  final public void block() throws ParseException {
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 13:
      jj_consume_token(13);
      wrappedGraph(labelOrSubject());
      break;
    case 14:
    case 15:
    case 16:
    case 17:
    case 30:
      triplesOrGraph();
      break;
    case 41:
      wrappedGraph(null);
      break;
    case 45:
    case 47:
      triples2();
      break;
    default:
      jj_la1[2] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  /**
   * After reading a label it cannot yet tell a triple from a named graph; the next token settles
   * it. A predicate start emits triples in the default graph, and kind 41 makes the label the
   * graph context.
   */
  final public void triplesOrGraph() throws ParseException {
    String node = labelOrSubject();
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 10:
    case 14:
    case 15:
    case 16:
      predicateObjectList(null, node);
      jj_consume_token(40);
      break;
    case 41:
      wrappedGraph(node);
      break;
    default:
      jj_la1[3] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

/*
 * triples2    ::= 	blankNodePropertyList  predicateObjectList? '.' | collection predicateObjectList '.'    [pickOne=1]
 */
  final public void triples2() throws ParseException {
    String node;
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 45:
      node = blankNodePropertyList(null);
      switch (jj_ntk==-1?jj_ntk():jj_ntk) {
      case 10:
      case 14:
      case 15:
      case 16:
        predicateObjectList(null, node);
        break;
      default:
        jj_la1[4] = jj_gen;
        ;
      }
      jj_consume_token(40);
      break;
    case 47:
      predicateObjectList(null, collection(null));
      jj_consume_token(40);
      break;
    default:
      jj_la1[5] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  /**
   * Every triple inside is tagged with context. An empty body, with kind 42 right after kind 41,
   * is accepted and emits nothing.
   */
  final public void wrappedGraph(String context) throws ParseException {
    jj_consume_token(41);
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 14:
    case 15:
    case 16:
    case 17:
    case 30:
    case 45:
    case 47:
      triplesBlock(context);
      break;
    default:
      jj_la1[6] = jj_gen;
      ;
    }
    jj_consume_token(42);
  }

  /**
   * Recurses after each kind 40 only if another subject follows, so a trailing kind 40 before the
   * closing token is optional.
   */
  final public void triplesBlock(String context) throws ParseException {
    triples(context);
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 40:
      jj_consume_token(40);
      switch (jj_ntk==-1?jj_ntk():jj_ntk) {
      case 14:
      case 15:
      case 16:
      case 17:
      case 30:
      case 45:
      case 47:
        triplesBlock(context);
        break;
      default:
        jj_la1[7] = jj_gen;
        ;
      }
      break;
    default:
      jj_la1[8] = jj_gen;
      ;
    }
  }

  /**
   * Graph labels and subjects here are limited to IRIs and labeled or anonymous blank nodes;
   * collections and property lists are rejected.
   */
  final public String labelOrSubject() throws ParseException {
    String node;
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 14:
    case 15:
    case 16:
      node = iri();
      break;
    case 17:
    case 30:
      node = BlankNode();
      break;
    default:
      jj_la1[9] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    return node;
  }

  final public void directive() throws ParseException {
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 6:
      base();
      break;
    case 7:
      prefixID();
      break;
    case 11:
      sparqlBase();
      break;
    case 12:
      sparqlPrefix();
      break;
    default:
      jj_la1[10] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  /**
   * Kind 15's image minus its last character becomes the prefix; an image of one character leaves
   * the default "" prefix. For example, "ex:" maps prefix "ex". The namespace IRI is resolved
   * against any current base, and the directive ends with kind 40.
   */
  final public void prefixID() throws ParseException {
    String namespace = "";
    String baseURI = "";
    Token t;
    jj_consume_token(7);
    t = jj_consume_token(15);
    baseURI = QuotedURI(true);
    jj_consume_token(40);
                            if (t.image.length()>1) {
                              namespace = canonicalizeToEscaped(t.image.substring(0, t.image.length() - 1));
                            }
                            updateNspMap(namespace, baseURI);
  }

  final public void base() throws ParseException {
    String baseuri;
    jj_consume_token(6);
    baseuri = QuotedURI(false);
    jj_consume_token(40);
    setBaseURI(baseuri);
  }

  /**
   * Same mapping as prefixID but without a closing kind 40.
   */
  final public void sparqlPrefix() throws ParseException {
    String namespace = "";
    String baseURI = "";
    Token t;
    jj_consume_token(12);
    t = jj_consume_token(15);
    baseURI = QuotedURI(true);
                            if (t.image.length()>1) {
                              namespace = canonicalizeToEscaped(t.image.substring(0, t.image.length() - 1));
                            }
                            updateNspMap(namespace, baseURI);
  }

  final public void sparqlBase() throws ParseException {
    jj_consume_token(11);
    setBaseURI(QuotedURI(false));
  }

  /**
   * Used inside wrapped graphs, where subjects may also be collections. A property-list subject
   * may stand alone without predicates.
   */
  final public void triples(String context) throws ParseException {
    String subj;
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 14:
    case 15:
    case 16:
    case 17:
    case 30:
    case 47:
      subj = subject(context);
      predicateObjectList(context, subj);
      break;
    case 45:
      subj = blankNodePropertyList(context);
      switch (jj_ntk==-1?jj_ntk():jj_ntk) {
      case 10:
      case 14:
      case 15:
      case 16:
        predicateObjectList(context, subj);
        break;
      default:
        jj_la1[11] = jj_gen;
        ;
      }
      break;
    default:
      jj_la1[12] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  /**
   * Kind 43 separates predicate groups. A group may be empty after a separator, so runs of
   * separators and a trailing separator are accepted.
   */
  final public void predicateObjectList(String context, String subject) throws ParseException {
    String pred;
    pred = verb();
    objectList(context, subject, pred);
    label_2:
    while (true) {
      switch (jj_ntk==-1?jj_ntk():jj_ntk) {
      case 43:
        ;
        break;
      default:
        jj_la1[13] = jj_gen;
        break label_2;
      }
      jj_consume_token(43);
      switch (jj_ntk==-1?jj_ntk():jj_ntk) {
      case 10:
      case 14:
      case 15:
      case 16:
        pred = verb();
        objectList(context, subject, pred);
        break;
      default:
        jj_la1[14] = jj_gen;
        ;
      }
    }
  }

  /**
   * Each object produces one quad at once, so quads arrive at the handler in source order. Every
   * term, including the context, goes through escapeUnicode before delivery.
   */
  final public void objectList(String context, String subject, String pred) throws ParseException {
    String obj;
    obj = object(context);

    try {
      qh.processQuad(escapeUnicode(subject), escapeUnicode(pred), escapeUnicode(obj), escapeUnicode(context));
    } catch (RDFException e) {
      throw new ParseException(e.getMessage());
    }

    label_3:
    while (true) {
      switch (jj_ntk==-1?jj_ntk():jj_ntk) {
      case 44:
        ;
        break;
      default:
        jj_la1[15] = jj_gen;
        break label_3;
      }
      jj_consume_token(44);
      obj = object(context);

      try {
        qh.processQuad(escapeUnicode(subject), escapeUnicode(pred), escapeUnicode(obj), escapeUnicode(context));
      } catch (RDFException e) {
        throw new ParseException(e.getMessage());
      }
    }
  }

  /**
   * Kind 10 is a shorthand that always yields the rdf:type IRI in brackets.
   */
  final public String verb() throws ParseException {
    String pred = null;
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 14:
    case 15:
    case 16:
      pred = predicate();
      break;
    case 10:
      jj_consume_token(10);
                    pred = "<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>";
      break;
    default:
      jj_la1[16] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    return pred;
  }

  final public String subject(String context) throws ParseException {
    String subject = null;
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 14:
    case 15:
    case 16:
      subject = iri();
      break;
    case 17:
    case 30:
    case 47:
      subject = blank(context);
      break;
    default:
      jj_la1[17] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    return subject;
  }

  final public String predicate() throws ParseException {
    String predicate;
    predicate = iri();
    return predicate;
  }

  /**
   * Objects may be nested property lists, which emit their own quads first and return the node
   * that links them into the outer triple.
   */
  final public String object(String context) throws ParseException {
    String obj;
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 14:
    case 15:
    case 16:
      obj = iri();
      break;
    case 17:
    case 30:
    case 47:
      obj = blank(context);
      break;
    case 8:
    case 9:
    case 19:
    case 20:
    case 21:
    case 23:
    case 24:
    case 25:
    case 26:
      obj = literal();
      break;
    case 45:
      obj = blankNodePropertyList(context);
      break;
    default:
      jj_la1[18] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    return obj;
  }

  final public String literal() throws ParseException {
    String lit;
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 8:
    case 9:
      lit = BooleanLiteral();
      break;
    case 19:
    case 20:
    case 21:
      lit = NumericLiteral();
      break;
    case 23:
    case 24:
    case 25:
    case 26:
      lit = RDFLiteral();
      break;
    default:
      jj_la1[19] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    return lit;
  }

  /**
   * A collection returns its head node, so it can stand wherever a blank node can.
   */
  final public String blank(String context) throws ParseException {
    String blank;
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 17:
    case 30:
      blank = BlankNode();
      break;
    case 47:
      blank = collection(context);
      break;
    default:
      jj_la1[20] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    return blank;
  }

  /**
   * The fresh UUID node is created before the body is parsed because the nested
   * predicateObjectList emits quads with it as subject; the caller then uses it as the subject or
   * object.
   */
  final public String blankNodePropertyList(String context) throws ParseException {
    String node = "_:bn"+UUID.randomUUID().toString();

    jj_consume_token(45);
    predicateObjectList(context, node);
    jj_consume_token(46);
    return node;
  }

  /**
   * Builds an rdf:first/rdf:rest chain. Tracing ( a b c ): the head N1 gets first a; for b, N1
   * rest N2 and N2 first b; for c, N2 rest N3 and N3 first c; after kind 48, N3 rest nil. The
   * method returns N1. An empty collection emits no quads and returns an unlinked fresh node.
   */
  final public String collection(String context) throws ParseException {
    String obj;
    String node = "_:bn"+UUID.randomUUID().toString();
    String lastnode = node;
    Boolean first = true;

    jj_consume_token(47);
    label_4:
    while (true) {
      switch (jj_ntk==-1?jj_ntk():jj_ntk) {
      case 8:
      case 9:
      case 14:
      case 15:
      case 16:
      case 17:
      case 19:
      case 20:
      case 21:
      case 23:
      case 24:
      case 25:
      case 26:
      case 30:
      case 45:
      case 47:
        ;
        break;
      default:
        jj_la1[21] = jj_gen;
        break label_4;
      }
      obj = object(context);
      //create and save a new object

      try {
        // Each later item needs a new cell, linked from the previous cell by rdf:rest before its
        // own rdf:first is emitted.
        if (!first) {
          String prevnode = lastnode;
          lastnode = "_:bn"+UUID.randomUUID().toString();
          qh.processQuad(escapeUnicode(prevnode), "<http://www.w3.org/1999/02/22-rdf-syntax-ns#rest>", escapeUnicode(lastnode), escapeUnicode(context));
          qh.processQuad(escapeUnicode(lastnode), "<http://www.w3.org/1999/02/22-rdf-syntax-ns#first>", escapeUnicode(obj), escapeUnicode(context));
        } else {
          // first obj gets assigned to first node
          qh.processQuad(escapeUnicode(node), "<http://www.w3.org/1999/02/22-rdf-syntax-ns#first>", escapeUnicode(obj), escapeUnicode(context));
          lastnode = node;
        }

        first = false;
      } catch (RDFException e) {
        throw new ParseException(e.getMessage());
      }

    }
    jj_consume_token(48);
    try {
      // The nil terminator is written only when at least one item created a cell.
      if (!first) {
        //set rest object to nil
        qh.processQuad(escapeUnicode(lastnode), "<http://www.w3.org/1999/02/22-rdf-syntax-ns#rest>", "<http://www.w3.org/1999/02/22-rdf-syntax-ns#nil>", escapeUnicode(context));
      }
    } catch (RDFException e) {
      throw new ParseException(e.getMessage());
    }
    return node;
  }

  /**
   * The datatype comes from the token kind. Any image starting with 0x or 0X is reparsed as base
   * 16 and written in decimal: "0x1F" becomes "1F", then 31, so the result is "31" typed as
   * xsd:integer.
   */
  final public String NumericLiteral() throws ParseException {
    String lit;
    String type;
    Token t;
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 19:
      t = jj_consume_token(19);
                   type = "<http://www.w3.org/2001/XMLSchema#integer>";
      break;
    case 20:
      t = jj_consume_token(20);
                    type = "<http://www.w3.org/2001/XMLSchema#decimal>";
      break;
    case 21:
      t = jj_consume_token(21);
                   type = "<http://www.w3.org/2001/XMLSchema#double>";
      break;
    default:
      jj_la1[22] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
        lit = canonicalizeToEscaped(t.image);
        // Handle hex when INTEGER, convert into decimal representation
        if (lit.startsWith("0x") || lit.startsWith("0X")) {
          lit = lit.substring(2);
          BigInteger i = new BigInteger(lit, 16);
          lit = i.toString();
        }
        return "\"" + lit + "\""+ "^^" + type;
  }

  /**
   * Produces "lit", "lit" plus the tag token's image appended directly, or "lit"^^<type>. The
   * datatype IRI is resolved like any other iri(), so prefixed names work.
   */
  final public String RDFLiteral() throws ParseException {
    String lit;
    String type = null;
    Token langTag = null;
    lit = String();
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 18:
    case 49:
      switch (jj_ntk==-1?jj_ntk():jj_ntk) {
      case 18:
        langTag = jj_consume_token(18);
        break;
      case 49:
        jj_consume_token(49);
        type = iri();
        break;
      default:
        jj_la1[23] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      break;
    default:
      jj_la1[24] = jj_gen;
      ;
    }
    // Cannot have both a Language and a Type
    if ((langTag != null) && (type != null)) {
      throw new ParseException("Literal cannot specify both language and type: \"" + lit + langTag.image + "^^" + type + "\"");
    }
    String l = "\"" + lit + "\"";
    if (langTag != null) {
      l += langTag.image;
    }

    if (type != null) {
      l += "^^" + type;
    }
    return l;
  }

  final public String BooleanLiteral() throws ParseException {
    Token t;
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 8:
      t = jj_consume_token(8);
      break;
    case 9:
      t = jj_consume_token(9);
      break;
    default:
      jj_la1[25] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
        // Lowercasing makes the lexical form of the boolean the same whatever the case of the
        // source.
        return "\"" + t.image.toLowerCase() + "\""+ "^^" + "<http://www.w3.org/2001/XMLSchema#boolean>";
  }

  /**
   * Kinds 23 and 24 lose one character at each end and kinds 25 and 26 lose three. A 9-character
   * image of kind 25 keeps characters 3 to 5. Because the image is read from this.token, which is
   * the token just consumed, it is the same as t.
   */
  final public String String() throws ParseException {
    String str = null;
    Token t;
    int trimFront, trimBack;
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 23:
      t = jj_consume_token(23);
         trimFront = trimBack = 1;
      break;
    case 24:
      t = jj_consume_token(24);
          trimFront = trimBack = 1;
      break;
    case 25:
      t = jj_consume_token(25);
                  trimFront = trimBack = 3;
      break;
    case 26:
      t = jj_consume_token(26);
                   trimFront = trimBack = 3;
      break;
    default:
      jj_la1[26] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
          str = this.token.image.substring(trimFront);
          str = canonicalizeToEscaped(str.substring(0, str.length() - trimBack));
    return str;
  }

  /**
   * Only this method adds angle brackets. QuotedURI and PrefixedName return bare IRIs, which is
   * why directives store namespaces without brackets.
   */
  final public String iri() throws ParseException {
    String iri;
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 14:
      iri = QuotedURI(true);
      break;
    case 15:
    case 16:
      iri = PrefixedName();
      break;
    default:
      jj_la1[27] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    return "<"+iri+">";
  }

  /**
   * Splits at the first colon and removes backslash escapes from the local part, so "ex:a\.b"
   * gives prefix "ex" and local "a.b". An undeclared prefix fails the parse. The result is the
   * mapped namespace followed directly by the local part.
   */
  final public String PrefixedName() throws ParseException {
    Token t;
    String prefix;
    String baseURI;
    String localtoken;
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 15:
      t = jj_consume_token(15);
      break;
    case 16:
      t = jj_consume_token(16);
      break;
    default:
      jj_la1[28] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    int index = t.image.indexOf(":");
    prefix = t.image.substring(0, index);
    localtoken = t.image.substring(index + 1);
    prefix = canonicalizeToEscaped(prefix);
    // PN_LOCAL_ESC: a backslash escapes the next character and is not part of the IRI
    localtoken = canonicalizeToEscaped(localtoken.replaceAll("\\\\(.)", "$1"));
    if (nspMap.containsKey(prefix) == false) {
      throw new ParseException("Unknown namespace prefix '" + prefix + "'");
    }
    baseURI = nspMap.get(prefix);

        return baseURI+localtoken;
  }

  /**
   * Labeled nodes are lowercased, so labels that differ only in case name the same node. Kind 30
   * gets a new UUID label on every occurrence, so two anonymous nodes are never merged.
   */
  final public String BlankNode() throws ParseException {
    Token t = null;
    String str;
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 17:
      t = jj_consume_token(17);
      break;
    case 30:
      jj_consume_token(30);
      break;
    default:
      jj_la1[29] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    if (t != null) {
      str = t.image.toLowerCase();
    } else {
      str = "_:bn"+UUID.randomUUID().toString(); }
    return str;
  }

  /**
   * Drops the first and last character of the image. fqURI chooses whether to resolve against the
   * base; base directives pass false because setBaseURI resolves the value itself.
   */
  final public String QuotedURI(boolean fqURI) throws ParseException {
    Token t;
    String uri;
    t = jj_consume_token(14);
                    uri = canonicalizeToEscaped(t.image.substring(1, t.image.length()-1));
                    if (fqURI) {
                        uri = expandURIwBase(uri);
                    }
                    return uri;
  }

  // Expected-token bitmasks per choice point, used for error reporting
  private final int[] jj_la1 = new int[30];
  /**
   * Bit j of entry i marks token kind j as valid at choice point i; jj_la1_1 holds the same for
   * kinds 32 and up.
   */
  static private int[] jj_la1_0;
  static private int[] jj_la1_1;
  static {
      jj_la1_init_0();
      jj_la1_init_1();
   }
   private static void jj_la1_init_0() {
      jj_la1_0 = new int[] {0x4003f8c0,0x4003f8c0,0x4003e000,0x1c400,0x1c400,0x0,0x4003c000,0x4003c000,0x0,0x4003c000,0x18c0,0x1c400,0x4003c000,0x0,0x1c400,0x0,0x1c400,0x4003c000,0x47bbc300,0x7b80300,0x40020000,0x47bbc300,0x380000,0x40000,0x40000,0x300,0x7800000,0x1c000,0x18000,0x40020000,};
   }
   private static void jj_la1_init_1() {
      jj_la1_1 = new int[] {0xa200,0xa200,0xa200,0x200,0x0,0xa000,0xa000,0xa000,0x100,0x0,0x0,0x0,0xa000,0x800,0x0,0x1000,0x0,0x8000,0xa000,0x0,0x8000,0xa000,0x0,0x20000,0x20000,0x0,0x0,0x0,0x0,0x0,};
   }

  /**
   * Delegates with a null encoding, which leaves the choice of charset to SimpleCharStream.
   */
  public TtlParser(InputStream stream) {
     this(stream, null);
  }
  public TtlParser(InputStream stream, String encoding) {
    // An unsupported encoding name becomes an unchecked RuntimeException, so the constructor
    // declares no checked exception.
    try { jj_input_stream = new SimpleCharStream(stream, encoding, 1, 1); } catch(UnsupportedEncodingException e) { throw new RuntimeException(e); }
    token_source = new TtlParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    // Starting every entry at -1 means no choice point matches generation 0, so nothing is
    // reported as expected before parsing begins.
    for (int i = 0; i < 30; i++) jj_la1[i] = -1;
  }

  public void ReInit(InputStream stream) {
     ReInit(stream, null);
  }
  /**
   * Clears all lookahead and error-tracking state, so one parser instance can be reused across
   * inputs; parse() relies on this.
   */
  public void ReInit(InputStream stream, String encoding) {
    try { jj_input_stream.ReInit(stream, encoding, 1, 1); } catch(UnsupportedEncodingException e) { throw new RuntimeException(e); }
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 30; i++) jj_la1[i] = -1;
  }

  /**
   * getParser builds the instance through this constructor, and parse() later supplies the real
   * input through ReInit.
   */
  public TtlParser(Reader stream) {
    jj_input_stream = new SimpleCharStream(stream, 1, 1);
    token_source = new TtlParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 30; i++) jj_la1[i] = -1;
  }

  public void ReInit(Reader stream) {
    jj_input_stream.ReInit(stream, 1, 1);
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 30; i++) jj_la1[i] = -1;
  }

  public TtlParser(TtlParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 30; i++) jj_la1[i] = -1;
  }

  public void ReInit(TtlParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 30; i++) jj_la1[i] = -1;
  }

  /**
   * On a match it advances, clears the peek cache and bumps jj_gen, which retires earlier
   * choice-point records. On a mismatch it restores the previous token, so the failing token is
   * not consumed, and records the wanted kind for the error report.
   */
  final private Token jj_consume_token(int kind) throws ParseException {
    Token oldToken;
    // Reuses a token already fetched by a peek, and asks the token manager only when none is
    // buffered.
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    if (token.kind == kind) {
      jj_gen++;
      return token;
    }
    token = oldToken;
    jj_kind = kind;
    throw generateParseException();
  }

  /**
   * Advances without checking the kind, but still invalidates the peek cache and bumps the
   * generation like a successful consume.
   */
  final public Token getNextToken() {
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    jj_gen++;
    return token;
  }

  /**
   * Index 0 returns the current token; larger indexes look ahead, fetching and linking tokens as
   * needed without moving the cursor.
   */
  final public Token getToken(int index) {
    Token t = token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  /**
   * Peeks at the next token's kind and caches it in jj_ntk. The -1 checks at each switch call this
   * only when no peek is cached, and the fetched token is linked into the list so the next consume
   * reuses it.
   */
  final private int jj_ntk() {
    if ((jj_nt=token.next) == null)
      return (jj_ntk = (token.next=token_source.getNextToken()).kind);
    else
      return (jj_ntk = jj_nt.kind);
  }

  private List<int[]> jj_expentries = new ArrayList<int[]>();
  private int[] jj_expentry;
  private int jj_kind = -1;

  /**
   * Merges the kind a failed consume wanted with every kind accepted at choice points that failed
   * since the last consume, because only those entries equal jj_gen. Each expected kind becomes
   * its own one-element sequence. The array of 50 covers kinds 0 to 49.
   */
  public ParseException generateParseException() {
    jj_expentries.clear();
    boolean[] la1tokens = new boolean[50];
    if (jj_kind >= 0) {
      la1tokens[jj_kind] = true;
      jj_kind = -1;
    }
    for (int i = 0; i < 30; i++) {
      if (jj_la1[i] == jj_gen) {
        for (int j = 0; j < 32; j++) {
          if ((jj_la1_0[i] & (1<<j)) != 0) {
            la1tokens[j] = true;
          }
          if ((jj_la1_1[i] & (1<<j)) != 0) {
            la1tokens[32+j] = true;
          }
        }
      }
    }
    for (int i = 0; i < 50; i++) {
      if (la1tokens[i]) {
        jj_expentry = new int[1];
        jj_expentry[0] = i;
        jj_expentries.add(jj_expentry);
      }
    }
    int[][] exptokseq = new int[jj_expentries.size()][];
    for (int i = 0; i < jj_expentries.size(); i++) {
      exptokseq[i] = jj_expentries.get(i);
    }
    return new ParseException(token, exptokseq, tokenImage);
  }

  /**
   * Tracing is a no-op here; both methods exist only as callable entry points.
   */
  final public void enable_tracing() {
  }

  final public void disable_tracing() {
  }

}
