package oracle.sysman.emcp.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.emcp.IEMCAConstants;
import oracle.sysman.emcp.exception.PortManagerException;
import oracle.sysman.emcp.resource.ResourceBundleManager;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Picks and records ports for the console's JMS, RMI, HTTP and agent services, and edits port list
 * files. All bookkeeping is static, so instances share it.
 */
public class PortManager
{

  private static Logger m_logger = EMCALogManager.getLogger();

  /**
   * Shared by every PortManager instance for the life of the JVM, so a port marked by one caller
   * is skipped by all later searches. It holds each marked port once, as a decimal string,
   * whatever its source.
   */
  private static Vector usedPorts = new Vector();

  /**
   * Ports of other consoles and ports already handed out. isPortInUse treats any entry here as
   * taken, even when nothing is bound to it.
   */
  private static Vector configuredPorts = new Vector();

  /**
   * Ports read from the console being configured. isPortInUse accepts them while they are bound,
   * since that console may be holding them itself.
   */
  private static Vector currentdbcPorts = new Vector();

  private static Properties m_emcaProps;

  /**
   * Read once, when the class loads, from the ORACLE_HOME system property. Later changes to the
   * file or property have no effect.
   */
  static
  {
    String oracleHome = System.getProperty("ORACLE_HOME");
    String configfile = oracleHome + File.separator + IEMCAConstants.EMCA_PROPS;
    m_emcaProps = FileUtil.getProperties(configfile);

    if (m_emcaProps == null)
    {
      m_logger.log(Level.WARNING, ResourceBundleManager.getString("EMCA_PROP_FILE_NOT_FOUND"), new String[] { configfile });

      // Use defaults instead
      m_emcaProps = new Properties();

      // EMD RMI port
      m_emcaProps.setProperty("RMI_PORT_MAX", Integer.toString(5539));
      m_emcaProps.setProperty("RMI_PORT_MIN", Integer.toString(5520));
      m_emcaProps.setProperty("RMI_PORT_DEFAULT", Integer.toString(-1));

      // EMD JMS port
      m_emcaProps.setProperty("JMS_PORT_MAX", Integer.toString(5559));
      m_emcaProps.setProperty("JMS_PORT_MIN", Integer.toString(5540));
      m_emcaProps.setProperty("JMS_PORT_DEFAULT", Integer.toString(-1));

      // Agent port
      m_emcaProps.setProperty("AGENT_PORT_MAX", Integer.toString(1849));
      m_emcaProps.setProperty("AGENT_PORT_MIN", Integer.toString(1830));
      m_emcaProps.setProperty("AGENT_PORT_DEFAULT", Integer.toString(3938));

      // DBCONSOLE HTTP port range
      m_emcaProps.setProperty("DBCONTROL_HTTP_PORT_MAX", Integer.toString(5519));
      m_emcaProps.setProperty("DBCONTROL_HTTP_PORT_MIN", Integer.toString(5500));
      m_emcaProps.setProperty("DBCONTROL_HTTP_PORT_DEFAULT", Integer.toString(1158));
    }

  }

  /**
   * Find a free port from a given range.  PortManager has the 'pure' function of helping to identify a port from a range.
   * PortManager is not capable of performing logic to work out which range to identify a port from based on an ORACLE_HOME.
   * That should be encapsulated into separate functions/classes.
   *
   * @param startport
   * @param endport
   * @return String
   */
  public String getFreePortInRange(int startport, int endport)
  {
    // Returns "" when the range is reversed, starts below 0 or ends above 65536, or when every
    // port in it is marked or busy.
    if (startport >= 0 && endport <= 65536 && (startport <= endport))
    {
      // Get all the ports fromrange
      for (int port = startport; port <= endport; ++port)
      {
        // Check for all ports from range -- in case running instance has different preference
        if (!usedPorts.contains(Integer.toString(port)))
        {
          // A busy port is marked too, so later calls skip it without binding again. A returned
          // port is marked so the next call gets a different one. Example: for 5540-5559 with 5540
          // bound elsewhere, 5540 is marked and 5541 is returned and marked.
          if (isPortFree(port))
          {
            markPortUsed(Integer.toString(port));
            return (Integer.toString(port));
          }
          else
          {
            // Port in use, reserve it        
            markPortUsed(Integer.toString(port));
          }

        }
      }
    }

    // return empty string signalling no avail ranges
    return "";
  }

  public boolean findUsedPortsFromFile(String file, String separator)
  {
    String portS = null;
    BufferedReader in = null;
    FileReader fr = null;
    try
    {
      fr = new FileReader(file);
      in = new BufferedReader(fr);
      String line = null;
      while ((line = in.readLine()) != null)
      {
        int index = line.lastIndexOf(separator);
        if (index != -1)
        {
          // Takes the text after the first character of the last match, so the separator is
          // expected to be one character. Example: "x = 5500" with "=" gives "5500" after
          // trimming.
          portS = line.substring(index + 1);
          // Stops at the first value that is not a number and returns false. Ports marked before
          // it stay marked.
          if (!markPortUsed(portS.trim()))
          {
            return false;
          }
        }
      }
      return true;
    }
    catch (Exception ex)
    {
      // A file that cannot be opened or read also returns false.
      m_logger.log(Level.CONFIG, "Could not find or correctly parse file " + file + " with separator " + separator);
      return false;
    }
    finally
    {
      try
      {
        if (in != null)
        {
          in.close();
        }
      }
      catch (Exception ex)
      {
      }
      try
      {
        if (fr != null)
        {
          fr.close();
        }
      }
      catch (Exception ex)
      {
      }
    }
  }

