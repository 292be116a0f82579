/*
 * Calls EMConfig's public methods as other programs do: homes come from mkhome, emca runs through
 * StubHome.run configure them where a method needs a configured database, then the methods are
 * called in this JVM and their results read back from the home's properties, targets.xml and
 * stub.log. ParamsManager holds static state, so tests clear it between a run and the next API
 * call and between API calls, so that no leftover parameter steers a call.
 */
package oracle.sysman.emcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static oracle.sysman.emcp.StubHome.assertOk;
import static oracle.sysman.emcp.StubHome.run;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import javax.xml.xpath.XPathFactory;

import oracle.sysman.emcp.util.FileUtil;
import oracle.sysman.emcp.util.PlatformInterface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The EMConfig API, called as other programs call it, on homes laid out by
 * stubs/mkhome.sh (host h1) and configured through the start where the call needs it.
 */
public class EMConfigApiTest
{
  @Rule
  public StubHome tmp = new StubHome();

  /**
   * Each run with it creates a repository and DB Control for orcl on port 1521.
   */
  private static final String CONFIG = "-config dbcontrol db -repos create -silent -SID orcl"
    + " -PORT 1521 -SYS_PWD oracle -SYSMAN_PWD sysman -DBSNMP_PWD dbsnmp";

  @Before
  public void setUp()
  {
    // Set for every test, so calls made in this JVM see the same host h1 the homes are laid out
    // with.
    System.setProperty("ORACLE_HOSTNAME", "h1");
    ParamsManager.clearParams();
  }

  /**
   * Lays out the home tmp/name; with CENTRAL_AGENT=url an agent home uploading there, with
   * INVPTR=file one sharing that inventory. The first home laid out is the run's ORACLE_HOME.
   */
  private String mkhome(String name, String env) throws Exception
  {
    String home = tmp.getRoot().getPath() + File.separator + name;
    StubHome.mkhome(home, "ORACLE_HOSTNAME=h1 " + env, "orcl");
    // Later homes, such as the agent home or the listener's new home, leave ORACLE_HOME on the
    // first one.
    if (System.getProperty("ORACLE_HOME") == null)
      StubHome.use(home);
    return home;
  }

  @Test
  public void updateEMPropsSetsTheAgentsProperties() throws Exception
  {
    String agent = mkhome("agent", "CENTRAL_AGENT=https://oms1:1159/em/upload");
    String file = agent + File.separator + IEMCAConstants.EMD_PROPS;
    Properties props = new Properties();
    props.setProperty("agentTZRegion", "Europe/Paris");
    // The given properties are added to the agent's emd.properties; the REPOSITORY_URL from
    // CENTRAL_AGENT stays as laid out.
    new EMConfig().updateEMProps(agent, agent, props, false);
    assertEquals("Europe/Paris", FileUtil.getProperties(file).getProperty("agentTZRegion"));
    assertEquals("https://oms1:1159/em/upload", FileUtil.getProperties(file).getProperty("REPOSITORY_URL"));

    // none given: UPDATE_PROPS_NOT_SET, the file stays as it is
    byte[] before = Files.readAllBytes(Paths.get(file));
    // Cleared first so no parameter left by the previous call supplies properties, making the
    // empty Properties really "none given".
    ParamsManager.clearParams();
    new EMConfig().updateEMProps(agent, agent, new Properties(), false);
    assertEquals(new String(before), new String(Files.readAllBytes(Paths.get(file))));
  }

