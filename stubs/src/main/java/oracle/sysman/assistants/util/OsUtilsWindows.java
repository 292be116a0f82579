package oracle.sysman.assistants.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the assistants' Windows utilities (reached on Windows only): services through the
 * system's "sc" command and the HKEY_LOCAL_MACHINE registry through its "reg" command.
 */
public class OsUtilsWindows extends OsUtilsBase
{
  private static final String HKLM = "HKEY_LOCAL_MACHINE\\";

  public boolean isServiceExists(String service)
  {
    return run("sc", "query", service) != null;
  }

  public boolean isServiceStarted(String service)
  {
    return hasState(service, "RUNNING");
  }

  public boolean isServiceStopped(String service)
  {
    return hasState(service, "STOPPED");
  }

  public boolean startService(String service)
  {
    return run("sc", "start", service) != null;
  }

  public boolean stopService(String service)
  {
    return run("sc", "stop", service) != null;
  }

  /**
   * Sets a string value under HKEY_LOCAL_MACHINE\key.
   */
  public boolean addRegistryEntry(String key, String name, String value)
  {
    return run("reg", "add", HKLM + key, "/v", name, "/t", "REG_SZ", "/d", value, "/f") != null;
  }

  /**
   * The string value under HKEY_LOCAL_MACHINE\key, or null.
   */
  public String getRegistryEntry(String key, String name)
  {
    List<String> out = run("reg", "query", HKLM + key, "/v", name);
    if (out == null)
      return null;
    for (String line : out)
    {
      String[] f = line.trim().split("\\s{2,}|\\t", 3);
      if (f.length == 3 && f[0].equalsIgnoreCase(name))
        return f[2];
    }
    return null;
  }

  /**
   * The key under HKEY_LOCAL_MACHINE\SOFTWARE\ORACLE whose ORACLE_HOME value is the given home
   * (e.g. "SOFTWARE\ORACLE\KEY_OraDb10g_home1"), or null.
   */
  public String getOracleHomeKey(String oracleHome)
  {
    List<String> out = run("reg", "query", HKLM + "SOFTWARE\\ORACLE", "/s", "/v", "ORACLE_HOME");
    if (out == null)
      return null;
    String key = null;
    for (String line : out)
    {
      if (line.startsWith(HKLM))
        key = line.substring(HKLM.length()).trim();
      String[] f = line.trim().split("\\s{2,}|\\t", 3);
      if (key != null && f.length == 3 && f[0].equalsIgnoreCase("ORACLE_HOME")
          && f[2].equalsIgnoreCase(oracleHome))
        return key;
    }
    return null;
  }

  private boolean hasState(String service, String state)
  {
    List<String> out = run("sc", "query", service);
    if (out == null)
      return false;
    for (String line : out)
      if (line.trim().startsWith("STATE") && line.indexOf(state) != -1)
        return true;
    return false;
  }

  /**
   * Runs a command and gives its output lines, or null when it fails.
   */
  private static List<String> run(String... command)
  {
    try
    {
      Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
      List<String> lines = new ArrayList<String>();
      try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream())))
      {
        String line;
        while ((line = r.readLine()) != null)
          lines.add(line);
      }
      return p.waitFor() == 0 ? lines : null;
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
