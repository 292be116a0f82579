/*
 * Reads and rewrites agent target definitions (targets.xml) through TargetInstaller, and removes
 * targets from the repository with SQL run as SYS. Every TargetInstaller call is bracketed by
 * setEMHomeProp before it and restoreEMHomeProp in a finally block after it, so the call runs with
 * the EMHOME system property pointing at the chosen home. The previous EMHOME value is kept in one
 * shared static field, so each set must be followed by its restore before another set happens. The
 * command-line path runs main, statusMain, parseCmdLineArgs (using setOptions and setParameters),
 * then updateTargetInHome, which rewrites the DB, ASM and listener targets that match the supplied
 * values.
 */
package oracle.sysman.emcp.target;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.emSDK.conf.TargetInstaller;
import oracle.sysman.emSDK.emd.dtd.CompositeTarget;
import oracle.sysman.emSDK.emd.dtd.TargetInstance;
import oracle.sysman.emSDK.emd.dtd.TargetProperties;
import oracle.sysman.emcp.IEMCAConstants;
import oracle.sysman.emcp.resource.ResourceBundleManager;
import oracle.sysman.emcp.util.EMCALogManager;
import oracle.sysman.emcp.util.FileUtil;
import oracle.sysman.emcp.util.GeneralUtil;

public class TargetManager
{
  /**
   * Holds the EMHOME value that was in place before the last setEMHomeProp, as returned by
   * System.setProperty, or null if none was set. A second set before a restore overwrites it, so
   * set/restore pairs must not nest.
   */
  private static String m_emHome = null;

  private static Logger m_logger = EMCALogManager.getLogger();

  public static TargetInstance createTarget(String type, String name) throws Exception
  {
    return new TargetInstance(type,name);
  }

  public static CompositeTarget createCompositeTarget(String type, String name, 
                                                      String association) throws Exception
  {
    return new CompositeTarget(type, name, association);
  }

  /**
   * Lists the targets in the given home and deletes each one by type and name. If a delete throws,
   * the remaining targets are left in place, and the failure is only logged at CONFIG level;
   * EMHOME is restored in every case.
   */
  public static void removeAllTargets(String emHome)
  {
    setEMHomeProp(emHome);

    try 
    {
      TargetInstance[] targets = TargetInstaller.listTargets(null);
      if(targets!=null)
      {
        for(int i=0;i<targets.length;i++)
        {
          TargetInstaller.deleteTarget(targets[i].getType(), targets[i].getName());
        }
      }
    } 
    catch (Exception e) 
    {
      m_logger.log(Level.CONFIG, "Failed to remove all the necessary targets from targets.xml");
    }
    finally
    {
      restoreEMHomeProp();
    }
  }
        
  /**
   * The EMHOME value is derived from the state directory for this Oracle home, host, node and
   * SID.
   */
  public static void setEMHomeProp(String oraHome, String host,
                                       String node, String sid)
  {
    // The state directory is used as EMHOME, so this behaves exactly like the single-argument
    // overload after the path is derived.
    String emHome = FileUtil.getStateDir(oraHome, host, node, sid);
    setEMHomeProp(emHome);
  }

  public static void setEMHomeProp(String emHome)
  {
    // System.setProperty throws NullPointerException for a null value, so a null home is stored as
    // an empty string instead.
    if (emHome == null)
      emHome = "";

    // The previous value is captured here, so restoreEMHomeProp can put it back.
    m_emHome = System.setProperty("EMHOME", emHome);
  }

  public static void restoreEMHomeProp()
  {
    // When no EMHOME existed before, the property is set to an empty string, not removed, so after
    // a restore EMHOME is always defined.
    if(m_emHome == null)
       System.setProperty("EMHOME", "");
    else
       System.setProperty("EMHOME", m_emHome);
  }

  // Doubles single quotes so the value can be embedded in a SQL string literal
  private static String escapeSql(String value)
  {
    // For example, O'Brien becomes O''Brien, so the quote cannot end the literal it is placed in;
    // null passes through unchanged.
    return value == null ? null : value.replace("'", "''");
  }

