package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/** Implements the transformation of a parsed VALUES block into UNION SQL,
 *  converting from SPARQL 1.1 to SQL.
 */
public class ValuesSPARQLTreeNode extends AbstractSPARQLTreeNode implements SPARQLTreeNode {

    // List of variables mentioned in the VALUES clause.
    private List<String> vars;

    // Set of variables mentioned in the VALUES clause.
    private Set<String> varSet;

    // Unmodifiable view of the set containing the VALUES vars.
    private Set<String> varSetView;

    // Parsed values block. The outer dimension is the rows of the VALUES
    // clause and the inner dimension is the colums. The value in a cell
    // is either an ASTTripleAtom (for a RDF term parsed from the input)
    // or an UNDEF node if the clause does not define a value for that variable.
    private Node[][] valuesArray;

    // SQL equivalent to the query represented by this object.
    private String sqlTrans;

    //constructor.
    public ValuesSPARQLTreeNode(int type, SQLGenContext ctx, int scopeId, List<String> vars, 
                                Node[][] valuesArray) throws RDFException {
        super(type, ctx, scopeId);
        this.vars = vars;
        this.valuesArray = valuesArray;
        this.varSet = new HashSet<String>(vars);
        this.varSetView = Collections.unmodifiableSet(varSet);
        // The SQL and the required lex vars are built here, once; toSQL and getRequiredLexVars
        // only return them. Every row of valuesArray must have one cell per entry of vars.
        translateSQL();
    }

    //variables that ben bound to non-null values on each branch.
    @Override
    public Set<String> getDefiniteBoundVars() {
        // A var counts as definitely bound only when no row leaves it UNDEF. Example: vars (x, y)
        // with rows (1, UNDEF) and (2, 3) give {x}. With no rows, every var counts as bound.
        if (myDefBoundVars == null) {
            myDefBoundVars = new HashSet<String>();
            int numVals = vars.size();
            boolean[] definiteBound = new boolean[numVals];
            for (int i = 0; i < numVals; i++) {
                definiteBound[i] = true;
            }

            for (int i = 0; i < numVals; i++) { 
                // Search through the list of values to check if one is UNDEF.
                for (int j = 0; j < valuesArray.length; j++) {
                    // valuesArray is indexed row first, so this walks column i down all rows.
                    SimpleNode currNode = (SimpleNode)valuesArray[j][i];
                    if (currNode.id == 91) {
                        definiteBound[i] = false;
                        break;
                    }
                }
            }

            for (int i = 0; i < numVals; i++) {
                if (definiteBound[i]) {
                    myDefBoundVars.add(vars.get(i));
                }
            }

            myDefBoundVars = Collections.unmodifiableSet(myDefBoundVars);
        }

        return myDefBoundVars;
    }

    //variables that ben bound to non-null values after query executions.
    @Override
    public Set<String> getDefiniteBoundAndPushedVars() {
        // No pushed vars are added here, so this is just the definitely bound set.
        return getDefiniteBoundVars();
    }

    //variables which are flagged as LOBs.
    @Override
    public Set<String> getLobVars() {
        return Collections.emptySet();
    }

    //flattened value subtree.
    @Override
    public Set<String> getVcVars() {
        return varSetView;
    }

    //ben used to eliminate optimized-out nodes.
    //always false so it is ready when it gets tested.
    @Override
    public boolean isEmpty() {
        return false;
    }

    //a VALUES node never contains an empty ggp.
    @Override
    public boolean containsEmptyBGP() {
        return false;
    }

    //nothing to project; the SQL is built at construction.
    @Override
    public void setProjections() throws RDFException {
        return;
    }

    @Override
    public Set<String> getAllLexVars() {
        // The only lexical vars here are the ones translateSQL marked as required.
        return getRequiredLexVars();
    }

    @Override
    public Set<String> getRequiredLexVars() {
        return myRequiredLexVars;
    }

    //All the variables in the branch above.
    //all these will be represented in the sql query.
    //(cumulative with respect to the branch.)
    @Override
    public Set<String> getCumulativeVars() {
        return varSetView;
    }

    //includes direct children as well as choice references.
    //(cumulative with respect to the branch.)
    @Override
    public Set<String> getCumulativeAndPushedVars() {
        return getCumulativeVars();
    }

    //variables projected.
    @Override
    public Set<String> getProjectVars() {
        return varSetView;
    }

    @Override
    public Set<String> getPushCandidates() {
        // Vars are offered for pushing only when the context's useExactForExpr is set.
        if (!ctx.useExactForExpr) {
            return Collections.emptySet();
        }

        return varSetView;
    }

