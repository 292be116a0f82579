package oracle.sysman.emcp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.emSDK.conf.Platform;
import oracle.sysman.emcp.exception.EMConfigException;
import oracle.sysman.emcp.resource.ResourceBundleManager;
import oracle.sysman.emcp.util.ClusterUtil;
import oracle.sysman.emcp.util.DBControlUtil;
import oracle.sysman.emcp.util.EMCALogManager;
import oracle.sysman.emcp.util.FileUtil;
import oracle.sysman.emcp.util.GeneralUtil;
import oracle.sysman.emcp.util.PlatformInterface;
import oracle.sysman.emcp.util.PortManager;

public class EMDBPostConfig
{
  /**
   * Set only by the secured-console paths. When true, invoke ends with an EMConfigException
   * carrying warnExcepMsg instead of returning true.
   */
  private boolean raiseWarnExcep = false;
  private String warnExcepMsg = "";

  private static String ls = System.getProperty("line.separator");

  private static Logger m_logger = EMCALogManager.getLogger();
  /**
   * Evaluated once when the class is loaded.
   */
  private static boolean onWindows =
          (Platform.getCurPlatform() == 912);

  public EMDBPostConfig()
  {
    this(null);
  }

  public EMDBPostConfig(Object param)
  {
  }

  /**
   * Returns the integer used for Progress bar. Returns 0
   * @return     the integer that refers to the length of the progress bar <br>
   *
   */
  public int getWeight()
  {
    return 0;
  }

  public void abort()
  {
  }

  public boolean invoke() throws Exception
  {
    return invoke(null, 0, 0, null);
  }

  public boolean invoke(String URL, int timeOut, int weight, String workID)
          throws Exception
  {
    EMCALogManager.logMetrics("EM DB Post Config START");

    // This runs before the DB Control check, so shared files are restored even when DB Control is
    // neither being configured nor already configured.
    restoreSharedFiles();

    // Only run the DB Control steps when DB Control is being or has been configured
    if ( ParamsManager.getFlag("dbcontrol") ||
            ParamsManager.getFlag("IS_DBCONTROL_CONFIGURED"))
    {
      // Only the first flag set in this order is acted on. -startDBControl takes precedence over
      // all the others.
      if (ParamsManager.getFlag("-startDBControl"))
      {
        //start the repository's backend processes (Starts EM)
        performStartDBControl();
      }
      else if (ParamsManager.getFlag("-addInst"))
      {
        performAddInstConfiguration();
      }
      else if (ParamsManager.getFlag("-deleteInst"))
      {
        performDeleteInstConfiguration();
      }
      else if (ParamsManager.getFlag("-deconfig"))
      {
        performDeconfiguration();
      }
      else if (ParamsManager.getFlag("-config"))
      {
        performConfiguration();
      }
      else if (ParamsManager.getFlag("-reconfig"))
      {
        performReconfiguration();
      }
      else if (ParamsManager.getFlag("-upgrade"))
      {
        performUpgrade();
      }
      else if (ParamsManager.getFlag("-restore"))
      {
        performRestore();
      }
    }

    // This method prints the current configuration of DBCAs on each node.
    showClusterDBCAgentMessage();

    // The exception is thrown after the cluster report, so the table is still logged. In that case
    // the END metric is not logged.
    if (raiseWarnExcep)
    {
      // EMConfigException created with param raiseWarnExcep as true.
      // enables warning message to be raised as an exception
      // carrying the instructions to secure and start DB Control.
      throw new EMConfigException(warnExcepMsg, raiseWarnExcep);
    }

    EMCALogManager.logMetrics("EM DB Post Config END");
    return true;
  }

  void performStartDBControl() throws EMConfigException
  {
    // Only starts DB Control; ports and portlist.ini are not checked or changed.
    if (ParamsManager.getFlag("-cluster"))
    {
      // Check if the emagent could be started
      if (! DBControlUtil.startOMS(ParamsManager.getDBCNodeList(), ParamsManager.getDBCSIDList(),
                                   ParamsManager.getParam("ORACLE_HOME")))
      {
        String errorMsg = ResourceBundleManager.getString("ERROR_START_OMS");
        throw new EMConfigException(errorMsg);
      }
      m_logger.log(Level.INFO, ResourceBundleManager.getString("START_OMS_SUCC"));
    }
    else
    {
      // Check if the emagent could be started
      if (! DBControlUtil.startOMS(ParamsManager.getLocalHost(),
                         ParamsManager.getLocalSID(false),
                         ParamsManager.getParam("ORACLE_HOME")))
      {
        String errorMsg = ResourceBundleManager.getString("ERROR_START_OMS");
        throw new EMConfigException(errorMsg);
      }
      m_logger.log(Level.INFO, ResourceBundleManager.getString("START_OMS_SUCC"));
    }
  }

  void performAddInstConfiguration() throws EMConfigException
  {
    if (ParamsManager.getFlag("dbcontrol"))
    {
      String oracleHome = ParamsManager.getParam("ORACLE_HOME");
      String node = ParamsManager.getParam("MODIFY_NODE");
      String sid = ParamsManager.getParam("MODIFY_SID");
      // In delete-add mode the target instance comes from DEL_ADD_INST_NODE and DEL_ADD_INST_SID
      // instead of MODIFY_NODE and MODIFY_SID.
      if (ParamsManager.getFlag("-deleteInstMode"))
      {
        node = ParamsManager.getParam("DEL_ADD_INST_NODE");
        sid = ParamsManager.getParam("DEL_ADD_INST_SID");
      }

      // Ensure that all the required ports are in fact free to use by emagent
      areDbcPortsFree();

      // Modify all the config files (including emoms.properties) on the nodes
      if ( ! updateConfigFilesForModifyNode() )
      {
        // Unable to update all the necessary config files for the new RAC node
        m_logger.log(Level.CONFIG, "Unable to update all the necessary config files for the new RAC node");
        String errorMsg = ResourceBundleManager.getString("ERROR_UPDATE_NODE",
                                   new String[]{ParamsManager.getParam("MODIFY_NODE")});
        m_logger.log(Level.SEVERE, errorMsg);
        throw new EMConfigException(errorMsg);
      }

      // Create windows service on the new node of a RAC system
      if (onWindows && !PlatformInterface.createWindowsService( new String[] {node},
                                                               new String[] {sid}, oracleHome))
      {
        // Failed to create DBConsole service on Windows
        String errorMsg = ResourceBundleManager.getString("FAILED_TO_CREATE_SERVICE_ON_WINDOWS");
        m_logger.log(Level.SEVERE, errorMsg);
        throw new EMConfigException(errorMsg);
      }

      // Check if DBConsole Port is secured
      if (ParamsManager.getFlag("IS_DBCONSOLE_SECURED"))
      {
        String emctl = oracleHome + File.separator + IEMCAConstants.EMCTL_UNIX;
        String host = ClusterUtil.getHostName(node);

        if (onWindows)
        {
          emctl = oracleHome + File.separator + IEMCAConstants.EMCTL_WINDOWS;
        }

        // With a secured console, DB Control is not started here. The manual steps are stored, and
        // invoke throws them as a warning exception at the end.
        raiseWarnExcep = true;

        String sysmanPwd = ResourceBundleManager.getString("SYSMAN_PASSWORD");
        String agentRegPwd = ResourceBundleManager.getString("AGENT_REGISTRATION_PWD");

        String emInst1 = ResourceBundleManager.getString("SET_ENV_VARIABLE",
                                                              new String[]{"1)", "ORACLE_SID", sid});
        String emInst2 = ResourceBundleManager.getString("EXECUTE",
          new String[]{"2)", emctl + " secure dbconsole <" + sysmanPwd + "> <" + agentRegPwd + ">"});
        String emInst3 = ResourceBundleManager.getString("EXECUTE",
                                              new String[]{"3)", emctl + " start dbconsole"});

        // Each step sits on its own line, with a blank line before and after the block.
        String steps = ls + ls + emInst1 + ls + emInst2 + ls + emInst3 + ls + ls;

        warnExcepMsg = ls + ls +
          ResourceBundleManager.getString("EM_CONFIG_COMPLETE",
                                          new String[]{host, steps});
      }
      else
      {
        // Start the EM system
        if (! DBControlUtil.startOMS( new String[] {node}, new String[] {sid}, oracleHome))
        {
          String errorMsg = ResourceBundleManager.getString("ERROR_START_OMS");
          m_logger.log(Level.SEVERE, errorMsg);
          throw new EMConfigException(errorMsg);
        }
        m_logger.log(Level.INFO, ResourceBundleManager.getString("START_OMS_SUCC"));
      }

      // On Windows create shortcut in start menu after config successful
      if (onWindows)
      {
        if (!createDBConsoleShortcut(new String[] {node}, new String[] {sid}))
          m_logger.log(Level.WARNING,
               ResourceBundleManager.getString("DBC_SHORTCUT_CREATION_FAILURE"));
        else
          m_logger.log(Level.CONFIG, ResourceBundleManager.getString("DBC_SHORTCUT_CREATION_SUCCESS"));
      }
    }
  }

