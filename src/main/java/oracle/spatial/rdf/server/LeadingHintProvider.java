package oracle.spatial.rdf.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.spatial.rdf.server.parser.sparql.ParseException;

/**
 * This is a singleton class.
 * 
 *
 */
public class LeadingHintProvider extends HintProvider {

  /**
   * Types of hints supported. In this case just a single default one.
   * 
   *
   */
  private static enum Type { DEFAULT }

  /**
   * The single token to use for leading hints.
   */
  private static final HintToken LEADING_TOKEN = 
      HintToken.createToken("LEADING");
  
  /**
   * Token types and their corresponding enums.
   */
  private static final Map<HintToken, Enum> TOKENS;
  
  /**
   * static initialization of token map
   */
  static {
    Map<HintToken, Enum> tokens = new HashMap<HintToken, Enum>();
    tokens.put(LEADING_TOKEN, Type.DEFAULT);
    TOKENS = Collections.unmodifiableMap(tokens);
  }
  
  private static final LeadingHintProvider instance =
      new LeadingHintProvider();
  
  /**
   * Private constructor for singleton class.
   */
  private LeadingHintProvider() {}
  
  /**
   * Return the one-and-only instance of the leading hint provider.
   * 
   * @return The single leading hint provider
   */
  public static LeadingHintProvider getInstance() {
    return instance;
  }
  
  @Override
  protected Map<HintToken, Enum> 
  getParsableTokens()
  {
    return TOKENS;
  }

  @Override
  protected void
  parseToken(HintContext context, HintToken token, Enum type)
    throws ParseException
  {
    String value = token.getValue();
    List<HintToken> children = token.getChildren();
    HintBuilder hintBuilder = context.getHintBuilder();
    
    // A LEADING token with no arguments is dropped silently rather than raising a parse error.
    if (children.isEmpty()) {
      //  no arguments, so no hint is added.
      return;
    }
    else {
      //  a single multi-argument hint is what we want.
      List<Hint.SQLHint.Arg> hintChildren = new LinkedList<Hint.SQLHint.Arg>();
      for (HintToken child : children) {
        // Every child value is passed on unchanged as a static argument, in token order.
        hintChildren.add(Hint.SQLHint.Arg.createStaticArgument(child.getValue()));
      }
      hintBuilder.addSQLHint(Hint.SQLHint.createMultiArgHint(value, hintChildren));
    }
  }
}
