package oracle.sysman.emcp.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.emSDK.conf.Platform;
import oracle.sysman.emSDK.emd.dtd.TargetInstance;
import oracle.sysman.emcp.IEMCAConstants;
import oracle.sysman.emcp.resource.ResourceBundleManager;
import oracle.sysman.emcp.target.TargetManager;

/**
 * Helper class contains DBControl util specific logic.
 */
public class DBControlUtil
{

  /**
   * Logger which logs messages from this class
   */
   private static Logger m_logger = EMCALogManager.getLogger();

   /**
    * Computed once at class load, from Platform.getCurPlatform() == 912. It chooses the service
    * commands over emctl.
    */
   private static boolean onWindows = (Platform.getCurPlatform() == 912)? true:false;

   /**
   * This method stops OMS instance using emctl, or the service on Windows
   *
   * @param the name of the current host
   * @param the SID of the instance whose processes must be stopped
   * @param the location of the ORACLE_HOME containing OMS instance specified by the SID
   *
   * @returns true or false depending upon whether stop was successful or not.
   */
  public static boolean stopOMS(String host, String sid, String oracleHome)
  {
    boolean result = false;

    m_logger.log(Level.INFO, ResourceBundleManager.getString("STOP_OMS"));
    
    if(onWindows)
    {
      // 1 stops the service
      result = PlatformInterface.serviceCommand(1, host, sid, oracleHome);
    }
    else
    {
      // stop OMS using emctl stop dbconsole
      result = PlatformInterface.executeEMCTL(new String[] {"stop", "dbconsole"}, sid, oracleHome);
    }

    // now that the OMS has stopped, also stop the NMC daemon associated with this SID
    stopNmccollector(oracleHome, sid, host);

    // The nmccollector stop above runs whether or not the OMS stop succeeded, and its outcome does
    // not affect this result.
    return result;
  }

  /**
   * This method stops OMS instance using emctl, or the service on Windows
   *
   * @param the array of names of all hosts/nodes on which OMS is configured 
   * @param the array of sids in same order as nodes for which OMS is configured 
   * @param the location of the ORACLE_HOME containing OMS instance specified by the SID
   *
   * @returns true or false depending upon whether stop was successful or not.
   */
  public static boolean stopOMS(String[] nodes, String[] sids, String oracleHome)
  {
    // sids is paired with nodes by index and must be at least as long as nodes.
    boolean result = false;

    ArrayList nodeList = new ArrayList();
    ArrayList sidList = new ArrayList();

    // figure out set of nodes and sids on which DBConsole is configured
    getConfiguredDBCNodeSidList(nodes, sids, oracleHome, nodeList, sidList);

    // If no node has DBConsole, these arrays are empty but are still passed to the platform calls
    // and to stopNmccollector. stopNmccollector then logs and returns false, and that false is
    // ignored.
    String[] dbcNodes = new String[nodeList.size()];
    String[] dbcSids  = new String[sidList.size()];
    nodeList.toArray(dbcNodes);
    sidList.toArray(dbcSids);

    m_logger.log(Level.INFO, ResourceBundleManager.getString("STOP_OMS"));
    
    if(onWindows)
    {
      // 1 stops the service
      result = PlatformInterface.serviceCommand(1, dbcNodes, dbcSids, oracleHome);
    }
    else
    {
      // stop OMS using emctl stop dbconsole
      result = PlatformInterface.executeEMCTL(new String[] {"stop", "dbconsole"}, dbcNodes, dbcSids, oracleHome);
    }
    
    // now that the OMS has stopped, also stop the NMC daemon associated with this SID
    stopNmccollector(oracleHome, dbcNodes, dbcSids);

    // Only the OMS stop result is returned; the nmccollector outcome is dropped.
    return result;

  }

