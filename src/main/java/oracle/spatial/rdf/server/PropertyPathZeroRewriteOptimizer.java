package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTPathAlternative;
import oracle.spatial.rdf.server.parser.sparql.ASTPathElt;
import oracle.spatial.rdf.server.parser.sparql.ASTPathSequence;
import oracle.spatial.rdf.server.parser.sparql.ASTSimplePathMod;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * 
 * If a property path sequence has subpaths that can resolve to a zero length path (modifier * or ?),
 * the part of the sequence around those subpaths is replaced by an alternative of all sequences
 * with and without each of them; a * subpath is kept in its non zero form (+), a ? subpath as its
 * plain element.
 * 
 * [x a?/b y ] => 
 *  
 * { x b|(a/b) y }
 * 
 * Only sequences with at least one non zero length element and at most NUM_ZERO_LIMIT zero length
 * elements are rewritten.
 */
public class PropertyPathZeroRewriteOptimizer implements SparqlQueryOptimizer {

	// maximum number of zero length elements in a rewritable sequence
	private static final int NUM_ZERO_LIMIT = 4;

	/**
	 * @param queryAST
	 *            -- AST to optimize
	 */
	public Node optimizeQuery(Node queryAST) throws RDFException, ParseException {
		java.util.Stack<Node> nodeStack = new Stack<Node>();
		SimpleNode next = (SimpleNode) queryAST;
		nodeStack.push(next);
		while( !nodeStack.empty()) {
			next  = (SimpleNode) nodeStack.pop();
			// For a triples block only child 3, the next block in the chain, is followed; other
			// children are not searched.
			if(next.id==47){
				ASTTriplesBlock rteTb = (ASTTriplesBlock) next;
				if( hasOptimizablePath(rteTb)) {
					// get path elements and position to modify
					SimpleNode insertParent =  rteTb ;
					// The replacement goes into the predicate slot unless inverse wrappers sit
					// above the sequence, in which case it goes under the innermost one.
					int insertPos = 1;
					SimpleNode seqElt = (SimpleNode) rteTb.jjtGetChild(1);
					
					// descend through single child inverse nodes until we get to the path sequence
					while( seqElt.id == 68  && seqElt.jjtGetNumChildren()==1) { 
						insertParent = seqElt;
						insertPos = 0;
						seqElt = (SimpleNode) seqElt.jjtGetChild(0);
					}
					if(seqElt.id != 66 ) { // anything other than a path sequence here is an error
						throw new RDFException("PropertyPathZeroRewriteOptimizer: unexpected child type in predicate position");
					}
					seqElt =   generatePPAlternate((ASTPathSequence) seqElt);
				   // jjtAddChild at an occupied index replaces that child with the generated path.
				   insertParent.jjtAddChild(seqElt, insertPos);  // replaces old child node 
					seqElt.jjtSetParent(insertParent);
					
				}
				// process child if any
				if(rteTb.jjtGetNumChildren()>3) {
					nodeStack.push(rteTb.jjtGetChild(3));
				}
			} else {
				// not a triples block -- push children AND iterate again
				for (int i = 0; i< next.jjtGetNumChildren(); i++) {
					nodeStack.push(next.jjtGetChild(i));
				}
			}
		}
		
		return queryAST;
	}

