/*
 * Translates a parsed SPARQL query into SQL text over the triple row source and the RDF_VALUE$
 * value table. There are two paths. In the flat path, buildJoin_LINK and buildJoin_VALUE fill
 * select, from and where vectors, and buildSQLQuery joins them into one statement. In the main
 * path, buildSQLfromSPARQL flattens and optimizes the AST, turns it into ClauseTreeNode trees and
 * validates their filters; sparqlToSQL then translates each tree into nested left outer joins
 * aliased r1 and r2. performJoinWithValuesOptimized wraps that result as view R and joins value
 * rows, where each variable owns eight output columns and pidArray lists the positions to fill.
 * Hint flags parsed from HINT0, the union flag and the model settings copied in resolveModels are
 * instance state read during generation, so they must be set before the SQL is built.
 */
package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/** Generates SQL statements from SPARQL triple patterns and filters.
    @see TranslateEngine
 */
public class GenerateQuery
{
    /**
     * Value-table name with a trailing space. buildSQLQuery(boolean) recognizes value-table FROM
     * entries by this prefix, and translateTopLevelHint cuts exactly this many characters to
     * recover the alias.
     */
    public static final String MDSYS_RDFVTAB_N_SPACE = "\"MDSYS\".RDF_VALUE$ ";
    /**
     * Name of the branch-label column of a union query. buildOrderByClause sorts and DECODEs on
     * R.RDF$L, and the select builders pass it through as RDF$L.
     */
    public static final String UNION_ID_COL = "RDF$L";

    /**
     * WITH-clause entries of the form "alias AS (...)", appended by addWithMap in call order;
     * buildSQLQuery and sparqlToSQL prefix them to the statement.
     */
    Vector withVec;
    /**
     * Select, from and where fragments of the flat single-block path; concatVec joins them with ",
     * " or " AND ".
     */
    Vector selectVec;
    Vector fromVec;
    Vector whereVec;
    StringBuffer hintStr;
    /**
     * Set by the non-final buildHint pass when a well-formed HINT0={...} is found. It changes
     * id-column selection, canon-mode fallback, root column pushing and the final hint.
     */
    boolean hint0present;
    /**
     * Raw option string. Every option is found by substring search, so keywords are matched
     * case-sensitively except HINT0 itself.
     */
    String queryOptions;
    /**
     * True when the options contain "LOG=5"; it enables the many QueryUtils.log traces.
     */
    boolean m_bLog = false;

    /**
     * Alias to the parenthesized WITH block text, filled by addWithMap.
     */
    Map withAliasToSqlMap;
    /**
     * Triple row-source text copied from the context in resolveModels. buildJoin_LINK uses it as
     * the FROM source under NO_USE_WITH.
     */
    String basicTriples;
    /**
     * Set by NO_USE_WITH in HINT0. It selects basicTriples as the triple source, drops the WITH
     * clause of the flat statement and enables column groups.
     */
    boolean noUseWith;
    /**
     * Cleared by NO_OPT_TRANSITIVITY. While true (together with NO_USE_WITH), LEADING positions
     * and column groups are recorded for adjustWhereVec.
     */
    boolean optTrans;
    // alias named in a LEADING hint -> its position within that hint
    HashMap hint0leadPosMap;

    /**
     * Defaults to true. USE_WITH in HINT0 clears it, and only then does sparqlToSQL prefix the
     * WITH list.
     */
    boolean sparqlNoUseWith;
    /**
     * Set by GET_EXACT_VALUES in HINT0 and passed to bgpToSQL.
     */
    boolean sparqlUseExact;
    /**
     * Virtual-model settings copied from the context in resolveModels. When useVM is set, the view
     * replaces the triple source and no WITH clause is added.
     */
    String vmViewName;
    boolean useVM;
    /**
     * Copied from the context. When true, forward-referencing filters are only logged instead of
     * flagging an error.
     */
    boolean relaxFilter;
    /**
     * Set by validateVarReferences when a filter uses a variable not yet bound. It adds RDF$L
     * label columns in the wrappers and keeps id columns in the final select.
     */
    boolean probFilterExists;
    /**
     * Set by setIsUnionQuery; it turns on branch labels, outer selects and outer joins to the
     * value table.
     */
    boolean unionQuery;
    /**
     * Next ClauseTreeNode id. It is shared by buildCTUnionList and createClauseTree, so node ids
     * are unique within one generator.
     */
    private int ctnIdCtr;
    public static final int USE_WITH_HEURISTIC_THRESHOLD = 3;
    /**
     * Adds DISTINCT after the hint in both buildSQLQuery forms.
     */
    protected boolean distinct;

    /**
     * When a flat query has no variables, COUNT(*) is selected instead of null.
     */
    private boolean m_bMagicSet = false;
    /**
     * Join and merge switches copied from the context in resolveModels. disableNoMerge,
     * enableNoMerge and noPushVal steer the final hint and value pushing, and the all* flags add
     * join hints in constructSelect.
     */
    private boolean disableNoMerge = false;
    private boolean enableNoMerge = false;
    private boolean allBgpHash;
    private boolean allBgpNL;
    private boolean allNoMerge;
    private boolean allSwap;
    private boolean allOrdered;
    private boolean noPushVal;


    /**
     * Logs each entry of the map on its own line for debugging. Keys are cast to String, so a map
     * with keys of another type throws ClassCastException.
     */
    public static void dumpHashMap(HashMap b)
    {
	int iPos = 0;
	for (String k : (Set<String>) b.keySet())
	{
	  String cTrip = "key#" + iPos + ": " + k + "=>" + b.get(k) + "\n";
	  QueryUtils.log(cTrip);
	  iPos++;
	}
    }

    /**
     * Logs each element of the vector with its index, one per line.
     */
    public static void dumpVector(Vector b)
    {
	for (int iPos = 0; iPos < b.size(); iPos++)
	{
	  String cTrip = "Entry#" + iPos + " =>" + b.elementAt(iPos) + "\n";
	  QueryUtils.log(cTrip);
	}
    }

    /**
     * Node of the covering tree built for each top-level branch by populateCoveringTree. The key
     * is the branch index, extended by "$j" for the j-th branch of each union passed on the way
     * down. varList holds the R.<var>$RDFVID columns bound along that path, which become ORDER BY
     * columns for the branch.
     */
    private class CoveringTreeNode
    {
        public String key;
        public List<String> varList;
        List<CoveringTreeNode> children;

        public CoveringTreeNode(String key1)
        {
            key = key1;
            varList = new ArrayList<String>();
            children = new ArrayList<CoveringTreeNode>();
        }
    }

    /**
     * Creates a generator with empty SQL parts and default flags. Only "LOG=5" is read from
     * queryOptions here; the rest of the option string is searched later by buildHint,
     * buildJoin_VALUE and the hint helpers.
     */
    GenerateQuery(boolean m_bMagicSet, String queryOptions)
    {
		this.queryOptions = queryOptions;
		if (this.queryOptions != null)
		{
		  m_bLog = this.queryOptions.indexOf("LOG=5")>=0 ;
		}
		withVec = new Vector();
		selectVec = new Vector();
		fromVec = new Vector();
		whereVec = new Vector();
		hintStr = new StringBuffer(" ");
		hint0present = false;

		withAliasToSqlMap = new HashMap();
		basicTriples = "";
		noUseWith = false;
		optTrans = true;
		hint0leadPosMap = new HashMap();

		sparqlNoUseWith = true ;
		sparqlUseExact = false ;
		vmViewName = null ;
		useVM = false ;
		relaxFilter = false ;
		probFilterExists = false;
		unionQuery = false;
		distinct = false;
		this.m_bMagicSet = m_bMagicSet;
		disableNoMerge = false;
		enableNoMerge = false;
		allBgpHash = false;
		allBgpNL = false;
		allNoMerge = false;
		allSwap = false;
		allOrdered = false;
		noPushVal = false;
		ctnIdCtr = 0;
    }
    /**
     * Creates a generator with no options and no magic-set counting.
     */
    GenerateQuery() {
    	this(false, null);
    }
    /** build join (SQL code) for the link table

	@param context data structure to store term info
	@param stNode AST node
    */
	public void buildJoin_LINK(SQLGenContext context, SimpleNode stNode)
	{
	  if (m_bLog)
		QueryUtils.log("Processing=> "+ stNode.toString() + " child-count=" + stNode.jjtGetNumChildren() + "\n");

	  // A node with id 4 or 47 is taken as one triple pattern: its first three children are the
	  // subject, predicate and object atoms. Any other node is only walked for its children. Each
	  // triple takes the next alias t0, t1, ... from context.nTriples, and the hint parser later
	  // checks triple aliases against that count.
	  if (stNode.id == 4 || stNode.id == 47)
	  {
		int tid = context.nTriples ++;
		String tid_name = "t" + tid;
		// Columns matched to the subject, predicate and object, indexed by child position k.
		String[] colIds = { "START_NODE_ID", "P_VALUE_ID" ,"CANON_END_NODE_ID"  };

		for (int k=0; k<3; k++)
		{
			ASTTripleAtom t = (ASTTripleAtom)stNode.jjtGetChild(k);
			// Membership in a subquery that returns no rows. A constant missing from the URI or
			// literal maps therefore makes the join empty instead of failing.
			String kFailJoinKeywords1 = " IN (SELECT NULL FROM mdsys.rdf_namespace$ where rownum < 1) ";
			switch (t.type)
			{
				case 0: // variable
				{
					// A variable that is already mapped joins this column to its first occurrence,
					// and that first occurrence stays the mapping. Example: ?x as subject of t0
					// and object of t1 gives the mapping t0.START_NODE_ID and the condition
					// t1.CANON_END_NODE_ID = t0.START_NODE_ID.
					String bMap = context.varMap.getMappingByName(t.name);
					if (bMap != null)
					{
					  whereVec.add(tid_name + "." + colIds[k] + " = " + bMap);
					  // With HINT0 and NO_USE_WITH, the equal column is also recorded in the
					  // variable's column group. adjustWhereVec later uses that group to swap in
					  // the column of the earliest LEADING alias.
					  if (hint0present && noUseWith)
					  {
					    context.varMap.addtoColGroup(t.name, tid_name + "." + colIds[k]);
					  }
					  break;
					}

					String bCanonMap = tid_name+"."+colIds[k];
					context.varMap.addMapping (t.name, bCanonMap);
					// In the object position, the exact value is END_NODE_ID unless the variable
					// was marked GET_CANON_VALUE. If it was marked EXACT_VIA_FUNCTION, the NVL
					// expression is used instead; it yields END_NODE_ID when that column is
					// present and falls back to the canonical id when END_NODE_ID is null. Both
					// marks come from the non-final buildHint pass, so that pass has to run before
					// this method.
					if (k == 2 && !context.varMap.getAlwaysCanonNamesByName(t.name.toUpperCase()))
					{
					  if (!context.varMap.getFuncExactNamesByName(t.name.toUpperCase()))
					    context.varMap.addExactMapping (t.name, tid_name+"."+"END_NODE_ID");
					  else
					    context.varMap.addExactMapping(t.name, "NVL(case when " + tid_name +"."+ colIds[k] + "=" +
					                              tid_name + "." + "END_NODE_ID" +
					                              " then null else " + tid_name + "." + "END_NODE_ID" +
					                              " end," + tid_name + "." + colIds[k] + ")");
					}
					else
					  context.varMap.addExactMapping (t.name, bCanonMap);
					break;
			    }

			  case 1: // URI
			  {
					// URIs are resolved to ids in context.URImap beforehand; an unknown URI gets
					// the empty-result condition.
					String uNum = context.URImap.get(t.name);
				    if (uNum != null)
						whereVec.add(tid_name + "." + colIds[k] + " = " + uNum);
				    else
						whereVec.add (tid_name+"."+colIds[k]+ kFailJoinKeywords1 ) ;
					break;
			      }

			      case 2:
			      case 3:
			      case 4:
			      case 5:
			      case 6: // literals
			      {
				  // Literals are looked up by the atom object itself, so litMap has to be keyed by
				  // these ASTTripleAtom nodes.
				  String uNum = context.litMap.get(t);
				  if (uNum != null)
				    whereVec.add (tid_name + "." + colIds[k] + " = " + uNum) ;
				  else
				    whereVec.add (tid_name+"."+colIds[k]+ kFailJoinKeywords1 ) ;
				  break;
			      }

			      default:
				  break;
			  }
		}

		ASTTripleAtom p = (ASTTripleAtom)stNode.jjtGetChild(1);
		// Row source for the alias: the virtual model view when useVM is set, basicTriples under
		// NO_USE_WITH, and context.srcTabName otherwise. All of these come from resolveModels.
		if (useVM)
		  fromVec.add(vmViewName + " " + tid_name);
		else if (noUseWith)
		  fromVec.add(basicTriples + " " + tid_name);
		else
		  fromVec.add(context.srcTabName + " " + tid_name);

		// A fourth child is translated recursively, so chained patterns add further aliases to the
		// same vectors.
		if (stNode.jjtGetNumChildren() == 4)
		{
			buildJoin_LINK (context, (SimpleNode)stNode.jjtGetChild(3));
		}
	  }
	  else
	  {
		for (int k=0; k<stNode.jjtGetNumChildren(); k++)
		{
			buildJoin_LINK (context, (SimpleNode)stNode.jjtGetChild(k));
		}
	  }
	}

    /** build join (SQL code) for VALUE
	@param context data structure to store term info
    */
    public void buildJoin_VALUE(SQLGenContext context, int[]  pidArray)
    {
    	// With no variables, one placeholder column is selected and no value table is joined.
    	if (context.varMap.size() == 0)
    	{
	    	if (m_bMagicSet)
	    		selectVec.add("COUNT(*)");
    		else
	    		selectVec.add ("null") ;
    	}
		else
		{
		  // The options are padded with a blank on both sides so that " NOHINT " also matches at
		  // the start or end of the string.
		  String hCurrent = " ";
		  if (queryOptions != null)
		  {
		  	hCurrent = " " + queryOptions.trim() + " ";
		  }

		  // iPid: position in pidArray, iCol: running output column number
		  int iPid = 0;
		  int iCol = 0;
		  // Each variable owns eight consecutive output columns: name, id, prefix, suffix, value
		  // type, long value, literal type and language. pidArray, when given, lists the wanted
		  // column numbers in ascending order, and iPid moves only on a match. Example: pidArray
		  // {1, 2} selects the id and prefix of the first variable, fills its other six columns
		  // and all later columns with null, and joins no value table for the later variables.
		  for (int iVar = 0; iVar < context.varMap.size(); iVar++)
		  {
			boolean curColOut = false;

			String valueAlias = "v" + iVar;
			String varName = context.varMap.getNameByIndex(iVar);
			String vMap;
			// Variables that may be literals use the exact mapping from buildJoin_LINK instead of
			// the canonical one.
			if (context.varMap.getMaybeLiteralByIndex(iVar))
			  vMap = context.varMap.getExactMappingByIndex(iVar);
			else
			  vMap = context.varMap.getMappingByIndex(iVar);

			// name
			if ( pidArray == null || (iPid < pidArray.length && iCol == pidArray[iPid]))
			{
               selectVec.add (valueAlias + ".VNAME_PREFIX || " + valueAlias + ".VNAME_SUFFIX \"" + varName + "\"") ;
			   iPid++;
			   curColOut = true;
			}
			else
			   selectVec.add ("null");

			iCol++;
			if ( pidArray == null || (iPid < pidArray.length && iCol == pidArray[iPid]) )
			{
			  // id
		      String SelColName = varName + "$RDFVID";
		      // The id is read from the value table when another column of this variable already
		      // needs that table, or when neither HINT0 nor NOHINT is in force. Otherwise it is
		      // read straight from the triple column, so a variable that asks only for its id
		      // causes no value join.
		      if( curColOut || (!(hint0present ||
		                        hCurrent.indexOf(" NOHINT ")>=0  || hCurrent.indexOf(" NOHINT=T ")>=0)) )
			  {
		       selectVec.add (valueAlias + ".VALUE_ID \"" + SelColName + "\"");
		       curColOut = true;
		      }
		      else
               selectVec.add(vMap + " \"" + SelColName + "\"");
			  iPid++;
			}
			else
			{
               selectVec.add ("null");
 		    }

 		    iCol++;
        	if ( pidArray == null || (iPid < pidArray.length && iCol == pidArray[iPid]) )
			{
		      String SelColName = varName + "$_PREFIX";
               selectVec.add (valueAlias + ".VNAME_PREFIX \"" + SelColName + "\"") ;
			  iPid++;
			  curColOut = true;
			}
			else
			   selectVec.add ("null");

		    iCol++;
        	if ( pidArray == null || (iPid < pidArray.length && iCol== pidArray[iPid]) )
			{
		      String SelColName = varName + "$_SUFFIX";
               selectVec.add (valueAlias + ".VNAME_SUFFIX \"" + SelColName + "\"") ;
			  iPid++;
			  curColOut = true;
			}
			else
			   selectVec.add ("null");

		   iCol++;
       	   if ( pidArray == null || (iPid < pidArray.length && iCol== pidArray[iPid] ))
	       {
		      // Maps the stored VALUE_TYPE to URI, BLN or LIT; every code other than UR and BN
		      // counts as a literal.
		      String SelColName = varName + "$RDFVTYP";

		      StringBuffer sb = new StringBuffer();
		      String cRd = valueAlias + ".VALUE_TYPE";
		      sb.append("CASE ");
		      sb.append("WHEN ");
		      sb.append(cRd);
		      sb.append(" = 'UR' THEN '");
		      sb.append("URI");
		      sb.append("'\n");

		      sb.append(" WHEN ");
		      sb.append(cRd);
		      sb.append(" = 'BN' THEN '");
		      sb.append("BLN");
		      sb.append("'");

			  sb.append("\n ELSE '");
			  sb.append("LIT");
			  sb.append("'");
			  sb.append("\nEND\"");
			  sb.append(SelColName);
			  sb.append("\"");

		      selectVec.add(sb.toString());
			  iPid++;
			  curColOut = true;
			}
			else
			   selectVec.add ("null");

	       iCol++;
        	if ( pidArray == null || (iPid < pidArray.length && iCol == pidArray[iPid]))
			{
		      String SelColName = varName + "$RDFCLOB";
              selectVec.add ( valueAlias + ".LONG_VALUE \"" + SelColName +"\"") ;
			  iPid++;
			  curColOut = true;
			}
			else
			   selectVec.add ("null");

			iCol++;
    		if ( pidArray == null || (iPid < pidArray.length && iCol == pidArray[iPid]) )
			{
		      String SelColName = varName + "$RDFLTYP";
              selectVec.add ( valueAlias + ".LITERAL_TYPE  \"" + SelColName +"\"") ;
			  iPid++;
			  curColOut = true;
			}
			else
			   selectVec.add ("null");

	       iCol++;
           if ( pidArray == null || (iPid < pidArray.length && iCol == pidArray[iPid]) )
			{
		      String SelColName = varName + "$RDFLANG";
              selectVec.add ( valueAlias + ".LANGUAGE_TYPE \"" + SelColName +"\"") ;
			  iPid++;
			  curColOut = true;
			}
			else
			   selectVec.add ("null");

			iCol++;

			// No column of this variable is output, so neither its value table nor its join
			// condition is added.
			if (!curColOut)
			  continue;

	        // Joins value alias vN on the variable's mapping. The alias is also recorded as the
	        // projection that HINT0 items such as ?x resolve to.
	        fromVec.add (MDSYS_RDFVTAB_N_SPACE + valueAlias);

	        whereVec.add (valueAlias + ".VALUE_ID = " + vMap);

	        context.varMap.addProjection (varName, valueAlias);
            // Puts the value id into the variable's column group only when VALUE_ID is joined on
            // the canonical column. That holds when the variable is not maybe-literal (so the
            // canonical mapping was used) or when it always uses the canonical id.
            if (hint0present && noUseWith && optTrans &&
	            (!context.varMap.getMaybeLiteralByName(varName) ||
	              context.varMap.getAlwaysCanonNamesByName(varName.toUpperCase())))
            {
	          context.varMap.addtoColGroup(varName, valueAlias + ".VALUE_ID");
	        }
		  }
		}
	}

