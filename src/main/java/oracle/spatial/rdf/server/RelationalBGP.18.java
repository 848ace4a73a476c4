package oracle.spatial.rdf.server;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds per-query state for a basic graph pattern: candidate RRrowids per triple pattern, variable
 * occurrence info per CSR alias, and the CSR groups that may need breaking up.
 */
public class RelationalBGP implements SPARQLBGP 
{
  private long time_start;

private SQLGenContext ctx=null;

  private ArrayList<TFTinfo> TFTinfoGlobalList;

  private HashMap<String, RRTabRowInfo> RRrowInfo_for_MatchingRow;

  /**
   * Maps a triple-pattern key to its candidate RRrowids; a missing entry is treated as all of
   * RRrowList_All.
   */
  private HashMap<String, Set<String>> RRrowSet_for_TriplePattern;
  /**
   * Each occurrence string is parsed as "<prefix>+<OccPos>:<tp_key>".
   */
  private HashMap<String, List<String>> OccPosList_for_Var;

  private HashSet<String> Tmaps_with_nonUnique_Smaps;

  private HashMap<String, Set<String>> TmapSet_for_TpatCSRGroup;
  private HashMap<String, Set<String>> TpatSet_for_TpatCSRGroup;
  private List<String> RRrowList_All;

  // map from var_plus_CSRAlias ("var+CSRAlias") to a string made of
  // 1 or more "plus-prefixed" occurrence entries
  private HashMap<String, String> FullOccInfo_for_VarPlusCSRAlias;
  // map from var to occPosSet_for_CSRAlias
  private Map<String, Map<String, Set<String>>> occPosSet_for_CSRAlias_for_var;
  // map from var_plus_CSRAlias to TypeInfo (stored as a Set<String>) 
  private HashMap<String, Set<String>> TypeInfoSet_for_VarPlusCSRAlias;

  // for each Tmap: index of its subject TFT in TFTinfoGlobalList
  private HashMap<String, Integer> sTFT_idx_for_Tmap;

  // for each Tmap: its corresponding subject RRrowid
  private HashMap<String, String> SubjRRrowid_for_Tmap;

  // owner used for table names given without an explicit owner
  private String defaultOwner;

                              /*************************************************/
                              /*   methods relevant to matchability of RRrows  */
                              /*************************************************/

