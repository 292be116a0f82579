package oracle.sysman.emcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import oracle.sysman.emcp.resource.ResourceBundleManager;
import oracle.sysman.emcp.util.FileUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * DB Control of the cluster database orcl on the cluster stand-in, node1 (the local
 * node, host1.invalid) and node2 (host2.invalid), run as bin/emca runs it. Each run is a fresh
 * JVM, as from the command line, since ClusterUtil caches the local node and the host names.
 */
public class ClusterJobsTest
{
  @Rule
  public StubHome tmp = new StubHome();

  private File m_home;
  private File m_cluster;

  private static final String[] CONFIG = { "-config", "dbcontrol", "db", "-repos", "create", "-cluster",
    "-silent", "-DB_UNIQUE_NAME", "orcl", "-CLUSTER_NAME", "crs", "-PORT", "1521", "-SYS_PWD", "oracle",
    "-DBSNMP_PWD", "dbsnmp", "-SYSMAN_PWD", "sysman1" };

  /** A home whose database orcl has the instances orcl1, orcl2 and orcl3 (one database file). */
  @Before
  public void setUp() throws Exception
  {
    m_home = tmp.newFolder("home");
    m_cluster = tmp.newFile("cluster.properties");
    StubHome.mkhome(m_home.getPath(), "RAC_DB=orcl", "orcl1", "orcl2", "orcl3");
  }

  /** Writes the description: nodes node1..node3 and the instances of orcl as sid:node,... */
  private void describe(String instances) throws Exception
  {
    StringBuilder text = new StringBuilder("nodes=node1,node2,node3\nlocal.node=node1\n");
    for (int i = 1; i <= 3; i++)
      text.append("node.node" + i + ".host=host" + i + ".invalid\nnode.node" + i + ".vip=vip" + i + ".invalid\n");
    Files.write(m_cluster.toPath(), (text + "db.orcl.instances=" + instances + "\n").getBytes("UTF-8"));
  }

  /** Runs the main class with the arguments in a fresh JVM, checks its status, returns its output. */
  private String run(int status, String main, String... args) throws Exception
  {
    return StubHome.java(status, m_home.getPath(), m_cluster, concat(main, args));
  }

  private String emca(int status, String... args) throws Exception
  {
    return run(status, "oracle.sysman.emcp.EMConfigAssistant", args);
  }

  /** The REPOSITORY_URL of the instance's state dir */
  private String uploadUrl(int node, String sid)
  {
    return FileUtil.getProperties(stateDir(node, sid) + "/" + IEMCAConstants.EMD_PROPS).getProperty("REPOSITORY_URL");
  }

  /** The repository connection (descriptor, password) of the instance's console */
  private List<String> repository(int node, String sid)
  {
    Properties emoms = FileUtil.getProperties(stateDir(node, sid) + "/" + IEMCAConstants.EMOMS_PROPS);
    return Arrays.asList(emoms.getProperty("oracle.sysman.eml.mntr.emdRepConnectDescriptor"),
                         emoms.getProperty("oracle.sysman.eml.mntr.emdRepPwd"));
  }

  private File stateDir(int node, String sid)
  {
    return new File(m_home, "host" + node + ".invalid_" + sid);
  }

  @Test
  public void configReconfigAndDisplayDBControlOfAClusterDatabase() throws Exception
  {
    describe("orcl1:node1,orcl2:node2");
    emca(0, CONFIG);
    String url = uploadUrl(1, "orcl1");
    assertTrue(url, url.startsWith("http://host1.invalid:"));
    assertEquals(url, uploadUrl(2, "orcl2"));

    // a node missing from the description ends the run with its message, nothing changed
    String out = emca(1, "-reconfig", "dbcontrol", "-cluster", "-silent", "-DB_UNIQUE_NAME", "orcl",
                      "-EM_NODE", "node9", "-EM_SID", "orcl9");
    assertTrue(out, out.contains(ResourceBundleManager.getString("ERROR_GETTING_HOSTNAME", new String[] { "node9" })));
    assertEquals(url, uploadUrl(2, "orcl2"));

    // an EM_SID that does not run on EM_NODE is refused before anything is stopped or written,
    // and -addInst without the instance to add
    String stubs = new String(Files.readAllBytes(new File(m_home, "stub.log").toPath()));
    out = emca(1, "-reconfig", "dbcontrol", "-cluster", "-silent", "-DB_UNIQUE_NAME", "orcl",
               "-EM_NODE", "node2", "-EM_SID", "orcl1");
    assertTrue(out, out.contains(ResourceBundleManager.getString("INVALID_PARAM_VALUE", new String[] { "orcl1", "EM_SID" })));
    assertEquals(stubs, new String(Files.readAllBytes(new File(m_home, "stub.log").toPath())));
    out = emca(1, "-addInst", "db", "-cluster", "-silent", "-DB_UNIQUE_NAME", "orcl", "-MODIFY_NODE", "node2",
               "-SYS_PWD", "oracle");
    assertTrue(out, out.contains(ResourceBundleManager.getString("NO_PARAM_VALUE", new String[] { "MODIFY_SID" })));

    emca(0, "-reconfig", "dbcontrol", "-cluster", "-silent", "-DB_UNIQUE_NAME", "orcl",
         "-EM_NODE", "node2", "-EM_SID", "orcl2");
    url = uploadUrl(1, "orcl1");
    assertTrue(url, url.startsWith("http://host2.invalid:"));
    assertEquals(url, uploadUrl(2, "orcl2"));

    out = emca(0, "-displayConfig", "dbcontrol", "-cluster", "-silent", "-DB_UNIQUE_NAME", "orcl");
    assertTrue(out, out.matches("(?s).*orcl1\\s+node1\\s+host2\\.invalid\\s+orcl2\\s+node2\\s+host2\\.invalid\\s.*"));
  }

