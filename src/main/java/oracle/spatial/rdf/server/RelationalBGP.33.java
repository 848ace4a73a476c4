package oracle.spatial.rdf.server;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds SQL-generation state for a basic graph pattern over relational mappings: term-format
 * templates (TFTs) and the grouping of CSRs into MCSRs.
 */
public class RelationalBGP implements SPARQLBGP
{
  private SQLGenContext ctx = null;
  private HashMap<String, LtcTabRowInfo> LtcRowInfo_for_Tmap_plus_Col;
  private List<String> TFTglobalList;
  private List<String> noTFTglobalList;
  private ArrayList <TFTinfo> TFTinfoGlobalList; /* info about TFTs generated so far*/
  private int null_TFTidx;
  private Map <String, CSRinfo>  CSRinfo_for_CSRkey;
  private HashMap<String, RRTabRowInfo>  RRrowInfo_for_MatchingRow;
  private HashMap<String, String>  Subj_for_TpatCSRGroup;
  private HashMap <String, Set<String>> TpatSet_for_TpatCSRGroup;
  private Map <String, MCSR>  MCSR_for_MCSRkey;
  private Map <Integer, MCSR> MCSR_for_MCSRid;
  private HashMap<String, String>  SubjExpr_for_Tmap;
  private HashMap<String, String>  SubjRRrowid_for_Tmap;  
  private boolean running_in_cnf_mode = false;

