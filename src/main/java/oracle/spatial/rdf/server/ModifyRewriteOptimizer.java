/*
 * Walks a parsed SPARQL tree depth-first, rewrites each node with id 37 in place and returns the
 * same root. Inside such a node the children are read in order. An id 39 child supplies blank-node
 * variables, and a later id 48 child gets a generated select query built from them. An id 38 child
 * that uses a blank-node variable stops the parse with a ParseException.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ASTModify;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

public class ModifyRewriteOptimizer
  implements SparqlQueryOptimizer
{
  @Override
  public Node optimizeQuery(Node n)
    throws RDFException, ParseException
  {
    if (((SimpleNode)n).id == 37)
    {
      // Rewritten nodes are not searched further, so id 37 nodes nested below them are left alone.
      rewriteModify((ASTModify)n);
    }
    else {
      int numChildren = ((SimpleNode)n).jjtGetNumChildren();
      for (int i = 0; i < numChildren; i++) {
        optimizeQuery((SimpleNode)n.jjtGetChild(i));
      }
    }
    return (n);
  }

  private void rewriteModify(ASTModify n) throws ParseException
  {
    int numChildren = n.jjtGetNumChildren();
    // Stays null until an id 39 child is seen, so an id 48 child that comes first gets no select
    // query; a second id 39 child replaces the earlier list.
    List bnVars = null;
    for (int i = 0; i < numChildren; i++)
    {
      SimpleNode n1 = (SimpleNode)n.jjtGetChild(i);
      switch (n1.id)
      {
      case 48:
        if ((bnVars != null) && (bnVars.size() > 0)) {
          // n1's current children become the variable nodes of the generated select, which is then
          // placed at child position 0 of n1 and linked back to it as parent.
          List newVarNodes = new ArrayList();
          for (int j = 0; j < n1.jjtGetNumChildren(); j++) {
            newVarNodes.add(n1.jjtGetChild(j));
          }

          ASTSelectQuery select = OptimizerUtils.genSelectQuery(
            newVarNodes, OptimizerUtils.buildBNListFromBNVars(bnVars), true, 
            null);
          n1.jjtAddChild(select, 0);
          select.jjtSetParent(n1);
        }
        break;
      case 39:
        bnVars = OptimizerUtils.collectBNVars(n1);
        break;
      case 38:
        if (OptimizerUtils.hasBNVar(n1))
          throw new ParseException("Use of Blank nodes is not allowed inside DELETE clause");
      }
    }
  }
}
