/*
 * Shared constants covering several areas. These include namespace and vocabulary URIs for RDF,
 * RDFS, XSD, OWL, Dublin Core, GeoSPARQL and property-graph terms, plus the suffixes and names of
 * storage and view columns. There are also SQL fragments such as IN-lists, format masks and
 * function names, along with column length limits and table name prefixes. As interface fields,
 * all are implicitly public, static and final, and an implementing class can use the names
 * unqualified. Several values are built by concatenation from earlier namespace constants, so they
 * must stay after the constants they use.
 */
package oracle.spatial.rdf.server;

public interface RDFConstants {

  // Namespace declarations
  public static final String rdfnsp = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
  /**
   * Each namespace ends in '#' or '/', so a local name is appended directly, e.g. rdfsnsp +
   * "domain" gives rdfs_domain.
   */
  public static final String rdfsnsp = "http://www.w3.org/2000/01/rdf-schema#";
  public static final String xsdnsp = "http://www.w3.org/2001/XMLSchema#";
  public static final String owlnsp = "http://www.w3.org/2002/07/owl#";
  public static final String dcnsp = "http://purl.org/dc/elements/1.1/";
  public static final String dctermsnsp = "http://purl.org/dc/terms/";
  public static final String orardfnsp = "http://xmlns.oracle.com/rdf/";
  public static final String oraextf = "http://xmlns.oracle.com/rdf/extensions/";
  public static final String oraexta = "http://xmlns.oracle.com/rdf/aggExtensions/";
  public static final String oramnsp = "http://xmlns.oracle.com/models/";
  public static final String oravmnsp = "http://xmlns.oracle.com/virtual_models/";
  public static final String orardbmnsp = "http://xmlns.oracle.com/rdb_models/";
  public static final String orapgnsp = "http://xmlns.oracle.com/pg/";

  public static final String pgndnsp = "http://xmlns.oracle.com/pg/vertex/";
  public static final String pgednsp = "http://xmlns.oracle.com/pg/edge/";
  public static final String pglbnsp = "http://xmlns.oracle.com/pg/label/";
  /**
   * Not a URI: "_:" is the blank-node label prefix of N-Triples and Turtle syntax.
   */
  public static final String orabnnsp = "_:";
  public static final String pgndknsp = "http://xmlns.oracle.com/pg/property/vertex/";
  public static final String pgedknsp = "http://xmlns.oracle.com/pg/property/edge/";
  
  // geosparql namespaces
  public static final String orageonsp = "http://xmlns.oracle.com/rdf/geo/";
  
  public static final String     ORA_JENA_NS = "http://oracle.com/semtech#";
  /**
   * Its value is just its own name, not a namespace URI.
   */
  public static final String     ORACLE_SEM_OPT_NS = "ORACLE_SEM_OPT_NS";
  /**
   * Same string as rdf_type, built from rdfnsp instead of written out.
   */
  public static final String RDF_TYPE = rdfnsp + "type";
  public static final String OGC_SF_NS = "http://www.opengis.net/ont/sf#";
  public static final String OGC_GML_NS = "http://www.opengis.net/ont/gml#";
  public static final String OGC_GEOSPARQL_NS = "http://www.opengis.net/ont/geosparql#";
  public static final String OGC_GML_31_TYPE = OGC_GEOSPARQL_NS + "gmlLiteral";
  public static final String OGC_WKT_TYPE = OGC_GEOSPARQL_NS + "wktLiteral";
  public static final String OGC_GEOJSON_TYPE = OGC_GEOSPARQL_NS + "geoJSONLiteral";
  public static final String OGC_KML_TYPE = OGC_GEOSPARQL_NS + "kmlLiteral";
  /**
   * The ORA_ GML and WKT types live under orageonsp, as do the unit and SRID namespaces below.
   */
  public static final String ORA_GML_31_TYPE = orageonsp + "GML31Literal";
  public static final String ORA_WKT_TYPE = orageonsp + "WKTLiteral";
  public static final String ORA_UOM_NSP = orageonsp + "uom/";
  public static final String QUDT_UNIT_NS = "http://qudt.org/vocab/unit/";
  public static final String ORAGEO_SRID_NS = orageonsp + "srid/";
  /**
   * Ends in a slash, unlike EPSG_DEFAULT_SRID_URI, which is a complete URI on its own.
   */
  public static final String EPSG_SRID_NS =
    "http://www.opengis.net/def/crs/EPSG/0/";
  public static final String EPSG_DEFAULT_SRID_URI = 
    "http://www.opengis.net/def/crs/OGC/1.3/CRS84";
  
