package oracle.spatial.rdf.server;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelationalBGP implements SPARQLBGP
 {
   private SQLGenContext ctx = null;

   private Map<String,CSRinfo> CSRinfo_for_CSRkey;

   private HashMap<String,RRTabRowInfo> RRrowInfo_for_MatchingRow;

   private HashSet<RelExpr>  RelExprFilterList_for_BGP;      /* filter list */
   private HashSet<RelExpr>  TwoVarRelExprFilterList_for_BGP;      /* 2 var filter list */

   private HashMap<String,List<String>> varsList_for_CSRAlias;
   private HashMap<String,String> FullOccInfo_for_VarPlusCSRAlias;

   private HashMap<String,String> LtabExpr_for_Tmap;
   private HashMap<String,String> SubjExpr_for_Tmap;
   private HashMap<String,String> SubjRRrowid_for_Tmap;

   private String bgp_graph;
   private boolean is_bgp_graph_const;


    // ==============================================================
    // SQL Generation for one UArow of an MCSR
    // ==============================================================
    /*  For each CSR of the MCSR: compute select list, FROM and WHERE parts for the
     *  matching UA row, then add multi-occurrence join conditions, two-var filters
     *  and geometry filters at MCSR level. Returns false if the UA row is invalid.
     */
    boolean buildSQL_for_UArow_of_MCSR(
      /* input */ MCSR MatchingCSRelemGroup, int UArowNum_for_MCSR,
      /* input-output */ 
      NatVarOpt_Info NatVarOptInfo_for_MCSR_OccJoinCond,
      /* input MCSR filter vars */
      Set<String> MCSRfilterVarSet
     ) throws RDFException, SQLException
    { 
      log("ENTERING: buildSQL_for_UArow_of_MCSR ");
      log("       mcsr: " + MatchingCSRelemGroup.getMCSRKey());
      log("  mcsrAlias: " + MatchingCSRelemGroup.getMCSRAlias());
      log("   UArowNum_for_MCSR: " + UArowNum_for_MCSR);
      boolean retCode = true;

      UArowNatSelectInfo UArowInfo_for_MCSR =
        (UArowNatSelectInfo) (MatchingCSRelemGroup.getUArowNatSelectInfoArray().get(UArowNum_for_MCSR));

      // Each builder starts from the MCSR row's own strings. The leading separators stripped at
      // the end only disappear when that starting string was empty; otherwise they join the
      // pieces.
      StringBuffer sbSqlSubq_SELECT_for_MCSR = new StringBuffer(UArowInfo_for_MCSR.sqlSubq_SELECT_str), 
        sbSqlSubq_FROM_for_MCSR   = new StringBuffer(UArowInfo_for_MCSR.sqlSubq_FROM_str),
        sbSqlSubq_WHERE_for_MCSR  = new StringBuffer(UArowInfo_for_MCSR.sqlSubq_WHERE_str),
        sbMultiOccJoinCond_for_MCSR = new StringBuffer("")
      ;
      // Shared across all CSRs of the MCSR: the first colList recorded for a variable wins, and
      // later ones are only logged.
      Map sharedColList_for_MCSR = new HashMap();

      for (String CSRkey : MatchingCSRelemGroup.CSRKeyList)
      {
        CSRinfo CSRelem = (CSRinfo) CSRinfo_for_CSRkey.get(CSRkey);
        // Several MCSR UA rows map onto one CSR UA row by modulo; for example, with 3 UA rows in
        // the CSR, MCSR row 7 uses CSR row 1. A CSR with zero UA rows would throw
        // ArithmeticException here.
        int UArowNum_for_CSR = UArowNum_for_MCSR % CSRelem.getUArowsCount();
        String Tmap = CSRelem.get_Tmap_for_UArowNum(UArowNum_for_CSR);

        log("bSUM CSRKey loop: CSRkey: " + CSRkey
          + " UArowNum_for_CSR=" + UArowNum_for_CSR
          + " Tmap: " + Tmap);

        // CSR and CSR_h_alias: current CSR element and its table 
        String CSR_h_alias = CSRelem.sAliasArray.get(UArowNum_for_CSR);

        // CSR_h_table_ref: LTAB expr with alias as operand of FROM clause
        String CSR_h_table_ref = LtabExpr_for_Tmap.get(Tmap) + " " + CSR_h_alias;

        String CSR_h_subj_RRrowid = SubjRRrowid_for_Tmap.get(Tmap),
               CSR_h_subj_Expr = SubjExpr_for_Tmap.get(Tmap);
        RRTabRowInfo CSR_h_subj_RRrinfo 
          = (RRTabRowInfo) RRrowInfo_for_MatchingRow.get(SubjRRrowid_for_Tmap.get(Tmap));

        String splitCol = CSR_h_subj_Expr.substring(0,2);
        // Only the second character of the subject expression is parsed, as a single digit; for an
        // expression starting "c2", nSplitCol is 2. An expression shorter than two characters, or
        // one whose second character is not a digit, throws here.
        int nSplitCol = Integer.valueOf(CSR_h_subj_Expr.substring(1,1+1)).intValue();

        ACRinfo ACRinfoForCurAliasComponentRRrowid
          = (ACRinfo) MatchingCSRelemGroup.getACRinfo_for_AliasComponentRRrowid(CSR_h_alias, "subject", CSR_h_subj_RRrowid);
        log("  bSUM: BEFORE code block for compute_sExpr_and_sCond call:");
        log("      : CSRelem.UArowNatSelectInfoArray.get(" + UArowNum_for_CSR + "): " + CSRelem.UArowNatSelectInfoArray.get(UArowNum_for_CSR));
        if (ACRinfoForCurAliasComponentRRrowid == null)
        {
          compute_sExpr_and_sCond(
            CSRelem, Tmap, UArowNum_for_CSR, CSR_h_alias, CSR_h_subj_RRrowid, 
            NatVarOptInfo_for_MCSR_OccJoinCond, 
            /* INPUT/OUTPUT */
            (UArowNatSelectInfo) CSRelem.UArowNatSelectInfoArray.get(UArowNum_for_CSR)
          );
          // Looked up again because compute_sExpr_and_sCond is meant to register the entry; it is
          // dereferenced below without a null check.
          ACRinfoForCurAliasComponentRRrowid
            = (ACRinfo) MatchingCSRelemGroup.getACRinfo_for_AliasComponentRRrowid(CSR_h_alias, "subject", CSR_h_subj_RRrowid);
        }
        else if (!CSRelem.CSR_is_subj_const)
        {
          /* column available in replacement reference (RR) row */

          ((UArowNatSelectInfo) CSRelem.UArowNatSelectInfoArray.get(UArowNum_for_CSR)).add_ColList_for_var(CSRelem.CSR_subj, ACRinfoForCurAliasComponentRRrowid.get_ACRcolList());
        }

        String columnExprToCheck = ACRinfoForCurAliasComponentRRrowid.get_ACRexpr(),
          columnExprToCheck_attr_cond
           = ACRinfoForCurAliasComponentRRrowid.get_ACRcondExpr();
        if (columnExprToCheck_attr_cond != null && columnExprToCheck_attr_cond.length() > 0)
        {
          int condExpr_curlen = ((String) CSRelem.condArray.get(UArowNum_for_CSR)).length();
          String occur_in_cur_condExpr 
            = (String) ((String) CSRelem.condArray.get(UArowNum_for_CSR)).substring(0, condExpr_curlen);

          // Because several MCSR rows can reach the same CSR row, the condition is prepended only
          // if it is not already present, so it is never repeated.
          if (!occur_in_cur_condExpr.contains(columnExprToCheck_attr_cond))
          {
            CSRelem.condArray.set(UArowNum_for_CSR, 
              columnExprToCheck_attr_cond + (String) CSRelem.condArray.get(UArowNum_for_CSR));
          }
        }
        log("  bSUM: AFTER code block for compute_sExpr_and_sCond call:");
        log("      : iUriExpr: " + columnExprToCheck);
        log("      : sCondExpr: " + columnExprToCheck_attr_cond);
        log("      : CSRelem.UArowNatSelectInfoArray.get(" + UArowNum_for_CSR + "): " + CSRelem.UArowNatSelectInfoArray.get(UArowNum_for_CSR));

        int UAnumTrueRowsForEntity_h = buildSQL_for_TpatCSRgroup_Tmap(
          CSRelem, Tmap, CSR_h_alias, 0, UArowNum_for_MCSR, 1,
          columnExprToCheck, nSplitCol,
          CSR_h_table_ref, bgp_graph, is_bgp_graph_const, NatVarOptInfo_for_MCSR_OccJoinCond, 
          MCSRfilterVarSet
        );
        log("returned from buildSQL_for_TpatCSRgroup_Tmap: UAnumTrueRows=" + UAnumTrueRowsForEntity_h
          + ": CSRelem.UArowNatSelectInfoArray.size()=" + CSRelem.UArowNatSelectInfoArray.size());

        // no true rows for this CSR element: the whole UA row of the MCSR is invalid
        if (UAnumTrueRowsForEntity_h == 0)
        {
          log("Invalidating UArowNum_for_MCSR=" + UArowNum_for_MCSR
             + " query for MCSR (" + MatchingCSRelemGroup.getMCSRAlias() + ") "
             + MatchingCSRelemGroup.getMCSRKey() + "...");
          log("... ZERO true rows for CSRelem (" + CSRelem.getCSRAlias() + ")  Tmap=" + Tmap);
          // selListEndpos of -1 marks this MCSR UA row as invalid; every false return sets it
          // first.
          UArowInfo_for_MCSR.selListEndpos = -1; 
          log("RETURNING: false ");
          return false;
        }
        UArowNatSelectInfo currUArowNatSelectInfo 
          = (UArowNatSelectInfo) CSRelem.UArowNatSelectInfoArray.get(UArowNum_for_CSR);

        // sql substring catenation from individual CSR(s)
        log("READY TO APPEND the following (if a non-EMPTY string) to MCSR sqlSubq[SELECT|FROM|WHERE]_str: UArowNum_for_MCSR="+UArowNum_for_MCSR);
        log(currUArowNatSelectInfo.toString());

        if (!currUArowNatSelectInfo.sqlSubq_SELECT_str.equals(""))
        {
          // select list elements are comma-separated; a leading separator is discarded later by replaceFirst
          String listElem_sep = ",";
          sbSqlSubq_SELECT_for_MCSR.append(listElem_sep + " " + currUArowNatSelectInfo.sqlSubq_SELECT_str);
          log("AFTER APPENDing [UArowNum_for_MCSR=" + UArowNum_for_MCSR + "] sbSqlSubq_SELECT_for_MCSR: |"+sbSqlSubq_SELECT_for_MCSR + "$$$");
        }
        if (!currUArowNatSelectInfo.sqlSubq_FROM_str.equals(""))
        {
          // from list elements are comma-separated; some already start with a comma
          String listElem_sep = "";
          if (currUArowNatSelectInfo.sqlSubq_FROM_str.charAt(0) != ',')
          {
            listElem_sep = ", ";
          }
          sbSqlSubq_FROM_for_MCSR.append(listElem_sep + currUArowNatSelectInfo.sqlSubq_FROM_str);
          log("AFTER APPENDing [UArowNum_for_MCSR=" + UArowNum_for_MCSR + "] [listElem_sep: " + listElem_sep + "] sbSqlSubq_FROM_for_MCSR: |"+sbSqlSubq_FROM_for_MCSR + "$$$");
        }
        if (!currUArowNatSelectInfo.sqlSubq_WHERE_str.equals(""))
        {
          // where condition elements (an actual conjunction) are separated by the " AND " operator
          String condStrElem_sep = " AND ";
          sbSqlSubq_WHERE_for_MCSR.append(condStrElem_sep + currUArowNatSelectInfo.sqlSubq_WHERE_str);
          log("AFTER APPENDing [UArowNum_for_MCSR=" + UArowNum_for_MCSR + "] sbSqlSubq_WHERE_for_MCSR: |"+sbSqlSubq_WHERE_for_MCSR + "$$$");
        }

        log("multi-occ handling for MCSR " + MatchingCSRelemGroup.getMCSRKey());
        log(NatVarOptInfo_for_MCSR_OccJoinCond.toString());
          // Reset for each CSR element, so each CSR contributes its own conditions to the MCSR
          // join-condition buffer.
          String NOconditions = "";
          String NATLOCALOPTCONDITIONS = "";
          /* for each var/TM entry */
          for (String sVarnm 
                 : (List<String>) varsList_for_CSRAlias.get(CSRelem.getCSRAlias()))
          {
            // keep only the first colList seen for a variable
            if (sharedColList_for_MCSR.containsKey(sVarnm))
            {
              log("IGNORING: Another colList for var=" + sVarnm + " colList: " + currUArowNatSelectInfo.colList_for_var.get(sVarnm));
            }
            else 
            {
              sharedColList_for_MCSR.put(sVarnm, currUArowNatSelectInfo.colList_for_var.get(sVarnm));
            }
            // check full occurrence count for variable
            String L_fullOcc_for_CSRAlias_var = (String) FullOccInfo_for_VarPlusCSRAlias.get(sVarnm + "+" + CSRelem.getCSRAlias());
            int po_L = L_fullOcc_for_CSRAlias_var.length();
            int po_L_trim = L_fullOcc_for_CSRAlias_var.replace("+", "").length();
            // The occurrence count is the number of '+' characters in the full-occurrence string;
            // "a+b+c" has length 5, or 3 once trimmed, giving 2. A missing entry for var+alias
            // makes this throw NullPointerException.
            int L_occ = po_L - po_L_trim;
            log("processing var=" + sVarnm + " [occCount=" + L_occ + "]: FullOccInfo=> " + L_fullOcc_for_CSRAlias_var);

            // With exactly one '+' there is nothing to join, so no multi-occurrence condition is
            // composed for this variable.
            if (L_occ == 1) continue;
              
            NATLOCALOPTCONDITIONS = NatVarOptInfo_for_MCSR_OccJoinCond.noVa_compose_multiOccVar_joinCond_for_UArow(sVarnm, CSRelem.getCSRAlias(), UArowNum_for_MCSR, columnExprToCheck, nSplitCol, CSRelem.pExprArrays, CSRelem.oExprArrays, CSRelem.gExprArray, CSRelem.RRrLArray, this.ctx);

            log("NATLOCALOPTCOND=" + NATLOCALOPTCONDITIONS); 
            // a false condition makes the whole conjunction false
            if (NATLOCALOPTCONDITIONS.indexOf((String) " AND 1=0 ") >= 0)
            {
              NOconditions = " AND 1=0 ";
              break;
            }
            NOconditions += NATLOCALOPTCONDITIONS;
          }

          log("ALLNATLOCALOPTCOND=" + NOconditions); 
          sbMultiOccJoinCond_for_MCSR.append(NOconditions);
      }

      log("*  sbMultiOccJoinCond_for_MCSR="+ sbMultiOccJoinCond_for_MCSR.toString());

      String multiOccVar_joinCond 
        = NatVarOptInfo_for_MCSR_OccJoinCond.noVa_compose_multiOccVar_joinCond_for_UArow_across_CSRs(MatchingCSRelemGroup, UArowNum_for_MCSR, this.ctx);
      log("*  multiOccVar_joinCond="+ multiOccVar_joinCond);
        
      // Only a false condition across CSRs invalidates the row at this stage; per-CSR false
      // conditions were appended to the buffer instead.
      if (multiOccVar_joinCond.indexOf((String) " AND 1=0 ") >= 0)
      {
        log("Invalidating UArowNum_for_MCSR=" + UArowNum_for_MCSR
           + " query for MCSR (" + MatchingCSRelemGroup.getMCSRAlias() + ") "
           + MatchingCSRelemGroup.getMCSRKey());
        log("... COND_FALSE "
           + " AND 1=0 "
           + " found computing mult-occ join conditions accross CSRs");
        UArowInfo_for_MCSR.selListEndpos = -1; 
        log("RETURNING: false ");
        return false;
      }

      /** Filter handling (intraMCSR) */
      String filter2vdco_condExpr_intraMCSR = "";

      // for each TwoVarRelExprFilter=(varName1, relop, varname2)
      for (RelExpr relExpr : TwoVarRelExprFilterList_for_BGP)
      {
        // Only filters with atom type 0 on both sides are considered. Both names must also belong
        // to this MCSR's variable set.
        if (relExpr.L_atom.type != 0 || relExpr.R_atom.type != 0) continue;

        log("Two-var filter condition: " + relExpr.toString());
        if (MatchingCSRelemGroup.getVarSet().contains(relExpr.L_atom.name)
            && MatchingCSRelemGroup.getVarSet().contains(relExpr.R_atom.name))
        {
          log("Two-var filter condition: BOTH vars appear in MCSR=" + MatchingCSRelemGroup.getMCSRAlias());
          String this_filter2vdco_condExpr_intraMCSR = genFilter2vCond_new_v2(MatchingCSRelemGroup, UArowNum_for_MCSR, relExpr);
          log("*  delta_v2_for_mcsr="+ this_filter2vdco_condExpr_intraMCSR);
          // Deduplicated by substring containment, so a condition already in the accumulated text
          // is not appended twice.
          if (!filter2vdco_condExpr_intraMCSR.contains(this_filter2vdco_condExpr_intraMCSR))
          {
            filter2vdco_condExpr_intraMCSR += this_filter2vdco_condExpr_intraMCSR;
          }
        }
      }
      log("*  filter2vdco_condExpr_intraMCSR="+ filter2vdco_condExpr_intraMCSR);
      if (filter2vdco_condExpr_intraMCSR.indexOf((String) " AND 1=0 ") >= 0)
      {
        log("Invalidating UArowNum_for_MCSR=" + UArowNum_for_MCSR
           + " query for MCSR (" + MatchingCSRelemGroup.getMCSRAlias() + ") "
           + MatchingCSRelemGroup.getMCSRKey());
        log("... COND_FALSE "
           + " AND 1=0 "
           + " found computing 2 variable filter intra MCSR");
        UArowInfo_for_MCSR.selListEndpos = -1; 
        log("RETURNING: false ");
        return false;
      }

      /** process condExpr_geometry_filter */
      String condExpr_geometry_filter = "";

      log("going to process GEOMETRY filters at MCSR level");
      // for each relExpr in RelExprFilterList_for_BGP
      for (RelExpr relExpr : RelExprFilterList_for_BGP)
      {
        log("checking relExpr for GEOMETRY filter: " + relExpr.toString());
        // The flags must equal 2 exactly; a filter with any other combination of flags is skipped
        // here.
        if (relExpr.RelExprFlags != 2L) {
           log("buildSQL_for_TpatCSRgroup_Tmap: skipping non-GEOMETRY filter at UAROW level");
           continue;
        }
        // skip filters that have already been processed at another level
        if (relExpr.procAtLevel != null 
              && !relExpr.procAtLevel.equals("MCSR_LEVEL")
           )
        {
          log("buildSQL_for_TpatCSRgroup_Tmap: skipping filter at MCSR level b/c it has already been processed at level: " + relExpr.procAtLevel);
          continue;
        }
        log("going to process GEOMETRY filters at MCSR level");
        log("current beg of iter value of condExpr_geometry_filter: " + condExpr_geometry_filter);

        String cond_key
          = genFilter_v3(MatchingCSRelemGroup, "MCSR_LEVEL", null,
                         UArowNum_for_MCSR, null, null,
                         null, relExpr, MatchingCSRelemGroup.getVarSet(), 
                         null, null);
        log("condExpr_geo :" + cond_key); 
        // a false condition makes the whole conjunction false
        if (cond_key.equals((String) " AND 1=0 "))
        {
          condExpr_geometry_filter = " AND 1=0 ";
          break;
        }
        else if (cond_key.equals(""))
        {
          log("we did not handle this filter here (probably because some filter vars are NOT in scope (requires outer cond)");
        }
        else
        {
          log("processed this filter at MCSR level: relExpr.procAtLevel="+relExpr.procAtLevel);
          condExpr_geometry_filter += (" AND " + cond_key);
          log("end of iter value of condExpr_geometry_filter: " + condExpr_geometry_filter);
        }
      }
      log("finally, MCSR level: condExpr_geometry_filter: " + condExpr_geometry_filter);

      /* copy the collected colLists into the MCSR's UA row info */
      Iterator sharedVarListIterator = sharedColList_for_MCSR.keySet().iterator();
      while (sharedVarListIterator.hasNext())
      {
        String sharedVarName = (String) sharedVarListIterator.next();
        ((Map) UArowInfo_for_MCSR.colList_for_var).put(sharedVarName, sharedColList_for_MCSR.get(sharedVarName));
      }

      log("colList_for_var for MCSR for UArowNum_for_MCSR: " + UArowNum_for_MCSR
          + " : " + UArowInfo_for_MCSR.colList_for_var);

      // Strips the ", " added before the first CSR's select items when the MCSR's own select list
      // was empty.
      UArowInfo_for_MCSR.sqlSubq_SELECT_str =
        "SELECT " + sbSqlSubq_SELECT_for_MCSR.toString().replaceFirst("^ *, *", "");


      log("sbSqlSubq_FROM_for_MCSR.toString()=|"+sbSqlSubq_FROM_for_MCSR.toString() + "$$$");
      UArowInfo_for_MCSR.sqlSubq_FROM_str =
        "\n  FROM " + sbSqlSubq_FROM_for_MCSR.toString().replaceFirst("^ *, *", "");

      // The join and filter conditions each carry their own leading " AND " and are appended after
      // the stripped base conditions.
      UArowInfo_for_MCSR.sqlSubq_WHERE_str =
        "\n WHERE " + sbSqlSubq_WHERE_for_MCSR.toString().replaceFirst("^ * AND  *", "")
          + sbMultiOccJoinCond_for_MCSR.toString() 
          + multiOccVar_joinCond
          + filter2vdco_condExpr_intraMCSR
          + condExpr_geometry_filter
          ;
      // Drops the keyword when no condition at all was gathered, so the subquery has no WHERE
      // clause.
      if (UArowInfo_for_MCSR.sqlSubq_WHERE_str.equals("\n WHERE "))
      {
        UArowInfo_for_MCSR.sqlSubq_WHERE_str = "";
      }

      String UNION_KEYWORD_FOR_FROM_SUBQUERY = "UNION ALL";
      // When bit 0x4000 of R2RFlags is set, UNION is used, so duplicate rows across UA row
      // branches are removed; otherwise all rows are kept.
      if ((this.ctx.R2RFlags & 0x4000L) > 0L)
      {
        UNION_KEYWORD_FOR_FROM_SUBQUERY = "UNION"; 
      }

      // Offset of this row's text within sqlSubq, past any leading union keyword: "\nUNION ALL\n"
      // is 11 characters and "\nUNION\n" is 7. For a SELECT string of 40 characters after an
      // earlier valid row, selListEndpos is 51.
      int UAstartPosOffset = 0;
      if (MatchingCSRelemGroup.getLastValidUArowNum() >= 0)
      {
        /* previous UNION-ALL row exists */
        UAstartPosOffset 
          = ("\n"+UNION_KEYWORD_FOR_FROM_SUBQUERY+"\n").length();
      }
      log(" lastValidUArowNum: " + MatchingCSRelemGroup.getLastValidUArowNum());

      // A union keyword is prefixed only when an earlier UA row of this MCSR is valid, so the
      // first valid row starts directly with SELECT.
      UArowInfo_for_MCSR.sqlSubq =
        // assemble psSQL string from psSqlSubquery_SELECT[FROM|WHERE]
        ((MatchingCSRelemGroup.getLastValidUArowNum() >= 0) ? "\n" + UNION_KEYWORD_FOR_FROM_SUBQUERY + "\n" : "")
        + UArowInfo_for_MCSR.sqlSubq_SELECT_str
        + UArowInfo_for_MCSR.sqlSubq_FROM_str
        + UArowInfo_for_MCSR.sqlSubq_WHERE_str
        ;

      UArowInfo_for_MCSR.selListEndpos = UAstartPosOffset + UArowInfo_for_MCSR.sqlSubq_SELECT_str.length();

      log("FINALLY buildSQL_for_UArow_of_MCSR for MCSR "+MatchingCSRelemGroup.getMCSRKey());
      log("*  sqlSubq_SELECT_str="+UArowInfo_for_MCSR.sqlSubq_SELECT_str);
      log("*  sqlSubq_FROM_str  ="+UArowInfo_for_MCSR.sqlSubq_FROM_str);
      log("*  sqlSubq_WHERE_str ="+UArowInfo_for_MCSR.sqlSubq_WHERE_str);
      log("*  selListEndpos     ="+UArowInfo_for_MCSR.selListEndpos);
      log("   sqlSubq           ="+UArowInfo_for_MCSR.sqlSubq);

      log("RETURNING: " + retCode + " ");
      // Reaching here always returns true; every invalid case has already returned false.
      return retCode;
    }
 }
