package oracle.spatial.rdf.server;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelationalBGP implements SPARQLBGP {
	/**
	 * SRID used for an SDO_GEOMETRY column whose mapping metadata carries none.
	 */
	public static final Long DEFAULT_GEOMETRY_SRID = Long.parseLong("8307");


	private SQLGenContext ctx = null;

	// SDO Geometry: keep track of additional metadata from var
	// dim is the array constructor
	private Map<String, Set<Long>> Geometry_VarSRID;
	private Map<String, String> Geometry_VarDimension;
	// store the SRID and Dimension array associated to a column expression
	private HashMap<String, LtcTabRowInfo> LtcRowInfo_for_Tmap_plus_Col;

	private List<String> TFTglobalList;
	private ArrayList<TFTinfo> TFTinfoGlobalList;
	private HashMap<String, RRTabRowInfo> RRrowInfo_for_MatchingRow;


	/**
	 * Finds metadata associated to the original row (corresponding to the core
	 * relational query for SPARQL BGP translation) that can be used to
	 * match the specified component (rdf:subject, rdf:predicate,
	 * rdf:object or inferred::graph) with the corresponding component for rows
	 * in the lower part of the reified UNION ARRAY.
	 * resultInfo receives the template string, the term type and the datatype.
	 */
	private Integer getComponentInfo_from_RRrow(String rrComponent, RRTabRowInfo rrTabRowInfo, String[] resultInfo) {
		// If no branch matches, the caller gets an empty template and expression type 0.
		String templStr = "";
		int exprType = 0;
		String termType = null;
		String datatype = null;

		if( (rrComponent.equals("subject")) && (rrTabRowInfo.sExpr != null) ) {
			templStr = rrTabRowInfo.sExpr;
			exprType =  rrTabRowInfo.sExprType;
			termType = rrTabRowInfo.sTermType;
		}
		else if( (rrComponent.equals("predicate")) && (rrTabRowInfo.pExpr != null) ) {
			templStr = rrTabRowInfo.pExpr;
			exprType =  rrTabRowInfo.pExprType;
			termType = "<http://www.w3.org/ns/r2rml#IRI>";
		}
		else if( (rrComponent.equals("object")) && (rrTabRowInfo.oExpr != null) ) {
			templStr = rrTabRowInfo.oExpr;
			exprType =  rrTabRowInfo.oExprType;
			termType = rrTabRowInfo.oTermType;
			if (termType == null) {
				termType = "<http://www.w3.org/ns/r2rml#IRI>";
			}
			datatype = rrTabRowInfo.oDataType;
		}
		else if( (rrComponent.equals("object")) && (rrTabRowInfo.psExpr != null) ) {
			templStr = rrTabRowInfo.psExpr;
			exprType =  rrTabRowInfo.psExprType;
			termType = rrTabRowInfo.psTermType; 
		}
		else if( (rrComponent.equals("graph")) && (rrTabRowInfo.pogExpr != null) ) {
			templStr = rrTabRowInfo.pogExpr;
			exprType =  rrTabRowInfo.pogExprType;
			termType = "<http://www.w3.org/ns/r2rml#IRI>"; 
		}
		resultInfo[0] = templStr;
		resultInfo[1] = termType;
		// A Literal with no datatype is reported as xsd:string.
		if(termType.equals("<http://www.w3.org/ns/r2rml#Literal>") && datatype == null) {
			datatype = "http://www.w3.org/2001/XMLSchema#string";
		}
		resultInfo[2] = datatype;
		return exprType;
	}

	private String isVarOccMatchable_in_UArow(String var, String pos_in_tp, int po_idx, int rowNum, String currRRrowid, String fullOccInfo, String RRrL) throws RDFException, SQLException {
		boolean isMatchable = true;

		log("entered: isVarOccMatchable_in_UArow: var=" + var + " pos_in_tp=" + pos_in_tp + " currRRrowid=" + currRRrowid +
			" fullOccInfo=" + fullOccInfo + " UA rowNum=" + rowNum + " po_idx=" + po_idx + " RRrL=" + RRrL);

		// Drop the first character of RRrL and split the rest at ':', so ":a:b" gives [a, b];
		// ridList is indexed by the po_idx of an occurrence.
		String[] ridArray = RRrL.substring(1,RRrL.length()).split(":");
		List<String> ridList = new ArrayList<String>(Arrays.asList(ridArray));
		log(ridList.toString());

		// currRRrowid info (constant)
		RRTabRowInfo currRRrowInfo = RRrowInfo_for_MatchingRow.get(currRRrowid);

		// Slots are template string, term type and datatype, filled by
		// getComponentInfo_from_RRrow.
		String[] currRRcomponentInfo = new String[3];
		Integer currExprType = getComponentInfo_from_RRrow(pos_in_tp, currRRrowInfo, currRRcomponentInfo);
		String currTemplStr = currRRcomponentInfo[0];
		String currTermType = currRRcomponentInfo[1];
		String currDatatype = currRRcomponentInfo[2];
		String currTYPEFAMILY = null;
		if(currDatatype != null) {
			currTYPEFAMILY = TYPE_FAMILY(currDatatype.substring(1, currDatatype.length()-1));
		}

		// when it is a column-valued mapping, check if it has base_prefix
		String currBasePrefix = null;
		String currColName = null;
		if(currExprType == RRTabRowInfo.MapExprType_COLUMN) {
			currBasePrefix = get_base_prefix_from_RR_table(currTemplStr);
			currColName = get_col_name_from_RR_table(currTemplStr);
			if(currBasePrefix == null) { 
				// currently handled matchable cases :
				// * same type column
				// same datatype String/Literal
				// NEED TO ADD:
				// compatible datatype for Number types (decimal - integer)
				// snapRight/Equal
				// when it has base_prefix ? then use BGPUtil methods
				log("... MATCHABLE (b/c it is column-valued mapping and no base prefix): returned: EMPTY-STRING");
				// A column-valued mapping without a base prefix is reported matchable at once,
				// without comparing it with any other occurrence.
				return "";
			}
		}
		log("\ncurrExprType: " + currExprType );
		log("\ncurrTemplate: " + currTemplStr );
		log("\ncurrTermType: " + currTermType );
		log("\ncurrDatatype: " + currDatatype + " [" + currTYPEFAMILY + "]");

		// fullOccInfo holds "+pos:idx" entries, one per occurrence
		int nn = fullOccInfo.length() - fullOccInfo.replace("+","").length();
		int k1 =0;
		for(int jj=0;jj<nn;jj++) {
			int k0 = k1;
			int m0=fullOccInfo.indexOf(':', k0);
			// Appending "+" lets the last entry end at the string length; in the example above,
			// the second entry has k0=10, m0=18 and k1=20.
			k1=(fullOccInfo+"+").indexOf('+', m0);
			String occ_pos_in_tp = fullOccInfo.substring(k0+1,m0);
			int occ_po_idx = Integer.parseInt(fullOccInfo.substring(m0+1,k1));
			log("occ_pos_in_tp="+occ_pos_in_tp+" occ_po_idx="+occ_po_idx);

			// At the same po_idx, skip the occurrence itself, skip predicate and object
			// occurrences when the current one is graph, and skip object occurrences when the
			// current one is predicate; the log calls these skipped entries yet-to-be-processed.
			if( (po_idx>occ_po_idx) || ((po_idx==occ_po_idx)&&!((pos_in_tp.equals(occ_pos_in_tp)||(pos_in_tp.equals("graph")&&(occ_pos_in_tp.equals("predicate")||occ_pos_in_tp.equals("object")))||((pos_in_tp.equals("predicate"))&&(occ_pos_in_tp.equals("object"))))))) {
			String occRRrowid = ridList.get(occ_po_idx);

			log("compare currRRrowid=" + currRRrowid + " with occRRrowid=" + occRRrowid);

			RRTabRowInfo occRRrowInfo = RRrowInfo_for_MatchingRow.get(occRRrowid);
			String[] occRRcomponentInfo = new String[3];
			Integer occExprType = getComponentInfo_from_RRrow(occ_pos_in_tp, occRRrowInfo, occRRcomponentInfo);
			String occTemplStr = occRRcomponentInfo[0];
			String occTermType = occRRcomponentInfo[1];
			String occDatatype = occRRcomponentInfo[2];
			log("\noccExprType: " + occExprType );
			log("\noccTemplate: " + occTemplStr );
			log("\noccTermType: " + occTermType );
			log("\noccDatatype: " + occDatatype );

			String occBasePrefix = null;
			String occColName = null;
			if(occExprType == RRTabRowInfo.MapExprType_COLUMN) {
				occBasePrefix = get_base_prefix_from_RR_table(occTemplStr);
				occColName = get_col_name_from_RR_table(occTemplStr);
				if(occBasePrefix == null) {
					log("... MATCHABLE (b/c it is column-valued mapping): continue");
					// An earlier occurrence that is column-valued without a base prefix is treated
					// as matchable and never compared.
					continue;
				}
			}

			// Term types must be equal. Literals with different datatypes still match when both
			// have the same type family and that family is not "OTHER".
			if(!occTermType.equals(currTermType)) {
				isMatchable = false;
			}
			else if(currTermType.equals("<http://www.w3.org/ns/r2rml#Literal>") && !currDatatype.equals(occDatatype)) {
				String occTYPEFAMILY = TYPE_FAMILY(occDatatype.substring(1, occDatatype.length()-1));
				if( occTYPEFAMILY.equals(currTYPEFAMILY)&&!occTYPEFAMILY.equals("OTHER")) {
					// same datatype family for Literals => matchable
					// do nothing - no op - just be here to say
					// that matchable condition is satisfied			
				}
				else {
					isMatchable = false;
				}
			}
			else if( (currBasePrefix == null) && (occBasePrefix == null) ) {
				isMatchable = matchableSqlTemplatePair(currTemplStr, occTemplStr, ctx);
			}
			// Stop at the first occurrence that cannot match.
			if(!isMatchable) break;
			}
			else {
			    log("skip checking with itself or with yet-to-be-processed occ: +"+ occ_pos_in_tp + ":" + occ_po_idx);
			}
		}
		log("isVarOccMatchable_in_UArow: ... DONE");

		// " AND 1=0 " makes this UNION ARRAY row return no rows; the empty string adds no
		// condition.
		if(isMatchable == false) {
			// returned condition will cause 0 rows when this
			// variable (appearing in TP< pos, idx > appears
			// in other UNION ARRAY row
			String anErrorExprStr = " AND 1=0 ";
			log("... NOT-MATCHABLE: returned: " + anErrorExprStr);
			return anErrorExprStr;
		}
		else {
			// returned condition expression indicates that matching types
			// were found with other occurenes in UNION ARRAY row
			String anErrorExprStr = "";
			log("... MATCHABLE: returned: EMPTY-STRING");
			return anErrorExprStr;
		}
	} // isVarOccMatchable_in_UArow


	// returns the condition that ties the current occurrence of var in a
	// UNION ARRAY row to its first occurrence (" AND 1=0 " when they can
	// never match); empty when nothing has to be added
	private String multiOccurrenceOfVar(String var, String currOcc_pos_in_tp, int currOcc_po_idx,
			int rowNum,
			String currExpr, 
			HashMap<String,String> varFirsOccInUArow,
			List< List<String> > sqlSeqList,
			List< List<String> > rrSeqList,
			String outerUAAlias,
			List<String> UAcolumnList,
			NatVarOpt_Info natVarOpt_Info,
			List<String> natVarList,
			String TFTalias_tmp) throws RDFException, SQLException{

		log("multiOcc: starting ... UnionArray rowNum=" + rowNum);

		String condExpr_delta = "";
		String firstOccString = varFirsOccInUArow.get(var);
		String currOcc = currOcc_pos_in_tp + ":"+ currOcc_po_idx;

		String firstOcc_pos_in_tp = firstOccString.substring(0,firstOccString.indexOf(':'));
		int firstOcc_po_idx = Integer.parseInt(firstOccString.substring(firstOccString.indexOf(':')+1,firstOccString.length()));

		String optimizedCondExpr_delta = null;

		// The first occurrence of var adds no condition; later ones are tied back to it.
		if(! currOcc.equals(firstOccString)) {
			// check whether currExpr is the same as the first column expression
			log("multi-occurrence of var (now in " + currOcc_pos_in_tp + ":" + currOcc_po_idx + " pos): " + var + " : FirstOccPos=" + firstOccString);

			String origExpr = getExprFromArrays(firstOccString, rowNum, outerUAAlias, sqlSeqList, rrSeqList, UAcolumnList, null);

			// Identical expressions need no equality condition.
			if(origExpr.equals(currExpr)) { 
				log("-> origExpr=" + origExpr + " : currExpr= IDENTICAL");
			}
			else {
				String optNatVar_condExpr = null;
				HashSet< String > occInfoSet = natVarOpt_Info.get_occInfoSet_inUArow(var, new Integer(rowNum));
				log("-> origExpr=" + origExpr + " : currExpr= NOT-IDENTICAL" + "\noccInfoSet : " + occInfoSet);

				// split the row key at ':' and keep all parts but the first
				String tmp_rowid_key = natVarList.get(rowNum);
				String anotherOccRRrid = "";
				List<String> UArowAllRidList = new ArrayList<String>();
				int firstColonPos = -1;
				boolean goOn = true;
				boolean firstTime = true;
				while(goOn) {
					goOn = false;
					firstColonPos = tmp_rowid_key.indexOf(':');
					if(firstColonPos>=0) {
						String c = tmp_rowid_key.substring(0,firstColonPos);
						tmp_rowid_key = tmp_rowid_key.substring(firstColonPos+1, tmp_rowid_key.length());
						if(!firstTime) UArowAllRidList.add(c);
						goOn = true;
					}
					firstTime = false;
				}
				if(tmp_rowid_key.length()>0) {
					UArowAllRidList.add(tmp_rowid_key);
				}

				RRTabRowInfo firstOccRRrowInfo = RRrowInfo_for_MatchingRow.get(UArowAllRidList.get(firstOcc_po_idx));
				RRTabRowInfo currOccRRrowInfo = RRrowInfo_for_MatchingRow.get(UArowAllRidList.get(currOcc_po_idx));


				String firstOcc_currExpr = "";
				Integer firstOcc_exprType = null;
				if( (firstOcc_pos_in_tp.equals("subject")) && (firstOccRRrowInfo.sExpr != null) ) {
					firstOcc_currExpr = firstOccRRrowInfo.sExpr;
					firstOcc_exprType = (Integer) firstOccRRrowInfo.sExprType;
				}
				else if( (firstOcc_pos_in_tp.equals("predicate")) && (firstOccRRrowInfo.pExpr != null) ) {
					firstOcc_currExpr = firstOccRRrowInfo.pExpr;
					firstOcc_exprType = firstOccRRrowInfo.pExprType;
				}
				else if( (firstOcc_pos_in_tp.equals("object")) && (firstOccRRrowInfo.oExpr != null) ) {
					firstOcc_currExpr = firstOccRRrowInfo.oExpr;
					firstOcc_exprType = firstOccRRrowInfo.oExprType;
				}
				else if( (firstOcc_pos_in_tp.equals("object")) && (firstOccRRrowInfo.psExpr != null) ) {
					firstOcc_currExpr = firstOccRRrowInfo.psExpr;
					firstOcc_exprType = firstOccRRrowInfo.psExprType;
				}
				else if( (firstOcc_pos_in_tp.equals("graph")) && (firstOccRRrowInfo.pogExpr != null) ) {
					firstOcc_currExpr = firstOccRRrowInfo.pogExpr;
					firstOcc_exprType = firstOccRRrowInfo.pogExprType;
				}

				String curr_currExpr = "";
				Integer curr_exprType = null;
				if( (currOcc_pos_in_tp.equals("subject")) && (currOccRRrowInfo.sExpr != null) ) {
					curr_currExpr = currOccRRrowInfo.sExpr;
					curr_exprType = (Integer) currOccRRrowInfo.sExprType;
				}
				else if( (currOcc_pos_in_tp.equals("predicate")) && (currOccRRrowInfo.pExpr != null) ) {
					curr_currExpr = currOccRRrowInfo.pExpr;
					curr_exprType = currOccRRrowInfo.pExprType;
				}
				else if( (currOcc_pos_in_tp.equals("object")) && (currOccRRrowInfo.oExpr != null) ) {
					curr_currExpr = currOccRRrowInfo.oExpr;
					curr_exprType = currOccRRrowInfo.oExprType;
				}
				else if( (currOcc_pos_in_tp.equals("object")) && (currOccRRrowInfo.psExpr != null) ) {
					curr_currExpr = currOccRRrowInfo.psExpr;
					curr_exprType = currOccRRrowInfo.psExprType;
				}
				else if( (currOcc_pos_in_tp.equals("graph")) && (currOccRRrowInfo.pogExpr != null) ) {
					curr_currExpr = currOccRRrowInfo.pogExpr;
					curr_exprType = currOccRRrowInfo.pogExprType;
				}

				// With other than exactly one recorded occurrence, compare column by column
				// through TFTalias_tmp. The loop assumes curr_cList has at least as many columns
				// as firstOcc_cList.
				if( (occInfoSet != null) && (occInfoSet.size() != 1) ) {

					// get fully qualified column names for origExpr and for current expr
					// for the shared variable
					StringBuffer firstOcc_sb = new StringBuffer("");
					StringBuffer curr_sb = new StringBuffer("");
					List<String> firstOcc_cList = new ArrayList<String>();
					ArrayList firstOcc_oList = new ArrayList();
					List<String> curr_cList = new ArrayList<String>();
					ArrayList curr_oList = new ArrayList();

					String firstOccTmplStr = firstOcc_currExpr.substring(1, firstOcc_currExpr.length()-1);
					String currTmplStr = curr_currExpr.substring(1, curr_currExpr.length()-1);
					//assume that the variable expr is in <> as for the IRI template string
					String anErrorMsg = sqlTempl2sqlExpr(firstOccTmplStr, "<http://www.w3.org/ns/r2rml#IRI>", TFTalias_tmp + "." , firstOcc_sb, firstOcc_cList, firstOcc_oList, null, null, ctx);
					anErrorMsg = sqlTempl2sqlExpr(currTmplStr, "<http://www.w3.org/ns/r2rml#IRI>", TFTalias_tmp + "." , curr_sb, curr_cList, curr_oList, null, null, ctx);

					optNatVar_condExpr = "";
					for(int ii=0; ii<firstOcc_cList.size(); ii++) {
						optNatVar_condExpr += " AND ";
						optNatVar_condExpr += TFTalias_tmp + "." + firstOcc_cList.get(ii);
						optNatVar_condExpr += " = ";
						optNatVar_condExpr += TFTalias_tmp + "." + curr_cList.get(ii);
					}
					log("OPTNATVARCOND="+optNatVar_condExpr);
				}
				// When the current occurrence's expression type is 2, the row can never match.
				Integer anErrorExprType = new Integer(2);
				if( curr_exprType.intValue() == anErrorExprType.intValue() && curr_exprType.intValue() == anErrorExprType.intValue() ) {
					optNatVar_condExpr =" AND 1=0 ";
					condExpr_delta = optNatVar_condExpr;
				}
				else if(optNatVar_condExpr == null) {
				condExpr_delta = " AND ";
				condExpr_delta += origExpr;
				condExpr_delta += "=";
				condExpr_delta += currExpr;
				}
				else {
				    condExpr_delta = optNatVar_condExpr;
				}
				// Built only for the log line below; the returned value is condExpr_delta.
				String condExpr_delta__orig = " AND ";
				condExpr_delta__orig += origExpr;
				condExpr_delta__orig += "=";
				condExpr_delta__orig += currExpr;

				log("-> origExpr=" + origExpr + " : currExpr=" + currExpr);
				log("-> condExpr_delta=" + condExpr_delta__orig + " : optimizedCondExpr_delta=" + condExpr_delta); 
			}
		} // if not first occurence

		log("multiOcc: ... DONE");

		return condExpr_delta;
	} // multiOccurrenceOfVar

	private void store_noVa_related_Info(int TFTidx, String Tmap, List<String> colList, List<String> tabNameSQList, String var, String occ_pos_in_tp, String csrAlias, String tabAlias_tmp, int UArowStartIdx, int aColumnPOpos, int rowBlock_size, NatVarOpt_Info natVarOpt_Info, UArowNatSelectInfo UArowNatSelectInfo_tmp) throws RDFException{
		log(" STARTING store_noVa_related_Info for TFTidx: " + TFTidx + " var: " + var + " TMap: " + Tmap + " CSRAlias: " + csrAlias);
		log("                                      UAstartPos: " + UArowStartIdx + " writePos: " + 
		    aColumnPOpos + " rowBlock_size: " + rowBlock_size);

		// add to natOptInfoObj for current natVar in UARow
		String exprCode = TFTglobalList.get(TFTidx).substring(0,2);
		Integer exprType = new Integer(-1);

		if(exprCode.substring(1,2).equals("1"))
			exprType = RRTabRowInfo.MapExprType_TEMPLATE;
		else if(exprCode.substring(1,2).equals("2"))
			exprType = RRTabRowInfo.MapExprType_CONSTANT;
		else if(exprCode.substring(1,2).equals("3"))
			exprType = RRTabRowInfo.MapExprType_COLUMN;
		else if(exprCode.substring(1,2).equals("0"))
			exprType = 0;
		else
			log("ERROR: ExprType is NOT correct. TERMTYPE_EXPRTYPE=" + exprCode);
		// Constant or type-0 expressions record zero columns.
		if(	(exprType.intValue() == RRTabRowInfo.MapExprType_CONSTANT.intValue()) ||
			(exprType.intValue() == 0)) {
		    natVarOpt_Info.set(var, TFTidx, occ_pos_in_tp, csrAlias, 0);
			         // info that is currently only interesting for NON-CONSTANT expressions
		}
		else {
		    natVarOpt_Info.set(var, TFTidx, occ_pos_in_tp, csrAlias, colList.size());
		}
		log("var=" + var + ": GOING to adding occInfo: occInfo=" + occ_pos_in_tp + " rowBlock_size=" + rowBlock_size );

		// add as many times as necessary to cover the UNION ARRAY rows
		// because the natOptInfoObj occInfoSet is a SET of SAME occ_pos_in_tp ;
		// => it accumulates only one occ_pos_in_tp for one blocck of UA rows
		for(int aUAidxShiftPos=0; aUAidxShiftPos<rowBlock_size; aUAidxShiftPos++) {				
			log("var=" + var + ": adding occInfo: occInfo=" + occ_pos_in_tp);
			// => stores occInfo for UA row UArowStartIdx+aColumnPOpos+aUAidxShiftPos
			natVarOpt_Info.set(var, new Integer(UArowStartIdx+aColumnPOpos+aUAidxShiftPos), TFTidx, occ_pos_in_tp);
		}

		if( (exprType.intValue() == RRTabRowInfo.MapExprType_CONSTANT.intValue()) ||
			(exprType.intValue() == 0)) {// constant|CONSTANT

		    // Constants still get an entry, with an empty column list, so var is present in
		    // UArowNatSelectInfo_tmp.
		    ArrayList colList_tmp = new ArrayList();
		    UArowNatSelectInfo_tmp.add_ColList_for_var(var,colList_tmp);
		    log("[store_noVa_related_Info] var=" + var + ": added to UArowNatSelectInfo_tmp: dummy_colList=" + colList_tmp);
		}
		else {
		// tabAlias_tmp, when given, takes precedence over csrAlias as the column qualifier.
		String tabAliasOrAlias_tmpName = csrAlias;
		if(tabAlias_tmp != null)
			tabAliasOrAlias_tmpName = tabAlias_tmp;

		List<String> colList_tmp = new ArrayList<String>();
		for(int ii=0; ii<colList.size(); ii++) {
			String colName = colList.get(ii);
			String colTabQname_tmp = tabAliasOrAlias_tmpName + "." + colName;
			// colTypeList is read in parallel with colList, by the same index.
			String aColTypeName = TFTinfoGlobalList.get(TFTidx).colTypeList.get(ii);

			// SDO Geometry: keep track of additional metadata from var
			// dim is the array constructor
			// - the SRID and GeoDimension are moved into into UA global info...
			// TODO: verify whether the code below makes sense when handling multiple columns associated to the same SDO_GEOMETRY var
			//       a rough attempt is made below to handle very simple 1..N relationships

			log("colName: " + colName);
			log("colType: " + aColTypeName);

			if("SDO_GEOMETRY".equals(aColTypeName)) {

				// retrieve local information
				// KEY = Tmap + '+' + actual column name (without quotes)
String ltcKey = Tmap + '+' + colName.replaceAll("\"","");

log("[store_noVa_related_Info]  SDO_GEOMETRY retrieving metadata for var "+var+" associated to the column name " + colName + " from LtcRowInfo_for_Tmap_plus_Col with key " + ltcKey );

// An entry must exist for every SDO_GEOMETRY column; the calls below use it without a null check.
LtcTabRowInfo LtcRowInfo = LtcRowInfo_for_Tmap_plus_Col.get(ltcKey);

log("[store_noVa_related_Info]  LtcRowInfo.toString(): " + LtcRowInfo.toString()   );
log("[store_noVa_related_Info]  LtcRowInfo.getDimArrayConstructor(): " + LtcRowInfo.getDimArrayConstructor() );

log("[store_noVa_related_Info] Starting multi-SRID handling for var " + var + " mapped to colName " + colName + " at the column expression level");
				Long col_srid = null;

			    // With no SRID recorded for the column, DEFAULT_GEOMETRY_SRID is used.
			    if(LtcRowInfo.getSRID() == null) { // the SRID is not inferred, use by default
			    	col_srid = DEFAULT_GEOMETRY_SRID ;
			    	log("[store_noVa_related_Info]   Using the SRID by default " + DEFAULT_GEOMETRY_SRID);
			    }
			    else {
			    	col_srid = Long.valueOf(LtcRowInfo.getSRID());
			    }
				log("[store_noVa_related_Info] [SRID] SDO_GEOMETRY SRID: "+ col_srid + " for column " + colName );

				Set<Long> col_srids = null;

				// One LinkedHashSet per var drops duplicate SRIDs and keeps them in first-seen
				// order across all columns of the var.
				if( !Geometry_VarSRID.containsKey(var) ) {
					col_srids = new LinkedHashSet<Long>();
					Geometry_VarSRID.put(var, col_srids);
				}
				else {
					col_srids = Geometry_VarSRID.get(var);
				}

				if( !col_srids.contains(col_srid) ) {
				// decomposed relational columns not contributing with any new SRID 
				// after an initial SRID has been added for the geometry variable
					log("[store_noVa_related_Info] [SRID] adding to Geometry_VarSRID: " + "obje var=" + var + " col_srid=" + col_srid );
					log("[store_noVa_related_Info] [SRID] BEFORE count SRIDs: " +  col_srids.size());
					log("[store_noVa_related_Info] [SRID] BEFORE SRIDs: " +  col_srids);

					col_srids.add(col_srid);

					log("[store_noVa_related_Info] [SRID] AFTER count SRIDs: " +  col_srids.size());
					log("[store_noVa_related_Info] [SRID] AFTER SRIDs: " +  col_srids);
					log("[store_noVa_related_Info] [SRID] Geometry_VarSRID: "+ Geometry_VarSRID);
					log("[store_noVa_related_Info] [SRID] NOTE: we may have to UNDO this addition to Geometry_VarSRID later if filter validation requires this type to be non-geometry");
				}

log("[store_noVa_related_Info] Finishing multi-SRID handling for var " + var + " mapped to colName " + colName + " at store_noVa_related_Info method");

				String geoDimensions = LtcRowInfo.getDimArrayConstructor("sdo_dim_array(sdo_dim_element('LONGITUDE','-180','180','10'),sdo_dim_element('LATITUDE','-90','90','10'))");

				log("[store_noVa_related_Info] retrieved geoDimesion for current mapping (MUST be single column for geometry vars): " + geoDimensions);

				// Keyed by csrAlias plus var, so a later geometry column for the same pair
				// overwrites the earlier dimension.
				Geometry_VarDimension.put(csrAlias + "." + var, geoDimensions);
			}
			colList_tmp.add(colTabQname_tmp);
		}
		UArowNatSelectInfo_tmp.add_ColList_for_var(var,colList_tmp);

		log("[store_noVa_related_Info] var=" + var + ": added to UArowNatSelectInfo_tmp: colList_tmp=" + colList_tmp);
		} // else

		log("[store_noVa_related_Info] EXIT");
	} // store_noVa_related_Info

} // RelationalBGP
