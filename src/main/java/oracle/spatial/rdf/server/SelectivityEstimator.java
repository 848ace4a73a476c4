/*
 * Supplies statistics for SPARQL triple patterns: implementations take a JDBC connection and a set
 * of models, and return per-triple Stats and a total tuple count. Stats pairs a triple with its
 * selectivity and matching-row count, and works out the triple's variable set once, at
 * construction. Equality and hashing of Stats use the triple alone. Model names an RDF model with
 * a virtual flag and compares names without regard to case, hashing the upper-cased name so that
 * equal models hash alike.
 */
package oracle.spatial.rdf.server;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Estimates selectivity of triple patterns.
 */
public interface SelectivityEstimator {

    public Set<Stats> getTripleStats(final Connection conn,
                                     final Set<Model> models,
                                     final SPARQLBGP bgp,
                                     final Set<TriplesBlock> triples) throws SQLException;

    public long getTotalNumTuples(final Connection conn,
                                  final Set<Model> models) throws SQLException;

    /**
     * Wrapper for simple statistics.
     */
    class Stats {
        private final BigDecimal selectivity;
        private final long numMatching;
        private final TriplesBlock triple;
        private final Set<String> vars;

        /**
         * The triple must be non-null, since its variables are read here; numTuples is stored as
         * the count that getNumMatching returns.
         */
        public Stats(final long numTuples, final BigDecimal selectivity, final TriplesBlock triple) {
            this.numMatching = numTuples;
            this.selectivity = selectivity;
            this.vars = extractVariables(triple);
            this.triple = triple;
        }

        /**
         * Extracts the set of SPARQL variables appearing in the triple.
         */
        private static Set<String> extractVariables(final TriplesBlock triple) {
            // A set is used, so a variable in two positions counts once: for ?x :p ?x, getNumVars
            // returns 1.
            Set<String> vars = new HashSet<String>();
            if (triple.getSubject().isVariable()) {
                vars.add(triple.getSubject().getName());
            }
            if (triple.getPredicate().isVariable()) {
                vars.add(triple.getPredicate().getName());
            }
            if (triple.getObject().isVariable()) {
                vars.add(triple.getObject().getName());
            }
            return vars;
        }

        public Set<String> getVars() {
            return vars;
        }

        public int getNumVars() {
            return vars.size();
        }

        public long getNumMatching() {
            return numMatching;
        }

        public BigDecimal getSelectivity() {
            return selectivity;
        }

        public TriplesBlock getTriple() {
            return triple;
        }

        /**
         * Counts this triple's variables that occur in the given collection, using its
         * case-sensitive contains; with vars {s, o} and an argument {o, x}, the result is 1.
         */
        public int numVarsInCommon(final Collection<? extends String> vars) {
            int count = 0;
            for (final String v : this.vars) {
                if (vars.contains(v)) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public boolean equals(final Object o) {
            // Only the triple decides equality, so two Stats for the same triple with different
            // numbers are equal, and a HashSet keeps just one of them.
            if (this == o) {
                return true;
            }
            if (o instanceof Stats) {
                Stats other = (Stats)o;
                return getTriple().equals(other.getTriple());
            } else  {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return getTriple().hashCode();
        }

        @Override
        public String toString() {
            // Prints the selectivity with two decimals and the count right-aligned in twelve
            // columns; the space flag reserves a sign position.
            return String.format("[%4.2f | % 12d] %s",
                selectivity.doubleValue(),
                numMatching,
                triple.toString());
        }
    }

    /**
     * Identifies an RDF model, including virtual models.
     */
    class Model {
        private final boolean virtual;
        private final String name;

        public Model(final String name, final boolean virtual) {
            this.name = name;
            this.virtual = virtual;
        }

        public String getName() {
            return name;
        }

        public boolean isVirtual() {
            return virtual;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o instanceof Model) {
                Model other = (Model)o;
                return getName().equalsIgnoreCase(other.getName()) && isVirtual() == other.isVirtual();
            } else  {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Upper-casing the name before hashing keeps hashCode consistent with the
            // case-insensitive equals, so models named m and M land in the same bucket.
            int result = 17;
            result = 31 * result + getName().toUpperCase().hashCode();
            result = 31 * result + Boolean.valueOf(isVirtual()).hashCode();
            return result;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
