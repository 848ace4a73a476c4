package oracle.spatial.rdf.server;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelationalBGP implements SPARQLBGP
{
  
  private BasicGraphPattern bgp;
  
  // map CSRAlias to CSRInfo
  private Map<String, CSRinfo> CSRinfo_for_CSRAlias;
  
  // map SBJ or OBJ Variable to a Set of occurrence positions.
  // For each varStr, we keep a occPosSet, which has the set of occPos as defined in TripleInfo
  // The Map is keyed at the first level by the variable name, and at the second level by the CSR Alias
  private Map<String, Map<String, Set<String>>> occPosSet_for_CSRAlias_for_var;
  
  /**
   * Divides occPosSet_for_CSRAlias_for_var into multiple occPosSet_for_var for TFTidx
   * based on the table field type index associated with variable in rowLayoutInfo
   * A given variable may be present in different table field types in one or more
   * row layouts of a given CSR table.
   * 
   * The returned Map maps the TFTidx to the occPosSet
   */
  
  public Map<Integer, Set<String>> getOccPosSet_for_TFTidx(String var, String csrAlias, int uaRowNum) {
    log("[getOccPosSet_for_TFTidx] ENTERING: var=" + var + " CSRAlias=" + csrAlias + " UArowNum=" + uaRowNum);
    // var must already be a key here and csrAlias must have an entry under it, otherwise a
    // NullPointerException follows. uaRowNum is then wrapped onto the CSR's UA rows, e.g. 7 with 3
    // rows picks row 1, and a count of zero throws ArithmeticException.
    Set<String> occPosSet = occPosSet_for_CSRAlias_for_var.get(var).get(csrAlias);
    
    // fetch the CSRinfo for this CSR Alias
    CSRinfo csr_info = CSRinfo_for_CSRAlias.get(csrAlias);
    
    // find the relevant row layout
    int UArowNum = uaRowNum % csr_info.getUArowsCount();
    
    Set<Integer> TFTset = new LinkedHashSet<Integer>();
    // Linked collections keep groups in the order their TFTidx is first met in occPosSet, and each
    // occPos lands in exactly one group.
    Map<Integer, Set<String>> occPosSet_for_TFTidx = new LinkedHashMap<Integer, Set<String>>();
    Set<String> occPos_set_for_TFTidx = null;
    
    log("Traversing occPosSet: " + occPosSet);
    
    // traverse occPosSet
    for (String occPos : occPosSet) {
      log("   occPos=" + occPos);
      
      // get the Var and TripleTabRowNum corresponding to this occPos
      String[] tmp = occPos.split(":");
      // Each occPos must read "<varDesc>:<rowNum>", e.g. a suffix ":3" selects triple-table row 3.
      // A missing colon or a non-numeric row throws.
      String _VAR_DESC = tmp[0];
      Integer TRIPLETABLE_rowNum = Integer.valueOf(tmp[1]);
      
      // compute the TFTidx for this VarRef in this row layout
      RowRepInfo rri = csr_info.getRRrowInfo(UArowNum, TRIPLETABLE_rowNum);
      Integer TFTidx = rri.getTFTidx(_VAR_DESC);
      
      // The group for a TFTidx is created the first time that index appears.
      occPos_set_for_TFTidx = occPosSet_for_TFTidx.get(TFTidx);
      if (occPos_set_for_TFTidx == null) {
        occPos_set_for_TFTidx = new LinkedHashSet<String>();
        occPosSet_for_TFTidx.put(TFTidx, occPos_set_for_TFTidx);
      }
      occPos_set_for_TFTidx.add(occPos);
    }
    log("[getOccPosSet_for_TFTidx] RETURNING: occPosSet_for_TFTidx [keySet().size()=" + occPosSet_for_TFTidx.keySet().size() + "]: " + occPosSet_for_TFTidx);
    return occPosSet_for_TFTidx;
  }
    
  @Override
  public SPMComponents extractSPMComponents()  {
    SPMComponents xx = new SPMComponents();
    return xx;
  }
 
  
  @SuppressWarnings("unused")
private static void printMapSet(HashMap<String ,Set<String>> predicatesPerSubjTripA, SQLGenContext r2rctx) {
    
   	for (String key : predicatesPerSubjTripA.keySet()) {
      
   		log_static("Set defined for " + key , r2rctx.R2RFlags);
   		
            Set<String> valueSet = predicatesPerSubjTripA.get(key);
   		log_static(" corresponding set values : " , r2rctx.R2RFlags);
   		
           for (String KeySet : valueSet) {
              log_static(" : " + KeySet , r2rctx.R2RFlags);
           }
        }
      log_static("\n" , r2rctx.R2RFlags);
  }
  
   
  private static void printMapList(HashMap<String ,List<String>> predicatesPerSubjTripA, SQLGenContext r2rctx) {
    
   	for (String key : predicatesPerSubjTripA.keySet()) {
   		log_static("Predicate Set defined for Subject Variable " + key , r2rctx.R2RFlags);
   		List<String> valueSet = predicatesPerSubjTripA.get(key);
   		log_static(" corresponding predicate list : " , r2rctx.R2RFlags);
           for (String KeySet : valueSet) {
   			log_static(" : " + KeySet , r2rctx.R2RFlags);       
           }
        }
   	log_static("\n" , r2rctx.R2RFlags); 
     }
  
  private static void printMap(HashMap<String, String> trpsPerTableFieldTypeA, SQLGenContext r2rctx) {
	for (String Key : trpsPerTableFieldTypeA.keySet()) {
	 String Value = trpsPerTableFieldTypeA.get(Key);
	    log_static("Entry in set = : " + Key + "  " + Value , r2rctx.R2RFlags);	      
	   }
	  log_static("\n" , r2rctx.R2RFlags); 
  }


@Override
public String toString(String headerLinePrefix)
{
  // Delegates to the wrapped pattern, so bgp must be set before this is called.
  return bgp.toString(headerLinePrefix);
  
}

  /**
   * Being a non-static inner class, an instance can only be created through an enclosing
   * RelationalBGP.
   */
  public class SpatialArgTypeException
    extends SpatialFilterHandler.SpatialArgException
  {
    SpatialArgTypeException(String str)
    {
      super(str);
    }
}
}
