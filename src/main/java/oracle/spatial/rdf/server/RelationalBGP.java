package oracle.spatial.rdf.server;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Relational translation of a SPARQL BGP.  
 * This is the class that helps generate the SQL.
 */
public class RelationalBGP implements SPARQLBGP {
	public static final int    VARCHAR2_SIZE_LIMIT = 4000;  
	public static final String XSD_PREFIX = "http://www.w3.org/2001/XMLSchema#";
	public static final String XSD_STRING_NO_ENCLOSING   = XSD_PREFIX + "string";
	public static final String XSD_FLOAT_NO_ENCLOSING   = XSD_PREFIX + "float";
	public static final String XSD_DOUBLE_NO_ENCLOSING   = XSD_PREFIX + "double";
	public static final String XSD_DATE_NO_ENCLOSING   = XSD_PREFIX + "date";
	public static final String XSD_DATETIME_NO_ENCLOSING   = XSD_PREFIX + "dateTime";
	public static final String XSD_DECIMAL_NO_ENCLOSING   = XSD_PREFIX + "decimal";

	public static final String XSD_STRING = "<" + XSD_STRING_NO_ENCLOSING + ">";
	public static final String XSD_FLOAT = "<" + XSD_FLOAT_NO_ENCLOSING + ">";
	public static final String XSD_DOUBLE = "<" + XSD_DOUBLE_NO_ENCLOSING + ">";
	public static final String XSD_DATE = "<" + XSD_DATE_NO_ENCLOSING + ">";
	public static final String XSD_DATETIME = "<" + XSD_DATETIME_NO_ENCLOSING + ">";
	public static final String XSD_DECIMAL = "<" + XSD_DECIMAL_NO_ENCLOSING + ">";
	
	private static final String FORMAT_TZ = "TZH:TZM";
	private static final String FORMAT_DATE = "SYYYY-MM-DD";
	/**
	 * The offset follows the day directly, giving "SYYYY-MM-DDTZH:TZM".
	 */
	private static final String FORMAT_DATE_TZ = FORMAT_DATE + "TZH:TZM";
	/**
	 * In the Oracle datetime format, S allows a signed year, "T" is a quoted literal and FF9 keeps
	 * nine fractional-second digits. The TZ variant appends the TZH:TZM offset.
	 */
	private static final String FORMAT_TIMESTAMP =
		"SYYYY-MM-DD\"T\"HH24:MI:SS.FF9";
	private static final String FORMAT_TIMESTAMP_TZ =
		FORMAT_TIMESTAMP + "TZH:TZM";
	
	
	private static final int VN_IDX = 0;
	private static final int VT_IDX = 1;
	private static final int LT_IDX = 2;
	private static final int LA_IDX = 3;
	
	/* Special LALIASKEY String used as an alias placeholder in LTAB expressions
	 */
	private static final String LALIASKEY = "%LALIASKEY%";
	/*   
	 * GENERIC_TYPE_FAMILY marks a column or expression of generic type
	 */
	public static final String GENERIC_TYPE_FAMILY = "$__ORA_$_GEN_$_COL_$_TYPE__$";
	
