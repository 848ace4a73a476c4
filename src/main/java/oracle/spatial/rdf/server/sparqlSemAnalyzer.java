/*
 * Enforces a VPD policy on a parsed SPARQL query tree by adding constraint triples to it. The
 * constructor finds the single policy that covers a list of model names, and the context settings
 * that switch constraint groups on or off. applyVPDPolicy then walks the tree with collect,
 * recording each identifier and predicate per group graph pattern. collectMetadata loads predicate
 * domain/range classes and the matching constraints from the policy tables and hands them to those
 * objects. Each group's constraint nodes are then grafted onto the tail of its first triples
 * block. Static helpers compile a policy's match/apply patterns into an instruction list, dump
 * trees as XML-like text and unparse a plain triple chain back to SPARQL.
 */
package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTInput;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Holds the state of one query analysis. Construct it first, which reads the policy, then call
 * applyVPDPolicy on the parsed tree; the tables below are filled during that call.
 */
public class sparqlSemAnalyzer {
    final public static boolean TRACE  =  false;
    /**
     * Rowid of the one applicable policy, read from the first row of pq_stmt. Null means no
     * policy, and applyVPDPolicy then returns at once; full access also resets it to null.
     */
    String                  policyRid      = null ;
    /**
     * Application context attached to the policy. When non-null, constraint groups are filtered
     * through sys_context on this namespace in collectMetadata.
     */
    String                  contextName    = null ;
    /**
     * Substituted for a constraint group whose context attribute is unset: 1 keeps it, 0 drops it.
     * It becomes 0 once any non-RDFVPD$ attribute of the context is '1', so switching on one group
     * switches off the unset ones.
     */
    int                     defEnb           = 1 ;

    // This is retained after parsing
    URIset                  uriSet = null ;
    LiteralSet              litSet = null ;

    // hashtables populated by a parse tree traversal 
    Hashtable<String, sparqlIdent> qryIdents ;
    /**
     * Keyed by the same string as qryIdents (the predicate's resolved identifier). collectMetadata
     * and toString rely on this to look a predicate key up in qryIdents and test its flags.
     */
    Hashtable<String, sparqlPredicate> qryPreds ;
    /**
     * A node's position in this list is the group index passed to addSubjectObjects and
     * getConstraintNode.
     */
    ArrayList<SimpleNode>   groupGraphNodes ; // all GGP nodes that were traversed
    
    /**
     * Used by every policy and metadata query and by makeSQLArray to build collection descriptors.
     */
    Connection              conn ;
    
    // instruction groups for policy application
    final static int INSTR_CODE_TRIPLEP = 0x01 ;//0000000001 ;

    // main patterns
    final static int INSTR_CODE_OBJVAR = 0x10 ; //0000010000 ;
    /**
     * Each code below is a distinct bit, so adding them equals OR-ing them. For example, TRIPLEP
     * plus SUBVAR plus OBJFNC gives 0x1 + 0x100 + 0x20 = 0x121 (289), written as a decimal string
     * by processVPDConstraint.
     */
    final static int INSTR_CODE_OBJFNC =   0x20 ; //0000100000 ;
    final static int INSTR_CODE_PRDVAR =  0x40 ; //0001000000 ;
    final static int INSTR_CODE_PRDFNC =  0x80 ; //0010000000 ;
    final static int INSTR_CODE_SUBVAR =   0x100 ; //0100000000 ;
    final static int INSTR_CODE_SUBFNC =   0x200 ; //1000000000 ;
    

    /**
     * Binds the model name list as :1 and keeps models whose policy entry has bit 1 of operation
     * set. It returns one row per distinct policy rowid, with null for models without one, ordered
     * so the null row comes last. Column 3 counts this context's attributes outside RDFVPD$ whose
     * value is '1', and column 4 is its RDFVPD$FULLACCESS value; both are 0 when the policy has no
     * context.
     */
    final static String pq_stmt =
            new String ( " select vpd_polrid, context_name, decode(context_name, null, 0, (select count(*) "+
                         "from session_context where namespace = context_name and  not(attribute like 'RDFVPD$%') "+
                         "and value = '1')) anygrp, decode(context_name, null, 0, sys_context(context_name, 'RDFVPD$FULLACCESS')) fullacc  from "+
                         "(select distinct vm.vpd_polrid from (select model_id from mdsys.rdf_model_internal$ rmi, "+
                         "table(cast(:1 as sys.ODCIVarchar2List)) ill where rmi.model_name = ill.column_value) mls "+
                         "left outer join   mdsys.rdfvpd_models$ vm on mls.model_id = vm.model_id and bitand(vm.operation,1) > 0) apl "+
                         " left outer join mdsys.rdfvpd_policies$ vp on vp.rowid = apl.vpd_polrid order by 1 nulls last "
                       ); 
    

