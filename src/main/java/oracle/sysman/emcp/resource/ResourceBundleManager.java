package oracle.sysman.emcp.resource;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the messages of the program in the bundle EMCAMessages.properties of this package.
 * A key that the bundle does not hold stands for itself, so a lookup never fails and never
 * returns null. Placeholders {0}, {1}, .. are replaced by the arguments as plain text.
 *
 * This class is used from static initialisers (the logging set-up among them), so it logs
 * nothing itself.
 */
public class ResourceBundleManager
{
  private static final String BUNDLE_NAME = "oracle.sysman.emcp.resource.EMCAMessages";

  private static ResourceBundle s_bundle = null;

  static
  {
    try
    {
      s_bundle = ResourceBundle.getBundle(BUNDLE_NAME);
    }
    catch (MissingResourceException e)
    {
      // Without the bundle every key stands for itself.
      s_bundle = null;
    }
  }

  /**
   * Returns the text of key, or key itself when the bundle does not hold it.
   */
  public static String getString(String key)
  {
    if (key == null)
      return "";
    if (s_bundle != null)
    {
      try
      {
        return s_bundle.getString(key);
      }
      catch (MissingResourceException e)
      {
        // fall through: the key stands for itself
      }
    }
    return key;
  }

  /**
   * Returns the text of key with {0}, {1}, .. replaced by args[0], args[1], ..; a missing key
   * is itself the text. A placeholder without an argument stays as it is.
   */
  public static String getString(String key, String[] args)
  {
    String text = getString(key);
    if (args == null)
      return text;
    // One pass from left to right, so an argument that itself holds "{n}" stays as it is.
    StringBuilder out = new StringBuilder();
    int pos = 0;
    while (pos < text.length())
    {
      int open = text.indexOf('{', pos);
      int close = (open < 0) ? -1 : text.indexOf('}', open);
      if (close < 0)
        break;
      int index = -1;
      try
      {
        index = Integer.parseInt(text.substring(open + 1, close));
      }
      catch (NumberFormatException e)
      {
        // not a placeholder
      }
      if (index >= 0 && index < args.length)
      {
        out.append(text, pos, open).append(args[index]);
        pos = close + 1;
      }
      else
      {
        out.append(text, pos, open + 1);
        pos = open + 1;
      }
    }
    out.append(text.substring(pos));
    return out.toString();
  }
}