  /**
   * Registers the type-family template for one term map and returns its index in TFTglobalList,
   * reusing an existing entry when the same template string is already there. String pieces in
   * strList alternate with columns in colList: column i follows piece i. colList is caller-owned
   * and gains the columns found here.
   */
  private int add_TFT (String Tmap, String rrExpr, int exprType, String termType, String datatype, String lang, List <String> colList) throws SQLException, RDFException
  {
    log("add_TFT: INPUT: Tmap=" + Tmap + " | rrExpr=" + rrExpr + " | exprType=" + exprType + " | termType=" + termType + " | datatype="
        + datatype);
    List <String> strList = new ArrayList<String>();
    List <String> colTypeList = new ArrayList<String>();
    String tyFam = null;
    // A constant contributes one string piece and no column.
    if (exprType == RRTabRowInfo.MapExprType_CONSTANT.intValue())
    {
      String[] components = new String[4];
      findComponents_of_RDFterm_simple(rrExpr, components);
      strList.add(components[0]);
    }
    else if (exprType == RRTabRowInfo.MapExprType_COLUMN.intValue())
    {
      // A column contributes its base prefix, or "" when the RR table has none, followed by a
      // trailing "" piece, so the column sits between two pieces.
      String basePrefix = get_base_prefix_from_RR_table(rrExpr);
      if (basePrefix != null)
      {
        String colName = get_col_name_from_RR_table(rrExpr);
        strList.add(basePrefix);
        colList.add(colName);
      }
      else
      {
        strList.add("");
        colList.add(rrExpr);
      }
      strList.add("");
    }
    else if (exprType == RRTabRowInfo.MapExprType_TEMPLATE.intValue())
    {
      sqlTempl2sqlExpr(rrExpr.substring(1, rrExpr.length() - 1), termType, "xyz.", null, colList, strList, null, null, ctx);
    }
    else
    {
      // exprType 0 is accepted as a NULL term and yields a single null piece. Any other unlisted
      // value is rejected.
      if (exprType != 0)
        throw new RDFException("Exception: unknown exprType: " + exprType);
      strList.add(null);
      log("adding a dummy TFT for NULL");
    }
    String termLetter;
    if (termType.equals("<http://www.w3.org/ns/r2rml#IRI>"))
      termLetter = "U";
    else if (termType.equals("<http://www.w3.org/ns/r2rml#BlankNode>"))
      termLetter = "B";
    else
    {
      if (!termType.equals("<http://www.w3.org/ns/r2rml#Literal>"))
        throw new RDFException("Exception: unknown termType: " + termType);
      termLetter = "L";
    }
    // The prefix is the term letter followed by the numeric exprType, e.g. "U" and 2 give "U2".
    String prefix = termLetter + exprType;
    String noTFT = prefix;
    if (termType.equals("<http://www.w3.org/ns/r2rml#Literal>") && lang != null)
      prefix = prefix + "@" + lang.substring(1, lang.length() - 1);
    else if (termType.equals("<http://www.w3.org/ns/r2rml#Literal>"))
    {
      if (datatype == null)
        tyFam = "STRING";
      else
        tyFam = TYPE_FAMILY(datatype.substring(1, datatype.length() - 1));
      // Unrecognised families keep their datatype so that different unknown datatypes stay
      // distinct.
      if (tyFam.equals("OTHER"))
        tyFam = tyFam + datatype;
      /* numeric, float and double share one family for the noTFT list */
      if (!tyFam.equals("NUMERIC") && !tyFam.equals("FLOAT") && !tyFam.equals("DOUBLE"))
        noTFT = prefix + tyFam;
      else
        noTFT = prefix + "NUMFLTDBL";
      prefix = prefix + tyFam;
    }
    // Worked example: prefix P, pieces ["a/", ""] and one column of type VARCHAR2 give "P
    // a/{VARCHAR2}".
    String tyfamTempl = prefix + " ";
    for (int idx = 0; idx < strList.size(); idx++)
    {
      tyfamTempl = tyfamTempl + strList.get(idx);
      noTFT = noTFT + strList.get(idx);
      // Trailing pieces with no matching column add text only.
      if (idx <= colList.size() - 1)
      {
        String colName = colList.get(idx);
        String colKey;
        // Quoted column names keep their case without the quotes. Unquoted names are upper-cased,
        // so emp and "EMP" map to the same key.
        if (colName.charAt(0) == '"')
          colKey = colName.substring(1, colName.length() - 1);
        else
          colKey = colName.toUpperCase();
        String Tmap_plus_Col = Tmap + "+" + colKey;
        log("add_TFT: Tmap_plus_Col=" + Tmap_plus_Col);
        LtcTabRowInfo ltcInfo = LtcRowInfo_for_Tmap_plus_Col.get(Tmap_plus_Col);
        // Every column used by a term map must have an LTC row under Tmap+COLKEY. Otherwise no
        // template can be built.
        if (ltcInfo == null)
        {
          log("EXCEPTION-tyfam_template");
          throw new RDFException("add_TFT: returns NULL ltcTablRowInfo for: Tmap_plus_Col=" + Tmap_plus_Col);
        }
        tyfamTempl = tyfamTempl + "{" + ltcInfo.colTypeName + "}";
        // noTFT uses a fixed placeholder instead of the real column type, so templates differing
        // only in column type share a noTFT string.
        noTFT = noTFT + "{" + "$__ORA_$_GEN_$_COL_$_TYPE__$" + "}";
        colTypeList.add(ltcInfo.colTypeName);
      }
    }
    log("TYFAM_TEMPL=" + tyfamTempl + " (colList: " + colList + ") (strList: " + strList + ") (colTypeList: " + colTypeList + ")");
    int TFTidx = TFTglobalList.indexOf(tyfamTempl);
    if (TFTidx == -1)
    {
      // TFTglobalList, noTFTglobalList and TFTinfoGlobalList are appended together, so one index
      // addresses all three.
      TFTglobalList.add(tyfamTempl);
      noTFTglobalList.add(noTFT);
      TFTidx = TFTglobalList.size() - 1;
      log("add_TFT: ADDED at idx=" + TFTidx + ": " + tyfamTempl);
      TFTinfo tftInfo = new TFTinfo(TFTidx, tyfamTempl, termType, exprType, strList, colTypeList, datatype, tyFam, lang);
      TFTinfoGlobalList.add(tftInfo);
    }
    else
    {
      log("add_TFT: already present at idx=" + TFTidx + ": " + tyfamTempl);
      // On a duplicate, the local lists are discarded because the stored TFTinfo already holds
      // equal data.
      strList.clear();
      colTypeList.clear();
    }
    log("add_TFT: returning idx=" + TFTidx);
    // Remembers which index holds the NULL template.
    if (exprType == 0)
      null_TFTidx = TFTidx;
    new HashMap<>();
    for (int idx = 0; idx < TFTinfoGlobalList.size() - 1; idx++)
      new Integer(-1);
    return TFTidx;
  }

