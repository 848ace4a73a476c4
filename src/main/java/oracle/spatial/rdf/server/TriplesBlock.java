package oracle.spatial.rdf.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * This class represents a triple pattern for a SPARQL query.
 *<p>
 * This class is used to represent the following patterns of constant values and variables
 * <pre>
 * Subject      Predicate    Object       Type
 * variable     variable     variable     Wildcard
 * concrete     concrete     concrete     Exact Match
 * variable     concrete     concrete     Missing Subject
 * concrete     variable     concrete     Missing Predicate
 * concrete     concrete     variable     Missing Object
 * concrete     variable     variable     Exact Subject
 * variable     concrete     variable     Exact Predicate
 * variable     variable     concrete     Exact Object
 * </pre>
 * Triples Blocks are created with arrays of SimpleNode values.
 */

public class TriplesBlock
{
  private final Type type;
  private final Element subject;
  private final Element predicate;
  private final Element object;
  private final PPNode  ppTree;
  
  private static final Pattern VAR_PATTERN = Pattern.compile("\\?(\\S+)");
  
  /* ============
   * Constructors
   */


  /**
   * Create a new TriplesBlock instance from a SimpleNode[] array of ASTTripleAtoms.
   * @param nodes the SimpleNode[] array representing the ASTTripleAtoms in a BGP pattern.
   * @param sqlGenContext queryState object that maps values to their canonical IDs.
   */
  public TriplesBlock(SimpleNode[] nodes, SQLGenContext sqlGenContext) {
    this(nodes,sqlGenContext,null);
  }
  
  /**
   * Create a new TriplesBlock instance from a SimpleNode[] array of ASTTripleAtoms.
   * @param nodes the SimpleNode[] array representing the ASTTripleAtoms in a BGP pattern.
   * @param sqlGenContext queryState object that maps values to their canonical IDs.
   * @param ppTree parsed property path parse tree
   */
  public TriplesBlock(SimpleNode[] nodes, SQLGenContext sqlGenContext, PPNode ppTree)
  {
    // The message says "more than", but any length other than exactly 3 is rejected, including
    // shorter arrays. parseNodes relies on this, since it writes into a fixed array of length 3.
    if (nodes.length != 3)
      throw new RuntimeException("ERROR - More than 3 nodes found for Triples Block");

    Element[] elements = parseNodes(nodes,sqlGenContext);
    subject = elements[0];
    predicate = elements[1];
    object = elements[2];
    this.ppTree = ppTree;
    // This must run after all three elements are assigned, because the type is derived from
    // whether each one is a variable.
    type = determineType(subject,predicate,object);

    // checkRep only runs when assertions are enabled; it always returns true so the assert itself
    // never fails for that reason.
    assert checkRep() : "checkrep failed";
  }

  
  /* =========================
   * Check representation code
   */
  
