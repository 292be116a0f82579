/*
 * Sets up and redirects one shared java.util.logging logger for the tool. On first use, a static
 * block loads logging settings from a properties file under ORACLE_HOME, gets the
 * "oracle.sysman.emcp" logger and attaches a timestamped log file in the home's log directory.
 * Later calls can move that file to another directory, mirror it into a second caller-named file,
 * or detach both handlers and delete their lock files. The static fields record which handlers are
 * attached and where their files live, and every method reads and updates them together.
 */
package oracle.sysman.emcp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.emcp.IEMCAConstants;
import oracle.sysman.emcp.exception.FileUtilException;
import oracle.sysman.emcp.resource.ResourceBundleManager;

public class EMCALogManager
{

  /**
   * Assigned once in the static block; every other method uses it without a null check.
   */
  private static Logger m_logger = null;

  /**
   * Handler for the primary timestamped log file; null until one is attached or after it is
   * removed.
   */
  private static FileHandler s_emcaFileHandler = null;
  /**
   * Handler for the second, caller-named file attached by addLogFile; null when none is attached.
   */
  private static FileHandler s_dbcaFileHandler = null;

  /**
   * File name only of the primary log, combined with s_emcaLogDir to form its path; s_dbcaLogFile
   * holds the second file's full path.
   */
  private static String s_emcaLogFile = null;
  private static String s_dbcaLogFile = null;
  private static String s_emcaLogDir  = null;

  /**
   * Configuration failures are only printed to stderr, so the class still loads and the logger is
   * set up either way.
   */
  static
  {
    LogManager logManager = LogManager.getLogManager();
    FileInputStream fis = null;
    String logPropFile = System.getProperty("ORACLE_HOME") + File.separator +
      IEMCAConstants.EMCA_LOG;
    try {
      fis = new FileInputStream(logPropFile);
      logManager.readConfiguration(fis);
    } catch(FileNotFoundException fnf) {
      System.err.println(ResourceBundleManager.getString("EMCA_LOG_PROPERTY_FILE_NOT_FOUND",
        new String[] { logPropFile }));
    } catch(Exception e) {
      System.err.println(ResourceBundleManager.getString("ERROR_INIT_EMCA_LOG_SETTING"));
    } finally {
      try {
        if(fis != null) {
          fis.close();
        }
      } catch(Exception fe) {
        // Ignore, if failed closing fis
      }
    }

    m_logger = Logger.getLogger("oracle.sysman.emcp");
    logManager.addLogger(m_logger);
    // Keeps a level set by the properties file and falls back to INFO only when none was
    // configured, so logMetrics can read a non-null level.
    if(m_logger.getLevel() == null) {
      m_logger.setLevel(Level.INFO);
    }
    addEMCALogFile();
  }

  public static Logger getLogger()
  {
    return m_logger;
  }

  public static void logMetrics(String suite_name)
  {
    // Levels rise with severity (FINER is 400, INFO 800), so at the default INFO, 800 > 400
    // returns early; metrics are written only at FINER, FINEST or ALL.
    if (m_logger.getLevel().intValue() > Level.FINER.intValue())
      return;
    Runtime r_time = Runtime.getRuntime();
    Calendar l_cal = Calendar.getInstance();
    long time_in_ms = l_cal.getTimeInMillis();
    long free_mem   = r_time.freeMemory();
    long total_mem  = r_time.totalMemory();
    // Used heap is total minus free, e.g. 256 MB total and 100 MB free logs 156 MB, written in
    // bytes.
    long used_mem   = total_mem - free_mem;

    m_logger.log(Level.FINER, "METRICS:\tPhase:\t"
                 + suite_name + "\tDate:\t"
                 + time_in_ms + "\tUsed memory:\t"
                 + used_mem);
  }

  /**
   * Turns on Trace output to srvm_emca.log in the home's log directory; nothing happens if
   * ORACLE_HOME is unset, empty or not a directory.
   */
  public static void addSrvmLogFile()
  {
    String oracleHome = System.getProperty("ORACLE_HOME");
    if((oracleHome != null) && (oracleHome.length() > 0)) {
      File f_oracle_home = new File(oracleHome);
      if(f_oracle_home.isDirectory()) {
        String logFileName = IEMCAConstants.LOG_DIR + File.separator + "srvm_emca.log";
        String srvmLogFile = oracleHome + File.separator + logFileName;
        Trace.enableDebugTracing();
        Trace.enableLogging(srvmLogFile);
        Trace.traceEnabled(true);
      }
    }
  }

  /**
   * When ORACLE_HOME is unset, empty or not a directory this returns silently and no primary log
   * file is attached.
   */
  static void addEMCALogFile()
  {
    String oracleHome = System.getProperty("ORACLE_HOME");
    if((oracleHome != null) && (oracleHome.length() > 0)) {
      File f_oracle_home = new File(oracleHome);
      if(f_oracle_home.isDirectory()) {
        String emcalogPath = oracleHome + File.separator +
          IEMCAConstants.LOG_DIR;
        addEMCALogFile(emcalogPath);
      }
    }

  }

