package oracle.spatial.rdf.server;

/**
 * Represents an alias to a relational table name
 */
public class RelTableAlias
{
  /**
   * A plain holder; none of its fields are checked for null.
   */
  public String ownerName;
  public String tableName;
  public String aliasName;
  
  public RelTableAlias (String ownerName, String tableName, String aliasName)
  {
    this.ownerName = ownerName;
    this.tableName = tableName;
    this.aliasName = aliasName;
  }
}
