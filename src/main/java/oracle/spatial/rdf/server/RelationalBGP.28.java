package oracle.spatial.rdf.server;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.spatial.rdf.server.parser.sparql.ASTRelationalExpression;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

public class RelationalBGP implements SPARQLBGP
{
	private SQLGenContext  ctx =null;

	private ArrayList<TFTinfo> TFTinfoGlobalList;


	private Map<String,CSRinfo> CSRinfo_for_CSRAlias;

	private HashSet<RelExpr> TwoVarRelExprFilterList_for_BGP;
	private HashSet<String> VarSet_filter2vCond_outer;

	private Map<String,Map<String,Set<String>>> occPosSet_for_CSRAlias_for_var;



	/**
	 * Builds a geosparql relate call over lv and rv with a constant pattern. The children are
	 * placed at positions 0 to 3 as function, left variable, right variable and constant, matching
	 * the capacity of 4.
	 */
	private RelExpr buildUnindexedEqualityGeomExpression(String lv, String rv)
	{
		//build GeometryFunc relExpr
		ASTRelationalExpression node = new ASTRelationalExpression(90);
		node.jjtSetInitCapacity(4);

		//filter4vdco : compFunc
		ASTTripleAtom funcAtom = new ASTTripleAtom(73);
		funcAtom.type=1/*RDF_FUNCTION*/;
		funcAtom.name="http://www.opengis.net/def/function/geosparql/relate";
		funcAtom.jjtSetParent(node); node.jjtAddChild(funcAtom, 0);

		//filter4vdco : Lvar
		ASTTripleAtom lvarAtom = new ASTTripleAtom(73);
		lvarAtom.type=0/*RDF_VAR*/; lvarAtom.name=lv;
		lvarAtom.jjtSetParent(node); node.jjtAddChild(lvarAtom, 1);

		//filter4vdco : Rvar (an ASTTripleAtom!)
		ASTTripleAtom rvarAtom = new ASTTripleAtom(73);
		rvarAtom.type=0/*RDF_VAR*/; rvarAtom.name=rv;
		rvarAtom.jjtSetParent(node); node.jjtAddChild(rvarAtom, 2);

		//filter4vdco : CNST (an ASTTripleAtom!)
		ASTTripleAtom constAtom = new ASTTripleAtom(73);
		constAtom.name="TFFFTFFFT";
		constAtom.type=3 /*RDF_CONST*/ ;
		constAtom.jjtSetParent(node); node.jjtAddChild(constAtom, 3);

		Filter unindxedEqualGeomFn = new Filter(node,ctx);
		log("filter: "+unindxedEqualGeomFn.toString());
		// The expression has arity 2 and keeps the filter, so both variable atoms stay reachable
		// from it.
		RelExpr eRE = new RelExpr(lvarAtom/*outer Lvar*/,"=",new ASTTripleAtom[]{rvarAtom/*outer Rvar*/}, unindxedEqualGeomFn,2/*arity*/);

		return eRE;
	}




