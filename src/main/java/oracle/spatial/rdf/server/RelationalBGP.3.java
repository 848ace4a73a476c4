package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/*
 * RelationalBGP performs execution of basic graph patterns (BGPs)
 * in a database for which the triples are stored in a relational
 * representation.
 */
public class RelationalBGP implements SPARQLBGP
{

    /**
     * NatVarOpt_Structure.isValidForGeometryVar reads this list by TFT index.
     */
    private ArrayList<TFTinfo> TFTinfoGlobalList;

    /**
     * Each key must map to a CSRinfo, because the dump dereferences the lookup result without a
     * null check.
     */
    private Map<String, CSRinfo> CSRinfo_for_CSRkey;

    /**
     * Holds the per-UArow metadata of several CSRs grouped under one MCSR key. CSRKeyList fixes
     * the column order of the dump, and each key must be present in CSRinfo_for_CSRkey.
     */
    private class MCSR {

        private ArrayList<Map<String, String>> vTaMArray;

        private List<String> CSRKeyList;

        private Map<String, String> expr_for_acr;

        /**
         * Renders every field as a text table with one column per CSR key, for each UArow,
         * followed by the consolidated arrays. It throws an Exception if any lookup fails.
         */
        public String dumpMCSR() throws Exception
        {
            int colFieldWidth = 35;
            int rowFldWidth   = 20;

            char   fld_alignCode    = '-';                 /* For left-alignment */
            String fld_dataType     = "s";                 /* string data type */

            // Produces "\t%-20s", a tab followed by the field name left-aligned in 20 columns. The
            // column format is the same with width 35.
            String sqlSubquery_line_rowHdrFormatString = "\t%" + fld_alignCode + rowFldWidth + fld_dataType;
            String sqlSubquery_line_colFormatString    = "\t%" + fld_alignCode + colFieldWidth + fld_dataType;

            // Width for predicate sub-entries: "[%6d] " takes 9 characters, leaving 35 - 9 = 26
            // for the value, so for example "[     0]" is followed by a right-aligned 26-wide
            // string.
            String suppTblCont_arrayRow_fmt = "[%6d] %" + (colFieldWidth-9) + "s";

            StringBuffer dumpMCSR_sb = new StringBuffer();
            dumpMCSR_sb.append(String.format("---------- MCSR: %s\n", getMCSRKey()));
            dumpMCSR_sb.append(String.format(" # of UArows: %d\n", getUArowsCount()));
            log(String.format(" # of UArows: %d\n", getUArowsCount()));
            try {
                /* For all the UNION alternatives (or UArows) */
                for (int _UArow=0; _UArow < getUArowsCount(); _UArow++)
                {
                    // Each UArow is one UNION alternative. All fields below are printed for it
                    // before the next one starts.
                    dumpMCSR_sb.append(String.format("[UArowIdx %4d]", _UArow));
                    String _rowFldName; 
                    Integer arrayRow_idx = -1;
                    boolean contentPrinted;

                    _rowFldName = "csrKey"; contentPrinted=false;
                    arrayRow_idx = -1;
                    // Each field row repeats until no cell reports content at the current line
                    // index (arrayRow_idx 0, 1, 2, ...), so multi-line cells spread over several
                    // output lines. Only the first line carries the field name; later lines use
                    // ".".
                    do 
                    {
                      String sqlSubquery_line_rowHdrFormatString_withUArow = String.format( sqlSubquery_line_rowHdrFormatString
                                                                                          , _rowFldName);
                      dumpMCSR_sb.append("\n" + sqlSubquery_line_rowHdrFormatString_withUArow );
                      contentPrinted = false; arrayRow_idx++;
                      // CSRKeyList is iterated in the same order for every line, so cells stay in
                      // the same column.
                      for (Iterator it = CSRKeyList.iterator(); it.hasNext(); )
                      {
                         if (printCellAtLine(dumpMCSR_sb, colFieldWidth, (String)it.next(), arrayRow_idx))
                             contentPrinted = true;
                      }
                      _rowFldName = ".";
                    } while (contentPrinted);
                    dumpMCSR_sb.append("\n\n");

                    _rowFldName = "Ltab"; contentPrinted=false;
                    arrayRow_idx = -1;
                    do 
                    {
                      String sqlSubquery_line_rowHdrFormatString_withUArow = String.format( sqlSubquery_line_rowHdrFormatString
                                                                                          , _rowFldName);
                      dumpMCSR_sb.append("\n" + sqlSubquery_line_rowHdrFormatString_withUArow );
                      contentPrinted = false; arrayRow_idx++;
                      for (Iterator it = CSRKeyList.iterator(); it.hasNext(); )
                      {
                          // Figure out the correct UArow if the number of UArows differ for different CSR's
                          CSRinfo CSRinfo_for_currCSRkey = RelationalBGP.this.CSRinfo_for_CSRkey.get((String)it.next());
                          int maxNumOfUArows = CSRinfo_for_currCSRkey.getUArowsCount();
                          // An MCSR can have more UArows than this CSR. The modulo reuses this
                          // CSR's rows cyclically: with 2 UArows here, MCSR UArow 3 shows row 3 %
                          // 2 = 1. A CSR with 0 UArows throws ArithmeticException, which the catch
                          // below logs and rethrows.
                          int correct_UArow = _UArow % maxNumOfUArows;

                          if (printCellAtLine(dumpMCSR_sb, colFieldWidth,
                                              CSRinfo_for_currCSRkey.get_fromLtabPlusAlias_for_Tmap().toString(), 
                                              arrayRow_idx))
                             contentPrinted = true;
                      }
                      _rowFldName = ".";
                    } while (contentPrinted);
                    dumpMCSR_sb.append("\n\n");

                    _rowFldName = "fromArray"; contentPrinted=false;
                    arrayRow_idx = -1;
                    do 
                    {
                      String sqlSubquery_line_rowHdrFormatString_withUArow = String.format( sqlSubquery_line_rowHdrFormatString
                                                                                          , _rowFldName);
                      dumpMCSR_sb.append("\n" + sqlSubquery_line_rowHdrFormatString_withUArow );
                      contentPrinted = false; arrayRow_idx++;
                      for (Iterator it = CSRKeyList.iterator(); it.hasNext(); )
                      {
                          // Figure out the correct UArow if the number of UArows differ for different CSR's
                          CSRinfo CSRinfo_for_currCSRkey = RelationalBGP.this.CSRinfo_for_CSRkey.get((String)it.next());
                          int maxNumOfUArows = CSRinfo_for_currCSRkey.getUArowsCount();
                          int correct_UArow  = _UArow % maxNumOfUArows;
                          if (printCellAtLine(dumpMCSR_sb, colFieldWidth,
                                              (correct_UArow < _UArow ? "/**/" : "")
                                              + CSRinfo_for_currCSRkey.fromArray.get(correct_UArow)
                                              , arrayRow_idx))
                             contentPrinted = true;
                      }
                      _rowFldName = ".";
                    } while (contentPrinted);
                    dumpMCSR_sb.append("\n\n");

                    _rowFldName = "condArray"; contentPrinted=false;
                    arrayRow_idx = -1;
                    do 
                    {
                      String sqlSubquery_line_rowHdrFormatString_withUArow = String.format( sqlSubquery_line_rowHdrFormatString
                                                                                          , _rowFldName);
                      dumpMCSR_sb.append("\n" + sqlSubquery_line_rowHdrFormatString_withUArow );
                      contentPrinted = false; arrayRow_idx++;
                      for (Iterator it = CSRKeyList.iterator(); it.hasNext(); )
                      {
                          // Figure out the correct UArow if the number of UArows differ for different CSR's
                          CSRinfo CSRinfo_for_currCSRkey = RelationalBGP.this.CSRinfo_for_CSRkey.get((String)it.next());
                          int maxNumOfUArows = CSRinfo_for_currCSRkey.getUArowsCount();
                          int correct_UArow  = _UArow % maxNumOfUArows;
                          if (printCellAtLine(dumpMCSR_sb, colFieldWidth,
                                              (correct_UArow < _UArow ? "/**/" : "")
                                              + CSRinfo_for_currCSRkey.condArray.get(correct_UArow)
                                              , arrayRow_idx))
                             contentPrinted = true;
                      }
                      _rowFldName = ".";
                    } while (contentPrinted);
                    dumpMCSR_sb.append("\n\n");

                    _rowFldName = "sAliasArray"; contentPrinted=false;
                    arrayRow_idx = -1;
                    do 
                    {
                      String sqlSubquery_line_rowHdrFormatString_withUArow = String.format( sqlSubquery_line_rowHdrFormatString
                                                                                          , _rowFldName);
                      dumpMCSR_sb.append("\n" + sqlSubquery_line_rowHdrFormatString_withUArow );
                      contentPrinted = false; arrayRow_idx++;
                      for (Iterator it = CSRKeyList.iterator(); it.hasNext(); )
                      {
                          // Figure out the correct UArow if the number of UArows differ for different CSR's
                          CSRinfo CSRinfo_for_currCSRkey = RelationalBGP.this.CSRinfo_for_CSRkey.get((String)it.next());
                          int maxNumOfUArows = CSRinfo_for_currCSRkey.getUArowsCount();
                          int correct_UArow  = _UArow % maxNumOfUArows;
                          if (printCellAtLine(dumpMCSR_sb, colFieldWidth,
                                              (correct_UArow < _UArow ? "/**/" : "")
                                              + CSRinfo_for_currCSRkey.sAliasArray.get(correct_UArow)
                                              , arrayRow_idx))
                             contentPrinted = true;
                      }
                      _rowFldName = ".";
                    } while (contentPrinted);
                    dumpMCSR_sb.append("\n\n");

                    /* Per-predicate expression strings of each CSR, per UArow: */

                    _rowFldName = "pExprArrays"; contentPrinted=false;
                    arrayRow_idx = -1;
                    do 
                    {
                      String sqlSubquery_line_rowHdrFormatString_withUArow = String.format( sqlSubquery_line_rowHdrFormatString
                                                                                          , _rowFldName);
                      dumpMCSR_sb.append("\n" + sqlSubquery_line_rowHdrFormatString_withUArow );
                      contentPrinted = false; arrayRow_idx++;
                      for (Iterator it = CSRKeyList.iterator(); it.hasNext(); )
                      {
                          // Figure out the correct UArow if the number of UArows differ for different CSR's
                          CSRinfo CSRinfo_for_currCSRkey = RelationalBGP.this.CSRinfo_for_CSRkey.get((String)it.next());
                          int maxNumOfUArows = CSRinfo_for_currCSRkey.getUArowsCount();
                          int correct_UArow  = _UArow % maxNumOfUArows;
                          StringBuffer contentSb = new StringBuffer(); 
                          // One sub-entry per predicate of the CSR, indexed by idx and then by the
                          // CSR-local UArow. pExprArrays must hold at least CSR_predList.size()
                          // lists.
                          for (int idx=0; idx < CSRinfo_for_currCSRkey.CSR_predList.size(); idx++)
                              contentSb.append((correct_UArow < _UArow ? "/**/" : "") 
                                               + String.format(suppTblCont_arrayRow_fmt, idx, CSRinfo_for_currCSRkey.pExprArrays.get(idx).get(correct_UArow)));
                          if (printCellAtLine(dumpMCSR_sb, colFieldWidth
                                             , contentSb.toString()
                                             , arrayRow_idx))
                             contentPrinted = true;
                      }
                      // An extra line break follows each predicate block, because the sub-entries
                      // themselves carry no trailing line break.
                      dumpMCSR_sb.append("\n");
                      _rowFldName = ".";
                    } while (contentPrinted);
                    dumpMCSR_sb.append("\n\n");

                    _rowFldName = "oExprArrays"; contentPrinted=false;
                    arrayRow_idx = -1;
                    do 
                    {
                      String sqlSubquery_line_rowHdrFormatString_withUArow = String.format( sqlSubquery_line_rowHdrFormatString
                                                                                          , _rowFldName);
                      dumpMCSR_sb.append("\n" + sqlSubquery_line_rowHdrFormatString_withUArow );
                      contentPrinted = false; arrayRow_idx++;
                      for (Iterator it = CSRKeyList.iterator(); it.hasNext(); )
                      {
                          // Figure out the correct UArow if the number of UArows differ for different CSR's
                          CSRinfo CSRinfo_for_currCSRkey = RelationalBGP.this.CSRinfo_for_CSRkey.get((String)it.next());
                          int maxNumOfUArows = CSRinfo_for_currCSRkey.getUArowsCount();
                          int correct_UArow  = _UArow % maxNumOfUArows;
                          StringBuffer contentSb = new StringBuffer(); 
                          for (int idx=0; idx < CSRinfo_for_currCSRkey.CSR_predList.size(); idx++)
                              contentSb.append((correct_UArow < _UArow ? "/**/" : "") 
                                               + String.format(suppTblCont_arrayRow_fmt, idx, CSRinfo_for_currCSRkey.oExprArrays.get(idx).get(correct_UArow)));
                          if (printCellAtLine(dumpMCSR_sb, colFieldWidth
                                             , contentSb.toString()
                                             , arrayRow_idx))
                             contentPrinted = true;
                      }
                      dumpMCSR_sb.append("\n");
                      _rowFldName = ".";
                    } while (contentPrinted);
                    dumpMCSR_sb.append("\n\n");

                    _rowFldName = "clobExprArrays"; contentPrinted=false;
                    arrayRow_idx = -1;
                    do 
                    {
                      String sqlSubquery_line_rowHdrFormatString_withUArow = String.format( sqlSubquery_line_rowHdrFormatString
                                                                                          , _rowFldName);
                      dumpMCSR_sb.append("\n" + sqlSubquery_line_rowHdrFormatString_withUArow );
                      contentPrinted = false; arrayRow_idx++;
                      for (Iterator it = CSRKeyList.iterator(); it.hasNext(); )
                      {
                          // Figure out the correct UArow if the number of UArows differ for different CSR's
                          CSRinfo CSRinfo_for_currCSRkey = RelationalBGP.this.CSRinfo_for_CSRkey.get((String)it.next());
                          int maxNumOfUArows = CSRinfo_for_currCSRkey.getUArowsCount();
                          int correct_UArow  = _UArow % maxNumOfUArows;
                          StringBuffer contentSb = new StringBuffer(); 
                          for (int idx=0; idx < CSRinfo_for_currCSRkey.CSR_predList.size(); idx++)
                              contentSb.append((correct_UArow < _UArow ? "/**/" : "") 
                                               + String.format(suppTblCont_arrayRow_fmt, idx, CSRinfo_for_currCSRkey.clobExprArrays.get(idx).get(correct_UArow)));
                          if (printCellAtLine(dumpMCSR_sb, colFieldWidth
                                             , contentSb.toString()
                                             , arrayRow_idx))
                             contentPrinted = true;
                      }
                      dumpMCSR_sb.append("\n");
                      _rowFldName = ".";
                    } while (contentPrinted);
                    dumpMCSR_sb.append("\n\n");

                    _rowFldName = "FirstOccPos_for_tuple"; contentPrinted=false;
                    arrayRow_idx = -1;
                    do 
                    {
                      String sqlSubquery_line_rowHdrFormatString_withUArow = String.format( sqlSubquery_line_rowHdrFormatString
                                                                                          , _rowFldName);
                      dumpMCSR_sb.append("\n" + sqlSubquery_line_rowHdrFormatString_withUArow );
                      contentPrinted = false; arrayRow_idx++;
                      for (Iterator it = CSRKeyList.iterator(); it.hasNext(); )
                      {
                          // Figure out the correct UArow if the number of UArows differ for different CSR's
                          CSRinfo CSRinfo_for_currCSRkey = RelationalBGP.this.CSRinfo_for_CSRkey.get((String)it.next());
                          int maxNumOfUArows = CSRinfo_for_currCSRkey.getUArowsCount();
                          int correct_UArow  = _UArow % maxNumOfUArows;
                          StringBuffer contentSb = new StringBuffer(); 
                          for (int idx=0; idx < CSRinfo_for_currCSRkey.CSR_predList.size(); idx++)
                              contentSb.append((correct_UArow < _UArow ? "/**/" : "") 
                                               + String.format(suppTblCont_arrayRow_fmt, idx, CSRinfo_for_currCSRkey.get_FirstOccPos_for_tuple().get(correct_UArow)));
                          if (printCellAtLine(dumpMCSR_sb, colFieldWidth
                                             , contentSb.toString()
                                             , arrayRow_idx))
                             contentPrinted = true;
                      }
                      dumpMCSR_sb.append("\n");
                      _rowFldName = ".";
                    } while (contentPrinted);
                    dumpMCSR_sb.append("\n\n");

                    /* Dump the vTaMArray entries of this UArow: */
                  
                    _rowFldName = "vTaMArray";
                    // Only the first entry of the map gets the "vTaMArray" header. An empty map
                    // prints no line, only the blank separator. vTaMArray must have an entry for
                    // every UArow index.
                    for (String __key : vTaMArray.get(_UArow).keySet())
                    {
                      String sqlSubquery_line_rowHdrFormatString_withUArow = String.format( sqlSubquery_line_rowHdrFormatString
                                                                                          , _rowFldName);
                      dumpMCSR_sb.append("\n" + sqlSubquery_line_rowHdrFormatString_withUArow );
                      _rowFldName = ".";
                      String __value = vTaMArray.get(_UArow).get(__key);
                      String vTaMEntry = __key + " -> " + __value;
                      dumpMCSR_sb.append(String.format("\t%s", vTaMEntry));
                    }
                    dumpMCSR_sb.append("\n\n");
                }
              
                /* Finished dumping UArow-dependent metadata. */
              
                dumpMCSR_sb.append("---------------------------------------------------------------------------------------\n");
                // expr_for_acr does not depend on the UArow, so it is dumped once after the
                // per-UArow loop.
                String _rowFldName = "expr_for_acr";
                for (String __key : expr_for_acr.keySet())
                {
                  String sqlSubquery_line_rowHdrFormatString_withUArow = String.format( sqlSubquery_line_rowHdrFormatString
                                                                                      , _rowFldName);
                  dumpMCSR_sb.append("\n" + sqlSubquery_line_rowHdrFormatString_withUArow );
                  _rowFldName = ".";
                  String __value = expr_for_acr.get(__key);
                  String expr_for_acr_entry = __key + " -> " + __value;
                  dumpMCSR_sb.append(String.format("\t%s", expr_for_acr_entry));
                }
                  dumpMCSR_sb.append("\n\n");
                dumpMCSR_sb.append("---------------------------------------------------------------------------------------\n\n");

                List oExprArrays;

                oExprArrays = getPExprArrays();
                // getPExprArrays() is null until the CSRs have been consolidated. Dumping
                // therefore calls consolidateCSRs() itself, so this method can change the MCSR's
                // state, not just print it.
                if ((oExprArrays == null))
                {
                  consolidateCSRs();
                  oExprArrays = getPExprArrays();
                }
                // poCount is the number of predicate lists, taken from the outer list.
                int poCount = oExprArrays.size();

                /* Dump the consolidated predicate expression strings per UArow: */

                dumpMCSR_sb.append("getPExprArrays(): \n");
                log("              poCount: " + poCount);
                log("this.getUArowsCount(): " + getUArowsCount());
                for (int _UArowIdx=0; _UArowIdx < getUArowsCount(); _UArowIdx++)
                {
                    log("              UArowIdx: " + _UArowIdx);
                    for (int __po_idx=0; __po_idx < poCount; __po_idx++)
                    {
                        log("                 po_idx: " + __po_idx); 
                        // The consolidated lists are indexed [po_idx][UArowIdx]. Each inner list
                        // needs at least getUArowsCount() entries, or get() throws
                        // IndexOutOfBoundsException, which the catch below handles.
                        String pExpr = (String)((List)oExprArrays.get(__po_idx)).get(_UArowIdx);
                        dumpMCSR_sb.append(String.format("\t[UArowIdx %4d][po_idx %4d] %s\n", _UArowIdx, __po_idx, pExpr));
                    }
                 }

                // oExprArrays is reused in turn for the predicate, object and clob expression
                // lists.
                oExprArrays = getOExprArrays();
                poCount = oExprArrays.size();

                /* Dump the consolidated object expression strings per UArow: */

                dumpMCSR_sb.append("getOExprArrays(): \n");
                log("              poCount: " + poCount);
                log("this.getUArowsCount(): " + getUArowsCount());
                for (int _UArowIdx=0; _UArowIdx < getUArowsCount(); _UArowIdx++)
                {
                    log("              UArowIdx: " + _UArowIdx);
                    for (int __po_idx=0; __po_idx < poCount; __po_idx++)
                    {
                        log("                 po_idx: " + __po_idx); 
                        String oExpr = (String)((List)oExprArrays.get(__po_idx)).get(_UArowIdx);
                        dumpMCSR_sb.append(String.format("\t[UArowIdx %4d][po_idx %4d] %s\n", _UArowIdx, __po_idx, oExpr));
                    }
                 }

                oExprArrays = getClobExprArrays();
                poCount = oExprArrays.size();

                /* Dump the consolidated clob expression strings per UArow: */

                dumpMCSR_sb.append("getClobExprArrays(): \n");
                log("              poCount: " + poCount);
                log("this.getUArowsCount(): " + getUArowsCount());
                for (int _UArowIdx=0; _UArowIdx < getUArowsCount(); _UArowIdx++)
                {
                    log("              UArowIdx: " + _UArowIdx);
                    for (int __po_idx=0; __po_idx < poCount; __po_idx++)
                    {
                        log("                 po_idx: " + __po_idx); 
                        String clobExpr = (String)((List)oExprArrays.get(__po_idx)).get(_UArowIdx);
                        dumpMCSR_sb.append(String.format("\t[UArowIdx %4d][po_idx %4d] %s\n", _UArowIdx, __po_idx, clobExpr));
                    }
                 }

                // getFromArray() and getCondArray() hold one string per UArow and must cover
                // getUArowsCount() entries.
                List colListForUArows = getFromArray();
                dumpMCSR_sb.append("getFromArray(): \n");
                for (int _UArowIdx=0; _UArowIdx < getUArowsCount(); _UArowIdx++)
                {
                    String colList = (String)colListForUArows.get(_UArowIdx);
                    dumpMCSR_sb.append(String.format("\t[UArowIdx %4d] %s\n", _UArowIdx, colList));
                }

                colListForUArows = getCondArray();
                dumpMCSR_sb.append("getCondArray(): \n");
                for (int _UArowIdx=0; _UArowIdx < getUArowsCount(); _UArowIdx++)
                {
                    String colList = (String)colListForUArows.get(_UArowIdx);
                    dumpMCSR_sb.append(String.format("\t[UArowIdx %4d] %s\n", _UArowIdx, colList));
                }
            } catch (Exception ex) {
                log(dumpMCSR_sb.toString());
                ex.printStackTrace();
                // The caller gets a new Exception carrying only the message. The original
                // exception's type and stack trace show up only through the printStackTrace()
                // here, and the partial dump is logged just before it.
                throw (new Exception(ex.getMessage()));
            }

            dumpMCSR_sb.append("\n\n");
            dumpMCSR_sb.append("---------------------------------------------------------------------------------------\n\n");
        
            return dumpMCSR_sb.toString();
          }
    }

