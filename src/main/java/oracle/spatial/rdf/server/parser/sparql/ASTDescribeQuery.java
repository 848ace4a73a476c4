/*
 * Top-level parse-tree node for a DESCRIBE query. It holds the same state as the CONSTRUCT node: a
 * modifier name, select, dataset and solution-modifier descriptors, and a sorted set of
 * bind-variable numbers, all exposed as live objects. cloneNode copies that state without children
 * or parent, so the tree copier attaches cloned children. printSPARQLText rebuilds query text by
 * splitting the children around the dataset text.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class ASTDescribeQuery extends SimpleNode implements ASTTopLevelQueryNode {
  public ASTDescribeQuery(int id) {
    super(id);
    name = "";
    selDesc = new SparqlSelectDescriptor();
    sourceDesc = new SparqlSourceDescriptor();
    solnMod = new SparqlSolnModDesc();
    bindVars = new TreeSet<Integer>();
  }

  public ASTDescribeQuery(sparqlParse p, int id) {
    super(p, id);
    name = "";
    selDesc = new SparqlSelectDescriptor();
    sourceDesc = new SparqlSourceDescriptor();
    solnMod = new SparqlSolnModDesc();
    bindVars = new TreeSet<Integer>();
  }

  @Override
  public Node cloneNode() {
    // The copy shares the parser and id and gets its own TreeSet filled from this node's bind
    // variables. The descriptors are copied through their clone methods.
    ASTDescribeQuery ans = new ASTDescribeQuery(this.parser, this.id);
    ans.children = null;
    ans.parent = null;
    ans.name = this.name;
    for (Iterator<Integer> it=this.bindVars.iterator(); it.hasNext(); )
      ans.addBindVar(it.next());
    // A failed descriptor clone only prints a message and stack trace. The returned copy keeps any
    // descriptors cloned before the failure and freshly constructed ones for the rest.
    try {
      ans.selDesc = (SparqlSelectDescriptor) this.selDesc.clone();
      ans.sourceDesc = (SparqlSourceDescriptor) this.sourceDesc.clone();
      ans.solnMod = (SparqlSolnModDesc) this.solnMod.clone();
    } catch (CloneNotSupportedException ex) {
      System.out.println("Error cloning query tree [ASTDescribeQuery]");
      ex.printStackTrace();
    }
    return ans;
  }

  @Override
  public String toString() {
    String s = "" + super.toString() + " DescribeModifier: " + name;
    s += "\n DESCRIBE [\n" + selDesc.toString() + "]\n";
    s += "\n FROM [\n" + sourceDesc.toString() + "]\n";
    s += "\n SOLN MOD [\n" + solnMod.toString() + "]\n";
    s += "\n BIND VARS " + bindVars.toString() + "\n";
    return s;
  }

  /**
   * The prefix goes before every header and closing bracket, and twice on the BIND VARS line. A
   * separator and a closing bracket finish the dump.
   */
  public String toString(String prefix) {
    String s = "" + prefix + super.toString() + " DescribeModifier: " + name;
    s += "\n" + prefix + "DESCRIBE [\n" + selDesc.toString(prefix) + prefix +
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

  /**
   * Prints DESCRIBE and the described terms (or *), the dataset, then the WHERE pattern and the
   * solution modifier.
   */
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer("DESCRIBE ");
    // The * comes from the select descriptor's flag, not from the children. It is printed in
    // addition to any leading children.
    if (selDesc.isDescribeAll())
      sb.append("* ");
    int i = 0;
    // Each child must be a SimpleNode for the id check. Leading children whose id equals 73 print
    // before the dataset text, and the loop stops at the first child with another id. For child
    // ids 73, 73, 10, the first two print before and the third after.
    for (; children != null && i < children.length && ((SimpleNode) children[i]).id == 73; i++)
      sb.append(children[i].printSPARQLText());
    sb.append(sourceDesc.printSPARQLText());
    // The loop continues from the index where the previous one stopped, so every child prints
    // exactly once, in stored order.
    for (; children != null && i < children.length; i++)
      sb.append(children[i].printSPARQLText());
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
   * Returns a constant false, matching the CONSTRUCT node.
   */
  public boolean getType() {
    return false;
  }
  
  public void addBindVar(int var) {
    bindVars.add(var);
  }
  
  /**
   * Callers receive the live set, not a copy.
   */
  public SortedSet<Integer> getBindVars() {return bindVars;}

  private String name;

  private SparqlSelectDescriptor selDesc = new SparqlSelectDescriptor();

  private SparqlSourceDescriptor sourceDesc = new SparqlSourceDescriptor();

  private SparqlSolnModDesc solnMod = new SparqlSolnModDesc();
  
  /**
   * The TreeSet keeps numbers unique and in ascending order.
   */
  private SortedSet<Integer> bindVars = new TreeSet<Integer>();
}
