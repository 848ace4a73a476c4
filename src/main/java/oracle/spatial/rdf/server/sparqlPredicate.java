/*
 * Records, for one predicate, the subject and object identifiers it pairs with in each graph
 * pattern, and turns the constraints applied to it into parse-tree triple blocks.
 * addSubjectObjects fills per-graph lists, and the later passes walk those lists.
 * setRDFTypeForSubject and collectVariableTypes tag the identifiers with classes,
 * getConstraintNode builds constraint subtrees, and append2StringBuffer writes XML-like text.
 * Constraints are first gathered by setVPDConstraint; getConstraintNode then decodes their
 * instruction arrays in groups of four through getTripleAtom.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

class sparqlPredicate
{
  String pred;
  /**
   * Outer index is the graph pattern index, and slots may be null for graphs with no pairs. Each
   * inner list alternates subject, object, so even indexes hold subjects and odd indexes hold
   * their objects.
   */
  ArrayList<ArrayList<sparqlIdent>> soVars;

  /**
   * Keyed by constraint name; the first constraint stored under a name is kept and later ones with
   * that name are ignored.
   */
  Hashtable<String, sparqlVPDConstraint> constrApplied;

  /**
   * Both type fields treat null and the string "-1" as no type in collectVariableTypes.
   */
  String domainType;
  String rangeType;

  sparqlPredicate(String predName)
  {
    pred = predName;
    soVars = new ArrayList<ArrayList<sparqlIdent>>();
    constrApplied = new Hashtable<String, sparqlVPDConstraint>();
    domainType = null;
    rangeType = null;
  }

  String getIdentifier()
  {
    return pred;
  }

  /*
   * Records a subject/object pair for the graph pattern at graphIdx,
   * growing the per-graph list with null slots as needed
   */
  void addSubjectObjects(sparqlIdent subject, 
                         sparqlIdent object, int graphIdx)
  {
    ArrayList<sparqlIdent> defaultGraphList;

    // Pads the outer list with nulls so that set(graphIdx) is valid: with size 0 and graphIdx 2,
    // the loop runs 2+1-0 = 3 times, giving size 3.
    if (soVars.size() > graphIdx)
        defaultGraphList = soVars.get(graphIdx);
    else
    {
      /* No subjects added to this predicate yet */
      defaultGraphList = null;

      soVars.ensureCapacity(graphIdx + 1);
      for (int nullArrayPos = graphIdx+1-soVars.size();
               nullArrayPos > 0; nullArrayPos--)
        soVars.add(null);
    }

    // Covers both a freshly padded slot and a null slot left by an earlier padding.
    if (defaultGraphList == null)
    {
      defaultGraphList = new ArrayList<sparqlIdent>();
      defaultGraphList.add(subject);
      defaultGraphList.add(object);
      soVars.set(graphIdx, defaultGraphList);
    }
    else
    {
      defaultGraphList.add(subject);
      defaultGraphList.add(object);
    }
  }

  /**
   * Only constraints whose resourceId equals this predicate's name are stored.
   */
  void setVPDConstraint(sparqlVPDConstraint vpdConstraint)
  {
    if (vpdConstraint.constraintType.equals("C"))
      return; // do not process context based constraints here

    if (!vpdConstraint.resourceId.equals(pred))
      return;

    if (!constrApplied.containsKey(vpdConstraint.constraintName))
    {
      constrApplied.put(vpdConstraint.constraintName, vpdConstraint);
    }
  }

  void setDomainType(String type)
  {
    domainType = type;
  }

  void setRangeType(String type)
  {
    rangeType = type;
  }

  String getDomainType()
  {
    return domainType;
  }

  String getRangeType()
  {
    return rangeType;
  }

  /**
   * Each object must carry flag 2. The subject's class for that graph becomes the object's
   * identifier, which is also appended to elemClassList, so the list can hold repeats. The first
   * failing object throws after earlier pairs were already updated.
   */
  void setRDFTypeForSubject(ArrayList<String> elemClassList)
                            throws RDFException
  {
    ArrayList<sparqlIdent> defaultGraphList;

    for (int graphIdx = 0; graphIdx < soVars.size(); graphIdx++)
    {
      defaultGraphList = soVars.get(graphIdx);
      if (defaultGraphList != null)
      {
        // Checked only when assertions are enabled; the loop bound idx+1 < size skips a trailing
        // unpaired element anyway.
        assert (defaultGraphList.size() % 2 == 0) : 
               new RDFRuntimeException("[Internal Error VPD] Number of identifiers is not even");

        for (int idx = 0; idx+1 < defaultGraphList.size(); idx += 2)
        {
          sparqlIdent elementObject = 
                       defaultGraphList.get(idx+1); 

          /* flag 2 marks a URI identifier */
          if (!elementObject.hasFlags(2))
            throw new RDFException("URI expected in the object "+
                                   "position of the rdf:type triple pattern");

          defaultGraphList.get(idx).setClass(graphIdx, 
                       elementObject.getIdentifier());
          elemClassList.add(elementObject.getIdentifier());
        }
      }
    }
  }

  void collectVariableTypes()
  {
    ArrayList<sparqlIdent> defaultGraphList;
    boolean validDomainType = (domainType != null) &&
                              (!domainType.equals("-1")); 
    boolean validRangeType = (rangeType != null) &&
                              (!rangeType.equals("-1")); 

    for (int graphIdx = 0; graphIdx < soVars.size(); graphIdx++)
    {
      defaultGraphList = soVars.get(graphIdx);
      if (defaultGraphList != null)
      {
        assert (defaultGraphList.size() % 2 == 0) : 
               new RDFRuntimeException("[Internal Error VPD] Number of identifiers is not even");

        for (int idx = 0; idx+1 < defaultGraphList.size(); idx += 2)
        {
          if (validDomainType)
            defaultGraphList.get(idx).setClass(graphIdx, domainType);

          if (validRangeType)
            defaultGraphList.get(idx+1).setClass(graphIdx, rangeType);
        }
      }
    }
  }

  /**
   * Builds one atom for position pos (1 subject, 2 predicate, 3 object). Bits 0x100, 0x40 and 0x10
   * mark pos 1, 2 and 3 as a variable, and bits 0x200, 0x80 and 0x20 as an explicit binding.
   * Anything else becomes type 1 named by rest. Variable atoms end with flags 3, others with 1;
   * for example 0x151 makes all three positions variables.
   */
  private ASTTripleAtom getTripleAtom(int instruction, int pos, 
                                      String rest,
                                      Hashtable<String, String> posNames, 
                                      sparqlIdent sub, sparqlIdent obj)
  {
    ASTTripleAtom tripleAtom = new ASTTripleAtom(73);
    int varProps = 0;

    tripleAtom.flags = 1;

    if  ((pos == 1 && (instruction & 0x100) > 0) ||
         (pos == 2 && (instruction & 0x40) > 0) ||
         (pos == 3 && (instruction & 0x10) > 0))
    {
      // Only the tokens ":1" and ":2" pick up identifier flags; any other token leaves varProps 0
      // and yields type 0.
      if (rest.equals(":1"))
        varProps = sub.identFlags;
      else if (rest.equals(":2"))
        varProps = obj.identFlags;

      // The checks run in order, so flags with both 2 and 8 set give type 1, not 7.
      if ((varProps & 2) > 0)
        tripleAtom.type = 1;
      else if ((varProps & 4) > 0)
        tripleAtom.type = 1;
      else if((varProps & 8) > 0)
        tripleAtom.type = 7;
      else
        tripleAtom.type = 0;

      // A token already seen for this pair reuses its name; a new token gets a name from the
      // shared counter sparqlIdent.glbVarIdx, which is incremented so names never repeat across
      // calls.
      if (posNames.containsKey(rest))
      {
        tripleAtom.name = posNames.get(rest);
        tripleAtom.flags += 2;
      }
      else
      {
        tripleAtom.name = "RDF$VPDPSDO_" + sparqlIdent.glbVarIdx;
        sparqlIdent.glbVarIdx++;
        posNames.put(rest, tripleAtom.name);
        tripleAtom.flags += 2;
      }
    }
    /* must be an explicit binding */
    else if ((pos == 1 && (instruction & 0x200) > 0) ||
             (pos == 2 && (instruction & 0x80) > 0) ||
             (pos == 3 && (instruction & 0x20) > 0))
    {
      tripleAtom.type = 7;
      tripleAtom.name = rest;
    }
    else
    {
      tripleAtom.type = 1;
      tripleAtom.name = rest;
    }

    return tripleAtom;
  }
         
  /**
   * Returns null when no constraints are stored or the graph's list is absent or empty. Otherwise
   * one ASTTriplesBlock is built for every constraint and subject/object pair, each chained under
   * the previous block, and the root block is returned.
   */
  SimpleNode getConstraintNode(int graphIndex)
  {
    ASTTriplesBlock triplesBlock = null;
    SimpleNode parentNode = null;
    SimpleNode childNode;

    if (constrApplied.size() == 0)
      return null;

    /* No subjects added to this predicate yet. 
     * Note that graphIndex starts from zero */
    if (soVars.size() <= graphIndex)
      return null;

    ArrayList<sparqlIdent> defaultGraphList = soVars.get(graphIndex);
    if ((defaultGraphList == null) || (defaultGraphList.size() == 0))
      return null;

    for (sparqlVPDConstraint vpdConstraint : constrApplied.values())
    {
      sparqlIdent sub, obj;
      String instruction;

      for (int idx = 0; idx < defaultGraphList.size(); idx+=2)
      {
        int offset = 3;
        sub = null; obj = null;
        // Fresh per pair, so a generated variable name is shared only among the triples built for
        // that pair. ":1" and ":2" map to the pair's identifiers.
        Hashtable<String, String> currTokens = new Hashtable<String, String>();

        if (defaultGraphList.get(idx) != null)
        {
          sub = defaultGraphList.get(idx);
          currTokens.put(":1", (defaultGraphList.get(idx)).getIdentifier());
        }

        if (defaultGraphList.get(idx+1) != null)
        {
          obj = defaultGraphList.get(idx+1);
          currTokens.put(":2", (defaultGraphList.get(idx+1)).getIdentifier());
        }

        // A later pair's block attaches after the children of the last block built; after a full
        // chain that block has three atoms, so the new block becomes child 3.
        if (parentNode != null)
        {
          SimpleNode tmp = parentNode;

          childNode = new ASTTriplesBlock(47);
          parentNode = childNode;
          childNode.jjtSetParent(tmp);
          tmp.jjtAddChild(childNode,tmp.jjtGetNumChildren());
        }
        else
        {
          childNode = new ASTTriplesBlock(47);
          parentNode = triplesBlock = (ASTTriplesBlock)childNode;
        }

        // Instructions start at offset 3 in groups of four: a code, then one token for each
        // position. With length 11, groups start at offsets 3 and 7, and offset then reaches 11.
        while (offset < vpdConstraint.instrSet.length) 
        {
          int curInstr;
          
          childNode = null;
          instruction = vpdConstraint.instrSet[offset];

          /* If the instruction could not be parsed as an int, throw an error */
          curInstr = 0;
          try { 
                curInstr = Integer.parseInt(instruction); 
              } 
          catch (NumberFormatException nfe)
          { 
            throw new RDFRuntimeException(
                      "Invalid instruction ["+offset+"] [" +curInstr+"]");
          }

          // Bit 1 must be set in every instruction code, but this is checked only under
          // assertions.
          assert((curInstr & 1) > 0 ) :
                 new RDFRuntimeException(
                           "Invalid instruction ["+offset+"] [" +
                           curInstr+"]");

          childNode = getTripleAtom(curInstr, 1, 
                                    vpdConstraint.instrSet[offset+1], 
                                    currTokens, sub, obj);
          childNode.jjtSetParent(parentNode);
          // Atoms occupy child slots 0, 1 and 2 in subject, predicate, object order.
          parentNode.jjtAddChild(childNode, 0);

          childNode = getTripleAtom(curInstr, 2, 
                                    vpdConstraint.instrSet[offset+2], 
                                    currTokens, sub, obj);
          childNode.jjtSetParent(parentNode);
          parentNode.jjtAddChild(childNode, 1);

          childNode = getTripleAtom(curInstr, 3, 
                                    vpdConstraint.instrSet[offset+3], 
                                    currTokens, sub, obj);
          childNode.jjtSetParent(parentNode);
          parentNode.jjtAddChild(childNode, 2);

          offset += 4;

          // Stopping here keeps an empty block from being appended after the last group.
          if (offset >= vpdConstraint.instrSet.length)
            break;

          SimpleNode tmp = parentNode;

          // The next group's block nests as child 3 of the current block, forming a right-leaning
          // chain.
          childNode = new ASTTriplesBlock(47);
          parentNode = childNode;
          childNode.jjtSetParent(tmp);
          tmp.jjtAddChild(childNode,3);
        }
      } /* end of for loop that traverses the subObjVars */
    } /* end of for loop that traverses all the constraints */

    return triplesBlock;
  }

  /**
   * Writes one graphpattern element for each non-null graph list, with a subject and an object
   * reference line per pair, each prefixed by indentS.
   */
  void append2StringBuffer(StringBuffer strBuffer, String indentS)
  {
    ArrayList<sparqlIdent> defaultGraphList;

    for (int graphIdx = 0; graphIdx < soVars.size(); graphIdx++)
    {
      defaultGraphList = soVars.get(graphIdx);
      if (defaultGraphList != null)
      {
        strBuffer.append(indentS+"<graphpattern index=\""+
                         graphIdx+"\"> \n");

        assert (defaultGraphList.size() % 2 == 0) : 
               new RDFRuntimeException("[Internal Error VPD] Number of identifiers is not even");

        for (int idx = 0; idx+1 < defaultGraphList.size(); idx += 2)
        {
          strBuffer.append(indentS+"  <reference pos=\"subject\" "+
                           "ident=\""+defaultGraphList.get(idx).getIdentifier()+
                           "\" /> \n");

          strBuffer.append(indentS+"  <reference pos=\"object\" "+
                           "ident=\""+defaultGraphList.get(idx+1).getIdentifier()+
                           "\" /> \n");

        }
        strBuffer.append(indentS+"</graphpattern>\n");
      }
    }
    
  }
}
