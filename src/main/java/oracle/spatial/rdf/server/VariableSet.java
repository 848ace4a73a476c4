package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/* ************************************************************************

                DESCRIPTION      Keeps a list of the variables in the query

*************************************************************************  */

@SuppressWarnings("unchecked")
public class VariableSet implements Cloneable
{
  /**
   * Column count per variable in the older layout; buildColIdxMap and returnSignature both step by
   * NUMLITCOLS, so changing this alone does not move any result column.
   */
  public static final int NUMCOLS = 5;
  public static final int NUMLITCOLS = 8;
  // Number of result columns per variable: value, RDFVID, _PREFIX, _SUFFIX,
  // RDFVTYP, RDFCLOB, RDFLTYP, RDFLANG
  
  
  // Set encapsulates the mapping of names to tables columns giving values to such names
  protected HashMap set = new HashMap();
  
  // The set contains additional information indicating whether the variable may be a literal
  protected HashSet maybeLiteral = new HashSet();

  // HashMap that stores the exactname(equivalent to set) rather than safename.
  protected HashMap exactSet = new HashMap();
  
  // It is useful too have a way of indexing by position to keep the ordering.
  // Moreover, each element in this set is a key for the HashMap
  protected Vector indexedNames = new Vector();
  
  // Stores for every projected variable or ast alias the name the user expects back
  protected HashMap projNamesAliases = new HashMap();

  // Variables names that bind always to a table-based value (i.e. always subject position)
  protected HashSet alwaysCanonNames = new HashSet();
  
  // Variables that leads to alias names in AST. Names of this set are supposed to be
  // exact names of EXPRESSION included in the FILTER or BIND built-in.
  protected HashSet funcExactNames = new HashSet();
  
  // For each variable, a space separated list of columns holding equal values
  protected HashMap equalColGroups = new HashMap();

  // Internal column position structures
  protected Map<String, Integer> colIdxMap = new HashMap<String, Integer>();
  protected int totalNumCols;
   
  
  private static final boolean DEBUG = false;
  private static void log(String msg)
  {
    System.out.print("\n"); System.out.print(msg);
  }

  public void clear()
  {
    this.set.clear();
    this.maybeLiteral.clear();
    this.exactSet.clear();
    this.indexedNames.clear();
    this.projNamesAliases.clear();
    this.alwaysCanonNames.clear();
    this.funcExactNames.clear();
    this.equalColGroups.clear();

    this.colIdxMap.clear();
  }
  
  
  public void putVariable(String varName, boolean notLiteral)
  {
    // Keeps indexedNames free of duplicates, so a position identifies exactly one name.
    if(set.containsKey(varName) == false) // put only if new
    {
      // A null mapping marks a known but unmapped variable; size() already counts it.
      set.put(varName,null); // we always add a variable by it self before mapping it
      indexedNames.add(varName);
       // Once any call says the variable is not a literal, it stays out of maybeLiteral; later
       // calls with false do not put it back.
       if(notLiteral == false)
        this.maybeLiteral.add(varName);
    }
    else if (notLiteral == true) // no longer a possible literal
      this.maybeLiteral.remove(varName);
  }
  
  /**
   * Stores into the same map as putVariable but does not touch indexedNames, so a column added
   * here alone is counted by size() yet reachable by no index.
   */
  public void addMapping(String column,String value)
  {
    set.put(column,value);
  }

  public void addExactMapping(String column,String exactValue)
  {
    exactSet.put(column,exactValue);
  }

  public void addProjection(String column,String newName)
  {
    projNamesAliases.put(column, newName);
  }

  /**
   * Gives each variable in insertion order a 1-based start column, NUMLITCOLS apart. Example:
   * three variables start at 1, 9 and 17, and totalNumCols is 24. Call again after adding
   * variables, since later names get no position until then.
   */
  public void buildColIdxMap()
  {
    int index = 1; // column positions start at 1
    for (String vName : (Vector<String>)indexedNames)
    {
      colIdxMap.put(vName, new Integer(index));
      index += NUMLITCOLS;
    }
    this.totalNumCols = index - 1;
  }

  /**
   * Throws NullPointerException when unboxing if vName was never indexed by buildColIdxMap.
   */
  public int getStartColPos(String vName)
  {
    return colIdxMap.get(vName);
  }

  public int getTotalNumCols()
  {
    return this.totalNumCols;
  }

  /**
   * The value id is the second column of each variable, so it sits one past the start. The list
   * follows the hash order of colIdxMap, not query order.
   */
  public List<Integer> getValueIdPositions()
  {
    List<Integer> vidPostions = new ArrayList<Integer>();
    for (Integer pos : colIdxMap.values()) { vidPostions.add(new Integer(pos.intValue()+1)); }
    return vidPostions;
  }

  public int size()
  {
    return set.size();
  }
     
  public String getMappingByName(String varName)
  {
    return (String)set.get(varName);
  }

  public String getExactMappingByName(String varName)
  {
    return (String)exactSet.get(varName);
  }

  public String getProjectionByName(String varName)
  {
    return (String)projNamesAliases.get(varName);
  }

  /**
   * The index follows the order of first putVariable calls and must be below indexedNames.size().
   */
  public String getMappingByIndex(int index)
  {
    return (String)set.get(indexedNames.elementAt(index));
  }

  public String getExactMappingByIndex(int index)
  {
    return (String)exactSet.get(indexedNames.elementAt(index));
  }