	/**
	 * @ param  -- path sequence  to generate alternates for
	 * @ returns = path alternative of the generated subpaths, or a path sequence containing it
	 *             together with the untouched leading and trailing elements
	 */
	private SimpleNode generatePPAlternate(ASTPathSequence chldPathSeq) throws RDFException {
		// collect the non zero forms of the zero length elements and the range
		// of the sequence that contains them
		List<SimpleNode> nonZeroSeqNodes = new ArrayList<SimpleNode>();
		int[] origToZeroSeqMap = new int[chldPathSeq.jjtGetNumChildren() ];  // maps sequence position to index in nonZeroSeqNodes, -1 if not zero length
		int numZeroEntries =  0;
		// Start values that any found element overrides: firstZero at the last index, lastZero at
		// 0.
		int  firstZero = origToZeroSeqMap.length -1 ;
		int lastZero = 0;
		// walk children to determine the range to handle
		for(int i = 0; i<chldPathSeq.jjtGetNumChildren(); i++ ) {
			SimpleNode thisEltNode = (SimpleNode) chldPathSeq.jjtGetChild(i);
			if( this.isZeroLength(thisEltNode)) {
				origToZeroSeqMap[i] = numZeroEntries;
				++numZeroEntries;
				SimpleNode validNZRep = getNonZeroAlt(thisEltNode) ;
				nonZeroSeqNodes.add(validNZRep);
				if(i<firstZero) {
					firstZero = i;
				}
				lastZero = i;
			} else {
				origToZeroSeqMap[i] = -1; 
			}
		} // end of for
		
		int nonZeroProcStart = 0;
		int nonZeroProcEnd = origToZeroSeqMap.length -1;
		// Range handled: for a/b/c?/d the first zero is at 2, so the range is 1 to 2, keeping b
		// before c? in each alternative.
		if(firstZero> 0) { // include the element preceding the first zero length element
			nonZeroProcStart = firstZero-1;
			nonZeroProcEnd = lastZero;
		} else if (lastZero < origToZeroSeqMap.length -1) {
			// include the element following the last zero length element
			nonZeroProcEnd = lastZero +1;
		}
		
		// one alternative per bitmap value; bit k set means the k-th zero length element is included
		int numOfAlts = (int) Math.pow(2, nonZeroSeqNodes.size());
		SimpleNode[] altNodes = new SimpleNode[numOfAlts];
		for(int altNo = 0; altNo<numOfAlts; altNo++) {
			altNodes[altNo] = genSequenceForValue(	altNo,chldPathSeq, nonZeroSeqNodes, origToZeroSeqMap, nonZeroProcStart, nonZeroProcEnd);	
		}
		
		// Elements outside the processed range plus one for the alternative; above 1 the
		// alternative must be wrapped in a sequence with them.
		int prunedPathSeqNumChilds = (nonZeroProcStart+1)+(origToZeroSeqMap.length-1-nonZeroProcEnd);
		boolean mergeRequired = false;
		ASTPathSequence  prunedLeftSeq = null;
		int insPos = 0;
		if(prunedPathSeqNumChilds>1) {
			mergeRequired = true;  
			prunedLeftSeq = new ASTPathSequence(66);
			prunedLeftSeq.jjtSetInitCapacity(nonZeroProcStart+1+(origToZeroSeqMap.length -1-nonZeroProcEnd));
			// Elements before the range are moved, not cloned, into the new sequence ahead of the
			// alternative.
			for(int i = 0; i<nonZeroProcStart; i++) {
				SimpleNode leftChild = (SimpleNode) chldPathSeq.jjtGetChild(i);
				prunedLeftSeq.jjtAddChild(leftChild, insPos );
				insPos++;
				leftChild.jjtSetParent(prunedLeftSeq);
			} 
		}
		// build the alternative from the generated subpaths
		
			ASTPathAlternative newPa = new ASTPathAlternative(65);
			newPa.jjtSetInitCapacity(altNodes.length  );
			for(int i = 0; i<altNodes.length; i++) {
                newPa.jjtAddChild( altNodes[i], i );
                altNodes[i].jjtSetParent(newPa);
			}
			
			if(mergeRequired) {
				prunedLeftSeq.jjtAddChild(newPa, insPos);
				insPos++;
				newPa.jjtSetParent(prunedLeftSeq);
				// add remaining nodes from original sequence that have been pruned
				int j = nonZeroProcEnd+1;
				while(j < chldPathSeq.jjtGetNumChildren() ) {
					SimpleNode rightChild = (SimpleNode) chldPathSeq.jjtGetChild(j);
					prunedLeftSeq.jjtAddChild(rightChild, insPos);
					insPos++;
					rightChild.jjtSetParent(prunedLeftSeq);
					j++;
				}
                
			}
			SimpleNode retNode = newPa;
			if(mergeRequired) {
				retNode = prunedLeftSeq; // return the sequence
			} 
		
		
		return retNode;
	}

