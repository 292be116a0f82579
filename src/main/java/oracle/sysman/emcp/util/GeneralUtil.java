/*
 * Holds static helpers for comma-separated strings, arrays and lists, membership and removal
 * checks, marker substitution, Oracle TCP connect descriptors, and one cached SQL engine.
 * initSQLEngine reuses the cached engine when the Oracle home and SID match, otherwise ends it and
 * creates a new SQLPlusEngine, then connects and turns SQL timing off. endSQLEngine closes an
 * engine and clears the cache when that engine is the cached one. The onWindows flag makes SID and
 * string membership checks ignore case.
 */
package oracle.sysman.emcp.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.assistants.util.OracleHome;
import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.assistants.util.sqlEngine.SQLPlusEngine;
import oracle.sysman.emSDK.conf.Platform;
import oracle.sysman.emcp.resource.ResourceBundleManager;

/**
 * General utility methods which may be used broadly
 */

public class GeneralUtil
{
  /**
   * The cached engine plus the home and SID it was created for; the three are set together and
   * cleared together.
   */
  private static SQLEngine m_engine = null;
  private static String    m_engineHome = null;
  private static String    m_engineSid = null;
  private static Logger    m_logger = EMCALogManager.getLogger();

  private static boolean onWindows = (Platform.getCurPlatform() == 912);


  /**
   * StringTokenizer skips empty tokens, so "a, ,b" gives {"a","","b"} after trimming, while ",,"
   * yields no tokens and returns null, as do null and "".
   */
  public static String[] convertStringToArray(String str)
  {
    if (str == null || str.length() == 0)
      return null;

    StringTokenizer stk = new StringTokenizer(str, ",");
    int count = stk.countTokens();

    if (count > 0)
    {
      String[] retArr = new String[count];

      for (int i = 0; i < count; i++)
      {
        retArr[i] = stk.nextToken().trim();
      }

      return retArr;
    }

    return null;
  }

  /**
   * Null entries become empty strings, so {"a",null,"b"} gives "a,,b"; an empty array gives "".
   */
  public static String convertArrayToString(String[] arr)
  {
    if (arr == null)
      return null;

    StringBuffer strb = new StringBuffer();

    for (int i = 0; i < arr.length; i++)
    {
      if (arr[i] == null)
        strb.append("");
      else
        strb.append(arr[i]);

      if (i < arr.length - 1)
        strb.append(",");
    }

    return strb.toString();
  }

  public static List convertArrayToList(Object[] arr)
  {
    if (arr == null)
      return null;

    // Arrays.asList is fixed-size, so it is copied into an ArrayList the caller can add to or
    // remove from.
    return new ArrayList(Arrays.asList(arr));
  }

  public static Object[] convertListToArray(List lst)
  {
    if (lst == null)
      return null;

    return lst.toArray();
  }

  /**
   * Keeps the first occurrence of each value in its original order; indexOf uses equals, so "A"
   * and "a" both stay.
   */
  public static String[] removeDuplicates(String[] arrSrc)
  {
    if (arrSrc == null || arrSrc.length == 0)
      return arrSrc;

    if(arrSrc.length == 1) {
      return arrSrc;
    }

    /*
     *  if the item is already in there, do not add it again!
     */

    ArrayList arl = new ArrayList();

    for (int i = 0; i < arrSrc.length; i++)
    {
      if (arl.indexOf(arrSrc[i]) == -1)
        arl.add(arrSrc[i]);
    }

    String[] arrNew = new String[arl.size()];
    arl.toArray(arrNew);

    return arrNew;
  }

  public static boolean isElemInList(Object obj, Object[] arr)
  {
    return isElemInList(obj, arr, true);
  }

  public static boolean isElemInList(Object obj, Object[] arr, boolean caseInsensitive)
  {
    if ((obj == null) || (arr == null) || (arr.length == 0))
      return false;

    // Ignores case only when asked, onWindows is set and obj is a String; otherwise equals
    // decides, and null entries are skipped.
    boolean caseInsensitiveComparison = ((caseInsensitive) && (onWindows) && (obj instanceof String));
    for (int i = 0; i < arr.length; i++)
    {
      if (arr[i] == null)
        continue;

      if ((caseInsensitiveComparison) && (arr[i] instanceof String))
      {
        if (((String)obj).equalsIgnoreCase((String)arr[i]))
          return true;
      }
      else if(obj.equals(arr[i]))
        return true;
    }

    return false;
  }

  public static String[] removeNodeFromList(String[] arr, String node)
  {
    /*
     * remove every occurrence of the node from the list
     */

    if (arr == null || arr.length == 0 || node == null || node.length() == 0)
    {
      return arr;
    }
    if(arr.length == 1 && node.equals(arr[0])) {
      return (new String[0]);
    }

    ArrayList l = new ArrayList(Arrays.asList(arr));

    // Walking backwards means removing index i never shifts entries not yet visited, e.g.
    // {"a","n","n"} without "n" removes index 2, then 1, leaving {"a"}.
    for (int i = arr.length - 1; i >= 0; i--)
    {
      if(node.equals(arr[i])) {
        l.remove(i);
      }
    }

    String[] retArr = new String[l.size()];
    l.toArray(retArr);

    return retArr;
  }

  /**
   * parseInt accepts an optional sign but rejects blanks, decimals, null and values past int
   * range, e.g. "2147483648" gives false.
   */
  public static boolean isANumber(String s)
  {
    try
    {
      Integer.parseInt(s);
    }
    catch (NumberFormatException e)
    {
      return false;
    }

    return true;
  }

