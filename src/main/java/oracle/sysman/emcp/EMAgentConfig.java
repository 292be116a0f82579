/*
 * Runs one agent configuration mode, chosen by flags in ParamsManager: configure, reconfigure,
 * deconfigure, upgrade, restore, add or delete a cluster instance, or update targets. Each mode
 * reads its inputs from ParamsManager and some write values back, which later steps read. A mode
 * typically unregisters the instance from central agent homes, rebuilds or deletes per-instance
 * state directories under the agent home, and rewrites emd.properties, emoms.properties and
 * targets.xml. In a cluster it then copies those files to the other nodes and registers the
 * instance again. Target edits first point TargetManager's EM home property, and sometimes the
 * ORACLE_SID system property, at a state dir, then restore the EM home in a finally block. Failed
 * remote agent reloads are collected in warnProps and raised by invoke as one warning exception
 * after the mode finishes.
 */
package oracle.sysman.emcp;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.emSDK.conf.Platform;
import oracle.sysman.emSDK.conf.TargetInstaller;
import oracle.sysman.emSDK.emd.dtd.TargetInstance;
import oracle.sysman.emSDK.emd.dtd.TargetProperties;
import oracle.sysman.emcp.exception.EMConfigException;
import oracle.sysman.emcp.exception.FileUtilException;
import oracle.sysman.emcp.resource.ResourceBundleManager;
import oracle.sysman.emcp.target.ListenerTargetDiscovery;
import oracle.sysman.emcp.target.TargetDiscovery;
import oracle.sysman.emcp.target.TargetManager;
import oracle.sysman.emcp.util.CentralAgentUtil;
import oracle.sysman.emcp.util.ClusterUtil;
import oracle.sysman.emcp.util.DBControlUtil;
import oracle.sysman.emcp.util.EMCALogManager;
import oracle.sysman.emcp.util.FileUtil;
import oracle.sysman.emcp.util.GeneralUtil;
import oracle.sysman.emcp.util.MergeUtil;
import oracle.sysman.emcp.util.OUIInventoryUtil;
import oracle.sysman.emcp.util.PlatformInterface;
import oracle.sysman.emcp.util.PortManager;

/**
 * This class configures the EM agent (DB control and central agent).
 **/
public class EMAgentConfig 
{
  /** logger */
  private static Logger m_logger = EMCALogManager.getLogger();
  /**
   * Computed once when the class loads. It decides whether a failed cluster registration only logs
   * a warning, whether cluster reloads and remote target deletion are limited or skipped, and
   * whether oraInst.loc is copied into new state dirs.
   */
  private static boolean   onWindows = Platform.getCurPlatform() == 912;
  /**
   * Line separator used only to lay out the multi-host warning text in reloadAgentWarnMsg.
   */
  private static String ls = System.getProperty("line.separator");
 
  /**
   * Set to true only by addWarnMsg. invoke checks it after the chosen mode has finished and then
   * throws a warning EMConfigException, so a mode that completes with failed reloads still ends
   * with an exception.
   */
  private boolean raiseWarnExcep = false;
  /**
   * Maps a host name to a comma-separated list of quoted home paths whose agent could not be
   * reloaded. It is built by addWarnMsg and read by reloadAgentWarnMsg.
   */
  private Properties warnProps = new Properties();
 
  /**
   * The no-argument form passes null. The one-argument constructor does not keep parentWin, so
   * both forms create the same empty object.
   */
  public EMAgentConfig ()
  {
    this(null);
  }

  public EMAgentConfig (Object parentWin)
  {
  }

  public int getWeight ()
  {
    return 0;
  }

  public void abort ()
  {
  }
  
  /**
   * Delegates with null and zero arguments. The four-argument form never reads its parameters, so
   * both calls behave the same.
   */
  public boolean invoke() throws Exception
  {
    return invoke(null, 0, 0, null);
  }

  /**
   * Exactly one mode runs, picked by the first flag found in the order below. If several mode
   * flags are set, the later ones are ignored. If none is set, only the START and END metrics are
   * logged and the method returns true. An EMConfigException thrown by a mode propagates before
   * the END metric is logged. The method never returns false: failure is reported by exception,
   * including the collected reload warnings.
   */
  public boolean invoke (String param1,
                         int param2,
                         int param3,
                         String param4) throws Exception
  {
    EMCALogManager.logMetrics("EM Agent Configuration START");
    // -deleteInst is checked first, so a run carrying both -deleteInst and -addInst goes through
    // performDeleteInstConfiguration. That method may still call the add path itself when
    // -deleteInstMode is set.
    if (ParamsManager.getFlag("-deleteInst"))
      performDeleteInstConfiguration();

    else if (ParamsManager.getFlag("-addInst"))
      performAddInstConfiguration();

    else if (ParamsManager.getFlag("-deconfig"))
      performDeconfiguration();
    
    else if (ParamsManager.getFlag("-config"))
      performConfiguration();
     
    else if (ParamsManager.getFlag("-reconfig"))
      performReconfiguration();
    
    else if (ParamsManager.getFlag("-upgrade")) 
      performUpgrade();

    else if (ParamsManager.getFlag("-restore")) 
      performRestore();

    else if (ParamsManager.getFlag("-updateTargets"))
      performUpdateTargets();

    // The metrics END line is written only on normal completion of the mode. The reload warning
    // check below runs after it, so a run with warnings still records its END metric.
    EMCALogManager.logMetrics("EM Agent Configuration END");
      
    // The message lists every host and home recorded by addWarnMsg during the mode. The second
    // constructor argument is always true at this point.
    if (raiseWarnExcep) 
      throw new EMConfigException(reloadAgentWarnMsg(), raiseWarnExcep);
    return true;
  }

  /**
   * Adds one cluster instance, MODIFY_NODE and MODIFY_SID, to an existing configuration. The steps
   * are: load the existing config values, copy existing state dirs to the new node, unregister the
   * instance from central agents, rebuild the agent config files, register again, and optionally
   * add a RAC instance target and reload that agent. It is also called from
   * performDeleteInstConfiguration when -deleteInstMode is set, so it can run inside a delete.
   */
  void performAddInstConfiguration() throws EMConfigException
  {
    boolean dbControl = ParamsManager.getFlag("dbcontrol");
    boolean centralAgent = ParamsManager.getFlag("centralAgent");
    boolean addRacInstTargetMode = ParamsManager.getFlag("ADD_RAC_INST_TARGET_MODE");
    // With none of DB Control, central agent or RAC target mode requested there is nothing to add,
    // so the method logs and returns without error.
    if (!dbControl && !centralAgent && !addRacInstTargetMode)
    {
      m_logger.log(Level.CONFIG, "No Configuration specified.");
      return;
    }
    
    // Get values from paramsManager
    String localHost = ParamsManager.getLocalHost();
    String oracleHome = ParamsManager.getParam("EM_HOME");
    String node = ParamsManager.getParam("MODIFY_NODE");
    String sid = ParamsManager.getParam("MODIFY_SID");
    
    // If deletingInstMode then set the values from the
    // new instance were supposed to add
    if (ParamsManager.getFlag("-deleteInstMode"))
    {
      // In -deleteInstMode the node and SID come from DEL_ADD_INST_NODE and DEL_ADD_INST_SID, the
      // instance brought in alongside the deletion. localSID and host below are derived after this
      // override.
      node = ParamsManager.getParam("DEL_ADD_INST_NODE");
      sid = ParamsManager.getParam("DEL_ADD_INST_SID");
    }
    // localSID is used only to find the central agent homes. host feeds the state dir path of the
    // agent reloaded at the end.
    String localSID = ParamsManager.getLocalSID(true, sid);
    String host = ClusterUtil.getHostName(node);
    String[] centralAgtHomes = null, unregisteredAgentHomes = null;

    // Get the parameters we need
    if (!getExistingConfiguration(oracleHome))
    {
      // getExistingConfiguration fills parameters such as CLUSTER_NAME, PORT, DBSNMP_PWD and the
      // mail settings from the current targets.xml and emd.properties. Later steps depend on them,
      // so on failure nothing has been changed yet when the exception is thrown.
      m_logger.log(Level.SEVERE, ResourceBundleManager.getString("ERROR_RETRIEVE_EXISTING_VALUES"));

      String errMsg = ResourceBundleManager.getString("ERROR_UPDATE_NODE",
                                                      new String [] {node});
      throw new EMConfigException(errMsg);
    }
    
    // The node and SID lists are parallel arrays: index i of one pairs with index i of the other,
    // so both must have the same length.
    String[] newNodes = ParamsManager.getNodeList();
    String[] newSids = ParamsManager.getSIDList();

    // Copy existing state dirs to the new node for
    // use for configuration
    if (!ParamsManager.getFlag("MULTIPLE_RAC_INSTANCES"))
    {
      // With at most one RAC instance per node, each existing local state dir is pushed through
      // ClusterUtil.copyDirs using the new node as the reference node. State dirs missing locally
      // are skipped with a log line rather than failing the add.
      m_logger.log(Level.CONFIG, "Copying existing state dirs to new node");
      for (int i = 0 ; i < newNodes.length; i++)
      {
        String stateDir = FileUtil.getStateDir(oracleHome, 
                                               ClusterUtil.getHostName(newNodes[i]),
                                               newNodes[i],
                                               newSids[i]);
        File dir = new File(stateDir);
        if (!dir.exists())
        {
          m_logger.log(Level.CONFIG, stateDir + " does not exist.");
          continue;
        }
        ClusterUtil.copyDirs(stateDir, 
                             node,
                             newNodes);
      }
    }
    
    // get ohs to unregister from
    if (centralAgent)
    {
      // The central agent homes are looked up for the local instance, but only the added node and
      // SID are unregistered. An empty or null unregister result falls back to the full list of
      // homes, so the later registration still tries every home.
      centralAgtHomes = CentralAgentUtil.getCentralAgtHomes(
        localSID, localHost, ClusterUtil.getLocalNode(), oracleHome);

      // unregister this node from all the central agents  
      unregisteredAgentHomes = 
        CentralAgentUtil.unregisterFromCentralAgents(centralAgtHomes,
                                                     new String [] {node},
                                                     new String[] {sid},
                                                     oracleHome);
      if (unregisteredAgentHomes == null || 
          unregisteredAgentHomes.length == 0)
      {
        m_logger.log(Level.WARNING, ResourceBundleManager.getString("ERROR_UNREGISTER_CENTRAL_AGENT"));
        unregisteredAgentHomes = centralAgtHomes;
      }
      else
        m_logger.log(Level.CONFIG, ResourceBundleManager.getString("SUCCESS_UNREGISTER_CENTRAL_AGENT"));
    }

    // If DBControl is being reconfigured then update files in existing
    // Agent Home
    try 
    {
      // A failure in updateAgentConfigFiles is logged with its own message. It is then rethrown as
      // a node-specific ERROR_UPDATE_NODE error naming MODIFY_NODE, which stays the original node
      // even in -deleteInstMode.
      if (dbControl || centralAgent)
        updateAgentConfigFiles();
    }
    catch (EMConfigException e) 
    {
      m_logger.log(Level.SEVERE, e.getLocalizedMessage());

      String errMsg = ResourceBundleManager.getString("ERROR_UPDATE_NODE",
                                                      new String [] {ParamsManager.getParam("MODIFY_NODE")});
      throw new EMConfigException(errMsg);
    }

    // Registration failure here only logs a warning. Unlike performConfiguration, adding an
    // instance never throws on a central agent registration error.
    if (centralAgent)
    {
      // If there are no central Agent's to register with
      if ((unregisteredAgentHomes == null || unregisteredAgentHomes.length == 0) || 
        !CentralAgentUtil.registerWithCentralAgents(unregisteredAgentHomes,
                                                    new String[]{node},
                                                    new String [] {sid},
                                                    oracleHome))
        m_logger.log(Level.WARNING, 
                     ResourceBundleManager.getString("ERROR_REGISTER_CENTRAL_AGENT"));
      else
        m_logger.log(Level.CONFIG, 
                     ResourceBundleManager.getString("SUCCESS_REGISTER_CENTRAL_AGENT"));
    }
    if (addRacInstTargetMode)
    {
      // addRacInstTarget returns the SID whose state dir received the new database target, or null
      // on failure. That SID is then used to locate and reload the correct agent on the node.
      String tmpSuccessSid = addRacInstTarget(oracleHome, node, sid);
      if (tmpSuccessSid == null)
      {
        String errMsg = ResourceBundleManager.getString("ERROR_UPDATE_NODE",
                                                        new String [] {ParamsManager.getParam("MODIFY_NODE")});
        throw new EMConfigException(errMsg);
      }
       // reload the agent
      String stateDir = FileUtil.getStateDir(oracleHome, host, node, tmpSuccessSid);
      // The three-argument reloadAgent acts only in a cluster. When onWindows is set and the node
      // is not the local one, it records a warning that invoke raises at the end instead of
      // reloading.
      reloadAgent(oracleHome, stateDir, node);
      m_logger.log(Level.CONFIG, "Successfully added tgt for inst: " + sid + " node: " + node);
    }
  }

  /**
   * Refreshes targets.xml in every agent home that OUIInventoryUtil reports for ORACLE_HOME,
   * reloading agents where needed. The method never throws: homes that cannot be listed or are
   * invalid are skipped and logged, and single-instance update failures are only logged.
   */
  void performUpdateTargets()
  {
    String oracleHome = ParamsManager.getParam("ORACLE_HOME");
    List oracleHomes;
    if (ParamsManager.getFlag("-cluster"))
    {
      String[] nodes = null;

      // The node set depends on the component being updated, in this order: db uses the
      // deduplicated DB node list, asm the ASM nodes, lsnr the listener nodes or else the home's
      // nodes, and any other case the home's node list.
      if (ParamsManager.getFlag("db"))
      {
        String[] dbNodes = ParamsManager.getDBNodeList();
        // removeDuplicates can return null, in which case the original DB node list, duplicates
        // included, is used.
        String[] uniqueDbNodes = GeneralUtil.removeDuplicates(dbNodes);
        if (uniqueDbNodes == null)
          uniqueDbNodes = dbNodes;
        nodes = uniqueDbNodes;
      }
      else if (ParamsManager.getFlag("asm"))
        nodes = ParamsManager.getASMNodeList();

      else if (ParamsManager.getFlag("lsnr"))
      {
        nodes = ParamsManager.getLsnrNodeList();
        // An empty listener node list is treated like an unset one, so the update falls back to
        // every node of the Oracle home.
        if (nodes == null || nodes.length == 0)
        {
          m_logger.log(Level.CONFIG, "Listener nodelist not set. Using the nodeList associated with the oracleHome");
          nodes = ParamsManager.getOHNodeList();
        }
      }
      else
        nodes = ParamsManager.getOHNodeList();

      for (int i = 0; i < nodes.length; i++)
      {
        // Agent homes are looked up separately on each node, because a home may be present on some
        // nodes only. A node with no homes is skipped, not treated as an error.
        oracleHomes = OUIInventoryUtil.getAllAgentHomeLocCluster(oracleHome, nodes[i], "10.1.0.2.0");
        if (oracleHomes == null || oracleHomes.size() == 0)
        {
          m_logger.log(Level.CONFIG, "Unable to get agentHomes on node: " + nodes[i]);
          continue;
        } 
        for (Iterator j = oracleHomes.iterator(); j.hasNext();)
        {
          String home = (String) j.next();
          // A home that is not a directory on that node is skipped. Otherwise the node-aware
          // overload updates the home's files by copying them through the local ORACLE_HOME.
          if (ClusterUtil.isDir(nodes[i], home))
          {
            ClusterUtil.isShared(home, nodes, true);
            upgradeTargetInOracleHome(home, nodes[i]);
          }
          else
            m_logger.log(Level.CONFIG, "Agent Home: " + home + " is not a valid oracleHome.");
        }
      }
    }
    else
    {
      // Outside a cluster the inventory is read once for this host. Each valid home goes to the
      // single-argument upgradeTargetInOracleHome, whose false result is only logged.
      oracleHomes = OUIInventoryUtil.getAllAgentHomeLoc(oracleHome, "10.1.0.2.0");
      if (oracleHomes == null || oracleHomes.size() == 0)
        return;
      for (Iterator j = oracleHomes.iterator(); j.hasNext();)
      {
        String home = (String) j.next();
        if (ParamsManager.checkValidOracleHome(home))
        {
          if (!upgradeTargetInOracleHome(home))
            m_logger.log(Level.CONFIG, ResourceBundleManager.getString("ERROR_UPGRADE_EM_CONFIG"));
        }
        else
          m_logger.log(Level.CONFIG, "Agent Home: " + home + " is not a valid oracleHome.");
      }
    }

  }

  /**
   * Restore order: targets are refreshed first, then the instance is unregistered from central
   * agents, the state dirs are deleted, and the instance is registered again against SRC_OH, the
   * home being restored. A failed deletion throws, and unregistration problems are only logged.
   */
  void performRestore() throws EMConfigException
  {
    // Set the correct values in XMLs
    performUpdateTargets();
    
    // Get values
    String sid = ParamsManager.getLocalSID(ParamsManager.getFlag("-cluster"));
    String localHost = ParamsManager.getLocalHost();
    String oracleHome = ParamsManager.getParam("ORACLE_HOME");
    String[] centralAgtHomes = null;
    String[] agentHomeList = null;

    // If CentralAgent is configured then get the central agent homes
    // and unregister from them
    if(ParamsManager.getFlag("IS_CENTRAL_AGENT_CONFIGURED") && 
       ParamsManager.getFlag("centralAgent") && ParamsManager.getFlag("db"))
    {
      // In a cluster the node and SID lists are unregistered together. A single instance
      // unregisters by its SID alone.
      centralAgtHomes = CentralAgentUtil.getCentralAgtHomes(
        sid, localHost, ClusterUtil.getLocalNode(ParamsManager.getFlag("-cluster")), oracleHome);
      // Unregister from the central agents
      if (ParamsManager.getFlag("-cluster"))
        agentHomeList = CentralAgentUtil.unregisterFromCentralAgents(centralAgtHomes,
                                                                     ParamsManager.getNodeList(),
                                                                     ParamsManager.getSIDList(),
                                                                     oracleHome);
      else
        agentHomeList = CentralAgentUtil.unregisterFromCentralAgents(centralAgtHomes,
                                                                     sid,
                                                                     oracleHome);
      // An empty or null result only logs a warning. Registration below still uses the full
      // centralAgtHomes list, not the unregistered subset.
      if (agentHomeList == null || agentHomeList.length == 0)
      {
        m_logger.log(Level.WARNING, ResourceBundleManager.getString("ERROR_UNREGISTER_CENTRAL_AGENT"));
      }
      else
        m_logger.log(Level.CONFIG, ResourceBundleManager.getString("SUCCESS_UNREGISTER_CENTRAL_AGENT"));
    }
    if (ParamsManager.getFlag("db"))
    {
      
      // Only done for db. deleteEMConfigFiles returns false on the first state dir it cannot
      // remove, leaving any later ones in place.
      if (!deleteEMConfigFiles())
      {
        String errMsg = ResourceBundleManager.getString("ERROR_RESTORE_EM_CONFIG");
        m_logger.log(Level.SEVERE, errMsg);
        throw new EMConfigException(errMsg);
      }
      m_logger.log(Level.CONFIG, "Deletion of state directories successful");
    }
    // If Central Agent is configured
    if(ParamsManager.getFlag("IS_CENTRAL_AGENT_CONFIGURED") && 
       ParamsManager.getFlag("centralAgent") && ParamsManager.getFlag("db"))
    {
      // Registration points the central agents at SRC_OH rather than ORACLE_HOME or EM_HOME,
      // because after a restore the source home is the one in use.
      String restoredHome = ParamsManager.getParam("SRC_OH");
      if (ParamsManager.getFlag("-cluster"))
      {
        if (!CentralAgentUtil.registerWithCentralAgents(centralAgtHomes,
                                                        ParamsManager.getNodeList(),
                                                        ParamsManager.getSIDList(),
                                                        restoredHome))
        {
          String errMsg = ResourceBundleManager.getString("ERROR_CENTRAL_SETUP");
          m_logger.log(Level.WARNING, 
                       ResourceBundleManager.getString("ERROR_REGISTER_CENTRAL_AGENT"));
          // On the Windows platform a cluster registration failure is only logged. Elsewhere,
          // and always outside a cluster, it throws.
          if (!onWindows)
            throw new EMConfigException(errMsg);
        }
        else
          m_logger.log(Level.CONFIG, ResourceBundleManager.getString("SUCCESS_REGISTER_CENTRAL_AGENT"));
      }   
      else
      {  
        // Outside a cluster a registration failure always throws, whatever the platform.
        if (!CentralAgentUtil.registerWithCentralAgents(centralAgtHomes, sid, restoredHome)) 
        {
          m_logger.log(Level.WARNING, 
                       ResourceBundleManager.getString("ERROR_REGISTER_CENTRAL_AGENT"));
          String errMsg = ResourceBundleManager.getString("ERROR_CENTRAL_SETUP");
          throw new EMConfigException(errMsg);
        }
      }
    }
  }