  /**
   * Marks the port as configured elsewhere, so isPortInUse reports it taken from then on.
   */
  public boolean markPortUsed(String port)
  {
    return (markPortUsed(port, false));
  }

  public boolean markPortUsed(String port, boolean currentdbc)
  {
    // Null, empty and non-numeric values return false and mark nothing. An accepted port goes into
    // usedPorts, and into currentdbcPorts when currentdbc is set, otherwise into configuredPorts.
    // Repeats are not added twice.
    if (port != null && port.length() != 0)
    {
      if (!GeneralUtil.isANumber(port))
      {
        return false;
      }
      if (!usedPorts.contains(port))
      {
        usedPorts.addElement(port);
      }
      if (currentdbc)
      {
        if (!currentdbcPorts.contains(port))
        {
          currentdbcPorts.addElement(port);
        }
      }
      else
      {
        if (!configuredPorts.contains(port))
        {
          configuredPorts.addElement(port);
        }
      }

      return true;
    }

    return false;
  }

  /**
   * Returns the first numeric value of attrib on any element named tag. Returns null when none
   * matches or the file cannot be read or parsed.
   */
  public String findUsedPortsFromXML(String file, String tag, String attrib)
  {
    FileReader fr = null;
    try
    {
      // Instantiate a DOM parser for parsing the oc4j.xml
      DOMParser parser = new DOMParser();
      parser.setValidationMode(0);
      // Ignore the DTD reference that may be present in the XML
      parser.setAttribute("oracle.xml.parser.XMLParser.Standalone", Boolean.TRUE);
      fr = new FileReader(file);

      parser.parse(fr);
      // "//" matches the tag at any depth, in document order.
      NodeList list = parser.getDocument().selectNodes("//" + tag);
      Node node = null;
      NamedNodeMap attrs = null;
      String portS = null;
      for (int i = 0; i < list.getLength(); ++i)
      {
        node = list.item(i);

        attrs = node.getAttributes();
        if (attrs != null)
        {
          if (attrs.getNamedItem(attrib) != null)
          {
            portS = attrs.getNamedItem(attrib).getNodeValue();

            portS = portS.trim();
            // Non-numeric values are skipped so a later element can still supply the port.
            if (!GeneralUtil.isANumber(portS))
            {
              continue;
            }
            return portS;
          }
        }
      }
    }
    catch (Exception e)
    {
      m_logger.log(Level.CONFIG, "Could not find or correctly parse file " + file + " in searching for tag " + tag
          + " with attribute " + attrib, e);
      return null;
    }
    finally
    {
      try
      {
        if (fr != null)
        {
          fr.close();
        }
      }
      catch (Exception ex)
      {
      }
    }

    return null;
  }

  public void printUsedPorts()
  {
    for (int i = 0; i < PortManager.usedPorts.size(); ++i)
    {
      System.out.println((String) (PortManager.usedPorts.elementAt(i)));
    }
  }

  /**
   * A string that is not a valid port is reported not free without any bind attempt.
   */
  public boolean isPortFree(String port)
  {
    if (!isPortValid(port))
    {
      return false;
    }
    return isPortFree(Integer.parseInt(port));
  }

  protected boolean isPortFree(int portNumber)
  {
    InetAddress[] ipAddrs = null;
    InetAddress ipAddr = null;
    try
    {
      // If a lookup throws, the lookups after it are skipped. ipAddr may then still hold the local
      // host address instead of loopback.
      ipAddr = InetAddress.getLocalHost();
      ipAddrs = InetAddress.getAllByName(ipAddr.getHostName());
      ipAddr = InetAddress.getByName("127.0.0.1");
    }
    catch (UnknownHostException ex)
    {
      m_logger.log(Level.CONFIG, "Cannot determine IP address");
    }

    // the port must be bindable on every local address, on loopback and on the wildcard address
    try
    {
      if (ipAddrs != null)
      {
        for (int i = 0; i < ipAddrs.length; ++i)
        {
          // Each socket is closed at once, so a true result only holds at the moment of the check.
          // Another process can bind the port afterwards.
          new ServerSocket(portNumber, 0, ipAddrs[i]).close();
        }
      }
      if (ipAddr != null)
      {
        new ServerSocket(portNumber, 0, ipAddr).close();
      }
      new ServerSocket(portNumber).close();
      return true;
    }
    catch (IOException ex)
    {
      return false;
    }
  }

  public boolean isPortValid(String port)
  {
    if (port == null || port.length() == 0)
    {
      return false;
    }

    // Accepts 1 to 65535 only.
    if (!GeneralUtil.isANumber(port) || ((Integer.parseInt(port) <= 0) || (Integer.parseInt(port) >= 65536)))
    {
      return false;
    }

    return true;
  }

