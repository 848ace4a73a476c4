package oracle.spatial.rdf.server;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * Builds the SQL pieces for a SPARQL basic graph pattern over R2RML-mapped tables. Several maps
 * below use composite string keys joined with "+".
 */
public class RelationalBGP implements SPARQLBGP {

    private SQLGenContext ctx = null;
    /**
     * Keyed by Tmap + "+" + column name without double quotes.
     */
    private HashMap<String, LtcTabRowInfo> LtcRowInfo_for_Tmap_plus_Col;
    private int null_TFTidx;
    private HashSet<RelExpr> RelExprFilterList_for_BGP;
    /**
     * Keyed by variable + "+" + CSR alias; the value is passed to isVarOccMatchable_in_UArow
     * together with the row pedigree.
     */
    private HashMap<String, String> FullOccInfo_for_VarPlusCSRAlias;
    /**
     * FROM source per Tmap, filled lazily by populateUnionArrays for parent tables.
     */
    private HashMap<String, String> LtabExpr_for_Tmap;
    /**
     * Bit 1 of a parent's flags selects hashed blank-node labels for referencing object maps.
     */
    private HashMap<String, Integer> RRrowFlags_for_Tmap;
    /**
     * Pasted just before the closing parenthesis of every criri(...) call, so it must be empty or
     * start with a comma.
     */
    private String criri_network_storage_form_arg;
    /**
     * Length bound applied to oExpr text taken from CLOB columns.
     */
    private int use_varchar2_size_limit;
    /**
     * Bits 1 and 2 are tested separately; 0 skips all graph handling.
     */
    private int graph_use_mode;
    private boolean is_bgp_graph_a_var;
    /**
     * Null, together with allGraphsDefault false and graph_use_mode bit 2 clear, triggers the
     * strict default-graph filter.
     */
    private ASTTripleAtom activeGraph = null;


