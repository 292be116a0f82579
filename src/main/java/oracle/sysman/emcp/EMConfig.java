package oracle.sysman.emcp;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.emSDK.conf.TargetInstaller;
import oracle.sysman.emSDK.emd.dtd.TargetInstance;
import oracle.sysman.emcp.exception.EMConfigException;
import oracle.sysman.emcp.resource.ResourceBundleManager;
import oracle.sysman.emcp.util.CentralAgentUtil;
import oracle.sysman.emcp.util.ClusterUtil;
import oracle.sysman.emcp.util.DBControlUtil;
import oracle.sysman.emcp.util.EMCALogManager;
import oracle.sysman.emcp.util.GeneralUtil;
import oracle.sysman.emcp.util.PortManager;

/* This is the main EMConfigAssistant class
 **/

public class EMConfig implements IEMCAConstants
{
  private static Logger m_logger = EMCALogManager.getLogger(); // NLS-OK

  /**
   * Separates joined warning messages.
   */
  private static String ls       = System.getProperty("line.separator");

  /**
   * Runs the EMConfigAssistant main functionality: pre-config, repository
   * and DBConsole configuration, followed by agent configuration and
   * post-config. Warnings from agent configuration and post-config are
   * collected and passed to the caller.
   * 
   * @throws EMConfigException
   */
  public void perform() throws EMConfigException
  {
    /*
     * Store warning in this object.
     */
    EMConfigException warning = null;

    //set up logs
    addLogFile();
    
    //Provide log file location in the Console
    //resource bundle
    final String logMsg = ResourceBundleManager.getString("OPERATION_LOGGED_AT",new String[] { EMCALogManager.getLogFile() });
    // addLogFile must run first so that getLogFile reports the file just added.
    m_logger.log(Level.INFO, logMsg);
    
    // Runs after addLogFile, so anything logged while caching goes to the files added there.
    addOracleHomeToCache();
    //set default args
    setDefaultMode();

    EMCALogManager.logMetrics("perform START"); // NLS-OK
    try
    {
      /*
       * Pre-config
       */
      EMDBPreConfig preConfig = new EMDBPreConfig();
      preConfig.invoke();

      /*
       * Configure repository
       */
      EMReposConfig reposConfig = new EMReposConfig();
      reposConfig.invoke();

      /*
       * Configure DBConsole-Consile Web Application Configuration
       */
      EMDBCConfig dbcConfig = new EMDBCConfig();
      dbcConfig.invoke();

      /*
       * Agent-Config; a warning is collected and processing continues
       */
      try
      {
        EMAgentConfig agentConfig = new EMAgentConfig();
        agentConfig.invoke();
      }
      catch (EMConfigException ce)
      {
        // A warning is kept and post-config still runs. A non-warning is rethrown by
        // processEMConfigException; it skips post-config and is wrapped by the outer catch.
        warning = processEMConfigException(warning, ce);
      }

      /*
       * Post-config; a warning is collected and processing continues
       */
      try
      {
        EMDBPostConfig postConfig = new EMDBPostConfig();
        postConfig.invoke();
      }
      catch (EMConfigException ce)
      {
        warning = processEMConfigException(warning, ce);
      }
      
      
      /*
       * Pass warning upto the caller
       */
      if (warning != null)
      {
        m_logger.log(Level.CONFIG, warning.getWarningMessage());
        m_logger.log(Level.CONFIG, "Passing warning to the caller: "); //NLS-OK
        // Warnings are thrown only after both agent config and post-config have had their turn, so
        // a warning never stops later steps.
        throw warning;
      }

      // Only reached when there was neither a failure nor a warning.
      EMCALogManager.logMetrics("perform END"); // NLS-OK
    }
    catch (Exception e)
    {
      /*
       * The collected warning is passed on unchanged
       */
      if (e.equals(warning))
      {
        // A warning thrown inside this try is caught by this same catch, so it is rethrown here
        // unchanged; without this check it would be logged as SEVERE and wrapped as a failure.
        throw warning;
      }

      // The message is null when the exception has none, and the concatenation below then gives
      // the text "null".
      String msg = e.getLocalizedMessage();
      msg = msg + System.getProperty("line.separator")
          + ResourceBundleManager.getString("REFER_LOG_FILE",new String[]{EMCALogManager.getLogFile()}); //NLS-OK

      m_logger.log(Level.SEVERE, msg);
      m_logger.log(Level.CONFIG, "Stack Trace: ", e); //NLS-OK
      throw new EMConfigException(msg);
    }
    finally
    {
      // Runs after success, warning and failure alike, so lock files are removed and the SQL
      // engine is ended on every path.
      EMCALogManager.removeLockFiles();
      GeneralUtil.endSQLEngine();
    }
  }

/**
 * Processes warning and accumulate warning messages from agent config and post config.
 * Create new EMConfigExcpetion that accumulate warning messages and return the object. 
 * 
 * @param aPrevCE previous exception object. 
 * @param aCurrCE current exception object. 
 * @return EMConfigException new exception object that accumulate warning messages.
 * @throws EMConfigException
 */
  static EMConfigException processEMConfigException(EMConfigException aPrevCE,
      EMConfigException aCurrCE) throws EMConfigException
  {
    /*
     * handle non-warning exceptions
     */
    if (!aCurrCE.isWarning())
    {
      // A non-warning error is thrown at once, and any warning collected before it is dropped.
      throw aCurrCE;
    }

    if (aPrevCE != null)
    {
      /*
       * Append both the warnings
       */
      String newWarningMessage;
      // Warnings are joined with two line separators, so "A" and then "B" give "A", a blank line,
      // "B". The flag true marks the joined exception as a warning again.
      newWarningMessage = aPrevCE.getWarningMessage() + ls + ls
          + aCurrCE.getWarningMessage();
      aCurrCE = new EMConfigException(newWarningMessage, true);
    }

    // With no earlier warning, the current exception itself is returned, not a copy.
    return aCurrCE;

  }

  
  /**
   * To configure RAC instance. By default non-cluster mode when not set
   * explicitly.
   *  
   * @param aIsClusterConfig
   */
  public void setIsClusterConfig(boolean aIsClusterConfig)
  {
    ParamsManager.setFlag("-cluster", aIsClusterConfig);
  }

