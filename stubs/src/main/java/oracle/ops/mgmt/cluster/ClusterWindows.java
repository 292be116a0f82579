package oracle.ops.mgmt.cluster;

/**
 * Stand-in for the cluster ware's ClusterWindows, the Windows services and registry of cluster
 * nodes. Reached on Windows only; the stand-in holds no services or registry, so each operation
 * fails with a ClusterException, which every caller handles.
 */
public class ClusterWindows
{
  /**
   * @param mode not used by the stand-in
   */
  public ClusterWindows(int mode) throws ClusterException
  {
  }

  public boolean createServiceOnNode(String service, String binaryPath, int numOfParam, String node) throws ClusterException
  {
    throw unsupported("createServiceOnNode");
  }

  public boolean startServiceOnNode(String service, String node) throws ClusterException
  {
    throw unsupported("startServiceOnNode");
  }

  public boolean stopServiceOnNode(String service, String node) throws ClusterException
  {
    throw unsupported("stopServiceOnNode");
  }

  public boolean deleteServiceOnNode(String service, String node) throws ClusterException
  {
    throw unsupported("deleteServiceOnNode");
  }

  public void createServiceDepOnNode(String a, String[] b, String c) throws ClusterException
  {
    throw unsupported("createServiceDepOnNode");
  }

  public void removeServiceDepOnNode(String a, String[] b, String c) throws ClusterException
  {
    throw unsupported("removeServiceDepOnNode");
  }

  public void createRegKeyOnNode(String rootKey, String key, String node) throws ClusterException
  {
    throw unsupported("createRegKeyOnNode");
  }

  public void setRegValueOnNode(String key, String name, String value, String node) throws ClusterException
  {
    throw unsupported("setRegValueOnNode");
  }

  public void setRegValueOnNode(String key, String name, Integer value, String node) throws ClusterException
  {
    throw unsupported("setRegValueOnNode");
  }

  public String getRegStringDataOnNode(String key, String name, String node) throws ClusterException
  {
    throw unsupported("getRegStringDataOnNode");
  }

  public void deleteRegKeyOnNode(String rootKey, String key, String node) throws ClusterException
  {
    throw unsupported("deleteRegKeyOnNode");
  }

  public String[] getRegSubKey(String key, String node) throws ClusterException
  {
    throw unsupported("getRegSubKey");
  }

  private static ClusterException unsupported(String operation)
  {
    return new ClusterException(operation + ": no Windows services or registry on the cluster stand-in");
  }
}
