/*
 * Holds per-node details for a basic graph pattern: identity (name, uniqueId, position), term kind
 * with literal language and datatype, in-degree and out-degree, occurrence count, and the alias
 * numbers where the node appeared. Counters start at the constructor values and only grow through
 * the increment methods. aliases starts empty and grows through addToAliasList.
 */
package oracle.spatial.rdf.server;

import java.util.Vector;

/**
 * BGP node components
 * 
 * Every node may be:
 *   - Literal
 *   - Uri
 *   - Blank Node
 * 
 */
public class BGPNodeInfo {

  // Graph attributes that depend on the theory:
  public String name;
  /**
   * Package-private, unlike the other fields; toString still prints it.
   */
  String uniqueId;
  public String position;
  public String type;
  public String litLang;
  public String litType;
  public int in_degree;
  public int out_degree;
  public int occurences;

  // Useful attributes for solving:
  public Vector <Integer> aliases; // aliases in which this node was defined before

  public BGPNodeInfo(String name, String uniqueId, String position, String type, String litLang, String litType, int in_degree, int out_degree, int occurences) {
    this.name = name;
    this.uniqueId = uniqueId;

    this.position = position;
    this.type = type;
    this.litLang = litLang;
    this.litType = litType;

    this.in_degree = in_degree;
    this.out_degree = out_degree;
    this.occurences = occurences;

    this.aliases = new Vector <Integer> ();

  }
  
  public void IncrementInDegree(){
    in_degree++;
  }

  public void addToAliasList(int aliasNum){
    // Duplicates are kept, and values stay in the order they were added.
    aliases.add(new Integer(aliasNum));
  }

  public void IncrementOutDegree(){
    out_degree++;
  }
  public void IncrementOccurences(){
    occurences++;
  }
  

  public static void dumpVector(Vector v){
    for (int i=0; i<v.size(); i++){
       // Prints each element with its index to standard output; the extra "\n" leaves a blank line
       // after each entry.
       System.out.println("Entry#"+i+" =>"+v.elementAt(i)+"\n");
   }
  }


  @Override
  public String toString(){
    // Literal type is printed before language, the reverse of the constructor's parameter order.
    return "NAME=<" + name + ">, " + "UNIQUEID=<" + uniqueId + ">, " + 
           "POSITION=<" + position + ">, " + "TYPE=<" + type + ">, " + 
           "LITERAL TYPE=<" + litType + ">, " + "LANG TYPE=<" + litLang + ">, " + 
           "IN_DEG=<" + in_degree + ">, " + "OUT_DEG=<" + out_degree + ">, " + 
           "OCCUR=<" + occurences+">";
  }
}
