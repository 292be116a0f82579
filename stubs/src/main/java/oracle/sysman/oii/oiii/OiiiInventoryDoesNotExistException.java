package oracle.sysman.oii.oiii;

/**
 * Stand-in for the installer's "no central inventory" error: thrown when the pointer file, its
 * inventory_loc or the inventory's ContentsXML/inventory.xml is missing.
 */
public class OiiiInventoryDoesNotExistException extends Exception
{
  public OiiiInventoryDoesNotExistException(String message)
  {
    super(message);
  }
}