  /**
   * Sets whether the EMD email is to be updated.
   * @param value
   */
  public void setUpdateEMDEmail(boolean value)
  {
    ParamsManager.setFlag("UPDATE_EMAIL", value);
  }

  /**
   * By-pass repository configuration.
   * 
   * @param aSkipRepos
   */
  public void setSkipRepos(boolean aSkipRepos)
  {
    // The flag is inverted: skipping the repository sets "create" to false.
    ParamsManager.setFlag("create", ((aSkipRepos == true) ? false
        : true));
  }

  /**
   * set whether ASM is used or not.
   * 
   * @param aUsesASM
   */
  public void setUsesASM(boolean aUsesASM)
  {
    // Not supported currently
  }

  /**
   * Set central agent mode
   * 
   * @param aIsCentralAgentMode
   */
  public void setIsCentralMode(boolean aIsCentralAgentMode)
  {
    ParamsManager.setFlag("centralAgent",
        aIsCentralAgentMode);
  }

  /**
   * Sets to perform auto backup before running EMCA
   * 
   * @param aAutomaticBackup
   */
  public void setAutomaticBackup(boolean aAutomaticBackup)
  {
    ParamsManager.setFlag("-backup", aAutomaticBackup);
  }

  /**
   * Set instance name which is being removed from EM.
   * 
   * @param aDeletingSid
   *          instance name to be deleted
   */
  public void setDeleteDB(String aDeletingSid)
  {
    ParamsManager.setDeconfigureDB(null, aDeletingSid);
  }

  /**
   * Set local node, existing node, new instance name for addition of new RAC instance
   * 
   * @param aLocalNode
   *          local node of the new instance - also the current node from
   *          where -addInst is operating
   * @param aExistingNode
   *          an existing node for cloning DBconsole instance
   * @param aAddingSid
   *          instance name to be added
   */
  public void setAddNode(String aLocalNode, String aExistingNode,
      String aAddingSid)
  {
    // the database named so far; unnamed, the first step finds it from the SID
    String name = ParamsManager.getParam("DB_UNIQUE_NAME", false);
    ParamsManager.setAddDBInst(name == null ? "" : name, aAddingSid, aLocalNode);
    ParamsManager.setParam("CONFIG_NODE", aExistingNode);
  }

