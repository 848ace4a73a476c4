/*
 * Describes a query plan over a basic graph pattern as a tree of Op nodes. Data leaves wrap a
 * triple's Stats, Access nodes apply a FULL or INDEX access method to one child, and Join nodes
 * combine a left and a right child with a HASH, NL or MERGE method. An optimizer turns an
 * SQLGenContext and a BGP into a Plan that holds the root of this tree. Each Op's accept calls the
 * visit overload for its own class, so an OpVisitor handles every node kind without casts.
 * Equality is structural, and Data nodes compare by triple only.
 */
package oracle.spatial.rdf.server;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Generates a plan for executing a query.
 */
public interface SelectivityOptimizer {
    Plan optimize(final SQLGenContext ctx, final SPARQLBGP bgp) throws SQLException;

    /**
     * Encapsulates "the plan" for executing a query.
     */
    class Plan {
        private final Op executionRoot;

        public Plan(final Op executionRoot) {
            this.executionRoot = executionRoot;
        }

        public Op getExecutionRoot() {
            return executionRoot;
        }

        /**
         * Walks the tree breadth-first and counts Join nodes; Access nodes pass through to their
         * child, and Data leaves end a branch. For Join(Join(Access(Data), Access(Data)),
         * Access(Data)) the result is 2. A node reachable along two paths is counted once per
         * path.
         */
        public int getNumJoins() {
            int numVisited = 0;

            Queue<Op> q = new LinkedList<Op>();
            // The root may be any Op; if it is a Data leaf, the loop ends after one step and the
            // count is 0.
            q.add(executionRoot);

            while (!q.isEmpty()) {
                final Op o = q.remove();
                // Any Op other than Access or Join, including Data and a null child, is dequeued
                // and ignored.
                if (o instanceof Op.Access) {
                    final Op data = ((Op.Access)o).getData();
                    q.add(data);
                } else if (o instanceof Op.Join) {
                    final Op l = ((Op.Join)o).getLeft();
                    q.add(l);
                    final Op r = ((Op.Join)o).getRight();
                    q.add(r);
                    numVisited++;
                }
            }

            return numVisited;
        }
    }

    /**
     * A node in the plan/AST.
     */
    interface Op {
        // Visitor pattern
        public void accept(OpVisitor visitor);

        // Leaf nodes
        class Data implements Op {
            private final TriplesBlock triple;
            private final SelectivityEstimator.Stats stats;

            /**
             * The triple is taken from the stats, so stats must be non-null, and hashing or
             * comparing this node depends only on that triple.
             */
            public Data(SelectivityEstimator.Stats stats) {
                this.stats = stats;
                this.triple = stats.getTriple();
            }

            public TriplesBlock getTriple() {
                return triple;
            }

            public SelectivityEstimator.Stats getStats() {
                return stats;
            }

            public BigDecimal getSelectivity() {
                return stats.getSelectivity();
            }

            public long getNumMatching() {
                return stats.getNumMatching();
            }

            @Override
            public void accept(OpVisitor visitor) {
                visitor.visit(this);
            }

            @Override
            public int hashCode() {
                return triple.hashCode();
            }

            @Override
            public boolean equals(final Object o) {
                if (o == this) {
                    return true;
                }
                if (o instanceof Op.Data) {
                    Op.Data other = (Op.Data)o;
                    return triple.equals(other.getTriple());
                }
                return false;
            }
        }

        // Data AST access method
        class Access implements Op {
            /**
             * Access method; getName returns the same text as the constant's name.
             */
            public enum Type {
                FULL("FULL"),
                INDEX("INDEX");

                private final String name;

                Type(final String name) {
                    this.name = name;
                }

                public String getName() {
                    return name;
                }
            }
            private final Type type;
            private final Op data;

            public Access(Type type, Op data) {
                this.type = type;
                this.data = data;
            }

            public Type getType() {
                return type;
            }

            public Op getData() {
                return data;
            }

            @Override
            public void accept(OpVisitor visitor) {
                visitor.visit(this);
            }

            /**
             * Hash and equality combine the type and the child, so getData must return non-null
             * for either to work.
             */
            @Override
            public int hashCode() {
                int result = 17;
                result = 31 * result + getType().hashCode();
                result = 31 * result + getData().hashCode();
                return result;
            }

            @Override
            public boolean equals(final Object o) {
                if (o == this) {
                    return true;
                }
                if (o instanceof Op.Access) {
                    Op.Access other = (Op.Access)o;
                    return getType() == other.getType() && getData().equals(other.getData());
                }
                return false;
            }
        }

        // Join method
        class Join implements Op {
            /**
             * Join method; getName returns the text given to each constant, such as USE_HASH for
             * HASH.
             */
            public enum Type {
                HASH("USE_HASH"),
                NL("USE_NL"),
                MERGE("USE_MERGE");

                private final String name;

                Type(final String name) {
                    this.name = name;
                }

                public String getName() {
                    return name;
                }
            }
            final Type type;
            final Op left;
            final Op right;

            public Join(Type type, Op left, Op right) {
                this.type = type;
                this.left = left;
                this.right = right;
            }

            public Type getType() {
                return type;
            }

            public Op getLeft() {
                return left;
            }

            public Op getRight() {
                return right;
            }

            @Override
            public void accept(OpVisitor visitor) {
                visitor.visit(this);
            }

            @Override
            public int hashCode() {
                int result = 17;
                result = 31 * result + getType().hashCode();
                result = 31 * result + getLeft().hashCode();
                result = 31 * result + getRight().hashCode();
                return result;
            }

            /**
             * Children are compared by position, so a join of a with b does not equal a join of b
             * with a, even when the type is the same.
             */
            @Override
            public boolean equals(final Object o) {
                if (o == this) {
                    return true;
                }
                if (o instanceof Op.Join) {
                    Op.Join other = (Op.Join)o;
                    return getType() == other.getType() &&
                            getLeft().equals(other.getLeft()) &&
                            getRight().equals(other.getRight());
                }
                return false;
            }
        }
    }

    /**
     * Wrapper for traversing the plan/AST.
     */
    interface OpVisitor {
        /**
         * There is one overload per Op class; each node's accept picks the overload that matches
         * it.
         */
        void visit(Op.Data data);
        void visit(Op.Access access);
        void visit(Op.Join join);
    }
}
