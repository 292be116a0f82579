package oracle.sysman.oii.oiic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import oracle.sysman.oii.oiii.OiiiInstallAreaControl;
import oracle.sysman.oii.oiii.OiiiInstallInventory;
import oracle.sysman.oii.oiii.OiiiInstallXMLStreamReader;
import oracle.sysman.oii.oiii.OiiiInventoryDoesNotExistException;
import oracle.sysman.oii.oiip.oiipg.OiipgPropertyLoader;
import oracle.sysman.oii.oiit.OiitTargetLockNotAvailableException;

/**
 * Stand-in for the installer's session on the central inventory of this machine. initSession reads
 * the pointer file named by the system property oracle.installer.invPtrLoc when it is set (as
 * OUIInventoryUtil sets it for a home's own oraInst.loc), else the one of
 * OiipgPropertyLoader.getUnixPtrFileLoc(); its inventory_loc names the inventory directory, whose
 * ContentsXML/inventory.xml is read (format: OiiiInstallInventory).
 */
public class OiicStandardInventorySession
{
  private OiiiInstallAreaControl m_iac = null;

  public OiicStandardInventorySession(String productId, String version)
  {
  }

  /**
   * Reads the inventory; the mode argument is not used.
   */
  public void initSession(int mode)
    throws OiiiInventoryDoesNotExistException, OiitTargetLockNotAvailableException, IOException
  {
    String ptrFile = System.getProperty("oracle.installer.invPtrLoc");
    if (ptrFile == null || ptrFile.length() == 0)
      ptrFile = OiipgPropertyLoader.getUnixPtrFileLoc();
    Properties ptr = new Properties();
    try (InputStream in = new FileInputStream(ptrFile))
    {
      ptr.load(in);
    }
    catch (IOException e)
    {
      throw new OiiiInventoryDoesNotExistException("No inventory pointer file " + ptrFile);
    }
    String invLoc = ptr.getProperty("inventory_loc");
    if (invLoc == null || invLoc.trim().length() == 0)
      throw new OiiiInventoryDoesNotExistException("No inventory_loc in " + ptrFile);
    File invXml = new File(invLoc.trim(), "ContentsXML" + File.separator + "inventory.xml");
    if (!invXml.isFile())
      throw new OiiiInventoryDoesNotExistException("No inventory " + invXml);
    OiiiInstallInventory ii = new OiiiInstallInventory(new Vector());
    try (InputStream in = new FileInputStream(invXml))
    {
      ii.getHomes().addAll(ii.loadHomesFromStream(in, OiiiInstallXMLStreamReader.getReader()));
    }
    m_iac = new OiiiInstallAreaControl(ii);
  }

  /**
   * The inventory read by initSession, or null when it could not be read.
   */
  public OiiiInstallAreaControl getInstallAreaControl()
  {
    return m_iac;
  }

  public void endSession()
  {
    m_iac = null;
  }
}