  /**
   * Returns null unless sValue contains baseStr and markers is non-null; each key is used with
   * replaceAll, so keys act as regular expressions, and '$' or '\' in values are treated
   * specially.
   */
  public static String replaceMarkers(String sValue, Map markers, String baseStr)
  {
    String newValue = sValue;

    if ( (sValue == null) || (baseStr == null)) return null;
    if (sValue.indexOf(baseStr) == -1) return null;

    // Make sure we have markers ...

    if(markers == null) return null;

    // Do the replacement ...

    for (Iterator it = markers.keySet().iterator(); it.hasNext();)
    {
      String key = (String)
                  it.next();
      newValue = newValue.replaceAll(key, (String)markers.get(key));
    }

    return newValue;
  }

  public static SQLEngine initSQLEngine(String oracleHome,
                                        String sid,
                                        String user,
                                        String passwd,
                                        String role)
  {
    // Requires a non-empty SID and home and a non-null user; otherwise it logs and returns null
    // without touching the cached engine.
    if (sid == null || (sid != null && sid.length() == 0) ||
        oracleHome == null || (oracleHome != null && oracleHome.length() == 0) ||
        user == null)
    {
      m_logger.log(Level.SEVERE, ResourceBundleManager.getString("NO_SID_FOUND"));

      return null;
    }
    if(role == null) {
      role = "";
    }
    // For SYS as SYSDBA without a password, both user and password are blanked before connecting
    // with the SYSDBA role.
    if(user.equals("SYS") && role.equals("SYSDBA") &&
      (passwd == null || passwd.length() ==0)) {
      user   = "";
      passwd = "";
    }
    try
    {
      m_logger.log(Level.CONFIG, "SQLEngine connecting with SID: " + sid + ", oracleHome: " + oracleHome + ", and user: " + user);

      if (m_engine != null)
        {
          if (m_engineHome != null && m_engineSid != null)
          {
            boolean boolHomeEq = FileUtil.arePathSame(m_engineHome, oracleHome);
            boolean boolSidEq = m_engineSid.equals(sid);

            // Here the SID match ignores case, so a cached "orcl" engine is reused for "ORCL".
            if(onWindows)
                          {
                                        boolSidEq = m_engineSid.equalsIgnoreCase(sid);
                          }

            if (!boolHomeEq || !boolSidEq)
            {
              // Something changed, re-initiate a new sql-engine
              m_logger.log(Level.CONFIG, "Re-initializing sql-engine. oldHome: " + m_engineHome + " new home: " + oracleHome + " oldSid: " + m_engineSid + " new sid: " + sid);
              endSQLEngine();
             }
          }
            else
             {
                // This shouldn't happen
                  m_logger.log(Level.CONFIG, "Invalid state detected.");
              m_logger.log(Level.CONFIG, "Re-initializing sql-engine. oldHome: " + m_engineHome + " new home: " + oracleHome + " oldSid: " + m_engineSid + " new sid: " + sid);
              endSQLEngine();
                      }
          }
      // A new engine is built only when none is cached or the old one was just ended; a reused
      // engine is still connected again with the given credentials.
      if (m_engine == null)
       {
         m_engine = new SQLPlusEngine(sid, new OracleHome(oracleHome));
          m_engineHome = oracleHome;
          m_engineSid  = sid;
      }
          if (role != null && role.length() != 0)
            {
              m_engine.connect(user, passwd, role);
            }
          else
              {
                m_engine.connect(user, passwd);
              }

        // turn timing off - don't want timings turned on
        m_engine.executeSql("set timing off");

        m_logger.log(Level.CONFIG, "SQLEngine created successfully and connected");
      }
    catch (Exception e)
    {
      // Any failure ends the cached engine, including a reused one, so the next call starts fresh.
      m_logger.log(Level.CONFIG, e.getMessage(), e);
      endSQLEngine();
      return null;
    }

    return m_engine;
  }

  public static SQLEngine initSQLEngine(String oracleHome,
                                        String sid,
                                        String user,
                                        String passwd)
  {
    return initSQLEngine(oracleHome, sid, user,
                         passwd, null);
  }

  public static void endSQLEngine(SQLEngine e)
  {
    try
    {
      if (e != null)
        e.done();
    }
    catch (Exception ee)
    {
      m_logger.log(Level.CONFIG, "Error closing SQLEngine", ee);
    }

    // The cache is cleared only when the cached engine itself is ended; an error from done() is
    // logged and ignored either way.
    if (e == m_engine)
      {
    m_engine = null;
        m_engineHome = null;
        m_engineSid  = null;
      }
  }

  public static void endSQLEngine()
  {
    endSQLEngine(m_engine);
  }

  public static String getConnectDesc(String host, String port,
                                      String servicename, String sid)
  {
    // Example: host "dbhost", port "1521", service "s" gives
    // (DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=dbhost)(PORT=1521)))(CONNECT_DATA=(SERVICE_NAME=s))).
    StringBuffer strBuf = new StringBuffer("(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=");
    strBuf.append(host);
    strBuf.append(")(PORT=").append(port).append(")))");

    String connParm = null;

    // An empty or null service name falls back to SID=, e.g. CONNECT_DATA=(SID=orcl).
    if ((servicename != null) &&
        (servicename.length() != 0))
      connParm = "SERVICE_NAME=" + servicename;
    else
    {
      m_logger.log(Level.CONFIG, "Service name not set; using database SID for connection descriptor instead");
      connParm = "SID=" + sid;
    }

    strBuf.append("(CONNECT_DATA=(").append(connParm).append(")))");


    return strBuf.toString();
  }
}
