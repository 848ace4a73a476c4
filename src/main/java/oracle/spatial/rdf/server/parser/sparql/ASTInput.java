/*
 * Parse-tree node that gathers every triple below it: collect resets the counters and walks the
 * subtree, storing each three-atom triple in tripleVec and counting variable atoms in nVars, and
 * the getters then report those results.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.Vector;

public class ASTInput extends SimpleNode {

  public Vector tripleVec;
  public int nVars;

  public ASTInput(int id) {
    super(id);
    // On this path tripleVec starts null, so collect must run before getNTriples or getTriples.
    tripleVec = null;
  }

  public ASTInput(sparqlParse parser, int id) {
    super(parser, id);
    tripleVec = new Vector();
  }

  @Override
  public Node cloneNode() {
    ASTInput rc = new ASTInput(parser, id);
    rc.children = null;
    rc.parent = null;
    rc.nVars = this.nVars;
    // The clone shares this node's Vector until either node calls collect, which gives that node a
    // new one.
    rc.tripleVec = this.tripleVec;
    return rc;
  }

  private void collectWalk(SimpleNode snode) {
    // node id 4 holds a triple of three atoms; atom type 0 is a variable
    if (snode.id == 4) {
      ASTTripleAtom[] triple = new ASTTripleAtom[3];
      for (int ii = 0; ii < 3; ii++) {
        triple[ii] = (ASTTripleAtom) snode.jjtGetChild(ii);
        if (triple[ii].type == 0) {
          nVars++;
        }
      }
      tripleVec.add(triple);
    } else {
      // Only non-triple nodes are descended into, so a triple's atoms are never walked again.
      for (int ii = 0; ii < snode.jjtGetNumChildren(); ii++) {
        collectWalk((SimpleNode) snode.jjtGetChild(ii));
      }
    }

  }

  public void collect() {
    tripleVec = new Vector();
    nVars = 0;
    collectWalk(this);
  }

  public int getNTriples() {
    return tripleVec.size();
  }

  public int getNVars() {
    return nVars;
  }

  public Vector getTriples() {
    return tripleVec;
  }
}
