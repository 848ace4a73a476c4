package oracle.spatial.rdf.server;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Basic graph pattern whose triple patterns are matched against R2RML mapping rows (RR rows)
 * grouped by Tmap; the maps below hold that matching and the subject groups (CSRs) built from it.
 */
public class RelationalBGP implements SPARQLBGP {
  private BasicGraphPattern bgp;

  private SQLGenContext ctx = null;

  /**
   * Keys of CSRs to be split into one CSR per triple pattern.
   */
  private List<String> breakTpatCSRList = new ArrayList<String>();
  private HashMap<String, RRTabRowInfo> RRrowInfo_for_MatchingRow; //Map <RRrowid, RRTabRowInfo>
  private HashMap<String, Set<String>> RRrowSet_for_TriplePattern; //Map <tp_key => RRrowidSet>
  private HashMap<String, String> Subj_for_TpatCSRGroup;           //Map <SubjTmapSet_key, Subj>
  private HashMap<String, Set<String>> TmapSet_for_TpatCSRGroup;  //Map <SubjTmapSet_key, TmapSet (set of Tmaps from matching RR rows)>
  private HashMap<String, Set<String>> TpatSet_for_TpatCSRGroup;   //Map <SubjTmapSet_key, TpatSet (set of tp_keys)>
  private HashMap<String, String> CSRAlias_for_TpatCSRGroup;      //Map <SubjTmapSet_key, CSRAlias>
  private HashMap<String, TriplesBlock> TpatInfo_for_TpatKey;      //Map <tp_key, Triplesblock for that tp>
  private HashMap<String, String> LtabExpr_for_Tmap;       //Map <Tmap, rowsrc>
  private HashMap<String, String> SubjExpr_for_Tmap;       //Map <Tmap, sTermType+RRrowInfo.sExprType+RRrowInfo.sExpr>
  private HashMap<String, Integer> sTFT_idx_for_Tmap;       //Map <Tmap, sTFT_idx>
  private HashMap<String, String> SubjRRrowid_for_Tmap;  //Map <Tmap, RRrowid>

  private List<TriplesBlock> dummyTBList;
  private int graph_use_mode;

  private boolean is_bgp_graph_a_var;

