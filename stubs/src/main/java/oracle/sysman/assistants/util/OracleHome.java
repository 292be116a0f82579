package oracle.sysman.assistants.util;

/**
 * Stand-in for the assistants' Oracle home handle: holds the home's path.
 */
public class OracleHome
{
  private String m_path;

  public OracleHome(String path)
  {
    m_path = path;
  }

  /**
   * The home's path (read by SQLPlusEngine).
   */
  public String getPath()
  {
    return m_path;
  }
}