	/*
	 * COND_CONNECTOR, COND_FALSE, and COND_TRUE each begin with a space
	 * so that they can be appended directly to a sequence of conditions.
	 */
	public static final String COND_CONNECTOR = " AND ";
	public static final String COND_FALSE = " AND 1=0 ";
	public static final String COND_TRUE = " AND 1=1 ";
	/**
	 * COND_NULL has the same text as COND_FALSE, so both add a condition that no row satisfies.
	 */
	public static final String COND_NULL = " AND 1=0 ";
	/*
	 * Matchability encodings: negative values give reasons why two
	 * RDF terms cannot match, non-negative values grade a possible match.
	 */
	public static final int MATCHABILITY_NO_TERMTYPE =        -4;  
	public static final int MATCHABILITY_NO_TYFAM =           -3;
	public static final int MATCHABILITY_NO_COLTYPE =         -2;  
	public static final int MATCHABILITY_NO_MIN_PFX_SFX =     -1; 
	/**
	 * The values are ordered: anything below 0 rules a match out, 0 decides nothing, and larger
	 * values grade a closer match.
	 */
	public static final int MATCHABILITY_UNKNOWN =             0;
	public static final int MATCHABILITY_NOT_RULED_OUT =       1; 
	public static final int MATCHABILITY_YES_SIMILAR =         2;  
	public static final int MATCHABILITY_YES_CONGRUENT =       3; 
	/*
	 * LTC_TYPE_XXX: column type values
	 */
	public static final String LTC_TYPE_STRING = "STRING";
	public static final String LTC_TYPE_STRING_CLOB = "STRING_CLOB"; 
	public static final String LTC_TYPE_SDO_GEOMETRY = "SDO_GEOMETRY"; 
	public static final String LTC_TYPE_NUMBER = "NUMBER";
	public static final String LTC_TYPE_BFLOAT = "BFLOAT";
	public static final String LTC_TYPE_BDOUBLE = "BDOUBLE";
	public static final String LTC_TYPE_DATE = "DATE";
	public static final String LTC_TYPE_TIMESTAMP = "TIMESTAMP";
	public static final String LTC_TYPE_TIMESTAMP_TZ = "TIMESTAMP_TZ";	
	public static final String LTC_TYPE_TIMESTAMP_LTZ = "TIMESTAMP_LTZ";	
	/*
	 * TYPE_FAM_XXX: datatype family values
	 */
	public static final String TYPE_FAM_STRING = "STRING";
	public static final String TYPE_FAM_NUMERIC = "NUMERIC";
	public static final String TYPE_FAM_FLOAT = "FLOAT";
	public static final String TYPE_FAM_DOUBLE = "DOUBLE";
	public static final String TYPE_FAM_DATE = "DATE";
	public static final String TYPE_FAM_TIME = "TIME";
	public static final String TYPE_FAM_DATETIME = "DATETIME";
	public static final String TYPE_FAM_BOOLEAN = "BOOLEAN";
	public static final String TYPE_FAM_RAW = "RAW";
	public static final String TYPE_FAM_SDO_GEOMETRY = "SDO_GEOMETRY";
	public static final String TYPE_FAM_OTHER = "OTHER";
	/*
	 * TYPE_FAM_NUMFLTDBL covers number, float, and double together
	 */
	public static final String TYPE_FAM_NUMFLTDBL = "NUMFLTDBL";	
	/*
	 * sdo_rdf.vname params
	 */
	public static final String SDO_RDF_VNAME_BEG = "sdo_rdf.vname(";
	public static final String SDO_RDF_VNAME_END = ")";	
	/*
	 * sdo_cs.transform params
	 */
	public static final String SDO_CS_TRANSFORM_BEG = "sdo_cs.transform(";
	public static final String SDO_CS_TRANSFORM_END = ")";	
	/*
	 * sdo_equal params
	 */
	public static final String SDO_EQUAL_BEG = "sdo_equal(";
	/**
	 * The trailing space lets further SQL be appended directly.
	 */
	public static final String SDO_EQUAL_END = ") = 'TRUE' ";
	/*
	 * String specifying default geometry srid (WGS84)
	 */
	public static final String DEFAULT_GEOMETRY_SRID_STR = "8307"; //WGS84
	/*
	 * Long specifying default geometry srid (Long equivalent of DEFAULT_GEOMETRY_SRID_STR)
	 */
	public static final Long DEFAULT_GEOMETRY_SRID = Long.parseLong(DEFAULT_GEOMETRY_SRID_STR); //WGS84
	/*
	 * String specifying default geometry SDO_DIM_ARRAY (WGS84)
	 */
	public static final String DEFAULT_GEOMETRY_DIMENSION = 
	"sdo_dim_array(sdo_dim_element('LONGITUDE','-180','180','10'),sdo_dim_element('LATITUDE','-90','90','10'))";	
	/*
	 * Geometry functions
	 */
	private static HashMap<String,List<String>> geo_functionArgsMap = new HashMap<String,List<String>>();