  /**
   * Set existing node, local node and instance name for deletion of a RAC instance
   * 
   * @param aExistingNode
   * @param aLocalNode
   * @param aDeletingSid
   */
  public void setDeleteNode(String aExistingNode, String aLocalNode,
      String aDeletingSid)
  {
    String name = ParamsManager.getParam("DB_UNIQUE_NAME", false);
    ParamsManager.setDeleteDBInst(name == null ? "" : name, aDeletingSid, aLocalNode);
    ParamsManager.setParam("CONFIG_NODE", aExistingNode);

  }

  /**
   * Currently has no effect.
   * 
   * @param aPerformConfigCheck
   */
  public void setPerformConfigCheck(boolean aPerformConfigCheck)
  {

  }

  /**
   * Enables EMCA to print output to the console
   * 
   * @param aConsoleLogging
   */
  public void setConsoleLogging(boolean aConsoleLogging)
  {
    ParamsManager.setConsoleLogging(aConsoleLogging);
  }

  /**
   * Sets the view mode flag
   * 
   * @param aIsInView
   */
  void setIsInView(boolean aIsInView)
  {
    ParamsManager.setFlag("-view", aIsInView);
  }

  /**
   * Clean the state file parameters from previous set and get started new
   */
  public void clearState()
  {
    m_logger.log(Level.CONFIG, "clearState() invoked"); //NLS-OK
    ParamsManager.clearParams();
  }

  /**
   * Checks whether EM is configured for the given SID in the current ORACLE_HOME.
   * @param aSid
   * @return whether DBConsole or central agent is configured
   */
  public boolean isEMConfigured(String aSid)
  {
    return isEMConfigured(ParamsManager.getParam("ORACLE_HOME"), aSid);
  }
  
  /**
   * Checks whether EM is configured for the given SID in the given Oracle home.
   * @param aOracleHome
   * @param aSid
   * @return whether DBConsole or central agent is configured
   */
  public boolean isEMConfigured(String aOracleHome, String aSid)
  {
    m_logger.log(Level.CONFIG, "isEMConfigured for DB: " + aSid); //NLS-OK

    // A null or empty SID gives false without any check.
    if ((aSid == null) || (aSid.length() == 0))
      return false;

    // The central agent is checked only when DBConsole is not configured.
    return (isDBConsoleConfigured(aOracleHome, aSid) || isCentralAgentConfigured(aOracleHome, aSid));
  }

  /**
   * To determine whether EM (both Dbconsole and Central Agent configuration) is configured for the given DB 
   * or for non-RAC env
   * @param theSid
   * @return whether Dbconsole or Cental agent is configured
   * 0 - not configured, 1 - DbConsoleConfigured, 2 - CentralAgentConfigured
   */
  public int getEMConfigurationType(String theSid)
  {
    boolean isClusterMode = ParamsManager.getFlag("-cluster");

    m_logger.log(Level.CONFIG, "getEMConfigurationType for DB: " + theSid); //NLS-OK

    if ((theSid == null) || (theSid.length() == 0))
      return 0;

    if (isClusterMode)
    {
      // In cluster mode the given name is taken as the database unique name and stored; the
      // checks below take it as such and look at its local instances.
      ParamsManager.setParam("DB_UNIQUE_NAME", theSid);
      String localSid = ParamsManager.getLocalSID(isClusterMode, ParamsManager
          .getParam("MODIFY_SID"));

      /*
       * No local instance for this database
       */
      if ((localSid == null) || (localSid.length() == 0))
        return 0;
    }

    // DBConsole is checked first, so 1 is returned when both DBConsole and a central agent are
    // configured.
    if (isDBConsoleConfigured(theSid))
      return 1;
    if (isCentralAgentConfigured(theSid))
      return 2;

    return 0;
  }

