/*
 * Rewrites a SPARQL filter tree so that references to variables bound neither by the pattern nor
 * by preceding filters become constant boolean nodes. optimizeFilter works on a cloned tree and
 * calls removeSingleBadVar pass after pass. Each pass finds the first such variable in depth-first
 * order, skipping EXISTS and NOT EXISTS subtrees, and replaces its nearest boolean ancestor, a
 * COALESCE argument, or the whole top. Parallel lists of nodes and child indexes follow the
 * recursion so an ancestor can be replaced in its parent's slot, and a text filter turns any such
 * variable into an error.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTBooleanSpecialNode;
import oracle.spatial.rdf.server.parser.sparql.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

public class UnDefVarFilterOptimizer implements SparqlFilterOptimizer
{
  /**
   * Variables bound by the graph pattern; a variable found here is never rewritten.
   */
  private Set<String> patternVars;
  private Map<String, String> funcTypeMap;
  /**
   * A variable in this set but absent from patternVars and pfInScopeVars raises an error instead
   * of being rewritten.
   */
  private Set<String> allInScopeVars;
  /**
   * Variables from preceding filters, treated like patternVars.
   */
  private Set<String> pfInScopeVars;
  
  private static final String[] EXISTS_FUNCS = {"EXISTS", "NOT EXISTS"};
  private static final String[] COALESCE_FUNC = {"COALESCE"};
  private static final String[] BOUND_FUNC = {"BOUND"};

  private SQLGenContext ctx;

  public UnDefVarFilterOptimizer(Set<String> patternVars, SQLGenContext ctx)
  {
    // Both scope sets start empty, so only patternVars decides which variables are bad and
    // isBadVarNode never throws.
    this(patternVars, new HashSet<String>(), new HashSet<String>(), ctx);
  }

  public UnDefVarFilterOptimizer(Set<String> patternVars, 
                                 Set<String> allInScopeVars, 
                                 Set<String> pfInScopeVars, 
                                 SQLGenContext ctx)
  {
    this.patternVars = patternVars;
    this.funcTypeMap = ctx.funcTypeMap;
    this.allInScopeVars = allInScopeVars;
    this.pfInScopeVars = pfInScopeVars;
    this.ctx = ctx;
  }

  public Node optimizeFilter(Node node) throws RDFException, FilterException
  {
    // Nothing to be done if the top is an EXISTS/NOT EXISTS
    if (isBuiltInFuncNode((SimpleNode) node, EXISTS_FUNCS))
      return node;

    // With a text filter, removeSingleBadVar throws on the first undefined variable instead of
    // rewriting.
    boolean textFilter = OptimizerUtils.containsTextFilter(node);

    Node rootNode = node.cloneSubTree();

    int numIterations = 0;
    List<Node> curNodePath = new ArrayList<Node>();
    List<Integer> indexPath = new ArrayList<Integer>();
    // Single-element arrays act as out parameters, letting the recursion replace the top node and
    // report that it made a change.
    Node[] rootSwapper = new Node[1];
    boolean[] changed = new boolean[1];

    curNodePath.add(rootNode);
    indexPath.add(new Integer(0));
    rootSwapper[0] = rootNode;
    changed[0] = true;

    // Each pass makes at most one change and then restarts from the top, since a change can
    // invalidate the paths being walked; the loop stops on a pass with no change or after 10000
    // passes.
    while (changed[0] && numIterations < 10000)
    {
      changed[0] = false;
      removeSingleBadVar(rootSwapper[0], curNodePath, indexPath, rootSwapper, changed, textFilter);
      numIterations++;
    }

    if (numIterations >= 10000)
      throw 
        new FilterException("UnDefVarFilterOptimizer: entered infinite loop when optimizing query tree");

    rootNode = rootSwapper[0];

    return rootNode;
  }

  private void removeSingleBadVar(Node node,
                                  List<Node> nodePath,
                                  List<Integer> indexPath,
                                  Node[] rootSwapper,
                                  boolean[] changed,
                                  boolean textFilter)
      throws RDFException
    {

      Node child, parentNode, grandparentNode;
      int i;
      if (!changed[0])
      {
        if (isBadVarNode((SimpleNode) node))
        {
          if (textFilter) {
            String sparqlText = "";

            try
            {
              // The whole filter's SPARQL text goes into the error message.
              sparqlText = rootSwapper[0].printSPARQLText();
            }
            catch (ParseException pe)
            {
              throw new RDFException(pe.getMessage());
            }
            throw new RDFException("Undefined variable ?" + 
                                   ((ASTTripleAtom) node).name + 
                                   " appears in " + 
                                   sparqlText);
          }
          // Walks up from the variable's parent toward the top; nodePath.get(i) is an ancestor and
          // indexPath.get(i) its slot within nodePath.get(i-1).
          i = nodePath.size() - 2;
          while (i >= 0 && !changed[0])
          {
            parentNode = nodePath.get(i);

            // return type 2: boolean
            if (Filter.getNodeRetType((SimpleNode) parentNode, this.funcTypeMap, ctx)
                == 2)
            {
              // now in place of the boolean parent, we have
              // 1=0 for the BOUND function and NULL=NULL for
              // anything else.
              changed[0] = true;
              ASTBooleanSpecialNode boolNode = 
                  new ASTBooleanSpecialNode(((SimpleNode) parentNode).parser, -1);
              // BOUND of an undefined variable is false, hence (1=0); any other boolean ancestor
              // becomes unknown.
              if (isBuiltInFuncNode((SimpleNode) parentNode, BOUND_FUNC))
                boolNode.name = "(1=0)";
              else
                boolNode.name = "(null=null)";
              // i == 0 means the ancestor is the top, which has no parent in the path, so the top
              // itself is replaced.
              if (i != 0)
              {
                grandparentNode = nodePath.get(i-1);
                grandparentNode.jjtAddChild(boolNode, indexPath.get(i).intValue());
                boolNode.jjtSetParent(grandparentNode);
              }
              else
                rootSwapper[0] = boolNode;
            }
            else if (isBuiltInFuncNode((SimpleNode) parentNode, COALESCE_FUNC))
            {
                // special case of COALESCE, where we can replace the bad var with
                // a special boolean NULL=NULL, which is the same as "UNKNOWN"
                // and is just what COALESCE needs to skip to the next function
                // argument.
                changed[0] = true;
                ASTBooleanSpecialNode boolNode = 
                    new ASTBooleanSpecialNode(((SimpleNode) rootSwapper[0]).parser, -1);
                boolNode.name = "(null=null)";
                // indexPath.get(i+1) is the slot of the path child under the COALESCE, so only
                // that argument is replaced and the other arguments remain.
                parentNode.jjtAddChild(boolNode, indexPath.get(i+1).intValue());
                boolNode.jjtSetParent(parentNode);
            }
            i--;
          }
          // Replace the top with a special boolean or keep the top but replace 
          // the child with special boolean
          if (!changed[0])
          {
            // Reached only when no ancestor was boolean or COALESCE: the whole filter becomes
            // (null=null), except that a top with id 56 is kept as a cloneNode copy whose child 0
            // is set to the special node.
            ASTBooleanSpecialNode boolNode = 
              new ASTBooleanSpecialNode(((SimpleNode) rootSwapper[0]).parser, -1);
            boolNode.name = "(null=null)";
            // node id 56 keeps the top node
            if (((SimpleNode) rootSwapper[0]).id == 56)
            {
              Node rootNodeCopy = rootSwapper[0].cloneNode();
              rootNodeCopy.jjtSetParent(rootSwapper[0].jjtGetParent());
              boolNode.jjtSetParent(rootNodeCopy);
              rootNodeCopy.jjtAddChild(boolNode, 0);
              rootSwapper[0] = rootNodeCopy;
            }
            else
              rootSwapper[0] = boolNode;
            changed[0] = true;
          }
        }
        else
        {
          // Not a bad variable: recurse into each child except EXISTS and NOT EXISTS calls,
          // pushing and popping the paths so they match the current node; once changed is set, the
          // remaining calls return at once.
          for (i = 0; i < node.jjtGetNumChildren(); i++)
          {
            child = node.jjtGetChild(i);
            if (!isBuiltInFuncNode((SimpleNode) child, EXISTS_FUNCS))
            {
              nodePath.add(child);
              indexPath.add(new Integer(i));

              removeSingleBadVar(child, 
                                 nodePath, 
                                 indexPath, 
                                 rootSwapper, 
                                 changed,
                                 textFilter);

              nodePath.remove(nodePath.size() - 1); 
              indexPath.remove(indexPath.size() - 1); 
            }
          }
        }
      }
    }

  /**
   * A node is bad only when it is a triple atom (id 73) of type 0 whose name is in neither
   * patternVars nor pfInScopeVars.
   */
  private boolean isBadVarNode(SimpleNode node)
      throws RDFException
  {
    boolean isBadVar = false;
    // node id 73: triple atom
    if (node.id == 73)
    {
      ASTTripleAtom atom = (ASTTripleAtom) node;
      // atom type 0: variable
      if (atom.type == 0 && 
          !this.patternVars.contains(atom.name) &&
          !this.pfInScopeVars.contains(atom.name))
      {
        isBadVar = true;
        
        // If we have an var which is not in the pattern, nor 
        // the preceding filters, but is an in scope variable, 
        // it should raise an exception because it's illegal
        // according to spec
        if (this.allInScopeVars.contains(atom.name))
          throw new RDFException("Illegal reference of variable " + 
                                 atom.name + 
                                 " inside FILTER within EXISTS pattern");
      }
    }
    return isBadVar;
  }

  /**
   * True only for a built-in call (id 88) whose name exactly equals, case included, one entry of
   * funcNameList.
   */
  private boolean isBuiltInFuncNode(SimpleNode node, String[] funcNameList)
  {
    boolean isNode = false;
    int i;
    
    // node id 88: built-in call
    if (node.id == 88)
    {
      String name = ((ASTBuiltInCall) node).name;
      for (i = 0; i < funcNameList.length && !isNode; i++)
        if (name.equals(funcNameList[i]))
          isNode = true;
    }
    return isNode;
  }
}
