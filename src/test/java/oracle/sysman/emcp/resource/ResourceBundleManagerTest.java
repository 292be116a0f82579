/*
 * Checks that ResourceBundleManager.getString fills the {n} placeholders of a text with its
 * arguments. It also checks that a key with no text falls back to the key itself.
 */
package oracle.sysman.emcp.resource;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResourceBundleManagerTest
{
  @Test
  public void substitutesArgumentsAsPlainText()
  {
    assertEquals("DB Control HTTP Port (orcl)",
                 ResourceBundleManager.getString("EM_HTTP_PORT", new String[] {"orcl"}));
    // An apostrophe or a brace in an argument comes out as given.
    assertEquals("1) Set the environment variable ORACLE_SID to it's {1}",
                 ResourceBundleManager.getString("SET_ENV_VARIABLE",
                                                 new String[] {"1)", "ORACLE_SID", "it's {1}"}));
  }

  @Test
  public void missingKeyIsItsOwnText()
  {
    assertEquals("AGENT_PORT", ResourceBundleManager.getString("AGENT_PORT"));
    // The missing key serves as its own pattern, so its {0} is still filled: "x" gives "No such
    // text x".
    assertEquals("No such text x", ResourceBundleManager.getString("No such text {0}",
                                                                   new String[] {"x"}));
  }
}
