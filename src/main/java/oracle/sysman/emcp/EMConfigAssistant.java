package oracle.sysman.emcp;

import java.util.Arrays;
import java.util.List;

import oracle.sysman.emcp.exception.EMConfigException;
import oracle.sysman.emcp.resource.ResourceBundleManager;

/**
 * The start of the configuration assistant: parses the command line that
 * ParamsManager.getEMCAScript composes into the flags and parameters of
 * ParamsManager, then runs EMConfig.perform().
 * <p>
 * Form: <code>&lt;mode&gt; [words] [-repos create|recreate|drop] [-silent]
 * [-cluster] [-backup] [-respFile file] [-KEY value ...]</code>, for example
 * <code>-config dbcontrol db -repos create -silent -SID orcl -PORT 1521</code>.
 * The exit status is 0 on success or warning and 1 on error.
 */
public class EMConfigAssistant
{
  /**
   * Tokens that set the ParamsManager flag of the same name: the mode and
   * option flags and the words that ParamsManager.resetFlags registers.
   * "-deleteInstMode" is left out: the steps set it, not the user.
   */
  private static final List<String> FLAGS = Arrays.asList(new String[]
  { "-config", "-deconfig", "-upgrade", "-restore", "-reconfig", "-addInst",
    "-deleteInst", "-updateProps", "-updateTargets", "-stopDBControl",
    "-startDBControl", "-displayConfig", "-cluster", "-backup", "-silent",
    "-view", "dbcontrol", "centralAgent", "ports", "db", "asm", "lsnr" });

  /**
   * The repository operations that may follow -repos; each is a flag that
   * getReposModeScript reads back.
   */
  private static final List<String> REPOS_OPS = Arrays.asList(new String[]
  { "create", "recreate", "drop" });

  public static void main(String[] args)
  {
    System.exit(run(args));
  }

  /**
   * Parses args, performs the operation and prints a warning; an error reaches the console
   * through the log.
   *
   * @return 0 on success or warning, 1 on error
   */
  static int run(String[] args)
  {
    // Messages of INFO and above, the log location among them, go to the console.
    ParamsManager.setConsoleLogging(true);
    try
    {
      if (!parseCmdLineArgs(args))
      {
        System.err.println(ResourceBundleManager.getString("INCORRECT_USAGE"));
        return 1;
      }
      new EMConfig().perform();
    }
    catch (EMConfigException e)
    {
      if (e.isWarning())
      {
        System.out.println(e.getWarningMessage());
        return 0;
      }
      // EMConfig.perform has logged the error at SEVERE, which the console shows
      return 1;
    }
    catch (Exception e)
    {
      // the response file could not be loaded
      System.err.println(e.getMessage());
      return 1;
    }
    return 0;
  }

  /**
   * Sets the flags of the leading mode, words and options, then the
   * parameters of the "-KEY value" pairs that follow, in the manner of
   * TargetManager.parseCmdLineArgs. "-respFile file" loads the file through
   * ParamsManager.load at its place among the pairs, so later pairs win.
   *
   * @return false when the pairs are incomplete
   * @throws Exception when the response file cannot be loaded
   */
  static boolean parseCmdLineArgs(String[] args) throws Exception
  {
    int i = 0;
    for (; i < args.length; i++)
    {
      String arg = args[i];
      if (FLAGS.contains(arg))
        ParamsManager.setFlag(arg, true);
      // getOperType writes "all" for dbcontrol with centralAgent
      else if ("all".equals(arg))
      {
        ParamsManager.setFlag("dbcontrol", true);
        ParamsManager.setFlag("centralAgent", true);
      }
      // getDBType writes "db_asm" for db with asm
      else if ("db_asm".equals(arg))
      {
        ParamsManager.setFlag("db", true);
        ParamsManager.setFlag("asm", true);
      }
      else if ("-repos".equals(arg))
      {
        // First on the line -repos is the mode; after -config or -deconfig it
        // only introduces the repository operation.
        if (i == 0)
          ParamsManager.setFlag("-repos", true);
        if (i + 1 < args.length && REPOS_OPS.contains(args[i + 1]))
          ParamsManager.setFlag(args[++i], true);
      }
      else
        break;
    }

    // The rest are "-KEY value" pairs.
    if ((args.length - i) % 2 != 0)
      return false;
    for (; i < args.length; i += 2)
    {
      if (!args[i].startsWith("-"))
        return false;
      String key = args[i].substring(1);
      if ("respFile".equals(key))
        ParamsManager.load(args[i + 1]);
      else
        ParamsManager.setParam(key, args[i + 1]);
    }
    return true;
  }
}
