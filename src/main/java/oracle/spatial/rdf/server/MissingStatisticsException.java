/*
 * Exception reporting that a statistics table of a given type is missing for a model; the
 * two-argument form builds the message and keeps both values for the getters.
 */
package oracle.spatial.rdf.server;

public class MissingStatisticsException extends Exception
{
  private static final long serialVersionUID = 1L;
  private static final String FORMAT = "Missing '%1$s' type statistics table for the '%2$s' model";
  String type;
  String model;

  /**
   * Leaves type and model null, so both getters return null.
   */
  public MissingStatisticsException(String message)
  {
    super(message);
  }

  public MissingStatisticsException(String statsTableType, String models)
  {
    super(String.format(FORMAT, new Object[] { statsTableType, models }));
    this.type = statsTableType;
    this.model = models;
  }

  public String getStatisticsTableType() {
    return this.type;
  }

  public String getModel() {
    return this.model;
  }
}
