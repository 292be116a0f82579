package oracle.sysman.emcp.exception;

/**
 * The error, or with isWarning the warning, that a configuration step ends in.
 */
public class EMConfigException extends Exception
{
  private boolean m_isWarning;

  public EMConfigException(String message)
  {
    this(message, false);
  }

  public EMConfigException(String message, boolean isWarning)
  {
    super(message);
    m_isWarning = isWarning;
  }

  public boolean isWarning()
  {
    return m_isWarning;
  }

  public String getWarningMessage()
  {
    return getMessage();
  }
}