  void performDeleteInstConfiguration() throws EMConfigException
  {
    if (ParamsManager.getFlag("dbcontrol"))
    {
      String oracleHome = ParamsManager.getParam("ORACLE_HOME");
      String node = ParamsManager.getParam("MODIFY_NODE");
      String sid = ParamsManager.getParam("MODIFY_SID");

      String addInstNode;
      String addInstSid;

      // In delete-add mode the DEL_ADD_INST instance is configured in place of updating the
      // connect descriptor. MODIFY_NODE and MODIFY_SID still name the instance whose shortcut is
      // removed below.
      if (ParamsManager.getFlag("-deleteInstMode"))
      {
        addInstNode = ParamsManager.getParam("DEL_ADD_INST_NODE");
        addInstSid = ParamsManager.getParam("DEL_ADD_INST_SID");

        m_logger.log(Level.CONFIG, "Performing del add inst operation for Node: " +
                     addInstNode + " Sid: " + addInstSid);

        // Perform the add instance configuration for the given node and SID
        performAddInstConfiguration();
      }
      else // Do the regular delete procedure
      {
        // Need to remove the deleted node from the emdRepConnectDescriptor value
        if ( ! updateConfigFilesForModifyNode() )
        {
          m_logger.log(Level.CONFIG, "Unable to update all the necessary config files for the new RAC node");
          String errorMsg = ResourceBundleManager.getString("ERROR_UPDATE_NODE",
                                   new String[]{ParamsManager.getParam("MODIFY_NODE")});
          m_logger.log(Level.SEVERE, errorMsg);
          throw new EMConfigException(errorMsg);
        }
      }

      // On Windows remove shortcut from start menu
      if (onWindows)
      {
        if (!removeDBConsoleShortcut( new String[] {node}, new String[] {sid}))
          m_logger.log(Level.WARNING, ResourceBundleManager.getString("DBC_SHORTCUT_REMOVAL_FAILURE"));
        else
          m_logger.log(Level.CONFIG, ResourceBundleManager.getString("DBC_SHORTCUT_REMOVAL_SUCCESS"));
      }

      // Restart DB Control on the remaining agent nodes, if there are any
      String[] agentNodes = ParamsManager.getAgentNodeList();
      // After a delete, DB Control is restarted on the agent nodes that remain.
      if (agentNodes != null && agentNodes.length > 0)
      {
        m_logger.log(Level.CONFIG, "Performing dbcReconfiguration.");
        String[] agentNodeList = ParamsManager.getAgentNodeList();
        String[] agentSIDList = ParamsManager.getAgentSIDList();
        List<String> remainingNodes = GeneralUtil.convertArrayToList(agentNodeList);
        List<String> remainingSIDs = GeneralUtil.convertArrayToList(agentSIDList);

        // Remove the instance being deleted from the agent node and SID lists
        if (ParamsManager.getFlag("-deleteInstMode"))
        {
          addInstNode = ParamsManager.getParam("DEL_ADD_INST_NODE");
          addInstSid = ParamsManager.getParam("DEL_ADD_INST_SID");
          // The node and SID lists are parallel. The entry is found by SID and removed at the same
          // index from both lists. If the SID is absent, both lists are left unchanged.
          int index = remainingSIDs.indexOf(addInstSid);

          if (index != -1)
          {
            remainingSIDs.remove(index);
            remainingNodes.remove(index);
          }
        }

        // With no agents left, startOMS is not called and the arrays keep the values read above.
        if (remainingNodes.size() > 0)
        {
          agentNodeList = new String[remainingNodes.size()];
          agentSIDList = new String[remainingSIDs.size()];
          remainingNodes.toArray(agentNodeList);
          remainingSIDs.toArray(agentSIDList);
          DBControlUtil.startOMS(agentNodeList, agentSIDList, oracleHome);
        }

        // Create shortcuts on all agent nodes
        if (onWindows)
        {
          if (!createDBConsoleShortcut( agentNodeList, agentSIDList))
            m_logger.log(Level.WARNING, ResourceBundleManager.getString("DBC_SHORTCUT_CREATION_FAILURE"));
          else
            m_logger.log(Level.CONFIG, ResourceBundleManager.getString("DBC_SHORTCUT_CREATION_SUCCESS"));

        }
      }
    }
  }

  void performDeconfiguration() throws EMConfigException
  {
    if (ParamsManager.getFlag("dbcontrol"))
    {
      // Remove the port entries from portlist.ini
      if (!removePortEntries())
      {
        // Failing to update portlist.ini is only logged.
        m_logger.log(Level.CONFIG, "Failed to remove entries from portlist.ini");
      }

      // Remove DBConsole Shortcuts from start menu
      if (onWindows)
      {
        if (!removeDBConsoleShortcut())
          m_logger.log(Level.WARNING, ResourceBundleManager.getString("DBC_SHORTCUT_REMOVAL_FAILURE"));
        else
          m_logger.log(Level.CONFIG, ResourceBundleManager.getString("DBC_SHORTCUT_REMOVAL_SUCCESS"));
      }
    }
  }

  void performConfiguration() throws EMConfigException
  {
    // Also runs for an already configured DB Control when the central agent is being reconfigured.
    if ( ParamsManager.getFlag("dbcontrol") ||
        ( ParamsManager.getFlag("IS_DBCONTROL_CONFIGURED") &&
            ParamsManager.getFlag("IS_CENTRAL_AGENT_RECONFIG") ) )
    {
      // Ports are checked before portlist.ini reserves them, so a busy port stops the run before
      // any entry is added.
      areDbcPortsFree();
      addPortEntries();

      boolean dbcSecured = ParamsManager.getFlag("IS_DBCONSOLE_SECURED");
      String emctl = null;
      String oracleHome = ParamsManager.getParam("ORACLE_HOME");

      if (ParamsManager.getFlag("-cluster"))
      {
        // Create clusterware services on Windows
        if (onWindows && !PlatformInterface.createWindowsService( ParamsManager.getDBCNodeList(),
                                                                 ParamsManager.getDBCSIDList(),
                                                                 ParamsManager.getParam("ORACLE_HOME")))
        {
          // Failed to create DBConsole service on Windows
          String errorMsg = ResourceBundleManager.getString("FAILED_TO_CREATE_SERVICE_ON_WINDOWS");
          m_logger.log(Level.SEVERE, errorMsg);
          throw new EMConfigException(errorMsg);
        }

        if (dbcSecured)
        {
          emctl = oracleHome + File.separator + IEMCAConstants.EMCTL_UNIX;
          String nodes = GeneralUtil.convertArrayToString(ParamsManager.getDBCNodeList());

          if (onWindows)
          {
            emctl = oracleHome + File.separator + IEMCAConstants.EMCTL_WINDOWS;
          }

          raiseWarnExcep = true;

          String sysmanPwd = ResourceBundleManager.getString("SYSMAN_PASSWORD");
          String agentRegPwd = ResourceBundleManager.getString("AGENT_REGISTRATION_PWD");
          String dbSid = ResourceBundleManager.getString("DATABASE_SID");

          String emInst1 = ResourceBundleManager.getString("SET_ENV_VARIABLE",
                                                           new String[]{"1)", "ORACLE_SID", "<" + dbSid + ">"});
          String emInst2 = ResourceBundleManager.getString("EXECUTE",
            new String[]{"2)", emctl + " secure dbconsole <" + sysmanPwd + "> <" + agentRegPwd + ">"});
          String emInst3 = ResourceBundleManager.getString("EXECUTE",
                                                new String[]{"3)", emctl + " start dbconsole"});

          String steps = ls + ls + emInst1 + ls + emInst2 + ls + emInst3 + ls + ls;

          warnExcepMsg = ls + ls +
            ResourceBundleManager.getString("EM_CONFIG_COMPLETE",
                                            new String[]{nodes, steps});
        }
        else
        {
          // Check if the emagent could be started
          if (! DBControlUtil.startOMS(ParamsManager.getDBCNodeList(),
                             ParamsManager.getDBCSIDList(),
                             ParamsManager.getParam("ORACLE_HOME")))
          {
            String errorMsg = ResourceBundleManager.getString("ERROR_START_OMS");
            throw new EMConfigException(errorMsg);
          }
          m_logger.log(Level.INFO, ResourceBundleManager.getString("START_OMS_SUCC"));
        }
      }
      else if (!ParamsManager.getFlag("-view"))
      {
        // With -view, a non-cluster run neither starts DB Control nor builds the secured-console
        // message. The readme, shortcut and URL steps below still run.
        if (dbcSecured)
        {
          emctl = oracleHome + File.separator + IEMCAConstants.EMCTL_UNIX;
          String host = ParamsManager.getLocalHost();
          String sid  = ParamsManager.getLocalSID(false);

          if (onWindows)
          {
            emctl = oracleHome + File.separator + IEMCAConstants.EMCTL_WINDOWS;
          }

          raiseWarnExcep = true;

          String sysmanPwd = ResourceBundleManager.getString("SYSMAN_PASSWORD");
          String agentRegPwd = ResourceBundleManager.getString("AGENT_REGISTRATION_PWD");

          String emInst1 = ResourceBundleManager.getString("SET_ENV_VARIABLE",
                                                              new String[]{"1)", "ORACLE_SID", sid});
          String emInst2 = ResourceBundleManager.getString("EXECUTE",
            new String[]{"2)", emctl + " secure dbconsole <" + sysmanPwd + "> <" + agentRegPwd + ">"});
          String emInst3 = ResourceBundleManager.getString("EXECUTE",
                                                new String[]{"3)", emctl + " start dbconsole"});

          String steps = ls + ls + emInst1 + ls + emInst2 + ls + emInst3 + ls + ls;

          warnExcepMsg = ls + ls +
            ResourceBundleManager.getString("EM_CONFIG_COMPLETE",
                                            new String[]{host, steps});
        }
        else
        {
          // Check if the emagent could be started
          if (! DBControlUtil.startOMS(ParamsManager.getLocalHost(),
                             ParamsManager.getLocalSID(false),
                             ParamsManager.getParam("ORACLE_HOME")))
          {
            String errorMsg = ResourceBundleManager.getString("ERROR_START_OMS");
            throw new EMConfigException(errorMsg);
          }
          m_logger.log(Level.INFO, ResourceBundleManager.getString("START_OMS_SUCC"));
        }
      }

      // Append the dbcontrol URL to the readme.txt
      if (!logDBConsoleURL())
      {
        m_logger.log(Level.CONFIG, "Failed to append DBConsole URL to readme.txt");
      }

      // On Windows create shortcut in start menu after config successful
      if (onWindows)
      {
        if (!createDBConsoleShortcut())
          m_logger.log(Level.WARNING, ResourceBundleManager.getString("DBC_SHORTCUT_CREATION_FAILURE"));
        else
          m_logger.log(Level.CONFIG, ResourceBundleManager.getString("DBC_SHORTCUT_CREATION_SUCCESS"));
      }

      // Log the Repository URL now
      m_logger.log(Level.INFO, getRepositoryURLMessage());
    }

    // Backup setup runs only when DB Control is being configured now. A failure is logged and
    // configuration still completes.
    if (ParamsManager.getFlag("dbcontrol") &&
                         ParamsManager.getFlag("-backup"))
    {
      if (!setAutomaticBackup())
      {
        String errorMsg = ResourceBundleManager.getString("ERROR_SET_AUTO_BACKUP");
        m_logger.log(Level.SEVERE, errorMsg);
        m_logger.log(Level.CONFIG, "Automatic backup can be set up through DB Control");
      }
      else
      {
        m_logger.log(Level.CONFIG, ResourceBundleManager.getString("SET_AUTO_BACKUP_SUCC"));
      }
    }
  }

