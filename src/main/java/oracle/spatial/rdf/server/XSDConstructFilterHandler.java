/*
 * Turns a one-argument XSD constructor call into an SQL expression over that argument's column
 * expressions. genSQL picks a branch by the full datatype URI. Unless options contains "
 * SQL_XSD_CAST=FALSE ", numeric types are inlined through the CASE built by castToDecimal.
 * xsd:dateTime goes through castToDateTime only when " TABLE_REWRITE=FALSE " is also present.
 * Every other case emits a call to one of the cast functions named by the constants.
 */
package oracle.spatial.rdf.server;

import java.util.Arrays;
import java.util.List;

public class XSDConstructFilterHandler implements FilterFuncHandler {

    static public final String BOOL_OP = "sem_apis.castToBoolean";
    static public final String DOUBLE_OP = "sem_apis.castToDouble";
    static public final String FLOAT_OP = "sem_apis.castToFloat";
    static public final String DECIMAL_OP = "sem_apis.castToDecimal";
    static public final String INTEGER_OP = "sem_apis.castToInteger";
    static public final String DATETIME_OP = "sem_apis.castToDateTime";
    static public final String STRING_OP = "sem_apis.castToString";

    public XSDConstructFilterHandler() {
    }

    /**
     * realargs must hold exactly one array of column expressions. options must be non-null on the
     * dateTime and numeric branches, and it is matched only as space-padded tokens.
     */
    public String genSQL(List<String[]> realargs, String fname, String options)
            throws RDFException {
        // Constructor functions have the form:
        // xsd:<type>(arg0) -> xsd:<type>

        String result = "";
        String postdigits = "";

        // These are the column positions handed to the cast function; only the string branch
        // widens them to six.
        int[] argIds = new int[]{1, 2, 3, 4, 5};
        String xsdOp = null;


        if (realargs.size() != 1)
            throw new RDFException("Invalid number of arguments to " +
                    fname + ". Expecting 1 argument");

        if (fname.equals("http://www.w3.org/2001/XMLSchema#string")) {
            xsdOp = STRING_OP;
            argIds = new int[]{1, 2, 3, 4, 5, 6}; //include language
        } else if (fname.equals("http://www.w3.org/2001/XMLSchema#boolean")) {
            xsdOp = BOOL_OP;
        } else if (fname.equals("http://www.w3.org/2001/XMLSchema#dateTime")) {
            // Plain SQL conversion when table rewrite is off and SQL casts are allowed
            if((options.contains(" TABLE_REWRITE=FALSE ")) && !options.contains(" SQL_XSD_CAST=FALSE "))
                return castToDateTime(realargs);
            else
                xsdOp = DATETIME_OP;
        } else if (fname.equals("http://www.w3.org/2001/XMLSchema#int") || fname.equals("http://www.w3.org/2001/XMLSchema#integer")) {
            // Type is xsd:int or xsd:integer
            if(!options.contains(" SQL_XSD_CAST=FALSE "))
            {
                String cvt = castToDecimal(realargs);
                // TRUNC truncates toward zero, so -2.5 becomes -2.
                return "TRUNC("+cvt+")";
            }
            else
                xsdOp = INTEGER_OP;
        } else if (fname.equals("http://www.w3.org/2001/XMLSchema#decimal")) {
            // Type is xsd:decimal
            if(!options.contains(" SQL_XSD_CAST=FALSE "))
                return castToDecimal(realargs);
            else
                xsdOp = DECIMAL_OP;
        } else if (fname.equals("http://www.w3.org/2001/XMLSchema#double")) {
            // xsd:double and xsd:float reuse the decimal CASE, so any input it maps to NULL stays
            // NULL after the binary conversion.
            if(!options.contains(" SQL_XSD_CAST=FALSE "))
            {
                String cvt = castToDecimal(realargs);
                return "TO_BINARY_DOUBLE("+cvt+")";
            }
            else
                xsdOp = DOUBLE_OP;
        } else if (fname.equals("http://www.w3.org/2001/XMLSchema#float")) {
            if(!options.contains(" SQL_XSD_CAST=FALSE "))
            {
                String cvt = castToDecimal(realargs);
                return "TO_BINARY_FLOAT("+cvt+")";
            }
            else
                xsdOp = FLOAT_OP;
        } else {
            // Any other URI is rejected, so a new constructor needs its own branch above.
            throw new RDFException("Unrecognized XSD constructor function");
        }

        // Builds the call to xsdOp from the single argument's columns at the argIds positions.
        String subst = QueryUtils.buildFuncCall(xsdOp, argIds, Arrays.asList(realargs.get(0)));
        // Comparing the result with 1 turns it into an SQL condition. Reference equality works
        // because xsdOp only ever holds the constant itself.
        if (xsdOp == BOOL_OP) {
            subst = "(" + subst + " = 1)";
        }
        return subst;
    }


