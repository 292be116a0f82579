/*
 * Runs the repository steps of a database console configuration, taking every flag and parameter
 * from ParamsManager rather than from invoke's arguments. invoke runs the steps in a fixed order:
 * stop scheduled jobs on deconfigure, drop, create, grant dbsnmp privileges, and then, when
 * configuring, update mail variables, unlock accounts and create out-of-box jobs. Each helper
 * reports back with a boolean. invoke turns a failed drop, create or unlock into
 * EMConfigException; other failures are only logged. No instance state is kept; the class shares
 * only the static logger and the platform flag.
 */
package oracle.sysman.emcp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.assistants.util.OsUtilsBase;
import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emSDK.conf.Platform;
import oracle.sysman.emcp.exception.EMConfigException;
import oracle.sysman.emcp.resource.ResourceBundleManager;
import oracle.sysman.emcp.util.ClusterUtil;
import oracle.sysman.emcp.util.EMCALogManager;
import oracle.sysman.emcp.util.FileUtil;
import oracle.sysman.emcp.util.GeneralUtil;
import oracle.sysman.emcp.util.PlatformInterface;

/**
 * EMReposConfig class manages invocation of repository create operations.
 * 
 */
public class EMReposConfig 
{
  /** m_logger logger used as logging utility */
  private static Logger m_logger = EMCALogManager.getLogger();
  /**
   * Fixed once at class load. dropRepository uses it to choose between a command prefixed with CMD
   * /C, which also gets WINDIR and SystemRoot in its environment, and the Unix script run
   * directly.
   */
  private static boolean onWindows = Platform.getCurPlatform() == 912;

  /**
   * The argument is ignored and no fields are set, so both constructors give equivalent objects.
   */
  public EMReposConfig(Object prService)
  {
  }

  public EMReposConfig()
  {
    this(null);
  }

  public int getWeight()
  {
    return 0;
  }

  public void abort() {}
  
  /**
   * Delegates with null and zero values; the four-argument form never reads any of its parameters.
   */
  public boolean invoke() throws Exception
  {
    return invoke(null, 0, 0, null);
  }

