package oracle.spatial.rdf.server;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTUnaryOperator;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

public class RelationalBGP implements SPARQLBGP{
  
  public final static Long DEFAULT_GEOMETRY_SRID = Long.parseLong("8307");
  
  /**
   * Maps a function name to its return type at index 0, followed by the expected type of each
   * argument.
   */
  private static HashMap<String, List<String>> geo_functionArgsMap = new HashMap<String, List<String>>();
  /**
   * Functions whose geometry arguments must be brought to one common SRID before the SQL is
   * generated.
   */
  private static Set<String> geo_funtionRequiringSridTransformationSet = new HashSet<String>();
  
  private SQLGenContext ctx = null;
  
  /**
   * Type family first seen for each variable. A variable may not later be used with another
   * family.
   */
  private Map<String,String> DatatypeFam_for_var;
  
  /**
   * SRIDs recorded per variable. The first element in iteration order is the one used as that
   * variable's SRID.
   */
  private Map<String,Set<Long>> Geometry_VarSRID;
  
  /**
   * Keyed by "<alias>.<var>".
   */
  private Map<String,String> Geometry_VarDimension;
  
  /**
   * Keyed by "<Tmap>+<column name without double quotes>".
   */
  private HashMap<String, LtcTabRowInfo> LtcRowInfo_for_Tmap_plus_Col;
  
  private Map<String, CSRinfo> CSRinfo_for_CSRkey;
  
  private HashMap<String, RRTabRowInfo> RRrowInfo_for_MatchingRow;
  
  /**
   * Keyed by "<var>+<CSR alias>". Values are lists of occurrences, each preceded by a separator
   * character.
   */
  private HashMap<String, String> FullOccInfo_for_VarPlusCSRAlias;
      
  /**
   * Raised when a filter argument's type does not fit what the function expects.
   */
  public class SpatialArgTypeException extends SpatialFilterHandler.SpatialArgException
  {
    SpatialArgTypeException(String msg)
    {
      super(msg);
    }
  }
  
  
  /**
   * Wraps the value in single quotes and doubles embedded quotes. For example, it's becomes
   * 'it''s'. A null input becomes the text 'null'.
   */
  private static String toSqlStringLiteral(String s)
  {
    return "'" + String.valueOf(s).replace("'", "''") + "'";
  }
  
