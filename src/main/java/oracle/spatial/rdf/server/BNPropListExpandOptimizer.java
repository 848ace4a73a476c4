/*
 * Rewrites a SPARQL parse tree in place so that bracketed blank node property lists are replaced
 * by a freshly named blank node atom plus a separate triples block that carries the list's
 * properties. This covers lists in the subject, property-list and object positions of triples
 * blocks. optimizeQuery walks the tree depth first, and at each triples block expandTriplesBlock
 * inspects the first three children and hands bracketed lists to expandBNPLP, which builds the new
 * block. The expand helpers return the generated blocks, and addTriples hangs them as a nested
 * chain below the original block, so the walk later reaches them and expands lists nested inside.
 * Node kinds are recognized by numeric parser ids, and a list under a SERVICE ancestor raises
 * RDFException.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * A SPARQL query parse tree optimizer which will iterate through the parse tree, and expand any expressions containing
 * blank node property lists found in the query.
 */
public class BNPropListExpandOptimizer implements SparqlQueryOptimizer {
    /**
     * Counts the blank nodes created by expandBNPLP over the life of this instance; it is not
     * reset between optimizeQuery calls.
     */
    private int newBlankNodes = 0;

    /**
     * Returns the same root it was given, since all changes are made to the tree in place.
     */
    @Override
    public Node optimizeQuery(Node root) throws RDFException, ParseException {
        // 47: triples block node
        if (((SimpleNode) root).id == 47) {
            expandTriplesBlock((ASTTriplesBlock) root);
        }
        // The child count is read after expansion, so blocks attached by expandTriplesBlock are
        // visited too, and lists nested inside them get expanded in turn.
        int numChildren = ((SimpleNode) root).jjtGetNumChildren();
        for (int i = 0; i < numChildren; i++) {
            optimizeQuery(root.jjtGetChild(i));
        }
        return root;
    }

    /**
     * The checks run in order on the current children, so after the subject is rewritten, child 1
     * is the first child taken from the bracketed list rather than the original second child.
     */
    private void expandTriplesBlock(ASTTriplesBlock triplesBlock) throws RDFException {
        SimpleNode firstChild = (SimpleNode) triplesBlock.jjtGetChild(0);
        // 75, 74: blank node property list nodes
        if ((firstChild.id == 75) || (firstChild.id == 74)) {
            expandShortcutSubject(triplesBlock);
        }
        if (triplesBlock.jjtGetNumChildren() > 1) {
            SimpleNode secondChild = (SimpleNode) triplesBlock.jjtGetChild(1);
            // 63, 60: property list nodes
            if ((secondChild.id == 63)
                    || (secondChild.id == 60)) {
                List<ASTTriplesBlock> objectTBs = expandPropertyListNotEmptyPath(secondChild);
                // addTriples reads the first and last elements, so it must not receive an empty
                // list.
                if (objectTBs.size() > 0) {
                    addTriples(triplesBlock, objectTBs);
                }
            }
        }
        if (triplesBlock.jjtGetNumChildren() > 2) {
            SimpleNode thirdChild = (SimpleNode) triplesBlock.jjtGetChild(2);
            if ((thirdChild.id == 75) || (thirdChild.id == 74)) {
                expandShortcutObject(triplesBlock);
            } else if ((thirdChild.id == 62)
                    || (thirdChild.id == 61)) {
                // 62, 61: object list nodes
                List<ASTTriplesBlock> objectTBs = expandObjectListPath(thirdChild);
                if (objectTBs.size() > 0) {
                    addTriples(triplesBlock, objectTBs);
                }
            }
        }
    }

