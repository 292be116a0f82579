package oracle.ops.mgmt.cluster;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.ops.mgmt.trace.Trace;

/**
 * Stand-in for the cluster ware's ClusterCmd, the file and command operations on cluster nodes.
 * On this stand-in every node is this machine: each "remote" operation acts on this machine's
 * files and processes, whatever node it names, and a copy whose source and destination are the
 * same path has nothing to do. Each operation is written to the trace (oracle.ops.mgmt.trace).
 */
public class ClusterCmd
{
  /**
   * Copies the contents of a directory, recursively, to each node.
   * @param destDir the directory on the nodes; null for the same path as dir
   */
  public void transferDirToNodes(String[] nodes, String dir, String destDir) throws ClusterException
  {
    Path src = new File(dir).toPath();
    Path dest = new File(destDir == null ? dir : destDir).toPath();
    Trace.out("transferDirToNodes " + Arrays.toString(nodes) + " " + src + " -> " + dest);
    if (isSame(src, dest))
    {
      return;
    }
    try (Stream<Path> walk = Files.walk(src))
    {
      List<Path> paths = walk.collect(Collectors.toList());
      for (Path p : paths)
      {
        Path target = dest.resolve(src.relativize(p).toString());
        if (Files.isDirectory(p))
        {
          Files.createDirectories(target);
        }
        else
        {
          Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    catch (IOException e)
    {
      throw new ClusterException("Cannot copy " + src + " to " + dest + ": " + e, e);
    }
  }

  /** Creates a directory, with its parents, on the node */
  public void createDirInNode(String node, String dir) throws ClusterException
  {
    Trace.out("createDirInNode " + node + " " + dir);
    try
    {
      Files.createDirectories(new File(dir).toPath());
    }
    catch (IOException e)
    {
      throw new ClusterException("Cannot create " + dir + " on node " + node + ": " + e, e);
    }
  }

  /**
   * Removes a directory from each node; a missing directory is already removed.
   * @param recursive whether the directory's contents go too; otherwise it must be empty
   */
  public void removeDirectory(String[] nodes, String dir, boolean recursive) throws ClusterException
  {
    Path path = new File(dir).toPath();
    Trace.out("removeDirectory " + Arrays.toString(nodes) + " " + dir + " recursive " + recursive);
    if (!Files.exists(path))
    {
      return;
    }
    try
    {
      if (recursive)
      {
        try (Stream<Path> walk = Files.walk(path))
        {
          List<Path> paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
          for (Path p : paths)
          {
            Files.delete(p);
          }
        }
      }
      else
      {
        Files.delete(path);
      }
    }
    catch (IOException e)
    {
      throw new ClusterException("Cannot remove " + dir + ": " + e, e);
    }
  }

  /** Copies a file of this node to destFile on each node; the destination's folder must exist */
  public void copyFileToNodes(String srcFile, String[] nodes, String destFile) throws ClusterException
  {
    Trace.out("copyFileToNodes " + Arrays.toString(nodes) + " " + srcFile + " -> " + destFile);
    copy(srcFile, destFile);
  }

  /** Copies a file of the node to destFile on this node; the destination's folder must exist */
  public void copyFileFromNode(String node, String srcFile, String destFile) throws ClusterException
  {
    Trace.out("copyFileFromNode " + node + " " + srcFile + " -> " + destFile);
    copy(srcFile, destFile);
  }

  /** Removes a file from each node; a missing file is already removed */
  public void removeFileFromNodes(String[] nodes, String file) throws ClusterException
  {
    Trace.out("removeFileFromNodes " + Arrays.toString(nodes) + " " + file);
    try
    {
      Files.deleteIfExists(new File(file).toPath());
    }
    catch (IOException e)
    {
      throw new ClusterException("Cannot remove " + file + ": " + e, e);
    }
  }

  /** Moves a file on the node, replacing the target */
  public void moveFilesOnNode(String node, String srcFile, String destFile) throws ClusterException
  {
    Trace.out("moveFilesOnNode " + node + " " + srcFile + " -> " + destFile);
    try
    {
      Files.move(new File(srcFile).toPath(), new File(destFile).toPath(),
                 StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new ClusterException("Cannot move " + srcFile + " to " + destFile + ": " + e, e);
    }
  }

  /**
   * Runs a program on each node, one after the other, with only the environment given.
   * @param program the program
   * @param args its arguments
   * @param env its environment, NAME=value entries
   * @param nodes the nodes to run it on
   * @return true when it exits with 0 on every node
   * @throws ClusterException when it cannot be started
   */
  public boolean runCmd(String program, String[] args, String[] env, String[] nodes)
    throws ClusterException
  {
    String[] cmd = new String[1 + (args == null ? 0 : args.length)];
    cmd[0] = program;
    if (args != null)
    {
      System.arraycopy(args, 0, cmd, 1, args.length);
    }
    ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
    Map<String, String> environment = builder.environment();
    environment.clear();
    for (int i = 0; env != null && i < env.length; i++)
    {
      int eq = env[i].indexOf('=');
      if (eq > 0)
      {
        environment.put(env[i].substring(0, eq), env[i].substring(eq + 1));
      }
    }
    boolean success = true;
    for (int n = 0; nodes != null && n < nodes.length; n++)
    {
      Trace.out("runCmd on node " + nodes[n] + ": " + Arrays.toString(cmd));
      try
      {
        Process process = builder.start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream())))
        {
          for (String line = out.readLine(); line != null; line = out.readLine())
          {
            Trace.out(line);
          }
        }
        int status = process.waitFor();
        Trace.out("exit status " + status);
        success = success && status == 0;
      }
      catch (IOException e)
      {
        throw new ClusterException("Cannot run " + program + " on node " + nodes[n] + ": " + e, e);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        throw new ClusterException("Interrupted running " + program + " on node " + nodes[n], e);
      }
    }
    return success;
  }

  /** @return true when the path is a file on the node */
  public boolean fileExists(String node, String path) throws ClusterException
  {
    return new File(path).isFile();
  }

  /** @return true when the path is a directory on the node */
  public boolean dirExists(String node, String path) throws ClusterException
  {
    return new File(path).isDirectory();
  }

  /**
   * @return the names of the entries of a directory on the node
   * @throws ClusterException when the path is not a readable directory
   */
  public String[] listDirectory(String node, String dir) throws ClusterException
  {
    String[] entries = new File(dir).list();
    if (entries == null)
    {
      throw new ClusterException("Cannot list " + dir + " on node " + node);
    }
    return entries;
  }

  /**
   * Checks that each node answers: a node answers when it is a node of the cluster.
   * @param timeout seconds to wait for an answer; this machine answers at once
   * @param unused not used by the stand-in
   * @throws RemoteFileOperationException with the status of each node (0 = alive) when some
   *         node does not answer
   */
  public void areNodesAlive(String[] nodes, int timeout, Object unused) throws ClusterException
  {
    Map<String, Integer> statuses = new LinkedHashMap<String, Integer>();
    boolean allAlive = true;
    for (int i = 0; i < nodes.length; i++)
    {
      boolean alive = ClusterDescription.isNode(nodes[i]);
      statuses.put(nodes[i], Integer.valueOf(alive ? 0 : 1));
      allAlive = allAlive && alive;
    }
    Trace.out("areNodesAlive " + statuses);
    if (!allAlive)
    {
      throw new RemoteFileOperationException("Some nodes do not answer: " + statuses, statuses);
    }
  }

  private static void copy(String srcFile, String destFile) throws ClusterException
  {
    Path src = new File(srcFile).toPath();
    Path dest = new File(destFile).toPath();
    if (isSame(src, dest))
    {
      return;
    }
    try
    {
      Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new ClusterException("Cannot copy " + srcFile + " to " + destFile + ": " + e, e);
    }
  }

  private static boolean isSame(Path a, Path b)
  {
    try
    {
      return Files.exists(a) && Files.exists(b) && Files.isSameFile(a, b);
    }
    catch (IOException e)
    {
      return false;
    }
  }
}
