package oracle.sysman.emcp.target;

/**
 * The names a listener target carries in an agent's targets.xml: its target type and the names of
 * its properties. ListenerTargetDiscovery finds the listener itself.
 */
public class TargetDiscovery
{
  /** Target type of a listener */
  public static final String ORACLE_LSNR = "oracle_listener";

  /** Property: the port the listener serves */
  public static final String PORT = "Port";

  /** Property: the Oracle home the listener runs from */
  public static final String ORACLE_HOME = "OracleHome";

  /** Property: the listener's name as listener.ora declares it */
  public static final String LSNR_NAME = "ListenerName";

  /** Property: the directory that holds the listener's listener.ora */
  public static final String LSNR_ORA_DIR = "ListenerOraDir";
}
