package oracle.sysman.assistants.util.sqlEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.assistants.util.OracleHome;

/**
 * Stand-in for SQL*Plus on a database, a server that cannot be had here. The database of SID s in
 * the home h is the plain file h/dbs/s.db; every logon, SQL*Plus command, script and statement
 * sent is appended, one a line, to h/dbs/s.log (and to the spool file while one is on).
 *
 * The database file (full description: dbs/README of the stand-in home), one entry a line, blank
 * lines and lines starting with # ignored:
 * <pre>
 * os_auth on                          SYS may log on as SYSDBA with no user and password
 * user NAME PASSWORD ACCOUNT_STATUS   a user, e.g. "user DBSNMP dbsnmp EXPIRED &amp; LOCKED"
 * row QUERY =&gt; VALUE                  one row (first column) that the query returns, in order
 * fail TEXT =&gt; MESSAGE               a statement, query or script containing TEXT throws MESSAGE
 * </pre>
 * Queries and TEXT match after normalising (lower case, blanks collapsed, no blanks around
 * = ( ) , ; and no trailing ;). A query no row names returns no rows; a query on dba_users that
 * selects username, user_id or account_status for one username is answered from the user
 * lines. No database file makes connect throw ORA-01034; an unknown user or a wrong password
 * ORA-01017; a locked or expired account ORA-28000 or ORA-28001 (not as SYSDBA).
 * CREATE USER .. IDENTIFIED BY, ALTER USER (IDENTIFIED BY, ACCOUNT LOCK|UNLOCK, PASSWORD EXPIRE)
 * and DROP USER [CASCADE] change the user lines of the file (CASCADE also drops the rows of the
 * queries that name the user's schema, "name."). A script runs statement by statement, &amp;1 ..
 * &amp;n replaced by its arguments.
 */
public class SQLPlusEngine extends SQLEngine
{
  private static final Pattern USER_STMT =
    Pattern.compile("(?is)^(create|alter|drop)\\s+user\\s+(\"[^\"]*\"|[^\\s\"]+)(.*)$");
  private static final Pattern IDENTIFIED = Pattern.compile("(?i)\\bidentified\\s+by\\s+(\"[^\"]*\"|\\S+)");
  private static final Pattern DBA_USERS = Pattern.compile(
    "^select (\\w+) from (?:sys\\.)?dba_users where (?:upper\\(username\\)=upper\\('(.*)'\\)|username='(.*)')$");
  private static final Pattern ARG = Pattern.compile("&&?(\\d+)\\.?");
  private static final List<String> SQLPLUS_COMMANDS = Arrays.asList("set", "spool", "prompt",
    "define", "undefine", "whenever", "rem", "remark", "column", "show", "exit", "quit");

  private File m_db;
  private File m_log;
  private String m_spool = null;

  public SQLPlusEngine(String sid, OracleHome home)
  {
    File dbs = new File(home.getPath(), "dbs");
    m_db = new File(dbs, sid + ".db");
    m_log = new File(dbs, sid + ".log");
  }

  public void connect(String user, String password) throws SQLFatalErrorException
  {
    connect(user, password, "");
  }

  public void connect(String user, String password, String role) throws SQLFatalErrorException
  {
    user = user == null ? "" : user;
    password = password == null ? "" : password;
    boolean sysdba = "SYSDBA".equalsIgnoreCase(role);
    log("connect " + (user.length() == 0 ? "/" : user) + (sysdba ? " as sysdba" : ""));
    List<String> db = readDb();
    if (sysdba && user.length() == 0 && password.length() == 0)
    {
      for (String line : db)
        if (line.trim().matches("(?i)os_auth\\s+on"))
          return;
      throw new SQLFatalErrorException("ORA-01017: invalid username/password; logon denied");
    }
    if (sysdba && !user.equalsIgnoreCase("SYS"))
      throw new SQLFatalErrorException("ORA-01031: insufficient privileges");
    int i = findUser(db, user);
    if (i == -1 || !userField(db.get(i), 2).equals(password))
      throw new SQLFatalErrorException("ORA-01017: invalid username/password; logon denied");
    String status = userField(db.get(i), 3).toUpperCase(Locale.ENGLISH);
    if (!sysdba && status.indexOf("LOCKED") != -1)
      throw new SQLFatalErrorException("ORA-28000: the account is locked");
    if (!sysdba && status.indexOf("EXPIRED") != -1 && status.indexOf("GRACE") == -1)
      throw new SQLFatalErrorException("ORA-28001: the password has expired");
  }

