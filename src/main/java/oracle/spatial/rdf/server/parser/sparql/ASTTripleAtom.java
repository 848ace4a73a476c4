/*
 * Models one term of a triple pattern, such as a variable, IRI, literal, bind variable, blank node
 * or system-context call. Its kind is held in type and its text in name, and a literal may also
 * carry a language tag and a datatype. A bit mask of flags marks extra roles, and
 * networkStorageForm chooses whether literal text is escaped on output. processSystemTypes checks
 * literals that carry a special datatype and turns them into system-context atoms. printSPARQLText
 * and printSPARQLTextForUpd both serialize the atom through serializeRDFTerm, and equals and
 * hashCode compare the kind and name, plus the datatype and language where the kind carries them.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.rdf.server.QueryUtils;

public class ASTTripleAtom extends SimpleNode
{
  

  /**
   * Holds one of the ATOM_TYPE_ values below; both constructors start it at ATOM_TYPE_VAR.
   */
  public int type;  
  public static final int             ATOM_TYPE_VAR                 = 0;
  public static final int             ATOM_TYPE_URI                 = 1;
  public static final int             ATOM_TYPE_LITERAL_NUMERIC     = 2;
  public static final int             ATOM_TYPE_LITERAL_TEXT_PLAIN  = 3;
  public static final int             ATOM_TYPE_LITERAL_TEXT_LANG   = 4;
  public static final int             ATOM_TYPE_LITERAL_TEXT_TYPED  = 5;
  public static final int             ATOM_TYPE_LITERAL_TEXT_LANG_TYPED  = 6;

  public static final int             ATOM_TYPE_SYS_CTX_FUNCTION  = 7;
  
  public static final int             ATOM_TYPE_PROPERTY_PATH        = 8;
  public static final int             ATOM_TYPE_BIND_VAR            = 9;
  public static final int             ATOM_TYPE_ORABIND_VAR         = 10;
  public static final int             ATOM_TYPE_BLANK_NODE          = 11;
 
  /**
   * Stays -1 until an id is set; toString prints it only when it is zero or more, and
   * bind-variable output appends it to the name.
   */
  public int bindId;
  public String name;
  
  //flags
  public int flags;
  public static final int ATOM_FLAG_FOR_VPD_CONSTR  = 1;
  public static final int ATOM_FLAG_INVIS_VPD_VAR   = 2;
  public static final int ATOM_FLAG_LIT_IS_ID       = 4;
  public static final int ATOM_FLAG_BN_IS_ANON       = 8;
  public static final int ATOM_FLAG_SUBJECT         = 0x10;
  public static final int ATOM_FLAG_PREDICATE       = 0x20;
  public static final int ATOM_FLAG_OBJECT          = 0x40;
    
  public String litLang ;
  public String litType ;

  /**
   * When this equals "UNESC", quoted text literals pass through QueryUtils.escapeSpecialChars
   * before printing; any other value prints them as stored.
   */
  public String networkStorageForm = "";
  
  public ASTTripleAtom(int id) {
    super(id);
    this.type = ATOM_TYPE_VAR;
    this.bindId = -1;
    this.name = null;
    this.litLang = null;
    this.litType = null;
  }

  public ASTTripleAtom(sparqlParse p, int id) {
    super(p, id);
    this.type = ATOM_TYPE_VAR;
    this.bindId = -1;
    this.name = null;
    this.litLang = null;
    this.litType = null;
  }

  public Node cloneNode() {
    ASTTripleAtom n = new ASTTripleAtom(parser, id);
    n.children = null;
    n.parent = null;

    n.type = this.type;
    n.bindId = this.bindId;
    n.name = this.name;
    n.flags = this.flags;
    n.litLang = this.litLang;
    n.litType = this.litType;
    n.networkStorageForm = this.networkStorageForm;
    
    return(n);
  }
  
  public boolean literalHasLang() {
      return (this.type == ATOM_TYPE_LITERAL_TEXT_LANG ||
              this.type == ATOM_TYPE_LITERAL_TEXT_LANG_TYPED);
  }
  

  /**
   * Numeric literals count as typed, so their litType takes part in equals, hashCode and toString.
   */
  public boolean literalHasType() {
    return (this.type == ATOM_TYPE_LITERAL_TEXT_TYPED ||
            this.type == ATOM_TYPE_LITERAL_TEXT_LANG_TYPED ||
            this.type == ATOM_TYPE_LITERAL_NUMERIC);
  }
  
  /**
   * Maps the two flags to a literal kind: a language tag without a datatype gives
   * ATOM_TYPE_LITERAL_TEXT_LANG, and neither flag gives ATOM_TYPE_LITERAL_TEXT_PLAIN.
   */
  public static int getTextLiteralType(boolean hasLang, boolean hasType) 
      {
      if (hasLang && hasType)
          return ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG_TYPED;
      else if (hasLang)
          return ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG;
      else if (hasType)
          return ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_TYPED;
      else
          return ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_PLAIN;    
      }
  
  
  /**
   * Processes things like system types that custom processing depending on the type
   * the type of processing is based on visiting each ASTTripleAtom and passing the node to
   * the corresponding process* method which tests for applicability and if found 
   * processes the type accordingly and returns true. otherwise it returns false
   */
  public boolean processSystemTypes() throws ParseException
  {
    boolean processed = false;
    processed = processInstructionType();
    return processed;
  }

  /**
   * tests the literal type for - http://xmlns.oracle.com/rdf/instruction .
   * the following form is expected:
   *    SYS_CONTEXT('<namespace>', '<param>')
   * this is used to support sys_context function within the sparql query
   */
  private boolean processInstructionType() throws ParseException
  {
    boolean found = false;
    if (this.litType != null && this.litType.equals("http://xmlns.oracle.com/rdf/instruction"))
    {
      found = true;

      // This must run before matching, because the pattern expects bare single quotes around each
      // argument.
      this.name = this.name.replace("\\\'", "\'");  // remove the escaped ' characters
      
      // check if the sys_context() call is in the right form.
      String stmtPattern = "^\\s*SYS_CONTEXT\\s*\\(\\s*'[A-Za-z0-9_#\\$]+'\\s*,\\s*'[A-Za-z0-9_#\\$]+'\\s*\\)\\s*$";
      Pattern queryPattern = Pattern.compile(stmtPattern);
      // Only the matched copy is upper-cased, so the call is accepted in any letter case while
      // name keeps its spelling. Each argument may hold only letters, digits, _, # and $, as in
      // sys_context('ns_1', 'p#').
      Matcher matcher = queryPattern.matcher(this.name.toUpperCase());
      if (matcher.find())
      {
        this.type = ATOM_TYPE_SYS_CTX_FUNCTION;
      }
      else
      {
       // A literal with this datatype that is not a well-formed call is rejected outright instead
       // of being kept as a typed literal.
       throw new ParseException("unsupported instruction used in literal " + this.name);
      }
    }

    return found;
  }  
  
  
 


  @Override
  public boolean equals(Object o) 
  {
    if(!(o instanceof ASTTripleAtom))
        return false;
    else
      {
      ASTTripleAtom t = (ASTTripleAtom)o;
      
      // name must be non-null, and litType or litLang must be non-null whenever the kind carries
      // them.
      if(this.type != t.type || !this.name.equals(t.name))
          return false;
      
      if(this.literalHasType())
          if(!this.litType.equals(t.litType))
              return false;
          
      if(this.literalHasLang())
          if(!this.litLang.equals(t.litLang))
              return false;
      
      return true;
      }
  }

  @Override
  public int hashCode() 
  {
    // Combines exactly the fields that equals compares, so equal atoms hash alike.
    int ret = this.type ^ this.name.hashCode();
    
    if(this.literalHasType())
        ret = ret ^ this.litType.hashCode();
        
    if(this.literalHasLang())
        ret = ret ^ this.litLang.hashCode();

    return ret;
  }

  @Override
  public String toString()
    {
    // After the node name, a language literal chat tagged fr prints as: 4 "chat" (lang: fr).
    String strRep = sparqlParseTreeConstants.jjtNodeName[id] + ": " + this.type +" \"" + this.name+"\"";

    if (this.bindId >= 0)
        strRep += (" (bindId: " + this.bindId + ")");

    if (literalHasLang())
        strRep += (" (lang: " + this.litLang + ")");
    
    if(literalHasType())
        strRep += (" (type: "+ this.litType + ")");
    
    return (strRep);
  }
  
  /**
   * Pairs a bind-variable id with its name and renders them as an "id$name" key or as column
   * references under the alias BV<id>.
   */
  public static class BindVar 
  {
    public int bvId = -1;
    public String bvName = "";
 
    public BindVar()
    {
      this.bvId = -1;
      this.bvName = "";
    }
    
    public BindVar(String bv)
    {
      // Splits at the first $, so "12$city" gives bvId 12 and bvName "city". Input without a $, or
      // with a non-numeric prefix, throws a runtime exception.
      this.bvId = Integer.parseInt(bv.substring(0, bv.indexOf("$")));
      this.bvName = bv.substring(bv.indexOf("$")+1);
    }
    
    public BindVar(int bvId, String bvName)
    {
      this.bvId = bvId;
      this.bvName = bvName;
    }
 
    /**
     * Inverse of the string constructor: id 12 with name "city" gives "12$city".
     */
    public String getBVStr()
    {
      return String.valueOf(bvId) + "$" + bvName;
    }
    
    
    public String getIdCol()
    {
      // For id 12 this gives "BV12.VALUE_ID"; getTermCol and getAlias use the same BV12 prefix.
      return "BV" + bvId + ".VALUE_ID";
    }
    
    public String getTermCol()
    {
      return "BV" + bvId + ".TERM";
    }
  
    public String getAlias()
    {
      return "BV" + bvId;
    }

    @Override
    public boolean equals(Object o)
    {
      if (!(o instanceof BindVar))
        return false;
    
      BindVar bv2 = (BindVar)o;
      if(this.bvId != bv2.bvId)
          return false;

      if(!this.bvName.equals(bv2.bvName))
          return false;
    
      return true;
    }

    public int hashCode()
    {
      // Hashes the same id and name that equals compares, through their joined string.
      return this.getBVStr().hashCode();
    }
    
  }
  
  

  /**
   * Only ATOM_TYPE_BIND_VAR yields a BindVar; ATOM_TYPE_ORABIND_VAR and every other kind return
   * null.
   */
  public BindVar getBindVar () 
  {
  
    if (this.type == ATOM_TYPE_BIND_VAR)   {
        return new BindVar(this.bindId, this.name);
    } else {
        return null;
    }
  } 

  /*
   * print NT atoms
   */
  private String serializeRDFTerm(boolean unEscape) throws ParseException {
    // escapedStr is used only by the four quoted text-literal cases; every other case prints name
    // as stored.
    String escapedStr = this.name;
    if (unEscape) {
      escapedStr = QueryUtils.escapeSpecialChars(this.name);
    }
    
    StringBuffer sb = new StringBuffer();
    switch (this.type)
    {
      case ATOM_TYPE_VAR:                    // variable (?abc)
        sb.append("?");
        sb.append(this.name);
        break;
        
      case ATOM_TYPE_URI:                    // URI (<http://...>)
        sb.append("<");
        sb.append(this.name);
        sb.append(">");
        break;
        
      case ATOM_TYPE_PROPERTY_PATH: 
      case ATOM_TYPE_LITERAL_NUMERIC:        // numeric literal
        sb.append(this.name);                  // without quotes
        break;
        
      case ATOM_TYPE_LITERAL_TEXT_PLAIN:     // string literal ("abc") 
        sb.append("\"");
        sb.append(escapedStr);
        sb.append("\"");
        break;
        
      case ATOM_TYPE_LITERAL_TEXT_LANG:      // lang literal with "plain" syntax ("abc"@en)
        sb.append("\"");
        sb.append(escapedStr);
        sb.append("\"");
        sb.append("@");
        sb.append(this.litLang);
        break;
      case ATOM_TYPE_LITERAL_TEXT_TYPED:
        sb.append("\"");
        sb.append(escapedStr);
        sb.append("\"");
        sb.append("^^");
        sb.append("<");
        sb.append(this.litType);
        sb.append(">");
        break;
      case ATOM_TYPE_LITERAL_TEXT_LANG_TYPED: // string literal tagged w/ language and type, printed as quoted text only
        sb.append("\"");
        sb.append(escapedStr);
        sb.append("\"");
        break;
      case ATOM_TYPE_BIND_VAR:
        // Appends bindId straight after the name, so name "x" with bindId 3 prints "?x3 ".
        sb.append("?");
        sb.append(this.name);
        sb.append(this.bindId);
        break;
      case ATOM_TYPE_ORABIND_VAR: 
        // Ignores name and prints a fixed prefix followed by the id, giving "?ora__bind3 " for id
        // 3.
        sb.append("?ora__bind");
        sb.append(this.bindId);
        break;
      case ATOM_TYPE_SYS_CTX_FUNCTION:
      case ATOM_TYPE_BLANK_NODE:             // blank node (_:bnode1)
        sb.append(this.name);
        break;
      default:
        throw new ParseException("Unrecongized TripleAtom type found when serializing RDF term");
    }
    // Every case ends with one trailing space, which separates terms when nodes print one after
    // another.
    sb.append(" "); 

    return sb.toString();
  }
  
  public String printSPARQLText() throws ParseException {
    
    boolean unEscape = false;
    if (this.networkStorageForm.equals("UNESC"))
        unEscape = true;

    return serializeRDFTerm(unEscape);
  }  
  
  public String printSPARQLTextForUpd() throws ParseException 
  {
    if (this.type == ATOM_TYPE_BLANK_NODE)
    {
      // Blank nodes return the bare name, without the trailing space that serializeRDFTerm would
      // add.
      return this.name;
    } 
    else if (this.type == ATOM_TYPE_LITERAL_NUMERIC)
    { 
      // Numeric literals print in explicit typed form here: name 5 with datatype T gives "5"^^<T>.
      return "\"" + this.name + "\"" + "^^" + "<" + this.litType + ">";
    } 
    else 
    {
      // the trim is need in cases like ?a<bla> or "ble"^^<bla>. We don't have a solution for that.
      // We will allow spaces to be inserted between the identifiers and the <>'s, like ?a <bla> or "ble" ^^ <bla>
      return this.serializeRDFTerm(false).trim(); 
    }
  }
  
}
