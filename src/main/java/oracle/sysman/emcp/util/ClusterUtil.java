package oracle.sysman.emcp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ops.mgmt.cluster.Cluster;
import oracle.ops.mgmt.cluster.ClusterCmd;
import oracle.ops.mgmt.cluster.ClusterException;
import oracle.ops.mgmt.cluster.ClusterInfo;
import oracle.ops.mgmt.cluster.ClusterWindows;
import oracle.ops.mgmt.cluster.InvalidNodeListException;
import oracle.ops.mgmt.cluster.NoSuchNodeException;
import oracle.ops.mgmt.cluster.RemoteFileOperationException;
import oracle.ops.mgmt.has.Util;
import oracle.ops.mgmt.nodeapps.VIP;
import oracle.sysman.emSDK.conf.Platform;
import oracle.sysman.emcp.IEMCAConstants;
import oracle.sysman.emcp.resource.ResourceBundleManager;
import oracle.sysman.emcp.target.ListenerTargetDiscovery;

/**
 * ClusterUtil: This class will have utility methods that deal with cluster related
 * functionality like copying directories/files to the cluster, etc. It is built on
 * top of the CRS APIs like Cluster and ClusterCmd. Use these APIs to get the localNode,
 * or the cluster home.
 */
public class ClusterUtil
{

  private static Logger m_logger = EMCALogManager.getLogger();
  private static ClusterWindows m_clusterWindows = null;
  private static boolean onWindows = Platform.getCurPlatform() == 912;
  private static HashMap s_crsHomeMap = new HashMap();
  private static HashMap s_sharedPathMap = new HashMap(); //Caches the shared path (whether it is shared or not)
  private static HashMap s_sharedHomeMap = new HashMap(); // Cache the Oracle_Homes (shared or not)
  private static Properties s_nodeHostMapping = new Properties(); //caches the node->hostMapping

  private static String s_localNode = null;
  private static boolean s_localNodeDone = false;

  /**
   * Copies all the contents of the source directory to the specified nodes. Does a recursive 'copy'.
   * @param dir source directory on the local node
   * @param node single target node; if null or empty, the nodes list (minus the local node) is used
   * @param nodes fully-qualified cluster node names
   * @return status code indicating success/failure. 1- warning, 0- success
   */
  public static int copyDirs(final String dir, final String node, final String[] nodes)
  {
    int result = 0;
    String errorMessage = null;
    if (isShared(dir, nodes))
      return result; // nothing to do. dir is shared and available

    String[] uniqueNodeList = null;
    // An explicit single node takes precedence over the nodes list. For the list, the local node
    // is removed, since it already holds the source directory.
    if (node == null || node.length() == 0)
    {
      String[] remoteNodeList = removeLocalNodeFromList(nodes);
      // As this code uses them, removeLocalNodeFromList and removeDuplicates return null when
      // nothing was removed, in which case the original array is used. An empty array means every
      // entry was removed.
      if (remoteNodeList == null)
      {
        remoteNodeList = nodes;
      }
      else
      {
        if (remoteNodeList.length == 0)
        {
          return result; // only localNode present in nodeList
        }
      }
      uniqueNodeList = GeneralUtil.removeDuplicates(remoteNodeList);
      if (uniqueNodeList == null)
      {
        uniqueNodeList = remoteNodeList; //no duplicates
      }
      else
      {
        if (uniqueNodeList.length == 0)
        {
          return result;
        }
      }
    }
    else
    {
      uniqueNodeList = new String[1];
      uniqueNodeList[0] = node;
    }

    ClusterCmd clusterCmd = new ClusterCmd();

    // If dir is not a local directory, nothing is transferred and 0 is still returned.
    if (new File(dir).isDirectory())
    {
      try
      {
        clusterCmd.transferDirToNodes(uniqueNodeList, dir, null);
      }
      catch (RemoteFileOperationException rfoe)
      {
        m_logger.log(Level.CONFIG, "Unable to copy some files under dir: " + dir + " on cluster: ", rfoe);
        m_logger.log(Level.CONFIG, "ClusterErrorMessage: " + rfoe.getMessage());
        m_logger.log(Level.CONFIG, rfoe.getLocalizedMessage());
      }
      catch (ClusterException e)
      {
        m_logger.log(Level.CONFIG, "Error copying directory " + dir + " to cluster", e);
        m_logger.log(Level.CONFIG, "Cluster Error Message: " + e.getMessage());
        errorMessage = e.getLocalizedMessage();
      }
    }
    if (errorMessage != null)
    {
      m_logger.log(Level.WARNING, errorMessage);
      // An empty localized message is logged but still reported as success.
      if (errorMessage.length() > 0)
      {
        result = 1;
      }
    }
    return result;
  }

  /**
   * Copies all the contents of the specified directory (on the local node) to the specified cluster
   *
   * @param dir The directory on the local node
   * @param cluster fully-qualified cluster node names to which the source dir is to be copied
  **/
  public static int copyDirsToCluster(final String dir, final String[] cluster)
  {
    return ClusterUtil.copyDirs(dir, null, cluster);
  }


  /**
   * Creates a directory on the given node, unless it already exists there
   *
   * @param reqDir  directory to be created
   * @param node    node on which the directory is created
   */
  public static boolean createDirOnNode(String reqDir, String node)
  {
    if (reqDir == null || reqDir.length() == 0 || node == null || node.length() == 0)
    {
      return false;
    }
    // An existing directory counts as success, so calling this again for the same directory is
    // harmless.
    if (isDir(node, reqDir))
    {
      return true;
    }
    try
    {
      ClusterCmd clusterCmd = new ClusterCmd();
      m_logger.log(Level.CONFIG, "Creating dir: " + reqDir + " on node: " + node);
      clusterCmd.createDirInNode(node, reqDir);
      return true;
    }
    catch (ClusterException e)
    {
      String message = e.getLocalizedMessage();
      m_logger.log(Level.WARNING, message);
      m_logger.log(Level.CONFIG, "Error creating dir: " + reqDir + " on node: " + node);
      m_logger.log(Level.CONFIG, "Cluster Error Message: " + e.getMessage());
      return false;
    }
  }

