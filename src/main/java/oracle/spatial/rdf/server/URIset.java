/*
 * Keeps a map from URI and blank-node strings to value ids, where a key added by put has a null id
 * until something fills it. resolve looks ids up in a value table in chunks of 500 keys. resolve2
 * looks them up in one statement through the rdf_apis.syn_orig_value normalization. create and
 * createUnresolved call mdsys.sdo_rdf.createnode for a key, and updateToCanonicalIDs swaps the
 * stored ids of non-blank keys for clique ids. All methods share the one map and write into it as
 * rows come back.
 */
package oracle.spatial.rdf.server;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class URIset implements Cloneable {

  /**
   * Keys bound into one resolve statement at most; with 1203 keys resolve runs three statements,
   * for 500, 500 and 203 keys.
   */
  private static final int VALUE_CHUNK_SIZE = 500;
  
  /**
   * Key is the URI or blank-node string and value the id string; null means the id is not yet
   * resolved or created.
   */
  protected HashMap set = new HashMap();

  public URIset() {
  }

  public void clear() {
    set.clear();
  }
  
  public void put(String uri) {
    // Adds the key with a null id, and also clears the id of a key already present.
    set.put(uri, null);
  }

  /**
   * Returns null both for an unknown key and for a key whose id is still unset.
   */
  public String get(String uri) {
    return (String)set.get(uri);
  }

  /**
   * Only a null id, whether from a missing key or an unresolved one, leads to a createnode call,
   * whose result create stores in the map.
   */
  public String getOrCreate(Connection con, String uri) throws SQLException {
    String values_id = (String)set.get(uri);
    if (values_id == null) {
      return create(con, uri);
    }
    return values_id;
  }

  /**
   * Writes a newline and then the message to standard output; used only by resolve's error report.
   */
  private void log(String s)
  {
    System.out.print("\n"); System.out.print(s);
  }
  
  private void log(String s1, String s2)
  {
    System.out.print("\n"); System.out.print(s1); System.out.print(s2);
  }

  // replaces the value id of every non-blank URI with its clique id
   public void updateToCanonicalIDs(Connection con, String tableNmSfx, String pref) throws SQLException
  {
    
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    String uri = null;
    String prefix = pref;
    StringBuffer s = new StringBuffer();
    // Clique ids are collected here and copied into set only after the key loop ends, so the map
    // being iterated is not written during the loop.
    HashMap tempSet=new HashMap();

    for (Iterator it = set.keySet().iterator(); it.hasNext();) 
    {
	    uri =(String) it.next();
	     // Blank nodes keep their value id.
	     if(uri.startsWith("_:")) continue;
	    try
	    {
		    // The buffer is reused per key, so it is emptied first; the text is the same for every
		    // key, naming the table by pref followed by RDFC_ and tableNmSfx.
		    s.setLength(0);
                    s.append("SELECT CLIQUE_ID FROM ");
		    s.append(prefix);
		    s.append("RDFC_" + tableNmSfx + " cl ");
		    s.append(" WHERE cl.value_id=?");
		    pstmt = con.prepareStatement(s.toString());  
		    // Binds the key's current id, so the lookup is by value id, not by URI text.
		    pstmt.setString(1,(String)set.get(uri));		    
		    rs = pstmt.executeQuery();
		    while(rs.next())
		    {
			    // Parsing through long normalizes the id text, e.g. a CLIQUE_ID of 0042 is stored
			    // as 42; if several rows match, the last one read wins, and non-numeric text
			    // throws.
			    tempSet.put(uri,Long.toString(Long.parseLong(rs.getString("CLIQUE_ID"))));
		    }


	     } 
            catch (Exception e) {
               // Any failure, SQL or parse, leaves as an unchecked exception before tempSet is
               // applied, so set keeps its earlier ids.
               throw new RuntimeException("Error while retrieveing OPT_SAMEAS IDs:", e); 
            }
            finally {

		// Closes this key's cursor and statement before the next key prepares its own.
		if(rs!=null) rs.close();
		if(pstmt!=null) pstmt.close();
           }
    }
  // Keys with no clique row keep their value id.
  set.putAll(tempSet);
  }

  public void resolve(Connection con) throws SQLException {
    resolve(con, "\"MDSYS\".RDF_VALUE$");
  }
  
  /**
   * Per chunk, runs one UNION ALL query: the first branch matches split URIs by (VNAME_PREFIX,
   * VNAME_SUFFIX) pairs, the second matches unsplit URIs and blank nodes by VNAME_PREFIX with a
   * null suffix. Every row read is put into set under the concatenated name the database returns;
   * keys with no row keep their current id.
   */
  public void resolve(Connection con, String value_tbl) throws SQLException 
  {
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    String uri = null;

    int ordPrefixIdx;
    StringBuffer s = new StringBuffer();
    String ordURIsSelect = "SELECT /*+ INDEX(v " + value_tbl + "RDF_VAL_NAMETYLITLNG_IDX) */ VNAME_PREFIX || VNAME_SUFFIX AS VALUE_NAME, VALUE_ID\n"
                          + "  FROM "+ value_tbl + " v\n";
    String ordURIsORDSuffixString = " WHERE VALUE_TYPE='UR'\n" +
                                    "   AND (VNAME_PREFIX,VNAME_SUFFIX) IN (";
    // One IN-list group holds ten pairs, and the statement repeats whole groups, so its pair count
    // is always a multiple of ten.
    String ordURIsORDOneOfEachString = "(?,?),(?,?),(?,?),(?,?),(?,?),(?,?),(?,?),(?,?),(?,?),(?,?)";

    String ordURIsPOSSuffixString = " WHERE VALUE_TYPE IN ('UR','BN')\n" +
                                    "   AND VNAME_SUFFIX IS NULL\n"      +
                                    "   AND VNAME_PREFIX IN (";
    String ordURIsPOSOneOfEachString = "?,?,?,?,?,?,?,?,?,?";
    String nameblankPrefix = "_:";

    int elemsNeeded = 0;
    int chunksNeeded = 0;
    int currChunk = 0;
    Object[] origUris = null;
    String lastValue = null;
    Long lastValue_id = 0L;
    String lastValueIDStr = null;

    int uris_per_qry = 10; // number of values to PUT in the IN LIST

    // Empty set: no query is run.
    if (set.size() == 0) return;
    try {
      elemsNeeded = set.keySet().size();

      // Ceiling division: 1203 keys give 2 full chunks plus 1 for the remaining 203.
      chunksNeeded = elemsNeeded / VALUE_CHUNK_SIZE;
      if ( (elemsNeeded % VALUE_CHUNK_SIZE) > 0) chunksNeeded++;

      // Keys are snapshotted once, so rows put into set while reading results change neither this
      // array nor the chunk bounds.
      origUris = set.keySet().toArray();

      // loop thru the chunks
      for (currChunk = 0; currChunk < chunksNeeded; currChunk++) {
        // pstmt tied to each of these chunk cases (full vs. partial)
        int startElem = currChunk * VALUE_CHUNK_SIZE;
        int endElem = startElem + VALUE_CHUNK_SIZE;
        if (elemsNeeded < endElem) endElem = elemsNeeded;
        int numElemsForStatement = endElem - startElem;

        // Rounds the chunk up to whole groups of ten: a 23-key chunk gives numColonNnY 3 and
        // maxBNssSize 30, so 60 pair parameters followed by 30 single parameters, 90 in all.
        int numColonNnY   = numElemsForStatement / uris_per_qry;  if ((numElemsForStatement % uris_per_qry) > 0) { numColonNnY++; }
        int maxBNssSize = numColonNnY * uris_per_qry;

        s.setLength(0);

        s.append(ordURIsSelect);
        s.append(ordURIsORDSuffixString);
        s.append(ordURIsORDOneOfEachString);
        for (int yy=1; yy < numColonNnY; yy++) {
          s.append("," + ordURIsORDOneOfEachString);
        }
        s.append(")");
        s.append("\n UNION ALL \n");
        s.append(ordURIsSelect);
        s.append(ordURIsPOSSuffixString);
        s.append(ordURIsPOSOneOfEachString);
        for (int xx=1; xx < numColonNnY; xx++) {
          s.append("," + ordURIsPOSOneOfEachString);
        }
        s.append(")");

        pstmt = con.prepareStatement(s.toString());

        int paramid = 0;
        ordPrefixIdx = 1;

        // Marks which keys of the chunk went into the pair list; blank nodes stay 0 and so go to
        // the single list.
        int[] doPrefix = new int[numElemsForStatement];
        Arrays.fill(doPrefix, 0);

        int origElemIdx = startElem;
        for (int zz=0; zz < numElemsForStatement; zz++) {

          uri = (String)origUris[origElemIdx];
          // skip BNs
          if (uri.startsWith(nameblankPrefix)) {
            origElemIdx++;
            continue;   
          }

          String prefix = QueryUtils.valueNamePrefix(uri, "UR");

          // A prefix shorter than the URI means QueryUtils split it; otherwise the whole URI is
          // matched in the single-value list.
          if (prefix.length() < uri.length()) {
            // did it split
            String suffix = uri.substring(prefix.length());

            pstmt.setString(ordPrefixIdx , prefix);
            pstmt.setString(ordPrefixIdx + 1, suffix);
            ordPrefixIdx = ordPrefixIdx + 2;
            // toggle the parse of this input URL using the "prefix/suffix" UC compare IN LIST for sql
            doPrefix[zz] = 1;
          }
          origElemIdx++;
        }
        // pad extra IN LIST spaces
        for (int kk=ordPrefixIdx; kk <= (2 * maxBNssSize); kk=kk+2) {
          pstmt.setString(kk, null);
          pstmt.setString(kk+1, null);
        }
        // values that were not split go into the single-value IN LIST after the first 2x slots
        paramid = 2 * maxBNssSize;
        origElemIdx = startElem;
        for (int zz=0; zz < numElemsForStatement; zz++) {

          uri = (String)origUris[origElemIdx];
          // only do the values NOT in the prefix/suffix IN LIST
          if (doPrefix[zz] == 0) {
            paramid++;
            pstmt.setString(paramid, uri);
          }
          origElemIdx++;
        }
        // pad extra IN LIST spaces
        for (paramid++ ; paramid <= (3 * maxBNssSize); paramid ++) {
          pstmt.setString(paramid, null);
        }

        rs = pstmt.executeQuery();

        
        // loop to load pstmt->resultset into URISet
        while (rs.next())
        {
          lastValue = rs.getString("VALUE_NAME");
          lastValue_id = rs.getLong("VALUE_ID");
          lastValueIDStr = Long.toString(lastValue_id);

          // Stores the id in its QueryUtils.simpleSQLName form.
          set.put(lastValue, QueryUtils.simpleSQLName(lastValueIDStr, lastValueIDStr.length()));
        }
        // Closed and nulled here so the finally block does not close them again and the next chunk
        // starts with fresh handles.
        if (rs != null && !rs.isClosed()) {
          rs.close(); rs = null;
        }
        if (pstmt != null && !pstmt.isClosed()) {
          pstmt.close(); pstmt = null;
        }
      }
    } catch (Exception e) {
      // Dumps the chunk counters, every key and the last row read, then rethrows.
      log("Exception looking up URI value_id:");
      log(e.toString());
      log("\ttotalVals=[" + elemsNeeded + "] numChunks=[" + chunksNeeded + "] currChunk=[" + currChunk + "]" );
      log("\tVals=[");
      for (int i=0; i < origUris.length; i++) {
        log("\t\t" + origUris[i] + " ");
      }
      log("\t]");
      log("\tlastValue uri=[" + lastValue + "] id=[" + lastValue_id + "] idStr=[" + lastValueIDStr +"]");

      throw e;
    } finally {
      if (rs != null && !rs.isClosed()) {
        rs.close(); rs = null;
      }
      if (pstmt != null && !pstmt.isClosed()) {
        pstmt.close(); pstmt = null;
      }
    }
  }

  /**
   * Looks up all keys in a single statement with two IN lists, one comparing normalized names of
   * UR values and one of BN values, each with one placeholder per key. Ids are stored as the raw
   * VALUE_ID string, without the simpleSQLName step resolve applies.
   */
  public void resolve2(Connection con) throws SQLException {
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    String uri = null;
    String uri_id = null;
    StringBuffer s = new StringBuffer();
    if (set.size() == 0) return;
    try 
    {
      s.append("SELECT /*+ INDEX(v RDF_VAL_NAMETYLITLNG_IDX) */ v.VNAME_PREFIX || v.VNAME_SUFFIX AS ");
      s.append(" VALUE_NAME, v.VALUE_ID\n");
      s.append("  FROM MDSYS.RDF_VALUE$ v\n");
      s.append("  WHERE ( (     v.VALUE_TYPE = 'UR' ");
      s.append("            AND substr(mdsys.rdf_apis.syn_orig_value(v.vname_prefix || v.vname_suffix,  ");
      s.append("             v.value_type, v.literal_type, v.language_type),1,4000) IN (");
      for (int i=0; i < this.set.keySet().size(); i++) {
        if (i > 0) { s.append(", "); }
        s.append("substr(mdsys.rdf_apis.syn_orig_value(?," + "'UR'" + ",null,null),1,4000)");
      }
      s.append("))\n");  
      s.append(") union all ");      
      s.append("SELECT /*+ INDEX(v RDF_VAL_NAMETYLITLNG_IDX) */ v.VNAME_PREFIX || v.VNAME_SUFFIX AS VALUE_NAME,");
      s.append(" v.VALUE_ID\n");
      s.append("  FROM MDSYS.RDF_VALUE$ v\n");
      s.append("  WHERE ( ( v.VALUE_TYPE = 'BN' ");
      s.append("            AND substr(mdsys.rdf_apis.syn_orig_value(v.vname_prefix || v.vname_suffix,  ");
      s.append("             v.value_type, v.literal_type, v.language_type),1,4000) IN (");
      for (int i=0; i < this.set.keySet().size(); i++) 
      {
        if (i > 0) { s.append(", "); }
        s.append("substr(mdsys.rdf_apis.syn_orig_value(?," + "'BN'" + ",null,null),1,4000)");
      }
      s.append(")))");


      pstmt = con.prepareStatement(s.toString());
      int idx = 1;
      // Binds the keys in keySet order for the UR list, then again in the same order for the BN
      // list; set is not changed between the loops, so the statement takes 2 * set.size()
      // parameters.
      for (Iterator it = set.keySet().iterator(); it.hasNext();) {
         uri = (String) it.next();
         pstmt.setString(idx, uri);
         idx++;
      }

      for (Iterator it = set.keySet().iterator(); it.hasNext();) {
         uri = (String) it.next();
         pstmt.setString(idx, uri);
         idx++;
      }

      rs = pstmt.executeQuery();
      while (rs.next()) {
                  uri = rs.getString("VALUE_NAME");
                  uri_id = rs.getString("VALUE_ID");
                  set.put(uri, uri_id);
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
      if (pstmt != null) {
        pstmt.close();
      }
    }
  }

  /**
   * Reads the new id from the VARCHAR out parameter; the map keeps its QueryUtils.simpleSQLName
   * form while the caller gets the string as returned.
   */
  public String create(Connection con, String uri)
    throws SQLException {
    String val_id = null;
    String sql = "{?= call mdsys.sdo_rdf.createnode(?)}";
    CallableStatement cstmt = null;

    try {
      cstmt = con.prepareCall(sql);
      cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
      cstmt.setString(2, uri);
      cstmt.execute();
      val_id = cstmt.getString(1);
      set.put(uri, QueryUtils.simpleSQLName(val_id, val_id.length()));
    } finally {
      cstmt.close();
    }
    return val_id;
  }

  /**
   * Calls create for each key whose id is null; create only replaces the value of a key already
   * present, which does not structurally change the HashMap, so the key iteration goes on.
   */
  public void createUnresolved(Connection con) throws SQLException {
    String uri = null;
    String uri_id = null;

    for (Iterator it = set.keySet().iterator(); it.hasNext(); ) {
      uri = (String) it.next();
      uri_id = (String)set.get(uri);
      if (uri_id == null) {
        uri_id = create(con, uri);

      }
    }
  }

  /**
   * One line per mapping; an unset id prints as null.
   */
  public String toString() {
    String x = "URISet:\n";
    for (Iterator it = set.keySet().iterator(); it.hasNext(); ) {
      Object o = it.next();
      String val_id = (String)set.get(o);
      x = x + " " + o + " -> " + val_id+"\n";
    }
    return x;
  }

  /**
   * Builds a fresh URIset and copies the entries into its own map, so later puts on either object
   * leave the other unchanged.
   */
  public Object clone() throws CloneNotSupportedException {
    URIset c = new URIset();
    c.set.putAll(this.set);
    return c;
  }
}
