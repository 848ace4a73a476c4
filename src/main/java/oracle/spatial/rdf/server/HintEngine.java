/*
 * Turns a free-text user hint into a tree of tokens, lets every configured provider build a Hint
 * from those tokens, and merges the results in provider order. generateHint drives the steps in a
 * fixed sequence: parseText, the providers, optimizeNoResults, warnings for tokens claimed by more
 * than one provider, and optionally a ParseException for tokens no provider recognised. The parser
 * is a hand-written scanner over a StringCharacterIterator that recurses into parenthesised and
 * braced arguments. A static SessionContext holds a logging flag shared by every caller in the
 * JVM.
 */
package oracle.spatial.rdf.server;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.spatial.rdf.server.Hint.SQLHint;
import oracle.spatial.rdf.server.HintProvider.HintToken;
import oracle.spatial.rdf.server.parser.sparql.ParseException;

public class HintEngine
{
  /**
   * Positional arguments are the offending character, the iterator index and the reason, e.g. '#',
   * 4 and a reason give "Illegal character '#' found in column 4, " followed by that reason.
   */
  private static final String PARSE_ERR_FORMAT = 
      "Illegal character '%1$c' found in column %2$d, %3$s";

  /**
   * Both join-order hint names are matched with equalsIgnoreCase, so "leading" and "Ordered" count
   * too.
   */
  private static final String LEADING_HINT = "LEADING";
  private static final String ORDERED_HINT = "ORDERED";

  /**
   * Providers are consulted and merged in this listed order for the shared default engine.
   */
  private static final HintEngine DEFAULT_INSTANCE =
      new HintEngine(
          SimpleStatsHintProvider.getInstance(),
          BGPJoinHintProvider.getInstance(),
          QueryOptionHintProvider.getInstance(),
          GeneralSQLHintProvider.getInstance(),
          AntiJoinHintProvider.getInstance());

  /**
   * Static and mutable, so one context is seen by every engine and thread until setSessionContext
   * replaces it.
   */
  private static SessionContext sessionContext = new SessionContext();
  public static final class SessionContext
  {
    private boolean logStats = false;

    public boolean isLogStats() { return logStats; }
    public void setLogStats(boolean logStats) { this.logStats = logStats; }
  }

  /**
   * Array order decides the order in which provider hints are merged and in which tokens are
   * checked for duplicates and ignored status.
   */
  private HintProvider[] providers;

  public HintEngine(HintProvider... providers)
  {
    this.providers = providers;
  }

  public static HintEngine getDefaultInstance()
  {
    return DEFAULT_INSTANCE;
  }
  
  public static SessionContext getSessionContext()
  {
    return sessionContext;
  }
  /**
   * Package-private replacement of the shared context; null is rejected so getSessionContext never
   * returns null.
   */
  static void setSessionContext(SessionContext context)
  {
    if (context == null)
    {
      throw new IllegalArgumentException("Session context can not be null");
    }
    sessionContext = context;
  }
  
  public Hint generateHint(SPARQLBGP bgp,
                           SQLGenContext context,
                           String userHint,
                           boolean ignoreUnrecognizedHints)
      throws ParseException
  {
    Hint rv = Hint.EMPTY_HINT;
    // A null hint string yields EMPTY_HINT without parsing or consulting providers, and skips the
    // optimisation and validation steps below.
    if (userHint == null)
    {
      return rv;
    }
    List<HintToken> tokens = parseText(userHint);
    // Every provider receives the complete token list, not just the tokens left over by earlier
    // providers.
    for (HintProvider provider : this.providers)
    {
      Hint tmp = provider.generateHint(bgp, context, tokens);
      rv = rv.merge(tmp);
    }
    rv = optimizeNoResults(rv, bgp, context);
    List<HintToken> badTokens = checkForMultipleProcessing(this.providers,
                                                            tokens);
    // Tokens claimed twice only produce a warning on standard error; they do not fail the call.
    for (HintToken badToken : badTokens)
    {
      String msg = String.format("user hint '%s' parsed more than once",
                                 badToken);
      System.err.printf("[%5s] %7s: %s\n", "stats", "warning", msg);
    }
    if (!ignoreUnrecognizedHints)
    {
      List<HintToken> ignoredTokens = checkForIgnoredTokens(this.providers,
                                                             tokens);
      if (!ignoredTokens.isEmpty())
      {
        // Only the first entry of the list of tokens ignored by every provider is reported.
        String msg = String.format("unrecognized user hint, '%s'",
                                   ignoredTokens.get(0));
        throw new ParseException(msg);
      }
    }
    checkForConflicts(rv);
    
    return rv;
  }

