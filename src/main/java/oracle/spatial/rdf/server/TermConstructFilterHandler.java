/*
 * Turns SPARQL term-constructor, TIMEZONE/TZ and UUID/STRUUID calls into Oracle SQL expression
 * text. For most functions genSQL picks one of three forms from the context flags. The first is a
 * CLOB-capable sem_apis call that takes the argument's column parts separately. The second is a
 * VARCHAR mdsys.sdo_rdf call that takes a term built by QueryUtils.buildOptTerm. The third is an
 * inline CASE expression that checks the argument's type columns and then composes the term.
 * Across the CASE forms, index 0 of an argument array is used as the value, 1 as the term type
 * code, 4 as the datatype and 5 as the language.
 */
package oracle.spatial.rdf.server;

import java.util.List;

public class TermConstructFilterHandler implements FilterFuncHandler {
  /**
   * Option key read with QueryUtils.extractPlainOption, only by the URI/IRI branch.
   */
  public static final String BASE_URI = "BASE_URI";

  public static final String URI_FUNC = "URI"; // URI and IRI are handled the same way
  public static final String IRI_FUNC = "IRI"; // URI and IRI are handled the same way
  public static final String BNODE_FUNC = "BNODE";
  public static final String STRLANG_FUNC = "STRLANG";
  public static final String STRDT_FUNC = "STRDT";

  public static final String TIMEZONE_FUNC = "TIMEZONE";
  public static final String TZ_FUNC = "TZ";
  public static final String UUID_FUNC = "UUID";
  public static final String STRUUID_FUNC = "STRUUID";

  /**
   * Used only when ctx.clobExpSupport is set; that form takes priority over the VARCHAR form even
   * if rdftStrExp is also set.
   */
  public static final String URI_OP = "sem_apis.sparql_uri";
  public static final String BNODE_OP = "sem_apis.sparql_bnode";
  public static final String STRLANG_OP = "sem_apis.sparql_strlang";
  public static final String STRDT_OP = "sem_apis.sparql_strdt";

  public static final String TIMEZONE_OP = "sem_apis.sparql_timezone";
  public static final String UUID_OP = "sem_apis.sparql_uuid";
  public static final String STRUUID_OP = "sem_apis.sparql_struuid";
  
  // VARCHAR functions, used when CLOB expressions are not supported
  public static final String URI_VC_OP = "mdsys.sdo_rdf.sparql_uri";
  public static final String BNODE_VC_OP = "mdsys.sdo_rdf.sparql_bnode";
  public static final String STRLANG_VC_OP = "mdsys.sdo_rdf.sparql_strlang";
  public static final String STRDT_VC_OP = "mdsys.sdo_rdf.sparql_strdt";

  /**
   * Applied in the inline URI form, and only when the base URI option is non-empty.
   */
  public static final String EXPAND_URI = "sdo_rdf.expand_uri_w_base";

  /**
   * Flags read on every genSQL call: useExactForExpr, clobExpSupport, rdftStrExp and noRdftStrExp.
   */
  private SQLGenContext ctx;
  public TermConstructFilterHandler(SQLGenContext context) {
    this.ctx = context;
  }

