package oracle.ops.mgmt.nodeapps;

import oracle.ops.mgmt.cluster.ClusterDescription;
import oracle.ops.mgmt.cluster.ClusterException;

/**
 * Stand-in for the cluster ware's VIP node application of a node: its VIP is node.&lt;node&gt;.vip
 * of the cluster description (see ClusterDescription).
 */
public class VIP
{
  private final String m_node;

  public VIP(String node)
  {
    m_node = node;
  }

  /**
   * @throws ClusterException when the description gives no VIP for the node
   */
  public VIPAddress getVIPAddress() throws ClusterException
  {
    String vip = ClusterDescription.getValue("node." + m_node + ".vip");
    if (vip == null)
    {
      throw new ClusterException("The cluster description gives no VIP for node " + m_node);
    }
    return new VIPAddress(vip);
  }
}
