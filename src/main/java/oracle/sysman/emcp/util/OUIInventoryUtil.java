/*
 * Lists the Oracle homes, agent homes and node lists recorded in the installer inventory. Locally
 * it reads them through a standard inventory session; for a remote node it copies that node's
 * oraInst.loc, inventory.xml and comps.xml into the temp directory and parses them through a
 * detached session. setOUILoc, run once from the static initializer and again by each public
 * method, sets the oracle.installer.oui_loc property. getInstallInventory and
 * createInstallInventory keep their sessions in static fields, which closeSession and
 * closeDettachedSession end, so callers pair them in a finally block. When a home's own
 * oraInst.loc names a different inventory directory than the default pointer file, the local
 * listing methods temporarily set oracle.installer.invPtrLoc to it, recurse once with a null home,
 * merge the results and restore the property.
 */
package oracle.sysman.emcp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.emcp.IEMCAConstants;
import oracle.sysman.oii.oiic.OiicDetachedInventorySession;
import oracle.sysman.oii.oiic.OiicStandardInventorySession;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiCompInvEntry;
import oracle.sysman.oii.oiii.OiiiInstallAreaControl;
import oracle.sysman.oii.oiii.OiiiInstallCompInvEntry;
import oracle.sysman.oii.oiii.OiiiInstallInventory;
import oracle.sysman.oii.oiii.OiiiInstallXMLStreamReader;
import oracle.sysman.oii.oiii.OiiiInventoryDoesNotExistException;
import oracle.sysman.oii.oiii.OiiiOracleHomeInfo;
import oracle.sysman.oii.oiii.OiiiVersion;
import oracle.sysman.oii.oiip.oiipg.OiipgPropertyLoader;
import oracle.sysman.oii.oiit.OiitTargetLockNotAvailableException;
import oracle.sysman.oii.oiix.OiixPlatform;

public class OUIInventoryUtil 
{

  /**
   * Last Oracle home given; setOUILoc keeps it when a later caller passes null or empty, so the
   * oui location stays set during the recursive calls made with a null home.
   */
  static String curOh = null;
  static Logger s_logger = EMCALogManager.getLogger();

  /**
   * Set by getInstallInventory and cleared by closeSession; a second getInstallInventory call
   * before closeSession replaces the reference held here.
   */
  private static OiicStandardInventorySession s_osis;

  /**
   * Set by createInstallInventory for parsing inventory files copied from other nodes, and cleared
   * by closeDettachedSession.
   */
  private static OiicDetachedInventorySession s_odis;

static {
    // Runs at class load, so the installer location is already set from the ORACLE_HOME system
    // property before any public method passes a home.
    curOh = System.getProperty("ORACLE_HOME");
    setOUILoc(curOh);
}

