package oracle.spatial.rdf.server;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

public class RelationalBGP implements SPARQLBGP {

	private SQLGenContext ctx = null;
	private String Ltc_tab_qname;

	private void fetchGeometryColMetadata(LtcTabRowInfo ltc, String ownername, String tabname, String geom_col_name) throws SQLException, RDFException {
		String SPand = " GCM.SRID,\n DI.SDO_DIMNAME , DI.SDO_LB, DI.SDO_UB, DI.SDO_TOLERANCE";
		String tab = "MDSYS.ALL_SDO_GEOM_METADATA";

		Connection conn = ctx.conn;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		// Unquoted identifiers are upper-cased to match the dictionary. Quoted ones keep their
		// case and lose the quotes. An empty name throws at charAt(0).
		String ownername_in_db;
		if(ownername.charAt(0)!='"')
			ownername_in_db = ownername.toUpperCase();
		else 
			ownername_in_db=ownername.substring(1,ownername.length()-1);

		String tabname_in_db;
		if(tabname.charAt(0)!='"')
			tabname_in_db = tabname.toUpperCase();
		else 
			tabname_in_db=tabname.substring(1,tabname.length()-1);

		String geoColName_in_db;
		if(geom_col_name.charAt(0)!='"')
			geoColName_in_db = geom_col_name.toUpperCase();
		else 
			geoColName_in_db=geom_col_name.substring(1,geom_col_name.length()-1);

		// The binds are named but set by position, so the setString order must follow the WHERE
		// order: owner, table, column.
		String qstr="SELECT "+SPand+"\n  FROM "+tab+
				" GCM, TABLE(GCM.DIMINFO) DI \n"+
				" WHERE GCM.OWNER = :ownerName_in_db \n"+
				"   AND GCM.TABLE_NAME = :tableName_in_db \n"+ 
				"   AND GCM.COLUMN_NAME = :geoColName_in_db ";

		log("[ML] query_for_geometryColMetadata: \n"+qstr+
				"\n WITH\n ownerName_in_db="+ownername_in_db+
				" tableName_in_db="+tabname_in_db+
				" geoColName_in_db="+geoColName_in_db
				);

		try {
			pstmt = conn.prepareStatement(qstr);
			pstmt.setString(1, ownername_in_db);
			pstmt.setString(2, tabname_in_db);
			pstmt.setString(3, geoColName_in_db);
			rs = pstmt.executeQuery();
			// TABLE(GCM.DIMINFO) gives one row per dimension, so setGeomMetadata runs once per
			// dimension. With no rows, ltc is left unchanged.
			while (rs.next()) {
				ltc.setGeomMetadata(rs.getString("SRID")
									, rs.getString("SDO_DIMNAME")
									, rs.getString("SDO_LB")
									, rs.getString("SDO_UB")
									, rs.getString("SDO_TOLERANCE")
						);
				log("after gathering SDO_GEOMETRY metadata of LtcRow: key (Tmap+colName)="+ltc.Tmap+"+"+ltc.colName+" type info:\n"+ltc.toString());	
			}
			if (rs != null) rs.close();
		}
		catch (SQLException exc1) {
			int ret_code = exc1.getErrorCode();
			log("ret_code="+ret_code);
			// ORA-00942 is logged and the method returns without metadata. Any other SQL error
			// propagates.
			if (Math.abs(ret_code)==942) {
				// ORA-00942: table or view does not exist
				if(rs!=null) 	rs.close();
				if(pstmt!=null)	pstmt.close();
				log("LTC table ("+Ltc_tab_qname+") not present in the database");
						
				return;
			}
			else {
				throw exc1;
			}
		}
		catch (Exception exc) {
			if (rs != null) rs.close();
			if (pstmt != null) pstmt.close();
			exc.printStackTrace();
			throw new RDFException("[see trace file for more details] Failed while adding SDO_GEOMETRY metadata");
		}
		finally {
			if (rs != null) rs.close();
			if (pstmt != null) pstmt.close();
		}
	}

	/**
	 * returns canonical value for a literal, or null if literal is invalid
	 * converts to lowercase only the language tag of strings 
	 * converts to DB's <true> or <false>, the two possible values of canonical boolean value
	 * valid doubles are left unchanged
	 * @param value the term to canonicalise
	 * @return the canonical value, or null
	 */
	private String getCanonVal(String value) {
		log("getCanonVal: input="+value);
		// An empty value throws here.
		char first = value.charAt(0);
		char last  = value.charAt(value.length()-1);
		int ndx;
		String canonVal=null;
		
		if (first == '<' && last == '>') {
			return value;
		}
		else if (first == '"' && last == '"') {
			//unadorned string
			return value;
		}
		else if (first == '"' && last == '>') {
			// check literal validity vs. datatype
			ndx = value.lastIndexOf("\"^^<");
			// ndx+4 skips the four characters of "^^<. For "abc"^^<T>, ndx is 4, ltype is T and
			// vname is abc.
			String ltype=value.substring(ndx+4, value.length()-1);
			String tyfam =TYPE_FAMILY(ltype);
			String vname =value.substring(1, ndx);
			log("getCanonVal: TL: tyfam="+tyfam+" vname: "+vname+" ltype: "+ltype);

			if ("STRING".equals(tyfam)){
				return "\""+vname+"\"";
			}
			// Typed literals in these families, and any empty lexical form, yield null.
			if (Arrays.asList("NUMERIC","FLOAT","DOUBLE","RAW","DATE","DATETIME","TIME").contains(tyfam)
				|| vname.isEmpty()	){
				return null;
			}
			if ("BOOLEAN".equals(tyfam)){
				// Only "true" in any case or "1" becomes true. Every other form becomes false.
				canonVal = (vname.toUpperCase().equals("TRUE")||vname.equals("1"))? "true" : "false";
				return "\""+canonVal+"\""+"^^<"+"http://www.w3.org/2001/XMLSchema#boolean"+">";
			}
			if ("SDO_GEOMETRY".equals(tyfam) || "OTHER".equals(tyfam)){
				return value;
			}
		}
		else if( first == '"' && (ndx=value.lastIndexOf("\"@")) > 1 ) {
			// strings with language tag
			String ltag=value.substring(ndx+2);
			if(ltag.equals(ltag.toLowerCase())){
				return value;
			}
			else 
				return value.substring(0, ndx+2)+ltag.toLowerCase();
		}
		else {
			try {
				// Anything Double.parseDouble accepts is kept as written. Other input falls
				// through to null.
				Double.parseDouble(value);
				canonVal = value;
				return canonVal;
			}
			catch (NumberFormatException exc) {
				// do nothing
			}
		}
		
		return canonVal;
	}

}
