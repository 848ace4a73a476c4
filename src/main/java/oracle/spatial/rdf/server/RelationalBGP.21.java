package oracle.spatial.rdf.server;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

public class RelationalBGP implements SPARQLBGP  
{

  private SQLGenContext                    ctx                    = null;
   
  // Map<(Tmap)+(colexprname)> to LtcTabRowInfo
  private HashMap<String,LtcTabRowInfo>    LtcRowInfo_for_Tmap_plus_Col;

  // SQL comparison operator -> condition on the result of dbms_lob.compare
  private static final HashMap<String, String> sqlcompOper_clobCompare_map;


private String genFilterCond_new(RelExpr relExpr, RRTabRowInfo RRrowInfo, int comp_idx, String cval, String alias) 
  throws RDFException
{
  log("genFilterCond_new: INPUT: RRrowid=" + RRrowInfo.rowid + " | comp_idx=" + comp_idx + " | alias=" + alias
      + " | sqlExpr=" + cval + "\nRelExpr: " + relExpr.toString());
  log("RRrowInfo for var-matching RRrow:" + RRrowInfo.toString());

  // flag 2: geometry filter
  if (relExpr.RelExprFlags == 2L) {
    log("genFilterCond_new: GEOMETRY filters not processed here");
    return "";
  }

  String[] opsAll          =   new String[] {"=","SAMETERM","IN", "!=","DIFFTERM","NOT IN"};
  String[] opsSame         =   new String[] {"=","SAMETERM","IN"};
  String[] opsDiff         =   new String[] {"!=","DIFFTERM","NOT IN"};
  String[] opsEqIn         =   new String[] {"=","IN","!=","NOT IN"};
  String[] opsIn           =   new String[] {"IN","NOT IN"};
  String[] opsTermCmp      =   new String[] {"SAMETERM","DIFFTERM"};
  String[] opsRange        =   new String[] {"<","<=",">",">="};
  String[] opsRangeEq      =   new String[] {"<=",">="};
  String[] opsRangeStrict  =   new String[] {"<",">"};

  String map_termType  = RRrowInfo.termTypes.get(comp_idx);
  Integer map_exprType = RRrowInfo.exprTypes.get(comp_idx);
  List map_strList = RRrowInfo.strLists.get(comp_idx);
  List map_colList = RRrowInfo.colLists.get(comp_idx);
  List map_colTypeList  = RRrowInfo.colTypeLists.get(comp_idx);
  log("genFilterCond_new: map_exprType=" + map_exprType + " | map_termType=" + map_termType);
  String filterCondExpr = "";
  String compOp = relExpr.compOperator;
  // SQL operator used for the comparison: SAMETERM/IN become =, DIFFTERM/NOT IN become !=
  String sqlOp = relExpr.compOperator;
  if ((relExpr.compOperator.equals("SAMETERM")) || (relExpr.compOperator.equals("IN"))) {
    sqlOp = "=";
  } else if ((relExpr.compOperator.equals("DIFFTERM")) || (relExpr.compOperator.equals("NOT IN"))) {
    sqlOp = "!=";
  } 

  // atom type 0: variable
  int lType = relExpr.L_atom.type;
  int rType = relExpr.R_atom.type;
  ASTTripleAtom  var_atom;
  ASTTripleAtom  term_atom;
  if ((lType == 0) && (rType != 0))
  { 
   var_atom=relExpr.L_atom;
   term_atom=relExpr.R_atom;
  } else if ((rType == 0) && (lType != 0))
  {
   relExpr.InvertRelExpr();  // reducing the case (constant rel var) to (var rel_prime constant)
   var_atom=relExpr.L_atom;
   term_atom=relExpr.R_atom;
  } else {
   log("skipping FILTER opt for this relExpr b/c it is NOT of the form: v <compOp> rdfterm, or vice-versa");
   return filterCondExpr;
  }
  
  if ((!relExpr.compOperator.equals("LIKE"))&&(!relExpr.compOperator.equals("NOT LIKE"))) {
    //case: =, sameterm, in, !=, DIFFTERM, not in, <, >, <=, >=

    ASTTripleAtom[] R_atoms = relExpr.R_atoms;

    boolean[] isTermTypeMatch = new boolean[R_atoms.length]; // does the rdf termType match ?
    int  false_match_count=0; // count of false isTermTypeMatch
    boolean  first_IsTrueFound = false;
    
    log("genFilterCond_new: R_atoms.length="+R_atoms.length);
    for (int i=0; i<R_atoms.length; i++)
    { 
      ASTTripleAtom R_atom = (i == 0)?term_atom:R_atoms[i];
      log("checking for termType mismatch: R_atom: " + R_atom);
      // atom types: 1 = IRI, 11 = blank node, 3 = plain value
      if (
           (map_termType.equals("<http://www.w3.org/ns/r2rml#IRI>")       && (R_atom.type != 1))     ||
           (map_termType.equals("<http://www.w3.org/ns/r2rml#BlankNode>") && (R_atom.type != 11)) ||
           (map_termType.equals("<http://www.w3.org/ns/r2rml#Literal>")   && (R_atom.literalHasType() == false) && (R_atom.type != 3)) 
         )
      {
        log("termType mismatch in single-var filter: i="+i+" map_termType="+map_termType+" R_atom: " + R_atom);
        isTermTypeMatch[i]=false;
        false_match_count++;            
      } else {
        isTermTypeMatch[i]=true;
        if ( !first_IsTrueFound ) {
          first_IsTrueFound = true;
          if ( i > 0 )
           term_atom = R_atom ;
        }
      }
    }

    if ( false_match_count >= R_atoms.length ) {
      log("termType mismatch in single-var filter: count="+false_match_count);
      if ((compOp.equals("!="))|| (compOp.equals("DIFFTERM"))||(compOp.equals("NOT IN"))) {
        log("termType mismatch: compOperator="+compOp+": returning COND_TRUE ");
        return " AND 1=1 ";
      } else {
        log("termType mismatch: compOperator="+compOp+": returning COND_FALSE ");
        return " AND 1=0 ";
      }
    }
   
    boolean isSub = false;
    String  sCompOp = "";
    
    if ( !(compOp.equals("=") || compOp.equals("SAMETERM") || compOp.equals("IN")))
    {
      isSub=true;
      sCompOp = "NOT ";
    }

    log("term_atom.type="+term_atom.type);
    if (term_atom.type == 1)
    { 
      if (!((compOp.equals("=")) || (compOp.equals("SAMETERM")) || (compOp.equals("!=")) || (compOp.equals("DIFFTERM")) || (compOp.equals("IN")) || (compOp.equals("NOT IN"))))
      {
        throw new RDFException("Comparison of incompatible types in SPARQL filter expression: "+
                               "IRIs can only be checked for =, sameTerm, != : compOperator="+compOp);
      }

      if (map_exprType == RRTabRowInfo.MapExprType_CONSTANT) 
      {
        log("CASE: URI-[URI+Constant]");

        if ((compOp.equals("IN") || (compOp.equals("NOT IN")))) {
          log("URI from map: " + (String) map_strList.get(0));
          String equal_sql     =  (compOp.equals("IN")) ? " AND 1=0 " : " AND 1=1 ";

          for(int i=0; i< R_atoms.length;i++) 
          {
            if (isTermTypeMatch[i]) {
              ASTTripleAtom   R_atom = R_atoms[i];
              log("IN-List["+i+"]: " + R_atom.name);
              if (((String)map_strList.get(0)).equals(R_atom.name)) {
                 equal_sql     =   (compOp.equals("IN")) ? " AND 1=1 " : " AND 1=0 ";
                 break;    
              }
            }
          }
          return filterCondExpr + equal_sql;
        }
        String uriCond;
        if (((String) map_strList.get(0)).equals(term_atom.name)) {
          uriCond = (compOp.equals("=") || compOp.equals("SAMETERM")) ? filterCondExpr + " AND 1=1 " : filterCondExpr + " AND 1=0 ";
        } else {
          uriCond = (compOp.equals("=") || compOp.equals("SAMETERM")) ? filterCondExpr + " AND 1=0 " : filterCondExpr + " AND 1=1 ";
        }
        return uriCond;
      } 
      if (map_exprType == RRTabRowInfo.MapExprType_COLUMN) 
      {
        log("CASE: URI-[URI+Column]");
        if (((String) map_colTypeList.get(0)).equals("STRING"))
        {   
          String equal_sql = "";
          boolean inhandled = false;
          
          if ((compOp.equals("IN")) || (compOp.equals("NOT IN")))
          {
            log("Handling "+compOp+" Filter: COLUMN from map: " + (String) map_colList.get(0));
            
            String val_list = "(";
            for(int i=0; i< R_atoms.length;i++) 
            { 
              if (isTermTypeMatch[i]) {
                ASTTripleAtom R_atom=R_atoms[i];
                log("IN-List["+i+"]: " + R_atom.name);
                val_list = val_list + "'" + R_atom.name.replace("'","''") + "',";
              }
            }
            val_list = val_list.substring(0,val_list.length()-1) + ")";   // final: (a,b,c,d,e,f)
            log("val_list: " + val_list);
            filterCondExpr = " AND " + filterCondExpr+alias + "." + (String) map_colList.get(0) + " " + compOp + " " + val_list;
            inhandled = true;
            log("filterCondExpr: " + filterCondExpr);
          } else if ((compOp.equals("=")) || (compOp.equals("SAMETERM"))) { equal_sql = "="; }
          else  { equal_sql = "!="; }

          if (!inhandled)
            filterCondExpr = " AND " + filterCondExpr+alias + "." + (String) map_colList.get(0) + " " + equal_sql + " '" + term_atom.name.replace("'","''") + "' "; 
        } else {
          filterCondExpr = (compOp.equals("=") || compOp.equals("SAMETERM")) ? filterCondExpr + " AND 1=0 " : filterCondExpr + " AND 1=1 ";
        } 
        
        return filterCondExpr;
      }
      if (map_exprType == RRTabRowInfo.MapExprType_TEMPLATE) 
      {
        log("CASE: URI-[URI+Template]");
        log("Handling "+compOp+" Filter: template strList from map: " + map_strList);
        int matchable_count = 0;
        String templCond = " AND ";
       
        if (R_atoms.length > 1)   
          templCond = templCond + "("; 

        String prefix_OR_bool="";
          
        for(int i=0; i< R_atoms.length;i++) { 
          if (isTermTypeMatch[i]) {
            if (i > 0) {
              term_atom=R_atoms[i];
              if (matchable_count == 1) {
                prefix_OR_bool=( isSub ) ? " AND " : " OR ";
              }
            }

            List<String> gen_sql_vcc  = new ArrayList<>();

            if (matchableSqlTemplateAndConstant_genCondInfo(map_strList, map_colList, map_colTypeList, term_atom.name, gen_sql_vcc, ctx)) 
            {
              if (gen_sql_vcc.size() == map_colList.size())   
              { 
                String scond="";
                for(int gcv=0; gcv < map_colList.size(); gcv++) {
                  String pfx="";
                  String sfx="";

                  if (!(((String) map_colTypeList.get(gcv)).equals("STRING")) &&
                      !(((String) map_colTypeList.get(gcv)).equals("NUMBER")))
                  {
                    pfx="to_char(";
                    sfx=")";
                  } else if (((String) map_colTypeList.get(gcv)).equals("NUMBER")) { 
                    // compare as text if the value is not in canonical number form
                    String num_str = gen_sql_vcc.get(gcv);
                    String canon_num_str=null;
                    if ( num_str.indexOf('.') != -1) {
                      double parsed_num = Double.parseDouble(num_str);
                      canon_num_str=String.valueOf(parsed_num);
                      if (Math.ceil(parsed_num) == Math.floor(parsed_num))    // .0 remove
                          canon_num_str = canon_num_str.substring(0,(canon_num_str.indexOf('.')));
                    } else {
                      long parsed_long = Long.parseLong(num_str);
                      canon_num_str=String.valueOf(parsed_long);
                    }
                    log("canon_num_str="+canon_num_str);
                    if (!canon_num_str.equals(num_str)) {
                      pfx="to_char(";
                      sfx=")";
                    }
                  } 
                  scond = scond + " AND " +pfx+alias + "." + (String) map_colList.get(gcv) +sfx+ " = "+const_for_native_comparison(gen_sql_vcc.get(gcv), true, ctx.noTC);
                }   
                scond = prefix_OR_bool + sCompOp + "( "+scond.substring(" AND ".length())+" )" ;

                templCond = templCond+scond;
              } else {
                templCond = templCond + prefix_OR_bool + "( " + cval + " "+ sqlOp + " '<"+ term_atom.name.replace("'","''") + ">' )";
              }
             
              matchable_count++;
            } else {
              log("NOT matchable with: " + term_atom.name);
            }
          }
        }

        log("After for loop: matchable_count="+matchable_count+" (at this point) filterCondExpr: " + templCond);
      
        if (R_atoms.length > 1)   
          templCond=templCond+")";

        if (matchable_count == 0) {
          if ((compOp.equals("=")) || (compOp.equals("SAMETERM")) ||(compOp.equals("IN"))) 
            templCond = " AND 1=0 ";
          else templCond = " AND 1=1 ";
        }
        return templCond; 
      }
    } // term is fixed URI
    
    if (!term_atom.literalHasType() && (term_atom.type != 3)) {
      log("skipping FILTER opt for this relExpr b/c it is NOT of the form: v <compOp> <numeric/plain/typed literal>, or vice-versa");
      return filterCondExpr;
    }
    if (comp_idx != 2) {
      log("skipping FILTER opt for this relExpr b/c comp_idx is NOT in the object position");
      return filterCondExpr; 
    }
    if (RRrowInfo.oExprType == RRTabRowInfo.MapExprType_TEMPLATE) {  
      log("CASE: Literal-[Literal+Template]");
      log("Handling "+compOp+" Filter: template strList from map: " + map_strList);
      int matchable_count = 0;
      int dataTypes_differ = 0;  
      String tplCompOp;
        
      if (Arrays.asList(opsSame).indexOf(compOp) >= 0) {
        tplCompOp="=";
        isSub=false;
        sCompOp = "";
      } else if (Arrays.asList(opsDiff).indexOf(compOp) >= 0) {
        tplCompOp="=";
        isSub=true;
        sCompOp = "NOT ";             
      } else {
        tplCompOp=relExpr.compOperator;
        isSub=false;
        sCompOp = "";
      }
   
      String objDataType = RRrowInfo.oDataType.substring(1,(RRrowInfo.oDataType.length()-1)) ;
      String objTypeFam = TYPE_FAMILY(RRrowInfo.oDataType.substring(1,(RRrowInfo.oDataType.length()-1))) ;
        
      log("objType="+objDataType+" objTypeFam="+objTypeFam);
      String condStart=" AND ";
        
      if (R_atoms.length > 1)   
        condStart=condStart+"("; 

      String condExpr="";
      String prefixstr="";
            
      for(int i=0; i< R_atoms.length;i++) 
      { 
        if (isTermTypeMatch[i]) {
          if (i > 0) {
            term_atom=R_atoms[i];
            if (matchable_count == 1) {
              prefixstr=( isSub ) ? " AND " : " OR ";
            }
          }
            
          String term_atom_name = term_atom.name.replace("'","''");
          String litType = term_atom.litType;
          String litTypeFam = (term_atom.type == 3)?"STRING": TYPE_FAMILY(litType);
  
          log("Comparing term: IN-List["+i+"]: " + term_atom.name);
          log("TERM_ATOM.TYPE (value_type)="+term_atom.type);
          log("litType="+litType+" | litTypeFam="+litTypeFam+" | oDataType="+RRrowInfo.oDataType);
          log("litTypeFam="+litTypeFam+" | objTypeFam="+objTypeFam);
          if (litTypeFam.equals(objTypeFam) && (!litTypeFam.equals("OTHER") || litType.equals(objDataType)))
          {
            // xsd:string literals are not term-compared here
            if ((litType == null) || !litType.equals("http://www.w3.org/2001/XMLSchema#string")
                || (!compOp.equals("SAMETERM") && !compOp.equals("DIFFTERM"))) {
              if (litTypeFam.equals("OTHER") && Arrays.asList(opsSame).indexOf(compOp) == -1) {
                dataTypes_differ++;
                log("identical, but unknown (OTHER) datatypes: false_notEqual_count="+dataTypes_differ);
              } else if (Arrays.asList(opsAll).indexOf(compOp) == -1)   
              {
                log("ieq case: compOperator: " + compOp);
                matchable_count++;
                condExpr = condExpr + prefixstr + sCompOp+"(" + "sdo_rdf.vname(" + cval + ")"  + " " + sqlOp + " " 
                                + "sdo_rdf.vname("+ "'\"" +term_atom_name + "\""  +( litTypeFam.equals("OTHER")?("^^<" + litType.replace("'","''") + ">"):"")+"'" +")"+")";
              } else {
                List<String> gen_sql_vcc = new ArrayList<>();
                if (matchableSqlTemplateAndConstant_genCondInfo(
                        map_strList, map_colList, map_colTypeList, term_atom.name, gen_sql_vcc, ctx)) { 
                  matchable_count++;
                  if ((gen_sql_vcc.size() == map_colList.size())&&(Arrays.asList(opsEqIn).indexOf(compOp) >= 0))
                  { 
                    for(int gcv=0;gcv < map_colList.size(); gcv++)
                    {
                      String pfx="";
                      String sfx="";
                      if (!(((String) map_colTypeList.get(gcv)).equals("STRING")) &&
                          !(((String) map_colTypeList.get(gcv)).equals("NUMBER")))
                      {
                        pfx = "to_char(";
                        sfx = ")";
                      } else if (((String) map_colTypeList.get(gcv)).equals("NUMBER")) { 
                        // compare as text if the value is not in canonical number form
                        String num_str = gen_sql_vcc.get(gcv);
                        String canon_num_str=null;
                        if ( num_str.indexOf('.') != -1)
                        {
                          double parsed_num = Double.parseDouble(num_str);
                          canon_num_str=String.valueOf(parsed_num);
                          if (Math.ceil(parsed_num) == Math.floor(parsed_num))
                          {   // .0 remove
                            canon_num_str = canon_num_str.substring(0,(canon_num_str.indexOf('.')));
                          } 
                        } else {
                          long parsed_long = Long.parseLong(num_str);
                          canon_num_str=String.valueOf(parsed_long);
                        }
                        log("canon_num_str="+canon_num_str);
                        if (!canon_num_str.equals(num_str))
                        {
                          pfx="to_char(";
                          sfx=")";
                        }
                      } 
                      condExpr = condExpr + prefixstr+sCompOp+"(" + pfx+alias + "." + (String) map_colList.get(gcv) +sfx+ " = '"+gen_sql_vcc.get(gcv).replace("'","''")+"')";
                    }
                  } else {
                    condExpr = condExpr + prefixstr+sCompOp+"(" + "sdo_rdf.vname(" + cval + ")"  + " " + tplCompOp + " " 
                               + "sdo_rdf.vname("+ "'\"" +term_atom_name + "\""  +( litTypeFam.equals("OTHER")?("^^<" + litType.replace("'","''") + ">"):"")+"'" +")"+")";
                  } 
                }
              }
            }
          } else {
            log("CASE: different type families: litTypeFam="+litTypeFam+" objTypeFam="+objTypeFam+" compOp="+compOp); 
            if (!litTypeFam.equals("OTHER") && !objTypeFam.equals("OTHER")) {
              if (Arrays.asList(opsDiff).indexOf(compOp) >= 0) {
                log("CASE: !=, !sameTerm : 1=1");
              } else {
                log("genFilterCond: " + condStart);
              }
            } else {
              dataTypes_differ++;
              log("at least one of the types is unknown (OTHER): false_notEqual_count="+dataTypes_differ);
            }
          }
        }
      }
      log("FINAL matchable_count="+matchable_count+" BEFORE SETTING filterCondExpr: " + condStart);
  
      String tplResult;
      if (matchable_count == 0) {
        tplResult = " AND 1=0 ";
        if (compOp.equals("DIFFTERM") || 
            (dataTypes_differ == 0 && (compOp.equals("!=") || compOp.equals("NOT IN")))) {
          // only if no datatype was unknown (OTHER) are the terms known to differ
          tplResult = " AND 1=1 ";
        }
      } else 
        tplResult = " AND (" + condExpr + ")";
      log("genFilterCond: END-OF-CASE: Literal-[Literal+Template] returning: "+tplResult);
      return tplResult;
    }
    if ( RRrowInfo.oExprType == RRTabRowInfo.MapExprType_COLUMN ) 
    {     
      log("CASE: Literal-[Literal+Column] initial filterCondExpr: " + filterCondExpr); 
      String colCompOp;
         
      if (relExpr.compOperator.equals("SAMETERM") || relExpr.compOperator.equals("IN")) {
        colCompOp="=";
        isSub = false;
        sCompOp = "";
      } else if (relExpr.compOperator.equals("DIFFTERM") || relExpr.compOperator.equals("NOT IN")) {
        colCompOp="=";
        isSub = true;
        sCompOp = "NOT ";
      } else {
        colCompOp=relExpr.compOperator;
        isSub = false;
        sCompOp = "";
      }

      String mapCol = RRrowInfo.oExpr;
      String mapColName;
      if (mapCol.charAt(0) == '\"') {
        mapColName= mapCol.substring(1,(mapCol.length()-1) );
      } else {
        mapColName= mapCol;
      }
    
      // column info for Tmap and the mapped column
      log("LtcRow: key="+RRrowInfo.Tmap + "+" + mapColName);
      String mapColTypeName=(LtcRowInfo_for_Tmap_plus_Col.get(RRrowInfo.Tmap + "+" + mapColName)).colTypeName ;    
  
      String objType = RRrowInfo.oDataType.substring(1,(RRrowInfo.oDataType.length()-1) );
      String objTypeFam = TYPE_FAMILY(RRrowInfo.oDataType.substring(1,(RRrowInfo.oDataType.length()-1)) );

      log("objType="+objType+" objTypeFam="+objTypeFam);
      String prefixstr="";        
      int matchable_count = 0;
      int dataTypes_differ = 0;
      for(int i=0; i< R_atoms.length;i++) { 
        if (isTermTypeMatch[i]) { 
          if (i > 0) {
            term_atom = R_atoms[i];
            log("i=["+i+"] TERM_ATOM: " + term_atom);  
            if (matchable_count == 1) {
              prefixstr=( isSub ) ? " AND " : " OR ";
            } 
          }               
          String term_atom_name = term_atom.name.replace("'","''");
          String litType = term_atom.litType;
          String escapePfx = "";
          String escapeSfx = "";
          if (term_atom_name.indexOf('\\') >= 0) {
            escapePfx = "sem_apis.unescape_rdf_value(";
            escapeSfx = !ctx.noTC ? ")" : ", options=>'NO_TC=T')";
          }
 
          log("TERM_ATOM.TYPE (value_type)="+term_atom.type);
          String litTypeFam;
          if (term_atom.type == 3) {
            litTypeFam = "STRING";
          } else {
            litTypeFam = TYPE_FAMILY(litType);
          }
          String  sub_nl_sql="";
          log("litType="+litType+" | litTypeFam="+litTypeFam+" | colTypeName="+mapColTypeName+" | oDataType="+RRrowInfo.oDataType);
          log("litTypeFam="+litTypeFam+" | colTypeName="+mapColTypeName+" | objTypeFam="+objTypeFam);

          if (litTypeFam.equals("STRING") && 
              litTypeFam.equals(objTypeFam) &&
              mapColTypeName.equals("STRING"))
          {
            log("CASE: equal type families, STRING-STRING");
            if (term_atom.type == 3) {
              matchable_count++;
              sub_nl_sql = sub_nl_sql + prefixstr + sCompOp + "( " + alias + "." + mapCol + " "+ colCompOp + " "+escapePfx+"'"+ term_atom_name + "'"+escapeSfx+" )" ;
            } else if (relExpr.compOperator.equals("SAMETERM") || relExpr.compOperator.equals("DIFFTERM")) {
              log("CASE: term (not value) comparison: "+relExpr.compOperator);
            } else {
              matchable_count++;
              sub_nl_sql = sub_nl_sql + prefixstr + sCompOp + "( " + alias + "." + mapCol + " "+ colCompOp + " "+escapePfx+"'" 
                               + term_atom_name + "'"+escapeSfx+" )" ;
            }    
            log("matchable_count="+matchable_count+" condExpr: " + sub_nl_sql);

          } else if (litTypeFam.equals("STRING") && 
               litTypeFam.equals(objTypeFam) &&
               mapColTypeName.equals("STRING_CLOB"))
          {    
            log("CASE: equal type families, STRING_CLOB(var)-STRING(literal)");
            if (term_atom.type == 3 || 
                !(relExpr.compOperator.equals("SAMETERM") || relExpr.compOperator.equals("DIFFTERM"))
               ) {
              matchable_count++;
              sub_nl_sql = sub_nl_sql + prefixstr + sCompOp + "( " + "dbms_lob.compare("+alias + "." + mapCol + ", " + escapePfx+"'" + term_atom_name + "'" +escapeSfx+")"+sqlcompOper_clobCompare_map.get(colCompOp)+" )" ;
            } else {
              log("CASE: term (not value) comparison: "+relExpr.compOperator);
            }
            log("matchable_count="+matchable_count+" condExpr: " + sub_nl_sql);
          } else if ((litTypeFam.equals("NUMERIC") || litTypeFam.equals("FLOAT") || litTypeFam.equals("DOUBLE")) &&
                     (objTypeFam.equals("NUMERIC") || objTypeFam.equals("FLOAT") || objTypeFam.equals("DOUBLE")) &&
                     (mapColTypeName.equals("NUMBER") || 
                      mapColTypeName.equals("BFLOAT") || mapColTypeName.equals("BDOUBLE"))
                    )
          {
            log("CASE: equal-or-compatible type families, NUMERIC/FLOAT/DOUBLE(NFD)-NUMBER/BFLOAT/BDOUBLE(NbFbD)");
            if (relExpr.compOperator.equals("SAMETERM") || relExpr.compOperator.equals("DIFFTERM")) {
              if (!litType.equals(objType))
              {
                log("CASE: : mismatch=> !litType.equals(objType): litType="+litType+" objType="+objType);
              } else {
                String sub_nl_sql_end = alias + "." + mapCol;
                if (!mapColTypeName.equals("NUMBER") || !objTypeFam.equals("NUMERIC")) {
                  sub_nl_sql_end = "to_number("+ sub_nl_sql_end + ")" ;
                }
                matchable_count++;
                sub_nl_sql = sub_nl_sql + prefixstr + sCompOp+"( " + "sdo_rdf.vname(" + "sdo_rdf.get_canon_val('\"' || " + sub_nl_sql_end + " || '\"^^<" + objType + ">')"+")" + " " + colCompOp + "sdo_rdf.vname(" + " '\"" + term_atom_name + "\"^^<" + litType.replace("'","''") + ">'" +")"+ " )";
              }  
            } else if (mapColTypeName.equals("NUMBER") && objTypeFam.equals("NUMERIC")) {
              String litNum = !litTypeFam.equals("NUMERIC") ? "to_number(" + term_atom_name + ")" : term_atom_name;
              matchable_count++;
              sub_nl_sql = sub_nl_sql + prefixstr + sCompOp + "( " + alias + "." + mapCol + " " + colCompOp + " " + litNum + " )";
            } else {
              String  sub_nl_sql_end = null;
              String term_atom_name2=term_atom_name;
              if (objTypeFam.equals("NUMERIC")) {
                sub_nl_sql_end = "to_char("+ alias + "." + mapCol + ")" ;
              } else if (objTypeFam.equals("FLOAT")) {
                if (!mapColTypeName.equals("BFLOAT")) {
                  sub_nl_sql_end = "to_binary_float(to_char("+ alias + "." + mapCol + "))" ;
                } else {
                  sub_nl_sql_end = alias + "." + mapCol ;
                }
              } else if (objTypeFam.equals("DOUBLE")) {
                if (!mapColTypeName.equals("BDOUBLE")) {
                  sub_nl_sql_end = "to_binary_double(to_char("+ alias + "." + mapCol + "))" ;
                } else {
                  sub_nl_sql_end = alias + "." + mapCol ;
                }
              }
              matchable_count++;
              sub_nl_sql = sub_nl_sql + prefixstr + sCompOp+"( to_number(" + sub_nl_sql_end + ") " + colCompOp + " to_number(" + term_atom_name2 +") )";
            }
            log("matchable_count="+matchable_count+" condExpr: " + sub_nl_sql);
          } else if (litTypeFam.equals("DATE") &&
                     objTypeFam.equals("DATE") &&
                     mapColTypeName.equals("DATE") 
                    )
          { 
            log("CASE: equal type families, DATE-DATE");
            int term_has_timezone = 0;
            if (tzone(term_atom_name) != null) {
              term_has_timezone = 1;
            }
            if (term_has_timezone != 0) {
              String colDateWithZone = "to_timestamp_tz(" + "ltrim(to_char(" + alias + "." + mapCol + "," + "'" + 
                 "SYYYY-MM-DD" + "')) || 'Z'" + ",'"+"SYYYY-MM-DDTZH:TZM"+"')";
              String litDateWithZone = "to_timestamp_tz("+"'"+ term_atom_name+"'"+","+"'"+"SYYYY-MM-DDTZH:TZM"+"')";
                 
              matchable_count++;
              // allow for the full range of time zone offsets
              sub_nl_sql = sub_nl_sql + prefixstr + sCompOp+"( (" + colDateWithZone + " - INTERVAL '14' HOUR " + colCompOp + " " + litDateWithZone + " AND " +
                          colDateWithZone + " + INTERVAL '14' HOUR " + colCompOp + " " + litDateWithZone + ") )";
            } else {
              matchable_count++;
              sub_nl_sql = sub_nl_sql + prefixstr + sCompOp+"( " + alias + "." + mapCol + " "+ colCompOp + " to_date('"+ term_atom_name + "','"+"SYYYY-MM-DD"+"') )" ;
            }  
            log("matchable_count="+matchable_count+" condExpr: " + sub_nl_sql);
          } else if (litTypeFam.equals("DATETIME") && 
                     objTypeFam.equals("DATETIME") &&
                     (mapColTypeName.indexOf("TIMESTAMP")==0)
                    )
          {
            log("CASE: equal type families, DATETIME-TIMESTAMP");
            boolean term_timezone = false;
            boolean col_timezone = false;
            if (tzone(term_atom_name) != null)
            {
              term_timezone=true;
            } 
            if (mapColTypeName.equals("TIMESTAMP_TZ") ||
                mapColTypeName.equals("TIMESTAMP_LTZ"))
            {
              col_timezone=true;
            }
            if (term_timezone) {
              matchable_count++;
              if (col_timezone) {
                sub_nl_sql = sub_nl_sql + prefixstr + sCompOp+"( "+ alias + "." + mapCol + " "+ colCompOp + " to_timestamp_tz('" + term_atom_name + "','" + "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM"+"') )";
              } else {
                log("term_has_timezone="+term_timezone+" col_has_timezone="+col_timezone);
                // column without time zone: compare for the extreme offsets -12:00 and +14:00
                sub_nl_sql = sub_nl_sql + prefixstr + sCompOp + "( (to_timestamp_tz(to_char(" + alias + "." + mapCol + ",'" + "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9" + "') || '" + "-12:00" + "','" + "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM" + "') "
                    + colCompOp + " to_timestamp_tz('" + term_atom_name + "','" + "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM" + "') AND to_timestamp_tz(to_char(" + alias + "." + mapCol + ",'" + "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9" + "') || '" + "+14:00" + "','" + "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM" + "') "
                    + colCompOp + " to_timestamp_tz('" + term_atom_name + "','" + "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM" + "')) )";
              }   
              log("term has time zone: condExpr="+sub_nl_sql);
            } else {
              matchable_count++;
              if (col_timezone) {
                log("term_has_timezone="+term_timezone+" col_has_timezone="+col_timezone);
                // term without time zone: compare for the extreme offsets -12:00 and +14:00
                sub_nl_sql = sub_nl_sql + prefixstr + sCompOp + "( (" + alias + "." + mapCol + " " + colCompOp + " to_timestamp_tz('" + term_atom_name + "-12:00" + "','" + "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM" + "') AND "
                    + alias + "." + mapCol + " " + colCompOp + " to_timestamp_tz('" + term_atom_name + "+14:00" + "','" + "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM" + "')) )";
              } else {
                sub_nl_sql = sub_nl_sql + prefixstr + sCompOp + "( " + alias + "." + mapCol + " " + colCompOp + " to_timestamp('" + term_atom_name + "','" + "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9" + "') )";
              }
              log("term does NOT have time zone: condExpr="+sub_nl_sql);
            }  
            log("matchable_count="+matchable_count+" condExpr: " + sub_nl_sql);
          } else if (mapColTypeName.equals("STRING_CLOB"))
          {
            log("CASE: non-STRING CLOB case (only OTHER types allowed): colTypeName=" 
                + mapColTypeName + " objTypeFam=" + objTypeFam + " litType=" + litType + " litTypeFam=" + litTypeFam);
            if (litTypeFam.equals("OTHER") || objTypeFam.equals("OTHER")) {
              if (litType.equals(objType)) {
                log("-: non-STRING CLOB case: objType=" + objTypeFam + " litType=" + litType);
                matchable_count++;
                sub_nl_sql = sub_nl_sql + prefixstr + sCompOp + "( " + "dbms_lob.compare("+alias + "." + mapCol + ", " + escapePfx+"'" + term_atom_name + "'" +escapeSfx+")"+sqlcompOper_clobCompare_map.get(colCompOp)+" )" ;
              } else {
                log("CASE: CLOB: mismatched types with TYPE_FAM_OTHER (return COND_FALSE): litType=" + litType + " | objType="+objType);
              }
            }
            log("matchable_count="+matchable_count+" condExpr: " + sub_nl_sql);
          } else if (litTypeFam.equals(objTypeFam)) {
            log("CASE: Equal lit/obj TypeFam: but not one of the ones above: colTypeName="+mapColTypeName+" objTypeFam="+objTypeFam+" litType=" + litType + " litTypeFam=" + litTypeFam);
            if ((compOp.equals("=")) || (compOp.equals("SAMETERM")) || (compOp.equals("!=")) || (compOp.equals("DIFFTERM"))) {
              log("CASE: =, !=");
              String opt_lit = "\""+term_atom_name+"\"";
              if ((litType != null) && (litType.length() > 0)) {
                opt_lit = opt_lit + "^^<"+litType.replace("'","''")+">";
              }
              matchable_count++;                  
              sub_nl_sql = sub_nl_sql + prefixstr + sCompOp + "( " + "sdo_rdf.vname(" + cval + ")"  + " " + colCompOp + " " 
                 + "sdo_rdf.vname("+ "sdo_rdf.get_canon_val('"+ opt_lit +"')" +")" + " )";
            } else {
              log("CASE: >=, <=, <, >");
            }    
            log("matchable_count="+matchable_count+" condExpr: " + sub_nl_sql);
          } else {
            log("CASE: different type families: litTypeFam="+litTypeFam+" objTypeFam="+objTypeFam+" compOp="+compOp); 
            if (litTypeFam.equals("OTHER") || (objTypeFam.equals("OTHER"))) {
              dataTypes_differ++;
              log("at least one of the types is unknown (OTHER): "+sub_nl_sql);
            } else if (compOp.equals("!=") || (compOp.equals("DIFFTERM"))) {
              log("CASE: !=, !sameTerm : 1=1");
            } else {
              log("genFilterCond.1: " + sub_nl_sql);
            }   
            log("matchable_count="+matchable_count+" condExpr: " + sub_nl_sql);
          }            
          if (sub_nl_sql.length() > 0 ) {
            filterCondExpr = filterCondExpr + sub_nl_sql;
            log("after processing term i="+i+": matchable_count="+matchable_count+" filterCondExpr: " + filterCondExpr);
          } 
        }
      } 
      log("FINAL matchable_count="+matchable_count+" BEFORE SETTING filterCondExpr: " + filterCondExpr);

      String colResult;
      if (matchable_count == 0) {
        colResult = " AND 1=0 ";
        if (compOp.equals("DIFFTERM") || 
           (dataTypes_differ == 0 && (compOp.equals("!=") || compOp.equals("NOT IN")))) {  
          // only if no datatype was unknown (OTHER) are the terms known to differ
          colResult = " AND 1=1 ";
        } 
      } else colResult = " AND (" + filterCondExpr + ")";
      log("genFilterCond: END-OF-CASE: Literal-[Literal+Column] returning: "+colResult);
      return colResult;
    }
    if ( RRrowInfo.oExprType == RRTabRowInfo.MapExprType_CONSTANT ) {
      log("CASE: Literal-[Literal+Constant]");
      log("Literal constant from map: " + (String) map_strList.get(0));
      String objDataType = RRrowInfo.oDataType.substring(1,(RRrowInfo.oDataType.length()-1)) ;
      String objTypeFam = TYPE_FAMILY(objDataType);
      if (!compOp.equals("IN") && !compOp.equals("NOT IN")) {
        String term_atom_name = term_atom.name;
        String sql_term_name = term_atom_name.replace("'","''");
        String litType = term_atom.litType;
        String litTypeFam;
        if (term_atom.type == 3) {
          litTypeFam = "STRING";
        } else {
          litTypeFam = TYPE_FAMILY(litType);
        }
        log("litType=" + litType + " (litTypeFam=" + litTypeFam + ") objDataType=" + objDataType + " (objTypeFam=" + objTypeFam + ")");

        if (!objTypeFam.equals(litTypeFam) &&
            !((objTypeFam.equals("FLOAT") || objTypeFam.equals("DOUBLE") || objTypeFam.equals("NUMERIC")) &&
              (litTypeFam.equals("FLOAT") || litTypeFam.equals("DOUBLE") || litTypeFam.equals("NUMERIC"))) ||
            (objTypeFam.equals("OTHER") && !litType.equals(objDataType))
           )
        {
          log("CASE: different type families: litTypeFam="+litTypeFam+" objTypeFam="+objTypeFam+" compOp="+compOp); 
          String diffResult;
          if (!litTypeFam.equals("OTHER") && !objTypeFam.equals("OTHER")) {
            if (compOp.equals("!=") || compOp.equals("DIFFTERM")) {
              log("CASE: !=, 1=1");
              diffResult = filterCondExpr + " AND 1=1 ";
            } else {
              diffResult = filterCondExpr + " AND 1=0 ";
              log("genFilterCond: " + diffResult);
            }
          } else {
            if (relExpr.compOperator.equals("DIFFTERM")) {
              diffResult = filterCondExpr + " AND 1=1 ";
            } else {
              diffResult = filterCondExpr + " AND 1=0 ";
            }
            log("at least one of the types is unknown (OTHER): " + diffResult);
          }
          return diffResult;
        }
        log("CASE: equal type families (and neither is OTHER *or* two identical datatypes)");

        if (objTypeFam.equals("STRING")) {
          log("CASE: string comparisons");
          log("      " + (String)map_strList.get(0)+"="+term_atom.name);
          String strResult;
          if (((String)map_strList.get(0)).equals(term_atom.name)) {
            log("CASE: equal strings");
            if (!relExpr.compOperator.equals("SAMETERM") && !relExpr.compOperator.equals("DIFFTERM")) {
              if (compOp.equals("=") || compOp.equals("<=") || compOp.equals(">=")) {
                log("CASE: =, <=, >= cond: 1=1");
                strResult = filterCondExpr + " AND 1=1 ";
              } else {
                log("CASE: !=, <, > cond: 1=0");
                strResult = filterCondExpr + " AND 1=0 ";
              }
            } else {
              log("CASE: term (not value) comparison: "+relExpr.compOperator);
              log("term_atom.type=" + term_atom.type + " RRrowInfo.oValueTypePL=" + RRrowInfo.oValueTypePL);
              if ((term_atom.type == 3 && RRrowInfo.oValueTypePL) ||
                  (term_atom.type != 3 && !RRrowInfo.oValueTypePL)) {
                strResult = filterCondExpr + ((relExpr.compOperator.equals("SAMETERM"))?" AND 1=1 ":" AND 1=0 ");
              } else {
                strResult = filterCondExpr + ((relExpr.compOperator.equals("SAMETERM"))?" AND 1=0 ":" AND 1=1 ");
              }
            }
          } else {
            log("CASE: different strings");
            if (compOp.equals("=") || compOp.equals("SAMETERM")) {
              log("CASE: =, SAMETERM, 1=0");
              strResult = filterCondExpr + " AND 1=0 ";
            } else if (compOp.equals("!=") || compOp.equals("DIFFTERM") ||
                ((compOp.equals("<") || compOp.equals("<=")) && (((String)map_strList.get(0)).compareTo(term_atom.name) < 0)) ||
                ((compOp.equals(">") || compOp.equals(">=")) && (((String)map_strList.get(0)).compareTo(term_atom.name) > 0))) {
              log("CASE: !=, !SAMETERM, <, >, <=, >=, 1=1");
              strResult = filterCondExpr + " AND 1=1 ";
            } else {
              log("CASE: others, 1=0");
              strResult = filterCondExpr + " AND 1=0 ";
            }
          }
          log("FILTERCONDEXPR="+strResult);
          return strResult;
        }

        if (!objTypeFam.equals("DOUBLE") && !objTypeFam.equals("FLOAT") && !objTypeFam.equals("NUMERIC")) {
          String condExpr;
          if (objTypeFam.equals("DATE")) {
            log("CASE: date comparisons - generate the native (db-col based) optimized condition");
            if (((String)map_strList.get(0)).equals(term_atom_name)) {
              String dateResult;
              if (compOp.equals("=") || compOp.equals(">=") || compOp.equals("<=")) {
                dateResult = filterCondExpr + " AND 1=1 ";
              } else if (compOp.equals("!=") || compOp.equals(">") || compOp.equals("<")) {
                dateResult = filterCondExpr + " AND 1=0 ";
              } else if (compOp.equals("SAMETERM")) {  
                dateResult = filterCondExpr + " AND 1=1 ";
              } else if (compOp.equals("DIFFTERM")) {
                dateResult = filterCondExpr + " AND 1=0 ";
              } else {
                throw new RDFException("genFilterCond_new: unknown compOperator:["+compOp+"]");
              }
              log("FILTERCONDEXPR="+dateResult);
              return dateResult;
            }
            if (relExpr.compOperator.equals("SAMETERM") || relExpr.compOperator.equals("DIFFTERM")) {
              String dateResult = filterCondExpr + ((relExpr.compOperator.equals("SAMETERM")) ? " AND 1=0 " : " AND 1=1 ");
              log("FILTERCONDEXPR="+dateResult);
              return dateResult;
            }
            String map_str = (String) map_strList.get(0);
            boolean map_tzone_present = false;
            boolean lit_tzone_present = false;
            if (tzone(map_str) != null) {
              map_tzone_present=true;
            } 
            if (tzone(term_atom_name) != null) {
              lit_tzone_present=true;
            }
          
            if (map_tzone_present != lit_tzone_present) {  // one has time zone while the other does not
              log("time zone present in one but not the other: map_tzone_present="+map_tzone_present+" lit_tzone_present="+lit_tzone_present);
              condExpr = "(to_timestamp_tz('"+map_str+(map_tzone_present?"":"-12:00")+"','"+"SYYYY-MM-DDTZH:TZM"+"') " + sqlOp + " to_timestamp_tz('"+sql_term_name + (lit_tzone_present?"":"-12:00")+"','"+"SYYYY-MM-DDTZH:TZM"+"') AND to_timestamp_tz('"+map_str + (map_tzone_present?"":"+14:00")+"','"+"SYYYY-MM-DDTZH:TZM"+"') " + sqlOp + " to_timestamp_tz('"+sql_term_name + (lit_tzone_present?"":"+14:00")+"','"+"SYYYY-MM-DDTZH:TZM"+"')" +")";
              log("time zone present-absent: condExpr=" + condExpr);
            } else if (map_tzone_present) {
              condExpr = "to_timestamp_tz('" + map_str + "','" +"SYYYY-MM-DDTZH:TZM"+"') " + sqlOp + " " + "to_timestamp_tz('" + sql_term_name + "','" + "SYYYY-MM-DDTZH:TZM"+"')";  
            } else {
              condExpr = "to_timestamp('" + map_str + "','" +"SYYYY-MM-DD"+"') " + sqlOp + " " + "to_timestamp('" + sql_term_name + "','" + "SYYYY-MM-DD"+"')";
            }
          } else if (objTypeFam.equals("DATETIME")) {
            log("CASE: dateTime comparisons - generate the native (db-col based) optimized condition");
            if (((String)map_strList.get(0)).equals(term_atom_name)) {
              String dateResult;
              if (compOp.equals("=") || compOp.equals(">=") || compOp.equals("<=")) {
                dateResult = filterCondExpr + " AND 1=1 ";
              } else if (compOp.equals("!=") || compOp.equals(">") || compOp.equals("<")) {
                dateResult = filterCondExpr + " AND 1=0 ";
              } else if (compOp.equals("SAMETERM")) {  
                dateResult = filterCondExpr + " AND 1=1 ";
              } else if (compOp.equals("DIFFTERM")) {
                dateResult = filterCondExpr + " AND 1=0 ";
              } else {
                throw new RDFException("genFilterCond_new: unknown compOperator:["+compOp+"]");
              }
              log("FILTERCONDEXPR="+dateResult);
              return dateResult;
            }
            if (relExpr.compOperator.equals("SAMETERM") || relExpr.compOperator.equals("DIFFTERM")) {
              String dateResult = filterCondExpr + ((relExpr.compOperator.equals("SAMETERM")) ? " AND 1=0 " : " AND 1=1 ");
              log("FILTERCONDEXPR="+dateResult);
              return dateResult;
            }
            String map_str = (String) map_strList.get(0);
            boolean map_tzone_present = false;
            boolean lit_tzone_present = false;
            if (tzone(map_str) != null) {
              map_tzone_present=true;
            } 
            if (tzone(term_atom_name) != null) {
              lit_tzone_present=true;
            }
          
            if (map_tzone_present != lit_tzone_present) {  // one has time zone while the other does not
              log("time zone present in one but not the other: map_tzone_present="+map_tzone_present+" lit_tzone_present="+lit_tzone_present);
              condExpr = "(to_timestamp_tz('"+map_str+(map_tzone_present?"":"-12:00")+"','"+"SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM"+"') " + sqlOp + " to_timestamp_tz('"+sql_term_name + (lit_tzone_present?"":"-12:00")+"','"+"SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM"+"') AND to_timestamp_tz('"+map_str + (map_tzone_present?"":"+14:00")+"','"+"SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM"+"') " + sqlOp + " to_timestamp_tz('"+sql_term_name + (lit_tzone_present?"":"+14:00")+"','"+"SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM"+"')" +")";
              log("time zone present-absent: condExpr=" + condExpr);
            } else if (map_tzone_present) {
              condExpr = "to_timestamp_tz('" + map_str + "','" +"SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM"+"') " + sqlOp + " " + "to_timestamp_tz('" + sql_term_name + "','" + "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM"+"')";  
            } else {
              condExpr = "to_timestamp('" + map_str + "','" +"SYYYY-MM-DD\"T\"HH24:MI:SS.FF9"+"') " + sqlOp + " " + "to_timestamp('" + sql_term_name + "','" + "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9"+"')";
            }
          } else {
            log("CASE: get the literal (full rdfterm) constant");
            String opt_lit = "\""+sql_term_name+"\"";
            if ((litType != null) && (litType.length() > 0)) {
              opt_lit = opt_lit + "^^<"+litType.replace("'","''")+">";
            }
            condExpr = "sdo_rdf.vname(" + cval + ")"  + " " + sqlOp + " " 
               + "sdo_rdf.vname("+ "sdo_rdf.get_canon_val('"+ opt_lit +"')" +")";
          }
          String constResult = filterCondExpr + " AND " + condExpr;
          log("genFilterCond: " + constResult);
          return constResult;
        }

        log("CASE: numeric comparisons");
        double map_num = Double.valueOf((String)map_strList.get(0)).doubleValue();
        double val_num = Double.valueOf(term_atom.name).doubleValue();
        String numResult;
        if (map_num == val_num) {
          log("CASE: equal numbers");
          if (!relExpr.compOperator.equals("SAMETERM") && !relExpr.compOperator.equals("DIFFTERM")) {
            if (compOp.equals("=") || compOp.equals("<=") || compOp.equals(">=")) {
              log("CASE: =, <=, >= cond: 1=1");
              numResult = filterCondExpr + " AND 1=1 ";
            } else {
              log("CASE: !=, <, > cond: 1=0");
              numResult = filterCondExpr + " AND 1=0 ";
            }
          } else {
            log("CASE: term (not value) comparison: "+relExpr.compOperator);
            if (litType.equals(objDataType) && ((String)map_strList.get(0)).equals(term_atom.name)) {
              numResult = filterCondExpr + ((relExpr.compOperator.equals("SAMETERM"))?" AND 1=1 ":" AND 1=0 ");
            } else {
              numResult = filterCondExpr + ((relExpr.compOperator.equals("SAMETERM"))?" AND 1=0 ":" AND 1=1 ");
            }
          }
        } else {
          log("CASE: different numbers");
          if (compOp.equals("=") || compOp.equals("SAMETERM")) {
            log("CASE: =, SAMETERM, 1=0");
            numResult = filterCondExpr + " AND 1=0 ";
          } else if (compOp.equals("!=") || compOp.equals("DIFFTERM") ||
              ((compOp.equals("<") || compOp.equals("<=")) && (map_num < val_num)) ||
              ((compOp.equals(">") || compOp.equals(">=")) && (map_num > val_num))) {
            log("CASE: !=, !SAMETERM, <, >, <=, >=, 1=1");
            numResult = filterCondExpr + " AND 1=1 ";
          } else {
            log("CASE: others, 1=0");
            numResult = filterCondExpr + " AND 1=0 ";
          }
        }
        log("FILTERCONDEXPR="+numResult);
        return numResult;
      }

      // IN / NOT IN against the mapped constant
      String inCompOp = "=";
      if (relExpr.compOperator.equals("IN")) {
        isSub = false;
        sCompOp = "";
      } else {
        isSub = true;
        sCompOp = "NOT ";
      }

      String prefixstr = "";
      int matchable_count=0;
      int dataTypes_differ= 0 ;
      String inCond = "";
      String decidedCond = null;   // set when a single term decides the whole IN list
      for(int m=0; m< R_atoms.length;m++) 
      { 
        if (isTermTypeMatch[m]) {
          if (m > 0) {
            term_atom=R_atoms[m];
            if (matchable_count == 1) {
              prefixstr = ( isSub ) ? " AND " : " OR ";
            }
          }
         
          String term_atom_name=term_atom.name;
          String sql_term_name = term_atom_name.replace("'","''");
          String litType = term_atom.litType;
          String litTypeFam = (term_atom.type == 3)?"STRING":TYPE_FAMILY(litType);

          log("Comparing term: IN-List["+m+"]: " + term_atom.name);
            
          if (!objTypeFam.equals(litTypeFam) &&
              !((objTypeFam.equals("FLOAT") || objTypeFam.equals("DOUBLE") || objTypeFam.equals("NUMERIC")) &&
                (litTypeFam.equals("FLOAT") || litTypeFam.equals("DOUBLE") || litTypeFam.equals("NUMERIC"))) ||
              (objTypeFam.equals("OTHER") && !litType.equals(objDataType))
             ) 
          {
            log("CASE: different type families: litTypeFam="+litTypeFam+" objTypeFam="+objTypeFam+" compOp="+compOp); 
            if (!litTypeFam.equals("OTHER") && !objTypeFam.equals("OTHER")) {
              log("CASE: IN or NOT IN: did not match this term");
            } else {
              dataTypes_differ++;
              log("at least one of the types is unknown (OTHER): considered no match for IN as well as NOT IN");
            }   
          } else if (objTypeFam.equals("STRING")) 
          {
            log("CASE: string comparisons");
            log("      " + (String)map_strList.get(0)+" and "+term_atom.name);
            log("CASE: equal type families (and neither is OTHER *or* two identical datatypes)");
            if (((String)map_strList.get(0)).equals(term_atom.name)) 
            {
              log("CASE: equal strings");
              decidedCond = (compOp.equals("IN"))?" AND 1=1 ":" AND 1=0 ";
              break;
            }
          } else if (!objTypeFam.equals("DOUBLE") && !objTypeFam.equals("FLOAT") && !objTypeFam.equals("NUMERIC")) 
          {
            if (objTypeFam.equals("DATE")) {
              log("CASE: date comparisons - generate the native (db-col based) optimized condition");
              if (((String)map_strList.get(0)).equals(term_atom_name)) {
                log("CASE: equal dates");
                decidedCond = (compOp.equals("IN"))?" AND 1=1 ":" AND 1=0 ";
                break;
              }
            } else if (objTypeFam.equals("DATETIME")) {
              log("CASE: dateTime comparisons - generate the time-zone aware condition");
              matchable_count++;
              inCond = inCond + prefixstr + sCompOp + "( to_timestamp_tz('" + (String)map_strList.get(0) + "','" + "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM" + "') " + inCompOp
                       + " to_timestamp_tz('" + sql_term_name + "','" + "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM" + "') )";
            } else {
              log("CASE: get the literal (full rdfterm) constant");
              matchable_count++;
              String opt_lit = "\""+sql_term_name+"\"";
              if ((litType != null) && (litType.length() > 0)) {
                opt_lit = opt_lit + "^^<"+litType.replace("'","''")+">";
              }
              inCond = inCond + prefixstr + sCompOp + "( " + "sdo_rdf.vname(" + cval + ")"  + " " + inCompOp + " " 
                 + "sdo_rdf.vname("+ "sdo_rdf.get_canon_val('"+ opt_lit +"')" +")" + " )";
            }
          } else {
            log("CASE: numeric comparisons");
            double map_num = Double.valueOf((String)map_strList.get(0)).doubleValue();
            double val_num = Double.valueOf(term_atom.name).doubleValue();
            if ((map_num == val_num) && (objTypeFam.equals(litTypeFam))) {
              log("CASE: equal numbers: mapping=" + map_num + " term="+val_num);
              decidedCond = (compOp.equals("IN")) ?" AND 1=1 " : " AND 1=0 ";
              break;
            }
            log("CASE: Skip term b/c NON-equal numbers or type families: mapping=" + map_num + ", " + objTypeFam + "vs. term="+val_num + ", " + litTypeFam );
          }
        }
      }

      String inResult;
      if (decidedCond != null) {
        inResult = decidedCond;
      } else if (matchable_count > 0) {
        inResult = " AND (" + inCond + ")";
      } else if (dataTypes_differ == 0 && compOp.equals("NOT IN")) {
        inResult = " AND 1=1 ";
      } else {
        inResult = " AND 1=0 ";
      }
      return inResult;
    }
    log("skipping FILTER opt for this relExpr b/c it is NOT of the form: v <compOp> <numeric/plain/typed literal>, or vice-versa");
    return filterCondExpr;
  }

  // LIKE, NOT LIKE
  String likeCond = filterCondExpr+genLikeFilterCond_new(relExpr, var_atom.name, relExpr.compOperator, term_atom.name, RRrowInfo, comp_idx, cval, alias);
  log("genFilterCond [LIKE filter]: " + likeCond);
  return likeCond;
}

}