  /**
   * Points the installer at the "oui" directory of the given (or last known) Oracle home.
   */
static void setOUILoc(String oh) {
	// A null or empty argument keeps the stored home, e.g. setOUILoc("/u01/oh") then
	// setOUILoc(null) still sets "/u01/oh/oui" on a system whose separator is "/".
	if(oh != null && oh.length() > 0)
		curOh = oh;
    if(curOh != null && curOh.length() > 0) {
        String ouiLoc = (new StringBuffer().append(curOh).append(File.separator).append("oui")).toString();
        s_logger.log(Level.CONFIG, (new StringBuffer()).append("Setting oracle.installer.oui_loc to ").append(ouiLoc).toString());
        System.setProperty("oracle.installer.oui_loc", ouiLoc);
    }
}

/**
 * Returns an inventory object from a detached session, into which homes and components are later
 * loaded from streams; the caller must end the session with closeDettachedSession.
 */
static OiiiInstallInventory createInstallInventory() {
    String pid = "oracle.sysman.emcp";
    String version = "10.2.0.1.0";
    s_odis = new OiicDetachedInventorySession(pid, version);
    s_odis.initSession();
    return s_odis.createInstallInventory();
}

/**
 * Failures to open the local inventory are only logged; the method then returns null if the
 * session has no install area control. Callers must still call closeSession, because s_osis is set
 * before initSession is tried.
 */
static OiiiInstallInventory getInstallInventory()
{
    String pid = "oracle.sysman.emcp";
    String version = "10.2.0.1.0";
    String errorMessage = "Error accessing inventory.";
    s_osis = new OiicStandardInventorySession(pid, version);
    try {
        s_osis.initSession(0);
    }
    catch(OiiiInventoryDoesNotExistException e)
    {
        s_logger.log(Level.CONFIG, errorMessage, e);
    }
    catch(OiitTargetLockNotAvailableException e)
    {
        s_logger.log(Level.CONFIG, errorMessage, e);
    }
    catch(IOException e)
    {
        s_logger.log(Level.CONFIG, errorMessage, e);
    }
    OiiiInstallAreaControl iac = s_osis.getInstallAreaControl();
    OiiiInstallInventory ii = null;
    if(iac != null)
        ii = s_osis.getInstallAreaControl().getInstallInventory();
    else
        s_logger.log(Level.CONFIG, "Error accessing Install Area Control.");
    return ii;
}

/**
 * A null inventory yields an empty vector, so callers can loop without a null check; a result from
 * getHomes is passed through as is.
 */
static Vector getAllOracleHomes(OiiiInstallInventory ii)
{
    Vector vec = new Vector();
    if(ii != null)
        vec = ii.getHomes();
    else
        s_logger.log(Level.CONFIG, "Error accessing Install Inventory.");
    return vec;
}

/**
 * Collects locations of valid homes from the inventory the installer currently points at, then
 * from the inventory named by oh/oraInst.loc when compareCurDefaultOraInstLoc reports a
 * difference.
 */
public static Vector getAllOracleHomeLoc(String oh)
{
    setOUILoc(oh);
    Vector ohloc = new Vector();
    try {
        Vector vec = getAllOracleHomes(getInstallInventory());
        if(vec == null)
            s_logger.log(Level.CONFIG, "Error getting all oracleHomnes from inventory");
		else
		{
			// Homes failing isValidOH are logged there and left out of the result.
			for(OiiiOracleHomeInfo ohi : (Vector<OiiiOracleHomeInfo>) vec)
				if(isValidOH(ohi))
					ohloc.add(ohi.getLocation());
		}
    }
    finally
    {
        // Ended before the second pass below, which opens its own session through the recursive
        // call and would otherwise replace s_osis while it is still open.
        closeSession();
    }
	// The home's own oraInst.loc points at another inventory: read that one too.
	if(!compareCurDefaultOraInstLoc(oh))
	{
		String defaultPtrFile = OiipgPropertyLoader.getUnixPtrFileLoc();
		String invPtrLoc = (new StringBuffer()).append(oh).append(File.separator).append("oraInst.loc").toString();
		s_logger.log(Level.CONFIG, (new StringBuffer()).append(defaultPtrFile).append(" and ").append(invPtrLoc).append(" are not the same. Getting list of homes from ").append(invPtrLoc).toString());
		Properties props = System.getProperties();
		// setProperty returns the previous value, which is kept so the pointer can be put back
		// after the recursive call.
		String old_loc = System.setProperty("oracle.installer.invPtrLoc", invPtrLoc);
		// With a null home, setOUILoc keeps the current oui location and
		// compareCurDefaultOraInstLoc(null) returns true, so this recursion goes exactly one level
		// deep.
		Vector homes = getAllOracleHomeLoc(null);
		if(homes != null)
		{
			if(ohloc == null)
				ohloc = new Vector();
			ohloc.addAll(homes);
		}
		// A previously unset property is removed instead of being set back to a value, so later
		// inventory sessions use the installer's default pointer file again.
		if(old_loc == null)
		{
			props.remove("oracle.installer.invPtrLoc");
			System.setProperties(props);
		} else
		{
			System.setProperty("oracle.installer.invPtrLoc", old_loc);
		}
	}
	return ohloc;
}

/**
 * Remote variant without the second-inventory pass here; getInventoryXml already adds the home's
 * own inventory when it differs from the node's default.
 */
public static Vector getAllOracleHomeLocCluster(String oh, String node)
{
    setOUILoc(oh);
    try
    {
        return getAllOracleHomeLocCluster(oh, createInstallInventory(), node);
    }
    finally
    {
        closeDettachedSession();
    }
}

/**
 * Uses "10.1.0.2.0" as the lowest agent component version that qualifies.
 */
public static Vector getAllAgentHomeLocCluster(String oh, String node)
{
    String version = "10.1.0.2.0";
    setOUILoc(oh);
    return getAllAgentHomeLocCluster(oh, node, version);
}

/**
 * Opens and immediately ends a standard session, so initialization runs without leaving a session
 * open.
 */
static void initOUISession()
{
    getInstallInventory();
    closeSession();
}

/**
 * For each valid home on the node, copies its comps.xml into the temp directory, loads its
 * components, and keeps the home once a qualifying agent component is found. Homes whose file
 * cannot be copied or read are skipped without logging.
 */
public static Vector getAllAgentHomeLocCluster(String oh, String node, String version)
{
    setOUILoc(oh);
    Vector agentLoc = new Vector();
    try
    {
        OiiiInstallInventory ii = createInstallInventory();
        Vector ohv = getAllOracleHomeLocCluster(oh, ii, node);
        if(ohv == null || ohv.size() == 0)
            return agentLoc;
        for(String oraHomeLoc : (Vector<String>) ohv)
        {
            String remoteCompsXml = (new StringBuffer()).append(oraHomeLoc).append(File.separator).append(IEMCAConstants.COMPS_XML).toString();
            String localTmpLoc = System.getProperty("java.io.tmpdir");
            // The same temp file name is reused for every home; the finally block deletes it
            // before the next home is copied to that path.
            String destCompXml = (new StringBuffer()).append(localTmpLoc).append(File.separator).append("comps.xml").toString();
            boolean exists = ClusterUtil.copyFileFromNode(node, remoteCompsXml, destCompXml);
            if(!exists)
                continue;
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(destCompXml);
                Vector v = ii.loadCompsFromStream(1, fis, OiiiInstallXMLStreamReader.getReader());
                if(v != null && v.size() != 0)
                {
                    for(OiiiInstallCompInvEntry cie : (Vector<OiiiInstallCompInvEntry>) v)
                    {
                        OiiiVersion agVer = new OiiiVersion(version);
                        OiiiVersion verToCompare = cie.getVersion();
                        // Equal or later versions pass, e.g. a component at 10.2.0.1.0 checked
                        // against 10.1.0.2.0 passes through laterThan.
                        if(verToCompare.equals(agVer) || verToCompare.laterThan(agVer))
                        {
                            OiiiCompInstallID compInstallId = cie.getCompInstallID();
                            if(compInstallId.equals("oracle.sysman.agent.core") || compInstallId.equals("oracle.sysman.agent") || compInstallId.equals("oracle.sysman.top.agent"))
                            {
                                agentLoc.add(oraHomeLoc);
                                // Stops at the first matching component so each home is added at
                                // most once.
                                break;
                            }
                        }
                    }

                }
            }
            catch(IOException e)
            {
                // A home whose copied comps.xml cannot be read is dropped, and the finally block
                // still closes the stream and deletes the file.
                continue;
            }
            finally
            {
                if(fis != null)
                    try
                    {
                        fis.close();
                    }
                    catch(Exception ignored) { }
                (new File(destCompXml)).delete();
            }
        }

    }
    finally
    {
        closeDettachedSession();
    }
    return agentLoc;
}

