/*
 * Merges runs of adjacent TriplesBlock children under every GroupGraphPattern into one block,
 * handling each group before recursing into its children. A later block in a run is chained into
 * child index 3 of the last block in the run's chain. A pattern holding a single Filter does not
 * end a run, so blocks separated only by filters are merged too; any other pattern ends it.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

/*
 from:
    GroupGraphPattern -> (GGNT ('.' GGNT)*)*
    GGNT -> TriplesBlock ('.' TriplesBlock)* '.'?
 to: no consecutive TB under GroupGraphPattern
*/
public class GGPReduceOptimizer implements SparqlQueryOptimizer {

  public Node optimizeQuery(Node q) throws RDFException, ParseException{
    optimizeTBPositions(q);
    return q;
  }

  private void optimizeTBPositions(Node q) throws ParseException{
    // 48: GroupGraphPattern
    if (((SimpleNode)q).id == 48)
      groupTBs((ASTGroupGraphPattern) q);
    // Recursion walks the reduced child list; appended blocks are still reached through their
    // chain.
    for (int i = 0; i < ((SimpleNode)q).jjtGetNumChildren(); i++)
      optimizeTBPositions(((SimpleNode)q).jjtGetChild(i));
          
  }

  //POST: all consecutive TriplesBlocks are merged into a single TriplesBlock
  private void groupTBs(ASTGroupGraphPattern q) throws ParseException{
    ASTTriplesBlock currTB = null;
    // Collects the children that stay: every non-block node and the first block of each run.
    List newGGNTs = new ArrayList();
    for (int i = 0; i < q.jjtGetNumChildren(); i++){
      Node child = q.jjtGetChild(i);
      int type = ((SimpleNode)child).id;
      switch (type){
        case 49: // GraphPatternNotTriples
        case 7:  // SelectQuery
          newGGNTs.add(child);
          // A filter-only pattern stays in place but keeps the current run open. For example, TB1,
          // FILTER, TB2 becomes TB1 (with TB2 chained) followed by FILTER.
          if (isGPNTnonFilter((SimpleNode)child)){ 
            currTB = null;
          }
          break;
        case 47: // TriplesBlock
           if (currTB != null){
             appendTriplesBlock(currTB, (ASTTriplesBlock)child);
           }else{
             currTB = (ASTTriplesBlock) child;
             newGGNTs.add(child);
           }
           break;
        default:
           // Any other child kind is rejected, and the error names it by its parser node name.
           throw new ParseException("GGPReduceOptimizer: "+
                    "unexpected node type under GroupGraphPattern: " + sparqlParseTreeConstants.jjtNodeName[type]);
      }
    }
    // The kept nodes are written back in their original order from index 0.
    q.jjtSetInitCapacity(newGGNTs.size());
    for (int i = 0; i < newGGNTs.size(); i++)
      q.jjtAddChild((Node)newGGNTs.get(i),i); 
  }

  // true unless the node holds a single Filter (56)
  private boolean isGPNTnonFilter(SimpleNode n){
    boolean ret = false;
    if (n.jjtGetNumChildren() != 1 
         || ((SimpleNode)n.jjtGetChild(0)).id != 56)
      ret = true;
    return ret;
  }

  private void appendTriplesBlock(ASTTriplesBlock l, ASTTriplesBlock app){
    ASTTriplesBlock curr = l;
    // Follows the chain through index 3 to its last block, one with at most three children, and
    // attaches the new block there. For example, appending TB3 to TB1, which already holds TB2 at
    // index 3, puts TB3 at TB2's index 3.
    while (curr.jjtGetNumChildren() > 3)
      curr = (ASTTriplesBlock) curr.jjtGetChild(3);
    curr.jjtAddChild(app,3);
    app.jjtSetParent(curr);
  }
 
}