  /**
   * Upgrades the agent from SRC_OH into EM_HOME. The steps are: unregister from central agents
   * using the source home, load existing DB Control values, move state dirs aside with a
   * ".upgrade" suffix for an in-place upgrade, then run upgradeAgentConfigFiles, mergePropsFiles
   * and updatePropsFile in that order. After that it registers with EM_HOME and refreshes targets.
   * migrateAgent and mergePropsFiles read the ".upgrade" copies made here, so the backup must come
   * first.
   */
  void performUpgrade() throws EMConfigException
  {
    // Get values
    String sid = ParamsManager.getLocalSID(ParamsManager.getFlag("-cluster"));
    String localHost = ParamsManager.getLocalHost();
    String srcHome = ParamsManager.getParam("SRC_OH");
    String[] centralAgtHomes = null;
    String[] agentHomeList = null;

    //  If CentralAgent is configured then use the srcOH to get the central
    // agent homes. 
    if(ParamsManager.getFlag("IS_CENTRAL_AGENT_CONFIGURED") && 
       ParamsManager.getFlag("centralAgent") && ParamsManager.getFlag("db"))
    {
      // unregister from the central agent
      centralAgtHomes = CentralAgentUtil.getCentralAgtHomes(
        sid, localHost, ClusterUtil.getLocalNode(ParamsManager.getFlag("-cluster")), srcHome);
      if (ParamsManager.getFlag("-cluster"))
        agentHomeList = CentralAgentUtil.unregisterFromCentralAgents(centralAgtHomes, 
                                                                     ParamsManager.getNodeList(),
                                                                     ParamsManager.getSIDList(),
                                                                     srcHome);
      else
        agentHomeList = CentralAgentUtil.unregisterFromCentralAgents(centralAgtHomes, 
                                                                     sid,
                                                                     srcHome);
      if (agentHomeList == null || agentHomeList.length == 0)
      {
        m_logger.log(Level.WARNING, ResourceBundleManager.getString("ERROR_UNREGISTER_CENTRAL_AGENT"));
      }
      else
        m_logger.log(Level.CONFIG, ResourceBundleManager.getString("SUCCESS_UNREGISTER_CENTRAL_AGENT"));
    }
        
    // Existing values are needed only when DB Control is both requested and already configured.
    // They are read from the source home because the destination state dirs do not exist yet.
    if (ParamsManager.getFlag("dbcontrol") && 
        ParamsManager.getFlag("IS_DBCONTROL_CONFIGURED") &&
        !getExistingConfiguration(srcHome))
    {
      m_logger.log(Level.SEVERE, ResourceBundleManager.getString("ERROR_RETRIEVE_EXISTING_VALUES"));
      throw new EMConfigException(ResourceBundleManager.getString("ERROR_UPGRADE_EM_CONFIG"));
    }
    
    if (ParamsManager.getFlag("db"))
    {
      // If an in place upgrade
      if (ParamsManager.isInPlaceUpgrade())
      {
        // Backup the state dir using .upgrade
        String oldStateDir = null;
        String newStateDir = null;
        // Once false it stays false, but the check inside the loop throws on the first failed
        // move, so later state dirs are not touched after a failure.
        boolean backupSuccess = true; 
        String sids[];
        String nodes[];

        // if doing a cluster upgrade, get the sids and nodes
        if (ParamsManager.getFlag("-cluster"))
        {
          nodes = ParamsManager.getNodeList();
          sids = ParamsManager.getSIDList();
        }
        else
        {
          nodes = new String [] {localHost}; 
          sids = new String [] {sid};
        }
        // In a cluster the host is derived from each node name and the node is passed as is. For a
        // single instance nodes[0] holds the local host name and the node is the local node.
        // Example: node n1 with SID orcl1 moves getStateDir(srcHome, hostOf(n1), n1, orcl1) to the
        // same path plus ".upgrade".
        for (int i = 0; i < nodes.length; i++)
        {
          String localNode, otherNode;
          if  (ParamsManager.getFlag("-cluster"))
          {
            localNode = ClusterUtil.getHostName(nodes[i]); 
            otherNode = nodes[i]; 
          }
          else
          {
            localNode = nodes[i]; 
            otherNode = ClusterUtil.getLocalNode(false); 
          }
          oldStateDir = FileUtil.getStateDir(srcHome, localNode, otherNode, sids[i]); 
          newStateDir = oldStateDir + ".upgrade";
          if (ParamsManager.getFlag("-cluster"))
          {
            // In a cluster the move is repeated on every node for each instance's state dir. On a
            // single host it is a plain local rename.
            if (!ClusterUtil.moveFileOnNodes(nodes, oldStateDir,
                                             newStateDir))
              backupSuccess = false;
          }
          else if (!FileUtil.rename(oldStateDir, newStateDir))
            backupSuccess = false;
          
          if (!backupSuccess)
          {
            String errMsg = ResourceBundleManager.getString("BACKUP_ERROR",
                                                            new String [] {oldStateDir});
            throw new EMConfigException(errMsg);
          }
        }
      }
      
      // Upgrade config files of agent
      if (!upgradeAgentConfigFiles())
      {
        String errMsg = ResourceBundleManager.getString("ERROR_UPGRADE_EM_CONFIG");
        throw new EMConfigException(errMsg);
      }
      m_logger.log(Level.CONFIG, "Successfully upgraded agent config files");
      
      // The merge reads the source state dir (the ".upgrade" copy for an in-place upgrade) and
      // writes into the destination state dir. That destination exists only after
      // upgradeAgentConfigFiles has instantiated and migrated it.
      if (!mergePropsFiles())
      {
        String errMsg = ResourceBundleManager.getString("ERROR_MERGING_FILES");
        throw new EMConfigException(errMsg);
      }
      m_logger.log(Level.CONFIG, "Successfully merged the config files.");
      
      // updatePropsFile carries sysman server files, wallets and b64 config files from the source
      // state dirs. It may also reset the agent time zone, and in a cluster it pushes the result
      // to every node.
      if (!updatePropsFile())
      {
        String errMsg = ResourceBundleManager.getString("ERROR_UPDATE_AGENT_CONFIG_FILES");
        throw new EMConfigException(errMsg);
      }
    }
 
    // If CentralAgent is configured
    if(ParamsManager.getFlag("IS_CENTRAL_AGENT_CONFIGURED") && 
       ParamsManager.getFlag("centralAgent") && ParamsManager.getFlag("db"))
    {
      // Registration uses EM_HOME, the upgraded home. Cluster failures only warn when onWindows is
      // set, while a single-instance failure always throws.
      String emHome = ParamsManager.getParam("EM_HOME");
      if (ParamsManager.getFlag("-cluster"))
      {
        if (!CentralAgentUtil.registerWithCentralAgents(centralAgtHomes,
                                                        ParamsManager.getNodeList(),
                                                        ParamsManager.getSIDList(),
                                                        emHome))
        {
          String errMsg = ResourceBundleManager.getString("ERROR_CENTRAL_SETUP");
          m_logger.log(Level.WARNING, 
                       ResourceBundleManager.getString("ERROR_REGISTER_CENTRAL_AGENT"));
          if (!onWindows)
            throw new EMConfigException(errMsg);
        }
        else
          m_logger.log(Level.CONFIG, ResourceBundleManager.getString("SUCCESS_REGISTER_CENTRAL_AGENT"));
      }   
      else
      {  
        if (!CentralAgentUtil.registerWithCentralAgents(centralAgtHomes,
                                                        sid,
                                                        emHome))
        {
          m_logger.log(Level.WARNING, 
                       ResourceBundleManager.getString("ERROR_REGISTER_CENTRAL_AGENT"));
          String errMsg = ResourceBundleManager.getString("ERROR_CENTRAL_SETUP");
          throw new EMConfigException(errMsg);
        }
      }
    }

    // Runs last so that targets are updated in all agent homes against the final, upgraded
    // configuration.
    performUpdateTargets();
  }

  /**
   * Cluster form: updates the targets of every agent home on a remote node by using the local
   * ORACLE_HOME's targets.xml and emd.properties as scratch copies. The local originals are backed
   * up with the ".upgrade.emca.tmp" suffix and restored at the end. Each candidate home's files
   * are pulled from the node, rewritten, and targets.xml is pushed back. The method always returns
   * true and reports per-home failures only in the log.
   */
  boolean upgradeTargetInOracleHome(String srcOracleHome, String node)
  {
    String localHost = ClusterUtil.getHostName(node);

    String file1, file2, destFile1, destFile2;
    String emHomes[] = null;
    ArrayList emHomeList = new ArrayList();
    emHomeList.add(srcOracleHome);
    emHomes = ClusterUtil.listDir(node, srcOracleHome);
    if (emHomes != null && emHomes.length != 0)
    {
      for (int i = 0; i < emHomes.length; i++)
      {
        // Directory entries whose names begin with the node's host name or the node name are taken
        // as state dirs. Example: with host h1, an entry h1_orcl1 becomes srcOracleHome/h1_orcl1.
        // The home itself is listed first.
        if (emHomes[i].startsWith(localHost) || emHomes[i].startsWith(node))
        {
          // Construct Sysman dir
          String sysmanDir;
          if (srcOracleHome.endsWith(File.separator))
            sysmanDir = srcOracleHome + emHomes[i];
          else
            sysmanDir = srcOracleHome + File.separator + emHomes[i];
          emHomeList.add(sysmanDir);
        }
      }
    }

    String oracleHome = ParamsManager.getParam("ORACLE_HOME");
    String destOracleHome = oracleHome;

    // The local ORACLE_HOME files are overwritten during the loop, so they are copied aside first
    // and copied back after it.
    file1 = oracleHome + File.separator + IEMCAConstants.TARGETS_XML;
    destFile1 = oracleHome + File.separator + IEMCAConstants.TARGETS_XML + 
      ".upgrade" + ".emca.tmp";
    FileUtil.backupFile(file1, destFile1);

    file2 = oracleHome + File.separator + IEMCAConstants.EMD_PROPS;
    destFile2 = oracleHome + File.separator + IEMCAConstants.EMD_PROPS + 
      ".upgrade" + ".emca.tmp";
    FileUtil.backupFile(file2, destFile2);

    String nodeTargetsXml, nodeEmdProps;
    for (ListIterator li = emHomeList.listIterator(); li.hasNext();)
    {
      // For each candidate home, a missing targets.xml on the node means no targets to update. The
      // home is skipped, and its emd.properties is not copied.
      String sysmanDir = (String)li.next();
      nodeTargetsXml = sysmanDir + File.separator + IEMCAConstants.TARGETS_XML;
      nodeEmdProps = sysmanDir + File.separator + IEMCAConstants.EMD_PROPS;
      // Skip homes that have no targets.xml on the node
      if (!ClusterUtil.isFile(node, nodeTargetsXml))
      {
        m_logger.log(Level.CONFIG, "File: " + nodeTargetsXml + " does not exists on node: " + node);
        m_logger.log(Level.CONFIG, "Skipping emHome: " + sysmanDir + " on node: " + node);
        continue;
      }
      else
      {
        // Copy nodeEmdProps 
        if (ClusterUtil.isFile(node, nodeEmdProps))
          ClusterUtil.copyFileFromNode(node, nodeEmdProps, file2);
        else
          m_logger.log(Level.CONFIG, "File: " + nodeEmdProps + " on node: + " + node + " does not exists.");

          // if copy successful then updateTargetInHome
        if (ClusterUtil.copyFileFromNode(node, nodeTargetsXml, file1))
        {
          // The child process is given the local ORACLE_HOME as both EM home and source home, so
          // it edits the files just copied in, not the ones on the node. A false result leaves the
          // node's targets.xml unchanged.
          if (updateTargetInHome(destOracleHome, destOracleHome, node))
          {
            // Copy file1 to node
            if (!ClusterUtil.copyFileToNode(file1, node, nodeTargetsXml))
            {
              // If the edited targets.xml cannot be pushed back, the reload is skipped for that
              // home, since the agent there would still see its old targets.
              m_logger.log(Level.CONFIG, "Unable to copy file: " + nodeTargetsXml + " to node: " + node);
              continue;
            }
            // Check if the agent is running from this home before reload
            if (isReloadRequired(srcOracleHome, sysmanDir, node))
              reloadAgent(srcOracleHome, sysmanDir, node);
          }
        } // if copy
        else
        {
          m_logger.log(Level.CONFIG, "Unable to copy file: " + nodeTargetsXml + " from node: " + node);
          m_logger.log(Level.CONFIG, "Skipping emHome: " + sysmanDir + " on node: " + node);
          continue;
        }
      } // else 
    }
    // Restores the local ORACLE_HOME files from the backups taken before the loop, then removes
    // the backups, so the scratch use of ORACLE_HOME leaves no trace.
    FileUtil.backupFile(destFile1, file1);
    File buFile1 = new File(destFile1);
    buFile1.delete();

    FileUtil.backupFile(destFile2, file2);
    File buFile2 = new File(destFile2);
    buFile2.delete();
    
    return true;
  }

  /**
   * Local form: lists srcOracleHome and treats the home itself, plus every entry starting with the
   * local host name or the non-empty local node name, as an agent state dir. Each is updated in
   * place through updateTargetInHome, and the agent is reloaded only when isReloadRequired says
   * so. The result is false if any update failed, but the remaining homes are still processed.
   */
  boolean upgradeTargetInOracleHome(String srcOracleHome)
  {
    File file = new File(srcOracleHome);

    String localHost = ParamsManager.getLocalHost();
    String localNode = ClusterUtil.getLocalNode(false);
    String emHome ;

    String emHomes[] = null;
    ArrayList emHomeList = new ArrayList();
    emHomeList.add(srcOracleHome);

    emHomes = file.list();
    if (emHomes != null && emHomes.length != 0)
    {
      for (int i = 0; i < emHomes.length; i++)
      {
        // The node-name prefix is applied only when a local node name exists. This matters outside
        // a cluster, where getLocalNode(false) may return null or empty.
        if (emHomes[i].startsWith(localHost) || 
            (!(localNode == null || localNode.length () == 0) && emHomes[i].startsWith(localNode)))
        {
          String sysmanDir;
          if (srcOracleHome.endsWith(File.separator))
            sysmanDir = srcOracleHome + emHomes[i];
          else
            sysmanDir = srcOracleHome + File.separator + emHomes[i];
          emHomeList.add(sysmanDir);
        }
      }
    }

    boolean retVal = true;

    for (ListIterator li = emHomeList.listIterator(); li.hasNext();)
    {
      emHome = (String)li.next();
      if (updateTargetInHome(emHome, srcOracleHome, null))
      {
        // Check if the agent is running from this home before reload
        if (isReloadRequired(srcOracleHome, emHome, null))
          reloadAgent(srcOracleHome, emHome);
      }
      else
        retVal = false;
    }
    return retVal;
  }

  /**
   * Updates targets for one EM home by launching a separate JVM, using this process's java.home
   * and class path, that runs TargetManager with -updateTargets. Component words asm, db and lsnr
   * are added as bare arguments, and every other value becomes a "-KEY value" pair through
   * addToList. The result is the boolean returned by PlatformInterface.executeCommand.
   */
  boolean updateTargetInHome(String emHome, String srcHome, String node)
  {
    String asmSid = null;
    String[] dbSids = null;
    boolean configDB = ParamsManager.getFlag("db");
    boolean configASM = ParamsManager.getFlag("asm");
    boolean configLSNR = ParamsManager.getFlag("lsnr");
    if (ParamsManager.getFlag("-cluster"))
    {
      // A missing node in cluster mode is only logged. The SID lookups below still run with the
      // empty or null node.
      if (node == null || node.length() == 0)
        m_logger.log(Level.CONFIG, "For updation of tgts in a cluster, nodeName should be passed");
      if (configASM)
        asmSid = ParamsManager.getSids(node, ParamsManager.getASMNodeList(), ParamsManager.getASMSIDList())[0];
      if (configDB)
        dbSids = ParamsManager.getSids(node, ParamsManager.getDBNodeList(), ParamsManager.getDBSIDList());
    } 
    else
    {
      // Outside a cluster the DB SID list has either one entry, from SID, or none. With none,
      // addToList leaves out SID_LIST because its value is empty.
      asmSid = ParamsManager.getParam("ASM_SID");
      String tmpDbSid = ParamsManager.getParam("SID");
      if (tmpDbSid != null && tmpDbSid.length() != 0)
        dbSids = new String [] {tmpDbSid};
    }
    String java_bin = System.getProperty("java.home") + File.separator + IEMCAConstants.JAVA_EXEC;
    String classPath = System.getProperty("java.class.path");
    ArrayList tmpCmd = new ArrayList();
    tmpCmd.add(java_bin);
    tmpCmd.add("-classpath");
    tmpCmd.add(classPath);
    tmpCmd.add("oracle.sysman.emcp.target.TargetManager");
    tmpCmd.add("-updateTargets");

    if (configASM)
      tmpCmd.add("asm");
    if (configDB)
      tmpCmd.add("db");
    if (configLSNR)
    {
      tmpCmd.add("lsnr"); 
      addToList(tmpCmd, "SRC_OH", ParamsManager.getParam("SRC_OH"));
      String listener = ParamsManager.getParam("LISTENER");
      // Each node's listener is named by appending the node name. Example: LISTENER on node n2
      // becomes LISTENER_n2.
      if (ParamsManager.getFlag("-cluster"))
        listener = listener + "_" + node;

      addToList(tmpCmd, "LISTENER", listener);
    }
    
    addToList(tmpCmd, "EM_HOME", emHome);
    addToList(tmpCmd, "ORACLE_HOME", ParamsManager.getParam("ORACLE_HOME"));
    addToList(tmpCmd, "UPDATE_HOME", srcHome);
    addToList(tmpCmd, "ASM_SID", asmSid);
    addToList(tmpCmd, "ASM_PORT", ParamsManager.getParam("ASM_PORT"));
    addToList(tmpCmd, "ASM_OH", ParamsManager.getParam("ASM_OH"));
    // During -restore the database home passed to the child is SRC_OH, the home being returned to.
    // Otherwise it is ORACLE_HOME.
    if (ParamsManager.getFlag("-restore"))
      addToList(tmpCmd, "DB_OH", ParamsManager.getParam("SRC_OH"));
    else
      addToList(tmpCmd, "DB_OH", ParamsManager.getParam("ORACLE_HOME"));
    addToList(tmpCmd, "SID_LIST", GeneralUtil.convertArrayToString(dbSids));
    addToList(tmpCmd, "PORT", ParamsManager.getParam("PORT"));
    addToList(tmpCmd, "SERVICE_NAME", ParamsManager.getParam("SERVICE_NAME"));
    addToList(tmpCmd, "TNS_ADMIN", ParamsManager.getParam("TNS_ADMIN"));

    String[] cmdArray = new String[tmpCmd.size()];
    tmpCmd.toArray(cmdArray);
    return PlatformInterface.executeCommand(cmdArray, null, null, true, false);
  }

  /**
   * Appends the option pair only when the value is non-empty. Example: ("PORT", "1521") adds
   * "-PORT" and "1521", while a null or "" value adds nothing, so the child process sees the
   * option as absent rather than empty.
   */
  void addToList(ArrayList cmd, String key, String value)
  {
    if (value != null && value.length() != 0)
    {
      cmd.add("-" + key);
      cmd.add(value);
    }
  }
 
