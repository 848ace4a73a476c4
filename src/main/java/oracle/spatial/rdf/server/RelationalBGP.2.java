package oracle.spatial.rdf.server;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * The RelationalBGP represents a relational join between one or more UA rows.
 * 
 */
public class RelationalBGP implements SPARQLBGP {

  /**
   * Maps a CSR key to its CSRinfo. MCSR reads it by the keys in CSRKeyList.
   */
  private Map<String, CSRinfo> CSRinfo_for_CSRkey;
  
  // Tmaps whose aliases must not be reused when looked up through the vTaM
  private HashSet<String> Tmaps_with_nonUnique_Smaps;
  
  /**
   * MCSR represents multiple CoreSQLRelation whose answer can be combined with groupby at user-requested view for all relations
   * that is to say, these QuadMapList in CoreSQLRelation should have the same combination of QuadMapList across all BGP
   *
   */
  private class MCSR {
    // keys of the CSRs combined in this MCSR
    private List<String> CSRKeyList;
    
    // one var+Tmap -> table alias map per UA row
    private ArrayList<Map<String, String>> vTaMArray;

    /**
     * vTaMArray_snapshot
     * We take in a snapshot of vTaMArray before processing each vtm Stack, and store this in vTaMArray_snapshot
     * we use this as a snapshot to populate a new vtm structure when creating a new CSR
     */
    private List<Map<String, String>> vTaMArray_snapshot = null;
    
    private Map<String, ACRinfo> ACRinfo_for_acr;
    private List<UArowNatSelectInfo> UArowNatSelectInfoArray = null;
    /**
     * Both row numbers stay -1 until set.
     */
    private int lastInvalidUArowNum = -1;
    private int lastValidUArowNum = -1;
    
    public List<String> getFromArray() {
      int UArowsCount = this.getUArowsCount();
      log("[MCSR getFromArray] ENTERING: UArowsCount="+UArowsCount);
      log("[MCSR getFromArray] computing the common from clause for CSRs");
      
      List<String> listFrom = new ArrayList<String>(UArowsCount);
      
      // initialise to empty String
      for (int i=0; i<UArowsCount; i++)
        listFrom.add(i, "");
    
      // for each CSR in the MCSR
      for (String CSRkey : CSRKeyList) {
        log("[MCSR getFromArray]  CSRkey: " + CSRkey);
        
        CSRinfo CSRelem = CSRinfo_for_CSRkey.get(CSRkey);
      
        log("fromArray for this CSR [size="+CSRelem.fromArray.size()+"]: " + CSRelem.fromArray);
        
        log("[MCSR getFromArray]  CSRelem.CSR_TmapSet.size(): " + CSRelem.CSR_TmapSet.size());
        Iterator<String> iter = CSRelem.CSR_TmapSet.iterator();
        if (iter.hasNext()) {
          for (int UArowIdx_for_MCSR=0; UArowIdx_for_MCSR<UArowsCount; UArowIdx_for_MCSR++) {
            // use the modulus, as we support having more UArows relationships (e.g., rcd & creator) than there exists in a given CSR
            int UArowIdx_for_CSR = UArowIdx_for_MCSR % CSRelem.fromArray.size();
            log("[MCSR getFromArray]     -     UArowIdx_for_MCSR: " + UArowIdx_for_MCSR + 
                " \t  UArowIdx_for_MCSR%CSRelem.fromArray.size() = " + UArowIdx_for_MCSR + "%" + CSRelem.fromArray.size() + " = " + UArowIdx_for_CSR);
                          
            // The Tmaps are handed out round-robin across MCSR rows. With Tmaps A,B and 3 rows,
            // the rows get A, B, A.
            if (!iter.hasNext()) {
              // past the last Tmap, so set iterator back to first element
              iter = CSRelem.CSR_TmapSet.iterator();
              log("[MCSR getFromArray]     -  ... restarting the TmapSet iterator");
            }
            String currTmap = iter.next();
            log("[MCSR getFromArray]        -         Tmap: " + currTmap);
          
            String fromExpr = ", " + CSRelem.get_fromLtabPlusAlias_for_Tmap().get(currTmap);
            log("[MCSR getFromArray]        -     fromExpr: " + fromExpr);
            
            // only rows whose alias is the CSR's own alias contribute a FROM expression
            if (!CSRelem.sAliasArray.get(UArowIdx_for_CSR).equals(CSRelem.getCSRAlias()))
              fromExpr = "";
            
            String prevFrom = listFrom.get(UArowIdx_for_MCSR);
            log("[MCSR getFromArray]        - prevFromExpr: " + prevFrom);
            // Every non-empty entry starts with ", ", so it can be appended directly after an
            // existing FROM list.
            String newFrom = prevFrom.equals("") ? fromExpr : prevFrom+fromExpr;
            log("[MCSR getFromArray]        -  newFromExpr: " + newFrom);
            listFrom.set(UArowIdx_for_MCSR, newFrom);
          }
        }
      }

      
      return listFrom;
    }
    
    
    
