package oracle.ops.mgmt.asm;

/**
 * Stand-in for the cluster ware's ASMConfigurationException: an ASM configuration that cannot be
 * read.
 */
public class ASMConfigurationException extends Exception
{
  public ASMConfigurationException(String message)
  {
    super(message);
  }
}
