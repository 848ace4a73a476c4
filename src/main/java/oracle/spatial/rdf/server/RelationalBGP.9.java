package oracle.spatial.rdf.server;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class RelationalBGP implements SPARQLBGP
{

    // Compares the TFTs of a left and a right component; a positive matchability
    // status means matchable. If SPARQLtable is given, outputs[0] receives the
    // optimizable join condition and outputs[1] tells how to use it.
    private static String
    matchabilityPlusCond(String[] outputs,
                         TFTinfo LT, TFTinfo RT,
                         String BC_id_l, int numComp_l,
                         String BC_id_r, int numComp_r,
                         String SPARQLtable,
                         HashMap<String, RRTabRowInfo> BCmap_matchableAL,
                         SQLGenContext ctx) throws RDFException, SQLException {

        log_static("Entered matchabilityPlusCond", ctx.R2RFlags);
        log_static("L_TFTinfo:\n" + LT.toString(), ctx.R2RFlags);
        log_static("R_TFTinfo:\n" + RT.toString(), ctx.R2RFlags);

        int i;

        // literals are compared by datatype family only; exact datatype comparison is off
        boolean compareExactDatatype = false;

        // Result codes: 3 same TFT, 2 same fixed strings with comparable column types, 1 templates
        // matchable in general, 0 not a Template-Template IRI pair, -1 templates not matchable, -2
        // column types not comparable, -3 literal datatype families differ, -4 term types differ.
        // Only positive values give MATCHABLE.
        int matchability_status = 0;
        String optimizable_cond_for_current_SPARQL_result_row = "";

        TFTinfo L, R;
        RRTabRowInfo LBC, RBC;

        List<String> colList_l, colList_r;

        // Both BC ids must be keys of BCmap_matchableAL and numComp_l/numComp_r valid indexes into
        // colLists; a missing key fails with NullPointerException on the next lines.
        LBC       = BCmap_matchableAL.get(BC_id_l);
        RBC       = BCmap_matchableAL.get(BC_id_r);

        colList_l = LBC.colLists.get(numComp_l);
        colList_r = RBC.colLists.get(numComp_r);

        L = LT;
        R = RT;

        // Term types must agree first; literal pairs then need the same datatype family, and only
        // then are the expression types compared.
        if (!L.termType.equals(R.termType))
            {
                matchability_status = -4;
            }
        else
            {
                boolean isLiteral = false;
                if (L.termType.equals("<http://www.w3.org/ns/r2rml#Literal>"))
                    isLiteral = true;
                if (
                    (isLiteral)
                    &&(!compareExactDatatype)
                    &&(!L.datatype_family.equals(R.datatype_family))
                    )
                    matchability_status = -3;
                else
                    {
                        if (
                            (isLiteral)
                            &&(compareExactDatatype)
                            &&(!L.datatype.equals(R.datatype))
                            )
                            matchability_status = -3;
                        else
                            // Case: Template-Template
                            if (
                                (L.exprType == RRTabRowInfo.MapExprType_TEMPLATE.intValue())
                                &&(R.exprType == RRTabRowInfo.MapExprType_TEMPLATE.intValue())
                                ) {
                                log_static("Case: Template-Template", ctx.R2RFlags);
                                if ((L.termType.equals("<http://www.w3.org/ns/r2rml#IRI>"))
                                    &&(R.termType.equals("<http://www.w3.org/ns/r2rml#IRI>")))
                                    {
                                        log_static("sub-case: Template-Template/IRI-IRI", ctx.R2RFlags);
                                        // Case: Template-Template/IRI-IRI
                                        if(
                                           (L.TFTidx == R.TFTidx)) {
                                            log_static("leaf-case: Template-Template/IRI-IRI + congruent TFTs", ctx.R2RFlags);
                                            // The same TFTidx on both sides pairs column i of the
                                            // left with column i of the right.
                                            matchability_status = 3;
                                            log_static("leaf-case: Template-Template/IRI-IRI + congruent TFTs: matchability_status" + matchability_status, ctx.R2RFlags);
                                            // outputs needs at least two slots when SPARQLtable is
                                            // non-null. Nothing is written on a NOT-MATCHABLE
                                            // result, and the branch with numIsolStrs of 0 writes
                                            // only outputs[1].
                                            if (SPARQLtable != null)
                                                {
                                                    if (L.numIsolStrs > 0)
                                                        {
                                                            // A column gets an equality only when the
                                                            // strIsolList entries on both sides of it (i and
                                                            // i+1) are non-null, so strIsolList needs numCols+1
                                                            // entries. Example: SPARQLtable T with left column
                                                            // a1 and right column b1 yields " AND T.a1=T.b1".
                                                            for (i=0; i<L.numCols; i++)
                                                                {
                                                                    if ((L.strIsolList.get(i) != null) && (L.strIsolList.get(i+1)!=null))
                                                                        {
                                                                            optimizable_cond_for_current_SPARQL_result_row +=
                                                                                " AND " + SPARQLtable + "." + colList_l.get(i) +
                                                                                "=" + SPARQLtable + "." + colList_r.get(i);
                                                                        }
                                                                }
                                                            outputs[0] = optimizable_cond_for_current_SPARQL_result_row;
                                                            // REPLACE only when numIsolStrs equals numCols+1;
                                                            // otherwise the equalities are appended to the
                                                            // caller's condition rather than replacing it.
                                                            if (L.numIsolStrs == L.numCols+1)
                                                                {
                                                                    outputs[1] = "REPLACE_NON_OPTIM_COND";
                                                                }
                                                            else
                                                                {
                                                                    outputs[1] = "APPEND_TO_NON_OPTIM_COND";
                                                                }
                                                        }
                                                    else
                                                        {
                                                            outputs[1] = "NO_OPTIM_COND_POSSIBLE";
                                                        }
                                                }
                                        }
                                        else
                                            {
                                                // TFTs are NOT congruent
                                                if (L.strList.equals(R.strList))
                                                    {
                                                        // isNumericCond stays 1 only if every column
                                                        // produced an equality, and then chooses REPLACE
                                                        // over APPEND below. Columns are paired by index, so
                                                        // R.colTypeList must be at least as long as
                                                        // L.colTypeList.
                                                        int isNumericCond = 1;
                                                        matchability_status = 2;
                                                        for (i=0; i<L.colTypeList.size(); i++)
                                                            {
                                                                String colType_l = L.colTypeList.get(i);
                                                                String colType_r = R.colTypeList.get(i);
                                                                String left_col_ref = "";
                                                                String right_col_ref= "";
                                                                if (colType_l.equals(colType_r))
                                                                    {
                                                                        // Same column type: all four bordering strIsolList
                                                                        // entries, left and right, must be non-null for an
                                                                        // equality; otherwise this column is left to the
                                                                        // caller's condition.
                                                                        if (
                                                                            (L.strIsolList.get(i) == null)
                                                                            ||(L.strIsolList.get(i+1) == null)
                                                                            ||(R.strIsolList.get(i) == null)
                                                                            ||(R.strIsolList.get(i+1) == null)
                                                                            )
                                                                            isNumericCond = 0;
                                                                        else
                                                                            if (SPARQLtable != null)
                                                                                {
                                                                                    optimizable_cond_for_current_SPARQL_result_row +=
                                                                                        " AND " + SPARQLtable + "." + colList_l.get(i) +
                                                                                        "=" + SPARQLtable + "." + colList_r.get(i);
                        
                                                                                }
                                                                    }
                                                                else
                                                                    {
                                                                        // col types are non-equal
                                                                        if (colType_l.equals("STRING"))
                                                                            {
                                                                                // STRING against another type: unlike the equal-type
                                                                                // case, one side with both bordering entries
                                                                                // non-null is enough here and in the mirrored case
                                                                                // below. The non-STRING side is wrapped in to_char
                                                                                // so both sides compare as strings.
                                                                                if (
                                                                                    ((L.strIsolList.get(i) == null)
                                                                                     ||(L.strIsolList.get(i+1) == null)
                                                                                     )
                                                                                    &&
                                                                                    ((R.strIsolList.get(i) == null)
                                                                                     ||(R.strIsolList.get(i+1) == null)
                                                                                     )
                                                                                    )
                                                                                    isNumericCond = 0;
                                                                                else
                                                                                    if (SPARQLtable != null)
                                                                                        {
                                                                                            optimizable_cond_for_current_SPARQL_result_row +=
                                                                                                " AND " + SPARQLtable + "." + colList_l.get(i) +
                                                                                                "=to_char(" + SPARQLtable + "." + colList_r.get(i)+")";
                        
                                                                                        }
                                                                            }
                                                                        else
                                                                            if (colType_r.equals("STRING"))
                                                                                {
                                                                                    if (
                                                                                        ((L.strIsolList.get(i) == null)
                                                                                         ||(L.strIsolList.get(i+1) == null)
                                                                                         )
                                                                                        &&
                                                                                        ((R.strIsolList.get(i) == null)
                                                                                         ||(R.strIsolList.get(i+1) == null)
                                                                                         )
                                                                                        )
                                                                                        isNumericCond = 0;
                                                                                    else
                                                                                        if (SPARQLtable != null)
                                                                                            {
                                                                                                optimizable_cond_for_current_SPARQL_result_row +=
                                                                                                    " AND " +
                                                                                                    "to_char(" + SPARQLtable + "." + colList_l.get(i) + ")" +
                                                                                                    "=" +
                                                                                                    SPARQLtable + "." + colList_r.get(i)
                                                                                                    ;
                        
                                                                                            }
                                                                                }
                                                                            else
                                                                                if (
                                                                                    (
                                                                                     (colType_l.equals("NUMBER"))
                                                                                     ||(colType_l.equals("BFLOAT"))
                                                                                     ||(colType_l.equals("BDOUBLE"))
                                                                                     )
                                                                                    &&
                                                                                    (
                                                                                     (colType_r.equals("NUMBER"))
                                                                                     ||(colType_r.equals("BFLOAT"))
                                                                                     ||(colType_r.equals("BDOUBLE"))
                                                                                     )
                                                                                    )
                                                                                    {
                                                                                        // Numeric types among NUMBER, BFLOAT and BDOUBLE
                                                                                        // compare directly, but as in the equal-type case
                                                                                        // all four bordering entries must be non-null.
                                                                                        if (
                                                                                            ((L.strIsolList.get(i) == null)
                                                                                             ||(L.strIsolList.get(i+1) == null)
                                                                                             )
                                                                                            ||
                                                                                            ((R.strIsolList.get(i) == null)
                                                                                             ||(R.strIsolList.get(i+1) == null)
                                                                                             )
                                                                                            ) {
                                                                                            isNumericCond = 0;
                                                                                        }
                                                                                        else
                                                                                            if (SPARQLtable != null)
                                                                                                {
                                                                                                    optimizable_cond_for_current_SPARQL_result_row +=
                                                                                                        " AND " + SPARQLtable + "." + colList_l.get(i) +
                                                                                                        "=" + SPARQLtable + "." + colList_r.get(i);
                        
                                                                                                }
                                                                                    }
                                                                                else
                                                                                    {
                                                                                       // Any other type pair cannot be compared. The break
                                                                                       // leaves a partial condition that is never written
                                                                                       // to outputs, since the status is then negative.
                                                                                       matchability_status = -2;
                                                                                       break;
                                                                                    }
                                                                    }
                                                            }
                                                        if ((SPARQLtable != null)&&(matchability_status>0))
                                                            {
                                                                outputs[0] = optimizable_cond_for_current_SPARQL_result_row;
                                                                if (isNumericCond != 0)
                                                                    outputs[1] = "REPLACE_NON_OPTIM_COND";
                                                                else
                                                                    {
                                                                        // With some columns covered, the equalities are
                                                                        // appended; with none, the caller keeps its whole
                                                                        // condition.
                                                                        if (!optimizable_cond_for_current_SPARQL_result_row.equals(""))
                                                                            outputs[1] = "APPEND_TO_NON_OPTIM_COND";
                                                                        else
                                                                            outputs[1] = "NO_OPTIM_COND_POSSIBLE";
                                                                    }
                                                            }
                                                    }
                                                else {
                                                    // fixed strings differ: fall back to matching the templates
                                                    String left_var_pattern  = LBC.sExpr;
                                                    String right_var_pattern = RBC.sExpr;
                        
                                                    // Fixed strings differ: matchability is decided on
                                                    // the whole template strings without column types,
                                                    // and this branch writes nothing to outputs, so
                                                    // status 1 never comes with a join condition.
                                                    if (matchableSqlTemplatePair(left_var_pattern,
                                                                                 right_var_pattern,
                                                                                 ctx))
                                                        {
                                                            matchability_status = 1;
                                                            log_static("matchabilityPlusCond: general case: matchable templates: " +
                                                                       left_var_pattern + " and " + right_var_pattern, ctx.R2RFlags);
                                                        }
                                                    else
                                                        matchability_status = -1;
                                                    log_static("leaf-case: Template-Template/IRI-IRI + general case: matchability_status" + matchability_status, ctx.R2RFlags);
                                                }
                                            }
                                    }
                            }
                        else {
                            // L,R non-(Template-Template)
                            matchability_status = 0;
                        }
                    }
            }
        
        log_static("matchabilityPlusCond: matchability_status=" + matchability_status, ctx.R2RFlags);
        if(matchability_status > 0)
            return "MATCHABLE";
        return "NOT-MATCHABLE";
    }

	

	/**
	 * A leading '<' means TURTLE_IRI even if SQLexpr= occurs later; otherwise SQLexpr= anywhere
	 * means SQL_TEMPLATE. An empty string makes charAt(0) throw.
	 */
	private static  String
    typeOfSqlTemplate(final String sqlTemplate, final SQLGenContext ctx)
    {
        if (sqlTemplate.charAt(0) == '<')
            return "TURTLE_IRI";
        else {
            if (sqlTemplate.indexOf("SQLexpr=") < 0)
                return "TURTLE_NON_IRI";            
            else
                return "SQL_TEMPLATE";
        }
    }
    
    // this is a more generic version of matchableSqlTemplateAndConstant:
    // it also collects the column values of a unique match into outColValList
    private static boolean
    matchableSqlTemplateAndConstant_genCondInfo(List<String> strList,
                                                List<String> templateColList,
                                                List<String> colTypeList,
                                                String constant,
                                                List<String> outColValList,
                                                SQLGenContext ctx)
        {
            log_static("matchableSqlTemplateAndConstant_genCondInfo: INPUT:\n strList=" + strList + "\n constant=" + constant + "\n colList=" + templateColList + "\n colTypeList=" + colTypeList, ctx.R2RFlags);
            // strList holds the fixed strings around the columns, so len is the column count: [a,
            // -, b] has two columns. An empty strList makes get(0) throw.
            int len                     = strList.size()-1;
            String first_str            = strList.get(0);

            // template without columns: the constant must equal its only string
            if (len==0) {
                // No columns: plain equality, and outColValList stays empty.
                if (!first_str.equals(constant)) {
                    return false;
                }
                else
                    return true;
            }

            String last_str             = strList.get(len);
            int len_constant            = constant.length();
            int i;

            // leftmost match determination
            int match_start_pos;
            // The first fixed string must start the constant; an empty first string is found at 0
            // and always passes.
            match_start_pos = constant.indexOf(first_str);
            if (match_start_pos != 0)
                {
                    log_static("filter NOT-MATCHABLE: first_str (" + first_str + ") leftmost match starts at pos=" + match_start_pos, ctx.R2RFlags);
                    return false;
                }

            // rightmost match determination
            match_start_pos    = constant.lastIndexOf(last_str);
            // lastIndexOf of an empty string is the constant's length, so an empty last string
            // always passes.
            if (match_start_pos + last_str.length() != len_constant)
                {
                    log_static("filter NOT-MATCHABLE: last_str (" + last_str + ") rightmost match starts at pos=" + match_start_pos, ctx.R2RFlags);
                    return false;
                }
            log_static("starting forward scan ...", ctx.R2RFlags);
            int idx = 0;
            int start_pos = 0;
            ArrayList<Integer> forward_strMatchPosList = new ArrayList<Integer>();
            int len_cur_str;
            // Left-to-right pass placing each fixed string at its first occurrence after the
            // previous one, which keeps every column value as short as possible. An empty string
            // takes the current position, or the constant's end when it is the last string. Any
            // string not found makes the constant unmatchable.
            for (String cur_str : strList) {
                len_cur_str = cur_str.length();
                if (len_cur_str == 0) {
                    if (idx == len)
                        match_start_pos = len_constant;
                    else
                        match_start_pos = start_pos;
                    idx++;
                    forward_strMatchPosList.add(Integer.valueOf(match_start_pos));
                    continue;
                }
                 
                match_start_pos = constant.indexOf(cur_str, start_pos);
                log_static("idx=" + idx + ",start_pos=" + start_pos + "match_start_pos=" + match_start_pos,  ctx.R2RFlags);

                if (match_start_pos < 0)
                    return false;
                forward_strMatchPosList.add(Integer.valueOf(match_start_pos));
                 
                start_pos = match_start_pos + cur_str.length();
                idx++;
            }
            log_static("... forward scan DONE: forward_strMatchPosList=" + forward_strMatchPosList, ctx.R2RFlags);
            
            // the forward scan must place the last string at the end of the constant
            if (forward_strMatchPosList.get(len) + last_str.length() != len_constant) { 
                // Example: [a, x] with constant ax1x passes the end check above, but the forward
                // pass puts x at 1, not 3. This exit and the other MATCHABLE-BUT-NOT-OPTIMIZABLE
                // exits return true with no value per column in outColValList.
                log_static("filter MATCHABLE-BUT-NOT-OPTIMIZABLE: forward scan last str match at pos=" + forward_strMatchPosList.get(len),
                           ctx.R2RFlags);
                return true;
            }

            log_static("starting reverse scan of RDFterm ...", ctx.R2RFlags);
            ArrayList<Integer> reverse_strMatchPosList = new ArrayList<Integer>();
            int end_pos       = constant.length();
             
            // Right-to-left pass placing each string at its last occurrence before the string
            // placed after it. The forward pass already placed every string in order, so a
            // placement from the right also exists and lastIndexOf does not give -1 here. The list
            // is filled last string first, hence reverse_idx below.
            for (i=strList.size()-1;i>=0;i--) {
                String cur_str = strList.get(i);
                len_cur_str = cur_str.length();
                if (len_cur_str == 0) {
                    if (i==0)
                        match_start_pos = 0;
                    else
                        match_start_pos = end_pos;
                    reverse_strMatchPosList.add(Integer.valueOf(match_start_pos));
                    continue;
                }
                match_start_pos = constant.substring(0,end_pos).lastIndexOf(cur_str);
                log_static("idx=" + i + ",end_pos=" + end_pos + "match_start_pos=" + match_start_pos,  ctx.R2RFlags);
                reverse_strMatchPosList.add(Integer.valueOf(match_start_pos));
                 
                end_pos  = match_start_pos;
            }
            log_static("... reverse scan of RDFterm DONE: reverse_strMatchPosList=" + reverse_strMatchPosList, ctx.R2RFlags);
            
            // Leftmost (forward) and rightmost (reverse) placements agree only when the constant
            // splits into column values in exactly one way. Example: strList [a, -, b] with
            // constant a1-2-3b gives forward positions 0,2,6 but reverse positions 0,4,6, so the
            // middle string is ambiguous and the method returns true without column values.
            for (i=0; i<=len; i++) {
                int reverse_idx = len - i;
                 
                if (!forward_strMatchPosList.get(i).equals(reverse_strMatchPosList.get(reverse_idx))) {
                    log_static("filter MATCHABLE-BUT-NOT-OPTIMIZABLE: match pos mismatch for str at idx=" + i +
                               ": forward pos=" +  forward_strMatchPosList.get(i) +
                               " reverse pos=" + reverse_strMatchPosList.get(reverse_idx),
                               ctx.R2RFlags);
                    return true;
                }
            }
             
            log_static("got UNIQUE MATCH: forward and reverse scan gave same match positions", ctx.R2RFlags);
            boolean areNumericValuesValid = true;

            // 0 since all templates start with col
            int start_pos_local = 0;
            // Cuts each column value from the end of fixed string idx-1 to the forward position of
            // fixed string idx. Example: strList [a, -, b] with constant a1-2b gives positions
            // 0,2,4, so column 0 is substring(1,2)=1 and column 1 is substring(3,4)=2.
            for (idx=1;idx<=len;idx++)
                // (idx-1) since the column between strings idx-1 and idx has column index idx-1
                {
                    // colTypeList must hold one type per column, len entries in all. Any type
                    // other than the numeric ones and STRING ends extraction with true and a
                    // partial value list.
                    String cur_col_type = colTypeList.get(idx-1);
                    if (
                        (cur_col_type.equals("NUMBER"))
                        ||(cur_col_type.equals("BFLOAT"))
                        ||(cur_col_type.equals("BDOUBLE"))
                        ||
                        (cur_col_type.equals("STRING"))
                        )
                        ;
                    else {
                        log_static("matchable, but skip optim: non-numeric, non-string colType of col at idx=" + (idx-1) + ": " + cur_col_type,
                                   ctx.R2RFlags);
                        return true;
                    }
                        
                    int len_1st_str = strList.get(idx-1).length();
                    int match_start_pos_local = len_1st_str + start_pos_local;

                    int match_start_pos_cur = forward_strMatchPosList.get(idx);
                     
                    String cur_col_value = constant.substring(match_start_pos_local, match_start_pos_cur);
                    if (
                        (cur_col_type.equals("NUMBER"))
                        ||(cur_col_type.equals("BFLOAT"))
                        ||(cur_col_type.equals("BDOUBLE"))
                        )
                        {
                            // Numeric columns accept whatever Double.parseDouble accepts, so forms
                            // such as 1e3 or NaN pass as well. A value that fails ends the loop
                            // and makes the method return false.
                            try {
                                Double.parseDouble(cur_col_value);
                            }
                            catch(NumberFormatException nfe) {
                                areNumericValuesValid = false;
                                break;
                            }
                        }
                    outColValList.add(cur_col_value);

                    start_pos_local = match_start_pos_cur;
                     
                } // end for

            log_static("matchableSqlTemplateAndConstant_genCondInfo returning true (matchable): OUTPUT: colValList=" + outColValList, ctx.R2RFlags);
            // True means the constant fits and every column value was extracted. False here means
            // a numeric column got a non-numeric value; outColValList then holds only the values
            // of the columns before it.
            return areNumericValuesValid;
        } // end matchableSqlTemplateAndConstant_genCondInfo

    /**
       Checks whether a constant can match a template given as the list
       of its fixed strings.
    */
    private static boolean
    matchableSqlTemplateAndConstant(List<String> strList,
                                    String constant,
                                    SQLGenContext ctx) {
        log_static("matchableSqlTemplateAndConstant: strList=" + strList, ctx.R2RFlags);
        log_static("matchableSqlTemplateAndConstant: constant=" + constant, ctx.R2RFlags);
        // single fixed string: must equal the constant
        if (strList.size() == 1)
            {
                if (!strList.get(0).equals(constant))
                    {
                        return false;
                    }
                else
                    return true;
            }
        // Left-to-right placement at first occurrences, skipping empty strings; the first string
        // must sit at 0 and the last must reach the end. Example: [emp/, /x] against emp/7/x
        // places emp/ at 0 and /x at 5, which ends the constant, so true.
        int pos = 0;
        int idx = 0;
        int match_start_pos;
        for (String cur_str : strList) {
            if (cur_str.length() == 0) {
                idx++;
                continue;
            }
            match_start_pos = constant.substring(pos).indexOf(cur_str);
            log_static("idx=" + idx + ",start_pos=" + pos + "match_start_pos=" + match_start_pos,  ctx.R2RFlags);
            if (match_start_pos < 0)
                return false;
            if (
                (idx==0)
                &&(match_start_pos!=0))
                return false;
            // the last string must end the constant
            if (
                (idx==strList.size()-1)
                &&
                (constant.substring(pos+match_start_pos).length() > cur_str.length())
                )
                return false;
            pos += match_start_pos + cur_str.length();
            idx++;
        }
        return true;
    }

    // matchability check without the row info needed for the stricter checks
    private static boolean
    matchableSqlTemplatePair(String left_var_pattern,
                             String right_var_pattern,
                             SQLGenContext ctx)
    throws RDFException, SQLException
    {
        // Null row info skips the column-type checks, so two multi-string templates get only the
        // loose first-string and last-string test.
        return matchableSqlTemplatePair(left_var_pattern,
                                        right_var_pattern,
                                        null,
                                        null,
                                        null,
                                        null,
                                        ctx);
    }
    
    private static boolean
    matchableSqlTemplatePair(String left_var_pattern,
                             String right_var_pattern,
                             RRTabRowInfo LBC,
                             RRTabRowInfo RBC,
                             String BC_id_l,
                             String BC_id_r,
                             SQLGenContext ctx)
    throws RDFException, SQLException
    {

        // Drops the first and last character of each pattern, so each must have at least two
        // characters; for a non-template the remaining text is used as the constant.
        String left_var_pattern_inner  = left_var_pattern.substring(1,left_var_pattern.length()-1);
        String right_var_pattern_inner = right_var_pattern.substring(1,right_var_pattern.length()-1);

        List<String>strList_L = new ArrayList<String>();
        List<String>strList_R = new ArrayList<String>();

        // a pattern that is not an SQL template is taken as a single constant string
        if (typeOfSqlTemplate(left_var_pattern, ctx).equals("SQL_TEMPLATE"))
            {
                sqlTempl2sqlExpr(left_var_pattern_inner,null,null,null,null,
                                 strList_L,
                                 null,
                                 null,
                                 ctx);
            }
        else
            strList_L.add(left_var_pattern_inner);

        if (typeOfSqlTemplate(right_var_pattern, ctx).equals("SQL_TEMPLATE"))
            {
                sqlTempl2sqlExpr(right_var_pattern_inner,null,null,null,null,
                                 strList_R,
                                 null,
                                 null,
                                 ctx);

            }
        else
            strList_R.add(right_var_pattern_inner);

            // A single fixed string means that side has no columns, so the pair reduces to
            // checking the other side's strings against it as a constant.
            if (strList_L.size() == 1)                                                                   
                return matchableSqlTemplateAndConstant(strList_R,strList_L.get(0),ctx);
            else
               if (strList_R.size() == 1)
                    return matchableSqlTemplateAndConstant(strList_L,strList_R.get(0),ctx);
               else
                 if ((LBC!=null)&&(RBC!=null)&&(BC_id_l!=null)&&(BC_id_r!=null))
                   {
                  // rest of the longer fixed string after the shorter one
                  String first_col_expr_postfix = null;
                  RRTabRowInfo BC_with_short_col = null;
                  int numComp_l;
                  int numComp_notFillerComp_l = 0;
                  String first_str_l, first_str_r;
                  String otherCompColType = null;

                  log_static("Scrutinize further this min-pfx min-sfx matchability", ctx.R2RFlags);

                  boolean is_first_fixeq_matched = false;

                  int first_left_expr_len;
                  int first_right_expr_len;

                     // The first fixed strings must be equal, or the shorter must be a prefix of
                     // the longer. The extra characters of the longer one must then come from the
                     // first column of the shorter side, so that column's type decides below.
                     // Example: emp/ against emp/1 leaves the postfix 1, which a numeric column
                     // can produce.
                     first_str_l = strList_L.get(0);
                     first_str_r = strList_R.get(0);

                     first_left_expr_len  = first_str_l.length();
                     first_right_expr_len = first_str_r.length();

                     if (first_str_l.equals(first_str_r))
                        is_first_fixeq_matched = true;
                     else
                     if (first_left_expr_len > first_right_expr_len)
                         {
                             if (first_str_l.indexOf(first_str_r) != 0)
                                 {
                                     log_static("min-pfx mismatch 1", ctx.R2RFlags);
                                     return false;
                                 }
                             first_col_expr_postfix = first_str_l.substring(first_right_expr_len);
                             BC_with_short_col = RBC;
                             numComp_l = convert_comp_name_to_comp_idx(BC_id_r, null);
                             // TFT_idxs turns the component index into an index into
                             // ctx.TFTinfoGlobalList; colTypeList.get(0) is the type of that TFT's
                             // first column.
                             numComp_notFillerComp_l = BC_with_short_col.TFT_idxs.get(numComp_l);
                             otherCompColType = ctx.TFTinfoGlobalList.get(numComp_notFillerComp_l).colTypeList.get(0);
                         }
                     else
                     if (first_right_expr_len > first_left_expr_len)
                         {
                             if (first_str_r.indexOf(first_str_l) != 0)
                                 {
                                     log_static("min-pfx mismatch 2", ctx.R2RFlags);
                                     return false;
                                 }
                             first_col_expr_postfix = first_str_r.substring(first_left_expr_len);
                             BC_with_short_col = LBC;
                             numComp_l = convert_comp_name_to_comp_idx(BC_id_l, null);
                             numComp_notFillerComp_l = BC_with_short_col.TFT_idxs.get(numComp_l);
                             otherCompColType = ctx.TFTinfoGlobalList.get(numComp_notFillerComp_l).colTypeList.get(0);
                         }
                     else
                         {
                             // Equal length but different text: neither is a prefix of the other,
                             // so no column value can close the gap.
                             log_static("min-pfx mismatch 2.5: equal-length BUT non-equal: lengths are " + first_left_expr_len + ", " + first_right_expr_len, ctx.R2RFlags);
                             return false;
                         }

                     // otherCompColType is set only when the first strings differ, and only then
                     // is it read. STRING columns accept any postfix; types other than numeric and
                     // STRING reject the pair.
                     if (
                         (!is_first_fixeq_matched)
                         &&(LBC!=null)&&(RBC!=null)
                         )
                         {
                             if (      (otherCompColType.equals("NUMBER"))
                                       ||(otherCompColType.equals("BFLOAT"))
                                       ||(otherCompColType.equals("BDOUBLE"))
                                 )
                                 {
                                     if (!isStringNumeric(first_col_expr_postfix))
                                         {
                                             log_static("min-pfx mismatch 3", ctx.R2RFlags);
                                             return false;
                                         }
                                 }
                             else
                             if (otherCompColType.equals("STRING"))
                                 ; // TODO: if right var is numeric, then next try typecast to number if LEFT VAR COL is of type VARCHAR[2]                                                                         
                         
                             else {
                                 log_static("min-pfx mismatch 4", ctx.R2RFlags);
                                 return false;
                             }
                         }

                     boolean is_last_fixeq_matched = false;
                     first_str_l = strList_L.get(0);
                     first_str_r = strList_R.get(0);

                     first_left_expr_len  = first_str_l.length();
                     first_right_expr_len = first_str_r.length();
                     if (first_str_l.equals(first_str_r))
                         is_last_fixeq_matched = true;
                     else 
                         if (first_left_expr_len > first_right_expr_len)
                             {
                                 log_static("case: " + first_left_expr_len + " > " + first_right_expr_len, ctx.R2RFlags);
                                 if (first_str_l.indexOf(first_str_r) != 0)
                                     {
                                         log_static("min-sfx mismatch 1", ctx.R2RFlags);
                                         return false;
                                     }
                                 first_col_expr_postfix = first_str_l.substring(first_right_expr_len);
                                 BC_with_short_col = RBC;
                                 numComp_l = convert_comp_name_to_comp_idx(BC_id_r, null);
                                 numComp_notFillerComp_l = BC_with_short_col.TFT_idxs.get(numComp_l);
                                 otherCompColType = ctx.TFTinfoGlobalList.get(numComp_notFillerComp_l).colTypeList.get(0);
                             }
                         else
                             if (first_right_expr_len > first_left_expr_len)
                                 {
                                     log_static("case: " + first_right_expr_len + " > " + first_left_expr_len, ctx.R2RFlags);
                                     if (first_str_r.indexOf(first_str_l) != 0)
                                         {
                                             log_static("min-sfx mismatch 2", ctx.R2RFlags);
                                             return false;
                                         }
                                     first_col_expr_postfix = first_str_r.substring(first_left_expr_len);
                                     BC_with_short_col = LBC;
                                     numComp_l = convert_comp_name_to_comp_idx(BC_id_l, null);
                                     numComp_notFillerComp_l = BC_with_short_col.TFT_idxs.get(numComp_l);
                                     otherCompColType = ctx.TFTinfoGlobalList.get(numComp_notFillerComp_l).colTypeList.get(0);
                                 }
                             else
                                 {
                                     // equal-length BUT non-equal                                                                          
                                     log_static("min-sfx mismatch 2.5: equal-length BUT non-equal: lengths are " + first_left_expr_len + ", " + first_right_expr_len, ctx.R2RFlags);
                                     return false;
                                 }

                     if (
                         (!is_last_fixeq_matched)
                         &&(LBC!=null)&&(RBC!=null)
                         ) {
                             if (
                                 (otherCompColType.equals("NUMBER"))
                                 ||(otherCompColType.equals("BFLOAT"))
                                 ||(otherCompColType.equals("BDOUBLE"))
                                 ) {
                                 if (!isStringNumeric(first_col_expr_postfix))
                                     {
                                         log_static("min-sfx mismatch 3", ctx.R2RFlags);
                                         return false;
                                     }
                             }
                             else
                                 if (otherCompColType.equals("STRING"))
                                 ; // TODO: if right var is numeric, then next try typecast to number if LEFT VAR COL is of type VARCHAR[2]                                                                        
                             else 
                                 {
                                     log_static("min-sfx mismatch 4", ctx.R2RFlags);
                                     return false;
                                 }
                         }
                     log_static("matchable: min-pfx and min-sfx", ctx.R2RFlags);
                     return true;
                 }
             else {
                // Without row info, one first string must occur inside the other, and likewise for
                // the last strings. This is only a necessary condition: emp/ and emp/dept/ pass,
                // a/ and b/ fail.
                String left_first  = strList_L.get(0);
                String right_first = strList_R.get(0);
                if (
                    (left_first.indexOf(right_first) < 0)
                    &&(right_first.indexOf(left_first) < 0)
                    ) {
                    log_static("min-pfx mismatch", ctx.R2RFlags);
                    return false;
                }
                 
                String left_last  = strList_L.get(strList_L.size()-1);
                String right_last = strList_R.get(strList_R.size()-1);
                if (
                    (left_last.indexOf(right_last) < 0)
                    &&(right_last.indexOf(left_last) < 0)
                    ) {
                    log_static("min-sfx mismatch", ctx.R2RFlags);
                    return false;
                }
                log_static("matchable: min-pfx and min-sfx", ctx.R2RFlags);
                return true;                 
            }            
    }
    
    private static boolean
    matchableSqlTemplate_in_list(final String                target_var_pattern,
                                 final Collection<String>    list_of_applicable_TFTs,
                                 final SQLGenContext         ctx)
        throws RDFException, SQLException {
        // A null or empty list gives false, and the first matchable template ends the search.
        // Templates are checked without row info, so column types play no part.
        if (list_of_applicable_TFTs == null)
            return false;
        for (String cur_tmpl : list_of_applicable_TFTs) {
            if (matchableSqlTemplatePair(target_var_pattern,
                                         cur_tmpl,
                                         ctx))
                {
                    log_static("FOUND MATCHABLE: (min-sfx and min-sfx match) with following template in list\n" + cur_tmpl,
                               ctx.R2RFlags);
                    return true;
                }
        }
        // fail for all
        log_static("NOT-FOUND any MATCHABLE template for: " + target_var_pattern, ctx.R2RFlags);
        return false;
    }

}