    /**
     * Fills the union arrays of one CSR for predicate-object position po_idx and one RR row,
     * covering rowBlock_size rows that start at UArowNatSelectInfo_start_pos + UAstartPos. At
     * po_idx 0 every per-row list gets a new element, so each list must be exactly that long on
     * entry for the element to land at the computed row index. At later po_idx values the same
     * indexes are read and extended. SQL fragments are built once around the placeholders
     * %LALIASKEY% and %PALIASKEY%<n> and then substituted per row.
     */
    private void populateUnionArrays(MCSR my_MCSR, CSRinfo csr_to_process,
            String Tmap, int po_idx, int UAstartPos,
            RRTabRowInfo RRrowInfo, int rowBlock_size,
            boolean bgp_pred_is_const, boolean bgp_obje_is_const,
            String bgp_graph, boolean bgp_graph_is_const,
            boolean bgp_graphMatch_unnamed, int RRrowFlags,
            NatVarOpt_Info nativeOptimizationForVar,
            int UArowNatSelectInfo_start_pos,
            UArowNatSelectInfo UArowNatSelectInfo_for_Copy)
            throws RDFException, SQLException {
        List RRrLArray = csr_to_process.RRrLArray;
        List fromArray = csr_to_process.fromArray;
        List condArray = csr_to_process.condArray;
        List sAliasArray = csr_to_process.sAliasArray;
        csr_to_process.get_iUriExpr(Tmap);
        String bgp_pred = (String) csr_to_process.CSR_predList.get(po_idx);
        String bgp_obje = (String) csr_to_process.CSR_objeList.get(po_idx);
        List gExprArray = csr_to_process.gExprArray;
        List GeesArray = csr_to_process.GeesArray;
        List TpGEArray = csr_to_process.TpGEArray;
        String lAlias = "%LALIASKEY%";
        csr_to_process.get_FirstOccPos_for_tuple();
        List UArowNatSelectInfoArray = csr_to_process.UArowNatSelectInfoArray;
        Map native_oExprSetArray_for_Var =
                csr_to_process.native_oExprSetArray_for_Var;
        // po_idx 2 with po_idx_base 3 gives alias "P5" and placeholder "%PALIASKEY%5".
        int po_idx_numeric_suffix = po_idx + csr_to_process.po_idx_base;
        String pAlias = "P" + po_idx_numeric_suffix;
        String pAlias_in_cond = "%PALIASKEY%" + po_idx_numeric_suffix;
        // This is always 1, so every block guarded by it runs.
        int pExpr_generation_reqd = 1;
        List pExprArray = csr_to_process.pExprArrays.get(po_idx);
        List oExprArray = csr_to_process.oExprArrays.get(po_idx);
        List clobExprArray = csr_to_process.clobExprArrays.get(po_idx);
        log("entered populateUnionArrays: "
                + "--------------------------------------------------------------------------");
        log("pUA: ENTERING: po_idx=" + po_idx + " writePos=" + UAstartPos
                + " rowBlock_size=" + rowBlock_size + " alias=" + lAlias
                + " UAstartPos=" + UArowNatSelectInfo_start_pos);
        if (pExpr_generation_reqd == 1) {
            log("pUA: initially : pExprArray.size()=" + pExprArray.size());
        }
        log("pUA: initially : oExprArray.size()=" + oExprArray.size());
        log("pUA: initially : clobExprArray.size()=" + clobExprArray.size());
        if (graph_use_mode > 0) {
            if (is_bgp_graph_a_var == true) {
                log("pUA: initially : gExprArray.size()=" + gExprArray.size());
            }
            log("pUA: initially : GeesArray.size()=" + GeesArray.size());
            log("pUA: initially : TpGEArray.size()=" + TpGEArray.size());
        }
        log("pUA: initially : fromArray.size()=" + fromArray.size());
        log("pUA: initially : condArray.size()=" + condArray.size());
        log("pUA: initially : sAliasArray.size()=" + sAliasArray.size());
        log("pUA: initially : native_oExprSetArray_for_Var.size()="
                + native_oExprSetArray_for_Var.size() + " : "
                + native_oExprSetArray_for_Var);
        log("pUA: upon entering: UArowNatSelectInfo_for_Copy: "
                + UArowNatSelectInfo_for_Copy);
        UArowNatSelectInfo UArowNatSelectInfo_tmp;
        String pExpr_uaStart = null;
        String oExpr_uaStart = null;
        String clobExpr_uaStart = "NULL";
        String fromPaLtabPlusAlias;
        fromPaLtabPlusAlias = null;
        String condExpr_uaStart = "";
        String condExpr_value_cons = null;
        log("===> writePos=" + UAstartPos);
        log("===> UArowNatSelectInfoArray.size()=" + UArowNatSelectInfoArray.size());
        // When the target row already exists, the new info starts empty and is merged into that
        // row later. A row that does not yet exist starts from a copy of
        // UArowNatSelectInfo_for_Copy.
        if ((UArowNatSelectInfo_start_pos + UAstartPos) < UArowNatSelectInfoArray.size()) {
            UArowNatSelectInfo_tmp = new UArowNatSelectInfo();
            log("There is already the UArowNatSelectInfo object");
        } else {
            UArowNatSelectInfo_tmp = new UArowNatSelectInfo(UArowNatSelectInfo_for_Copy);
            log("There is already the UArowNatSelectInfo object");
        }
        log("UArowNatSelectInfo_for_Copy=" + UArowNatSelectInfo_for_Copy);
        log("UArowNatSelectInfo_tmp=" + UArowNatSelectInfo_tmp);
        StringBuffer pNotNullColCondExpr_uaStart = new StringBuffer("");
        HashSet pNotNullCond_colSet = new HashSet();
        List pColNames = new ArrayList();
        List pColBases = new ArrayList();
        if (pExpr_generation_reqd == 1) {
            String notNullColCondExpr_uaStart = "";
            // Template expressions are stored with one enclosing character on each side, which
            // substring(1, length - 1) strips, so they need a length of at least 2.
            if (RRrowInfo.pExprType == RRTabRowInfo.MapExprType_TEMPLATE) {
                String pTemplateExpr = RRrowInfo.pExpr.substring(1, RRrowInfo.pExpr.length() - 1);
                String ptermtyp = "<http://www.w3.org/ns/r2rml#IRI>";
                String pColExpr = sqlTempl2sqlExpr(pTemplateExpr, ptermtyp, "%LALIASKEY%.",
                        pNotNullColCondExpr_uaStart, pColNames, pColBases, RRrowInfo.pColTypeList,
                        pNotNullCond_colSet,
                        ctx);
                // A template predicate yields an IRI term: '<'||expr||'>'.
                pExpr_uaStart = "'<'||" + pColExpr + "||'>'";
                log("pExpr=" + pExpr_uaStart + " pNotNullColCondExpr=" + pNotNullColCondExpr_uaStart
                        + " pNotNullCond_colSet: " + pNotNullCond_colSet);
                // Not-null tests produced from the template are appended as they are; no connector
                // is added here.
                if (pNotNullColCondExpr_uaStart.length() > 0) {
                    condExpr_uaStart += pNotNullColCondExpr_uaStart.toString();
                    log("[pExpr: added notNullColCondExpr] condExpr: " + condExpr_uaStart);
                }
                // Only a variable predicate is handed to store_noVa_related_Info, together with
                // the template columns and their base prefixes.
                if (bgp_pred_is_const == false) {
                    store_noVa_related_Info(RRrowInfo.pTFT_idx, RRrowInfo.Tmap, pColNames, pColBases,
                            bgp_pred,
                            "predicate" + ":" + po_idx,
                            csr_to_process.getCSRAlias(),
                            null,
                            UArowNatSelectInfo_start_pos,
                            UAstartPos, rowBlock_size, nativeOptimizationForVar, UArowNatSelectInfo_tmp);
                }
                // A constant predicate becomes an equality test against the built expression, with
                // single quotes doubled for the SQL literal, so <a'b> gives '<a''b>'=.... A
                // non-null result from find_optimized_CondExpr replaces that test.
                if (bgp_pred_is_const == true) {
                    notNullColCondExpr_uaStart = "'" + bgp_pred.replace("\'", "\'\'") + "'="
                            + pExpr_uaStart;
                    String optimizedCondForPred =
                            find_optimized_CondExpr(bgp_pred, pColNames, pColBases, lAlias, RRrowInfo.Tmap,
                            null);
                    log("[pred in triple-pattern is constant] pCondExpr: "
                            + notNullColCondExpr_uaStart + " optimized_pCondExpr: "
                            + optimizedCondForPred);
                    if (optimizedCondForPred != null) {
                        notNullColCondExpr_uaStart = optimizedCondForPred;
                    }
                }
            } else if (RRrowInfo.pExprType == RRTabRowInfo.MapExprType_CONSTANT) {
                // A constant predicate map is quoted as stored, without doubling quotes. No
                // equality test is built here, even when the pattern's predicate is constant.
                pExpr_uaStart = "'" + RRrowInfo.pExpr + "'";
                log("[PredicateMap is constant] pExpr: " + pExpr_uaStart
                        + " is matchable with pred in triple-pattern: pred="
                        + bgp_pred);
                if (bgp_pred_is_const == false) {
                    store_noVa_related_Info(RRrowInfo.pTFT_idx, RRrowInfo.Tmap, null, null,
                            bgp_pred,
                            "predicate" + ":" + po_idx,
                            csr_to_process.getCSRAlias(),
                            null,
                            UArowNatSelectInfo_start_pos,
                            UAstartPos, rowBlock_size, nativeOptimizationForVar, UArowNatSelectInfo_tmp);
                }
            } else if (RRrowInfo.pExprType == RRTabRowInfo.MapExprType_COLUMN) {
                String enclosing_function;
                String enclosing_right_paren;
                enclosing_function = "sem_apis.escape_rdf_value(";
                enclosing_right_paren = ")";
                // Escaping of column values: flag 0x200 turns escaping off and wins over 0x20000.
                // Flag 0x20000 adds an options argument, and with noTC its last two characters
                // "')" are replaced, giving ", options=>' ESC_SBYTE_OPT=F  NO_TC=T')". The same
                // choice is repeated for object and parent-subject columns.
                if ((ctx.R2RFlags & 0x200L) > 0L) {
                    enclosing_function = "";
                    enclosing_right_paren = "";
                } else if ((ctx.R2RFlags & 0x20000L) > 0L) {
                    enclosing_right_paren =
                            ", options=>' ESC_SBYTE_OPT=F ')";
                    if (ctx.noTC == true) {
                        enclosing_right_paren = enclosing_right_paren.substring(0,
                                enclosing_right_paren.length() - 2)
                                + " NO_TC=T')";
                    }
                }
                // With a base prefix, criri gets the prefix and only the column name; without one
                // it gets NULL and the whole expression as the column. pColNames and pColBases
                // stay parallel, an empty base marking "no prefix".
                String baseURI_prefix = get_base_prefix_from_RR_table(RRrowInfo.pExpr);
                if (baseURI_prefix != null) {
                    String theColName;
                    String aliasQualified_varName;
                    theColName = get_col_name_from_RR_table(RRrowInfo.pExpr);
                    aliasQualified_varName = lAlias + "." + theColName;
                    pExpr_uaStart = "sdo_rdf.criri('" + baseURI_prefix
                            + "'," + enclosing_function + aliasQualified_varName
                            + enclosing_right_paren
                            + criri_network_storage_form_arg + ")";
                    pColNames.add(theColName);
                    pColBases.add(baseURI_prefix);
                } else {
                    String fullcolName;
                    fullcolName = lAlias + "." + RRrowInfo.pExpr;
                    pExpr_uaStart = "sdo_rdf.criri(NULL"
                            + "," + enclosing_function + fullcolName
                            + enclosing_right_paren
                            + criri_network_storage_form_arg + ")";
                    pColNames.add(RRrowInfo.pExpr);
                    pColBases.add("");
                }
                if (bgp_pred_is_const == false) {
                    store_noVa_related_Info(RRrowInfo.pTFT_idx, RRrowInfo.Tmap, pColNames, pColBases, bgp_pred,
                            "predicate" + ":" + po_idx,
                            csr_to_process.getCSRAlias(),
                            null,
                            UArowNatSelectInfo_start_pos,
                            UAstartPos, rowBlock_size, nativeOptimizationForVar, UArowNatSelectInfo_tmp);
                }
                if (bgp_pred_is_const == true) {
                    notNullColCondExpr_uaStart = "'" + bgp_pred.replace("\'", "\'\'") + "'="
                            + enclosing_function + pExpr_uaStart
                            + enclosing_right_paren;
                    log("col-valued PredicateMap: ADD condition: " + notNullColCondExpr_uaStart);
                }
            }
            // The predicate test is joined with " AND " whether or not earlier not-null tests
            // exist.
            if (notNullColCondExpr_uaStart.length() > 0) {
                log("[pExpr: before adding notNullColCondExpr] condExpr: " + condExpr_uaStart);
                if (condExpr_uaStart.length() == 0) {
                    condExpr_uaStart = " AND " + notNullColCondExpr_uaStart;
                } else {
                    condExpr_uaStart += " AND " + notNullColCondExpr_uaStart;
                }
                log("[pExpr: after adding notNullColCondExpr] condExpr: " + condExpr_uaStart);
            }
        }
        StringBuffer oNotNullColCondExpr_uaStart = new StringBuffer("");
        HashSet oNotNullCond_colSet = new HashSet();
        String obje_uaStart_cond = null;
        String psSubstPlusOptimizedrefJoinStrTerm = null;
        String obje_nativeOExpr_for_csr_delta;
        obje_nativeOExpr_for_csr_delta = null;
        List oColNames = new ArrayList();
        List oColBases = new ArrayList();
        // An object map (oExpr) takes precedence. Otherwise a referencing object map (psExpr)
        // builds the object from the parent table's subject map.
        if (RRrowInfo.oExpr != null) {
            if (RRrowInfo.oExprType == RRTabRowInfo.MapExprType_TEMPLATE) {
                String ottyp = null;
                log("RRrowInfo.oTermType=" + RRrowInfo.oTermType
                        + "[oExpr=" + RRrowInfo.oExpr + "]");
                // The term type defaults to IRI when none is given.
                if (RRrowInfo.oTermType == null) {
                    ottyp = "<http://www.w3.org/ns/r2rml#IRI>";
                } else {
                    ottyp = RRrowInfo.oTermType;
                }
                log("ottyp=" + ottyp + " : rrIRI=" + "<http://www.w3.org/ns/r2rml#IRI>");
                String oTemplateExpr = RRrowInfo.oExpr.substring(1, RRrowInfo.oExpr.length() - 1);
                String oColExpr = sqlTempl2sqlExpr(oTemplateExpr, ottyp, "%LALIASKEY%.",
                        oNotNullColCondExpr_uaStart, oColNames, oColBases, RRrowInfo.oColTypeList,
                        oNotNullCond_colSet,
                        ctx);
                // A template yields an IRI <...>, a blank node _:cbnod(...) or a double-quoted
                // literal. Any other term type fails with the RR row id.
                if (ottyp.equals("<http://www.w3.org/ns/r2rml#IRI>")) {
                    log("=IRI");
                    oExpr_uaStart = "'<'||" + oColExpr + "||'>'";
                } else if (ottyp.equals("<http://www.w3.org/ns/r2rml#BlankNode>")) {
                    log("=BLANK_NODE");
                    oExpr_uaStart = "'_:' || sdo_rdf.cbnod(" + oColExpr + ")";
                } else if (ottyp.equals("<http://www.w3.org/ns/r2rml#Literal>")) {
                    log("=LITERAL");
                    oExpr_uaStart = "'\"' || " + oColExpr + " || '\"'";
                    // The language tag is stored with enclosing characters, which are stripped,
                    // and the rest is lowercased, so "EN-US" gives || '@en-us'. A language tag
                    // excludes a datatype.
                    if (RRrowInfo.oLanguage != null) {
                        log("processing language-tagged literal: "
                                + RRrowInfo.oLanguage);
                        oExpr_uaStart = oExpr_uaStart + " || '@"
                                + RRrowInfo.oLanguage.substring(1, RRrowInfo.oLanguage.length() - 1).toLowerCase()
                                + "'";
                        log("canonicalized (using langTag.toLowerCase()) oExpr for PL@ lexval: "
                                + oExpr_uaStart);
                    } else {
                        // Literals with no datatype or xsd:string stay plain quoted text. Other
                        // datatypes get the ^^<datatype> suffix and pass through get_canon_val.
                        if ((RRrowInfo.oDataType != null) &&
                                !RRrowInfo.oDataType.equals("<http://www.w3.org/2001/XMLSchema#string>")) {
                            log("processing typed-literal: " + RRrowInfo.oDataType);
                            oExpr_uaStart = oExpr_uaStart + " || '^^"
                                    + RRrowInfo.oDataType + "'";
                            oExpr_uaStart = "sdo_rdf.get_canon_val("
                                    + oExpr_uaStart + ")";
                            log("canonicalization-aware oExpr for typed-literal lexval: "
                                    + oExpr_uaStart);
                        } else {
                            log("[no-canonicalization] oExpr for PL-or-string lexval: "
                                    + oExpr_uaStart);
                        }
                    }
                } else {
                    log("=ERROR");
                    log("pUA: EXCEPTION: Unknown termType for template-valued Omap: oTermType=" + RRrowInfo.oTermType
                            + " rowid=" + RRrowInfo.rowid);
                    throw new RDFException("Unknown termType for template-valued Omap: oTermType=" + RRrowInfo.oTermType
                            + " RR_TAB rowid=" + RRrowInfo.rowid);
                }
                if (bgp_obje_is_const == false) {
                    store_noVa_related_Info(RRrowInfo.oTFT_idx, RRrowInfo.Tmap, oColNames, oColBases, bgp_obje,
                            "object" + ":" + po_idx,
                            csr_to_process.getCSRAlias(),
                            null,
                            UArowNatSelectInfo_start_pos,
                            UAstartPos, rowBlock_size, nativeOptimizationForVar, UArowNatSelectInfo_tmp);
                }
            } else if (RRrowInfo.oExprType == RRTabRowInfo.MapExprType_CONSTANT) {
                // Constant object maps are quoted as stored, without doubling quotes.
                oExpr_uaStart = "'" + RRrowInfo.oExpr + "'";
                if (bgp_obje_is_const == false) {
                    store_noVa_related_Info(RRrowInfo.oTFT_idx, RRrowInfo.Tmap, null, null, bgp_obje,
                            "object" + ":" + po_idx,
                            csr_to_process.getCSRAlias(),
                            null,
                            UArowNatSelectInfo_start_pos,
                            UAstartPos, rowBlock_size, nativeOptimizationForVar, UArowNatSelectInfo_tmp);
                }
            } else if (RRrowInfo.oExprType == RRTabRowInfo.MapExprType_COLUMN) {
                String fullcolName;
                // The column stays behind the %LALIASKEY% placeholder; with a base prefix, only
                // the bare column name follows it.
                fullcolName = "%LALIASKEY%." + RRrowInfo.oExpr;
                String obje_col_srid = "";
                String baseURI_prefix;
                String theColName;
                String colCond_uaStart = null;
                baseURI_prefix = get_base_prefix_from_RR_table(RRrowInfo.oExpr);
                theColName = get_col_name_from_RR_table(RRrowInfo.oExpr);
                if (baseURI_prefix != null) {
                    fullcolName = "%LALIASKEY%." + theColName;
                    oColNames.add(theColName);
                    oColBases.add(baseURI_prefix);
                } else {
                    oColNames.add(RRrowInfo.oExpr);
                    oColBases.add("");
                }
                if (bgp_obje_is_const == false) {
                    // This is set only for a variable object; it is later added to that variable's
                    // native expression set for each row.
                    obje_nativeOExpr_for_csr_delta = fullcolName;
                }
                String obje_vn = null;
                String obje_ltyp = null;
                String objejtyfam = null;
                // Each mapped column must be non-null for the row to produce a triple; the same
                // test is never added twice.
                colCond_uaStart = " AND " + fullcolName + " is NOT NULL";
                if (oNotNullColCondExpr_uaStart.toString().indexOf(colCond_uaStart) < 0) {
                    oNotNullColCondExpr_uaStart.append(colCond_uaStart);
                } else {
                    log("SKIPPED adding (already-present) additional notNullCol condition: "
                            + colCond_uaStart);
                }
                log("column-mapping case: "
                        + "oNotNullColCondExpr: " + oNotNullColCondExpr_uaStart
                        + " oNotNullCond_colSet: " + oNotNullCond_colSet);
                // The constant object is split into lexical value, value type, literal type and
                // language, and its type family comes from the literal type. obje_vn and
                // objejtyfam stay null for a variable object and are read only when the object is
                // constant.
                if (bgp_obje_is_const == true) {
                    // decompose the constant object into its components
                    StringBuffer svn = new StringBuffer("");
                    StringBuffer svt = new StringBuffer("");
                    StringBuffer sltt = new StringBuffer("");
                    StringBuffer slta = new StringBuffer("");
                    findComponents_of_RDFterm(bgp_obje, svn, svt, sltt, slta);
                    obje_vn = svn.toString();
                    String obje_vt = svt.toString();
                    obje_ltyp = sltt.toString();
                    String obje_la = slta.toString();
                    objejtyfam = TYPE_FAMILY(obje_ltyp);
                    log("obje: vn=" + obje_vn + " vt=" + obje_vt + " lt=" + obje_ltyp + " la=" + obje_la + " tyfam=" + objejtyfam);
                }
                // This handles IRI and blank-node column maps; any term type other than these and
                // rr:Literal fails with the RR row id.
                if ((RRrowInfo.oTermType != null) &&
                        !RRrowInfo.oTermType.equals("<http://www.w3.org/ns/r2rml#Literal>")) {
                    if (RRrowInfo.oTermType.equals("<http://www.w3.org/ns/r2rml#IRI>")) {
                        String enclosing_function = "sem_apis.escape_rdf_value(";
                        String enclosing_right_paren = ")";
                        if ((ctx.R2RFlags & 0x200L) > 0L) {
                            enclosing_function = "";
                            enclosing_right_paren = "";
                        } else if ((ctx.R2RFlags & 0x20000L) > 0L) {
                            enclosing_right_paren =
                                    ", options=>' ESC_SBYTE_OPT=F ')";
                            if (ctx.noTC == true) {
                                enclosing_right_paren = enclosing_right_paren.substring(0,
                                        enclosing_right_paren.length() - 2)
                                        + " NO_TC=T')";
                            }
                        }
                        String escapedColExpr = enclosing_function + fullcolName + enclosing_right_paren;
                        if (baseURI_prefix != null) {
                            oExpr_uaStart =
                                    "sdo_rdf.criri('" + baseURI_prefix
                                    + "'," + escapedColExpr
                                    + criri_network_storage_form_arg + ")";
                        } else {
                            oExpr_uaStart =
                                    "sdo_rdf.criri(NULL"
                                    + "," + escapedColExpr
                                    + criri_network_storage_form_arg + ")";
                        }
                    } else if (RRrowInfo.oTermType.equals("<http://www.w3.org/ns/r2rml#BlankNode>")) {
                        oExpr_uaStart = "'_:' || sdo_rdf.cbnod(" + fullcolName + ")";
                    } else {
                        log("pUA: EXCEPTION: unsupported oExpr for column-valued Omap: oTermType=" + RRrowInfo.oTermType
                                + " oDataType=" + RRrowInfo.oDataType + " oLanguage=" + RRrowInfo.oLanguage);
                        throw new RDFException("unsupported oExpr for column-valued Omap: oTermType=" + RRrowInfo.oTermType
                                + " RR_TAB rowid=" + RRrowInfo.rowid);
                    }
                } else { // RR_TAB_ROW.OTERM_TYPE is either null or rr:Literal
                    // LtcRowInfo is looked up by Tmap, "+" and the column name without double
                    // quotes, so Tmap T1 and column "NAME" give "T1+NAME". The geometry and
                    // language-tag paths dereference it, so an entry must exist there.
                    String unquotedColName = theColName.replaceAll("\"", "");
                    LtcTabRowInfo LtcRowInfo =
                            LtcRowInfo_for_Tmap_plus_Col.get(RRrowInfo.Tmap + "+" + unquotedColName);
                    String enclosing_function = "sem_apis.escape_rdf_value(";
                    String enclosing_right_paren = ")";
                    String enclosing_function1 = "";
                    String enclosing_right_paren1 = "";
                    // This is the same escaping choice as for predicates, plus a CLOB-specific
                    // escape when neither flag is set and the column type is STRING_CLOB.
                    if ((ctx.R2RFlags & 0x200L) > 0L) {
                        enclosing_function = "";
                        enclosing_right_paren = "";
                    } else if ((ctx.R2RFlags & 0x20000L) > 0L) {
                        enclosing_right_paren =
                                ", options=>' ESC_SBYTE_OPT=F ')";
                        if (ctx.noTC == true) {
                            enclosing_right_paren = enclosing_right_paren.substring(0,
                                    enclosing_right_paren.length() - 2)
                                    + " NO_TC=T')";
                        }
                    } else if (RRrowInfo.RDFdatatype_DBColType.contains("DB_TYPE=STRING_CLOB")) {
                        enclosing_function = "sdo_rdf.escape_clob_value(";
                        enclosing_right_paren = ")";
                    }
                    // For geometry columns, metadata is fetched only for a table source, not a
                    // query, and only while no dim array is cached in LtcRowInfo, so one fetch
                    // serves later calls.
                    if (RRrowInfo.RDFdatatype_DBColType.contains("DB_TYPE=SDO_GEOMETRY")) {
                        if (RRrowInfo.sqlQuery == null && LtcRowInfo.getDimArrayConstructor() == null) {
                            fetchGeometryColMetadata(LtcRowInfo, RRrowInfo.tabOwner,
                                    RRrowInfo.tabName,
                                    theColName);
                        }
                        if (RRrowInfo.sqlQuery == null) {
                            if (LtcRowInfo.getDimArrayConstructor() == null) {
                                log("fetchGeometryColMetadata failed: tabOwner=" + RRrowInfo.tabOwner
                                        + " tabName=" + RRrowInfo.tabName + " geoColName=" + theColName);
                            }
                        } else {
                            log("fetchGeometryColMetadata not possible as LTable is a query: sqlQuery="
                                    + RRrowInfo.sqlQuery);
                        }
                        // The SRID is taken in this order: the one cached in LtcRowInfo, else the
                        // text between the last "(" and the last ")" of RDFdatatype_DBColType,
                        // else the fixed default. For example "... DB_TYPE=SDO_GEOMETRY(4326)"
                        // gives "4326". When nothing is cached, the string must carry that
                        // parenthesis.
                        obje_col_srid = LtcRowInfo.getSRID();
                        if (obje_col_srid == null || obje_col_srid.equals("")) {
                            // Else srid from DB_COL_TYPE if present
                            int dbColType1 = RRrowInfo.RDFdatatype_DBColType.lastIndexOf("(") + 1;
                            int dbColType2 = RRrowInfo.RDFdatatype_DBColType.lastIndexOf(")");
                            obje_col_srid = RRrowInfo.RDFdatatype_DBColType.substring(dbColType1, dbColType2);
                        }
                        if (obje_col_srid == null || obje_col_srid.equals("")) {
                            // Else the default SRID value
                            obje_col_srid = "8307";
                        }
                        // Geometry values become WKT literals, using the row's own SDO_SRID when
                        // set and the SRID found above otherwise. The escape wrapper is dropped so
                        // that the conversion call is the outermost function.
                        enclosing_function1 = "sdo_rdf.convert_to_wkt_literal(";
                        enclosing_right_paren1 = (",col_SRID=>NVL(%TABLE_NAME%.%COLUMN_NAME%.SDO_SRID, %DBCOLTYPE_SRID%),options=>' VNAME=T ',p_network_owner=>'%P_NETWORK_OWNER%',p_network_name=>'%P_NETWORK_NAME%'"
                                + ")")
                                .replaceFirst("%TABLE_NAME%.%COLUMN_NAME%", fullcolName)
                                .replaceFirst("%DBCOLTYPE_SRID%", obje_col_srid)
                                .replaceFirst("%P_NETWORK_OWNER%", this.ctx.clnNetworkOwner)
                                .replaceFirst("%P_NETWORK_NAME%", this.ctx.clnNetworkName);
                        enclosing_function = "";
                        enclosing_right_paren = "";
                    }
                    // The nesting is escape(convert(column)); for a plain escaped column this
                    // gives sem_apis.escape_rdf_value(%LALIASKEY%.C).
                    String literalColExpr = enclosing_function + enclosing_function1 + fullcolName
                            + enclosing_right_paren1 + enclosing_right_paren;
                    oExpr_uaStart = "'\"' || " + literalColExpr + " || '\"'"; // default : if no dataType/lang
                    log("rr:Literal case: initial: oExpr=" + oExpr_uaStart);
                    if (RRrowInfo.oLanguage != null) {
                        String langTag = "@" + RRrowInfo.oLanguage.substring(1, RRrowInfo.oLanguage.length() - 1);
                        log("processing language-tagged literal: "
                                + RRrowInfo.oLanguage + " atLanguage: " + langTag);
                        // A CLOB value with a language tag keeps the full value in clobExpr and
                        // truncates oExpr so the quotes and the tag still fit. A limit of 4000
                        // with "@en" gives dbms_lob.substr(..., 3995).
                        if (LtcRowInfo.colTypeName.equals("STRING_CLOB")) {
                            clobExpr_uaStart = literalColExpr;
                            int oExpr_limit_value = use_varchar2_size_limit - (2 + langTag.length());
                            oExpr_uaStart = "'\"' || dbms_lob.substr(" + literalColExpr + ", "
                                    + oExpr_limit_value + ") || '\"" + langTag + "'";
                        } else {
                            oExpr_uaStart = oExpr_uaStart + " || '" + langTag + "'";
                        }
                    } else if (RRrowInfo.oDataType != null) {
                        int idx2;
                        String RDFdatatype;
                        String dbColTypeName;
                        log("processing typed-literal: " + RRrowInfo.oDataType + " debug: lang=" + RRrowInfo.oLanguage);
                        String omap_tyfam = TYPE_FAMILY(RRrowInfo.oDataType.substring(1, RRrowInfo.oDataType.length() - 1));
                        log("omap_tyfam=" + omap_tyfam + " (RRrowInfo.oDataType=" + RRrowInfo.oDataType + ")");
                        log("RRrowInfo.RDFdatatype_DBColType=" + RRrowInfo.RDFdatatype_DBColType);
                        // RDFdatatype_DBColType must contain " DB_TYPE=", leading space included.
                        // The part after it names the column type, minus any trailing parenthesis,
                        // so "X DB_TYPE=TIMESTAMP_TZ(6)" gives TIMESTAMP_TZ. The RDFdatatype part
                        // is only logged.
                        idx2 = RRrowInfo.RDFdatatype_DBColType.indexOf(" DB_TYPE=");
                        RDFdatatype = RRrowInfo.RDFdatatype_DBColType.substring(0, idx2);
                        String DBColType = RRrowInfo.RDFdatatype_DBColType.substring(idx2 + " DB_TYPE=".length());
                        if (DBColType.charAt(DBColType.length() - 1) == ')') {
                            dbColTypeName = DBColType.substring(0, DBColType.indexOf('('));
                        } else {
                            dbColTypeName = DBColType;
                        }
                        log("RDFdatatype=" + RDFdatatype + "*DBColType="
                                + DBColType + "$ DBColType_name=" + dbColTypeName);
                        // When the constant object's type family equals the family of the map's
                        // datatype, the constant is converted into the column's native type and
                        // the column is compared directly. Where no conversion applies,
                        // rhs_expr_cons stays null and the generic lexical test near the end is
                        // used.
                        if (bgp_obje_is_const == true && omap_tyfam.equals(objejtyfam)) {
                            String rhs_expr_cons = null;
                            String srid_eq_cond = "";
                            if (omap_tyfam.equals("STRING")) {
                                rhs_expr_cons = const_for_native_comparison(obje_vn, false, ctx.noTC);
                            } else if (omap_tyfam.equals("NUMERIC")) {
                                rhs_expr_cons = obje_vn; // unchanged
                            } else if (omap_tyfam.equals("DATETIME")) {
                                if (dbColTypeName.equals("TIMESTAMP_TZ")) {
                                    // SYYYY keeps the sign of the year, FF9 reads nine
                                    // fractional-second digits and TZH:TZM the offset.
                                    String DBsimpleDateFormat = "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM";
                                    rhs_expr_cons = "to_TIMESTAMP_TZ('" + obje_vn.replace("\'", "\'\'") + "','"
                                            + DBsimpleDateFormat + "')";
                                } else if (dbColTypeName.equals("TIMESTAMP")) {
                                    String DBsimpleDateFormat = "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9";
                                    rhs_expr_cons = "to_TIMESTAMP('" + obje_vn.replace("\'", "\'\'") + "','"
                                            + DBsimpleDateFormat + "')";
                                } else if (dbColTypeName.equals("TIMESTAMP_LTZ")) {
                                    // optimization for the TIMESTAMP_LTZ data type is not implemented
                                    log(dbColTypeName + ": OPTIMIZATION NOT IMPLEMENTED");
                                } else {
                                    log(dbColTypeName + ": UNKNOWN DBColType_name: Skipping optimization");
                                }
                                log("rhs_expr : " + rhs_expr_cons);
                            } else if (omap_tyfam.equals("DATE")) {
                                if (dbColTypeName.equals("DATE")) {
                                    String DBsimpleDateFormat = "SYYYY-MM-DD";
                                    rhs_expr_cons = "to_DATE('" + obje_vn.replace("\'", "\'\'") + "','"
                                            + DBsimpleDateFormat + "')";
                                } else {
                                    log(dbColTypeName + ": UNKNOWN DBColType_name: Skipping optimization");
                                }
                            } else if (omap_tyfam.equals("FLOAT")) {
                                rhs_expr_cons = "to_BINARY_FLOAT('" + obje_vn.replace("\'", "\'\'") + "')";
                            } else if (omap_tyfam.equals("DOUBLE")) {
                                rhs_expr_cons = "to_BINARY_DOUBLE('" + obje_vn.replace("\'", "\'\'") + "')";
                            } else if (RRrowInfo.RDFdatatype_DBColType.contains("DB_TYPE=SDO_GEOMETRY")) {
                                // The whole constant, quotes and datatype included, is passed
                                // together with the column SRID. A separate test then checks the
                                // SRID of the literal.
                                rhs_expr_cons = "sdo_rdf.getV$GeometryVal('" + bgp_obje.replace("\'", "\'\'") + "'," + obje_col_srid
                                        + ")";
                                String srid_from_lit = null;
                                boolean srid_from_table = false;
                                // Among non-WKT literals only GML is handled. Its SRID is the
                                // srsName text after the first ':' up to the closing quote,
                                // excluding a backslash before that quote, so srsName=\"SDO:4326\"
                                // gives 4326.
                                if (!obje_ltyp.equals("http://www.opengis.net/ont/geosparql#wktLiteral")) {
                                    if (!bgp_obje.substring(1, 6).equals("<gml:")) {
                                        log("srid eq check skipped for obje_ltype=" + obje_ltyp +
                                                " with unrecognized pattern: obje=" + bgp_obje);
                                        log("obje[1-5]: " + bgp_obje.substring(1, 6));
                                    } else {
                                        // GML literal: srid taken from the srsName attribute
                                        int prefix_pos = bgp_obje.indexOf(" srsName=");
                                        int start_pos = bgp_obje.indexOf(":",
                                                prefix_pos + " srsName=".length()) + 1;
                                        int endPlus1_pos = bgp_obje.indexOf("\"", start_pos);
                                        if (bgp_obje.charAt(endPlus1_pos - 1) == '\\') {
                                            endPlus1_pos--;
                                        }
                                        log("GML literal case: start_pos=" + start_pos + " endPlus1_pos="
                                                + endPlus1_pos + "\nobje: " + bgp_obje);
                                        srid_from_lit =
                                                bgp_obje.substring(start_pos, endPlus1_pos);
                                        log("GML literal case: start_pos=" + start_pos + " endPlus1_pos="
                                                + endPlus1_pos + " got constant: " + srid_from_lit);
                                    }
                                } else if (bgp_obje.charAt(1) != '<') {
                                    srid_from_lit = "8307";
                                    log(
                                            "srid_from_lit: got default constant: "
                                            + srid_from_lit);
                                } else {
                                    int crs_end = bgp_obje.indexOf(" ");
                                    String crs_uri = bgp_obje.substring(2, crs_end - 1);
                                    if (crs_uri.equals("http://www.opengis.net/def/crs/OGC/1.3/CRS84")) {
                                        srid_from_lit = "8307";
                                        log(
                                                "srid_from_lit: got constant by explicit check for crs84 (avoids runtime check for this common case): "
                                                + srid_from_lit);
                                    } else if (crs_uri.indexOf("http://xmlns.oracle.com/rdf/geo/srid/") == 0) {
                                        srid_from_lit = crs_uri.substring(
                                                "http://xmlns.oracle.com/rdf/geo/srid/".length(),
                                                crs_uri.length());
                                        log(
                                                "srid_from_lit: got constant from orageo: " + srid_from_lit);
                                    } else {
                                        // we need to scan RDF_CRS_URI table to get the srid
                                        srid_from_lit =
                                                "(SELECT SRID FROM MDSYS.RDF_CRS_URI" + "$"
                                                + " WHERE CRS_URI='" + crs_uri.replace("\'", "\'\'")
                                                + "')";
                                        srid_from_table = true;
                                        log("srid_from_lit: will get from table: "
                                                + srid_from_lit);
                                    }
                                }
                                // If no SRID is known, no test is added. A subquery SRID adds a
                                // runtime comparison. Two known SRIDs are decided now: " AND 1=1 "
                                // when equal, " AND 1=0 " when not.
                                if (srid_from_lit == null) {
                                    srid_eq_cond = "";
                                } else if (srid_from_table) {
                                    srid_eq_cond = " AND " + obje_col_srid
                                            + " = " + srid_from_lit;
                                } else if (srid_from_lit.equals(obje_col_srid)) {
                                    srid_eq_cond = " AND 1=1 ";
                                } else {
                                    srid_eq_cond = " AND 1=0 ";
                                }
                                log("srid_eq_cond: " + srid_eq_cond);
                            } else {
                                log(omap_tyfam + ": UNKNOWN omap_tyfam: Skipping optimization");
                            }
                            if (rhs_expr_cons != null) {
                                if (RRrowInfo.RDFdatatype_DBColType.contains("DB_TYPE=SDO_GEOMETRY")) {
                                    // Geometries are compared with sdo_equal; all other types use
                                    // plain =.
                                    condExpr_value_cons = " AND sdo_equal("
                                            + fullcolName + "," + rhs_expr_cons
                                            + ") = 'TRUE' " + srid_eq_cond;
                                } else {
                                    condExpr_value_cons = " AND "
                                            + fullcolName + "=" + rhs_expr_cons;
                                }
                            }
                        }
                        // Types other than STRING, STRING_CLOB and SDO_GEOMETRY start from the raw
                        // column in quotes, without the escape wrapper.
                        boolean performCanonicalization = true;
                        if (!dbColTypeName.equals("STRING") && !dbColTypeName.equals("STRING_CLOB")
                                && !dbColTypeName.equals("SDO_GEOMETRY")) {
                            oExpr_uaStart = "'\"' || " + fullcolName + " || '\"'";
                        }
                        if (condExpr_value_cons != null) {
                            log("using optimized valuedCond=" + condExpr_value_cons);
                        } else if (RRrowInfo.oDataType.equals("<http://www.w3.org/2001/XMLSchema#dateTime>")) {
                            if (dbColTypeName.equals("TIMESTAMP_TZ")) {
                                String DBsimpleDateFormat = "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM";
                                oExpr_uaStart = "'\"' || ltrim(to_char(" + fullcolName + ",'"
                                        + DBsimpleDateFormat + "')) || '\"'";
                            } else if (dbColTypeName.equals("TIMESTAMP")) {
                                String DBsimpleDateFormat = "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9";
                                oExpr_uaStart = "'\"' || ltrim(to_char(" + fullcolName + ",'"
                                        + DBsimpleDateFormat + "')) || '\"'";
                            } else if (dbColTypeName.equals("TIMESTAMP_LTZ")) {
                                // optimization for the TIMESTAMP_LTZ data type is not implemented
                                log(dbColTypeName + ": OPTIMIZATION NOT IMPLEMENTED");
                            }
                            oExpr_uaStart = oExpr_uaStart + " || '^^"
                                    + RRrowInfo.oDataType + "'";
                            oExpr_uaStart = "sdo_rdf.get_canon_val("
                                    + oExpr_uaStart + ")";
                            log("oExpr for DateTime : " + oExpr_uaStart);
                        } else if (RRrowInfo.oDataType.equals("<http://www.w3.org/2001/XMLSchema#date>")) {
                            // A DATE column formatted as SYYYY-MM-DD is already in canonical form,
                            // so canonicalization is skipped; other column types are
                            // canonicalized.
                            if (dbColTypeName.equals("DATE")) {
                                String DBsimpleDateFormat = "SYYYY-MM-DD";
                                oExpr_uaStart = "'\"' || ltrim(to_char(" + fullcolName + ",'"
                                        + DBsimpleDateFormat + "')) || '\"'";
                                log("[omap_tyfam=" + omap_tyfam + " DBColType_name=" + dbColTypeName
                                        + "] => no need to do canonicalization");
                                performCanonicalization = false;
                            }
                            oExpr_uaStart = oExpr_uaStart + " || '^^"
                                    + RRrowInfo.oDataType + "'";
                            if (performCanonicalization == true) {
                                oExpr_uaStart = "sdo_rdf.get_canon_val("
                                        + oExpr_uaStart + ")";
                            }
                            log("oExpr for Date : " + oExpr_uaStart);
                        } else if (RRrowInfo.oDataType.equals("<http://www.w3.org/2001/XMLSchema#string>")) {
                            if (dbColTypeName.equals("STRING_CLOB")) {
                                log("[omap_tyfam=" + omap_tyfam + " DBColType_name=" + dbColTypeName
                                        + "] ");
                                clobExpr_uaStart = literalColExpr;
                                oExpr_uaStart = "'\"' || dbms_lob.substr(" + literalColExpr
                                        + " ," + use_varchar2_size_limit + " - 2) || '\"'";
                            } else if (dbColTypeName.equals("SDO_GEOMETRY")) {
                                log("[omap_tyfam=" + omap_tyfam + " DBColType_name=" + dbColTypeName
                                        + "] ");
                                clobExpr_uaStart = literalColExpr;
                                oExpr_uaStart = "dbms_lob.substr(" +
                                        literalColExpr + " ," + ctx.networkMaxStringSize + " - 2) ";
                            }
                        } else {
                            // The generic branch is taken unless the datatype is xsd:float or
                            // xsd:double and bit 0x10 or 0x20 of R2RFlags is set. That case goes
                            // to bdouble2LexDouble and is always typed xsd:double.
                            if ((!RRrowInfo.oDataType.equals("<http://www.w3.org/2001/XMLSchema#float>")
                                    && !RRrowInfo.oDataType.equals("<http://www.w3.org/2001/XMLSchema#double>"))
                                    || ((ctx.R2RFlags & 0x10L) != 16L && (ctx.R2RFlags & 0x20L) != 32L)) {
                                // Numeric values from NUMBER columns are typed xsd:decimal
                                // whatever datatype the map names, and are not canonicalized.
                                // BFLOAT and BDOUBLE values first pass through to_number.
                                if (omap_tyfam.equals("NUMERIC") && dbColTypeName.equals("NUMBER")) {
                                    log("[omap_tyfam=" + omap_tyfam + " DBColType_name=" + dbColTypeName
                                            + "] => no need to do canonicalization");
                                    performCanonicalization = false;
                                    oExpr_uaStart = oExpr_uaStart + " || '^^"
                                            + "<http://www.w3.org/2001/XMLSchema#decimal>" + "'";
                                } else if (omap_tyfam.equals("NUMERIC")
                                        && (dbColTypeName.equals("BFLOAT") || dbColTypeName.equals("BDOUBLE"))) {
                                    log("[omap_tyfam=" + omap_tyfam + " DBColType_name=" + dbColTypeName
                                            + "] => use to_number(), but no need to do canonicalization");
                                    performCanonicalization = false;
                                    oExpr_uaStart = "'\"' || to_number(" + fullcolName + ") || '\"' || '^^"
                                            + "<http://www.w3.org/2001/XMLSchema#decimal>" + "'";
                                } else if (dbColTypeName.equals("STRING_CLOB")) {
                                    log("[omap_tyfam=" + omap_tyfam + " DBColType_name=" + dbColTypeName
                                            + "] => do not do canonicalization");
                                    performCanonicalization = false;
                                    clobExpr_uaStart = literalColExpr;
                                    oExpr_uaStart = "'\"' || dbms_lob.substr(" + literalColExpr
                                            + ", "
                                            + use_varchar2_size_limit + " - ( 2 + "
                                            + ("^^" + RRrowInfo.oDataType).length() + ")) || '\"^^" +
                                            RRrowInfo.oDataType + "'";
                                } else if (dbColTypeName.equals("SDO_GEOMETRY")) {
                                    log("[omap_tyfam=" + omap_tyfam + " DBColType_name=" + dbColTypeName
                                            + "] => do not do canonicalization");
                                    performCanonicalization = false;
                                    // For geometry, the fixed overhead is 47 characters of the
                                    // wktLiteral IRI plus 6 for the quotes, ^^, < and >. A value
                                    // of length L therefore fits when L + 53 is at most
                                    // networkMaxStringSize. If it fits, clobExpr is NULL and oExpr
                                    // is the truncated text. Otherwise oExpr comes from
                                    // clobTerm2vcCanon over the whole CLOB term and clobExpr holds
                                    // the value.
                                    clobExpr_uaStart =
                                            "(case when length(" + literalColExpr + ") + "
                                            + ("http://www.opengis.net/ont/geosparql#wktLiteral".length()
                                            + "\"\"^^<>".length())
                                            + " <= "
                                            + ctx.networkMaxStringSize + " then null"
                                            + " else " + literalColExpr + " end)";
                                    String oExpr_uaStart_tmp;
                                    oExpr_uaStart_tmp = "'\"' || dbms_lob.substr(" + literalColExpr
                                            + ", "
                                            + ctx.networkMaxStringSize + " - ( 2 + "
                                            + ("^^" + RRrowInfo.oDataType).length() + ")) || '\"^^" +
                                            RRrowInfo.oDataType + "'";
                                    String oExpr_uaStart_tmp2 = "sdo_rdf.clobTerm2vcCanon("
                                            + "to_clob('\"' || " + literalColExpr
                                            + ") || '\"^^" + RRrowInfo.oDataType + "'"
                                            + ", max_string_size=>" + ctx.networkMaxStringSize + ")";
                                    oExpr_uaStart =
                                            "(case when length(" + literalColExpr + ") + "
                                            + ("http://www.opengis.net/ont/geosparql#wktLiteral".length()
                                            + "\"\"^^<>".length())
                                            + " > "
                                            + ctx.networkMaxStringSize + " then " + oExpr_uaStart_tmp2
                                            + " else " + oExpr_uaStart_tmp + " end)";
                                } else {
                                    oExpr_uaStart = oExpr_uaStart + " || '^^"
                                            + RRrowInfo.oDataType + "'";
                                }
                            } else {
                                String DBsimpleDateFormat = "'\"' || sdo_rdf.bdouble2LexDouble(" + fullcolName
                                        + ") || '\"'";
                                oExpr_uaStart =
                                        DBsimpleDateFormat + " || '^^" + "<http://www.w3.org/2001/XMLSchema#double>" + "'";
                            }
                            // Canonicalization is skipped only where a branch above cleared the
                            // flag.
                            if (performCanonicalization == true) {
                                oExpr_uaStart = "sdo_rdf.get_canon_val("
                                        + oExpr_uaStart + ")";
                            }
                        }
                        log("   oExpr for DBColType_name " + dbColTypeName + " and RRrowInfo.oDataType " + RRrowInfo.oDataType + " : " + oExpr_uaStart);
                        log("clobExpr for DBColType_name " + dbColTypeName + " and RRrowInfo.oDataType " + RRrowInfo.oDataType + " : " + clobExpr_uaStart);
                    }
                }
                if (bgp_obje_is_const == false) {
                    log("[pUA] CALLING store_noVa_related_Info: for obje=" + bgp_obje);
                    store_noVa_related_Info(RRrowInfo.oTFT_idx, RRrowInfo.Tmap, oColNames, oColBases, bgp_obje,
                            "object" + ":" + po_idx,
                            csr_to_process.getCSRAlias(),
                            null,
                            UArowNatSelectInfo_start_pos,
                            UAstartPos, rowBlock_size, nativeOptimizationForVar, UArowNatSelectInfo_tmp);
                }
            } else {
                log("pUA: EXCEPTION: unknown oExprType=" + RRrowInfo.oExprType);
                throw new RDFException("unknown oExprType=" + RRrowInfo.oExprType
                        + " RR_TAB rowid=" + RRrowInfo.rowid);
            }
        } else if (RRrowInfo.psExpr != null) // but oExpr is NULL
        {
            // The parent's row flags default to 0 when none are recorded for the parent Tmap; only
            // bit 1 is read.
            log("debug: [refprop] RRrowInfo: (RRrowFlags=" + RRrowFlags + ")\n" + RRrowInfo.toString());
            log("[psExpr before processing: before adding notNullColCondExpr] condExpr: " + condExpr_uaStart);
            int parentRRrowFlags;
            parentRRrowFlags = 0;
            if (this.RRrowFlags_for_Tmap.containsKey(RRrowInfo.paTmap)) {
                parentRRrowFlags = this.RRrowFlags_for_Tmap.get(RRrowInfo.paTmap);
            }
            log("paRRrowFlags=" + parentRRrowFlags);
            String psTermType = RRrowInfo.psTermType;
            String psColExpr;
            if (psTermType == null) {
                psTermType = "<http://www.w3.org/ns/r2rml#IRI>";
            }
            if (RRrowInfo.psExprType == RRTabRowInfo.MapExprType_TEMPLATE) {
                String RRrowInfo_psTemplate =
                        RRrowInfo.psExpr.substring(1, RRrowInfo.psExpr.length() - 1);
                // Parent subject columns are addressed through the %PALIASKEY% placeholder, which
                // is replaced per row by the parent alias.
                psColExpr =
                        sqlTempl2sqlExpr(RRrowInfo_psTemplate, psTermType, pAlias_in_cond + ".",
                        oNotNullColCondExpr_uaStart, oColNames, oColBases, RRrowInfo.psColTypeList,
                        oNotNullCond_colSet, ctx);
                log("oExpr: " + psColExpr);
                if (psTermType.equals("<http://www.w3.org/ns/r2rml#IRI>")) {
                    oExpr_uaStart = "'<'||" + psColExpr + "||'>'";
                    if (bgp_obje_is_const == false) {
                        store_noVa_related_Info(RRrowInfo.psTFT_idx, RRrowInfo.Tmap, oColNames,
                                oColBases,
                                bgp_obje,
                                "object" + ":" + po_idx,
                                csr_to_process.getCSRAlias(),
                                pAlias_in_cond,
                                UArowNatSelectInfo_start_pos,
                                UAstartPos, rowBlock_size, nativeOptimizationForVar, UArowNatSelectInfo_tmp);
                    } else { /* i.e. bgp_obje_is_const==true */
                        // A constant object is matched through find_optimized_CondExpr on the
                        // parent columns. When that returns null, the generic value test further
                        // down is used.
                        String optimizedCondForObje =
                                find_optimized_CondExpr(bgp_obje, oColNames, oColBases, pAlias_in_cond, RRrowInfo.paTmap,
                                null);
                        log("[obje in triple-pattern is constant] psCondExpr: " + obje_uaStart_cond + " optimized_psCondExpr: " + optimizedCondForObje);
                        if (optimizedCondForObje != null) {
                            obje_uaStart_cond =
                                    " AND " + optimizedCondForObje;
                        }
                    }
                } else {
                    if (!RRrowInfo.psTermType.equals("<http://www.w3.org/ns/r2rml#BlankNode>")) {
                        log("pUA: EXCEPTION: invalid psTermType=" + psTermType + " (RRrowInfo.psTermType=" + RRrowInfo.psTermType + ")");
                        throw new RDFException("invalid psTermType=" + psTermType + " RR_TAB rowid=" + RRrowInfo.rowid);
                    }
                    // With parent flag bit 1, the blank-node label is a hash of the template
                    // columns printed in up to 16 hex digits. The parent not-null tests are
                    // cleared, so null parent columns do not drop the row.
                    if ((parentRRrowFlags & 1) == 1) {
                        oExpr_uaStart = "'_:' || 'BlankNode' || to_char(sys_op_combined_hash(" + psColExpr + "), 'FMXXXXXXXXXXXXXXXX', " + "'NLS_Numeric_Characters=''.,'''" + ")";
                        log("oNotNullColCondExpr for null-col check in ref subject is being cleared: "
                                + oNotNullColCondExpr_uaStart);
                        oNotNullColCondExpr_uaStart.setLength(0);
                        oNotNullCond_colSet.clear();
                    } else {
                        oExpr_uaStart = "'_:' || sdo_rdf.cbnod(" + psColExpr + ")";
                    }
                    if (bgp_obje_is_const == false) {
                        store_noVa_related_Info(RRrowInfo.psTFT_idx, RRrowInfo.Tmap, oColNames,
                                oColBases,
                                bgp_obje,
                                "object" + ":" + po_idx,
                                csr_to_process.getCSRAlias(),
                                pAlias_in_cond,
                                UArowNatSelectInfo_start_pos,
                                UAstartPos,
                                rowBlock_size, nativeOptimizationForVar, UArowNatSelectInfo_tmp);
                    }
                }
            } else if (RRrowInfo.psExprType == RRTabRowInfo.MapExprType_CONSTANT) {
                oExpr_uaStart = "'" + RRrowInfo.psExpr + "'";
                if (bgp_obje_is_const == false) {
                    store_noVa_related_Info(RRrowInfo.psTFT_idx, RRrowInfo.Tmap, null, null,
                            bgp_obje,
                            "object" + ":" + po_idx,
                            csr_to_process.getCSRAlias(),
                            null,
                            UArowNatSelectInfo_start_pos,
                            UAstartPos, rowBlock_size, nativeOptimizationForVar, UArowNatSelectInfo_tmp);
                }
            } else if (RRrowInfo.psExprType == RRTabRowInfo.MapExprType_COLUMN) {
                if (psTermType.equals("<http://www.w3.org/ns/r2rml#IRI>")) {
                    String enclosing_function;
                    String enclosing_right_paren;
                    enclosing_function = "sem_apis.escape_rdf_value(";
                    enclosing_right_paren = ")";
                    if ((ctx.R2RFlags & 0x200L) > 0L) {
                        enclosing_function = "";
                        enclosing_right_paren = "";
                    } else if ((ctx.R2RFlags & 0x20000L) > 0L) {
                        enclosing_right_paren =
                                ", options=>' ESC_SBYTE_OPT=F ')";
                        if (ctx.noTC == true) {
                            enclosing_right_paren = enclosing_right_paren.substring(0,
                                    enclosing_right_paren.length() - 2)
                                    + " NO_TC=T')";
                        }
                    }
                    String parentTmap_psColExpr = RRrowInfo.psExpr;
                    String baseURI_prefix;
                    String theColName;
                    baseURI_prefix = get_base_prefix_from_RR_table(parentTmap_psColExpr);
                    if (baseURI_prefix != null) {
                        theColName = get_col_name_from_RR_table(parentTmap_psColExpr);
                        oExpr_uaStart =
                                "sdo_rdf.criri('" + baseURI_prefix
                                + "'," + enclosing_function + pAlias_in_cond + "."
                                + theColName + enclosing_right_paren
                                + criri_network_storage_form_arg + ")";
                        oColNames.add(theColName);
                        oColBases.add(baseURI_prefix);
                    } else { /* base URI prefix is null */
                        oExpr_uaStart =
                                "sdo_rdf.criri(NULL"
                                + "," + enclosing_function + pAlias_in_cond + "."
                                + parentTmap_psColExpr
                                + enclosing_right_paren + criri_network_storage_form_arg + ")";
                        oColNames.add(RRrowInfo.psExpr);
                        oColBases.add("");
                    }
                    if (bgp_obje_is_const == false) {
                        store_noVa_related_Info(RRrowInfo.psTFT_idx, RRrowInfo.Tmap, oColNames,
                                oColBases, bgp_obje,
                                "object" + ":" + po_idx,
                                csr_to_process.getCSRAlias(),
                                pAlias_in_cond, UArowNatSelectInfo_start_pos,
                                UAstartPos, rowBlock_size, nativeOptimizationForVar, UArowNatSelectInfo_tmp);
                    }
                } else if (RRrowInfo.psTermType.equals("<http://www.w3.org/ns/r2rml#BlankNode>")) {
                    String fullcolName = pAlias_in_cond + "." + RRrowInfo.psExpr;
                    oExpr_uaStart = "'_:' ||" + fullcolName;
                    oColNames.add(RRrowInfo.psExpr);
                    oColBases.add("");
                    if (bgp_obje_is_const == false) {
                        store_noVa_related_Info(RRrowInfo.psTFT_idx, RRrowInfo.Tmap,
                                oColNames, oColBases,
                                bgp_obje,
                                "object" + ":" + po_idx,
                                csr_to_process.getCSRAlias(),
                                pAlias_in_cond, UArowNatSelectInfo_start_pos,
                                UAstartPos, rowBlock_size, nativeOptimizationForVar, UArowNatSelectInfo_tmp);
                    }
                } else {
                    log("pUA: EXCEPTION: invalid psTermType=" + psTermType
                            + " (RRrowInfo.psTermType=" + RRrowInfo.psTermType + ")");
                }
            } else {
                log("pUA: EXCEPTION: unsupported psExprType=" + RRrowInfo.psExprType);
            }
            // The parent's FROM source is cached per parent Tmap. It is owner.table when a table
            // name is known. Otherwise it is the stored query with its enclosing characters
            // removed, escaped double quotes restored and parentheses added, so "select \"A\" from
            // t" (outer quotes included) becomes (select "A" from t).
            String prowsrc = LtabExpr_for_Tmap.get(RRrowInfo.paTmap);
            if (prowsrc == null) {
                if (RRrowInfo.ptabName != null) {
                    prowsrc = RRrowInfo.ptabOwner + "." + RRrowInfo.ptabName;
                } else {
                    if (RRrowInfo.pSqlQuery != null) {
                        // the stored query is enclosed in quotes, with escaped double-quotes in its body
                        String tmp_unquoted1 = RRrowInfo.pSqlQuery.substring(1, RRrowInfo.pSqlQuery.length() - 1);
                        prowsrc = "(" + tmp_unquoted1.replaceAll("\\\\\"", "\"") + ")";
                    } else {
                        log("EXCEPTION: NULL prowsrc: RRrowInfo.tabName=" + RRrowInfo.ptabName
                                + " .sqlQuery=" + RRrowInfo.pSqlQuery);
                    }
                }
                log("prowsrc=" + prowsrc);
                LtabExpr_for_Tmap.put(RRrowInfo.paTmap, prowsrc);
            }
            // Each po_idx has its own parent alias P<po_idx + po_idx_base>, so two referencing
            // maps in one CSR join separate parent instances unless an alias is reused in the
            // loop.
            fromPaLtabPlusAlias = ", " + prowsrc + " " + pAlias;
            log("fromPaLtabPlusAlias: " + fromPaLtabPlusAlias);
            if (RRrowInfo.refJoinStr != null) {
                psSubstPlusOptimizedrefJoinStrTerm = " AND " + RRrowInfo.refJoinStr;
            }
        } // else if( RRrowInfo.psExpr != null )
        // For a constant object, an optimized parent test is used first. A generated expression
        // that already equals the quoted constant needs no test. Otherwise IRIs are compared as
        // text and other terms after get_canon_val, and a native value test built in the column
        // branch replaces both.
        if (bgp_obje_is_const == true) {
            if (obje_uaStart_cond != null) {
                condExpr_uaStart = condExpr_uaStart + obje_uaStart_cond;
            } else if (!oExpr_uaStart.equals("'" + bgp_obje + "'")) {
                String valueCond;
                if (condExpr_value_cons == null) {
                    if (bgp_obje.charAt(0) == '<') {
                        valueCond =
                                " AND " + oExpr_uaStart + "='"
                                + bgp_obje.replace("\'", "\'\'") + "'";
                    } else {
                        valueCond =
                                " AND " + oExpr_uaStart
                                + "=sdo_rdf.get_canon_val('"
                                + bgp_obje.replace("\'", "\'\'") + "')";
                    }
                } else {
                    valueCond = condExpr_value_cons;
                }
                condExpr_uaStart = condExpr_uaStart + valueCond;
            } else {
                log("skipped TRIVIALLY TRUE value_cond with IDENTICAL lhs and rhs: "
                        + "oExpr=" + oExpr_uaStart + " (enquoted)obje='" + bgp_obje + "'");
            }
        }
        String gExpr = null;
        ArrayList gNotNullColNames = new ArrayList();
        ArrayList gNotNullColBases = new ArrayList();
        // Strict default graph applies when there is no active graph, allGraphsDefault is false
        // and bit 2 of graph_use_mode is clear. An RR row with a template graph map may then only
        // keep rows where at least one template column is NULL, so no graph IRI gets produced. For
        // columns A and B this adds " AND (1=0 or <alias>.A is NULL or <alias>.B is NULL) ", with
        // names enquoted. The leading 1=0 keeps the text valid for an empty list, in which case no
        // row passes.
        if (activeGraph == null && ctx.allGraphsDefault == false && (graph_use_mode & 2) == 0) {
            log(
                    "pUA: no graph-clause, no FROM clause, no FROM NAMED clause, STRICT_DEFAULT=T: MUST skip all RR rows that would produce a non-null or non-rr:defaultGraph graph IRI: colList: ");
            String dyntyp_stem = "graph";
            if (RRrowInfo.pogExprType == RRTabRowInfo.MapExprType_TEMPLATE) {
                DriverManager.getConnection("jdbc:oracle:kprb:");
                int idx;
                idx = convert_comp_name_to_comp_idx(dyntyp_stem, null);
                List colList_List;
                colList_List = RRrowInfo.colLists.get(idx);
                String cond_strict_default_RRrow = " AND (1=0";
                String quoted_lAlias =
                        QueryUtils.enquoteNameSQLName(lAlias);
                // the row is kept only if some column of the graph template is NULL
                for (int col_i = 0; col_i < colList_List.size(); col_i++) {
                    String in_term = (String) colList_List.get(col_i);
                    cond_strict_default_RRrow =
                            cond_strict_default_RRrow
                            + " or " + quoted_lAlias + "." + QueryUtils.enquoteNameSQLName(in_term)
                            + " is NULL";
                }
                cond_strict_default_RRrow = cond_strict_default_RRrow + ") ";
                log("pUA: cond_strict_default_RRrow: " + cond_strict_default_RRrow);
                condExpr_uaStart += cond_strict_default_RRrow;
            }
        }
        if (graph_use_mode > 0) {
            log("RRrowInfo.pogExpr [Type=" + RRrowInfo.pogExprType + "] : " + RRrowInfo.pogExpr);
            StringBuffer gNotNullColCondExpr_uaStart = new StringBuffer("");
            HashSet gNotNullCond_colSet = new HashSet();
            if (RRrowInfo.pogExpr != null && (RRrowInfo.pogExprType != RRTabRowInfo.MapExprType_CONSTANT
                    || !RRrowInfo.pogExpr.equals("<http://www.w3.org/ns/r2rml#defaultGraph>"))) {
                if (RRrowInfo.pogExprType == RRTabRowInfo.MapExprType_TEMPLATE) {
                    String gTemplateExpr;
                    gTemplateExpr = RRrowInfo.pogExpr.substring(1, RRrowInfo.pogExpr.length() - 1);
                    gExpr = sqlTempl2sqlExpr(gTemplateExpr, "<http://www.w3.org/ns/r2rml#IRI>",
                            "%LALIASKEY%.", gNotNullColCondExpr_uaStart, gNotNullColNames, gNotNullColBases, RRrowInfo.pogColTypeList,
                            gNotNullCond_colSet,
                            ctx);
                    gExpr = "'<'||" + gExpr + "||'>'";
                    if (is_bgp_graph_a_var == true) {
                        store_noVa_related_Info(RRrowInfo.pogTFT_idx, RRrowInfo.Tmap, gNotNullColNames,
                                gNotNullColBases, bgp_graph,
                                "graph" + ":" + po_idx,
                                csr_to_process.getCSRAlias(),
                                null,
                                UArowNatSelectInfo_start_pos,
                                UAstartPos, rowBlock_size, nativeOptimizationForVar, UArowNatSelectInfo_tmp);
                    } else {
                        log(
                                "Not an error: but for debugging: [graph_use_mode=" + graph_use_mode
                                + ": GRAPH clause absent and FROM/FROM NAMED present]:");
                        log(
                                "-->GraphMap is TEMPLATE: gExpr=" + gExpr + " graph_use_mode="
                                + graph_use_mode + " bgp_graph=" + bgp_graph);
                    }
                } else if (RRrowInfo.pogExprType == RRTabRowInfo.MapExprType_CONSTANT) {
                    // Two graph constants are compared in Java. Equal constants give the quoted
                    // IRI; different ones give '0'.
                    if (bgp_graph_is_const == true) {
                        if (RRrowInfo.pogExpr.equals(bgp_graph)) {
                            gExpr = "'" + RRrowInfo.pogExpr + "'";
                            log("found exact match of GRAPH clause and rr:graph constants");
                        } else {
                            gExpr = "'0'";
                            log("found MISMATCH of GRAPH clause and rr:graph constants: ");
                        }
                    } else {
                        if (is_bgp_graph_a_var == true) {
                            gExpr = "'" + RRrowInfo.pogExpr + "'";
                            store_noVa_related_Info(RRrowInfo.pogTFT_idx, RRrowInfo.Tmap, null, null,
                                    bgp_graph,
                                    "graph" + ":" + po_idx,
                                    csr_to_process.getCSRAlias(),
                                    null,
                                    UArowNatSelectInfo_start_pos,
                                    UAstartPos, rowBlock_size, nativeOptimizationForVar, UArowNatSelectInfo_tmp);
                        } else {
                            log("Not an error: but for debugging: [graph_use_mode=" + graph_use_mode
                                    + ": GRAPH clause absent and FROM/FROM NAMED present]:");
                            log("-->GraphMap is CONSTANT: gExpr=" + gExpr + " graph_use_mode=" + graph_use_mode + " bgp_graph=" + bgp_graph);
                        }
                    }
                } else if (RRrowInfo.pogExprType == RRTabRowInfo.MapExprType_COLUMN) {
                    throw new RDFException("Feature not supported: column-valued rr:GraphMap : " + RRrowInfo.pogExpr);
                }
            } else { // rr:graphMap absent or rr:defaultGraph constant
                // Without a graph map, or with rr:defaultGraph, gExpr becomes SQL NULL only when
                // matching the unnamed graph is requested and either the pattern names a graph or
                // bit 1 of graph_use_mode is clear. null_TFTidx is passed as the index for this
                // case. Otherwise gExpr stays null.
                if (bgp_graphMatch_unnamed == true
                        && (bgp_graph != null
                        || (graph_use_mode & 1) != 1)) {
                    gExpr = "NULL";
                    log("graphMatchUnnamed is TRUE: gExpr=" + gExpr
                            + " (rr:graphMap is ABSENT or uses rr:defaultGraph" + ")");
                    store_noVa_related_Info(null_TFTidx, RRrowInfo.Tmap, null, null,
                            bgp_graph,
                            "graph" + ":" + po_idx,
                            csr_to_process.getCSRAlias(),
                            null,
                            UArowNatSelectInfo_start_pos,
                            UAstartPos, rowBlock_size, nativeOptimizationForVar, UArowNatSelectInfo_tmp);
                } else {
                    log("rr:graphMap is ABSENT or uses rr:defaultGraph");
                }
            }
            if (gNotNullColCondExpr_uaStart.length() > 0) {
                condExpr_uaStart += gNotNullColCondExpr_uaStart.toString();
                log("[gExpr: added notNullColCondExpr] condExpr: " + condExpr_uaStart);
            }
            log("computed gExpr=" + gExpr + " gNotNullColCondExpr=" + gNotNullColCondExpr_uaStart
                    + " gNotNullCond_colSet: " + gNotNullCond_colSet);
        }
        log("[STARTING] predicate-var Filter Condition");
        String condExpr_pred_filter_delta;
        condExpr_pred_filter_delta = "";
        // Only FILTER comparisons of the predicate variable against an atom of nonzero type become
        // row conditions here; geometry filters are handled after these loops.
        if (bgp_pred_is_const == false) {
            log(
                    "variable in predicate-position: generating condition (if any) based on FILTER: "
                    + bgp_pred);
            for (RelExpr relExpr : RelExprFilterList_for_BGP) {
                log(relExpr.toString());
                if (relExpr.RelExprFlags == 2L) {
                    log(
                            "skipping GEOMETRY filter");
                    continue;
                }
                // only filters comparing the predicate variable with a non-variable
                if ((relExpr.L_atom.type == 0 && relExpr.L_atom.name.equals(bgp_pred)
                        && relExpr.R_atom.type != 0)
                        || (relExpr.R_atom.type == 0 && relExpr.R_atom.name.equals(bgp_pred)
                        && relExpr.L_atom.type != 0)) {
                    condExpr_pred_filter_delta += genFilterCond_new(relExpr, RRrowInfo,
                            1,
                            pExpr_uaStart, lAlias);
                    log("condExpr_pred_filter_delta: " + condExpr_pred_filter_delta);
                }
            }
        }
        log("condExpr_pred_filter_delta[AFTER]: " + condExpr_pred_filter_delta);
        log("[STARTING] object-variable Filter Condition");
        String condExpr_obje_filter_delta;
        condExpr_obje_filter_delta = "";
        if (bgp_obje_is_const == false) {
            log(
                    "variable in object-position: generating condition (if any) based on FILTER: "
                    + bgp_obje);
            log("Relexprfilterlist_For_Bgp.size()=" + RelExprFilterList_for_BGP.size());
            for (RelExpr relExpr : RelExprFilterList_for_BGP) {
                log(relExpr.toString());
            }
            for (RelExpr relExpr : RelExprFilterList_for_BGP) {
                log(relExpr.toString());
                // For the object, geometry filters (flag 2) enter together with comparisons of the
                // object variable. An object taken from a parent table uses mode 4 with the parent
                // placeholder, instead of mode 2 with the child placeholder.
                if (relExpr.RelExprFlags == 2L
                        || (relExpr.L_atom.type == 0 && relExpr.L_atom.name.equals(bgp_obje)
                        && relExpr.R_atom.type != 0)
                        || (relExpr.R_atom.type == 0 && relExpr.R_atom.name.equals(bgp_obje)
                        && relExpr.L_atom.type != 0)) {
                    int matchMode = 2;
                    String col_name_for_lhs_non_native_opt = lAlias;
                    if (RRrowInfo.psExpr != null) {
                        matchMode = 4;
                        col_name_for_lhs_non_native_opt = pAlias_in_cond;
                    }
                    condExpr_obje_filter_delta
                            += genFilterCond_new(relExpr, RRrowInfo,
                                    matchMode,
                                    oExpr_uaStart, col_name_for_lhs_non_native_opt);
                    log("condExpr_obje_filter_delta: " + condExpr_obje_filter_delta);
                }
            }
        }
        log("condExpr_obje_filter_delta[AFTER]: " + condExpr_obje_filter_delta);
        log("[STARTING] bgp_graph-var Filter Condition");
        String condExpr_bgp_graph_filter_delta;
        condExpr_bgp_graph_filter_delta = "";
        if (is_bgp_graph_a_var == true) {
            log(
                    "variable in bgp_graph-position: generating condition (if any) based on FILTER: "
                    + bgp_graph);
            for (RelExpr relExpr : RelExprFilterList_for_BGP) {
                log(relExpr.toString());
                if (relExpr.RelExprFlags == 2L) {
                    log(
                            "skipping GEOMETRY filter");
                    continue;
                }
                if ((relExpr.L_atom.type == 0 && relExpr.L_atom.name.equals(bgp_graph)
                        && relExpr.R_atom.type != 0)
                        || (relExpr.R_atom.type == 0 && relExpr.R_atom.name.equals(bgp_graph)
                        && relExpr.L_atom.type != 0)) {
                    condExpr_bgp_graph_filter_delta
                            += genFilterCond_new(relExpr, RRrowInfo,
                                    3,
                                    gExpr, lAlias);
                    log(
                            "condExpr_bgp_graph_filter_delta: "
                            + condExpr_bgp_graph_filter_delta);
                }
            }
        }
        log(
                "condExpr_bgp_graph_filter_delta[AFTER]: " + condExpr_bgp_graph_filter_delta);
        // rows of the union arrays are created at po_idx 0 and extended afterwards
        boolean newRow;
        boolean addFromRow;
        boolean addCondRow;
        boolean createAlias;
        // Only po_idx 0 creates rows; the other positions extend the rows it made.
        if (po_idx == 0) {
            newRow = true;
            addFromRow = true;
            addCondRow = true;
            createAlias = false;
        } else {
            newRow = false;
            addFromRow = false;
            addCondRow = false;
            createAlias = false;
        }
        log("UArowNatSelectInfo_tmp=" + UArowNatSelectInfo_tmp);
        String geometry_filter_cond;
        log("going to process GEOMETRY filters");
        geometry_filter_cond = "";
        // Geometry filters (RelExprFlags 2) are evaluated once per call at triple-pattern level
        // with every variable of this pattern. The same condition then serves all rows of the
        // block.
        for (RelExpr relExpr : RelExprFilterList_for_BGP) {
            log("checking relExpr for GEOMETRY filter: "
                    + relExpr.toString());
            if (relExpr.RelExprFlags != 2L) {
                log("pUA: skipping non-GEOMETRY filter");
                continue;
            }
            Set varList = new HashSet();
            if (bgp_pred_is_const == false) {
                varList.add(bgp_pred);
            }
            if (bgp_obje_is_const == false) {
                varList.add(bgp_obje);
            }
            if (is_bgp_graph_a_var == true) {
                varList.add(bgp_graph);
            }
            String procAtLevel = "TPAT_LEVEL";
            String forPredOrObje = null;
            String Ltab_plus_alias = lAlias;
            int objIdx = -1;
            RRTabRowInfo RRrowInfo_for_join = RRrowInfo;
            String unionTableName = null;
            String geometry_filterCond = genFilter_v3(my_MCSR, procAtLevel,
                    Ltab_plus_alias, objIdx, RRrowInfo_for_join,
                    forPredOrObje, unionTableName, relExpr,
                    varList, null, null);
            log("condExpr_geo :" + geometry_filterCond);
            // A single geometry filter that yields " AND 1=0 " empties the row set, so the
            // remaining filters are not evaluated. An empty result means the filter does not apply
            // here. Otherwise the parts are joined, so c1 and c2 give " AND c1 AND c2".
            if (geometry_filterCond.equals(" AND 1=0 ")) {
                geometry_filter_cond = " AND 1=0 ";
                break;
            } else if (geometry_filterCond.equals("")) {
                continue;
            }
            log(
                    "processed this filter at TPAT level: relExpr.procAtLevel="
                    + relExpr.procAtLevel);
            geometry_filter_cond = geometry_filter_cond + " AND " + geometry_filterCond;
        }
        String RRrowInfo_rowId = RRrowInfo.rowid;
        // Each iteration writes row UArowNatSelectInfo_start_pos + UAstartPos + idx; for example
        // start 10, UAstartPos 4 and idx 2 give row 16. sAliasArray must already hold an alias at
        // that row, and at a po_idx above 0 every list read with get(...) must already hold that
        // row.
        for (int idx = 0; idx < rowBlock_size; idx++) {
            String uniOnSAlias;
            String condExpr_uaStart_instance = condExpr_uaStart;
            String fromPaLtabPlusAlias_instance = fromPaLtabPlusAlias;
            String refJoinStr_delta = psSubstPlusOptimizedrefJoinStrTerm;
            int UAstartPos_plus_idx = UArowNatSelectInfo_start_pos + UAstartPos + idx;
            uniOnSAlias = (String) sAliasArray.get(UArowNatSelectInfo_start_pos + UAstartPos + idx);
            log(
                    "pUA [populating] +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++"
                    + "+++++++++++++++++++++++++++++");
            log(
                    "pUA [populating] UArowIdx: " + UAstartPos_plus_idx + " sAlias: " + uniOnSAlias);
            String UArow_pAlias = "UNDEFINED_VALUE_FOR_use_pAlias";
            boolean addParentAlias_forRRrow;
            addParentAlias_forRRrow = false;
            // Decides which alias stands for the parent table of a referencing object map in this
            // row. MCSR keeps one alias per CSR key, row, object variable and parent Tmap. The
            // first RR row that needs one stores either the child's own sAlias, when the foreign
            // key subsumes the primary key, or the new P<n> alias. A later RR row reuses the
            // stored alias and sets addParentAlias_forRRrow, so no second FROM entry and no second
            // set of parent not-null tests is added.
            if (RRrowInfo.psExpr != null
                    && RRrowInfo.psExprType != RRTabRowInfo.MapExprType_CONSTANT) {
                log(
                        "pUA [MCSR handling]  target_UArowNum: " + UAstartPos_plus_idx);
                log("pUA [MCSR handling]             obje: " + bgp_obje);
                log("pUA [MCSR handling] RRrowInfo.paTmap: " + RRrowInfo.paTmap);
                String tableAliasForVarTmap;
                tableAliasForVarTmap =
                        my_MCSR.getTableAliasForVarTmap(
                        csr_to_process.CSR_key,
                        UAstartPos_plus_idx,
                        bgp_obje,
                        RRrowInfo.paTmap);
                if (tableAliasForVarTmap == null) {
                    log(
                            "pUA [MCSR handling] table alias NOT found for var: " + bgp_obje + " parent Tmap: " + RRrowInfo.paTmap);
                    log("RRrowInfo.fkSubsumesPk():" + RRrowInfo.fkSubsumesPk());
                    if (RRrowInfo.fkSubsumesPk()) {
                        log(
                                "pUA [MCSR handling] FK subsumes PK ... re-using sAlias: " + uniOnSAlias);
                        // instead of generating a new alias here, we reuse sAlias
                        UArow_pAlias = uniOnSAlias;
                        addParentAlias_forRRrow = true;
                    } else {
                        UArow_pAlias = pAlias;
                    }
                    log(
                            "pUA [MCSR handling] adding table alias: "
                            + UArow_pAlias + " for var: " + bgp_obje
                            + " parent Tmap: " + RRrowInfo.paTmap);
                    my_MCSR.addTableAliasForVarTmap(
                            csr_to_process.CSR_key,
                            UAstartPos_plus_idx,
                            bgp_obje,
                            RRrowInfo.paTmap,
                            UArow_pAlias);
                } else if (tableAliasForVarTmap.equals(pAlias)) {
                    // Meeting the same P<n> alias twice for the same variable and parent Tmap in
                    // one row is rejected, since that alias would then appear twice in the row's
                    // FROM list.
                    throw new RDFException(
                            "pUA [MCSR handling] Same table alias " + pAlias + " seen before for var: "
                            + bgp_obje + " parent Tmap: " + RRrowInfo.paTmap);
                } else {
                    log(
                            "pUA [MCSR handling] Different table aliases for var: "
                            + bgp_obje + " parent Tmap: " + RRrowInfo.paTmap);
                    log(
                            "pUA [MCSR handling]                          before: "
                            + tableAliasForVarTmap + " now: " + pAlias);
                    log(
                            "pUA [MCSR handling]          using the previous one: "
                            + tableAliasForVarTmap);
                    UArow_pAlias = tableAliasForVarTmap;
                    addParentAlias_forRRrow = true;
                }
                log(
                        "pUA [MCSR handling]       use_pAlias: " + UArow_pAlias);
            }
            boolean native_oExprSet_added;
            native_oExprSet_added = false;
            String csr_allowed_tp_delta;
            csr_allowed_tp_delta = "";
            if (createAlias == true) {
                log(
                        "pUA loop: adding Table alias " + uniOnSAlias
                        + " for CSR_subj: " + csr_to_process.CSR_subj
                        + " + Tmap" + Tmap);
                my_MCSR.addTableAliasForVarTmap(
                        csr_to_process.CSR_key,
                        UAstartPos_plus_idx,
                        csr_to_process.CSR_subj,
                        Tmap,
                        uniOnSAlias);
            }
            // Placeholders are swapped per row. When psExpr is absent or constant no %PALIASKEY%
            // token is ever generated, so the UNDEFINED_VALUE_FOR_use_pAlias default never reaches
            // the SQL. replaceAll reads $ and \ in its replacement specially, so the aliases
            // substituted here must not contain them.
            String col_cond = condExpr_uaStart_instance.replaceAll(pAlias_in_cond, UArow_pAlias)
                    .replaceAll(lAlias, uniOnSAlias);
            // The pedigree records which RR row filled each position, one ":rowid" per po_idx; RR
            // row R1 at po_idx 0 and R2 at po_idx 1 give ":R1:R2". It has to be updated before the
            // isVarOccMatchable_in_UArow calls below, which are given the current element.
            String rrRowPedigreeSubStr = ":" + RRrowInfo_rowId;
            if (newRow == true) {
                log("pUA loop: adding element [" + RRrLArray.size() + "] : RRrLContent=" + rrRowPedigreeSubStr);
                RRrLArray.add(rrRowPedigreeSubStr);
            } else {
                log(
                        "pUA loop: extending RRrLArray element "
                        + UArowNatSelectInfo_start_pos + "+" + UAstartPos + "+" + idx
                        + " appending: RRrLContent=" + rrRowPedigreeSubStr);
                RRrLArray.set(UAstartPos_plus_idx, (String) (RRrLArray.get(UAstartPos_plus_idx)) + rrRowPedigreeSubStr);
            }
            log("==> writePos=" + UAstartPos + " : idx=" + idx + " : UArowNatSelectInfoArray.size()=" + UArowNatSelectInfoArray.size());
            // A row beyond the list's end gets new info. An existing row absorbs the info with the
            // placeholders swapped for this row's aliases.
            if ((UArowNatSelectInfo_start_pos + UAstartPos + idx) < UArowNatSelectInfoArray.size()) {
                ((UArowNatSelectInfo) UArowNatSelectInfoArray.get(UAstartPos_plus_idx)).
                        addVarInfoFrom(UArowNatSelectInfo_tmp,
                        lAlias, uniOnSAlias,
                        pAlias_in_cond, UArow_pAlias);
            } else {
                UArowNatSelectInfoArray.add(new UArowNatSelectInfo(UArowNatSelectInfo_tmp,
                        lAlias, uniOnSAlias,
                        pAlias_in_cond, UArow_pAlias));
            }
            if (pExpr_generation_reqd == 1) {
                log("pUA loop: adding element [" + pExprArray.size() + "] : pExpr=" + pExpr_uaStart);
                // Each po_idx has its own pExpr, oExpr and clob lists, and each receives exactly
                // one element per row.
                pExprArray.add(pExpr_uaStart.replaceAll(lAlias, uniOnSAlias));
                if (bgp_pred_is_const == false) {
                    csr_allowed_tp_delta = isVarOccMatchable_in_UArow(bgp_pred, "predicate",
                            po_idx,
                            UAstartPos_plus_idx, RRrowInfo_rowId,
                            FullOccInfo_for_VarPlusCSRAlias.get(bgp_pred + "+"
                            + csr_to_process.getCSRAlias()),
                            (String) (RRrLArray.get(UAstartPos_plus_idx)));
                }
            }
            // For a referencing object map whose parent alias is reused, the parent FROM entry is
            // dropped for this row and the parent not-null tests are not repeated.
            if (RRrowInfo.psExpr != null
                    && RRrowInfo.psExprType != RRTabRowInfo.MapExprType_CONSTANT) {
                if (addParentAlias_forRRrow == true) {
                    fromPaLtabPlusAlias_instance = null;
                    log("RESET to null: UArow_fromPaLtabPlusAlias: " + fromPaLtabPlusAlias_instance);
                } else {
                    if (oNotNullColCondExpr_uaStart.length() > 0) {
                        log(
                                "[UArow_condExpr: before adding notNullColCondExpr]: " + col_cond);
                        log(
                                "                              oNotNullColCondExpr= " + oNotNullColCondExpr_uaStart);
                        log(
                                "           replacing pAliasKey " + pAlias_in_cond + " -> use_pAlias " + UArow_pAlias);
                        String temp =
                                oNotNullColCondExpr_uaStart.toString().replaceAll(pAlias_in_cond, UArow_pAlias);
                        col_cond += temp;
                        log(
                                "[UArow_condExpr: after adding oNotNullColCondExpr]: " + col_cond);
                    }
                }
                // The join condition is added unless the foreign key subsumes the primary key, in
                // which case the child alias itself serves as the parent. Only "(ctab.", " =
                // ptab." and " and ptab." are rewritten, so refJoinStr must use exactly those
                // spellings; "(ctab.ID = ptab.ID)" becomes "(S1.ID = P2.ID)".
                if (refJoinStr_delta != null && !RRrowInfo.fkSubsumesPk()) {
                    log(
                            "[UArow_condExpr: before adding UArow_refJoinStrInst]: "
                            + col_cond);
                    log(
                            "                               UArow_refJoinStrInst= "
                            + refJoinStr_delta);
                    log("           replacing ctab   -> sAlias " + uniOnSAlias);
                    String temp = refJoinStr_delta.replaceAll("\\(ctab.", "\\(" + uniOnSAlias + ".");
                    log("           replacing ptab   -> use_pAlias " + UArow_pAlias);
                    temp =
                            temp.replaceAll(" = ptab.", " = " + UArow_pAlias + ".").
                            replaceAll(" and ptab.", " and " + UArow_pAlias + ".");
                    col_cond += temp;
                    log(
                            "[UArow_condExpr: after adding UArow_refJoinStrInst]: " + col_cond);
                    my_MCSR.setPairOfCSRsAlreadyJoined(UArow_pAlias, uniOnSAlias);
                }
            } else {
                // Direct object maps add their column not-null tests with the child alias.
                if (oNotNullColCondExpr_uaStart.length() > 0) {
                    log("[UArow_condExpr: before adding notNullColCondExpr]: " + col_cond);
                    log("                              oNotNullColCondExpr=  " + oNotNullColCondExpr_uaStart);
                    String temp = oNotNullColCondExpr_uaStart.toString()
                            .replaceAll(lAlias, uniOnSAlias);
                    col_cond += temp;
                    log("[UArow_condExpr: after adding oNotNullColCondExpr]: " + col_cond);
                }
            }
            log(
                    "AFTER addTableAliasForVarTmap call: UArow_condExpr: " + col_cond);
            log("[oExpr: before adding oExpr]: " + oExpr_uaStart);
            log(
                    "        replacing %LALIASKEY% with sAlias=" + uniOnSAlias + " and (if relevant) "
                    + "pAliasKey " + pAlias_in_cond + " --> use_pAlias " + UArow_pAlias);
            log("pUA loop: adding element [" + oExprArray.size() + "] : oExpr-after-replacements=" + oExpr_uaStart.replaceAll(pAlias_in_cond, UArow_pAlias).replaceAll(lAlias, uniOnSAlias));
            oExprArray.add(oExpr_uaStart.replaceAll(pAlias_in_cond, UArow_pAlias).replaceAll(lAlias, uniOnSAlias));
            log("pUA loop: adding element [" + clobExprArray.size() + "] : clobExpr-after-replacements=" + clobExpr_uaStart.replaceAll(pAlias_in_cond, UArow_pAlias).replaceAll(lAlias, uniOnSAlias));
            clobExprArray.add(clobExpr_uaStart.replaceAll(pAlias_in_cond, UArow_pAlias).replaceAll(lAlias, uniOnSAlias));
            // At po_idx 0 each native-optimizable variable gets an empty set for this row. This
            // keeps every list in native_oExprSetArray_for_Var as long as the row count, so
            // get(UAstartPos_plus_idx) below finds the row.
            if (po_idx == 0) {
                // add an empty native_oExprSet for this row for every native-optimizable var
                for (Object varKey : native_oExprSetArray_for_Var.keySet()) {
                    String var_for_natOptNoVaCheck = (String) varKey;
                    List native_oExprSetArray;
                    native_oExprSetArray =
                            (List) (native_oExprSetArray_for_Var.get(var_for_natOptNoVaCheck));
                    HashSet native_oExprSet_for_var_and_row = new HashSet();
                    log("pUA loop: adding element [" + native_oExprSetArray.size()
                            + "] : (for var=" + var_for_natOptNoVaCheck + " : native_oExprSet=EMPTY-SET");
                    native_oExprSetArray.add(native_oExprSet_for_var_and_row);
                    log(
                            "UAstartPos=" + UArowNatSelectInfo_start_pos
                            + "[writePos+idx=" + UAstartPos
                            + "+" + idx + "] [" + "var=" + var_for_natOptNoVaCheck
                            + "] : Created an empty native_oExprSet and added"
                            + " to native_oExprSetArray");
                }
                log(
                        "pUA: EXTENDED native_oExprSetArray for each native-optimizable var : Content :" + native_oExprSetArray_for_Var);
            }
            if (bgp_obje_is_const == false) {
                log(
                        "native_oExpr=" + obje_nativeOExpr_for_csr_delta
                        + " :  native_oExprSetArray_for_Var.get(" + bgp_obje
                        + ") :" + native_oExprSetArray_for_Var.get(bgp_obje));
            }
            // The raw column of a variable object mapped by a column is added to that variable's
            // set for this row. When this happens, the object multi-occurrence check further down
            // is skipped.
            if (obje_nativeOExpr_for_csr_delta != null && native_oExprSetArray_for_Var.get(bgp_obje) != null) {
                Set native_oExprSet_for_var_and_row;
                native_oExprSet_for_var_and_row =
                        (Set) ((List) native_oExprSetArray_for_Var.get(bgp_obje)).get(UAstartPos_plus_idx);
                log(
                        "before adding to set: native_oExprSet_for_var_and_row="
                        + native_oExprSet_for_var_and_row);
                native_oExprSet_for_var_and_row.add(obje_nativeOExpr_for_csr_delta.replaceAll(lAlias, uniOnSAlias));
                log(
                        "AFTER  adding to set: native_oExprSet_for_var_and_row="
                        + native_oExprSet_for_var_and_row);
                native_oExprSet_added = true;
            }
            String condExpr_graph_multiOcc_delta;
            condExpr_graph_multiOcc_delta = "";
            if (graph_use_mode > 0) {
                if (is_bgp_graph_a_var == true && po_idx == 0) {
                    log("po_idx=" + po_idx + " : adding (as row: " + gExprArray.size() + ") : gExpr-after-replacement=" + gExpr.replaceAll(lAlias, uniOnSAlias));
                    gExprArray.add(gExpr.replaceAll(lAlias, uniOnSAlias));
                }
                Set Gees_for_var_and_row;
                // Gees and TpGE entries are created at po_idx 0 and fetched by row index
                // afterwards, keeping the graph lists aligned with the other union arrays.
                // gExprArray receives only the po_idx 0 graph expression.
                if (po_idx == 0) {
                    Gees_for_var_and_row = new HashSet();
                    log(
                            "created new Gees to add to GeesArray at row number: " + GeesArray.size());
                    GeesArray.add(Gees_for_var_and_row);
                } else {
                    Gees_for_var_and_row = (Set) (GeesArray.get(UAstartPos_plus_idx));
                    log(
                            "retrieved Gees from GeesArray row number " + UAstartPos_plus_idx
                            + " : Gees (before adding)=" + Gees_for_var_and_row);
                }
                Gees_for_var_and_row.add(gExpr.replaceAll(lAlias, uniOnSAlias));
                log(
                        "po_idx=" + po_idx + " : after adding gExpr to set : Gees="
                        + Gees_for_var_and_row);
                Map TpGE_for_gExpr_and_row;
                if (po_idx == 0) {
                    TpGE_for_gExpr_and_row = new HashMap();
                    log(
                            "created new TpGE HashMap to add to TpGEArray at row number: " + TpGEArray.size());
                    TpGEArray.add(TpGE_for_gExpr_and_row);
                } else {
                    TpGE_for_gExpr_and_row = (Map) (TpGEArray.get(UAstartPos_plus_idx));
                    log(
                            "retrieved TpGE from TpGEArray row number " + UAstartPos_plus_idx
                            + " : TpGE (before adding)=" + TpGE_for_gExpr_and_row);
                }
                String tpat_nums_for_gExpr;
                tpat_nums_for_gExpr = "";
                // TpGE maps each substituted graph expression of the row to the po_idx values that
                // produced it, each prefixed by "+".
                if (TpGE_for_gExpr_and_row.containsKey(gExpr)) {
                    tpat_nums_for_gExpr = (String) (TpGE_for_gExpr_and_row.get(gExpr));
                }
                TpGE_for_gExpr_and_row.put(
                        gExpr.replaceAll(lAlias, uniOnSAlias),
                        tpat_nums_for_gExpr + "+" + po_idx);
                log(
                        "po_idx=" + po_idx + " : after adding gExpr to HashMap : TpGE="
                        + TpGE_for_gExpr_and_row);
            }
            // At po_idx 0 every row gets one FROM element, empty when no parent table is joined.
            // Later positions append the parent source, so "" becomes ", OWN.TAB P3".
            if (addFromRow == true) {
                String fromArrayElem;
                fromArrayElem = "";
                log(
                        "UArow_fromPaLtabPlusAlias: " + fromPaLtabPlusAlias_instance);
                if (fromPaLtabPlusAlias_instance != null) {
                    fromArrayElem = fromPaLtabPlusAlias_instance;
                }
                log("pUA loop: adding element [" + fromArray.size() + "] : fromContent=" + fromArrayElem);
                fromArray.add(fromArrayElem);
            } else if (fromPaLtabPlusAlias_instance != null) {
                String fromArrayElem;
                fromArrayElem = (String) (fromArray.get(UAstartPos_plus_idx));
                String fromArrayElemNew =
                        fromArrayElem + fromPaLtabPlusAlias_instance;
                log("pUA loop: updating element [UAstartPos=" + UArowNatSelectInfo_start_pos + "+" + UAstartPos + "+" + idx
                        + "] : fromOrigContent=" + fromArrayElem
                        + " -> " + fromArrayElemNew);
                fromArray.set(UAstartPos_plus_idx, fromArrayElemNew);
            }
            String condExpr_obje_multiOcc_delta;
            condExpr_obje_multiOcc_delta = "";
            // The object multi-occurrence check runs only when this RR row did not reuse an
            // existing parent alias and no native column was recorded for the object.
            if (addParentAlias_forRRrow == false) {
                if (bgp_obje_is_const == false && native_oExprSet_added == false) {
                    condExpr_obje_multiOcc_delta =
                            isVarOccMatchable_in_UArow(bgp_obje, "object",
                            po_idx, UAstartPos_plus_idx, RRrowInfo_rowId,
                            FullOccInfo_for_VarPlusCSRAlias.get(bgp_obje + "+" + csr_to_process.getCSRAlias()),
                            (String) (RRrLArray.get(UAstartPos_plus_idx)));
                } else if (bgp_obje_is_const == false) {
                    log(
                            "multiOccurrenceOfVar() call skipped because native_oExprSet_added");
                }
            }
            log(
                    "condExpr_obje_filter_delta[START_OF_ADD_TO_CONDARRAY]: " + condExpr_obje_filter_delta);
            String condExprArrayElem;
            String condExprArrayElemNew;
            if (addCondRow == true) {
                String condExpr_connector;
                condExpr_connector = "";
                log(" condConnector : " + condExpr_connector);
                log(" condExpr : " + condExpr_uaStart);
                log(" UArow_condExpr : " + col_cond);
                log(" condExpr_pred_filter_delta : " + condExpr_pred_filter_delta);
                log(" condExpr_obje_filter_delta : " + condExpr_obje_filter_delta);
                log(" condExpr_bgp_graph_filter_delta : " + condExpr_bgp_graph_filter_delta);
                log(" condExpr_graph_multiOcc_delta : " + condExpr_graph_multiOcc_delta);
                log(" condExpr_pred_multiOcc_delta : " + csr_allowed_tp_delta);
                log(" condExpr_obje_multiOcc_delta : " + condExpr_obje_multiOcc_delta);
                log(" condExpr_geometry_filter: " + geometry_filter_cond);
                // Order of the parts in a new row's condition: base condition, per-row condition,
                // FILTER deltas for predicate, object and graph, multi-occurrence deltas, then
                // geometry filters. Each part is either empty or starts with its own " AND ", and
                // condExpr_connector is always empty here.
                condExprArrayElem =
                        condExpr_connector
                        + condExpr_uaStart + col_cond
                        + condExpr_pred_filter_delta
                        + condExpr_obje_filter_delta
                        + condExpr_bgp_graph_filter_delta
                        + condExpr_graph_multiOcc_delta
                        + csr_allowed_tp_delta
                        + condExpr_obje_multiOcc_delta
                        + geometry_filter_cond;
                log("[COND] 5 " + condExprArrayElem);
                log("pUA loop: adding element [" + condArray.size() + "] : condContent=" + condExprArrayElem);
                condExprArrayElemNew = condExprArrayElem.replaceAll(pAlias_in_cond, UArow_pAlias).replaceAll(lAlias, uniOnSAlias);
                condArray.add(condExprArrayElemNew);
            } else if (!((String) (condArray.get(UAstartPos_plus_idx))).equals(" AND 1=0 ")) {
                condExprArrayElem = (String) (condArray.get(UAstartPos_plus_idx));
                log(" [                condOrigContent ] " + condExprArrayElem);
                log(" [                       condExpr ] " + condExpr_uaStart);
                log(" [                 UArow_condExpr ] " + col_cond);
                log(" [     condExpr_pred_filter_delta ] " + condExpr_pred_filter_delta);
                log(" [     condExpr_obje_filter_delta ] " + condExpr_obje_filter_delta);
                log(" [condExpr_bgp_graph_filter_delta ] " + condExpr_bgp_graph_filter_delta);
                log(" [   condExpr_pred_multiOcc_delta ] " + csr_allowed_tp_delta);
                log(" [   condExpr_obje_multiOcc_delta ] " + condExpr_obje_multiOcc_delta);
                log(" [       condExpr_geometry_filter ] " + geometry_filter_cond);
                // When either multi-occurrence check proves the row cannot match, the whole stored
                // condition collapses to " AND 1=0 ". The else-branch below then leaves such a row
                // untouched for all later po_idx values.
                if (csr_allowed_tp_delta.equals(" AND 1=0 ")
                        || condExpr_obje_multiOcc_delta.equals(" AND 1=0 ")) {
                    condExprArrayElemNew = " AND 1=0 ";
                } else {
                    condExprArrayElemNew = condExprArrayElem
                            + condExpr_pred_filter_delta
                            + condExpr_obje_filter_delta
                            + condExpr_bgp_graph_filter_delta
                            + csr_allowed_tp_delta
                            + condExpr_obje_multiOcc_delta;
                    // The geometry filter and per-row conditions are appended only if the stored
                    // text does not already contain them, because the same text comes back for
                    // every po_idx of the row. An empty geometry condition is always found, so
                    // nothing is appended for it.
                    if (condExprArrayElem.indexOf(geometry_filter_cond) == -1) {
                        condExprArrayElemNew = condExprArrayElemNew + geometry_filter_cond;
                    }
                    if (condExprArrayElem.indexOf(col_cond) < 0) {
                        condExprArrayElemNew = condExprArrayElemNew + col_cond;
                        log(
                                "[condNewContent: after adding UArow_condExpr]: " + condExprArrayElemNew);
                    } else {
                        log("[condNewContent: skipping adding UArow_condExpr]: " + col_cond);
                    }
                }
                log("pUA loop: updating element [UAstartPos=" + UArowNatSelectInfo_start_pos
                        + "+" + UAstartPos + "+" + idx + "] : condOrigContent=" + condExprArrayElem
                        + " -> " + condExprArrayElemNew);
                // Substitution runs after concatenation, so placeholders carried in by the filter
                // and multi-occurrence deltas are resolved too.
                condExprArrayElemNew = condExprArrayElemNew.replaceAll(pAlias_in_cond, UArow_pAlias).replaceAll(lAlias, uniOnSAlias);
                condArray.set(UAstartPos_plus_idx, condExprArrayElemNew);
            } else {
                // a row already reduced to " AND 1=0 " is never updated
                log("pUA loop: SKIPPED updating element because it is already  AND 1=0 ");
            }
        } // for( int idx=0; idx < rowBlock_size ; idx++ )
        if (bgp_pred_is_const == false) {
            log("pUA: FINALLY : pExprArray.size()=" + pExprArray.size());
        }
        log("pUA: FINALLY : oExprArray.size()=" + oExprArray.size());
        log("pUA: FINALLY : clobExprArray.size()=" + clobExprArray.size());
        if (graph_use_mode > 0) {
            if (is_bgp_graph_a_var == true) {
                log("pUA: FINALLY : gExprArray.size()=" + gExprArray.size());
            }
            log("pUA: FINALLY : GeesArray.size()=" + GeesArray.size());
            log("pUA: FINALLY : TpGEArray.size()=" + TpGEArray.size());
        }
        log("pUA: FINALLY : fromArray.size()=" + fromArray.size());
        log("pUA: FINALLY : condArray.size()=" + condArray.size());
        log("pUA: FINALLY : sAliasArray.size()=" + sAliasArray.size());
        log("pUA: FINALLY : native_oExprSetArray_for_Var.size()=" + native_oExprSetArray_for_Var.size()
                + " : " + native_oExprSetArray_for_Var);
        log("EXIT populateUnionArrays: "
                + "--------------------------------------------------------------------------");
    }

}
