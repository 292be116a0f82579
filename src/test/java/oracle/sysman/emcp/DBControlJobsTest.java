/*
 * Drives the emca start end to end for single-instance DB Control: each test lays out a fresh home
 * with mkhome, runs emca with the orcl connection pairs ahead of its own arguments, then reads
 * files of that home (dbs/orcl.db and dbs/orcl.log, the agent and console configuration,
 * portlist.ini, stub.log) to see what the run changed. read and find resolve paths against m_home,
 * which only mkhome sets, so every test calls mkhome before anything else. A run's outcome is
 * judged from the "status|stderr" string it returns, through assertOk or assertFailed.
 */
package oracle.sysman.emcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static oracle.sysman.emcp.StubHome.assertOk;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.emcp.resource.ResourceBundleManager;

import org.junit.Rule;
import org.junit.Test;

/**
 * DB Control of a single-instance database, the repository alone and new ports, run through the
 * start as bin/emca runs it, on a home laid out by stubs/mkhome.sh.
 */
public class DBControlJobsTest
{
  /**
   * Gives each test its own temporary root; mkhome lays the home out directly in that root, so
   * tests never see each other's files.
   */
  @Rule
  public StubHome tmp = new StubHome();

  /**
   * Path of the current test's home; null until mkhome runs.
   */
  private String m_home;

  /**
   * Lays out the run's home, of host h1 with database orcl; with SYSMAN_PWD=pwd it holds a
   * repository.
   */
  private void mkhome(String env) throws Exception
  {
    // StubHome.use makes the root the home that runs work on, and its return value becomes the
    // path read resolves against.
    m_home = StubHome.use(tmp.getRoot().getPath());
    // The env words follow ORACLE_HOSTNAME=h1, so mkhome("SYSMAN_PWD=sysman1") passes
    // "ORACLE_HOSTNAME=h1 SYSMAN_PWD=sysman1"; "orcl" is the database laid out.
    StubHome.mkhome(m_home, "ORACLE_HOSTNAME=h1 " + env, "orcl");
  }

  /**
   * Runs the start on fresh state with the arguments, the pairs of the database orcl put before
   * the given pairs (later pairs win); returns "status|what went to System.err".
   */
  private static String emca(String... args)
  {
    // The fixed pairs come first so a pair a test repeats replaces them, as -SID nodb replaces
    // orcl in mistakesEndInTheirMessages.
    return StubHome.run("-silent -SID orcl -PORT 1521 -SYS_PWD oracle -ORACLE_HOSTNAME h1", args);
  }

  /** The run failed with the message (the console log goes to System.err too). */
  private static void assertFailed(String result, String message)
  {
    // Both parts are needed: status 1 alone would accept any failure, and the message alone could
    // also appear in the console log of a run that succeeded.
    assertTrue(result, result.startsWith("1|") && result.contains(message));
  }

  private String read(String path) throws Exception
  {
    // Files are read whole as UTF-8, relative to the home.
    return new String(Files.readAllBytes(Paths.get(m_home, path)), StandardCharsets.UTF_8);
  }

  /** The first group of the pattern in the file. */
  private String find(String path, String regex) throws Exception
  {
    // Only the first match counts, so when the pattern occurs several times in a file the earliest
    // occurrence is the one compared.
    Matcher m = Pattern.compile(regex).matcher(read(path));
    // Failing here names the file and the pattern, instead of m.group throwing
    // IllegalStateException when nothing matched.
    assertTrue(path + ": " + regex, m.find());
    return m.group(1);
  }

  /**
   * Both paths embed host h1 and SID orcl, so they hold only for homes mkhome makes with that host
   * and database.
   */
  private static final String OC4J = "oc4j/j2ee/OC4J_DBConsole_h1_orcl/config/";
  private static final String EMD = "h1_orcl/sysman/config/emd.properties";

