/*
 * Static helpers shared by the SPARQL-to-SQL generator, in three groups: JDBC catalog queries that
 * probe a semantic network, builders that return SQL text fragments, and string utilities for
 * escaping, hints and name checks. The catalog queries cover storage form, maximum string size,
 * spatial metadata, in-memory and materialized-view presence, subpartitioning and SPM table
 * layout. The SPM helpers form a chain: getSPMTabsInfo fills a name-sorted table-to-columns map,
 * and the getSvp/getMvp/getPcn filters then split that map by table-name prefix using the PID
 * column patterns. Most builders read settings from a SQLGenContext (networkMaxStringSize,
 * clnPfxForRdfObjName, masking flags) and keep no state of their own. The only mutable statics are
 * the two property sets, filled once by the static initializer. Every query method closes its
 * result set and statement in a finally block.
 */
package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.util.Util;

/**
 * This is an internal class to provide several static methods for use across
 * different query modules
 */
final public class QueryUtils
{
  /**
   * Message for a failed SRID lookup; the no-row case and the catch block both use it, so callers
   * see one text for either failure.
   */
  static final String NO_SRID_MSG = 
    "Unable to retrieve SRID value for semantic network";

  /**
   * Message for a failed dimension lookup; it is thrown when no diminfo rows come back and again
   * by the catch block that wraps that throw.
   */
  static final String NO_DIM_MSG = 
    "Unable to retrieve Dimension value for semantic network";

  /**
   * A default of 4, visible to the package; buildMaskedInListClause and buildExistsCond read their
   * threshold from context.neMaskThreshold, not from this constant.
   */
  protected static final int DEFAULT_MASK_THRESHOLD = 4;

  /**
   * Matches HINT0={...} case-insensitively when it starts at the input start, right after the
   * previous match (\G) or after whitespace, and is followed by whitespace or the end. Group 2 is
   * the brace content with leading spaces trimmed. For "HINT0={ LEADING(t0) } X" group 2 is
   * "LEADING(t0) ", because the greedy class also takes the trailing space. extractHint0Contents
   * checks for exactly three groups.
   */
  private static final Pattern HINT0PATTERN =
    Pattern.compile("(^|\\G|\\s+)HINT0\\s*=\\s*\\{\\s*([^\\}]*)\\s*\\}(\\s+|$)",
                    Pattern.CASE_INSENSITIVE);

  /**
   * Full pattern dddd/dd/dd dd:dd:dd, optionally followed by one more character and up to nine
   * digits; isSafeTimestamp requires the whole string to match.
   */
  private static final Pattern TIMESTAMP =
    Pattern.compile("[0-9]{4}/[0-9]{2}/[0-9]{2} [0-9]{2}:[0-9]{2}:" +
                    "[0-9]{2}(.[0-9]{0,9})?");

  /**
   * Matches SPM property column names: P or R, digits, and an optional #digits suffix, e.g. "P12"
   * or "R12#3". Columns that do not match are left out of the property sets.
   */
  private static final Pattern PID_COLUMN_PATTERN = 
    Pattern.compile("^(P|R)[\\p{Digit}]+(#[\\p{Digit}]+)?$");

  /**
   * Same shape as PID_COLUMN_PATTERN with a "_VALUE_TYPE" suffix, e.g. "P12#3_VALUE_TYPE".
   * getValueProperties keeps only the part before the first underscore.
   */
  private static final Pattern PID_VALUE_COLUMN_PATTERN = 
    Pattern.compile("^(P|R)[\\p{Digit}]" +
                    "+(#[\\p{Digit}]+)?_VALUE_TYPE$");

  /**
   * A table is reported by getSpmSubjValTabs only if it has a column with exactly this name.
   */
  private static final String S_VALUE_TYPE = "S_VALUE_TYPE";

  /**
   * Length limit that validateRDFObjName passes to simpleSQLName; getNetworkNameOrEmptyString
   * passes the same value, 25, as a literal.
   */
  private static final int NET_NAME_MAX_LEN = 25;

  /**
   * Writes the newline before the message and none after, so consecutive log lines each start on a
   * fresh line.
   */
  protected static void log(String msg)
  {
    System.out.print("\n");  
    System.out.print(msg);  
  }
  
  /**
   * Prints msg and query back to back with no separator, so msg has to end with its own spacing.
   */
  protected static void log(String msg, String query)
  {
    System.out.print("\n");  
    System.out.print(msg);  
    System.out.print(query);  
  }
  
  /**
   * True when the upper-cased product version string contains "ENTERPRISE EDITION" after its first
   * character, or contains EE as a separate word.
   */
  protected static boolean isEnterpriseEditionDB(Connection con)
     throws SQLException
  {
    boolean retVal = false;
    String dbinfo = con.getMetaData().getDatabaseProductVersion().toUpperCase(); 
    // The "EE" test only matches those two letters as a separate word.
    if (dbinfo.indexOf("ENTERPRISE EDITION") > 0 ||
        Pattern.compile("\\bEE\\b").matcher(dbinfo).find())
       retVal = true;   
    return retVal;
  }
  
  /**
   * Reduces a virtual model view name to the model name. Example: "OWNER.NET#SEMV_VM1" with
   * network "NET" becomes "NET#SEMV_VM1" after the last dot, then "SEMV_VM1" once length("NET")+1
   * characters are dropped, then "VM1" after the first underscore. The network prefix is cut by
   * length only, without checking the text. A name with no underscore is kept whole, because
   * indexOf returns -1 and substring(0) is used.
   */
  private static String extractNameFromVmView(String vmViewName,
                                              String clnNetworkName)
  {
    String name = null;
    // A null view name gives null, and callers then have no model name to look up.
    if (vmViewName != null)
    {
      // Truncate anything up until (including) the last "." in the name
      String truncView = vmViewName.substring(vmViewName.lastIndexOf(".") + 1);
      // Remove the owner/networkName prefix if not null
      if (clnNetworkName != null && clnNetworkName.length() > 0)
        truncView = truncView.substring(clnNetworkName.length() + 1);

      // Remove the remaining prefix
      int fstIndex = truncView.indexOf("_");
      name = truncView.substring(fstIndex + 1);
    }
    return name;
  }
  
