/*
 * Recognizes BGP_JOIN hint tokens and records them on the hint builder of the current parse
 * context. The static table has one no-argument token for each Hint.JoinHint constant, plus
 * BGP_PUSH_DOWN, which is a Hint.QueryOption. parseToken uses the enum's declaring class to send
 * query options to addQueryOption and join hints to addBGPJoinHint. A single shared instance is
 * exposed through getInstance.
 */
package oracle.spatial.rdf.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.spatial.rdf.server.parser.sparql.ParseException;

/**
 * A hint provider for determining join technique for a BGP.
 */
public class BGPJoinHintProvider extends HintProvider {

    /**
     * A hint token for the BGP_JOIN hint.
     */
    static final HintToken BGP_JOIN_TOKEN = HintToken.createToken("BGP_JOIN");
    
    /** Map of allowable tokens to corresponding type */
    private static final Map<HintToken, Enum> TOKENS;
    
    static {
        final HashMap<HintToken, Enum> tokens = new HashMap<HintToken, Enum>();
        
        for (final Hint.JoinHint h : Hint.JoinHint.values()) {
            tokens.put(HintToken.createNoArgToken(BGP_JOIN_TOKEN, h.getName()), h);
        }
        // BGP_PUSH_DOWN shares the BGP_JOIN prefix but maps to a query option, which is why
        // parseToken has to branch on the enum type.
        tokens.put(HintToken.createNoArgToken(BGP_JOIN_TOKEN, Hint.QueryOption.BGP_PUSH_DOWN.getName()), Hint.QueryOption.BGP_PUSH_DOWN);
        
        // The table is read-only because the single provider instance serves every parse.
        TOKENS = Collections.unmodifiableMap(tokens);
    }
    
    
    /** Singleton */
    private static final BGPJoinHintProvider instance = new BGPJoinHintProvider();
    
    /**
     * Privatize default constructor to enforce singleton semantics.
     */
    private BGPJoinHintProvider() {
        super();
    }
    
    
    /**
     * Gets the singleton instance of this class.
     * 
     * @return the singleton instance of this class
     */
    public static BGPJoinHintProvider getInstance() {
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
        
        assert (type != null) : "Received null type for the BGP_JOIN hint "
                + "'" + token.getValue() + "'";

        final HintBuilder hb = context.getHintBuilder();
        
        // getDeclaringClass is used instead of getClass so that constants with their own bodies
        // still match their enum type.
        if (type.getDeclaringClass() == Hint.QueryOption.class) {
	  final Hint.QueryOption qopt = Hint.QueryOption.valueOf(type.name());
	  assert (qopt != null) : "Received invalid type, '" + type + "', for "
	    + "the BGP_JOIN hint '" + token.getValue() + "'";
	  // Return early so that a query option is never also looked up as a JoinHint.
	  hb.addQueryOption(qopt);
	  return;
        }

        final Hint.JoinHint jhint = Hint.JoinHint.valueOf(type.name());
        assert (jhint != null) : "Received invalid type, '" + type + "', for "
                + "the BGP_JOIN hint '" + token.getValue() + "'";
	// A swap request also records USE_HASH, added before SWAP_JOIN_INPUTS itself.
	if (jhint == Hint.JoinHint.SWAP_JOIN_INPUTS) {
	  hb.addBGPJoinHint(Hint.JoinHint.USE_HASH);
	}
        hb.addBGPJoinHint(jhint);
    }

}
