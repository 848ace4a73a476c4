package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTConstructQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTConstructTemplate;
import oracle.spatial.rdf.server.parser.sparql.ASTDescribeQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTFullSparqlQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadsNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectClause;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.ASTUnionGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTValuesClause;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSelectDescriptor;

/**
 * Rewrite a DESCRIBE query into an equivalent CONSTRUCT query.
 * The generated query describes each resource by the triples in which it
 * appears as subject or as object, optionally also inside named graphs.
 */
public class DescribeRewriteOptimizer implements SparqlQueryOptimizer {

    /** 
     * Describe style.  By default, DESCRIBE will query the default
     * graph only.  If enabled, GRAPH patterns over all named graphs
     * are included in the rewritten query as well.
     */
    private boolean includeNG = false;
    
    /**
     * With includeNG set to true, the rewrite also matches triples inside GRAPH patterns with
     * generated graph variables.
     */
    public DescribeRewriteOptimizer(boolean includeNG) {
        
        this.includeNG = includeNG;
    }
    
    /** 
     * Optimize DESCRIBE queries.
     */
    @Override
    public Node optimizeQuery(final Node root) throws RDFException, ParseException{

        /** 
         * Before we rewrite the DESCRIBE query, we need to move any 
         * VALUES bindings into the DESCRIBE query itself.
         */
        moveValues(root);

        /** 
         * Rewrite the DESCRIBE query into a CONSTRUCT query.
         */
        transformDescribe(root,0);
        
        // The same root is returned; DESCRIBE nodes are rewritten in place within its tree.
        return root;
    }
    
    /**
     * Move VALUES clauses from the full query into the DESCRIBE node so that
     * the rewrite can carry them along.
     */
    private void moveValues(Node root) throws RDFException {

        /** 
         * Locate any DESCRIBE queries, then move the 
         * VALUES clause (if any).
         */
        for(int currentChild=0;currentChild<root.jjtGetNumChildren();currentChild++) {
            Node n = ((Node)root.jjtGetChild(currentChild));
            // Only full-query children are examined; the ids match the node types named in the
            // trailing comments and checked by the casts below.
            if(((SimpleNode)n).id == 5) { // full SPARQL query
                /** 
                 * Introspect and look for DESCRIBE query.
                 */
                ASTFullSparqlQuery fullSparqlQueryNode = (ASTFullSparqlQuery)n;
                ASTDescribeQuery describeQueryNode = null;
                int pos = -1;
                for(int query_i=0;query_i<fullSparqlQueryNode.jjtGetNumChildren();query_i++) {
                    Node queryChild = fullSparqlQueryNode.jjtGetChild(query_i);
                    if(((SimpleNode)queryChild).id == 11) { // DESCRIBE query
                        describeQueryNode = (ASTDescribeQuery)queryChild;
                        /** 
                         * Found a DESCRIBE query, look for values.
                         */
                        for(int valuesQ_i=0;valuesQ_i<fullSparqlQueryNode.jjtGetNumChildren();valuesQ_i++) {
                            Node valuesQuery = fullSparqlQueryNode.jjtGetChild(valuesQ_i);
                            if(((SimpleNode)valuesQuery).id == 23) { // VALUES clause
                                /** 
                                 * Found VALUES, append it to the DESCRIBE node and
                                 * remember its position so that it is removed last
                                 * without destroying list order.
                                 */
                                ASTValuesClause values = (ASTValuesClause)valuesQuery;
                                // Only the position of the last VALUES clause found is kept, and
                                // the removal happens after the scan so the indexes used while
                                // iterating stay valid.
                                pos = valuesQ_i;
                                describeQueryNode.jjtAddChild(values, describeQueryNode.jjtGetNumChildren());
                                values.jjtSetParent(values);
                            } //has values
                        } //values query looper
                    } //describe query
                } // describe query seeker
                // A pos of -1 means no VALUES clause was found next to a DESCRIBE query, so the
                // full query is left unchanged.
                if(pos>=0) {
                    fullSparqlQueryNode.jjtRemoveChild(pos);
                }
            } //full query clause
        } //all queries
    }