	/**
	 * Parses the HINT0={...} part of queryOptions in one of two passes. The non-final pass runs
	 * before SQL generation: it sets hint0present and the NO_USE_WITH, NO_OPT_TRANSITIVITY,
	 * USE_WITH and GET_EXACT_VALUES flags, and marks variables for GET_CANON_VALUE and
	 * EXACT_VIA_FUNCTION. The final pass runs once aliases exist and appends the optimizer hint
	 * comment to hintStr. A missing '=', '{' or '}' makes either pass return without effect.
	 */
	public void buildHint(SQLGenContext context, boolean bFinal)
	{
      String options = " ";
	  if(queryOptions != null)
 	  {
     	options = queryOptions;
	  }

	  if (m_bLog)
	    QueryUtils.log(context.varMap.toString() + "\n");

	  if (m_bLog)
      {
    	QueryUtils.log("HINT0 processing ... \n");
      }

      String szHintCopy = options;
      if (m_bLog)
        QueryUtils.log("Input HINT==> " + szHintCopy + "\n");

      int hHint0KeywordLen = "HINT0".length();
      // The keyword is found case-insensitively, but the rest of the text keeps its case. Example:
      // "hint0 = {LEADING(?x t0)} x" becomes "{ LEADING(?x t0) }" after the cuts below; only the
      // text up to the first '}' is kept.
      int iHint0Keyword = szHintCopy.toUpperCase().indexOf("HINT0");

      if (iHint0Keyword < 0)
      	return;

      String szHint0 = szHintCopy.substring(iHint0Keyword + hHint0KeywordLen, szHintCopy.length()).trim();
      if (m_bLog)
      	QueryUtils.log("1st cut: szHint0==> " + szHint0 + "\n");

      if ((szHint0.equals("")) || szHint0.charAt(0) != '=')
        return;
      szHint0 = szHint0.substring(1, szHint0.length()).trim();
      if (m_bLog)
        QueryUtils.log("2nd cut: szHint0==> " + szHint0 + "\n");

      if ( (szHint0.equals("")) || szHint0.charAt(0) != '{')
      	return ;

      int iScp;
      if ( (iScp = szHint0.indexOf("}")) < 0)
	    return  ;
      // Blanks are put inside the braces so that every keyword, including the first and the last,
      // is surrounded by spaces for the " KEYWORD " searches.
      szHint0 = "{ " + szHint0.substring(1, iScp) + " }";
      if (m_bLog)
        QueryUtils.log("HINT0 content==> " + szHint0 + "\n");

      if (bFinal)
      {
	      if (szHint0.indexOf("'") < 0 && szHint0.indexOf("--") < 0 && szHint0.indexOf(";") < 0 &&
	          szHint0.indexOf("/*") < 0  && szHint0.indexOf("*/") < 0)
		  {
		    computeSqlHint0(szHint0, true, context, m_bLog);
		    if (m_bLog)
              QueryUtils.log("final hint==> " + hintStr.toString() + "\n");
		  }
		  else
              QueryUtils.log("SKIPPED HINT0 due to presence of bad char seq: " + szHint0 + "\n");
      }
      else
      {
        hint0present = true;
		// Flag keywords match only with a blank on both sides, so NO_USE_WITH does not also set
		// the USE_WITH flag.
		if (szHint0.toUpperCase().indexOf(" NO_USE_WITH ") >= 0) noUseWith = true;
		if (szHint0.toUpperCase().indexOf(" NO_OPT_TRANSITIVITY ") >= 0) optTrans = false;
		if (szHint0.toUpperCase().indexOf(" USE_WITH ") >= 0) sparqlNoUseWith = false;
		if (szHint0.toUpperCase().indexOf(" GET_EXACT_VALUES ") >= 0) sparqlUseExact = true;
		computeSqlHint0(szHint0, false, context, m_bLog);
	  }
	  return;
	}

	public void computeSqlHint0(
	  String szHint0, boolean swVarQualifiersToo, SQLGenContext context, boolean m_bLog)
	{
		String P0p[] = { "RESULT_CACHE", "NO_REWRITE", "NO_QUERY_TRANSFORMATION", "ORDERED",
		                 "FIRST_ROWS", "ALL_ROWS"};
		String P1[] = { "LEADING", "USE_NL", "USE_HASH", "USE_MERGE", "NO_USE_NL", "NO_USE_HASH",
		                "NO_USE_MERGE", "SWAP_JOIN_INPUTS", "NO_SWAP_JOIN_INPUTS"};
		String P2[] = { "INDEX", "INDEX_FFS", "INDEX_SS", "INDEX_JOIN", "INDEX_COMBINE", "FULL",
		                "USE_NL_WITH_INDEX", "PARALLEL_INDEX", "PARALLEL", "INDEX_ASC", "INDEX_DESC",
		                "INDEX_SS_ASC", "INDEX_SS_DESC", "NO_INDEX", "NO_INDEX_FFS", "NO_INDEX_SS",
		                "NO_PARALLEL_INDEX", "NO_PARALLEL" };
		String P0[] = { "GET_CANON_VALUE", "EXACT_VIA_FUNCTION" };

		if (swVarQualifiersToo)
		{
		  hintStr.append(" /*+ ");
		  for (int i=0; i<P0p.length; i++)
		  {
		    // A plain keyword is copied only when blanks surround it, so a keyword written with
		    // arguments is not copied by this loop.
		    if (szHint0.indexOf(" " + P0p[i] + " ") >= 0)
			  hintStr.append(" " + P0p[i] + " ");
		  }

		  for (int i=0; i<P1.length; i++)
		    computeSqlMultiAliasHint0(P1[i], "(", ")", P1[i], "(", ")", szHint0, true, context, true, true, false, m_bLog);
		  for (int i=0; i<P2.length; i++)
		    computeSqlMultiAliasHint0(P2[i], "(", ")", P2[i], "(", ")", szHint0, true, context, true, true, true, m_bLog);
		  hintStr.append(" */ ");
		}
		else
		{
          for (int i=0; i<P0.length; i++)
            computeSqlMultiAliasHint0(P0[i], "(", ")", null, null, null, szHint0, false, context, true, false, false, m_bLog);
		}
	}

	/**
	 * Finds each occurrence of UsrKeyword followed by a delimited list and rewrites the items. A
	 * "?var" item maps to the variable's projection alias in compute mode, or marks the variable
	 * in marker mode, where "?*" marks every variable. A "t<n>" item passes through when n is
	 * below context.nTriples, and other items are skipped. Example with ?x projected to v0 and two
	 * triples: "{ LEADING(?x t1 t5) }" appends " LEADING(v0 t1 )".
	 */
	public void computeSqlMultiAliasHint0(
	  String UsrKeyword, String declPatternBegDelim, String declPatternEndDelim,
	  String szKeyword, String szKeywordBegDelim, String szKeywordEndDelim,
	  String szHint0, boolean swComputeHint, SQLGenContext context,
	  boolean swParseVarQualifiers, boolean swParseTriples, boolean swFirstItemOnly,
	  boolean m_bLog)
	{
	  int iStartPos = 0;

	  if (m_bLog)
        QueryUtils.log("****************** User Keyword=" + UsrKeyword + "\n");
	  while (true) // iterate over all occurrences of UsrKeyword in szHint0
	  {
	    int nAlias = 0;
	    int nItem = 0;
	    int iBegPattern = szHint0.toUpperCase().indexOf(UsrKeyword, iStartPos);
	    if (m_bLog)
	      QueryUtils.log("-------------------- UsrKeyword=" + UsrKeyword + " iStartPos=" + iStartPos + " iBegPos=" + iBegPattern + "\n Remaining Hint0==> " + szHint0.substring(iStartPos, szHint0.length()) + "\n");
	    if (iBegPattern < 0)
		  return;

	    // keyword is the tail of a longer word: skip to the next blank
	    if (iBegPattern > 0 && szHint0.charAt(iBegPattern-1) != ' ')
	    {
	      // Example: searching for USE_NL in "{ NO_USE_NL(t0) }" hits right after '_', so the
	      // search resumes at the next blank.
	      int iBlank = szHint0.indexOf(" ", iBegPattern);
	      if (iBlank < 0)
	        return;
	      iStartPos = iBlank;
	      continue;
	    }

	    String szAlias = szHint0.substring(iBegPattern + UsrKeyword.length(), szHint0.length()).trim(); // possible aliases after KEYWORD
	    // A keyword that is not followed by the opening delimiter is the prefix of another
	    // keyword. For example, INDEX at the start of "INDEX_FFS(t0)" sees "_FFS(t0)" and resumes
	    // past the next blank.
	    if (szAlias.indexOf(declPatternBegDelim) != 0) // if missing (...)
	    {
	      int iCloseBegPatn = szAlias.indexOf(" ");
	      if (iCloseBegPatn < 0)
	        return;
	      iStartPos = iBegPattern + UsrKeyword.length() + iCloseBegPatn;
	      continue;
	    }

	    // Only the first closing delimiter counts, so lists cannot nest. With no closing delimiter
	    // the whole search ends.
	    int iCloseBegPattern = szAlias.indexOf(declPatternEndDelim);
	    if (iCloseBegPattern < 0)
	      return;
        if (m_bLog)
          QueryUtils.log("hint0 w/o UsrKeyword=" + szAlias + "\n");
	    String szEnclosedAliasList = szAlias.substring(declPatternBegDelim.length(), iCloseBegPattern).trim();
	    if (m_bLog)
	      QueryUtils.log("list=" + szEnclosedAliasList + "\n");

	    int iPosInBegItem = 0;
	    int iEndComma;
	    for (; szEnclosedAliasList.length() > 0;
	         szEnclosedAliasList = szEnclosedAliasList.substring(iEndComma, szEnclosedAliasList.length()).trim())
	    {
	      nItem++;
	      // Items are separated by blanks; the last item runs to the end of the list.
	      iEndComma = szEnclosedAliasList.indexOf(" ");
	      if (iEndComma < 0)
	        iEndComma = szEnclosedAliasList.length();

	      if (swFirstItemOnly && nItem > 1)
	      {
	        // the rest of the list is copied as is
	        iEndComma = szEnclosedAliasList.length();
	        // The remainder is copied only when the first item produced an alias, so "INDEX(t9
	        // idx)" with no t9 yields no text at all.
	        if (nAlias > 0)
	          hintStr.append(szEnclosedAliasList);
	      }
	      else if (swParseVarQualifiers && szEnclosedAliasList.charAt(0) == '?' && (!swFirstItemOnly || nItem == 1))
	      {
	        // Variable names are looked up upper-cased.
	        String szVar = szEnclosedAliasList.substring(1, iEndComma);
	        if (m_bLog)
	          QueryUtils.log("Var:" + szVar + "%\n");
	        if (swComputeHint)
	        {
	          String szProj = context.varMap.getProjectionByName(szVar.toUpperCase());
	          if (m_bLog)
	            QueryUtils.log("alias=" + szProj + "$\n");
	          if (szProj != null)
	          {
	            // The keyword and the opening delimiter are written together with the first
	            // resolved item. A hint whose items all fail to resolve therefore leaves no text,
	            // and no empty parentheses.
	            if (nAlias == 0)
	            {
	              hintStr.append(" " + szKeyword + szKeywordBegDelim);
	              if (m_bLog)
	                QueryUtils.log("hintStr=" + hintStr.toString() + "%\n");
	            }
	            nAlias++;
	            hintStr.append(szProj + " ");
	            // Under NO_USE_WITH with transitivity optimization on, each LEADING alias records
	            // its 1-based position for adjustWhereVec.
	            if (noUseWith && optTrans && szKeyword.equalsIgnoreCase("LEADING"))
	            {
	              iPosInBegItem++;
	              hint0leadPosMap.put(szProj, iPosInBegItem);
	            }
	            if (m_bLog)
	              QueryUtils.log("SqlHint0:" + hintStr.toString() + "%\n");
	          }
	        }
	        else if (context.varMap.set.containsKey(szVar.toUpperCase()))
	        {
	          if (UsrKeyword.equalsIgnoreCase("GET_CANON_VALUE"))
	            context.varMap.alwaysCanonNames.add(szVar.toUpperCase());
	          else if (UsrKeyword.equalsIgnoreCase("EXACT_VIA_FUNCTION"))
	            context.varMap.funcExactNames.add(szVar.toUpperCase());
	        }
	        else if (szVar.equals("*"))
	        {
	          if (m_bLog)
	            QueryUtils.log("wildcard variable\n");
	          if (UsrKeyword.equalsIgnoreCase("GET_CANON_VALUE"))
	          {
	            for (int z=0; z < context.varMap.indexedNames.size(); z++)
	            {
	              if (m_bLog)
	                QueryUtils.log("Mark as AlwaysCanon: variable=" + context.varMap.getNameByIndex(z).toUpperCase() + "\n");
	              context.varMap.alwaysCanonNames.add(context.varMap.getNameByIndex(z).toUpperCase());
	            }
	          }
	          else if (UsrKeyword.equalsIgnoreCase("EXACT_VIA_FUNCTION"))
	          {
	            for (int z=0; z < context.varMap.indexedNames.size(); z++)
	            {
	              if (m_bLog)
	                QueryUtils.log("Mark as funcExact: variable=" + context.varMap.getNameByIndex(z).toUpperCase() + "\n");
	              context.varMap.funcExactNames.add(context.varMap.getNameByIndex(z).toUpperCase());
	            }
	          }
	        }
	      }
	      else if (swParseTriples && (szEnclosedAliasList.charAt(0) == 'T' || szEnclosedAliasList.charAt(0) == 't') &&
	               (!swFirstItemOnly || nItem == 1))
	      {
	        String szTriple = szEnclosedAliasList.substring(0, iEndComma);
	        if (m_bLog)
	          QueryUtils.log("TripleAlias: " + szTriple + "*\n");
	        // The text after the first letter has to be an integer; an item such as "tx" makes
	        // this parse throw NumberFormatException.
	        int myAliasIntNum = new Integer(szTriple.substring(1, szTriple.length()));
	        if (m_bLog)
	          QueryUtils.log("AliasNum: " + myAliasIntNum + "*nTriples=" + context.nTriples + "\n");

	        // Only existing aliases, t0 up to t<nTriples-1>, are emitted.
	        if (myAliasIntNum < context.nTriples)
	        {
	          if (nAlias == 0)
	          {
	            hintStr.append(" " + szKeyword + szKeywordBegDelim);
	            if (m_bLog)
	              QueryUtils.log("hintStr=" + hintStr.toString() + "%\n");
	          }
	          nAlias++;
	          if (swComputeHint)
	          {
	            hintStr.append(szTriple + " ");
	            if (noUseWith && optTrans && szKeyword.equalsIgnoreCase("LEADING"))
	            {
	              iPosInBegItem++;
	              // Triple aliases are stored lower-cased, matching the t<n> aliases that appear
	              // in the where conditions.
	              hint0leadPosMap.put(szTriple.toLowerCase(), iPosInBegItem);
	            }
	            if (m_bLog)
	              QueryUtils.log("SqlHint0:" + hintStr.toString() + "%\n");
	          }
	        }
	      }
	      else if (m_bLog)
	      {
	        QueryUtils.log("Skipped Item#" + nItem + "* Item=" + szEnclosedAliasList.substring(0, iEndComma) + "*\n");
	      }
	    }

	    // close computed hint
	    if (swComputeHint && nAlias > 0)
	    {
	      hintStr.append(szKeywordEndDelim);
	      if (m_bLog)
	        QueryUtils.log(hintStr.toString() + "%\n");
	    }
	    // The search continues after the closing delimiter of this occurrence, so repeated
	    // keywords, such as two LEADING lists, are each translated.
	    iStartPos = szHint0.indexOf(declPatternEndDelim, iBegPattern) + 1;
	  }
	}

	/**
	 * Rewrites join conditions so that each variable is joined through the column of its earliest
	 * alias in the HINT0 LEADING list. It runs only with NO_USE_WITH, transitivity on, recorded
	 * LEADING positions, non-empty conditions and column groups, and no ORDERED hint. Example:
	 * with LEADING(t0 t2) and ?x mapped to t2.START_NODE_ID with group "t0.CANON_END_NODE_ID", the
	 * condition "v0.VALUE_ID = t2.START_NODE_ID" becomes "v0.VALUE_ID = t0.CANON_END_NODE_ID". The
	 * group's own condition is left as it is.
	 */
	public void adjustWhereVec(SQLGenContext context)
	{
		  if (!noUseWith || !optTrans || hint0leadPosMap.size() == 0 ||
		      whereVec.size()==0 || context.varMap.equalColGroups.size() == 0 ||
		      hintStr.toString().indexOf(" ORDERED ")>=0 )
		    return;

		  if (m_bLog)
		  {
		    dumpHashMap(hint0leadPosMap);
		    dumpVector(whereVec);
			context.varMap.dumpColGroups();
          }
		  String bMap;
		  String varb;

		  for (String varEntry: (Set<String>) context.varMap.equalColGroups.keySet())
		  {
				String varaliases = context.varMap.getColGroupByName(varEntry);
				varb = varEntry;
				bMap = context.varMap.getMappingByName(varb);
				bMap = bMap.trim();
				// The alias is the text before the first dot of the mapping, e.g. t2 from
				// t2.START_NODE_ID.
				String bMapAlias = bMap.substring(0, bMap.indexOf("."));
				// aliases not named in LEADING count as last
				Integer bMapLeadPos = (Integer)hint0leadPosMap.get(bMapAlias);
				if (bMapLeadPos == null)
				  bMapLeadPos = context.nTriples;
				// A variable already mapped to the first LEADING alias needs no change.
				if (bMapLeadPos.intValue() == 1 )
				   continue;
				String szBestAlias = bMapAlias ;
				Integer szBestAliasPos = bMapLeadPos;
				String szAliases = varaliases;

				// loop over possible candidates
		        for (int iSpace = 0; iSpace >= 0; iSpace = szAliases.indexOf(" "))
		        {
		          // Walks the blank-separated entries of the group. Each entry's alias, the text
		          // before its dot, is ranked by its LEADING position, and the lowest position
		          // wins.
		          szAliases = szAliases.substring(iSpace, szAliases.length()).trim();
				  String szAlias = szAliases.substring(0, szAliases.indexOf("."));
				  Integer szAliasPos = (Integer)hint0leadPosMap.get(szAlias);
				  if (szAliasPos != null && (szAliasPos.intValue() < szBestAliasPos.intValue()))
				  {
					szBestAlias = szAlias ;
					szBestAliasPos = szAliasPos ;
				  }
		        }
			    if (m_bLog)
			      QueryUtils.log("(var,szBestAlias)=(" + varb + "," + szBestAlias + ")\n");
				if (szBestAliasPos == bMapLeadPos)
				   continue;

			    // substitute the better alias in the equality conditions
		        int p1 = varaliases.indexOf(szBestAlias + ".");
			    int p2 = varaliases.indexOf(" ", p1);
			    if (p2 < 0)
				  p2 = varaliases.length();
			    // betterAlias is the whole column of the winning entry, e.g. t0.CANON_END_NODE_ID.
			    String betterAlias = varaliases.substring(p1, p2);
			    for (int iWBs = 0; iWBs < whereVec.size(); iWBs++)
			    {
				    String whereCur = (String)whereVec.elementAt(iWBs);
			        int whereDelim;
			        // Only conditions whose right side, after '=', equals the variable's mapping
			        // are rewritten.
			        if ((whereDelim=whereCur.indexOf("=")) < 1)
			          continue;
			        String whereRHSOrg = whereCur.substring(whereDelim+1, whereCur.length()).trim();
			        if (whereRHSOrg.equalsIgnoreCase(bMap))
			        {
			          String whereLHS = whereCur.substring(0, whereDelim-1).trim();
			          if (whereLHS.equalsIgnoreCase(betterAlias))
				        continue;
			          String whereNewEqual =  whereLHS + " = " + betterAlias;
			          whereVec.set(iWBs, whereNewEqual);
			          if (m_bLog)
			            QueryUtils.log("substitution: " + whereCur + " ==> " + whereNewEqual + "\n");
			        }
			    }
		   }
	}

    /**
     * Reads the top-level hint list from HINT1=(...) in queryOptions and wraps it as "( ... )" so
     * translateTopLevelHint can match keywords between blanks. Example: "HINT1=(ORDERED NO_MERGE)"
     * gives "( ORDERED NO_MERGE )". Without a closing parenthesis the result is a single blank,
     * which selects no hints.
     */
    private String getTopLevelHint()
    {
    	String hCurrent = " ";
		if (queryOptions != null)
    	  	hCurrent = queryOptions;
		String options = " ";
		// Handle top-level hint with HINT1=( ... )
		int iHint1Begin;
		if ((iHint1Begin=hCurrent.indexOf("HINT1=(")) >= 0)
		{
			int iHint1End = hCurrent.indexOf(")", iHint1Begin + "HINT1=(".length());
			if (iHint1End >= 0)
    		  options = "( " + hCurrent.substring(iHint1Begin + "HINT1=(".length(), iHint1End) + " )";
			if (m_bLog)
			  QueryUtils.log("HINT1: ", options);
		}
		else
		{
    		// default hint
    		options = "( NO_MERGE LEADING USE_NL )";
			if (m_bLog)
			  QueryUtils.log("HINT1 (default): ", options);
    	}
		return options;
    }