  /**
   * Used for testing / debugging code.
   * <p>
   * Makes sure the following invariants hold:
   * <p>
   * The triple pattern type that was created matches the constant values and variables that are present.
   * <p>
   * Depending on the ElementType of each of the elements, it should contain either a name, or a canonical id or both.
   * @return true if the invariants hold
   */
  private boolean checkRep()
  {
    assert type != null : "null triple type";
    switch (type)
    {
      case WILDCARD:
        assert subject.isVariable()    : "subject element has incorrect type for wildcard type";
        assert predicate.isVariable()  : "predicate element has incorrect type for wildcard type";
        assert object.isVariable()     : "object element has incorrect type for wildcard type";
        assert subject.getName()    != null : "subject name is null for wildcard type";
        assert predicate.getName()  != null : "predicate name is null for wildcard type";
        assert object.getName()     != null : "object name is null for wildcard type";
        break;
      case EXACT:
        assert ! subject.isVariable()    : "subject element has incorrect type for exact type";
        assert ! predicate.isVariable()  : "predicate element has incorrect type for exact type";
        assert ! object.isVariable()     : "object element has incorrect type for exact type";
        break;
      case MISSING_S:
        assert subject.isVariable()    : "subject element has incorrect type for missing subject type";
        assert ! predicate.isVariable()  : "predicate element has incorrect type for missing subject type";
        assert ! object.isVariable()     : "object element has incorrect type for missing subject type";
        assert subject.getName()    != null : "subject name is null for missing subject type";
        break;
      case MISSING_P:
        assert ! subject.isVariable()    : "subject element has incorrect type for missing predicate type";
        assert predicate.isVariable()  : "predicate element has incorrect type for missing predicate type";
        assert ! object.isVariable()     : "object element has incorrect type for missing predicate type";
        assert predicate.getName()  != null : "predicate name is null for missing predicate type";
        break;
      case MISSING_O:
        assert ! subject.isVariable()    : "subject element has incorrect type for missing object type";
        assert ! predicate.isVariable()  : "predicate element has incorrect type for missing object type";
        assert object.isVariable()     : "object element has incorrect type for missing object type";
        assert object.getName()     != null : "object name is null for missing object type";
        break;
      case EXACT_S:
        assert ! subject.isVariable()    : "subject element has incorrect type for exact subject type";
        assert predicate.isVariable()  : "predicate element has incorrect type for exact subject type";
        assert object.isVariable()     : "object element has incorrect type for exact subject type";
        assert predicate.getName()  != null : "predicate name is null for exact subject type";
        assert object.getName()     != null : "object name is null for exact subject type";
        break;
      case EXACT_P:
        assert subject.isVariable()    : "subject element has incorrect type for exact predicate type";
        assert ! predicate.isVariable()  : "predicate element has incorrect type for exact predicate type";
        assert object.isVariable()     : "object element has incorrect type for exact predicate type";
        assert subject.getName()    != null : "subject name is null for exact predicate type";
        assert object.getName()     != null : "object name is null for exact predicate type";
        break;
      case EXACT_O:
        assert subject.isVariable()    : "subject element has incorrect type for exact object type";
        assert predicate.isVariable()  : "predicate element has incorrect type for exact object type";
        assert ! object.isVariable()     : "object element has incorrect type for exact object type";
        assert subject.getName()    != null : "subject name is null for exact object type";
        assert predicate.getName()  != null : "predicate name is null for exact object type";
        break;
      default:
        assert false : "unknown triple type found: " + type;
    }
    
    return true;
  }


  /**
   * Return true if the ASTTripleAtom represents a VPD translated value.
   * @param atom ASTTripleAtom object to check.
   * @return true if the value represents a VPD translated value.
   */
  private static boolean isVPDTranslated(ASTTripleAtom atom)           {return (atom.flags & 1) != 0;}
  
  /**
   * Return true if the ASTTripleAtom holds the canonical ID of a literal.
   * @param atom ASTTripleAtom object to check.
   * @return true if the value is a literal canonical ID.
   */
  private static boolean isLiteralID(ASTTripleAtom atom)                {return (atom.flags & 4) != 0;}
  
  
  /**
   * Create a URI element for a SPARQL triple element.
   * @param atom ASTTripleAtom object storing that value that is being made into a URI element.
   * @param sqlGenContext context object to lookup the ID for the value.
   * @return the new URI element.
   */
  private static Element createURIElement(ASTTripleAtom atom, SQLGenContext sqlGenContext)
  {
    String name = atom.name.trim();

    // When the VPD flag is set the name already holds the canonical ID. If it does not parse as a
    // number, a warning is printed and the code falls through to the normal URImap lookup instead
    // of failing.
    if (isVPDTranslated(atom))
    {
      try { return Element.createURI(Long.valueOf(name),name); }
      catch (NumberFormatException e)
      {
        String msg =
          String.format("Illegal canonical ID, '%s', found for VPD translated URI triple.  Should be a number.",
                         name);
        System.out.printf("[%5s] %7s: %s\n","core","warning",msg);
      }
    }
    // A URI that is absent from the map, or mapped to null, cannot match any data, so it becomes a
    // non-existent element carrying its name rather than an ID.
    if (! sqlGenContext.URImap.set.containsKey(name) ||
        sqlGenContext.URImap.get(name) == null)
    {
      return Element.createNonExistant(atom.type,name,null,null,name);
    }

    Long id = null;
    // A URImap value that is present but not numeric is treated as an error and throws, unlike the
    // VPD path above, which only warns.
    try { id = Long.valueOf(sqlGenContext.URImap.get(name)); }
    catch (NumberFormatException e)
    {
      String msg =
        String.format("Illegal canonical ID, '%s', found in URImap for triple value '%s'. Should be a number.",
                       sqlGenContext.URImap.get(name),
                       name);
      throw new RuntimeException(msg);
    }

    return Element.createURI(id,name);
  }
  
