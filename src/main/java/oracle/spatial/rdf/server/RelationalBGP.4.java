package oracle.spatial.rdf.server;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelationalBGP implements SPARQLBGP {
	
	private SQLGenContext ctx = null;
	
	/**
	 * The result of get_optOutNatCond_ForVar. Both fields start as "".
	 */
	private class COptNatCondition
	{
		public String notOptChosenExpr = "";
		public String optNatCondition = "";

		public COptNatCondition() {
			
		}
		
		@Override
		public String toString() {
			String result = "";
			
			result = "notOptChosenExpr=" + notOptChosenExpr + "\n";		
			result = result + "   optNatCondition=" + optNatCondition + "\n";

			return result;
		}
	}	
	
	/**
	 * Within this class, a var is treated as a geometry variable exactly when it is a key here.
	 */
	private Map<String, Set<Long>> Geometry_VarSRID;
	private HashMap<String, RRTabRowInfo> RRrowInfo_for_MatchingRow; 
	private Map<String, String> DatatypeFam_for_var; 
	private List<String> TFTglobalList; 
	private ArrayList<TFTinfo> TFTinfoGlobalList;

	/**
	 * Join bookkeeping for one variable, keyed by TFTidx, CSRAlias and position.
	 */
	private class NatVarOpt_Structure 
	{		
		private String var;	
		private int TEMPLATE = RRTabRowInfo.MapExprType_TEMPLATE; 
		private int CONSTANT = RRTabRowInfo.MapExprType_CONSTANT;
		private int COLUMN = RRTabRowInfo.MapExprType_COLUMN;

	    // HashMap with key=CSRAlias and value= Set<TFTidx> indicates if a var occurs in a TFTidx for CSRAlias
		private HashMap<String, HashSet<Integer>> TFTidxSet_for_CSRAlias;
	    
	    // HashMap with key=TFTidx and value= HashMap< key=CSRAlias, value=natVarNo>
		private HashMap<Integer, HashMap<String, Integer>> natVarCountForAlias_for_TFTidx; 

	    // to support multiple occurrence vairables
		private HashMap<Integer, HashMap<Integer,HashSet<String>>> TFTidx_occInfoSet_pairs_for_pos;

		/**
		 * Collects the TFTidx keys that fail isValidForGeometryVar. The structure itself is left
		 * unchanged.
		 */
		public Set<Integer> getInvalidTFTsForGeometryVar() {
			Integer TFTidx;
			Set<Integer> TFTidxInvalidSet = new HashSet<Integer>() ;
			
			for (Iterator<Integer> it_TFTidx = natVarCountForAlias_for_TFTidx.keySet().iterator(); it_TFTidx.hasNext();) {
					TFTidx = it_TFTidx.next();
					if ( isValidForGeometryVar( TFTidx ) == false  )
					{
						TFTidxInvalidSet.add(TFTidx);
					}
				}
			return TFTidxInvalidSet;
		}
		
		/**
		 * For the processing of geometry annotations, all the invalid TFTidx should be deleted
		 * This method deletes the TFTidx from the NatVar_structure for the TFTidx invalid structures
		 */
		public void removeInvalidTFTsForGeometryVar() {
			 Integer TFTidx; 
			// The invalid set is collected first and removed afterwards, so that
			// natVarCountForAlias_for_TFTidx is not changed while its key set is being iterated.
			Set<Integer> TFTidxInvalidSet = getInvalidTFTsForGeometryVar();
			
			for (Iterator<Integer> it_TFTidx = TFTidxInvalidSet.iterator(); it_TFTidx.hasNext();) {
				TFTidx = it_TFTidx.next();
				// remove all the TFTidx references in the structure
				// HashMap<String, Set<Integer >> TFTidxSet_for_CSRAlias
				for (String CSRAlias : TFTidxSet_for_CSRAlias.keySet())	{
					Set<Integer> TFTidxSet4CSR = TFTidxSet_for_CSRAlias.get(CSRAlias);
					// The CSRAlias key stays even when its set becomes empty, so getCSRAlias and
					// TFTidxSet_for_CSRAlias.get still see it.
					TFTidxSet4CSR.remove(TFTidx);
				}
				// HashMap<Integer, HashMap<String, Integer>> natVarCountForAlias_for_TFTidx
				natVarCountForAlias_for_TFTidx.remove(TFTidx);
				for (int pos: TFTidx_occInfoSet_pairs_for_pos.keySet()) {
					HashMap<Integer, HashSet<String>> TFTidx_occInfoSet_pairs = TFTidx_occInfoSet_pairs_for_pos.get(pos);
					TFTidx_occInfoSet_pairs.remove(TFTidx);
				}
			}
		}		
		
		/**
		 * Uses the first TFTidx and the first alias count in HashMap order, so the result only
		 * holds when these counts agree. An empty map throws NoSuchElementException.
		 */
		public int getColCount() {
			int TFTidx; 

			TFTidx = natVarCountForAlias_for_TFTidx.keySet().iterator().next();

			log("getColCount: top keySet()="+natVarCountForAlias_for_TFTidx.keySet());
			log("getColCount: TFTidx="+TFTidx);
			log("getColCount: .get(TFTidx).values()="+natVarCountForAlias_for_TFTidx.get(TFTidx).values());

			// the colCount is taken as the same for all CSRAlias for a TFTidx 
			int colCount = natVarCountForAlias_for_TFTidx.get(TFTidx).values().iterator().next() ;
			return colCount;
		}
		
		/**
		 * this method will return the colCount of the given CSRAlias for an SDO_GEOMETRY TFTidx
		 * 
		 * @param forCSRAlias CSRAlias we are interested in.
		 * @return column count for the CSRAlias of an SDO_GEOMETRY, or -1 if no SDO_GEOMETRY TFTidx is found
		 */
		
		public int getColCount_for_SDO_GEOMETRY( String forCSRAlias ) {
		    // -1 marks "no geometry TFTidx found". If several entries match, the last one iterated
		    // wins.
		    int TFTidx = -1; 
			int colCount = -1;
			int TFTidxValue;

			for ( Integer ii_TFTidx : natVarCountForAlias_for_TFTidx.keySet()) {
				TFTidxValue = ii_TFTidx;
				// Column-mapped geometry entries of TFTglobalList start with "L", the COLUMN type
				// code and "SDO_GEOMETRY".
				if ( TFTglobalList.get(TFTidxValue).startsWith("L"+RRTabRowInfo.MapExprType_COLUMN+"SDO_GEOMETRY")) {
					// found an index for SDO_GEOMETRY
					TFTidx = TFTidxValue;
				}
			}
			
			if (TFTidx >= 0) {
				// Unboxing throws NullPointerException when forCSRAlias has no count for this
				// TFTidx.
				colCount = natVarCountForAlias_for_TFTidx.get(TFTidx).get(forCSRAlias);
			} else {	
				log("INTERNAL ERROR in getColCount_for_SDO_GEOMETRY: could not find an SDO_GEOMETRY TFTidx");
			}

			return colCount;
		}

		/**
		 * this method will return the first CSRAlias for the NatVar_Structure
		 * 
		 * @return the first CSRAlias of TFTidxSet_for_CSRAlias
		 */
		public String getCSRAlias () {
			// The first key in HashMap order; it throws NoSuchElementException when there are no
			// aliases.
			return TFTidxSet_for_CSRAlias.keySet().iterator().next();
		}
		
		/**
		 *
		 * @param pos position we are interested in.
		 * @return the TFTidx / occurrence info pairs for the position
		 */
		public HashMap<Integer,HashSet<String>> get_TFTidx_occInfoSet_pairs(int pos)
		{
			// Returns null for a position with no entry.
			return TFTidx_occInfoSet_pairs_for_pos.get(pos);
		}		
		
		/**
		 * 
		 * this method supports multiple occurrence variables in the TP 
		 * 
		 * It generates the join conditions for the occurrences of var in the UArow UArowAbsNum.
		 * If two of the TFTidx are not compatible " AND 1=0 " is returned.
		 * Otherwise the result holds the conditions between the occurrences of each TFTidx,
		 * followed by the conditions against the expression of the first occurrence.
		 * 
		 * var is a global variable
		 * Alias is the alias used to qualify the columns of the occurrences
		 * exprSuffix, exprList_orig, exprList_bck and posList_bck are used to get the expression of each occurrence
		 * occInfoRows: structure indicating the MRnos for UArowAbsNum 
		 */
		
		public String noVa_compose_multiOccVar_joinCond_for_UArow(String Alias, int UArowAbsNum, String exprSuffix, int UArowNo, 
																List<List<String>> exprList_orig, List<List<String>> exprList_bck, List<String> posList_bck, 
																List<String> occInfoRows, SQLGenContext ctx ) throws RDFException, SQLException  {
			log("==>ENTER: noVa_compose_multiOccVar_joinCond_for_UArow(): UArowAbsNum=" + UArowAbsNum);
			
			String OptExprCondition_ForOccUArow = "" ;
			String notOptExpr = "" ;
			String notOptChosenExpr = "" ;
			int   notOptExprType = TEMPLATE;
			boolean isGeometry = false;

	        String optChosenExpr = "" ;
			int optExprType = TEMPLATE;
			boolean first_exp = true;


			Map<Integer, Set<String>> TFTidx_occInfoSet_pairs = getOccPosSet_for_TFTidx(var, Alias, UArowAbsNum);

			// Null means this UArow has no occurrence info for var.
			if (TFTidx_occInfoSet_pairs == null ) {
				throw new RDFException("could not find any TFTidx_occInfoSet_pairs_for_pos entry for pos=" + UArowAbsNum +"\n" +
						"here is the keySet(): " + TFTidx_occInfoSet_pairs_for_pos.keySet());	
			}

			log("occPosSet_for_TFTidx [keySet().size()=" +  
				TFTidx_occInfoSet_pairs.keySet().size() + "]: " + TFTidx_occInfoSet_pairs );	
			
			/**
			 * We might have multiple TFTidx for a multiple occurrence. 
			 * A single TFTidx with datatype_family SDO_GEOMETRY marks a geometry var.
			 */
			if ( TFTidx_occInfoSet_pairs.keySet().size() == 1  ) {
				// see if the datatype_family is SDO_GEOMETRY 
				int TFTidx = TFTidx_occInfoSet_pairs.keySet().iterator().next();
				
				if ( "SDO_GEOMETRY".equals (  TFTinfoGlobalList.get(TFTidx).datatype_family ) ) {
					isGeometry = true;					
					log("multiOcc join cond for geometry var");
				}
			}
			
			// any pair of incompatible TFTidx makes the join condition false
			for (Integer pos : TFTidx_occInfoSet_pairs.keySet()) {
				
				for (Integer pos2 : TFTidx_occInfoSet_pairs.keySet())
				{
					if ( pos < pos2 ) {
						if ( isCompatibleTFTpair(pos, pos2) == false ) {
							return " AND 1=0 ";
						}
					}	
				}
			}
			
			
			
			// the OptExprCondition_ForOccUArow will be made up of "AND" EXPR1 = EXPR2 [ AND EXPR3 = EXPR4  [AND ...]] 
			for (Integer TFTidx : TFTidx_occInfoSet_pairs.keySet()) {

				// this outer loop is to support multiple TFTidx in the occurrences (e.g. SDO_GEOMETRY)
				log("-------------------------------------------------------");
				log("TFTidx="+TFTidx+" [TYFAM_TEMPL="+TFTglobalList.get(TFTidx)+"]");
				boolean first_occ = true;
				String OptExprCondition_ForTFTidx = "";
				optChosenExpr = "";
				optExprType = TEMPLATE;
				List<String> optChosenExprColumns = new ArrayList<String>();
					
				for (String occurrence : TFTidx_occInfoSet_pairs.get(TFTidx)) {
					// has to be done for each occurrence

					log("        ------------------------------------------------");	
					
					log("OCCINFO="+occurrence);
					// An occurrence has the form "position:occNo", e.g. "object:1" gives pos_in_tp
					// "object" and occNo 1. A string without ':' makes substring(0, -1) throw.
					String pos_in_tp = occurrence.substring(0, occurrence.indexOf(':') );
					int occNo = Integer.parseInt( occurrence.substring(occurrence.indexOf(':') + 1, occurrence.length() ) );
					// getExprFromArrays
					String Expr = getExprFromArrays(occurrence, UArowAbsNum, exprSuffix, exprList_orig, exprList_bck, posList_bck, null) ;
					log("EXPR="+Expr);
					
					// Each occInfoRows entry starts with ':' and lists matching-row keys separated
					// by ':', so ":r1:r2" becomes [r1, r2] and occNo 1 picks r2. occNo must be
					// below the number of keys.
					String occInfoROW = occInfoRows.get(UArowAbsNum);
					
					// eliminate the initial ":" and separate the rest by ":"
					String[] tempArr = occInfoROW.substring(1, occInfoROW.length()).split(":");
			
					List<String>  matchingRowVect = new ArrayList<String>(Arrays.asList(tempArr));
					log(matchingRowVect.toString());

					RRTabRowInfo RRrowInfo = RRrowInfo_for_MatchingRow.get(matchingRowVect.get(occNo));
					
					String templateStr = "";
					int    templateType = TEMPLATE;
					List<String> colTypeList = null;	
					String cur_yourAlias = Alias;
					
					log("pos_in_tp="+pos_in_tp+" RRrowInfo.psExpr="+RRrowInfo.psExpr);
					
					if ( pos_in_tp.equals("subject") && RRrowInfo.sExpr != null) {	
						templateStr = RRrowInfo.sExpr;
						templateType = RRrowInfo.sExprType;
						colTypeList = RRrowInfo.sColTypeList;
					} else if ( pos_in_tp.equals("predicate") && RRrowInfo.pExpr != null) {						
						templateStr = RRrowInfo.pExpr;
						templateType = RRrowInfo.pExprType;
						colTypeList = RRrowInfo.pColTypeList;
					} else if ( pos_in_tp.equals("object") && RRrowInfo.oExpr != null ) {												
						templateStr = RRrowInfo.oExpr;
						templateType = RRrowInfo.oExprType;
						colTypeList = RRrowInfo.oColTypeList;	
					} else if ( pos_in_tp.equals("object") && RRrowInfo.psExpr != null ) {												
						templateStr = RRrowInfo.psExpr;
						templateType = RRrowInfo.psExprType;	
						colTypeList = RRrowInfo.psColTypeList;		
																		
						// For the psExpr case the alias comes from the generated expression: the
						// text after the second "||", cut at the first '.'. For example, "a || b
						// || T1.COL" gives "T1". Expr must have at least three "||" parts.
						cur_yourAlias = Expr.split("\\|\\|")[2].split("\\.")[0].trim(); // Alias of the current generated expression that is being mapped 
						log("Processing CSR parent Alias: " + cur_yourAlias);
					} else if ( pos_in_tp.equals("graph") && RRrowInfo.pogExpr != null ) {												
						templateStr = RRrowInfo.pogExpr;
						templateType = RRrowInfo.pogExprType;	
						colTypeList = RRrowInfo.pogColTypeList;			
					}				
						
					log("TEMPL="+templateStr);
					log("EXPRTYPE="+templateType);
					log("COLTYPELIST="+colTypeList);
						
					StringBuffer sqlBuf = new StringBuffer("");
					List<String> colList = new ArrayList<String>();
					List<String> strList = new ArrayList<String>();
						
					// transform the TEMPLATE expression in Expr, colList, and strList
					if (templateType == TEMPLATE)
					{
						// Drops the first and last characters of the template, so a TEMPLATE
						// string must be at least two characters long.
						templateStr = templateStr.substring(1,templateStr.length()-1);
						sqlTempl2sqlExpr(templateStr, "<http://www.w3.org/ns/r2rml#IRI>", cur_yourAlias + ".", sqlBuf, 
												colList, strList, colTypeList, null, ctx);
					}										
					log("COLLIST="+colList);
					log("STRLIST="+strList);
					
					// if the expressionType == COLUMN we complete the elems of colList and strList
					if (templateType == COLUMN)  {
							String prefix="" ;
							// If the RR table yields a base prefix, the column name and the prefix
							// are used; otherwise the template itself is the column with an empty
							// prefix.
							if (( prefix = get_base_prefix_from_RR_table(templateStr) ) != null )
							{
								colList.add(get_col_name_from_RR_table(templateStr));
								strList.add(prefix);
							}
							else
							{
								colList.add(templateStr);
								strList.add("");
							}
					}
					log("COLLIST="+colList);
					log("STRLIST="+strList);
					
					// The first occurrence of each TFTidx sets the base (optChosenExpr) for the
					// later occurrences of that TFTidx. The first occurrence of later TFTidx is
					// also compared with the very first expression, which goes into notOptExpr.
					// first_exp is still true on the very first occurrence, so nothing is compared
					// with itself.
					if ( first_occ ) {
						if ( !first_exp && ( Expr.equals(notOptChosenExpr) == false ) ) {													
							if ( notOptExprType == CONSTANT && templateType == CONSTANT){ // both are CONSTANT and are different
								notOptExpr = notOptExpr + " AND 1=0"; 
							}
							else 
								notOptExpr = notOptExpr + " AND " + notOptChosenExpr + "=" + Expr ;
							log("NOTOPTEXPRCOND="+notOptExpr);
						} 
					
						// Assign the value of optChosenExpr which will be used for next occurrences
						if ( templateType == TEMPLATE || templateType == COLUMN){
							// optChosenExpr is only set inside this loop, so an empty colList
							// leaves it "" and every later occurrence of this TFTidx counts as
							// different.
							for (int i=0; i<colList.size(); i++){
								//fill the list optChosenExprColumns for being used in further iterations
								optChosenExprColumns.add(cur_yourAlias + "." + colList.get(i));						
								optChosenExpr = Expr;
								optExprType = templateType;
							}		
						}
						else {
							if ( templateType == CONSTANT ){		
								optChosenExpr = Expr;
								optExprType = templateType;
							}
							else {
								log("ERROR: It is not possible to assign optChosenExpr" +
								 " because Expr is not any of TEMPLATE, CONSTANT or COLUMN");
							}
						}
		
						log("OPTCHOSENEXPR="+optChosenExpr+"  OPTCHOSENEXPRTYPE="+optExprType);	
		
						first_occ = false;   // first occurrence for the TFTidx just finished
					} else {
						log("EXPR=" + Expr + "  OPTCHOSENEXP=" + optChosenExpr);
		
						// Expression is different to chosen Expression - then generate the OptExprCondition for the different OPTEXPRcols
						if (Expr.equals(optChosenExpr) == false){		
		
							// TEMPLATE and COLUMN are treated in the same way
							// the output string from this expression could be: " ?v1.col01 = ?v1.col02 AND ?v1.col03 = ?v1.col04 "
							if ( (optExprType == TEMPLATE && templateType == TEMPLATE) || (optExprType == COLUMN && templateType == COLUMN) ){
								// colList of this occurrence is indexed with the positions of the
								// first occurrence's columns, so it must have at least as many
								// entries.
								for (int i=0; i<optChosenExprColumns.size(); i++){
									String leftExp = optChosenExprColumns.get(i);
									String rightExp = cur_yourAlias + "." + colList.get(i);
									// For a geometry variable, columns are compared with sdo_equal
									// instead of "=".
									if ( isGeometry )
									{	
										OptExprCondition_ForTFTidx = OptExprCondition_ForTFTidx + " AND " +
											"sdo_equal(" + leftExp + "," + rightExp + ") = 'TRUE' ";
									}
									else
										OptExprCondition_ForTFTidx = OptExprCondition_ForTFTidx + " AND " + leftExp  + "=" + rightExp;
								}
							}		
							else if ( optExprType == CONSTANT && templateType == CONSTANT) // both are CONSTANT and are different
								OptExprCondition_ForTFTidx = OptExprCondition_ForTFTidx + " AND 1=0";
							else{ // THE CONDITIONS ABOVE HAVE TO BE TRUE
								log("ERROR: There is not any of TEMPLATE-TEMPLATE, CONSTANT-CONSTANT or COLUMN-COLUMN");
								log("ERROR: ");
							}
							log("OPTEXPRCOND="+OptExprCondition_ForTFTidx);
		
						}
					}

					if ( first_exp ) {
						notOptChosenExpr = Expr;
						notOptExprType = templateType;				
							
			            first_exp = false; 
						log("NOTOPTCHOSENEXPR="+notOptChosenExpr+"  NOTOPTCHOSENEXPRTYPE="+notOptExprType);
					}
				} // end-of-for-each occurrence
			
                // now we process the optimized OptExprCondition for the TFTidx
				
				OptExprCondition_ForOccUArow = OptExprCondition_ForOccUArow + OptExprCondition_ForTFTidx;
				
				// The newline is added only after a non-empty condition, so an empty result stays
				// "".
				if ( OptExprCondition_ForTFTidx.equals("") == false) {
					OptExprCondition_ForOccUArow = OptExprCondition_ForOccUArow + "\n";
				}
				log("ALLOPTEXPR="+OptExprCondition_ForOccUArow);
			} // end-of-TFTOptExpression	
			
			// The conditions between occurrences of each TFTidx come first, then the cross-TFTidx
			// conditions against the first expression, as described above.
			OptExprCondition_ForOccUArow = OptExprCondition_ForOccUArow + notOptExpr;
			
			if (OptExprCondition_ForOccUArow.equals("") == false )
				OptExprCondition_ForOccUArow = OptExprCondition_ForOccUArow + "\n";
            
			log("[ENTER_HERE]=4");
			
			log("OPTOUTNATCOND="+OptExprCondition_ForOccUArow);
			log("<==ENTER: noVa_compose_multiOccVar_joinCond_for_UArow()");		
			return OptExprCondition_ForOccUArow;
		}
		
		/**
		 * Builds the outer join condition for var across MCSR aliases. At least two aliases are
		 * required. The var parameter shadows the field of the same name, and geometry handling
		 * first prunes this structure.
		 */
		public COptNatCondition get_optOutNatCond_ForVar (String var,  Set<String> MCSRAliasSet) 
		throws RDFException, SQLException  {
			COptNatCondition optOutNatCond = new COptNatCondition();
			String optNatCondition_PerTFTidx;
			String optNatCondition = "";
			String completeOptional_notOpt = "";

			boolean firstStructInIteration = true;
			boolean firstForAll = true;
			String notOptChosenExpr = "";
			
			String CSRAlias = "";
			String MCSRAlias = "";
			int natVarCount ;
			List<String> optChosenExpr = new ArrayList<String>();
			
			int TFTidx; 
			
			Set<String> CSRAliasSet_with_only_one_TFTidx = new HashSet<String>();			
					
			log("[get_optOutNatCond_ForVar] var=" + var + "  MCSRAliasSet:" + MCSRAliasSet);
			
			if ( MCSRAliasSet.size() < 2 )
				throw new RDFException("Attempt to compute join conditions having only one MCSR");
           
            if (Geometry_VarSRID.containsKey(var))
            {
            	// geometry variables 
            	// the natVarCountForAlias_for_TFTidx may have some 
            	// non-valid TFTs
            	log("BEFORE CLEANUP: structure for this var="+var+" is:"+ this.toString());            
 							
				// This changes the structure for good: the removed TFTidx are gone for every later
				// call on it.
				removeInvalidTFTsForGeometryVar();
				log("AFTER CLEANUP: structure for this var="+var+" is:"+ this.toString());            								
            	
            }
            
			// for outer queries we check ALL the natural var
			for (Iterator<Integer> it_TFTidx = natVarCountForAlias_for_TFTidx.keySet().iterator(); it_TFTidx.hasNext();) {
			
				TFTidx = it_TFTidx.next();
				
				 log("[get_optOutNatCond_ForVar] TFTidx="+TFTidx);
				// we have to check compatibility for ALL natural var in the join
				firstStructInIteration = true;
				optNatCondition_PerTFTidx = "";
				
				optChosenExpr.clear();
				
            	HashMap<String, Integer> natVarNo_for_alias = natVarCountForAlias_for_TFTidx.get(TFTidx);
				for (Iterator<String> it_CSRAlias = natVarNo_for_alias.keySet().iterator(); 
				it_CSRAlias.hasNext();) {
				
					CSRAlias = it_CSRAlias.next();
					log("[get_optOutNatCond_ForVar]     CSRAlias="+CSRAlias);
					MCSRAlias = get_MCSRAlias_for_CSRAlias(CSRAlias);
					log("[get_optOutNatCond_ForVar]    MCSRAlias="+MCSRAlias);
				
					// natVarCount is the natVar count for the CSRAlias
					natVarCount = natVarNo_for_alias.get(CSRAlias); 	
								
                    Set<Integer> TFTidxSet = TFTidxSet_for_CSRAlias.get(CSRAlias);
                    log("TFTIDXSET.SIZE()="+TFTidxSet.size()+" : It has to be 1: TFTidxSet="+TFTidxSet);
                    // A CSRAlias with several TFTidx is skipped unless var is a geometry variable.
                    // Skipping leaves firstStructInIteration unchanged, so the next accepted alias
                    // becomes the base.
                    if ( ( TFTidxSet.size() != 1 ) && ( !Geometry_VarSRID.containsKey(var) ) ) {
                        // we can only process natural var with 1 TFT in a CSRAlias
                        // this implies that firstStructInIteration = true is maintained
                        continue;
                    } else {
                        // keep record for later iterations
                        CSRAliasSet_with_only_one_TFTidx.add(CSRAlias);                    
                        
                        // if we already have a previous CSR then we have to compute the AND condition between the previous 
                        if ( firstStructInIteration == false ) { 
                            // The count of this alias indexes optChosenExpr, which was built from
                            // the first accepted alias. It must not exceed that alias's count.
                            for( int i=0; i<natVarCount; i++) {
                                log("[get_optOutNatCond_ForVar]          count="+i);
                                String optChosenExpr_elem = optChosenExpr.get(i);
                                
                                log("[get_optOutNatCond_ForVar]          optChosenExpr_elem="+optChosenExpr_elem);
                                
                                // Natural-variable columns are named var$i, e.g. var "x", i=1 on
                                // alias M1 gives "M1.x$1". This matches the " AS var$count"
                                // aliases from get_natVarListStr_ForVar.
                                String Expr = MCSRAlias + "." + var + "$" + i;
                                if (Geometry_VarSRID.containsKey(var))
                                {
                                    int newCode = 131072;
        
                                    // never true: the SDO_RELATE condition below is always used
                                    if ( newCode + 1 == newCode ) {
                                        RelExpr testRelExpr = buildUnindexedEqualityGeomExpression (var, var);
                                        NatVarOpt_Info NatVarOpt_inst = new 	NatVarOpt_Info();
                                        NatVarOpt_inst.set(var, this);
                                        
                                        boolean prevStrictOGC = ctx.strictOGC;
                                        ctx.strictOGC = false;
                                        genFilter_v3 ( 
                                                null, "OUTER_LEVEL", null, -1, null, 
                                                null, NatVarOpt_inst, testRelExpr,
                                                null, null, null ); 
                                        ctx.strictOGC = prevStrictOGC;	                                    
                                    } else {
                                            optNatCondition_PerTFTidx = optNatCondition_PerTFTidx + " AND SDO_RELATE(" + 
                                            optChosenExpr_elem + "," + Expr + ", 'mask=100010001') = 'TRUE'" ;
                                    }
                                }
                                else
                                    optNatCondition_PerTFTidx = optNatCondition_PerTFTidx + " AND " + optChosenExpr_elem + "=" + Expr ;
                            }
                        }
                        
                        if ( firstStructInIteration == true) { // the first CSRAlias has been selected
                            // join the first MCSR of this TFTidx with the first MCSR recorded so far
                            if ( firstForAll == false ) {
                                completeOptional_notOpt = completeOptional_notOpt + " AND " + notOptChosenExpr + "=" + MCSRAlias + "." + var;
                            }
                                    // this is the first time we can compute the elements in optChosenExpr
                            for (int i=0; i<natVarCount; i++) {
                                String Expr = MCSRAlias + "." + var + "$" + i;
                                optChosenExpr.add(Expr);
                            }
                            firstStructInIteration = false;
                            log("optChosenExpr: "+optChosenExpr);
                        }
                        
                        if ( firstForAll == true ) { // we record the first MCSR
                            notOptChosenExpr = MCSRAlias + "." + var;
                            firstForAll = false;
                            log("notOptChosenExpr: "+notOptChosenExpr);
                        }                    
                    } // end-of-if-hasOnlyOneTFTidx
				} // end-of-inner-FOREACH-CSRAlias
                
                // we just finished with one TFTidx and once at a time we add this TFTidx result to the join
                optNatCondition = optNatCondition + optNatCondition_PerTFTidx; 
				
			} // end-of-outer-FOREACH-TFTidx
            
            // NOW IS THE MOMENT TO ADD THE OPTIMIZED JOIN CONDITIONS FOR THE OUTER QUERY EXCEPT FOR GEOMETRY
            if ( Geometry_VarSRID.containsKey(var) == false )  {
                // without a recorded MCSR the first one of MCSRAliasSet is the base of the comparisons
                boolean first = notOptChosenExpr.equals("");
                // Aliases are visited in the set's iteration order, which decides which MCSR
                // becomes the base of the comparisons.
                for ( Iterator<String> it_MCSR = MCSRAliasSet.iterator(); it_MCSR.hasNext(); ) {
                    MCSRAlias = it_MCSR.next();
                    
                    // notOptChosenExpr is the one which will be compared will all the others
                    if ( first ) {
                        first = false;
                        notOptChosenExpr = MCSRAlias + "." + var;    
                    } else {
                        // the condition is added only if the alias was not already joined above
                        if (CSRAliasSet_with_only_one_TFTidx.contains(MCSRAlias) == false ) {  
                            completeOptional_notOpt = completeOptional_notOpt + " AND " + notOptChosenExpr + "=" + MCSRAlias + "." + var;
                        }
                    }
                }
                
                optNatCondition = optNatCondition + completeOptional_notOpt;	
                optOutNatCond.optNatCondition = optNatCondition; 
            } else {
            	log("non-native (outer) condition generation makes NO SENSE for geometry var: " + var);
                optOutNatCond.optNatCondition = optNatCondition; 
            }

			optOutNatCond.notOptChosenExpr = notOptChosenExpr;
			
            log("get_optOutNatCond_ForVar returning: optOutNatCond.optNatCondition:" + optOutNatCond.optNatCondition + "***");
			
            return optOutNatCond;
		}
		
		/**
		 * Returns a select-list fragment such as ", C1 AS v$0, C2 AS v$1" for colList [C1, C2] and
		 * var v. It returns "" when there are several TFTidx and var is not a geometry variable
		 * needed in the outer condition.
		 */
		public String get_natVarListStr_ForVar(String var, String CSRAlias, List<String> colList, 
											   Set<String> varsNeededInOuterCond_geo ) throws RDFException {
			
			log("=>get_natVarListStr_ForVar: var="+var+" : CSRAlias="+CSRAlias+" : colList="+colList);

			HashMap<String, Integer> natVarNo_for_alias;
	        int TFTidx; // this is the chosen TFTidx for the variable
			String natVarListStr = "";
	        String wantedDatatypeFam = null;
			
	        // With several TFTidx, only a geometry variable needed in the outer condition can
	        // choose one, by its datatype family.
	        if ( natVarCountForAlias_for_TFTidx.keySet().size() > 1 ) {
	            /**
	             * in this case we have to find the TFTidx for "our geometry"
	             */
	            if ( varsNeededInOuterCond_geo.contains( var ) ) {
	                wantedDatatypeFam = DatatypeFam_for_var.get(var);
	                log("varsNeededInOuterCond_geo contains var="+var + ": look for TFT with datatypeFam="+wantedDatatypeFam);
	            } else {
	                // look no further for the selected var
	                return natVarListStr;
	            }
	        }
            
			// only the first TFTidx with the wanted datatype family is used
			for (Iterator<Integer> it_TFTidx = natVarCountForAlias_for_TFTidx.keySet().iterator(); it_TFTidx.hasNext();) {					
				String datatypeFam ;
				TFTidx = it_TFTidx.next();
				datatypeFam = TFTinfoGlobalList.get(TFTidx).datatype_family ;
                
                if ( ( wantedDatatypeFam != null ) && 
                     ( ( datatypeFam == null ) || ( datatypeFam.equals(wantedDatatypeFam) == false  ) ) 
                   ) {
                    log("not the right TFT: datatype_family=" + datatypeFam + " - looking for "+wantedDatatypeFam);
                    continue;
                }

				log("for: TFTidx="+TFTidx+": TYFAM_TEMPL="+TFTglobalList.get(TFTidx)) ;					
				
				natVarNo_for_alias = natVarCountForAlias_for_TFTidx.get(TFTidx);
				log("NATVARNO_FOR_ALIAS.SIZE()="+natVarNo_for_alias.size());
				log("NATVARNO_FOR_ALIAS.CONTAINSKEY("+CSRAlias+")="+natVarNo_for_alias.containsKey(CSRAlias));

				if (natVarNo_for_alias.containsKey(CSRAlias)) {
					log("COLLIST.SIZE()="+colList.size()+"="+natVarNo_for_alias.get(CSRAlias).intValue()+"=NATVARNO_FOR_ALIAS.GET("+CSRAlias+").INTVALUE()");
					// The number of columns passed in must equal the natVar count recorded for
					// this alias and TFTidx.
					if ( colList.size() != natVarNo_for_alias.get(CSRAlias).intValue() ) {
						throw new RDFException("ERROR: colList size does NOT coincide with natVarNo_for_alias.get(CSRAlias)" +  
							" : colList=" + colList +
							" : natVarNo_for_alias.get(" + CSRAlias + ")=" + 
							natVarNo_for_alias.get(CSRAlias));
					} else {
                        HashSet<Integer> TFTidxSet = TFTidxSet_for_CSRAlias.get(CSRAlias);                        
                        log("TFTIDXSET.SIZE()="+TFTidxSet.size()+" : It has to be 1 OR var="+var+" MUST BE IN varsNeededInOuterCond_geo: "+varsNeededInOuterCond_geo );
                        if ( ( TFTidxSet.size() == 1 ) || varsNeededInOuterCond_geo.contains(var) ) {                    
                            // we can only process natural var with 1 TFT
                            if ( varsNeededInOuterCond_geo.contains(var) && ( TFTidxSet.size() != 1 ) ) // this means only 1 TFTidx is possible
                            {
                            	log("ERROR: geometry variable "+var+" has more than one ("+TFTidxSet.size()+") TFTidx");
                            }
    						for (int count=0; count<colList.size(); count++)
    						{
    							natVarListStr = natVarListStr + ", " + colList.get(count) + " AS " + var + "$" + count;
    						}
    						log("NATVARLIST="+natVarListStr);
                        }	
					}
				}
				log("break from the for loop: we have created the natVarList based on a single TFTidx="+TFTidx);									
				// Only the first TFTidx that passes the family filter is used, even if this alias
				// is not in it and the result stays "".
				break;
			} // end-of-for-each-TFTidx
			return natVarListStr;
		}	
		
		/**
		 * Returns the stored set itself, not a copy, and only when exactly one TFTidx exists at
		 * Pos; otherwise it returns null. An absent Pos throws NullPointerException, so check
		 * containsPos first.
		 */
		public HashSet<String> get_optOccInfoSet_inUArow( Integer Pos ) {
			HashSet<String> optOccInfoSet_inUArow = new HashSet<String>();
			
			HashMap<Integer,HashSet<String>> TFTidx_occInfoSet_pairs = TFTidx_occInfoSet_pairs_for_pos.get(Pos);
			
            if (TFTidx_occInfoSet_pairs.size() == 1 ) {
            	for (Integer TFTidx : TFTidx_occInfoSet_pairs.keySet()) {
            		optOccInfoSet_inUArow = TFTidx_occInfoSet_pairs.get(TFTidx);
            	}
            	return optOccInfoSet_inUArow;
            } else {
            	return null;
            }
		}
		
		public boolean containsPos (Integer Pos) {
			return TFTidx_occInfoSet_pairs_for_pos.containsKey(Pos);
		}

		public boolean containsTFTidx (int TFTidx) {
			return natVarCountForAlias_for_TFTidx.containsKey(TFTidx);
		}
	}
}
