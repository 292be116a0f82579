package oracle.sysman.emcp.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Merges two versions of a properties file, choosing a value per key and keeping the line layout
 * of the 10.2 file.
 */
public class MergeUtil
{

  /** Version 10.1 key marker **/
  final static String VER101 = "ver101";
  /** Version 10.2 key marker **/
  final static String VER102 = "ver102";

  final static String NEW_PROPS = ".new";
  final static String CHANGED_PROPS = ".changed";

  final static String KEY_VALUE_SEPARATOR = "=";

  private static Logger s_logger = EMCALogManager.getLogger();

  /**
   * Merge the contents of two files
   * @param file101 Name of first file
   * @param file102 Name of second file
   * @param filePrefix Prefix of the marker keys listing new and changed keys in the extra properties file
   * @param extraPropsFile Name of properties file with extra keys that can be new, old or changed
   * @param mergedFile Name of file where to store merge results
   * @return true if the merged file has been created.
   */
  public static boolean mergeFiles(String file101,
                                   String file102,
                                   String filePrefix,
                                   String extraPropsFile,
                                   String mergedFile)
  {
    File ver101, ver102;
    File extraFile = null;

    // extraPropsFile and filePrefix are optional; file101 and file102 must name existing regular
    // files.
    if ((file101 == null) || (file102 == null) || (mergedFile == null))
    {
      return false;
    }

    ver101 = new File(file101);
    ver102 = new File(file102);
    if ((extraPropsFile != null) && (extraPropsFile.length() != 0))
    {
      extraFile = new File(extraPropsFile);
    }

    if (!(ver101.isFile() && ver102.isFile()))
    {
      // At least one of the files do not exists
      s_logger.log(Level.CONFIG,
                   "Ver1 file: " + file101 + " or Ver2 File: " + file102 + " doesnot exists");
      return false;
    }

    Properties p101 = new Properties();
    Properties p102 = new Properties();
    Properties extraProps = new Properties();
    Properties mergeread = new Properties();

    List new_props_102_keys = new ArrayList();
    List changed_props_102_keys = new ArrayList();
    String newKeyMarkerName = filePrefix + NEW_PROPS;
    String changedKeyMarkerName = filePrefix + CHANGED_PROPS;

    p101 = loadPropertiesFile(file101);

    p102 = loadPropertiesFile(file102);

    // Without the extra file both lists stay empty, so presence alone decides, and keys in both
    // files keep the 10.1 value.
    if ((extraFile != null) && (extraFile.isFile()))
    {
      extraProps = loadPropertiesFile(extraPropsFile);
      // With prefix "emd" the marker keys are "emd.new" and "emd.changed"; a null prefix gives
      // "null.new".
      String s[] = GeneralUtil.convertStringToArray(extraProps.getProperty(newKeyMarkerName));
      // Get list of keys that are marked as 'new' in 10.2 version
      if (s != null)
      {
        new_props_102_keys = GeneralUtil.convertArrayToList(s);
      }
      else
      {
        s_logger.log(Level.CONFIG, "Unable to get the list of new properties in 10.2.");
      }

      // Get the list of keys that have changed between 10.1 and 10.2
      s = GeneralUtil.convertStringToArray(extraProps.getProperty(changedKeyMarkerName));
      if (s != null)
      {
        changed_props_102_keys = GeneralUtil.convertArrayToList(s);
      }
      else
      {
        s_logger.log(Level.CONFIG,
                     "Unable to get the list of properties whose values have changed in 10.2.");
      }
    }
    else
    {
      s_logger.log(Level.CONFIG, "Properties File not present.");
    }

    // Create an iterator over the set of all keys
    HashSet keys = new HashSet();
    keys.addAll(p101.keySet());
    keys.addAll(p102.keySet());

    for (Iterator i = keys.iterator(); i.hasNext();)
    {
      String itr_key = (String) i.next();
      String val = null;
      boolean isnew = new_props_102_keys.contains(itr_key);
      boolean ischangedfrom101to102 = changed_props_102_keys.contains(itr_key);
      boolean inp101 = p101.containsKey(itr_key);
      boolean inp102 = p102.containsKey(itr_key);

      // Precedence is the 'new' list first, then presence in only one file, then the 'changed'
      // list. A 'new' key takes the 10.2 value even when 10.1 has it, and is dropped when 10.2
      // lacks it. A key in both files and in neither list keeps its 10.1 value even if the 10.2
      // value differs.
      if (isnew == true)
      {
        // We should use the 10.2 value providing property is in 10.2
        if (inp102 == true)
        {
          val = p102.getProperty(itr_key);
        }
        else
        {
          s_logger.log(Level.CONFIG, "New key:" + itr_key + " not present in 10.2 properties");
        }
      }
      else if ((inp101 == true) && (inp102 == false))
      {
        // We have  only a 10.1 value so use this
        val = p101.getProperty(itr_key);
      }
      else if ((inp101 == false) && (inp102 == true))
      {
        // This property was not in 10.1 so use 10.2 value
        val = p102.getProperty(itr_key);
      }
      else if (ischangedfrom101to102 == true)
      {
        // We should use the 10.2 value providing property is in 10.2
        val = p102.getProperty(itr_key);
      }
      else
      {
        // Values are identical between the two files so we can take either one.
        val = p101.getProperty(itr_key);
      }

      // A null value leaves the key out of the merge, and writeMergedFile then comments out its
      // line from the 10.2 file.
      if (val != null)
      {
        mergeread.setProperty(itr_key, val);
      }
    }

    return writeMergedFile(mergeread, mergedFile, file102);
  }

