/*
 * Contract for rewriting a parsed SPARQL query tree from its root, returning the optimized tree.
 */
package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;

public interface SparqlQueryOptimizer {
    public Node optimizeQuery(Node root) throws RDFException, ParseException;
}
