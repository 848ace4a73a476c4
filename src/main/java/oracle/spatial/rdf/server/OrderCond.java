/*
 * Holds one ORDER BY condition, either a variable atom or an expression, and turns it into Oracle
 * SQL ORDER BY text. An expression tree is kept until initExpression wraps it in a Filter bound to
 * the SQL generation context, and processUnDefVars can turn a variable not listed as defined into
 * such an expression. toSQL picks the direction strings from dir, then uses getSQLforVar for a
 * variable or the Filter's toOrderBySQL for an expression. getSQLforVar orders by value family,
 * then numeric value, then calendar value, then lexical text, using stored order columns, network
 * functions or inline CASE expressions depending on the context flags. The context must be set
 * through initExpression or setSQLGenCtx before SQL is generated, because getSQLforVar and
 * validateFilter read it.
 */
package oracle.spatial.rdf.server;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

public class OrderCond
{
    /**
     * Database function names written into the generated SQL when the order values are not
     * inlined.
     */
    public static final String ORDER_FAM_FUNC = "sem_apis.getV$OrderFamily";
    public static final String NUMERIC_ORDER_FUNC = "sem_apis.getV$NumericVal";
    public static final String CALENDAR_ORDER_FUNC = "sem_apis.getV$CalendarOrderVal";
    /**
     * SQL IN-list of XML Schema numeric datatype URIs, tested against the literal type column to
     * decide whether a numeric sort key applies.
     */
    public static final String NUMERIC_IN = "('http://www.w3.org/2001/XMLSchema#decimal',"
                           + "'http://www.w3.org/2001/XMLSchema#double',"
                           + "'http://www.w3.org/2001/XMLSchema#integer',"
                           + "'http://www.w3.org/2001/XMLSchema#float',"
                           + "'http://www.w3.org/2001/XMLSchema#int',"
                           + "'http://www.w3.org/2001/XMLSchema#nonPositiveInteger',"
                           + "'http://www.w3.org/2001/XMLSchema#negativeInteger',"
                           + "'http://www.w3.org/2001/XMLSchema#long',"
                           + "'http://www.w3.org/2001/XMLSchema#short',"
                           + "'http://www.w3.org/2001/XMLSchema#byte',"
                           + "'http://www.w3.org/2001/XMLSchema#nonNegativeInteger',"
                           + "'http://www.w3.org/2001/XMLSchema#unsignedLong',"
                           + "'http://www.w3.org/2001/XMLSchema#unsignedInt',"
                           + "'http://www.w3.org/2001/XMLSchema#unsignedShort',"
                           + "'http://www.w3.org/2001/XMLSchema#unsignedByte',"
                           + "'http://www.w3.org/2001/XMLSchema#positiveInteger')";
    /**
     * SQL IN-list of the date, time and dateTime datatype URIs that get a calendar sort key.
     */
    public static final String CALENDAR_IN = "('http://www.w3.org/2001/XMLSchema#date',"
                           + "'http://www.w3.org/2001/XMLSchema#time',"
                           + "'http://www.w3.org/2001/XMLSchema#dateTime')";

    // 0 = ascending, otherwise descending
    private int dir = 0;
    /**
     * toSQL takes the variable path whenever var is non-null, so expr only matters while var is
     * null.
     */
    private ASTTripleAtom var = null;
    private Filter expr = null;
    private Node exprTree; //used to hold exprTree till initExpression is called
    /**
     * Shared generation context; supplies network name and owner, storage form and the flags that
     * choose between SQL shapes.
     */
    private SQLGenContext ctx;
	private String netName;
	private String netOwner;


	/**
	 * The copy gets cloned var and exprTree nodes and a cloned Filter, but shares the same context
	 * object. If cloning the Filter fails, the error is printed and the copy has no expr. netName
	 * and netOwner are not copied because getSQLforVar recomputes them each call.
	 */
	public Object clone() throws CloneNotSupportedException {

		OrderCond o = new OrderCond();
		o.setDir(dir);
		if(var!=null)
		o.setVar((ASTTripleAtom) this.var.cloneNode());
		if(exprTree!=null)
		o.setExprTree(this.exprTree.cloneSubTree());
		if(expr!=null)
			try {
				o.setExpr((Filter) this.expr.clone());
			} catch (CloneNotSupportedException e) {
				System.out.println("Error cloning query tree [OrderCond]");
				e.printStackTrace();
			}
		if(ctx!=null)
			o.setSQLGenCtx(ctx);
		return o;
	}

	/**
	 * This function processes undefined vars.
	 *
	 * @param definedVars
	 * @throws RDFException
	 */
	
