/*
 * Generic parse-tree node that the SPARQL parser's node types build on. It holds a parent link, a
 * child array that grows or shrinks to the exact needed length on each edit, a numeric id that
 * indexes sparqlParseTreeConstants.jjtNodeName, an attached value, and the first and last tokens.
 * cloneSubTree copies a tree recursively, using cloneNode to create each node through its runtime
 * class. dump, dumpToStr and printSPARQLText walk the children in order and skip null slots.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.lang.reflect.Constructor;

public class SimpleNode
  implements oracle.spatial.rdf.server.parser.sparql.Node
{
  public oracle.spatial.rdf.server.parser.sparql.Node parent;

  /**
   * A null array means no children. jjtAddChild can leave null gaps in it, and the walkers skip
   * them.
   */
  public oracle.spatial.rdf.server.parser.sparql.Node[] children;

  public int id;

  protected Object value;

  public sparqlParse parser;

  protected Token firstToken;

  protected Token lastToken;

  public SimpleNode(int i)
  {
    id = i;
    parent = null;
    children = null;
    parser = null;
  }

  public SimpleNode(sparqlParse p, int i)
  {
    this(i);
    parser = p;
    parent = null;
    children = null;
  }

  /**
   * Looks up the (sparqlParse, int) constructor of the runtime class, so a subclass is cloned as
   * its own type. Only parser and id are carried over; children, value and tokens stay empty. If
   * the runtime class declares no such constructor, nc stays null and newInstance throws. The
   * catch then prints the node name and returns null.
   */
  public oracle.spatial.rdf.server.parser.sparql.Node cloneNode()
  {
    oracle.spatial.rdf.server.parser.sparql.Node cNode = null;

    try
    {
      Constructor[] tc = getClass().getDeclaredConstructors();
      Constructor nc = null;
      for (int i = 0; i < tc.length; i++)
      {
        if (tc[i].getParameterTypes().length == 2 &&
            tc[i].getParameterTypes()[0].getName().equals("oracle.spatial.rdf.server.parser.sparql.sparqlParse") &&
            tc[i].getParameterTypes()[1].getName().equals("int"))
        {
          nc = tc[i];
          break;
        }
      }
      cNode =
          (oracle.spatial.rdf.server.parser.sparql.Node)nc.newInstance(parser,
           id);

    } catch (Exception e)
    {
      System.out.println("Error cloning AST Node: [" +
                         sparqlParseTreeConstants.jjtNodeName[id] + "]");
      e.printStackTrace();

    }

    return cNode;
  }

  /**
   * Children are cloned depth first. Pre-sizing the array with jjtSetInitCapacity lets jjtAddChild
   * fill slot i without regrowing, and each clone's parent is pointed at the new copy rather than
   * the original.
   */
  public oracle.spatial.rdf.server.parser.sparql.Node cloneSubTree()
  {

    oracle.spatial.rdf.server.parser.sparql.Node curClone = cloneNode();

    curClone.jjtSetInitCapacity(jjtGetNumChildren());

    oracle.spatial.rdf.server.parser.sparql.Node newChild = null;

    for (int i = 0; i < jjtGetNumChildren(); i++)
    {
      newChild = jjtGetChild(i).cloneSubTree();
      newChild.jjtSetParent(curClone);
      curClone.jjtAddChild(newChild, i);
    }

    return curClone;
  }

  /**
   * children must already be non-null. The new node is not given this node as its parent.
   */
  public void addFirstChild(oracle.spatial.rdf.server.parser.sparql.Node node)
  {
    oracle.spatial.rdf.server.parser.sparql.Node[] tc = new oracle.spatial.rdf.server.parser.sparql.Node[children.length +
                                 1];
    System.arraycopy(children, 0, tc, 1, children.length);
    children = tc;
    children[0] = node;
  }

  // replaces the children from start through end with the single node n
  public void replaceChildren(int start, int end,
                              oracle.spatial.rdf.server.parser.sparql.Node n)
  {
    // Example: children [a,b,c,d] with start 1 and end 2 gives a new array of length 1 + (4 - 2) =
    // 3. a is copied, n goes to slot 1, and d moves from index 3 to 1 + 3 - 2 = 2, giving [a,n,d].
    // Unlike replaceChild, n's parent is left unchanged.
    int cStart = start - 0;
    if (cStart < 0)
      cStart = 0;

    int cEnd = children.length - end;
    if (cEnd < 0)
      cEnd = 0;

    oracle.spatial.rdf.server.parser.sparql.Node[] tc = new oracle.spatial.rdf.server.parser.sparql.Node[cStart +
                                 cEnd];
    for (int i = 0; i < cStart; i++)
    {
      tc[i] = children[i];
    }
    tc[start] = n;
    for (int i = end + 1; i < children.length; i++)
    {
      tc[start + i - end] = children[i];
    }
    children = tc;
  }

  public void replaceChild(oracle.spatial.rdf.server.parser.sparql.Node n,
                           int i) throws IndexOutOfBoundsException
  {
    // Unlike replaceChildren, this also points n's parent at this node.
    if (0 <= i && i < children.length)
    {
      children[i] = n;
      n.jjtSetParent(this);
    } else
    {
      String mes =
        "Child index to replace is out of bounds: " + i + " is outside expected range of 0 to " +
        (children.length - 1);

      throw new IndexOutOfBoundsException(mes);

    }

  }

  public void jjtOpen()
  {
  }

  public void jjtClose()
  {
  }

  public void jjtSetParent(oracle.spatial.rdf.server.parser.sparql.Node n)
  {
    parent = n;
  }

  public oracle.spatial.rdf.server.parser.sparql.Node jjtGetParent()
  {
    return parent;
  }

  public void jjtAddChild(oracle.spatial.rdf.server.parser.sparql.Node n,
                          int i)
  {
    // The array grows to exactly i+1. For example, adding at 4 to a length-2 array gives length 5,
    // with slots 2 and 3 left null.
    if (children == null)
      children = new oracle.spatial.rdf.server.parser.sparql.Node[i + 1];
    else if (i >= children.length)
    {
      oracle.spatial.rdf.server.parser.sparql.Node[] tc = new oracle.spatial.rdf.server.parser.sparql.Node[i +
                                   1];
      System.arraycopy(children, 0, tc, 0, children.length);
      children = tc;
    }
    children[i] = n;
  }

  public oracle.spatial.rdf.server.parser.sparql.Node jjtGetChild(int i)
  {
    return children[i];
  }

  public int jjtGetNumChildren()
  {
    return (children == null) ? 0 : children.length;
  }

  public void jjtSetValue(Object value)
  {
    this.value = value;
  }

  public Object jjtGetValue()
  {
    return value;
  }

  public Token jjtGetFirstToken()
  {
    return firstToken;
  }

  public void jjtSetFirstToken(Token t)
  {
    firstToken = t;
  }

  public Token jjtGetLastToken()
  {
    return lastToken;
  }

  public void jjtSetLastToken(Token t)
  {
    lastToken = t;
  }

  /**
   * Discards any existing children. This relies on the caller filling every slot afterwards.
   */
  public void jjtSetInitCapacity(int childNum)
  {
    children = new oracle.spatial.rdf.server.parser.sparql.Node[childNum];
  }

  public void jjtRemoveChild(int pos)
  {

    // A pos at or past the end is ignored. Otherwise the survivors shift down into an array one
    // shorter.
    if (pos < children.length)
    {
      oracle.spatial.rdf.server.parser.sparql.Node[] tc = new oracle.spatial.rdf.server.parser.sparql.Node[children.length -
                                   1];
      int cnt = 0;
      for (int i = 0; i < children.length; i++)
      {
        if (i != pos)
        {
          tc[cnt] = children[i];
          cnt++;
        }
      }
      children = tc;
    }
  }

  public String toString()
  {
    // id must be a valid index into jjtNodeName.
    return sparqlParseTreeConstants.jjtNodeName[id];
  }

  public String toString(String prefix)
  {
    return prefix + toString();
  }

  public String dumpToStr(String prefix)
  {
    // Each level of depth adds one space to the prefix. Children are cast to SimpleNode.
    String retStr = "" + toString(prefix) + "\n";
    if (children != null)
    {
      for (int i = 0; i < children.length; ++i)
      {
        SimpleNode n = (SimpleNode)children[i];
        if (n != null)
        {
          retStr += n.dumpToStr(prefix + " ");
        }
      }
    }

    return retStr;
  }

  /* Override this method if you want to customize how the node dumps
   * out its children. */

  public void dump(String prefix)
  {
    System.out.println(toString(prefix));
    if (children != null)
    {
      for (int i = 0; i < children.length; ++i)
      {
        SimpleNode n = (SimpleNode)children[i];
        if (n != null)
        {
          n.dump(prefix + " ");
        }
      }
    }
  }

  public String printSPARQLText() throws ParseException
  {
    StringBuffer sb = new StringBuffer();

    // The base version concatenates the children's text in order with no separators and skips null
    // slots.
    if (children != null)
    {
      oracle.spatial.rdf.server.parser.sparql.Node node;
      for (int i = 0; i < children.length; i++)
      {
        node = children[i];
        if (node != null)
        {
          sb.append(node.printSPARQLText());
        }
      }
    }
    return sb.toString();
  }

}
