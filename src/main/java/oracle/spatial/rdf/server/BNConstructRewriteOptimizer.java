package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ASTConstructTemplate;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadsNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 *
 * This optimization replaces the BNode in the WGP with a
 * variable in order to push the information down to the
 * database.
 * 
 */
public class BNConstructRewriteOptimizer 
       extends BlankNodesRewriteOptimizer {
  /*
   * lists to hold new templates and GP wrapper
   */
  private List<ASTTriplesBlock> tbList = new ArrayList<ASTTriplesBlock>();
  /**
   * Blocks and quads are kept only when optimizeQuery reported a blank node; they are wired into
   * the pattern later by updateGGP.
   */
  private List<ASTQuadsNotTriples> qList = new ArrayList<ASTQuadsNotTriples>();
  
  /*
   * Expanding a CONSTRUCT rule would construct a CONSTRUCT
   * containing no BNode, and pushes the BNodes to a separate
   * WGP wrapper.
   */
  public Node optimizeConstructQuery(Node construct) 
         throws RDFException, ParseException {
    /*
     * The AST as we receive it from the parser is:
     * 
     * ASTConstructQuery
     *    ASTConstructTemplate
     *    ASTGroupGraphPattern
     *       ASTGraphPatternNotTriples
     *          ASTGroupGraphPattern
     *             ASTTriplesBlock
     */
    ASTConstructTemplate ct = (ASTConstructTemplate) construct.jjtGetChild(0);
    ASTGroupGraphPattern ggp = (ASTGroupGraphPattern) construct.jjtGetChild(1);
    
    /*
     * expand the template extracting all (and each) TB and
     * Quads
     */
    for (int idxChild = 0; idxChild < ct.jjtGetNumChildren(); idxChild++) {
      SimpleNode sn = (SimpleNode) ct.jjtGetChild(idxChild);
      int id = sn.id;
      
      // 46 and 47 are parser node ids compared directly; the casts below depend on them matching
      // ASTQuadsNotTriples and ASTTriplesBlock.
      if (id == 46) {
        expandQuad((ASTQuadsNotTriples) sn);
      
      } else if (id == 47) {
        expandTB((ASTTriplesBlock) sn);
      } 
    }
    
    /*
     * any BNode found ?
     */
    if ((tbList.size() > 0) || (qList.size() > 0)) {
      /*
       * re-connect them
       */
      updateGGP(ggp);
    }
    
    return construct;
    
  } // end optimizeConstructQuery()

  /*
   * optimize the Quad and add the constructed Triple Blocks
   * graph pattern nodes
   */
  private void expandQuad(ASTQuadsNotTriples qnt) 
          throws RDFException, ParseException {
    // hasBNode is shared state set by optimizeQuery, so it must be cleared before each block or
    // one block's result would carry over to the next.
    this.hasBNode = false;
    ASTQuadsNotTriples qntOpt = 
      (ASTQuadsNotTriples) optimizeQuery(qnt);
    
    if (hasBNode) {
      qList.add(qntOpt);
    }
  } // end expandQuad()
  
  /*
   * optimize the Triple Block and add the constructed Triple
   * Block graph pattern nodes
   */
  private void expandTB(ASTTriplesBlock tb) 
          throws RDFException, ParseException {
    this.hasBNode = false;
    ASTTriplesBlock tbOpt = (ASTTriplesBlock) optimizeQuery(tb);
    
    if (hasBNode) {
      tbList.add(tbOpt);
    }
  } // end expandTB()
  
  /*
   * re-connect the WGP nodes:
   * 
   *  the original children are moved under a new GGP, wrapped
   *  in a GPNT placed at position 0 of the original GGP; the
   *  collected triple blocks and quads are wrapped each in a
   *  GPNT under a second GGP, itself wrapped in a GPNT placed
   *  at position 1.
   */
  private ASTGroupGraphPattern updateGGP(ASTGroupGraphPattern ggpOrig) {
    /*
     * construct the bottom ASTGroupGraphPattern
     */
    ASTGroupGraphPattern ggpDwn = 
      new ASTGroupGraphPattern(48);
    
    /*
     * add the nodes in order
     */
    for (int idxChild = ggpOrig.jjtGetNumChildren() - 1; 
                                    idxChild >= 0; idxChild--) {
      ggpDwn.jjtAddChild(ggpOrig.jjtGetChild(idxChild), idxChild);
      ggpOrig.jjtGetChild(idxChild).jjtSetParent(ggpDwn);
      
      ggpOrig.jjtRemoveChild(idxChild);
    }

    /*
     * construct the following ASTGraphPatternNotTriples
     */
    ASTGraphPatternNotTriples gpntGGP = 
      new ASTGraphPatternNotTriples(49);
    
    gpntGGP.jjtAddChild(ggpDwn, 0);
    ggpDwn.jjtSetParent(gpntGGP);
    
    // Position 0 of the now-empty original holds the wrapped original pattern; the blank-node
    // block goes at position 1 below, so the original pattern always comes first.
    ggpOrig.jjtAddChild(gpntGGP, 0);
    gpntGGP.jjtSetParent(ggpOrig);
    
    /*
     * construct the ASTGroupGraphPattern to be placed after GPNT
     */
    ASTGroupGraphPattern ggpUp = 
      new ASTGroupGraphPattern(48);
    // Triple blocks come first and quads after, with one shared running index so positions stay
    // contiguous.
    int idxChild = 0;
    for (ASTTriplesBlock tb : tbList) {
      ASTGraphPatternNotTriples gpnt = triplesBlockToGPNT(tb);

      ggpUp.jjtAddChild(gpnt, idxChild);
      gpnt.jjtSetParent(ggpUp);
      idxChild++;
    }
    
    for (ASTQuadsNotTriples qnt : qList) {
      ASTGraphPatternNotTriples gpnt = quadToGPNT(qnt);

      ggpUp.jjtAddChild(gpnt, idxChild);
      gpnt.jjtSetParent(ggpUp);
      idxChild++;

    }

    /*
     * construct the up GPNT
     */
    ASTGraphPatternNotTriples gpntUp = 
      new ASTGraphPatternNotTriples(49);
    gpntUp.jjtAddChild(ggpUp, 0);
    ggpUp.jjtSetParent(gpntUp);
    
    ggpOrig.jjtAddChild(gpntUp, 1);
    gpntUp.jjtSetParent(ggpOrig);
    
    return ggpOrig;
    
  } // end updateGGP()
  
  private ASTGraphPatternNotTriples quadToGPNT(ASTQuadsNotTriples qnt) {
    /*
     * prepare the graph pattern not triples GPNT block
     */
    ASTGraphGraphPattern ggp = 
      new ASTGraphGraphPattern(51);
    
    /*
     * graph variable
     */
    ggp.jjtAddChild(qnt.jjtGetChild(0), 0);
    qnt.jjtGetChild(0).jjtSetParent(ggp);

    /*
     * GGP
     */
    ASTGroupGraphPattern ggp2 = 
      new ASTGroupGraphPattern(48);
    ggp2.jjtAddChild(qnt.jjtGetChild(1), 0);
    qnt.jjtGetChild(1).jjtSetParent(ggp2);
    
    ggp.jjtAddChild(ggp2, 1);
    ggp2.jjtSetParent(ggp);
    
    /*
     * now a GPNT
     */
    ASTGraphPatternNotTriples gpnt = 
        new ASTGraphPatternNotTriples(49);
    
    gpnt.jjtAddChild(ggp, 0);
    ggp.jjtSetParent(gpnt);

    return gpnt;
  }
  
  private ASTGraphPatternNotTriples triplesBlockToGPNT(ASTTriplesBlock tb){
    /*
     * construct a GGP to hold the ASTTriplesBlock
     */
    ASTGroupGraphPattern ggp = 
      new ASTGroupGraphPattern(48);
    // Re-parents the block; it then belongs to this new pattern, not the template it came from.
    ggp.jjtAddChild(tb, 0);
    tb.jjtSetParent(ggp);
    
    /*
     * construct a GPNT to further link to the ASTGroupGraphPattern
     * hosting the ASTTriplesBlock
     */
    ASTGraphPatternNotTriples gpnt = 
      new ASTGraphPatternNotTriples(49);
    gpnt.jjtAddChild(ggp, 0);
    ggp.jjtSetParent(gpnt);

    return gpnt;
  }

} // end class