  void performUpgrade() throws EMConfigException
  {
    areDbcPortsFree();
    addPortEntries();

    // A cluster upgrade uses the full node and SID lists rather than the DB Control lists.
    if (ParamsManager.getFlag("-cluster"))
    {
      // Create clusterware services on Windows
      if (onWindows && !PlatformInterface.createWindowsService( ParamsManager.getNodeList(),
                                                               ParamsManager.getSIDList(),
                                                               ParamsManager.getParam("ORACLE_HOME")))
      {
        String errorMsg = ResourceBundleManager.getString("FAILED_TO_CREATE_SERVICE_ON_WINDOWS");
        m_logger.log(Level.SEVERE, errorMsg);
        throw new EMConfigException(errorMsg);
      }

      if (! DBControlUtil.startOMS(ParamsManager.getNodeList(), ParamsManager.getSIDList(),
                                   ParamsManager.getParam("ORACLE_HOME")))
      {
        String errorMsg = ResourceBundleManager.getString("ERROR_START_OMS");
        throw new EMConfigException(errorMsg);
      }
    }
    else
    {
      // Check if the emagent could be started
      if (! DBControlUtil.startOMS(ParamsManager.getLocalHost(),
                                   ParamsManager.getLocalSID(false),
                                   ParamsManager.getParam("ORACLE_HOME")))
      {
        String errorMsg = ResourceBundleManager.getString("ERROR_START_OMS");
        throw new EMConfigException(errorMsg);
      }
    }
    m_logger.log(Level.INFO, ResourceBundleManager.getString("START_OMS_SUCC"));

    // Append the dbcontrol URL to the readme.txt
    if (!logDBConsoleURL())
    {
      m_logger.log(Level.CONFIG, "Failed to append DBConsole URL to readme.txt");
    }

    if (onWindows)
    {
      if (!createDBConsoleShortcut())
          m_logger.log(Level.WARNING, ResourceBundleManager.getString("DBC_SHORTCUT_CREATION_FAILURE"));
      else
          m_logger.log(Level.CONFIG, ResourceBundleManager.getString("DBC_SHORTCUT_CREATION_SUCCESS"));
    }

    // Log the Repository URL here
    m_logger.log(Level.INFO, getRepositoryURLMessage());
  }

  void performRestore() throws EMConfigException
  {
    // Deconfigure first
    performDeconfiguration();

    // Services and DB Control are started from the source home SRC_OH, not ORACLE_HOME.
    if (ParamsManager.getFlag("-cluster"))
    {
      // Start clusterware services on Windows
      if (onWindows && !PlatformInterface.serviceCommand(4,
                                                         ParamsManager.getNodeList(), ParamsManager.getSIDList(),
                                                         ParamsManager.getParam("SRC_OH")))
      {
        String errorMsg = ResourceBundleManager.getString("FAILED_TO_CREATE_SERVICE_ON_WINDOWS");
        m_logger.log(Level.SEVERE, errorMsg);
        throw new EMConfigException(errorMsg);
      }

      if (! DBControlUtil.startOMS(ParamsManager.getNodeList(), ParamsManager.getSIDList(),
                                   ParamsManager.getParam("SRC_OH")))
      {
        String errorMsg = ResourceBundleManager.getString("ERROR_START_OMS");
        throw new EMConfigException(errorMsg);
      }
    }
    else
    {
      // Start dbcontrol services on Windows
      if (onWindows && !PlatformInterface.serviceCommand(4,
                                                         ParamsManager.getLocalHost(),
                                                         ParamsManager.getLocalSID(false),
                                                         ParamsManager.getParam("SRC_OH")))
      {
        String errorMsg = ResourceBundleManager.getString("FAILED_TO_CREATE_SERVICE_ON_WINDOWS");
        m_logger.log(Level.SEVERE, errorMsg);
        throw new EMConfigException(errorMsg);
      }

      // Check if the emagent could be started
      if (! DBControlUtil.startOMS(ParamsManager.getLocalHost(),
                                   ParamsManager.getLocalSID(false),
                                   ParamsManager.getParam("SRC_OH")))
      {
        String errorMsg = ResourceBundleManager.getString("ERROR_START_OMS");
        throw new EMConfigException(errorMsg);
      }
    }
    m_logger.log(Level.INFO, ResourceBundleManager.getString("START_OMS_SUCC"));

    // Remove shortcut from Windows start menu
    if (onWindows)
    {
      if (!removeDBConsoleShortcut())
          m_logger.log(Level.WARNING, ResourceBundleManager.getString("DBC_SHORTCUT_REMOVAL_FAILURE"));
      else
          m_logger.log(Level.CONFIG, ResourceBundleManager.getString("DBC_SHORTCUT_REMOVAL_SUCCESS"));

    }

    // When restoring, print out the source oracle home's URL
    m_logger.log(Level.INFO, getRepositoryURLMessage(ParamsManager.getParam("SRC_OH")));
  }

  void performReconfiguration() throws EMConfigException
  {
    // With the dbcontrol flag only the agent nodes are restarted. Ports, readme and shortcuts are
    // left as they are.
    if (ParamsManager.getFlag("dbcontrol"))
    {
      performDbcReconfiguration();
      return;
    }

    areDbcPortsFree();
    addPortEntries();

    if (ParamsManager.getFlag("-cluster"))
    {
      // Check if the emagent could be started
      if (! DBControlUtil.startOMS(ParamsManager.getNodeList(), ParamsManager.getSIDList(),
                                   ParamsManager.getParam("ORACLE_HOME")))
      {
        String errorMsg = ResourceBundleManager.getString("ERROR_START_OMS");
        m_logger.log(Level.SEVERE, errorMsg);
        throw new EMConfigException(errorMsg);
      }
      m_logger.log(Level.INFO, ResourceBundleManager.getString("START_OMS_SUCC"));
    }
    else
    {
      // Check if the emagent could be started
      if (! DBControlUtil.startOMS(ParamsManager.getLocalHost(),
                                   ParamsManager.getLocalSID(false),
                                   ParamsManager.getParam("ORACLE_HOME")))
      {
        String errorMsg = ResourceBundleManager.getString("ERROR_START_OMS");
        m_logger.log(Level.SEVERE, errorMsg);
        throw new EMConfigException(errorMsg);
      }
    }

    // Append the dbcontrol URL to the readme.txt
    if (!logDBConsoleURL())
    {
      m_logger.log(Level.CONFIG, "Failed to append DBConsole URL to readme.txt");
    }

    // On Windows create shortcut in start menu after config successful
    if (onWindows)
    {
      if (!createDBConsoleShortcut())
          m_logger.log(Level.WARNING, ResourceBundleManager.getString("DBC_SHORTCUT_CREATION_FAILURE"));
      else
          m_logger.log(Level.CONFIG, ResourceBundleManager.getString("DBC_SHORTCUT_CREATION_SUCCESS"));

    }
    // Log the Repository URL here
    m_logger.log(Level.INFO, getRepositoryURLMessage());
  }

