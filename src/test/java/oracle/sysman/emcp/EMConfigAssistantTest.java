/*
 * Checks EMConfigAssistant.parseCmdLineArgs together with ParamsManager.getEMCAScript: a composed
 * line must parse back to itself, pairs after -respFile override the file, and broken or refused
 * lines end as incorrect usage through StubHome.run. ParamsManager's static state is cleared in
 * setUp and between steps, since every test writes to it.
 */
package oracle.sysman.emcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.regex.Pattern;

import oracle.sysman.emcp.resource.ResourceBundleManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class EMConfigAssistantTest
{
  @Rule
  public StubHome home = new StubHome();

  @Before
  public void setUp()
  {
    // Each test's temporary root serves as ORACLE_HOME.
    System.setProperty("ORACLE_HOME", home.getRoot().getPath());
    ParamsManager.clearParams();
  }

  /**
   * Parses the line that getEMCAScript composes now (without the executable)
   * into fresh ParamsManager state and checks that it composes the same line.
   */
  private static void assertParsesBack() throws Exception
  {
    String line = ParamsManager.getEMCAScript();
    // The first token is skipped by copyOfRange below, so only the flags, modes and pairs reach
    // the parser.
    String[] tokens = line.trim().split("\\s+");
    ParamsManager.clearParams();
    assertTrue(EMConfigAssistant.parseCmdLineArgs(Arrays.copyOfRange(tokens, 1, tokens.length)));
    // Equal lines show that parsing then composing loses and adds nothing for this set of flags.
    assertEquals(line, ParamsManager.getEMCAScript());
    ParamsManager.clearParams();
  }

  @Test
  public void composedLinesParseBack() throws Exception
  {
    // "-config all db_asm -repos recreate -silent -cluster -backup -KEY value .."
    for (String flag : new String[] { "-config", "dbcontrol", "centralAgent", "db", "asm",
                                      "recreate", "-cluster", "-backup" })
      ParamsManager.setFlag(flag, true);
    ParamsManager.setParam("ORACLE_HOME", home.getRoot().getPath());
    ParamsManager.setParam("SID", "orcl");
    ParamsManager.setParam("PORT", "1521");
    assertParsesBack();

    // -repos as the mode: "-repos drop -silent -SID orcl"
    ParamsManager.setFlag("-repos", true);
    ParamsManager.setFlag("drop", true);
    ParamsManager.setParam("SID", "orcl");
    assertParsesBack();
  }

  @Test
  public void laterPairsOverrideTheResponseFile() throws Exception
  {
    File resp = home.newFile("resp.properties");
    FileWriter w = new FileWriter(resp);
    w.write("SID=a\nPORT=1521\n");
    w.close();
    // The file gives SID=a and PORT=1521; -SID b comes later and wins, while PORT keeps the file's
    // value since nothing later sets it.
    assertTrue(EMConfigAssistant.parseCmdLineArgs(new String[]
      { "-config", "dbcontrol", "db", "-respFile", resp.getPath(), "-SID", "b" }));
    assertEquals("b", ParamsManager.getParam("SID"));
    assertEquals("1521", ParamsManager.getParam("PORT"));
  }

  @Test
  public void incompletePairIsIncorrectUsage()
  {
    // -SID is last, with no value to pair.
    String result = StubHome.run("-config dbcontrol db -SID");
    assertTrue(result, result.startsWith("1|" + ResourceBundleManager.getString("INCORRECT_USAGE")));
  }

  @Test
  public void refusedCombinationIsIncorrectUsage()
  {
    // validateFlags refuses -backup with -deconfig; the console shows the error once
    String result = StubHome.run("-deconfig dbcontrol db -backup -silent -SID orcl -DB_UNIQUE_NAME orcl");
    assertTrue(result, result.startsWith("1|"));
    // The limit -1 keeps trailing empty parts, so exactly 2 parts means the message appears once;
    // twice would give 3.
    String[] parts = result.split(Pattern.quote(ResourceBundleManager.getString("INCORRECT_USAGE")), -1);
    assertEquals(result, 2, parts.length);
  }
}
