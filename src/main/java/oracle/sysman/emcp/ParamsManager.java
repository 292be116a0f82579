package oracle.sysman.emcp;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ops.mgmt.asm.ASM;
import oracle.ops.mgmt.asm.ASMConfigurationException;
import oracle.ops.mgmt.cluster.Cluster;
import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.database.ConfigurationException;
import oracle.ops.mgmt.database.ParallelServer;
import oracle.ops.mgmt.database.ParallelServerConfig;
import oracle.sysman.emSDK.conf.Platform;
import oracle.sysman.emSDK.conf.TargetInstaller;
import oracle.sysman.emcp.exception.EMConfigException;
import oracle.sysman.emcp.resource.ResourceBundleManager;
import oracle.sysman.emcp.target.ListenerTargetDiscovery;
import oracle.sysman.emcp.target.ListenerTargetDiscovery.ListenerTarget;
import oracle.sysman.emcp.target.TargetManager;
import oracle.sysman.emcp.util.ClusterUtil;
import oracle.sysman.emcp.util.EMCALogManager;
import oracle.sysman.emcp.util.FileUtil;
import oracle.sysman.emcp.util.GeneralUtil;
import oracle.sysman.emcp.util.OUIInventoryUtil;
import oracle.sysman.emcp.util.PlatformInterface;
import oracle.sysman.emcp.util.PortManager;

/**
 * This class represents all the parameters required to configure em. It sets
 * the flags which are used internally to determine the mode of operation.
 */

public class ParamsManager
{

  /**
   * Configuration parameters.
   */
  private static Properties               m_params 			           = new Properties();

  /**
   * Properties that need to be updated.
   */
  private static Properties               s_propsToUpdate 		     = new Properties();

  /**
   * Hash map of flags which describe operation mode.
   */
  private static HashMap                  m_flags 				         = new HashMap();

  private static Logger                   m_logger 				       = EMCALogManager.getLogger();
  
  /**
   * m_RACNodes and m_RACSIDs are parallel arrays, with SID i running on node i. Null means not yet
   * resolved; the getters fill them lazily from NODE_LIST and SID_LIST or from the cluster
   * configuration.
   */
  private static String[]                 m_RACNodes 				     = null;

  private static String[]                 m_RACSIDs 				     = null;

  /**
   * Same pairing and lazy rules as the DB lists, for ASM nodes and ASM SIDs.
   */
  private static String[]                 m_RACASMNodes 				 = null;

  private static String[]                 m_RACASMSIDs 				   = null;
  
  private static String[]                 m_RACOHNodes 				   = null;

  /**
   * Listener nodes that needs to be updated 
   */
  private static String[]                 m_lsnrNodes             = null;
  
  /**
   * agent nodes 
   */
  private static String[]                 m_agentNodes            = null;

  /**
   * agent sids 
   */
  private static String[]                 m_agentSIDs             = null;

  /**
   * dbc nodes 
   */
  private static String[]                 m_dbcNodes              = null;

  /**
   * dbc sids
   */
  private static String[]                 m_dbcSIDs               = null;
  
  /**
   * dbc agent mapping 
   */
  private static HashMap                  m_dbcAgentMap           = null;

  /**
   * Cache of one listener per node, in node-list order; getListenerList rebuilds it when its
   * length no longer matches m_RACNodes.
   */
  private static ListenerTarget[]         m_lsnrNames             = null;
  
  /*
   * initialize the flags when the class is loaded.
   */
  static
  {
    // Every known flag must exist before the first getFlag, or getFlag logs FLAG_NOT_SET. m_flags
    // is declared above, so it is initialised before this block runs.
    resetFlags();
  }

  /**
   * load the param values from the param file
   * 
   * @param paramFile
   * @throws Exception
   */
  public static synchronized void load(String paramFile) throws Exception
  {
    m_logger.log(Level.CONFIG, "initialize ParamManager");

    // A missing file name is not an error; parameters then come only from setParam, addParams and
    // the defaults in getParam.
    if (paramFile == null || paramFile.length() == 0)
    {
      m_logger.log(Level.CONFIG, "No parameter file. Default parameters will not be available");
            return;
    }
    m_logger.log(Level.CONFIG, "Loading parameter file " + paramFile);
    FileInputStream fin = null;
    try
    {
      fin = new FileInputStream(paramFile);
    
      Properties paramProp = new Properties();
      paramProp.load(fin);
      // The file is merged over the current parameters: keys in the file replace existing values,
      // and other keys remain.
      m_params.putAll(paramProp);
    }
    catch (Exception ex)
    {
      m_logger.log(Level.WARNING, ex.getMessage());
      m_logger.log(Level.CONFIG, "Stack trace: ", ex);
      throw ex;
    }
    finally
    {
      try
      {
        // A failure on close is ignored so it cannot hide the load result or exception.
        if (fin != null)
          fin.close();
      }
      catch (Exception ex)
      {}
    }
  }

  /**
   * @param paramName
   * @return value of param.
   */
  public static String getParam(String paramName)
  {
    return getParam(paramName, true);
  }

  /**
   * @param paramName
   * @param logIfNotFound
   *          enable/disable logging if param not found
   * @return value of param.
   */
  public static String getParam(String paramName, boolean logIfNotFound)
  {
    String value = null;
    //Host is a special param. It is resolved through getLocalHost()
    if ("HOST".equals(paramName))
    {
      // If getLocalHost yields nothing, a HOST parameter is used as a fallback.
      value = getLocalHost();
      if (value != null && value.length() > 0)
        return value;
    }
    // Resolution order: HOST from the cluster or host name, then the loaded or set parameter, then
    // the defaults below. Empty strings count as unset.
    value = m_params.getProperty(paramName);
    //set to default if no value
    if (value == null || value.length() == 0)
    {
      // return the value of the ORACLE_HOME system property as ORACLE_HOME
      // if it is not already set. 
      if ("ORACLE_HOME".equals(paramName))
      {
        // The fallback is cached through setParam, so later reads and getParamsAsString see it.
        value = System.getProperty("ORACLE_HOME");
        if (value != null && value.length() > 0)
          setParam(paramName, value);
      }
      // use the value of ORACLE_HOME for EM_HOME, if the EM_HOME is not set
      else if("EM_HOME".equals(paramName))
      {   
        
        // An unset EM_HOME follows the ORACLE_HOME parameter, then the ORACLE_HOME system
        // property, and is cached.
        value = m_params.getProperty("ORACLE_HOME");
        if (value == null || value.length() == 0) 
          value = System.getProperty("ORACLE_HOME");
        if (value != null && value.length() > 0)
          setParam(paramName, value);          
      }
      else
      {
       if (logIfNotFound)
         m_logger.log(Level.CONFIG, ResourceBundleManager.getString("NO_PARAM_VALUE", new String[]
             { paramName }));
      }
    }
    // a set EM_HOME always resolves to the current ORACLE_HOME
    else if ("EM_HOME".equals(paramName))
    {
      // A set EM_HOME is ignored, and the current ORACLE_HOME is returned instead.
      value = getParam("ORACLE_HOME");
    }
    return value;
  }

  /**
   * set the value found of param.
   * 
   * @param paramName
   * @param paramValue
   */
  public static void setParam(String paramName, String paramValue)
  {
    //Don't log the passwords.
    if (paramName != null && !paramName.equals("SYS_PWD") && !paramName.equals("SYSMAN_PWD")
        && !paramName.equals("DBSNMP_PWD") && !paramName.equals("ASM_USER_PWD") && !paramName.equals("HOST_USER_PWD"))
      m_logger.log(Level.CONFIG, "Setting param: " + paramName + " value: " + paramValue);
    if (paramValue == null)
    {
        m_logger.log(Level.WARNING, ResourceBundleManager.getString("SET_NULL_VALUE", new String[] { paramName }));
        m_params.remove(paramName);
    }
    else
      m_params.setProperty(paramName, paramValue);

  }

  /**
   * add passed value to the existing value.
   * 
   * @param params
   */
  public static void addParams(Map params)
  {
    m_params.putAll(params);
  }

  /**
   * clear the value for param.
   */
  public static void clearParams()
  {
    m_params.clear();

    m_RACNodes = null;
    m_RACSIDs = null;
    m_lsnrNames = null;
    m_lsnrNodes = null;
    m_RACASMNodes = null;
    m_RACASMSIDs = null;
    m_RACOHNodes = null;
    m_agentNodes = null;
    m_agentSIDs = null;
    m_dbcNodes = null;
    m_dbcSIDs = null;
    m_dbcAgentMap = null;
    m_flags.clear();

    // The flags map is emptied first and then refilled, so every known flag reads false again
    // without FLAG_NOT_SET warnings.
    resetFlags();
    if (s_propsToUpdate != null)
      s_propsToUpdate.clear();
  }

  /**
   * set the flag. This is used to internally set the mode EMCA configuration to
   * operate in.
   * 
   * @param key
   * @param value
   * @param logging
   */
  static void setFlag(String key, boolean value, boolean logging)
  {
    // Logging is turned off by resetFlags, so resetting does not flood the log.
    if (logging==true)
        m_logger.log(Level.CONFIG, "Flag '"+ key + "' set to " + value);
    m_flags.put(key, new Boolean(value));
  }

  /**
   * this is used to internally set the mode EMCA configuration to operate in.
   * 
   * @param key
   * @param value
   */
  public static void setFlag(String key, boolean value)
  {
    setFlag(key, value, true);
  }

  /**
   * get the flag. This is used to internally set the mode EMCA configuration to
   * operate in.
   * 
   * @param key
   * @return true/ false based on value found for key.
   */
  public static boolean getFlag(String key)
  {
    // Keys never registered in resetFlags log FLAG_NOT_SET on every read until they are set, and
    // read as false.
    Object value = m_flags.get(key);
    if (value == null)
    {
      String errMess = ResourceBundleManager.getString("FLAG_NOT_SET", new String[]
      { key });
      m_logger.log(Level.WARNING, errMess);
      return false;
    }
    else
      return ((Boolean) value).booleanValue();
  }
  
