package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.spatial.rdf.server.OraBindValue.BvType;

/**
 * Encapsulates (values and types) of bind values collected as part of processing
 * the parse tree
 *
 */
public class OraBindValueInfo
{

	// Error messages:
	private static final String IMVC_NOT_SUPPORTED_ERROR =
			"Bind variables are not supported for in-memory virtual columns";

	/**
	 * Raised by checkOraBindCompatibility when the network model type is "D".
	 */
	private static final String RDFVIEW_NOT_SUPPORTED_ERROR =
			"Bind variables are not supported for RDF View queries";

	/**
	 * Format arguments are the new type, the bind index, and the type already recorded for that
	 * index.
	 */
	private static final String BIND_VALUE_TYPE_ERROR =
			"Bind value type %s at position %d does not match original type %s";

	// Map of bind types, keyed by the ORABV key
	private Map<String,BvType> bvTypeMap = null;

	// Map of bind values, keyed by bind index
	private Map<Integer,OraBindValue> bvValueMap;

	// Encapsulations for URI and literal type values to be resolved
	private URIset uriSet;
	/**
	 * Both sets are filled as values are set and emptied by resolveValueIds.
	 */
	private LiteralSet literalSet;

	// Information fields (required to determine/perform encodings and
	// other compatibility checks as part of creating the bind values):
	private String networkStorageForm;
	private String modelType;
	private boolean usesIMVC;
	/**
	 * Serves as the short/long threshold for every string literal and is also passed to literal
	 * resolution.
	 */
	private int networkMaxStringSize;

	// ==========================================================================
	/**
	 * Constructor
	 * 
	 * @param networkStorageForm Network storage form ("ESC" enables escaping)
	 * @param modelType Network/model type ("D" for RDF views)
	 * @param usesIMVC Whether the query uses in-memory virtual columns
	 * @param networkMaxStringSize Maximum string size for the network
	 */
	public OraBindValueInfo(String networkStorageForm, String modelType,
			boolean usesIMVC, int networkMaxStringSize)
	{
		// Type map keys are ORABV key strings, so OraBindValueProcessor can compare its own
		// parse-tree map with this one key by key. The value map is keyed by the plain index.
		bvTypeMap = new HashMap<String,BvType>();
		bvValueMap = new HashMap<Integer,OraBindValue>();
		uriSet = new URIset();
		literalSet = new LiteralSet();

		this.networkStorageForm = networkStorageForm;
		this.modelType = modelType;
		this.usesIMVC = usesIMVC;
		this.networkMaxStringSize = networkMaxStringSize;
	}

	// ==========================================================================
	/**
	 * Gets a bind value type
	 * 
	 * @param index Bind value index
	 */
	public BvType getBvType(int index)
	{
		return bvTypeMap.get(OraBindValueProcessor.buildBvKeyString(index));
	}

	// ==========================================================================
	/**
	 * Gets a read-only version of the bind type map
	 */
	public Map<String,BvType> getBvTypeMap()
	{
		// This is a read-only view, not a copy, so values set later still show through it.
		return Collections.unmodifiableMap(bvTypeMap);
	}

	// ==========================================================================
	/**
	 * Gets a bind value
	 * 
	 * @param index Bind value index
	 */
	public OraBindValue getBvValue(int index)
	{
		return bvValueMap.get(index);
	}

	// ==========================================================================
	/**
	 * Resolves value IDs against underlying table data and sets the relevant
	 * fields of the bind values.
	 * 
	 * @param conn Database connection
	 * @param modelName Model name
	 * @throws SQLException
	 */
	public void resolveValueIds(Connection conn, String modelName)
			throws SQLException
	{
		// Both sets must be resolved before updateBvValueIds reads them. Clearing them first would
		// leave every ID unset.
		uriSet.resolve(conn, modelName);
		literalSet.resolve(conn, modelName, networkMaxStringSize);
		updateBvValueIds();

		// The URI and literal sets are no longer needed
		uriSet.clear();
		// Values set after this need another call. IDs already assigned are kept, because a lookup
		// that finds nothing leaves an ID unchanged.
		literalSet.clear();
	}

