/*
 * Orders the triple patterns of a basic graph pattern and turns that order into an execution plan.
 * optimize expands the pattern, asks the estimator for Stats on each triple and puts those Stats
 * back into pattern order. It then picks triples greedily: after each pick, that triple's
 * variables join the bound set and the remaining triples are re-sorted. SimpleComparator reads
 * both the bound set and the growing list of chosen triples, and it ranks by shared variables,
 * similarity to triples already chosen, selectivity and variable count. The chosen order becomes a
 * left-deep chain of hash joins over full scans.
 */
package oracle.spatial.rdf.server;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import oracle.spatial.rdf.server.SelectivityEstimator.Model;
import oracle.spatial.rdf.server.SelectivityEstimator.Stats;
import oracle.spatial.rdf.server.SelectivityOptimizer.Op.Access;
import oracle.spatial.rdf.server.SelectivityOptimizer.Op.Data;
import oracle.spatial.rdf.server.SelectivityOptimizer.Op.Join;
import oracle.spatial.rdf.server.TriplesBlock.Element;

public class SimpleSelectivityOptimizer implements SelectivityOptimizer
{
    /**
     * Never null, because the constructor rejects null.
     */
    SelectivityEstimator estimator;
    
    public SimpleSelectivityOptimizer (SelectivityEstimator estimator)
    {
        if (estimator == null) throw new IllegalArgumentException (
                "can not create optimizer with null estimator");
        
        this.estimator = estimator;
    }

    public SelectivityEstimator getSelectivityEstimator ()
    {
        return estimator;
    }

    @Override
    public Plan optimize (SQLGenContext sgc, SPARQLBGP bgp) throws SQLException
    {
        boolean collectStats = HintEngine.getSessionContext ().isLogStats ();
        long start = 0;
        
        //----------------------------------------------------------------------
        // prepare basic graph pattern
        //----------------------------------------------------------------------
        BasicGraphPattern basic = new BasicGraphPattern ();
        // Collapsing the list into a HashSet merges triples that are equal, so the size check
        // below compares against distinct triples.
        basic.addAll (bgp.getTriplesBlocks (), sgc);
        
        Set<TriplesBlock> triples = new HashSet<TriplesBlock> (basic.getTriplesList ());

        // An empty pattern produces no plan, and callers receive null.
        if (triples.isEmpty ()) return null;
        
        //----------------------------------------------------------------------
        // gather statistics on basic graph pattern
        //----------------------------------------------------------------------
        Set<Model> models = new HashSet<Model> ();
        boolean virtual = false;
        // A virtual model name marks every listed model as virtual; more than one model only
        // triggers a warning and is not rejected.
        if (sgc.vmViewName != null)
        {
            if (sgc.models.length != 1)
            {
                System.err.printf("[%5s] %7s: %s\n", "stats", "warning", "multiple models specified with virtual model");
            }
            
            virtual = true;
        }
        
        for (String name : sgc.models)
            models.add (new Model (name, virtual));
        
        // estimated stats in the order of the basic graph pattern
        List<Stats> tmpStats = new ArrayList<Stats> ();
        
        if (collectStats) start = System.currentTimeMillis ();
        
        Set<Stats> full = estimator.getTripleStats (sgc.conn, models, bgp, triples);
        
        if (collectStats) logDuration ("Collected stats", start);

        // Matches each pattern triple to its Stats by equals, scanning the whole set each time. A
        // triple with no Stats is left out of the ordering and only reported as a warning.
        for (TriplesBlock t1 : basic.getTriplesList ())
        {
            boolean found = false;
            for (Stats t2 : full)
            {
                if (t1.equals (t2.getTriple ()))
                { 
                    found = true;
                    tmpStats.add (t2);
                    break;
                }
            }
            
            if (!found)
            {
                System.err.printf("[%5s] %7s: %s\n", "stats", "warning", "could not find statistics for triple: " + t1);
            }
        }
        
        //----------------------------------------------------------------------
        // order basic graph pattern by estimated statistics
        //----------------------------------------------------------------------
        // an ordered list of optimized stats
        List<Stats> stats = new LinkedList<Stats> ();
        
        Set<String> vars = new HashSet<String> ();
        
        // add in the bound variables from the hints and do a variable elimination
        // on the statistics as we sort them
        vars.addAll (bgp.getJoinVarsForHint ());
        
        // The comparator keeps references to vars and stats, not copies, so the additions made in
        // the loop below change how later sorts rank the triples.
        Comparator<Stats> comparator = new SimpleComparator (vars, stats);
        
        // sort the estimated triple statistics
        Collections.sort (tmpStats, comparator);

        assert tmpStats.size () == triples.size ()
               : "sorted query not the same size as original. found, "
                   + tmpStats.size () + ", expected " + triples.size ();        
        
        // Re-sorting after every pick is needed because the comparator's result depends on the
        // bound variables and on the chosen triples, and both have just changed. Each pass costs a
        // full sort, so ordering n triples takes n sorts.
        while (!tmpStats.isEmpty ())
        {
            Stats s = tmpStats.remove (0);
            stats.add (s);
            vars.addAll (s.getVars ());
            
            Collections.sort (tmpStats, comparator);
        }
        
        //----------------------------------------------------------------------
        // generate execution plan
        //----------------------------------------------------------------------
        if (collectStats) start = System.currentTimeMillis ();
        Plan plan = createExecutionPlan (bgp, stats);
        if (collectStats) logDuration ("Execution plan created", start);

        return plan;
    }

