package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

class sparqlIdent {
	String ident;
	ArrayList<ArrayList<String>> identClss;
	ArrayList<Hashtable<String, sparqlVPDConstraint>> constrApplied;
	int identFlags; 
	/**
	 * Static and shared by all instances, so generated RDF$VPDPSDO_ names stay unique across
	 * idents within the JVM. Updates to it are not synchronized.
	 */
	static int glbVarIdx = 1;
	// this flags identifies the sparql node where this ident was found
	static final int IDENT_TYPE_VAR = 0x1;
	static final int IDENT_TYPE_URI = 0x2;
	static final int IDENT_TYPE_LIT = 0x4;
	static final int IDENT_TYPE_FNC = 0x8;
	static final int IDENT_IN_SUB_POS = 0x10;
	static final int IDENT_IN_PRED_POS = 0x20;
	static final int IDENT_IN_OBJ_POS = 0x40;
	
	sparqlIdent(String ident, int flags)
	{
		this.ident = ident;
		this.identFlags = flags;
		identClss = new ArrayList<ArrayList<String>>();
		constrApplied = new ArrayList<Hashtable<String, sparqlVPDConstraint>>();
	}
	
	String getIdentifier()
	{
		return this.ident;
	}
	
	/**
	 * Pads identClss with nulls up to pos, so positions with no class stay null. Duplicate classes
	 * are ignored.
	 */
	void setClass(int pos, String cls)
	{
		ArrayList<String> clss = null;
		if(this.identClss.size() > pos )
		{
			clss = this.identClss.get(pos);
		}
		else 
		{
			for(int i = (pos + 1 - this.identClss.size()); i > 0; i--)
				identClss.add(null);
		}
			
		if (clss == null)
		{
			clss = new ArrayList<String>();
			clss.add(cls);
			this.identClss.set(pos, clss);
		}
		else if(!clss.contains(cls))
			clss.add(cls);
		
	}
	
	/**
	 * Records the constraint only for pattern positions whose class list contains its resourceId,
	 * keyed by constraintName so that the first constraint stored under a name is kept.
	 */
	void setVPDConstraint(sparqlVPDConstraint cstr)
	{	
		// constraints of type P are not applied to an ident in predicate position
		if(cstr.constraintType.equals("P") && this.hasFlags(IDENT_IN_PRED_POS))
			return;
		
		for(int i = 0; i < this.identClss.size(); i ++)
		{
			//compare only graph pattern where we have classes
			Hashtable<String, sparqlVPDConstraint> cst = null;
			if ((this.identClss.get(i) != null) && 
			    (this.identClss.get(i).contains(cstr.resourceId) )
			   )
			{
				if(this.constrApplied.size() > i )
			    {
					cst = this.constrApplied.get(i);
			    }
			    else 
			    {
				  for(int k = (i + 1 - this.constrApplied.size()); k > 0; k--)
					constrApplied.add(null);
			    }
			    if(cst == null )
				{
					cst = new Hashtable<String, sparqlVPDConstraint>();
					cst.put(cstr.constraintName, cstr);
					this.constrApplied.set(i, cst);
				}
				else if(!cst.containsKey(cstr.constraintName))
				{
					cst.put(cstr.constraintName, cstr);
				}
			}
		}
	}
	
	private ASTTripleAtom getTripleAtom(int instr, int atomPos, String name, Hashtable<String, String> meta)
	{
		// 73 is the triple atom node id
		ASTTripleAtom atom = new ASTTripleAtom(73);
		atom.flags = 1;
		
		// position holding the ident or a pattern variable
		if( ((atomPos == 1) && ((instr & 0x100) > 0)) ||
			((atomPos == 2) && ((instr & 0x40) > 0)) ||
			((atomPos == 3) && ((instr & 0x10) > 0))
			)
		{
			// ":1" stands for this ident itself; any other name is a pattern variable renamed
			// consistently through meta.
			if(name.equals(":1"))
			{
				if(this.hasFlags(IDENT_TYPE_URI))
				{
					atom.type = 1;
				}
				else if(this.hasFlags(IDENT_TYPE_LIT))
				{
					atom.type = 1;
				}
				else if(this.hasFlags(IDENT_TYPE_FNC))
				{					
					atom.type = 7;
				}
				else // this is a var
				{
					atom.type = 0;
				}
				
				atom.name = this.ident;
			}
			else
			{
				// reuse the generated name of a pattern variable seen before
				if(meta.containsKey(name))
				{
					atom.type = 0;
					atom.name = meta.get(name);
				    // Bit 2 marks an atom that came from a generated pattern variable.
				    atom.flags += 2;
				}
				else
				{
					atom.type = 0;
					atom.name = "RDF$VPDPSDO_"+glbVarIdx;
					glbVarIdx++;
					meta.put(name, atom.name);
				    atom.flags += 2;
				}
			}
		}
		else if( ((atomPos == 1) && ((instr & 0x200) > 0)) ||
			((atomPos == 2) && ((instr & 0x80) > 0)) ||
			((atomPos == 3) && ((instr & 0x20) > 0))
			)
		{
					atom.type = 7;
					atom.name = name;
		}	
		// all other cases
		else
		{
					atom.type = 1;
					atom.name = name;
		}
		
		return atom;
	}
	