  /**
  * @param agentTargetName The agent target name
  * @param csHost The short host name
  * @param csSid The CS sid
  * @param sysPwd The password for SYS
  * @return True if the operation is successful otherwise false
  */
  public static boolean cleanupAgent(String agentTargetName, String csHost,
                                     String csSid, String sysPwd)
  {
    // Stays false on every failure path; it becomes true only when the agent is shown to be absent
    // or the cleanup call returns without throwing.
    boolean success = false;

    String agtType = "oracle_emd";

    // Connects to the given host and SID as SYS with the SYSDBA role; a null engine means the
    // connection could not be set up, and the method returns false at once.
    SQLEngine sqlEngine = GeneralUtil.initSQLEngine(csHost, csSid, "SYS", sysPwd,
                                                    "SYSDBA");

    if (sqlEngine == null)
    {
      m_logger.log(Level.WARNING,
                   ResourceBundleManager.getString("ERROR_INIT_SQLENGINE"));
      return success;
    }


    // Counts repository targets whose name matches case-insensitively, without any type condition,
    // so a matching name of any type makes the cleanup run.
    String sql = new StringBuffer().append("select count(*) from sysman.mgmt_targets where lower(target_name) ")
                                   .append(" = lower('")
                                   .append(escapeSql(agentTargetName))
                                   .append("')").toString();

    // Runs the repository cleanup procedure with the escaped agent name as its only argument.
    String cleanUpSql = new StringBuffer().append("execute sysman.mgmt_admin.cleanup_agent ( '")
                                         .append(escapeSql(agentTargetName))
                                         .append("')").toString();
    try
    {
      m_logger.log(Level.CONFIG, new StringBuffer().append("Check agt tgt sql: ").append(sql).toString());
      String[] ret = sqlEngine.executeQuery(sql);

      // An empty or null result is treated as "agent not registered", which counts as success
      // because there is nothing to clean.
      if (ret == null || ret.length == 0)
      {
        m_logger.log(Level.CONFIG, new StringBuffer().append("Target Name: ")
                               .append(agentTargetName)
                               .append(" Type: ")
                               .append(agtType)
                               .append(" not found.")
                                .toString());
        success = true;
        return success;
      }

      try
      {
        // A count of 0 likewise returns success without calling cleanup. If the first value is not
        // a number, the parse error is logged and control falls through, so cleanup still runs.
        if (Integer.parseInt(ret[0]) == 0)
        {
          m_logger.log(Level.CONFIG, new StringBuffer().append("Target Name: ")
                                 .append(agentTargetName)
                                 .append(" Type: ")
                                 .append(agtType)
                                 .append(" not found.")
                                 .toString());
          success = true;
          return success;
        }
      }
      catch (Exception e)
      {
        m_logger.log(Level.CONFIG, e.getLocalizedMessage(), e);
      }

      m_logger.log(Level.CONFIG, new StringBuffer().append("Cleanup agt sql: ").append(cleanUpSql).toString());
      // If the query or the cleanup throws, the outer catch logs it and false is returned; success
      // is set only after executeSql completes.
      sqlEngine.executeSql(cleanUpSql);
      success = true;
      
    }
    catch (Exception e)
    {
      m_logger.log(Level.CONFIG, e.getMessage(), e);
    }
    return success;
  }

