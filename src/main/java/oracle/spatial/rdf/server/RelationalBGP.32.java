package oracle.spatial.rdf.server;

import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelationalBGP implements SPARQLBGP {

	private SQLGenContext ctx = null;
	private HashMap<String, LtcTabRowInfo> LtcRowInfo_for_Tmap_plus_Col;
	private ArrayList<TFTinfo> TFTinfoGlobalList;
	private Map<String, CSRinfo> CSRinfo_for_CSRkey;
	private Map<String, CSRinfo> CSRinfo_for_CSRAlias;
	private HashMap<String, RRTabRowInfo> RRrowInfo_for_MatchingRow;
	private HashMap<String, Set<String>> RRrowSet_for_TriplePattern;
	private HashMap<String, String> Subj_for_TpatCSRGroup;
	private HashMap<String, Set<String>> TmapSet_for_TpatCSRGroup;
	private HashMap<String, Set<String>> TpatSet_for_TpatCSRGroup;
	private HashMap<String, String> CSRAlias_for_TpatCSRGroup;
	private HashMap<String, List<String>> predList_for_CSRAlias;
	private HashMap<String, List<String>> objeList_for_CSRAlias;
	private HashMap<String, List<String>> varsList_for_CSRAlias;
	private HashMap<String, List<List<String>>> TrueMatchingRRrowListList_for_CSRAliasPlusTmap;
	private HashMap<String, String> FullOccInfo_for_VarPlusCSRAlias;
	private Map<String, Map<String, Set<String>>> occPosSet_for_CSRAlias_for_var;
	private HashMap<String, Set<String>> TypeInfoSet_for_VarPlusCSRAlias;
	private HashMap<String, TriplesBlock> TpatInfo_for_TpatKey;
	private HashMap<String, String> SubjExpr_for_Tmap;

	private boolean graphMatchUnnamed;

	private String bgp_graph;     // query graph
	private boolean is_bgp_graph_const;
	private String graphVar = null;    // if the graph is a variable; otherwise it's null

	// For each triple-pattern CSR group: assigns a CSR alias, records variable occurrences,
	// and keeps, per Tmap and pred-obje pair, the list of truly matching RR rows.
	// Tmaps without any truly matching RR rows are removed from the group's Tmap set.
	private void buildSQLNew() throws RDFException, SQLException {
		log("Entered buildSQLNew");
		log("Structures involved here are:");
		log("===============================================:");
		log("[Use] TpatSet_for_TpatCSRGroup:           Map => <SubjTmapSet_key (CSR key), TpatSet (triple-patterns in this CSR>");
		log("[Use] Subj_for_TpatCSRGroup:              Map => <SubjTmapSet_key, Subj>");
		log("[Use] TmapSet_for_TpatCSRGroup:           Map => <SubjTmapSet_key, TmapSet (set of Tmaps from matching RR rows)>");
		log("[Use] LtabExpr_for_Tmap:                  Map => <Tmap, rowsrc>");
		log("[Use] SubjExpr_for_Tmap:                  Map => <Tmap, sTermType+RRrowInfo.sExprType+RRrowInfo.sExpr>");
		log("[Use] RRrowSet_for_TriplePattern:         Map => <tp_key, RRrowSet(actually, RRrowidSet)>");
		log("-----");
		log("[Pop] CSRAlias_for_TpatCSRGroup:          Map => <SubjTmapSet_key (CSR key), CSRAlias (e.g., T0)>");
		log("[P/U] FirstOccPos_for_tuple (local: CSR): Map => <Var, FirstOcc (position:idx of pred-obje pair, e.g., object:3)>");
		log("[P/U] RRrowList_for_Tmap (local: CSR-Tmap): List => <truly matching RRrowids (matchable based on data)>");
		log("[Pop] FullOccInfo_for_VarPlusCSRAlias:    Map => <Var+CSRAlias, formatted string => e.g., S:0+O:3+O:12>");
		log("[Pop] occPosSet_for_CSRAlias_for_var:     Map => Var => {CSRAlias => {occPos, occPos,...}, ... }");
		log("[Pop] TypeInfoSet_for_VarPlusCSRAlias:    Map => <Var+CSRAlias, Set<TypeInfo (formatted string => objeDataType RDFdatatype_DBColType>>");
		log("===============================================:");

		String CSR_key;  // SubjTmapSet_key
		CSRinfo CSRinfo_instance;
		Set<String> tpset;

		String CSR_alias; // e.g., T0
		int CSRseq = -1;  // first value will get 0
		String common_subj;
		// for each variable: position of its first occurrence within this CSR (e.g., "object:3")
		HashMap<String, String> FirstOccPos_for_tuple;
		int subjIsConst;
		int firstOneIdx;
		int subjUriOrMapped;

		String subjTerm;
		String predTerm;
		String objeTerm;
		List<String> predList;
		List<String> objeList;
		List<String> tpatTermList;

		TriplesBlock.Element subjElem;
		TriplesBlock.Element predElem;
		TriplesBlock.Element objeElem;

		Set<String> tmapSet;
		List<String> tmapExclusionList;
		List<List<String>> RRrowListList;
		List<String> TrueMatchingRRrowList;
		String rrdetailsExpr;
		char sTermType;
		int sExprType;

		TriplesBlock tpat;
		int idx;

		int ctr;
		boolean vtb;
		boolean predIsIri;
		boolean objeIsConst;
		String tp_key;
		Set<String> topsRRrowidset;
		RRTabRowInfo ri;
		List<String> RRrowList;

		for (String strtmp : TpatSet_for_TpatCSRGroup.keySet()) {
			CSR_key = strtmp;
			common_subj = Subj_for_TpatCSRGroup.get(CSR_key);

			CSRinfo_instance = new CSRinfo(CSR_key, common_subj, TmapSet_for_TpatCSRGroup.get(CSR_key), TpatSet_for_TpatCSRGroup.get(CSR_key));
			CSRinfo_for_CSRkey.put(CSRinfo_instance.CSR_key, CSRinfo_instance);
			subjUriOrMapped = -1;

			// identify CSR_alias for CSR_key
			CSRseq++;
			CSR_alias = "T" + CSRseq;
			CSRAlias_for_TpatCSRGroup.put(CSR_key, CSR_alias);
			CSRinfo_instance.setCSRAlias(CSR_alias);
			CSRinfo_for_CSRAlias.put(CSRinfo_instance.getCSRAlias(), CSRinfo_instance);

			// init predList and objeList for current tCSR
			predList = new ArrayList<String>();
			objeList = new ArrayList<String>();
			tpatTermList = new ArrayList<String>();	// variables occurring in this tCSR

			predList_for_CSRAlias.put(CSR_alias, predList);
			objeList_for_CSRAlias.put(CSR_alias, objeList);
			varsList_for_CSRAlias.put(CSR_alias, tpatTermList);
			CSRinfo_instance.set_predList(predList);
			CSRinfo_instance.set_objeList(objeList);
			CSRinfo_instance.set_varsList(tpatTermList);

			// init FirstOccPos_for_tuple for current tCSR
			FirstOccPos_for_tuple = new HashMap<String, String>();

			// determine whether subj is a variable
			subjIsConst = 0;   // subj is variable
			// canonicalized constant subject may be a URI, a literal or a blank node
			if (common_subj.charAt(0) == '<' || common_subj.charAt(0) == '"' || common_subj.charAt(0) == '_') { // subj is const
				subjIsConst = 1; // subj is const
			} else {
				// store first occurrence of a variable subject
				FirstOccPos_for_tuple.put(common_subj, "subject:" + 0);  // for CSR, first occurrence of common SUBJ is in S:0
				add_to_FullOccInfo(common_subj, CSR_alias, "subject", 0);
				if (!tpatTermList.contains(common_subj)) {
					tpatTermList.add(common_subj);
				}
			}

			firstOneIdx = 0;
			if (graphVar != null) {
				// store first occurrence of variable graph
				if (FirstOccPos_for_tuple.get(graphVar) == null) {
					FirstOccPos_for_tuple.put(graphVar, "graph:" + 0);
				}
				add_to_FullOccInfo(graphVar, CSR_alias, "graph", 0);
				if (!tpatTermList.contains(graphVar)) {
					tpatTermList.add(graphVar);
				}
			}

			log("=================================================== TpatCSR=" + CSR_key + " common_subj=" + common_subj);
			idx = 0;
			tpset = TpatSet_for_TpatCSRGroup.get(CSR_key);
			for (String strtmp1 : tpset) {
				tpat = TpatInfo_for_TpatKey.get(strtmp1);

				subjElem = tpat.getSubject();
				predElem = tpat.getPredicate();
				objeElem = tpat.getObject();

				subjTerm = findTerm_for_Element(subjElem, "subject", true);
				predTerm = findTerm_for_Element(predElem, "predicate", true);
				objeTerm = findTerm_for_Element(objeElem, "object", true);

				// sanity check for common_subj equivalence
				if (!common_subj.equals(subjTerm)) {
					log("Exception: [" + CSR_key + "] common_subj=" + common_subj + " != [" + strtmp1 + "] subj=" + subjTerm);
				}

				// predList and objeList are filled in step with idx, so entry idx is the pair that
				// "predicate:idx" and "object:idx" refer to.
				predList.add(predTerm);
				objeList.add(objeTerm);

				// store first occurrences and full occurrence info for all variables
				if (predElem.isVariable()) {
					if (FirstOccPos_for_tuple.get(predTerm) == null) {
						FirstOccPos_for_tuple.put(predTerm, "predicate:" + idx);
					}
					add_to_FullOccInfo(predTerm, CSR_alias, "predicate", idx);
					if (!tpatTermList.contains(predTerm)) {
						tpatTermList.add(predTerm);
					}
				}
				if (objeElem.isVariable()) {
					if (FirstOccPos_for_tuple.get(objeTerm) == null) {
						FirstOccPos_for_tuple.put(objeTerm, "object:" + idx);
					}
					add_to_FullOccInfo(objeTerm, CSR_alias, "object", idx);
					if (!tpatTermList.contains(objeTerm)) {
						tpatTermList.add(objeTerm);
					}
				}

				// Only the first triple pattern is checked, because all patterns in a group share
				// common_subj.
				if (firstOneIdx == 0) {
					if (!subjElem.isVariable()) {
						subjIsConst = 1;    // subj is const
						if (common_subj.charAt(0) == '<') {
							subjUriOrMapped = 1;
						} else {
							throw new RDFException("Exception: only URIs are supported as subject: " + common_subj);
						}
					}
					firstOneIdx = 1;
				}
				idx++;
			} // end for each tpat within CSR

			log("--> predList=" + predList);
			log("==> objeList=" + objeList);
			log("++> FirstOccPos_for_tuple: size()=" + FirstOccPos_for_tuple.size() + " : " + FirstOccPos_for_tuple.entrySet());
			log("**> (extended content of) FullOccInfo_for_VarPlusCSRAlias: size()=" + FullOccInfo_for_VarPlusCSRAlias.size() + " : " + FullOccInfo_for_VarPlusCSRAlias.entrySet());
			log("**> (extended content of) occPosSet_for_CSRAlias_for_var: size()=" + occPosSet_for_CSRAlias_for_var.size() + " : " + occPosSet_for_CSRAlias_for_var.entrySet());
			log("**> (extended content (with EMPTY sets) of) TypeInfoSet_for_VarPlusCSRAlias: size()=" + TypeInfoSet_for_VarPlusCSRAlias.size() + " : " + TypeInfoSet_for_VarPlusCSRAlias.entrySet());

			tmapSet = TmapSet_for_TpatCSRGroup.get(CSR_key);
			log("==> tmapSet=" + tmapSet);
			tmapExclusionList = new ArrayList<String>(); // will exclude such tmaps at the end of iterations on tCSR's tmapSet

			// init RRrLList_for_Tmap for current tCSR where each is List<List<String>>
			Map<String, List<List<String>>> RRrLList_for_Tmap = new HashMap<String, List<List<String>>>();
			CSRinfo_instance.set_RRrLList_for_Tmap(RRrLList_for_Tmap);
			for (String strtmp1 : tmapSet) {
				RRrowListList = new ArrayList<List<String>>();
				TrueMatchingRRrowListList_for_CSRAliasPlusTmap.put(CSR_alias + "+" + strtmp1, RRrowListList);
				RRrLList_for_Tmap.put(strtmp1, RRrowListList);

				vtb = true;
				log("----------------- processing Tmap=" + strtmp1);

				// exclude Tmaps whose subject expression can't match the constant subject
				if (subjIsConst != 0) {
					// SubjExpr has the form: one term-type character, one single-digit expression
					// type, then the expression itself.
					rrdetailsExpr = SubjExpr_for_Tmap.get(strtmp1);
					sTermType = rrdetailsExpr.charAt(0);
					sExprType = Integer.parseInt(rrdetailsExpr.substring(1, 2));
					log("comparing: common_subj=" + common_subj + " SubjExpr=" + rrdetailsExpr + " vtype=" + sTermType + " mapType=" + sExprType);
					// Only a 'U' term type can match a URI subject. Non-template expressions of
					// that type are not checked further here.
					if ((subjUriOrMapped == 1 && sTermType == 'U')) {
						if (sExprType == RRTabRowInfo.MapExprType_TEMPLATE.intValue()) {
							if (!matchableSqlTemplatePair(rrdetailsExpr.substring(2), common_subj, ctx)) {
								log("NO subject-matchability of SubjExpr.substring(2): " + rrdetailsExpr.substring(2) + " against IRI common_subj: " + common_subj);
								vtb = false;
							}
						}
					} else {
						log("common_subj and SubjExpr: termType mismatch");
						vtb = false;
					}
					if (!vtb) {
						log("common_subj is NOT matchable with SubjExpr for Tmap=" + strtmp1);
						// can't remove from tmapSet during iteration over it, so remember it for later removal
						tmapExclusionList.add(strtmp1);
						log("SKIP Tmap=" + strtmp1 + " tmapExclusionList=" + tmapExclusionList);
						continue; // NEXT TMAP
					}
				}

				// for each pred-obje pair, keep the RR rows that truly match for this Tmap
				for (int i1 = 0; i1 < predList.size(); i1++) {
					predTerm = predList.get(i1);
					objeTerm = objeList.get(i1);

					TrueMatchingRRrowList = new ArrayList<String>();
					RRrowListList.add(TrueMatchingRRrowList);
					log("  \n");
					log("\n========== BEGIN pred-obje pair: " + predTerm + " " + objeTerm);
					log("  \n");

					predIsIri = false;
					if (predTerm.charAt(0) == '<') {
						predIsIri = true;
					}
					objeIsConst = false;
					if (objeTerm.charAt(0) == '<' || objeTerm.charAt(0) == '"' || objeTerm.charAt(0) == '_') {
						objeIsConst = true;
					}

					// This key must be built exactly as the keys of RRrowSet_for_TriplePattern,
					// because a missing entry fails at size().
					tp_key = common_subj + "+" + predTerm + "+" + objeTerm;
					topsRRrowidset = RRrowSet_for_TriplePattern.get(tp_key);
					log("RRrowSet for tp_key=" + tp_key + " size=" + topsRRrowidset.size() + " : " + topsRRrowidset);
					ctr = 0;
					RRrowList = new ArrayList<String>();
					for (String rrowid : topsRRrowidset) {
						ri = RRrowInfo_for_MatchingRow.get(rrowid);
						log("  \n");
						log("checking RRrowid=" + rrowid);
						if (!isTrueMatchingRRrow_for_Tmap(ri, strtmp1, bgp_graph, is_bgp_graph_const, graphMatchUnnamed,
								predTerm, predIsIri, objeTerm, objeIsConst)) {
							continue;
						}
						log("buildSQLNew: FOUND TrueMatching RRrowid=" + rrowid + " : Tmap=" + ri.Tmap);
						RRrowList.add(rrowid);
						ctr++;
						// Type info is collected only from rows that truly match.
						add_to_TypeInfoSet(objeTerm, CSR_alias, ri);
					}
					// All pairs must match for the group to be satisfiable, so one empty pair
					// rules out the whole Tmap.
					if (RRrowList.size() == 0) {
						log("SKIP Tmap=" + strtmp1 + " : because no apparently matching RR rows survived the scrutiny");
						vtb = false;
						break; // BGP is not satisfiable for this Tmap
					}
					log("adding RRrowList_for_Tmap (Tmap=" + strtmp1 + ") content to TrueMatchingRRrowList");
					log("before adding: " + TrueMatchingRRrowList);
					TrueMatchingRRrowList.addAll(RRrowList);
					log("AFTER  adding: " + TrueMatchingRRrowList);
					log("\nEND pred-obje pair: " + predTerm + " " + objeTerm);
					log("  \n");
				}

				if (!vtb) {
					tmapExclusionList.add(strtmp1);   // will be removed from tmapSet for current tCSR
					log("SKIP Tmap=" + strtmp1 + " tmapExclusionList=" + tmapExclusionList);
				} else {
					log("tpCSR_alias=" + CSR_alias + " Tmap=" + strtmp1);
				}
			}

			// now remove all tmaps that had no match
			for (String tmp1 : tmapExclusionList) {
				tmapSet.remove(tmp1);
				CSRinfo_instance.excludeTmapFromTmapSet(tmp1);
			}

			for (String tmp1 : tmapSet) {
				log("TrueMatchingRRrowListList_for_CSRAliasPlusTmap(" + CSR_alias + "+" + tmp1 + ") :" + TrueMatchingRRrowListList_for_CSRAliasPlusTmap.get(CSR_alias + "+" + tmp1));
			}
			// An empty tmapSet means no Tmap can satisfy the group.
			if (tmapSet.size() == 0) {
				log("EMPTY tmapSet: will generate NoRows SQL");
			}
			log("**> (extended content of) TypeInfoSet_for_VarPlusCSRAlias: size()=" + TypeInfoSet_for_VarPlusCSRAlias.size() + " : " + TypeInfoSet_for_VarPlusCSRAlias.entrySet());
		} // end for each CSR key

		log("--> CSRAlias_for_TpatCSRGroup: size()=" + CSRAlias_for_TpatCSRGroup.size() + " : " + CSRAlias_for_TpatCSRGroup.entrySet());
	}// end buildSQLNew()

	//
	// ================ FIND_OPTIMIZED_CONDEXPR ================
	//

	/**
	 * @param constant Constant to match, including its enclosing delimiters
	 * @param colNames Columns whose values lie between the strings of strList
	 * @param strList  Fixed strings surrounding the column values
	 * @param alias    Table alias to use in the SQL expressions that are built
	 * @param tmap     Tmap value used to look up column information
	 * @param subject  not used
	 * @return a condition expression for the column values, "1=0" if the constant can't match, or null if no optimization is possible
	 * @throws RDFException
	 */
	private String find_optimized_CondExpr(String constant, List<String> colNames, List<String> strList, String alias, String tmap, String subject) throws RDFException {
		// Strips the enclosing delimiters, such as the angle brackets of an IRI, so the constant
		// must be at least two characters long.
		String constant_to_match = constant.substring(1, constant.length() - 1);

		String retExpr = "";

		log("Inside find_optimized_CondExpr ...: constant to match=" + constant_to_match);
		log("strList.size()=" + strList.size() + ": " + strList.toString());
		log(colNames.toString());

		// If the first and last fixed strings alone are as long as the constant, no room is left
		// for column values, so no optimization is tried. This check also keeps the suffix start
		// below non-negative for the last element.
		if (strList.get(0).length() + strList.get(strList.size() - 1).length() >= constant_to_match.length()) {
			return null;
		}

		// locations of the fixed strings between which the column values lie
		ArrayList<Integer> strSepLoc = new ArrayList<Integer>();
		int search_start = 0;
		int match_pos = 0;
		for (int s = 0; s < strList.size(); s++) {
			String e_in = strList.get(s);

			if (e_in.equals("")) {
				if (s == 0) {
					// do nothing
				}
				else if (s == strList.size() - 1) {
					strSepLoc.add(constant_to_match.length());
				} else
				{
					log("skip cond-opt: THERE_ARE_EMPTY_STRLIST_ELEMENT_IN_THE_MIDDLE AND IT IS NOT POSSIBLE TO ELIMINATE AMBIGUITY");
					return null;
				}
			} else {

				int search_end = -1;
				// need to make sure there is a match
				if (s == strList.size() - 1) {
					// the last element has to be a suffix of the constant
					int sfx_start = constant_to_match.length() - e_in.length();
					if (!e_in.equals(constant_to_match.substring(sfx_start))) {
						return "1=0";
					}
					match_pos = sfx_start - search_start;
					if (match_pos < 0) {
						return "1=0";
					}
					search_end = constant_to_match.length();
				} else {
					// if it is the first element, only consider the match at zeroth position
					match_pos = constant_to_match.substring(search_start).indexOf(e_in);

					if (match_pos < 0) {
						return "1=0";
					} else if (s == 0 && match_pos > 0) {
						return "1=0";
					} else {
						search_end = search_start + match_pos + e_in.length();
					}
				}
				strSepLoc.add(search_start + match_pos);
				log("s=" + s + ",search_start=" + search_start + "match_pos=" + match_pos);
				search_start = search_end;
			}
		}
		log(strSepLoc.toString());

		// in order to avoid ambiguity, check whether an inner string matches a second time before the next separator
		for (int s = strList.size() - 2; s > 0; s--) {
			String strLs = strList.get(s);

			int search_start_1 = strSepLoc.get(s) + 1;
			int COMPATIBLE_WITH_CURRENT_MNGDCODE_sepMatchPos = constant_to_match.substring(search_start_1).indexOf(strLs);
			log("reverse scan: s=" + s + ",search_start=" + search_start_1 + "match_pos=" + COMPATIBLE_WITH_CURRENT_MNGDCODE_sepMatchPos);

			if (COMPATIBLE_WITH_CURRENT_MNGDCODE_sepMatchPos >= 0) // match
			{
				int sepPrior = search_start_1 + COMPATIBLE_WITH_CURRENT_MNGDCODE_sepMatchPos;
				if (sepPrior + strLs.length() <= strSepLoc.get(s + 1)) {
					log("MyCode: found a second match for strList[" + s + "] at position " + (sepPrior));
					return null;
				}
			}

		}

		// build the condition expression, one column at a time
		for (int col_loc = 0; col_loc < colNames.size(); col_loc++) {


			int s_idx = col_loc;
			int e_idx = col_loc + 1;

			String colName = colNames.get(col_loc);

			String colVal_s = constant_to_match.substring(strSepLoc.get(s_idx) + strList.get(s_idx).length(), strSepLoc.get(e_idx));

			boolean noQuote = false;

			if (LtcRowInfo_for_Tmap_plus_Col != null)
			{
				String lookup_colName = colName;
				// Delimited names are looked up exactly as written inside the quotes.
				// Non-delimited names are looked up upper-cased, following SQL identifier folding.
				if (colName.charAt(0) == '"' && colName.charAt(colName.length() - 1) == '"')   //DELIMITED
				{
					lookup_colName = colName.substring(1, colName.length() - 1);
				} else //NONDELIMITED
				{
					lookup_colName = colName.toUpperCase();
				}
				log("colName=" + colName + " uColName=" + lookup_colName + " colValue=" + colVal_s);

				LtcTabRowInfo candLtcRow = LtcRowInfo_for_Tmap_plus_Col.get(tmap + "+" + lookup_colName);
				if (candLtcRow == null) {
					log("LtcRowInfo absent for: Tmap=" + tmap + " uColName=" + lookup_colName + "***");
					throw new RDFException("LtcRowInfo absent for: Tmap=" + tmap + " uColName=" + lookup_colName + "***");
				}
				log(candLtcRow.toString());
				// Only STRING and NUMBER columns can be compared to a text slice, so any other
				// type disables the optimization.
				if (!candLtcRow.colTypeName.equals("STRING") && !candLtcRow.colTypeName.equals("NUMBER")) {
					log("skip-optimization: found column (" + colName + ") to be of type: " + candLtcRow.colTypeName);
					return null;
				}

				// A NUMBER column can never equal text that does not parse as a number, so that
				// case returns the always-false condition.
				if (candLtcRow.colTypeName.equals("NUMBER"))
				{
					try {
						Double.parseDouble(colVal_s);
						noQuote = true;
					} catch (NumberFormatException nfe) {
						return "1=0";
					} catch (Exception e) {
						e.printStackTrace();
						throw new RDFException("Double parsing error while finding optimized condition expressions for constant: " + constant_to_match + " alias: " + alias + " Tmap: " + tmap);
					}
				}
			}

			String colVal_decoded = null;
			if (noQuote) //NUMBER
			{
				colVal_decoded = colVal_s;
			} else //STRING: require quoting
			{
				try {
					colVal_decoded = "'" + URLDecoder.decode(colVal_s, "UTF-8") + "'";
				} catch (Exception e) {
					e.printStackTrace();
					throw new RDFException("java.net.URLDecoder(" + colVal_s + ",UTF-8) failed: see trace file for details");
				}
			}

			try {
				String dbColExpr = "sem_apis.unescape_rdf_value(";
				String sepFunc = !ctx.noTC ? ")" : ", options=>'NO_TC=T')";
				// The unescape wrapper is only applied when the value contains a backslash, and it
				// is skipped entirely when flag 0x200 is set.
				if ((ctx.R2RFlags & 0x200L) > 0L || !needTTLunescape(colVal_s)) {
					dbColExpr = "";
					sepFunc = "";
				}
				String colExpr;
				// Single quotes are doubled to form an SQL string literal. Percent-encoded values
				// are decoded by the database when flag 0x10000 is set, and in Java otherwise.
				if (!needPercentDecode(colVal_s)) {
					colExpr = "'" + colVal_s.replace("'", "''") + "'"; //quoting
				} else if ((ctx.R2RFlags & 0x10000L) == 0x10000L) {
					colExpr = "sys.utl_url.unescape('" + colVal_s.replace("'", "''") + "'" + ")";
				} else {
					colExpr = "'" + URLDecoder.decode(colVal_s, "UTF-8").replace("'", "''") + "'";
				}

				retExpr = retExpr + " AND " + alias + "." + colName + "=" + dbColExpr + colExpr + sepFunc;
			} catch (Exception e) {
				e.printStackTrace();
				throw new RDFException("Decoding error while finding optimized condition expressions for constant: " + constant_to_match + " alias: " + alias + " Tmap: " + tmap);
			}
		}

		log("MyCode:OPTIMIZED_CONDEXPR=" + retExpr.substring(" AND ".length()));
		// Drops the leading " AND " of the first clause.
		return retExpr.substring(" AND ".length());

	}  // EN OF FUNCTION FIND_OPTIMIZED_CONDEXPR

	/**
	 * A backslash indicates Turtle-style escapes that the database must unescape.
	 */
	private static boolean needTTLunescape(String str) {
		int idx = str.indexOf("\\");
		if (idx >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * A percent sign indicates a URL-encoded value that must be decoded.
	 */
	private static boolean needPercentDecode(String str) {
		int idx = str.indexOf("%");
		if (idx >= 0) {
			return true;
		}
		return false;
	}

	private boolean isCompatibleTFTpair(int TFTidx1, int TFTidx2) {
		TFTinfo T1 = null;
		TFTinfo T2 = null;
		// The same index is compatible without any lookup. Missing TFTinfo entries are also
		// treated as compatible, because nothing can be checked.
		if (TFTidx1 == TFTidx2) {
			log("isCompatibleTFTpair: trivially compatible: same TFTidx: TFTidx1=" + TFTidx1 + " TFTidx2=" + TFTidx2);
			return true;
		}

		T1 = TFTinfoGlobalList.get(TFTidx1);
		T2 = TFTinfoGlobalList.get(TFTidx2);
		log("isCompatibleTFTpair: comparing: TFTidx1=" + TFTidx1 + " TFTidx2=" + TFTidx2);
		if (T1 == null || T2 == null) {
			log("isCompatibleTFTpair: null TFTinfo: TFTinfo1=" + T1 + " TFTinfo2=" + T2);
			return true; // no further checks can be done without valid TFTinfos
		}
		// Different term types can never produce equal values.
		if (!T1.termType.equals(T2.termType))
		{
			log("isCompatibleTFTpair: termType mismatch: TFTinfo1=" + T1.termType + " TFTinfo2=" + T2.termType);
			return false;
		}
		if (("<http://www.w3.org/ns/r2rml#Literal>").equals(T1.termType)) {
			if (!T1.datatype_family.equals(T2.datatype_family)) {
				log("isCompatibleTFTpair: Literals: checking datatype families: TFTinfo1=" + T1.datatype_family + " TFTinfo2=" + T2.datatype_family);
				// Literals from different datatype families stay compatible only when both
				// families are NUMERIC, FLOAT or DOUBLE.
				if ((!T1.datatype_family.equals("NUMERIC") && !T1.datatype_family.equals("FLOAT") && !T1.datatype_family.equals("DOUBLE"))
						||
						(!T2.datatype_family.equals("NUMERIC") && !T2.datatype_family.equals("FLOAT") && !T2.datatype_family.equals("DOUBLE"))
				) {
					log("isCompatibleTFTpair: Literals: datatype family mismatch: TFTinfo1=" + T1.datatype_family + " TFTinfo2=" + T2.datatype_family);
					return false;
				}
			}
		}
		// Prefixes are compatible when either one contains the other. An empty prefix is therefore
		// compatible with any prefix, and the same holds for suffixes below.
		String t1StrtmpmPfx = T1.strList.get(0);
		String t2StrtmpmPfx = T2.strList.get(0);
		if (t1StrtmpmPfx.indexOf(t2StrtmpmPfx) >= 0 || t2StrtmpmPfx.indexOf(t1StrtmpmPfx) >= 0)
		{
		} else {
			log("isCompatibleTFTpair: min-pfx mismatch: " + t1StrtmpmPfx + " mismatches " + t2StrtmpmPfx);
			return false;
		}
		int t1StrtmpmSfxIdx = T1.strList.size() - 1;
		int t2StrtmpmSfxIdx = T2.strList.size() - 1;
		String t1StrtmpmSfx = T1.strList.get(t1StrtmpmSfxIdx);
		String t2StrtmpmSfx = T2.strList.get(t2StrtmpmSfxIdx);
		if (t1StrtmpmSfx.indexOf(t2StrtmpmSfx) >= 0 || t2StrtmpmSfx.indexOf(t1StrtmpmSfx) >= 0) {
		} else {
			log("isCompatibleTFTpair: min-sfx mismatch: " + t1StrtmpmSfx + " mismatches " + t2StrtmpmSfx);
			return false;
		}
		log("isCompatibleTFTpair: all okay: TFTidx1=" + TFTidx1 + " TFTidx2=" + TFTidx2);
		return true;
	}
}
