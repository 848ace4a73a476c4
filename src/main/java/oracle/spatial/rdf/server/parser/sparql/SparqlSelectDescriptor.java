/*
 * Records the projection of one SPARQL SELECT: its variable names in first-seen order, a
 * SelectExpression per projected item, a DISTINCT/REDUCED modifier and flags. populateSelDesc
 * finds the select-clause node in a parse tree and feeds each entry through addSelection, which
 * also registers the variable. The validate, prepare, undefined-variable, lexical-variable and
 * init steps all forward to every SelectExpression in list order. The return*Signature methods
 * turn the variable list into flat arrays that alternate a type code and a column name, ending
 * with a row-number column.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.SQLGenContext;
import oracle.spatial.rdf.server.SelectExpression;
import oracle.spatial.rdf.server.TypeException;

public class SparqlSelectDescriptor
{
  
  /**
   * Values for selectModifier. printSPARQLText prints DISTINCT or REDUCED for them and prints
   * nothing for NONE or any other value.
   */
  public final static int NONE = 0;
  public final static int DISTINCT = 1;
  public final static int REDUCED = 2;

  private boolean selectSpecified = false;
  private List<String> selectList = new ArrayList<String>();
  private int selectModifier = NONE;
  private boolean selectAll = false;
  private boolean hasExpression = false;
  private boolean isTopSelect;
  private boolean hasAggregate = false;

  private boolean fromConstruct;
  private boolean describeAll;

  private List<SelectExpression> projections;
  private Map<String, String> varComments;
  
  public SparqlSelectDescriptor()
  {
    this.isTopSelect = false;
    this.fromConstruct = false;
    projections = new ArrayList<SelectExpression>();
    varComments = new HashMap<String, String>();
  }

  /**
   * The copy is rebuilt through addVar and addSelection, so hasAggregate is recomputed from the
   * copied expressions. Calling setSelectModifier always marks the copy as selectSpecified.
   */
  protected Object clone() throws CloneNotSupportedException
  {
    SparqlSelectDescriptor c = new SparqlSelectDescriptor();
    
    for(String v:selectList)
      c.addVar(v);
    
    for(SelectExpression se : projections)
      c.addSelection(se.getVar(), se.getExprTree(), se.getComment());
    
    if(this.containsExpression())
      c.setHasExpression();
    
    c.setSelectModifier(selectModifier);    
    c.setSelectAll(selectAll);
    c.setIsTopSelect(isTopSelect);
    c.setFromConstruct(fromConstruct);
    c.setDescribeAll(describeAll);
       
    for (String var : varComments.keySet())
      c.addVarComment(var,varComments.get(var));
    
    
    return c;
  }
  
  public void populateSelDesc(Node n, boolean describe)
  {
    SimpleNode s = (SimpleNode)n;
    
    // Only the first child with id 8 is processed. If there is none, the descriptor is left
    // unchanged.
    for (int i = 0 ; i < s.jjtGetNumChildren(); i++)
    {
      SimpleNode ts = (SimpleNode)s.jjtGetChild(i);
      // select clause node
      if(ts.id == 8)
      {
        processSelections((ASTSelectClause)ts, describe);
        break;
      }
    }
  }
  
  private void processSelections(ASTSelectClause n, boolean describe)
  {           
    if(n.jjtGetNumChildren() > 0)
    {
      for (int i = 0 ; i < n.jjtGetNumChildren(); i++)
      {
        SimpleNode s = (SimpleNode)n.jjtGetChild(i);
        // triple atom node
        if(s.id == 73)
        {
          addSelection((ASTTripleAtom)s, null);
        }
        // select expression node
        else if(s.id == 9)
        {
          Node expNode = null;
          if(!describe)
            expNode = s.jjtGetChild(0);
          
          addSelection((ASTTripleAtom)s.jjtGetChild(1), 
                       expNode, 
                       ((ASTSelectExpression)s).getComment());
        }
      }
    }
    else // echo select on CONSTRUCT exists
    {
      // Each name already in selectList gets a synthetic type-0 atom. addSelection then adds a
      // projection for it, but addVar finds the name already present, so the list being iterated
      // is not modified.
      ASTTripleAtom cVar;
      for(String v:selectList)
      {
        cVar = new ASTTripleAtom(73);
        cVar.type = 0;
        cVar.name = v;
        addSelection(cVar, null);
      }
    }
  }
  
  public void addSelection(ASTTripleAtom var, Node exprTree)
  {
    addSelection(var, exprTree, null);
  }
  
  public void addSelection(ASTTripleAtom var, Node exprTree, String comment)
  {

    SelectExpression se = new SelectExpression();
    se.setVar(var);

    // hasAggregate only switches on here and never switches back. Only setHasAggregate can clear
    // it.
    if (exprTree != null)
    {
      se.setExprTree(exprTree);
      // check for aggregate
      if (!hasAggregate && se.containsAggregate())
        hasAggregate = true;

    }
    se.setComment(comment);
    projections.add(se);
    addVar(var.name);
  }

  public void addVar(String var)
  {
    // Duplicates are ignored, so a variable keeps the position where it first appeared.
    if (!selectList.contains(var))
      selectList.add(var);

    this.selectSpecified = true;
  }
  
  
  public void addVarComment(String var, String comment)
  {
    // The first comment recorded for a variable wins, and later ones are ignored.
    if (!varComments.containsKey(var))
      varComments.put(var, comment);
  }
  

  public boolean containsVar(String var)
  {
    return selectList.contains(var);
  }

  public void addVarCollection(Collection<String> vars)
  {
    // Unlike addVar, this adds every entry, including duplicates.
    selectList.addAll(vars);
    selectSpecified = true;
  }

  // pg signature: <var> (VC) per variable, then PG$ROWNUM (NU)
  public String[] returnPGSignature()
  {
    // Example: vars [x, y] gives {"VC","x","VC","y","NU","PG$ROWNUM"}, which has length 2*2 + 2 =
    // 6.
    String[] signature = new String[(selectList.size() * 2) + 2];
  
    int i = 0;
        
    for (String var : selectList)
    {
      signature[i] = "VC";
      i++;
      signature[i] = var + "";
      i++;
    }
    
    signature[i] = "NU";
    i++;
    signature[i] = "PG$ROWNUM";
    
    return signature;
  }
  
  // for a subquery
  //   <var>$RDFVID  (NU)
  //   <var>$RDFTERM  (VC or CL)
  // then SEM$ROWNUM (NU)
  public String[] returnSignature(boolean cDataType)
  {
    if(this.isFromConstruct())
      return returnConstructSignature();
    
    // Each variable takes four slots, which is two type/name pairs. Example: [x] with cDataType
    // false gives {"NU","x$RDFVID","CL","x$RDFTERM","NU","SEM$ROWNUM"}.
    String[] signature = new String[(selectList.size() * 2 * 2) + 2];

    int i = 0;
    
    String typ = "CL";
    if(cDataType)
      typ = "VC";
    
   for (String var : selectList)
    {
      signature[i] = "NU";
      i++;
      signature[i] = var + "$RDFVID";
      i++;      
      signature[i] = typ;
      i++;
      signature[i] = var + "$RDFTERM";
      i++;
    }
    
    signature[i] = "NU";
    i++;
    signature[i] = "SEM$ROWNUM";
    
    return signature;
  }
  
  
  //   <var>  (VC)
  //   <var>$RDFVID  (NU)
  //   <var>$_PREFIX (VC)
  //   <var>$_SUFFIX (VC4000)
  //   <var>$RDFVTYP (VC3)
  //   <var>$RDFCLOB (CL)
  //   <var>$RDFLTYP (VC4000)
  //   <var>$RDFLANG (VC4000)
  //   <var>$RDFTERM (VC or CL), only if includeTerm
  // then SEM$ROWNUM (NU)
  public String[] returnVDollarSignature(boolean includeTerm, boolean cDataType)
  {
    if(this.isFromConstruct())
      return returnConstructSignature();

    // There are eight columns per variable, or nine with the term, and each column uses two slots.
    // For one variable with includeTerm, the array holds 2*9 + 2 = 20 entries.
    int sigLength = 8;
    
    if(includeTerm)
      sigLength+=1;
    
    String[] signature = new String[(selectList.size() * 2 * sigLength) + 2];

    int i = 0;
    
    String typ = "CL";
    if(cDataType)
      typ = "VC";

    for (String var : selectList)
    {
      signature[i++] = "VC";
      signature[i++] = var;

      signature[i++] = "NU";
      signature[i++] = var + "$RDFVID";

      signature[i++] = "VC";
      signature[i++] = var + "$_PREFIX";

      signature[i++] = "VC4000";
      signature[i++] = var + "$_SUFFIX";

      signature[i++] = "VC3";
      signature[i++] = var + "$RDFVTYP";

      signature[i++] = "CL";
      signature[i++] = var + "$RDFCLOB";

      signature[i++] = "VC4000";
      signature[i++] = var + "$RDFLTYP";

      signature[i++] = "VC4000";
      signature[i++] = var + "$RDFLANG";
      
      if(includeTerm)
      {
        signature[i++] = typ;
        signature[i++] = var + "$RDFTERM";
      }
    }

    signature[i++] = "NU";
    signature[i++] = "SEM$ROWNUM";
    
    return signature;
  }
  
  
  // construct signature
  //   <var>  (VC)
  //   <var>$RDFVID  (NU)
  //   <var>$_PREFIX (VC)
  //   <var>$_SUFFIX (VC)
  //   <var>$RDFVTYP (VC3)
  //   <var>$RDFCLOB (CL)
  //   <var>$RDFLTYP (VC)
  //   <var>$RDFLANG (VC)
  //   <var>$RDFTERM (VC)
  //   <var>$RDFCLBT (CL)
  // then SEM$ROWNUM (NU)
  public String[] returnConstructSignature()
  {

    // Ten columns per variable. The term column is always VC here, whatever cDataType the caller
    // passed to the other signature methods.
    int sigLength = 10;

    String[] signature = new String[(selectList.size() * 2 * sigLength) + 2];

    int i = 0;

    for (String var : selectList)
    {
      signature[i++] = "VC";
      signature[i++] = var;

      signature[i++] = "NU";
      signature[i++] = var + "$RDFVID";

      signature[i++] = "VC";
      signature[i++] = var + "$_PREFIX";

      signature[i++] = "VC";
      signature[i++] = var + "$_SUFFIX";

      signature[i++] = "VC3";
      signature[i++] = var + "$RDFVTYP";

      signature[i++] = "CL";
      signature[i++] = var + "$RDFCLOB";

      signature[i++] = "VC";
      signature[i++] = var + "$RDFLTYP";

      signature[i++] = "VC";
      signature[i++] = var + "$RDFLANG";

      signature[i++] = "VC";
      signature[i++] = var + "$RDFTERM";

      signature[i++] = "CL";
      signature[i++] = var + "$RDFCLBT";

    }

    signature[i++] = "NU";
    signature[i++] = "SEM$ROWNUM";
    
    return signature;
  }

  
  public void validateFilters() throws RDFException
  {
    try
    {
      // The loop stops at the first failing expression. A TypeException is rethrown as an
      // RDFException that keeps only its message.
      for (SelectExpression se : projections)
      {
        se.validateFilter();
      }
      
    }catch(TypeException e)
    {
      throw new RDFException(e.getMessage());
      
    }catch(RDFException e)
    {
      throw e;
    }
    
  }

  
  public void prepareExpressions()  throws RDFException
  {

      // Each projection is prepared in list order, and any RDFException stops the loop.
      for (SelectExpression se : projections)
      {
        se.prepareExpression();
      }

  }
 
  public void processUnDefVars(Set<String> definedVars) throws RDFException
  {
    for (SelectExpression se : projections)
    {
      se.processUnDefVars(definedVars);
    }
  }

  public void setIsTopSelect(boolean isTopSelect)
  {
    this.isTopSelect = isTopSelect;
  }

  public boolean getIsTopSelect()
  {
    return isTopSelect;
  }

  /**
   * Returns the live list, so changes made by a caller alter this descriptor.
   */
  public List<String> getSelectList()
  {
    return selectList;
  }

  public Map<String, String> getVarComments()
  {
    return varComments;
  }
  
  public boolean isSelectSpecified()
  {
    return selectSpecified;
  }

  public boolean getSelectAll()
  {
    return selectAll;
  }
  
  public void setSelectAll(boolean all)
  {
    selectAll = all;
    selectSpecified = true;
  }

  public boolean selectAllVars()
  {
    return selectAll;
  }

  public void setSelectModifier(int selectModifier)
  {    
    this.selectModifier = selectModifier;
    selectSpecified = true;
  }

  public int getSelectModifier()
  {
    return selectModifier;
  }

  public List<SelectExpression> getSelectExpressions()
  {
    return projections;
  }

  /**
   * This flag is set only here. addSelection does not set it, even when an expression is present.
   */
  public void setHasExpression()
  {
    this.hasExpression = true;
  }

  public boolean containsExpression()
  {
    return hasExpression;
  }

  public boolean containsAggregate()
  {
    return hasAggregate;
  }

  public void setHasAggregate(boolean hasAggregate)
  {
    this.hasAggregate = hasAggregate;

  }
  
  public Set<String> getJoinVars()
  {
    // A new set is built on each call, merging every projection's join variables without
    // duplicates.
    Set<String> joinVars = new HashSet<String>();
    for(SelectExpression se : projections)
    {
      joinVars.addAll(se.getJoinVars());
    }
    
    return joinVars;
  }
  
  public void setLexVars(Set<String> swTerms)
  {
    for(SelectExpression se : projections)
    {
      se.setLexVars(swTerms);
    }    
  }

  public void initExpressions(SQLGenContext context)
  {
    for(SelectExpression se : projections)
    {
      se.initExpression(context);
    } 
  }

  public void setFromConstruct(boolean fromConstruct)
  {
    this.fromConstruct = fromConstruct;
  }

  public boolean isFromConstruct()
  {
    return fromConstruct;
  }

  public void setDescribeAll(boolean describeAll)
  {
    this.describeAll = describeAll;
  }

  public boolean isDescribeAll()
  {
    return describeAll;
  }
  
  public String toString(String prefix)
  {
    // Multi-line debug text, with each line starting with prefix.
    String result = "" +  prefix + "======== SELECT LIST =========\n";
  
       result += prefix + "isTopSelect [" + isTopSelect + "]\n";       
    
       result += prefix + "selectModifier [" + selectModifier + "]\n";
           
       result += prefix + "selectAll [" + selectAll + "]\n";
           
       result += prefix + "SELECT Vars [";
           
      for(String v : selectList)
        result += " " + v;
      
      result += "]\n";
      
      result += prefix + "Has SELECT Expression [" + containsExpression() + "]\n";

      result += prefix + "SELECT Expressions [\n";
      
      for(SelectExpression se : projections)
        result += " " + se.toString(prefix);
      
      result += prefix + "]\n";
      
      result += prefix + "===============================\n";

      return result;
  }

  public String printSPARQLText() throws ParseException
  {
    StringBuffer sb = new StringBuffer();
    
    // A CONSTRUCT that is not the top select prints nothing.
    if(fromConstruct)
    {
      if(isTopSelect)
        sb.append("CONSTRUCT ");
    }
    else
    {
      sb.append("SELECT ");
      
      if(selectModifier == DISTINCT)
        sb.append("DISTINCT ");
      else if(selectModifier == REDUCED)
        sb.append("REDUCED ");
      
      // selectAll takes priority. The expression texts are used only when hasExpression was set;
      // otherwise each variable is printed as ?name.
      if(selectAll)
        sb.append("* ");
      else if(hasExpression)
      {
        for(SelectExpression se : projections)
        {
          sb.append(se.printSPARQLText());
        }
      }
      else
      {
        for(String v  : selectList)       
          sb.append("?").append(v).append(" ");
      }
    }
    
    return sb.toString();
  }
}