	SimpleNode getConstraintNode(int pos)
	{
		// if the constraint structure for this indentifier not set return
		if(this.constrApplied.size() <= pos)
			return null;
		
		SimpleNode firstNode = null;
		SimpleNode crtNode = null;	
		Hashtable<String, sparqlVPDConstraint> currCstr = constrApplied.get(pos);
		// there are no constraint applied for this indentifier
		// and this pos value
		if ((currCstr == null) || (currCstr.size() == 0))
			return null;
		
		// Each constraint gets its own meta, so pattern variables are not shared between
		// constraints; their blocks are chained under the previous crtNode.
		for(sparqlVPDConstraint cstr : currCstr.values())
		{
			// we need to keep track of pattern{I} to pattern{I} new name associations
		    Hashtable<String, String> meta = new Hashtable<String, String>();
 
			// instrSet entries before index 3 are not read here. Each group after that is one
			// instruction followed by three atom names, so the array must end exactly on a group
			// boundary or i+3 overflows.
			int i = 3;
			// we need to make sure this block is connected to the first node
			if(firstNode == null)
			{
				// 47 is the triples block node id
				crtNode = firstNode = new ASTTriplesBlock(47);
			}
			else
			{
				SimpleNode prevNode = crtNode;
				crtNode = new ASTTriplesBlock(47);
				crtNode.jjtSetParent(prevNode);
				prevNode.jjtAddChild(crtNode, prevNode.jjtGetNumChildren());
			}
			while (i < cstr.instrSet.length)
			{
				int instr = 0;
				try
				{
				instr = Integer.parseInt(cstr.instrSet[i]);
				} catch (NumberFormatException e) { throw new RDFRuntimeException("Invalid instruction ["+i+"] ["+instr+"]"); }
				// This check runs only when assertions are enabled.
				assert ((instr & 1) > 0): 
					new RDFRuntimeException("Invalid instruction ["+i+"] ["+instr+"]");
				// at this point we have a block
				
				// first triple atom
				ASTTripleAtom ast = getTripleAtom(instr, 1, cstr.instrSet[i+1], meta);
				ast.jjtSetParent(crtNode);
				crtNode.jjtAddChild(ast, 0);
				
				// second triple atom
				ASTTripleAtom ast1 = getTripleAtom(instr, 2, cstr.instrSet[i+2], meta);
				ast1.jjtSetParent(crtNode);
				crtNode.jjtAddChild(ast1, 1);
				
				// third triple atom
				ASTTripleAtom ast2 = getTripleAtom(instr, 3, cstr.instrSet[i+3], meta);
				ast2.jjtSetParent(crtNode);
				crtNode.jjtAddChild(ast2, 2);
				
				i += 4;

				// more instructions follow, so chain one more block
				if(i >= cstr.instrSet.length)
					break;
				else
				{
					SimpleNode prevNode = crtNode;
					crtNode = new ASTTriplesBlock(47);
					crtNode.jjtSetParent(prevNode);
					prevNode.jjtAddChild(crtNode, 3);
				}				
			}			
		}
		return firstNode;
	}
	
	// true when all bits of tstFlag are set
	boolean hasFlags(int tstFlag)
	{
		return ((this.identFlags & tstFlag) == tstFlag);
	}
	void setFlag(int tstFlag)
	{
		this.identFlags |= tstFlag;
	}
	void clearFlag(int tstFlag)
	{
		this.identFlags &= ~tstFlag;
	}
	void append2StringBuffer(StringBuffer sb, String prefix)
	{
		sb.append(prefix+"<identifier val=\""+this.ident+"\" type=\""+
				(this.hasFlags(IDENT_TYPE_URI)?"URI":"VAR")+"\"> \n");
		for(int i = 0; i < identClss.size(); i ++)
		{
		    if (this.identClss.get(i) !=null)
		    {
		      sb.append(prefix+"  <graphpattern index=\""+i+"\"> \n");  
		      for(String cls : identClss.get(i))	
			    sb.append(prefix+"    <class refid=\""+cls+"\"/> \n");
		      sb.append(prefix+"  </graphpattern> \n");
		    }
		}
		sb.append(prefix+"</identifier> \n");
	}
}