  /*
   * Walks a (geo) filter expression tree node by node and produces the SQL fragments
   * and the SRID/dimension metadata for each variable, literal and function call.
   */
  private R2R2MatSPARQLFilterMap genFilter_v3_expWalker(
                      MCSR mcsr,
                      String clpovMode, // processing mode, e.g. "VALIDATION_ONLY"
                      String currentScope,  // OUTER_LEVEL for outerFilter, rest for the levels the filter might be currently placed
                      Node n, // ASTTripleAtom or ASTUnaryOperator or ASTFunctionCall
                      String expectedType,
                      Stack<Node> expNodeStack, // its size is used for indenting the verbose logging
                      SpatialFilterHandler filter_handler,
                      String CSRAlias,
                      int CSRAlias_offset, // the row inside the table corresponding to: CSRAlias
                      RRTabRowInfo RRrowInfo,
                      String RRrL,
                      Set<String> currentScope_varnames, // the set of variable names from a scope
                      NatVarOpt_Info natVarOptInfo,
                      List<List<String>> VarMapMatrix,
                      List<List<String>> VarColNameMatrix) throws RDFException, SpatialArgTypeException 
  {
    // In VALIDATION_ONLY mode this returns null and only checks types and scopes. Otherwise it
    // returns the SQL slots for node n.
    log("========> genFilter_v3_expWalker called: callStackLevel="+ expNodeStack.size());
    
    /* push expression at each new recursion level: */
    expNodeStack.push(n);
    
    R2R2MatSPARQLFilterMap currentExpressionFilterMap = null;
    String ltypeStr = "";
    String expectedTypeFamily = TYPE_FAMILY(expectedType);
    
    String myIndent = "";
    // Two spaces per stack level. After the push, a depth of 1 gives two spaces.
    for (int i = 0; i < expNodeStack.size(); i++) {
      myIndent += "  ";
    }
    log( "[GFV3W] "+ myIndent +" genFilter_v3_expWalker for node:" + n.toString() );
    log( "[GFV3W] "+ myIndent +"     numchildren: " + n.jjtGetNumChildren() );
    log( "[GFV3W] "+ myIndent +"    expectedType: " + expectedType );
    log( "[GFV3W] "+ myIndent +" expectedTypeFam: " + expectedTypeFamily );
    log( "[GFV3W] "+ myIndent +"        CSRAlias: " + CSRAlias );
    
    String colName = null;
    String colType = null;
    
    Long function_srid = null;
    
    String function_geoDimension = null;
    
    String force_empty_filter = "'EMPTY'" + " || " + "'EMPTY'";


    // With no children, n must be an ASTTripleAtom. Otherwise the cast below throws
    // ClassCastException.
    if (n.jjtGetNumChildren() == 0 ) 
    { // in other words: n is an ASTTripleAtom
      ASTTripleAtom atom = (ASTTripleAtom)n;
      
      log( "[GFV3W] "+ myIndent +"            LEAF: " + ((SimpleNode)n).dumpToStr("") );
      log( "[GFV3W] "+ myIndent +"           CLASS: " + n.getClass() );
      log( "[GFV3W]" );

      String TYPE_FAMILY_litType = null;
      if ( atom.litType != null ) 
      {
        TYPE_FAMILY_litType = TYPE_FAMILY( atom.litType ); 
      }
      
      // Placeholder values, kept for any path that never resolves a mapped column.
      colName = "MAPPING_COL_NAME_EXCEPTION";
      colType = "MAPPING_COL_TYPE_EXCEPTION";


      int comp_idx = -1; 
      int occ_idx = -1;
      int paTmap_len = -1;
      
      RRTabRowInfo rowInfo = null;
      String occInfo = null;
      
      // In validation mode, constants need no checking and yield null. The parent treats a null
      // child map as "skip" in that mode only.
      if ( clpovMode.equals("VALIDATION_ONLY") && atom.type != 0 ) // not a variable atom
      {
        log("Validation skipped for non-var atom: " + atom.name);
        return currentExpressionFilterMap;
      }
      
      switch ( atom.type )
      {
        case 0 : /* 0 - ASTTripleAtom.ATOM_TYPE_VAR */
          
          ltypeStr = "''"; /* couldn't identify the ltypeStr --> leave it blank */
          Long geom_obj_srid = null;
          function_geoDimension = "";
          
          log( "[GFV3W] "+ myIndent +" VAR-ATOM: ASTTripleAtom.ATOM_TYPE_VAR: "+ ASTTripleAtom.ATOM_TYPE_VAR );
          
          String value_name = "";
          String argument_type;
          
          // Inner scopes (TPAT or UAROW) resolve the variable to a mapped column through the CSR
          // tables. OUTER_LEVEL resolves it through the NatVarOpt structure of the joined result.
          if ( !currentScope.equals("OUTER_LEVEL") )
          {
            /* PROCEED --> running TPAT or UAROW condition handling */
           
            log( "[GFV3W] "+ myIndent +" running TPAT or UAROW condition handling" );
            
            // A variable outside the current scope is not validated here and yields null.
            if ( clpovMode.equals("VALIDATION_ONLY") && currentScope_varnames != null ) {
              if ( ! currentScope_varnames.contains( atom.name ) ) {
                log( "[GFV3W] "+ myIndent +" This variable (" + atom.name + ") is NOT present in current scope ("+ currentScope 
                     +"): SKIP VALIDATION for this var" );
                return currentExpressionFilterMap;
              }
            }

            
            /* 1. find the CSR holding the variable and its occurrence info */
            
            log( "[GFV3W] "+ myIndent +" Looking for the CSR that holds the variable " + atom.name );
            
            occInfo = null;
            CSRinfo csr = null;
            // The key is "<var>+<CSR alias>". The search stops at the first CSR in key-list order
            // that has occurrence info for this variable.
            for ( String CSRkey : mcsr.getCSRKeyList() ) {
              csr = CSRinfo_for_CSRkey.get(CSRkey);
             
              log( "  [GFV3W] "+ myIndent +" at CSRAlias="+ csr.getCSRAlias() );
                             
              occInfo = (String) FullOccInfo_for_VarPlusCSRAlias.    get( atom.name + "+" +csr.getCSRAlias() );

              if ( occInfo != null ) {
                log( "    [GFV3W] "+ myIndent +" FOUND at CSRAlias="+ csr.getCSRAlias() );
                break; 
              }
            }
            
            // When no CSR matches, csr still points at the last one visited, so the check relies
            // on occInfo being null.
            if ( csr == null || occInfo == null ) {
              throw new RDFException( "No CSR holding var " + atom.name );
            }
            
            // Only the first occurrence is used. The leading character is dropped, then everything
            // from the first "+" on is discarded. For example, "+X:2+Y:0" becomes "X:2".
            occInfo = occInfo.substring(1);
            occInfo = occInfo.split("\\+")[0]; // we consider the FIRST occInfo: there may be [0:n] occInfo elements in the occInfo String

            if ( !"TPAT_LEVEL".equals( currentScope ) ) {
              // Outside TPAT_LEVEL, the offset is reduced modulo the UA row count to pick the
              // alias and RRrL. For example, offset 5 with 3 rows gives index 2. A count of zero
              // would raise ArithmeticException.
              int currentIdx = CSRAlias_offset % csr.getUArowsCount();
              CSRAlias = csr.sAliasArray.get(currentIdx);
              
              log( "[GFV3W] "+ myIndent +" CSRAlias from sAliasArray: " + CSRAlias );
              
              RRrL              =  csr.   RRrLArray.get(currentIdx);
              
              log( "[GFV3W] "+ myIndent +"         RRrL from CSRelem: " + RRrL );
            }
            
            String paTmap_comp_name;
            
            /* Split the occInfo into the triple pattern component name and the occurrence index: */
            {
              log( "[GFV3W] "+ myIndent +" occInfo for atom.name=" + atom.name + " is: " + occInfo ); 

              paTmap_comp_name = occInfo.split(":")[0];
              // occInfo must have the form "<component>:<integer>". A non-numeric index raises
              // NumberFormatException.
              occ_idx = Integer.parseInt( occInfo.split(":")[1] );

              if ( RRrowInfo != null )
              {
                // the right RRrowInfo has been already passed to this function from above: let's use it!   
                rowInfo = RRrowInfo;
              } else {
                // --------------------------------------------------------
                // The RRrL elements and the occurrences are 1:1 related, so
                // the 'occ_idx' value gives us the index position:
                //   * we convert this RRrL into a list of 'strings', split by ":" 
                //   * then we get the string associated to this 'occ_idx' element
                // --------------------------------------------------------
                String [] rrrLstr = RRrL.substring( 1, RRrL.length() ).split(":");
                List<String> rrrl_as_a_list = new ArrayList<String>( Arrays.asList( rrrLstr ) );
                
                // occ_idx must be a valid position in the split RRrL. For example, ":r1:r2" with
                // occ_idx 1 selects "r1" after the leading character is dropped, giving ["", "r1",
                // "r2"].
                rowInfo =
                   RRrowInfo_for_MatchingRow.get( 
                                      rrrl_as_a_list.get(occ_idx).toString() 
                                   );
              }
            }
            
            log( "[GFV3W] "+ myIndent +" RRrowInfo for occInfo=" + occInfo +" is: " );
            log( "[GFV3W] "+ myIndent +" [RRrowInfo] "+ 
                  rowInfo.toString().
                    toString().
                    replaceAll("\n", "\n[GFV3W] [RRrowInfo] "+ myIndent +" ")
            ); 
            
            comp_idx = convert_comp_name_to_comp_idx( paTmap_comp_name, rowInfo.paTmap );

            log( "[GFV3W] "+ myIndent +" position in triple pattern: " + paTmap_comp_name + " comp_idx: " + comp_idx );
            
            // Only the object position (index 2) is accepted for a variable inside a geo filter.
            // Any other position raises RDFException.
            if ( comp_idx != 2 ) // 2: object position
            { // This check is made specifically to the context of a geo filter expression!
              throw new RDFException("Not handled yet: Variable used in GeoSparql filter appears in position other than object: " + paTmap_comp_name);
            }
            
            List<Integer> exprTypes = rowInfo.exprTypes; // expression type list
            
            Integer exprTypes_item_val = exprTypes.get(comp_idx); 
            log( "[GFV3W] "+ myIndent +" expression type: " + exprTypes_item_val ); 
            
            // Only single-expression COLUMN mappings can be used as filter arguments. Other
            // expression types are rejected with the typed argument exception.
            if ( exprTypes_item_val != RRTabRowInfo.MapExprType_COLUMN )
            {
              String msj = " (for NOW) returning COND_FALSE: Variable (" + atom.name +") "+
                           "used in GeoSparql filter has non-COLUMN mapping: " + exprTypes_item_val;
              
              throw new SpatialArgTypeException( msj );
            }
            
            String termType = rowInfo.termTypes.get(comp_idx); // term type
            List strList = rowInfo.strLists.get(comp_idx);
            List colList = rowInfo.colLists.get(comp_idx);
            List colTypeList = rowInfo.colTypeLists.get(comp_idx);
            String   oDataType = rowInfo.oDataType;
            
            // Only the first column of the component's column list is used.
            int colList_local_idx = 0;

            colType = (String) colTypeList.get(colList_local_idx);
            colName = (String) colList.get(colList_local_idx);
            
            log( "[GFV3W] "+ myIndent +" colName: " + colName );
            log( "[GFV3W] "+ myIndent +" colType: " + colType );
            log( "[GFV3W] "+ myIndent +" expectedTypeFam: " + expectedTypeFamily );
            
            // The expected family must pair with this exact column type. The NUMERIC family pairs
            // with column type NUMBER.
            if (
                   ( expectedTypeFamily.equals( "SDO_GEOMETRY" ) && "SDO_GEOMETRY".equals(colType) ) ||
                   ( expectedTypeFamily.equals( "BOOLEAN"      ) && "BOOLEAN"     .equals(colType) )   ||
                   ( expectedTypeFamily.equals( "STRING"      ) && "STRING"     .equals(colType) )   ||
                   ( expectedTypeFamily.equals( "NUMERIC"      ) && "NUMBER"     .equals(colType) )   
                   
               ) 
            {
              // ... ok then, just ...
            } else {
              // oh! we've got the WRONG type
              
              if ( !expectedTypeFamily.equals( "SDO_GEOMETRY" ) && Geometry_VarSRID.containsKey( atom.name ) ) {
                // The variable is dropped from the SRID map once it is used where a non-geometry
                // type is expected. Later SRID lookups for it then fail or yield null.
                Geometry_VarSRID.remove( atom.name );
                log("removed from Geometry_VarSRID (filter expects diff datatype family="+ expectedTypeFamily +"): var="+ atom.name);
              }
              
              String msj = "Inappropriate column type " + colType + 
                                            " ... Expecting a type compatible with " + expectedType; 
              throw new SpatialArgTypeException( msj );  
            }
            
            argument_type = expectedType;
        
            String colTypeFamily = expectedTypeFamily;

            // The first type family recorded for a variable wins. Because this map is a field, it
            // persists across calls, and any later use with another family is rejected.
            if ( !DatatypeFam_for_var.containsKey( atom.name ) ) 
            { // remember the type family of the var for later checks, as shown after the 'else'
              DatatypeFam_for_var.put( atom.name, colTypeFamily );
              
              log("added to DatatypeFam_for_var: " + DatatypeFam_for_var);
            }
            else 
            {             
              if ( !colTypeFamily.equals( DatatypeFam_for_var.get( atom.name ) ) )
              {
                // oh! we've got the WRONG type: throw exception...
                log( "var "+ atom.name +" is already categorized as type " + 
                     DatatypeFam_for_var.get( atom.name ) +": It cannot also have another type: " +
                     "column type="+ colType +" expectedTypeFam="+ expectedTypeFamily );
                
                String msj = "var "+ atom.name +" is already categorized as type " + 
                             DatatypeFam_for_var.get( atom.name ) +": It cannot also have another type: " +
                             "column type="+ colType;

                throw new SpatialArgTypeException( msj );
              }
                   
            }
            
            if ( colTypeFamily.equals( "SDO_GEOMETRY" ) )         
            {
              /* start multi-SRID handling --> geom_obj_srid */
              
              String LtcRowInfo_key = rowInfo.Tmap +"+"+ colName.replaceAll("\"","");
              
              
              log( "[GFV3W] "+ myIndent +" Starting multi-SRID handling for var "+ atom.name 
                   +" at "+ currentScope +" filter handling level" );

              log( "[GFV3W] [SRID] "+ myIndent +" SDO_GEOMETRY retrieving metadata for var "+ atom.name 
                   + " associated to the column name "+ colName 
                   +" from LtcRowInfo_for_Tmap_plus_Col with key "+ LtcRowInfo_key 
              );

              // The key is Tmap + "+" + the column name with double quotes removed. For example,
              // Tmap "T1" and column "GEOM" in double quotes give "T1+GEOM". An entry must exist,
              // since it is dereferenced for logging right below.
              LtcTabRowInfo ltcRowInfo = LtcRowInfo_for_Tmap_plus_Col.get( LtcRowInfo_key );
              
              log( "[GFV3W] [SRID] "+ myIndent +" LtcRowInfo.toString(): "+ ltcRowInfo.toString() );
              log( "[GFV3W] [SRID] "+ myIndent +" LtcRowInfo.getDimArrayConstructor(): "+ ltcRowInfo.getDimArrayConstructor() );     

              // This dimension array is passed into getDimArrayConstructor, and whatever that call
              // returns is used as the geometry dimension.
              function_geoDimension = "sdo_dim_array(sdo_dim_element('LONGITUDE','-180','180','10'),"+
                                      "sdo_dim_element('LATITUDE','-90','90','10'))";
              function_geoDimension = ltcRowInfo.getDimArrayConstructor( function_geoDimension );
              
              log( "[GFV3W]  [SRID] "+ myIndent +" geoDimension "+ "[DimArrayConstructor] : "+ function_geoDimension ); 
               
              
              // A column without SRID metadata is treated as DEFAULT_GEOMETRY_SRID.
              if ( ltcRowInfo.getSRID() == null ) {
                geom_obj_srid = DEFAULT_GEOMETRY_SRID;
                log( "[GFV3W] "+ myIndent +" Using the SRID by default " + DEFAULT_GEOMETRY_SRID);
              } else {
                geom_obj_srid = Long.valueOf( ltcRowInfo.getSRID() );
              }
     
              log( "[GFV3W] "+ myIndent +" Finishing multi-SRID handling for var "+ atom.name 
                   +" at "+ currentScope +" filter handling level" );
            }
            
            // Validation stops here, after scope, position, mapping-type, column-type and SRID
            // checks, and returns null without building any SQL.
            if (clpovMode.equals("VALIDATION_ONLY") ) {
              log( "Validation successful for var: " + atom.name );
              return currentExpressionFilterMap;
            }
            
            value_name = CSRAlias +"."+ colName;
             
            currentExpressionFilterMap = new R2R2MatSPARQLFilterMap( argument_type, value_name, geom_obj_srid );
            
            log( "[GFV3W] finally, col_srid (for var "+ atom.name +"): "+ geom_obj_srid );
            
          }
          else /* currentScope.equals( "OUTER_LEVEL" ) */
          {
            /* below: get the CSRAlias mapped here to build the OUTER_CONDITION part of our predicate filter */
            
            log( "[GFV3W] "+ myIndent +" running OUTER condition handling" );
            log( "[GFV3W] "+ myIndent +" natVarOptInfo: " + natVarOptInfo.toString() );   
            log( "[GFV3W] "+ myIndent +" atom.name: " + atom.name );
            
            argument_type = expectedType;
            value_name = "";

            NatVarOpt_Structure natVarOpt = natVarOptInfo.get_NatVarOpt_Structure( atom.name );
                 
            log( "[GFV3W] "+ myIndent +" natVarOpt: " +  natVarOpt );

            String mappedCSRAlias = natVarOpt. getCSRAlias();
                         
            if ( expectedTypeFamily.equals("SDO_GEOMETRY") ) 
            {
              /* 
               * for: SDO_GEOMETRY:
               *   we ONLY consider COLUMN mappings (a single column) at the "OUTER FILTER HANDLING" level
               */
              int colCount = natVarOpt.getColCount_for_SDO_GEOMETRY( mappedCSRAlias );
              // At the outer level a geometry must come from exactly one column. Any other count
              // throws.
              if ( colCount != 1 )
              {
                log("SDO_GEOMETRY type handles ONLY COLUMN mapping - so "+ 
                    "colCount (" + colCount + ") is NOT handled");
                
                throw new RDFException( "Geometry value being constructed with a non-COLUMN mapping (multiple cols in TFT): colCount=" + colCount );
              }
              
              // colCount is exactly 1 here, so the suffix is always $0. For example, alias "Q1"
              // and var "g" give "Q1.g$0".
              int compCol_local_idx = colCount -1;
              
              value_name = mappedCSRAlias + "." + atom.name + "$" + compCol_local_idx;
              
              
              log( "[GFV3W] "+ myIndent +" Starting multi-SRID handling for var "+ atom.name 
                   +" at "+ currentScope +" filter handling level" );

              log( "[GFV3W]  [SRID]"+ myIndent +" Geometry_VarSRID for var "+ atom.name +": " + String.valueOf( Geometry_VarSRID.get( atom.name ) ) );
              
              geom_obj_srid = null;
              // Only the first SRID in the set's iteration order is used. If the variable has no
              // entry, the SRID stays null, and this is only logged.
              if ( Geometry_VarSRID.containsKey( atom.name ) )
              {
                /* get the (first) SRID for our var */
                geom_obj_srid = Geometry_VarSRID.get( atom.name ).iterator().next();
                log( "[GFV3W]  [SRID]"+ myIndent +" SDO_GEOMETRY metadata for key var "+ atom.name + " : " + geom_obj_srid +
                     " during OUTER condition handling" ); 
                
              }
              else
              {
                log( "[GFV3W]  [SRID]"+ myIndent +" UNEXPECTED ERROR!!! SDO_GEOMETRY SRID for key var "+ atom.name +
                     " NOTFOUND at OUTER condition processing in Geometry_VarSRID" ); 
              }
              log( "[GFV3W]  [SRID]"+ myIndent +" Finishing multi-SRID handling for var "+ atom.name 
                   +" at "+ currentScope +" filter handling level" );
              
              /* end for: SDO_GEOMETRY */
              
              currentExpressionFilterMap = new R2R2MatSPARQLFilterMap( argument_type, value_name, geom_obj_srid );
              // Geometry dimensions are keyed by "<mapped alias>.<var>".
              currentExpressionFilterMap.setGeoDimension( Geometry_VarDimension.get( mappedCSRAlias +"."+ atom.name  ) );
            }
            else
            {
              // Non-geometry variables at the outer level are read through sdo_rdf.vname, with the
              // literal type taken from sdo_rdf.ltype on the same column.
              value_name = "sdo_rdf.vname(" + mappedCSRAlias +"."+ atom.name + ")"; 
              
              ltypeStr = "sdo_rdf.ltype(" + mappedCSRAlias +"."+ atom.name + ")";
              
              currentExpressionFilterMap = new R2R2MatSPARQLFilterMap( argument_type, value_name );
            }
            
          } /* end if/else: for currentScope.equals( "OUTER_LEVEL" ) */

          // Slots for a variable: value, 'LIT', prefix equal to value, empty suffix, literal type,
          // empty language, and a NULL CLOB long value.
          String fCode = value_name;
              
          String argType = "'LIT'";
          String literalType = ltypeStr;
          String langType = "''";
          String lvalue = "TO_CLOB(NULL)";
            
          // we, finalize Fcode ...
          // 
          currentExpressionFilterMap.setValue_name_0        ( fCode );
          currentExpressionFilterMap.setValue_type_1        ( argType ); // hard code for now
          currentExpressionFilterMap.setVname_prefix_2      ( fCode  );
          currentExpressionFilterMap.setVname_suffix_3      ( "''" );
          currentExpressionFilterMap.setLiteral_type_4      ( literalType );
          currentExpressionFilterMap.setLanguage_type_5     ( langType );
          currentExpressionFilterMap.setLong_value_6        ( lvalue );
          // Variables always get argument format 4. Constants instead take getNodeFilterType()
          // from their map.
          currentExpressionFilterMap.setArgument_type_7     ( String.valueOf( 4 ) );
          currentExpressionFilterMap.setVarName             ( atom.name );
          // colType is only assigned in the inner-scope branch. At OUTER_LEVEL it stays null, so
          // arg_8 is not set here, and the geometry dimension comes from Geometry_VarDimension
          // instead.
          if ( "SDO_GEOMETRY".equals( colType ) ) {
            currentExpressionFilterMap.setArg_8            ( "LOCAL_VAR" ); // LOCAL_VAR will never be a constant
            currentExpressionFilterMap.setGeoDimension( function_geoDimension );
          }
          
          break;       
        case 1 : /*1 - ASTTripleAtom.ATOM_TYPE_URI*/

          log( "[GFV3W] "+ myIndent +" TERM-ATOM: ASTTripleAtom.ATOM_TYPE_URI: "+ ASTTripleAtom.ATOM_TYPE_URI );
          
          log( "[GFV3W] "+ myIndent +"            type: " +          atom.type );
          log( "[GFV3W] "+ myIndent +"         litType: " +       atom.litType );
          log( "[GFV3W] "+ myIndent +"      litTypeFam: " + TYPE_FAMILY_litType );
          

          // A URI is accepted only where a STRING-family argument is expected, and it is emitted
          // as a quoted SQL literal.
          if ( !expectedTypeFamily.equals("STRING") ) 
          {
            throw new SpatialArgTypeException(  
                        "Inappropriate literal type ... Expecting a type compatible with " + expectedType );
          }
          
          argument_type = "URI";
          value_name = toSqlStringLiteral( atom.name );
          
          currentExpressionFilterMap = new R2R2MatSPARQLFilterMap( argument_type, value_name );
          
          fCode = value_name;
              
          argType = "'LIT'";
          literalType = "''";
          langType = "''";
          lvalue = "TO_CLOB(NULL)";
          
          // we, finalize Fcode ...
          // 
          currentExpressionFilterMap.setValue_name_0        ( fCode );
          currentExpressionFilterMap.setValue_type_1        ( argType ); // hard code for now
          currentExpressionFilterMap.setVname_prefix_2      ( fCode );
          currentExpressionFilterMap.setVname_suffix_3      ( "''" );
          currentExpressionFilterMap.setLiteral_type_4      ( literalType );
          currentExpressionFilterMap.setLanguage_type_5     ( langType );
          currentExpressionFilterMap.setLong_value_6        ( lvalue );
          currentExpressionFilterMap.setArgument_type_7     ( String.valueOf(  currentExpressionFilterMap.getNodeFilterType() ) ); // should be kept just a number to avoid parsing
          currentExpressionFilterMap.setArg_8               ( "CONSTANT"  );
          
          
          break;  
        case 2 : /*2 - ASTTripleAtom.ATOM_TYPE_LITERAL_NUMERIC*/
          
          log( "[GFV3W] "+ myIndent +" TERM-ATOM: ASTTripleAtom.ATOM_TYPE_LITERAL_NUMERIC: "+ ASTTripleAtom.ATOM_TYPE_LITERAL_NUMERIC );
          log( "[GFV3W] "+ myIndent +"            type: " +          atom.type );
          log( "[GFV3W] "+ myIndent +"         litType: " +       atom.litType );
          log( "[GFV3W] "+ myIndent +"      litTypeFam: " + TYPE_FAMILY_litType );
          if ( expectedTypeFamily.equals("NUMERIC") ) 
          {
            argument_type    =  expectedType;
            
            // The numeric literal text goes into SQL unquoted, exactly as parsed.
            value_name  =  atom.name;
            
            currentExpressionFilterMap = new R2R2MatSPARQLFilterMap( argument_type, value_name );
            
            fCode = value_name;
                
            argType = "'LIT'";
            literalType = "''";
            langType = "''";
            lvalue = "TO_CLOB(NULL)";
            
            // we, finalize Fcode ...
            // 
            currentExpressionFilterMap.setValue_name_0        ( fCode );
            currentExpressionFilterMap.setValue_type_1        ( argType ); // hard code for now
            currentExpressionFilterMap.setVname_prefix_2      ( fCode );
            currentExpressionFilterMap.setVname_suffix_3      ( "''" );
            currentExpressionFilterMap.setLiteral_type_4      ( literalType );
            currentExpressionFilterMap.setLanguage_type_5     ( langType );
            currentExpressionFilterMap.setLong_value_6        ( lvalue );
            currentExpressionFilterMap.setArgument_type_7     ( String.valueOf(  currentExpressionFilterMap.getNodeFilterType() ) );// should be kept just a number to avoid parsing
            currentExpressionFilterMap.setArg_8               ( "CONSTANT"  );
            
          } 
          else 
          {
            throw new SpatialArgTypeException(  
                        "Inappropriate literal numeric ... Expecting a type compatible with " + expectedType );
          }
          
          break;  
        case 3 : /*3 - ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_PLAIN*/
          
          log( "[GFV3W] "+ myIndent +" TERM-ATOM: ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_PLAIN: "+ ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_PLAIN );
          log( "[GFV3W] "+ myIndent +"            type: " +          atom.type );
          log( "[GFV3W] "+ myIndent +"         litType: " +       atom.litType );
          log( "[GFV3W] "+ myIndent +"      litTypeFam: " + TYPE_FAMILY_litType );
          
          if ( expectedTypeFamily.equals("STRING") ) 
          {
            argument_type    =  expectedType;
            
            value_name  =  toSqlStringLiteral( atom.name );
            
            currentExpressionFilterMap = new R2R2MatSPARQLFilterMap( argument_type, value_name );
            
            argType = "'LIT'";
            literalType = "''";
            langType = "''";
            lvalue = "TO_CLOB(NULL)";
            
            // Slot 0 gets the quoted value concatenated with an empty string, while slot 2 keeps
            // the bare quoted value.
            fCode = value_name +" || " + "''";
            
            // we, finalize Fcode ...
            // 
            currentExpressionFilterMap.setValue_name_0        ( fCode );
            currentExpressionFilterMap.setValue_type_1        ( argType ); // hard code for now
            currentExpressionFilterMap.setVname_prefix_2      ( value_name );
            currentExpressionFilterMap.setVname_suffix_3      ( "''" );
            currentExpressionFilterMap.setLiteral_type_4      ( literalType );
            currentExpressionFilterMap.setLanguage_type_5     ( langType );
            currentExpressionFilterMap.setLong_value_6        ( lvalue );
            currentExpressionFilterMap.setArgument_type_7     ( String.valueOf(  currentExpressionFilterMap.getNodeFilterType() ) );// should be kept just a number to avoid parsing
            currentExpressionFilterMap.setArg_8               ( "CONSTANT"  );
            
          } else {
            // This mismatch raises RDFException, not SpatialArgTypeException as the URI and
            // numeric cases do.
            throw new RDFException(  
                "Inappropriate literal text plain ... Expecting a type compatible with " + expectedType );
          }
          
          break;  
        case 5 : /*5 - ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_TYPED*/
          
          log( "[GFV3W] "+ myIndent +" TERM-ATOM: ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_TYPED: "+ ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_TYPED );
          log( "[GFV3W] "+ myIndent +"            type: " +          atom.type );
          log( "[GFV3W] "+ myIndent +"         litType: " +       atom.litType );
          log( "[GFV3W] "+ myIndent +"      litTypeFam: " + TYPE_FAMILY_litType );
          
         
          // A typed literal is accepted when its datatype's family equals the expected family.
          // Without a datatype, the family is null and the literal is rejected.
          if (  expectedTypeFamily.equals( TYPE_FAMILY_litType ) ) 
          {
            argument_type    =  expectedType;
            
            value_name  =  toSqlStringLiteral( atom.name );
            
            currentExpressionFilterMap = new R2R2MatSPARQLFilterMap( argument_type, value_name );
            
            argType = "'LIT'";
            literalType = "''";
            langType = "''";
            lvalue = "TO_CLOB(NULL)";
            
            // The literal's datatype is passed in slot 4 as a quoted SQL string.
            String litType_as_arg = toSqlStringLiteral( atom.litType );
            
            fCode = value_name +" || " + "''";
            
            // we, finalize Fcode ...
            // 
            currentExpressionFilterMap.setValue_name_0        ( value_name );
            currentExpressionFilterMap.setValue_type_1        ( argType ); // hard code for now
            currentExpressionFilterMap.setVname_prefix_2      ( value_name );
            currentExpressionFilterMap.setVname_suffix_3      ( "''" );
            currentExpressionFilterMap.setLiteral_type_4      ( litType_as_arg );
            currentExpressionFilterMap.setLanguage_type_5     ( langType );
            currentExpressionFilterMap.setLong_value_6        ( lvalue ); 
            currentExpressionFilterMap.setArgument_type_7     ( String.valueOf(  currentExpressionFilterMap.getNodeFilterType() ) );// should be kept just a number to avoid parsing
            currentExpressionFilterMap.setArg_8               ( "CONSTANT"  );
            if ( "SDO_GEOMETRY".equals(expectedTypeFamily) ) {
              // The literal only has the WKT string here:
              // ==> the parent node is responsible for the geoDimension
              log("Note: for this SDO_GEOMETRY literal, geoDimension is NOT populated yet: caller will do it using function_geoDimension");
            }
          } 
          else 
          {
            throw new RDFException(  
                "Inappropriate literal argument " + atom.litType +  " ... Expecting a type compatible with " + expectedType );
          }
          
          break;  
        // Any other atom type, including 4, is rejected.
        default : /* unexpected node error */
          throw new RDFException("Unhandled atom type: " + atom.type );  
      } /* end switch(atom.type): ASTTripleAtom::LEAF */
      
    } //  n.jjtGetNumChildren() == 0)
    else
    { 
      /* 
       *       OPERATOR
       *        /     \
       *       /       \
       *      P1       P2
       */
  
      String funcTypeFamily = null;
      Class filterClass = null;
      String funcName = null;
      
      // Child 0 names the operator or function, and children 1..n are its arguments. If child 0 is
      // neither node type, funcName stays null and fails the lookup below as unsupported.
      SimpleNode node = (SimpleNode)n.jjtGetChild(0);
      
      if (node instanceof ASTUnaryOperator)
      {
        funcName = ((ASTUnaryOperator) node).name.trim();
      }
      else if (node instanceof ASTTripleAtom)
      {
        funcName = ((ASTTripleAtom) node).name.trim();
      }
      
      
      log( "[GFV3W] "+ myIndent +"        FUNCTION: " + node.dumpToStr("") );
      log( "[GFV3W] "+ myIndent +"           CLASS: " + node.getClass() );
      log( "[GFV3W] "+ myIndent +"        funcName: " + funcName  );
      
      if (!geo_functionArgsMap.containsKey( funcName) ) { 
        log( "[GFV3W] "+ myIndent +" Unsupported function: " + funcName );
        throw new RDFException( "Unsupported function: " + funcName );
      }
      
      // Each entry is a list: index 0 is the return type, and index i is the expected type of
      // argument i.
      String funcType = geo_functionArgsMap.get(funcName).get(0);
      funcTypeFamily = TYPE_FAMILY( funcType );
      
      log( "[GFV3W] "+ myIndent +"        funcType: " + funcType );
      log( "[GFV3W] "+ myIndent +"      litTypeFam: " + funcTypeFamily );
      log( "[GFV3W]" );
      
      // The return type must equal the expected type exactly; a matching family is not enough.
      if ( !expectedType.equals( funcType ) ) {
        // the function doesnt return the expected type
        throw new SpatialArgTypeException("Inappropriate type argument "+ funcType 
                + " ... Expecting a compatible type with " + expectedType);
      }

      List<String[]> argColl = new ArrayList<String[]>();
      
      // NOTE THAT: function_srid and function_geoDimension PROPAGATE THRU the children 
      
      for (int i = 1; i < n.jjtGetNumChildren(); i++)
      {
        log( "[GFV3W] "+ myIndent +" --> #child: " + i + " function_srid so far ="+ function_srid );

        SimpleNode nodeParam = (SimpleNode)n.jjtGetChild(i);
        // Only explicit null entries are caught below. An argument index beyond the list size
        // throws IndexOutOfBoundsException from get.
        String paramType = geo_functionArgsMap.get(funcName).get(i);
 
        if (paramType == null) {
          throw new SpatialArgTypeException("There is no expected type mapping for the function "+ funcName +
                                            " at the argument "+ i);
        }

        // Children are walked with the same scope, alias, offset and row info, so all arguments
        // resolve against the same row.
        R2R2MatSPARQLFilterMap  map = genFilter_v3_expWalker( mcsr, clpovMode, currentScope, nodeParam, paramType,  
            expNodeStack, filter_handler, CSRAlias, CSRAlias_offset,
            RRrowInfo, RRrL,
            currentScope_varnames,
            natVarOptInfo,
            VarMapMatrix,
            VarColNameMatrix );
        
        log( "[GFV3W] "+ myIndent +" back after processing of #child: " + i + " callStackLevel="+ expNodeStack.size()  );
        
     
        if ( clpovMode.equals("VALIDATION_ONLY") && map == null ) {
          log( "[GFV3W] "+ myIndent +" VALIDATION_ONLY mode --> got to the next child" );
        } else {
          
          String familyType = TYPE_FAMILY( map.getR2r_type() );
          if ( "SDO_GEOMETRY".equals( familyType ) )
          {
            log( "[GFV3W] "+ myIndent +" dealing with family "+ familyType + " of concrete type "+ map.getR2r_type() );
 
            // Transform only if the function requires multi SRID transformation
            // and the child is not a constant
            if ( ( geo_funtionRequiringSridTransformationSet.contains(funcName) ) && !map.getArg_8().equals("CONSTANT")
               )
            { 
              
              
              log( "[GFV3W] "+ myIndent +" The function "+ funcName + " requires SRID transformation at the OUTER filter handling" );
                            
              String map_value_name = map.getValue_name_0();
              
              log( "[GFV3W] "+ myIndent +" Starting multi-SRID handling for function "+ funcName 
                   +" for argument "+ map_value_name 
                   +" at "+ currentScope +" filter handling level" );
                  
          
              boolean transfor_GEOM_SRID_to_function_srid = false;
              Long childGeom_obj_srid = null;

              String geom_obj_var = map.getVarName();
             
              log( "[GFV3W]  [SRID] "+ myIndent +" geom_obj_var "+ geom_obj_var );
              
             
              // For a variable argument, the SRID is read from Geometry_VarSRID, not from the
              // child map. That entry must exist here, or this throws. Constants and nested calls
              // use the SRID carried by their own map.
              if ( geom_obj_var != null )
              {
                /* THE geom_obj_var variable HAS BEEN RETRIEVED: we have: */
                
                if ( ! Geometry_VarSRID.containsKey( geom_obj_var ) )
                {
                  throw new SpatialArgTypeException( "There is no SRID associated to the var " + geom_obj_var );
                }
                
                log( "[GFV3W]  [SRID] "+ myIndent +" value_name "+ map_value_name +" matches the variable identifier pattern: " +
                     geom_obj_var );
                log( "[GFV3W]  [SRID] "+ myIndent +" AND we have its SRIDs" );

                log( "[GFV3W]  [SRID] "+ myIndent +" geom_obj_var: " + geom_obj_var +
                     " SRIDs: " + Geometry_VarSRID.get(geom_obj_var) );

                
                childGeom_obj_srid = Geometry_VarSRID.get( geom_obj_var ).iterator().next();
                
                log( "[GFV3W]  [SRID] "+ myIndent +" very first SRID for geom_obj_var " + geom_obj_var +": "
                     + childGeom_obj_srid );
               
              } 
              else 
              {
                /* Take the SRID carried by the child map */
                
                log( "[GFV3W]  [SRID] "+ myIndent +" Using SRID of " + map_value_name );
                
                childGeom_obj_srid = map.getSrid(); 
              } 
              
              // The first geometry argument that needs SRID alignment fixes function_srid and
              // function_geoDimension. Every later argument is compared against that value. For
              // example, if the first argument has SRID 100 and the second has SRID 200, the
              // second is wrapped as sdo_cs.transform(<expr>, 100).
              if ( function_srid == null ) { 
                log( "[GFV3W]  [SRID] "+ myIndent +" Function SRID has not been defined" );
                function_srid = childGeom_obj_srid;
                
                function_geoDimension = map.getGeoDimension();
                
                log( "[GFV3W]  [SRID] "+ myIndent +" Defining function SRID: " + function_srid
                     +" and function geoDimension: " + function_geoDimension );
              }
              
              log( "[GFV3W]  [SRID] "+ myIndent +" Deciding if it's worth to do the SRID transformation for "+ 
                   map.getValue_name_0() +" ..." );
              
              // At OUTER_LEVEL, a variable with more than one recorded SRID is always transformed,
              // even when its first SRID already equals function_srid. Its rows may come from
              // mappings in different SRIDs.
              if ( currentScope.equals("OUTER_LEVEL") && geom_obj_var !=  null ) {
                
                log( "[GFV3W] "+ myIndent +" At the OUTER level it is required a transformation if a vriable "+ 
                                geom_obj_var +" has multiple mappings with different SRIDs");
                
                
                Set SRIDs = Geometry_VarSRID.get( geom_obj_var );
                
                if ( SRIDs.size() > 1 ) {
                  
                  log( "[GFV3W]  [SRID] "+ myIndent +" ... the var "+ geom_obj_var +" has more than one SRIDs: "+ SRIDs.toString() );
                  log( "[GFV3W]  [SRID] "+ myIndent +" ... SRID transformation is required" );
                  transfor_GEOM_SRID_to_function_srid = true;
                }
                  
              } 
              
              
              // Long.equals compares by value, so two equal SRIDs held as different Long objects
              // do not trigger a transform.
              if ( ! function_srid.equals( map.getSrid() ) )
              {                    
                /* Important: It has to be different: then: */
                log( "[GFV3W]  [SRID] "+ myIndent +" The function_srid "+ function_srid +
                    " is different from the child's SRID " + map.getSrid() );
               
                transfor_GEOM_SRID_to_function_srid = true;
              }   
              
              
              if ( transfor_GEOM_SRID_to_function_srid )
              {
                log( "[GFV3W]  [SRID] "+ myIndent +" Transforming geometry in " + map.getValue_name_0()
                    + " to " + function_srid + " --> "  );
                
                // Both slot 0 and slot 2 are replaced, so whichever slot the SQL generator reads
                // sees the transformed geometry.
                String value_name0 = "sdo_cs.transform( /* FUNC SRID */ " + 
                    map.getValue_name_0() + ", " + function_srid + ")";
                
                map.setVname_prefix_2 ( value_name0 );
                map.setValue_name_0         ( value_name0 );
                
                log( "[GFV3W]  [SRID] "+ myIndent +" " + map.getValue_name_0() );
              }
           
            } /* end if: function requires SRID transformation */
            else
            {
              /* function_srid defaulting logic if = null: -- get the value from the child */
              if ( function_srid == null ) { 
                
                function_srid = map.getSrid();
                
                function_geoDimension = map.getGeoDimension();
                
                log( "[GFV3W]  [SRID] "+ myIndent +" Defining function SRID: " + function_srid
                     +" and function geoDimension: " + function_geoDimension );
              } 
            }
            
            log( "[GFV3W] "+ myIndent +" Finishing multi-SRID handling for function "+ funcName 
                 +" at "+ currentScope +" filter handling level" );
            
            // A child that has no dimension of its own inherits the function's, which comes from
            // the first geometry child.
            if ( map.getGeoDimension() == null ) {
              log( "replacing null geoDimension in just-processed-child with function_geoDimension: "+ 
              function_geoDimension );
              map.setGeoDimension( function_geoDimension );
            }
          } 
          
          // The slot order here is 0 to 8, followed by the dimension at position 9, matching the
          // setter suffixes.
          argColl.add(new String[] {
              map.getValue_name_0         (),
              map.getValue_type_1         (),
              map.getVname_prefix_2       (),
              map.getVname_suffix_3       (),
              map.getLiteral_type_4       (),
              map.getLanguage_type_5      (),
              map.getLong_value_6         (),
              map.getArgument_type_7      (), // argument format  
              map.getArg_8                (), // argument
              map.getGeoDimension() // geo dimension
          });
          
          log( "[GFV3W] "+ myIndent +" <-- END #child: " + i );
        } /* end if/else: for VALIDATION_ONLY == clpovMode && map == null */
      } /* end for every child: */
    
      String funcFilter;

      // In validation mode, all children have been checked at this point and no SQL is built.
      if ( clpovMode.equals("VALIDATION_ONLY") ) 
      {
        return currentExpressionFilterMap;
      } 
        
      log( "[GFV3W] "+ myIndent +" funcName: " + funcName );
      log( "[GFV3W] "+ myIndent +" CLASS: " + node.getClass() );
      
      if (node instanceof ASTUnaryOperator) {
        
        if (funcName.equals("!")) 
        {
          // NOT is applied to the first argument's slot 2, which holds its SQL expression.
          String childExpr = ((String[])argColl.get(0))[2];
          String neg_filter_name = "NOT" + " " + childExpr;
          
          log( "[GFV3W] "+ myIndent +" Negating the filter expression: " + childExpr );
          
          
          funcFilter = neg_filter_name;
        }
        else
        {
          log( "[GFV3W] "+ myIndent +" Unsupported Unary Operator: " + funcName );
          throw new RDFException( "Unsupported Unary Operator: " + funcName );
        }        
        
      } else { 
        
        // Other functions
        String arguments = "''";
        
        // ctx.srid is swapped to the function SRID (0 when none is known) for the duration of
        // genSQL, then put back.
        long old_srid = ctx.srid;
        
        ctx.srid = function_srid != null ? function_srid : 0L;

        /* Special case: sfDisjoint is rewritten into sfDisjointR2R to induce the use of the index-based SDO_RELATE */
        if ("http://www.opengis.net/def/function/geosparql/sfDisjoint".equals(funcName)) 
        {
          log( "[GFV3W] " + myIndent +" Special case for handling "+"http://www.opengis.net/def/function/geosparql/sfDisjoint"+"...");    
          log( "[GFV3W] " + myIndent +" ... We use "+"http://www.opengis.net/def/function/geosparql/sfDisjointR2R"+" to induce the use of the index-based SDO_RELATE" );    
          // The rename happens after argument type checking, so argument types were looked up
          // under the original sfDisjoint name.
          funcName = "http://www.opengis.net/def/function/geosparql/sfDisjointR2R";
        }
        
        funcFilter = filter_handler.genSQL(argColl, funcName, arguments);
        
        ctx.srid = old_srid; // restore the previous SRID
      }
      
      // For a function result, the SQL lives in slot 2, and slot 0 is left empty.
      currentExpressionFilterMap = new R2R2MatSPARQLFilterMap( expectedType,
                                                               funcFilter, 
                                                               function_srid );
      
      currentExpressionFilterMap.setValue_name_0        ( "" );
      currentExpressionFilterMap.setValue_type_1        ( "'LIT'" ); // hard code for now
      currentExpressionFilterMap.setVname_prefix_2      ( funcFilter );
      currentExpressionFilterMap.setVname_suffix_3      ( "''" );
      currentExpressionFilterMap.setLiteral_type_4      ( "''" );
      currentExpressionFilterMap.setLanguage_type_5     ( "''" );
      currentExpressionFilterMap.setLong_value_6        ( "TO_CLOB(NULL)" );
      // A geometry-returning call gets argument format 25, and its SQL is placed in arg_8. It
      // therefore never matches "CONSTANT" and is eligible for SRID alignment in the parent.
      if(expectedType.equals("http://www.opengis.net/ont/geosparql#wktLiteral") ){
        /* the function returns a geometry value */
        String aux = String.valueOf( 25 );
        currentExpressionFilterMap.setArgument_type_7  (  aux  );
        currentExpressionFilterMap.setArg_8          ( currentExpressionFilterMap.getVname_prefix_2() ); 
        
        log( "Note: function call returns a geometry value: it gets its geoDimension from function_geoDimension="+ 
              function_geoDimension );

        currentExpressionFilterMap.                         setGeoDimension( function_geoDimension );
      } else {
      
        currentExpressionFilterMap.setArgument_type_7     ( String.valueOf( currentExpressionFilterMap.getNodeFilterType()  ) );
        // Non-geometry results are marked LOCAL_VAR, so a parent never treats them as constants.
        currentExpressionFilterMap.setArg_8               ( "LOCAL_VAR"  );
      }
      
    } /* end else: for case: unary, binary or function */
    
    // Balances the push at entry, so the caller's stack depth, and with it its log indent, is what
    // it was before this call.
    expNodeStack.pop();

    log( "[GFV3W] "+ myIndent +" genFilter_v3_expWalker result:" + "\n" + myIndent +" "+ currentExpressionFilterMap.toString() );
    
    return currentExpressionFilterMap;
  }

}
