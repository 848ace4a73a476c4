package oracle.spatial.rdf.server;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import oracle.jdbc.OracleTypes;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;
import oracle.sql.CLOB;

public class UpdateEngine {

	private sparqlParse parser;
	
	private Connection conn;

	private String applyModel;
	private long applyModelId;
	
	private SQLGenContext ctx;
	
	private String maxVcLenArg = "";
	private String options = "";
	
	private String rdfTablespace;
	
	private boolean debug = false;
	private String mmOptions = "";
	
	private boolean dumpTempTabs=false;
	private boolean recordMM=false;
	private boolean recordDeletes=false;
	
	private boolean clobSupport = false;
	
	ResultSet deleteRS = null;

	private boolean truncateSafe = false; // if true, subpartitions are truncated or dropped instead of deleting rows
	private int batchSize = 500; // rows per submitted batch
	
	private long getGraphID(String graphname) throws SQLException
	{
		CallableStatement ocs = null;
		try {
		String sql="";
		if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c))
			sql="declare dummy boolean;begin mdsys.sdo_rdf.parse_property_value(?,?,?,?,?,dummy); end;";
		else
			sql="declare dummy boolean;begin mdsys.sdo_rdf.parse_property_value(?,?,?,dummy); end;";
		ocs = conn.prepareCall(sql);
		String parseOpts = "UR";


