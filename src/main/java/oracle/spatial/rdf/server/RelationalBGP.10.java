package oracle.spatial.rdf.server;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The shown code compares R2RML term maps between mapping rows and turns their SQL templates into
 * escaped SQL column expressions.
 */
public class RelationalBGP implements SPARQLBGP
{
    private SQLGenContext ctx = null;

    // row info keyed by RRrowid
    private HashMap<String /* RRrowid */, RRTabRowInfo> RRrowInfo_for_MatchingRow;

    /**
     * Characters that, following a backslash in an R2RML name, r2rmlNameToSqlName replaces with a
     * space.
     */
    private static Set<String> spcl_chars;

    /**
     * Returns the index of the first row in RRrowList, starting at startZ, whose
     * term at matchablePos can match the term at currentCompPos of the given row.
     *
     * @param currRRrowid2Compare [IN] RRrowid to find a match for
     * @param RRrowList [IN] list of candidate RRrowids
     * @param RRrowidStatus [IN] status flags of the candidates ("XX" prefix marks a non-matching one)
     * @param currentCompPos [IN] position compared in the input row ("subject", "predicate" or "object")
     * @param matchablePos [IN] position compared in the candidate rows
     * @param startZ [IN] index in RRrowList to start from
     *
     * @return index of the matching candidate, or -1 if there is none
     */
    private int findIndexOfMatchableRRrow(String currRRrowid2Compare,
                                          List<String> RRrowList,
                                          List<String> RRrowidStatus,
                                          String currentCompPos,
                                          String matchablePos,
                                          int startZ) throws RDFException, SQLException {

        int m = -1;

        RRTabRowInfo currInputRowInfo =
            RRrowInfo_for_MatchingRow.get(currRRrowid2Compare);

        log("Need to compare the [pos=" + currentCompPos + " of RRrowid=" +
            currRRrowid2Compare + "] for matchabilty: \n" +
            currInputRowInfo.toString());

        String typeI = null;
        String termTypeI = null;
        int exprTypeI = -1;
        String dtypeI = null;
        String ttypeI = null;
        String langI = null;

        // Unset term types default as in R2RML: subject IRI, object Literal, and a predicate is
        // always an IRI. An object given by a parent triples map is compared through the parent's
        // subject map (ps* fields), so it defaults to IRI and carries no datatype or language.
        if (currentCompPos.equals("subject")) {

            typeI = currInputRowInfo.sExpr;
            termTypeI = currInputRowInfo.sTermType;
            if (termTypeI == null)
                termTypeI = "<http://www.w3.org/ns/r2rml#IRI>";
            exprTypeI = currInputRowInfo.sExprType;
        } else if (currentCompPos.equals("predicate")) {
            typeI = currInputRowInfo.pExpr;
            termTypeI = "<http://www.w3.org/ns/r2rml#IRI>";
            exprTypeI = currInputRowInfo.pExprType;
        } else if (currentCompPos.equals("object") &&
                   currInputRowInfo.paTmap == null) {
            typeI =
                    currInputRowInfo.oExpr;
            termTypeI = currInputRowInfo.oTermType;
            if (termTypeI == null)
                termTypeI = "<http://www.w3.org/ns/r2rml#Literal>";
            exprTypeI = currInputRowInfo.oExprType;
            dtypeI = currInputRowInfo.oDataType;
            if (dtypeI != null)
                ttypeI = TYPE_FAMILY(dtypeI.substring(1, dtypeI.length() - 1));
            langI = currInputRowInfo.oLanguage;
        } else if (currentCompPos.equals("object") &&
                   currInputRowInfo.paTmap != null) { //object given by a parent triples map
            typeI = currInputRowInfo.psExpr;
            termTypeI = currInputRowInfo.psTermType;
            if (termTypeI == null)
                termTypeI = "<http://www.w3.org/ns/r2rml#IRI>";
            exprTypeI = currInputRowInfo.psExprType;
        }
        for (int z = startZ; z < RRrowList.size(); ++z) {
            String currentJCrowid2Compare = RRrowList.get(z);
            String matchablePosStatus = RRrowidStatus.get(z);

            // Every status entry must have at least two characters, or substring throws.
            if (matchablePosStatus.substring(0, 2).equals("XX")) { //candidate marked as non-matching
                log("rejected b/c this candidate RRrowid is marked as NON-MATCHING: RRrowid=" +
                    currentJCrowid2Compare + " MatchInfo: " +
                    matchablePosStatus);
                continue;
            }
            RRTabRowInfo matchableRowInfo =
                RRrowInfo_for_MatchingRow.get(currentJCrowid2Compare);

            log("... [z(index)=" + z + "] for matchabilty with [pos=" +
                matchablePos + " of RRrowid=" + currentJCrowid2Compare +
                "]: \n" + matchableRowInfo.toString());

            String typeJ = null;
            String termTypeJ = null;
            int exprTypeJ = -1;
            String dtypeJ = null;
            String ttypeJ = null;
            String langJ = null;

            if (matchablePos.equals("subject")) {
                typeJ = matchableRowInfo.sExpr;
                termTypeJ = matchableRowInfo.sTermType;
                if (termTypeJ == null)
                    termTypeJ = "<http://www.w3.org/ns/r2rml#IRI>";
                exprTypeJ = matchableRowInfo.sExprType;
            } else if (matchablePos.equals("predicate")) {
                typeJ = matchableRowInfo.pExpr;
                termTypeJ = "<http://www.w3.org/ns/r2rml#IRI>";
                exprTypeJ = matchableRowInfo.pExprType;
            } else if (matchablePos.equals("object") &&
                       matchableRowInfo.paTmap == null) {
                typeJ = matchableRowInfo.oExpr;
                termTypeJ = matchableRowInfo.oTermType;
                if (termTypeJ == null)
                    termTypeJ = "<http://www.w3.org/ns/r2rml#Literal>";
                exprTypeJ = matchableRowInfo.oExprType;
                dtypeJ = matchableRowInfo.oDataType;
                if (dtypeJ != null)
                    ttypeJ = TYPE_FAMILY(dtypeJ.substring(1, dtypeJ.length() -
                                                          1));
                langJ = matchableRowInfo.oLanguage;
            } else if (matchablePos.equals("object") &&
                       matchableRowInfo.paTmap !=
                       null) { //object given by a parent triples map
                typeJ = matchableRowInfo.psExpr;
                termTypeJ = matchableRowInfo.psTermType;
                if (termTypeJ == null)
                    termTypeJ = "<http://www.w3.org/ns/r2rml#IRI>";
                exprTypeJ = matchableRowInfo.psExprType;
            }

            //easy TYPE rejects
            log("checking for easy rejects: ");

            // Term type is checked first. A null termTypeJ, left by an unrecognised matchablePos,
            // never equals and so rejects the candidate.
            if (!termTypeI.equals(termTypeJ)) {
                log("rejected due to termType mismatch: target=" + termTypeI +
                    " vs. candidate=" + termTypeJ);
                continue;
            }

            //reject incompatible datatypes or language tags
            if ((dtypeI == null && dtypeJ != null) ||
                (dtypeI != null && dtypeJ == null) ||
                ((dtypeI != null && dtypeJ != null) &&
                 (!ttypeI.equals(ttypeJ) ||
                  (ttypeI.equals("OTHER") && !dtypeI.equals(dtypeJ))))) {
                log("rejected due to datatype (type_family) mismatch: target=" +
                    dtypeI + " (type_family: " + ttypeI + ") vs. candidate=" +
                    dtypeJ + " (type_family: " + ttypeJ + ")");
                continue;
            } else if ((langI == null && langJ != null) ||
                       (langI != null && langJ == null) ||
                       (langI != null && langJ != null &&
                        !langI.equals(langJ))) {
                log("rejected due to language mismatch: target=" + langI +
                    " vs. candidate=" + langJ);
                continue;
            }

            log("checking for easy ACCEPTs: ");

            // accept if either side is column-valued
            if (exprTypeI == RRTabRowInfo.MapExprType_COLUMN.intValue() ||
                exprTypeJ == RRTabRowInfo.MapExprType_COLUMN.intValue()) {

                m = z;
                log("--- GOT An E-Z MATCHABLE! --- setting m=" + m);
                log("ACCEPTED due to one or both exprType being col-valued: target=" +
                    exprTypeI + " vs. candidate=" + exprTypeJ);
                break;
            }

            //check for equality of [SQL-templates]
            if (typeI.equals(typeJ)) {
                m = z;
                //record the first successful match
                log("--- GOT An E-Z MATCHABLE! --- setting m=" + m);
                log("ACCEPTED b/c the two expressions are equal: target=" +
                    typeI + " vs. candidate=" + typeJ);

                break;
            }
            // otherwise compare the two SQL templates
            else if (matchableSqlTemplatePair(typeJ, typeI, matchableRowInfo,
                                              currInputRowInfo,
                                              matchablePos, currentCompPos,
                                              ctx)) {
                m = z;
                log("--- GOT A MATCHABLE (including extra scruty if min-pfx min-sfx based matchability)! --- setting m=" +
                    m);
                break;
            }
        } //end-for-loop
        // This is the index of the first acceptable candidate at or after startZ, so a caller can
        // resume from m + 1. It is -1 when none qualifies.
        return m;
    }