  /**
   * This adds an oracle instance on the specified node to the cluster db.
   * @param dbUniqueName db unique name where the instance is being added
   * @param sid instance to be added
   * @param node node of the instance
   */
  public static void setAddDBInst(String dbUniqueName, String sid, String node)
  {
    m_logger.log(Level.CONFIG, "set add database instance on node '" + node +
                       "' to RAC DB '" + dbUniqueName+"' with SID '" + sid + "'");
    // MODIFY_NODE and MODIFY_SID are shared by the DB and ASM instance modes; the last call wins.
    setFlag("-addInst", true);
    setFlag("db", true);
    setParam("MODIFY_NODE", node);
    setParam("DB_UNIQUE_NAME", dbUniqueName);
    setParam("MODIFY_SID", sid);
  }
  
  /**
   * This adds an asm instance on the specified node to the cluster asm.
   * @param sid 
   * @param node node of the instance
   */
  public static void setAddASMInst(String sid, String node)
  {
    m_logger.log(Level.CONFIG, "set add asm instatnce on node '" + node +
                       "' with SID '" + sid + "'");
    setFlag("-addInst", true);
    setFlag("asm", true);
    setParam("MODIFY_NODE", node);
    setParam("MODIFY_SID", sid);
  }
  
  /**
   * This sets the flag to delete a db instance on the specified node from the cluster db.
   * @param dbUniqueName db unique name from where the instance is being deleted
   * @param sid instance to be deleted
   * @param node node of the instance
   */
  public static void setDeleteDBInst(String dbUniqueName, String sid, String node)
  {
    m_logger.log(Level.CONFIG, "set delete database instance on node '" + node +
                       "' from RAC DB '" + dbUniqueName+"' with SID '" + sid + "'");
    setFlag("-deleteInst", true);
    setFlag("db", true);

    setParam("MODIFY_NODE", node);
    setParam("DB_UNIQUE_NAME", dbUniqueName);
    setParam("MODIFY_SID", sid);
  }

  /**
   * This sets the flag to delete an asm instance on the specified node from the cluster asm.
   * @param sid 
   * @param node node of the instance
   */
  public static void setDeleteASMInst(String sid, String node)
  {
    m_logger.log(Level.CONFIG, "set delete asm instance on node '" + node +
                       "' with SID '" + sid + "'");
    setFlag("-deleteInst", true);
    setFlag("asm", true);

    setParam("MODIFY_NODE", node);
    setParam("MODIFY_SID", sid);
  }

  /**
   * This sets the flag to deconfigure a single instance db.
   * @param dbUniqueName
   * @param sid
   */
  public static void setDeconfigureDB(String dbUniqueName, String sid) 
  {
    m_logger.log(Level.CONFIG, "set to deconfigure sid: " + sid);
    if (dbUniqueName != null && dbUniqueName.length() != 0)
      setParam("DB_UNIQUE_NAME", dbUniqueName);
    setParam("SID", sid);
    setFlag("db", true);
    setFlag("dbcontrol", true);
    setFlag("centralAgent", true);
    setFlag("-deconfig", true);
  }

  /**
   * This sets the flag to deconfigure a RAC database.
   * @param dbUniqueName
   */
  public static void setDeconfigureRACDB(String dbUniqueName) 
  {
    setParam("DB_UNIQUE_NAME", dbUniqueName);
    setFlag("db", true);
    setFlag("dbcontrol", true);
    setFlag("centralAgent", true);
    setFlag("-deconfig", true);
    setFlag("-cluster", true);
  }

  /**
   * This sets the flag to deconfigure a local asm instance.
   * @param sid
   */
  public static void setDeconfigureASM(String sid) 
  {
    m_logger.log(Level.CONFIG, "set to deconfigure asm sid: " + sid);
    setParam("ASM_SID", sid);
    setFlag("asm", true);
    setFlag("centralAgent", true);
    setFlag("-deconfig", true);
 }

  /**
   * This sets the flag to deconfigure a cluster asm.
   */
  public static void setDeconfigureRACASM() 
  {
    m_logger.log(Level.CONFIG, "set to deconfigure cluster asm");
    setFlag("asm", true);
    setFlag("centralAgent", true);
    setFlag("-cluster", true);
    setFlag("-deconfig", true);
  }
  
  /**
   * This sets the flag to stop DBConsole on each node.
   * @param oracleHome
   * @param sid
   * @param dbUniqueName
   * @param isCluster
   */
  public static void setStopDBControlMode(String oracleHome, String sid, String dbUniqueName, boolean isCluster) 
  {
    m_logger.log(Level.CONFIG, "Set stop dbcontrol mode: oracleHome: " + oracleHome + " sid: " + sid + " dbUniqueName: " + dbUniqueName + " isCluster: " + isCluster);
    setFlag("-stopDBControl", true);
    setFlag("db", true);
    setFlag("-cluster", isCluster);
    setParam("ORACLE_HOME", oracleHome);
    // In cluster mode only DB_UNIQUE_NAME is set, and only SID otherwise. The other key keeps any
    // earlier value.
    if (isCluster)
    {
      if (dbUniqueName != null && dbUniqueName.length() != 0)
        setParam("DB_UNIQUE_NAME", dbUniqueName);
    }
    else
    {
      if (sid != null && sid.length() != 0)
        setParam("SID", sid);
    }
  }

  /**
   * This sets the flag to start DBConsole on each node.
   * @param oracleHome
   * @param sid
   * @param dbUniqueName
   * @param isCluster
   */
  public static void setStartDBControlMode(String oracleHome, String sid, String dbUniqueName, boolean isCluster) 
  {
    m_logger.log(Level.CONFIG, "Set start dbcontrol mode: oracleHome: " + oracleHome + " sid: " + sid + " dbUniqueName: " + dbUniqueName + " isCluster: " + isCluster);
    setFlag("-startDBControl", true);
    setFlag("db", true);
    setFlag("-cluster", isCluster);
    setParam("ORACLE_HOME", oracleHome);
    if (isCluster)
    {
      if (dbUniqueName != null && dbUniqueName.length() != 0)
        setParam("DB_UNIQUE_NAME", dbUniqueName);
    }
    else
    {
      if (sid != null && sid.length() != 0)
        setParam("SID", sid);
    }
  }

  /**
   * This sets the flag to update properties of targets.
   * @param oracleHome
   * @param updateFile
   * @param target
   * @param propsToUpdate
   * @param isCluster
   */
  public static void setUpdatePropsMode(String oracleHome, String updateFile, String target, Properties propsToUpdate, boolean isCluster) 
  {
    setFlag("-updateProps", true);
    setFlag("-cluster", isCluster);
    setParam("ORACLE_HOME", oracleHome);
    setParam("UPDATE_FILE", updateFile);
    if (target != null && target.length() > 0)
    {
      // A target starting with "+" is treated as ASM. In cluster mode both DB and ASM targets are
      // stored under DB_UNIQUE_NAME.
      if (target.startsWith("+"))
      {
        setFlag("asm", true);
        if (isCluster)
          setParam("DB_UNIQUE_NAME", target);
        else
          setParam("ASM_SID", target);
      }
      else
      {
        setFlag("db", true);
        if (isCluster)
          setParam("DB_UNIQUE_NAME", target);
        else
          setParam("SID", target);
      }
    }
    setPropsToUpdate(propsToUpdate);
  }

  /**
   * This sets the flag to update target list of db home and asm home listeners.
   * @param listener
   * @param srcOh
   * @param oracleHome
   * @param tnsAdmin
   * @param isCluster
   * @param lsnrList
   */
  public static void setUpdateListenerTargetMode(String listener, String srcOh, String oracleHome, String tnsAdmin, boolean isCluster, String[] lsnrList) 
  {
    setFlag("-updateTargets", true);
    setFlag("lsnr", true);
    setFlag("-cluster", isCluster);
    setParam("LISTENER", listener);
    setParam("SRC_OH", srcOh);
    setParam("ORACLE_HOME", oracleHome);
    // if the TNS_ADMIN is set as system property or env variable use that as the TNS_ADMIN for listener
    String value = System.getProperty("TNS_ADMIN");
    // TNS_ADMIN precedence: system property, then environment variable, then the passed value,
    // then <oracleHome>/LISTENER_DIR.
    if( value != null && value.length() != 0)
    {
      tnsAdmin = value;
      m_logger.log(Level.CONFIG, "Using system property TNS_ADMIN: " + tnsAdmin);    
    }
    else
    {
      value = PlatformInterface.getEnvVar("TNS_ADMIN");
      if( value != null && value.length() != 0)
      {
        tnsAdmin = value;
        m_logger.log(Level.CONFIG, "Using env variable TNS_ADMIN: " + tnsAdmin);
      }
    }

    if (tnsAdmin == null || tnsAdmin.length() ==0)
    {
      tnsAdmin = oracleHome+File.separator+ IEMCAConstants.LISTENER_DIR;
      m_logger.log(Level.CONFIG, "Using TNS_ADMIN: " + tnsAdmin);
    }
    else
      m_logger.log(Level.CONFIG, "Using passed param TNS_ADMIN: " + tnsAdmin);
     
    setParam("TNS_ADMIN", tnsAdmin);
    
    if(isCluster)
    {
      if (lsnrList != null && lsnrList.length > 0)
        setLsnrNodeList(lsnrList);
    }
  }
  
  /**
   * set the listener node list
   * @param nodeList
   */
  public static void setLsnrNodeList(String[] nodeList)
  {
    m_lsnrNodes = nodeList;
  }
   
  /**
   * Returns the listener node list.
   * @return list of nodes
   */
  public static String[] getLsnrNodeList()
  {
    return m_lsnrNodes;
  }

  public static void setPropsToUpdate(Properties propsToUpdate)
  {
    // Null keeps the previous properties object.
    if (propsToUpdate == null)
      m_logger.log(Level.WARNING, ResourceBundleManager.getString("UPDATE_PROPS_NOT_SET"));
    else
      s_propsToUpdate = propsToUpdate;
  }

  public static Properties getPropsToUpdate()
  {
    // Never returns null; a missing set is replaced by an empty Properties.
    if (s_propsToUpdate == null)
    {
      m_logger.log(Level.WARNING, ResourceBundleManager.getString("UPDATE_PROPS_NOT_SET"));
      s_propsToUpdate = new Properties();
    }
    return s_propsToUpdate;
  }
  
