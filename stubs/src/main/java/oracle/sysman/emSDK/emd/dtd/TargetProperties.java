package oracle.sysman.emSDK.emd.dtd;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the agent SDK's target properties: named values of a target, in the order they
 * were set, each marked encrypted or not. The stand-in stores values as given; "encrypted" is a
 * flag kept in targets.xml (ENCRYPTED="TRUE"), not a cipher. Format: see
 * oracle.sysman.emSDK.conf.TargetInstaller.
 */
public class TargetProperties
{
  private Map<String, String> m_values = new LinkedHashMap<String, String>();
  private Set<String> m_encrypted = new HashSet<String>();

  public TargetProperties()
  {
  }

  /**
   * @return the value, or null when the property is not set
   */
  public String getValue(String name)
  {
    return m_values.get(name);
  }

  /**
   * Sets a value; a property already marked encrypted stays so.
   */
  public void setValue(String name, String value)
  {
    m_values.put(name, value);
  }

  public void setValue(String name, String value, boolean encrypted)
  {
    m_values.put(name, value);
    if (encrypted)
      m_encrypted.add(name);
    else
      m_encrypted.remove(name);
  }

  /** Appends a Property element per value to the target element (stand-in's own). */
  void write(Element target)
  {
    for (Map.Entry<String, String> e : m_values.entrySet())
    {
      Element p = target.getOwnerDocument().createElement("Property");
      p.setAttribute("NAME", e.getKey());
      if (e.getValue() != null)
        p.setAttribute("VALUE", e.getValue());
      if (m_encrypted.contains(e.getKey()))
        p.setAttribute("ENCRYPTED", "TRUE");
      target.appendChild(p);
    }
  }

  /** Reads the Property children of a target element (stand-in's own). */
  void read(Element target)
  {
    NodeList list = target.getChildNodes();
    for (int i = 0; i < list.getLength(); i++)
    {
      if (!(list.item(i) instanceof Element) || !"Property".equals(list.item(i).getNodeName()))
        continue;
      Element p = (Element) list.item(i);
      setValue(p.getAttribute("NAME"), p.hasAttribute("VALUE") ? p.getAttribute("VALUE") : null,
               "TRUE".equalsIgnoreCase(p.getAttribute("ENCRYPTED")));
    }
  }
}