/**
 * Returns an empty vector for a null inventory or an empty node name, and null only when the home
 * list is null; otherwise it returns locations of homes that are valid on that node.
 */
static Vector getAllOracleHomeLocCluster(String oh, OiiiInstallInventory ii, String node)
{
    Vector ohloc;
    ohloc = new Vector();
    if(ii == null || node == null || node.length() == 0)
        return ohloc;
    Vector vec = getAllOracleHomeCluster(oh, ii, node);
    if(vec == null)
    {
        s_logger.log(Level.CONFIG, "Error getting all oracleHomnes from inventory");
        return null;
    }
    for(OiiiOracleHomeInfo ohi : (Vector<OiiiOracleHomeInfo>) vec)
        if(isValidOH(ohi, node))
            ohloc.add(ohi.getLocation());
    return ohloc;
}

/**
 * Loads homes from each inventory.xml path given by getInventoryXml into one vector. Empty paths
 * and files that cannot be copied are skipped, and each copy lands in temp inventory.xml, which is
 * deleted after parsing.
 */
static Vector getAllOracleHomeCluster(String oh, OiiiInstallInventory ii, String node)
{
    Vector ohi;
    ohi = new Vector();
    if(ii == null || node == null || node.length() == 0)
        return ohi;
    String invXmlArr[] = getInventoryXml(oh, node);
    if(invXmlArr != null)
    {
        for(int i = 0; i < invXmlArr.length; i++)
        {
            String remInvXml = invXmlArr[i];
            if(remInvXml.length() == 0)
                continue;
            String localTmpLoc = System.getProperty("java.io.tmpdir");
            String localInvXml = (new StringBuffer()).append(localTmpLoc).append(File.separator).append("inventory.xml").toString();
            boolean exists = ClusterUtil.copyFileFromNode(node, remInvXml, localInvXml);
            if(!exists)
                continue;
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(localInvXml);
                Vector homes = ii.loadHomesFromStream(fis, OiiiInstallXMLStreamReader.getReader());
                if(homes != null)
                    ohi.addAll(homes);
            }
            catch(IOException e)
            {
                // A parse or read failure for one inventory is logged, and homes already loaded
                // from earlier inventories are kept.
                s_logger.log(Level.CONFIG, "Unable to get the list of oracleHomes.", e);
            }
            finally
            {
                if(fis != null)
                    try
                    {
                        fis.close();
                    }
                    catch(Exception ignored) { }
                if(localInvXml != null)
                {
                    new File(localInvXml).delete();
                }
            }
        }

    }
    return ohi;
}

