package oracle.spatial.rdf.server;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.sparql.ASTComparisonOperator;
import oracle.spatial.rdf.server.parser.sparql.ASTIRIrefOrFunction;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTUnaryOperator;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * A basic graph pattern that decides, filter by filter, which SPARQL filters it can evaluate
 * itself. Handled filters are recorded as RelExpr entries or per-variable constraints; the rest
 * are reported as not handled.
 */
public class RelationalBGP implements SPARQLBGP {

	private List<Filter> filters;
	private HashSet<Filter> filterSet_for_BGP;

	private SQLGenContext ctx = null;
	private HashMap<String, Set<String>> RRrowSet_for_TriplePattern;
	private HashMap<String, ArrayList<Filter>> FilterList_for_Var;
	private HashMap<String, List<String>> SimpleConstraintList_for_Var;
	private HashSet<RelExpr> RelExprFilterList_for_BGP;
	private HashSet<RelExpr> TwoVarRelExprFilterList_for_BGP;
	private boolean graphQuery = false;
	private ASTTripleAtom activeGraph = null;

	@Override
	public boolean addProjectVar(String varName) {

		// Projected variables are always reported as processed
		return true;
	}

	/**
	 * Always returns an empty set, so no projected variable is reported as natively projected.
	 */
	@Override
	public Set<String> addProjectVars(Set<String> projectVars) {


		HashSet<String> nativelyProjectedVars = new HashSet<>();


		Set<String> triplePatternVars = getDefiniteBoundVars();



		return  nativelyProjectedVars;
	}