  void performDbcReconfiguration() throws EMConfigException
  {
    areDbcPortsFree();

    // Start the dbcontrol instance on the agent nodes
    String[] nodeList = ParamsManager.getAgentNodeList();
    String[] sidList = ParamsManager.getAgentSIDList();
    String oracleHome = ParamsManager.getParam("ORACLE_HOME");

    // Check if the emagent could be started
    if (! DBControlUtil.startOMS(nodeList, sidList, oracleHome))
    {
      String errorMsg = ResourceBundleManager.getString("ERROR_START_OMS");
      m_logger.log(Level.SEVERE, errorMsg);
      throw new EMConfigException(errorMsg);
    }
    m_logger.log(Level.INFO, ResourceBundleManager.getString("START_OMS_SUCC"));

    // Create Start menu shortcuts on all agent nodes
    if (onWindows)
    {
      if (!createDBConsoleShortcut(nodeList, sidList))
        m_logger.log(Level.WARNING, ResourceBundleManager.getString("DBC_SHORTCUT_CREATION_FAILURE"));
      else
        m_logger.log(Level.CONFIG, ResourceBundleManager.getString("DBC_SHORTCUT_CREATION_SUCCESS"));
    }
  }

  void restoreSharedFiles()
  {
    // Restore emd.properties, emoms.properties and targets.xml in EM_HOME
    // from their .emca.tmp copies

    if (ParamsManager.getFlag("-config") ||
        ParamsManager.getFlag("-addInst") ||
        ParamsManager.getFlag("-upgrade"))
    {
      // Restoration runs only for -config, -addInst and -upgrade.
      String emHome = ParamsManager.getParam("EM_HOME");
      String fileToRestore = emHome + File.separator + IEMCAConstants.EMD_PROPS;
      String fileToBackup = fileToRestore + ".emca.tmp";

      // For emd.properties and emoms.properties, a missing .emca.tmp copy leads to the live file
      // being deleted. Otherwise the copy is put back and is removed only if that succeeded.
      if (! new File(fileToBackup).exists())
      {
        new File(fileToRestore).delete();
      }
      else if (FileUtil.backupFile(fileToBackup, fileToRestore))
      {
        new File(fileToBackup).delete();
      }

      fileToRestore = emHome + File.separator + IEMCAConstants.EMOMS_PROPS;
      fileToBackup = fileToRestore + ".emca.tmp";
      if (! new File(fileToBackup).exists())
      {
        new File(fileToRestore).delete();
      }
      else if (FileUtil.backupFile(fileToBackup, fileToRestore))
      {
        new File(fileToBackup).delete();
      }

      fileToRestore = emHome + File.separator + IEMCAConstants.TARGETS_XML;
      fileToBackup = fileToRestore + ".emca.tmp";
      // targets.xml is only restored from its copy. Without a copy the live file is kept, unlike
      // the two files above.
      if (FileUtil.backupFile(fileToBackup, fileToRestore))
      {
        new File(fileToBackup).delete();
      }
    }
  } // function restoreSharedFiles()

  boolean addPortEntries()
  {
    //add the ports in use to [oracle_home]/install/portlist.ini
    String portFile = ParamsManager.getParam("ORACLE_HOME") + File.separator +
                      IEMCAConstants.PORT_LIST_INI;

    // Use DB_UNIQUE_NAME for cluster databases, the local SID otherwise
    String sid = null;
    if (ParamsManager.getFlag("-cluster"))
    {
      sid = ParamsManager.getParam("DB_UNIQUE_NAME");
    }
    else
    {
      sid = ParamsManager.getLocalSID(false);
    }

    String localNode = ClusterUtil.getLocalNode();
    String dbcSid = getDBCSid(ParamsManager.getParam("ORACLE_HOME"), localNode, null);
    PortManager pmgr = new PortManager();

    // The entry label uses sid, which is DB_UNIQUE_NAME in a cluster. The port value comes from
    // the parameter keyed by the DB Control SID, e.g. DBCONTROL_HTTP_PORT_orcl1.
    pmgr.addPortEntries(portFile,
                        ResourceBundleManager.getString("EM_HTTP_PORT",
                                                        new String[] {sid}),
                        ParamsManager.getParam("DBCONTROL_HTTP_PORT" + "_" + dbcSid) );

    pmgr.addPortEntries(portFile,
                        ResourceBundleManager.getString("EM_AGENT_PORT",
                                                        new String[] {sid}),
                        ParamsManager.getParam("AGENT_PORT" + "_" + dbcSid));

    // Distribute the portlist.ini to other nodes as well
    if (ParamsManager.getFlag("-cluster") &&
        !ClusterUtil.copyFileToCluster(portFile, ParamsManager.getDBCNodeList()))
    {
      // The local portlist.ini is already updated when the copy to the cluster fails.
      m_logger.log(Level.CONFIG, "Error copying portlist.ini to all cluster nodes");
      return false;
    }

    return true;
  }

  boolean removePortEntries()
  {
    //remove the DB Control ports from [oracle_home]/install/portlist.ini
    String portFile = ParamsManager.getParam("ORACLE_HOME") + File.separator +
                      IEMCAConstants.PORT_LIST_INI;

    // Use DB_UNIQUE_NAME for cluster databases, the local SID otherwise
    String sid = null;
    if (ParamsManager.getFlag("-cluster"))
    {
      sid = ParamsManager.getParam("DB_UNIQUE_NAME");
    }
    else
    {
      sid = ParamsManager.getLocalSID(false);
    }

    PortManager pmgr = new PortManager();
    String httpPortToRemovePropertyName =
                                    ResourceBundleManager.getString("EM_HTTP_PORT",
                                                                    new String[] {sid});
    String em_agent_property_name =
                                    ResourceBundleManager.getString("EM_AGENT_PORT",
                                                                    new String[] {sid});
    // Entries are removed by label alone; the port value is not needed.
    pmgr.removePortEntries(portFile, httpPortToRemovePropertyName);

    //to unreserve the agent port in the portlist.ini
    pmgr.removePortEntries(portFile, em_agent_property_name);

    // Distribute the portlist.ini to other nodes as well
    if (ParamsManager.getFlag("-cluster") &&
        !ClusterUtil.copyFileToCluster(portFile, ParamsManager.getNodeList()))
    {
      m_logger.log(Level.CONFIG, "Error copying portlist.ini to all cluster nodes");
      return false;
    }
    return true;
  } // end of removePortEntries


  boolean logDBConsoleURL()
  {
    String emHome = ParamsManager.getParam("EM_HOME");
    String fileToRestore = emHome + File.separator + IEMCAConstants.README_TXT;
    String fileToBackup = fileToRestore + ".emca.tmp";
    File readMeFile = new File(fileToRestore);

    if ( !readMeFile.exists()) // readme.txt is not there
    {
      m_logger.log(Level.CONFIG, readMeFile.getAbsolutePath() + " does not exist; creating it now.");
      try
      {
        // A missing readme.txt is created empty, so addUrl has a file to back up and rewrite.
        readMeFile.createNewFile();
      }
      catch (Exception e)
      {
        m_logger.log(Level.CONFIG, "Error creating " + readMeFile.getAbsolutePath(), e);
        return false;
      }
    }

    // Use DB_UNIQUE_NAME for cluster databases, the local SID otherwise
    String sid = null;
    if (ParamsManager.getFlag("-cluster"))
    {
      sid = ParamsManager.getParam("DB_UNIQUE_NAME");
    }
    else
    {
      sid = ParamsManager.getLocalSID(false);
    }

    // Example: sid orcl gives "(orcl) ". This is formatted into the DBCONTROL_URL heading that
    // addUrl uses to find older entries.
    String prefix = "(" + sid + ") ";
    String localNode = ClusterUtil.getLocalNode();
    // The URL is read from the emd.properties of the DB Control SID on the local node.
    String sidToLookAt = getDBCSid(ParamsManager.getParam("ORACLE_HOME"), localNode, null);
    String url = getRepositoryURL(sidToLookAt);

    return addUrl(fileToRestore,
                  ResourceBundleManager.getString("DBCONTROL_URL",
                                                  new String[] {prefix}), url);
  }

