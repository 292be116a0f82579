package oracle.ops.mgmt.database;

import java.util.Map;

/**
 * Stand-in for the cluster ware's ParallelServerConfig: the instances of a cluster database and
 * the node of each.
 */
public class ParallelServerConfig
{
  private final String m_dbName;
  private final Map<String, String> m_instances;

  ParallelServerConfig(String dbName, Map<String, String> instances)
  {
    m_dbName = dbName;
    m_instances = instances;
  }

  /** @return the instance SIDs in order */
  public String[] enumerateInstances()
  {
    return m_instances.keySet().toArray(new String[0]);
  }

  /**
   * @return the node the instance runs on
   * @throws ConfigurationException when the instance is not one of the database's
   */
  public String getNode(String sid) throws ConfigurationException
  {
    String node = m_instances.get(sid);
    if (node == null)
    {
      throw new ConfigurationException("Instance " + sid + " is not an instance of " + m_dbName);
    }
    return node;
  }
}