    // HINT2 is not interpreted; a blank hint is returned
    private String getSecondLevelHint()
    {
    	String hCurrent = "";
		if (queryOptions != null)
    	  	hCurrent = queryOptions;
		String options = " ";
		if (hCurrent.indexOf("HINT2=") >= 0)
		{
		}
    	return options;
    }

    private String translateTopLevelHint(String hint, Vector aliases )
    {
		StringBuffer sb = new StringBuffer("/*+ ");

		if (hint.indexOf(" ORDERED ") >= 0)
		  sb.append(" ORDERED ");
		if (hint.indexOf(" RESULT_CACHE ") >= 0)
		  sb.append(" RESULT_CACHE ");
		if (hint.indexOf(" NO_REWRITE ") >= 0)
		  sb.append(" NO_REWRITE ");
		if (hint.indexOf(" NO_QUERY_TRANSFORMATION ") >= 0)
		  sb.append(" NO_QUERY_TRANSFORMATION ");
		if (hint.indexOf(" NO_MERGE ") >= 0)
		  sb.append(" NO_MERGE(inner) ");

		if (hint.indexOf(" LEADING ") >= 0 || hint.indexOf(" USE_NL ") >= 0)
		{
  	  		// append aliases for LEADING and USE_NL clauses
  	  		StringBuffer sbAliases = new StringBuffer() ;
  	  		for (int i = 0; i < aliases.size() ; i ++)
  	  		{
  	  		   // Each entry is the value-table prefix followed by the alias, so cutting off the
  	  		   // prefix length leaves only the alias.
  	  		   String cAlias = ((String)aliases.elementAt(i)).trim();
  	  		   cAlias = cAlias.substring(MDSYS_RDFVTAB_N_SPACE.length()).trim();
  	  		   sbAliases.append(cAlias).append(" ");
  	  		}

			if (hint.indexOf(" LEADING ") >= 0)
			  sb.append(" LEADING(inner ").append(sbAliases.toString()).append(") ");
			if (hint.indexOf(" USE_NL ") >= 0)
		  	  sb.append(" USE_NL(").append(sbAliases.toString()).append(") ");
		}

		sb.append(" */ ");
		return sb.toString();
    }

  /**
   * Joins the flat select, from and where vectors into one statement, with the WITH entries in
   * front unless NO_USE_WITH or a virtual model is in use. USE_CID=T rewrites .END_NODE_ID to
   * .CANON_END_NODE_ID in the select and where lists only. An empty where list still produces
   * "WHERE 1=1".
   */
  public String buildSQLQuery()
  {
  	String options = " ";

	boolean bUseCID = false;

	if (queryOptions != null)
	{
   	    options = queryOptions;
        if (options != null && options.indexOf("USE_CID=T") >= 0)
        {
	      bUseCID = true;
                if (m_bLog)
		      QueryUtils.log("USE_CID=T");
        }
	}

	StringBuffer sb = new StringBuffer();

	if (!noUseWith && !useVM && withVec.size() > 0)
	{
	  sb.append("WITH ")
	    .append(concatVec(withVec, ", "))
	    .append("\n");
	}

	if (distinct)
	  sb.append("SELECT ")
	    .append(hintStr)
	    .append("DISTINCT ")
	    .append(concatVec(selectVec, ", ", bUseCID))
	    .append("\n");
	else
	  sb.append("SELECT ")
	    .append(hintStr)
	    .append(concatVec(selectVec, ", ", bUseCID))
	    .append("\n");

        sb.append("FROM ")
	  .append(concatVec(fromVec, ", "))
	  .append("\n");

	if (whereVec.size() > 0)
	  sb.append("WHERE ")
	    .append(concatVec(whereVec, " AND ", bUseCID))
	    .append("\n");
	else
	  sb.append("WHERE 1=1 ")
	    .append("\n");

	if (m_bLog)
		QueryUtils.log("Final query (no opt) => : ", sb.toString());

	return sb.toString();
  }
    /** build VALUE join (SQL code) and put together all components into a SQL statement
	@param bCanonEnabled whether the value tables are moved into an outer query block
	@return Query string written as a SQL statement
     */

   public String buildSQLQuery(boolean bCanonEnabled)
  {

    Vector innerSelectVec = null ;
    Vector outerSelectVector = null ;
    Vector whereInnerVec = null ;

    // Without canon mode, and below with NOHINT, HINT0 or no value table, the flat single-block
    // form is used.
    if (!bCanonEnabled)
      return buildSQLQuery() ;

	boolean bUseCID = false;

		if (queryOptions != null)
		{
    	    String options = queryOptions;
	        if (m_bLog)
		      QueryUtils.log("buildSQLQuery: options = ",options);
			// The trailing blank lets "NOHINT" match at the very end of the options.
			options = options + " " ;

			// Mirrors the NOHINT and HINT0 checks in buildJoin_VALUE, under which an id column may
			// be read straight from a triple column. Such a column would not be visible in the
			// outer block built here.
			if (options.indexOf("NOHINT ") >= 0 ||
			    options.indexOf("NOHINT=T ") >= 0 || hint0present )
			  return buildSQLQuery() ;

            if (options.indexOf("USE_CID=T") >= 0)
            {
	            bUseCID = true;
                if (m_bLog)
		          QueryUtils.log("USE_CID=T");
            }
	   }

	    StringBuffer sb = new StringBuffer();
	    String fName , cRdValue;
	    boolean hasValue = false ;

	    // move the value tables out of the FROM clause
        if (fromVec != null && fromVec.size() > 0)
        {
          int iCFrom = 0;
          // Walks the FROM list and moves each value-table entry into outerSelectVector. The index
          // does not move after a removal, because the next entry shifts into the freed place.
          do
          {
	        fName = (String)fromVec.elementAt(iCFrom) ;
			if (m_bLog)
				QueryUtils.log("Analyze from clause: ",fName);
			if(fName.trim().startsWith(MDSYS_RDFVTAB_N_SPACE))
			{
			  hasValue = true;

			  if( outerSelectVector == null)
			  {
			   innerSelectVec = new Vector();
			   outerSelectVector = new Vector();
			   whereInnerVec = new Vector();
  			  }

			  if (m_bLog)
				QueryUtils.log("Analyze from clause: move it out");

			  outerSelectVector.add(fromVec.elementAt(iCFrom));
			  fromVec.remove(iCFrom);

			  cRdValue = fName.trim().substring(MDSYS_RDFVTAB_N_SPACE.length()).trim();

			   if (m_bLog)
				 QueryUtils.log("Analyze from clause: alias ", cRdValue);

			  // move the conditions on this value alias to the outer block
			  int j = 0;
			  while (j < whereVec.size())
			  {
			    String cWCur = (String)whereVec.elementAt(j) ;
			    if (m_bLog)
			      QueryUtils.log("Cross check where clause: cond ", cWCur);

			      if (cWCur.trim().startsWith(cRdValue + "."))
			      {
				    // Example: "v0.VALUE_ID = t0.START_NODE_ID" adds "t0.START_NODE_ID
				    // t0_START_NODE_ID" to the inner select list (only once) and "v0.VALUE_ID =
				    // inner.t0_START_NODE_ID" to the outer conditions. The dot becomes an
				    // underscore to form a column alias.
				    int cPos = cWCur.indexOf("=");
				    String cortri = cWCur.substring(cPos+1).trim();
	    	        String colAliasName = cortri.replace(".","_");
	    	        // The condition is removed in place, so j stays on the same index for the next
	    	        // one.
	    	        whereVec.remove(j);
					String cElem = cortri + " " + colAliasName;
		            if (!innerSelectVec.contains(cElem))
			          innerSelectVec.add(cElem);

					String cWhere = cWCur.substring(0, cPos) + "= inner." + colAliasName;

		            whereInnerVec.add(cWhere);

				    if (m_bLog)
			        {
			          QueryUtils.log("Cross check where clause: triple column    ",cortri);
			          QueryUtils.log("Cross check where clause: triple col alias ",colAliasName);
			          QueryUtils.log("Cross check where clause: szSelElem        ",cElem);
			          QueryUtils.log("Cross check where clause: szWhereElem      ",cWhere);
					}
			      }
			      else
			      {
			    	   j++;
			      }
			   }
		     }
		    else
		    {
			  iCFrom++;
		    }
          } while (iCFrom < fromVec.size());
        }


	 // No value table was found, so nothing was moved and the flat form is returned.
	 if (!hasValue)
     {
	   if (m_bLog)
		QueryUtils.log("Analyze from clause: end result no value$ part to isolate out");

	   return buildSQLQuery();
	 }


	 if (!useVM)
	{
		if (withVec.size() > 0)
  		  sb.append("WITH ")
	   	  	.append(concatVec(withVec, ", "))
   	        .append("\n");
	   }


		// Outer block: the select list and the hint refer to the value aliases, and FROM continues
		// with the inner block built next, aliased inner.
		if (distinct)
		  sb.append("SELECT ")
		    .append(translateTopLevelHint(getTopLevelHint(), outerSelectVector))
		    .append("DISTINCT ")
		    .append(concatVec(selectVec, ", ", bUseCID))
		    .append("\nFROM (");
		else
		  sb.append("SELECT ")
		    .append(translateTopLevelHint(getTopLevelHint(), outerSelectVector))
		    .append(concatVec(selectVec, ", ", bUseCID))
		    .append("\nFROM (");


		// Inner block: it selects only the triple columns the value joins need, over the remaining
		// FROM entries and conditions.
		sb.append("SELECT ").append(getSecondLevelHint()).append(concatVec(innerSelectVec, ", ", bUseCID));
        sb.append(" FROM ").append(concatVec(fromVec, ", "))
    		.append("\n");

		if (whereVec.size() > 0)
  		  sb.append("WHERE ")
    	  	.append(concatVec(whereVec, " AND ", bUseCID));
        else
		  sb.append("WHERE 1=1 ") ;

		 // The moved value tables and their rewritten conditions close the statement as ") inner,
		 // <value tables> WHERE <conditions>".
		 sb.append(") inner, ").append(concatVec(outerSelectVector, ", ")).append(" WHERE ")
		 .append(concatVec(whereInnerVec, " AND ", bUseCID)).append("\n");

		if (m_bLog)
			QueryUtils.log("Final query : ", sb.toString());

	    return sb.toString();
  }

   /**
    * Joins without the USE_CID rewrite.
    */
   public static String concatVec(Vector vec, String strConcat)
   {
     return concatVec(vec, strConcat, false);
   }

   /**
    * Joins the vector's strings with strConcat between the elements. With bCID, every
    * ".END_NODE_ID" in an element is replaced by ".CANON_END_NODE_ID" (a regex with an escaped
    * dot). An empty vector gives an empty string.
    */
   public static String concatVec(Vector vec, String strConcat, boolean bCID)
   {
	    StringBuffer sb = new StringBuffer();

	    for (int i=0; i < vec.size(); i++)
	    {
	      if (i > 0)
	    	  sb.append(strConcat);
	      if (!bCID)
	    	  sb.append((String)vec.elementAt(i));
	      else
	      {
	      	String szCid = ((String)vec.elementAt(i));
			szCid = szCid.replaceAll("\\.END_NODE_ID", ".CANON_END_NODE_ID");
	        sb.append(szCid);
	      }
	    }

	    return sb.toString() ;
   }

  /**
   * Renders " name IN (1, 2, 3) " for the ids, or an empty string for a null or empty array, so
   * callers can append the result without a check.
   */
  private String buildInList(String sbName, long[] sbIds)
  {
    StringBuffer sb = new StringBuffer();
    if (sbIds != null && sbIds.length > 0)
    {
      sb.append(" ")
	  .append(sbName)
	  .append(" IN (");
      for (int i=0; i < sbIds.length; i++)
      {
	if (i > 0)
	  sb.append(", ");
	sb.append(sbIds[i]);
      }
      sb.append(") ");
    }
    return sb.toString();
  }

	/**
	 * Convenience form. It builds a fresh context for the connection and network, with the owner
	 * defaulted through QueryUtils, and resolves the models and rulebase with model id -1, no
	 * domain or access data and option flags 0. It returns the WITH text for the basic triples,
	 * and changes this generator as the other overload does.
	 */
	public String resolveModels (Connection conn, String[  ] models,
                         String rulebasestr, String constraintsstr, String clnNetworkOwnerOrNull, String clnNetworkNameOrNull)
      throws RDFException, SQLException
    {
      SQLGenContext context = new SQLGenContext();

      context.conn = conn;
      context.clnNetworkOwner = QueryUtils.getNetworkOwnerOrMdsys(clnNetworkOwnerOrNull);
      context.clnNetworkName = QueryUtils.getNetworkNameOrEmptyString(clnNetworkNameOrNull);

      context.clnPfxForRdfObjName = QueryUtils.getPfxForRdfObjName(
          context.clnNetworkOwner, context.clnNetworkName);

      long[] emptyArray = {  };
      String basicTriplesWith =
      resolveModels (context, models, rulebasestr, -1, constraintsstr, null,
      emptyArray, emptyArray, emptyArray, new String[0], 0);
      return basicTriplesWith ;
    }

    /** Sets up the triple row sources of the given models and rulebases in the
        context and takes over the resulting query options.
	@return the WITH clause text for the basic triples
	@throws RDFException
    */
    public String resolveModels (SQLGenContext context, String[  ] mdsTriplerep,
                           String rulebasestr,
			   long modelId,
                           String bgpdomainstr,
                           String bgpaccessstr,
                           long[  ] modelidbgpdomain,
                           long[  ] modelidbgpaccess,
                           long[  ] ruleidbgpdomain,
                           String[] gNodesFlags,
                           int luOptions)
      throws RDFException
    {
      // The row sources are set up after the options from luOptions are applied. The resulting
      // settings are then copied into this generator's fields, where the SQL builders read them.
      SPARQLEngine.setQueryOptions(context, luOptions);

      SPARQLEngine.setTripleRowSources(
              context,mdsTriplerep,rulebasestr,
              modelId,
              bgpdomainstr, bgpaccessstr,
              modelidbgpdomain, modelidbgpaccess, ruleidbgpdomain,
	      gNodesFlags, luOptions);

	  basicTriples = context.basicTriples ;
          vmViewName = context.vmViewName ;
	  useVM = context.useVM  ;
	  relaxFilter = context.relaxFilter ;
      disableNoMerge = context.disableNoMerge;
      enableNoMerge  = context.enableNoMerge;
      allBgpHash   = context.allBgpHash;
      allBgpNL     = context.allBgpNL;
      allNoMerge     = context.allNoMerge;
      allSwap     = context.allSwap;
      allOrdered = context.allOrdered;
      noPushVal = context.noPushVal;

      return context.basicTriplesWith;
    }

    /**
     * Builds SQL that lists the value ids whose full name begins with the RDF syntax namespace
     * followed by an underscore and that occur as subject, predicate or object in any of the given
     * models. In the LIKE pattern the underscore is escaped so it matches literally, and
     * REGEXP_LIKE is applied on top of it. With no models, the query selects nothing because of
     * WHERE 0 = 1.
     */
    public static String selectCMP(String[  ] mdsTriplerep)
    {
    	StringBuffer sb = new StringBuffer();
        int nModels = mdsTriplerep.length;
    	if (nModels == 0)
    	{
          return  "SELECT VALUE_ID FROM MDSYS.RDF_VALUE$ WHERE 0 = 1" + "\n";
        }
    	else
    	{
          sb.append("SELECT v.VALUE_ID FROM MDSYS.RDF_VALUE$ v");
		  sb.append("\n WHERE v.VNAME_PREFIX || v.VNAME_SUFFIX LIKE '").
		     append("http://www.w3.org/1999/02/22-rdf-syntax-ns#").
		     append("\\_%' ESCAPE '\\'");
		  sb.append("\n AND REGEXP_LIKE(v.VNAME_PREFIX || v.VNAME_SUFFIX, '").
		     append("http://www.w3.org/1999/02/22-rdf-syntax-ns#").
		     append("_[0-9]*')");
		  sb.append("\nINTERSECT\n(\n");


		    for (int i = 0; i < nModels ; i ++)
		    {

	          // Model names are upper-cased into quoted view names of the form
	          // "MDSYS"."RDFM_<NAME>".
	          String cViewName = "\"MDSYS\".\"RDFM_" + mdsTriplerep[i].toUpperCase() + "\"";

		      if (i > 0)
		        sb.append("UNION ALL\n");

		      sb.append("SELECT start_node_id FROM ").append(cViewName).append("\n");
		      sb.append("UNION ALL\n");
		      sb.append("SELECT p_value_id FROM ").append(cViewName).append("\n");
		      sb.append("UNION ALL\n");
		      sb.append("SELECT end_node_id FROM ").append(cViewName).append("\n");
		    }

		    sb.append(")");
		}
  		return  sb.toString() + "\n";
    }

    /**
     * Registers a WITH block under its alias. The map keeps " (\n<block>)\n", and withVec gets
     * "<alias> AS (\n<block>)\n"; the order of the calls is the order of the WITH list.
     */
    public void addWithMap(String withAlias, String withSqlBlock) {
      	 StringBuffer sb = new StringBuffer();
  	     sb.append(" (\n").append(withSqlBlock).append(")\n");
    	 withAliasToSqlMap.put(withAlias, sb.toString());

    	  StringBuffer sb2 = new StringBuffer();
	      sb2.append(withAlias).append(" AS ").append(sb.toString());

  	      addWith(sb2.toString());
    }

    private void addWith(String with) {
      withVec.add(with);
    }
	public void addSelect(String cSelect )
	{
		selectVec.add(cSelect);
	}

	public void addFrom(String cFrom )
	{
		fromVec.add(cFrom);
	}

	/**
	 * Conditions are later joined with " AND " by concatVec, so each entry is one complete
	 * condition.
	 */
	public void addWhere(String cWhere )
	{
		whereVec.add(cWhere);
	}
    /** Build a SQL string how the SPARQL query can be executed
        @param context contain info about source models/tables and other parameters having to do with generating the query
	@param sparqlTree Representation of the SPARQL query (BNF Grammar)
	@param qTree top-level query node
	@param pidArray positions of the output columns to be selected (null for all)
     */
    public String buildSQLfromSPARQL( SQLGenContext context,
                                         Node sparqlTree, ASTTopLevelQueryNode qTree,
                                         int[] pidArray)
      throws TypeException, FilterException, ParseException, RDFException
    {
      // Default mode 0 with fresh output holders. The flags, column list and ORDER BY text filled
      // by the full overload are discarded, so a forward-referencing filter yields an empty string
      // here.
      return buildSQLfromSPARQL(context, sparqlTree, qTree, pidArray, 0, new int[1], new ArrayList<Integer>(), new String[1]);
    }

