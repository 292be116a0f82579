package oracle.sysman.assistants.util;

/**
 * Stand-in for the assistants' operating system utilities: the environment of this machine. On
 * Windows getOsUtils() gives the Windows utilities (OsUtilsWindows).
 */
public class OsUtilsBase
{
  public static OsUtilsBase getOsUtils()
  {
    if (System.getProperty("os.name", "").startsWith("Windows"))
      return new OsUtilsWindows();
    return new OsUtilsBase();
  }

  /**
   * The value of the named environment variable of this process, or null when it is not set.
   */
  public String getEnvironmentValue(String name)
  {
    return System.getenv(name);
  }
}