  /**
  * @param targetName The target name for which target has to be deleted
  * @param targetType The target type for which target has to be deleted
  * @param csHost The short host name
  * @param csSid The CS sid
  * @param sysPwd The password for SYS
  * @return True if the operation is successful otherwise false
  */
  public static boolean deleteTargetFromRepos(String targetName, String targetType,
                                              String csHost, String csSid, String sysPwd)
  {
    boolean success = false;

    // Same connection rules as cleanupAgent: SYS as SYSDBA, and false at once if the engine cannot
    // be created.
    SQLEngine sqlEngine = GeneralUtil.initSQLEngine(csHost, csSid, "SYS", sysPwd,
                                                    "SYSDBA");

    if (sqlEngine == null)
    {
      m_logger.log(Level.WARNING,
                   ResourceBundleManager.getString("ERROR_INIT_SQLENGINE"));
      return success;
    }

    // Unlike the agent check, this count requires both name and type to match, each compared in
    // lower case; for example, name DB1 and type Oracle_Database match a row holding db1 and
    // oracle_database.
    String sql = new StringBuffer().append("select count(*) from sysman.mgmt_targets where lower(target_name) ")
                                   .append(" = lower('")
                                   .append(escapeSql(targetName))
                                   .append("') and lower(target_type) = lower('")
                                   .append(escapeSql(targetType))
                                   .append("')").toString();

    // Calls the synchronous delete procedure with the escaped name and type followed by two
    // literal zero arguments.
    String delTgtSql = new StringBuffer().append("execute sysman.mgmt_admin.delete_target_sync ( '")
                                         .append(escapeSql(targetName))
                                         .append("', '")
                                         .append(escapeSql(targetType))
                                         .append("', 0, 0 )").toString();

    m_logger.log(Level.CONFIG, new StringBuffer().append("Check tgt sql: ").append(sql).toString());
    try
    {
      // The check query runs inside the try, so a failing query is logged and returns false rather
      // than propagating.
      String[] ret = sqlEngine.executeQuery(sql);

      // No rows, or a count of 0 below, means the target is already absent, and the method reports
      // success without deleting.
      if (ret == null || ret.length == 0)
      {
        m_logger.log(Level.CONFIG, new StringBuffer().append("Target Name: ")
                               .append(targetName)
                               .append(" Type: ")
                               .append(targetType)
                               .append(" not found.")
                               .toString());
        success = true;
        return success;
      }
      try
      {
        // A non-numeric count is logged and ignored, so the delete is still attempted.
        if (Integer.parseInt(ret[0]) == 0)
        {
          m_logger.log(Level.CONFIG, new StringBuffer().append("Target Name: ")
                                 .append(targetName)
                                 .append(" Type: ")
                                 .append(targetType)
                                 .append(" not found.")
                                 .toString());
          success = true;
          return success;
        }
      }
      catch (Exception e)
      {
        m_logger.log(Level.CONFIG, e.getLocalizedMessage(), e);
      }

      m_logger.log(Level.CONFIG, new StringBuffer().append("Delete tgt sql: ").append(delTgtSql).toString());
      // Any exception from the delete leaves success false; reaching the next line means the
      // procedure call returned normally.
      sqlEngine.executeSql(delTgtSql);
      success = true;
      
    }
    catch (Exception e)
    {
      m_logger.log(Level.CONFIG, e.getMessage(), e);
    }
     
    return success;
  }


  public static String getAgentTargetName(String emHome)
  {
    // The directory check comes before EMHOME is touched, so a missing home returns null without
    // changing any system property.
    if(!new File(emHome).isDirectory())
      return null;

    setEMHomeProp(emHome);
    try
    {
      // Only agent targets of type oracle_emd are listed, and the name of the first one is
      // returned; with none, or on an exception, the method falls through to return null.
      TargetInstance[] targets = TargetInstaller.listTargets("oracle_emd");
      if(targets!=null && targets.length>0)
         return targets[0].getName();
    }
    catch (Exception e)
    {
      m_logger.log(Level.CONFIG, e.getLocalizedMessage(), e);
    }
    finally
    {
      restoreEMHomeProp();
    }

    return null;
  }

