package oracle.sysman.emcp.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.emSDK.conf.Platform;
import oracle.sysman.emSDK.conf.TargetInstaller;
import oracle.sysman.emcp.IEMCAConstants;
import oracle.sysman.emcp.resource.ResourceBundleManager;
import oracle.sysman.emcp.target.TargetManager;

/**
 * Helper class to perform operations on the central agent during DBControl configuration
 */
public class CentralAgentUtil
{

  /**
   * Logger that logs messages from this class
   */
   private static Logger m_logger = EMCALogManager.getLogger();

   /**
    * Computed once when the class loads, from Platform.getCurPlatform() == 912. It only selects
    * case-insensitive home matching in isCentralAgentConfigured.
    */
   private static boolean onWindows = (Platform.getCurPlatform() == 912)? true:false;


  /**
   * Attempts to register with central agents
   *
   * @param an array of central agent homes
   * @param an array of node names on which OMS is/was configured
   * @param an array of sids on which OMS is/was configured in the same order
   * as "nodes" array
   * @param the current ORACLE_HOME
   *
   * @returns true or false depending on success/failure
   */
  public static boolean registerWithCentralAgents(String[] centralAgentHomes,
                                                  String[] allNodes,
                                                  String[] allSids,
                                                  String oracleHome)
  {
    m_logger.log(Level.INFO, ResourceBundleManager.getString("REGISTER_CENTRAL_AGENT"));

    // Every home is attempted even after a failure; a single failed home makes the overall result
    // false. An empty array returns true. There is no null guard here, unlike the unregister
    // methods.
    boolean result = true;
    for(int i=0; i<centralAgentHomes.length; i++)
    {
      // emctl config agent addcentralagent <centralAgentHome>
      String[] args = {"config", "agent", "addcentralagent",
                       centralAgentHomes[i], oracleHome
                      };
      // One emctl call covers all nodes for this home, so a partial per-node failure surfaces only
      // as a single false.
      boolean addResult = PlatformInterface.executeEMCTL(args,
                                                         allNodes, allSids, oracleHome);

      // set result to false in case of failure on any central agent
      if(addResult == false)
      {
        m_logger.log(Level.CONFIG, "Error registering with " + centralAgentHomes[i] + " on all nodes");
        result = false;
      }
    }

    m_logger.log(Level.CONFIG, "Finished registering with central agent");

    return result;
  }

  /**
   * Attempts to register with central agents
   *
   * @param an array of central agent homes
   * @param the name of the local host
   *
   * @returns true or false depending on success/failure
   */
  public static boolean registerWithCentralAgents(String[] centralAgentHomes,
                                                  String host,
                                                  String oracleHome)
  {
    m_logger.log(Level.INFO, ResourceBundleManager.getString("REGISTER_CENTRAL_AGENT"));

    // This flag is never cleared; the only false path is the early return inside the loop.
    boolean result = true;
    for(int i=0; i<centralAgentHomes.length; i++)
    {
      // emctl config agent addcentralagent <centralAgentHome>
      String[] args = {"config", "agent", "addcentralagent",
                       centralAgentHomes[i], oracleHome
                      };
      boolean addResult = PlatformInterface.executeEMCTL(args, host, oracleHome);

      // on any failure stop process and return false
      if(addResult == false)
      {
        m_logger.log(Level.CONFIG, "Error registering with " + centralAgentHomes[i]);
        // Homes after the failing one are not attempted. Registrations already done for earlier
        // homes stay in place.
        return false;
      }
    }

    m_logger.log(Level.CONFIG, "Finished registering with central agent");

    return result;
  }