    public void processUnDefVars(Set<String> definedVars)
    throws RDFException
    {
    	// A variable not listed as defined is turned into an expression built from a clone of
    	// the atom, and the variable is cleared so toSQL takes the expression path.
    	if (var != null && !definedVars.contains(var.name))
    	{
    		//convert to expression
    		// clone the node first
    		SimpleNode n = (SimpleNode)var.cloneNode();
    		// reset the Filter
			expr = new Filter(n, ctx);
			// null out the var
			var=null;
		}

		// Runs for a variable just converted above as well as for an existing expression; the
		// rewrite may replace the filter tree, so exprTree is refreshed from it.
		if(expr!=null)
		{
		QueryUtils.processUnDefVars(expr, definedVars, ctx);
		/* update the tree as it may have completely changed */
		exprTree = expr.getFilterTree();
		}
    }
    /**
     * Builds the ORDER BY SQL for this condition, either for a variable or for an expression
     * @throws RDFException 
     */
    public String toSQL(Map<String, String> varAliases, Map<String, String> exprAliases, Map<String, FilterFuncHandler> handlers) throws RDFException
    {
        String exprSql = null;

        /*
         * get the direction of ordering
         */
        String orderStr;
        String dirStr;

        // dir 0 sorts ascending and any other value descending; NULLS FIRST with ASC and NULLS
        // LAST with DESC keep null keys at the low end in both directions. dirStr is quoted
        // because it is passed as a SQL string argument to the calendar function.
        if (dir == 0)
        {
            orderStr = " ASC NULLS FIRST";
            dirStr = "'ASC'";
        }
        else
        {
            orderStr = " DESC NULLS LAST";
            dirStr = "'DESC'";
        }



        // On the expression path the direction is appended once after the whole expression SQL
        // returned by the Filter.
        if (var != null)
            exprSql = getSQLforVar(varAliases, orderStr, dirStr);
        else
            exprSql = expr.toOrderBySQL(varAliases, null, exprAliases, handlers, dirStr, orderStr) + orderStr;

        return exprSql;
    }