  /**
   * Writes a merged properties file
   * @param merged Properties structure containing the merged values
   * @param mergedFile name of file to store merged results in
   * @param file102 Name of 10.2's original properties file
   * @return boolean true if properties file written ok
   */
  private static boolean writeMergedFile(Properties merged, String mergedFile, String file102)
  {
    return writeMergedFile(merged, mergedFile, file102, "#");
  }

  private static boolean writeMergedFile(Properties merged, String mergedFile, String file102,
                                         String commentMarker)
  {
    BufferedReader readFile = null;
    BufferedWriter writeFile = null;
    String m = null;

    // If mergedFile and 10.2 file is the same, keep a backup
    // so that if the files need to be reverted, we have a copy.

    if (FileUtil.arePathSame(mergedFile, file102))
    {
      s_logger.log(Level.CONFIG,
                   "10.2 and o/p file are the same, saving the 10.2 to " + file102 + "." + VER102);
      FileUtil.backupFile(file102, file102 + "." + VER102);
    }

    String regExpr_before_comment = null;

    // The marker goes into the pattern unquoted, so a marker containing regex metacharacters is
    // read as a pattern.
    regExpr_before_comment = "^\\s*" + commentMarker + ".*";
    m = null;

    // Write 10.2 file with updated properties on a temp file
    // and once the write operation is successful, rename it
    // to the merged file.
    String mergedfileNametmp = mergedFile + ".merge.tmp";

    // Keep a list of keys upated in 10.2
    List updatedkeys = new ArrayList();

    try
    {
      readFile = new BufferedReader(new FileReader(file102));
        writeFile = new BufferedWriter(new FileWriter(mergedfileNametmp));
        String out = null;
        m = null;
        String cpy;
        String propName;
        propName = null;
        while ((m = readFile.readLine()) != null)
        {
          // copy of m is expr_optional_space_keyname=value
          cpy = m.trim();
          // By default the trimmed line is written unchanged
          out = cpy;
          propName = null;
          if (cpy.matches(regExpr_before_comment))
          {
            // Theres a comment before the key
            // Must be a property
            int start = 1;
            int i = cpy.indexOf(KEY_VALUE_SEPARATOR);
            if (i != -1)
            {
              // Skips exactly one character, so only a one-character marker is removed. "#foo=1"
              // gives "foo", but "# foo=1" gives " foo", which matches no merged key, so that line
              // stays commented.
              propName = cpy.substring(start, i);
            }
            if ((propName != null) && (merged.containsKey(propName) == true))
            {
              String mvalue = merged.getProperty(propName);
              if ((mvalue != null) && (mvalue.length() != 0))
              {
                // We have some value not null Uncomment this

                out = propName + KEY_VALUE_SEPARATOR + mvalue;
                updatedkeys.add(propName);
              }
            }
          }
          else
          {
            int i = cpy.indexOf(KEY_VALUE_SEPARATOR);
            if (i != -1)
            {
              propName = cpy.substring(0, i);
            }
            if (propName != null)
            {
              // A live 10.2 line whose key the merge dropped is kept as a comment rather than
              // deleted, so it can be uncommented later.
              if (merged.containsKey(propName) == false)
              {
                // Entry is not in the version wanted
                // Prepend comment to the line.
                // Format of a line is xx=ynn
                out = commentMarker + cpy;
              }
              else
              {
                String mvalue = merged.getProperty(propName);
                // An empty merged value leaves the line as it was and does not count as updated.
                // The append loop also skips empty values, so such a key is never written as
                // key=value.
                if ((mvalue != null) && (mvalue.length() != 0))
                {
                  out = propName + KEY_VALUE_SEPARATOR + mvalue;
                  updatedkeys.add(propName);
                }
              }
            } // End for if(propName != null)
          } // End for else
          writeFile.write(out);
          writeFile.newLine();
        }

        // Merged keys found on no line of the 10.2 file are appended at the end, in the
        // unspecified iteration order of the Properties hash table.
        Iterator enu = merged.keySet().iterator();
        while (enu.hasNext())
        {
          String key = (String) enu.next();
          if (updatedkeys.contains(key) != true)
          {
            String value = merged.getProperty(key);
            if ((value != null) && (value.length() != 0))
            {
              out = key + KEY_VALUE_SEPARATOR + value;
              writeFile.write(out);
              writeFile.newLine();
            }
          }
        }
      }
      catch (IOException e)
      {
        return false;
      }
      finally
      {
        try
        {
          // If opening file102 threw, readFile is still null, and the NullPointerException from
          // close lands in the generic catch.
          readFile.close();
        }
        catch (Exception e)
        {
          // ignore
        }
        try
        {
          writeFile.close();
        }
        catch (Exception e)
        {
          // ignore
        }
      }

      // The temporary file is deleted only when backupFile reports that the copy succeeded.
      boolean backup = FileUtil.backupFile(mergedfileNametmp, mergedFile);
      // Delete the tmp file
      if (backup == true)
      {
        new File(mergedfileNametmp).delete();
      }
      return backup;
  }