   /**
    * Attempts to unregister from central agents
    *
    * @param an array of central agent homes
    * @param an array of node names on which OMS is/was configured
    * @param an array of sids on which OMS is/was configured in the same order
    * as "nodes" array
    * @param the current ORACLE_HOME
    *
    * @returns an array of agent homes from which unregistration succeeded
    */
   public static String[] unregisterFromCentralAgents(String[] centralAgentHomes,
                                                      String[] allNodes,
                                                      String[] allSids,
                                                      String oracleHome)
   {
     m_logger.log(Level.INFO, ResourceBundleManager.getString("UNREGISTER_CENTRAL_AGENT"));

     // nothing to do if no central agent is registered
     if(centralAgentHomes == null)
       return null;

     // Successful homes are kept in input order, so the returned array is a subsequence of
     // centralAgentHomes.
     ArrayList unregSucceeded = new ArrayList();
     for(int i=0; i<centralAgentHomes.length; i++)
     {
       // emctl config agent removecentralagent <centralAgentHome>
       String[] args = {"config", "agent", "removecentralagent",
                        centralAgentHomes[i], oracleHome
                       };

       boolean unregResult = PlatformInterface.executeEMCTL(args, allNodes, allSids, oracleHome);
       if(unregResult == true)
       {
         unregSucceeded.add(centralAgentHomes[i]); 
       }
       else
       {
         // don't return immediately.  Just keep track of failure
         m_logger.log(Level.CONFIG, "Error unregistering from " + centralAgentHomes[i] + " on all relevant nodes");
       }
     }

     m_logger.log(Level.CONFIG, "Succeeded in unregistering from " + unregSucceeded.size() +
                                " out of " + centralAgentHomes.length + " central agents");

     // convert to String[] and return
     if(unregSucceeded.size() == 0)
       return null;

     // This is reached only after at least one success. A null return therefore means no homes
     // were passed, the array was empty, or every removal failed.
     String [] unregArray = new String[unregSucceeded.size()];
     unregSucceeded.toArray(unregArray);

     return unregArray;
   }

   /**
    * Attempts to unregister from central agents
    *
    * @param an array of central agent homes
    * @param the name of the local host
    *
    * @returns an array of agent homes from which unregistration succeeded
    */
   public static String[] unregisterFromCentralAgents(String[] centralAgentHomes,
                                                      String host,
                                                      String oracleHome)
   {
     m_logger.log(Level.INFO, ResourceBundleManager.getString("UNREGISTER_CENTRAL_AGENT"));

     // nothing to do if no central agent is registered
     if(centralAgentHomes == null)
       return null;

     ArrayList unregSucceeded = new ArrayList();
     // Failures do not stop the loop. Each home is tried once and only its success is recorded.
     for(int i=0; i<centralAgentHomes.length; i++)
     {
       // emctl config agent removecentralagent <centralAgentHome>
       String[] args = {"config", "agent", "removecentralagent",
                        centralAgentHomes[i], oracleHome
                       };

       boolean unregResult = PlatformInterface.executeEMCTL(args, host, oracleHome);
       if(unregResult == true)
       {
         unregSucceeded.add(centralAgentHomes[i]); 
       }
       else
       {
         // don't return immediately.  Just keep track of failure
         m_logger.log(Level.CONFIG, "Error unregistering from " + centralAgentHomes[i]);
       }
     }

     m_logger.log(Level.CONFIG, "Succeeded in unregistering from " + unregSucceeded.size() +
                                " out of " + centralAgentHomes.length + " central agents");

     // convert to String[] and return
     if(unregSucceeded.size() == 0)
       return null;

     String [] unregArray = new String[unregSucceeded.size()];
     unregSucceeded.toArray(unregArray);

     return unregArray;
   }

  /**
   * Invokes the central agents discovery API
   *
   * @param the SID of the instance that we want to work with
   * @param the name of the host
   * @param the name of the node.  This is passed only to lookup the instance specific
   * EM_HOME so that it can be setup in System properties before invocation of the discovery API
   * @param the current ORACLE_HOME
   *
   * @returns a list of agent homes currently registered with this OMS instance
   */
  public static String[] getCentralAgtHomes(String sid, String host,
                                            String node, String oracleHome)
  {
    // set ORACLE_SID in System properties so that dbconsole homes can
    // be discovered
    System.setProperty("ORACLE_SID", sid);

    // set EMHome based on shared DBConsole home/sid
    // ORACLE_SID was set above, outside this try, and is left set after return. A null sid throws
    // from System.setProperty before this point, so callers in this class drop null or empty sids
    // first.
    try
    {
      // EM home must be in place before discovery runs, because the lookup depends on it.
      TargetManager.setEMHomeProp(oracleHome, host, node, sid);
      return TargetInstaller.getCentralAgentHomes();
    }
    catch(Exception e)
    {
      // Any exception is reported as null. isCentralAgentConfigured treats that the same as no
      // registered homes.
      m_logger.log(Level.CONFIG, "Failed to retrieve central agent homes");
      return null;
    }
    finally
    {
      // restore
      TargetManager.restoreEMHomeProp();
    }
  }

