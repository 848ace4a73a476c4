/*
 * Holds one triple pattern of a SPARQL graph pattern: a subject, a predicate and an object, or a
 * subject, a property path and an object. The path constructor fills the predicate slot with a
 * synthetic atom of type 8, and containsPropertyPath tells the two kinds apart by checking for
 * that type.
 */
package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

public class SimpleSPARQLTriplesBlock implements SPARQLTriplesBlock
{
    private ASTTripleAtom subj;
    private ASTTripleAtom pred;
    private ASTTripleAtom obj;
    private PPNode path;

    public SimpleSPARQLTriplesBlock (ASTTripleAtom subj,
            ASTTripleAtom pred, ASTTripleAtom obj)
    {
        this.subj = subj;
        this.pred = pred;
        this.obj  = obj;
        // For a plain triple the path stays null, so getPath returns null and containsPropertyPath
        // depends only on the type of the given predicate.
        this.path = null;
    }
    
    public SimpleSPARQLTriplesBlock (ASTTripleAtom subj,
            PPNode path, ASTTripleAtom obj)
    {
        this.subj = subj;
        this.path = path;
        this.obj  = obj;
        
        // placeholder predicate marking this block as a property path
        this.pred = new ASTTripleAtom(73);
        this.pred.type = 8;
        this.pred.name = "http://xmlns.oracle.com/propertyPath";
    }

    @Override
    public ASTTripleAtom getSubject ()
    {
        return subj;
    }

    @Override
    public ASTTripleAtom getPredicate ()
    {
        return pred;
    }

    @Override
    public ASTTripleAtom getObject ()
    {
        return obj;
    }

    @Override
    public PPNode getPath ()
    {
        return path;
    }

    @Override
    public boolean containsPropertyPath ()
    {
        return pred.type == 8;
    }

    @Override
    public String toString ()
    {
        // Calls toString on all three atoms, so a null subject, predicate or object makes this
        // throw NullPointerException.
        return "(" + subj.toString () + ", " + pred.toString () + ", " + obj.toString () + ")";
    }

}