  /**
   * @return boolean true in case of success, false on error conditions
   * @throws Exception on errors encountered 
   */
  public boolean invoke(String HostOrInstName, int groupMask, int flags, String np)  
  throws Exception
  {
    // The matching END marker is logged only when no step throws, so a failed run leaves an
    // unpaired START.
    EMCALogManager.logMetrics("EM Repository Configuration START");
    
    // Stop DBMS jobs when deconfiguring Database Control
   
    if (ParamsManager.getFlag("-deconfig") 
      && ParamsManager.getFlag("db") 
      && ParamsManager.getFlag("dbcontrol") 
      && ParamsManager.getFlag("IS_DBCONTROL_CONFIGURED"))
    {
        // Runs only when deconfiguring a database control that is already configured. A failure is
        // just a warning, so deconfiguration carries on to the later steps.
        if (!stopDBMSJobs())
        {
          m_logger.log(Level.WARNING, ResourceBundleManager.getString("ERROR_REMOVE_DBMS_JOBS"));
        }
        else
          m_logger.log(Level.CONFIG, ResourceBundleManager.getString("REMOVE_DBMS_JOBS_SUC"));
    }
                    
    if (ParamsManager.getFlag("drop"))
    {
      if (!dropRepository())
      {
        String message = ResourceBundleManager.getString("ERROR_DROP_REPOS");
        m_logger.log(Level.SEVERE, message);
        // The message points to a name pattern with a localized DATE placeholder, not the exact
        // timestamped file that dropRepository spooled to.
        String logFileWithTimeStamp = EMCALogManager.getLogDir() + File.separator
          + "emca_repos_drop"
          + "_<" + ResourceBundleManager.getString("DATE") + ">" + ".log";
        m_logger.log(Level.INFO, ResourceBundleManager.getString("REFER_LOG_FILE", 
            new String[]{logFileWithTimeStamp}));
        // Throwing here ends invoke before the create step, so a failed drop never goes on to
        // recreate the repository.
        throw new EMConfigException(message);
      }
      else
        m_logger.log(Level.INFO, ResourceBundleManager.getString("DROP_REPOS_SUCC"));
    }

    // Create repository
    if (ParamsManager.getFlag("create"))
    {
      if (!createRepository())
      {
        String message = ResourceBundleManager.getString("ERROR_CREATE_REPOS");
        m_logger.log(Level.SEVERE, message);
        String logFileWithTimeStamp = EMCALogManager.getLogDir() + File.separator
          + "emca_repos_create"
          + "_<" + ResourceBundleManager.getString("DATE") + ">" + ".log";
        m_logger.log(Level.INFO, ResourceBundleManager.getString("REFER_LOG_FILE",
            new String[]{logFileWithTimeStamp}));
        throw new EMConfigException(message);
      }
      else
        m_logger.log(Level.INFO, ResourceBundleManager.getString("CREATE_REPOS_SUCC"));
    }

    // Grant priviliges to dbsnmp

    if ((ParamsManager.getFlag("db") && ParamsManager.getFlag("dbcontrol")) &&  (ParamsManager.getFlag("-config") || ParamsManager.getFlag("-upgrade")))
    {
      // Applies on config or upgrade of a database control. Failure is logged only at CONFIG level
      // and never stops configuration.
      if (!grantPrivsToDbsnmp())
      {
        m_logger.log(Level.CONFIG, "Failed to grant priviliges to dbsnmp.");
      }
      else
      {
        m_logger.log(Level.CONFIG, "Successfully granted priviliges to dbsnmp.");
      }
    }

    // Update repository variables, unlock accounts and create out-of-box jobs when configuring
    if (ParamsManager.getFlag("-config") && ParamsManager.getFlag("db"))
    {

      // Update REPOS vars
      if (ParamsManager.getFlag("UPDATE_EMAIL") && ParamsManager.getFlag("dbcontrol"))
      {
        // The boolean result is ignored, so a missing or unwritable variables file does not stop
        // the run.
        updateReposVars();
      }

      // Unlock accounts
      if (!ParamsManager.getFlag("-view"))
      {

        
        // Skipped in -view mode. Otherwise any unlock failure is fatal through EMConfigException.
        if (!unlockAccounts())
        {
          String message = ResourceBundleManager.getString("UNLOCK_ACCOUNTS_FAILURE");
          
          m_logger.log(Level.SEVERE, message);
          
          throw new EMConfigException(message);
        }
        else
          m_logger.log(Level.CONFIG, "Successfully unlocked relevant accounts");
      }

      // Create out-of-box jobs
      if (!ParamsManager.getFlag("-view") && ParamsManager.getFlag("dbcontrol"))
      {
        // Failure here is only logged. createOutOfBoxJobs already reports the "already performed"
        // database error as success.
        if (!createOutOfBoxJobs())
        {
          m_logger.log(Level.CONFIG, "emreposoutofbox.sql failed.  This may be caused by the re-running of this script "
              + "if the database has already been configured for EM with out-of-box jobs.");
        }
      }
    }

    EMCALogManager.logMetrics("EM Repository Configuration END");
    return true;
  }

  boolean updateReposVars()
  {
    // The variables file is located under EM_HOME. If it is absent, the method returns false
    // before any parameter is read.
    String oracleHome = ParamsManager.getParam("EM_HOME");
    String file = oracleHome + File.separator + IEMCAConstants.REPOS_VARS;

    if (!(new File(file)).exists())
    {
      m_logger.log(Level.SEVERE, ResourceBundleManager.getString("FILE_NOT_EXIST", new String[]{file}));
      return false;
    }

    // Each key carries a "DEFINE " prefix. A parameter that is null or empty is never added, so it
    // is not passed to setProperties.
    Properties properties = new Properties();
    String value;

    value = ParamsManager.getParam("EMAIL_ADDRESS");
    if (value != null && value.length() != 0)
    {
      properties.setProperty("DEFINE EMAIL_ADDRESS", value);
    }

    value = ParamsManager.getParam("MAIL_SERVER_NAME");
    if (value != null && value.length() != 0)
    {
      properties.setProperty("DEFINE MAIL_SERVER_NAME", value);
    }

    value = ParamsManager.getParam("MAIL_SERVER_SENDER_NAME");
    if (value != null && value.length() != 0)
    {
      properties.setProperty("DEFINE MAIL_SERVER_SENDER_NAME", value);
    }

    value = ParamsManager.getParam("MAIL_SERVER_SENDER_ADDR");
    if (value != null && value.length() != 0)
    {
      properties.setProperty("DEFINE MAIL_SERVER_SENDER_ADDR", value);
    }

    // If no mail parameter was set, the file is not touched and the method still returns true.
    if (properties.size() > 0)
    {
      m_logger.log(Level.CONFIG, ResourceBundleManager.getString("UPDATE_FILE", new String[]{file}));
      if (FileUtil.setProperties(file, properties))
      {
        m_logger.log(Level.CONFIG, ResourceBundleManager.getString("UPDATE_COMPLETE", new String[]{file}));
        return true;
      }
      else
      {
        m_logger.log(Level.SEVERE, ResourceBundleManager.getString("ERROR_UPDATE", new String[]{file}));
        return false;
      }
    }

    return true;
  }