  /**
   * This method starts OMS instance using emctl, or the service on Windows
   *
   * @param the name of the current host
   * @param the SID of the instance whose processes must be started
   * @param the location of the ORACLE_HOME containing OMS instance specified by the SID
   *
   * @returns true or false depending upon whether start was successful or not.
   */
  public static boolean startOMS(String host, String sid, String oracleHome)
  {
    boolean result = false;

    m_logger.log(Level.INFO, ResourceBundleManager.getString("START_OMS"));

    if(onWindows)
    {
      // 0 starts the service
      result = PlatformInterface.serviceCommand(0, host, sid, oracleHome);
    }
    else
    {
      // start OMS using emctl start dbconsole
      result = PlatformInterface.executeEMCTL(new String[] {"start", "dbconsole"}, sid, oracleHome);
    }

    return result;
  }

  /**
   * This method starts OMS instance using emctl, or the service on Windows
   *
   * @param the array of names of all hosts/nodes on which OMS is configured 
   * @param the array of sids in same order as nodes for which OMS is configured 
   * @param the location of the ORACLE_HOME containing OMS instance specified by the SID
   *
   * @returns true or false depending upon whether start was successful or not.
   */
  public static boolean startOMS(String[] nodes, String[] sids, String oracleHome)
  {
    boolean result = false;

    ArrayList nodeList = new ArrayList();
    ArrayList sidList = new ArrayList();

    // figure out set of nodes and sids on which DBConsole is configured
    getConfiguredDBCNodeSidList(nodes, sids, oracleHome, nodeList, sidList);

    // Only nodes that actually have DBConsole configured are started, still paired by index with
    // their sids.
    String[] dbcNodes = new String[nodeList.size()];
    String[] dbcSids  = new String[sidList.size()];
    nodeList.toArray(dbcNodes);
    sidList.toArray(dbcSids);

    m_logger.log(Level.INFO, ResourceBundleManager.getString("START_OMS"));

    if(onWindows)
    {
      // 0 starts the service
      result = PlatformInterface.serviceCommand(0, dbcNodes, dbcSids, oracleHome);
    }
    else
    {
      // start OMS using emctl start dbconsole
      result = PlatformInterface.executeEMCTL(new String[] {"start", "dbconsole"}, dbcNodes, dbcSids, oracleHome);
    }

    return result;
  }


 /**
  * Returns true if DBConsole is configured for at least one of the sids
  *
  * @param the sids for which we have to determine if DBConsole is registered or not
  * @param the name of the host
  * @param the name of the node
  * @param the current ORACLE_HOME
  *
  * @returns true or false depending on whether DBConsole is registered with atleast
  * one of the OMS instances or not.
  */
  public static boolean isAnyDBConsoleConfigured(String[] sids, String host,
                                                 String node, String oracleHome)
  {
    if(sids == null)
      return false;

    boolean result = false;
    for(int i=0; i<sids.length; i++)
    {
      if(isDBConsoleConfigured(sids[i], host, node, oracleHome))
      {
        result = true;
        break;
      }
    }

    return result;
  }

  /**
   * Returns true if DB Console is registered with OMS instance
   *
   * @param the sid for which we have to determine if DBConsole is registered or not
   * @param the name of the host
   * @param the name of the node
   * @param the current ORACLE_HOME
   *
   * @returns true or false depending on whether DBConsole is registered with OMS or not
   */
   public static boolean isDBConsoleConfigured(String sid, String host,
                                               String node, String oracleHome)
   {
     // check for existence of the state directory
     File stateDir = new File(FileUtil.getStateDir(oracleHome, host, node, sid));

     // also check for existence of oc4j dir
     File oc4jDir = new File(FileUtil.getOC4JDir(oracleHome, host, node, sid));

     // Both directories must exist. File.exists() is also true for a plain file at either path.
     boolean result = (stateDir.exists()) &&
                      (oc4jDir.exists());

     m_logger.log(Level.CONFIG, "Sid: " + sid + " Host: " + host + " Node: " + node + 
                                " OH: " + oracleHome + " isDBC: " + result);
     return result;
  }

