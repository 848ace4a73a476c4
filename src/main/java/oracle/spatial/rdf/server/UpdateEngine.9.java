package oracle.spatial.rdf.server;

import java.sql.Clob;
import java.sql.PreparedStatement;
import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSourceDescriptor;
import oracle.sql.CLOB;

public class UpdateEngine
{
  private java.sql.Connection conn;
  private String applyModel;
  private String modelOwner;
  private String appTabName;      // Application tab name
  private String appColName;      // Application tab col name
  private SQLGenContext ctx;      // The SQL generation context

  // Allowed subject types: URI (1) and blank node (11)
  private static final int[] SUBJ_TYPES_ARRAY =
    {1, 11};

  // Allowed predicate types: URI (1)
  private static final int[] PRED_TYPES_ARRAY =
    {1};

  // Disallowed object types
  private static final int[] OBJ_TYPES_ARRAY =
    {0, 7, 8, 9};

  //
  // UpdateData execution parameters
  //
  private boolean  debug = false;
  /**
   * An empty name means no application index hint is generated.
   */
  private String   appIdxName = "";
  private boolean  useIdxForSchPvt = true;
  /**
   * Gates only the INSERT hints. SELECT hints do not check it.
   */
  private boolean  safeForHints = false;
  private boolean  append = false;
  private boolean  parallel = false;
  /**
   * 0 means no explicit degree of parallelism is put in hints.
   */
  private int      dop = 0;
  private boolean  ods = false;
  private int      ods_level = 0;
  /**
   * Bound as parameter 2 of every insert batch entry.
   */
  private int      nonautoFlag = 0;

  // ****************************************************************************
  // OPERATION  : getDummyTriplesBlock
  // ============================================================
  // Returns a dummy triple block whose elements are variables.
  //
  // Used as a template to generate the "INSERT SELECT" SQL. 
  // ****************************************************************************
  private ASTTriplesBlock getDummyTriplesBlock()
  {
    // 73 is the triple atom id and 47 the triples block id tested elsewhere in this class. Type 0
    // marks a variable.
    ASTTripleAtom s = new ASTTripleAtom(73);
    s.type = 0;
    s.name = "S";

    ASTTripleAtom p = new ASTTripleAtom(73);
    p.type = 0;
    p.name = "P";

    ASTTripleAtom o = new ASTTripleAtom(73);
    o.type = 0;
    o.name = "O";

    // Children are attached at 0, 1 and 2 with back links to the parent. There is no fourth child,
    // so the block holds a single pattern S, P, O.
    ASTTriplesBlock tb = new ASTTriplesBlock(47);
    tb.jjtAddChild(s, 0);
    s.jjtSetParent(tb);
    tb.jjtAddChild(p, 1);
    p.jjtSetParent(tb);
    tb.jjtAddChild(o, 2);
    o.jjtSetParent(tb);

    return tb;
  }

