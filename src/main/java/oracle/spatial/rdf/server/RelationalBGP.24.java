package oracle.spatial.rdf.server;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class RelationalBGP implements SPARQLBGP {
	private SQLGenContext ctx = null;

	private ArrayList<TFTinfo> TFTinfoGlobalList; 
	private Map<String, CSRinfo> CSRinfo_for_CSRAlias; 
	private HashMap<String, String> SubjRRrowid_for_Tmap; 

	// comparison operator -> suffix appended to a dbms_lob.compare(...) call
	private static final HashMap<String, String> sqlcompOper_clobCompare_map;
 
	// returns the index-th substring of gText delimited by separator
	String get_subStringAtIndex (String gText, int index, String separator) {
    // gText is expected to begin with the separator, since the search starts at si+1 and the
    // result starts after si. Example: ":a:b:c" with index 1 gives "b", and index 0 gives "a". An
    // index past the last field makes si exceed the length, and substring throws.
    int si = 0;
    int ei = 0;
    for (int i=0; i<=index; i++) {
      ei = gText.indexOf(separator, si+1);
      if (ei == -1) {
        ei = gText.length();
      }
      if (i < index) {
        si = ei;
      }
    }
		return gText.substring(si+1,ei);
	}

	/*
	  Generates a constant filter condition for a relExpr whose outcome is known.
	  If eqBased and the compOperator is '<=' or '>=', cond is ' AND 1=0 ' (FALSE).
	  Else if matchable, cond is ' AND 1=1 ' (TRUE) for '=', 'SAMETERM', '<=', '>=', 'LIKE'
	  and ' AND 1=0 ' (FALSE) for the other operators.
	  Else (if it is not matchable), cond is FALSE for '=', 'SAMETERM', 'LIKE',
	  TRUE for '!=', 'DIFFTERM', 'NOT LIKE', and "" for the other operators.
	*/
	String gen_e_z_filter_cond(RelExpr relExprArg, boolean matchableArg, boolean eqBased) {
		String cond = "";
		if (eqBased && (relExprArg.compOperator.equals("<=") || relExprArg.compOperator.equals(">=") || relExprArg.compOperator.equals("<=") || relExprArg.compOperator.equals(">="))) {
			cond = " AND 1=0 ";
			log("gen_e_z_filter_cond (case 1): setting cond: "+cond);
		} else if ((relExprArg.compOperator.equals("=") || relExprArg.compOperator.equals("SAMETERM") || relExprArg.compOperator.equals("<=") || relExprArg.compOperator.equals(">=") || relExprArg.compOperator.equalsIgnoreCase("LIKE"))) {
			log("gen_e_z_filter_cond (case 2): ");
			if (!matchableArg) {
				// Unlike the test above, this one matches only upper-case "LIKE", and "<=" or ">="
				// leave cond empty here.
				if (relExprArg.compOperator.equals("=") || relExprArg.compOperator.equals("SAMETERM") || relExprArg.compOperator.equals("LIKE")) {
					cond = " AND 1=0 ";
					log("  setting cond as COND_FALSE: "+cond);
				} else {
					log("  Just because matchable="+matchableArg+", does NOT guarantee COND_FALSE for "+" relExpr.compOperator: "+relExprArg.compOperator);
				}
			} else { // if matchable
				cond = " AND 1=1 ";
				log("  setting cond as COND_TRUE: "+cond);
			}
		} else {
			log("gen_e_z_filter_cond (case 3): ");
			if (!matchableArg) {
				if (relExprArg.compOperator.equals("!=") || relExprArg.compOperator.equals("DIFFTERM") || relExprArg.compOperator.equals("NOT LIKE")) {
					cond = " AND 1=1 ";
					log("  setting cond as COND_TRUE: "+cond);
				} else {
					log("  Just because matchable="+matchableArg+", does NOT guarantee COND_TRUE for "+" relExpr.compOperator: "+relExprArg.compOperator);
				}
			} else { // if matchable
				cond = " AND 1=0 ";
				log("  setting cond as COND_FALSE: "+cond);
			}
		}
		log("gen_e_z_filter_cond: returning cond: "+cond);
		return cond;
	}

private boolean isNumFltDbl(String datatype_family) {
	return (datatype_family.equals("NUMERIC") || datatype_family.equals("FLOAT") || datatype_family.equals("DOUBLE")) ; 
}

	// Returns a constant cond based on the compOperator when matchable, else null.
	String gen_e_z_termType_based_cond(RelExpr relExprArg, boolean matchableArg) throws RDFException {
		// A null result means no constant condition applies. That happens when not matchable, or
		// when the operator is in neither list.
		String cond = null;
		if (!matchableArg) {
			return cond; // no cond to be generated for all such cases
		} else {
			if (relExprArg.compOperator.equals("SAMETERM") || (relExprArg.compOperator.equals("=")) ||
			    (relExprArg.compOperator.equals("<")) || (relExprArg.compOperator.equals("<=")) || (relExprArg.compOperator.equals(">")) || (relExprArg.compOperator.equals(">=")) ||
				  relExprArg.compOperator.equalsIgnoreCase("LIKE")) {
				cond = " AND 1=0 "; // some sort of equality is tested, therefore cond is false.
			} else if (relExprArg.compOperator.equals("DIFFTERM") || relExprArg.compOperator.equals("!=") || relExprArg.compOperator.equals("NOT LIKE")) {
				cond = " AND 1=1 "; // some sort of inequality is tested, therefore cond is true.
			}
		}
		return cond;
	}

	String gen_e_z_datatype_based_cond(RelExpr relExprArg, boolean matchableArg, boolean datatype_family_equality, boolean dlitEqBased) throws RDFException {
		String cond = null;
		// For non-matchable cases, cond should remain null
		if (!matchableArg) {
			return cond; // no cond to be generated for all such cases
		} else {
			// SAMETERM and DIFFTERM are decided before dlitEqBased is looked at.
			if (relExprArg.compOperator.equals("SAMETERM")) {
				cond = " AND 1=0 ";
			} else if (relExprArg.compOperator.equals("DIFFTERM")) {
				cond = " AND 1=1 ";
			}
			if (cond != null) {
				return cond;
			}
			else {
				// Under dlitEqBased every listed comparison, "!=" included, yields FALSE.
				if (dlitEqBased && (relExprArg.compOperator.equals("=") || relExprArg.compOperator.equals("!=") || relExprArg.compOperator.equals("<")
						|| relExprArg.compOperator.equals("<=") || relExprArg.compOperator.equals(">") || relExprArg.compOperator.equals(">="))) {
					cond = " AND 1=0 ";
				} else {
					cond = null; // skip optimization
				}
			}
		}
		return cond;
	} 

	// this method does not depend on any global data structures
	private static String tzone(String opt_simcongTFT_filterC_value) {
		// returns the timezone suffix ("Z" or "+hh:mm"/"-hh:mm"), or null if there is none
		if (opt_simcongTFT_filterC_value.charAt(opt_simcongTFT_filterC_value.length()-1) == 'Z')
			return "Z";
		else
			if (opt_simcongTFT_filterC_value.length() >= 11 && (opt_simcongTFT_filterC_value.charAt(opt_simcongTFT_filterC_value.length()-6) == '+' ||  opt_simcongTFT_filterC_value.charAt(opt_simcongTFT_filterC_value.length()-6) == '-')) 
				return opt_simcongTFT_filterC_value.substring(opt_simcongTFT_filterC_value.length()-6);
			else return null;
	}

	// maps a component name to its index in colLists; an object with a paTmap maps to 4
private static int convert_comp_name_to_comp_idx(String component_name, String paTmap) throws RDFException {
	// The object test depends on paTmap: null gives 2 and non-null gives 4. Index 4 selects the
	// P-alias path in the callers.
	int comp_idx = (
		(component_name.equals("subject")) ? 0 : 
		(component_name.equals("predicate")) ? 1 : 
		(component_name.equals("object") && (paTmap == null)) ? 2 : 
		(component_name.equals("graph")) ? 3 : 
		(component_name.equals("object") && (paTmap != null)) ? 4 : 
		-1 // none of the above
		);
	if (comp_idx == -1)
		throw new RDFException("convert_comp_name_to_comp_idx: Internal error: Unknown comp_name="+component_name);
	return comp_idx;
	}

	// Composes the column-based filter2v condition for one UArow from a pair of occurrences (LHS and RHS).
	private String compose_filter2v_opt_condExpr_for_UArow_from_occPos_pairs(
				int uaRowNum,
				RelExpr relExpresultRowInstr,
				int i_k,
				int j_m,
				String LHSoccInfo,              	 
				String RHSoccInfo,  
				RRTabRowInfo LHSRRrowInfo,
				RRTabRowInfo RHSRRrowInfo,
				CSRinfo LHScsr,
				CSRinfo RHScsr) 
						throws RDFException 
	{
		log("Entering: compose_filter2v_opt_condExpr_for_UArow_from_occPos_pairs");
		
		String compOper_str = relExpresultRowInstr.compOperator; 
		if (relExpresultRowInstr.eqBasedComp)
			compOper_str = "=";
		String LHScomponent_name = LHSoccInfo.substring(0,LHSoccInfo.indexOf(':')); 
		String lpo_idx_str = LHSoccInfo.substring(LHSoccInfo.indexOf(':')+1,LHSoccInfo.length());

		int lpo_idx = Integer.parseInt(lpo_idx_str);
		int LhstftCompNamesIndex = convert_comp_name_to_comp_idx(LHScomponent_name, LHSRRrowInfo.paTmap);
		List ColList = LHSRRrowInfo.colLists.get(LhstftCompNamesIndex);
		// Maps the global UArow number onto this CSR's own rows. Example: with 3 UArows, uaRowNum
		// 7 uses row 1. A CSR with zero UArows makes this throw ArithmeticException.
		int UArowNum_for_CSR = uaRowNum % LHScsr.getUArowsCount();
		String sAlias = LHScsr.sAliasArray.get(UArowNum_for_CSR);
		// An object with a paTmap (index 4) is read from a P alias rather than the subject alias.
		// Example: po index 2 with po_idx_base 5 gives "P7".
		if (LhstftCompNamesIndex == 4) {
			int Lpo_idx = lpo_idx + LHScsr.po_idx_base;
			sAlias = "P" +String.valueOf(Lpo_idx);
		} 
		log("L_pos_in_tp: "+LHScomponent_name+" : L_po_idx="+lpo_idx+" : L_alias="+sAlias+" : L_colList="+ColList);  

		String RHScomponent_name = RHSoccInfo.substring(0,RHSoccInfo.indexOf(':')); 
		String rpo_idx_str = RHSoccInfo.substring(RHSoccInfo.indexOf(':')+1,RHSoccInfo.length());

		int rpo_idx = Integer.parseInt(rpo_idx_str);
		int RhstftCompNamesIndex = convert_comp_name_to_comp_idx(RHScomponent_name, RHSRRrowInfo.paTmap);
		List ColList1 = RHSRRrowInfo.colLists.get(RhstftCompNamesIndex);
		UArowNum_for_CSR = uaRowNum % RHScsr.getUArowsCount();
		String sAlias1 = RHScsr.sAliasArray.get(UArowNum_for_CSR);
		if (RhstftCompNamesIndex == 4) {
		    int Rpo_idx = rpo_idx + RHScsr.po_idx_base;
			sAlias1 = "P" +String.valueOf(Rpo_idx);
		}
		log("R_pos_in_tp: "+RHScomponent_name+" : R_po_idx="+rpo_idx+" : R_alias="+sAlias1+" : R_colList="+ColList1);  
		
		TFTinfo LeftTFT = TFTinfoGlobalList.get(i_k);
		List LHScolTypeList = LeftTFT.colTypeList;
		TFTinfo RightTFT = TFTinfoGlobalList.get(j_m);
		List RHScolTypeList = RightTFT.colTypeList;
		
			String opt_simcongTFT_filter2v_cond_delta = "";
			log("L_TFTobj: "+LeftTFT.toString());   
			log("R_TFTobj: "+RightTFT.toString());   
			log("L_RRrowInfo: "+LHSRRrowInfo.toString());   
			log("R_RRrowInfo: "+RHSRRrowInfo.toString()); 
			log("loop thru each col in L_colList: "+ColList+" ...");  
			// ColList1 is indexed with the LHS position, so the RHS column list must be at least
			// as long as the LHS one.
			for (int i = 0; i < ColList.size(); i++) {
			  String L_DBColType_name = null;
			  String R_DBColType_name = null;
				// The DB column type name is set only for COLUMN mappings and is always taken from
				// entry 0. A null here means the CLOB checks below never match for that side.
				if (LeftTFT.exprType == RRTabRowInfo.MapExprType_COLUMN.intValue()) {
			    L_DBColType_name = LeftTFT.colTypeList.get(0);
			  } log("L_DBColType_name: "+L_DBColType_name);
				if (RightTFT.exprType == RRTabRowInfo.MapExprType_COLUMN.intValue()) {
				  R_DBColType_name = RightTFT.colTypeList.get(0); 
				} log("R_DBColType_name: "+R_DBColType_name);
				
		                String LHSColExpr = sAlias + "." +ColList.get(i);
		                String RHSColExpr= sAlias1 + "." + ColList1.get(i);
		                log("L_colExpr: "+LHSColExpr+" R_colExpr: "+RHSColExpr);

				// different TFTs: recast the column exprs so that both sides are comparable
		                if (i_k != j_m) {
				String LHStypeFamily =  LeftTFT.datatype_family;
				String RHStypeFamily = RightTFT.datatype_family;
				if (LeftTFT.exprType == RRTabRowInfo.MapExprType_COLUMN.intValue() && RightTFT.exprType == RRTabRowInfo.MapExprType_COLUMN.intValue() && LHStypeFamily != null && RHStypeFamily != null && isNumFltDbl(LHStypeFamily) && isNumFltDbl(RHStypeFamily)) {
				  String lhstype = LeftTFT.colTypeList.get(i);
				  String rhstype = RightTFT.colTypeList.get(i); 
				  log("mapping-pair: column-column | colType-pair="+lhstype+"-"+rhstype+" | datatye_families: "+LHStypeFamily+"-"+RHStypeFamily);
				  // Each side is first brought to its own family's type. Only then, if the
				  // families differ, both are compared as numbers. Example: a FLOAT column that is
				  // not BFLOAT becomes to_binary_float(to_char(col)), and it is wrapped again in
				  // to_number when the other side is NUMERIC.
				  if (LHStypeFamily.equals("FLOAT") && !lhstype.equals("BFLOAT")) {
					  LHSColExpr = "to_binary_float(to_char("+LHSColExpr+"))";
				  } else if (LHStypeFamily.equals("DOUBLE") && !lhstype.equals("BDOUBLE")) {
					  LHSColExpr = "to_binary_double(to_char("+LHSColExpr+"))";
				  } else if (LHStypeFamily.equals("NUMERIC") && !lhstype.equals("NUMBER")) {
					  LHSColExpr = "to_number("+LHSColExpr+")";
				  } else {
					  log("L_colType matches L_datatype_family: L_colExpr="+LHSColExpr);
				  }  
				  if (RHStypeFamily.equals("FLOAT") && !rhstype.equals("BFLOAT")) {
					  RHSColExpr = "to_binary_float(to_char("+RHSColExpr+"))";
				  } else if (RHStypeFamily.equals("DOUBLE") && !rhstype.equals("BDOUBLE")) {
					  RHSColExpr = "to_binary_double(to_char("+RHSColExpr+"))";
				  } else if (RHStypeFamily.equals("NUMERIC") && !rhstype.equals("NUMBER")) {
					  RHSColExpr = "to_number("+RHSColExpr+")";
				  } else {
					  log("R_colType matches R_datatype_family: R_colExpr="+RHSColExpr);
				  }
				  // differing numeric families are compared as numbers
				  if (!LHStypeFamily.equals(RHStypeFamily))  {
					  if (LHStypeFamily.equals("NUMERIC")) RHSColExpr = "to_number("+RHSColExpr+")";
					  else if (RHStypeFamily.equals("NUMERIC")) LHSColExpr = "to_number("+LHSColExpr+")";
					  else {
						  LHSColExpr = "to_number("+LHSColExpr+")";
						  RHSColExpr = "to_number("+RHSColExpr+")";
						}
					  log("L_colExpr="+LHSColExpr+" | R_colExpr="+RHSColExpr);
					}
				 } else { // not a numeric column-column pair: compare as strings
				// Outside the numeric column pair, both sides are compared as strings, so anything
				// not already STRING or a CLOB is wrapped in to_char.
				if (!(LHScolTypeList.get(i).equals("STRING") || ("STRING_CLOB").equals(L_DBColType_name))) LHSColExpr = "to_char("+LHSColExpr+")";
				if (!(RHScolTypeList.get(i).equals("STRING") || ("STRING_CLOB").equals(R_DBColType_name))) RHSColExpr = "to_char("+RHSColExpr+")";
				log("L_colExpr="+LHSColExpr+" | R_colExpr="+RHSColExpr);
				 }
}
				// Identical expressions mean the same column of the same alias, so the result is
				// fixed: strict or inequality operators give FALSE and the others give TRUE.
				if (LHSColExpr.equals(RHSColExpr)) {
				  if (compOper_str.equals("!=") || compOper_str.equals(">") || compOper_str.equals("<") ||  compOper_str.equals("DIFFTERM"))
				  	opt_simcongTFT_filter2v_cond_delta += " AND 1=0 ";
				  else opt_simcongTFT_filter2v_cond_delta += " AND 1=1 ";
				  log("compose_filter2v_opt_condExpr_for_UArow_from_occPos_pairs: identical left and right colExpr: compOper_str: "+
				compOper_str+" THEREFORE opt_simcongTFT_filter2v_cond_delta: "+opt_simcongTFT_filter2v_cond_delta);
				} else {
				// A CLOB cannot be compared with a plain operator. dbms_lob.compare is used
				// instead, and the operator's suffix comes from sqlcompOper_clobCompare_map.
				if ("STRING_CLOB".equals(L_DBColType_name) || 
						"STRING_CLOB".equals(R_DBColType_name)) {
				  log("Filter contains a CLOB");
				  opt_simcongTFT_filter2v_cond_delta +=
				  " AND dbms_lob.compare("+
			   LHSColExpr + ", " +
				 RHSColExpr + ")" + sqlcompOper_clobCompare_map.get(compOper_str);
				} else {
			  opt_simcongTFT_filter2v_cond_delta += " AND " +
				LHSColExpr + " " + compOper_str + " " + RHSColExpr;
			  }
			}
	} // for i
			// An empty LHS column list leaves no conditions, so a constant is derived as if
			// matchable.
			if (opt_simcongTFT_filter2v_cond_delta.equals("")) {
				opt_simcongTFT_filter2v_cond_delta =
				gen_e_z_filter_cond(relExpresultRowInstr, true, false);
			} else if (relExpresultRowInstr.compOperator.equals("!=") || relExpresultRowInstr.compOperator.equals("DIFFTERM")) {
			  if (opt_simcongTFT_filter2v_cond_delta.equals(" AND 1=1 ")) opt_simcongTFT_filter2v_cond_delta=" AND 1=0 ";
			  else if (opt_simcongTFT_filter2v_cond_delta.equals(" AND 1=0 ")) opt_simcongTFT_filter2v_cond_delta=" AND 1=1 ";
			  else
				opt_simcongTFT_filter2v_cond_delta =
						" AND NOT (" + opt_simcongTFT_filter2v_cond_delta.substring(" AND ".length()) + ")";
			}
			log("genFilter2vCond_new: returning opt_simcongTFT_filter2v_cond_delta:"+opt_simcongTFT_filter2v_cond_delta);
			return opt_simcongTFT_filter2v_cond_delta;
	}

		// Composes the vname/CLOB based filter2v condition for one UArow from a pair of occurrences (LHS and RHS).
		private String compose_filter2v_nonOpt_condExpr_for_UArow_from_occPos_pairs(
				int uaRowNum,
				RelExpr relExpresultRowInstr,
				String LHSoccInfo,  
				String RHSoccInfo,
				CSRinfo LHScsr,
				CSRinfo RHScsr
				   ) throws RDFException {
			String non_opt_filter2v_cond_delta = "";
			log("[compose_filter2v_nonOpt_condExpr_for_UArow_from_occPos_pairs] Entered: relExpr="+
					relExpresultRowInstr.getRelExprString()+" L_occInfo="+LHSoccInfo+" R_occInfo="+RHSoccInfo+" L_CSRelem.getCSRAlias()="+LHScsr.getCSRAlias()+" R_CSRelem.getCSRAlias()="+RHScsr.getCSRAlias());
			int UArowNum_for_CSR = uaRowNum % LHScsr.getUArowsCount();

				String LHSsAlias = LHScsr.sAliasArray.get(UArowNum_for_CSR);
				String LHScomponent_name = LHSoccInfo.split(":")[0];
				int lpo_idx = Integer.valueOf(LHSoccInfo.split(":")[1]);
				RRTabRowInfo LHSRRrowInfo = LHScsr.getRRrowInfo(UArowNum_for_CSR,lpo_idx);
				MCSR LHSmcsr = LHScsr.mcsrElem; 
				String LHSuExprStr = null;
		      // A subject's expression comes from its MCSR entry for the alias and the subject
		      // RRrowid of its Tmap. A missing expression is an error rather than a fallback.
		      if (LHScomponent_name.equals("subject")) { 
				 // add iUriExpr LHS var ref
	         String LHSsRRrowid = SubjRRrowid_for_Tmap.get(LHSRRrowInfo.Tmap);
           LHSuExprStr = LHSmcsr.getACRinfo_for_AliasComponentRRrowid(LHSsAlias, LHScomponent_name, LHSsRRrowid).get_ACRexpr();
                if (LHSuExprStr == null) {
			  throw new RDFException("No expr AliasComponentRRrowid: " +
				    "L_sAlias="+LHSsAlias+" L_component="+LHScomponent_name+
				 " L_sRRrowid="+LHSsRRrowid+
				 " L_RRrowInfo.rowid="+LHSRRrowInfo.rowid+
				 " L_po_idx="+lpo_idx+
				 " L_UArowNum_for_CSR="+UArowNum_for_CSR);
           }
			    } 
			log("LH: L_sAlias="+LHSsAlias+" L_component="+LHScomponent_name+" L_po_idx="+lpo_idx+" L_UArowNum_for_CSR="+UArowNum_for_CSR);
			log("    L_RRrowInfo.rowid="+LHSRRrowInfo.rowid+" L_mcsr.getMCSRAlias()="+LHSmcsr.getMCSRAlias()+" L_iUriExpr="+LHSuExprStr);
				List LHSpExprArrays = LHScsr.pExprArrays;
				List LHSoExprArrays = LHScsr.oExprArrays;
				List LHSClobExprArrays = LHScsr.clobExprArrays;
				List LHSgExprArray = LHScsr.gExprArray;
				
				int RHSUArowNum_for_CSR = uaRowNum % RHScsr.getUArowsCount();
				String RHSsAlias = RHScsr.sAliasArray.get(RHSUArowNum_for_CSR);
				String RHScomponent_name = RHSoccInfo.split(":")[0];
				int rpo_idx = Integer.valueOf(RHSoccInfo.split(":")[1]);
				RRTabRowInfo RHSRRrowInfo = RHScsr.getRRrowInfo(RHSUArowNum_for_CSR,rpo_idx);
				MCSR RHSmcsr = RHScsr.mcsrElem; 
				String RHSuExprStr = null;
		      if (RHScomponent_name.equals("subject")) { 
				 // add iUriExpr RHS var ref
		      	 String RHSsRRrowid = SubjRRrowid_for_Tmap.get(RHSRRrowInfo.Tmap);
           RHSuExprStr = RHSmcsr.getACRinfo_for_AliasComponentRRrowid(RHSsAlias, RHScomponent_name, RHSsRRrowid).get_ACRexpr();
                if (RHSuExprStr == null) {
			  throw new RDFException("No expr AliasComponentRRrowid: " +
				    "R_sAlias="+RHSsAlias+" R_component="+RHScomponent_name+
				 " R_sRRrowid="+RHSsRRrowid+
				 " R_RRrowInfo.rowid="+RHSRRrowInfo.rowid+
				 " R_po_idx="+rpo_idx+
				 " R_UArowNum_for_CSR="+RHSUArowNum_for_CSR);
           }
			    } 
			log("RH: R_sAlias="+RHSsAlias+" R_component="+RHScomponent_name+" R_po_idx="+rpo_idx+" R_UArowNum_for_CSR="+RHSUArowNum_for_CSR);
			log("    R_RRrowInfo.rowid="+RHSRRrowInfo.rowid+" R_mcsr.getMCSRAlias()="+RHSmcsr.getMCSRAlias()+" R_iUriExpr="+RHSuExprStr);
			  List RHSpExprArrays = RHScsr.pExprArrays;
				List RHSoExprArrays = RHScsr.oExprArrays;
				List RHSClobExprArrays = RHScsr.clobExprArrays;
				List RHSgExprArray = RHScsr.gExprArray;
			  LHSuExprStr = getExprFromArrays(LHSoccInfo, UArowNum_for_CSR, LHSuExprStr, LHSpExprArrays, LHSoExprArrays, LHSgExprArray, null);
			  RHSuExprStr = getExprFromArrays(RHSoccInfo, RHSUArowNum_for_CSR, RHSuExprStr, RHSpExprArrays, RHSoExprArrays, RHSgExprArray, null);
				
				String compOper_str = relExpresultRowInstr.compOperator;
				// SAMETERM and DIFFTERM are rewritten to "=" and "!=" here, so every check below
				// sees only the plain operators.
				if (compOper_str.equals("SAMETERM"))
				  compOper_str = "=";
				else if (compOper_str.equals("DIFFTERM"))
					compOper_str = "!=";
				boolean LHSisClob = false;
				boolean RHSisClob = false;
				// an object occurrence with a CLOB expr is compared via its CLOB expr
				if (LHSoccInfo.startsWith("object:")) {
				String LHSClobExpr = (String) ((List)LHSClobExprArrays.get(lpo_idx)).get(UArowNum_for_CSR);
				if (!LHSClobExpr.equals("NULL")) {
				  LHSisClob = true;
				  LHSuExprStr = LHSClobExpr;
				  log("non_opt_filter2v_cond_delta: found L_clobExpr: "+LHSClobExpr);
				}
				}
				if (RHSoccInfo.startsWith("object:")) {
				String RHSClobExpr = (String) ((List)RHSClobExprArrays.get(rpo_idx)).get(RHSUArowNum_for_CSR);
				if (!RHSClobExpr.equals("NULL")) {
				  RHSisClob = true;
				  RHSuExprStr = RHSClobExpr;
				  log("non_opt_filter2v_cond_delta: found R_clobExpr: "+RHSClobExpr);
				}
				}
				// Equal expressions give a constant and return at once, before any unescaping or
				// CLOB handling.
				if (LHSuExprStr.equals(RHSuExprStr)) 
				{  non_opt_filter2v_cond_delta  =
					(compOper_str.equals("=") || compOper_str.equals(">=") || compOper_str.equals("<=") || compOper_str.equals("SAMETERM")) ? " AND 1=1 " : " AND 1=0 ";
				log("compose_filter2v_nonOpt_condExpr_for_UArow_from_occPos_pairs: identical: L_sqlExpr = R_sqlExpr and compOper_str="+compOper_str+" THEREFORE returning non_opt_filter2v_cond_delta="+non_opt_filter2v_cond_delta);
				return non_opt_filter2v_cond_delta;
				}
				else {
				  // ordering comparisons are done on unescaped values
				  if (!compOper_str.equals("=") && !compOper_str.equals("!="))  {
					if (LHSuExprStr.indexOf("sem_apis.escape_rdf_value") != -1) {
						// When ctx.noTC is set, the NO_TC=T option is passed on to
						// unescape_rdf_value.
						if (!ctx.noTC)
							LHSuExprStr = "sem_apis.unescape_rdf_value(" + LHSuExprStr + ")";
						else
							LHSuExprStr = "sem_apis.unescape_rdf_value(" + LHSuExprStr + ", options=>'NO_TC=T'" + ")";
					} else if (LHSuExprStr.indexOf("sdo_rdf.escape_clob_value") != -1) {
						LHSuExprStr = "sdo_rdf.unescape_clob_value(" + LHSuExprStr + ")";
					}
					if (RHSuExprStr.indexOf("sem_apis.escape_rdf_value") != -1) {
						if (!ctx.noTC)
							RHSuExprStr = "sem_apis.unescape_rdf_value(" + RHSuExprStr + ")";
						else
							RHSuExprStr = "sem_apis.unescape_rdf_value(" + RHSuExprStr + ", options=>'NO_TC=T'" + ")";
					} else if (RHSuExprStr.indexOf("sdo_rdf.escape_clob_value") != -1) {
						RHSuExprStr = "sdo_rdf.unescape_clob_value(" + RHSuExprStr + ")";
					}
				  }
				  // With no CLOB on either side, both sides are compared through sdo_rdf.vname.
				  if (!LHSisClob && !RHSisClob) {
		        	  non_opt_filter2v_cond_delta =
		          		" AND sdo_rdf.vname(" +
						LHSuExprStr + ")" + " " + compOper_str +
						" " + "sdo_rdf.vname(" +
						RHSuExprStr + ")";
				  } else {
					// strip the enclosing characters of the non-CLOB side
					if (!LHSisClob)
		        	{
						LHSuExprStr = "substr("+LHSuExprStr+",2,length("+LHSuExprStr+")-2)";
	        	  	} else if (!RHSisClob)
	        		{ RHSuExprStr = "substr("+RHSuExprStr+",2,length("+RHSuExprStr+")-2)";
	        		}
					non_opt_filter2v_cond_delta =
					" AND dbms_lob.compare(" +
					LHSuExprStr + ", " +
					RHSuExprStr + ")" + sqlcompOper_clobCompare_map.get(compOper_str);
		    	  }
			} // LHS and RHS exprs are different
			log("genFilter2vCond_new: returning non_opt_filter2v_cond_delta="+non_opt_filter2v_cond_delta);
			return non_opt_filter2v_cond_delta;
		  }

	// If the var is the subject, returns a copy of the pairs with "subject:0" added for subj_tftIdx.
	private HashMap<Integer,HashSet<String>> 
			add_subj_to_TFTidx_occInfoSet_pairs(
					String varName, 
					String subject, 
					int subj_tftIdx, 
					HashMap<Integer,HashSet<String>> TFTidx_occInfoSet_pairsArg) {
	    // When varName is not the subject, the argument itself is returned, and it may be null.
	    // Otherwise a new map with new sets is built, so the caller's sets are left unchanged.
	    HashMap<Integer,HashSet<String>> TFTidx_occInfoSet_pairs = TFTidx_occInfoSet_pairsArg;
		if (subject.equals(varName)) {
			log("need to add subject occinfo for var="+varName);
		  TFTidx_occInfoSet_pairs = new HashMap<Integer,HashSet<String>>();
		  boolean occInfoAdded = false;
			if (TFTidx_occInfoSet_pairsArg != null) {
		      	  for (Integer tftID : TFTidx_occInfoSet_pairsArg.keySet()) {
		        	  HashSet<String> tmpOccInfoSet = new HashSet<String>();
				  TFTidx_occInfoSet_pairs.put(tftID, tmpOccInfoSet);
				  if (tftID == subj_tftIdx) {
			 	tmpOccInfoSet.add("subject:0");
				occInfoAdded = true;
			  }
			for (String occInfo : TFTidx_occInfoSet_pairsArg.get(tftID))
				tmpOccInfoSet.add(occInfo);
		      }
		    }
		    // The subject's TFT had no entry, so one is created that holds only "subject:0".
		    if (!occInfoAdded) {
		    	  HashSet<String> tmpOccInfoSet = new HashSet<String>();
		      	  TFTidx_occInfoSet_pairs.put(subj_tftIdx, tmpOccInfoSet);
		    	  tmpOccInfoSet.add("subject:0");
		    	  occInfoAdded = true;
		    } 
		}
		return  TFTidx_occInfoSet_pairs;
	}

	private MCSR get_MCSR_for_CSRAlias (String LHSCSRAlias) throws RDFException {
		// The alias must be present in CSRinfo_for_CSRAlias; only a missing MCSR is reported as an
		// RDFException.
		CSRinfo csr = CSRinfo_for_CSRAlias.get(LHSCSRAlias);
		MCSR iCSRmcsr = csr.mcsrElem;
		if (iCSRmcsr == null)
			throw new RDFException("internal error: MCSR not found for CSRAlias: "+LHSCSRAlias);
		return iCSRmcsr;
	}
	  
	private String get_MCSRAlias_for_CSRAlias (String LHSCSRAlias) throws RDFException {
		CSRinfo csr = CSRinfo_for_CSRAlias.get(LHSCSRAlias);
		MCSR iCSRmcsr = csr.mcsrElem;
		if (iCSRmcsr == null)
			throw new RDFException("internal error: MCSR not found for CSRAlias: "+LHSCSRAlias);
		return iCSRmcsr.getMCSRAlias();
	}
	
}
