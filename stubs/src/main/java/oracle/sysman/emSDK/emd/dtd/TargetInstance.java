package oracle.sysman.emSDK.emd.dtd;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the agent SDK's target instance: one target of an agent's targets.xml, with its
 * type, name, properties and composite memberships. toXML and fromXML are the stand-in's own:
 * TargetInstaller uses them to write and read the Target element (format: see
 * oracle.sysman.emSDK.conf.TargetInstaller).
 */
public class TargetInstance
{
  private String m_type;
  private String m_name;
  private TargetProperties m_props = new TargetProperties();
  private List<CompositeTarget> m_memberships = new ArrayList<CompositeTarget>();

  public TargetInstance(String type, String name)
  {
    m_type = type;
    m_name = name;
  }

  public String getName()
  {
    return m_name;
  }

  public String getType()
  {
    return m_type;
  }

  /**
   * @return the target's properties themselves: changes to them change the target
   */
  public TargetProperties getProperties()
  {
    return m_props;
  }

  public String getProperty(String name)
  {
    return m_props.getValue(name);
  }

  public void setProperties(TargetProperties props)
  {
    m_props = props;
  }

  public void addMembership(CompositeTarget composite)
  {
    m_memberships.add(composite);
  }

  /**
   * @return a Target element of doc holding this target (stand-in's own)
   */
  public Element toXML(Document doc)
  {
    Element target = doc.createElement("Target");
    target.setAttribute("TYPE", m_type);
    target.setAttribute("NAME", m_name);
    m_props.write(target);
    if (!m_memberships.isEmpty())
    {
      Element cm = doc.createElement("CompositeMembership");
      for (CompositeTarget c : m_memberships)
      {
        Element m = doc.createElement("MemberOf");
        m.setAttribute("TYPE", c.m_type);
        m.setAttribute("NAME", c.m_name);
        m.setAttribute("ASSOCIATION", c.m_association);
        cm.appendChild(m);
      }
      target.appendChild(cm);
    }
    return target;
  }

  /**
   * @return the target that a Target element holds (stand-in's own)
   */
  public static TargetInstance fromXML(Element target)
  {
    TargetInstance t = new TargetInstance(target.getAttribute("TYPE"), target.getAttribute("NAME"));
    t.m_props.read(target);
    NodeList list = target.getElementsByTagName("MemberOf");
    for (int i = 0; i < list.getLength(); i++)
    {
      Element m = (Element) list.item(i);
      t.addMembership(new CompositeTarget(m.getAttribute("TYPE"), m.getAttribute("NAME"),
                                          m.getAttribute("ASSOCIATION")));
    }
    return t;
  }
}