  /**
   * Groups the BGP's triple patterns into CSRs, keyed by the subject plus the sorted Tmaps of the
   * RR rows matching each pattern, and fills the per-Tmap row source and subject maps along the
   * way. It then splits the CSRs listed in breakTpatCSRList into one-pattern CSRs.
   */
  private void prepareForBuildSQL() throws RDFException, SQLException {
    log("Entered: pfbs");
    log("Structures involved here are:");
    log("===============================================:");
    log("[Use] RRrowSet_for_TriplePattern:         Map => <tp_key, RRrowSet(actually, RRrowidSet)>");
    log("[Use] RRrowInfo_for_MatchingRow:          Map => <RRrowid, RRrowInfo(actually, RRTabRowInfo)>");
    log("-----");
    log("[Pop] TpatInfo_for_TpatKey:               Map => <tp_key, TriplesBlock>");
    log("[Pop] LtabExpr_for_Tmap:                  Map => <Tmap, rowsrc>");
    log("[Pop] SubjExpr_for_Tmap:                  Map => <Tmap, sTermType+RRrowInfo.sExprType+RRrowInfo.sExpr>");
    log("[Pop] Subj_for_TpatCSRGroup:              Map => <SubjTmapSet_key, Subj>");
    log("[Pop] TmapSet_for_TpatCSRGroup:           Map => <SubjTmapSet_key, TmapSet (set of Tmaps from matching RR rows)>");
    log("[Pop] TpatSet_for_TpatCSRGroup:           Map => <SubjTmapSet_key (CSR key), TpatSet (triple-patterns in this CSR>");
    log("===============================================:"); 
    Set emptySet = new HashSet<String>(); //empty set for tp_key lookup when RRrowSet is NULL
    int drTpatSetIdx = 0;
    List tBlist = bgp.TBList;
      // dummyTBList replaces bgp.TBList only when the latter is empty. If both hold patterns,
      // bgp.TBList is kept and the mismatch is only logged.
      if(dummyTBList.size() > 0) {
        if(bgp.TBList.size() != 0){
          log("EXCEPTION: [expected size=0 b/c dummyTBList.size()="+dummyTBList.size()+"] bgp.TBList.size()="+bgp.TBList.size()+" : "+bgp.TBList);
        }
        else {
          tBlist = dummyTBList;
        }
        log("prepareForBuildSQL => TBList being used: "+tBlist);
      }
    for(TriplesBlock tBl : (List<TriplesBlock>) tBlist) {
      TriplesBlock.Element sTE = tBl.getSubject();
      TriplesBlock.Element pTE = tBl.getPredicate();
      TriplesBlock.Element oTE = tBl.getObject();
      String subj = findTerm_for_Element(sTE, "subject", true);
      String pred = findTerm_for_Element(pTE, "predicate", true);
      String obj = findTerm_for_Element(oTE, "object", true);
      log("In pfbs : subject : "+subj);
      log("In pfbs : predicate : "+pred);
      log("In pfbs : object : "+obj);
      String tp_key = constructKey_for_TriplePattern(sTE, pTE, oTE);
      log("In pfbs : tp_key : "+tp_key);
      // The first TriplesBlock seen for a tp_key wins, and later patterns with the same key are
      // ignored here.
      if(TpatInfo_for_TpatKey.get(tp_key) == null) {
        TpatInfo_for_TpatKey.put(tp_key, tBl);
        log("added TpatInfo for tp_key="+tp_key);
      }
      String SubjTmapSet_key = subj;
      Set RRrowidSet = RRrowSet_for_TriplePattern.get(tp_key);
      // A pattern with no matching RR rows gets an empty Tmap set, so its group key is the subject
      // alone. The shared emptySet is only iterated, never changed.
      if(RRrowSet_for_TriplePattern.get(tp_key) == null) {
        log("In pfbs: RRrowSet for this triple-pattern is NULL => setting up to skip tp_key="+tp_key);
        RRrowidSet = emptySet;
      }
      log("RRrowSet: "+RRrowidSet.toString());
      Set tmapset = new LinkedHashSet<String>();
      List tmaplist = new ArrayList<String>();
      String delim = "#";
      for(String rrowid : (Set<String>) RRrowidSet) {
        RRTabRowInfo tmapDesc = RRrowInfo_for_MatchingRow.get(rrowid);
        if(tmapDesc != null) {
          String tmap = tmapDesc.Tmap;
          log("Tmap: "+ tmap);
          // A Tmap reached by several RR rows is recorded once per pattern. The per-Tmap maps are
          // filled on that first sighting and overwritten if a later pattern reaches the same
          // Tmap.
          if(tmapset.add(tmap)) {
            tmaplist.add(tmap);
            String rowsrc=null;
            //get rowsrc for vtab of this row
            if(tmapDesc.tabName != null) {
              rowsrc = tmapDesc.tabOwner + "." + tmapDesc.tabName;
              // Any as-of clause text follows owner.name directly.
              if(ctx.asOfClause != null) {
                rowsrc += ctx.asOfClause;
              }
            }
            else if(tmapDesc.sqlQuery != null) {
              // The stored query has one enclosing character at each end and escaped quotes; both
              // are undone and the result is parenthesized. For example, "select \"C\" from T"
              // becomes (select "C" from T).
              rowsrc = "("+tmapDesc.sqlQuery.substring(1, tmapDesc.sqlQuery.length()-1).replaceAll("\\\\\"", "\"")+")";
            }
            else {
              throw new RDFException("EXCEPTION: NULL rowsrc in RRrowid="+rrowid+": RRrowInfo.tabName="+tmapDesc.tabName+" .sqlQuery="+tmapDesc.sqlQuery);
            }
            log("rowsrc="+rowsrc);
            LtabExpr_for_Tmap.put(tmap, rowsrc);
            //get sExpr for this row
            String sTermType = tmapDesc.sTermType;
            log("sTermType="+sTermType);
            String sTermType_4_id = null;
            // A missing subject term type defaults to IRI. The one-letter code, U or B, leads the
            // subject expression, so subjects of different term types give different SubjExpr
            // strings.
            if((sTermType == null) || sTermType.equals("<http://www.w3.org/ns/r2rml#IRI>")) 
            { sTermType_4_id = "U"; }
            else {
            if(sTermType.equals("<http://www.w3.org/ns/r2rml#BlankNode>")) 
            { sTermType_4_id = "B"; }
            else {throw new RDFException("invalid TermType for subject: sTermType="+sTermType); } }
            log("RRrowInfo.sExpr="+tmapDesc.sExpr);
            String subjexpr = sTermType_4_id + tmapDesc.sExprType + tmapDesc.sExpr;
            SubjExpr_for_Tmap.put(tmap, subjexpr);
            sTFT_idx_for_Tmap.put(tmap, tmapDesc.sTFT_idx);
            SubjRRrowid_for_Tmap.put(tmap, tmapDesc.rowid);
          }
          else { //already in tmapset
            log("already in TmapSet: "+tmap);
          }
          delim = "+";
        } //check tmapDesc not null
        else {
          // Every RRrowid in a pattern's set must have its RRTabRowInfo; a missing one aborts the
          // whole build.
          throw new RDFException("RRrowInfo is null for RRrowid="+rrowid);
        }
      } //loop over RRrowidSet
    //Now compute SubjTmapSet_key:
      log("TmapSet: "+tmapset.toString());
      log("SubjTmapSet_key: "+SubjTmapSet_key);
      log("before sorting => TmapList: "+tmaplist);
      // Sorting makes the key independent of the order in which the RR rows were iterated, so
      // patterns on the same subject with the same Tmaps share a CSR. For example, subject ?x with
      // Tmaps {T2, T1} gives the key "?x+T1+T2".
      Collections.sort(tmaplist);
      log("AFTER  sorting => TmapList: "+tmaplist);
      if(drTpatSetIdx==0) {
        for(String tmap : (List<String>) tmaplist) {
          SubjTmapSet_key += delim + tmap;
          delim = "+";
        }
        log("SubjTmapSet_key="+SubjTmapSet_key);
      }
      log("LtabExpr_for_Tmap: "+LtabExpr_for_Tmap);
      log("SubjExpr_for_Tmap: "+SubjExpr_for_Tmap);
        // A pattern whose key already exists joins that CSR, and the subject recorded first is
        // kept.
        String oldSubj = Subj_for_TpatCSRGroup.get(SubjTmapSet_key);
        if(oldSubj != null) {
          log("pfbs: SKIP: oldSubj="+oldSubj+" current Subj="+subj);
        }
        else {
          Subj_for_TpatCSRGroup.put(SubjTmapSet_key, subj);
        }
        Set oldTmapMSet = TmapSet_for_TpatCSRGroup.get(SubjTmapSet_key);
        if(oldTmapMSet != null) {
          log("pfbs: TmapSet (computed for this triple-pattern) size="+tmapset.size()+" : "+tmapset);
          log("pfbs: INTERSECT WITH: oldTmapSet.size()="+oldTmapMSet.size()+" : "+oldTmapMSet);
          // The group's Tmap set becomes the intersection with the set already stored, keeping
          // this pattern's insertion order.
          tmapset.retainAll(oldTmapMSet);
          log("pfbs: TmapSet (AFTER INTERSECT with oldTmapSet) size="+tmapset.size()+" : "+tmapset);
          TmapSet_for_TpatCSRGroup.put(SubjTmapSet_key, tmapset);
        }
        else {
          TmapSet_for_TpatCSRGroup.put(SubjTmapSet_key, tmapset);
        }
        Set tpatset = TpatSet_for_TpatCSRGroup.get(SubjTmapSet_key);
        if(tpatset != null) {
          log("pfbs: key already exists: "+SubjTmapSet_key + " : add "+tp_key);
          tpatset.add(tp_key);
        }
        else {
          tpatset = new HashSet<String>();
          tpatset.add(tp_key);
          TpatSet_for_TpatCSRGroup.put(SubjTmapSet_key, tpatset);
        }
        log("TpatSet: "+tpatset.toString());
    } //loop over triple-patterns (TriplesBlock list)
    // Refine CSRs //
    refineCSRs(breakTpatCSRList);
    log("pfbs: breakTpatCSRList: "+breakTpatCSRList);
    // Each listed CSR is replaced by one CSR per triple pattern, keyed "1-<key>", "2-<key>" and so
    // on. The numbers follow HashSet iteration order, not pattern order. The new CSRs share the
    // old Tmap set object rather than copies of it.
    for(String SubjTmapSet_key : breakTpatCSRList) {
      log("pfbs: breaking up CSR: SubjTmapSet_key="+SubjTmapSet_key);
      String subj = Subj_for_TpatCSRGroup.get(SubjTmapSet_key);
      Set tmapmset = TmapSet_for_TpatCSRGroup.get(SubjTmapSet_key);
      Set tpatset = TpatSet_for_TpatCSRGroup.get(SubjTmapSet_key);
      /*Split tpatset by placing each tp_key into a new CSR of its own,
       keyed by <i>-<SubjTmapSet_key>, with the same tmapset and subj as the old CSR.
       E.g. if tpatset = {'name', 'sal', 'phone-num'}, the new CSRs are:
         (1-SubjTmapSet_key, tmapset, subj, <'name'>)
         (2-SubjTmapSet_key, tmapset, subj, <'sal'>)
         (3-SubjTmapSet_key, tmapset, subj, <'phone-num'>)
       The old CSR is then removed. */
      int i=0;
      for(String tpatset_item : (Set<String>) tpatset) { 
        i++;
        log("Tpat-"+i+": "+tpatset_item);
        String new_subjtmapset_key = i+"-"+SubjTmapSet_key;
        TmapSet_for_TpatCSRGroup.put(new_subjtmapset_key, tmapmset);
        Subj_for_TpatCSRGroup.put(new_subjtmapset_key, subj);
        Set temp = new HashSet<String>();
        temp.add(tpatset_item);
        TpatSet_for_TpatCSRGroup.put(new_subjtmapset_key, temp);
      }
      // The old key is dropped from all four group maps, including any CSR alias, so later steps
      // see only the split CSRs.
      TpatSet_for_TpatCSRGroup.put(SubjTmapSet_key, null);
      TpatSet_for_TpatCSRGroup.remove(SubjTmapSet_key);
      TmapSet_for_TpatCSRGroup.put(SubjTmapSet_key, null);
      TmapSet_for_TpatCSRGroup.remove(SubjTmapSet_key);
      Subj_for_TpatCSRGroup.put(SubjTmapSet_key, null);
      Subj_for_TpatCSRGroup.remove(SubjTmapSet_key);
      CSRAlias_for_TpatCSRGroup.put(SubjTmapSet_key, null);
      CSRAlias_for_TpatCSRGroup.remove(SubjTmapSet_key);
    }
  } //prepareForBuildSQL

