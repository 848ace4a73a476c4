/*
 * Collects literal atoms from a parsed query and maps each one to two database ids: an id in set
 * and an exact id in setExact. Callers add atoms with put, which leaves the id null. They then
 * call resolve to fill in ids through MDSYS.RDF_APIS.LOOKUP_LITERAL, and may call createUnresolved
 * to create the literals that still have no exact id. After that, get and getExact return the ids
 * as decimal strings, or null when no id was found.
 */
package oracle.spatial.rdf.server;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.sql.CLOB;

public class LiteralSet
  implements Cloneable
{
  /**
   * Keys are the atoms passed to put or create; the value is the id as a string, or null until a
   * lookup returns an id above zero.
   */
  private HashMap set = new HashMap();

  /**
   * Holds only atoms that received an exact id, so an atom can be in set without being here.
   */
  private HashMap setExact = new HashMap();

  public LiteralSet()
  {
  }

  public void clear()
  {
    this.set.clear();
    this.setExact.clear();
  }

  public void put(ASTTripleAtom a)
  {
    // For atoms of type 2 the datatype comes from the literal text: "1.5e3" holds an E in either
    // case and becomes double, "3.14" becomes decimal, and "42" becomes integer; the atom itself
    // is changed.
    if (a.type == 2) {
      if (a.name.toUpperCase().contains("E"))
        a.litType = "http://www.w3.org/2001/XMLSchema#double";
      else if (a.name.contains("."))
        a.litType = "http://www.w3.org/2001/XMLSchema#decimal";
      else
        a.litType = "http://www.w3.org/2001/XMLSchema#integer";
    }
    // A null value marks the literal as unresolved, so putting the same atom again resets its id
    // in set to null.
    this.set.put(a, null);
  }

  public boolean containsLit(ASTTripleAtom a)
  {
    // True also for a literal that was added but never resolved, so a true result does not mean an
    // id exists.
    return this.set.containsKey(a);
  }

  public boolean containsExactLit(ASTTripleAtom a)
  {
    return this.setExact.containsKey(a);
  }

  public String get(ASTTripleAtom a)
  {
    return ((String)this.set.get(a));
  }

  public String getExact(ASTTripleAtom a)
  {
    return ((String)this.setExact.get(a));
  }

  public void resolve(Connection conn, int threshold) throws SQLException
  {
    resolve(conn, "\"MDSYS\".RDF_VALUE$", threshold);
  }

  public void resolve(Connection conn, String rdfValueTableName, int threshold)
    throws SQLException
  {
    // Reads the database version from the connection so the four-argument overload can choose the
    // call shape.
    resolve(conn, rdfValueTableName, 
      QueryUtils.getDatabaseVersion(conn), threshold);
  }

  public void resolve(Connection conn, String rdfValueTableName, OracleDatabaseVersion version, int threshold) throws SQLException
  {
    // With no literals there is nothing to look up, so no statement is prepared.
    if (this.set.size() == 0) {
      return;
    }
    String sqlPlsql = "";
    // The long-literal call takes seven parameters on 19c-compatible databases when threshold is
    // 32767, six in other 19c-compatible cases and five before that, matching the indexes bound in
    // the CLOB branch below.
    if (version.isCompatible(OracleDatabaseVersion.V_19c)) {
      if (threshold == 32767)
        sqlPlsql = "{ call MDSYS.RDF_APIS.LOOKUP_LITERAL(?, ?, ?, ?, ?, ?, ?) }";
      else {
        sqlPlsql = "{ call MDSYS.RDF_APIS.LOOKUP_LITERAL(?, ?, ?, ?, ?, ?) }";
      }
    }
    else {
      sqlPlsql = "{ call MDSYS.RDF_APIS.LOOKUP_LITERAL(?, ?, ?, ?, ?) }";
    }

    CallableStatement stmt = null;
    CallableStatement stmtPlsql = null;
    Clob clob = null;
    try
    {
      stmt = conn.prepareCall(
        "{ call MDSYS.RDF_APIS.LOOKUP_LITERAL(?, ?, ?, ?, ?, ?) }");
      stmtPlsql = conn.prepareCall(sqlPlsql);
      Iterator iter = this.set.keySet().iterator();
      while (iter.hasNext()) {
        ASTTripleAtom a = (ASTTripleAtom)iter.next();
        // Literals whose computed length fits within threshold are passed as a plain string, and
        // longer ones go through stmtPlsql as a CLOB.
        if (QueryUtils.computeConstTermLen(a.name, a.litLang, 
          a.litType) <= threshold)
        {
          stmt.setString(1, rdfValueTableName);
          stmt.setString(2, a.name);
          stmt.setString(3, a.literalHasType() ? a.litType : null);
          stmt.setString(4, a.literalHasLang() ? a.litLang : null);
          stmt.registerOutParameter(5, 2, 0);
          stmt.registerOutParameter(6, 2, 0);
          stmt.execute();
          long id = stmt.getLong(5);
          // The exact id is stored only when the first id is above zero; a zero id leaves both
          // maps unchanged, so the atom stays unresolved.
          if (id > 0L) {
            this.set.put(a, Long.toString(id));
            id = stmt.getLong(6);
            if (id > 0L)
              this.setExact.put(a, Long.toString(id));
          }
        }
        else {
          // param tracks the next bind position. On 19c with threshold 32767 the table is at 1,
          // the CLOB at 2, type at 3, lang at 4, outputs at 5 and 6 and threshold at 7, so
          // getLong(param - 1) reads 5. Before 19c the table is not bound and the outputs fall at
          // 4 and 5.
          int param = 1;
          if (version.isCompatible(OracleDatabaseVersion.V_19c)) {
            stmtPlsql.setString(param++, rdfValueTableName);
          }
          // release the temporary CLOB of the previous long literal
          if (clob != null)
            clob.free();
          clob = CLOB.createTemporary(conn, false, 10);
          clob.setString(1L, a.name);
          stmtPlsql.setClob(param++, clob);
          stmtPlsql.setString(param++, a.literalHasType() ? a.litType : 
            null);
          stmtPlsql.setString(param++, a.literalHasLang() ? a.litLang : 
            null);
          stmtPlsql.registerOutParameter(param++, 2, 0);

          stmtPlsql.registerOutParameter(param, 2, 0);
          if (threshold == 32767 && version.isCompatible(OracleDatabaseVersion.V_19c)) {
            stmtPlsql.setInt(param + 1, threshold);
          }

          stmtPlsql.execute();
          long id = stmtPlsql.getLong(param - 1);
          if (id > 0L) {
            this.set.put(a, Long.toString(id));
            id = stmtPlsql.getLong(param);
            if (id > 0L)
              this.setExact.put(a, Long.toString(id));
          }
        }
      }
    }
    finally
    {
      // The finally block also frees the CLOB of the last long literal, even when a call throws.
      if (stmt != null) {
        stmt.close();
      }
      if (stmtPlsql != null)
        stmtPlsql.close();
      if (clob != null)
        clob.free();
    }
  }

  public void create(Connection conn, ASTTripleAtom a) throws SQLException
  {
    // Unlike resolve, this call gets no table name, and both output ids are stored without a check
    // for zero.
    String sql = "{ call mdsys.sdo_rdf.lookup_create_literal(?, ?, ?, ?, ?, ?) }";
    CallableStatement stmt = null;
    try {
      stmt = conn.prepareCall(sql);
      stmt.setString(1, a.name);
      stmt.setString(2, a.literalHasType() ? a.litType : null);
      stmt.setString(3, a.literalHasLang() ? a.litLang : null);
      stmt.registerOutParameter(4, 2, 0);
      stmt.registerOutParameter(5, 2, 0);
      stmt.registerOutParameter(6, 2, 0);
      stmt.execute();
      long id = stmt.getLong(4);
      long id2 = stmt.getLong(5);
      this.set.put(a, Long.toString(id));
      this.setExact.put(a, Long.toString(id2));
    }
    finally {
      if (stmt != null)
        stmt.close();
    }
  }

  public void createUnresolved(Connection conn) throws SQLException
  {
    // Only atoms without an exact id are created. create puts a value for a key already in set,
    // which replaces the value without a structural change, so this iteration over the key set is
    // not disturbed.
    Iterator iter = this.set.keySet().iterator();
    while (iter.hasNext()) {
      ASTTripleAtom a = (ASTTripleAtom)iter.next();
      if (this.setExact.get(a) != null)
        continue;
      create(conn, a);
    }
  }

  @Override
  public String toString()
  {
    // Builds one line per literal in the form atom -> id (exact: id2), showing null for ids not
    // yet found.
    String str = "";
    Iterator iter = this.set.keySet().iterator();
    while (iter.hasNext()) {
      ASTTripleAtom a = (ASTTripleAtom)iter.next();
      String id = (String)this.set.get(a);
      String id2 = (String)this.setExact.get(a);
      str = str + a.toString() + " -> " + id + " (exact: " + id2 + ")\n";
    }
    return str;
  }

  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    // The copy gets its own maps, but keys and id strings are shared, so a change to an atom, such
    // as put setting litType, is seen by both copies.
    LiteralSet cloned = new LiteralSet();
    cloned.set.putAll(this.set);
    cloned.setExact.putAll(this.setExact);
    return cloned;
  }
}