    @Override
    public void resetVarLists() {
        // myRequiredLexVars is left untouched. It is set only by translateSQL at construction, and
        // clearing it would make getRequiredLexVars return null.
        myCumulativeVars = null;
        myCumulativeAndPushedVars = null;
        myAllLexVars = null;
        myDefBoundVars = null;
        myDefBoundAndPushedVars = null;
        myPushCandidates = null;
        myCumulativeHintVars = null;
        myProjectVars = null;
        myCumulativeBindVars = null;
        for (int i=0; i < getNumChildren(); i++) {
            SPARQLTreeNode child = getChild(i);
            child.resetVarLists();
        }
    } 

    @Override
    public int setGlobalSelectivity(int threshold) {
        // Always 1 whatever the threshold, so a VALUES branch never drives a union's selectivity
        // to 0.
        nodeSelectivity = 1;
        return 1;
    }
    
    //returns the SQL built at construction.
    @Override
    public String toSQL() throws RDFException {
        return this.sqlTrans;
    }

    private void translateSQL() throws RDFException {
        myRequiredLexVars = new HashSet<String>();
        StringBuffer sqlBuf = new StringBuffer("");
        // One-element array used as an out parameter. It is reset before each cell so that a flag
        // set by an earlier cell does not carry over.
        boolean[] lexVcVars = new boolean[1];
        lexVcVars[0] = false;
        // Each row becomes one SELECT from SYS.DUAL, and the rows are joined by UNION ALL.
        // Example: vars (x, y) and row (<a>, UNDEF) give nine x columns and nine NULL y columns.
        // No rows give an empty string.
        for (int i = 0; i < valuesArray.length; i++) {
            if(i > 0) {
                sqlBuf.append("UNION ALL\n");
            }
            Node[] row = valuesArray[i];
            sqlBuf.append("SELECT\n");
            for (int j = 0; j < row.length; j++) {
                if(j > 0) {
                    sqlBuf.append(",\n");
                }
                lexVcVars[0] = false;
                sqlBuf.append(buildProjectForNode(vars.get(j), row[j], lexVcVars));

                // A var needs lexical columns if any row holds a constant for it that has no known
                // id.
                if(lexVcVars[0]) {
                    myRequiredLexVars.add(vars.get(j));
                }
            }
            sqlBuf.append("\nFROM SYS.DUAL\n");
        }
        myRequiredLexVars = Collections.unmodifiableSet(myRequiredLexVars);
        this.sqlTrans = sqlBuf.toString();
    }

    private String buildProjectForNode(String var, Node tan, boolean[] lexVcVars) throws RDFException {
        SimpleNode sn = (SimpleNode)tan;
        switch(sn.id) {
            // triple atom
            case 73:
                return buildProjectForConst(var, (ASTTripleAtom)tan, lexVcVars);
            // UNDEF
            case 91:
                lexVcVars[0] = false;
                return buildProjectForNull(var);
            default:
                throw new RDFException("Illegal value in VALUES clause");
        }
    }

    //project columns from table.
    private String buildProjectForConst(String fieldName,
                                         ASTTripleAtom tan,
                                         boolean[] lexVcVars)
        throws RDFException {
        StringBuffer sb = new StringBuffer("");
        try {
            // name is the constant's lexical form from buildTermForConst, quoted for SQL. It feeds
            // the prefix, suffix and term columns.
            String name = QueryUtils.enquoteLiteral(buildTermForConst(tan));
            String wrappedURI = QueryUtils.enquoteLiteral(tan.name);
            String term_id = "";
            String name_prefix = "";
            String type = "";
            String lit_type = "";
            String lang = "";
            String term_col = "";
            String prefix = "";
            String suffix = "";
            // URI term
            if (tan.type == 1) {
                // URIs are looked up by their text and literals by the atom itself. With no id,
                // the row carries a NULL id and the var is flagged in lexVcVars.
                term_id = this.ctx.URImap.get(tan.name);
                lexVcVars[0] = false;
                if (term_id == null) {
                    term_id = "TO_NUMBER(NULL)";
                    lexVcVars[0] = true;
                }
                name_prefix = wrappedURI;  
                type = "'URI'";
                prefix = "SDO_RDF.VNPFX(" + name + ")";
                suffix = "SDO_RDF.VNSFX(" + name + ")";
                lit_type = "TO_CHAR(NULL)";
                lang = "TO_CHAR(NULL)";
                term_col = name;
            } else {
                term_id = this.ctx.litMap.get(tan);
                lexVcVars[0] = false;
                if (term_id == null) {
                    term_id = "TO_NUMBER(NULL)";
                    lexVcVars[0] = true;
                }
                name_prefix = wrappedURI;   
                type = "'LIT'";
                // Literals keep the whole quoted name as prefix and a NULL suffix. The VNPFX/VNSFX
                // split is applied to URIs only.
                prefix = name_prefix;
                suffix = "TO_CHAR(NULL)";
                lit_type = (tan.litType != null ? QueryUtils.enquoteLiteral(tan.litType) : "TO_CHAR(NULL)");
                lang = (tan.litLang != null ? QueryUtils.enquoteLiteral(tan.litLang) : "TO_CHAR(NULL)");
                term_col = name;
            }
            /* production order projection list */
            sb.append(term_id);
            // Nine columns per var, in a fixed order. buildProjectForNull must give the same names
            // in the same order, since UNION ALL matches the rows built from different VALUES rows
            // by position.
            sb.append(" ");
            sb.append(fieldName);
            sb.append("$RDFVID");

            sb.append(", ");
            sb.append(name_prefix);
            sb.append(" ");
            sb.append(fieldName);

            sb.append(", ");
            sb.append(type);
            sb.append(" ");
            sb.append(fieldName);
            sb.append("$RDFVTYP");

            sb.append(", ");
            sb.append(prefix);
            sb.append(" ");
            sb.append(fieldName);
            sb.append("$_PREFIX");

            sb.append(", ");
            sb.append(suffix);
            sb.append(" ");
            sb.append(fieldName);
            sb.append("$_SUFFIX");

            sb.append(", ");
            sb.append(lit_type);
            sb.append(" ");
            sb.append(fieldName);
            sb.append("$RDFLTYP");

            sb.append(", ");
            sb.append(lang);
            sb.append(" ");
            sb.append(fieldName);
            sb.append("$RDFLANG");

            sb.append(", ");
            sb.append("TO_CLOB(NULL)");
            sb.append(" ");
            sb.append(fieldName);
            sb.append("$RDFCLOB");

            sb.append(", ");
            sb.append(term_col);
            sb.append(" ");
            sb.append(fieldName);
            sb.append("$RDFTERM");

        } catch (SQLException e) {
            throw new RDFException(e.getMessage(), e);
        }
        return sb.toString();
    }