    private class RelExpr
    {
      public ASTTripleAtom L_atom;
      public String compOperator;
      public ASTTripleAtom R_atom;
      public ASTTripleAtom R_atoms[];
      public Filter filterExprTree;
      public boolean eqBasedComp;

      public long RelExprFlags = 0;

      /**
       * Flag bits are combined in RelExprFlags with bitwise OR; for example, 0x3 sets both NATIVE
       * and GEOMETRY.
       */
      public static final long RExF_NATIVE = 0x00000001;
      public static final long RExF_GEOMETRY = 0x00000002;

      public String procAtLevel;
      public static final String RExL_TPAT = "TPAT_LEVEL";
      public static final String RExL_UAROW = "UAROW_LEVEL";
      public static final String RExL_MCSR = "MCSR_LEVEL";
      public static final String RExL_OUTER = "OUTER_LEVEL";

      public ASTTripleAtom MASK_atom;
      /**
       * Counts the enclosing negations. isNegated() uses only its parity.
       */
      private int notNegatedFilterLevel;

      /**
       * Swaps the left atom with R_atoms[0] and mirrors ordering operators so the comparison keeps
       * its meaning: "a < b" becomes "b > a". The operators =, !=, SAMETERM and DIFFTERM are
       * symmetric and stay unchanged. R_atoms must be non-null and non-empty.
       */
      public void InvertRelExpr()
      {
          ASTTripleAtom tmpAtom = L_atom;
          L_atom = R_atoms[0];
          R_atoms[0] = tmpAtom;
          // R_atom must stay equal to R_atoms[0] after the swap, because toString() and
          // getRelExprString() read R_atom.
          R_atom = R_atoms[0]; /* again */
          if (this.compOperator.equals("<"))
              compOperator = ">";
          else if (this.compOperator.equals(">"))
              compOperator = "<";
          else if (this.compOperator.equals("<="))
              compOperator = ">=";
          else if (this.compOperator.equals(">="))
              compOperator = "<=";
      }

