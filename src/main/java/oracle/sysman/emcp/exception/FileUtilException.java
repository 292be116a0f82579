package oracle.sysman.emcp.exception;

public class FileUtilException extends Exception
{
  public FileUtilException(String message)
  {
    super(message);
  }
}
