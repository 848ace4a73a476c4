/*
 * Holds one row of R2RML triples-map data: the logical table given by owner, name or SQL query,
 * plus the subject, predicate, object, graph and parent-subject term maps. The constructor stores
 * each component in its own fields and also in parallel lists indexed by S_IDX through PS_IDX.
 * When a referencing join string is present, the constructor parses it into child and parent
 * column lists and decides whether the foreign key columns cover the subject columns of the same
 * table. getTFTidx reads a component's index back by name, and toString dumps the whole row for
 * logging and for the constructor's exception message.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Represents pertinent information from one row of R2RML triples map data
 */
public class RRTabRowInfo 
{
  // RDF term types
  public static final String rr_IRI = "<http://www.w3.org/ns/r2rml#IRI>";
  public static final String rr_Literal = "<http://www.w3.org/ns/r2rml#Literal>";
  public static final String rr_BlankNode = "<http://www.w3.org/ns/r2rml#BlankNode>";
  
  // the kind of mapping expression (template, constant, or column) used for term construction
  public static final Integer MapExprType_TEMPLATE = Integer.valueOf (1);
  /**
   * Boxed codes stored in the expression-type fields; toString treats null and 0 alike as "not
   * set", so neither of these codes is hidden in its output.
   */
  public static final Integer MapExprType_CONSTANT = Integer.valueOf (2);
  public static final Integer MapExprType_COLUMN = Integer.valueOf (3);
  
  /**
   * Sizes the seven parallel lists, one slot per component. The index constants below fix the slot
   * each component occupies.
   */
  public static final int COMPONENT_COUNT = 5;
  public static final int S_IDX = 0;
  public static final int P_IDX = 1;
  public static final int O_IDX = 2;
  public static final int POG_IDX = 3;
  public static final int PS_IDX = 4;

  /**
   * Logical-table fields of the child side; the constructor compares owner, name and query with
   * their parent counterparts to decide whether both sides are the same table.
   */
  public String rowid;
  public String Tmap;
  public String tabOwner;
  public String tabName;
  public String sqlQuery;
  public String sqlVersion;
  // the per-component lists below are indexed by S_IDX, P_IDX, O_IDX, POG_IDX, PS_IDX
  public List<String> rrExprs;
  public ArrayList<Integer> exprTypes;
  public List<String> termTypes;
  /**
   * Boxed copies of the per-component int indexes; getTFTidx reads from this list rather than from
   * the separate int fields.
   */
  public ArrayList<Integer> TFT_idxs;
  public ArrayList<List<String>> colLists;
  public ArrayList<List<String>> strLists;
  public ArrayList<List<String>> colTypeLists;
  public String sExpr;
  public Integer sExprType;
  public String sTermType;
  public int sTFT_idx;
  public List<String> sColList;
  public List<String> sStrList;
  public List<String> sColTypeList;
  public String pogExpr;
  public Integer pogExprType;
  public int pogTFT_idx;
  public List<String> pogColList;
  public List<String> pogStrList;
  public List<String> pogColTypeList;
  public String pExpr;
  public Integer pExprType;
  public int pTFT_idx;
  public List<String> pColList; 
  public List<String> pStrList;  
  public List<String> pColTypeList;
  public String Omap;
  public String oExpr;
  public Integer oExprType;
  public String oTermType;
  public String oDataType;
  public boolean oValueTypePL;
  public String oLanguage;
  public int oTFT_idx;
  public List<String> oColList;
  public List<String> oStrList;
  public List<String> oColTypeList;
  /**
   * Parent-side logical table; when psExpr is set, at least one of ptabName and pSqlQuery must be
   * non-null or the constructor throws.
   */
  public String paTmap;
  public String ptabOwner;
  public String ptabName;
  public String pSqlQuery;
  public String pSqlVersion;
  public String psExpr;
  public Integer psExprType;
  public String psTermType;
  public int psTFT_idx;
  public List<String> psColList;
  public List<String> psStrList;
  public List<String> psColTypeList;
  public String refJoinStr;
  public List<String> fkColList;      // foreign key columns
  public List<String> paColList;      // primary (parent) key columns
  public String RDFdatatype_DBColType;
  /**
   * Taken as given by the caller; fkSubsumesPk can become true only when this flag is set.
   */
  public boolean isTmapUnique;
  private boolean fkSubsumesPk;       // set in constructor
  /**
   * Prints only when level is at most the low three bits of Flags. For example, Flags 0x5 gives 5,
   * so level 1 prints; Flags 0x8 gives 0, so nothing prints.
   */
  private static void log_static(String msg, long Flags, long level) { if (level <= (Flags & 0x0000000000000007)) System.out.print (msg + "\n"); }
  
