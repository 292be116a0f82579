package oracle.ops.mgmt.nodeapps;

/**
 * Stand-in for the cluster ware's VIP address of a node.
 */
public class VIPAddress
{
  private final String m_name;

  VIPAddress(String name)
  {
    m_name = name;
  }

  public String getVIPName()
  {
    return m_name;
  }
}
