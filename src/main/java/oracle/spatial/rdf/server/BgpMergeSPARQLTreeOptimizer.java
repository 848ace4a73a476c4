package oracle.spatial.rdf.server;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * A SPARQL tree optimizer which merges the BGPs of compatible parent/child
 * and sibling nodes of the SPARQL tree.
 * <p>
 *
 * This optimizer traverses the tree and with each pass of the tree merges at most one pair of nodes.
 * The process of traversing the tree is repeated while the tree changes.
 */
public class BgpMergeSPARQLTreeOptimizer implements SPARQLTreeOptimizer {
    /**
     * Thrown when the merge loop reaches MAX_ITERS.
     */
    private static final String MAX_ITERS_ERROR =
            "Error optimizing SPARQL Tree: max iterations reached while removing empty nodes";

    /**
     * Maximum number of iterations that should be performed while optimizing
     * a SPARQL tree, to prevent infinite loop.
     */
    private static final int MAX_ITERS = 10000;
    private SQLGenContext ctx;

    /**
     * Instantiates a new BGP merge SPARQL tree optimizer.
     *
     * @param ctx The SQL generation context
     */
    public BgpMergeSPARQLTreeOptimizer(SQLGenContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public SPARQLTreeNode optimizeTree(SPARQLTreeNode root) throws RDFException {
        int numIters = 0;

        boolean treeChanged = true;
        while (!root.isEmpty() && treeChanged && numIters < MAX_ITERS) {
            treeChanged = mergeSingleNodePair(root);
            numIters++;
        }

        // Throws when MAX_ITERS passes were used, even if the last pass would have been the final
        // change.
        if (numIters >= MAX_ITERS) {
            throw new RDFException(MAX_ITERS_ERROR);
        }

        // reset the variable lists, since triples blocks may have moved between nodes
        root.resetVarLists();

        return root;
    }

    /**
     * Attempts to merge one pair of nodes by traversing the tree depth first.
     * If one pair of nodes is merged, this method immediately returns.
     * <p>
     * Each node is evaluated first to see if its first child can be merged into it.
     * If not, adjacent pairs of its children are checked from left to right, and a
     * right child is merged into its left sibling.
     *
     * @param root The root of the SPARQL tree on which to look for a merge opportunity
     * @return true if a pair of nodes was merged; false otherwise
     * @throws RDFException
     */
    private boolean mergeSingleNodePair(SPARQLTreeNode root) throws RDFException {
        // traverse the tree depth-first and merge the first mergeable pair found
        Stack<SPARQLTreeNode> nodeEvalStack = new Stack<SPARQLTreeNode>();
        nodeEvalStack.push(root);
        while (!nodeEvalStack.isEmpty()) {
            // first check if a pair of nodes parent-child can be merged
            SPARQLTreeNode node = nodeEvalStack.pop();
            if (node.getNumChildren() > 0) {
                if (isParentMergeCandidate(node)) {
                    SPARQLTreeNode firstChild = node.getChild(0);
                    // The child must share a mandatory variable with the parent and must not hit
                    // one of the parent's optional variables. Graph context and bind variables
                    // must also agree.
                    if (isRightMergeCandidate(firstChild) && overlapsWithVars(node, firstChild)
                            && !overlapsWithOptVars(node, firstChild) && namedGraphCompatible(node, firstChild)
                            && bindVariableCompatible(node, firstChild)) {
                        // left-join firstChild to its parent before checking other children
                        mergeNodeBGPs(node, firstChild);
                        // remove firstChild since it was merged
                        node.removeChild(0);
                        return true;
                    }
                }

                if (safeForChildMerges(node)) {
                    // if a parent-child merge can't be performed, then check if the child
                    // pairs of the current node can be merged, from left to right
                    for (int i = 0; i < (node.getNumChildren() - 1); i++) {
                        SPARQLTreeNode leftChild = node.getChild(i);
                        SPARQLTreeNode rightChild = node.getChild(i + 1);
                        if (isLeftMergeCandidate(leftChild) && isRightMergeCandidate(rightChild)
                                && overlapsWithVars(leftChild, rightChild) && !overlapsWithOptVars(leftChild, rightChild)
                                && namedGraphCompatible(leftChild, rightChild)
                                && bindVariableCompatible(leftChild, rightChild)) {
                            // merge right child into left before continuing
                            mergeNodeBGPs(leftChild, rightChild);
                            // remove rightChild as it was merged
                            node.removeChild(i + 1);
                            return true;
                        }
                    }
                }

            }
            // push children onto stack; the last child will be evaluated first
            for (int i = 0; i < node.getNumChildren(); i++) {
                nodeEvalStack.push(node.getChild(i));
            }
        }
        return false;
    }

    private boolean namedGraphCompatible(SPARQLTreeNode n1, SPARQLTreeNode n2) {
        boolean namedGraphCompatible = true;

        // don't merge when graph information does not match
        if (n1.isGraphQuery() != n2.isGraphQuery()) {
            namedGraphCompatible = false;
        } else if (n1.isGraphQuery() && !n1.getActiveGraph().equals(n2.getActiveGraph())) {
            namedGraphCompatible = false;
        }
        return namedGraphCompatible;
    }

    /**
     * Gathers plain and bind variables from triples, the active graph and filters of each node,
     * then checks both directions for conflicts.
     */
    private boolean bindVariableCompatible(SPARQLTreeNode n1, SPARQLTreeNode n2) {
        // gather variables
        HashSet<ASTTripleAtom> n1Vars = new HashSet<ASTTripleAtom>();
        Set<ASTTripleAtom> n1BindVars = new HashSet<ASTTripleAtom>();
        extractVarSets(n1, n1Vars, n1BindVars);

        HashSet<ASTTripleAtom> n2Vars = new HashSet<ASTTripleAtom>();
        Set<ASTTripleAtom> n2BindVars = new HashSet<ASTTripleAtom>();
        extractVarSets(n2, n2Vars, n2BindVars);

        // check n1 bind vars for conflicts with n2
        for (ASTTripleAtom n1BindVar : n1BindVars) {
            if (bindVarHasConflict(n1BindVar, n2Vars, n2BindVars)) {
                return false;
            }
        }
        // check n2 bind vars too
        for (ASTTripleAtom n2BindVar : n2BindVars) {
            if (bindVarHasConflict(n2BindVar, n1Vars, n1BindVars)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Note: the same id associated to the same variable name is not considered a conflict.
     */
    private boolean bindVarHasConflict(ASTTripleAtom srcAtom, Set<ASTTripleAtom> varSet,
            Set<ASTTripleAtom> bindVarSet) {
        ASTTripleAtom.BindVar srcBindVar = srcAtom.getBindVar();
        // check for bindVar name/Id match in bindVar set
        for (ASTTripleAtom dstAtom : bindVarSet) {
            ASTTripleAtom.BindVar dstBindVar = dstAtom.getBindVar();
            if (dstBindVar.bvName != null && dstBindVar.bvName.equals(srcBindVar.bvName)) {
                // two variables have same name
                if (dstBindVar.bvId != srcBindVar.bvId) {
                    // two variables that are different hence, can't merge
                    return true;
                }
            }
        }

        // check for name match
        for (ASTTripleAtom v : varSet) {
            if (v.name.equals(srcBindVar.bvName)) {
                return true;
            }
        }
        return false;
    }

    private void extractVarSets(SPARQLTreeNode node, Set<ASTTripleAtom> varSet, Set<ASTTripleAtom> bindVarSet) {
        List<SPARQLTriplesBlock> tbList = node.getBGPTriplesBlocks();
        for (SPARQLTriplesBlock tb : tbList) {
            ASTTripleAtom[] atoms = new ASTTripleAtom[] { tb.getSubject(), tb.getPredicate(), tb.getObject() };
            for (int i = 0; i < atoms.length; i++) {
                // 0: variable atom, 9: bound variable atom
                if (atoms[i].type == 0) {
                    varSet.add(atoms[i]);
                } else if (atoms[i].type == 9) {
                    bindVarSet.add(atoms[i]);
                }
            }
        }
        ASTTripleAtom activeGraph = node.getActiveGraph();
        if (activeGraph != null) {
            if (activeGraph.type == 0) {
                varSet.add(activeGraph);
            } else if (activeGraph.type == 9) {
                bindVarSet.add(activeGraph);
            }
        }
        for (Filter filter : node.getAllFilters()) {
            for (ASTTripleAtom atom : OptimizerUtils.collectAllVariables(filter.getFilterTree())) {
                if (atom.type == 0) {
                    varSet.add(atom);
                } else if (atom.type == 9) {
                    bindVarSet.add(atom);
                }
            }
        }
    }

    /**
     * True when any mandatory variable of the right node is optional on the left; merging would
     * then bind it as mandatory.
     */
    private boolean overlapsWithOptVars(SPARQLTreeNode leftChild, SPARQLTreeNode rightChild) {
        Set<String> leftOptVars = leftChild.getOptionalBGPVars();
        for (String var : rightChild.getBGPVars()) {
            if (leftOptVars.contains(var)) {
                return true;
            }
        }
        return false;
    }

    private boolean overlapsWithVars(SPARQLTreeNode leftChild, SPARQLTreeNode rightChild) {
        Set<String> leftMandVars = leftChild.getBGPVars();
        for (String var : rightChild.getBGPVars()) {
            if (leftMandVars.contains(var)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An OPTIONAL node's mandatory triples become optional in keepNode. Optional triples stay
     * optional, and all filters move across unchanged.
     */
    private void mergeNodeBGPs(SPARQLTreeNode keepNode, SPARQLTreeNode discNode) throws RDFException {
        // move the triples blocks and filters of discNode into keepNode
        List<SPARQLTriplesBlock> mandTbs = discNode.getBGPMandatoryTriplesBlocks();
        // type 1: OPTIONAL node
        if (discNode.getType() == 1) {
            for (SPARQLTriplesBlock tb : mandTbs) {
                keepNode.addOptionalTriplesBlock(tb);
            }
        } else {
            for (SPARQLTriplesBlock tb : mandTbs) {
                keepNode.addTriplesBlock(tb);
            }
        }
        for (SPARQLTriplesBlock tb : discNode.getBGPOptionalTriplesBlocks()) {
            keepNode.addOptionalTriplesBlock(tb);
        }
        for (Filter filter : discNode.getAllFilters()) {
            keepNode.addFilter(filter);
        }
    }

    private boolean isParentMergeCandidate(SPARQLTreeNode node) {
        // parent must be simple node, can't be Graph
        if (node instanceof SimpleSPARQLTreeNode) {
            // parent node must be type GROUP
            if (node.getType() == 0) {
                // parent BGP cannot be empty
                if (!node.getBGPMandatoryTriplesBlocks().isEmpty()) {
                    // parent must have at least one child to be a candidate
                    if (node.getNumChildren() > 0) {
                        // all filters must be safe for merger
                        if (filtersSafeForMerge(node)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean isLeftMergeCandidate(SPARQLTreeNode node) {
        // a node is a valid left-merge candidate
        // if it is a simple (non-graph) group node without children
        // and with its own mandatory BGP elements
        if (node instanceof SimpleSPARQLTreeNode) {
            if (node.getType() == 0) {
                if (!node.getBGPMandatoryTriplesBlocks().isEmpty()) {
                    if (node.getNumChildren() == 0) {
                        // all filters must be safe for merger
                        if (filtersSafeForMerge(node)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Merging is allowed only if optStreeMerge is on, or spmStreeMerge is on and the node uses an
     * SVP or PCN property. An OPTIONAL leaf qualifies only with exactly one triple and no filters,
     * so it can become a single optional block.
     */
    private boolean isRightMergeCandidate(SPARQLTreeNode node) {
        // right arg of left-merge must be simple and not parent
        if ((ctx.optStreeMerge) || ctx.spmStreeMerge && nodeHasSvpOrPcnProperty(node)) {
            if (node instanceof SimpleSPARQLTreeNode) {
                if (node.getNumChildren() == 0) {
                    if (node.getType() == 0) {
                        if (filtersSafeForMerge(node)) {
                            return true;
                        }
                    } else if (node.getType() == 1) {
                        if (node.getAllFilters().isEmpty() && node.getBGPTriplesBlocks().size() == 1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // checks whether a constant predicate of the node matches an SVP or PCN property
    private boolean nodeHasSvpOrPcnProperty(SPARQLTreeNode node) {
        for (SPARQLTriplesBlock tb : node.getBGPTriplesBlocks()) {
            ASTTripleAtom pred = tb.getPredicate();
            // 1: value atom
            if (pred.type == 1) {
                // The constant's name is mapped through URImap before matching.
                String predName = ctx.URImap.get(pred.name);
                // check against the SVP property paths
                for (Set<String> svpPropSet : ctx.svpPropSetMap.values()) {
                    for (String pidUri : svpPropSet) {
                        if (QueryUtils.predMatchesSpmPid(predName, pidUri)) {
                            return true;
                        }
                    }
                }
                // check against the PCN property paths
                for (Map.Entry<String, List<String>> propListAry : ctx.sortedPcnPropList) {
                    List<String> propList = propListAry.getValue();
                    for (String propListVal : propList) {
                        if (QueryUtils.predMatchesSpmPid(predName, propListVal)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * A filter with EXISTS may only refer to variables bound in this node's BGP or its graph
     * variable; otherwise moving it could change what it sees. Filters without EXISTS are not
     * checked.
     */
    private boolean filtersSafeForMerge(SPARQLTreeNode node) {
        // collects valid filter scope variables
        // defined by triples, containing graph vars, or graph bound vars
        Set<String> varSet = node.getBGPVars();
        
        // allow bound variable graph variables too
        ASTTripleAtom activeGraph = node.getActiveGraph();
        if (activeGraph != null) {
            if ((activeGraph.type == 0) || (activeGraph.type == 9)) {
                varSet.add(activeGraph.name);
            }
        }

        // need to check that exists patterns don't contain any out-of-scope variables
        // for the parent node to be merged
        for (Filter filter : node.getAllFilters()) {
            if (filter.containsExists()) {
                for (ASTTripleAtom var : OptimizerUtils.collectAllVariables(filter.getFilterTree())) {
                    if (!varSet.contains(var.name)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean safeForChildMerges(SPARQLTreeNode node) {
        // child merges are limited to SimpleSPARQLTreeNode
        if (node instanceof SimpleSPARQLTreeNode) {
            return true;
        }
        return false;
    }
}