  // these are datatypes from xsd
  public static final String xsdDecimal = "http://www.w3.org/2001/XMLSchema#decimal";
  /**
   * Written out in full rather than built from xsdnsp; xsdDecimal and xsd_decimal hold the same
   * string.
   */
  public static final String xsdDouble = "http://www.w3.org/2001/XMLSchema#double";
  public static final String xsdInteger = "http://www.w3.org/2001/XMLSchema#integer";
  public static final String xsdFloat = "http://www.w3.org/2001/XMLSchema#float";
  public static final String xsdInt = "http://www.w3.org/2001/XMLSchema#int";
  public static final String xsdNonPositiveInteger = "http://www.w3.org/2001/XMLSchema#nonPositiveInteger";
  public static final String xsdNegativeInteger = "http://www.w3.org/2001/XMLSchema#negativeInteger";
  public static final String xsdLong = "http://www.w3.org/2001/XMLSchema#long";
  public static final String xsdShort = "http://www.w3.org/2001/XMLSchema#short";
  public static final String xsdByte = "http://www.w3.org/2001/XMLSchema#byte";
  public static final String xsdNonNegativeInteger = "http://www.w3.org/2001/XMLSchema#nonNegativeInteger";
  public static final String xsdUnsignedLong = "http://www.w3.org/2001/XMLSchema#unsignedLong";
  public static final String xsdUnsignedInt = "http://www.w3.org/2001/XMLSchema#unsignedInt";
  public static final String xsdUnsignedShort = "http://www.w3.org/2001/XMLSchema#unsignedShort";
  public static final String xsdUnsignedByte = "http://www.w3.org/2001/XMLSchema#unsignedByte";
  public static final String xsdPositiveInteger = "http://www.w3.org/2001/XMLSchema#positiveInteger";
  public static final String xsdBoolean = "http://www.w3.org/2001/XMLSchema#boolean";
  public static final String xsdString = "http://www.w3.org/2001/XMLSchema#string";
  public static final String xsdDate = "http://www.w3.org/2001/XMLSchema#date";
  public static final String xsdTime = "http://www.w3.org/2001/XMLSchema#time";
  public static final String xsdDateTime = "http://www.w3.org/2001/XMLSchema#dateTime";
  // RDF schema supported Classes
  public static final String rdf_Statement = "http://www.w3.org/1999/02/22-rdf-syntax-ns#Statement";

  // RDF schema supported Properties
  public static final String rdf_subject = "http://www.w3.org/1999/02/22-rdf-syntax-ns#subject";
  public static final String rdf_predicate = "http://www.w3.org/1999/02/22-rdf-syntax-ns#predicate";
  public static final String rdf_object = "http://www.w3.org/1999/02/22-rdf-syntax-ns#object";
  public static final String rdf_Property = "http://www.w3.org/1999/02/22-rdf-syntax-ns#Property";
  public static final String rdf_type = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
  /**
   * A regular expression, not a URI: after the rdf namespace it expects an underscore and digits,
   * the shape of container membership properties such as rdf:_1.
   */
  public static final String rdf_liN_regexp = "http://www.w3.org/1999/02/22-rdf-syntax-ns#_[0-9]*";

