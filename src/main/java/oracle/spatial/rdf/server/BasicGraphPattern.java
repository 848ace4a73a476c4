package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * An ordered collection of triples blocks, which may be empty
 * 
 */
public class BasicGraphPattern {

    /**
     * Holds mandatory blocks in indices [0, optionalTbStartIdx) and optional blocks after them.
     */
    List<TriplesBlock> TBList;
    int optionalTbStartIdx;
    Map<String, BGPNodeInfo> BGPelements;

    public BasicGraphPattern() {
        this.TBList = new ArrayList<TriplesBlock>();
        optionalTbStartIdx = 0;
        this.BGPelements = new HashMap<String, BGPNodeInfo>();
    }

    /**
     * Appends without clearing BGPelements, so it is meant for a fresh pattern; a second call
     * would count existing entries again.
     */
    public void populateTriplesList(List<TriplesBlock> tbList) {
        Iterator<TriplesBlock> tbIt = tbList.iterator();
        while (tbIt.hasNext()) {
            TriplesBlock tb = tbIt.next();
            addTbToList(tb, false);
        }
        populateElements();
    }

    /**
     * Adds a triples block to the basic graph pattern.
     * Mandatory triples blocks are added after the mandatory blocks already added,
     * optional ones after all triples blocks already added.
     * 
     * @param tb The triples block to be added
     * @param optional Whether the triples block should be marked as optional or mandatory
     */
    private void addTriplesBlock(TriplesBlock tb, boolean optional) {
        addTbToList(tb, optional);
        // The element map is rebuilt from scratch after every single addition because its counts
        // and indices are derived from the whole list.
        BGPelements.clear();
        populateElements();
    }

    private static TriplesBlock toTriplesBlock(SPARQLTriplesBlock stb, SQLGenContext ctx) {
        SimpleNode[] triplesBlock = new SimpleNode[3];
        triplesBlock[0] = stb.getSubject();
        triplesBlock[1] = stb.getPredicate();
        triplesBlock[2] = stb.getObject();
        return new TriplesBlock(triplesBlock, ctx, stb.getPath());
    }

    /**
     * Adds a mandatory triples block from a SPARQLTriplesBlock object to the basic graph pattern.
     * The triples block is added after all mandatory triple blocks already added.
     * 
     * @param stb The triples block to be added
     * @param ctx The SQL generation context associated with the triples block
     */
    public void addTriplesBlock(SPARQLTriplesBlock stb, SQLGenContext ctx) {
        TriplesBlock tb = toTriplesBlock(stb, ctx);
        addTriplesBlock(tb, false);
    }

    /**
     * Adds an optional triples block from a SPARQLTriplesBlock object to the basic graph pattern.
     * The triples block is added after all triple blocks already added.
     * 
     * @param stb The triples block to be added
     * @param ctx The SQL generation context associated with the triples block
     */
    public void addOptionalTriplesBlock(SPARQLTriplesBlock stb, SQLGenContext ctx) {
        TriplesBlock tb = toTriplesBlock(stb, ctx);
        addTriplesBlock(tb, true);
    }

    /**
     * Adds a list of SPARQLTriplesBlock objects to the basic graph pattern as mandatory triples blocks.
     * 
     * @param stbList The triples blocks to be added
     * @param ctx The SQL generation context associated with the triples blocks
     */
    public void addAll(List<? extends SPARQLTriplesBlock> stbList, SQLGenContext ctx) {
        Iterator<? extends SPARQLTriplesBlock> tbIt = stbList.iterator();
        while (tbIt.hasNext()) {
            SPARQLTriplesBlock stb = tbIt.next();
            TriplesBlock tb = toTriplesBlock(stb, ctx);
            addTbToList(tb, false);
        }
        BGPelements.clear();
        populateElements();
    }

    /**
     * Adds a triples block to the list of TriplesBlocks
     * 
     * @param tb The triples block to be added
     * @param optional Whether the triples block should be optional or not
     */
    private void addTbToList(TriplesBlock tb, boolean optional) {
        if (optional) {
            TBList.add(tb);
        } else {
            // Inserting at the boundary keeps mandatory blocks ahead of all optional ones while
            // preserving their relative order; the boundary then moves up by one.
            TBList.add(optionalTbStartIdx, tb);
            optionalTbStartIdx++;
        }
    }

