package oracle.spatial.rdf.server;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTUnaryOperator;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;


public class RelationalBGP implements SPARQLBGP {

    /**
     * This map is shared by all instances and keyed by SPARQL function name.
     */
    private static HashMap<String, List<String>> geo_functionArgsMap = new HashMap<>();

    private SQLGenContext ctx = null;

    /**
     * TFTglobalList, noTFTglobalList and TFTinfoGlobalList are read with the same TFT index, so
     * they must stay the same length and in the same order.
     */
    private List<String> TFTglobalList;
    private List<String> noTFTglobalList;

    private ArrayList<TFTinfo> TFTinfoGlobalList;

    /**
     * This is an inner class, so instances need an enclosing RelationalBGP. genFilter_v3 turns it
     * into a false condition rather than an error.
     */
    public class SpatialArgTypeException extends SpatialFilterHandler.SpatialArgException {
        SpatialArgTypeException(String msg) {
            super(msg);
        }
    }

    /**
     * Builds the SQL condition fragment for a two-variable filter on one UA row. When term types,
     * datatype families or language tags already fix the outcome, it returns a constant " AND 1=0
     * " or " AND 1=1 ". Otherwise it delegates to the optimized or non-optimized composer
     * according to TFTidxPair_Choice_Type. L_TFTidx and R_TFTidx must be valid in every TFT list.
     */
    private String genFilter2vCond_new(MCSR mcsr, int UArowNum, RelExpr relExpr,
                                       int L_TFTidx, int R_TFTidx,
                                       String chosen_L_occInfo, String chosen_R_occInfo,
                                       CSRinfo L_CSRelem, CSRinfo R_CSRelem,
                                       RRTabRowInfo L_RRrowInfo, RRTabRowInfo R_RRrowInfo,
                                       String TFTidxPair_Choice_Type) throws RDFException {
        log("Entered: genFilter2vCond_new: UArowNum=" + UArowNum + " TFTidxPair_Choice_Type=" + TFTidxPair_Choice_Type);
        log("                            : relExpr.getRelExprString()=" + relExpr.getRelExprString());
        log("                            :                   L_TFTidx=" + L_TFTidx + "   R_TFTidx=" + R_TFTidx
                + "   TFTidxPair_Choice_Type=" + TFTidxPair_Choice_Type);
        log("                            :           chosen_L_occInfo=" + chosen_L_occInfo + " chosen_R_occInfo=" + chosen_R_occInfo);
        boolean matchable = true;
        boolean possiblyNotComparable = false;
        String L_cond = "";
        String R_cond = "";
        log("TFTglobalList=" + TFTglobalList);
        String L_TFT = TFTglobalList.get(L_TFTidx);
        TFTinfo L_TFTinfo = TFTinfoGlobalList.get(L_TFTidx);
        // The first character of the TFT string acts as its term-type letter. An empty TFT string
        // would throw here.
        char L_termTypeLetter = L_TFT.charAt(0);
        String R_TFT = TFTglobalList.get(R_TFTidx);
        TFTinfo R_TFTinfo = TFTinfoGlobalList.get(R_TFTidx);
        char R_termTypeLetter = R_TFT.charAt(0);
        log("comparing: L_TFT=" + L_TFT + " R_TFT=" + R_TFT);
        log("comparing:\n L_TFTinfo=" + L_TFTinfo.toString() + "\n R_TFTinfo=" + R_TFTinfo.toString());
        log("relExpr.eqBasedComp=" + relExpr.eqBasedComp);
        if (!relExpr.eqBasedComp) {
            log("// *CASE: compOperator is in {>, >=, <, <=}");
            // Ordering comparisons across different term-type letters, or between two 'U' terms,
            // are decided by term type alone. Datatype and language are never examined in that
            // case.
            if (L_termTypeLetter != R_termTypeLetter || L_termTypeLetter == 'U' && R_termTypeLetter == 'U') {
                log("  not-comparable: because of distinct termType letters or both are URIs: " + L_termTypeLetter + " vs. "
                        + R_termTypeLetter);
                int zero = 0;
                int one = 1;
                return gen_e_z_termType_based_cond(relExpr, true);
            }
            // The check above ensures both letters already match, so only the left side's termType
            // is tested.
            if (L_TFTinfo.termType.equals("<http://www.w3.org/ns/r2rml#Literal>")) {
                // A missing family on either side skips this test. Differing families are accepted
                // only when both pass isNumFltDbl.
                if (L_TFTinfo.datatype_family != null && R_TFTinfo.datatype_family != null
                        && !L_TFTinfo.datatype_family.equals(R_TFTinfo.datatype_family)
                        && (!isNumFltDbl(L_TFTinfo.datatype_family) || !isNumFltDbl(R_TFTinfo.datatype_family))) {
                    log("  not-comparable: because of distinct non-compatible datatype_family");
                    int zero = 0;
                    int one = 1;
                    return gen_e_z_datatype_based_cond(relExpr, true, true, true);
                }
                if (L_TFTinfo.language != null && R_TFTinfo.language != null && !L_TFTinfo.language.equals(R_TFTinfo.language)) {
                    log("  not-comparable: because of distinct non-compatible language tags: " + L_TFTinfo.language
                            + " and " + R_TFTinfo.language);
                    int zero = 0;
                    int one = 1;
                    return gen_e_z_termType_based_cond(relExpr, true);
                }
            }
        } else {
            log("// *CASE: compOperator is in {=,!=, SAMETERM, !SAMETERM}: " + relExpr.compOperator);
            if (L_TFT.charAt(0) == 'L') {
                if (L_TFTinfo.datatype_family != null && R_TFTinfo.datatype_family != null
                        && !L_TFTinfo.datatype_family.equals(R_TFTinfo.datatype_family)) {
                    log("L_TFTinfo.datatype_family=" + L_TFTinfo.datatype_family + " R_TFTinfo.datatype_family="
                            + R_TFTinfo.datatype_family);
                    // Terms from different datatype families are never the same term. SAMETERM is
                    // therefore constant false and DIFFTERM constant true.
                    if (relExpr.compOperator.equals("SAMETERM") || relExpr.compOperator.equals("DIFFTERM")) {
                        return relExpr.compOperator.equals("SAMETERM") ? " AND 1=0 " : " AND 1=1 ";
                    }
                    // Matchability survives only when the operator is "=" or "!=" and both
                    // families are among NUMERIC, FLOAT and DOUBLE. For example, NUMERIC vs DOUBLE
                    // under "=" stays matchable, while STRING vs NUMERIC under "=" is not
                    // matchable.
                    if (!relExpr.compOperator.equals("=") && !relExpr.compOperator.equals("!=")
                            || !L_TFTinfo.datatype_family.equals("NUMERIC") && !L_TFTinfo.datatype_family.equals("FLOAT")
                            && !L_TFTinfo.datatype_family.equals("DOUBLE") || !R_TFTinfo.datatype_family.equals("NUMERIC")
                            && !R_TFTinfo.datatype_family.equals("FLOAT") && !R_TFTinfo.datatype_family.equals("DOUBLE")) {
                        matchable = false;
                        if (!relExpr.eqBasedComp) {
                            possiblyNotComparable = true;
                        }
                    } else {
                        matchable = true;
                        possiblyNotComparable = false;
                    }
                } else if (L_TFTinfo.language != null && R_TFTinfo.language != null && !L_TFTinfo.language.equals(R_TFTinfo.language)) {
                    log("L_TFTinfo.language=" + L_TFTinfo.language + " R_TFTinfo.language=" + R_TFTinfo.language);
                    // With different language tags, "=" and SAMETERM become constant false. Every
                    // other operator becomes constant true.
                    String condExpr = !relExpr.compOperator.equals("=") && !relExpr.compOperator.equals("SAMETERM") ? " AND 1=1 "
                            : " AND 1=0 ";
                    log("language mismatch: relExpr.compOperator=" + relExpr.compOperator + " RETURN condExpr=" + condExpr);
                    return condExpr;
                }
            }
        }
        // An empty result from gen_e_z_filter_cond means no constant condition applies. Generation
        // then continues with the TFT-pair logic below.
        if (!matchable) {
            log("NOT-MATCHABLE: possible notComparable? " + possiblyNotComparable);
            String condExpr = gen_e_z_filter_cond(relExpr, matchable, possiblyNotComparable);
            if (condExpr.length() > 0) {
                return condExpr;
            }
        }
        String filter2vCond = "NON_DEFINED_FILTER2VCOND";
        // Both sides are looked up through L_TFTidx in this case. R_TFTidx is not used for TFT
        // lookups here.
        if ("SAME_TFT".equals(TFTidxPair_Choice_Type)) {
            log("SAME_TFT case: L_TFTidx=" + L_TFTidx + " R_TFTidx=" + R_TFTidx);
            int chosen_TFTidx = L_TFTidx;
            log("COMMON-TFT case: chosen_L_occInfo=" + chosen_L_occInfo + " chosen_R_occInfo=" + chosen_R_occInfo);
            log("TFTinfoGlobalList.get(chosen_TFTidx)=" + TFTinfoGlobalList.get(chosen_TFTidx));
            log("TFTinfoGlobalList.get(chosen_TFTidx).ieq_optimizable=" + TFTinfoGlobalList.get(chosen_TFTidx).ieq_optimizable);
            log("relExpr.compOperator: " + relExpr.compOperator);
            // && binds tighter than ||, so SAMETERM and DIFFTERM always take the non-optimized
            // path. Ordering comparisons take it only when the shared TFT is not ieq_optimizable.
            if (!relExpr.eqBasedComp && !TFTinfoGlobalList.get(chosen_TFTidx).ieq_optimizable || relExpr.compOperator.equals("SAMETERM")
                    || relExpr.compOperator.equals("DIFFTERM")) {
                String cond = compose_filter2v_nonOpt_condExpr_for_UArow_from_occPos_pairs(UArowNum, relExpr, chosen_L_occInfo, chosen_R_occInfo, L_CSRelem, R_CSRelem);
                log("COMMON-TFT case: nonOpt cond: " + cond);
                return cond;
            }
            String cond = compose_filter2v_opt_condExpr_for_UArow_from_occPos_pairs(UArowNum, relExpr, chosen_TFTidx, chosen_TFTidx,
                    chosen_L_occInfo, chosen_R_occInfo, L_RRrowInfo, R_RRrowInfo, L_CSRelem, R_CSRelem);
            log("COMMON-TFT case: opt cond: " + cond);
            return cond;
        }
        if ("SIMILAR_TFT".equals(TFTidxPair_Choice_Type)) {
            int chosen_L_TFTidx = L_TFTidx;
            int chosen_R_TFTidx = R_TFTidx;
            log("SIMILAR-TFT case: chosen_L_occInfo=" + chosen_L_occInfo + " chosen_R_occInfo=" + chosen_R_occInfo);
            TFTinfo chosen_L_TFTinfo = TFTinfoGlobalList.get(chosen_L_TFTidx);
            TFTinfo chosen_R_TFTinfo = TFTinfoGlobalList.get(chosen_R_TFTidx);
            // Equality-based comparisons always take the optimized path here. Ordering comparisons
            // fall back to non-optimized when the two noTFT entries differ or either TFT is not
            // ieq_optimizable.
            if (!relExpr.eqBasedComp && (!noTFTglobalList.get(chosen_L_TFTidx).equals(noTFTglobalList.get(chosen_R_TFTidx))
                    || !chosen_L_TFTinfo.ieq_optimizable || !chosen_R_TFTinfo.ieq_optimizable)) {
                String cond = compose_filter2v_nonOpt_condExpr_for_UArow_from_occPos_pairs(UArowNum, relExpr, chosen_L_occInfo, chosen_R_occInfo, L_CSRelem, R_CSRelem);
                log("SIMILAR-TFT case: nonOpt cond: " + cond);
                return cond;
            }
            log("optimized similar TFTs case");
            String cond = compose_filter2v_opt_condExpr_for_UArow_from_occPos_pairs(UArowNum, relExpr, chosen_L_TFTidx, chosen_R_TFTidx,
                    chosen_L_occInfo, chosen_R_occInfo, L_RRrowInfo, R_RRrowInfo, L_CSRelem, R_CSRelem);
            log("SIMILAR-TFT case: opt cond: " + cond);
            return cond;
        }
        // CONSTANT_TFT pairs must not reach this method; the message names genFilter2vCond_new_v2
        // as the place they are handled. The exception carries both row ids and occurrence infos
        // for diagnosis.
        if ("CONSTANT_TFT".equals(TFTidxPair_Choice_Type)) {
            String cond = "CONSTANT_TFT";
            throw new RDFException("genFilter2vCond_new: This condition should have been hanlded in genFilter2vCond_new_v2 \nL_RRrowInfo.rowid="
                    + L_RRrowInfo.rowid + " R_RRrowInfo.rowid=" + R_RRrowInfo.rowid + "\nrelExpr.getRelExprString()="
                    + relExpr.getRelExprString() + "\nL_TFTidx=" + L_TFTidx + "   R_TFTidx=" + R_TFTidx + "\nchosen_L_occInfo=" + chosen_L_occInfo
                    + " chosen_R_occInfo=" + chosen_R_occInfo);
        }
        // Any other choice type, including null, uses the non-optimized condition.
        log("Non-similar TFTs: chosen_L_TFTidx=" + L_TFTidx + " chosen_R_TFTidx=" + R_TFTidx);
        log("Non-similar TFTs: chosen_L_occInfo=" + chosen_L_occInfo + " chosen_R_occInfo=" + chosen_R_occInfo);
        log("                : L_CSRelem.getCSRAlias()=" + L_CSRelem.getCSRAlias() + " R_CSRelem.getCSRAlias()="
                + R_CSRelem.getCSRAlias());
        String non_opt_filter2v_cond_delta = compose_filter2v_nonOpt_condExpr_for_UArow_from_occPos_pairs(UArowNum, relExpr,
                chosen_L_occInfo, chosen_R_occInfo, L_CSRelem, R_CSRelem);
        log("genFilter2vCond_new: returning non_opt_filter2v_cond_delta=" + non_opt_filter2v_cond_delta);
        return non_opt_filter2v_cond_delta;
    }