  boolean createDBConsoleShortcut()
  {
    String[] nodeList = null;
    String[] sids = null;

    if (ParamsManager.getFlag("-cluster"))
    {
      nodeList = ParamsManager.getDBCNodeList();
      sids = ParamsManager.getDBCSIDList();

      return createDBConsoleShortcut(nodeList, sids);
    }
    else
    {
      String emHome = ParamsManager.getParam("EM_HOME");
      // The -cluster flag is false in this branch, so the non-cluster local SID is used.
      String sid = ParamsManager.getLocalSID(ParamsManager.getFlag("-cluster"));

      return PlatformInterface.createStartMenuShortcut("Database Control - " + sid,
                                                       getRepositoryURL(sid), emHome);
    }
  }

  boolean createDBConsoleShortcut(String[] nodeList, String[] sids)
  {
    // Don't do anything if not on Windows
    // These shortcuts are only created for cluster operations
    if (!onWindows || !ParamsManager.getFlag("-cluster") ||
        nodeList == null || nodeList.length == 0 ||
        sids == null || sids.length == 0)
    {
      // Not on Windows, outside a cluster, or with empty lists, there is nothing to do, and that
      // counts as success.
      return true;
    }

    boolean allCreated = true;
    String emHome = ParamsManager.getParam("EM_HOME");
    String oracleHomeShortcutLocation = PlatformInterface.getOracleHomeShortcutLocation(emHome);

    // Create Start menu shortcuts on all given nodes
    // The naming convention used is 'Database Control - [Instance name]'
    for (int i = 0; i < nodeList.length; i++)
    {
      // sids[i] pairs with nodeList[i], so sids must be at least as long as nodeList.
      String shortcutName = "Database Control - " + sids[i];
      String hostName = ClusterUtil.getHostName(nodeList[i]);

      String repositoryURL = getRepositoryURL(hostName, nodeList[i], sids[i]);

      // Create the shortcut file in the host's state directory
      String stateDir = FileUtil.getStateDir(emHome, hostName, nodeList[i], sids[i]);
      String shortcutFile = stateDir + File.separator + shortcutName;
      // The file is written under the name without .url, then copied and deleted with .url
      // appended.
      String remoteShortcutFile = shortcutFile + ".url";
      String shortcutFileLocation = oracleHomeShortcutLocation + File.separator +
                                    shortcutName + ".url";

      PlatformInterface.createShortcutFile( shortcutFile, repositoryURL, emHome);

      // Copy it to the shortcut location on the node, then drop the local copy
      if (!ClusterUtil.copyFileToNode(remoteShortcutFile,
                                      nodeList[i], shortcutFileLocation))
      {
        m_logger.log(Level.CONFIG, "Unable to create Database Control shortcut on node: "+hostName);
        allCreated = false;
      }
      else
        m_logger.log(Level.CONFIG, "Database Control shortcut on " +hostName +" created successfully");

      // The local file is deleted whether or not the copy succeeded. One failed node does not stop
      // the rest, but the result is false.
      new File(remoteShortcutFile).delete();
    }

    return allCreated;
  }

  boolean removeDBConsoleShortcut()
  {
    String[] nodeList = null;
    String[] sids = null;

    if (ParamsManager.getFlag("-cluster"))
    {
      nodeList = ParamsManager.getDBCNodeList();
      sids = ParamsManager.getDBCSIDList();

      return removeDBConsoleShortcut(nodeList, sids);
    }
    else
    {
      String emHome = ParamsManager.getParam("EM_HOME");
      String sid = ParamsManager.getLocalSID(ParamsManager.getFlag("-cluster"));

      return PlatformInterface.removeStartMenuShortcut("Database Control - " + sid, emHome);
    }
  }

  boolean removeDBConsoleShortcut(String[] nodeList, String[] sids)
  {
    // Don't do anything if not on Windows
    // These shortcuts are only removed for cluster operations
    if (!onWindows || !ParamsManager.getFlag("-cluster") ||
        nodeList == null || nodeList.length == 0 ||
        sids == null || sids.length == 0)
    {
      return true;
    }

    boolean allRemoved = true;
    String emHome = ParamsManager.getParam("EM_HOME");
    String shortcutName = null;
    String hostName = null;
    String oracleHomeShortcutLocation = PlatformInterface.getOracleHomeShortcutLocation(emHome);

    // Remove Start menu shortcuts on all given nodes
    // The naming convention used is 'Database Control - [Instance name]'
    for (int i = 0; i < nodeList.length; i++)
    {
      shortcutName = "Database Control - " + sids[i];
      hostName = ClusterUtil.getHostName(nodeList[i]);

      String shortcutFileLocation = oracleHomeShortcutLocation + File.separator +
                                    shortcutName + ".url";

      // A failed removal is logged and the loop goes on to the remaining nodes.
      if (!ClusterUtil.removeFileFromNode(nodeList[i], shortcutFileLocation))
      {
        m_logger.log(Level.CONFIG, "Unable to remove the Database Control shortcut from node: "+hostName);
        allRemoved = false;
      }
      else
        m_logger.log(Level.CONFIG, "Database Control shortcut on " +hostName +" removed successfully");
    }

    return allRemoved;
  }


  boolean setAutomaticBackup()
  {
    // The database target must be in the repository before the backup job is submitted. If it is
    // not found, or the lookup fails, an emctl upload is tried first, and a failed upload stops
    // the setup.
    if (!isDatabaseTargetInDB())
    {
      // upload the data
      if (!uploadTarget())
      {
        m_logger.log(Level.CONFIG, "Failed to upload database target");
        return false;
      }
    }

    String osUser = ParamsManager.getParam("HOST_USER");
    String osPwd = ParamsManager.getParam("HOST_USER_PWD");
    String backupHour = ParamsManager.getParam("BACKUP_HOUR");
    String backupMin = ParamsManager.getParam("BACKUP_MINUTE");
    String host = ParamsManager.getParam("HOST");
    String userpwd = ParamsManager.getParam("SYS_PWD");
    String user = "SYS";
    String globalDbName = ParamsManager.getParam("GLOBAL_DB_UNIQUE_NAME");
    String uniqDbName = ParamsManager.getParam("DB_UNIQUE_NAME");
    String jobName = "BACKUP_" + globalDbName;

    String oracleHome = ParamsManager.getParam("ORACLE_HOME");
    String sid = ParamsManager.getLocalSID(ParamsManager.getFlag("-cluster"));
    SQLEngine engine = GeneralUtil.initSQLEngine(oracleHome, sid, user, userpwd, "SYSDBA");

    // A false return is only logged by performConfiguration and does not abort configuration.
    if (engine == null)
    {
      m_logger.log(Level.WARNING, ResourceBundleManager.getString("ERROR_INIT_SQLENGINE"));
      return false;
    }

    String logMode = null;
    String emdArchiveMode = "YES";

    try
    {
      String sqlStr = "select log_mode from v$database";
      String[] rows = engine.executeQuery(sqlStr);

      if (rows != null && rows.length > 0)
      {
        logMode = rows[0];

        // emdArchiveMode is "YES" when the database is in NOARCHIVELOG mode and "NO" otherwise. An
        // empty result or a failed query falls back to "YES", the no-archivelog setting.
        if (logMode.equalsIgnoreCase("NOARCHIVELOG"))
          emdArchiveMode = "YES";
        else
          emdArchiveMode = "NO";
      }
      else
      {
        m_logger.log(Level.CONFIG, "Log mode not set, will use No-Archivelog as default");
        emdArchiveMode = "YES";
      }
    }
    catch (Exception ex)
    {
      m_logger.log(Level.CONFIG, "Unable to get the log mode, will use No-Archivelog as default", ex);
      emdArchiveMode = "YES";
    }

    // get a sequence number and append it to the job name
    try
    {
      // lpad makes the sequence value six digits wide. Example: nextval 42 gives "000042", so the
      // job becomes BACKUP_<global name>_000042. If the query fails, the name is used without a
      // suffix.
      String[] seq = engine.executeQuery("select lpad ( sysman.db_job_sequence.nextval, 6, '0' ) from dual");
      jobName = jobName + "_" + seq[0];
    }
    catch (Exception e)
    {
      m_logger.log(Level.CONFIG, "Unable to get the db_sequence", e);
    }

    try
    {
      m_logger.log(Level.CONFIG, "Executing automatic backup setup ...");

      String targetType = ParamsManager.getFlag("-cluster") ?
                          "rac_database": "oracle_database";
      String connectDesc = "";
      if (ParamsManager.getFlag("-cluster"))
      {
        connectDesc = ClusterUtil.getClusterDesc(ParamsManager.getNodeList(),
                                         ParamsManager.getParam("PORT"),
                                         ParamsManager.getParam("SERVICE_NAME"));
      }
      else
      {
        connectDesc = GeneralUtil.getConnectDesc(ParamsManager.getParam("HOST"),
                             ParamsManager.getParam("PORT"),
                             ParamsManager.getParam("SERVICE_NAME"),
                             ParamsManager.getLocalSID(false));
      }

      // The role written into the job is NORMAL when no SYS password was given and SYSDBA
      // otherwise. Text values placed inside quotes are escaped with escapeSqlLiteral.
      String sysRole = "SYSDBA";

      // Without a SYS password the job connects with the NORMAL role
      if (userpwd == null || userpwd.length() == 0)
      {
        sysRole = "NORMAL";
      }

      // The passwords are passed as bind variables
      String sqlStr =
          "BEGIN " +
              "SYSMAN.MGMT_REC.submit_out_of_box_backup ( " +
                  "'" + escapeSqlLiteral(osUser) + "', " +       // agent user
                  "?, " +                                  // os pwd
                  "'" + user + "', " +                     // db user
                  "?, " +                                  // db pwd
                  "'" + sysRole + "', " +                  // db role
                  "'" + escapeSqlLiteral(connectDesc) + "', " +  // connect desc
                  "'" + escapeSqlLiteral(uniqDbName) + "', " +   // db unique name
                  "'" + escapeSqlLiteral(globalDbName) + "', " + // global db name
                  "'" + targetType + "', " +               // target type
                  "'" + escapeSqlLiteral(jobName) + "', " +      // job name parameter
                  "'Backup Job', " +                       // job description
                  backupHour + ", " +                      // 1st execution hour
                  backupMin +
                  ", '" + emdArchiveMode + "' ); " +       // log mode flag
          "END; ";

      m_logger.log(Level.CONFIG, "Automatic backup sql: " + sqlStr);

      // The password travels as "SYS_PWD=" + value, so a missing one is turned into an empty
      // string first rather than the text null.
      if (userpwd == null) userpwd = "";

      // Both passwords are handed over by name next to the statement instead of being written into
      // it. A false result fails the backup setup without an exception.
      if ( !PlatformInterface.executeEmcaDbUtil(oracleHome, sid, user, "SYSDBA", userpwd, sqlStr,
              new String[] {"HOST_USER_PWD", "SYS_PWD"},
              new String[] {"HOST_USER_PWD=" + osPwd,
                                    "SYS_PWD=" + userpwd}))
        return false;

      m_logger.log(Level.CONFIG, "Finished executing automatic backup setup");
      return true;
    }
    catch (Exception ex)
    {
      m_logger.log(Level.CONFIG, ex.getMessage(), ex);
      return false;
    }
  }