      public RelExpr(ASTTripleAtom _L_atom, String _compOperator, ASTTripleAtom _R_atoms[], Filter filterExprTree, long RelExprFlags)
      {
         this.L_atom = _L_atom;
         this.compOperator = _compOperator;
         // R_atom mirrors the first right-hand atom. A null R_atoms gives a null R_atom, while an
         // empty array throws ArrayIndexOutOfBoundsException.
         this.R_atom = (_R_atoms == null) ? null : _R_atoms[0];
         this.R_atoms  = _R_atoms;
         this.filterExprTree = filterExprTree;
         // Only =, !=, SAMETERM and DIFFTERM count as equality-based. The ordering operators and
         // every other operator leave eqBasedComp false. _compOperator must be non-null.
         if ((_compOperator.equals("=")) || (_compOperator.equals("!=")) || (_compOperator.equals("SAMETERM")) || (_compOperator.equals("DIFFTERM")))
            this.eqBasedComp = true;
         else if ((_compOperator.equals(">")) || (_compOperator.equals(">=")) || (_compOperator.equals("<")) || (_compOperator.equals("<=")))
            this.eqBasedComp = false;
         else
            this.eqBasedComp = false;
         this.RelExprFlags = RelExprFlags;
         this.procAtLevel  = null;
         this.MASK_atom    = null;
         this.notNegatedFilterLevel = 0;
      }
      public RelExpr(ASTTripleAtom _L_atom, String _compOperator, ASTTripleAtom _R_atoms[], Filter filterExprTree, long RelExprFlags, ASTTripleAtom MASK_atom)
      {
         this(_L_atom, _compOperator, _R_atoms, filterExprTree, RelExprFlags);
         this.procAtLevel = null;
         // procAtLevel is already null after this(...). This constructor only adds MASK_atom.
         this.MASK_atom = MASK_atom;
      }