	/**
	 * @param altPrefixNum -- coded value e.g. 0-7 for 3 (e.g. 2**3) zero length elements
	 */
	private SimpleNode genSequenceForValue(int altPrefixNum, ASTPathSequence chldPathSeq, List<SimpleNode> nonZeroSeqNodes, int[] origToZeroSeqMap, int startPos, int endPos) {
		int origSqInitChldNumCh = chldPathSeq.jjtGetNumChildren();
		SimpleNode retAlt = new ASTPathSequence(66);
		int alternateInsertPos = 0;
		// Non-zero elements in the range are cloned into every alternative; zero length ones only
		// when their bit is set.
		for(int i  = startPos; i<=endPos; i++) { // walk original sequence members -- take those that are non 0 leng in orig and add to alt
			if(origToZeroSeqMap[i]<0 ) {
				// copy non zero members from original sequence
				SimpleNode toCopy = (SimpleNode) chldPathSeq.jjtGetChild(i);
				SimpleNode toCpyCpy = (SimpleNode ) toCopy.cloneSubTree();
				retAlt.jjtAddChild(toCpyCpy, alternateInsertPos);
				alternateInsertPos++;
				toCpyCpy.jjtSetParent(retAlt);
			} else if(origToZeroSeqMap[i]>=0 && (int) (Math.floor(altPrefixNum/Math.pow(2, origToZeroSeqMap[i]))%2) >0) {
				// zero length element selected by this value: take its non zero form
				SimpleNode cpyNonZero = nonZeroSeqNodes.get(origToZeroSeqMap[i]);
				// clone so each alternative gets its own copy
				SimpleNode zeroLenAltT = (SimpleNode) cpyNonZero.cloneSubTree();
				// add path element to alt array and move on
				retAlt.jjtAddChild(zeroLenAltT, alternateInsertPos);
				alternateInsertPos++;
				zeroLenAltT.jjtSetParent(retAlt);
			}
		}
		// a single element is returned on its own instead of as a sequence
		if(retAlt.jjtGetNumChildren()==1) {
			retAlt = (SimpleNode) retAlt.jjtGetChild(0);
		}
		return retAlt;
	}

	private SimpleNode getNonZeroAlt(SimpleNode chldNode) throws RDFException {
		// non zero length form of the zero length element
		SimpleNode cpySubPtNode = null;
		// For an element of type 67 the non zero form is a new copy.
		if(chldNode.id ==67 ) {
			cpySubPtNode = this.getEltAlt( (ASTPathElt) chldNode);
		}  else { // descend into tree below to find the path elt and replace it in place
		SimpleNode searchNode = chldNode;
		// Under inverse wrappers the inner element is replaced in place, so the returned node is
		// the original subtree itself, now changed.
		while(searchNode.id != 67 ) {
			searchNode = (SimpleNode) searchNode.jjtGetChild(0);
		}
		SimpleNode parentEltNode = (SimpleNode) searchNode.jjtGetParent();
        SimpleNode altNode = getEltAlt((ASTPathElt) searchNode);
        parentEltNode.jjtAddChild(altNode, 0);
        altNode.jjtSetParent(parentEltNode);
      cpySubPtNode = chldNode;
		}

		return cpySubPtNode;
	}

