package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTConstructQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTConstructTemplate;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTSolutionModifier;
import oracle.spatial.rdf.server.parser.sparql.ASTValuesClause;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSolnModDesc;

/**
 * Rewrites every CONSTRUCT in the tree in place so that its second child becomes an equivalent
 * SELECT; the CONSTRUCT node itself stays in the tree.
 */
public class ConstructExpandOptimizer implements SparqlQueryOptimizer {
  private static final String EMPTY_TMPLATE_MSG =
    "An empty CONSTRUCT template is not allowed";
  private static final String UNEXPECTED_NUM_CHILDREN_MSG =
    "Unexpected number of children under ASTConstructQuery";

  public ConstructExpandOptimizer() {
  }

  /**
   * Rewrite any Construct query as a form of select.
   */
  public Node optimizeQuery(Node query) throws RDFException,
    ParseException {
    expandConstruct(query);
    return query;
  }

  /**
   * Search the current parse tree for Construct queries and rewrite them
   * as select queries
   */
  private void expandConstruct(Node query) throws RDFException {
    // 10: construct query node
    if (((SimpleNode)query).id == 10) {
      // A CONSTRUCT is rewritten whole and its children are not searched further, so a nested
      // CONSTRUCT below one would be left as it is.
      rewriteConstruct((ASTConstructQuery)query);
    } else {
      for (int i = 0; i < query.jjtGetNumChildren(); i++) {
        expandConstruct(query.jjtGetChild(i));
      }
    }
  }

  /**
   * Transform a construct into a select query. A separate query
   * tree will be created and added as the second child of the
   * ASTConstructQuery.
   */
  private void rewriteConstruct(ASTConstructQuery query) throws RDFException {
    Node valuesNode = null;

    // Grab the values clause if one exists (23: values clause node)
    Node parent = query.jjtGetParent();
    int childCount = parent.jjtGetNumChildren();
    // The VALUES clause is taken from the parent's last child, not the query's, and is moved under
    // the query so it can later be handed to the generated SELECT.
    if (((SimpleNode)parent.jjtGetChild(childCount-1)).id == 23) {
      ASTValuesClause valuesChild =
        (ASTValuesClause)parent.jjtGetChild(childCount-1);
      query.jjtAddChild(valuesChild, query.jjtGetNumChildren());
      valuesChild.jjtSetParent(query);
      parent.jjtRemoveChild(childCount - 1);
    }

    // 59: construct template, 47 and 46: template-less construct forms
    if (!((query.jjtGetNumChildren()>=1) &&
       ((((SimpleNode)query.jjtGetChild(0)).id == 59 &&
        query.jjtGetChild(0).jjtGetNumChildren()>0) ||
       (((SimpleNode)query.jjtGetChild(0)).id == 47) ||
       (((SimpleNode)query.jjtGetChild(0)).id == 46)))) {
      // Rejects a template with no triples, and also a query with no children at all.
      throw new RDFException(EMPTY_TMPLATE_MSG);
    }

    // With a template, allows at most template, WHERE pattern, solution modifier and VALUES;
    // anything beyond four children is treated as a malformed tree.
    if (query.jjtGetNumChildren() > 4 &&
        ((SimpleNode)query.jjtGetChild(0)).id == 59) {
      throw new RDFException(UNEXPECTED_NUM_CHILDREN_MSG);
    }

    List<Node> sgNodeList = new ArrayList();
    int startIndex = 0;
    List<String> distinctList = new ArrayList();
    List<Node> templateNodes = new ArrayList();

    // Check what kind of construct we have. If it contains no template
    // we will need to build our graph patterns from the construct's own
    // patterns. If there is a where clause this will be the
    // pattern to come back from our select query. If it does not contain
    // a where clause we will need to build our own where clause
    // as a group graph pattern.

    if (query.jjtGetNumChildren()>0 &&
        (((SimpleNode)query.jjtGetChild(0)).id == 47 ||
         ((SimpleNode)query.jjtGetChild(0)).id == 46)) {

      for (int i=0; i<query.jjtGetNumChildren(); i++) {
        SimpleNode child = (SimpleNode)query.jjtGetChild(i);
        if (child.id == 47) {
          // A quad form needs at least three children and a triples-only form at least two; fewer
          // means an empty template entry.
          if (child.jjtGetNumChildren() < 3) {
              throw new RDFException(EMPTY_TMPLATE_MSG);
          }

          templateNodes.add(child);
        } else if (child.id == 46) {
          if (child.jjtGetNumChildren() < 2) {
            throw new RDFException(EMPTY_TMPLATE_MSG);
          }

          templateNodes.add(child);
        }
      }
    } else if (query.jjtGetNumChildren()>0 &&
               ((SimpleNode)query.jjtGetChild(0)).id == 59) {
      // Grab the existing BNode Variables if they exist
      distinctList = OptimizerUtils.collectBNVars(query.jjtGetChild(0));
    }

    // 48: group graph pattern
    if (query.jjtGetNumChildren()>1 &&
        ((SimpleNode)query.jjtGetChild(1)).id == 48) {
      ASTGroupGraphPattern ggp = (ASTGroupGraphPattern)query.jjtGetChild(1);

      for (int i=0; i<ggp.jjtGetNumChildren(); i++) {
        sgNodeList.add(ggp.jjtGetChild(i));
      }

      // With an explicit WHERE clause the template already sits at index 0, so the later lookups
      // for the solution modifier and VALUES start after the pattern.
      startIndex = 1;

    } else {
      // Create our template and add it at index 0
      Node tmpNode = new ASTConstructTemplate(59);
      tmpNode.jjtSetInitCapacity(templateNodes.size());
      // startIndex is still 0 here, so the new template goes in front; the original template-less
      // forms shift to index 1 and after.
      query.jjtAddChild(tmpNode, startIndex);
      tmpNode.jjtSetParent(query);

      int op = 0;
      for (Node n : templateNodes) {
        // The select pattern is built from a clone, because the original node is moved under the
        // new template just below and qntToGGP rewires the nodes it is given.
        sgNodeList.add(qntToGGP(n.cloneSubTree()));
        tmpNode.jjtAddChild(n, op++);
        n.jjtSetParent(tmpNode);
      }

      Node grpPattern = null;

      int countGroupPatterns = 0;
      // Counts the template-less forms that were shifted right by the insert, then removes them
      // from index 1 one at a time, each removal shifting the next into place.
      for (int i=1; i<query.jjtGetNumChildren(); i++) {
        SimpleNode child = (SimpleNode)query.jjtGetChild(i);
        if (child.id == 47 || child.id == 46) {
          countGroupPatterns++;
        }
      }

      for (int i=0; i<countGroupPatterns; i++) {
        query.jjtRemoveChild(1);
      }
    }

    List<Node> mappings = Collections.emptyList();

    ASTSelectQuery selQuery = null;
    try {
      Set<String> addGroupBy = null;
      // Group-by variables are passed on so the generated SELECT keeps the grouping.
      if(query.getsolnMod().hasGroupBy()) {
        addGroupBy = new HashSet(query.getsolnMod().getGroupByVars());
      }

      // Blank-node variables from the template are mapped so that each result row can get fresh
      // blank nodes.
      if (distinctList.size() > 0) {
        mappings = OptimizerUtils.buildBNListFromBNVars(distinctList);
      }

      selQuery = OptimizerUtils.genSelectQuery(
        sgNodeList, mappings, true, addGroupBy);
    } catch (ParseException pe) {
      throw new RDFException(pe.getMessage());
    }

    // Retrieve the solution modifiers for the potential constructSelect
    // query and remove them from the construct form so anything added
    // can get the solution modifiers form (13: solution modifier node)
    ++startIndex;
    if (query.jjtGetNumChildren() > startIndex &&
        ((SimpleNode)query.jjtGetChild(startIndex)).id == 13) {
      ASTSolutionModifier solnmod =
        (ASTSolutionModifier)query.jjtGetChild(startIndex);
      query.jjtRemoveChild(startIndex);
      selQuery.setsolnMod(query.getsolnMod());
      selQuery.jjtAddChild(solnmod, selQuery.jjtGetNumChildren());
      solnmod.jjtSetParent(selQuery);
      query.setsolnMod(new SparqlSolnModDesc());
    }

    // Add the values clause to the select query if it exists
    if (query.jjtGetNumChildren() > startIndex &&
        ((SimpleNode)query.jjtGetChild(startIndex)).id == 23) {
      ASTValuesClause valuesClause =
        (ASTValuesClause)query.jjtGetChild(startIndex);
      query.jjtRemoveChild(startIndex);
      selQuery.jjtAddChild(valuesClause, selQuery.jjtGetNumChildren());
      valuesClause.jjtSetParent(selQuery);
    }

    // The SELECT always ends up as child 1, directly after the template at child 0.
    query.jjtAddChild(selQuery, 1);
    selQuery.jjtSetParent(query);
  }

