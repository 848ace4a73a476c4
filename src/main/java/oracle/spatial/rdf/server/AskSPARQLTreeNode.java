/*
 * Builds the SQL for a SPARQL ASK query that returns a single row. With one child, the child's SQL
 * is limited to one row and wrapped in EXISTS inside a CASE over DUAL, giving 'true' or 'false' in
 * the column ASK. With no children the answer is always 'true'. buildFinalSelect projects ASK as
 * an xsd:boolean literal across the alias columns from the base class. rdfTermsOnly or
 * plusRDFTerms add an RDF-term column, and rdfTermsFrom then wraps the DUAL row in an extra
 * derived table. More than one child is rejected in both setProjections and toSQL.
 */
package oracle.spatial.rdf.server;

import java.sql.SQLException;

import oracle.spatial.rdf.server.parser.sparql.SparqlSelectDescriptor;

/**
 * This class to handle the ASK queries
 */
public class AskSPARQLTreeNode 
       extends AbstractSPARQLTreeNode
       implements SPARQLTreeNode {
  /**
   * Column name for the boolean answer and the prefix for each of its alias columns.
   */
  private static final String ASK_VAR = "ASK";
  private SparqlSelectDescriptor selDesc;
  /**
   * rdfTermsOnly replaces the value columns with a single NULL ask$RDFVID column; plusRDFTerms
   * keeps them; either flag adds the RDF-term column.
   */
  private boolean rdfTermsOnly = false;
  private boolean plusRDFTerms = false;

  public
  AskSPARQLTreeNode(int queryNum,
                    SQLGenContext context, 
                    int level, 
                    boolean rdfTermsOnly, 
                    boolean plusRDFTerms,
                    SparqlSelectDescriptor selDesc) {
    super(queryNum, context, level);  
    this.selDesc = selDesc;
    this.rdfTermsOnly = rdfTermsOnly;
    this.plusRDFTerms = plusRDFTerms;
  }
  
  @Override
  public boolean containsEmptyBGP() {
      for (int i = 0; i < getNumChildren(); i++) {
          if (getChild(i).containsEmptyBGP()) {
              return true;
          }
      }
      // With no children there is no empty BGP to report.
      return false;
  }

  @Override
  public void setProjections() throws RDFException {
    // With zero children there is nothing to project, so no error is raised.
    if (this.getNumChildren() == 1) {
      this.getChild(0).setProjections();
    
    } else if (this.getNumChildren() > 1) {
      throw new RDFException("Invalid number of children under AskSPARQLTreeNode");
    }
  }

  @Override
  public String toSQL() throws RDFException {
    StringBuffer sb = new StringBuffer("");
    String rdfTermsFrom = "";
    // When terms are requested this becomes "R)V0": the DUAL subquery is aliased R and closes the
    // derived table opened by rdfTermsFrom, which is then aliased V0. The outer SELECT's V0
    // references therefore resolve in both layouts.
    String askSource = "V0";

    if (plusRDFTerms || rdfTermsOnly) {
      rdfTermsFrom = 
        "FROM (SELECT R." +  ASK_VAR + " AS " + ASK_VAR + 
                   ", NULL AS " + ASK_VAR + vid_alias + ", R." 
                    + ASK_VAR + " AS " + ASK_VAR + prefix_alias + 
                   ", NULL AS "+ ASK_VAR + suffix_alias +  
                   ", 'LIT' AS " + ASK_VAR + vtype_alias + 
                   ", TO_CLOB(NULL) AS " + ASK_VAR + longLit_alias + 
                   ", '" + "http://www.w3.org/2001/XMLSchema#boolean" + "' AS " + 
                     ASK_VAR + litType_alias + 
                   ", NULL AS " + ASK_VAR + langType_alias + "\n";
      askSource = "R)V0";
    }

    if (this.getNumChildren() == 1) {
      SPARQLTreeNode pNode = this.getChild(0);

      // EXISTS needs only one row, and the limit must be set before toSQL so that the child's SQL
      // includes it.
      pNode.setLimit(1);

      String tempStrRep = pNode.toSQL();

      sb.append(buildWithForBind());
      sb.append("SELECT").append(getTopLevelHint()).append(" ");
      try {
        sb.append(buildFinalSelect()).append("\n");
      } catch (SQLException sqle) {
        throw new RDFException(sqle.getMessage(), sqle);
      }

      sb.append(rdfTermsFrom);
      // Result layout: SELECT … [rdfTermsFrom] FROM (SELECT CASE WHEN EXISTS (child SQL) THEN
      // 'true' ELSE 'false' END "ASK" FROM DUAL) followed by askSource.
      sb.append("FROM (SELECT (CASE WHEN (EXISTS ");

      // Don't put the RDF terms here...
      sb.append("(").append(tempStrRep).append(" ").append(")\n");
      sb.append(") THEN 'true' ELSE 'false' END) \"" + ASK_VAR + "\" FROM DUAL)").append(askSource);
      sb.append(" WHERE (1=1)");


    } else if (this.getNumChildren() == 0) {
      sb.append("SELECT").append(getTopLevelHint()).append(" ");
      try {
        sb.append(buildFinalSelect()).append("\n");
      } catch (SQLException sqle) {
        throw new RDFException(sqle.getMessage(), sqle);
      }

      sb.append(rdfTermsFrom);
      // There is no ELSE branch because 1=1 always holds, so the answer is 'true'.
      sb.append("FROM (SELECT (CASE WHEN (1=1) THEN 'true' END) \"" + ASK_VAR + "\" FROM DUAL)");
      sb.append(askSource).append(" WHERE (1=1)");


    } else {
      throw new RDFException("Syntax Tree Error: ASTSelectQuery with more than one child");

    }

    return sb.toString();
  }

  private String buildFinalSelect() throws SQLException {
    StringBuffer sb = new StringBuffer("");

    if (!rdfTermsOnly) {
      sb.append("V0." + ASK_VAR + " AS " + ASK_VAR + ", NULL AS " + ASK_VAR + vid_alias + ", V0." 
                    + ASK_VAR + " AS " + ASK_VAR + prefix_alias + ", NULL AS " + ASK_VAR 
                    + suffix_alias + ", " + 
                    "'LIT' AS " + ASK_VAR + vtype_alias + ", " +
                    "TO_CLOB(NULL) AS " + ASK_VAR + longLit_alias + ", " +
                    "'" + "http://www.w3.org/2001/XMLSchema#boolean" + "' AS " + ASK_VAR + litType_alias + ", " + 
                    "NULL AS " + ASK_VAR + langType_alias);
    } else {
      // In terms-only mode a placeholder column stands in for all the value columns.
      sb.append("NULL AS ask$RDFVID");
    }

    if (plusRDFTerms || rdfTermsOnly) {
      boolean addChildCons = true;
      // When ctx.vcTerms is set, addChildCons is passed as false to composeRDFTForVar.
      if (ctx.vcTerms) {
        addChildCons = false;
      }

      sb.append(",\n");
      sb.append(composeRDFTForVar("V0", ASK_VAR, null, addChildCons, false, false, true));
      sb.append(" AS " + ASK_VAR + term_alias);
    }

    // The result is always one row, so its row number is the constant 1.
    String rownum = "1";
    sb.append(",\n");
    sb.append(rownum).append(" AS SEM$ROWNUM");

    return sb.toString();
  }

}
