package oracle.sysman.assistants.util.sqlEngine;

/**
 * Stand-in for the assistants' SQL engine: a session on one database instance that logs on, runs
 * queries, statements and scripts, and ends. The only engine is SQLPlusEngine.
 */
public abstract class SQLEngine
{
  /**
   * Logs on as the user with the password.
   */
  public abstract void connect(String user, String password) throws SQLFatalErrorException;

  /**
   * Logs on as the user with the password in a role such as "SYSDBA"; an empty user and password
   * with SYSDBA log on through the operating system.
   */
  public abstract void connect(String user, String password, String role)
    throws SQLFatalErrorException;

  /**
   * Runs a query and gives its rows, one String a row: the first column.
   */
  public abstract String[] executeQuery(String query)
    throws SQLFatalErrorException, InterruptedException;

  /**
   * Runs a statement, a PL/SQL block or a SQL*Plus command.
   */
  public abstract void executeSql(String sql) throws SQLFatalErrorException, InterruptedException;

  /**
   * Runs a script: its path followed by its arguments, separated by spaces.
   */
  public abstract void executeScript(String scriptAndArgs)
    throws SQLFatalErrorException, InterruptedException;

  /**
   * Runs a script, spooling its output to the given file until spoolOff.
   */
  public abstract void executeScript(String scriptAndArgs, String spoolFile)
    throws SQLFatalErrorException, InterruptedException;

  public abstract void spoolOff() throws SQLFatalErrorException, InterruptedException;

  /**
   * Ends the session.
   */
  public abstract void done();
}