  /**
   * Create a Literal element for a SPARQL triple element.
   * <p>
   * If no canonical ID is known for the literal, a non-existant element is returned.
   *
   * @param atom ASTTripleAtom object storing that value that is being made into a literal element.
   * @param sqlGenContext context object to lookup the ID for the value.
   * @return the new literal element.
   */
  private static Element createLiteralElement(ASTTripleAtom atom, SQLGenContext sqlGenContext)
  {
    String name = atom.name.trim();

    /* VPD translations and literal IDs store the canonical ID directly in the name */
    if (isVPDTranslated(atom) || isLiteralID(atom))
    {
      try
      {
        Long id = Long.valueOf(name);
        return Element.createLiteral(atom.type,atom.litLang,atom.litType,id,null);
      }
      catch (NumberFormatException e)
      {
        String msg =
          String.format("Illegal canonical ID, '%s', found for VPD translated literal triple.  Should be a number.",
                         name);
        System.out.printf("[%5s] %7s: %s\n","core","warning",msg);
      }
    }

    Long id = null;
    // if no ID was found in the literal map, return a non-existant element.
    if (! sqlGenContext.litMap.containsLit(atom) ||
        sqlGenContext.litMap.get(atom) == null)
    {
      return Element.createNonExistant(atom.type,name,atom.litLang,atom.litType,name);
    }

    // With exact matching enabled, a literal must also be found in the exact map. Otherwise it is
    // treated as non-existent even if the plain map has an ID for it.
    if (sqlGenContext.useExactValue == true &&
        (! sqlGenContext.litMap.containsExactLit(atom) ||
         sqlGenContext.litMap.getExact(atom) == null))
    {
      return Element.createNonExistant(atom.type,name,atom.litLang,atom.litType,name);
    }
   
    try
    {
      // Which map supplies the ID must agree with the exact-value check above.
      if (sqlGenContext.useExactValue == true) id = Long.valueOf(sqlGenContext.litMap.getExact(atom));
      else                               id = Long.valueOf(sqlGenContext.litMap.get(atom));
    }
    catch (NumberFormatException e)
    {
      String msg =
        String.format("Illegal canonical ID, '%s', found in listMap for triple value '%s'. Should be a number.",
                       sqlGenContext.useExactValue?sqlGenContext.litMap.getExact(atom):sqlGenContext.litMap.get(atom),
                       name);
      throw new RuntimeException(msg);
    }

    return Element.createLiteral(atom.type, atom.litLang,atom.litType, id, name);
  }
  
  /**
   * Return a TriplesBlock.Element representing a value in a TriplesBlock.
   * @param node SimpleNode representing a term in a TriplesBlock pattern.
   * @param sqlGenContext context object used for vpd translations and value lookups.
   * @return a TriplesBlock.Element object.
   */
  public static Element getElementForNode(SimpleNode node, SQLGenContext sqlGenContext)
  {
    return parseNode(node, sqlGenContext);
  }
  
  /* ==================
   * parsing classes
   */

