package oracle.sysman.assistants.util;

/**
 * Plain stand-in for the assistants' Windows utilities: services and the registry. Reached on
 * Windows only; it holds no services or registry, so every operation answers that it failed or
 * found nothing.
 */
public class OsUtilsWindows extends OsUtilsBase
{
  public boolean isServiceExists(String service)
  {
    return false;
  }

  public boolean isServiceStarted(String service)
  {
    return false;
  }

  public boolean isServiceStopped(String service)
  {
    return false;
  }

  public boolean startService(String service)
  {
    return false;
  }

  public boolean stopService(String service)
  {
    return false;
  }

  public boolean addRegistryEntry(String key, String name, String value)
  {
    return false;
  }

  public String getRegistryEntry(String key, String name)
  {
    return null;
  }

  public String getOracleHomeKey(String oracleHome)
  {
    return null;
  }
}