      public String getMask() {
        // A missing mask yields an empty string rather than null.
        return (MASK_atom == null) ? "" : MASK_atom.name;
      }

      public boolean isNegated() {
        // An odd level means the expression sits under an odd number of negations, so level 2
        // counts as not negated. In Java a negative odd level gives -1 % 2 == -1, so it also
        // counts as not negated.
        return (this.notNegatedFilterLevel % 2 == 1);
      }

      public void setNotNegatedFilterLevel(int notNegatedFilterLevel) {
        this.notNegatedFilterLevel = notNegatedFilterLevel;
      }

      public int getNotNegatedFilterLevel() {
        return notNegatedFilterLevel;
      }

      public String toString() {
        String retval;
        // filterExprTree is dereferenced unconditionally here, so toString() requires it to be
        // non-null. The other atoms are checked for null.
        retval = "RelExpr [RelExprFlags=" + RelExprFlags + "]: filterExprTree =>\n" + this.filterExprTree.toString() 
                + ((isNegated()) ? "\n negation is ON" : "\n negation is OFF")
                + ((compOperator != null) ? "\n " + compOperator : "")
                + ((L_atom  != null) ?  "\n  " +   L_atom.toString() : "") 
                + ((R_atom  != null) ?  "\n  " +   R_atom.toString() : "") 
                + "\n  procAtLevel=" + procAtLevel
                + ((MASK_atom  != null) ?  "\n  " +   MASK_atom.toString() : "");
        retval += "\nR_atoms array: ";
        if (R_atoms != null) {
          retval += "length=" + R_atoms.length;
          for (int idx=0; idx < R_atoms.length; idx++)
            retval += "\n{" + ((R_atoms[idx] != null) ? R_atoms[idx].toString() : "NULL") + "}";
        }
        return (retval);
      }