  private void findMatchingRRrowSets_for_MultiOccVars() 
                     throws RDFException,SQLException 
  {
    log("Entered: findMatchingRRrowSets_for_MultiOccVars");
                                           
    log("RRrowSet_for_TriplePattern: "+RRrowSet_for_TriplePattern);
                                           
    // print content
    log("initial OccPosList_for_Var: "+OccPosList_for_Var);

    // remove vars that occur only once, or whose occurrences are all identical:
    // they need no matchability check
    List<String> removeList=new ArrayList<String>();
    boolean varHasSimultaneousSF=false;
    for (String var : OccPosList_for_Var.keySet()) 
    {
      List<String> OccPosList=OccPosList_for_Var.get(var);
      if (OccPosList.size() <= 1) 
      { // this is not a multi-occurring var
        removeList.add(var);
        log("SKIP var="+var+" => NOT a multi-occurring var");
        continue;
      }

      // the var is only kept if at least two of its occurrences differ
      String prevOccPosInfo=null;
      for (String OccPosInfo : OccPosList) 
      {
        log("processing var="+var+": OccPosInfo="+OccPosInfo);

        // The triple-pattern key is everything after the first ':' in the occurrence string. The
        // OccPos part (see below) lies between the first '+' and that ':'.
        String tp_key=OccPosInfo.substring(OccPosInfo.indexOf(":")+1,
                                           OccPosInfo.length());
        if (RRrowSet_for_TriplePattern.get(tp_key) == null) 
        {
          log("this occurrence for var="+var+
                " is associated triple-pattern has NULL RRrowSet: tp_key="+tp_key);
        }
        log("for var="+var+": tp_key in OccPosInfo is: "+tp_key);
        
        // Every occurrence is compared with the first one only, because prevOccPosInfo is set
        // once. A var is kept when any occurrence differs from the first.
        if (!varHasSimultaneousSF)
        {
          if (prevOccPosInfo != null && !OccPosInfo.equals(prevOccPosInfo))
          {
            varHasSimultaneousSF=true;
          }
        }
        if (prevOccPosInfo == null)
        {
          prevOccPosInfo=OccPosInfo;
        }
      } /* end of for OccPosInfo */
      if (false==varHasSimultaneousSF)
      {
        removeList.add(var);
        log("SKIP var="+var+" => NOT a multi-occurring var (after stringent check)");
      }
      // The flag lives outside the var loop, so it must be reset here or one var's result would
      // carry over to the next.
      varHasSimultaneousSF=false; // reset for next var
    }
    // now remove the vars that are not to be considered
    for (String var : removeList) 
    {
      OccPosList_for_Var.remove(var);
    }

    // print content
    log("post-filter OccPosList_for_Var: "+OccPosList_for_Var);

    // No var needs a matchability check, so the RRrowSets stay as they are.
    if (OccPosList_for_Var.size()==0) 
    { // nothing to do
      return;
    }

    for (String var : OccPosList_for_Var.keySet()) 
    {
      List<String> OccPosList=OccPosList_for_Var.get(var);

      log("OccPosList for var="+var+" : "+OccPosList);

      String OccPosInfo_i;
      String OccPosInfo_j;
      String tp_key;

      // RRrowList_i and MatchInfoList_i have the same size, as each string in
      // MatchInfoList_i records the match status of the corresponding
      // RRrowid in RRrowList_i.
      // Each element of MatchInfoList is a string of the form:
      //    "MI=>{RRrowid}#{w}:{match}*"
      //    where {w} is the RRrowid index within RRrowList_i
      //    and each {match} is " {j}-{m}$", where {j} is the index of another
      //    OccPosInfo and {m} the index of a matchable RRrowid within
      //    RRrowList_{j}, or " {j}-X$" for a trivial match.
      //    An RRrowid without a matchable RRrowid in some occurrence j
      //    gets " {j}-Z$" appended and its leading "MI" replaced by "XX".
      ArrayList<List<String>> RRrowListList=new ArrayList<List<String>>();
      ArrayList<List<String>> MatchInfoListList=new ArrayList<List<String>>();;
      List<String> RRrowList_i;
      List<String> MatchInfoList_i;
      List<String> RRrowList_j;
      List<String> MatchInfoList_j;
      int lastMatchableRRrow_index=-1;
      boolean matchableRRrow_removed_for_i_x=false;
      int RRrowid_removal_cnt;

      // allocate and initialize RRrowList and MatchInfoList for each occurrence;
      // an occurrence whose triple-pattern has no RRrowSet gets all RRrowids
      for (String OccPosInfo : OccPosList) 
      {
        tp_key=OccPosInfo.substring(OccPosInfo.indexOf(":")+1,
                                    OccPosInfo.length());
        Collection<String> RRrowCollection=RRrowSet_for_TriplePattern.get(tp_key);
        // A triple pattern with no RRrowSet is unrestricted, so every RRrowid is a candidate for
        // it.
        if (RRrowCollection == null)
        {
          RRrowCollection=RRrowList_All;
          log("NULL RRrowSet: Added using RRrowList_All");
        }
        log("alloc/init RRrowList and MatchInfoList for OccPosInfo: "+OccPosInfo);

        RRrowList_i=new ArrayList<String>();
        MatchInfoList_i=new ArrayList<String>();
        RRrowListList.add(RRrowList_i);
        MatchInfoListList.add(MatchInfoList_i);

        int w=0;
        for (String RRrowid : RRrowCollection)
        {
          RRrowList_i.add(RRrowid);
          // The initial entry has no match records. For example, RRrowid "r7" at index 2 gives
          // "MI=>r7#2:".
          MatchInfoList_i.add("MI=>"+RRrowid+"#"+w+":");
          w++;
        }
        log("Done alloc/init of RRrowList: "+RRrowList_i);
        log("Done alloc/init of MatchInfoList: "+MatchInfoList_i);
      }

      // repeat the passes until no more RRrowids get removed
      do
      {
        RRrowid_removal_cnt=0;

        for (int i=0; i<OccPosList.size(); i++) 
        {
          log("occurrence# i="+i);

          OccPosInfo_i=OccPosList.get(i);
          log("OccPosInfo_i: i="+i+" : "+OccPosInfo_i);

          RRrowList_i=RRrowListList.get(i);
          MatchInfoList_i=MatchInfoListList.get(i);

          log("RRrowList_i: i="+i+" : "+RRrowList_i);
          log("MatchInfoList_i: i="+i+" : "+MatchInfoList_i);

          if (RRrowList_i == null) 
          { 
            continue;
          }

          String OccPos_i=OccPosInfo_i.substring(OccPosInfo_i.indexOf("+")+1,
                                                 OccPosInfo_i.indexOf(":"));
          log("OccPos_i="+OccPos_i);
        
          for (int x=0; x<RRrowList_i.size(); x++) 
          { 
            log("(in occurrence# i="+i+"): RRrowid# x="+x);

            // Every entry starts with "MI" or "XX", so the first two characters give its state.
            if (MatchInfoList_i.get(x).substring(0,2).equals("XX"))
            { 
              // XX--not matchable with any RRrowid in some occurrence-j list
              // SKIP this RRrowid
              // NOTE that an XX entry will never become a matchable entry
              log("SKIP RRrowid="+RRrowList_i.get(x)+
                  " has already been marked as NON-MATCHING: "+
                  MatchInfoList_i.get(x));

              continue;
            }

            String match_i_x_j_partial="";
            String match_i_x_j_full="";
            lastMatchableRRrow_index=-1;
            matchableRRrow_removed_for_i_x=false;
            for (int j=0; j<OccPosList.size(); j++) 
            {
              log("..checking list of RRrowids for occurrence# j="+j+
                  " (latest MatchInfoList_i_x="+MatchInfoList_i.get(x)+")");

              OccPosInfo_j=OccPosList.get(j);
              log("OccPosInfo_j: j="+j+" : "+OccPosInfo_j);

              RRrowList_j=RRrowListList.get(j);
              MatchInfoList_j=MatchInfoListList.get(j);

              match_i_x_j_partial=" "+j+"-";

              if (j==i || RRrowList_j == null) 
              { 
                // a "trivial" match: j==i, or RRrowList_j is null
                // (matchable with all RRrowids)
                match_i_x_j_full=match_i_x_j_partial+"X$";

                if (j==i)
                {
                  log("TRIVIAL MATCH b/c j==i");
                }
                else
                {
                  log("TRIVIAL MATCH b/c RRrowList_j=("+
                      RRrowList_j+") is NULL (implying matchable with all RRrowids)");
                }

                // Trivial matches are re-seen on every pass, so this check keeps them from being
                // appended more than once.
                if (MatchInfoList_i.get(x).indexOf(match_i_x_j_full) < 0)
                {
                  log("... appending: "+match_i_x_j_full+
                      " to MatchInfoList_i_x="+MatchInfoList_i.get(x));
                  MatchInfoList_i.set(x, MatchInfoList_i.get(x)+match_i_x_j_full);
                }
                else
                {
                  log("no need to append: already present: "+
                      match_i_x_j_full+
                      " in MatchInfoList_i_x="+MatchInfoList_i.get(x));
                }

                log("MatchInfoList_i.get("+x+")="+MatchInfoList_i.get(x));
                continue;
              }

              String OccPos_j=OccPosInfo_j.substring(OccPosInfo_j.indexOf("+")+1,
                                                     OccPosInfo_j.indexOf(":"));
              log("OccPos_j="+OccPos_j);
        
              // The " j-" record may have been written by this loop or as a reverse record from
              // occurrence j (see below); either one counts as an established match. For example,
              // with "MI=>r7#2: 0-X$ 1-4$" and j=1, the full record is " 1-4$" and the matched
              // index is 4.
              int partial_match_idx=MatchInfoList_i.get(x).lastIndexOf(match_i_x_j_partial);
              if (partial_match_idx >= 0) 
              { // once an RRrowid_i_x has a matchable RRrowid_j_m, there is
                // no need to search RRrowList_j again, unless that RRrowid_j_m
                // has since been discarded
                int full_match_str_idx=MatchInfoList_i.get(x).indexOf('$', partial_match_idx);
                match_i_x_j_full=MatchInfoList_i.get(x).substring(partial_match_idx, full_match_str_idx+1);

                lastMatchableRRrow_index=-1; // reset
                lastMatchableRRrow_index=
                   Integer.parseInt(match_i_x_j_full.substring(match_i_x_j_full.indexOf('-')+1,
                                                               match_i_x_j_full.length()-1));
                log("....a matchable RRrowid already present (for occurrence# j="+j+
                    "): match_i_x_j_full="+match_i_x_j_full);

                // If the earlier match partner in occurrence j has since been marked XX, drop that
                // record and rescan occurrence j starting just after the discarded index.
                if (MatchInfoList_j.get(lastMatchableRRrow_index).substring(0,2).equals("XX"))
                { 
                  log("......BUT the RRrowid has since been discarded! "+
                      "MatchInfoList_j.get("+lastMatchableRRrow_index+")="+
                      MatchInfoList_j.get(lastMatchableRRrow_index));

                  // "shrink" MatchInfo_i to remove now-discarded match
                  String shrunk_MatchInfo_i_x=
                         MatchInfoList_i.get(x).substring(0, partial_match_idx)+
                         MatchInfoList_i.get(x).substring(full_match_str_idx+1); 

                  log("shrinking MatchInfo to remove now-discarded match: "+
                      shrunk_MatchInfo_i_x);

                  MatchInfoList_i.set(x, shrunk_MatchInfo_i_x);

                  log("latest (shrunk) MatchInfoList_i_x="+MatchInfoList_i.get(x));

                  matchableRRrow_removed_for_i_x=true;
                }
              }

              int start_idx=0;
              if (lastMatchableRRrow_index != -1 && 
                  matchableRRrow_removed_for_i_x == false)
              { // matchability for this RRrowid_i_x with RRrowlist_j is already established
                // continue to next iteration of j
                continue;
              }

              // if the earlier match was discarded, resume the scan
              //  from the next location (i.e. lastMatchableRRrow_index+1)
              if (lastMatchableRRrow_index != -1 && 
                  matchableRRrow_removed_for_i_x == true)
              {
                start_idx=lastMatchableRRrow_index+1;
              }

              int matchingRRrowid_idx=-1; 
              log("starting search for matchable RRrowid in RRrowList for occ# j="+j+
                  " at start_idx="+start_idx);

              // If the discarded match was the last RRrowid in the list, nothing is left to scan,
              // so the entry counts as unmatchable.
              if (start_idx >= RRrowList_j.size())
              {
                log("But NO RRrowids left to search in the list: "+
                    "RRrowList_j.size()="+RRrowList_j.size());
              }
              else // there are RRrowids left in the list to be matched
              {
                matchingRRrowid_idx=
                   findIndexOfMatchableRRrow(RRrowList_i.get(x), 
                                             RRrowList_j, MatchInfoList_j,
                                             OccPos_i, OccPos_j, 
                                             start_idx);
              }

              // A single occurrence with no matchable RRrowid is enough to discard RRrowid_i_x, so
              // the remaining occurrences are not checked.
              if (matchingRRrowid_idx == -1)
              { 
                match_i_x_j_full=match_i_x_j_partial+"Z$"; // no matchable RRrowid in occurrence j
                MatchInfoList_i.set(x, "XX"+MatchInfoList_i.get(x).substring(2)+match_i_x_j_full);
                log("REMOVED: i="+i+" x="+x+" : "+MatchInfoList_i.get(x));
                RRrowid_removal_cnt++;
			
                break; // stop comparing RRrowId_i_x to the other RRrowLists
              }

              // else a matching RRrowid was found: record the match
            
              //******************************************************
              // Record matching information in the MatchInfoList_i for occurrence i
              //******************************************************
              match_i_x_j_full=match_i_x_j_partial+matchingRRrowid_idx+"$";
              MatchInfoList_i.set(x, MatchInfoList_i.get(x)+match_i_x_j_full);
              log("RECORD MATCHABLE: i="+i+" x="+x+" : "+MatchInfoList_i.get(x));
 
              //******************************************************
              // Record matching information in the MatchInfoList_j for occurrence j
              //******************************************************
              String match_j_m_i_partial=" "+i+"-";
              // Record the match on j's side too, unless j's entry already holds a record for
              // occurrence i; each entry keeps at most one record per other occurrence.
              String match_j_m_i_full=match_j_m_i_partial+x+"$";
              int reverse_match_idx=
                      MatchInfoList_j.get(matchingRRrowid_idx).lastIndexOf(match_j_m_i_partial);
              if (reverse_match_idx >= 0) 
              {
                log("....SKIP reverse_match_recording b/c "+
                    "a matchable RRrowid already present for j="+j+" m="+matchingRRrowid_idx+
                    ": MatchInfoList_j.get(m)="+
                    MatchInfoList_j.get(matchingRRrowid_idx));
              }
              else
              {
                MatchInfoList_j.set(matchingRRrowid_idx, 
                                    MatchInfoList_j.get(matchingRRrowid_idx)+match_j_m_i_full);
                log("(REVERSE) RECORD MATCHABLE: j="+i+" m="+x+" : "+MatchInfoList_j.get(matchingRRrowid_idx));
              }
        
            }	// end of for j
        
            log("MatchInfoList_i.get(x): i="+i+" x="+x+" : "+MatchInfoList_i.get(x));
          } // end of for x
        
        } // end of for i
        
        log("dump of Matchability structures for var="+var+
            " (RRrowid_removal_cnt="+RRrowid_removal_cnt+")");

        dumpMatchabilityStructures(OccPosList, RRrowListList, MatchInfoListList);
      } while (RRrowid_removal_cnt > 0);

      // remove any XX entries (if any) from RRrowList, for all occurrences,
      //   and adjust the RRrowSet of the triple-pattern accordingly
      for (int i=0; i<OccPosList.size(); i++) 
      {
        log("===============> OccPosList.get(OccPos_idx="+i+")="+OccPosList.get(i));
      
        OccPosInfo_i=OccPosList.get(i);
        tp_key=OccPosInfo_i.substring(OccPosInfo_i.indexOf(":")+1,
                                      OccPosInfo_i.length());

        Set<String> RRrowSet_i=RRrowSet_for_TriplePattern.get(tp_key);
        log("before adjusting: RRrowSet for tp_key="+tp_key+" : "+RRrowSet_i);

        RRrowList_i=RRrowListList.get(i);
        MatchInfoList_i=MatchInfoListList.get(i);
        log("before removal of XX: RRrowList="+RRrowList_i);

        // possible NULL RRrowSet for the triple-pattern
        if (RRrowSet_i == null) 
        { 
          log("NULL RRrowSet encountered during adjustment: "+
              "RRrowSet="+RRrowSet_i+" RRrowList="+RRrowList_i);
        }

        // first collect the indexes of XX entries into a temp list; they are
        // removed in reverse order so that the remaining indexes stay valid
        List rrrowid_indexes_for_removal=new ArrayList();
        for (int x=0; x <RRrowList_i.size(); x++) 
        {
          if (MatchInfoList_i.get(x).substring(0,2).equals("XX"))
          { 
            rrrowid_indexes_for_removal.add(x);
          }
        }
        log("RRrowid_indexes_for_removal: "+rrrowid_indexes_for_removal);

        // now remove weeded elements from RRrowList_i
        int rrrowid_indexes_for_removal_count=rrrowid_indexes_for_removal.size();
        for (int x=0; x<rrrowid_indexes_for_removal_count; x++) 
        {
          // The Integer is unboxed to an int, so List.remove(int) removes by position and not by
          // value. Going from the highest index down keeps the lower indexes valid.
          int RRrowid_idx=(Integer)rrrowid_indexes_for_removal.get(rrrowid_indexes_for_removal_count-x-1);
          log("removing RRrowid_idx="+RRrowid_idx);
          RRrowList_i.remove(RRrowid_idx);
        }
        log("AFTER  removal of XX: RRrowList="+RRrowList_i);

        // create the RRrowSet from the remaining RRrowids if it is missing,
        // else restrict it to them
        if (RRrowSet_i == null) 
        { // create it
          RRrowSet_i=new HashSet<String>();
          RRrowSet_i.addAll(RRrowList_i);
          RRrowSet_for_TriplePattern.put(tp_key, RRrowSet_i);
        }
        else
        { // keep only the RRrowids that are still in RRrowList
          RRrowSet_i.retainAll(RRrowList_i);
        }
        log("AFTER  adjusting: RRrowSet for tp_key="+tp_key+" : "+RRrowSet_i);


      }// end of for i
      
    }// end of for var



  } // end of method findMatchingRRrowSets_for_MultiOccVars