    // converts an R2RML name to a SQL name: a delimiter followed by a special char
    // becomes a space
    private static String r2rmlNameToSqlName(String r2rml_name,
                                             SQLGenContext ctx) {
        StringBuffer sb = new StringBuffer(" ");
        int index = 0;
        RelationalBGP.log_static(r2rml_name, ctx.R2RFlags);
        int length = r2rml_name.length();
        while (index < length) {
            int idx;
            idx = r2rml_name.indexOf("\\", index);
            if (idx != -1) {
                //found
                RelationalBGP.log_static("delimiter found at position : " +
                                   idx, ctx.R2RFlags);
                if (idx > index)
                    sb.append(r2rml_name.substring(index, idx -
                                                   1));
                //check if next char of delim in the special char
                if ((idx + 1 < length) &&
                    (spcl_chars.contains(r2rml_name.charAt(idx + 1)))) {
                    // if so append space and start copying from after the special char
                    sb.append(" ");
                    index = idx + 2;
                } else {
                    index = idx + 1;
                }
            } else {
                // no more delimiters: copy the rest
                sb.append(r2rml_name.substring(index, length));
                break;
            }
        }
        RelationalBGP.log_static("sqlName derived from r2rmlName is : " +
                           sb.toString(), ctx.R2RFlags);
        return sb.toString();
    }