    public String getSQLforVar(Map<String, String> aliases, String orderStr, String dirStr)
    {
        String alias, dval = "", orderExpr = "";
        String suffix = "";
        // Single-element arrays act as out parameters for getTypeArgs: a0 value prefix, a1 value
        // type, a2 literal type, a3 language.
        String[] a0 = new String[1];
        String[] a1 = new String[1];
        String[] a2 = new String[1];
        String[] a3 = new String[1];


        // The variable's name must map to an alias; the alias decides whether table columns or
        // subquery columns are referenced.
        alias = aliases.get(var.name);
        int atomIdx = 0;

        // Escaped because both values are embedded inside single-quoted SQL literals in the GetOrd
        // and GetVal calls below.
        netName = QueryUtils.escapeSingleQuotes(ctx.clnNetworkName);
        netOwner = QueryUtils.escapeSingleQuotes(ctx.clnNetworkOwner);
        /*
         * In order to support ordering, RDF_VALUE$ is queried and some
         * expressions are generated and some columns (rdf_value$ already has) are
         * queried.
         */
        getTypeArgs(alias, a0, a1, a2, a3);
        // Five-column argument list (value type, prefix, suffix, literal type, language) passed to
        // the numeric and calendar functions.
        dval = buildVDolArgStr(alias);


        /*
         * The below are the order by functions replacements for numeric and
         * calendar values
         */
        String numFunc = NUMERIC_ORDER_FUNC + "(" + dval + ")";
        String calFunc = CALENDAR_ORDER_FUNC + "(" + dval + "," + dirStr + ")";

        /*
         * Put the function bodies inline when requested
         */
        if (ctx.inlineOrderBy)
        {
            // Inline mode replaces the function calls with TO_NUMBER on the prefix column and a
            // DECODE over the literal type, built from the same columns.
            numFunc = buildNumericExpr(a0[0]);
            calFunc = buildCalendarExpr(a2[0], a0[0]);
        }


        // Build fixed parts of orderExpr.
        if (ctx.useOrderCol && !Filter.isSubQAlias(alias)) // If order cols are populated
        {
          // With context flag 8 the suffix comes from the first matching atom flag: 0x10 gives
          // index 1, 0x20 gives 2, 0x40 gives 3, none gives 0. For flags 0x30 the 0x10 test wins,
          // giving index 1.
          if((ctx.contextFlags & 8)>0)
          {
            //put accordingly suffix
            if ((var.flags & 0x10) > 0) 
                        atomIdx = 1;
            else if ((var.flags & 0x20) > 0) 
                        atomIdx = 2;
            else if ((var.flags & 0x40) > 0) 
                        atomIdx = 3;
            suffix = Filter.getAtomSuffix(atomIdx);
           }	     
          // Three precomputed order columns are used as sort keys, each ending in a comma because
          // the lexical value key is appended afterwards.
          orderExpr = alias + "." + "ORDER_TYPE" + suffix + " " + orderStr + ", ";
          orderExpr += alias + "." + "ORDER_NUM"  + suffix + " " + orderStr + ", ";
          orderExpr += alias + "." + "ORDER_DATE" + suffix + " " + orderStr + ",\n";
        }
        /* 
         * if use_order_col rewrite has been done , this local_rdf_atom will not be selected
         * so use the oracle RDF functions to derive the value type for order by
         */
        else if(ctx.useOrderCol && ((ctx.contextFlags & 8)>0))
        {   
          // For a subquery alias under the same flags, the order type, number and date are fetched
          // by value id through network functions.
          orderExpr="mdsys.sdo_rdf.GetOrdTyp("+alias+"$RDFVID,'"+netOwner+"','"+netName+"') "+orderStr+","
                   +"\nmdsys.sdo_rdf.GetOrdNum("+alias+"$RDFVID,'"+netOwner+"','"+netName+"') "+orderStr+","
                   +"\nmdsys.sdo_rdf.GetOrdDate("+alias+"$RDFVID,'"+netOwner+"','"+netName+"') "+orderStr+",\n";
        }
        else                                                // If order cols are not populated
        {
            // Order by value family, then numeric value, then calendar value
            orderExpr = buildOrderFamExpr(a1[0], a2[0], a3[0]) + " " + orderStr + ",\n";

            // Non-numeric literal types yield NULL here, so they fall to the null end under the
            // chosen NULLS clause and are ranked by the later keys.
            orderExpr += "CASE WHEN (" + a2[0] + " IN " + NUMERIC_IN + ")\n";
            orderExpr += "THEN " + numFunc + "\nELSE NULL END " + orderStr + ",\n";

            orderExpr += "CASE WHEN (" + a2[0] + " IN " + CALENDAR_IN + ")\n";
            orderExpr += "THEN " + calFunc + "\nELSE NULL END " + orderStr + ",\n";
            
        }
                /* expr or grouped var has been aliased in the inner queries. Use that alias */
        String tempStr="";
        // The final tie-breaking key is the full lexical value, prefix concatenated with suffix,
        // taken from subquery columns, a GetVal call or table columns with the atom suffix.
        if(Filter.isSubQAlias(alias)) {
        	if(ctx.useOrderCol && ((ctx.contextFlags & 8)>0))
        		tempStr = "(mdsys.sdo_rdf.GetVal("+alias+"$RDFVID,'"+netOwner+"','"+netName+"'))";
        	else
        		tempStr = "(" + alias + "$_PREFIX || " + alias + "$_SUFFIX)";
        	
         }
        else
                       tempStr = "(" + alias + "." + "VNAME_PREFIX" + suffix + " || " + alias + "." + "VNAME_SUFFIX" + suffix + ")";

		// Escape the value if fall back escaping function rewrite is applicable
		if(!ctx.networkStorageForm.equals("UNESC") && ctx.unescapeStrFunc)
				tempStr = "(CASE WHEN INSTR(" + tempStr + ",'\\') > 0 THEN " + "SEM_APIS.unescape_rdf_value"  
		                          + "(" + tempStr + (!ctx.noTC ? "" : ",options=>'NO_TC=T'") + QueryUtils.getMaxVcLenArg(ctx) + ")" 
		                          + " ELSE " + tempStr + " END)";
		
        // Last key carries no trailing comma, so the result can be spliced into an ORDER BY list
        // as one item.
        orderExpr += tempStr + " " + orderStr;
        return orderExpr;
    }