    public List<String> getCondArray() {
      int UArowsCount = this.getUArowsCount();
      List<String> listCond = new ArrayList<String>(UArowsCount);
      
      for (String CSRkey : CSRKeyList) {
        for (int i=0; i<UArowsCount; i++) {
          // The entry for row i is created on the first CSR pass. Later CSRs append to it.
          if (listCond.size()==i)
            listCond.add(i, "");
          
          CSRinfo CSRelem = CSRinfo_for_CSRkey.get(CSRkey);
          // use the modulus, as we support having more UArows relationships (e.g., rcd & creator) than there exists in a given CSR
          int UArowIdx_for_CSR = i % CSRelem.getUArowsCount();
          String prevCond = listCond.get(i);
          // add the /**/ to the condition, but only for UA rows matching with a lower index
          String delimiter = "";
          if (UArowIdx_for_CSR < i)
            delimiter = "/**/";
          String newCond = delimiter + CSRelem.condArray.get(UArowIdx_for_CSR);
            // Conditions from successive CSRs are concatenated with no separator between them.
            listCond.set(i, prevCond + newCond);
        }
      }
      
      return listCond;
    }
    
    
    
    /**
     * multiplyVTaM appends to this.vTaMArray copies of the rowBlockSize rows
     * starting at uaStartPos.
     * @param uaStartPos
     * @param rowBlockSize
     */
    public void multiplyVTaM(int uaStartPos, int rowBlockSize) {
      log("in multiplyVTaM(): INPUT => UAstartPos="+uaStartPos+" rowBlock_size="+rowBlockSize);
      log("BEFORE MULTIPLYING: vTaMArray [size="+vTaMArray.size()+"]: " + vTaMArray);
      
      // uaStartPos+rowBlockSize must not exceed the size before the call. With size 2, start 0 and
      // block 2, the size becomes 4 and rows 2,3 are copies of rows 0,1.
      for (int i=0; i<rowBlockSize; i++) {
        // This copy is a HashMap, so unlike the LinkedHashMap rows it does not keep insertion
        // order.
        Map<String, String> childMap = new HashMap<String, String>(vTaMArray.get(uaStartPos + i));
        vTaMArray.add(childMap);
      }
      
      log("AFTER MULTIPLYING: vTaMArray [size="+vTaMArray.size()+"]: " + vTaMArray);
    }
      
    
    
    
    public void populate_vTaMArray(int UAstartPos, int rowBlock_size) throws RDFException {
      // take the vTaM_snapshot and add that to each entry in the vTaMArray, creating a new entry if required.

      log("ENTER: populate_vTaMArray: vTaMArray.size()="+vTaMArray.size()+": "+vTaMArray);
      
      for (int i=0; i<rowBlock_size; i++) {
        // populate_vTaMArray:  for each UArow
        int UArowIdx = UAstartPos + i;
        // Rows already present are left untouched. A row exactly at the end is appended, and any
        // gap throws.
        if (UArowIdx < vTaMArray.size()) {
          // nothing to do, memory already allocated
          log("vTam element already exists at UArowIdx="+UArowIdx);
        }
        else {
          // allocate memory for the new vTam
          if (UArowIdx == vTaMArray.size()) {
            log("[populate_vTaMArray] UArowIdx: "+UArowIdx);
            
            // create a copy for new vTam with same contents as vTaM_snapshot
            List<Map<String, String>> snapshot = get_vTaMArray_snapshot();
            // The snapshot is indexed by the offset within the block, not by UArowIdx. When it is
            // non-empty, it must hold at least rowBlock_size entries.
            Map<String, String> vTaM_snapshot = snapshot.size()>0 ? snapshot.get(i) : new LinkedHashMap<String, String>(); 
            log("[populate_vTaMArray] vTaM_snapshot: "+vTaM_snapshot);
            Map<String, String> childMap = new LinkedHashMap<String, String>(vTaM_snapshot);
            vTaMArray.add(childMap);
          }
          else
            throw new RDFException("UArowIdx=" + UArowIdx + " is beyond vTaMArray.size()=" + vTaMArray.size());
        }
      }
      
      log("EXIT: populate_vTaMArray: vTaMArray.size()="+vTaMArray.size()+": "+vTaMArray);
    }

    
    public boolean addTableAliasForVarTmap(String CSRkey, int UArowIdx, String var, String Tmap, String tblAlias) throws RDFException {
      // make sure the varTmapTableAlias hashmap is allocated memory
      log("[MCSR addTableAliasForVarTmap] in addTableAliasForVarTmap(): csrKey=" + CSRkey + " UArowIdx=" + UArowIdx +
          " var="+var+" Tmap="+Tmap+" tableAlias="+tblAlias);
        
      CSRinfo CSRelem = CSRinfo_for_CSRkey.get(CSRkey);
      if (CSRelem == null)
        throw new RDFException("[MCSR vTaM] Error attempting to access an invalid CSR: " + CSRkey);
      
      // use the modulus, as we support having more UArows relationships (e.g., rcd & creator) than there exists in a given CSR
      int UArowIdx_for_CSR = CSRelem.getUArowsCount() > 0 ? UArowIdx % CSRelem.getUArowsCount() : UArowIdx;
      log("[MCSR addTableAliasForVarTmap] UArowIdx: "+UArowIdx + "   UArowIdx_for_CSR: " + UArowIdx_for_CSR);

      
      boolean wasAdded = false;
      
      log("[MCSR addTableAliasForVarTmap] wasAdded="+wasAdded);
  
      // var and Tmap are joined with no separator, so ("a","bc") and ("ab","c") share a key.
      String varTmap = var + Tmap;
      log("[MCSR addTableAliasForVarTmap] varTmap="+varTmap);
      
      Map<String, String> varTmapTableAlias = null;
      
      log("[MCSR addTableAliasForVarTmap] BEFORE: this.vTaMArray.size()="+this.vTaMArray.size());

      
      if (UArowIdx < this.vTaMArray.size()) {
        // there is memory allocated for this UArow
        log("[MCSR addTableAliasForVarTmap] UArowIdx "+UArowIdx+" already has its varTmapTableAlias map memory allocation");
        varTmapTableAlias = this.vTaMArray.get(UArowIdx); 
      }
      else {
        // a new element, allocate memory for this UArowIdx
        log("[MCSR addTableAliasForVarTmap] UArowIdx "+UArowIdx+" requires its varTmapTableAlias map memory allocation");
        log("[MCSR addTableAliasForVarTmap] instantiation of a new vTaM element using the vTaMArray_snapshot");
        List<Map<String, String>> snapshot = get_vTaMArray_snapshot();
        // Here the snapshot is indexed by the CSR row, which differs from populate_vTaMArray.
        Map<String, String> vTaM_snapshot = snapshot.size()>0 ? snapshot.get(UArowIdx_for_CSR) : new LinkedHashMap<String, String>(); 
        log("[MCSR addTableAliasForVarTmap] vTaM_snapshot: "+vTaM_snapshot);
        varTmapTableAlias = new LinkedHashMap<String, String>(vTaM_snapshot);
        // Adding at exactly size() appends. Any larger UArowIdx throws IndexOutOfBoundsException.
        this.vTaMArray.add(UArowIdx, varTmapTableAlias);
      }
      
      log("[MCSR addTableAliasForVarTmap] AFTER: this.vTaMArray.size()="+this.vTaMArray.size());
      

      // if the VTM alias doesn't exist yet, put it there
      
      if (varTmapTableAlias.containsKey(varTmap) == false) {
        
        log("[MCSR addTableAliasForVarTmap] BEFORE varTmapTableAlias for UArowIdx "+UArowIdx+": "+varTmapTableAlias);
        log("[MCSR addTableAliasForVarTmap] Adding new varTmap -> tableAlias:" + varTmap + " -> " + tblAlias);

        varTmapTableAlias.put(varTmap, tblAlias);
        wasAdded = true;
        
        log("[MCSR addTableAliasForVarTmap] AFTER varTmapTableAlias for UArowIdx "+UArowIdx+": " + varTmapTableAlias);
      }
      else {
        log("[MCSR addTableAliasForVarTmap] varTmapTableAlias for UArowIdx "+UArowIdx+" already contains varTmap -> tableAlias:"+varTmap+" -> "+tblAlias);
      }
      
      return wasAdded;
    }

    
    
    
    public String getTableAliasForVarTmap(String CSRkey, int UArowIdx, String var, String Tmap) throws RDFException {

      log("[MCSR getTableAliasForVarTmap] in getTableAliasForVarTmap(): csrKey=" + CSRkey + " UArowIdx=" + UArowIdx +
          " var="+var+" Tmap="+Tmap);
      
      Map<String, String> varTmapTableAlias = null;
      
      
      // A row that has not been allocated yet has no aliases, so the result is null.
      if (this.vTaMArray.size() <= UArowIdx) {
        // mapping does not exist for this index
        log("[MCSR getTableAliasForVarTmap] vTaM element does NOT exist for UArowIdx="+UArowIdx+": vTaMArray.size()="+this.vTaMArray.size()+": "+this.vTaMArray);
        varTmapTableAlias = null;
      }
      else {
        log("[MCSR getTableAliasForVarTmap] vTaM for UArowIdx="+UArowIdx+": "+this.vTaMArray.get(UArowIdx));
        
        varTmapTableAlias = this.vTaMArray.get(UArowIdx); 
        
        String varTmap = var + Tmap;
        String tblAlias = varTmapTableAlias.get(varTmap);

        // aliases of Tmaps with non-unique Smaps are never reused
        if (Tmaps_with_nonUnique_Smaps.contains(Tmap) && tblAlias != null) {
          log("varTmap="+varTmap+" is in Tmaps_with_nonUnique_Smaps... then we do not reuse the previously seen Alias="+tblAlias);
          tblAlias = null;
        }
        
        log("getTableAliasForVarTmap: RETURN tableAlias="+tblAlias);
        
        return tblAlias;
      }
      
      return null;
      
    }
    
    
    
    
    // we want to use the VTM stored at the start of this MCSR
    public void take_vTaMArray_snapshot() {
      // Each row is copied so that later puts into vTaMArray leave the snapshot unchanged.
      this.vTaMArray_snapshot = new ArrayList<Map<String, String>>();
      for (Map<String, String> vTaM : this.vTaMArray) {
        Map<String, String> vTaM_copy = new LinkedHashMap<String, String>(vTaM); // preserve the order
        this.vTaMArray_snapshot.add(vTaM_copy);
      }
      log("[MCSR take_vTaMArray_snapshot]: "+this.vTaMArray_snapshot);
    }
    
    
    public List<Map<String, String>> get_vTaMArray_snapshot() {
      log("[MCSR get_vTaMArray_snapshot]: "+this.vTaMArray_snapshot);
      // This is null until take_vTaMArray_snapshot has been called.
      return this.vTaMArray_snapshot;
    }
    
    
    
    
    