  /**
   * Gets the Ports (using the 'old' port selection algorithm) from an existing configuration.
   *
   * @param oracleHome
   * @param host
   * @param node
   * @param sid
   * @param webProps can pass in null
   * @param webPortsFile can pass in null
   * @return Map
   * @throws PortManagerException if it can't read existing ports from configuration
   */
  public Map getConfiguredPorts(String oracleHome, String host, String node, String sid,
      Map webProps, String webPortsFile) throws PortManagerException
  {
    File stateDirNF = new File(FileUtil.getStateDir(oracleHome, host, node, sid));
    File oc4jdirNF = new File(FileUtil.getOC4JDir(oracleHome, host, node, sid));
    // Both the state directory and the OC4J directory must exist, otherwise the configuration
    // counts as absent.
    if (!stateDirNF.isDirectory() || !oc4jdirNF.isDirectory())
    {
      throw new PortManagerException("EM not Configured");
    }

    Map webPorts = null;
    if (webProps == null)
    {
      webPorts = new HashMap();
    }
    else
    {
      webPorts = webProps;
    }

    // Values already in the map win. The ports file is read only when all four are empty, and the
    // XML files and emd.properties fill whatever is still missing.
    webPorts = loadPortsFileInMapIfReqd(webPortsFile, webPorts);

    String JMS_PORT = (String) webPorts.get("JMS_PORT");
    String RMI_PORT = (String) webPorts.get("RMI_PORT");
    String DBCONTROL_HTTP_PORT = (String) webPorts.get("DBCONTROL_HTTP_PORT");
    String AGENT_PORT = (String) webPorts.get("AGENT_PORT");

    if ((JMS_PORT == null) || (JMS_PORT.length() == 0))
    {
      // load from JMSServerPort from OC4J/config/jms.xml
      JMS_PORT = findUsedPortsFromXML(oc4jdirNF + File.separator + IEMCAConstants.JMS_XML_RELATIVE_PATH, "jms-server",
          "port");
    }

    if ((RMI_PORT == null) || (RMI_PORT.length() == 0))
    {
      // load from RMIServerPort from OC4J/config/rmi.xml
      RMI_PORT = findUsedPortsFromXML(oc4jdirNF + File.separator + IEMCAConstants.RMI_XML_RELATIVE_PATH, "rmi-server",
          "port");
    }

    if ((DBCONTROL_HTTP_PORT == null) || (DBCONTROL_HTTP_PORT.length() == 0))
    {
      // load from HTTPWebSitePort from OC4J/config/http-web-site.xml
      DBCONTROL_HTTP_PORT = findUsedPortsFromXML(oc4jdirNF + File.separator
          + IEMCAConstants.HTTP_WEB_SITE_XML_RELATIVE_PATH, "web-site", "port");
    }

    if ((AGENT_PORT == null) || (AGENT_PORT.length() == 0))
    {
      // load from AgentPort
      AGENT_PORT = getAgentPort(stateDirNF + File.separator + IEMCAConstants.EMD_PROPS);
    }

    // Fail if a port cannot be retrieved from the existing configuration
    HashMap exPorts = new HashMap();

    // Checked in the order JMS, RMI, HTTP, agent. The first missing port throws, naming the file
    // it should have come from.
    if ((JMS_PORT == null) || (JMS_PORT.length() == 0))
    {
      String jmsPortfile = oc4jdirNF + File.separator + IEMCAConstants.JMS_XML_RELATIVE_PATH;
      String msg = ResourceBundleManager.getString("ERROR_INCOMPLETE_EM_CONFIG", new String[] { jmsPortfile });
      m_logger.log(Level.CONFIG, msg);
      throw new PortManagerException(msg);
    }
    else
    {
      exPorts.put("JMS_PORT", JMS_PORT);
    }

    if (!((RMI_PORT == null) || (RMI_PORT.length() == 0)))
    {
      exPorts.put("RMI_PORT", RMI_PORT);
    }
    else
    {
      String rmiPortfile = oc4jdirNF + File.separator + IEMCAConstants.RMI_XML_RELATIVE_PATH;
      String msg = ResourceBundleManager.getString("ERROR_INCOMPLETE_EM_CONFIG", new String[] { rmiPortfile });
      m_logger.log(Level.CONFIG, msg);
      throw new PortManagerException(msg);
    }

    if ((DBCONTROL_HTTP_PORT == null) || (DBCONTROL_HTTP_PORT.length() == 0))
    {
      String dbControlhttpfile = oc4jdirNF + File.separator + IEMCAConstants.HTTP_WEB_SITE_XML_RELATIVE_PATH;
      String msg = ResourceBundleManager.getString("ERROR_INCOMPLETE_EM_CONFIG", new String[] { dbControlhttpfile });
      m_logger.log(Level.CONFIG, msg);
      throw new PortManagerException(msg);
    }
    else
    {
      exPorts.put("DBCONTROL_HTTP_PORT", DBCONTROL_HTTP_PORT);
    }

    if ((AGENT_PORT == null) || (AGENT_PORT.length() == 0))
    {
      String emdPropsFile = stateDirNF + File.separator + IEMCAConstants.EMD_PROPS;
      String msg = ResourceBundleManager.getString("ERROR_INCOMPLETE_EM_CONFIG", new String[] { emdPropsFile });
      m_logger.log(Level.CONFIG, msg);
      throw new PortManagerException(msg);
    }
    else
    {
      exPorts.put("AGENT_PORT", AGENT_PORT);
    }

    m_logger.log(Level.CONFIG, "" + oracleHome + ":" + host + ":" + node + ":" + sid + ":"
        + webPorts.toString() + ":" + webPortsFile + ":" + exPorts);

    return exPorts;
  }

  // Extract only the agent port from the properties in the emd.properties file
  public String getAgentPort(String EMD_PROPS_FILE)
  {
    // Returns null, after logging, when the file, EMD_URL or a numeric port cannot be found.
    String agentPort = null;
    Properties emdProps = FileUtil.getProperties(EMD_PROPS_FILE, false);
    if (emdProps != null)
    {
      String value = emdProps.getProperty("EMD_URL");
      String[] tokens;
      if ((value != null) && (value.length() != 0))
      {
        tokens = value.split(":");
        if (tokens.length >= 3)
        {
          int slash = tokens[2].indexOf('/');
          if (slash != -1)
          {
            agentPort = tokens[2].substring(0, slash);
          }
        }
      }
    }

    if ((agentPort != null) && (GeneralUtil.isANumber(agentPort)))
    {
      return agentPort;
    }

    m_logger.log(Level.CONFIG, "Cannot parse EMD_URL correctly. No port identified");

    return null;
  }

