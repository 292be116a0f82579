package oracle.xml.parser.v2;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Stand-in for the vendor XML parser's DOM parser: hands on to the JDK's parser. Only the calls
 * the project makes.
 */
public class DOMParser
{
  private boolean m_validating = false;
  private boolean m_standalone = false;
  private XMLDocument m_doc = null;

  /**
   * @param mode 0 for a non-validating parse, any other value to validate against the DTD
   */
  public void setValidationMode(int mode)
  {
    m_validating = (mode != 0);
  }

  /**
   * Only "oracle.xml.parser.XMLParser.Standalone" is known: Boolean.TRUE makes the parse ignore an
   * external DTD that the document refers to. Other attributes are ignored.
   */
  public void setAttribute(String name, Object value)
  {
    if ("oracle.xml.parser.XMLParser.Standalone".equals(name))
      m_standalone = Boolean.TRUE.equals(value);
  }

  public void parse(Reader in) throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setValidating(m_validating);
    if (m_standalone)
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    m_doc = new XMLDocument(f.newDocumentBuilder().parse(new InputSource(in)));
  }

  /**
   * @return the document of the last parse, or null before one
   */
  public XMLDocument getDocument()
  {
    return m_doc;
  }
}