  boolean isDatabaseTargetInDB()
  {
    String pwd = ParamsManager.getParam("SYSMAN_PWD");
    SQLEngine engine = GeneralUtil.initSQLEngine(ParamsManager.getParam("ORACLE_HOME"),
                                                 ParamsManager.getLocalSID(ParamsManager.getFlag("-cluster")),
                                                 "SYSMAN", pwd);

    // A connection failure is reported as not present, which leads setAutomaticBackup to attempt
    // an upload.
    if (engine == null)
    {
      m_logger.log(Level.WARNING, ResourceBundleManager.getString("ERROR_INIT_SQLENGINE"));
      return false;
    }

    // The target type differs for cluster databases
    String targetName = ParamsManager.getParam("DB_UNIQUE_NAME");
    String targetType = "";

    if (ParamsManager.getFlag("-cluster"))
    {
      targetType = "rac_database";
    }
    else
    {
      targetType = "oracle_database";
    }

    // look up the database target in the repository
    try
    {
      // Only the target name is escaped. The type is one of the two fixed values above.
      String query = "select target_name from mgmt_targets where target_name='" + escapeSqlLiteral(targetName) + "' and target_type='" + targetType + "'";
      String[] strArray = engine.executeQuery(query);

      if (strArray == null || strArray.length == 0)
      {
        return false;
      }
    }
    catch (Exception ex)
    {
      m_logger.log(Level.CONFIG, ex.getMessage(), ex);
      return false;
    }

    return true;
  }

  /*
   * Doubles single quotes so that the value can be placed inside a quoted SQL literal
   */
  static String escapeSqlLiteral(String value)
  {
    // Null stays null. Otherwise each single quote is doubled, e.g. it's becomes it''s.
    if (value == null)
      return null;

    return value.replace("'", "''");
  }

  boolean uploadTarget()
  {
    // Up to five upload attempts are made. On Windows each attempt, the first included, is
    // preceded by a 30-second wait, so up to 150 seconds of waiting before giving up. An
    // interrupted wait is logged and the attempt still runs.
    int i = 0;

    // if emctl upload failed, retry 5 times
    for (i = 0; i < 5; i++)
    {
      // On Windows wait before each upload attempt
      if (onWindows)
      {
        try
        {
          Thread.sleep(30000);
        }
        catch (Exception e)
        {
          m_logger.log(Level.CONFIG, "Error while waiting before attempting to upload data");
          m_logger.log(Level.CONFIG, e.getMessage(), e);
        }
      }
      if (PlatformInterface.executeEMCTL(new String[] {"upload"},
                                         ParamsManager.getLocalSID(ParamsManager.getFlag("-cluster")),
                                         ParamsManager.getParam("ORACLE_HOME")))
      {
        m_logger.log(Level.CONFIG, "emctl upload succeeded");
        return true;
      }
    }

    return false;
  }

  /**
   * Gets the EM repository URL message for the DB Control configured
   * in the given oracle home.
   */
  public static String getRepositoryURLMessage(String emOracleHome)
  {
    // The SID lookup and the state directory both use the given home, so the URL comes from that
    // home.
    String sid = getDBCSid(emOracleHome, ClusterUtil.getLocalNode(), null);
    Properties emProps = getEMDProperties(emOracleHome, sid);
    String url = DBControlUtil.getRepositoryURL(emProps);

    return ResourceBundleManager.getString("DISPLAY_REPOS_URL", new String[] { url });
  }

  /*
   * Gets the EM repository url Message
   */
  public static String getRepositoryURLMessage()
  {
    String dbcSid = getDBCSid(ParamsManager.getParam("ORACLE_HOME"), ClusterUtil.getLocalNode(), null);
    return ResourceBundleManager.getString("DISPLAY_REPOS_URL", new String[] { getRepositoryURL(dbcSid) });
  }

  /*
   * Gets the EM repository end point url given a specific DBC SID
   */
  public static String getRepositoryURL(String dbcSid)
  {
    Properties emProps = getEMDProperties(dbcSid);

    return DBControlUtil.getRepositoryURL(emProps);
  }

  /*
   * Gets the EM repository end point url given a specific host, node and DBC SID
   */
  String getRepositoryURL(String host, String node, String dbcSid)
  {
    String emHome = ParamsManager.getParam("EM_HOME");
    String stateDir = FileUtil.getStateDir(emHome, host, node, dbcSid);
    Properties emProps = FileUtil.getProperties(stateDir + File.separator +
                                                    IEMCAConstants.EMD_PROPS);

    return DBControlUtil.getRepositoryURL(emProps);
  }

  /*
   * Gets the emd.properties of the local node/SID combination
   */
  static Properties getEMDProperties(String dbcSid)
  {
    String oracleHome = ParamsManager.getParam("ORACLE_HOME");

    return getEMDProperties(oracleHome, dbcSid);
  }

  /*
   * Gets the emd.properties of the local node/SID combination given the Oracle Home
   */
  static Properties getEMDProperties(String oracleHome, String dbcSid)
  {
    String host = ParamsManager.getLocalHost();
    // The local node name depends on the -cluster flag.
    String localNode = ClusterUtil.getLocalNode(
                        ParamsManager.getFlag("-cluster"));
    String stateDir = FileUtil.getStateDir(oracleHome, host, localNode, dbcSid);
    Properties emdProps = FileUtil.getProperties(stateDir +
                                                      File.separator + IEMCAConstants.EMD_PROPS);

    return emdProps;
  }

