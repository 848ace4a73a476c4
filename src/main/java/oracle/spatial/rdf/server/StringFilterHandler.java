/*
 * Translates a SPARQL string function call (CONTAINS, STRLEN, SUBSTR, UCASE, LCASE, STRSTARTS,
 * STRENDS, CONCAT, ENCODE_FOR_URI, STRBEFORE, STRAFTER) into the text of a SQL expression. genSQL
 * reads flags from the SQLGenContext given to the constructor and, for most functions, picks one
 * of three forms. The first is a sem_apis.sparql_* call over lists built from each argument's
 * elements 1 to 6, used when CLOB expressions are supported. The second is an
 * mdsys.sdo_rdf.sparql_* call over each argument's element 10. The third is an inline CASE
 * expression built from elements 0, 1, 4 and 5. The inline form uses unEscValue and wrapEsc to
 * unescape only values that hold a backslash, and argCompatible to return NULL from two-argument
 * functions when the literals are incompatible.
 */
package oracle.spatial.rdf.server;

import java.util.List;

/**
 * Each argument reaching genSQL is a String[] of SQL expressions; the code reads indexes 0 to 6
 * and 10, so arrays used on the element-10 paths need at least 11 entries.
 */
public class StringFilterHandler implements FilterFuncHandler {
    /**
     * SPARQL function names, compared with funcName by String.equals, so the match is exact and
     * case-sensitive.
     */
    public static final String CONTAINS_FUNC = "CONTAINS";
    public static final String STRLEN_FUNC = "STRLEN";
    public static final String UCASE_FUNC = "UCASE";
    public static final String LCASE_FUNC = "LCASE";
    public static final String STRSTARTS_FUNC = "STRSTARTS";
    public static final String STRENDS_FUNC = "STRENDS";
    public static final String SUBSTR_FUNC = "SUBSTR";
    public static final String CONCAT_FUNC = "CONCAT";
    public static final String ENCODE_FOR_URI_FUNC = "ENCODE_FOR_URI";
	public static final String STRBEFORE_FUNC = "STRBEFORE";
	public static final String STRAFTER_FUNC = "STRAFTER";    

	/**
	 * Database functions used when ctx.clobExpSupport is set; they receive the arguments' elements
	 * 1 to 6, and most also receive the unescape flag.
	 */
	public static final String CONTAINS_OP = "sem_apis.sparql_contains";
	public static final String STRLEN_OP = "sem_apis.sparql_strlen"; 
	public static final String UCASE_OP = "sem_apis.sparql_ucase";
	public static final String LCASE_OP = "sem_apis.sparql_lcase";
	public static final String ENCODE_FOR_URI_OP = "sem_apis.sparql_encode_for_uri";
	public static final String SUBSTR_OP = "sem_apis.sparql_substr";
	public static final String STRBEFORE_OP = "sem_apis.sparql_strbefore";
	public static final String STRAFTER_OP = "sem_apis.sparql_strafter";	
	public static final String CONCAT_OP = "sem_apis.sparql_concat";
	public static final String STRSTARTS_OP = "sem_apis.sparql_strstarts";	
	public static final String STRENDS_OP = "sem_apis.sparql_strends";
    public static final String ESC_FUNC = "sem_apis.escape_rdf_value";
    /**
     * Database functions used on the element-10 path, chosen when ctx.rdftStrExp is set, or when
     * the call is marked nested input and ctx.noRdftStrExp is false.
     */
    public static final String SUBSTR_VC_RDFT_OP = "mdsys.sdo_rdf.sparql_substr";
    public static final String UCASE_VC_RDFT_OP = "mdsys.sdo_rdf.sparql_ucase";
    public static final String LCASE_VC_RDFT_OP = "mdsys.sdo_rdf.sparql_lcase";
    public static final String STRBEFORE_VC_RDFT_OP = "mdsys.sdo_rdf.sparql_strbefore";
    public static final String STRAFTER_VC_RDFT_OP = "mdsys.sdo_rdf.sparql_strafter";
    public static final String REPLACE_VC_RDFT_OP = "mdsys.sdo_rdf.sparql_replace";            
    public static final String CONCAT_VC_RDFT_OP = "mdsys.sdo_rdf.sparql_concat";
    public static final String CONTAINS_VC_RDFT_OP = "mdsys.sdo_rdf.sparql_contains";
    public static final String STRLEN_VC_RDFT_OP = "mdsys.sdo_rdf.sparql_strlen";
    public static final String STRSTARTS_VC_RDFT_OP = "mdsys.sdo_rdf.sparql_strstarts";
    public static final String STRENDS_VC_RDFT_OP = "mdsys.sdo_rdf.sparql_strends";

    /**
     * A SQL string literal holding one backslash; wrapEsc searches each value for it to decide
     * whether unescaping is needed.
     */
    public static final String ESC_CHAR = "'\\'";
    /**
     * Byte-based position search used by the inline CONTAINS test and by the match tests in
     * STRBEFORE and STRAFTER.
     */
    public static final String INSTR_FUNC = "INSTRB";
    /**
     * Source of every flag genSQL reads; set once by the constructor and not reassigned in this
     * class.
     */
    private SQLGenContext ctx = null;

    /**
     * ctx is dereferenced on every genSQL call, so it must not be null.
     */
    public StringFilterHandler(SQLGenContext ctx) {
        this.ctx = ctx;
    }
    