   /**
    * Takes in a length-3 array of parse tree nodes and creates 
    * TriplesBlock.Element for each parse tree node.
    * @param atoms The array of ASTTripleAtom objects to be parsed.
    * @param sqlGenContext context object that maps values to their canonical IDs.
    * @return An Element[] array of length 3.
    */
   private static Element[] parseNodes(SimpleNode[] atoms, SQLGenContext sqlGenContext)
   {
     int offset = 0;
     Element[] elements = new Element[3];
     for (SimpleNode atom: atoms)
       elements[offset++] = parseNode(atom, sqlGenContext);

     return elements;
   }

   /**
    * Parses an ASTTripleAtom into its corresponding TriplesBlock.Element object.
    * @param node An ASTTripleAtom object.
    * @param sqlGenContext context object that maps values to their canonical IDs.
    * @return A TriplesBlock.Element object.
    * @throws IllegalArgumentException thrown if the node is not an ASTTripleAtom.
    */
   private static Element parseNode(SimpleNode node, SQLGenContext sqlGenContext)
   {
     // Any node that is not an ASTTripleAtom is rejected here, so every cast below is guaranteed
     // to be valid.
     if (! ASTTripleAtom.class.isInstance(node))
       throw new IllegalArgumentException("Illegal triple element found: '" + node + "'");

     ASTTripleAtom atom = (ASTTripleAtom)node;
     String n = atom.name.trim();

     Element result = null;
     Matcher matcher = null;
     // These numeric codes are the same type codes stored in Element.type and tested by its is*
     // methods.
     switch (atom.type)
     {
       // variable
       case 0 : matcher = VAR_PATTERN.matcher(n);
                // A leading '?' is stripped, so "?x" becomes "x". A name without '?' is used
                // unchanged.
                if (matcher.matches()) n = matcher.group(1);
                result = Element.createVariable(n);
                break;
                                        
       // URI
       case 1 : result = createURIElement(atom, sqlGenContext);
                break;

       // literal types
       case 2 :
       // Codes 2 through 6 are all literal kinds, and Element.createLiteral asserts the same
       // range.
       case 3 :
       case 4 :
       case 5 :
       case 6 : result = createLiteralElement(atom, sqlGenContext);
                break;
         
       // system context function
       case 7 :
                result = Element.createSysContextFunction(n);
                break;

       // property path
       case 8 :
                result = Element.createPPElement();
                break;

       // bind variable
       case 9 : result = Element.createBindVar(atom);
                break;

       // ora bind variable
       case 10: result = Element.createOraBindVar(atom);
                break;

       // blank node
       case 11:
                result = Element.createBlankNode(n);
                break;
          
       default : throw new RuntimeException("Unrecognized type found for simple node: " + atom.type);
     }
     
     return result;
   }

   /**
    * Determine the type of a triples pattern based on the constant values and variables in the triple pattern.
    * @param s subject
    * @param p predicate
    * @param o object
    * @return The type of the triples pattern.
    */
    private static Type determineType(Element s, Element p, Element o)
    {
      Type type = null;

      // Each bit is set for a constant position: 1 for subject, 2 for predicate, 4 for object. For
      // example, a constant subject and object with a variable predicate gives 1|4 = 5, which maps
      // to MISSING_P.
      byte t = 0;
      t |= s.isVariable() ? 0 : 1;
      t |= p.isVariable() ? 0 : 2;
      t |= o.isVariable() ? 0 : 4;

      switch (t)
      {
        case 0 : type = Type.WILDCARD;   break;
        case 1 : type = Type.EXACT_S;    break;
        case 2 : type = Type.EXACT_P;    break;
        case 3 : type = Type.MISSING_O;  break;
        case 4 : type = Type.EXACT_O;    break;
        case 5 : type = Type.MISSING_P;  break;
        case 6 : type = Type.MISSING_S;  break;
        case 7 : type = Type.EXACT;      break;
        // Only bits 1, 2 and 4 can be set, so t is always in 0..7 and this branch cannot be
        // reached; type would stay null and checkRep would then fail.
        default: assert false : "invalid type computed: " + t + "\n\t subject   is variable? " + s.isVariable()
                                                             + "\n\t predicate is variable? " + p.isVariable()
                                                             + "\n\t object    is variable? " + o.isVariable();
      }

      return type;
    }
   