  /**
   * Builds the same kind of key as add_TFT, with the same column-key and LTC lookup rules,
   * starting from a caller-given prefix.
   */
  private String get_tyfam_Templ (String Tmap, List <String> colList, List <String> strList, String prefix) throws RDFException
  {
    String tyfamTempl = prefix;
    for (int idx = 0; idx < strList.size(); idx++)
    {
      tyfamTempl = tyfamTempl + strList.get(idx);
      if (idx <= colList.size() - 1)
      {
        String colName = colList.get(idx);
        String colKey;
        if (colName.charAt(0) == '"')
          colKey = colName.substring(1, colName.length() - 1);
        else
          colKey = colName.toUpperCase();
        String Tmap_plus_Col = Tmap + "+" + colKey;
        log("get_tyfam_Templ: Tmap_plus_Col=" + Tmap_plus_Col);
        LtcTabRowInfo ltcInfo = LtcRowInfo_for_Tmap_plus_Col.get(Tmap_plus_Col);
        if (ltcInfo == null)
        {
          log("EXCEPTION-tyfam_template");
          throw new RDFException("get_tyfam_Templ returns NULL ltcTablRowInfo for: Tmap_plus_Col=" + Tmap_plus_Col);
        }
        tyfamTempl = tyfamTempl + "{" + ltcInfo.colTypeName + "}";
      }
    }
    return tyfamTempl;
  }

  /**
   * Decides whether combining all CSRs (CNF) makes too many UA rows: CNF costs the product of
   * per-CSR counts, non-CNF costs their sum. Each key must be present in CSRinfo_for_CSRkey.
   * Example: counts 4,4,4 give 64 vs 12, ratio 5.3 but a difference of only 52, so CNF is kept.
   * Counts 8,8,8 give 512 vs 24, so CNF is avoided. An empty list gives 1 vs 0 and is not avoided.
   */
  private boolean avoid_CNF (List <String> TpatCSRList)
  {
    log("[avoid_CNF] MAX_UAROW_COUNT_DIFF: 256");
    log("[avoid_CNF] MAX_UAROW_FACTOR: 1.32");
    log("[avoid_CNF] TpatCSRList: " + TpatCSRList);
    int UArow_count_for_CNF = 1;
    int UArow_count_for_nonCNF = 0;
    for (String TpatCSR : TpatCSRList)
    {
      log("[avoid_CNF]    TpatCSR: " + TpatCSR);
      int UArow_count = CSRinfo_for_CSRkey.get(TpatCSR).get_UArow_count();
      log("[avoid_CNF]    UArow_count: " + UArow_count);
      UArow_count_for_CNF *= UArow_count;
      UArow_count_for_nonCNF += UArow_count;
      log("[avoid_CNF]    UArow_count_for_CNF   : " + UArow_count_for_CNF);
      log("[avoid_CNF]    UArow_count_for_nonCNF: " + UArow_count_for_nonCNF);
    }
    log("[avoid_CNF] final UArow_count_for_CNF   : " + UArow_count_for_CNF);
    log("[avoid_CNF] final UArow_count_for_nonCNF: " + UArow_count_for_nonCNF);
    boolean avoid = false;
    log("UArow_count_for_CNF / UArow_count_for_nonCNF >? MAX_UAROW_FACTOR    --> "
        + (double) UArow_count_for_CNF + " / " + (double) UArow_count_for_nonCNF + " >? " + 1.32);
    log("UArow_count_for_CNF - UArow_count_for_nonCNF > MAX_UAROW_COUNT_DIFF --> "
        + UArow_count_for_CNF + " - " + UArow_count_for_nonCNF + " >? " + 256);
    /* CNF is avoided when it blows up the UA row count both relatively and absolutely */
    if ((double) UArow_count_for_CNF / UArow_count_for_nonCNF > 1.32 && UArow_count_for_CNF - UArow_count_for_nonCNF > 256)
      avoid = true;
    log("[avoid_CNF] avoid_CNF=" + avoid);
    return avoid;
  }