    /**
     * Holds the SQL generated for one filter node, together with its integer filter type, SRID,
     * eight positional value fields, geometry dimension and variable name.
     */
    private static class R2R2MatSPARQLFilterMap {
        public static final String ATOM_TYPE_URI = "ATOM_TYPE_URI";
        public static final Integer _ATOM_TYPE_URI = 196607;
        /**
         * Maps datatype IRIs and family names to filter-type codes. It is filled once in the
         * static block and shared by all instances, and several keys share one code.
         */
        private static HashMap<String, Integer> R2R_to_MatSPARQL_type_map = new HashMap<String, Integer>();


        private Integer filter_type;
        private String r2r_type;
        private String sql;
        private Long srid;

        private String value_name_0;
        private String value_type_1;
        private String vname_prefix_2;
        private String vname_suffix_3;
        private String literal_type_4;
        private String language_type_5;
        private String long_value_6;
        private String argument_type_7;
        private String arg_8;
        private String geoDimension;
        private String varName;

        static {
            R2R_to_MatSPARQL_type_map.put(
                    "http://www.w3.org/2001/XMLSchema#decimal",
                    12);
            R2R_to_MatSPARQL_type_map.put(
                    "http://www.w3.org/2001/XMLSchema#double",
                    12);
            R2R_to_MatSPARQL_type_map.put(
                    "http://www.w3.org/2001/XMLSchema#integer",
                    12);
            R2R_to_MatSPARQL_type_map.put(
                    "http://www.w3.org/2001/XMLSchema#float",
                    12);
            R2R_to_MatSPARQL_type_map.put(
                    "http://www.w3.org/2001/XMLSchema#int",
                    12);
            R2R_to_MatSPARQL_type_map.put(
                    "http://www.w3.org/2001/XMLSchema#nonPositiveInteger",
                    12);
            R2R_to_MatSPARQL_type_map.put(
                    "http://www.w3.org/2001/XMLSchema#negativeInteger",
                    12);
            R2R_to_MatSPARQL_type_map.put("http://www.w3.org/2001/XMLSchema#long",
                    12);
            R2R_to_MatSPARQL_type_map.put("http://www.w3.org/2001/XMLSchema#short",
                    12);
            R2R_to_MatSPARQL_type_map.put(
                    "http://www.w3.org/2001/XMLSchema#nonNegativeInteger",
                    12);
            R2R_to_MatSPARQL_type_map.put(
                    "http://www.w3.org/2001/XMLSchema#unsignedLong",
                    12);
            R2R_to_MatSPARQL_type_map.put(
                    "http://www.w3.org/2001/XMLSchema#unsignedInt",
                    12);
            R2R_to_MatSPARQL_type_map.put(
                    "http://www.w3.org/2001/XMLSchema#unsignedShort",
                    12);
            R2R_to_MatSPARQL_type_map.put(
                    "http://www.w3.org/2001/XMLSchema#unsignedByte",
                    12);
            R2R_to_MatSPARQL_type_map.put(
                    "http://www.w3.org/2001/XMLSchema#positiveInteger",
                    12);
            R2R_to_MatSPARQL_type_map.put("http://www.w3.org/2001/XMLSchema#byte",
                    6);
            R2R_to_MatSPARQL_type_map.put(
                    "http://www.w3.org/2001/XMLSchema#boolean",
                    5);
            R2R_to_MatSPARQL_type_map.put(
                    "http://www.w3.org/2001/XMLSchema#string",
                    11);
            R2R_to_MatSPARQL_type_map.put("http://www.w3.org/2001/XMLSchema#date",
                    15);
            R2R_to_MatSPARQL_type_map.put("http://www.w3.org/2001/XMLSchema#time",
                    16);
            R2R_to_MatSPARQL_type_map.put("http://www.w3.org/2001/XMLSchema#dateTime",
                    14);
            R2R_to_MatSPARQL_type_map.put("URI",
                    5);
            R2R_to_MatSPARQL_type_map.put(
                    "http://www.opengis.net/ont/geosparql#wktLiteral",
                    24);
            R2R_to_MatSPARQL_type_map.put(
                    "http://www.opengis.net/ont/geosparql#gmlLiteral",
                    22);
            R2R_to_MatSPARQL_type_map.put(
                    "http://xmlns.oracle.com/rdf/geo/GML31Literal",
                    22);

            R2R_to_MatSPARQL_type_map.put("STRING",
                    11);

            R2R_to_MatSPARQL_type_map.put("NUMERIC",
                    12);
            R2R_to_MatSPARQL_type_map.put("SDO_GEOMETRY",
                    25);
            R2R_to_MatSPARQL_type_map.put("FLOAT",
                    4);
            R2R_to_MatSPARQL_type_map.put("DOUBLE",
                    4);
            R2R_to_MatSPARQL_type_map.put("DATE",
                    4);
            R2R_to_MatSPARQL_type_map.put("TIME",
                    4);
            R2R_to_MatSPARQL_type_map.put("DATETIME",
                    4);
            R2R_to_MatSPARQL_type_map.put("BOOLEAN",
                    4);
            R2R_to_MatSPARQL_type_map.put("RAW",
                    4);
            R2R_to_MatSPARQL_type_map.put("OTHER",
                    4);
            R2R_to_MatSPARQL_type_map.put("NUMFLTDBL",
                    4);

        }

