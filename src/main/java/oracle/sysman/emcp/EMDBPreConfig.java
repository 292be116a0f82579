package oracle.sysman.emcp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.emcp.exception.EMConfigException;
import oracle.sysman.emcp.exception.PortManagerException;
import oracle.sysman.emcp.resource.ResourceBundleManager;
import oracle.sysman.emcp.util.CentralAgentUtil;
import oracle.sysman.emcp.util.ClusterUtil;
import oracle.sysman.emcp.util.DBControlUtil;
import oracle.sysman.emcp.util.EMCALogManager;
import oracle.sysman.emcp.util.FileUtil;
import oracle.sysman.emcp.util.PortManager;

/**
 * First step of every run. Checks the mode and the parameters, finds the database's identity,
 * records in the IS_* flags what the home holds now, fills the cluster lists, picks the ports,
 * stops DB Control where a later step starts it again and keeps the copies of EM_HOME's shared
 * files that EMDBPostConfig restores. -updateProps is done here entirely.
 */
public class EMDBPreConfig
{
  private static Logger m_logger = EMCALogManager.getLogger();

  /**
   * The port kinds; each is kept per SID as &lt;kind&gt;_&lt;sid&gt;, the one configured now as
   * &lt;kind&gt;_&lt;sid&gt;_OLD.
   */
  private static final String[] PORTS = { "DBCONTROL_HTTP_PORT", "AGENT_PORT", "RMI_PORT", "JMS_PORT" };

  public EMDBPreConfig()
  {
  }