/**
 * Builds the inventory.xml paths to read from the node. Outside platform group -3 it reads
 * inventory_loc from the node's default pointer file and from oh/oraInst.loc. On group -3 it reads
 * the inst_loc registry value from the node. A failure in that registry lookup returns null.
 */
static String[] getInventoryXml(String oh, String node)
{
    String curInvDirLoc = null;
    String invDirLoc = null;
    Vector invDirLocVector = new Vector();
    Vector invLocVector = new Vector();
    String localTmpLoc = System.getProperty("java.io.tmpdir");
    if(-3 != OiixPlatform.getPlatGroup(OiixPlatform.getCurrentPlatform()))
    {
        String defaultPtrFile = OiipgPropertyLoader.getUnixPtrFileLoc();
        String destInvPtrLoc = (new StringBuffer()).append(localTmpLoc).append(File.separator).append("oraInst.loc").toString();
        try
        {
            // The node's default pointer file is copied to the local temp directory and parsed as
            // properties by getInventoryDirLoc; the copy is deleted afterwards.
            boolean exists = ClusterUtil.copyFileFromNode(node, defaultPtrFile, destInvPtrLoc);
            if(exists)
            {
                invDirLoc = getInventoryDirLoc(destInvPtrLoc);
                invDirLocVector.add(invDirLoc);
                new File(destInvPtrLoc).delete();
            }
        }
        catch(Exception e1)
        {
            s_logger.log(Level.CONFIG, "Unable to get inventory location for unix.", e1);
        }
        try
        {
            String invPtrLoc = (new StringBuffer()).append(oh).append(File.separator).append("oraInst.loc").toString();
            boolean exists = ClusterUtil.copyFileFromNode(node, invPtrLoc, destInvPtrLoc);
            if(exists)
            {
                curInvDirLoc = getInventoryDirLoc(destInvPtrLoc);
                new File(destInvPtrLoc).delete();
            }
            // The home's inventory is added only when it is non-empty and differs from the
            // default, e.g. default "/u01/inv" and home "/u02/inv" give two paths, while both
            // "/u01/inv" give one.
            if(curInvDirLoc != null && curInvDirLoc.length() != 0)
                if(invDirLoc == null || invDirLoc.length() == 0)
                    invDirLocVector.add(curInvDirLoc);
                else
                if(!invDirLoc.equals(curInvDirLoc))
                    invDirLocVector.add(curInvDirLoc);
        }
        catch(Exception e2)
        {
            s_logger.log(Level.CONFIG, "Unable to get cur home inventory location.", e2);
        }
    } else
    {
        try
        {
            String key = (new StringBuffer()).append("HKEY_LOCAL_MACHINE").append("\\").append("SOFTWARE").append("\\").append("Oracle").toString();
            String value = "inst_loc";
            invDirLoc = ClusterUtil.getRegValueFromNode(key, value, node);
            invDirLocVector.add(invDirLoc);
        }
        catch(Exception e)
        {
            s_logger.log(Level.CONFIG, "Unable to get inventory location for windows.", e);
            return null;
        }
    }
    if(invDirLocVector == null)
        return null;
    // Each directory gets the separator and IEMCAConstants.INV_XML appended, giving one path per
    // directory in the order found.
    for(String str : (Vector<String>) invDirLocVector)
    {
        String invXmlLoc = (new StringBuffer()).append(str).append(File.separator).append(IEMCAConstants.INV_XML).toString();
        invLocVector.add(invXmlLoc);
    }

    String invXmlLocArray[] = new String[invLocVector.size()];
    invLocVector.toArray(invXmlLocArray);
    return invXmlLocArray;
}

