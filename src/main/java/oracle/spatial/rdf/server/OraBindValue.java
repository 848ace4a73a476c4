package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * Encapsulates a bind value: type, RDF value ID, and RDF value type/name
 * components (can be literal). Can also be converted to an ORARDF triple atom,
 * e.g., for constructing a bind value set in such format. Note: literal values
 * are stored using their already encoded forms (encoding for storage purposes
 * is performed elsewhere).
 */
public class OraBindValue
{
	/**
	 * Enumerates bind value types
	 */
	public enum BvType {
		/**
		 * URI also covers blank nodes. The four numeric types keep their raw Java value for
		 * RAW_NUMBER binding. The three literal types keep only encoded strings.
		 */
		URI, INTEGER, LONG, FLOAT, DOUBLE, PLAIN_LIT, LANG_LIT, TYPED_LIT
	}

	// Bind value type:
	private BvType type;

	// RDF value ID
	private Long valueId;

	// RDF value "name" components
	// (Note: these can be values for both non-literals and literals)
	// (Note: numeric values are also stored using their string representations)

	private String valueType;
	/**
	 * For URIs, vnamePrefix + vnameSuffix rebuilds the full URI. For short literals vnamePrefix
	 * holds the whole encoded text and vnameSuffix stays null.
	 */
	private String vnamePrefix;
	private String vnameSuffix;
	private String litType;
	private String litLang;
	/**
	 * Set only when createLiteral chose the long form, in which case vnamePrefix is null. Exactly
	 * one of the two holds the literal text.
	 */
	private String litLong;
	/**
	 * At most one of these four is set, and only by the matching numeric create method. RAW_NUMBER
	 * binding unboxes the one that matches the type.
	 */
	private Integer intVal;
	private Long longVal;
	private Float floatVal;
	private Double doubleVal;

	// ==========================================================================
	/**
	 * Constructor for bind values.
	 * 
	 * @param type Bind value type {@link BvType} (URI also covers blank nodes)
	 * 
	 * @param valueId RDF value ID, if known (null otherwise)
	 * 
	 * @param valueType RDF value type (e.g., {@code UR, PL, PL@, TL})
	 * 
	 * @param vnamePrefix If (valueType == UR) URI prefix; otherwise it is the
	 * short literal value (without language or type information, if any)
	 * 
	 * @param vnameSuffix If (valueType == UR) remaining URI characters beyond
	 * the prefix; otherwise null
	 * 
	 * @param litType If typed literal, literal type; otherwise null
	 * 
	 * @param litLang If language literal, literal language; otherwise null
	 * 
	 * @param litLong If long literal, literal long value; otherwise null
	 * 
	 * @param intVal If value is an integer; otherwise null
	 * 
	 * @param longVal If value is a long; otherwise null
	 * 
	 * @param floatVal If value is a float; otherwise null
	 * 
	 * @param doubleVal If value is a double; otherwise null
	 */
	private OraBindValue(BvType type, Long valueId, String valueType,
			String vnamePrefix, String vnameSuffix, String litType,
			String litLang, String litLong, Integer intVal, Long longVal,
			Float floatVal, Double doubleVal)
	{
		this.type = type;
		this.valueId = valueId;
		this.valueType = valueType;
		this.vnamePrefix = vnamePrefix;
		this.vnameSuffix = vnameSuffix;
		this.litType = litType;
		this.litLang = litLang;
		this.litLong = litLong;
		this.intVal = intVal;
		this.longVal = longVal;
		this.floatVal = floatVal;
		this.doubleVal = doubleVal;
	}

	// ==========================================================================
	/**
	 * Set the value ID (e.g., to a value just resolved)
	 *
	 * @param value New value ID
	 */
	public void setValueId(long value)
	{
		// Called after resolution. If a value is never resolved it keeps a null ID, which is later
		// bound as SQL NULL for VALUE_ID.
		this.valueId = value;
	}

	// ==========================================================================
	/**
	 * Gets the type of the value {@link BvType}
	 */
	public BvType getType()
	{
		return type;
	}

	/**
	 * Gets the ID of the value
	 */
	public Long getValueId()
	{
		return valueId;
	}

	/**
	 * Gets the type of the value
	 */
	public String getValueType()
	{
		return valueType;
	}

	/**
	 * Gets the value name prefix
	 */
	public String getVnamePrefix()
	{
		return vnamePrefix;
	}

	/**
	 * Gets the suffix of the value name
	 */
	public String getVnameSuffix()
	{
		return vnameSuffix;
	}

	/**
	 * Gets the literal type
	 */
	public String getLitType()
	{
		return litType;
	}

	/**
	 * Gets the literal language
	 */
	public String getLitLang()
	{
		return litLang;
	}

	/**
	 * Gets the long literal "raw" value (as a string)
	 */
	public String getLitLong()
	{
		return litLong;
	}

