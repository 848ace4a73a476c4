/*
 * Numbers every parse tree node kind; a node's id is compared against these values, as
 * SparqlSolnModDesc does when it walks a tree. Ids run without gaps from 0 to 92, and jjtNodeName
 * lists one display name per id in the same order, so jjtNodeName[id] is the kind's name. For
 * example, JJTTRIPLEATOM is 73 and jjtNodeName[73] is "TripleAtom". Adding or moving a constant
 * needs the matching name at the same index, or every later name lookup shifts. Interface fields
 * are implicitly static and final, but the array's elements can still be reassigned.
 */
package oracle.spatial.rdf.server.parser.sparql;

public interface sparqlParseTreeConstants
{
  public int JJTINPUT = 0;
  public int JJTVOID = 1;
  public int JJTCURLYBRACEQUERY = 2;
  public int JJTPARENQUERY = 3;
  public int JJTTRIPLEPATTERN = 4;
  public int JJTFULLSPARQLQUERY = 5;
  public int JJTUPDATEUNIT = 6;
  public int JJTSELECTQUERY = 7;
  /**
   * The select clause and group graph patterns are subtrees that SparqlSolnModDesc.populateSolnMod
   * does not descend into.
   */
  public int JJTSELECTCLAUSE = 8;
  public int JJTSELECTEXPRESSION = 9;
  public int JJTCONSTRUCTQUERY = 10;
  public int JJTDESCRIBEQUERY = 11;
  public int JJTASKQUERY = 12;
  public int JJTSOLUTIONMODIFIER = 13;
  /**
   * Group, having, order and limit/offset clauses, with their condition children, are the kinds
   * SparqlSolnModDesc turns into solution modifiers.
   */
  public int JJTGROUPCLAUSE = 14;
  public int JJTGROUPCONDITION = 15;
  public int JJTHAVINGCLAUSE = 16;
  public int JJTHAVINGCONDITION = 17;
  public int JJTORDERCLAUSE = 18;
  public int JJTORDERCONDITION = 19;
  public int JJTLIMITOFFSETCLAUSES = 20;
  public int JJTLIMITCLAUSE = 21;
  public int JJTOFFSETCLAUSE = 22;
  public int JJTVALUESCLAUSE = 23;
  public int JJTINLINEDATA = 24;
  public int JJTDATABLOCK = 25;
  public int JJTUPDATE = 26;
  public int JJTLOAD = 27;
  public int JJTCLEAR = 28;
  public int JJTDROP = 29;
  public int JJTCREATE = 30;
  public int JJTADD = 31;
  public int JJTMOVE = 32;
  public int JJTCOPY = 33;
  public int JJTINSERTDATA = 34;
  public int JJTDELETEDATA = 35;
  public int JJTDELETEWHERE = 36;
  public int JJTMODIFY = 37;
  public int JJTDELETECLAUSE = 38;
  public int JJTINSERTCLAUSE = 39;
  public int JJTUSINGCLAUSE = 40;
  public int JJTGRAPHORDEFAULT = 41;
  public int JJTGRAPHREF = 42;
  public int JJTGRAPHREFALL = 43;
  public int JJTQUADPATTERN = 44;
  public int JJTQUADDATA = 45;
  public int JJTQUADSNOTTRIPLES = 46;
  public int JJTTRIPLESBLOCK = 47;
  public int JJTGROUPGRAPHPATTERN = 48;
  public int JJTGRAPHPATTERNNOTTRIPLES = 49;
  public int JJTOPTIONALGRAPHPATTERN = 50;
  public int JJTGRAPHGRAPHPATTERN = 51;
  public int JJTSERVICEGRAPHPATTERN = 52;
  public int JJTBIND = 53;
  public int JJTMINUSGRAPHPATTERN = 54;
  public int JJTUNIONGRAPHPATTERN = 55;
  public int JJTFILTER = 56;
  public int JJTEFILTER = 57;
  public int JJTFUNCTIONCALL = 58;
  public int JJTCONSTRUCTTEMPLATE = 59;
  public int JJTPROPERTYLISTNOTEMPTY = 60;
  public int JJTOBJECTLIST = 61;
  public int JJTOBJECTLISTPATH = 62;
  public int JJTPROPERTYLISTNOTEMPTYPATH = 63;
  public int JJTVERBEFILTER = 64;
  public int JJTPATHALTERNATIVE = 65;
  public int JJTPATHSEQUENCE = 66;
  public int JJTPATHELT = 67;
  public int JJTINVERSEPATHELT = 68;
  public int JJTSIMPLEPATHMOD = 69;
  public int JJTCOMPLEXPATHMOD = 70;
  public int JJTPATHNEGATEDPROPERTYSET = 71;
  public int JJTINVERSEIRIREF = 72;
  /**
   * Atoms carry a name and a type; SparqlSolnModDesc treats type 0 as a variable and parses LIMIT
   * and OFFSET values from an atom's name.
   */
  public int JJTTRIPLEATOM = 73;
  public int JJTBLANKNODEPROPERTYLIST = 74;
  public int JJTBLANKNODEPROPERTYLISTPATH = 75;
  public int JJTCOLLECTION = 76;
  public int JJTCOLLECTIONPATH = 77;
  public int JJTCONDITIONALOREXPRESSION = 78;
  /**
   * SparqlSolnModDesc creates nodes of this kind itself to join several HAVING conditions into one
   * conjunction.
   */
  public int JJTCONDITIONALANDEXPRESSION = 79;
  public int JJTRELATIONALEXPRESSION = 80;
  public int JJTCOMPARISONOPERATOR = 81;
  public int JJTADDITIVEEXPRESSION = 82;
  public int JJTADDITIVEOPERATOR = 83;
  public int JJTMULTIPLICATIVEEXPRESSION = 84;
  public int JJTMULTIPLICATIVEOPERATOR = 85;
  public int JJTUNARYEXPRESSION = 86;
  public int JJTUNARYOPERATOR = 87;
  public int JJTBUILTINCALL = 88;
  public int JJTAGGREGATE = 89;
  public int JJTIRIREFORFUNCTION = 90;
  public int JJTUNDEF = 91;
  /**
   * Highest id; jjtNodeName therefore has 93 entries, and any new kind would take id 93.
   */
  public int JJTDEFAULT = 92;


