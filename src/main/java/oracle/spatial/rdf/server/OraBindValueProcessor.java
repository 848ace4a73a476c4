package oracle.spatial.rdf.server;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import oracle.spatial.rdf.server.OraBindValue.BvType;

/**
 * Provides methods to process bind values as part of query execution.
 */
public class OraBindValueProcessor
{

	/**
	 * Declaration order matters because BvColumnKey.compareTo uses the enum order, so within one
	 * bind index parameters are bound in this order.
	 */
	public static enum RDFTermComponent {
		VALUE_ID, VALUE_TYPE, VNAME_PREFIX, VNAME_SUFFIX, LIT_TYPE, LIT_LANG,
		LIT_LONG, RAW_NUMBER
	};

	// Error messages:
	private static final String NOT_ALL_BIND_VALUES_SET_ERROR =
			"Not all bind values set";

	private static final String WRONG_TYPE_SET_ERROR =
			"Wrong type set for bind value %s";

	// Prefix of encoded bind value tags: $$ORABV$<index>$ followed by a column
	// reference
	private static final String ORA_BV_PREFIX = "$$ORABV$";

	// Map of bind types, keyed by the ORABV key

	private Map<String, BvType> bvTypeMap = null;

	// Map of bind value column keys (<index>:<term component>) to SQL
	// parameter indexes

	private SortedMap<BvColumnKey, List<Integer>> bvSqlMap;

	// ==========================================================================
	/**
	 * Constructor
	 */
	public OraBindValueProcessor()
	{
		// Type map keys use the same ORABV strings as OraBindValueInfo. The TreeMap keeps column
		// keys sorted by bind index, then by term component.
		bvTypeMap = new HashMap<String, BvType>();
		bvSqlMap = new TreeMap<BvColumnKey, List<Integer>>();
	}

	// ==========================================================================
	/**
	 * Sets the type information for the bind types found in the parse tree.
	 * 
	 * @param bvi Bind value info holding the bind type mappings
	 */
	public void setBvTypeInfo(OraBindValueInfo bvi)
	{
		BvType type = null;

		// Indexes are read from 1 upward and reading stops at the first index with no type. Types
		// after a gap are not copied, so checkTypeMapping then reports a size mismatch.
		for (int index = 1; (type = bvi.getBvType(index)) != null; index++)
		{
			bvTypeMap.put(buildBvKeyString(index), type);
		}
	}

	/** Build a key string for a bind value itself */
	public static String buildBvKeyString(int index)
	{
		// For example, index 3 gives "$$ORABV$3$".
		return ORA_BV_PREFIX + String.valueOf(index) + "$";
	}

	// ==========================================================================
	private void addBvSQLIndex(BvColumnKey key, int index)
	{
		// One column key can appear several times in the SQL; its positions are appended in the
		// order they are found, which is ascending.
		List<Integer> bvSQLIndexes = getBvSQLIndexes(key);

		if (bvSQLIndexes == null)
		{
			bvSQLIndexes = new ArrayList<Integer>();
		}

		bvSQLIndexes.add(Integer.valueOf(index));
		bvSqlMap.put(key, bvSQLIndexes);
	}

	// ==========================================================================
	private List<Integer> getBvSQLIndexes(BvColumnKey key)
	{
		return bvSqlMap.get(key);
	}

	// ==========================================================================
	/**
	 * Returns a String representation of the bind variable processor
	 */
	public String toString()
	{
		StringBuffer str = new StringBuffer("");

		str.append("\n");
		str.append("========== OraBindValueProcessor ===========");
		str.append("\n---------- bvTypeMap -------------\n");
		str.append(bvTypeMap.toString());
		str.append("\n---------- bvSqlMap -------------\n");
		str.append(bvSqlMap.toString());
		str.append("\n============================================\n");

		return (str.toString());
	}

	// ==========================================================================
	/**
	 * Replace any encoded bind variable references in the query and note where
	 * the bind values are inserted for each encoded variable.
	 * 
	 * @param sql The sql to search in
	 * @return String the new sql with ? placeholders
	 */
	public String processEncodedBindVars(String sql)
	{
		// bindIndex counts ? placeholders from 1, matching JDBC parameter numbering.
		int startPos = 0;
		int pos = 0;
		int bindIndex = 1;
		int endTagPos = -1;

		// replace each ORABV tag (and its column reference) with a ?

		StringBuffer newSql = new StringBuffer("");

		// Find ORABV tags
		while ((pos = sql.indexOf(ORA_BV_PREFIX, startPos)) > 0)
		{
			endTagPos = sql.indexOf("$", pos + ORA_BV_PREFIX.length());

			// For example, "$$ORABV$2$.VALUE_ID" gives index 2 and column ".VALUE_ID", and the
			// whole tag plus column becomes one ?. Non-digit text before the closing $ throws
			// NumberFormatException.
			int orabv_index =
					Integer.parseInt(sql.substring(pos + ORA_BV_PREFIX.length(),
						endTagPos));

			String column = extractBvColName(sql, endTagPos + 1);

			RDFTermComponent term = getTermCompForColRef(column);

			addBvSQLIndex(new BvColumnKey(orabv_index, term), bindIndex++);

			newSql.append(sql.substring(startPos, pos)).append("?");
			// Scanning resumes just after the column reference.
			startPos = endTagPos + 1 + column.length();
		}

		// Append tail end of the string
		newSql.append(sql.substring(startPos));
		return newSql.toString();
	}