        R2R2MatSPARQLFilterMap(Integer filter_type, String sql) {

            this(filter_type, sql, null);
        }

        /**
         * The assignments after the delegating call overwrite what that constructor derived. The
         * given filter_type therefore wins over the map lookup, and r2r_type ends up null.
         */
        R2R2MatSPARQLFilterMap(Integer filter_type, String sql, Long srid) {
            this(new String(), sql, srid);
            this.filter_type = filter_type;
            this.r2r_type = null;
        }

        R2R2MatSPARQLFilterMap(String r2r_type, String sql) {
            this(r2r_type, sql, null);
        }

        /**
         * filter_type is null when r2r_type is not a key of the map. The defaults are SQL
         * expression text meant to be spliced into generated SQL. vname_prefix_2, argument_type_7,
         * geoDimension and varName start as null.
         */
        R2R2MatSPARQLFilterMap(String r2r_type, String sql, Long srid) {
            this.sql = sql;
            this.r2r_type = r2r_type;
            this.filter_type =
                    R2R_to_MatSPARQL_type_map.get(r2r_type);
            this.srid = srid;

            this.value_name_0 = "''";
            this.value_type_1 = "'LIT'";
            this.vname_prefix_2 = null;
            this.vname_suffix_3 = "''";
            this.literal_type_4 = "''";
            this.language_type_5 = "''";
            this.long_value_6 = "TO_CLOB(NULL)";
            this.argument_type_7 = null;
            this.arg_8 = "LOCAL_VAR";
            this.geoDimension = null;
            this.varName = null;


        }

