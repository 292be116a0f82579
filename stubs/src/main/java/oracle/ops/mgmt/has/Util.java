package oracle.ops.mgmt.has;

import oracle.ops.mgmt.cluster.ClusterDescription;
import oracle.ops.mgmt.cluster.ClusterException;

/**
 * Stand-in for the cluster ware's high-availability Util: the CRS home is crs.home of the
 * cluster description (see ClusterDescription).
 */
public class Util
{
  /**
   * @throws ClusterException when the description gives no CRS home
   */
  public String getCRSHome() throws ClusterException
  {
    String home = ClusterDescription.getValue("crs.home");
    if (home == null)
    {
      throw new ClusterException("The cluster description gives no CRS home");
    }
    return home;
  }
}
