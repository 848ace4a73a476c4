package oracle.spatial.rdf.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.spatial.rdf.server.parser.sparql.ParseException;

/**
 * A hint provider for the ANTI_JOIN hint.
 */
public class AntiJoinHintProvider extends HintProvider {
    
    /**
     * A hint token for the ANTI_JOIN hint.
     */
    static final HintToken ANTI_JOIN_TOKEN = HintToken.createToken("ANTI_JOIN");
    
    /** Map of allowable tokens to corresponding type */
    private static final Map<HintToken, Enum> TOKENS;
    
    static {
        // Built once at class load, then wrapped unmodifiable so the shared singleton's token
        // table cannot change.
        final HashMap<HintToken, Enum> tokens = new HashMap<HintToken, Enum>();
        
        for (final Hint.AntiJoinHint t : Hint.AntiJoinHint.values()) {
            // One no-argument token per AntiJoinHint value, each under the ANTI_JOIN prefix and
            // keyed by the value's name.
            tokens.put(HintToken.createNoArgToken(ANTI_JOIN_TOKEN, t.getName()), t);
        }
        
        TOKENS = Collections.unmodifiableMap(tokens);
    }
    
    
    /** Singleton */
    private static final AntiJoinHintProvider instance = new AntiJoinHintProvider();
    
    /**
     * Privatize default constructor to enforce singleton semantics.
     */
    private AntiJoinHintProvider() {
        super();
    }
    
    
    /**
     * Gets the singleton instance of this class.
     * 
     * @return the singleton instance of this class
     */
    public static AntiJoinHintProvider getInstance() {
        return instance;
    }

    @Override
    protected Map<HintToken, Enum> getParsableTokens() {
        return TOKENS;
    }

    @Override
    protected void parseToken(HintContext context, HintToken token, Enum type) 
           throws ParseException {
        assert (token != null) : "Received null token";
        
        assert (type != null) : "Received null type for the ANTI_JOIN hint "
                + "'" + token.getValue() + "'";

        final HintBuilder hb = context.getHintBuilder();

        // Maps the type back by its enum name; valueOf throws on an unknown name instead of
        // returning null, so the assert below never fails.
        final Hint.AntiJoinHint ajhint = Hint.AntiJoinHint.valueOf(type.name());
        assert (ajhint != null) : "Received invalid type, '" + type + "', for "
                + "the ANTI_JOIN hint '" + token.getValue() + "'";
        // Only type is used to pick the hint; the token is used only in assertion messages.
        hb.addAntiJoinHint(ajhint);
    }

}