  /**
   * The RDFS class to which those membership properties belong.
   */
  public static final String rdfs_CMP = rdfsnsp
      + "ContainerMembershipProperty";
  public static final String rdfs_domain = rdfsnsp + "domain";
  public static final String rdfs_range = rdfsnsp + "range";
  public static final String rdfs_Resource = rdfsnsp + "Resource";
  public static final String xsd_decimal = xsdnsp + "decimal";

  // PG objects
  public static final String pgkey  = "http://xmlns.oracle.com/pg/property/";
  /**
   * These keys extend the vertex and edge property namespaces: pgndlk equals pgndknsp + "label"
   * and pgedik equals pgedknsp + "id".
   */
  public static final String pgndlk = "http://xmlns.oracle.com/pg/property/vertex/label";
  public static final String pgndik = "http://xmlns.oracle.com/pg/property/vertex/id";
  public static final String pgedlk = "http://xmlns.oracle.com/pg/property/edge/label";
  public static final String pgedik = "http://xmlns.oracle.com/pg/property/edge/id";

  // Internal storage column suffixes.

  public static final String prefix_Suffix = "$_PREFIX";
  /**
   * Each suffix begins with '$' and is joined to a base column name, e.g. X with valTypeSuffix
   * gives X$RDFVTYP.
   */
  public static final String suffix_Suffix = "$_SUFFIX";
  public static final String valTypeSuffix = "$RDFVTYP";
  public static final String longLitSuffix = "$RDFCLOB";
  public static final String litTypeSuffix = "$RDFLTYP";
  public static final String litLangSuffix = "$RDFLANG";
  public static final String valueIdSuffix = "$RDFVID";
  public static final String ordNumSuffix = "$RDFONUM";
  public static final String ordDateSuffix = "$RDFODATE";
  public static final String ordTypeSuffix = "$RDFOTYP";
  public static final String termSuffix = "$RDFTERM";
  public static final String srtSuffix = "$SRT";

  public static final String clTermSuffix = "$RDFCLBT";
  public static final String pgValueSuffix = "";
  public static final String pgRowNum = "PG$ROWNUM";

  // View column names
  public static final String v_vname = "VALUE_NAME";
  /**
   * Whole view column names matching the storage suffixes above, e.g. VALUE_TYPE for $RDFVTYP;
   * v_vname has no suffix counterpart.
   */
  public static final String v_prefix_Suffix = "VNAME_PREFIX";
  public static final String v_suffix_Suffix = "VNAME_SUFFIX";
  public static final String v_valTypeSuffix = "VALUE_TYPE";
  public static final String v_longLitSuffix = "LONG_VALUE";
  public static final String v_litTypeSuffix = "LITERAL_TYPE";
  public static final String v_litLangSuffix = "LANGUAGE_TYPE";
  public static final String v_valueIdSuffix = "VALUE_ID";
  public static final String v_ordNumSuffix = "ORDER_NUM";
  public static final String v_ordDateSuffix = "ORDER_DATE";
  public static final String v_ordTypeSuffix = "ORDER_TYPE";
  public static final String v_termSuffix = "RDFTERM";
  /**
   * Unlike the names around them, these three are short suffixes, one each for subject, predicate
   * and object.
   */
  public static final String v_subjSuffix = "_S";
  public static final String v_predSuffix = "_P";
  public static final String v_objSuffix = "_O";
  public static final String v_rawNumber = "RAW_NUMBER";

  // Common strings defined.
  public static final String valTypeCodeURI = "URI";
  /**
   * Three-letter value type codes; the lists below also accept shorter variants such as UR and BL.
   */
  public static final String valTypeCodeLit = "LIT";
  public static final String valTypeCodeBlankNode = "BLN";
  /**
   * Parenthesised SQL IN-lists, ready for text such as "VALUE_TYPE IN " + URI_TYPES. ALL_LIT_TYPES
   * holds every code of the plain and typed lists plus PL@, PLL@ and CPLL@.
   */
  public static final String PLAIN_LIT_TYPES = "('PL','PLL','LIT','CPLL')";
  public static final String TYPED_LIT_TYPES = "('TL','TLL','CTLL')";
  public static final String ALL_LIT_TYPES = "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')";
  public static final String URI_TYPES = "('UR','URI')";
  public static final String BLN_TYPES = "('BL','BLN','BN')";

