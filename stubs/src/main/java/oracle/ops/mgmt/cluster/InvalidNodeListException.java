package oracle.ops.mgmt.cluster;

/**
 * Stand-in for the cluster ware's InvalidNodeListException: a node list that is empty or names a
 * node outside the cluster.
 */
public class InvalidNodeListException extends ClusterException
{
  public InvalidNodeListException(String message)
  {
    super(message);
  }
}