  /**
   * Turns on/off console logging of messages.
   */
  public static void setConsoleLogging(boolean consoleLogging)
  {
    Logger rootLogger = m_logger.getParent();
    Handler[] logHandlers = rootLogger.getHandlers();

    // Only console handlers of the parent logger change: INFO when on, OFF when off. File handlers
    // keep their level.
    for(int i=0; i < logHandlers.length; i++)
    {
      if(logHandlers[i] instanceof ConsoleHandler)
      {
        if (consoleLogging == true)
          logHandlers[i].setLevel(Level.INFO);
        else
          logHandlers[i].setLevel(Level.OFF);
      }
    }
  }

  public static ListenerTarget[] getListenerList() 
  {
    // The cache is reused only while it has one entry per current DB node.
    if (m_lsnrNames != null && m_RACNodes != null && m_lsnrNames.length == m_RACNodes.length)
      return m_lsnrNames;
    
    String hosts[] = getNodeList();
    if (hosts == null)
      return null;
    
    m_lsnrNames = new ListenerTarget[hosts.length];
    String listenerHome = getListenerHome();
    String tnsAdmin = getListenerOraDir(listenerHome);
    // PORT is used, or ASM_PORT when PORT is empty. The same port goes to discovered and default
    // listeners.
    String tnsPort = getParam("PORT");     
    if (tnsPort == null || tnsPort.length() == 0)
      tnsPort = getParam("ASM_PORT");

    // With a shared TNS_ADMIN, each node's listener.ora is read in place; otherwise it is copied
    // into a temporary directory under the listener home.
    boolean shareTns = ClusterUtil.isShared(tnsAdmin, hosts);
    ListenerTarget lsnr = null;
    String tnsFile = null;
    tnsFile = listenerHome + File.separator + IEMCAConstants.LISTENER_TMP_DIR+File.separator+ "listener.ora";
    for (int i = 0; i < hosts.length; i++)
    {
      String host = ClusterUtil.getHostName(hosts[i]);
      String vip  = ClusterUtil.getVIP(hosts[i]);
      String tnsDir = "";
      if (!shareTns)
      {
        if (!ClusterUtil.copyFileFromNode(hosts[i], tnsAdmin+File.separator+"listener.ora", tnsFile))
        {
          m_logger.log(Level.CONFIG, "Error copying remote listener.ora"
                                             + " file from node '" + hosts[i] + "' with TNS_ADMIN '" + tnsAdmin
                                             + "'; using default listener name.");
          // Default name when copy or discovery fails: the listener name plus "_" plus the node,
          // for example LISTENER_node1.
          m_lsnrNames[i] = new ListenerTarget(getListenerName() + "_" + hosts[i], host, host, listenerHome, tnsPort);
          continue;
        }
        else
          tnsDir = listenerHome + File.separator + IEMCAConstants.LISTENER_TMP_DIR;
      }
      else
      {
        tnsDir = tnsAdmin;
      }

      try
      {
        lsnr = ListenerTargetDiscovery.getListenerTarget(tnsPort, tnsDir, listenerHome, host, vip);
        // if no listener was discovered, or discovery failed, fall back to
        // the default listener name suffixed with the node name.
        if (lsnr != null)
        {
          m_logger.log(Level.CONFIG, "Found RAC listener named: " + lsnr.getListenerName());
          m_lsnrNames[i] = lsnr;
        }
        else
        {
          m_logger.log(Level.CONFIG, "No RAC listener found.  Using default listener name.");
          m_lsnrNames[i] = new ListenerTarget(getListenerName() + "_" + hosts[i], host, host, listenerHome, tnsPort);
        }
      }
      catch (Exception ex)
      {
        m_logger.log(Level.CONFIG, "Error retrieving listener name for node '" + hosts[i]
                + "' using static discovery mechanism. Default listener name will be used.", ex);
        m_lsnrNames[i] = new ListenerTarget(getListenerName() + "_" + hosts[i], host, host, listenerHome, tnsPort);
      }
      // The copied file is deleted after each node, so the next node cannot read a previous node's
      // listener.ora.
      File temp = new File(tnsFile);
      try
      {
        if (temp.exists())
          temp.delete();
      }
      catch (Exception ex) 
      {
        m_logger.log(Level.CONFIG, "Error deleting " + tnsFile);
      }
    }
    return m_lsnrNames;
  }
      
  /**
   * Returns the name for the listener. If the LISTENER parameter is not set,
   * the default name LISTENER is set and returned.
   * 
   * @return Name of the Listener
   */
  public static String getListenerName()
  {
    // Side effect: an unset LISTENER parameter is stored as "LISTENER".
    String lsnrName = getParam("LISTENER");
    if (lsnrName == null || lsnrName.length() == 0)
    {
      lsnrName = "LISTENER";
      setParam("LISTENER", lsnrName);
    }
    return lsnrName;
  }
  
  /**
   * returns the ListenerTarget object for the listener found on the local host.
   * @return ListenerTarget listener to be discovered
   */
  public static ListenerTarget getLocalListener()
  {
     ListenerTarget listenerTarget = null;
     String lsnrName = getParam("LISTENER");
     String lsnrHome = getListenerHome();
     String oraDir = getListenerOraDir(getListenerHome());
     String lsnrHost = getParam("HOST");
     String tnsPort = getParam("PORT"); 
     if (tnsPort == null || tnsPort.length() == 0)
       tnsPort = getParam("ASM_PORT");

     // Discovery runs only when no LISTENER parameter is set. A failed discovery falls back to
     // "LISTENER" below.
     if (lsnrName == null || lsnrName.length() ==0 )
     {
       try
       {
         listenerTarget = ListenerTargetDiscovery.getListenerTarget(tnsPort, oraDir, lsnrHome, lsnrHost);
         m_logger.log(Level.CONFIG, "Found listener named: " + listenerTarget.getListenerName());
       }
       catch(Exception ex)
       {
         m_logger.log(Level.WARNING, ResourceBundleManager.getString("ERROR_RETRIEVING_LISTENER", 
                      new String[] {getParam("HOST")}));
         m_logger.log(Level.CONFIG, "Stack trace: ", ex);
       }
     }
     else
     {
       m_logger.log(Level.CONFIG, "Using specified listener name: " + lsnrName);
       listenerTarget = new ListenerTarget(lsnrName, lsnrHost, lsnrHost, lsnrHome, tnsPort);
     }

     if (listenerTarget == null)
     {
       m_logger.log(Level.CONFIG, "Using default listener name");
       listenerTarget = new ListenerTarget("LISTENER", lsnrHost, lsnrHost, lsnrHome, tnsPort);
     }
     
     return listenerTarget;
  }

/**
 * Returns the listener home: LISTENER_OH, or ORACLE_HOME if that is not set.
 * @return listener home
 */
  static String getListenerHome()
  {
     // Uses LISTENER_OH, or ORACLE_HOME when it is empty.
     String lsnrHome = getParam("LISTENER_OH");
     if (lsnrHome == null || lsnrHome.length() == 0)
     {
        m_logger.log(Level.CONFIG, "LISTENER_OH not set. Using ORACLE_HOME as listener's home.");
        lsnrHome = getParam("ORACLE_HOME");
     }
     if (getFlag("-cluster"))
     {
       String[] nodelist = getNodeList();
       if (nodelist != null && nodelist.length > 0)
         ClusterUtil.isShared(lsnrHome, nodelist, true);
     }
     return lsnrHome;
  }

  /**
   * return the value of listener ora directory
   * @param oh
   * @return listener ora directory
   */
  public static String getListenerOraDir(String oh)
  {
     String oraDir = null;
     
     // Unlike setUpdateListenerTargetMode, no passed value is considered here: system property,
     // then environment variable, then <oh>/LISTENER_DIR.
     String TNS_ADMIN = System.getProperty("TNS_ADMIN");
     if (TNS_ADMIN == null || TNS_ADMIN.length() == 0)
       TNS_ADMIN = PlatformInterface.getEnvVar("TNS_ADMIN");
     
     if (TNS_ADMIN != null && TNS_ADMIN.length() !=0)
        oraDir = TNS_ADMIN;
     else
        oraDir = oh +File.separator+ IEMCAConstants.LISTENER_DIR;
     return oraDir;
  }

  /**
   * check if the restore is in-place
   * @return true if the source home is the oracle home
   */
  public static boolean isInPlaceRestore()
  {
    return FileUtil.arePathSame(getParam("SRC_OH"), getParam("ORACLE_HOME"));
  }

  /**
   * check if the upgrade is in-place
   * @return true if the source home is the oracle home
   */
  public static boolean isInPlaceUpgrade()
  {
    return FileUtil.arePathSame(getParam("SRC_OH"), getParam("ORACLE_HOME"));
  }

  public static String getLocalHost()
  {

    String hostname = null;
    // In cluster mode the host name comes from the local cluster node. If that fails, the
    // single-instance rules below apply.
    if (getFlag("-cluster"))
    {
      String localNode = ClusterUtil.getLocalNode();
      if (localNode != null && localNode.length() != 0)
        hostname = ClusterUtil.getHostName(localNode);

      if (hostname != null && hostname.length() != 0)
        return hostname;
    }
    hostname = getParam("ORACLE_HOSTNAME");
    if (hostname == null || hostname.length() == 0)
    {
      hostname = TargetInstaller.getLocalHost();
    }
    else
    {
      //keep the ORACLE_HOSTNAME system property in line with the parameter.
      String oracleHostName = System.getProperty("ORACLE_HOSTNAME");
      // The ORACLE_HOSTNAME system property is overwritten so it matches the parameter.
      if (!hostname.equals(oracleHostName))
      {
         m_logger.log(Level.CONFIG, "Value for parameter ORACLE_HOSTNAME: " + hostname);
         m_logger.log(Level.CONFIG, "Current value for env variable ORACLE_HOSTNAME: " + oracleHostName);
         m_logger.log(Level.CONFIG, "Setting the env variable ORACLE_HOSTNAME to " + hostname);
         System.setProperty("ORACLE_HOSTNAME", hostname);
      }
    }
    return hostname;
  }

