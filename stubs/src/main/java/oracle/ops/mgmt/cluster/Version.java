package oracle.ops.mgmt.cluster;

/**
 * Stand-in for the cluster ware's Version: the release whose configuration is asked for.
 */
public class Version
{
  private final String m_release;

  /** The current release */
  public Version()
  {
    this("10.2");
  }

  private Version(String release)
  {
    m_release = release;
  }

  public static Version get101Version()
  {
    return new Version("10.1");
  }

  public static Version get92Version()
  {
    return new Version("9.2");
  }

  public String toString()
  {
    return m_release;
  }
}