  /**
   * Returns console repository url based on the Properties object passed in
   *
   * @param Properties object contains configuration properties
   *
   * @returns repository url.
   */
   public static String getRepositoryURL(Properties props)
   {
     if(props == null)
     {
       return "";
     }

     // A null props object and a missing key both return "" rather than null.
     String url = props.getProperty("REPOSITORY_URL");
     if(url == null)
     {
       return "";
     }
     
     String repository = "em";
     int index = url.lastIndexOf(repository);
     if(index == -1)
     {
       return url;
     }
     else
     {
       return url.substring(0, index+repository.length());
     }

  }

  /**
   * Creates repository URL based on reposHost and uploadPort parameters
   *
   * @param oracleHome the current ORACLE_HOME
   * @param reposHost host name of the repository
   * @param uploadPort upload port of repository
   *
   * @returns string containing the repository upload URL
   */
  public static String createReposUrl(String oracleHome, String reposHost,
                                      String uploadPort)
  {
    String url = null;
    // The template comes from the ".emca" copy of the properties file under oracleHome, not from
    // the live file.
    String emdPropertiesFile = oracleHome + File.separator + IEMCAConstants.EMD_PROPS + ".emca";
    Properties props = FileUtil.getProperties(emdPropertiesFile);

    if(props == null)
    {
      return null;
    }

    // Get template from the .emca copy of emd.properties
    String urlTemplate = props.getProperty("REPOSITORY_URL");

    // Return null if property does not exist or is empty
    if(urlTemplate==null || urlTemplate.length()==0)
    {
      return null;
    }

    String hostPattern = "%EM_REPOS_HOST%"; 
    String portPattern = "%EM_UPLOAD_PORT%"; 

    // replace the patterns with host and port value
    url = urlTemplate.replaceAll(hostPattern, reposHost);
    url = url.replaceAll(portPattern, uploadPort);

    return url;
  }

  /**
   * Builds and returns lists of the nodes and sids corresponding to those
   * nodes in the passed in arrays on which DBConsole is configured
   *
   */
  public static void getConfiguredDBCNodeSidList(String[] nodes, String[] sids,
                                                 String oracleHome, ArrayList nodeList,
                                                 ArrayList sidList)
  {
    // On any bad input the output lists are left untouched. Otherwise they are appended to, never
    // cleared, so callers pass fresh lists.
    if(nodes == null || nodes.length == 0 ||
       sids == null  || sids.length == 0 ||
       nodeList == null || sidList == null ||
       oracleHome == null || oracleHome.length() == 0)
    {
      return;
    }

    String host;

    for(int i=0; i<nodes.length; i++)
    {
      // nodes[i] and sids[i] stay paired. A sids array shorter than nodes fails on index.
      host = ClusterUtil.getHostName(nodes[i]);
      // check if DBCOnsole is configured at nodes[i]
      if(DBControlUtil.isDBConsoleConfigured(sids[i], host, nodes[i], oracleHome))
      {
        nodeList.add(nodes[i]);
        sidList.add(sids[i]);
      }
    }

    return;
  }

  /**
   * Stops the nmccollector daemon for the given sid
   * 
   * @param the oracle home
   * @param the sid of the instance to stop
   * @param host name
   *
   * @return true or false based on success/failure
   */
  static boolean stopNmccollector(String oracleHome, String sid, String host)
  {
    // The state directory uses the local node, not a node passed in by the caller.
    String localNode = ClusterUtil.getLocalNode();
    TargetInstance[] dbTgts = TargetManager.listTargets(
                                             FileUtil.getStateDir(oracleHome, host, localNode, sid),
                                             "oracle_database");

    // listener port of the first database target, passed on to sgastop
    String listenerPort = null;
    if(dbTgts != null && dbTgts.length > 0)
    {
      // Only the first database target's port is used. It stays null when targets.xml has no
      // database target, and null is still passed to sgastop.
      listenerPort = dbTgts[0].getProperty("Port");
    }

    if(PlatformInterface.executeSgastop(oracleHome, host, sid, listenerPort) == true)
    {
      m_logger.log(Level.CONFIG, "Successfully stopped nmc-collector process");
      return true;
    }
    else
    {
      m_logger.log(Level.CONFIG, "Failed to stop nmc-collector process");
      return false;
    }
  }