  public static HashMap getDBASMValues(Vector emHomeDirs, String nodePrefix,
                                       String hostPrefix,
                                       boolean getDBPort,
                                       String[] dbSids,
                                       boolean getASMPort,
                                       String asmSidVal,
                                       boolean getDBServieName)
  {
    // Returns null for a missing or empty list of top directories; otherwise it returns a map that
    // may be empty if nothing matching was found.
    if (emHomeDirs == null || emHomeDirs.size() == 0)
      return null;

    // Each got flag means "nothing more to look for": it starts true when that value was not
    // requested, so only requested values keep the scan going.
    boolean gotDBPort = !getDBPort;
    boolean gotASMPort = !getASMPort;
    // The service name is wanted only when both the DB port and the service name are requested;
    // for example, getDBPort=true and getDBServieName=false start gotDBService as true.
    boolean gotDBService = !(getDBPort && getDBServieName);
    boolean gotASMHome = !getASMPort;

    // Without an ASM SID no osm_instance target can match, so both ASM values are marked as done.
    if (asmSidVal == null || asmSidVal.length() == 0)
    {
      gotASMPort = true;
      gotASMHome = true;
    }

    // Likewise, without any DB SIDs the DB port and service name are marked as done.
    if (dbSids == null || dbSids.length == 0)
    {
      gotDBPort = true;
      gotDBService = true;
    }

    HashMap hm = new HashMap();

    Iterator it = emHomeDirs.iterator();
    while (it.hasNext())
    {
      // The outer loop stops once both ports are found, even if a service name or ASM home is
      // still missing; the inner loop below requires all four.
      if (gotDBPort && gotASMPort)
        break;
      String top = (String) it.next();

      // The candidate homes are the subdirectories of top that match the host or node prefix,
      // followed by top itself.
      Vector emHomes = getAgentHomeLocs(top, hostPrefix, nodePrefix);
      Iterator it2 = emHomes.iterator();
      while (it2.hasNext())
      {
        if (gotDBPort && gotASMPort && gotDBService && gotASMHome)
          break;
        String emHome = (String) it2.next();
        // EMHOME is switched to each candidate home in turn and restored in the finally block,
        // even when listing fails.
        setEMHomeProp(emHome);
        try
        {
          m_logger.log(Level.CONFIG, new StringBuffer().append("Scanning targets in home: ").append(emHome).toString());
          TargetInstance[] targets = TargetInstaller.listTargets(null);
          if(targets!=null)
          {
            for(int i=0; i<targets.length;i++)
            {
              String name = targets[i].getName();

              String type = targets[i].getType();

              TargetProperties props = targets[i].getProperties();

              // DB and RAC targets are handled together; once both DB values are found, later
              // database targets are skipped cheaply.
              if (type.equals("oracle_database") ||
                   type.equals("rac_database"))
              {
                if ( gotDBPort && gotDBService)
                  continue;
                String sid     = props.getValue("SID");
                // Only targets whose SID is in dbSids contribute. The first non-empty Port and
                // ServiceName found win, and later matches do not overwrite them.
                if (GeneralUtil.isElemInList(sid, dbSids))
                {
                 if (!gotDBPort)
                  {
                    String dbPortVal = props.getValue("Port");
                    if (dbPortVal != null &&
                         dbPortVal.length() > 0)
                    {
                      gotDBPort = true;
                      hm.put("PORT", dbPortVal);
                      m_logger.log(Level.CONFIG, new StringBuffer().append("Returning dbPort ")
                                              .append(dbPortVal).append(" from tgt: ")
                                              .append(name).append(" in home: ")
                                              .append(emHome).append(" with sid: ")
                                              .append(sid).toString());
                     }
                 }

                 if (!gotDBService)
                  {
                    String serviceVal = props.getValue("ServiceName");
                    if (serviceVal != null &&
                         serviceVal.length() > 0)
                    {
                      gotDBService = true;
                      hm.put("SERVICE_NAME", serviceVal);
                      m_logger.log(Level.CONFIG, new StringBuffer().append("Returning dbService ")
                                              .append(serviceVal).append(" from tgt: ")
                                              .append(name).append(" in home: ")
                                              .append(emHome).append(" with sid: ")
                                              .append(sid).toString());
                    }
                  }
                }
              }
              else if ((gotASMPort == false || gotASMHome == false) && type.equals("osm_instance") )
              {
                String sidVal      = props.getValue("SID");
                if (sidVal.equals(asmSidVal))
                {
                  if (!gotASMPort)
                  {
                    // For example, with asmSidVal +ASM, the first osm_instance target with SID
                    // +ASM and a non-empty Port sets ASM_PORT; its OracleHome sets ASM_OH on the
                    // same pass.
                    String asmPortVal = props.getValue("Port");
                    if (asmPortVal != null &&
                         asmPortVal.length() > 0)
                    {
                      gotASMPort = true;
                      hm.put("ASM_PORT", asmPortVal);
                      m_logger.log(Level.CONFIG, new StringBuffer().append("Returning asmPort ")
                                              .append(asmPortVal).append(" from tgt: ")
                                              .append(name).append(" in home: ")
                                              .append(emHome).append(" with sid: ")
                                              .append(sidVal).toString());
                    }
                  }

                  if (!gotASMHome)
                  {
                    String asmHomeVal = props.getValue("OracleHome");
                    if (asmHomeVal != null &&
                         asmHomeVal.length() > 0)
                    {
                      gotASMHome = true;
                      hm.put("ASM_OH", asmHomeVal);
                      m_logger.log(Level.CONFIG, new StringBuffer().append("Returning asmHome ")
                                              .append(asmHomeVal).append(" from tgt: ")
                                              .append(name).append(" in home: ")
                                              .append(emHome).append(" with sid: ")
                                              .append(sidVal).toString());
                    }
                  }
                }
              }
            }
          }
        }
        catch (Exception e)
        {
          // A failure while reading one home is logged and the scan moves on to the next candidate
          // home.
          m_logger.log(Level.CONFIG, new StringBuffer().append("Failed to get targets in home: ")
                                 .append(emHome).toString(), e);
        }
        finally
        {
           restoreEMHomeProp();
        }
      }
    }
    // Possible keys are PORT, SERVICE_NAME, ASM_PORT and ASM_OH, each present only if found.
    return hm;
  }

