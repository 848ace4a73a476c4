package oracle.spatial.rdf.server;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RelationalBGP implements SPARQLBGP {

	private List<String> TFTglobalList;

		
	/**
	 * Helper structure that keeps track of identity and properties of the occurrence of an NVO.
	 * NVO - NatVarOpt: Natural Variable Optimization.
	 * 
	 */
	private class NatVarOpt_Structure {

		private String subjectPos;				// pos expr of variable as Subject in BGP (given CSR/CSRTmap)
		private Integer sTFT_idx;				// the TFT_idx corr to tft of subj pos (given CSR/CSRTmap)
		private HashMap<String, HashSet<Integer>> TFTidxSet_for_CSRAlias;   // map of TFT_idxs associated with CSR alias
		private HashMap<Integer, HashMap<String, Integer>> natVarCountForAlias_for_TFTidx ;
																	  // map of key=alias, val=dbColCount for each TFTidx (TFT handles one or more rows)
		private HashMap<Integer,HashMap<Integer, HashSet<String>>> TFTidx_occInfoSet_pairs_for_pos; // occinfo is TFT_idx+":"+UArow

		

		
		
		
		/**
		 * To be used to store information of each CSR, as part of its iteration over TFTs (retrieved columns from DB) 
		 * per processed UA. 
		 * 
		 * @param TFT_idx
		 * @param pos
		 * @param alias
		 * @param dbColCount
		 */
		public void set (int TFT_idx, String pos, String alias, int dbColCount) {

			// if pos=Subject, set its TFT_idx (in order to get absolute pos of Subj var later - after Product/Multiply)
			if (pos.equals("subject:0")) {
				// Only the exact string "subject:0" marks a subject occurrence; the values persist
				// until resetLocalStructure().
				subjectPos = "subject:0";
				sTFT_idx   = new Integer (TFT_idx);
				log ("var occurs as subject in this CSR (alias="+alias+"): sTFT_idx for this current Tmap is: " + sTFT_idx);
			}
			
			// update natVarCountForAlias_for_TFTidx (TMP structure, inner loop of processCSRTmap iteration) 
			log ("noVa trace: natVarCountForAlias_for_TFTidx data structure: "+
						"adding (alias="+alias+", dbColCnt="+dbColCount+") to occInfoSet HashMap of TFTidx="+TFT_idx+":" +
						" corr to TFT="+TFTglobalList.get(TFT_idx));
		
			// TFT_idx must be a valid index into TFTglobalList; the trace above already throws
			// otherwise.
			if (!containsTFTidx(TFT_idx)) {
				// TFT_idx not in map (first alias-dbColCount)
				HashMap<String,Integer> aliasIntegerMap = new HashMap<String,Integer>();
				aliasIntegerMap.put(alias, new Integer(dbColCount));
				natVarCountForAlias_for_TFTidx.put(TFT_idx, aliasIntegerMap);
			} else {
				// TFT_idx in map: add new entry to the corresponding innerMap entry
				HashMap<String,Integer> aliasIntegerMap = natVarCountForAlias_for_TFTidx.get(TFT_idx); // get TFT_1 hashMap
				// A repeated alias for the same TFT_idx overwrites its earlier dbColCount.
				aliasIntegerMap.put(alias, new Integer(dbColCount));
			}

			
			// update TFTidxSet_for_CSRAlias (TMP structure, inner loop of processCSRTmap iteration) 
			log ("noVa trace: TFTidxSet_for_CSRAlias data structure: adding (TFTidx="+TFT_idx+") " +
					"corr to TFT="+TFTglobalList.get(TFT_idx));

			if (!TFTidxSet_for_CSRAlias.containsKey(alias)) {
				// alias not in map: add first (alias, TFTidx set)
				HashSet<Integer> TFTidxSet = new HashSet<Integer>();
				TFTidxSet.add(TFT_idx);
				TFTidxSet_for_CSRAlias.put(alias, TFTidxSet);
			} else {
				// alias in map: add new TFTidx to set
				HashSet<Integer> TFTidxSet = TFTidxSet_for_CSRAlias.get(alias);  // get set
				// A TFT_idx already recorded for this alias is not added twice.
				TFTidxSet.add(TFT_idx);
			}

		} // end set ....





		/**
		 * To be used to store occurrence info for each distinct variable pos expr (TFTidx+":"+UArow strings):
		 * Given TFTidx = globalTFTarray (global structure) index, UArow = database cursor row (need to update when cursor RR)
		 * TMP structure used during iteration over CSRs (each var iterated over CSRs and added to OI struct)
		 * 
		 * @param pos
		 * @param TFT_idx
		 * @param occInfo
		 */
	    public void set (Integer pos, int TFT_idx, String occInfo) {
	    	
	    	// update TFTidx_occInfoSet_pairs_for_pos (TMP structure, outer loop of processCSRTmap iteration)
	    	log ("noVa trace: TFTidx_occInfoSet_pairs_for_pos data structure: adding OccInfo=" + occInfo +
					" to occInfoSet for TFTidx="+TFT_idx+": " +
					"corr to TFT="+TFTglobalList.get(TFT_idx));

	    	if (!containsPos(pos)) {
	    		// pos not in map (inner map missing) - birth of pos object occurs with this add
	    		HashMap<Integer, HashSet<String>>TFTidxOccInfoMap = new HashMap<Integer, HashSet<String>>();
	    		HashSet<String> occInfoSet = new HashSet<String>();

	    		// subjectPos is only non-null after resetLocalStructure(), so that must run before
	    		// this method.
	    		if (! subjectPos.equals("") ) {  
	    			// Subj occurs in this CSR: add the subject occInfo either to the same TFTidx set
	    			// or as a separate entry for the subject TFTidx
	    			if (TFT_idx==sTFT_idx) {
		    			occInfoSet.add(subjectPos);
	    			} else {
		    			HashSet<String> subjInfoSet = new HashSet<String>();
		    			subjInfoSet.add(subjectPos);
		    			// When the subject lives in a different TFT, it gets its own entry keyed
		    			// by sTFT_idx beside the one for TFT_idx.
		    			TFTidxOccInfoMap.put(sTFT_idx, subjInfoSet);
	    			}
	    		}

	    		// add NV occInfo entry (either addl occInfoSet same TFT entry, or non-subj TFT entry) 
	    		occInfoSet.add(occInfo);  
				TFTidxOccInfoMap.put(TFT_idx, occInfoSet); 
				TFTidx_occInfoSet_pairs_for_pos.put(pos, TFTidxOccInfoMap);
	    	} else {
	    		HashMap<Integer, HashSet<String>> TFTidxOccInfoMap = TFTidx_occInfoSet_pairs_for_pos.get(pos); 
	    		if (! TFTidxOccInfoMap.containsKey(TFT_idx)) {
	    			// TFT_idx not in map (inner map exists, pos already defined in outer map)
	    			HashSet<String> occInfoSet = new HashSet<String>();
	    			occInfoSet.add(occInfo);
	    			TFTidxOccInfoMap.put(TFT_idx, occInfoSet);
	    		} else {
	    			// TFT_idx in map: add new occInfo entry to the already defined set
	    			HashSet<String> occInfoSet = TFTidxOccInfoMap.get(TFT_idx); 
	    			// A duplicate occInfo for the same pos and TFT_idx is ignored by the set.
	    			occInfoSet.add(occInfo);
	    		}
	    	}

	    } // end set ....
		


		/**
		 * POS matrix TFT_idx + UA ROW => POS offset + UA ROW
		 * 
		 * Calculates pos offset, given a current pos, current UA max pos (not block aware), 
		 * the Cartesian product iteration number, and the RR rowBlock size
		 * 
		 * @param pos
		 * @param UAstartPos
		 * @param k			iteration of Cartesian product
		 * @param rowBlockSize
		 * @return
		 */
		private int calcPosOffset(int pos, int UAstartPos, int k, int rowBlockSize) {
			// The UAstartPos terms cancel, so this is pos + k*rowBlockSize; e.g. pos=7,
			// UAstartPos=5, k=2, rowBlockSize=4 gives 15.
			int newPos = (pos-UAstartPos) + UAstartPos + (k*rowBlockSize);
			return newPos;
		}
		
		
		
		
		/**
		 * Adds a copy of the TFTidx/occInfoSet map of the specified pos to the
		 * TFTidx_occInfoSet_pairs_for_pos data structure, under a new pos (block aware)
		 * calculated from the Cartesian iteration. The new occInfoSets are copies of the corr UA sets.
		 * 
		 * @param pos
		 * @param UAstartPos
		 * @param k
		 * @param rowBlockSize
		 */
		private void add (Integer pos, int UAstartPos, int k, int rowBlockSize) {

			// get HashMap for pos key
			HashMap<Integer, HashSet<String>> natVarHashMap = TFTidx_occInfoSet_pairs_for_pos.get(pos); // KEY: TFT_idx, VAL: occInfoSet
			// The occInfo sets are copied, so later additions to the source pos do not show up
			// under the new pos.
			HashMap<Integer, HashSet<String>> tmpMap = new HashMap<Integer, HashSet<String>>();

			Iterator<Integer> it = natVarHashMap.keySet().iterator();
			while (it.hasNext()) {
				int TFTidx = it.next();    // KEY: TFT_idx
				HashSet<String> occInfoSet = (HashSet<String>) natVarHashMap.get(TFTidx); // VAL: occInfoSet for a TFT
				HashSet<String> newOccInfoSet = new HashSet<String>();
				newOccInfoSet.addAll(occInfoSet);

				tmpMap.put(TFTidx, newOccInfoSet);
			}
			
			// INCORPORATE BLOCK_SIZE: calculate new pos, given dependency on k and rowBlockSize
			// need to also account for offset of existing UA entries (varVector cursor history)
			// given that new UA entries are calculated from previously existing UA entry
			int newPos = calcPosOffset (pos.intValue(), UAstartPos, k, rowBlockSize);
			Integer posInteger = new Integer(newPos);  	// new pos object

			log ("add(): pos2="+posInteger+"(calculated from: pos="+pos+" UAstartPos="+UAstartPos+" k="+k+" rowBlock_size="+rowBlockSize);
			// An entry already stored under newPos is replaced, not merged.
			TFTidx_occInfoSet_pairs_for_pos.put(posInteger, tmpMap);  // new set added to pos showing its UA mapping

			log ("add(): added to TFTidx_occInfoSet_pairs_for_pos: key="+posInteger+" occInfoSet="+tmpMap);
		} // end add ....
		




		/**
		 *  POS matrix TFT_idx + UA ROW => POS offset + UA ROW
		 * 
		 * Modifies TFTidx_occInfoSet_pairs_for_pos data structure, based on Cartesian (RR) iteration, 
		 * and rowBlockSize
		 * 
		 * @param UAstartPos
		 * @param rowBlockSize
		 * @param RRcartesianCount
		 */
		public void multiply(int UAstartPos, int rowBlockSize, int RRcartesianCount) {

			log ("multiply(): INPUT => UAstartPos="+UAstartPos+" rowBlock_size="+rowBlockSize + " RRrow_match_count="+RRcartesianCount);

			// create ArrayList<Integer> for pos Set, sort it
			Set<Integer> set = TFTidx_occInfoSet_pairs_for_pos.keySet();
			// The keys are copied into a list before looping because add() puts new keys into the
			// same map; iterating the live keySet while adding would throw
			// ConcurrentModificationException.
			ArrayList list = new ArrayList(set);
			Collections.sort(list);
			log ("multiply(): posArray: "+list);
			int Pos;

			// for each element of RRcartesianCount (Cartesian multiplication factor)
			// but only considering UA row, not RR row
			for (int k=1; k < RRcartesianCount; k++) {
				// Pos indexes the sorted list by position, not by key value, and the list size is
				// fixed before the loop, so entries created by add() are never themselves copied
				// again.
				for (Pos=UAstartPos + 0; Pos<list.size(); Pos++) {

					/*
					 *  add() adds a new pos entry to the TFTidx_occInfoSet_pairs_for_pos data structure
					 *  for each sorted pos from UAstartPos to the end of the list
					 */

					Integer pos = (Integer) list.get(Pos);
					add(pos, UAstartPos, k, rowBlockSize);
				}
			}		  	
		} // end multiply ....
	



		/**
		 * Only the subject marker and the per-pos map are cleared; natVarCountForAlias_for_TFTidx
		 * and TFTidxSet_for_CSRAlias keep accumulating across calls.
		 */
		public void resetLocalStructure () {
			subjectPos = ""; 
			// -1 means no subject TFT for the current CSR.
			sTFT_idx = new Integer(-1);
			TFTidx_occInfoSet_pairs_for_pos = new HashMap<Integer, HashMap<Integer, HashSet<String>>>();
	  	}




	  	@Override
	  	public String toString () {
			StringBuffer buf = new StringBuffer();

			buf.append("\n  natVarCountForAlias_for_TFTidx [size="+natVarCountForAlias_for_TFTidx.size()+"]:");
			if (! subjectPos.equals("")) 	buf.append("\n    "+subjectPos+"  sTFT_idx="+sTFT_idx);

			for (Integer rrInti : natVarCountForAlias_for_TFTidx.keySet()) {
				int TFT_idx = (int)rrInti;
				String TFT_full = TFTglobalList.get(TFT_idx);
				String shortenedTFT = "[" + TFT_idx + ": "+TFT_full+"]";
				buf.append("\n    "+shortenedTFT+"="+natVarCountForAlias_for_TFTidx.get(rrInti).toString());
			}

			buf.append("\n  TFTidxSet_for_CSRAlias [size="+TFTidxSet_for_CSRAlias.size()+"]:");
			for (String alias : TFTidxSet_for_CSRAlias.keySet()) 
				buf.append("\n    "+alias+"="+TFTidxSet_for_CSRAlias.get(alias).toString());

			buf.append("\n  TFTidx_occInfoSet_pairs_for_pos [size="+TFTidx_occInfoSet_pairs_for_pos.size()+"]:");
			
			// print pos entries in sorted order
			ArrayList list = new ArrayList(TFTidx_occInfoSet_pairs_for_pos.keySet());
			// Keys are sorted so the printout is in ascending pos order; HashMap iteration order
			// is unspecified.
			Collections.sort(list);

			Iterator<Integer> it = list.iterator();
			while (it.hasNext()) {
				Integer posRRRow = (Integer) it.next();
				HashMap<Integer,HashSet<String>> TFTidxOccInfoMap = TFTidx_occInfoSet_pairs_for_pos.get(posRRRow);
				buf.append("\n    pos(UArowNUM)="+posRRRow); 

				for (Integer _TFTidx : TFTidxOccInfoMap.keySet()) {
					int TFT_idx = (int) _TFTidx;
					String TFT_full = TFTglobalList.get(TFT_idx);
					String shortenedTFT = "[" + TFT_idx + ": "+TFT_full+"]";
					buf.append("\n        "+shortenedTFT);
					HashSet<String> occInfoSet = TFTidxOccInfoMap.get(_TFTidx);
					buf.append("="+occInfoSet.toString());
				}
			}

			return buf.toString();
		}

} // end NatVarOpt_Structure class...


    
} // end RelationalBGP class