  /**
   * Writes the cluster connect descriptor as emdRepConnectDescriptor into the
   * emoms.properties of every DB Control instance other than MODIFY_SID and
   * copies the file to the cluster nodes.
   * @return false if a host name could not be resolved or a file could not be
   *         written or copied
   */
  boolean updateConfigFilesForModifyNode()
  {
    String emHome = ParamsManager.getParam("EM_HOME");
    String[] nodeList = ParamsManager.getDBCNodeList();
    String[] sidList = ParamsManager.getDBCSIDList();
    String[] targetNodes = nodeList;
    String connectDescriptor = null;
    Properties props = null;
    String host = ParamsManager.getParam("MODIFY_NODE");

    m_logger.log(Level.CONFIG, "Updating emdRepConnectDescriptor in all state directories");

    // Get the emdRepConnectDescriptor for the RAC instances in the RAC DB
    if (ParamsManager.getFlag("-deleteInst") && !ParamsManager.getFlag("-deleteInstMode")
        && !ParamsManager.getFlag("MULTIPLE_RAC_INSTANCES"))
    {
      // Leave the deleted node out of the connect descriptor and the copy targets
      targetNodes = GeneralUtil.removeNodeFromList(targetNodes, host);
      // Only a plain delete without MULTIPLE_RAC_INSTANCES builds the descriptor without
      // MODIFY_NODE. Delete-add mode keeps all nodes.
      connectDescriptor = ClusterUtil.getClusterDesc(nodeList, ParamsManager.getParam("PORT"),
                                                     ParamsManager.getParam("SERVICE_NAME"),
                                                     host);
    }
    else
    {
      connectDescriptor = ClusterUtil.getClusterDesc(nodeList, ParamsManager.getParam("PORT"),
                                                   ParamsManager.getParam("SERVICE_NAME"));
    }

    // nodeList and sidList are parallel, so sidList must be at least as long as nodeList.
    for (int i = 0; i < nodeList.length; i++)
    {
      // Skip the instance being added or deleted
      if (sidList[i].equals(ParamsManager.getParam("MODIFY_SID")) )
      {
        continue;
      }

      // host is reused here. Before the loop it held MODIFY_NODE, which was used for the
      // descriptor.
      host = ClusterUtil.getHostName(nodeList[i]);

      if (host == null)
        return false;

      // read the emoms.properties file in the state directory
      String emomsPath = FileUtil.getStateDir(emHome, host, nodeList[i], sidList[i]) +
                         File.separator + IEMCAConstants.EMOMS_PROPS;
      props = FileUtil.getProperties(emomsPath);

      // An unreadable emoms.properties is logged and skipped without failing the update.
      if (props != null)
      {
        props.setProperty("oracle.sysman.eml.mntr.emdRepConnectDescriptor", connectDescriptor);

        if (!FileUtil.writeProperties(props, emomsPath))
        {
          // Returns at the first failure. Files already written for earlier instances stay
          // written.
          return false;
        }

        // Each updated file is pushed to every node in targetNodes, which excludes MODIFY_NODE in a
        // plain delete.
        if (!ClusterUtil.copyFileToCluster(emomsPath, targetNodes))
          return false;
      }
      else
      {
        String errorMsg = ResourceBundleManager.getString("ERROR_READ_FILE",
                                                          new String[]
                          {emomsPath});
        m_logger.log(Level.SEVERE, errorMsg);
      }
    }

    return true;
  }

  /**
   * Checks that ports required for dbControl are free to use.
   * Throws an EMConfigException listing the ports in use, unless -view is given.
   */
  void areDbcPortsFree() throws EMConfigException
  {
    // Busy ports from each check are collected as text, and a single exception is raised at the
    // end.
    String portsNotFree = "";
    String dbcSid = null;
    String[] dbcSids = null;
    String node = null;

    if (ParamsManager.getFlag("-config") ||
        ParamsManager.getFlag("ports"))
    {
      node = ClusterUtil.getLocalNode();
      dbcSid = getDBCSid(ParamsManager.getParam("ORACLE_HOME"), node, null);
      dbcSids = new String[] { dbcSid };

      try
      {
        // Check each sid of the db to see if its ports are free
        areDbcPortsFree(dbcSids, false);
      }
      catch(EMConfigException e)
      {
        portsNotFree = e.getLocalizedMessage();
      }
    }
    else if (ParamsManager.getFlag("-addInst") ||
             ParamsManager.getFlag("-deleteInstMode"))
    {
      // Check if the ports are free for the new instance
      dbcSids = null;
      node = ParamsManager.getParam("MODIFY_NODE");
      dbcSid = ParamsManager.getParam("MODIFY_SID");
      String localNode = ClusterUtil.getLocalNode();

      if (ParamsManager.getFlag("-deleteInstMode"))
      {
        node = ParamsManager.getParam("DEL_ADD_INST_NODE");
        dbcSid = ParamsManager.getParam("DEL_ADD_INST_SID");
      }

      if (!node.equals(localNode))
      {
        return; // no point in checking the availability of ports on a system
                // on which we are not adding a new DB instance
      }

      try
      {
        areDbcPortsFree(new String[] {dbcSid}, true);
      }
      catch(EMConfigException e)
      {
        portsNotFree = e.getLocalizedMessage();
      }
    }
    else if (ParamsManager.getFlag("-reconfig") &&
             ParamsManager.getFlag("dbcontrol"))
    {
      String localNode = ClusterUtil.getLocalNode();
      String em_node = ParamsManager.getParam("EM_NODE");
      String em_sid = ParamsManager.getParam("EM_SID");
      String[] nodeList = ParamsManager.getAgentNodeList();
      String[] sidList = ParamsManager.getAgentSIDList();

      // On one node, both the full check for EM_SID and the agent-only check can run. Their lists
      // are joined with a space.
      portsNotFree = "";

      // Check for EM_NODE/SID - RECONFIG mode
      if (localNode.equals(em_node))
      {
        try
        {
          areDbcPortsFree(new String[] { em_sid }, false);
        }
        catch(EMConfigException e)
        {
          portsNotFree = e.getLocalizedMessage();
        }
      }

      // Check for agent nodes/SID
      if (GeneralUtil.isElemInList(localNode, nodeList))
      {
        String[] sids = ParamsManager.getSids(localNode, nodeList, sidList);

        if (sids != null)
        {
          try
          {
            areDbcPortsFree(sids, true); // Only check the agent's port
          }
          catch(EMConfigException e)
          {
            if (portsNotFree.length() != 0)
              portsNotFree += " ";
            portsNotFree += e.getLocalizedMessage();
          }
        }
      }

    }

    if (portsNotFree != null && portsNotFree.length() > 0)
    {
      String errorMsg = ResourceBundleManager.getString("ERROR_CANNOT_START_OMS") +
                     " " + ResourceBundleManager.getString("PORTS_STILL_IN_USE", new String[]{"["+portsNotFree+"]"});

      // With -view, busy ports only produce a warning.
      if (!ParamsManager.getFlag("-view"))
        throw new EMConfigException(errorMsg);
      else
        m_logger.log(Level.WARNING, errorMsg);
    }
  }

  /**
   * For all ports of all sids, check if they are free to use.
   * Throws an EMConfigException listing the ports in use.
   * @param sidList
   * @param onlyChkAgentPort only check the agent port
   */
  void areDbcPortsFree(String[] sidList, boolean onlyChkAgentPort) throws EMConfigException
  {
    Vector propList = null;
    String propListEntry = null;
    String sid = null;
    boolean allPortsFree = true;
    String unavailablePorts = "";

    // A null list checks nothing. Null or empty SIDs are skipped.
    if (sidList == null)
        return;

    // Check each sid of the db to see if its ports are free
    for (int i = 0; i < sidList.length; i++)
    {
      sid = sidList[i];

      if (sid == null || sid.length() == 0)
        continue;

      if (onlyChkAgentPort)
      {
        propList = new Vector();
        propList.add("AGENT_PORT");
      }
      else
      {
        propList = new Vector();
        propList.add("DBCONTROL_HTTP_PORT");
        propList.add("AGENT_PORT");
        propList.add("RMI_PORT");
        propList.add("JMS_PORT");
      }

      PortManager pMgr = new PortManager();

      for (int j = 0; j < propList.size(); j++)
      {
        propListEntry = (String)propList.elementAt(j);
        // The port is read from the parameter named <property>_<sid>, e.g. AGENT_PORT_orcl1.
        String port = ParamsManager.getParam(propListEntry + "_" + sid);

        if (!pMgr.isPortFree(port))
        {
          allPortsFree = false;
          if (unavailablePorts.length() != 0)
            unavailablePorts += " ";

          // Each busy port is listed as its localized label, a colon and the port, separated by
          // spaces. Every SID is checked before the exception is thrown.
          unavailablePorts += ResourceBundleManager.getString(propListEntry) + ":" + port;
        }
      }
    }

    if (!allPortsFree)
    {
      throw new EMConfigException(unavailablePorts);
    }
  }