  public Map getFreePorts(String oracleHome, String host, String node, String sid,
      Map webProps, String webPortsFile) throws PortManagerException
  {
    // Must run first. It fills the shared sets with every console's ports so the searches below
    // avoid them.
    markAllUsedPorts(oracleHome, host, node, sid);

    Map webPorts = null;

    if (webProps == null)
    {
      webPorts = new HashMap();
    }
    else
    {
      webPorts = webProps;
    }

    webPorts = loadPortsFileInMapIfReqd(webPortsFile, webPorts);

    Map retMap = new HashMap();

    ArrayList aErrMsgList = new ArrayList();

    // Ports are picked in the order JMS, RMI, HTTP, agent, and each pick is marked, so later range
    // searches skip it. A failure is collected rather than thrown, so the final message lists
    // every range that ran out.
    try
    {
      String jmsport = getFreeJMSPort(webPorts);
      retMap.put("JMS_PORT", jmsport);
    }
    catch (PortManagerException portMgrEx)
    {
      aErrMsgList.add(portMgrEx.getLocalizedMessage());
    }

    try
    {
      String rmiport = getFreeRMIPort(webPorts);
      retMap.put("RMI_PORT", rmiport);
    }
    catch (PortManagerException portMgrEx)
    {
      aErrMsgList.add(portMgrEx.getLocalizedMessage());
    }

    try
    {
      String httpport = getFreeDBControlPort(webPorts);
      retMap.put("DBCONTROL_HTTP_PORT", httpport);
    }
    catch (PortManagerException portMgrEx)
    {
      aErrMsgList.add(portMgrEx.getLocalizedMessage());
    }

    try
    {
      String agentPort = getFreeAgentPort(webPorts);
      retMap.put("AGENT_PORT", agentPort);
    }
    catch (PortManagerException portMgrEx)
    {
      aErrMsgList.add(portMgrEx.getLocalizedMessage());
    }

    if (aErrMsgList.size() > 0)
    {
      // Construct  a nice error message out of every port that couldn't be found
      String[] depPortRanges = new String[aErrMsgList.size()];
      aErrMsgList.toArray(depPortRanges);
      String pExt = GeneralUtil.convertArrayToString(depPortRanges);
      String pExtmsg = ResourceBundleManager.getString("ERROR_GETTING_FREE_PORTS", new String[] { pExt });
      throw (new PortManagerException(pExtmsg));
    }

    m_logger.log(Level.CONFIG, "" + oracleHome + ":" + host + ":" + node + ":"
        + sid + ":" + webPorts.toString() + ":" + webPortsFile + ":" + retMap);

    return retMap;
  }

  /**
   * Ensures both consistent and form/GUI use of port identification logic.  This method has the logic determine which range to use for
   * identifying a free port based on server type/oracle home.  If there are no
   * free ports available a PortManagerException is thrown.
   *
   * @param portsMap
   * @return String
   */

  public String getFreeJMSPort(Map portsMap) throws PortManagerException
  {
    if (portsMap != null)
    {
      String JMS_PORT = (String) portsMap.get("JMS_PORT");

      if ((JMS_PORT != null) && (JMS_PORT.length() != 0))
      {
        // The result is ignored. A requested port is returned even when it is taken, and only a
        // warning is logged. A value that is not a number is returned without being marked.
        isPortInUse(JMS_PORT);
        markPortUsed(JMS_PORT);

        return JMS_PORT;
      }
    }

    // If we didn't find a default in defs file, use -1 as default, which is never a valid port
    int defaultPort = -1;

    if (m_emcaProps != null)
    {
      String defaultPortString = (String) m_emcaProps.get("JMS_PORT_DEFAULT");

      if (GeneralUtil.isANumber(defaultPortString))
      {
        defaultPort = Integer.parseInt(defaultPortString);
      }
    }

    String defPort = Integer.toString(defaultPort);

    // A default that is not a port from 1 to 65535 is skipped and the search goes to the range.
    if (isPortValid(defPort))
    {
      // warn is false, so a busy default moves on to the range without logging a warning.
      if (!PortManager.this.isPortInUse(defPort, false))
      {
        markPortUsed(defPort);
        return defPort;
      }
    }

    // These match the built-in values in the static block. A property that is not a number keeps
    // them.
    int startRange = 5540;
    int endRange = 5559;

    if (m_emcaProps != null)
    {
      String minPortString = (String) m_emcaProps.get("JMS_PORT_MIN");

      if (GeneralUtil.isANumber(minPortString))
      {
        startRange = Integer.parseInt(minPortString);
      }

      String maxPortString = (String) m_emcaProps.get("JMS_PORT_MAX");

      if (GeneralUtil.isANumber(maxPortString))
      {
        endRange = Integer.parseInt(maxPortString);
      }
    }

    // fallback value
    String freePort = getFreePortInRange(startRange, endRange);

    if (freePort != null && freePort.length() != 0)
    {
      return freePort;
    }

    String rangeMessage = "JMS [" + startRange + "-" + endRange + "]";

    //If we've reached here we've been unable to obtain a port from here either.  Let's throw another exception.
    throw new PortManagerException(rangeMessage);
  }