  public static String getLocalSID(boolean isCluster, String excludedSid)
  {
    // In a cluster the SID is looked up by local node. A single DB uses SID. Single ASM uses
    // ASM_SID, defaulting to "+ASM" and storing that default.
    if (isCluster)
    {
      String localNode = ClusterUtil.getLocalNode();
      if (localNode != null && localNode.length() != 0)
      {
        return getClusterSID(localNode, excludedSid);
      }
      m_logger.log(Level.SEVERE, ResourceBundleManager.getString("ERROR_GETTING_LOCALNODE"));
      return null;
    }
    else
    {
      if (getFlag("db"))
        return getParam("SID");
      else
      {
        String sid = getParam("ASM_SID");
        if (sid == null || sid.length() == 0)
        {
          sid = "+ASM";
          setParam("ASM_SID", sid);
        }
        return sid;
      }
    }
  }

  public static String getLocalSID(boolean isCluster)
  {
    return getLocalSID(isCluster, null);
  }

  static String getClusterSID(String host, String excludedSid)
  {
    String[] hosts = getNodeList();
    if (hosts == null || hosts.length == 0)
      return null;
    String sids[] = getSIDList();
    if (sids == null || sids.length == 0)
      return null;
    for (int i = 0; i < hosts.length; i++)
    {
      if (hosts[i].equals(host))
      {
        // Returns the first SID on the host that differs from excludedSid. Indexes of hosts and
        // sids must match.
        if (excludedSid == null || excludedSid.length() <= 0 ||
            !excludedSid.equals(sids[i]))     
          return sids[i];
      }
    }
    return null;
  }

  public static String[] getLocalSids()
  {
    return getLocalSids(null);
  }

  public static String[] getLocalSids(String excludedSid)
  {
    // Outside a cluster this returns a one-element array, whose element may be null, and
    // excludedSid is ignored.
    if (!getFlag("-cluster"))
      return new String[]
      { getLocalSID(false) };
    else
    {
      String localNode = ClusterUtil.getLocalNode();
      return getSids(localNode, excludedSid);
    }
  }

  public static String getNode(String sid)
  {
    return getNode(sid, getNodeList(), getSIDList());
  }

  public static String getNode(String sid, String[] nodes, String[] rac_sids)
  {
    // The lists must be parallel and of equal, non-zero length; otherwise null is returned.
    if (sid == null || sid.length() == 0 || nodes == null || rac_sids == null)
      return null;
    if (nodes.length != rac_sids.length || nodes.length == 0)
      return null;
    for (int i = 0; i < rac_sids.length; i++)
      if (rac_sids[i].equals(sid))
        return nodes[i];
    return null;
  }

  public static String[] getSids(String hostName)
  {
    return getSids(hostName, null);
  }

  public static String[] getSids(String hostName, String excludedSid)
  {
    String[] rac_nodes = getNodeList();
    String[] rac_sids = getSIDList();
    return getSids(hostName, excludedSid, rac_nodes, rac_sids);
  }

  public static String[] getSids(String hostName, String[] rac_nodes, String[] rac_sids)
  {
    return getSids(hostName, null, rac_nodes, rac_sids);
  }

  public static String[] getSids(String hostName, String excludedSid, String[] rac_nodes, String[] rac_sids)
  {
    if (hostName == null || rac_nodes == null || rac_sids == null)
      return null;
    // Null means bad input. An empty array means the host has no matching SID. Example: nodes
    // {n1,n1,n2}, sids {a1,a2,b1}, host n1, excluding a1, gives {a2}.
    if (rac_nodes.length != rac_sids.length || rac_nodes.length == 0)
      return null;
    ArrayList sids = new ArrayList();
    for (int i = 0; i < rac_nodes.length; i++)
    {
      if (hostName.equals(rac_nodes[i]))
      {
        if (excludedSid == null || !excludedSid.equals(rac_sids[i]))
          sids.add(rac_sids[i]);
      }
    }
    String[] sidArr = new String[sids.size()];
    sids.toArray(sidArr);
    return sidArr;
  }

  public static void setNodeList(String[] nodeList)
  {

    ArrayList accessibleNodes = new ArrayList();
    String[] inaccessibleNodes = getInaccessibleNodeList(nodeList, accessibleNodes);
    if (inaccessibleNodes != null && inaccessibleNodes.length != 0)
    {
      // If every node is unreachable, the filtered list is empty and the previous m_RACNodes is
      // kept.
      nodeList = new String[accessibleNodes.size()];
      accessibleNodes.toArray(nodeList);
    }

    if (nodeList != null && nodeList.length != 0)
    {
      m_RACNodes = nodeList;
      String strNodes = GeneralUtil.convertArrayToString(m_RACNodes);
      setParam("NODE_LIST", strNodes);
      m_logger.log(Level.CONFIG, "Node list set to " + strNodes);
    }
    // Clearing the SIDs forces getDBSIDList to rebuild them against the new node list, so the
    // pairing is not broken.
    m_RACSIDs = null;
  }

  public static void setNodeList(String[] nodeList, String[] sidList)
  {
    ArrayList accessibleNodes = new ArrayList();
    ArrayList accessibleSids = new ArrayList();

    String[] inaccessibleSids = getInaccessibleSidList(nodeList, sidList, accessibleNodes, accessibleSids);
    if (inaccessibleSids != null && inaccessibleSids.length != 0)
    {
      nodeList = new String[accessibleNodes.size()];
      sidList = new String[accessibleSids.size()];
      accessibleNodes.toArray(nodeList);
      accessibleSids.toArray(sidList);
    }

    if (nodeList != null && nodeList.length != 0)
    {
      m_RACNodes = nodeList;
      String strNodes = GeneralUtil.convertArrayToString(m_RACNodes);
      setParam("NODE_LIST", strNodes);
      m_logger.log(Level.CONFIG, "Node list set to " + strNodes);
    }

    // An empty sidList leaves m_RACSIDs as it was; unlike the single-argument form, it is not
    // cleared.
    if (sidList != null && sidList.length != 0)
    {
      m_RACSIDs = sidList;
      String strSIDs = GeneralUtil.convertArrayToString(m_RACSIDs);
      setParam("SID_LIST", strSIDs);
      m_logger.log(Level.CONFIG, "SID list set to " + strSIDs);
    }
  }

  public static void setASMNodeList(String[] nodeList, String[] sidList)
  {
    ArrayList accessibleNodes = new ArrayList();
    ArrayList accessibleSids = new ArrayList();

    String[] inaccessibleSids = getInaccessibleSidList(nodeList, sidList, accessibleNodes, accessibleSids);
    if (inaccessibleSids != null && inaccessibleSids.length != 0)
    {
      nodeList = new String[accessibleNodes.size()];
      sidList = new String[accessibleSids.size()];
      accessibleNodes.toArray(nodeList);
      accessibleSids.toArray(sidList);
    }

    if (nodeList != null && nodeList.length != 0)
    {
      m_RACASMNodes = nodeList;
      String strNodes = GeneralUtil.convertArrayToString(m_RACASMNodes);
      setParam("ASM_NODE_LIST", strNodes);
      m_logger.log(Level.CONFIG, "ASM Node list set to " + strNodes);
    }

    if (sidList != null && sidList.length != 0)
    {
      m_RACASMSIDs = sidList;
      String strSIDs = GeneralUtil.convertArrayToString(m_RACASMSIDs);
      setParam("ASM_SID_LIST", strSIDs);
      m_logger.log(Level.CONFIG, "ASM SID list set to " + strSIDs);
    }
  }

  static void setSIDList(String[] oraSIDList)
  {
    m_RACSIDs = oraSIDList;
  }

  public static String[] getNodeList()
  {
    // The db flag selects the DB lists; otherwise the ASM lists are returned, even when asm is not
    // set.
    if (getFlag("db"))
      return getDBNodeList();

    return getASMNodeList();
  }

  public static String[] getSIDList()
  {
    if (getFlag("db"))
      return getDBSIDList();

    return getASMSIDList();
  }

  public static String[] getDBNodeList()
  {
    if (m_RACNodes != null)
      return m_RACNodes;
    // Unreachable nodes are dropped at CONFIG level only, because warnError is false. If NODE_LIST
    // is unset, the cluster configuration is queried.
    m_RACNodes = GeneralUtil.convertStringToArray(getParam("NODE_LIST"));
    ArrayList accessibleNodes = new ArrayList();
    String[] inaccessibleNodes = getInaccessibleNodeList(m_RACNodes, accessibleNodes, false);
    if (inaccessibleNodes != null && inaccessibleNodes.length != 0)
    {
      m_RACNodes = new String[accessibleNodes.size()];
      accessibleNodes.toArray(m_RACNodes);
    }

    if (m_RACNodes == null)
      queryDBForNodeList();
    return m_RACNodes;
  }

  public static String[] getDBSIDList()
  {
    // With no node list yet, only the cluster query fills the SIDs; NODE_LIST and SID_LIST are not
    // read here.
    if (m_RACNodes == null)
      queryDBForNodeList();
    else
    {
      // Parses SID_LIST against NODE_LIST, not against the cached m_RACNodes. When nodes are
      // unreachable, both caches are replaced by the reachable pairs.
      if (m_RACSIDs == null)
      {
        m_RACSIDs = GeneralUtil.convertStringToArray(getParam("SID_LIST"));
        String[] nodeList = GeneralUtil.convertStringToArray(getParam("NODE_LIST"));
        ArrayList accessibleNodes = new ArrayList();
        ArrayList accessibleSids = new ArrayList();

        String[] inaccessibleSids = getInaccessibleSidList(nodeList, m_RACSIDs, accessibleNodes, accessibleSids);
        if (inaccessibleSids != null && inaccessibleSids.length != 0)
        {
          m_RACNodes = new String[accessibleNodes.size()];
          m_RACSIDs = new String[accessibleSids.size()];
          accessibleNodes.toArray(m_RACNodes);
          accessibleSids.toArray(m_RACSIDs);
        }
      }

      // Resolution order for SIDs: SID_LIST, then the cluster configuration, then SIDs derived
      // from the SID parameter.
      if (m_RACSIDs == null)
      {
        queryDBForNodeList();
        if (m_RACSIDs == null && m_RACNodes != null && m_RACNodes.length != 0)
        {
          String baseSid = getParam("SID");
          if ( baseSid != null && baseSid.length() != 0)
          {
            // Derived SIDs assume instance numbers follow node order. Example: SID "orcl" on three
            // nodes gives orcl1, orcl2, orcl3. Without a SID parameter the list stays null.
            m_RACSIDs = new String[m_RACNodes.length];
            for (int i = 0; i < m_RACNodes.length; i++)
              m_RACSIDs[i] = baseSid + (i + 1);
          }
        }
      }
    }
    return m_RACSIDs;
  }
  

