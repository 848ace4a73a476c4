/*
 * Recognizes SQL optimizer hint names from a fixed list and turns each parsed hint token into an
 * SQL hint on the context's hint builder. Each name is registered in an unmodifiable token table
 * in two forms: a no-argument form created by createNoArgToken and an argument-taking form created
 * by createToken. The base provider hands each matched token back to parseToken together with its
 * form. Arguments written as ?name become variable arguments and anything else is kept as static
 * text. One shared instance is built at class load and returned by getInstance.
 */
package oracle.spatial.rdf.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.rdf.server.parser.sparql.ParseException;

public class GeneralSQLHintProvider extends HintProvider {

    /**
     * Matches a whole argument of the form ?name, with group 1 holding the name without the
     * question mark, so "?s" yields "s" while "?" alone or "? s" does not match and stays static.
     */
    static final Pattern VARIABLE_PATTERN = Pattern.compile("\\?(\\S+)");


    private static enum Type {NO_ARG, MULTI_ARG}

    private static final String[] SUPPORTED_HINTS = new String[]{
            "ALL_ROWS",
            "EXACT_VIA_FUNCTION",
            "FIRST_ROWS",
            "FULL",
            "GET_CANON_VALUE",
            "INDEX",
            "INDEX_ASC",
            "INDEX_COMBINE",
            "INDEX_DESC",
            "INDEX_FFS",
            "INDEX_JOIN",
            "INDEX_SS",
            "INDEX_SS_ASC",
            "INDEX_SS_DESC",
            "INMEMORY",
            "INMEMORY_PRUNING",
            "LEADING",
            "MATERIALIZE",
            "MERGE",
            "MONITOR",
            "NO_INDEX",
            "NO_INDEX_FFS",
            "NO_INDEX_SS",
            "NO_INMEMORY",
            "NO_INMEMORY_PRUNING",
            "NO_MERGE",
            "NO_PARALLEL",
            "NO_PARALLEL_INDEX",
            "NO_PX_JOIN_FILTER",
            "NO_QUERY_TRANSFORMATION",
            "NO_REWRITE",
            "NO_SWAP_JOIN_INPUTS",
            "NO_USE_HASH",
            "NO_USE_MERGE",
            "NO_USE_NL",
            "ORDERED",
            "PARALLEL",
            "PARALLEL_INDEX",
            "PX_JOIN_FILTER",
            "RESULT_CACHE",
            "SWAP_JOIN_INPUTS",
            "USE_HASH",
            "USE_MERGE",
            "USE_NL",
            "USE_NL_WITH_INDEX",
    };

    private static final Map<HintToken, Enum> TOKENS;
    static {
        // Each supported name gets a no-argument token tagged NO_ARG and an argument-taking token
        // tagged MULTI_ARG, so parseToken can tell the two forms apart from the tag alone.
        final Map<HintToken, Enum> map = new HashMap<HintToken, Enum>();
        for (String token : SUPPORTED_HINTS) {
            map.put(HintToken.createNoArgToken(token), Type.NO_ARG);
            map.put(HintToken.createToken(token), Type.MULTI_ARG);
        }
        TOKENS = Collections.unmodifiableMap(map);
    }

    private static final GeneralSQLHintProvider instance;
    static {
        instance = new GeneralSQLHintProvider();
    }

    private GeneralSQLHintProvider() {
    }

    public static GeneralSQLHintProvider getInstance(){
        return instance;
    }

    @Override
    protected Map<HintToken, Enum> getParsableTokens() {
        return TOKENS;
    }

    @Override
    protected void parseToken(HintContext ctx, HintToken token, Enum type) throws ParseException {
        // The tag from the token table is mapped onto this class's Type by name, so an enum
        // constant whose name is neither NO_ARG nor MULTI_ARG makes valueOf throw
        // IllegalArgumentException.
        final Type tok = Type.valueOf(type.name());
        assert tok != null :
                "Invalid type, '"+type+"' for token '"+token.getValue()+"'";

        final String match = token.getValue();
        final List<HintToken> children = token.getChildren();
        final HintBuilder builder = ctx.getHintBuilder();

        // Arguments are built from the token's children in order even for the no-argument form,
        // where the list is then not used.
        final List<Hint.SQLHint.Arg> args = new LinkedList<Hint.SQLHint.Arg>();
        for(HintToken child : children){
            final String arg = child.getValue();
            final Matcher matchVar = VARIABLE_PATTERN.matcher(arg);
            if(matchVar.matches()){
                args.add(Hint.SQLHint.Arg.createVariableArgument(matchVar.group(1)));
            } else {
                args.add(Hint.SQLHint.Arg.createStaticArgument(arg));
            }
        }

        switch(tok){
            case NO_ARG:
                builder.addSQLHint(Hint.SQLHint.createNoArgHint(match));
                break;
            case MULTI_ARG:
                builder.addSQLHint(Hint.SQLHint.createMultiArgHint(match, args));
                break;
        }
    }
}