  /**
   * Creates each of the given directories on the given node
   *
   * @param dirList  directories to be created
   * @param node     node on which the directories are created
   */
  public static boolean createDirsOnNode(String dirList[], String node)
  {
    boolean result = true;
    String message = null;
    ArrayList failFileList = new ArrayList();
    // Every directory is attempted even after a failure. The failed ones are logged together.
    for (int i = 0; i < dirList.length; i++)
    {
      if (!ClusterUtil.createDirOnNode(dirList[i], node))
      {
        result = false;
        failFileList.add(dirList[i]);
      }
    }
    if (!result)
    {
      message = ResourceBundleManager.getString("ERROR_UPDATE", new String[]
                                                {failFileList.toString()});
      m_logger.log(Level.CONFIG, message);
    }
    return result;
  }


  /**
   * Copies the specified directory to a local node
   * @param reqDir directory to be copied
   * @param node source node from which files needs to be copied
   */
  public static boolean copyDirFromNode(final String reqDir, final String node)
  {
    String LOCALNODE = ClusterUtil.getLocalNode();

    // Nothing is copied when the source is this node or when the directory is shared between the
    // two nodes.
    if ((LOCALNODE != null && LOCALNODE.equals(node))
        || isShared(reqDir, new String[]
                    {
                    node, LOCALNODE
                    }))
    {
      return true;
    }
    ArrayList destFileList = new ArrayList();
    ArrayList destDirList = new ArrayList();
    ClusterUtil.listDirRecursive(node, reqDir, destFileList, destDirList);
    String[] destFileArray = new String[destFileList.size()];
    destFileList.toArray(destFileArray);
    // reqDir goes first, and listDirRecursive adds each directory before its contents. Parents are
    // therefore created before their children on the local node.
    destDirList.add(0, reqDir);
    String[] destDirArray = new String[destDirList.size()];
    destDirList.toArray(destDirArray);
    // Checked after reqDir has been added to the directory list. A directory holding only empty
    // subdirectories therefore returns true without creating anything locally.
    if (destFileArray == null || destFileArray.length == 0)
    {
      return true; //Success. Nothing to do
    }
    // The result is ignored. A directory that could not be created shows up later as a failed file
    // copy.
    ClusterUtil.createDirsOnNode(destDirArray, LOCALNODE);
    return ClusterUtil.copyFilesFromNode(destFileArray, node);
  }

  /**
   * Removes a directory from the given node unless it is on a shared file system
   * @param reqDir directory to be removed
   * @param node node from which the directory is removed
   * @param nodeList nodes used for the shared file system check
   * @return true on success or if the directory is shared
   */
  public static boolean removeDirsFromNodeIfNotCFS(final String reqDir, final String node, final String[] nodeList)
  {
    String errMsg = null;
    // Nothing is removed from a shared directory, because removing it on one node would remove it
    // for every node in nodeList.
    if (isShared(reqDir, nodeList))
    { // Do nothing as the file exists on
      // CFS
      return true;
    }
    try
    {
      ClusterCmd clusterCmd = new ClusterCmd();
      m_logger.log(Level.CONFIG, "Removing " + reqDir + " from "
                   + node);
      clusterCmd.removeDirectory(new String[]
                                 {
                                 node}
                                 , reqDir, true);
      return true;
    }
    catch (ClusterException e)
    {
      errMsg = e.getLocalizedMessage();
      m_logger.log(Level.WARNING, errMsg);
      m_logger.log(Level.CONFIG, "Error deleting " + reqDir
                   + " from node " + node, e);
      m_logger.log(Level.CONFIG, "Cluster Error Message: " + e.getMessage());
      return false;
    }
  }

  /**
   * Removes a directory from all the given nodes; on a shared file system it is removed locally
   * @param reqDir directory to be removed
   * @param nodeList nodes from which the directory is removed
   * @return true on success
   */
  public static boolean removeDirsFromCluster(final String reqDir, final String[] nodeList)
  {
    String errMsg = null;
    // On a shared file system every node sees the same directory, so deleting it once locally
    // removes it for all nodes.
    if (isShared(reqDir, nodeList))
    { // The dir is on CFS, so deleting it locally is enough
      try
      {
        m_logger.log(Level.CONFIG, "CFS detected; removing directory locally");
        FileUtil.deleteDirectory(reqDir);
        return true;
      }
      catch (Exception e)
      {
        m_logger.log(Level.CONFIG, "Unable to delete " + reqDir + " in CFS");
        return false;
      }

    }
    // As in the other methods, null means no duplicates were found and the original list is used.
    String[] uniqueNodeList = GeneralUtil.removeDuplicates(nodeList);
    if (uniqueNodeList == null)
    {
      uniqueNodeList = nodeList; //No duplicates
    }
    else
    {
      if (uniqueNodeList.length == 0)
      {
        return true;
      }
    }
    try
    {
      ClusterCmd clusterCmd = new ClusterCmd();
      m_logger.log(Level.CONFIG, "Removing " + reqDir + " from cluster "
                   + GeneralUtil.convertArrayToString(uniqueNodeList));
      clusterCmd.removeDirectory(uniqueNodeList, reqDir, true);
      return true;
    }
    catch (ClusterException e)
    {
      errMsg = e.getLocalizedMessage();
      m_logger.log(Level.WARNING, errMsg);
      m_logger.log(Level.CONFIG, "Error deleting " + reqDir
                   + " from cluster", e);
      m_logger.log(Level.CONFIG, "Cluster Error Message: " + e.getMessage());
      return false;
    }
  }


