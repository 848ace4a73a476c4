/*
 * Translates a property-graph SPARQL filter call into an Oracle SQL predicate of the form (CASE
 * ... END) = 1, with the case chosen by exact match of funcUri against the URI constants below.
 * genSQL first reads the SINGLE_VC_LEX_VAR option and the first argument's descriptor to pick one
 * of two forms: a prefix test on a single $RDFTERM lexical column, or a test on the argument's
 * type column plus its value columns. Only args.get(0) is read.
 */
package oracle.spatial.rdf.server;

import java.util.List;

/**
 * Handles SPAQRL Filter function of
 * the Property Graph extension functions:
 * 
 * METADATA Functions
 * http://xmlns.oracle.com/pg/isVertex(variable)
 * returns true if the variable represents a URI
 * that identifies a vertex
 * http://xmlns.oracle.com/pg/isEdge(variable)
 * returns true if the variable represents a URI
 * that identifies an edge
 * http://xmlns.oracle.com/pg/isVertexProperty(variable)
 * returns true if the variable represents a URI
 * that identifies a vertex property (such as a vertex label)
 * http://xmlns.oracle.com/pg/isEdgeProperty(variable)
 * returns true if the variable represents a URI
 * that identifies an edge property (such as an edge label)
 * http://xmlns.oracle.com/pg/isProperty(variable)
 * returns true if the variable represents a property
 * such as a vertex property or an edge property
 * http://xmlns.oracle.com/pg/isValue(variable)
 * returns true if the variable represents a literal value
 * such as a prop value
 * 
 *
 */
public class PGFilterHandler implements FilterFuncHandler{
	/**
	 * Option name looked up in the options string; only the exact value TRUE turns on the single
	 * lexical column form.
	 */
	public static final String SINGLE_VC_LEX_VAR = "SINGLE_VC_LEX_VAR";
	/**
	 * Function URIs matched exactly against funcUri; the label and id variants compare element 0
	 * of the argument, while the others compare element 2.
	 */
	public static final String ISNODE_FUNC = "http://xmlns.oracle.com/pg/isVertex";
	public static final String ISEDGE_FUNC = "http://xmlns.oracle.com/pg/isEdge";
	public static final String ISNODEKEY_FUNC = "http://xmlns.oracle.com/pg/isVertexProperty";
	public static final String ISEDGEKEY_FUNC = "http://xmlns.oracle.com/pg/isEdgeProperty";
	public static final String ISKEY_FUNC = "http://xmlns.oracle.com/pg/isProperty";
	public static final String ISVALUE_FUNC = "http://xmlns.oracle.com/pg/isValue";
	public static final String ISNODELABELKEY_FUNC = "http://xmlns.oracle.com/pg/isVertexLabelProperty";
	public static final String ISNODEIDKEY_FUNC = "http://xmlns.oracle.com/pg/isVertexIdProperty";
	public static final String ISEDGELABELKEY_FUNC = "http://xmlns.oracle.com/pg/isEdgeLabelProperty";
	public static final String ISEDGEIDKEY_FUNC = "http://xmlns.oracle.com/pg/isEdgeIdProperty";