  public void invoke() throws EMConfigException
  {
    EMCALogManager.logMetrics("EM DB Pre Config START");

    // -repos recreate drops the repository and creates it again
    if (flag("recreate"))
    {
      ParamsManager.setFlag("drop", true);
      ParamsManager.setFlag("create", true);
    }
    ParamsManager.validateFlags();
    ParamsManager.setFlag("MULTIPLE_RAC_INSTANCES", false);
    // -displayConfig shows the DB Control of a database
    if (flag("-displayConfig"))
      ParamsManager.setFlag("db", true);

    if (flag("-updateProps"))
    {
      updateProps();
      return;
    }
    if (flag("-updateTargets"))
      return;

    boolean cluster = flag("-cluster");
    boolean db = flag("db");
    boolean config = flag("-config");
    boolean addInst = flag("-addInst");
    boolean deleteInst = flag("-deleteInst");
    boolean upgrade = flag("-upgrade");
    boolean restore = flag("-restore");
    boolean reconfig = flag("-reconfig");

    if (config && flag("dbcontrol") && !empty(param("EMAIL_ADDRESS")))
      ParamsManager.setFlag("UPDATE_EMAIL", true);
    checkParams(cluster, db, config);

    // The database: one of its instances, and in a cluster its unique name, which the node and
    // SID lists are looked up by
    String oh = param("ORACLE_HOME");
    String sid = ParamsManager.getLocalSID(cluster);
    DatabaseChecks checks = new DatabaseChecks(oh, empty(sid) ? param("SID") : sid, param("SYS_PWD"));
    if (cluster && db)
    {
      checks.getDbUniqueName();
      sid = ParamsManager.getLocalSID(true);
    }
    if (db && (config || flag("-deconfig") || flag("-repos") || addInst || deleteInst || upgrade))
    {
      checks.checkDbAvailability();
      if (empty(param("GLOBAL_DB_UNIQUE_NAME")))
        checks.getGlobalDbUniqueName();
      if (empty(param("SERVICE_NAME")))
        checks.getDbServiceName();
      if (config)
        checks.isASMDb();
      // a repository to create must not exist yet, one to configure must
      if (!flag("drop") && (flag("create") || (config && flag("dbcontrol"))))
        checks.performReposChecks();
      if (config && !ParamsManager.validatePassword("DBSNMP_PWD", param("DBSNMP_PWD"), cluster))
        refusePassword("DBSNMP_PWD");
      if (config && flag("dbcontrol")
          && !ParamsManager.validatePassword("SYSMAN_PWD", param("SYSMAN_PWD"), cluster))
        refusePassword("SYSMAN_PWD");
    }
    if (config && flag("asm"))
    {
      String asmPwd = empty(param("ASM_USER_PWD")) ? param("SYS_PWD") : param("ASM_USER_PWD");
      if (!ParamsManager.validatePassword("ASM_USER_PWD", asmPwd, cluster))
        refusePassword("ASM_USER_PWD");
    }

    // What the home holds now; with -upgrade that is the source home
    String home = upgrade ? param("SRC_OH") : oh;
    String host = ParamsManager.getLocalHost();
    String[] nodes = null;
    String[] sids = null;
    ArrayList dbcNodes = new ArrayList();
    ArrayList dbcSids = new ArrayList();
    boolean isDBC = false;
    boolean isCentral = false;
    String stateDir = FileUtil.getStateDir(home, host, ClusterUtil.getLocalNode(false), sid);
    if (cluster)
    {
      // a node the user names must be a node of the cluster
      String[] named = { "EM_NODE", "MODIFY_NODE", "CONFIG_NODE" };
      for (int i = 0; i < named.length; i++)
      {
        String node = ParamsManager.getParam(named[i], false);
        if (!empty(node) && ClusterUtil.getHostName(node) == null)
          throw new EMConfigException(ResourceBundleManager.getString("ERROR_GETTING_HOSTNAME", new String[] { node }));
      }
      nodes = ParamsManager.getNodeList();
      sids = ParamsManager.getSIDList();
      if (nodes == null || sids == null)
        throw new EMConfigException(ResourceBundleManager.getString("ERROR_DETERMINING_NODELIST",
                                                                    new String[] { param("DB_UNIQUE_NAME") }));
      // the console to move to must be an instance of the database on EM_NODE
      String[] emSids = ParamsManager.getSids(param("EM_NODE"), nodes, sids);
      if (reconfig && flag("dbcontrol") && (emSids == null || !Arrays.asList(emSids).contains(param("EM_SID"))))
        throw new EMConfigException(ResourceBundleManager.getString("INVALID_PARAM_VALUE",
                                                                    new String[] { param("EM_SID"), "EM_SID" }));
      DBControlUtil.getConfiguredDBCNodeSidList(nodes, sids, home, dbcNodes, dbcSids);
      isDBC = !dbcNodes.isEmpty();
      for (int i = 0; i < nodes.length && !isCentral; i++)
        isCentral = CentralAgentUtil.isCentralAgentConfigured(sids[i], ClusterUtil.getHostName(nodes[i]),
                                                              nodes[i], home);
      if (isDBC)
        stateDir = FileUtil.getStateDir(home, ClusterUtil.getHostName((String) dbcNodes.get(0)),
                                        (String) dbcNodes.get(0), (String) dbcSids.get(0));
    }
    else
    {
      isDBC = DBControlUtil.isDBConsoleConfigured(sid, host, ClusterUtil.getLocalNode(false), home);
      isCentral = CentralAgentUtil.isCentralAgentConfigured(sid, host, ClusterUtil.getLocalNode(false), home);
    }
    Properties emdProps = FileUtil.getProperties(stateDir + File.separator + IEMCAConstants.EMD_PROPS);
    String reposUrl = (emdProps == null) ? null : emdProps.getProperty("REPOSITORY_URL");
    ParamsManager.setFlag("IS_DBCONTROL_CONFIGURED", isDBC);
    ParamsManager.setFlag("IS_CENTRAL_AGENT_CONFIGURED", isCentral);
    ParamsManager.setFlag("IS_CENTRAL_AGENT_RECONFIG", config && flag("centralAgent") && isCentral);
    ParamsManager.setFlag("IS_DBCONSOLE_SECURED", isDBC && reposUrl != null && reposUrl.startsWith("https"));

    // These modes name no operation type: they act on what is configured
    if (addInst || deleteInst || upgrade || restore)
    {
      ParamsManager.setFlag("dbcontrol", isDBC);
      ParamsManager.setFlag("centralAgent", isCentral);
    }
    // They carry on the configuration that SRC_OH holds; without one nothing is changed
    if (db && (upgrade || restore)
        && !new EMConfig().isEMConfigured(param("SRC_OH"), cluster ? param("DB_UNIQUE_NAME") : sid))
      throw new EMConfigException(ResourceBundleManager.getString(upgrade ? "ERROR_UPGRADE_EM_CONFIG"
                                                                          : "ERROR_RESTORE_EM_CONFIG"));
    if (upgrade && isDBC && !checks.checkIfRepositoryUpgraded("10.2"))
      throw new EMConfigException(ResourceBundleManager.getString("ERROR_UPGRADE_EM_CONFIG"));

    String[] portNodes = { null };
    String[] portSids = { sid };
    if (cluster)
    {
      String[][] lists = setClusterLists(nodes, sids, dbcNodes, dbcSids, sid, home, reposUrl);
      portNodes = lists[0];
      portSids = lists[1];
    }
    if (config || upgrade || reconfig || addInst || flag("-deleteInstMode"))
      setPorts(cluster, home, host, portNodes, portSids);

    // DB Control is started again by the later steps, or only stopped
    boolean stop = flag("-stopDBControl");
    if (isDBC && (stop || reconfig || upgrade || restore
        || (config && (flag("dbcontrol") || flag("IS_CENTRAL_AGENT_RECONFIG")))
        || ((flag("-deconfig") || deleteInst) && flag("dbcontrol"))))
    {
      boolean stopped = cluster ? DBControlUtil.stopOMS(nodes, sids, home)
                                : DBControlUtil.stopOMS(host, sid, home);
      if (!stopped && stop)
        throw new EMConfigException(ResourceBundleManager.getString("ERROR_STOP_OMS"));
    }

    // EMDBPostConfig puts these back from their copies
    if (config || addInst || upgrade)
    {
      String[] shared = { IEMCAConstants.EMD_PROPS, IEMCAConstants.EMOMS_PROPS, IEMCAConstants.TARGETS_XML };
      for (int i = 0; i < shared.length; i++)
      {
        String file = param("EM_HOME") + File.separator + shared[i];
        if (new File(file).exists())
          FileUtil.backupFile(file, file + ".emca.tmp");
      }
    }
    EMCALogManager.logMetrics("EM DB Pre Config END");
  }