	private SimpleNode getEltAlt(ASTPathElt pathNodeChld) throws RDFException {
		// non zero length copy of the path element: "?" drops the modifier, "*" becomes "+"
		SimpleNode cpySubPtNode = null;
		if(pathNodeChld.jjtGetNumChildren()==2 && ((SimpleNode)pathNodeChld.jjtGetChild(1)).id==69 ) {
			String mod = ((ASTSimplePathMod) pathNodeChld.jjtGetChild(1)).name;
					// A ? element becomes its path without a modifier, the one-step case.
					if(mod.equals("?")) {
						cpySubPtNode = (SimpleNode)((SimpleNode)((SimpleNode)pathNodeChld).jjtGetChild(0)).cloneSubTree();
					} else if(mod.equals("*")) {
						// A * element becomes +, its one-or-more form.
						cpySubPtNode = (SimpleNode) pathNodeChld.cloneSubTree();
						ASTSimplePathMod modPtr = (ASTSimplePathMod)cpySubPtNode.jjtGetChild(1);
						
						modPtr.name="+";
					} else {
						throw new RDFException("PropertyPathZeroRewriteOptimizer: Unexpected modifier under ASTPathElt");
					}
		} else {
			throw new RDFException("PropertyPathZeroRewriteOptimizer: Unexpected children under ASTPathElt");
		}
		
	
		return cpySubPtNode;
		
	}

	private boolean hasOptimizablePath(ASTTriplesBlock rteTb) {
		boolean hasOptPath = false;
		int numNonZro = 0;
		int numZero = 0;
		// descend through single child inverse nodes until path sequence is reached
		SimpleNode seqElt = (SimpleNode) rteTb.jjtGetChild(1);
		while( seqElt.id == 68  && seqElt.jjtGetNumChildren()==1) { 
			seqElt = (SimpleNode) seqElt.jjtGetChild(0);
		}
		
		// if not seq path stop
		if(seqElt.id == 66) {
			
			SimpleNode nextNode = null;
			// go through child sequence to see if at least 1 element has non zero length
			int i = 0;
			// Stops at the first element of non zero length; one is enough.
			while (i<seqElt.jjtGetNumChildren() && numNonZro==0) {
				nextNode = (SimpleNode) seqElt.jjtGetChild(i);
				if(isNonZeroLength(nextNode)) { 
					numNonZro=1;
			    } // else continue loop until a non zero element is found or all are zero
				i++;
			}
			// count the zero length elements
			i = 0;
			while(i<seqElt.jjtGetNumChildren()  ) {
				nextNode =(SimpleNode) seqElt.jjtGetChild(i);
				if(isZeroLength(nextNode)) {
					numZero++;
			    }
				i++;
			}
			
			// Rewritten only when at least one non zero element and one to NUM_ZERO_LIMIT zero
			// length elements are present.
			hasOptPath = numNonZro ==1 && numZero>0 &&  numZero<=NUM_ZERO_LIMIT;
			
		}  
		
		return hasOptPath;
	}

	private boolean isNonZeroLength(SimpleNode nextNode) {
		boolean isNonZeroLength = false;
		// An atom, or inverse wrappers around an atom, always counts as non zero length; other
		// shapes count as neither.
		if(nextNode.id==73) {
			isNonZeroLength = true;
		} else if(nextNode.id==68) {
			// climb inside inverse layers of the tree until a non inverse node is reached
			SimpleNode childNode = (SimpleNode) nextNode.jjtGetChild(0);
			
			while(childNode.id==68) { 
				childNode = (SimpleNode) childNode.jjtGetChild(0);
			}
			if(childNode.id==73) {
				isNonZeroLength = true;
			}
		}
		return isNonZeroLength;
	}

	private boolean isZeroLength(SimpleNode nextNode) {
		boolean isZeroLength = false;
		// climb inside inverse layers of the tree until a non inverse node is reached
		SimpleNode childNode = nextNode ;
				
		while(childNode.id==68) { 
			childNode = (SimpleNode) childNode.jjtGetChild(0);
		}
		// Zero length means an element of type 67 with modifier * or ?, seen through any number of
		// inverse wrappers; + is not zero length.
		if(childNode.id==67 && childNode.jjtGetNumChildren() ==2) {
			SimpleNode modNode = (SimpleNode) childNode.jjtGetChild(1);
			if(modNode.id==69) {
				ASTSimplePathMod mod = (ASTSimplePathMod) modNode;
				if(mod.name.equals("*") || mod.name.equals("?") ) {
					isZeroLength = true;
				}
			}
			
		}
		return isZeroLength;
	}
}