  /**
   * Creates the repository by running the repository creation script.
   * 
   * @return boolean true in case of success, false on error conditions
   */
  boolean createRepository()
  {
    String oracleHome = ParamsManager.getParam("EM_HOME");
    String sysmanPwd = ParamsManager.getParam("SYSMAN_PWD");

    // Connects as SYS with the SYSDBA role to the local SID, which is chosen with cluster
    // awareness through the -cluster flag.
    SQLEngine sqlEngine = GeneralUtil.initSQLEngine(oracleHome, ParamsManager
      .getLocalSID(ParamsManager.getFlag("-cluster")),
     "SYS",  ParamsManager.getParam("SYS_PWD"), "SYSDBA");
    if (sqlEngine == null)
    {
      m_logger.log(Level.WARNING, ResourceBundleManager.getString("ERROR_INIT_SQLENGINE"));
      return false;
    }

    Date date = new Date();
    // Uses a 12-hour clock plus the AM/PM marker. For example, 2:05:09 in the afternoon gives a
    // time part of 02-05-09-PM, so morning and afternoon runs get different names.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss-a");
    String spool = EMCALogManager.getLogDir() + File.separator
      + "emca_repos_create" + "_" + sdf.format(date)
      + ".log";

    String reposQuery = "select tablespace_name from dba_tablespaces where contents='TEMPORARY'";

    try
    {
      // The first temporary tablespace the query returns is used. "TEMP" is kept when the query
      // yields null or no rows.
      String tempTableSpace = "TEMP";
      String tableSpaces[] = sqlEngine.executeQuery(reposQuery);
      if (tableSpaces != null && tableSpaces.length != 0)
        tempTableSpace = tableSpaces[0];

      m_logger.log(Level.CONFIG, "Spooling to " + spool);
      sqlEngine.executeSql("set feedback off");

      m_logger.log(Level.INFO, ResourceBundleManager.getString("CREATE_REPOS"));
      // The script receives five arguments in order: oracle home, SYSMAN, the SYSMAN password, the
      // temp tablespace and OFF. Its output is spooled to the timestamped log.
      sqlEngine.executeScript(oracleHome + File.separator
        + IEMCAConstants.EMREPOS_SQL + " " + oracleHome + " " + "SYSMAN" + " "
        + sysmanPwd + " " + tempTableSpace + " OFF", spool);

      sqlEngine.spoolOff();
    }
    catch (Exception ex)
    {
      // Any failure, whether in the query, the script or spoolOff, is logged at CONFIG level and
      // returned as false. invoke then raises EMConfigException.
      m_logger.log(Level.CONFIG, ex.getMessage(), ex);
      return false;
    }
    return true;
  }