  /**
   * When any triple of the pattern has a subject, predicate or object whose exists() is false, and
   * that triple would be joined first, the join-order hints are dropped and NO_USE_HASH and
   * NO_USE_MERGE are added. For example, with triples 0 to 2, triple 1 missing and no order hint,
   * the first index is 1, so the hint is rewritten. With LEADING(t0) it is 0, which is not
   * missing, so the hint is returned unchanged.
   */
  private static Hint optimizeNoResults(Hint hint,
                                        SPARQLBGP bgp,
                                        SQLGenContext context)
  {
    BasicGraphPattern b = new BasicGraphPattern();
    b.addAll(bgp.getTriplesBlocks(), context);
    Set<Integer> noSQLTripleIndices = new TreeSet<Integer>();
    int index = 0;
    for (TriplesBlock tb : b.getTriplesList())
    {
      if (!tb.getSubject().exists()  || !tb.getPredicate().exists() ||
                 !tb.getObject().exists())
      {
        noSQLTripleIndices.add(index);
      }
      index++;
    }
    if (noSQLTripleIndices.isEmpty()) return hint;
    
    // Computed before the early return below, but only used once the hint is rewritten, so order
    // hints survive whenever the first triple exists.
    Set<SQLHint> sqlHints = removeAllJoinOrderHints(hint.getSQLHints());
    SQLHint orderHint = getJoinOrderHint(hint.getSQLHints());
    int firstTripleBGPIndex;
    if (orderHint != null)
    {
      firstTripleBGPIndex = getFirstJoinTripleIndex(orderHint, b);
    }
    else
    {
      // TreeSet iterates in ascending order, so this picks the lowest missing triple index.
      firstTripleBGPIndex = noSQLTripleIndices.iterator().next();
    }
    // A result of -1 from getFirstJoinTripleIndex never matches an index, so an unreadable LEADING
    // argument leaves the hint unchanged.
    if (!noSQLTripleIndices.contains(firstTripleBGPIndex)) return hint;
    String tripleName = String.format("t%d", Integer.valueOf(firstTripleBGPIndex));
    SQLHint.Arg.createStaticArgument(tripleName);
    sqlHints.add(SQLHint.createNoArgHint("NO_USE_HASH"));
    sqlHints.add(SQLHint.createNoArgHint("NO_USE_MERGE"));
    Hint hint2 = new Hint(sqlHints,
                          hint.getBGPJoinHints(),
                          hint.getAntiJoinHints(),
                          hint.getQueryOptionsMap());
    return hint2;
  }

  /**
   * ORDERED wins as soon as it is met. Otherwise all LEADING hints must carry equal, non-empty
   * argument lists, and one of them is returned. Any disagreement, or no candidates, gives null.
   */
  private static SQLHint getJoinOrderHint(Set<SQLHint> sqlHints)
  {
    Set<SQLHint> leadingHints = new HashSet<SQLHint>();
    for (SQLHint hint : sqlHints)
    {
      String name = hint.getName();
      if (name.equalsIgnoreCase(ORDERED_HINT))
      {
        return hint;
      }
      else if (name.equalsIgnoreCase(LEADING_HINT))
      {
        leadingHints.add(hint);
      }
    }
    if (leadingHints.isEmpty()) return null;
    Iterator<SQLHint> it = leadingHints.iterator();
    List<SQLHint.Arg> args = it.next().getArguments();
    while (it.hasNext())
    {
      SQLHint a = it.next();
      if (!args.equals(a.getArguments()))
      {
        return null;
      }
    }
    // Rejecting an empty list here guarantees getFirstJoinTripleIndex can read a first argument.
    if (args.isEmpty()) return null;
    
    return leadingHints.iterator().next();
  }
  
