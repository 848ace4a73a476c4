package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

/**
 * TurtleExpandOptimizer rewrites the SPARQL AST to expand comma and semi colon property list shortcuts.
 * For example, the query:
 * <pre>SELECT ?o1 ?o2 ?o3 WHERE {<urn:s1> <urn:p1> ?o1 , ?o2; <urn:p2> ?o3}</pre>
 * would be expanded to
 * <pre>SELECT ?o1 ?o2 ?o3 WHERE {<urn:s1> <urn:p1> ?o1. <urn:s1> <urn:p1> ?o2. <urn:s1> <urn:p2> ?o3}</pre>
 */

public class TurtleExpandOptimizer implements SparqlQueryOptimizer
{
  @Override
  public Node optimizeQuery(Node query) throws RDFException, ParseException
  {
    expandAST(query);
    return query;
  }
  
  /**
   * Rewrite the subtree of the query by attempting to expand any ASTTriplesBlock nodes
   * @param node root of the subtree to rewrite
   */
  private void expandAST(Node node) throws ParseException    
  {
    // 47: triples block node
    if (((SimpleNode)node).id == 47)
      expandTriplesBlock((ASTTriplesBlock)node);
    else
    {
      for (int i = 0; i < node.jjtGetNumChildren(); i++)
        expandAST(node.jjtGetChild(i));
    }
  }
  
  /**
   * Rewrite ASTTriplesBlock nodes to remove comma and semi colon lists.
   * @param triplesBlock ASTTriplesBlock to switch out for other ASTTriplesBlock nodes
   */
  private void expandTriplesBlock(ASTTriplesBlock triplesBlock) throws ParseException    
  {
    List<ASTTriplesBlock> expandedBlocks = new ArrayList<ASTTriplesBlock>();
    ASTTripleAtom subject = null;
    Node predicate = null;
    boolean expanded = false;
    ASTTriplesBlock nextTriplesBlock = null;
    
    // 73: triple atom node
    if (((SimpleNode)(SimpleNode)triplesBlock.jjtGetChild(0)).id == 73)
    {
      subject = (ASTTripleAtom)((ASTTripleAtom)triplesBlock.jjtGetChild(0)).cloneNode();
      if (triplesBlock.jjtGetNumChildren() > 1)
      {
        int position2Type = ((SimpleNode)(SimpleNode)triplesBlock.jjtGetChild(1)).id;
        switch (position2Type)
        {
          // property list shortcuts
          case 63 :
          case 60 :
            expandedBlocks.addAll(expandPropertyList(subject, (SimpleNode)(SimpleNode)triplesBlock.jjtGetChild(1)));
            expanded = true;
            break;
          // The predicate is cloned as a whole subtree because it may be a property path rather
          // than a single atom.
          default : predicate = ((SimpleNode)(SimpleNode)triplesBlock.jjtGetChild(1)).cloneSubTree();
        }
        if (triplesBlock.jjtGetNumChildren() > 2)
        {
          int position3Type = ((SimpleNode)(SimpleNode)triplesBlock.jjtGetChild(2)).id;
          switch (position3Type)
          {
            // object list shortcuts
            case 62 :
            case 61 :
              expandedBlocks.addAll(expandObjectList(subject, predicate, (SimpleNode)(SimpleNode)triplesBlock.jjtGetChild(2)));
              expanded = true;
              break;
            // A nested triples block in the third position is the next link in the chain, used
            // when there is no object list.
            case 47 :
              nextTriplesBlock = (ASTTriplesBlock)((SimpleNode)(SimpleNode)triplesBlock.jjtGetChild(2));
              break;
            case 73 :
              break;
            default : throw new ParseException("Unexpected child type in object position of ASTTriplesBlock");
          }
        }
        if (triplesBlock.jjtGetNumChildren() > 3)
        {
          if (((SimpleNode)(SimpleNode)triplesBlock.jjtGetChild(3)).id == 47)
            nextTriplesBlock = (ASTTriplesBlock)((SimpleNode)(SimpleNode)triplesBlock.jjtGetChild(3));
          else throw new ParseException("Unexpected child type in fourth position of ASTTriplesBlock");
        }
        
        if (expanded)
        {
          // The children are replaced in place so the parent's reference to this node stays valid.
          // The first expanded triple reuses this node.
          triplesBlock.children = null;
          ASTTriplesBlock expandedBlock = expandedBlocks.get(0);
          int numChildren = 3;
          if (expandedBlocks.size() > 1)
            numChildren = 4;
          triplesBlock.jjtSetInitCapacity(numChildren);
          triplesBlock.jjtAddChild(expandedBlock.jjtGetChild(0),0);
          triplesBlock.jjtGetChild(0).jjtSetParent(triplesBlock);
          triplesBlock.jjtAddChild(expandedBlock.jjtGetChild(1),1);
          triplesBlock.jjtGetChild(1).jjtSetParent(triplesBlock);
          triplesBlock.jjtAddChild(expandedBlock.jjtGetChild(2),2);
          triplesBlock.jjtGetChild(2).jjtSetParent(triplesBlock);
          ASTTriplesBlock currentTriplesBlock = triplesBlock;
          // Each further expanded triple hangs off the previous one as child 3, which rebuilds the
          // chain.
          for (int l = 1; l < expandedBlocks.size(); l++)
          {
            ASTTriplesBlock temp = expandedBlocks.get(l);
            currentTriplesBlock.jjtAddChild(temp,3);
            temp.jjtSetParent(currentTriplesBlock);
            currentTriplesBlock = temp;
          }
          // The original tail of the chain is reattached after the last expanded triple so no
          // later triples are lost.
          if (nextTriplesBlock != null)
          {
            currentTriplesBlock.jjtAddChild(nextTriplesBlock,3);
            nextTriplesBlock.jjtSetParent(currentTriplesBlock);
          }
          
        }
        // The tail is expanded next; each call handles one link, so recursion depth grows with the
        // chain length.
        if (nextTriplesBlock != null)
          expandTriplesBlock(nextTriplesBlock);
      }
      else
        throw new ParseException("Unexpected number of children under ASTTriplesBlock");
    }
    else
      throw new ParseException("Unexpected child type in subject position of ASTTriplesBlock");
  }
  
