/*
 * Translates a parsed SPARQL query into one SQL string. translateSPARQL first loads network
 * metadata into the shared SQLGenContext and fills the function type and handler maps, the SPM
 * table info and a default BGP hint. It then rewrites a clone of the AST through a fixed chain of
 * optimizers, converts the result into a tree of SPARQLTreeNode objects, annotates that tree and
 * asks its root for SQL. setQueryOptions, setOptimizerHints and setTripleRowSources are separate
 * entry points that turn an option bit set, a hint string, a parameter map and model and graph
 * lists into context fields. The tree builders, the hint builder and the function maps read those
 * fields later, so the fields only take effect when set before translateSPARQL runs; apart from
 * the context, the one piece of mutable state is a static cache of the data-migration check.
 */
package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import oracle.spatial.rdf.server.parser.sparql.ASTAskQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTComplexPathMod;
import oracle.spatial.rdf.server.parser.sparql.ASTConstructQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTServiceGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTSimplePathMod;
import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/** This is the main engine of the Sparql Query Translation Layer in the 
 * RDF DML Server.  It contains the translateSPARQL() function which takes
 * as input a SPARQL query and return as output the corresponding SQL 
 * query.
 */
public final class SPARQLEngine {

    /**
     * Filled through String.format with the upper-cased model name cut from a SERVICE endpoint
     * when an overloaded SERVICE is found while overloadedServiceEnabled is false.
     */
    private static final String OVERLOADED_SERVICE_DISABLED_ERROR = "Overloaded SERVICE is disabled: illegal reference to model %s";

    /**
     * Runs after buildSPARQLTree and before toSQL. It first lets the selected tree optimizers
     * rewrite the tree, each one receiving the root returned by the previous one. It then runs a
     * fixed sequence of annotation passes on that root: filter validation, pushed BGP and join
     * variable info, lex and in-scope variables, filter allocation, SPM table info, projections
     * and selectivity. Each pass reads what the earlier ones stored on the nodes, so reordering
     * them changes what later passes see. tableAliasesSet is only handed to addLexVars.
     */
    protected static void prepareSTreeForTrans(SPARQLTreeNode topnode,
            SQLGenContext con,
            Set<String> tableAliasesSet)
            throws TypeException, RDFException {
        // The tree is dumped only when the raw hint text contained __dmpsparqltree__; the same
        // flag prints the tree again after all passes, so the two dumps can be compared.
        if (con.dmpSTree) {
            QueryUtils.log("%%%%%%%%%% Original Bottom-up SPARQL Tree %%%%%%%%%%%%%%%%%%%");
            QueryUtils.log(topnode.toString(""));
            QueryUtils.log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
        }
        // 1. Optimize the STree (optionally)
        List<SPARQLTreeOptimizer> stOpzList = new ArrayList<SPARQLTreeOptimizer>();
        // optEmptySparqlTree is cleared by the DISABLE_EMPTY_STREE_OPT hint; when it is kept, the
        // empty-tree optimizer runs before the BGP merge optimizer because the list is applied in
        // insertion order.
        if(con.optEmptySparqlTree) stOpzList.add(new EmptySPARQLTreeOptimizer());
        
        // BGP merging is requested either by STREE_MERGE_OPT=T or by spmStreeMerge when QueryUtils
        // reports that SVP or PCN tables may be used. It is then added only when the model is not
        // a relational view model, contextFlags bit 8 (set by setImvcAndMatViewInfo when IMVC or
        // materialized views are found), bit 4 (set by GRAPH_MATCH_UNNAMED=T) and bit 1 are all
        // clear, and ngJoinFlags bit 1 is set, which setQueryOptions does whenever a hint string
        // lacks NG_COALESCE=T.
        if ((con.optStreeMerge || (con.spmStreeMerge && QueryUtils.isSvpOrPcnPossible(con))) 
        		&& !con.isRdfVWModel&& ((con.contextFlags & 8) == 0) && ((con.contextFlags & 4) == 0) 
        			&& ((con.ngJoinFlags & 1) > 0) && ((con.contextFlags & 1) == 0)) {
            stOpzList.add(new BgpMergeSPARQLTreeOptimizer(con));
        }
        
        // The returned root replaces the local topnode, so every pass below works on the optimized
        // tree.
        for (SPARQLTreeOptimizer stopz : stOpzList) {
            topnode = stopz.optimizeTree(topnode);
        }

        // 2. Compute for each element of the tree extra information
        //  required for the bottom up approach.
        //      -- Validate built-in calls to avoid some of the run time errors.
        validateFilterExpressions(topnode, con.funcTypeMap);
        //      -- push BGPs and join variables info that is required for the hints
        topnode.setPushedBGPs();
        topnode.pushJoinVarsForHint();
        //      -- compute recursively the in-scope and lex variables
        topnode.addLexVars(tableAliasesSet);
        // The root is given new empty sets for in-scope variables and in-scope lex variables;
        // propagateLexVars only runs after both sets are in place.
        topnode.setLexVars();
        topnode.setInScopeVars(new HashSet<String>());
        topnode.setInScopeLexVars(new HashSet<String>());
        topnode.propagateLexVars();
        //      -- process the filters
        topnode.initFilters();
        //      -- Allocate the filters to the different parts of the SPARQLTree
        topnode.allocateFilters();
        //      -- set the table aliases info for SPM optimization
        topnode.popSPMAuxTabsInfo();
        //      -- Determine the variable projections
        topnode.setProjections();
        // When verifyPushedBGPs reports false, resetVarLists is applied from the root before
        // selectivity is computed, so the selectivity passes see the reset lists.
        if (!topnode.verifyPushedBGPs()) {
            topnode.resetVarLists();
        }
        //      -- Associate cost info to each part of the SPARQLTree
        topnode.setLocalSelectivity();
        // The global pass runs after the local one and starts at the root with an initial value of
        // 0.
        topnode.setGlobalSelectivity(0);
        if (con.dmpSTree) {
            QueryUtils.log("%%%%%%%%% Final Bottom-up SPARQL Tree %%%%%%%%%%%%%%%%%%%%%%%");
            QueryUtils.log(topnode.toString(""));
            QueryUtils.log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
        }
        return ;
    }

    /**
     * Walks the tree depth-first with an explicit stack instead of recursion and calls
     * validateFilter on every filter of every node, passing the function type map. Children are
     * pushed last to first so child 0 is popped next, giving the same pre-order a recursive walk
     * would. The first invalid filter throws and stops the walk; a tree without filters returns
     * with no effect.
     */
    protected static void validateFilterExpressions(SPARQLTreeNode node,
            Map<String, String> funcTypeMap)
            throws RDFException, TypeException {
        Stack<SPARQLTreeNode> stack = new Stack<SPARQLTreeNode>();
        stack.push(node);
        while (!stack.empty()) {
            SPARQLTreeNode top = stack.pop();
            Iterator<? extends Filter> itrtr = top.getAllFilters().iterator();
            while (itrtr.hasNext()) {
                Filter filt = itrtr.next();
                filt.validateFilter(funcTypeMap);
            }
            // Example: root R with children A and B pushes B and then A, so the visit order is R,
            // A, A's subtree, then B.
            for (int i = top.getNumChildren() - 1; i >= 0; --i) {
                stack.push(top.getChild(i));
            }
        }
    }
    
    /**
     * Entry point for tree building. It assembles the AST optimizer list in a fixed order, with
     * some entries included only when a context flag allows them, runs them on a clone of the
     * parse tree through optimizeAST, and converts the optimized AST into a SPARQLTreeNode tree
     * with the recursive overload. bgpSet and lexSet are only handed to FilterScopeOptimizer;
     * activeGraph is the graph atom in scope, null at the top level.
     */
    protected static SPARQLTreeNode buildSPARQLTree(Node parseTree,
        SQLGenContext con, ASTTripleAtom activeGraph, Set<String> bgpSet, Set<String> lexSet, String query)
        throws RDFException {

        // The AST is dumped before and after optimization only when the raw hints contained
        // __dmpsparqlast__.
        if (con.dmpAST) {
          QueryUtils.log("%%%%%%%%%%%%% Original AST %%%%%%%%%%%%%%%%%%%%%%%%%\n");
          ((SimpleNode)parseTree).dump("");
          QueryUtils.log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
        }

        // Optimizers run in list order, each on the output of the previous one, so moving an entry
        // changes the AST that every later optimizer receives.
        List<SparqlQueryOptimizer> optList = new ArrayList<SparqlQueryOptimizer>();
        optList.add(new CntDistStarRewriteOptimizer());
        // The distinct GROUP_CONCAT rewrite is added when DISABLE_DIST_GC_REWRITE=T is absent and
        // the database version is not compatible with 19c, or unconditionally when
        // FORCE_DIST_GC_REWRITE=T set forceDistGCOpt.
        if((!con.disableDistGCOpt && !con.dbVersion.isCompatible(OracleDatabaseVersion.V_19c)) || con.forceDistGCOpt)
          optList.add(new DistGroupConcatRewriteOptimizer());
        optList.add(new OrderByExprRewriteOptimizer());
        optList.add(new CollectionExpandOptimizer());
        optList.add(new BNPropListExpandOptimizer());     
        optList.add(new BlankNodesRewriteOptimizer());
        if(!con.disableFilterConjOpt)
          optList.add(new FilterConjunctionRewriteOptimizer());
        optList.add(new GroupByAliasRewriteOptimizer());
        // Added only when one of the USE_BIND_VAR hint forms set useBindVars.
        if(con.useBindVars)
          optList.add(new BindVarRewriteOptimizer());
        optList.add(new BindRewriteOptimizer());
        optList.add(new TurtleExpandOptimizer());
        // setQueryOptions can only clear the constant-object and zero-length disable flags
        // (through COBJ_PP_OPT=T and ZERO_PP_OPT=T), while it can only set the sequence,
        // alternative and inverse disable flags (through their DISABLE hints).
        if(!con.disableCObjPPOpt)
          optList.add(new ConstObjPPRewriteOptimizer());
        if(!con.disableZeroPPOpt)
          optList.add(new PropertyPathZeroRewriteOptimizer());
        if(!con.disableSeqPPOpt)
          optList.add(new PropertyPathSequenceRewriteOptimizer());
        if(!con.disableAltPPOpt)
          optList.add(new PropertyPathAlternateRewriteOptimizer());
        if(!con.disableInvPPOpt)
          optList.add(new PropertyPathInverseRewriteOptimizer());
        optList.add(new EFilterRewriteOptimizer());
        // describeIncludeNG comes from DESCRIBE_INCL_NG=T, which also clears allGraphsDefault.
        optList.add(new DescribeRewriteOptimizer(con.describeIncludeNG));
        optList.add(new ConstructExpandOptimizer());
        optList.add(new BindingsRewriteOptimizer());
        // The VALUES rewrite runs only when valuesClauseOpt is false, which OPT_INLINE_DATA=F
        // causes; case 24 of the recursive builder turns any inline data still left in the AST
        // into ValuesSPARQLTreeNode objects.
        if(!con.valuesClauseOpt)
          optList.add(new ValuesRewriteOptimizer());
        // FilterScopeOptimizer is the only optimizer given the caller's bgpSet, lexSet and the
        // context.
        optList.add(new FilterScopeOptimizer(bgpSet, lexSet, con));
        if(!con.disableCBindOpt)
          optList.add(new ConstBindRewriteOptimizer());
        if(!con.disableDistanceOpt)
          optList.add(new GeoSparqlDistanceFilterOptimizer()); 
        // Appended after every conditional entry, so GGPReduceOptimizer sees the output of all
        // other rewrites.
        optList.add(new GGPReduceOptimizer());  

        Node optAST = null;

        // A ParseException from any optimizer is rethrown as RDFException with the same message,
        // so callers of this overload only see RDFException.
        try {
            optAST = optimizeAST(parseTree, optList, con);
        } catch (ParseException ex) {
            throw new RDFException(ex.getMessage());
        }

        if (con.dmpAST) {
          QueryUtils.log("%%%%%%%%%%%%% Optimized AST %%%%%%%%%%%%%%%%%%%%%%%%%\n");
          ((SimpleNode)optAST).dump("");
          QueryUtils.log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
        }

        // A one-element array serves as a counter shared by reference across all recursive calls.
        // Each node created takes cnt[0] as its id, and the count is incremented afterwards.
        // Example: a SELECT whose WHERE is one group gets id 0 for the select node and id 1 for
        // the group node.
        int[] cnt = new int[1];
        cnt[0] = 0;
        // The recursion starts with no parent, no pending BGP split, optg false and no graph mask.
        return buildSPARQLTree(null, cnt, optAST, con, false, false, activeGraph, false, query);
    }