  /**
   * prefix receives the host prefix and prefix2 the node prefix from getDBASMValues; an entry
   * matches if it starts with either non-empty prefix.
   */
  static Vector getAgentHomeLocs(String top, String prefix, String prefix2)
  {
    Vector rv = new Vector();

    File topLoc = new File(top);

    // File.list returns null when top is not a readable directory; then only top itself is
    // returned.
    String[] emHomes = topLoc.list();
    if (emHomes != null)
    {
      for (int i = 0; i < emHomes.length; i++)
      {
        if ((prefix2 != null &&
             prefix2.length() != 0 &&
             emHomes[i].startsWith(prefix2)) ||
            (prefix != null &&
             prefix.length() != 0 &&
             emHomes[i].startsWith(prefix)))
        {
          String emHome = null;
          // Avoids a doubled separator; for example, top /state/ or /state with entry host1_orcl
          // both give /state/host1_orcl.
          if (top.endsWith(File.separator))
            emHome = new StringBuffer().append(top)
                                       .append(emHomes[i])
                                       .toString();
          else
            emHome = new StringBuffer().append(top)
                                       .append(File.separator)
                                       .append(emHomes[i])
                                       .toString();
          rv.add(emHome);
        }
      }
    }

    // top is always added last, so the list is never empty and prefixed subdirectories are
    // searched before top.
    rv.add(top);

    return rv;
  }

    /**
     * @param args The string array
     */
  public static void main(String[] args)
  {
    // Exit status 0 means at least one target was updated; 1 covers bad arguments, no changes and
    // failures alike.
    System.exit(statusMain(args) ? 0 : 1);
  }

  /**
  * @param args The string array
  */
  public static boolean statusMain(String[] args)
  {
     // Parsing fills two holders: targetProps with -KEY value pairs and flags with the mode and
     // target-kind options.
     Properties targetProps = new Properties();
     HashMap flags = new HashMap();

     if (!parseCmdLineArgs(args, targetProps, flags))
     {
       return false;
     }

     try
     {
       // Exceptions are printed to standard error and reported as false rather than propagated.
       return updateTargetInHome(targetProps, flags);
     }
     catch (Exception e)
     {
       e.printStackTrace();
       return false;
     }
  }

  static boolean parseCmdLineArgs(String[] args, Properties targetProps, HashMap flags)
  {
     // At least a mode word plus one more argument is required.
     if (args == null ||
         args.length < 2)
     {
       return false;
     }

     int optionsIndex = 0;

     // The first argument is always consumed as the mode word; the -updateTargets flag is recorded
     // only when it matches, ignoring case.
     boolean updateTargets = (args[optionsIndex++]).equalsIgnoreCase("-updateTargets");

     if (updateTargets)
       setFlag(flags, "-updateTargets", true);

     if (optionsIndex == args.length)
       return false;

     // For example, -updateTargets db -EM_HOME /h -SID_LIST orcl leaves db -EM_HOME /h -SID_LIST
     // orcl here; setOptions then takes db and leaves the two pairs.
     String[] emca = new String[args.length - optionsIndex];
     System.arraycopy(args, optionsIndex, emca, 0, args.length - optionsIndex);

     if (emca != null && emca.length != 0)
     {
       emca = setOptions(emca, flags);
     }

     // If only option words follow the mode, nothing is left for setParameters and parsing
     // succeeds with empty properties.
     if (emca != null && emca.length != 0)
       return setParameters(emca, targetProps);

     return true;
  }

