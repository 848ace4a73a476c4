/*
 * Generates the SQL for a curly-brace query node that has zero or one child. setProjections splits
 * the projected variables into those pushed into the child's select and those resolved afterwards,
 * and toSQL then wraps the child's SQL in an outer select that forms each variable's columns.
 * Projection ids in ctx.pIDs encode a variable as id/8 and one of eight column slots as id%8, so
 * each variable owns eight consecutive slots. The outer select reads the inner query through alias
 * R, then escapes or unescapes the result.
 */
package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ASTCurlyBraceQuery
 */
public class CurlyBraceSPARQLTreeNode extends AbstractSPARQLTreeNode implements SPARQLTreeNode {
  // Pushed variables
  private Set<String> pushedVars = new HashSet();
  // Variables resolved after the inner select
  private Set<String> postVars = new HashSet();
  // Value join information per variable
  private Map<String, List<String>> valueJoinInfo = new HashMap();
  /**
   * Single-element holders handed to the child's genOuterSelectComponents; element 0 is appended
   * after the inner alias R and after WHERE (1=1) in wrapFinalSelect.
   */
  private String[] fromAddition = new String[1];
  private String[] whereAddition = new String[1];

  public CurlyBraceSPARQLTreeNode(int id, SQLGenContext ctx, int pos) {
    super(id, ctx, pos);
  }

  /**
   * True as soon as any child reports an empty basic graph pattern; false when there are no
   * children.
   */
  public boolean containsEmptyBGP() {
    for (int i = 0; i < getNumChildren(); i++ ) {
      if (getChild(i).containsEmptyBGP()) {
        return true;
      }
    }

    return false;
  }

  public void setProjections() throws RDFException {
    // Classify the projected variables
    extractValueJoinInfo();
    // The pushed set is computed before the child sets its own projections, because it becomes
    // part of the child's projection list.
    if (getNumChildren() == 1) {
      SPARQLTreeNode child = getChild(0);
      child.addProjectVars(pushedVars);
      child.setProjections();
    }
  }

  public String toSQL() throws RDFException {
    String ans = "";

    if (getNumChildren() == 1) {
      SPARQLTreeNode child = getChild(0);
      String tmp = child.toSQL();
      Set<String> defVars = child.getDefiniteBoundVars();
      Map<String, String> outerPreds = new HashMap();
      try {
        // The child receives the post variables, its definite bound variables, and the outerPreds,
        // fromAddition and whereAddition holders, which wrapFinalSelect reads afterwards.
        child.genOuterSelectComponents(
          postVars, defVars, valueJoinInfo, fromAddition, whereAddition,
          outerPreds, getLobVars());
      } catch (SQLException se) {
        throw new RDFException(se.getMessage(), se);
      }

      List<String> selCols = new ArrayList();
      try {
        selCols = buildFinalProjectCols();
      } catch (SQLException se) {
        throw new RDFException(se.getMessage(), se);
      }

      ans = wrapFinalSelect(tmp, selCols, outerPreds.values());
      // Escaping changes only when the requested output differs from the storage form: UNESC
      // storage is escaped unless unescaped results are wanted, and other storage is unescaped
      // only when they are.
      if (ctx.networkStorageForm.equals("UNESC")) {
        if (!ctx.unescapeResults) {
          ans = wrapForEscapeSpecialChars(
            ans, ctx.varMap.indexedNames, null, true);
        }
      } else {
        if (ctx.unescapeResults) {
          ans = wrapForUnescape(
            ans, ctx.varMap.indexedNames, null, true);
        }
      }
    } else if (getNumChildren() == 0) {
      // Empty braces still yield a valid one-row query.
      ans = "SELECT NULL FROM DUAL";
    } else {
      throw new RDFException("Syntax Tree Error: ASTCurlyBraceQuery with " +
                             "more than one child");
    }

    return ans;
  }

  /**
   * Split the projected variables into those pushed down to the child
   * and those resolved after it
   */
  private void extractValueJoinInfo() {
    Object[] varArray = ctx.varMap.indexedNames.toArray();
    if (varArray.length > 0) {
      Set<String> pushes =
        new HashSet(getPushCandidates());
      pushes.addAll(getAllLexVars());
      int count = 0;
      for (int i = 0; i < ctx.pIDs.length; i++) {
        int id = ctx.pIDs[i];
        // For example, id 17 is variable 2, slot 1, and is skipped here, while id 16 is variable
        // 2, slot 0.
        if (id % 8 == 1) {
          // This is a datatype field, skip this value
          continue;
        }
        String var = ((String)varArray[(id/8)]).toUpperCase();
        // Push candidates plus all lexical variables go into the child; every other variable is
        // resolved in the outer select from value join info.
        if (pushes.contains(var)) {
          pushedVars.add(var);
        } else {
          postVars.add(var);
        }
      }
    }
  }

