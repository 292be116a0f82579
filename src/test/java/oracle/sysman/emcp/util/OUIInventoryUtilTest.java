/*
 * Builds an inventory in the temporary folder and checks which homes OUIInventoryUtil reports from
 * it. There are three homes, each with a comps.xml of components and versions, an inventory.xml
 * that lists the homes, and an oraInst.loc pointer named through EMCA_INVPTR_LOC. The property is
 * cleared after the test so that later tests don't read this inventory.
 */
package oracle.sysman.emcp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OUIInventoryUtilTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void tearDown()
  {
    // Clears the system property set below, which would otherwise carry this inventory into other
    // tests.
    System.clearProperty("EMCA_INVPTR_LOC");
  }

  private static void write(File f, String text) throws Exception
  {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * A database home with an agent core of 10.2 and a cluster agent home (nodes n1, n2) whose
   * agent is 10.1.0.3; a removed home with a 10.2 agent is never listed.
   */
  @Test
  public void readsAgentHomesByVersionAndNodeLists() throws Exception
  {
    String db = tmp.newFolder("db").getPath();
    String agent = tmp.newFolder("agent").getPath();
    String gone = tmp.newFolder("gone").getPath();
    // Every home gets a bin dir, but only db gets bin/oracle below, and that file is what
    // separates it as a database home.
    for (String h : new String[] { db, agent, gone })
      new File(h, "bin").mkdirs();
    write(new File(db, "bin/oracle"), "");
    // The db home's agent is the component oracle.sysman.agent.core at 10.2.0.1.0, and the agent
    // home's is oracle.sysman.top.agent at 10.1.0.3.0.
    write(new File(db, "inventory/ContentsXML/comps.xml"), "<PRD_LIST><TL_LIST>"
      + "<COMP NAME=\"oracle.server\" VER=\"10.2.0.1.0\"/>"
      + "<COMP NAME=\"oracle.sysman.agent.core\" VER=\"10.2.0.1.0\"/></TL_LIST></PRD_LIST>");
    write(new File(agent, "inventory/ContentsXML/comps.xml"), "<PRD_LIST><TL_LIST>"
      + "<COMP NAME=\"oracle.sysman.top.agent\" VER=\"10.1.0.3.0\"/></TL_LIST></PRD_LIST>");
    write(new File(gone, "inventory/ContentsXML/comps.xml"), "<PRD_LIST><TL_LIST>"
      + "<COMP NAME=\"oracle.sysman.top.agent\" VER=\"10.2.0.1.0\"/></TL_LIST></PRD_LIST>");
    File inv = tmp.newFolder("oraInventory");
    // The agent home carries a NODE_LIST of n1 and n2, and the gone home is marked REMOVED="T".
    write(new File(inv, "ContentsXML/inventory.xml"), "<INVENTORY><HOME_LIST>"
      + "<HOME NAME=\"db\" LOC=\"" + db + "\" IDX=\"1\"/>"
      + "<HOME NAME=\"agent\" LOC=\"" + agent + "\" IDX=\"2\"><NODE_LIST>"
      + "<NODE NAME=\"n1\"/><NODE NAME=\"n2\"/></NODE_LIST></HOME>"
      + "<HOME NAME=\"gone\" LOC=\"" + gone + "\" IDX=\"3\" REMOVED=\"T\"/>"
      + "</HOME_LIST></INVENTORY>");
    File ptr = new File(tmp.getRoot(), "oraInst.loc");
    // The pointer file names the inventory directory in an inventory_loc= line.
    write(ptr, "inventory_loc=" + inv.getPath() + "\n");
    System.setProperty("EMCA_INVPTR_LOC", ptr.getPath());

    // The removed home is left out of both lists, even though it has an agent component.
    assertEquals(Arrays.asList(db, agent), OUIInventoryUtil.getAllOracleHomeLoc(db));
    assertEquals(Arrays.asList(db, agent), OUIInventoryUtil.getAllAgentHomeLoc(db));
    // The version filter keeps only db, because the agent home's component is 10.1.0.3.0.
    assertEquals(Arrays.asList(db), OUIInventoryUtil.getAllAgentHomeLoc(db, "10.2.0.1.0"));
    // a home with bin/oracle is a database home, never a central agent home
    assertEquals(new HashMap(Collections.singletonMap(agent, Boolean.TRUE)),
      OUIInventoryUtil.getAllCentralAgentHomeLoc(db));
    // Under the 10.2 filter the agent home drops out by version and db is excluded as a database
    // home, so the map is empty.
    assertEquals(Collections.emptyMap(), OUIInventoryUtil.getAllCentralAgentHomeLoc(db, "10.2.0.1.0"));
    // The node names come from the agent home's NODE_LIST, and db has none, so its lookup gives
    // null.
    assertArrayEquals(new String[] { "n1", "n2" }, OUIInventoryUtil.getNodeList(db, agent));
    assertNull(OUIInventoryUtil.getNodeList(db, db));
  }
}