    /**
     * Its order depends on mutable shared state, so it is a consistent ordering only while vars
     * and triplesSoFar stay unchanged, which holds during any single Collections.sort call.
     */
    private static class SimpleComparator implements Comparator<Stats>
    {
        private Collection<String> variables;
        private Collection<Stats> triplesSoFar;

        public SimpleComparator (Collection<String> variables, Collection<Stats> triplesSoFar)
        {
            this.triplesSoFar = triplesSoFar;
            this.variables    = variables;
        }

        // a triple is similar to one already chosen when every differing
        // position holds a variable that is not yet bound
        private boolean isTripleSimilar (Stats t)
        {
            // For example, after choosing (?x p ?y), the candidate (?x p ?z) is similar while ?z
            // is unbound and not similar once ?z is bound. A candidate equal to a chosen triple in
            // all three positions also counts as similar, and so does one that differs only in
            // unbound variables.
            TriplesBlock triple1 = t.getTriple ();
            Element[] elements1 = new Element[] { triple1.getSubject (), triple1.getPredicate (), triple1.getObject () };
            
            for (Stats other : triplesSoFar)
            {
                TriplesBlock triple2 = other.getTriple ();
                Element[] elements2 = new Element[] { triple2.getSubject (), triple2.getPredicate (), triple2.getObject () };

                boolean found = true;
                
                for (int i = 0; i < elements1.length; i++)
                {
                    if (!(elements1[i].equals (elements2[i])))
                    {
                        if (!elements1[i].isVariable ())
                        {
                            found = false;
                        }
                        else
                        {
                            if (variables.contains (elements1[i].getName ()))
                            {
                                found = false;
                            }
                        }
                    }
                }
                
                if (found) return true;
            }
            
            return false;
        }
        