  private void prepareForGenerateSQL ()
  {
    log("ENTERED: pfgs");
    // Sorting makes MCSR ids and CSR order deterministic across runs.
    List <String> TpatCSRList = new ArrayList<String>(Subj_for_TpatCSRGroup.keySet());
    log("BEFORE SORT: TpatCSRList: " + TpatCSRList);
    Collections.sort(TpatCSRList);
    log("AFTER SORT: TpatCSRList: " + TpatCSRList);
    running_in_cnf_mode = false;
    int MCSRid = 0;
    // Flag 0x100000 always forces the non-CNF path. Otherwise 0x80000 forces CNF, or 0x40000
    // allows it when avoid_CNF says no. avoid_CNF is only called when 0x80000 is clear.
    if ((ctx.R2RFlags & 0x100000L) == 0L
        && ((ctx.R2RFlags & 0x80000L) > 0L || !avoid_CNF(TpatCSRList) && (ctx.R2RFlags & 0x40000L) > 0L))
    {
      running_in_cnf_mode = true;
      log("CNF-case: one MCSR will have all CSRs");
      log("BEGIN <ArbitraryOrdering>");
      log("   Checking if there are CSRs that have to be processed at the end...");
      String asWKT = "+<http://www.opengis.net/ont/geosparql#asWKT>+";
      List <String> firstList = new ArrayList<String>();
      List <String> lastList = new ArrayList<String>();
      for (String CSRkey : TpatCSRList)
      {
        log("      CSRkey: " + CSRkey);
        log("      TpatSet_for_TpatCSRGroup.get(CSRkey): " + TpatSet_for_TpatCSRGroup.get(CSRkey));
        boolean processFirst = true;
        log("      Looking for " + asWKT + " in Tpats");
        for (String Tpat : TpatSet_for_TpatCSRGroup.get(CSRkey))
        {
          log("         Tpat: " + Tpat);
          // Any CSR with an asWKT triple pattern is moved after the others. Within each group, the
          // sorted order is kept.
          if (Tpat.contains(asWKT))
          {
            processFirst = false;
            log("         ... has to be processed at the end");
            break;
          }
          log("         ... being processed first");
        }
        if (processFirst)
          firstList.add(CSRkey);
        else
          lastList.add(CSRkey);
      }
      MCSR mcsr = new MCSR(MCSRid++);
      log("   CSRs to be processed first     : " + firstList);
      mcsr.addAllCSRKeys(firstList);
      log("   CSRs to be processed at the end: " + lastList);
      mcsr.addAllCSRKeys(lastList);
      log("   BEFORE ARBITRARY SORT: TpatCSRList: " + TpatCSRList);
      TpatCSRList.clear();
      TpatCSRList.addAll(firstList);
      TpatCSRList.addAll(lastList);
      log("   AFTER ARBITRARY SORT: TpatCSRList: " + TpatCSRList);
      log("END <ArbitraryOrdering>");
      MCSR_for_MCSRkey.put(mcsr.getMCSRKey(), mcsr);
      MCSR_for_MCSRid.put(mcsr.getMCSRid(), mcsr);
    }
    else
    {
      log("non-CNF-case: one MCSR for each CSR");
      for (String CSRkey : TpatCSRList)
      {
        MCSR mcsr = new MCSR(MCSRid++);
        mcsr.addCSRKey(CSRkey);
        MCSR_for_MCSRkey.put(mcsr.getMCSRKey(), mcsr);
        MCSR_for_MCSRid.put(mcsr.getMCSRid(), mcsr);
      }
    }
    log("EXIT: pfgs: MCSR_for_MCSkey.size(): " + MCSR_for_MCSRkey.size() + " MCSR_for_MCSRid.keySet()="
        + MCSR_for_MCSRid.keySet());
  }