  /**
   * This method is responsible for priting out information about
   * the configuration status of DBControl on each node in the cluster.
   */
  public void showClusterDBCAgentMessage()
  {
    if (!ParamsManager.getFlag("-cluster"))
    {
      // If performing a non-cluster operation, just return
      return;
    }

    // The table is printed only for these operations, and only in -cluster mode with DB Control
    // being configured or already configured.
    if ( !(ParamsManager.getFlag("-config") ||
           ParamsManager.getFlag("-reconfig") ||
           ParamsManager.getFlag("-addInst") ||
           ParamsManager.getFlag("-deleteInst") ||
           ParamsManager.getFlag("-upgrade") ||
           ParamsManager.getFlag("-restore") ||
           ParamsManager.getFlag("-displayConfig")) )
    {
      // Not a cluster operation that needs this report (atleast one in the above list should be true)
      return;
    }

    if (!ParamsManager.getFlag("dbcontrol") &&
        !ParamsManager.getFlag("IS_DBCONTROL_CONFIGURED"))
    {
      // Without DBControl, no need for this option to be run
      return;
    }

    String oracleHome = ParamsManager.getParam("ORACLE_HOME");
    String[] nodeList = ParamsManager.getNodeList();
    String[] sidList = ParamsManager.getSIDList();
    String hostName, oc4jDir;
    String deleteSid = null;

    // DBCs configured on the 'MODIFY_SID' sid will not show up when doing delete operation
    if (ParamsManager.getFlag("-deleteInst"))
      deleteSid = ParamsManager.getParam("MODIFY_SID");

    String ls = System.getProperty("line.separator");
    String space = getSpace(null); // with default spacing

    String message = ls +
                     ResourceBundleManager.getString("CURRENT_CONFIGURATION") + ls +
                     ResourceBundleManager.getString("INSTANCE") + space +
                     ResourceBundleManager.getString("NODE") + space +
                     ResourceBundleManager.getString("DBCONTROL_UPLOAD_HOST") + ls +
                     "----------" + space + "----------" + space + "---------------------" + ls + ls;

    String urlNotConfigured =
      ResourceBundleManager.getString("NOT_CONFIGURED") + ls;
    boolean atLeastOneNodeUnreachable = false;

    for (int i = 0; i < nodeList.length; i++)
    {
      // With -deleteInst the instance being removed is left out of the table.
      if (deleteSid != null && deleteSid.equals(sidList[i]) )
        continue;

      hostName = ClusterUtil.getHostName(nodeList[i]);
      String propFile = FileUtil.getStateDir(oracleHome, hostName, nodeList[i], sidList[i]) +
                        File.separator + IEMCAConstants.EMD_PROPS;
      oc4jDir = FileUtil.getOC4JDir(oracleHome, hostName, nodeList[i], sidList[i]);

      message += sidList[i] +
                 getSpace(sidList[i]) +
                 nodeList[i] +
                 getSpace(nodeList[i]);

      // A row whose OC4J directory is missing in this home reports not configured without
      // contacting the node.
      if (!new File(oc4jDir).isDirectory()) // No such directory
      {
        message += urlNotConfigured;
        continue;
      }

      // First copy the file back from the node and then try and get the dbcUrl
      boolean copied = ClusterUtil.copyFileFromNode(nodeList[i], propFile, propFile);

      if (!copied)
        atLeastOneNodeUnreachable = true;

      Properties props = FileUtil.getProperties(propFile);

      if (props == null || props.size() == 0)
      {
        message += urlNotConfigured;
        continue;
      }

      String url = props.getProperty("REPOSITORY_URL");

      if (url == null)
      {
        message += urlNotConfigured;
        continue;
      }

      int sindex = -1;
      int eindex = -1;
      int strLen = 0;

      sindex = url.indexOf("http://");
      strLen = "http://".length();

      if (sindex == -1)
      {
        sindex = url.indexOf("https://");
        strLen = "https://".length();
      }

      eindex = url.lastIndexOf(":");

      if (sindex != -1 && eindex != -1)
      {
        url = url.substring(sindex + strLen, eindex);
      }
      else // invalid url in emd.properties
      {
        message += urlNotConfigured;
        continue;
      }

      // Got the host part of the url
      message += url;

      // Mark nodes whose file could not be copied
      if (!copied)
        message += " (*)";
      message += ls;
    }

    message += ls;

    // If there is at least one node which is unreachable, then show the '*' caption
    if (atLeastOneNodeUnreachable)
      message += "(*) " + ResourceBundleManager.getString("NODE_MAY_BE_DOWN") + ls;

    // Display the message
    m_logger.log(Level.INFO, message);
  } // showClusterDBCAgentMessage()

  /**
   * Util method to get the dbcSid given the ORACLE_HOME, NODE and the INSTANCE_NAME
   * It checks if the dbcontrol directory is configured in the node 'node'
   */
  static String getDBCSid(String oracleHome, String node, String ignoreInstance)
  {
    // Outside a cluster the local SID is returned without checking that DB Control is configured
    // for it.
    if (!ParamsManager.getFlag("-cluster"))
    {
      return ParamsManager.getLocalSID(false);
    }

    String hostName = ClusterUtil.getHostName(node);
    String[] sidArr = ParamsManager.getSids(node, ignoreInstance);

    if (oracleHome == null || oracleHome.length() == 0)
      oracleHome = ParamsManager.getParam("ORACLE_HOME");

    int i = 0;

    // Returns null when the node has no known SID, or when none of its SIDs has DB Console
    // configured.
    if (sidArr == null || sidArr.length == 0)
      return null; // could not find SID on this node in the ParamsManager

    for (i = 0; i < sidArr.length; i++)
    {
      if (ignoreInstance != null && ignoreInstance.equals(sidArr[i]))
        continue;

      // The first configured SID in list order is returned.
      if (DBControlUtil.isDBConsoleConfigured(sidArr[i], hostName, node, oracleHome))
        return sidArr[i];
    }

    return null;
  } // getDBCSid()

  // Padding that follows str in a column; 8 spaces for an empty value
  String getSpace(String str)
  {
    if (str == null || str.length() == 0)
      return getSpace(8);

    // Pads a value to 18 columns. Example: "orcl1" gets 13 spaces. A value of 18 or more
    // characters gets none, because getSpace(int) returns the empty string for zero or negative
    // counts.
    return getSpace(18 - str.length());
  }

  String getSpace(int number)
  {
    String result = "";

    for (int i = 0; i < number; i++)
    {
      result = result + " ";
    }

    return result;
  }

  /**
   * Writes startLine and lineToAppend followed by a blank line at the top of
   * srcFile, dropping any earlier entry that starts with startLine together
   * with the two lines after it.
   */
  public boolean addUrl(String srcFile, String startLine, String lineToAppend)
  {
    String destFile = srcFile;
    String backupSrcFile = destFile + ".emca.util.tmp";

    m_logger.log(Level.CONFIG, ResourceBundleManager.getString("UPDATE_FILE", new String[]{srcFile}));

    if (!FileUtil.backupFile(srcFile, backupSrcFile))
      return false;

    FileReader fr = null;
    FileWriter fw = null;
    BufferedReader br = null;
    BufferedWriter bw = null;
    String str = null;

    try
    {
      fr = new FileReader(srcFile);
      // This truncates the temporary copy and rewrites it. srcFile is only read here until the
      // final copy puts the result back over it.
      fw = new FileWriter(backupSrcFile);
      br = new BufferedReader(fr);
      bw = new BufferedWriter(fw);

      // Write the URL entry followed by a blank line
      m_logger.log(Level.CONFIG, "Writing the selected url to readme.txt ");
      // The new entry always goes at the top. Example: a file holding X, old-url, blank, other,
      // where X starts with startLine, becomes startLine, lineToAppend, blank, other.
      bw.write(startLine, 0, startLine.length());
      bw.newLine();
      bw.write(lineToAppend, 0, lineToAppend.length());
      bw.newLine();
      bw.newLine();

      String blankLine = null;

      while ((str = br.readLine()) != null)
      {
        // Skip adding existing line if another URL line is found
        if (str.startsWith(startLine))
        {
          // A line starting with startLine is an earlier entry written by this method. It is
          // dropped together with the next two lines, the old URL and the blank line after it, so
          // repeated runs keep a single entry. If the file ends inside such an entry, copying
          // stops there.
          m_logger.log(Level.CONFIG, "Removing existing entries from readme.txt " + str);
          // skip the URL line and the blank line after it as well

          if ( ((str = br.readLine()) == null) ||
              ((blankLine = br.readLine()) == null))
            break;

          continue;
        }

        bw.write(str, 0, str.length());
        bw.newLine();
      }
    }
    catch (Exception ex)
    {
      m_logger.log(Level.CONFIG, ResourceBundleManager.getString("ERROR_UPDATE", new String[]{srcFile}));
      return false;
    }
    finally
    {
      try
      {
        if (br != null)
        {
          br.close();
        }
      }
      catch (Exception e)
      {
      }

      try
      {
        if (bw != null)
        {
          bw.close();
        }
      }
      catch (Exception e)
      {
      }

      try
      {
        if (fr != null)
        {
          fr.close();
        }
      }
      catch (Exception e)
      {
      }

      try
      {
        if (fw != null)
        {
          fw.close();
        }
      }
      catch (Exception e)
      {
      }
    }

    try
    {
      // The rewritten text replaces srcFile only after it is complete. On any earlier failure
      // srcFile keeps its old content and the method returns false.
      FileUtil.copyFile(backupSrcFile, destFile, null, false);
      m_logger.log(Level.CONFIG, ResourceBundleManager.getString("UPDATE_COMPLETE", new String[]{destFile}));
    }
    catch (Exception e)
    {
      m_logger.log(Level.CONFIG, ResourceBundleManager.getString("ERROR_WRITE_FILE", new String[]{destFile}), e);
      return false;
    }

    // The temporary file is removed only on success.
    new File(backupSrcFile).delete();
    return true;
  }

}
