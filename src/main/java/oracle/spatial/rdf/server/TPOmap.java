package oracle.spatial.rdf.server;

/** Corresponds to a Triples Map TM, Predicate p, and Object Map OM; represents a triple <s,p,o>
    such that TM generates s, p is a predicate IRI, and either OM is a term map or OM is a constant c
 */

public class TPOmap {
	public String triplesMap; // node id of a triples map
	public String predicate; // a predicate (IRI)
	public String objectMap; // node id of an object map
	public String objectConst; // string (representing value of a literal node)
	
	/**
	 * Per the class description, either objectMap or objectConst is expected to be set. Both are
	 * stored as given, without checks.
	 */
	public TPOmap(String tr, String pr, String oM, String oC) {
		triplesMap = tr;
		predicate = pr;
		objectMap = oM;
		objectConst = oC;
	}
	
	public String toString() {
		return ("Triples Map " + triplesMap + ", Predicate Id " + predicate + ", Object Map " + objectMap + ", Object Constant " + objectConst);
	}
	
}
