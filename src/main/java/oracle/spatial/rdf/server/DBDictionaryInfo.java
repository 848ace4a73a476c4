/*
 * Holds one database column's dictionary details: owner, table, column name and datatype, a join
 * condition template, and the column's term type and language, all set by the constructor as
 * public fields.
 */
package oracle.spatial.rdf.server;

public class DBDictionaryInfo {
  public String ownerName;
  public String tableName;
  public String columnName;
  public String columnDatatype;
  public String refJoinStringTemplate;
  public String columnTermType;
  public String columnLanguage;

  public DBDictionaryInfo(String owner, String table, String colName,
                          String dt, String refJoinString,
                          String columnTermType, String columnLanguage) {
    this.ownerName = owner;
    this.tableName = table;
    this.columnName = colName;
    this.columnDatatype = dt;
    this.refJoinStringTemplate = refJoinString;
    this.columnTermType = columnTermType;
    this.columnLanguage = columnLanguage;
  }

  /**
   * Labels every field on one line; null fields print as null.
   */
  public String toString() {
    return "Owner " + ownerName + ", Table " + tableName +
           ", Column " + columnName +
           ", Column Datatype " + columnDatatype +
           ", Join Condition " + refJoinStringTemplate +
           ", Column Termtype " + columnTermType +
           ", Column Language " + columnLanguage;
  }
}