  /**
   * Checks that the parameters the mode needs are given and well formed.
   */
  void checkParams(boolean cluster, boolean db, boolean config) throws EMConfigException
  {
    boolean dbControl = flag("dbcontrol");
    if (db && !cluster)
      ParamsManager.checkParam("SID", 0, true);
    // -upgrade writes it into the console's connect descriptor, -restore into the targets
    if (((config || flag("-upgrade") || flag("-restore")) && db) || flag("drop"))
      ParamsManager.checkParam("PORT", 7, true);
    if (config && db)
      ParamsManager.checkParam("DBSNMP_PWD", 0, true);
    // the name of the cluster target, which -addInst and -deleteInst read back
    if (config && db && cluster)
      ParamsManager.checkParam("CLUSTER_NAME", 0, true);
    if ((config && db && dbControl) || flag("create") || flag("drop"))
      ParamsManager.checkParam("SYSMAN_PWD", 0, true);
    if (config && flag("centralAgent"))
      ParamsManager.checkParam("CENTRAL_AGT_HOME", 6, true);
    if (flag("-upgrade") || flag("-restore"))
      ParamsManager.checkParam("SRC_OH", 6, true);
    if (flag("-reconfig") && dbControl && cluster)
      ParamsManager.checkParams(new String[] { "EM_NODE", "EM_SID" });
    if (flag("-addInst") || flag("-deleteInst"))
      ParamsManager.checkParams(new String[] { "MODIFY_NODE", "MODIFY_SID" });
    // a port the user gives replaces the one that would be picked
    for (int i = 0; i < PORTS.length; i++)
      if (!empty(ParamsManager.getParam(PORTS[i], false)))
        ParamsManager.checkParam(PORTS[i], 7, true);
    if (flag("UPDATE_EMAIL"))
    {
      ParamsManager.checkParam("EMAIL_ADDRESS", 3, true);
      ParamsManager.checkParam("MAIL_SERVER_NAME", 4, true);
    }
    if (config && dbControl && flag("-backup"))
    {
      ParamsManager.checkParams(new String[] { "HOST_USER", "HOST_USER_PWD" });
      ParamsManager.checkParam("BACKUP_HOUR", 2, true);
      ParamsManager.checkParam("BACKUP_MINUTE", 2, true);
    }
  }