  /**
   * Rewrite Quads and Quadnotriples as graph graph patterns for use in
   * a triple pattern
   */
  private Node qntToGGP(Node node) {
    // Walks the tree iteratively; idxStack holds each node's position under its parent so a
    // replacement can be put back at the same slot.
    Stack nodeStack = new Stack();
    Stack idxStack = new Stack();

    nodeStack.push((SimpleNode)node);
    idxStack.push(0);
    Node n, c;
    SimpleNode sn;
    int idx, i;

    Node graphPattern = node;
    while (!nodeStack.isEmpty()) {
      sn = (SimpleNode)nodeStack.pop();
      idx = (Integer)idxStack.pop();
      for (i = 0; i < sn.jjtGetNumChildren(); i++) {
        nodeStack.push((SimpleNode)sn.jjtGetChild(i));
        idxStack.push(i);
      }

      if (sn.id == 46) {
        // Create an intermediary node (49: graph pattern not triples,
        // 51: graph graph pattern)
        n = new ASTGraphPatternNotTriples(49);
        c = new ASTGraphGraphPattern(51);
        n.jjtAddChild(c, 0);
        c.jjtSetParent(n);

        Node p = sn.jjtGetParent();
        if (p != null) {
          n.jjtSetParent(p);
          // Adding at idx is taken as replacing the quad node in its parent's slot.
          p.jjtAddChild(n, idx);
        } else {
          // If the root itself is a quad, its replacement becomes the returned pattern.
          graphPattern = n;
        }
        c.jjtSetInitCapacity(sn.jjtGetNumChildren());
        // Two slots are enough: the graph term at 0 and one group pattern at 1 holding the rest.
        c.jjtSetInitCapacity(2);
        if (sn.jjtGetNumChildren() > 0) {
          Node child = sn.jjtGetChild(0);
          c.jjtAddChild(child, 0);
          child.jjtSetParent(c);
        }
        if (sn.jjtGetNumChildren() > 1) {
          n = new ASTGroupGraphPattern(48);
          c.jjtAddChild(n, 1);
          n.jjtSetParent(c);
          n.jjtSetInitCapacity(sn.jjtGetNumChildren() - 1);
          for (i = 1; i < sn.jjtGetNumChildren(); i++) {
            Node child = sn.jjtGetChild(i);
            n.jjtAddChild(child, i - 1);
            child.jjtSetParent(n);
          }
        }
      }
    }
    return graphPattern;
  }
}