/**
 * Remote check: the home must not be marked removed, and ClusterUtil.isDir must report both the
 * location and its bin subdirectory as directories on the node.
 */
static boolean isValidOH(OiiiOracleHomeInfo ohi, String node)
{
    String ohLoc = ohi.getLocation();
    String binDir = (new StringBuffer()).append(ohLoc).append(File.separator).append("bin").toString();
    if(!ohi.isRemoved() && ClusterUtil.isDir(node, ohLoc) && ClusterUtil.isDir(node, binDir))
        return true;
    s_logger.log(Level.CONFIG, (new StringBuffer()).append("Invalid oracleHome: ").append(ohLoc).toString());
    return false;
}

/**
 * Local check, e.g. "/u01/oh" counts only if "/u01/oh" and "/u01/oh/bin" both exist as directories
 * and the inventory does not mark it removed.
 */
static boolean isValidOH(OiiiOracleHomeInfo ohi)
{
    String ohLoc = ohi.getLocation();
    String binDir = (new StringBuffer()).append(ohLoc).append(File.separator).append("bin").toString();
    if(!ohi.isRemoved() && (new File(ohLoc)).isDirectory() && (new File(binDir)).isDirectory())
        return true;
    s_logger.log(Level.CONFIG, (new StringBuffer()).append("Invalid oracleHome: ").append(ohLoc).toString());
    return false;
}

public static HashMap getAllCentralAgentHomeLoc(String oh)
{
    setOUILoc(oh);
    String version = "10.1.0.2.0";
    return getAllCentralAgentHomeLoc(oh, version);
}

/**
 * Maps each central agent home's location to whether it has a node list. The second-inventory pass
 * uses putAll, so a location found in both inventories keeps the value from the second one.
 */
