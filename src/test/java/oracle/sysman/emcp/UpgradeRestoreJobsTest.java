package oracle.sysman.emcp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.sysman.emcp.resource.ResourceBundleManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Upgrade to a new home and restore to the old one, run through the start as
 * bin/emca runs it, on two homes laid out by stubs/mkhome.sh that share one inventory.
 */
public class UpgradeRestoreJobsTest
{
  @Rule
  public StubHome tmp = new StubHome();

  private String m_old;
  private String m_new;

  @Before
  public void setUp() throws Exception
  {
    m_old = tmp.getRoot().getPath() + "/old";
    m_new = tmp.getRoot().getPath() + "/new";
    System.setProperty("EMCA_INVPTR_LOC", m_old + "/oraInst.loc");
  }

  /** Lays out both homes of host h1, each database holding a repository of password sysman1. */
  private void mkhomes() throws Exception
  {
    StubHome.mkhome(m_old, "ORACLE_HOSTNAME=h1 SYSMAN_PWD=sysman1", "orcl");
    StubHome.mkhome(m_new, "ORACLE_HOSTNAME=h1 SYSMAN_PWD=sysman1 INVPTR=" + m_old + "/oraInst.loc", "orcl");
  }

  /**
   * Runs the start in the home on fresh state, the pairs of the database orcl put before the
   * given pairs; returns "status|what went to System.err".
   */
  private static String emca(String home, String... words)
  {
    System.setProperty("ORACLE_HOME", home);
    return StubHome.run("-silent -SID orcl -PORT 1521 -SYS_PWD oracle -SYSMAN_PWD sysman1 -ORACLE_HOSTNAME h1",
                        words);
  }

  private static String read(String home, String path) throws Exception
  {
    return new String(Files.readAllBytes(Paths.get(home, path)), StandardCharsets.UTF_8);
  }

  /** Configures DB Control in the old home, then upgrades it to the new one. */
  private void upgrade() throws Exception
  {
    mkhomes();
    assertTrue(emca(m_old, "-config", "dbcontrol", "db", "-DBSNMP_PWD", "dbs").startsWith("0|"));
    assertTrue(emca(m_new, "-upgrade", "db", "-SRC_OH", m_old).startsWith("0|"));
  }

  @Test
  public void upgradeMovesTheConfigurationToTheNewHome() throws Exception
  {
    upgrade();
    // the state dir carried over by emagtm; its targets on the new home
    assertTrue(read(m_new, "stub.log").contains("emagtm -from_home " + m_old + " -from_state "
                                                + m_old + "/h1_orcl -dest_home " + m_new));
    String targets = read(m_new, "h1_orcl/sysman/emd/targets.xml");
    assertTrue(targets, targets.contains("<Property NAME=\"OracleHome\" VALUE=\"" + m_new + "\"/>"));
    assertFalse(targets, targets.contains(m_old));
    // the properties merged: the repository connection on the database's port
    assertTrue(read(m_new, "h1_orcl/sysman/config/emoms.properties").contains("(PORT=1521)"));
    // the time zone checked, set in the agent and the repository
    assertTrue(read(m_new, "stub.log").contains("emdctl validateTZ agent"));
    assertTrue(read(m_new, "dbs/orcl.log").contains("mgmt_target.set_agent_tzrgn ( 'h1:"));
    // the console stopped in the old home, started in the new
    assertTrue(read(m_old, "stub.log").endsWith("emctl stop dbconsole [ORACLE_SID=orcl]\n"
        + "sgastop.pl stop orcl h1 1521 " + m_old + "\n"));
    assertTrue(read(m_new, "stub.log").endsWith("emctl start dbconsole [ORACLE_SID=orcl]\n"));
  }

  @Test
  public void restoreGivesTheConfigurationBackToTheOldHome() throws Exception
  {
    upgrade();
    assertTrue(emca(m_new, "-restore", "db", "-SRC_OH", m_old).startsWith("0|"));

    assertFalse(new File(m_new, "h1_orcl").exists());
    assertFalse(new File(m_new, "oc4j/j2ee/OC4J_DBConsole_h1_orcl").exists());
    assertFalse(read(m_new, "install/portlist.ini").contains("(orcl)"));
    String targets = read(m_old, "h1_orcl/sysman/emd/targets.xml");
    assertFalse(targets, targets.contains(m_new));
    assertTrue(targets, targets.contains("<Property NAME=\"Port\" VALUE=\"1521\"/>"));
    assertTrue(read(m_old, "stub.log").endsWith("emctl start dbconsole [ORACLE_SID=orcl]\n"));
  }

  @Test
  public void sourceHomeWithoutConfigurationEndsInItsMessage() throws Exception
  {
    mkhomes();
    String result = emca(m_new, "-upgrade", "db", "-SRC_OH", m_old);
    assertTrue(result, result.startsWith("1|"));
    assertTrue(result, result.contains(ResourceBundleManager.getString("ERROR_UPGRADE_EM_CONFIG")));
    assertFalse(new File(m_new, "h1_orcl").exists());

    // the configuration of this home stays when there is none to give it back to
    assertTrue(emca(m_new, "-config", "dbcontrol", "db", "-DBSNMP_PWD", "dbs").startsWith("0|"));
    result = emca(m_new, "-restore", "db", "-SRC_OH", m_old);
    assertTrue(result, result.startsWith("1|"));
    assertTrue(result, result.contains(ResourceBundleManager.getString("ERROR_RESTORE_EM_CONFIG")));
    assertTrue(new File(m_new, "h1_orcl").isDirectory());
  }

  @Test
  public void repositoryOfAnotherVersionIsNotUpgraded() throws Exception
  {
    mkhomes();
    assertTrue(emca(m_old, "-config", "dbcontrol", "db", "-DBSNMP_PWD", "dbs").startsWith("0|"));
    Files.write(Paths.get(m_new, "dbs/orcl.db"),
                read(m_new, "dbs/orcl.db").replace("=> 10.2.0.1.0", "=> 10.1.0.4.0").getBytes(StandardCharsets.UTF_8));
    String result = emca(m_new, "-upgrade", "db", "-SRC_OH", m_old);
    assertTrue(result, result.startsWith("1|"));
    assertTrue(result, result.contains(ResourceBundleManager.getString("ERROR_UPGRADE_EM_CONFIG")));
    assertFalse(new File(m_new, "h1_orcl").exists());
  }
}
