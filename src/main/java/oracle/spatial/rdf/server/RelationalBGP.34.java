package oracle.spatial.rdf.server;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelationalBGP implements SPARQLBGP {
	private HashMap<String, RRTabRowInfo> RRrowInfo_for_MatchingRow;
	
	private HashSet<RelExpr> RelExprFilterList_for_BGP;

	// Map from a Tmap to its subject map expression (two-char type code followed by the expression)
	private HashMap<String,String> SubjExpr_for_Tmap;

	// Map from a Tmap to the table index used for its subject
	private HashMap<String,Integer> sTFT_idx_for_Tmap;

	// Map from a Tmap to the RRrowid of its subject row
	private HashMap<String,String> SubjRRrowid_for_Tmap;

	// Map from a Tmap to its row flags (bit 1: blank nodes are built with sys_op_combined_hash)
	private HashMap<String,Integer> RRrowFlags_for_Tmap;

	// Trailing argument appended inside the sdo_rdf.criri() calls
	private String criri_network_storage_form_arg;

	private SQLGenContext ctx = null;

	/**
	 * Builds the SQL term expression for the subject of Smap and its WHERE condition, records both
	 * under Alias+"subject"+RRrowid, and returns the condition, which may be empty.
	 */
	private String compute_sExpr_and_sCond(CSRinfo l_CSR, String Smap, int UArowNum, String Alias, String RRrowid, NatVarOpt_Info nvo_i, UArowNatSelectInfo UArowNatSelInfo) throws RDFException
	{
		MCSR mcsr = l_CSR.mcsrElem;
		
		String SubjExpr = SubjExpr_for_Tmap.get(Smap);

		// The value stored per Smap is the subject row's RRrowid, and it keys the row-info map on
		// the next line.
		String Tmap = (String) SubjRRrowid_for_Tmap.get(Smap);
		RRTabRowInfo RRrowInfo = (RRTabRowInfo) RRrowInfo_for_MatchingRow.get(Tmap);
		
		// SubjExpr must hold at least two chars; this runs outside the try, so a shorter value
		// throws raw instead of becoming an RDFException.
		String sExprTypeAndTermType_code = SubjExpr.substring(0,2); // code is two chars: the first (CAPITAL) letter is Term type U/B  
		                                                              // and the second one (NUMBER) is the map expression type

		String common_subj = l_CSR.CSR_subj;
		String iUriExpr = null;
		
		int sMapExprType = 0;

		StringBuffer notNullColCondExpr = new StringBuffer("");
		Set<String> notNullCond_colSet = new HashSet<String>();
		
		List<String> CSR_sFT_Alias_Exprlist = new ArrayList<String> ();
		List<String> CSR_sFT_Alias_ValList  = new ArrayList<String> ();

		boolean common_subj_is_constant = (l_CSR.CSR_is_subj_const);

		int RRrowFlags = 0;	
		if (RRrowFlags_for_Tmap.containsKey(Smap)) {
			Object value = RRrowFlags_for_Tmap.get(Smap);
			RRrowFlags = (Integer) value;
		}
		log("RRrowFlags="+RRrowFlags);

		// passed to store_noVa_related_Info for every subject map kind
		int storeFlag = 1;

		try {
			log("sExprTypeAndTermType_code="+sExprTypeAndTermType_code);
			log("[MCSR handling]    UArowNum: "+UArowNum);
			log("[MCSR handling] common_subj: "+common_subj);
			log("[MCSR handling]        Smap: "+Smap);

			if(sExprTypeAndTermType_code.equals("U"+RRTabRowInfo.MapExprType_TEMPLATE)) {
				// Input:
				//    sExpr: example.com/ename={ename}/company={company}/source_id={source_id}
				// ====================================
				// Output:
				//   iUriExpr: '<'||<SQL expression of the template>||'>'
				String sExpr = SubjExpr.substring(3,SubjExpr.length()-1);
				String cExpr = sqlTempl2sqlExpr(sExpr,"<http://www.w3.org/ns/r2rml#IRI>",Alias+".",notNullColCondExpr,CSR_sFT_Alias_Exprlist,CSR_sFT_Alias_ValList,RRrowInfo.sColTypeList, notNullCond_colSet, ctx);
				iUriExpr = "'<'||"+cExpr+"||'>'"; // added "<" and ">" for common_subj
				sMapExprType = RRTabRowInfo.MapExprType_TEMPLATE;
				log("notNullColCondExpr: "+notNullColCondExpr);
				log("notNullCond_colSet: "+notNullCond_colSet);

				if( ! common_subj_is_constant ) {
					// A missing index entry unboxes null, and the catch below turns that into an
					// RDFException.
					int table_idx = sTFT_idx_for_Tmap.get(Smap);
					store_noVa_related_Info(table_idx, Smap, CSR_sFT_Alias_Exprlist, CSR_sFT_Alias_ValList, common_subj, "subject:0", l_CSR.getCSRAlias(), null, UArowNum, 0, storeFlag, nvo_i, UArowNatSelInfo);
				}

			} else if(sExprTypeAndTermType_code.equals("U"+RRTabRowInfo.MapExprType_CONSTANT)) {
				// Input:
				//    sExpr: <http://example.com/....>
				// ====================================
				// Output:
				//    iUriExpr: the constant quoted as an SQL string
				String sExpr = SubjExpr.substring(2, SubjExpr.length());
				// The value list gets the bare IRI, while iUriExpr keeps the angle brackets.
				CSR_sFT_Alias_ValList.add(sExpr.substring(1,sExpr.length()-1)); // Strip the starting "<" and trailing ">"
				iUriExpr = "'"+sExpr+"'"; // sExpr is already in the form of "<.....>"
				sMapExprType = RRTabRowInfo.MapExprType_CONSTANT;

				if( ! common_subj_is_constant ) {
					int table_idx = sTFT_idx_for_Tmap.get(Smap);
					store_noVa_related_Info(table_idx, Smap, null, null, common_subj, "subject:0", l_CSR.getCSRAlias(), null, UArowNum, 0, storeFlag, nvo_i, UArowNatSelInfo);
				}
			} else if(sExprTypeAndTermType_code.equals("U"+RRTabRowInfo.MapExprType_COLUMN)) {
				// Input:
				//   SubjExpr: column name, optionally with a base prefix
				// ====================================
				// Output:
				//   iUriExpr: sdo_rdf.criri('sbase_prefix', Alias.column) or sdo_rdf.criri(NULL, Alias.column)
				String iUriExpr_start;
				// Start and end are both chosen by bit 0x200 so the escape wrapper's parentheses
				// always balance.
				if( (ctx.R2RFlags & 0x200L) > 0L) {
					iUriExpr_start = "";
				} else {
					iUriExpr_start = "sem_apis.escape_rdf_value(";
				}

				String iUriExpr_end;
				if( (ctx.R2RFlags & 0x200L) > 0L) {
					iUriExpr_end = "";
				} else if( (ctx.R2RFlags & 0x20000L) > 0L) {
					iUriExpr_end = ", options=>' ESC_SBYTE_OPT=F ')";
					// With noTC the trailing "')" is cut and " NO_TC=T')" appended, giving ",
					// options=>' ESC_SBYTE_OPT=F  NO_TC=T')".
					if (ctx.noTC) iUriExpr_end = iUriExpr_end.substring(0,iUriExpr_end.length()-2) + " NO_TC=T')";
				} else {
					iUriExpr_end = ")";
				}
				
				
				String colName = SubjExpr.substring(2, SubjExpr.length());
				String sbase_prefix = get_base_prefix_from_RR_table(colName);
				if(sbase_prefix != null) {
					String sbase_prefix_col_val = get_col_name_from_RR_table(colName);
					// Single quotes are doubled so the prefix stays a valid SQL literal.
					iUriExpr = "sdo_rdf.criri('" + sbase_prefix.replace("'", "''") + "'," +
							iUriExpr_start + Alias+"."+sbase_prefix_col_val+iUriExpr_end+ criri_network_storage_form_arg + ")";
					// Expression and value lists are kept parallel; a column without a prefix
					// pairs with an empty value.
					CSR_sFT_Alias_Exprlist.add(sbase_prefix_col_val);
					CSR_sFT_Alias_ValList.add(sbase_prefix);
				} else {
					iUriExpr = "sdo_rdf.criri(NULL," +
							iUriExpr_start + Alias+"."+colName+iUriExpr_end+ criri_network_storage_form_arg + ")";
					CSR_sFT_Alias_Exprlist.add(colName);
					CSR_sFT_Alias_ValList.add("");
				}
				sMapExprType = RRTabRowInfo.MapExprType_COLUMN;

				if( ! common_subj_is_constant ) {
					int table_idx = sTFT_idx_for_Tmap.get(Smap);
					store_noVa_related_Info(table_idx, Smap, CSR_sFT_Alias_Exprlist, CSR_sFT_Alias_ValList, common_subj, "subject:0", l_CSR.getCSRAlias(), null, UArowNum, 0, storeFlag, nvo_i, UArowNatSelInfo);
				}

			} else if(sExprTypeAndTermType_code.equals("B"+RRTabRowInfo.MapExprType_TEMPLATE)) {
				// Input:
				//    sExpr: example.com/ename={ename}/company={company}/source_id={source_id}
				// ====================================
				// Output:
				//   iUriExpr: '_:' || sdo_rdf.cbnod(<SQL expression of the template>)
				String sExpr = SubjExpr.substring(3,SubjExpr.length()-1);

				String cExpr = sqlTempl2sqlExpr(sExpr,"<http://www.w3.org/ns/r2rml#BlankNode>",Alias+".",notNullColCondExpr,CSR_sFT_Alias_Exprlist,CSR_sFT_Alias_ValList,null, notNullCond_colSet, ctx);
				// Bit 1 of the row flags picks the hash form; with no flags entry the value stays
				// 0 and cbnod is used.
				if( (RRrowFlags&1)==1 ) {
					// create a 16-hexdigit string from the sys_op_combined_hash() function (base16)
					// NOTE: This might end up with the same blank-node for different input combination!!
					iUriExpr = "'_:' "+ "|| 'BlankNode' "+ "|| to_char(sys_op_combined_hash("+cExpr+"), 'FMXXXXXXXXXXXXXXXX', "+ "'NLS_Numeric_Characters=''.,''')";

					// the notNullColCondExpr for BN not needed due to the use of sys_op_combined_hash() function
					log("notNullColCondExpr for null-col check in subject is being cleared: "+notNullColCondExpr+" notNullCond_colSet: "+notNullCond_colSet);
					// With hashing, the not-null column conditions are dropped entirely for this
					// subject.
					notNullColCondExpr.setLength(0);
					notNullCond_colSet.clear();

				} else {
					iUriExpr = "'_:' || sdo_rdf.cbnod("+cExpr+")";
				}
				sMapExprType = RRTabRowInfo.MapExprType_TEMPLATE;

				if( ! common_subj_is_constant ) {
					int table_idx = sTFT_idx_for_Tmap.get(Smap);
					store_noVa_related_Info(table_idx, Smap, CSR_sFT_Alias_Exprlist, CSR_sFT_Alias_ValList, common_subj, "subject:0", l_CSR.getCSRAlias(), null, UArowNum, 0, storeFlag, nvo_i, UArowNatSelInfo);
				}

			} else if(sExprTypeAndTermType_code.equals("B"+RRTabRowInfo.MapExprType_CONSTANT)) {
				// Input:
				//    sExpr: _:aBlankNode
				// ====================================
				// Output:
				//    iUriExpr: the constant quoted as an SQL string
				String sExpr = SubjExpr.substring(2, SubjExpr.length());
				CSR_sFT_Alias_ValList.add(sExpr);
				iUriExpr = "'"+sExpr+"'";
				sMapExprType = RRTabRowInfo.MapExprType_CONSTANT;

				if( ! common_subj_is_constant ) {
					int table_idx = sTFT_idx_for_Tmap.get(Smap);
					store_noVa_related_Info(table_idx, Smap, null, null, common_subj, "subject:0", l_CSR.getCSRAlias(), null, UArowNum, 0, storeFlag, nvo_i, UArowNatSelInfo);
				}

			} else if(sExprTypeAndTermType_code.equals("B"+RRTabRowInfo.MapExprType_COLUMN)) {
				// Input:
				//   SubjExpr: ename
				// ======================
				// Output:
				//   iUriExpr: '_:' || sdo_rdf.cbnod(Alias.ename)
				String colName = SubjExpr.substring(2, SubjExpr.length());
				iUriExpr = "'_:' || sdo_rdf.cbnod("+Alias+"."+colName+")";
				sMapExprType = RRTabRowInfo.MapExprType_COLUMN;

				CSR_sFT_Alias_Exprlist.add(colName);
				CSR_sFT_Alias_ValList.add("");
				if( ! common_subj_is_constant ) {
					int table_idx = sTFT_idx_for_Tmap.get(Smap);
					store_noVa_related_Info(table_idx, Smap, CSR_sFT_Alias_Exprlist, CSR_sFT_Alias_ValList, common_subj, "subject:0", l_CSR.getCSRAlias(), null, UArowNum, 0, storeFlag, nvo_i, UArowNatSelInfo);
				}
			}
		} catch( Exception e ) {
			e.printStackTrace();
			throw new RDFException("Error generating SQL for Tmap: "+Smap);
		}

		log("compute_sExpr_and_sCond: iUriExpr: "+iUriExpr);
		String condExpr = "";
		if(common_subj_is_constant) {
			// A constant subject is matched by comparing its quoted text, with quotes doubled, to
			// the generated expression.
			condExpr = "'"+common_subj.replace("'", "''")+"'"+"="+iUriExpr;

			String sFT0 = SubjExpr.substring(2, SubjExpr.length());
			String sbase_prefix = get_base_prefix_from_RR_table(sFT0);
			String commonExceptionMsg = "SubjExpr="+SubjExpr+" sExpr="+sFT0+" sbase_prefix="+sbase_prefix;
			log(commonExceptionMsg);
			// A column-valued IRI with a base prefix keeps the plain equality and skips the
			// optimized condition.
			if( (sbase_prefix != null) && sExprTypeAndTermType_code.equals("U"+RRTabRowInfo.MapExprType_COLUMN) ) {
				log("[common_subj is constant] sCondExpr: "+condExpr+" SKIPPED optimized_sCondExpr attempt because: non-null sbase_prefix= "+sbase_prefix+" and column-valued subjectMap");
			} else {
				// A null result means no optimized form, so the equality built above is kept.
				String optimized_sCondExpr = find_optimized_CondExpr(common_subj, CSR_sFT_Alias_Exprlist, CSR_sFT_Alias_ValList, Alias, Smap, null);
				log("[common_subj is constant] sCondExpr: "+condExpr+" optimized_sCondExpr: "+optimized_sCondExpr);
				if(optimized_sCondExpr!=null) condExpr = optimized_sCondExpr;
			}
		}

		log("[STARTING] commonSubj-var Filter Condition");

		String condExpr_commonSubj_filter_delta = "";
		// For a variable subject condExpr starts empty, so the result is built only from filter
		// and not-null fragments.
		if(! common_subj_is_constant) {
			log("variable in common subject-position: generating condition (if any) based on FILTER: "+common_subj);

			log("toSQL: RelExprFilterList_for_BGP=> "+RelExprFilterList_for_BGP.toString());
			log("=>");
			for ( RelExpr f : RelExprFilterList_for_BGP ) {
				log(f.toString());
				// Filters with flags equal to 2 never contribute to the subject condition.
				if( f.RelExprFlags == 2L ) {
					log("skipping GEOMETRY filter");
					continue;
				} 
				// commonSubj is a var atom on one side and the other side is not a var atom
				if( f.L_atom.type == 0 && f.L_atom.name.equals(common_subj) && f.R_atom.type != 0
						|| f.R_atom.type == 0 && f.R_atom.name.equals(common_subj) && f.L_atom.type != 0 ) {
					// Fragments are joined by plain concatenation; no separator is added here.
					condExpr_commonSubj_filter_delta = condExpr_commonSubj_filter_delta + genFilterCond_new(f, RRrowInfo, 0, iUriExpr, Alias);
					log("condExpr_commonSubj_filter_delta: "+condExpr_commonSubj_filter_delta);
				}
			}
		}
		log("condExpr_commonSubj_filter_delta[AFTER]: "+condExpr_commonSubj_filter_delta);
		condExpr = condExpr + condExpr_commonSubj_filter_delta;
		log("[common_subj: added condExpr_commonSubj_filter_delta] sCondExpr: "+condExpr);

		if(notNullColCondExpr.length()>0) {
			condExpr = condExpr + notNullColCondExpr.toString();
			log("[common_subj: added notNullColCondExpr] sCondExpr: "+condExpr);
		}

		ACRinfo new_sACRinfo = new ACRinfo(iUriExpr, condExpr, CSR_sFT_Alias_Exprlist);
		log("Putting the new_sACRinfo in to the map of expressions Alias+Component+RRrowid -> new_sACRinfo: ");
		log("   "+Alias+"+subject+"+RRrowid+" -> "+new_sACRinfo);
		// The same key may be filled more than once, but only with an equal ACRinfo; a differing
		// one is an error.
		ACRinfo prev_sACRinfo = mcsr.putACRinfo_for_AliasComponentRRrowid(Alias, "subject", RRrowid, new_sACRinfo);
		if(prev_sACRinfo!=null && ! prev_sACRinfo.isEqual(new_sACRinfo) ) {
			throw new RDFException("Two different subject ACRinfo happened for the same Alias+Component+RRrowid\n"+
                  "    Alias    : "+Alias+"\n"+
                  "Component    : subject\n"+
                  "  RRrowid    : "+RRrowid+'\n'+
                  "----------------------------------------\n"+
                  " new_sACRinfo: "+new_sACRinfo.toString()+'\n'+
                  "prev_sACRinfo: "+prev_sACRinfo.toString()
                  );
		}

		return condExpr;
	}
}