    /**
     * With isvpd false only the collections are set up, so policyRid stays null and no policy is
     * applied. Otherwise only the first row is taken. If it has full access, every later row must
     * have no policy or full access too. Without full access, any second row, including the
     * null-policy row, raises an error.
     */
    public sparqlSemAnalyzer(String[] dlist, boolean isvpd, Connection conn, URIset uriSet, LiteralSet litSet ) throws  RDFException {

        // uses the model names to get the virtual policy
    	PreparedStatement ps = null;
        ResultSet rs = null;
        int rhits = 0;
        this.conn = conn;
        qryIdents = new Hashtable<String, sparqlIdent> ();
        qryPreds = new Hashtable<String, sparqlPredicate> ();
        groupGraphNodes = new ArrayList<SimpleNode> ();
        this.uriSet = uriSet;
        this.litSet = litSet;

        if ( isvpd ) {
            try {
                 ps = conn.prepareStatement ( pq_stmt );
                 ps.setArray( 1, makeSQLArray( dlist, "SYS.ODCIVARCHAR2LIST" ) );
                 rs = ps.executeQuery();
                 // No rows come back when none of the names matches a model.
                 if ( rs.next() == false )  {
                	 // there was no virtual policy
                     policyRid = null;
                     contextName = null;
                 } else {
                     policyRid = rs.getString( 1 );
                     contextName = rs.getString( 2 );
                     // default enabled
                     if ( contextName != null ) {
                         // A count above zero means some group was switched on explicitly. Unset
                         // groups are then disabled by default (defEnb 0); otherwise they stay
                         // enabled.
                         rhits = rs.getInt( 3 );
                         if ( rhits > 0 )
                             defEnb = 0;
                         else
                             defEnb = 1;
                     } else {
                         defEnb = 1;
                     }
                     // full access - any further policy on the models is an error
                     String faStr = rs.getString(4);
                     // Full access removes the policy entirely, which turns applyVPDPolicy into a
                     // no-op.
                     if (faStr != null && faStr.equals( "1" )) {
                         // the rest generate error if non-null
                         policyRid = null;
                         contextName = null;
                         while(rs.next()) {
                             faStr = rs.getString(4);
                             if (rs.getString(1) != null  &&
                                  (faStr == null || faStr.equals( "1" ) == false))
                                 throw new RDFException( "model set may only use a single VPD policy" );
                         } 
                     } else if (rs.next() != false)
                         throw new RDFException( "model set may only use a single VPD policy" );
                 }
                 rs.close();
                 ps.close();
             } catch ( SQLException sqle ) {
            	
            	 // Closes whatever was opened, ignoring secondary errors, then rethrows the
            	 // original message as RDFException.
            	 try {
            		 if ( ps != null ) ps.close();
            		 if ( rs != null ) rs.close();
            	 } catch ( SQLException sqle2 ) {}
            	 
            	 throw ( new RDFException ( "error fetching VPD policy: " + sqle.getMessage() ) );
             }
             
        }
    }
    
    /**
     * Flags accumulate on an identifier across all its uses, and 33 is 1 (variable) plus 32
     * (predicate position). Called at the end of collectMetadata, after constraints were assigned.
     */
    public void validateForVPD() throws RDFException {
        for ( String in : qryIdents.keySet() ){
            // 33: variable (1) in predicate position (32)
            if ( qryIdents.get( in ).hasFlags( 33 ))
                throw( new RDFException( "invalid use of variable in predicate position with VPD" ) );
        }
    }
    
    /**
     * Follows a chain of triples blocks in which an optional fourth child, itself a triples block
     * (id 47), links the next. It returns the first block with exactly three children. Example: A
     * has three atoms plus B, and B has three atoms, so B is returned. Any other child count, a
     * fourth child with another id, or a null start raises an internal error.
     */
    private SimpleNode getTailTriplesBlock( SimpleNode ntmp ) throws RDFException {
        SimpleNode addpoint;
    
        addpoint = null;
        while ( ntmp != null ) {
               if ( ntmp.jjtGetNumChildren() == 3 )  {
                   addpoint = ntmp;
                   break;
               }
               else if ( ntmp.jjtGetNumChildren() == 4 ) {
                   if ( ( ( SimpleNode) ntmp.jjtGetChild( 3 ) ).id != 47 ) 
                       throw ( new RDFException ( "[Internal Error] could not find tail end of the triples block " ) );
               } else {
                   throw ( new RDFException ( "[Internal Error] could not find tail end of the triples block " ) );
               }
               ntmp = ( SimpleNode) ntmp.jjtGetChild( 3 );
        }
        if ( addpoint == null ) {
            throw ( new RDFException ( "[Internal Error] could not find tail end of the triples block 2 " ) );
        }
        return( addpoint );

     }
    
