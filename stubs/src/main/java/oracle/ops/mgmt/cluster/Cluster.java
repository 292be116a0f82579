package oracle.ops.mgmt.cluster;

import java.io.File;
import java.io.IOException;

import oracle.ops.mgmt.database.ConfigurationException;
import oracle.ops.mgmt.database.ParallelServer;
import oracle.ops.mgmt.trace.Trace;

/**
 * Stand-in for the cluster ware's Cluster: whether this is a cluster, its local node, node host
 * names, shared paths and cluster databases, answered from the cluster description (see
 * ClusterDescription for its format).
 */
public class Cluster
{
  /**
   * @return true only when EMCA_CLUSTER_FILE names a cluster description
   */
  public static boolean isCluster()
  {
    return ClusterDescription.isGiven();
  }

  /**
   * @return the node this machine plays (local.node)
   * @throws ClusterException when the description names no local node
   */
  public static String getLocalNode() throws ClusterException
  {
    String node = ClusterDescription.getValue("local.node");
    if (node == null)
    {
      throw new ClusterException("The cluster description names no local node");
    }
    return node;
  }

  /**
   * @return the host name of a node (node.&lt;node&gt;.host)
   * @throws ClusterException when the node or its host name is unknown
   */
  public static String getHostName(String node) throws ClusterException
  {
    return ClusterInfo.hostName(node);
  }

  /**
   * A path is shared when it is at or under one of the description's shared paths.
   * @throws InvalidNodeListException when the list is empty or holds an unknown node
   */
  public static boolean isSharedPath(String path, String[] nodes) throws InvalidNodeListException
  {
    if (nodes == null || nodes.length == 0)
    {
      throw new InvalidNodeListException("Empty node list");
    }
    for (int i = 0; i < nodes.length; i++)
    {
      if (!ClusterDescription.isNode(nodes[i]))
      {
        throw new InvalidNodeListException("Node " + nodes[i] + " is not a node of the cluster");
      }
    }
    String[] shared = ClusterDescription.getList("shared");
    for (int i = 0; i < shared.length; i++)
    {
      if (isUnder(new File(path), new File(shared[i])))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @return the database's configuration holder
   * @throws ConfigurationException when the database is not a cluster database of the description
   */
  public static ParallelServer getParallelServer(String dbName) throws ConfigurationException
  {
    if (ClusterDescription.getValue("db." + dbName + ".instances") == null)
    {
      throw new ConfigurationException("Database " + dbName + " is not configured in the cluster");
    }
    return new ParallelServer(dbName);
  }

  /**
   * As getParallelServer(dbName): the stand-in keeps one configuration for every release.
   * @param oracleHome not used by the stand-in
   * @param version the release whose configuration is asked for
   */
  public static ParallelServer getParallelServer(String dbName, String oracleHome, Version version)
    throws ConfigurationException
  {
    Trace.out("getParallelServer " + dbName + " version " + version);
    return getParallelServer(dbName);
  }

  private static boolean isUnder(File path, File dir)
  {
    try
    {
      File canonicalDir = dir.getCanonicalFile();
      for (File f = path.getCanonicalFile(); f != null; f = f.getParentFile())
      {
        if (f.equals(canonicalDir))
        {
          return true;
        }
      }
    }
    catch (IOException e)
    {
      Trace.out("Cannot resolve " + path + ": " + e);
    }
    return false;
  }
}