	@Override
	public boolean addFilter(Filter filter) {
		boolean filterHandledNatively = false;


		log("addFilter => " + filter.toString(" "));


		// The filter is recorded here before any check, so it is kept even when it is not handled
		// natively.
		filterSet_for_BGP.add(filter);

		// flag 0x1000: no native handling of any SPARQL filter
		if ((ctx.R2RFlags & 0x1000L) > 0L) {
			return filterHandledNatively;
		}

		log("entered addFilter() RelExpr at start: " + RelExprFilterList_for_BGP.toString());
		log("entered addFilter() TwoVarRelExpr at start: " + TwoVarRelExprFilterList_for_BGP.toString());


		// node types considered: built-in call (88), relational expression (80), IRIrefOrFunction (90)
		ArrayList<Integer> nodeTypesOI = new ArrayList<Integer>();
		nodeTypesOI.add(88);
		nodeTypesOI.add(80);
		nodeTypesOI.add(90);

		List<String> funcTypesOI = new ArrayList<String>();
		funcTypesOI.add("ISURI");
		funcTypesOI.add("ISIRI");
		funcTypesOI.add("ISLITERAL");
		funcTypesOI.add("ISBLANK");
		funcTypesOI.add("SAMETERM");
		funcTypesOI.add("IN");
		funcTypesOI.add("NOT IN");

		List<String> ogcTypesOI = new ArrayList<String>();
		ogcTypesOI.add("http://xmlns.oracle.com/rdf/textContains");
		ogcTypesOI.add("http://www.opengis.net/def/function/geosparql/sfEquals");
		ogcTypesOI.add("http://www.opengis.net/def/function/geosparql/sfContains");
		ogcTypesOI.add("http://www.opengis.net/def/function/geosparql/sfDisjoint");
		ogcTypesOI.add("http://www.opengis.net/def/function/geosparql/sfCrosses");
		ogcTypesOI.add("http://www.opengis.net/def/function/geosparql/sfIntersects");
		ogcTypesOI.add("http://www.opengis.net/def/function/geosparql/sfOverlaps");
		ogcTypesOI.add("http://www.opengis.net/def/function/geosparql/sfTouches");
		ogcTypesOI.add("http://www.opengis.net/def/function/geosparql/sfWithin");
		ogcTypesOI.add("http://www.opengis.net/def/function/geosparql/buffer");
		ogcTypesOI.add("http://xmlns.oracle.com/rdf/geo/buffer");
		ogcTypesOI.add("http://www.opengis.net/def/function/geosparql/relate");
		ogcTypesOI.add("http://xmlns.oracle.com/rdf/geo/relate");
		ogcTypesOI.add("http://xmlns.oracle.com/rdf/geo/withinDistance");
		

		SimpleNode filterTree = filter.getFilterTree();
		int numChildren = filterTree.jjtGetNumChildren();
		int nodeType = filterTree.id;

		String funcName = "";
		int notNegatedFilterLevel = 0;
		
		log("+++++ current nodeType=" + nodeType + " numChildren=" + numChildren);

		// A filter tree with no children cannot be matched to any pattern below.
		if (numChildren == 0) {
			// No native handling of filters without any children
			return filterHandledNatively;
		}

		
		log("[" + filterTree.children.length + "]" + filterTree.dumpToStr("==>"));

		// Strip leading NOT operators (unary operator node, 86); negationLevel flips
		// for each one, so it ends up set only for an odd number of them

		int negationLevel = 0;
		// Stripping happens only while the node has exactly two children and the first is the "!"
		// operator; any other unary operator stops the loop.
		while (nodeType == 86 &&
				filterTree.jjtGetNumChildren() == 2) {
			ASTUnaryOperator node =
					(ASTUnaryOperator)filterTree.jjtGetChild(0);

			if (node.name.equals("!")) {
				filterTree = (SimpleNode)filterTree.jjtGetChild(1);
				nodeType = filterTree.id;
				numChildren = filterTree.jjtGetNumChildren();

				// Each stripped "!" flips negation, so pairs cancel: "!!isIRI(?x)" leaves
				// negationLevel 0 and notNegatedFilterLevel 2.
				negationLevel = (negationLevel == 0) ? 1 : 0;
				notNegatedFilterLevel++;
				log("+++++ new: current nodeType=" + nodeType + " numChildren=" + numChildren);

				if (numChildren > 0) {
					log("new: [" + filterTree.children.length + "]" + filterTree.dumpToStr("==>"));
				}
			} else {
				break;
			}

		}

		if (negationLevel != 0) {
			log("negation is ON");
		}

		if (numChildren>0) {
			for (int cCnt = 0; cCnt < numChildren; cCnt++) {
					SimpleNode childFilterNode =
						(SimpleNode)filterTree.jjtGetChild(cCnt);
						log("childFilterNode " + cCnt + ": nodeType=" + childFilterNode.id + " numChildren=" + childFilterNode.jjtGetNumChildren());
			}
		}

		// All dispatch is on the numeric parser node id, not on the Java class of the node.
		if (nodeTypesOI.contains(nodeType)) {

			if (nodeType == 88) { // built-in call

				funcName = ((ASTBuiltInCall)filterTree).name;
				log("funcName=" + funcName);
				if (funcTypesOI.contains(funcName)) {

					// A one-argument built-in is native only when its argument is a variable. The
					// constraint is stored as the function name, prefixed by "!" when negated,
					// e.g. "!ISBLANK".
					if (numChildren == 1) {
						SimpleNode childFilterNode =
							(SimpleNode)filterTree.jjtGetChild(0);

						int childFilterNodeType = childFilterNode.id;
						log("childFilterNode: nodeType=" + childFilterNodeType + " numChildren=" + childFilterNode.jjtGetNumChildren());

						// triple atom (73) holding a variable (type 0)
						if (childFilterNodeType == 73) {
							int atomType = ((ASTTripleAtom)childFilterNode).type;
							String atomName = ((ASTTripleAtom)childFilterNode).name;
							if (atomType == 0) {

								log("Native filter handling possible: " + atomName);

								String varName = atomName;
								String negPrefix = "";
								// Constraints and filters are accumulated per variable, so several
								// filters on one variable all keep their entries.
								List<String> lst = SimpleConstraintList_for_Var.get(varName);
								if (lst == null) {
									lst = new ArrayList<String>();
									SimpleConstraintList_for_Var.put(varName, lst);
								}


								if (negationLevel != 0) negPrefix = "!";
								log("adding SimpleConstraint for var=" + varName + " : " + negPrefix + funcName);
								lst.add(negPrefix + funcName);

								ArrayList<Filter> filterList = FilterList_for_Var.get(varName);
								if (filterList == null) {
									filterList = new ArrayList<Filter>();
									FilterList_for_Var.put(varName, filterList);
								}

								log("adding Filter for var=" + varName + " : " + negPrefix + filterTree.dumpToStr("--->"));
								filterList.add(filter);
								filterHandledNatively = true;
							}
						}


					} else if (numChildren == 2 && funcName.equals("SAMETERM")) {

						log("got sameTerm()");
						SimpleNode L_childFilterNode =  (SimpleNode)filterTree.jjtGetChild(0);
						SimpleNode R_childFilterNode =  (SimpleNode)filterTree.jjtGetChild(1);

						int L_childFilterNodeType = L_childFilterNode.id;
						int R_childFilterNodeType = R_childFilterNode.id;

						if (L_childFilterNodeType == 73 &&
								R_childFilterNodeType == 73) {


							ASTTripleAtom L_atom = (ASTTripleAtom)L_childFilterNode;
							String compOper = funcName;

							if (negationLevel != 0) {
								log("orig compOper was: " + compOper);
								// A negated sameTerm is recorded under the operator name DIFFTERM,
								// not by keeping a negation flag.
								compOper = "DIFFTERM";
								log("NEGATED compOper is: " + compOper);
							}

							ASTTripleAtom R_atom = (ASTTripleAtom)R_childFilterNode;


							// Two-variable comparisons go to the separate two-variable list and
							// are not marked as handled.
							if (L_atom.type == 0 &&
								R_atom.type == 0) {
								String relationalExpr = "sameTerm(<var>,<var>) -- NOT NATIVELY IMPLEMENTED YET";

								log("addFilter: recording: " + relationalExpr);

								ASTTripleAtom[] RARR = new ASTTripleAtom[1];
								RARR[0] = R_atom;
								RelExpr relExpr = new RelExpr(L_atom, compOper, RARR, filter, 0L);

								TwoVarRelExprFilterList_for_BGP.add(relExpr);

							} else {
								ASTTripleAtom[] RARR = new ASTTripleAtom[1];
								RARR[0] = R_atom;
								RelExpr relExpr = new RelExpr(L_atom, compOper, RARR, filter, 0L);
								// At most one side is a variable here; the expression is inverted
								// only when that variable is on the right.
								if (R_atom.type == 0) {
									relExpr.InvertRelExpr();
								}

								RelExprFilterList_for_BGP.add(relExpr);
								filterHandledNatively = true;
							}
						}
					}
				}

			} else if (nodeType == 80 && numChildren >= 3) { // relational expression
				log("got RelationalExpression");


				// ASTRelationalExpression: JJTTRIPLEATOM  JJTCOMPARISONOPERATOR JJTTRIPLEATOM
				//                          JJTTRIPLEATOM  JJTCOMPARISONOPERATOR >= 1 JJTTRIPLEATOM
				SimpleNode L_childFilterNode =  (SimpleNode)filterTree.jjtGetChild(0);
				SimpleNode M_childFilterNode =  (SimpleNode)filterTree.jjtGetChild(1);
				SimpleNode R_childFilterNode =  (SimpleNode)filterTree.jjtGetChild(2);


				int L_childFilterNodeType = L_childFilterNode.id;
				int M_childFilterNodeType = M_childFilterNode.id;
				int R_childFilterNodeType = R_childFilterNode.id;

				log("L_childFilterNodeType: " + L_childFilterNodeType);
				log("M_childFilterNodeType: " + M_childFilterNodeType);
				log("R_childFilterNodeType: " + R_childFilterNodeType);

				// middle node must be a comparison operator (81)
				if (M_childFilterNodeType == 81) {

					ASTComparisonOperator CompOper = (ASTComparisonOperator)M_childFilterNode;
					String compOper = CompOper.name;
					log("[RE] ASTComparisonOperator: " + compOper);

					// operators and their negations, position by position
					List<String> LheOPERlist =    Arrays.asList("=", "!=", ">",   "<",   ">=",   "<=", "IN",   "NOT IN");
					// Each entry is the negation of the entry at the same index in LheOPERlist, so
					// a negated "?x > 5" becomes "?x <= 5" and a negated IN becomes NOT IN.
					List<String> RheOPERlist =    Arrays.asList("!=", "=", "<=",  ">=",  "<",    ">",  "NOT IN",    "IN");

					int index = LheOPERlist.indexOf(compOper);

					// Operators not in LheOPERlist, and so with no known negation, are left to
					// general filter processing.
					if (index == -1) {
						// No native handling of filters with unknown operators
						log("[RE] no native handling of orig compOper: " + compOper);
						filterHandledNatively = false;
					} else {

						if (negationLevel != 0) {
							log("orig compOper was: " + compOper);
							compOper = RheOPERlist.get(index);
							log("NEGATED compOper is: " + compOper);
						}


						if (L_childFilterNodeType == 73 &&
							R_childFilterNodeType == 73) {

							log("[RE] JJTTRIPLEATOM  JJTCOMPARISONOPERATOR JJTTRIPLEATOM ");
							ASTTripleAtom L_atom = (ASTTripleAtom)L_childFilterNode;
							ASTTripleAtom R_atom = (ASTTripleAtom)R_childFilterNode;

							log("[RE] " + L_atom.name + " " + CompOper.name + " " + R_atom.name);

							// Child 0 is the left operand and child 1 the operator, so the values
							// number numChildren-2. For "?x IN (1, 2, 3)" that is 5 children and 3
							// values; a plain comparison has 3 children and 1 value.
							ASTTripleAtom[] RARR = new ASTTripleAtom[numChildren-2];
							RARR[0] = R_atom;

							if (L_atom.type == 0 &&
								R_atom.type == 0) {


								// IN or NOT IN between two variables is neither recorded nor
								// handled, so the filter stays non-native.
								if (compOper.equals("IN") || compOper.equals("NOT IN")) {
									// IN / NOT IN between two variables is not recorded
								} else {
									String relationalExpr = "<var> " + compOper + " <var> " + "NOT NATIVELY IMPLEMENTED YET";

									log("addFilter: recording: " + relationalExpr);

									RelExpr relExpr = new RelExpr(L_atom, compOper, RARR, filter, 0L);

									TwoVarRelExprFilterList_for_BGP.add(relExpr);
									log("added to TwoVarRelExprFilterList_for_BGP: relExpr=" + relExpr);
									log(TwoVarRelExprFilterList_for_BGP.toString());

									// flag 0x8000: treat filters with 2 variables as handled
									if ((ctx.R2RFlags &
											0x8000L) > 0L) {
										log("addFilter: recording: " + relationalExpr + " ... TRYING OUT b/c of RDB2RDF_SKIP_SPARQL_2V_FILTER=T flag");
										filterHandledNatively = true;
									}
								}

							} else {


								if (compOper.equals("IN") || compOper.equals("NOT IN")) {
									boolean INisItVector = true;

									// Every IN value must be a non-variable triple atom. Otherwise
									// the method returns false before recording anything, although
									// the filter is already in filterSet_for_BGP.
									for (int cCnt = 2; cCnt < numChildren; cCnt++) {

										SimpleNode RARR_childFilterNode =  (SimpleNode)filterTree.jjtGetChild(cCnt);
										int RARR_childFilterNodeType = RARR_childFilterNode.id;

										if (!(RARR_childFilterNodeType == 73)) {
											INisItVector = false;
											break;
										}

										ASTTripleAtom RARRchildFilterNode = (ASTTripleAtom)RARR_childFilterNode;
										if (RARRchildFilterNode.type == 0) {
											INisItVector = false;
											break;
										}
										RARR[cCnt-2] = RARRchildFilterNode;
										log("added R_atoms[" + (cCnt-2) + "]: " + RARR[cCnt-2].toString());
									}

									if (!INisItVector) {
										return false;
									}
								}

								RelExpr relExpr = new RelExpr(L_atom, compOper, RARR, filter, 0L);
								// Same rule as for sameTerm: invert only when the right side is
								// the variable.
								if (R_atom.type == 0) {
									relExpr.InvertRelExpr();
								}

								RelExprFilterList_for_BGP.add(relExpr);
								log("added relExpr=" + relExpr);
								log(RelExprFilterList_for_BGP.toString());
								filterHandledNatively = true;

							}					
						} else if ((L_childFilterNodeType == 90 &&
										R_childFilterNodeType == 73) ||
							(L_childFilterNodeType == 73 &&
										R_childFilterNodeType == 90)) {


							SimpleNode L_operandNode;
							SimpleNode R_operandNode;

							log("[RE] Instantiation of relational expression atoms: L_atom and R_atom:");

							if (L_childFilterNode instanceof ASTIRIrefOrFunction) {
								log("[RE] JJTIRIREFORFUNCTION  JJTCOMPARISONOPERATOR JJTTRIPLEATOM ");
								L_operandNode = (ASTIRIrefOrFunction) L_childFilterNode;
								R_operandNode = (ASTTripleAtom) R_childFilterNode;
							} else {
							    log("[RE] JJTTRIPLEATOM JJTCOMPARISONOPERATOR JJTIRIREFORFUNCTION ");
								L_operandNode = (ASTTripleAtom) L_childFilterNode;
								R_operandNode = (ASTIRIrefOrFunction) R_childFilterNode;
							}


							try {
								log("[RE] " + L_operandNode.printSPARQLText());
                                log("[RE] " + CompOper.printSPARQLText());
								log("[RE] " + R_operandNode.printSPARQLText());

							} catch (ParseException e) {
								log(e.toString());
							}

							// Comparisons that mix an IRIref or function call with a triple atom
							// are never handled natively; their text is only logged.
							filterHandledNatively = false;
							log("[RE] For the moment we are not handling natively regular expressions that involve JJTIRIREFORFUNCTION ");

						} else {
							log("[RE] unknown combination of operands/operand");
						}
					}

				} else {
					log("[RE] unknown operand: " + M_childFilterNode.toString());
				}

			} else if (nodeType == 90 && numChildren == 3) { // IRIrefOrFunction

				log("got IRIrefOrFunction with numChildren=" + numChildren);
				SimpleNode L_childFilterNode =  (SimpleNode)filterTree.jjtGetChild(0); // function name
				SimpleNode M_childFilterNode =  (SimpleNode)filterTree.jjtGetChild(1);
				SimpleNode R_childFilterNode =  (SimpleNode)filterTree.jjtGetChild(2);


				int L_childFilterNodeType = L_childFilterNode.id;
				int M_childFilterNodeType = M_childFilterNode.id;
				int R_childFilterNodeType = R_childFilterNode.id;

				// Child 0 is cast to a triple atom before its node type is compared with 73.
				ASTTripleAtom L_atom = (ASTTripleAtom)L_childFilterNode;
				log("[ML] L_atom.name: " + L_atom.name);
				// textContains passes this test only when all three children are triple atoms; the
				// other listed functions pass on their name alone.
				if ((ogcTypesOI.contains(L_atom.name) &&
					!L_atom.name.equals("http://xmlns.oracle.com/rdf/textContains")) ||
					(L_childFilterNodeType == 73 &&
							M_childFilterNodeType == 73 &&
							R_childFilterNodeType == 73)) {

					if (L_atom.type == 1 &&
						ogcTypesOI.contains(L_atom.name)) {


						log("We will try processing this filter condition");

						if (L_atom.name.equals("http://xmlns.oracle.com/rdf/textContains")) {
							log("start processing filter: " + L_atom.name);

							ASTTripleAtom MR1_atom = (ASTTripleAtom)M_childFilterNode;
							ASTTripleAtom LR2_atom = (ASTTripleAtom)R_childFilterNode;

							// variable matched against a literal (type 3)
							if (MR1_atom.type == 0 &&
								LR2_atom.type == 3) {

								String compOper = "LIKE";
								if (negationLevel != 0) {
									compOper = "NOT LIKE";
								}
								log("start processing filter as: " + MR1_atom.name + " " + compOper + " " + LR2_atom.name);

								ASTTripleAtom[] RARR = new ASTTripleAtom[1];
								RARR[0] = LR2_atom;

								RelExpr relExpr = new RelExpr(MR1_atom, compOper, RARR, filter, 0L);

								RelExprFilterList_for_BGP.add(relExpr);
								// The count of stripped "!" operators travels with the expression
								// for the geometry and text functions.
								relExpr.setNotNegatedFilterLevel(notNegatedFilterLevel);

								log("added relExpr=" + relExpr);
								log(RelExprFilterList_for_BGP.toString());
								filterHandledNatively = true;
							} else {
								log("cannot process: LIKE filter args types are diff than expected: " +
									   MR1_atom.type + " AND " + LR2_atom.type);
							}

						} else if (ogcTypesOI.contains(L_atom.name)) {

							log("start processing OGCF filter: " + L_atom.name);
							String M_atomName = L_atom.name;
							log("start processing OGCF filter M_atomName: " + M_atomName);

							ASTTripleAtom[] RARR = null;

							// The geometry functions keep no operands of their own; the whole
							// filter goes along in the expression.
							RelExpr relExpr = new RelExpr(null, M_atomName, RARR, filter, 2L);
							RelExprFilterList_for_BGP.add(relExpr);
							relExpr.setNotNegatedFilterLevel(notNegatedFilterLevel);

							filterHandledNatively = true;
							log("added relExpr=" + relExpr);
							log(RelExprFilterList_for_BGP.toString());
						} else {
							log("cannot process: IRIrefOrFunction=" + L_atom.name);
						}

					} else {
						log("cannot process: IRIrefOrFunction " + L_atom.name + " NOT in the list " + ogcTypesOI);
					}

				} else {
					log("cannot process: IRIrefOrFunction: childFilterNodeTypes are diff than expected: " + L_childFilterNodeType + " " +M_childFilterNodeType + " " + R_childFilterNodeType);
				}

			} else if (nodeType == 90 && numChildren >= 4) {

				log("got IRIrefOrFunction with numChildren=" + numChildren);
				SimpleNode L_childFilterNode =  (SimpleNode)filterTree.jjtGetChild(0); // function name
				SimpleNode M_childFilterNode =  (SimpleNode)filterTree.jjtGetChild(1);
				SimpleNode R_childFilterNode =  (SimpleNode)filterTree.jjtGetChild(2);
				SimpleNode X_childFilterNode =  (SimpleNode)filterTree.jjtGetChild(3);


				int L_childFilterNodeType = L_childFilterNode.id;
				int M_childFilterNodeType = M_childFilterNode.id;
				int R_childFilterNodeType = R_childFilterNode.id;
				int X_childFilterNodeType = X_childFilterNode.id;


				if (L_childFilterNodeType == 73) {
					ASTTripleAtom L_atom = (ASTTripleAtom)L_childFilterNode;
					// relate needs its fourth argument, the mask, to be a triple atom; any other
					// node ends native handling here.
					if (L_atom.name.equals("http://www.opengis.net/def/function/geosparql/relate") &&
						!(X_childFilterNodeType == 73)) {
						log("Unsupported function: http://www.opengis.net/def/function/geosparql/relate -- expecting plain or xsd:string literal at position 3");
						return filterHandledNatively;
					}

					ASTTripleAtom X_atom = (ASTTripleAtom)X_childFilterNode;
					if (L_atom.type == 1 &&
						ogcTypesOI.contains(L_atom.name)) {

						log("We will try processing this filter condition: " + L_atom.name);

						if (L_atom.name.equals("http://www.opengis.net/def/function/geosparql/relate") ||
							L_atom.name.equals("http://xmlns.oracle.com/rdf/geo/relate") ||
							L_atom.name.equals("http://xmlns.oracle.com/rdf/geo/withinDistance")) {


							log("start processing OGCF filter: " + L_atom.name);
							String FNAM_atomName   = L_atom.name;
							log("FNAM_atomName : " + FNAM_atomName);

							// The fourth argument is passed on with the expression; no left
							// operand or value array is given for these functions.
							RelExpr relExpr = new RelExpr(null, FNAM_atomName, null,
									filter, 2L, X_atom);

							relExpr.setNotNegatedFilterLevel(notNegatedFilterLevel);
							RelExprFilterList_for_BGP.add(relExpr);
							log(relExpr.toString());
							filterHandledNatively = true;
						} else {
							log("cannot process: IRIrefOrFunction=" + L_atom.name + " mask=" + X_atom.name);
						}
					} else {
						log("cannot process: IRIrefOrFunction " + L_atom.name + " NOT in the list " + ogcTypesOI);
					}
				} else {
					log("cannot process: IRIrefOrFunction: childFilterNodeTypes are diff than expected: " + L_childFilterNodeType + " " +M_childFilterNodeType + " " + R_childFilterNodeType + " " + X_childFilterNode);
				}

			}

			log("****");
			Set<String> filterVars = filter.getVars();
			Set<String> definiteBoundVars = getDefiniteBoundVars();

			// Native handling requires every filter variable to be definitely bound by this
			// pattern.
			if (!definiteBoundVars.containsAll(filterVars)) {
				filterHandledNatively = false; // no native handling involving potentially unbound variables
				log("addFilter: no native handling involving potentially unbound variables");
				// Reached from every branch, so a filter marked native a moment ago is reverted to
				// non-native when any of its variables may be unbound.
				RelExprFilterList_for_BGP.remove(RelExprFilterList_for_BGP.size()-1);
			} else if (filterHandledNatively) {
				log("addFilter: adding filter to list: " + filter.toString());
				// Only filters that are handled natively and fully bound end up in the list
				// returned by getFilters.
				filters.add(filter);
			}
		} else {
			log("nodeType=" + nodeType + " not in the list: " + nodeTypesOI.toString());
		}

		log("addFilter: returning: " + filterHandledNatively);
		return filterHandledNatively;
	}