  /**
  * Splits a table name into owner and table name; without an explicit
  * owner the current database user is used (and cached).
  */
  private String[] resolveOwnTabNames(String p_tabName) 
               throws SQLException
  {
    String delim=".";
    int x=0; /* curr pos for search of leading owner */

    int next = p_tabName.indexOf(delim,x);
    String[] ownTabNames = new String[2];
    StringBuffer sb1 = new StringBuffer();
    String owner=null;
    ResultSet rs=null; 
    PreparedStatement ps=null;

    // Only the first '.' splits the name, so "A.B.C" gives owner "A" and table "B.C". A name
    // starting with '.' has next==0 and is kept whole under the default owner.
    if (next > 0) /* explicit owner is present */
    {
      ownTabNames[0]=p_tabName.substring(x,next); /* prepare own   prefix */
      ownTabNames[1]=p_tabName.substring(next+1,p_tabName.length());
    }
    else
    {
      /* resolve default owner (expensive op!) */
      if (defaultOwner == null)
      { // re-use defaultOwner for all queries
        log("     resolveOwnTabNames: time_delta CUMULATIVE: [=>"+
              (System.currentTimeMillis()-time_start)+
              "] tabname="+p_tabName,4);
        // The current user is looked up once per instance and cached, quoted, in defaultOwner. If
        // several rows came back, the last one would win.
        try
        {
          sb1.append("SELECT user USR");
          sb1.append(" FROM SYS.DUAL");

          String query=sb1.toString();

          ps=ctx.conn.prepareStatement(query);
          rs=ps.executeQuery();
          while (rs.next())
          {
            owner=rs.getString("USR");
          }
        }
        finally
        {
          // The result set is closed before its statement, and both are closed even when the query
          // throws.
          if (rs != null) rs.close();
          if (ps != null) ps.close();
        }
        log("     resolveOwnTabNames: time_delta CUMULATIVE: [  "+
              (System.currentTimeMillis()-time_start)+
              "] owner="+owner,4);

        defaultOwner="\""+owner+"\"";
        ownTabNames[0]=defaultOwner;
      }
      else
      {
        ownTabNames[0]=defaultOwner;
      }

      ownTabNames[1]=p_tabName.substring(x, p_tabName.length());
    }
    return ownTabNames; 
  }