  /** 
   * set the agent list .
   * @param agentNodes
   * @param agentSIDs
   */
  public static void setAgentNodeList(String[] agentNodes, String[] agentSIDs)
  {
    m_agentNodes = agentNodes;
    m_agentSIDs = agentSIDs;
  }

  /** 
   * Returns the agent node list.
   * @return agent node list
   */
  public static String[] getAgentNodeList()
  {
    return m_agentNodes;
  }

  /** 
   * Returns the agent sid list.
   * @return agent list
   */
  public static String[] getAgentSIDList()
  {
    return m_agentSIDs;
  }  

  /** 
   * set the db console list. 
   * @param dbcNodes
   * @param dbcSIDs
   */
  public static void setDBCNodeList(String[] dbcNodes, String[] dbcSIDs)
  {
    m_dbcNodes = dbcNodes;
    m_dbcSIDs = dbcSIDs;
  }

  /** 
   * Returns the db console node list.
   * @return dbcontrol node list
   */
  public static String[] getDBCNodeList()
  {
    return m_dbcNodes;
  }
  
  /** 
   * Returns the db console sid list.
   * @return dbcontrol sid list
   */
  public static String[] getDBCSIDList()
  {
    return m_dbcSIDs;
  }
    
  /** 
   * Returns the db console agent mapping list. 
   * @return dbcontrol agent mapping list
   */
  public static HashMap getDBCAgentMapping()
  {
    return m_dbcAgentMap;
  }

  /** 
   * set the agent home dir corresponding to each db console.
   * @param dbcAgentMap
   */
  public static void setDBCAgentMapping(HashMap dbcAgentMap)
  {
    m_dbcAgentMap = dbcAgentMap;
  }

  public static String[] getASMNodeList()
  {
    // The cached array is returned as is; reachability is checked only when the cache is filled.
    if (m_RACASMNodes != null)
      return m_RACASMNodes;

    m_RACASMNodes = GeneralUtil.convertStringToArray(getParam("ASM_NODE_LIST"));
    ArrayList accessibleNodes = new ArrayList();
    String[] inaccessibleNodes = getInaccessibleNodeList(m_RACASMNodes, accessibleNodes, false);
    if (inaccessibleNodes != null && inaccessibleNodes.length != 0)
    {
      m_RACASMNodes = new String[accessibleNodes.size()];
      accessibleNodes.toArray(m_RACASMNodes);
    }

    if (m_RACASMNodes == null)
      queryDBForASMNodeList();
    return m_RACASMNodes;
  }
  
  public static String[] getOHNodeList()
  {
    if (m_RACOHNodes == null)
      queryInventoryForNodeList();
    
    return m_RACOHNodes;
  }


  public static String[] getASMSIDList()
  {
    if (m_RACASMNodes == null)
      queryDBForASMNodeList();
    else
    {
      if (m_RACASMSIDs == null)
      {
        m_RACASMSIDs = GeneralUtil.convertStringToArray(getParam("ASM_SID_LIST"));
        String[] nodeList = GeneralUtil.convertStringToArray(getParam("ASM_NODE_LIST"));
        ArrayList accessibleNodes = new ArrayList();
        ArrayList accessibleSids = new ArrayList();

        String[] inaccessibleSids = getInaccessibleSidList(nodeList, m_RACASMSIDs, accessibleNodes, accessibleSids);
        if (inaccessibleSids != null && inaccessibleSids.length != 0)
        {
          m_RACASMNodes = new String[accessibleNodes.size()];
          m_RACASMSIDs = new String[accessibleSids.size()];
          accessibleNodes.toArray(m_RACASMNodes);
          accessibleSids.toArray(m_RACASMSIDs);
        }
      }

      if (m_RACASMSIDs == null)
      {
        queryDBForASMNodeList();
        if (m_RACASMSIDs == null && m_RACASMNodes != null && m_RACASMNodes.length != 0)
        {
          String baseSid = getParam("ASM_SID");
          if (baseSid == null || baseSid.length() == 0)
            baseSid = "+ASM";

          // Example: with no ASM_SID on two nodes, the derived SIDs are +ASM1 and +ASM2.
          m_RACASMSIDs = new String[m_RACASMNodes.length];
          for (int i = 0; i < m_RACASMNodes.length; i++)
            m_RACASMSIDs[i] = baseSid + (i + 1);
        }
      }
    }
    return m_RACASMSIDs;
  }

  /**
   * Leaves the lists null when DB_UNIQUE_NAME is unset or no parallel server is found. On success
   * it also writes SID_LIST and NODE_LIST.
   */
  static void queryDBForNodeList()
  {
    String dbName = getParam("DB_UNIQUE_NAME");
    if (dbName==null || dbName.length()==0)
        return;
    try
    {
      ParallelServer parallelserver = null;
      ParallelServerConfig parallelserverconfig = null;
      try
      {
        parallelserver = Cluster.getParallelServer(dbName);
        if (parallelserver == null)
        {
            m_logger.log(Level.CONFIG, "Failed to get the parallel server.");
            return;
        }
        parallelserverconfig = parallelserver.getConfiguration();         
      } 
      // Retry with older versions.
      catch (ConfigurationException ex)
      {
          m_logger.log(Level.CONFIG, "Failed to get configuration using version 102. Try 101 version", ex);
          try
          {
            // Retried with the 101 version and then the 92 version. A ConfigurationException from
            // the last attempt reaches the outer catch, which logs it.
            parallelserver = Cluster.getParallelServer(dbName, null, Version.get101Version());
            if (parallelserver == null)
            {
                m_logger.log(Level.CONFIG, "Failed to get the parallel server.");
                return;
            }
            parallelserverconfig = parallelserver.getConfiguration();          
          }
          catch (ConfigurationException ex1)
          {
            m_logger.log(Level.CONFIG, "Failed to get configuration using 101 version Try 92 version", ex1);
            parallelserver = Cluster.getParallelServer(dbName, null, Version.get92Version());
            if (parallelserver == null)
            {
                m_logger.log(Level.CONFIG, "Failed to get the parallel server.");
                return;
            }
            parallelserverconfig = parallelserver.getConfiguration();
          }
      }
      // Nodes are looked up per instance, so both arrays share the instance order.
      m_RACSIDs = parallelserverconfig.enumerateInstances();
      m_RACNodes = new String[m_RACSIDs.length];
      for (int i = 0; i < m_RACSIDs.length; i++)
        m_RACNodes[i] = parallelserverconfig.getNode(m_RACSIDs[i]);
      ArrayList accessibleNodes = new ArrayList();
      ArrayList accessibleSids = new ArrayList();

      String[] inaccessibleSids = getInaccessibleSidList(m_RACNodes, m_RACSIDs, accessibleNodes, accessibleSids);
      if (inaccessibleSids != null && inaccessibleSids.length != 0)
      {
        m_RACNodes = new String[accessibleNodes.size()];
        m_RACSIDs = new String[accessibleSids.size()];
        accessibleNodes.toArray(m_RACNodes);
        accessibleSids.toArray(m_RACSIDs);
      }

      if (m_RACSIDs != null && m_RACSIDs.length != 0)
      {
        String strSIDs = GeneralUtil.convertArrayToString(m_RACSIDs);
        setParam("SID_LIST", strSIDs);
      }

      if (m_RACNodes != null && m_RACNodes.length != 0)
      {
        String strNodes = GeneralUtil.convertArrayToString(m_RACNodes);
        setParam("NODE_LIST", strNodes);
      }

    }
    catch (ConfigurationException ce)
    {
      m_logger.log(Level.WARNING, ce.getLocalizedMessage());
      m_logger.log(Level.WARNING, ResourceBundleManager.getString("ERROR_DETERMINING_NODELIST",
                   new String[] {dbName}));
      m_logger.log(Level.CONFIG, "Stack trace: ", ce);
    }
  }

  /**
   * One SID per node: only the first instance reported on each node is kept.
   */
  static void queryDBForASMNodeList()
  {
    try
    {
      m_RACASMNodes = ASM.getNodes(new Version());
      if (m_RACASMNodes != null && m_RACASMNodes.length != 0)
      {
        m_RACASMSIDs = new String[m_RACASMNodes.length];
        for (int i = 0; i < m_RACASMNodes.length; i++)
        {
          String sids[] = ASM.getInstances(m_RACASMNodes[i], new Version());
          m_RACASMSIDs[i] = sids[0];
        }
      }

      ArrayList accessibleNodes = new ArrayList();
      ArrayList accessibleSids = new ArrayList();

      String[] inaccessibleSids = getInaccessibleSidList(m_RACASMNodes, m_RACASMSIDs, accessibleNodes, accessibleSids);
      if (inaccessibleSids != null && inaccessibleSids.length != 0)
      {
        m_RACASMNodes = new String[accessibleNodes.size()];
        m_RACASMSIDs = new String[accessibleSids.size()];
        accessibleNodes.toArray(m_RACASMNodes);
        accessibleSids.toArray(m_RACASMSIDs);
      }
    }
    catch (ASMConfigurationException ace)
    {
      m_logger.log(Level.WARNING, ace.getLocalizedMessage());
      m_logger.log(Level.WARNING, ResourceBundleManager.getString("ERROR_DETERMINING_NODELIST",
               new String[] {"for ASM"}));
      m_logger.log(Level.CONFIG, "Stack trace: ", ace);
    }
  }
  
  static void queryInventoryForNodeList()
  {
    String oh = getParam("ORACLE_HOME");
    
    // The same home is passed for both arguments of the inventory lookup.
    m_RACOHNodes = OUIInventoryUtil.getNodeList(oh,oh);
  }