	@Override
	public Set<String> getAllLexVars() {
		Set<String> vSet= getBGPVars();
		log("getAllLexVars: returning vSet=" + vSet);
		return vSet;
	}

	@Override
	public Set<String> getOptionalBGPVars() {
		Set<String> vSet= Collections.emptySet();
		return vSet;
	}

	@Override
	public Set<String> getRequiredLexVars() {
		Set<String> vSet= getBGPVars();
		log("getRequiredLexVars: returning vSet=" + vSet);
		return vSet;
	}

	@Override
	public boolean addLexVar(String var) {
		return true;
	}

	/**
	 * Always returns an empty set, so none of the given variables is reported as added.
	 */
	@Override
	public Set<String> addLexVars(Set<String> vSet) {
		Set<String> added = new HashSet<String>();

		return added;
	}


	@Override
	public Set<String> getBGPVars() {

		Set<String> vSet= getTriplePatternVars();

		// active graph given as a variable (type 0 or 9)
		if (graphQuery && activeGraph != null &&
				(activeGraph.type == 0 || activeGraph.type == 9)) {
			vSet.add(activeGraph.name.toUpperCase());
		}
		log("getBGPVars: returning vSet: " + vSet);
		return vSet;
	}

	@Override
	public Set<String> getBGPAndPushedVars() {
		return getBGPVars();
	}