  // list elements are String[] holding the SQL parts of each argument
  @Override
  public String genSQL(List<String[]> list, String funcName, String options) throws RDFException {
    // The function branches are independent ifs, not else-ifs. A name matching none of them
    // returns this empty string.
    String sql = "";

    // Exact composition sends canonArg "0"; otherwise the canonical composer is used with "1".
    // Only the STRLANG and STRDT VARCHAR calls pass canonArg.
    String newFunc = "sem_apis.compose_rdf_term";
    String canonArg = "0";
    if (! ctx.useExactForExpr) {
      newFunc = "sem_apis.compose_canon_term";
      canonArg = "1";
    }

    int isNested = 0;
    // Plain substring test, so the flag can appear anywhere in options. A nested input selects the
    // VARCHAR form unless ctx.noRdftStrExp is set.
    if (options.contains("NESTED_INPUT=TRUE")) {
      isNested = 1;
    }

    if (funcName.equals(IRI_FUNC) || funcName.equals(URI_FUNC)) {
      String baseUri = QueryUtils.extractPlainOption(options, BASE_URI);
      if (baseUri == null)
        baseUri = "";
      // Doubles quotes so the value can sit inside a SQL string literal; for example a'b is
      // emitted as 'a''b'.
      baseUri = baseUri.replace("'", "''");

      if (ctx.clobExpSupport) {
        sql = URI_OP + "(" + list.get(0)[1] + "," + list.get(0)[2] + "," + list.get(0)[3] + ","
               + list.get(0)[4] + "," + list.get(0)[5] + ", '" + baseUri + "'" +
               QueryUtils.getMaxVcLenArg(ctx) + ")";
      }
      else if (ctx.rdftStrExp || (isNested == 1 && ! ctx.noRdftStrExp)) {
        String value = QueryUtils.buildOptTerm(list.get(0));
        sql = URI_VC_OP + "(" + value + ",'" + baseUri + "'" + 
               QueryUtils.getMaxVcLenArg(ctx) +  ")";
      }
      else {
        // The CASE yields a URI only for a plain or typed literal or a URI whose datatype is
        // missing or xsd:string and that has no language. Any other argument gives NULL.
        String baseUri2 = list.get(0)[0];
        if (baseUri.length() > 0) {
          baseUri2 = EXPAND_URI + "('" + baseUri + "'," + baseUri2 + ")";
        }
        sql = "\n(CASE WHEN ((" + list.get(0)[1] + " IN " + "('PL','PLL','LIT','CPLL')" +
                          "\nOR " + list.get(0)[1] + " IN " + "('TL','TLL','CTLL')" + 
                          "\nOR " + list.get(0)[1] + " IN " + "('UR','URI')" + 
                          ")\nAND NVL(" + list.get(0)[4] + ",'" + "http://www.w3.org/2001/XMLSchema#string" +
                          "') = '" + "http://www.w3.org/2001/XMLSchema#string" +
                          "'\nAND " + list.get(0)[5] + " IS NULL)" +
                          "\nTHEN " + newFunc + "(" + baseUri2 +
                          ",'URI'," + list.get(0)[4] +
                          "," + list.get(0)[5] +
                          ")\nELSE NULL END)";
      }
    }
    if (funcName.equals(BNODE_FUNC)) {
      if (ctx.clobExpSupport) {
        String bnodeFunc = "sem_apis.sparql_bnode";
        // With an argument the generate flag is 0; without one it is 1 and the five parts are
        // NULL. The no-argument call adds no max-length argument.
        if (list.size() > 0) {
          sql = bnodeFunc + "(" + list.get(0)[1] + "," + list.get(0)[2] + "," + list.get(0)[3] + ","
                 + list.get(0)[4] + "," + list.get(0)[5] + ", 0" +
                 QueryUtils.getMaxVcLenArg(ctx) + ")";
        }
        else {
          sql = bnodeFunc + "(NULL,NULL,NULL,NULL,NULL,1)";
        }

      }
      else if (ctx.rdftStrExp || (isNested == 1 && ! ctx.noRdftStrExp)) {
        // As in the CLOB form, gen is 1 only when there is no argument, and the value is then
        // NULL.
        String value = "NULL";
        String gen = "1";
        if (list.size() > 0) {
          value = QueryUtils.buildOptTerm(list.get(0));
          gen = "0";
        }
        sql = BNODE_VC_OP + "(" + value + "," + gen +
               QueryUtils.getMaxVcLenArg(ctx) + ")";
      }
      else {
        if (list.size() > 0) {
          // label derived from a hash of the argument value
          String inValue = "'_:bn' || "+ QueryUtils.buildSafeToChar("SYS_OP_COMBINED_HASH(" + list.get(0)[0] + ")");
          // Unlike the URI branch, URI-typed arguments are not accepted here and yield NULL.
          sql = "\n(CASE WHEN ((" + list.get(0)[1] + " IN " + "('PL','PLL','LIT','CPLL')" +
              "\nOR " + list.get(0)[1] + " IN " + "('TL','TLL','CTLL')" +
              ")\nAND NVL(" + list.get(0)[4] + ",'" + "http://www.w3.org/2001/XMLSchema#string" +
                "') = '" + "http://www.w3.org/2001/XMLSchema#string" +
              "'\nAND " + list.get(0)[5] + " IS NULL)" +
             "\nTHEN " + newFunc + "(" + inValue + ",'BLN','','')\nELSE NULL END)";
        }
        else {
          // With no argument, the label comes from sys_guid, so each evaluation gets a new
          // lowercase hex label.
          String inValue = "'_:bn' || lower(rawtohex(sys_guid()))";
          sql = newFunc + "(" + inValue + ",'BLN','','')";
        }
      }
    }
    if (funcName.equals(STRLANG_FUNC)) {
      if (ctx.clobExpSupport) {
        // Passes parts 1 to 6 of the lexical argument and parts 1 to 5 of the language argument.
        sql = STRLANG_OP + "(" + list.get(0)[1] + "," + list.get(0)[2] + "," + list.get(0)[3] + ","
               + list.get(0)[4] + "," + list.get(0)[5] + "," + list.get(0)[6] + "," +
               list.get(1)[1] + "," + list.get(1)[2] + "," + list.get(1)[3] + ","
               + list.get(1)[4] + "," + list.get(1)[5] +
               QueryUtils.getMaxVcLenArg(ctx) + ")";
      }
      else if (ctx.rdftStrExp || (isNested == 1 && ! ctx.noRdftStrExp)) {
        String value = QueryUtils.buildOptTerm(list.get(0));
        String langAsString = QueryUtils.buildOptTerm(list.get(1));
        sql = STRLANG_VC_OP + "(" + value + "," + langAsString + "," + canonArg +
               QueryUtils.getMaxVcLenArg(ctx) + ")";
      }
      else {
        // Both arguments must be plain literals with no datatype and no language. The second
        // argument's value becomes the language tag.
        sql = "\n(CASE WHEN ((" + list.get(0)[1] + " IN " + "('PL','PLL','LIT','CPLL')" + 
              " AND " + list.get(1)[1] + " IN " + "('PL','PLL','LIT','CPLL')" +
              ")\nAND (" + list.get(0)[4] + " IS NULL AND " + list.get(1)[4] + " IS NULL)" +
              "\nAND (" + list.get(0)[5] + " IS NULL AND " + list.get(1)[5] + " IS NULL)" +
              ")" +
              "\nTHEN " + newFunc + "(" + list.get(0)[0] +
              ",'LIT'," + list.get(0)[4] + "," + list.get(1)[0] + ")\nELSE NULL END)";
      }
    }
    if (funcName.equals(STRDT_FUNC)) {
      if (ctx.clobExpSupport) {
        sql = STRDT_OP + "(" + list.get(0)[1] + "," + list.get(0)[2] + "," + list.get(0)[3] + ","
               + list.get(0)[4] + "," + list.get(0)[5] + "," + list.get(0)[6] + "," +
               list.get(1)[1] + "," + list.get(1)[2] + "," +
               list.get(1)[3] +
               QueryUtils.getMaxVcLenArg(ctx) + ")";
      }
      else if (ctx.rdftStrExp || (isNested == 1 && ! ctx.noRdftStrExp)) {
        String value = QueryUtils.buildOptTerm(list.get(0));
        String typeAsString = QueryUtils.buildOptTerm(list.get(1));
        sql = STRDT_VC_OP + "(" + value + "," + typeAsString + "," + canonArg +
               QueryUtils.getMaxVcLenArg(ctx) + ")";
      }
      else {
        // The first argument must be a plain literal with no datatype or language, and the second
        // must be a URI, whose value becomes the datatype.
        sql = "\n(CASE WHEN ((" + list.get(0)[1] + " IN  " + "('PL','PLL','LIT','CPLL')" + 
              " AND " + list.get(1)[1] + " IN " + "('UR','URI')" +
              ")\nAND (" + list.get(0)[4] + " IS NULL)\nAND (" + list.get(0)[5] + " IS NULL)" +
              ")" +
              "\nTHEN " + newFunc + "(" + list.get(0)[0] +
              ",'LIT'," + list.get(1)[0] + "," + list.get(0)[5] +
              ")\nELSE NULL END)";
      }
    }

    if (funcName.equals(TIMEZONE_FUNC) || funcName.equals(TZ_FUNC)) {
      // TIMEZONE returns an xsd:dayTimeDuration, TZ returns the zone as a plain string
      int isTimeZone = 0;
      if (funcName.equals(TIMEZONE_FUNC))
        isTimeZone = 1;

      // isTimeZone is passed as 1 for TIMEZONE and 0 for TZ.
      if (ctx.clobExpSupport) {
        sql = TIMEZONE_OP + "(" + list.get(0)[1] + "," + list.get(0)[2] + "," + list.get(0)[3] + ","
               + list.get(0)[4] + "," + list.get(0)[5] + "," + isTimeZone +
               QueryUtils.getMaxVcLenArg(ctx) + ")";
      }
      else {
        // value ends with 'Z' or with a +hh:mm / -hh:mm offset
        String valid = "((SUBSTR(" + list.get(0)[0] + ",-1,1) = 'Z') OR ((SUBSTR(" + list.get(0)[0] +
                       ",-6,1) IN ('+','-')) AND (SUBSTR(" + list.get(0)[0] + ",-3,1) = ':')))";
        // The offsets below read the end of the rendered timestamp. -6 is the sign, -5 is two hour
        // digits and -2 is two minute digits. For a value ending +05:30, two is 5 and three is 30.
        String tzExp = "TO_CHAR(TO_TIMESTAMP_TZ(" + list.get(0)[0] + 
              ",'SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM'))";
        String two = "TO_NUMBER(SUBSTR(" + tzExp + ",-5,2),'99')";
        String three = "TO_NUMBER(SUBSTR(" + tzExp + ",-2,2),'99')";
        String tzTerm = "SUBSTR(" + tzExp + ",-6,1)";
        // Accepts hours from -12 to 14 and minutes below 60. Outside that range the result is
        // invalidTerm.
        String tzOffset1 = "(-12<=" + two + " AND " + two + "<= 14 AND " + three + "< 60)";

        String invalidTerm;
        String zeroTerm;
        String offsetTerm;
        if (isTimeZone == 1) {
          invalidTerm = "NULL";
          zeroTerm = newFunc + "('PT0S','LIT','" + "http://www.w3.org/2001/XMLSchema#" + "dayTimeDuration','')";
          // REPLACE drops a plus sign but keeps a minus. An offset of -05:30 gives a minus sign,
          // PT, the hour value and H, and then 30M. TO_CHAR with '099' and SUBSTR of the last two
          // characters gives two-digit minutes, so 5 minutes appears as 05.
          String hourPart = "REPLACE(" + tzTerm + ",'+')" + " || 'PT' || " + QueryUtils.buildSafeToChar(two) + " || 'H'";
          offsetTerm = "(CASE WHEN " + three + " > 0 THEN " + newFunc +
                       "(" + hourPart + "|| SUBSTR(TO_CHAR(" + three + ",'099'," +
                       "'NLS_Numeric_Characters=''.,'''" + "),-2,2) || 'M','LIT','" +
                       "http://www.w3.org/2001/XMLSchema#" +
                       "dayTimeDuration','')\n            ELSE " + newFunc + "(" + hourPart +
                       ",'LIT','" + "http://www.w3.org/2001/XMLSchema#" +
                       "dayTimeDuration','') END)";
        }
        else {
          // TZ returns an empty literal for an unparseable offset, 'Z' for a zero offset, and
          // otherwise the six-character offset text such as +05:30.
          invalidTerm = newFunc + "('','LIT','','')";
          zeroTerm = newFunc + "('Z','LIT','','')";
          offsetTerm = newFunc + "(SUBSTR(" + tzExp + ",-6,6),'LIT','','')";
        }

        // Only an xsd:dateTime argument produces a value; every other input gives NULL. A suffix
        // that is not Z or ±hh:mm, or an offset out of range, gives invalidTerm. A +00:00 offset
        // gives zeroTerm.
        sql = 
          "\n(CASE WHEN (" + list.get(0)[1] + " IS NOT NULL AND " + list.get(0)[4] + " = '" +
          "http://www.w3.org/2001/XMLSchema#dateTime" + "')" +
          "\nTHEN (CASE WHEN " + valid +
          "\nTHEN (CASE WHEN " + tzOffset1 + " THEN " + 
          "\n(CASE WHEN " + two + " = 0 AND " + three + " = 0 THEN " + zeroTerm +
          "\nELSE " + offsetTerm + " END)" +
          "\nELSE " + invalidTerm + " END)" +
          "\nELSE " + invalidTerm + " END)" +
          "\nELSE NULL END)";
      }
    }

    // None of the earlier exact names contains UUID. So any name containing UUID other than
    // exactly UUID gets the STRUUID call, appended to a still-empty sql.
    if (funcName.contains(UUID_FUNC)) {
      if (funcName.equals(UUID_FUNC))
        sql = UUID_OP + " ()";
      else
        sql = sql + STRUUID_OP + " ()";
     }
    return sql;
  }

}
