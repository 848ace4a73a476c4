package oracle.spatial.rdf.server;

/**
 * Top-level interface for query optimizers operating on SPARQL query trees.
 **/
public interface SPARQLTreeOptimizer
{
  // Optimize a sparql tree.
  public SPARQLTreeNode optimizeTree(SPARQLTreeNode root) throws RDFException;
}
