package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * Builds SQL filter conditions for a basic graph pattern whose variables map to relational
 * columns, tracking which CSR aliases each variable occurs in.
 */
public class RelationalBGP implements SPARQLBGP
{
  private List<String>  TFTglobalList;
  private List<String>  noTFTglobalList;
  private ArrayList<TFTinfo>  TFTinfoGlobalList;
  private Map<String, CSRinfo> CSRinfo_for_CSRAlias;
  private HashMap<String, List<String>> varsList_for_CSRAlias;
  private Map<String, Map<String, Set<String>>> occPosSet_for_CSRAlias_for_var;

  /**
   * Several CSR aliases can map to the same MCSR; collecting into a set removes the duplicates.
   */
  private Set<MCSR> get_MCSRset_for_CSRAliasSet(Set<String> CSRAliasSet) throws RDFException 
  {
    Set<MCSR> MCSRSet = new HashSet<MCSR>();
    
    Iterator<String> csrAS_iter = CSRAliasSet.iterator();
    while(csrAS_iter.hasNext())
    {
      String CSRAlias = csrAS_iter.next();
      MCSR mcsr = get_MCSR_for_CSRAlias(CSRAlias);
      MCSRSet.add(mcsr); 
    }
    return MCSRSet;
  }
  private Set<String> get_MCSRAliasSet_for_CSRAliasSet(Set<String> CSRAliasSet) throws RDFException 
  {
    Set<String> MCSRAliasSet = new HashSet<String>();
    
    Iterator<String> csrAS_iter = CSRAliasSet.iterator();
    while(csrAS_iter.hasNext())
    {
      String CSRAlias = csrAS_iter.next();
      String mcsrAlias = get_MCSRAlias_for_CSRAlias(CSRAlias);
      MCSRAliasSet.add(mcsrAlias);
    }
    return MCSRAliasSet;
  }
  
  private Set<String> get_commonCSRAliasSet_for_2vars(String var1, String var2) throws RDFException
  {
    log("[get_commonCSRAliasSet_for_2vars] var1= "+var1+ " var2=" + var2);
    // Both variables must have an entry in occPosSet_for_CSRAlias_for_var, otherwise get() returns
    // null and keySet() throws.
    Set<String> CSRAliasSet1 = occPosSet_for_CSRAlias_for_var.get(var1).keySet();
    Set<String> CSRAliasSet2 = occPosSet_for_CSRAlias_for_var.get(var2).keySet();
    log("[get_commonCSRAliasSet_for_2vars] CSRAliasSet1: "+CSRAliasSet1+" CSRAliasSet2:"+CSRAliasSet2);

    // The copy matters: retainAll on the keySet view itself would remove entries from
    // occPosSet_for_CSRAlias_for_var.
    Set<String> commonCSRAliasSet = new HashSet<String>(CSRAliasSet1);
    commonCSRAliasSet.retainAll(CSRAliasSet2);
    log("[get_commonCSRAliasSet_for_2vars] RETURNING intersection: "+commonCSRAliasSet);
                   
    return commonCSRAliasSet;
  }
  private Set<String> get_commonMCSRAliasSet_for_2vars(String var1, String var2) throws RDFException
  {
    log("[get_commonMCSRAliasSet_for_2vars] var1= "+var1+ " var2=" + var2);
    Set<String> CSRAliasSet1 = occPosSet_for_CSRAlias_for_var.get(var1).keySet();
    Set<String> CSRAliasSet2 = occPosSet_for_CSRAlias_for_var.get(var2).keySet();
    log("[get_commonMCSRAliasSet_for_2vars] CSRAliasSet1: "+CSRAliasSet1+" CSRAliasSet2:"+CSRAliasSet2);
    Set<String> MCSRAliasSet1 = get_MCSRAliasSet_for_CSRAliasSet(CSRAliasSet1);
    Set<String> MCSRAliasSet2 = get_MCSRAliasSet_for_CSRAliasSet(CSRAliasSet2);
    log("[get_commonMCSRAliasSet_for_2vars] MCSRAliasSet1: "+MCSRAliasSet1+" MCSRAliasSet2:"+MCSRAliasSet2);

    // Intersects after mapping to MCSR aliases, so two variables in different CSRs of one MCSR
    // still count as sharing it.
    Set<String> commonMCSRAliasSet = new HashSet<String>(MCSRAliasSet1);
    commonMCSRAliasSet.retainAll(MCSRAliasSet2);
    log("[get_commonMCSRAliasSet_for_2vars] RETURNING intersection: "+commonMCSRAliasSet);
    
    return commonMCSRAliasSet;
  }