  /**
   * Perform configuration of agent
   */
  void performConfiguration() throws EMConfigException
  {
    // Fresh configuration or reconfiguration. The instance is unregistered from existing central
    // agents when needed, the requested central agent home is added, the agent config files are
    // rebuilt, and the instance is registered again. In a cluster, targets are then added for the
    // extra RAC instances on each DB Control node, and with -upgrade set targets are refreshed.
    String sid = ParamsManager.getLocalSID(ParamsManager.getFlag("-cluster"));
    String localHost = ParamsManager.getLocalHost();
    String oracleHome = ParamsManager.getParam("EM_HOME");
    String[] centralAgtHomes = null;
    
    // If we have to disassociate the agent from a central agent
    // or if the agent is being reconfigured
    if (ParamsManager.getFlag("IS_CENTRAL_AGENT_RECONFIG") ||
        (ParamsManager.getFlag("IS_DBCONTROL_CONFIGURED") && 
         ParamsManager.getFlag("dbcontrol") && 
         ParamsManager.getFlag("IS_CENTRAL_AGENT_CONFIGURED")))
    {
      // get home dirs
      centralAgtHomes = CentralAgentUtil.getCentralAgtHomes(
        sid, localHost, ClusterUtil.getLocalNode(ParamsManager.getFlag("-cluster")), oracleHome);

      // unregister this node from all the central agents
      String[] unregisteredAgentHomes = null;
      // Unregistration runs when a central reconfiguration is requested, or when DB Control is
      // being reconfigured on an agent that is also registered with central agents.
      if (ParamsManager.getFlag("-cluster"))
        unregisteredAgentHomes = 
          CentralAgentUtil.unregisterFromCentralAgents(centralAgtHomes,
                                                       ParamsManager.getNodeList(),
                                                       ParamsManager.getSIDList(),
                                                       oracleHome);
      else
        unregisteredAgentHomes = 
          CentralAgentUtil.unregisterFromCentralAgents(centralAgtHomes,
                                                       sid,
                                                       oracleHome);
      // Unregistration problems only warn. Registration later still uses the full centralAgtHomes
      // list.
      if (unregisteredAgentHomes == null || 
          unregisteredAgentHomes.length == 0)
      {
        m_logger.log(Level.WARNING, ResourceBundleManager.getString("ERROR_UNREGISTER_CENTRAL_AGENT"));
      }
      else
        m_logger.log(Level.CONFIG, ResourceBundleManager.getString("SUCCESS_UNREGISTER_CENTRAL_AGENT"));
    }
    if (ParamsManager.getFlag("centralAgent"))
    {
      // Add it to the list of existing central agent homes, only if
      // it does not already exist in the list
      String tmpCentralAgtHome = ParamsManager.getParam("CENTRAL_AGT_HOME");
      // The requested CENTRAL_AGT_HOME is appended only if it is missing. Example: existing {A}
      // with param B gives {A, B}, param A leaves {A}, and no existing homes gives {B}.
      if (centralAgtHomes != null && centralAgtHomes.length != 0)
      {
        List centralAgentHomeList = GeneralUtil.convertArrayToList(centralAgtHomes);
        if (!centralAgentHomeList.contains(tmpCentralAgtHome))
        {
          centralAgentHomeList.add(tmpCentralAgtHome);
          centralAgtHomes = new String [centralAgentHomeList.size()];
          centralAgentHomeList.toArray(centralAgtHomes);
        }
      }
      else
        centralAgtHomes = new String [] {tmpCentralAgtHome};
    }
    // If doing a fresh configuration or reconfiguration, then update
    // config files inside agent home
    if (updateAgentConfigFiles())
    {
      // updateAgentConfigFiles signals failure by throwing, so that exception propagates out of
      // this method before any registration is attempted.
      m_logger.log(Level.CONFIG, "Successfully updated agent config files");
      // If Central Agent is configured
      if (ParamsManager.getFlag("centralAgent") || 
          (ParamsManager.getFlag("IS_CENTRAL_AGENT_CONFIGURED") && 
           ParamsManager.getFlag("dbcontrol") && 
           ParamsManager.getFlag("IS_DBCONTROL_CONFIGURED")))
      {
        // Registration is needed for a new central agent, or for a DB Control reconfiguration on
        // an agent already registered centrally, which was unregistered above.
        if (ParamsManager.getFlag("-cluster"))
        {
          if (!CentralAgentUtil.registerWithCentralAgents(centralAgtHomes,
                                                          ParamsManager.getNodeList(),
                                                          ParamsManager.getSIDList(),
                                                          oracleHome))
          {
            String errMsg = ResourceBundleManager.getString("ERROR_CENTRAL_SETUP");
            m_logger.log(Level.WARNING, 
                         ResourceBundleManager.getString("ERROR_REGISTER_CENTRAL_AGENT"));
            // In a cluster, a failed registration only warns when onWindows is set. Everywhere
            // else it throws ERROR_CENTRAL_SETUP.
            if (!onWindows)
              throw new EMConfigException(errMsg);
          }
          else
            m_logger.log(Level.CONFIG, ResourceBundleManager.getString("SUCCESS_REGISTER_CENTRAL_AGENT"));
        }   
        else
        {  
          if (!CentralAgentUtil.registerWithCentralAgents(centralAgtHomes, sid, oracleHome)) 
          {
            m_logger.log(Level.WARNING, 
                         ResourceBundleManager.getString("ERROR_REGISTER_CENTRAL_AGENT"));
            String errMsg = ResourceBundleManager.getString("ERROR_CENTRAL_SETUP");
            throw new EMConfigException(errMsg);
          }
        }
      }

      // In a clustered DB Control setup, each node's DB Control instance also monitors the other
      // instances on that node. For each such instance, a database target is added to the DB
      // Control instance's targets.xml.
      if (ParamsManager.getFlag("-cluster") && ParamsManager.getFlag("dbcontrol"))
      {
        String[] dbcNodes = ParamsManager.getDBCNodeList();
        String[] dbSids = ParamsManager.getDBCSIDList();
        for (int j = 0; j < dbcNodes.length; j++)
        {
          // getSids(node, sid) returns the node's other instances. Null or empty means the DB
          // Control instance is alone on that node, so there is nothing to add.
          String[] sids = ParamsManager.getSids(dbcNodes[j], dbSids[j]);
          if (sids == null || sids.length <= 0)
          {
            m_logger.log(Level.CONFIG, "Node: " + dbcNodes[j] + 
                         " has only one inst: " + dbSids[j]);
            continue;
          }
          for (int s = 0; s < sids.length; s++)
          {
            // Passing the DB Control SID as the only candidate makes addRacInstTarget write the
            // target into that instance's state dir. A failure is only logged.
            if (addRacInstTarget(oracleHome, dbcNodes[j], sids[s],
                                 new String [] {dbSids[j]}) != null)
              m_logger.log(Level.CONFIG, 
                           "Successfully added target for inst: " + sids[s] + " in inst: " + dbSids[j] +
                           " on node: " + dbcNodes[j]);
            else
              m_logger.log(Level.CONFIG, 
                           "Failed to add target for inst: " + sids[s] + " in inst: " + dbSids[j] +
                           " on node: " + dbcNodes[j]);
          }
        }
      }
      // When configuration runs as part of an upgrade, the targets in all agent homes are
      // refreshed afterwards.
      if (ParamsManager.getFlag("-upgrade"))
        performUpdateTargets();
    }     
    else
    {
      String errMsg = ResourceBundleManager.getString("ERROR_UPDATE_AGENT_CONFIG_FILES");
      throw new EMConfigException(errMsg);
    }
  }
  
  /**
   * Removes instance MODIFY_SID on MODIFY_NODE from the cluster configuration. With
   * -deleteInstMode it first adds the replacement instance. Then it unregisters the instance from
   * central agents, cleans up or moves repository targets, reconfigures DB Control across the
   * remaining agents, and deletes the state dirs. With one instance per node, it also removes the
   * other instances' state dirs from the deleted node.
   */
  void performDeleteInstConfiguration() throws EMConfigException
  {
    String[] centralAgtHomes = null, unregisteredAgentHomes = null;
    boolean dbControl = ParamsManager.getFlag("dbcontrol");
    boolean centralAgent = ParamsManager.getFlag("centralAgent");
    boolean multipleRacInstances = ParamsManager.getFlag("MULTIPLE_RAC_INSTANCES");
    boolean delRacInstTargetMode = ParamsManager.getFlag("DEL_RAC_INST_TARGET_MODE");
    String[] monitoredSids = null;
    // Returns silently when no component is requested, before any add or delete work begins.
    if (!dbControl && !centralAgent && !delRacInstTargetMode)
    {
      m_logger.log(Level.CONFIG, "No Configuration specified.");
      return;
    }

    //  Perform  addInst if deleteInstMode
    if (ParamsManager.getFlag("-deleteInstMode"))
    {
      // The replacement instance is added before anything is removed, so its targets and state dir
      // exist when the deleted instance's targets are moved onto it below.
      String newNode = ParamsManager.getParam("DEL_ADD_INST_NODE");
      String newSid = ParamsManager.getParam("DEL_ADD_INST_SID");
      m_logger.log(Level.CONFIG, "Performing del add inst operation for Node: " + newNode + 
                       " Sid: " + newSid);
      performAddInstConfiguration();
    }

    // Get all values that we need
    String node = ParamsManager.getParam("MODIFY_NODE");
    String sid = ParamsManager.getParam("MODIFY_SID");
    String host = ClusterUtil.getHostName(node);
    String localSID = ParamsManager.getLocalSID(true, sid);
    String localHost = ParamsManager.getLocalHost();
    String localNode = ClusterUtil.getLocalNode();
    String oracleHome = ParamsManager.getParam("EM_HOME");

    // Only perform this operation for the instance that is to be deleted
    if (ParamsManager.getFlag("IS_CENTRAL_AGENT_CONFIGURED"))
    {
      // Homes are found through the local instance, but only the deleted node and SID are
      // unregistered from them.
      centralAgtHomes = CentralAgentUtil.getCentralAgtHomes(localSID, localHost, localNode, oracleHome); 
      // disassociate this node from the central agent
      unregisteredAgentHomes = 
        CentralAgentUtil.unregisterFromCentralAgents(centralAgtHomes,
                                                     new String[] {node}, 
                                                     new String[] {sid},
                                                     oracleHome);
      if (unregisteredAgentHomes == null || 
          unregisteredAgentHomes.length == 0)
      {  
        m_logger.log(Level.WARNING, ResourceBundleManager.getString("ERROR_UNREGISTER_CENTRAL_AGENT"));
      }
      else
        m_logger.log(Level.CONFIG, ResourceBundleManager.getString("SUCCESS_UNREGISTER_CENTRAL_AGENT"));
    }

    m_logger.log(Level.CONFIG, "Removing state directories");
    // Get all the params required
    String[] nodes = ParamsManager.getNodeList();
    // These full node and SID lists are used at the end to find the other instances' state dirs on
    // the deleted node.
    String[] sids = ParamsManager.getSIDList();

    // Get other params
    if ((ParamsManager.getFlag("IS_DBCONTROL_CONFIGURED") && 
        !ParamsManager.getFlag("-deleteInstMode")) ||
        delRacInstTargetMode)
    {
      // if get does not succeed
      if (!getExistingConfiguration(oracleHome))
      {
        // Existing values are loaded when DB Control is configured and no add ran first, since the
        // add path already loaded them, or when a RAC target is being deleted. Failure throws
        // before anything is deleted.
        m_logger.log(Level.SEVERE, ResourceBundleManager.getString("ERROR_RETRIEVE_EXISTING_VALUES"));
        
        String errMsg = ResourceBundleManager.getString("ERROR_UPDATE_NODE", 
                                                        new String [] {ParamsManager.getParam("MODIFY_NODE")});
        throw new EMConfigException(errMsg);
      }
    }

    // If DBControl is being deconfigured then update files in existing
    // Agent Home
    if (dbControl)
    {
      // With one instance per node, the deleted node's agent is removed from the repository. With
      // several instances per node, only the deleted instance's database target is removed, and
      // the targets its agent monitored are moved to the replacement instance.
      if (!multipleRacInstances)
      {
        cleanupAgent(oracleHome, new String [] {node}, new String [] {sid}, localSID);
      }
      else
      {
        // call removetarget on the otherinstance for curr db instance
        String dbUniqueName = ParamsManager.getParam("GLOBAL_DB_UNIQUE_NAME");
        // The repository target name is the database unique name plus the SID. Example:
        // GLOBAL_DB_UNIQUE_NAME db with SID db2 gives db_db2.
        String otherAgentDbTarget = dbUniqueName + "_" + sid;
        // Remove this target from the repository for the other instance
        TargetManager.deleteTargetFromRepos(otherAgentDbTarget,
                                            "oracle_database",
                                            oracleHome,
                                            localSID,
                                            ParamsManager.getParam("SYS_PWD"));

        // Get SIds that the other inst was monitoring
        monitoredSids  = getMonitoredSids(oracleHome, node, sid);
        // getMonitoredSids returns the SIDs of the other database targets in the deleted
        // instance's targets.xml, or null when it holds only its own.
        if (monitoredSids == null)
        {
          m_logger.log(Level.CONFIG, "DBC Agent for inst: " + sid + "is not monitoring any other instance");
        }
        else
        {
          // Add the sids again so that the deleted node is monitored
          String delAddInstSid = ParamsManager.getParam("DEL_ADD_INST_SID");
          // With no replacement SID nothing is re-added, so the monitored instances lose their
          // targets in that agent.
          if (delAddInstSid != null)
          {
            for (int i = 0; i < monitoredSids.length; i++)
            {
              // The replacement instance is skipped, because its own target is not to be added to
              // its own targets.xml.
              if (monitoredSids[i].equals(delAddInstSid))
                m_logger.log(Level.CONFIG, "Skipping inst: " + monitoredSids[i]);
              else if (addRacInstTarget(oracleHome, node, monitoredSids[i], 
                                   new String[] {delAddInstSid}) != null)
                m_logger.log(Level.CONFIG, "Successfully added target for inst: " + monitoredSids[i]);
              else
                m_logger.log(Level.CONFIG, "Failed to add target for inst: " + monitoredSids[i]);
            }
          }
        }
      } 
    }
    // if we are in deleteRacInstTargetMode
    // Get all the Sids it was configured for, remove those entries from
    // the targets.xml and reload the instances that monitor those targets
    else if (delRacInstTargetMode)
    {
      // Deletes the instance's database target from every state dir on the node that holds it.
      // Each agent whose targets.xml changed is then reloaded through its SID from the returned
      // array.
      String[] tempSuccessArray = delRacInstTarget(oracleHome, node, sid);
      if (tempSuccessArray != null)
      {
        for (int i = 0; i < tempSuccessArray.length; i++)
        {
          // reload the agent
          String stateDir = FileUtil.getStateDir(oracleHome, host, node, tempSuccessArray[i]);
          reloadAgent(oracleHome, stateDir, node);
          m_logger.log(Level.CONFIG, "Successfully deleted tgt for inst: " + sid + " node: " + node);
        }
      }
      else
        m_logger.log(Level.CONFIG, "Unable to delete tgt for inst: " + sid + " node: " + node);
      // clean up the target from the repository
      String dbUniqueName = ParamsManager.getParam("GLOBAL_DB_UNIQUE_NAME");
      // The repository cleanup below runs even when delRacInstTarget found nothing on the node.
      String otherAgentDbTarget = dbUniqueName + "_" + sid;
      // Remove this target from the repository for the other instance
      TargetManager.deleteTargetFromRepos(otherAgentDbTarget,
                                          "oracle_database",
                                          oracleHome,
                                          localSID,
                                          ParamsManager.getParam("SYS_PWD"));
    }
    // Perform the DB control config if there is at least one node in agent nodelist
    if (ParamsManager.getAgentNodeList() != null && 
      ParamsManager.getAgentNodeList().length > 0)
    {
        // DB Control reconfiguration rewrites REPOSITORY_URL for the remaining agents and
        // propagates their emd.properties, so it must run while the agent node list still
        // describes the surviving instances.
        m_logger.log(Level.CONFIG, "Performing dbcReconfiguration.");
      performDbcReconfiguration();
    }

    // Delete the state dirs
    if (deleteEMConfigFiles())
    {
      // Only when each node holds a single instance are the other instances' state dirs also
      // removed from the deleted node. Removal is skipped where the file system is shared, as the
      // method name says.
      m_logger.log(Level.CONFIG, "Deletion of state directories successful");
      if (!multipleRacInstances)
      {
        // Remove the state dirs of the other instances from the deleted node
        m_logger.log(Level.CONFIG, "Removing other state directories on the deleted node");
        for (int i = 0; i < nodes.length; i++)
        {
          // The deleted instance's own state dir was already removed by deleteEMConfigFiles.
          // Example: with SIDs {db1, db2, db3} and MODIFY_SID db2, only the db1 and db3 dirs are
          // removed from the deleted host.
          if (sids[i].equals(ParamsManager.getParam("MODIFY_SID")))
            continue;
          String stateDir = FileUtil.getStateDir(oracleHome, 
                                                 host,
                                                 nodes[i],
                                                 sids[i]);
          File dir = new File(stateDir);
          if (!dir.exists())
          {
            m_logger.log(Level.CONFIG, stateDir + " does not exist.");
            continue;
          }
          ClusterUtil.removeDirsFromNodeIfNotCFS(stateDir,
                                        node,
                                        nodes);
        }
      }    
    }
    else
    {
      // The deletion failure is reported against the node being removed.
      String errMsg = ResourceBundleManager.getString("ERROR_UPDATE_NODE", 
                                                      new String [] {ParamsManager.getParam("MODIFY_NODE")});
      m_logger.log(Level.SEVERE, errMsg); 
      throw new EMConfigException(errMsg);
    }
  }

  /**
   * Removes the agent configuration of the whole database. It unregisters from central agents when
   * a central agent is configured and requested, removes DB Control agents from the repository
   * unless restoring or dropping, and deletes the state dirs. Under -restore it then refreshes
   * targets.
   */
  void performDeconfiguration() throws EMConfigException
  {
    // Get values
    boolean cluster = ParamsManager.getFlag("-cluster");
    String oracleHome = ParamsManager.getParam("EM_HOME");
    String sid = ParamsManager.getLocalSID(cluster);
    String localHost = ParamsManager.getLocalHost();
    String localNode = ClusterUtil.getLocalNode(cluster);
    String[] centralAgtHomes = null, unregisteredAgentHomes = null;
    
    //  If CentralAgent is configured or being deconfigured then 
    // unregister from central agents
    if(ParamsManager.getFlag("IS_CENTRAL_AGENT_CONFIGURED") && 
       ParamsManager.getFlag("centralAgent"))
    {
      centralAgtHomes = CentralAgentUtil.getCentralAgtHomes(
        sid, localHost, localNode, oracleHome); 

      // unregister from the central agent
      if(ParamsManager.getFlag("-cluster"))
      {
         unregisteredAgentHomes = 
           CentralAgentUtil.unregisterFromCentralAgents(centralAgtHomes,
                                                        ParamsManager.getNodeList(),
                                                        ParamsManager.getSIDList(),
                                                        oracleHome);
      }
      else
      {
        // Outside a cluster the SID is read again without cluster mode, which can differ from the
        // sid resolved above only when -cluster is set.
        unregisteredAgentHomes = 
          CentralAgentUtil.unregisterFromCentralAgents(centralAgtHomes,
                                                       ParamsManager.getLocalSID(false),
                                                       oracleHome);
      }
      if (unregisteredAgentHomes == null || 
          unregisteredAgentHomes.length == 0)
      {
        m_logger.log(Level.WARNING, ResourceBundleManager.getString("ERROR_UNREGISTER_CENTRAL_AGENT"));
      }
      else
        m_logger.log(Level.CONFIG, ResourceBundleManager.getString("SUCCESS_UNREGISTER_CENTRAL_AGENT"));
    }
    
    m_logger.log(Level.CONFIG, "Deleting state directories");
    // Perform agent specific clean up, if dbControl is present
    if (!ParamsManager.getFlag("-restore") && !ParamsManager.getFlag("drop") && 
        ParamsManager.getFlag("dbcontrol") && ParamsManager.getFlag("IS_DBCONTROL_CONFIGURED"))
    {
      // Repository cleanup is skipped for -restore and drop, and runs only if DB Control is both
      // requested and configured.
      if (!cluster)
      {
        // The single-instance cleanupAgent takes the node before the host, matching its parameter
        // order (oracleHome, node, host, sid).
        cleanupAgent(oracleHome, localNode, localHost, sid);
      }
      else
      {
        cleanupAgent(oracleHome, ParamsManager.getDBCNodeList(), 
                     ParamsManager.getDBCSIDList(), sid);
      }
    }
    if (deleteEMConfigFiles())
    {
      m_logger.log(Level.CONFIG, "Deletion of state directories successful");
      
      // If we are restoring EM config files then perform updateTargets
      if (ParamsManager.getFlag("-restore"))
        performUpdateTargets();
    }
    else
    {
      String errMsg = null;
      // The error names the database unique name in a cluster and the local SID otherwise.
      if (ParamsManager.getFlag("-cluster"))
        errMsg = ResourceBundleManager.getString("ERROR_DECONFIGURE_DB", 
                                                 new String[] {ParamsManager.getParam("DB_UNIQUE_NAME")});
      else
        errMsg = ResourceBundleManager.getString("ERROR_DECONFIGURE_DB", 
                                                 new String[]{ParamsManager.getLocalSID(false)});
      m_logger.log(Level.SEVERE, errMsg);
      throw new EMConfigException(errMsg);
    }
  }
 