  /**
   * Sets the DB Control and agent lists of a cluster database, and for -addInst and -deleteInst
   * how the instance is placed among the others on its node.
   *
   * @param reposUrl the REPOSITORY_URL the agents upload to now
   * @return the nodes and SIDs whose ports the later steps read
   */
  String[][] setClusterLists(String[] nodes, String[] sids, ArrayList dbcNodes, ArrayList dbcSids,
                             String sid, String home, String reposUrl)
  {
    String modNode = param("MODIFY_NODE");
    String modSid = param("MODIFY_SID");
    boolean isDBC = !dbcNodes.isEmpty();
    String[] portNodes = null;
    String[] portSids = null;

    if (flag("-config"))
    {
      setDefault("EM_NODE", ClusterUtil.getLocalNode());
      setDefault("EM_SID", sid);
      if (!isDBC && flag("dbcontrol"))
      {
        dbcNodes.addAll(Arrays.asList(nodes));
        dbcSids.addAll(Arrays.asList(sids));
      }
    }
    if (flag("-addInst") || flag("-deleteInst"))
    {
      // DB Control of another instance serves as the one to copy from and to upload to: the one
      // the agents upload to now, else (when that is the instance deleted) the first other one
      int em = -1;
      for (int i = 0; i < dbcSids.size(); i++)
      {
        String host = ClusterUtil.getHostName((String) dbcNodes.get(i));
        String http = new PortManager().findUsedPortsFromXML(
          FileUtil.getOC4JDir(home, host, (String) dbcNodes.get(i), (String) dbcSids.get(i)) + File.separator
          + IEMCAConstants.HTTP_WEB_SITE_XML_RELATIVE_PATH, "web-site", "port");
        if (!dbcSids.get(i).equals(modSid)
            && (em < 0 || (reposUrl != null && reposUrl.indexOf("//" + host + ":" + http + "/") != -1)))
          em = i;
      }
      if (em >= 0)
      {
        setDefault("EM_NODE", (String) dbcNodes.get(em));
        setDefault("EM_SID", (String) dbcSids.get(em));
      }
      setDefault("CONFIG_NODE", param("EM_NODE"));
      // the DB Control instance on CONFIG_NODE, which EMConfig.setAddNode/setDeleteNode name alone
      String[] configSids = ParamsManager.getSids(param("CONFIG_NODE"), modSid, toArray(dbcNodes), toArray(dbcSids));
      setDefault("CONFIG_SID", (configSids != null && configSids.length > 0) ? configSids[0] : param("EM_SID"));

      // With other instances on its node, the instance is monitored by their agent unless it has
      // (when deleted) a DB Control of its own
      boolean multiple = ClusterUtil.checkIfMultipleRACInstances(nodes, sids, modNode, modSid);
      boolean own = flag("-addInst") ? !multiple
          : DBControlUtil.isDBConsoleConfigured(modSid, ClusterUtil.getHostName(modNode), modNode, home);
      ParamsManager.setFlag("MULTIPLE_RAC_INSTANCES", multiple);
      ParamsManager.setFlag("dbcontrol", isDBC && own);
      ParamsManager.setFlag(flag("-addInst") ? "ADD_RAC_INST_TARGET_MODE" : "DEL_RAC_INST_TARGET_MODE",
                            isDBC && multiple && !own);
      if (flag("-addInst") && isDBC && own)
      {
        portNodes = new String[] { modNode };
        portSids = new String[] { modSid };
      }
      // A deleted DB Control hands its node over to another instance there
      String[] others = ParamsManager.getSids(modNode, modSid, nodes, sids);
      if (flag("-deleteInst") && isDBC && own && multiple && others != null && others.length > 0)
      {
        // one that has DB Control already, else the first, which gets it
        String other = others[0];
        for (int i = 0; i < others.length; i++)
          if (dbcSids.contains(others[i]))
            other = others[i];
        ParamsManager.setParam("DEL_ADD_INST_NODE", modNode);
        ParamsManager.setParam("DEL_ADD_INST_SID", other);
        if (!dbcSids.contains(other))
        {
          ParamsManager.setFlag("-deleteInstMode", true);
          portNodes = new String[] { modNode };
          portSids = new String[] { other };
        }
      }
      if (portNodes != null)
      {
        dbcNodes.add(portNodes[0]);
        dbcSids.add(portSids[0]);
        // Its console takes the repository's PORT and SYSMAN_PWD, which these modes are not
        // given, from the one of CONFIG_NODE/CONFIG_SID
        Properties emoms = FileUtil.getProperties(FileUtil.getStateDir(home, ClusterUtil.getHostName(param("CONFIG_NODE")),
          param("CONFIG_NODE"), param("CONFIG_SID")) + File.separator + IEMCAConstants.EMOMS_PROPS);
        if (emoms != null)
        {
          Matcher port = Pattern.compile("\\(PORT=(\\d+)\\)")
            .matcher(emoms.getProperty("oracle.sysman.eml.mntr.emdRepConnectDescriptor", ""));
          if (port.find())
            setDefault("PORT", port.group(1));
          setDefault("SYSMAN_PWD", emoms.getProperty("oracle.sysman.eml.mntr.emdRepPwd"));
        }
      }
    }

    // The agents are the instances with a state directory
    ArrayList agentNodes = new ArrayList();
    ArrayList agentSids = new ArrayList();
    for (int i = 0; i < nodes.length; i++)
    {
      if (!(flag("-deleteInst") && sids[i].equals(modSid))
          && new File(FileUtil.getStateDir(home, ClusterUtil.getHostName(nodes[i]), nodes[i], sids[i])).isDirectory())
      {
        agentNodes.add(nodes[i]);
        agentSids.add(sids[i]);
      }
    }
    if (flag("-deleteInstMode"))
    {
      agentNodes.add(param("DEL_ADD_INST_NODE"));
      agentSids.add(param("DEL_ADD_INST_SID"));
    }
    ParamsManager.setAgentNodeList(toArray(agentNodes), toArray(agentSids));
    ParamsManager.setDBCNodeList(toArray(dbcNodes), toArray(dbcSids));

    if (flag("-config") || flag("-upgrade"))
      return new String[][] { nodes, sids };
    if (flag("-reconfig") && flag("dbcontrol"))
      return new String[][] { toArray(agentNodes), toArray(agentSids) };
    if (flag("-reconfig"))
      return new String[][] { toArray(dbcNodes), toArray(dbcSids) };
    return new String[][] { portNodes, portSids };
  }