	/**
	 * Gets the literal "raw" value, if it is an integer (otherwise null)
	 */
	public Integer getIntVal()
	{
		return intVal;
	}

	/**
	 * Gets the literal "raw" value, if it is a long (otherwise null)
	 */
	public Long getLongVal()
	{
		return longVal;
	}

	/**
	 * Gets the literal "raw" value, if it is a float (otherwise null)
	 */
	public Float getFloatVal()
	{
		return floatVal;
	}

	/**
	 * Gets the literal "raw" value, if it is a double (otherwise null)
	 */
	public Double getDoubleVal()
	{
		return doubleVal;
	}

	// ==========================================================================
	/**
	 * Returns a string version of the value
	 */
	public String toString()
	{
		// litLong is shown only by its length, so a null and an empty long literal both print as
		// 0.
		return "[" + type + " (" + valueId + "): " + valueType + ", "
				+ vnamePrefix + ", " + vnameSuffix + ", " + litType + ", "
				+ litLang + ", "
				+ (litLong == null ? "0" : String.valueOf(litLong.length()))
				+ ", " + intVal + ", " + longVal + ", " + floatVal + ", "
				+ doubleVal + "]";
	}

	// ==========================================================================
	/**
	 * Returns a triple atom (ASTTripleAtom) constructed using the values of the
	 * relevant fields of the OraBindValue.
	 */
	public ASTTripleAtom toTripleAtom()
	{
		ASTTripleAtom atom = new ASTTripleAtom(73);

		// Copy over available components: common ones (type,name), and value
		// type-specific ones (litType, LitLang)

		switch (type)
		{
		case URI:
			atom.type = 1;
			// This name is the key used both to add and to look up the URI in the resolution set,
			// so both sides must build it the same way.
			atom.name = (vnameSuffix != null) ? vnamePrefix + vnameSuffix : vnamePrefix;
			break;
		case PLAIN_LIT:
			atom.type = 3;
			// Short literals keep their text in vnamePrefix and long ones in litLong; whichever is
			// non-null becomes the name.
			atom.name = (vnamePrefix != null) ? vnamePrefix : litLong;
			break;
		case LANG_LIT:
			atom.type = 4;
			atom.name = (vnamePrefix != null) ? vnamePrefix : litLong;
			atom.litLang = this.litLang;
			break;
		case TYPED_LIT:
			atom.type = 5;
			atom.name = (vnamePrefix != null) ? vnamePrefix : litLong;
			atom.litType = this.litType;
			break;
		case INTEGER:
			atom.type = 5;
			// Numeric values become typed literals with XML Schema datatypes. The name is the same
			// String.valueOf text stored as vnamePrefix, e.g. 42 gives "42" and 1.5f gives "1.5".
			atom.name = String.valueOf(intVal);
			atom.litType = "http://www.w3.org/2001/XMLSchema#int";
			break;
		case LONG:
			atom.type = 5;
			atom.name = String.valueOf(longVal);
			atom.litType = "http://www.w3.org/2001/XMLSchema#long";
			break;
		case FLOAT:
			atom.type = 5;
			atom.name = String.valueOf(floatVal);
			atom.litType = "http://www.w3.org/2001/XMLSchema#float";
			break;
		case DOUBLE:
			atom.type = 5;
			atom.name = String.valueOf(doubleVal);
			atom.litType = "http://www.w3.org/2001/XMLSchema#double";
			break;
		// Every BvType constant is handled above, so this is reached only if the enum gains a
		// constant; the atom then keeps no type or name.
		default:
			break;
		}

		return atom;
	}

	// ==========================================================================
	/**
	 * Creates a URI bind value using passed-in value.
	 * 
	 * @param uri URI (or bnode)
	 */
	public static OraBindValue createURI(String uri)
	{
		// The URI is split at a prefix chosen by QueryUtils, and the remainder becomes the suffix.
		// For example, a 30-character URI with a 20-character prefix gets its last 10 characters
		// as suffix. If the prefix covers the whole URI, the suffix stays null.
		String vnamePrefix =
				QueryUtils.valueNamePrefix(uri, "UR");
		String vnameSuffix = null;

		if (vnamePrefix.length() < uri.length())
		{
			vnameSuffix = uri.substring(vnamePrefix.length());
		}

		return new OraBindValue(BvType.URI, null,
			"UR", vnamePrefix, vnameSuffix, null, null,
			null, null, null, null, null);
	}

	// ==========================================================================
	/**
	 * Creates an integer literal bind value using passed-in value.
	 * 
	 * @param value Integer literal (value)
	 */
	public static OraBindValue createInt(int value)
	{
		// Numeric literals always take the short "TL" form whatever the length. vnamePrefix holds
		// the same text that RAW_NUMBER binds as a number.
		return new OraBindValue(BvType.INTEGER, null,
			"TL", String.valueOf(value), null,
			"http://www.w3.org/2001/XMLSchema#int", null, null, value, null, null, null);
	}

