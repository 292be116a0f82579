package oracle.sysman.emcp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.emcp.exception.EMConfigException;
import oracle.sysman.emcp.resource.ResourceBundleManager;
import oracle.sysman.emcp.util.ClusterUtil;
import oracle.sysman.emcp.util.EMCALogManager;
import oracle.sysman.emcp.util.FileUtil;
import oracle.sysman.emcp.util.GeneralUtil;

/**
 * EMDBCConfig configures the console web application: the OC4J_DBConsole instance of each
 * console with its HTTP, RMI and JMS ports, and EM_HOME's emoms.properties, which the agent step
 * deploys into the state directories.
 */
public class EMDBCConfig
{
  /** m_logger logger used as logging utility */
  private static Logger m_logger = EMCALogManager.getLogger();

  /** The home's console template, relative to the home; each instance is a copy of it. */
  static final String OC4J_TEMPLATE = IEMCAConstants.OC4J_RELATIVE_PATH + File.separator
    + "OC4J_DBConsole";

  /** Per port: the file of the instance, its element, and the param prefix (suffix _<sid>). */
  static final String[][] PORTS = {
    {IEMCAConstants.HTTP_WEB_SITE_XML_RELATIVE_PATH, "web-site", "DBCONTROL_HTTP_PORT"},
    {IEMCAConstants.RMI_XML_RELATIVE_PATH, "rmi-server", "RMI_PORT"},
    {IEMCAConstants.JMS_XML_RELATIVE_PATH, "jms-server", "JMS_PORT"}};

  public EMDBCConfig()
  {
  }

  /**
   * @return boolean true in case of success
   * @throws Exception on errors encountered
   */
  public boolean invoke() throws Exception
  {
    EMCALogManager.logMetrics("EM DBConsole Configuration START");
    boolean dbControl = ParamsManager.getFlag("dbcontrol");

    // -restore gives the configuration back to SRC_OH: this home's instance goes as on -deconfig
    if (dbControl && (ParamsManager.getFlag("-deconfig") || ParamsManager.getFlag("-restore")))
    {
      removeInstances();
    }
    // The modes whose agent step deploys console state dirs (as EMDBPostConfig.performConfiguration
    // also covers a central agent reconfiguration of a configured console)
    else if ((dbControl || (ParamsManager.getFlag("IS_DBCONTROL_CONFIGURED")
                            && ParamsManager.getFlag("IS_CENTRAL_AGENT_RECONFIG")))
             && (ParamsManager.getFlag("-config") || ParamsManager.getFlag("-upgrade")
                 || ParamsManager.getFlag("-addInst") || ParamsManager.getFlag("-deleteInstMode")))
    {
      updateEmomsProps();
      makeInstances();
    }
    // -reconfig ports moves the ports of the existing instances; -reconfig dbcontrol reads the
    // instance of EM_NODE/EM_SID. Without DB Control there is none to change.
    else if (ParamsManager.getFlag("-reconfig") && ParamsManager.getFlag("IS_DBCONTROL_CONFIGURED")
             && (ParamsManager.getFlag("ports") || dbControl))
    {
      makeInstances();
    }

    EMCALogManager.logMetrics("EM DBConsole Configuration END");
    return true;
  }

  /**
   * The instances this run works on, as {host, node, sid} rows. Outside a cluster the local one;
   * in a cluster the instance being added, EM_NODE/EM_SID for -reconfig dbcontrol, all instances
   * for -deconfig (as the agent step removes them), else the DB Control instances (all instances
   * when none are listed).
   */
  String[][] getInstances()
  {
    if (!ParamsManager.getFlag("-cluster"))
    {
      return new String[][] {{ParamsManager.getLocalHost(), ClusterUtil.getLocalNode(false),
                              ParamsManager.getLocalSID(false)}};
    }
    String[] nodes = ParamsManager.getDBCNodeList();
    String[] sids = ParamsManager.getDBCSIDList();
    if (ParamsManager.getFlag("-deleteInstMode"))
    {
      nodes = new String[] {ParamsManager.getParam("DEL_ADD_INST_NODE")};
      sids = new String[] {ParamsManager.getParam("DEL_ADD_INST_SID")};
    }
    else if (ParamsManager.getFlag("-addInst"))
    {
      nodes = new String[] {ParamsManager.getParam("MODIFY_NODE")};
      sids = new String[] {ParamsManager.getParam("MODIFY_SID")};
    }
    else if (ParamsManager.getFlag("-reconfig") && ParamsManager.getFlag("dbcontrol"))
    {
      nodes = new String[] {ParamsManager.getParam("EM_NODE")};
      sids = new String[] {ParamsManager.getParam("EM_SID")};
    }
    else if (ParamsManager.getFlag("-deconfig") || nodes == null || nodes.length == 0)
    {
      nodes = ParamsManager.getNodeList();
      sids = ParamsManager.getSIDList();
    }
    String[][] rows = new String[nodes.length][];
    for (int i = 0; i < nodes.length; i++)
    {
      rows[i] = new String[] {ClusterUtil.getHostName(nodes[i]), nodes[i], sids[i]};
    }
    return rows;
  }