  /**
   * Sets &lt;kind&gt;_&lt;sid&gt; for each SID: the user's port, else the one configured now, else
   * a free one; and &lt;kind&gt;_&lt;sid&gt;_OLD to the one configured now. In a cluster it also
   * maps each DB Control to the one its agent uploads to, for -reconfig ports.
   */
  void setPorts(boolean cluster, String home, String host, String[] nodes, String[] sids)
      throws EMConfigException
  {
    if (sids == null)
      return;
    PortManager pm = new PortManager();
    String[] hosts = new String[sids.length];
    for (int i = 0; i < sids.length; i++)
    {
      hosts[i] = cluster ? ClusterUtil.getHostName(nodes[i]) : host;
      String node = cluster ? nodes[i] : ClusterUtil.getLocalNode(false);
      Map ports = new HashMap();
      try
      {
        Map old = pm.getConfiguredPorts(home, hosts[i], node, sids[i], null, null);
        for (int j = 0; j < PORTS.length; j++)
          ParamsManager.setParam(PORTS[j] + "_" + sids[i] + "_OLD", (String) old.get(PORTS[j]));
        ports.putAll(old);
      }
      catch (PortManagerException e)
      {
        m_logger.log(Level.CONFIG, "No ports configured for " + sids[i] + ": " + e.getMessage());
      }
      for (int j = 0; j < PORTS.length; j++)
      {
        String port = ParamsManager.getParam(PORTS[j], false);
        if (!empty(port))
          ports.put(PORTS[j], port);
      }
      try
      {
        Map free = (ports.size() == PORTS.length) ? ports
                   : pm.getFreePorts(home, hosts[i], node, sids[i], ports, null);
        for (int j = 0; j < PORTS.length; j++)
          ParamsManager.setParam(PORTS[j] + "_" + sids[i], (String) free.get(PORTS[j]));
      }
      catch (PortManagerException e)
      {
        throw new EMConfigException(e.getLocalizedMessage());
      }
    }

    if (cluster && flag("ports"))
    {
      HashMap map = new HashMap();
      for (int i = 0; i < sids.length; i++)
      {
        Properties emd = FileUtil.getProperties(FileUtil.getStateDir(home, hosts[i], nodes[i], sids[i])
                                                + File.separator + IEMCAConstants.EMD_PROPS);
        String url = (emd == null) ? null : emd.getProperty("REPOSITORY_URL");
        map.put(sids[i], sids[i]);
        for (int j = 0; url != null && j < sids.length; j++)
          if (url.indexOf("//" + hosts[j] + ":" + param("DBCONTROL_HTTP_PORT_" + sids[j] + "_OLD") + "/") != -1)
            map.put(sids[i], sids[j]);
      }
      ParamsManager.setDBCAgentMapping(map);
    }
  }