  static boolean updateTargetInHome(Properties targetProps, HashMap flags)
  {
    // EM_HOME names the agent home whose targets.xml is rewritten; UPDATE_HOME, if given, is used
    // as ORACLE_HOME while listing, and otherwise EM_HOME is used.
    String targetEmHome = targetProps.getProperty("EM_HOME");

    String targetOraHome = targetProps.getProperty("UPDATE_HOME");
    boolean targetsXmlUpdated = false;

    if(targetOraHome==null || targetOraHome.length()==0)
      targetOraHome = targetEmHome;

    boolean updateDBTgts = getFlag(flags, "db");

    boolean updateAsmTgts  = getFlag(flags, "asm");

    boolean updateLsnrTgts = getFlag(flags, "lsnr");


    // Nothing is done unless EM_HOME is set and at least one of db, asm or lsnr was requested.
    if(targetEmHome==null || targetEmHome.length()==0 ||
       !(updateDBTgts || updateAsmTgts || updateLsnrTgts))
      return false;

    String targetsXml = new StringBuffer().append(targetEmHome)
                                          .append(File.separator)
                                          .append(IEMCAConstants.TARGETS_XML).toString();

    // A missing targets.xml under EM_HOME returns false before any system property is changed.
    if(!new File(targetsXml).isFile())
      return targetsXmlUpdated;

    String asmSid = targetProps.getProperty("ASM_SID");

    String dbSidVal = targetProps.getProperty("SID_LIST");

    String targetLsnrName = targetProps.getProperty("LISTENER");

    String targetLsnrOH = targetProps.getProperty("SRC_OH");

    // SID_LIST is converted to an array by GeneralUtil, and a DB target is updated only if its SID
    // is in that array.
    String[] dbSids = GeneralUtil.convertStringToArray(dbSidVal);

    System.out.println(new StringBuffer().append("Scanning targets in emHome: ").append(targetEmHome).toString());
    setEMHomeProp(targetEmHome);

    // The previous ORACLE_HOME is saved so the finally block can restore it; it is restored only
    // if it was non-empty, so otherwise targetOraHome stays set.
    String orahomeProp = System.setProperty("ORACLE_HOME", targetOraHome);

    TargetInstance[] targets = null;
    try
    {
      targets = TargetInstaller.listTargets(null, null, false);
      if(targets==null || targets.length==0)
      {
        System.out.println(new StringBuffer().append("No targets found in emHome: ")
                                  .append(targetEmHome).toString());
        return targetsXmlUpdated;
      }

      for(int i=0; i<targets.length;i++)
      {
        String type = targets[i].getType();

        String name = targets[i].getName();

        TargetProperties props = targets[i].getProperties();

        // ASM TARGETS UPDATE
        if (type.equals("osm_instance") && updateAsmTgts)
        {
           String sidVal = props.getValue("SID");
  
           // An ASM target is considered only when ASM_SID is given and equals its SID exactly.
           if (asmSid != null &&
               asmSid.length() != 0 &&
               sidVal.equals(asmSid))
           {
              String prevAsmOraHome = props.getValue("OracleHome");
              String reqAsmOraHome = targetProps.getProperty("ASM_OH");

              String reqPort = targetProps.getProperty("ASM_PORT");
              String prevPort = props.getValue("Port");


              // The change test depends on the ASM home alone: a new port is written only together
              // with a differing home, and only if it is a number different from the current Port.
              if (reqAsmOraHome != null &&
                  reqAsmOraHome.length() != 0)
              {
                boolean changeExists = !FileUtil.arePathSame(reqAsmOraHome, prevAsmOraHome);
                boolean changePort = false;
                if (GeneralUtil.isANumber(reqPort) &&
                    !reqPort.equals(prevPort))
                  changePort = true;
      
              // If ASM_SID is same, but ORACLE_HOME for ASM don't match, then update
                if (changeExists)
                {
                   System.out.println(new StringBuffer().append("Updating asm target: ").append(name).append(" in home: ")
                                           .append(targetEmHome).toString());
                   props.setValue("OracleHome", reqAsmOraHome);
                   
                   if (changePort)
                     props.setValue("Port", reqPort);

                   targets[i].setProperties(props);
                   // Each modified target is written back right away, so targets changed before a
                   // later exception stay modified even though the method then returns false.
                   TargetInstaller.modifyTarget(targets[i], null);
                   targetsXmlUpdated = true;
                }
                else 
                {
                  System.out.println(new StringBuffer().append("Not updating asm target: ").append(name).append(" in home: ")
                                             .append(targetEmHome)
                                             .append(" as home: ").append(reqAsmOraHome)
                                             .append(" and set home: ").append(prevAsmOraHome)
                                             .append(", port: ").append(reqPort)
                                             .append(" and set port: ").append(prevPort)
                                             .append(" are same.").toString());
                  
                }
              }
           }
        }
        // DB TARGETS UPDATE
        else if ((type.equals("oracle_database") ||
              type.equals("rac_database")) && updateDBTgts)
        {
           String sid     = props.getValue("SID");

           boolean isRac = type.equals("rac_database");
  
           // DB and RAC targets need a non-empty SID_LIST that contains their SID.
           if (dbSids != null && dbSids.length != 0 &&
               GeneralUtil.isElemInList(sid, dbSids))
           {
             String reqOraHome = targetProps.getProperty("DB_OH");
             String prevOraHome = props.getValue("OracleHome");

             String reqDbPort = targetProps.getProperty("PORT");
             String prevDbPort = props.getValue("Port");

             // A change is detected when the Oracle home path or the port differs; PORT is
             // dereferenced here, so it must be supplied whenever a DB target matches, or the
             // exception ends the run with false.
             boolean changeExists    =  !((FileUtil.arePathSame(reqOraHome,prevOraHome)) &&
                                          (reqDbPort.equals(prevDbPort)));

             String reqDbService = null;

             String prevDbService = null;

             // Service name may have to be modified if RAC db's
             if (isRac)
             {
               // For RAC targets a differing SERVICE_NAME also counts as a change, and the service
               // name is written along with the home and port.
               reqDbService = targetProps.getProperty("SERVICE_NAME");
               prevDbService = props.getValue("ServiceName");
               changeExists = (changeExists ||
                               !(reqDbService.equals(prevDbService)));
             }

             if (changeExists)
             {
                System.out.println(new StringBuffer().append("Updating db target: ").append(name).append(" in home: ")
                                           .append(targetEmHome).toString());
                
                // All of home and port, plus the service name for RAC, are overwritten together,
                // even if only one of them differed.
                props.setValue("OracleHome", reqOraHome);
                props.setValue("Port", reqDbPort);
                if (isRac)
                  props.setValue("ServiceName", reqDbService);

                targets[i].setProperties(props);
                TargetInstaller.modifyTarget(targets[i], null);
                targetsXmlUpdated = true;
                
              }
              else
              {
                StringBuffer sb = new StringBuffer().append("Not updating db target: ").append(name)
                                                    .append(" in home: ").append(targetEmHome)
                                                    .append(" as home: ").append(reqOraHome)
                                                    .append(" and set home: ").append(prevOraHome)
                                                    .append(", port: ").append(reqDbPort)
                                                    .append(" and set port: ").append(prevDbPort);
                if (isRac)
                  sb.append(", serviceName: ").append(reqDbService)
                    .append(" and set serviceName: ").append(prevDbService);
                sb.append(" are same");
                System.out.println(sb.toString());
             }
           }
        } // db/rac-db target 
        // LISTENERS TARGET UPDATE
        else if (type.equals(ListenerTargetDiscovery.ORACLE_LSNR) && updateLsnrTgts)
        {
           String lsnrName = props.getValue(ListenerTargetDiscovery.LSNR_NAME);

           String lsnrHome = props.getValue(ListenerTargetDiscovery.ORACLE_HOME);
           
           // When both LISTENER and SRC_OH are given, only the listener whose name matches
           // (ignoring case) and whose home is the same path is updated. If either is missing,
           // every listener target goes on to the update check.
           if (targetLsnrName != null && targetLsnrName.length() > 0 &&
               targetLsnrOH != null && targetLsnrOH.length() > 0 &&
               (!((targetLsnrName.equalsIgnoreCase(lsnrName)) &&
                (FileUtil.arePathSame(targetLsnrOH, lsnrHome)))))
           {
              System.out.println(new StringBuffer().append("Skipping target: ").append(name).append(" as Lsnr Name: ").append(lsnrName)
                                             .append(" and home: ").append(lsnrHome).append(" are not the ")
                                             .append(" same as values passed: lsnrName: ")
                                             .append(targetLsnrName)
                                             .append(" and home: ").append(targetLsnrOH)
                                             .toString());
           }
           else
           {
             String reqLsnrOH = targetProps.getProperty("ORACLE_HOME");
             String prevLsnrOH = props.getValue("OracleHome");

             String reqLsnrOra = targetProps.getProperty("TNS_ADMIN");
             String prevLsnrOra = props.getValue(ListenerTargetDiscovery.LSNR_ORA_DIR);

             // For example, a listener whose OracleHome matches ORACLE_HOME but whose listener.ora
             // directory differs from TNS_ADMIN is still rewritten, with both values replaced.
             boolean changeExists  = !((FileUtil.arePathSame(reqLsnrOH,prevLsnrOH)) &&
                                       (FileUtil.arePathSame(reqLsnrOra,prevLsnrOra)));

             if (changeExists)
             {
                System.out.println(new StringBuffer().append("Updating lsnr target: ").append(name).append(" in home: ")
                                           .append(targetEmHome).toString());

                props.setValue("OracleHome", reqLsnrOH);
                props.setValue(ListenerTargetDiscovery.LSNR_ORA_DIR, reqLsnrOra);
                targets[i].setProperties(props);
                TargetInstaller.modifyTarget(targets[i], null);
                
                targetsXmlUpdated = true;
             }
             else
             {
                System.out.println(new StringBuffer().append("Not updating lsnr target: ").append(name).append(" in home: ")
                                           .append(targetEmHome).append(" as home: ").append(reqLsnrOH)
                                           .append(" and set home: ").append(prevLsnrOH)
                                           .append(", lsnrOraDir: ").append(reqLsnrOra)
                                           .append(" and set lsnrOraDir: ").append(prevLsnrOra).append(" are same.").toString());
              }
           }
         }
      }
    }
    catch(Exception e)
    {
      System.out.println(e.getLocalizedMessage());
      e.printStackTrace();
      return false;
    }
    finally
    {
       // EMHOME is restored on every exit path, including the early returns inside the try.
       restoreEMHomeProp();
       if (orahomeProp != null && orahomeProp.length() != 0)
         System.setProperty("ORACLE_HOME", orahomeProp);
    }
    // True only when at least one target was modified and no exception occurred.
    return targetsXmlUpdated;
  }