  /**
   * Ensures both consistent and form/GUI use of port identification logic.  This method has the logic determine which range to use for
   * identifying a free port based on server type/oracle home.  If there are no
   * free ports available a PortManagerException is thrown.
   *
   * @param portsMap
   * @return String
   */

  public String getFreeRMIPort(Map portsMap) throws PortManagerException
  {
    if (portsMap != null)
    {
      String RMI_PORT = (String) portsMap.get("RMI_PORT");

      if ((RMI_PORT != null) && (RMI_PORT.length() != 0))
      {
        isPortInUse(RMI_PORT);
        markPortUsed(RMI_PORT);

        return RMI_PORT;
      }
    }

    // If we didn't find a default in defs file, use -1 as default, which is never a valid port
    int defaultPort = -1;

    if (m_emcaProps != null)
    {
      String defaultPortString = (String) m_emcaProps.get("RMI_PORT_DEFAULT");

      if (GeneralUtil.isANumber(defaultPortString))
      {
        defaultPort = Integer.parseInt(defaultPortString);
      }
    }

    String defPort = Integer.toString(defaultPort);

    if (isPortValid(defPort))
    {
      if (!PortManager.this.isPortInUse(defPort, false))
      {
        markPortUsed(defPort);
        return defPort;
      }
    }

    int startRange = 5520;
    int endRange = 5539;

    if (m_emcaProps != null)
    {
      String minPortString = (String) m_emcaProps.get("RMI_PORT_MIN");

      if (GeneralUtil.isANumber(minPortString))
      {
        startRange = Integer.parseInt(minPortString);
      }

      String maxPortString = (String) m_emcaProps.get("RMI_PORT_MAX");

      if (GeneralUtil.isANumber(maxPortString))
      {
        endRange = Integer.parseInt(maxPortString);
      }
    }

    // fallback value
    String freePort = getFreePortInRange(startRange, endRange);

    if (freePort != null && freePort.length() != 0)
    {
      return freePort;
    }

    String rangeMessage = "RMI [" + startRange + "-" + endRange + "]";

    //If we've reached here we've been unable to obtain a port from here either.  Let's throw another exception.
    throw new PortManagerException(rangeMessage);
  }

  /**
   * Ensures both consistent and form/GUI use of port identification logic.  This method has the logic determine which range to use for
   * identifying a free port based on server type/oracle home.  If there are no
   * free ports available a PortManagerException is thrown.
   *
   * @param portsMap
   * @return String
   */

  public String getFreeAgentPort(Map portsMap) throws PortManagerException
  {
    if (portsMap != null)
    {
      String AGENT_PORT = (String) portsMap.get("AGENT_PORT");

      if ((AGENT_PORT != null) && (AGENT_PORT.length() != 0))
      {
        isPortInUse(AGENT_PORT);
        markPortUsed(AGENT_PORT);

        return AGENT_PORT;

      }
    }

    // If we didn't find a default in defs file, use 3938 as default
    int defaultPort = 3938;

    if (m_emcaProps != null)
    {
      String defaultPortString = (String) m_emcaProps.get("AGENT_PORT_DEFAULT");

      if (GeneralUtil.isANumber(defaultPortString))
      {
        defaultPort = Integer.parseInt(defaultPortString);
      }
    }

    String defPort = Integer.toString(defaultPort);

    if (isPortValid(defPort))
    {
      if (!PortManager.this.isPortInUse(defPort, false))
      {
        markPortUsed(defPort);
        return defPort;
      }
    }

    // Default range of min=1830 and max=1849
    int startRange = 1830;
    int endRange = 1849;

    if (m_emcaProps != null)
    {
      String minPortString = (String) m_emcaProps.get("AGENT_PORT_MIN");

      if (GeneralUtil.isANumber(minPortString))
      {
        startRange = Integer.parseInt(minPortString);
      }

      String maxPortString = (String) m_emcaProps.get("AGENT_PORT_MAX");

      if (GeneralUtil.isANumber(maxPortString))
      {
        endRange = Integer.parseInt(maxPortString);
      }
    }

    // fallback value
    String freePort = getFreePortInRange(startRange, endRange);

    if (freePort != null && freePort.length() != 0)
    {
      return freePort;
    }

    // Unlike the other ranges, this message names the default port as well as the range.
    String rangeMessage = "EM Agent [" + defaultPort + "] | [" + startRange + "-" + endRange + "]";
    //If we've reached here we've been unable to obtain a port from here either.  Let's throw another exception.
    throw new PortManagerException(rangeMessage);
  }

  /**
   * Ensures both consistent and form/GUI use of port identification logic.
   * Logic to identify a port for EM / DBControl.
   *
   * @param portsMap
   * @return String String containing a 'free' port for EM DBControl_HTTP_PORT
   * @throws PortManagerException
   */