  /**
   * To determine whether DBConsole is configured on a given node for the given DB
   * @param aSid
   * @return whether DBConsole is configured
   */
  public boolean isDBConsoleConfigured(String aSid)
  {
    return isDBConsoleConfigured(ParamsManager.getParam("ORACLE_HOME"), aSid);
  }
  
  /**
   * The node is received by calling getLocalNode
   * 
   * To determine whether DBConsole is configured on a given node for the given DB
   * @param aOracleHome
   * @param aSid
   * @return whether DBConsole is configured
   */
  public boolean isDBConsoleConfigured(String aOracleHome,String aSid)
  {
    String[] sids = null;
    boolean isClusterDb = ParamsManager.getFlag("-cluster");
    String localNode = null;
    String localHost = ParamsManager.getLocalHost();
    localNode = ClusterUtil
        .getLocalNode(ParamsManager.getFlag("-cluster"));
    if (isClusterDb == true)
    {
      // In cluster mode aSid is stored as DB_UNIQUE_NAME before the null check, so even an empty
      // value is written.
      ParamsManager.setParam("DB_UNIQUE_NAME", aSid);

      if ((aSid == null) || (aSid.length() == 0))
        return false;

      // In cluster mode every local SID is checked, not only aSid.
      sids = ParamsManager.getLocalSids();
    }
    else
    {
      /*
       * In non-cluster mode the given name is used as the SID
       */
      sids = new String[]
      { aSid };
    }

    // True when DBConsole is configured for at least one SID in the array.
    return DBControlUtil.isAnyDBConsoleConfigured(sids, localHost, localNode,aOracleHome);
  }

  /**
   * To determine whether Central Agent is configured on a given node for the given DB
   * @param aSid
   * @return whether Central Agent is configured
   */
  public boolean isCentralAgentConfigured(String aSid)
  {
   return isCentralAgentConfigured(ParamsManager.getParam("ORACLE_HOME"), aSid);
  }

  /**
   * To determine whether Central Agent is configured on a given node for the given DB
   * @param aOracleHome
   * @param aSid
   * @return whether Central Agent is configured
   */
  public boolean isCentralAgentConfigured(String aOracleHome,String aSid)
  {
    String[] sids = null;
    boolean isClusterDb = ParamsManager.getFlag("-cluster");
    String localNode = null;
    String localHost = ParamsManager.getLocalHost();

    localNode = ClusterUtil
        .getLocalNode(ParamsManager.getFlag("-cluster"));

    if (isClusterDb==true)
    {
      ParamsManager.setParam("DB_UNIQUE_NAME", aSid);

      if ((aSid == null) || (aSid.length() == 0))
        return false;

      sids = ParamsManager.getLocalSids();
    }
    else
    {
      /*
       * In non-cluster mode the given name is used as the SID
       */
      sids = new String[]
      { aSid };
    }

    // True when a central agent is configured for at least one SID in the array.
    return CentralAgentUtil.isAnyCentralAgentConfigured(sids, localHost, localNode, aOracleHome);
  }
  
  /**
   * To determine whether Central Agent is configured on a given node and agent port for the given DB
   * @param aOracleHome
   * @param aSid
   * @param aPort
   * @return whether Central Agent is configured
   */
  public boolean isCentralAgentConfigured(String aOracleHome,String aSid, String aPort)
  {
    String[] sids = null;
    boolean isClusterDb = ParamsManager.getFlag("-cluster");
    String localNode = null;
    String localHost = ParamsManager.getLocalHost();

    localNode = ClusterUtil
        .getLocalNode(ParamsManager.getFlag("-cluster"));

    if (isClusterDb==true)
    {
      ParamsManager.setParam("DB_UNIQUE_NAME", aSid);

      if ((aSid == null) || (aSid.length() == 0))
        return false;

      sids = ParamsManager.getLocalSids();
    }
    else
    {
      /*
       * In non-cluster mode the given name is used as the SID
       */
      sids = new String[]
      { aSid };
    }

    // Like the two-argument form, but limited to the central agent whose agent port is aPort:
    // CentralAgentUtil matches the agent by its home, so the port is turned into that home.
    String agentHome = aPort;
    for (Object home : getCentralAgentHomeAndURL().values())
      if (aPort != null && aPort.equals(new PortManager().getAgentPort(home + File.separator + EMD_PROPS)))
        agentHome = (String) home;
    return CentralAgentUtil.isAnyCentralAgentConfigured(sids, localHost, localNode, aOracleHome, agentHome);
  }