  static boolean getFlag(HashMap flags, String id)
  {
    // A flag that was never set reads as false.
    Object flagObj = flags.get(id);
    if (flagObj == null)
      return false;
    return ((Boolean) flagObj).booleanValue();
  }

  static void setFlag(HashMap flags, String id, boolean val)
  {
    // Flags are stored as Boolean objects because getFlag casts the stored value back to Boolean.
    flags.put(id, new Boolean(val));
  }

  static String[] setOptions(String[] args, HashMap flags)
  {
     if ((args == null) || (args.length == 0))
     {
       return args;
     }

     int optionsIndex = 0;

     String curOption = null;
     // Leading words db, asm and lsnr (any case, in any order, repeats allowed) set their flags;
     // scanning stops at the first other word.
     for (; optionsIndex < args.length; optionsIndex++)
     {
       curOption = args[optionsIndex];
       if (curOption.equalsIgnoreCase("db"))
         setFlag(flags, "db", true);
       else if (curOption.equalsIgnoreCase("asm"))
         setFlag(flags, "asm", true);
       else if (curOption.equalsIgnoreCase("lsnr"))
         setFlag(flags, "lsnr", true);
       else
         break;
     }

     // Returns the unread tail; when every word was an option, this is an empty array, which
     // parseCmdLineArgs treats as no parameters.
     String[] rv = new String[(args.length - optionsIndex)];

     System.arraycopy(args, optionsIndex, rv, 0, args.length - optionsIndex);

     return rv;
  }