  /**
   * Writes the properties to update into UPDATE_FILE, or into its emd.properties when it names
   * an EM home or state directory.
   */
  void updateProps() throws EMConfigException
  {
    Properties props = ParamsManager.getPropsToUpdate();
    if (props.isEmpty())
    {
      m_logger.log(Level.WARNING, ResourceBundleManager.getString("UPDATE_PROPS_NOT_SET"));
      return;
    }
    ParamsManager.checkParam("UPDATE_FILE", 0, true);
    String file = param("UPDATE_FILE");
    if (new File(file).isDirectory())
      file = file + File.separator + IEMCAConstants.EMD_PROPS;

    m_logger.log(Level.CONFIG, ResourceBundleManager.getString("UPDATE_FILE", new String[] { file }));
    if (!FileUtil.setProperties(file, props))
      throw new EMConfigException(ResourceBundleManager.getString("ERROR_UPDATE", new String[] { file }));
    m_logger.log(Level.CONFIG, ResourceBundleManager.getString("UPDATE_COMPLETE", new String[] { file }));
  }

  /**
   * A password that does not log on is refused; its value is not shown.
   */
  void refusePassword(String name) throws EMConfigException
  {
    throw new EMConfigException(ResourceBundleManager.getString("INVALID_PARAM_VALUE",
                                                                new String[] { "*****", name }));
  }

  static void setDefault(String name, String value)
  {
    if (empty(ParamsManager.getParam(name, false)) && !empty(value))
      ParamsManager.setParam(name, value);
  }

  static boolean flag(String name)
  {
    return ParamsManager.getFlag(name);
  }

  static String param(String name)
  {
    return ParamsManager.getParam(name);
  }

  static boolean empty(String value)
  {
    return value == null || value.length() == 0;
  }

  static String[] toArray(ArrayList list)
  {
    return (String[]) list.toArray(new String[list.size()]);
  }
}