    /**
     * Recursive builder that dispatches on the AST node id and returns the tree node for that
     * subtree. curr is the parent to attach to, and ggpOrBgp asks a triples block to open a new
     * SimpleSPARQLTreeNode. optg lets a group graph pattern reuse curr instead of creating a node,
     * activeGraph is the graph atom in scope, and gMask records that a graph variable was already
     * masked. Most cases return the node they created, but cases 46, 51, 56 and 59 return curr,
     * and case 47 returns curr when it opened no node.
     */
    protected static SPARQLTreeNode buildSPARQLTree(SPARQLTreeNode curr,
            int[] cnt,
            Node parseTree,
            SQLGenContext con,
            boolean ggpOrBgp,
            boolean optg, ASTTripleAtom activeGraph, boolean gMask, String query)
            throws RDFException
    {
        switch (((SimpleNode)parseTree).id) {
        case 2:{
            // Case 2 builds a CurlyBraceSPARQLTreeNode as a root: curr is ignored and the node
            // gets no parent, while every child subtree is attached under it.
            SPARQLTreeNode topn = new CurlyBraceSPARQLTreeNode(0, con, cnt[0]);

            if (activeGraph != null) {
              topn.setIsGraphQuery(true);
              topn.setActiveGraph(activeGraph);
            }

            // The count is incremented right after construction, so nodes built in the loop below
            // get higher ids than this one.
            cnt[0]++;
      
            for (int i = 0; i < parseTree.jjtGetNumChildren(); ++i) {
              buildSPARQLTree(topn, cnt, parseTree.jjtGetChild(i), con, ggpOrBgp, optg, 
                              activeGraph, gMask, query);
            }
            return topn;
        }
        case 5:{
            // top level query: descend into the SELECT, ASK or CONSTRUCT query
            for (int i = 0; i < parseTree.jjtGetNumChildren(); ++i) {
                SimpleNode child = (SimpleNode)parseTree.jjtGetChild(i);
                // The first child whose id is 7, 12 or 10 (the ids handled below as SELECT, ASK
                // and CONSTRUCT) is built as a new root with no parent; later children are not
                // visited.
                if ((child.id == 7) ||
                    (child.id == 12) ||
                    (child.id == 10)) {
                  return buildSPARQLTree(null, cnt, child, con, ggpOrBgp, optg, activeGraph, gMask, query);
                }
            }
            // Reached when no such child exists; the message names SELECT although ASK and
            // CONSTRUCT children would also have been accepted.
            throw new RDFException("Syntax Tree Error: SELECT QUERY not found under FULL SPARQL QUERY");
        }
        case 7:{

            ASTSelectQuery seln = (ASTSelectQuery)parseTree;
            // The select description, source description and solution modifiers reach the node as
            // parsed fields, which is why the loop below only descends into group graph patterns.
            SPARQLTreeNode topn = new SelectSPARQLTreeNode(0, con, cnt[0],
                                                           seln.selDesc, 
                                                           seln.sourceDesc, 
                                                           seln.solnMod,
                                                           con.rdfTermsOnly,
                                                           con.plusRDFTerms);
            topn.setBindIds(seln.getBindVars());
            // A nested SELECT is linked under its parent; a top-level one arrives with curr null
            // and becomes the root.
            if (curr != null) {
              topn.setParent(curr);
              curr.addChild(topn);
            }
            // The mask decision is kept in a local, so it affects only this SELECT's subtree and
            // the caller's gMask stays unchanged for sibling patterns.
            boolean newGMask = gMask;

            if (activeGraph != null) {
              topn.setIsGraphQuery(true);

              // Mask the graph variable for a nested SELECT inside a GRAPH pattern
              if (!seln.selDesc.getIsTopSelect() && activeGraph.type == 0 && !newGMask && !seln.noGraphMask) {
                activeGraph = QueryUtils.maskVar(activeGraph.name);
                topn.markForUnmask();
                newGMask = true;
              }

              topn.setActiveGraph(activeGraph);
            }

            cnt[0]++;

            for (int i = 0; i < parseTree.jjtGetNumChildren(); ++i) {
                SimpleNode child = (SimpleNode)parseTree.jjtGetChild(i);
                // Only group graph pattern children (id 48) are built here, with the SELECT node
                // as their parent.
                if (child.id == 48) {
                    buildSPARQLTree(topn, cnt, child, con, ggpOrBgp, optg, activeGraph, newGMask, query);
                }

            }
      
            return topn;
        }
        case 10: {

            ASTConstructQuery selCq = (ASTConstructQuery)parseTree;
            // Unlike the SELECT case, the CONSTRUCT node is never attached to curr, and every
            // child is built, not only group graph patterns; the original query text is handed to
            // the node.
            SPARQLTreeNode topn = 
                new ConstructSPARQLTreeNode(0, con, cnt[0], 
                    con.rdfTermsOnly, con.plusRDFTerms, query);
            topn.setBindIds(selCq.getBindVars());
            cnt[0]++;

            if (activeGraph != null) {
              topn.setIsGraphQuery(true);
              topn.setActiveGraph(activeGraph);
            }
            for (int i = 0; i < parseTree.jjtGetNumChildren(); ++i) {
                buildSPARQLTree(topn, cnt, (SimpleNode)parseTree.jjtGetChild(i), 
                                con, ggpOrBgp, optg, activeGraph, gMask, query);
            }

            return topn;
        }
        case 12:{
            ASTAskQuery skn = (ASTAskQuery) parseTree;
            // Like the SELECT case, the ASK node only descends into id 48 children, but it is not
            // linked to curr and never masks the graph variable.
            SPARQLTreeNode topn = 
                new AskSPARQLTreeNode(0, con, cnt[0],
                                      con.rdfTermsOnly, 
                                      con.plusRDFTerms,
                                      skn.getselDesc());
            topn.setBindIds(skn.getBindVars());
            if (activeGraph != null) {
              topn.setIsGraphQuery(true);
              topn.setActiveGraph(activeGraph);
            }

            cnt[0]++;

            for (int i = 0; i < parseTree.jjtGetNumChildren(); ++i) {
                SimpleNode ch = (SimpleNode) parseTree.jjtGetChild(i);
                if (ch.id == 48) {
                    buildSPARQLTree(topn, cnt, ch, con, ggpOrBgp, optg, activeGraph, gMask, query);
                }
            }
      
            return topn;
        }
        case 24: {
            // inline data (VALUES)
            ArrayList<String> nameList = new ArrayList<String>();
            // Java has no out-parameters, so a one-slot array of two-dimensional arrays lets
            // extractValues hand back the row table it allocates.
            Node[][][] values = new Node[1][][];

            SimpleNode valuesNode = (SimpleNode)parseTree.jjtGetChild(0);
            // The single child of the inline data node must have id 25; it holds the variable
            // names followed by the data cells.
            if (valuesNode.id != 25) {
              throw new RDFException("Unexpected node type found under JJTInlineData");
            }
            extractValues(valuesNode, nameList, values);

            // The node receives the upper-cased variable names and the row table, and it is
            // attached to curr when there is one.
            SPARQLTreeNode child = 
                new ValuesSPARQLTreeNode(0, con, cnt[0], nameList, values[0]);
            cnt[0]++;
            
            if (curr != null) {
                child.setParent(curr);
                curr.addChild(child);
            }
            return child;
        }
        case 46: {
            // CONSTRUCT template with a graph
            if (parseTree.jjtGetNumChildren() == 1) {
              // Exactly two children are expected, the graph atom and the template body; a single
              // child means the template is empty.
              throw new RDFException("An empty CONSTRUCT template is not allowed");
            } else if (parseTree.jjtGetNumChildren() != 2) {
              throw new RDFException("Syntax Tree Error: unexpected number of children under "+parseTree.toString());
            } else if (((SimpleNode)parseTree.jjtGetChild(0)).id != 73) {
              throw new RDFException("Syntax Tree Error: Expecting TripleAtom under "+parseTree.toString());
            }

            ASTTripleAtom graph = (ASTTripleAtom)parseTree.jjtGetChild(0);
            // curr must be a TemplateSPARQLTreeNode, so this case only works under a CONSTRUCT
            // template; any other parent type fails with ClassCastException. openBGP and closeBGP
            // bracket the triples built for this graph, which are built with optg true and the
            // graph as active graph, and no new tree node is created.
            TemplateSPARQLTreeNode tn = (TemplateSPARQLTreeNode)curr;
            tn.openBGP();
            tn.setActiveGraph(graph);
            for (int i = 1; i < parseTree.jjtGetNumChildren(); ++i) {
                buildSPARQLTree(tn,cnt,parseTree.jjtGetChild(i), con, false, true, 
                    graph, false, query);
            }
            tn.closeBGP();

            return curr;
        }
        case 47: {
            // triples block
            SPARQLTreeNode newCurr = curr;
            // ggpOrBgp is true when the enclosing group has already seen a triples block and a
            // non-filter child with id 49, so this block opens its own SimpleSPARQLTreeNode under
            // curr. Clearing ggpOrBgp afterwards makes the chained fourth child add to the node
            // just created instead of opening another one.
            if (ggpOrBgp) {
                SPARQLTreeNode child = 
                    new SimpleSPARQLTreeNode(0, con, cnt[0]);
                if (curr != null) {
                    child.setParent(curr);
                    curr.addChild(child);
                }
                if (activeGraph != null) {
                  child.setIsGraphQuery(true);
                  child.setActiveGraph(activeGraph);
                }

                cnt[0]++;
                newCurr = child;
                ggpOrBgp = false;
                // Each opened BGP node gets the hint0 contents of the default BGP hint built by
                // buildDefaultBGPHint.
                newCurr.addUserHint(QueryUtils.extractHint0Contents(con.defaultBGPHint));
      
            }
      
            /* 
             * The TripleBlock construct has three TripleAtom children which
             * describe the pattern, plus an optional fourth child.
             */
            if((parseTree.jjtGetNumChildren() != 3)&&(parseTree.jjtGetNumChildren() != 4)){
              throw new RDFException("Syntax Tree Error: unexpected number of children under TriplesBlock");
            }
      
            // The middle child is the predicate. Ids 65, 66, 67, 68, 71 and 72 are the path forms
            // extractPPTree accepts; any other predicate must be a plain atom like the subject and
            // object.
            int pathType = ((SimpleNode)parseTree.jjtGetChild(1)).id;
            if (pathType != 65 &&
                pathType != 66 &&
                pathType != 67 &&
                pathType != 68 &&
                pathType != 71 &&
                pathType != 72) {
              for (int i = 0; i<3; i++) {
                if (((SimpleNode)parseTree.jjtGetChild(i)).id != 73) {
                  throw new RDFException("Syntax Tree Error: unexpected child type under TriplesBlock");
                }
              }

              SimpleSPARQLTriplesBlock sspq = 
                  new SimpleSPARQLTriplesBlock((ASTTripleAtom)parseTree.jjtGetChild(0), 
                      (ASTTripleAtom)parseTree.jjtGetChild(1), 
                      (ASTTripleAtom)parseTree.jjtGetChild(2)); 
              // A plain triple pattern is stored as three atoms on the current node; no child node
              // is created.
              newCurr.addTriplesBlock(sspq);
            } else {

              // The path is rejected when any node below the predicate has id 57, the node type
              // the error message calls EFILTER.
              if (OptimizerUtils.containsNodeType(parseTree.jjtGetChild(1), 57)) {
                throw new RDFException(
                  "EFILTER clauses are not supported inside property path expressions");
              }
      
              // The path tree is built starting with direction 0; inverse elements flip the
              // direction of the nodes below them.
              PPNode ppPattern = extractPPTree(null, parseTree.jjtGetChild(1), 0);

              // Marks the whole query as containing a property path; extractPPTree either returns
              // a node or throws for an unknown path form.
              if (ppPattern != null) {
                con.ppQuery = true;
              }

              if (((SimpleNode)parseTree.jjtGetChild(0)).id != 73 ||
                  ((SimpleNode)parseTree.jjtGetChild(2)).id != 73) {
                throw new RDFException("Syntax Tree Error: unexpected child type under TriplesBlock");
              }
              // The subject and object, checked as atoms just above, become singleton start and
              // end node sets of the path.
              ppPattern.setStartNodes(Collections.singleton((ASTTripleAtom) parseTree.jjtGetChild(0)));
              ppPattern.setEndNodes(Collections.singleton((ASTTripleAtom) parseTree.jjtGetChild(2)));
      
              SimpleSPARQLTriplesBlock sspq = null;

              sspq = new SimpleSPARQLTriplesBlock(
                            (ASTTripleAtom)parseTree.jjtGetChild(0),
                            ppPattern, 
                            (ASTTripleAtom)parseTree.jjtGetChild(2));
              newCurr.addTriplesBlock(sspq);
            }
            // A fourth child continues the chain of triples. It is built with newCurr as parent
            // and with the now-cleared ggpOrBgp, so triples chained through the fourth child land
            // in the same node.
            if (parseTree.jjtGetNumChildren() == 4) {
              buildSPARQLTree(newCurr, cnt, parseTree.jjtGetChild(3), con, ggpOrBgp, optg,
                              activeGraph, gMask, query);
            }
            return newCurr;
        }
        case 48: {
            // group graph pattern
            SPARQLTreeNode newCurr = curr;
            // A group creates its own SimpleSPARQLTreeNode unless it has a parent and optg is
            // true. Cases 46, 50, 51 and 54 pass optg true, so a group directly under those
            // patterns adds its content to the node they created. Example: GRAPH ?g { ?s ?p ?o }
            // yields one SimpleSPARQLTreeNode with the graph set, not a graph node plus a group
            // node.
            if ((curr == null) || !optg) {
                SPARQLTreeNode child = 
                    new SimpleSPARQLTreeNode(0, con, cnt[0]);
                if (curr != null) {
                    child.setParent(curr);
                    curr.addChild(child);
                }
                if (activeGraph != null) {
                  child.setIsGraphQuery(true);
                  child.setActiveGraph(activeGraph);
                }

                cnt[0]++;
                newCurr = child;
            }
      
            // opt is never changed, so every child of a group is built with optg false and a
            // nested group always gets its own node.
            boolean opt = false;
            ASTGroupGraphPattern g = (ASTGroupGraphPattern)parseTree;

            newCurr.addUserHint(QueryUtils.extractHint0Contents(con.defaultBGPHint));
      
            // The ancestor walk decides whether this is an outermost group: isRoot stays true only
            // if no ancestor AST node has id 48. A group inside a nested SELECT therefore does not
            // count as root, since the outer group is one of its ancestors.
            Node curNode = parseTree.jjtGetParent();
            boolean isRoot = true;
            while (curNode!=null) {
              SimpleNode curSNode = (SimpleNode)curNode;
              if (curSNode.id == 48) {
                isRoot = false;
                break;
              }
              curNode = curNode.jjtGetParent();           
            }
  
            String globalHints = null;
            if (con.queryOptions != null) {
              globalHints = con.queryOptions;
            }

            // Hint0 contents of the global query options are attached only to outermost groups,
            // while each group's own comment hints below are added to every group.
            if (isRoot && globalHints != null) {
              String sparqlHint = QueryUtils.extractHint0Contents(globalHints);
              if (sparqlHint != null) {
                newCurr.addUserHint(sparqlHint);
              }
            }

            if (g.comment.length() > 0) {
              String sparqlHint = QueryUtils.extractHint0Contents(g.comment);
              if (sparqlHint != null) {
                newCurr.addUserHint(sparqlHint);
              }
            }

            // The two flags decide when a triples block must start a new BGP node. Example: for
            // children [triples, id 49 pattern, triples], the first block is built into newCurr,
            // then the id 49 pattern, and then the second block with ggpOrBgp true, which opens a
            // new SimpleSPARQLTreeNode. The flags are updated after each recursive call, so they
            // only affect later children, and once both are true they stay true.
            boolean tBlockSeen = false;
            boolean optionalSeen = false;

            for (int i = 0; i < parseTree.jjtGetNumChildren(); ++i) {
              // a new BGP is started once a triples block and an optional pattern were seen
              buildSPARQLTree(newCurr, cnt, parseTree.jjtGetChild(i), con, tBlockSeen && optionalSeen, opt, activeGraph, gMask, query);
              if (((SimpleNode)parseTree.jjtGetChild(i)).id == 47) {
                tBlockSeen = true;
              } else if (((SimpleNode)parseTree.jjtGetChild(i)).id == 49 &&
                                  !(parseTree.jjtGetChild(i).jjtGetNumChildren() == 1 && ((SimpleNode)parseTree.jjtGetChild(i).jjtGetChild(0)).id == 56)) {
                // An id 49 child whose only child is a filter (id 56) does not count, so a filter
                // on its own does not split the BGP.
                optionalSeen = true;
              }
            }
            return newCurr;
        }
        case 50:
        case 54: {
            // Cases 50 and 54 differ only in the join type given to the node, 1 or 2; children are
            // built with optg true, so a group directly below merges into this node.
            int joinType = 1;
            if (((SimpleNode)parseTree).id == 54) {
              joinType = 2;
            }
            SPARQLTreeNode child =
                new SimpleSPARQLTreeNode(joinType, con, cnt[0]);
            if (curr != null) {
                child.setParent(curr);
                curr.addChild(child);
            }
            if (activeGraph != null) {
              child.setIsGraphQuery(true);
              child.setActiveGraph(activeGraph);
            }
            child.addUserHint(QueryUtils.extractHint0Contents(con.defaultBGPHint));
            cnt[0]++;
      
            for (int i = 0; i < parseTree.jjtGetNumChildren(); ++i) {
                buildSPARQLTree(child, cnt, parseTree.jjtGetChild(i), con, ggpOrBgp, true,
                                activeGraph, gMask, query);
            }
            return child;
        }
        case 51: {
            // GRAPH graph pattern
            if (parseTree.jjtGetNumChildren() != 2) {
              throw new RDFException("Syntax Tree Error: unexpected number of children under "+parseTree.toString());
            } else if (((SimpleNode)parseTree.jjtGetChild(0)).id != 73) {
              throw new RDFException("Syntax Tree Error: Expecting TripleAtom under "+parseTree.toString());
            }

            // The graph atom becomes this node's active graph. The loop starting at 1 builds the
            // single remaining child, the pattern, with gMask reset to false because a new GRAPH
            // starts a new masking scope.
            ASTTripleAtom graph = (ASTTripleAtom)parseTree.jjtGetChild(0);
            SPARQLTreeNode child = 
                new SimpleSPARQLTreeNode(0, con, cnt[0]);
            child.setIsGraphQuery(true);
            child.setActiveGraph(graph);
            if (curr != null) {
                child.setParent(curr);
                curr.addChild(child);
            }
            cnt[0]++;
      
            SimpleSPARQLTreeNode ssqptn = (SimpleSPARQLTreeNode)child;
            for (int i = 1; i < parseTree.jjtGetNumChildren(); ++i) {
                buildSPARQLTree(ssqptn,cnt,parseTree.jjtGetChild(i), con, ggpOrBgp, true, 
                                graph, false, query);
            }
      
            // The new node is linked under curr, but curr is returned instead of the GRAPH node.
            return curr;
        }
        case 55: {
            // Each alternative is built as a child of the union node, with the caller's flags
            // passed through unchanged.
            SPARQLTreeNode child =
                new UnionSPARQLTreeNode(0, con, cnt[0]);
            if (curr != null) {
                child.setParent(curr);
                curr.addChild(child);
            }
            if (activeGraph != null) {
              child.setIsGraphQuery(true);
              child.setActiveGraph(activeGraph);
            }

            cnt[0]++;
      
            for (int i = 0; i < parseTree.jjtGetNumChildren(); ++i) {
                buildSPARQLTree(child, cnt, parseTree.jjtGetChild(i), con, ggpOrBgp, optg, 
                                activeGraph, gMask, query);
            }
      
            return child;
        }
        case 56:
        {
          // Filters are flattened by extractFilters and added to curr, which must be non-null
          // here; no tree node is created.
          List<Filter> filtersList = extractFilters((SimpleNode)parseTree, con, activeGraph);
          Iterator<Filter> filtersItrtr = filtersList.iterator();
          while(filtersItrtr.hasNext())
              curr.addFilter(filtersItrtr.next());
          return curr;
        }

        case 52 : {

          // A SERVICE node needs exactly two children: the endpoint is read from the AST node
          // itself and child 1 is the pattern.
          if (parseTree.jjtGetNumChildren() != 2) { 
            throw new RDFException("Syntax Tree Error: unexpected number of children under "+parseTree.toString());
          }

          SPARQLTreeNode child = null;
          String endPoint;
          try {
            endPoint = ((ASTServiceGraphPattern)parseTree).getEndpoint();
          } catch (ParseException ex) {
            throw new RDFException(ex.getMessage());
          }

          //check if it is overloaded service call
          boolean isOverloaded = false;
          boolean isVM = false;
          boolean isRDB = false;

          // An endpoint counts as overloaded when it starts with one of the three prefixes tested
          // below (models, virtual_models, rdb_models); the remainder, upper-cased, is the model
          // name. The second prefix marks a virtual model and the third a relational model.
          // Example: the models prefix followed by "emp" yields model name EMP.
          String overloadedModelName = "";
          if (endPoint.startsWith("http://xmlns.oracle.com/models/")) {
            isOverloaded = true;
            overloadedModelName = endPoint.substring("http://xmlns.oracle.com/models/".length()).toUpperCase();
          } else if (endPoint.startsWith("http://xmlns.oracle.com/virtual_models/")) {
            isOverloaded = true;
            isVM = true;
            overloadedModelName = endPoint.substring("http://xmlns.oracle.com/virtual_models/".length()).toUpperCase();
          } else if (endPoint.startsWith("http://xmlns.oracle.com/rdb_models/")) {
            isOverloaded = true;
            isRDB = true;
            overloadedModelName = endPoint.substring("http://xmlns.oracle.com/rdb_models/".length()).toUpperCase();
          }

          if (isOverloaded) {
            if (con.overloadedServiceEnabled) {
              // An outer query without a virtual model view, whose default graph SQL contains
              // UNION (which setTripleRowSources produces when several tables are combined),
              // cannot host an overloaded SERVICE.
              if (con.vmViewName == null && con.defaultGraph.contains("UNION")) {
                throw new RDFException("Overloaded service is not allowed with multiple models nor with entailments");
              }

              try {
                // The SERVICE subtree is built with a clone of the context, so the model list,
                // graph sources and SPM info assigned below are set on the clone while the outer
                // context keeps its own fields. The one exception is topDownOpt, which is cleared
                // on both further down. clearSpmInfo empties the clone's SVP info.
                SQLGenContext srvCon = (SQLGenContext)con.clone();
                clearSpmInfo(srvCon);

                srvCon.models = new String[1];
                srvCon.models[0] = overloadedModelName;
                srvCon.isRdfVWModel = isRDB;

                // quote the object name prefix for use in a regex
                String escapedUnderscore = Pattern.quote(con.clnPfxForRdfObjName);
                // The regex matches the object name prefix, quoted with Pattern.quote so its
                // characters are literal, followed by RDFM_ and a run of word characters. The
                // replacement keeps the prefix through $1 and swaps the name. Example: with prefix
                // X and model EMP, XRDFM_SALES in the graph SQL becomes XRDFM_EMP.
                String replaceRegExp = "("+escapedUnderscore+")(RDFM)_(\\w)+";
                String replaceValue = "$1RDFM_"+overloadedModelName;

                // When the outer query uses a virtual model view, the graph sources are taken from
                // the view expressions, and SEMV_ or SEMU_ view names are replaced instead of
                // model table names.
                if (srvCon.vmViewName != null) {
                  srvCon.defaultGraph = srvCon.vmDefault;
                  srvCon.namedGraphs = srvCon.vmNamed;
                  replaceRegExp = "("+escapedUnderscore+")(SEMV|SEMU)_(\\w)+";
                }

                // Both rewritten sources are wrapped in parentheses.
                srvCon.defaultGraph = "("+(srvCon.defaultGraph.replaceAll(replaceRegExp, replaceValue))+")";
                srvCon.namedGraphs= "("+(srvCon.namedGraphs.replaceAll(replaceRegExp, replaceValue))+")";

                //rewrite vm if needed
                if (isVM) {
                  // For a virtual model target, the rewritten sources become the view expressions.
                  // The view name is SEMU_ or SEMV_ plus the model name, depending on serviceSEMU,
                  // which ALLOW_DUP=T clears. Any RDFM_ table names left in the view expressions
                  // are then replaced with that view name.
                  srvCon.vmDefault = srvCon.defaultGraph;
                  srvCon.vmNamed = srvCon.namedGraphs;

                  replaceRegExp = "("+escapedUnderscore+")(RDFM)_(\\w)+";

                  if (srvCon.serviceSEMU) {
                    srvCon.vmViewName = srvCon.clnPfxForRdfObjName+"SEMU_"+overloadedModelName;
                    replaceValue="$1SEMU_"+overloadedModelName;
                  } else {
                    srvCon.vmViewName = srvCon.clnPfxForRdfObjName+"SEMV_"+overloadedModelName;
                    replaceValue="$1SEMV_"+overloadedModelName;
                  }
                  srvCon.vmDefault = srvCon.vmDefault.replaceAll(replaceRegExp, replaceValue);
                  srvCon.vmNamed= srvCon.vmNamed.replaceAll(replaceRegExp, replaceValue);
                } else {
                  // For a plain or relational model target, the virtual model fields are cleared,
                  // so the subtree reads the rewritten model sources.
                  srvCon.vmViewName = null;
                  srvCon.vmDefault = null;
                  srvCon.vmNamed = null;
                }

                // The service type is a bit set. Bit 1 is always set; bit 2 is added when
                // OVERLOADED_NL=T appears in the query hints or in the SERVICE comment, and bit 4
                // when JOIN_OVERLOADED=T appears in either. Example: a comment containing both
                // gives 1|2|4 = 7.
                int overloadedServiceType = 1;
                //get comments:
                String comments = ((ASTServiceGraphPattern)parseTree).getComment().toUpperCase();

                //check if we will use serviceNL
                if (srvCon.overloadedNL || comments.contains("OVERLOADED_NL=T")) {
                  overloadedServiceType = overloadedServiceType | 2;
                }

                //check if we should disable topDownOpt
                if (srvCon.joinOverloaded || comments.contains("JOIN_OVERLOADED=T")) {
                  overloadedServiceType = overloadedServiceType | 4;
                  // Joining an overloaded service clears topDownOpt on the outer context as well
                  // as on the clone, so the change lasts for the rest of the outer query.
                  con.topDownOpt = false;
                  srvCon.topDownOpt = false;
                }
                
                // Without bit 2 the node is a plain SimpleSPARQLTreeNode on the cloned context.
                // With bit 2 it also carries the SPARQL text of the service pattern, wrapped as a
                // GRAPH block when a graph is active.
                if ((overloadedServiceType&2) == 0) {
                  child = new SimpleSPARQLTreeNode(0, srvCon, cnt[0]);
                } else {
                  try {
                    String overloadedServiceConstruct = parseTree.jjtGetChild(1).printSPARQLText();
                    if (activeGraph != null) {                    
                      String ggCons = "";
                      ggCons = "{ GRAPH "+activeGraph.printSPARQLText()+overloadedServiceConstruct+" }";
                      
                      overloadedServiceConstruct = ggCons;
                    }

                    child = new SimpleSPARQLTreeNode(0, srvCon, cnt[0], overloadedServiceConstruct);
                  } catch (ParseException ex) {
                    throw new RDFException(ex.getMessage());
                  }
                }
                // Marking as OVERLOADED SERVICE CALL
                child.setOverloadedServiceInfo(overloadedServiceType);

                if (curr != null) {
                  child.setParent(curr);
                  curr.addChild(child);
                }
                if (activeGraph != null) {
                  child.setIsGraphQuery(true);
                  child.setActiveGraph(activeGraph);
                }

                cnt[0]++;

                for (int i = 1; i < parseTree.jjtGetNumChildren(); ++i) {
                  // Children are built with the cloned context, so the triples inside the SERVICE
                  // use the rewritten graph sources.
                  buildSPARQLTree(child, cnt, parseTree.jjtGetChild(i), srvCon, ggpOrBgp, optg, activeGraph, gMask, query);
                }
                return child;
              } catch (CloneNotSupportedException ex) {
                ex.printStackTrace();
              }
              return child;
            } else {
              throw new RDFException(String.format(OVERLOADED_SERVICE_DISABLED_ERROR, overloadedModelName));
            }
          }
          
          //NOT overloaded
          if (activeGraph != null) {
            // A SERVICE to any other endpoint is rejected inside GRAPH; overloaded ones have
            // already returned above.
            throw new RDFException("Syntax Tree Error: SERVICE should not be called inside of GRAPH clause");
          }

          try {
            ((ASTServiceGraphPattern)parseTree).validateGraphPattern();
            // The pattern is validated first. The node then stores the endpoint, pattern, SILENT
            // flag and comment, and any ParseException becomes an RDFException.
            child = new ServiceSPARQLTreeNode(0, con, cnt[0], 
                      endPoint, ((ASTServiceGraphPattern)parseTree).getGraphPattern(), 
                      ((ASTServiceGraphPattern)parseTree).getSilent(), 
                      ((ASTServiceGraphPattern)parseTree).getComment());
          } catch (ParseException ex) {
            throw new RDFException(ex.getMessage());
          }
          
          if (curr != null) {
            child.setParent(curr);
            curr.addChild(child);
          }

          cnt[0]++;
          //child is ServiceSPARQLTreeNode
          for (int i = 1; i < parseTree.jjtGetNumChildren(); ++i) {
            buildSPARQLTree(child, cnt, parseTree.jjtGetChild(i), con, ggpOrBgp, optg, activeGraph, gMask, query);
          }

          return child;
        }
        case 59: {
            // every child is added to the current node
            for (int i = 0; i < parseTree.jjtGetNumChildren(); ++i) {
                buildSPARQLTree(curr, cnt, parseTree.jjtGetChild(i), con, ggpOrBgp, optg, 
                                activeGraph, gMask, query);
            }

            return curr;
        }
        default:{
            // Any other node id must be a single-child wrapper: it is skipped by building its
            // child with the same arguments. A node with zero or several children raises an error.
            if(parseTree.jjtGetNumChildren() == 1){
                return buildSPARQLTree(curr,cnt,parseTree.jjtGetChild(0), con, 
                                       ggpOrBgp, optg, activeGraph, gMask, query);
            }
            else{
                throw new RDFException("Syntax Tree Error: unexpected number of children under "+parseTree.toString());
            }
        }
        }
    }

    
    /**
     * Reads a VALUES block laid out flat. Leading atoms with id 73 and type 0 supply the names,
     * upper-cased, and the remaining children are the cells in row order. The number of names is
     * the index of the first child that is not such an atom, and the total child count must be a
     * multiple of it. Rows are written into values[0].
     */
    private static void extractValues(SimpleNode valuesNode, List<String> nameList, Node[][][] values) 
            throws RDFException {
      
      Node n;
      boolean binds = false;
      int numVars = 0;
      
      // leading variable atoms are the names; the first other child starts the data
      for (int i = 0; i < valuesNode.jjtGetNumChildren() && !binds; ++i) {
        n = valuesNode.jjtGetChild(i);
        if (((SimpleNode)n).id == 73 &&
            ((ASTTripleAtom)n).type == 0) {
          nameList.add(((ASTTripleAtom)n).name.toUpperCase());        
        } else {  
          numVars = i;
          binds = true;
        }
      }             
      
      // numVars stays 0 when the first child is not a name atom or when every child is one, as
      // with a header and no rows. Both cases, like a cell count that does not fill whole rows,
      // are rejected.
      if (numVars == 0 || valuesNode.jjtGetNumChildren()%numVars != 0) {
        throw new RDFException("Incorrect number of BINDINGS specified");
      }
      
      // The header takes one row's worth of children, hence the minus one. Example: VALUES (?a ?b)
      // { (1 2) (3 4) } has 6 children and numVars 2, giving 6/2-1 = 2 rows.
      values[0] = new Node[valuesNode.jjtGetNumChildren()/numVars-1][];
      int rIdx = 0;
      
      Node[] row = new Node[numVars];
      
      for (int i = numVars; i < valuesNode.jjtGetNumChildren(); ++i) {
        n = valuesNode.jjtGetChild(i);
        
        // Data starts at index numVars, a multiple of numVars, so i%numVars is the column. In the
        // example, child 2 goes to column 0 and child 3 to column 1; then (3+1)%2 == 0 stores the
        // first row and starts a new array.
        row[i%numVars] = n;
        if ((i+1)%numVars == 0) {
         values[0][rIdx] = row;
         row = new Node[numVars];
         rIdx++;
        }        
      }   
    }
    