    /**
     * For each group index, it gathers the non-null constraint nodes of all identifiers and then
     * all predicates. The first becomes the head, and each later one is added as a new last child
     * of the head chain's tail, extending the chain. The whole chain is then hung under the tail
     * of the group's first triples block. The chaining order follows Hashtable iteration order.
     */
    public void applyVPDPolicy( SimpleNode ssdi ) throws RDFException {

    	// no need to continue if there is no policy
        if ( policyRid == null )
           return;
        
        // Must run first: it fills groupGraphNodes, qryIdents and qryPreds and attaches
        // constraints, which the loops below read.
        collectMetadata( ssdi );
        int bgix = 0;
        SimpleNode andPoint0 = null;
        SimpleNode andPoint1 = null;
        SimpleNode cstNode  = null;
        SimpleNode ggpNode  = null;
        // Resets the static counter shared by sparqlIdent before any getConstraintNode call of
        // this pass.
        sparqlIdent.glbVarIdx = 1;

        // Variable identifiers are used for building up a constraint block
        for ( bgix = 0; bgix < groupGraphNodes.size(); bgix++) {
            cstNode  = null;
            
            for ( sparqlIdent oi : qryIdents.values() ) {
                andPoint0 = oi.getConstraintNode( bgix );
                if ( andPoint0 == null ) continue;
                if ( cstNode  == null ) {
                    cstNode  = andPoint0;
                    continue;
                }
                // The head must itself be a triples block chain, or getTailTriplesBlock throws.
                // After this add, the node appended here is the tail that the next call reaches.
                ggpNode = getTailTriplesBlock( ( SimpleNode ) cstNode  );
                andPoint0.jjtSetParent( ggpNode );
                ggpNode.jjtAddChild( andPoint0,ggpNode.jjtGetNumChildren() );
             }
             for  ( sparqlPredicate oi : qryPreds.values() ) {
                     andPoint0 = oi.getConstraintNode( bgix );
                     if ( andPoint0 == null ) continue;
                     if ( cstNode  == null ) {
                         cstNode  = andPoint0;
                         continue;
                     }
                     ggpNode = getTailTriplesBlock( ( SimpleNode ) cstNode  );
                     andPoint0.jjtSetParent( ggpNode );
                     ggpNode.jjtAddChild( andPoint0,ggpNode.jjtGetNumChildren() );
             }
            
             // add an entire constraint group block if possible
             if ( cstNode  != null ) {
                   // a constraint node exists 
                   // insert into the GGP
                   ggpNode = ( SimpleNode )groupGraphNodes.get( bgix );

                   // Only group graph patterns (id 48) can take the chain, and their first child
                   // must be a triples block.
                   if ( ggpNode.id == 48 ) {
                       if ( ggpNode.jjtGetNumChildren() == 0 )
                           throw ( new RDFException( "[Internal Error] applyVPDConstract : GGP has no children" ) );
                       else {
                           andPoint1 = (SimpleNode ) ggpNode.jjtGetChild( 0 );
                           // appending to the tail of the first triples block in the GGP
                           if ( andPoint1.id != 47 ) 
                               throw ( new RDFException( "[Internal Error] applyVPDConstract : No triples block in GGP" ) );
                           andPoint1 = ( SimpleNode ) getTailTriplesBlock( andPoint1 );
                           cstNode.jjtSetParent( andPoint1 );
                           andPoint1.jjtAddChild( cstNode,andPoint1.jjtGetNumChildren() );
                       } 
                   } else 
                       throw ( new RDFException ( "[Internal Error] applyVPDConstract : JJTGROUPGRAPHPATTERN not found" ) );
            }
        }
    }
    
    /**
     * Type "C" is offered to every identifier and any other type to every predicate. Each
     * receiver's setVPDConstraint is called regardless of the constraint's resource id.
     */
    private void applyVPDConstraint( sparqlVPDConstraint vc ) throws RDFException{
        
        if ( vc.constraintType.equals( "C" ) ) {
            for ( sparqlIdent oi : qryIdents.values() ) {
                oi.setVPDConstraint( vc );
            }
        } else {
            for ( sparqlPredicate oi : qryPreds.values() ) {
                oi.setVPDConstraint( vc ); 
            }
        }
    }
   
    /**
     * Copies the list into an array and builds an Oracle ARRAY of collection type tn on this
     * connection, for binding to table(cast(...)).
     */
    protected ARRAY makeSQLArray( ArrayList<String> v, String tn ) throws SQLException {
        String[] ss;

        ss = new String[ v.size() ];
        ss = v.toArray( ss );
        ArrayDescriptor AD = ArrayDescriptor.createDescriptor( tn , conn );
        ARRAY newIDA = new ARRAY( AD , conn , ss );
        return newIDA;
    }

