/*
 * Rewrites comparisons of a GeoSPARQL distance result against a constant into a single
 * withinDistance call by editing the parse tree in place. optimizeQuery runs two fixed-point
 * loops, first for the distance form that carries a unit argument, then for the metricDistance
 * form, which is given the unit name M. Each pass walks the tree depth first and splices a rebuilt
 * function node into the slot held by the matched comparison node. Two single-element arrays carry
 * back whether anything changed and what the current root is, so a rewrite at the root can replace
 * it.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ASTComparisonOperator;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Rewrites geosparql distance filters into geo:withinDistance calls.
 * 
 * Input:
 * 
 * FILTER(
 *        geof:distance(?g1,?g2, uom:metre)
 *        <=
 *        200
 * )
 * 
 * Output:
 * 
 * FILTER(
 *        geo:withinDistance(?g1,?g2, 200, M)
 * )
 * 
 */
public class GeoSparqlDistanceFilterOptimizer implements SparqlQueryOptimizer {

    @Override
    public Node optimizeQuery(Node query) throws RDFException, ParseException {
        List<Node> nodeStack = new ArrayList<Node>();
        List<int[]> nodePathStack = new ArrayList<int[]>();
        // Single-element arrays act as out-parameters for the recursive passes: the root is
        // replaced when the matched node has no parent, and the flag tells the loop whether to run
        // another pass.
        Node[] nodeBox = new Node[1];
        boolean[] changeBox = new boolean[1];
        nodeBox[0] = query;
        changeBox[0] = true;
        int i = 0;
        // Passes repeat until one makes no rewrite. A rewritten call's name is no longer the
        // distance URI, so it is not matched again, and the 10000 cap bounds the loop.
        while (changeBox[0] && i < 10000) {
            changeBox[0] = false;
            removeSingleDistanceRef(nodeBox[0], 0, nodeBox, changeBox);
            i++;
        }
        changeBox[0] = true;
        i = 0;
        while (changeBox[0] && i < 10000) {
            changeBox[0] = false;
            removeSingleMetricDistanceRef(nodeBox[0], 0, nodeBox, changeBox);
            i++;
        }
        // A metricDistance loop that ran 10000 passes raises an RDFException here.
        if (i >= 10000) {
            throw new RDFException(
                "GeoSparqlDistanceFilterOptimizer: entered infinite loop when optimizing query tree");
        }
        return nodeBox[0];
    }

    /**
     * Matches a node of id 80 with three children: a four-child call, a <= operator of id 81 and
     * an id-73 constant. In the call, child 0 must name the GeoSPARQL distance URI and child 3
     * must be an atom of type 1, as in geof:distance(?g1,?g2,uom:metre) <= 200. nodeNum is this
     * node's index in its parent, so the replacement lands in the same slot.
     */
    private void removeSingleDistanceRef(Node node, int nodeNum, Node[] baseNodeBox, boolean[] changeBox) throws RDFException {
        if( ( (SimpleNode)node ).id == 80 ) {
            SimpleNode funcCall = (SimpleNode) node.jjtGetChild(0);
            if (funcCall.id == 90 && funcCall.jjtGetNumChildren() == 4
                    && ((SimpleNode)funcCall.jjtGetChild(0)).id == 73
                    && ((SimpleNode)funcCall.jjtGetChild(1)).id == 73
                    && ((SimpleNode)funcCall.jjtGetChild(2)).id == 73
                    && ((SimpleNode)funcCall.jjtGetChild(3)).id == 73
                    && ( (ASTTripleAtom)funcCall.jjtGetChild(3) ).type == 1) {
                ASTTripleAtom funcNameNode = (ASTTripleAtom) funcCall.jjtGetChild(0);
                if (funcNameNode.name.equals("http://www.opengis.net/def/function/geosparql/distance")) {
                    SimpleNode compOpNode = (SimpleNode) node.jjtGetChild(1);
                    if( compOpNode .id == 81 
                            && ( (ASTComparisonOperator) compOpNode).name.equals("<=")) {
                        SimpleNode constNode = (SimpleNode) node.jjtGetChild(2);
                        // TODO Add cases for epsilon bounded comparison
                        if (constNode.id == 73) {
                            funcNameNode.name = "http://xmlns.oracle.com/rdf/geo/withinDistance";
                            SimpleNode geom1Node = (SimpleNode)funcCall.jjtGetChild(1);
                            SimpleNode geom2Node = (SimpleNode)funcCall.jjtGetChild(2);
                            ASTTripleAtom uomNode = (ASTTripleAtom)funcCall.jjtGetChild(3);
                            try {
                                // The unit URI is converted to the spatial handler's unit name. A
                                // SpatialArgException from the conversion is rethrown as an
                                // RDFException carrying the same message.
                                String sdoUomString = SpatialFilterHandler.uomUriToSdoUnit(uomNode.name);
                                uomNode.name = sdoUomString; 
                            } catch (SpatialFilterHandler.SpatialArgException e) {
                                throw new RDFException(e.getMessage(), e);
                            }
                            uomNode.type = 3;
                            // Children are reassigned by position so the call reads name, first
                            // geometry, second geometry, constant, unit. The constant moves from
                            // the comparison node into slot 3 and the unit shifts from slot 3 to
                            // slot 4.
                            funcCall.jjtSetInitCapacity(5);
                            funcCall.jjtAddChild(funcNameNode, 0);
                            funcNameNode.jjtSetParent(funcCall);
                            funcCall.jjtAddChild(geom1Node, 1);
                            geom1Node.jjtSetParent(funcCall);
                            funcCall.jjtAddChild(geom2Node, 2);
                            geom2Node.jjtSetParent(funcCall);
                            funcCall.jjtAddChild(constNode, 3);
                            constNode.jjtSetParent(funcCall);
                            funcCall.jjtAddChild(uomNode, 4);
                            uomNode.jjtSetParent(funcCall);
                            
                            // The rebuilt call takes the comparison node's slot in its parent,
                            // which drops the comparison node and its operator from the tree. With
                            // no parent, the call becomes the new root through the box.
                            Node parent = node.jjtGetParent();
                            if( parent != null ) {
                                parent.jjtAddChild(funcCall, nodeNum);
                                funcCall.jjtSetParent(parent);
                            } else {
                                baseNodeBox[0] = funcCall;
                                funcCall.jjtSetParent(null);
                            }
                            changeBox[0] = true;
                        }
                    }
                }
            }
        }
        // Children are only descended into while no change has been flagged. After a rewrite the
        // tree has changed shape, and the outer loop starts a fresh pass from the root.
        if( !changeBox[0] ) {
            for (int c = 0; c < node.jjtGetNumChildren(); c++ ) {
                removeSingleDistanceRef(node.jjtGetChild(c), c, baseNodeBox, changeBox);
            }
        }
    }