  /**
   * Drops the repository by running the repository manager.
   * 
   * @return boolean true in case of success, false on error conditions
   */
  boolean dropRepository()
  {
    String oracleHome = ParamsManager.getParam("EM_HOME");
    String oracleSID = ParamsManager.getLocalSID(ParamsManager.getFlag("-cluster"));

   // Builds the full environment for the child process: ORACLE_HOME, ORACLE_SID and PATH, plus the
   // Windows variables when onWindows is set.
   ArrayList envList = new ArrayList();
    envList.add("ORACLE_HOME=" + oracleHome);
    envList.add("ORACLE_SID=" + oracleSID);
    envList.add("PATH=" + OsUtilsBase.getOsUtils().getEnvironmentValue("PATH"));

    // Both passwords are handed to executeCommand as inputs, SYS password first and SYSMAN
    // password second.
    String[] inputs = { ParamsManager.getParam("SYS_PWD"),
        ParamsManager.getParam("SYSMAN_PWD") };

    // Get command

    ArrayList argList = new ArrayList();

    if (onWindows)
    {
      envList.add("WINDIR=" + OsUtilsBase.getOsUtils().getEnvironmentValue("WINDIR"));
      envList.add("SystemRoot=" + OsUtilsBase.getOsUtils().getEnvironmentValue("SystemRoot"));
      argList.add("CMD");
      argList.add("/C");
      argList.add(oracleHome + File.separator
        + IEMCAConstants.REP_MANAGER_WINDOWS);
    }
    else
    {
      argList.add(oracleHome + File.separator
        + IEMCAConstants.REP_MANAGER_UNIX);
    }

    // jdbc connect string

    argList.add("-connect");
    String connectStr="";

    // In cluster mode the connect descriptor is built from the node list, port and service name.
    // Otherwise it comes from one host, port, service name and the local SID.
    if (ParamsManager.getFlag("-cluster"))
    {
      connectStr = ClusterUtil.getClusterDesc(ParamsManager.getNodeList(),
        ParamsManager.getParam("PORT"), ParamsManager
          .getParam("SERVICE_NAME"));
    }
    else
    {
      connectStr = GeneralUtil.getConnectDesc(
      ParamsManager.getParam("HOST"),
      ParamsManager.getParam("PORT"),
      ParamsManager.getParam("SERVICE_NAME"),
      oracleSID);
    }
    
    argList.add(connectStr);
    
    argList.add("-repos_user");
    argList.add("SYSMAN");
    argList.add("-action");
    argList.add("drop");

    argList.add("-verbose");

    argList.add("-output_file");

    // Uses the same timestamp pattern as createRepository, so drop and create logs sort alike in
    // the log directory.
    Date date = new Date();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss-a");
    String spool = EMCALogManager.getLogDir() + File.separator
      + "emca_repos_drop" + "_" + sdf.format(date)
      + ".log";
    argList.add(spool);

    String[] envParams = new String[envList.size()];
    envList.toArray(envParams);

    String[] args = new String[argList.size()];
    argList.toArray(args);
    
 m_logger.log(Level.CONFIG, "Spooling to " + spool);

 m_logger.log(Level.INFO, ResourceBundleManager.getString("DROP_REPOS"));
      // A failure to open this connection or set feedback off is only logged and does not stop the
      // drop.
      try
      {    
      SQLEngine sqlEngine = GeneralUtil.initSQLEngine(oracleHome, ParamsManager
        .getLocalSID(ParamsManager.getFlag("-cluster")),
         "SYS",  ParamsManager.getParam("SYS_PWD"), "SYSDBA");
      sqlEngine.executeSql("set feedback off");
      }
      catch (Exception ex)
      {
        m_logger.log(Level.CONFIG, "Unable to set feedback off", ex);
      }

    	// The drop result is exactly the boolean from the external command run with the arguments,
    	// environment and inputs built above.
    	return PlatformInterface.executeCommand(
        args, envParams, inputs, true);
   }

  boolean grantPrivsToDbsnmp()
  {
    // Unlike create and drop, this takes its home from ORACLE_HOME, not EM_HOME.
    SQLEngine sqlEngine = GeneralUtil.initSQLEngine(ParamsManager.getParam("ORACLE_HOME"), 
      ParamsManager.getLocalSID(ParamsManager.getFlag("-cluster")),
      "SYS",
      ParamsManager.getParam("SYS_PWD"), 
      "SYSDBA");

    if (sqlEngine == null)
    {
      String errorMessage = ResourceBundleManager.getString("ERROR_INIT_SQLENGINE");

      // In -view mode a connection failure counts as success and is logged only at CONFIG level.
      // In other modes it is a warning and returns false.
      if (ParamsManager.getFlag("-view"))
      {
        m_logger.log(Level.CONFIG, errorMessage);
        return true;
      }
      else
        m_logger.log(Level.WARNING, errorMessage);
      return false;
    }

    try {
      // The four grants run in order. The first one that throws skips the rest and returns false,
      // while grants already issued stay in place.
      sqlEngine.executeSql("grant select on sysman.mgmt_metrics to dbsnmp");
      sqlEngine.executeSql("grant select on sysman.mgmt_targets to dbsnmp");
      sqlEngine.executeSql("grant select on sysman.mgmt_target_properties to dbsnmp");
      sqlEngine.executeSql("grant update on sysman.mgmt_metric_thresholds to dbsnmp");
    }
    catch(Exception e)
    {
      m_logger.log(Level.CONFIG, "Exception while granting priviliges.", e);
      return false;
    }
    
    return true;
  }