  /**
   * Copy the specified files from the given node to this node
   * @param fileList list of files needs to be copied. This is a list of filenames which include the fully qualified path
   * @param node source node from which files needs to be copied
   */
  public static boolean copyFilesFromNode(String[] fileList, String node)
  {
    String message = null;
    boolean result = true;
    ArrayList failFileList = new ArrayList();
    // Each file is copied to the same path locally. Every file is attempted, and the failures are
    // logged together.
    for (int i = 0; i < fileList.length; i++)
    {
      if (!copyFileFromNode(node, fileList[i], fileList[i]))
      {
        result = false;
        failFileList.add(fileList[i]);
      }
    }
    if (!result)
    {
      message = ResourceBundleManager.getString("ERROR_UPDATE", new String[]
                                                {failFileList.toString()});
      m_logger.log(Level.CONFIG, message);
    }
    return result;
  }


  /**
   * copyFilesToCluster Copy files to the cluster
   *
   * @param fileList  A string array of file names to be copied to the chosen cluster
   * @param nodeList  A string array of fully-qualified cluster node names to which the source files need to be
   *                   copied
   */
  public static boolean copyFilesToCluster(final String fileList[], final String[] nodeList)
  {
    String message = null;
    boolean result = true;
    ArrayList failFileList = new ArrayList();
    // Every file is attempted even after a failure. The failures are logged together.
    for (int i = 0; i < fileList.length; i++)
    {
      if (!copyFileToCluster(fileList[i], nodeList))
      {
        result = false;
        failFileList.add(fileList[i]);
      }
    }
    if (!result)
    {
      message = ResourceBundleManager.getString("ERROR_UPDATE", new String[]
                                                {failFileList.toString()});
      m_logger.log(Level.CONFIG, message);
    }
    return result;
  }

  /**
   * copyFileToCluster Copy a file to the same path on the cluster
   *
   * @param fileName  Source file
   * @param cluster  fully qualified names of all the nodes which are a part of the cluster
  */

  public static boolean copyFileToCluster(final String fileName, final String cluster[])
  {
    return ClusterUtil.copyFileToCluster(fileName, cluster, fileName);
  }

  public static boolean copyFileToCluster(String fileName, String cluster[], String destFile)
  {
    String errMsg = null;
    String[] nodeList = cluster;
    boolean sameFiles = FileUtil.arePathSame(destFile, fileName);

    // A shared destination only needs to be written from the local node
    if (isShared(destFile, cluster))
    {
      if (sameFiles)
      {
        return true; // no need to copy again
      }
      nodeList = new String[1];
      nodeList[0] = ClusterUtil.getLocalNode();
    }
    // When the source and destination paths match, the local node already holds the file and is
    // dropped from the targets. If only the local node remains, there is nothing to copy. For
    // example, nodes {n1, n2} with local n1 copies to n2 only.
    if (sameFiles)
    {
      nodeList = ClusterUtil.removeLocalNodeFromList(cluster);
      if (nodeList == null)
      {
        nodeList = cluster;
      }
      else
      {
        if (nodeList.length == 0)
        {
          return true; // trying to copy to itself
        }
      }
    }

    String[] uniqueNodeList = GeneralUtil.removeDuplicates(nodeList);
    if (uniqueNodeList == null)
    {
      uniqueNodeList = nodeList;
    }
    else
    {
      if (uniqueNodeList.length == 0)
      {
        return true;
      }
    }
    try
    {
      ClusterCmd clusterCmd = new ClusterCmd();
      m_logger.log(Level.CONFIG, "Copying file " + fileName
                   + " to cluster("
                   + GeneralUtil.convertArrayToString(uniqueNodeList)
                   + "):" + destFile);
      clusterCmd.copyFileToNodes(fileName, uniqueNodeList, destFile);
      return true;
    }
    catch (ClusterException e)
    {
      errMsg = e.getLocalizedMessage();
      m_logger.log(Level.CONFIG, "Error copying file " + fileName
                   + " to cluster:" + destFile, e);
      m_logger.log(Level.CONFIG, "Cluster Error Message: " + e.getMessage());
      return false;
    }
  }

  /**
   * Copies the specified file from the given node to this node. The file should reflect the absolute path
   * of the file needs to be copied
   * @param node source node from which the file needs to be copied
   * @param srcFile file on the source node
   * @param destFile file on the local node
   */
  public static boolean copyFileFromNode(String node, String srcFile, String destFile)
  {
    String LOCALNODE = ClusterUtil.getLocalNode();
    boolean sameFiles = FileUtil.arePathSame(srcFile, destFile);
    // If the local node is unknown, both shortcuts are skipped and the copy is always attempted.
    if (LOCALNODE != null && LOCALNODE.length() != 0)
    {
      if (sameFiles)
      {
        // check if the file is on the node
        if (node.equals(LOCALNODE))
        {
          return true; // nothing to do. just return
        }
        if (isShared(srcFile, new String[]
                     {
                     LOCALNODE, node}))
        {
          return true; // nothing to do. file is shared and available on this
          // node
        }
      }
    }

    ClusterCmd clusterCmd = null;
    try
    {
      clusterCmd = new ClusterCmd();
      m_logger.log(Level.CONFIG, "Copying file from "
                   + srcFile + " on node " + node + " to "
                   + destFile + " on localnode");
      clusterCmd.copyFileFromNode(node, srcFile, destFile);
      return true;

    }
    catch (ClusterException e)
    {
      String localizedMessage = e.getLocalizedMessage();
      m_logger.log(Level.WARNING, localizedMessage);
      m_logger.log(Level.CONFIG, "Error copying file " + srcFile
                   + " from " + node, e);
      m_logger.log(Level.CONFIG, "Cluster Error Message: " + e.getMessage());
      return false;
    }
  }


  /**
   * Goes through copyFileToCluster, so the shared-path and same-path shortcuts apply to a single
   * node as well.
   */
  public static boolean copyFileToNode(String fileName, String node, String destFile)
  {
    String[] nodeList = new String[1];
    nodeList[0] = node;
    return ClusterUtil.copyFileToCluster(fileName, nodeList, destFile);
  }