  private static Set<SQLHint> removeAllJoinOrderHints(Set<SQLHint> hints)
  {
    Set<SQLHint> rv = new HashSet<SQLHint>();
    for (SQLHint hint : hints)
    {
      String name = hint.getName();
      if ((!name.equalsIgnoreCase(LEADING_HINT)) && 
          (!name.equalsIgnoreCase(ORDERED_HINT)))
      {
        rv.add(hint);
      }
    }
    return rv;
  }
  
  /**
   * Maps the order hint to the index of the triple joined first: ORDERED means 0, and LEADING(t3)
   * means 3. Variable or unrecognised arguments give -1.
   */
  private static int getFirstJoinTripleIndex(SQLHint orderHint,
                                             BasicGraphPattern bgp)
  {
    if (orderHint.getName().equalsIgnoreCase(ORDERED_HINT)) return 0;
    SQLHint.Arg firstArg = orderHint.getArguments().iterator().next();
    if (firstArg.isVariable()) return -1;
    if (!firstArg.getValue().matches("[tT]\\d+"))
    {
      String err = "Unable to understand leading hint argument: " +
                    firstArg.getValue() +
                    ". Only an issue if trying to control join order of SPARQL triples";
      System.err.printf("[%5s] %7s: %s\n", "hint", "info", err);
      return -1;
    }
    try
    {
      // substring(1) drops the t/T prefix. Digits too large for an int throw
      // NumberFormatException, which is swallowed and falls through to -1.
      return Integer.parseInt(firstArg.getValue().substring(1));
    }
    catch (Exception e) {}
    return -1;
  }


  /**
   * 
   * @param providers
   * @param tokens
   * @return a List of HintToken that were parsable by more than one HintProvider.
   */
  private static List<HintToken> checkForMultipleProcessing(HintProvider[] providers,
                                                            List<HintToken> tokens)
  {
    // A token lands here when it is met a second time in the combined lists returned by
    // getParsableTokens.
    Set<HintToken> rv = new HashSet<HintToken>();
    Set<HintToken> encountered = new HashSet<HintToken>();
    List<HintToken> temp =
        providers.length < 2 ? new LinkedList<HintToken>() : null;
    for (HintProvider provider : providers)
    {
      List<HintToken> tmp = provider.getParsableTokens(tokens);
      for (HintToken token : tmp)
      {
        if (encountered.contains(token))
        {
          rv.add(token);
        }
        encountered.add(token);
      }
    }
    return HintProvider.setToOrderedList(rv, tokens, false);
  }

  /**
   * 
   * @param providers
   * @param tokens
   * @return a List of HintToken that were ignored (i.e. not found in) by all of the HintProviders
   */
  private static List<HintToken> checkForIgnoredTokens(HintProvider[] providers,
                                                       List<HintToken> tokens)
  {
    // Keeps the intersection: after the first provider seeds the set, each later provider can only
    // shrink it. The result is the tokens that every provider ignored, and it is empty when there
    // are no providers.
    Set<HintToken> rv = new HashSet<HintToken>();
    for (int i = 0; i < providers.length; i++)
    {
      List<HintToken> tmp = providers[i].getIgnoredTokens(tokens);
      if (i == 0)
      {
        rv.addAll(tmp);
      }
      else
      {
        rv.retainAll(tmp);
      }
    }
    return HintProvider.setToOrderedList(rv, tokens, false);
  }
  