	private static Set<String> geo_funtionRequiringSridTransformationSet = new HashSet<String>();

	/**
	 * These give the zone offset bounds "-12:00" and "+14:00" and the intervals " - INTERVAL '12'
	 * HOUR" and " + INTERVAL '14' HOUR". The offset and interval forms change together through
	 * TZ_LOWER_VAL and TZ_UPPER_VAL.
	 */
	public static final String TZ_LOWER_VAL = "12";
	public static final String TZ_UPPER_VAL = "14";
	public static final String TZ_LOWER = "-" + TZ_LOWER_VAL + ":00";
	public static final String TZ_UPPER = "+" + TZ_UPPER_VAL + ":00";

	public static final String TZ_LOWER_INTERVAL =
		" - INTERVAL '" + TZ_LOWER_VAL + "' HOUR";
	public static final String TZ_UPPER_INTERVAL =
		" + INTERVAL '" + TZ_UPPER_VAL + "' HOUR";
	
	private long time_start;

	private BasicGraphPattern bgp;
	private Map<String, String> varset;
	private List<SPARQLTriplesBlock> myTrips;
	private Map<String, String>  rdfTermSet; // RDF terms
	private List<Filter> filters; // list of SPARQL constraints to apply
	private HashSet<Filter> filterSet_for_BGP; // hashset of filters applicable to BGP
	/*
	 * hint0leadPosMap: Tmap name to position
	 */
	private Map<String, Integer> hint0leadPosMap;
	
	/*
	 * Class specifying return pair of [Integer,Integer]
	 */
	private class Pair_IntInt
	{
		public int num1;
		public int num2;
	};
	/*
	 * Class specifying return pair of [Integer(num),String]
	 */
	private class Pair_IntString
	{
		public int num;
		public String str;
	};
	/*
	 * Class specifying return pair of [String,String]
	 */
	private class String2
	{
		public String str1;
		public String str2;
	};
	/*
	 * Class specifying return triplet of [String,String,String]
	 */
	private class String3
	{
		public String str1;
		public String str2;
		public String str3;
	public String3(String str1, String str2, String str3)
		{
			this.str1 = str1;
			this.str2 = str2;
			this.str3 = str3;
		}
		/**
		 * Prints "[a]<b>[c]" for str1 "a", str2 "b" and str3 "c".
		 */
		public String toString()
		{
			return "[" + str1 + "]<" + str2 + ">[" + str3 + "]";
		}	
	};
	/*
	 * Class storing template map information.
	 */
	private class TmapInfo
	{
		public String Tmap;                // template map name (Tmap)
		public String LtabExpr;
		public String SubjExpr;
		public int    sTFT_idx;            // index into TFT structure
		public String SubjRRrowid;
		public int    RRrowFlags;          // subject row flags
		public String sRRexpr;             // expression for the subject
		public List<String> sColList;      // list of columns specified in sRRexpr
		TmapInfo (String tmap,
			             int    rowFlags,
			             String sRRexpr,
				         List<String> sColList,
				         int sTFT_idx)
		{
			this.Tmap = tmap;
			this.RRrowFlags = rowFlags;
			this.sRRexpr  = sRRexpr;
			this.sColList = sColList;
			this.sTFT_idx = sTFT_idx;
		}
		public String toString()
		{
			return "TmapInfo: Tmap=" + Tmap + ": RRrowFlags=" + RRrowFlags + " sRRexpr=" + sRRexpr + " sColList=" + sColList + " sTFT_idx=" + sTFT_idx;
		}
	};
	/*
	 * Class storing ACR information.
	 */
	private class ACRinfo
	{
		/*
		 * ACRexpr: ACR translated as expression
		 */
		String ACRexpr; 
		/*
		 * ACRcondExpr: condition portion of ACR
		 */
		String ACRcondExpr; 
		/*
		 * ACRcolList: list of columns
		 */
		List<String> ACRcolList;
		