      public String getRelExprString()
      { 
        // Requires both L_atom and R_atom to be non-null.
        return (this.L_atom.name + " " + this.compOperator + " " + this.R_atom.name);
      }
    }

    private class UArowNatSelectInfo {
      public String sqlSubq;
      public String sqlSubq_SELECT_str;
      public String sqlSubq_FROM_str;
      public String sqlSubq_WHERE_str;
      public Integer selListEndpos;
      public Map<String, List<String>> colList_for_var;

      public UArowNatSelectInfo() {
        sqlSubq = "";
        sqlSubq_SELECT_str = ""; sqlSubq_FROM_str = ""; sqlSubq_WHERE_str = "";
        // A value of -1 means the end position of the select list has not been set.
        selListEndpos = new Integer(-1);
        colList_for_var = new HashMap();
      }
      
      /* Copy all string values and a copy of each list in colList_for_var */
      public UArowNatSelectInfo(UArowNatSelectInfo uascl_info) {
        // Strings and the Integer are immutable, so sharing them with the source is harmless. Only
        // the column lists need the element-by-element copy below, so that later changes to one
        // object's lists do not affect the other.
        sqlSubq = uascl_info.sqlSubq; 
        sqlSubq_SELECT_str = uascl_info.sqlSubq_SELECT_str; 
        sqlSubq_FROM_str   = uascl_info.sqlSubq_FROM_str; 
        sqlSubq_WHERE_str  = uascl_info.sqlSubq_WHERE_str;
        selListEndpos = uascl_info.selListEndpos;
        colList_for_var = new HashMap();
        // Each key gets its own new list, so the copy shares no list with the source.
        for (String larger_outer_Var : uascl_info.colList_for_var.keySet()) {
          List colList_for_var_lstCopy = new ArrayList();
          List uascl_info_colList_for_var_lst = uascl_info.colList_for_var.get(larger_outer_Var);
          int elemCount = uascl_info_colList_for_var_lst.size();
          for (int idx = 0; idx < elemCount; idx++)
            colList_for_var_lstCopy.add((String)(uascl_info_colList_for_var_lst.get(idx)));

          this.colList_for_var.put(larger_outer_Var, colList_for_var_lstCopy);
        }
      }
      