  /** Remove a file from a node
   *
   * @param node name of the cluster node
   * @param fileName name of the file to be removed
   */
  public static boolean removeFileFromNode(String node, String fileName)
  {
    return ClusterUtil.removeFileFromCluster(new String[]
                                             {
                                             node}
                                             , fileName);
  }


  /** removeFileFromCluster
   *
   * Delete a file from the Remote Cluster
   * @param nodeList The nodes from which the file needs to be deleted
   * @param fileName A file to be deleted
    */
  public static boolean removeFileFromCluster(String[] nodeList, String fileName)
  {
    String errMsg = null;
    // A shared file is removed once, from the local node, because every node sees the same file.
    if (isShared(fileName, nodeList))
    {
      nodeList = new String[1];
      nodeList[0] = ClusterUtil.getLocalNode();
    }
    String[] uniqueNodeList = GeneralUtil.removeDuplicates(nodeList);
    if (uniqueNodeList == null)
    {
      uniqueNodeList = nodeList; // no dups
    }
    else
    {
      if (uniqueNodeList.length == 0)
      {
        return true;
      }
    }
    try
    {
      ClusterCmd clusterCmd = new ClusterCmd();
      m_logger.log(Level.CONFIG, "Removing file " + fileName
                   + " from cluster "
                   + GeneralUtil.convertArrayToString(uniqueNodeList));
      clusterCmd.removeFileFromNodes(uniqueNodeList, fileName);
      return true;
    }
    catch (ClusterException e)
    {
      errMsg = e.getLocalizedMessage();
      m_logger.log(Level.WARNING, errMsg);
      m_logger.log(Level.CONFIG, "Error removing file " + fileName
                   + " from cluster", e);
      m_logger.log(Level.CONFIG, "Cluster Error Message: " + e.getMessage());
      return false;
    }
  }

  /**
   * Moves a file on each of the given nodes
   *
   * @param nodeList     nodes on which the file is moved
   * @param sourceFile   file to be moved
   * @param targetFile   new location of the file
   */
  public static boolean moveFileOnNodes(String[] nodeList, String sourceFile, String targetFile)
  {
    if (nodeList == null || nodeList.length == 0 || sourceFile == null
        || sourceFile.length() == 0 || targetFile == null
        || targetFile.length() == 0)
    {
      return false;
    }
    boolean sameFiles = FileUtil.arePathSame(sourceFile, targetFile);
    // Returns true without touching any node when both names refer to the same path.
    if (sameFiles)
      return true; // no need to to a mv sourceFile to targetFile

    // if the target is shared, the file is only moved on the local node
    if (isShared(targetFile, nodeList))
    {
      nodeList = new String[1];
      nodeList[0] = ClusterUtil.getLocalNode();
    }
    String[] uniqueNodeList = GeneralUtil.removeDuplicates(nodeList);
    if (uniqueNodeList == null)
    {
      uniqueNodeList = nodeList;
    }
    else
    {
      if (uniqueNodeList.length == 0)
      {
        return true;
      }
    }

    ClusterCmd clusterCmd = new ClusterCmd();
    boolean result = true;
    // Each node is attempted even after a failure. The result is false if any node failed.
    for (int i = 0; i < uniqueNodeList.length; i++)
    {
      try
      {
        m_logger.log(Level.CONFIG, "Moving file: " + sourceFile
                     + " to " + targetFile + " on node "
                     + uniqueNodeList[i]);
        clusterCmd.moveFilesOnNode(uniqueNodeList[i], sourceFile, targetFile);
      }
      catch (ClusterException e)
      {
        result = false;
        m_logger.log(Level.CONFIG, "Error moving file: " + sourceFile
                     + " to " + targetFile + " on node "
                     + uniqueNodeList[i], e);
        m_logger.log(Level.CONFIG, "Cluster Error Message: " + e.getMessage());
      }
    }
    return result;
  }


  static File isPathInOracleHomeCache(File newFile)
  {
    return isPathInMap(newFile, s_sharedHomeMap);
  }

  static File isPathInCache(File newFile)
  {
    return isPathInMap(newFile, s_sharedPathMap);
  }

  /**
   * Walks from the path up to the filesystem root and returns the nearest entry that is a cache
   * key, or null if none is. For example, /u01/app/oh/bin checks /u01/app/oh/bin, then
   * /u01/app/oh, /u01/app, /u01 and /.
   */
  static File isPathInMap(File newFile, Map cache)
  {
    File fi = newFile;
    //true => path is shared,
    //false => path is NOT shared
    while (fi != null)
    {
      if (cache.containsKey(fi))
      {
        break;
      }
      fi = fi.getParentFile();
    }
    return fi;
  }


  /**
   * isShared checks if a file dir is on a shared file system (CFS/GPFS)
   *
   * @param path          The directory (or file) which has to be checked to know if it is on a CFS/GPFS
   * @param clusterNodes  The cluster nodes for which this check has to be done
   * return true: If the directory is on a ocfs/gpfs file system for the clusterNodes specified
   *         false: If the directory is not on ocfs/gpfs file system for the clsuterNodes specified, or if there was
   *         some error in determining if the directory is on a ocfs/gpfs file system for the cluster Nodes specified
  **/
  public static boolean isShared(String path, String[] clusterNodes)
  {
    return isShared(path, clusterNodes, false);
  }

  /*
   * When isOracleHome is true, the result is also cached as an Oracle Home.
   */

