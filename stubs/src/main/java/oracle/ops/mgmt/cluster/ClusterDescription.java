package oracle.ops.mgmt.cluster;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import oracle.ops.mgmt.trace.Trace;

/**
 * Part of the stand-in for the cluster ware (oracle.ops.mgmt.*): not a class of the cluster ware
 * itself, but the reader of the cluster description that every class of the stand-in answers
 * from. On this stand-in every node is this machine.
 * <p>
 * The system property EMCA_CLUSTER_FILE (bin/emca passes the environment variable of the same
 * name) names the description, a properties file:
 * <pre>
 * # the nodes of the cluster, in order (without this key there is no cluster)
 * nodes=node1,node2
 * # the node this machine plays
 * local.node=node1
 * # each node's host name and VIP name
 * node.node1.host=host1.example.com
 * node.node1.vip=host1-vip.example.com
 * node.node2.host=host2.example.com
 * node.node2.vip=host2-vip.example.com
 * # each cluster database by DB_UNIQUE_NAME: its instances as sid:node, in order
 * db.orcl.instances=orcl1:node1,orcl2:node2
 * # the ASM instances of each node (comma separated) and the ASM Oracle home
 * asm.node1=+ASM1
 * asm.node2=+ASM2
 * asm.home=/u01/app/oracle/product/asm
 * # the CRS home
 * crs.home=/u01/crs
 * # optional: paths on a cluster file system (shared by all nodes), comma separated
 * shared=/u01/shared
 * </pre>
 * A key that is missing makes the lookup that needs it fail as the cluster ware would (for
 * example VIP without node.&lt;node&gt;.vip). Without a description (property unset, or the file
 * unreadable or without nodes) there is no cluster: Cluster.isCluster() is false and the
 * description in force is one node named after this host, with this host as its host name.
 */
public final class ClusterDescription
{
  /** The system property that names the description */
  private static final String FILE_PROPERTY = "EMCA_CLUSTER_FILE";

  private ClusterDescription()
  {
  }

  /**
   * @return true when EMCA_CLUSTER_FILE names a readable description with nodes
   */
  public static boolean isGiven()
  {
    return readFile() != null;
  }

  /**
   * @param key a key of the description
   * @return its trimmed value, or null when missing or empty
   */
  public static String getValue(String key)
  {
    String value = get().getProperty(key);
    if (value == null || value.trim().length() == 0)
    {
      return null;
    }
    return value.trim();
  }

  /**
   * @param key a key of the description holding a comma separated list
   * @return its entries, trimmed; an empty array when missing
   */
  public static String[] getList(String key)
  {
    String value = getValue(key);
    if (value == null)
    {
      return new String[0];
    }
    String[] entries = value.split(",");
    for (int i = 0; i < entries.length; i++)
    {
      entries[i] = entries[i].trim();
    }
    return entries;
  }

  /**
   * @return true when node is one of the description's nodes
   */
  public static boolean isNode(String node)
  {
    String[] nodes = getList("nodes");
    for (int i = 0; i < nodes.length; i++)
    {
      if (nodes[i].equals(node))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The description in force: the file, or without it one node, this host. Read on every call,
   * so a changed file or property takes effect at once.
   */
  static Properties get()
  {
    Properties props = readFile();
    if (props == null)
    {
      String host;
      try
      {
        host = InetAddress.getLocalHost().getHostName();
      }
      catch (UnknownHostException e)
      {
        host = "localhost";
      }
      props = new Properties();
      props.setProperty("nodes", host);
      props.setProperty("local.node", host);
      props.setProperty("node." + host + ".host", host);
    }
    return props;
  }

  /**
   * @return the description named by EMCA_CLUSTER_FILE, or null when none is given, it cannot be
   *         read or it names no nodes
   */
  static Properties readFile()
  {
    String file = System.getProperty(FILE_PROPERTY);
    if (file == null || file.length() == 0)
    {
      return null;
    }
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(new File(file)))
    {
      props.load(in);
    }
    catch (IOException e)
    {
      Trace.out("Cannot read the cluster description " + file + ": " + e);
      return null;
    }
    String nodes = props.getProperty("nodes");
    if (nodes == null || nodes.trim().length() == 0)
    {
      Trace.out("The cluster description " + file + " names no nodes");
      return null;
    }
    return props;
  }
}
