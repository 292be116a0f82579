package oracle.ops.mgmt.cluster;

/**
 * Stand-in for the cluster ware's ClusterException: a failed cluster operation.
 */
public class ClusterException extends Exception
{
  public ClusterException(String message)
  {
    super(message);
  }

  public ClusterException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