  /**
   * context must be non-null, because both branches of the join-string test read context.R2RFlags.
   * The method throws RDFException when a parent subject expression exists without a parent table
   * name or query.
   */
  public RRTabRowInfo (String rowid, String Tmap, String tabOwner, String tabName,  String sqlQuery, String sqlVersion,
                       String  sExpr, Integer  sExprType, String sTermType, int sTFT_idx, List<String> sColList, List<String> sStrList, List<String> sColTypeList, 
                       String pogExpr, Integer pogExprType,                 int pogTFT_idx, List<String> pogColList, List<String> pogStrList, List<String> pogColTypeList,
                       String  pExpr, Integer  pExprType,                   int  pTFT_idx,   List<String> pColList,   List<String> pStrList,   List<String> pColTypeList,
                       String  Omap,
                       String  oExpr, Integer  oExprType,  String oTermType,  String oDataType, boolean oValueTypePL,  String oLanguage, int oTFT_idx,
                       List<String> oColList, List<String> oStrList, List<String> oColTypeList,
                       String paTmap, String ptabOwner, String ptabName, String pSqlQuery, String pSqlVersion,
                       String psExpr, Integer psExprType, String psTermType, int psTFT_idx, List<String> psColList, List<String> psStrList, List<String> psColTypeList, String refJoinStr, String rdfDatatypeDBColType, boolean isTmapUnique, 
                       SQLGenContext context) 
                       throws RDFException
  {
    this.rowid = rowid;
    this.Tmap = Tmap;
    this.tabOwner = tabOwner;
    this.tabName = tabName;
    this.sqlQuery = sqlQuery;
    this.sqlVersion = sqlVersion;
    // The add(index, value) calls below need index to be at most the current size. Components must
    // therefore be added in the order S, P, O, POG, PS, as done here. For example, adding POG (3)
    // while only S and P are present throws IndexOutOfBoundsException.
    rrExprs = new ArrayList<String> (COMPONENT_COUNT);
    exprTypes  = new ArrayList<Integer> (COMPONENT_COUNT);
    termTypes = new ArrayList<String> (COMPONENT_COUNT);
    TFT_idxs = new ArrayList<Integer> (COMPONENT_COUNT);
    colLists = new ArrayList<List<String>> (COMPONENT_COUNT);    
    strLists = new ArrayList<List<String>> (COMPONENT_COUNT);    
    colTypeLists = new ArrayList<List<String>> (COMPONENT_COUNT);
    this.sExpr = sExpr;
    this.sExprType = sExprType;
    this.sTermType = sTermType;
    this.sTFT_idx = sTFT_idx;
    this.sColList = sColList;
    this.sStrList = sStrList;
    this.sColTypeList = sColTypeList; 
    rrExprs.add(S_IDX, sExpr);
    exprTypes.add(S_IDX, sExprType);
    termTypes.add(S_IDX, sTermType);
    TFT_idxs.add(S_IDX, sTFT_idx);
    colLists.add(S_IDX, sColList);
    strLists.add(S_IDX, sStrList);
    colTypeLists.add(S_IDX, sColTypeList);
    
    this.pExpr = pExpr;
    this.pExprType = pExprType;
    this.pTFT_idx = pTFT_idx;
    this.pColList  = pColList;
    this.pStrList  = pStrList;
    this.pColTypeList = pColTypeList;
    
    rrExprs.add(P_IDX, pExpr);
    exprTypes.add(P_IDX, pExprType);
    termTypes.add(P_IDX, rr_IRI);   // predicate is encoded with IRI type
    TFT_idxs.add(P_IDX, pTFT_idx);
    colLists.add(P_IDX, pColList);
    strLists.add(P_IDX, pStrList);
    colTypeLists.add(P_IDX, pColTypeList);
    
    this.Omap = Omap;
    this.oExpr = oExpr;
    this.oExprType = oExprType;
    this.oTermType = oTermType;
    this.oDataType = oDataType;
    this.oValueTypePL = oValueTypePL;
    this.oLanguage = oLanguage;
    this.oTFT_idx = oTFT_idx;
    this.oColList = oColList;
    this.oStrList = oStrList;
    this.oColTypeList = oColTypeList;  
    
    rrExprs.add(O_IDX, oExpr);
    exprTypes.add (O_IDX, oExprType);
    termTypes.add(O_IDX, oTermType);
    TFT_idxs.add(O_IDX, oTFT_idx);
    colLists.add(O_IDX, oColList); 
    strLists.add(O_IDX, oStrList);
    colTypeLists.add(O_IDX, oColTypeList);
   
    this.pogExpr = pogExpr;
    this.pogExprType = pogExprType;
    this.pogTFT_idx = pogTFT_idx;
    this.pogColList  = pogColList;
    this.pogStrList = pogStrList;
    this.pogColTypeList = pogColTypeList;
    
    rrExprs.add(POG_IDX, pogExpr);
    exprTypes.add(POG_IDX, pogExprType);
    termTypes.add(POG_IDX, rr_IRI);   // graph is encoded with IRI type
    TFT_idxs.add(POG_IDX, pogTFT_idx);
    colLists.add(POG_IDX, pogColList);
    strLists.add(POG_IDX, pogStrList);
    colTypeLists.add(POG_IDX, pogColTypeList);
    
    this.paTmap = paTmap;
    this.ptabOwner = ptabOwner;
    this.ptabName = ptabName;
    this.pSqlQuery = pSqlQuery;
    this.pSqlVersion = pSqlVersion;
    
    this.psExpr = psExpr; 
    this.psExprType = psExprType;
    this.psTermType = psTermType;
    this.psTFT_idx = psTFT_idx;
    this.psColList = psColList;
    this.psStrList = psStrList;
    this.psColTypeList  = psColTypeList;
    this.refJoinStr = refJoinStr;
    
    rrExprs.add(PS_IDX, psExpr);
    exprTypes.add(PS_IDX, psExprType);
    termTypes.add(PS_IDX, psTermType);
    TFT_idxs.add(PS_IDX, psTFT_idx);
    colLists.add(PS_IDX, psColList);
    strLists.add(PS_IDX, psStrList);
    colTypeLists.add(PS_IDX, psColTypeList);
    
    this.isTmapUnique = isTmapUnique;
    // Stays false when there is no join string, when the tables differ, or when any subject column
    // is missing from the foreign key columns.
    fkSubsumesPk = false;  // initialize to known state
    // A null or empty join string skips parsing and leaves both key lists null. Callers must check
    // for null before using fkColList or paColList.
    if (refJoinStr != null && refJoinStr.length() > 0)
    {
      log_static ("RRTabRowInfo(): determine fkSubsumesPk", context.R2RFlags, 1L);
      String[] colConds;
      // first build the lists
      fkColList = new ArrayList<String> ();
      paColList = new ArrayList<String> ();
      // Both prefixes are five characters long. The child side also skips one extra leading
      // wrapper character, and the parent side drops one trailing wrapper character.
      final int ctabLen = "ctab.".length();
      final int ptabLen = "ptab.".length();
      // refJoinStr: conditions separated by " AND ", each wrapped by one character on either side,
      //   e.g. (ctab.FK1 = ptab.PK1)
      colConds = refJoinStr.split(" AND "); 
      List<String> colConsList = new ArrayList<String>(Arrays.asList(colConds));
      log_static (Arrays.toString(colConds), context.R2RFlags, 1L);      
      log_static (colConsList.toString(), context.R2RFlags, 1L);
      for (String colCond : colConsList)
      {
        // Each condition must contain " = "; otherwise only one element comes back and indexing
        // [1] throws ArrayIndexOutOfBoundsException.
        colConds = colCond.split(" = ");
        log_static (Arrays.toString(colConds), context.R2RFlags, 1L);                      
        // skip the leading character and "ctab."
        String fkCol = colConds[0];
        // Trace: "(ctab.FK1 = ptab.PK1)" splits into "(ctab.FK1" and "ptab.PK1)". substring(6)
        // gives "FK1", and substring(5, length-1) gives "PK1".
        fkCol = fkCol.substring ((ctabLen + 1), fkCol.length());  
        fkColList.add(fkCol);
        // skip "ptab." and the trailing character
        String paCol = colConds[1];
        paCol = paCol.substring ((ptabLen), (paCol.length() - 1));                  
        paColList.add(paCol);
        log_static (fkCol + " <--> " + paCol, context.R2RFlags, 1L);          
      } // end of for loop
      log_static (fkColList + " <--> " + paColList, context.R2RFlags, 1L);  
      // now detect if the same table.
      if (isTmapUnique &&
           ((tabOwner != null && tabOwner.equals(ptabOwner)) || (tabOwner == null && ptabOwner == null)) &&  
           ((tabName  != null && tabName.equals(ptabName))   || ((tabName == null) && (ptabName == null))) &&  
           ((sqlQuery != null && sqlQuery.equals(pSqlQuery)) || ((sqlQuery == null) && (pSqlQuery == null))) 
         )
      {  
        // Reached only when the triples map is unique and owner, name and query are each equal or
        // both null. The flag starts true and the loop below can clear it.
        fkSubsumesPk = true;
        
        log_static ("RRTabRowInfo(): fkSubsumesPk probably true: refers to the same table", context.R2RFlags, 1L); 
        // every subject column must appear among the foreign key columns
        String pkCol, key;
        // sColList must be non-null here, and every entry must be non-empty because charAt(0) is
        // read. An empty subject column list leaves the flag true.
        for (Iterator i = sColList.iterator(); i.hasNext(); )
        {
          // Example: subject column empno becomes key EMPNO and matches a foreign key column EMPNO
          // parsed from ctab.EMPNO. A quoted name must match its fkColList entry exactly, quotes
          // included.
          pkCol = (String) i.next();  
          // quoted names are kept as is, others are compared in upper case
          if (pkCol.charAt(0) == (char) '\"')  
            key = pkCol;
          else
            key = pkCol.toUpperCase();
          if (fkColList.contains(key))  
          {
            // usual case; do nothing
          }
          else
          {
            // One missing subject column is enough to clear the flag, so the loop stops at the
            // first miss.
            fkSubsumesPk = false;
            log_static ("RRTabRowInfo(): pkCol=" + pkCol + "NOT IN fkColList: " + fkColList + "==> fkSubsumesPk became false", context.R2RFlags, 1L);  
            break;
          }
        }
      }
    }
    else
    {
      // Explicitly reset to null so the no-join case is distinguishable from a join with zero
      // parsed columns.
      fkColList = null;
      paColList = null;
      log_static ("RRTabRowInfo(): fkSubsumesPk false by default b/c refJoinStr (" + refJoinStr + ") string is empty or null", context.R2RFlags, 1L);  
    }
    // finally, check basic parent table error case
    if (psExpr != null && (ptabName == null && pSqlQuery == null))
      throw new RDFException (("EXCEPTION: no parent logical table:" + toString()));  
    
    // Assigned after the parent-table check, so the toString text in that exception never includes
    // the RDFdatatype_DBColType line.
    RDFdatatype_DBColType = rdfDatatypeDBColType;
  } // end of constructor