  @Test
  public void migrateListenerMovesTheListenerTargetsToTheNewHome() throws Exception
  {
    String oh = mkhome("oh", "");
    assertOk(run(CONFIG));
    // INVPTR makes the new home share oh's inventory.
    String newHome = mkhome("new", "INVPTR=" + oh + "/oraInst.loc");

    // no listener named: the default one, LISTENER
    ParamsManager.clearParams();
    EMConfig.migrateListener(null, oh, newHome, null, false, null);
    // targets.xml stays in oh's state dir; the listener target there must now point its OracleHome
    // and ListenerOraDir into the new home.
    InputSource targets = new InputSource(oh + "/h1_orcl/" + IEMCAConstants.TARGETS_XML);
    String lsnr = "//Target[@TYPE='oracle_listener']/Property[@NAME='";
    assertEquals(newHome, XPathFactory.newInstance().newXPath().evaluate(lsnr + "OracleHome']/@VALUE", targets));
    assertEquals(newHome + "/network/admin",
                 XPathFactory.newInstance().newXPath().evaluate(lsnr + "ListenerOraDir']/@VALUE", targets));
  }

  @Test
  public void stopsAndStartsDBControl() throws Exception
  {
    String oh = mkhome("oh", "");
    assertOk(run(CONFIG));
    // With the configuring run's log gone, the first line must be the stop.
    Files.delete(Paths.get(oh, "stub.log"));

    ParamsManager.clearParams();
    EMConfig.stopDBControl(oh, "orcl");
    // Cleared again so the start does not reuse what the stop left.
    ParamsManager.clearParams();
    EMConfig.startDBControl(oh, "orcl");
    List<String> log = Files.readAllLines(Paths.get(oh, "stub.log"));
    // The bracket shows the ORACLE_SID the stub ran with.
    assertEquals("emctl stop dbconsole [ORACLE_SID=orcl]", log.get(0));
    assertEquals("emctl start dbconsole [ORACLE_SID=orcl]", log.get(log.size() - 1));

    // emctl over the instances of a cluster database fails when it fails on one node
    assertFalse(PlatformInterface.executeEMCTL(new String[] { "start", "dbconsole" },
      new String[] { "node1", "node2" }, new String[] { "orcl", "orcl2" }, oh));
  }

  @Test
  public void answersBeforeAndAfterConfiguration() throws Exception
  {
    mkhome("oh", "");
    EMConfig config = new EMConfig();
    // Type 0 before configuring and 1 after DB Control; findsTheCentralAgentByItsPort expects 2
    // for a central agent.
    assertFalse(config.isEMConfigured("orcl"));
    assertEquals(0, config.getEMConfigurationType("orcl"));

    assertOk(run(CONFIG));
    // The config made before the run still answers from the home's current state.
    String url = config.getRepositoryURLMessage();
    assertTrue(url, url.contains("http://h1:") && url.endsWith("/em"));
    String script = config.getEMCAScript();
    assertTrue(script, script.contains("/bin/emca -config dbcontrol db -repos create -silent "));
    assertTrue(script, script.contains(" -SID orcl "));
    assertEquals(1, config.getEMConfigurationType("orcl"));
    assertTrue(config.isDBConsoleConfigured("orcl"));
    assertFalse(config.isCentralAgentConfigured("orcl"));
  }

  /** The central agent asked for by its agent port (mkhome gives it 3872). */
  @Test
  public void findsTheCentralAgentByItsPort() throws Exception
  {
    String oh = mkhome("oh", "");
    String agent = mkhome("agent", "CENTRAL_AGENT=https://oms1:1159/em/upload INVPTR=" + oh + "/oraInst.loc");
    assertOk(run("-config centralAgent db -silent -SID orcl -PORT 1521 -SYS_PWD oracle"
                 + " -DBSNMP_PWD dbsnmp -CENTRAL_AGT_HOME " + agent));

    // Cleared so nothing left in ParamsManager feeds the queries below.
    ParamsManager.clearParams();
    EMConfig config = new EMConfig();
    assertEquals(2, config.getEMConfigurationType("orcl"));
    // The map's key is the console URL without /upload, its value the agent home.
    assertEquals(agent, EMConfig.getCentralAgentHomeAndURL().getProperty("https://oms1:1159/em"));
    // 3872 matches the agent mkhome laid out; 3873 matches none.
    assertTrue(config.isCentralAgentConfigured(oh, "orcl", "3872"));
    assertFalse(config.isCentralAgentConfigured(oh, "orcl", "3873"));
  }
}
