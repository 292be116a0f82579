package oracle.sysman.emcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.emcp.util.EMCALogManager;
import oracle.sysman.emcp.util.GeneralUtil;

import org.junit.rules.TemporaryFolder;

/**
 * The tests' temporary folder, which resets the assistant's state (ParamsManager, the cached
 * database engine, the system properties of a run) after each test; with the tests' ways to lay
 * out a home by stubs/mkhome.sh and to run the start as bin/emca runs it.
 */
class StubHome extends TemporaryFolder
{
  @Override
  protected void after()
  {
    GeneralUtil.endSQLEngine();
    ParamsManager.clearParams();
    for (String p : new String[] { "ORACLE_HOME", "EMCA_INVPTR_LOC", "ORACLE_HOSTNAME", "ORACLE_SID" })
      System.clearProperty(p);
    super.after();
  }

  /** Makes the home the run's ORACLE_HOME, with its own inventory pointer file; returns it. */
  static String use(String home)
  {
    System.setProperty("ORACLE_HOME", home);
    System.setProperty("EMCA_INVPTR_LOC", home + "/oraInst.loc");
    return home;
  }

  /** Lays out the home dir with the SIDs (none: orcl); env holds the script's NAME=value words. */
  static void mkhome(String dir, String env, String... sids) throws Exception
  {
    List<String> cmd = new ArrayList<String>(Arrays.asList("sh", "stubs/mkhome.sh", dir));
    cmd.addAll(Arrays.asList(sids));
    ProcessBuilder pb = new ProcessBuilder(cmd);
    Matcher m = Pattern.compile("(\\w+)=(\\S*)").matcher(env);
    while (m.find())
      pb.environment().put(m.group(1), m.group(2));
    assertEquals(0, pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
  }

  /**
   * Runs the start on fresh state, the words of line put before the first pair (-NAME) of args;
   * returns "status|what went to System.err", the console's log messages among it.
   */
  static String run(String line, String... args)
  {
    List<String> all = new ArrayList<String>(Arrays.asList(args));
    int firstPair = 0;
    while (firstPair < args.length && !args[firstPair].matches("-[A-Z].*"))
      firstPair++;
    all.addAll(firstPair, Arrays.asList(line.split(" ")));
    ParamsManager.clearParams();
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setErr(new PrintStream(out, true));
    // the console's log handler keeps the System.err of its start
    Logger root = EMCALogManager.getLogger().getParent();
    StreamHandler console = new StreamHandler(out, new SimpleFormatter());
    console.setLevel(Level.INFO);
    root.addHandler(console);
    try
    {
      int status = EMConfigAssistant.run(all.toArray(new String[all.size()]));
      console.flush();
      return status + "|" + out;
    }
    finally
    {
      root.removeHandler(console);
      System.setErr(err);
    }
  }

  static void assertOk(String result)
  {
    assertTrue(result, result.startsWith("0|"));
  }

  /**
   * Runs the main class with its arguments in a fresh JVM on the home and the cluster description,
   * as bin/emca runs it; checks its status, returns its output.
   */
  static String java(int status, String home, File cluster, String... mainAndArgs) throws Exception
  {
    List<String> cmd = new ArrayList<String>(Arrays.asList(
      System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
      "-cp", System.getProperty("java.class.path"), "-DORACLE_HOME=" + home,
      "-DEMCA_INVPTR_LOC=" + home + "/oraInst.loc", "-DEMCA_CLUSTER_FILE=" + cluster));
    cmd.addAll(Arrays.asList(mainAndArgs));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.getInputStream().transferTo(out);
    assertEquals(out.toString(), status, p.waitFor());
    return out.toString();
  }
}
