/*
 * Logging contract with six severity levels, each taking a single message string.
 */
package oracle.spatial.rdf.server;

public interface RDFLogger {

  void debug(String msg);

  void error(String msg);

  void fatal(String msg);

  void info(String msg);

  void trace(String msg);

  void warn(String msg);

}