        /**
         * Unboxing throws NullPointerException for any type that has no entry in the map.
         */
        public static int getNodeFilterType(String rdf_term_type) {
            Integer result;
            result = R2R_to_MatSPARQL_type_map.get(rdf_term_type);
            return result.intValue();
        }

        public String getNodeFilterSQL() {
            return (sql);
        }

        public Integer getNodeFilterType() {
            return (filter_type);
        }

        public void setVarName(String varName) {
            this.varName = varName;
        }


        public String getVarName() {
            return (this.varName);
        }

        public void setValue_name_0(String value_name_0) {
            this.value_name_0 = value_name_0;
        }


        public String getValue_name_0() {
            return (this.value_name_0);
        }

        public void setValue_type_1(String value_type_1) {
            this.value_type_1 = value_type_1;
        }


        public String getValue_type_1() {
            return (this.value_type_1);
        }

        public void setVname_prefix_2(String vname_prefix_2) {
            this.vname_prefix_2 = vname_prefix_2;
        }


        public String getVname_prefix_2() {
            return (this.vname_prefix_2);
        }

        public void setVname_suffix_3(String vname_suffix_3) {
            this.vname_suffix_3 = vname_suffix_3;
        }


        public String getVname_suffix_3() {
            return (this.vname_suffix_3);
        }