	// ==========================================================================
	public void validateBindValueInfo(OraBindValueInfo bvi) throws RDFException
	{
		checkTypeMapping(bvi);
	}

	// ==========================================================================
	private void checkTypeMapping(OraBindValueInfo bvi) throws RDFException
	{
		Map<String, BvType> bvTypeMap1 = bvi.getBvTypeMap();
		// The size check catches indexes set but absent from the query, and the reverse. The loop
		// then requires an identical type for each key.
		if (bvTypeMap.size() != bvTypeMap1.size())
		{
			throw new RDFException(NOT_ALL_BIND_VALUES_SET_ERROR);
		}

		for (Entry<String, BvType> bvType1 : bvTypeMap1.entrySet())
		{
			// A key absent from the parse-tree map yields null here and fails the check.
			if (bvTypeMap.get(bvType1.getKey()) != bvType1.getValue())
			{
				throw new RDFException(String.format(WRONG_TYPE_SET_ERROR,
					bvType1.getKey()));
			}
		}
	}

	// ==========================================================================
	/**
	 * Returns the column reference that follows a $$ORABV$n$ tag in a sql
	 * statement, starting at the given position ("not found" if none matches).
	 */
	private String extractBvColName(String str, int start)
	{
		// This list must be kept in order as the order represents the
		// priority that the names get returned.
		final String names[] =
		{
				".VALUE_ID", ".VALUE_TYPE", ".VNAME_PREFIX", ".VNAME_SUFFIX",
				".LITERAL_TYPE", ".LANGUAGE_TYPE", ".LONG_VALUE", ".RAW_NUMBER"
		};

		for (int i = 0; i < names.length; i++)
		{
			if (str.startsWith(names[i], start))
			{
				return names[i];
			}
		}

		// returning error string
		return "not found";
	}

	// ==========================================================================
	/**
	 * Returns the RDF term component for a column reference (VALUE_ID if
	 * unknown)
	 */
	private static RDFTermComponent getTermCompForColRef(String colRef)
	{
		if (colRef.equals(".VALUE_ID"))
			return (RDFTermComponent.VALUE_ID);
		else if (colRef.equals(".VALUE_TYPE"))
			return (RDFTermComponent.VALUE_TYPE);
		else if (colRef.equals(".VNAME_PREFIX"))
			return (RDFTermComponent.VNAME_PREFIX);
		else if (colRef.equals(".VNAME_SUFFIX"))
			return (RDFTermComponent.VNAME_SUFFIX);
		else if (colRef.equals(".LITERAL_TYPE"))
			return (RDFTermComponent.LIT_TYPE);
		else if (colRef.equals(".LANGUAGE_TYPE"))
			return (RDFTermComponent.LIT_LANG);
		else if (colRef.equals(".LONG_VALUE"))
			return (RDFTermComponent.LIT_LONG);
		else if (colRef.equals(".RAW_NUMBER"))
			return (RDFTermComponent.RAW_NUMBER);
		else
			return RDFTermComponent.VALUE_ID;
	}

	// ==========================================================================
	/**
	 * Sets the bind values of the query on the SQL statement.
	 * 
	 * @param conn Database connection
	 * @param stmt Statement to set the bindvals in
	 * @param bvi Query bind values
	 * @param closeList List for storing Clob objects needing to be freed
	 * in the calling method
	 */
	public void setSQLBindVals(Connection conn, PreparedStatement stmt,
			OraBindValueInfo bvi, List<Clob> closeList) throws SQLException
	{
		// Iteration follows the TreeMap order: bind index, then term component.
		Set<Entry<BvColumnKey, List<Integer>>> entries = bvSqlMap.entrySet();

		// Loop through all tokens
		BvColumnKey ebKey = null;
		OraBindValue ebVal = null;
		for (Entry<BvColumnKey, List<Integer>> entry : entries)
		{
			// Map keys are distinct, so in practice the bind value is looked up again for every
			// entry.
			if ((ebKey == null) || !ebKey.equals(entry.getKey()))
			{
				ebKey = entry.getKey();
				ebVal = bvi.getBvValue(ebKey.getBvId());
			}

			for (Integer position : entry.getValue())
			{
				// Set the column bind value at each SQL parameter position
				Clob clob =
						setSqlBindVal(conn, stmt, ebVal, ebKey.getTermComponent(),
							position);
				if (clob != null)
				{
					// The caller frees these CLOBs; none are freed here.
					closeList.add(clob);
				}
			}
		}
	}