  /**
   * For each var tied to the given CSR group, records the first occurrence from its FullOccInfo
   * string. For example, key "?x+C1" with value "+t3:0+t5:2" gives "?x" -> "t3:0".
   */
  private void populate_FirstOccPos_for_TpatCSRgroup
                 ( HashMap<String, String> FirstOccPos_for_Var,
                   String SubjTmapSet_key)
  {
    for (String VarPlusSFstr : FullOccInfo_for_VarPlusCSRAlias.keySet()) 
    {
      // The key is split at the first '+', so everything after it must equal the group key
      // exactly.
      int plus_idx=VarPlusSFstr.indexOf('+');

      if (!VarPlusSFstr.substring(plus_idx+1).equals(SubjTmapSet_key))
      {
        continue;
      }
      
      // this var is associated with the Tpat CSRgroup
      String Var=VarPlusSFstr.substring(0,plus_idx);

      String FullOccInfoStr=FullOccInfo_for_VarPlusCSRAlias.get(VarPlusSFstr);
      int nextPlus_idx=FullOccInfoStr.indexOf('+', 1);
      // With a single occurrence there is no second '+', so the entry runs to the end of the
      // string.
      if (nextPlus_idx < 0)
      {
        nextPlus_idx=FullOccInfoStr.length();
      }
      String FirstOccPos=FullOccInfoStr.substring(1,nextPlus_idx);

      FirstOccPos_for_Var.put(Var, FirstOccPos);

      log("populate_FirstOccPos_for_TpatCSRgroup: "+
          "var="+Var+" firstOccPos="+FirstOccPos);
    } // end of for VarPlusSFstr
  } // end of populate_FirstOccPos_for_TpatCSRgroup