public static HashMap getAllCentralAgentHomeLoc(String oh, String version)
{
    setOUILoc(oh);
    HashMap agentLoc = new HashMap();
    try
    {
        OiiiInstallInventory ii = getInstallInventory();
        Vector ohi = getAllOracleHomes(ii);
        for(OiiiOracleHomeInfo ohinfo : (Vector<OiiiOracleHomeInfo>) ohi)
        {
            if(isValidOH(ohinfo) && isCentralAgentHome(ii, ohinfo, version))
                agentLoc.put(ohinfo.getLocation(), new Boolean(isClusterHome(ohinfo)));
        }

    }
    finally
    {
        closeSession();
    }
	if(!compareCurDefaultOraInstLoc(oh))
	{
		String defaultPtrFile = OiipgPropertyLoader.getUnixPtrFileLoc();
		String invPtrLoc = (new StringBuffer()).append(oh).append(File.separator).append("oraInst.loc").toString();
		s_logger.log(Level.CONFIG, (new StringBuffer()).append(defaultPtrFile).append(" and ").append(invPtrLoc).append(" are not the same. Getting list of homes from ").append(invPtrLoc).toString());
		Properties props = System.getProperties();
		String old_loc = System.setProperty("oracle.installer.invPtrLoc", invPtrLoc);
		HashMap homes = getAllCentralAgentHomeLoc(null, version);
		if(homes != null)
		{
			if(agentLoc == null)
				agentLoc = new HashMap();
			agentLoc.putAll(homes);
		}
		if(old_loc == null)
		{
			props.remove("oracle.installer.invPtrLoc");
			System.setProperties(props);
		} else
		{
			System.setProperty("oracle.installer.invPtrLoc", old_loc);
		}
	}
	return agentLoc;
}

/**
 * A home counts as a cluster home only when its node list is non-null and non-empty.
 */
static boolean isClusterHome(OiiiOracleHomeInfo ohi)
{
    if(ohi == null)
        return false;
    Vector nodes = ohi.getNodeList();
    if(nodes == null || nodes.size() == 0)
        return false;
    else
        return true;
}

static boolean isCentralAgentHome(OiiiInstallInventory ii, OiiiOracleHomeInfo ohinfo, String version)
{
    return isCentralAgentHome(ii, ohinfo, version, null);
}

/**
 * A home qualifies only if the platform marker file is absent and an "oracle.sysman.top.agent"
 * entry at or above version exists. The marker is ORACLE_WINDOWS on platform group -3 and
 * ORACLE_UNIX otherwise, checked on nodeName when given and on the local file system otherwise.
 */
static boolean isCentralAgentHome(OiiiInstallInventory ii, OiiiOracleHomeInfo ohinfo, String version, String nodeName)
{
    boolean fExists = false;
    String filetoCheck = "";
    if(-3 == OiixPlatform.getPlatGroup(OiixPlatform.getCurrentPlatform()))
        filetoCheck = (new StringBuffer()).append(ohinfo.getLocation()).append(File.separator).append(IEMCAConstants.ORACLE_WINDOWS).toString();
    else
        filetoCheck = (new StringBuffer()).append(ohinfo.getLocation()).append(File.separator).append(IEMCAConstants.ORACLE_UNIX).toString();
    if(nodeName != null && nodeName.length() > 0)
        fExists = ClusterUtil.isFile(nodeName, filetoCheck);
    else
        fExists = (new File(filetoCheck)).isFile();
    // A platform marker file in the home means it is not a central agent home.
    if(fExists)
        return false;
    OiiiVersion agVer = new OiiiVersion(version);
    // Only entries of the top agent component under this home's inventory index are checked, so a
    // home with just the other agent ids does not qualify here.
    Vector comps = ii.getCompInvEntries("oracle.sysman.top.agent", ohinfo.getIndex());
    if(comps == null || comps.size() == 0)
        return false;
    for(OiiiCompInvEntry cie : (Vector<OiiiCompInvEntry>) comps)
    {
        OiiiVersion verToCompare = cie.getVersion();
        if(verToCompare.equals(agVer) || verToCompare.laterThan(agVer))
            return true;
    }

    return false;
}

/**
 * Uses "10.1.0.2.0" as the lowest agent component version that qualifies.
 */
