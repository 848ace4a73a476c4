package oracle.spatial.rdf.server;

/**
 * Purpose: An internal class that contains an [S,P,CO,O] tuple, but may be used
 * to simply store an [S,P,CO] or an [S,P] tuple and is used for storing join
 * results.
 * 
 * <p> The use of this class is to remove overhead in the generation of results
 * for RDF graph operations; especially a reduction in the overhead for creating
 * several million objects at runtime.
 */
public class IDTriple {

	/**
     * The literal Subject of the triple. In certain restricted cases this
     * member will contain the CanonID.
     */
    public long s;

    /**
     * The literal Predicate of the triple. In certain restricted cases this
     * member will contain the CanonID.
     */
    public long p;

    /**
     * The literal Canonical Object of the triple. In certain restricted cases
     * this member will contain the CanonID.
     */
    public long co;

    /**
     * The literal Object of the triple.
     */
    public long o;

    /**
     * Sets one of the values of this {@code IDTriple}.
     * 
     * @param idx
     *     The 0-based index of the value; indexes outside 0..3 are ignored.
     * @param val
     *     The decimal string of the {@code long} value to store.
     */
    void set(int idx, String val) {
        // Indexes follow the field order s, p, co, o.
        switch(idx) {
        case 0:
            // Long.parseLong throws NumberFormatException on null or a non-decimal value, leaving
            // the field unchanged.
            this.s = Long.parseLong(val);
            break;
        case 1:
            this.p = Long.parseLong(val);
            break;
        case 2:
            this.co = Long.parseLong(val);
            break;
        case 3:
            this.o = Long.parseLong(val);
            break;
        }
    }

	@Override
    public boolean equals(Object other) {
        if(!(other instanceof IDTriple))
            return false;

        // Only s, p and co take part in equality; o is excluded, so triples differing only in o
        // are equal.
        final IDTriple that = (IDTriple) other;
        if(this.s == that.s && this.p == that.p && this.co == that.co)
            return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Each field is rotated by a different amount before XOR, so equal s, p and co values
        // don't cancel out; o is left out, matching equals.
        long hash = s ^ ((p << 22) | (p >> 42));
        hash ^= ((co << 42) | (co >> 22));
        // Folds the high 32 bits into the low ones before narrowing, so high-order differences are
        // kept.
        return (int) (hash ^ (hash >> 32));
    }

    @Override
    public String toString() {
        // o is printed in brackets because it takes no part in equals or hashCode.
        return "<" + s + ", " + p + ", " + co + ", [" + o + "]>";
    }
}
