package oracle.ops.mgmt.cluster;

/**
 * Stand-in for the cluster ware's NoSuchNodeException: a node that an answer does not cover.
 */
public class NoSuchNodeException extends ClusterException
{
  public NoSuchNodeException(String message)
  {
    super(message);
  }
}