  public String[] executeQuery(String query) throws SQLFatalErrorException, InterruptedException
  {
    String q = oneLine(query);
    log(q);
    List<String> db = readDb();
    checkFail(db, q);
    List<String> rows = new ArrayList<String>();
    String key = norm(q);
    Matcher m = DBA_USERS.matcher(key);
    if (m.matches())
    {
      String name = (m.group(2) != null ? m.group(2) : m.group(3)).replace("''", "'");
      int i = findUser(db, name);
      if (i != -1)
        rows.add(dbaUsersColumn(db, i, m.group(1)));
      return rows.toArray(new String[0]);
    }
    for (String line : db)
    {
      String t = line.trim();
      if (firstWord(t).equals("row") && t.indexOf("=>") != -1
          && norm(t.substring(3, t.indexOf("=>"))).equals(key))
        rows.add(t.substring(t.indexOf("=>") + 2).trim());
    }
    return rows.toArray(new String[0]);
  }

  public void executeSql(String sql) throws SQLFatalErrorException, InterruptedException
  {
    String s = oneLine(sql);
    log(s);
    if (SQLPLUS_COMMANDS.contains(firstWord(s)))
      return;
    List<String> db = readDb();
    checkFail(db, s);
    if (applyUserStatement(db, s))
      writeDb(db);
  }

  public void executeScript(String scriptAndArgs) throws SQLFatalErrorException, InterruptedException
  {
    executeScript(scriptAndArgs, null);
  }

  public void executeScript(String scriptAndArgs, String spoolFile)
    throws SQLFatalErrorException, InterruptedException
  {
    String line = oneLine(scriptAndArgs);
    if (spoolFile != null)
    {
      log("spool " + spoolFile);
      m_spool = spoolFile;
    }
    log("@" + line);
    checkFail(readDb(), "@" + line);
    String[] args = line.split(" ");
    List<String> text;
    try
    {
      text = Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      throw new SQLFatalErrorException("SP2-0310: unable to open file \"" + args[0] + "\"");
    }
    // Statements end with ; at the end of a line, or with / alone on a line; a PL/SQL block
    // (DECLARE or BEGIN) only with the /. A statement left open at the end is not run, as in
    // SQL*Plus.
    StringBuilder stmt = new StringBuilder();
    for (String raw : text)
    {
      String t = substitute(raw, args).trim();
      if (stmt.length() == 0)
      {
        if (t.length() == 0 || t.startsWith("--") || firstWord(t).equals("rem")
            || firstWord(t).equals("remark"))
          continue;
        if (SQLPLUS_COMMANDS.contains(firstWord(t)) || t.startsWith("@"))
        {
          log(t);
          continue;
        }
      }
      if (t.equals("/"))
      {
        if (stmt.length() != 0)
          executeSql(stmt.toString());
        stmt.setLength(0);
        continue;
      }
      stmt.append(t).append('\n');
      boolean block = firstWord(stmt.toString()).equals("declare")
        || firstWord(stmt.toString()).equals("begin");
      if (!block && t.endsWith(";"))
      {
        executeSql(stmt.toString().trim().replaceFirst(";$", ""));
        stmt.setLength(0);
      }
    }
  }

  public void spoolOff() throws SQLFatalErrorException, InterruptedException
  {
    log("spool off");
    m_spool = null;
  }

  public void done()
  {
    try
    {
      log("exit");
    }
    catch (SQLFatalErrorException e)
    {
      // the session ends all the same
    }
    m_spool = null;
  }

  /**
   * Applies CREATE, ALTER or DROP USER to the user lines; false for any other statement.
   */
  private boolean applyUserStatement(List<String> db, String stmt) throws SQLFatalErrorException
  {
    Matcher m = USER_STMT.matcher(stmt.trim().replaceFirst(";$", ""));
    if (!m.matches())
      return false;
    String verb = m.group(1).toLowerCase(Locale.ENGLISH);
    String name = m.group(2).startsWith("\"") ? unquote(m.group(2))
      : m.group(2).toUpperCase(Locale.ENGLISH);
    String rest = m.group(3).toLowerCase(Locale.ENGLISH);
    Matcher pwd = IDENTIFIED.matcher(m.group(3));
    int i = findUser(db, name);
    if (verb.equals("create"))
    {
      if (i != -1)
        throw new SQLFatalErrorException("ORA-01920: user name '" + name
          + "' conflicts with another user or role name");
      if (!pwd.find())
        return false;
      db.add("user " + name + " " + unquote(pwd.group(1)) + " OPEN");
      return true;
    }
    if (i == -1)
      throw new SQLFatalErrorException("ORA-01918: user '" + name + "' does not exist");
    if (verb.equals("drop"))
    {
      db.remove(i);
      if (rest.matches(".*\\bcascade\\b.*"))
      {
        String schema = name.toLowerCase(Locale.ENGLISH) + ".";
        db.removeIf(l -> firstWord(l).equals("row") && l.indexOf("=>") != -1
          && norm(l.substring(0, l.indexOf("=>"))).indexOf(schema) != -1);
      }
      return true;
    }
    String password = userField(db.get(i), 2);
    String status = userField(db.get(i), 3).toUpperCase(Locale.ENGLISH);
    boolean locked = status.indexOf("LOCKED") != -1;
    boolean expired = status.indexOf("EXPIRED") != -1;
    boolean changed = false;
    if (pwd.find())
    {
      password = unquote(pwd.group(1));
      expired = false;
      changed = true;
    }
    if (rest.matches(".*\\baccount\\s+unlock\\b.*"))
    {
      locked = false;
      changed = true;
    }
    else if (rest.matches(".*\\baccount\\s+lock\\b.*"))
    {
      locked = true;
      changed = true;
    }
    if (rest.matches(".*\\bpassword\\s+expire\\b.*"))
    {
      expired = true;
      changed = true;
    }
    if (!changed)
      return false;
    status = expired && locked ? "EXPIRED & LOCKED" : expired ? "EXPIRED" : locked ? "LOCKED" : "OPEN";
    db.set(i, "user " + userField(db.get(i), 1) + " " + password + " " + status);
    return true;
  }