      /* The replace parameters may be used to introduce natVar_outerPred_innerPred mapped aliases in the select list */
      public UArowNatSelectInfo(UArowNatSelectInfo uascl_info, String big_outer_Var, String outerPred_alias, String small_outer_Var, String natVar_alias) {
        // Copies first, then replaces the copied map with an alias-substituted one. The source
        // object is never modified.
        this(uascl_info);
        this.colList_for_var = this.getColList_for_var_instance(big_outer_Var, outerPred_alias, small_outer_Var, natVar_alias);
      }
              
      /**
       * The first list registered for a variable wins. A duplicate variable is logged and reported
       * as false, and the existing list is left unchanged. The list is stored as given, not
       * copied.
       */
      public boolean add_ColList_for_var(String var, List<String> colList) {
        if (!this.colList_for_var.containsKey(var))
          this.colList_for_var.put(var, colList);
        else { 
          log("UArowNatSelectInfo.add_collist_for_var: colList already exists for var=" + var + " : colList=" + this.colList_for_var.get(var) + " | colList param :" + colList);
          return false;
        }
        return true;
      }

      /* The replace parameters may be used to introduce natVar_outerPred_innerPred mapped aliases in the select list */
      public void addVarInfoFrom(UArowNatSelectInfo uascl_info_in,  String big_outer_Var, String outerPred_alias, String small_outer_Var, String natVar_alias) {
        String larger_outer_Var;
        for (Iterator itr = uascl_info_in.colList_for_var.keySet().iterator(); itr.hasNext(); ) {
          larger_outer_Var = (String)itr.next();
          // Variables already present here keep their own column list. Only variables missing from
          // this object are copied in, with aliases substituted.
          if (!this.colList_for_var.containsKey(larger_outer_Var)) {
            List col_list_for_var = uascl_info_in.colList_for_var.get(larger_outer_Var);

            List col_list_newCopy = new ArrayList(col_list_for_var.size());
            Iterator itr_2 = col_list_for_var.iterator();
            while (itr_2.hasNext())
                col_list_newCopy.add(((String)itr_2.next()).replaceAll(big_outer_Var, outerPred_alias).replaceAll(small_outer_Var, natVar_alias));

            this.colList_for_var.put(larger_outer_Var, col_list_newCopy);
          }
        }
      }