    /**
     * Converts a property path AST into a PPNode tree and returns the node made for parseTree,
     * linking it under currNode when one is given. direction is 0 or 1: inverse elements flip it,
     * and composite nodes pass 0 to their children, so a direction stays on the node it is set on.
     * Modifier ids 69 and 70 add no node; they write details into the PPModNode passed as
     * currNode.
     */
    protected static PPNode extractPPTree(PPNode currNode, Node parseTree,
        int direction) throws RDFException {
      switch (((SimpleNode)parseTree).id) {
      case 65: {
          PPNode curr = new PPAltNode();
          curr.setDirection(direction);
          if (currNode != null) {
            currNode.addChild(curr);
            curr.setParent(currNode);
          }
          // Each alternative becomes a child; the return values are not needed because each child
          // links itself to curr.
          for (int i = 0; i < parseTree.jjtGetNumChildren(); ++i) {            
            extractPPTree(curr, parseTree.jjtGetChild(i), 0);
          }
          return curr;
      }
      case 66: {
          PPNode curr = new PPSeqNode();
          curr.setDirection(direction);
          if (currNode != null) {
            currNode.addChild(curr);
            curr.setParent(currNode);
          }
          for (int i = 0; i < parseTree.jjtGetNumChildren(); ++i) {            
            extractPPTree(curr, parseTree.jjtGetChild(i), 0);
          }
          return curr;
      }
      case 67: {
        // path element with a modifier: (member|^member)(*|+|?|{...})
        if (parseTree.jjtGetNumChildren() != 2) {
          throw new RDFException(
              "Syntax Tree Error: unexpected number of children under Path Elt");
        }
        PPNode curr = new PPModNode();
        curr.setDirection(direction);
        if (currNode != null) {
          currNode.addChild(curr);
          curr.setParent(currNode);
        }
        // Child 0 is the path element, built as a child of the modifier node. Child 1 is the
        // modifier, which cases 69 and 70 store on the same node instead of adding a child.
        extractPPTree(curr, parseTree.jjtGetChild(0), 0);
        extractPPTree(curr, parseTree.jjtGetChild(1), 0);
        
        return curr;
      }
      case 68:
      case 72: {
        if (parseTree.jjtGetNumChildren() != 1) {
          throw new RDFException(
              "Syntax Tree Error: unexpected number children under Inverse Path Elt");
        }

        // flip the direction
        return extractPPTree(currNode, parseTree.jjtGetChild(0), (direction + 1) % 2);
      }
      // Inverse forms create no node; the child is built with the direction toggled, so ^^p ends
      // with direction 0 again. Example: ^(a/b) gives a sequence node with direction 1 whose
      // children a and b have direction 0.
      case 69: {
        PPModNode currNode1 = (PPModNode) currNode;

        ASTSimplePathMod newMod = (ASTSimplePathMod) parseTree;
        int modType = -1;

        // ? maps to 0, * to 1 and + to 2; for these no counts apply, so both are passed as -1 and
        // the exact flag is false.
        if (newMod.name.equals("?")) {
          modType = 0;
        } else if (newMod.name.equals("*")) {
          modType = 1;
        } else if (newMod.name.equals("+")) {
          modType = 2;
        } else {
          throw new RDFException("Syntax Tree Error: unexpected property path modifier: "+newMod.name);          
        }

        currNode1.setModDetails(modType, false, -1,-1);
        return currNode1;
      }
      case 70: {
        PPModNode currNode1 = (PPModNode) currNode;

        ASTComplexPathMod newMod = (ASTComplexPathMod) parseTree;
        
        // Type 3 carries the exact flag and the minimum and maximum counts parsed from the brace
        // form.
        currNode1.setModDetails(3, newMod.exact, 
            newMod.minOcc, newMod.maxOcc);
        return currNode1;
      }
      case 73: {
        // A plain IRI step is a leaf that keeps its atom and direction.
        PPNode aNode = new PPIRINode((ASTTripleAtom)parseTree);
        aNode.setDirection(direction);
        if (currNode != null) {
          currNode.addChild(aNode);
          aNode.setParent(currNode);
        }
        return aNode;        
      }
      case 71: {
        // Each member of the negated set becomes a child with direction 0.
        PPNode curr = new PPNegatedNode();
        curr.setDirection(direction);
        if (currNode != null) {
          currNode.addChild(curr);
          curr.setParent(currNode);
        }
        for (int i = 0; i < parseTree.jjtGetNumChildren(); ++i) {            
          extractPPTree(curr, parseTree.jjtGetChild(i), 0);
        }
        return curr;
      }
      default:
        throw new RDFException(
            "Syntax Tree Error: unexpected node type encountered while processing property path");
      }
    }
    
    /**
     * Flattens a filter subtree into a list. Nodes with id 56 or 79 are containers whose children
     * are expanded; every other node becomes one Filter built with the context and active graph.
     * Children are pushed last to first, so the list keeps source order. Example: a 56 node with
     * children A and a 79 node holding B and C yields A, B, C.
     */
    protected static List<Filter> extractFilters(SimpleNode topNode,
                                               SQLGenContext con, ASTTripleAtom activeGraph)
    {
      List<Filter> filtersList = new ArrayList<Filter>();
      Stack<SimpleNode> bfs = new Stack<SimpleNode>();
      bfs.push(topNode);
      while (!bfs.empty()) {
        SimpleNode ch = bfs.pop();
        switch (ch.id) {
          case 79:
          case 56: {
            for (int i = ch.jjtGetNumChildren() - 1; i >= 0; --i) {
              bfs.push((SimpleNode) ch.jjtGetChild(i));
            }
            break;
          }
          default: {
            Filter filter = new Filter(ch, con, activeGraph);
            filtersList.add(filter);
          }
        }
      }

      return filtersList;
    }

    /**
     * Applies each optimizer in list order to the tree returned by cloneSubTree, not to parseTree
     * itself, feeding each one the previous result and returning the last. An empty list returns
     * the clone; a ParseException stops the chain.
     */
    protected static Node optimizeAST(Node parseTree, List<SparqlQueryOptimizer> optList, SQLGenContext con)
        throws RDFException, ParseException
    {

      Node newTree = parseTree.cloneSubTree();
      Iterator<SparqlQueryOptimizer> itrtr = optList.iterator();
      while (itrtr.hasNext()) {
        newTree = itrtr.next().optimizeQuery(newTree);
      }
      return newTree;
    }

    /**
     * Maps each built-in name (upper-cased) and each extension function IRI to the name of its
     * result type; validateFilterExpressions hands this map to each Filter. A new map replaces
     * con.funcTypeMap on every call. Several entries depend on clobExpSupport and clobAggSupport,
     * so CLOB_EXP_SUPPORT=T and CLOB_AGG_SUPPORT=T must be parsed by setQueryOptions before this
     * runs.
     */
    protected static void populateFuncTypeMap(SQLGenContext con)
    {
        Map<String, String> map = new HashMap<String, String>();
        // SPARQL built-in calls:
          if (con.useOldOptimizationForSTR && !con.clobExpSupport) { 
              //str will return LITERAL
              map.put("STR","LITERAL"); 
          } else {
              // STR yields LITERAL only when the old STR optimization is kept and CLOB expressions
              // are off; CLOB_STR=T clears useOldOptimizationForSTR and so selects SDO_RDF_TERM.
              map.put("STR","SDO_RDF_TERM"); 
          }
          
          // HashMap keys are matched case-sensitively, so built-in names are stored in upper case
          // while IRIs keep their exact spelling.
          map.put("LANG","LITERAL");
          map.put("LANGMATCHES","BOOLEAN");
          map.put("DATATYPE","URI");
          map.put("BOUND","BOOLEAN");
          map.put("SAMETERM","BOOLEAN");
          map.put("ISURI","BOOLEAN");
          map.put("ISIRI","BOOLEAN");
          map.put("ISBLANK","BOOLEAN");
          map.put("ISLITERAL","BOOLEAN");
          map.put("ISNUMERIC","BOOLEAN");
          map.put("REGEX","BOOLEAN");
          map.put("IN","BOOLEAN");
          map.put("NOT IN","BOOLEAN");
          // The following is the graph pattern built-in
          map.put("EXISTS","BOOLEAN");
          map.put("NOT EXISTS","BOOLEAN");

          //A special internal function
          map.put("http://xmlns.oracle.com/rdf/hasVID", "BOOLEAN");

          // IF, COALESCE and REPLACE return SDO_RDF_TERM with CLOB expression support and
          // VC_RDF_TERM without it; the same switch applies to the string-building functions
          // further down.
          if(con.clobExpSupport)          
            map.put("IF","SDO_RDF_TERM");
          else 
            map.put("IF","VC_RDF_TERM");
          
          if(con.clobExpSupport)
            map.put("COALESCE","SDO_RDF_TERM");
          else 
            map.put("COALESCE","VC_RDF_TERM");
          
          if(con.clobExpSupport)
            map.put("REPLACE","SDO_RDF_TERM");
          else 
            map.put("REPLACE","VC_RDF_TERM");

          // Aggregate Functions
          map.put("COUNT","INTEGER");
          // COUNT is INTEGER and SUM and AVG are NUMERIC whatever the CLOB settings; only the
          // aggregates below switch with clobAggSupport.
          map.put("SUM","NUMERIC");
          map.put("AVG","NUMERIC");
                                         
          if(con.clobAggSupport)
            map.put("GROUP_CONCAT","SDO_RDF_TERM");
          else
            map.put("GROUP_CONCAT","VC_RDF_TERM");
                                         
          if(con.clobAggSupport)
            map.put("MIN","SDO_RDF_TERM");
          else
            map.put("MIN","VC_RDF_TERM");
                                         
          if(con.clobAggSupport)          
            map.put("MAX","SDO_RDF_TERM");
          else
            map.put("MAX","VC_RDF_TERM");
          
          if(con.clobAggSupport)            
            map.put("SAMPLE","SDO_RDF_TERM");
          else
            map.put("SAMPLE","VC_RDF_TERM");
                     
          // Casting Functions:
          map.put("http://www.w3.org/2001/XMLSchema#boolean","BOOLEAN");
          map.put("http://www.w3.org/2001/XMLSchema#decimal","NUMERIC");
          map.put("http://www.w3.org/2001/XMLSchema#double","DOUBLE");
          map.put("http://www.w3.org/2001/XMLSchema#float", "FLOAT");
          map.put("http://www.w3.org/2001/XMLSchema#integer","INTEGER");
          map.put("http://www.w3.org/2001/XMLSchema#int","INTEGER");
          // A cast to xsd:string yields SDO_RDF_TERM, while the other casts yield scalar type
          // names.
          map.put("http://www.w3.org/2001/XMLSchema#string","SDO_RDF_TERM");
          map.put("http://www.w3.org/2001/XMLSchema#dateTime","DATETIME");

          // SPARQL Functions:
          // String Functions:
          map.put("CONTAINS","BOOLEAN");
          map.put("STRLEN","INTEGER");
          map.put("STRSTARTS","BOOLEAN");
          map.put("STRENDS","BOOLEAN");
          map.put("ENCODE_FOR_URI","VC_RDF_TERM");
         
          // Numeric Functions:
          map.put("ABS","NUMERIC");
          map.put("ROUND","NUMERIC");
          map.put("CEIL","NUMERIC");
          map.put("FLOOR","NUMERIC");
          map.put("RAND","NUMERIC");

          // Calendar Functions:
          map.put("NOW","DATETIME");
          map.put("YEAR","INTEGER");
          map.put("MONTH","INTEGER");
          map.put("DAY","INTEGER");
          map.put("HOURS","INTEGER");
          map.put("MINUTES","INTEGER");
          map.put("SECONDS","NUMERIC");

          // Encryption Functions:
          map.put("MD5","LITERAL");
          map.put("SHA1","LITERAL");
          map.put("SHA256","LITERAL");
          map.put("SHA384","LITERAL");
          map.put("SHA512","LITERAL");

          map.put("UUID","URI");
          map.put("STRUUID","LITERAL");
        
          // The same clobExpSupport switch covers case conversion, substring and concatenation
          // functions, IRI and blank node constructors, and the time zone functions.
          if(con.clobExpSupport){
              map.put("UCASE","SDO_RDF_TERM");
              map.put("LCASE","SDO_RDF_TERM");
              map.put("SUBSTR","SDO_RDF_TERM");
              map.put("CONCAT","SDO_RDF_TERM");
              map.put("STRBEFORE","SDO_RDF_TERM");
              map.put("STRAFTER","SDO_RDF_TERM");
              map.put("URI","SDO_RDF_TERM");
              map.put("IRI","SDO_RDF_TERM");
              map.put("BNODE","SDO_RDF_TERM");
              map.put("STRLANG","SDO_RDF_TERM");
              map.put("STRDT","SDO_RDF_TERM");
              map.put("TIMEZONE","SDO_RDF_TERM");
              map.put("TZ","SDO_RDF_TERM");
          } else {
              map.put("UCASE","VC_RDF_TERM");
              map.put("LCASE","VC_RDF_TERM");
              map.put("SUBSTR","VC_RDF_TERM");
              map.put("CONCAT","VC_RDF_TERM");
              map.put("STRBEFORE","VC_RDF_TERM");
              map.put("STRAFTER","VC_RDF_TERM");
              map.put("URI","VC_RDF_TERM");
              map.put("IRI","VC_RDF_TERM");
              map.put("BNODE","VC_RDF_TERM");
              map.put("STRLANG","VC_RDF_TERM");
              map.put("STRDT","VC_RDF_TERM");
              map.put("TIMEZONE","VC_RDF_TERM");
              map.put("TZ","VC_RDF_TERM");
          }

          // Extension PG built-in calls:
          map.put("http://xmlns.oracle.com/pg/isVertex", "BOOLEAN");
          map.put("http://xmlns.oracle.com/pg/isEdge", "BOOLEAN");
          map.put("http://xmlns.oracle.com/pg/isVertexProperty", "BOOLEAN");
          map.put("http://xmlns.oracle.com/pg/isEdgeProperty", "BOOLEAN");
          map.put("http://xmlns.oracle.com/pg/isProperty", "BOOLEAN");
          map.put("http://xmlns.oracle.com/pg/isValue", "BOOLEAN");
          map.put("http://xmlns.oracle.com/pg/isVertexLabelProperty", "BOOLEAN");
          map.put("http://xmlns.oracle.com/pg/isVertexIdProperty", "BOOLEAN");
          map.put("http://xmlns.oracle.com/pg/isEdgeLabelProperty", "BOOLEAN");
          map.put("http://xmlns.oracle.com/pg/isEdgeIdProperty", "BOOLEAN");

          // Extension Oracle built-in calls:
          map.put("http://xmlns.oracle.com/rdf/sameCanonTerm", "BOOLEAN");
          map.put("http://xmlns.oracle.com/rdf/textContains", "BOOLEAN");
          map.put("http://xmlns.oracle.com/rdf/textScore", "NUMERIC");
          map.put("http://xmlns.oracle.com/rdf/like", "BOOLEAN");

          // OGC built-in calls:
          map.put("http://www.opengis.net/def/function/geosparql/sfEquals", "BOOLEAN");
          map.put("http://www.opengis.net/def/function/geosparql/sfDisjoint", "BOOLEAN");
          map.put("http://www.opengis.net/def/function/geosparql/sfIntersects", "BOOLEAN");
          map.put("http://www.opengis.net/def/function/geosparql/sfTouches", "BOOLEAN");
          map.put("http://www.opengis.net/def/function/geosparql/sfCrosses", "BOOLEAN");
          map.put("http://www.opengis.net/def/function/geosparql/sfWithin", "BOOLEAN");
          map.put("http://www.opengis.net/def/function/geosparql/sfContains", "BOOLEAN");
          map.put("http://www.opengis.net/def/function/geosparql/sfOverlaps", "BOOLEAN");
          map.put("http://www.opengis.net/def/function/geosparql/relate", "BOOLEAN");
          map.put("http://www.opengis.net/def/function/geosparql/distance", "NUMERIC");
          // GeoSPARQL functions that build geometries map to SDO_GEOM, measurements to NUMERIC and
          // topological tests to BOOLEAN.
          map.put("http://www.opengis.net/def/function/geosparql/buffer", "SDO_GEOM");
          map.put("http://www.opengis.net/def/function/geosparql/envelope", "SDO_GEOM");
          map.put("http://www.opengis.net/def/function/geosparql/convexHull", "SDO_GEOM");
          map.put("http://www.opengis.net/def/function/geosparql/difference", "SDO_GEOM");
          map.put("http://www.opengis.net/def/function/geosparql/symDifference", "SDO_GEOM");
          map.put("http://www.opengis.net/def/function/geosparql/union", "SDO_GEOM");
          map.put("http://www.opengis.net/def/function/geosparql/intersection", "SDO_GEOM");

          map.put("http://www.opengis.net/def/function/geosparql/getSRID", "URI");
          map.put("http://www.opengis.net/def/function/geosparql/boundary", "SDO_GEOM");
          map.put("http://www.opengis.net/def/function/geosparql/area", "NUMERIC");
          map.put("http://www.opengis.net/def/function/geosparql/metricArea", "NUMERIC");
          map.put("http://www.opengis.net/def/function/geosparql/boundingCircle", "SDO_GEOM");
          map.put("http://www.opengis.net/def/function/geosparql/concaveHull", "SDO_GEOM");
          map.put("http://www.opengis.net/def/function/geosparql/geometryN", "SDO_GEOM");
          map.put("http://www.opengis.net/def/function/geosparql/length", "NUMERIC");
          map.put("http://www.opengis.net/def/function/geosparql/metricLength", "NUMERIC");
          map.put("http://www.opengis.net/def/function/geosparql/perimeter", "NUMERIC");
          map.put("http://www.opengis.net/def/function/geosparql/metricPerimeter", "NUMERIC");
          map.put("http://www.opengis.net/def/function/geosparql/maxX", "NUMERIC");
          map.put("http://www.opengis.net/def/function/geosparql/maxY", "NUMERIC");
          map.put("http://www.opengis.net/def/function/geosparql/maxZ", "NUMERIC");
          map.put("http://www.opengis.net/def/function/geosparql/minX", "NUMERIC");
          map.put("http://www.opengis.net/def/function/geosparql/minY", "NUMERIC");
          map.put("http://www.opengis.net/def/function/geosparql/minZ", "NUMERIC");
          map.put("http://www.opengis.net/def/function/geosparql/metricDistance", "NUMERIC");
          map.put("http://www.opengis.net/def/function/geosparql/metricBuffer", "SDO_GEOM");
          map.put("http://www.opengis.net/def/function/geosparql/numGeometries", "NUMERIC");
          map.put("http://www.opengis.net/def/function/geosparql/transform", "SDO_GEOM");
          map.put("http://www.opengis.net/def/function/geosparql/coordinateDimension", "NUMERIC");
          map.put("http://www.opengis.net/def/function/geosparql/dimension", "NUMERIC");
          map.put("http://www.opengis.net/def/function/geosparql/geometryType", "URI");
          map.put("http://www.opengis.net/def/function/geosparql/is3D", "BOOLEAN");
          map.put("http://www.opengis.net/def/function/geosparql/isEmpty", "BOOLEAN");
          map.put("http://www.opengis.net/def/function/geosparql/isMeasured", "BOOLEAN");
          map.put("http://www.opengis.net/def/function/geosparql/isSimple", "BOOLEAN");
          map.put("http://www.opengis.net/def/function/geosparql/spatialDimension", "NUMERIC");
          map.put("http://www.opengis.net/def/function/geosparql/aggBoundingBox", "SDO_GEOM");
          map.put("http://www.opengis.net/def/function/geosparql/aggBoundingCircle", "SDO_GEOM");
          map.put("http://www.opengis.net/def/function/geosparql/aggCentroid", "SDO_GEOM");
          map.put("http://www.opengis.net/def/function/geosparql/aggConcaveHull", "SDO_GEOM");
          map.put("http://www.opengis.net/def/function/geosparql/aggConvexHull", "SDO_GEOM");
          map.put("http://www.opengis.net/def/function/geosparql/aggUnion", "SDO_GEOM");
          
          // The serialization functions map to the type names of their output formats.
          map.put("http://www.opengis.net/def/function/geosparql/asWKT", "WKT");
          map.put("http://www.opengis.net/def/function/geosparql/asGML", "GML");
          map.put("http://www.opengis.net/def/function/geosparql/asGeoJSON", "GEOJSON");
          map.put("http://www.opengis.net/def/function/geosparql/asKML", "KML");

          //spatial object properties           
          map.put("http://xmlns.oracle.com/rdf/geo/withinDistance", "BOOLEAN");
          map.put("http://xmlns.oracle.com/rdf/geo/idxWithinDistance", "BOOLEAN");
          map.put("http://xmlns.oracle.com/rdf/geo/funcWithinDistance", "BOOLEAN");
          map.put("http://xmlns.oracle.com/rdf/geo/relate", "BOOLEAN");
          map.put("http://xmlns.oracle.com/rdf/geo/idxRelate", "BOOLEAN");
          // funcRelate is typed LITERAL, while the other relate variants are BOOLEAN.
          map.put("http://xmlns.oracle.com/rdf/geo/funcRelate", "LITERAL");
          map.put("http://xmlns.oracle.com/rdf/geo/nearestNeighbor", "BOOLEAN");          
          map.put("http://xmlns.oracle.com/rdf/geo/area", "NUMERIC");          
          map.put("http://xmlns.oracle.com/rdf/geo/centroid", "SDO_GEOM");
          map.put("http://xmlns.oracle.com/rdf/geo/length", "NUMERIC");          
          map.put("http://xmlns.oracle.com/rdf/geo/maxMbrOrdinate", "NUMERIC");          
          map.put("http://xmlns.oracle.com/rdf/geo/minMbrOrdinate", "NUMERIC");          
          map.put("http://xmlns.oracle.com/rdf/geo/distance", "NUMERIC");          
          map.put("http://xmlns.oracle.com/rdf/geo/buffer", "SDO_GEOM");
          map.put("http://xmlns.oracle.com/rdf/geo/convexHull", "SDO_GEOM");
          map.put("http://xmlns.oracle.com/rdf/geo/intersection", "SDO_GEOM");
          map.put("http://xmlns.oracle.com/rdf/geo/union", "SDO_GEOM");
          map.put("http://xmlns.oracle.com/rdf/geo/difference", "SDO_GEOM");
          map.put("http://xmlns.oracle.com/rdf/geo/xor", "SDO_GEOM");
          map.put("http://xmlns.oracle.com/rdf/geo/mbr", "SDO_GEOM");
          map.put("http://xmlns.oracle.com/rdf/geo/sdoJoin", "BOOLEAN");
          map.put("http://xmlns.oracle.com/rdf/geo/sdoDistJoin", "BOOLEAN");
          map.put("http://xmlns.oracle.com/rdf/geo/getSRID", "URI");          
          map.put("http://xmlns.oracle.com/rdf/geo/aggrCentroid", "SDO_GEOM");
          map.put("http://xmlns.oracle.com/rdf/geo/aggrConcatLines", "SDO_GEOM");
          map.put("http://xmlns.oracle.com/rdf/geo/aggrConvexhull", "SDO_GEOM");
          map.put("http://xmlns.oracle.com/rdf/geo/aggrMBR", "SDO_GEOM");
          map.put("http://xmlns.oracle.com/rdf/geo/aggrUnion", "SDO_GEOM");
  
        con.funcTypeMap = map;
    }
    