public static Vector getAllAgentHomeLoc(String oh)
{
    setOUILoc(oh);
    String version = "10.1.0.2.0";
    return getAllAgentHomeLoc(oh, version);
}

/**
 * Same two-pass pattern as getAllOracleHomeLoc, keeping valid homes that isAgentHome accepts;
 * addAll does not merge duplicates.
 */
public static Vector getAllAgentHomeLoc(String oh, String version)
{
    setOUILoc(oh);
    Vector vec = new Vector();
    try
    {
        OiiiInstallInventory ii = getInstallInventory();
        Vector ohi = getAllOracleHomes(ii);
        for(OiiiOracleHomeInfo ohinfo : (Vector<OiiiOracleHomeInfo>) ohi)
        {
            if(isValidOH(ohinfo) && isAgentHome(ii, ohinfo, version))
                vec.add(ohinfo.getLocation());
        }

    }
    finally
    {
        closeSession();
    }
	if(!compareCurDefaultOraInstLoc(oh))
	{
		String defaultPtrFile = OiipgPropertyLoader.getUnixPtrFileLoc();
		String invPtrLoc = (new StringBuffer()).append(oh).append(File.separator).append("oraInst.loc").toString();
		s_logger.log(Level.CONFIG, (new StringBuffer()).append(defaultPtrFile).append(" and ").append(invPtrLoc).append(" are not the same. Getting list of homes from ").append(invPtrLoc).toString());
		Properties props = System.getProperties();
		String old_loc = System.setProperty("oracle.installer.invPtrLoc", invPtrLoc);
		Vector homes = getAllAgentHomeLoc(null, version);
		if(homes != null)
		{
			if(vec == null)
				vec = new Vector();
			vec.addAll(homes);
		}
		if(old_loc == null)
		{
			props.remove("oracle.installer.invPtrLoc");
			System.setProperties(props);
		} else
		{
			System.setProperty("oracle.installer.invPtrLoc", old_loc);
		}
	}
	return vec;
}

/**
 * Unlike isCentralAgentHome, it scans every component of the home and accepts any of the three
 * agent ids at or above version, with no marker-file check.
 */
static boolean isAgentHome(OiiiInstallInventory ii, OiiiOracleHomeInfo ohinfo, String version)
{
    OiiiVersion agVer = new OiiiVersion(version);
    Vector comps = ii.getAllCompsVect(ohinfo.getIndex());
    if(comps == null || comps.size() == 0)
        return false;
    for(OiiiCompInvEntry cie : (Vector<OiiiCompInvEntry>) comps)
    {
        OiiiVersion verToCompare = cie.getVersion();
        if(verToCompare.equals(agVer) || verToCompare.laterThan(agVer))
        {
            OiiiCompInstallID compInstallId = cie.getCompInstallID();
            if(compInstallId.equals("oracle.sysman.agent.core") || compInstallId.equals("oracle.sysman.agent") || compInstallId.equals("oracle.sysman.top.agent"))
                return true;
        }
    }

    return false;
}

/**
 * Looks a home up by its exact location string; returns null for an empty location or a null
 * inventory.
 */
static OiiiOracleHomeInfo getHomeInfo(String ohLoc, OiiiInstallInventory ii)
{
    if(ohLoc == null || ohLoc.length() == 0)
    {
        s_logger.log(Level.CONFIG, (new StringBuffer()).append("Illegal ohLoc: ").append(ohLoc).append(" passed.").toString());
        return null;
    }
    OiiiOracleHomeInfo ohi = null;
    if(ii != null)
        ohi = ii.getHomeWithLocation(ohLoc);
    else
        s_logger.log(Level.CONFIG, "Error accessing Install Inventory.");
    return ohi;
}

/**
 * Returns the node names of the home at ohLoc. A home found with an empty node list gives null
 * without checking another inventory. Only a home missing from the current inventory triggers the
 * one-level retry in the inventory named by oh/oraInst.loc.
 */