  /**
   * Indexed by node id; the trailing comma after the last entry is allowed in Java array
   * initializers and adds no element.
   */
  public String[] jjtNodeName = {
    "Input",
    "void",
    "CurlyBraceQuery",
    "ParenQuery",
    "TriplePattern",
    "FullSparqlQuery",
    "UpdateUnit",
    "SelectQuery",
    "SelectClause",
    "SelectExpression",
    "ConstructQuery",
    "DescribeQuery",
    "AskQuery",
    "SolutionModifier",
    "GroupClause",
    "GroupCondition",
    "HavingClause",
    "HavingCondition",
    "OrderClause",
    "OrderCondition",
    "LimitOffsetClauses",
    "LimitClause",
    "OffsetClause",
    "ValuesClause",
    "InlineData",
    "DataBlock",
    "Update",
    "Load",
    "Clear",
    "Drop",
    "Create",
    "Add",
    "Move",
    "Copy",
    "InsertData",
    "DeleteData",
    "DeleteWhere",
    "Modify",
    "DeleteClause",
    "InsertClause",
    "UsingClause",
    "GraphOrDefault",
    "GraphRef",
    "GraphRefAll",
    "QuadPattern",
    "QuadData",
    "QuadsNotTriples",
    "TriplesBlock",
    "GroupGraphPattern",
    "GraphPatternNotTriples",
    "OptionalGraphPattern",
    "GraphGraphPattern",
    "ServiceGraphPattern",
    "Bind",
    "MinusGraphPattern",
    "UnionGraphPattern",
    "Filter",
    "EFilter",
    "FunctionCall",
    "ConstructTemplate",
    "PropertyListNotEmpty",
    "ObjectList",
    "ObjectListPath",
    "PropertyListNotEmptyPath",
    "VerbEFilter",
    "PathAlternative",
    "PathSequence",
    "PathElt",
    "InversePathElt",
    "SimplePathMod",
    "ComplexPathMod",
    "PathNegatedPropertySet",
    "InverseIRIref",
    "TripleAtom",
    "BlankNodePropertyList",
    "BlankNodePropertyListPath",
    "Collection",
    "CollectionPath",
    "ConditionalOrExpression",
    "ConditionalAndExpression",
    "RelationalExpression",
    "ComparisonOperator",
    "AdditiveExpression",
    "AdditiveOperator",
    "MultiplicativeExpression",
    "MultiplicativeOperator",
    "UnaryExpression",
    "UnaryOperator",
    "BuiltInCall",
    "Aggregate",
    "IRIrefOrFunction",
    "Undef",
    "Default",
  };
}