  private String TYPE_FAMILY(String datatyp) {
    if(datatyp.equals("")) { //datatype determined at SQL runtime - mapped to string family
      return "STRING";
    }
    String xsd_suffix = datatyp;
    // The empty check above must come first, since charAt(0) on an empty string throws.
    if(datatyp.charAt(0) == '<' && datatyp.charAt(datatyp.length()-1) == '>'){
      xsd_suffix = datatyp.substring(1, datatyp.length()-1);
    }
    // The name must be strictly longer than the XSD namespace, so the bare namespace itself falls
    // to the non-XSD branch and yields OTHER.
    if(xsd_suffix.length() > "http://www.w3.org/2001/XMLSchema#".length() 
            && xsd_suffix.substring(0, "http://www.w3.org/2001/XMLSchema#".length()).equals("http://www.w3.org/2001/XMLSchema#")){
     xsd_suffix = xsd_suffix.substring("http://www.w3.org/2001/XMLSchema#".length());
     log("xsd_suffix="+xsd_suffix);
     String type_family = "OTHER"; //fallthru for non-matching
     if(xsd_suffix.equals("string") || xsd_suffix.equals("normalizedString") || xsd_suffix.equals("token") || xsd_suffix.equals("language") || xsd_suffix.equals("Name") || xsd_suffix.equals("NCName") || xsd_suffix.equals("NMTOKEN")) {
      type_family = "STRING";
     }
     else {
      if(xsd_suffix.equals("double")) 
      { type_family = "DOUBLE"; }
      else{if(xsd_suffix.equals("float")) 
      { type_family = "FLOAT"; }
      else {if(xsd_suffix.equals("decimal") || xsd_suffix.equals("integer") || xsd_suffix.equals("nonPositiveInteger") || xsd_suffix.equals("negativeInteger") || xsd_suffix.equals("long") || xsd_suffix.equals("int") || xsd_suffix.equals("short") || xsd_suffix.equals("byte") || xsd_suffix.equals("nonNegativeInteger") || xsd_suffix.equals("unsignedLong") || xsd_suffix.equals("unsignedInt") || xsd_suffix.equals("unsignedShort") || xsd_suffix.equals("unsignedByte") || xsd_suffix.equals("positiveInteger")) 
      { type_family = "NUMERIC"; }
      else {if(xsd_suffix.equals("date")) 
      { type_family = "DATE"; }
      else {if(xsd_suffix.equals("time")) 
      { type_family = "TIME"; }
      else {if(xsd_suffix.equals("dateTime")) 
      { type_family = "DATETIME"; }
      else {if(xsd_suffix.equals("boolean")) 
      { type_family = "BOOLEAN"; }
      else {if(xsd_suffix.equals("hexBinary")) 
      { type_family = "RAW"; }
      else           
      { type_family = "OTHER"; }                   }}}}}}}
     }
     return type_family;
    } //xsd
    else {
      if(xsd_suffix.equals("http://www.opengis.net/ont/geosparql#wktLiteral") || xsd_suffix.equals("http://www.opengis.net/ont/geosparql#gmlLiteral") || xsd_suffix.equals("http://xmlns.oracle.com/rdf/geo/GML31Literal")) {
        return "SDO_GEOMETRY";
      }
      else if(xsd_suffix.equals("http://www.w3.org/2001/XMLSchema#decimal"))
      {return "NUMERIC";}
      else {return "OTHER";}
    } //gml or wkt
  } //TYPE_FAMILY
    private void findComponents_of_RDFterm( String rdfterm, StringBuffer lx, StringBuffer tx, StringBuffer dx, StringBuffer lax) throws RDFException {
    int sz = rdfterm.length();
    char Cstart = rdfterm.charAt(0);
    char CEnd = rdfterm.charAt(sz-1);
    // lastIndexOf keeps markers inside the lexical form from cutting it short, and requiring an
    // index above zero keeps the opening quote out of the match.
    int L_EndIdx = rdfterm.lastIndexOf("\"^^<");
    int L_LangIdx = rdfterm.lastIndexOf("\"@");
    if ( Cstart == '<' && CEnd == '>' ) {
             //URI
              lx.append(rdfterm.substring(1,sz-1));
              tx.append("UR");
    } else {
    if ( Cstart == '"' && CEnd == '"') {
             //Plain-L
              lx.append(rdfterm.substring(1,sz-1));
              tx.append("PL");
    } else {
    // Because of this test order, a term ending in a quote is always plain, and one ending in '>'
    // with a ^^< marker is typed, before any "@ marker is looked at.
    if ( Cstart == '"'  &&  CEnd == '>'  &&  L_EndIdx > 0 ) {
             //Typed-L:   """^^<"
              lx.append(rdfterm.substring(1,L_EndIdx));
              tx.append("TL");
              dx.append(rdfterm.substring(L_EndIdx+4,sz-1));
    } else {
    if ( Cstart == '"' && L_LangIdx > 0 ) {
              //Lang-L: """@"
              lx.append(rdfterm.substring(1,L_LangIdx));
              tx.append("PL@");
              lax.append(rdfterm.substring(L_LangIdx+2));
    } else {
      log("EXCEPTION: unrecognized syntax for RDFterm: "+rdfterm);
      throw new RDFException("EXCEPTION: unrecognized syntax for RDFterm: "+rdfterm);
    }}}}
  } //findComponents_of_RDFterm