    /**
     * Yields a NUMBER or NULL. Boolean-typed values go through DECODE, so 'true' gives 1, 'False'
     * gives 0 and any other spelling gives NULL. Untyped or listed-type values whose column [1] is
     * none of the listed codes go through TO_NUMBER. Everything else is NULL.
     */
    private String castToDecimal(List<String[]> realargs) {
        String result = "";

// start CASE clause
        result += "(CASE ";

// check for BOOLEAN cast
        result += "WHEN "+ realargs.get(0)[4] + "='" + "http://www.w3.org/2001/XMLSchema#boolean" + "' THEN\n";
        result += "DECODE(UPPER("+realargs.get(0)[2]+"), '1', 1, 'TRUE', 1, '0', 0, 'FALSE', 0)\n";

// check for numeric and string cast
        result += "WHEN "+ realargs.get(0)[1] + " NOT IN ('UR','URI','BN','BLN') AND "+
                  "(" + realargs.get(0)[4] + " IS NULL OR "
                  + realargs.get(0)[4] + " IN ('"+ "http://www.w3.org/2001/XMLSchema#string"+"','"+
                          "http://www.w3.org/2001/XMLSchema#double"+"','"+"http://www.w3.org/2001/XMLSchema#float"+"','"+"http://www.w3.org/2001/XMLSchema#decimal" + "','"
                     +"http://www.w3.org/2001/XMLSchema#integer"+"','"+"http://www.w3.org/2001/XMLSchema#int"+"','"+"http://www.w3.org/2001/XMLSchema#nonPositiveInteger"+"','"
                     +"http://www.w3.org/2001/XMLSchema#negativeInteger"+"','"+"http://www.w3.org/2001/XMLSchema#long"+"','"+"http://www.w3.org/2001/XMLSchema#short"+"','"+"http://www.w3.org/2001/XMLSchema#byte"+"','"
                     +"http://www.w3.org/2001/XMLSchema#nonNegativeInteger"+"','"+"http://www.w3.org/2001/XMLSchema#unsignedLong"+"','"+"http://www.w3.org/2001/XMLSchema#unsignedInt"+"','"
                     +"http://www.w3.org/2001/XMLSchema#unsignedShort"+"','"+"http://www.w3.org/2001/XMLSchema#unsignedByte"+"','"+"http://www.w3.org/2001/XMLSchema#positiveInteger"+"')) THEN\n";
        // A value such as 'abc' gives NULL here rather than raising a conversion error.
        result += "TO_NUMBER("+realargs.get(0)[2]+" DEFAULT NULL ON CONVERSION ERROR)\n";

// otherwise
        result += "ELSE NULL END)";

        return result;
    }

    /**
     * Yields a TIMESTAMP WITH TIME ZONE or NULL, and only for untyped, xsd:dateTime, xsd:date or
     * xsd:string values whose column [1] is none of the listed codes.
     */
    private String castToDateTime(List<String[]> realargs) {
        String result = "";

// start CASE clause
        result += "(CASE ";

// check for date and string cast
        result += "WHEN "+ realargs.get(0)[1] + " NOT IN ('UR','URI','BN','BLN') AND\n"+
                  "("+realargs.get(0)[4]+" IS NULL OR "+realargs.get(0)[4]+" IN(" +
                  "'" + "http://www.w3.org/2001/XMLSchema#dateTime" +"','" + "http://www.w3.org/2001/XMLSchema#date" + "','" + "http://www.w3.org/2001/XMLSchema#string"+"'))\n";

// try the date format first, with and without an appended 'Z'
        String tsFormat = "'SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM'";
        String tsLTFormat = "'SYYYY-MM-DDTZH:TZM'";
        String nullHandling = "DEFAULT NULL ON CONVERSION ERROR";
        // COALESCE keeps the first of four parses that succeeds. The short format is tried before
        // the full one, and each is tried first with 'Z' appended and then on the raw value. A
        // failed parse gives NULL, so a value that matches no format leaves the whole expression
        // NULL.
        result += "THEN COALESCE(TO_TIMESTAMP_TZ("+realargs.get(0)[2] +"||" + "'Z'"+" "+nullHandling+","+tsLTFormat+"),";

    // otherwise
        result += "TO_TIMESTAMP_TZ("+realargs.get(0)[2]+" "+nullHandling+","+tsLTFormat+"),";
        result += "TO_TIMESTAMP_TZ("+realargs.get(0)[2] +"||"+ "'Z'" +" "+nullHandling+","+tsFormat+"),";
        result += "TO_TIMESTAMP_TZ("+realargs.get(0)[2]+" "+nullHandling+","+tsFormat+")) ELSE NULL END)";

        return result;
    }

}