  private static void checkForConflicts(Hint rv) throws ParseException
  {
  }
  
  private static String getParsingErrorMsg(char ch, int col, String err)
  {
    return String.format(PARSE_ERR_FORMAT, Character.valueOf(ch), 
                         Integer.valueOf(col), err);
  }

  /**
   * Parse all tokens from text
   * 
   * @param text
   * @return all HintTokens that were parsed
   * @throws ParseException on invalid syntax
   */
  public static List<HintToken> parseText(String text) throws ParseException
  {
    return parseText(null, text);
  }

  /**
   * Letters, digits and underscore are name characters, and so is any other character except
   * whitespace and ( ) = { } ,. CharacterIterator.DONE also counts as one, so every loop over name
   * characters must test for DONE separately.
   */
  private static boolean isNameChar(char ch)
  {
    if (Character.isLetterOrDigit(ch) || ch == '_') return true;
    if (Character.isWhitespace(ch) || ch == '(' || ch == ')' ||
        ch == '=' || ch == '{' || ch == '}' || ch == ',')
    {
      return false;
    }
    return true;
  }

  private static List<HintToken> parseText(HintToken context, String text)
      throws ParseException
  {
    if (text == null)
    //in general, we should accept empty string
    {
      throw new IllegalArgumentException("'text' must be non-null");
    }
    List<HintToken> hints = new LinkedList<HintToken>();
    StringCharacterIterator ci = new StringCharacterIterator(text);
    // An empty string makes first() return DONE, so the loop is skipped and an empty list comes
    // back.
    char ch = ci.first();
    while (ch != CharacterIterator.DONE)
    {
      while ((Character.isWhitespace(ch)) && (ch != CharacterIterator.DONE))
      {
        ch = ci.next();
      }
      if (ch == CharacterIterator.DONE) break;
      if (isNameChar(ch))
      {
        StringBuilder sb = new StringBuilder();
        // Tracks the last character consumed, so the check below can tell whether whitespace
        // separated the name from what follows.
        char lastChar = ch;
        while ((isNameChar(ch)) && (ch != CharacterIterator.DONE))
        {
          sb.append(ch);
          lastChar = ch;
          ch = ci.next();
        }
        while ((Character.isWhitespace(ch)) && (ch != CharacterIterator.DONE))
        {
          lastChar = ch;
          ch = ci.next();
        }
        // step back onto the trailing whitespace unless an argument follows
        if ((Character.isWhitespace(lastChar)) && (ch != '(') &&
            (ch != '='))
        {
          // For "A B", the whitespace loop has already advanced to B. Stepping back onto the space
          // lets the no-argument branch handle it; otherwise B would hit the "expected a space"
          // error.
          ch = ci.previous();
        }
        HintToken token;
        if ((Character.isWhitespace(ch)) || (ch == ',') ||
            (ch == CharacterIterator.DONE))
        {
          token = HintToken.createNoArgToken(context, sb.toString());
          while ((Character.isWhitespace(ch)) && (ch != CharacterIterator.DONE))
          {
            ch = ci.next();
          }
          // A single comma may separate tokens, as in "A, B"; the surrounding whitespace is
          // already skipped.
          if (ch == ',')
          {
            ch = ci.next();
          }
        }
        else if (ch == '(')
        {
          token = HintToken.createToken(context, sb.toString());
        }
        else if (ch == '=')
        {
          ch = ci.next();
          while ((Character.isWhitespace(ch)) && (ch != CharacterIterator.DONE))
          {
            ch = ci.next();
          }
          if (Character.isLetterOrDigit(ch))
          {
            token = HintToken.createEqualsToken(context, sb.toString());
            // Steps back one character because parseSingleArg starts with next(), which then lands
            // on the first argument character.
            ci.previous();
          }
          else if (ch == '{')
          {
            // The iterator is left on '{' here and on '(' in the branch above, because
            // parseDelimiterArg treats the current character as the already-open delimiter.
            token = HintToken.createBracketsToken(context, sb.toString());
          }
          else
          {
            String err = "expected a letter or '{'";
            throw new ParseException(getParsingErrorMsg(ch,
                                                         ci.getIndex(), err));
          }
        }
        else
        {
          String err = "expected a space, '(', or '='";
          throw new ParseException(getParsingErrorMsg(ch,
                                                       ci.getIndex(), err));
        }
        hints.add(token);
        switch (token.getType())
        {
          case NO_ARG: 
            // No-argument tokens have already consumed trailing whitespace and a comma, so the
            // loop restarts directly.
            continue;
          case PARENS: 
            ch = parseDelimiterArg(ci, token, '(', ')');
            break;
          case EQUALS: 
            ch = parseSingleArg(ci, token);
            break;
          case EQUALS_BRACKETS: 
            ch = parseDelimiterArg(ci, token, '{', '}');
            break;
          default: 
          {
            String err = "expected a space, '(', or '='";
            throw new ParseException(getParsingErrorMsg(ch,
                                                         ci.getIndex(), err));
          }
        }
        while ((Character.isWhitespace(ch)) && (ch != CharacterIterator.DONE))
        {
          ch = ci.next();
        }
        if (ch == ',')
        {
          ch = ci.next();
        }
      }
      else
      {
        String err = "expected a space or valid hint name/argument character";
        throw new ParseException(getParsingErrorMsg(ch,
                                                     ci.getIndex(), err));
      }
    }
    return hints;
  }
  
