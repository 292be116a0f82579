package oracle.ops.mgmt.asm;

import java.util.ArrayList;
import java.util.List;

import oracle.ops.mgmt.cluster.ClusterDescription;
import oracle.ops.mgmt.cluster.Version;

/**
 * Stand-in for the cluster ware's ASM: the ASM instances of the cluster nodes (asm.&lt;node&gt;) and
 * the ASM Oracle home (asm.home), from the cluster description (see ClusterDescription). The
 * stand-in keeps one configuration for every release.
 */
public class ASM
{
  /**
   * @return the nodes, in the description's order, that have an ASM instance
   */
  public static String[] getNodes(Version version)
  {
    String[] nodes = ClusterDescription.getList("nodes");
    List<String> asmNodes = new ArrayList<String>();
    for (int i = 0; i < nodes.length; i++)
    {
      if (ClusterDescription.getList("asm." + nodes[i]).length > 0)
      {
        asmNodes.add(nodes[i]);
      }
    }
    return asmNodes.toArray(new String[0]);
  }

  /**
   * @return the ASM instances of the node, empty when it has none
   * @throws ASMConfigurationException when the node is not a node of the cluster
   */
  public static String[] getInstances(String node, Version version) throws ASMConfigurationException
  {
    if (!ClusterDescription.isNode(node))
    {
      throw new ASMConfigurationException("Node " + node + " is not a node of the cluster");
    }
    return ClusterDescription.getList("asm." + node);
  }

  /**
   * @return the Oracle home of the ASM instance on the node
   * @throws ASMConfigurationException when the instance is not on the node or no ASM home is given
   */
  public static String getOracleHome(String sid, String node, Version version)
    throws ASMConfigurationException
  {
    String[] sids = getInstances(node, version);
    boolean found = false;
    for (int i = 0; i < sids.length; i++)
    {
      found = found || sids[i].equals(sid);
    }
    if (!found)
    {
      throw new ASMConfigurationException("No ASM instance " + sid + " on node " + node);
    }
    String home = ClusterDescription.getValue("asm.home");
    if (home == null)
    {
      throw new ASMConfigurationException("The cluster description gives no ASM home");
    }
    return home;
  }
}