    public ACRinfo putACRinfo_for_AliasComponentRRrowid(String tableAlias , String component, String rrRowid, ACRinfo acr) {
      // key is alias, component and rowid joined by "+"
      String acrKey = tableAlias + "+" + component + "+" + rrRowid; 
      // Returns the ACRinfo previously stored under this key, or null if there was none.
      ACRinfo acrInfo = ACRinfo_for_acr.put(acrKey, acr);
      log("ADDED acr: " + acrKey + " --> " + acr.toString());
      return acrInfo;
    }


    public ACRinfo getACRinfo_for_AliasComponentRRrowid(String tableAlias , String component, String rrRowid) {
      // key is alias, component and rowid joined by "+"
      String acrKey = tableAlias + "+" + component + "+" + rrRowid; 
      return ACRinfo_for_acr.get(acrKey);
    }

    
    public int getUArowsCount() {
      // The UA row count is defined by the number of vTaM rows, so it grows as rows are added.
      return vTaMArray.size();
    }
    
    
    public List<UArowNatSelectInfo> getUArowNatSelectInfoArray() {
      
      // The array is sized by the row count at the first call. Rows added afterwards get no entry.
      if (UArowNatSelectInfoArray == null) {
        UArowNatSelectInfoArray = new ArrayList<UArowNatSelectInfo>(this.getUArowsCount());
        for (int i=0; i<this.getUArowsCount(); i++) {
          new UArowNatSelectInfo();
          UArowNatSelectInfoArray.add(i, new UArowNatSelectInfo());
        }
      }
      
      return UArowNatSelectInfoArray;
    }
    
    
    public void setLastInvalidUArowNum(int lastInvalidUArowNum) {
      this.lastInvalidUArowNum = lastInvalidUArowNum;
    }
    