    /**
     * Parses the same way into a caller-supplied array of at least four slots: 0 is the lexical
     * form, 1 the kind code, 2 the datatype and 3 the language tag. Only the slots for the matched
     * kind are written, so the others keep whatever the caller put there. Plain literals get
     * xsd:string as their datatype here, and blank nodes such as _:b1 are accepted with the whole
     * label as the lexical form.
     */
    private void findComponents_of_RDFterm_simple( String rdfterm, String[] fivecomps)  throws RDFException{
int sz = rdfterm.length();
char Cstart = rdfterm.charAt(0);
char CEnd = rdfterm.charAt(sz-1);
int L_EndIdx = rdfterm.lastIndexOf("\"^^<");
int L_LangIdx = rdfterm.lastIndexOf("\"@");
if (Cstart == '<' && CEnd == '>') { 
    fivecomps[0] = rdfterm.substring(1,sz-1);  //lx
    fivecomps[1] = "UR";  //tx
} else {
 if (Cstart == '"'  &&  CEnd == '"') {
    fivecomps[0] = rdfterm.substring(1,sz-1); //lx
    fivecomps[1] = "PL";
    fivecomps[2] = "http://www.w3.org/2001/XMLSchema#string";
 } else {
  if (Cstart == '"'  &&  CEnd == '>' && L_EndIdx > 0) { 
    fivecomps[0] = rdfterm.substring(1,L_EndIdx ); //lx
    fivecomps[1] = "TL";
    fivecomps[2] = rdfterm.substring(L_EndIdx +4,sz-1);

  } else {
   if (Cstart == '"' && L_LangIdx > 0) {
    fivecomps[0] = rdfterm.substring(1,L_LangIdx ); //lx
    fivecomps[1] = "PL@";
    fivecomps[3] = rdfterm.substring(L_LangIdx+2); 
   } else {
    if (Cstart == '_' && rdfterm.charAt(1)== ':') {
      fivecomps[0] = rdfterm; //lx: blank node label as is
      fivecomps[1] = "BN";
   } else {
      log("EXCEPTION: unrecognized syntax for RDFterm: "+rdfterm);
      throw new RDFException("EXCEPTION: unrecognized syntax for RDFterm: "+rdfterm);
   }}}}}
  } //findComponents_of_RDFterm_simple