  /**
   * Reconfigures ports. With dbcontrol set, it delegates entirely to performDbcReconfiguration.
   * Otherwise, for each node and SID, it compares old and new DB Control HTTP ports and agent
   * ports, rewrites the affected URLs in that state dir's emd.properties, and in a cluster copies
   * the file to all nodes.
   */
  void performReconfiguration() throws EMConfigException
  {
    if (ParamsManager.getFlag("dbcontrol"))
    {
      performDbcReconfiguration();
      return;
    }

    // Use the oldPorts and new Ports from ParamsManager, to substitute them in files
    // and perform ClusterPropogation.
    PortManager pManager =  new PortManager();
    String oracleHome = ParamsManager.getParam("ORACLE_HOME");
    String ohStateDir; 
    Properties agtProps; 
    String emdPropsFile;
    String agentPort, newAgentPort;
    String dbcPort, newDbcPort;
    boolean cluster = ParamsManager.getFlag("-cluster");
    String[] nodes, sids;
    // In a cluster this maps each SID to the SID whose name appears in the DBCONTROL_HTTP_PORT_
    // parameter names.
    HashMap portMapping = ParamsManager.getDBCAgentMapping();
    if (cluster)
    {
      nodes = ParamsManager.getDBCNodeList();
      sids = ParamsManager.getDBCSIDList(); 
    }
    else
    {
      nodes = new String[]{ParamsManager.getLocalHost()};
      sids = new String[]{ParamsManager.getLocalSID(false)};
    }
    HashMap portMap = null;
    Properties newProps  = null;
    for (int i = 0; i < nodes.length; i++)
    {
      String host, localNode;
      if (cluster)
      {
        host = ClusterUtil.getHostName(nodes[i]);
        localNode = nodes[i];
      }
      else
      {
        host = nodes[i];
        localNode = ClusterUtil.getLocalNode(false);
      }
      
      ohStateDir = FileUtil.getStateDir(oracleHome, host, localNode, sids[i]);
      
      emdPropsFile =  ohStateDir + File.separator + IEMCAConstants.EMD_PROPS;
    
      agtProps = FileUtil.getProperties(emdPropsFile); 

      String[] restartFiles = null;
      ArrayList restartFilesList = new ArrayList();
      newProps = new Properties();
      String oldSid = sids[i];
      if (cluster)
      {
        oldSid = (String)portMapping.get(sids[i]);
      }
      // If the dbControl Console Port has changed
      dbcPort = ParamsManager.getParam("DBCONTROL_HTTP_PORT_" + oldSid + "_OLD");
      // Old and new ports come from DBCONTROL_HTTP_PORT_<sid>_OLD and DBCONTROL_HTTP_PORT_<sid>.
      // Example: with old 1158 and new 5500, portMap is {1158 to 5500}, and REPOSITORY_URL and
      // emdWalletSrcUrl are rewritten with that mapping.
      newDbcPort = ParamsManager.getParam("DBCONTROL_HTTP_PORT_" + oldSid); 
      // Nothing changes unless both ports are known and differ. An unset old or new value leaves
      // the URLs alone.
      if (newDbcPort != null && newDbcPort.length() != 0 && 
          dbcPort != null && dbcPort.length() != 0 && !newDbcPort.equals(dbcPort))
      {
        portMap = new HashMap();
        portMap.put(dbcPort, newDbcPort);
        // Replace Markers
        String newPropRepUrlValue = 
          GeneralUtil.replaceMarkers(agtProps.getProperty("REPOSITORY_URL"), portMap, dbcPort);
        if (newPropRepUrlValue != null && newPropRepUrlValue.length() != 0)
          newProps.setProperty("REPOSITORY_URL",  newPropRepUrlValue);
        
        // If the emdWallet params need to be udpdated
        String newWalletPropValue = 
          GeneralUtil.replaceMarkers(agtProps.getProperty("emdWalletSrcUrl"), portMap, dbcPort);
        if (newWalletPropValue != null && newWalletPropValue.length() != 0)
          newProps.setProperty("emdWalletSrcUrl",  newWalletPropValue);
      }
      
      // If the agentPort has changed
      agentPort = pManager.getAgentPort(emdPropsFile);
      // The current agent port is read from the state dir's emd.properties and compared with
      // AGENT_PORT_<sid>. Only EMD_URL is rewritten for an agent port change.
      newAgentPort = ParamsManager.getParam("AGENT_PORT_" + sids[i]);
      if (newAgentPort != null && newAgentPort.length() != 0 && 
          agentPort != null && agentPort.length() != 0 && !newAgentPort.equals(agentPort))
      {
        portMap = new HashMap();
        portMap.put(agentPort, newAgentPort);
        // Replace Markers
        String newPropAgtUrlValue = 
          GeneralUtil.replaceMarkers(agtProps.getProperty("EMD_URL"), portMap, agentPort);
        if (newPropAgtUrlValue != null && newPropAgtUrlValue.length() != 0)
          newProps.setProperty("EMD_URL",  newPropAgtUrlValue);
      }
      
      // Only keys that actually changed are written, and only a written file is queued for
      // propagation.
      if (newProps.size() > 0)
      {
        if (!FileUtil.setProperties(emdPropsFile, newProps))
        {
          String errMsg = ResourceBundleManager.getString("ERROR_UPDATE", 
                                                          new String [] {emdPropsFile});
          m_logger.log(Level.SEVERE, errMsg);   
          throw new EMConfigException(errMsg);
        }  
        restartFilesList.add(emdPropsFile);
      }
      // Propagation happens inside the loop, so each instance's file is copied to all nodes as
      // soon as it is written. A copy failure throws and stops the later instances.
      if (cluster && restartFilesList.size() > 0)
      {
        restartFiles = new String[restartFilesList.size()];
        restartFilesList.toArray(restartFiles);
        
        m_logger.log(Level.INFO, 
                     ResourceBundleManager.getString("PROPAGATE_FILES", 
                                                     new String [] {GeneralUtil.convertArrayToString(restartFiles)}));
        if (!ClusterUtil.copyFilesToCluster(restartFiles,nodes))
        {
          String errMsg = ResourceBundleManager.getString("ERROR_UPDATE", 
                                                          new String [] {GeneralUtil.convertArrayToString(restartFiles)});
          m_logger.log(Level.SEVERE, errMsg);   
          throw new EMConfigException(errMsg);
        }
      }
    }
  }
    
  /**
   * Points every agent's upload URL at the DB Control console on EM_NODE and EM_SID. The URL is
   * built from the port in that console's web-site XML and switched to https when its agent
   * already uses https or the console is secured. It is written into each agent's emd.properties,
   * omsRecvDir is commented out for all but EM_SID, and the files are copied to the DB Control
   * nodes.
   */
  void performDbcReconfiguration() throws EMConfigException
  {
    // Get list of nodes 
    String emNode = ParamsManager.getParam("EM_NODE");
    String emSid = ParamsManager.getParam("EM_SID");
    String[] allNodes = ParamsManager.getAgentNodeList();
    String[] allSids = ParamsManager.getAgentSIDList();
    String emHost = ClusterUtil.getHostName(emNode);
    String[] dbcNodes = ParamsManager.getDBCNodeList();
    if (ParamsManager.getFlag("-deleteInst") && !ParamsManager.getFlag("MULTIPLE_RAC_INSTANCES"))
    {
      // When a node is being deleted and holds only one instance, it is left out of the copy
      // targets. If removeNodeFromList returns null, the list is kept unchanged.
      String[] newDbcNodes = GeneralUtil.removeNodeFromList(dbcNodes, ParamsManager.getParam("MODIFY_NODE"));
      if (newDbcNodes != null)
        dbcNodes = newDbcNodes;
    }
    String oracleHome = ParamsManager.getParam("ORACLE_HOME");
    String oc4jHome = 
      FileUtil.getOC4JDir(oracleHome, emHost, emNode, emSid);
    String oc4jConfigFile = oc4jHome + File.separator + IEMCAConstants.HTTP_WEB_SITE_XML_RELATIVE_PATH;
    PortManager pManager =  new PortManager();
    String repUrl =  
      DBControlUtil.createReposUrl(oracleHome, emHost,
                                   pManager.findUsedPortsFromXML(oc4jConfigFile, 
                                                                 "web-site", "port"));
    Properties newProps = new Properties();
    String stateDir = FileUtil.getStateDir(oracleHome, emHost, emNode, emSid); 
    String curEmdFile = stateDir + File.separator + IEMCAConstants.EMD_PROPS;
    Properties emdProps = FileUtil.getProperties(curEmdFile);
    if (emdProps != null)
    {
      String emdUrl = emdProps.getProperty("EMD_URL");
      boolean isSSLConfig  = ParamsManager.getFlag("IS_DBCONSOLE_SECURED");
      if (emdUrl != null && 
          (emdUrl.startsWith("https") || isSSLConfig))
      {
        repUrl = repUrl.replaceAll("http:", "https:");
      }
    }
    newProps.setProperty("REPOSITORY_URL", repUrl);
    String emdPropsFile;
    // allNodes and allSids are read at the same index, so they must have equal lengths and the
    // array is sized by the SID list.
    String[] restartFiles = new String[allSids.length];
    int i = 0;
    String curNode;
    for (i = 0; i < allNodes.length; i++)
    {
      curNode = ClusterUtil.getHostName(allNodes[i]);
      stateDir = FileUtil.getStateDir(oracleHome, curNode, allNodes[i], allSids[i]); 
      emdPropsFile = stateDir + File.separator + IEMCAConstants.EMD_PROPS;
      if (!FileUtil.setProperties(emdPropsFile, newProps))
      {
        String errMsg = ResourceBundleManager.getString("ERROR_UPDATE", 
                                                        new String[] {emdPropsFile});
        throw new EMConfigException(errMsg);
      }
      // A true flag comments out omsRecvDir for every agent that is not the EM_SID instance,
      // leaving only that one active.
      if (!updateOmsRecvDir(stateDir, (!emSid.equals(allSids[i]))))
      {
        String errMsg = ResourceBundleManager.getString("ERROR_UPDATE",
                                                        new String[] {emdPropsFile});
        throw new EMConfigException(errMsg);
      }
      restartFiles[i] = emdPropsFile;
    }
    m_logger.log(Level.INFO, 
                 ResourceBundleManager.getString("PROPAGATE_FILES", 
                                                 new String []{GeneralUtil.convertArrayToString(restartFiles)}));
    // Every rewritten emd.properties is copied to the DB Control nodes in one call. Any failure
    // throws.
    if (!ClusterUtil.copyFilesToCluster(restartFiles,dbcNodes))
    {
      String errMsg = ResourceBundleManager.getString("ERROR_UPDATE", 
                                                      new String [] {GeneralUtil.convertArrayToString(restartFiles)});
      throw new EMConfigException(errMsg);
    }
  }

  /**
   * Upgrade sequence for the agent files. It regenerates emd.properties from its template,
   * instantiates state dirs, migrates the source state into them, then adjusts targets. Each step
   * throws on failure, so the method returns true or throws, and later steps never run on a partly
   * failed upgrade.
   */
  boolean upgradeAgentConfigFiles() throws EMConfigException
  {
    String oracleHome = ParamsManager.getParam("EM_HOME");
    
    String emdFileName = oracleHome + File.separator + 
      IEMCAConstants.EMD_PROPS; 
    // Update the emd.properties
    if (!updateEmdProps())
    {   
      String errMsg = 
        ResourceBundleManager.getString("ERROR_UPDATE", new String [] {emdFileName});
      throw new EMConfigException(errMsg);
    }
    m_logger.log(Level.CONFIG, 
                 ResourceBundleManager.getString("UPDATE_FILE", new String[] {emdFileName}));

    if (!instantiateEMConfigFiles())
    {
      String errMsg = ResourceBundleManager.getString("ERROR_INSTANTIATING_EM_CONFIG");
      throw new EMConfigException(errMsg);
    }

    if (!migrateAgent())
    {
      String errMsg =   ResourceBundleManager.getString("ERROR_UPGRADE_EM_CONFIG");
      throw new EMConfigException(errMsg);
    }

    // Upgrade targets.xml
    String targetsXmlName = 
      ParamsManager.getParam("EM_HOME") + File.separator + IEMCAConstants.TARGETS_XML;
    if (!upgradeTargets()) 
    {
      String errMsg = ResourceBundleManager.getString("ERROR_UPDATE", 
                                                      new String[] {targetsXmlName});
      throw new EMConfigException(errMsg);
    }
    m_logger.log(Level.CONFIG, 
                 ResourceBundleManager.getString("UPDATE_FILE", new String[] {targetsXmlName}));
    return true;
  }

  boolean updatePropsFile()
  {
    String sourceHome = ParamsManager.getParam("SRC_OH");
    String oracleHome = ParamsManager.getParam("ORACLE_HOME");
    String stateDir, srcStateDir, localHost;
    boolean cluster = ParamsManager.getFlag("-cluster");
    String[] nodes, sids;
    String sid = ParamsManager.getLocalSID(cluster);
    String localNode = ClusterUtil.getLocalNode();
    String currEmdPropsName; 
    if (cluster)
    {    
      nodes = ParamsManager.getNodeList();
      sids = ParamsManager.getSIDList();
      // In a cluster, the local node's state dir is the one used to read the current agent time
      // zone. Every node's state dir is handled in the loop below.
      stateDir = 
        FileUtil.getStateDir(oracleHome, ClusterUtil.getHostName(localNode), localNode, sid); 
      currEmdPropsName =  stateDir + File.separator + IEMCAConstants.EMD_PROPS;
    }
    else
    {
      nodes = new String[]{ClusterUtil.getLocalNode(false)};
      sids = new String[]{ParamsManager.getLocalSID(false)};
      stateDir = 
        FileUtil.getStateDir(oracleHome, ParamsManager.getLocalHost(), nodes[0], sids[0]);    
      currEmdPropsName =  stateDir + File.separator + IEMCAConstants.EMD_PROPS;
    }
    Properties currEmdProps = FileUtil.getProperties(currEmdPropsName); 
    // agentTZRegion is the zone recorded by the old agent. The new zone is the JVM's default time
    // zone ID.
    String newTZVal, oldTZVal =  currEmdProps.getProperty("agentTZRegion");   
    newTZVal = TimeZone.getDefault().getID(); 
    // check if we need to update timezone
    boolean performTzRgnUpdate = false;
    if (ParamsManager.getFlag("dbcontrol") && 
        ParamsManager.getFlag("IS_DBCONTROL_CONFIGURED")) {
      // The time zone check runs only for a configured DB Control. When the check decides an
      // update is needed, every state dir in the loop is reset.
      performTzRgnUpdate = validateTimeZone(oracleHome, newTZVal, oldTZVal, sid);
    }  
    for (int i = 0; i < nodes.length; i++)
    {
      if (cluster)
        localHost = ClusterUtil.getHostName(nodes[i]);
      else
        localHost = ParamsManager.getLocalHost();

      stateDir = FileUtil.getStateDir(oracleHome, localHost, nodes[i], sids[i]);

      if (performTzRgnUpdate)
        updateTimeZone(oracleHome, stateDir, newTZVal, sid);

      srcStateDir = FileUtil.getStateDir(sourceHome, localHost, nodes[i], sids[i]);
            
      String destSysmanDir = stateDir + File.separator + IEMCAConstants.SYSMAN_SERVER_DIR;
      String srcSysmanDir = srcStateDir + File.separator + IEMCAConstants.SYSMAN_SERVER_DIR;
      String destWalletDir = stateDir + File.separator + IEMCAConstants.SYSMAN_WALLETS_DIR;
      String srcWalletDir = srcStateDir + File.separator + IEMCAConstants.SYSMAN_WALLETS_DIR;
      String destConfigDir = stateDir + File.separator + IEMCAConstants.CONFIG_DIR;
      String srcConfigDir = srcStateDir + File.separator + IEMCAConstants.CONFIG_DIR;
      
      // Copy files from the source home if its sysman dir exists
      if (new File(srcSysmanDir).isDirectory())
      {
        // The source sysman server dir is copied only when it exists. Copy failures are logged and
        // the method goes on with the next item, so a missing file does not stop the upgrade.
        try {
          FileUtil.copyFile(srcSysmanDir, destSysmanDir, null, true);
        } 
        catch (FileUtilException e) {
          m_logger.log(Level.CONFIG, "Failed to copy dir: "+srcSysmanDir+" to : "+destSysmanDir, e);
        }

        // Check if dir has a wallet dir
        if (new File(srcWalletDir).isDirectory())
        {
          try {
            FileUtil.copyFile(srcWalletDir, destWalletDir, null, true);
          } 
          catch (FileUtilException e) {
            m_logger.log(Level.CONFIG,"Failed to copy dir: "+srcWalletDir+" to : "+ destWalletDir, e);
          }
        } 
        
        // Copy the b64 files of the config dir
        String[] files = new File(srcConfigDir).list();
        String filename, srcFile, destFile;
        if (files != null)
        {
          for (int j = 0; j <files.length; j++)
          {
            filename = files[j];
            // From the source config dir only file names beginning with "b64" are copied. Other
            // files keep the values written by the upgrade.
            if (!filename.startsWith("b64"))
              continue;
            srcFile = srcConfigDir + File.separator + filename;
            destFile = destConfigDir + File.separator + filename;
            try {
              FileUtil.copyFile(srcFile, destFile, null, false);
            }
            catch (FileUtilException e) {
              m_logger.log(Level.CONFIG, 
                           "Failed to copy file: "+srcFile+" to: "+destFile, e);
            }
          }
        }
      }

      if (cluster)
      {
        // A non-zero return from copyDirsToCluster ends the method with false, leaving later nodes
        // unprocessed.
        if (ClusterUtil.copyDirsToCluster(stateDir, nodes) != 0)
          return false;
      }
    }
    return true;
  }

  /**
   * Runs "emdctl validateTZ agent <old zone>" against oracleHome and returns the negation of its
   * success. True therefore means the old zone failed validation and the agent time zone should be
   * reset. newTZVal and sid are not used.
   */
  boolean validateTimeZone(String oracleHome, String newTZVal, String oldTZVal, String sid) {
    boolean performTZUpdate = false;

    m_logger.log(Level.CONFIG, "Executing emdctl validateTZ agent " + oldTZVal + " to check if we have to reset tz or not.");
    // executing emdctl validateTZ agent <old timezone>
    // if it fails then update the agent timezone 
    performTZUpdate = 
    // in case of failure performTZ should be true
      !PlatformInterface.executeEMDCTL(new String[] {"validateTZ", "agent", oldTZVal},
                                       true, oracleHome);
    m_logger.log(Level.CONFIG, "Result of agent timeZone validataion: "+performTZUpdate);
    return performTZUpdate;
  }
  
