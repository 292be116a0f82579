package oracle.ops.mgmt.cluster;

/**
 * Stand-in for the cluster ware's ClusterInfo of a CRS home: node host names from the cluster
 * description (see ClusterDescription).
 */
public class ClusterInfo
{
  /**
   * @param crsHome the CRS home; the stand-in reads the cluster description instead
   */
  public ClusterInfo(String crsHome)
  {
  }

  /**
   * @return the host name of a node (node.&lt;node&gt;.host)
   * @throws ClusterException when the node or its host name is unknown
   */
  public String getHostName(String node) throws ClusterException
  {
    return hostName(node);
  }

  static String hostName(String node) throws ClusterException
  {
    if (!ClusterDescription.isNode(node))
    {
      throw new ClusterException("Node " + node + " is not a node of the cluster");
    }
    String host = ClusterDescription.getValue("node." + node + ".host");
    if (host == null)
    {
      throw new ClusterException("The cluster description gives no host name for node " + node);
    }
    return host;
  }
}