  @Test
  public void configureCreatesTheRepositoryAndStartsTheConsole() throws Exception
  {
    // An empty env gives a home with no repository, which is why this run needs -repos create.
    mkhome("");
    assertOk(emca("-config", "dbcontrol", "db", "-repos", "create", "-backup",
        "-DBSNMP_PWD", "dbs", "-SYSMAN_PWD", "sysman1", "-EMAIL_ADDRESS", "dba@h1.example",
        "-MAIL_SERVER_NAME", "smtp.h1.example", "-HOST_USER", "oracle", "-HOST_USER_PWD", "pw",
        "-BACKUP_HOUR", "2", "-BACKUP_MINUTE", "30"));

    // the repository, with the database's temporary tablespace; the accounts unlocked
    assertTrue(read("dbs/orcl.log").contains("/sysman/admin/emdrep/sql/emreposcre.sql " + m_home
                                             + " SYSMAN sysman1 TEMP OFF"));
    assertTrue(read("dbs/orcl.log").contains("get_view_user_creds"));
    assertTrue(read("dbs/orcl.db").contains("user DBSNMP dbs OPEN\n"));
    assertTrue(read("dbs/orcl.db").contains("user SYSMAN sysman1 OPEN\n"));

    // the ports picked agree in every file
    String http = find(OC4J + "http-web-site.xml", "<web-site port=\"(\\d+)\"");
    // The agent port is captured from EMD_URL, while the HTTP port must equal the one in
    // REPOSITORY_URL, so the agent uploads to the console this run set up.
    String agent = find(EMD, "EMD_URL=http://h1:(\\d+)/emd/main/");
    assertEquals(http, find(EMD, "REPOSITORY_URL=http://h1:(\\d+)/em/upload"));
    assertTrue(read("install/portlist.ini").contains("DB Control HTTP Port (orcl) = " + http + "\n"
                                                     + "Agent Port (orcl) = " + agent));
    assertTrue(read("install/readme.txt").contains("http://h1:" + http + "/em"));
    assertTrue(read(EMD).contains("emd_email_address=dba@h1.example"));
    assertTrue(read("sysman/admin/emdrep/sql/repos_vars.sql").contains("EMAIL_ADDRESS = dba@h1.example"));

    String targets = read("h1_orcl/sysman/emd/targets.xml");
    // (?s) lets .* span lines; the database target's properties must follow its TYPE attribute in
    // the order MachineName, Port, SID.
    assertTrue(targets, targets.matches("(?s).*TYPE=\"oracle_database\">\\s*<Property NAME=\"MachineName\" "
        + "VALUE=\"h1\"/>\\s*<Property NAME=\"Port\" VALUE=\"1521\"/>\\s*<Property NAME=\"SID\" VALUE=\"orcl\"/>.*"));
    assertTrue(targets.contains("<Target NAME=\"LISTENER_h1\" TYPE=\"oracle_listener\">"));
    String stubs = read("stub.log");
    assertTrue(stubs.contains("emctl start dbconsole"));
    // The backup job carries hour 2 and minute 30 from -BACKUP_HOUR and -BACKUP_MINUTE.
    assertTrue(stubs.contains("'BACKUP_orcl', 'Backup Job', 2, 30, 'YES'"));
  }

  @Test
  public void deconfigureRemovesTheConsoleAndDropsTheRepository() throws Exception
  {
    // SYSMAN_PWD=sysman1 gives a home that already holds a repository, so -config works without
    // -repos create and -repos drop has something to drop.
    mkhome("SYSMAN_PWD=sysman1");
    assertOk(emca("-config", "dbcontrol", "db", "-DBSNMP_PWD", "dbs", "-SYSMAN_PWD", "sysman1"));
    assertOk(emca("-deconfig", "dbcontrol", "db", "-repos", "drop", "-SYSMAN_PWD", "sysman1"));

    // Deconfigure removes both the state dir h1_orcl and the OC4J console config.
    assertFalse(new File(m_home, "h1_orcl").exists());
    assertFalse(new File(m_home, OC4J).exists());
    // Only orcl's entries leave portlist.ini; the file itself stays readable.
    assertFalse(read("install/portlist.ini").contains("(orcl)"));
    assertTrue(read("stub.log").contains("emctl stop dbconsole"));
    assertTrue(read("dbs/orcl.log").contains("stop_dbms_jobs.sql"));
    assertFalse(read("dbs/orcl.db").contains("user SYSMAN"));
  }