  /**
   * Appends "+tp_key:rtt_idx" to the var+CSRalias entry. For example, "?x", "C1", "t3", 0 appends
   * "+t3:0" under "?x+C1". Repeated calls append repeats to the string, while occPosSet keeps each
   * value once.
   */
  private void add_to_FullOccInfo(String var, String CSRalias, String tp_key, int rtt_idx)
  {
    String VarPlusCSRalias=var+"+"+CSRalias;
    String OccPos_plus_tp_key=tp_key+":"+rtt_idx;
    String plusOccInfo="+"+OccPos_plus_tp_key; 
    String varOccPosInfo=FullOccInfo_for_VarPlusCSRAlias.get(VarPlusCSRalias);
    if (varOccPosInfo == null)
    {
      varOccPosInfo="";
    }
    varOccPosInfo=varOccPosInfo+plusOccInfo; // add new content
    FullOccInfo_for_VarPlusCSRAlias.put(VarPlusCSRalias, varOccPosInfo);

    // Creating the empty TypeInfo set here is what lets add_to_TypeInfoSet record types for this
    // var and alias pair.
    if (TypeInfoSet_for_VarPlusCSRAlias.get(VarPlusCSRalias) == null)
    { // not yet allocated 
      TypeInfoSet_for_VarPlusCSRAlias.put(VarPlusCSRalias, new HashSet<String>());
    }

    // populate occPosSet_for_CSRAlias_for_var
    Map<String, Set<String>> occPosSet_for_CSRAlias=occPosSet_for_CSRAlias_for_var.get(var);

    log("      var -> occPosSet_for_CSRAlias: "+var+" -> "+occPosSet_for_CSRAlias);

    if (occPosSet_for_CSRAlias == null) 
    {
      occPosSet_for_CSRAlias=new HashMap<String, Set<String>>();
      occPosSet_for_CSRAlias_for_var.put(var, occPosSet_for_CSRAlias);
    }
    Set<String> occPosSet=occPosSet_for_CSRAlias.get(CSRalias);
    log("      CSRAlias -> occPosSet: "+CSRalias+" -> "+occPosSet);

    if (occPosSet == null) 
    {
      occPosSet=new HashSet<String>();
      occPosSet_for_CSRAlias.put(CSRalias, occPosSet);
    }
    occPosSet.add(OccPos_plus_tp_key);

    log("      var -> occPosSet_for_CSRAlias: "+var+" -> "+occPosSet_for_CSRAlias);

  } // end of add_to_FullOccInfo 

