/*
 * Turns a numeric SPARQL function name into an SQL expression: ABS, ROUND, CEIL and FLOOR wrap the
 * matching SQL function around sem_apis.getV$NumericVal, and RAND maps to DBMS_RANDOM.VALUE().
 */
package oracle.spatial.rdf.server;

import java.util.List;

public class NumericFilterHandler
  implements FilterFuncHandler
{
  public static final String ABS_FUNC = "ABS";
  public static final String ROUND_FUNC = "ROUND";
  public static final String CEIL_FUNC = "CEIL";
  public static final String FLOOR_FUNC = "FLOOR";
  public static final String RAND_FUNC = "RAND";

  public NumericFilterHandler()
  {
  }

  @Override
  public String genSQL(List<String[]> vars, String varName, String constants)
    throws RDFException
  {
    String sql = "";
    // For the four wrapping functions the arguments are elements 1 to 5 of the first vars array,
    // so it needs at least six elements, and element 0 is not used. For example {x, a, b, c, d, e}
    // with ABS gives ABS(sem_apis.getV$NumericVal(a,b,c,d,e)).
    if (varName.equals("ABS"))
      sql = "ABS(sem_apis.getV$NumericVal(" + vars.get(0)[1] + "," + vars.get(0)[2] + "," + vars.get(0)[3] + "," + vars.get(0)[4] + "," + vars.get(0)[5] + "))";
    if (varName.equals("ROUND"))
      sql = "ROUND(sem_apis.getV$NumericVal(" + vars.get(0)[1] + "," + vars.get(0)[2] + "," + vars.get(0)[3] + "," + vars.get(0)[4] + "," + vars.get(0)[5] + "))";
    if (varName.equals("CEIL"))
      sql = "CEIL(sem_apis.getV$NumericVal(" + vars.get(0)[1] + "," + vars.get(0)[2] + "," + vars.get(0)[3] + "," + vars.get(0)[4] + "," + vars.get(0)[5] + "))";
    if (varName.equals("FLOOR"))
      sql = "FLOOR(sem_apis.getV$NumericVal(" + vars.get(0)[1] + "," + vars.get(0)[2] + "," + vars.get(0)[3] + "," + vars.get(0)[4] + "," + vars.get(0)[5] + "))";
    if (varName.equals("RAND"))
      sql = "DBMS_RANDOM.VALUE()";
    // Any other name returns the empty string, including lower-case names, since equals is
    // case-sensitive.
    return (sql);
  }
}