  /**
   * returns message to be displayed to the user for Repository URL.
   * @return the repository URL message
   */
  public String getRepositoryURLMessage()
  {
    return EMDBPostConfig.getRepositoryURLMessage();
  }

  /**
   * 
   * Gets the names of the 'oracle_database' targets known in the EM home.
   * @return target names, or null if there are none
   * @throws Exception 
   */
  public String[] getOracleDatabaseTargets() throws Exception
  {
    TargetInstance[] targets;
    TargetInstance target;
    String[] instances = null;
    String emHome = null;

    emHome = ParamsManager.getParam("EM_HOME");

    targets = TargetInstaller.listTargets(
        "oracle_database", emHome);

    /*
     * Fill the instances array with names and return it to the caller
     */
    if ((targets == null) || (targets.length == 0))
    {
      final String noDbTargetsFound = "No 'oracle_database' type targets found.  No other database instance is configured to be managed by EM"; //NLS-OK
      m_logger.log(Level.CONFIG, noDbTargetsFound);
      // No targets gives null, not an empty array, so callers must check for null.
      instances = null;
    }
    else
    {
      // Names keep the order returned by listTargets.
      instances = new String[targets.length];
      for (int i = 0; i < targets.length; i++)
      {
        target = targets[i];
        instances[i] = target.getName();
      }
    }

    return instances;
  }

  /**
   * Returns central agent home and upload URL.
   * 
   * @return properties with central agent home and URL
   */
  public static Properties getCentralAgentHomeAndURL()
  {
    return CentralAgentUtil.getCentralAgentHomeAndURL();
  }

  /**
   * Add ORACLE_HOME to the cache.
   */
  void addOracleHomeToCache()
  {
    // Caching applies only to cluster, -addInst and -deleteInst runs.
    if (ParamsManager.getFlag("-cluster")
        || ParamsManager.getFlag("-addInst")
        || ParamsManager.getFlag("-deleteInst"))
    {
      final String oraHome = ParamsManager.getParam("ORACLE_HOME");
      final String nodes[] = ParamsManager.getNodeList();

      // Without a node list nothing is cached, not even SRC_OH.
      if ((nodes == null) || (nodes.length == 0))
        return;

      // The result is ignored; the true argument makes the call store the answer in the cache.
      if ((oraHome != null) && (oraHome.length() != 0))
        ClusterUtil.isShared(oraHome, nodes, true);

      /*
       * Also cache the source Oracle home, if given
       */
      final String srcOh = ParamsManager.getParam("SRC_OH");
      if ((srcOh != null) && (srcOh.length() != 0))
        ClusterUtil.isShared(srcOh, nodes, true);
    }
  }

  /**
   * This method add FILEHANDLER to EMCALogger
   */
  void addLogFile()
  {
    String logFile = ParamsManager.getParam("LOG_FILE");

    if ((logFile != null) && (logFile.length() != 0))
    {
      EMCALogManager.addLogFile(logFile);
    }
    // The EMCA log is added whether or not LOG_FILE is given.
    addEMCALogFile();
  }