  // ****************************************************************************
  // OPERATION  : addTBToInsert
  // ============================================================
  // Append the triples block element from a parsed AST to an INSERT
  // statement (batched execution). Handles the special case of long literals 
  // for which a temporary CLOB is created.
  // This method is called recursively to process all the triples block elements. 
  // ============================================================
  // Input parameters:
  //          stmt                            : the insert statement
  //          tb                              : the triples block from which to get the data
  //          modelName                       : the model name
  //          appendedClobs                   : collects the temporary CLOBs created
  // ============================================================
  // OUTPUT : 
  //          The created statement is updated with the new data. The caller
  //          should call execute()
  // ****************************************************************************
  private void addTBToInsert(PreparedStatement stmt, 
                             ASTTriplesBlock tb, 
                             String modelName, 
                             java.util.List<java.sql.Clob> appendedClobs)
      throws ParseException, java.sql.SQLException
  {
    ASTTripleAtom s, p, o;
    int pos = 0;
    stmt.setString(1, modelName);
    stmt.setInt(2, nonautoFlag); 
    s = (ASTTripleAtom) tb.jjtGetChild(0);
    checkQuadElement(s,++pos);
    stmt.setString(3, s.printSPARQLTextForUpd());

    p = (ASTTripleAtom) tb.jjtGetChild(1);
    checkQuadElement(p,++pos);
    stmt.setString(4, p.printSPARQLTextForUpd());

    o = (ASTTripleAtom) tb.jjtGetChild(2);
    checkQuadElement(o,++pos);
    // Objects longer than networkMaxStringSize are bound as temporary CLOBs. The caller owns
    // appendedClobs and must free them after the batch runs.
    if (QueryUtils.computeConstTermLen(o.name, o.litLang, o.litType) <=
        ctx.networkMaxStringSize)
    {
		stmt.setString(5, o.printSPARQLTextForUpd());
    }
    else{
      // long term: pass it as a temporary CLOB
		Clob big = CLOB.createTemporary(conn, false, CLOB.DURATION_SESSION);
		big.setString(1L, o.printSPARQLTextForUpd());
		stmt.setClob(5, big);
		appendedClobs.add(big);
    }
    // A 19c-compatible database takes two more binds, 6 and 7, for the network owner and name.
    // Older versions bind only 1-5, so the INSERT text must match the version test.
    if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c)){
    	stmt.setString(6, getNetworkOwnerOrNull(ctx.clnNetworkOwner));
    	stmt.setString(7, getNetworkNameOrNull(ctx.clnNetworkName));
    }
    stmt.addBatch();
    // The fourth child of a triples block is the next block, so each triple becomes one batch
    // entry. Recursion depth equals the number of triples, and every entry rebinds all parameters.
    if (tb.jjtGetNumChildren() == 4)
      addTBToInsert(stmt, (ASTTriplesBlock) tb.jjtGetChild(3), modelName,appendedClobs);
  }

  private void addTBToDelete(PreparedStatement stmt, 
                             ASTTriplesBlock tb, 
                             String modelName, String clnModelName, 
                             java.util.List<java.sql.Clob> appendedClobs)
     throws ParseException, java.sql.SQLException
  {

    ASTTripleAtom s,p,o;
    int pos = 0;
    // Bind layout of the delete statement: 1-4 alternate modelName and clnModelName, 5 and 7 carry
    // subject and predicate text, each followed by clnModelName at 6 and 8, 9 is the short object
    // text, 10 and 11 are the literal type and language, and 12 is the long object CLOB. The
    // object goes to exactly one of 9 and 12 and the other gets the filler value, so the statement
    // text must keep this order.
    stmt.setString(1, modelName);
    stmt.setString(2, clnModelName);
    stmt.setString(3, modelName);
    stmt.setString(4, clnModelName);
    s = (ASTTripleAtom) tb.jjtGetChild(0);
    checkQuadElement(s,++pos);
    stmt.setString(5, s.printSPARQLTextForUpd());
    stmt.setString(6, clnModelName);

    p = (ASTTripleAtom) tb.jjtGetChild(1);
    checkQuadElement(p,++pos);
    stmt.setString(7, p.printSPARQLTextForUpd());
    stmt.setString(8, clnModelName);

    o = (ASTTripleAtom) tb.jjtGetChild(2);

    // The type check on the object runs only on this short-term branch. A long object goes to
    // parameter 12 as a session-duration temporary CLOB, and 9 gets an empty string.
    if (QueryUtils.computeConstTermLen(o.name, o.litLang, o.litType) <=
        ctx.networkMaxStringSize) 
    {
      checkQuadElement(o, ++pos);
      stmt.setString(9, o.printSPARQLTextForUpd());
      stmt.setClob(12, (java.sql.Clob) null);
    }
    else {
      stmt.setString(9, "");
      Clob big = CLOB.createTemporary(conn, false, CLOB.DURATION_SESSION);
      big.setString(1L, o.printSPARQLTextForUpd());
      stmt.setClob(12, big);
      appendedClobs.add(big);
    }

    String objType = o.literalHasType() ? o.litType : null;
    String objLang = o.literalHasLang() ? o.litLang : null;

    stmt.setString(10, objType);
    stmt.setString(11, objLang);
    stmt.addBatch();
    if (tb.jjtGetNumChildren() == 4) {
      addTBToDelete(stmt,(ASTTriplesBlock)tb.jjtGetChild(3), modelName, clnModelName,appendedClobs);
    }
  }
  // ****************************************************************************
  // OPERATION  : checkAtomType
  // ============================================================
  // Enforces rules over allowed types in triples block depending of their positions: 
  // subject can be a UR or a BN and predicate can only be a UR.
  // This method is currently used only used when parsing SPARQL updates.
  // ============================================================
  // Input parameters:
  //          ast                     : the AST atom defining the triple element
  //          allowedPositionTypes    : the array of allowed triple atom types
  //          allowTypes              : flag indicating handling :
  //                                    - true: check against allowed types
  //                                    - false: check against disallowed types
  // ============================================================
  // OUTPUT : 
  // If any violation found : throws a ParseException
  // ****************************************************************************
  private void checkAtomType(ASTTripleAtom ast,
                             int[] allowedPositionTypes,
                             boolean allowTypes) throws ParseException
  {
    // With an empty array, allow mode rejects every atom and deny mode accepts every atom.
    if ( allowTypes )
    {
      boolean atomTypeFound = false;
      for (int i = 0; i < allowedPositionTypes.length; i++)
      {
	atomTypeFound = atomTypeFound ||
	  ( ast.type == allowedPositionTypes[i] );
      }
      if (!atomTypeFound )
      {
	throw new ParseException("Unexpected element in " +
				    "UPDATE DATA request:" +
				    ast.printSPARQLTextForUpd());
      }
    }
    else
    {
      for (int i = 0; i < allowedPositionTypes.length; i++)
      {
	if ( ast.type == allowedPositionTypes[i] )
	{
	  throw new ParseException("Unexpected element in " +
				      "UPDATE DATA request:" +
				      ast.printSPARQLTextForUpd());
	}
      }
    }
  }



  // ****************************************************************************
  // OPERATION  : checkQuadElement
  // ============================================================
  // Apply rules over the components of a quad (triplesblock + graph name) parsed
  // from an INSERT/DELETE DATA SPARQL statement. An error is thrown if any rule is violated.
  // ============================================================
  // Input parameters:
  //        ast   : the AST triples block node atom to check
  //        pos   : the position of the element within the quad
  //                (1: subject, 2: predicate, 3: object)
  // ============================================================
  // Output : None
  // ****************************************************************************
  private void checkQuadElement(ASTTripleAtom ast, int pos) throws ParseException
  {
     // pos is 1 for subject, 2 for predicate and 3 for object, and callers pre-increment from 0,
     // so the first call gets 1. Case 0 shares the predicate rule. Any other value is not checked.
     switch(pos)
    {
      case 0:
      case 2: checkAtomType(ast,PRED_TYPES_ARRAY,true); break;
      case 1: checkAtomType(ast,SUBJ_TYPES_ARRAY,true); break;
      // Subject and predicate use allow lists, while the object uses a deny list. Type 0 is the
      // variable type, so none of the three positions accepts a variable in a DATA request.
      case 3: checkAtomType(ast,OBJ_TYPES_ARRAY,false); break;
    }
  }

  // ****************************************************************************
  // OPERATION  : recordString
  // ============================================================
  // Inserts a string into a given table. The string length shouldn't exceed
  // the maximum supported in the target table column. If it does it is
  // truncated.
  // ============================================================
  // Input parameters:
  //        st             : the string to insert
  //        targTab        : the table to insert the string in (owned by the model owner)
  //        maxAllowedSize : the maximum string length
  // ============================================================
  // Output : None
  // ****************************************************************************
 private void recordString(String st, String targTab, int maxAllowedSize) throws java.sql.SQLException
 {
   // Truncates to maxAllowedSize characters, so a 10-character string with max 4 stores its first
   // 4. The target table must have exactly one column.
   if(st.length() > maxAllowedSize)
     st = st.substring(0, maxAllowedSize);
   // Owner and table names are enquoted before they are concatenated. The value itself is bound,
   // not inlined.
   String stmt = "INSERT INTO " + getSanitizedModelOwner() + "." +
     getSanitizedTabName(targTab) + " VALUES(?)";
   java.sql.PreparedStatement ps = null;
   try{
     log("Executing: \n" + stmt,debug);
     ps = conn.prepareStatement(stmt);
     ps.setString(1,st);
     int nup = ps.executeUpdate();
     log("Number of rows affected: " + nup,debug);
   }
   finally{
     try{
       if(ps!=null)ps.close();
     }
     catch(java.sql.SQLException sqe)
     {log("Exception found closing statement:" + sqe.getMessage(),debug);}
   }
 }

  // ****************************************************************************
  // OPERATION  : recordLongString
  // ============================================================
  // Inserts a long string into a given table as a sequence of numbered
  // pieces, each one at most maxAllowedSize characters long.
  // ============================================================
  // Input parameters:
  //        st             : the string to insert
  //        targTab        : the table to insert the string in (owned by the model owner)
  //        maxAllowedSize : the maximum length of a piece
  // ============================================================
  // Output : None
  // ****************************************************************************
  private void recordLongString(String st, String targTab, int maxAllowedSize) throws java.sql.SQLException
  {
    String piece = "";
    String rst = st;
    String tail = "";
    java.sql.PreparedStatement ps = null;
    int pos=0, count = 0;

    try{
      String targTabFQ = getSanitizedModelOwner() + "." +
        getSanitizedTabName(targTab);
      // Pieces are numbered from 0 and only the last one may be shorter. For length 10 and max 4
      // the rows are (0,"abcd"), (1,"efgh"), (2,"ij"). For length 8 the loop writes piece 0 and
      // the tail writes piece 1, which is 4 long. An empty string writes no row. maxAllowedSize
      // must be positive, otherwise pos never advances.
      while(rst.length() - pos > maxAllowedSize)
	{
	  piece = rst.substring(pos,maxAllowedSize+pos);
	  pos += maxAllowedSize;
	  String cstmt = "INSERT INTO " + targTabFQ + " VALUES(?,?)";
	  log("Executing: \n" + cstmt,debug);
	  ps = conn.prepareStatement(cstmt);
	  ps.setInt(1,count);
	  ps.setString(2,piece);
	  int nup = ps.executeUpdate();
	  log("Number of rows affected: " + nup,debug);
	  count++;
	}
      if(pos<rst.length())
	{
	  tail = rst.substring(pos);
	  String cstmt = "INSERT INTO " + targTabFQ + " VALUES(?,?)";
	  log("Executing: \n" + cstmt,debug);
	  ps = conn.prepareStatement(cstmt);
	  ps.setInt(1,count);
	  ps.setString(2,tail);
	  int nup = ps.executeUpdate();
	  log("Number of rows affected: " + nup,debug);
	}
    } finally{
      try{
	if (ps != null) ps.close();
      }
      catch(java.sql.SQLException sqe)
	{log("Exception found closing statement:"
	     + sqe.getMessage(),debug);}
    }
  }
  // ****************************************************************************
  // OPERATION  : extractTemplateVars
  // ============================================================
  // Extracts all the template variables from a SPARQL update statement (INSERT/DELETE template)
  // Template variables are variables that belong to the INSERT or DELETE template in a
  // MODIFY update operation (and not in the WHERE clause part)
  // ============================================================
  // Input parameters:
  //        stmt     : the parsed statement AST node
  //        hasInsertPattern : flag indicating if variables in object
  //                           position are included (true) or not (false)
  // ============================================================
  // Output : the set of all template variables (variable names)
  // ****************************************************************************
  private java.util.Set<String> extractTemplateVars(Node stmt, boolean hasInsertPattern)
  {
    log("Extracting template variables: includeObj=[" + hasInsertPattern + "]",debug);
    ASTTripleAtom tp;
    java.util.Set<String> s = new java.util.HashSet<String>(); // Keep template vars unique
    Node cn, ctn; // Current node
    java.util.Stack<Node> wk = new java.util.Stack<Node>();
    wk.push(stmt);
    while(!wk.isEmpty())
      {
	cn = wk.pop();
	log("  Current Node=[" + cn.toString() + "]",debug);
	// Ids 38 and 39 are the INSERT and DELETE templates. Only variables under them are collected,
	// so variables used only in WHERE are never returned.
	if(((SimpleNode)cn).id == 39
	   || ((SimpleNode)cn).id == 38)
	  {
	    log("  Found INSERT/DELETE template",debug);
	    java.util.Stack<Node> template = new java.util.Stack<Node>();
	    ASTTripleAtom tp2 =null;
	    template.push(cn);
	    while(!template.isEmpty())
	      {
		ctn = template.pop();
		log("    Current Template Node=[" + ctn.toString() + "]",debug);
		// In a triples block (id 47), index 2 is the object and is skipped unless hasInsertPattern
		// is set. Children from index 3 on are the following blocks and are walked the same way.
		if(((SimpleNode)ctn).id == 47)
		  {
			  // The first three children are the triple pattern elements
			  for(int i = 0 ; i < 3 ; i++)
				{
					if(((SimpleNode)((SimpleNode)ctn).jjtGetChild(i)).id == 73)
					{
		            	tp2 = (ASTTripleAtom) ctn.jjtGetChild(i);
		            	if(tp2.type == 0)
       			       	{
			       			log("      Found triple pattern template variable=[" + tp2.name + "] position=[" + i +"]",debug);
			       			if(i < 2 || hasInsertPattern)
			       			{
			       				log("        Adding triple pattern template variable=[" + tp2.name + "] position=[" + i +"]",debug);
			       				s.add(tp2.name);
			       			}
		        		}	
					}			
				}
				for(int i = 3; i < ctn.jjtGetNumChildren() ; i++)
				{
					template.push(ctn.jjtGetChild(i));
				}
		  }
		else if(((SimpleNode)ctn).id == 73)
		  {
		    tp = (ASTTripleAtom)ctn;
		    if(tp.type == 0)
		      {
			log("      Found graph template variable=[" + tp.name + "]",debug);
			log("        Adding graph template variable=[" + tp.name + "]",debug);
			s.add(tp.name);
		      }
		  }
		else
		  {
		    for(int i = 0 ; i < ctn.jjtGetNumChildren() ; i++)
		      template.push(ctn.jjtGetChild(i));
		  }
	      }
	  }
	else
	  {
	    for(int i = 0 ; i < cn.jjtGetNumChildren() ; i++)
	      wk.push(cn.jjtGetChild(i));
	  }
      }
    return s;
  }

  // ****************************************************************************
  // OPERATION  : insertConstVals
  // ============================================================
  // Inserts all of the constants found within the INSERT and/or the DELETE Block
  // of the UPDATE statement.
  // ============================================================
  // Input parameters:
  //        stmt        : the parsed statement AST node
  // ****************************************************************************
  private void insertConstVals(Node stmt)
    throws java.sql.SQLException, RDFException
  {
    log("Inserting constant values",debug);
    java.sql.CallableStatement ocs = null;
    java.util.Set<ASTTripleAtom> s = extractAllConstants(stmt);
    String type = null;
    java.util.List<java.sql.Clob> csList = new java.util.ArrayList<java.sql.Clob>();
    boolean batchIsLaunched = false;
    try{
      // The 19c call takes six binds: network owner, network name, value, literal type, language
      // and type code. The older call takes four. colIndex is reset per constant so the same order
      // serves both forms.
      String fmt =
		  (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c))
		  ?   
		  "declare\n"
		  + " dummy1 number;\n"
		  + " dummy2 number;\n"
		  + " dummy3 boolean;\n"
		  + "begin\n"
		  + " mdsys.sdo_rdf.parse_object_node(?,?,?,?,?,?,dummy1,dummy2,dummy3);\n"
		  + "end;"
		  :
		  "declare\n"
		  + " dummy1 number;\n"
		  + " dummy2 number;\n"
		  + " dummy3 boolean;\n"
		  + "begin\n"
		  + " mdsys.sdo_rdf.parse_object_node(?,?,?,?,dummy1,dummy2,dummy3);\n"
		  + "end;"  ;

      ocs = conn.prepareCall(fmt);
      int colIndex = 1;

      // Driver deferred insert execution
      for(ASTTripleAtom tp : s)
      {
    	colIndex = 1; 
	// The type codes map as 1 to UR, 2 and 5 to TL, 3 to PL and 4 to PL@. Blank nodes (11) are
	// skipped. Any other type aborts the whole call before this constant is bound, and the batch
	// is not executed.
	switch(tp.type)
	  {
	  case 1: type = "UR"; break;
	  case 2: type = "TL"; break;
	  case 3: type = "PL"; break;
	  case 4: type="PL@"; break;
	  case 5: type = "TL"; break;
	  case 11: continue; // blank nodes are skipped
	  default: throw new 
                  RDFException("Unknown "
			       + "value_type found in update statement");
	  }
	
	if(ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c)){
    	ocs.setString(colIndex++, getNetworkOwnerOrNull(ctx.clnNetworkOwner));
    	ocs.setString(colIndex++, getNetworkNameOrNull(ctx.clnNetworkName));
    }
	
	// A value over the network limit is sent as a CLOB and its type code gets an extra L, for
	// example TL becomes TLL. Any type without a long form, such as a URI, becomes UK.
	if (QueryUtils.computeConstTermLen(tp.name, tp.litLang, tp.litType) > 
	    ctx.networkMaxStringSize) 
	  {
	    Clob bigClob = CLOB.createTemporary(conn, false, CLOB.DURATION_SESSION);
	    bigClob.setString(1L, tp.name);
	    ocs.setClob(colIndex++, bigClob);
        switch(tp.type)
    	{
    	case 2: type = "TLL"; break;
    	case 3: type = "PLL"; break;
    	case 4: type="PLL@"; break;
    	case 5: type = "TLL"; break;
    	default: type="UK"; break;
    	}
		csList.add(bigClob);
	  }
	else ocs.setString(colIndex++, tp.name);

	// This is appended after the long-form choice, so a long typed literal on 20c sends "TLL
	// SKIP_NORM=T ".
	if(ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_20c))
		  type+= " SKIP_NORM=T ";
	
	ocs.setString(colIndex++, tp.litType);
	ocs.setString(colIndex++, tp.litLang);
	ocs.setString(colIndex++, type);

        String dbgStr = tp.name;
	// Values up to 500 characters are logged whole. Longer ones log only their first 20
	// characters.
	if(dbgStr.length()<=500)
	  log("Inserting value=[" + ctx.clnNetworkOwner + "][" + ctx.clnNetworkName + "][" + tp.name+"]["+tp.litType+"]["+tp.litLang+"]["+type+"]",debug);
	else
	  log("Inserting value=[" + ctx.clnNetworkOwner + "][" + ctx.clnNetworkName + "][" + dbgStr.substring(0,20)+"...]["+tp.litType+"]["+tp.litLang+"]["+type+"]",debug);
	ocs.addBatch();
	batchIsLaunched = true;
      }// For inserts
     	// The batch runs only if at least one non-blank constant was added. The set may be empty
     	// or hold only blank nodes.
     	if(batchIsLaunched){	
     		ocs.executeBatch();
     		cleanupClobs(csList);	
     	}
 
    
    }// try
    finally{
      try{
	if(ocs!=null)ocs.close();
      }
      catch(java.sql.SQLException sqe){
	log("Exception found closing ocs:" + sqe.getMessage(),debug);
      }
      
      cleanupClobs(csList); // Also released here when an SQL error occurs
    }

  }

  // ****************************************************************************
  // OPERATION  : extractAllConstants
  // ============================================================
  // Extracts all the constant terms from a SPARQL update statement
  // ============================================================
  // Input parameters:
  //        stmt  : the parsed SPARQL update statement (AST)
  // ============================================================
  // Output : 
  //        The set of all matching constant terms coded as a 
  //        ASTTripleAtom node.
  // ****************************************************************************
  private java.util.Set<ASTTripleAtom> extractAllConstants(Node stmt)
  {
    log("Extracting template constants",debug);
    ASTTripleAtom tp;
    java.util.Set<ASTTripleAtom> s = new java.util.HashSet<ASTTripleAtom>(); // Keep template constants unique
    Node cn; // Current node
    java.util.Stack<Node> wk = new java.util.Stack<Node>();

    wk.push(stmt);
    while(!wk.isEmpty())
      {
	cn = wk.pop();
        log("    Current Template Node=[" + cn.toString() + "]",debug);
	if(((SimpleNode)cn).id == 73)
	  {
	    tp = (ASTTripleAtom) ((ASTTripleAtom) cn);
	    if(tp.type != 0)
	      {
		log("      Found template constant=[" + tp.name + "]",debug);
		s.add(tp);
	      }
	  }
	else if(((SimpleNode)cn).id == 34 ||
		((SimpleNode)cn).id == 35)
	  continue;// We pick up graphs from the query block constructor
	else
	  {
	    // The top-level query node adds its WITH, default and named graphs as URI constants, and
	    // its children are still walked afterwards.
	    if(((SimpleNode)cn).id == 37)
	      {
		SparqlSourceDescriptor srcDesc = ((ASTTopLevelQueryNode)cn).getsourceDesc();
		if(srcDesc.getWithGraph() != null)
		  {
		    log("      Found template constant=[" + srcDesc.getWithGraph() + "]",debug);
		    s.add(uriToTripleAtom(srcDesc.getWithGraph()));
		  }
		for(String st : srcDesc.getDefaultGraphs()) 
		  {
		    log("      Found template constant=[" + st + "]",debug);
		    s.add(uriToTripleAtom(st));
		  }
		for(String st : srcDesc.getNamedGraphs())
		  {
		    log("      Found template constant=[" + st + "]",debug);
		    s.add(uriToTripleAtom(st));
		  }	    
	      }
	    for(int i = 0 ; i < cn.jjtGetNumChildren() ; i++)
	      wk.push(cn.jjtGetChild(i));
	  }
      }
    return s;
  }

  private ASTTripleAtom uriToTripleAtom(String uri)
  {
    // Type 1 is the URI type, so insertConstVals sends these with the UR code.
    ASTTripleAtom s = new ASTTripleAtom(73);
    s.type = 1;
    s.name = QueryUtils.unwrapUri(uri);
    return s;
  }

  // ****************************************************************************
  // OPERATION  : isMissingTabsException
  // ============================================================
  // Checks if the SQL exception is expressing a missing table or view.
  // ============================================================
  // Input parameters:
  //          sqe  : the SQL exception
  // ============================================================
  // Output : true if the table or view does not exist, false otherwise
  // ****************************************************************************
  private boolean isMissingTabsException(java.sql.SQLException sqe)
  {
     // ORA-00942 is Oracle's "table or view does not exist". The vendor code is checked first and
     // the message text second.
     if (sqe.getErrorCode() == 942)
	return true;
    else if (sqe.getMessage().contains("ORA-00942"))
      return true;
    else
      return false;
  }

    
  // ****************************************************************************
  // OPERATION  : hasIllegalChar 
  // ============================================================
  // Check if the given SPARQL Update statement does contain unescaped 
  // Unicode characters. 
  // ============================================================
  // Input parameters:
  //          stmt   : the SPARQL Update statement
  // ============================================================
  // Output : 
  //          The index of the first unescaped Unicode character found
  //          within the input string, -1 if not unescaped Unicode 
  //          characters are found.
  // ****************************************************************************
  private int hasIllegalChar(String stmt){
    if(stmt!=null)
      for(int i = 0 ; i<stmt.length()  ; i++){
	// Anything above 0x7F, that is outside 7-bit ASCII, counts as unescaped. A null statement
	// returns -1.
	if(stmt.codePointAt(i) > 0x007f){
	  return i;
	}
      }
    return -1;
  }


  // ****************************************************************************
  // OPERATION  : checkForUnescapedChars 
  // ============================================================
  // Check if the given SPARQL Update statement does contain unescaped Unicode 
  // characters. 
  // ============================================================
  // Input parameters:
  //          sparqlStmt   : the SPARQL Update statement
  // ============================================================
  // Output : None
  // throws RDFException if Unicode characters are found, nothing otherwise 
  // ****************************************************************************
  private void checkForUnescapedChars(String sparqlStmt)
    throws RDFException
  {
    log("Checking for unescaped Unicode or special characters",debug);
    int ucidx = hasIllegalChar(sparqlStmt);
    if(ucidx> -1)
      throw new RDFException("Unescaped special character or Unicode character: " 
							    + sparqlStmt.charAt(ucidx));
  }
    
  // ****************************************************************************
  // OPERATION  : buildBindVarLog
  // ============================================================
  // Build a printable (for logging) representation of a set of bind values
  // ============================================================
  // Input parameters:
  //          ab  : the set of bind values
  // ============================================================
  // Output : A string containing the printable representation of the bind values
  // ****************************************************************************
  private String buildBindVarLog(String[] ab){
    // "Bind Vals=" is 10 characters, so the 10-space indent lines every later value up under the
    // first bracket. An empty array yields only the header.
    StringBuffer ret = new StringBuffer("\n");
    ret.append("Bind Vals=");
    for(int i=0 ; i < ab.length ; i++)
      {
	if(i>0)
	  ret.append("\n          ");
	ret.append("[").append(ab[i]).append("]");
      }
    return ret.toString();
  }


  // ****************************************************************************
  // OPERATION  : getSQLSelectHint
  // ============================================================
  // Builds the hint for a SELECT statement based on the parallel and ods flags set
  // for the current Update operation (session).
  // ============================================================
  // ============================================================
  // OUTPUT : The generated hint 
  // ****************************************************************************
  private String getSQLSelectHint()
  {
    String txt = "";
    if(parallel || ods)
      {
	txt += " /*+";
	if(parallel)
	  {
	    txt +=" PARALLEL";
	    if(dop > 0)
	      txt +="(" + Integer.toString(dop) + ")";
	  }
	if(ods_level > 0)
	  txt += " DYNAMIC_SAMPLING(" + Integer.toString(ods_level) + ")";
	txt += " */ ";
      }
    return txt;
  }


  // ****************************************************************************
  // OPERATION  : getSQLInsertHint
  // ============================================================
  // Builds the hint for an INSERT statement based on the append and parallel
  // flags set for the current update (session). 
  // ============================================================
  // ============================================================
  // OUTPUT : The generated hint if needed. 
  // ****************************************************************************
  private String getSQLInsertHint()
  {
    String txt = "";
    if(safeForHints)
      {
        if(append || parallel)
	  {
	    txt+=" /*+";
	    if(append)
	      txt += " APPEND";
	    if(parallel)
	      {
		txt +=" ENABLE_PARALLEL_DML PARALLEL";
		if(dop > 0)
		  txt +="(" + Integer.toString(dop) + ")"; 
	      }
	    txt +=" */ ";
	  }
      }
    return txt;
  }

  // ****************************************************************************
  // OPERATION  : getTripleConstructorFlag
  // ============================================================
  // Computes the value to be used by the Triple constructor for the STORAGE_FLAG
  // object attribute. Returned value depends on the network storage form.
  // ============================================================
  // ============================================================
  // OUTPUT : The in-line Triple constructor for the STORAGE_FLAG. 
  // ****************************************************************************
  private String getTripleConstructorFlag()
  {
    String fl = "to_number(0)";
    // The initial 0 is always overwritten: the UNESC storage form gives 3 and every other form
    // gives 5. networkStorageForm must not be null.
    if(this.ctx.networkStorageForm.equals("UNESC"))
      fl = "to_number(3)";
    else
      fl = "to_number(5)";
    return fl;
  }

  private static class GraphsInfo
  {
    public long[] dgids = null;
    public long[] ngids = null;
    public String[] dmodels = null;
    public long[] dmids = null;
    public int flag = 0;

    /**
     * A null array prints only its label, so every section still appears in the dump.
     */
    public String dump()
    {
      StringBuffer sb = new StringBuffer("");
      sb.append("Default GIDs: ");
      if (dgids != null)
	oracle.spatial.rdf.server.UpdateEngine.dumpArray(dgids, sb);
      sb.append("\n");
      sb.append("Named GIDs: ");
      if (ngids != null)
	oracle.spatial.rdf.server.UpdateEngine.dumpArray(ngids, sb);
      sb.append("\n");
      sb.append("Default Models: ");
      if (dmodels != null)
	  oracle.spatial.rdf.server.UpdateEngine.dumpArray(dmodels, sb);
      sb.append("\n");
      sb.append("Default Model IDs: ");
      if (dmids != null)
	oracle.spatial.rdf.server.UpdateEngine.dumpArray(dmids, sb);
      sb.append("\n");
      sb.append("flag: ["+flag+"]");
      return sb.toString();
    }
  }

  private String getSanitizedAppColName() throws java.sql.SQLException
  {
    // The column defaults to TRIPLE only when appTabName is null. Otherwise appColName is used.
    return QueryUtils.enquoteNameSQLName((appTabName == null ? "TRIPLE" 
					  : appColName));
  }

  private String getSanitizedModelOwner() throws java.sql.SQLException
  {
    return QueryUtils.enquoteNameSQLName(modelOwner);
  }

  private String getSanitizedAppTabOwner() throws java.sql.SQLException
  {
    return QueryUtils.enquoteNameSQLName((appTabName == null ? ctx.clnNetworkOwner : 
				       modelOwner));
  }

  private String getSanitizedAppTabName() throws java.sql.SQLException
  {
    // Without an application table, the name is the network name plus "#RDFT_" plus the model, so
    // network NET and model M give NET#RDFT_M. That table is owned by the network owner.
    return getSanitizedTabName((appTabName == null ? (ctx.clnNetworkName + 
					    "#RDFT_" + applyModel) : 
             appTabName));
  }

  private String getSanitizedTabName(String tabName) throws java.sql.SQLException
  {
    return QueryUtils.enquoteNameSQLName(tabName);
  }

  // Builds an INDEX hint: the configured application index if any, otherwise
  // (when allowed) one of the network link indexes selected by idxKind.
  private String getSanitizedAppIdxHint(int idxKind, boolean allowNetworkIdx) throws java.sql.SQLException
  {
    String hint = "";
    // A configured application index always wins.
    if(appIdxName.length() > 0)
      {
	String idx = QueryUtils.enquoteNameSQLName(appIdxName);
	hint = " /*+ INDEX(s " + idx + ") */ ";
      }
    else if(useIdxForSchPvt && allowNetworkIdx && !ctx.clnNetworkOwner.equals("\"MDSYS\""))
      {
	String idx = null;
	// idxKind 0 selects the PCSGM link index and 1 the H link index. Any other kind gives no hint.
	if(idxKind == 0)
	  idx = QueryUtils.simpleSQLName(ctx.clnNetworkName + "#RDF_LNK_PCSGM_IDX", 128);
	else if(idxKind == 1)
	  idx = QueryUtils.simpleSQLName(ctx.clnNetworkName + "#RDF_LNK_H_IDX", 128);
	if(idx != null)
	  hint = " /*+ INDEX(s " + idx + ") */ ";
      }
    return hint;
  }

  private String getSanitizedLiteral(String literal) throws java.sql.SQLException
  {
    return QueryUtils.enquoteLiteral(literal);
  }

  private String getCompressClause() throws java.sql.SQLException
  {
    String compClause = " ";
    // COMPRESS is emitted only on Enterprise Edition. Otherwise the clause is a single space.
    if(QueryUtils.isEnterpriseEditionDB(conn))
      compClause = " COMPRESS";
    return compClause;
  }

  private String getNoLoggingClause()
  {
    return " NOLOGGING";
  }

  private String getParallelClause()
  {
    String parClause = "";
    if(parallel)
      parClause = " PARALLEL";
    return parClause;
  }
}