  static boolean setParameters(String[] args, Properties props)
  {
     if ((args == null) || (args.length == 0))
     {
       return true;
     }

     // Parameters must come in -KEY value pairs, so an odd count is rejected before anything is
     // stored.
     if (args.length % 2 != 0)
     {
       return false;
     }

     for (int i = 0; i < args.length; i += 2)
     {
       if (!args[i].startsWith("-"))
       {
         return false;
       }
       // The leading dash is stripped, so -EM_HOME /h stores EM_HOME=/h. A repeated key keeps its
       // last value, and pairs stored before a rejected key stay in props.
       props.setProperty(args[i].substring(1), args[i + 1]);
     }

     return true;
  }

  public static TargetInstance[] listTargets(String emHome)
  {
    return listTargets(emHome, null);
  }

  public static TargetInstance[] listTargets(String emHome, String type)
  {
    // Returns the targets listed with EMHOME set to emHome; with a null type the call is made with
    // null, as in removeAllTargets. Failures are logged and give null, and EMHOME is restored
    // either way.
    setEMHomeProp(emHome);
    try
    {
      return TargetInstaller.listTargets(type);
    }catch (Exception e)
    {
      m_logger.log(Level.CONFIG, new StringBuffer().append("Failed to get targets from home: ")
                             .append(emHome).append(" of type: ")
                             .append(type).toString(), e);
    }
    finally
    {
      restoreEMHomeProp();
    }
    return null;
  }
}