  /**
   * Returns true only if a virtual model view is set, the database is 18c-compatible, and
   * RDF_MODEL$ has at least one row for the extracted model name with inmemory = 'T'. Otherwise it
   * returns false without querying.
   */
  public static boolean virtualModelUsesIMVC(SQLGenContext ctx)
      throws SQLException
  {
    boolean usesIm = false;
    if (ctx.vmViewName != null)
    {
      String modelName =
          extractNameFromVmView(ctx.vmViewName, ctx.clnNetworkName);
      if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_18c))
      {
        ResultSet rst = null;
        PreparedStatement stmt = null;
        try
        {
          StringBuffer sql = new StringBuffer();
          sql.append("SELECT /*+ RESULT_CACHE dynamic_sampling(0) */ ");
          // clnPfxForRdfObjName already ends with "." or "NET#" (see getPfxForRdfObjName), so
          // "RDF_MODEL$" is appended directly.
          sql.append("count(*) FROM ").append(ctx.clnPfxForRdfObjName);
          sql.append("RDF_MODEL$ t WHERE ").append("model_name");
          sql.append(" = ?  ");

          sql.append(" AND ").append("inmemory").append(" = ?");

          // Model name and flag are bound as parameters; only the table prefix is inserted into
          // the SQL text.
          stmt = ctx.conn.prepareStatement(sql.toString());

          stmt.setString(1, modelName);
          stmt.setString(2, "T");
          rst = stmt.executeQuery();
          if (rst.next() && rst.getInt(1) > 0)
            usesIm = true;
        } finally
        {
          if (rst != null)
            rst.close();
          if (stmt != null)
            stmt.close();
        }
      }
    }
    return usesIm;
  }
	
  /**
   * Works out the materialized-view detail object name and counts matching rows in
   * ALL_MVIEW_DETAIL_RELATIONS. With a virtual model the name is the network prefix + "SEMV_" +
   * model; otherwise it is the network prefix + "RDFM_" + the model, and only when exactly one
   * model is given. Example: network "net" and models {"M1"} give "NET#RDFM_M1". With several
   * models and no view the name stays null and the method returns false without a query.
   */
  public static boolean matViewsPresentForModel(Connection conn,
                                                String vmViewName,
                                                String[] models, String owner,
                                                String networkName)
      throws SQLException
  {
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    boolean mvPresent = false;
    String mvName = null;
    if (vmViewName != null)
    {
      mvName = getNetworkNamePfx(networkName) + "SEMV_" +
               extractNameFromVmView(vmViewName, networkName);
    }
    // The single-model form is tried only when no view name produced a name.
    if (mvName == null && models != null && models.length == 1)
      mvName = getNetworkNamePfx(networkName) + "RDFM_" + models[0];
    
    if (mvName != null)
    {
      try
      {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT /*+ RESULT_CACHE dynamic_sampling(0) */ count(*)");
        sql.append(" FROM SYS.ALL_MVIEW_DETAIL_RELATIONS");
        sql.append(" WHERE DETAILOBJ_NAME = ?");
        sql.append(" AND OWNER=?");

        pstmt = conn.prepareStatement(sql.toString());
        pstmt.setString(1, mvName);
        // Catalog views store owners without quotes, so a quoted owner such as "\"Scott\"" is
        // bound as Scott.
        pstmt.setString(2,
                        checkRemoveEnclosingQuotes(owner));
        rset = pstmt.executeQuery();
        if (rset.next() && rset.getInt(1) > 0)
          mvPresent = true;
      } finally
      {
        if (rset != null)
          rset.close();
        if (pstmt != null)
          pstmt.close();
      }
    }
    return mvPresent;
  }

  /**
   * Reads the NETWORK/STORAGE_FORM parameter from the network's RDF_PARAMETER table. Only the
   * first row is used (while plus break), and "ESC" is returned when there is none. The catch
   * rethrows unchanged; Java's precise rethrow lets catch(Exception) compile against throws
   * SQLException.
   */
  public static String getNetworkStorageForm(Connection conn, String clnPfxForRDFObjName)
          throws SQLException
  {
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    String retVal = "ESC";
    StringBuffer sql = new StringBuffer();
    sql.append("SELECT value FROM ").append(clnPfxForRDFObjName);
    sql.append("RDF_PARAMETER WHERE namespace='NETWORK' and ");
    sql.append("attribute='STORAGE_FORM'");
    try
    {
      pstmt = conn.prepareStatement(sql.toString());
      rset = pstmt.executeQuery();
      while (rset.next())
      {
        retVal = rset.getString("VALUE");
        break;
      }
    } catch (Exception e)
    {
      throw e;
    } finally
    {
      if (rset != null)
        rset.close();
      if (pstmt != null)
        pstmt.close();
    }
    return retVal;
  }

  /**
   * Returns 32767 only when the NETWORK/MAX_STRING_SIZE parameter reads as exactly 32767. Any
   * other value, or no row, gives 4000. Other builders use this value as
   * context.networkMaxStringSize.
   */
  public static int getNetworkMaxStringSize(Connection conn,
    String clnPfxForRDFObjName)
          throws SQLException
  {
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    int retVal = 4000;
    StringBuffer sql = new StringBuffer();
    sql.append("SELECT value FROM ").append(clnPfxForRDFObjName);
    sql.append("RDF_PARAMETER WHERE namespace='NETWORK' and ");
    sql.append("attribute='MAX_STRING_SIZE'");
    try
    {
      pstmt = conn.prepareStatement(sql.toString());
      rset = pstmt.executeQuery();
      while (rset.next())
      {
        // getInt on VALUE converts the stored text; a value that does not convert raises
        // SQLException, which is passed to the caller.
        if (rset.getInt("VALUE") == 32767)
          retVal = 32767;
        break;
      }
    } catch (Exception e)
    {
      throw e;
    } finally
    {
      if (rset != null)
        rset.close();
      if (pstmt != null)
        pstmt.close();
    }
    return retVal;
  }
  
  /**
   * Reports through one-element output arrays whether MDSYS.SDO_RDF.SDO_RDF_PP has any argument
   * rows in ALL_ARGUMENTS (hasArgs[0]) and whether one of them is named MIN_OCC (hasMinOcc[0]).
   * The arrays are written only after the query completes, so on an exception they keep what the
   * caller put there.
   */
  public static void getSdoRdfPPFuncInfo(Connection conn,
                                         boolean hasArgs[], boolean hasMinOcc[])
    throws SQLException
  {
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    String strVal = null;
    boolean hasArg = false;
    boolean hasMinOc = false;
    StringBuffer sql = new StringBuffer();
    sql.append("SELECT /*+ result_cache dynamic_sampling(0) parallel(1) */ ");
    sql.append("argument_name FROM SYS.ALL_ARGUMENTS WHERE OWNER='MDSYS' ");
    sql.append("AND OBJECT_NAME='SDO_RDF_PP' AND PACKAGE_NAME='SDO_RDF'");
    try
    {
      pstmt = conn.prepareStatement(sql.toString());
      rset = pstmt.executeQuery();
      while (rset.next())
      {
        hasArg = true;
        strVal = rset.getString(1);
        if ("MIN_OCC".equals(strVal))
            hasMinOc = true;
      }
    } catch (Exception e)
    {
      throw e;
    } finally
    {
      if (rset != null)
        rset.close();
      if (pstmt != null)
        pstmt.close();
    }
    hasArgs[0] = hasArg;
    hasMinOcc[0] = hasMinOc;
  }

  /**
   * Fills one-element output arrays with spatial settings for the network's RDF_VALUE$ table in
   * two phases. Phase one finds a geometry metadata row whose column is GEOM, or whose text starts
   * like a GETV$GEOMETRYVAL call, and sets the SRID, the column name and isGeom. Phase two unnests
   * that column's diminfo and rebuilds it as
   * "sdo_dim_array(sdo_dim_element('X','lb','ub','tol'),...)". The catch blocks turn every
   * failure, including the RDFExceptions thrown inside the try, into NO_SRID_MSG or NO_DIM_MSG.
   */
  public static void getNetworkSpatialInfo(Connection conn,
                                           boolean isGeom[], long[] srids,
                                           String geoColName[],
                                           String dimColName[],
                                           String dimInfoStr[],
                                           boolean error, String owner,
                                           String networkName)
      throws RDFException, SQLException
  {
    ResultSet rset = null;
    PreparedStatement stmt = null;
    String effOwner = owner;

    // Remove " from the owner name, if specified.
    if (effOwner.charAt(0) == '\"' &&
        effOwner.charAt(effOwner.length() - 1) == '\"')
      effOwner = effOwner.substring(1, effOwner.length() - 1);

    // getNetworkNamePfx yields "" or "NAME#", so the table name is "RDF_VALUE$" or, for example,
    // "NET#RDF_VALUE$".
    String rdfValTabName = getNetworkNamePfx(networkName) + "RDF_VALUE$";
    //first, get the SRID value
    String sSql = "SELECT /*+ dynamic_sampling(0) result_cache */ " +
      " md.srid as srid, md.column_name as col" +
      " FROM  " +
      " all_sdo_geom_metadata md " +
      "WHERE  md.owner = ? AND " +
      "       md.table_name = ? AND " +
      "       (md.column_name = ? OR " + 
      "        md.column_name like ?)";
    // Used as a LIKE pattern: the trailing % matches the rest of the argument list, and each
    // underscore in the text also acts as a single-character wildcard.
    String mdsysVC2VC = "MDSYS.SDO_RDF.GETV$GEOMETRYVAL(VALUE_TYPE,VNAME_PREFIX" +
                        ",VNAME_SUFFIX,LITERAL_TYPE,LANGUAGE_TYPE,LONG_VALUE,%";
    try
    {
      stmt = conn.prepareStatement(sSql);
      stmt.setString(1, effOwner);
      stmt.setString(2, rdfValTabName);
      stmt.setString(3, "GEOM");
      stmt.setString(4, mdsysVC2VC);
      rset = stmt.executeQuery();
      // The query has no ORDER BY, so when several columns match, the database decides which one
      // is read; only that first row is used.
      if(rset.next())
      {
        srids[0] = rset.getLong(1);
        geoColName[0] = rset.getString(2);
        // isGeom is true only for the plain GEOM column; a function-based column sets it to false.
        isGeom[0] = geoColName[0].equals("GEOM");
      }
      else if(error)
        throw new RDFException(NO_SRID_MSG);
    } catch(Exception e)
    {
      // The original exception is printed but not attached to the RDFException that replaces it.
      e.printStackTrace();
      throw new RDFException(NO_SRID_MSG);
    } finally
    {
      if(rset != null)
        rset.close();
      if(stmt != null)
        stmt.close();
    }
    // The dimension phase runs only when a geometry column name is known, either found above or
    // passed in by the caller.
    if(geoColName[0] != null)
    {
      rset = null;
      stmt = null;

      // In SQL a run of four quotes yields one quote, so each row's dim column is the literal text
      // of an sdo_dim_element call with the name, bounds and tolerance quoted.
      sSql = "select /*+ dynamic_sampling(0) result_cache */  " +
    "'sdo_dim_element('''|| " +
    " d.sdo_dimname ||''',''' || " +
    " d.sdo_lb || ''',''' || " +
    " d.sdo_ub || ''',''' || " +
    " d.sdo_tolerance ||''')' as dim, " +
    " d.sdo_tolerance as tol " +
    "from table " +
    " (SELECT md.diminfo " +
    "  FROM all_sdo_geom_metadata md " +
    "  WHERE md.owner = ? " +
    "  AND   md.table_name = ? " +
    "  AND   md.column_name = ?) d";
  try
  {
    stmt = conn.prepareStatement(sSql);
    stmt.setString(1, effOwner);
    stmt.setString(2, rdfValTabName);
    stmt.setString(3, geoColName[0]);
    rset = stmt.executeQuery();
    StringBuffer diminfo = new StringBuffer("sdo_dim_array(");
    boolean isFirst = true;
    while(rset.next())
    {
      // Elements after the first are joined with commas; dimColName[0] takes the second column,
      // the tolerance, of the first row only.
      if(!isFirst)
        diminfo.append(",");
      else
        dimColName[0] = rset.getString(2);
      diminfo.append(rset.getString(1));
      isFirst = false;
    }
    // No diminfo rows means no usable dimensions; the throw is caught below and re-raised with the
    // same message.
    if(isFirst)
      throw new RDFException(NO_DIM_MSG);
    diminfo.append(")");
    dimInfoStr[0] = diminfo.toString();
  } catch(Exception e)
  {
      e.printStackTrace();
      throw new RDFException(NO_DIM_MSG);
    }finally{
      if(rset != null)
        rset.close();
      if(stmt != null)
        stmt.close();
    }
	
  }
  }
 
  /**
   * Check sparql constraints to determine if SPM optimization can be used.
   * 
   * @param ctx
   * @return if SPM optimization can be done
   */
  protected static boolean isValidForSPMOpt(SQLGenContext ctx)
  {
    // Starts as valid and is cleared by the first matching disqualifier; each branch only sets
    // false, so the order of the checks does not change the result.
    boolean valid = true;
    if(!ctx.spmEnabled)
      valid = false;
    else if(ctx.useExactValue)
      valid = false;
    // Multiple Models given in the SPARQL query, cannot use SPM optimization
    else if((ctx.models != null && ctx.models.length > 1) ||
            (ctx.vmViewName != null && ctx.vmViewName.length() > 0))
      valid = false;
    // Precomputed Index case or any explicit index provided, no optimization
    else if((ctx.precompIdxName != null && ctx.precompIdxName.length() > 0) ||
            ctx.precompIdxID != 0)
      valid = false;
    // Policy name given, cannot use SPM optimization
    else if((ctx.policyName != null && ctx.policyName.length() > 0) ||
            (ctx.minLabel != null && ctx.minLabel.length() > 0))
      valid = false;
    // AsOf clause specified, no SPM optimization
    else if(ctx.asOfClause != null && ctx.asOfClause.length() > 0)
      valid = false;
    else if((ctx.defaultMIDs != null && ctx.defaultMIDs.length > 0) ||
            (ctx.defaultModels != null && ctx.defaultModels.length > 0) ||
            ctx.allUnnamedTrips || ctx.entUnnamedTrips ||
            ctx.nonEmptyNamed)
      valid = false;
    return (valid);
  }

  /**
   * Convert an SPM prefix name to the pre-23c style by removing the "+".
   *
   * @param prefName
   * @return pre-23c style prefix name of SPM
   */
  public static String convertToPre23cSPMPrefix(String prefName)
  {
    // Removes every "+" in the string, e.g. "NET#RDF_XT$SVP_S1+" becomes "NET#RDF_XT$SVP_S1".
    return prefName.replace("+", "");
  }

  /**
   * Look for SPTs used for SPM optimization with the given prefixes
   *
   * @param conn the database connection
   * @param rdfObjectOwner the owner name of the network
   * @param sptPrefixS SVP prefix string
   * @param sptPrefixV MVP prefix string
   * @param sptPrefixPCN PCN prefix string
   * @return Map of Table name and its columns
   *
   */
  public static Map<String, List<String>> getSPMTabsInfo(Connection conn,
                                                         String rdfObjectOwner,
                                                         String sptPrefixS,
                                                         String sptPrefixV,
                                                         String sptPrefixPCN)
      throws SQLException
  {
    // TreeMap keeps tables in name order; the query's ORDER BY table_name, column_id keeps each
    // table's column list in column order.
    Map<String, List<String>> tabColNameMap = new TreeMap<String, List<String>>();
    String owner = QueryUtils.checkRemoveEnclosingQuotes(rdfObjectOwner);
    StringBuffer sql = new StringBuffer("SELECT /*+ DYNAMIC_SAMPLING(0) RESULT_CACHE */ ");
    sql.append("  table_name, column_name FROM ");
    sql.append("( ");
    sql.append("(SELECT a.table_name table_name, a.column_name column_name, ");
    sql.append("a.column_id column_id  ");
    sql.append(" FROM sys.all_tab_columns a ");
    sql.append(" WHERE a.table_name like ? AND a.owner = ?) ");
    sql.append(" UNION ALL ");
    sql.append("(SELECT a.table_name table_name, a.column_name column_name, ");
    sql.append("a.column_id column_id  ");
    sql.append(" FROM sys.all_tab_columns a ");
    sql.append(" WHERE a.table_name like ? AND a.owner = ?) ");
    sql.append(" UNION ALL ");
    sql.append("(SELECT a.table_name table_name, a.column_name column_name, ");
    sql.append("a.column_id column_id  ");
    sql.append(" FROM sys.all_tab_columns a ");
    sql.append(" WHERE a.table_name like ? AND a.owner = ?) ");
    sql.append(")");
    sql.append(" ORDER BY table_name, column_id ASC");
    String sqlStr = sql.toString();
    // Binds follow the six placeholders in order, a LIKE prefix and an owner for each branch. In
    // LIKE, "+" is literal and "_" is a single-character wildcard.
    String[] params = { sptPrefixS + "%", owner, sptPrefixV + "%",
                        owner, sptPrefixPCN + "%", owner };

    // 1. Populate tabColNameMap with 23c style SPTs
    popSPMTabsInfo(conn, tabColNameMap, sqlStr, params);

    // 2. If nothing was found, look for the same SPTs in pre-23c style
    if (tabColNameMap.isEmpty())
    {
      // Nine binds: each branch gets the "+" searched for by the INSTR placeholder that the
      // replace below adds after its owner check.
      String[] pre23cParams = 
        { convertToPre23cSPMPrefix(sptPrefixS) + "%", owner, "+",
          convertToPre23cSPMPrefix(sptPrefixV) + "%", owner, "+",
          convertToPre23cSPMPrefix(sptPrefixPCN) + "%", owner, "+" };
   
      // Add the condition INSTR(a.table_name, ?) = 0 with "+" bound, so
      // that only table names without "+" (non-23c SPTs) are chosen
      String pre23cQuery = sql.toString().
                           replace("a.owner = ?)",
                                   "a.owner = ? AND INSTR(a.table_name, ?) = 0)");
      popSPMTabsInfo(conn, tabColNameMap, pre23cQuery,
                     pre23cParams);
    }
    return tabColNameMap;
  }

  /**
   * Helper for {@link #getSPMTabsInfo(Connection, String, String, String, String)}
   *
   * @param conn
   * @param tabColNameMap
   * @param sql
   * @param params
   * @throws SQLException
   */
  private static void popSPMTabsInfo(Connection conn,
                                     Map<String, List<String>> tabColNameMap,
                                     String sql,
                                     String[] params)
    throws SQLException
  {
    // Adds rows to the caller's map in the order returned; the list for a table is created the
    // first time the table appears. Parameters are bound 1-based in array order, so params must
    // line up with the placeholders.
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    String tableName = null;
    String columnName = null;
    List<String> columnNames = null;

    try
    {
      pstmt = conn.prepareStatement(sql);
      for(int i = 0; i < params.length; i++)
      {
        pstmt.setString(i+1, params[i]);
      }
      
      rset = pstmt.executeQuery();
      while(rset.next())
      {
        tableName = rset.getString(1);
        columnName = rset.getString(2);
        // The assignment inside the condition reuses an existing list, so repeated table names add
        // to one list instead of replacing it.
        if((columnNames = tabColNameMap.get(tableName)) == null)
        {
          columnNames = new ArrayList<String>();
          tabColNameMap.put(tableName, columnNames);
        }
        columnNames.add(columnName);
      }
    } 
    catch(SQLException e)
    {
      throw e;
    } finally
    {
      if(rset != null)
        rset.close();
      if(pstmt != null)
        pstmt.close();
    }
  }

  /**
   * Filter out non-preducate properties
   *
   * @param sptPffix The prefix string for SVP SPMs
   * @param tabColNameMap Table and Columns map from {@link #getSPMTabsInfo(Connection, String, String, String, String)}
   * @return SPM table name to properties map
   */
  protected static Map<String, Set<String>> getSvpProperties(String sptPffix, 
                                                            Map<String, List<String>> tabColNameMap)
  {
    // For each table whose name starts with sptPffix, keeps the column names that match
    // PID_COLUMN_PATTERN. A matching table with no such columns still gets an empty set.
    Map<String, Set<String>> spmPropertySetMap = new TreeMap<String, Set<String>>();
    for (String tabName : tabColNameMap.keySet())
    {
      if (tabName.startsWith(sptPffix) == false)
        continue;

      Set<String> properties = new HashSet<String>();
      List<String> colNames = tabColNameMap.get(tabName);
      for (String colName : colNames)
      {
        if (PID_COLUMN_PATTERN.matcher(colName).matches())
        {
          properties.add(colName);
        }
      }
      spmPropertySetMap.put(tabName, properties);
    }
    return spmPropertySetMap;
  }

  /**
   * Collect MVPs
   * @param sptPffix
   * @param tabColNameMap
   * @return
   */
  protected static Set<String> getMvpProperties(String sptPffix,
                                                Map<String, List<String>> tabColNameMap)
  {
    // Returns the table-name remainder after the MVP prefix. Example: with prefix
    // "NET#RDF_XT$MVP_S1+_P", table "NET#RDF_XT$MVP_S1+_P12" yields "12".
    Set<String> properties = new HashSet<String>();
    for (String tabName : tabColNameMap.keySet())
    {
      if (tabName.startsWith(sptPffix) == false)
        continue;
      properties.add(tabName.substring(sptPffix.length()));  
    }
    return properties;
  }

  
  /**
   * Filter out non-preducate properties
   *
   *
   * @param pcnPattern
   * @param tabColNameMap
   * @return Sorted List of PCN table name, properties map entries
   */
  protected static List<Map.Entry<String, List<String>>> getSortedPcnPropList(
    String pcnPattern, Map<String, List<String>> tabColNameMap)
  {
    // Groups PID columns per PCN table in a HashMap, then hands the map to sortPcnPropListMap to
    // order it by property count.
    Map<String, List<String>> propListMap = new HashMap<String, List<String>>();

    for(String tabName : tabColNameMap.keySet())
    {
      if(tabName.startsWith(pcnPattern))
      {              
        List<String> properties = new ArrayList<String>();
        List<String> colNames = tabColNameMap.get(tabName);
        for(String colName : colNames)
        {
          if(PID_COLUMN_PATTERN.matcher(colName).matches())
          {
            properties.add(colName);
          }
        }
      
        propListMap.put(tabName, properties);
      }
    }
    return sortPcnPropListMap(propListMap);
  }

  
  /**
   * Sort SPM PCN properties by size, largest first
   *
   * @param propListMap map of PCN table name and the properties
   */
  private static List<Map.Entry<String, List<String>>> sortPcnPropListMap(Map<String, List<String>> propListMap)
  {
    // Insertion sort: each entry is placed by addToSortedPcnList, so the list stays in descending
    // order of property-list size.
    ArrayList<Map.Entry<String, List<String>>> retList = new ArrayList<Map.Entry<String, List<String>>>();
    for(Map.Entry<String, List<String>> entry : propListMap.entrySet())
    {
      addToSortedPcnList(retList, entry);
    }
    return retList;
  }

  
  /**
   * Helper for {@link #sortPcnPropListMap(Map)}
   *
   * @param sortedList A list of sorted PCN table name, properties map entries
   * @param newEntry A new PCN table name, properties map entry to be added to the list
   */
  private static void addToSortedPcnList(List<Map.Entry<String, List<String>>> sortedList,
                                         Map.Entry<String, List<String>> newEntry)
  {
    // Inserts before the first entry that has strictly fewer properties, otherwise appends.
    // Example: with sizes [5,3], a new size-4 entry goes to index 1, and a new size-3 entry goes
    // after the existing 3. Ties keep arrival order, and that order comes from HashMap iteration,
    // which is unspecified.
    boolean entryAdded = false;
    for(int i = 0; i < sortedList.size() && !entryAdded; i++)
    {
      Map.Entry<String, List<String>> entry = sortedList.get(i);
      if(entry.getValue().size() < newEntry.getValue().size())
      {
        sortedList.add(i, newEntry);
        entryAdded = true;
      }
    }
    if(!entryAdded)
      sortedList.add(newEntry);
  }


  /**
   * Returns tables whose names start with sptPffix and that have an S_VALUE_TYPE column; the inner
   * loop stops at the first hit.
   */
  protected static Set<String> getSpmSubjValTabs(String sptPffix,
                                                  Map<String, List<String>> tabColNameMap)
  {
    Set<String> retValTypSet = new HashSet<String>();
    
    Set<Map.Entry<String, List<String>>> entrySet = tabColNameMap.entrySet();
    for (Map.Entry<String, List<String>> tabColEntry : entrySet)
    {
      for (String colName :  tabColEntry.getValue())
      {
        String tabName = tabColEntry.getKey();
        if (tabName.startsWith(sptPffix) &&
            colName.equals(S_VALUE_TYPE) )
        {
          retValTypSet.add( tabName);
          break;
        }
      }
    }
    return retValTypSet;
  }
  
  /**
   * Filter out value tabs
   *
   * @param spmPrefix The prefix string for SVP SPMs
   * @param tabColNameMap Table and Columns map from {@link #getSPMTabsInfo(Connection, String, String, String, String)}
   * @return Map of SPT names and Sets of Properties whose subjects are of value type
   */
  protected static Map<String, Set<String>> getSvpValueProperties(String spmPrefix,
                                                                  Map<String, List<String>> tabColNameMap)
  {
    // Per SVP table, the set of property ids that have a matching _VALUE_TYPE column. pid_pfx 0
    // keeps the leading P or R, e.g. "P12#3_VALUE_TYPE" gives "P12#3".
    Map<String, Set<String>> propSetMap = new HashMap<String, Set<String>>();

    for(String tabName : tabColNameMap.keySet())
    {
      if(tabName.startsWith(spmPrefix) == false)
        continue;
        
      List<String> colNames = tabColNameMap.get(tabName);
      Set<String> valueProperties = getValueProperties(colNames, 0);
      propSetMap.put(tabName, valueProperties);
    }
    return propSetMap;
  }


  protected static Map<String, Set<String>>
    getPcnValueProperties(String pcnPattern,
                          Map<String, List<String>> tabColNameMap)
  {
    // The PCN counterpart of getSvpValueProperties, with the same per-table sets and the leading P
    // or R kept.
    Map<String, Set<String>> propSetMap = new HashMap<String, Set<String>>();

    for(String tabName : tabColNameMap.keySet())
    {
      if(!tabName.startsWith(pcnPattern))
        continue;

      List<String> colNames = tabColNameMap.get(tabName);
      Set<String> valueProperties = getValueProperties(colNames, 0);
      propSetMap.put(tabName, valueProperties);
    }
    return propSetMap;
  }

  protected static Set<String> getMvpValueProperties(String mvpPffix, 
                                                     Map<String, List<String>> tabColNameMap)
  {
    // Merges value properties from all MVP tables into one set. pid_pfx 1 drops the leading P or
    // R, so "P12_VALUE_TYPE" gives "12".
    Set<String> mvpSet = new HashSet<String>();
    Set<Map.Entry<String, List<String>>> entrySet = tabColNameMap.entrySet();
    for (Map.Entry<String, List<String>> tabColEntry : entrySet)
    {
      String tabName = tabColEntry.getKey();
      if (tabName.startsWith(mvpPffix))
      {
        mvpSet.addAll(getValueProperties(tabColEntry.getValue(), 1));
      }
    }
    return mvpSet;
  }
    
  /**
   * Filter out non-reference properties
   *
   * @param colNames List of columns from an SPM table
   * @param pid_pfx Number of leading characters to ignore in column name
   * @return Set of property IDs whose subjects are of value type
   */
  protected static Set<String> getValueProperties(List<String> colNames,
                                                  int pid_pfx)
  {
    // A null list gives an empty set. Only P, R, digits and # can come before "_VALUE_TYPE", so
    // the first underscore always marks where the suffix starts.
    Set<String>  valuePropertySet = new HashSet<String>();
    if (colNames != null)
    {
      for(String colName : colNames)
      {
        if(PID_VALUE_COLUMN_PATTERN.matcher(colName).matches())
        {
          valuePropertySet.add(colName.substring(pid_pfx,
                                                 colName.indexOf("_")));
        }
      }
    }

    return valuePropertySet;
  }

  /**
   * Strips one pair of surrounding double quotes, e.g. "\"Net\"" becomes "Net"; case is kept, and
   * null or unquoted input is returned unchanged.
   */
  public static String checkRemoveEnclosingQuotes(String input_str)
  {
    // Remove " from the owner name, if specified.
    if (input_str != null && input_str.charAt(0) == '\"' &&
        input_str.charAt(input_str.length() - 1) == '\"')
      return input_str.substring(1, input_str.length() - 1);
    return input_str;
  }

  /**
   * Example: spm "S1" and network "net" give "NET#RDF_XT$SVP_S1+"; with no network name it is
   * "RDF_XT$SVP_S1+".
   */
  public static String getSvpTabPrefix(String spmName, String networkName)
  {
    String networkPfx = getNetworkNamePfx(networkName);
	return (networkPfx + "RDF_XT$SVP_" + spmName + "+");
  }

  /**
   * The second argument goes through getNetworkNamePfx, so "S1" and "net" give
   * "NET#RDF_XT$MVP_S1+_P"; getMvpProperties strips this prefix from table names.
   */
  public static String getMvpTabPrefix(String spmName, String rdfNetOwner)
  {
    String networkPfx = getNetworkNamePfx(rdfNetOwner);
    return (networkPfx +
            "RDF_XT$MVP_" + spmName + "+" + "_P");
  }
    
  /**
   * Example: "S1" and "net" give "NET#RDF_XT$PCN_S1+"; getPcnTabPrefix and getSvpTabPrefix differ
   * only in the PCN/SVP part.
   */
  public static String getPcnTabPrefix(String spmName, String networkName)
  {
    String networkPfx = getNetworkNamePfx(networkName);
	return (networkPfx + "RDF_XT$PCN_" + spmName + "+");
  }
  
  /**
   * True when SPM is enabled and either SVP is enabled with a non-empty svpPropSetMap, or PCN is
   * enabled with a non-empty sortedPcnPropList; the SVP check comes first.
   */
  public static boolean isSvpOrPcnPossible(SQLGenContext ctx)
  {
    boolean isSpoPossible = false;
    if(ctx.spmEnabled && (ctx.svpEnabled || ctx.pcnEnabled))
    {
      if (ctx.svpEnabled  && ctx.svpPropSetMap != null && !ctx.svpPropSetMap.isEmpty())
      {
        isSpoPossible = true;
      } 
      else if (ctx.pcnEnabled && ctx.sortedPcnPropList != null  && !ctx.sortedPcnPropList.isEmpty())
      {
        isSpoPossible = true;
      }
    }
    return isSpoPossible;
  }
  
  /**
   * Derives selectivity of resulting pattern after join.
   * 
   * @param selectivity
   * @param selectivity2
   * @return
   */
  public static int combineSelectivity(int selectivity, int selectivity2)
  {
    // Gives 1 if either input is 1 and 0 otherwise, so (1,5) gives 1 and (2,3) gives 0; other
    // values are not kept.
    int newSel = 0;
    if(selectivity == 1 || selectivity2 == 1)
      newSel = 1;
    return (newSel);
  }
  
  /**
   * Adds the all-hash link and SPM options unless the hint already names a join method. A full
   * match of LINK_JOIN_REGEX_PATTERN counts for both; otherwise the listed substrings are searched
   * separately for link and for SPM. Only the upper-cased copy is used for detection, so the
   * returned hint keeps its original case, and null starts as "".
   */
  public static String  updateLinkHintForAllHash(String linkHint)
  {
    String retVal = linkHint;
    if(retVal == null)
      retVal = new String("");
    
    boolean linkOptionFound = false;
    boolean spmEnable = false;
    String tmpStr = retVal.toUpperCase();
    
    if(HintGenerator.LINK_JOIN_REGEX_PATTERN.matcher(tmpStr).matches())
    {
      linkOptionFound = true;
      spmEnable = true;
    }
    
    for(int i = 0; i < HintGenerator.LINK_JOIN_HINTS.length && !linkOptionFound; i++)
    {
      if(tmpStr.indexOf(HintGenerator.LINK_JOIN_HINTS[i]) >= 0)
        linkOptionFound = true;
    }
    
    for(int i = 0; i < HintGenerator.SPM_JOIN_HINTS.length && !spmEnable; i++)
    {
       if(tmpStr.indexOf(HintGenerator.SPM_JOIN_HINTS[i]) >= 0)
         spmEnable = true;
    }
    
    if (!linkOptionFound)
    {
      // The option name is padded with spaces on both sides so it cannot run into neighbouring
      // hint words.
      retVal = retVal + " " + Hint.QueryOption.ALL_LINK_HASH.getName() + " ";
    }
    
    if(!spmEnable)
      retVal = retVal + " " + Hint.QueryOption.ALL_SPM_HASH.getName() + " ";
    
    return  retVal;
  }
  
  /**
   * Value-join counterpart of updateLinkHintForAllHash: if neither the regex nor any listed value
   * hint is found, both the local and non-local value hash options are appended.
   */
  public static String  updateValueHintForAllHash(String valueHint)
  {
    String retVal = valueHint;
    if(retVal == null)
       retVal = new String("");
    boolean valueOptionFound = false;
    String tmpStr = retVal.toUpperCase();
    
    if(HintGenerator.VALUE_JOIN_REGEX_PATTERN.matcher(tmpStr).matches())
    {
      valueOptionFound = true;
    }
    
    for(int i = 0; i < HintGenerator.VALUE_JOIN_HINTS.length && !valueOptionFound; i++)
    {
      if(tmpStr.indexOf(HintGenerator.VALUE_JOIN_HINTS[i]) >= 0)
        valueOptionFound = true;
    }

    if (!valueOptionFound)
    {
      retVal += " " + Hint.QueryOption.ALL_LOCAL_VALUE_HASH.getName() + " ";
      retVal += " " + Hint.QueryOption.ALL_NONLOCAL_VALUE_HASH.getName() + " ";
    }
    return  retVal;
  }
  
  /**
   * Searches the product version string for " 10.2", " 11.1" and so on, in the order written; the
   * first match wins. The leading space keeps the test from matching digits inside a longer
   * number. A string with none of these markers maps to V_25c.
   */
  public static OracleDatabaseVersion getDatabaseVersion(Connection conn)
      throws SQLException
  {
    OracleDatabaseVersion version = null;
    DatabaseMetaData dbinfo = conn.getMetaData();
    String dbVersion = dbinfo.getDatabaseProductVersion();
    if(dbVersion.indexOf(" 10.2") >= 0)
      version = OracleDatabaseVersion.V_10_2;
    else if(dbVersion.indexOf(" 11.1") >= 0)
      version = OracleDatabaseVersion.V_11_1;
    else if(dbVersion.indexOf(" 11.2") >= 0)
      version = OracleDatabaseVersion.V_11_2;
    else if(dbVersion.indexOf(" 12.1") >= 0)
      version = OracleDatabaseVersion.V_12_1;
    else if(dbVersion.indexOf(" 12.2") >= 0)
      version = OracleDatabaseVersion.V_12_2;
    else if(dbVersion.indexOf(" 18.") >= 0)
      version = OracleDatabaseVersion.V_18c;
    else if(dbVersion.indexOf(" 19.") >= 0)
      version = OracleDatabaseVersion.V_19c;      
    else if(dbVersion.indexOf(" 20.") >= 0)
      version = OracleDatabaseVersion.V_20c;
    else if (dbVersion.indexOf(" 21.") >= 0)
      version = OracleDatabaseVersion.V_21c;      
    else if (dbVersion.indexOf(" 23.") >= 0)
      version = OracleDatabaseVersion.V_23c;
    else
       version = OracleDatabaseVersion.V_25c;
    
    return version;
  }
  
  public static String qualifiedSQLName(Connection con, String sqlName)
      throws SQLException
  {
    return Util.qualifiedSQLName(con, sqlName);
  }

  /** Enquote just a name. If the name is already quoted, this returns the name
   *  without any changes.
   */
  public static String enquoteNameSQLName(String name) throws SQLException
  {
    return Util.enquoteNameSQLName(name, false);
  }

  /** Ensure that the name does not need to be enquoted on escaped. It is
   *  not qualified. This method returns a simple name or it throws an exception
   *  because the name is invalid/malformed.
   */
  public static String simpleSQLName(String sqlName, int maxLength)
      throws SQLException
  {
    return Util.checkSQLName(sqlName, maxLength);
  }

  /**
   * Doubles each single quote and wraps the result, so it's becomes 'it''s'.
   */
  public static String enquoteLiteral(String value) throws SQLException
  {
    return "'" + value.replace("'","''") + "'";
  }

  // Utilities for finding RDF_VALUE$ and RDF_NAMESPACE$
  public static String validateAndGetPfxForRdfObjName(String networkOwner_in,
                                                      String networkName_in)
      throws SQLException
  {
    return getPfxForRdfObjName(getNetworkOwnerOrMdsys(networkOwner_in),
                               getNetworkNameOrEmptyString(networkName_in));
  }

  /**
   * Example: ("OWNER","NET") gives "OWNER.NET#"; an empty network name gives "OWNER.".
   */
  public static String getPfxForRdfObjName(String clnNetworkOwner,
                                           String clnNetworkName)
  {
    return clnNetworkOwner + "." + getNetworkNamePfx(clnNetworkName); 
  }

  /**
   * Null or empty owner means MDSYS. The SQLException from enquoting is wrapped in a
   * RuntimeException, so this method declares no checked exception.
   */
  public static String getNetworkOwnerOrMdsys(String networkOwner_in)
  {
    String networkOwner = null;
    if ((networkOwner_in == null) || (networkOwner_in.length() == 0))
      networkOwner = "MDSYS";
    else
      networkOwner = networkOwner_in;
    try
    {
      networkOwner = enquoteNameSQLName(networkOwner);
    }
    catch (SQLException e)
    { throw new RuntimeException(e);
    }
    return networkOwner;
  }

  /**
   * Null or empty input gives "", and later prefix code treats that as the default network. Any
   * other name is validated by simpleSQLName with a limit of 25.
   */
  public static String getNetworkNameOrEmptyString(String networkName_in)
      throws SQLException
  {
    String networkName = "";

    if ((networkName_in != null) && (networkName_in.length() > 0))
    {
      networkName_in.toUpperCase();
      networkName = simpleSQLName(networkName_in, 25);
    }
    return networkName;
  }

  /**
   * Example: "net" gives "NET#"; null or "" gives "". Table names across the class are built as
   * this prefix + base name.
   */
  public static String getNetworkNamePfx(String clnNetworkName)
  {
    String networkNamePfx = null;
    if ((clnNetworkName == null) || (clnNetworkName.length() == 0))
      networkNamePfx = "";
    else
      networkNamePfx = clnNetworkName.toUpperCase() + "#";
    return networkNamePfx;
  }

  /**
   * pfxForRDFObjName is expected in the form built by getPfxForRdfObjName, e.g. "OWNER.NET#",
   * which gives "OWNER.NET#RDF_VALUE$".
   */
  protected static String getLocalValueDollarName(String pfxForRDFObjName)
  {
    return pfxForRDFObjName + "RDF_VALUE$";
  }

  protected static String getLocalNamespaceDollarName(String pfxForRDFObjName)
  {
    return pfxForRDFObjName + "RDF_NAMESPACE$";
  }

  /**
   * Utility method to take a vname and value type and return
   * the prefix used to build vname, for optimization purposes
   * @param value
   * @param valType
   * @return
   */
  public static String valueNamePrefix(String value, String valType)
  {
    // Find out vname prefix
    String namePrefix = value;
    // Given that there could be multiple characters that
    // are used for this purpose (like : and /), we parse here
    int lastIndex = value.replace("/", ":").replace("#", ":").lastIndexOf(":");
    if (lastIndex >= 0 &&
        (valType.equals("UR") || valType.equals("URI")))
    {
      namePrefix = value.substring(0, lastIndex + 1);
      // check length, if greater than 128, then keep the complete vname
      if ((value.length() - namePrefix.length()) > 128)
        namePrefix = value;
    }
    return namePrefix;
  }

  /************ START - PLAN_SPACE IMPLEMENTATION RELATED ************/
  
  private static final Set<String> SCHEMA_PROPERTIES = new HashSet<String>();

  /**
   * Holds only the rdf:type IRI; isUnselectiveProperty checks by exact string.
   */
  private static final Set<String> UNSELECTIVE_PROPERTIES = new HashSet<String>();

  /**
   * Function IRIs passed to OptimizerUtils.containsFunction by hasSpatialFunction; the first entry
   * is the bare GeoSPARQL function namespace.
   */
  private static final String[] SPATIAL_FUNCTIONS = { 
    "http://www.opengis.net/def/function/geosparql/",
    
    /* geosparql functions */
    "http://www.opengis.net/def/function/geosparql/relate",
    "http://www.opengis.net/def/function/geosparql/distance",

    /* for space buffer() */
    "http://www.opengis.net/def/function/geosparql/buffer",
    "http://www.opengis.net/def/function/geosparql/envelope",
    "http://www.opengis.net/def/function/geosparql/convexHull",
    "http://www.opengis.net/def/function/geosparql/intersection",
    "http://www.opengis.net/def/function/geosparql/union",
    "http://www.opengis.net/def/function/geosparql/difference",
    "http://www.opengis.net/def/function/geosparql/symDifference",
    "http://www.opengis.net/def/function/geosparql/getSRID",
    
    /* for space relate() */
    "http://www.opengis.net/def/function/geosparql/boundary",
    
    /* topological predicates */
    "http://www.opengis.net/def/function/geosparql/sfEquals",
    "http://www.opengis.net/def/function/geosparql/sfDisjoint",
    "http://www.opengis.net/def/function/geosparql/sfIntersects",
    "http://www.opengis.net/def/function/geosparql/sfTouches",
    "http://www.opengis.net/def/function/geosparql/sfCrosses",
    "http://www.opengis.net/def/function/geosparql/sfWithin",
    "http://www.opengis.net/def/function/geosparql/sfContains",
    "http://www.opengis.net/def/function/geosparql/sfOverlaps",
    
    /* for non space function */
    "http://www.opengis.net/def/function/geosparql/area",
    "http://www.opengis.net/def/function/geosparql/metricArea",
    "http://www.opengis.net/def/function/geosparql/boundingCircle",
    "http://www.opengis.net/def/function/geosparql/concaveHull",
    "http://www.opengis.net/def/function/geosparql/geometryN",
    "http://www.opengis.net/def/function/geosparql/length",
    "http://www.opengis.net/def/function/geosparql/metricLength",
    "http://www.opengis.net/def/function/geosparql/perimeter",
    "http://www.opengis.net/def/function/geosparql/metricPerimeter",
    "http://www.opengis.net/def/function/geosparql/maxX",
    "http://www.opengis.net/def/function/geosparql/maxY",
    "http://www.opengis.net/def/function/geosparql/maxZ",
    "http://www.opengis.net/def/function/geosparql/minX",
    "http://www.opengis.net/def/function/geosparql/minY",
    "http://www.opengis.net/def/function/geosparql/minZ",
    "http://www.opengis.net/def/function/geosparql/metricBuffer",
    "http://www.opengis.net/def/function/geosparql/metricDistance",
    "http://www.opengis.net/def/function/geosparql/numGeometries",
    "http://www.opengis.net/def/function/geosparql/transform",
    "http://www.opengis.net/def/function/geosparql/coordinateDimension",
    "http://www.opengis.net/def/function/geosparql/dimension",
    "http://www.opengis.net/def/function/geosparql/geometryType",
    "http://www.opengis.net/def/function/geosparql/is3D",
    "http://www.opengis.net/def/function/geosparql/isEmpty",
    "http://www.opengis.net/def/function/geosparql/isMeasured",
    "http://www.opengis.net/def/function/geosparql/isSimple",
    "http://www.opengis.net/def/function/geosparql/spatialDimension",

    /* aggregate geosparql functions */
    "http://www.opengis.net/def/function/geosparql/aggBoundingBox",
    "http://www.opengis.net/def/function/geosparql/aggBoundingCircle",
    "http://www.opengis.net/def/function/geosparql/aggCentroid",
    "http://www.opengis.net/def/function/geosparql/aggConcaveHull",
    "http://www.opengis.net/def/function/geosparql/aggConvexHull",
    "http://www.opengis.net/def/function/geosparql/aggUnion",
    
    /* for result serialization */
    "http://www.opengis.net/def/function/geosparql/asWKT",
    "http://www.opengis.net/def/function/geosparql/asGML",
    "http://www.opengis.net/def/function/geosparql/asGeoJSON",
    "http://www.opengis.net/def/function/geosparql/asKML",
    
    /* Oracle Spatial index functions */
    "http://xmlns.oracle.com/rdf/geo/withinDistance",
    "http://xmlns.oracle.com/rdf/geo/idxWithinDistance",
    "http://xmlns.oracle.com/rdf/geo/funcWithinDistance",
    "http://xmlns.oracle.com/rdf/geo/relate",
    "http://xmlns.oracle.com/rdf/geo/idxRelate",
    "http://xmlns.oracle.com/rdf/geo/funcRelate",
    
    /* for space nearest neighbor */
    "http://xmlns.oracle.com/rdf/geo/nearestNeighbor",
    
    /* for non space function */
    "http://xmlns.oracle.com/rdf/geo/area", "http://xmlns.oracle.com/rdf/geo/centroid",
    "http://xmlns.oracle.com/rdf/geo/length",
    "http://xmlns.oracle.com/rdf/geo/maxMbrOrdinate", "http://xmlns.oracle.com/rdf/geo/minMbrOrdinate",
    "http://xmlns.oracle.com/rdf/geo/distance", "http://xmlns.oracle.com/rdf/geo/buffer",
    "http://xmlns.oracle.com/rdf/geo/convexHull", "http://xmlns.oracle.com/rdf/geo/intersection",
    "http://xmlns.oracle.com/rdf/geo/union", "http://xmlns.oracle.com/rdf/geo/difference",
    "http://xmlns.oracle.com/rdf/geo/xor",
     
    "http://xmlns.oracle.com/rdf/geo/mbr", "http://xmlns.oracle.com/rdf/geo/sdoJoin",
    "http://xmlns.oracle.com/rdf/geo/sdoDistJoin",
    "http://xmlns.oracle.com/rdf/geo/getSRID",
    
    /* Oracle Spatial geometry aggregations */
    "http://xmlns.oracle.com/rdf/geo/aggrCentroid", "http://xmlns.oracle.com/rdf/geo/aggrConcatLines",
    "http://xmlns.oracle.com/rdf/geo/aggrConvexhull", "http://xmlns.oracle.com/rdf/geo/aggrMBR",
    "http://xmlns.oracle.com/rdf/geo/aggrUnion"
  };

  /**
   * IRI list checked by hasOracleTextFunction through OptimizerUtils.containsFunction.
   */
  private static final String[] ORACLE_TEXT_FUNCTIONS = {
    "http://xmlns.oracle.com/rdf/textContains",
    "http://xmlns.oracle.com/rdf/textScore",
  };
  
  /**
   * Node type ids passed to OptimizerUtils.containsNodeType by hasUnboundPropertyPath.
   */
  private static final int[] UNBOUND_PROPERTY_PATH_NODES = new int[] {
      69, 70
  };

  /**
   * Runs once at class load, before any of these sets is read.
   */
  static
  {
    SCHEMA_PROPERTIES.add("http://www.w3.org/2000/01/rdf-schema#subClassOf");
    SCHEMA_PROPERTIES.add("http://www.w3.org/2000/01/rdf-schema#subPropertyOf");
    SCHEMA_PROPERTIES.add("http://www.w3.org/2004/02/skos/core#broader");
    SCHEMA_PROPERTIES.add("http://www.w3.org/2004/02/skos/core#narrower");
    UNSELECTIVE_PROPERTIES.add("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
  }

  protected static boolean isSchemaProperty(String propStr)
  {
    return (SCHEMA_PROPERTIES.contains(propStr));
  }

  public static boolean isUnselectiveProperty(String propStr)
  {
    return (UNSELECTIVE_PROPERTIES.contains(propStr));
  }

  protected static boolean hasSpatialFunction(Node n)
  {
     return OptimizerUtils.containsFunction(n, SPATIAL_FUNCTIONS, null);
  }
  
  protected static boolean hasOracleTextFunction(Node n)
  {
     return OptimizerUtils.containsFunction(n, ORACLE_TEXT_FUNCTIONS, null);
  }
  
  protected static boolean hasUnboundPropertyPath(Node n)
  {
    return OptimizerUtils.containsNodeType(n, UNBOUND_PROPERTY_PATH_NODES);
  }

  /********** END - PLAN_SPACE IMPLEMENTATION RELATED *******************/
  
  /** default maximum property path depth **/
  public static final int DEFAULT_PP_DEPTH = 10;
  
  /**
   * Returns DEFAULT_PP_DEPTH unless the MAX_PP_DEPTH hint parses as an int. An unparsable value is
   * logged and the default is kept; zero or negative numbers are returned as given.
   */
  protected static int getMaxPPDepth (Map<Hint.QueryOption, String> hints)
  {
    int retValue = DEFAULT_PP_DEPTH;
    if (hints != null)
    {
      String hintValue = hints.get(Hint.QueryOption.MAX_PP_DEPTH);
      if (hintValue != null)
      {
        try
        {
          retValue = Integer.parseInt(hintValue);
        }
        catch (Exception e)
        {
          log("Error reading MAX_PP_DEPTH for\n" + hintValue +
              "\n" + e.getMessage());
        }
      }
    }
    return retValue;
  }
  
  /**
   * @param hintKey
   * @param hintArgs
   * @return a string to be used in the generated sql. The format is <hintkey>(
   * 'arg[0]','arg[1]', ...). If hintArgs is null, the returned sql is 
   * <hintkey>()
   */
  protected static String buildSQLCollectionStr(
      String hintKey, String[] hintArgs)
  {
    StringBuffer nstr = new StringBuffer("");
    nstr.append(hintKey).append("(");
    if(hintArgs != null)
    {
      for(int i = 0; i < hintArgs.length; i++)
      {
        if(i > 0)
          nstr.append(",");
        nstr.append("'").append(hintArgs[i]).append("'");
      }
    }
    nstr.append(")");
    return (nstr.toString());
  }

  /**
   * Numeric variant: each 0 becomes the getNonExistingGidQ subquery, so ("KEY", {5,0}) gives
   * "KEY(5,(SELECT 0 FROM SYS.DUAL WHERE NOT EXISTS ...))".
   */
  protected static String buildSQLCollectionStr(
      String hintKey, long[] hintArgs, SQLGenContext ctx)
  {
    StringBuffer nstr = new StringBuffer("");
    nstr.append(hintKey).append("(");
    if(hintArgs != null)
    {
      for(int i = 0; i < hintArgs.length; i++)
      {
        if(i > 0)
          nstr.append(",");
        nstr.append(hintArgs[i] == 0 ? getNonExistingGidQ(ctx) : Long.toString(hintArgs[i]));
      }
    }
    nstr.append(")");
    return (nstr.toString());
  }

  /**
   * Takes the text between the first "(" at or after position and the first ")" after it, trimmed.
   * Example: ("A( 7 )",0,tag) gives "7". Empty parentheses or a missing "(" logs an error and
   * returns null; with nested parentheses the cut is at the first ")".
   */
  protected static String extractParenValue(String str, int position, String tag)
  {
    String retValue = null;
    String logError = "Error extracting value for " + tag;
    int sPos = str.indexOf("(", position);
    if (sPos >= 0)
    {
      int ePos = str.indexOf(")", sPos);
      if (ePos > sPos + 1)
        retValue = str.substring(sPos + 1, ePos).trim();
      else
        log(logError);
    }
    else
      log(logError);
    return retValue;
  }

  protected static String wrapSQLforNumeric(String val)
  {
    StringBuffer str = new StringBuffer("");
    str.append("to_number(" + val + ")");
    return str.toString();
  }
  
  /**
   * Build a hash value expression using the given VID.
   * 
   * @param valueIDExpr
   * @return
   */
  protected static String buildVidHash(String valueIDExpr)
  {
    return "round(sys_op_combined_hash(" + valueIDExpr + ")/2)";
  }
  
  /**
   * Returns a string which can be used in a correlated sub-query to return 
   * CLOB values to the outer select from the RDF_VALUE$ table
   * 
   * @param rdfVIDOuter 
   * @param rdfVIDInner
   * @param rdfVNAME_PREFIX
   * @param rdfValueTableName
   * @param rdfValIdxPrefix network name used for the index name prefix
   * @return its easier to visualise the query structure by looking at the retrun string as follows:
   * <p>(CASE 
   * WHEN rdfVNAME_PREFIX LIKE 'ORALL%' THEN 
   *   (SELECT V.LONG_VALUE
   *    FROM <rdfValueTableName> V
   *    WHERE V.VALUE_ID = rdfVIDInner)
   * ELSE NULL 
   * END)</p>
   * @throws SQLException 
   */
  protected static String buildSubQForCLOB(String rdfVIDOuter, 
      String rdfVIDInner, String rdfVNAME_PREFIX, String rdfValueTableName,
      String rdfValIdxPrefix) 
      throws SQLException
  {      
    String rdfValPkVId = simpleSQLName(
        getNetworkNamePfx(rdfValIdxPrefix) + "C_PK_VID", 128);    
        
    StringBuffer cb = new StringBuffer();            
    cb.append("(CASE WHEN ");
    cb.append(rdfVNAME_PREFIX);
    cb.append(" LIKE 'ORALL%' THEN (SELECT /*+ INDEX(V ");    
    cb.append(rdfValPkVId);
    cb.append(") */ V.");
    cb.append("LONG_VALUE");
    cb.append(" FROM ");
    cb.append(rdfValueTableName);
    cb.append(" V WHERE ");
    cb.append("V.");
    cb.append("VALUE_ID");
    cb.append("=");
    cb.append(rdfVIDInner);
    cb.append(") ELSE NULL END)");
    
    return cb.toString();
  }
  
  protected static String buildInLineRDFT(String rdfVNAME_Prefix,
                                          String rdfVTYPE,
                                          String rdfLangType, String rdfLiteralType,
                                          boolean isTime,
                                          boolean isGidOptUsed)
  { 
    StringBuffer strBuf = new StringBuffer("");
    
    String retStr = rdfVNAME_Prefix;
    
    if(isTime)
    {
      // remove the @ or + or - in case of time data type...
      retStr = "(CASE WHEN (" + rdfLiteralType + "='" + "http://www.w3.org/2001/XMLSchema#time" +
        "' AND " + 
        "SUBSTR(" + retStr + ",1,1) IN ('@','+','-'))" +
        " THEN SUBSTR(" + retStr + ",2) ELSE " + retStr +
        " END)";
    }

    // Two-argument REPLACE with chr(0) deletes NUL characters from the literal text before it is
    // quoted.
    String vname_suff = "REPLACE(" + retStr + ",chr(0))";
    String langType = rdfLangType;
    if (isGidOptUsed)
      langType = "LOWER(" + rdfLangType + ")";
    
    strBuf.append("CASE WHEN " + rdfVTYPE + " IS NULL\n");
    strBuf.append("THEN NULL\n");
    strBuf.append("WHEN " + rdfVTYPE + " IN " + "('UR','URI')" + "\n");
    strBuf.append("THEN '<' || " + rdfVNAME_Prefix + " || '>'\n");
    strBuf.append("WHEN " + rdfVTYPE + " IN " + "('BL','BLN','BN')" + "\n");
    strBuf.append("THEN " + rdfVNAME_Prefix + "\n");
    strBuf.append("ELSE\n");
    strBuf.append("'\"' || " + vname_suff + " || '\"'");
    strBuf.append(" || ");
    strBuf.append("NVL2(" + rdfLangType + ",'@' || " + langType + ",''") ;
    strBuf.append(") || ");
    strBuf.append("NVL2(" + rdfLiteralType + ",'^^<' || " + rdfLiteralType + " || '>', '')");
    strBuf.append("END");
    return (strBuf.toString());
  }
  
  /**
   * Generate parts of the query which can be reused in different cases. See {@link #genOuterSelectComponents(Set, Set, Map, String[], String[], Map, String, SQLGenContext)}
   *
   * @param vars
   * @param joinVars set of vars that needs to join with the rdf_v$, other vars can use outer join
   * @param varToViewColNames[var, <RDFVNAME, RDFVID, RDFVNAME_PREFIX, RDFVNAME_SUFFIX, RDFVTYPE, RDFLONGVALUE, RDFLITYPE, RDFLANGTYPE>]. 
   * @param selectAppend[0] (Output) value to be appended to the select list
   * @param whereAppend[0] (Output) value to be appended to the where list
   * @param varToRdfTermName Var to the name of Rdf_Term/Variable name to
   *          which the var will be mapped
   * @param rdfValueTableName Name of the Rdf_V$ table in the query
   */
  protected static void genOuterSelectComponents(Set<String> vars, 
      Set<String> joinVars, Map<String, List<String>> varToViewColNames,
      String[] selectAppend, String[] whereAppend, 
      Map<String, String> varToRdfTermName, String rdfValueTableName,
      Set<String> clobVars, boolean existRValCLOB, String rdfValIdxPrefix)
          throws SQLException
  {
    int vnum = 0;

    StringBuffer selectStr = new StringBuffer("");
    StringBuffer whereStr = new StringBuffer("");
    
    for (String var : vars)
    {
      // Record the mapping between Variable name and
      // the name used in the query
      varToRdfTermName.put(var.toUpperCase(), "V" + vnum);

      String rdfVTYP_CASE = buildVTYPCaseForVar("V" + vnum);

      List<String> columnValues = new ArrayList<String>(8);
      columnValues.add(new StringBuilder().append("V").append(vnum).append(".").append("VNAME_PREFIX").append(" || ")
                                          .append("V").append(vnum).append(".").append("VNAME_SUFFIX").toString());
      columnValues.add(new StringBuilder().append("V").append(vnum).append(".").append("VALUE_ID").toString());
      columnValues.add(new StringBuilder().append("V").append(vnum).append(".").append("VNAME_PREFIX").toString());
      columnValues.add(new StringBuilder().append("V").append(vnum).append(".").append("VNAME_SUFFIX").toString());
      columnValues.add(rdfVTYP_CASE);
      // Only variables in clobVars carry a real long value: a correlated subquery when
      // existRValCLOB is set, otherwise the joined LONG_VALUE column. The rest get TO_CLOB(NULL)
      // so the column type stays the same.
      if(clobVars.contains(var))
      {
        // The subquery takes the VALUE_ID and VNAME_PREFIX expressions already built at positions
        // 1 and 2.
        if(existRValCLOB)
          columnValues.add(buildSubQForCLOB(var,
                                            columnValues.get(1),
                                            columnValues.get(2),
                                            rdfValueTableName,
                                            rdfValIdxPrefix));
        else
          columnValues.add(new StringBuilder().append("V").append(vnum).append(".").append("LONG_VALUE").toString());
      }
      else
      {
        columnValues.add("TO_CLOB(NULL)");
      }

      columnValues.add(new StringBuilder().append("V").append(vnum).append(".").append("LITERAL_TYPE").toString());

      columnValues.add(new StringBuilder().append("V").append(vnum).append(".").append("LANGUAGE_TYPE").toString());

      varToViewColNames.put(var.toUpperCase(), columnValues);
      selectStr.append(", " + rdfValueTableName + " V" + vnum);

      // Variables outside joinVars get a (+) outer join, so rows whose id is NULL or has no value
      // row are kept.
      if(joinVars.contains(var))
         whereStr.append(" AND (R." + var + "$RDFVID" + " = V" +
            vnum + "." + "VALUE_ID" + ")");
      else
         whereStr.append(" AND (R." + var + "$RDFVID" + " = V" +
            vnum + "." + "VALUE_ID" + "(+))");
      vnum++;
    }
    selectAppend[0] = selectStr.toString();
    whereAppend[0] = whereStr.toString();
  }
  
  /**
   * Materialized-view variant. When bit 8 of contextFlags is set, each variable maps to "R.VAR",
   * and its eight columns, in the same order as the other overload, come from mdsys.sdo_rdf.Get*
   * calls on R.VAR$RDFVID with the owner and network name as literals. No value table is joined,
   * so selectAppend and whereAppend are set to "" in both cases. Without the flag the maps and
   * context.vjoinVars are left unchanged.
   */
  protected static void genOuterSelectComponents(Set<String> vars, 
      Set<String> joinVars, Map<String, List<String>> varToA_IRI_COLS,
      String[] selectAppend, String[] whereAppend, 
      Map<String, String> varToRdfTermName, String rdfValueTableName,
      SQLGenContext context) 
          throws SQLException
  {
    StringBuffer selectStr = new StringBuffer("");
    StringBuffer whereStr = new StringBuffer("");
    String rdfValueName = enquoteLiteral(QueryUtils.
        getLocalValueDollarName(context.clnPfxForRdfObjName));
    String networkName = enquoteLiteral(QueryUtils.
      getNetworkNamePfx(context.clnNetworkName));
    String currName = enquoteLiteral(context.clnNetworkName);
    String networkOwner = enquoteLiteral(context.clnNetworkOwner);
    String varStr;
    String rdfVidStr;
    // materialized view case
    if((context.contextFlags & 8) > 0)
    {
      Set<String> vjoinVars = new HashSet<String>();
      for (String var : vars)
      {
        // Record the mapping between Variable name and the name used in the
        // query
        List<String> rdfColumns = new ArrayList<String>(8);
        varStr = var.toUpperCase();
        varToRdfTermName.put(varStr, "R." + varStr);
        vjoinVars.add(var);

        rdfVidStr = "R." + varStr + "$RDFVID";
        rdfColumns.add("mdsys.sdo_rdf.GetPref(" + rdfVidStr + ","
                       + networkOwner + "," + currName + ")"
                       + " || mdsys.sdo_rdf.GetSuff(" + rdfVidStr + ","
                       + networkOwner + "," + currName + ")");
        rdfColumns.add(rdfVidStr);
        rdfColumns.add("mdsys.sdo_rdf.GetPref(" + rdfVidStr + "," + 
                       networkOwner + "," + currName + ")");
        rdfColumns.add("mdsys.sdo_rdf.GetSuff(" + rdfVidStr + "," + 
                       networkOwner + "," + currName + ")");
        rdfColumns.add("mdsys.sdo_rdf.GetValTyp(" + rdfVidStr + "," + 
                       networkOwner + "," + currName + ")");
        rdfColumns.add("TO_CLOB(NULL)");
        rdfColumns.add("mdsys.sdo_rdf.GetLitType(" + rdfVidStr + "," + 
                        networkOwner + "," + currName + ")");
        rdfColumns.add("mdsys.sdo_rdf.GetLangType(" + rdfVidStr + "," + 
                       networkOwner + "," + currName + ")");

        varToA_IRI_COLS.put(varStr, rdfColumns);
      }

      // Set the set of variables which are of vid type
      context.vjoinVars = vjoinVars;
    }
    selectAppend[0] = selectStr.toString();
    whereAppend[0] = whereStr.toString();
  }
    
  /* Get a case statement to derive the vtyp for vname_suff */
  protected static String buildVTYPCaseForVar(String varView)
  {
    String vidtyp_case = new StringBuilder()
        .append(" (CASE WHEN ")
        .append(varView).append(".").append("VALUE_TYPE")
        .append(" IS NULL THEN NULL WHEN ").append(varView).append(".")
        .append("VALUE_TYPE").append(" IN ('UR','URI') THEN '").append("URI")
        .append("'\n")
        .append(" WHEN ").append(varView).append(".").append("VALUE_TYPE")
        .append(" IN ('BN', '").append("BLN").append("') THEN '")
        .append("BLN").append("'\n ELSE '").append("LIT")
        .append("'\nEND) ")
        .toString();
    return (vidtyp_case);
  }

  /**
   * Builds a variable atom with node id 73 and type 0 and appends "$" to the name; isMasked tests
   * for that type and suffix, and unMaskVar removes it.
   */
  protected static ASTTripleAtom maskVar(String varName)
  {
    ASTTripleAtom varMask = new ASTTripleAtom(73);
    varMask.type = 0;
    varMask.name = varName + "$";
    return(varMask);
  }
  
  protected static boolean isMasked(ASTTripleAtom var)
  {
    boolean isMasked = false;
    if(var != null && var.type == 0 && var.name.endsWith("$"))
       isMasked = true;
    return isMasked;
  }
  
  /**
   * Drops the last character, so "x$" gives "x"; the input must be non-empty.
   */
  protected static String unMaskVar(String maskedVarName)
  {
    return(maskedVarName.substring(0, maskedVarName.length() - 1));
  }
  
  /**
   * Skips a redundant alias when str1 is already "word.str2", e.g. ("R.X$RDFVID","X$RDFVID") gives
   * "R.X$RDFVID". Otherwise the result is "str1 AS str2", e.g. "NVL(a,b) AS X". Only "$" in str2
   * is escaped for the regex, and disableAliasOpt forces the AS form.
   */
  protected static String buildAliasExpr(SQLGenContext ctx, String str1, String str2)
  {
    if(!ctx.disableAliasOpt && str1.endsWith(str2) &&
       str1.matches("^\\w+\\." + str2.replace("$", "\\$") + "$"))
      return(str1);
    else
      return (str1 + " AS " + str2);
  }
  
  /**
   * Picks select elements by index. Example: ("F", {2,0}, [a,b,c]) gives "F(c, a)". firstArg turns
   * true after the first argument, and from then on commas are added.
   */
  protected static String buildFuncCall(String funcName, int[] argList, List<String> selElems)
  {
    boolean firstArg = false;
    StringBuffer strBuf = new StringBuffer("");
    strBuf.append(funcName).append("(");
    for(int i = 0; i < argList.length; i++)
    {
      if(firstArg)
        strBuf.append(", ");
      strBuf.append(selElems.get(argList[i]));
      firstArg = true;
    }
    strBuf.append(")");
    return (strBuf.toString());
  }
  
  /**
   * False when m is null or empty; k must be non-null. Stops at the first shared element.
   */
  protected static boolean containsAny(Set<String> m, Set<String> k)
  {
    boolean containsAny = false;
    if(m != null && !m.isEmpty())
    {
      for(String kk : k)
      {
        if(m.contains(kk))
        {
          containsAny = true;
          break;
        }
      }
    }
    return containsAny;
  }
  
  /**
   * Intersection of m and k in a new set; neither input is changed.
   */
  protected static Set<String> getCommonVars(Set<String> m, Set<String> k)
  {
    Set<String> cv = new HashSet<String>();
    for(String kk : m)
    {
      if(k.contains(kk))
        cv.add(kk);
    }
    return cv;
  }
  
  /**
   * Union in a new set; neither input is changed.
   */
  protected static Set<String> getUnion(Set<String> m, Set<String> k)
  {
    Set<String> cv = new HashSet<String>();
    cv.addAll(m);
    cv.addAll(k);
    return cv;
  }
  
  /**
   * Elements of m not in k, in a new set.
   */
  protected static Set<String> getDistinctVars(Set<String> m, Set<String> k)
  {
    Set<String> dv = new HashSet<String>();
    for(String kk : m)
    {
      if(!k.contains(kk))
        dv.add(kk);
    }
    return dv;
  }

  /**
   * Returns false if the name contains any of ( ) ; ' " or a comma, or if a whitespace-separated
   * token, compared upper-cased, is SELECT, FROM, WHERE, UNION or JOIN. Keywords count only as
   * whole tokens: "T1 JOIN T2" fails while "T_SELECT" passes.
   */
  protected static boolean isSafeTabName(String tabName)
  {
    if (tabName.contains("(") ||
        tabName.contains(")") ||
        tabName.contains(";") ||
        tabName.contains("'") ||
        tabName.contains("\"") ||
        tabName.contains(","))
      return false;

    Set<String> sqlKeywords = new HashSet<String>();
    sqlKeywords.add("SELECT");
    sqlKeywords.add("FROM");
    sqlKeywords.add("WHERE");
    sqlKeywords.add("UNION");
    sqlKeywords.add("JOIN");

    StringTokenizer st = new StringTokenizer(tabName.toUpperCase());
    while (st.hasMoreTokens())
    {
      String str = st.nextToken();
      if (sqlKeywords.contains(str))
        return false;
    }
    return true;
  }
  
  protected static boolean isSafeTimestamp(String ts)
  {
    Matcher m = TIMESTAMP.matcher(ts);
    return (m.matches());
  }
  
  /**
   * Extract an option from a query hint string and return it without the
   * brackets. It expects the option to look like <optionName>=[<optionVal>].
   * 
   * @param hint
   * @param optionName
   * @return
   */
  protected static String extractBracketedOption(String hint, String optionName)
  {
    String optionValue = null;
    int st = hint.indexOf(optionName + "=[");
    if (st >= 0)
      optionValue = extractUntil(hint, st + optionName.length() + 2, ']');
    return optionValue;
  }

  /**
   * Returns the text after "optionName=", stopping at the following space, or at an earlier tab or
   * newline. Example: "X=5 Y=6" gives "5". With no match it returns null.
   */
  protected static String extractPlainOption(String hint, String optionName)
  {
    String optionValue = null;
    int st = hint.indexOf(optionName + "=");
    if (st >= 0)
    {
      int end1 = hint.indexOf(" ", st + optionName.length() + 1);
      int end2 = hint.indexOf("\t", st + optionName.length() + 1);
      int end3 = hint.indexOf("\n", st + optionName.length() + 1);
      if (end1 > end2 && end2 != -1)
        end1 = end2;
      if (end1 > end3 && end3 != -1)
        end1 = end3;
      if (end1 == -1)
        end1 = hint.length();
      optionValue = 
        hint.substring(st + optionName.length() + 1,end1);
    }
    return optionValue;
  }

  /**
   * Collects characters from index i up to, but not including, the first e or the end. A start
   * past the end gives "".
   */
  protected static String  extractUntil(String str, int i, char e)
  {
    String retVal = "";
    int cPos = i;
    if(cPos <= str.length())
    {
      char sCh = ' ';
      boolean endFound = false;
      while(!endFound && cPos < str.length())
      {
        sCh = str.charAt(cPos);
        if(sCh != e)
        {
          retVal = retVal + String.valueOf(sCh);
        }
        else
          endFound = true;
        cPos++;
      }
    }
    return retVal;
  }
  
  /**
   * Adds val without a separator when the buffer still equals first (ignoring case), otherwise
   * adds sep + val. Example: a buffer holding "COALESCE(" with first "COALESCE(" becomes
   * "COALESCE(a", then "COALESCE(a,b". With first "" an empty buffer takes no leading separator.
   */
  protected static void appendToList(StringBuffer str, String val, String sep, String first)
  {
    if(str.length() == first.length() && str.toString().equalsIgnoreCase(first))
      str.append(val);
    else
      str.append(sep + val);
  }
  
  /**
   * String version of the same rule; here str is compared to first without a length check.
   */
  protected static String appendToList(String str, String val, String sep, String first)
  {
    String retVal = "";
    if(str.equalsIgnoreCase(first))
      retVal = str + val;
    else
      retVal = str + sep + val;
    return retVal;
  }
  
  /**
   * Walks two cursors held in one-element arrays: sNeededCount[0] indexes into sNeeded, and
   * cNum[0] is the current column number. The result is true when the column is the next needed
   * one, or when optColSelected is set. Both cursors advance only when !needTypeOrValue ||
   * needlessPartition. Example: sNeeded {0,2} from (0,0) gives true, false, true, ending at count
   * 2 and cNum 3. sNeeded has to be ascending.
   */
  protected static boolean selectNeeded(boolean needlessPartition, boolean optColSelected,
                                        boolean needTypeOrValue, int[] sNeeded, int[] sNeededCount,
                                        int[] cNum)
  {
    boolean selectNeeded = false;
    if((sNeededCount[0] < sNeeded.length && cNum[0] == sNeeded[sNeededCount[0]]) || 
       optColSelected)
      selectNeeded = true;  
    
    if((!needTypeOrValue || needlessPartition) && selectNeeded &&
          sNeededCount[0] < sNeeded.length &&
          cNum[0] == sNeeded[sNeededCount[0]])
       sNeededCount[0]++; 
    
    if(!needTypeOrValue || needlessPartition)
      cNum[0]++;  
    
    return selectNeeded;
  }

  /**
   * Builds the correlated conditions for a negation pattern. Each IRI part has a name side and a
   * type side. A part missing from the forced sets is wrapped in NVL with its type-part column,
   * and its index is recorded as a maskable position. Equality conditions join the two sides, and
   * one condition covers the unmasked case. When masking applies, one more condition is added for
   * every non-empty subset of the recorded name indices and of the recorded type indices, so two
   * name and one type index add 3 + 1 = 4 conditions. More than 32 indices on either side raises
   * RDFException.
   */
  protected static String buildMaskedInListClause(String[] iriParts, 
                                                  Set<String>forcedNamePartCols,
                                                  Set<String>forcedTypePartCols,
                                                  String[] gVarPartName,
                                                  String[] vValNamePartName,
                                                  String[] gVarTypePartName,
                                                  String[] vValTypePartName,
                                                  String innerQueryAlias,
                                                  String tempTabAlias,
                                                  String outerQuery,
                                                  String tempTabQuery,
                                                  boolean removeDups,
                                                  String vidColumn,
                                                  SQLGenContext context)
                                                  throws RDFException
  {
    String[] nameColInnerQuery = new String[iriParts.length];
    String[] valTypColInnerQuery = new String[iriParts.length];
    List<Integer> forcedNamePartIndices = new ArrayList<Integer>();
    List<Integer> forcedTypePartIndices = new ArrayList<Integer>();
    List<String> unNeededNameTempPartitions = new ArrayList<String>();
    List<String> unNeededTypeTempPartitions = new ArrayList<String>();
    
    int totalComps = iriParts.length;
    for(int i = 0; i < iriParts.length ; i++)
    {
      String iriPart = iriParts[i];
      String namePart = gVarPartName[i];
      String valTypePart = vValNamePartName[i];
      if(!forcedNamePartCols.contains(iriPart))
      {
        namePart = "NVL(" + gVarPartName[i] + "," +
          gVarTypePartName[i] + ")";
        forcedNamePartIndices.add(i);
        unNeededNameTempPartitions.add(gVarTypePartName[i]);
      }
      if(!forcedTypePartCols.contains(iriPart))
      {     
        valTypePart = "NVL(" + vValNamePartName[i] + "," +
          vValTypePartName[i] + ")";
        forcedTypePartIndices.add(i);
        unNeededTypeTempPartitions.add(vValTypePartName[i]);
      }

      nameColInnerQuery[i] = namePart;
      valTypColInnerQuery[i] = valTypePart;
    }
    
    String[] partComps = new String[iriParts.length];
    StringBuffer gvnt_eq_vvnt = new StringBuffer("");
    
    // Build the comparison conditions to use in EXISTS
    int colsForced = 0;
    for(int i = 0; i < iriParts.length ; i++)
    {
      String iriPart = iriParts[i];
      String gVn = gVarPartName[i];
      String vVn = vValNamePartName[i];
      if(!forcedNamePartCols.contains(iriPart))
      {
        // A type-part that is not a quoted literal is treated as numeric, so both value columns
        // are wrapped in to_number before COALESCE.
        if(!gVarTypePartName[i].startsWith("'"))
          gVn = "COALESCE(" + wrapSQLforNumeric(gVarPartName[i]) + "," +
            wrapSQLforNumeric(vValNamePartName[i]) + "," + gVarTypePartName[i] + ")";
        else
          gVn = "COALESCE(" + gVarPartName[i] + "," + vValNamePartName[i] + "," +
             gVarTypePartName[i] + ")";
      }
      if(!forcedTypePartCols.contains(iriPart))
      {
        if(!vValTypePartName[i].startsWith("'"))
          vVn = "COALESCE(" + wrapSQLforNumeric(vValNamePartName[i]) + "," +
            wrapSQLforNumeric(gVarPartName[i]) + "," + vValTypePartName[i] + ")";
        else
          vVn = "COALESCE(" + vValNamePartName[i] + "," + gVarPartName[i] + "," +
            vValTypePartName[i] + ")";
        // colsForced counts parts whose type side is not forced, despite its name; the IS NOT NULL
        // test below needs it to equal the part count.
        colsForced++;
      }
      partComps[i] = gVn + " = " + vVn;
    }

    boolean notFirst = false;
    for(int i = 0; i < partComps.length; i++)
    {
      if(notFirst)
        gvnt_eq_vvnt.append(" AND\n");
      gvnt_eq_vvnt.append(partComps[i]);
      notFirst = true;
    }
    
    // Without duplicate removal, and with every type part unforced, an extra condition requires at
    // least one value column to be non-null.
    if(!removeDups && (colsForced == totalComps))
    {
      String allColsCoalesced = buildAllColCoalesce(vValNamePartName,
                                                    vValTypePartName);
      if(notFirst)
        gvnt_eq_vvnt.append(" AND\n");
      gvnt_eq_vvnt.append(allColsCoalesced + " IS NOT NULL");
    }
    
    if(forcedNamePartIndices.size() <= 32 &&
          forcedTypePartIndices.size() <= 32)
    {
      int totalMasked = forcedNamePartIndices.size() + forcedTypePartIndices.size();
      Set<Integer> eColSet = Collections.emptySet();
      String gVartnames = genColListForIn(nameColInnerQuery, eColSet, gVarTypePartName,
                                          gVarPartName, false, "1");
      String vValtnames = "";
      
      if(removeDups)
         vValtnames = genColListForIn(valTypColInnerQuery, eColSet, vValTypePartName,
                                      vValNamePartName, false, "1");
      else
         vValtnames = genColListForIn(valTypColInnerQuery, eColSet, vValTypePartName,
                                     vValNamePartName, true, "0");
      
      StringBuffer maskedWhereClause = new StringBuffer("");
      
      maskedWhereClause.append(buildExistsCond(gVartnames, outerQuery, vValtnames,
                                               innerQueryAlias, tempTabAlias, context,
                                               vidColumn, gvnt_eq_vvnt.toString(),
                                               totalMasked));
  
      // Masked Columns with <= NE_MASK_THRESHOLD columns forced
      if(context.forceMaskForNE || context.disableNotExists || 
            totalMasked <= context.neMaskThreshold && !context.disableMaskForNE)
      {
        // Generate clauses - Masking name part forced columns
        List<Set<Integer>> maskedSetOfColumns = genMaskingSets(forcedNamePartIndices);
        // In name-side masking, the value-side list has the masked positions replaced by
        // gVarTypePartName entries; the outer list stays unmasked.
        for(Set<Integer> msk : maskedSetOfColumns)
        {
          gVartnames = genColListForIn(nameColInnerQuery, eColSet, gVarTypePartName, 
                                       gVarPartName, false, "1");
          if(removeDups)
             vValtnames = genColListForIn(valTypColInnerQuery, msk, gVarTypePartName,
                                          vValNamePartName, false, "1");
          else
             vValtnames = genColListForIn(valTypColInnerQuery, msk, gVarTypePartName,
                                          vValNamePartName, true, "0");

          // Each extra condition is preceded by tempTabQuery, which joins it to the text already
          // built.
          maskedWhereClause.append(tempTabQuery + "\n");
          maskedWhereClause.append(buildExistsCond(gVartnames, outerQuery, vValtnames,
                                                   innerQueryAlias, tempTabAlias, context,
                                                   vidColumn, "",
                                                   totalMasked));
        }
        
        // Generate clauses - Masking type part forced columns
        maskedSetOfColumns = genMaskingSets(forcedTypePartIndices);
      
        // In type-side masking the roles swap: the outer list has the masked positions replaced by
        // vValTypePartName entries, and the value side is unmasked.
        for(Set<Integer> msk : maskedSetOfColumns)
        {
          gVartnames = genColListForIn(nameColInnerQuery, msk, vValTypePartName, 
                                       gVarPartName, false, "1");
          if(removeDups)
             vValtnames = genColListForIn(valTypColInnerQuery, eColSet, vValTypePartName,
                                          vValNamePartName, false, "1");
          else
             vValtnames = genColListForIn(valTypColInnerQuery, eColSet, vValTypePartName,
                                          vValNamePartName, true, "0");
          maskedWhereClause.append(tempTabQuery + "\n");
          maskedWhereClause.append(buildExistsCond(gVartnames, outerQuery, vValtnames,
                                                   innerQueryAlias, tempTabAlias, context,
                                                   vidColumn, "",
                                                   totalMasked));
        }
      }
      return maskedWhereClause.toString();
    }
    else
      throw new RDFException("Limit of 32 potentially unbound variables exceeded in negation pattern");
  }
  

  /**
   * Emits one condition in one of three forms. With disableNotExists it is an IN form: "(cols)",
   * then ttabprefix, then a subquery over tabQuery. Otherwise it is ttabprefix followed by a
   * subquery filtered by ggcoexpr when masking is off (maskedCols over the threshold or
   * disableMaskForNE, unless forceMaskForNE). Failing that, the filter is "(cols) IN
   * ((colIdpart))". The masking loops in buildMaskedInListClause pass an empty ggcoexpr, but they
   * run only under conditions that select the first or last form, so that empty text is not
   * emitted.
   */
  protected static String buildExistsCond(String corrColTempTab,
                                          String ttabprefix,
                                          String colIdpart,
                                          String tabQuery,
                                          String ttabName,
                                          SQLGenContext context,
                                          String innerQueryPfx,
                                          String ggcoexpr,
                                          int maskedCols)
  {
    StringBuffer strBuf = new StringBuffer("");
    if(context.disableNotExists)
    {
      strBuf.append("(" + corrColTempTab + ")\n");
      strBuf.append(ttabprefix + "\n");
      strBuf.append("(SELECT " + innerQueryPfx + "" + colIdpart + "\n");
      strBuf.append("FROM (" + tabQuery + ") " + ttabName + ")");
    }
    else
    {
      strBuf.append("(" + ttabprefix + "\n");
      strBuf.append("(SELECT " + innerQueryPfx + " " + colIdpart + "\n");
      strBuf.append("FROM (" + tabQuery + ") " + ttabName + "\n");
      if(!context.forceMaskForNE && (maskedCols > context.neMaskThreshold || context.disableMaskForNE))
      {
        strBuf.append("WHERE " + ggcoexpr + "))\n");
      }
      else
      {
        strBuf.append("WHERE " + "(" + corrColTempTab + ") IN ((" +
                      colIdpart + "))))\n");
      }
    }

    return strBuf.toString();
  }

  
  /**
   * Builds a comma list of column_l, with masked positions replaced by gVarPart. Example: columns
   * {c0,c1}, mask {1}, gVarPart {g0,g1}, no coalesce, maskVal "1" gives "c0, g1, 1". With
   * coalesce, it appends NVL2(COALESCE(values),1,maskVal) instead; a single column skips COALESCE.
   */
  protected static String genColListForIn(String[]column_l,
                                          Set<Integer> maskColSet,
                                          String[] gVarPart,
                                          String[] vValPart,
                                          boolean coalesce,
                                          String maskVal)
  {
    StringBuffer strBuf = new StringBuffer("");
    String val = "";
    
    for(int i = 0; i < column_l.length; i++)
    {
      if(maskColSet.contains(i))
        val = gVarPart[i];
      else
        val = column_l[i];
      appendToList(strBuf, val, ", ", "");
    }
    
    if(coalesce)
    {
      val = "";
      StringBuffer cComps = new StringBuffer("");
      if(column_l.length > 1)
      {
        cComps.append("COALESCE(");
        for(int i = 0; i < column_l.length; i++)
        {
          // Values whose gVarPart entry is not a quoted literal go through buildSafeToChar so
          // COALESCE gets only character arguments.
          if(!gVarPart[i].startsWith("'"))
          {
            val = buildSafeToChar(vValPart[i]);
          }
          else
            val = vValPart[i];
          appendToList(cComps, val, ",", "COALESCE(");
        }
        cComps.append(")");
      }
      else
        cComps.append(vValPart[0]);

      appendToList(strBuf, " NVL2(" + cComps.toString() + ",1," + maskVal
                    + ")", ", ",  "");
    }
    else
    {
      if(maskVal != null)
         appendToList(strBuf, maskVal, ", ",  "");
    }

    return strBuf.toString();
  }
  
  /**
   * COALESCE over column_l, converting through buildSafeToChar the entries whose vValPart is not a
   * quoted literal. A single column is returned as is.
   */
  protected static String buildAllColCoalesce(String[]column_l, 
                                              String[] vValPart)
  {
    StringBuffer strBuf = new StringBuffer("");
    String val = "";
    if(column_l.length > 1)
    {
      val = "";
      strBuf.append("COALESCE(");
      for(int i = 0; i < column_l.length; i++)
      {
        if(!vValPart[i].startsWith("'"))
          val = buildSafeToChar(column_l[i]);
        else
           val = column_l[i];
        appendToList(strBuf, val, ",", "COALESCE(");
      }

      strBuf.append(")");
    }
    else
      strBuf.append(column_l[0]);
    return strBuf.toString();
  }
  
  /**
   * TM9 is the text-minimum number format, and the NLS argument fixes '.' as the decimal mark and
   * ',' as the group mark, so the text does not depend on session settings.
   */
  protected static String buildSafeToChar(String val)
  {
    StringBuffer strBuf = new StringBuffer("");
    strBuf.append("TO_CHAR(").append(val).append(",").
            append("'TM9'").append(",");
    strBuf.append("'NLS_Numeric_Characters=''.,'''").append(")");
    return strBuf.toString();
  }
   
  protected static String wrapClobToChar(String val)
  {
    StringBuffer strBuf = new StringBuffer("");
    strBuf.append("TO_CHAR(").append(val).append(")");
    return strBuf.toString();
  }
  
  /**
   * Counts the fixed characters that surround VNAME_SUFFIX in a serialized term. Example: prefix
   * "ab" and type "xsd" give (2+1) + (3+4) + 2 = 12. A null or empty part adds nothing, but the 2
   * for the quotes is always added.
   */
  protected static int computeNonVnTermLen(String vName_PREFIX_pfx, String vType)
  {
    int vNamePrefixTerm = 0;
    int vTypeNull = 0;
    if(vName_PREFIX_pfx != null && vName_PREFIX_pfx.length() > 0)
    {
      // for ">
      vNamePrefixTerm = vName_PREFIX_pfx.length() + 1;
    }
    
    if(vType != null && vType.length() > 0)
    {
      // for NULL^^<
      vTypeNull = vType.length() + 4;
    }
    
    return (vNamePrefixTerm + vTypeNull)  /*for "" quotes around VNAME_SUFFIX*/ + 2;
  }
  
  /**
   * Example: suffix "hello" with the previous example's prefix and type gives 5 + 12 = 17.
   */
  protected static int computeConstTermLen(String vNameSuffix, String rdfVNamePrefix, String rdfVtype)
  {
    int vNameSuffixTermSize = vNameSuffix.length();
    int nonVnTermLen = computeNonVnTermLen(rdfVNamePrefix, rdfVtype) + vNameSuffixTermSize;
    return nonVnTermLen;
  }
    
  /**
   * Returns SQL text that works out the same kind of length at run time for a CLOB suffix; NVL
   * turns each NULL part into 0.
   */
  protected static String computeClobTermLen(String vNameSuff, String vNamePfx,
      String vType)
  {
    StringBuffer strBuf = new StringBuffer("");
    int vNameQuote = 2;
    strBuf.append("(NVL(DBMS_LOB.GETLENGTH(TO_CLOB(").append(vNameSuff).
          append(")),0)+");
    strBuf.append("NVL(LENGTH(").append(vNamePfx).append(")+");
    strBuf.append(vNameQuote).append(",0)+NVL(LENGTH(").append(vType).
      append(")+4,0)+2)");
    return (strBuf.toString());
  }

  /**
   * Truncates a constant so the whole term fits networkMaxStringSize. Example: max 4000, prefix
   * "ab" and type "xsd" allow 4000 - 12 = 3988 characters. The count is in characters, not bytes.
   */
  protected static String shortenConstVNforTerm(String vName,
                                                String vNamePfx,
                                                String vType,
                                                SQLGenContext context)
  {
    int maxPrefValLen = context.networkMaxStringSize -
      QueryUtils.computeNonVnTermLen(vNamePfx, vType);
    if(vName.length() > maxPrefValLen) 
      return (vName.substring(0, maxPrefValLen)); 
    return vName;
  }
  
  /**
   * SQL text version of shortenConstVNforTerm. A null prefix or type becomes the literal NULL, so
   * NVL(length(NULL)+n,0) adds 0 for it.
   */
  protected static String shortenVNforTerm(String vName, String vNamePfx, 
      String vType, SQLGenContext ctx)
  {
    if(vNamePfx == null)
      vNamePfx = "NULL";
    if(vType == null)
      vType = "NULL";
    return new StringBuilder().append("TO_CHAR(SUBSTR(").append(vName).append
      (",1,(").append(ctx.networkMaxStringSize).append("-(NVL(length(")
      .append(vType).append(")+4,0)+NVL(length(").append(vNamePfx).append(")+1,0)+2))))").
      toString();
  }
    
  /**
   * As shortenVNforTerm, but for a CLOB: DBMS_LOB.SUBSTR takes the amount first and offset 1
   * second.
   */
  protected static String shortenClobForTerm(String vNameClb, String vNamePfx, 
            String vType, SQLGenContext ctx)
  {
    if(vNamePfx == null)
      vNamePfx = "NULL";
    if(vType == null)
      vType = "NULL";
    return new StringBuilder().append("TO_CHAR(DBMS_LOB.SUBSTR(")
        .append("TO_CLOB(").append(vNameClb).append("),(")
        .append(ctx.networkMaxStringSize).append("-(NVL(length(").append(vType)
        .append(")+4,0)+NVL(length(").append(vNamePfx).append(
        ")+1,0)+2)),1))")
        .toString();
  }
  
  /**
   * Doubles single quotes for use inside a SQL literal; null is returned unchanged.
   */
  protected static String escapeSingleQuotes(String str)
  {
    String retStr = str;
    if(str == null)
      return retStr;
    
    retStr = retStr.replace("'", "''");
    return retStr;
  }
  
  /**
   * Backslash-escapes newline, CR, backspace, form feed, tab, both quote kinds and backslash
   * itself; all other characters are copied unchanged. Example: a tab becomes the two characters
   * \t. Every escape it writes can be read back by unescapeSpecialChars.
   */
  public static String escapeSpecialChars(String str)
  {
    String retStr = str;
    if(str == null)
      return retStr;
        
    final int sz = str.length();
    final StringBuilder valCopy = new StringBuilder(sz);
    for (int i = 0; i < sz; ++i)
    {
      final char c = str.charAt(i);
      switch (c)
      {
      case '\n':
        valCopy.append("\\n");
        break;
      case '\r':
        valCopy.append("\\r");
        break;
      case '\b':
        valCopy.append("\\b");
        break;
      case '\f':
        valCopy.append("\\f");
        break;
      case '\t':
        valCopy.append("\\t");
        break;
      case '\"':
        valCopy.append("\\\"");

        break;
      case '\\':
        valCopy.append("\\\\");

        break;
      case '\'':
        valCopy.append("\\\'");
              
        break;
      default:
        valCopy.append(c);
      }
    }
    retStr = valCopy.toString();
    return retStr;
  }
  
  /**
   * Escapes the raw special characters but copies existing backslash escapes as they are, so
   * already-escaped text is not escaped twice. Example: it's becomes it\'s, while \" stays \". If
   * none of the listed raw characters appears, the input is returned unchanged, even when it has
   * backslashes.
   */
  public static String canonicalizeToEscaped(String input)
  {
    if (input == null)
      return input;
    if (input.contains("\'") == false &&
        input.contains("\"") == false &&
        input.contains("\t") == false &&
        input.contains("\n") == false &&
        input.contains("\r") == false && 
        input.contains("\b") == false && 
        input.contains("\f") == false)
      return (input);

    char[] inputcs = input.toCharArray();
    StringBuffer sb = new StringBuffer("");
    for(int index  = 0; index < inputcs.length; index++)
    {
      // A backslash and the character after it are copied together, so an escaped quote is not
      // escaped again; a trailing lone backslash is copied alone.
      if(inputcs[index] == '\\')
      {
        sb.append(inputcs[index]);
        if(index < (inputcs.length - 1))
        {
          sb.append(inputcs[index + 1]);
          index++;
        }
      }
      else if(inputcs[index] == '\'')
      {
        sb.append('\\').append('\'');
      }
      else if(inputcs[index] == '\"')
      {
        sb.append('\\').append('\"');
      }
      else if(inputcs[index] == '\t')
      {
        sb.append('\\').append('t');
      }
      else if(inputcs[index] == '\n')
      {
        sb.append('\\').append('n');
      }
      else if(inputcs[index] == '\r')
      {
        sb.append('\\').append('r');
      }
      else if(inputcs[index] == '\b')
      {
        sb.append('\\').append('b');
      }
      else if(inputcs[index] == '\f')
      {
        sb.append('\\').append('f');
      }
      else
      {
        sb.append(inputcs[index]);
      }
    }
    return (sb.toString());
  }
  
  public static String  unescapeSpecialChars(String str)
    throws RDFException
  {
    String retStr = str;
    if(str == null)
      return retStr;
    
    int fbPos = str.indexOf('\\');
    if(fbPos == -1)
      return retStr;
    StringBuilder sb = new StringBuilder(str.substring(0, fbPos));
    
    char ch;
    for (int i = fbPos; i < str.length(); ++i)
    {
      if ((ch = str.charAt(i)) != '\\')
      {
        sb.append(ch);
        continue;
      }
      if (i >= str.length() - 1)
      {
        throw new RDFException("Illegal escape at end of string: " + str);
      }
      ch = str.charAt(i + 1);
      ++i;
      switch (ch)
      {
      case '\"':
        ch = '\"';
        break;
      case '\\':
        ch = '\\';
        break;
      case '\'':
        ch = '\'';
        break;
      case 'b':
        ch = '\b';
        break;
      case 'f':
        ch = '\f';
        break;
      case 'n':
        ch = '\n';
        break;
      case 'r':
        ch = '\r';
        break;          
      case 't':
        ch = '\t';
        break;
      default:
        throw new RDFException("Invalid escape: \\" + ch + " (at position: " + i
                               + " of) token: [" + str + "]");
      }
      sb.append(ch);
    } // for-loop over characters
    retStr = sb.toString();
    return (retStr);
  }

  public static String unescapeUnicode(String str)
    throws RDFException
  {
    String retStr = str;
    if(str == null)
      return retStr;

    int fbPos = str.indexOf('\\');
    if(fbPos == -1)
      return retStr;
    StringBuilder sb = new StringBuilder(str.substring(0, fbPos));

    char ch;
    for (int i = fbPos; i < str.length(); ++i)
    {
      if ((ch = str.charAt(i)) != '\\')
      {
        sb.append(ch);
        continue;
      }
      if (i >= str.length() - 1)
      {
        throw new RDFException("Illegal escape at end of string");
      }
      ch = str.charAt(i + 1);
      ++i;
      if (ch == 'u')
      {
        // four hex digits
        if (i + 4 >= str.length())
          throw new RDFException("\\u escape too short");
        String hexStr = str.substring(i + 1, i + 1 + 4);
        int codeUnit;
        try
        {
          codeUnit = Integer.parseInt(hexStr, 16);
        }
        catch (NumberFormatException e)
        {
          throw new RDFException("Invalid escaped character: \\u" + hexStr);
        }
        sb.append((char) codeUnit);
        i += 4;
      }
      else if (ch == 'U')
      {
        // eight hex digits
        if (i + 8 >= str.length())
          throw new RDFException("\\U escape too short");
        String hexStr = str.substring(i + 1, i + 1 + 8);
        int codePoint;
        try
        {
          codePoint = Integer.parseInt(hexStr, 16);
        }
        catch (NumberFormatException e)
        {
          throw new RDFException("Invalid escaped character: \\U" + hexStr);
        }
        sb.append(Character.toChars(codePoint));
        i += 8;
      }
      else
      {
        // other escapes are kept as they are
        sb.append('\\');
        sb.append(ch);
      }
    }
    retStr = sb.toString();
    return (retStr);
  }

  /**
   * Convert a hex string of one UTF-16 code unit (4 digits) or a surrogate
   * pair (8 digits) to the code point.
   */
  private static int utf16_to_unicode(String hexStr)
    throws RDFException
  {
    // Four digits outside the surrogate range are returned as is. A high surrogate (D800–DBFF)
    // followed by a low one (DC00–DFFF) combines as (high%1024)*1024 + low%1024 + 0x10000.
    // Example: D83D DE00 gives 61*1024 + 512 + 65536 = 0x1F600. A lone low surrogate, or a high
    // one without a valid low, raises RDFException.
    int high = Integer.parseInt(hexStr.substring(0, 4), 16);
    if (high >= 0xD800 && high <= 0xDFFF)
    {
      if (high >= 0xD800 && high <= 0xDBFF)
      {
        int low = Integer.parseInt(hexStr.substring(4, 8), 16);
        if (low >= 0xDC00 && low <= 0xDFFF)
          return high % 1024 * 1024 + low % 1024 + 0x10000;
        throw new RDFException("Invalid unicode value: " + hexStr);
      }
      throw new RDFException("Invalid unicode value: " + hexStr);
    }
    return high;
  }

  /* Upper-case hex string of the value, left-padded with zeros to width */
  private static String buildHexString(int value, int width)
  {
    // Example: (0x41, 4) gives "0041"; a longer value is not truncated to width.
    String hexStr = Integer.toHexString(value).toUpperCase();
    for (int pad = width - hexStr.length(); pad > 0; pad--)
      hexStr = "0" + hexStr;
    return hexStr;
  }

  public static String escapeUnicode(String str)
    throws RDFException
  {
    if(str == null)
      return null;

    String unescaped = unescapeUnicode(str);
    final int sz = unescaped.length();
    final StringBuilder sb = new StringBuilder(sz);
    for (int i = 0; i < sz; ++i)
    {
      final char c = unescaped.charAt(i);
      if (c != '\0' && c != '\b' && c != '\t' && c != '\n' && c != '\f' && c != '\r')
      {
        if (c >= ' ' && c <= '~')
          sb.append(c);
        else if (c >= 0xD800 && c <= 0xDBFF)
        {
          // surrogate pair
          String highStr = buildHexString(c, 4);
          i++;
          String lowStr = buildHexString(unescaped.charAt(i), 4);
          int codePoint = utf16_to_unicode(highStr + lowStr);
          sb.append("\\U").append(buildHexString(codePoint, 8));
        }
        else if (c < 0x10000)
          sb.append("\\u").append(buildHexString(c, 4));
      }
      else
        sb.append(c);
    }
    return sb.toString();
  }
  
  /**
   * Splits a string into to_clob literals joined by ||. Example: a 10-character string with chunk
   * 4 gives (to_clob('abcd') ||to_clob('efgh') ||to_clob('ij')). The last piece holds the
   * remainder, which is never empty for non-empty input, and chunkSize must be positive.
   */
  public static String splitClobInChunks(String str, int chunkSize)
    throws SQLException
  {
    StringBuffer retStr = new StringBuffer("(");
    int i;
    for(i = 0; i + chunkSize < str.length(); i += chunkSize)
    {
      String token = enquoteLiteral(str.substring(i, chunkSize+i));
      retStr.append("to_clob("+token+") ||");
    }
    String token = enquoteLiteral(str.substring(i));
    retStr.append("to_clob("+token+"))");
    return retStr.toString();
  }

  /**
   * @param exp
   * @return the passed string wrapped in an SUBSTRB call with a 4000 byte limit
   */
  public static String wrapFor4kVc(String exp)
  {
    // SUBSTRB counts bytes, so multibyte text is cut at 4000 bytes, not at 4000 characters.
    StringBuffer strBuf = new StringBuffer("");
    strBuf.append("SUBSTRB(").append(exp).append(",1,").append(4000).append(")");
    return strBuf.toString();
  }

  /**
   * @param exp
   * @param context
   * @return the passed string wrapped in an SUBSTRB call with context.networkMaxStringSize
   */
  public static String wrapForMaxVc(String exp, SQLGenContext context)
  {
    StringBuffer strBuf = new StringBuffer("");
    strBuf.append("SUBSTRB(").append(exp).append(",1,")
          .append(context.networkMaxStringSize).append(")");
    return strBuf.toString();
  }
  
  /**
   * True when ALL_PART_TABLES lists the network's RDF_LINK$ for the unquoted owner with LIST
   * subpartitioning.
   */
  protected static boolean autolistSubPartitioned(SQLGenContext context)
    throws SQLException
  {
    boolean retVal = false;
    String linkTable = QueryUtils.getNetworkNamePfx(context.clnNetworkName) + "RDF_LINK$";
    ResultSet rset = null;
    PreparedStatement pstmt = null;
    try
    {
      StringBuffer str = new StringBuffer();
      str.append("SELECT /*+ RESULT_CACHE dynamic_sampling(0) */ ");
      str.append("count(*) FROM SYS.ALL_PART_TABLES ");
      str.append("WHERE owner = ? ");
      str.append("  AND table_name = ? AND SUBPARTITIONING_TYPE = 'LIST'");

      pstmt = context.conn.prepareStatement(str.toString());
      pstmt.setString(1, checkRemoveEnclosingQuotes(context.clnNetworkOwner));
      pstmt.setString(2, linkTable);
      rset = pstmt.executeQuery();
      if(rset.next() && rset.getInt(1) > 0)
        retVal = true;
    } catch (SQLException e)
    {
      throw e;
    } finally
    {
      if (rset != null)
        rset.close();
      if (pstmt != null)
        pstmt.close();
    }
    return retVal;
  }
  
  /**
   * A null hvc returns true without querying. Otherwise the method reads the high-value text of
   * the subpartitions of partition MODEL_<modelID> (e.g. MODEL_5) and returns true when one equals
   * hvc exactly.
   */
  protected static boolean existAutolistSubP(SQLGenContext context, String hvc, long modelID)
  throws SQLException
  {
    boolean retVal = false;
    String linkTable = QueryUtils.getNetworkNamePfx(context.clnNetworkName) + "RDF_LINK$";
    ResultSet rset = null;
    PreparedStatement pstmt = null;
    if(hvc == null)
      return true;
    StringBuffer str = new StringBuffer();
    str.append("SELECT to_char(high_value_clob) ");
    str.append("FROM SYS.ALL_TAB_SUBPARTITIONS WHERE TABLE_OWNER = ? AND ");
    str.append("TABLE_NAME = ? AND PARTITION_NAME = ? ");
      
    pstmt = context.conn.prepareStatement(str.toString());
    try
    {
      pstmt.setString(1, checkRemoveEnclosingQuotes(context.clnNetworkOwner));
      pstmt.setString(2, linkTable);
      pstmt.setString(3, "MODEL_"+modelID);
      rset = pstmt.executeQuery();
      while(rset.next())
      {
        String hvclob = rset.getString(1);
        if(hvclob.equals(hvc))
        {
          retVal = true;
          break;
        }
      }
    } catch (SQLException e)
    {
      throw e;
    } finally
    {
      if (rset != null)
        rset.close();
      if (pstmt != null)
        pstmt.close();
    }
    return retVal;
  }

  /**
   * Lists every non-empty subset of qList, in binary-counter order, with the first element as the
   * most significant bit. Example: [4,7] gives {7}, {4}, {4,7}. An empty list gives an empty
   * result.
   */
  protected static List<Set<Integer>> genMaskingSets(List<Integer> qList)
  {
    List<Set<Integer>> maskingSets = null;
    int listSize =  (Double.valueOf(Math.pow(2,qList.size()))).intValue();
    maskingSets = new ArrayList<Set<Integer>>(listSize -1);
    
    for(int i = 1; i < listSize; i++)
    {
      Set<Integer> mColSet = new HashSet<Integer>();
      // Formats i as binary, right-aligned to qList.size() characters, then turns the padding
      // spaces into zeros so each character lines up with a list position.
      String maskString = String.format("%1$" + qList.size() + "s",
                                        Integer.toBinaryString(i)).
                                        replace(' ', '0');
      char[] maskBits = maskString.toCharArray();
      for(int mIdx = 0; mIdx < maskBits.length; mIdx++)
      {
        if(maskBits[mIdx] == '1')
          mColSet.add(qList.get(mIdx));
      }
      maskingSets.add(mColSet);
    }
    return maskingSets;
  }
  
  /**
   * NVL2 uses the truncated CLOB text when the suffix column is non-null, and gVarName otherwise.
   */
  protected static String  genVNameSubstr(String gVarName,
                                          String vNameSuffColumn,
                                          String vNamePrefix,
                                          String rdfVtype,
                                          SQLGenContext context)
  {
    return "NVL2(" + vNameSuffColumn + ",to_char(" +
        shortenClobForTerm(vNameSuffColumn, vNamePrefix, rdfVtype, context) + ")," +
        gVarName + ")";
  }
  
  /**
   * Joins group 2 of every HINT0={...} match with spaces; null input or no match gives null.
   * Example: "HINT0={A} HINT0={B}" gives "A B". The second match is found through \G, because the
   * first one already consumed the space between them.
   */
  protected static String extractHint0Contents(String hint)
  {
    StringBuilder result = new StringBuilder();
    if (hint == null)
      return null;
    boolean foundMatch = false;

    Matcher matcher = HINT0PATTERN.matcher(hint);
    while (matcher.find())
    {
      // The pattern defines exactly three groups, so this branch is not taken with the current
      // pattern.
      if (matcher.groupCount() != 3)
      {
        log("ERROR: HINT0 pattern needs to be fixed." +
            " Unable to search for HINT0 hints");
        continue;
      }
      if (result.length() > 0)
        result.append(" ");
      result.append(matcher.group(2));
      foundMatch = true;
    }

    if (! foundMatch)
      return null;
    return result.toString();
  }
  
  /**
   * Builds SQL text that yields the single value 0: the inner WHERE (1=0) selects no rows, so NOT
   * EXISTS holds.
   */
  protected static String getNonExistingGidQ(SQLGenContext ctx)
  {
    StringBuffer str = new StringBuffer();
    str.append("(SELECT 0 FROM SYS.DUAL WHERE NOT EXISTS ");
    str.append("(SELECT 1 FROM ").append(ctx.clnPfxForRdfObjName)
       .append("RDF_NAMESPACE$ WHERE (1=0)))");
    return (str.toString());
  }
  
  protected static String buildGidInList(String columnName, long[] gids,
                                         SQLGenContext ctx)
  {
    // Zero ids become the getNonExistingGidQ subquery, so ("G", {3,0}) gives " G IN (3,(SELECT 0
    // ...)) ".
    return buildInList(columnName, gids, gid ->
      (gid == 0) ? getNonExistingGidQ(ctx) : gid.toString());
  }

  protected static String buildInList(String columnName, long[] values)
  {
    return buildInList(columnName, values, v -> v.toString());
  }

  /**
   * Null or empty values give "", with no predicate at all, so callers have to handle a missing IN
   * condition. Otherwise the result is padded with spaces on both sides.
   */
  private static String buildInList(String columnName, long[] values,
                                    Function<Long, String> mapping)
  {
    String inList = "";
    if (values != null && values.length > 0)
    { 
      String collect = Arrays.stream(values).boxed()
                             .map(mapping)
                             .collect(Collectors.joining(","));
      inList = " " + columnName + " IN (" + collect + ") ";  
    }
    return inList;
  }

  /**
   *  this function checks and throws exception for filters containing
   *  un-projected undefined variables
   */
  public static void processUnDefVars(Filter filter, Set<String> namedVars,   SQLGenContext context)
      throws RDFException
  {
     // A null filter is a no-op. A FilterException from the visitor is re-raised as RDFException
     // with the same message.
     if(filter != null)
     {
       UnDefVarFilterOptimizer visitor = new UnDefVarFilterOptimizer(namedVars, context);
       try
       {
         filter.applyFilterOptimizer(visitor);
       } catch (FilterException fe)
       {
         throw new RDFException(fe.getMessage());
       }
     }
  }
  
  protected static String buildUnpivot(Set<String> columnNames, 
                                       String hashJoinTree,
                                       boolean applyMapping)
  {
    // Builds SQL that takes the distinct column tuples of hashJoinTree and unpivots them into one
    // column, keeping NULLs. Example: {X,Y} without mapping gives "SELECT TERM$RDFTERM FROM
    // (SELECT DISTINCT X$RDFTERM AS TERM0, Y$RDFTERM AS TERM1 FROM(...)) UNPIVOT INCLUDE NULLS
    // ((TERM$RDFTERM) FOR (c) IN ((TERM0), (TERM1)))". The aliases come from positions, so both
    // loops agree whatever order the set iterates in.
    StringBuffer unpivotClause = new StringBuffer("");
    String colName = "$RDFTERM";
    if(applyMapping)
      colName = "$RDFVID";
    unpivotClause.append("SELECT TERM").append(colName).append("\n");
    unpivotClause.append("FROM (SELECT DISTINCT ");
    
    int colIdx = 0;
    for(String cn: columnNames)
    {
      if(colIdx > 0)
        unpivotClause.append(", ");
      unpivotClause.append(cn).append(colName).append(" AS TERM").append(colIdx);
      colIdx++;
    }
    unpivotClause.append(" FROM(").append(hashJoinTree).append("))");
    unpivotClause.append("\nUNPIVOT INCLUDE NULLS\n");
    unpivotClause.append("((TERM").append(colName).append(")\n FOR (c) IN (");
    
    for(int i =0; i < columnNames.size(); i++)
    { 
      if(i > 0)
        unpivotClause.append(", ");
      unpivotClause.append("(TERM").append(i).append(")");
    }
    unpivotClause.append("))");

    return unpivotClause.toString();
  }
 
  /**
   * When row[7] parses to 28, row[9] is used verbatim; otherwise the term is
   * sem_apis.compose_rdf_term over row[0], row[1], row[4] and row[5]. A non-numeric row[7] raises
   * NumberFormatException.
   */
  protected static String buildOptTerm(String[] row)
  {
    String term = "";
    if(Integer.parseInt(row[7]) == 28)
    {
      term = row[9];
    }
    else
    {
      StringBuffer strBuf = new StringBuffer("sem_apis.compose_rdf_term(");
      strBuf.append(row[0]).append(",").append(row[1]).append(",").append(row[4]);
      strBuf.append(",").append(row[5]).append(")");
      term = strBuf.toString();
    }
    return term;
  }
  
  /**
   * When row[7] parses to 3 or 29, row[9] is used verbatim; otherwise sem_apis.getV$NumericVal is
   * called with row[1] to row[5].
   */
  protected static String buildOptNumber(String[] row)
  {
    String numberTerm = "";
    if(Integer.parseInt(row[7]) == 3 || 
          Integer.parseInt(row[7]) == 29)
    {
      numberTerm = row[9];
    }
    else
    {
      StringBuffer strBuf = new StringBuffer("sem_apis.getV$NumericVal(");
      strBuf.append(row[1]).append(",").append(row[2]).append(",");
      strBuf.append(row[3]).append(",").append(row[4]).append(",");
      strBuf.append(row[5]).append(")");
      numberTerm = strBuf.toString();
    }
    return numberTerm;
  }
  
  /**
   * Depth-first walk with an explicit stack. Children of a reverse node (direction 1) are not
   * pushed, but other branches are still walked, so the loop runs until the stack is empty.
   */
  protected static boolean pathContainsReverse(PPNode n)
  {
    boolean hasReversePred = false;
    Stack<PPNode> stack = new Stack<PPNode>();
    stack.push(n);
    PPNode currNode;
    int i;
    while(!stack.isEmpty())
    {
      currNode = stack.pop();
      if(currNode.getDirection() == 1)
      {
        // At least one reverse exists
        hasReversePred = true;
      }
      else
      {
        // Do not need to check children for reverse if the current node is 
        // reverse
        for(i = 0; i < currNode.getNumChildren(); i++)
          stack.push(currNode.getChild(i));  
      }
    }
    return hasReversePred;
  }

  /**
   * Validate a SQL identifier. A name starting with a double quote is
   * enquoted unless quote is set; otherwise the upper-cased name is checked
   * as a simple SQL name.
   *
   * @param sqlName
   * @param quote
   * @param maxLength
   * @return
   */
  public static String validateSQLName(String sqlName, boolean quote, int maxLength)
    throws SQLException
  {
    String validatedStr = null;
    // Only the test uses the trimmed text; the untrimmed name is what gets passed on.
    if (sqlName.trim().charAt(0) == '"' && !quote)
      validatedStr = enquoteNameSQLName(sqlName);
    else
      validatedStr = simpleSQLName(sqlName.toUpperCase(), maxLength);
    return validatedStr;
  }

  static public boolean isForwardPred(String nodePid)
  {
    // Example: "P12#3" is forward; SPM property columns start with P or R.
    return (nodePid.charAt(0) == 'P');
  }

  static public boolean isReversePred(String nodePid)
  {
    // A leading '^' also counts as reverse, in addition to the 'R' of reverse columns.
    return ((nodePid.charAt(0) == 'R') ||
            (nodePid.charAt(0) == '^'));
  }
  
  static public String getForwardPredCol(String pid)
  {
    // Example: "12" gives "P12"; getReversePredCol gives "R12".
    return ("P"+pid);
  }
  
  static public String getReversePredCol(String pid)
  {
    return ("R"+pid);
  }

  public static String removeSpmPfxFromPred(String nodePid)
  {
    // Drops the first character, whatever it is; callers check it with isForwardPred or
    // isReversePred first.
    return (nodePid.substring(1));
  }

  /**
   * Strips a leading P, R or ^ and anything from '#' on, then compares. Example: ("12","P12#3")
   * and ("12","R12") give true, while ("12","P123") gives false.
   */
  public static boolean predMatchesSpmPid(String spmPid, String nodePid)
  {
    String strippedPid = nodePid;
    if (isForwardPred(nodePid) || isReversePred(nodePid))
      strippedPid = removeSpmPfxFromPred(nodePid);

    int poundIndex = strippedPid.indexOf("#");
    if (poundIndex >= 0)
      strippedPid = strippedPid.substring(0, poundIndex);

    return (strippedPid.equals(spmPid));
  }

  public static String getMaxVcLenArg(SQLGenContext ctx)
  {
    StringBuffer strBuf = new StringBuffer("");
    // Only a non-default size adds the argument, e.g. ", max_vc_len=>32767"; at 4000 the result is
    // "".
    if(ctx.networkMaxStringSize != 4000)
      strBuf.append(", max_vc_len=>" + Integer.toString(ctx.networkMaxStringSize));
    return strBuf.toString();
  }

  public static String  validateRDFObjName(String rdfObjName)
    throws RDFException, SQLException
  {
    // Upper-cases and trims, then checks against the 25-character network name limit.
    return (simpleSQLName(rdfObjName.toUpperCase().trim(), NET_NAME_MAX_LEN));
  }

  public static String validateStatus(String statusStr)
    throws RDFException
  {
    return validateStatus(statusStr, false);
  }

  /**
   * Accepts VALID, INCOMPLETE and INVALID, plus NORIDX when noRidxAllowed, ignoring case and
   * surrounding spaces. The normalized form is returned, so " valid " gives "VALID". A null status
   * counts as INVALID.
   */
  public static String validateStatus(String statusStr, boolean noRidxAllowed)
    throws RDFException
  {
    String retVal = statusStr;
    String upperStatStr = (statusStr == null) ?
      "INVALID" : statusStr.toUpperCase().trim();
    boolean isValidStatus = (upperStatStr.equals("VALID") ||
                             upperStatStr.equals("INCOMPLETE") ||
                             upperStatStr.equals("INVALID"));
    if (noRidxAllowed)
      isValidStatus = isValidStatus || upperStatStr.equals("NORIDX");

    if(!isValidStatus)
      throw new RDFException("Invalid status: " + statusStr);
    else
      retVal = upperStatStr;
    return retVal;
  }

  public static int decodeStatusLevel(String statusStr)
    throws RDFException
  {
    String upperStatusStr = validateStatus(statusStr, true);
    // Levels: INVALID 0, INCOMPLETE 1, VALID and NORIDX 2. The map is rebuilt as an anonymous
    // subclass on every call.
    final HashMap<String, Integer> levelMap = new HashMap<String, Integer>(){
        {
          put("INVALID", 0);
          put("INCOMPLETE", 1);
          put("VALID", 2);
          put("NORIDX", 2);
        }
      };
    // validateStatus already limits the value to this map's keys, so the else branch is not
    // reached.
    if (levelMap.containsKey(upperStatusStr))
      return levelMap.get(upperStatusStr);
    else
      throw new RDFException("Invalid status: " + statusStr);
  }

  public static String unwrapUri(String rdfTerm)
  {
    String unwrapped = rdfTerm;
    if (rdfTerm == null)
      return unwrapped;

    // Strips one pair of angle brackets, so "<a>" gives "a"; any other text is returned unchanged.
    if (rdfTerm.charAt(0) == '<' &&
        rdfTerm.charAt(rdfTerm.length() - 1) == '>')
      unwrapped = rdfTerm.substring(1, rdfTerm.length()-1);

    return unwrapped;
  }

  public static String getMaxVCArrayType(SQLGenContext context) throws RDFException
  {
    if(context == null)
    {
      throw new RDFException("Invalid context");
    }
    String listArrayType = "SYS.ODCIVarchar2List";
    // 23c-compatible databases get MDSYS.RDF_longVarcharArray; earlier ones keep
    // SYS.ODCIVarchar2List.
    if (context.dbVersion.isCompatible(OracleDatabaseVersion.V_23c))
    {
      listArrayType = "MDSYS.RDF_longVarcharArray";
    }
    return listArrayType;
  }
}
