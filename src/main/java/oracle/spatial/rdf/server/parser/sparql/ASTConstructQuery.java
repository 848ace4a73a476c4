/*
 * Top-level parse-tree node for a CONSTRUCT query. Besides its children it carries a modifier
 * name, a select descriptor, a dataset descriptor, a solution-modifier descriptor and a sorted set
 * of bind-variable numbers. Each of these is exposed through getters and setters that hand out the
 * live objects. cloneNode copies this state but not children or parent, so whoever copies a tree
 * must attach cloned children. The two toString forms are debug dumps of the same state.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class ASTConstructQuery extends SimpleNode implements ASTTopLevelQueryNode {
  public ASTConstructQuery(int id) {
    super(id);
    name = "";
    selDesc = new SparqlSelectDescriptor();
    sourceDesc = new SparqlSourceDescriptor();
    solnMod = new SparqlSolnModDesc();
    bindVars = new TreeSet<Integer>();
  }

  public ASTConstructQuery(sparqlParse p, int id) {
    super(p, id);
    name = "";
    selDesc = new SparqlSelectDescriptor();
    sourceDesc = new SparqlSourceDescriptor();
    solnMod = new SparqlSolnModDesc();
    bindVars = new TreeSet<Integer>();
  }

  @Override
  public Node cloneNode() {
    // The copy shares the parser and id. Bind variables are re-added one at a time, so the copy
    // owns a separate TreeSet. The three descriptors are copied through their own clone methods.
    ASTConstructQuery ans = new ASTConstructQuery(this.parser, this.id);
    ans.children = null;
    ans.parent = null;
    ans.name = this.name;
    for (Iterator<Integer> it=this.bindVars.iterator(); it.hasNext(); )
      ans.addBindVar(it.next());
    // If a descriptor clone throws, a message and stack trace are printed and the copy is still
    // returned. Descriptors cloned before the failure are kept, and the rest stay as the freshly
    // constructed ones.
    try {
      ans.selDesc = (SparqlSelectDescriptor) this.selDesc.clone();
      ans.sourceDesc = (SparqlSourceDescriptor) this.sourceDesc.clone();
      ans.solnMod = (SparqlSolnModDesc) this.solnMod.clone();
    } catch (CloneNotSupportedException ex) {
      System.out.println("Error cloning query tree [ASTConstructQuery]");
      ex.printStackTrace();
    }
    return ans;
  }

  @Override
  public String toString() {
    String s = "" + super.toString() + " ConstructModifier: " + name;
    s += "\n CONSTRUCT [\n" + selDesc.toString() + "]\n";
    s += "\n FROM [\n" + sourceDesc.toString() + "]\n";
    s += "\n SOLN MOD [\n" + solnMod.toString() + "]\n";
    s += "\n BIND VARS " + bindVars.toString() + "\n";
    return s;
  }

  /**
   * Each section header and closing bracket starts with prefix. The BIND VARS line repeats prefix
   * before the set, and a separator line plus a closing bracket end the dump.
   */
  public String toString(String prefix) {
    String s = "" + prefix + super.toString() + " ConstructModifier: " + name;
    s += "\n" + prefix + "CONSTRUCT [\n" + selDesc.toString(prefix) + prefix +
      "]\n";
    s += "\n" + prefix + "FROM [\n" + sourceDesc.toString(prefix) + prefix +
      "]\n";
    s += "\n" + prefix + "SOLN MOD [\n" + solnMod.toString(prefix) + prefix +
      "]\n";
    s += "\n" + prefix + "BIND VARS " + prefix + bindVars.toString() + "\n";
    s += "\n" + prefix + "========================\n";
    s += "\n" + prefix + "]\n";
    return s;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public SparqlSelectDescriptor getselDesc() {
    return selDesc;
  }

  public void setselDesc(SparqlSelectDescriptor selDesc) {
    this.selDesc = selDesc;
  }

  public SparqlSourceDescriptor getsourceDesc() {
    return sourceDesc;
  }

  public void setsourceDesc(SparqlSourceDescriptor sourceDesc) {
    this.sourceDesc = sourceDesc;
  }

  public SparqlSolnModDesc getsolnMod() {
    return solnMod;
  }

  public void setsolnMod(SparqlSolnModDesc solnMod) {
    this.solnMod = solnMod;
  }

  /**
   * Returns a constant false; nothing in this node changes it.
   */
  public boolean getType() {
    return false;
  }
  
  public void addBindVar(int var) {
    bindVars.add(var);
  }
  
  /**
   * Returns the live set, so changes made through it affect this node and any clone made
   * afterwards.
   */
  public SortedSet<Integer> getBindVars() {return bindVars;}

  private String name;

  private SparqlSelectDescriptor selDesc = new SparqlSelectDescriptor();

  private SparqlSourceDescriptor sourceDesc = new SparqlSourceDescriptor();

  private SparqlSolnModDesc solnMod = new SparqlSolnModDesc();
  
  /**
   * As a TreeSet it drops duplicate numbers and iterates in ascending order, which both toString
   * and cloneNode rely on.
   */
  private SortedSet<Integer> bindVars = new TreeSet<Integer>();
}