  /**
   * Expand a property list with an initial subject for the list
   * @param subject subject for the ASTTriplesBlock nodes
   * @param propertyList propertyList or COMMA list to expand
   * @return list of ASTTriplesBlock nodes representing the COMMA list
   */
  private List<ASTTriplesBlock> expandPropertyList(ASTTripleAtom subject, SimpleNode propertyList) throws ParseException    
  {
    List<ASTTriplesBlock> expandedBlocks = new ArrayList<ASTTriplesBlock>();
    Node predicate = null;
    ASTTriplesBlock temp = null;
    for (int i = 0; i < propertyList.jjtGetNumChildren(); i++)
    {
      // Children alternate between a predicate and its object, at even and odd positions. A
      // trailing predicate with no object adds nothing.
      if (i % 2 == 0)
        predicate = propertyList.jjtGetChild(i);
      else
      {
        if ((((SimpleNode)(SimpleNode)propertyList.jjtGetChild(i)).id == 62) ||
            (((SimpleNode)(SimpleNode)propertyList.jjtGetChild(i)).id == 61))
        {
          // The same subject and predicate are cloned into every triple, so the expanded blocks
          // share no nodes.
          expandedBlocks.addAll(expandObjectList(subject, predicate, (SimpleNode)(SimpleNode)propertyList.jjtGetChild(i)));
        }
        else if (((SimpleNode)(SimpleNode)propertyList.jjtGetChild(i)).id == 73)
        {
          temp = new ASTTriplesBlock(subject.parser,47);
          temp.jjtSetInitCapacity(3);
          temp.jjtAddChild(subject.cloneNode(),0);
          temp.jjtGetChild(0).jjtSetParent(temp);
          temp.jjtAddChild(predicate.cloneSubTree(),1);
          temp.jjtGetChild(1).jjtSetParent(temp);
          temp.jjtAddChild(propertyList.jjtGetChild(i).cloneNode(),2);
          temp.jjtGetChild(2).jjtSetParent(temp);
          expandedBlocks.add(temp);
        }
        else
          throw new ParseException("Unexpected child type under " + sparqlParseTreeConstants.jjtNodeName[((SimpleNode)(SimpleNode)propertyList.jjtGetChild(i)).id]);
      }
    }
    return expandedBlocks;
  }
  
  /**
   * Expand a object list with an initial subject and predicate for the list
   * @param subject subject for the ASTTriplesBlock nodes
   * @param predicate predicate for the ASTTriplesBlock nodes
   * @param objectList objectList or COMMA list to expand
   * @return list of ASTTriplesBlock nodes representing the COMMA list
   */
  private List<ASTTriplesBlock> expandObjectList(ASTTripleAtom subject, Node predicate, SimpleNode objectList) throws ParseException    
  {
    List<ASTTriplesBlock> expandedBlocks = new ArrayList<ASTTriplesBlock>();
    ASTTripleAtom object;
    ASTTriplesBlock temp = null;
    for (int i = 0; i < objectList.jjtGetNumChildren(); i++)
    {
      // Only plain triple atoms are allowed inside an object list; anything else is rejected as a
      // parse error.
      if (((SimpleNode)(SimpleNode)objectList.jjtGetChild(i)).id == 73)
      {
        object = (ASTTripleAtom)objectList.jjtGetChild(i);
        temp = new ASTTriplesBlock(subject.parser,47);
        temp.jjtSetInitCapacity(3);
        temp.jjtAddChild(subject.cloneNode(),0);
        temp.jjtGetChild(0).jjtSetParent(temp);
        temp.jjtAddChild(predicate.cloneSubTree(),1);
        temp.jjtGetChild(1).jjtSetParent(temp);
        temp.jjtAddChild(object.cloneNode(),2);
        temp.jjtGetChild(2).jjtSetParent(temp);
        expandedBlocks.add(temp);
      }
      else
        throw new ParseException("Unexpected child type under " + sparqlParseTreeConstants.jjtNodeName[((SimpleNode)(SimpleNode)objectList.jjtGetChild(i)).id]);
    }
    return expandedBlocks;
  }
}
