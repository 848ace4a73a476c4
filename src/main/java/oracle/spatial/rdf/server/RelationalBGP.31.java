package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

// Relational version of the BGP class.
public class RelationalBGP implements SPARQLBGP {
 
  private SQLGenContext ctx = null; // SQL generation context

  private HashMap<String,List<String>> SimpleConstraintList_for_Var; // Info on flags like ISIRI for a var (e.g. obje)
  private HashSet<RelExpr> RelExprFilterList_for_BGP; // list of relational expressions used for a BGP

  // Indicates the way the graph pattern is to be used:
  private int graph_use_mode; // bit[0] is on iff unnamed graph is used for triplemaps
                            // bit[1] is on iff  named graph is used for triplemaps
  private boolean is_bgp_graph_a_var;


  // This method checks if a particular RRrow may satisfy the SPARQL BGP
  // (filters on the predicate, matchability of the object and of the graph).
  private boolean isTrueMatchingRRrow_for_Tmap(RRTabRowInfo info,
                                              String tmap,
                                              String bgp_graph,
                                              boolean is_bgp_graph_const,
                                              boolean named_graph_allowed, 
                                              String bgp_obje,
                                              boolean skip_filter_check,
                                              String obje, boolean is_obje_const)
  throws RDFException, SQLException {
         // Checks run in this order: null row, triplemap, unnamed graph, predicate filters,
         // object, then graph. The first failing check returns false, and most checks only log
         // why.
         log("checking ...");
         if (info==null) {
           log("->SKIPPED deleted RRrowInfo");
           return false;
         }
        
         if (!info.Tmap.equals(tmap)) {
           log("->skipped non-matching Tmap="+info.Tmap); 
           return false; // Skip if not of given triplemap
         }

         if (info.pogExpr == null) {
           // A row with no pog expression belongs to the unnamed graph. It is rejected when the
           // BGP has no GRAPH term but bit 0 of graph_use_mode is set. It is also rejected when a
           // GRAPH term is given but named graphs are not allowed.
           if ((bgp_graph == null && (graph_use_mode & 1) == 1) ||
              (bgp_graph != null && !named_graph_allowed)) { // skip unnamed graph info present
             log("->skipped: unnamed graph not allowed: bgp_graph="+bgp_graph+" graph_use_mode="+graph_use_mode);
             return false;
          }
         }

         if (!skip_filter_check) {
           // Check pred filter satisfiability ...
           //
           Iterator<RelExpr> it = RelExprFilterList_for_BGP.iterator();
           while (it.hasNext()) {
              RelExpr re = it.next();

              // Filters with RelExprFlags 2 take no part in predicate satisfiability.
              if (re.RelExprFlags == 2) { // GEOMETRY filter
                 log("skipping GEOMETRY filter"); continue;
              }

              int L_type = re.L_atom.type;
              int R_type = re.R_atom.type;

              ASTTripleAtom tpat_atom = null;
              ASTTripleAtom expr_atom = null;
              // A filter is used only when one side is the object variable (type 0) and the other
              // side is not a variable. Both orientations are accepted; every other filter is
              // passed over.
              if (L_type == 0 && re.L_atom.name.equals(bgp_obje) && // var == filter
                  R_type != 0) {
                tpat_atom = re.L_atom;
                expr_atom = re.R_atom;
              } else if (R_type == 0 && re.R_atom.name.equals(bgp_obje) && // filter == var
                  L_type != 0) {
                tpat_atom = re.R_atom;
                expr_atom = re.L_atom;
              } else continue; // irrelevant or unsupported filter
              boolean is_satisfiable = true;
              String op = re.compOperator;
              // With "=" or SAMETERM, only a type 1 constant can be matched here. Any other
              // right-hand side makes the row unsatisfiable.
              if (expr_atom.type != 1 && (op.equals("=") || op.equals("SAMETERM"))) { // not a URI constant
                is_satisfiable = false; // we are comparing with a non-constant
              } else if (info.pExprType == RRTabRowInfo.MapExprType_CONSTANT) {
                if (op.equals("=") || op.equals("SAMETERM")) {
                  // Constant predicate expressions are stored in angle brackets, so the filter
                  // name is wrapped before comparing. For example, a name a is compared against
                  // "<a>".
                  if (!info.pExpr.equals("<"+expr_atom.name+">")) is_satisfiable = false;
                }
                else if ((op.equals("!=") ||  op.equals("DIFFTERM")) && 
                  info.pExpr.equals("<"+expr_atom.name+">")) is_satisfiable = false; 
              }
              else if (info.pExprType == RRTabRowInfo.MapExprType_TEMPLATE) {
                if (op.equals("=") || op.equals("SAMETERM")) {
                  // Template predicates are only checked for equality. A "!=" or DIFFTERM filter
                  // never rejects a template row.
                  if (!matchableSqlTemplatePair(info.pExpr,"<"+expr_atom.name+">",ctx))
                    is_satisfiable = false;
                }
              }

             if (!is_satisfiable) {
               log("NO pred filter-satisfiability of RRrowInfo.pExpr: "+info.pExpr+
                        " for ["+re.toString()+"]");
               return false;
             }
           }
         } // NOT (if) skip_filter_check

         // Check objectMatchability (e.g. column with datatype matchable with type of bgp obje)
         String otermType = info.oTermType; // explicit term type, else derived from the object map below
         // An explicit oTermType wins. Otherwise the term type is derived from the object map
         // kind: a template gives IRI, a column gives Literal, and a constant is judged by its
         // first character.
         if (otermType == null) {
           if (info.oExprType == RRTabRowInfo.MapExprType_TEMPLATE)
             otermType = "<http://www.w3.org/ns/r2rml#IRI>";
           else if (info.oExprType == RRTabRowInfo.MapExprType_CONSTANT) {
             // oExpr must be non-empty here, because charAt(0) is read.
             if (info.oExpr.charAt(0) == '<') // URI
               otermType = "<http://www.w3.org/ns/r2rml#IRI>";
             else if (info.oExpr.charAt(0) == '"')
               otermType = "<http://www.w3.org/ns/r2rml#Literal>";
             else otermType = "<http://www.w3.org/ns/r2rml#BlankNode>"; // e.g. its a BNODE id
           } else if (info.oExprType == RRTabRowInfo.MapExprType_COLUMN) {
             otermType = "<http://www.w3.org/ns/r2rml#Literal>";
           }

           // A non-null paTmap forces IRI, overriding any type derived above.
           if (info.paTmap != null)
             otermType = "<http://www.w3.org/ns/r2rml#IRI>";
         } // null info.otermType
         log("oTermType: implicit="+info.oTermType+" explicit="+otermType);

         if (is_obje_const) { // possibly constant case
           log("checking matchability of RRrowInfo.oExpr: "+info.oExpr+" with: "+obje);
           StringBuffer obje_var_name_buf = new StringBuffer("");
           StringBuffer obje_value_type_buf = new StringBuffer("");
           StringBuffer obje_literal_type_buf = new StringBuffer("");
           StringBuffer obje_lang_tag_buf = new StringBuffer("");
           findComponents_of_RDFterm(obje, obje_var_name_buf, obje_value_type_buf, 
                               obje_literal_type_buf, obje_lang_tag_buf);
           String obje_vn = obje_var_name_buf.toString();
           String obje_vt = obje_value_type_buf.toString();
           String obje_lt = obje_literal_type_buf.toString();
           String obje_la = obje_lang_tag_buf.toString();
           // The type family of the literal's datatype is compared with the column datatype's
           // family further down.
           String obje_tyfam = TYPE_FAMILY(obje_lt);

           log("obje: vn="+obje_vn+" vt="+obje_vt+" lt="+obje_lt+" la="+obje_la+" tyfam="+obje_tyfam);

           // Check obje_vt vs. RRrowInfo.oLanguage
           if ((obje_vt.equals("PL@") && info.oLanguage == null) ||
               (!obje_vt.equals("PL@") && info.oLanguage != null)) {
             log("NO object-matchability because of lang tag: RRrowInfo.oLanguage: "+
                       info.oLanguage+" obje_lang: "+obje_la);
             return false;
           } else if (obje_vt.equals("PL@") && info.oLanguage != null) {
             if (!info.oLanguage.equalsIgnoreCase(obje_la)) {
               log("NO object-matchability due to lang tag mismatch: RRrowInfo.oLanguage: "+
                       info.oLanguage+" obje_lang: "+obje_la);
               return false;
             }
           }

           // Check: RRrowInfo.oExpr vs obje
           if (info.oExprType == RRTabRowInfo.MapExprType_TEMPLATE && 
             (info.oTermType == null || info.oTermType.equals("<http://www.w3.org/ns/r2rml#IRI>"))) {
             // obje must be non-empty, because its first character decides whether it is an IRI.
             if (obje.charAt(0) != '<') {
               log("NO object-matchability of rr:IRI RRrowInfo.oExpr: "+
                       info.oExpr+" against non-IRI: "+obje);
               return false;
             } else if (!matchableSqlTemplatePair(info.oExpr,obje,ctx)) {
               log("NO object-matchability of rr:IRI RRrowInfo.oExpr: "+
                       info.oExpr+" against IRI obje: "+obje);
               return false;
             }
           } else if (info.oExprType == RRTabRowInfo.MapExprType_CONSTANT) {
             if (!info.oExpr.equals(obje)) {
               log("IGNORE (to allow caninical equality): "+
                     "NO object-matchability of constant RRrowInfo.oExpr: "+
                       info.oExpr+" against constant obje: "+obje);
               return true;
             }
           } else if (info.oExprType == RRTabRowInfo.MapExprType_COLUMN &&
             (info.oTermType == null || info.oTermType.equals("<http://www.w3.org/ns/r2rml#Literal>"))) {
             if (obje.charAt(0) != '"') {
               log("NO object-matchability of col-valued rr:Literal RRrowInfo.oExpr: "+
                       info.oExpr+" against constant non-Literal obje: "+obje);
               return false;
             } else if (info.oDataType != null) { // e.g. info.oDataType = <http://www.w3.org/2001/XMLSchema#dateTime>
               // This strips the enclosing angle brackets. For example, "<T>" becomes "T", so
               // oDataType must be at least two characters long.
               String omap_type = info.oDataType.substring(1,info.oDataType.length()-1);
               String omap_tyfam = TYPE_FAMILY(omap_type);
               log("omap_tyfam="+omap_tyfam+" (RRrowInfo.oDataType="+info.oDataType+")");
               if (!omap_tyfam.equals(obje_tyfam)) {
                 log("Skip: NOT MATCHABLE: omap_tyfam="+omap_tyfam+" obje_tyfam="+obje_tyfam);
                 return false;
               }
             }
           }

         } else if (SimpleConstraintList_for_Var.get(obje) != null) {
           // bgp obje is var, so also check typematchability of it with simple constraints!
           //  e.g. var with: isURI, isLiteral, isBlank 
           List l = SimpleConstraintList_for_Var.get(obje);
           log("isTrueMatchingRRrow_for_Tmap: obje is a var="+obje+
             " ... will check for satisfiability of all the simple constraints involving this var");
           log(l.toString());

           // Each constraint is tested against the derived otermType, not the raw oTermType.
           // Constraint strings not listed here never reject a row.
           for (int j=0; j<l.size(); j++) {
             String simple_constraint = (String)l.get(j);
             if ((simple_constraint.equals("ISLITERAL") && 
                        !otermType.equals("<http://www.w3.org/ns/r2rml#Literal>")) ||
                 (simple_constraint.equals("!ISLITERAL") && 
                        otermType.equals("<http://www.w3.org/ns/r2rml#Literal>")) ||
                 (simple_constraint.equals("ISURI") && 
                        !otermType.equals("<http://www.w3.org/ns/r2rml#IRI>")) ||
                 (simple_constraint.equals("ISIRI") && 
                        !otermType.equals("<http://www.w3.org/ns/r2rml#IRI>")) ||
                 (simple_constraint.equals("!ISURI") && 
                        otermType.equals("<http://www.w3.org/ns/r2rml#IRI>")) ||
                 (simple_constraint.equals("!ISIRI") && 
                        otermType.equals("<http://www.w3.org/ns/r2rml#IRI>")) ||
                 (simple_constraint.equals("ISBLANK") && 
                        !otermType.equals("<http://www.w3.org/ns/r2rml#BlankNode>")) ||
                 (simple_constraint.equals("!ISBLANK") && 
                        otermType.equals("<http://www.w3.org/ns/r2rml#BlankNode>"))) {
               log("NO constraint-satisfiability of RRrowInfo.oTermType: "+info.oTermType+
                                                 "("+otermType+")"+
                                       " with simple constraint: "+simple_constraint);
               return false;
             }
           }
         }

         // A pogExprType of 3 skips all graph matching, and the row is accepted.
         if (info.pogExprType.intValue() != 3 /* SKIP ANALYSIS for this pog expression type */) {
           // Check pog-matchability of bgp_graph against the specific info.pogExpr
           log("checking matchability of RRrowInfo.pogExpr: "+info.pogExpr);
           log("graph_use_mode="+graph_use_mode+" bgp_graph="+bgp_graph+
                " defaultGraphList="+ctx.defaultGraphList+" namedGraphsList="+ctx.namedGraphsList);

           if (bgp_graph == null) {
             // Without a GRAPH term, the graph is only checked when the default graph (FROM) is in
             // use. In that case the pog expression must match some entry of defaultGraphList.
             if ((graph_use_mode & 1) == 1 &&     // bgp graph not given and default graph is used
                 !matchableSqlTemplate_in_list(info.pogExpr, ctx.defaultGraphList, ctx)) {
               log("NO graph-matchability of RRrowInfo.pogExpr: "+info.pogExpr+
                                   " against FROM graphs: "+ctx.defaultGraphList);
               return false;
             }
           } else if (is_bgp_graph_const) {
                            log("here: bgp_graph="+bgp_graph+" graph_use_mode="+graph_use_mode);
             // When neither FROM nor FROM NAMED is used, a constant GRAPH term must match the pog
             // expression directly.
             if ((graph_use_mode & 3) == 0) { // bgp graph given and neither FROM nor FROM NAMED
               if (!matchableSqlTemplatePair(info.pogExpr, bgp_graph, ctx)) {
                 log("NO graph-matchability of RRrowInfo.pogExpr: "+info.pogExpr+
                                   " against GRAPH clause graph: "+bgp_graph);
                 return false;
               }
             } else if ((graph_use_mode & 2) == 2 &&    // bgp graph given and FROM NAMED used
                 !matchableSqlTemplatePair(info.pogExpr, bgp_graph, ctx)) {
               // only logged, the row is still accepted
               log("NO graph-matchability of RRrowInfo.pogExpr: "+info.pogExpr+
                                   " against GRAPH clause graph: "+bgp_graph);
             }
           } else { // bgp_graph is var
             // This is reached only when bgp_graph is non-null and not constant, so the variable
             // flag is expected to be set.
             if (is_bgp_graph_a_var != true) //sanity
               throw new RDFException("INTERNAL ERROR: SHOULD NEVER REACH THIS CODE: "+
                         "graph_use_mode="+graph_use_mode+" bgp_graph="+bgp_graph+
                         " is_bgp_graph_const="+is_bgp_graph_const+
                         " is_bgp_graph_a_var="+is_bgp_graph_a_var);
             // For a graph variable, the check applies only when FROM NAMED is in use. The pog
             // expression must then match some entry of namedGraphsList.
             if ((graph_use_mode & 2) == 2 &&    // FROM NAMED used
                 !matchableSqlTemplate_in_list(info.pogExpr, ctx.namedGraphsList, ctx)) {
               log("NO graph-matchability of RRrowInfo.pogExpr: "+info.pogExpr+
                                   " against FROM NAMED graphs: "+ctx.namedGraphsList);
               return false;
             }
           }
         }
         return true;
  } // isTrueMatchingRRrow_for_Tmap

} // class