  /** 
   * Updates timezone information in the agent home and in repository.
   */ 
  boolean updateTimeZone(String srcEMHome, String stateDir, String newTZVal, String sid)
  {
    // Runs "emctl resettz agent" for the state dir. On success it prefers the agentTZRegion that
    // the command wrote into emd.properties over the JVM default passed in, then records that zone
    // in the repository. The result is false when either step fails.
    boolean retVal = true;
    String timeZone = newTZVal;
    // Execute emctl to update agent timezone
    if (PlatformInterface.executeEMCTL(new String[] {"resettz", "agent"}, "", 
                                       stateDir, srcEMHome))
    {
      m_logger.log(Level.CONFIG, "emctl resettz agent for home: " + srcEMHome +
                       " emState: " + stateDir + " succeeded");
      String agentProps = stateDir + File.separator + IEMCAConstants.EMD_PROPS;
      Properties emdProps = FileUtil.getProperties(agentProps);
      String timeZoneTmp = emdProps.getProperty("agentTZRegion");
      if (timeZoneTmp != null && timeZoneTmp.length() != 0)
        timeZone = timeZoneTmp;
      if (!updateTimeZoneInRepos(srcEMHome, stateDir, sid, timeZone))
        retVal = false;
    }
    else
    {
      m_logger.log(Level.CONFIG, "emctl resetTZ for home: " + srcEMHome +
                   " emState: " + stateDir + " failed");
      retVal = false;
    }
    return retVal;
  }

  boolean updateTimeZoneInRepos(String srcEMHome, String stateDir, String sid, String timeZone)
  {
    // Logs in as SYSMAN with SYSMAN_PWD on the instance sid of srcEMHome and sets the agent's time
    // zone region through mgmt_target.set_agent_tzrgn. A failed session setup or a SQL exception
    // returns false.
    boolean retVal = true;
    String sysmanPwd = ParamsManager.getParam("SYSMAN_PWD");
    String agentTarget = TargetManager.getAgentTargetName(stateDir);
    SQLEngine sqlEngine = GeneralUtil.initSQLEngine(srcEMHome, sid, "SYSMAN", sysmanPwd);
    if( sqlEngine == null )
    {
      m_logger.log(Level.WARNING, ResourceBundleManager.getString("ERROR_INIT_SQLENGINE"));
      return false;
    }

    StringBuffer sqlBuff = new StringBuffer();
    // The statement reads "execute mgmt_target.set_agent_tzrgn ( '<agent target>', '<zone>' )",
    // with both values escaped so that a quote cannot end the literal early.
    sqlBuff.append("execute mgmt_target.set_agent_tzrgn ( '");
    sqlBuff.append(escapeSqlLiteral(agentTarget));
    sqlBuff.append("', '");
    sqlBuff.append(escapeSqlLiteral(timeZone));
    sqlBuff.append("' )");
    
    String sql = new String(sqlBuff);
    m_logger.log(Level.CONFIG, "Executing sql: " + sql + " to update timeZone");
    try
    {
      sqlEngine.executeSql(sql);
    }
    catch (Exception e)
    {
      m_logger.log(Level.CONFIG, e.getMessage(), e);
      retVal = false;
    }
    if (retVal)
      m_logger.log(Level.CONFIG, 
                   "Successfully updated the agentTZRgn " + timeZone + " in the repository");
    return retVal;
  }

  // Doubles single quotes so the value stays inside a SQL string literal
  private static String escapeSqlLiteral(String value)
  {
    // Example: a'b becomes a''b. A null value is returned as null, which StringBuffer.append
    // writes as the text "null".
    if (value == null)
      return null;
    return value.replace("'", "''");
  }

  
  /**
   * Migrates each instance's agent state from SRC_OH into EM_HOME through
   * PlatformInterface.migrateAgent. For an in-place upgrade the source is the ".upgrade" copy made
   * by performUpgrade. The loop stops at the first failed migration and returns false. In a
   * cluster the source dir is first pulled from its node and afterwards copied to all nodes.
   */
  boolean migrateAgent()
  {
    // Get Values
    boolean retVal = true;
    String sid = ParamsManager.getLocalSID(ParamsManager.getFlag("-cluster"));
    String localHost = ParamsManager.getLocalHost();
    String srcStateDir = null; 
    String srcOh = ParamsManager.getParam("SRC_OH");
    String destOh = ParamsManager.getParam("EM_HOME");
    String[] nodes, sids;
    if (ParamsManager.getFlag("-cluster"))
    {
      nodes = ParamsManager.getNodeList();
      sids = ParamsManager.getSIDList();
    }
    else
    {
      nodes = new String [] {localHost};
      sids = new String [] {sid};
    }
    for (int i = 0; i < nodes.length; i++)
    {
      String curNode, curHost;
      if (ParamsManager.getFlag("-cluster"))
      {
        curHost = ClusterUtil.getHostName(nodes[i]); 
        curNode = nodes[i]; 
      }
      else
      {
        curHost = nodes[i];
        curNode = ClusterUtil.getLocalNode(false);
      }
      // If doing a in place upgrade then get the source state dir to use
      if (ParamsManager.isInPlaceUpgrade())
        srcStateDir = 
          FileUtil.getStateDir(srcOh, curHost, curNode, sids[i]) + ".upgrade";
      // For a normal migrate
      else
        srcStateDir = 
          FileUtil.getStateDir(srcOh, curHost, curNode, sids[i]); 

      if (ParamsManager.getFlag("-cluster"))
      {
        // A failed pull from the node is only logged. The migration then runs with whatever is
        // present locally.
        if (ClusterUtil.copyDirFromNode(srcStateDir, nodes[i]))
          m_logger.log(Level.CONFIG, "Successfully copied all files under dir: " + 
                       srcStateDir + " from node: " + nodes[i]);
        else
          m_logger.log(Level.CONFIG, "Error copying all the files under dir: " + 
                       srcStateDir + " from node: " + nodes[i]);
      } 
      String destStateDir = FileUtil.getStateDir(destOh, curHost, curNode, sids[i]); 
      boolean retStatus = 
        PlatformInterface.migrateAgent(destOh, srcOh, srcStateDir,
                                         destOh, destStateDir);
      if (retStatus == false) 
      {
        retVal = false;
        break;
      }
      if (ParamsManager.getFlag("-cluster"))
      {
        ClusterUtil.copyDirs(srcStateDir, nodes[i], nodes);
      }
    }
    return retVal; 
  }

  /**
   *  upgrade targets.xml
   */ 
  boolean upgradeTargets()
  {
    // Rewrites the targets in each migrated state dir. It resets cluster target homes to the CRS
    // home, database and RAC homes and ports, ASM homes and ports when ASM_OH changed, and
    // listener details. A listener whose name changed gets a new target. Any failure returns false
    // immediately, leaving later nodes as they are.
    String oracleHome = ParamsManager.getParam("EM_HOME");
    String stateDir, host, localNode;
    String port = ParamsManager.getParam("PORT");

    String[] nodes, sids;
    ListenerTargetDiscovery.ListenerTarget[] listenerList = null;
    if (ParamsManager.getFlag("-cluster"))
    {
      nodes = ParamsManager.getNodeList();
      sids = ParamsManager.getSIDList();
      listenerList = ParamsManager.getListenerList();
    }
    else
    {
      nodes = new String[] {ParamsManager.getLocalHost()};
      sids = new String[] {ParamsManager.getLocalSID(false)};
    }
    // Oracle home of db targets is only reset when not upgrading in place
    boolean setOracleHome = !ParamsManager.isInPlaceUpgrade();
    for (int i = 0; i < nodes.length; i++)
    {
      if (ParamsManager.getFlag("-cluster"))
      {
        host = ClusterUtil.getHostName(nodes[i]); 
        localNode = nodes[i]; 
      }
      else
      {
        host = nodes[i];
        localNode = ClusterUtil.getLocalNode(false);
      }
      stateDir = FileUtil.getStateDir(oracleHome, host, localNode, sids[i]);
      
      // need to set the emHome to stateDir
      TargetManager.setEMHomeProp(stateDir);

      System.setProperty("ORACLE_SID", sids[i]);
      TargetInstance[] targets;
      try
      {
        targets = TargetInstaller.listTargets(null, null, 
                                              false);
      } 
      catch (Exception e)
      {
        m_logger.log(Level.SEVERE, e.getLocalizedMessage());
        m_logger.log(Level.CONFIG, "Stack Trace: ", e);
        return false;
      }
      finally {
        // Restore the prop
        TargetManager.restoreEMHomeProp();
      } 
      // A state dir without targets is treated as a failed upgrade for the whole method, not as a
      // skip.
      if (targets == null || targets.length == 0)
      {
        m_logger.log(Level.CONFIG, 
                     ResourceBundleManager.getString("ERROR_RETRIEVE_EXISTING_VALUES"));
        return false;
      }

      // need to set the emHome to stateDir
      TargetManager.setEMHomeProp(stateDir);

      // The properties were restored after listing, so they are set again for the modifications
      // below.
      System.setProperty("ORACLE_SID", sids[i]);
      try 
      {
        for (int j = 0; j < targets.length; j++)
        {
          TargetProperties props = targets[j].getProperties(); 

          // Handle upgrades for target types for which in place upgrade is possible
          String type = targets[j].getType();
    
          // A cluster target gets the CRS home as its OracleHome when one is found, and is
          // otherwise rewritten unchanged.
          if (type.equalsIgnoreCase("cluster"))
          {
            String crs = ClusterUtil.getCRSHome();
            if (crs != null && crs.length() != 0)
              props.setValue("OracleHome", crs);
            TargetInstaller.modifyTarget(targets[j]);
          }
          else if (type.equalsIgnoreCase("oracle_database"))
          {
            // Set the oracle_home for db and asm
            if (setOracleHome)
              props.setValue("OracleHome", oracleHome);
            // A port is written only when PORT is set. It can also be filled in from a listener
            // target processed earlier in the loop.
            if (port != null && port.length() != 0) 
              props.setValue("Port", port);
            TargetInstaller.modifyTarget(targets[j]);
          }
          else if (type.equalsIgnoreCase("rac_database"))
          {
            if (setOracleHome)
              props.setValue("OracleHome", oracleHome);
            if (port != null && port.length() != 0)
              props.setValue("Port", port);
            props.setValue("ServiceName", ParamsManager.getParam("SERVICE_NAME")); 
            TargetInstaller.modifyTarget(targets[j]);
          }
          else if (type.equalsIgnoreCase("osm_instance"))
          {
            String asmOh  = ParamsManager.getParam("ASM_OH");
            String oldOh = props.getValue("OracleHome");
            // The ASM instance is rewritten only when ASM_OH is given and names a different path
            // than the target's current home. Its port changes only when ASM_PORT is also set.
            if (asmOh != null && asmOh.length() != 0 && 
                !FileUtil.arePathSame(asmOh, oldOh))
            {
              String asmport = ParamsManager.getParam("ASM_PORT");
              if (asmport != null && asmport.length() != 0)
                props.setValue("Port", asmport);
              props.setValue("OracleHome", asmOh);
            }
            TargetInstaller.modifyTarget(targets[j]);
          }
          else if (type.equalsIgnoreCase(TargetDiscovery.ORACLE_LSNR))
          {
            // Check
            ListenerTargetDiscovery.ListenerTarget target = null;
            // With no PORT, the listener's current port is taken both for this method and for
            // ParamsManager. Database targets listed after this listener, here and on later nodes,
            // then get that port.
            if (port == null || port.length() == 0)
            {
              port = props.getValue("Port");
              ParamsManager.setParam("PORT", port);
            }
            if (ParamsManager.getFlag("-cluster"))
              target = ClusterUtil.getClusterListener(nodes[i], 
                                                      nodes,
                                                      listenerList);
            else
              target = ParamsManager.getLocalListener();
            String newLsnrName = target.getListenerName();
            String oldLsnrName = props.getValue(TargetDiscovery.LSNR_NAME);
            boolean createNewLsnrTarget = false;
            TargetInstance newLsnrTarget = null;
            // A changed listener name creates a new target named after the new listener and the
            // host. Example: LISTENER_NEW on host h1 becomes LISTENER_NEW_h1. The old entry in
            // targets.xml is not modified or removed here.
            if (!newLsnrName.equals(oldLsnrName))
            {
              // The listener name changed, so create a new listener target for it
              createNewLsnrTarget = true;
               newLsnrName += ("_" + host);
              newLsnrTarget = TargetManager.createTarget(TargetDiscovery.ORACLE_LSNR, newLsnrName);
            }
            
            // Add New  Properties for listener
            String lsnrOraDir = 
              ParamsManager.getListenerOraDir(ParamsManager.getListenerHome());
            props.setValue("Machine", target.getMachineName());
            props.setValue(TargetDiscovery.LSNR_NAME, target.getListenerName());
            props.setValue(TargetDiscovery.PORT, target.getListenerPort());
            props.setValue(TargetDiscovery.ORACLE_HOME, target.getOracleHome());
            props.setValue(TargetDiscovery.LSNR_ORA_DIR, lsnrOraDir);
            if (createNewLsnrTarget)
            {
              // The new target receives the old target's properties, already overwritten above
              // with the new machine, name, port, home and listener.ora directory.
              newLsnrTarget.setProperties(props);
              // Add it to targets.xml
              TargetInstaller.addTarget(newLsnrTarget);
            }
            else
            {
              // Call modify on the target
              TargetInstaller.modifyTarget(targets[j]); 
            }
          }
        }
      } 
      catch (Exception e)
      {
        m_logger.log(Level.SEVERE, ResourceBundleManager.getString("ERROR_UPDATE_TARGETS"));
        m_logger.log(Level.CONFIG, e.getLocalizedMessage(), e);
        return false;
      }
      finally {
          // Restore the prop
        TargetManager.restoreEMHomeProp();
      }
    } 

    return true;
  } 
    
  boolean mergePropsFiles()
  {
    // For each instance, merges the source state dir's emd.properties and emoms.properties into
    // the destination state dir's copies. The rules come from EMCA_PROPS in the destination home,
    // and the result overwrites the destination file. The loop continues past a failed merge and
    // returns false if any merge failed.
    String srcOh = ParamsManager.getParam("SRC_OH");
    String destOh = ParamsManager.getParam("EM_HOME");
    String emcaPropsFileName =  
      destOh + File.separator + IEMCAConstants.EMCA_PROPS;
    boolean isInPlaceUpgrade = ParamsManager.isInPlaceUpgrade();
    boolean retVal = true;
    String[] nodes, sids;
    String curHost, curNode;
    if (ParamsManager.getFlag("-cluster"))
    {
      nodes = ParamsManager.getNodeList();
      sids = ParamsManager.getSIDList();
    }
    else
    {
      nodes = new String [] {ParamsManager.getLocalHost()}; 
      sids = new String [] {ParamsManager.getLocalSID(false)};
    }
    for (int i = 0; i < nodes.length; i++)
    {
      if (ParamsManager.getFlag("-cluster"))
      {
        curHost = ClusterUtil.getHostName(nodes[i]); 
        curNode = nodes[i]; 
      }
      else
      {
        curHost = nodes[i];
        curNode = ClusterUtil.getLocalNode(false);
      }
      String destStateDir = FileUtil.getStateDir(destOh, curHost, curNode, sids[i]); 
      String srcStateDir = FileUtil.getStateDir(srcOh, curHost, curNode, sids[i]); 

      // If we are in place upgrade then update srcStateDir value 
      if (isInPlaceUpgrade)
        srcStateDir = srcStateDir + ".upgrade";
      
      String srcEmdPropsfile = srcStateDir + File.separator + IEMCAConstants.EMD_PROPS; 
      String newEmdPropsfile = destStateDir + File.separator + IEMCAConstants.EMD_PROPS; 
      String srcEmomsPropsfile = srcStateDir + File.separator + IEMCAConstants.EMOMS_PROPS; 
      String newEmomsPropsfile = destStateDir + File.separator + IEMCAConstants.EMOMS_PROPS; 

      if (!MergeUtil.mergeFiles(srcEmdPropsfile, newEmdPropsfile, "emd.properties",
                                emcaPropsFileName, newEmdPropsfile))
      {
        m_logger.log(Level.CONFIG, "Failed to merge the files: " + srcEmdPropsfile + " and " + 
                     newEmdPropsfile);
        retVal = false;
      }
      else
        m_logger.log(Level.CONFIG, "Successfully merged the files: " + srcEmdPropsfile + " and " + 
                     newEmdPropsfile);

      if (!MergeUtil.mergeFiles(srcEmomsPropsfile, newEmomsPropsfile, "emoms.properties",
                                emcaPropsFileName, newEmomsPropsfile))
      {
        m_logger.log(Level.CONFIG, "Failed to merge the files: " + srcEmomsPropsfile + " and " + 
                     newEmomsPropsfile);
        retVal = false;
      }
      else
        m_logger.log(Level.CONFIG, "Successfully merged the files: " + srcEmomsPropsfile + " and " + 
                     newEmomsPropsfile);
    }

    return retVal;
  }

  boolean updateAgentConfigFiles() throws EMConfigException
  {
    // Decides from existing and requested components whether to regenerate emd.properties and
    // targets.xml, then always instantiates the state dirs. It returns true or throws.
    boolean cluster = ParamsManager.getFlag("-cluster");
    boolean isCentral = ParamsManager.getFlag("IS_CENTRAL_AGENT_CONFIGURED");
    boolean isDBC = ParamsManager.getFlag("IS_DBCONTROL_CONFIGURED");
    boolean centralAgent = ParamsManager.getFlag("centralAgent");
    boolean dbControl = ParamsManager.getFlag("dbcontrol");
    boolean isReconfig = ParamsManager.getFlag("IS_CENTRAL_AGENT_RECONFIG");
    
    boolean isClusterDBC = false;

    // A cluster where DB Control exists and a central agent is being added counts as a cluster DB
    // Control upgrade for both decisions below.
    if (cluster && isDBC && centralAgent) 
      isClusterDBC = true;

    // Update the emd.properties to be put in agent home
    if (isClusterDBC                                                      ||    // is cluster dbc upgrade
        (!isCentral && !isDBC && (centralAgent || dbControl))        ||    // new central agent or dbc install
        ((isDBC && dbControl))                                 ||    // reconfig
        isReconfig                                                      ||    // central reconfig 
        (isCentral && !isDBC && dbControl))                                   // dbc on a central agent
    {
      // emd.properties is regenerated for: a cluster DB Control upgrade, a first DB Control or
      // central agent configuration, a DB Control reconfiguration, a central agent
      // reconfiguration, and DB Control added to an agent already registered centrally.
      String emdFileName = ParamsManager.getParam("EM_HOME") + File.separator + IEMCAConstants.EMD_PROPS;

      // Update the emd.properties
      if (!updateEmdProps())
      {
        String errMsg = 
        ResourceBundleManager.getString("ERROR_UPDATE", 
                                        new String[] {emdFileName});
        throw new EMConfigException(errMsg); 
      }
      
      m_logger.log(Level.CONFIG, 
                   ResourceBundleManager.getString("UPDATE_FILE", new String[] {emdFileName}));
    }
    // Only update targets if it is either for a new central agent or 
    // a new dbconsole
    if (isClusterDBC                                                        ||  // cluster upgrade
        (!isCentral && !isDBC && (centralAgent || dbControl))          ||  // first configuration
        ((isDBC && dbControl))                                   ||  // dbc reconfig
        isReconfig                                                        )  // central reconfig 
    {
      // targets.xml is rebuilt for the same cases except DB Control added to a central agent,
      // where the existing targets.xml is kept.
      String targetsXmlName = 
        ParamsManager.getParam("EM_HOME") + File.separator + IEMCAConstants.TARGETS_XML;
      // Update targets.xml
      if (!updateTargets()) 
      {
        String errMsg = ResourceBundleManager.getString("ERROR_UPDATE", 
                                                        new String[] {targetsXmlName});
        throw new EMConfigException(errMsg);
      }
      m_logger.log(Level.CONFIG, 
                   ResourceBundleManager.getString("UPDATE_FILE", new String[] {targetsXmlName}));
    }
    if (!instantiateEMConfigFiles())
    {
      String errMsg = ResourceBundleManager.getString("ERROR_INSTANTIATING_EM_CONFIG");
      throw new EMConfigException(errMsg);
    }
    return true;
  }