    /**
     * Same as the list form, using the given array as the element source.
     */
    protected ARRAY makeSQLArray( String[] ss, String tn ) throws SQLException {
        ArrayDescriptor AD = ArrayDescriptor.createDescriptor( tn , conn );
        ARRAY newIDA = new ARRAY( AD , conn , ss );
        return newIDA;
    }
    
    /**
     * Runs collect over the tree, then checks that every predicate key is a URI. It queries domain
     * and range classes for those predicates and gathers the classes into typl. It then fetches
     * the policy's constraints whose resource is any predicate or class and distributes them with
     * applyVPDConstraint. Finally it validates the result.
     */
    private void collectMetadata( SimpleNode ssdi ) throws RDFException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        ArrayList<String> qpl = new ArrayList<String> ();
        ArrayList<String> typl = new ArrayList<String> ();
        String mdt;
    
        collect( ssdi,0,0 );
    
        try {
            ps = conn.prepareStatement
                ( "select predicate, hasdomain, hasrange from mdsys.rdfvpd_predicate_mdata$ pm,"+
                      "   table(cast(:1 as sys.odcivarchar2list)) pl where policy_rid = :2"+
                      " and  pm.predicate = pl.column_value" ) ;
            // Reads the key's flags from qryIdents, since predicates are also recorded there as
            // identifiers. A key without the URI flag (2) rejects the query.
            for ( String pin : qryPreds.keySet()) {
                // 2: URI
                if ( qryIdents.get( pin ).hasFlags( 2 )==false )
                    throw( new RDFException( "invalid use of variable in predicate position with VPD" ) );    
                // this predicate id records the subject types in typl
                if ( pin.equals( "834132227519661324") ) { 
                    // Hands typl to this predicate before the loop below fills typl with domain
                    // and range classes.
                    qryPreds.get( pin ).setRDFTypeForSubject( typl );
                }
                if ( qpl.contains( pin )==false ) {
                    qpl.add( pin );
                }
            }
             
            // With no predicate keys the metadata query is skipped, but the statement is still
            // closed.
            if ( qpl.size() > 0 ) {
                ps.setArray( 1, makeSQLArray( qpl, "SYS.ODCIVARCHAR2LIST" ) );
                ps.setString( 2, policyRid );
                rs = ps.executeQuery();

                while ( rs.next() ) {
                    // Every returned predicate came from qpl, which holds only qryPreds keys, so
                    // the lookup finds an entry.
                    sparqlPredicate std = qryPreds.get( new String( rs.getString( 1 ) ) ); 
                    mdt = rs.getString( 2 );
                    // Null domain or range is still passed on to the predicate, but is not added
                    // to typl; duplicates are skipped.
                    if ( mdt != null )
                        if ( typl.contains( mdt )== false )  
                            typl.add( mdt );   
                    std.setDomainType( mdt );  
                    mdt = rs.getString( 3 );
                    if ( mdt != null )
                        if ( typl.contains( mdt ) == false ) 
                            typl.add( mdt );
                    std.setRangeType( mdt );
                    
                    std.collectVariableTypes();
                     
                }
                rs.close () ;
                ps.close () ;
            } else
                ps.close () ;
            
            // qpl now holds predicate ids followed by class ids, so one query fetches constraints
            // keyed on either kind of resource.
            qpl.addAll( typl );
            if ( qpl.size() > 0 ) {
                
                // Without a context, every constraint of the policy for these resources applies.
                if ( contextName == null )  {
                    ps = conn.prepareStatement
                       ( "select resource_id, constraint_name, constr_type, instr_set"+ 
                         "  from mdsys.rdfvpd_policy_compl_constr$ pcc,  table(cast(:1 as sys.odcivarchar2list)) pl"+
                         " where policy_rid = :2"+
                         "   and pcc.resource_id = pl.column_value " );  
                    ps.setArray( 1, makeSQLArray( qpl, "SYS.ODCIVARCHAR2LIST" ) );
                    ps.setString( 2, policyRid );
                        
                }
                else {
                    // A grouped constraint is kept only when its context attribute is 1, or, if
                    // unset, when defEnb (inlined into the SQL text) is 1. Example: defEnb 0 and
                    // the attribute unset gives nvl(null,0) = 0, so the row is dropped.
                    ps = conn.prepareStatement
                      ( "select resource_id, constraint_name, constr_type, instr_set"+ 
                        "  from mdsys.rdfvpd_policy_compl_constr$ pcc,  table(cast(:1 as sys.odcivarchar2list)) pl"+
                        " where policy_rid = :2"+
                        "   and pcc.resource_id = pl.column_value and"+
                        " (constr_group is null "+
                        " or nvl(sys_context(:3,constr_group)," + defEnb + ") = 1)" );
                    ps.setArray( 1, makeSQLArray( qpl, "SYS.ODCIVARCHAR2LIST" ) );
                    ps.setString( 2, policyRid );
                    ps.setString( 3, contextName );
                }
                rs = ps.executeQuery();
                
                while ( rs.next() ) {
                    // Columns are passed in the order resource id, constraint type, constraint
                    // name, instruction set array.
                    applyVPDConstraint( new sparqlVPDConstraint( rs.getString( 1 ),
                                               rs.getString( 3 ),
                                               rs.getString( 2 ),
                                               rs.getArray( 4 ) ) );                                      
                }
                
                rs.close () ;
                ps.close () ;
                
            }
         } catch ( SQLException e ) {
              try { if ( ps!=null ) ps.close(); if ( rs!=null ) rs.close(); } catch ( SQLException e2 ) {}
              throw ( new RDFException ( "error collecting metadata: " + e.getMessage() ) );
        }
        validateForVPD();
        
    }
    
    /**
     * ggpi is the index of the enclosing group graph pattern; md only counts depth and is passed
     * down. A group pattern appends itself and becomes the index for its subtree. A triples block
     * records its first three atoms, and its fourth child, the next block, is recursed into with
     * the same index.
     */
    private void collect( SimpleNode sni, int ggpi, int md ) {
        int ic,btp;
        sparqlIdent p_ident[] ;
    
        btp = ggpi;
    
        // group graph pattern
        if ( sni.id == 48 ) {
            groupGraphNodes.add ( sni );
            btp = ( groupGraphNodes.size() - 1 );
        } 
        
        // triples block
        if ( sni.id == 47 ) {        
            p_ident = new sparqlIdent[3];
            int nmt;
            String nmst;
            ASTTripleAtom nm;
            // Checked only when assertions are enabled.
            assert ( ( SimpleNode) sni ).jjtGetNumChildren() >= 3 : new RDFRuntimeException( "RDFVPD: Violated minimum atoms in a triple");
            // predicate index is 1
            for ( ic = 0; ic < 3; ic++ ) {
                nm = ( ( ASTTripleAtom ) ( ( SimpleNode) sni).jjtGetChild( ic ) );
                nmst = null;
                // 16, 32, 64 for subject, predicate, object respectively
                nmt = ( ic == 0 ) ? 16 : ( ( ic == 1 ) ? 32 : 64 );
                p_ident[ic] = null;
                // kind of atom: 1 variable, 2 URI, 8 function, 4 otherwise
                if ( nm.type == 0 ) {
                    nmt += 1;  
                    nmst = nm.name;
                }
                else if ( nm.type == 1 ) {
                    nmt += 2; 
                    // The key is the URI's id from uriSet rather than its text. An unknown URI
                    // stops this triple: no predicate entry is made, though atoms already seen
                    // stay in qryIdents.
                    nmst = uriSet.get( nm.name );
                    if ( nmst == null ) {
                        p_ident[1] = null;
                        break;
                    }
                }
                else if ( nm.type == 7 ) {
                    nmt += 8;
                    nmst = nm.name;
                }
                else {
                    nmt += 4;
                    nmst = litSet.get( nm );
                }
                // reuse an existing identifier instead of creating a new one
                if ( qryIdents.containsKey( nmst ) == false ) {
                    p_ident[ic] = new sparqlIdent( nmst,nmt );
                    qryIdents.put( nmst, p_ident[ic] );
                }
                else {
                    p_ident[ic] = qryIdents.get( nmst );
                    p_ident[ic].setFlag( nmt );
                    
                }
            }
            
            // Links the subject and object identifiers to the predicate under group index btp.
            if ( p_ident[1] != null ) {
                sparqlPredicate tintl = qryPreds.get( p_ident[1].getIdentifier() );
                if ( tintl == null ) {
                         sparqlPredicate np = new sparqlPredicate( p_ident[1].getIdentifier() );
                         np.addSubjectObjects( p_ident[0], p_ident[2], btp );
                         qryPreds.put( p_ident[1].getIdentifier(), np );
                }
                else
                     tintl.addSubjectObjects( p_ident[0], p_ident[2], btp );
             }
    
            // Children past the three atoms are the chained next block, which belongs to the same
            // group.
            for ( ic = 3; ic < sni.jjtGetNumChildren(); ic++ ) {
                collect( ( SimpleNode )sni.jjtGetChild( ic ),btp,md+1 );
            }
        } else { 
            for ( ic = 0; ic < sni.jjtGetNumChildren(); ic++ ) {
                collect( ( SimpleNode )sni.jjtGetChild( ic ),btp,md+1 );
            }
      
        }
    }
    
    @Override
    public String toString() {
        StringBuffer s = new StringBuffer ();
        
        s.append( "<rdfquery> \n" );
        s.append( "  <predicates> \n" );
        for ( String ln : qryPreds.keySet() ) {
            sparqlPredicate sptmp = qryPreds.get( ln );
            if ( qryIdents.get( ln ).hasFlags( 2 ) )  {   
                s.append( "    <predicate type=\"URI\" ident=\"" + ln + "\"> \n" );
                if ( sptmp.getDomainType() != null )
                    s.append( "      <domain class=\"" + sptmp.getDomainType() + "\"/> \n" );
                if ( sptmp.getRangeType() != null )
                    s.append( "      <range class=\"" + sptmp.getRangeType() + "\"/> \n" );
                s.append( "      <identifiers> \n" );
                sptmp.append2StringBuffer( s, "        " ) ;
                s.append( "      </identifiers> \n" );
                s.append( "    </predicate> \n" );
            } else {  
                // variable in predicate positions not allowed for VPD 
                s.append( "    <predicate type=\"VAR\" ident=\"" + ln + "\"> \n" );
                s.append( "      <identifiers>\n" );
                sptmp.append2StringBuffer( s, "        " ) ;
                s.append( "      </identifiers>\n" );
                s.append( "    </predicate>\n" );
            }
        }
        s.append( "  </predicates>\n" );
        
        s.append( "  <identifiers>\n" );
        for ( String ln : qryIdents.keySet() ) {
            qryIdents.get( ln ).append2StringBuffer( s, "    " );
        }
        
        s.append( "  </identifiers>\n" );
        
        s.append( "<rdfquery/>" );
        return s.toString();
        
    }
    
    /**
     * Writes one indented line per node and recurses with three more spaces per level. Ids without
     * a case write no opening line, but their children and closing line are still written.
     */
    public static String toString( SimpleNode vn, String offset ) {
        StringBuffer s;
        int ic;
    
        s = new StringBuffer ();
        switch( vn.id ) {
    
      // these are the elements being traversed.
    
      case 0 :
        s.append( offset+"<SimpleNode type=\"JJTINPUT\">\n" ); 
        break;
      case 1 :
        s.append( offset+"<SimpleNode type=\"JJTVOID\">\n" );
        break;
      case 2 :
        s.append( offset+"<SimpleNode type=\"JJTCURLYBRACEQUERY\">\n" );
        break;
      case 48 :
        s.append( offset+"<SimpleNode type=\"JJTGROUPGRAPHPATTERN\">\n" );
        break;
      case 47 :
        s.append( offset+"<SimpleNode type=\"JJTTRIPLESBLOCK\">\n" );
        break;
      case 4 :
        s.append( offset+"<SimpleNode type=\"JJTTRIPLEPATTERN\">\n" );
        break;
      case 73 :
            String sAtType;
            // Types 0 and 1 are shown as variable and URI; every other type is shown as LIT/FNC.
            if ( ((ASTTripleAtom) vn).type == 0)
                sAtType = "VAR"; 
            else if ( ((ASTTripleAtom) vn).type == 1)
                sAtType = "URI"; 
            else 
                sAtType = "LIT/FNC";
            
            s.append( offset+"<SimpleNode type=\"JJTTRIPLEATOM\" name=\""+((ASTTripleAtom) vn).name+"\" kind=\"" + sAtType + "\"/>\n" );
        break;
      case 50 :
        s.append( offset+"<SimpleNode type=\"JJTOPTIONALGRAPHPATTERN\">\n" );
        break;
      case 49 :
        s.append( offset+"<SimpleNode type=\"JJTGRAPHPATTERNNOTTRIPLES\">\n" );
        break;
      }
      
      // triple atoms are leaves
      if ( vn.id != 73 ) {
          for ( ic = 0; ic < vn.jjtGetNumChildren(); ic++ ) {
              s.append( toString( ( SimpleNode )vn.jjtGetChild( ic ),offset+"   " ) );
          }
          s.append( offset+"</SimpleNode>\n" );
      } 
      return ( s.toString() );
    }

    /**
     * The match tree must be Input, curly query, one group pattern and one three-atom block, with
     * a variable subject and a URI predicate. It emits "C" and the class id for an rdf:type match,
     * or "P" and the predicate id for a variable object. Then comes the bind variable count, and
     * then per apply triple a header code followed by three operands.
     */
    public static void processVPDConstraint( Set bindvars, ASTInput vpd_match, ASTInput vpd_apply, URIset uriSet, LiteralSet litSet, ArrayList<String> instrs   ) throws RDFException {
        Hashtable<String,String> vpdmatcht;
        int ix;
        
        vpdmatcht = new Hashtable<String,String> (); 
        Object[] vr = bindvars.toArray();
        
        // match pattern - either {?s rdf:type <class>} or {?s <predicate> ?o}
        ix = 0;
        SimpleNode n = vpd_match;
        if ( n.id != 0 ) 
            throw ( new RDFException ( "unsupported VPD match pattern - I" ) );
        else if ( n.jjtGetNumChildren() != 1 ) 
            throw ( new RDFException ( "unsupported VPD match pattern - I" ) );
        else {
            n = ( SimpleNode) n.jjtGetChild( 0 );
            if ( n.id != 2 ) 
                throw ( new RDFException ( "unsupported VPD match pattern - C" ) );
            else if ( n.jjtGetNumChildren() != 1 ) 
               throw ( new RDFException ( "unsupported VPD match pattern - C" ) );
            else {
                n = ( SimpleNode) n.jjtGetChild( 0 );
                if ( n.id != 48 ) 
                    throw ( new RDFException ( "unsupported VPD match pattern - G" ) );
                else if ( n.jjtGetNumChildren() != 1 ) 
                    throw ( new RDFException ( "unsupported VPD match pattern - G" ) );
                else {
                   n = ( SimpleNode) n.jjtGetChild( 0 );
                   if ( n.id != 47 ) 
                       throw ( new RDFException ( "unsupported VPD match pattern - T" ) );
                   else if ( n.jjtGetNumChildren() != 3 ) 
                      throw ( new RDFException ( "unsupported VPD match pattern - T" ) );
                   else {
                           ASTTripleAtom oma[] = new ASTTripleAtom[3];
                           oma[0] = ( ASTTripleAtom )n.jjtGetChild( 0 );
                           oma[1] = ( ASTTripleAtom )n.jjtGetChild( 1 );
                           oma[2] = ( ASTTripleAtom )n.jjtGetChild( 2 );
                           if ( oma[0].type != 0 ) 
                               throw ( new RDFException ( "missing variable in the subject postion of match pattern") );
                           else 
                               vpdmatcht.put( oma[0].name,":1" );
                           if ( oma[1].type != 1 ) 
                               throw ( new RDFException ( "invalid use of variable in the match pattern's predicate position") );
                           else { 
                               if ( oma[2].type == 1 ) { 
                                   if ( !oma[1].name.equals ( "http://www.w3.org/1999/02/22-rdf-syntax-ns#type" ) ) {
                                         throw ( new RDFException ( "invalid predicate type in the match pattern") );
                                   } else {
                                       ix = 1;
                                       instrs.add ( "C" );
                                       instrs.add (uriSet.get( oma[2].name ) );
                                   }
                               } else if ( oma[2].type == 0 ) {
                                   ix = 2;
                                   vpdmatcht.put( oma[2].name,":2" );
                                   instrs.add ( "P" );
                                   instrs.add ( uriSet.get (oma[1].name ) );
                               } else 
                                   throw ( new RDFException ( "invalid object in match pattern - O" ) );
                           }     
                   }                          
                }
             }
        }
        // Bind variables take ":3", ":4" and so on in Set iteration order, after the match
        // variables, and can overwrite an entry of the same name.
        instrs.add ( "" + vr.length );
        for ( ix = 0;  ix < vr.length; ix++ )
              vpdmatcht.put( ( String )( vr[ix] ),":" + ( ix + 3 ) );
        
        // apply pattern 
        n = vpd_apply;
        if ( n.id != 0 ) 
            throw ( new RDFException ( "unsupported VPD apply pattern - I" ) );
        else if ( n.jjtGetNumChildren() != 1 ) 
            throw ( new RDFException ( "unsupported VPD apply pattern - I" ) );
        else {
            n = ( SimpleNode) n.jjtGetChild( 0 );
            if ( n.id != 2 ) 
                throw ( new RDFException ( "unsupported VPD apply pattern - C" ) );
            else if ( n.jjtGetNumChildren() != 1 ) 
               throw ( new RDFException ( "unsupported VPD apply pattern - C" ) );
            else {
                n = ( SimpleNode) n.jjtGetChild( 0 );
                if ( n.id != 48 ) 
                    throw ( new RDFException ( "unsupported VPD apply pattern - G" ) );
                else if ( n.jjtGetNumChildren() != 1 ) 
                    throw ( new RDFException ( "unsupported VPD apply pattern - G" ) );
                else {
                    n = ( SimpleNode) n.jjtGetChild( 0 );
                    if ( n.id != 47 ) 
                            throw ( new RDFException ( "unsupported VPD apply pattern - T" ) );
                    else {
                        // a triples block list with only 3 atoms per triple
                        while ( ( n != null )  && ( n.id == 47 ) )  {

                            int ogFlags,ocf,oldlx;
                            ogFlags = INSTR_CODE_TRIPLEP; 
                            ocf = ogFlags;
                            oldlx = instrs.size();
                            // a flag bitmap describing the triple, filled in once all atoms are seen
                            assert ( n.jjtGetNumChildren() >= 3 ) : new RDFRuntimeException( "apply pattern violated minimum atoms in a triple");
                            // Placeholder header, overwritten at oldlx once all three atoms have
                            // added their codes.
                            instrs.add ( "" + ocf );
                            for ( ix = 0; ix < 3; ix++ ) {
                                ASTTripleAtom natm = ( ASTTripleAtom )n.jjtGetChild( ix );
                                if ( natm.type == 0 ) {
                                      ogFlags = ( ix == 0 ) ? INSTR_CODE_SUBVAR :
                                                      ( ( ix == 1 ) ? INSTR_CODE_PRDVAR :
                                                              INSTR_CODE_OBJVAR ) ;    
                                      ocf += ogFlags;
                                      // A variable that is neither a match nor a bind variable
                                      // adds null here.
                                      instrs.add ( vpdmatcht.get( natm.name ) );
                                } else if ( natm.type == 7 ) {
                                    ogFlags = ( ix == 0 ) ? INSTR_CODE_SUBFNC :
                                        ( ( ix == 1 ) ? INSTR_CODE_PRDFNC :
                                                        INSTR_CODE_OBJFNC ) ;    
                                    ocf += ogFlags;
                                    instrs.add ( natm.name );
                                } else {
                                    // URIs and literals add no code bits, only their resolved id.
                                    if ( natm.type == 1 ) {
                                        instrs.add ( uriSet.get( natm.name ) );  
                                    } else
                                        instrs.add ( litSet.get( natm ) );
                                } 
                            }
                            instrs.set( oldlx,"" + ocf );
                            // continue with the following triples block, if any
                            if ( n.jjtGetNumChildren() > 4 ) 
                                throw ( new RDFException( "unsupported VPD apply pattern - NBGP" ) );
                            else if ( n.jjtGetNumChildren() == 4 ) 
                                    n = ( SimpleNode )n.jjtGetChild( 3 );
                             else 
                                    n = null;
                            }
                            // A non-null n here means the chain ended in a node that is not a
                            // triples block.
                            if ( n != null )
                                throw ( new RDFException ( "unsupported VPD apply pattern - TPB"+ n.id ) );
                        }
                    }
                }
            }
            return;
        }                                                                    
    
    static public String unparseSparql( SimpleNode ssdi ) {
       SimpleNode n;
       StringBuffer s; 
       s =  new StringBuffer ( " { " );
       
       n = ssdi;
       assert ( n.id == 0  && n.jjtGetNumChildren() == 1 );
       n = (SimpleNode) n.jjtGetChild( 0 );
       assert ( n.id == 2 && n.jjtGetNumChildren() == 1 );
       n = (SimpleNode) n.jjtGetChild( 0 );
       assert ( n.id == 48 && n.jjtGetNumChildren() == 1  );
       n = (SimpleNode) n.jjtGetChild( 0 );
       assert ( n.id == 47 && n.jjtGetNumChildren() >= 3);
       // a triples block list with only 3 atoms per triple
       while ( ( n != null )  && ( n.id == 47 ) )  {
               
               for  ( int ix = 0; ix < 3; ix++ ) {
                   ASTTripleAtom natm = ( ASTTripleAtom )n.jjtGetChild( ix );
                   switch ( natm.type ) {
                   case 0:
                       s.append ( "?" + natm.name );
                       break;
                   case 1:
                       s.append ( "<" + natm.name + ">" );
                       break;
                   case 2:
                       s.append ( natm.name );
                       break;
                   case 3:
                       s.append ( "\"" + natm.name + "\"" );
                       break;
                   case 4:
                       s.append ( "\"" + natm.name + "\"" + "@" + natm.litLang );
                       break;
                   case 5:
                   case 6:
                       s.append ( "\"" + natm.name + "\"" + "^^" + "<" + natm.litType + ">" );
                       break;
                               
                   }
                   // Runs for every atom, so an atom type with no case adds only this space.
                   s.append ( " " );
               }
               // join the following triples block, if any
              assert ( n.jjtGetNumChildren() <= 4 ) ;
               if ( n.jjtGetNumChildren() == 4 ) {
                   n = ( SimpleNode )n.jjtGetChild( 3 );
                   s.append ( " . " );
               } 
               else 
                   n = null;
           }
           
          s.append ( "} " );
          return( s.toString() );
            
    }

}