    /**
     * Strips a leading and a trailing " || ", one single quote at each end, then turns doubled
     * quotes into one. " || 'it''s' || " gives "it's".
     */
    private static String trimConcatOperAndSingleQuotes(String str) {
        //remove concat string (" || ") operators (including white spaces) and single-quotes surounding
        // a const string
        int start_idx = 0;
        if (str.indexOf(" || ") == 0)
            start_idx = " || ".length(); //skip it
        int end_idx = str.length() - 1;
        // remove the first char if single-quote
        if (start_idx == str.length())
            return "";
        else if (str.substring(start_idx, start_idx + 1).equals("'"))
            start_idx++;
        // if the string has concat oper at the end, remove it
        // remove the last char if single-quote
        if (str.lastIndexOf(" || ") ==
            (str.length() - " || ".length()))
            end_idx -= " || ".length();
        if (str.substring(end_idx, end_idx + 1).equals("'"))
            end_idx--;
        return str.substring(start_idx, end_idx + 1).replace("''", "'");
    }

    // indicating whether an column is encoded or used raw, depending on it's datatype
    private static boolean isEscNeededForColDatatype(String d) {
        return !(d.equals("NUMBER") || d.equals("DATE"));
    }

    /*
 * helper function to strip off the template portion and parse the
 * SQLexpr and return it after straightening up the array indices
 */
    private static String sqlTempl2sqlExpr(String r2rml_templ_sql,
                                           String term_type,
                                           String alias,
                                           StringBuffer notNullColCondExpr,
                                           List<String> _colList,
                                           List<String> _strList,
                                           List<String> colDtypeList,
                                           Set<String> notNullColsSet,
                                           SQLGenContext ctx) throws SQLException {
        String raw_alias =
            alias;
        RelationalBGP.log_static("sqlTempl2sqlExpr: r2rmlTemplsql=" +
                           r2rml_templ_sql + " alias=" + alias +
                           " useAlias=" + raw_alias + "\n", ctx.R2RFlags);

        RelationalBGP.log_static("input => r2rmlTemplsql: " + r2rml_templ_sql,
                           ctx.R2RFlags);

        //wrap with url_esc in main otuput sql if term_type is IRI
        String url_escape_beg = "sdo_rdf.pencd(";
        String url_escape_end = ",1)";
        boolean noURLescape = false;

        // R2RFlags check overrides network_storage_form option in graph pattern
        if ((ctx.R2RFlags & 0x100L) > 0L) {
            url_escape_beg = "";
            url_escape_end = "";
            noURLescape = true;
        } else if (ctx.networkStorageForm.equals("UNESC")) {
            url_escape_end = ",1,p_network_storage_form=>'UNESC')";
        } else if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_20c)) {
            url_escape_end = ",1,p_network_storage_form=>'ESC')";
        }

        //wrap with str_esc in main otuput sql depending on term_type
        String string_escape_beg = "sem_apis.escape_rdf_value(";
        String string_escape_end = ")";
        if ((ctx.R2RFlags & 0x200L) > 0L) {
            string_escape_beg = "";
            string_escape_end = "";
        }
        else if ((ctx.R2RFlags & 0x20000L) >
                 0L) {
            string_escape_end = ", options=>' ESC_SBYTE_OPT=F ')";
            if (ctx.noTC) {
                // Drops the closing "')" so that NO_TC=T lands inside the same options string,
                // giving ", options=>' ESC_SBYTE_OPT=F  NO_TC=T')".
                string_escape_end = string_escape_end.substring(0, string_escape_end.length() - 2) + " NO_TC=T')";
            }
        }
        RelationalBGP.log_static("ctx.R2RFlags=" + ctx.R2RFlags +
                           " url_escape:" + url_escape_beg + url_escape_end,
                           ctx.R2RFlags);
        RelationalBGP.log_static("ctx.R2RFlags=" + ctx.R2RFlags +
                           " ttl_escape:" + string_escape_beg +
                           string_escape_end, ctx.R2RFlags);

        // The template has the form "<count>#<begin>:<end>,...SQLexpr=<expr>": a count of column
        // references, then one 1-based, inclusive begin:end pair per column, pointing into the
        // text after "SQLexpr=". For "1#5:30,SQLexpr=..." there is one column, and it spans expr
        // indexes 4 to 29 after the -1 adjustment.
        String workSQLexpr =
            r2rml_templ_sql.substring(r2rml_templ_sql.indexOf("SQLexpr=") +
                                      "SQLexpr=".length(),
                                      r2rml_templ_sql.length());
        int strstartIdx = 0;

        int numColExprs = -1; // number of column references in the template
        int idxSharp = r2rml_templ_sql.indexOf('#');
        // A missing '#' or an unparseable count returns null instead of throwing. The pair parsing
        // below has no such guard.
        if (idxSharp == -1)
            return null; // parse error
        try {
            numColExprs =
                    Integer.parseInt(r2rml_templ_sql.substring(0, idxSharp));
        } catch (Exception ex) {
            return null;
        }

        StringBuffer out_sqlExpr = new StringBuffer("");
        // column positions follow '#' as "begin:end," pairs
        int currChrPos = idxSharp + 1;
        for (int parseIdx = 0; parseIdx < numColExprs;
             parseIdx++) {
            int last_begIdx =
                Integer.parseInt(r2rml_templ_sql.substring(currChrPos,
                                                           r2rml_templ_sql.indexOf(':',
                                                                                   currChrPos))) -
                1;
            currChrPos = r2rml_templ_sql.indexOf(':', currChrPos) + 1;
            int last_endIdx =
                Integer.parseInt(r2rml_templ_sql.substring(currChrPos,
                                                           r2rml_templ_sql.indexOf(',',
                                                                                   currChrPos))) -
                1;
            currChrPos = r2rml_templ_sql.indexOf(',', currChrPos) + 1;

            // Constant text between columns goes into the SQL unchanged, while _strList gets it
            // with concat operators and quotes trimmed. After the final segment, _strList holds
            // numColExprs + 1 entries.
            String strExp = workSQLexpr.substring(strstartIdx, last_begIdx);
            out_sqlExpr.append(strExp);
            _strList.add(trimConcatOperAndSingleQuotes(strExp));

            // With a null alias no SQL is built: only _strList is filled, and the method returns
            // null.
            if (alias != null) {
                RelationalBGP.log_static("alias=" + alias + " url_escape_beg=: " +
                                   url_escape_beg + " url_escape_end=" +
                                   url_escape_end, ctx.R2RFlags);
                if (term_type.equals("<http://www.w3.org/ns/r2rml#IRI>")) {
                    // IRI columns get the URL escape only when escaping is on and the column's
                    // datatype needs it; a null colDtypeList means every column is escaped.
                    // colDtypeList is read by parseIdx, so it must hold at least numColExprs
                    // entries. Literal columns always get the string wrapper, which is empty under
                    // flag 0x200. Other term types are left unwrapped.
                    if (!noURLescape && (colDtypeList == null ||
                                         isEscNeededForColDatatype(colDtypeList.get(parseIdx)))) // only append "url_escape_beg" if ...
                            out_sqlExpr.append(url_escape_beg);
                } else if (term_type.equals("<http://www.w3.org/ns/r2rml#Literal>")) {
                    out_sqlExpr.append(string_escape_beg);
                }
                out_sqlExpr.append(raw_alias);
                // Each column reference is expected to start with the placeholder
                // "\"___oRa$R2RML_Ltab___\"." which is skipped here. raw_alias is written in its
                // place with nothing in between, so the alias must carry its own separator.
                String raw_colName =
                        workSQLexpr.substring(last_begIdx + "\"___oRa$R2RML_Ltab___\".".length(),
                                              last_endIdx + 1);

                RelationalBGP.log_static("colName=" + raw_colName, ctx.R2RFlags);
                // change it to upper case if user didn't specify it in quotes
                int col_len = raw_colName.length();
                // Unquoted column names are uppercased to match how the database folds unquoted
                // identifiers. A name in double quotes keeps its case.
                if ((raw_colName.charAt(0) != '\"') ||
                    (raw_colName.charAt(col_len - 1) != '\"')) {
                    raw_colName = raw_colName.toUpperCase();
                    RelationalBGP.log_static("NORMALIZED colName=" + raw_colName,
                                       ctx.R2RFlags);
                }
                out_sqlExpr.append(raw_colName);
                if (term_type.equals("<http://www.w3.org/ns/r2rml#IRI>")) {
                    if (!noURLescape && (colDtypeList == null ||
                        isEscNeededForColDatatype(colDtypeList.get(parseIdx))))
                        out_sqlExpr.append(url_escape_end);
                } else if (term_type.equals("<http://www.w3.org/ns/r2rml#Literal>")) {
                    out_sqlExpr.append(string_escape_end);
                }

                // not-null col cond, added only once
                _colList.add(raw_colName);
                // The NOT NULL condition is appended only if the same text is not already present.
                // _colList still receives every occurrence, so a column used twice appears twice
                // there.
                String colCond =
                    " AND " + raw_alias + raw_colName + " is NOT NULL";
                if (notNullColCondExpr != null &&
                    notNullColCondExpr.toString().indexOf(colCond) < 0)
                    notNullColCondExpr.append(colCond);
                if (notNullColsSet != null)
                    notNullColsSet.add(raw_alias + raw_colName);
            }
            strstartIdx = last_endIdx + 1;
        }
        // handle the last string expr in the list
        if (strstartIdx > workSQLexpr.length()) {
            _strList.add("");
        } else {
            String strExp =
                workSQLexpr.substring(strstartIdx, workSQLexpr.length());
            out_sqlExpr.append(strExp);
            _strList.add(trimConcatOperAndSingleQuotes(strExp));
        }
        RelationalBGP.log_static("strList.size()=" + _strList.size() + " : " +
                           _strList, ctx.R2RFlags);
        if (alias != null) {
            RelationalBGP.log_static("colList.size()=" + _colList.size() + " : " +
                               _colList, ctx.R2RFlags);
            if (notNullColCondExpr != null)
                RelationalBGP.log_static("notNullColCondExpr: " +
                                   notNullColCondExpr.toString(), ctx.R2RFlags);
            RelationalBGP.log_static("urifmt2sql: out_sqlExpr=\n" +
                               out_sqlExpr.toString() + "\n", ctx.R2RFlags);
            return out_sqlExpr.toString();
        }
        return null;
    } // end-sqlTempl2sqlExpr

    /**
     * \n, \t and \r become the control characters. Any other escaped character is kept without its
     * backslash, so \" gives " and \\ gives \. A backslash as the last character makes charAt
     * throw.
     */
    private static String unesc_turtle_constant(String esc_val,
                                                SQLGenContext ctx) {
        /* replace escape sequences with original chars.
         ** */
        RelationalBGP.log_static("esc_val=" + esc_val, ctx.R2RFlags);
        StringBuffer unesc_val = new StringBuffer("");
        for (int i = 0; i < esc_val.length(); ) {
            int j = esc_val.indexOf('\\', i);
            if (j < 0) {
                unesc_val =
                        unesc_val.append(esc_val.substring(i, esc_val.length()));
                //no more escape sequences; exit
                break;
            }
            if (j > i) { // copy segment not containing escape char
                unesc_val = unesc_val.append(esc_val.substring(i, j));
            }
            char chr = esc_val.charAt(j + 1); // set chr depending on esc seq
            if (chr == 'n')
                unesc_val = unesc_val.append("\n");
            else if (chr == 't')
                unesc_val = unesc_val.append("\t");
            else if (chr == 'r')
                unesc_val = unesc_val.append("\r");
            else
                unesc_val = unesc_val.append(chr);
            // Skips both the backslash and the escaped character.
            i = j + 2;
        }
        RelationalBGP.log_static("unesc_val=" + unesc_val, ctx.R2RFlags);
        return unesc_val.toString();
    } // end-unesc_turtle_constant

    /********* vname() START *********/
    // SQL CASE expressions over lexical RDF term strings
    private static String vname(String c) {
        String vname = "(CASE WHEN " + c + " is NULL" + " THEN " + "NULL";
        vname += " WHEN (" + c + " LIKE '<%>')" + " THEN substr(" + c + ",2,length(" + c + ")-2)";
        vname += " WHEN (substr(" + c + ",1,2)='_:')" + " THEN " + c;
        vname += " WHEN (" + c + " LIKE '\"%\"')" + " THEN substr(" + c + ",2,length(" + c + ")-2)";
        vname += " WHEN (" + c + " LIKE '\"%\"^^<%>')" + " THEN substr(" + c + ",2,instr(" + c + ",'\"^^<',-1)-2)";
        vname += " WHEN (" + c + " LIKE '\"%\"@%')" + " THEN substr(" + c + ",2,instr(" + c + ",'\"@',-1)-2)";
        vname += " ELSE sdo_rdf.raise_parse_error('Invalid RDF term syntax', " + c + ")";
        vname += " END)";
        return vname;
    }

    private static String vtype(String c) {
        String vtype = "(CASE WHEN " + c + " is NULL" + " THEN " + "NULL";
        vtype += " WHEN (" + c + " LIKE '<%>')" + " THEN 'URI'";
        vtype += " WHEN (substr(" + c + ",1,2)='_:')" + " THEN 'BLN'";
        vtype += " WHEN (" + c + " LIKE '\"%\"' OR " + c + " LIKE '\"%\"^^<%>' OR " + c + " LIKE '\"%\"@%')" + " THEN 'LIT'";
        vtype += " ELSE sdo_rdf.raise_parse_error('Invalid RDF term syntax', " + c + ")";
        vtype += " END)";
        return vtype;
    }

    private static String vnpfx(String c) {
        String vnpfx = "(CASE WHEN " + c + " is NULL" + " THEN " + "NULL";
        vnpfx += " WHEN (" + c + " LIKE '<%>')" + " THEN NVL(substr(substr(" + c + ",2,length(" + c + ")-2),1,instr(translate(substr(" + c + ",2,length(" + c + ")-2),'/#','::'),':',-1)),substr(" + c + ",2,length(" + c + ")-2))";
        vnpfx += " WHEN (substr(" + c + ",1,2)='_:')" + " THEN " + c;
        vnpfx += " WHEN (" + c + " LIKE '\"%\"')" + " THEN substr(" + c + ",2,length(" + c + ")-2)";
        vnpfx += " WHEN (" + c + " LIKE '\"%\"^^<%>')" + " THEN substr(" + c + ",2,instr(" + c + ",'\"^^<',-1)-2)";
        vnpfx += " WHEN (" + c + " LIKE '\"%\"@%')" + " THEN substr(" + c + ",2,instr(" + c + ",'\"@',-1)-2)";
        vnpfx += " ELSE sdo_rdf.raise_parse_error('Invalid RDF term syntax', " + c + ")";
        vnpfx += " END)";
        return vnpfx;
    }

    /**
     * The rest of the IRI after the vnpfx prefix, "b" in that example. It is NULL for non-IRIs and
     * for an IRI with no separator.
     */
    private static String vnsfx(String c) {
        String vnsfx = "(CASE WHEN " + c + " is NULL" + " THEN " + "NULL";
        vnsfx += " WHEN (" + c + " LIKE '<%>')" + " THEN substr(substr(" + c + ",2,length(" + c + ")-2),length(substr(substr(" + c + ",2,length(" + c + ")-2),1,instr(translate(substr(" + c + ",2,length(" + c + ")-2),'/#','::'),':',-1)))+1)";
        vnsfx += " ELSE " + "NULL";
        vnsfx += " END)";
        return vnsfx;
    }

    private static String ltype(String c) {
        String ltype = "(CASE WHEN " + c + " is NULL" + " THEN " + "NULL";
        ltype += " WHEN (" + c + " LIKE '\"%\"^^<%>')" + " THEN substr(" + c + ",instr(" + c + ",'\"^^<',-1)+4,length(" + c + ")-instr(" + c + ",'\"^^<',-1)-4)";
        ltype += " ELSE NULL";
        ltype += " END)";
        return ltype;
    }

    private static String latag(String c) {
        String latag = "(CASE WHEN " + c + " is NULL" + " THEN " + "NULL";
        latag += " WHEN (" + c + " LIKE '\"%\"@%' AND " + c + " NOT LIKE '\"%\"' AND " + c + " NOT LIKE '\"%>')" + " THEN substr(" + c + ",instr(" + c + ",'\"@',-1)+2)";
        latag += " ELSE NULL";
        latag += " END)";
        return latag;
    }
    /********* vname() END *********/
}