  /**
   * This is an helper method to addLogFile(). It adds the EMCA log
   * location under <ORACLE_HOME>/log to EMCALogger
   */
  void addEMCALogFile()
  {
    String dbUniqueName = null;

    String oracleHome = ParamsManager.getParam("ORACLE_HOME");

    /*
     * In case of restore, use the source Oracle Home if given
     */
    if(ParamsManager.getFlag("-restore")){
       // An empty SRC_OH leaves ORACLE_HOME in use.
       String srcOh = ParamsManager.getParam("SRC_OH");
        if(srcOh != null && srcOh.length() > 0){
           oracleHome = srcOh;
        }
    }

    if (ParamsManager.getFlag("-addInst")
        || ParamsManager.getFlag("-deleteInst"))
    {
      if (ParamsManager.getFlag("db"))
      {
        // With the db flag, the path comes from DB_UNIQUE_NAME and MODIFY_SID as already set, and
        // no connection is made.
        EMCALogManager.addEMCALogFile(oracleHome + File.separator
            + IEMCAConstants.LOG_DIR
            + File.separator
            + ParamsManager.getParam("DB_UNIQUE_NAME")
            + File.separator
            + ParamsManager.getParam("MODIFY_SID"));
      }
      else
      {
        try
        {
          /*
           * Getting the unique name needs a database connection
           */

          dbUniqueName = ParamsManager
              .getLocalSID(ParamsManager.getFlag("-cluster"),
                  ParamsManager.getParam("MODIFY_SID"));
          // This needs a database connection. On failure the error is only logged at CONFIG level
          // and no EMCA log file is added.
          dbUniqueName = new DatabaseChecks(oracleHome, dbUniqueName,
              ParamsManager.getParam("ASM_USER_PWD"))
              .getDbUniqueName();

          /*
           * Adding log file for <ORACLE_HOME>/log/<UniqueDBName>/<SID> location
           */
          if ((dbUniqueName != null) && (dbUniqueName.length() > 0))
          {
            // With ORACLE_HOME /u01/oh, unique name orcl and MODIFY_SID orcl1, the path is
            // /u01/oh, then IEMCAConstants.LOG_DIR, then orcl, then orcl1.
            EMCALogManager.addEMCALogFile(oracleHome + File.separator
                + IEMCAConstants.LOG_DIR + File.separator + dbUniqueName
                + File.separator + ParamsManager.getParam("MODIFY_SID"));
          }
          else
          {
            /*
             * If DBUniqueName is not present, the log file is added in
             * this format: <ORACLE_HOME>/log/<SID>
             */
            EMCALogManager.addEMCALogFile(oracleHome + File.separator
                + IEMCAConstants.LOG_DIR + File.separator
                + ParamsManager.getParam("MODIFY_SID"));
          }
        }
        catch (Exception e)
        {
          m_logger.log(Level.CONFIG, e.getLocalizedMessage(), e);
        }
      }
    }
    else
    {
      /*
       * For -config/-deconfig of a non-database target, the log file is
       * added to <ORACLE_HOME>/log/<DbUniqueName>, or to
       * <ORACLE_HOME>/log/<SID> when no unique name is found.
       */

      if (((ParamsManager.getFlag("-config"))
          || (ParamsManager.getFlag("-deconfig")))
          && !ParamsManager.getFlag("db"))
      {
        try
        {
          /*
           * Getting the unique name needs a database connection
           */

          String localSid = ParamsManager.getLocalSID(ParamsManager
              .getFlag("-cluster"));
          dbUniqueName = new DatabaseChecks(oracleHome, localSid,
              ParamsManager.getParam("ASM_USER_PWD"))
              .getDbUniqueName();

          if ((dbUniqueName != null) && (dbUniqueName.length() > 0))
          {
            EMCALogManager.addEMCALogFile(oracleHome + File.separator
                + IEMCAConstants.LOG_DIR + File.separator + dbUniqueName);
          }
          else
          {
            // When neither the unique name nor the local SID is known, no EMCA log file is added
            // for this mode.
            if ((localSid != null) && localSid.length() > 0)
            {
              EMCALogManager.addEMCALogFile(oracleHome + File.separator
                  + IEMCAConstants.LOG_DIR + File.separator + localSid);
            }
          }
        }
        catch (Exception e)
        {
          m_logger.log(Level.CONFIG, e.getLocalizedMessage(), e);
        }

      }
      else
      {
        if ((ParamsManager.getFlag("-repos"))
            || (ParamsManager.getFlag("-reconfig")))
        {
          // This sets the db flag in ParamsManager for the whole run, not just for choosing the
          // log location.
          ParamsManager.setFlag("db", true);
        }

        dbUniqueName = ParamsManager
            .getParam("DB_UNIQUE_NAME");
        if (ParamsManager.getFlag("db")
            || ParamsManager.getFlag("asm"))
        {
          /*
           * If the the UniqueDB name has not been set, try to find it
           * by connecting to the database
           */
          if ((dbUniqueName == null) || (dbUniqueName.length() == 0))
          {
            /*
             * Enclosing in try-catch block to ignore the exception
             * while getting UniqueDBName
             */
            try
            {
              String aLocalSid = ParamsManager
                  .getLocalSID(ParamsManager
                      .getFlag("-cluster"));
              String aSysPwd = ParamsManager
                  .getParam("SYS_PWD");
              // This path connects with SYS_PWD, while the -addInst, -deleteInst and -config paths
              // above use ASM_USER_PWD.
              dbUniqueName = new DatabaseChecks(oracleHome, aLocalSid,
                  aSysPwd).getDbUniqueName();
            }
            catch (Exception e)
            {
              m_logger.log(Level.CONFIG, e.getLocalizedMessage(), e);
              // On failure the name is cleared, so the fallback location below is used.
              dbUniqueName = null;
            }
          }
        }

        if ((dbUniqueName != null) && (dbUniqueName.length() != 0))
        {
          /*
           * for database unique name
           */
          EMCALogManager.addEMCALogFile(oracleHome + File.separator
              + IEMCAConstants.LOG_DIR + File.separator + dbUniqueName);
        }
        else
        {
          /*
           * Use <ORACLE_HOME>/log when no usable log directory is set.
           */
          String logFolderloc = EMCALogManager.getLogDir();
          // The <ORACLE_HOME> log directory is added only when no existing log directory is
          // already known; otherwise no EMCA log is added here.
          if ((logFolderloc == null) || (logFolderloc.length() == 0)
              || (!new File(logFolderloc).isDirectory()))
          {
            EMCALogManager.addEMCALogFile(oracleHome + File.separator
                + IEMCAConstants.LOG_DIR);
          }
        }
      }
    }
  }