    /**
     * Returns the SQL text for funcName applied to args, or an empty string if funcName matches
     * none of the *_FUNC names. CONTAINS, STRSTARTS and STRENDS yield a comparison; the others
     * yield a value expression. No bounds are checked, so a function given fewer arguments than it
     * reads throws IndexOutOfBoundsException.
     */
    public String genSQL(List<String[]> args, String funcName, String options) throws RDFException {
        String genSQL = "";
        // The unescape flag passed to the database functions; it drops to 0 when unescaping is off
        // or when the network stores values in UNESC form.
        String uescFlag = "1";
        String composeFunc = "sem_apis.compose_rdf_term";
        String canonical = "0";
        int nestedInput = 0;
        
        if ((!ctx.unescapeStrFunc) || ctx.networkStorageForm.equals("UNESC"))
            uescFlag = "0";
        
        // Without exact expressions, results are composed in canonical form, and canonical=1 is
        // passed to the element-10 calls that take it: SUBSTR, UCASE, LCASE, CONCAT, STRBEFORE and
        // STRAFTER.
        if (!ctx.useExactForExpr){          
          composeFunc = "sem_apis.compose_canon_term";
          canonical = "1";
        }
        
        // This is a substring test, so NESTED_INPUT=TRUE anywhere in options enables the
        // element-10 path unless ctx.noRdftStrExp is set.
        if (options.contains("NESTED_INPUT=TRUE"))
           nestedInput = 1;
       
        // Collection type name used for the element-2 list in the CLOB calls and for the
        // element-10 lists in the rdft calls.
        String maxVARRAYtype = QueryUtils.getMaxVCArrayType(ctx);
        // CONTAINS
        if (funcName.equals(CONTAINS_FUNC)) {
            if (ctx.clobExpSupport) {
                // Each list pairs the same element of both arguments, elements 1 to 6 in order,
                // followed by the unescape flag and the max length argument; the function result
                // is compared with 0 to form the predicate.
                String narg = " SYS.ODCIVarchar2List(" + args.get(0)[1] + "," + args.get(1)[1] + "),\n " + maxVARRAYtype + "(" + args.get(0)[2]
                        + "," + args.get(1)[2] + "),\n SYS.ODCIVarchar2List(" + args.get(0)[3] + "," + args.get(1)[3]
                        + "),\n SYS.ODCIVarchar2List(" + args.get(0)[4] + "," + args.get(1)[4] + "),\n SYS.ODCIVarchar2List(" + args.get(0)[5]
                        + "," + args.get(1)[5] + "),\n MDSYS.RDF_CLOBS     (" + args.get(0)[6] + "," + args.get(1)[6] + "),\n " + uescFlag +
                        QueryUtils.getMaxVcLenArg(ctx);
                genSQL = CONTAINS_OP+"(" + narg + ") > 0";
            } else {
                 // This condition recurs in every function: nested input selects the element-10
                 // form only when ctx.noRdftStrExp is false.
                 if (ctx.rdftStrExp || (nestedInput == 1 && !ctx.noRdftStrExp)) {                   
                     String arg0 = args.get(0)[10];
                     String arg1 = args.get(1)[10];
                     // Both element-10 values go into one collection of the max type, followed by
                     // the unescape flag.
                     String narg = maxVARRAYtype + "(" + arg0 + ",\n" + arg1 + "),\n" + uescFlag + QueryUtils.getMaxVcLenArg(ctx);
                     genSQL = CONTAINS_VC_RDFT_OP+"(" +narg + ") > 0";
                  } else {                  
                     String arg0 = args.get(0)[0];
                     String arg1 = args.get(1)[0];
                     
                     // wrap original VN args with unescape_rdf_value SQL Function to get expected result
                     if (ctx.unescapeStrFunc && !ctx.networkStorageForm.equals("UNESC")) {
                         // wrapEsc tests the raw column for a backslash and falls back to that raw
                         // column, so values without escapes are searched as stored.
                         arg0 = wrapEsc(args.get(0)[0], unEscValue(args.get(0)[0], ctx.noTC), args.get(0)[0]);
                         arg1 = wrapEsc(args.get(1)[0], unEscValue(args.get(1)[0], ctx.noTC), args.get(1)[0]);
                     }          
                     
                     // argCompatible is checked first. Then a null type on either side gives NULL,
                     // and otherwise INSTRB gives the byte position. A NULL makes the > 0
                     // predicate unknown rather than true. Example: 'foobar' and 'oba' give
                     // position 3, and 3 > 0 holds.
                     genSQL = "(CASE WHEN NOT " + argCompatible(args.get(0)[1], args.get(1)[1], args.get(0)[4], args.get(1)[4], args.get(0)[5],
                              args.get(1)[5]) + " THEN NULL\nELSE (CASE WHEN " + args.get(0)[1] + " IS NULL OR " + args.get(1)[1] +
                              " IS NULL THEN NULL\nELSE " + INSTR_FUNC + "("+ arg0 +"," + arg1 +") END)END) > 0";
                  }         
            }
        }
        
        // STRLEN
        if (funcName.equals(STRLEN_FUNC)) {
            if (ctx.clobExpSupport) {
                // Passes elements 1 to 6 of the single argument in order, then the unescape flag.
                genSQL = STRLEN_OP+"(" + args.get(0)[1]+","+args.get(0)[2]+","+args.get(0)[3]+","+args.get(0)[4]+","+args.get(0)[5]+
                         ","+args.get(0)[6]+","+uescFlag + QueryUtils.getMaxVcLenArg(ctx)+")";
            } else {
               if (ctx.rdftStrExp || (nestedInput == 1 && !ctx.noRdftStrExp)) {
                   String arg0 = args.get(0)[10];

                   String narg = arg0 + ",\n" + uescFlag+ QueryUtils.getMaxVcLenArg(ctx);
                   genSQL = STRLEN_VC_RDFT_OP+"(" + narg + ")";

               } else {
           
                   String arg0 = args.get(0)[0];
           
                   // LENGTHC counts characters, not bytes, so a multibyte character counts once.
                   String lenFunc = "LENGTHC";
                   
                   // wrap original VN args with unescape_rdf_value SQL Function to get expected result
                   if (ctx.unescapeStrFunc && !ctx.networkStorageForm.equals("UNESC")) {
                        // The length is taken of the unescaped text; wrapEsc keeps the plain
                        // LENGTHC of the stored value for values without a backslash.
                        arg0 = lenFunc + "("+unEscValue(args.get(0)[0], ctx.noTC) +")";
                        arg0 = wrapEsc(args.get(0)[0], arg0,  lenFunc + "(" + args.get(0)[0] + ")");
                   } else {                        
                        arg0 = lenFunc + "(" + args.get(0)[0] + ")";
                   }                      
                   
                   // The cases run in order: a null type, a non-literal type, or an element 4 that
                   // is neither null nor xsd:string gives NULL. A value that is null or exactly
                   // CHR(0) gives 0. Only after these tests is the computed length returned.
                   // Example: a plain literal 'abc' passes every test and yields 3.
                   genSQL = "\n(CASE WHEN " + args.get(0)[1] + " IS NULL THEN NULL" + " \nWHEN " + args.get(0)[1] + " NOT IN " +  "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')" +
                            " THEN NULL\nWHEN NVL(" + args.get(0)[4] + ",'" + "http://www.w3.org/2001/XMLSchema#string" + "')" +
                            " <> '"+ "http://www.w3.org/2001/XMLSchema#string" + "' THEN NULL" + "\nWHEN NULLIF(" + args.get(0)[0] + ",to_char(chr(0))||''"+")"+
                            "IS NULL THEN 0\nELSE " + arg0 + " END)";
               }
            }
        }
        
        // SUBSTR
        if (funcName.equals(SUBSTR_FUNC)) {
            if (ctx.clobExpSupport) {
                // Argument 0 supplies elements 1 to 6; argument 1 becomes a number through
                // getV$NumericVal over its elements 1 to 5.
                genSQL = SUBSTR_OP+"(";
                genSQL += args.get(0)[1] + "," +
                         args.get(0)[2] + "," +
                       args.get(0)[3] + "," +
                         args.get(0)[4] + "," +
                       args.get(0)[5] + "," +
                       args.get(0)[6] + "," +
                         "sem_apis.getV$NumericVal(" + args.get(1)[1] + "," +  args.get(1)[2] + ","  + args.get(1)[3] + "," +  args.get(1)[4] + ","  + args.get(1)[5] +"),";

                // Without a third argument, the literal -1 is sent in the length position.
                if (args.size() == 3) {
                    genSQL += "sem_apis.getV$NumericVal(" + args.get(2)[1] + "," +  args.get(2)[2] + "," + args.get(2)[3] + "," +   args.get(2)[4] + "," + args.get(2)[5] +")";
                } else
                    genSQL += "-1";
                genSQL += "," +uescFlag + QueryUtils.getMaxVcLenArg(ctx)+")";        
            } else {      
               // startPos and strLen are SQL expressions, not Java numbers; strLen stays the
               // literal -1 when no length was given, which the CASE expressions below use to
               // choose the two-argument form.
               String startPos = "sem_apis.getV$NumericVal(" + args.get(1)[1] + "," +
               args.get(1)[2] + "," +
               args.get(1)[3] + "," +
               args.get(1)[4] + "," +
               args.get(1)[5] + ")";
               String strLen = "-1";
               
               if (args.size() == 3) {
                   strLen = "sem_apis.getV$NumericVal(" + args.get(2)[1] + "," +
                           args.get(2)[2] + "," +
                           args.get(2)[3] + "," +
                           args.get(2)[4] + "," +
                           args.get(2)[5] + ")";
               }
               
               if (ctx.rdftStrExp || (nestedInput == 1 && !ctx.noRdftStrExp)) {
                   String arg0 = args.get(0)[10];
                   // On this path, numeric arguments come from QueryUtils.buildOptNumber rather
                   // than getV$NumericVal.
                   String narg1 = QueryUtils.buildOptNumber(args.get(1));
                   String narg = arg0 +
                                 ",\n" + narg1;
                   if (args.size() == 3) {
                       String narg2 = QueryUtils.buildOptNumber(args.get(2));
                       narg += ",\n" + narg2;
                   } else {
                       narg += ",\n-1";
                   }
                   
                   // canonical comes before the unescape flag in this call.
                   narg += ",\n" + canonical + ",\n" + uescFlag+ QueryUtils.getMaxVcLenArg(ctx); 
                   genSQL = SUBSTR_VC_RDFT_OP + "(" + narg + ")";
               } else {
           
                   String arg0 = args.get(0)[0];
                   String arg4 = args.get(0)[4];
                   String subStr = arg0;
                   
                   // wrap original VN args with unescape_rdf_value SQL Function to get expected result
                   if (ctx.unescapeStrFunc && !ctx.networkStorageForm.equals("UNESC")) {
                       String unEscVal = unEscValue(args.get(0)[0], ctx.noTC);
                       // The CASE on strLen > -1 chooses between the three-argument and
                       // two-argument SUBSTRC on the unescaped text. SUBSTRC counts characters, so
                       // positions refer to the unescaped string. Example: 'héllo' from position 2
                       // for 3 characters gives 'éll'.
                       subStr = "(CASE WHEN " + strLen + "> -1 THEN\n(" + "SUBSTRC (" + unEscVal + "," +
                               startPos + "," + strLen + "))" + "\nELSE (" + "SUBSTRC (" + unEscVal + "," + startPos + ")) END)";
                       // The substring is escaped again before composition with allow_long=>1;
                       // NO_TC=T is added when ctx.noTC is set, matching the option given to
                       // unEscValue.
                       subStr = !ctx.noTC ? "sem_apis.escape_rdf_value("+subStr+",allow_long=>1" + QueryUtils.getMaxVcLenArg(ctx) + ")" :
                                 "sem_apis.escape_rdf_value("+subStr+",allow_long=>1"+ ", options=>'NO_TC=T'" + QueryUtils.getMaxVcLenArg(ctx) + ")";
                        
                        // shorten VC to avoid the max VC length limit    
                        subStr = QueryUtils.shortenVNforTerm(subStr, args.get(0)[5], args.get(0)[4], ctx);
                        // Values without a backslash skip the unescape and escape round trip and
                        // take SUBSTR of the stored value directly.
                        subStr = wrapEsc(args.get(0)[0], subStr,  "(CASE WHEN " + strLen + " > -1\nTHEN SUBSTR(" + args.get(0)[0] + "," + startPos +
                                 "," + strLen + ")\nELSE SUBSTR(" + args.get(0)[0] + "," + startPos + ") END)");
                       
                   }  else {
                       subStr = "(CASE WHEN " + strLen + " > -1\nTHEN SUBSTR(" + arg0 + "," +
                                 startPos + "," + strLen + ")\nELSE SUBSTR(" + arg0 + "," + startPos + ") END)";
                   }
                   
                 // A literal whose element 4 is null or xsd:string is recomposed with its own type
                 // and elements 4 and 5; any other input gives NULL. Unlike STRLEN, there is no
                 // separate test for a null type here.
                 genSQL = "\n(CASE WHEN " + args.get(0)[1] +
                          " NOT IN " +  "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')" +
                          " THEN NULL\nWHEN NVL(" + arg4 + ",'" + "http://www.w3.org/2001/XMLSchema#string" + "') = '" +
                          "http://www.w3.org/2001/XMLSchema#string" + "'\nTHEN " + composeFunc + "(" + subStr + "," + args.get(0)[1] + "," + args.get(0)[4] + "," +
                          args.get(0)[5] + ")" + "\nELSE NULL END)";
               }
           }
        }
               
        // UCASE
        if (funcName.equals(UCASE_FUNC)) {
            if (ctx.clobExpSupport) {
                // Same positional layout as STRLEN: elements 1 to 6 of the one argument, then the
                // unescape flag.
                genSQL = UCASE_OP+"(" +args.get(0)[1]+","+args.get(0)[2]+","+args.get(0)[3]+","+args.get(0)[4]+","+args.get(0)[5]+
                         ","+args.get(0)[6]+","+uescFlag+QueryUtils.getMaxVcLenArg(ctx)+")";
            } else {
                if (ctx.rdftStrExp || (nestedInput == 1 && !ctx.noRdftStrExp)) {
                   String arg0 = args.get(0)[10];
                   // canonical and then the unescape flag follow the element-10 value.
                   String narg = arg0 +
                   ",\n" + canonical + ",\n" + uescFlag+QueryUtils.getMaxVcLenArg(ctx);
                   genSQL = UCASE_VC_RDFT_OP+"(" +narg + ")"; 
                } else {
                   String arg0 = args.get(0)[0];
                   String arg1 = args.get(0)[1];
                   String arg4 = args.get(0)[4];
                   String arg5 = args.get(0)[5];
                   String val = arg0;
                   
                   if (ctx.unescapeStrFunc && !ctx.networkStorageForm.equals("UNESC")) {
                        // Uppercases the unescaped text and escapes the result again, adding
                        // NO_TC=T when ctx.noTC is set so the escape matches the unescape.
                        if (!ctx.noTC)
                            val = "sem_apis.escape_rdf_value(UPPER(" + unEscValue(arg0, ctx.noTC) + ")" + QueryUtils.getMaxVcLenArg(ctx) + ")";
                        else
                            val = "sem_apis.escape_rdf_value(UPPER(" + unEscValue(arg0, ctx.noTC) + "), options=>'NO_TC=T'" + QueryUtils.getMaxVcLenArg(ctx) + ")";
                        val = wrapEsc(args.get(0)[0], val, "UPPER("+args.get(0)[0]+")");
                    }  else
                        val = "UPPER(" + arg0 + ")";
                   
                   // Only literals whose element 4 is null or xsd:string are uppercased and
                   // recomposed with their original type and elements 4 and 5; all others give
                   // NULL.
                   genSQL = "\n(CASE WHEN " + arg1 + " NOT IN " +  "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')" + " THEN NULL" +
                            "\nWHEN NVL(" + arg4 +  ",'" + "http://www.w3.org/2001/XMLSchema#string" + "') = '" + "http://www.w3.org/2001/XMLSchema#string" + "'" +
                            "\nTHEN "+composeFunc+"("+ val + ","+arg1+","+arg4 +","+arg5 +")" +"\nELSE NULL END)";         
                }
            }
        }
        
        // LCASE
        if (funcName.equals(LCASE_FUNC)) {
            if (ctx.clobExpSupport) {
                // LCASE mirrors UCASE in all three forms, with LOWER in place of UPPER.
                genSQL = LCASE_OP+"(" +args.get(0)[1]+","+args.get(0)[2]+","+args.get(0)[3]+","+args.get(0)[4]+","+args.get(0)[5]+","+args.get(0)[6]+
                         ","+uescFlag+QueryUtils.getMaxVcLenArg(ctx)+")";
            } else {
                if (ctx.rdftStrExp || (nestedInput == 1 && !ctx.noRdftStrExp)) {
                   String arg0 = args.get(0)[10];
                   String narg = arg0 +
                   ",\n" + canonical + ",\n" + uescFlag+QueryUtils.getMaxVcLenArg(ctx);
                   genSQL = LCASE_VC_RDFT_OP+"(" +narg + ")";
                } else {
                   String arg0 = args.get(0)[0];
                   String arg1 = args.get(0)[1];
                   String arg4 = args.get(0)[4];
                   String arg5 = args.get(0)[5];
                   String val = arg0;
                   
                   if (ctx.unescapeStrFunc && !ctx.networkStorageForm.equals("UNESC")) {
                       // Same unescape, transform and escape round trip as UCASE, using LOWER.
                       if (!ctx.noTC)
                           val = "sem_apis.escape_rdf_value(LOWER(" + unEscValue(arg0, ctx.noTC) + ")" + QueryUtils.getMaxVcLenArg(ctx) + ")";
                       else
                           val = "sem_apis.escape_rdf_value(LOWER(" + unEscValue(arg0, ctx.noTC) + "), options=>'NO_TC=T'" + QueryUtils.getMaxVcLenArg(ctx) + ")";
                       val = wrapEsc(args.get(0)[0], val, "LOWER("+args.get(0)[0]+")");
                   } else
                       val = "LOWER(" + arg0 + ")";

                   // Same guard and composition as UCASE.
                   genSQL = "\n(CASE WHEN " + arg1 + " NOT IN " +  "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')" + " THEN NULL" +
                          "\nWHEN NVL(" + arg4 +  ",'" + "http://www.w3.org/2001/XMLSchema#string" + "') = '" + "http://www.w3.org/2001/XMLSchema#string" + "'" +
                          "\nTHEN "+composeFunc+"("+ val + ","+arg1+","+arg4 +","+arg5 +")" +"\nELSE NULL END)";         
                }
            }
        }
        
        // STRSTARTS
        if (funcName.equals(STRSTARTS_FUNC)) {
            
            if (ctx.clobExpSupport) {
               // Same list layout as CONTAINS; the predicate holds only when the function returns
               // 1.
               String narg =" SYS.ODCIVarchar2List(" + args.get(0)[1] + "," + args.get(1)[1] + "),\n " + maxVARRAYtype + "(" + args.get(0)[2] + "," +
                       args.get(1)[2] + "),\n SYS.ODCIVarchar2List(" + args.get(0)[3] + "," + args.get(1)[3] + "),\n SYS.ODCIVarchar2List(" +
                       args.get(0)[4] + "," + args.get(1)[4] + "),\n SYS.ODCIVarchar2List(" + args.get(0)[5] + "," + args.get(1)[5] + "),\n MDSYS.RDF_CLOBS     (" +
                       args.get(0)[6] + "," + args.get(1)[6] + "),\n " + uescFlag +QueryUtils.getMaxVcLenArg(ctx);
               genSQL = STRSTARTS_OP + "(" + narg + ") = 1";
            } else {
                if (ctx.rdftStrExp || (nestedInput == 1 && !ctx.noRdftStrExp)) {
                   String arg0 = args.get(0)[10];
                   String arg1 = args.get(1)[10];        
                   String narg = maxVARRAYtype + "(" + arg0 + ",\n" + arg1 + "),\n" + uescFlag + QueryUtils.getMaxVcLenArg(ctx);
                   genSQL = STRSTARTS_VC_RDFT_OP + "(" + narg + ") = 1";
                } else {
                   String arg0 = args.get(0)[0];
                   String arg1 = args.get(1)[0];
                   
                  // wrap original VN with unescape_rdf_value SQL Function to get expected result
                  if (ctx.unescapeStrFunc && !ctx.networkStorageForm.equals("UNESC")) {
                      // Each argument is unescaped on its own, based on its own backslash test.
                      arg0 = wrapEsc(args.get(0)[0], unEscValue(args.get(0)[0], ctx.noTC), args.get(0)[0]);
                      arg1 = wrapEsc(args.get(1)[0], unEscValue(args.get(1)[0], ctx.noTC), args.get(1)[0]);
                  }
                   
                   // INSTRC returns the character position of the first match, so equality with 1
                   // means the first string starts with the second. Example: 'foobar' and 'foo'
                   // give 1, so the test holds; 'barfoo' and 'foo' give 4, so it fails.
                   genSQL = "(CASE WHEN NOT " + argCompatible(args.get(0)[1], args.get(1)[1], args.get(0)[4], args.get(1)[4], args.get(0)[5],
                           args.get(1)[5]) + " THEN NULL\nELSE (CASE WHEN " + args.get(0)[1] + " IS NULL OR " + args.get(1)[1] +
                           " IS NULL THEN NULL\nELSE INSTRC(" + arg0 + "," + arg1 +") END)END) = 1";                             
                }
            }
         }
          
          // STRENDS
         if (funcName.equals(STRENDS_FUNC)) {
            if (ctx.clobExpSupport) {
               // Same list layout as CONTAINS; the predicate holds only when the function returns
               // 1.
               String narg =" SYS.ODCIVarchar2List(" + args.get(0)[1] + "," + args.get(1)[1] + "),\n " + maxVARRAYtype + "(" + args.get(0)[2] + "," +
                       args.get(1)[2] + "),\n SYS.ODCIVarchar2List(" + args.get(0)[3] + "," + args.get(1)[3] + "),\n SYS.ODCIVarchar2List(" +
                       args.get(0)[4] + "," + args.get(1)[4] + "),\n SYS.ODCIVarchar2List(" + args.get(0)[5] + "," + args.get(1)[5] + "),\n MDSYS.RDF_CLOBS     (" +
                       args.get(0)[6] + "," + args.get(1)[6] + "),\n " + uescFlag+QueryUtils.getMaxVcLenArg(ctx);
               genSQL = STRENDS_OP + "(" + narg + ") = 1";
            } else {
                 if (ctx.rdftStrExp || (nestedInput == 1 && !ctx.noRdftStrExp)) {
                    String arg0 = args.get(0)[10];
                    String arg1 = args.get(1)[10];        
                    String narg = maxVARRAYtype + "(" + arg0 + ",\n" + arg1 + "),\n" + uescFlag + QueryUtils.getMaxVcLenArg(ctx);
                    genSQL = STRENDS_VC_RDFT_OP + "(" +narg + ") = 1";
                 } else {
                    String arg0 = args.get(0)[0];
                    String arg1 = args.get(1)[0];
                    // wrap original VN with unescape_rdf_value SQL Function to get expected result
                    if (ctx.unescapeStrFunc && !ctx.networkStorageForm.equals("UNESC")) {
                        arg0 = wrapEsc(args.get(0)[0], unEscValue(args.get(0)[0], ctx.noTC), args.get(0)[0]);
                        arg1 = wrapEsc(args.get(1)[0], unEscValue(args.get(1)[0], ctx.noTC), args.get(1)[0]);
                    }
                    // INSTRC with start -1 searches backward and returns the position of the last
                    // match; minus 1 gives the characters before it. Example: 'foobar' and 'bar'
                    // give 4 - 1 = 3 = ABS(6 - 3), so the test holds. With no match, INSTRC gives
                    // 0, and -1 never equals a non-negative ABS value.
                    String instrStr = "INSTRC(" + arg0 +"," + arg1 + ",-1,1) - 1";    
                    // ends with: (last match position - 1) equals the length difference of both strings
                        genSQL  = "(CASE WHEN NOT " + argCompatible(args.get(0)[1], args.get(1)[1], args.get(0)[4], args.get(1)[4], args.get(0)[5], args.get(1)[5]) +
                            " THEN NULL\nELSE (CASE WHEN " + args.get(0)[1] + " IS NULL OR " + args.get(1)[1] +
                            " IS NULL THEN NULL\nELSE " + instrStr +" END)END) =\nABS(LENGTHC(" + arg0 + ") - LENGTHC("+arg1+"))";
                    } 
            }
         }
        
        // CONCAT
        if (funcName.equals(CONCAT_FUNC)) {
            if (ctx.clobExpSupport) {
               // Builds six lists, one for each element index 1 to 6, each holding that element of
               // every argument in order. Example with arguments a and b: SYS.ODCIVarchar2List(a1,
               // b1),maxtype(a2, b2), and so on up to MDSYS.RDF_CLOBS (a6, b6).
               for (int i = 1; i < 7; i++) {

                  // Element 2 uses the max collection type, elements 1, 3, 4 and 5 use
                  // SYS.ODCIVarchar2List, and element 6 uses MDSYS.RDF_CLOBS.
                  if (i == 2)
                      genSQL += maxVARRAYtype + "(";
                  else if (i < 6)
                      genSQL += "SYS.ODCIVarchar2List(";
                  else
                      genSQL += "MDSYS.RDF_CLOBS (";        
                
                  for (int j = 0; j < args.size(); j++) {
                     if (j > 0)
                        genSQL += ", ";
                    genSQL += args.get(j)[i];
                  }
                // Only the last list omits the trailing comma, because the max length argument is
                // appended directly after it.
                if (i == 6)
                   genSQL += ")";
                 else
                   genSQL += "),";
               }
               genSQL += QueryUtils.getMaxVcLenArg(ctx);
               genSQL = CONCAT_OP + "(" + genSQL + ")";   
            } else {       
             if (ctx.rdftStrExp || (nestedInput == 1 && !ctx.noRdftStrExp)) {
                // Collects element 10 of every argument into one collection, then appends
                // canonical and the max length argument.
                StringBuffer params = new StringBuffer(maxVARRAYtype + "(");
                for (int i = 0; i < args.size(); i++) {
                   if (i > 0)
                      params.append(",\n");
                   params.append(args.get(i)[10]);
                }
                params.append(")");
                params.append(",\n" + canonical); 
                params.append(QueryUtils.getMaxVcLenArg(ctx));         
                genSQL = CONCAT_VC_RDFT_OP+"(" + params.toString() + ")";
             }else {
         
                 // arg0 grows into a || chain of every argument's value, and arg1 fixes the result
                 // type to 'LIT'.
                 String arg0 = args.get(0)[0] ;
                 String arg1 = "'LIT'";
                 // arg2 and arg3 become NVL2(NULLIF('1', COALESCE(...)), NULL, first element)
                 // expressions, which keep the first argument's element 4 or 5 only when each
                 // adjacent pair matches.
                 String arg2 = "NVL2(NULLIF('1',COALESCE(";
                 String arg3 = "NVL2(NULLIF('1',COALESCE(";
                 String junc = "";
                
                for (int i = 1; i < args.size(); i++){
                      arg0 += "||" + args.get(i)[0];
                      if (i > 1) {
                          arg2 += ",";
                          arg3 += ",";
                      }
                      // NULLIF of equal neighbours is NULL, so COALESCE reaches the trailing '1'
                      // only when no pair differs; NULLIF('1','1') is then NULL and NVL2 returns
                      // the first element. Example: 'x','x','y' give NULL then 'x', so COALESCE
                      // yields 'x' and NVL2 returns NULL.
                      arg2 += "NULLIF(" + args.get(i-1)[4] + "," + args.get(i)[4] + ")";
                      arg3 += "NULLIF(" + args.get(i-1)[5] + "," + args.get(i)[5] + ")";
                }
                
                // With a single argument the loop adds nothing, so COALESCE receives only '1';
                // COALESCE('1') then yields the first argument's elements.
                arg2 += (args.size() > 1 ? "," : "") + "'1')),NULL," + args.get(0)[4] + ")";
                arg3 += (args.size() > 1 ? "," : "") + "'1')),NULL," + args.get(0)[5] + ")";
                
                // The concatenated value is shortened using the merged elements 5 and 4, in the
                // same argument order the SUBSTR branch uses.
                arg0 = QueryUtils.shortenVNforTerm(arg0, arg3, arg2, ctx);        
                genSQL = "(CASE WHEN (";
                
                // If any argument has a non-literal type, the whole result is NULL.
                for (int i =0; i < args.size(); i++){
                   if(i >0)
                      genSQL += "\nOR ";
                   genSQL += args.get(i)[1] + " NOT IN " +  "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')";
                
                }
                
                genSQL += ") THEN NULL";
                junc = "\nWHEN (";
                
                // The result is composed only when every argument's element 4 is null or
                // xsd:string; otherwise the ELSE branch gives NULL.
                for (int i = 0; i < args.size(); i++) {
                   if (i > 0)
                      junc += "\nAND ";
                   junc += "NVL(" + args.get(i)[4] +  ",'" + "http://www.w3.org/2001/XMLSchema#string" + "') = '" + "http://www.w3.org/2001/XMLSchema#string" + "'";
                }
         
                 // Composition receives the concatenated value, 'LIT', and the merged elements 4
                 // and 5.
                 genSQL += junc + ")\nTHEN "+composeFunc+"(" + arg0 + ",\n" + arg1 + ",\n" + arg2 + ",\n" + arg3 + ")";
                 genSQL += "\n ELSE NULL END)";
             }
            }
        }
        
        // ENCODE_FOR_URI
        if (funcName.equals(ENCODE_FOR_URI_FUNC)) {
             // ENCODE_FOR_URI has one form: it always calls the database function on element 10,
             // whatever clobExpSupport or rdftStrExp hold.
             String arg0 = args.get(0)[10];
             String narg = arg0 + "," + uescFlag+QueryUtils.getMaxVcLenArg(ctx); 
             genSQL = ENCODE_FOR_URI_OP+"(" + narg + ")";
        }
        
        // STRBEFORE
        if (funcName.equals(STRBEFORE_FUNC)) {
            if (ctx.clobExpSupport) {
               // Same list layout as CONTAINS; the function result is used directly as the value.
               String narg =" SYS.ODCIVarchar2List(" + args.get(0)[1] + "," + args.get(1)[1] + "),\n " + maxVARRAYtype + "(" + args.get(0)[2] + "," +
                       args.get(1)[2] + "),\n SYS.ODCIVarchar2List(" + args.get(0)[3] + "," + args.get(1)[3] + "),\n SYS.ODCIVarchar2List(" +
                       args.get(0)[4] + "," + args.get(1)[4] + "),\n SYS.ODCIVarchar2List(" + args.get(0)[5] + "," + args.get(1)[5] + "),\n MDSYS.RDF_CLOBS     (" +
                       args.get(0)[6] + "," + args.get(1)[6] + "),\n " + uescFlag+QueryUtils.getMaxVcLenArg(ctx);
               genSQL = STRBEFORE_OP + "(" + narg + ")";
               
            } else { 
                
                if (ctx.rdftStrExp || (nestedInput == 1 && !ctx.noRdftStrExp)) {
                   String arg0 = args.get(0)[10];
                   String arg1 = args.get(1)[10]; 
                   String narg = arg0 +
                   ",\n" + arg1 +
                   ",\n" + canonical + ",\n" + uescFlag + QueryUtils.getMaxVcLenArg(ctx);
                   genSQL = STRBEFORE_VC_RDFT_OP+"(" + narg + ")";
                 } else {
         
                   String arg0 = args.get(0)[0] ;
                   String arg1 = args.get(1)[0] ;
                   String arg4 = args.get(0)[4] ;
                   String arg5 = args.get(0)[5] ;
                   // Takes the raw, byte-based prefix before the first match. Example: 'foobar'
                   // and 'ob' give INSTRB 3, so SUBSTRB(...,1,2) returns 'fo'.
                   String subStr = "SUBSTRB("+ arg0 + ",1,INSTRB("+ arg0 + "," + arg1 + ") - 1 )";
                   
                   if (ctx.unescapeStrFunc && !ctx.networkStorageForm.equals("UNESC")) {
                       // subStr is rebuilt from the raw columns before arg0 and arg1 are
                       // reassigned below; reassigning them first would nest wrapEsc expressions
                       // inside unEscValue. Character-based functions work on the unescaped text,
                       // and the prefix is escaped again.
                       String unEscVal = "SUBSTRC(" + unEscValue(arg0, ctx.noTC) + ",1,INSTRC("+ unEscValue(arg0, ctx.noTC) + "," + unEscValue(arg1, ctx.noTC) + ") - 1 )";
                       String escVal = !ctx.noTC ? "sem_apis.escape_rdf_value("+unEscVal + QueryUtils.getMaxVcLenArg(ctx) + ")" :
                                             "sem_apis.escape_rdf_value("+unEscVal + ", options=>'NO_TC=T'" + QueryUtils.getMaxVcLenArg(ctx) + ")";
                       subStr = wrapEsc(args.get(0)[0], escVal, subStr);
                       arg0 = wrapEsc(args.get(0)[0], unEscValue(args.get(0)[0], ctx.noTC),  args.get(0)[0]);
                       arg1 = wrapEsc(args.get(1)[0], unEscValue(args.get(1)[0], ctx.noTC),  args.get(1)[0]);
                   }
                   
                   // The cases run in order. Incompatible literals give NULL. A match gives the
                   // prefix composed as 'LIT' with the first argument's elements 4 and 5. A null
                   // or CHR(0) second value gives an empty string with those elements. Anything
                   // else gives an empty 'LIT' with empty elements 4 and 5. The empty-pattern test
                   // reads the raw second value.
                   genSQL = "(CASE WHEN NOT " + argCompatible(args.get(0)[1], args.get(1)[1], args.get(0)[4], args.get(1)[4], args.get(0)[5], 
                            args.get(1)[5]) + " THEN NULL\nWHEN "+INSTR_FUNC+"(" + arg0 + ","+ arg1 +") > 0 THEN "
                            + composeFunc+"("+subStr + ",\n" + "'LIT'" + ",\n" + arg4 + ",\n" + arg5 + ")"
                            + "\nWHEN NULLIF("+ args.get(1)[0] +",to_char(chr(0)))IS NULL "+
                            "THEN " +composeFunc + "('','LIT'," + arg4+"," +arg5+")"
                            + "\nELSE "+composeFunc+"('','LIT','','') END)";
                        
                   }  
                }
        }
        
        // STRAFTER
        if (funcName.equals(STRAFTER_FUNC)) {
            if (ctx.clobExpSupport) {
                String narg =" SYS.ODCIVarchar2List(" + args.get(0)[1] + "," + args.get(1)[1] + "),\n " + maxVARRAYtype + "(" + args.get(0)[2] + "," +
                        args.get(1)[2] + "),\n SYS.ODCIVarchar2List(" + args.get(0)[3] + "," + args.get(1)[3] + "),\n SYS.ODCIVarchar2List(" +
                        args.get(0)[4] + "," + args.get(1)[4] + "),\n SYS.ODCIVarchar2List(" + args.get(0)[5] + "," + args.get(1)[5] + "),\n MDSYS.RDF_CLOBS     (" +
                        args.get(0)[6] + "," + args.get(1)[6] + "),\n " + uescFlag + QueryUtils.getMaxVcLenArg(ctx);
                 genSQL = STRAFTER_OP + "(" + narg + ")";
            } else {
                
                if (ctx.rdftStrExp || (nestedInput == 1 && !ctx.noRdftStrExp)) {
                   String arg0 = args.get(0)[10];
                   String arg1 = args.get(1)[10]; 
                   String narg = arg0 +
                   ",\n" + arg1 +
                   ",\n" + canonical + ",\n" + uescFlag + QueryUtils.getMaxVcLenArg(ctx);
                   genSQL = STRAFTER_VC_RDFT_OP+"(" + narg + ")";
                   
                 } else {
         
                   String arg0 = args.get(0)[0] ;
                   String arg1 = args.get(1)[0] ;
                   String arg4 = args.get(0)[4] ;
                   String arg5 = args.get(0)[5] ;
         
                    // Takes the raw, byte-based suffix after the first match. Example: 'foobar'
                    // and 'ob' give INSTRB 3, and 3 + LENGTHB 2 = 5, so SUBSTRB returns 'ar'.
                    String subStr = "SUBSTRB(" + arg0 +","+"INSTRB(" + arg0 + "," + arg1 +") + LENGTHB(" + arg1 + "))";
                    if (ctx.unescapeStrFunc && !ctx.networkStorageForm.equals("UNESC")) {
                        // The same ordering rule as STRBEFORE applies: the unescaped suffix is
                        // built from the raw columns, then arg0 and arg1 are replaced for the
                        // match test.
                        String unEscVal = "SUBSTRC(" + unEscValue(arg0, ctx.noTC) + "," + "INSTRC("+ unEscValue(arg0, ctx.noTC) + "," + unEscValue(arg1, ctx.noTC) + ") + LENGTHC(" + unEscValue(arg1, ctx.noTC) +"))";
                        String escVal = !ctx.noTC ? "sem_apis.escape_rdf_value("+unEscVal + QueryUtils.getMaxVcLenArg(ctx) + ")" :
                                             "sem_apis.escape_rdf_value("+unEscVal + ", options=>'NO_TC=T'" + QueryUtils.getMaxVcLenArg(ctx) + ")";
                        subStr = wrapEsc(args.get(0)[0], escVal, subStr);
                        arg0 = wrapEsc(args.get(0)[0], unEscValue(args.get(0)[0], ctx.noTC),  args.get(0)[0]);
                        arg1 = wrapEsc(args.get(1)[0], unEscValue(args.get(1)[0], ctx.noTC),  args.get(1)[0]);
                    }
                    
                   // Works like STRBEFORE, except that a null or CHR(0) second value returns the
                   // whole first value, composed as 'LIT' with its elements 4 and 5.
                   genSQL = "(CASE WHEN NOT " + argCompatible(args.get(0)[1], args.get(1)[1], args.get(0)[4], args.get(1)[4], args.get(0)[5], 
                         args.get(1)[5]) + " THEN NULL\nWHEN "+INSTR_FUNC+"(" + arg0 + ","+ arg1 +") > 0 THEN " +composeFunc +"("+subStr + ",\n"
                         + "'LIT'" + ",\n" + arg4 + ",\n" + arg5 + ")"
                         + "\nWHEN NULLIF("+ args.get(1)[0] +",to_char(chr(0)))IS NULL THEN " + 
                         composeFunc +"(" + args.get(0)[0] +",'LIT'," + arg4+"," +arg5+")"
                         +"\nELSE "+composeFunc+"('','LIT','','') END)";
                       }
            }  
        }  
        
        // Empty when funcName matched no branch; every branch except CONCAT's CLOB path replaces
        // genSQL outright, and that path appends to the initial empty string.
        return genSQL;
    }
    
