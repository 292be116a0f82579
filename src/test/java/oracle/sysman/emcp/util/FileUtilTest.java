/*
 * Checks the property-file and marker helpers of FileUtil, the names of the state and console
 * directories it derives, and MergeUtil's failure when it cannot write its result. Each file test
 * writes lines into a fresh temporary file through write and compares the whole file afterwards
 * through read. The checks therefore cover line order, untouched lines and where new lines go, not
 * just the values.
 */
package oracle.sysman.emcp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import oracle.sysman.emcp.IEMCAConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File write(String... lines) throws Exception
  {
    File f = tmp.newFile();
    // Files.write puts each string on its own line, and read gives the same list back, so
    // expectations are written line by line.
    Files.write(f.toPath(), Arrays.asList(lines));
    return f;
  }

  private List<String> read(File f) throws Exception
  {
    return Files.readAllLines(f.toPath());
  }

  private static Properties props(String key, String value)
  {
    Properties p = new Properties();
    p.setProperty(key, value);
    return p;
  }

  @Test
  public void setPropertiesUpdatesInPlaceAndKeepsOtherLines() throws Exception
  {
    // EMD_URL_X shares its start with EMD_URL and must stay untouched. The comment and the empty
    // line must also survive the rewrite.
    File f = write("# agent settings", "EMD_URL=http://h:1830/emd/main", "EMD_URL_X=keep", "",
                   "agentTZRegion=UTC");
    Properties p = props("EMD_URL", "http://h:3938/emd/main");
    p.setProperty("REPOSITORY_URL", "http://h:1158/em/upload");
    // EMD_URL is replaced on its own line, while REPOSITORY_URL, absent from the file, is expected
    // to be appended as the last line.
    assertTrue(FileUtil.setProperties(f.getPath(), p));
    assertEquals(Arrays.asList("# agent settings", "EMD_URL=http://h:3938/emd/main",
                               "EMD_URL_X=keep", "", "agentTZRegion=UTC",
                               "REPOSITORY_URL=http://h:1158/em/upload"), read(f));

    // SQL*Plus DEFINE lines: the key holds a space and the line keeps its " = ".
    File vars = write("DEFINE EMAIL_ADDRESS = old@h", "DEFINE MAIL_SERVER_NAME = smtp");
    assertTrue(FileUtil.setProperties(vars.getPath(), props("DEFINE EMAIL_ADDRESS", "me@h")));
    assertEquals(Arrays.asList("DEFINE EMAIL_ADDRESS = me@h", "DEFINE MAIL_SERVER_NAME = smtp"),
                 read(vars));
  }

  @Test
  public void commentedPropertyIsReactivatedOnlyWhenAsked() throws Exception
  {
    File f = write("a=1", "omsRecvDir=/old/recv", "b=2");
    // The expected result keeps the old value behind "#", so the empty value given here is not
    // written.
    assertTrue(FileUtil.commentProperties(f.getPath(), props("omsRecvDir", "")));
    assertEquals(Arrays.asList("a=1", "#omsRecvDir=/old/recv", "b=2"), read(f));
    // Once the key is commented out, getProperties no longer sees it.
    assertEquals(null, FileUtil.getProperties(f.getPath()).getProperty("omsRecvDir"));

    // With true and the "#" prefix, the commented line is reactivated in place with the new value
    // instead of a line being appended.
    assertTrue(FileUtil.setProperties(f.getPath(), props("omsRecvDir", "/new/recv"), true, "#"));
    assertEquals(Arrays.asList("a=1", "omsRecvDir=/new/recv", "b=2"), read(f));

    // Without reactivation a commented key stays commented and the value is appended.
    FileUtil.commentProperties(f.getPath(), props("omsRecvDir", ""));
    assertTrue(FileUtil.setProperties(f.getPath(), props("omsRecvDir", "/x")));
    // Without those two arguments, "#omsRecvDir" is not taken as the key, so the commented line
    // stays and a new one is appended.
    assertEquals(Arrays.asList("a=1", "#omsRecvDir=/new/recv", "b=2", "omsRecvDir=/x"), read(f));
  }

  /** A merge whose result cannot be copied onto the merged file (here a directory) fails. */
  @Test
  public void mergeThatCannotWriteTheMergedFileFails() throws Exception
  {
    File v101 = write("a=1");
    File v102 = write("a=2", "b=3");
    // The target is a directory, so the merged result cannot be copied onto it and mergeFiles must
    // return false.
    File merged = tmp.newFolder("merged");
    assertFalse(MergeUtil.mergeFiles(v101.getPath(), v102.getPath(), "emd", null, merged.getPath()));
  }

  @Test
  public void replaceMarkersReplacesLiteralMarkers() throws Exception
  {
    // The markers are replaced as literal text, and %OTHER%, which has no entry in the map, stays
    // as it is.
    File f = write("EMD_URL=http://%HOSTNAME%:%EM_HTTP_PORT%/em", "x=%OTHER%");
    HashMap map = new HashMap();
    map.put("%HOSTNAME%", "h1");
    map.put("%EM_HTTP_PORT%", "5500");
    assertTrue(FileUtil.replaceMarkers(f.getPath(), map));
    assertEquals(Arrays.asList("EMD_URL=http://h1:5500/em", "x=%OTHER%"), read(f));
  }

  @Test
  public void stateAndConsoleDirectoryNames()
  {
    String s = File.separator;
    // The state dir is home, separator, then host_SID: "host1_orcl". The node "node1" does not
    // appear in the name.
    assertEquals("/oh" + s + "host1_orcl", FileUtil.getStateDir("/oh", "host1", "node1", "orcl"));
    // The console dir sits under OC4J_RELATIVE_PATH and is named OC4J_DBConsole_ followed by host
    // and SID.
    assertEquals("/oh" + s + IEMCAConstants.OC4J_RELATIVE_PATH + s + "OC4J_DBConsole_host1_orcl",
                 FileUtil.getOC4JDir("/oh", "host1", null, "orcl"));
  }
}