	@Override
  	public String genSQL(List<String[]> args, String funcUri, String options) throws RDFException
  	{
		// Stays empty when funcUri matches no constant, so the caller gets "" rather than an
		// exception.
		String sql = "";
		String termVar = "";
		// Becomes 1 only when the option is TRUE, element 7 parses to 4 and element 8 is
		// NON_LOCAL_VAR; every branch uses it to pick its SQL form.
		int singleVar = 0;
		
    String lexVarOption = QueryUtils.extractPlainOption(options, SINGLE_VC_LEX_VAR);
		if (lexVarOption != null && lexVarOption.equals("TRUE")) {
			// Integer.valueOf throws NumberFormatException when element 7 is not numeric.
			if ((Integer.valueOf((String)args.get(0)[7])).intValue()==4 && args.get(0)[8].equals("NON_LOCAL_VAR")) {
				singleVar=1;
				// Keeps element 1 up to its first '$' and appends $RDFTERM, so A$B becomes
				// A$RDFTERM; element 1 must contain '$', otherwise substring(0, -1) throws.
				termVar = (args.get(0)[1].substring(0, args.get(0)[1].indexOf("$"))) + "$RDFTERM";
			} 
		}
		
		// In both forms a NULL term yields NULL, and NULL = 1 is not true, so unbound rows are
		// dropped just like the ELSE 0 rows.
		if (funcUri.equals(ISNODE_FUNC)) {
			// The lexical form takes length+1 characters to allow for the leading '<': the vertex
			// prefix has 34 characters, so substr(term,1,35) must equal '<' plus that prefix.
			if (singleVar!=0)
				sql = "(CASE WHEN " + termVar + " IS NULL THEN NULL " +
					  "WHEN substr(" + termVar + ",1," + ("http://xmlns.oracle.com/pg/vertex/".length()+1) + ") = '<" + "http://xmlns.oracle.com/pg/vertex/" + "' " +
					  "THEN 1 ELSE 0 END) = 1";
			else  
				sql = "(CASE " +
					   " WHEN " + args.get(0)[1] + " IS NULL THEN NULL " +
					   "WHEN " + args.get(0)[1] + " IN ('UR','URI') AND " + 
	        		   args.get(0)[2] + "='" + "http://xmlns.oracle.com/pg/vertex/" + "' " +
					   "THEN 1 ELSE 0 END) = 1";  		
	  	}else if (funcUri.equals(ISEDGE_FUNC)) {
	  		if (singleVar!=0)
	  			sql = "(CASE WHEN " + termVar + " IS NULL THEN NULL " +
  					  "WHEN substr(" + termVar + ",1," + ("http://xmlns.oracle.com/pg/edge/".length()+1) + ") = '<" + "http://xmlns.oracle.com/pg/edge/" + "' " +
  					  "THEN 1 ELSE 0 END) = 1";
	  		else
	  			sql = "(CASE WHEN " + args.get(0)[1] + " IS NULL THEN NULL " +
	  	              "WHEN " + args.get(0)[1] + " IN ('UR','URI') AND " +
	  	              args.get(0)[2] + "='" + "http://xmlns.oracle.com/pg/edge/" + "' THEN 1 ELSE 0 END) = 1"; 
		}else if (funcUri.equals(ISNODEKEY_FUNC)) {
			if (singleVar!=0)
				sql = "(CASE WHEN " + termVar + " IS NULL THEN NULL " +
					  "WHEN substr(" + termVar + ",1," + ("http://xmlns.oracle.com/pg/property/vertex/".length()+1) + ") = '<" + "http://xmlns.oracle.com/pg/property/vertex/" + "' " +
					  "THEN 1 ELSE 0 END) = 1"; 
			else  		
	  			sql = "(CASE WHEN " + args.get(0)[1] + " IS NULL THEN NULL " +
	  				  "WHEN " + args.get(0)[1] + " IN ('UR','URI') AND " + 
	            	  args.get(0)[2] + "='" + "http://xmlns.oracle.com/pg/property/vertex/" + "' " +
	  				  "THEN 1 ELSE 0 END) = 1"; 		
		}else if (funcUri.equals(ISEDGEKEY_FUNC)) {
			if (singleVar!=0)
				sql = "(CASE WHEN " + termVar + " IS NULL THEN NULL " +
					  "WHEN substr(" + termVar + ",1," + ("http://xmlns.oracle.com/pg/property/edge/".length()+1) + ") = '<" + "http://xmlns.oracle.com/pg/property/edge/" + "' " +
					  "THEN 1 ELSE 0 END) = 1";
	  		else
	  			sql = "(CASE WHEN " + args.get(0)[1] + " IS NULL THEN NULL " +
	  				  "WHEN " + args.get(0)[1] + " IN ('UR','URI') AND " + 
	            	  args.get(0)[2] + "='" + "http://xmlns.oracle.com/pg/property/edge/" + "' " +
	  				  "THEN 1 ELSE 0 END) = 1"; 		
		}else if (funcUri.equals(ISKEY_FUNC)) {
			// INSTRB gives the byte position of the prefix in element 2, and only position 1
			// passes: 0 when absent or, say, 5 when found later both fail = 1, while values
			// starting with the vertex or edge property prefixes pass.
			if (singleVar!=0)
				sql = "(CASE WHEN " + termVar + " IS NULL THEN NULL " +
					  "WHEN substr(" + termVar + ",1," + ("http://xmlns.oracle.com/pg/property/".length()+1) + ") = '<" + "http://xmlns.oracle.com/pg/property/" + "' " +
					  "THEN 1 ELSE 0 END) = 1";
			else  		
	  			sql = "(CASE WHEN " + args.get(0)[1] + " IS NULL THEN NULL " +
	  				  "WHEN " + args.get(0)[1] + " IN ('UR','URI') THEN INSTRB(" + args.get(0)[2] + ",'" + "http://xmlns.oracle.com/pg/property/" + "') ELSE 0 END) = 1";
		}else if (funcUri.equals(ISVALUE_FUNC)) {
			// A lexical term counts as a value when its first character is a double quote; the
			// type-column form accepts any of the listed literal type codes instead.
			if (singleVar!=0)
				sql = "(CASE WHEN " + termVar + " IS NULL THEN NULL " +
					  "WHEN substr(" + termVar + ",1,1) = '\"' THEN 1 ELSE 0 END) = 1";
			else
				sql = "(CASE WHEN " + args.get(0)[1] + " IS NULL THEN NULL " +
					  "WHEN " + args.get(0)[1] + " IN ('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@') THEN 1 ELSE 0 END) = 1";
		}else if (funcUri.equals(ISNODELABELKEY_FUNC)) {
			// The lexical form is still a prefix test, so any term beginning with '<' plus the
			// label URI passes, whereas the type-column form needs element 0 to equal that URI
			// exactly.
			if (singleVar!=0)
				sql = "(CASE WHEN " + termVar + " IS NULL THEN NULL " +
					  "WHEN substr(" + termVar + ",1," + ("http://xmlns.oracle.com/pg/property/vertex/label".length()+1) + ") = '<" + "http://xmlns.oracle.com/pg/property/vertex/label" + "' " +
					  "THEN 1 ELSE 0 END) = 1";
			else  		
        		sql = "(CASE WHEN " + args.get(0)[1] + " IS NULL THEN NULL " +
        			  "WHEN " + args.get(0)[1] + " IN ('UR','URI') AND " + 
        			  args.get(0)[0] + "='" + "http://xmlns.oracle.com/pg/property/vertex/label" + "' " +
				      "THEN 1 ELSE 0 END) = 1"; 		
		}else if (funcUri.equals(ISNODEIDKEY_FUNC)) {
			if (singleVar!=0)
				sql = "(CASE WHEN " + termVar + " IS NULL THEN NULL " +
					  "WHEN substr(" + termVar + ",1," + ("http://xmlns.oracle.com/pg/property/vertex/id".length()+1) + ") = '<" + "http://xmlns.oracle.com/pg/property/vertex/id" + "' " +
					  "THEN 1 ELSE 0 END) = 1";			
			else  		
        		sql = "(CASE WHEN " + args.get(0)[1] + " IS NULL THEN NULL " +
            		  "WHEN " + args.get(0)[1] + " IN ('UR','URI') AND " + 
            		  args.get(0)[0] + "='" + "http://xmlns.oracle.com/pg/property/vertex/id" + "' " +
            		  "THEN 1 ELSE 0 END) = 1"; 		
		}else if (funcUri.equals(ISEDGELABELKEY_FUNC)) {
			if (singleVar!=0)
				sql = "(CASE WHEN " + termVar + " IS NULL THEN NULL " +
					  "WHEN substr(" + termVar + ",1," + ("http://xmlns.oracle.com/pg/property/edge/label".length()+1) + ") = '<" + "http://xmlns.oracle.com/pg/property/edge/label" + "' " +
					  "THEN 1 ELSE 0 END) = 1";
			else  		
	  			sql = "(CASE WHEN " + args.get(0)[1] + " IS NULL THEN NULL " +
	  				  "WHEN " + args.get(0)[1] + " IN ('UR','URI') AND " + 
	            	  args.get(0)[0] + "='" + "http://xmlns.oracle.com/pg/property/edge/label" + "' " +
	  				  "THEN 1 ELSE 0 END) = 1";
		}else if (funcUri.equals(ISEDGEIDKEY_FUNC)) {
			if (singleVar!=0)
				sql = "(CASE WHEN " + termVar + " IS NULL THEN NULL " +
					  "WHEN substr(" + termVar + ",1," + ("http://xmlns.oracle.com/pg/property/edge/id".length()+1) + ") = '<" + "http://xmlns.oracle.com/pg/property/edge/id" + "' " +
					  "THEN 1 ELSE 0 END) = 1";			
			else  		
		    	sql = "(CASE WHEN " + args.get(0)[1] + " IS NULL THEN NULL " +
		    		  "WHEN " + args.get(0)[1] + " IN ('UR','URI') AND " + 
		    		  args.get(0)[0] + "='" + "http://xmlns.oracle.com/pg/property/edge/id" + "' " +
		    		  "THEN 1 ELSE 0 END) = 1"; 		
		}
  		 	 
		return sql;
  	}
}
