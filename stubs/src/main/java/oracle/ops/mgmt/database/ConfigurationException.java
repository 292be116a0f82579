package oracle.ops.mgmt.database;

/**
 * Stand-in for the cluster ware's database ConfigurationException: a cluster database whose
 * configuration cannot be read.
 */
public class ConfigurationException extends Exception
{
  public ConfigurationException(String message)
  {
    super(message);
  }
}