  boolean unlockAccounts()
  {
        
    // Connects as SYS with SYSDBA from ORACLE_HOME, like grantPrivsToDbsnmp.
    SQLEngine sqlEngine = GeneralUtil.initSQLEngine(ParamsManager.getParam("ORACLE_HOME"), 
        ParamsManager.getLocalSID(ParamsManager.getFlag("-cluster")),
        "SYS",
        ParamsManager.getParam("SYS_PWD"), 
        "SYSDBA");

    if (sqlEngine == null)
    {
        String errorMessage = ResourceBundleManager.getString("ERROR_INIT_SQLENGINE");
        m_logger.log(Level.WARNING, errorMessage);
        return false;
    }

    // Starts true and becomes false if either block below fails. The second block runs even when
    // the first one failed.
    boolean unlocked = true;
	    
    m_logger.log(Level.CONFIG, "Unlocking dbsnmp and sysman");
    try
    {
      // DBSNMP is always updated, and SYSMAN only for database control. Both calls share one try
      // block, so a DBSNMP failure skips SYSMAN.
      DatabaseChecks.updateAccountStatus(
            sqlEngine, 
            "DBSNMP", 
            ParamsManager.getParam("DBSNMP_PWD"));
      if (ParamsManager.getFlag("dbcontrol"))
    DatabaseChecks.updateAccountStatus(
            sqlEngine, 
            "SYSMAN", 
            ParamsManager.getParam("SYSMAN_PWD"));
    }
    catch (Exception ex)
    {
      m_logger.log(Level.CONFIG, ex.getMessage(), ex);            
      unlocked = false;
    }

    if (ParamsManager.getFlag("dbcontrol"))
    {
      try
      {
        // This anonymous PL/SQL block reads the view user's name and password through
        // sysman.mgmt_view_priv. It then resets that account to the same password and unlocks it.
        // The newline and slash end the block.
        String query = "declare " +
            "view_user varchar2(30); " +
            "view_pwd varchar2(30); " +
            "begin " +
            "sysman.mgmt_view_priv.get_view_user_creds(view_user, view_pwd); " +
            "execute immediate " +
            "'alter user ' || view_user || ' identified by ' || view_pwd || ' account unlock'; " +
            "end; \n /";
                        
        sqlEngine.executeSql(query);
        m_logger.log(Level.CONFIG, "Unlocked mgmt_view account");
      }
      catch (Exception ex)
      {
        m_logger.log(Level.CONFIG, ex.getMessage(), ex);            
        unlocked = false;
      }
    }

    return unlocked;
  }