  private List<String> get_BGPvarsList() throws RDFException
  {
    List<String> BGPvarsList = new ArrayList<String>();
    
    Iterator<String> csrAs_i = varsList_for_CSRAlias.keySet().iterator();
    while(csrAs_i.hasNext())
	{
      String CSRAlias = csrAs_i.next();
      Iterator<String> var_i = varsList_for_CSRAlias.get(CSRAlias).iterator();
      while(var_i.hasNext())
	  {
        String var = var_i.next();
        if(!BGPvarsList.contains(var))
          BGPvarsList.add(var);
      }
    }
    // Sorting makes the result independent of the HashMap iteration order over CSR aliases.
    Collections.sort(BGPvarsList);
    return BGPvarsList;
  }

  /**
   * Picks the best pair of column mappings (TFTs) for a two-variable filter on one union row of
   * the MCSR. A constant mapping on either side wins over a shared TFT, which wins over the
   * similar pair with the fewest meshed columns.
   */
  private String genFilter2vCond_new_v2(MCSR mcsr, int UArowNum_for_MCSR, RelExpr expr) throws RDFException
  {
    String filterCond = null;
    
    log("Entered: genFilter2vCond_new_v2: UArowNum_for_MCSR=" + UArowNum_for_MCSR);

    CSRinfo rCSRelem = null, lCSRelem = null,
            lCSRelem_const = null, rCSRelem_const = null,
            lCSR_oneCol = null, rCSR_oneCol = null,
            lCSR_pref = null, rCSR_pref = null;
    RRTabRowInfo rrowinfo = null, lrowinfo = null;
    int lTFTidx = -1, rTFTidx = -1,
        lTFTidx_const = -1, rTFTidx_const = -1,
        cTFTidx = -1, cTFT1 = -1, cTFT2 = -1;
    Set<String> lOccPosSet, rOccPosSet;
    String lOccPos = null, rOccPos = null;
    String compOperator = expr.compOperator;
    String sqlCompOperator = compOperator;
    if(expr.compOperator.equals("SAMETERM")) 
      sqlCompOperator = "=";
    else if(expr.compOperator.equals("DIFFTERM")) 
      sqlCompOperator = "!=";
    String lvar = expr.L_atom.name;
    String rvar = expr.R_atom.name;
    
      log("Lvar="+lvar+" Rvar="+rvar);
    
      Set<String> lCSRaliasSet = mcsr.getCSRAliasSet_for_var(lvar);
      Set<String> rCSRaliasSet = mcsr.getCSRAliasSet_for_var(rvar);
      
      int seedLimit = 9999;
      int meshedColsLimit = 9999;
      int lUArow = -1, rUArow = -1;
      
      String choiceCrit = null;
      
                Iterator<String> lCSRaliases_iter = lCSRaliasSet.iterator();
                Iterator<String> rCSRaliases_iter;
                
        while(lCSRaliases_iter.hasNext())
        {
          String lCSRalias = lCSRaliases_iter.next();
              log("[genFilter2vCond_new_v2]       lCSRAlias="+lCSRalias);
          lCSRelem = CSRinfo_for_CSRAlias.get(lCSRalias);
          // Each CSR has its own number of union rows, so the MCSR row number wraps per CSR. For
          // example, row 5 with 3 rows gives row 2.
          lUArow = (UArowNum_for_MCSR % lCSRelem.getUArowsCount());
          lOccPosSet = occPosSet_for_CSRAlias_for_var.get(lvar).get(lCSRalias);
              log("lOccPosSet for Lvar="+lvar+": "+lOccPosSet);
          // Occurrence positions have the form "name:index", such as "object:2". Only one member
          // of the set is used, and any member will do.
          lOccPos = lOccPosSet.iterator().next();
          String lPosName = lOccPos.split(":")[0];
          lrowinfo = lCSRelem.getRRrowInfo(lUArow, Integer.valueOf(lOccPos.split(":")[1]));
              log("[genFilter2vCond_new_v2]       lrowid="+lrowinfo.rowid);
          lTFTidx = lrowinfo.getTFTidx(lPosName);
          TFTinfo lTFTinfo = TFTinfoGlobalList.get(lTFTidx);
              log("[genFilter2vCond_new_v2]       lTFTidx="+lTFTidx);
          // The constant candidate is overwritten on each iteration, so the last constant-valued
          // left mapping seen is the one kept.
          if(lTFTinfo.numCols == 0) 
          {
            lTFTidx_const = lTFTidx;
            lCSRelem_const = lCSRelem;
          }

          String tftStrL = noTFTglobalList.get(lTFTidx);
          rCSRaliases_iter = rCSRaliasSet.iterator();
          while(rCSRaliases_iter.hasNext())
          {
            String rCSRalias = rCSRaliases_iter.next();
                log("[genFilter2vCond_new_v2]       ---   rCSRAlias="+rCSRalias);
            rCSRelem = CSRinfo_for_CSRAlias.get(rCSRalias);
            rUArow = (UArowNum_for_MCSR % rCSRelem.getUArowsCount());
          rOccPosSet = occPosSet_for_CSRAlias_for_var.get(rvar).get(rCSRalias);
                log("rOccPosSet for Rvar="+rvar+": "+rOccPosSet);
          rOccPos = rOccPosSet.iterator().next();
          String rPosName = rOccPos.split(":")[0];
          rrowinfo = rCSRelem.getRRrowInfo(rUArow, Integer.valueOf(rOccPos.split(":")[1]));
                log("[genFilter2vCond_new_v2]       ---   rrowid="+rrowinfo.rowid);
            rTFTidx = rrowinfo.getTFTidx(rPosName);
            TFTinfo rTFTinfo = TFTinfoGlobalList.get(rTFTidx);
                log("[genFilter2vCond_new_v2]       ---   rTFTidx="+rTFTidx);
            // With two constant mappings, the condition can sometimes be settled without SQL. A
            // non-empty result from gen_e_z_filter_cond ends the whole method early.
            if((lTFTinfo.exprType == RRTabRowInfo.MapExprType_CONSTANT) && 
               (rTFTinfo.exprType == RRTabRowInfo.MapExprType_CONSTANT))
            {
              log("Two constant-valued mappings => matchable? "+(lTFTidx == rTFTidx));
              if(expr.eqBasedComp || ((lTFTidx == rTFTidx) && lTFTinfo.termType.equals("<http://www.w3.org/ns/r2rml#Literal>")))
              {
                  String filterCond_e_z = gen_e_z_filter_cond(expr, (lTFTidx == rTFTidx), false);
                  if(filterCond_e_z.length() > 0) return filterCond_e_z;
              }
            }
            if(rTFTinfo.numCols == 0)
            {
              rTFTidx_const = rTFTidx;
              rCSRelem_const = rCSRelem;
            }
            // seedLimit is never lowered, so any shared TFT with fewer than 9999 columns
            // qualifies, and the last such pair seen is kept.
            if((lTFTidx == rTFTidx) && (lTFTinfo.numCols < seedLimit))
            {
              cTFTidx = lTFTidx;
              lCSR_oneCol = lCSRelem;
              rCSR_oneCol = rCSRelem;
            }
            // Only TFTs with the same template string are compared column by column.
            if(tftStrL.equals((String) noTFTglobalList.get(rTFTidx)))
            {
              List<String> lColTyL = lTFTinfo.colTypeList;
              List<String> rColTyL = rTFTinfo.colTypeList;
              int lrElems = lColTyL.size();
              int tftsDiffCols_count = 0;
              // The right column type list is indexed with the left list's size, so it must hold
              // at least that many entries.
              for(int rollIter = 0; rollIter < lrElems; rollIter++)
              {
                String lColTyp = lColTyL.get(rollIter);
                String rColTyp = rColTyL.get(rollIter);
                if(!lColTyp.equals(rColTyp))
                {
                  tftsDiffCols_count++;
                  // A STRING column on either side still counts as matchable. So does any mix of
                  // NUMBER, BFLOAT and BDOUBLE. Any other differing pair makes the TFTs not
                  // matchable.
                  if(!(lColTyp.equals("STRING") || rColTyp.equals("STRING")))
                  {
                    if(!(((lColTyp.equals("NUMBER") || lColTyp.equals("BFLOAT") || lColTyp.equals("BDOUBLE"))
                       && (rColTyp.equals("NUMBER") || rColTyp.equals("BFLOAT") || rColTyp.equals("BDOUBLE")))))
                    {
                      log("NOT-MATCHABLE: both NON-STRING and not-NFD-NFD: ("+lColTyp+","+rColTyp+")");
                      filterCond = gen_e_z_filter_cond(expr, false, false);
                      if(filterCond.length() > 0) return filterCond;
                    }
                  }
                }
              }

              // Each differing column adds to the cost. For example, 3 columns with 1 differing
              // gives 4. The pair with the lowest count wins.
              int meshedColsCount = (lrElems + tftsDiffCols_count);
              if(meshedColsCount < meshedColsLimit)
              {
                cTFT1 = lTFTidx;
                cTFT2 = rTFTidx;
                lCSR_pref = lCSRelem;
                rCSR_pref = rCSRelem;
                meshedColsLimit = meshedColsCount;
              }
            }
          }
        }
    
        log("Chosing the best pair of TFTs:");
      // If both sides found constants, both are replaced here. When no criterion applies, the
      // indexes and CSRs from the last loop iteration remain, and choiceCrit stays null.
      if((lTFTidx_const >= 0) || (rTFTidx_const >= 0))
      {
        log("   One of the TFTs is a constant");
        choiceCrit = "CONSTANT_TFT";
      
      if(lTFTidx_const >= 0)
      {
        log("      the left TFT="+lTFTidx_const+"is a constant");
        lTFTidx = lTFTidx_const;
        lCSRelem = lCSRelem_const;
      }
      if(rTFTidx_const >= 0)
      {
        log("      the right TFT="+rTFTidx_const+"is a constant");
        rTFTidx = rTFTidx_const;
        rCSRelem = rCSRelem_const;
      }
      }
      else
      {
      // The SAME_TFT branch is checked before the SIMILAR_TFT branch.
      if(cTFTidx >= 0) 
      {
              log("   The TFTs are the same");
        choiceCrit = "SAME_TFT";
        lTFTidx = rTFTidx = cTFTidx;
        lCSRelem = lCSR_oneCol;
        rCSRelem = rCSR_oneCol;
      }
      else if((cTFT1 >= 0) && (cTFT2 >= 0))
      {
              log("   The TFTs are similar");
        choiceCrit = "SIMILAR_TFT";
        lTFTidx = cTFT1;
        lCSRelem = lCSR_pref;
        rTFTidx = cTFT2;
        rCSRelem = rCSR_pref;
      }
      }
      log("Chosing criteria: "+choiceCrit);
      log("Chosen TFTs: lTFTidx="+lTFTidx+"\t rTFTidx="+rTFTidx);


      // Row info is looked up again because the chosen CSRs may differ from those of the last loop
      // iteration.
      String lCSRalias = lCSRelem.getCSRAlias();
      lUArow = UArowNum_for_MCSR % lCSRelem.getUArowsCount();
      lOccPosSet = occPosSet_for_CSRAlias_for_var.get(lvar).get(lCSRalias);
      lOccPos = lOccPosSet.iterator().next(); // get first/any
      String lPosName = lOccPos.split(":")[0];
          int lOccPosIdx = Integer.valueOf(lOccPos.split(":")[1]);
      lrowinfo = lCSRelem.getRRrowInfo(lUArow, lOccPosIdx);
        
      String rCSRalias = rCSRelem.getCSRAlias();
      rUArow = UArowNum_for_MCSR % rCSRelem.getUArowsCount();
      log("occPosSet_for_CSRAlias_for_var:"+occPosSet_for_CSRAlias_for_var);
      log("Rvar:"+rvar);
      log("rCSRAlias:"+rCSRalias);
      rOccPosSet = occPosSet_for_CSRAlias_for_var.get(rvar).get(rCSRalias);
      log("rOccPosSet:"+rOccPosSet);
      rOccPos = rOccPosSet.iterator().next(); // get first/any
      String rPosName = rOccPos.split(":")[0];
          int rOccPosIdx = Integer.valueOf(rOccPos.split(":")[1]);
      rrowinfo = rCSRelem.getRRrowInfo(rUArow, rOccPosIdx);
        
            log("Chosen CSR, occPos & TFT: ");
            log(" lCSRAlias= " + lCSRalias + "\t rCSRAlias="+rCSRalias);
            log("   lOccPos= " + lOccPos + "\t rOccPos="+rOccPos);
            log("   lTFTidx= " + lTFTidx + "\t rTFTidx="+rTFTidx);
            log(" lCSRelem.getCSRAlias()"+lCSRelem.getCSRAlias()+" rCSRelem.getCSRAlias()="+rCSRelem.getCSRAlias());

          TFTinfo lTFTinfo = TFTinfoGlobalList.get(lTFTidx);
          TFTglobalList.get(lTFTidx).charAt(0);

          TFTinfo rTFTinfo = TFTinfoGlobalList.get(rTFTidx);
          TFTglobalList.get(rTFTidx).charAt(0);

            
            log("comparing:\nL_TFTinfo="+lTFTinfo.toString()+"\nR_TFTinfo="+rTFTinfo.toString());
              if(!lTFTinfo.termType.equals(rTFTinfo.termType))
              {
                log("termType mismatch in two-var filter");
                // The raw operator is tested, not sqlCompOperator. Terms of different kinds are
                // never equal, so inequality is always true and every other operator is false.
                if(compOperator.equals("!=") || compOperator.equals("DIFFTERM"))
                {
                  log("termType mismatch: compOperator="+compOperator+": returning COND_TRUE ");
                  return " AND 1=1 ";
                }
                else
                {
                  log("termType mismatch: compOperator="+compOperator+": returning COND_FALSE ");
                  return " AND 1=0 ";
                }
              }
              else if(lTFTinfo.termType.equals("<http://www.w3.org/ns/r2rml#IRI>"))
              {
                // Between two IRIs only equality and inequality can hold. Ordering comparisons
                // give an always-false condition.
                log("termType mismatch in two-var filter");
                if(compOperator.equals("=") || compOperator.equals("SAMETERM") || compOperator.equals("!=") || compOperator.equals("DIFFTERM"))
                {
                  log("both termTypes are URIs: compOperator= \""+compOperator+"\": is allowed ");
                }
                else
                {
                  log("both termTypes are URIs: compOperator= \""+compOperator+"\": CANNOT BE MATCHED: returning COND_FALSE ");
                  return " AND 1=0 ";
                }
              }
              
            // When exactly one side maps to a constant, the variable side is compared
            // against a term atom built from that constant.
            ASTTripleAtom entry_atom = null;
              String occPosStr = null;
              CSRinfo varCSRelem = null;
              CSRinfo constCSRelem = null;
              TFTinfo constTFTinfo = null;
              RRTabRowInfo rdrrowinfo_any_rcolumn = null;
              int QueriedUArowNum_for_rColumn = -1;
              int constUArow = -1;
              boolean invertedExpression = false;
            if(rTFTinfo.numCols == 0)
            {
              if(lTFTinfo.numCols == 0)
              {
                log("found the both-constant mapping case for L and R variables");
                String condExpr;
                if(compOperator.equals("!=") || compOperator.equals("DIFFTERM"))
                  condExpr = lTFTinfo.strList.get(0).equals(rTFTinfo.strList.get(0)) ? " AND 1=0 " : " AND 1=1 ";
                else if(compOperator.equals("=") || compOperator.equals("SAMETERM"))
                  condExpr = lTFTinfo.strList.get(0).equals(rTFTinfo.strList.get(0)) ? " AND 1=1 " : " AND 1=0 ";
                else { 
                    // Ordering comparisons between two constants are left to SQL. Both strings are
                    // embedded as quoted literals.
                    condExpr = " AND sdo_rdf.tuesc('"+lTFTinfo.strList.get(0)+"') " + sqlCompOperator + " sdo_rdf.tuesc('"+rTFTinfo.strList.get(0)+"') ";
                }
                log("both-constant mapping case: returning condExpr: " + condExpr);
                return condExpr;
              }
            // The right side is constant, so the left variable is compared against it.
            constTFTinfo = rTFTinfo;
            constCSRelem = rCSRelem;
            constUArow = rUArow;
            entry_atom = expr.L_atom;
            varCSRelem = lCSRelem;
            Set<String> varOccPosSet = occPosSet_for_CSRAlias_for_var.get(lvar).get(lCSRelem.getCSRAlias());
              occPosStr = lOccPos;
           rdrrowinfo_any_rcolumn = lrowinfo;
            QueriedUArowNum_for_rColumn = lUArow;
            lCSRelem.getRRrowInfo(lUArow, lOccPosIdx);
            }
            else if(lTFTinfo.numCols == 0)
            {
              // The left side is constant. The expression is built in written order, with the
              // constant first, and then passed through InvertRelExpr.
              invertedExpression = true;
            constTFTinfo = lTFTinfo;
            constCSRelem = lCSRelem;
            constUArow = lUArow;
            entry_atom = expr.R_atom;
            varCSRelem = rCSRelem;
            Set<String> varOccPosSet = occPosSet_for_CSRAlias_for_var.get(rvar).get(rCSRelem.getCSRAlias());
              occPosStr = rOccPos;
           rdrrowinfo_any_rcolumn = rrowinfo;
            QueriedUArowNum_for_rColumn = rUArow;
            rCSRelem.getRRrowInfo(rUArow, rOccPosIdx);
            }
              
              if(occPosStr != null)
			  {
                // The index part is parsed only to check it. A name other than the four listed
                // leaves queriedPosCode at -1.
                String queriedPosName = occPosStr.substring(0, occPosStr.indexOf(':'));
                Integer.parseInt(occPosStr.substring(occPosStr.indexOf(':') + 1, occPosStr.length()));
                
                int queriedPosCode = -1;
                if(queriedPosName.equals("subject"))
                  queriedPosCode = 0;
                else if(queriedPosName.equals("predicate"))
                  queriedPosCode = 1;
                else if(queriedPosName.equals("object"))
                  queriedPosCode = (rdrrowinfo_any_rcolumn.paTmap != null) ? 4 : 2;
                else if(queriedPosName.equals("graph"))
                  queriedPosCode = 3;

                ASTTripleAtom const_atom = new ASTTripleAtom(73);
                const_atom.name = constTFTinfo.strList.get(0);
                // Term type codes used here: IRI 1, blank node 11, plain string 3, language-tagged
                // string 4, numeric families 2, other typed literals 5.
                if(constTFTinfo.termType.equals("<http://www.w3.org/ns/r2rml#IRI>"))
                  const_atom.type = 1;
                else if(constTFTinfo.termType.equals("<http://www.w3.org/ns/r2rml#BlankNode>"))
                  const_atom.type = 11;
                else if(constTFTinfo.termType.equals("<http://www.w3.org/ns/r2rml#Literal>"))
                {
                  if(constTFTinfo.datatype_family.equals("STRING"))
                  {
                    if(constTFTinfo.language == null)
                      const_atom.type = 3;
                    else
                    {
                      const_atom.litLang = constTFTinfo.language;
                      const_atom.type = 4;
                    }
                  }
                  else if(constTFTinfo.datatype_family.equals("NUMERIC") || constTFTinfo.datatype_family.equals("FLOAT")
                          || constTFTinfo.datatype_family.equals("DOUBLE"))
                  {
                    // Drops the first and last character of the datatype, which strips surrounding
                    // angle brackets such as "<...#integer>".
                    const_atom.litType = constTFTinfo.datatype.substring(1, constTFTinfo.datatype.length() - 1);
                    const_atom.type = 2;
                  }
                  else
                  {
                    const_atom.litType = constTFTinfo.datatype.substring(1, constTFTinfo.datatype.length() - 1);
                    const_atom.type = 5;
                  }
                }
                log("constructed term_atom: " + const_atom.toString());

                RelExpr filtRelExpr_2tbl;
                if(invertedExpression)
                {
                  filtRelExpr_2tbl = new RelExpr(const_atom, expr.compOperator, new ASTTripleAtom[] {entry_atom}, expr.filterExprTree, 1L);
                  filtRelExpr_2tbl.InvertRelExpr();
                }
                else
                {
                  filtRelExpr_2tbl = new RelExpr(entry_atom, expr.compOperator, new ASTTripleAtom[] {const_atom}, expr.filterExprTree, 1L);
                }
                
                // The SQL expression comes from the constant side's arrays and row, but uses the
                // variable's occurrence position.
                String sqlExpr = getExprFromArrays(occPosStr, constUArow, constCSRelem.CSR_subj,  
                                                 constCSRelem.pExprArrays, constCSRelem.oExprArrays, 
                                                       constCSRelem.gExprArray, 
                                                       null);
                  log ("sqlExpr: " + sqlExpr);
                
                // Uses the variable CSR's subject alias for the row being queried.
                String condExpr = genFilterCond_new(filtRelExpr_2tbl, rdrrowinfo_any_rcolumn, queriedPosCode, sqlExpr,
                                                    varCSRelem.sAliasArray.get(QueriedUArowNum_for_rColumn));
                log("condExpr="+condExpr);
                filterCond = condExpr;
                return filterCond;
			  }


      // Reached only when neither chosen TFT is constant. choiceCrit may be null here.
      filterCond = genFilter2vCond_new(mcsr, UArowNum_for_MCSR, expr, lTFTidx, rTFTidx, lOccPos, rOccPos, 
                                 lCSRelem, rCSRelem, lrowinfo, rrowinfo, choiceCrit);
      return filterCond;
  }
}
