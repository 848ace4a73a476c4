/*
 * Walks the tree recursively and turns each triple atom of type 11 into a type-0 atom with a
 * generated name. It throws an RDFException when such an atom sits below id 52, 35 or 36. Repeats
 * of one original name get the same generated name through blankNodesMap, which lasts as long as
 * this optimizer instance. Children with id 34 are not visited.
 */
package oracle.spatial.rdf.server;

import java.util.HashMap;
import java.util.Map;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

public class BlankNodesRewriteOptimizer implements SparqlQueryOptimizer {
	
  /**
   * Maps original names to generated names; its size is the count of distinct names seen so far.
   */
  private Map  blankNodesMap = new HashMap(); 
  /**
   * Set as soon as a type-11 atom is met, before the ancestor checks, so it is true even when one
   * of those checks throws.
   */
  protected boolean hasBNode;
  
  @Override
  public Node optimizeQuery(Node n) throws RDFException, ParseException  {
    if (((SimpleNode)n).id == 73) {
      if(((ASTTripleAtom)n).type == 11) {
        hasBNode = true;
        ASTTripleAtom t = (ASTTripleAtom)n;
        // blank nodes inside SERVICE are not allowed
        if (OptimizerUtils.hasAncestorType(n, 52))
          throw new RDFException("Use of blank nodes inside SERVICE is not allowed");
        // blank nodes inside DELETE DATA are not allowed
        if (OptimizerUtils.hasAncestorType(n, 35))
          throw new RDFException("Use of blank nodes inside DELETE DATA is not allowed");
        // blank nodes inside DELETE WHERE are not allowed
        if (OptimizerUtils.hasAncestorType(n, 36))
          throw new RDFException("Use of blank nodes inside DELETE WHERE is not allowed");
        blankNodeToVar(t);
      }
    }else {
      int numNodes = ((SimpleNode)n).jjtGetNumChildren();
      for (int i=0; i < numNodes; i++)
        if(((SimpleNode)n.jjtGetChild(i)).id != 34)
          optimizeQuery((SimpleNode)n.jjtGetChild(i));
    }
    return n;
  }
  
  protected void blankNodeToVar(ASTTripleAtom t) {
    t.type = 0;
    if (blankNodesMap.containsKey(t.name)) {
      t.name = (String)blankNodesMap.get(t.name);
    }else {
      // Names are numbered from 1 in first-seen order: with two names already mapped, the next new
      // name becomes B$3.
      String blankNodeStr = "B$" + (getBlankNodesNumber()+1);
      blankNodesMap.put(t.name,blankNodeStr);
      t.name = blankNodeStr;
    }
  }
  
  public int getBlankNodesNumber(){
    return blankNodesMap.size();
  }
  
}
