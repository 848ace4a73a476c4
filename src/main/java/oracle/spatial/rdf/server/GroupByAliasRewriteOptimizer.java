/*
 * Finds select queries whose GROUP BY holds aliased expressions and moves those expressions into a
 * generated subquery placed where the query's group graph pattern was. optimizeQuery calls
 * removeAlias repeatedly. Each call walks the tree from the root with an explicit stack, rewrites
 * the first qualifying select query it pops, and returns whether it changed anything. The loop
 * ends once a pass finds no select query with an aliased GROUP BY condition.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectExpression;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSolnModDesc;

/**
 * Rewrites select queries whose GROUP BY contains aliased expressions:
 * the body of the query is wrapped in a subquery that projects the
 * aliased expressions, and the aliases are removed from the GROUP BY.
 */
public class GroupByAliasRewriteOptimizer implements SparqlQueryOptimizer {
    private static final int MAX_ITERS = 10000;

    public GroupByAliasRewriteOptimizer() {
    }

    @Override
    public Node optimizeQuery(Node query) throws RDFException, ParseException {
        boolean doneMod = true;
        int i = 0;
        // Each pass restarts from the root because the previous one edited the tree. Reaching
        // MAX_ITERS passes is reported as a ParseException.
        while (doneMod && i < MAX_ITERS) {
            doneMod = removeAlias(query);
            i++;
        }
        if (i >= MAX_ITERS) {
            throw new ParseException(
                "GroupByAliasRewriteOptimizer: entered infinite loop when optimizing query tree");
        }
        return query;
    }

    private boolean removeAlias(Node tree) throws ParseException {
        boolean doneMod = false;
        Stack<Node> nodeStack = new Stack<Node>();
        nodeStack.push(tree);
        // The search stops as soon as one select query has been rewritten, and children are pushed
        // only for nodes left unchanged.
        while (!nodeStack.isEmpty() && !doneMod) {
            Node node = nodeStack.pop();
            if (((SimpleNode) node).id == 7) {
                ASTSelectQuery sq = (ASTSelectQuery) node;
                SparqlSolnModDesc smd = sq.getsolnMod();
                if (smd.hasGroupBy()) {
                    List<SelectExpression> groupByVars = smd.getGroupByConds();
                    List<Node> aliasExprNodes = new ArrayList<Node>();
                    for (SelectExpression iterVar : groupByVars) {
                        if (iterVar.isAliased()) {
                            doneMod = true;
                            // Each aliased condition becomes a new select expression node with a
                            // clone of the expression tree at child 0 and a clone of the alias
                            // variable at child 1. For example, (?a + ?b AS ?sum) yields the
                            // expression ?a + ?b and the variable ?sum.
                            ASTSelectExpression alaisedExpr = new ASTSelectExpression(9);
                            alaisedExpr.jjtSetInitCapacity(2);
                            Node bindExpr = iterVar.getExprTree().cloneSubTree();
                            Node newAlias = iterVar.getVar().cloneNode();
                            alaisedExpr.jjtAddChild(bindExpr, 0);
                            bindExpr.jjtSetParent(alaisedExpr);
                            alaisedExpr.jjtAddChild(newAlias, 1);
                            newAlias.jjtSetParent(alaisedExpr);
                            aliasExprNodes.add(alaisedExpr);
                        }
                    }
                    if (doneMod) {
                        List<Node> projExprs = new ArrayList<Node>();
                        int virtualTableIndex = 0;
                        // A single scan of the query's children does two things. It records where
                        // the id-48 child sits and collects that child's children as the subquery
                        // body. It also strips aliased expressions from the id-14 children of any
                        // id-13 child.
                        for (int i = 0; i < sq.jjtGetNumChildren(); i++) {
                            Node child = sq.jjtGetChild(i);
                            if (((SimpleNode) child).id == 48) {
                                virtualTableIndex = i;
                                for (int projIdx = 0; projIdx < child.jjtGetNumChildren(); projIdx++) {
                                    projExprs.add(child.jjtGetChild(projIdx));
                                }
                            }
                            // Remove Group by clauses that have alias
                            if (((SimpleNode) child).id == 13) {
                                for (int projIdx = 0; projIdx < child.jjtGetNumChildren(); projIdx++) {
                                    Node gbNode = child.jjtGetChild(projIdx);
                                    if (((SimpleNode) gbNode).id == 14) {
                                        OptimizerUtils.removeAliasedExpressions(gbNode);
                                    }
                                }
                            }
                        }
                        // Generate Virtual table
                        ASTSelectQuery vtableQuery =
                            OptimizerUtils.genSelectQuery(projExprs, aliasExprNodes);

                        // Insert virtual table as subquery into query body
                        ASTGroupGraphPattern vTableGGP =
                            new ASTGroupGraphPattern(48);

                        ASTGraphPatternNotTriples vTableGPNT =
                            new ASTGraphPatternNotTriples(49);

                        // The new pattern takes the slot recorded during the scan, nested as
                        // pattern, then an id-49 node, then the generated subquery, with each
                        // parent link set to match.
                        sq.jjtAddChild(vTableGGP, virtualTableIndex);
                        vTableGGP.jjtSetParent(sq);

                        vTableGGP.jjtSetInitCapacity(1);
                        vTableGGP.jjtAddChild(vTableGPNT, 0);
                        vTableGPNT.jjtSetParent(vTableGGP);

                        vTableGPNT.jjtSetInitCapacity(1);
                        vTableGPNT.jjtAddChild(vtableQuery, 0);
                        vtableQuery.jjtSetParent(vTableGPNT);

                        // Regenerate solution mods
                        SparqlSolnModDesc newSmd = new SparqlSolnModDesc();
                        // The descriptor is rebuilt from the edited query because the next pass
                        // reads GROUP BY conditions from the stored descriptor, not from the tree.
                        newSmd.setSolnModExists(true);
                        newSmd.populateSolnMod(sq);
                        sq.setsolnMod(newSmd);
                    }
                }
            }
            if (!doneMod) {
                // If phase not done, continue processing phase
                for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                    nodeStack.push(node.jjtGetChild(i));
                }
            }
        }
        return doneMod;
    }
}