  /**
   * Makes each missing instance from the home's template and sets the ports given in the per-SID
   * params; a port without a param keeps its value. In a cluster the instance goes to every node.
   */
  void makeInstances() throws EMConfigException
  {
    String oracleHome = ParamsManager.getParam("ORACLE_HOME");
    String template = oracleHome + File.separator + OC4J_TEMPLATE;
    String[][] rows = getInstances();
    for (int i = 0; i < rows.length; i++)
    {
      String oc4jDir = FileUtil.getOC4JDir(oracleHome, rows[i][0], rows[i][1], rows[i][2]);
      try
      {
        if (!new File(oc4jDir).isDirectory())
        {
          m_logger.log(Level.CONFIG, "Creating " + oc4jDir + " from " + template);
          FileUtil.copyFile(template, oc4jDir, null, false);
        }
      }
      catch (Exception e)
      {
        m_logger.log(Level.CONFIG, e.getMessage(), e);
        throw new EMConfigException(ResourceBundleManager.getString("ERROR_INSTANTIATING_EM_CONFIG"));
      }
      for (int p = 0; p < PORTS.length; p++)
      {
        String port = ParamsManager.getParam(PORTS[p][2] + "_" + rows[i][2]);
        String file = oc4jDir + File.separator + PORTS[p][0];
        if (port != null && port.length() != 0 && !setPort(file, PORTS[p][1], port))
        {
          String message = ResourceBundleManager.getString("ERROR_UPDATE", new String[] {file});
          m_logger.log(Level.SEVERE, message);
          throw new EMConfigException(message);
        }
      }
      if (ParamsManager.getFlag("-cluster")
          && ClusterUtil.copyDirsToCluster(oc4jDir, ParamsManager.getNodeList()) != 0)
      {
        throw new EMConfigException(ResourceBundleManager.getString("ERROR_INSTANTIATING_EM_CONFIG"));
      }
    }
  }

  /**
   * Sets the port attribute of the first element named tag in the file, keeping all other text.
   *
   * @return false when the file cannot be read or written or has no such element
   */
  boolean setPort(String file, String tag, String port)
  {
    m_logger.log(Level.CONFIG, ResourceBundleManager.getString("UPDATE_FILE", new String[] {file}));
    try
    {
      Path path = Paths.get(file);
      String text = Files.readString(path);
      Matcher m = Pattern.compile("(<" + tag + "\\b[^>]*?\\bport\\s*=\\s*[\"'])[^\"']*").matcher(text);
      if (!m.find())
      {
        return false;
      }
      Files.writeString(path, text.substring(0, m.start()) + m.group(1) + port + text.substring(m.end()));
    }
    catch (Exception e)
    {
      m_logger.log(Level.CONFIG, e.getMessage(), e);
      return false;
    }
    return true;
  }

  /**
   * Writes the repository connect descriptor and the SYSMAN password (read back as emdRepPwd)
   * into EM_HOME's emoms.properties, which the agent step deploys into each state dir.
   */
  void updateEmomsProps() throws EMConfigException
  {
    String file = ParamsManager.getParam("EM_HOME") + File.separator + IEMCAConstants.EMOMS_PROPS;
    String connectDesc;
    // Built as EMReposConfig.dropRepository builds it
    if (ParamsManager.getFlag("-cluster"))
    {
      connectDesc = ClusterUtil.getClusterDesc(ParamsManager.getNodeList(),
        ParamsManager.getParam("PORT"), ParamsManager.getParam("SERVICE_NAME"));
    }
    else
    {
      connectDesc = GeneralUtil.getConnectDesc(ParamsManager.getParam("HOST"),
        ParamsManager.getParam("PORT"), ParamsManager.getParam("SERVICE_NAME"),
        ParamsManager.getLocalSID(false));
    }
    Properties props = new Properties();
    props.setProperty("oracle.sysman.eml.mntr.emdRepConnectDescriptor", connectDesc);
    // Only a known password is written, so an unset one leaves the file's entry as it is.
    String sysmanPwd = ParamsManager.getParam("SYSMAN_PWD");
    if (sysmanPwd != null && sysmanPwd.length() != 0)
    {
      props.setProperty("oracle.sysman.eml.mntr.emdRepPwd", sysmanPwd);
    }

    m_logger.log(Level.CONFIG, ResourceBundleManager.getString("UPDATE_FILE", new String[] {file}));
    if (!FileUtil.setProperties(file, props))
    {
      String message = ResourceBundleManager.getString("ERROR_UPDATE", new String[] {file});
      m_logger.log(Level.SEVERE, message);
      throw new EMConfigException(message);
    }
  }

  /**
   * Removes the instances that exist, from every node in a cluster.
   */
  void removeInstances() throws EMConfigException
  {
    String oracleHome = ParamsManager.getParam("ORACLE_HOME");
    String[][] rows = getInstances();
    for (int i = 0; i < rows.length; i++)
    {
      String oc4jDir = FileUtil.getOC4JDir(oracleHome, rows[i][0], rows[i][1], rows[i][2]);
      if (!new File(oc4jDir).exists())
      {
        continue;
      }
      boolean removed = true;
      m_logger.log(Level.CONFIG, "Removing " + oc4jDir);
      if (ParamsManager.getFlag("-cluster"))
      {
        removed = ClusterUtil.removeDirsFromCluster(oc4jDir, ParamsManager.getNodeList());
      }
      else
      {
        try
        {
          FileUtil.deleteDirectory(oc4jDir);
        }
        catch (Exception e)
        {
          m_logger.log(Level.CONFIG, "Unable to delete " + oc4jDir, e);
          removed = false;
        }
      }
      if (!removed)
      {
        String message = ResourceBundleManager.getString("ERROR_DECONFIGURE_DB",
                                                         new String[] {rows[i][2]});
        m_logger.log(Level.SEVERE, message);
        throw new EMConfigException(message);
      }
    }
  }
}