  public String getProjectionByIndex(int index)
  {
    return (String)projNamesAliases.get(indexedNames.elementAt(index));
  }

  public String getNameByIndex(int index)
  {
    return (String)indexedNames.elementAt(index);
  }
      
  public boolean getMaybeLiteralByIndex(int index)
  {
    String value = (String)indexedNames.elementAt(index);
    if(maybeLiteral.contains(value)) // If value in maybeMap, return true
      return true;
    else
      return false;   
  }

  public boolean getMaybeLiteralByName(String vName)
  {
    if(maybeLiteral.contains(vName)) return true;
    else return false;
  }

  public boolean getAlwaysCanonNamesByIndex(int index)
  {
    return this.alwaysCanonNames.contains(indexedNames.elementAt(index));
  }
  
  public boolean getAlwaysCanonNamesByName(String vName)
  {
    return this.alwaysCanonNames.contains(vName);
  }

  public boolean getFuncExactNamesByIndex(int index)
  {
    return this.funcExactNames.contains(indexedNames.elementAt(index));
  }
  
  public boolean getFuncExactNamesByName(String vName)
  {
    return this.funcExactNames.contains(vName);
  }
  
  /**
   * Names are kept padded by spaces on both sides, e.g. " A B ", so a caller can search for " B "
   * without matching part of a longer name.
   */
  public void addtoColGroup(String vName, String vColName)
  {
    if( equalColGroups.get(vName) == null )
      equalColGroups.put(vName, " "+ vColName + " ");
    else
      equalColGroups.put(vName,(String)equalColGroups.get(vName) + vColName + " ");
  }

  public String getColGroupByName(String vName)
  {
    return (String)(equalColGroups.get(vName));
  }
      
  public void dumpColGroups()
  {
    int i = 0;
    Iterator it = equalColGroups.keySet().iterator();
    while (it.hasNext())
    {
      String key = (String) it.next();
      log("Var#"+i+": "+key+"=>"+(String)equalColGroups.get(key)+"\n");
      i++;
    }
  }
  
  /**
   * Method returnSignature.
   * @return String[]
   * Return the signature as pairs of column type and column name, NUMLITCOLS
   * pairs for every variable.
   */
  public String[] returnSignature()
  {
    // Holds NUMLITCOLS type/name pairs per entry of set. If set has keys that are not in
    // indexedNames, getNameByIndex runs past the vector's end.
    String[] resSig = new String[NUMLITCOLS * 2 * this.set.size()];
    int index = 0;
    // for every variable the pairs are:
    //       1 - Name (value)
    //       2 - RDFVID
    //       3 - _PREFIX
    //       4 - _SUFFIX
    //       5 - RDFVTYP
    //       6 - RDFCLOB
    //       7 - RDFLTYP (datatype)
    //       8 - RDFLANG (language tag)
    for (int i = 0; i < set.size(); i++)
    {
      // The type tags and suffixes must stay in the same order as the columns counted by
      // buildColIdxMap: value, RDFVID, _PREFIX, _SUFFIX, RDFVTYP, RDFCLOB, RDFLTYP, RDFLANG.
      resSig[index++] = "VC";
      resSig[index++] = this.getNameByIndex(i);
      resSig[index++] = "NU";
      resSig[index++] = this.getNameByIndex(i) + "$RDFVID";
      resSig[index++] = "VC";
      resSig[index++] = this.getNameByIndex(i) + "$_PREFIX";
      resSig[index++] = "VC";
      resSig[index++] = this.getNameByIndex(i) + "$_SUFFIX";
      resSig[index++] = "VC3";
      resSig[index++] = this.getNameByIndex(i) + "$RDFVTYP";
      resSig[index++] = "CL";
      resSig[index++] = this.getNameByIndex(i) + "$RDFCLOB";
      resSig[index++] = "VC";
      resSig[index++] = this.getNameByIndex(i) + "$RDFLTYP";
      resSig[index++] = "VC";
      resSig[index++] = this.getNameByIndex(i) + "$RDFLANG";
    }
    return resSig;   
  }
  
  public String toString()
  {
    String result = "";
    String key;
    Iterator it = set.keySet().iterator();
    while(it.hasNext())
    {
      key = (String) it.next();
      String value = (String)set.get(key);
      result = result + key + " -> " + value + "\n";
    }
    for(int i=0;i<indexedNames.size();i++)
    {
      key = (String) indexedNames.elementAt(i);
      result = result + "[" + i + "] = " + key + "\n";
    }
    
    return result;
  }
    
    /* ***************************************************************************
     @desc:             Copies all mappings into a new VariableSet
  *************************************************************************** */
  public Object clone() throws CloneNotSupportedException
  {
    VariableSet vs2 = new VariableSet();
    vs2.set.putAll(this.set);
    vs2.maybeLiteral.addAll(this.maybeLiteral);
    vs2.exactSet.putAll(this.exactSet);
    vs2.indexedNames.addAll(this.indexedNames);
    vs2.projNamesAliases.putAll(this.projNamesAliases);
    vs2.alwaysCanonNames.addAll(this.alwaysCanonNames);
    vs2.funcExactNames.addAll(this.funcExactNames);
    vs2.equalColGroups.putAll(this.equalColGroups);

    vs2.colIdxMap.putAll(this.colIdxMap);
    vs2.totalNumCols = this.totalNumCols;

    return vs2;
  }
}