    /**
     * Full translation. Bit 4 of queryMode asks to continue even when a filter refers forward.
     * newQueryFlags[0] receives bit 1 for such a filter and bit 4 for a union query. In the
     * forward case, outputCols and outputOrderBy[0] receive the value-id column positions and the
     * ORDER BY text. The numbered steps below run in order: the hint pass reads the variable map,
     * filter checks need the clause trees, and union preprocessing precedes SQL generation.
     */
    public String buildSQLfromSPARQL( SQLGenContext context,
                                         Node sparqlTree, ASTTopLevelQueryNode qTree,
                                         int[] pidArray,
                                         int queryMode, int[] newQueryFlags, List<Integer> outputCols, String[] outputOrderBy
                                         )
      throws TypeException, FilterException, ParseException, RDFException
    {
      // The function type and handler maps are filled first; filter validation and translation
      // read them from the context.
      SPARQLEngine.populateFuncTypeMap(context);
      SPARQLEngine.populateFuncHandMap(context);

      if (context.dmpAST)
      {
        QueryUtils.log("%%%%%%%%%%%%% Original AST %%%%%%%%%%%%%%%%%%%%%%%%%\n");
        ((SimpleNode)sparqlTree).dump("");
        QueryUtils.log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
      }

      // 1. Flatten AST to top-level GGP
      Node newTree = extractTopGGP(sparqlTree);
      // The filter scope optimizer is listed both first and last, around the collapse and union
      // rewrite optimizers.
      List FO = new ArrayList();

      // 2. Optimize AST
      FilterScopeOptimizer fso = new FilterScopeOptimizer(context);
      GGPCollapseOptimizer ggpCO = new GGPCollapseOptimizer();
      UnionRewriteOptimizer uro = new UnionRewriteOptimizer();
      FO.add(fso);
      FO.add(ggpCO);
      FO.add(uro);
      FO.add(fso);
      newTree = SPARQLEngine.optimizeAST(newTree, FO, context);

      if (context.dmpAST)
      {
        QueryUtils.log("%%%%%%%%%%%%% Optimized AST %%%%%%%%%%%%%%%%%%%%%%%%%\n");
        ((SimpleNode)newTree).dump("");
        QueryUtils.log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
      }

      // 3. Create Clause Tree List from optimized AST
      List<ClauseTreeNode> ctnList = buildCTUnionList(newTree, context);

      // A union anywhere in the trees sets unionQuery, which adds branch labels and outer selects
      // during SQL generation. In that case buildHint is skipped, so HINT0 has no effect.
      setIsUnionQuery(ctnList);
      if (unionQuery) newQueryFlags[0] |= 4;

      // 3b. Extract filter Vars
      Set<String> filterVars = new HashSet<String>();
      Set<String> fJoinVarSet = new HashSet<String>();
      for (ClauseTreeNode ctn : ctnList)
      {
        filterVars.addAll(extractFilterVars(ctn));
        fJoinVarSet.addAll(extractFilterJoinVars(ctn));
      }
      // Variables bound in each tree's root node. performJoinWithValuesOptimized joins their value
      // rows with a plain join instead of an outer join.
      Set<String> rootVarSet = extractAllRootVars(ctnList);

      if (!unionQuery)
      {
        buildHint(context, false);
      }

      // 4. Process filters
      preprocessFilters(context, ctnList, fJoinVarSet, newQueryFlags);

      // 5. Process entire clause tree for union optimization
      preprocessClauseTrees(ctnList);

      // 6. Bail out on forward referencing filters unless only the tree is wanted
      if (((queryMode & 4) == 0) &&
          ((newQueryFlags[0] & 1) > 0))
        return "";


      // 7. Build Order By
      if ((newQueryFlags[0] & 1) > 0)
      {
        // Sort columns per union branch. The value-id positions of all variables, plus the union
        // label column after them, go into outputCols.
        Map<String, List<String>> coverMap = extractCoverMap(ctnList);
        outputOrderBy[0] = buildOrderByClause(coverMap);
        context.varMap.buildColIdxMap();
        outputCols.addAll(context.varMap.getValueIdPositions());
        // The label column follows all variable columns, at position getTotalNumCols() + 1.
        if (unionQuery)
          outputCols.add(new Integer(context.varMap.getTotalNumCols() + 1));
      }


      // 8. Generate SQL String
      int ctnIdx = 0;
      // The first tree is added bare, or in parentheses for a union query; each further tree is
      // appended as "UNION ALL\n(...)".
      StringBuffer unionBuffer = new StringBuffer("");
      for (ClauseTreeNode ctn : ctnList)
      {
        if (unionBuffer.length() == 0)
        {
          unionBuffer.append(sparqlToSQL(ctn, context, pidArray, context.funcTypeMap, fJoinVarSet, ctnIdx));
          if (unionQuery)
          {
            unionBuffer.insert(0, "(");
            unionBuffer.append(")\n");
          }
        }
        else
        {
          unionBuffer.append("UNION ALL\n(" +
              sparqlToSQL(ctn, context, pidArray, context.funcTypeMap, fJoinVarSet, ctnIdx) + ")\n");
        }
        ctnIdx++;
      }
      String rdSql = unionBuffer.toString();

      // With HINT0 and value pushing not disabled, the root query already selected the values of
      // all root variables. These variables are therefore treated as join variables and read from
      // R instead of being joined again.
      if (hint0present && !noPushVal)
        fJoinVarSet.addAll(rootVarSet);

      // 9. Join with value table
      return performJoinWithValuesOptimized(rdSql, fJoinVarSet, rootVarSet, context, pidArray);
     }

     /**
      * Breadth-first search for the first id-48 node. A copy of its subtree is hung under a
      * childless clone of top, and everything around it is dropped. Without such a node, the
      * returned clone has no children.
      */
     public Node extractTopGGP(Node top)
     {
       Node newTop = top.cloneNode();
       Queue<Node> queue = new LinkedList<Node>();

       queue.offer(top);
       boolean opPresent = false;

       while (!opPresent && !queue.isEmpty())
       {
         Node curNode = queue.remove();
         if (((SimpleNode)curNode).id == 48)
         {
           Node child = curNode.cloneSubTree();
           child.jjtSetParent(newTop);
           newTop.jjtAddChild(child, 0);
           opPresent = true;
         }
         else
         {
           for (int i = 0; i < curNode.jjtGetNumChildren(); i++)
             queue.offer(curNode.jjtGetChild(i));
         }
       }

       return newTop;
     }

     /**
      * Sets unionQuery when there are several top-level trees, or when a breadth-first walk of the
      * single tree meets a node of type UNION; the flag is never reset. The list must hold at
      * least one tree, which buildASTUnionList always provides.
      */
     public void setIsUnionQuery(List<ClauseTreeNode> ctnList)
     {
       if (ctnList.size() > 1)
       {
         unionQuery = true;
       }
       else
       {
         ClauseTreeNode ctn;
         Queue<ClauseTreeNode> queue = new LinkedList<ClauseTreeNode>();

         queue.offer(ctnList.get(0));

         while (!queue.isEmpty() && !unionQuery)
         {
           ctn = queue.remove();
           if (ctn.type.equalsIgnoreCase("UNION"))
             unionQuery = true;
           else
           {
             for (int i = 0; i < ctn.getNumChildren(); i++)
               queue.offer(ctn.getChild(i));
           }
         }
       }
     }

     /**
      * Builds the ORDER BY text from the covering map. A union query sorts first on R.RDF$L, and
      * with several branch keys the i-th sort column of each branch is picked by DECODE on the
      * label. Example: {0$0: [R.X$RDFVID], 0$1: [R.Y$RDFVID, R.Z$RDFVID]} gives " ORDER BY
      * R.RDF$L, DECODE(R.RDF$L, '0$0', R.X$RDFVID, '0$1', R.Y$RDFVID) NULLS LAST, DECODE(R.RDF$L,
      * '0$1', R.Z$RDFVID) NULLS LAST". The order of the branches follows HashMap iteration.
      */
     public String buildOrderByClause(Map<String, List<String>> coverMap)
     {
       String orderBy = " ORDER BY ";

       if (unionQuery)
         orderBy += "R." + UNION_ID_COL;

       // with more than one union branch, the order columns are picked per branch with DECODE
       Set<Map.Entry<String, List<String>>> coverSet = coverMap.entrySet();
       if (coverSet.size() > 1)
       {
         boolean seenAttr = true;
         int i = 0;
         // Loops over sort positions until no branch has an entry at position i.
         while (seenAttr)
         {
           String dArgs = "";
           seenAttr = false;
           for (Map.Entry<String, List<String>> me : coverSet)
           {
             if (me.getValue().size() > i)
             {
               seenAttr = true;
               dArgs += ", '" + (String)me.getKey() + "', " + me.getValue().get(i);
             }
           }
           if (dArgs.length() > 0)
           {
             dArgs = "DECODE(R." + UNION_ID_COL + dArgs + ")";

             if (orderBy.equals(" ORDER BY "))
               orderBy += dArgs + " NULLS LAST";
             else
               orderBy += ", " + dArgs + " NULLS LAST";
           }
           i++;
         }
       }
       else // one union branch
       {
         for (Map.Entry<String, List<String>> me : coverSet)
         {
           for (String attr : me.getValue())
           {
             if (orderBy.equals(" ORDER BY "))
               orderBy += attr + " NULLS LAST";
             else
               orderBy += ", " + attr + " NULLS LAST";
           }
         }
       }

      return orderBy;
    }

  // Build clause tree list from top-level ggp list
  public List<ClauseTreeNode> buildCTUnionList(Node ggpTopAST,
                                                  SQLGenContext context)
  {
    // Builds one clause tree per top-level branch; each tree takes the next id from ctnIdCtr.
    List<Node> ggpTopASTList = buildASTUnionList(ggpTopAST, context);
    List<ClauseTreeNode> ctnList = new ArrayList<ClauseTreeNode>();
    ClauseTreeNode newCTN;

    for (Node ggpTopUnionASTNode : ggpTopASTList)
    {
      newCTN = new ClauseTreeNode(context.srcTabName, ctnIdCtr);
      ctnIdCtr++;
      createClauseTree((SimpleNode)ggpTopUnionASTNode, newCTN, context);
      ctnList.add(newCTN);
    }

    return ctnList;
  }

  // Generate a list of top-level GGPs by traversing top-level union node
  public List<Node> buildASTUnionList(Node ggpTopAST, SQLGenContext context)
  {
    // Splits the top node into one copy per union branch when its only child chain is id 48, then
    // id 49, then id 55. Each branch node is re-parented under its own clone of the top node, so
    // the original AST is modified. Any other shape gives a one-element list holding the top node
    // itself.
    List<Node> al = new ArrayList<Node>();

    Node ggpNode = null;
    Node ggopNode = null;
    Node ugNode = null;

    if (ggpTopAST.jjtGetNumChildren() == 1 &&
        ((SimpleNode)ggpTopAST.jjtGetChild(0)).id == 48)
    {
      ggopNode = ggpTopAST.jjtGetChild(0);
      if (ggopNode.jjtGetNumChildren() == 1 &&
          (((SimpleNode)ggopNode.jjtGetChild(0)).id == 49))
      {
        ggpNode = ggopNode.jjtGetChild(0);
        if (ggpNode.jjtGetNumChildren() == 1 &&
            (((SimpleNode)ggpNode.jjtGetChild(0)).id == 55))
        {
          ugNode = ggpNode.jjtGetChild(0);
          for (int i = 0; i < ugNode.jjtGetNumChildren(); i++)
          {
            Node ggp = ugNode.jjtGetChild(i);
            Node newGGPNode = ggpTopAST.cloneNode();
            newGGPNode.jjtAddChild(ggp, 0);
            ggp.jjtSetParent(newGGPNode);
            al.add(newGGPNode);
          }
        }
      }
    }

    if (al.isEmpty())
      al.add(ggpTopAST);

    return al;
  }

  public void preprocessFilters(SQLGenContext context, List<ClauseTreeNode> ctnList,
                                       Set<String> joinVarSet, int[] errFlags)
    throws RDFException, TypeException, FilterException
  {
    // For each tree, in this order: collect all pattern variables, mark special filters, compute
    // each node's filter dependency variables, tag filter join variables, check variable scoping
    // (which may set bit 1 of errFlags[0] and probFilterExists), then validate the expressions
    // against the function type map.
    for (ClauseTreeNode ctn : ctnList)
    {
      Set<String> patternVars = extractPatternVars(ctn);

      markSpecialFilters(ctn);

      // Push up Filter Vars
  	  updateCTVarDeps(ctn);
  	  // tag join vars used by filters
  	  setFilterJoinVars(ctn, joinVarSet);

      // Check that filter vars are defined and scoped properly
      validateVarReferences(ctn, patternVars, errFlags);

      // Check if filters are valid FILTER expressions
      validateFilterExpressions(ctn, context.funcTypeMap);
    }
  }

  /**
   * Pre-order walk that applies every optimizer to every filter of every node. Children are pushed
   * right to left so they pop left to right.
   */
  public void optimizeFilters(ClauseTreeNode ctn,
                              List<SparqlFilterOptimizer> filterOptimizers)
    throws RDFException, FilterException
  {
    List<Filter> filters;
    Stack<ClauseTreeNode> stack = new Stack<ClauseTreeNode>();

    stack.push(ctn);

    while (!stack.empty())
    {
      ctn = (ClauseTreeNode)stack.pop();
      filters = ctn.getFilters();
      for (Filter filter : filters)
      {
        for (SparqlFilterOptimizer fo : filterOptimizers)
          filter.applyFilterOptimizer(fo);
      }
      List<ClauseTreeNode> lvc = ctn.children;

      if (lvc != null)
        for (int i = lvc.size()-1; i >= 0; i--)
          stack.push(lvc.get(i));
    }
  }

  /**
   * Keys each top-level tree by its list index, and union branches below it extend the key, as in
   * 0$1. Example: tree 0, whose root binds X and has a union child with branches binding Y and Z,
   * maps "0$0" to [R.X$RDFVID, R.Y$RDFVID] and "0$1" to [R.X$RDFVID, R.Z$RDFVID].
   */
  public Map<String, List<String>> extractCoverMap(List<ClauseTreeNode> ctnList)
  {
    Map<String, List<String>> coverMap = new HashMap<String, List<String>>();
    CoveringTreeNode ctnRoot;

    for (int i = 0; i < ctnList.size(); i++)
    {
      ctnRoot = new CoveringTreeNode(String.valueOf(i));
      populateCoveringTree(ctnRoot, ctnList.get(i));
      updateMapForCoverT(ctnRoot, coverMap);
    }

    return coverMap;
  }

  /**
   * A union node forks the covering node: each branch child starts with a copy of the variables
   * gathered so far. Any other node adds its new bindings and passes the same covering node on to
   * its children.
   */
  public void populateCoveringTree(CoveringTreeNode ctn, ClauseTreeNode node)
  {
    CoveringTreeNode ctnChild;

    if (node.type.equalsIgnoreCase("UNION"))
    {
      for (int i = 0; i < node.getNumChildren(); i++)
      {
        ctnChild = new CoveringTreeNode(ctn.key + "$" + String.valueOf(i));
        ctnChild.varList.addAll(ctn.varList);
        ctn.children.add(ctnChild);
        populateCoveringTree(ctnChild, node.getChild(i));
      }
    }
    else
    {
      for (String var : node.getNewBindings())
        ctn.varList.add("R." + var + "$RDFVID");

      for (int i = 0; i < node.getNumChildren(); i++)
        populateCoveringTree(ctn, node.getChild(i));
    }
  }

  /**
   * Depth-first walk that stores each leaf's key and variable list in coverMap. The lists
   * themselves are stored, not copies.
   */
  public void updateMapForCoverT(CoveringTreeNode ctn, Map<String, List<String>> coverMap)
  {
    Stack<CoveringTreeNode> stack = new Stack<CoveringTreeNode>();

    stack.push(ctn);

    while (!stack.isEmpty())
    {
      ctn = stack.pop();

      if (ctn.children.isEmpty())
        coverMap.put(ctn.key, ctn.varList);
      else
      {
        for (int i = ctn.children.size()-1; i >= 0; i--)
          stack.push(ctn.children.get(i));
      }
    }
  }

  /**
   * Post-order: a node's filter dependency set is its own new bindings plus those of every
   * descendant, and the set is returned to the parent.
   */
  public Set<String> updateCTVarDeps(ClauseTreeNode ctn)
  {
    List<ClauseTreeNode> lvc = ctn.children;
    Set<String> depVars = new HashSet<String>(ctn.getNewBindings());

    if (lvc != null)
    {
      for (ClauseTreeNode cn : lvc)
        depVars.addAll(updateCTVarDeps(cn));
    }

    ctn.setFilterDepVars(depVars);

    return depVars;
  }

  /**
   * Pre-order walk with one scope set that gathers the bindings of every visited node, so earlier
   * siblings count as in scope too. A filter variable bound nowhere in the tree throws
   * FilterException. A variable not yet bound at a non-root node is a forward reference:
   * probFilterExists is set and, unless relaxFilter is on, bit 1 of errFlags[0].
   */
  public void validateVarReferences(ClauseTreeNode ctn, Set<String> patternVars, int[] errFlags)
    throws FilterException
  {
    Set<String> varsInScope = new HashSet<String>();
    List<Filter> filters;
    Stack<ClauseTreeNode> stack = new Stack<ClauseTreeNode>();

    stack.push(ctn);

    while (!stack.empty())
    {
      ctn = (ClauseTreeNode)stack.pop();

      varsInScope.addAll(ctn.getNewBindings());

      filters = ctn.getFilters();
      for (Filter filter : filters)
      {
        for (String v : filter.getVars())
        {
          if (!patternVars.contains(v))
            throw new FilterException("Variable ?" + v + " is undefined");

          if (!ctn.label.equalsIgnoreCase("Root") && !varsInScope.contains(v))
          {
            probFilterExists = true;

            if (relaxFilter)
              QueryUtils.log("Returning duplicate/covered results for forward referencing filter");
            else
              errFlags[0] |= 1;
          }
        }
      }

      List<ClauseTreeNode> lvc = ctn.children;
      if (lvc != null)
      {
        for (int i = lvc.size()-1; i >= 0; i--)
          stack.push(lvc.get(i));
      }
    }
  }

  /**
   * Pre-order validation of every filter against the function type map; the first invalid filter
   * throws.
   */
  public void validateFilterExpressions(ClauseTreeNode ctn, Map<String, String> fTypeMap)
    throws RDFException, TypeException
  {
    List<Filter> filters;
    Stack<ClauseTreeNode> stack = new Stack<ClauseTreeNode>();

    stack.push(ctn);

    while (!stack.empty())
    {
      ctn = (ClauseTreeNode)stack.pop();
      filters = ctn.getFilters();
      for (Filter filter : filters)
        filter.validateFilter(fTypeMap);

      List<ClauseTreeNode> lvc = ctn.children;
      if (lvc != null)
      {
        for (int i = lvc.size()-1; i >= 0; i--)
          stack.push(lvc.get(i));
      }
    }
  }

  /**
   * Pre-order walk in which each node flags its own special-case filters.
   */
  public void markSpecialFilters(ClauseTreeNode ctn)
    throws RDFException
  {
    Stack<ClauseTreeNode> stack = new Stack<ClauseTreeNode>();

    stack.push(ctn);

    while (!stack.empty())
    {
      ctn = (ClauseTreeNode)stack.pop();
      ctn.setSpecialCaseFilters();

      List<ClauseTreeNode> lvc = ctn.children;
      if (lvc != null)
      {
        for (int i = lvc.size()-1; i >= 0; i--)
          stack.push(lvc.get(i));
      }
    }
  }

  /**
   * Collects the varset keys of every node in the tree.
   */
  public Set<String> extractPatternVars(ClauseTreeNode ctn)
  {
    Set<String> patternVars = new HashSet<String>();
    Stack<ClauseTreeNode> stack = new Stack<ClauseTreeNode>();

    stack.push(ctn);

    while (!stack.empty())
    {
      ctn = (ClauseTreeNode)stack.pop();
      patternVars.addAll(ctn.varset.keySet());

      List<ClauseTreeNode> lvc = ctn.children;
      if (lvc != null)
      {
        for (int i = lvc.size()-1; i >= 0; i--)
          stack.push(lvc.get(i));
      }
    }

    return patternVars;
  }

  /**
   * Collects every variable used by any filter in the tree.
   */
  public Set<String> extractFilterVars(ClauseTreeNode ctn)
  {
    Set<String> fVars = new HashSet<String>();
    List<Filter> filters;
    Stack<ClauseTreeNode> stack = new Stack<ClauseTreeNode>();

    stack.push(ctn);

    while (!stack.empty())
    {
      ctn = (ClauseTreeNode)stack.pop();
      filters = ctn.getFilters();
      for (Filter filter : filters)
      {
        for (String v : filter.getVars())
          fVars.add(v);
      }

      List<ClauseTreeNode> lvc = ctn.children;
      if (lvc != null)
      {
        for (int i = lvc.size()-1; i >= 0; i--)
          stack.push(lvc.get(i));
      }
    }

    return fVars;
  }

  /**
   * Collects every filter join variable reported by any filter in the tree.
   */
  public Set<String> extractFilterJoinVars(ClauseTreeNode ctn)
  {
    Set<String> fVars = new HashSet<String>();
    List<Filter> filters;
    Stack<ClauseTreeNode> stack = new Stack<ClauseTreeNode>();

    stack.push(ctn);

    while (!stack.empty())
    {
      ctn = (ClauseTreeNode)stack.pop();
      filters = ctn.getFilters();
      for (Filter filter : filters)
      {
        for (String v : filter.getfJoinVars())
          fVars.add(v);
      }

      List<ClauseTreeNode> lvc = ctn.children;
      if (lvc != null)
      {
        for (int i = lvc.size()-1; i >= 0; i--)
          stack.push(lvc.get(i));
      }
    }

    return fVars;
  }

  /**
   * In each node, tags the variables it newly binds that appear in fVars, the filter join
   * variables gathered from all trees.
   */
  public void setFilterJoinVars(ClauseTreeNode ctn, Set<String> fVars)
  {
    Stack<ClauseTreeNode> stack = new Stack<ClauseTreeNode>();

    stack.push(ctn);

    while (!stack.empty())
    {
      ctn = (ClauseTreeNode)stack.pop();

      for (String v : ctn.getNewBindings())
      {
        if (fVars.contains(v))
          ctn.addFilterJoinVar(v);
      }

      List<ClauseTreeNode> lvc = ctn.children;
      if (lvc != null)
      {
        for (int i = lvc.size()-1; i >= 0; i--)
          stack.push(lvc.get(i));
      }
    }
  }