	/**
	 * Builds the SQL conjunction of two-var filter conditions for one union-all row of an MCSR.
	 * The result is a sequence of " AND ..." fragments, empty when no filter applies. It throws
	 * RDFException when a listed filter is not variable against variable.
	 */
	private String genFilter2vCond_intraMCSR(MCSR  cleanMCSR, int UArowNum_for_MCSR) throws RDFException
	{
		log("[genFilter2vCond_intraMCSR] ENTERING mcsrAlias="+cleanMCSR.getMCSRAlias() +"  UArowNum_for_MCSR="+UArowNum_for_MCSR);
		String filter2vdco_condExpr_intraMCSR = "";

		// treat Two-var filter conditions
		for (RelExpr twoVarRelExprFilter : TwoVarRelExprFilterList_for_BGP)
		{
			log("[genFilter2vCond_intraMCSR] Two-var filter condition: "+twoVarRelExprFilter.toString());

			// Type 0 is RDF_VAR. Any filter in the list whose sides are not both variables raises
			// RDFException.
			if ((twoVarRelExprFilter.L_atom.type == 0) && (twoVarRelExprFilter.R_atom.type == 0))
			{
				String Lvar = twoVarRelExprFilter.L_atom.name;
				String Rvar = twoVarRelExprFilter.R_atom.name;

				// Every variable of a two-var filter must have an entry in this map, or get()
				// returns null here.
				Set<String> 	CSRAliasSet_for_Lvar = occPosSet_for_CSRAlias_for_var.get(Lvar).keySet();
				Set<String> 	CSRAliasSet_for_Rvar = occPosSet_for_CSRAlias_for_var.get(Rvar).keySet();
				log("[genFilter2vCond_intraMCSR] Lvar="+Lvar+" CSRAliasSet: "+CSRAliasSet_for_Lvar);
				log("[genFilter2vCond_intraMCSR] Rvar="+Rvar+" CSRAliasSet: "+CSRAliasSet_for_Rvar);

				Set<String> CSRsSetIntersection = new HashSet<String> (CSRAliasSet_for_Lvar);
				// The copy matters: keySet() is a live view, so calling retainAll on it directly
				// would delete entries from occPosSet_for_CSRAlias_for_var.
				CSRsSetIntersection.retainAll(CSRAliasSet_for_Rvar);
				// intersection of MCSRs
				Set<String> MCSRsSetIntersection = get_commonMCSRAliasSet_for_2vars(Lvar, Rvar);

				log("[genFilter2vCond_intraMCSR]  CSRsSetIntersection="+CSRsSetIntersection);
				log("[genFilter2vCond_intraMCSR] MCSRsSetIntersection="+MCSRsSetIntersection);

				// Only pairs whose variables share no CSR, yet both belong to this MCSR, get a
				// condition here. Every other pair is skipped and left to the SPARQL-generated
				// condition.
				if (! (CSRsSetIntersection.isEmpty() && MCSRsSetIntersection.contains(cleanMCSR.getMCSRAlias()) ))
				{
					log("[genFilter2vCond_intraMCSR] "
					+"skipping 2 var filter processing for vars Lvar="+Lvar+" Rvar="+Rvar+"...");
					log("[genFilter2vCond_intraMCSR] ...    they both APPEAR in at least 1 CSR: "+CSRsSetIntersection);
					log("[genFilter2vCond_intraMCSR] ... or they both DO NOT belong to the curremt MCSRAlias="+cleanMCSR.getMCSRAlias());
					continue;// process next two-var condition in the list
				}
				log("[genFilter2vCond_intraMCSR] "
				+"this two-var filter needs processing: "
				+"the two vars never occur in the same CSR but they do occur in the same MCSRAlias="+cleanMCSR.getMCSRAlias());

				//exists at least 1 MCSRAlias s.t. LVar, RVar both occur in MCSRAlias , therefore CAN be processed natively

				Set<Integer> LTFTIdxSet = cleanMCSR.getFirstTFTIdxSet(UArowNum_for_MCSR, Lvar); // BE CAREFUL: Lvar, Rvar may have 1 TFT in one uaRow, 2 TFTs in another
				log("[genFilter2vCond_intraMCSR] LTFTIdxSet: "+LTFTIdxSet);
				Set<Integer> RTFTIdxSet = cleanMCSR.getFirstTFTIdxSet(UArowNum_for_MCSR, Rvar);
				log("[genFilter2vCond_intraMCSR] RTFTIdxSet: "+RTFTIdxSet);

				String eZ_condExpr = "";

				// Native processing requires at most one TFT per variable in this union-all row,
				// because the same variables can have more TFTs in another row.
				if ((LTFTIdxSet.size() <= 1) && (RTFTIdxSet.size() <= 1)) // native processing needs at most 1 TFT for Lvar and 1 TFT for Rvar
				 {

					int  Lvar_TFTidx = 0, Rvar_TFTidx = 0; // use initialization to hide the "may not have been initialized" error message in javac
					int  eZ_bgrdco_coutner = 0;
					int eZ_altAliasMappings_counter = 0;
					int multipleAliasMappings_counter_intraCSRA = 0;

					String Lvar_TermType = "", Lvar_datatype ="";
					for (int TFTidx : LTFTIdxSet)
					{
						Lvar_TFTidx = TFTidx;
						TFTinfo  Lvar_TFTinfo = TFTinfoGlobalList.get(Lvar_TFTidx);
						Lvar_TermType = Lvar_TFTinfo.termType; Lvar_datatype = Lvar_TFTinfo.datatype;
						log("[genFilter2vCond_intraMCSR] Lvar_TermType="+Lvar_TermType+" Lvar_datatype="+Lvar_datatype);
						log("[genFilter2vCond_intraMCSR] Lvar_TFTinfo="+Lvar_TFTinfo);
						log("[genFilter2vCond_intraMCSR] Lvar_TFTidx="+Lvar_TFTidx);

						for (int rTFTidx : RTFTIdxSet)
						{
							log("[genFilter2vCond_intraMCSR]   Rvar_TFTidx="+rTFTidx);
							// A TFT is never paired with itself.
							if (Lvar_TFTidx == rTFTidx) continue;
							Rvar_TFTidx = rTFTidx;
							TFTinfo  Rvar_TFTinfo = TFTinfoGlobalList.get(Rvar_TFTidx);
							log("[genFilter2vCond_intraMCSR] Rvar_TFTinfo="+Rvar_TFTinfo);

							{
								int mCount_eZ_altAliasMappings_counter = 0;

								boolean 	datatype_mismatch = false;
								boolean 	datatype_family_mismatch = false;
								boolean 	datatype_family_incompatible = false;

								// Differing term types produce a term-type-based condition, and
								// datatypes are not examined.
								if (! Lvar_TFTinfo.termType.equals( Rvar_TFTinfo.termType ))
								{
									log("[genFilter2vCond_intraMCSR] termType mismatch: Lvar_TFTinfo.termType="+Lvar_TFTinfo.termType+" Rvar_TFTinfo.termType="+Rvar_TFTinfo.termType);
									eZ_condExpr = gen_e_z_termType_based_cond(twoVarRelExprFilter, true);
								} else
								if (Lvar_TFTinfo.termType.equals("<http://www.w3.org/ns/r2rml#Literal>"))
								{
									// same termType=http://www.w3.org/ns/r2rml#Literal --> check datatype
									if (! Lvar_TFTinfo.datatype.equals( Rvar_TFTinfo.datatype ))
									{
										datatype_mismatch = true;
										//check if DTs are from different families
										if (! Lvar_TFTinfo.datatype_family.equals( Rvar_TFTinfo.datatype_family ))
										{
											datatype_family_mismatch 		= true;
											// Different datatype families still count as
											// compatible when both are numeric, float or double
											// families.
											if (!(isNumFltDbl(Lvar_TFTinfo.datatype_family) && isNumFltDbl(Rvar_TFTinfo.datatype_family)))
												datatype_family_incompatible = true;
										}
									}
									if (datatype_mismatch)
									{
										log("[genFilter2vCond_intraMCSR] non-identical datatype: datatype_mismatch="+datatype_mismatch+" | datatype_family_mismatch="+datatype_family_mismatch+" | datatype_family_incompatible="+datatype_family_incompatible);

										String eZ_but_not_nullLvarRvar_condExpr = gen_e_z_datatype_based_cond(twoVarRelExprFilter, datatype_mismatch , datatype_family_mismatch, datatype_family_incompatible );
										eZ_condExpr = (eZ_but_not_nullLvarRvar_condExpr == null) ? eZ_condExpr: eZ_but_not_nullLvarRvar_condExpr;// keep the previous condition when none is generated
									}
								}
							}
							if (eZ_condExpr.length()>0)
								{
									// The first TFT pair that yields a condition wins. This break
									// and the one after the inner loop leave both loops.
									break;// prevent testing other TFT-pairs for the given twoVarRelExprFilter
								}
						}//endfor :RTFTIdxSet
						if( eZ_condExpr.length()>0 ) break;
					}//endfor :LTFTIdxSet


					// check if need to fall-back to SPARQL generated condition

					if (eZ_condExpr.length() == 0 )// give up on this filter2v : fall-back to SPARQL generated condition
					{

						log("[genFilter2vCond_intraMCSR] "
						+"no condition could be generated for current relExpr (termTypes match and datatypes compatible): fall back to SPARQL-generated condition");

						// This takes the first CSR alias in the map's iteration order. The check
						// above ensures Lvar and Rvar never share a CSR, so Ln and Rn come from
						// different CSRs.
						String l_CSRAlias_for_var_intraCSRA = occPosSet_for_CSRAlias_for_var.get(Lvar).keySet().iterator().next();
						String r_CSRAlias_for_var_intraCSRA = occPosSet_for_CSRAlias_for_var.get(Rvar).keySet().iterator().next();
						//pick the appropriate alias Ln , Rn
						CSRinfo Lalias4occ_obj_intraCSR = CSRinfo_for_CSRAlias.get(l_CSRAlias_for_var_intraCSRA);
						CSRinfo Ralias4occ_obj_intraCSR = CSRinfo_for_CSRAlias.get(r_CSRAlias_for_var_intraCSRA);
						// The MCSR union-all row number is folded onto the CSR's own row count.
						// For example, row 5 of the MCSR in a CSR with 2 rows uses row 5 % 2 = 1.
						int lUArownum_for_CSR_for_var = (UArowNum_for_MCSR % Lalias4occ_obj_intraCSR.getUArowsCount());
						int rUArownum_for_CSR_for_var = (UArowNum_for_MCSR % Ralias4occ_obj_intraCSR.getUArowsCount());

						String Ln 	= Lalias4occ_obj_intraCSR.sAliasArray.get(lUArownum_for_CSR_for_var);
						String Rn 	= Ralias4occ_obj_intraCSR.sAliasArray.get(rUArownum_for_CSR_for_var);

						log("[genFilter2vCond_intraMCSR] Lvar_CSRAliasSet="+CSRAliasSet_for_Lvar+" chosen="+Ln);
						log("[genFilter2vCond_intraMCSR] Rvar_CSRAliasSet="+CSRAliasSet_for_Rvar+" chosen="+Rn);

						Lvar_TFTidx = LTFTIdxSet.iterator().next();
						Rvar_TFTidx = RTFTIdxSet.iterator().next();
						String Lvar_posStr_for_Ln = Lalias4occ_obj_intraCSR.getFirstOccPos(Lvar);
						String Rvar_posStr_for_Rn = Ralias4occ_obj_intraCSR.getFirstOccPos(Rvar);
						// position string is "<position>:<index>" with position subject, predicate, object or graph

						String LposStr =Lvar_posStr_for_Ln.split(":")[0];
						String RposStr =Rvar_posStr_for_Rn.split(":")[0];
						int  Lpos = Integer.valueOf(Lvar_posStr_for_Ln.split(":")[1]);
						int  Rpos = Integer.valueOf(Rvar_posStr_for_Rn.split(":")[1]);
						RRTabRowInfo  LrrRowInfo = Lalias4occ_obj_intraCSR.getRRrowInfo(lUArownum_for_CSR_for_var,Lpos);
						RRTabRowInfo  RrrRowInfo = Ralias4occ_obj_intraCSR.getRRrowInfo(rUArownum_for_CSR_for_var,Rpos);

						// System to SQL syntax
						String sql_compOperator = (twoVarRelExprFilter.compOperator.equals("SAMETERM"))?"=":
												  (twoVarRelExprFilter.compOperator.equals("DIFFTERM"))?"!=":twoVarRelExprFilter.compOperator;

						log("[genFilter2vCond_intraMCSR] sql_compOperator="+sql_compOperator);


						{
							List<String> LcolList = null;
							List<String> RcolList = null;


							// Column lists are indexed 0 subject, 1 predicate, 2 object, 3 graph
							// and 4 object via psExpr. oExpr is tried before psExpr. When no
							// branch matches, the list stays null, and the size() and get() calls
							// below need it non-null.
							if (LposStr.equals("subject") && (LrrRowInfo.sExpr!=null))
								LcolList = LrrRowInfo.colLists.get(0);
							else
								if (LposStr.equals("predicate") && (LrrRowInfo.pExpr!=null))
									LcolList = LrrRowInfo.colLists.get(1);
								else
									if (LposStr.equals("object") && (LrrRowInfo.oExpr!=null))
										LcolList = LrrRowInfo.colLists.get(2);
									else
										if (LposStr.equals("object") && (LrrRowInfo.psExpr!=null))
													LcolList = LrrRowInfo.colLists.get(4);
										else
											if (LposStr.equals("graph") && (LrrRowInfo.pogExpr!=null))
												LcolList = LrrRowInfo.colLists.get(3);

							if (RposStr.equals("subject") && (RrrRowInfo.sExpr!=null))
								RcolList = RrrRowInfo.colLists.get(0);
							else
								if (RposStr.equals("predicate") && (RrrRowInfo.pExpr!=null))
									RcolList = RrrRowInfo.colLists.get(1);
								else
									if (RposStr.equals("object") && (RrrRowInfo.oExpr!=null))
										RcolList = RrrRowInfo.colLists.get(2);
									else
										if (RposStr.equals("object") && (RrrRowInfo.psExpr!=null))
											RcolList = RrrRowInfo.colLists.get(4);
										else
											if (RposStr.equals("graph") && (RrrRowInfo.pogExpr!=null))
												RcolList = RrrRowInfo.colLists.get(3);

							log("[genFilter2vCond_intraMCSR]  LcolList:"+LcolList);
							log("[genFilter2vCond_intraMCSR]  RcolList:"+RcolList);



							// The branch depends on Lvar's term type only. Term types other than
							// IRI, BlankNode and Literal add nothing.
							if (Lvar_TermType.equals("<http://www.w3.org/ns/r2rml#IRI>") || Lvar_TermType.equals("<http://www.w3.org/ns/r2rml#BlankNode>"))
							{
								log("[genFilter2vCond_intraMCSR] [IRIorBN]");

								// The single-column test is reached only for ordering operators.
								// An ordering comparison is rewritten on columns only when both
								// sides map to one column.
								if (twoVarRelExprFilter.compOperator.equals("SAMETERM") || twoVarRelExprFilter.compOperator.equals("DIFFTERM") || twoVarRelExprFilter.compOperator.equals("=") || twoVarRelExprFilter.compOperator.equals("!=")
									|| ((LcolList.size()==1) && (RcolList.size()==1))
									){


									if (! isCompatibleTFTpair(Lvar_TFTidx,Rvar_TFTidx)){
										log("[genFilter2vCond_intraMCSR] The TFTs "+Lvar_TFTidx+" and "+Rvar_TFTidx+" are not compatible" );
										filter2vdco_condExpr_intraMCSR = " AND 1=0 ";
									}

									String condExpr = "";

									// Columns are paired by index, so RcolList needs at least as
									// many entries as LcolList. With two columns each this gives "
									// AND (Ln.c1 op Rn.d1) AND (Ln.c2 op Rn.d2)".
									for (int colNum = 0; colNum<LcolList.size(); colNum++)
										condExpr +=" AND ("+Ln+"."+LcolList.get(colNum)+" "+sql_compOperator+" "+Rn+"."+RcolList.get(colNum)+")";

									if ( ! condExpr.equals("") )
									{
										log("[genFilter2vCond_intraMCSR] CASE: =, !=, SAMETERM, DIFFTERM [FILTER_OPTIMIZED]");
										filter2vdco_condExpr_intraMCSR=condExpr;

										// These variables are recorded as handled by a
										// column-level condition.
										VarSet_filter2vCond_outer.add(Lvar); VarSet_filter2vCond_outer.add(Rvar);
										log("[genFilter2vCond_intraMCSR] VarSet_filter2vCond_outer: "+VarSet_filter2vCond_outer);
									}
									else
									{
										log("[genFilter2vCond_intraMCSR] //CASE: =, !=, SAMETERM, DIFFTERM [NOT_FILTER_OPTIMIZED]");
										filter2vdco_condExpr_intraMCSR += " AND "+Ln+"."+Lvar+" "+sql_compOperator+" "+Rn+"."+Rvar;
									}
									log("[genFilter2vCond_intraMCSR] filter2vdco_condExpr_intraMCSR="+filter2vdco_condExpr_intraMCSR);
								}else
								{
									log("[genFilter2vCond_intraMCSR] //CASE: <, >, <=, >=");
									// Ordering comparisons between multi-column IRI or blank-node
									// maps are made always false.
									filter2vdco_condExpr_intraMCSR= " AND 1=0 ";
								}
							}else if (Lvar_TermType.equals("<http://www.w3.org/ns/r2rml#Literal>"))
							{
								log("[genFilter2vCond_intraMCSR] [Literal] datatype="+Lvar_datatype);

								String condExpr = "";
								if (	twoVarRelExprFilter.compOperator.equals("SAMETERM") ||
										twoVarRelExprFilter.compOperator.equals("DIFFTERM") ||
										twoVarRelExprFilter.compOperator.equals("=") || twoVarRelExprFilter.compOperator.equals("!=") || ((LcolList.size()==1) && (RcolList.size()==1)))
								{

									if (! isCompatibleTFTpair(Lvar_TFTidx,Rvar_TFTidx)){
										log("[genFilter2vCond_intraMCSR] The TFTs "+Lvar_TFTidx+" and "+Rvar_TFTidx+" are not compatible" );
										filter2vdco_condExpr_intraMCSR = " AND 1=0 ";
									}

									for (int colNum = 0; colNum<LcolList.size(); colNum++)
										condExpr +=" AND ("+Ln+"."+LcolList.get(colNum)+" "+sql_compOperator+" "+Rn+"."+RcolList.get(colNum)+")";

									if ( ! condExpr.equals("") )
									{
										filter2vdco_condExpr_intraMCSR=condExpr;

										VarSet_filter2vCond_outer.add(Lvar); VarSet_filter2vCond_outer.add(Rvar);
										log("[genFilter2vCond_intraMCSR] VarSet_filter2vCond_outer: "+VarSet_filter2vCond_outer);
									}
								}

								// condExpr="" - FILTER OPTIMISATION HAS NOT BEEN DONE: compare the value names
								if (condExpr.equals(""))
								{
									String 	sPrefix="",sPostfix="";
									log(TYPE_FAMILY(Lvar_datatype));
									// Numeric, float and double families go through to_number so
									// the value names compare as numbers rather than strings. As
									// strings, "10" would sort before "9".
									if (isNumFltDbl( TYPE_FAMILY(Lvar_datatype)))
									{
										log(TYPE_FAMILY(Lvar_datatype));
										sPrefix = "to_number(";sPostfix = ")";
									}

									filter2vdco_condExpr_intraMCSR+=" AND "+sPrefix+"sdo_rdf.vname("+Ln+"."+Lvar+")"+sPostfix+" "+sql_compOperator+" "+sPrefix+"sdo_rdf.vname("+Rn+"."+Rvar+")"+sPostfix;
								}

								log("[genFilter2vCond_intraMCSR] filter2vdco_condExpr_intraMCSR="+filter2vdco_condExpr_intraMCSR);

							} // endif -- else-if :Lvar_TermType is

						}

						// This skips the COND_FALSE test and the append below, since the fallback
						// branch already wrote into filter2vdco_condExpr_intraMCSR.
						continue;
					}

					// The match is on the exact string " AND 1=0 ", spaces included. That
					// condition makes the whole BGP false, so the remaining filters are not
					// processed.
					if (eZ_condExpr.equals(" AND 1=0 "))
					{
						log("[genFilter2vCond_intraMCSR] COND_FALSE generated by relExpr: set global COND_FALSE and exit");
						filter2vdco_condExpr_intraMCSR = " AND 1=0 ";
						break;
					}
					filter2vdco_condExpr_intraMCSR += eZ_condExpr;

				}else
				{
					log("[genFilter2vCond_intraMCSR] native processing SKIPPED because of more than one TFTs for Lvar and/or Rvar (will be handled in SPARQL)");
				}
			}
			else
				throw new RDFException("[genFilter2vCond_intraMCSR] Internal error: not a two-var filter: "+twoVarRelExprFilter.toString());
		}// end for (RelExpr twoVarRelExprFilter : TwoVarRelExprFilterList_for_BGP)

		log("[genFilter2vCond_intraMCSR] RETURNING filter2vdco_condExpr_intraMCSR: "+filter2vdco_condExpr_intraMCSR);
		return filter2vdco_condExpr_intraMCSR;
	}

}