    /**
     * For children [BNPL, X] the block becomes [_:bnN, BNPL's children..., TB(_:bnN, X)]; with no
     * X, only the bracketed list's own contents remain.
     */
    private void expandShortcutSubject(ASTTriplesBlock triplesBlock) throws RDFException {
        ASTTriplesBlock bnplBlock = expandBNPLP((SimpleNode) triplesBlock.jjtGetChild(0));
        int triplesBlockNumKids = triplesBlock.jjtGetNumChildren();
        ASTTriplesBlock predObjects = null;
        if (triplesBlockNumKids > 1) {
            // predObjects shortcut object is equivalent to <_:bn> predicate object;
            // predObjects rule requires graphNode so create a tripleAtom to place
            // blank node in
            predObjects = new ASTTriplesBlock(triplesBlock.parser, 47);
            predObjects.jjtSetInitCapacity(triplesBlockNumKids);
            // A new atom with the same name is made instead of reusing the one in bnplBlock,
            // because a node keeps a single parent link; the shared name is what ties both triples
            // to one blank node.
            ASTTripleAtom bnTA = new ASTTripleAtom(73);
            bnTA.type = 11;
            bnTA.name = ((ASTTripleAtom) bnplBlock.jjtGetChild(0)).name;
            predObjects.jjtAddChild(bnTA, 0);
            predObjects.jjtGetChild(0).jjtSetParent(predObjects);
            for (int i = 1; i < triplesBlockNumKids; i++) {
                predObjects.jjtAddChild(triplesBlock.jjtGetChild(i), i);
                predObjects.jjtGetChild(i).jjtSetParent(predObjects);
            }
        }
        // now remove the children of the original shortcut subject from the triples block;
        // but in reverse order because removing nodes renumbers the remaining children
        for (int i = triplesBlockNumKids - 1; i >= 0; i--) {
            triplesBlock.jjtRemoveChild(i);
        }
        // we need to add this here because we first clear all children, and then need to re-add them
        int bnplBlockNumKids = bnplBlock.jjtGetNumChildren();
        // i is declared outside the loop because it ends as the next free index, where predObjects
        // is placed.
        int i;
        for (i = 0; i < bnplBlockNumKids; i++) {
            triplesBlock.jjtAddChild(bnplBlock.jjtGetChild(i), i);
            triplesBlock.jjtGetChild(i).jjtSetParent(triplesBlock);
        }
        if (triplesBlockNumKids > 1) {
            triplesBlock.jjtAddChild(predObjects, i);
            triplesBlock.jjtGetChild(i).jjtSetParent(triplesBlock);
        }
    }

    /**
     * For children [s, p, BNPL, T] the block becomes [s, p, _:bnN, TB(_:bnN, BNPL's children...,
     * T)], so the trailing child follows the bracketed list's properties.
     */
    private void expandShortcutObject(ASTTriplesBlock triplesBlock) throws RDFException {
        ASTTriplesBlock bnplBlock = expandBNPLP((SimpleNode) triplesBlock.jjtGetChild(2));
        int originalBnplBlocks = bnplBlock.jjtGetNumChildren();
        if (triplesBlock.jjtGetNumChildren() > 3) {
            // The fourth child is moved into the new block before the removal below, so it stays
            // in the tree.
            bnplBlock.jjtAddChild(triplesBlock.jjtGetChild(3), originalBnplBlocks);
            bnplBlock.jjtGetChild(originalBnplBlocks).jjtSetParent(bnplBlock);
        }
        for (int i = triplesBlock.jjtGetNumChildren() - 1; i >= 2; i--) {
            triplesBlock.jjtRemoveChild(i);
        }
        ASTTripleAtom bnTA = new ASTTripleAtom(73);
        bnTA.type = 11;
        bnTA.name = ((ASTTripleAtom) bnplBlock.jjtGetChild(0)).name;
        triplesBlock.jjtAddChild(bnTA, 2);
        triplesBlock.jjtGetChild(2).jjtSetParent(triplesBlock);
        // The expanded block sits as child 3, where the recursive walk in optimizeQuery reaches it
        // next.
        triplesBlock.jjtAddChild(bnplBlock, 3);
        triplesBlock.jjtGetChild(3).jjtSetParent(triplesBlock);
    }

    private List<ASTTriplesBlock> expandPropertyListNotEmptyPath(SimpleNode propListNotEmptyPath) throws RDFException {
        List<ASTTriplesBlock> objectTBs = new ArrayList<ASTTriplesBlock>();
        // Children come as (verb, objectList) pairs, and integer division drops an odd trailing
        // child; for example, 5 children give entries at indices 1 and 3.
        int propListNumEntries = propListNotEmptyPath.jjtGetNumChildren() / 2;
        for (int p = 0; p < propListNumEntries; p++) {
            // objectList or objectListPath will be the 2nd element of each pair
            int olIdx = 2 * p + 1;
            SimpleNode objectListPath = (SimpleNode) propListNotEmptyPath.jjtGetChild(olIdx);
            if ((objectListPath.id == 75)
                    || (objectListPath.id == 74)) {
                ASTTriplesBlock objectTB = expandBNPLP(objectListPath);
                objectTBs.add(objectTB);
                ASTTripleAtom bnTA = new ASTTripleAtom(73);
                bnTA.type = 11;
                bnTA.name = ((ASTTripleAtom) objectTB.jjtGetChild(0)).name;
                // The atom is put at olIdx in place of the bracketed list, so the pair now names
                // the blank node while its properties live in objectTB.
                propListNotEmptyPath.jjtAddChild(bnTA, olIdx);
                propListNotEmptyPath.jjtGetChild(olIdx).jjtSetParent(propListNotEmptyPath);
            } else if ((objectListPath.id == 62)
                    || (objectListPath.id == 61)) {
                // Blocks from every pair are gathered into one list in pair order, which
                // addTriples then chains.
                List<ASTTriplesBlock> objects = expandObjectListPath(objectListPath);
                if (objects.size() > 0) {
                    objectTBs.addAll(objects);
                }
            }
        }
        return objectTBs;
    }