  public static boolean isShared(String path, String[] clusterNodes, boolean isOracleHome)
  {
    if (path == null || path.length() == 0)
      return false;
    File newFile = new File(path);
    File cacheFile = null;
    // Every key in s_sharedHomeMap is also put into s_sharedPathMap with the same value, so
    // reading the path map for cacheFile finds the entry. Oracle Home answers are trusted for any
    // path below the home, whether shared or not.
    if ((cacheFile = isPathInOracleHomeCache(newFile)) != null)
    {
      boolean isShared = ((Boolean) s_sharedPathMap.get(cacheFile)).booleanValue();
      m_logger.log(Level.CONFIG, "Path: " + path + " found in oracleHomeCache." + " Shared: " + isShared);
      return isShared;
    }
    if ((cacheFile = isPathInCache(newFile)) != null)
    {
      // A cached "shared" answer for an ancestor also holds for this path, because everything
      // below a shared directory is shared. A cached "not shared" answer settles only that exact
      // path, since a shared file system may be mounted below it. For example, /u01 cached false
      // does not answer /u01/cfs/oh, which falls through to a fresh check.
      boolean isShared = ((Boolean) s_sharedPathMap.get(cacheFile)).booleanValue();
      // The cachefile can be cachefile/path or parent of path
      if (isShared || (!isShared) && cacheFile.equals(newFile))
      {
        m_logger.log(Level.CONFIG, "Path: " + path + " found in Cache." + " Shared: " + isShared);
        return isShared;
      }
    }
    String[] uniqueNodeList = GeneralUtil.removeDuplicates(clusterNodes);
    if (uniqueNodeList == null)
    {
      uniqueNodeList = clusterNodes;
    }
    // A single-node list cannot be compared with anything. If that node is the local node the path
    // counts as shared, so callers skip work. Otherwise the local node is added, so the check
    // compares the remote node with this one.
    if (uniqueNodeList.length == 1)
    {
      String localNode = ClusterUtil.getLocalNode();
      if (localNode != null)
      {
        if (localNode.equals(uniqueNodeList[0]))
        {
          m_logger.log(Level.CONFIG, "nodeList contains only one node i.e. the localNode: "
                       + uniqueNodeList[0] + " returning true");
          return true;
        }
        m_logger.log(Level.CONFIG, "nodeList contains only one node but not the localNode adding the localNode");
        // Pair the single node with the local node for the shared path check
        uniqueNodeList = new String[] {uniqueNodeList[0], localNode};
      }
    }
    // A failed check returns false and is not cached, so the next call asks the cluster again.
    // Only a successful answer is stored.
    boolean isShared = false;
    try
    {
      isShared = Cluster.isSharedPath(path, uniqueNodeList);
    }
    catch (InvalidNodeListException e)
    {
      m_logger.log(Level.CONFIG, "Invalid node list: "
                   + GeneralUtil.convertArrayToString(clusterNodes), e);
      return false;
    }
    catch (Exception e)
    {
      m_logger.log(Level.CONFIG, "Unable to determine if CFS is being used", e);
      return false;
    }
    m_logger.log(Level.CONFIG, "path: " + path + " isOracleHome: " + isOracleHome + " isShared: " + isShared);
    s_sharedPathMap.put(newFile, new Boolean(isShared));
    m_logger.log(Level.CONFIG, "Path Cache contents: " + s_sharedPathMap.toString());
    if (isOracleHome)
    {
      s_sharedHomeMap.put(newFile, new Boolean(isShared));
      m_logger.log(Level.CONFIG, "OH Cache contents: " + s_sharedHomeMap.toString());
    }
    return isShared;
  }

  /**
   * Returns the local node name, looked up once and cached
   *
   * @return   the local node, or null if not on a cluster or the lookup failed
   */
  public static String getLocalNode()
  {
    return ClusterUtil.getLocalNode(true);
  }

  public static String getLocalNode(boolean logToUI)
  {
    // The lookup is done once per process. A failed or non-cluster lookup is cached as null too,
    // so later calls never retry.
    if (s_localNodeDone)
    {
      m_logger.log(Level.CONFIG, "isLocalNodeDone: " + s_localNodeDone
                   + " localNode: " + s_localNode);
      return s_localNode;
    }


    if (Cluster.isCluster())
    {
      m_logger.log(Level.CONFIG, "Cluster.isCluster: " + true + ". Calling getLocalNode");
      try
      {
        s_localNode = Cluster.getLocalNode();
        s_localNodeDone = true;
      }
      catch (ClusterException e)
      {
        if (logToUI)
        {
          m_logger.log(Level.SEVERE, ResourceBundleManager.getString("ERROR_GETTING_LOCALNODE"));
          m_logger.log(Level.CONFIG, "Stack Trace: ", e);

        }
        else
        {
          m_logger.log(Level.CONFIG, "This is expected, as we might be calling it from a non-rac home");
          m_logger.log(Level.CONFIG, ResourceBundleManager.getString("ERROR_GETTING_LOCALNODE"));
        }
        m_logger.log(Level.CONFIG, e.getLocalizedMessage());
        m_logger.log(Level.CONFIG, "Cluster Error Message: " + e.getMessage());
        s_localNodeDone = true;
        s_localNode = null;
      }
    }
    else
    {
      m_logger.log(Level.CONFIG, "Cluster.isCluster: " + false + ". Skip call to getLocalNode");
      s_localNodeDone = true;
      s_localNode = null;
    }

    m_logger.log(Level.CONFIG, "isLocalNodeDone: " + s_localNodeDone + " localNode: "
                 + s_localNode);
    return s_localNode;
  }

  /**
   * Returns null, after logging, when the CRS home cannot be determined.
   */
  public static String getCRSHome()
  {
    Util clsrUtil = null;
    String home = null;
    try
    {
      clsrUtil = new Util();
      home = clsrUtil.getCRSHome();
    }
    catch (Exception exception)
    {
      m_logger.log(Level.CONFIG, "Unable to determine CRS Home", exception);
    }
    return home;
  }

