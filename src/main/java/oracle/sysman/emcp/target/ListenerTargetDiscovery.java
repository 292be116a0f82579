package oracle.sysman.emcp.target;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the listener that serves a port by reading listener.ora. Each top-level entry of the file
 * is "NAME = value", the value being a word or a nested parenthesised list, e.g.
 * <pre>
 * LISTENER =
 *   (DESCRIPTION_LIST =
 *     (DESCRIPTION =
 *       (ADDRESS = (PROTOCOL = TCP)(HOST = host1)(PORT = 1521))))
 * </pre>
 * An entry whose list holds (PORT = port) at any depth is the listener of that port; entries such
 * as SID_LIST_LISTENER or TRACE_LEVEL_LISTENER hold no port and never match. '#' starts a comment
 * that runs to the end of the line.
 */
public class ListenerTargetDiscovery extends TargetDiscovery
{
  private static final Pattern PORT_PATTERN =
    Pattern.compile("\\(\\s*PORT\\s*=\\s*([^\\s()]+)\\s*\\)", Pattern.CASE_INSENSITIVE);

  /**
   * Same as the five-argument form with the host as the machine name.
   */
  public static ListenerTarget getListenerTarget(String port, String oraDir, String lsnrHome,
                                                 String host) throws IOException
  {
    return getListenerTarget(port, oraDir, lsnrHome, host, host);
  }

  /**
   * Reads oraDir/listener.ora and returns the first listener, in file order, that serves the
   * port.
   *
   * @param port the port to look for
   * @param oraDir the directory of listener.ora
   * @param lsnrHome the listener's Oracle home, carried into the result
   * @param host the host the listener runs on, part of its target name
   * @param machine the machine name (a cluster passes the node's VIP)
   * @return the listener, or null when no listener in the file serves the port
   * @throws IOException when listener.ora cannot be read
   */
  public static ListenerTarget getListenerTarget(String port, String oraDir, String lsnrHome,
                                                 String host, String machine) throws IOException
  {
    String text = readWithoutComments(new File(oraDir, "listener.ora"));
    String wanted = (port == null) ? null : port.trim();
    int n = text.length();
    int pos = 0;
    while (pos < n)
    {
      int eq = text.indexOf('=', pos);
      if (eq < 0)
        break;
      String name = text.substring(pos, eq).trim();
      int start = eq + 1;
      while (start < n && Character.isWhitespace(text.charAt(start)))
        start++;
      int end = start;
      if (start < n && text.charAt(start) == '(')
      {
        // The value runs to the parenthesis that closes the first one
        int depth = 0;
        do
        {
          char c = text.charAt(end++);
          if (c == '(')
            depth++;
          else if (c == ')')
            depth--;
        }
        while (depth > 0 && end < n);
      }
      else
      {
        while (end < n && !Character.isWhitespace(text.charAt(end)))
          end++;
      }

      Matcher m = PORT_PATTERN.matcher(text.substring(start, end));
      while (m.find())
      {
        if (m.group(1).equals(wanted))
          return new ListenerTarget(name, host, machine, lsnrHome, wanted);
      }
      pos = end;
    }
    return null;
  }

  private static String readWithoutComments(File file) throws IOException
  {
    StringBuffer sb = new StringBuffer();
    BufferedReader in = new BufferedReader(new FileReader(file));
    try
    {
      String line;
      while ((line = in.readLine()) != null)
      {
        int hash = line.indexOf('#');
        sb.append(hash < 0 ? line : line.substring(0, hash)).append('\n');
      }
    }
    finally
    {
      in.close();
    }
    return sb.toString();
  }

  /**
   * A listener as a target: its name, the host and machine it runs on, its Oracle home and port.
   */
  public static class ListenerTarget
  {
    private String m_listenerName;
    private String m_host;
    private String m_machine;
    private String m_oracleHome;
    private String m_port;

    public ListenerTarget(String listenerName, String host, String machine, String oracleHome,
                          String port)
    {
      m_listenerName = listenerName;
      m_host = host;
      m_machine = machine;
      m_oracleHome = oracleHome;
      m_port = port;
    }

    public String getListenerName()
    {
      return m_listenerName;
    }

    /**
     * @return the target name: the listener name, "_", the host (LISTENER on host1 gives
     * "LISTENER_host1")
     */
    public String getTargetName()
    {
      return m_listenerName + "_" + m_host;
    }

    public String getMachineName()
    {
      return m_machine;
    }

    public String getOracleHome()
    {
      return m_oracleHome;
    }

    public String getListenerPort()
    {
      return m_port;
    }
  }
}