  boolean updateEmdProps()
  {
    // Regenerates emd.properties by copying emd.properties.emca over it, so earlier edits are
    // dropped each time. It then sets the mail properties when UPDATE_EMAIL is on, and replaces
    // the %EM_REPOS_HOST% and %HOSTNAME% markers with the local host. A missing template returns
    // false before anything is changed.
    String emdFileName = ParamsManager.getParam("EM_HOME") + File.separator + IEMCAConstants.EMD_PROPS;
    // Update the emd.properties
    String emdFileEmca = emdFileName + ".emca";
    File fileEmdEmca = new File(emdFileEmca);
    if (!fileEmdEmca.exists()) 
    {
      m_logger.log(Level.SEVERE, 
                   ResourceBundleManager.getString("FILE_NOT_EXIST", new String[] {emdFileEmca}));
      return false;
    }
    
    Properties props = new Properties();
    
    // Set the values that we want to change
    if (ParamsManager.getFlag("UPDATE_EMAIL"))
    {
      // Set the values
      String fromEmailAddr = ParamsManager.getParam("MAIL_SERVER_SENDER_NAME");
      String email = ParamsManager.getParam("EMAIL_ADDRESS");
      String mailgw = ParamsManager.getParam("MAIL_SERVER_NAME");
      
      // Each mail value is written only when non-empty. getExistingConfiguration sets UPDATE_EMAIL
      // and these parameters, which carries the mail settings over into the regenerated file.
      if (fromEmailAddr != null && fromEmailAddr.length() != 0)
        props.setProperty("emd_from_email_address", fromEmailAddr);
      
      if (email != null && email.length() != 0)
        props.setProperty("emd_email_address", email);

      if (mailgw != null && mailgw.length() != 0)
        props.setProperty("emd_email_gateway", mailgw);
    }
    
    String localhost = ParamsManager.getLocalHost();
    // Replace the necessary markers
    HashMap varTags = new HashMap();
    // Both markers resolve to the local host name.
    varTags.put("%EM_REPOS_HOST%", localhost);
    varTags.put("%HOSTNAME%", localhost);

    m_logger.log(Level.CONFIG, ResourceBundleManager.getString("UPDATE_FILE", 
                                                               new String[] {emdFileName}));
    try {
      FileUtil.copyFile(emdFileEmca, emdFileName, null, false);
    } 
    catch (FileUtilException e) {
      m_logger.log(Level.SEVERE, 
                   ResourceBundleManager.getString("ERROR_UPDATE", new String[] {emdFileName}));
      return false;
    }
    if (!FileUtil.setPropsReplaceMarkers(emdFileName,
                                         props,
                                         varTags))
    {
      m_logger.log(Level.SEVERE, 
                   ResourceBundleManager.getString("ERROR_UPDATE", new String[] {emdFileName}));
      return false;
    }
    return true;
  }

  boolean updateTargets()
  {
    // Rebuilds targets.xml in EM_HOME from scratch. Every existing target is removed first, so the
    // file ends up holding only the targets added below. An exception after some additions returns
    // false with a partly rebuilt file, and the finally block restores the EM home property in
    // every case.
    String oracleHome = ParamsManager.getParam("EM_HOME");
    TargetManager.setEMHomeProp(oracleHome);
    try
    {
      // Delete all targets from targets.xml
      TargetManager.removeAllTargets(oracleHome);

      TargetInstance target;
      TargetProperties props;
      if (ParamsManager.getFlag("db"))
      {
        String dbTarget = ParamsManager.getParam("GLOBAL_DB_UNIQUE_NAME");
        String lsnrOraDir = 
          ParamsManager.getListenerOraDir(ParamsManager.getListenerHome());
        // isCluster
        if (ParamsManager.getFlag("-cluster"))
        {
          // Add the host Target
          target = TargetManager.createTarget("host", "%HOSTNAME%");
          // The host is made a cluster_member of the cluster target. Placeholders such as
          // %HOSTNAME%, %VIP% and %EM_REPOS_SID% remain in the file as written here.
          target.addMembership(TargetManager.createCompositeTarget("cluster",
                                                                   ParamsManager.getParam("CLUSTER_NAME"),
                                                                   "cluster_member"));

          TargetInstaller.addTarget(target);
           
          // Add the cluster target
          target = TargetManager.createTarget("cluster", 
                                              ParamsManager.getParam("CLUSTER_NAME"));
          String crs = ClusterUtil.getCRSHome();
          if (crs != null && crs.length() != 0)
          {
            TargetProperties clustProps = new TargetProperties(); 
            clustProps.setValue("OracleHome", crs);
            target.setProperties(clustProps);
          }
          TargetInstaller.addTarget(target);
          
          // Repositoy Target
          target = TargetManager.createTarget("oracle_database", 
                                              dbTarget + "_" + "%EM_REPOS_SID%"); 
          props = new TargetProperties();
          props.setValue("MachineName", "%VIP%");
          props.setValue("Port", ParamsManager.getParam("PORT"));
          props.setValue("SID", "%EM_REPOS_SID%");
          props.setValue("OracleHome", ParamsManager.getParam("ORACLE_HOME"));
          props.setValue("UserName", "dbsnmp", true);
          props.setValue("password", ParamsManager.getParam("DBSNMP_PWD"), true);
          target.setProperties(props);
          target.addMembership(TargetManager.createCompositeTarget("rac_database",
                                                                   dbTarget, 
                                                                   "cluster_member"));
          TargetInstaller.addTarget(target);
          
          // Add the CompositeTarget
          target = TargetManager.createTarget("rac_database", dbTarget); 
          // Add properties
          props = new TargetProperties();
          props.setValue("MachineName", "%VIP%");
          props.setValue("Port", ParamsManager.getParam("PORT"));
          props.setValue("SID", "%EM_REPOS_SID%");
          props.setValue("OracleHome", ParamsManager.getParam("ORACLE_HOME"));
          props.setValue("UserName","dbsnmp", true);
          props.setValue("password",ParamsManager.getParam("DBSNMP_PWD"), true);
          props.setValue("ClusterName", ParamsManager.getParam("CLUSTER_NAME"));
          props.setValue("ServiceName", ParamsManager.getParam("SERVICE_NAME")); 
          target.setProperties(props);
          TargetInstaller.addTarget(target);

          // Create the listener target
          TargetProperties lsnrProps = new TargetProperties();
          target = TargetManager.createTarget(TargetDiscovery.ORACLE_LSNR, 
                                              "%LISTENER_TARGET%");
          lsnrProps.setValue("Machine", "%VIP%");
          lsnrProps.setValue(TargetDiscovery.LSNR_NAME, "%LISTENER%");
          lsnrProps.setValue(TargetDiscovery.PORT, ParamsManager.getParam("PORT"));
          lsnrProps.setValue(TargetDiscovery.LSNR_ORA_DIR, lsnrOraDir);
          lsnrProps.setValue(TargetDiscovery.ORACLE_HOME, ParamsManager.getListenerHome());
          target.setProperties(lsnrProps);
          TargetInstaller.addTarget(target); 
        }
        else
        {
          // Add host target
          TargetInstaller.addTarget(TargetManager.createTarget("host", 
                                                               ParamsManager.getLocalHost()));
          // Add the target
          target = TargetManager.createTarget("oracle_database", dbTarget); 
          // Add properties
          props = new TargetProperties();
          // Outside a cluster the targets use concrete values: HOST as the machine, the local SID,
          // and the local listener's name, port and home.
          props.setValue("MachineName", ParamsManager.getParam("HOST"));
          props.setValue("Port", ParamsManager.getParam("PORT"));
          props.setValue("SID", ParamsManager.getLocalSID(false));
          props.setValue("OracleHome", ParamsManager.getParam("ORACLE_HOME"));
          props.setValue("UserName","dbsnmp", true);
          props.setValue("password",ParamsManager.getParam("DBSNMP_PWD"), true);
          target.setProperties(props);
          TargetInstaller.addTarget(target); 
        
          props = new TargetProperties();
          ListenerTargetDiscovery.ListenerTarget listenerTarget = ParamsManager.getLocalListener();
          target = TargetManager.createTarget(TargetDiscovery.ORACLE_LSNR, listenerTarget.getTargetName());
          props.setValue("Machine", listenerTarget.getMachineName());
          props.setValue(TargetDiscovery.LSNR_NAME, listenerTarget.getListenerName());
          props.setValue(TargetDiscovery.PORT, listenerTarget.getListenerPort());
          props.setValue(TargetDiscovery.ORACLE_HOME, listenerTarget.getOracleHome());
          props.setValue(TargetDiscovery.LSNR_ORA_DIR, lsnrOraDir);

          target.setProperties(props);
          TargetInstaller.addTarget(target);
        }
      }
      
      if (ParamsManager.getFlag("asm") || ParamsManager.getFlag("asm_db"))
      {
        // Get required values 
        String asmUserName = ParamsManager.getParam("ASM_USER_NAME");
        // Defaults apply when a value is empty: user SYS, the SYS_PWD password, role SYSDBA, and
        // the database PORT.
        if (asmUserName == null || asmUserName.length() == 0)
          asmUserName  = "SYS";   
        String asmUserPwd = ParamsManager.getParam("ASM_USER_PWD");
        if (asmUserPwd  == null || asmUserPwd.length() == 0)
          asmUserPwd = ParamsManager.getParam("SYS_PWD");
        String asmUserRole = ParamsManager.getParam("ASM_USER_ROLE");
        if (asmUserRole == null || asmUserRole.length() == 0)
          asmUserRole = "SYSDBA";   

        String asmPort = ParamsManager.getParam("ASM_PORT");
        if (asmPort == null || asmPort.length() == 0)
          asmPort = ParamsManager.getParam("PORT");
        props = new TargetProperties(); 
        if (!ParamsManager.getFlag("-cluster"))
        {
          String asmSid = ParamsManager.getParam("ASM_SID");
          // Outside a cluster the SID defaults to +ASM and the home to ORACLE_HOME. The target
          // name joins SID and host. Example: +ASM on host h1 gives +ASM_h1.
          if (asmSid == null || asmSid.length() == 0)
            asmSid = "+ASM";
          String asmOh = ParamsManager.getParam("ASM_OH");
          if (asmOh == null || asmOh.length() == 0)
            asmOh = ParamsManager.getParam("ORACLE_HOME");
          String localHost = ParamsManager.getLocalHost();
          target = TargetManager.createTarget("osm_instance",
                                              asmSid + "_" + localHost);
          props.setValue("SID", asmSid);
          props.setValue("MachineName", ParamsManager.getParam("HOST"));
          props.setValue("OracleHome", asmOh);
        }
        else
        {
          // In a cluster the ASM target keeps the %ASM_SID%, %HOSTNAME%, %VIP% and %ORACLEHOME%
          // placeholders.
          target = TargetManager.createTarget("osm_instance", 
                                              "%ASM_SID%_%HOSTNAME%"); 
          props.setValue("SID", "%ASM_SID%");
          props.setValue("MachineName", "%VIP%");
          props.setValue("OracleHome", "%ORACLEHOME%");
        }
        props.setValue("UserName", asmUserName); 
        props.setValue("password", asmUserPwd, true); 
        props.setValue("Role", asmUserRole);  
        props.setValue("Port", asmPort);
        target.setProperties(props);
        TargetInstaller.addTarget(target);
      }
    }
    catch (Exception e)
    {
      m_logger.log(Level.SEVERE, e.getLocalizedMessage());
      m_logger.log(Level.CONFIG, "Stack Trace: ", e);
      return false;
    }
    // Restore original emHome
    finally
    {
      TargetManager.restoreEMHomeProp();
    }
    return true;
  }
  
  boolean instantiateEMConfigFiles()
  {
    // Set variables
    String localHost = ParamsManager.getLocalHost();
    m_logger.log(Level.CONFIG, "Local host name: " + localHost);
    String[] nodes = null, sids ;
    String[] dbcNodes = null;

    if (ParamsManager.getFlag("-cluster"))
    {
      boolean centralAgent = ParamsManager.getFlag("centralAgent");
      boolean dbControl = ParamsManager.getFlag("dbcontrol");
      boolean isReconfig = ParamsManager.getFlag("IS_CENTRAL_AGENT_RECONFIG");

      nodes = ParamsManager.getNodeList();
      sids = ParamsManager.getSIDList();

      // By default every node and SID is deployed. For a DB Control configuration that is neither
      // a central reconfiguration nor a central agent, the DB Control lists are used instead,
      // falling back to all nodes when they are empty.
      dbcNodes = nodes; 
      // If a configuration involving DBControl
      // or is an upgrade of a cluster_configured DBC agent
      if  (dbControl && !isReconfig && !centralAgent)
      {
        dbcNodes = ParamsManager.getDBCNodeList();
        sids = ParamsManager.getDBCSIDList();
        // For cluster_configured DBC agents
        if (dbcNodes == null || dbcNodes.length == 0)
        {
          dbcNodes = ParamsManager.getNodeList();
          sids = ParamsManager.getSIDList();
        }
        nodes = dbcNodes;
      }
      // -addInst narrows deployment to the added instance, while dbcNodes keeps the full
      // propagation list. -deleteInstMode is checked later, so when both are set the replacement
      // instance wins.
      if (ParamsManager.getFlag("-addInst"))
      {
        nodes = new String [1];
        sids = new String [1];
        nodes[0] = ParamsManager.getParam("MODIFY_NODE");
        sids[0] = ParamsManager.getParam("MODIFY_SID");
      }
      // checks for delete mode
      if (ParamsManager.getFlag("-deleteInstMode"))
      {
        nodes = new String [1];
        sids = new String [1];
        nodes[0] = ParamsManager.getParam("DEL_ADD_INST_NODE");
        sids[0] = ParamsManager.getParam("DEL_ADD_INST_SID");
      }
    }
    else
    {
      nodes = new String[] {localHost};
      sids = new String[] {ParamsManager.getLocalSID(false)};
    }

    for (int i = 0; i < nodes.length; i++)
    {
      if (!deployStateDirs(localHost, nodes[i], sids[i], dbcNodes))
      {
        m_logger.log(Level.CONFIG, "Failed to deploy state dirs");
        return false;
      }
      else
        m_logger.log(Level.CONFIG, 
                     "Successfully deployed state dirs for " + nodes[i]);
    }
    return true;
  }

  boolean deployStateDirs(String localHost, String node,
                          String sid, String[] dbcNodes)
  {
    // Deploys one instance's state dir in three phases: agent deployment with port and upload URL
    // setup, target deployment, then the oraInst.loc copy and cluster propagation. Each phase runs
    // only for the flag combinations tested before it. Returns false at the first failed step.
    String agentHome = ParamsManager.getParam("EM_HOME");
    String stateDir = null;
    String host, localNode;
    
    // Generate file names
    // Check for cluster mode 
    if (ParamsManager.getFlag("-cluster"))
    {
      host = ClusterUtil.getHostName(node); 
      localNode = node; 
    }
    else
    {
      host = localHost;
      localNode = ClusterUtil.getLocalNode(false);
    }
    // A node whose host name cannot be resolved cannot have a state dir path built for it, so
    // deployment fails.
    if (host == null)
      return false;
    stateDir = FileUtil.getStateDir(agentHome,
                                    host,
                                    localNode,
                                    sid);
    boolean isCentral = ParamsManager.getFlag("IS_CENTRAL_AGENT_CONFIGURED");
    boolean isDBC = ParamsManager.getFlag("IS_DBCONTROL_CONFIGURED");
    boolean centralAgent = ParamsManager.getFlag("centralAgent");
    boolean dbControl = ParamsManager.getFlag("dbcontrol");
    boolean isReconfig = ParamsManager.getFlag("IS_CENTRAL_AGENT_RECONFIG");
    boolean isUpgrade = ParamsManager.getFlag("-upgrade");
    boolean isConfig = (ParamsManager.getFlag("-config"));
    boolean cluster = ParamsManager.getFlag("-cluster");

    boolean isClusterAgentConfigure = false;
    // Deploy agent
    if (cluster && isDBC && centralAgent)
    { 
      // When a central agent is added to a cluster that has DB Control, only instances outside the
      // DB Control SID list get a fresh agent deployment.
      isClusterAgentConfigure = !GeneralUtil.isElemInList(sid, 
                                                          ParamsManager.getDBCSIDList());
    }
    boolean isAgentConfigure = !isCentral && !isDBC && (centralAgent || dbControl);
    boolean isDBCConfigure =  (isDBC && dbControl) || isReconfig;

    // Agent deployment runs for a cluster central agent without DB Control, a first configuration,
    // a DB Control or central reconfiguration, DB Control on a central agent, and every upgrade.
    if (isClusterAgentConfigure || isAgentConfigure ||
        isDBCConfigure || (isCentral && !isDBC && dbControl) ||
        isUpgrade)
    {
      // Passing true as removeStateDir makes deleteEMFiles remove the whole state dir, whatever the
      // other flags say. A DB Control or central reconfiguration therefore starts
      // executeAgentDeploy from an empty state dir. With -upgrade nothing is deleted here.
      if (!isUpgrade && ((isDBC && dbControl) || isReconfig))
      {
        // Need to delete all files in static which 
        // have to be instantiated again
        deleteEMFiles(localHost, node, sid, dbcNodes,true);
      }

      // Each instance's agent port comes from AGENT_PORT_<sid>.
      String agentPort = 
        ParamsManager.getParam("AGENT_PORT_" + sid);
      boolean deployOption = true;
      // deployOption is false in any cluster, and for a central agent without DB Control unless it
      // is a central reconfiguration of an existing DB Control. Example: centralAgent true,
      // dbcontrol false, reconfig true, DB Control configured keeps it true.
      if (ParamsManager.getFlag("-cluster") ||
         (centralAgent && !dbControl && (!isReconfig || !isDBC)))
        deployOption = false;

      if (!PlatformInterface.executeAgentDeploy(host,
                                                sid,
                                                stateDir,
                                                localHost,
                                                agentPort,
                                                agentHome,
                                                deployOption))
        return false;

      // If it is DBControl or is a CentralAgent reconfiguration performed with DBControl
      if (dbControl || (isReconfig && isDBC) )
      { 
        // The same DB Control HTTP port replaces the upload, HTTPS upload and HTTP markers in both
        // property files.
        String upPort = 
          ParamsManager.getParam("DBCONTROL_HTTP_PORT_" + sid);
        if (!updateDBControlPort(stateDir, upPort))
          return false;
        
        // update omsRecvDir
        String repUrl = null;
        if (ParamsManager.getFlag("-cluster"))
        {
          Properties tmpProps = new Properties();
          String oldDbcSid = ParamsManager.getParam("EM_SID");
          String oldDbcNode = ClusterUtil.getHostName(ParamsManager.getParam("EM_NODE"));
          // True for an upgrade that is not also a configuration. In that case REPOSITORY_URL is
          // left unchanged and omsRecvDir stays active.
          boolean isUpgradeConfig = (isUpgrade && !isConfig);
          // If not a dbc reconfiguration
          if (!ParamsManager.getFlag("-addInst") && !ParamsManager.getFlag("-deleteInstMode"))
          {
            String localSID = ParamsManager.getLocalSID(true);
            if (!isUpgradeConfig)
            {
              repUrl = DBControlUtil.createReposUrl(agentHome, oldDbcNode,
                                                    ParamsManager.getParam("DBCONTROL_HTTP_PORT_" + oldDbcSid));
            }
            // Only the instance that hosts DB Control keeps omsRecvDir active. Example: local SID
            // db1 deploying db2 comments it out in db2's file.
            updateOmsRecvDir(stateDir, (!isUpgradeConfig && !localSID.equals(sid)));
          }
          // if its a dbc reconfig
          else
          {
            // For an added or replacement instance, the upload URL is copied from the
            // emd.properties of the instance named by CONFIG_NODE and CONFIG_SID, and omsRecvDir
            // is always commented out.
            String oldNode = ParamsManager.getParam("CONFIG_NODE");
            String oldSid = ParamsManager.getParam("CONFIG_SID");
            String dbcConfigStateDir = 
              FileUtil.getStateDir(agentHome, ClusterUtil.getHostName(oldNode), oldNode, oldSid);
            String currEmdFile = dbcConfigStateDir +  File.separator + IEMCAConstants.EMD_PROPS;
            repUrl = FileUtil.getProperties(currEmdFile).getProperty("REPOSITORY_URL");
            // comment out the repetitive omsRecvDir entries
            updateOmsRecvDir(stateDir, true);
          } 
          // Without an upload URL the instance cannot upload, so deployment fails instead of
          // writing an empty REPOSITORY_URL.
          if (!isUpgradeConfig)
          {
            if (repUrl == null || repUrl.length() == 0)
            {
              m_logger.log(Level.SEVERE, "Unable to update the upload URL");
              return false;
            } 
            tmpProps.setProperty("REPOSITORY_URL", repUrl);
            FileUtil.setProperties(stateDir + File.separator + 
                                   IEMCAConstants.EMD_PROPS, tmpProps);
          }
        }
        else
        {
          // Outside a cluster the single instance always keeps omsRecvDir active.
          updateOmsRecvDir(stateDir, false);
        }
      }
    }

    
    // Deploy targets
    if (isClusterAgentConfigure ||
        ((isAgentConfigure || isDBCConfigure) && (isConfig || !isUpgrade)))
    {
      // Targets are deployed for a cluster central agent, or for a first configuration or DB
      // Control reconfiguration that is a configuration or not an upgrade. In a cluster the node's
      // listener is looked up so its details go into the targets.
      boolean retVal;
      ListenerTargetDiscovery.ListenerTarget listener = null;
      if (ParamsManager.getFlag("-cluster"))
       listener =  
         ClusterUtil.getClusterListener(node,
                                        ParamsManager.getNodeList(),
                                        ParamsManager.getListenerList());
      
      retVal =  
        PlatformInterface.executeTargetDeploy(host, 
                                                node,
                                                sid, 
                                                stateDir,
                                                agentHome, 
                                                listener, 
                                                ParamsManager.getFlag("-cluster"),
                                                ParamsManager.getFlag("asm") || 
                                                ParamsManager.getFlag("asm_db"),
                                                ParamsManager.getFlag("db"));
      if (retVal == false)
        return false;
    }
    
    // Runs for the same cases as agent deployment. The state dir is copied to all propagation
    // nodes unless this is an upgrade without -config.
    if (isClusterAgentConfigure || isAgentConfigure || isDBCConfigure || 
         (isCentral && !isDBC && dbControl) || isUpgrade)
    {
      // Copy oraInst.loc 
      if (!onWindows)
      {
        // Copy only if it is a UNIX platform
        try {
          // This copy is not done on the Windows platform, and a failed copy is only logged.
          FileUtil.copyFile(agentHome + 
                            File.separator + 
                            "oraInst.loc",
                            stateDir + 
                            File.separator + 
                            "oraInst.loc",
                            null,
                            false);
        }
        catch (Exception e) {
          m_logger.log(Level.CONFIG, "Error copying oraInst.loc", e);
        }
      }
      
      // Copy state dir across cluster
      if (ParamsManager.getFlag("-cluster") && (!isUpgrade || isConfig))
      {
        m_logger.log(Level.INFO, 
                     ResourceBundleManager.getString("PROPAGATE_FILES", 
                                                     new String [] {stateDir}));
        // A non-zero result from copyDirsToCluster means the propagation failed.
        if (ClusterUtil.copyDirsToCluster(stateDir, dbcNodes) != 0)
          return false;
      }
    }
    
    return true;
  }