  /**
   * Build the list of columns to project in our final select
   */
  private List<String> buildFinalProjectCols() throws SQLException {
    List<String> selCols = new ArrayList();

    Object[] array = ctx.varMap.indexedNames.toArray();
    int numVals = array.length*8;

    String alias = "R";

    Set<String> allLexVars = getAllLexVars();

    if (numVals > 0) {
      SPARQLTreeNode child = getChild(0);
      int nextId = 0;
      int index = 0;
      for (int i = 0; i < ctx.pIDs.length; i++) {

        int id = ctx.pIDs[i];
        String var = ((String)array[(id/8)]).toUpperCase();

        // Gaps are filled assuming ascending ids; with pIDs {0,3}, slot 0 is real, slots 1 and 2
        // become NULL, then slot 3 is real.
        if (id > nextId) {
          for (int k = nextId; k < id; ++k) {
            selCols.add(QueryUtils.buildAliasExpr(
              ctx, "NULL",
              ((String)array[(k/8)]) + finalCols[(k%8)]));
          }
        }

        if (pushedVars.contains(var) || id % 8 == 1) {
          // This is either a pushedVar, or a datatype field

          if (id % 8 == 1 && ctx.hashVids &&
            allLexVars.contains(var)) {
            String vidsql = buildRDFTForVar(alias, var,
              valueJoinInfo, false, false, false, true);
            String v = QueryUtils.buildVidHash(vidsql);
            selCols.add(
              QueryUtils.buildAliasExpr(
                ctx,
                v,
                var + finalCols[(id%8)]));
          } else {
            selCols.add(
              QueryUtils.buildAliasExpr(
                ctx, alias + "." + ((String)array[(id/8)]) + finalCols[(id%8)],
                ((String)array[(id/8)]) + finalCols[(id%8)]));
          }
        } else {
          // Not getting pushed up, try value join info
          List<String> vars = valueJoinInfo.get(var);
          selCols.add(
            QueryUtils.buildAliasExpr(ctx, vars.get(id%8),
            ((String)array[(id/8)]) + finalCols[(id%8)]));
        }

        nextId = id+1;
      }

      // add remaining nulls for finalCols
      for (int j = nextId; j < numVals; j++) {
        selCols.add(QueryUtils.buildAliasExpr(
          ctx, "NULL", ((String)array[(j/8)]) + finalCols[j%8]));
      }
    }

    // When either of the low two context flag bits is set, the T0_CTXT2 column is added; with no
    // variables and no context, a lone NULL keeps the select list non-empty.
    if ((ctx.contextFlags & 3) > 0) {
      selCols.add(QueryUtils.buildAliasExpr(
        ctx, alias + ".T0_CTXT2", "T0_CTXT2"));
    } else if (numVals == 0) {
      selCols.add("NULL");
    }

    return selCols;
  }

  /**
   * Wrap up codegen for the final select forming values from the inner select
   */
  private String wrapFinalSelect(
    String ans, List<String> selCols, Collection<String> postVars) {
    StringBuffer buff = new StringBuffer("");
    String mrksActual =
      buildFinalValueJoinHint(postVars);

    // postVars here is the outer predicate collection from toSQL, not the field; it feeds the hint
    // placed right after SELECT.
    buff.append("SELECT ").append(mrksActual).append(" ");
    boolean shouldcomma = false;
    int i = 1;
    for (String col : selCols) {
      if (!shouldcomma) {
        buff.append(col);
        shouldcomma = true;
      } else {
        buff.append(", " + col);
      }

      // Break the line after every eighth column, matching the eight slots per variable.
      if ((i%8)== 0) {
        buff.append("\n");
      }

      ++i;
    }

    buff.append(" FROM (");
    buff.append(ans);
    buff.append(
      ") R").append(fromAddition[0]).append("\n");

    // The always-true (1=1) keeps the clause valid whatever whereAddition[0] appends.
    buff.append("WHERE (1=1)").append(whereAddition[0]);

    return buff.toString();
  }
}