  private void add_to_TypeInfoSet(String var, String CSRalias, RRTabRowInfo rri)
  {
    String VarPlusCSRalias=var+"+"+CSRalias;
    Set<String> TypeInfoSet=TypeInfoSet_for_VarPlusCSRAlias.get(VarPlusCSRalias);
    // Type info is recorded only for var and alias pairs already registered through
    // add_to_FullOccInfo; for any other pair this call does nothing.
    if (TypeInfoSet != null)
    { // add Type Info for this variable if it is not already present
      String TypeInfo=null;
      if (rri.RDFdatatype_DBColType != null)
      {
        // Entries read "<oDataType> <DB column type>". All pairs without a DB column type share
        // the single entry "NO_DB_COL_TYPE".
        TypeInfo=rri.oDataType+" "+rri.RDFdatatype_DBColType;
      }
      else
      {
        TypeInfo="NO_DB_COL_TYPE";
      }
      log("TypeInfo: "+TypeInfo);
      if (TypeInfoSet.add(TypeInfo) == false)
      {
        log("TypeInfo already present in VarPlusCSRAlias="+VarPlusCSRalias);
      }
      else
      {
        log("Extended TypeInfoSet content of VarPlusCSRAlias="+
             VarPlusCSRalias+" is: "+TypeInfoSet);
      }
    }
  }

