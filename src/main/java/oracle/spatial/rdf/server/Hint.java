/*
 * Hint bundles the optimizer hints attached to a query: SQL hints with ordered arguments, join
 * hints, anti-join hints, and query options that carry string values. The constructor copies every
 * input into sorted sets and a hash map and wraps them unmodifiable, so a Hint never changes after
 * it is built, and merge yields a new Hint rather than altering either side. SQLHint turns itself
 * into hint text through a format pattern, replacing variable arguments with SQL column names
 * taken from a caller-supplied map. JoinHint renders itself for two table names through the
 * pattern of its Type.
 */
package oracle.spatial.rdf.server;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Hint
{
	/**
	 * Holds no hints and no options; because none of its collections can be modified, the one
	 * instance can be shared wherever an empty hint is needed.
	 */
	public static final Hint EMPTY_HINT = new Hint(new TreeSet<SQLHint>(), new TreeSet<JoinHint>(), new TreeSet<AntiJoinHint>(), new HashMap<Hint.QueryOption, String>());

	private final Set<SQLHint> sqlHints;
	private final Set<JoinHint> bgpJoinHints;
	private final Set<AntiJoinHint> antiJoinHints;
	private final Map<QueryOption, String> queryOptions;

	/**
	 * A null collection or map counts as empty. The inputs are copied, so later changes to the
	 * caller's collections do not reach this Hint.
	 */
	public Hint(Collection<? extends SQLHint> sqlHintCollection, Collection<? extends JoinHint> joinHintCollection, Collection<? extends AntiJoinHint> antiJoinHintCollection, Map<? extends QueryOption, String> optionMap)
	{
		// A TreeSet orders elements by compareTo and drops elements that compare as 0; for the two
		// enum sets that order is declaration order. Elements must therefore be mutually
		// comparable, and a null element makes the add throw.
		Set<SQLHint> sqlSet = new TreeSet<SQLHint>();
		Set<JoinHint> joinSet = new TreeSet<JoinHint>();
		Set<AntiJoinHint> antiJoinSet = new TreeSet<AntiJoinHint>();
		Map<QueryOption, String> optionsMap = new HashMap<QueryOption, String>();
		if (sqlHintCollection != null)
		{
			sqlSet.addAll(sqlHintCollection);
		}
		if (joinHintCollection != null)
		{
			joinSet.addAll(joinHintCollection);
		}
		if (antiJoinHintCollection != null)
		{
			antiJoinSet.addAll(antiJoinHintCollection);
		}
		if (optionMap != null)
		{
			optionsMap.putAll(optionMap);
		}
		// Getters hand out these wrapped views directly, so callers can read the contents but any
		// attempt to modify them throws UnsupportedOperationException.
		this.sqlHints = Collections.unmodifiableSet(sqlSet);
		this.bgpJoinHints = Collections.unmodifiableSet(joinSet);
		this.antiJoinHints = Collections.unmodifiableSet(antiJoinSet);
		this.queryOptions = Collections.unmodifiableMap(optionsMap);
	}

	/**
	 * A null argument returns this unchanged. Otherwise the union is built in HashSets, which the
	 * constructor then copies into sorted sets, so a hint present in both inputs appears once.
	 */
	public Hint merge(Hint other)
	{
		if (other == null)
		{
			return this;
		}
		Set<SQLHint> mergedSQLHintSet = new HashSet<SQLHint>();
		Set<JoinHint> mergedJoinHintSet = new HashSet<JoinHint>();
		Set<AntiJoinHint> mergedAntiJoinHintSet = new HashSet<AntiJoinHint>();
		Map<QueryOption, String> mergedQueryOptions = new HashMap<QueryOption, String>();
		mergedSQLHintSet.addAll(this.getSQLHints());
		mergedJoinHintSet.addAll(this.getBGPJoinHints());
		mergedAntiJoinHintSet.addAll(this.getAntiJoinHints());
		mergedQueryOptions.putAll(this.getQueryOptionsMap());
		mergedSQLHintSet.addAll(other.getSQLHints());
		mergedJoinHintSet.addAll(other.getBGPJoinHints());
		mergedAntiJoinHintSet.addAll(other.getAntiJoinHints());
		// Other's options are applied last, so on a shared key its value wins; for example
		// USE_WITH=true here and USE_WITH=false in other merges to false.
		mergedQueryOptions.putAll(other.getQueryOptionsMap());
		return new Hint(mergedSQLHintSet, mergedJoinHintSet, mergedAntiJoinHintSet, mergedQueryOptions);
	}

	public Set<SQLHint> getSQLHints()
	{
		return sqlHints;
	}

	public Set<JoinHint> getBGPJoinHints()
	{
		return bgpJoinHints;
	}

	public Set<AntiJoinHint> getAntiJoinHints()
	{
		return antiJoinHints;
	}

	public Set<QueryOption> getQueryOptions()
	{
		// Read-only view of the option keys; it follows the map, which itself cannot change.
		return Collections.unmodifiableSet(queryOptions.keySet());
	}

	public Map<QueryOption, String> getQueryOptionsMap()
	{
		return queryOptions;
	}

	/**
	 * Combines the same four collections that equals compares, so equal Hints get equal hash
	 * codes.
	 */
	public int hashCode()
	{
		int prime = 31;
		int result = 17;
		result = result * prime + this.getSQLHints().hashCode();
		result = result * prime + this.getBGPJoinHints().hashCode();
		result = result * prime + this.getAntiJoinHints().hashCode();
		result = result * prime + this.getQueryOptionsMap().hashCode();
		return result;
	}

	public boolean equals(Object other)
	{
		if (other == this)
		{
			return true;
		}
		else if (other instanceof Hint)
		{
			Hint that = (Hint)other;
			return this.getSQLHints().equals(that.getSQLHints()) &&
				this.getBGPJoinHints().equals(that.getBGPJoinHints()) &&
				this.getAntiJoinHints().equals(that.getAntiJoinHints()) &&
				this.getQueryOptionsMap().equals(that.getQueryOptionsMap());
		}
		return false;
	}

	// Inner classes =======================================================================================================================

	public static class SQLHint implements Comparable<SQLHint>
	{
		/**
		 * Argument 1 is the hint name and argument 2 the arguments joined by spaces: a name INDEX
		 * with the single argument t gives "INDEX(t)" under PAREN_FORMAT and "INDEX=t" under
		 * BOOLEAN_FORMAT.
		 */
		private static final String PAREN_FORMAT = "%1$s(%2$s)";
		private static final String BOOLEAN_FORMAT = "%1$s=%2$s";
		/**
		 * With no arguments the second part is an empty string, so the result is just the name.
		 */
		private static final String NO_ARG_FORMAT = "%1$s%2$s";

		private final String name;
		private final List<Arg> arguments;
		private final String format;

		// implementation

		private SQLHint(String name, Collection<? extends Arg> arguments, String format)
		{
			// These checks run only when the JVM has assertions enabled; otherwise a null or blank
			// name is accepted.
			assert name != null : "Hint.SQLHint constructor given null name";
			assert name.trim().length() > 0 : "Hint.SQLHint constructor given empty name";

			this.name = name;
			this.format = format;
			// Arguments keep their given order, which matters for rendering, equals and compareTo;
			// a null collection yields a hint with no arguments.
			List<Arg> argList = new LinkedList<Arg>();
			if (arguments != null)
			{
				for (Arg arg : arguments)
				{
					argList.add(arg);
				}
			}
			this.arguments = Collections.unmodifiableList(argList);
		}

		// factory methods

		public static SQLHint createNoArgHint(String name)
		{
			return new SQLHint(name, new LinkedList<Arg>(), NO_ARG_FORMAT);
		}

		/**
		 * The boolean flag picks the name=value form instead of name(value).
		 */
		public static SQLHint createSingleArgHint(String name, Arg argument, boolean isBooleanHint)
		{
			Collection<Arg> args = new LinkedList<Arg>();
			args.add(argument);
			return new SQLHint(name, args, isBooleanHint ? BOOLEAN_FORMAT : PAREN_FORMAT);
		}

		/**
		 * The collection must not be null, since isEmpty is called on it first; an empty one falls
		 * back to the no-argument format.
		 */
		public static SQLHint createMultiArgHint(String name, Collection<? extends Arg> arguments)
		{
			if (arguments.isEmpty())
			{
				return createNoArgHint(name);
			}
			return new SQLHint(name, arguments, PAREN_FORMAT);
		}

		// accessors

		public String getName()
		{
			return name;
		}

		public List<Arg> getArguments()
		{
			return arguments;
		}

		/**
		 * Builds a new mutable set on each call, so callers may change it freely; two variable
		 * arguments that differ only in letter case collapse into one entry.
		 */
		public Set<Arg> getVariables()
		{
			Set<Arg> varSet = new HashSet<Arg>();
			for (Arg arg : this.arguments)
			{
				if (arg.isVariable())
				{
					varSet.add(arg);
				}
			}
			return varSet;
		}

		// generation

		/**
		 * Generates a hint string suitable for a SQL query
		 */
		public String toSQLString()
		{
			return toSQLString(null);
		}

		/**
		 * @param varbToSQLElt A map of hint variable arguments to
		 *                     expected column names in a SQL query (String).
		 *                     If null, then variables in hint are just output verbatim.
		 * @return A hint string suitable for a SQL query.
		 */
		public String toSQLString(Map<Arg, String> varbToSQLElt)
		{
			// Arguments are separated by single spaces. Only a variable argument present in the
			// map is replaced; a static argument is always written as its value, even if the map
			// has an entry for it. Map lookup uses Arg.equals, so it ignores letter case. Example:
			// name LEADING, variable ?x mapped to T1, static T2 gives "LEADING(T1 T2)".
			StringBuilder argSB = new StringBuilder();
			if (!this.arguments.isEmpty())
			{
				for (Arg arg : this.arguments)
				{
					String sqlRep = null;
					if (null != varbToSQLElt && varbToSQLElt.containsKey(arg))
					{
						sqlRep = varbToSQLElt.get(arg);
					}
					if (argSB.length() > 0)
					{
						argSB.append(" ");
					}
					if (arg.isVariable() && null != sqlRep)
					{
						argSB.append(sqlRep);
					}
					else
					{
						argSB.append(arg.getValue());
					}
				}
			}
			return String.format(format, this.name, argSB.toString());
		}

		public String toString()
		{
			// An empty map never matches, so variables come out verbatim, the same text as
			// toSQLString(null).
			return this.toSQLString(new HashMap<Arg, String>());
		}

		public int hashCode()
		{
			int prime = 31;
			int result = 17;
			// Upper-casing the name matches the case-insensitive comparison in equals, so hints
			// that differ only in case hash alike.
			result = result * prime + this.getName().toUpperCase().hashCode();
			result = result * 17 + this.getArguments().hashCode();
			return result;
		}

		public boolean equals(Object other)
		{
			if (this == other)
			{
				return true;
			}
			else if (other instanceof SQLHint)
			{
				SQLHint that = (SQLHint) other;
				return this.getName().equalsIgnoreCase(that.getName()) && this.getArguments().equals(that.getArguments());
			}
			return false;
		}

		/**
		 * Orders by name, case-sensitively, then by argument count with fewer first, then by the
		 * first differing argument; for example A(x) sorts before A(x y). This is the order in
		 * which the Hint constructor keeps its SQL hints.
		 */
		public int compareTo(SQLHint that)
		{
			if (!that.getName().equals(this.getName()))
			{
				return this.getName().compareTo(that.getName());
			}
			if (that.getArguments().size() != this.getArguments().size())
			{
				return this.getArguments().size() - that.getArguments().size();
			}
			for (int i = 0; i < that.getArguments().size(); i++)
			{
				Arg thisArg = this.getArguments().get(i);
				Arg thatArg = that.getArguments().get(i);
				if (thisArg.compareTo(thatArg) != 0)
				{
					return thisArg.compareTo(thatArg);
				}
			}
			return 0;
		}

		// a single argument of a SQL hint, either static or variable
		public static class Arg implements Comparable<Arg>
		{
			/**
			 * True when the value is a placeholder that toSQLString may replace with a column
			 * name; false when it is written literally.
			 */
			private final boolean variable;
			private final String value;

			private Arg(String value, boolean variable)
			{
				// Like the SQLHint checks, these take effect only with assertions enabled.
				assert value != null : "Hint.SQLHint.Arg constructor given null value";
				assert value.trim().length() > 0 : "Hint.SQLHint.Arg constructor given empty value";
				this.variable = variable;
				this.value = value;
			}

			public static Arg createStaticArgument(String value)
			{
				return new Arg(value, false);
			}

			public static Arg createVariableArgument(String value)
			{
				return new Arg(value, true);
			}

			public String getValue()
			{
				return value;
			}

			public boolean isVariable()
			{
				return variable;
			}

			public boolean isStatic()
			{
				return !variable;
			}

			public int hashCode()
			{
				int prime = 31;
				int result = 17;
				// Upper-cased to agree with equalsIgnoreCase in equals; the flag adds 0 for a
				// variable argument and 1 for a static one.
				result = result * prime + this.getValue().toUpperCase().hashCode();
				result = result * prime + (isVariable() ? 0 : 1);
				return result;
			}

			public boolean equals(Object other)
			{
				if (this == other)
				{
					return true;
				}
				else if (other instanceof Arg)
				{
					Arg that = (Arg) other;
					return this.isVariable() == that.isVariable() && this.getValue().equalsIgnoreCase(that.getValue());
				}
				return false;
			}

			public String toString()
			{
				return this.getValue();
			}

			/**
			 * All variable arguments sort before all static ones; within the same kind the values
			 * compare case-sensitively.
			 */
			public int compareTo(Arg that)
			{
				if (this.isVariable() && !that.isVariable())
				{
					return -1;
				}
				else if (!this.isVariable() && that.isVariable())
				{
					return 1;
				}
				return this.getValue().compareTo(that.getValue());
			}
		} // end of class Hint.SQLHint.Arg
	} // end of class Hint.SQLHint



	//// HINT TYPE ENUMERATIONS //////////////////////////////////////////////////
	
	/**
	 * Types of join hints.
	 */
	public static enum JoinHint
	{
		// hint name              hint type
		USE_NL("USE_NL",          Type.PAIR),
		/**
		 * Type decides which tables the rendered hint names, as shown in toSQLString.
		 */
		USE_HASH("USE_HASH",      Type.PAIR),
		SWAP_JOIN_INPUTS("SWAP_JOIN_INPUTS", Type.RIGHT_ONLY),
		NO_MERGE("NO_MERGE",      Type.INDIVIDUAL);

		private final String name;
		private final Type type;

		JoinHint(String name, Type type)
		{
			assert name != null : "JoinHint given null name";
			assert name.trim().length() > 0 : "JoinHint given no (empty) name";
			assert type != null : "JoinHint given null type";

			// Names are stored upper-case, and that form is what getName, toString and the SQL
			// output return.
			this.name = name.toUpperCase();
			this.type = type;
		}

		public String getName()
		{
			return name;
		}

		private Type getType()
		{
			return type;
		}

		/**
		 * With tables T1 and T2, USE_NL gives "USE_NL(T1 T2)", SWAP_JOIN_INPUTS gives
		 * "SWAP_JOIN_INPUTS(T2)" and NO_MERGE gives "NO_MERGE(T1) NO_MERGE(T2)".
		 */
		public String toSQLString(String firstTable, String secondTable)
		{
			return type.format(this.name, firstTable, secondTable);
		}

		public String toString()
		{
			return this.name;
		}

		/**
		 * In each pattern %1$s is the hint name, %2$s the left table and %3$s the right table;
		 * String.format ignores any argument a pattern does not use, which is how LEFT_ONLY and
		 * RIGHT_ONLY drop a table.
		 */
		private enum Type
		{
			// hint applied to each table separately
			INDIVIDUAL("%1$s(%2$s) %1$s(%3$s)"),
			PAIR("%1$s(%2$s %3$s)"),
			LEFT_ONLY("%1$s(%2$s)"),
			RIGHT_ONLY("%1$s(%3$s)");

			private String format;

			Type(String pattern)
			{
				this.format = pattern;
			}

			public String format(String hintName, String leftTable, String rightTable)
			{
				return String.format(this.format, hintName, leftTable, rightTable);
			}
		}
	}

	/**
	 * Types of anti-join hints.
	 */
	public static enum AntiJoinHint
	{
		/**
		 * These render as the bare name with no table arguments.
		 */
		HASH_AJ("HASH_AJ"),
		NL_AJ("NL_AJ"),
		MERGE_AJ("MERGE_AJ"),
		NO_UNNEST("NO_UNNEST"),
		UNNEST("UNNEST");

		private final String name;

		AntiJoinHint(String name)
		{
			assert name != null : "AntiJoinHint given null name";
			assert name.trim().length() > 0 : "AntiJoinHint given no (empty) name";

			this.name = name.toUpperCase();
		}

		public String getName()
		{
			return name;
		}

		public String toSQLString()
		{
			return this.name;
		}

		public String toString()
		{
			return this.name;
		}
	}

	/**
	 * Query options.
	 */
	public static enum QueryOption
	{
		// option name
		USE_EXACT_VALS("GET_EXACT_VALUES"), // if true, use the declared datatype or language of the string when retrieving object elements
        NO_OPT_TRANS_FOR_LEADING("NO_OPT_TRANSITIVITY"), // don't use leading optimization in query
        USE_WITH("USE_WITH"), // if value is set to true then WITH syntax is used wherever possible instead of subquery
        BGP_PUSH_DOWN("PULL_PARENT_BGP"), // Push parent BGP into the subselect after the results has been generated only when the number of BGP triples equals to or less the option value
        ALL_LOCAL_VALUE_HASH("ALL_LOCAL_VALUE_HASH"),
        ALL_LOCAL_VALUE_NL("ALL_LOCAL_VALUE_NL"),
        ALL_NONLOCAL_VALUE_HASH("ALL_NONLOCAL_VALUE_HASH"),
        ALL_NONLOCAL_VALUE_NL("ALL_NONLOCAL_VALUE_NL"),
        ALL_NONLOCAL_VALUE_NO_MERGE("ALL_NONLOCAL_VALUE_NO_MERGE"),
        ALL_LINK_HASH("ALL_LINK_HASH"),
        ALL_LINK_NL("ALL_LINK_NL"),
        ALL_MVP_HASH("ALL_MVP_HASH"),
        ALL_MVP_NL("ALL_MVP_NL"),
        ALL_SPM_HASH("ALL_SPM_HASH"),
        ALL_SPM_NL("ALL_SPM_NL"),
        ALL_SVP_HASH("ALL_SVP_HASH"),
        ALL_SVP_NL("ALL_SVP_NL"),
        ALL_PCN_HASH("ALL_PCN_HASH"),
        ALL_PCN_NL("ALL_PCN_NL"),
        LEX_JOIN("LEX_JOIN"),
        NO_LINK_INDEX("ALL_LINK_NO_INDEX"),
        NO_VALUE_INDEX("ALL_LOCAL_VALUE_NO_INDEX"),
        NO_NL_VALUE_INDEX("ALL_NONLOCAL_VALUE_NO_INDEX"),
        NO_SPM_INDEX("ALL_SPM_NO_INDEX"),
        NO_MVP_INDEX("ALL_MVP_NO_INDEX"),
        NO_SVP_INDEX("ALL_SVP_NO_INDEX"),
        NO_PCN_INDEX("ALL_PCN_NO_INDEX"),
        USE_PP_HASH("USE_PP_HASH"),
        USE_PP_NL("USE_PP_NL"),
        DISABLE_PP_SJ("DISABLE_PP_SJ"),
        DISABLE_PP_SJ_DIST("DISABLE_PP_DIST_SJ"),
        DEF_NON_NULL("NON_NULL"),
        USE_PP_RW("USE_PP_RW"), //use parallel query in SPARQL definition query
        RW_PP_DISTINCT("RW_PP_DISTINCT"), //apply DISTINCT clause for parallel query
        USE_PP_BFS("USE_PP_BFS"), //use breadth first search for path queries
        USE_PP_DFS("USE_PP_DFS"), //use depth first search for path queries
        MAX_PP_DEPTH("MAX_PP_DEPTH"), //set the maximum depth for the query
        ;

        /**
         * The option's external name, which can differ from the constant name: USE_EXACT_VALS
         * renders as GET_EXACT_VALUES and NO_LINK_INDEX as ALL_LINK_NO_INDEX.
         */
        String name;

        QueryOption(String name)
        {
        	this.name = name;
        }

        public String getName()
        {
        	return name;
        }

		/**
		 * Returns the external option name rather than the constant name, so string concatenation
		 * yields the option string.
		 */
		public String toString()
		{
			return this.name;
		}
	}

}