  public static String getVIP(String node)
  {
    String vip = null;
    try
    {
      // Any failure is logged and null is returned, so callers must handle a missing VIP.
      return (new VIP(node)).getVIPAddress().getVIPName();
    }
    catch (Exception exception)
    {
      m_logger.log(Level.CONFIG, "Stack Trace: ", exception);
      m_logger.log(Level.SEVERE, ResourceBundleManager.getString("ERROR_RETRIEVING_VIP",
                                                                 new String[]
                                                                 {node}));
    }

    return vip;
  }

  /**
   * nodeList and sidList are parallel, so sidList[i] belongs to nodeList[i]. Returns true as soon
   * as the node appears with a SID other than sid.
   */
  public static boolean checkIfMultipleRACInstances(String nodeList[], String sidList[],
                                                    String node, String sid)

  {
    for (int i = 0; i < nodeList.length; i++)
    {
      if (nodeList[i].equals(node) && !sid.equals(sidList[i]))
      {
        m_logger.log(Level.CONFIG, "Node '" + node
                     + "' has multiple RAC instances");
        return true;
      }
    }
    return false;
  }

  public static String getHostName(String node)
  {
    m_logger.log(Level.CONFIG, "Specified node: " + node);
    return ClusterUtil.getHostName(null, node);
  }

  public static String getHostName(String crsHome, String node)
  {
    String hostName = null;
    if (node == null || node.length() == 0)
    {
      m_logger.log(Level.CONFIG, "Null/empty node: " + node);
      return null;

    }
    // Answers are cached per node name for the life of the process.
    hostName = s_nodeHostMapping.getProperty(node);
    if (hostName == null || hostName.length() == 0)
    {
      try
      {
        // A CRS home, given or found, selects ClusterInfo. Without one, Cluster.getHostName is
        // used.
        if (crsHome == null || crsHome.length() == 0)
        {
          crsHome = ClusterUtil.getCRSHome();
        }
        if (crsHome != null && crsHome.length() != 0)
        {
          hostName = (new ClusterInfo(crsHome)).getHostName(node);
        }
        else
        {
          hostName = Cluster.getHostName(node);
        }

        // The name is resolved to an address and then looked up in reverse, so the cached value is
        // the name that lookup returns, not the raw cluster name.
        InetAddress address = InetAddress.getByName(hostName);
        if (address != null)
        {
          String hostIP = address.getHostAddress();
          address = InetAddress.getByName(hostIP);
          hostName = address.getHostName();
        }
        m_logger.log(Level.CONFIG, "Node: " + node + " Host: " + hostName);
      }
      catch (ClusterException e)
      {
        //Do not throw an exception
        m_logger.log(Level.CONFIG, e.getLocalizedMessage(), e);
        m_logger.log(Level.CONFIG, "Cluster Error Message: " + e.getMessage());
      }
      catch (Exception exception)
      {
        m_logger.log(Level.SEVERE, ResourceBundleManager.getString("ERROR_GETTING_HOSTNAME",
                                                                   new String[]
                                                                   {node}));
        m_logger.log(Level.CONFIG, "Stack Trace: ", exception);
      }
      // Only non-empty names are cached. A failed lookup is tried again on the next call.
      if (hostName != null && hostName.length() != 0)
      {
        s_nodeHostMapping.setProperty(node, hostName);
      }
    }
    return hostName;
  }

  /**
   * nodeList and sidList are parallel. Returns the SID at the first index whose node equals
   * localNode, or null if there is none.
   */
  public static String getClusterSID(String localNode, String[] nodeList, String[] sidList)
  {
    if (nodeList == null || nodeList.length == 0 || sidList == null
        || sidList.length == 0)
    {
      return null;
    }
    for (int i = 0; i < nodeList.length; i++)
    {
      if (nodeList[i].equals(localNode))
      {
        return sidList[i];
      }
    }
    return null;
  }


  public static String getClusterDesc(String nodeList[], String port, String serviceName)
  {
    return getClusterDesc(nodeList, port, serviceName, null);
  }


  /**
   * Builds a load-balanced connect descriptor over the node VIPs. For example, node n1 with VIP
   * n1-vip, port 1521 and service orcl gives
   * (DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=n1-vip)(PORT=1521))(LOAD_BALANCE=yes))(CONNECT_DATA=(SERVICE_NAME=orcl))).
   */
  public static String getClusterDesc(String nodeList[], String port, String serviceName,
                                      String excludeNode)
  {
    StringBuffer desc = new StringBuffer("(DESCRIPTION=(ADDRESS_LIST=");
    String vip;
    String[] nodes = GeneralUtil.removeDuplicates(nodeList);
    if (nodes == null)
    {
      nodes = nodeList;
    }
    for (int i = 0; i < nodes.length; i++)
    {
      // The excluded node is matched case-insensitively.
      if (excludeNode != null && nodes[i].equalsIgnoreCase(excludeNode))
      {
        continue;
      }
      vip = ClusterUtil.getVIP(nodes[i]);
      // Nodes whose VIP cannot be found are left out. If every node is left out, ADDRESS_LIST
      // holds only LOAD_BALANCE.
      if (vip != null)
      {
        desc.append("(ADDRESS=(PROTOCOL=TCP)(HOST=").append(vip).append(")");
        desc.append("(PORT=").append(port).append("))");
      }
    }
    desc.append("(LOAD_BALANCE=yes))(CONNECT_DATA=(SERVICE_NAME=");
    desc.append(serviceName).append(")))");
    return desc.toString();
  }

  static void initClusterWindows() throws ClusterException
  {
    // Created on first use and reused afterwards. If the constructor throws, the field stays null
    // and the next call tries again.
    if (m_clusterWindows == null)
    {
      m_clusterWindows = new ClusterWindows(4);
    }
  }

  public static boolean createServiceOnNode(String svcName, String binaryPath, int numOfParam,
                                            String nodeName) throws ClusterException
  {
    initClusterWindows();
    return m_clusterWindows.createServiceOnNode(svcName, binaryPath, numOfParam, nodeName);
  }

