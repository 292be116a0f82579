/*
 * Checks DatabaseChecks directly against a home's dbs/orcl.db, which each test builds from the
 * template with orcl's names filled in and may extend with lines such as a SYSMAN user. Results
 * come back as returned names, thrown exceptions, values left in ParamsManager and the rewritten
 * database file. ParamsManager holds static state, so setUp clears it before every test.
 */
package oracle.sysman.emcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.sysman.emcp.exception.DatabaseUnavailableException;
import oracle.sysman.emcp.exception.EMConfigException;
import oracle.sysman.emcp.resource.ResourceBundleManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class DatabaseChecksTest
{
  @Rule
  public StubHome tmp = new StubHome();

  private String m_home;

  @Before
  public void setUp() throws Exception
  {
    // Without this the create flag set by one test would leak into the next.
    ParamsManager.clearParams();
    m_home = tmp.getRoot().getPath();
    new File(m_home, "dbs").mkdirs();
    writeDb("");
  }

  /**
   * Makes the database orcl of the home: the stand-in home's template (unique name orcl_u, domain
   * example.com, SYS password syspw) plus the given lines.
   */
  private void writeDb(String extra) throws Exception
  {
    // The template path is relative, so these tests need the project root as working directory.
    String db = new String(Files.readAllBytes(Paths.get("stubs/home/dbs/template.db")),
      StandardCharsets.UTF_8)
      .replace("%SID%", "orcl").replace("%DB_UNIQUE_NAME%", "orcl_u")
      .replace("%DB_DOMAIN%", "example.com").replace("%GLOBAL_NAME%", "orcl_u.example.com")
      .replace("%SERVICE_NAME%", "orcl_u.example.com").replace("%ORACLE_HOME%", m_home)
      .replace("%SYS_PWD%", "syspw");
    // The whole file is rewritten, so a second call replaces earlier extra lines rather than
    // adding to them.
    Files.write(Paths.get(m_home, "dbs", "orcl.db"), (db + extra).getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void findsTheDatabaseUpAndItsNames() throws Exception
  {
    DatabaseChecks dc = new DatabaseChecks(m_home, "orcl", "syspw");
    dc.checkDbAvailability();
    assertEquals("orcl_u", dc.getDbUniqueName());
    assertEquals("orcl_u.example.com", dc.getGlobalDbUniqueName());
    // The checks also leave the unique name in ParamsManager for later steps to read.
    assertEquals("orcl_u", ParamsManager.getParam("DB_UNIQUE_NAME"));
  }

  @Test
  public void wrongSysPasswordMakesTheDatabaseUnavailable()
  {
    try
    {
      new DatabaseChecks(m_home, "orcl", "wrong").checkDbAvailability();
      fail();
    }
    catch (DatabaseUnavailableException e)
    {
      assertEquals(ResourceBundleManager.getString("DATABASE_UNAVAILABLE"), e.getMessage());
    }
  }

  @Test
  public void reposChecksRefuseCreateOverSysmanAndConfigureWithout() throws Exception
  {
    // The template has no SYSMAN user: configuring against a missing repository fails, and once
    // SYSMAN is added, creating one fails.
    ParamsManager.setFlag("create", false);
    assertReposChecksFail("ERROR_REPOS_DOESNOT_EXIST");

    writeDb("user SYSMAN sysmanpw OPEN\n");
    ParamsManager.setFlag("create", true);
    assertReposChecksFail("ERROR_REPOS_EXISTS");
  }

  private void assertReposChecksFail(String key) throws Exception
  {
    try
    {
      new DatabaseChecks(m_home, "orcl", "syspw").performReposChecks();
      fail();
    }
    catch (EMConfigException e)
    {
      // startsWith, since the message may carry more text after the key's.
      assertTrue(e.getMessage(), e.getMessage().startsWith(ResourceBundleManager.getString(key)));
    }
  }

  /**
   * DBSNMP is expired and locked, as after a database creation: checking its credentials
   * connects as SYS, sets the password given and unlocks it.
   */
  @Test
  public void validatingCredentialsUnlocksAnExpiredLockedAccount() throws Exception
  {
    // The SYS password lets the check reset DBSNMP; the file must then show the new password and
    // OPEN.
    assertTrue(DatabaseChecks.validateUserCredentials(m_home, "orcl", "DBSNMP", "newpw", "syspw"));
    assertTrue(new String(Files.readAllBytes(Paths.get(m_home, "dbs", "orcl.db")),
      StandardCharsets.UTF_8).contains("user DBSNMP newpw OPEN"));
  }
}