	// ==========================================================================
	private Clob setSqlBindVal(Connection conn, PreparedStatement stmt,
			OraBindValue ebVal, RDFTermComponent rdfTermComp, int sqlBvIndex)
			throws SQLException
	{
		// Allocate temporary CLOB, if needed
		Clob clob = null;

		// switch on the term component, and set the matching value
		switch (rdfTermComp)
		{
		case VALUE_ID:
			// An unresolved value is bound as a typed SQL NULL.
			if (ebVal.getValueId() != null)
			{
				stmt.setLong(sqlBvIndex, ebVal.getValueId());
			} else
			{
				stmt.setNull(sqlBvIndex, java.sql.Types.BIGINT);
			}
			break;

		case VALUE_TYPE:
			// String components may be null depending on the form; for example, vnamePrefix is
			// null for a long literal and vnameSuffix for most values.
			stmt.setString(sqlBvIndex, ebVal.getValueType());
			break;

		case VNAME_PREFIX:
			stmt.setString(sqlBvIndex, ebVal.getVnamePrefix());
			break;

		case VNAME_SUFFIX:
			stmt.setString(sqlBvIndex, ebVal.getVnameSuffix());
			break;

		case LIT_TYPE:
			stmt.setString(sqlBvIndex, ebVal.getLitType());
			break;

		case LIT_LANG:
			stmt.setString(sqlBvIndex, ebVal.getLitLang());
			break;

		case LIT_LONG:
			// A new CLOB is created for each SQL position, even when the same value repeats.
			clob = conn.createClob();
			clob.setString(1, ebVal.getLitLong());
			stmt.setClob(sqlBvIndex, clob);
			break;

		case RAW_NUMBER:
			// Only numeric bind types carry raw values. For other types nothing is bound at this
			// position.
			switch (ebVal.getType())
			{
			case INTEGER:
				stmt.setInt(sqlBvIndex, ebVal.getIntVal());
				break;
			case LONG:
				stmt.setLong(sqlBvIndex, ebVal.getLongVal());
				break;
			case FLOAT:
				stmt.setFloat(sqlBvIndex, ebVal.getFloatVal());
				break;
			case DOUBLE:
				stmt.setDouble(sqlBvIndex, ebVal.getDoubleVal());
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}

		return clob;
	}

	// ==========================================================================
	/**
	 * Object encapsulating sufficient information for making a unique and
	 * descriptive key, for a bind parameter, to hold in the SortedMap
	 * 
	 */
	private static class BvColumnKey implements Comparable<BvColumnKey>
	{
		int bvId;
		RDFTermComponent termComponent;
		String encodedKey;

		BvColumnKey(int bvId, RDFTermComponent termComponent)
		{
			this.bvId = bvId;
			this.termComponent = termComponent;
			// For example, bvId 2 with VALUE_ID gives "2:VALUE_ID". equals and hashCode use this
			// string while compareTo uses the fields; both depend on the same two fields, so they
			// agree.
			this.encodedKey = String.valueOf(bvId) + ":" + termComponent.toString();
		}

		int getBvId()
		{
			return bvId;
		}

		RDFTermComponent getTermComponent()
		{
			return termComponent;
		}

		String getEncodedKey()
		{
			return encodedKey;
		}

		public String toString()
		{
			return getEncodedKey();
		}

		@Override
		public boolean equals(Object o)
		{
			if ((o == null) || !(o instanceof BvColumnKey))
			{
				return false;
			}

			return getEncodedKey().equals(((BvColumnKey) o).getEncodedKey());
		}

		public int hashCode()
		{
			return getEncodedKey().hashCode();
		}

		@Override
		public int compareTo(BvColumnKey o)
		{
			// Comparison is numeric, so bind index 10 sorts after 9.
			if (this.getBvId() < ((BvColumnKey) o).getBvId())
			{
				return -1;
			}
			if (this.getBvId() > ((BvColumnKey) o).getBvId())
			{
				return 1;
			}
			return this.getTermComponent().compareTo(((BvColumnKey) o).getTermComponent());
		}
	}
}
