package oracle.sysman.assistants.util.sqlEngine;

/**
 * Stand-in for the SQL engine's error: a failed logon or statement, its message the database's
 * error text (e.g. "ORA-01017: invalid username/password; logon denied").
 */
public class SQLFatalErrorException extends Exception
{
  public SQLFatalErrorException(String message)
  {
    super(message);
  }
}
