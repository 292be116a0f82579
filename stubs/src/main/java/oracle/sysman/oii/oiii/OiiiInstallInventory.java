package oracle.sysman.oii.oiii;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the installer's central inventory: the Oracle homes it lists and the components
 * installed in each.
 *
 * The central inventory is a directory (the pointer file's inventory_loc, see OiipgPropertyLoader)
 * whose ContentsXML/inventory.xml lists the homes:
 * <pre>
 * &lt;INVENTORY&gt;
 *   &lt;HOME_LIST&gt;
 *     &lt;HOME NAME="db_home1" LOC="/u01/db" IDX="1"/&gt;
 *     &lt;HOME NAME="agent10g" LOC="/u01/agent" IDX="2" REMOVED="T"&gt;
 *       &lt;NODE_LIST&gt;&lt;NODE NAME="node1"/&gt;&lt;NODE NAME="node2"/&gt;&lt;/NODE_LIST&gt;
 *     &lt;/HOME&gt;
 *   &lt;/HOME_LIST&gt;
 * &lt;/INVENTORY&gt;
 * </pre>
 * LOC is the home's location, IDX its index (a whole number), REMOVED="T" marks a home that was
 * removed, and NODE_LIST names the cluster nodes of a cluster home (none outside a cluster).
 * Each home's inventory/ContentsXML/comps.xml lists its components with their versions:
 * <pre>
 * &lt;PRD_LIST&gt;
 *   &lt;TL_LIST&gt;
 *     &lt;COMP NAME="oracle.sysman.top.agent" VER="10.2.0.1.0"/&gt;
 *     &lt;COMP NAME="oracle.sysman.agent.core" VER="10.2.0.1.0"/&gt;
 *   &lt;/TL_LIST&gt;
 * &lt;/PRD_LIST&gt;
 * </pre>
 * Every COMP element of the file counts, wherever it stands.
 */
public class OiiiInstallInventory
{
  private Vector m_homes;

  /**
   * An inventory of the given homes (OiiiOracleHomeInfo).
   */
  public OiiiInstallInventory(Vector homes)
  {
    m_homes = homes;
  }

  public Vector getHomes()
  {
    return m_homes;
  }

  /**
   * The home of the given location, or null when the inventory does not list it.
   */
  public OiiiOracleHomeInfo getHomeWithLocation(String location)
  {
    for (OiiiOracleHomeInfo ohi : (Vector<OiiiOracleHomeInfo>) m_homes)
      if (samePath(ohi.getLocation(), location))
        return ohi;
    return null;
  }

  /**
   * The components (OiiiCompInvEntry) of the home of the given index, read from its comps.xml;
   * empty when the home is unknown or its comps.xml cannot be read.
   */
  public Vector getAllCompsVect(int index)
  {
    for (OiiiOracleHomeInfo ohi : (Vector<OiiiOracleHomeInfo>) m_homes)
    {
      if (ohi.getIndex() != index)
        continue;
      File comps = new File(ohi.getLocation(), "inventory" + File.separator + "ContentsXML"
        + File.separator + "comps.xml");
      try (InputStream in = new FileInputStream(comps))
      {
        return loadCompsFromStream(1, in, OiiiInstallXMLStreamReader.getReader());
      }
      catch (IOException e)
      {
        return new Vector();
      }
    }
    return new Vector();
  }

  /**
   * The components of the given name in the home of the given index.
   */
  public Vector getCompInvEntries(String name, int index)
  {
    Vector comps = new Vector();
    for (OiiiCompInvEntry cie : (Vector<OiiiCompInvEntry>) getAllCompsVect(index))
      if (cie.getCompInstallID().equals(name))
        comps.add(cie);
    return comps;
  }

  /**
   * Reads the components (OiiiInstallCompInvEntry) of a comps.xml stream. The mode argument is
   * not used.
   */
  public Vector loadCompsFromStream(int mode, InputStream in, OiiiInstallXMLStreamReader reader)
    throws IOException
  {
    Vector comps = new Vector();
    NodeList nl = reader.read(in).getElementsByTagName("COMP");
    for (int i = 0; i < nl.getLength(); i++)
    {
      Element e = (Element) nl.item(i);
      comps.add(new OiiiInstallCompInvEntry(e.getAttribute("NAME"), e.getAttribute("VER")));
    }
    return comps;
  }

  /**
   * Reads the homes (OiiiOracleHomeInfo) of an inventory.xml stream; they are returned, not added
   * to this inventory.
   */
  public Vector loadHomesFromStream(InputStream in, OiiiInstallXMLStreamReader reader)
    throws IOException
  {
    Vector homes = new Vector();
    NodeList nl = reader.read(in).getElementsByTagName("HOME");
    for (int i = 0; i < nl.getLength(); i++)
    {
      Element e = (Element) nl.item(i);
      Vector nodes = new Vector();
      NodeList nodeList = e.getElementsByTagName("NODE");
      for (int j = 0; j < nodeList.getLength(); j++)
        nodes.add(((Element) nodeList.item(j)).getAttribute("NAME"));
      int index;
      try
      {
        index = Integer.parseInt(e.getAttribute("IDX").trim());
      }
      catch (NumberFormatException nfe)
      {
        throw new IOException("Bad IDX of home " + e.getAttribute("LOC"), nfe);
      }
      homes.add(new OiiiOracleHomeInfo(e.getAttribute("LOC"), index,
        "T".equalsIgnoreCase(e.getAttribute("REMOVED")), nodes));
    }
    return homes;
  }

  private static boolean samePath(String a, String b)
  {
    try
    {
      return new File(a).getCanonicalFile().equals(new File(b).getCanonicalFile());
    }
    catch (IOException e)
    {
      return a.equals(b);
    }
  }
}
