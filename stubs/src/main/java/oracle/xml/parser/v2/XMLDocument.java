package oracle.xml.parser.v2;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the vendor XML parser's document: a parsed document that answers XPath queries
 * through the JDK's XPath. Only the call the project makes.
 */
public class XMLDocument
{
  private Document m_doc;

  XMLDocument(Document doc)
  {
    m_doc = doc;
  }

  /**
   * @param xpath an XPath expression, e.g. "//web-site"
   * @return the nodes it selects, in document order
   */
  public NodeList selectNodes(String xpath) throws XPathExpressionException
  {
    return (NodeList) XPathFactory.newInstance().newXPath()
                                  .evaluate(xpath, m_doc, XPathConstants.NODESET);
  }
}