public static String[] getNodeList(String oh, String ohLoc)
{
    setOUILoc(oh);
    try
    {
		String nodeArr[] = null;
        if(ohLoc == null || ohLoc.length() == 0)
        {
            s_logger.log(Level.CONFIG, (new StringBuffer()).append("Illegal ohLoc: ").append(ohLoc).append(" passed.").toString());
            return null;
        }
        OiiiOracleHomeInfo ohi = getHomeInfo(ohLoc, getInstallInventory());
        if(ohi != null)
        {
            Vector nodes = ohi.getNodeList();
            if(nodes == null || nodes.size() == 0)
                return null;
            nodeArr = new String[nodes.size()];
            nodes.toArray(nodeArr);
            // The finally block still runs closeSession before this array is returned.
            return nodeArr;
        }
        s_logger.log(Level.CONFIG, (new StringBuffer()).append("oracleHome: ").append(ohLoc).append(" not present in the inventory.").toString());
    }
    finally
    {
        closeSession();
    }
	if(!compareCurDefaultOraInstLoc(oh))
	{
		String defaultPtrFile = OiipgPropertyLoader.getUnixPtrFileLoc();
		String invPtrLoc = (new StringBuffer()).append(oh).append(File.separator).append("oraInst.loc").toString();
		s_logger.log(Level.CONFIG, (new StringBuffer()).append(defaultPtrFile).append(" and ").append(invPtrLoc).append(" are not the same. Getting list of homes from ").append(invPtrLoc).toString());
		Properties props = System.getProperties();
		String old_loc = System.setProperty("oracle.installer.invPtrLoc", invPtrLoc);
		String homeNodes[] = getNodeList(null, ohLoc);
		if(old_loc == null)
		{
			props.remove("oracle.installer.invPtrLoc");
			System.setProperties(props);
		} else
		{
			System.setProperty("oracle.installer.invPtrLoc", old_loc);
		}
		return homeNodes;
	} else
	{
		return null;
	}
}

/**
 * Returns false only when both pointer files give non-empty inventory directories that differ as
 * exact strings. Group -3, an empty home or an unreadable pointer all return true, which skips the
 * second pass.
 */
static boolean compareCurDefaultOraInstLoc(String oh)
{
	if(-3 == OiixPlatform.getPlatGroup(OiixPlatform.getCurrentPlatform()))
		return true;
	if(oh == null || oh.length() == 0)
		return true;
	String defaultPtrFile = OiipgPropertyLoader.getUnixPtrFileLoc();
	String invPtrLoc = (new StringBuffer()).append(oh).append(File.separator).append("oraInst.loc").toString();
	String default_dir = getInventoryDirLoc(defaultPtrFile);
	String cur_dir = getInventoryDirLoc(invPtrLoc);
	if(default_dir == null || default_dir.length() == 0 || cur_dir == null || cur_dir.length() == 0 || cur_dir.equals(default_dir))
		return true;
	else
		return false;
}

/**
 * Reads the pointer file as Java properties and returns its inventory_loc value, or null when the
 * key is absent; any error opening or parsing the file is logged and also gives null.
 */
static String getInventoryDirLoc(String invPtrLoc)
{
	String invDirLoc = null;
	try (FileInputStream in = new FileInputStream(invPtrLoc)) {
		Properties props = new Properties();
		props.load(in);
		invDirLoc = props.getProperty("inventory_loc");
	}
	catch (Exception e) {
		s_logger.log(Level.CONFIG,"Unable to get inventory location.");
	}
	return invDirLoc;
}

/**
 * Ends and clears the standard session; calling it again with no open session does nothing.
 */
static void closeSession()
{
    if(s_osis != null)
    {
        s_osis.endSession();
        s_osis = null;
    }
}

/**
 * Ends and clears the detached session; calling it again with no open session does nothing.
 */
static void closeDettachedSession()
{
    if(s_odis != null)
    {
        s_odis.endSession();
        s_odis = null;
    }
}

}