  boolean createOutOfBoxJobs()
  {
    String oracleHome = ParamsManager.getParam("EM_HOME");
    String sysmanPwd = ParamsManager.getParam("SYSMAN_PWD");

    // Connects as SYSMAN with the four-argument initializer, which takes no role.
    SQLEngine sqlEngine = GeneralUtil.initSQLEngine(
        oracleHome,
        ParamsManager.getLocalSID(ParamsManager.getFlag("-cluster")),
        "SYSMAN",
        sysmanPwd
    );

    if (sqlEngine == null)
    {
      m_logger.log(Level.WARNING, ResourceBundleManager.getString("ERROR_INIT_SQLENGINE"));
      return false;
    }

    try
    {
      // Passes the oracle home and SYSMAN as script arguments. Unlike createRepository, no spool
      // file is given.
      sqlEngine.executeScript(oracleHome+File.separator
          +IEMCAConstants.EMREPOS_OUTOFBOX_SQL+" "
          +oracleHome+" SYSMAN");
    }
    catch (Exception ex)
    {
      // A case-insensitive substring match on the ORA-20000 "already performed" text turns a rerun
      // into success. Any other error, or an error with a null message, returns false.
      if(ex.getMessage() != null &&
          ex.getMessage().toLowerCase().indexOf(
                  "ORA-20000: EM configuration (out-of-box) setup has already been performed".toLowerCase()) != -1)
      {
          m_logger.log(Level.CONFIG, "EM configuration (out-of-box) has already been performed. ");
          return true;
      }
      m_logger.log(Level.CONFIG, ex.getMessage(), ex);
      return false;
    }

    m_logger.log(Level.CONFIG, "Finished executing emreposoutofbox.sql");
    
    return true;
  }
  
  boolean stopDBMSJobs()
  {
    String emHome=ParamsManager.getParam("EM_HOME");
    // sqlHome supplies the script and the engine home. Under -restore it switches to SRC_OH, while
    // the state directory below is still resolved from EM_HOME.
    String sqlHome=emHome;
    
   if (ParamsManager.getFlag("-restore"))
   {
     sqlHome=ParamsManager.getParam("SRC_OH");
   }
    
    String emomsPropertiesLoc = null;
    String schemaName="SYSMAN";
    boolean clusterFlag=ParamsManager.getFlag("-cluster");
    String instance = ParamsManager.getLocalSID(clusterFlag);
    String host = ParamsManager.getLocalHost();
    String node = ClusterUtil.getLocalNode(clusterFlag);
    
    // In a cluster, the first DBCSID entry replaces the local instance, node and host, but only
    // when a node is known for it. Otherwise the local values are kept.
    if (clusterFlag)
    { 
      String dbcsidList[] = ParamsManager.getDBCSIDList();
      if (dbcsidList!=null && dbcsidList.length >0)
          
      {
        String reposNode=ParamsManager.getNode(dbcsidList[0]);
      
      if(reposNode!=null)
      {
        instance = dbcsidList[0];
        node = reposNode;
        host = ClusterUtil.getHostName(node);
      }           
      }            
    }

    emomsPropertiesLoc = FileUtil.getStateDir(
            emHome, 
            host,
            node,
            instance) 
      + File.separator + IEMCAConstants.EMOMS_PROPS;

    // The SYSMAN password is read from the emoms properties file in that state directory.
    Properties emomsProps = ConfigManager.processProperties(emomsPropertiesLoc, null);       
    
    String sysmanPassword=emomsProps.getProperty(
      "oracle.sysman.eml.mntr.emdRepPwd");
    SQLEngine sqlEngine =null;
    // With a non-empty stored password the engine connects as SYSMAN. Otherwise it falls back to
    // SYS as SYSDBA with an empty password.
    if(sysmanPassword!=null && sysmanPassword.length()!=0)
    {
      sqlEngine = GeneralUtil.initSQLEngine(sqlHome,instance, schemaName, sysmanPassword);
    }
    else
    {
       sqlEngine = GeneralUtil.initSQLEngine(sqlHome,instance, "SYS", "", "SYSDBA"); 
    }
    
    if (sqlEngine == null)
    {
        m_logger.log(Level.WARNING, ResourceBundleManager.getString("ERROR_INIT_SQLENGINE"));
        return false;
    }
    
    try
    {
      // Setting the current schema to SYSMAN makes unqualified names in the script resolve there,
      // which matters on the SYS fallback connection.
      sqlEngine.executeSql("ALTER SESSION SET CURRENT_SCHEMA=SYSMAN");
      sqlEngine.executeScript(sqlHome+File.separator+IEMCAConstants.STOP_DBMS_JOBS_SQL);      
      // The explicit commit follows the script; an exception in any of the three statements
      // returns false.
      sqlEngine.executeSql("commit");
    }
    catch (Exception ex)
    {
      m_logger.log(Level.CONFIG, ex.getMessage(), ex);
      return false;
    }
    
    m_logger.log(Level.CONFIG, "Finished executing admin_remove_dbms_jobs.sql");
    
    return true;
  }
}
