package oracle.sysman.emcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPathFactory;

import oracle.sysman.emcp.util.GeneralUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * Job 3: central agent monitoring of a database, its listener and its ASM instance, configured
 * and deconfigured through the start as bin/emca runs it.
 */
public class CentralAgentJobTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void tearDown()
  {
    GeneralUtil.endSQLEngine();
    ParamsManager.clearParams();
    System.clearProperty("ORACLE_HOME");
    System.clearProperty("EMCA_INVPTR_LOC");
    System.clearProperty("ORACLE_SID");
  }

  /** Lays out a database home (invPtr null) or a central agent home sharing its inventory. */
  private static void mkhome(String dir, String invPtr) throws Exception
  {
    ProcessBuilder pb = new ProcessBuilder("sh", "stubs/mkhome.sh", dir);
    pb.environment().put("ORACLE_HOSTNAME", "h1");
    if (invPtr != null)
    {
      pb.environment().put("CENTRAL_AGENT", "https://oms1:1159/em/upload");
      pb.environment().put("INVPTR", invPtr);
    }
    assertEquals(0, pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
  }

  private static int run(String line)
  {
    ParamsManager.clearParams();
    return EMConfigAssistant.run(line.split(" "));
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
    mkhome(oh, null);
    mkhome(agent, oh + "/oraInst.loc");
    // the ASM instance, a database of its own
    Files.write(Paths.get(oh, "dbs", "+ASM.db"), "user SYS oracle OPEN\n".getBytes(StandardCharsets.UTF_8));
    System.setProperty("ORACLE_HOME", oh);
    System.setProperty("EMCA_INVPTR_LOC", oh + "/oraInst.loc");

    assertEquals(0, run("-config centralAgent db_asm -silent -ORACLE_HOSTNAME h1 -SID orcl -PORT 1521"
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

    assertEquals(0, run("-deconfig centralAgent db -silent -ORACLE_HOSTNAME h1 -SID orcl"));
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
    mkhome(oh, null);
    mkhome(agent, oh + "/oraInst.loc");
    Files.write(Paths.get(oh, "dbs", "+ASM1.db"), "user SYS oracle OPEN\n".getBytes(StandardCharsets.UTF_8));
    File cluster = tmp.newFile("cluster.properties");
    Files.write(cluster.toPath(), ("nodes=node1\nlocal.node=node1\nnode.node1.host=h1\n"
      + "node.node1.vip=h1-vip\nasm.node1=+ASM1\nasm.home=" + oh + "\n").getBytes(StandardCharsets.UTF_8));

    assertEquals(0, child(oh, cluster, "oracle.sysman.emcp.EMConfigAssistant", "-config", "centralAgent",
                          "asm", "-cluster", "-silent", "-SYS_PWD", "oracle", "-CENTRAL_AGT_HOME", agent));
    assertTrue(new File(oh, "h1_+ASM1").isDirectory());
    assertEquals(0, child(oh, cluster, CentralAgentJobTest.class.getName()));
    assertFalse(new File(oh, "h1_+ASM1").exists());
  }

  private int child(String oh, File cluster, String... mainAndArgs) throws Exception
  {
    List<String> cmd = new ArrayList<String>(Arrays.asList(
      System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
      "-cp", System.getProperty("java.class.path"), "-DORACLE_HOME=" + oh,
      "-DEMCA_INVPTR_LOC=" + oh + "/oraInst.loc", "-DEMCA_CLUSTER_FILE=" + cluster));
    cmd.addAll(Arrays.asList(mainAndArgs));
    return new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD)
      .redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
  }
}