      /**
       * Builds a new map with new lists and leaves this object's colList_for_var unchanged. The
       * regex rules of replaceAll apply to the names and aliases here as well.
       */
      public HashMap<String, List<String>> getColList_for_var_instance(String big_outer_Var, String outerPred_alias, String small_outer_Var, String natVar_alias) {
        String larger_outer_Var;
        HashMap<String, List<String>> new_colList_for_var = new HashMap();

        for (Iterator itr = this.colList_for_var.keySet().iterator(); itr.hasNext(); ) {
          larger_outer_Var = (String)itr.next();
          List col_list_for_var = this.colList_for_var.get(larger_outer_Var);

          List col_list_newCopy = new ArrayList(col_list_for_var.size());
          // The new list goes into the map before it is filled. This is fine because it is filled
          // right below, before the method returns.
          new_colList_for_var.put(larger_outer_Var, col_list_newCopy);

          Iterator itr_2 = col_list_for_var.iterator();
          while (itr_2.hasNext())
              col_list_newCopy.add(((String)itr_2.next()).replaceAll(big_outer_Var, outerPred_alias).replaceAll(small_outer_Var, natVar_alias));
        }

        return(new_colList_for_var);
      }

      public String toString() {
        return("sqlSubq=" + sqlSubq + " : selListEndpos=" + selListEndpos + " : colList_for_var=" + colList_for_var
               + "\nsqlSubq_SELECT_str=" + sqlSubq_SELECT_str 
               + "\nsqlSubq_FROM_str=" + sqlSubq_FROM_str 
               + "\nsqlSubq_WHERE_str=" + sqlSubq_WHERE_str 
               + "\ncolList_for_var: " + colList_for_var 
              );
      }
    }