	// ==========================================================================
	/**
	 * Updates bind value value IDs based on the resolution of URIs and
	 * literals.
	 */
	private void updateBvValueIds()
	{
		String id = null;

		for (OraBindValue bindValue : bvValueMap.values())
		{
			if (bindValue.getType() == BvType.URI)
			{
				// The lookup key must be built exactly as in setBvValue, or the resolved ID is not
				// found.
				id = uriSet.get(bindValue.toTripleAtom().name);
			} else
			{
				id = literalSet.get(bindValue.toTripleAtom());
			}

			if (id != null)
			{
				// The resolved ID comes back as decimal text; non-numeric text would throw
				// NumberFormatException.
				bindValue.setValueId(Long.parseLong(id));
			}
		}
	}

	// ==========================================================================
	/**
	 * Whether the bind type map is empty
	 */
	public boolean isEmpty()
	{
		// Checks types only; a type can be recorded even when setting its value failed.
		return this.bvTypeMap.isEmpty();
	}

	// ==========================================================================
	/**
	 * Sets a URI bind value; note: for simplicity, blank nodes will also be
	 * treated as URIs (for bind values)
	 * 
	 * @param index Bind value index
	 * @param uri URI value (can be bnode)
	 */
	public void setURI(int index, String uri) throws RDFException
	{
		// The compatibility check runs before any map changes, so a rejected query records
		// nothing.
		checkOraBindCompatibility();
		setBvType(index, BvType.URI);
		// Encoding happens before the prefix/suffix split, so the stored components match the
		// encoded form.
		setBvValue(index, OraBindValue.createURI(encodeForStorageForm(uri)));
	}

	// ==========================================================================
	/**
	 * Sets a float bind value
	 * 
	 * @param index Bind value index
	 * @param value Float value
	 */
	public void setFloat(int index, float value) throws RDFException
	{
		checkOraBindCompatibility();
		setBvType(index, BvType.FLOAT);
		// Numeric values are never escaped; they have no encoded string form to match.
		setBvValue(index, OraBindValue.createFloat(value));
	}

	// ==========================================================================
	/**
	 * Sets a double bind value
	 * 
	 * @param index Bind value index
	 * @param value Double value
	 */
	public void setDouble(int index, double value) throws RDFException
	{
		checkOraBindCompatibility();
		setBvType(index, BvType.DOUBLE);
		setBvValue(index, OraBindValue.createDouble(value));
	}

	// ==========================================================================
	/**
	 * Sets an integer bind value
	 * 
	 * @param index Bind value index
	 * @param value Integer value
	 */
	public void setInt(int index, int value) throws RDFException
	{
		checkOraBindCompatibility();
		setBvType(index, BvType.INTEGER);
		setBvValue(index, OraBindValue.createInt(value));
	}

	// ==========================================================================
	/**
	 * Sets a long bind value
	 * 
	 * @param index Bind value index
	 * @param value Long value
	 */
	public void setLong(int index, long value) throws RDFException
	{
		checkOraBindCompatibility();
		setBvType(index, BvType.LONG);
		setBvValue(index, OraBindValue.createLong(value));
	}

	// ==========================================================================
	/**
	 * Sets a plain (untyped/non-language) literal bind value
	 * 
	 * @param index Bind value index
	 * @param value String value
	 */
	public void setPlainLiteral(int index, String value) throws RDFException
	{
		checkOraBindCompatibility();
		setBvType(index, BvType.PLAIN_LIT);
		// Encoding happens before the length check, so escaping that lengthens the text can push a
		// literal into long form.
		setBvValue(index, OraBindValue.createPlainLiteral(
			encodeForStorageForm(value), networkMaxStringSize));
	}