  /**
   * Appends a copy of the row block starting at UAstartPos, rowBlock_size rows long, to the end of
   * every parallel per-row array of the CSR, so each array grows by rowBlock_size. For example,
   * UAstartPos=2 and rowBlock_size=3 on arrays of 5 rows copies rows 2, 3 and 4 into positions 5,
   * 6 and 7. All arrays must hold the same rows in the same order, and UAstartPos+rowBlock_size
   * must not exceed their size, or the copies read rows appended during this call.
   * multiply_writePos is only logged.
   */
  private void multiplyUnionArrays(CSRinfo csrinfo, int po_idx, int rowBlock_size, 
                   int multiply_writePos, String csr_set_idx_3Part, boolean createSQLphase,  
                   NatVarOpt_Info natVarOpt_Info,
                   int UAstartPos, List<UArowNatSelectInfo> UArowNatSelectInfoArray) {
    log("mUA: Entering: po_idx="+po_idx+" multiply_writePos="+multiply_writePos+" UAstartPos="+UAstartPos);

    List    _RRrLArray = csrinfo.RRrLArray;
    List    _fromArray = csrinfo.fromArray;
    List    _condArray = csrinfo.condArray;
    List    _sAliasArray = csrinfo.sAliasArray;
    List    _gExprArray = csrinfo.gExprArray;
    List    _GeesArray = csrinfo.GeesArray; 
    List    _TpGEArray = csrinfo.TpGEArray; 
    List<List<String>>  _pExprArrays = csrinfo.pExprArrays;
    List<List<String>>  _oExprArrays = csrinfo.oExprArrays;
    List<List<String>>  _clobExprArrays = csrinfo.clobExprArrays;
    Map<String, List<Set<String>>> _native_oExprSetArray_for_Var = csrinfo.native_oExprSetArray_for_Var;
  
    int _prev_po_idx;  
    // Only the pExpr, oExpr and clobExpr arrays before po_idx are replicated; the array at po_idx
    // itself is left unchanged.
    for(_prev_po_idx=0; _prev_po_idx<po_idx; _prev_po_idx++) {
      List<String> _prev_pExprArray = _pExprArrays.get(_prev_po_idx);
      List<String> _prev_oExprArray = _oExprArrays.get(_prev_po_idx);
      List<String> _prev_clobExprArray = _clobExprArrays.get(_prev_po_idx);
      if(_prev_pExprArray.size() > 0) {
        log ("  BEFORE COPY: prev_pExprArray.size()="+_prev_pExprArray.size()+" : \n  "+_prev_pExprArray);
      }
      log ("  BEFORE COPY: prev_oExprArray.size()="+_prev_oExprArray.size()+" : \n  "+_prev_oExprArray); 
      log ("  BEFORE COPY: prev_clobExprArray.size()="+_prev_clobExprArray.size()+" : \n  "+_prev_clobExprArray); 
      for(int idx=0; idx < rowBlock_size; idx++) {
        // An empty pExpr array stays empty, because calling get on it would throw.
        if(_prev_pExprArray.size() > 0) {
          _prev_pExprArray.add(_prev_pExprArray.get(UAstartPos + idx));
        }
        _prev_oExprArray.add(_prev_oExprArray.get(UAstartPos + idx));
        _prev_clobExprArray.add(_prev_clobExprArray.get(UAstartPos + idx));
      }
      if(_prev_pExprArray.size() > 0) {
        log ("  AFTER  COPY: prev_pExprArray.size()="+_prev_pExprArray.size()+" : \n  "+_prev_pExprArray);
      }
      log ("  AFTER  COPY: prev_oExprArray.size()="+_prev_oExprArray.size()+" : \n  "+_prev_oExprArray); 
      log ("  AFTER  COPY: prev_clobExprArray.size()="+_prev_clobExprArray.size()+" : \n  "+_prev_clobExprArray); 
      log("  prev_po_idx="+_prev_po_idx+": copied first "+rowBlock_size+" rows, starting from UAstartPos="+UAstartPos+", into pos starting from "+UAstartPos+"+"+multiply_writePos);
    } //loop over po_idx pre-existing elts to replicate
    if(graph_use_mode > 0) {
      // gExpr rows exist only when the graph is a variable, while the Gees and TpGE arrays are
      // copied for any graph_use_mode above zero.
      if(is_bgp_graph_a_var) {
        log ("  BEFORE COPY: gExprArray.size()="+_gExprArray.size()+" : \n  "+_gExprArray); 
        for(int idx=0; idx < rowBlock_size; idx++) {
          _gExprArray.add(_gExprArray.get(UAstartPos + idx));
        }
        log ("  AFTER  COPY: gExprArray.size()="+_gExprArray.size()+" : \n  "+_gExprArray); 
      }
      log ("  BEFORE COPY: GeesArray.size()="+_GeesArray.size()+" : \n  "+_GeesArray); 
      for(int idx=0; idx < rowBlock_size; idx++) {
        // Sets and maps are copied rather than shared, so later changes to one row do not leak
        // into its replica; the other arrays append the same element references.
        _GeesArray.add(new HashSet<String>((Collection) _GeesArray.get(UAstartPos + idx)));
      }
      log ("  AFTER  COPY: GeesArray.size()="+_GeesArray.size()+" : \n  "+_GeesArray); 
      log ("  BEFORE COPY: TpGEArray.size()="+_TpGEArray.size()+" : \n  "+_TpGEArray); 
      for(int idx=0; idx < rowBlock_size; idx++) {
        _TpGEArray.add(new HashMap<String,String>((Map) _TpGEArray.get(UAstartPos + idx)));
      }
      log ("  AFTER  COPY: TpGEArray.size()="+_TpGEArray.size()+" : \n  "+_TpGEArray); 
    }
    Iterator<String> sItr; String varname; Set<String> ntvSetCopy;
    sItr = _native_oExprSetArray_for_Var.keySet().iterator();
    while(sItr.hasNext()) {
      varname = sItr.next();
      List<Set<String>> native_oExprSetArray_for_var = 
          _native_oExprSetArray_for_Var.get(varname);
      log ("  BEFORE COPY: [var="+varname+"] native_oExprSetArray.size()="+native_oExprSetArray_for_var.size()+" : \n  "+native_oExprSetArray_for_var); 
      for(int idx=0; idx < rowBlock_size; idx++) {
        // Each variable's set is copied per row for the same reason.
        ntvSetCopy = new HashSet<String>(native_oExprSetArray_for_var.get(UAstartPos+idx));
        native_oExprSetArray_for_var.add(ntvSetCopy);
        log("UAstartPos="+UAstartPos+"[multiply_writePos+row_idx="+multiply_writePos+"+"+idx+"] [var="+varname+
         "] : added to native_oExprSetArray replicated content of native_oExprSet ["+UAstartPos+"+"+idx+"] [var="+varname+"] :"+ntvSetCopy);
      }
      log ("  AFTER  COPY: [var="+varname+"] native_oExprSetArray.size()="+native_oExprSetArray_for_var.size()+" : \n  "+native_oExprSetArray_for_var); 
    } // while varname Itr has next - loop
    csrinfo.multiplyVTaL(UAstartPos, rowBlock_size);
    log ("  BEFORE COPY: RRrLArray.size()="+_RRrLArray.size()+" : \n  "+_RRrLArray); 
    for(int idx=0; idx < rowBlock_size; idx++) {
      _RRrLArray.add(_RRrLArray.get(UAstartPos + idx));
    }
    log ("  AFTER  COPY: RRrLArray.size()="+_RRrLArray.size()+" : \n  "+_RRrLArray); 
    log("  rowBlock_size="+rowBlock_size+" : UAstartPos="+UAstartPos);
    log ("  BEFORE COPY: UArowNatSelectInfoArray.size()="+UArowNatSelectInfoArray.size()+" : \n  "+UArowNatSelectInfoArray);
      log("===> UArowNatSelectInfoArray=");
      for(int idx_dbg=0; idx_dbg<UArowNatSelectInfoArray.size(); idx_dbg++) {
        log("["+idx_dbg+"]: "+UArowNatSelectInfoArray.get(idx_dbg));
      }
    for(int idx=0; idx < rowBlock_size; idx++) {
      // Each replicated row gets its own new UArowNatSelectInfo built from the source row.
      UArowNatSelectInfoArray.add(new UArowNatSelectInfo(UArowNatSelectInfoArray.get(UAstartPos + idx)));
    }
    log ("  AFTER  COPY: UArowNatSelectInfoArray.size()="+UArowNatSelectInfoArray.size()+" : \n  "+UArowNatSelectInfoArray); 
      log("===> UArowNatSelectInfoArray=");
      for(int idx_dbg=0; idx_dbg<UArowNatSelectInfoArray.size(); idx_dbg++) {
        log("["+idx_dbg+"]: "+UArowNatSelectInfoArray.get(idx_dbg));
      }
    log ("  BEFORE COPY: fromArray.size()="+_fromArray.size()+" : \n  "+_fromArray); 
    for(int idx=0; idx < rowBlock_size; idx++) {
      _fromArray.add(_fromArray.get(UAstartPos + idx));
    }
    log ("  AFTER  COPY: fromArray.size()="+_fromArray.size()+" : \n  "+_fromArray); 
    log ("  BEFORE COPY: condArray.size()="+_condArray.size()+" : \n  "+_condArray); 
    for(int idx=0; idx < rowBlock_size; idx++) {
      _condArray.add(_condArray.get(UAstartPos + idx));
    }
    log ("  AFTER  COPY: condArray.size()="+_condArray.size()+" : \n  "+_condArray); 
    log ("  BEFORE COPY: sAliasArray.size()="+_sAliasArray.size()+" : \n  "+_sAliasArray); 
    for(int idx=0; idx < rowBlock_size; idx++) {
      _sAliasArray.add(_sAliasArray.get(UAstartPos + idx));
    }
    log ("  AFTER  COPY: sAliasArray.size()="+_sAliasArray.size()+" : \n  "+_sAliasArray); 
  } //multiplyUnionArrays
}
