package oracle.sysman.emSDK.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the agent SDK's configuration reader. Only the call the project makes: the
 * properties of a file.
 */
public class ConfigManager
{
  /**
   * @param file the properties file
   * @param defaults defaults for keys the file lacks (may be null)
   * @return the file's properties; empty (only the defaults) when the file is missing or unreadable
   */
  public static Properties processProperties(String file, Properties defaults)
  {
    Properties props = new Properties(defaults);
    try
    {
      InputStream in = new FileInputStream(file);
      try
      {
        props.load(in);
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException e)
    {
      // missing or unreadable: nothing is loaded
    }
    return props;
  }
}