  /**
   * Set default emcPlusArgs so that configuration is performed
   *  
   */
  private void setDefaultMode()
  {
    // Any explicit mode leaves the flags unchanged, so defaults apply only when no mode was given.
    if (ParamsManager.getFlag("-config")
        || ParamsManager.getFlag("-deconfig")
        || ParamsManager.getFlag("-repos")
        || ParamsManager.getFlag("-addInst")
        || ParamsManager.getFlag("-deleteInst")
        || ParamsManager.getFlag("-reconfig")
        || ParamsManager.getFlag("-upgrade")
        || ParamsManager.getFlag("-restore")
        || ParamsManager.getFlag("-updateProps")
        || ParamsManager.getFlag("-updateTargets")
        || ParamsManager.getFlag("-startDBControl")
        || ParamsManager.getFlag("-stopDBControl")
        || ParamsManager.getFlag("-displayConfig"))
    {
      return;
    }

    // The default is a database config: -config and db, plus dbcontrol unless central agent mode
    // is set.
    ParamsManager.setFlag("-config", true);

    if (!ParamsManager.getFlag("centralAgent"))
    {
      ParamsManager.setFlag("dbcontrol", true);
    }

    ParamsManager.setFlag("db", true);
  }

  /**
   * Returns emca with all the arguments as initalized and passed on
   * command line. This funccan be used as debugging window to find the
   * arguments
   * 
   * @return the emca command line
   */
  public String getEMCAScript()
  {
    /*
     * Make sure a default mode is set
     */
    setDefaultMode();
    // The setDefaultMode call above changes ParamsManager flags, so just reading the script can
    // switch a run with no mode to -config.
    return ParamsManager.getEMCAScript();
  }

  /**
   * This routine can be called to upate the EM specific properties in the
   * agent.
   * 
   * @param oracleHome
   * @param emHome
   * @param props
   * @param isCluster 
   * @throws EMConfigException
   */
  public void updateEMProps(String oracleHome, String emHome,
      Properties props, boolean isCluster) throws EMConfigException
  {
    ParamsManager.setUpdatePropsMode(oracleHome, emHome, null, props, isCluster);
    // perform() runs the whole flow, with log setup and cleanup, for the update-props mode just
    // set.
    perform();
  }