	@Override
	public Set<String> getMandatoryBGPVars() {

		return getBGPVars();

	}


	@Override
	public Set<String> getBindVars() {
		return new HashSet<String>();
	}





	@Override
	public void pushBGP(SPARQLBGP bgp, String nullVar) {
		// no BGP push down

	}



	@Override
	public boolean needsParentBGPPushDown() {
		return false;
	}



	@Override
	public List<Filter> getFilters() {
		return filters;
	}

	@Override
	public String buildSubQForCLOB(String table, String column, String alias) throws SQLException {

		// The value table name is the object-name prefix followed by RDF_VALUE$.
		return QueryUtils.buildSubQForCLOB(table, column, alias,
				 ctx.clnPfxForRdfObjName + "RDF_VALUE$", ctx.clnNetworkName);
	}

	@Override
	public String buildSubQForCLOB(String table, String column, String alias, Set<String> cVars)
			throws SQLException {

		// The extra variable set has no effect on the subquery built here.
		return buildSubQForCLOB(table, column, alias);
}



	@Override
	public void genOuterSelectComponents(Set<String> projectVars, Set<String> outerVars,
			Map<String, List<String>> colMap, String[] varFullNames,
			String[] colNames, Map<String, String> var2ColMap,
			Set<String> skipDupCheck) throws SQLException {

		QueryUtils.genOuterSelectComponents(projectVars, outerVars,
				colMap, varFullNames, colNames, var2ColMap,
				ctx.clnPfxForRdfObjName+"RDF_VALUE$", skipDupCheck, false, ctx.clnNetworkName);
	}


	@Override
	public boolean verifyPushedBGP() {
		// no pushDown is done
		return true;
	}


	@Override
	public void popSPMAuxTabsInfo() {
		// do nothing
	}

	@Override
	public Set<String> getSPMAuxValueVars() {

		Set<String> valueVars = Collections.emptySet();

		return valueVars;
	}

	@Override
	public void addJoinVarsForHint(Set<String> joinVars) {
		// NO NEED TO DO ANYTHING HERE
	}

	@Override
	public Set<String> getJoinVarsForHint() {


		Set<String> joinVars = new HashSet<String>();

		return joinVars;
	}

	@Override
	public String distinctGraphsQuery(String gVar, boolean asProjected) { 

		// This method returns null in every case; when gVar is given it also logs the
		// triple-pattern row sets.
		if (gVar == null || gVar.equals("")) {

			return null;
		}
		
		log("distinctGraphsQuery: gVar=" + gVar + " isProjected=" + asProjected);
		log("RRrowSet_for_TriplePattern is : \n");
		printMapSet(RRrowSet_for_TriplePattern,  ctx); 
		
		
		return null;
	}


}
