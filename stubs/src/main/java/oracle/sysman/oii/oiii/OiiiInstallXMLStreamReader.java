package oracle.sysman.oii.oiii;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Stand-in for the installer's reader of inventory XML files: parses a stream with the JDK's DOM
 * parser.
 */
public class OiiiInstallXMLStreamReader
{
  public static OiiiInstallXMLStreamReader getReader()
  {
    return new OiiiInstallXMLStreamReader();
  }

  Document read(InputStream in) throws IOException
  {
    try
    {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
    catch (IOException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new IOException(e.getMessage(), e);
    }
  }
}