        public void setLiteral_type_4(String literal_type_4) {
            this.literal_type_4 = literal_type_4;
        }


        public String getLiteral_type_4() {
            return (this.literal_type_4);
        }

        public void setLanguage_type_5(String language_type_5) {
            this.language_type_5 = language_type_5;
        }


        public String getLanguage_type_5() {
            return (this.language_type_5);
        }

        public void setLong_value_6(String long_value_6) {
            this.long_value_6 = long_value_6;
        }


        public String getLong_value_6() {
            return (this.long_value_6);
        }

        public void setArgument_type_7(String argument_type_7) {
            this.argument_type_7 = argument_type_7;
        }


        public String getArgument_type_7() {
            return (this.argument_type_7);
        }

        public void setArg_8(String arg_8) {
            this.arg_8 = arg_8;
        }


        public String getArg_8() {
            return (this.arg_8);
        }

        public void setGeoDimension(String geoDimension) {
            this.geoDimension = geoDimension;
        }


        public String getGeoDimension() {
            return (this.geoDimension);
        }


        public void setFilter_type(Integer filter_type) {
            this.filter_type = filter_type;
        }


        public Integer getFilter_type() {
            return (this.filter_type);
        }

        public void setR2r_type(String r2r_type) {
            this.r2r_type = r2r_type;
        }