  boolean getExistingConfiguration(String oracleHome)
  {
    // Loads existing settings into ParamsManager from the configured instance's targets.xml and,
    // for DB Control, its emd.properties. CONFIG_SID and CONFIG_NODE name that instance and
    // default to the local one. Under -upgrade targets.xml is not read at all, and only the mail
    // settings can be loaded.
    boolean cluster = ParamsManager.getFlag("-cluster");
    String sid = ParamsManager.getParam("CONFIG_SID");
    if (sid == null || sid.length() == 0)
      sid = ParamsManager.getLocalSID(cluster, ParamsManager.getParam("MODIFY_SID")); 
    String localHost = null;
    String configNode = ParamsManager.getParam("CONFIG_NODE");
    if (configNode == null || configNode.length() == 0)
    {
      localHost = ParamsManager.getLocalHost();
      configNode = ClusterUtil.getLocalNode(cluster);
    }
    else
      localHost = ClusterUtil.getHostName(configNode);

    TargetInstance[] targets = null;
    if (!ParamsManager.getFlag("-upgrade"))
    {
      m_logger.log(Level.CONFIG, "Examining existing configuration");

      // Set emhome to the configs state dir
      TargetManager.setEMHomeProp(oracleHome, localHost, configNode, sid);

      // listTargets reads the state dir set just above and the SID given in ORACLE_SID. The
      // finally block restores the EM home property but leaves ORACLE_SID changed.
      System.setProperty("ORACLE_SID", sid);

      try
      {
        targets = TargetInstaller.listTargets(null, null, 
                                              false);
      } 
      catch (Exception e)
      {
        m_logger.log(Level.SEVERE, e.getLocalizedMessage());
        m_logger.log(Level.CONFIG, "Stack Trace: ", e);
        return false;
      }
      finally {
        // Restore the prop
        TargetManager.restoreEMHomeProp();
      }
      
      if (targets == null || targets.length == 0)
      {
        m_logger.log(Level.CONFIG, 
                     ResourceBundleManager.getString("ERROR_RETRIEVE_EXISTING_VALUES"));
        return false;
      }

      m_logger.log(Level.CONFIG, "Retrieving values from targets.xml");
      // Retrieve attributes
      for (int i = 0; i < targets.length; i++)
      {
        String type = targets[i].getType();
        // A loaded cluster name, port and DBSNMP password overwrite any value already present. The
        // unique name and service name are filled only when empty, so values given by the caller
        // take precedence.
        if (type.equalsIgnoreCase("cluster"))
          ParamsManager.setParam("CLUSTER_NAME", targets[i].getName());
        
        else if (type.equalsIgnoreCase("oracle_database"))
        {
          ParamsManager.setParam("PORT", targets[i].getProperty("Port"));
          String dbsnmpPwd = targets[i].getProperty("password");
          ParamsManager.setParam("DBSNMP_PWD", dbsnmpPwd);
        }
        else if (type.equalsIgnoreCase("rac_database"))
        {
          String globalDbUniqueName = ParamsManager.getParam("GLOBAL_DB_UNIQUE_NAME");
          if (globalDbUniqueName == null || 
              globalDbUniqueName.length() == 0)
          {
            ParamsManager.setParam("GLOBAL_DB_UNIQUE_NAME", targets[i].getName()); 
          }  
          String serviceName = ParamsManager.getParam("SERVICE_NAME");
          // Set SERVICE_NAME
          if (serviceName ==  null || serviceName.length() == 0)
          {
            ParamsManager.setParam("SERVICE_NAME", targets[i].getProperty("ServiceName"));
          }
        }
        else if (type.equalsIgnoreCase("osm_instance"))
        {
          // Finding an ASM instance alongside a database sets asm_db, which makes updateTargets
          // and deployStateDirs include ASM targets again.
          if (ParamsManager.getFlag("db"))
             ParamsManager.setFlag("asm_db", true); 

          ParamsManager.setParam("OracleHome", targets[i].getProperty("OracleHome")); 
          ParamsManager.setParam("ASM_USER_NAME", targets[i].getProperty("UserName"));
          ParamsManager.setParam("ASM_USER_PWD",targets[i].getProperty("password"));
          ParamsManager.setParam("ASM_USER_ROLE",targets[i].getProperty("Role"));
          ParamsManager.setParam("ASM_PORT", targets[i].getProperty("Port"));  
        }

        else if (type.equalsIgnoreCase(ListenerTargetDiscovery.ORACLE_LSNR))
        {
          ParamsManager.setParam("LISTENER_OH", 
                                 targets[i].getProperty(ListenerTargetDiscovery.ORACLE_HOME));
        }
      }
      m_logger.log(Level.CONFIG, "Retrieved values from targets.xml");

      // The required parameters depend on the components: cluster name, service, unique name and
      // DBSNMP password for a database, and ASM password and port for ASM alone. A missing one
      // makes the method return false.
      String[] paramsList = new String[] {"CLUSTER_NAME",
                                          "SERVICE_NAME",
                                          "GLOBAL_DB_UNIQUE_NAME",
                                          "DBSNMP_PWD"};
      if (ParamsManager.getFlag("asm") && !ParamsManager.getFlag("db"))
      {
        paramsList = new String[] {"ASM_USER_PWD",
                                   "ASM_PORT"};
      }

      try {
        ParamsManager.checkParams(paramsList);
        if (ParamsManager.getFlag("db"))
          ParamsManager.checkParam("PORT", 7, true);
      }
      catch (Exception e) {
        m_logger.log(Level.CONFIG, "Failed to retrieve all the required parameters");
        return false;
      }

    }
    // The mail settings are copied from the instance's emd.properties and UPDATE_EMAIL is switched
    // on, so updateEmdProps writes them into the regenerated file.
    if (ParamsManager.getFlag("IS_DBCONTROL_CONFIGURED") && !ParamsManager.getFlag("-deleteInst"))
    {
      String stateDir = FileUtil.getStateDir(oracleHome, localHost, configNode, sid);
      // Get emd.properties 
      Properties props = 
        FileUtil.getProperties(stateDir + File.separator + IEMCAConstants.EMD_PROPS);
      // Set the values of OutGoingMail Parameters
      ParamsManager.setParam("EMAIL_ADDRESS",
                             props.getProperty("emd_email_address"));
      ParamsManager.setParam("MAIL_SERVER_NAME",
                             props.getProperty("emd_email_gateway"));
      ParamsManager.setParam("MAIL_SERVER_SENDER_NAME",
                             props.getProperty("emd_from_email_address"));
      ParamsManager.setFlag("UPDATE_EMAIL", true);
    }
    m_logger.log(Level.CONFIG, "Completed retrieval of existing configuration values");
    return true;
  }
  
  /**
   * Delete state dirs of EM Agent
   */
  boolean deleteEMConfigFiles()
  {
    // Set variables
    String localHost = ParamsManager.getLocalHost();
    // Deletes the state dir, or selected files in it, for each affected instance through
    // deleteEMFiles, stopping at the first failure.
    m_logger.log(Level.CONFIG, "Local host name: " + localHost);
    String[] nodes = null, sids ;
    String[] dbcNodes = null;
    // In a cluster every instance is processed, and removals are applied on all nodes. -deleteInst
    // narrows the work to the deleted instance while keeping the full node list for removal.
    if (ParamsManager.getFlag("-cluster"))
    {
      nodes = ParamsManager.getNodeList();
      sids = ParamsManager.getSIDList();
      dbcNodes = nodes; 
      // checks for delete mode
      if (ParamsManager.getFlag("-deleteInst"))
      {
        nodes = new String [1];
        sids = new String [1];
        nodes[0] = ParamsManager.getParam("MODIFY_NODE");
        sids[0] = ParamsManager.getParam("MODIFY_SID");
      }
    }
    else
    {
      nodes = new String[] {localHost};
      sids = new String[] {ParamsManager.getLocalSID(false)};
    }

    for (int i = 0; i < nodes.length; i++)
    {
      if (!deleteEMFiles(localHost, nodes[i], sids[i], dbcNodes))
      {
        m_logger.log(Level.CONFIG, "Failed to remove state dirs");
        return false;
      }
    }
    return true;
  }

  boolean deleteEMFiles(String localHost, String node,
                        String sid, String[] dbcNodes)
  {
    // Keeps the existing state dir unless the flag combination inside deleteEMFiles calls for
    // deleting it.
    return deleteEMFiles(localHost, node, sid, dbcNodes, false);
  }

  boolean deleteEMFiles(String localHost, String node,
                        String sid, String[] dbcNodes, boolean removeStateDir)
  {
    // Queues either the whole state dir or some of its files for deletion, based on existing and
    // requested components. In a cluster each item is removed on every node in dbcNodes, otherwise
    // only locally. A state dir that does not exist yields an empty list, so the method returns
    // true.
    String agentHome = ParamsManager.getParam("EM_HOME");
    String stateDir = null;
    String localNode;
    
    // Generate file names
    // Check for cluster mode 
    if (ParamsManager.getFlag("-cluster"))
    {
      // In a cluster the host passed in is replaced by the node's host name, so the state dir path
      // always matches the node being processed.
      localHost = ClusterUtil.getHostName(node); 
      localNode = node; 
    }
    else
      localNode = ClusterUtil.getLocalNode(false);
    
    if (localHost == null)
      return false;

    stateDir = FileUtil.getStateDir(agentHome,
                                    localHost,
                                    localNode,
                                    sid);
    File file = new File(stateDir);
    List list = new ArrayList();
    
    if (file.exists())
    {
      boolean cluster = ParamsManager.getFlag("-cluster");
      boolean isCentral = ParamsManager.getFlag("IS_CENTRAL_AGENT_CONFIGURED");
      boolean isDBC = ParamsManager.getFlag("IS_DBCONTROL_CONFIGURED");
      boolean centralAgent = ParamsManager.getFlag("centralAgent");
      boolean dbControl = ParamsManager.getFlag("dbcontrol");
      // When a central agent is added to a cluster without DB Control, the instances outside the
      // DB Control SID list are the ones whose whole state dir is removed.
      boolean isClusterAgentConfigure= false;
      // removeStateDir set to true overrides every other case below and queues the entire state dir for
      // removal. Only the else branch removes individual files.
      if (cluster && centralAgent && !dbControl)
        isClusterAgentConfigure = !GeneralUtil.isElemInList(sid, 
                                                            ParamsManager.getDBCSIDList());
      // Remove the whole state dir
      if (removeStateDir ||
          isClusterAgentConfigure ||
          (isCentral && centralAgent && !isDBC) ||
          (isDBC && dbControl && !isCentral) ||
          (dbControl && centralAgent) ||
          (isCentral && centralAgent && isDBC && dbControl))
        list.add(stateDir);
        
      // Otherwise delete selected files from the state dir
      else if (isDBC && dbControl && isCentral && !centralAgent)
      {
        // Delete the omsRecv Dir 
        list.add(stateDir + 
                 File.separator + IEMCAConstants.RECV_DIR);
        // Delete targets.xml and centralagents.lst from the targets dir
        File targetsDir = new File(stateDir + File.separator + 
                                   IEMCAConstants.TARGETS_DIR);
        // This case applies only when DB Control exists alongside a central agent but the central
        // agent is not requested. The receive dir is removed along with targets.xml and
        // centralagents.lst in the targets dir, and the rest of the state dir is kept.
        String[] filesToDelete = new String[2];
        filesToDelete[0] = stateDir + File.separator + 
          IEMCAConstants.TARGETS_XML;
        filesToDelete[1] = stateDir + File.separator + 
          IEMCAConstants.CENTRALAGENTS_LST;
          
        if (targetsDir.isDirectory())
        {
          // Only files in the targets dir whose paths match one of the two names are queued. If a
          // file is absent, nothing is queued for it.
          File[] tmpFiles = targetsDir.listFiles(FileUtil.filterByFilename(filesToDelete));
          
          if (tmpFiles != null)
          {
            for (int i = 0; i < tmpFiles.length; i++)
              list.add(tmpFiles[i].getAbsolutePath());
          }
        }
      }
    }
    File curFile;
    // Remove the dir from file system
    boolean retVal;
    // Files and directories are told apart so the right cluster or local removal is used. The
    // first failure returns false and leaves later items in place.
    for (int i = 0; i < list.size(); i++)
    {
      curFile = new File((String)list.get(i));
      if (ParamsManager.getFlag("-cluster"))
      {
        if (curFile.isFile())
        {
          retVal = 
            ClusterUtil.removeFileFromCluster(dbcNodes, (String)list.get(i));
          if (retVal == false)
          {
            m_logger.log(Level.CONFIG, "Unable to delete " 
                         + list.get(i) + " from the cluster");
            return false;
          }
        }
        else if (curFile.isDirectory())
        {
          retVal = 
            ClusterUtil.removeDirsFromCluster((String)list.get(i), dbcNodes);
          if (retVal == false)
          {
            m_logger.log(Level.CONFIG, "Unable to delete " 
                         + list.get(i) + " from the cluster");
            return false;
          }
        }
      }
      else{
        try
        {
          if (curFile.isFile())
            FileUtil.deleteFile((String)list.get(i));
          else if (curFile.isDirectory())
            FileUtil.deleteDirectory((String)list.get(i));
        }
        catch(Exception e)
        {
          m_logger.log(Level.CONFIG, "Unable to delete " + 
                       list.get(i), e);
          return false;
        }
      }
    }
    return true;
  }

  boolean updateDBControlPort(String stateDir, String port)
  {
    // Set the values
    HashMap map = new HashMap();
    // Without a port the map is empty, so the markers stay as they are. The emoms.properties
    // replacement runs first, and its failure stops before emd.properties is touched.
    if (port != null && port.length() != 0)
    {
      map.put("%EM_UPLOAD_PORT%", port);
      map.put("%EM_UPLOAD_HTTPS_PORT%", port);
      map.put("%EM_HTTP_PORT%", port);
    }
    // Replace markers in emomsproperties
    String targetFile = stateDir +  File.separator + IEMCAConstants.EMOMS_PROPS;
    if (!FileUtil.replaceMarkers(targetFile, map))
    {
      m_logger.log(Level.SEVERE, 
                   ResourceBundleManager.getString("ERROR_UPDATE", new String[] {targetFile}));
      return false;
    }
  
    // Replace markers in emdproperties
    targetFile = stateDir +  File.separator + IEMCAConstants.EMD_PROPS;
    if (!FileUtil.replaceMarkers(targetFile, map))
    {
      m_logger.log(Level.SEVERE, 
                   ResourceBundleManager.getString("ERROR_UPDATE", new String[] {targetFile}));
      return false;
    }
    return true;
  }
  
  boolean updateOmsRecvDir(String stateDir, boolean commentFlag)
  {
    // Sets omsRecvDir to this state dir's receive dir. With commentFlag true, the value is written
    // first so the property exists, then commented out, and the result of commenting is returned.
    String emdPropFile = stateDir +  File.separator + IEMCAConstants.EMD_PROPS;
    Properties  props = new Properties();
    // Set the omsRecvDir to the recv dir of the state dir
    props.setProperty("omsRecvDir",
                      stateDir + File.separator + 
                      IEMCAConstants.RECV_DIR);
    if (commentFlag == true)
    {
      FileUtil.setProperties(emdPropFile, props, 
                             true, "#");
      return FileUtil.commentProperties(emdPropFile, props);
    }
    else
      return FileUtil.setProperties(emdPropFile, props,true,"#");
  }

  boolean reloadAgent(String oracleHome, String stateDir)
  {
    // Reloads through local emctl only outside a cluster. In a cluster it returns false without
    // running anything. Cluster reloads go through the three-argument overload.
    if (!ParamsManager.getFlag("-cluster") && 
        PlatformInterface.executeEMCTL(new String[]{"reload"}, "",
                                         stateDir, oracleHome))
    {
      m_logger.log(Level.CONFIG, "emctl reload for home: " + oracleHome + 
                   " emState: " + stateDir + " succeeded");
      return true;
    }
    return false;
  }

