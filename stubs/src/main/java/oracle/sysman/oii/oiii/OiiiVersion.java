package oracle.sysman.oii.oiii;

/**
 * Stand-in for the installer's component version: a dotted version such as "10.2.0.1.0".
 * Versions compare part by part from the left, numerically where both parts are numbers (else as
 * text); a missing part counts as 0, so "10.2" equals "10.2.0.0.0".
 */
public class OiiiVersion
{
  private String[] m_parts;

  public OiiiVersion(String version)
  {
    m_parts = (version == null ? "" : version.trim()).split("\\.");
  }

  /**
   * True when this version is later than the given one.
   */
  public boolean laterThan(OiiiVersion other)
  {
    return compareTo(other) > 0;
  }

  public boolean equals(Object other)
  {
    return (other instanceof OiiiVersion) && compareTo((OiiiVersion)other) == 0;
  }

  public int hashCode()
  {
    return 0;
  }

  private int compareTo(OiiiVersion other)
  {
    int n = Math.max(m_parts.length, other.m_parts.length);
    for (int i = 0; i < n; i++)
    {
      String a = i < m_parts.length && m_parts[i].length() != 0 ? m_parts[i] : "0";
      String b = i < other.m_parts.length && other.m_parts[i].length() != 0 ? other.m_parts[i] : "0";
      int c;
      try
      {
        c = Long.compare(Long.parseLong(a), Long.parseLong(b));
      }
      catch (NumberFormatException e)
      {
        c = a.compareTo(b);
      }
      if (c != 0)
        return c;
    }
    return 0;
  }
}