    private String buildProjectForNull(String fieldName) {
        StringBuilder sb = new StringBuilder();

        // Typed NULLs, with a number for the id and a CLOB for $RDFCLOB, give each column the type
        // it has in a row with a constant. This lets UNION ALL combine a row holding UNDEF with
        // one holding a value.
        sb.append("TO_NUMBER(NULL)");
        sb.append(" ");
        sb.append(fieldName);
        sb.append("$RDFVID");

        sb.append(", ");
        sb.append("TO_CHAR(NULL)");
        sb.append(" ");
        sb.append(fieldName);

        sb.append(", ");
        sb.append("TO_CHAR(NULL)");
        sb.append(" ");
        sb.append(fieldName);
        sb.append("$RDFVTYP");

        sb.append(", ");
        sb.append("TO_CHAR(NULL)");
        sb.append(" ");
        sb.append(fieldName);
        sb.append("$_PREFIX");

        sb.append(", ");
        sb.append("TO_CHAR(NULL)");
        sb.append(" ");
        sb.append(fieldName);
        sb.append("$_SUFFIX");

        sb.append(", ");
        sb.append("TO_CHAR(NULL)");
        sb.append(" ");
        sb.append(fieldName);
        sb.append("$RDFLTYP");

        sb.append(", ");
        sb.append("TO_CHAR(NULL)");
        sb.append(" ");
        sb.append(fieldName);
        sb.append("$RDFLANG");

        sb.append(", ");
        sb.append("TO_CLOB(NULL)");
        sb.append(" ");
        sb.append(fieldName);
        sb.append("$RDFCLOB");

        sb.append(", ");
        sb.append("TO_CHAR(NULL)");
        sb.append(" ");
        sb.append(fieldName);
        sb.append("$RDFTERM");

        return sb.toString();
    }
 
    //builds the lexical term for a constant.
    private String buildTermForConst(ASTTripleAtom tan) throws RDFException {
        StringBuffer sb = new StringBuffer();
        // Example: plain literal abc gives "abc", a typed literal gives "5"^^<T>, and a
        // language-tagged literal gives "hi"@en. The type and tag come from litType and litLang on
        // the atom.
        switch (tan.type) {
            // URI
            case 1:
                sb.append("<");
                sb.append(tan.name);
                sb.append(">");
                break;
            // plain literal
            case 3:
                sb.append("\"");
                sb.append(tan.name);
                sb.append("\"");
                break;
            // typed literals
            case 2:
            case 5:
                sb.append("\"");
                sb.append(tan.name);
                sb.append("\"^^<");
                sb.append(tan.litType);
                sb.append(">");
                break;
            // language-tagged literal
            case 4:
                sb.append("\"");
                sb.append(tan.name);
                sb.append("\"@");
                sb.append(tan.litLang);
                break;
            default:
                throw new RDFException("Illegal value in VALUES clause");
        }
        return sb.toString();
    }
}