  public static boolean startServiceOnNode(String svcName, String nodeName) throws ClusterException
  {
    initClusterWindows();
    return m_clusterWindows.startServiceOnNode(svcName, nodeName);
  }

  public static boolean stopServiceOnNode(String svcName, String nodeName) throws ClusterException
  {
    initClusterWindows();
    return m_clusterWindows.stopServiceOnNode(svcName, nodeName);
  }

  public static boolean deleteServiceOnNode(String svcName, String nodeName) throws ClusterException
  {
    initClusterWindows();
    return m_clusterWindows.deleteServiceOnNode(svcName, nodeName);
  }

  public static void createServiceDepOnNode(String nodeName, String value[], String value1) throws ClusterException
  {
    initClusterWindows();
    m_clusterWindows.createServiceDepOnNode(nodeName, value, value1);
  }

  public static void removeServiceDepOnNode(String nodeName, String value[], String value1) throws ClusterException
  {
    initClusterWindows();
    m_clusterWindows.removeServiceDepOnNode(nodeName, value, value1);
  }

  public static void createRegKeyOnNode(String rootKey, String subKey, String nodeName) throws ClusterException
  {
    initClusterWindows();
    m_clusterWindows.createRegKeyOnNode(rootKey, subKey, nodeName);
  }

  public static void setRegValueOnNode(String keyPath, String valueName, String data, String nodeName) throws ClusterException
  {
    initClusterWindows();
    m_clusterWindows.setRegValueOnNode(keyPath, valueName, data, nodeName);
  }

  public static String getRegValueFromNode(String keyPath, String valueName, String nodeName) throws ClusterException
  {
    initClusterWindows();
    return m_clusterWindows.getRegStringDataOnNode(keyPath, valueName, nodeName);
  }


  public static void setRegValueOnNode(String keyPath, String valueName, Integer data,
                                       String nodeName) throws ClusterException
  {
    initClusterWindows();
    m_clusterWindows.setRegValueOnNode(keyPath, valueName, data, nodeName);
  }

  public static void deleteRegKeyOnNode(String rootKey, String subKey, String nodeName) throws ClusterException
  {
    initClusterWindows();
    m_clusterWindows.deleteRegKeyOnNode(rootKey, subKey, nodeName);
  }

  public static void deleteEmptyRegKeyOnNode(String rootKey, String subKey,
                                             String nodeName) throws ClusterException
  {
    // Deletes the key only when the node reports it has no subkeys, so a key that still has
    // children is kept.
    String regSubKeyList[] = ClusterUtil.getRegSubKey(rootKey + "\\" + subKey, nodeName);
    if (regSubKeyList != null && regSubKeyList.length == 0)
    {
      m_logger.log(Level.CONFIG, "No Subkeys present under "
                   + rootKey + "\\" + subKey);
      initClusterWindows();
      m_clusterWindows.deleteRegKeyOnNode(rootKey, subKey, nodeName);
    }
    else if (regSubKeyList != null)
    {
      m_logger.log(Level.CONFIG, regSubKeyList.length
                   + " subkeys present under " + rootKey + "\\"
                   + subKey);
    }
  }

  public static String[] getRegSubKey(String keyPath, String nodeName) throws ClusterException
  {
    initClusterWindows();
    return m_clusterWindows.getRegSubKey(keyPath, nodeName);
  }

  public static boolean runCmd(String program, String args[], String env[], String nodes[]) throws ClusterException
  {
    // On Windows nothing runs and false is returned.
    if (onWindows)
      return false;

    return (new ClusterCmd()).runCmd(program, args, env, nodes);
  }


  /**
   * Check if a path (on a remote node) represents a file
   * @param node fully qualified name of the cluster node
   * @param path path to find if it holds a file
   * @return true: if path represents a file
   */
  public static boolean isFile(String node, String path)
  {
    // A failed check is logged and reported as false, the same as "not a file".
    boolean isFile = false;
    try
    {
      isFile = (new ClusterCmd()).fileExists(node, path);
    }
    catch (ClusterException e)
    {
      m_logger.log(Level.CONFIG, "Unable to determine if " + path + " is a file or not.", e);
    }
    return isFile;
  }


  /**
   * Check if a path (on a remote node) represents a directory
   * @param node fully qualified name of the cluster node
   * @param path path to find if it is a directory
   * @return true: if the path is a directory
   */
  public static boolean isDir(String node, String path)
  {
    // A failed check is logged and reported as false, the same as "not a directory".
    boolean isDir = false;
    try
    {
      isDir = (new ClusterCmd()).dirExists(node, path);
    }
    catch (ClusterException e)
    {
      m_logger.log(Level.CONFIG, "Unable to determine if " + path + " is a dir or not.", e);
    }
    return isDir;
  }

  /**
   * Check if a path (on a remote node) represents a file or directory entry
   * @param node fully qualified name of the cluster node
   * @param path path to find if it represents a file or dir entry
   * @return true: if the path represents a file/directory entry
   */
  public static boolean fileOrDirExists(String node, String path)
  {
    return (isFile(node, path) || isDir(node, path));
  }

  /**
   * Fills fileList and dirList with full paths, adding each directory before descending into it.
   * Entries that are neither a file nor a directory are skipped. Nothing is added if either list
   * is null or the listing fails.
   */
  public static void listDirRecursive(String node, String dir, ArrayList fileList,
                                      ArrayList dirList)
  {
    if (fileList == null || dirList == null)
    {
      return;
    }
    String[] dirEntries = null;
    dirEntries = listDir(node, dir);
    if (dirEntries == null || dirEntries.length == 0)
    {
      return;
    }
    for (int i = 0; i < dirEntries.length; i++)
    {
      String entryPath = dir + File.separator + dirEntries[i];
      if (isFile(node, entryPath))
      {
        fileList.add(entryPath);
      }
      else
      {
        if (isDir(node, entryPath))
        {
          dirList.add(entryPath);
          listDirRecursive(node, entryPath, fileList, dirList);
        }
      }
    }
    return;

  }

