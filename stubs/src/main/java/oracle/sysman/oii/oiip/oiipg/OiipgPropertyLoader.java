package oracle.sysman.oii.oiip.oiipg;

/**
 * Stand-in for the installer's property loader: only the location of the central inventory's
 * pointer file.
 *
 * The pointer file is a properties file whose key inventory_loc names the inventory directory,
 * e.g. "inventory_loc=/u01/app/oraInventory". It is the file named by the system property
 * EMCA_INVPTR_LOC (bin/emca passes the environment variable of that name; tests set the
 * property), else /etc/oraInst.loc.
 */
public class OiipgPropertyLoader
{
  public static String getUnixPtrFileLoc()
  {
    String loc = System.getProperty("EMCA_INVPTR_LOC");
    if (loc != null && loc.length() != 0)
      return loc;
    return "/etc/oraInst.loc";
  }
}