  public String getFreeDBControlPort(Map portsMap) throws PortManagerException
  {
    if (portsMap != null)
    {
      String HTTP_PORT = (String) portsMap.get("DBCONTROL_HTTP_PORT");

      if ((HTTP_PORT != null) && (HTTP_PORT.length() != 0))
      {
        isPortInUse(HTTP_PORT);
        markPortUsed(HTTP_PORT);

        return HTTP_PORT;
      }
    }

    // If we didn't find a default in defs file, use 1158 as default
    int defaultPort = 1158;

    if (m_emcaProps != null)
    {
      String defaultPortString = (String) m_emcaProps.get("DBCONTROL_HTTP_PORT_DEFAULT");

      if (GeneralUtil.isANumber(defaultPortString))
      {
        defaultPort = Integer.parseInt(defaultPortString);
      }
    }

    String defPort = Integer.toString(defaultPort);

    if (isPortValid(defPort))
    {
      if (!PortManager.this.isPortInUse(defPort, false))
      {
        markPortUsed(defPort);
        return defPort;
      }
    }

    int startRange = 5500;
    int endRange = 5519;

    if (m_emcaProps != null)
    {
      String minPortString = (String) m_emcaProps.get("DBCONTROL_HTTP_PORT_MIN");

      if (GeneralUtil.isANumber(minPortString))
      {
        startRange = Integer.parseInt(minPortString);
      }

      String maxPortString = (String) m_emcaProps.get("DBCONTROL_HTTP_PORT_MAX");

      if (GeneralUtil.isANumber(maxPortString))
      {
        endRange = Integer.parseInt(maxPortString);
      }
    }

    // fallback value
    String freePort = getFreePortInRange(startRange, endRange);

    if (freePort != null && freePort.length() != 0)
    {
      return freePort;
    }

    String rangeMessage = "Database Control [" + startRange + "-" + endRange + "]";

    //If we've reached here we've been unable to obtain a port from here either.  Let's throw another exception.
    throw new PortManagerException(rangeMessage);
  }

  /**
   * Returns false on any failure. The backup step makes the call fail early. Its copy in the temp
   * file is overwritten below by the filtered lines.
   */
  public boolean addPortEntries(String inputFile, String serviceName, String portNumber)
  {

    String originalFileName = inputFile;
    String tmpFileName = originalFileName + ".emca.util.tmp";

    // Log message stating update of the file
    String[] arg = { originalFileName };
    m_logger.log(Level.CONFIG, ResourceBundleManager.getString("UPDATE_FILE", arg));

    // Backup file - make temp file
    if (!FileUtil.backupFile(originalFileName, tmpFileName))
    {
      return false;
    }

    FileReader fileReader = null;
    FileWriter fileWriter = null;
    BufferedReader buffReader = null;
    BufferedWriter buffWriter = null;

    try
    {
      // Instantiate objects required
      fileReader = new FileReader(originalFileName);
      fileWriter = new FileWriter(tmpFileName);
      buffReader = new BufferedReader(fileReader);
      buffWriter = new BufferedWriter(fileWriter);

      String nextLine = null;

      // Copy every line except existing entries for the service
      while ((nextLine = buffReader.readLine()) != null)
      {
        // Prefix match on the bare name, so "X" also drops "XY = ..." lines. removePortEntries
        // only drops lines starting with "X = ".
        if (nextLine.startsWith(serviceName))
        {
          m_logger.log(Level.CONFIG, "Removing existing entries from portlist.ini " + nextLine);
          continue;
        }
        buffWriter.write(nextLine, 0, nextLine.length());
        buffWriter.newLine();

      }
      m_logger.log(Level.CONFIG, "Writing the selected ports to portlist.ini");
      // The new entry is always appended last, in the "name = port" form that removePortEntries
      // matches.
      String newLine = serviceName + " = " + portNumber;
      buffWriter.write(newLine, 0, newLine.length());
      buffWriter.newLine();
    }
    catch (Exception e)
    {
      m_logger.log(Level.CONFIG, ResourceBundleManager.getString("ERROR_UPDATE", arg));
      return false;
    }
    finally
    {
      // Buffered streams are closed first so pending output reaches the file. Closing the
      // underlying streams again afterwards has no effect.
      try
      {
        if (buffReader != null)
        {
          buffReader.close();
        }
      }
      catch (Exception e)
      {
      }
      try
      {
        if (buffWriter != null)
        {
          buffWriter.close();
        }
      }
      catch (Exception e)
      {
      }
      try
      {
        if (fileReader != null)
        {
          fileReader.close();
        }
      }
      catch (Exception e)
      {
      }
      try
      {
        if (fileWriter != null)
        {
          fileWriter.close();
        }
      }
      catch (Exception e)
      {
      }
    }

    boolean isMerge = false;

    // Now temp file has the updated entries - need to write to original file
    try
    {
      // Copy file - NOTE - do not merge - these are not java properties files
      FileUtil.copyFile(tmpFileName, originalFileName, null, isMerge);

      String[] argm = { originalFileName };
      m_logger.log(Level.CONFIG, ResourceBundleManager.getString("UPDATE_COMPLETE", argm));
    }
    catch (Exception e)
    {
      // Returning here leaves the temp file in place.
      String[] args = { originalFileName };
      m_logger.log(Level.CONFIG, ResourceBundleManager.getString("ERROR_WRITE_FILE", args), e);
      return false;
    }

    // Attempt to kill tmp file if one exists
    File tmpFile = new File(tmpFileName);

    // The result of delete is ignored. A leftover temp file does not change the return value.
    tmpFile.delete();

    return true;
  }

