/*
 * Root of the SPARQL parse tree for an ASK query. Besides its children it carries a name, select,
 * dataset and solution-modifier descriptors, and a set of bind variable numbers. The constructors
 * give each of these a fresh empty value. cloneNode copies them into a detached node, and
 * printSPARQLText rebuilds the query text from the dataset descriptor and the children. The
 * getters and setters hand out and replace the same objects the node holds.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Top-level node for an ASK query holding its select, source and solution-modifier descriptors
 * plus a sorted set of bind variable numbers. Its children are the WHERE pattern and the solution
 * modifier, if any.
 */
public class ASTAskQuery extends SimpleNode implements ASTTopLevelQueryNode {
  /**
   * The field initializers already create these objects, and the constructor replaces them; name
   * has no initializer, so this is where it gets "".
   */
  public ASTAskQuery(int id) {
    super(id);
    name = "";
    selDesc = new SparqlSelectDescriptor();
    sourceDesc = new SparqlSourceDescriptor();
    solnMod = new SparqlSolnModDesc();
    bindVars = new TreeSet<Integer>();
  }

  public ASTAskQuery(sparqlParse p, int id) {
    super(p, id);
    name = "";
    selDesc = new SparqlSelectDescriptor();
    sourceDesc = new SparqlSourceDescriptor();
    solnMod = new SparqlSolnModDesc();
    bindVars = new TreeSet<Integer>();
  }

  @Override
  public Node cloneNode() {
    // The copy has no children or parent, so the caller must attach it.
    ASTAskQuery ans = new ASTAskQuery(this.parser, this.id);
    ans.children = null;
    ans.parent = null;
    ans.name = this.name;
    // Each number is added to the copy's own new set, so changes to one set do not affect the
    // other node.
    for (Iterator<Integer> it=this.bindVars.iterator(); it.hasNext(); )
      ans.addBindVar(it.next());
    try {
      // If a clone throws, this and any later descriptor keep the empty value from the
      // constructor, and the error is only printed.
      ans.selDesc = (SparqlSelectDescriptor) this.selDesc.clone();
      ans.sourceDesc = (SparqlSourceDescriptor) this.sourceDesc.clone();
      ans.solnMod = (SparqlSolnModDesc) this.solnMod.clone();
    } catch (CloneNotSupportedException ex) {
      System.out.println("Error cloning query tree [ASTAskQuery]");
      ex.printStackTrace();
    }
    return ans;
  }

  @Override
  public String toString() {
    String s = "" + super.toString() + " AskModifier: " + name;
    s += "\n ASK [\n" + selDesc.toString() + "]\n";
    s += "\n FROM [\n" + sourceDesc.toString() + "]\n";
    s += "\n SOLN MOD [\n" + solnMod.toString() + "]\n";
    s += "\n BIND VARS " + bindVars.toString() + "\n";
    return s;
  }

  /**
   * Same content as toString, with prefix written before each section so nested trees can be
   * indented.
   */
  public String toString(String prefix) {
    String s = "" + prefix + super.toString() + " AskModifier: " + name;
    s += "\n" + prefix + "ASK [\n" + selDesc.toString(prefix) + prefix + "]\n";
    s += "\n" + prefix + "FROM [\n" + sourceDesc.toString(prefix) + prefix + "]\n";
    s += "\n" + prefix + "SOLN MOD [\n" + solnMod.toString(prefix) + prefix + "]\n";
    s += "\n" + prefix + "BIND VARS " + bindVars.toString() + "\n";
    s += "\n" + prefix + "========================\n";
    s += "\n" + prefix + "]\n";
    return s;
  }

  /**
   * Prints ASK and the dataset, then the children: the WHERE pattern and any solution modifier.
   */
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    sb.append("ASK ");
    // selDesc, solnMod and bindVars are not printed here.
    sb.append(sourceDesc.printSPARQLText());
    sb.append(super.printSPARQLText());
    return sb.toString();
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
   * Always false: an ASK query is not a SELECT.
   */
  public boolean getType() {
    return false;
  }

  /**
   * Being a TreeSet, the set drops a number added twice and iterates in ascending order.
   */
  public void addBindVar(int var) {
    bindVars.add(var);
  }

  /**
   * Returns the node's own set, not a copy, so changes made through it change this node.
   */
  public SortedSet<Integer> getBindVars() {return bindVars;}

  /**
   * Shown by toString as the AskModifier.
   */
  private String name;

  private SparqlSelectDescriptor selDesc = new SparqlSelectDescriptor();

  private SparqlSourceDescriptor sourceDesc = new SparqlSourceDescriptor();

  private SparqlSolnModDesc solnMod = new SparqlSolnModDesc();

  private SortedSet<Integer> bindVars = new TreeSet<Integer>();
}