		public ACRinfo(String expr, String condExpr, List<String> colList)
		{
			this.ACRexpr = expr;
			this.ACRcondExpr = condExpr;
			this.ACRcolList = colList;
		}
		public String get_ACRexpr()
		{
			return this.ACRexpr;
		}	
		public String get_ACRcondExpr()
		{
			return this.ACRcondExpr;
		}	
		public List<String> get_ACRcolList()
		{
			return this.ACRcolList;
		}
		public boolean isEqual (ACRinfo rinfo)
		{
			// ACRexpr and ACRcondExpr of this object must be non-null, while the column lists are
			// compared null-safely through Objects.equals.
			if (this.ACRexpr.equals(rinfo.get_ACRexpr()) && this.ACRcondExpr.equals(rinfo.get_ACRcondExpr()) && Objects.equals(this.ACRcolList, rinfo.get_ACRcolList()))
			{
				return true;
			}
			return false;
		}
		public String toString()
		{
			return "ACRinfo: " + "\n" + 
							"ACRexpr     :" + this.ACRexpr + "\n" +
							"ACRcondExpr :" + this.ACRcondExpr + "\n" +
							"ACRcolList  :" + this.ACRcolList + "\n";
		}
	};
	/*
	 * TFTinfo holds the information of one TFT entry.
	 */
	public class TFTinfo 
	{
		public int TFTidx;                       
		public String TFTsig;
		
		public String termType; 


		public int exprType;
		public int numCols;                    // number of columns
		public List<String> strList;           // list of constant text which "sandwiches" the columns
		public List<String> colTypeList;       // list of corresponding column types
		public String datatype;                // RDF datatype
		public String datatype_family;
		public String language;                // RDF language

		public List<String> strIsolList;       // strIsolList mirrors strList: a non-null entry marks
		                                       // the corresponding strList entry as string-isolating
		public int numIsolStrs;                // number of strings in strIsolList with non-null values

		public boolean ieq_optimizable;        // whether datatype_family is compatible with the single column type