  // VDOL column names
  public static final String VDOL_VID_IDX = "C_PK_VID";
  public static final String GID_COL = "G_ID";
  public static final String MID_COL = "MODEL_ID";
  public static final String SID_COL = "START_NODE_ID";
  public static final String PID_COL = "P_VALUE_ID";
  public static final String CID_COL = "CANON_END_NODE_ID";
  public static final String OID_COL = "END_NODE_ID";

  /**
   * Qualified with the MDSYS schema, so they resolve regardless of the current schema.
   */
  public static final String VNAME_VC_FUNC = "MDSYS.SDO_RDF.VNAME";
  public static final String VTYPE_VC_FUNC = "MDSYS.SDO_RDF.VTYPE";
  public static final String VNPFX_VC_FUNC = "MDSYS.SDO_RDF.VNPFX";
  public static final String VNSFX_VC_FUNC = "MDSYS.SDO_RDF.VNSFX";
  public static final String LTYPE_VC_FUNC = "MDSYS.SDO_RDF.LTYPE";
  public static final String LATAG_VC_FUNC = "MDSYS.SDO_RDF.LATAG";

  /**
   * Quotes are doubled for SQL, so the database reads NLS_Numeric_Characters='.,': '.' is the
   * decimal mark and ',' the group separator, whatever the session settings are.
   */
  public static final String NLS_NUM_CHAR_ARG = "'NLS_Numeric_Characters=''.,'''";
  /**
   * 'TM9' is the text-minimum number format, which gives the shortest decimal text.
   */
  public static final String DEFAULT_NUM_FMT = "'TM9'";
  /**
   * The escaped double quotes make T appear literally; S signs the year, FF9 gives nine
   * fractional-second digits and TZH:TZM the offset.
   */
  public static final String DATETIME_FMT = "'SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM'";
  /**
   * Same signed year and offset parts, without a time of day.
   */
  public static final String DATE_FMT = "'SYYYY-MM-DDTZH:TZM'";
  /**
   * 'Z' is the UTC designator, quoted as a SQL literal.
   */
  public static final String DEFAULT_TZ = "'Z'";

  /**
   * A null of CLOB type, for places where a CLOB expression is needed but there is no value.
   */
  public static final String NULL_CLOB = "TO_CLOB(NULL)";

  /**
   * Package-qualified function names, without a schema prefix.
   */
  public static final String RDFT_VC_FUNC = "sem_apis.compose_rdf_term";
  public static final String NUMBER_FUNC = "sem_apis.getV$NumericVal";

  // Network storage form definitions
  public static final String NETWORK_STORAGE_FORM_ESC = "ESC";
  /**
   * ESC and UNESC are the two network storage form codes.
   */
  public static final String NETWORK_STORAGE_FORM_UNESC = "UNESC";

  /**
   * 32767 and 4000 are the VARCHAR2 byte limits under extended and standard MAX_STRING_SIZE.
   */
  public static final int DB_EXTENDED_VC_LEN = 32767;
  public static final int DB_STANDARD_VC_LEN = 4000;

  /**
   * Table name prefixes; each ends in an underscore, ready for the rest of the name.
   */
  public static final String SVP_TABLE_PFX = "RDF_XT$SVP_";
  public static final String MVP_TABLE_PFX = "RDF_XT$MVP_";
  public static final String PCN_TABLE_PFX = "RDF_XT$PCN_";

  // Exposed SPM Building Block Restriction Properties
  public static final String SPM_SEPARATOR = "+";

  // Model type of RDF views
  public static final String RDF_VIEW_MODEL_TYPE = "D";

  // Generate order by pfx expr variable names
  public static final String GEN_ORDER_BY_EXPR_VAR_PFX = "A$";
}
