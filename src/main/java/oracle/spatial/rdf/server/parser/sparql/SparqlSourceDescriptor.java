/*
 * Holds the graph sources of a SPARQL query or update: FROM default graphs, FROM NAMED graphs, a
 * WITH graph and a default-from-WITH flag. The graph lists keep insertion order and accept
 * duplicates. printSPARQLText turns the two lists back into FROM clauses, and toString(String)
 * gives an indented debug dump.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.ArrayList;
import java.util.Collection;

public class SparqlSourceDescriptor {

  private Collection<String> defaultGraphs;
  private Collection<String> namedGraphs;
  private String withGraph;
  private boolean defaultFromWith;

  /**
   * Creates a source descriptor set with no
   * graphs set (default graph and a
   * collection of named graphs)
   */
  public SparqlSourceDescriptor () {
    defaultGraphs = new ArrayList<String>();
    namedGraphs = new ArrayList<String>();
    withGraph = null;
    defaultFromWith = false;
  }

  /**
   * Creates a source descriptor set with given
   * values of default graph and a collection of
   * named graphs. this constructor is for making
   * a clone of an existing
   * @param defaultGraphs
   * @param namedGraphs
   */
  public SparqlSourceDescriptor (Collection<String> defaultGraphs,
                                 Collection<String> namedGraphs) {
    // this() first creates fresh lists, so the given collections' elements are copied and later
    // changes to the arguments do not affect this object.
    this();
    this.defaultGraphs.addAll(defaultGraphs);
    this.namedGraphs.addAll(namedGraphs);
  }

  /**
   * Only the two graph lists are carried over; the copy's withGraph is null and defaultFromWith is
   * false whatever this object holds.
   */
  protected Object clone() throws CloneNotSupportedException {
    return new SparqlSourceDescriptor(this.defaultGraphs,
                                      this.namedGraphs);
  }

  public void addDefaultGraph(String dg) {
    defaultGraphs.add(dg);
  }

  public void addNamedGraph(String ng) {
    namedGraphs.add(ng);
  }

  public void setWithGraph(String withGraph) {
    this.withGraph = withGraph;
  }

  /**
   * The Boolean is auto-unboxed, so passing null throws NullPointerException.
   */
  public void setDefaultFromWith(Boolean defWithBool) {
    this.defaultFromWith = defWithBool;
  }

  public Collection<String> getDefaultGraphs() {
    return defaultGraphs;
  }

  public Collection<String> getNamedGraphs() {
    return namedGraphs;
  }

  public String getWithGraph() {
    return withGraph;
  }

  public boolean getDefaultFromWith() {
    return defaultFromWith;
  }

  public String toString(String indent) {
    String str="";
    str += indent+ "====== Source Desc ========\n";
    str += indent+ "Default Graphs [";
    for (String graph : defaultGraphs) {
      str += " "+graph;
    }
    str += "]\n";
    str += indent+ "Named Graphs [";
    for (String graph : namedGraphs) {
      str += " "+graph;
    }
    str += "]\n";
    str += indent+ "With Graph [";
    if (withGraph != null) {
      str += "<"+withGraph + ">";
    }
    str += "]\n";
    str += indent+ "============================\n";
    return str;
  }
  /**
   * Graph strings are appended exactly as stored, each followed by a space, and the WITH graph is
   * not emitted. For example, default g1 and named g2 give "FROM g1 FROM NAMED g2 ".
   */
  public String printSPARQLText() {
    StringBuffer buffer = new StringBuffer();
    for (String graph : defaultGraphs) {
      buffer.append("FROM ");
      buffer.append(graph);
      buffer.append(" ");
    }
    for (String graph : namedGraphs) {
      buffer.append("FROM NAMED ");
      buffer.append(graph);
      buffer.append(" ");
    }
    return buffer.toString();
  }
}