  public boolean removePortEntries(String inputFile, String serviceName)
  {
    String originalFileName = inputFile;
    String tmpFileName = originalFileName + ".emca.util.tmp";

    FileReader fileReader = null;
    FileWriter fileWriter = null;
    BufferedReader buffReader = null;
    BufferedWriter buffWriter = null;

    try
    {
      // Instantiate objects required
      fileReader = new FileReader(originalFileName);
      fileWriter = new FileWriter(tmpFileName);
      buffReader = new BufferedReader(fileReader);
      buffWriter = new BufferedWriter(fileWriter);

      String nextLine = null;

      // Copy every line except the entry for the service
      while ((nextLine = buffReader.readLine()) != null)
      {
        // Matches only the "name = " form written by addPortEntries. Entries with other spacing
        // are kept.
        if (nextLine.startsWith(serviceName + " = "))
        {
          m_logger.log(Level.CONFIG, "Removing entry from portlist.ini for " + serviceName);
          continue;
        }
        buffWriter.write(nextLine, 0, nextLine.length());
        buffWriter.newLine();

      }
    }
    catch (Exception e)
    {
      String[] argException = { originalFileName };
      m_logger.log(Level.CONFIG, ResourceBundleManager.getString("ERROR_UPDATE", argException));
      return false;
    }
    finally
    {
      try
      {
        if (buffReader != null)
        {
          buffReader.close();
        }
      }
      catch (Exception e)
      {
      }
      try
      {
        if (buffWriter != null)
        {
          buffWriter.close();
        }
      }
      catch (Exception e)
      {
      }
      try
      {
        if (fileReader != null)
        {
          fileReader.close();
        }
      }
      catch (Exception e)
      {
      }
      try
      {
        if (fileWriter != null)
        {
          fileWriter.close();
        }
      }
      catch (Exception e)
      {
      }
    }

    boolean isMerge = false;

    // Now temp file has the updated entries - need to write to original file
    try
    {
      // Copy file - NOTE - do not merge - these are not java properties files
      FileUtil.copyFile(tmpFileName, originalFileName, null, isMerge);

      String[] argm = { originalFileName };
      m_logger.log(Level.CONFIG, ResourceBundleManager.getString("UPDATE_COMPLETE", argm));
    }
    catch (Exception e)
    {

      String[] args = { originalFileName };
      m_logger.log(Level.CONFIG, ResourceBundleManager.getString("ERROR_WRITE_FILE", args), e);
      return false;
    }

    // Attempt to kill tmp file if one exists
    File tmpFile = new File(tmpFileName);

    tmpFile.delete();

    return true;
  }

  public Map loadPortsFileInMapIfReqd(String portsFile, Map portsMap)
  {
    boolean loadFile = false;
    Map retPorts;

    // File entries are copied into the map passed in. The caller's map is changed, and file values
    // replace keys already present.
    if (portsMap == null)
    {
      retPorts = new HashMap();
      loadFile = true;
    }
    else
    {
      // load the file only if all of them are null or empty.
      String JMS_PORT = (String) portsMap.get("JMS_PORT");
      String RMI_PORT = (String) portsMap.get("RMI_PORT");
      String DBCONTROL_HTTP_PORT = (String) portsMap.get("DBCONTROL_HTTP_PORT");
      String AGENT_PORT = (String) portsMap.get("AGENT_PORT");

      // One non-empty port among the four is enough to skip the file. The missing ones are then
      // filled from defaults or existing configuration.
      if (((JMS_PORT == null) || (JMS_PORT.length() == 0)) && ((RMI_PORT == null) || (RMI_PORT.length() == 0))
          && ((AGENT_PORT == null) || (AGENT_PORT.length() == 0))
          && ((DBCONTROL_HTTP_PORT == null) || (DBCONTROL_HTTP_PORT.length() == 0)))
      {
        loadFile = true;
      }

      retPorts = portsMap;
    }

    if (!loadFile)
    {
      return retPorts;
    }

    // An empty name falls back to the static ports file under the ORACLE_HOME system property, not
    // under any home passed to the callers.
    if (portsFile == null || portsFile.length() == 0)
    {
      portsFile = System.getProperty("ORACLE_HOME") + File.separator + IEMCAConstants.STATIC_PORT_FILE;
    }

    Properties props = FileUtil.getProperties(portsFile, false);

    // When no properties are loaded, the map is returned unchanged.
    if (props != null)
    {
      retPorts.putAll(props);

      m_logger.log(Level.CONFIG, "Ports loaded from portsFile: " + portsFile + " : " + retPorts.toString());
    }
    return retPorts;
  }