  /**
   * initialize all the flags to false
   */
  public static void resetFlags()
  {
     /* list of flags to be reset */
     setFlag("-config",                     false, false);
     setFlag("-deconfig",                   false, false);
     setFlag("-upgrade",                    false, false);
     setFlag("-restore",                    false, false);
     setFlag("-reconfig",                   false, false);
     setFlag("-addInst",                    false, false);
     setFlag("-deleteInst",                 false, false);
     setFlag("-deleteInstMode",             false, false);
     setFlag("ADD_RAC_INST_TARGET_MODE",    false, false);
     setFlag("DEL_RAC_INST_TARGET_MODE",    false, false);
     setFlag("-repos",                      false, false);
     setFlag("-updateProps",                false, false);
     setFlag("-updateTargets",              false, false);
     setFlag("-stopDBControl",              false, false);
     setFlag("-startDBControl",             false, false);
     setFlag("-displayConfig",              false, false);
     setFlag("dbcontrol",                   false, false);
     setFlag("centralAgent",                false, false);
     setFlag("ports",                       false, false);
     setFlag("db",                          false, false);
     setFlag("asm",                         false, false);
     setFlag("asm_db",                      false, false);
     setFlag("db_asm",                      false, false);
     setFlag("lsnr",                        false, false);
     setFlag("create",                      false, false);
     setFlag("drop",                        false, false);
     setFlag("recreate",                    false, false);
     setFlag("all",                         false, false);
     setFlag("-cluster",                    false, false);
     setFlag("-backup",                     false, false);
     setFlag("-silent",                     false, false);
     setFlag("-view",                       false, false);
     setFlag("UPDATE_EMAIL",                false, false);
     setFlag("CHECK_CONFIG",                false, false);
     setFlag("IS_CENTRAL_AGENT_CONFIGURED", false, false);
     setFlag("IS_CENTRAL_AGENT_RECONFIG",   false, false);
     setFlag("IS_DBCONTROL_CONFIGURED",     false, false);
     setFlag("IS_DBCONSOLE_SECURED",        false, false);
  }

  /**
   * Check the command line arguments specified by the user.
   * 
   * @throws EMConfigException
   */
  public static void validateFlags() throws EMConfigException
  {
    //Main cmdline flags to emca script
    boolean isConfigMode      = getFlag("-config");
    boolean isDeconfigMode    = getFlag("-deconfig");
    boolean isUpgradeMode     = getFlag("-upgrade");
    boolean isRestoreMode     = getFlag("-restore");
    boolean isReconfigMode    = getFlag("-reconfig");
    boolean isAddInstMode     = getFlag("-addInst");
    boolean isDelInstMode     = getFlag("-deleteInst");
    boolean isDeleteInstMode  = getFlag("-deleteInstMode");
    boolean isAddRACInstTargetMode  = getFlag("ADD_RAC_INST_TARGET_MODE");
    boolean isDeleteRACInstTargetMode  = getFlag("DEL_RAC_INST_TARGET_MODE");    
    boolean isReposMode       = getFlag("-repos");
    boolean isUpdatePropsMode = getFlag("-updateProps");
    boolean isUpdateTargetsMode = getFlag("-updateTargets");
    boolean isStopDBCControlMode = getFlag("-stopDBControl");
    boolean isStartDBCControlMode = getFlag("-startDBControl");
    boolean isDisplayMode     = getFlag("-displayConfig");
    boolean isDBControl       = getFlag("dbcontrol");
    boolean isCentralAgent    = getFlag("centralAgent");
    boolean isReconfigPorts   = getFlag("ports");
    boolean isDBTarget        = getFlag("db");
    boolean isASMTarget       = getFlag("asm");         
    boolean isCreateRepos     = getFlag("create");       
    boolean isDropRepos       = getFlag("drop");        
    boolean isCluster         = getFlag("-cluster");         
    boolean isBackup          = getFlag("-backup");          
    boolean isSilent          = getFlag("-silent");          
    boolean isViewMode        = getFlag("-view");          
    boolean isUpdateEmailMode = getFlag("UPDATE_EMAIL");        

    String errMess = ResourceBundleManager.getString("INCORRECT_USAGE");
    
    // Modes are checked in this order, and the first set mode decides which rules apply. A second
    // mode flag is not rejected.
    if (isConfigMode)
    {
      if (!isDBControl && !isCentralAgent)
        throw new EMConfigException (errMess);    

      if (!isDBTarget && !isASMTarget)
        throw new EMConfigException (errMess);

      // ASM alone cannot be configured with dbcontrol.
      if (isASMTarget && !isDBTarget && isDBControl)
        throw new EMConfigException (errMess);

      // drop is accepted only together with create.
      if (isDropRepos && !isCreateRepos)
        throw new EMConfigException (errMess);
      
      if (isCreateRepos && !isDBControl)
        throw new EMConfigException (errMess);

      if ((isUpdateEmailMode || isBackup) && !isDBControl)
        throw new EMConfigException (errMess);

    }
    else
    if (isDeconfigMode)
    {
      if (isViewMode || isBackup || isUpdateEmailMode)
         throw new EMConfigException (errMess);

      if (!isDBControl && !isCentralAgent)
        throw new EMConfigException (errMess);    

      if (!isDBTarget && !isASMTarget)
        throw new EMConfigException (errMess);

      if (isASMTarget && !isDBTarget && isDBControl)
        throw new EMConfigException (errMess);

      if (isCreateRepos)
        throw new EMConfigException (errMess);
        
      if (isDropRepos && !isDBControl)
        throw new EMConfigException (errMess);
    }
    else
    if (isAddInstMode || isDelInstMode || isUpgradeMode || isRestoreMode)
    {
      if (isViewMode || isBackup || isUpdateEmailMode)
        throw new EMConfigException (errMess);

      if (!isDBTarget && !isASMTarget)
        throw new EMConfigException (errMess);

      if (isCreateRepos || isDropRepos )
        throw new EMConfigException (errMess);
    }
    else
    if (isReconfigMode)
    {
      if (!isDBControl && !isReconfigPorts)
        throw new EMConfigException (errMess);

      if (isViewMode || isBackup || isUpdateEmailMode)
        throw new EMConfigException (errMess);

      if (isCreateRepos || isDropRepos )
        throw new EMConfigException (errMess);
    }
    else
    if (isReposMode)
    {

      if (isViewMode || isBackup || isUpdateEmailMode)
        throw new EMConfigException (errMess);

      if (!isCreateRepos && !isDropRepos)
        throw new EMConfigException (errMess);
    } 
    else
    if (isUpdatePropsMode || isUpdateTargetsMode || isStopDBCControlMode || isStartDBCControlMode)
    {
      
    }    
    else
    if (isDisplayMode)
    {
      // Display mode is allowed only for a clustered dbcontrol.
      if (isDBControl && isCluster)
      {
        ;
      }
     else
       throw new EMConfigException (errMess);
    }
    else
    {
      // No mode flag set is an error.
      throw new EMConfigException (errMess);
    }
  }

  /**
   * returns the string command to run EMCA. Command made from the set of flags
   * and parameters.
   * 
   * @return command to run EMCA.
   */
  public static String getEMCAScript()
  {
    String emcaScriptCmd = "";
    // The first set mode wins. This order differs from validateFlags: repos is tested before
    // reconfig here. With no mode set the result stays "" and no executable path is added.
    if (getFlag("-config"))
      emcaScriptCmd = getConfigModeScript();
    else if (getFlag("-deconfig"))
      emcaScriptCmd = getDeconfigModeScript();
    else if (getFlag("-addInst"))
      emcaScriptCmd = getAddInstModeScript();
    else if (getFlag("-deleteInst"))
      emcaScriptCmd = getDelInstModeScript();
    else if (getFlag("-repos"))
      emcaScriptCmd = getReposModeScript();
    else if (getFlag("-reconfig"))
      emcaScriptCmd = getReconfigModeScript();
    else if (getFlag("-upgrade"))
      emcaScriptCmd = getUpgradeModeScript();
    else if (getFlag("-restore"))
    {
      emcaScriptCmd = getRestoreModeScript();
      // Must run after the mode check and before getParamsAsString below, which reads the values
      // it writes.
      setSrcDBASMValues();
    }
    else if (getFlag("-displayConfig"))
      emcaScriptCmd = getDisplayConfigModeScript();

    if (emcaScriptCmd != null && emcaScriptCmd.length() > 0)
    {      
      // In restore mode setSrcDBASMValues has already run by this point, so the PORT,
      // SERVICE_NAME, ASM_PORT and ASM_OH values it sets are included in the parameter string.
      // Example: "<OH>/<script> -restore db -silent -cluster -SID orcl".
      String args = emcaScriptCmd +" "+ getFlagsAsString() +" "+ getParamsAsString();
      String oh   = getParam("ORACLE_HOME")+File.separator;
      String exec = "";
      // 912 is the Windows platform id
      if ( Platform.getCurPlatform() == 912 )
        exec = oh + IEMCAConstants.EMCA_WINDOWS;
      else
        exec = oh + IEMCAConstants.EMCA_UNIX;
      emcaScriptCmd = exec +" " +args;
    }
    return emcaScriptCmd;
  }
  