  /**
   * Loads properties file "filename", ignoring comments
   * Comments are prefaced with "#"
   * @param filename Name of file to load
   * @return Properties load in, or null if file does not exist
   */
  public static Properties loadPropertiesFile(String filename)
  {
    return loadPropertiesFile(filename, "#");
  }

  /**
   * Parses by hand instead of Properties.load. It splits at the first "=" without trimming key or
   * value, so "a = b" gives key "a " and value " b". Escapes, ':' separators and continuation
   * lines are not handled, and a later duplicate key overrides an earlier one. Returns null for a
   * null, empty or non-regular file name, or on a read error.
   */
  public static Properties loadPropertiesFile(String filename, String commentMarker)
  {
    Properties p = new Properties();

    if ((filename == null) || (filename.length() == 0))
    {
      s_logger.log(Level.CONFIG, "Filename does not exists: " + filename);
      return null;
    }
    File fileHandle = new File(filename);

    if (!fileHandle.isFile())
    {
      s_logger.log(Level.CONFIG, "Filename does not exists: " + filename);
      return null;
    }

    BufferedReader readFile = null;
    String m = null, cpy_of_m = null;
    String regExpr_before_comment = null;

    // Lines starting with the comment marker are skipped
    regExpr_before_comment = "^\\s*" + commentMarker + ".*";

    try
    {
      readFile = new BufferedReader(new FileReader(filename));

      m = null;
      cpy_of_m = null;
      int j;
      String key;
      String value;
      while ((m = readFile.readLine()) != null)
      {
        cpy_of_m = null;
        m = m.trim();
        cpy_of_m = m;
        if (cpy_of_m.matches(regExpr_before_comment))
        {
          continue;
        }
        j = 0;
        key = null;
        value = null;
        j = cpy_of_m.indexOf(KEY_VALUE_SEPARATOR);
        if (j != -1)
        {
          key = cpy_of_m.substring(0, j);
          value = cpy_of_m.substring(j + KEY_VALUE_SEPARATOR.length(), cpy_of_m.length());
          if (value == null)
          {
            value = "";
          }
          p.setProperty(key, value);
        }
      }
    }
    catch (FileNotFoundException e)
    {
      s_logger.log(Level.CONFIG, e.getMessage(), e);
      return null;
    }
    catch (IOException e)
    {
      s_logger.log(Level.CONFIG, "Error reading file.", e);
      return null;
    }
    finally
    {
      try
      {
        if (readFile != null)
        {
          readFile.close();
        }
      }
      catch (Exception e)
      {
        // Do nothing
      }
    }

    return p;
  }
}
