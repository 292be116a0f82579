package oracle.sysman.oii.oiii;

/**
 * Stand-in for the installer's component identity: the component's internal name, e.g.
 * "oracle.sysman.agent.core", as the NAME attribute of a COMP element in comps.xml gives it.
 */
public class OiiiCompInstallID
{
  private String m_name;

  OiiiCompInstallID(String name)
  {
    m_name = name;
  }

  /**
   * True when this component has the given internal name.
   */
  public boolean equals(String name)
  {
    return m_name.equals(name);
  }
}