    /**
     * Gets the list of triples blocks which make up
     * the basic graph pattern.
     *
     * @return an unmodifiable list of triples blocks
     */
    public List<TriplesBlock> getTriplesList() {
        return Collections.unmodifiableList(TBList);
    }

    /**
     * Records each atom of the triples blocks by value and position,
     * counting its occurrences, degrees and aliases.
     */
    private void populateElements() {
        String typePerm, elem;
        int idx = 0;
        TriplesBlock tb;
        for (int i = TBList.size() - 1; i >= 0; i--) {
            tb = TBList.get(i);
            for (int j = 2; j >= 0; j--) {
                switch (j) {
                    case 0:
                        elem = tb.getSubject().toString();
                        break;
                    case 1:
                        elem = tb.getPredicate().toString();
                        break;
                    case 2:
                        elem = tb.getObject().toString();
                        break;
                    // Unreachable, because j only takes the values 0 to 2.
                    default:
                        elem = "";
                }
                String newkey = elem + "," + new Integer(j).toString();
                BGPNodeInfo entry = null;
                if (!BGPelements.containsKey(newkey)) { //if element not already in hashmap, add it and set old values
                    if (j == 0) {
                        entry =
                                new BGPNodeInfo(newkey, new Integer(idx).toString(), "subject", Integer.toString(tb
                                        .getSubject().getType()), tb.getSubject().getLitLang(), tb.getSubject()
                                        .getLitType(), 0, 1, 1);
                        entry.addToAliasList(i);
                    }
                    if (j == 1) {
                        entry =
                                new BGPNodeInfo(newkey, new Integer(idx).toString(), "predicate", Integer.toString(tb
                                        .getPredicate().getType()), tb.getPredicate().getLitLang(), tb.getPredicate()
                                        .getLitType(), -1, -1, 1);
                        entry.addToAliasList(i);
                    }
                    if (j == 2) {
                        entry =
                                new BGPNodeInfo(newkey, new Integer(idx).toString(), "object", Integer.toString(tb
                                        .getObject().getType()), tb.getObject().getLitLang(), tb.getObject()
                                        .getLitType(), 1, 0, 1);
                        entry.addToAliasList(i);
                    }
                    BGPelements.put(newkey, entry);
                    idx++;
                } else { //if element already exists increment inDegree
                    entry = BGPelements.get(newkey);
                    entry.addToAliasList(i);
                    if (j == 0) {
                        entry.IncrementOutDegree();
                        entry.IncrementOccurences();
                    }
                    if (j == 1) {
                        entry.IncrementOccurences();
                    }
                    if (j == 2) {
                        entry.IncrementInDegree();
                        entry.IncrementOccurences();
                    }
                }
            }
        }
    }

    /**
     * Returns the number of triples blocks in the basic graph pattern
     * (and thus the number of blocks).  Note that this counts the
     * number of triples, and not the actual number of atoms (which would
     * be 3 times larger).
     */
    public int numTriples() {
        // Counts blocks, not atoms; for example, 4 triples hold 12 atoms.
        return TBList.size();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        // Uses only the triples list, matching equals; the element map and the optional boundary
        // are ignored.
        result = prime * result + ((getTriplesList() == null) ? 0 : getTriplesList().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BasicGraphPattern)) {
            return false;
        }
        BasicGraphPattern other = (BasicGraphPattern) obj;
        // getTriplesList never returns null here, so equality reduces to comparing the list
        // contents in order.
        if (this.getTriplesList() == null && other.getTriplesList() == null) {
            return true;
        }
        if (this.getTriplesList() != null && other.getTriplesList() != null) {
            if (this.getTriplesList().equals(other.getTriplesList())) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        String ret = new String();
        for (TriplesBlock tb : TBList) {
            ret += tb.toString() + "\n";
        }
        for (String s : BGPelements.keySet()) {
            ret += BGPelements.get(s).toString() + "\n";
        }
        return ret;
    }

    public String toString(String indent) {
        String ret = new String();
        for (TriplesBlock tb : TBList) {
            ret += indent + tb.toString() + "\n";
        }
        for (String s : BGPelements.keySet()) {
            ret += indent + BGPelements.get(s).toString() + "\n";
        }
        return ret;
    }
}
