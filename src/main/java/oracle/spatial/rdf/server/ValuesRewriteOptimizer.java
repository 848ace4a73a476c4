package oracle.spatial.rdf.server;

import java.util.LinkedList;
import java.util.Queue;

import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Implements an optimization that rewrites inline VALUES blocks
 * into UNION graph patterns.
 */
public class ValuesRewriteOptimizer implements SparqlQueryOptimizer {

    /**
     * Cap on rewrite passes. Reaching it is reported as a parse error.
     */
    private static final int MAX_ITERS = 10000;

    @Override
    public Node optimizeQuery(Node parseTree) throws RDFException, ParseException {
        Node newTree = parseTree;
        int numIters = 0;
        boolean singleFound = true;
        
        // Each pass expands one inline VALUES block and then starts over, since the tree has
        // changed. The loop ends on the first pass that finds no block.
        while (singleFound && numIters < MAX_ITERS) {
            singleFound = removeSingleValues(newTree, 0);
            numIters++;
        }

        if (numIters >= MAX_ITERS) {
            throw new ParseException("ValuesRewriteOptimizer: entered infinite loop when " +
                                     "optimizing query tree");
        }

        return newTree;
    }

    /** Modifies the tree to expand the first inline VALUES block found in the tree to a Union.
     *  Returns true if it modified the tree.
     */
    private boolean removeSingleValues(Node parseTree, Integer index) throws ParseException {
        // Breadth-first walk. indices runs in step with queue and holds each node's position under
        // its parent, which is where the union node goes.
        Queue<Node> queue = new LinkedList<Node>();
        queue.offer(parseTree);
        Queue<Integer> indices = new LinkedList<Integer>();
        indices.offer(index);

        boolean modified = false;
        while (!queue.isEmpty() && !modified) {
            SimpleNode curNode = (SimpleNode)queue.remove();
            Integer curIndex = indices.remove();

            // inline data node
            if (curNode.id == 24) {
                modified = true;
                SimpleNode dataBlock = (SimpleNode)curNode.jjtGetChild(0);
                // data block value node
                if (dataBlock.id != 25) {
                    throw new ParseException("ValuesRewriteOptimizer: unexpected node " +
                                            "type found under JJTInlineData");
                }

                removeValues(curNode.jjtGetParent(), curIndex, dataBlock);
            }

            // Children are queued only while nothing has been rewritten, so at most one block
            // changes per pass.
            if (!modified) {
                for (int i = 0; i < curNode.jjtGetNumChildren(); i++) {
                    queue.offer(curNode.jjtGetChild(i));
                    indices.offer(i);
                }
            }
        }

        return modified;
    }

    /** Converts the VALUES datablock into a single UNION GGP node and makes it
     *  a child of the parent node at the given index.
     */
    private void removeValues(Node parent, int index, Node dataBlock) throws ParseException {
        ASTGraphPatternNotTriples gnode = OptimizerUtils.buildUnionGGP(dataBlock);

        // The union node takes the inline data node's slot under the same parent.
        parent.jjtAddChild(gnode, index);
        gnode.jjtSetParent(parent);
    }
}
