package oracle.sysman.oii.oiii;

import java.util.Vector;

/**
 * Stand-in for the installer's record of one Oracle home: a HOME element of inventory.xml (format:
 * OiiiInstallInventory) with its location, index, removed flag and node list.
 */
public class OiiiOracleHomeInfo
{
  private String m_location;
  private int m_index;
  private boolean m_removed;
  private Vector m_nodes;

  OiiiOracleHomeInfo(String location, int index, boolean removed, Vector nodes)
  {
    m_location = location;
    m_index = index;
    m_removed = removed;
    m_nodes = nodes;
  }

  public String getLocation()
  {
    return m_location;
  }

  public int getIndex()
  {
    return m_index;
  }

  public boolean isRemoved()
  {
    return m_removed;
  }

  /**
   * The names of the home's nodes (Strings); empty for a home that is not on a cluster.
   */
  public Vector getNodeList()
  {
    return m_nodes;
  }
}