        public String getR2r_type() {
            return (this.r2r_type);
        }


        public void setSql(String sql) {
            this.sql = sql;
        }


        public String getSql() {
            return (this.sql);
        }


        public void setSrid(Long srid) {
            this.srid = srid;
        }


        public Long getSrid() {
            return (this.srid);
        }

        /**
         * A null filter_type or srid prints as "null" instead of failing.
         */
        @Override
        public String toString() {
            return (String.format("         r2r_type: %s \n" +
                            "\t      filter_type: %d \n" +
                            "\t             srid: %s \n" +
                            "\t              sql: %s \n" +
                            "\t     value_name_0: %s \n" +
                            "\t     value_type_1: %s \n" +
                            "\t   vname_prefix_2: %s \n" +
                            "\t   vname_suffix_3: %s \n" +
                            "\t   literal_type_4: %s \n" +
                            "\t  language_type_5: %s \n" +
                            "\t     long_value_6: %s \n" +
                            "\t  argument_type_7: %s \n" +
                            "\t            arg_8: %s \n" +
                            "\t     geoDimension: %s \n" +
                            "\t          varName: %s \n"
                            + "\t",
                    (this.getR2r_type() == null) ? "null" : this.getR2r_type(),
                    this.getFilter_type(),
                    this.getSrid(),
                    this.getSql(),
                    this.getValue_name_0(),
                    this.getValue_type_1(),
                    this.getVname_prefix_2(),
                    this.getVname_suffix_3(),
                    this.getLiteral_type_4(),
                    this.getLanguage_type_5(),
                    this.getLong_value_6(),
                    this.getArgument_type_7(),
                    this.getArg_8(),
                    this.getGeoDimension(),
                    this.getVarName()
            ));
        }

    }


