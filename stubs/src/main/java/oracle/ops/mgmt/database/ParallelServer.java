package oracle.ops.mgmt.database;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.ops.mgmt.cluster.ClusterDescription;

/**
 * Stand-in for the cluster ware's ParallelServer, a cluster database: its configuration is the
 * db.&lt;DB_UNIQUE_NAME&gt;.instances entry of the cluster description (see ClusterDescription).
 */
public class ParallelServer
{
  private final String m_dbName;

  /**
   * @param dbName the database's DB_UNIQUE_NAME
   */
  public ParallelServer(String dbName)
  {
    m_dbName = dbName;
  }

  /**
   * @return the instances of the database and their nodes, in the description's order
   * @throws ConfigurationException when an entry is not sid:node
   */
  public ParallelServerConfig getConfiguration() throws ConfigurationException
  {
    String key = "db." + m_dbName + ".instances";
    String[] entries = ClusterDescription.getList(key);
    Map<String, String> instances = new LinkedHashMap<String, String>();
    for (int i = 0; i < entries.length; i++)
    {
      int colon = entries[i].indexOf(':');
      if (colon <= 0 || colon == entries[i].length() - 1)
      {
        throw new ConfigurationException("Entry '" + entries[i] + "' of " + key + " is not sid:node");
      }
      instances.put(entries[i].substring(0, colon).trim(), entries[i].substring(colon + 1).trim());
    }
    return new ParallelServerConfig(m_dbName, instances);
  }
}