  /**
   * listDir: lists the contents of the specified path (on a cluster) and returns the content as an array of path
   * entries.
   * @param node cluster node
   * @param dirPath directory path to be listed
   * @return content of path as an array of file paths
   */
  public static String[] listDir(String node, String dirPath)
  {
    // Returns null when the listing fails, which callers treat the same as an empty directory.
    String[] dirEntries = null;
    try
    {
      ClusterCmd clsCmd = new ClusterCmd();
      dirEntries = clsCmd.listDirectory(node, dirPath);
    }
    catch (ClusterException e)
    {
      m_logger.log(Level.CONFIG, "Unable to determine dir listing for dir: "
                   + dirPath + " on node: " + node, e);
    }
    return dirEntries;
  }

  /**
   * nodeList and ltarget are parallel. Returns the listener at the first index whose node equals
   * localNode, or null if there is none.
   */
  public static ListenerTargetDiscovery.ListenerTarget getClusterListener(String localNode,
      String[] nodeList, ListenerTargetDiscovery.ListenerTarget[] ltarget)
  {
    if (nodeList == null || ltarget == null)
    {
      return null;
    }
    for (int i = 0; i < nodeList.length; i++)
    {
      if (nodeList[i].equals(localNode))
      {
        return ltarget[i];
      }
    }
    return null;
  }


  /**
   * Remove the local node from the list of nodes specified
   * @param nodeList list of nodes from which the localNode is to be removed
   * @return list of nodes in the nodeList specified excluding the localNode
   */
  static String[] removeLocalNodeFromList(String[] nodeList)
  {
    // If the local node is unknown, the null node name is passed on unchanged to
    // removeNodeFromList.
    return GeneralUtil.removeNodeFromList(nodeList, ClusterUtil.getLocalNode());
  }


  /**
   * Checks whether the CRS_HOME marker in the EMCA properties file of the home has been instantiated
   *
   * @param CRSHome  home to check; ORACLE_HOME is used if null or empty
   * @return         true if CRS_HOME holds a real value
   */
  public static boolean isCRSHomeInstantaited(String CRSHome)
  {
    // Cached answers are keyed by the home used for the lookup.
    if (s_crsHomeMap.containsKey(CRSHome))
    {
      Object obj = s_crsHomeMap.get(CRSHome);
      if (obj instanceof Boolean)
      {
        return ((Boolean) obj).booleanValue();
      }
    }

    if (CRSHome == null || CRSHome.length() == 0)
    {
      CRSHome = System.getProperty("ORACLE_HOME");
      if (CRSHome == null || CRSHome.length() == 0)
      {
        m_logger.log(Level.CONFIG, "OracleHome not set");
        return false;
      }
    }
    String emcaPropsFile = CRSHome + File.separator + IEMCAConstants.EMCA_PROPS;
    File file = new File(emcaPropsFile);
    if (!file.isFile())
    {
      m_logger.log(Level.CONFIG, emcaPropsFile + " file not present");
      return false;
    }
    Properties emcaProps = new Properties();
    try (FileInputStream in = new FileInputStream(emcaPropsFile))
    {
      emcaProps.load(in);
    }
    catch (IOException ioexp)
    {
      m_logger.log(Level.CONFIG, "Unable to read file: " + emcaPropsFile);
      return false;
    }
    String crsHome = emcaProps.getProperty("CRS_HOME");
    boolean result = false;
    // An empty value or the literal %CRS_HOME% placeholder counts as not instantiated.
    if (crsHome == null || crsHome.length() == 0 || crsHome.equals("%CRS_HOME%"))
    {
      m_logger.log(Level.CONFIG, "CRS_HOME marker not instantiated in "
                   + emcaPropsFile);
    }
    else
    {
      m_logger.log(Level.CONFIG, "Value of CRS_HOME in " + emcaPropsFile
                   + " is " + crsHome);
      result = true;
    }
    // Only answers read from the properties file are cached. A missing home, a missing file or a
    // read error is checked again on the next call.
    s_crsHomeMap.put(CRSHome, result);
    return result;
  }

  public static String[] areNodesAlive(String[] nodeList)
  {
    if (nodeList == null || nodeList.length == 0)
    {
      return null;
    }
    List nodes = GeneralUtil.convertArrayToList(nodeList);
    ArrayList nodesUnreachable = new ArrayList();
    // A RemoteFileOperationException carries a status for each node. A non-zero status marks a
    // node unreachable. A node with no status is logged and counted as reachable.
    try
    {
      (new ClusterCmd()).areNodesAlive(nodeList, 20, null);
    }
    catch (RemoteFileOperationException rfoexp)
    {

      for (int i = 0; i < nodes.size(); i++)
      {
        String node = (String) (nodes.get(i));
        try
        {
          if (rfoexp.getStatus(node) != 0)
          {
            //The node is not accessible
            nodesUnreachable.add(node);
            m_logger.log(Level.CONFIG, "Node: " + node + " is not accessible.");
          }
          else
          {
            m_logger.log(Level.CONFIG, "Node: " + node + " is accessible.");
          }
        }
        catch (NoSuchNodeException nsnexp)
        {
          m_logger.log(Level.CONFIG, "Node: " + node + " status not available", nsnexp);
        }
      }
      m_logger.log(Level.CONFIG, "StackTrace: ", rfoexp);
    }
    catch (ClusterException clsexp)
    {
      m_logger.log(Level.CONFIG, "Unable to determine status for nodes: " + nodes.toString(), clsexp);
      return nodeList; // status unknown: report all the nodes as unreachable
    }
    // Returns null when every node answered, otherwise only the unreachable nodes.
    if (nodesUnreachable.size() == 0)
    {
      return null; // All nodes reachable
    }
    String[] unreachableNodes = new String[nodesUnreachable.size()];
    nodesUnreachable.toArray(unreachableNodes);
    return unreachableNodes;
  }
}
