package oracle.sysman.emcp.exception;

public class PortManagerException extends Exception
{
  public PortManagerException(String message)
  {
    super(message);
  }
}
