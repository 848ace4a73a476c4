package oracle.spatial.rdf.server;

import java.util.List;

/**
 * Builds the SQL for the Oracle text functions textContains, textScore and like, given as function
 * URIs.
 */
public class TextFilterHandler implements FilterFuncHandler {
  // SPARQL function URIs handled
  public static final String ORATXT_CONTAINS = "http://xmlns.oracle.com/rdf/textContains";
  public static final String ORATXT_SCORE = "http://xmlns.oracle.com/rdf/textScore";
  public static final String ORATXT_LIKE = "http://xmlns.oracle.com/rdf/like";
  
  // Oracle text operator names, not URIs
  public static final String CONTAINS_OP = "CONTAINS";
  public static final String SCORE_OP = "SCORE";
  public static final String LIKE_OP = "LIKE";
   
  // list elements are String[] holding the SQL parts of each argument
  @Override
  public String genSQL(List<String[]> list, String funcName, String options) throws RDFException {
    String sql = "";
    if (funcName.equals(ORATXT_CONTAINS)) {
      // first argument must be a local variable, optional third a constant numeric value
      String expr = "";
      // Column 7 of an argument holds a type code, 4 here and 12 for a numeric constant; column 8
      // marks the argument kind, and column 9 carries the constant's value.
      if(list.size() == 2 &&   Integer.valueOf(list.get(0)[7]) == 4 && list.get(0)[8].equals("LOCAL_VAR"))
      {
          String queryTxt = list.get(1)[0];
          // Backslash-u sequences are escaped with an extra backslash before the text is placed
          // into CONTAINS.
          queryTxt = queryTxt.replace("\\u", "\\\\u");
          expr = "CONTAINS(" + list.get(0)[2] + "," + queryTxt + ")" + " > 0";
      }
      else if (list.size() == 3 &&  Integer.valueOf(list.get(0)[7]) == 4 
                                && list.get(0)[8].equals("LOCAL_VAR")
                                && Integer.valueOf(list.get(2)[7]) == 12 ) 
      {
          String queryTxt = list.get(1)[0];
          queryTxt = queryTxt.replace("\\u", "\\\\u");
          // The third argument is the CONTAINS label, which textScore later uses to find the
          // matching score column.
          expr = "CONTAINS(" + list.get(0)[2] + "," + queryTxt + "," + list.get(2)[9] + ")" + " > 0";
      }
      else
      {
          throw new RDFException("Invalid invocation of " + funcName +
          ": first argument must be a local variable, second argument must be a plain literal and an optional third argument must be a constant numeric value");
      }
      sql = expr;
    } 
    else if (funcName.equals(ORATXT_SCORE)) {
        // the only argument must be a constant numeric value
        if(list.size() != 1 ||  Integer.valueOf(list.get(0)[7]) != 12  )
        {
            throw new RDFException("Invalid invocation of " + funcName +
            ": first argument must be a constant numeric value");
        }

        // score column is R.ANC$ followed by the label number
        String expr = "R.ANC$"+ list.get(0)[9];
        sql = expr;
      } 
    else if (funcName.equals(ORATXT_LIKE)) {
        // URIs are matched on one column, other terms on another
        String var =  "(DECODE(" + list.get(0)[1] + ",'" + "UR" + "',"+list.get(0)[3]
              + ",'" + "URI" + "',"+list.get(0)[3]
              + ","+list.get(0)[2]+"))";
        // With extended VARCHAR the chosen column is wrapped before the LIKE comparison.
        if( options.indexOf("EXTENDED_VC" + "=TRUE") >= 0 )
        {
            var = QueryUtils.wrapFor4kVc(var);
        }
        

        // The second argument's SQL goes in unchanged as the LIKE pattern.
        sql = var + " " + LIKE_OP + " " + list.get(1)[0];
    }
    return sql;
  }

}