    /**
     * Maps function names and IRIs to the handler that generates SQL for them, with one shared
     * handler instance per function family. Names that have a type in funcTypeMap but no entry
     * here, such as LANG, REGEX or COUNT, get no handler from this map. The string, encryption,
     * term-construction and spatial handlers receive the context when constructed, and the spatial
     * handler is also given strictOGC at that moment, so STRICT_OGC=T must be parsed first.
     */
    protected static void populateFuncHandMap(SQLGenContext con)
    {
      Map<String, FilterFuncHandler> map = new HashMap<String, FilterFuncHandler>();
      StringFilterHandler sfHan = new StringFilterHandler(con);
      NumericFilterHandler nfHan = new NumericFilterHandler();
      CalendarFilterHandler cfHan = new CalendarFilterHandler();
      EncryptFilterHandler efHan = new EncryptFilterHandler(con);
      // The term-construction handler also serves UUID and STRUUID, which funcTypeMap types as URI
      // and LITERAL.
      TermConstructFilterHandler tfHan = new TermConstructFilterHandler(con);
      
      //map string built-ins
      map.put("CONTAINS", sfHan);
      map.put("STRLEN", sfHan);
      map.put("UCASE", sfHan);
      map.put("LCASE", sfHan);
      map.put("STRSTARTS", sfHan);
      map.put("STRENDS", sfHan);
      map.put("SUBSTR", sfHan);
      map.put("CONCAT", sfHan);
      map.put("ENCODE_FOR_URI", sfHan);
      map.put("STRBEFORE", sfHan);
      map.put("STRAFTER", sfHan);

      //map numeric funcs
      map.put("ABS", nfHan);
      map.put("ROUND", nfHan);
      map.put("CEIL", nfHan);
      map.put("FLOOR", nfHan);
      map.put("RAND", nfHan);

      //map calendar funcs
      map.put("NOW", cfHan);
      map.put("YEAR", cfHan);
      map.put("MONTH", cfHan);
      map.put("DAY", cfHan);
      map.put("HOURS", cfHan);
      map.put("MINUTES", cfHan);
      map.put("SECONDS", cfHan);

      //map encryption funcs
      map.put("MD5", efHan);
      map.put("SHA1", efHan);
      map.put("SHA256", efHan);
      map.put("SHA384", efHan);
      map.put("SHA512", efHan);
      
      //map term construction and checks
      map.put("IRI", tfHan);
      map.put("URI", tfHan);
      map.put("BNODE", tfHan);
      map.put("STRLANG", tfHan);
      map.put("STRDT", tfHan);
      map.put("TIMEZONE", tfHan);
      map.put("TZ", tfHan);
      map.put("UUID", tfHan);
      map.put("STRUUID", tfHan);
      
      //map PG filter operators
      PGFilterHandler pfHan = new PGFilterHandler();
      map.put("http://xmlns.oracle.com/pg/isVertex",pfHan);
      map.put("http://xmlns.oracle.com/pg/isEdge",pfHan);
      map.put("http://xmlns.oracle.com/pg/isVertexProperty",pfHan);
      map.put("http://xmlns.oracle.com/pg/isEdgeProperty",pfHan);
      map.put("http://xmlns.oracle.com/pg/isProperty",pfHan);
      map.put("http://xmlns.oracle.com/pg/isValue",pfHan);
      map.put("http://xmlns.oracle.com/pg/isVertexLabelProperty",pfHan);
      map.put("http://xmlns.oracle.com/pg/isVertexIdProperty",pfHan);
      map.put("http://xmlns.oracle.com/pg/isEdgeLabelProperty",pfHan);
      map.put("http://xmlns.oracle.com/pg/isEdgeIdProperty",pfHan);      
      
      //map cast operators
      XSDConstructFilterHandler xfHan = new XSDConstructFilterHandler();
      map.put("http://www.w3.org/2001/XMLSchema#boolean", xfHan);
      map.put("http://www.w3.org/2001/XMLSchema#decimal", xfHan);
      map.put("http://www.w3.org/2001/XMLSchema#double", xfHan);
      map.put("http://www.w3.org/2001/XMLSchema#float", xfHan);
      map.put("http://www.w3.org/2001/XMLSchema#integer", xfHan);
      map.put("http://www.w3.org/2001/XMLSchema#string", xfHan);
      map.put("http://www.w3.org/2001/XMLSchema#dateTime", xfHan);
      map.put("http://www.w3.org/2001/XMLSchema#int", xfHan);
      
      //map Oracle built-in calls
      TextFilterHandler tfilf = new TextFilterHandler();
      map.put("http://xmlns.oracle.com/rdf/textContains", tfilf);
      map.put("http://xmlns.oracle.com/rdf/textScore", tfilf);
      map.put("http://xmlns.oracle.com/rdf/like", tfilf);

      //OGC FUNCTIONS
      SpatialFilterHandler sfilf =
          new SpatialFilterHandler(con, con.strictOGC);
      // The OGC functions and the spatial extension functions all share this one handler instance.
      map.put("http://www.opengis.net/def/function/geosparql/relate", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/distance", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/buffer", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/envelope", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/convexHull", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/difference", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/symDifference", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/union", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/intersection", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/getSRID", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/boundary", sfilf);
      
      //oracle extensions - spatial
      map.put("http://xmlns.oracle.com/rdf/geo/withinDistance", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/idxWithinDistance", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/funcWithinDistance", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/relate", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/idxRelate", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/funcRelate", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/nearestNeighbor", sfilf);          
      map.put("http://xmlns.oracle.com/rdf/geo/area", sfilf);          
      map.put("http://xmlns.oracle.com/rdf/geo/centroid", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/length", sfilf);          
      map.put("http://xmlns.oracle.com/rdf/geo/maxMbrOrdinate", sfilf);          
      map.put("http://xmlns.oracle.com/rdf/geo/minMbrOrdinate", sfilf);          
      map.put("http://xmlns.oracle.com/rdf/geo/distance", sfilf);          
      map.put("http://xmlns.oracle.com/rdf/geo/buffer", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/convexHull", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/intersection", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/union", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/difference", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/xor", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/mbr", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/sdoJoin", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/sdoDistJoin", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/getSRID", sfilf);          

      //same handlers for OGC 1.2 functions
      map.put("http://www.opengis.net/def/function/geosparql/sfEquals", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/sfDisjoint", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/sfIntersects", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/sfTouches", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/sfCrosses", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/sfWithin", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/sfContains", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/sfOverlaps", sfilf);

      map.put("http://xmlns.oracle.com/rdf/geo/aggrCentroid", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/aggrConcatLines", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/aggrConvexhull", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/aggrMBR", sfilf);
      map.put("http://xmlns.oracle.com/rdf/geo/aggrUnion", sfilf);
    
      map.put("http://www.opengis.net/def/function/geosparql/area", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/metricArea", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/boundingCircle", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/concaveHull", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/geometryN", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/geometryN", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/length", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/metricLength", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/perimeter", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/metricPerimeter", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/maxX", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/maxY", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/maxZ", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/minX", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/minY", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/minZ", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/metricBuffer", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/metricDistance", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/numGeometries", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/transform", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/coordinateDimension", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/dimension", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/geometryType", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/is3D", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/isEmpty", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/isMeasured", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/isSimple", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/spatialDimension", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/aggBoundingBox", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/aggBoundingCircle", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/aggCentroid", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/aggConcaveHull", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/aggConvexHull", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/aggUnion", sfilf);    
      map.put("http://www.opengis.net/def/function/geosparql/asWKT", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/asGML", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/asGeoJSON", sfilf);
      map.put("http://www.opengis.net/def/function/geosparql/asKML", sfilf);
      
      // Replaces any earlier handler map on the context.
      con.funcHandMap = map;
    }

    /**
     * Main entry that turns the parse tree into SQL text. Metadata lookups come first because
     * their flags feed tree building, and the two function maps come before the tree because
     * filter validation reads funcTypeMap. SPM info and the default BGP hint are set before
     * buildSPARQLTree, since nodes read the hint when they are created. The tree is then built,
     * prepared and scanned for SPM components, and its root renders the SQL; spmComp may be null.
     */
    protected static String translateSPARQL(SQLGenContext con,
                                          Node parseTree,
                                          ASTTopLevelQueryNode tlsn,
                                          int[] pIDs, String query, SPMComponents spmComp)
      throws TypeException, FilterException, ParseException, RDFException, SQLException
    {

      // Property path function info is fetched only when metadata is not yet cached and the query
      // has an unbound property path.
      setSdoRdfPPFuncInfo(con, parseTree);
      // Sets or clears contextFlags bit 8, which prepareSTreeForTrans checks before adding the BGP
      // merge optimizer.
      setImvcAndMatViewInfo(con);
      // determine the spatial info of the network
      setNetworkSpatialInfo(con, parseTree);
      populateFuncTypeMap(con);
      populateFuncHandMap(con);
      // The pIDs array is stored on the context without being read here.
      con.pIDs = pIDs;

      // Without a top-level node, the graph lists already on the context are kept.
      if (tlsn != null) {
        con.defaultGraphList = tlsn.getsourceDesc().getDefaultGraphs();
        con.namedGraphsList = tlsn.getsourceDesc().getNamedGraphs();
      }

      // Fills the SVP, MVP and PCN fields of the context before any tree node is created.
      setSpmInfo(con);

      // Every new BGP node takes hint0 contents from con.defaultBGPHint, so the hint has to exist
      // before the tree is built.
      buildDefaultBGPHint(con);

      // The tree builder and the preparation each get fresh empty sets, so nothing carries over
      // between calls.
      SPARQLTreeNode topSPARQLTree = buildSPARQLTree(parseTree, con, null, new HashSet<String>(), new HashSet<String>(), query);
      prepareSTreeForTrans(topSPARQLTree, con, new HashSet<String>());
      
      if (spmComp != null) {
        // Components are collected after prepareSTreeForTrans, so they reflect the final annotated
        // tree.
        spmComp.addAllSPMComponents(topSPARQLTree.collectSPMComponents());
      }
      
      String res =  topSPARQLTree.toSQL();
      
      if (con.dmpSQL) {
        QueryUtils.log("%%%%%%%%%%% Bottom-up SQL: Size [" + res.length() + "] %%%%%%%%%%%%%%%%%%%");
        QueryUtils.log(res);
        QueryUtils.log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
      }
      
      return res;
    }

    /**
     * Processes the query options in form of a number( bit set)
     * @param con
     * @param queryOptions
     */
    protected static void setQueryOptions(SQLGenContext con, int queryOptions) 
      throws RDFException {

      // The migration check runs only when model metadata is not yet cached, and getIsMigrated
      // keeps its answer in a static field. A SQLException is printed and turned into an
      // RDFException.
      if (!con.isModelMetadataInited()) {
        try {
          if(!getIsMigrated(con.conn)) {
            throw new RDFException("RDF_VALUE$ Table needs data migration with SEM_APIS.MIGRATE_DATA_TO_CURRENT");
          }
        } catch (SQLException ex) {
          ex.printStackTrace();
          throw new RDFException("Error checking data migration. Verify MDSYS.RDF_PARAMETER table");
        }
      }

      // Option bits: 0x20 sets allUnnamedTrips, 0x40 entUnnamedTrips, 0x100 nonEmptyNamed and 4
      // notTableRewrite. Example: 0x124 sets all four.
      con.allUnnamedTrips = (queryOptions & 0x20)>0;
      con.entUnnamedTrips = (queryOptions & 0x40)>0;
      con.nonEmptyNamed = (queryOptions & 0x100)>0;
      // These five bits are kept in locals and applied only inside the hint block below, which
      // runs only when con.queryOptions is non-null; there each one is ORed with its matching
      // hint.
      boolean constructUniqueFlag = (queryOptions & 0x800)>0;
      boolean constructStrictFlag = (queryOptions & 0x400)>0;
      boolean constructNoConstProjFlag = (queryOptions & 0x1000)>0;
      boolean strictDefaultFlag = (queryOptions & 0x200)>0;
      boolean projCanonFlag = (queryOptions & 0x2000)>0;
      con.notTableRewrite = (queryOptions & 4)>0;

      // Hints are matched with indexOf on an upper-cased copy, so a name is found anywhere in the
      // string, including inside another option's value. The lower-case debug markers and the
      // RDB2RDF options further down search the raw text instead, which is case-sensitive.
      if (con.queryOptions != null) {
        String rawHints = con.queryOptions;

        String hints = "";
        if (rawHints != null) {
          hints = rawHints.toUpperCase();
        }

        // The value after MIN_LABEL= runs to the next space, comma or end of string. Example:
        // "MIN_LABEL=HIGH,POLICY_NAME=P1" gives minLabel HIGH and policyName P1. POLICY_NAME is
        // only read when MIN_LABEL is present, and both values come from the upper-cased copy.
        int minLabelSpot = hints.indexOf("MIN_LABEL=");
        if (minLabelSpot != -1) {
          minLabelSpot = minLabelSpot+"MIN_LABEL=".length();
          StringBuffer result = new StringBuffer();
          while(minLabelSpot < hints.length() && hints.charAt(minLabelSpot) != ' ' && hints.charAt(minLabelSpot) != ',') {
            result.append(hints.charAt(minLabelSpot++));
          }
          con.minLabel = result.toString().trim();

          int polSpot = hints.indexOf("POLICY_NAME=");
          if (polSpot != -1) {
            polSpot = polSpot+"POLICY_NAME=".length();
            StringBuffer result1 = new StringBuffer();
            while(polSpot < hints.length() && hints.charAt(polSpot) != ' ' && hints.charAt(polSpot) != ',') {
              result1.append(hints.charAt(polSpot++));
            }
            con.policyName = result1.toString().trim();
          }
        }

        // ALLOW_DUP=T makes setTripleRowSources keep duplicate rows without GROUP BY, and makes
        // overloaded virtual model services use SEMV_ views instead of SEMU_.
        if (hints.indexOf("ALLOW_DUP=T")>= 0) {          
          con.forceDup = true;
          con.serviceSEMU = false;
        }
        if (hints.indexOf("RELAX_FILTER=T")>= 0) {
          con.relaxFilter = true;
        }
        // filterFlags bit 1 is set unless FAST_DATE_FILTER=F or STRICT_TERM_COMP=T appears, and
        // bit 2 is set unless STRICT_TERM_COMP=T appears. Example: STRICT_TERM_COMP=T leaves both
        // clear, while FAST_DATE_FILTER=F alone sets only bit 2.
        if (hints.indexOf("FAST_DATE_FILTER=F")< 0 && hints.indexOf("STRICT_TERM_COMP=T")< 0){
          con.filterFlags |= 1;
        }
        if (hints.indexOf("STRICT_TERM_COMP=T")< 0){
          con.filterFlags |= 2;
        }
        if (hints.indexOf("DISABLE_VID_F_OPT")>= 0) {
          con.filterFlags |= 4;
        }
        if (hints.indexOf("DISABLE_SQL_XSD_CAST")>= 0) {
          con.disableSqlXsdCast = true;
        }
        if (hints.indexOf("DISABLE_IM_VIRTUAL_COL")>= 0) {
          con.disableIMVC = true;
          //if IMVC is disabled at query level, IMVC optimization is disabled as well
          con.contextFlags = con.contextFlags & (~8);
        }
        
        if (hints.indexOf("NO_TC=T")>= 0) {
          con.noTC = true;
        }

        if (hints.indexOf("DISABLE_MVIEW")>= 0) {
          con.disableMview = true;
        }
        
        if (hints.indexOf("DISABLE_NO_MERGE")>= 0) {
          con.disableNoMerge = true;
        }
        
        if (hints.indexOf("ENABLE_NO_MERGE")>= 0) {
          con.enableNoMerge = true;
        }

        if (hints.indexOf("ENABLE_SUB_NO_MERGE")>= 0) {
          con.enableSubNoMerge = true;
        }
        
        if (hints.indexOf("DISABLE_GRAPH_MAT_VIEW")>= 0) {
          con.disableGMVOpt = true;
        }
        // The ENABLE form takes effect only when the DISABLE form is absent; otherwise
        // disableNoSwap keeps its value. The value no-swap option below works the same way.
        if (hints.indexOf("DISABLE_NO_SWAP_JOIN_INPUTS")< 0 && hints.indexOf("ENABLE_NO_SWAP_JOIN_INPUTS")>= 0) {
          con.disableNoSwap = false;
        }
        if (hints.indexOf("ENABLE_SUB_NO_SWAP_JOIN_INPUTS")>= 0) {
          con.enableSubNoSwap = true;
        }
        if (hints.indexOf("DISABLE_VALUE_NO_SWAP")< 0 && hints.indexOf("ENABLE_VALUE_NO_SWAP")>= 0) {
          con.disableValueNoSwap = false;
        }


        // These names come from Hint.QueryOption, and buildDefaultBGPHint emits the same enum
        // names when the flags are set, so these options pass straight into the default hint.
        if (hints.indexOf(Hint.QueryOption.ALL_LINK_HASH.getName()) >= 0) {
          con.allLinkHash = true;
        }
      
        if (hints.indexOf(Hint.QueryOption.ALL_LINK_NL.getName()) >= 0) {
          con.allLinkNL = true;
        }

        if (hints.indexOf(Hint.QueryOption.NO_LINK_INDEX.getName()) >= 0) {
          con.allLinkNoIndex = true;
        }
        
        if (hints.indexOf(Hint.QueryOption.ALL_NONLOCAL_VALUE_HASH.getName()) >= 0) {
          con.allNLValueHash = true;
        }

        if (hints.indexOf(Hint.QueryOption.ALL_NONLOCAL_VALUE_NL.getName()) >= 0) {
          con.allNLValueNL = true;
        }
        
        if (hints.indexOf(Hint.QueryOption.ALL_NONLOCAL_VALUE_NO_MERGE.getName()) >= 0) {
          con.allValueNoMerge = true;
        }
        
        if (hints.indexOf(Hint.QueryOption.ALL_LOCAL_VALUE_HASH.getName()) >= 0) {
          con.allLValueHash = true;
        }

        if (hints.indexOf(Hint.QueryOption.ALL_LOCAL_VALUE_NL.getName()) >= 0) {
          con.allLValueNL = true;
        }

        if (hints.indexOf(Hint.QueryOption.NO_VALUE_INDEX.getName()) >= 0) {
          con.allLValueNoIndex = true;
        }
 
        if (hints.indexOf(Hint.QueryOption.NO_NL_VALUE_INDEX.getName()) >= 0) {
          con.allNLValueNoIndex = true;
        }
        
        // finalValJoinFlag bits: 1 for hash, 2 for nested loop and 4 for no index. ALL_NO_INDEXES
        // sets bit 4 together with all three no-index flags.
        if (hints.indexOf("FINAL_VALUE_HASH") >= 0) {
          con.finalValJoinFlag |= 1;          
        }

        if (hints.indexOf("FINAL_VALUE_NL") >= 0) {
          con.finalValJoinFlag |= 2;          
        }

        if (hints.indexOf("FINAL_VALUE_NO_INDEX") >= 0) {
          con.finalValJoinFlag |= 4;          
        }

        if (hints.indexOf("ALL_NO_INDEXES") >= 0) { 
          con.allLinkNoIndex = true;
          con.allLValueNoIndex = true;
          con.allNLValueNoIndex = true;
          con.finalValJoinFlag |= 4;
        }

        if (hints.indexOf("ALL_BGP_HASH")>=0) {
          con.allBgpHash = true;
        }
        if (hints.indexOf("ALL_BGP_NL")>=0) {
          con.allBgpNL = true;
        }

        if (hints.indexOf("ALL_NO_MERGE")>=0) {
          con.allNoMerge = true;
        }
        if (hints.indexOf("ALL_BGP_SWAP_JOIN_INPUTS")>=0) {
          con.allSwap = true;
        }
        if (hints.indexOf("ALL_ORDERED")>=0) {
          con.allOrdered = true;
        }
        if (hints.indexOf("NO_PUSH_VALUE")>=0) {
          con.noPushVal = true;
        }
        // TOP_DOWN_TRANS=T switches off useBottomUpTrans.
        if (hints.indexOf("TOP_DOWN_TRANS=T")>=0) {
          con.useBottomUpTrans = false;
        }
        if (hints.indexOf("ALL_PULL_PARENT_BGP")>= 0) {
          con.allPullBgp = true;
        }        
        if (hints.indexOf("ALL_MATERIALIZE")>= 0) {
          con.allMaterialize = true;
        }        
        
        if (hints.indexOf(Hint.QueryOption.ALL_MVP_HASH.getName()) >= 0) {
          con.allMvpHash = true;
        }
        if (hints.indexOf(Hint.QueryOption.ALL_MVP_NL.getName()) >= 0) {
          con.allMvpNL = true;
        }
        
        if (hints.indexOf(Hint.QueryOption.ALL_SVP_HASH.getName()) >= 0) {
          con.allSvpHash = true;
        }
        if (hints.indexOf(Hint.QueryOption.ALL_SVP_NL.getName()) >= 0) {
          con.allSvpNL = true;
        }
        
        if (hints.indexOf(Hint.QueryOption.ALL_PCN_HASH.getName()) >= 0) {
          con.allPcnHash = true;
        }
        if (hints.indexOf(Hint.QueryOption.ALL_PCN_NL.getName()) >= 0) {
          con.allPcnNL = true;
        }

        if (hints.indexOf(Hint.QueryOption.ALL_SPM_HASH.getName()) >= 0) {
          con.allSpmHash = true;
        }
        if (hints.indexOf(Hint.QueryOption.ALL_SPM_NL.getName()) >= 0) {
          con.allSpmNL = true;
        }
        
        if (hints.indexOf(Hint.QueryOption.NO_SVP_INDEX.getName()) >= 0) {
          con.allSvpNoIndex = true;
        }

        if (hints.indexOf(Hint.QueryOption.NO_MVP_INDEX.getName()) >= 0) {
          con.allMvpNoIndex = true;
        }
        if (hints.indexOf(Hint.QueryOption.NO_PCN_INDEX.getName()) >= 0) {
          con.allPcnNoIndex = true;
        }
        if (hints.indexOf(Hint.QueryOption.NO_SPM_INDEX.getName()) >= 0) {
          con.allSpmNoIndex = true;
        }
        
        // The SERVICE_PROXY and SERVICE_URL_CHARSET values are extracted from the upper-cased
        // copy, so they arrive upper-cased.
        String serviceProxy = QueryUtils.extractPlainOption(hints, "SERVICE_PROXY");
        if (serviceProxy != null) {
          con.serviceProxy = serviceProxy;
        }

        String serviceURLCharset = QueryUtils.extractPlainOption(hints, "SERVICE_URL_CHARSET");
        if (serviceURLCharset != null) {
          con.serviceURLCharset = serviceURLCharset;
        }        
        
        // POST_PAR gives httpMethod 2 and POST_DIR gives 3; POST_PAR wins when both appear, and
        // otherwise httpMethod keeps its value.
        if (hints.indexOf("HTTP_METHOD=POST_PAR") >= 0) {
          con.httpMethod = 2;
        } else if (hints.indexOf("HTTP_METHOD=POST_DIR") >= 0) {
          con.httpMethod = 3;
        }
            
        if (hints.indexOf("SERVICE_ESCAPE=F") >= 0) {
          con.escapeService = false;
        }

        if (hints.indexOf("USE_XMLPARSER=T") >= 0) {
          con.useXMLParser = true;
        }         
        
        if (hints.indexOf("SERVICE_CLOB=F") >= 0) {
          con.nullServiceCLOB = true;
        }
        
        String nRowsVal = QueryUtils.extractPlainOption(hints, "SERVICE_NROWS");          
        
        if (nRowsVal != null) {
          con.serviceNRows = nRowsVal;
        }
        
        // SERVICE_JPDWN=T turns on join push-down and also disables the VID lex optimization.
        if (hints.indexOf("SERVICE_JPDWN=T") >= 0) {
          con.disableVidLexOpt = true;
          con.serviceJoinPushDown = true;
        }
        
        if (hints.indexOf("OVERLOADED_NL=T")>=0) {
          con.overloadedNL = true;
        }
        
        // joinOverloaded applies to every overloaded SERVICE, which case 52 of buildSPARQLTree
        // reads, and topDownOpt is cleared right away.
        if (hints.indexOf("JOIN_OVERLOADED=T")>=0) {
          con.joinOverloaded = true;
          con.topDownOpt = false;
        }
        
        if (hints.indexOf("START_PP_OPT=F")>=0) {
          con.startPPOpt = false;
        }
        if (hints.indexOf("STRICT_PP_NODE_SET=T")>=0) {
          con.strictPPNodeSet = true;
        }

        // The =VC forms also set vcTerms. RDFT_ONLY=VC does not contain RDFT_ONLY=T, so each form
        // is tested separately.
        if (hints.indexOf("RDFT_ONLY=T")>=0) {
          con.rdfTermsOnly = true;
        }
        if (hints.indexOf("PLUS_RDFT=T")>=0) {
          con.plusRDFTerms = true;
        }
        if (hints.indexOf("RDFT_ONLY=VC")>=0) {
          con.rdfTermsOnly = true;
          con.vcTerms = true;
        }
        if (hints.indexOf("PLUS_RDFT=VC")>=0) {
          con.plusRDFTerms = true;
          con.vcTerms = true;
        }
        if (hints.indexOf("STRICT_OGC=T")>=0) {
          con.strictOGC = true;
        }        
        
                
        // The optional argument must follow ALL_USE_RDF_STATS in parentheses with only blanks
        // between them. Example: ALL_USE_RDF_STATS(T1) gives argument T1, while ALL_USE_RDF_STATS
        // X(Y) or a missing "(" gives null, and buildDefaultBGPHint then emits USE_RDF_STATS
        // without an argument.
        String rdfStatsStringToMatch = "ALL_USE_RDF_STATS";
        if (hints.indexOf(rdfStatsStringToMatch)>=0) {
          con.allStatsHints = true;          
          int argIndex = hints.indexOf(rdfStatsStringToMatch)+rdfStatsStringToMatch.length();
          int startParen = hints.indexOf("(", argIndex);
          int endParen = hints.indexOf(")", startParen);
          
          if (startParen >= 0 && endParen >= 0 && hints.substring(argIndex, startParen).trim().length() == 0) {
            con.allStatsHintsArg = hints.substring(startParen+1, endParen);
          } else {
            con.allStatsHintsArg = null;
          }          
        }
        
        if (hints.indexOf("GET_EXACT_VALUES")>=0) {
          con.useExactValue = true;
        }
        if (hints.indexOf("USE_OLD_HINTS=F")>=0) {
          con.useOldHintGenerator = false;
        }

        if (hints.indexOf("OPT_COALESCE=F")>=0) {
          con.optJoinFlags |= 1;
        }

        // ngJoinFlags bit 1 is set unless NG_COALESCE=T appears; prepareSTreeForTrans requires
        // this bit before it adds the BGP merge optimizer.
        if (hints.indexOf("NG_COALESCE=T")< 0) { 
          con.ngJoinFlags |= 1;
        }

        if (hints.indexOf("NG_JOIN_OPT=F")>=0) { 
          con.ngJoinFlags |= 2;
        }

        if (hints.indexOf("NG_JOIN_TRANS_OPT=F")>=0) {   //disable transform for ngJoinOpt
          con.ngJoinFlags |= 4; 
        }
        
        if (hints.indexOf("OPT_INLINE_DATA=F")>=0) { 
          con.valuesClauseOpt = false;
        }

        if (hints.indexOf("ALL_LEX_JOIN")>=0) {
          con.lexJoinFlags |= 1; 
        }

        if (hints.indexOf("ALL_REJECT_FILTER")>=0) { 
          con.allRejectFilter = true;
        }
        
        // VM_EXPR is read only together with USE_RAW_VM=T; setTripleRowSources uses a non-empty
        // vmExpression in place of the virtual model view name.
        if (hints.indexOf("USE_RAW_VM=T")>=0) {
            con.vmExpression = QueryUtils.extractBracketedOption(hints, "VM_EXPR");
        }        

        if (hints.indexOf("USE_LOCAL_VALUES=[")>=0) {
            con.localValues= QueryUtils.extractBracketedOption(hints, "USE_LOCAL_VALUES");
        }        

        // The debug markers are lower case, so they are looked up in rawHints rather than in the
        // upper-cased copy.
        if (rawHints != null && rawHints.indexOf("__dmpbupsql__") >= 0) {
          con.dmpSQL = true;
        }

        if (rawHints != null && rawHints.indexOf("__dmpsparqlast__") >= 0) {
          con.dmpAST = true;
        }
        
        if (rawHints != null && rawHints.indexOf("__dmpsparqltree__") >= 0) {
          con.dmpSTree = true;
        }
        
        // Clearing allGraphsDefault makes setTripleRowSources restrict the default graph to rows
        // with G_ID IS NULL when no other default graph filter applies.
        if (strictDefaultFlag || hints.indexOf("STRICT_DEFAULT=T")>= 0) { // for triples without graph
          con.allGraphsDefault = false; 
        }

        // Bit 4 of contextFlags also keeps prepareSTreeForTrans from adding the BGP merge
        // optimizer.
        if (hints.indexOf("GRAPH_MATCH_UNNAMED=T")>= 0) { // triples with regular graphs and also triples without graph 
          con.graphMatchUnnamed = true;
          
          con.contextFlags |=  4;
        }

        // Any of the three USE_BIND_VAR forms adds BindVarRewriteOptimizer to the AST chain; the
        // PLSQL form, or a __BIND_VALUES__=[ block, also sets useBindValues.
        if ((hints.indexOf("USE_BIND_VAR=T")>= 0) || (hints.indexOf("USE_BIND_VAR=JDBC")>= 0) || 
            (hints.indexOf("USE_BIND_VAR=PLSQL")>= 0)) { 
          con.useBindVars = true;
        }
        
        if (hints.indexOf("__BIND_VALUES__=[")>= 0 || (hints.indexOf("USE_BIND_VAR=PLSQL")>= 0)) {
          con.useBindValues = true;
        }
        
        if (hints.indexOf("DISABLE_CBIND_OPT")>= 0) {
          con.disableCBindOpt = true;
        }
        
        if (hints.indexOf("DISTANCE_REWRITE=F")>= 0) {
          con.disableDistanceOpt = true;
        }

        if (hints.indexOf("DISABLE_DIST_GC_REWRITE=T")>= 0) {
          con.disableDistGCOpt = true;
        }

        if (hints.indexOf("FORCE_DIST_GC_REWRITE=T")>= 0) {
          con.forceDistGCOpt = true;
        }

        if (hints.indexOf("DISABLE_SCHEMA_PP_OPT")>= 0) {
          con.disableSPPOpt = true;
        }

        if (hints.indexOf("COBJ_PP_OPT=T")>= 0) {
          con.disableCObjPPOpt = false;
        }

        if (hints.indexOf("ZERO_PP_OPT=T")>= 0) {
          con.disableZeroPPOpt = false;
        }

        if (hints.indexOf("DISABLE_SEQ_PP_OPT")>= 0) {
          con.disableSeqPPOpt = true;
        }

        if (hints.indexOf("DISABLE_ALT_PP_OPT")>= 0) {
          con.disableAltPPOpt = true;
        }

        if (hints.indexOf("DISABLE_INV_PP_OPT")>= 0) {
          con.disableInvPPOpt = true;
        }

        if (hints.indexOf("DISABLE_LATERAL_PP_OPT")>= 0) {
          con.disableLatPPOpt = true;
        }
        
        if (hints.indexOf("FORCE_LATERAL_PP_OPT=T")>= 0) {
          con.forceLatPPOpt = true;
        }        

        if (hints.indexOf("DISABLE_FILTER_CONJ_OPT")>= 0) {
          con.disableFilterConjOpt = true;
        }

        if (hints.indexOf("DISABLE_EMPTY_STREE_OPT")>= 0) {
          con.optEmptySparqlTree = false;
        }

        if (hints.indexOf("STREE_MERGE_OPT=T")>= 0) {
          con.optStreeMerge = true;
        }

        if (hints.indexOf("DISABLE_STREE_SPM_MERGE_OPT")>= 0) {
          con.spmStreeMerge = false;
        }
                
        if (hints.indexOf("CLOB_STR=T")>= 0) {
          con.useOldOptimizationForSTR = false;
        }

        // Option bit 0x2000 or PROJ_CANON_VALUES=T clears useExactForExpr.
        if (projCanonFlag || hints.indexOf("PROJ_CANON_VALUES=T")>= 0) {
          con.useExactForExpr = false;
        }
       
        // The number is read from the parentheses after the name by QueryUtils.extractParenValue;
        // a value that is not an integer is logged, and the previous minSvpClusterSize is kept.
        int minSvpClusterSizeIdx = hints.indexOf("MIN_SVP_CLUSTER_SIZE");
        if (minSvpClusterSizeIdx >= 0) {
          String minSvpClusterSizeVal = QueryUtils.extractParenValue(hints, minSvpClusterSizeIdx, "MIN_SVP_CLUSTER_SIZE");
          if (minSvpClusterSizeVal != null) {
            try {
              con.minSvpClusterSize = Integer.parseInt(minSvpClusterSizeVal);
            } catch (Exception e) {
              QueryUtils.log("Error setting minSvpClusterSize: " + e.getMessage());
            }
          }
        }
        
        
        if (hints.indexOf("DISABLE_SPM_OPT") >= 0) {
          con.spmEnabled = false;
        }
        if (hints.indexOf("ENFORCE_SPM_OPT") >= 0) {
          con.spmEnforced = true;
        }
        if (hints.indexOf("COST_BASED_SPM_OPT") >= 0) {
          con.spmCostBased = true;
        }

        if (hints.indexOf("DISABLE_SPM_VALUES_OPT") >= 0) {
          con.spmValuesEnabled = false;
        }

        if (hints.indexOf("DISABLE_SPM_VALUE_PROJ_OPT") >= 0) {
          con.spmValueProjEnabled = false;
        }

        if (hints.indexOf("DISABLE_SVP_OPT") >= 0) {
          con.svpEnabled = false;
        }
        if (hints.indexOf("DISABLE_MVP_OPT") >= 0) {
          con.mvpEnabled = false;
        }
        if (hints.indexOf("DISABLE_PCN_OPT") >= 0) {
          con.pcnEnabled = false;
        }
        if (hints.indexOf("PREFER_PCN=T") >= 0) {
          con.preferPcn = true;
        }
        
        // DISABLE_AUTO_HINTS wins over AUTO_HINTS=T, which turns on link and value hints; the two
        // checks below can then override each part. Example: AUTO_HINTS=T with
        // DISABLE_AUTO_LINK_HINTS leaves auto and value hints on and link hints off.
        if (hints.indexOf("DISABLE_AUTO_HINTS") >= 0) {
          con.useAutoHints = false;
        } else if (hints.indexOf("AUTO_HINTS=T") >= 0) {
          con.useAutoHints = true;
          con.useAutoLinkHints = true;
          con.useAutoValueHints = true;
        }

        if (hints.indexOf("DISABLE_AUTO_LINK_HINTS") >= 0) {
          con.useAutoLinkHints = false;
        } else if (hints.indexOf("AUTO_LINK_HINTS=T") >= 0) {
          con.useAutoLinkHints = true;
        }        
        if (hints.indexOf("DISABLE_AUTO_VALUE_HINTS") >= 0) {
          con.useAutoValueHints = false;
        } else if (hints.indexOf("AUTO_VALUE_HINTS=T") >= 0) {
          con.useAutoValueHints = true;
        }        
        
        if (hints.indexOf("ALLOW_PP_DUP=T") >= 0) {
          con.allowPPDup = true;
        }
        
        // Parsed like MIN_SVP_CLUSTER_SIZE; buildDefaultBGPHint always emits the depth as
        // MAX_PP_DEPTH(n).
        int ppMaxDepthIdx = hints.indexOf("ALL_MAX_PP_DEPTH");
        if (ppMaxDepthIdx >= 0) {
          String ppMaxDepthVal = QueryUtils.extractParenValue(hints, ppMaxDepthIdx, "ALL_MAX_PP_DEPTH");
          if (ppMaxDepthVal != null) {
            try {
              con.ppMaxDepth = Integer.parseInt(ppMaxDepthVal);
            } catch (Exception e) {
              QueryUtils.log("Error setting ppMaxDepth: " + e.getMessage());
            }
          }
        }
        
        // HASH wins over NL here, and BFS wins over DFS below; each pair sets at most one flag.
        if (hints.indexOf("ALL_USE_PP_HASH") >= 0) {
          con.ppUseHash = true;
        } else if (hints.indexOf("ALL_USE_PP_NL") >= 0) {
          con.ppUseNL = true;
        }
        
        if (hints.indexOf("ALL_DISABLE_PP_SJ") >= 0) {
          con.disablePPsj = true;
        }
        if (hints.indexOf("ALL_DISABLE_PP_DIST_SJ") >= 0) {
          con.disablePPsjDist = true;
        }
        if (hints.indexOf("ALL_USE_PP_RW") >= 0) {
          con.ppUseRW = true;
        }        
        if (hints.indexOf("ALL_RW_PP_DISTINCT") >= 0) {
          con.ppDistinctRW = true;
        }

        if (hints.indexOf("ALL_USE_PP_BFS") >= 0) {
          con.ppUseBFS = true;
        } else if (hints.indexOf("ALL_USE_PP_DFS") >= 0) {
          con.ppUseDFS = true;
        }
        
        if (hints.indexOf("DISABLE_SEL_EXPR_NO_MERGE") >= 0) {
          con.disableSelExprNoMerge = true;
        }

        if (hints.indexOf("DISABLE_ALIAS_LEN_OPT") >= 0) {
          con.disableAliasOpt = true;
        }

        // Each construct flag is set either by its bit in the option set or by its hint.
        if (constructUniqueFlag || hints.indexOf("CONSTRUCT_UNIQUE=T") >= 0) {
          con.constructUnique = true;
        }
        if (constructStrictFlag || hints.indexOf("CONSTRUCT_STRICT=T") >= 0) {
          con.constructStrict = true;
        }
        if (constructNoConstProjFlag || hints.indexOf("DISABLE_CONSTRUCT_CONST_PROJ") >= 0) {
          con.constructNoConstProj = true;
        }
        if (hints.indexOf("CONSTRUCT_WIDE_COL=F") >= 0) {
          con.constructNarrowCols = true;
        }
        if (hints.indexOf("DO_UNESCAPE=T") >= 0) {
          con.unescapeResults = true;
        }
        
        if (hints.indexOf("PG_MATCH=T") >= 0) {
            con.isPGQuery = true;
        }

        
        // Unescaped string functions cannot be requested when the network storage form is UNESC;
        // DISABLE_REGEX_UNESC below is refused the same way.
        if (hints.indexOf("ESCAPE_STR_FUNC=F") >= 0) {
          //check for unicode
            if(con.networkStorageForm.equals("UNESC")){
                throw new RDFException("ESCAPE_STR_FUNC=F not supported for semantic network with UTF-mode");
            }else{
                con.unescapeStrFunc = false;
            }
        }
        
        if (hints.indexOf("DISABLE_REGEX_UNESC") >= 0) {
            //check for unicode
            if(con.networkStorageForm.equals("UNESC")){
                throw new RDFException("DISABLE_REGEX_UNESC not supported for semantic network with UTF-mode");
            }else{
                con.unescapeUniRegex = false;
            }
        }

        if (hints.indexOf("DISABLE_VID_LEX_OPT")>= 0) {
          con.disableVidLexOpt = true;
        }
        if (hints.indexOf("DISABLE_ROWNUM_OPT")>= 0) {
          con.disableRowNumOpt = true;
        }
        if (hints.indexOf("DISABLE_RDFT_OPT")>= 0) {
          con.disableClobRDFTOpt = true;
        }
        if (hints.indexOf("DISABLE_INLINE_RDFT")>= 0) {
          con.disableInLineRDFT = true;
        }
        if (hints.indexOf("DISABLE_ORDER_COL")>= 0) {
          con.useOrderCol = false;
        }
        if (hints.indexOf("DISABLE_SAMEAS_BLOOM")>= 0) {
          con.useBloomFilter = false;
        }
        

        // These flags change the result types chosen by populateFuncTypeMap, which translateSPARQL
        // calls after the hints are parsed.
        if (hints.indexOf("CLOB_AGG_SUPPORT=T")>= 0) {
           con.clobAggSupport = true; 
        }
        
        if (hints.indexOf("CLOB_EXP_SUPPORT=T")>= 0) {
           con.clobExpSupport = true; 
        }
        
        if (hints.indexOf("FORCE_RDFT_STR_EXPR=T")>= 0) {
          con.rdftStrExp = true;
        }
        if (hints.indexOf("DISABLE_RDFT_STR_EXPR")>= 0) {
          con.noRdftStrExp = true;
        }
        if (hints.indexOf("STRICT_AGG_CARD=T")>= 0) {
          con.strictAggCard = true;
        }
        
        if (hints.indexOf("VJOIN_AGG_PDWN=T")>= 0) {
          con.aggValPushDown = true;
        }
        if (hints.indexOf("DISABLE_NULL_JOIN")>= 0) {
          con.disableNullJoin = true;
        }
        if (hints.indexOf("DISABLE_NULL_EXPR_JOIN")>= 0) {
          con.disableNullExprJoin = true;
        }
                
        // DESCRIBE_INCL_NG=T feeds DescribeRewriteOptimizer and, like STRICT_DEFAULT=T, clears
        // allGraphsDefault.
        if (hints.indexOf("DESCRIBE_INCL_NG=T")>= 0) {
          con.describeIncludeNG = true;
           
          con.allGraphsDefault = false; 
        }
        
        if (hints.indexOf("DISABLE_INLINE_ORDER_BY")>= 0) {
          con.inlineOrderBy = false;
        }        
        if (hints.indexOf("DISABLE_INLINE_AGG")>= 0) {
          con.inlineAggregates = false;
        }
        
        if (hints.indexOf("DISABLE_INLINE_SAMPLE")>= 0) {
          con.inlineSample = false;
      }
        
      if (hints.indexOf("LEX_VID_HASH=T")>= 0) {
          con.hashVids = true;
        }
        if (hints.indexOf("DISABLE_DISTINCT_PDWN")>= 0) {
          con.distinctPdwn = false;
        }
        
        if (hints.indexOf("DISABLE_NE_NEGATION")>= 0) {
          con.disableNotExists = true;
        }

        if (hints.indexOf("FORCE_MASK_FOR_NEGATION=T")>= 0) {
          con.forceMaskForNE = true;
        }
        if (hints.indexOf("DISABLE_MASK_FOR_NEGATION")>= 0) {
          con.disableMaskForNE = true;
        }
        // Parsed like the other numbers in parentheses; a value that is not an integer is logged
        // and ignored.
        int negationMaskThresholdIdx = hints.indexOf("NEGATION_MASK_THRESHOLD");
        if (negationMaskThresholdIdx >= 0) {
          String negationMaskThresholdVal = QueryUtils.extractParenValue(hints, negationMaskThresholdIdx, "NEGATION_MASK_THRESHOLD");
          if (negationMaskThresholdVal != null) {
            try {
                con.neMaskThreshold = Integer.parseInt(negationMaskThresholdVal);
            } catch (Exception e) {
                QueryUtils.log("Error setting neMaskThreshold: " + e.getMessage());
            }
          }
        }
        // Several anti-join flags may be set at once; buildDefaultBGPHint emits only the first in
        // the order UNNEST, NO_UNNEST, HASH, NL, MERGE.
        if (hints.indexOf("ALL_AJ_UNNEST") >= 0) {
          con.allUnnest = true;
        }
        if (hints.indexOf("ALL_AJ_NO_UNNEST") >= 0) {
          con.allNest = true;
        }
        if (hints.indexOf("ALL_AJ_HASH") >= 0) {
          con.allHashAj = true;
        }
        if (hints.indexOf("ALL_AJ_NL") >= 0) {
          con.allNlAj = true;
        }
        if (hints.indexOf("ALL_AJ_MERGE") >= 0) {
          con.allMergeAj = true;
        }
        
        if (hints.indexOf("RDFV_LEX_FOPT=T") >= 0) {
            con.forceRDFVFilterOpt = true;
        }
        if (hints.indexOf("DISABLE_RDFV_LEX_FOPT") >= 0) {
            con.disableRDFVFilterOpt  = true;
        }
        if (hints.indexOf("DISABLE_LOCAL_LEX_FOPT") >= 0) {
          con.disableLocalLexFilterOpt = true;
        }
        if (hints.indexOf("TOP_DOWN_OPT=F") >= 0) {
          con.topDownOpt = false;
        }
        if (hints.indexOf("EXTENDED_VC=T") >= 0) {
          con.extendedVc = true;
        }
        if (hints.indexOf("DISABLE_JENA_OB_OPT") >= 0) {
          con.jenaOrderByWorkaround = false;
        }

        if (hints.indexOf("REDUCE_CLOB_REFS=T")>=0) {
          con.inlineClobSubQ = true;
        }
        
        if (hints.indexOf("EXPR_UNDEF_VAR_CHECK=T")>=0) {
          con.allowUnDefVarsInExpr = false;
        }
        if (hints.indexOf("INF_ONLY=T") >= 0) {
          con.infOnly = true;
        }

        // FLASHBACK QUERY
        if (hints.indexOf("AS_OF=[") >= 0) {
          // The bracketed value is TYPE,VALUE, split at the first comma. A value without a comma
          // makes substring throw StringIndexOutOfBoundsException, and types other than TIMESTAMP
          // and SCN are ignored.
          String asOfStr = QueryUtils.extractBracketedOption(hints, "AS_OF");
          
          String type = asOfStr.substring(0,asOfStr.indexOf(","));
          if (type.equals("TIMESTAMP")) {
            String timestamp = asOfStr.substring(asOfStr.indexOf(",")+1);
            
            // SQL injection prevention
            if (!QueryUtils.isSafeTimestamp(timestamp)) {
              throw new RDFException("Error setting timestamp:" + timestamp);
            }
            
            // A timestamp accepted by the QueryUtils check is embedded in a TO_TIMESTAMP call with
            // a fixed format. setTripleRowSources appends the clause after each model table in the
            // default and named graph sources and after the virtual model view.
            con.asOfClause = "\nAS OF TIMESTAMP TO_TIMESTAMP('" + timestamp + "', 'YYYY-MM-DD HH24:MI:SS.FF')";
          } else if (type.equals("SCN")) {
            String scnStr = asOfStr.substring(asOfStr.indexOf(",")+1);
            
            try {
              // The SCN must parse as a Java int; anything else, including numbers above
              // 2147483647, raises an RDFException. Example: AS_OF=[SCN,1200] gives AS OF SCN
              // 1200.
              int scn = Integer.parseInt(scnStr);
              con.asOfClause = "\nAS OF SCN " + scn;
            } catch (Exception e) {
              throw new RDFException("Error setting SCN:" + scnStr);
            }
          }
        }
                
        // Checked in the order MIN, CONGRUENT, SIMILAR, MAX on the raw text, giving levels 0, 1, 2
        // and 99; the first match wins.
        if (rawHints != null) {
            if( (rawHints.indexOf("RDB2RDF_SUBJECTMAP_MATCHABILITY=MIN") >= 0) ) {
                con.r2r_smap_matchability_level = 0;
            } else if ( (rawHints.indexOf("RDB2RDF_SUBJECTMAP_MATCHABILITY=CONGRUENT") >= 0) ) {
                con.r2r_smap_matchability_level = 1;
            } else if ( (rawHints.indexOf("RDB2RDF_SUBJECTMAP_MATCHABILITY=SIMILAR") >= 0) ) {
                con.r2r_smap_matchability_level = 2;
            } else if ( (rawHints.indexOf("RDB2RDF_SUBJECTMAP_MATCHABILITY=MAX") >= 0) ) {
                con.r2r_smap_matchability_level = 99;
            }
        }        
        
        // R2RFlags is a long bit set built from the raw, case-sensitive text; each option ORs in
        // one or more bits, and none clears a bit.
        if (rawHints != null && rawHints.indexOf("__r2rlog__") >= 0) {
            con.R2RFlags |= 0x1L;
        }        
        if (rawHints != null && rawHints.indexOf("__r2rlog2__") >= 0) {
            con.R2RFlags |= 0x2L;
        }
        if (rawHints != null && rawHints.indexOf("__r2rlog4__") >= 0) {
            con.R2RFlags |= 0x4L;
        }
        
        
        if (rawHints != null && rawHints.indexOf("CONFORMANCE=T") >= 0) {
            con.R2RFlags |= 0x10L;
        }
     
        if (rawHints != null && rawHints.indexOf("BFLOAT_AS_DOUBLE=T") >= 0) {
            con.R2RFlags |= 0x20L;
        }        
        
        
        if (rawHints != null && rawHints.indexOf("SKIP_BNODE_AUGM=T") >= 0) {
            con.R2RFlags |= 0x40L;
        }        
        if (rawHints != null && rawHints.indexOf("SKIP_BNODE_GRAPH_AUGM=T") >= 0) {
            con.R2RFlags |= 0x80L;
        }                
        // RDB2RDF_ESCAPE=F sets both 0x100 and 0x200. Otherwise 0x100 comes from
        // RDB2RDF_IRI_ESCAPE=F, and 0x200 is set for UNESC storage or by RDB2RDF_TTL_ESCAPE=F.
        if (rawHints != null && rawHints.indexOf("RDB2RDF_ESCAPE=F") >= 0) {
            con.R2RFlags |= 0x100L;
            con.R2RFlags |= 0x200L;
        } else {
            if (rawHints != null && rawHints.indexOf("RDB2RDF_IRI_ESCAPE=F") >= 0) {
                con.R2RFlags |= 0x100L;
            }
            if (con.networkStorageForm.equals("UNESC")) {
                con.R2RFlags |= 0x200L;
            }
            else if (rawHints != null && rawHints.indexOf("RDB2RDF_TTL_ESCAPE=F") >= 0) {
                con.R2RFlags |= 0x200L;
            }
        }
        // INLINE wins over EMBEDDED when both appear.
        if (rawHints != null && rawHints.indexOf("RDB2RDF_VALUE_COMPONENT=INLINE") >= 0) {
            con.R2RFlags |= 0x400L;
        } else if (rawHints != null && rawHints.indexOf("RDB2RDF_VALUE_COMPONENT=EMBEDDED") >= 0) {
            con.R2RFlags |= 0x800L;
        }
        
        if (rawHints != null && rawHints.indexOf("RDB2RDF_NATIVE_FILTER=F") >= 0) {
            con.R2RFlags |= 0x1000L;
        }                
        if (rawHints != null && rawHints.indexOf("RDB2RDF_NO_MERGE_HINT=F") >= 0) {
            con.R2RFlags |= 0x2000L;
        }
        
        if (rawHints != null && rawHints.indexOf("RDB2RDF_UNION_ALL_OPT=F") >= 0) {
            con.R2RFlags |= 0x4000L;
        }        
        
        if (rawHints != null && rawHints.indexOf("RDB2RDF_SKIP_SPARQL_2V_FILTER=T") >= 0) {
            con.R2RFlags |= 0x8000L;
        }        
        if (rawHints != null && rawHints.indexOf("RDB2RDF_USE_UTL_URL=T") >= 0) {
            con.R2RFlags |= 0x10000L;
        }        
        // FORCE_NO_CNF, FORCE_CNF and CNF set 0x100000, 0x80000 and 0x40000, checked in that
        // order. "SQL_FORM=FORCE_CNF" does not contain "SQL_FORM=CNF", so the three forms do not
        // overlap.
        if (rawHints != null && rawHints.indexOf("RDB2RDF_SQL_FORM=FORCE_NO_CNF") >= 0) {
            con.R2RFlags |= 0x100000L;
        } else if (rawHints != null && rawHints.indexOf("RDB2RDF_SQL_FORM=FORCE_CNF") >= 0) {
            con.R2RFlags |= 0x80000L;
        } else if (rawHints != null && rawHints.indexOf("RDB2RDF_SQL_FORM=CNF") >= 0) {
            con.R2RFlags |= 0x40000L;
        }        
        if (rawHints != null && rawHints.indexOf("ESC_SBYTE_OPT=F") >= 0) {
            con.R2RFlags |= 0x20000L;
        }
      }
    }
    
    /**
     * Resets a context's SVP info to nothing; it is used on the cloned context of an overloaded
     * SERVICE. The qualified name becomes the network owner followed by a dot and the empty table
     * name.
     */
    protected static void clearSpmInfo(SQLGenContext con) {
      Map<String, Set<String>> svpPropSetMap = new HashMap<String, Set<String>>();
      con.svpPropSetMap = svpPropSetMap;
      con.simpleSvpTabName = "";
      con.qualifiedSvpTabName = con.clnNetworkOwner+"."+con.simpleSvpTabName;
    }
    
    /**
     * Loads the SVP, MVP and PCN table info for the SPM optimization into the context. Everything
     * starts empty. Only when QueryUtils.isValidForSPMOpt accepts the context are table prefixes
     * derived from the first model and the network, and the property sets read, each family only
     * while its enable flag is still set. The catalog comes from con.spmTabColMap when metadata is
     * cached and from a database query otherwise. Table names are set on the context in both
     * cases.
     */
    protected static void setSpmInfo(SQLGenContext con) throws SQLException {
      String svpTabPrefix = "";
      Map<String, Set<String>> svpPropSetMap = new HashMap<String, Set<String>>();
      Map<String, Set<String>> svpValuePropSetMap 
              = new HashMap<String, Set<String>>();
      Set<String> svpSubjValTabs = new HashSet<String>();
      
      String mvpTabPrefix = "";
      Set<String> mvpPropSet = new HashSet<String>();
      Set<String> mvpValuePropSet = new HashSet<String>();
      Set<String> mvpSubjValTabs = new HashSet<String>();

      String pcnTabPrefix = "";
      List<Map.Entry<String, List<String>>> sortedPcnPropList = new ArrayList<Map.Entry<String, List<String>>>();
      Map<String, Set<String>> pcnValuePropSetMap 
              = new HashMap<String, Set<String>>();
      Set<String> pcnSubjValTabs = new HashSet<String>();
      
      // check spm catalog for available matviews matching props
      
      if (QueryUtils.isValidForSPMOpt(con)) {
        svpTabPrefix = QueryUtils.getSvpTabPrefix(con.models[0], con.clnNetworkName);
        mvpTabPrefix = QueryUtils.getMvpTabPrefix(con.models[0], con.clnNetworkName);
        pcnTabPrefix = QueryUtils.getPcnTabPrefix(con.models[0], con.clnNetworkName);

        Map<String, List<String>> spmTabColMap = null;
        if (con.isModelMetadataInited()) {
          spmTabColMap = con.spmTabColMap;
        } else {
          spmTabColMap = QueryUtils.getSPMTabsInfo(con.conn, con.clnNetworkOwner, svpTabPrefix, mvpTabPrefix, pcnTabPrefix);
        } 
           
        // A null or empty catalog leaves the prefixes as derived, and one key without "+" is
        // enough to convert all three.
        if (spmTabColMap != null && !spmTabColMap.isEmpty()) {
          // A key without "+" has a pre-23c prefix; then the prefixes
          // are converted to the pre-23c form
          boolean useOldPrefix = false;
          for (String k: spmTabColMap.keySet()) {
            if (!k.contains("+")) {
              useOldPrefix = true;
              break;
            }
          }
          if (useOldPrefix) {
            svpTabPrefix = QueryUtils.convertToPre23cSPMPrefix(svpTabPrefix);
            mvpTabPrefix = QueryUtils.convertToPre23cSPMPrefix(mvpTabPrefix);
            pcnTabPrefix = QueryUtils.convertToPre23cSPMPrefix(pcnTabPrefix);
          }
        }
        
        // DISABLE_SVP_OPT, DISABLE_MVP_OPT and DISABLE_PCN_OPT leave the matching collections
        // empty.
        if (con.svpEnabled) {
          svpPropSetMap = QueryUtils.getSvpProperties(svpTabPrefix, spmTabColMap);
          svpValuePropSetMap = QueryUtils.getSvpValueProperties(svpTabPrefix, spmTabColMap);
          svpSubjValTabs = QueryUtils.getSpmSubjValTabs(svpTabPrefix, spmTabColMap);
        }
        if (con.mvpEnabled) {
          mvpPropSet = QueryUtils.getMvpProperties(mvpTabPrefix, spmTabColMap);
          mvpValuePropSet = QueryUtils.getMvpValueProperties(mvpTabPrefix, spmTabColMap);
          mvpSubjValTabs = QueryUtils.getSpmSubjValTabs(mvpTabPrefix, spmTabColMap);
        }
        if (con.pcnEnabled) {
          sortedPcnPropList = QueryUtils.getSortedPcnPropList(pcnTabPrefix, spmTabColMap);
          pcnValuePropSetMap = QueryUtils.getPcnValueProperties(pcnTabPrefix, spmTabColMap);
          pcnSubjValTabs = QueryUtils.getSpmSubjValTabs(pcnTabPrefix, spmTabColMap);
        }
      }
      
      con.svpPropSetMap = svpPropSetMap;
      con.svpValuePropSetMap 
              = svpValuePropSetMap;
      con.svpSubjValTabs = svpSubjValTabs;

      // When SPM applies, the SVP name and the PCN prefix go through enquoteNameSQLName, the PCN
      // prefix is qualified with the owner, and the MVP prefix is stored as derived. Otherwise
      // each name goes through simpleSQLName with a limit of 128, and both prefixes are
      // owner-qualified.
      if (QueryUtils.isValidForSPMOpt(con)) {
        con.simpleSvpTabName = QueryUtils.enquoteNameSQLName(svpTabPrefix);
        
        con.qualifiedMvpTabPrefix = mvpTabPrefix;
        con.qualifiedPcnTabPrefix = con.clnNetworkOwner+"."+
              QueryUtils.enquoteNameSQLName(pcnTabPrefix);
      } else {
        con.simpleSvpTabName = QueryUtils.simpleSQLName(svpTabPrefix, 128);
        con.qualifiedMvpTabPrefix = con.clnNetworkOwner+"."+
            QueryUtils.simpleSQLName(mvpTabPrefix, 128);
        con.qualifiedPcnTabPrefix = con.clnNetworkOwner+"."+
            QueryUtils.simpleSQLName(pcnTabPrefix, 128);
      }
      // Built from the simple name in both branches.
      con.qualifiedSvpTabName = con.clnNetworkOwner+"."+con.simpleSvpTabName;
      
      con.mvpPropSet = mvpPropSet;
      con.mvpValuePropSet = mvpValuePropSet;
      con.mvpSubjValTabs = mvpSubjValTabs;
      
      con.sortedPcnPropList = sortedPcnPropList;
      con.pcnValuePropSetMap 
              = pcnValuePropSetMap;
      con.pcnSubjValTabs = pcnSubjValTabs;  

      // Logged under the same __dmpbupsql__ marker that dumps the generated SQL.
      if (con.dmpSQL) {
        QueryUtils.log("simpleSvpTabName=["+con.simpleSvpTabName+"]");
        QueryUtils.log("qualifiedSvpTabName=["+con.qualifiedSvpTabName+"]");
        QueryUtils.log("svpPropSetMap="+con.svpPropSetMap);
        QueryUtils.log("svpValuePropSetMap="+con.svpValuePropSetMap);
        QueryUtils.log("svpSubjValTabs="+con.svpSubjValTabs);
        QueryUtils.log("qualifiedMvpTabPrefix=["+con.qualifiedMvpTabPrefix+"]");
        QueryUtils.log("mvpPropSet="+con.mvpPropSet);
        QueryUtils.log("mvpValuePropSet="+con.mvpValuePropSet);
        QueryUtils.log("mvpSubjValTabs="+con.mvpSubjValTabs);
        QueryUtils.log("qualifiedPcnTabPrefix=[" + con.qualifiedPcnTabPrefix + "]");
        QueryUtils.log("sortedPcnPropList="+con.sortedPcnPropList);
        QueryUtils.log("pcnValuePropSetMap="+con.pcnValuePropSetMap);
        QueryUtils.log("pcnSubjValTabs="+con.pcnSubjValTabs);
      }
    }
    
  /**
   * Sets the opt param hint. 
   * @param rdfParams
   * @param con
   * @throws RDFException
   */
  protected static void setOptimizerHints(HashMap rdfParams, SQLGenContext con)
      throws RDFException, SQLException {
    // The hint is reset first and assigned only at the end, so a malformed pair throws and leaves
    // it empty.
    con.optParamHint = "";
    StringBuffer sb = new StringBuffer("");
    String clause = "OPT_PARAM";
    if (rdfParams.containsKey("ORACLE_SEM_OPT_NS")) {
      String val = (String) rdfParams.get("ORACLE_SEM_OPT_NS");
      // Only values that start with the semtech namespace prefix are read; the rest is a
      // comma-separated list of name=value pairs, and a pair without exactly one "=" throws.
      if (val != null && val.startsWith("http://oracle.com/semtech#")) {
        String pairs[] = val.substring("http://oracle.com/semtech#".length())
            .split(",");
        for (int i = 0; i < pairs.length; i++) {
          String pair[] = pairs[i].split("=");
          if (pair.length != 2) {
            throw new RDFException("Invalid OPT_PARAM specification: "
                + pairs[i]);
          }

          String name = QueryUtils.enquoteLiteral((String) pair[0]);
          String value = null;
          try {
            // Integer values are normalized and left unquoted; anything else goes through
            // QueryUtils.enquoteLiteral. Example: a=007,b=x gives " OPT_PARAM(<quoted a>, 7)
            // OPT_PARAM(<quoted b>, <quoted x>)".
            value = Integer.toString(Integer.parseInt((String) pair[1]));
          } catch (NumberFormatException ex) {
            value = null;
          }

          if (value == null) {
            value = QueryUtils.enquoteLiteral((String) pair[1]);
          }

          sb.append(" ").append(clause).append("(").append(name).append(", ")
              .append(value).append(")");
        }
      }
    }

    con.optParamHint = sb.toString();
  }
  
  /**
   * Builds the SQL row sources for triple patterns from the listed models, an optional entailment
   * index and an optional virtual model view, and stores them on the context. The stored sources
   * are basicTriples, basicTriplesWith, defaultGraph and namedGraphs, plus vmDefault, vmNamed and
   * optDistinctGQuery for a virtual model. Each entry of namedGraphs contributes an RDFM_ table
   * and the index an RDFI_ table, joined with UNION ALL. Duplicates are removed with GROUP BY when
   * several models are listed or the index is not VALID, unless forceDup is set; the default and
   * named graph sources then get G_ID filters.
   */
  protected static void setTripleRowSources(SQLGenContext con, String[] namedGraphs,
      String precompIdxName, long precompIdxID, String idxStatus,
      String vmViewName, long[] defaultGIDs, long[] namedGIDs, 
      long[] defaultMIDs, String[] defaultModels, int optionsFlag) {
    con.optionsFlag = optionsFlag;
    con.precompIdxName = precompIdxName;
    con.precompIdxID = precompIdxID;
    con.idxStatus = idxStatus;
    con.defaultGIDs = defaultGIDs;
    con.namedGIDs   = namedGIDs;
    con.defaultMIDs = defaultMIDs;
    con.defaultModels = defaultModels;
    // These two fragments separate unnamed rows (null G_ID) from rows with a graph id, and they
    // recur in every filter below.
    String unnamedWhere = "G_ID IS NULL ";
    String namedWhere = "G_ID IS NOT NULL ";
    String g_ids = null;
    String nmg_ids = null;
    StringBuffer baseTable = new StringBuffer();
    StringBuffer defGraph  = new StringBuffer();
    StringBuffer nmdGraph  = new StringBuffer();
    StringBuffer basicTriples  = new StringBuffer();    
    
    String vmDistinct = "";

    boolean toAdd = false;
    boolean dup   = false;
    boolean inv   = false;
    
    int nGraph = 0;
    int union = 0;            

    // An empty IN-list string is treated as no graph ids throughout the method.
    g_ids = QueryUtils.buildGidInList("G_ID", defaultGIDs, con);
    nmg_ids = QueryUtils.buildGidInList("G_ID", namedGIDs,  con);
    List<String> mnames = new ArrayList<String>();
    if(defaultModels != null)
        mnames.addAll(Arrays.asList(defaultModels));
    String mids = QueryUtils.buildInList("MODEL_ID", defaultMIDs);
    // filter is true when any default graph restriction exists: default graph ids, default model
    // ids, or either unnamed-triples option.
    boolean filter = g_ids.length()>0 || mids.length()>0 || con.allUnnamedTrips || con.entUnnamedTrips;


    // in INF_ONLY mode only the entailment index is used
    if (con.infOnly) {
      namedGraphs = null;
    }

    // union becomes 1 when more than one table is combined, and nGraph becomes 1 when more than
    // one model is listed.
    int countTables = 0;

    if (namedGraphs != null)
        countTables += namedGraphs.length;
    if (precompIdxName != null)
        countTables += 1;
    if(countTables > 1)
        union = 1;

    if(namedGraphs != null && namedGraphs.length > 1) 
        nGraph =1;

    // idxStatus must be non-null whenever an index name is given.
    if(precompIdxName != null && !idxStatus.equals("VALID"))
        inv = true;

    // duplicates are kept (no GROUP BY) unless several models or an invalid index are used
    if(!inv && nGraph == 0)
        dup = true;
    else dup = false;

    // forceDup, from ALLOW_DUP=T, keeps duplicates even with several models or an invalid index.
    if(con.forceDup){
        dup=true;
        nGraph=0;
        inv=false;
    }

    // One model plus a VALID index gives union 1 and dup true, so the sources are wrapped as
    // SELECT * FROM ( model UNION ALL index ). One model plus an invalid index sets inv: the
    // grouped select opens here, and the GROUP BY closed after the index covers both tables. Two
    // models plus a valid index group only the models and append the index outside that GROUP BY.
    if(union == 1 && dup == true) {
      baseTable.append("\nSELECT /*+ INLINE */ * FROM (");
      basicTriples.append("\nSELECT * FROM (");
      defGraph.append("\nSELECT * FROM (");
      nmdGraph.append("\nSELECT * FROM (");
    }

    // with an invalid entailment index or several models
    // duplicates are removed with GROUP BY
    if(nGraph == 1 || inv){
      // The grouped form keeps the smallest END_NODE_ID for each start node, predicate and
      // canonical end node, and the graph sources also group by G_ID.
      baseTable.append("\nSELECT /*+ INLINE */ START_NODE_ID, P_VALUE_ID, "+
                                       "CANON_END_NODE_ID, MIN(END_NODE_ID) END_NODE_ID FROM (");
      basicTriples.append("\nSELECT START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, "+
                                       "MIN(END_NODE_ID) END_NODE_ID FROM (");
      defGraph.append("\nSELECT START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, "+
                                       "MIN(END_NODE_ID) END_NODE_ID, G_ID FROM (");
      nmdGraph.append("\nSELECT START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, "+
                                       "MIN(END_NODE_ID) END_NODE_ID, G_ID FROM (");
    }
    if (namedGraphs != null) {
      for (int i = 0; i < namedGraphs.length; i++) {
        String where = " WHERE ";

        if(i > 0){
            baseTable.append("\nUNION ALL");
            basicTriples.append("\nUNION ALL");
            defGraph.append("\nUNION ALL");
            nmdGraph.append("\nUNION ALL");
        }

        // basicTriplesWith lists the four columns explicitly with an INLINE hint, while the other
        // sources select every column of the model table.
        baseTable.append("\nSELECT /*+ INLINE */ START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, END_NODE_ID"+
                         " FROM "+ con.clnPfxForRdfObjName+"RDFM_" +
                         namedGraphs[i].toUpperCase());
        basicTriples.append("\nSELECT * FROM " + con.clnPfxForRdfObjName + "RDFM_" +
                         namedGraphs[i].toUpperCase());
        defGraph.append("\nSELECT * FROM " + con.clnPfxForRdfObjName + "RDFM_" +
                        namedGraphs[i].toUpperCase());
        nmdGraph.append("\nSELECT * FROM " + con.clnPfxForRdfObjName + "RDFM_" +
                        namedGraphs[i].toUpperCase());
        // AS OF is added only to the default and named graph sources.
        if (con.asOfClause != null) {
          defGraph.append(con.asOfClause);
          nmdGraph.append(con.asOfClause);
        }
        // With both an OLS policy and a minimum label, every source gets an
        // ols_strictly_dominates(...)=0 predicate on ctxt1, with single quotes doubled, and later
        // conditions join with AND. Both fields must be non-null, since their lengths are read.
        if (con.policyName.length() > 0 && con.minLabel.length() > 0) {            
            where = " AND ";
            String olsPolicy = con.policyName.replace("'", "''");
            String olsLabel = con.minLabel.replace("'", "''");

            basicTriples
                    .append(" WHERE ols_strictly_dominates(char_to_label"+"(")
                    .append("'").append(olsPolicy).append("','")
                    .append(olsLabel).append("'), ctxt1)=0 ");
            baseTable
                    .append(" WHERE ols_strictly_dominates(char_to_label"+"(")
                    .append("'").append(olsPolicy).append("','")
                    .append(olsLabel).append("'), ctxt1)=0 ");
            defGraph
                    .append(" WHERE ols_strictly_dominates(char_to_label"+"(")
                    .append("'").append(olsPolicy).append("','")
                    .append(olsLabel).append("'), ctxt1)=0 ");
            nmdGraph
                    .append(" WHERE ols_strictly_dominates(char_to_label"+"(")
                    .append("'").append(olsPolicy).append("','")
                    .append(olsLabel).append("'), ctxt1)=0 ");
        }
        
        // The default graph filter for a model is its graph ids, ORed with unnamed rows when all
        // unnamed triples are wanted or the model is one of the default models. Example: default
        // graph ids with model M among the default models gives WHERE ( <ids> OR G_ID IS NULL ).
        if(g_ids.length() > 0 || mnames.contains(namedGraphs[i].toUpperCase()) ||
                con.allUnnamedTrips) {
            defGraph.append(where).append(" (");

            if (g_ids.length() > 0) {
                defGraph.append(g_ids);
                toAdd = true;
            }
            
            if (con.allUnnamedTrips) {
                    defGraph.append(toAdd? " OR " :"").append(
                            " " + unnamedWhere);

                toAdd = true;
            }
            else if (mnames.contains(namedGraphs[i].toUpperCase())) {
                    defGraph.append(toAdd? " OR " :"").append(
                            " " +unnamedWhere);

                toAdd = true;
            }
            defGraph.append(") ");
        } else if(filter || nmg_ids.length() > 0){
             // When default graph restrictions exist but this model matches none of them, (1=0)
             // keeps its rows out of the default graph. Without restrictions the model is
             // unfiltered unless allGraphsDefault is false.
             defGraph.append(where).append("(1=0) ");
        } else {
            if(!con.allGraphsDefault)
                defGraph.append(where).append(" " + unnamedWhere);
        }
        
        // The named graph filter is the named graph ids, plus unnamed rows under
        // GRAPH_MATCH_UNNAMED. With no named ids, all rows with a graph id are used when
        // nonEmptyNamed is set or no default ids exist, with no filter at all under
        // GRAPH_MATCH_UNNAMED; otherwise the named graph gets no rows.
        if (nmg_ids.length() > 0) {
              nmdGraph.append(where).append("(").append(nmg_ids);
            if (con.graphMatchUnnamed) {
              nmdGraph.append( " OR " + unnamedWhere);
            }
            nmdGraph.append(")");
        } else if (con.nonEmptyNamed || g_ids.length() <= 0) {
            if(!con.graphMatchUnnamed)
                nmdGraph.append(where).append(" " + namedWhere);
        } else {
          nmdGraph.append(where).append("(1=0) ");
        }

        // toAdd is reset so the next model's filter starts without a leading OR.
        toAdd = false;
      }
    }

    if((nGraph == 1)&& !inv) {
      baseTable.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID");
      basicTriples.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID");
      defGraph.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, G_ID");
      nmdGraph.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, G_ID");
    }

    if (precompIdxName != null) {                
        String where = " WHERE ";
        
        // The index is joined to the model tables with UNION ALL; with no models it is the only
        // source.
        if(namedGraphs != null && namedGraphs.length > 0) {
          baseTable.append("\nUNION ALL");
          defGraph.append("\nUNION ALL");
          nmdGraph.append("\nUNION ALL");
          basicTriples.append("\nUNION ALL");
          
        }

        baseTable.append("\nSELECT /*+ INLINE */ START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, END_NODE_ID"+
             " FROM "+con.clnPfxForRdfObjName+"RDFI_" + precompIdxName.toUpperCase());
        // After the model GROUP BY has been closed, the index select lists its columns explicitly;
        // otherwise it uses SELECT *.
        if(nGraph == 1 && !inv){
            basicTriples.append("\nSELECT /*+ INLINE */ START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, END_NODE_ID"+
                 " FROM "+con.clnPfxForRdfObjName+"RDFI_" + precompIdxName.toUpperCase());
            defGraph.append("\nSELECT /*+ INLINE */ START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, END_NODE_ID, G_ID"+
                 " FROM "+con.clnPfxForRdfObjName+"RDFI_" + precompIdxName.toUpperCase());
             nmdGraph.append("\nSELECT /*+ INLINE */ START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, END_NODE_ID, G_ID"+
                    " FROM "+con.clnPfxForRdfObjName+"RDFI_" + precompIdxName.toUpperCase());  
        }
        else {
          basicTriples.append("\nSELECT * FROM "+con.clnPfxForRdfObjName+"RDFI_" + precompIdxName.toUpperCase());
            defGraph.append("\nSELECT * FROM "+con.clnPfxForRdfObjName+"RDFI_" + precompIdxName.toUpperCase());
            nmdGraph.append("\nSELECT * FROM "+con.clnPfxForRdfObjName+"RDFI_" + precompIdxName.toUpperCase());   
        }

        // The OLS predicate is added to the index table in the same way as to each model.
        if (con.policyName.length() > 0 && con.minLabel.length() > 0) {

            where = " AND ";
            String olsPolicy = con.policyName.replace("'", "''");
            String olsLabel = con.minLabel.replace("'", "''");

            basicTriples
                    .append(" WHERE ols_strictly_dominates(char_to_label"+"(")
                    .append("'").append(olsPolicy).append("','")
                    .append(olsLabel).append("'), ctxt1)=0 ");
            baseTable
                    .append(" WHERE ols_strictly_dominates(char_to_label"+"(")
                    .append("'").append(olsPolicy).append("','")
                    .append(olsLabel).append("'), ctxt1)=0 ");
            defGraph
                    .append(" WHERE ols_strictly_dominates(char_to_label"+"(")
                    .append("'").append(olsPolicy).append("','")
                    .append(olsLabel).append("'), ctxt1)=0 ");
            nmdGraph
                    .append(" WHERE ols_strictly_dominates(char_to_label"+"(")
                    .append("'").append(olsPolicy).append("','")
                    .append(olsLabel).append("'), ctxt1)=0 ");
        }  
        // Same filters as for the models, except that unnamed index rows join the default graph
        // under entUnnamedTrips instead of through default-model membership.
        if(g_ids.length() > 0 || con.entUnnamedTrips||con.allUnnamedTrips) {
          defGraph.append(where).append(" (");

          if (g_ids.length() > 0) {
            defGraph.append(g_ids);
            toAdd = true;
          }
          if (con.allUnnamedTrips) {
            defGraph.append(toAdd? " OR " :"").append(
                    " " + unnamedWhere);

            toAdd = true;
          }
          else
          if (con.entUnnamedTrips) {
            defGraph.append(toAdd? " OR " :"").append(
                    " " +unnamedWhere);

            toAdd = true;
          }
          defGraph.append(") ");
        } 
        else if(filter || nmg_ids.length() > 0) {
             defGraph.append(where).append("(1=0) ");
        } 
        else {
            if(!con.allGraphsDefault)
                defGraph.append(where).append(" " + unnamedWhere);
        }
        
        if (nmg_ids.length() > 0) {
              nmdGraph.append(where).append("(").append(nmg_ids);
              if (con.graphMatchUnnamed) {
                  nmdGraph.append( " OR " + unnamedWhere);
              }
            nmdGraph.append(")");
        } else {
          if(!con.nonEmptyNamed && g_ids.length() > 0)   
            nmdGraph.append(where).append("(1=0) ");
          else {
            if(!con.graphMatchUnnamed)
                nmdGraph.append(where).append(" " + namedWhere);
          }
        }
        toAdd = false;
    }
    
    // With an invalid index, the GROUP BY opened earlier is closed here after the index, so it
    // covers models and index alike.
    if (inv){
        baseTable.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID");
        basicTriples.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID");
        defGraph.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, G_ID");
        nmdGraph.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, G_ID");
    }

    // Closes the outer SELECT * wrapper opened for the duplicate-keeping union.
    if(union == 1 && dup == true) {
      baseTable.append("\n)");
      basicTriples.append("\n)");
      defGraph.append("\n)");
      nmdGraph.append("\n)");
    }
    
    // With a virtual model view, the view provides the vm sources; a VM_EXPR expression, when
    // non-empty, replaces the view name in both the default and the named source.
    if (vmViewName != null) {        
        con.vmViewName = vmViewName;        
        con.vmDefault = vmViewName;
        con.vmNamed = vmViewName;
        con.useVM = true;
        
        if(con.vmExpression != null && con.vmExpression.length() > 0) {             
            con.vmDefault = con.vmExpression;
            con.vmNamed = con.vmExpression;
        }
        
        // include the entailment's model id in the default graph
        if(con.entUnnamedTrips){
          // With entUnnamedTrips the index id is appended to the default model ids, so unnamed
          // entailed rows count as default graph rows; defaultMIDs must be non-null in that case.
          long[] mid = new long[defaultMIDs.length+1];
          System.arraycopy(defaultMIDs, 0, mid, 0, defaultMIDs.length);
          mid[defaultMIDs.length] = precompIdxID;
          mids = QueryUtils.buildInList("MODEL_ID", mid);
        }
        if (con.asOfClause != null) {
          con.vmDefault += con.asOfClause;
          con.vmNamed   += con.asOfClause;
        }

        // vmDefault becomes ( SELECT * FROM view WHERE ... ) with the graph ids ORed with either
        // all unnamed rows or only unnamed rows of the default models. Example: ids and mids give
        // WHERE <ids> OR (<mids> AND G_ID IS NULL ).
        if(g_ids.length() > 0 || mids.length() > 0 || con.allUnnamedTrips) {
            con.vmDefault = " SELECT * FROM "+con.vmDefault+
                    " WHERE ";

            if (g_ids.length() > 0) {
                con.vmDefault += g_ids;
                toAdd = true;
            }

            if (con.allUnnamedTrips) {
              con.vmDefault+= (toAdd? " OR " :"") +
                              unnamedWhere;
              toAdd = true;
            } else if(mids.length() > 0){
              con.vmDefault+= (toAdd? " OR " :"") +
                              "(" + mids + " AND " +unnamedWhere+")";

              toAdd = true;
            }            
            con.vmDefault = "("+con.vmDefault+")";
            
        } else if(filter || nmg_ids.length() > 0){
            con.vmDefault = "( SELECT * FROM "+con.vmDefault+
                    " WHERE (1=0) )";
        } else {
            if(!con.allGraphsDefault)
                con.vmDefault = "( SELECT * FROM "+con.vmDefault+
                        " WHERE "+unnamedWhere+")";
        }
        
        // vmDistinct lists the distinct graph ids visible to named graph patterns and is filtered
        // the same way as vmNamed.
        if (nmg_ids.length() > 0) {
            con.vmNamed = " SELECT * FROM "+con.vmNamed+
                    " WHERE ("+nmg_ids;

            vmDistinct = " SELECT G_ID FROM ( SELECT DISTINCT G_ID FROM "+con.vmViewName+") WHERE ("+nmg_ids ;
            
            if (con.graphMatchUnnamed) {
                con.vmNamed= con.vmNamed + " OR " + unnamedWhere;
                vmDistinct += " OR "+unnamedWhere;
            }
            
            con.vmNamed = con.vmNamed + ")";
            vmDistinct += ")";
            con.vmNamed = "("+con.vmNamed+")";
        } else {
            // With default graph ids and no nonEmptyNamed, both the named source and vmDistinct
            // get (1=0) and so return no rows.
            if(!con.nonEmptyNamed && g_ids.length() > 0) {
              con.vmNamed = " SELECT * FROM "+con.vmNamed+
                            " WHERE (1=0) ";
              
              vmDistinct = " SELECT G_ID FROM ( SELECT DISTINCT G_ID FROM "+con.vmViewName+") WHERE (1=0)";
            } else { 
              con.vmNamed = " SELECT * FROM "+con.vmNamed;
              
              vmDistinct = " SELECT G_ID FROM ( SELECT DISTINCT G_ID FROM "+con.vmViewName+")";
              
              // Bit 0x80 of optionsFlag, like GRAPH_MATCH_UNNAMED, leaves unnamed rows in the
              // named source.
              if(!con.graphMatchUnnamed && ((optionsFlag & 0x80) == 0)){
                con.vmNamed = con.vmNamed + " WHERE " + namedWhere;
                vmDistinct += " WHERE " + namedWhere;
              }
            }
            con.vmNamed = "("+con.vmNamed+")";
        }
    }

    // optDistinctGQuery is replaced only when the virtual model branch built a query.
    if(vmDistinct != null && vmDistinct.length() > 0)
        con.optDistinctGQuery = vmDistinct;

    // Only basicTriples is wrapped in parentheses; the other sources are stored as built.
    con.basicTriples = "(" + basicTriples.toString() + ")";
    con.basicTriplesWith = baseTable.toString();
    con.defaultGraph = defGraph.toString();
    con.namedGraphs = nmdGraph.toString();      
  }


  /**
   * Builds the default BGP hint.
   * @param con
   */
  protected static void buildDefaultBGPHint(SQLGenContext con) {
    // Assembles the HINT0 block given to every BGP node. The join method inside BGP_JOIN( ... ) is
    // chosen by priority NL, then swap, then hash, and NO_MERGE and BGP push-down follow it.
    // MAX_PP_DEPTH is always appended, so the result is never empty. Example: with only allBgpHash
    // set, the result is HINT0={ BGP_JOIN( <hash> ) MAX_PP_DEPTH(n) }, with n taken from
    // ppMaxDepth.
    StringBuffer sb = new StringBuffer("");
    
    if (con.allBgpNL) {
      sb.append(" " + Hint.JoinHint.USE_NL.getName());
    } else if (con.allSwap) {
      sb.append(" " + Hint.JoinHint.SWAP_JOIN_INPUTS.getName());
    } else if (con.allBgpHash) {
      sb.append(" " + Hint.JoinHint.USE_HASH.getName());
    }
    if (con.allNoMerge) {
      sb.append(" " + Hint.JoinHint.NO_MERGE.getName());
    }
    if (con.allPullBgp) {
      sb.append(" " + Hint.QueryOption.BGP_PUSH_DOWN.getName());
    }
    StringBuffer sb1 = new StringBuffer("");
    // The BGP_JOIN wrapping happens before anything else is appended, so only the entries above
    // end up inside it.
    if (sb.length() > 0) {
      sb.insert(0, "BGP_JOIN( ");
      sb.append(" )");
    }

    // At most one anti-join entry is emitted, chosen in the order UNNEST, NO_UNNEST, HASH, NL,
    // MERGE.
    if (con.allUnnest) {
      sb1.append(" " + Hint.AntiJoinHint.UNNEST.getName());
    } else if (con.allNest) {
      sb1.append(" " + Hint.AntiJoinHint.NO_UNNEST.getName());
    } else if (con.allHashAj) {
      sb1.append(" " + Hint.AntiJoinHint.HASH_AJ.getName());
    } else if (con.allNlAj) {
      sb1.append(" " + Hint.AntiJoinHint.NL_AJ.getName());
    } else if (con.allMergeAj) {
      sb1.append(" " + Hint.AntiJoinHint.MERGE_AJ.getName());
    }
    if (sb1.length() > 0) {
      sb1.insert(0, "ANTI_JOIN( ");
      sb1.append(" )");
      sb.append(" " + sb1.toString());
    }
  
    // NL wins over hash for link joins, while hash wins over NL for both kinds of value join
    // below.
    if (con.allLinkNL) {
      sb.append(" " + Hint.QueryOption.ALL_LINK_NL.getName());
    } else if (con.allLinkHash) {
      sb.append(" " + Hint.QueryOption.ALL_LINK_HASH.getName());
    }
    if (con.allLinkNoIndex) {
      sb.append(" " + Hint.QueryOption.NO_LINK_INDEX.getName());
    }

    if (con.allNLValueHash) {
        sb.append(" " + Hint.QueryOption.ALL_NONLOCAL_VALUE_HASH.getName());
      } else if (con.allNLValueNL) {
        sb.append(" " + Hint.QueryOption.ALL_NONLOCAL_VALUE_NL.getName());
    }
    if (con.allValueNoMerge) {
        sb.append(" " + Hint.QueryOption.ALL_NONLOCAL_VALUE_NO_MERGE.getName());
    }

    if (con.allNLValueNoIndex) {
      sb.append(" " + Hint.QueryOption.NO_NL_VALUE_INDEX.getName());
    }


    if (con.allLValueHash) {
      sb.append(" " + Hint.QueryOption.ALL_LOCAL_VALUE_HASH.getName());
    } else if (con.allLValueNL) {
      sb.append(" " + Hint.QueryOption.ALL_LOCAL_VALUE_NL.getName());
    }
    if (con.allLValueNoIndex) {
      sb.append(" " + Hint.QueryOption.NO_VALUE_INDEX.getName());
    }
    
    sb.append(" " + Hint.QueryOption.MAX_PP_DEPTH.getName() +"("+con.ppMaxDepth+")");
    
    if (con.ppUseHash) {
      sb.append(" " + Hint.QueryOption.USE_PP_HASH.getName());
    } else if (con.ppUseNL) { 
      sb.append(" " + Hint.QueryOption.USE_PP_NL.getName());
    }
    
    if (con.disablePPsj) {
      sb.append(" " + Hint.QueryOption.DISABLE_PP_SJ.getName());
    }

    if (con.disablePPsjDist) {
      sb.append(" " + Hint.QueryOption.DISABLE_PP_SJ_DIST.getName());
    }
    
    if (con.ppUseRW) {
      sb.append(" " + Hint.QueryOption.USE_PP_RW.getName());
    }

    if (con.ppDistinctRW) {
        sb.append(" " + Hint.QueryOption.RW_PP_DISTINCT.getName());
    }
    
    if (con.ppUseBFS) {
      sb.append(" " + Hint.QueryOption.USE_PP_BFS.getName());
    }
    
    if (con.ppUseDFS) {
      sb.append(" " + Hint.QueryOption.USE_PP_DFS.getName());
    }
    
    // MATERIALIZE and ORDERED are written as plain words rather than enum names.
    if(con.allMaterialize) {
      sb.append(" " + "MATERIALIZE");
    }
    
    if(con.allOrdered) {
      sb.append(" " + "ORDERED");
    }

    if (con.allStatsHints){
      if (con.allStatsHintsArg != null && con.allStatsHintsArg.length() > 0) {
        sb.append(" "+String.format("%s(%s)", "USE_RDF_STATS", con.allStatsHintsArg));
      } else {
        sb.append(" "+"USE_RDF_STATS");
      }
    }
    
    if (con.allMvpHash) {
      sb.append(" " + Hint.QueryOption.ALL_MVP_HASH.getName());
    }
    if (con.allMvpNL) {
      sb.append(" " + Hint.QueryOption.ALL_MVP_NL.getName());
    }
    
    if (con.allSvpHash) {
      sb.append(" " + Hint.QueryOption.ALL_SVP_HASH.getName());
    }
    if (con.allSvpNL) {
      sb.append(" " + Hint.QueryOption.ALL_SVP_NL.getName());
    }
    if (con.allPcnHash) {
      sb.append(" " + Hint.QueryOption.ALL_PCN_HASH.getName());
    }
    if (con.allPcnNL) {
      sb.append(" " + Hint.QueryOption.ALL_PCN_NL.getName());
    }

    if (con.allSpmHash) {
      sb.append(" " + Hint.QueryOption.ALL_SPM_HASH.getName());
    }
    if (con.allSpmNL) {
      sb.append(" " + Hint.QueryOption.ALL_SPM_NL.getName());
    }
    
    if (con.allMvpNoIndex) {
      sb.append(" " + Hint.QueryOption.NO_MVP_INDEX.getName());
    }

    if (con.allSvpNoIndex) {
      sb.append(" " + Hint.QueryOption.NO_SVP_INDEX.getName());
    }
    if (con.allPcnNoIndex) {
        sb.append(" " + Hint.QueryOption.NO_PCN_INDEX.getName());
    }

    if (con.allSpmNoIndex) {
        sb.append(" " + Hint.QueryOption.NO_SPM_INDEX.getName());
    }
    
    if (sb.length() > 0) {
      sb.insert(0, "HINT0={ ");
      sb.append(" }");
    }
    // buildSPARQLTree reads this through QueryUtils.extractHint0Contents whenever it creates a BGP
    // node.
    con.defaultBGPHint = sb.toString();
  }

 /**
  * Cached result of the migration check, shared by every context and connection using this class:
  * null until the first check, then "YES" or "NO".
  */
 private static String isMigrated = null;

 /**
  * Counts parameter rows that mark RDF_VALUE$ with INVALID_ORDER_COLUMNS; any such row means the
  * data is not migrated. The query runs only on the first call, and later calls reuse the cached
  * answer.
  */
 protected static boolean getIsMigrated(Connection con) throws SQLException {
   if(isMigrated == null) {
     // "YES" is stored before the query runs, so if the query throws, the cache already says
     // migrated and later calls return true without querying.
     isMigrated = "YES";
     PreparedStatement ps = null;
     ResultSet rs = null;
     try {
       ps = con.prepareStatement("SELECT count(*) FROM MDSYS.RDF_PARAMETER "+ 
                                 "WHERE namespace = 'MDSYS'   AND "+
                                 "attribute = 'RDF_VALUE$'   AND "+ 
                                 "value     = 'INVALID_ORDER_COLUMNS' ");
       rs = ps.executeQuery();
       if (rs.next()) {
         if (rs.getInt(1) > 0) {
           isMigrated = "NO";
         }
       }
     } finally {
       // The result set and statement are closed in finally, also when the query fails.
       if (rs != null) {
         rs.close();
       }
       if (ps != null) {
         ps.close();
       }
     }
   }
   if(isMigrated.equals("YES")) {
     return true;
   }
   else {
     return false;
   }
 }

  /**
   * Returns a new raw HashMap filled with the default prefixes.
   */
  public static HashMap setupNamespaceMap() {
    final HashMap namespaceMap = new HashMap();

    addDefaultNamespacesToMap(namespaceMap);
    
    return namespaceMap;
  }
  
  /**
   * Adds each default prefix only when its key is absent, so mappings already in the map win; a
   * null map is ignored. The last entry maps orabn to the blank node prefix "_:".
   */
  public static void addDefaultNamespacesToMap(final HashMap namespaceMap) {
    if(namespaceMap != null){
      if(!namespaceMap.containsKey("rdf")) namespaceMap.put("rdf","http://www.w3.org/1999/02/22-rdf-syntax-ns#");
      if(!namespaceMap.containsKey("rdfs")) namespaceMap.put("rdfs","http://www.w3.org/2000/01/rdf-schema#");
      if(!namespaceMap.containsKey("xsd")) namespaceMap.put("xsd","http://www.w3.org/2001/XMLSchema#");
      if(!namespaceMap.containsKey("owl")) namespaceMap.put("owl","http://www.w3.org/2002/07/owl#");    
      if(!namespaceMap.containsKey("dc")) namespaceMap.put("dc","http://purl.org/dc/elements/1.1/");
      if(!namespaceMap.containsKey("dcterms")) namespaceMap.put("dcterms","http://purl.org/dc/terms/");
      if(!namespaceMap.containsKey("orardf")) namespaceMap.put("orardf","http://xmlns.oracle.com/rdf/");   
      if(!namespaceMap.containsKey("orageo")) namespaceMap.put("orageo","http://xmlns.oracle.com/rdf/geo/");        
      if(!namespaceMap.containsKey("oraextf")) namespaceMap.put("oraextf","http://xmlns.oracle.com/rdf/extensions/");
      if(!namespaceMap.containsKey("oraexta")) namespaceMap.put("oraexta","http://xmlns.oracle.com/rdf/aggExtensions/");
      if(!namespaceMap.containsKey("oram")) namespaceMap.put("oram","http://xmlns.oracle.com/models/"); 
      if(!namespaceMap.containsKey("oravm")) namespaceMap.put("oravm","http://xmlns.oracle.com/virtual_models/");
      if(!namespaceMap.containsKey("orardbm")) namespaceMap.put("orardbm","http://xmlns.oracle.com/rdb_models/");   
      if(!namespaceMap.containsKey("ogc")) namespaceMap.put("ogc","http://www.opengis.net/ont/geosparql#");
      if(!namespaceMap.containsKey("ogcsf")) namespaceMap.put("ogcsf","http://www.opengis.net/ont/sf#");        
      if(!namespaceMap.containsKey("ogcgml")) namespaceMap.put("ogcgml","http://www.opengis.net/ont/gml#");
      if(!namespaceMap.containsKey("ogcf")) namespaceMap.put("ogcf","http://www.opengis.net/def/function/geosparql/"); 
      if(!namespaceMap.containsKey("orapg")) namespaceMap.put("orapg","http://xmlns.oracle.com/pg/");
      if(!namespaceMap.containsKey("vertex")) namespaceMap.put("vertex","http://xmlns.oracle.com/pg/vertex/");        
      if(!namespaceMap.containsKey("edge")) namespaceMap.put("edge","http://xmlns.oracle.com/pg/edge/");        
      if(!namespaceMap.containsKey("vertexProperty")) namespaceMap.put("vertexProperty","http://xmlns.oracle.com/pg/property/vertex/");        
      if(!namespaceMap.containsKey("edgeProperty")) namespaceMap.put("edgeProperty","http://xmlns.oracle.com/pg/property/edge/");        
      if(!namespaceMap.containsKey("label")) namespaceMap.put("label","http://xmlns.oracle.com/pg/label/");
            
      if(!namespaceMap.containsKey("orabn")) namespaceMap.put("orabn", "_:");
    }
  }
    
  /**
   * Looks up lateral property path support only when model metadata is not cached and the query
   * has an unbound property path; the two one-slot arrays receive the flags from QueryUtils.
   */
  private static void setSdoRdfPPFuncInfo(SQLGenContext con,
      Node parseTree) throws SQLException {
    if(!con.isModelMetadataInited()) {    
      if(QueryUtils.hasUnboundPropertyPath(parseTree)) {
        boolean[] enabled = new boolean[1];
        boolean[] rangePatch = new boolean[1];

        QueryUtils.getSdoRdfPPFuncInfo(con.conn, enabled, rangePatch);

        con.lateralPPOptEnabled = enabled[0];
        con.lateralPPRangeOptEnabled = rangePatch[0];
      }
    }
  }

  // regular loaded sem network: check imvc and matview
  private static void setImvcAndMatViewInfo(SQLGenContext con) throws SQLException {
    // DISABLE_IM_VIRTUAL_COL or DISABLE_MVIEW clears contextFlags bit 8. Otherwise the bit is only
    // ever set, and only while metadata is not cached: first when the virtual model uses IMVC and,
    // if it is still clear, when materialized views exist for the models.
    if(con.disableIMVC || con.disableMview) {
     con.contextFlags &= (~8); 
    }
    else {
      if(!con.isModelMetadataInited()) {
        if(QueryUtils.virtualModelUsesIMVC(con)) {
          con.contextFlags |= 8;
        }
        if((con.contextFlags & 8) != 8) {
          if(QueryUtils.matViewsPresentForModel(con.conn, con.vmViewName, 
              con.models, con.clnNetworkOwner, con.clnNetworkName)) {
            con.contextFlags |= 8;
          }
        }
      }
    }
  }  
  /**
   * Checks the SPRQL query for spatial functions and if one was detected, 
   * sets the srid and geocolumn for the rdf network.
   */
  private static void setNetworkSpatialInfo(SQLGenContext con,
                                            Node parseTree)
    throws RDFException, SQLException {
    // The lookup runs only while con.srid is negative and the query contains a spatial function;
    // the one-slot arrays receive the index flag, SRID, geometry column, tolerance and dimension
    // from QueryUtils.
    if ((con.srid < 0) && QueryUtils.hasSpatialFunction(parseTree)) {
      boolean [] matSpaIdx = new boolean[1];
      long [] srid = new long[1];
      String [] geo = new String[1];
      String [] geoTol = new String[1];
      String [] geoDim = new String[1];
      long [] modelSRIDs = new long[2];
      String [] svcModelName = new String[3];
      
      QueryUtils.getNetworkSpatialInfo(con.conn,
                                       matSpaIdx,
                                       srid, 
                                       geo,
                                       geoTol,
                                       geoDim,
                                       true,
                                       con.clnNetworkOwner,
                                       con.clnNetworkName);      

      con.matSpaIdx = matSpaIdx[0];
      con.srid = srid[0];
      con.geoColumn = geo[0];
      con.geoTolerance = geoTol[0];
      con.geoDimension = geoDim[0];
    }
  }    


}