  /**
   * Starts the conversion with the tree node as both root and receiver and an empty variable
   * scope.
   */
  public void createClauseTree(SimpleNode ast, ClauseTreeNode ctn,
    SQLGenContext context)
  {
    createClauseTree(ast, ctn, ctn, null, context, new HashSet<String>());
  }

  /**
   * Converts the AST below ast into ClauseTreeNodes. rv is the node that receives patterns and
   * filters. For the nodes after the first id-48 node, the parent type is not used. Any exception
   * is rethrown unchecked, so a failure never yields a partly built tree.
   */
  public ClauseTreeNode createClauseTree(SimpleNode ast, ClauseTreeNode root,
                 ClauseTreeNode rv, String parentType, SQLGenContext context,
                 Set<String> parentVars)
  {
    Node[  ] ca;

    try
    {
      int id = ast.id;
      String name = ast.toString();

      if (id == 48)
      {
        // The first id-48 node labels the root as Root of type WHERE. Later id-48 nodes only give
        // the current receiver the type WHERE when it has none yet. children_left starts at one
        // less than the child count and drops by one for each id-49 child.
        if (root.label == null)
        {
          root.setLabel("Root");
          root.setType("WHERE");
          rv = root;
		  if (ast.children != null)
		  {
		    root.children_left = ast.children.length-1;
            ca = ast.children;

            for (Node cn : ca)
              createClauseTree((SimpleNode)cn, root, rv, parentType, context, parentVars);
          }
          else
          {
			root.children_left = 0;
          }
        }
        else
        {
          if (rv.type == null)
            rv.setType("WHERE");

          rv.children_left = ast.children.length-1;

          ca = ast.children;

		  for (Node cn : ca)
            createClauseTree((SimpleNode)cn, root, rv, parentType, context, parentVars);
        }
      }
      else if(id == 47)
      {
            List<TriplesBlock> lt = new ArrayList<TriplesBlock>();
            ca = ast.children;

            createTB(lt, ca, context);

            // Triple blocks met again under the same receiver are merged: the earlier blocks come
            // first, and the pattern is rebuilt from the combined list.
            if (rv.bgp == null)
            {
              BasicGraphPattern bgp = new BasicGraphPattern();

              bgp.populateTriplesList(lt);
              rv.populateClauseTreeNode(bgp, parentVars);
            }
            else
            {
              List<TriplesBlock> bgpT = rv.bgp.TBList;
              lt.addAll(0, bgpT);
              BasicGraphPattern bgp = new BasicGraphPattern();

              bgp.populateTriplesList(lt);
              rv.populateClauseTreeNode(bgp, parentVars);
            }
      }
      else if (id == 49)
	  {
	    ClauseTreeNode newNode = rv;

	    Set<String> newVars = new HashSet<String>(parentVars);
        SimpleNode firstAlt = (SimpleNode)ast.jjtGetChild(0);
        // An id-50 child that does not have the optional-around-union shape, or an id-55 child,
        // gets its own Non-Root child node whose scope also covers the receiver's variables.
        // Otherwise the id-49 children go into the current receiver.
        if ( (firstAlt.id == 50 &&
              !isOptUnionSpecialCase((SimpleNode)ast.jjtGetChild(0))) ||
              firstAlt.id == 55 )
        {
          newNode = new ClauseTreeNode(context.srcTabName, ctnIdCtr);
          ctnIdCtr++;
          rv.children.add(newNode);
          newNode.setParent(rv);
          newNode.setLabel("Non-Root");
          newVars.addAll(rv.varset.keySet()); // new node incurs var scope
        }
        rv.children_left--;
        ca = ast.children;
	    for (Node cn : ca)
          createClauseTree((SimpleNode)cn, root, newNode, parentType, context, newVars);
	  }
      else if (id == 50)
      {
        if (rv.type == null)
          rv.setType("Optional");

        ca = ast.children;
	    for (Node cn : ca)
          createClauseTree((SimpleNode)cn, root, rv, parentType, context, parentVars);
      }
      else if (id == 56)
      {
        extractFilter(ast, rv, context);
      }
      else if (id == 55)
      {
        // The receiver itself becomes the UNION node. Each branch gets a new child node, passed as
        // its own root with an empty scope, so an id-48 node inside the branch labels that branch
        // node.
        rv.setType("UNION");
        rv.setLabel("Non-Root");
        Node[] newAstUnionArray = ast.children;
        for (Node newAst : newAstUnionArray)
        {
          // Create one node for each union branch
          ClauseTreeNode newClTn = new ClauseTreeNode(context.srcTabName, ctnIdCtr);
          ctnIdCtr++;
          newClTn.setParent(rv);
          rv.children.add(newClTn);
          createClauseTree((SimpleNode)newAst, newClTn, newClTn, parentType, context, new HashSet<String>());
        }
      }
	  else if (ast.children != null)
	  {
        ca = ast.children;
		for (Node cn : ca)
	      rv = createClauseTree((SimpleNode)cn, root, rv, parentType, context, parentVars);
	  }
    }
    catch(Exception e)
    {
      if (e instanceof RuntimeException)
        throw (RuntimeException)e;
      throw new RuntimeException(e);
    }

    return rv;
  }

  /**
   * True only for the chain id 50, id 48, id 49, id 55 in which each of the first three has
   * exactly one child: an optional whose entire body is a union.
   */
  public boolean isOptUnionSpecialCase(SimpleNode ast)
  {
    SimpleNode newAst;
    boolean ret = false;

    if (ast.id == 50 &&
        ast.jjtGetNumChildren() == 1)
    {
      newAst = (SimpleNode)ast.jjtGetChild(0);
      if (newAst.id == 48 &&
          newAst.jjtGetNumChildren() == 1)
      {
        newAst = (SimpleNode)newAst.jjtGetChild(0);
        if (newAst.id == 49 &&
            newAst.jjtGetNumChildren() == 1 &&
            ((SimpleNode)newAst.jjtGetChild(0)).id == 55)
          ret = true;
      }
    }

    return ret;
  }

  public void preprocessClauseTrees(List<ClauseTreeNode> ctnList)
    throws RDFException
  {
    for (ClauseTreeNode ctn : ctnList)
      preprocessClauseTree(ctn);
  }

  /**
   * Starts the union pass on one tree with empty accumulators.
   */
  public void preprocessClauseTree(ClauseTreeNode ctn)
    throws RDFException
  {
     updateCTForUnion(ctn, new HashMap<String, String>(),
                           new HashSet<String>(), new HashSet<String>(),
                           new ArrayList<Filter>(), new HashSet<String>());
  }

  /**
   * Post-order. Each call fills the given accumulators with this node's varset, bindings, filter
   * join variables, filters and dummy variables, merged with those of all descendants. A UNION
   * node then takes over everything from its subtree. Its filters become clones whose special-case
   * flags are cleared and recomputed, and its pattern is replaced by an empty one, so the SQL of a
   * union comes only from its branches. A filter that cannot be cloned is printed and skipped.
   */
  public void updateCTForUnion(ClauseTreeNode ctn, Map<String, String> varset,
                                 Set<String> bindings, Set<String> fJoinVars,
                                 List<Filter> filterList, Set<String> dummies)
    throws RDFException
  {
    int numChildren = ctn.children.size();
    List<Map<String, String>> childVarset = new ArrayList<Map<String, String>>(numChildren);
    List<Set<String>> childBindings = new ArrayList<Set<String>>(numChildren);
    List<Set<String>> childFJoinVars = new ArrayList<Set<String>>(numChildren);
    List<List<Filter>> childFilterList = new ArrayList<List<Filter>>(numChildren);
    List<Set<String>> childDummies = new ArrayList<Set<String>>(numChildren);
    varset.putAll(ctn.varset);
    bindings.addAll(ctn.getNewBindings());
    fJoinVars.addAll(ctn.getFilterJoinVars());
    filterList.addAll(ctn.getFilters());
    dummies.addAll(ctn.getDummyVarsForLOJ());

    for (int i = 0; i < numChildren; i++)
    {
      childVarset.add(new HashMap<String, String>());
      childBindings.add(new HashSet<String>());
      childFJoinVars.add(new HashSet<String>());
      childFilterList.add(new ArrayList<Filter>());
      childDummies.add(new HashSet<String>());

      updateCTForUnion(ctn.children.get(i), childVarset.get(i), childBindings.get(i),
                          childFJoinVars.get(i), childFilterList.get(i), childDummies.get(i));

      varset.putAll(childVarset.get(i));
      bindings.addAll(childBindings.get(i));
      fJoinVars.addAll(childFJoinVars.get(i));
      filterList.addAll(childFilterList.get(i));
      dummies.addAll(childDummies.get(i));
    }

    // a union node takes over everything collected from its subtree
    if (ctn.type.equals("UNION"))
    {
      ctn.varset.putAll(varset);
      ctn.getNewBindings().addAll(bindings);
      ctn.getFilterJoinVars().addAll(fJoinVars);

      for(Filter filter : filterList)
      {
        try
        {
          Filter newFilter = (Filter)filter.clone();
          newFilter.clearSpecialCase();
          ctn.addFilter(newFilter);
        }
        catch(CloneNotSupportedException cne)
        {
          cne.printStackTrace();
        }
      }

      ctn.setSpecialCaseFilters();
      ctn.getDummyVarsForLOJ().addAll(dummies);
      ctn.setBGP(new BasicGraphPattern());
    }
  }

  /**
   * Groups the atom nodes in order into TriplesBlocks of three. Nested TriplesBlock nodes are
   * flattened by recursion with their own counter, and a trailing group of fewer than three nodes
   * is not added.
   */
  public void createTB(List<TriplesBlock> lt, Node[] ca,
                          SQLGenContext context)
  {
    SimpleNode[] p = new SimpleNode[3];
    int j = 0;

	for (Node cn : ca)
	{
	  SimpleNode scn = (SimpleNode)cn;
      if (scn.toString().equalsIgnoreCase("TriplesBlock"))
	    createTB(lt, scn.children, context);
      else
	    p[j++] = scn;

      if (j == 3)
      {
	    lt.add(new TriplesBlock(p, context));
	    j = 0;
	  }
	}
  }

  /**  Adds a Filter to the clause tree node for each operand below the
       filter node
     @param ast the filter AST node
  */
  public void extractFilter(SimpleNode ast, ClauseTreeNode rv,
                                 SQLGenContext context) throws RDFException
  {
	SimpleNode fropd;
    Stack stack = new Stack<SimpleNode>();

    stack.push(ast);

    while (!stack.empty())
    {
      fropd = (SimpleNode)stack.pop();
      int id = fropd.id;

      // Nodes with id 79 or 56 are only containers. Their children are pushed right to left so
      // that filters are added in left-to-right order, one Filter for each other node.
      if (id == 79 || id == 56)
      {
        for (int i = fropd.jjtGetNumChildren()-1; i >= 0; i--)
	     stack.push((SimpleNode)fropd.jjtGetChild(i));
      }
      else
      {
        Filter newFilter = new Filter(fropd, context);
        newFilter.init();
        rv.addFilter(newFilter);
      }
    }
  }

  /**
   * Maps each variable to the SQL expression a filter should use. At the outer level it is
   * R.<var>. Inside a node, variables not bound there read r1.<var>. Bound variables read r2.<var>
   * in a left join, and otherwise the value alias V<uniqueId> of the pattern element for the
   * variable's role, keyed "<var>,0", "<var>,1" or "<var>,2" for subject, predicate or other. A
   * bound variable without a role gets no entry.
   */
  public Map<String, String> buildFilterAliasMap(SQLGenContext context,
      int[] pidArray, ClauseTreeNode ctn, boolean outerLevel,
      boolean leftJoin)
  {
    Map<String, String> filterVarAliases = new HashMap<String, String>();
    String sfx = "";
    String sNum = null;
    Set<String> locallyBoundVars = ctn.getNewBindings();
    BasicGraphPattern bgp = ctn.bgp;

    for (String filterVar : (Vector<String>) context.varMap.indexedNames)
    {
      if (outerLevel)
      {
        filterVarAliases.put(filterVar, "R." + filterVar);
      }
      else
      {
        if (!locallyBoundVars.contains(filterVar))
        {
          filterVarAliases.put(filterVar, "r1." + filterVar);
        }
        else
        {
          if (!leftJoin)
          {
            String filterVarTripleRole = ctn.varset.get(filterVar);
            if (filterVarTripleRole != null)
            {
              if (filterVarTripleRole.equalsIgnoreCase("Subject"))
                sfx = "0";
              else if (filterVarTripleRole.equalsIgnoreCase("Predicate"))
                sfx = "1";
              else
                sfx = "2";
              // Example: X in the predicate role looks up element "X,1"; a uniqueId of 3 gives the
              // alias V3.
              sNum = bgp.BGPelements.get(filterVar + "," + sfx).uniqueId;
              filterVarAliases.put(filterVar, "V" + sNum);
            }
          }
          else
          {
            filterVarAliases.put(filterVar, "r2." + filterVar);
          }
        }
      }
    }
    return filterVarAliases;
  }

  public String sparqlToSQL(ClauseTreeNode ctn, SQLGenContext context, int[] pidArray,
                               Map<String, String> funcTypeMap, Set<String> fJoinVarSet, int ctnIndex)
    throws RDFException
  {
    // Translates a whole tree that has no parent union.
    return sparqlToSQL(ctn, context, pidArray, funcTypeMap, fJoinVarSet, ctnIndex, null, null, false);
  }

  /**
   * Pre-order walk that builds the tree's SQL. The root's pattern query starts rdSql. Each later
   * node's SQL, either its pattern or, for a UNION node, the UNION ALL of its recursively
   * translated branches, is left outer joined as r2 onto the SQL built so far as r1, with shared
   * variables coalesced. Afterwards the deferred filters, the tree's non-local filters, the union
   * outer select and the WITH prefix are wrapped around the result, in that order.
   */
  public String sparqlToSQL(ClauseTreeNode ctn, SQLGenContext context, int[] pidArray,
                             Map<String, String> funcTypeMap, Set<String> fJoinVarSet,
                             int ctnIndex, Set<String> netUnionVars, SortedSet<String> parentDummyVars, boolean upperLevelUnion)
    throws RDFException
  {
    String rdSql = new String();
    List<String> varSet = new ArrayList<String>();
    Stack<ClauseTreeNode> stack = new Stack<ClauseTreeNode>();
    ClauseTreeNode cn;
    boolean hasBgp;
    Map<String, String> coalMap = new HashMap<String, String>();
    Set<String> patSet = new HashSet<String>();
    Set<String> aggVarSet = new HashSet<String>();
    List<Filter> DNFFilters = new ArrayList<Filter>();
    Set<String> netVars = extractClauseTreeVars(ctn);
    SortedSet<String> dummyVars = new TreeSet<String>();
    Map<String, String> filterAliasMap;

    stack.push(ctn);

    while (!stack.isEmpty())
    {
      cn = stack.pop();
      hasBgp = true;
      boolean isUnion = false;

      if (cn.label.equalsIgnoreCase("Root"))
      {
        List<String> selectCols = new ArrayList<String>();
        // With HINT0 and value pushing on, the root selects all its variables' columns; otherwise
        // it selects only the variables that filters join on.
        if (hint0present && !noPushVal)
        {
        	selectCols.addAll(cn.varset.keySet());
        }
        else
        {
        	selectCols.addAll(cn.getFilterJoinVars());
        }

        filterAliasMap = buildFilterAliasMap(context, pidArray, ctn, false, false);

        String bgpSql = cn.bgpToSQL(hasBgp, selectCols, context, pidArray, vmViewName, sparqlNoUseWith, sparqlUseExact,
                            basicTriples, queryOptions, optTrans, filterAliasMap, funcTypeMap, probFilterExists, ctnIndex);

        varSet.addAll(selectCols);
        patSet.addAll(ctn.getNewBindings());
        aggVarSet.addAll(ctn.getFilterJoinVars());

        String hStr = "";
        if (allOrdered)
        	hStr = "/*+ ORDERED */";
        if (hint0present)
        {
           // The final HINT0 pass runs here, after the root pattern has assigned aliases, and
           // appends to hintStr.
           buildHint (context, true);
           hStr = hintStr.toString();
        }
        // replace the leading SELECT keyword to insert the hint
        rdSql = "SELECT " + hStr + bgpSql.substring(6, bgpSql.length());
      }
      else
      {
        List<String> selectCols = new ArrayList<String>();
        selectCols.addAll(cn.getFilterJoinVars());
        String branchSql;

        if (cn.type.equals("UNION"))
        {
          isUnion = true;

          String unionSql = "";
          int childrenSize = cn.getNumChildren();

          // The union's branches see only the output positions of the union's own variables, and
          // the positions stay global.
          int[] tPidArray = buildLocalPIDsArray(cn.varset.keySet(), pidArray, context);

          for (int j = 0; j < childrenSize; j++)
          {
            // Each branch is translated as a tree of its own. It receives the union's variables
            // and dummy columns so that its outer select emits the same column list as its
            // siblings.
            String uRdSql = sparqlToSQL(cn.getChild(j), context, tPidArray, funcTypeMap, fJoinVarSet, j, cn.varset.keySet(), cn.getDummyVarsForLOJ(), true);

            if (j == 0)
              unionSql += "(" + uRdSql + ")\n";
            else
              unionSql += "UNION ALL\n(" + uRdSql + ")\n";
          }

          branchSql = "(" + unionSql + ")\n";
        }
        else
        {
		  filterAliasMap = buildFilterAliasMap(context, pidArray, cn, false, false);

          String bgpSql = cn.bgpToSQL(hasBgp, selectCols, context, pidArray, vmViewName, sparqlNoUseWith, sparqlUseExact,
                              basicTriples, queryOptions, optTrans, filterAliasMap, funcTypeMap, probFilterExists, ctnIndex);

          String hStr = "";
          if (allOrdered)
        	hStr = "/*+ ORDERED */";
          branchSql = "SELECT " + hStr + bgpSql.substring(6, bgpSql.length());
        }

        // The bindings so far now include this node, so filters and deferred filters placed in the
        // ON clause may refer to its variables.
        patSet.addAll(cn.getNewBindings());
        aggVarSet.addAll(cn.getFilterJoinVars());
        varSet.addAll(selectCols);
        coalMap.putAll(cn.varset);

        // left outer join of the SQL built so far (r1) with this node's SQL (r2)
        HashMap<String, String> ancestorVars = getAncestors(cn);
        HashMap<String, String> predecessorVars = getPredecessors(cn);
        String cLOJSelect = buildLOJSelect(cn, ancestorVars, predecessorVars,
                                           varSet, context, pidArray, aggVarSet, isUnion, dummyVars, cn.getDummyVarsForLOJ());

        // Variables bound both here and by an earlier node that is not an ancestor are merged with
        // COALESCE in the select list and matched in ON by a null-tolerant condition.
        HashMap<String, String> commonVars = constructCoalesceSet(ancestorVars, predecessorVars, (HashMap<String, String>)cn.varset);
        String coalesce = "";

        if (!commonVars.isEmpty())
          coalesce = constructCoalesce(commonVars, aggVarSet);

        String cLOJFrom = constructFrom(rdSql);
        String cLOJ = constructLOJ(branchSql);
        String cOnLemma = constructLOJcondition(cn, ancestorVars, context, pidArray, funcTypeMap,
                                         patSet, DNFFilters, commonVars, isUnion);
        rdSql = cLOJSelect + coalesce + cLOJFrom + cLOJ + cOnLemma;
      }

      // Children of a UNION node were already translated by the recursive branch calls, so they
      // are not walked again.
      if (!cn.type.equals("UNION"))
      {
        for (int j = cn.children.size(); j > 0; j--)
          stack.push((ClauseTreeNode)cn.children.get(j-1));
      }

      dummyVars.addAll(cn.getDummyVarsForLOJ());
    }

    // Filters deferred as forward references are applied after all joins, one push level at a
    // time.
    if (!DNFFilters.isEmpty())
      rdSql = wrapBadFilterCaseStmts(rdSql, ctn, context, pidArray, patSet, aggVarSet,
                                     funcTypeMap, varSet, DNFFilters, dummyVars);

    if (!ctn.getNonLocalFilters().isEmpty())
    {
      filterAliasMap = buildFilterAliasMap(context, pidArray, ctn, true, false);
      rdSql = addOuterFilter(rdSql, context, pidArray, aggVarSet, netVars, varSet,
                             ctn.getNonLocalFilters(), filterAliasMap, funcTypeMap, dummyVars);
    }

    // In a union query, each tree and each union branch is wrapped so that all of them produce the
    // same column list.
    if (unionQuery)
    	rdSql = addOuterSelect(rdSql, context, pidArray, netVars, fJoinVarSet, netUnionVars, ctnIndex, dummyVars, parentDummyVars);

    // WITH is prefixed only when USE_WITH was given in HINT0 and no virtual model is used.
    if (withVec.size()>0 && !useVM && !sparqlNoUseWith)
    {
      rdSql = "WITH " + GenerateQuery.concatVec(withVec, ", ") + "\n" + rdSql;
    }

    return rdSql;
  }

