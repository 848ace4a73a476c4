package oracle.spatial.rdf.server;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Handles user defined aggregate functions by
 * passing the operands as SDO_RDF_TERM values to the
 * underlying SQL aggregate function.
 */
public class UserDefinedAggHandler
  implements FilterFuncHandler {

  public static final String USER_DEFINED_AGG_PREFIX = "http://xmlns.oracle.com/rdf/aggExtensions/";
  public static final String DISTINCT = "DISTINCT";

  //SQL name: optionally qualified and optionally followed by a db link,
  //each part either a simple or a double-quoted identifier.
  private static final String NAME_PART =
    "(?:\\p{L}[\\p{L}\\p{N}_$#]*|\"[^\"\\u0000]+\")";
  private static final Pattern SQL_NAME =
    Pattern.compile(NAME_PART + "(?:\\." + NAME_PART + ")*" +
                    "(?:@" + NAME_PART + "(?:\\." + NAME_PART + ")*)?");

  //constructor.
  public UserDefinedAggHandler() {
    super();
  }

  //generate the sql with the uri suffix as an aggregate call.
  @Override
  public String genSQL(List<String[]> rdfOpndEntries, String operator,
                       String uri)
    throws RDFException {
    String arglist = "";
    String sqlStr = "";
    String aggName = sqlAggregateName(operator);
    String distinct = QueryUtils.extractPlainOption(uri, DISTINCT);
    String disinctFlag = "";
    if ((distinct != null) && (distinct.equals("TRUE"))) {
      disinctFlag = " DISTINCT ";
    }     
    if (rdfOpndEntries.size() == 1) {
      arglist = arglist +
                     "MDSYS.SDO_RDF_TERM(" +
                     rdfOpndEntries.get(0)[1] + ", " +
                     rdfOpndEntries.get(0)[2] + "||" + rdfOpndEntries.get(0)[3] + ", " +
                     rdfOpndEntries.get(0)[4] + "," +
                     rdfOpndEntries.get(0)[5] + ", " +
                     rdfOpndEntries.get(0)[6] + ")";
      sqlStr = aggName +
                    "(" + disinctFlag + arglist + ")";
    } else {
      if (disinctFlag.length() > 0) {
        throw new RDFException("User defined aggregates with 2 or more arguments don't support DISTINCT expresssion.");
      }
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
      sqlStr = aggName +
                    "(" + disinctFlag + "MDSYS.SDO_RDF_TERM_LIST(\n" +
                    arglist + "\n" + "))";
    }
    return sqlStr;
  }

  //extract the SQL aggregate name from the uri suffix.
  private static String sqlAggregateName(String operator) throws RDFException {
    String name = operator.substring(USER_DEFINED_AGG_PREFIX.length(), operator.length());
    if (!SQL_NAME.matcher(name).matches()) {
      throw new RDFException("Invalid user defined aggregate name: " + name);
    }
    return name;
  }

}