  /**
   * Stops the nmccollector daemons for the given nodes and sids
   * 
   * @param the oracle home
   * @param the array of nodes
   * @param the array of sids in same order as node to stop nmccollector on
   *
   * @return true or false base on success/failure
   */
  static boolean stopNmccollector(String oracleHome, String[] nodes, String[] sids)
  {
    if(nodes == null || nodes.length == 0 ||
       sids  == null || sids.length == 0)
    {
      m_logger.log(Level.CONFIG, "Illegal arguments: ");
      return false;
    }

    String stateDir = null;
    TargetInstance[] dbTgts = null;

    ArrayList dbcNodes = new ArrayList();
    ArrayList dbcSids = new ArrayList();

    String targetsXmlPath = null;

    String listenerPort = null;

    for(int i=0; i<nodes.length; i++)
    {
      stateDir = FileUtil.getStateDir(oracleHome, ClusterUtil.getHostName(nodes[i]),
                                      nodes[i], sids[i]);
      targetsXmlPath = stateDir + File.separator + IEMCAConstants.TARGETS_XML;

      // check if targets.xml exists on nodes[i]
      if(ClusterUtil.isFile(nodes[i], targetsXmlPath) == false)
      {
        m_logger.log(Level.CONFIG, "File: " + targetsXmlPath + " not found on node: " + nodes[i]);
      }
      else
      {
        // copy targets.xml from nodes[i] to local node
        ClusterUtil.copyFileFromNode(nodes[i], targetsXmlPath, targetsXmlPath);

        dbTgts = TargetManager.listTargets(stateDir, "oracle_database");

        if(dbTgts != null && dbTgts.length > 0)
        {
          // now that targets.xml file is pulled in to the local node, add all the sids
          // from targets.xml to dbcSids and corresponding nodes to dbcNodes
          // Also get listener port to use later for sgastop
          String sid;
          for(int j=0; j<dbTgts.length; j++)
          {
            sid = dbTgts[j].getProperty("SID");
            // The first non-empty port found across all nodes is used for every node's sgastop.
            if(listenerPort == null || listenerPort.length() == 0)
              listenerPort = dbTgts[j].getProperty("Port");

            if(sid != null && sid.length() > 0)
            {
              // One node can contribute several sids, one for each database target with a SID.
              dbcNodes.add(nodes[i]);
              dbcSids.add(sid);
            }
            else
              m_logger.log(Level.CONFIG, "Invalid tgt: " + dbTgts[j].getName());
          }
        }
      }
    }

    // Once any target yields a sid, nodes whose targets.xml was missing drop out of the call. If
    // none yields a sid, the caller's arrays are used unchanged.
    if(dbcNodes.size() > 0)
    {
      m_logger.log(Level.CONFIG, "New nodeList: " + dbcNodes.toString() + 
                   " sidList: " + dbcSids.toString());
      nodes = new String[dbcNodes.size()];
      sids = new String[dbcSids.size()];
      dbcNodes.toArray(nodes);
      dbcSids.toArray(sids);
    }

    if(PlatformInterface.executeSgastop(oracleHome, nodes, sids, listenerPort) == true)
    {
      m_logger.log(Level.CONFIG, "Successfully stopped nmc-collector process");
      return true;
    }
    else
    {
      m_logger.log(Level.CONFIG, "Failed to stop nmc-collector process");
      return false;
    }
  }

}
