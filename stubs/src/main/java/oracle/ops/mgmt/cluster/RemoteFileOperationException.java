package oracle.ops.mgmt.cluster;

import java.util.Map;

/**
 * Stand-in for the cluster ware's RemoteFileOperationException: an operation over several nodes
 * that failed on some of them, with the status of each node (0 = success).
 */
public class RemoteFileOperationException extends ClusterException
{
  private final Map<String, Integer> m_statuses;

  public RemoteFileOperationException(String message, Map<String, Integer> statuses)
  {
    super(message);
    m_statuses = statuses;
  }

  /**
   * @return the status of the node, 0 on success
   * @throws NoSuchNodeException when the operation did not cover the node
   */
  public int getStatus(String node) throws NoSuchNodeException
  {
    Integer status = m_statuses.get(node);
    if (status == null)
    {
      throw new NoSuchNodeException("No status for node " + node);
    }
    return status.intValue();
  }
}
