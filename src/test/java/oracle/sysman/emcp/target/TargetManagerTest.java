/*
 * Runs TargetManager.statusMain on a targets.xml holding two databases and one listener, then
 * reads the file back through TargetInstaller.listTargets to see which properties changed. The
 * command can leave ORACLE_HOME set, so the value found when the test instance is built is
 * restored after the test.
 */
package oracle.sysman.emcp.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import oracle.sysman.emSDK.conf.TargetInstaller;
import oracle.sysman.emSDK.emd.dtd.TargetInstance;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TargetManagerTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * JUnit builds a new instance for each test, so this holds ORACLE_HOME as it was before that
   * test ran.
   */
  private String m_oracleHome = System.getProperty("ORACLE_HOME");

  @After
  public void restoreOracleHome()
  {
    // the command leaves ORACLE_HOME at EM_HOME when it had no value before
    if (m_oracleHome == null)
      System.clearProperty("ORACLE_HOME");
    else
      System.setProperty("ORACLE_HOME", m_oracleHome);
  }

  /**
   * -updateTargets db lsnr moves the database orcl to the new port and home and the listener to
   * the new home; a second run finds nothing to change and fails, as the exit status 1 tells.
   */
  @Test
  public void updateTargetsRewritesMatchingTargets() throws Exception
  {
    File emHome = tmp.newFolder("agent");
    File xml = new File(emHome, "sysman/emd/targets.xml");
    xml.getParentFile().mkdirs();
    Files.write(xml.toPath(), String.join("\n",
      "<Targets>",
      " <Target TYPE=\"oracle_database\" NAME=\"orcl\"><Property NAME=\"SID\" VALUE=\"orcl\"/>",
      "  <Property NAME=\"Port\" VALUE=\"1521\"/><Property NAME=\"OracleHome\" VALUE=\"/old\"/></Target>",
      " <Target TYPE=\"oracle_database\" NAME=\"other\"><Property NAME=\"SID\" VALUE=\"other\"/>",
      "  <Property NAME=\"Port\" VALUE=\"1521\"/><Property NAME=\"OracleHome\" VALUE=\"/old\"/></Target>",
      " <Target TYPE=\"oracle_listener\" NAME=\"LISTENER_h\"><Property NAME=\"ListenerName\" VALUE=\"LISTENER\"/>",
      "  <Property NAME=\"OracleHome\" VALUE=\"/old\"/><Property NAME=\"ListenerOraDir\" VALUE=\"/old/network/admin\"/></Target>",
      "</Targets>").getBytes());
    // -SID_LIST orcl limits the database change to orcl, so the database "other", also on 1521 in
    // /old, is expected to stay as it is.
    String[] args = {"-updateTargets", "db", "lsnr", "-EM_HOME", emHome.getPath(),
                     "-SID_LIST", "orcl", "-PORT", "1522", "-DB_OH", "/new",
                     "-ORACLE_HOME", "/new", "-TNS_ADMIN", "/new/network/admin"};

    // statusMain returns a boolean for the command's outcome, and true is expected on this first
    // run.
    assertTrue(TargetManager.statusMain(args));

    // The assertions rely on listTargets returning the targets in file order: orcl, other, then
    // the listener.
    TargetInstance[] t = TargetInstaller.listTargets(null, emHome.getPath());
    assertEquals("1522", t[0].getProperty("Port"));
    assertEquals("/new", t[0].getProperty("OracleHome"));
    assertEquals("1521", t[1].getProperty("Port"));
    // The listener's directory property, read under the key TargetDiscovery.LSNR_ORA_DIR, is
    // expected to take the -TNS_ADMIN value.
    assertEquals("/new/network/admin", t[2].getProperty(TargetDiscovery.LSNR_ORA_DIR));
    assertFalse(TargetManager.statusMain(args));
  }
}