  /**
   * Keeps the wanted output positions that fall in the eight-column block of a variable listed in
   * cols; the positions stay global. Example: variables [A, B], cols {B}, pidArray {0, 1, 9}: A's
   * matches 0 and 1 are passed over, and B's block 8 to 15 keeps 9, giving {9}. With a null
   * pidArray, all eight positions of each listed variable are returned.
   */
  public int[] buildLocalPIDsArray(Collection<String> cols, int[] pidArray, SQLGenContext context)
  {
    List<Integer> pids = new ArrayList<Integer>();
    int k = 0;
    int pidPos = 0;
    int graphVals = 8;

    for (String filterVar : (Vector<String>) context.varMap.indexedNames)
    {
      boolean isPresentVar = cols.contains(filterVar);

      for (int i = 0; i < graphVals; i++)
      {
        if (pidArray == null ||
           (k < pidArray.length && pidPos == pidArray[k]) )
        {
          if (isPresentVar)
             pids.add(Integer.valueOf(pidPos));

          k++;
        }

        pidPos++;
      }
    }

    int[] pidsA = new int[pids.size()];

    for (int i = 0; i < pids.size(); i++)
       pidsA[i] = pids.get(i).intValue();

    return pidsA;
  }

  /**
   * Builds the ON clause for joining node ctn (r2) onto the SQL so far (r1). It holds, in order:
   * equality on the variables shared with ancestors, the node's local filters, deferred filters
   * that can now be evaluated, a not-null check on the parent's dummy column when the parent is
   * Optional, and null-tolerant equality on the coalesced variables. When none of these apply, the
   * clause is "ON (1=1)".
   */
  public String constructLOJcondition(ClauseTreeNode ctn, HashMap<String, String> ancestorsRef,
                                         SQLGenContext context, int[] pidArray, Map<String, String> aliasCaseMap,
                                         Set<String> localPatVarSet, List<Filter> DNFFilters,
                                         HashMap<String, String> commonVars, boolean isUnionParent)
    throws RDFException
  {
    HashMap<String, String> onSet = constructOnSet(ancestorsRef, (HashMap<String, String>)ctn.varset);
    String onLemmaPha = "ON (";

    if (!onSet.isEmpty())
    {
      onLemmaPha = constructOn(onSet, context, isUnionParent);
    }

    Map<String, String> aliasMap = buildFilterAliasMap(context, pidArray, ctn, false, true);
    String[] andArray = new String[1];
    andArray[0] = "";
    // Non-local filters are processed first. A forward reference found there is added to
    // DNFFilters and then has its push count raised by processBadFilters at this same node.
    processNonLocalFilters(ctn, aliasMap, aliasCaseMap, localPatVarSet, DNFFilters, andArray, context);
    processBadFilters(ctn, aliasMap, aliasCaseMap, localPatVarSet, DNFFilters, andArray, context);

    if (andArray[0].length() > 0)
      onLemmaPha = QueryUtils.appendToList(onLemmaPha, andArray[0], " AND\n ", "ON (");

    if (ctn.getParent().type.equalsIgnoreCase("Optional"))
    {
      String dummyCheckStr = ctn.getParent().getDummyVarName() + " IS NOT NULL";
      onLemmaPha = QueryUtils.appendToList(onLemmaPha, dummyCheckStr, " AND\n ", "ON (");
    }

    if (!commonVars.isEmpty())
    {
      onLemmaPha = QueryUtils.appendToList(onLemmaPha, constructAnd(commonVars), " AND\n ", "ON (");
    }

    if (onLemmaPha.equals("ON ("))
      onLemmaPha += "1=1";

    onLemmaPha += ")";

    return  onLemmaPha;
  }

   /**
    * The left side r1 supplies ancestor variables and earlier-bound variables that this node does
    * not bind; the right side r2 supplies this node's variables that were not bound earlier.
    * Variables this node shares with earlier nodes but not with ancestors are in neither set;
    * constructCoalesce produces them.
    */
   public String buildLOJSelect(ClauseTreeNode ctn, HashMap<String, String> ancestorsRef,
                                   HashMap<String, String> descendantsRef,
                                   List<String> varSet, SQLGenContext context, int[] pidArray, Set<String> aggVarSet,
                                   boolean isUnionParent, SortedSet<String> r1DummyVars, SortedSet<String> r2DummyVars
                                   )
   {
     HashMap<String, String> selectSet1 = constructSelectSet1(ancestorsRef, descendantsRef, (HashMap<String, String>)ctn.varset);
     HashMap<String, String> selectSet2 = constructSelectSet2((HashMap<String, String>)ctn.varset, descendantsRef);
     constructSelectSet(selectSet1, selectSet2);
     String cLOJSelect = constructSelect(selectSet1, selectSet2, varSet, context, pidArray, aggVarSet, isUnionParent, r1DummyVars, r2DummyVars);
     return cLOJSelect;
   }

   /**
    * For each distinct push count, in ascending order, wraps the query twice. The first wrapper
    * nulls the id column of each variable whose deferred filters at that level fail; the second
    * nulls that variable's other columns where the id became null. Example: a filter on ?y at
    * level 2 gives "(CASE WHEN (<filter>) THEN R.Y$RDFVID ELSE NULL END) AS Y$RDFVID", then
    * "NVL2(R.Y$RDFVID, R.Y, NULL) AS Y".
    */
   public String wrapBadFilterCaseStmts(String outerSql, ClauseTreeNode cn, SQLGenContext context,
                                           int[] pidArray, Set<String> patVarSet, Set<String> aggVarSet,
                                           Map<String, String> outerVarCaseMap, List<String> varSet,
                                           List<Filter> DNFFilters, SortedSet<String> dummyVars)
     throws RDFException
   {
     SortedSet<Integer> pushUpLevels = extractPushUpLevels(DNFFilters);
     Map<String, List<Filter>> filterVarDep = buildFilterDepMap(DNFFilters);
     Map<String, String> filterAliasMap = buildFilterAliasMap(context, pidArray, cn, true, false);
     for (Integer ptuLevel : pushUpLevels)
     {
    	outerSql = addBadFilterCaseStmts(outerSql, context, pidArray, patVarSet, aggVarSet,
                                          filterVarDep, filterAliasMap, outerVarCaseMap, varSet, ptuLevel, dummyVars);
        outerSql = addNestingForOptFilter(outerSql, context, pidArray, patVarSet, aggVarSet, varSet, dummyVars);
     }

     return outerSql;
   }

   /**
    * Collects the varset keys of every node in the tree.
    */
   public Set<String> extractClauseTreeVars(ClauseTreeNode cn)
   {
     Set<String> clauseTreeVars = new HashSet<String>();
     Stack<ClauseTreeNode> stack = new Stack<ClauseTreeNode>();

     stack.push(cn);

     while (!stack.isEmpty())
     {
       cn = stack.pop();
       clauseTreeVars.addAll(cn.varset.keySet());

       for (int j = cn.children.size(); j > 0; j--)
         stack.push((ClauseTreeNode)cn.children.get(j-1));
     }

     return clauseTreeVars;
   }

   public Set<String> extractAllRootVars(List<ClauseTreeNode> ctnList)
   {
     Set<String> rootVars = new HashSet<String>();

     for (ClauseTreeNode ctn : ctnList)
       rootVars.addAll(extractRootVars(ctn));

     return rootVars;
   }

   /**
    * Returns the varset keys of the first node labelled Root in pre-order, or an empty set when
    * there is none.
    */
   public Set<String> extractRootVars(ClauseTreeNode cn)
   {
     Set<String> clauseTreeVars = new HashSet<String>();
     Stack<ClauseTreeNode> stack = new Stack<ClauseTreeNode>();

     stack.push(cn);
     boolean seenRoot = false;

     while (!stack.isEmpty() && !seenRoot)
     {
       cn = stack.pop();
       if (cn.label.equalsIgnoreCase("Root"))
       {
         clauseTreeVars.addAll(cn.varset.keySet());
         seenRoot = true;
       }
       else
       {
         for (int j = cn.children.size(); j > 0; j--)
           stack.push((ClauseTreeNode)cn.children.get(j-1));
       }
     }

     return clauseTreeVars;
   }

   /**
    * Returns the distinct push counts in ascending order, which become the wrapping levels.
    */
   public SortedSet<Integer> extractPushUpLevels(List<Filter> DNFFilters)
   {
     SortedSet<Integer> uset = new TreeSet<Integer>();

     for (Filter filter : DNFFilters)
       uset.add(new Integer(filter.getPushCnt()));

     return uset;
   }

   /**
    * Builds a map from each variable to the filters that depend on it; each filter fills in its
    * own entries.
    */
   public Map<String, List<Filter>> buildFilterDepMap(List<Filter> DNFFilters)
   {
     Map<String, List<Filter>> varFilterDepMap = new HashMap<String, List<Filter>>();

     for (Filter filter : DNFFilters)
       filter.updateVarDependencyMap(varFilterDepMap);

     return varFilterDepMap;
   }

   /**
    * Called once per left outer join. Every deferred filter's push count rises by one. A filter
    * whose variables are all bound by now, whose special bit 2 is clear and that was not placed
    * yet goes into the ON conditions, once. The final counts group the filters into wrapping
    * levels in wrapBadFilterCaseStmts.
    */
   public void processBadFilters(ClauseTreeNode cn, Map<String, String> filterAliasMap,
                                 Map<String, String> aliasCaseMap, Set<String> localPatVarSet,
                                 List<Filter> DNFFilters, String[] andArray, SQLGenContext context)
     throws RDFException
   {
     for (Filter dFilter : DNFFilters)
     {
       dFilter.incrementPushCnt();

       if (dFilter.isValidForVars(localPatVarSet) && ((dFilter.getSpecialCaseFlags() & 2) <= 0) &&
           !dFilter.getPushedToJoin())
       {
         andArray[0] = QueryUtils.appendToList(andArray[0], dFilter.toSQL(filterAliasMap, aliasCaseMap, context.funcHandMap),
                                  " AND\n ", "");
         dFilter.setPushedToJoin(true);
       }
     }
   }

   /**
    * Translates this node's filters that lack special bit 1 into ON conditions. A filter that uses
    * a variable not bound yet is added to DNFFilters instead.
    */
   public void processNonLocalFilters(ClauseTreeNode cn, Map<String, String> filterAliasMap,
                                      Map<String, String> aliasCaseMap, Set<String> patVarSet,
                                      List<Filter> DNFFilters, String[] andArray, SQLGenContext context)
     throws RDFException
   {
     boolean isForward;

	for (Filter filter : cn.getFilters())
     {
         if ((filter.getSpecialCaseFlags() & 1) > 0)
            continue;

       // a filter referencing variables not bound so far is deferred
       isForward = false;
       for (String v : filter.getVars())
       {
         if (!patVarSet.contains(v))
           isForward = true;
       }

       if (isForward)
       {
         DNFFilters.add(filter);

		 if (relaxFilter)
             QueryUtils.log("Allowing forward referencing FILTER:\n" + filter.toString());
       }
       else
       {
         filter.setSQLGenCtx(context);
         andArray[0] = QueryUtils.appendToList(andArray[0], filter.toSQL(filterAliasMap, aliasCaseMap, context.funcHandMap),
                                  " AND\n ", "");
       }
     }
   }

   /**
    * Wraps outerSql as R with a select list in the order of the variable map. Dummy columns come
    * first. A variable that is bound and selected gets its eight columns, with the id filtered by
    * the CASE condition; a variable that is only bound gets just the filtered id. The context and
    * RDF$L columns follow when present.
    */
   public String addBadFilterCaseStmts(String outerSql, SQLGenContext context, int[] pidArray,
                                          Set<String> patVarSet, Set<String> aggVarSet,
                                          Map<String, List<Filter>> filterVarDep,
                                          Map<String, String> filterAliasMap,
                                          Map<String, String> aliasCaseMap, List<String> varSet,
                                          int ptuLevel, SortedSet<String> dummyVars)
     throws RDFException
   {
     String caseCond;
     String caseSelect;
     String outerSelectWithCases = "SELECT \n";
     String outerFrom = "FROM (" + outerSql + ") R \n";
     int[] pidArrayPos = new int[1];
     pidArrayPos[0] = 0;
     int[] pidArrayGraph = new int[1];
     pidArrayGraph[0] = 0;

     for (String dummyVar : dummyVars)
       outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "R." + dummyVar + " AS " + dummyVar,
                                         ", ", "SELECT \n");

     for (String filterVar : (Vector<String>) context.varMap.indexedNames)
     {
       if (patVarSet.contains(filterVar) && varSet.contains(filterVar))
       {
         // Exactly eight selectNeeded calls per fully selected variable keep the position cursors
         // aligned with its eight columns, including the calls whose result is ignored.
         boolean coalesceOk = aggVarSet.contains(filterVar);

         if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "R." + filterVar + " AS " + filterVar,
                                      ", ", "SELECT \n");
         else
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "null",
                                      ", ", "SELECT \n");

         caseCond = constructCaseCondition(filterVar, filterVarDep, filterAliasMap, aliasCaseMap, ptuLevel, context);

         if (caseCond.length() > 0)
           caseSelect = "(CASE WHEN (" + caseCond + ") THEN R." + filterVar + "$RDFVID" + " ELSE NULL END)";
         else
           caseSelect = "R." + filterVar + "$RDFVID";