  boolean reloadAgent(String oracleHome, String stateDir, String node)
  {
    // Reloads the agent of a state dir on a cluster node and returns true on success. Outside a
    // cluster it returns false without doing anything. On other platforms emctl reload runs
    // remotely on the given node.
    String host = ClusterUtil.getHostName(node);
    String localNode = ClusterUtil.getLocalNode();
    if (ParamsManager.getFlag("-cluster"))
    {
      // On the Windows platform emctl reload runs only for the local node. Any other node, or a
      // failed local reload, is recorded with addWarnMsg, so invoke ends with a warning listing
      // that host and home.
      if (onWindows)
      {
        if (node != null && localNode != null
            && node.equals(localNode))
        {
          m_logger.log(Level.CONFIG, "reloading agent as the node: " + node
                       + " and localNode: " + localNode + " are same. " + "home: " + oracleHome
                       + " emHome: " + stateDir);
          if (PlatformInterface.executeEMCTL(new String[]{"reload"}, "",
                                               stateDir, oracleHome))
          {
            m_logger.log(Level.CONFIG, "emctl reload for home: " + oracleHome + 
                         " emState: " + stateDir + " succeeded");
            return true;
          }
        }
        m_logger.log(Level.CONFIG, "Cannot execute emctl reload for home: " + oracleHome + " emState: "
                     + stateDir + " on node: " + node + " for Windows");
        addWarnMsg(host, oracleHome);
        return false;
      }
      else
      {
        // The reload is run on the given node, with one empty value per node.
        if (PlatformInterface.executeEMCTL(new String[]{"reload"},
                                             new String[]{node}, new String[]{""},
                                             stateDir, oracleHome))
        {
          m_logger.log(Level.CONFIG, "emctl reload for home: " + oracleHome
                       + " emState: " + stateDir + " on node: " + node + " succeeded");
          return true;
        }
      }
    }
    return false;
  }

  void cleanupAgent(String oracleHome, String node, String host, String sid)
  {
    // Single-instance repository cleanup. In a cluster it returns at once. Empty arguments default
    // to ORACLE_HOME, the local node, the local host and the local SID before the state dir path
    // is built.
    if (ParamsManager.getFlag("-cluster"))
      return;
    if (oracleHome == null || oracleHome.length() == 0)
      oracleHome = ParamsManager.getParam("ORACLE_HOME");

    // Get the local node
    if (node == null || node.length() == 0)
      node = ClusterUtil.getLocalNode(false);
    if (host == null || host.length() == 0)
      host = ParamsManager.getLocalHost();
    if (sid == null || sid.length() == 0)
      sid = ParamsManager.getLocalSID(false);

    String stateDir = FileUtil.getStateDir(oracleHome, host,
                                           node, sid);
    cleanupAgentImpl(oracleHome, stateDir, sid);
  }

  void cleanupAgent(String oracleHome, String[] nodes, String[] sids, String localSID)
  {
    // Cluster repository cleanup for parallel node and SID arrays. Each existing state dir first
    // gets its targets.xml from the node, so the agent target name is read from current data.
    // Nothing happens outside a cluster or with empty arrays.
    if (ParamsManager.getFlag("-cluster"))
    {
      if (nodes == null || nodes.length == 0 || sids == null || sids.length == 0)
        return;
      if (oracleHome == null || oracleHome.length() == 0)
        oracleHome = ParamsManager.getParam("ORACLE_HOME");

      String stateDir = null;
      for (int i = 0; i < nodes.length; i++)
      {
        stateDir = FileUtil.getStateDir(oracleHome,
                                        ClusterUtil.getHostName(nodes[i]), nodes[i], sids[i]);
        File file = new File(stateDir);
        
        if (!file.isDirectory())
        {
          m_logger.log(Level.CONFIG, stateDir + " not present.");
          continue;
        }
        else
        {
          String targetFile = stateDir + File.separator + IEMCAConstants.TARGETS_XML;
          // copy targets.xml from that node
          ClusterUtil.copyFileFromNode(nodes[i], targetFile, targetFile);
          // cleanup the agent
          cleanupAgentImpl(oracleHome, stateDir, localSID);
        }
      }
    } 
  }

  void cleanupAgentImpl(String oracleHome, String stateDir, String sid)
  {
    // The sid gives the environment of the oracle_home instance used
    // to clean up the agent in the repository
    String agentTarget = TargetManager.getAgentTargetName(stateDir);
    // remove the agent target from the repository
    if (!(TargetManager.cleanupAgent(agentTarget, 
                                     oracleHome,
                                     sid,
                                     ParamsManager.getParam("SYS_PWD"))))
      m_logger.log(Level.CONFIG, "Unable to cleanup agent: " + agentTarget +
                   " from the repository.");
    else
      m_logger.log(Level.CONFIG, "Successfully cleaned up agent: " + 
                   agentTarget + " from the repository. ");
  }

  String addRacInstTarget(String oracleHome, String oldNode,
                          String newSid)
  {
    // Candidate SIDs are the DB Control instances on oldNode, found from the DB Control node and
    // SID lists with newSid as reference.
    return addRacInstTarget(oracleHome, oldNode, newSid, 
                            ParamsManager.getSids(oldNode,
                                                  newSid,
                                                  ParamsManager.getDBCNodeList(),
                                                  ParamsManager.getDBCSIDList()));
  }

  String addRacInstTarget(String oracleHome, String oldNode,
                          String newSid, String[] sids)
  {
    // Get the host
    String localHost = ClusterUtil.getHostName(oldNode);
    String vip = ClusterUtil.getVIP(oldNode);
    String globalDbUniqueName = ParamsManager.getParam("GLOBAL_DB_UNIQUE_NAME");    
    String tempStateDir = null;
    String tempTargetsXml = null;

    if (sids == null || sids.length == 0)
    {
      m_logger.log(Level.CONFIG, "DBC not configured for any instance on node: " + 
                   oldNode);
      return null;
    }
   
    // Example: GLOBAL_DB_UNIQUE_NAME db and newSid db3 give target db_db3.
    String newDbTarget = globalDbUniqueName + "_" + newSid;
    String dbType = "oracle_database";
    TargetProperties props;
    TargetInstance targetInstance = null;
    try
    {
      // Create the Target
      targetInstance = TargetManager.createTarget(dbType, newDbTarget);
      props = new TargetProperties();
      props.setValue("MachineName", vip);
      props.setValue("Port", 
                     ParamsManager.getParam("PORT"));
      props.setValue("SID", newSid);
      props.setValue("OracleHome", oracleHome);
      props.setValue("UserName","dbsnmp", true);
      props.setValue("password", 
                     ParamsManager.getParam("DBSNMP_PWD"), true);
      targetInstance.setProperties(props);
      // Add the new membership 
      targetInstance.addMembership(TargetManager.createCompositeTarget("rac_database",
                                                                       globalDbUniqueName, 
                                                                       "cluster_member"));
      for (int j = 0; j < sids.length; j++)
      {
        // Get the targets.xml
        tempStateDir = 
          FileUtil.getStateDir(oracleHome, localHost, oldNode, sids[j]);
        
        tempTargetsXml = tempStateDir + File.separator + 
                                        IEMCAConstants.TARGETS_XML;
        //  copy the targets.xml from that node 
        ClusterUtil.copyFileFromNode(oldNode, tempTargetsXml, 
                                     tempTargetsXml);
        TargetInstance[] target_list = 
          TargetManager.listTargets(tempStateDir,dbType);
        // Each candidate's targets.xml is pulled from the node before listing, so the search sees
        // the node's current file.
        if(target_list != null)
        {
          for(int i = 0; i < target_list.length; i++)
          {  
            String targetName = target_list[i].getName();
            if(targetName.equals(newDbTarget))
            {
              m_logger.log(Level.CONFIG, "Target: " + targetName + " found in home: " + tempStateDir);
              TargetManager.setEMHomeProp(tempStateDir);
              TargetInstaller.deleteTarget(dbType,targetName);  
              TargetInstaller.addTarget(targetInstance);
              // Copy back the modified targets.xml to the other node
              ClusterUtil.copyFileToNode(tempTargetsXml,
                                         oldNode, tempTargetsXml);
              // The replaced file is pushed back to the node before returning. The caller reloads
              // the agent for the returned SID.
              return sids[j];
            }
          }
        }
      }

      // Target not found in any home, so add it to the first one
      tempStateDir = 
        FileUtil.getStateDir(oracleHome, localHost, oldNode, sids[0]);
      // Only the first candidate's file is changed when no file already holds the target.
      TargetManager.setEMHomeProp(tempStateDir);
      tempTargetsXml = 
        tempStateDir + File.separator + IEMCAConstants.TARGETS_XML;
      TargetInstaller.addTarget(targetInstance);
      // Copy back the modified targets.xml to the other node
      ClusterUtil.copyFileToNode(tempTargetsXml,
                                 oldNode, tempTargetsXml);
      return sids[0];
    }
    catch(Exception e)
    {
      m_logger.log(Level.SEVERE, e.getLocalizedMessage());
      m_logger.log(Level.CONFIG, "Stack Trace: ", e);
      return null;
    }
    finally {
      // Restore the emhome property
      TargetManager.restoreEMHomeProp();
    }
  }
  
  String[] delRacInstTarget(String oracleHome, String oldNode, 
                            String delInstSid)
  {
    // Get the host
    String localHost = ClusterUtil.getHostName(oldNode);
    // Removes the target <unique name>_<SID> from every DB Control state dir on oldNode that holds
    // it, both locally and through emctl on the node, then pushes each changed targets.xml back.
    // Returns the SIDs of the changed dirs, or null when none changed or an error occurred.
    String globalDbUniqueName = ParamsManager.getParam("GLOBAL_DB_UNIQUE_NAME");

    String[] sids = ParamsManager.getSids(oldNode, delInstSid,
                                          ParamsManager.getDBCNodeList(),
                                          ParamsManager.getDBCSIDList());
    ArrayList successArray = new ArrayList();
    if (sids == null || sids.length == 0)
    {
      m_logger.log(Level.CONFIG, "DBC not configured for any instance on node: " + 
                   oldNode);
      return null;
    }

    String delInstDbTarget = globalDbUniqueName + "_" + delInstSid;
    String dbType =  "oracle_database";
    try
    {
      for (int j = 0; j < sids.length; j++)
      {
        // Get the targets.xml
        String tempStateDir = 
          FileUtil.getStateDir(oracleHome, localHost, oldNode, sids[j]);
        String targetsXml = 
          tempStateDir + File.separator + IEMCAConstants.TARGETS_XML;
        // copy the targets.xml from that node
        ClusterUtil.copyFileFromNode(oldNode, targetsXml, targetsXml);
        TargetInstance[] targetArray = 
          TargetManager.listTargets(tempStateDir,dbType);
        if(targetArray != null)
        {
          for(int i = 0; i < targetArray.length; i++)
          {
            String targetName = targetArray[i].getName();
            if(targetName.equals(delInstDbTarget))
            {      
              m_logger.log(Level.CONFIG, "Target: " + targetName + " found in home: " + tempStateDir);
              TargetManager.setEMHomeProp(tempStateDir);
              // Besides editing targets.xml, emctl deletetarget is run on the node. Outside a
              // cluster, or on the Windows platform, that step returns false without effect.
              TargetInstaller.deleteTarget(dbType,targetName);
              // delete the target on the node
              deleteTargetOnNode(oracleHome, tempStateDir, oldNode, dbType, targetName); 
              // Copy back the modified targets.xml to the other node
              ClusterUtil.copyFileToNode(targetsXml,
                                         oldNode, targetsXml);
              successArray.add(sids[j]);
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      m_logger.log(Level.SEVERE, e.getLocalizedMessage());
      m_logger.log(Level.CONFIG, "Stack Trace: ", e);
      return null;
    }
    finally {
      // Restore the emhome property
      TargetManager.restoreEMHomeProp();
    }
             
    // Example: with DB Control instances db1 and db3 on the node, and only db3's file holding
    // db_db2, the result is {db3}.
    if (successArray == null || successArray.size() == 0)
      return null;
    String[] tmpArray = new String [successArray.size()];
    successArray.toArray(tmpArray);
    return tmpArray;
  }


  // Gets the sids of the other db targets in the targets.xml of the
  // given instance
  String[] getMonitoredSids(String oracleHome, String oldNode, 
                            String oldInstSid)
  {
    // Reads the deleted instance's targets.xml, pulled from its node, and collects the SID
    // property of every database target except the instance's own. Targets without a SID are
    // skipped. Returns null when nothing remains.
    ArrayList sidList = new ArrayList();
    // Get the targets.xml 
    String localHost = ClusterUtil.getHostName(oldNode);
    String tempStateDir = 
      FileUtil.getStateDir(oracleHome, localHost, oldNode, 
                           oldInstSid);
      
    String tempTargetsXml = 
      tempStateDir + File.separator + IEMCAConstants.TARGETS_XML;
    // copy the targets.xml from that node 
    ClusterUtil.copyFileFromNode(oldNode, tempTargetsXml, tempTargetsXml);
    
    TargetInstance[] targetArray = TargetManager.listTargets(tempStateDir, "oracle_database");
    if(targetArray != null)
    {
      for(int i = 0; i < targetArray.length; i++ )
      {
        String sid = targetArray[i].getProperty("SID");
        // Example: targets with SIDs db1, db2 and db3 read for oldInstSid db2 give {db1, db3}.
        if (sid != null && !sid.equals(oldInstSid))
          sidList.add(sid);
      }
    }
    if (sidList.size() == 0)
      return null;

    String[] tmpArray = new String [sidList.size()];
    sidList.toArray(tmpArray);
    return tmpArray;
  }


  boolean deleteTargetOnNode(String oracleHome, String stateDir,
                             String node, String targetType,
                             String targetName)
  {
    // Runs only in a cluster and not on the Windows platform; otherwise it returns false without
    // doing anything.
    if (ParamsManager.getFlag("-cluster"))
    {
      if (onWindows)
      {
        m_logger.log(Level.CONFIG, "Cannot execute emctl config agent " +
                     "delete target " + targetType + " " + targetName +
                     " for home: " + oracleHome + " emState: " + stateDir +
                     " on node: " + node + " for Windows");
        return false;
      }
      else
      {
        // Runs emctl config agent deletetarget on the given node and returns true only when the
        // command succeeds.
        if (PlatformInterface.executeEMCTL(new String[] {"config", "agent", 
                                                           "deletetarget", targetType,
                                                           targetName},
                                             new String[]{node}, new String[]{""},
                                             stateDir, oracleHome))
        {
          m_logger.log(Level.CONFIG, "Command emctl config agent " +
                       "delete target " + targetType + " " + targetName +
                       " for home: " + oracleHome + " emState: " + stateDir +
                       " on node: " + node + " succeeded.");
          return true;
        }
      }
    }
    return false;
  }

  void addWarnMsg(String host, String oracleHome)
  {
    // Records a home whose agent could not be reloaded, under its host, and turns on the exception
    // that invoke raises at the end. Example: homes A then B on host h1 give the value ' "A",
    // "B"'. An empty host or home is only logged.
    if (host == null || host.length() == 0 ||
        oracleHome == null || oracleHome.length() == 0 )
    {
      m_logger.log(Level.CONFIG, "Invalid arguments. host: " + host + " msg: " + oracleHome);
      return;
    }
    // set raiseWarnExcep to true
    raiseWarnExcep = true;
    String currStr = warnProps.getProperty(host); 
    String prependStr;
    if (currStr == null)
      prependStr = " ";
    else
      prependStr = currStr + ", ";
    String newStr = prependStr + "\"" + oracleHome + "\"";
    warnProps.setProperty(host, newStr);
  }

  String reloadAgentWarnMsg()
  {
    // Builds the warning text: a line for each host with its quoted homes, then the emctl reload
    // command to run by hand, passed to the RELOAD_AGENT_ON_NODES message. With no warnings it
    // returns an empty string.
    String retVal = "";
    String reloadCmd = "<ORACLE_HOME>" + File.separator + 
                        IEMCAConstants.EMCTL_WINDOWS + " " + 
                        "reload" + " " + "agent";
    if (warnProps == null || warnProps.size() == 0)
      return retVal;

    String currHost, currVal;
    String warnDetails = ls;
    for (Enumeration e = warnProps.propertyNames();
         e.hasMoreElements();)
      {
        currHost = (String)e.nextElement();
        currVal = warnProps.getProperty(currHost);
        // Each host gets its own line surrounded by blank lines. The order follows the enumeration
        // order of the properties.
        warnDetails += ls + currHost + ": " + currVal + ls;
      }
    warnDetails += ls + reloadCmd + ls + ls;
    retVal =  

    ResourceBundleManager.getString("RELOAD_AGENT_ON_NODES", 
                                     new String [] {warnDetails});
    m_logger.log(Level.CONFIG, "Warning msg: " + retVal);
    return retVal;
  }

  /** 
   * Checks if the agent has to be reloaded for the given emHome.
   * A reload is not required when emHome is the state dir of the source
   * or the destination oracle home, that is, the home the agent is
   * running from.
   */
  boolean isReloadRequired(String srcHome, String emHome, String node)
  {
    // Get Params 
    boolean db = ParamsManager.getFlag("db");
    // Returns true, meaning reload, unless the database is configured with DB Control or a central
    // agent and SRC_OH is set. In that case emHome is compared with the state dirs of the source
    // and destination homes for the node's SIDs, and a match means no reload.
    boolean isDBC = ParamsManager.getFlag("IS_DBCONTROL_CONFIGURED");
    boolean isCentral = ParamsManager.getFlag("IS_CENTRAL_AGENT_CONFIGURED");
    String srcOh = ParamsManager.getParam("SRC_OH");
    String destOh = ParamsManager.getParam("ORACLE_HOME");
    if (!db || !(isDBC || isCentral) || srcOh == null || srcOh.length() == 0)
    {
      m_logger.log(Level.CONFIG, "configDB: " + db +
                   " isDBC: " + isDBC + " isCentral: " + isCentral +
                   " srcHome: " + srcOh);
      m_logger.log(Level.CONFIG, "Reload required for emHome: " + emHome);
      return true;
    }
    String currStateDirSrc, currStateDirOH, localHost, localNode;
    boolean retVal;
    
    if (ParamsManager.getFlag("-cluster"))
    {
      // In a cluster every SID on the node is checked. A node with no SIDs falls back to
      // reloading.
      String sids[] = ParamsManager.getSids(node);
      localHost = ClusterUtil.getHostName(node);
      
      if (sids == null || sids.length == 0)
      {
        m_logger.log(Level.CONFIG, "No sid for node: " + node);
        m_logger.log(Level.CONFIG, "Reload required for emHome: " + emHome);
        return true;
      }
      boolean isDirInStateDir = false;
      retVal = true;
      for (int i = 0; i  <sids.length; i++)
      {
        currStateDirSrc = 
          FileUtil.getStateDir(srcOh, localHost, node, sids[i]);
        currStateDirOH = 
          FileUtil.getStateDir(destOh, localHost, node, sids[i]);
        
        isDirInStateDir = (FileUtil.arePathSame(currStateDirSrc, emHome) || 
                           FileUtil.arePathSame(currStateDirOH, emHome));
        
        m_logger.log(Level.CONFIG, "emCfgDirSrc: " + currStateDirSrc + 
                     " emHome: " +
                     "emCfgDirOH: " + currStateDirOH + 
                     " isDirInStateDir: " + isDirInStateDir);
        
        if (isDirInStateDir)
        {
          retVal = false;
          break;
        }
      }

      m_logger.log(Level.CONFIG, "Reload required: " + retVal + " for emHome: " + 
                   emHome);
      return retVal;
    } 
    else 
    {
      localNode = ClusterUtil.getLocalNode();
      localHost = ParamsManager.getLocalHost();
      String localSID = ParamsManager.getLocalSID(false);
      currStateDirSrc = FileUtil.getStateDir(srcOh, localHost, localNode, localSID);
      currStateDirOH = 
        FileUtil.getStateDir(destOh, localHost, localNode, localSID);

      // Outside a cluster only the local SID's two state dirs are compared. Example: when emHome
      // equals the source state dir, the result is false.
      retVal = 
        ((!FileUtil.arePathSame(currStateDirSrc, emHome)) &&
         (!FileUtil.arePathSame(currStateDirOH, emHome)));
      m_logger.log(Level.CONFIG, "emCfgDirSrc: " + currStateDirSrc +
                   " emCfgDirOH: " + currStateDirOH + 
                   " emHome: " + emHome + " reloadReqd: " + retVal);
    }
    return retVal;
  }
}