  public static void setSrcDBASMValues()
  {
    boolean isCluster       = getFlag("-cluster");
    boolean isDBTarget      = getFlag("db");
    boolean isASMTarget     = getFlag("asm");
    String srcOh            = getParam("SRC_OH");
    String thisHost         = getLocalHost();
    String localNode        = ClusterUtil.getLocalNode(isCluster);
    String oh               = getParam("ORACLE_HOME");
    
    if (isCluster)
      thisHost = ClusterUtil.getHostName(localNode);
    
    Vector agents         = OUIInventoryUtil.getAllAgentHomeLoc(oh);
    Iterator iter         = agents.iterator();
    if (iter.hasNext())
    {
      String agentHome = (String)iter.next();
      // this is to make sure that the newly installed agent home is the first in
      // default agent home list
      if (FileUtil.arePathSame(agentHome,srcOh))
      {
        agents.remove(agentHome);
      }
    }
    // SRC_OH ends up at index 0, so TargetManager consults it before any inventory agent home.
    agents.add(0,srcOh);
    
    String dbSIDs[]       = null;
    String asmSid           = null;
    String rac_asmNodeList[]= null;
    String rac_asmSIDList[] = null;
    
    if (isCluster)
    {
      String rac_dbNodeList[] = getDBNodeList();
      String rac_dbSIDList[]  = getDBSIDList();
      rac_asmNodeList         = getASMNodeList();
      rac_asmSIDList          = getASMSIDList();
      // The DB and ASM lists are looked up on the local node. Only the first local ASM SID is
      // used.
      dbSIDs = getSids(localNode, rac_dbNodeList, rac_dbSIDList);
      String[] asmSids = getSids(localNode, rac_asmNodeList, rac_asmSIDList);      
      if (asmSids != null && asmSids.length > 0)
        asmSid = asmSids[0];
    }
    else
    {
      // Outside a cluster there is one DB SID, and the ASM SID defaults to "+ASM" without being
      // stored.
      dbSIDs = new String[]{getParam("SID")};
      asmSid = getParam("ASM_SID");
      if (asmSid == null || asmSid.length() == 0)
        asmSid = "+ASM";
    }
    
    HashMap map = null;
    // With neither db nor asm set, no agent lookup happens and no parameter is changed.
    if (isDBTarget || isASMTarget)
      map = TargetManager.getDBASMValues(agents, localNode, thisHost,isDBTarget, dbSIDs, isASMTarget, asmSid, isCluster);
    
    if (map != null) 
    {
      if (isDBTarget)
      {
        // retrieve the DB values from the agent, and set it the parameter
        String dbPort = (String)map.get("PORT");
        if (dbPort != null && dbPort.length() > 0)
          setParam("PORT", dbPort);
        else
        {
          m_logger.log(Level.CONFIG, "Unable to get dbPort");
          // A missing value is stored as "" rather than left at its old value. getParamsAsString
          // skips empty values, so the key drops off the command line.
          setParam("PORT", "");
        }
        String dbService = (String)map.get("SERVICE_NAME");
        if (dbService != null && dbService.length() > 0)
          setParam("SERVICE_NAME", dbService);
        else
        {
          m_logger.log(Level.CONFIG, "Unable to get dbService");
          setParam("SERVICE_NAME", "");
        }
      }   
      if (isASMTarget)
      {
        // retrieve the ASM values from the agent, and set it the parameter
        String asmPort = (String)map.get("ASM_PORT");
        if (asmPort != null && asmPort.length() > 0)
          setParam("ASM_PORT", asmPort);
        else
        {
          m_logger.log(Level.CONFIG, "Unable to get asmPort");
          setParam("ASM_PORT", "");
        }
        
        String asmHome = (String)map.get("ASM_OH");
        if (asmHome != null && asmHome.length() > 0)
          setParam("ASM_OH", asmHome);
        else
        {
          m_logger.log(Level.CONFIG, "Unable to get asmHome");
          setParam("ASM_OH", "");
        }
      } 
    }
  }

  /**
   * get the command line arguments for config mode
   * @return config mode arguments
   */
  static String getConfigModeScript()
  {
    // Example: dbcontrol, centralAgent, db, asm and create give "-config all db_asm -repos
    // create".
    String configModeScript = "-config" +" "+ getOperType() +" "+ getDBType();

    String reposModeScript = getReposModeScript();
    if (reposModeScript != null && reposModeScript.length() > 0)
      configModeScript += (" "+reposModeScript);

    return configModeScript;
  }

  /**
   * get the command line arguments for deconfig mode
   * @return deconfig mode arguments
   */
  static String getDeconfigModeScript()
  {
    String deconfigModeScript = "-deconfig"+" "+ getOperType() +" "+ getDBType();

    String reposModeScript = getReposModeScript();
    if (reposModeScript != null && reposModeScript.length() > 0)
      deconfigModeScript += (" "+reposModeScript);

    return deconfigModeScript;
  }

  /**
   * get the command line arguments for add instance mode
   * @return add instance mode arguments
   */
  static String getAddInstModeScript()
  {
    return "-addInst"+" "+ getDBType();
  }

  /**
   * get the command line arguments for delete instance mode
   * @return delete instance mode arguments
   */
  static String getDelInstModeScript()
  {
    return "-deleteInst"+" "+ getDBType();
  }

  /**
   * get the command line arguments for re-configure mode
   * @return re-configure mode arguments
   */
  static String getReconfigModeScript()
  {
    return "-reconfig"+" "+ getOperType();
  }

  /**
   * get the command line arguments for upgrade mode
   * @return upgrade mode arguments
   */
  static String getUpgradeModeScript()
  {
    return "-upgrade"+" "+ getDBType();
  }

  /**
   * get the command line arguments for restore mode
   * @return restore mode arguments
   */
  static String getRestoreModeScript()
  {
    return "-restore"+" "+ getDBType();
  }

  /**
   * get the command line arguments for display config mode
   * @return display config mode arguments
   */
  static String getDisplayConfigModeScript()
  {
    return "-displayConfig" +" "+ getOperType();
  }

  /**
   * get the command line arguments for repository mode
   * @return repository mode arguments
   */
  static String getReposModeScript()
  {
    String reposModeScript = "";
    // Precedence is create, then recreate, then drop. With none set the result is "", and no
    // -repos is added.
    if (getFlag("create"))
      reposModeScript = "create";
    else if (getFlag("recreate"))
      reposModeScript = "recreate";
    else if (getFlag("drop"))
      reposModeScript = "drop";

    if (reposModeScript != null && reposModeScript.length() > 0)
      return ( "-repos" +" "+ reposModeScript );
    else
      return reposModeScript;
  }

  /**
   * get the command line arguments for operation type
   * @return operation type
   */
  static String getOperType()
  {
    String operType = null;

    // Both dbcontrol and centralAgent map to "all". With none of these flags the result is null.
    if (getFlag("all") || (getFlag("dbcontrol") && getFlag("centralAgent")))
      operType = "all";
    else if (getFlag("dbcontrol"))
      operType = "dbcontrol";
    else if (getFlag("centralAgent"))
      operType = "centralAgent";
    else if (getFlag("ports"))
      operType = "ports";

    return operType;
  }

  /**
   * get the command line arguments for DB type
   * @return DB type
   */
  static String getDBType()
  {
    String dbType = null;
    if (getFlag("db"))
    {
      if (getFlag("asm"))
        dbType = "db_asm";
      else
        dbType = "db";
    }
    else if (getFlag("asm"))
      dbType = "asm";

    return dbType;
  }

  /**
   * get flags as run time arguments.
   * @return flags as a String.
   */
  static String getFlagsAsString()
  {
    // -silent is always passed. -backup is dropped in restore mode.
    String emcaArgs = "-silent";
    if (getFlag("-cluster"))
        emcaArgs += (" "+ "-cluster");
    
    if (getFlag("-backup")
        && !getFlag("-restore"))
      emcaArgs += (" "+ "-backup");

    return emcaArgs;
  }

  /**
   * get parameters as run time arguments.
   * @return parameters as a String
   */
  static String getParamsAsString()
  {
    String emcaArgs = "";
    if (m_params != null)
    {
      String param = "";
      String key = "";
      String value = "";
      Enumeration keys = m_params.propertyNames();
      while (keys.hasMoreElements())
      {
        key = (String) keys.nextElement();
        value = m_params.getProperty(key);
        // don't pass the passwords through command line in restore mode
        if (getFlag("-restore")
            && (key.equals("SYS_PWD") || key.equals("DBSNMP_PWD")
                || key.equals("SYSMAN_PWD") || key.equals("ASM_USER_PWD") || key.equals("HOST_USER_PWD")) )
          continue;
        
        // Each entry becomes "-KEY value". Example: SID=orcl and PORT=1521 give "-SID orcl -PORT
        // 1521", in the enumeration order of Properties.
        if (value != null && value.length() > 0)
        {
          param = "-" + key + " " + value;
          emcaArgs += param;
        }

        // A skipped or empty entry still adds its separating space.
        if (keys.hasMoreElements())
          emcaArgs += " ";
      }

    }
    return emcaArgs;
  }

  static boolean checkPort(String port)
  {
    return new PortManager().isPortValid(port);
  }

  static boolean checkTimeFormat(String time)
  {
    boolean validTime = false;
    if (time != null && time.length() != 0)
    {
      // Expects "H:M", with hours 0 to 23 and minutes 0 to 59. Example: "9:05" passes, while
      // "24:00" and "12" fail. Null or empty returns false.
      int index = time.indexOf(":");
      if (index == -1)
        return false; 
      String hr = time.substring(0, index);
      if (GeneralUtil.isANumber(hr))
      {
        int iHour = Integer.parseInt(hr);
        if (iHour < 0 || iHour > 23)
          return false;
      }
      else
        return false;
      
      String min = time.substring(index + 1, time.length());
      if (GeneralUtil.isANumber(min))
      {
        int iMin = Integer.parseInt(min);
        if (iMin < 0 || iMin > 59)
          return false;
      }
      else 
        return false;
      validTime = true;
    }
    return validTime;
  }


  static boolean checkNumber(String sNum)
  {
    return GeneralUtil.isANumber(sNum);
  }

  /**
   * Check for validity of an E-mail address.
   * Fails only if one of:
   * 0) empty or contains whitespace
   * 1) No @
   * 2) more than 1 @ 
   * 3) part after @ doesn't contain at least 2 tokens separated by '.'
   * @param addr  E-mail address to be checked
   * @return true if valid address, false otherwise
   */
  static boolean checkValidEmail(String addr) 
  {
    boolean valid = true;
    if (addr == null || addr.length() == 0)
      valid = false;

    else if (addr.matches(".*\\s.*" )) 
      valid = false;

    else 
    {
      // StringTokenizer collapses repeated delimiters, so "a@@x.y" counts two tokens and passes.
      // "@x.y" has one token and fails.
      StringTokenizer emailTokens = new StringTokenizer(addr, "@");
      if (emailTokens.countTokens() != 2)
        valid = false; //No @, or more than 1 @
      else 
      {
        emailTokens.nextToken();
        String domain = emailTokens.nextToken();
        StringTokenizer domainTokens = new StringTokenizer(domain, ".");
        if (domainTokens.countTokens() < 2) 
          valid = false;
      }
    }
    return valid;
  }

