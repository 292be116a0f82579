package oracle.sysman.oii.oiic;

import java.util.Vector;

import oracle.sysman.oii.oiii.OiiiInstallInventory;

/**
 * Stand-in for the installer's detached session: it reads no central inventory, and gives an empty
 * inventory whose stream loaders read inventory files copied from cluster nodes.
 */
public class OiicDetachedInventorySession
{
  public OiicDetachedInventorySession(String productId, String version)
  {
  }

  public void initSession()
  {
  }

  public OiiiInstallInventory createInstallInventory()
  {
    return new OiiiInstallInventory(new Vector());
  }

  public void endSession()
  {
  }
}
