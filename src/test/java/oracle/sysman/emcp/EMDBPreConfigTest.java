/*
 * Checks what EMDBPreConfig.invoke decides from the ParamsManager flags and the files of a stub
 * home: the recreate flags, whether an existing DB Control is detected (and stopped), port
 * reconfiguration that keeps the old values, and refusal of a wrong SYSMAN password. setUp points
 * the run at the temporary folder and sets the host, SID and SYS password that every test shares.
 * Each test then adds its own mode flags, and some use configure and write to lay out the files of
 * an existing configuration.
 */
package oracle.sysman.emcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.sysman.emcp.exception.EMConfigException;
import oracle.sysman.emcp.resource.ResourceBundleManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class EMDBPreConfigTest
{
  @Rule
  public StubHome tmp = new StubHome();

  private String m_home;

  @Before
  public void setUp()
  {
    // StubHome.use sets ORACLE_HOME and EMCA_INVPTR_LOC for this run, and StubHome clears both
    // after each test.
    m_home = StubHome.use(tmp.getRoot().getPath());
    ParamsManager.clearParams();
    ParamsManager.setParam("ORACLE_HOSTNAME", "h1");
    ParamsManager.setParam("SID", "orcl");
    ParamsManager.setParam("SYS_PWD", "oracle");
  }

  /** Makes DB Control of orcl configured in the home, uploading to the given URL. */
  private void configure(String reposUrl) throws Exception
  {
    // EMD_URL carries agent port 3938, which the reconfiguration test expects back as
    // AGENT_PORT_orcl. The configured-home test passes an https REPOSITORY_URL and expects
    // IS_DBCONSOLE_SECURED.
    write("h1_orcl/sysman/config/emd.properties",
          "EMD_URL=http://h1:3938/emd/main/\nREPOSITORY_URL=" + reposUrl + "\n");
    // The OC4J directory is named after host h1 and SID orcl, and its three files hold the HTTP
    // 5500, RMI 5520 and JMS 5540 ports.
    String oc4j = "oc4j/j2ee/OC4J_DBConsole_h1_orcl/config/";
    write(oc4j + "http-web-site.xml", "<web-site port=\"5500\"/>");
    write(oc4j + "rmi.xml", "<rmi-server port=\"5520\"/>");
    write(oc4j + "jms.xml", "<jms-server port=\"5540\"/>");
  }

  private void write(String path, String text) throws Exception
  {
    File file = new File(m_home, path);
    // Creates the missing parent dirs so that nested paths can be written into a fresh home.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void recreateDropsAndCreates() throws Exception
  {
    // The environment word hands SYSMAN_PWD=sysman1 to mkhome.sh, and the parameter below matches
    // it.
    StubHome.mkhome(m_home, "SYSMAN_PWD=sysman1", "orcl");
    ParamsManager.setFlag("-repos", true);
    ParamsManager.setFlag("db", true);
    ParamsManager.setFlag("recreate", true);
    ParamsManager.setParam("SYSMAN_PWD", "sysman1");
    ParamsManager.setParam("PORT", "1521");
    new EMDBPreConfig().invoke();
    // The single recreate flag is expected to expand into both drop and create, and SERVICE_NAME
    // to default to the SID.
    assertTrue(ParamsManager.getFlag("drop"));
    assertTrue(ParamsManager.getFlag("create"));
    assertEquals("orcl", ParamsManager.getParam("SERVICE_NAME"));
  }

  @Test
  public void configuredHomeSetsTheFlagsAndIsStopped() throws Exception
  {
    StubHome.mkhome(m_home, "", "orcl");
    configure("https://h1:5500/em/upload");
    // Listing an agent home in centralagents.lst is what makes IS_CENTRAL_AGENT_CONFIGURED
    // expected true here, without a central agent reconfiguration.
    write("h1_orcl/sysman/emd/centralagents.lst", "/agent/home\n");
    ParamsManager.setStopDBControlMode(m_home, "orcl", null, false);
    new EMDBPreConfig().invoke();
    assertTrue(ParamsManager.getFlag("IS_DBCONTROL_CONFIGURED"));
    assertTrue(ParamsManager.getFlag("IS_CENTRAL_AGENT_CONFIGURED"));
    assertTrue(ParamsManager.getFlag("IS_DBCONSOLE_SECURED"));
    assertFalse(ParamsManager.getFlag("IS_CENTRAL_AGENT_RECONFIG"));
    String log = new String(Files.readAllBytes(Paths.get(m_home, "stub.log")), StandardCharsets.UTF_8);
    // stub.log collects the commands that the stubs ran in the home, so the stop shows up as a
    // line there.
    assertTrue(log, log.contains("emctl stop dbconsole"));
  }

  @Test
  public void reconfiguredPortsPreferTheUsersAndKeepTheOthers() throws Exception
  {
    StubHome.mkhome(m_home, "", "orcl");
    configure("http://h1:5500/em/upload");
    ParamsManager.setFlag("-reconfig", true);
    ParamsManager.setFlag("ports", true);
    ParamsManager.setFlag("db", true);
    // The user's port 5510 must land under the SID-suffixed name, with the old 5500 from
    // http-web-site.xml kept under "_OLD". Ports the user didn't give keep their current values,
    // such as RMI 5520 and agent 3938.
    ParamsManager.setParam("DBCONTROL_HTTP_PORT", "5510");
    new EMDBPreConfig().invoke();
    assertEquals("5510", ParamsManager.getParam("DBCONTROL_HTTP_PORT_orcl"));
    assertEquals("5500", ParamsManager.getParam("DBCONTROL_HTTP_PORT_orcl_OLD"));
    assertEquals("5520", ParamsManager.getParam("RMI_PORT_orcl"));
    assertEquals("3938", ParamsManager.getParam("AGENT_PORT_orcl"));
  }

  @Test
  public void wrongSysmanPasswordIsRefused() throws Exception
  {
    StubHome.mkhome(m_home, "SYSMAN_PWD=sysman1", "orcl");
    ParamsManager.setFlag("-config", true);
    ParamsManager.setFlag("dbcontrol", true);
    ParamsManager.setFlag("db", true);
    ParamsManager.setParam("PORT", "1521");
    ParamsManager.setParam("DBSNMP_PWD", "dbsnmp1");
    // This does not match the sysman1 that mkhome stored in the home, so invoke must throw.
    ParamsManager.setParam("SYSMAN_PWD", "wrong");
    try
    {
      new EMDBPreConfig().invoke();
      fail();
    }
    catch (EMConfigException e)
    {
      // The message masks the rejected value as "*****" and names the parameter.
      assertEquals(ResourceBundleManager.getString("INVALID_PARAM_VALUE",
                                                   new String[] { "*****", "SYSMAN_PWD" }), e.getMessage());
    }
    // A failed check must not leave the temporary copy of targets.xml behind.
    assertFalse(new File(m_home, "sysman/emd/targets.xml.emca.tmp").exists());
  }
}
