/*
 * Maps SPARQL date and time function names to SQL text. NOW becomes CURRENT_TIMESTAMP, and YEAR
 * through SECONDS become an EXTRACT of the matching field from a sem_apis.getV$DateTimeTZVal call
 * built from the first data row. Any other name, including TIMEZONE and TZ, yields an empty
 * string.
 */
package oracle.spatial.rdf.server;

import java.util.List;

public class CalendarFilterHandler implements FilterFuncHandler {
  public final static String NOW_FUNC     = "NOW";
  public final static String YEAR_FUNC    = "YEAR";
  public final static String MONTH_FUNC   = "MONTH";
  public final static String DAY_FUNC     = "DAY";
  public final static String HOURS_FUNC   = "HOURS";
  public final static String MINUTES_FUNC = "MINUTES";
  public final static String SECONDS_FUNC = "SECONDS";
  public final static String TIMEZONE_FUNC= "TIMEZONE";
  public final static String TZ_FUNC      = "TZ";
  
  public final static String DATE_OP     = "CURRENT_DATE";
  public final static String TIME_OP     = "CURRENT_TIMESTAMP";
  public final static String EXTRACT_OP  = "EXTRACT"; 

  @Override
  public String genSQL(List<String[]> data, String funcName, String driver) throws RDFException {
    // Only the first row of data is read, and it needs at least five elements. Elements 1 to 4 are
    // spliced in as SQL text, with element 1 repeated as the last argument. For example, row [x,
    // a, b, c, d] with YEAR gives EXTRACT( YEAR FROM sem_apis.getV$DateTimeTZVal(a, b ,c,d, a)).
    String ret = "";

    // The checks are independent ifs; the names all differ, so at most one sets ret.
    if (funcName.equals(NOW_FUNC))
      // current time
      ret = TIME_OP;

    if (funcName.equals(YEAR_FUNC))
      ret = EXTRACT_OP + "( YEAR FROM sem_apis.getV$DateTimeTZVal(" +
                    data.get(0)[1] + ", " + data.get(0)[2] + " ," +
                    data.get(0)[3] + "," + data.get(0)[4] + ", " + data.get(0)[1] + "))";

    if (funcName.equals(MONTH_FUNC))
      ret = EXTRACT_OP + "( MONTH FROM sem_apis.getV$DateTimeTZVal(" +
                    data.get(0)[1] + ", " + data.get(0)[2] + " ," +
                    data.get(0)[3] + "," + data.get(0)[4] + ", " + data.get(0)[1] + "))";

    if (funcName.equals(DAY_FUNC))
      ret = EXTRACT_OP + "( DAY FROM sem_apis.getV$DateTimeTZVal(" +
                    data.get(0)[1] + ", " + data.get(0)[2] + " ," +
                    data.get(0)[3] + "," + data.get(0)[4] + ", " + data.get(0)[1] + "))";

    // HOURS, MINUTES and SECONDS map to the singular SQL field names HOUR, MINUTE and SECOND.
    if (funcName.equals(HOURS_FUNC))
      ret = EXTRACT_OP + "( HOUR FROM sem_apis.getV$DateTimeTZVal(" +
                    data.get(0)[1] + ", " + data.get(0)[2] + " ," +
                    data.get(0)[3] + "," + data.get(0)[4] + ", " + data.get(0)[1] + "))";

    if (funcName.equals(MINUTES_FUNC))
      ret = EXTRACT_OP + "( MINUTE FROM sem_apis.getV$DateTimeTZVal(" +
                    data.get(0)[1] + ", " + data.get(0)[2] + " ," +
                    data.get(0)[3] + "," + data.get(0)[4] + ", " + data.get(0)[1] + "))";

    if (funcName.equals(SECONDS_FUNC))
      ret = EXTRACT_OP + "( SECOND FROM sem_apis.getV$DateTimeTZVal(" +
                    data.get(0)[1] + ", " + data.get(0)[2] + " ," +
                    data.get(0)[3] + "," + data.get(0)[4] + ", " + data.get(0)[1] + "))";

    // TIMEZONE and TZ are not handled
    return ret;
  }
}