  /* ====================================
   * toString / getters / setters / types
   */
   
   /**
    * Return a string representation of the object.
    * @return string representation of the object.
    */
   public String toString()
   {
     // Throws NullPointerException if getPath() returns null; otherwise the path is printed, or
     // "none" when there is no property path.
     return "Triples " + subject + " " + predicate + " " + object 
                                 + "; types=[" + subject.getType()
                                 + ","         + predicate.getType()
                                 + ","         + object.getType()
                                 + "]; "
                                 + "property_path=[\n"  + (getPath() != null?getPath().toString(""):"none") + "]"; 
   }

   public Element getSubject()                                                        {return subject;}
   public Element getPredicate()                                                      {return predicate;}
   public Element getObject()                                                         {return object;}
   public PPNode getPath()                                                            {return ppTree;}
   public Type getType()                                                              {return type;}  
   public boolean hasPropertyPath()                                                   {return ppTree != null;}

   /**
    * Return true if an object is equal to this TriplesBlock object.
    * @param obj object to check.
    * @return true if the objects are equal
    */
   public boolean equals(Object obj)
   {
     // The property path is not compared here or in hashCode, so two blocks that differ only in
     // ppTree are considered equal.
     if (this == obj) return true;
     if (obj instanceof TriplesBlock)
     {
       TriplesBlock tb = (TriplesBlock)obj;
       if (getType() == tb.getType() && 
           getSubject().equals(tb.getSubject())    && 
           getPredicate().equals(tb.getPredicate()) &&
           getObject().equals(tb.getObject()))
         return true;
     }
     return false;
   }
   
   public int hashCode()
   {
     // The type and the three elements are combined in the same order that equals compares them.
     int hash = 17;
     int multFactor = 31;
     hash = multFactor*hash + getType().hashCode();
     hash = multFactor*hash + getSubject().hashCode();
     hash = multFactor*hash + getPredicate().hashCode();
     hash = multFactor*hash + getObject().hashCode();
     return hash;
   }

   /* =============
    * inner classes
    */
   
   /**
    * This class is used to represent a single element within a TriplesBlock object.  
    * <p>
    * Elements represent constant values or variables in the triple pattern.  For a constant, this
    * class has a type, a name of that constant, a canonical ID identifying that constant, and a boolean
    * flag for whether or not that value exists at all in an RDF model.  In the last case, any value that
    * does not exist can not return results for a triples pattern, so an element representing this
    * constant value is not given a canonical ID.  The name is stored instead as this value should
    * still not be matched against variables.
    * <p>
    * For a variable, this class stores the variable name without the leading ? sign as well as the type.
    */
   
   public static class Element
   {
      private final int type;
      private final String name;
      private final Long id;
      private final boolean nonExistant;
      private final String litLang;
      private final String litType;
      private final String valueName;

      /**
       * Primary private constructor for Element objects.
       * @param type node type
       * @param name name of the element (original value as parsed from the query or the name of a variable)
       * @param litLang language code for a literal.  Will be ignored if the element is not a literal.
       * @param litType type uri for a typed literal.  Will be ignored if the element is not a typed literal.
       * @param id canonical ID of the element
       * @param nonExistant true if the input value does not exist in the DB.
       * @param valueName property name (will be different than name if the value does not exist)
       */
      private Element(int type, String name, String litLang, String litType, Long id, boolean nonExistant, String valueName)
      {
        this.type         = type;
        this.name         = name;
        this.id           = id;
        this.nonExistant  = nonExistant;
        this.litLang      = litLang;
        this.litType      = litType;
        this.valueName    = valueName;
        
        assert checkRep();
      }
      