	// ==========================================================================
	/**
	 * Creates a long literal bind value using passed-in value.
	 * 
	 * @param value Long literal (value)
	 */
	public static OraBindValue createLong(long value)
	{
		return new OraBindValue(BvType.LONG, null,
			"TL", String.valueOf(value), null,
			"http://www.w3.org/2001/XMLSchema#long", null, null, null, value, null, null);
	}

	// ==========================================================================
	/**
	 * Creates a float literal bind value using passed-in value.
	 * 
	 * @param value Float literal (value)
	 */
	public static OraBindValue createFloat(float value)
	{
		return new OraBindValue(BvType.FLOAT, null,
			"TL", String.valueOf(value), null,
			"http://www.w3.org/2001/XMLSchema#float", null, null, null, null, value, null);
	}

	// ==========================================================================
	/**
	 * Creates a double literal bind value using passed-in value.
	 * 
	 * @param value Double literal (value)
	 */
	public static OraBindValue createDouble(double value)
	{
		return new OraBindValue(BvType.DOUBLE, null,
			"TL", String.valueOf(value), null,
			"http://www.w3.org/2001/XMLSchema#double", null, null, null, null, null, value);
	}

	// ==========================================================================
	/**
	 * Returns a literal bind value using passed-in values; all values are
	 * assumed to be already encoded for storage consistency.
	 * 
	 * @param type Bind value type
	 * @param value Encoded version of "raw" literal value
	 * @param lang Encoded version of literal language (null if N/A)
	 * @param litType Encoded version of literal type (null if N/A)
	 * @param maxLen Maximum length of (shortString + language + literal type)
	 * beyond which the literal will be treated as a long value
	 */
	private static OraBindValue createLiteral(BvType type, String value,
			String lang, String litType, int maxLen)
	{
		// Compute length; based on this, decide between short and long form
		int len = QueryUtils.computeConstTermLen(value, lang, litType);

		// Initialize:
		String valueType = null;
		String vnamePrefix = null;
		String vnameSuffix = null;
		String litLong = null;

		// The test is strictly greater, so a length equal to maxLen stays in short form. In long
		// form the text goes to litLong, which is bound as a CLOB, and the value type takes its
		// long-literal variant.
		if (len > maxLen)
		{
			litLong = value;

			switch (type)
			{
			case PLAIN_LIT:
				valueType = "CPLL";
				break;
			case LANG_LIT:
				valueType = "CPLL@";
				break;
			case TYPED_LIT:
				valueType = "CTLL";
				break;
			// The public creators pass only literal types, so this is never reached from them;
			// valueType would remain null.
			default:
				break;
			}
		} else
		{
			vnamePrefix = value;

			// valueType based on the passed-in "type"
			switch (type)
			{
			case PLAIN_LIT:
				valueType = "PL";
				break;
			case LANG_LIT:
				valueType = "PL@";
				break;
			case TYPED_LIT:
				valueType = "TL";
				break;
			default:
				break;
			}
		}

		// lang and litType are kept in both short and long form; only the placement of the text
		// differs.
		return new OraBindValue(type, null, valueType, vnamePrefix, vnameSuffix,
			litType, lang, litLong, null, null, null, null);
	}

	// ==========================================================================
	/**
	 * Creates a plain literal bind value using passed-in value; value is assumed
	 * to be already encoded for storage consistency.
	 * 
	 * @param value Encoded version of the plain literal value
	 * @param maxLen Maximum length beyond which the literal will be treated as a
	 * long value
	 */
	public static OraBindValue createPlainLiteral(String value, int maxLen)
	{
		return createLiteral(BvType.PLAIN_LIT, value, null, null, maxLen);
	}

	// ==========================================================================
	/**
	 * Creates a language version of the literal bind value using passed-in
	 * values; values are assumed to be already encoded for storage consistency.
	 * 
	 * @param value Encoded version of the literal value
	 * @param lang Encoded version of the literal language
	 * @param maxLen Maximum length of (shortString + language) beyond which the
	 * literal will be treated as a long value
	 */
	public static OraBindValue createLangLiteral(String value, String lang,
			int maxLen)
	{
		return createLiteral(BvType.LANG_LIT, value, lang, null, maxLen);
	}

	// ==========================================================================
	/**
	 * Creates a typed literal bind value using passed-in values; values are
	 * assumed to be already encoded for storage consistency.
	 * 
	 * @param value Encoded version of the literal value
	 * @param litType Encoded version of the literal type
	 * @param maxLen Maximum length of (shortString + literal type) beyond which
	 * the literal will be treated as a long value
	 */
	public static OraBindValue createTypedLiteral(String value, String litType,
			int maxLen)
	{
		return createLiteral(BvType.TYPED_LIT, value, null, litType, maxLen);
	}

}
