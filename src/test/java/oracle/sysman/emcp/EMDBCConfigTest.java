/*
 * Runs a DB Control configuration through EMDBCConfig with the HTTP, RMI and JMS ports and the
 * SYSMAN password given as parameters. It then reads them back from what the run wrote into a stub
 * home: the ports through PortManager, the password from the emoms properties file. ParamsManager
 * holds global state, so the test clears it before setting its flags and parameters, and StubHome
 * clears it again afterwards.
 */
package oracle.sysman.emcp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import oracle.sysman.emcp.util.FileUtil;
import oracle.sysman.emcp.util.PortManager;

import org.junit.Rule;
import org.junit.Test;

public class EMDBCConfigTest
{
  @Rule
  public StubHome tmp = new StubHome();

  @Test
  public void configuredPortsAreTheOnesGiven() throws Exception
  {
    String home = tmp.getRoot().getPath();
    // Lays out the home with stubs/mkhome.sh for SID orcl, passing no environment words.
    StubHome.mkhome(home, "", "orcl");
    System.setProperty("ORACLE_HOME", home);
    ParamsManager.clearParams();
    ParamsManager.setFlag("-config", true);
    ParamsManager.setFlag("dbcontrol", true);
    ParamsManager.setFlag("db", true);
    ParamsManager.setParam("ORACLE_HOSTNAME", "h1");
    ParamsManager.setParam("EM_HOME", home);
    ParamsManager.setParam("SID", "orcl");
    ParamsManager.setParam("SYSMAN_PWD", "manager");
    // The port parameters carry the SID as a suffix, "_orcl", but the map that PortManager returns
    // is read back under the bare names.
    ParamsManager.setParam("DBCONTROL_HTTP_PORT_orcl", "5501");
    ParamsManager.setParam("RMI_PORT_orcl", "5521");
    ParamsManager.setParam("JMS_PORT_orcl", "5541");

    new EMDBCConfig().invoke();

    // The agent step makes the state dir; the agent port is given, as it comes from there
    new File(FileUtil.getStateDir(home, "h1", null, "orcl")).mkdirs();
    Map agent = new HashMap();
    agent.put("AGENT_PORT", "3938");
    // The node is null, as it was for the state dir above, and the agent map is the only source of
    // AGENT_PORT.
    Map ports = new PortManager().getConfiguredPorts(home, "h1", null, "orcl", agent, null);
    assertEquals("5501", ports.get("DBCONTROL_HTTP_PORT"));
    assertEquals("5521", ports.get("RMI_PORT"));
    assertEquals("5541", ports.get("JMS_PORT"));
    assertEquals("manager", FileUtil.getProperties(home + "/" + IEMCAConstants.EMOMS_PROPS)
                 .getProperty("oracle.sysman.eml.mntr.emdRepPwd"));
  }
}