    /**
     * Builds the SQL call that unescapes col, adding options=>'NO_TC=T' when noTC is true and
     * always appending the max length argument from QueryUtils.
     */
    private String unEscValue(String col, boolean noTC) {
        String unEscRet = "SEM_APIS.unescape_rdf_value(" + (!noTC ? col : col + ",options=>'NO_TC=T'") + QueryUtils.getMaxVcLenArg(ctx) + ")";
        return unEscRet;
    }
    
    /**
     * Builds a CASE that evaluates Esc only when col contains a backslash and unEsc otherwise, so
     * rows without escapes skip the unescape call. col is placed inside the generated text, so it
     * must be a complete SQL expression.
     */
    protected static String wrapEsc(String col, String Esc, String unEsc) {
        String escRet = "CASE WHEN (INSTRB("+col+","+ESC_CHAR+") > 0)\nTHEN ("+Esc+")\nELSE (" + unEsc + ")\nEND";
        return escRet;

    }
    
    /**
     * Builds a condition that is true only when both type codes are literal types, both lang
     * values are null or xsd:string, and the dt values agree. A null dt2 falls back to dt1 and so
     * always matches, and two nulls compare as 1 = 1. Example: dt1 'x' with a null dt2 gives 'x' =
     * 'x', which is true.
     */
    protected static String argCompatible(String arg1, String arg2, String lang1, String lang2, String dt1, String dt2) {
        String ret = "(" + arg1 + " IN " +  "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')";
        ret += "\nAND " + arg2 + " IN " +  "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')";
        ret +=  "\nAND NVL(" + lang1 +  ",'" + "http://www.w3.org/2001/XMLSchema#string" + "') = '" + "http://www.w3.org/2001/XMLSchema#string" + "'"+
                "\nAND NVL(" + lang2 +  ",'" + "http://www.w3.org/2001/XMLSchema#string" + "') = '" + "http://www.w3.org/2001/XMLSchema#string" + "'"+
                "\nAND NVL(" + dt1 + ",1) = NVL(NVL(" + dt2 + "," + dt1 + "),1)" + ")";
        return ret;
    }
}