		public TFTinfo(int tftIdx,
						String tftSig,
						String termType,
						int    exprType,
						List<String> strList,
						List<String> colTypeList,
						String datatype,
						String datatype_family,
						String language
						) throws RDFException
		{
			this.TFTidx = tftIdx;
			this.TFTsig = tftSig;
			this.termType = termType;
			this.exprType = exprType;
			this.strList = strList;
			this.colTypeList = colTypeList;
			// Strings sandwich the columns, so n columns need n+1 strings. For example, "a", col1,
			// "b", col2, "c" gives strList size 3 and colTypeList size 2. Any other shape is
			// rejected before any field derived from the lists is built.
			if (strList.size() != colTypeList.size() + 1)
			{
				throw new RDFException("internal error in TFTinfo constructor: strList.size()=" + strList.size() + " colTypeList.size()=" + colTypeList.size());
			}
		
			this.numCols = colTypeList.size();


			this.datatype = datatype;
			this.datatype_family = datatype_family;
			this.language = language;
			
			/*   
			 *  strIsolList contains initial strIsol info
			 */
			this.numIsolStrs = 0;
			// strIsolList always ends up the same size as strList. It holds one leftmost entry,
			// one entry per interior string, and a rightmost entry only when there is at least one
			// column.
			this.strIsolList = new ArrayList<String>(strList.size());
			// With no columns the single string is both ends at once.
			if (strList.size() > 1)
			{
				strIsolList.add("leftmost");
			}
			else
			{
				strIsolList.add("leftmost-and-rightmost");
			}
			
			// Interior string pos lies between column pos-1 and column pos. The checks below run
			// in order, and the first that matches decides the mark.
			for (int pos = 1; pos < strList.size()-1; ++pos)
			{
				strIsolList.add(null);
				
				String strValue = strList.get(pos);
				String prevType = colTypeList.get(pos-1);
				String curType  = colTypeList.get(pos);
				
				if (prevType.equals(LTC_TYPE_STRING) && curType.equals(LTC_TYPE_STRING))
				{
					/*
					 * String followed by string is not marked
					 */
					continue;
				}
				// indexOf(...) == 0 is a prefix test, so TIMESTAMP_TZ and TIMESTAMP_LTZ also match
				// LTC_TYPE_TIMESTAMP here.
				if (prevType.equals(LTC_TYPE_DATE) ||
					 prevType.indexOf(LTC_TYPE_TIMESTAMP) == 0) 
				{
					/*
					 * date/timestamp followed by anything is fully isolating
					 */
					strIsolList.set(pos,"(" + prevType + ",*)");
					continue;		
				}
				if (!(prevType.equals(LTC_TYPE_DATE)) &&
					 !(prevType.indexOf(LTC_TYPE_TIMESTAMP) == 0) &&
				     (curType.equals(LTC_TYPE_DATE) ||
					 curType.indexOf(LTC_TYPE_TIMESTAMP) == 0)) 
				{
					/*
					 * anything except date/timestamp followed by date/timestamp is fully isolating
					 */
					strIsolList.set(pos,"(*," + curType + ")");
					continue;		
				}
				if ((prevType.equals(LTC_TYPE_BFLOAT) ||
						prevType.indexOf(LTC_TYPE_BDOUBLE) == 0) &&
					!(curType.equals(LTC_TYPE_NUMBER)) &&
					!(curType.equals(LTC_TYPE_STRING))) 
				{
					/*  
					 * BINARY_FLOAT/BINARY_DOUBLE followed by anything except
					 * number/string is fully isolating
					 */
					strIsolList.set(pos,"(" + prevType + ",not-NUMBER-not-STRING)");
					continue;		   
				}
				if ((curType.equals(LTC_TYPE_BFLOAT) ||
					 curType.indexOf(LTC_TYPE_BDOUBLE) == 0))
				{
					/*   
					 * Anything followed by BINARY_FLOAT/DOUBLE is
					 * fully isolating 
					 */
					strIsolList.set(pos,"(*," + curType + ")");
					continue;		
				}				
				/*
				 * Time to look at the actual string value
				 */
				boolean suffixNum = true;
				
				boolean prefixNum = true;

				// Interior strings must be non-empty, because charAt(0) throws
				// StringIndexOutOfBoundsException on an empty one.
				if (strValue.charAt(0) == '+')
				{
					suffixNum = false;
					prefixNum = false;
				}
				else
				{
					if (strValue.charAt(0) == '-')
					{
						suffixNum = false;
					}
					else if (strValue.charAt(0) == '0')
					{
						prefixNum = false;
					}

					if (strValue.indexOf('.') == -1) // no decimal point
					{
						try
						{
							// Integer.parseInt also rejects values beyond the int range, so a long
							// digit run such as "99999999999" clears both flags.
							Integer.parseInt(strValue);
						}
						catch (NumberFormatException e)
						{
							/*   
							 * Not a parsable integer
							 */
							suffixNum = false;
							prefixNum = false;
						}
					}
					else
					{
						if (strValue.indexOf('.') != strValue.lastIndexOf('.'))
						{
							/*
							 * Double decimal point: neither suffix nor prefix is number
							 */
							suffixNum = false;
							prefixNum = false;
						}
						else
						{
							if (strValue.charAt(strValue.length()-1) == '0')
							{
								suffixNum = false;
							}
							try
							{
								// An empty side of the dot, as in ".5" or "5.", fails to parse and
								// clears both flags. So does a lone leading "-", as in "-.5".
								Integer.parseInt(strValue.substring(0,strValue.indexOf('.')));
								Integer.parseInt(strValue.substring(strValue.indexOf('.')+1,strValue.length()));
							}
							catch (NumberFormatException e)
							{
								/*
								 * At least one part around dot is not parsable
								 */
								suffixNum = false;
								prefixNum = false;
							}				
						}
					}
				}

				// A string is left unmarked only when the column before is STRING or a NUMBER with
				// suffixNum, and the column after is STRING or a NUMBER with prefixNum.
				if ( (prevType.equals(LTC_TYPE_NUMBER) && suffixNum) ||
					 (  prevType.equals(LTC_TYPE_STRING)))
				{
					if ( (curType.equals(LTC_TYPE_NUMBER) && prefixNum) ||
						  ( curType.equals(LTC_TYPE_STRING)))
					{
						/*   
						 * Both neighbouring columns accept this string value: not marked
						 */
						continue;
					}
				}
				/*
				 * Mark the string as string-isolating, including the
				 * suffixNum and prefixNum components
				 */
				strIsolList.set(pos,"(" + prevType + "[db_form_num_suffix=" + suffixNum +
							        "]," + curType + "[db_form_num_prefix=" + prefixNum + "]" +
								")");
			}
			if (strList.size() > 1)
			{
				strIsolList.add("rightmost");
			}
			// numIsolStrs always counts the leftmost entry and any rightmost entry, so it is at
			// least 1 even when no interior string is marked.
			for (String isol: strIsolList) {
				if (isol != null) {
					this.numIsolStrs++;
				}
			}
			
			/*
			 * For literals with exactly one column, set ieq_optimizable
			 * if datatype_family is compatible with the column's type family.
			 */
			int LTC_idx = 0;
			// ieq_optimizable is only ever set for this literal term type with exactly one column.
			// Otherwise it stays false, as it also does when datatype_family is null.
			if (termType.equals("<http://www.w3.org/ns/r2rml#Literal>"))
			{
				if (colTypeList.size() == 0)
				{
					/*
					 * No columns: nothing to set
					 */
				}
				else if (colTypeList.size() == 1)
				{
					/*
					 * Convert the one element of colTypeList to a compatible datatype_family string
					 */
					String typeName = colTypeList.get(LTC_idx);
					
					// Column types that are not remapped keep their own name. STRING, DATE and
					// SDO_GEOMETRY equal the matching TYPE_FAM values and so compare directly,
					// while STRING_CLOB never matches any family.
					if (typeName.equals(LTC_TYPE_NUMBER))
					{
						typeName = TYPE_FAM_NUMERIC;
					}
					else if (typeName.equals(LTC_TYPE_TIMESTAMP) ||
						     typeName.equals(LTC_TYPE_TIMESTAMP_TZ) ||
						     typeName.equals(LTC_TYPE_TIMESTAMP_LTZ))
					{
						typeName = TYPE_FAM_DATETIME;
					}
					else if (typeName.equals(LTC_TYPE_BFLOAT))
					{
						typeName = TYPE_FAM_FLOAT;
					}
					else if (typeName.equals(LTC_TYPE_BDOUBLE))
					{
						typeName = TYPE_FAM_DOUBLE;
					}
					if (datatype_family != null)
					{
						if (datatype_family.equals(typeName))
						{
							ieq_optimizable = true;
						}
						else if (datatype_family.equals(TYPE_FAM_FLOAT) || 
							     datatype_family.equals(TYPE_FAM_DOUBLE) ||
							     datatype_family.equals(TYPE_FAM_NUMERIC))
						{
							/*
							 * float/double/numeric datatype values match
							 * column types of float, double, or numeric 
							 */
							if (typeName.equals(TYPE_FAM_FLOAT) || 
							    typeName.equals(TYPE_FAM_DOUBLE) ||
							    typeName.equals(TYPE_FAM_NUMERIC))
							{
							    ieq_optimizable = true;
							}						
						}
					}
				}
			}
		}
		
		public String toString()
		{
			return "\nTFTinfo [TFTidx=" + TFTidx + ": TFTsig=" + TFTsig + "]:\n" +
				   "  termType=" + termType + " exprType=" + exprType + "\n" +
			       "  datatype=" + datatype + " datatype_family=" + datatype_family + " language=" + language + "\n" +   
			       "  numCols=" + numCols + "\n" +
				   "  strList (size=" + strList.size() + ")=" + strList + "\n" +
				   "  colTypeList (size=" + colTypeList.size() + ")=" + colTypeList + "\n" +
				   "  numIsolStrs=" + numIsolStrs + "\n" +
				   "  strIsolList (size=" + strIsolList.size() + ")=" + strIsolList + "\n" +
				   "  ieq_optimizable=" + ieq_optimizable;
		}	
	}

}
