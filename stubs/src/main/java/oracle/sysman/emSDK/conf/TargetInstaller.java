package oracle.sysman.emSDK.conf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.sysman.emSDK.emd.dtd.TargetInstance;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the agent SDK's target installer: lists, adds, deletes and modifies the targets of
 * an agent home's targets.xml, using the JDK's DOM. The file is
 * &lt;home&gt;/sysman/emd/targets.xml, home being the one given, else the system property EMHOME,
 * else the system property ORACLE_HOME (an empty value counts as unset).
 *
 * <p>The stand-in's targets.xml format (the stand-in home's files use it):
 * <pre>
 * &lt;Targets&gt;
 *   &lt;Target TYPE="oracle_database" NAME="orcl"&gt;
 *     &lt;Property NAME="Port" VALUE="1521"/&gt;
 *     &lt;Property NAME="password" VALUE="secret" ENCRYPTED="TRUE"/&gt;
 *     &lt;CompositeMembership&gt;
 *       &lt;MemberOf TYPE="rac_database" NAME="db" ASSOCIATION="cluster_member"/&gt;
 *     &lt;/CompositeMembership&gt;
 *   &lt;/Target&gt;
 * &lt;/Targets&gt;
 * </pre>
 * Targets are Target elements of the root, in document order; a target is known by TYPE and NAME.
 * A Property without VALUE has no value. ENCRYPTED="TRUE" only marks a value as secret: the
 * stand-in stores values as written. CompositeMembership is present only when the target is a
 * member of a composite. Comments and other elements are kept when the file is rewritten.
 *
 * <p>The central agents of a home are listed in &lt;home&gt;/sysman/emd/centralagents.lst, one
 * agent home a line (blank lines and lines starting with '#' are skipped).
 */
public class TargetInstaller
{
  private static final String TARGETS_XML = "sysman/emd/targets.xml";
  private static final String CENTRALAGENTS_LST = "sysman/emd/centralagents.lst";

  /**
   * Lists the targets of the home named by EMHOME.
   *
   * @param type the target type, or null for all
   * @return the targets, in document order; empty when targets.xml does not exist
   */
  public static TargetInstance[] listTargets(String type) throws Exception
  {
    return listTargets(type, null);
  }

  /**
   * @param type the target type, or null for all
   * @param emHome the agent home, or null for the one EMHOME names
   */
  public static TargetInstance[] listTargets(String type, String emHome) throws Exception
  {
    Document doc = load(targetsXml(emHome));
    List<TargetInstance> list = new ArrayList<TargetInstance>();
    Element[] targets = targetElements(doc);
    for (int i = 0; i < targets.length; i++)
    {
      if (type == null || type.equals(targets[i].getAttribute("TYPE")))
        list.add(TargetInstance.fromXML(targets[i]));
    }
    return list.toArray(new TargetInstance[list.size()]);
  }

  /**
   * As listTargets(type, emHome); the stand-in does not use the third argument.
   */
  public static TargetInstance[] listTargets(String type, String emHome, boolean flag)
    throws Exception
  {
    return listTargets(type, emHome);
  }

  /**
   * Appends the target to the home named by EMHOME; a target of the same type and name is
   * replaced in place. Creates targets.xml when it does not exist.
   */
  public static void addTarget(TargetInstance target) throws Exception
  {
    File file = targetsXml(null);
    Document doc = load(file);
    Element old = find(doc, target.getType(), target.getName());
    if (old == null)
      doc.getDocumentElement().appendChild(target.toXML(doc));
    else
      old.getParentNode().replaceChild(target.toXML(doc), old);
    save(doc, file);
  }

  /**
   * Removes the target of that type and name from the home named by EMHOME; nothing happens when
   * there is none.
   */
  public static void deleteTarget(String type, String name) throws Exception
  {
    File file = targetsXml(null);
    Document doc = load(file);
    Element old = find(doc, type, name);
    if (old != null)
    {
      old.getParentNode().removeChild(old);
      save(doc, file);
    }
  }