        @Override
        public int compare (Stats s1, Stats s2)
        {
            BigDecimal common1, common2;
            
            // With no bound variables every triple has a share of zero, so the comparison falls to
            // the tie-breaking branch.
            if (variables.isEmpty ())
            {
                common1 = BigDecimal.ZERO;
                common2 = BigDecimal.ZERO;
            }
            else
            {
                // A triple's share is the fraction of its variables that are already bound; one of
                // two gives 0.5.
                int n1 = s1.numVarsInCommon (variables);
                int n2 = s2.numVarsInCommon (variables);
                
                common1 = new BigDecimal (n1);
                // Reassigning the ZERO constant matters because the checks below compare by
                // reference, and new BigDecimal(0) would be a different object.
                if (n1 == 0) common1 = BigDecimal.ZERO;
                
                common2 = new BigDecimal (n2);
                if (n2 == 0) common2 = BigDecimal.ZERO;
                
                // check for division by zero in case the number of variables
                // in the triple is zero.
                common1 = (common1 == BigDecimal.ZERO) ? common1 : common1.divide (new BigDecimal (s1.getNumVars ()), MathContext.DECIMAL64);
                common2 = (common2 == BigDecimal.ZERO) ? common2 : common2.divide (new BigDecimal (s2.getNumVars ()), MathContext.DECIMAL64);
            }
            
            boolean sim1 = isTripleSimilar (s1);
            boolean sim2 = isTripleSimilar (s2);
            
            // When the shares are equal, a triple that is not similar to a chosen one comes first.
            // After that the lower selectivity comes first, and finally the triple with fewer
            // variables.
            if (common1.compareTo (common2) == 0)
            {
                // triples similar to those already chosen come later
                if (sim1 && !sim2) return 1;
                if (!sim1 && sim2) return -1;
                
                // secondly compare by scaled statistics
                int res = s1.getSelectivity ().compareTo (s2.getSelectivity ());
                if (res != 0) return res;

                // lastly defer to the _number_ of variables remaining available
                // to query
                return s1.getNumVars () - s2.getNumVars ();
            }
            
            // triples sharing no variables with the bound ones come later
            if (common1 == BigDecimal.ZERO && common2 != BigDecimal.ZERO) return 1;
            // At this point the shares differ, so at most one of them is zero.
            if (common1 != BigDecimal.ZERO && common2 == BigDecimal.ZERO) return -1;
            
            // Both shares are non-zero and unequal here. Similarity is checked before the size of
            // the share.
            if (sim1 && !sim2) return 1;
            if (!sim1 && sim2) return -1;
            
            // a larger share of bound variables comes first
            if (common1.compareTo (common2) < 0) return 1;
            if (common1.compareTo (common2) > 0) return -1;
            
            System.err.printf("[stats] warning: reached unreachable statement. Enable assertions for more details.\n");
            
            assert false : "SimpleComparator reached unreachable statement. \n\tcommon1 : "
                            + common1
                            + "\n\tcommon2 : " + common2
                            + "\n\ts1 nums : " + s1.getNumMatching ()
                            + "\n\ts2 nums : " + s2.getNumMatching ()
                            + "\n\ts1 vars : " + s1.getNumVars ()
                            + "\n\ts2 vars : " + s2.getNumVars ()
                            ;
            
            return 0;
        }
    }
    
    /**
     * Builds a left-deep tree in the chosen order. For example, the order [C, A, B] becomes
     * Join(Join(C, A), B), all of them hash joins, so the first, most selective triple sits
     * deepest.
     */
    private static Plan createExecutionPlan (SPARQLBGP bgp, List<Stats> stats)
    {
        Op op = null;
        for (int i = 0; i < stats.size (); i++)
        {
            Stats   stat   = stats.get (i);
            Data    data   = new Data (stat);
            
            // for now we combine as we parse.
            if (op == null)
            {
                op = determineAccess (data, stat);
            }
            else
            {
                Access right = determineAccess (data, stat);
                op = new Join (Join.Type.HASH, op, right);
            }
        }
        
        Plan plan = new Plan (op);
        
        return plan;
    }

    private static Access determineAccess (Data data, Stats stat)
    {
        // all triples are accessed by a full scan
        return new Access (Access.Type.FULL, data);
    }
    
    /**
     * Prints the elapsed seconds with two decimals ahead of the message. For example, 1534 ms
     * gives "  1.53 s | Collected stats".
     */
    private static void logDuration (String msg, long start)
    {
        double duration = (System.currentTimeMillis () - start) / 1000.0;
        System.out.printf("[%5s] %7s: %s\n", "stats", "debug", String.format ("%2$6.2f s | %1$s", msg, duration));
    }
}