  /** The instance added and deleted keeps the agents on the console they upload to (orcl2's). */
  @Test
  public void addAndDeleteAnInstance() throws Exception
  {
    describe("orcl1:node1,orcl2:node2");
    emca(0, CONFIG);
    emca(0, "-reconfig", "dbcontrol", "-cluster", "-silent", "-DB_UNIQUE_NAME", "orcl",
         "-EM_NODE", "node2", "-EM_SID", "orcl2");
    String url = uploadUrl(1, "orcl1");
    describe("orcl1:node1,orcl2:node2,orcl3:node3");
    String[] inst = { "db", "-cluster", "-silent", "-DB_UNIQUE_NAME", "orcl", "-MODIFY_NODE", "node3",
                      "-MODIFY_SID", "orcl3", "-SYS_PWD", "oracle" };
    emca(0, concat("-addInst", inst));
    assertEquals(url, uploadUrl(3, "orcl3"));
    assertEquals(repository(1, "orcl1"), repository(3, "orcl3"));
    String targets = new String(Files.readAllBytes(new File(stateDir(3, "orcl3"), IEMCAConstants.TARGETS_XML).toPath()));
    assertTrue(targets, targets.contains("NAME=\"orcl_orcl3\""));

    emca(0, concat("-deleteInst", inst));
    assertFalse(stateDir(3, "orcl3").exists());
    assertTrue(stateDir(1, "orcl1").isDirectory());
    assertEquals(url, uploadUrl(1, "orcl1"));
  }

  /**
   * EMConfig.setAddNode / setDeleteNode name the instance's node, an existing node to clone, and
   * the SID; here the existing node (node2) is not the one whose console the agents upload to.
   */
  @Test
  public void addAndDeleteNodeThroughTheApi() throws Exception
  {
    describe("orcl1:node1,orcl2:node2");
    emca(0, CONFIG);
    describe("orcl1:node1,orcl2:node2,orcl3:node3");
    run(0, ClusterJobsTest.class.getName(), "add", "node3", "node2", "orcl3");
    assertEquals(uploadUrl(2, "orcl2"), uploadUrl(3, "orcl3"));

    run(0, ClusterJobsTest.class.getName(), "delete", "node3", "node2", "orcl3");
    assertFalse(stateDir(3, "orcl3").exists());
    // asked first by the database's unique name, the delete still logs under it
    assertEquals(Arrays.asList("orcl"), Arrays.asList(new File(m_home, "log").list((d, n) -> !n.endsWith(".log"))));
  }

  /** A caller of the EMConfig API: add|delete &lt;instance's node&gt; &lt;existing node&gt; &lt;sid&gt; */
  public static void main(String[] args) throws Exception
  {
    EMConfig config = new EMConfig();
    config.setIsClusterConfig(true);
    ParamsManager.setParam("DB_UNIQUE_NAME", "orcl");
    ParamsManager.setParam("SYS_PWD", "oracle");
    if (args[0].equals("add"))
      config.setAddNode(args[1], args[2], args[3]);
    else
    {
      config.setDeleteNode(args[2], args[1], args[3]);
      // the caller asks first how the database is monitored, by its unique name
      if (config.getEMConfigurationType("orcl") != 1)
        System.exit(2);
    }
    config.perform();
  }

  private static String[] concat(String first, String[] rest)
  {
    List<String> all = new ArrayList<String>(Arrays.asList(rest));
    all.add(0, first);
    return all.toArray(new String[0]);
  }
}
