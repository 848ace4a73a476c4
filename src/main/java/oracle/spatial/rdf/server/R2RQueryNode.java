/*
 * Holds the mapping details for one query variable: the owning table and its URI template, an
 * optional column with datatype, term type and language, the parent table and join template of a
 * reference mapping, and a constant value. All fields are public and mutable. The constructor
 * fills only the input fields. The logical-table, expression-type, output and pattern-type fields
 * keep their defaults, null or 0, until assigned directly. toString prints the input fields for
 * diagnostics.
 */
package oracle.spatial.rdf.server;

public class R2RQueryNode {
    public String svarName;
    public String ownerName;
    public String tableName;
    public String className;
    public String objTmplSqlExpr;
    public String columnName;
    public String colAliasName;
    public String tabInstUriTmpl;
    public String columnDatatype;
    public String colTermType;
    public String colLanguage;

    // Input Values When it is parent or reference obj maps
    public String pownerName;
    /**
     * These parent fields stay null unless the node describes a reference or parent mapping;
     * toString leaves them out when null.
     */
    public String ptableName;
    public String refJoinStrTemplate;
    public String pinstUriTemplate;
    public String pTabAlias;
    public String constValue;

    /**
     * Not set by the constructor; these stay null until assigned.
     */
    public String logicalTable;
    public String rLogicalTable;
    /**
     * The int expression-type fields default to 0 when never assigned.
     */
    public int sExprType;
    public String sTermType;
    public int oExprType;
    public int rExprType;
    public String rTermType;

    public int gExprType;

    // Output Values
    public String gQconstValue;
    /**
     * Output fields start null and are not printed by toString.
     */
    public String gQvarName;
    public String sQconstValue;
    public String pQvarName;
    public String gSqlExpr;

    /**
     * Boxed Integer, so an unassigned value stays null rather than 0.
     */
    public Integer matType;
    public Integer patType;

    /**
     * Twenty-four distinct codes in three groups of eight, grouped by the leading gN, gV or gC in
     * their names.
     */
    public static final int gN_sV_pC_oV = 138;
    public static final int gN_sV_pC_oC = 137;
    public static final int gN_sC_pC_oV = 74;
    public static final int gN_sC_pC_oC = 73;
    public static final int gN_sV_pV_oV = 146;
    public static final int gN_sV_pV_oC = 145;
    public static final int gN_sC_pV_oV = 82;
    public static final int gN_sC_pV_oC = 81;

    public static final int gV_sV_pC_oV = 2212;
    public static final int gV_sV_pC_oC = 2211;
    public static final int gV_sC_pC_oV = 2112;
    public static final int gV_sC_pC_oC = 2111;
    public static final int gV_sV_pV_oV = 2222;
    public static final int gV_sV_pV_oC = 2221;
    public static final int gV_sC_pV_oV = 2122;
    public static final int gV_sC_pV_oC = 2121;

    public static final int gC_sV_pC_oV = 1212;
    public static final int gC_sV_pC_oC = 1211;
    public static final int gC_sC_pC_oV = 1112;
    public static final int gC_sC_pC_oC = 1111;
    public static final int gC_sV_pV_oV = 1222;
    public static final int gC_sV_pV_oC = 1221;
    public static final int gC_sC_pV_oV = 1122;
    public static final int gC_sC_pV_oC = 1121;

    /**
     * Parameter order differs from field order: tableUri is the fourth argument and fills
     * tabInstUriTmpl, and the last two fill pTabAlias and constValue. No argument is checked, so
     * any may be null.
     */
    public R2RQueryNode(String svarName, String owner, String table,
            String tableUri, String className, String sqlExprTemplate, String column,
            String columnDtype, String termType, String language , String columnAlias,
            String pOwner, String pTable, String joinConds, String parentUriTemplate, String pcolAlias, String cval) {
        this.svarName = svarName;
        this.ownerName = owner;
        this.tableName = table;
        this.className = className;
        this.objTmplSqlExpr = sqlExprTemplate;
        this.columnName = column;
        this.tabInstUriTmpl = tableUri;

        this.columnDatatype = columnDtype;
        this.colTermType = termType;
        this.colLanguage = language;
        this.colAliasName = columnAlias;

        this.pownerName = pOwner;
        this.ptableName = pTable;
        this.refJoinStrTemplate = joinConds;
        this.pinstUriTemplate = parentUriTemplate;
        this.pTabAlias = pcolAlias;
        this.constValue = cval;
    }

    /**
     * The first four parts are always printed, so a null table URI shows as "Table URI null";
     * every later part appears only when its field is non-null. Example: svar s, owner o, table t,
     * URI u and column c give "Svar s, Owner o, Table t, Table URI u, Column c" and a newline.
     */
    public String toString() {
        String output = "";
        output += ("Svar " + svarName + ", Owner " + ownerName + ", Table " + tableName + ", Table URI " + tabInstUriTmpl);
        if (className != null) output += ", Class " + className;
        if (objTmplSqlExpr != null) output += ", Obj Template Expr: " + objTmplSqlExpr;
        if (columnName != null) output += ", Column " + columnName;
        if (columnDatatype != null) output += ", Column Datatype " + columnDatatype;
        if (colTermType != null) output += ", Column Termtype " + colTermType;
        if (colLanguage != null) output += ", Column Language " + colLanguage;
        if (colAliasName != null) output += ", Column Alias " + colAliasName;

        if (pownerName != null) output += ", Parent Table Owner Name " + pownerName;
        if (ptableName != null) output += ", Parent Table Name " + ptableName;
        if (refJoinStrTemplate != null) output += ", Join Condition " + refJoinStrTemplate;
        if (pinstUriTemplate != null) output += ", Parent Table URI " + pinstUriTemplate;
        if (pTabAlias != null) output += ", Parent Table Alias " + pTabAlias;

        if (constValue != null) output += ", Constant Value " + constValue;
        // The trailing newline puts each node on its own line when several outputs are
        // concatenated.
        output += "\n";
        return output;
    }
}
