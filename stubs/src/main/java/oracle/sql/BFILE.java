/*
 * Stand-in for the database vendor's oracle.sql.BFILE (not available here): the type of a file
 * on the database server that a result set hands out (OracleResultSet.getBFILE). The stand-in
 * database has no such files, so it hands none out.
 */
package oracle.sql;

import oracle.jdbc.OracleBfile;

public abstract class BFILE extends Datum implements OracleBfile {
}