  @Test
  public void repositoryAloneIsCreatedRecreatedAndDropped() throws Exception
  {
    mkhome("");
    // Dropping before any repository exists is refused.
    String refused = emca("-repos", "drop", "-SYSMAN_PWD", "sm");
    assertFailed(refused, ResourceBundleManager.getString("ERROR_DROP_REPOS"));
    assertOk(emca("-repos", "create", "-SYSMAN_PWD", "sm"));
    refused = emca("-repos", "create", "-SYSMAN_PWD", "sm");
    assertFailed(refused, ResourceBundleManager.getString("ERROR_REPOS_EXISTS"));

    // recreate sets SYSMAN's password to the one given, so sm2 replaces sm.
    assertOk(emca("-repos", "recreate", "-SYSMAN_PWD", "sm2"));
    assertTrue(read("dbs/orcl.db").contains("user SYSMAN sm2 OPEN"));
    assertOk(emca("-repos", "drop", "-SYSMAN_PWD", "sm2"));
    assertFalse(read("dbs/orcl.db").contains("user SYSMAN"));
  }

  @Test
  public void reconfiguredPortsMoveEveryFile() throws Exception
  {
    mkhome("SYSMAN_PWD=sysman1");
    assertOk(emca("-config", "dbcontrol", "db", "-DBSNMP_PWD", "dbs", "-SYSMAN_PWD", "sysman1"));
    // With the log from -config gone, startsWith can prove the console is stopped before anything
    // else the reconfig does.
    new File(m_home, "stub.log").delete();
    assertOk(emca("-reconfig", "ports", "-DBCONTROL_HTTP_PORT", "5511", "-AGENT_PORT", "1841",
                  "-RMI_PORT", "5531", "-JMS_PORT", "5551"));

    // Each port lands in its files: the agent port in EMD_URL, the HTTP port in REPOSITORY_URL and
    // http-web-site.xml, RMI and JMS in their own OC4J files.
    assertEquals("1841", find(EMD, "EMD_URL=http://h1:(\\d+)/"));
    assertEquals("5511", find(EMD, "REPOSITORY_URL=http://h1:(\\d+)/"));
    assertEquals("5511", find(OC4J + "http-web-site.xml", "port=\"(\\d+)\""));
    assertEquals("5531", find(OC4J + "rmi.xml", "port=\"(\\d+)\""));
    assertEquals("5551", find(OC4J + "jms.xml", "port=\"(\\d+)\""));
    assertTrue(read("install/portlist.ini").contains("DB Control HTTP Port (orcl) = 5511\nAgent Port (orcl) = 1841"));
    String stubs = read("stub.log");
    assertTrue(stubs, stubs.startsWith("emctl stop dbconsole") && stubs.contains("emctl start dbconsole"));
  }

  @Test
  public void mistakesEndInTheirMessages() throws Exception
  {
    mkhome("");
    // new ports without DB Control make no console
    assertOk(emca("-reconfig", "ports", "-DBCONTROL_HTTP_PORT", "5614"));
    assertFalse(new File(m_home, OC4J).exists());

    // The trailing space lets each case append its own pairs before the whole line is split on
    // single spaces.
    String config = "-config dbcontrol db -repos create -DBSNMP_PWD dbs -SYSMAN_PWD sm ";
    // nodb names a database the home does not have.
    assertFailed(emca((config + "-SID nodb").split(" ")),
                 ResourceBundleManager.getString("DATABASE_UNAVAILABLE"));
    assertFailed(emca((config + "-EMAIL_ADDRESS nobody -MAIL_SERVER_NAME smtp").split(" ")),
                 ResourceBundleManager.getString("INVALID_PARAM_VALUE", new String[] { "nobody", "EMAIL_ADDRESS" }));
    assertFailed(emca((config + "-AGENT_PORT abc").split(" ")),
                 ResourceBundleManager.getString("INVALID_PARAM_VALUE", new String[] { "abc", "AGENT_PORT" }));
    // None of the three refused runs created SYSMAN, so these checks happen before the repository
    // is built.
    assertFalse(read("dbs/orcl.db").contains("user SYSMAN"));

    // Port 0 lets the system pick a free port; keeping the socket open keeps that port busy while
    // the run tries to use it.
    ServerSocket busy = new ServerSocket(0);
    String result;
    try
    {
      result = emca((config + "-DBCONTROL_HTTP_PORT " + busy.getLocalPort()).split(" "));
    }
    finally
    {
      // Closed in finally so the port is released even when emca throws.
      busy.close();
    }
    assertFailed(result, ResourceBundleManager.getString("ERROR_CANNOT_START_OMS"));
    // getLocalPort still gives the bound port after close, so the message must name it, as in
    // DBCONTROL_HTTP_PORT:40123.
    assertTrue(result, result.contains("DBCONTROL_HTTP_PORT:" + busy.getLocalPort()));
  }
}
