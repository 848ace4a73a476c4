package oracle.spatial.rdf.server;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Handles user defined functions by passing the
 * operands as an SDO_RDF_TERM_LIST to the underlying
 * SQL function named by the URI suffix.
 */
public class UserDefinedFuncHandler
  implements FilterFuncHandler {

  public static final String USER_DEFINED_FUNC_PREFIX = "http://xmlns.oracle.com/rdf/extensions/";

  //SQL name: optionally qualified and optionally followed by a db link,
  //each part either a simple or a double-quoted identifier.
  private static final String NAME_PART =
    "(?:\\p{L}[\\p{L}\\p{N}_$#]*|\"[^\"\\u0000]+\")";
  private static final Pattern SQL_NAME =
    Pattern.compile(NAME_PART + "(?:\\." + NAME_PART + ")*" +
                    "(?:@" + NAME_PART + "(?:\\." + NAME_PART + ")*)?");

  //constructor.
  public UserDefinedFuncHandler() {
    super();
  }

  //generate the sql with the uri suffix as a function call.
  @Override
  public String genSQL(List<String[]> rdfOpndEntries, String operator,
                       String uri)
    throws RDFException {
    String arglist = "";
    String sqlStr = "";
    String funcName = sqlFunctionName(operator);
    if (rdfOpndEntries.size() > 0) {
      for (int i=0; i < rdfOpndEntries.size(); i++) {
        arglist = arglist +
                       "MDSYS.SDO_RDF_TERM(" +
                       rdfOpndEntries.get(i)[1] + ", " +
                       rdfOpndEntries.get(i)[2] + "||" + rdfOpndEntries.get(i)[3] + ", " +
                       rdfOpndEntries.get(i)[4] + "," +
                       rdfOpndEntries.get(i)[5] + ", " +
                       rdfOpndEntries.get(i)[6] + "),\n";
      }
      arglist = arglist.substring(0, arglist.length() - 2);
      sqlStr = funcName +
                    "(" + "MDSYS.SDO_RDF_TERM_LIST(\n" +
                    arglist + "\n" + ")" + ")";
    } else {
      sqlStr = funcName +
                    "(" + ")";
    }
    return sqlStr;
  }

  //extract the SQL function name from the uri suffix.
  private static String sqlFunctionName(String operator) throws RDFException {
    String name = operator.substring(USER_DEFINED_FUNC_PREFIX.length(), operator.length());
    if (!SQL_NAME.matcher(name).matches()) {
      throw new RDFException("Invalid user defined function name: " + name);
    }
    return name;
  }

}
