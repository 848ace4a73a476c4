/*
 * Turns a SPARQL SERVICE graph pattern into SQL that selects from the sparql_service table
 * function. The node is a leaf: projection, lexical-variable propagation and BGP push-down do
 * nothing, and every variable getter returns the cumulative and pushed variables. toSQL builds the
 * call's arguments in this order: PREFIX lines pulled from the node's comment together with the
 * pattern as a query, the endpoint, the variable list, an outer-join cursor or two nulls, and an
 * option string built from the shared SQLGenContext settings.
 */
package oracle.spatial.rdf.server;

import java.util.HashSet;
import java.util.Set;

/**
 * A SPARQL Tree Node which holds SERVICE graph patterns.
 */
public class ServiceSPARQLTreeNode extends AbstractSPARQLTreeNode implements
    SPARQLTreeNode {

  private boolean silent;
  private String endpoint;
  private String graphPattern;
  private String comment;

  /**
   * These are values for ctx.httpMethod; toSQL writes an HTTP_METHOD option for every value except
   * VIA_GET.
   */
  public static final int VIA_GET = 1;
  public static final int VIA_POST_PAR = 2;
  public static final int VIA_POST_DIR = 3;
  
  /**
   * toSQL scans the comment for prefix declarations, so the comment must be non-null by the time
   * toSQL runs.
   */
  public ServiceSPARQLTreeNode(int id, SQLGenContext ctx, int serviceNodeKind, String serviceEndpoint,
      String gp, boolean sMode,String serviceNodeComment) {
    super(id,ctx, serviceNodeKind);
    endpoint=serviceEndpoint;
    graphPattern=gp;
    silent=sMode;
    comment=serviceNodeComment;
  }

  @Override
  public void setProjections() throws RDFException {
    // ServiceSPARQLTreeNode is a leaf node.
  }

  @Override
  public String toSQL() throws RDFException {
     // Passes a null set of optional variables and a null table name; the outer-join cursor is
     // emitted only if common variables are found for them.
     return this.toSQL(null,null);
  }

  /**
   * Builds the sparql_service table function call for the SERVICE graph pattern.
   * @param optionalVars
   * @param unpivotTableName
   * @return
   * @throws RDFException
   */
  public String toSQL(Set<String> optionalVars, String unpivotTableName) throws RDFException {
    StringBuffer ret = new StringBuffer("");
    ret.append("select * from table (sparql_service('");
    ret.append(getJenaPrefixes());
    ret.append("\nselect * where ");
    // The pattern and the endpoint sit inside SQL string literals, so their single quotes are
    // escaped.
    ret.append(QueryUtils.escapeSingleQuotes(graphPattern));
    ret.append(" ','");
    ret.append(QueryUtils.escapeSingleQuotes(endpoint));
    ret.append("','");
    Set<String> functionalDependentVars = this.getCumulativeAndPushedVars();
    int iVar=0;
    // Joins the variables with single spaces, in set iteration order: {A, B, C} gives A B C.
    for (String var:functionalDependentVars){
      ret.append(var);
      if (iVar<functionalDependentVars.size()-1)
        ret.append(" ");
      iVar++;
    }
    // for outer join we need to generate cursor
    Set<String> cv=null;
    try{
      cv = QueryUtils.getCommonVars(optionalVars, functionalDependentVars);
    }catch(NullPointerException NPE){
      cv = new HashSet<String>();
    }
    if (cv.size()>0){
      ret.append("',cursor(");
      ret.append(QueryUtils.buildUnpivot(cv, unpivotTableName,false));
      ret.append("),'");
      iVar=0;
      for (String var:cv){
        iVar++;
        if (iVar>1)
          ret.append(" ");
        ret.append(var);
      }
      ret.append("'");
    } else
      ret.append("',null,null");
    // The option string opens with a space and each option ends with one, so it is ' SILENT=T '
    // when only the silent flag applies.
    ret.append(",' ");
    // options passed to sparql_service
    if(!"".equals(ctx.serviceProxy)) {
      ret.append("SERVICE_PROXY=");
      ret.append(QueryUtils.escapeSingleQuotes(ctx.serviceProxy));
      ret.append(" ");
    }  
    if(!"".equals(ctx.serviceURLCharset)) {
      ret.append("SERVICE_URL_CHARSET=");
      ret.append(QueryUtils.escapeSingleQuotes(ctx.serviceURLCharset));
      ret.append(" ");
    }  
    if(silent) {
      ret.append("SILENT=T ");
    }
    if(!ctx.escapeService) {
      ret.append("SERVICE_ESCAPE=F ");
    }      
    if (ctx.httpMethod!=ServiceSPARQLTreeNode.VIA_GET){
      ret.append("HTTP_METHOD=");
      ret.append(ctx.httpMethod);
      ret.append(" ");
    }      
    if (ctx.useXMLParser){
      ret.append("USE_XMLPARSER=T ");
    }      
    if (ctx.nullServiceCLOB){
      ret.append("SERVICE_CLOB=F ");
    }      
    // Skipped when the value is the string 0; otherwise the value is parsed as an int, so a
    // non-numeric setting throws NumberFormatException.
    if (!"0".equals(ctx.serviceNRows)){
      ret.append("SERVICE_NROWS=");
      ret.append(Integer.parseInt(ctx.serviceNRows));
      ret.append(" ");
    }      
    if (ctx.networkStorageForm.equals("UNESC")){
      ret.append("STORAGE_FORM=UNESC");
      ret.append(" ");
    }      
    // Only a maximum string size of exactly 32767 adds the MAX_STRING_SIZE=EXTENDED option.
    if (ctx.networkMaxStringSize==32767){
      ret.append("MAX_STRING_SIZE=EXTENDED ");
    }      
    ret.append("'))");
    return ret.toString();
  }

  /**
   * Collects PREFIX lines for comment declarations of the form ORACLE_SEM_XX_NS=<iri> whose XX_NS
   * is one of the six listed. Tracing ORACLE_SEM_FS_NS=<a>: nStart is 11, nEnd is 13 and then 16,
   * prefix is FS_NS, '=' is at 16 and '<' at 17, and gttIdx is 20, giving PREFIX
   * ORACLE_SEM_FS_NS:<a>. Each pass moves start forward, so the loop ends.
   */
  private String getJenaPrefixes() {
    
    StringBuffer ret = new StringBuffer("");
    String prefix = "";
    HashSet<String> prefixes = new HashSet<String>();
    prefixes.add("HT_NS");
    prefixes.add("FS_NS");
    prefixes.add("UEAP_NS");
    prefixes.add("UEPJ_NS");
    prefixes.add("UEBV_NS");
    prefixes.add("AP_NS");
    boolean more = true;
    int start = 0;
    int nStart;
    int nEnd;
    int eqIdx;
    int lttIdx;
    int gttIdx;
    int subEnd=0;
    while (more) {
      nStart = comment.indexOf("ORACLE_SEM_", start);
      if (nStart >= 0) {
        nStart += 11;   // Start of prefix name
        nEnd   = comment.indexOf("_NS", nStart);
        // More than four characters before _NS means no listed name; scanning resumes just after
        // the ORACLE_SEM_ match.
        if (nEnd < 0 || nEnd - nStart > 4) {
          start = nStart;
          continue;    // not an Oracle prefix name, continue looking
        }
        nEnd += 3;  /// end of prefix name
        start = nEnd;
        prefix = comment.substring(nStart, nEnd);
        if (prefixes.contains(prefix)) {
          eqIdx = comment.indexOf("=", nEnd);
          if (eqIdx >= 0) {
            // Found one of the prefixes we are looking for; now cut out the URI
            lttIdx = comment.indexOf("<", nEnd);
            // The '=' must come before the '<'; otherwise nothing is emitted and scanning resumes
            // after the name.
            if (lttIdx >= 0 && eqIdx < lttIdx) {
              gttIdx = comment.indexOf(">", eqIdx) + 1;
              // gttIdx is one past the first '>' after the '='; it is 0 when there is none, and
              // then scanning resumes just after the '='.
              if ((gttIdx >= 1) && (lttIdx < gttIdx)) {
                start = gttIdx;
                ret.append("\nPREFIX ORACLE_SEM_");
                ret.append(prefix);
                ret.append(":");
                ret.append(QueryUtils.escapeSingleQuotes(comment.substring(lttIdx,  gttIdx)));
              } else {
                start = eqIdx + 1;
              }
            }
          }
        }
      } else { // nStart < 0
        more = false;
      }
    }
    return ret.toString();
  }

  public Set<String> getAllLexVars(){
    return getCumulativeAndPushedVars();
  }
  
  public Set<String> getRequiredLexVars(){
    return getCumulativeAndPushedVars();
  }
  
  public Set<String> getProjectVars(){
    return getCumulativeAndPushedVars();
  }
  
  public void propagateLexVars() throws RDFException{    
  }
  
  @Override
  public boolean needsParentBGPPushDown() {
    return false;
  }

  @Override
  public void pushBGP(SPARQLBGP gp, String topParentFilters) {
  }

}