      /**
       * Used for testing/debugging to determine if the element is properly constructed.
       * @return true if the instance is properly stored
       */
      private boolean checkRep()
      {
        assert !(name==null && id==null) : "Can not have name and canonical ID of a TriplesBlock Element be null";
        // Variables (0), system context functions (7) and non-existent values must have a name.
        // Existing URIs and literals (1-6) must have a canonical ID.
        assert ! ((type == 0) || nonExistant || (type == 7)) || name != null 
             : "Null name given to element that is a variable, sys context function, or is non-existant";
        assert ((type == 0) || nonExistant || (type >= 7)) || id != null 
             : "Null canonical ID given to an existing URI or literal element";
        return true;
      }
      
      /**
       * Return true if the value is a variable.
       */
      public boolean isVariable() {return type == 0;}
      
      /**
       * Return true if the value is a URI.
       * @return true if the value is a URI.
       */
      public boolean isURI() {return type == 1;}

      /**
       * Return true if the value is a bindvariable.
       * @return true if the value is a bindvariable.
       */
      public boolean isBindVariable() {return type == 9;}

      /**
       * Return true if the value is a ora bindvariable.
       * @return true if the value is an ora bindvariable.
       */
      public boolean isOraBindVariable() {return type == 10;}

      
      /**
       * Return true if the value is a system context function
       * @return true if the value is a system context function
       */
      public boolean isSysCtxFunction() {return type == 7;}
      
      /**
       * Return false if the sparql value does not exist for the database.  If false,
       * this Element object should be treated as a non-matchable Element.
       * @return false if the Element is a non-matchable Element.
       */
      public boolean exists() {return ! nonExistant;}
      
      /****************
       * Getters
       */
      
      /**
       * Return the type of the element.
       * @return the element (node) type.
       */
      public int getType()  {return type;}
      
      /**
       * Return the name of the element as it should be used in a statement.
       */
      public String getName()  {return name;}
       
      /**
       * Return the DB canonical ID of the value.
       * @return the canonical ID of the value.
       */
      public Long getCanonicalID()  {return id;}
      
      /**
       * Return the type URI of a literal.
       * @return the type URI of a literal, or null if the element is not a literal.
       */
      public String getLitType() {return litType;}
      
      /**
       * Return the language code of a literal.
       * @return the language code of a literal, or null if the element is not a literal, or is a literal without a language code.
       */
      public String getLitLang() {return litLang;}
      
      /**
       * Return the value name.
       * @return the value name.
       */
      public String getValueName() {return valueName;}
      
      /* ==================
       * Static constructor methods
       */
      
      /**
       * Create a variable element with the name given.
       * @param name name of the variable
       * @return a new Element object.
       */
      public static Element createVariable(String name)
      {
        return new Element(0,name,null,null,null,false,null);
      }
      
      /**
       * Create a URI element with the given name and id.
       * @param id canonical ID
       * @param name resource name
       * @return a new Element object.
       */
      public static Element createURI(long id, String name)
      {
        return new Element(1,name,null,null,id,false,name);
      }
      
      /**
       * Create a literal element with the given data.
       * @param type literal type
       * @param litLang language code (may be null)
       * @param litType type URI (may be null)
       * @param id canonical ID
       * @param name lexical form of the literal value
       * @return a new Element object
       */
      public static Element createLiteral(int type, String litLang, String litType, long id, String name)
      {
        assert (type == 2 
             || type == 3 
             || type == 4 
             || type == 5
             || type == 6) : "Can not create a literal TriplesBlock element with the non-literal type: " + type;
        return new Element(type,name,litLang,litType,id,false,name);
      }
      
      /**
       * Create a system context function element with the name given.
       * @param name name of the system context function
       * @return a new Element object.
       */
      public static Element createSysContextFunction(String name)
      {
         // The stored name is an SQL expression that wraps the function name, not the function
         // name itself.
         return new Element(7, 
                            String.format("mdsys.rdf_apis.get_object_id(%s)",name), 
                            null,
                            null, 
                            null, 
                            false, 
                            null);
      }

      /**
       * Create a property path Element.
       * @return a new Element object.
       */
      public static Element createPPElement()
      {
        return new Element(8,"http://xmlns.oracle.com/propertyPath",null,null,null,false,null);
      }

