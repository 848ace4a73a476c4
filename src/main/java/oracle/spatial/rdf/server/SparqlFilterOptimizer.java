/*
 * Contract for rewriting a SPARQL filter expression tree into an optimized one.
 */
package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.Node;

public interface SparqlFilterOptimizer {

    public Node optimizeFilter(Node filter) throws RDFException,
            FilterException;
}
