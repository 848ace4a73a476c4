/*
 * Provides the shared state and tree plumbing for path-pattern nodes: a parent link, an ordered
 * child list, an integer direction, and optional start and end node sets. Setting the start or end
 * nodes stores the set and pushes it down to every current child. When the direction is 0 the set
 * goes to the same side of each child; otherwise start and end are swapped for the child. A null
 * set means that side is unconstrained, which the hasConstrained methods and toString rely on.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * Since there's a lot of common functionality across various
 * types of PPNodes, we created this class to do some of the
 * functions common across all.
 *
 * Including: addChild, getNumChildren, setStartNodes, setEndNodes,
 *            hasConstrainedStart, hasConstrainedEnd, toString
 *
 */
public abstract class AbstractPPNode implements PPNode {

  protected PPNode parent;
  protected List<PPNode> children;
  protected int direction;
  /**
   * Null means the start is unconstrained; tNodes plays the same role for the end.
   */
  protected Set<ASTTripleAtom> sNodes = null;
  protected Set<ASTTripleAtom> tNodes = null;
    
  public
  AbstractPPNode(){
    this.parent = null;
    this.children = new ArrayList<PPNode>();
    // Direction 0 is the default orientation, in which sets reach children on the same side rather
    // than swapped.
    this.direction = 0;
    
    this.sNodes = null;
    this.tNodes = null;
  }

  
  @Override
  public void addChild(PPNode child){
    // A child added after setStartNodes or setEndNodes is not given the sets, because propagation
    // happens only when those setters run.
    this.children.add(child);
  }
  
  
  @Override
  public int getNumChildren() {
    return this.children.size();
  }
  
  
  @Override
  public PPNode getChild(int i) {
    return this.children.get(i);
  }
  
  
  @Override
  public void setParent(PPNode parent){
    this.parent = parent;
  }
  
  
  @Override
  public PPNode getParent(){
    return this.parent;
  }
  
  
  @Override
  public void setDirection(int direction){
    this.direction = direction;
  }
  
  
  @Override
  public int getDirection(){
    return this.direction;
  }
  
  
  @Override
  public void setStartNodes(Set<ASTTripleAtom> sNodes) {
    // The caller's set object itself is stored and passed to the children, so later changes to it
    // are seen across the whole subtree.
    this.sNodes = sNodes;
    for (int i = 0; i < this.getNumChildren(); i++) {
      if (this.getDirection() == 0) {
        this.getChild(i).setStartNodes(sNodes);
      }else {
        // Example: with direction 1 and start {?a}, each child gets {?a} as its end set, and its
        // own setEndNodes then recurses further down.
        this.getChild(i).setEndNodes(sNodes);
      }
    }
  }
  
  
  @Override
  public boolean hasConstrainedStart(){
    return (this.sNodes != null);
  }

  
  @Override
  public Set<ASTTripleAtom> getStartNodes(){
    return this.sNodes;
  }
  
  
  @Override
  public void setEndNodes(Set<ASTTripleAtom> eNodes){
    this.tNodes = eNodes;
    for (int i = 0; i < this.getNumChildren(); i++) {
      if (this.getDirection() == 0) {
        this.getChild(i).setEndNodes(eNodes);
    }else {
      this.getChild(i).setStartNodes(eNodes);
      }
    }
  }
  
  
  @Override
  public boolean hasConstrainedEnd(){
    return (this.tNodes != null);
  }
  
  
  @Override
  public Set<ASTTripleAtom> getEndNodes(){
    return this.tNodes;
  }
  
  
  @Override
  public String toString(String padding){
    String retString = padding + this.getClass().getName() + ": Direction [" + this.direction + "]\n";
    
    if (this.hasConstrainedStart()) {
      retString += padding + "START [" + this.getStartNodes().toString() + "]\n";
    }
    if (this.hasConstrainedEnd()) {
      retString += padding + "End [" + this.getEndNodes().toString() + "]\n";
    }
    
    // Each child renders its own subtree two spaces deeper, so indentation grows by two per level.
    for (int i = 0; i < this.getNumChildren(); i++) {
      retString += this.getChild(i).toString(padding + "  ") + "\n";
    }
    
    return retString;
  }

}