    /** 
     * Looks for DESCRIBE queries and transforms them, descending
     * into all other nodes.
     */
    private void transformDescribe(Node n, int position) throws RDFException {

        // A DESCRIBE node is replaced in place and not descended into, so its children are handled
        // only by rewriteDescribe.
        if(((SimpleNode)n).id == 11) { // DESCRIBE query
            ASTConstructQuery cqNode = rewriteDescribe((ASTDescribeQuery)n);
            Node n_parent = n.jjtGetParent();
            cqNode.jjtSetParent(n_parent); // add to existing tree
            // The CONSTRUCT node is added at the DESCRIBE node's own index in its parent, which is
            // why the child index is passed down through the recursion.
            n_parent.jjtAddChild(cqNode, position);
        } else {
            /** 
             * Continue to descend.
             */
            for(int i=0;i<n.jjtGetNumChildren(); i++) {
                transformDescribe(((Node)n.jjtGetChild(i)), i);
            }
        }
    }
    
    /** 
     * Rewrite the DESCRIBE query, this should read any query solution
     * parameters located in optional <code>WHERE {...}</code>, and 
     * must honor any LIMIT, OFFSET, ORDER BY or other values in the 
     * underlying SELECT query.
     * 
     * Unbound variables are NOT supported in the short hand DESCRIBE.
     */
    private ASTConstructQuery rewriteDescribe(ASTDescribeQuery n) throws RDFException {
        
        /** 
         * Check for a WHERE clause, this node won't exist for 
         * DESCRIBE queries that are defined without a selector.
         */
        boolean foundWhere = false;
        ASTGroupGraphPattern whereGraphNode = null;
        int position_i = 0;
        // Stops at the first group graph pattern; that node is the WHERE clause, and position_i
        // marks where the trailing nodes (such as migrated VALUES) begin.
        for(int i=0;i<n.jjtGetNumChildren() && !foundWhere;i++) {
            Node nodei = (Node)n.jjtGetChild(i);
            if(((SimpleNode)(nodei)).id == 48) { // group graph pattern
                /** 
                 * Found a WHERE clause, save.
                 */
                foundWhere = true;
                whereGraphNode = (ASTGroupGraphPattern)(nodei);
                position_i = i;
            }
        }
        
        /** 
         * Determine if we have any solution variable references so that 
         * we know if we can automatically select on the SPO variables.
         * This check also allows a basic range check for any solution 
         * variables that map to the selector portion of the DESCRIBE.
         */
        Set<ASTTripleAtom> visibleVariables = Collections.emptySet();
        // Without a WHERE clause the visible set stays empty, so any variable named in DESCRIBE
        // fails the undefined-variable check below and DESCRIBE * is rejected.
        if(foundWhere) {
            visibleVariables = OptimizerUtils.collectVisibleVars(whereGraphNode);
        }
        
        /** 
         * Scan for any other DESCRIBE <s> clauses.
         * Note: There may be zero defined selectors depending on the user query.
         */
        Set<ASTTripleAtom> describeVars;
        if(!n.getselDesc().isDescribeAll()) {
            
            describeVars = new HashSet<ASTTripleAtom>();
            for(int i=0;i<n.jjtGetNumChildren();i++) {
                Node tvar = (Node)n.jjtGetChild(i);
                // Selector atoms come first among the DESCRIBE node's children; the scan stops at
                // the first non-atom, so a query with no explicit selectors gives an empty set and
                // produces a CONSTRUCT with an empty union.
                if(((SimpleNode)tvar).id != 73) { 
                    break; // all triple vars are before WHERE 
                }
                describeVars.add( (ASTTripleAtom)tvar );
            }
        } else {
            /** 
             * Use all visible variables (bound or unbound) from the query 
             * as the selection variables.  We need at least one visible 
             * variable.
             */
            if(visibleVariables.size()>0) {
                // A copy is taken so that later changes to describeVars cannot touch the
                // visible-variable set, which is reused for the subselect projection.
                describeVars = new HashSet<ASTTripleAtom>(visibleVariables);
            } else {                
                /** 
                 * Throw exception, we know that we can't produce a description.
                 */
                throw new RDFException("DESCRIBE * cannot be used without visible query variables");
            }
            
        }
        
        /** 
         * Check for undeclared variables.
         */
        for(ASTTripleAtom atom : describeVars) {
            // Only variables are checked; constants such as IRIs may be described without
            // appearing in any WHERE clause.
            if(atom.type == 0) { // variable
                /** 
                 * A variable must exist in the solution.
                 */
                if(!visibleVariables.contains(atom)) {
                    throw new RDFException("Variable ?"+atom.name+" is undefined");
                }
            }
        }
        
        /** 
         * Output CONSTRUCT clause.
         */
        List<Node> constructTripleList = new ArrayList<Node>();
        List<Node> whereTripleList = new ArrayList<Node>();
        // A one-element array so that addConstructTriples can advance a shared counter; every
        // generated variable name carries its value, so variables from different blocks and
        // different described resources never collide.
        int [] counter = new int[]{0};
        // HashSet iteration order decides the order of the union branches and the counter
        // suffixes; the resulting graph does not depend on it.
        for(ASTTripleAtom atom : describeVars) {
            addConstructTriples(atom,constructTripleList,whereTripleList,counter);
        }
        
        /** 
         * Construct an appropriate CONSTRUCT query.
         */
        ASTConstructQuery cqNode = new ASTConstructQuery(10);
        SparqlSelectDescriptor desc = new SparqlSelectDescriptor();
        // The descriptor lists SUBJ, PRED, OBJ and GRAPH as fixed selection names for the
        // CONSTRUCT result, independent of the generated P#n/O#n variables.
        ASTTripleAtom all1 = new ASTTripleAtom(73);
        all1.type = 0;
        all1.name = "SUBJ";
        ASTTripleAtom all2 = new ASTTripleAtom(73);
        all2.type = 0;
        all2.name = "PRED";
        ASTTripleAtom all3 = new ASTTripleAtom(73);
        all3.type = 0;
        all3.name = "OBJ";
        ASTTripleAtom all4 = new ASTTripleAtom(73);
        all4.type = 0;
        all4.name = "GRAPH";
        desc.addSelection(all1,null);
        desc.addSelection(all2,null);
        desc.addSelection(all3,null);
        desc.addSelection(all4,null);
        cqNode.setselDesc(desc);
        // The FROM and FROM NAMED sources of the DESCRIBE carry over unchanged, so the rewritten
        // query reads the same datasets.
        cqNode.setsourceDesc(n.getsourceDesc()); //FROM, FROM NAMED
        /** 
         * CONSTRUCT template.
         */
        ASTConstructTemplate constructNode = new ASTConstructTemplate(59);
        // The template must be child 0 and the WHERE pattern child 1 of the CONSTRUCT node; VALUES
        // clauses are then appended from index 2.
        cqNode.jjtAddChild(constructNode, 0);
        constructNode.jjtSetParent(cqNode);
        /** 
         * Output triples:
         */
        Node last_ast = null;
        if(constructTripleList.size()>0) {
            int setpos = 0;
            for(int i=0;i<constructTripleList.size();i++) {       
                Node constructTripleN = constructTripleList.get(i);
                // Quads nodes (GRAPH templates) are added directly to the template and break the
                // chain of triples blocks, because a following triples block must not hang under a
                // quads node.
                if(((SimpleNode)constructTripleN).id == 46) { // quads not triples
                    /** 
                     * Found a GRAPH, add it.
                     */
                    constructNode.jjtAddChild(constructTripleN, setpos++);
                    constructTripleN.jjtSetParent(constructNode);
                    last_ast = null;
                    continue;
                } 

                /** 
                 * Chain consecutive triples blocks: each further block is
                 * hung under the previous one as its fourth child.
                 */
              Node cloned_constructTripleN = constructTripleN.cloneSubTree();
                if(last_ast!=null) {
                    // add to the third node
                    last_ast.jjtAddChild(cloned_constructTripleN, 3);
                    cloned_constructTripleN.jjtSetParent(last_ast);
                } else { 
                    constructNode.jjtAddChild(cloned_constructTripleN, setpos++);
                    cloned_constructTripleN.jjtSetParent(constructNode);
                }
                last_ast = cloned_constructTripleN;
            }
        }
        /** 
         * Build new WHERE graph search pattern.
         */
        final ASTGroupGraphPattern whereQueryNode = new ASTGroupGraphPattern(48);
        int cb = 0;
        /** 
         * Original WHERE part:
         */
        if(foundWhere) {
            /** 
             * This looks for any bindings for solution sequences and makes
             * a subquery to honor any offset, limit or ordering.
             */
            final ASTGraphPatternNotTriples optionalNode = new ASTGraphPatternNotTriples(49);
            // The original WHERE pattern comes first, so its bindings are joined with the union of
            // describe patterns that follows.
            whereQueryNode.jjtAddChild(optionalNode, cb++); // first
            optionalNode.jjtSetParent(whereQueryNode);
            // A solution modifier (LIMIT, OFFSET, ORDER BY and so on) must apply to the original
            // solutions, not to the described triples, so the original WHERE is wrapped in a
            // subselect that carries it.
            if(n.getsolnMod().solnModExists()) {
                /** 
                 * If the solution modifier exists then build a dedicated
                 * select query.
                 */
                ASTGroupGraphPattern containerQuery = new ASTGroupGraphPattern(48);
                optionalNode.jjtAddChild(containerQuery,0);
                containerQuery.jjtSetParent(optionalNode);
                final ASTSelectQuery subselectQuery = new ASTSelectQuery(7);
                containerQuery.jjtAddChild(subselectQuery,0);
                subselectQuery.jjtSetParent(containerQuery);
                /** 
                 * Set the selection variables and source descriptors.
                 */
                SparqlSelectDescriptor desc2 = new SparqlSelectDescriptor();
                // The subselect projects every visible variable, so each one stays bound for the
                // outer join with the describe patterns.
                for(ASTTripleAtom v:visibleVariables) {
                    desc2.addSelection(v,null);
                }
                subselectQuery.setselDesc(desc2);
                subselectQuery.setsourceDesc(n.getsourceDesc()); //FROM, FROM NAMED
                /** 
                 * Embed the solution modifier.
                 */
                subselectQuery.setsolnMod(n.getsolnMod());
                ASTSelectClause selectClause = new ASTSelectClause(8);
                subselectQuery.jjtAddChild(selectClause,0);
                selectClause.jjtSetParent(subselectQuery);
                /** 
                 * Hook WHERE condition and move to sub select query.
                 */
                subselectQuery.jjtAddChild(whereGraphNode,1);
                whereGraphNode.jjtSetParent(subselectQuery);
                /** 
                 * Migrate the remaining nodes after the WHERE clause.
                 */
                for(int migration_pos = 2, p=position_i+1; p<n.jjtGetNumChildren(); p++,migration_pos++) {
                    Node vc = n.jjtGetChild(p);
                    subselectQuery.jjtAddChild(vc,migration_pos);
                    vc.jjtSetParent(subselectQuery);
                } // end migrate remaining nodes
            } 
            /** 
             * Hook where query.
             */
            else {
                // attach directly 
                optionalNode.jjtAddChild(whereGraphNode,0);
                whereGraphNode.jjtSetParent(optionalNode);
            }
        }
        /** 
         * UNION groups part:
         */
        final ASTGraphPatternNotTriples graphPatternUnionsList[] = new ASTGraphPatternNotTriples [2];
        graphPatternUnionsList[0] = new ASTGraphPatternNotTriples(49);
        whereQueryNode.jjtAddChild(graphPatternUnionsList[0], cb++);
        graphPatternUnionsList[0].jjtSetParent(whereQueryNode);
        /** 
         * This group node wraps the union.
         */
        final ASTGroupGraphPattern container_node = new ASTGroupGraphPattern(48);
        graphPatternUnionsList[0].jjtAddChild(container_node,0);
        container_node.jjtSetParent(graphPatternUnionsList[0]);
        graphPatternUnionsList[1] = new ASTGraphPatternNotTriples(49);
        container_node.jjtAddChild(graphPatternUnionsList[1], 0);
        graphPatternUnionsList[1].jjtSetParent(container_node);
        // add union
        final ASTUnionGraphPattern unionGraphPattern = new ASTUnionGraphPattern(55);
        graphPatternUnionsList[1].jjtAddChild(unionGraphPattern,0);
        unionGraphPattern.jjtSetParent(graphPatternUnionsList[1]);
        // one group per where triple
        for(int i=0;i<whereTripleList.size();i++) {
            final ASTGroupGraphPattern gNode = new ASTGroupGraphPattern(48);
            Node whereTripleNode = whereTripleList.get(i);
            gNode.jjtAddChild(whereTripleNode,0);
            whereTripleNode.jjtSetParent(gNode);
            unionGraphPattern.jjtAddChild(gNode,i);
            gNode.jjtSetParent(unionGraphPattern);
        }
        // attach query to construct
        cqNode.jjtAddChild(whereQueryNode, 1);
        whereQueryNode.jjtSetParent(cqNode);
        /** 
         * If there is no solution modifier then migrate the 
         * VALUES to the CONSTRUCT query.
         */
        if(!n.getsolnMod().solnModExists()) {
            /** 
             * Migrate values when there is no sub-query being built.
             * Otherwise the values were moved into the subselect query
             * above.
             */
            int migration_pos = 2;
            for(int p=position_i+1; p<n.jjtGetNumChildren(); p++) {
                Node tnode = ((Node)n).jjtGetChild(p);
                // Only VALUES nodes are moved here; other trailing children of the DESCRIBE node
                // are not carried into the CONSTRUCT query.
                if(((SimpleNode)tnode).id == 23) { // VALUES clause
                    cqNode.jjtAddChild(tnode, migration_pos++);
                    tnode.jjtSetParent(cqNode);
                }
            }
        }
        return cqNode;
    }

