/*
 * Replaces each RDF collection in a parsed SPARQL query, written ( a b ... ), with equivalent
 * nested blank-node property lists built from rdf:first, rdf:rest and rdf:nil. optimizeQuery walks
 * the tree depth first. It swaps a collection or collection-path child for its expansion and then
 * descends into the replacement, so collections nested inside elements are expanded too.
 * expandCollection and expandCollectionPath build the same chain for the plain and path forms of
 * the syntax.
 */
package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ASTBlankNodePropertyList;
import oracle.spatial.rdf.server.parser.sparql.ASTBlankNodePropertyListPath;
import oracle.spatial.rdf.server.parser.sparql.ASTCollection;
import oracle.spatial.rdf.server.parser.sparql.ASTCollectionPath;
import oracle.spatial.rdf.server.parser.sparql.ASTPropertyListNotEmpty;
import oracle.spatial.rdf.server.parser.sparql.ASTPropertyListNotEmptyPath;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Holds no state.
 */
public class CollectionExpandOptimizer implements SparqlQueryOptimizer {
	public CollectionExpandOptimizer() {
	}

	@Override
	public Node optimizeQuery (Node n) 
		throws RDFException, ParseException {
		int i, len;

		// The count is read once, which holds because the loop only replaces children at their own
		// index and never adds or removes any.
		len = ((SimpleNode)n).jjtGetNumChildren();
    	for (i=0; i<len; i++) {
    		Node child = n.jjtGetChild(i);
    		// 76: collection, 77: collection path
    		if (((SimpleNode)child).id == 76) {
    			ASTBlankNodePropertyList bNodePropList = expandCollection(((ASTCollection)child));
    			n.jjtAddChild(bNodePropList, i);
    			bNodePropList.jjtSetParent(n);
    			// Continuing with the replacement lets the walk reach the collection's elements,
    			// which now hang under the new blank nodes.
    			child = bNodePropList;
    		} else if (((SimpleNode)child).id == 77) {
    			ASTBlankNodePropertyListPath bNodePropListPath = expandCollectionPath(((ASTCollectionPath)child));
    			n.jjtAddChild(bNodePropListPath, i);
    			bNodePropListPath.jjtSetParent(n);
    			child = bNodePropListPath;
    		}
			optimizeQuery(child);
    	}
		
		return n;
	}
	
	/**
	 * Builds one blank node per element. Each holds a property list whose children are, in order:
	 * rdf:first, the element, rdf:rest, and either the next blank node or, for the last element,
	 * rdf:nil. Example: ( ?a ?b ) gives [ rdf:first ?a ; rdf:rest [ rdf:first ?b ; rdf:rest
	 * rdf:nil ] ]. Elements are moved out of collectionNode, not copied. With no elements the loop
	 * never runs, and the result is a blank node with no children.
	 */
	public ASTBlankNodePropertyList expandCollection(ASTCollection collectionNode) {
		ASTBlankNodePropertyList bNodePropList = new ASTBlankNodePropertyList(74);
		ASTBlankNodePropertyList currNode = bNodePropList;
		
		int onPosition = 0;
		int numOfGN = collectionNode.jjtGetNumChildren();
		
		// build nested rdf:first / rdf:rest blank nodes, ending in rdf:nil
		while (onPosition < numOfGN) {
			ASTPropertyListNotEmpty plNotEmptyNode = new ASTPropertyListNotEmpty(60);
			currNode.jjtAddChild(plNotEmptyNode, 0);			

			ASTTripleAtom tripleAtom = new ASTTripleAtom(73);
			tripleAtom.type = 1;
			tripleAtom.name = "http://www.w3.org/1999/02/22-rdf-syntax-ns#first";
			plNotEmptyNode.jjtAddChild(tripleAtom, 0);
			tripleAtom.jjtSetParent(plNotEmptyNode);

			
			Node nextNode = collectionNode.jjtGetChild(onPosition);

			plNotEmptyNode.jjtAddChild(nextNode, 1);
			nextNode.jjtSetParent(plNotEmptyNode);

			
			tripleAtom = new ASTTripleAtom(73);
			tripleAtom.type = 1;
			tripleAtom.name = "http://www.w3.org/1999/02/22-rdf-syntax-ns#rest";
			plNotEmptyNode.jjtAddChild(tripleAtom, 2);
			tripleAtom.jjtSetParent(plNotEmptyNode);

			
			// Every element but the last links to a fresh blank node, which the next pass fills
			// through currNode.
			if (onPosition != numOfGN-1) {
				ASTBlankNodePropertyList nextBNodePropList = new ASTBlankNodePropertyList(74);
				plNotEmptyNode.jjtAddChild(nextBNodePropList, 3);
				nextBNodePropList.jjtSetParent(plNotEmptyNode);
				currNode = nextBNodePropList;
			} else {
				tripleAtom = new ASTTripleAtom(73);
				tripleAtom.type = 1;
				tripleAtom.name = "http://www.w3.org/1999/02/22-rdf-syntax-ns#nil";
				plNotEmptyNode.jjtAddChild(tripleAtom, 3);
				tripleAtom.jjtSetParent(plNotEmptyNode);			
			}	

			++onPosition;
		}
		
		return bNodePropList;
	}
	
	/**
	 * Builds the same chain as expandCollection, using the path variants of the blank node and
	 * property list nodes.
	 */
	public ASTBlankNodePropertyListPath expandCollectionPath(ASTCollectionPath collectionNode) {
		ASTBlankNodePropertyListPath bNodePropListPath = new ASTBlankNodePropertyListPath(75);
		ASTBlankNodePropertyListPath currNode = bNodePropListPath;
		
		int onPosition = 0;
		int numOfGN = collectionNode.jjtGetNumChildren();
		
		while (onPosition < numOfGN) {
			ASTPropertyListNotEmptyPath plNotEmptyNode = new ASTPropertyListNotEmptyPath(63);
			currNode.jjtAddChild(plNotEmptyNode, 0);

			ASTTripleAtom tripleAtom = new ASTTripleAtom(73);
			tripleAtom.type = 1;
			tripleAtom.name = "http://www.w3.org/1999/02/22-rdf-syntax-ns#first";
			plNotEmptyNode.jjtAddChild(tripleAtom, 0);
			tripleAtom.jjtSetParent(plNotEmptyNode);			

			
			Node nextNode = collectionNode.jjtGetChild(onPosition);

			plNotEmptyNode.jjtAddChild(nextNode, 1);
			nextNode.jjtSetParent(plNotEmptyNode);

			
			tripleAtom = new ASTTripleAtom(73);
			tripleAtom.type = 1;
			tripleAtom.name = "http://www.w3.org/1999/02/22-rdf-syntax-ns#rest";
			plNotEmptyNode.jjtAddChild(tripleAtom, 2);
			tripleAtom.jjtSetParent(plNotEmptyNode);			


			if (onPosition != numOfGN-1) {
				ASTBlankNodePropertyListPath nextBNodePropListPath = new ASTBlankNodePropertyListPath(75);
				plNotEmptyNode.jjtAddChild(nextBNodePropListPath, 3);
				nextBNodePropListPath.jjtSetParent(plNotEmptyNode);
				currNode = nextBNodePropListPath;
			} else {
				tripleAtom = new ASTTripleAtom(73);
				tripleAtom.type = 1;
				tripleAtom.name = "http://www.w3.org/1999/02/22-rdf-syntax-ns#nil";
				plNotEmptyNode.jjtAddChild(tripleAtom, 3);
				tripleAtom.jjtSetParent(plNotEmptyNode);				
			}
			
			++onPosition;			
		}
		
		return bNodePropListPath;		
	}
}
