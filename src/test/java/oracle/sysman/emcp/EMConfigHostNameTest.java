package oracle.sysman.emcp;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EMConfig -h [node] prints the host name. Run in a fresh JVM, as from the command line,
 * since ClusterUtil caches the local node and each node's host name for the life of the process.
 */
public class EMConfigHostNameTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printsLocalHostOrNodeHost() throws Exception
  {
    File cluster = tmp.newFile("cluster.properties");
    // .invalid names never resolve, so the name is printed as the description gives it
    Files.write(cluster.toPath(), ("nodes=node1,node2\nlocal.node=node1\n"
      + "node.node1.host=host1.invalid\nnode.node2.host=host2.invalid\n").getBytes("UTF-8"));

    assertEquals(InetAddress.getLocalHost().getHostName(), run(cluster, "-h"));
    assertEquals("host2.invalid", run(cluster, "-h", "node2"));
  }

  private String run(File cluster, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<String>(Arrays.asList(
      System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
      "-cp", System.getProperty("java.class.path"),
      "-DORACLE_HOME=" + tmp.newFolder(), "-DEMCA_CLUSTER_FILE=" + cluster,
      "oracle.sysman.emcp.EMConfig"));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = p.getInputStream())
    {
      in.transferTo(out);
    }
    assertEquals(0, p.waitFor());
    return out.toString().trim();
  }
}
