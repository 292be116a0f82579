package oracle.sysman.emSDK.conf;

/**
 * Stand-in for the agent SDK's platform lookup. Only the call the project makes: which platform
 * this machine runs, 912 meaning Windows.
 */
public class Platform
{
  /**
   * @return 912 on Windows, 0 on any other system (callers only compare with 912)
   */
  public static int getCurPlatform()
  {
    return System.getProperty("os.name", "").startsWith("Windows") ? 912 : 0;
  }
}