    /**
     * Ranks value families: null type 0, blank node 1, URI 2, literals 3 to 5, any other type
     * NULL. Language is tested before literal type, so a literal with a language gets 5, a typed
     * one 4 and a plain one 3; for example type TL with a literal type and no language gives 4.
     */
    public String buildOrderFamExpr(String type, String litType, String lang)
    {


        String ordFamStr = "";
        ordFamStr = "CASE WHEN (" + type + " IS NULL) THEN 0\n";
        ordFamStr += "WHEN (" + type + " IN ('BLN','BN')) THEN 1\n";
        ordFamStr += "WHEN (" + type + " IN ('URI','UR')) THEN 2\n";
        ordFamStr += "WHEN (" + type + " IN ('PL', 'PLL', 'CPLL', 'PL@', 'PLL@', 'CPLL@', 'TL', 'TLL', 'CTLL', 'LIT'))\n";
        ordFamStr += "THEN (CASE WHEN (" + lang + " IS NOT NULL) THEN 5\n";
        ordFamStr += "WHEN (" + litType + " IS NOT NULL) THEN 4\n";
        ordFamStr += "ELSE 3 END)\n";
        ordFamStr += "ELSE NULL END";


        return ordFamStr;
    }
    private String buildNumericExpr(String sl)
    {

        String str = "TO_NUMBER(" + sl + ")";


        return str;
    }
	/**
	 * Wraps a column expression in TO_TIMESTAMP_TZ with the given format mask.
	 */
	private String buildToTsTz(String col, String format) {

		return "TO_TIMESTAMP_TZ(" + col + ",'" + format + "')";
	}

	/**
	 * Removes 'T' characters, optionally drops the leading sign character, then prefixes a fixed
	 * date and appends the zone text, so time-only values become comparable timestamps on one
	 * common day.
	 */
	private String buildTimeStr(String col, boolean rmvSign, String tzstr) {
		String sl = "REPLACE(" + col + ",'T')";
		if (rmvSign)
			sl = "SUBSTRB(" + sl + ",2)";
		sl = "'2009-06-26T' || " + sl + " || " + tzstr;
		return buildToTsTz(sl, "SYYYY-MM-DD" + "\"T\"" + "HH24:MI:SS.FF9TZH:TZM");
	}



    private String buildCalendarExpr(String literalCol, String sl)
    {
        String tstr;
        String tzstr;
        String tzformat = "SYYYY-MM-DD" + "\"T\"" + "HH24:MI:SS.FF9TZH:TZM";
        String dateFormat = "SYYYY-MM-DDTZH:TZM";


        // Appends 'Z' when the value ends neither in 'Z' nor in a +hh:mm or -hh:mm offset, so
        // zone-less values are read as UTC. For 12:00:00 the sixth-last character is '0', so 'Z'
        // is added; for 12:00:00+05:00 it is '+' and the third-last is ':', so nothing is added.
        tzstr = "(CASE WHEN ((SUBSTRB(" + sl + ",-1,1) != 'Z') AND\n";
        tzstr += "((SUBSTRB(" + sl + ",-6,1) NOT IN ('-','+')) OR (SUBSTRB(" + sl + ",-3,1) != ':')))\n";
        tzstr += "THEN 'Z'\n";
        tzstr += "ELSE NULL\n";
        tzstr += "END)\n";

        // DECODE on the literal type picks the parse: dateTime with the full mask, date with the
        // date-only mask, time by its first character, and NULL for any other type.
        tstr = "DECODE (" + literalCol + ",\n'" + "http://www.w3.org/2001/XMLSchema#dateTime" + "',\n" + buildToTsTz(sl + " || " + tzstr, tzformat) + ",\n";

        tstr += "'" + "http://www.w3.org/2001/XMLSchema#date" + "',\n";
        tstr += buildToTsTz(sl + " || " + tzstr, dateFormat) + ",\n";
        tstr += "'" + "http://www.w3.org/2001/XMLSchema#time" + "',\n";

        // A time value whose first character is '+' is shifted forward a day and '-' back a day;
        // '+', '-' and '@' are stripped before parsing, any other first character is kept.
        tstr += "DECODE (SUBSTRB(" + sl + ",1,1),\n";
        tstr += "'+'," + buildTimeStr(sl, true, tzstr) + " + INTERVAL '1' DAY,\n";
        tstr += "'-'," + buildTimeStr(sl, true, tzstr) + " - INTERVAL '1' DAY,\n";
        tstr += "'@'," + buildTimeStr(sl, true, tzstr) + ",\n";
        tstr += buildTimeStr(sl, false, tzstr) + "),\n";

        tstr += "NULL\n)\n";

        return tstr;
    }


    /*
     * Fills in the column expressions for the value name prefix, value type,
     * literal type and language type of the given alias.
     */
    private void getTypeArgs(String alias, String[] a0, String[] a1, String[] a2, String[] a3)
    {
        // Subquery aliases expose values as alias$ columns, base aliases as table columns, so
        // callers get the right names without checking the alias themselves.
        if (Filter.isSubQAlias(alias))
        {
            a0[0] = alias + "$_PREFIX";
            a1[0] = alias + "$RDFVTYP";
            a2[0] = alias + "$RDFLTYP";
            a3[0] = alias + "$RDFLANG";
        }
        else
        {
            a0[0] = alias + "." + "VNAME_PREFIX";
            a1[0] = alias + "." + "VALUE_TYPE";
            a2[0] = alias + "." + "LITERAL_TYPE";
            a3[0] = alias + "." + "LANGUAGE_TYPE";
        }
    }