		if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_20c))
			parseOpts += " SKIP_NORM=T ";

		
		int i = 1;
		// On 19c and later, owner and network name come first and shift every later index. The
		// NUMBER out parameter therefore lands at 5 rather than 3.
		if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c))
		{
			ocs.setString(i++, getNetworkOwnerOrNull(ctx.clnNetworkOwner));
			ocs.setString(i++,getNetworkNameOrNull(ctx.clnNetworkName));
		}
		ocs.setString(i++, graphname);
		ocs.setString(i++,parseOpts);
		
		ocs.registerOutParameter(i, OracleTypes.NUMBER);
		
		ocs.execute();
		return ocs.getLong(i);
		}
		finally
		{
			try {
				if (ocs != null) ocs.close();
			} catch (SQLException e) {
				log("Exception found closing ocs:" + e.getMessage(),debug);
			}
		}
	}
	
	/* Returns the SQL expression that extracts the graph part of the link's model id */
	private String tripleGraphToIDString(String alias, String colname)
	{
		// The graph ID sits in bits 32 to 95 of rdf_m_id and the model ID in the low 32 bits. The
		// mask clears everything else, so the division is exact: 5*2^32 + 7 yields 5.
		String str = "("
		+ "bitand("+alias+"."+colname+".rdf_m_id,"+"((power(2,96)-1)-(power(2,32)-1)))/(power(2,32))"
		+ ")";
		return str;
		
	}
	
	private String getGraphIDString(SimpleNode node,boolean isui) throws ParseException, SQLException
	{
		String res;
		// 41: GraphOrDefault node
		if(node.id == 41)
		{
			if(isui)
			{
				res = "0";
				if(node.jjtGetNumChildren() > 0)
				{
					// The ID is taken from the parser's URI map, not the database. The map value
					// must parse as a long or NumberFormatException escapes.
					res = Long.toString(Long.parseLong(parser.URIs.get(((ASTTripleAtom)node.jjtGetChild(0)).name)));
				}
			}
			else
			{
				res = "" + Long.toString(applyModelId);
				
				if(node.jjtGetNumChildren() > 0)
				{
					// Packs the graph ID above the model ID, mirroring tripleGraphToIDString.
					// Graph 5 in model 7 gives "5*power(2,32) + 7". With no graph child it is the
					// model ID alone, meaning graph 0.
					res =  Long.toString(getGraphID(((ASTTripleAtom)node.jjtGetChild(0)).name)) + "*power(2,32) + " + Long.toString(applyModelId);
				}
			}
		}
		else
			throw new ParseException("GraphOrDefault expected");
		return res;
	}
	
	private void truncateSubP(String appPartitionName, String subPartitionName, boolean dropInstead) throws SQLException{

		StringBuffer sb = new StringBuffer();
		sb.append("DECLARE\n");
		// Running the DDL in an autonomous transaction keeps its implicit commit from committing
		// the caller's open transaction.
		sb.append("  PRAGMA AUTONOMOUS_TRANSACTION;\n");
		sb.append("BEGIN\n");
		sb.append("  EXECUTE IMMEDIATE\n");
		// appPartitionName is concatenated directly onto RDF_LINK$, so it must already carry any
		// owner or separator it needs.
		sb.append("    'ALTER TABLE ").append(appPartitionName).append("RDF_LINK$ ");
		if (dropInstead)
			sb.append("DROP ");
		else
			sb.append("TRUNCATE ");
		sb.append("SUBPARTITION (").append(QueryUtils.simpleSQLName(subPartitionName, 128)).append(")';\n");
		sb.append("END;");
		CallableStatement ts =null;
		try {
			log("Executing: \n" + sb, debug);
			ts = conn.prepareCall(sb.toString());
			ts.execute();
		} finally {
			try {
				if (ts != null)
					ts.close();
			} catch (SQLException e) {
				log("Exception found closing ocs:" + e.getMessage(),debug);
			}
		}
		

	}

	private void addAutolistSubP(String appPartitionName,long modelId, long subPartId) throws SQLException{

		StringBuffer sb = new StringBuffer();
		sb.append("DECLARE\n");
		sb.append("  PRAGMA AUTONOMOUS_TRANSACTION;\n");
		sb.append("BEGIN\n");
		sb.append("  EXECUTE IMMEDIATE\n");
		sb.append("    'ALTER TABLE ").append(appPartitionName).append("RDF_LINK$ ");
		// Creates subpartition RDF_SUBP_<id> holding list value <id> under partition
		// MODEL_<modelId>.
		sb.append("MODIFY PARTITION MODEL_").append(modelId).append(" ADD SUBPARTITION RDF_SUBP_").append(subPartId).append(" values ( ").append(subPartId).append(")';\n");
		sb.append("END;");
		CallableStatement ts =null;
		try {
			log("Executing: \n" + sb, debug);
			ts = conn.prepareCall(sb.toString());
			ts.execute();
		} finally {
			try {
				if (ts != null)
					ts.close();
			} catch (SQLException e) {
				log("Exception found closing ocs:" + e.getMessage(),debug);
			}
		}
	}
	/**
	 * filter is matched as text. " != 0" means every named graph, " >= 0" means every graph
	 * including the default, " = 0" means the default graph, and " = <id>" means one graph. An
	 * empty filter deletes every row.
	 */
	private void dropGraph(String filter, boolean deleteSubP) throws SQLException {
		StringBuffer sb = new StringBuffer();

		String table = getSanitizedAppTabOwner() + "." + getSanitizedAppTabName();
		PreparedStatement ps = null;
		ResultSet rs = null;

		boolean autolistSubP = (truncateSafe && QueryUtils.autolistSubPartitioned(ctx));

		if (autolistSubP) {
			// Every subpartition except MODEL_<id>_NULLG is truncated, or dropped when deleteSubP
			// is set. The default graph's NULLG subpartition is only ever truncated, never
			// dropped.
			if (filter.contains(" != 0") || filter.contains(" >= 0")) {
				String sel = " SELECT SUBPARTITION_NAME FROM SYS.ALL_TAB_SUBPARTITIONS WHERE TABLE_OWNER = ? AND TABLE_NAME = ? AND PARTITION_NAME = ? AND SUBPARTITION_NAME != ? ";
				try {
					log("Executing: \n" + sel, debug);
					ps = conn.prepareStatement(sel);
					ps.setString(1,QueryUtils.checkRemoveEnclosingQuotes(ctx.clnNetworkOwner));
					ps.setString(2,QueryUtils.getNetworkNamePfx(ctx.clnNetworkName) + "RDF_LINK$");
					ps.setString(3, "MODEL_" + applyModelId);
					ps.setString(4, "MODEL_" + applyModelId + "_NULLG");

					rs = ps.executeQuery();
					while (rs.next()) {
						String partitionName = rs.getString(1);
						truncateSubP(ctx.clnPfxForRdfObjName, partitionName, deleteSubP);
					}
					// The cursor is closed before the NULLG truncate so no statement stays open
					// across the last DDL.
					rs.close(); rs = null;
					ps.close(); ps = null;

					if (filter.contains(" >= 0")) {
						String subPartitionName = "MODEL_" + applyModelId + "_NULLG";
						truncateSubP(ctx.clnPfxForRdfObjName, subPartitionName, false);
					}
				} catch (SQLException s) {
					throw s;
				} finally {
					if (rs != null)
						rs.close();
					if (ps != null)
						ps.close();
				}
				return;
			}
			if (filter.contains(" = 0")) {
				sb.append(" ALTER TABLE ").append(ctx.clnPfxForRdfObjName).append("RDF_LINK$ ").append("TRUNCATE SUBPARTITION (MODEL_").append(applyModelId).append("_NULLG").append(")");
			} else {
				// substring(3) strips the leading " = " to leave the graph ID. The subpartition is
				// created first so the FOR (model, graph) clause resolves to an existing one.
				if (!QueryUtils.existAutolistSubP(ctx,filter.substring(3), applyModelId)) {
					addAutolistSubP(ctx.clnPfxForRdfObjName,applyModelId, Long.parseLong(filter.substring(3)));
				}
				sb.append(" ALTER TABLE ").append(ctx.clnPfxForRdfObjName).append("RDF_LINK$ ");
				if (deleteSubP)
					sb.append("DROP ");
				else
					sb.append("TRUNCATE ");
				sb.append("SUBPARTITION FOR (").append(applyModelId).append(",").append(Long.parseLong(filter.substring(3))).append(")");
			}
			
		} else {
			
			sb.append("BEGIN\n ").append(" DELETE ")
			.append(getSanitizedAppIdxHint(1, filter.contains(" = ")))
			.append(" FROM ")
			.append(table)
			.append(" s");

			if (!filter.equals(""))
			{
				sb.append(" WHERE ")
				.append(tripleGraphToIDString("s", getSanitizedAppColName()))
				.append(filter);
			} // else all facts as no limiting row filter
			
			sb.append(";\nEND;");
			
			if(recordDeletes) {
				recordString(sb.toString(),"DELETES_TAB",4000);
			}
		}

		CallableStatement ocs = null;
		Observer obs=null;
		try {
			log("Executing: \n" + sb, debug);
			ocs = conn.prepareCall(sb.toString());
			obs=createAndAddObserver(ocs);
			ocs.execute();

			int rows = ocs.getUpdateCount();
			log("Number of rows affected: " + rows, debug);
			
			
		} finally {
			rmObserver(obs);
			obs=null;
			try {
				if (ocs != null)
					ocs.close();
			} catch (SQLException e) {
				log("Exception found closing ocs:" + e.getMessage(),debug);
			}
		}
	}
	
	private void performDelete(String tabname) throws SQLException {
		
		String perspective = "";
		
		if(dumpTempTabs) {
			log("Dumping DELETE table",debug);
			StringBuffer tabstr = new StringBuffer("");
			if(doDelAsIns()) {
				dumpIDTable(tabname, tabstr);
			}
			else {
				dumpQuadTable("RDF_UPD_DEL$",tabstr);
			}
			log(tabstr.toString(),debug);
		}
		
		// Bind order must follow the named parameters as appended: two network parameters only on
		// 19c and later, and mm_options only when mmOptions is non-empty.
		if (doDelAsIns()) {
			log("Performing delete as insert:" + tabname,debug);
			StringBuffer sb = new StringBuffer();
			
			sb.append("BEGIN\n")
			.append("sdo_rdf.delete_as_insert(");
			if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c))
				sb.append("\np_network_owner=>?,")
				.append("\np_network_name=>?,");
			
			sb.append("\nmodel_name=>?")
			.append(",\nmodel_id_value=>?")
			.append(",\ndel_tab_name=>?")
			.append(",\ntablespace_name=>?")
			.append(",\noptions=>?");
			
			boolean hasMMOpts = false;
			if(mmOptions.length() > 0) {
				hasMMOpts = true;
				sb.append(",\nmm_options=>?");
			}
			
			sb.append(");\nEND;");
			
			// The log always lists all eight values, even ones that are not bound.
			String bindvarlog = buildBindVarLog(
				new String[] {
					getNetworkOwnerOrNull(ctx.clnNetworkOwner),
					getNetworkNameOrNull(ctx.clnNetworkName),
					applyModel,
					Long.toString(applyModelId),
					tabname,
					rdfTablespace,
					options,
					mmOptions}
			);
			
			if(recordMM) {
				recordString(sb.toString() + bindvarlog, "MM_TAB",4000);
			}

			CallableStatement ocs = null;
			Observer obs=null;
			try {
				log("Executing: \n" + sb + bindvarlog, debug);
				int i = 1;
				ocs = conn.prepareCall(sb.toString());
				obs=createAndAddObserver(ocs);
				if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c))
				{
					ocs.setString(i++, getNetworkOwnerOrNull(ctx.clnNetworkOwner));				
					ocs.setString(i++, getNetworkNameOrNull(ctx.clnNetworkName));
				}
				ocs.setString(i++, applyModel);
				ocs.setLong(i++, applyModelId);
				ocs.setString(i++, tabname);
				ocs.setString(i++, rdfTablespace);
				ocs.setString(i++, options);
				if(hasMMOpts) {
					ocs.setString(i, mmOptions);
				}
				
				ocs.execute();
				
				int rows = ocs.getUpdateCount();
				log("Number of rows affected: " + rows, debug);
			} finally {
				rmObserver(obs);
				obs=null;
				try {
					if (ocs != null)
						ocs.close();
				} catch (SQLException e) {
					log("Exception found closing ocs:" + e.getMessage(),debug);
				}
			}
		}
		else
		{
			log("Deleting from application table",debug);
			String table = getSanitizedAppTabOwner() + "." + getSanitizedAppTabName();
			String col = getSanitizedAppColName();
			StringBuffer sb = new StringBuffer();
			
			sb.append("DELETE ")
			.append(getSanitizedAppIdxHint(0, false))
			.append(" FROM ")
			.append(table)
			.append(" s");
			
			sb.append(" WHERE (  ")
			.append(tripleGraphToIDString("s", col))
			.append(", ")
			.append("  s.")
			.append(col)
			.append(".rdf_s_id, s.")
			.append(col)
			.append(".rdf_p_id, s.")
			.append(col)
			.append(".rdf_c_id) ");
			// Matches each link row's (graph, subject, predicate, object) tuple against the IDs
			// resolved from RDF_UPD_DEL$. NVL2 maps a null graph to 0, the default graph.
			sb.append(" IN ( ");
			sb.append(" SELECT ")
			.append(" NVL2(dm.").append("RDF$STC_GRAPH").append(",")
			.append("       sem_apis.res2vid(?, dm.").append("RDF$STC_GRAPH").append(", null, null),")
			.append("       0),")
			.append("  sem_apis.res2vid(?, dm.").append("RDF$STC_SUB").append(", null, null),")
			.append("  sem_apis.res2vid(?, dm.").append("RDF$STC_PRED").append(", null, null),")
			.append("  sem_apis.res2vid(?, dm.").append("RDF$STC_OBJ")
			.append(", ")
			.append("  sdo_rdf.ltype(dm.").append("RDF$STC_OBJ").append("),")
			.append("  sdo_rdf.latag(dm.").append("RDF$STC_OBJ").append(")");

			if(clobSupport) 
				sb.append(", ").append("RDF$STC_CLOB").append(maxVcLenArg);
			
			sb
			.append(")")
			.append(" FROM ")
			.append("RDF_UPD_DEL$")
			.append(" dm ")
			.append(")");
			
			if(recordDeletes) {
				recordString(sb.toString(),"DELETES_TAB",4000);
			}
			
			PreparedStatement ps = null;
			Observer obs=null;
			try {
				log("Executing: \n" + sb, debug);
				ps = conn.prepareStatement(sb.toString());
				obs=createAndAddObserver(ps);
				String valuename = QueryUtils.getLocalValueDollarName(ctx.clnPfxForRdfObjName);
				// All four placeholders take the same value-table name passed to res2vid.
				ps.setString(1, valuename);
				ps.setString(2, valuename);
				ps.setString(3, valuename);
				ps.setString(4, valuename);
				
				int rows = ps.executeUpdate();
				log("Number of rows affected: " + rows, debug);
				
			} finally {
				rmObserver(obs);
				obs=null;
				try {
					if (ps != null)
						ps.close();
				} catch (SQLException e) {
					log("Exception found closing statement:" + e.getMessage(),debug);
				}
			}
		}
	}
	
	/**
	 * deleteRS must be set and positioned before its first row. It is read to the end and not
	 * closed here.
	 */
	private void performDeleteFromRS() throws SQLException
	{
		log("Deleting from application table",debug);
		PreparedStatement ps = null;
		
		// delete from link$ a where(g,s,p) in ( select (g,s p) from rs)
		String table = getSanitizedAppTabOwner() + "." + getSanitizedAppTabName();
		String col = getSanitizedAppColName();
		String sb = "DELETE " 
			+ getSanitizedAppIdxHint(0, true)
			+ " FROM "
			+ table
			+ " s"
			+ " WHERE (  "
			+ tripleGraphToIDString("s", col)
			+ ",   s." + col + ".rdf_s_id, s." + col
			+ ".rdf_p_id, s." + col + ".rdf_c_id) "
			+ " IN ("
			+ "(NVL2(?,sem_apis.res2vid(?,?, null, null),0), sem_apis.res2vid(?,?,null,null), sem_apis.res2vid(?,?,null,null), sem_apis.res2vid(?,?,sdo_rdf.ltype(?),sdo_rdf.latag(?),?"+maxVcLenArg+")"
			+ "))";

		if(recordDeletes) {
			recordString(sb,"DELETES_TAB",4000);
		}

		List<Clob> toFree = null; 

		if(clobSupport)
			toFree = new ArrayList<Clob>();

		Observer obs=null;
		try {
			ps = conn.prepareStatement(sb);
			// Batches run without autocommit, so every row deleted here stays part of the caller's
			// transaction until it commits.
			conn.setAutoCommit(false);
			obs=createAndAddObserver(ps);

			StringBuffer tabstr = new StringBuffer("");
			if(dumpTempTabs) {
				log("Dumping DELETE Result Set",debug);
				tabstr
				.append("\n[RDF$STC_GRAPH, RDF$STC_SUC, RDF$STC_PRED, RDF$STC_OBJ]")
				.append("\n=======================================================");
			}

			int num=0;
			String valuename = QueryUtils.getLocalValueDollarName(ctx.clnPfxForRdfObjName);
			while (deleteRS.next()) { 

				ps.setString(1, deleteRS.getString(1));
				ps.setString(2, valuename);
				ps.setString(3, deleteRS.getString(1));
				ps.setString(4, valuename);
				ps.setString(5, deleteRS.getString(2));
				ps.setString(6, valuename);
				ps.setString(7, deleteRS.getString(3));
				ps.setString(8, valuename);
				ps.setString(9, deleteRS.getString(4));
				ps.setString(10, deleteRS.getString(4));
				ps.setString(11, deleteRS.getString(4));
				
				Clob lobClob = null;

				if(clobSupport && deleteRS.getString(5) != null) {
					// The temporary CLOB must stay alive until its batch executes, so it is kept
					// in toFree and freed only after executeBatch.
					lobClob = oracle.sql.CLOB.createTemporary(conn, false,oracle.sql.CLOB.DURATION_SESSION);
					lobClob.setString(1, deleteRS.getString(5));
					toFree.add(lobClob);
				}
				
				// Placeholder 12 is always in the SQL, so null is bound when there is no CLOB
				// value.
				ps.setClob(12, lobClob);
				
				ps.addBatch();
				num++;
				
				// Flushing every batchSize rows (500 by default) also releases the temporary CLOBs
				// gathered for that batch.
				if(num == batchSize) { // Submit the batch
					ps.executeBatch();
					num = 0;
					cleanupClobs(toFree);
				}
				
				if (dumpTempTabs) {
					tabstr.append("\n[").append(deleteRS.getString(1)).append(",").append(deleteRS.getString(2)).append(",").append(deleteRS.getString(3)).append(",");
					if(clobSupport && deleteRS.getString(5) != null) {
						tabstr.append(deleteRS.getString(5).substring(0,20)).append("...]");
					} else {
						tabstr.append(deleteRS.getString(4)).append("]");
					}
				}
			}

			if(dumpTempTabs) {
				tabstr.append("\n=======================================================");
				log(tabstr.toString(),debug);
			}
			
			// Flushes the final partial batch. For 1,234 rows that is 234 after two full batches
			// of 500.
			if(num > 0) { // Submit unfinished batch
				ps.executeBatch();
			}

		} finally {
			
			rmObserver(obs);
			obs=null;
			
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
				log("Exception found closing prepared statement:" + e.getMessage(),debug);
			}
			// Also runs when an exception is thrown, so CLOBs from a failed batch are freed too.
			cleanupClobs(toFree);
		}
	}
	
	/**
	 * One failed free is logged and the rest are still attempted. The list is cleared so it can be
	 * reused for the next batch.
	 */
	private void cleanupClobs(List<Clob> toFree) { 
		if(toFree != null) {
			for (Clob tmp : toFree) try {
				if(tmp != null) tmp.free();
			} catch (SQLException t) { 
				log("Exception found cleaning clob:" + t.getMessage(),debug);
			}  
			toFree.clear();
		}
	}
}