  /**
   * Check for valid Mail gateway. Every value is accepted.
   * 
   * @param mailServer
   *            name of mail server
   * @return always true
   */
  static boolean checkValidMailGateway(String mailServer)
  {
    return true;
  }

  /**
   * Check for a valid Oracle home.
   * Assumes that bin subdir must exist.
   * @param  oh Oracle home
   * @return true, if valid Oracle home, false otherwise
   */
  static boolean checkValidOracleHome(String oh) 
  {
    boolean valid = true;
    if (oh == null || oh.length() == 0)
      valid = false;
    else // Doesn't exist 
    {
      File bindir = new File(oh + File.separator + "bin");
      // A home counts as valid when its bin subdirectory exists.
      if (!bindir.isDirectory()) 
        valid = false;
    }
    return valid;
  }

  /**
   * checks for the validity of each param in the passed list of params 
   * @param   params list of params that are to be checked for the validity.
   */
  static void checkParams(String [] params) throws EMConfigException
  {
    // Each name is checked for a non-empty value only, via the default branch, and the first
    // failure throws.
    if (params == null || params.length == 0)
      return;
    for (int i = 0; i < params.length; i++)
      checkParam(params[i], 0, true);
  }

  /**
   * checks for the validity of the type of parameter passed.
   * @param  paramName name of param to be checked
   * @param  paramType type of parameter: 2 number, 3 e-mail, 4 mail gateway,
   *         6 oracle home, 7 port, 8 time; any other value checks for a non-empty value
   */
  static void checkParam(String paramName, int paramType, boolean fail) throws EMConfigException
  {
    if (paramName == null || paramName.length() == 0)
      return;
    String paramValue = getParam(paramName);
    boolean valid = true;
    String errMsg = null;

    String initialParamValue  = getParam(paramName);
    // Types: 2 number, 3 e-mail, 4 mail gateway, 6 Oracle home, 7 port, 8 time. Any other value
    // checks only that the value is non-empty.
    switch(paramType)
    {
    case 2:
        if (!checkNumber(paramValue))
          valid = false;              
        break;      
    case 8:
        if (!checkTimeFormat(paramValue))
          valid = false;              
        break;      
    case 7:
        if (!checkPort(paramValue))
          valid = false;              
        break;      
    case 6:        
        if (!checkValidOracleHome(paramValue))
          valid = false;              
        break;      
    case 4:        
        if (!checkValidMailGateway(paramValue))
          valid = false;              
        break;      
    case 3:        
        if (!checkValidEmail(paramValue))
          valid = false;              
        break;
    default:
      if (paramValue == null || paramValue.length() == 0)
        valid = false;
    }

    if (!valid)
    {
      // An empty value reports NO_PARAM_VALUE; a present but invalid value reports
      // INVALID_PARAM_VALUE.
      if (initialParamValue != null && initialParamValue.length() !=0 )
        errMsg = ResourceBundleManager.getString("INVALID_PARAM_VALUE",
                              new String[] {paramValue, paramName});
      else
       errMsg = ResourceBundleManager.getString("NO_PARAM_VALUE",
                              new String[] {paramName});
      
      if (fail)
         throw new EMConfigException(errMsg);
      else
         m_logger.log(Level.WARNING, errMsg);
    }
  }

  /**
   * validates the credentials (user and password) for the passwordName passed.
   * @param  passwordName password identifier like "SYS_PWD" , "SYSMAN_PWD".
   *         The passed name is used to evaluate the user name.
   * @param  password password to be validated.
   * @param  isCluster whether the password is for cluster object or not.
   */
  static boolean validatePassword(String passwordName,
                                  String password,
                                  boolean isCluster)
  {
     // HOST_USER_PWD is not checked. SYSMAN_PWD is not checked while create or drop is set. The
     // others are checked against the local instance, using the SYS password.
     String sid      = null;
     String user     = null;
     boolean valid   = true;
     
     sid = getLocalSID(isCluster);
     if (passwordName.equals("HOST_USER_PWD"))
         return true;
     if (passwordName.equals("ASM_USER_PWD"))
     {
       // Use the value set or default SYS user.
       String userName = getParam("ASM_USER_NAME");
       // ASM credentials use ASM_USER_NAME, defaulting to SYS, against the first local ASM SID, or
       // ASM_SID / "+ASM" outside a cluster.
       if (userName == null || userName.length() == 0)
           userName= "SYS";
       user = userName;
       if (isCluster)
       {
         // use the local ASM instance from the ASM node and sid lists.
         String[] sidList = getSids(ClusterUtil.getLocalNode(),getASMNodeList(),getASMSIDList());
         if (sidList != null && sidList.length != 0)
          sid = sidList[0];
       }
       else
       {
         sid = getParam("ASM_SID");
           if (sid == null || sid.length() == 0)
             sid = "+ASM";
       }
     }
     else if (passwordName.equals("SYS_PWD"))
     {
       user  = "SYS";
     }
     else if (passwordName.equals("SYSMAN_PWD"))
     {
        // Do not check for credentials of sysman if the create or drop flag is set
       if (getFlag("create") 
           || getFlag("drop"))
         return true;
       else
         user = "SYSMAN";
     }
     else if (passwordName.equals("DBSNMP_PWD"))
     {
       user = "DBSNMP";
     }
     
     String oh = getParam("ORACLE_HOME");
     valid = DatabaseChecks.validateUserCredentials(oh, sid, user, password,getParam("SYS_PWD"));

     return valid;
  }
  
  static String [] getInaccessibleNodeList(String [] nodeList, ArrayList accessibleNodes)
  {
    return getInaccessibleNodeList(nodeList, accessibleNodes, true);
  }
  
  /**
   * Returns the unreachable nodes, or null when the list is null, empty or fully reachable.
   * accessibleNodes is filled only when something is unreachable, so callers must check the
   * returned array before replacing their list with accessibleNodes.
   */
  static String [] getInaccessibleNodeList(String [] nodeList, ArrayList accessibleNodes, boolean warnError)
  {
    String errorMessage = null;
        
    if (nodeList == null || nodeList.length == 0)
    {
      m_logger.log(Level.CONFIG, "Invalid Node/Sid List specified.");
      return null;
    }
    
    //check if all the nodes are up
    String downNodes[] = ClusterUtil.areNodesAlive(nodeList);
    // The array from areNodesAlive is treated as the nodes that could not be reached: nodes
    // missing from it are the accessible ones. A null or empty result means every node is
    // reachable; null is returned and accessibleNodes is left empty.
    boolean allNodesUp = downNodes == null || downNodes.length == 0;
    if (allNodesUp)
    {
      m_logger.log(Level.CONFIG,"All nodes are up. Nodes: "+GeneralUtil.convertArrayToList(nodeList));
      return null;
    }
    else
    {
      for (int i = 0; i < nodeList.length; i++)
      {
          boolean found = GeneralUtil.isElemInList(nodeList[i], downNodes, true);
          if (!found)
            accessibleNodes.add(nodeList[i]); 
      }
      m_logger.log(Level.CONFIG,"Accessible Nodes: "+accessibleNodes.toString());

      errorMessage = ResourceBundleManager.getString(
          "NODES_UNAVAILABLE", new String[] { GeneralUtil.convertArrayToList(downNodes).toString()});
      m_logger.log(warnError ? Level.WARNING : Level.CONFIG, errorMessage);
    }
    
    return downNodes;
  }


  static String [] getInaccessibleSidList(String [] nodeList, String [] sidList,
                                          ArrayList accessibleNodes, ArrayList accessibleSids)
  {
    return getInaccessibleSidList(nodeList, sidList, accessibleNodes, accessibleSids, true);
  }
  
  /**
   * nodeList and sidList are parallel, with SID i on node i. Mismatched lengths, null or empty
   * lists return null without filling the output lists. The accessible lists keep the input order
   * and pairing, and the return holds the SIDs whose node is unreachable.
   */
  static String [] getInaccessibleSidList(String [] nodeList, String [] sidList,
                                          ArrayList accessibleNodes, ArrayList accessibleSids, boolean warnError)
  {
    String skippedSids[] = null;
    
    if (nodeList == null || nodeList.length == 0 ||
        sidList == null || sidList.length == 0 ||
        nodeList.length != sidList.length)
    {
      m_logger.log(Level.CONFIG, "Invalid Node/Sid List specified.");
      return null;
    }

    // The accessible nodes found here are thrown away; the pairing loop below rebuilds them
    // together with their SIDs.
    String[] downNodes = getInaccessibleNodeList(nodeList, new ArrayList(), warnError);
    boolean allNodesUp = downNodes == null || downNodes.length == 0;
    ArrayList skippedSidsList = new ArrayList();
    if (allNodesUp)
    {
      m_logger.log(Level.CONFIG,"All nodes are up. Nodes: "+GeneralUtil.convertArrayToList(nodeList)+
                   " Sids: "+GeneralUtil.convertArrayToList(sidList));
      return null;
    }
    else
    {
      for (int i = 0; i < nodeList.length; i++)
      {
         boolean found = GeneralUtil.isElemInList(nodeList[i], downNodes, true);
         if (!found)
         {
           accessibleNodes.add(nodeList[i]); 
           accessibleSids.add(sidList[i]);
         }
         else
           skippedSidsList.add(sidList[i]);
      }

      m_logger.log(Level.CONFIG,"Accessible Nodes: "+accessibleNodes.toString()+
                   " Sids: "+accessibleSids.toString());
      
      String errorMessage = ResourceBundleManager.getString(
                                                            "NO_PERFORM_OP_ON_INSTS", new String[] {skippedSidsList.toString()});

      // Returns null when no node matched the unreachable list, even though areNodesAlive reported
      // some.
      if (skippedSidsList.size() != 0)
      {
        m_logger.log(warnError ? Level.WARNING : Level.CONFIG, errorMessage);
        skippedSids = new String[skippedSidsList.size()];
        skippedSidsList.toArray(skippedSids);
      }
    }
    
    return skippedSids;
  }  

}