  public static void modifyTarget(TargetInstance target) throws Exception
  {
    modifyTarget(target, null);
  }

  /**
   * Rewrites the target of the same type and name with the target's properties and memberships.
   *
   * @param emHome the agent home, or null for the one EMHOME names
   * @throws Exception when the home has no such target
   */
  public static void modifyTarget(TargetInstance target, String emHome) throws Exception
  {
    File file = targetsXml(emHome);
    Document doc = load(file);
    Element old = find(doc, target.getType(), target.getName());
    if (old == null)
      throw new Exception("Target " + target.getName() + " of type " + target.getType()
                          + " not found in " + file);
    old.getParentNode().replaceChild(target.toXML(doc), old);
    save(doc, file);
  }

  /**
   * @return the central agent homes listed for the home named by EMHOME; empty when there is no
   * list
   */
  public static String[] getCentralAgentHomes() throws Exception
  {
    File file = new File(home(null), CENTRALAGENTS_LST);
    List<String> homes = new ArrayList<String>();
    if (file.isFile())
    {
      BufferedReader in = new BufferedReader(new FileReader(file));
      try
      {
        String line;
        while ((line = in.readLine()) != null)
        {
          line = line.trim();
          if (line.length() != 0 && !line.startsWith("#"))
            homes.add(line);
        }
      }
      finally
      {
        in.close();
      }
    }
    return homes.toArray(new String[homes.size()]);
  }

  /**
   * @return the system property ORACLE_HOSTNAME when set, else this machine's host name
   * ("localhost" when it cannot be found)
   */
  public static String getLocalHost()
  {
    String host = System.getProperty("ORACLE_HOSTNAME");
    if (host != null && host.length() != 0)
      return host;
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (IOException e)
    {
      return "localhost";
    }
  }

  private static String home(String emHome) throws Exception
  {
    String home = emHome;
    if (home == null || home.length() == 0)
      home = System.getProperty("EMHOME");
    if (home == null || home.length() == 0)
      home = System.getProperty("ORACLE_HOME");
    if (home == null || home.length() == 0)
      throw new Exception("Neither EMHOME nor ORACLE_HOME is set");
    return home;
  }

  private static File targetsXml(String emHome) throws Exception
  {
    return new File(home(emHome), TARGETS_XML);
  }

  /** The document of the file, or a new one with an empty Targets root when there is no file */
  private static Document load(File file) throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    Document doc;
    if (file.isFile())
    {
      doc = f.newDocumentBuilder().parse(file);
      // Layout whitespace goes, so that save lays the file out afresh
      dropBlankText(doc.getDocumentElement());
    }
    else
    {
      doc = f.newDocumentBuilder().newDocument();
      doc.appendChild(doc.createElement("Targets"));
    }
    return doc;
  }

  private static void dropBlankText(Node node)
  {
    Node child = node.getFirstChild();
    while (child != null)
    {
      Node next = child.getNextSibling();
      if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0)
        node.removeChild(child);
      else
        dropBlankText(child);
      child = next;
    }
  }

  private static Element[] targetElements(Document doc)
  {
    List<Element> list = new ArrayList<Element>();
    NodeList children = doc.getDocumentElement().getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node n = children.item(i);
      if (n instanceof Element && "Target".equals(n.getNodeName()))
        list.add((Element) n);
    }
    return list.toArray(new Element[list.size()]);
  }

  private static Element find(Document doc, String type, String name)
  {
    Element[] targets = targetElements(doc);
    for (int i = 0; i < targets.length; i++)
    {
      if (targets[i].getAttribute("TYPE").equals(type) && targets[i].getAttribute("NAME").equals(name))
        return targets[i];
    }
    return null;
  }

  private static void save(Document doc, File file) throws Exception
  {
    file.getParentFile().mkdirs();
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    // The declaration is written by hand: the JDK's serializer puts no line break after it
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    try
    {
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      t.transform(new DOMSource(doc), new StreamResult(out));
    }
    finally
    {
      out.close();
    }
  }
}