  public static void addEMCALogFile(String logPath)
  {
    File f_log_path = new File(logPath);
    // A missing directory is created, and the result of mkdirs is not checked; a path that exists
    // as a plain file is rejected with a warning.
    if (!f_log_path.exists()) {
      f_log_path.mkdirs();
    } else if (!f_log_path.isDirectory()) {
      m_logger.log(Level.WARNING, ResourceBundleManager.getString("ERROR_INVALID_LOG_DIR",
        new String[] { logPath }));
      return;
    }
    String filename = null;
    // On a repeat call the old handler is closed first so its file can be moved and its lock file
    // deleted; the same name is reused, so a run keeps one log file.
    if (s_emcaFileHandler != null) {
      removeFileHandler(s_emcaFileHandler);
      s_emcaFileHandler = null;
      String oldEmcaLogFile = s_emcaLogDir + File.separator + s_emcaLogFile;
      removeLockFileImpl(oldEmcaLogFile);
      moveLogFile(oldEmcaLogFile,
                  logPath + File.separator + s_emcaLogFile);
      filename = s_emcaLogFile;
    } else {
      // The hh pattern is 12-hour, and the AM/PM marker keeps morning and afternoon names apart;
      // names have one-second resolution.
      SimpleDateFormat l_sdf = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss-a");
      filename = "emca_" + l_sdf.format(new Date()) + ".log";
    }
    // If the handler cannot be created this field becomes null, but the directory and name below
    // are still recorded.
    s_emcaFileHandler = addLogFileInternal(logPath + File.separator + filename);
    s_emcaLogDir  = logPath;
    s_emcaLogFile = filename;
  }

  /*
   * Add filename into logger
   * Returns the FileHandler in case of success
   */
  static FileHandler addLogFileInternal(String filename)
  {
    FileHandler retVal = null;
    try {
      // Append mode extends an existing file rather than truncating it; on IOException only a
      // warning is logged and null is returned.
      retVal = new FileHandler(filename, true);
      m_logger.addHandler(retVal);
    } catch (IOException ie) {
      m_logger.log(Level.WARNING,
                   ResourceBundleManager.getString("ERROR_ADDING_LOG_FILE",
        new String[] { filename }));
    }
    return retVal;
  }

  public static void addLogFile(String filename)
  {
    // Copies what the primary log holds so far into the named file before attaching it, so that
    // file holds the whole log, not only later records.
    if((filename != null) && (s_emcaFileHandler != null)) {
      String src = s_emcaLogDir + File.separator + s_emcaLogFile;
      String dst = filename;
      copyLogFile(src, dst);
    }
    removeFileHandler(s_dbcaFileHandler);
    s_dbcaFileHandler = addLogFileInternal(filename);
    // The path is recorded only when the new handler was created.
    if(s_dbcaFileHandler != null) {
      s_dbcaLogFile = filename;
    }
  }

  public static String getLogFile()
  {
    // Prefers the second file once one is attached, otherwise builds the primary file's path.
    if(s_dbcaLogFile != null) {
      return s_dbcaLogFile;
    } else {
      return s_emcaLogDir + File.separator + s_emcaLogFile;
    }
  }

  public static String getLogDir()
  {
    return s_emcaLogDir;
  }

  /* Returns value indicating whether 
   * log file copied successfully
   * false is also returned if src doesn't
   * exist or src/dest path refers to 
   * same file
   */
  static boolean copyLogFile(String src, String dst)
  {
    boolean retVal = false;
    File f_src = new File(src);
    if(f_src.exists()) {
      if(!FileUtil.arePathSame(src, dst)) {
        try {
          // Copy failures are swallowed, and the method then returns false.
          FileUtil.copyFile(src, dst, null, false);
          retVal = true;
        } catch(FileUtilException fe) {
        }
      }
    }
    return retVal;
  }

  /*
   * Move Logfile from src to dst
   * Only attempts moving the logfile
   * does not raise error in case of failure.
   */
  static void moveLogFile(String src, String dst)
  {
    // The source is deleted only after a successful copy, so a failed copy leaves the log where it
    // was.
    if(copyLogFile(src, dst)) {
      File f_src = new File(src);
      f_src.delete();
    }
  }
  
  /*
   * Removes fileHandler from the logger and closes it
   */
  static void removeFileHandler(FileHandler fh)
  {
    if(fh != null) {
      m_logger.removeHandler(fh);
      fh.close();
    }
  }

  /*
   * Remove lockfile associated with filePath
   */
  static void removeLockFileImpl(String filePath)
  {
    String lockFile = filePath + ".lck";
    File f_lockFile = new File(lockFile);
    f_lockFile.delete();
  }

  public static void removeLockFiles()
  {
    // Each handler is detached and closed before its lock file is deleted, and its field is nulled
    // so later calls skip that file.
    if(s_emcaFileHandler != null) {
      removeFileHandler(s_emcaFileHandler);
      s_emcaFileHandler = null;
      removeLockFileImpl(s_emcaLogDir + File.separator + s_emcaLogFile);
    }
    if(s_dbcaFileHandler != null ) {
      removeFileHandler(s_dbcaFileHandler);
      s_dbcaFileHandler = null;
      removeLockFileImpl(s_dbcaLogFile);
    }
  }
}
