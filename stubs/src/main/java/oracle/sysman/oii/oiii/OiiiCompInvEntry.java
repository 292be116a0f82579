package oracle.sysman.oii.oiii;

/**
 * Stand-in for the installer's entry of one component installed in a home: its identity and
 * version, read from a COMP element of the home's comps.xml (format: OiiiInstallInventory).
 */
public class OiiiCompInvEntry
{
  private OiiiCompInstallID m_id;
  private OiiiVersion m_version;

  OiiiCompInvEntry(String name, String version)
  {
    m_id = new OiiiCompInstallID(name);
    m_version = new OiiiVersion(version);
  }

  public OiiiCompInstallID getCompInstallID()
  {
    return m_id;
  }

  public OiiiVersion getVersion()
  {
    return m_version;
  }
}
