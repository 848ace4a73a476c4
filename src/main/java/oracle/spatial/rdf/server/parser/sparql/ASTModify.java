/*
 * Top-level parse-tree node that holds a name string, descriptors for the select part, the source
 * part and the solution modifiers, and a sorted set of integer bind variables. Both constructors
 * build empty instances of all four, so the getters return null only after a setter is given null.
 * cloneNode copies the name and bind variables and replaces each descriptor with the result of its
 * clone method, but leaves children and parent empty. getType returns true for every instance.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.SortedSet;
import java.util.TreeSet;

public class ASTModify extends SimpleNode implements ASTTopLevelQueryNode
{
  public String name = "";
  //Select desc
  public SparqlSelectDescriptor selDesc = null;

  //source desc
  public SparqlSourceDescriptor sourceDesc = null;
  //soln modifiers
  public SparqlSolnModDesc solnMod = null;
  //set of bind variables
  private SortedSet<Integer> bindVars = null;

  public ASTModify(int id)
  {
    super(id);
    this.name = "";
    this.selDesc = new SparqlSelectDescriptor();
    this.sourceDesc = new SparqlSourceDescriptor();
    this.solnMod = new SparqlSolnModDesc();
    // A TreeSet keeps bind variables unique and in ascending order, which is the order both
    // toString forms print them in.
    this.bindVars = new TreeSet();
  }

  public ASTModify(sparqlParse p, int id)
  {
    super(p, id);
    this.name = "";
    this.selDesc = new SparqlSelectDescriptor();
    this.sourceDesc = new SparqlSourceDescriptor();
    this.solnMod = new SparqlSolnModDesc();
    this.bindVars = new TreeSet();
  }

  @Override
  public Node cloneNode()
  {
    ASTModify rc = new ASTModify(parser, id);
    rc.children = null;
    rc.parent = null;
    rc.setName(this.name);
    // Bind variables are added one by one, so the clone gets its own set rather than sharing this
    // node's.
    for (Integer i : this.bindVars) {
      rc.addBindVar(i);
    }
    // If a clone call throws, the error is printed and the copy is still returned; any descriptor
    // not yet replaced keeps the empty instance its constructor made.
    try{
    rc.setselDesc((SparqlSelectDescriptor)this.selDesc.clone());
    rc.setsourceDesc((SparqlSourceDescriptor) this.sourceDesc.clone());
    rc.setsolnMod((SparqlSolnModDesc) this.solnMod.clone());
    }
    catch(CloneNotSupportedException c)
    {
      System.out.println("Error cloning query tree [ASTModify]");
      c.printStackTrace();
    }

    return rc;
  }

  @Override
  public String toString()
  {
    String t = "";
    t = t + super.toString();
    // name defaults to the empty string, so this prints a blank selectModifier when none was set.
    t = t + " selectModifier: " + name ;
    t = t + "\n SELECT [\n" + this.selDesc.toString() + "]\n";
    t = t + "\n FROM [\n" + this.sourceDesc.toString() + "]\n";
    t = t + "\n SOLN MOD [\n" + this.solnMod.toString() + "]\n";
    t = t + "\n BIND VARS " + this.bindVars.toString() + "\n";

    return t;
  }

  /**
   * Gives the same content as toString, with prefix placed before each section header and closing
   * bracket, and descriptors printed through their own prefixed form, then adds a separator line
   * and a final bracket.
   */
  public String toString(String prefix)
  {
    String t = "";
    t = t + prefix + super.toString() ;
    t = t + " selectModifier: " + name ;
    t = t + "\n" + prefix + "SELECT [\n" + this.selDesc.toString(prefix) + prefix + "]\n";
    t = t + "\n" + prefix + "FROM [\n" + this.sourceDesc.toString(prefix) + prefix + "]\n";
    t = t + "\n" + prefix + "SOLN MOD [\n" + this.solnMod.toString(prefix) + prefix + "]\n";
    t = t + "\n" + prefix + "BIND VARS " + this.bindVars.toString() + "\n";
    t = t + "\n" + prefix + "========================\n";
    t = t + "\n" + prefix + "]\n";
    return t;
  }

  /**
   * Getter : to get the name of the select modifier
   */
  public String getName()
  {
    return name;
  }

  /**
   * Setter : To set the name of the select modifier
   *
   * @param name
   */
  public void setName(String name)
  {
    this.name = name;
  }

  /**
   *
   * @return The Select Descriptor object, representing the SELECT clause data structure.
   */
  public SparqlSelectDescriptor getselDesc()
  {
    return selDesc;
  }

  /**
   * Setter : To set the select descriptor
   *
   * @param selDesc
   */
  public void setselDesc(SparqlSelectDescriptor selDesc)
  {
    this.selDesc = selDesc;
  }

  /**
   *
   * @return The Source Descriptor object, representing the FROM clause data structure.
   */
  public SparqlSourceDescriptor getsourceDesc()
  {
    return sourceDesc;
  }

  /**
   * Setter : To set the source descriptor
   *
   * @param sourceDesc
   */
  public void setsourceDesc(SparqlSourceDescriptor sourceDesc)
  {
    this.sourceDesc = sourceDesc;
  }

  @Override
  public SparqlSolnModDesc getsolnMod()
  {
    return this.solnMod;
  }

  @Override
  public void setsolnMod(SparqlSolnModDesc solnMod)
  {
    this.solnMod = solnMod;
  }

  @Override
  public boolean getType()
  {
    return true;
  }

  @Override
  public void addBindVar(int i)
  {
    this.bindVars.add(i);
  }

  /**
   * Returns the live set, so a caller that adds to it changes this node's bind variables.
   */
  @Override
  public SortedSet<Integer> getBindVars()
  {
    return this.bindVars;
  }
}
