package oracle.sysman.oii.oiix;

/**
 * Stand-in for the installer's platform table: the platform of this machine and its group.
 * Group -3 is the Windows group (OUIInventoryUtil reads the registry for it); every other
 * platform is in the Unix group, -1.
 */
public class OiixPlatform
{
  static final int WINDOWS = 912;
  static final int UNIX = 46;

  public static int getCurrentPlatform()
  {
    return System.getProperty("os.name", "").startsWith("Windows") ? WINDOWS : UNIX;
  }

  public static int getPlatGroup(int platform)
  {
    return platform == WINDOWS ? -3 : -1;
  }
}
