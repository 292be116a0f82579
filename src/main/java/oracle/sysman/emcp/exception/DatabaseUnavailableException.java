package oracle.sysman.emcp.exception;

/**
 * The database can't be reached. Unchecked: DatabaseChecks passes it on from methods that
 * declare nothing.
 */
public class DatabaseUnavailableException extends RuntimeException
{
  public DatabaseUnavailableException(String message)
  {
    super(message);
  }
}
