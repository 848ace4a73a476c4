package oracle.spatial.rdf.server;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import oracle.jdbc.OracleBfile;
import oracle.spatial.rdf.server.parser.nq.NquadsParser;
import oracle.spatial.rdf.server.parser.sparql.ASTLoad;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.ttl.TtlParser;

/**
 * Executes SPARQL Update requests. LOAD stages input files in per-session tables and bulk loads
 * them into the model named by applyModel.
 */
public class UpdateEngine
{
  private Connection conn = null;
  private String applyModel = null;
  private long applyModelId = 0;

  private boolean debug = false;
  private String bulkOptions = "";
  private boolean recordInserts = false;
  private SQLGenContext ctx = null;

  private boolean parallel = false;
  private int dop = 0;
  private String networkOwner = null;
  private String currentUser = null;
  private String currentSchema = null;
  private boolean resumeLoad = false;

  private String loadOptions = "";
  private String loadDirName = "";
  private boolean forceTtlParser = false;
  private boolean forceNqParser = false;
  private boolean clobOnlyLoad = false;

  private String loadFormat = null;

  /** ASTLoad ::=  'LOAD' IRIref ( 'INTO' 'GRAPH' IRIref )?
   */
  private void doLoad(ASTLoad loadNode) throws ParseException, SQLException, RDFException
  {
    // Get node: IRIref - URI of file
    // [, IRIref - graph where file should be imported
    if (loadNode.jjtGetNumChildren() < 1)
    {
      // A LOAD needs at least the source IRI child.
      throw new ParseException("Wrong number of children under LOAD node");
    }

    // Get session/process ID to build unique name of staging table during upload
    String suffix = getSessionIdTabSuffix();

    // Generate names of external, VS, and CS tables
    String extTabName = "RDF_EXT$" + suffix;
    String sanExtTabName = getSanitizedTabName(extTabName);
    String vsTabName = "RDF_VSTAB$" + suffix;
    String sanVSTabName = getSanitizedTabName(vsTabName);
    String csTabName = "RDF_CSTAB$" + suffix;
    String sanCSTabName = getSanitizedTabName(csTabName);
    // Object values up to the network maximum string size go into the VS table; the CS table holds
    // objects as CLOB.
    String vsTabSchema =
      "(RDF$STC_GRAPH VARCHAR2(4000),RDF$STC_SUB   VARCHAR2(4000),RDF$STC_PRED  VARCHAR2(4000),RDF$STC_OBJ   VARCHAR2("
        + Integer.toString(ctx.networkMaxStringSize) + "))";
    String csTabSchema =
      "(RDF$STC_GRAPH VARCHAR2(4000),RDF$STC_SUB   VARCHAR2(4000),RDF$STC_PRED  VARCHAR2(4000),RDF$STC_OBJ   CLOB)";

    boolean dirNameFromUser = (loadDirName.length() > 0);
    // If dir name not given by user option, assume auto-dir
    boolean autoDirCreate = !dirNameFromUser;
    String directoryName = loadDirName;
    // Without a user-supplied directory, one is named per model and session; for example,
    // applyModelId 42 with suffix "_7" gives LOAD_DATA_DIR42_7$.
    if (autoDirCreate)
    {
      // Auto-name the directory
      directoryName = "LOAD_DATA_DIR" + applyModelId + suffix + "$";
    }
    String sanDirectoryName = getSanitizedTabName(directoryName);

    // Check that tables don't already exist
    if (!resumeLoad)
    {
      // A resumed load expects these tables to exist already, so the check is skipped.
      checkTableNotExists(extTabName);
      checkTableNotExists(vsTabName);
      checkTableNotExists(csTabName);
    }

    boolean isNq = false;

    // Get name of destination graph (may be null)
    String destGraph = null;
    if (loadNode.jjtGetNumChildren() > 1)
    {
      // Child 0 is the source file IRI and child 1 the optional destination graph.
      destGraph = extractGraphName((SimpleNode) loadNode.jjtGetChild(1));
      log("Destination graph:" + destGraph, debug);
    }

    Statement s = null;
    PreparedStatement ps = null;
    CallableStatement ocs = null;
    int rowsAffected = 0;
    StringBuffer sb = new StringBuffer("");

    String fileExt = "";
    try
    {
      
      // With resumeLoad no directory, staging table or external table is created. Staging tables
      // left by an earlier run are counted and loaded as they are.
      if (!resumeLoad)
      {
        // Get absolute URL of file
        String srcFileURL = extractGraphName(loadNode);
        // new File(URI) accepts only an absolute, hierarchical file: URI. Other forms throw
        // IllegalArgumentException, which the generic catch turns into an RDFException unless the
        // LOAD is SILENT.
        File f = new File(new URI(srcFileURL));
        String fullPath = f.getParent();
        log("Directory:" + fullPath, debug);
        String fileName = f.getName();
        StringBuffer badName = new StringBuffer();
        // The extension is taken after the last dot: "data.v1.nt" gives extension "nt" and bad
        // file "data.v1.bad". A name without a dot gets an empty extension, which is rejected
        // below unless LOAD_FORMAT is set.
        int extPos = fileName.lastIndexOf(".");
  
        // Get file extension
        if (extPos < 0)
        {
          badName.append(fileName);
        }
        else
        {
          String tmp = fileName.substring(0, extPos);
          badName.append(tmp);
          fileExt = fileName.substring(extPos + 1);
        }
        if (fileExt == null)
        {
          fileExt = "";
        }
        // Add .bad file extension to bad file name
        badName.append(".bad");
  
        // Set up list of files to load
        List fileList = new ArrayList();
        fileList.add(fileName);
        // Extra space-separated tokens in loadOptions are loaded as further files from the same
        // directory as the first file.
        if (loadOptions.length() > 0)
        {
          StringTokenizer st = new StringTokenizer(loadOptions, " ");
          while (st.hasMoreTokens())
          {
            fileList.add(st.nextToken());
          }
        }
        if (debug)
        {
          StringBuffer tmpsb = new StringBuffer("File names:[");
          Iterator iList = fileList.iterator();
          while (iList.hasNext())
          {
            tmpsb.append(" ").append((String) iList.next());
          }
          tmpsb.append("]");
          log(tmpsb.toString(), debug);
        }
  
        // The path and bad-file name are checked before any directory or table is created, so an
        // invalid URI fails before side effects.
        if (containsIllegalChars(fullPath) ||
          containsIllegalChars(badName.toString()))
        {
          throw new RDFException("Invalid file URI: <" + srcFileURL + ">");
        }
  
        getLocation(fullPath, fileList);
  
        // Compose location clause
        StringBuffer locSb = new StringBuffer();
        boolean haveOne = false;
        Iterator iList = fileList.iterator();
        while (iList.hasNext())
        {
          if (haveOne)
          {
            locSb.append(",");
          }
          haveOne = true;
          locSb.append(getSanitizedLiteral((String) iList.next()));
        }
  
        // Create directory object for the input files
        String dirLiteral = getSanitizedLiteral(fullPath);
        if (autoDirCreate)
        {
          sb.setLength(0);
          sb.append("CREATE OR REPLACE DIRECTORY ").append(sanDirectoryName)
            .append(" AS ").append(dirLiteral);
          log("Executing: \n" + sb, debug);
          s = conn.createStatement();
          rowsAffected = s.executeUpdate(sb.toString());
          log("Number of rows affected: " + rowsAffected, debug);
          s.close();
  
          // The network owner is granted access only when it differs from the current user. equals
          // is called on currentUser, so currentUser must be non-null here.
          if (!currentUser.equals(networkOwner))
          {
            sb.setLength(0);
            sb.append("GRANT READ,WRITE ON DIRECTORY ").append(sanDirectoryName)
              .append(" TO ").append(ctx.clnNetworkOwner);
            if (recordInserts)
            {
              recordString(sb.toString(), "INSERTS_TAB",
                4000);
            }
            log("Executing: \n" + sb, debug);
            s = conn.createStatement();
            rowsAffected = s.executeUpdate(sb.toString());
            log("Number of rows affected: " + rowsAffected, debug);
            s.close();
          }
        }
  
        // Create staging tables 
        log("Creating transient staging tables", debug);
        sb.setLength(0);
        sb.append("CREATE TABLE ").append(sanVSTabName).append(vsTabSchema)
          .append(getCompressClause()).append(getNoLoggingClause());
        log("Executing: \n" + sb, debug);
        s = conn.createStatement();
        rowsAffected = s.executeUpdate(sb.toString());
        log("Number of rows affected: " + rowsAffected, debug);
        s.close();
        if (!currentUser.equals(networkOwner))
        {
          sb.setLength(0);
          sb.append("GRANT READ ON ").append(sanVSTabName).append(" TO ")
            .append(ctx.clnNetworkOwner);
          log("Executing: \n" + sb, debug);
          s = conn.createStatement();
          rowsAffected = s.executeUpdate(sb.toString());
          log("Number of rows affected: " + rowsAffected, debug);
          s.close();
        }
        sb.setLength(0);
        sb.append("CREATE TABLE ").append(sanCSTabName).append(csTabSchema)
          .append(getCompressClause()).append(getNoLoggingClause());
        log("Executing: \n" + sb, debug);
        s = conn.createStatement();
        rowsAffected = s.executeUpdate(sb.toString());
        log("Number of rows affected: " + rowsAffected, debug);
        s.close();
        if (!currentUser.equals(networkOwner))
        {
          sb.setLength(0);
          sb.append("GRANT READ ON ").append(sanCSTabName).append(" TO ")
            .append(ctx.clnNetworkOwner);
          log("Executing: \n" + sb, debug);
          s = conn.createStatement();
          rowsAffected = s.executeUpdate(sb.toString());
          log("Number of rows affected: " + rowsAffected, debug);
          s.close();
        }

        // An explicit load format overrides the file extension
        if (loadFormat != null)
        {
          // LOAD_FORMAT values are compared case-sensitively, so only upper-case spellings are
          // accepted; the file extension, by contrast, is upper-cased below.
          if (loadFormat.equals("TTL") || loadFormat.equals("TURTLE"))
          {
            fileExt = "TTL";
          }
          else if (loadFormat.equals("TRIG"))
          {
            fileExt = "TRIG";
          } 
          else if (loadFormat.equals("NT") || loadFormat.equals("N-TRIPLE") || loadFormat.equals("NTRIPLE"))
          {
            fileExt = "NT";
          } 
          else if (loadFormat.equals("NQ") || loadFormat.equals("N-QUAD") || loadFormat.equals("NQUAD"))
          {
            fileExt = "NQ";
          }
          else
          {
            throw new RDFException("Invalid LOAD_FORMAT value - expected TURTLE, TRIG, N-TRIPLE, or N-QUAD");
          }
        }
        
        // Upper-casing lets ".ttl", ".Ttl" and ".TTL" all match.
        fileExt = fileExt.toUpperCase();
        if (fileExt.equals("TTL") || fileExt.equals("TRIG") || fileExt.equals("NT") || fileExt.equals("NQ"))
        {
          // recognized format
        }
        else
        {
          throw new RDFException(
            "Unrecognized file type for LOAD operation - file should have .nt, .ttl, .trig or .nq extension "
            + "or LOAD_FORMAT specification should be given in options argument");
        }
        // Forcing a parser sends any recognized format through the in-process parser, so NT and NQ
        // then skip the external table. forceNqParser takes precedence when both flags are set.
        if (fileExt.equals("TTL") || fileExt.equals("TRIG") || forceTtlParser || forceNqParser)
        {
          // TTL and TRIG can be handled through our own parser rather than the
          // bulk loader using an external table that links to the input file
  
          for (Iterator flIt = fileList.iterator(); flIt.hasNext();)
          {
            String fileParms = "";
            if (debug)
            {
              StringBuffer tmpsb = new StringBuffer(fileParms);
              tmpsb.append(" DEBUG=T ");
              fileParms = tmpsb.toString();
            }
            String nextFile = (String) flIt.next();
  
            OracleBfile bfile = getBfile(directoryName, nextFile);
            bfile.openFile();
            InputStream fStream = bfile.getBinaryStream();
  
            String graphName = null;
            // The destination graph is wrapped in angle brackets for the handler; with no
            // destination graph the handler gets null.
            if (destGraph != null)
            {
              graphName = "<" + destGraph + ">";
            }
            else
            {
              graphName = destGraph;
            }
            StgTabInsertRDFHandler hndlr =
              new StgTabInsertRDFHandler(currentSchema, vsTabName, csTabName, graphName, conn, fileParms);
            try
            {
              if (forceNqParser)
              {
                NquadsParser.getParser().parse(fStream, hndlr);
              }
              else
              {
                TtlParser.getParser().parse(fStream, hndlr);
              }
            }
            catch (oracle.spatial.rdf.server.parser.ttl.ParseException pe)
            {
              // Both parser-specific ParseExceptions become RDFException before reaching the
              // generic catch below.
              throw new RDFException(pe.getMessage());
            }
            catch (oracle.spatial.rdf.server.parser.nq.ParseException pe)
            {
              throw new RDFException(pe.getMessage());
            }
            finally
            {
              // Closed in finally per file, so the stream and BFILE are released even when parsing
              // fails.
              fStream.close();
              bfile.close();
            }
          }
        }
        else
        {
          // Use bulk loader
          isNq = true;
  
          String parallelParm = "";
          // Parallelism is requested only for more than one file and dop above 1. For example, 3
          // files with dop 4 give ",parallel=>4", and a single file gives "".
          if ((fileList.size() > 1) && (dop > 1))
          {
            parallelParm = ",parallel=>" + dop;
          }
  
          sb.setLength(0);
          sb.append("BEGIN").append("\n  sem_apis.create_source_external_table(")
            .append("source_table=>?,").append("def_directory=>?,")
            .append("bad_file=>?").append(parallelParm)
            .append(",flags=>' CLOB=T CLOB_LEN=10000000 ');\nEND;");
          String debugMsg =
            buildBindVarLog(new String[] { sanExtTabName, sanDirectoryName, badName.toString() });
          if (recordInserts)
          {
            recordString(sb.toString() + debugMsg, "INSERTS_TAB",
              4000);
          }
          log("Executing: \n" + sb + debugMsg, debug);
          ocs = conn.prepareCall(sb.toString());
          // Table, directory and bad-file names are bound; the flags are fixed literal text.
          ocs.setString(1, sanExtTabName);
          ocs.setString(2, sanDirectoryName);
          ocs.setString(3, badName.toString());
          ocs.execute();
          int updateCount = ocs.getUpdateCount();
          log("Number of rows affected: " + updateCount, debug);
          ocs.close();
  
          sb.setLength(0);
          sb.append("ALTER TABLE ").append(sanExtTabName).append(" LOCATION (")
            .append(locSb.toString()).append(")");
          log("Executing: \n" + sb, debug);
          s = conn.createStatement();
          rowsAffected = s.executeUpdate(sb.toString());
          log("Number of rows affected: " + rowsAffected, debug);
          s.close();
          
  
          // VC_ONLY fills only the VS table; with clobOnlyLoad all rows go to the CS table
          // instead.
          String flagsParm = " VC_ONLY ";
          String outSt = vsTabName;
          if (clobOnlyLoad)
          {
            flagsParm = " CLOB_ONLY ";
            outSt = csTabName;
          }
  
          String formatStr = "N-QUAD";
          // A .nt file is passed to the bulk loader as N-TRIPLE only when LOAD_FORMAT was given.
          // When the format comes from the extension alone, NT input is sent as N-QUAD.
          if ((loadFormat != null) && (fileExt.equals("NT")))
          {
            formatStr = "N-TRIPLE";
          }
          sb.setLength(0);
          sb.append("BEGIN").append("\n  sem_apis.load_into_staging_table(")
            .append("staging_table=>?,").append("source_table=>?,")
            .append("input_format=>?,")
            .append("staging_table_owner=>?").append(parallelParm)
            .append(", flags=>?);")
            .append("\n  commit;").append("\nEND;");
          debugMsg = buildBindVarLog(new String[] { outSt, sanExtTabName, formatStr, currentSchema,
            flagsParm });
          if (recordInserts)
          {
            recordString(sb.toString() + debugMsg, "INSERTS_TAB",
              4000);
          }
          log("Executing: \n" + sb + debugMsg, debug);
          ocs = conn.prepareCall(sb.toString());
          ocs.setString(1, outSt);
          ocs.setString(2, sanExtTabName);
          ocs.setString(3, formatStr);
          ocs.setString(4, currentSchema);
          ocs.setString(5, flagsParm);
          ocs.execute();
          updateCount = ocs.getUpdateCount();
          log("Number of rows affected: " + updateCount, debug);
          ocs.close();
        }
      }
      List stagingTabList = new ArrayList();
      long numVSRows = getNumRowsInTab(vsTabName, true);
      // Only non-empty staging tables are bulk loaded. When both are empty no bulk load call is
      // made, but the tables are still dropped.
      if (numVSRows > 0)
      {
        stagingTabList.add(vsTabName);
      }
      long numCSRows = getNumRowsInTab(csTabName, true);
      if (numCSRows > 0)
      {
        stagingTabList.add(csTabName);
      }

      // Set the graph column of the staging tables to the destination graph if requested
      if ((resumeLoad || isNq) && (destGraph != null))
      {
        log("Updating for destination graph:" + destGraph, debug);
        for (Iterator tabItr = stagingTabList.iterator(); tabItr.hasNext();)
        {
          String tabName = (String) tabItr.next();
          String sanTabName = getSanitizedTabName(tabName);
          sb.setLength(0);
          sb.append("UPDATE ").append(sanTabName).append(" SET ")
            .append("RDF$STC_GRAPH").append("=?");
  
          String debugMsg = buildBindVarLog(new String[] { "<" + destGraph + ">" });
          log("Executing: \n" + sb + debugMsg, debug);
  
          ps = conn.prepareStatement(sb.toString());
          ps.setString(1, "<" + destGraph + ">");
          rowsAffected = ps.executeUpdate();
          log("Number of rows affected: " + rowsAffected, debug);
  
        }
      }
      for (Iterator tabItr = stagingTabList.iterator(); tabItr.hasNext();)
      {
        String tabName = (String) tabItr.next();
        log("Bulk loading staging table=[" + tabName + "]", debug);
        sb.setLength(0);
        sb.append("BEGIN").append("\n  sem_apis.bulk_load_from_staging_table(")
          .append("model_name=>?,").append("table_owner=>?,")
          .append("table_name=>?")
            .append(",flags=>?");
        // The two extra binds exist only for 19c-compatible databases. The setString calls at
        // positions 5 and 6 below must stay under the same condition.
        if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c))
        {
          sb.append(",network_owner=>?").append(",network_name=>?");
          
         }
        sb.append(");\nEND;");
        
        String bulkExecPrefix = "";
        // User-supplied bulk options replace the PARALLEL setting entirely, and dop is then not
        // added.
        if (bulkOptions.length() > 0)
        {
          // User has provided full set of options to be used for bulk load
          bulkExecPrefix = bulkOptions;
        }
        else
        {
          if (parallel && (dop > 0))
          {
            bulkExecPrefix = " PARALLEL=" + dop + " ";
          }
        }
        // PARSE is always passed to the bulk load. The check is a case-insensitive substring
        // match, so any option text containing PARSE prevents the addition.
        if (!bulkExecPrefix.toUpperCase().contains("PARSE"))
        {
          bulkExecPrefix += " PARSE ";
        }
        
        String debugMsg =
          buildBindVarLog(new String[] { applyModel, currentSchema, tabName, bulkExecPrefix });
        if (recordInserts)
        {
          recordString(sb.toString() + debugMsg,
            "INSERTS_TAB", 4000);
        }
        log("Executing: \n" + sb + debugMsg, debug);
        ocs = conn.prepareCall(sb.toString());
        ocs.setString(1, applyModel);
        ocs.setString(2, currentSchema);
        ocs.setString(3, tabName);
        ocs.setString(4, bulkExecPrefix );
        if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_19c))
        {
          ocs.setString(5, getNetworkOwnerOrNull(ctx.clnNetworkOwner));
          ocs.setString(6, getNetworkNameOrNull(ctx.clnNetworkName));
        }
        
        ocs.execute();
        int updateCount = ocs.getUpdateCount();
        log("Number of rows affected: " + updateCount, debug);
      }

      // Drop transient staging tables, external table and auto-created directory
      sb.setLength(0);
      sb.append("DROP TABLE ").append(sanVSTabName);
      log("Executing: \n" + sb, debug);
      s = conn.createStatement();
      rowsAffected = s.executeUpdate(sb.toString());
      log("Number of rows affected: " + rowsAffected, debug);
      s.close();
      sb.setLength(0);
      sb.append("DROP TABLE ").append(sanCSTabName);
      log("Executing: \n" + sb, debug);
      s = conn.createStatement();
      rowsAffected = s.executeUpdate(sb.toString());
      log("Number of rows affected: " + rowsAffected, debug);
      s.close();
      // The external table is created only on the bulk loader path, hence the existence check. The
      // VS and CS tables are dropped unconditionally because every path either creates them or
      // finds them on resume.
      if (doesTableExist(extTabName))
      {
        sb.setLength(0);
        sb.append("DROP TABLE ").append(sanExtTabName);
        log("Executing: \n" + sb, debug);
        s = conn.createStatement();
        rowsAffected = s.executeUpdate(sb.toString());
        log("Number of rows affected: " + rowsAffected, debug);
        s.close();
      }
      // Only a directory created here is dropped; a directory named through loadDirName is left in
      // place.
      if (autoDirCreate)
      {
        sb.setLength(0);
        sb.append("DROP DIRECTORY ").append(sanDirectoryName);
        log("Executing: \n" + sb, debug);
        s = conn.createStatement();
        rowsAffected = s.executeUpdate(sb.toString());
        log("Number of rows affected: " + rowsAffected, debug);
      }
    }
    catch (SQLException e)
    {
      // With SILENT the error is only logged and the method returns normally. Drop steps after the
      // failing point have not run, so staging tables, the external table and an auto-created
      // directory can remain.
      log("Error in load: " + e.getClass().toString() + ": " + e.getMessage(), debug);
      if (!loadNode.getSilent())
        throw e;
    }
    catch (Exception e)
    {
      log("Error in load: " + e.getClass().toString() + ": " + e.getMessage(), debug);
      if (!loadNode.getSilent())
        throw new RDFException(e.getMessage(), e);
    }
    finally
    {
      try
      {
        if (s != null)
          s.close();
      }
      catch (SQLException ex)
      {
        log("Exception found closing statement:" + ex.getMessage(), debug);
      }
      try
      {
        if (ps != null)
          ps.close();
      }
      catch (SQLException ex)
      {
        log("Exception found closing prepared statement:" + ex.getMessage(), debug);
      }
      try
      {
        if (ocs != null)
          ocs.close();
      }
      catch (SQLException ex)
      {
        log("Exception found closing ocs:" + ex.getMessage(), debug);
      }
    }
  }

}