    public int getLastInvalidUArowNum() {
      return lastInvalidUArowNum;
    }
    
    public void setLastValidUArowNum(int lastValidUArowNum) {
      this.lastValidUArowNum = lastValidUArowNum;
    }
    
    public int getLastValidUArowNum() {
      return lastValidUArowNum;
    }
    
    
    
    
    
    
    // appends slice sliceNum of strToPrint as a fixed-width cell; returns true if more text remains after this slice
    // an empty first slice is printed as "----"
    private boolean printCellAtLine (StringBuffer sb, int CELL_WIDTH, String strToPrint, int sliceNum) {
      boolean rslt = false;

      
      // The stride equals the cell width, so slices abut without overlap. Slice n covers
      // characters n*W up to n*W+W; with W=10, slice 2 is characters 20 to 29.
      int CELL_WIDTH_PLUS_BORDER = CELL_WIDTH;
      
      String strCellFormat = "\t%-" + CELL_WIDTH + "s";
      
      
      // An empty or blank value still prints a visible marker in the first slice.
      if (sliceNum==0  &&  strToPrint.trim().length()==0)
        strToPrint = "----";
      
      int startIdx = CELL_WIDTH_PLUS_BORDER * sliceNum;
      int endIdx = Math.min( startIdx + CELL_WIDTH, strToPrint.length());
      // Nothing is appended once the slice starts past the end of the string.
      if (startIdx < strToPrint.length() && endIdx>0)
      sb.append(String.format(strCellFormat, strToPrint.substring(startIdx , endIdx) ));
      
      
      endIdx++; 
      if (endIdx < strToPrint.length())
        rslt = true;
      
      return rslt;
    }
    
    
    
    
    
  } // END nested MCSR class

}