  private String dbaUsersColumn(List<String> db, int i, String column) throws SQLFatalErrorException
  {
    if (column.equals("username"))
      return userField(db.get(i), 1);
    if (column.equals("account_status"))
      return userField(db.get(i), 3);
    if (column.equals("user_id"))
    {
      int id = 0;
      for (int j = 0; j < i; j++)
        if (firstWord(db.get(j)).equals("user"))
          id++;
      return String.valueOf(id);
    }
    throw new SQLFatalErrorException("ORA-00904: \"" + column.toUpperCase(Locale.ENGLISH)
      + "\": invalid identifier");
  }

  private void checkFail(List<String> db, String text) throws SQLFatalErrorException
  {
    String n = norm(text);
    for (String line : db)
    {
      String t = line.trim();
      if (!firstWord(t).equals("fail") || t.indexOf("=>") == -1)
        continue;
      String match = norm(t.substring(4, t.indexOf("=>")));
      if (match.length() != 0 && n.indexOf(match) != -1)
        throw new SQLFatalErrorException(t.substring(t.indexOf("=>") + 2).trim());
    }
  }

  /**
   * The index of the user line of the given name (ignoring case), or -1.
   */
  private static int findUser(List<String> db, String name)
  {
    for (int i = 0; i < db.size(); i++)
      if (firstWord(db.get(i)).equals("user") && userField(db.get(i), 1).equalsIgnoreCase(name))
        return i;
    return -1;
  }

  /**
   * Field 1 name, 2 password, 3 account status (OPEN when missing) of a user line.
   */
  private static String userField(String line, int field)
  {
    String[] f = line.trim().split("\\s+", 4);
    if (field < f.length)
      return f[field].trim();
    return field == 3 ? "OPEN" : "";
  }

  private List<String> readDb() throws SQLFatalErrorException
  {
    if (!m_db.isFile())
      throw new SQLFatalErrorException("ORA-01034: ORACLE not available");
    try
    {
      return new ArrayList<String>(Files.readAllLines(m_db.toPath(), StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      throw new SQLFatalErrorException("ORA-01034: ORACLE not available: " + e.getMessage());
    }
  }

  private void writeDb(List<String> db) throws SQLFatalErrorException
  {
    try
    {
      Files.write(m_db.toPath(), db, StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      throw new SQLFatalErrorException("ORA-01114: IO error writing " + m_db + ": " + e.getMessage());
    }
  }

  private void log(String line) throws SQLFatalErrorException
  {
    append(m_log, line);
    if (m_spool != null)
      append(new File(m_spool), line);
  }

  private static void append(File file, String line) throws SQLFatalErrorException
  {
    file.getAbsoluteFile().getParentFile().mkdirs();
    try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8))
    {
      w.write(line + "\n");
    }
    catch (IOException e)
    {
      throw new SQLFatalErrorException("SP2-0606: Cannot create file \"" + file + "\"");
    }
  }

  /**
   * The text on one line: without a closing "/" line, blanks collapsed.
   */
  private static String oneLine(String sql)
  {
    return sql.replaceFirst("\\n\\s*/\\s*$", "").trim().replaceAll("\\s+", " ");
  }

  private static String norm(String s)
  {
    String n = s.toLowerCase(Locale.ENGLISH).replaceAll("\\s+", " ").trim();
    n = n.replaceAll(" ?([=(),;]) ?", "$1");
    while (n.endsWith(";"))
      n = n.substring(0, n.length() - 1).trim();
    return n;
  }

  private static String firstWord(String s)
  {
    String t = s.trim();
    if (t.startsWith("#"))
      return "#";
    return t.split("[\\s;]+", 2)[0].toLowerCase(Locale.ENGLISH);
  }

  private static String unquote(String s)
  {
    if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
      return s.substring(1, s.length() - 1);
    return s;
  }

  private static String substitute(String line, String[] args)
  {
    Matcher m = ARG.matcher(line);
    StringBuffer sb = new StringBuffer();
    while (m.find())
    {
      int n = Integer.parseInt(m.group(1));
      m.appendReplacement(sb, Matcher.quoteReplacement(n < args.length ? args[n] : m.group()));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
