/*
 * Writes a listener.ora holding two listeners and checks that getListenerTarget picks one by its
 * port number. LISTENER has an IPC address and a TCP address on 1521 inside a DESCRIPTION_LIST,
 * while LSNR2 has one TCP address on 1522. A comment, a SID_LIST_ entry and a TRACE_ entry sit
 * among them.
 */
package oracle.sysman.emcp.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListenerTargetDiscoveryTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String writeListenerOra() throws Exception
  {
    File dir = tmp.newFolder("admin");
    Files.write(new File(dir, "listener.ora").toPath(), String.join("\n",
      "# two listeners",
      "SID_LIST_LISTENER = (SID_LIST = (SID_DESC = (SID_NAME = orcl)(ORACLE_HOME = /oh)))",
      "LISTENER =",
      "  (DESCRIPTION_LIST =",
      "    (DESCRIPTION =",
      "      (ADDRESS = (PROTOCOL = IPC)(KEY = EXTPROC1))",
      "      (ADDRESS = (PROTOCOL = TCP)(HOST = host1)(PORT = 1521))))",
      "TRACE_LEVEL_LISTENER = OFF",
      "LSNR2 = (DESCRIPTION = (ADDRESS = (PROTOCOL = TCP)(HOST = host1)(PORT = 1522)))",
      "").getBytes());
    // The returned directory is the one passed to getListenerTarget as where listener.ora lives.
    return dir.getPath();
  }

  @Test
  public void findsTheListenerOfThePort() throws Exception
  {
    String dir = writeListenerOra();
    ListenerTargetDiscovery.ListenerTarget l =
      ListenerTargetDiscovery.getListenerTarget("1522", dir, "/oh", "host1", "vip1");
    // The target name joins listener name and host with "_": LSNR2 on host1 gives LSNR2_host1. The
    // fifth argument, vip1, becomes the machine name.
    assertEquals("LSNR2", l.getListenerName());
    assertEquals("LSNR2_host1", l.getTargetName());
    assertEquals("vip1", l.getMachineName());
    assertEquals("LISTENER",
                 ListenerTargetDiscovery.getListenerTarget("1521", dir, "/oh", "host1").getListenerName());
  }

  @Test
  public void noListenerForAPortNoneServes() throws Exception
  {
    // No listener serves port 1600, so the lookup is expected to give null rather than a target.
    assertNull(ListenerTargetDiscovery.getListenerTarget("1600", writeListenerOra(), "/oh", "host1"));
  }
}