    private String buildVDolArgStr(String alias)
    {



        String dval = "";
        // Argument order is value type, prefix, suffix, literal type, language in both branches.
        if (Filter.isSubQAlias(alias))
        {
            dval += alias + "$RDFVTYP, ";
            dval += alias + "$_PREFIX, ";
            dval += alias + "$_SUFFIX, ";
            dval += alias + "$RDFLTYP, ";
            dval += alias + "$RDFLANG";
        }
        else
        {
            dval += alias + "." + "VALUE_TYPE" + ", ";
            dval += alias + "." + "VNAME_PREFIX" + ", ";
            dval += alias + "." + "VNAME_SUFFIX" + ", ";
            dval += alias + "." + "LITERAL_TYPE" + ", ";
            dval += alias + "." + "LANGUAGE_TYPE";
        }


        return dval;
    }

    /**
     * Must run before prepareExpression, validateFilter or SQL generation on the expression path,
     * since only here is the Filter built from exprTree.
     */
    public void initExpression(SQLGenContext ctx2)
    {
        ctx = ctx2;
    	if(exprTree != null) 
    		expr = new Filter((SimpleNode) exprTree, ctx);

	}

    /* this only has an effect when this is an expression */
    public void validateFilter()
            throws RDFException, TypeException
    {
      // Validation uses the context's function type map, so the context must already be set.
      if (null != expr)
      {
        expr.validateFilter(ctx.funcTypeMap);
      }
    }

    public String toString()
    {
        String res = "";

        res += "OrderCond: \n";
        res += "\tDir: " + dir + "\n";

        if (var != null)
            res += "\tVar: " + var.name + "\n";

        if (expr != null)
            res += "\tExpr: " + expr.toString() + "\n";

        return res;
    }

    public String toString(String tabSpace)
    {
        String res = "";

        res += tabSpace + "OrderCond: \n";
        res += tabSpace + "\tDir: " + dir + "\n";

        if (var != null)
            res += tabSpace + "\tVar: " + var.name + "\n";

        if (expr != null)
            res += tabSpace + "\tExpr: " + expr.toString() + "\n";

        return res;
    }


    /**
     * A failure in toSQL is written into the returned text instead of being thrown.
     */
    public String toString(Map<String, String> varAliases, Map<String, String> exprAliases, Map<String, FilterFuncHandler> handlers)
    {
        String str = toString();

        try
        {
            str += "\tSQL [" + toSQL(varAliases, exprAliases, handlers) + "]\n";
        }
        catch (RDFException rdfe)
        {
            str += "\tSQL [" + rdfe.toString() + "]\n";
        }

        return str;
    }


    /**
     * Also pushes the new context into an existing Filter so both generate SQL against the same
     * settings.
     */
    public void setSQLGenCtx(SQLGenContext ctx2)
    {
	ctx = ctx2;
	if (expr != null)
	{
	  expr.setSQLGenCtx(ctx);
	}

    }


    /**
     * <code>setLexVars</code> - add lexical values vars
     *
     * @param lexVars A <code>Set&lt;String&gt;</code> to be added to the expression
     */
    public void setLexVars(Set<String> lexVars)
    {
	if (expr != null)
	  expr.setLexVars(lexVars);
    }

    /** only has an effect if order condition is an expression */
    public void prepareExpression()
	    throws RDFException
    {
      if (null != expr)
      	expr.init();
      

    }


	public void setDir(int dir) {
		this.dir = dir;
	}


	public void setVar(ASTTripleAtom var) {
		this.var = var;
	}


	public void setExpr(Filter expr) {
		this.expr = expr;
	}

	public void setExprTree(Node exprTree)
	{
		this.exprTree = exprTree;
	}

	/**
	 * The same set is passed for both in-scope parameters of the Filter.
	 */
	public void setInScopeVars(Set<String> vars) {

		if(expr!=null)
		expr.setInScopeVars(vars, vars);
	}

	public void setDefBoundVars(Set<String> definiteVars) {
		if(expr!=null)
		expr.setDefBoundVars(definiteVars);
	}

	/**
	 * Returns the single variable name, or otherwise the variables the expression reports.
	 */
	public Set<String> getVars() {
		Set<String> vars = new HashSet<String>();
		if(var!=null) {
			vars.add(var.name);
		} else {
			vars.addAll(expr.getVars());
		}
		return vars;
	}

}