    /**
     * Each bracketed object is swapped in place for a blank node atom, and other children are left
     * untouched; the result is empty when no object is bracketed.
     */
    private List<ASTTriplesBlock> expandObjectListPath(SimpleNode objectListPath) throws RDFException {
        List<ASTTriplesBlock> objectTBs = new ArrayList<ASTTriplesBlock>();

        int objectListPathNumChildren = objectListPath.jjtGetNumChildren();
        for (int i = 0; i < objectListPathNumChildren; i++) {
            SimpleNode object = (SimpleNode) objectListPath.jjtGetChild(i);
            if ((object.id == 75) || (object.id == 74)) {
                ASTTriplesBlock objectTB = expandBNPLP(object);
                objectTBs.add(objectTB);
                ASTTripleAtom bnTA = new ASTTripleAtom(73);
                bnTA.type = 11;
                bnTA.name = ((ASTTripleAtom) objectTB.jjtGetChild(0)).name;
                objectListPath.jjtAddChild(bnTA, i);
                objectListPath.jjtGetChild(i).jjtSetParent(objectListPath);
            }
        }
        return objectTBs;
    }

    /**
     * Requires a non-empty objectTBs. With blocks A and B and a trailing triples block T, the
     * parent gets A, A gets B, and B gets T, giving parent → A → B → T.
     */
    private void addTriples(ASTTriplesBlock triplesBlock, List<ASTTriplesBlock> objectTBs) {
        int lastChild = triplesBlock.jjtGetNumChildren() - 1;
        SimpleNode lastNode = (SimpleNode) triplesBlock.jjtGetChild(lastChild);
        if (lastNode.id == 47) {
            // move the trailing triples block under the last object triples block
            addLastChild(objectTBs.get(objectTBs.size() - 1), lastNode);
            // now remove the triplesBlock's last triplesBlock so we can substitute
            // it with the first object triples block
            triplesBlock.jjtRemoveChild(lastChild);
        }
        // This runs after the trailing block is removed, so A takes that block's place as the last
        // child.
        addLastChild(triplesBlock, objectTBs.get(0));
        // now append rest of the triples
        int oTBSize = objectTBs.size();
        // Only the pairs (j, j+1) are linked, so a single-element list adds no links here.
        for (int j = 0; j < oTBSize; j++) {
            if (j < (oTBSize - 1)) {
                addLastChild(objectTBs.get(j), objectTBs.get(j + 1));
            }
        }
    }

    private void addLastChild(SimpleNode parent, SimpleNode child) {
        parent.jjtAddChild(child, parent.jjtGetNumChildren());
        child.jjtSetParent(parent);
    }

    /**
     * Returns a block whose child 0 is the new blank node atom and whose children 1..n are the
     * list's children, re-parented to that block.
     */
    private ASTTriplesBlock expandBNPLP(SimpleNode bnplp) throws RDFException {
        // 52: SERVICE graph pattern node
        if (BNPropListExpandOptimizer.hasAncestorType(bnplp, 52)) {
            // For now, it's an error to have blank nodes inside SERVICE.
            throw new RDFException("Use of blank nodes inside SERVICE is not allowed");
        }
        ASTTripleAtom bnTA = new ASTTripleAtom(73);
        bnTA.type = 11;
        newBlankNodes++;
        // A random UUID gives each expanded list its own blank node, so two bracketed lists in one
        // query do not share a name.
        bnTA.name = "_:bn" + java.util.UUID.randomUUID().toString();
        // wrap the blank node in a triplesBlock because a blankNodePropertyList
        // has a base rule to a triplesBlock, not just a subject
        ASTTriplesBlock bnTB = new ASTTriplesBlock(bnplp.parser, 47);
        int bnplpNumKids = bnplp.jjtGetNumChildren();
        // One slot is reserved for the blank node atom plus one for each child of the list.
        bnTB.jjtSetInitCapacity(bnplpNumKids + 1);
        bnTB.jjtAddChild(bnTA, 0);
        bnTB.jjtGetChild(0).jjtSetParent(bnTB);
        for (int i = 0; i < bnplpNumKids; i++) {
            bnTB.jjtAddChild(bnplp.jjtGetChild(i), i + 1);
            bnTB.jjtGetChild(i + 1).jjtSetParent(bnTB);
        }
        return bnTB;
    }

    /**
     * Only ancestors are tested, starting at the parent, so the node's own id is ignored; the walk
     * returns false once it reaches a node with no parent.
     */
    public static boolean hasAncestorType(Node node, int nodeType) {
        Node currNode = node.jjtGetParent();
        while (currNode != null) {
            if (((SimpleNode) currNode).id == nodeType) {
                return true;
            }
            currNode = currNode.jjtGetParent();
        }
        return false;
    }

}
