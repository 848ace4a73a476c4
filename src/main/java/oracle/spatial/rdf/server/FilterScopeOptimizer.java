/*
 * Rewrites every FILTER in a SPARQL parse tree through UnDefVarFilterOptimizer, using the
 * variables in scope at that point, in one recursive walk. Each call fills a set supplied by its
 * caller with the names its subtree binds. It can also hand filters up to an enclosing group. A
 * group rewrites the filters reported by its child patterns as it accumulates their variables,
 * then rewrites its own filters against all of them. Sub-selects expose only their select list
 * upward, and an active GRAPH name is passed down and added to the children's sets.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

public class FilterScopeOptimizer implements SparqlQueryOptimizer {
  /**
   * Passed unchanged to every filter optimizer; the one-argument constructor starts it empty.
   */
  private Set<String> allInScopeVars;
  /**
   * Given to the filter optimizer only for top-level filters; other filters get an empty set.
   */
  private Set<String> pfInScopeVars; //Projected in-scope vars
  private SQLGenContext ctx;

  public FilterScopeOptimizer(SQLGenContext ctx){
    this(new HashSet<String>(), new HashSet<String>(), ctx);
  }

  public FilterScopeOptimizer(Set<String> allInScopeVars, Set<String> pfInScopeVars, SQLGenContext ctx){
    this.allInScopeVars = allInScopeVars;
    this.pfInScopeVars = pfInScopeVars;
    this.ctx = ctx;
  }
  
  public Node optimizeQuery(Node q) throws RDFException, ParseException{
     // The root has no active graph; its bound-name set and handed-up filter list are discarded
     // afterwards.
     String activeGWhenKwd = null;
     transformFilters (q, new HashSet<String>(), new ArrayList<Node>(), false, activeGWhenKwd);
     return q;
  }

  // Node ids: 7 SelectQuery, 48 GroupGraphPattern, 49 GraphPatternNotTriples, 73 TripleAtom
  private void transformFilters (Node q, Set<String> innerScopeParentVars, 
    List<Node> parentUnhandledFilters, boolean isUOJParent, String activeGraph) throws RDFException, ParseException{
     int type = ((SimpleNode) q).id;
     List<Set<String>> childrenVars = new ArrayList<Set<String>>();
     List<List<Node>> childrenFilters = new ArrayList<List<Node>>();
     List<Node> unhandledFilters = new ArrayList<Node>();
     List<Node> scopeFilters = new ArrayList<Node>();
     Set<String> currScopeVars = new HashSet<String> ();
     //Handle GRAPH <uri> activeGraph
     String currGraph = null;
     // A node with id 51 whose first child is a triple atom of type 0 or 9 takes that name as the
     // graph for its subtree; otherwise the inherited graph stays active.
     if (type == 51 && q.jjtGetNumChildren() > 0){
       Node c0 = q.jjtGetChild(0);
       if (((SimpleNode)c0).id == 73){
         ASTTripleAtom ta = (ASTTripleAtom) c0;
         if (ta.type == 0 || ta.type == 9){
           currGraph = ta.name;
         }
       }
     }
     if (currGraph == null) currGraph = activeGraph;
     for (int i = 0; i < q.jjtGetNumChildren(); i++){
       Node child = q.jjtGetChild(i);
       // The Filter node is stored, not its wrapper, and it is handled only after all siblings are
       // visited, because its scope depends on them.
       if (isGPNT_FILTER(child)){
         unhandledFilters.add(child.jjtGetChild(0)); 
       }
       else{
         Set<String> childVars = new HashSet<String>();
         childrenVars.add(childVars);
         List<Node> filters = new ArrayList<Node>();
         childrenFilters.add(filters);
         // The graph name is seeded into each child's set, except under a sub-select whose
         // noGraphMask is false; such a sub-select is also walked with no active graph.
         if (currGraph != null){
           if (((SimpleNode)child).id == 7){
             if (((ASTSelectQuery)child).noGraphMask == true)
               childVars.add(currGraph);
           }else{
             childVars.add(currGraph);
           }
         }
         if (((SimpleNode)child).id == 7 &&
             ((ASTSelectQuery)child).noGraphMask == false){
           transformFilters(child, childVars, filters, type == 50, null);            
         }else{
           transformFilters(child, childVars, filters, type == 50, currGraph);
         }
       }
     }
     //Handle 1) GroupGraphPattern 2) OPT_P 3) {NON_OPT_P UNION NON_OPT_P}
     if (type == 48){
       // A group whose parent has id 50 hands its own filters up; otherwise they are revised here.
       if (isUOJParent) parentUnhandledFilters.addAll(unhandledFilters);
       else scopeFilters.addAll(unhandledFilters);
       //Process filters of non-optional child graph patterns
       for (int i = 0; i < childrenVars.size(); i++){
         // Child i's names are added before its filters are revised, so those filters see only
         // names from children 0 to i. With children A and B, the filters from A see A's names,
         // and those from B see the names of both.
         currScopeVars.addAll(childrenVars.get(i));
         //Transform filters in current scope in context of current in-scope variables
         List<Node> filters = childrenFilters.get(i);
         for (Node f : filters)  reviseFilter(f, currScopeVars);
       }
       // The caller-supplied set is merged only after the children's filters are done, so only the
       // group's own filters see it.
       currScopeVars.addAll(innerScopeParentVars);
       //Push non-handled filters of GP q to current scope
       for (Node f : scopeFilters) reviseFilter(f, currScopeVars);
      }else if (type == 50 || type == 49){
       // These ids revise no filters themselves and pass all of their children's filters to the
       // enclosing group.
       for (List<Node> filters : childrenFilters)
         parentUnhandledFilters.addAll(filters);
     }else if (type == 73){
       ASTTripleAtom ta = (ASTTripleAtom)q;
       if (ta.type == 0 || ta.type == 9){
         innerScopeParentVars.add(ta.name); 
       }
     }
     if (type == 7){
       // A sub-select replaces what its subtree added with its select list, so only projected
       // names are visible outside it.
       innerScopeParentVars.clear();
       innerScopeParentVars.addAll(((ASTSelectQuery)q).getselDesc().getSelectList());
     } else{ 
       // Any other node adds the names of all its children to the caller's set.
       for (Set<String> s : childrenVars)
         innerScopeParentVars.addAll(s);
     } 
  }

  // GraphPatternNotTriples (49) holding a single Filter (56)
  private boolean isGPNT_FILTER(Node q){
    boolean ret = false;
    if (((SimpleNode)q).id == 49 
        && q.jjtGetNumChildren() == 1
        && ((SimpleNode)q.jjtGetChild(0)).id == 56) ret = true;
    return ret;
  }

  //(F): SELECT .... WHERE ((FILTER) (SELECT ...)).
  //FILTER scope does not include sibling sub query (same parent node in the tree)
  //(T): SELECT .... WHERE ((FILTER) ((FILTER) (SELECT ...))).
  //FILTER scope includes sibling sub query
  private boolean isTopLevelFilter(Node n){
    // Climbs towards the root, stopping at a Filter ancestor, and counts the GroupGraphPatterns
    // passed. More than one means the filter sits in an inner group.
    boolean ret = true;    
    Node curr = n;
    int groupGPs = 0; //Count group graph patterns in between 
    Node parent = null;
    parent = curr.jjtGetParent();
    while (parent != null){
      curr = parent;
      if (((SimpleNode)curr).id == 56) break;
      if (((SimpleNode)curr).id == 48) groupGPs++;
      parent = curr.jjtGetParent();
    }
    if (groupGPs > 1) ret = false;
    return ret;
  }

  private void reviseFilter(Node f, Set<String> innerScopeVars) 
        throws RDFException, ParseException{
    // The optimized node goes into slot 0 of the original parent, the only slot a filter wrapper
    // from isGPNT_FILTER has.
    Node parent = f.jjtGetParent();
    Set<String> selVars = new HashSet <String>();
    Node castedf = null;
    SparqlFilterOptimizer filterOptimizer = null;
    if (isTopLevelFilter(f))
      selVars = pfInScopeVars;
    filterOptimizer = new UnDefVarFilterOptimizer(innerScopeVars, 
         allInScopeVars, selVars, ctx);
    try{
      castedf = filterOptimizer.optimizeFilter(f);
    } catch(FilterException ex){
      throw new RDFException(ex.getMessage());
    } 
    castedf.jjtSetParent(parent);
    //Replaces the old filter
    parent.jjtAddChild(castedf, 0);
  }
}
