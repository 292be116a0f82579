package oracle.sysman.oii.oiit;

/**
 * Stand-in for the installer's "inventory is locked" error. The stand-in inventory is never
 * locked, so nothing throws it; it exists for the catch in OUIInventoryUtil.
 */
public class OiitTargetLockNotAvailableException extends Exception
{
  public OiitTargetLockNotAvailableException(String message)
  {
    super(message);
  }
}