    private class COptNatCondition {
      public String notOptChosenExpr;
      public String optNatCondition;

      public COptNatCondition() {
        notOptChosenExpr = "";
        optNatCondition = "";
      }

      public String toString() {
        return ("notOptChosenExpr=" + notOptChosenExpr
                + "\n   optNatCondition=" + optNatCondition + "\n"
               );
      }
    }

    private class NatVarOpt_Structure
    {
        private String   var;

        /**
         * Local copies of the RRTabRowInfo mapping-expression type codes, so comparisons in this
         * class can use the short names.
         */
        private int    TEMPLATE = RRTabRowInfo.MapExprType_TEMPLATE, 
                       CONSTANT = RRTabRowInfo.MapExprType_CONSTANT,
                       COLUMN   = RRTabRowInfo.MapExprType_COLUMN;

        private String subjectPos;
        private Integer sTFT_idx;
        private HashMap<String, HashSet<Integer>> TFTidxSet_for_CSRAlias;
        private HashMap<Integer, HashMap<String, Integer>> natVarCountForAlias_for_TFTidx;

        private HashMap<Integer, HashMap<Integer, HashSet<String>>> TFTidx_occInfoSet_pairs_for_pos;

        /**
         * A new instance has no subject position, no subject TFT index (-1) and empty per-alias
         * and per-TFT maps.
         */
        public NatVarOpt_Structure(String var)
        {
          this.var                     = var;
          this.subjectPos              = "";
          // -1 marks that no subject TFT index has been recorded yet.
          this.sTFT_idx                = new Integer(-1);
          this.TFTidxSet_for_CSRAlias  = new HashMap();
          this.natVarCountForAlias_for_TFTidx = new HashMap();
          this.TFTidx_occInfoSet_pairs_for_pos = new  HashMap<Integer, HashMap<Integer, HashSet<String>>> ();
        }

        String getVar() { return(this.var); }

        public boolean isValidForGeometryVar(int TFTidx)
        {
          // TFTidx must be a valid index into the shared TFTinfoGlobalList of the enclosing
          // RelationalBGP.
          TFTinfo tftInfo = (TFTinfo)TFTinfoGlobalList.get(TFTidx);
          // The termType null check must come first. datatype_family is then dereferenced without
          // a check, so it must be non-null whenever termType is the r2rml Literal IRI.
          if ((tftInfo.termType != null) &&
              (tftInfo.termType.equals("<http://www.w3.org/ns/r2rml#Literal>")) &&
              (tftInfo.datatype_family.equals("SDO_GEOMETRY")) 
             ) 
              return (true);
          else
            return (false);
        }
    }

}