    /**
     * Same rewrite for a three-child metricDistance call, which has no unit argument of its own.
     */
    private void removeSingleMetricDistanceRef(Node node, int nodeNum, Node[] baseNodeBox, boolean[] changeBox) throws RDFException {
        if( ( (SimpleNode)node ).id == 80 ) {
            SimpleNode funcCall = (SimpleNode) node.jjtGetChild(0);
            if (funcCall.id == 90 && funcCall.jjtGetNumChildren() == 3
                    && ((SimpleNode)funcCall.jjtGetChild(0)).id == 73
                    && ((SimpleNode)funcCall.jjtGetChild(1)).id == 73
                    && ((SimpleNode)funcCall.jjtGetChild(2)).id == 73) {
                ASTTripleAtom funcNameNode = (ASTTripleAtom) funcCall.jjtGetChild(0);
                if (funcNameNode.name.equals("http://www.opengis.net/def/function/geosparql/metricDistance")) {
                    SimpleNode compOpNode = (SimpleNode) node.jjtGetChild(1);
                    if( compOpNode .id == 81 
                            && ( (ASTComparisonOperator) compOpNode).name.equals("<=")) {
                        SimpleNode constNode = (SimpleNode) node.jjtGetChild(2);
                        // TODO Add cases for epsilon bounded comparison
                        if (constNode.id == 73) {
                            funcNameNode.name = "http://xmlns.oracle.com/rdf/geo/withinDistance";
                            SimpleNode geom1Node = (SimpleNode)funcCall.jjtGetChild(1);
                            SimpleNode geom2Node = (SimpleNode)funcCall.jjtGetChild(2);
                            // The unit atom is created here with name M and type 3, the same
                            // fields the distance pass sets on its converted unit.
                            ASTTripleAtom uomNode = new ASTTripleAtom(73);
                            uomNode.name = "M";
                            uomNode.type = 3;
                            funcCall.jjtSetInitCapacity(5);
                            funcCall.jjtAddChild(funcNameNode, 0);
                            funcNameNode.jjtSetParent(funcCall);
                            funcCall.jjtAddChild(geom1Node, 1);
                            geom1Node.jjtSetParent(funcCall);
                            funcCall.jjtAddChild(geom2Node, 2);
                            geom2Node.jjtSetParent(funcCall);
                            funcCall.jjtAddChild(constNode, 3);
                            constNode.jjtSetParent(funcCall);
                            funcCall.jjtAddChild(uomNode, 4);
                            uomNode.jjtSetParent(funcCall);
                            
                            Node parent = node.jjtGetParent();
                            if( parent != null ) {
                                parent.jjtAddChild(funcCall, nodeNum);
                                funcCall.jjtSetParent(parent);
                            } else {
                                baseNodeBox[0] = funcCall;
                                funcCall.jjtSetParent(null);
                            }
                            changeBox[0] = true;
                        }
                    }
                }
            }
        }
        if( !changeBox[0] ) {
            for (int c = 0; c < node.jjtGetNumChildren(); c++ ) {
                removeSingleMetricDistanceRef(node.jjtGetChild(c), c, baseNodeBox, changeBox);
            }
        }
    }

}
