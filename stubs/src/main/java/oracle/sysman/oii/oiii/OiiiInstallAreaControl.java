package oracle.sysman.oii.oiii;

/**
 * Stand-in for the installer's access to the central inventory: holds the inventory a standard
 * session has read.
 */
public class OiiiInstallAreaControl
{
  private OiiiInstallInventory m_inventory;

  public OiiiInstallAreaControl(OiiiInstallInventory inventory)
  {
    m_inventory = inventory;
  }

  public OiiiInstallInventory getInstallInventory()
  {
    return m_inventory;
  }
}