  /**
   * This routine can be called to upate the EM specific properties in the
   * agent state directory.
   * 
   *  
   * @param amsHome
   * @param stateDir
   * @param emHome
   * @param props
   * 
   * @throws EMConfigException
   */
  public void updateStateDirEMProps(String amsHome, String stateDir,
      String emHome, Properties props) throws EMConfigException
  {
    ParamsManager.setUpdatePropsMode(amsHome, stateDir, emHome, props, false);
    perform();
  }

  /**
   *
   * @param amsHome
   * @param stateDir
   * @param emHome
   * @param props
   * @throws EMConfigException
   */

  public void updateStateDirEMPropsCluster(String amsHome, String stateDir,
      String emHome, Properties props) throws EMConfigException
    {
      ParamsManager.setUpdatePropsMode(amsHome, stateDir, emHome, props, true);
    perform();
  }

  /**
   * This function will change listener targets from the old listener name
   * to the new listener name for the targets of the given state directory.
   * 
   * 
   * @param oldListener
   * @param newListener
   * @param oracleHome
   * @param stateDir
   * @param isCluster
   * @param serializedTargetList
   * @throws EMConfigException
   */
  public static void migrateListener(String oldListener, String newListener,
      String oracleHome, String stateDir, boolean isCluster, String[] serializedTargetList)
      throws EMConfigException
  {
    EMConfig config = new EMConfig();
    ParamsManager.setUpdateListenerTargetMode(oldListener, newListener,
        oracleHome, stateDir, isCluster, serializedTargetList);
    // Each static entry point sets its mode in ParamsManager first and then runs a new instance's
    // perform().
    config.perform();
  }

  /**
   * Stops DBControl of given SID
   * @param oracleHome
   * @param sid
   * @throws EMConfigException
   */
  public static void stopDBControl(String oracleHome,String sid)
      throws EMConfigException
  {
    ParamsManager.setStopDBControlMode(oracleHome,sid, null,false);
    EMConfig config = new EMConfig();
    config.perform();
  }

  /**
   * Stops DBControl of given DBNUNIQUENAME
   * 
   * @param oracleHome
   * @param uniqueDBName
   * @throws EMConfigException
   */
  public static void stopRACDBControl(String oracleHome, String uniqueDBName)
      throws EMConfigException
  {
    ParamsManager.setStopDBControlMode(oracleHome,null, uniqueDBName,true);
    EMConfig config = new EMConfig();
    config.perform();
  }
  
  /**
   * Start DBControl of given SID
   * @param oracleHome
   * @param sid
   * @throws EMConfigException
   */
  public static void startDBControl(String oracleHome,String sid)
      throws EMConfigException
  {
    ParamsManager.setStartDBControlMode(oracleHome,sid, null,false);
    EMConfig config = new EMConfig();
    config.perform();
  }

  /**
   * Starts DBControl for a given DBNUNIQUENAME
   */
  public static void startRACDBControl(String oracleHome, String uniqueDBName)
      throws EMConfigException
  {
    ParamsManager.setStartDBControlMode(oracleHome, null, uniqueDBName, true);
    EMConfig config = new EMConfig();
    config.perform();
  }
  
  /**
   * Test function to work as a wrapper over ClusterUtil classes. With "-h"
   * it prints the local host name, or the host name of the node given
   * after it.
   * @param args
   */
  public static void main ( String[] args )
  {
    for (int x = 0; x < args.length; x++)
    {
      if ("-h".equals(args[x]))
      {
        // "-h" takes the next argument as a node name. When it is missing or empty, the local host
        // is printed. Other arguments are ignored.
        x++;
        if (x >= args.length)
          System.out.println(ParamsManager.getLocalHost());
        else
        {
          String node = args[x];
          if (node == null || node.length() == 0)
            System.out.println(ParamsManager.getLocalHost());
          else
            System.out.println( ClusterUtil.getHostName(node));
        }
      }
    }
    
  }
}