    /**
     * Generates the SQL condition for a spatial filter at one query level. It returns "" when the
     * filter is skipped or only validated, " AND 1=0 " when an argument type does not fit, and
     * otherwise the SQL built by the expression walker. Unknown functions raise RDFException.
     */
    private String genFilter_v3(MCSR msr, String querySQLLevel,
                                String view_owner,
                                int row_num, RRTabRowInfo rrRow,
                                String rr_view_column,
                                NatVarOpt_Info v,
                                RelExpr filter,
                                Set<String> varsSetInScope,
                                List<List<String>> exists_varSets_processing_1levels_shift_backs,
                                List<List<String>> notExists_varSets_processing_1levels_shift_backs) throws RDFException {

        log("[GFV3 genFilter_v3] procAtLevel=" + querySQLLevel +
                "  CSRAlias=" + view_owner +
                "  abs_rowNum=" + row_num);

        Filter rFilter = filter.filterExprTree;
        log("[GFV3 genFilter_v3] " + rFilter.getFilterTree());

        // The set is copied so that removeAll below leaves the filter's own variable set
        // untouched.
        Set<String> filterVars = new HashSet<String>(rFilter.getVars());
        int initial_filterVars_size = filterVars.size();

        log("[GFV3]     genFilter_v3 filterVars: " + filterVars);

        String MODE_of_processing = "FULL_PROCESSING";
        // At OUTER_LEVEL the filter is always fully processed. At inner levels, scope variables
        // are removed from the filter's variables. With filter vars {a,b} and scope {} nothing is
        // removed (2 == 2), so the level is skipped with "". With scope {a}, one variable remains
        // (1 < 2), giving VALIDATION_ONLY. With scope {a,b}, none remain, and the level is
        // recorded in filter.procAtLevel. A filter with no variables is processed in full.
        if (!((querySQLLevel.equals("OUTER_LEVEL")))) {
            log("[GFV3]              varsSetInScope: " + varsSetInScope);
            filterVars.removeAll(varsSetInScope);
            log("[GFV3] after difference filterVars.size(): " + filterVars.size());
            if (filterVars.size() > 0) {
                if (filterVars.size() == initial_filterVars_size) {
                    log("Skip cond generation at this level because there are variables out of this scope - extra vars are: " + filterVars);
                    return "";
                } else {
                    MODE_of_processing = "VALIDATION_ONLY";
                    log("Downgrade mode to " + MODE_of_processing + ": validate mapping for filter vars present in this scope" +
                            " (still Skip cond generation at this level because there are variables out of this scope - extra vars are: " + filterVars + ")");
                }
            } else {
                filter.procAtLevel = querySQLLevel;

            }
        }


        Stack<Node> stack = new Stack<Node>();
        // This is the number of child-1 steps taken down the filter tree. A negated filter walks
        // one step less, so the walker stops above the unary operator. For example, a level of 3
        // gives 3 steps when not negated and 2 when negated.
        int notNegateFilterLevelSearch =
                (filter.isNegated()) ? (filter.getNotNegatedFilterLevel() - 1) : filter.getNotNegatedFilterLevel();
        Node filter_expWalker = rFilter.getFilterTree();
        log("[GFV3] relExpr " + filter.toString());
        log("[GFV3] Negation is " + ((filter.isNegated()) ? "ON" : "OFF") + " ... " + (notNegateFilterLevelSearch - 1) + " levels to skip");
        for (int exp = 0; exp < notNegateFilterLevelSearch; exp++) {
            log("[GFV3]  ... Skipping negation level: " + (SimpleNode) filter_expWalker);
            filter_expWalker = filter_expWalker.jjtGetChild(1);
        }
        log("[GFV3] Innermost negated level: " + (SimpleNode) filter_expWalker);



        SpatialFilterHandler sfh = new SpatialFilterHandler(ctx, ctx.strictOGC);

        String functionName = null;
        SimpleNode geoFunctionNode = null;

        // The tree shape must match the negation flag: child 0 is an ASTUnaryOperator when negated
        // and an ASTTripleAtom otherwise. Any other shape fails with ClassCastException.
        if (filter.isNegated()) {
            geoFunctionNode = (ASTUnaryOperator) filter_expWalker.jjtGetChild(0);
            functionName = ((ASTUnaryOperator) geoFunctionNode).name;
            log("[GFV3] Unary operator name : " + functionName);
        } else {
            geoFunctionNode = (ASTTripleAtom) filter_expWalker.jjtGetChild(0);
            functionName = ((ASTTripleAtom) geoFunctionNode).name;
            log("[GFV3] Geo function name : " + functionName);
        }

        // The first element of the argument list is the SQL function name. An unknown function
        // name, or a null first element, raises RDFException.
        if (geo_functionArgsMap.containsKey(functionName)) {
            String sql_function = geo_functionArgsMap.get(functionName).get(0);
            if (sql_function != null) {
                log("[GFV3] Top level function : " + geoFunctionNode.toString() + ": " +
                        sql_function);

                String sqlFilterExpression = "";

                try {
                    R2R2MatSPARQLFilterMap sqlFilter = genFilter_v3_expWalker(msr, MODE_of_processing, querySQLLevel, filter_expWalker, sql_function, stack,
                            sfh, view_owner, row_num, rrRow, rr_view_column,
                            varsSetInScope, v, exists_varSets_processing_1levels_shift_backs, notExists_varSets_processing_1levels_shift_backs);

                    // A null result comes from a validation-only pass, and the method then returns
                    // "" so no condition is added at this level.
                    if (sqlFilter != null) {
                        sqlFilterExpression = sqlFilter.getNodeFilterSQL();
                        log("[GFV3] sqlFilterExpression: " + sqlFilterExpression);

                    } else {
                        log("[GFV3] validation successful for the this filter");
                    }
                } catch (SpatialArgTypeException sa) {
                    log("[GFV3] SpatialArgTypeException: " + sa.getMessage());
                    sqlFilterExpression = " AND 1=0 ";
                } catch (RDFException re) {
                    log("[GFV3] RDFException: " + re.getMessage());
                    re.printStackTrace();
                    // Only the message is carried into the new exception. The stack trace is
                    // printed first because the original cause is not chained.
                    throw(new RDFException(re.getMessage()));
                }

                return (sqlFilterExpression);

            } else {
                log("[GFV3] Undefined function type: " + functionName);
                throw(new RDFException("Undefined function expected type"));
            }
        } else {
            log("[GFV3] Undefined function signature: " + functionName);
            throw(new RDFException("Undefined function signature: " + functionName));
        }
    }

}
