package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is components of SPM algo 
 * which will be used as the utils.
 * 
 *
 */
public class SPMComponents {

	/**
	 * The svp cluster list. 
	 */
	private List<List<String>> svpClusters = new ArrayList<List<String>>();

	/**
	 * The pcn list. 
	 */
	private List<List<String>> pcnSequences = new ArrayList<List<String>>();
	
	/**
	 * Add a new SVP cluster
	 * 
	 * @param svpCluster not-null
	 */
	public void addSvpCluster(List<String> svpCluster){
		// The list is stored by reference, so later changes by the caller show up here.
		svpClusters.add(svpCluster);
	}
	
	/**
	 * Add a new PCN sequence
	 * 
	 * @param pcnSequence not-null
	 */
	public void addPcnSequence(List<String> pcnSequence){
		pcnSequences.add(pcnSequence);
	}
	
	/**
	 * Add all SVP clusters and PCN sequences to this object
	 * 
	 * @param componentToAdd  not-null
	 */
	public void addAllSPMComponents(SPMComponents componentToAdd){
		// Inner lists are shared, not copied, so later changes to them show up in both objects.
		// Passing this object itself throws ConcurrentModificationException from addAll.
		this.svpClusters.addAll(componentToAdd.getSvpClusters());
		this.pcnSequences.addAll(componentToAdd.getPcnSequences());
	}

	/**
	 * Get all the SVP cluster
	 * 
	 * @return not-null
	 */
	public List<List<String>> getSvpClusters(){
		// The live list is returned, so callers' changes alter this object.
		return this.svpClusters;
	}
	
	/**
	 * Get all the PCN sequences
	 *  
	 * @return not-null
	 */
	public List<List<String>> getPcnSequences(){
		return this.pcnSequences;
	}
	
}