    /** Add construct triples that duplicate an input ASTTripleAtom 
     * to a provided list of result triples.
     * 
     * The triples written to the specified <code>constructTripleList</code>
     * duplicate the same order for each node as visited in the 
     * WHERE query.  The result of the DESCRIBE is, however, not ordered.
     * 
     * <pre>
     * DESCRIBE &lt;X&gt;
     *     
     * CONSTRUCT {
     *    &lt;X&gt; ?P#0 ?O#0
     *    ?S#1 ?P#1 &lt;X&gt;
     * }
     * WHERE {
     *    {
     *       &lt;X&gt; ?P#0 ?O#0
     *    } UNION {
     *       ?S#1 ?P#1 &lt;X&gt;
     *    }
     * }
     * </pre>
     * 
     * With <code>includeNG=true</code> the same two patterns are added once
     * more, each wrapped in a GRAPH pattern over a generated graph variable,
     * so that triples from named graphs are returned as well.
     */
    private void addConstructTriples
    (
        final ASTTripleAtom inputASTTripleAtom,
        final List<Node> constructTripleList,
        final List<Node> whereTripleList,
        final int [] counter
    )
    {

        // This adds a block like:
        // CONSTRUCT { <var> ?p ?o . } ==> SELECT ?p ?o WHERE { <var> ?p ?o . }
        {
            
            /** 
             *  Dump left hand triples of form:
             *  <var> ?p ?o
             */
            ASTTriplesBlock constructTripleA = new ASTTriplesBlock(47);
            
            // This is a clone, not the input atom, because the input is still a child of the
            // DESCRIBE node and is reused by the object-side pattern below.
            ASTTripleAtom tripleA_subj = (ASTTripleAtom) inputASTTripleAtom.cloneNode();
            ASTTripleAtom tripleA_pred = new ASTTripleAtom(73);
            tripleA_pred.type = 0;
            // The predicate and object names share the current counter value, so ?P#n and ?O#n
            // belong to one block only. For example, the first resource yields P#0/O#0, then
            // S#1/P#1.
            tripleA_pred.name = "P#"+(counter[0]);
            ASTTripleAtom tripleA_obj = new ASTTripleAtom(73);
            tripleA_obj.type = 0;
            tripleA_obj.name = "O#"+(counter[0]);
    
    
            // build triple node
            constructTripleA.jjtSetInitCapacity(3);
            constructTripleA.jjtAddChild(tripleA_subj, 0);
            tripleA_subj.jjtSetParent(constructTripleA);
    
            constructTripleA.jjtAddChild(tripleA_pred, 1);
            tripleA_pred.jjtSetParent(constructTripleA);
    
            constructTripleA.jjtAddChild(tripleA_obj, 2);
            tripleA_obj.jjtSetParent(constructTripleA);
    
    
            constructTripleList.add( constructTripleA );
            // The same block object goes into both lists. The CONSTRUCT side later uses a clone of
            // it (cloneSubTree in rewriteDescribe), because a node can have only one parent and
            // the WHERE union takes this instance.
            whereTripleList.add(constructTripleA); // same!
            
            // The counter is bumped after each block, so the subject-side and object-side patterns
            // of one resource use distinct variables: two per resource, or four with named graphs.
            counter[0]++;
            
        }
        
        
        {
            
            /** 
             *  Dump right hand triples of form:
             *  ?s ?p <var>
             */
            ASTTriplesBlock constructTripleB = new ASTTriplesBlock(47);
            ASTTripleAtom tripleB_subj = new ASTTripleAtom(73);
            tripleB_subj.type = 0;
            tripleB_subj.name = "S#"+(counter[0]);
            ASTTripleAtom tripleB_pred = new ASTTripleAtom(73);
            tripleB_pred.type = 0;
            tripleB_pred.name = "P#"+(counter[0]);
            ASTTripleAtom tripleB_obj = (ASTTripleAtom)inputASTTripleAtom.cloneNode();
    
            // build triple node
            constructTripleB.jjtSetInitCapacity(3);
            constructTripleB.jjtAddChild(tripleB_subj, 0);
            tripleB_subj.jjtSetParent(constructTripleB);
    
            constructTripleB.jjtAddChild(tripleB_pred, 1);
            tripleB_pred.jjtSetParent(constructTripleB);
    
            constructTripleB.jjtAddChild(tripleB_obj, 2);
            tripleB_obj.jjtSetParent(constructTripleB);
    
            constructTripleList.add( constructTripleB );
            whereTripleList.add(constructTripleB); // same!
            
            counter[0]++;
            
        }
        
        // With named graphs enabled, each resource adds two more union branches and two quads
        // templates, giving four entries in each list instead of two.
        if(includeNG) {
            
            {
                /** 
                 *  Dump left hand triples of form:
                 *  GRAPH ?g {
                 *    <var> ?p ?o
                 *  }
                 *
                 */
                
                
                ASTTriplesBlock constructTripleA_T = new ASTTriplesBlock(47);
                
                
                ASTTripleAtom tripleA_subj = (ASTTripleAtom) inputASTTripleAtom.cloneNode();
                ASTTripleAtom tripleA_pred = new ASTTripleAtom(73);
                tripleA_pred.type = 0;
                tripleA_pred.name = "P#"+(counter[0]);
                ASTTripleAtom tripleA_obj = new ASTTripleAtom(73);
                tripleA_obj.type = 0;
                tripleA_obj.name = "O#"+(counter[0]);
                
                // build triple node
    
                constructTripleA_T.jjtSetInitCapacity(3);
                constructTripleA_T.jjtAddChild(tripleA_subj, 0);
                tripleA_subj.jjtSetParent(constructTripleA_T);
        
                constructTripleA_T.jjtAddChild(tripleA_pred, 1);
                tripleA_pred.jjtSetParent(constructTripleA_T);
        
                constructTripleA_T.jjtAddChild(tripleA_obj, 2);
                tripleA_obj.jjtSetParent(constructTripleA_T);
            
            
    
                // Need a GraphPatternNotTriple node
                // two step process add a GRAPH and add GROUP with TRIPLES in it:
                ASTGraphPatternNotTriples graphpatternInner = new ASTGraphPatternNotTriples(49);
                
                ASTGraphGraphPattern gggpNode = new ASTGraphGraphPattern(51);
                
                ASTTripleAtom gVar = new ASTTripleAtom(73);
                gVar.type = 0;
                gVar.name = "G#"+(counter[0]);
                
                ASTGroupGraphPattern gggpNodeGROUP = new ASTGroupGraphPattern(48);
                graphpatternInner.jjtSetInitCapacity(1); 
                graphpatternInner.jjtAddChild(gggpNode, 0);
                gggpNode.jjtSetParent(graphpatternInner);
                
                gggpNode.jjtSetInitCapacity(2); 
                gggpNode.jjtAddChild(gVar,0);
                gVar.jjtSetParent(gggpNode);
                
                gggpNode.jjtAddChild(gggpNodeGROUP,1);
                gggpNodeGROUP.jjtSetParent(gggpNode);
                
               // rebuild proper node
                gggpNodeGROUP.jjtSetInitCapacity(1);
                gggpNodeGROUP.jjtAddChild(constructTripleA_T,0);
                constructTripleA_T.jjtSetParent(gggpNodeGROUP);
                
                // Only the GRAPH-wrapped pattern goes into the WHERE list. The CONSTRUCT list
                // receives a separate quads node built from copies, since the WHERE instance is
                // now parented under the GRAPH group.
                whereTripleList.add(graphpatternInner);
                // the CONSTRUCT side gets its own copy of the triples block
                 
                ASTTriplesBlock constructTripleA_T_COPY = (ASTTriplesBlock)constructTripleA_T.cloneSubTree();
                
                
                
                // construct block with triples 
    
                ASTQuadsNotTriples constructTripleA = new ASTQuadsNotTriples(46);
                // The graph variable is cloned so the CONSTRUCT quads and the WHERE GRAPH pattern
                // each own their node but still share the name G#n, which links the constructed
                // quad to the graph that matched.
                ASTTripleAtom gVar_CONST = (ASTTripleAtom)gVar.cloneNode();  
                
                // build triple node
                constructTripleA.jjtSetInitCapacity(2);
                constructTripleA.jjtAddChild(gVar_CONST, 0);
                 gVar_CONST.jjtSetParent(constructTripleA);
        
                constructTripleA.jjtAddChild(constructTripleA_T_COPY, 1);
                constructTripleA_T_COPY.jjtSetParent(constructTripleA);
                
                constructTripleList.add(constructTripleA);
    
                // Advances past the G#n/P#n/O#n names used by this named-graph block.
                counter[0]++;
                
                
            
            }
            
            {
                
                /** 
                 *  Dump right hand triples of form:
                 *  GRAPH ?g {
                 *    ?s ?p <var>
                 *  }
                 */
                
                
                ASTTriplesBlock constructTripleB_T = new ASTTriplesBlock(47);
                
                ASTTripleAtom tripleB_subj = new ASTTripleAtom(73);
                tripleB_subj.type = 0;
                tripleB_subj.name = "S#"+(counter[0]);
                ASTTripleAtom tripleB_pred = new ASTTripleAtom(73);
                tripleB_pred.type = 0;
                tripleB_pred.name = "P#"+(counter[0]);
                ASTTripleAtom tripleB_obj = (ASTTripleAtom)inputASTTripleAtom.cloneNode();
                
                // build triple node

                constructTripleB_T.jjtSetInitCapacity(3);
                constructTripleB_T.jjtAddChild(tripleB_subj, 0);
                tripleB_subj.jjtSetParent(constructTripleB_T);
        
                constructTripleB_T.jjtAddChild(tripleB_pred, 1);
                tripleB_pred.jjtSetParent(constructTripleB_T);
        
                constructTripleB_T.jjtAddChild(tripleB_obj, 2);
                tripleB_obj.jjtSetParent(constructTripleB_T);
            
            

                // Need a GraphPatternNotTriple node
                // two step process add a GRAPH and add GROUP with TRIPLES in it:
                ASTGraphPatternNotTriples graphpatternInner = new ASTGraphPatternNotTriples(49);
                
                ASTGraphGraphPattern gggpNode = new ASTGraphGraphPattern(51);
                
                ASTTripleAtom gVar = new ASTTripleAtom(73);
                gVar.type = 0;
                gVar.name = "G#"+(counter[0]);
                        
                ASTGroupGraphPattern gggpNodeGROUP = new ASTGroupGraphPattern(48);
                graphpatternInner.jjtSetInitCapacity(1); 
                graphpatternInner.jjtAddChild(gggpNode, 0);
                gggpNode.jjtSetParent(graphpatternInner);
                
                gggpNode.jjtSetInitCapacity(2); 
                gggpNode.jjtAddChild(gVar,0);
                gVar.jjtSetParent(gggpNode);
                
                gggpNode.jjtAddChild(gggpNodeGROUP,1);
                gggpNodeGROUP.jjtSetParent(gggpNode);
               
               // rebuild proper node
               gggpNodeGROUP.jjtSetInitCapacity(1);
               gggpNodeGROUP.jjtAddChild(constructTripleB_T,0);
               constructTripleB_T.jjtSetParent(gggpNodeGROUP);
                 
                whereTripleList.add(graphpatternInner);
                // the CONSTRUCT side gets its own copy of the triples block
                 
                ASTTriplesBlock constructTripleB_T_COPY = (ASTTriplesBlock)constructTripleB_T.cloneSubTree();
                
                // construct block with triples 
    
                ASTQuadsNotTriples constructTripleB = new ASTQuadsNotTriples(46);
                ASTTripleAtom gVar_CONST = (ASTTripleAtom)gVar.cloneNode();
                
                // build triple node
                constructTripleB.jjtSetInitCapacity(2);
                constructTripleB.jjtAddChild(gVar_CONST, 0);
                 gVar_CONST.jjtSetParent(constructTripleB);
                
                constructTripleB.jjtAddChild(constructTripleB_T_COPY, 1);
                constructTripleB_T_COPY.jjtSetParent(constructTripleB);
                
                constructTripleList.add(constructTripleB);
                
                counter[0]++;
                
            
            }
            
        } // end named graphs
        
    }

}