  /**
   * Marks the ports of every DBConsole and agent found under each inventory home, plus oracleHome.
   * Ports of the console named by the arguments go to currentdbcPorts.
   */
  void markAllUsedPorts(String oracleHome, String host, String node, String sid)
  {

    Vector oh = null;

    try
    {
      oh = OUIInventoryUtil.getAllOracleHomeLoc(oracleHome);
    }
    catch (Exception e)
    {
      m_logger.log(Level.CONFIG, "Failed to retrieve ORACLE_HOME's from inventory");
      oh = new Vector();
      oh.add(oracleHome);
    }
    // Both a failed lookup and a null result fall back to scanning oracleHome alone.
    if (oh == null)
    {
      m_logger.log(Level.CONFIG, "Failed to retrieve ORACLE_HOME's from inventory");
      oh = new Vector();
      oh.add(oracleHome);
    }

    // notIncluded stays true only when no inventory home matches oracleHome. In that case oracleHome
    // is appended.
    boolean notIncluded = true;

    for (Iterator iter = oh.iterator(); iter.hasNext();)
    {
      String home = (String) iter.next();
      if (FileUtil.arePathSame(home, oracleHome))
      {
        notIncluded = false;
        break;
      }
    }
    if (notIncluded)
    {
      m_logger.log(Level.CONFIG, "Current ORACLE_HOME:" + oracleHome + " not included in ORACLE_HOMEs' from inventory.");
      oh.add(oracleHome);
    }

    m_logger.log(Level.CONFIG, "Homes to scan for used ports: " + oh);

    String oracleHomeL = "";

    String stateDir = FileUtil.getStateDir(oracleHome, host, node, sid);
    String oc4jdir = FileUtil.getOC4JDir(oracleHome, host, node, sid);

    for (Enumeration enum1 = oh.elements(); enum1.hasMoreElements();)
    {
      oracleHomeL = (String) enum1.nextElement();

      // Log message
      m_logger.log(Level.CONFIG, "Searching all DBConsole instances for used ports under ORACLE_HOME " + oracleHomeL);

      // Get OC4J_DBConsole directory
      String oc4jPath = oracleHomeL + File.separator + IEMCAConstants.OC4J_RELATIVE_PATH;
      File oc4jDir = new File(oc4jPath);
      if (!oc4jDir.exists())
      {
        // Bad oracle_home
      }
      // Homes that are not directories are skipped entirely, including their agent ports.
      if (!(new File(oracleHomeL).isDirectory()))
      {
        continue;
      }
      if (oc4jDir.isDirectory())
      {
        String[] fileNames = oc4jDir.list();
        if (fileNames != null)
        {
          int numFiles = fileNames.length;
          for (int i = 0; i < numFiles; ++i)
          {
            if (fileNames[i].startsWith("OC4J_DBConsole"))
            {
              boolean currentdb = false;
              // Only the console directory with the same path as the one for the arguments counts
              // as current.
              if (FileUtil.arePathSame(oc4jPath + File.separator + fileNames[i], oc4jdir))
              {
                currentdb = true;
              }
              String oc4jSubPath = oc4jDir.getAbsolutePath() + File.separator + fileNames[i];
              if (!(new File(oc4jSubPath).isDirectory()))
              {
                continue;
              }
              // Lookup port numbers -- case sensitive oc4j config files
              String consolePort = findUsedPortsFromXML(oc4jSubPath + File.separator
                  + IEMCAConstants.JMS_XML_RELATIVE_PATH, "jms-server", "port");

              // Mark as used
              markPortUsed(consolePort, currentdb);
              m_logger.log(Level.CONFIG, "Marking JMS port: " + consolePort + " from " + oc4jSubPath);

              consolePort = findUsedPortsFromXML(oc4jSubPath + File.separator + IEMCAConstants.RMI_XML_RELATIVE_PATH,
                  "rmi-server", "port");

              // Mark as used
              markPortUsed(consolePort, currentdb);
              m_logger.log(Level.CONFIG, "Marking RMI port: " + consolePort + " from " + oc4jSubPath);

              consolePort = findUsedPortsFromXML(oc4jSubPath + File.separator
                  + IEMCAConstants.HTTP_WEB_SITE_XML_RELATIVE_PATH, "web-site", "port");

              // Mark as used
              markPortUsed(consolePort, currentdb);
              m_logger.log(Level.CONFIG, "Marking HTTP port: " + consolePort + " from " + oc4jSubPath);
            }
          }
        }
      }

      // Look for  state directory
      File prodDir = new File(oracleHomeL);
      String listOfFiles[] = prodDir.list();

      String portString = "";

      if (listOfFiles != null)
      {
        for (int i = 0; i < listOfFiles.length; ++i)
        {
          // Names match by prefix, so state directories for longer names with the same start are
          // scanned too. The instance name is used only when it is non-empty.
          if ((listOfFiles[i].startsWith(host) || ((node != null) && (node.length() != 0) && (listOfFiles[i]
              .startsWith(node)))))
          {

            boolean currentdbcO = false;

            if (FileUtil.arePathSame(oracleHomeL + File.separator + listOfFiles[i], stateDir))
            {
              currentdbcO = true;
            }

            String emdPropsFileNF = prodDir.getAbsolutePath() + File.separator + listOfFiles[i] + File.separator
                + IEMCAConstants.EMD_PROPS;

            portString = getAgentPort(emdPropsFileNF);
            m_logger.log(Level.CONFIG, "Marking Agent port: " + portString + " from " + emdPropsFileNF);
            // A failed read gives null, which markPortUsed rejects without marking.
            if (!markPortUsed(portString, currentdbcO))
            {
              m_logger.log(Level.CONFIG, "Cannnot parse EMD_URL correctly. No port identified");
            }
          }

        }
      }

      // Mark Agent port of the oracle_home itself
      String emdPropsFile = oracleHomeL + File.separator + IEMCAConstants.EMD_PROPS;
      portString = getAgentPort(emdPropsFile);
      m_logger.log(Level.CONFIG, "Marking Agent port: " + portString + " from " + emdPropsFile);

      // The home's own agent port is marked as configured, never as current.
      if (!markPortUsed(portString))
      {
        m_logger.log(Level.CONFIG, "Cannnot parse EMD_URL correctly. No port identified");
      }
    }
  }

  boolean isPortInUse(String port)
  {
    return (isPortInUse(port, true));
  }

  boolean isPortInUse(String port, boolean warn)
  {
    // Confirm port is a number
    if (!GeneralUtil.isANumber(port))
    {
      return false;
    }
    // Confirm port has not been marked as used
    Integer p = Integer.valueOf(port);

    boolean alrdyUsed = configuredPorts.contains(port);
    boolean alrdyUsedByCurr = currentdbcPorts.contains(port);
    boolean free = isPortValid(port) && isPortFree(p.intValue());

    // Example: HTTP 5500 read from the current console and bound by it is only in currentdbcPorts,
    // so it is not reported in use. 5500 read from another console is reported in use even while
    // nothing listens on it.
    if (alrdyUsed || (!free && (!alrdyUsedByCurr)))
    {
      if (warn)
      {
        m_logger.log(Level.WARNING, ResourceBundleManager.getString("PORT_IN_USE", new String[] { port }));
      }
      return true;
    }

    return false;
  }
}