  /**
   * Reads one name-like argument after '=', e.g. "5" in "x = 5", and returns the first character
   * after it for the caller to continue scanning.
   */
  private static char parseSingleArg(StringCharacterIterator ci,
                                     HintToken parent) throws ParseException
  {
    char ch = ci.next();
    if (!Character.isLetterOrDigit(ch))
    {
      String err = "expected a letter";
      throw new ParseException(getParsingErrorMsg(ch,
                                                   ci.getIndex(), err));
    }
    StringBuilder sb = new StringBuilder();
    while ((isNameChar(ch)) && (ch != CharacterIterator.DONE))
    {
      sb.append(ch);
      ch = ci.next();
    }
    HintToken.createNoArgToken(parent, sb.toString());
    return ch;
  }
  
  /**
   * Depth starts at 1 for the opening delimiter already passed, so nested pairs are kept. For
   * "f(a(b))" the collected text is "a(b)". The returned character is the one after the matching
   * close.
   */
  private static char parseDelimiterArg(StringCharacterIterator ci,
                                        HintToken parent, char start, char end)
      throws ParseException
  {
    StringBuilder sb = new StringBuilder();
    int state = 1;
    char ch = ci.next();
    while (ch != CharacterIterator.DONE)
    //note that start is generally non-zero, so comparison to DONE should be acceptable
       {
      if (ch == end) state--;
      if (ch == start) state++;
      if (state < 0)
      {
        String err = "unmatched '" + end + "'";
        throw new ParseException(getParsingErrorMsg(ch,
                                                     ci.getIndex(), err));
      }
      if (state == 0)
      {
        ch = ci.next();
        break;
      }
      sb.append(ch);
        ch = ci.next();
    }
    // Reaching the end of text with depth still above 0 means the close delimiter was never found;
    // the message shows the text gathered so far.
    if (state != 0)
    {
      String err = "Unmatched '" + start + "' for hint '" +
                    parent.getValue() + "'. Found: '" + sb.toString() + "'";
      throw new ParseException(err);
    }
    // Inner text is parsed recursively with the parent token as context. Column numbers in its
    // errors are therefore relative to this inner text, not to the whole hint.
    parseText(parent, sb.toString());
    return ch;
  }
}
