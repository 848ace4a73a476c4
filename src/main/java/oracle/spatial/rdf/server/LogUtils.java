/*
 * Sends messages at six levels either to an RDFLogger, with the level name as a prefix, or to
 * standard output with a timestamp when no logger is given. The level methods differ only in the
 * logger method and prefix they use. The fallback path drops the level prefix.
 */
package oracle.spatial.rdf.server;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogUtils
{
  private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
  private static final String DEBUG_PFX = "DEBUG: ";
  private static final String ERROR_PFX = "ERROR: ";
  private static final String FATAL_PFX = "FATAL: ";
  private static final String INFO_PFX = " INFO: ";
  private static final String TRACE_PFX = "TRACE: ";
  private static final String WARN_PFX = " WARN: ";

  private static void log(String msg)
  {
    String ts = null;
    // SimpleDateFormat is not thread-safe, so the shared instance is locked while formatting.
    synchronized (dateFormat) {
      ts = dateFormat.format(Calendar.getInstance().getTime());
    }
    // println already ends the line, so the extra newline leaves a blank line after each message.
    System.out.println("[" + ts + "] " + msg + "\n");
  }

  public static void debug(String msg, RDFLogger logger) {
    if (logger != null)
      logger.debug("DEBUG: " + msg);
    else
      log(msg);
  }

  public static void error(String msg, RDFLogger logger)
  {
    if (logger != null)
      logger.error("ERROR: " + msg);
    else
      log(msg);
  }

  public static void fatal(String msg, RDFLogger logger)
  {
    if (logger != null)
      logger.fatal("FATAL: " + msg);
    else
      log(msg);
  }

  public static void info(String msg, RDFLogger logger)
  {
    if (logger != null)
      logger.info(" INFO: " + msg);
    else
      log(msg);
  }

  public static void trace(String msg, RDFLogger logger)
  {
    if (logger != null)
      logger.trace("TRACE: " + msg);
    else
      log(msg);
  }

  public static void warn(String msg, RDFLogger logger)
  {
    if (logger != null)
      logger.warn(" WARN: " + msg);
    else
      log(msg);
  }
}
