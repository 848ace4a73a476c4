/*
 * Holds a parsed SELECT query as a tree node with descriptors kept beside it: the selection, the
 * sources, the solution modifiers, the noGraphMask flag and the set of bind-variable ids seen in
 * the query. The descriptors live outside the child array, so cloneNode copies them with clone()
 * and leaves the children for the caller to reattach. printSPARQLText rebuilds the query text from
 * the select and source descriptors followed by the children's text. It wraps that text in braces
 * when the select is not the top one.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.SortedSet;
import java.util.TreeSet;

public class ASTSelectQuery extends SimpleNode implements ASTTopLevelQueryNode {

  
  public String name                              = "";
  public SparqlSelectDescriptor selDesc           = new SparqlSelectDescriptor();
  public SparqlSourceDescriptor sourceDesc        = new SparqlSourceDescriptor();
  public SparqlSolnModDesc solnMod                = new SparqlSolnModDesc();
  public boolean noGraphMask                      = false;
  /**
   * A TreeSet keeps the ids in ascending order and drops repeats, so adding id 3 twice leaves one
   * entry.
   */
  private SortedSet<Integer> bindVars             = new TreeSet<Integer>() ;  // hold the id's of the bind variables used in this query
  
  public ASTSelectQuery(int id) {
    super(id);
    this.name               = "";
    this.selDesc            = new SparqlSelectDescriptor();
    this.sourceDesc         = new SparqlSourceDescriptor();
    this.solnMod            = new SparqlSolnModDesc();
    this.noGraphMask            = false;
    this.bindVars           = new TreeSet<Integer>();
  }

  public ASTSelectQuery(sparqlParse p, int id) {
    super(p, id);
    this.name               = "";
    this.selDesc            = new SparqlSelectDescriptor();
    this.sourceDesc         = new SparqlSourceDescriptor();
    this.solnMod            = new SparqlSolnModDesc();
    this.noGraphMask            = false;
    this.bindVars           = new TreeSet<Integer>();
  }

  /**
   * Returns a detached copy whose children and parent are null; bindVars is a new set filled with
   * the same ids, so the two nodes never share it. If a descriptor clone fails, the error is
   * printed, and that descriptor and the ones after it keep the fresh defaults from the
   * constructor.
   */
  public Node cloneNode() {
    ASTSelectQuery n = new ASTSelectQuery(parser, id);
    n.children = null;
    n.parent = null;

    n.name              = this.name;
    n.noGraphMask       = this.noGraphMask;
    for (Integer i: this.bindVars)
       n.addBindVar(i);
    
    // deep copy descriptors
    try {
      n.selDesc        = (SparqlSelectDescriptor)  this.selDesc.clone();
      n.sourceDesc     = (SparqlSourceDescriptor)  this.sourceDesc.clone();
      n.solnMod        = (SparqlSolnModDesc)       this.solnMod.clone();
    }
    catch(CloneNotSupportedException e)
    {
      System.out.println("Error cloning query tree [ASTSelectQuery]");
      e.printStackTrace();
    }
    
    return (n);
  }
  
  @Override
  public String toString() {
   String strRep = "";
   strRep += super.toString() + " selectModifier: " + this.name;
   strRep += "\n SELECT [\n" + this.selDesc.toString() + "]\n";
   strRep += "\n FROM [\n" + this.sourceDesc.toString() + "]\n";
   strRep += "\n SOLN MOD [\n" + this.solnMod.toString() + "]\n";
   strRep += "\n BIND VARS "+this.bindVars.toString() +"\n";
   
   return(strRep);
  }

  @Override
  public String toString(String prefix) {
   String strRep = "";
   strRep += prefix + super.toString() + " selectModifier: " + this.name;
   strRep += "\n" + prefix + "SELECT [\n" + this.selDesc.toString(prefix) + prefix + "]\n";
   strRep += "\n" + prefix + "FROM [\n" + this.sourceDesc.toString(prefix) + prefix + "]\n";
   strRep += "\n" + prefix + "SOLN MOD [\n" + this.solnMod.toString(prefix) + prefix + "]\n";
   strRep += "\n" + prefix + "BIND VARS " + this.bindVars.toString() + "\n";
   strRep += "\n" + prefix + "========================\n"; 
   strRep += "\n" + prefix + "]\n";
   
   return(strRep);
  }
  
  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }
 
  public SparqlSelectDescriptor getselDesc()
  {
    return selDesc;
  }

  public void setselDesc(SparqlSelectDescriptor sd)
  {
    selDesc = sd;
  }

  public SparqlSourceDescriptor getsourceDesc()
  {
    return sourceDesc;
  }

  public void setsourceDesc(SparqlSourceDescriptor srcDesc)
  {
    sourceDesc = srcDesc;
  }

  public SparqlSolnModDesc getsolnMod()
  {
    return solnMod;
  }

  public void setsolnMod(SparqlSolnModDesc solnMod)
  {
    this.solnMod = solnMod;
  }

  /**
   * Always true for this node type.
   */
  public boolean getType()
  {
    return true;
  }
  
  
  public void addBindVar(int i) 
  {
    this.bindVars.add(i);
  }

  
  /**
   * Returns the live set, not a copy, so ids a caller adds through it show up in this node.
   */
  public SortedSet<Integer>  getBindVars()
  {
    return this.bindVars;
  }
  
  /**
   * The braces make a nested select print as "{ ... }" inside the enclosing pattern, while the top
   * select prints bare.
   */
  public String printSPARQLText() throws ParseException {
    StringBuffer sb = new StringBuffer();
    if (!selDesc.getIsTopSelect()) sb.append("{");
    // note: the solution modifiers are not printed here
    sb.append(selDesc.printSPARQLText());
    sb.append(sourceDesc.printSPARQLText());
    sb.append(super.printSPARQLText());
    if (!selDesc.getIsTopSelect()) sb.append("}");
    return sb.toString();
  }


}