      /**
       * Create a query bind variable.
       * @param atom ASTTripleAtom with the bind var.
       * @return a new Element object.
       */
      public static Element createBindVar(ASTTripleAtom atom)
      {
        return new Element(9,atom.getBindVar().getBVStr(),null,null,null,false,null);
      }

      /**
       * Create an ora bind variable.
       * @param atom ASTTripleAtom with the bind var.
       * @return a new Element object.
       */
      public static Element createOraBindVar(ASTTripleAtom atom)
      {
        return new Element(10,OraBindValueProcessor.buildBvKeyString(atom.bindId),null,null,null,false,null);
      }

      /**
       * Create a blank node.
       * @param blankNodeId label of the blank node.
       * @return a new Element object.
       */
      public static Element createBlankNode(String blankNodeId)
      {
        return new Element(11,blankNodeId,null,null,null,false,null);
      }
      
      /**
       * Create a non-existant element with the given data.
       * @param type node type
       * @param name name of the element (original value as parsed from the query or the name of a variable)
       * @param litLang language code for a literal.  Will be ignored if the element is not a literal.
       * @param litType type uri for a typed literal.  Will be ignored if the element is not a typed literal.
       * @param valueName property name (will be different than name if the value does not exist)
       * @return a new Element object.
       */
      public static Element createNonExistant(int type, String name, String litLang, String litType, String valueName)
      {
        return new Element(type,name,litLang,litType,null,true,valueName);
      }


      /* ================================
       * toString / equals / hash / types
       */
      
      /**
       * Returns a string representation of the object.
       * @return string representation of the object.
       */
      public String toString()
      {
        // Non-existent values are always printed quoted, whatever their type.
        if (nonExistant) return String.format("\"%s\"", getName());
        switch (type)
        {
          case 0 :
          case 7 :
          case 10 :
            return getName();
          case 9 :
            // Bind variables are printed through BindVar's bvName rather than the stored string.
            return new ASTTripleAtom.BindVar(getName()).bvName;
            
          default  : return String.format("\"%s\"", getName()); 
        }
      }
      
      /**
       * Return true if two Elements have the same type, the same names (modulo case) and the same canonical ID.
       * @return true if two Elements are equal
       */
      public boolean equals(Object obj)
      {
        if (this == obj) return true;
        if (obj instanceof Element)
        {
          Element e = (Element)obj;
          // Names are compared case-insensitively, and hashCode lowercases the name to stay
          // consistent with this. Two null names or two null IDs count as equal.
          if (getType() == e.getType() &&
              (getName() == e.getName()  ||
               getName() != null && getName().equalsIgnoreCase(e.getName())) &&
              (getCanonicalID() == e.getCanonicalID() ||
               getCanonicalID() != null && getCanonicalID().equals(e.getCanonicalID())))
            return true;

        }
        return false;
      }
    
      /**
       * Return a hashcode for the instance based on a hash of the type, name and canonical ID.
       * @return a hash of the Element instance.
       */
      public int hashCode()
      {
        int hash = 17;
        int multFactor = 31;
        hash = multFactor*hash + getType();
        hash = multFactor*hash + (getName() == null?0:getName().toLowerCase().hashCode());
        hash = multFactor*hash + (getCanonicalID() == null?0:getCanonicalID().hashCode());
        return hash;
      }
   }
   
   /**
    * This enum lists the different types of RDF patterns that are stored in a TriplesBlock.
    */
   public enum Type
   {
      /**
       * Each description marks a variable position with "?" and pads constant positions with a
       * space, so toString output lines up in columns.
       */
      WILDCARD("?s ?p ?o"), EXACT(" s  p  o"),           MISSING_S("?s  p  o"), 
      MISSING_P(" s ?p  o"),MISSING_O(" s  p ?o"),    EXACT_S(" s ?p ?o"),   
      EXACT_P("?s  p ?o"),  EXACT_O("?s ?p  o");
      
      private String desc;
      private Type(String desc) {this.desc = desc;}
      public String toString() {return desc;}
   }
}