  /**
   * Appends one subject alias per UA row of the block to csrInfo.sAliasArray, in row order. An
   * alias already registered for var+Tmap at that row is reused. Otherwise this CSR's alias is
   * registered.
   */
  private void populate_sAliasArray (CSRinfo csrInfo, String Tmap, int UArowStart, String RRrowid, int rowBlock_size, NatVarOpt_Info natVarOptInfo) throws RDFException
  {
    log("[populate_sAliasArray] ENTERING");
    String subjExpr = SubjExpr_for_Tmap.get(Tmap);
    RRTabRowInfo rrInfo = RRrowInfo_for_MatchingRow.get(SubjRRrowid_for_Tmap.get(Tmap));
    subjExpr.substring(0, 2);
    String var = csrInfo.CSR_subj;
    log("[populate_sAliasArray] CSRkey: " + csrInfo.CSR_key);
    log("                          var: " + var + "  Tmap: " + Tmap);
    log("                rowBlock_size: " + rowBlock_size + "  RRrowid: " + RRrowid + "  rowBlock_size: " + rowBlock_size);
    boolean is_common_subj_const = csrInfo.CSR_is_subj_const;
    String csrAlias = csrInfo.CSR_alias;
    Object unused = null;
    MCSR mcsrElem = csrInfo.mcsrElem;
    log("[populate_sAliasArray] is_common_subj_const=" + is_common_subj_const);
    for (int blockIdx = 0; blockIdx < rowBlock_size; blockIdx++)
    {
      int UArowIdx = UArowStart + blockIdx;
      log("[populate_sAliasArray] UArowIdx: " + UArowIdx);
      String prevAlias = mcsrElem.getTableAliasForVarTmap(csrInfo.CSR_key, UArowIdx, var, Tmap);
      int aliasReused = 0;
      String usaAlias;
      if (prevAlias == null)
      {
        log("[populate_sAliasArray]    table alias not found for var: " + var + " Tmap: " + Tmap);
        usaAlias = csrAlias;
        log("[populate_sAliasArray]    adding table alias: " + usaAlias + " for var: " + var + " Tmap: " + Tmap);
        mcsrElem.addTableAliasForVarTmap(csrInfo.CSR_key, UArowIdx, var, Tmap, usaAlias);
      }
      else
      {
        // Meeting this CSR's own alias again for the same row, var and Tmap is treated as an
        // error.
        if (prevAlias.equals(csrAlias))
          throw new RDFException("[populate_sAliasArray] Same the table alias seen before for var: " + var
              + " Smap: " + Tmap);
        log("[populate_sAliasArray]    Different table aliases for var: " + var + " Smap: " + Tmap);
        log("[populate_sAliasArray]                             before: " + prevAlias + " now: " + csrAlias);
        log("[populate_sAliasArray]             using the previous one: " + prevAlias);
        usaAlias = prevAlias;
        int aliasWasReused = 1;
      }
      log("[populate_sAliasArray] BEFORE adding usaAlias " + usaAlias + ": " + csrInfo.sAliasArray);
      csrInfo.sAliasArray.add(usaAlias);
      log("[populate_sAliasArray] AFTER adding usaAlias " + usaAlias + ": " + csrInfo.sAliasArray);
    }
    log("[populate_sAliasArray] FINALLY " + csrInfo.sAliasArray);
  }
};