  /**
   * Adds to breakTpatCSRList each CSR group that either contains a Tmap with a non-unique Smap or
   * has two Tmaps whose subject maps are matchable. Every Tmap checked must have entries in
   * sTFT_idx_for_Tmap and SubjRRrowid_for_Tmap, since the index is unboxed.
   */
  private void refineCSRs(List<String> breakTpatCSRList)
          throws RDFException,SQLException
  {
    int tmapSetCount=0;
    String SubjTmapSet_key=null;
    Set<String> TmapSet=null;;

    log("Entered refineCSRs:"+TpatSet_for_TpatCSRGroup.toString());

    for (String SubjTmapSet_key_1 : TpatSet_for_TpatCSRGroup.keySet()) 
    {
      SubjTmapSet_key=SubjTmapSet_key_1;
      log("SubjTmapSet_key="+SubjTmapSet_key);

      tmapSetCount=TpatSet_for_TpatCSRGroup.get(SubjTmapSet_key).size();
      // A group with a single triple pattern is never broken up.
      if (tmapSetCount == 1) 
      { // single triple pattern in this TpatCSRgroup.
        continue;
      }

      log("Check to see if breakup is needed for SubjTmapSet_key="+SubjTmapSet_key);

      TmapSet=TmapSet_for_TpatCSRGroup.get(SubjTmapSet_key);

      // if any of the Tmaps in TmapSet are also present in
      // Tmaps_with_nonUnique_Smaps, this CSR group is broken up
      // via breakTpatCSRList.
      Set<String> tm_cap_nonUniqueSmapTmapSet=new HashSet<String>(Tmaps_with_nonUnique_Smaps);
      tm_cap_nonUniqueSmapTmapSet.retainAll(TmapSet);
      if (tm_cap_nonUniqueSmapTmapSet.size() > 0) 
      {
        breakTpatCSRList.add(SubjTmapSet_key);
        log("This TpatCSRGroup is marked for breakup because it contains "+
            "Tmap(s) with nonUnique Smap: "+
             tm_cap_nonUniqueSmapTmapSet.toString());
        continue;
      }

      if (TmapSet.size() == 1) 
      { // only one Tmap in this group
        continue;
      }

      // compare the Smaps of each pair of Tmaps; the group is broken up
      // as soon as one matchable pair is found
      boolean matchableSmapFound=false;
      for (String TmapValue1 : TmapSet) 
      {
        int sTFT_idx1=sTFT_idx_for_Tmap.get(TmapValue1);
        TFTinfo tft1=TFTinfoGlobalList.get(sTFT_idx1);
        String SubjRRrowid1=SubjRRrowid_for_Tmap.get(TmapValue1);

        for (String TmapValue2 : TmapSet) 
        {
          // The ordering test checks each unordered pair once and skips comparing a Tmap with
          // itself.
          if (TmapValue1.compareTo(TmapValue2) >= 0)
          {
            continue;
          }

          int sTFT_idx2=sTFT_idx_for_Tmap.get(TmapValue2);
          TFTinfo tft2=TFTinfoGlobalList.get(sTFT_idx2);
          String SubjRRrowid2=SubjRRrowid_for_Tmap.get(TmapValue2);

          log("Checking Smap-matchability of Tmaps: "+TmapValue1+
              " and "+TmapValue2);

          String SmapMatchability=
              matchabilityPlusCond
                  ( new String[2], // to return RelAlias info
                    tft1,
                    tft2, 
                    SubjRRrowid1, 0, // no user-specified cardinality constraint 
                    SubjRRrowid2, 0, // no user-specified cardinality constraint
                    null, RRrowInfo_for_MatchingRow, ctx);

          if (SmapMatchability.equals("MATCHABLE")) 
          { 
            matchableSmapFound=true;
            log("matchable Smaps found: "+
                "Tmap1="+TmapValue1+", "+
                "Tmap2="+TmapValue2);
            break;
          }
        }// end of for TmapValue2
        // Leaving as soon as one pair matches keeps each group key in breakTpatCSRList at most
        // once.
        if (matchableSmapFound) 
        {
          breakTpatCSRList.add(SubjTmapSet_key);
          break;
        }
      }// end of for TmapValue1

    }// end of for TmapSet

    log_static("breakTpatCSRList: "+
               breakTpatCSRList, 
               ctx.R2RFlags);

  }

}
