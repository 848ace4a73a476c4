/*
 * Stand-in for the database vendor's oracle.sql.Datum (not available here): the common type of
 * the SQL values that the project's code reads out of collections (ARRAY.getOracleArray()).
 */
package oracle.sql;

public abstract class Datum {
}