 /**
  * Returns true if central agent is registered with at least one of the OMS instances
  *
  * @param the sids for which we have to determine if central agent is registered or not
  * @param the name of the host
  * @param the name of the node
  * @param the current ORACLE_HOME
  *
  * @returns true or false depending on whether central agent is registered with atleast
  * one of the OMS instances or not.
  */
  public static boolean isAnyCentralAgentConfigured(String[] sids, String host,
                                                    String node, String oracleHome)
  {
    // A null or empty array yields false. The search stops at the first sid with a registration,
    // and each sid costs one discovery call.
    if(sids == null)
      return false;

    boolean result = false;
    for(int i=0; i<sids.length; i++)
    {
      if(isCentralAgentConfigured(sids[i], host, node, oracleHome))
      {
        result = true;
        break;
      }
    }

    return result;
  }

  /**
   * Returns true if central agent is registered with OMS instance
   *
   * @param the sid for which we have to determine if central agent is registered or not
   * @param the name of the host
   * @param the name of the node
   * @param the current ORACLE_HOME
   *
   * @returns true or false depending on whether central agent is registered with OMS or not
   */
   public static boolean isCentralAgentConfigured(String sid, String host,
                                                  String node, String oracleHome)
   {
     // A null home means any registered central agent counts as a match.
     return isCentralAgentConfigured(sid, host, node, oracleHome, null);
   }

  /**
   * Returns true if central agent is registered with at least one of the OMS instances
   *
   * @param the sids for which we have to determine if central agent is registered or not
   * @param the name of the host
   * @param the name of the node
   * @param the current ORACLE_HOME
   *
   * @returns true or false depending on whether central agent is registered with atleast
   * one of the OMS instances or not.
   */
  public static boolean isAnyCentralAgentConfigured(String[] sids, String host,
                                                    String node, String oracleHome,
                                                    String centralAgtHome)
  {
    // Same as the four-argument form, but each sid must have centralAgtHome itself registered, not
    // just any home.
    if(sids == null)
      return false;

    boolean result = false;
    for(int i=0; i<sids.length; i++)
    {
      if(isCentralAgentConfigured(sids[i], host, node, oracleHome, centralAgtHome))
      {
        result = true;
        break;
      }
    }

    return result;
  }

   /**
    * Returns true if central agent is registered with OMS instance
    *
    * @param the sid for which we have to determine if central agent is registered or not
    * @param the name of the host
    * @param the name of the node
    * @param the current ORACLE_HOME
    * @param the central agent home that we want to verify
    *
    * @returns true or false depending on whether central agent is registered with OMS or not
    */
    public static boolean isCentralAgentConfigured(String sid, 
                                                   String host,
                                                   String node, 
                                                   String oracleHome, 
                                                   String centralAgtHome)
    {
      // Rejects the sid before discovery, which would set ORACLE_SID and EM home for it.
      if(sid == null || sid.length() == 0)
      {
        return false;
      }

      // get a list of homes registered with this instance
      String[] centralAgtHomes = getCentralAgtHomes(sid, host, node, oracleHome);
      boolean result = false;

      // A failed discovery (null) and an empty list both give false, even when no specific home
      // was requested.
      if(centralAgtHomes != null && centralAgtHomes.length != 0)
      {
        // if centralAgtHome is null or empty, then any central agent is fine 
        if(centralAgtHome == null || centralAgtHome.length() == 0)
        {
          result = true;
        }
        else
        {
          // just match the passed in centralAgtHome with existing list
          for(int i=0; i<centralAgtHomes.length; i++)
          {
            // Windows homes match case-insensitively, so "C:\agent" matches "c:\AGENT". Elsewhere
            // the match is exact. No path normalisation is done, so "/a/" does not match "/a".
            if(onWindows)
            {
              if(centralAgtHomes[i].equalsIgnoreCase(centralAgtHome)) 
              {
                result = true;
                break;
              }
            }
            else
            { 
              if(centralAgtHomes[i].equals(centralAgtHome)) 
              {
                result = true;
                break;
              }
            }
          }
        }
      }

      m_logger.log(Level.CONFIG, "Sid: " + sid + " Host: " + host + " Node: " + node + 
                                " OH: " + oracleHome + " agentHome: " + centralAgtHome + " isCentral: " + result);
      return result;
    }

