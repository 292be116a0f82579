package oracle.sysman.emcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static oracle.sysman.emcp.StubHome.assertOk;
import static oracle.sysman.emcp.StubHome.run;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Central agent monitoring of a database, its listener and its ASM instance, configured
 * and deconfigured through the start as bin/emca runs it.
 */
public class CentralAgentJobTest
{
  @Rule
  public StubHome tmp = new StubHome();

  /** Lays out the database home oh and the central agent home agent sharing its inventory. */
  private static void mkhomes(String oh, String agent) throws Exception
  {
    StubHome.mkhome(oh, "ORACLE_HOSTNAME=h1");
    StubHome.mkhome(agent, "ORACLE_HOSTNAME=h1 INVPTR=" + oh + "/oraInst.loc"
                    + " CENTRAL_AGENT=https://oms1:1159/em/upload");
  }

  private static String xpath(String file, String expr) throws Exception
  {
    return XPathFactory.newInstance().newXPath().evaluate(expr, new InputSource(file));
  }

  @Test
  public void configuresAndDeconfiguresCentralAgentMonitoring() throws Exception
  {
    String oh = tmp.newFolder("oh").getPath();
    String agent = tmp.getRoot().getPath() + File.separator + "agent";
    mkhomes(oh, agent);
    // the ASM instance, a database of its own
    Files.write(Paths.get(oh, "dbs", "+ASM.db"), "user SYS oracle OPEN\n".getBytes(StandardCharsets.UTF_8));
    StubHome.use(oh);

    assertOk(run("-config centralAgent db_asm -silent -ORACLE_HOSTNAME h1 -SID orcl -PORT 1521"
                 + " -SYS_PWD oracle -DBSNMP_PWD dbsnmp -ASM_PORT 1522 -ASM_OH /asm/home"
                 + " -CENTRAL_AGT_HOME " + agent));
    String targets = oh + "/h1_orcl/sysman/emd/targets.xml";
    assertEquals("orcl", xpath(targets, "//Target[@TYPE='oracle_database']/@NAME"));
    assertEquals("LISTENER_h1", xpath(targets, "//Target[@TYPE='oracle_listener']/@NAME"));
    String asm = "//Target[@TYPE='osm_instance' and @NAME='+ASM_h1']/Property[@NAME='";
    assertEquals("+ASM", xpath(targets, asm + "SID']/@VALUE"));
    assertEquals("1522", xpath(targets, asm + "Port']/@VALUE"));
    assertEquals("/asm/home", xpath(targets, asm + "OracleHome']/@VALUE"));
    assertEquals(Collections.singletonList(agent),
                 Files.readAllLines(Paths.get(oh, "h1_orcl/sysman/emd/centralagents.lst")));

    assertOk(run("-deconfig centralAgent db -silent -ORACLE_HOSTNAME h1 -SID orcl"));
    assertFalse(new File(oh, "h1_orcl").exists());
    List<String> log = Files.readAllLines(Paths.get(oh, "stub.log"));
    assertTrue(log.toString(), log.get(log.size() - 1).contains("removecentralagent " + agent));
  }

  /** Run by racAsmDeconfigures in a child JVM: the call that deconfigures a cluster's ASM. */
  public static void main(String[] args) throws Exception
  {
    ParamsManager.setDeconfigureRACASM();
    new EMConfig().perform();
  }

  /**
   * ParamsManager.setDeconfigureRACASM deconfigures, as its siblings do; without -deconfig,
   * perform would configure a database instead. In child JVMs, since ClusterUtil caches the
   * local node for the life of the process.
   */
  @Test
  public void racAsmDeconfigures() throws Exception
  {
    String oh = tmp.newFolder("oh").getPath();
    String agent = tmp.getRoot().getPath() + File.separator + "agent";
    mkhomes(oh, agent);
    Files.write(Paths.get(oh, "dbs", "+ASM1.db"), "user SYS oracle OPEN\n".getBytes(StandardCharsets.UTF_8));
    File cluster = tmp.newFile("cluster.properties");
    Files.write(cluster.toPath(), ("nodes=node1\nlocal.node=node1\nnode.node1.host=h1\n"
      + "node.node1.vip=h1-vip\nasm.node1=+ASM1\nasm.home=" + oh + "\n").getBytes(StandardCharsets.UTF_8));

    StubHome.java(0, oh, cluster, "oracle.sysman.emcp.EMConfigAssistant", "-config", "centralAgent", "asm",
                  "-cluster", "-silent", "-SYS_PWD", "oracle", "-CENTRAL_AGT_HOME", agent);
    assertTrue(new File(oh, "h1_+ASM1").isDirectory());
    StubHome.java(0, oh, cluster, CentralAgentJobTest.class.getName());
    assertFalse(new File(oh, "h1_+ASM1").exists());
  }
}