	// ==========================================================================
	/**
	 * Sets a language literal bind value
	 * 
	 * @param index Bind value index
	 * @param value String value
	 * @param lang Literal language
	 */
	public void setLangLiteral(int index, String value, String lang)
			throws RDFException
	{
		checkOraBindCompatibility();
		setBvType(index, BvType.LANG_LIT);
		setBvValue(index,
			OraBindValue.createLangLiteral(encodeForStorageForm(value),
				encodeForStorageForm(lang), networkMaxStringSize));
	}

	// ==========================================================================
	/**
	 * Sets a typed literal bind value
	 * 
	 * @param index Bind value index
	 * @param value String value
	 * @param type Literal type
	 */
	public void setTypedLiteral(int index, String value, String type)
			throws RDFException
	{
		checkOraBindCompatibility();
		setBvType(index, BvType.TYPED_LIT);
		setBvValue(index,
			OraBindValue.createTypedLiteral(encodeForStorageForm(value),
				encodeForStorageForm(type), networkMaxStringSize));
	}

	// ==========================================================================
	/**
	 * Sets a bind value type
	 * 
	 * @param index Bind value index
	 * @param type Bind value type {@link BvType}
	 */
	private void setBvType(int index, BvType type) throws RDFException
	{
		BvType type0 = getBvType(index);

		// Setting an index again with the same type overwrites the earlier value. A different type
		// is rejected, and the earlier type and value remain.
		if ((type0 != null) && (type0 != type))
		{
			throw new RDFException(String.format(BIND_VALUE_TYPE_ERROR, type,
				index, type0));
		}

		bvTypeMap.put(OraBindValueProcessor.buildBvKeyString(index), type);
	}

	// ==========================================================================
	/**
	 * Sets a bind value, and updates value-ID-resolution info.
	 * 
	 * Note: bnodes are treated here as URIs (for bind value purposes).
	 * 
	 * @param index Bind value index
	 * @param value OraBindValue value
	 */
	private void setBvValue(int index, OraBindValue value) throws RDFException
	{
		// Passes whenever setBvType has just recorded this same type for the index.
		if (value.getType() != getBvType(index))
		{
			throw new RDFException(String.format(BIND_VALUE_TYPE_ERROR,
				value.getType(), index, getBvType(index)));
		}

		bvValueMap.put(index, value);

		if (value.getType() == BvType.URI)
		{
			uriSet.put(value.toTripleAtom().name);
		} else
		{
			literalSet.put(value.toTripleAtom());
		}
	}

	// ==========================================================================
	/**
	 * Returns an encoded version of a string suitable for network storage based
	 * on the network storage form (escaped if "ESC")
	 * 
	 * @param value String value
	 */
	private String encodeForStorageForm(String value) throws RDFException
	{
		String value0 = value;

		// Only the exact form "ESC" escapes, and networkStorageForm must be non-null. Special
		// characters are escaped first, then Unicode.
		if (networkStorageForm.equals("ESC"))
		{
			value0 =
					QueryUtils.escapeUnicode(QueryUtils.escapeSpecialChars(value0));
		}

		return value0;
	}

	// ==========================================================================
	/**
	 * Verifies that bind values are supported for the query (no in-memory
	 * virtual columns, no RDF view).
	 */
	private void checkOraBindCompatibility() throws RDFException
	{
		if (usesIMVC)
		{
			throw new RDFException(IMVC_NOT_SUPPORTED_ERROR);
		}

		// modelType must be non-null here.
		if (modelType.equals("D"))
		{
			throw new RDFException(RDFVIEW_NOT_SUPPORTED_ERROR);
		}
	}

	// ==========================================================================
	/**
	 * Returns a String representation of the bind value info
	 */
	public String toString()
	{
		StringBuffer str = new StringBuffer("");

		str.append("\n");
		str.append("========== OraBindValueProcessor ===========");
		str.append("\n---------- bvTypeMap -------------\n");
		str.append(bvTypeMap.toString());
		str.append("\n---------- bvValueMap -------------\n");
		str.append(bvValueMap.toString());
		str.append("\n============================================\n");

		return (str.toString());
	}

}