    /**
     * This method returns the all existing Central agent homes and its repository upload url.
     *  
     * @return Properties object containing repository URL and agent home
     */
    public static Properties getCentralAgentHomeAndURL()
    {
      // get all central agent homes information into a map
      HashMap agentData = OUIInventoryUtil.getAllCentralAgentHomeLoc(
                            System.getProperty("ORACLE_HOME"), 
                            "10.1.0.2.0");

      // return all repository URL and agent home into Properties object
      Properties repository = new Properties();
      // Keys are agent homes and values are Boolean cluster flags. A value of another type throws
      // ClassCastException at the cast below, and a null value throws on unboxing.
      if(agentData != null)
      {
        Iterator itr = agentData.keySet().iterator();
        String agentHome, repositoryUrl;
        while(itr.hasNext())
        {
          agentHome = (String)itr.next();
          // find out repository for each agent home
          repositoryUrl = getCentralAgentRepositoryURL(agentHome, ((Boolean)agentData.get(agentHome)).booleanValue());
          if(repositoryUrl != null && repositoryUrl.length() > 0)
          {
            // The URL is the key. If two homes report the same URL, the later one overwrites the
            // earlier. HashMap iteration order is unspecified, so which home survives is not
            // fixed.
            repository.setProperty(repositoryUrl, agentHome);
          }
          else
          {
            // Homes without a URL are left out of the result rather than stored with an empty key.
            m_logger.log(Level.CONFIG, "Unable to determine the UPLOAD URL for CENTRAL_AGENT: " + agentHome);
          }
        }
      }
      m_logger.log(Level.CONFIG, "Central Agent home and URL: " + repository.toString());
      return repository;
    }

    /**
     * This method figures out the full path for emd.properties file under specified agent
     * home and returns the repository URL from it. For cluster config it also finds out
     * if an emd.properties file exists for the node on which emca is being invoked. In case
     * it does not find one then it gets the hostname from node and then checks with that hostname
     * to find out the emd.properties file.
     * 
     * @param agentHome - agent home for which repository URL is needed.
     * @param clusterEnv - flag whether this is invoked from cluster or single instance.
     */
    static String getCentralAgentRepositoryURL(String agentHome, boolean clusterEnv)
    {
      // figure out path for emd.properties
      String emdProps = agentHome + File.separator + IEMCAConstants.EMD_PROPS;
      // Lookup order is <home>/<node>/EMD_PROPS, then <home>/<host of node>/EMD_PROPS, then
      // <home>/EMD_PROPS. Example: home /a, node n1, host h1 tries /a/n1/..., then /a/h1/..., then
      // falls back to /a/EMD_PROPS.
      if(clusterEnv)
      {
        // find out if node specific emd.properties file exist for current node
        String localNode = ClusterUtil.getLocalNode();
        String hostName = null;
        if(localNode != null && localNode.length() > 0)
        {
          String testFile = agentHome + File.separator + localNode + File.separator + IEMCAConstants.EMD_PROPS;
          // The host name is resolved only when the node-named file is missing.
          if(new File(testFile).isFile())
          {
            emdProps = testFile;
          }
          else
          {
            // find out hosting hostname from node
            hostName = ClusterUtil.getHostName(localNode);
            if(hostName != null && hostName.length() > 0)
            {
              testFile = agentHome + File.separator + hostName + File.separator +
                         IEMCAConstants.EMD_PROPS;
              if(new File(testFile).isFile())
              {
                emdProps = testFile;
              }
            }
          }
        }
      }

    // The fallback path is used without an existence check. getRepositoryURL returns "" for null
    // properties or a missing key, and the caller treats "" as undetermined.
    return DBControlUtil.getRepositoryURL(FileUtil.getProperties(emdProps));
  }
}