  // true iff the foreign key columns subsume the subject columns of the same table
  public boolean fkSubsumesPk()
  { return fkSubsumesPk;  }

  /**
   * Returns -1 when comp is not one of "subject", "predicate", "object" or "graph"
   * (case-sensitive), or when that component's expression is null. For "object", the object map
   * wins; the parent-subject index is returned only when oExpr is null and psExpr is set. A null
   * comp throws NullPointerException.
   */
  public int getTFTidx (String comp) {
    int TFTidx = -1;
    if (comp.equals("subject") && sExpr != null)
      TFTidx = TFT_idxs.get(S_IDX);
    else if (comp.equals("predicate") && pExpr != null)
      TFTidx = TFT_idxs.get(P_IDX);
    else if (comp.equals("object") && oExpr != null)
      TFTidx = TFT_idxs.get(O_IDX);
    else if (comp.equals("object") && psExpr != null)
      TFTidx = TFT_idxs.get(PS_IDX); // psExpr
    else if (comp.equals("graph") && pogExpr != null) {
      TFTidx = TFT_idxs.get(POG_IDX);
    }
    return TFTidx;
  }
  
  /**
   * Multi-line debug text of every field. Default values are left out to keep it short, and the
   * parallel lists are printed at the end.
   */
  public String toString()
  {
    StringBuffer strB = new StringBuffer(); 
    strB.append("\n  *[rowid=" + rowid +"]");
    strB.append("\n  Tmap=" + Tmap);
    if (tabOwner != null)
      strB.append(" tabOwner="+tabOwner);
    if (tabName != null)
      strB.append(" tabName="+tabName);
    if (sqlQuery != null)
      strB.append(" sqlQuery="+"\n"+sqlQuery); 
    if (sqlVersion != null)
      strB.append("\n"+"sqlVersion="+ sqlVersion);
    if (sExpr != null)
      strB.append("\n"+"  sExpr="+sExpr);
    // Unboxed comparison with 0; the null test before it prevents a NullPointerException.
    if (sExprType != null && sExprType != 0)
      strB.append (" (sExprType="+sExprType+")");
    // The subject term type is shown only when it differs from rr_IRI. The parent subject below
    // follows the same rule, while the object is compared against rr_Literal.
    if (sTermType != null && ! sTermType.equals(rr_IRI))
      strB.append (" (sTermType="+sTermType+")");
    strB.append(" (sTFT_idx="+sTFT_idx+") (colList: "+sColList+") (strList: "+sStrList+") (colTypeList: "+sColTypeList+")");
    
    if (pogExpr != null)
      strB.append("\n"+"  pogExpr="+pogExpr);
    if (pogExprType != null && pogExprType != 0)
      strB.append (" (pogExprType="+pogExprType+")");
    // The graph index and lists are printed only when a graph expression exists, because otherwise
    // they carry no meaning.
    if (pogExpr != null)
    {
      strB.append(" (pogTFT_idx="+pogTFT_idx+") (colList: "+pogColList+") (strList: "+pogStrList+") (colTypeList: "+pogColTypeList+")");
    }
    
    // The predicate expression is always printed, even when null, unlike the other components.
    strB.append("\n"+"  pExpr="+pExpr);
    if (pExprType != null && pExprType != 0)
      strB.append (" (pExprType="+pExprType+")");
    strB.append(" (pTFT_idx="+pTFT_idx+") (colList: "+pColList+") (strList: "+pStrList+") (colTypeList: "+pColTypeList+")");   
    
    // Omap is printed as the text "null" when absent, so a missing object map stays visible in the
    // dump.
    if (Omap != null) strB.append("\n"+"  Omap="+Omap); else strB.append("\n"+"  Omap=null");  
    if (oExpr != null) strB.append("\n"+"  oExpr="+oExpr);
    if (oExprType != null && oExprType != 0)
      strB.append (" (oExprType="+oExprType+")");
    if (oTermType != null && ! oTermType.equals(rr_Literal))
      strB.append (" (oTermType="+oTermType+")");
    if (oDataType != null)
      strB.append (" (oDataType="+oDataType+")");
    strB.append (" (oValueTypePL="+oValueTypePL+")");
    if (oLanguage != null) strB.append (" (oLanguage="+oLanguage+")");
    if (oExpr != null) // even ""
      strB.append(" (oTFT_idx="+oTFT_idx+") (colList: "+oColList+") (strList: "+oStrList+") (colTypeList: "+oColTypeList+")");   

    if (paTmap !=null)           strB.append("\n"+"  paTmap="+paTmap);
    if (ptabOwner != null)       strB.append(" ptabOwner=" + ptabOwner);
    if (ptabName !=null)         strB.append(" ptabName="  + ptabName); 
    if (pSqlQuery !=null)        strB.append(" pSqlQuery=" + pSqlQuery); 
    if (pSqlVersion !=null)      strB.append(" pSqlVersion=" + pSqlVersion);
    if (psExpr !=null)           strB.append(" psExpr="    + psExpr); 
    if (psExprType != null && psExprType != 0)
      strB.append (" (psExprType="+psExprType+")");
    if (psTermType != null && ! psTermType.equals(rr_IRI))
      strB.append (" (psTermType="+psTermType+")");
    if (psExpr != null)   // even ""
      strB.append(" (psTFT_idx="+psTFT_idx+") (colList: "+psColList+") (strList: "+psStrList+") (colTypeList: "+psColTypeList+")");
   
    if (refJoinStr != null)      strB.append(" refJoinStr=" + refJoinStr);        
    // Printed unconditionally, so the dump shows false both for rows without a join string and for
    // rows whose check failed.
    strB.append("\n"+"  fkSubsumesPk=" + fkSubsumesPk);
    if (RDFdatatype_DBColType != null)    
      strB.append("\n  RDFdatatype_DBColType=" + RDFdatatype_DBColType);
    // Printed as S, P, O, POG, PS in slot order. Predicate and graph always show rr_IRI in
    // termTypes because the constructor fixes them.
    strB.append("\n  rrExprs: " + rrExprs);
    strB.append("\n  exprTypes: " + exprTypes);
    strB.append("\n  termTypes: " + termTypes); 
    strB.append("\n  TFT_idxs: " + TFT_idxs);
    strB.append("\n  colLists: " + colLists.toString());
    strB.append("\n  strLists: " + strLists.toString());
    strB.append("\n  colTypeLists: " + colTypeLists.toString());
    return (strB.toString());
  }
}