         // the id column is always selected
         QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph);
         outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, caseSelect +
                                    " AS " + filterVar + "$RDFVID", ", ", "SELECT \n");

         if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "R." + filterVar + "$_PREFIX AS " +
                                      filterVar + "$_PREFIX" , ",\n ", "SELECT \n");
         else
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "null",
                   ", ", "SELECT \n");

         if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "R." + filterVar + "$_SUFFIX AS " +
                                      filterVar + "$_SUFFIX" , ",\n ", "SELECT \n");
         else
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "null",
                   ", ", "SELECT \n");

         if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "R." + filterVar + "$RDFVTYP AS " +
                                      filterVar + "$RDFVTYP" , ",\n ", "SELECT \n");
         else
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "null",
                   ", ", "SELECT \n");

		 if (!true && !coalesceOk)
		   continue;

         // the CLOB column is not selected here
         QueryUtils.selectNeeded(true, false, true, pidArray, pidArrayPos, pidArrayGraph);

         if (QueryUtils.selectNeeded(true, coalesceOk, true, pidArray, pidArrayPos, pidArrayGraph))
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "R." + filterVar + "$RDFLTYP AS " +
                                      filterVar + "$RDFLTYP" , ",\n ", "SELECT \n");
         else
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "null",
                   ", ", "SELECT \n");

         if (QueryUtils.selectNeeded(true, coalesceOk, true, pidArray, pidArrayPos, pidArrayGraph))
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "R." + filterVar + "$RDFLANG AS " +
                                      filterVar + "$RDFLANG" , ",\n ", "SELECT \n");
         else
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "null",
                   ", ", "SELECT \n");
         continue;
       }

       if (patVarSet.contains(filterVar))
       {
         caseCond = constructCaseCondition(filterVar, filterVarDep, filterAliasMap, aliasCaseMap, ptuLevel, context);

         if (caseCond.length() > 0)
           caseSelect = "(CASE WHEN (" + caseCond + ") THEN R." + filterVar +
                        "$RDFVID" + " ELSE NULL END)";
         else
           caseSelect = "R." + filterVar + "$RDFVID";

         outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases,
             caseSelect + " AS " + filterVar + "$RDFVID", ", ", "SELECT \n");
       }

       // Variables that are not fully selected skip their eight columns here: pidArrayGraph moves
       // by 8, and incrementJ moves pidArrayPos past any wanted positions in that range.
       pidArrayGraph[0] += 8;
       pidArrayPos[0] = incrementJ(pidArrayPos[0], pidArrayGraph[0], pidArray);
     }

     if ((context.contextFlags & 3) > 0)
       outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "R.T0_CTXT2 as T0_CTXT2",
                                  ", ", "SELECT \n");

     if (probFilterExists)
       outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "R.RDF$L AS RDF$L",
                                  ", ", "SELECT \n");

     return outerSelectWithCases + "\n" + outerFrom;
   }

   /**
    * Second wrapper of a push level. Each selected variable's columns are kept only where its id
    * survived the CASE filtering, so a filtered row shows null in all of that variable's columns.
    */
   public String addNestingForOptFilter(String outerSql, SQLGenContext context, int[] pidArray,
                                           Set<String> patVarSet, Set<String> aggVarSet,
                                           List<String> varSet, SortedSet<String> dummyVars)
   {
     String outerSelectWithCases = "SELECT \n";
     String outerFrom = "FROM (" + outerSql + ") R \n";
     int[] pidArrayPos = new int[1];
     pidArrayPos[0] = 0;
     int[] pidArrayGraph = new int[1];
     pidArrayGraph[0] = 0;

     for (String dummyVar : dummyVars)
       outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "R." + dummyVar + " AS " + dummyVar,
                                         ", ", "SELECT \n");

     for (String filterVar : (Vector<String>) context.varMap.indexedNames)
     {
       if (patVarSet.contains(filterVar) && varSet.contains(filterVar))
       {
         boolean coalesceOk = aggVarSet.contains(filterVar);

         // value columns are nulled out where the id was nulled by a filter
         if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases,
                         "NVL2(R." + filterVar + "$RDFVID" + ", " + "R." + filterVar + ", NULL)" + " AS " + filterVar,
                         ", ", "SELECT \n");
         else
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "null",
                                          ", ", "SELECT \n");

         QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph);
         outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "R." + filterVar + "$RDFVID" +
                                  " AS " + filterVar + "$RDFVID", ", ", "SELECT \n");

         if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases,
                        "NVL2(R." + filterVar + "$RDFVID" + ", " + "R." + filterVar + "$_PREFIX" + ", NULL) AS " +
                        filterVar + "$_PREFIX", ", ", "SELECT \n");
         else
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "null",
                                          ", ", "SELECT \n");

         if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases,
                        "NVL2(R." + filterVar + "$RDFVID" + ", " + "R." + filterVar + "$_SUFFIX" + ", NULL) AS " +
                        filterVar + "$_SUFFIX", ", ", "SELECT \n");
         else
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "null",
                                          ", ", "SELECT \n");

         if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases,
                        "NVL2(R." + filterVar + "$RDFVID" + ", " + "R." + filterVar + "$RDFVTYP" + ", NULL) AS " +
                        filterVar + "$RDFVTYP", ", ", "SELECT \n");
         else
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "null",
                                          ", ", "SELECT \n");

		 if (!true && !coalesceOk)
		   continue;

         // the CLOB column is not selected here
         QueryUtils.selectNeeded(true, false, true, pidArray, pidArrayPos, pidArrayGraph);

         if (QueryUtils.selectNeeded(true, coalesceOk, true, pidArray, pidArrayPos, pidArrayGraph))
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases,
                        "NVL2(R." + filterVar + "$RDFVID" + ", " + "R." + filterVar + "$RDFLTYP" + ", NULL) AS " +
                        filterVar + "$RDFLTYP", ", ", "SELECT \n");
         else
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "null",
                   ", ", "SELECT \n");

         if (QueryUtils.selectNeeded(true, coalesceOk, true, pidArray, pidArrayPos, pidArrayGraph))
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases,
                         "NVL2(R." + filterVar + "$RDFVID" + ", " + "R." + filterVar + "$RDFLANG" + ", NULL) AS " +
                         filterVar + "$RDFLANG", ", ", "SELECT \n");
         else
           outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "null",
                    	", ", "SELECT \n");
         continue;
       }

       if (patVarSet.contains(filterVar))
       {
         outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases,
                                  "R." + filterVar + "$RDFVID" + " AS " + filterVar + "$RDFVID",
                                  ", ", "SELECT \n");
       }

       pidArrayGraph[0] += 8;
       pidArrayPos[0] = incrementJ(pidArrayPos[0], pidArrayGraph[0], pidArray);
     }

     if ((context.contextFlags & 3) > 0)
       outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "R.T0_CTXT2 as T0_CTXT2",
                                  ", ", "SELECT \n");

     if (probFilterExists)
       outerSelectWithCases = QueryUtils.appendToList(outerSelectWithCases, "R.RDF$L AS RDF$L",
                                  ", ", "SELECT \n");

     return outerSelectWithCases + "\n" + outerFrom;
   }

   /**
    * ANDs the SQL of the variable's dependent filters whose push count equals ptuLevel. The result
    * is empty when there are none, in which case the id passes through unfiltered.
    */
   public String constructCaseCondition(String filterVar, Map<String, List<Filter>> filterVarsForCase,
                                           Map<String, String> aliasMap, Map<String, String> outerVarCaseMap,
                                           int ptuLevel, SQLGenContext context)
    throws RDFException
   {
     String caseCond = "";
     List<Filter> fil = filterVarsForCase.get(filterVar);

     if (fil != null)
        for (Filter filter : fil)
        {
          if (filter.getPushCnt() == ptuLevel)
          {
            filter.setSQLGenCtx(context);
            caseCond = QueryUtils.appendToList(caseCond,
                           filter.toSQL(aliasMap, outerVarCaseMap, context.funcHandMap),
                           " AND ", "");
         }
        }

       return caseCond;
   }

   /**
    * Applies the tree's non-local filters above all joins. It selects the tree variables from R,
    * with eight columns when selected and the id only otherwise, then ANDs each filter, translated
    * with R.<var> aliases, into the WHERE clause. Its only caller passes a non-empty filter list,
    * so the WHERE clause always has a condition.
    */
   public String addOuterFilter(String outerSql, SQLGenContext context, int[] pidArray, Set<String> aggVarSet,
                                   Set<String> netVars, List<String> varSet, List<Filter> DNFFilters,
                                   Map<String, String> filterAliasMap, Map<String, String> aliasCaseMap,
                                   SortedSet<String> dummyVars)
     throws RDFException
   {
     String outerSelect = "SELECT ";
     String outerFrom = "FROM (" + outerSql + ") R ";
     String outerWhere = "WHERE \n";
     int[] pidArrayPos = new int[1];
     pidArrayPos[0] = 0;
     int[] pidArrayGraph = new int[1];
     pidArrayGraph[0] = 0;

     for (String dummyVar : dummyVars)
       outerSelect = QueryUtils.appendToList(outerSelect, "R." + dummyVar + " AS " + dummyVar, ", ", "SELECT ");

     for (String filterVar : (Vector<String>) context.varMap.indexedNames)
     {
       boolean coalesceOk = aggVarSet.contains(filterVar);

       if (netVars.contains(filterVar))
       {
         if (varSet.contains(filterVar))
         {
           if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
             outerSelect = QueryUtils.appendToList(outerSelect, "R." + filterVar +
                                    " AS " + filterVar, ", ", "SELECT ");

           QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph);
           outerSelect = QueryUtils.appendToList(outerSelect, "R." + filterVar + "$RDFVID" +
                                  " AS " + filterVar + "$RDFVID", ", ", "SELECT ");

           if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
             outerSelect = QueryUtils.appendToList(outerSelect, "R." + filterVar + "$_PREFIX" +
                                    " AS " + filterVar + "$_PREFIX", ", ", "SELECT ");

           if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
             outerSelect = QueryUtils.appendToList(outerSelect, "R." + filterVar + "$_SUFFIX" +
                                    " AS " + filterVar + "$_SUFFIX", ", ", "SELECT ");

           if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
             outerSelect = QueryUtils.appendToList(outerSelect, "R." + filterVar + "$RDFVTYP" +
                                    " AS " + filterVar + "$RDFVTYP", ", ", "SELECT ");

		   if (!true && !coalesceOk)
		     continue;

           // the CLOB column is not selected here
           QueryUtils.selectNeeded(true, false, true, pidArray, pidArrayPos, pidArrayGraph);

           if (QueryUtils.selectNeeded(true, coalesceOk, true, pidArray, pidArrayPos, pidArrayGraph))
             outerSelect = QueryUtils.appendToList(outerSelect, "R." + filterVar + "$RDFLTYP" +
                                    " AS " + filterVar + "$RDFLTYP", ", ", "SELECT ");

           if (QueryUtils.selectNeeded(true, coalesceOk, true, pidArray, pidArrayPos, pidArrayGraph))
             outerSelect = QueryUtils.appendToList(outerSelect, "R." + filterVar + "$RDFLANG" +
                                    " AS " + filterVar + "$RDFLANG", ", ", "SELECT ");
           continue;
         }

         outerSelect = QueryUtils.appendToList(outerSelect, "R." + filterVar + "$RDFVID" +
                                " AS " + filterVar + "$RDFVID", ", ", "SELECT ");
       }

       pidArrayGraph[0] += 8;
       pidArrayPos[0] = incrementJ(pidArrayPos[0], pidArrayGraph[0], pidArray);
     }

     if ((context.contextFlags & 3) > 0)
        outerSelect = QueryUtils.appendToList(outerSelect, "R.T0_CTXT2 as T0_CTXT2", ", ", "SELECT ");

     if (probFilterExists)
         outerSelect = QueryUtils.appendToList(outerSelect, "R.RDF$L AS RDF$L", ", ", "SELECT ");

     for (Filter filter : DNFFilters)
     {
       filter.setSQLGenCtx(context);
       outerWhere = QueryUtils.appendToList(outerWhere, filter.toSQL(filterAliasMap, aliasCaseMap, context.funcHandMap),
                                                  " AND ", "WHERE \n");
     }

     return outerSelect + "\n" + outerFrom + "\n" + outerWhere;
   }

  /** appends elem + alias, or a null column under that alias, when both
      localColsOk and coalesceOk are set */
  public String buildOuterSelectElem(String outerSelect, boolean coalesceOk, boolean isAgg,
                                        boolean localColsOk,
                                        String elem, String alias, String delim, String delim2)
  {
    if (localColsOk && coalesceOk)
    {
      // In addOuterSelect, isAgg tells whether the variable occurs in this tree, so a variable
      // missing from the tree becomes a null column under the same alias.
      if (isAgg)
        outerSelect = QueryUtils.appendToList(outerSelect, elem + alias, delim, delim2);
      else
        outerSelect = QueryUtils.appendToList(outerSelect, "null " + alias, delim, delim2);
    }

    return outerSelect;
  }

   /**
    * Gives every union branch the same column list. Parent dummy columns come first, from R or as
    * NULL. Then, for each variable the parent allows, the id column comes from R when the tree has
    * the variable and is null otherwise; the other columns are added only for filter join
    * variables. When nothing is selected, the result is SELECT NULL.
    */
   public String addOuterSelect(String outerSql, SQLGenContext context, int[] pidArray, Set<String> netVars,
                                   Set<String> localVars, Set<String> parentVars, int ctnIndex,
                                   SortedSet<String> dummyVars, SortedSet<String> parentDummies)
     {
       String outerSelect = "SELECT \n";
       String outerFrom = "FROM (" + outerSql + ") R \n";
       int[] pidArrayPos = new int[1];
       pidArrayPos[0] = 0;
       int[] pidArrayGraph = new int[1];
       pidArrayGraph[0] = 0;
       boolean hasParentUnion = parentVars != null;

       if (parentDummies != null)
         for (String dummyVar : parentDummies)
           if (dummyVars.contains(dummyVar))
             outerSelect = QueryUtils.appendToList(outerSelect, "R." + dummyVar + " AS " + dummyVar,
                                                   ", ", "SELECT \n");
           else
             outerSelect = QueryUtils.appendToList(outerSelect, "NULL AS " + dummyVar,
                                                   ", ", "SELECT \n");

       for (String filterVar : (Vector<String>) context.varMap.indexedNames)
       {
         boolean coalesceOk = localVars.contains(filterVar);
         boolean isNetVar = netVars.contains(filterVar);
         // At the top level, with no parent union, every variable is allowed; inside a union, only
         // the union's own variables are.
         boolean inParent = parentVars == null || parentVars.contains(filterVar);
         boolean protectVar = coalesceOk && hasParentUnion;

         if (QueryUtils.selectNeeded(true, protectVar, false, pidArray, pidArrayPos, pidArrayGraph))
         {
           outerSelect = buildOuterSelectElem(outerSelect, coalesceOk, isNetVar, inParent,
                                              "R." + filterVar, " AS " + filterVar,
                                              ", ", "SELECT \n");
         }

         outerSelect = buildOuterSelectElem(outerSelect, true, isNetVar, inParent,
                                            "R." + filterVar + "$RDFVID", " AS " + filterVar + "$RDFVID",
                                            ", ", "SELECT \n");

         QueryUtils.selectNeeded(true, protectVar, false, pidArray, pidArrayPos, pidArrayGraph);

         if (QueryUtils.selectNeeded(true, protectVar, false, pidArray, pidArrayPos, pidArrayGraph))
         {
           outerSelect = buildOuterSelectElem(outerSelect, coalesceOk, isNetVar, inParent,
                                            "R." + filterVar + "$_PREFIX", " AS " + filterVar + "$_PREFIX",
                                            ", ", "SELECT \n");
         }

         if (QueryUtils.selectNeeded(true, protectVar, false, pidArray, pidArrayPos, pidArrayGraph))
         {
           outerSelect = buildOuterSelectElem(outerSelect, coalesceOk, isNetVar, inParent,
                                            "R." + filterVar + "$_SUFFIX", " AS " + filterVar + "$_SUFFIX",
                                            ", ", "SELECT \n");
         }

         if (QueryUtils.selectNeeded(true, protectVar, false, pidArray, pidArrayPos, pidArrayGraph))
         {
           outerSelect = buildOuterSelectElem(outerSelect, coalesceOk, isNetVar, inParent,
                                            "R." + filterVar + "$RDFVTYP", " AS " + filterVar + "$RDFVTYP",
                                            ", ", "SELECT \n");
         }

         if (true)
         {
           // the CLOB column is not selected here
           QueryUtils.selectNeeded(true, protectVar, true, pidArray, pidArrayPos, pidArrayGraph);

           if (QueryUtils.selectNeeded(true, protectVar, true, pidArray, pidArrayPos, pidArrayGraph))
           {
             outerSelect = buildOuterSelectElem(outerSelect, coalesceOk, isNetVar, inParent,
                                               "R." + filterVar + "$RDFLTYP", " AS " + filterVar + "$RDFLTYP",
                                               ", ", "SELECT \n");
           }

           if (QueryUtils.selectNeeded(true, protectVar, true, pidArray, pidArrayPos, pidArrayGraph))
           {
             outerSelect = buildOuterSelectElem(outerSelect, coalesceOk, isNetVar, inParent,
                                                "R." + filterVar + "$RDFLANG", " AS " + filterVar + "$RDFLANG",
                                                ", ", "SELECT \n");
           }
         }
       }

       if ((context.contextFlags & 3) > 0)
         outerSelect = QueryUtils.appendToList(outerSelect, "R.T0_CTXT2 as T0_CTXT2", ", ", "SELECT \n");

       if (probFilterExists && unionQuery)
         outerSelect = QueryUtils.appendToList(outerSelect, "R.RDF$L AS RDF$L", ", ", "SELECT \n");

       // we output NULL if everything's stripped off
       if (outerSelect.equalsIgnoreCase("SELECT \n"))
         outerSelect += "NULL ";

       return outerSelect + "\n" + outerFrom;
     }

    /** Joins the pattern query with RDF_VALUE$ to fetch the values of the
        selected variables.
   @param query the pattern query, used as inline view R
   @return String of the generated SQL statement
    */
  public String performJoinWithValuesOptimized(String query, Set<String> joinVars,
                                               Set<String> rootVars, SQLGenContext context, int[] pidArray)
  {
    String origQuery = query;

    // number of RDF_VALUE$ aliases joined in
    int numVals = 0;
    if (m_bLog)
      QueryUtils.log("Number of non-null columns " + pidArray.length + "\n");
    // Default hint of the final block. It is dropped with HINT0 when values are pushed, when
    // NO_MERGE is disabled, or when context flag 8 is set without enableNoMerge.
    String hint = "/*+ " + TranslateEngine.DEFAULT_Q_HINT + " */";
    String tmpSelect = "";
    String tmpFrom;
    String tmpWhere = "WHERE \n";

    if ((hint0present && !noPushVal) || disableNoMerge ||
        ((context.contextFlags & 8) > 0 && !enableNoMerge))
      hint = "";

	int[] pidArrayPos = new int[1];
    pidArrayPos[0] = 0;
    int[] pidArrayGraph = new int[1];
    pidArrayGraph[0] = 0;

    for (String varName : (Vector<String>) context.varMap.indexedNames)
    {
      boolean isValSelected = false;

      // Variables whose values are not in R yet get a value alias. Example: variables A (values
      // wanted), B (a join variable) and C (only its id wanted) give V0 for A and no join for B or
      // C, so the FROM clause is "(...) R, MDSYS.RDF_VALUE$ V0".
      if (!joinVars.contains(varName))
      {
          // values come from a joined RDF_VALUE$ alias
          String valueAlias = "V" + numVals;
          // The NULL branch comes first so that a row without a matching value after the outer
          // join yields NULL, not LIT.
          String valueTypeCase = " (CASE WHEN " + valueAlias + ".VALUE_TYPE IS NULL THEN NULL" +
                             " WHEN " + valueAlias + ".VALUE_TYPE = 'UR' THEN '" + "URI" + "' " +
                             " WHEN " + valueAlias + ".VALUE_TYPE = 'BN' THEN '" + "BLN" + "' " +
                             " ELSE '" + "LIT" + "' END) ";
          if ( QueryUtils.selectNeeded(true, false, false, pidArray, pidArrayPos, pidArrayGraph))
          {
            tmpSelect = QueryUtils.appendToList(tmpSelect,
                                                valueAlias + ".VNAME_PREFIX || " + valueAlias + ".VNAME_SUFFIX AS " + varName,
                                                ",\n ", "");
            isValSelected = true;
          }
          else
            tmpSelect = QueryUtils.appendToList(tmpSelect, "null", ", ", "");

          // The id column is also kept whenever probFilterExists is set.
          if (QueryUtils.selectNeeded(true, false, false, pidArray, pidArrayPos, pidArrayGraph) || probFilterExists)
            tmpSelect = QueryUtils.appendToList(tmpSelect, "R." + varName + "$RDFVID" +
                                              " AS " + varName + "$RDFVID", ",\n ", "");
          else
            tmpSelect = QueryUtils.appendToList(tmpSelect, "null", ", ", "");

          if (QueryUtils.selectNeeded(true, false, false, pidArray, pidArrayPos, pidArrayGraph))
          {
            tmpSelect = QueryUtils.appendToList(tmpSelect, valueAlias + ".VNAME_PREFIX AS " + varName + "$_PREFIX",
                                                ",\n ", "");
            isValSelected = true;
          }
          else
            tmpSelect = QueryUtils.appendToList(tmpSelect, "null", ", ", "");

          if (QueryUtils.selectNeeded(true, false, false, pidArray, pidArrayPos, pidArrayGraph))
          {
            tmpSelect = QueryUtils.appendToList(tmpSelect, valueAlias + ".VNAME_SUFFIX AS " + varName + "$_SUFFIX",
                                                ",\n ", "");
            isValSelected = true;
          }
          else
            tmpSelect = QueryUtils.appendToList(tmpSelect, "null", ", ", "");

          if (QueryUtils.selectNeeded(true, false, false, pidArray, pidArrayPos, pidArrayGraph))
          {
            tmpSelect = QueryUtils.appendToList(tmpSelect, valueTypeCase + " AS " + varName + "$RDFVTYP",
                                                ",\n ", "");
            isValSelected = true;
          }
          else
            tmpSelect = QueryUtils.appendToList(tmpSelect, "null", ", ", "");

          if (true)
          {
            if (QueryUtils.selectNeeded(true, false, true, pidArray, pidArrayPos, pidArrayGraph))
            {
              tmpSelect = QueryUtils.appendToList(tmpSelect,
                                      valueAlias + ".LONG_VALUE AS " + varName + "$RDFCLOB",
                                      ",\n ", "");
              isValSelected = true;
            }
            else
            {
              tmpSelect = QueryUtils.appendToList(tmpSelect,
                                      "null", ", ", "");
            }

            if (QueryUtils.selectNeeded(true, false, true, pidArray, pidArrayPos, pidArrayGraph))
            {
              tmpSelect = QueryUtils.appendToList(tmpSelect,
                                      valueAlias + ".LITERAL_TYPE AS " + varName + "$RDFLTYP",
                                      ",\n ", "");
              isValSelected = true;
            }
            else
            {
              tmpSelect = QueryUtils.appendToList(tmpSelect,
                                      "null", ", ", "");
            }

            if (QueryUtils.selectNeeded(true, false, true, pidArray, pidArrayPos, pidArrayGraph))
            {
              tmpSelect = QueryUtils.appendToList(tmpSelect,
                      valueAlias + ".LANGUAGE_TYPE AS " + varName + "$RDFLANG",
                      ",\n ", "");
              isValSelected = true;
            }
            else
            {
              tmpSelect = QueryUtils.appendToList(tmpSelect,
                                      "null", ", ", "");
            }
          }

		  if (isValSelected)
		  {
            // Union queries, and variables not bound in the root, use an outer join (+) because
            // their id may be null. Root variables of a non-union query use a plain join.
            if (unionQuery || !rootVars.contains(varName))
              tmpWhere = QueryUtils.appendToList(tmpWhere, "R." + varName + "$RDFVID" + " = V" +
                                                 numVals + ".VALUE_ID (+)", " AND \n", "WHERE \n");
            else
              tmpWhere = QueryUtils.appendToList(tmpWhere, "R." + varName + "$RDFVID" + " = V" +
                                                 numVals + ".VALUE_ID", " AND \n", "WHERE \n");

            // only count aliases that are actually joined
            numVals++;
          }
        }
        else
        {
          // values were already selected by the pattern query
          if (QueryUtils.selectNeeded(true, false, false, pidArray, pidArrayPos, pidArrayGraph))
            tmpSelect = QueryUtils.appendToList(tmpSelect,
                                    "R." + varName + " AS " + varName, ", ", "");
          else
            tmpSelect = QueryUtils.appendToList(tmpSelect,
                                    "null", ", ", "");

          if ( QueryUtils.selectNeeded(true, false, false, pidArray, pidArrayPos, pidArrayGraph) || probFilterExists)
          {
            tmpSelect = QueryUtils.appendToList(tmpSelect,
                                                "R." + varName + "$RDFVID" +
                                                " AS " + varName + "$RDFVID", ",\n ", "");
          }
          else
          {
            tmpSelect = QueryUtils.appendToList(tmpSelect,
                                                "null", ", ", "");
          }

          if (QueryUtils.selectNeeded(true, false, false, pidArray, pidArrayPos, pidArrayGraph))
          {
            tmpSelect = QueryUtils.appendToList(tmpSelect,
                            "R." + varName + "$_PREFIX" + " AS " + varName + "$_PREFIX",
                            ",\n ", "");
          }
          else
          {
            tmpSelect = QueryUtils.appendToList(tmpSelect,
                                                "null", ", ", "");
          }

          if (QueryUtils.selectNeeded(true, false, false, pidArray, pidArrayPos, pidArrayGraph))
          {
            tmpSelect = QueryUtils.appendToList(tmpSelect,
                            "R." + varName + "$_SUFFIX" + " AS " + varName + "$_SUFFIX",
                            ",\n ", "");
          }
          else
          {
            tmpSelect = QueryUtils.appendToList(tmpSelect,
                                                "null", ", ", "");
          }

          if (QueryUtils.selectNeeded(true, false, false, pidArray, pidArrayPos, pidArrayGraph))
          {
            tmpSelect = QueryUtils.appendToList(tmpSelect,
                            "R." + varName + "$RDFVTYP" + " AS " + varName + "$RDFVTYP",
                            ",\n ", "");
          }
          else
          {
            tmpSelect = QueryUtils.appendToList(tmpSelect,
                                                "null", ", ", "");
          }

          if (true)
          {
            if (QueryUtils.selectNeeded(true, false, true, pidArray, pidArrayPos, pidArrayGraph))
            {
              // long values are fetched by a scalar subquery
              String castExp = "(CASE WHEN R." + varName + "$_PREFIX" + " LIKE 'ORALL%' " +
                               "THEN (SELECT /*+ INDEX(V " + "C_PK_VID" + ") */ V." + "LONG_VALUE" +
                                   " FROM " + MDSYS_RDFVTAB_N_SPACE + " V " +
                                   "WHERE V." + "VALUE_ID" + "=R." + varName + "$RDFVID" +
			                       ") ELSE NULL END)";
              tmpSelect = QueryUtils.appendToList(tmpSelect,
                      castExp  + " AS " + varName + "$RDFCLOB",
                      ",\n ", "");
            }
            else
            {
              tmpSelect = QueryUtils.appendToList(tmpSelect,
                                      "null", ", ", "");
            }

            if (QueryUtils.selectNeeded(true, false, true, pidArray, pidArrayPos, pidArrayGraph))
            {
              tmpSelect = QueryUtils.appendToList(tmpSelect,
                              "R." + varName + "$RDFLTYP" + " AS " + varName + "$RDFLTYP",
                              ",\n ", "");
            }
            else
            {
              tmpSelect = QueryUtils.appendToList(tmpSelect,
                                      "null", ", ", "");
            }

            if (QueryUtils.selectNeeded(true, false, true, pidArray, pidArrayPos, pidArrayGraph))
            {
              tmpSelect = QueryUtils.appendToList(tmpSelect,
                              "R." + varName + "$RDFLANG" + " AS " + varName + "$RDFLANG",
                              ",\n ", "");
            }
            else
            {
              tmpSelect = QueryUtils.appendToList(tmpSelect,
                                                  "null", ", ", "");
            }
          }
        }

        tmpSelect += "\n";
    }

    if ((context.contextFlags & 3) > 0)
    {
      tmpSelect = QueryUtils.appendToList(tmpSelect,
                                          "R.T0_CTXT2 as T0_CTXT2 ", ", ", "");
    }

    // RDF$L passes through only for union queries with a forward-referencing filter and
    // relaxFilter off.
    if (probFilterExists && unionQuery && !relaxFilter)
    {
      tmpSelect = QueryUtils.appendToList(tmpSelect,
                                          "R.RDF$L AS RDF$L", ", ", "");
      tmpSelect += "\n";
    }

    // With no columns at all, the statement still selects NULL.
    if (tmpSelect.equalsIgnoreCase(""))
    {
      tmpSelect += "NULL";
    }
    String ret = "SELECT " + hint + " " +  "\n" + tmpSelect + "\n";
    // With no value joins, the clause is WHERE 1=1.
    if (tmpWhere.equalsIgnoreCase("WHERE \n"))
      tmpWhere = "WHERE 1=1 " +  "\n";

    tmpFrom = "FROM (\n" + origQuery + "\n) R";

    for (int i=0; i<numVals; i++)
    {
      tmpFrom += ", MDSYS.RDF_VALUE$ V" + i;
    }

    tmpFrom += "\n";
    ret += tmpFrom +
    tmpWhere;
    return ret;
  }

  /**
   * Builds the select list of one left outer join. Dummy columns of r1 and then r2 come first.
   * Each variable in the variable map is read from r1 if it is in rR1jmap, else from r2 if it is
   * in rCmap; it gets all eight columns when it is in varSet and only the id otherwise. The
   * context and RDF$L columns and the join hints from the all* settings follow.
   */
  public String constructSelect(HashMap<String, String> rR1jmap,
                                   HashMap<String, String> rCmap,
                                   List<String> varSet, SQLGenContext context,
                                   int[] pidArray, Set<String> aggVarSet,
                                   boolean isUnionParent, Set<String> r1DummyVars,
                                   Set<String> r2DummyVars)
  {
    String outerSelect = "";
    int[] pidArrayPos = new int[1];
    pidArrayPos[0] = 0;
    int[] pidArrayGraph = new int[1];
    pidArrayGraph[0] = 0;

    for (String dummyVar : r1DummyVars)
    {
       outerSelect = QueryUtils.appendToList(outerSelect,
                   "r1." + dummyVar + " AS " + dummyVar, ", ", "");
    }

    for (String dummyVar : r2DummyVars)
    {
       outerSelect = QueryUtils.appendToList(outerSelect,
                   "r2." + dummyVar + " AS " + dummyVar, ", ", "");
    }

    for (String filterVar : (Vector<String>) context.varMap.indexedNames)
    {
      boolean coalesceOk = aggVarSet.contains(filterVar);

      if (rR1jmap.keySet().contains(filterVar))
      {
        if (varSet.contains(filterVar))
        {
          if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
            outerSelect = QueryUtils.appendToList(outerSelect,
                                                  "r1." + filterVar + " AS " + filterVar,
                                                  ", ", "");

          QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph);
          outerSelect = QueryUtils.appendToList(outerSelect,
                                  "r1." + filterVar + "$RDFVID" + " AS " + filterVar + "$RDFVID", ", ", "");

          if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
            outerSelect = QueryUtils.appendToList(outerSelect,
                                  "r1." + filterVar + "$_PREFIX" + " AS " + filterVar + "$_PREFIX", ", ", "");

          if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
            outerSelect = QueryUtils.appendToList(outerSelect,
                                  "r1." + filterVar + "$_SUFFIX" + " AS " + filterVar + "$_SUFFIX", ", ", "");

          if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
            outerSelect = QueryUtils.appendToList(outerSelect,
                                  "r1." + filterVar + "$RDFVTYP" + " AS " + filterVar + "$RDFVTYP", ", ", "");

		  if (true || coalesceOk)
		  {
            // the CLOB column is not selected here
            QueryUtils.selectNeeded(true, false, true, pidArray, pidArrayPos, pidArrayGraph);

            if (QueryUtils.selectNeeded(true, coalesceOk, true, pidArray, pidArrayPos, pidArrayGraph))
              outerSelect = QueryUtils.appendToList(outerSelect,
                                    "r1." + filterVar + "$RDFLTYP" + " AS " + filterVar + "$RDFLTYP", ", ", "");

            if (QueryUtils.selectNeeded(true, coalesceOk, true, pidArray, pidArrayPos, pidArrayGraph))
              outerSelect = QueryUtils.appendToList(outerSelect,
                                    "r1." + filterVar + "$RDFLANG" + " AS " + filterVar + "$RDFLANG", ", ", "");
          }
        }
        else
        {
          outerSelect = QueryUtils.appendToList(outerSelect,
                                  "r1." + filterVar + "$RDFVID" + " AS " + filterVar + "$RDFVID", ", ", "");
          // Id-only variables, and below those in neither map, advance the position cursors past
          // their eight columns by hand.
          pidArrayGraph[0] += 8;
          pidArrayPos[0] = incrementJ(pidArrayPos[0], pidArrayGraph[0], pidArray);
        }
      }
      else if (rCmap.keySet().contains(filterVar))
      {
        if (varSet.contains(filterVar))
        {
          if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
            outerSelect = QueryUtils.appendToList(outerSelect,
                                  "r2." + filterVar + " AS " + filterVar, ", ", "");

          QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph);
          outerSelect = QueryUtils.appendToList(outerSelect,
                                  "r2." + filterVar + "$RDFVID" + " AS " + filterVar + "$RDFVID", ", ", "");

          if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
            outerSelect = QueryUtils.appendToList(outerSelect,
                                  "r2." + filterVar + "$_PREFIX" + " AS " + filterVar + "$_PREFIX", ", ", "");

          if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
            outerSelect = QueryUtils.appendToList(outerSelect,
                                  "r2." + filterVar + "$_SUFFIX" + " AS " + filterVar + "$_SUFFIX", ", ", "");

          if (QueryUtils.selectNeeded(true, coalesceOk, false, pidArray, pidArrayPos, pidArrayGraph))
            outerSelect = QueryUtils.appendToList(outerSelect,
                                  "r2." + filterVar + "$RDFVTYP" + " AS " + filterVar + "$RDFVTYP", ", ", "");

          if (true || coalesceOk)
          {
            // the CLOB column is not selected here
            QueryUtils.selectNeeded(true, false, true, pidArray, pidArrayPos, pidArrayGraph);

            if (QueryUtils.selectNeeded(true, coalesceOk, true, pidArray, pidArrayPos, pidArrayGraph))
              outerSelect = QueryUtils.appendToList(outerSelect,
                                    "r2." + filterVar + "$RDFLTYP" + " AS " + filterVar + "$RDFLTYP", ", ", "");

            if (QueryUtils.selectNeeded(true, coalesceOk, true, pidArray, pidArrayPos, pidArrayGraph))
              outerSelect = QueryUtils.appendToList(outerSelect,
                                    "r2." + filterVar + "$RDFLANG" + " AS " + filterVar + "$RDFLANG", ", ", "");
          }
        }
        else
        {
          outerSelect = QueryUtils.appendToList(outerSelect,
                                  "r2." + filterVar + "$RDFVID" + " AS " + filterVar + "$RDFVID", ", ", "");
          pidArrayGraph[0] += 8;
          pidArrayPos[0] = incrementJ(pidArrayPos[0], pidArrayGraph[0], pidArray);
        }
      }

      if (!rCmap.containsKey(filterVar) && !rR1jmap.containsKey(filterVar))
      {
        pidArrayGraph[0] += 8;
        pidArrayPos[0] = incrementJ(pidArrayPos[0], pidArrayGraph[0], pidArray);
      }
    }

    // With context flag 1 the context comes from r1; with flag 2 it comes from r2 when r1's is
    // null.
    if ((context.contextFlags & 1) > 0)
    {
      outerSelect = QueryUtils.appendToList(outerSelect, " r1.T0_CTXT2 as T0_CTXT2 ", ", ", "");
    }
    else if ((context.contextFlags & 2) > 0)
    {
      outerSelect = QueryUtils.appendToList(outerSelect, " nvl(r1.T0_CTXT2, r2.T0_CTXT2) as T0_CTXT2 ", ", ", "");
    }

    if (probFilterExists && isUnionParent)
    {
      // Under a union parent the two labels are joined with '$', the same form as the covering
      // keys (e.g. 0$1) that the ORDER BY DECODE compares against.
      outerSelect = QueryUtils.appendToList(outerSelect, "r1.RDF$L || '$' || r2.RDF$L AS RDF$L", ", ", "");
    }
    else if (probFilterExists && !isUnionParent)
    {
      outerSelect = QueryUtils.appendToList(outerSelect, "r1.RDF$L AS RDF$L", ", ", "");
    }

    String allHint = "";

    // At most one of the swap, hash or nested-loop join hints applies, in that priority, and
    // NO_MERGE for both sides may be added to it.
    if (allSwap)
    {
    	 allHint = allHint + " SWAP_JOIN_INPUTS(r2)  USE_HASH(r1 r2) ";
    }
    else if (allBgpHash)
    {
    	 allHint = allHint + " USE_HASH(r1 r2) ";
    }
    else if (allBgpNL)
    {
       allHint = allHint + " USE_NL(r1 r2) ";
    }

    if (allNoMerge)
    {
    	 allHint = allHint + " NO_MERGE(r1) NO_MERGE(r2) ";
    }

    if (allHint.length() > 0)
      allHint = "/*+" + allHint + "*/";

    return "SELECT " + allHint + " " + outerSelect + "\n";
  }

  // advances the pidArray position past the 8 columns of the current variable
  private int incrementJ(int j, int graphVal, int[] pidArray)
  {
    // Example: pidArray {1, 9, 10}. From j = 0 with graphVal 8, the window 0 to 7 passes position
    // 1 and returns 1; then graphVal 16, the window 8 to 15, passes 9 and 10 and returns 3.
    // pidArray has to be in ascending order for the windows to line up.
    int i = j;

    for (int k = graphVal-8; k < graphVal && i < pidArray.length; k++)
       if (pidArray[i] == k)
         i++;

    return i;
  }

  /**
   * For each shared variable, emits a COALESCE of the r1 and r2 id columns; for filter join
   * variables, also of the name, prefix, suffix, type, literal type and language columns. Every
   * entry starts with ", " so the text can follow the select list, and the long-value column is
   * not coalesced.
   */
  public String constructCoalesce(HashMap<String, String> coalesceBase, Set<String> aggVarSet)
  {
    String coalesceAux = "";

    for (String cName : coalesceBase.keySet())
    {
        coalesceAux += ", COALESCE (";
        coalesceAux += "r1." + cName + "$RDFVID" + ", " +
                    "r2." + cName + "$RDFVID" + ") AS " + cName +
                    "$RDFVID" + " \n";
        if (aggVarSet.contains(cName))
        {
          coalesceAux += ", COALESCE (";
          coalesceAux += "r1." + cName + ", " + "r2." + cName + ") AS " + cName + " \n";
          coalesceAux += ", COALESCE (";
          coalesceAux += "r1." + cName + "$_PREFIX" + ", " + "r2." + cName
		       + "$_PREFIX" + ") AS " + cName + "$_PREFIX" + " \n";
          coalesceAux += ", COALESCE (";
          coalesceAux += "r1." + cName + "$_SUFFIX" + ", " + "r2." + cName
		       + "$_SUFFIX" + ") AS " + cName + "$_SUFFIX" + " \n";
          coalesceAux += ", COALESCE (";
          coalesceAux += "r1." + cName + "$RDFVTYP" + ", " + "r2." + cName
		       + "$RDFVTYP" + ") AS " + cName + "$RDFVTYP" + " \n";
          coalesceAux += ", COALESCE (";
          coalesceAux += "r1." + cName + "$RDFLTYP" + ", " + "r2." + cName
		       + "$RDFLTYP" + ") AS " + cName + "$RDFLTYP" + " \n";
          coalesceAux += ", COALESCE (";
          coalesceAux += "r1." + cName + "$RDFLANG" + ", " + "r2." + cName
		       + "$RDFLANG" + ") AS " + cName + "$RDFLANG" + " \n";
        }
    }
    return coalesceAux;
  }

  public String constructFrom(String subQuery)
  {
    // The SQL built so far is always aliased r1; all join conditions and select lists refer to
    // that name.
    return "FROM " + "(\n" + subQuery + ") " + "r1" + " \n";
  }

  public String constructLOJ(String subQuery)
  {
    // The node's SQL is always aliased r2.
    return "LEFT OUTER JOIN \n" + "(\n" + subQuery + "\n) " + "r2" + " \n";
  }

  /**
   * Example: a shared ?x under a union parent gives "ON ((r1.X$RDFVID= r2.X$RDFVID OR r2.X$RDFVID
   * IS NULL)", and constructLOJcondition adds the closing parenthesis. Context flag 2 compares the
   * contexts through COALESCE with a fixed sentinel, so a null context on either side, or on both,
   * still matches.
   */
  public String constructOn(HashMap<String, String> onLemmaBase, SQLGenContext context, boolean isUnionParent)
  {
    String joinCond;
    String onClause = "ON (";

    for (String predicateName : onLemmaBase.keySet())
    {
      joinCond = "(" + "r1." + predicateName + "$RDFVID" + "= " +
		       "r2." + predicateName + "$RDFVID";

      if (isUnionParent)
        joinCond = joinCond + " OR " + "r2." + predicateName + "$RDFVID" + " IS NULL";

      onClause = QueryUtils.appendToList(onClause, joinCond + ")", " AND\n ", "ON (");
    }

    if ((context.contextFlags & 1) > 0)
    {
      onClause = QueryUtils.appendToList(onClause, "(r1.T0_CTXT2 = r2.T0_CTXT2)", " AND ", "ON (");
    }
    else if ((context.contextFlags & 2) > 0)
    {
      onClause = QueryUtils.appendToList(onClause,
          "(coalesce(r1.T0_CTXT2,r2.T0_CTXT2,'RDFCTX$NULLCTX') = coalesce(r2.T0_CTXT2,r1.T0_CTXT2,'RDFCTX$NULLCTX'))",
          " AND ", "ON (");
    }

    return onClause;
  }

  /**
   * Conditions that each variable's r1 id is not null, each prefixed by " AND ".
   */
  public String constructAnd1(HashMap<String, String> coalesce1)
  {
    String outerConditions2 = "";

    for (String ol : coalesce1.keySet())
	{
	 outerConditions2 += " AND (" + "r1." + ol + "$RDFVID" + " IS NOT NULL)";
	}

    return outerConditions2;
  }

  /**
   * Null-tolerant equality for each coalesced variable: equal ids, or a null on either side.
   */
  public String constructAnd(HashMap<String, String> coalesce)
  {
    String outerConditions2 = "";

    for (String ol : coalesce.keySet())
    {
       outerConditions2 = QueryUtils.appendToList(outerConditions2,
       "(" + "r1." + ol + "$RDFVID" + "= " + "r2." + ol + "$RDFVID" +
		       " OR " +
                    "r1." + ol + "$RDFVID" + " IS NULL" +
                    " OR " +
                    "r2." + ol + "$RDFVID" + " IS NULL)", " AND\n ", "");
    }
    return outerConditions2;
  }

  /**
   * Walks up to the Root node, adding the parent variables of each node whose parent has a
   * pattern.
   */
  public HashMap<String, String> getAncestors(ClauseTreeNode point)
  {
    HashMap<String, String> ancestors = new HashMap<String, String>();

    while (!point.label.equalsIgnoreCase("Root"))
    {
       if (point.getParent().bgp != null)
          ancestors.putAll(point.getParentVariables());
       point = point.getParent();
    }

    return  ancestors;
  }

  /**
   * Starting from the node's parent, each popped node with a pattern adds its varset, the children
   * listed before the current point are pushed, and the next parent is pushed until Root is
   * reached.
   */
  public HashMap<String, String> getPredecessors(ClauseTreeNode  point)
  {
    HashMap<String, String>  predecessors = new HashMap<String, String>();
    Stack<ClauseTreeNode> stack = new Stack<ClauseTreeNode>();

    if (!point.label.equalsIgnoreCase("Root"))
      stack.push(point.getParent());

    while (!stack.isEmpty())
    {
       ClauseTreeNode parent = stack.pop();

       if (parent.bgp != null) predecessors.putAll(parent.varset);

       // siblings to the left of the current node
       for (ClauseTreeNode kid : parent.children)
       {
         if (kid.equals(point)) break;
         stack.push(kid);
       }

       point = parent;
       if (!point.label.equalsIgnoreCase("Root"))
         stack.push(point.getParent());
    }

    return  predecessors;
  }

  /**
   * Union of both maps; on equal keys the right map wins.
   */
  public  HashMap<String, String> constructSelectSet(HashMap<String,  String> left,
      HashMap<String, String> right)
  {
    HashMap<String, String>  selectSet = new HashMap<String, String>();
    selectSet.putAll(left);
    selectSet.putAll(right);

    return  selectSet;
  }

  /**
   * Ancestor entries plus the predecessor entries whose keys are not in varset.
   */
  public  HashMap<String, String> constructSelectSet1(HashMap<String,   String> ancestors, HashMap<String, String> predecessors, HashMap<String, String>  varset)
  {
    HashMap<String, String>   selectSet1 = new HashMap<String, String>();
    if (ancestors != null) selectSet1.putAll(ancestors);

    HashMap<String, String>   relativeComplement = constructSelectSet2(predecessors, varset);

    selectSet1.putAll(relativeComplement);

    return selectSet1;
  }

  // entries of varset whose keys are not in predecessors
  public HashMap<String,  String> constructSelectSet2(HashMap<String, String>  varset, HashMap<String, String> predecessors)
  {
    HashMap<String,  String>  rc = new HashMap<String, String>();

    if (varset != null)
  	  for (String vr  : varset.keySet())
      {
        if (!predecessors.containsKey(vr)) rc.put(vr,  varset.get(vr));
      }

    return rc;
  }

  /**
   * Variables of the current node that earlier nodes bound but ancestors did not.
   */
  public HashMap<String,  String> constructCoalesceSet(HashMap<String,  String> ancestorsRef,
                                    HashMap<String, String> descendantsRef, HashMap<String, String> currentRef)
  {
    HashMap<String, String>  coalesceSet = new HashMap<String, String>();
    HashMap<String,   String>  predecessorsOnly =  constructSelectSet2(descendantsRef, ancestorsRef);

    for (String  predicateName :  currentRef.keySet())
    {
      if (predecessorsOnly.containsKey(predicateName))
        coalesceSet.put(predicateName,  currentRef.get(predicateName));
    }

    return  coalesceSet;
  }

  /**
   * Variables of the current node that ancestors also bind; they become ON equalities.
   */
  public HashMap<String,  String> constructOnSet(HashMap<String,  String> ancestorsRef,  HashMap<String, String> currentRef)
  {
    HashMap<String,   String>   onSet = new HashMap<String, String>();

    for (String  predicateName :  currentRef.keySet())
    {
      if (ancestorsRef.containsKey(predicateName))
        onSet.put(predicateName,  currentRef.get(predicateName));
    }

    return onSet;
  }

  /**
   * Coalesce-set entries whose keys are not in the ON set.
   */
  public HashMap<String,  String> constructAndSet(HashMap<String, String>   coalesceSet, HashMap<String,  String> onSet)
  {
   HashMap<String,  String> coalesce1 = new HashMap<String, String>();
   HashMap<String,  String> coalesce2 = new HashMap<String, String>();
   coalesce1 = coalesceSet;
   coalesce2 = constructSelectSet2(coalesce1,  onSet);

   return coalesce2;
  }
}
