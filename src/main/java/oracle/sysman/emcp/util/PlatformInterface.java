/*
 * Launches the external scripts and Windows service operations that set up a database console,
 * either on this host or across cluster nodes. Most public methods build an argument list (Perl
 * interpreter, a script under the Oracle home, positional arguments) and an environment list, then
 * pass them to executeCommand. executeCommand filters and sorts the environment through
 * getSortedEnvArray, runs the process with Runtime.exec, writes any stdin lines and reports
 * success only on exit code zero. Cluster variants instead walk parallel node and SID arrays and
 * call ClusterUtil per node, remembering any failure while still visiting every node. The static
 * onWindows flag selects CMD /C wrapping, the Windows-only variables and the registry work, and
 * the PERL5LIB, LD_LIBRARY_PATH and per-home IN_VIEW results are cached in static fields for the
 * life of the JVM.
 */
package oracle.sysman.emcp.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ops.mgmt.asm.ASM;
import oracle.ops.mgmt.cluster.ClusterException;
import oracle.ops.mgmt.cluster.Version;
import oracle.sysman.assistants.util.OsUtilsBase;
import oracle.sysman.assistants.util.OsUtilsWindows;
import oracle.sysman.emSDK.conf.Platform;
import oracle.sysman.emcp.IEMCAConstants;
import oracle.sysman.emcp.resource.ResourceBundleManager;
import oracle.sysman.emcp.target.ListenerTargetDiscovery;

/**
 * Every member is static, so the class has no instance state and its cached values are shared by
 * all callers in the JVM.
 */
public class PlatformInterface {
	/**
	 * Shared logger; most progress and failure detail is written at CONFIG, with WARNING or SEVERE
	 * used for a few failures.
	 */
	static Logger m_logger = EMCALogManager.getLogger();

	/**
	 * Cached complete "PERL5LIB=..." entry built by getPerl5Lib on its first call; null means it
	 * has not been computed yet.
	 */
	static String PERL5LIB = null;

	/**
	 * Cached complete "LD_LIBRARY_PATH=..." entry built by getLDLib on its first call; null means
	 * it has not been computed yet.
	 */
	static String LDLIB = null;

	/**
	 * Maps an Oracle home path to the Boolean IN_VIEW result from isInView; only successful reads
	 * of the properties file are stored, so a missing or unreadable file is checked again on the
	 * next call.
	 */
	static HashMap s_inViewMap = new HashMap();

	// 912 is the platform id of Windows
	static boolean onWindows = Platform.getCurPlatform() == 912;

	/**
	 * Runs the sgastop Perl script once on this host with the arguments perl, script, "stop", sid,
	 * host, port, EMD root. All four inputs must be non-null and non-empty and the script must be
	 * a regular file under the home, otherwise false is returned before anything is launched. The
	 * result comes from executeCommand, so true means exit code zero.
	 */
	public static boolean executeSgastop(String oracleHome, String hostName, String sid, String portNum) {
		if ((oracleHome == null) || (oracleHome.length() == 0) || (hostName == null) || (hostName.length() == 0) || (sid == null)
				|| (sid.length() == 0) || (portNum == null) || (portNum.length() == 0)) {
			m_logger.log(Level.CONFIG, "Invalid arguments. OH: " + oracleHome + " host: " + hostName + " sid: " + sid + " port: "
					+ portNum);
			return false;
		}

		// Verify that sgastop.pl exists
		String scriptPath = oracleHome + File.separator + IEMCAConstants.SGASTOP_PERL;

		File scriptFile = new File(scriptPath);
		// isFile is false for a directory or a missing path, so either case stops here.
		if (!scriptFile.isFile()) {
			m_logger.log(Level.CONFIG, "Script: " + scriptPath + " does not exists");
			return false;
		}

		// Construct command
		ArrayList command = new ArrayList();
		command.add(getPerl(oracleHome));
		command.add(scriptPath);
		command.add("stop");
		command.add(sid);
		command.add(hostName);
		command.add(portNum);

		String emdRootPath = oracleHome;

		// When the home's properties carry an IN_VIEW marker, the state lives in its emdw
		// subdirectory, e.g. /oh becomes /oh/emdw; the same path is used both as the last argument
		// and as EMDROOT.
		if (isInView(emdRootPath)) {
			emdRootPath = emdRootPath + File.separator + "emdw";
		}
		command.add(emdRootPath);

		// environment setup
		ArrayList envList = new ArrayList();
		envList.add("EMDROOT=" + emdRootPath);
		// getPerl5Lib and getLDLib return whole "NAME=value" entries, whereas the PATH line adds
		// its own prefix.
		envList.add(getPerl5Lib(oracleHome));
		envList.add(getLDLib(oracleHome));
		envList.add("PATH=" + getPath(oracleHome));
		// An environment array passed to Runtime.exec replaces the inherited environment, so
		// WINDIR and SystemRoot are copied over from the current one on Windows.
		if (onWindows) {
			envList.add("WINDIR=" + getEnvVar("WINDIR"));
			envList.add("SystemRoot=" + getEnvVar("SystemRoot"));
		}

		// Executing cmd
		String cmdArray[] = new String[command.size()];
		command.toArray(cmdArray);
		String envArray[] = new String[envList.size()];
		envList.toArray(envArray);
		// The environment list is filtered and sorted inside executeCommand, not here.
		return executeCommand(cmdArray, envArray);
	}

	/**
	 * Cluster variant that runs sgastop on each node through ClusterUtil.runCmd instead of a local
	 * process, and is refused outright on Windows. sids is indexed in step with hostNames, so it
	 * must have at least as many entries. Returns true only when every node ran; a failed node is
	 * logged and the loop moves on to the next one.
	 */
	public static boolean executeSgastop(String oracleHome, String hostNames[], String sids[], String portNum) {
		if (onWindows) {
			m_logger.log(Level.CONFIG, "Cannot execute sgastop.pl on remote nodes for windows");
			return false;
		}

		if ((oracleHome == null) || (oracleHome.length() == 0) || (hostNames == null) || (hostNames.length == 0) || (sids == null)
				|| (sids.length == 0) || (portNum == null) || (portNum.length() == 0)) {
			m_logger.log(Level.CONFIG, "Invalid arguments. OH: " + oracleHome + " nodeList, sidList port: " + portNum);
			return false;
		}

		// Verify that sgastop.pl exists
		String scriptPath = oracleHome + File.separator + IEMCAConstants.SGASTOP_PERL;

		File scriptFile = new File(scriptPath);
		if (!scriptFile.isFile()) {
			m_logger.log(Level.CONFIG, "Script: " + scriptPath + " does not exists");
			return false;
		}

		// Perl is passed to runCmd as the executable on its own, so unlike the local variant it is
		// not part of the argument list.
		String perl = getPerl(oracleHome);

		// Construct args
		ArrayList args = new ArrayList();
		// Argument slots: 0 script, 1 "stop", 2 sid, 3 host, 4 port, 5 EMD root; slots 2 and 3 are
		// placeholders overwritten for each node in the loop.
		args.add(scriptPath);
		args.add("stop");
		args.add("");
		args.add("");
		args.add(portNum);

		String emdRootPath = oracleHome;

		if (isInView(emdRootPath)) {
			emdRootPath = emdRootPath + File.separator + "emdw";
		}
		args.add(emdRootPath);

		// environment setup
		ArrayList envList = new ArrayList();
		envList.add("EMDROOT=" + emdRootPath);
		envList.add(getPerl5Lib(oracleHome));
		envList.add(getLDLib(oracleHome));
		envList.add("PATH=" + getPath(oracleHome));
		if (onWindows) {
			envList.add("WINDIR=" + getEnvVar("WINDIR"));
			envList.add("SystemRoot=" + getEnvVar("SystemRoot"));
		}
		String envArray[] = new String[envList.size()];
		envList.toArray(envArray);
		// Sorted once here because the array goes straight to runCmd and never passes through
		// executeCommand.
		String remoteEnvArray[] = getSortedEnvArray(envArray);

		boolean allSucceeded = true;
		for (int i = 0; i < hostNames.length; i++) {
			// A non-empty VIP for the node replaces its host name as the address given to the
			// script; if neither is available, the node counts as failed and is skipped.
			String hostName = ClusterUtil.getHostName(hostNames[i]);
			String vip = ClusterUtil.getVIP(hostNames[i]);

			if ((vip != null) && (vip.length() != 0)) {
				hostName = vip;
			}

			if ((hostName == null) || (hostName.length() == 0)) {
				m_logger.log(Level.CONFIG, "Failed to retreive hostName  for node: " + hostNames[i]);
				allSucceeded = false;
				continue;
			}

			// The same list is reused for every node, so only the sid and host slots change
			// between nodes; the array copy is taken after both slots are set.
			args.set(3, hostName);
			args.set(2, sids[i]);
			String cmdArray[] = new String[args.size()];
			args.toArray(cmdArray);
			m_logger.log(Level.CONFIG, "Executing: " + perl + " args: " + args.toString());
			try {
				// The command is sent to the original node name hostNames[i], while the script
				// itself receives the VIP or the resolved host.
				if (!ClusterUtil.runCmd(perl, cmdArray, remoteEnvArray, new String[] { hostNames[i] })) {
					m_logger.log(Level.CONFIG, "Failed to execute the command");
					allSucceeded = false;
				} else {
					m_logger.log(Level.CONFIG, "Command executed successfully");
				}
			} catch (ClusterException ce) {
				m_logger.log(Level.CONFIG, "Failed to execute the command.", ce);
				allSucceeded = false;
			}
		}
		return allSucceeded;
	}

	/**
	 * Calls emctl "deploy dbconsole" with the state directory, "host:port", the agent name and the
	 * SID; host node1 with port 5500 gives "node1:5500", and a null or empty port gives "node1:".
	 * On Windows a non-local deployment inserts "-b" before the state directory. Runs through
	 * executeEMCTL with printEnv true, so ORACLE_SID is set from sid when sid is non-empty.
	 */
	public static boolean executeAgentDeploy(String hostName, String sid, String stateDir, String agentName, String portNumber, String oracleHome,
			boolean local) {
		if ((portNumber == null) || (portNumber.length() == 0)) {
			portNumber = "";
		}

		String exec[] = null;

		if (onWindows && !local) {
			exec = new String[] { "deploy", "dbconsole", "-b", stateDir, hostName + ':' + portNumber, agentName, sid };
		} else {
			exec = new String[] { "deploy", "dbconsole", stateDir, hostName + ':' + portNumber, agentName, sid };
		}

		if (!executeEMCTL(exec, true, sid, oracleHome)) {
			return false;
		}

		return true;
	}

	/**
	 * Runs the target-deploy Perl script with options first and the positional directory, host and
	 * sid last. Options are added only when rac is true: "-v <node VIP>", then "-l listener -t
	 * target" if listener, then "-s <ASM SID> -o <ASM home>" if asm; with rac false the listener
	 * and asm flags have no effect. A failed lookup of the VIP, ASM instance or ASM home returns
	 * false without running anything.
	 */
	public static boolean executeTargetDeploy(String host, String node, String sid, String dirName, String oracleHome,
			ListenerTargetDiscovery.ListenerTarget lTarget, boolean rac, boolean asm, boolean listener) {
		String oracleSID = null;
		String oracleHomeOfAsmDb = null;
		// The child environment holds only PERL5LIB and LD_LIBRARY_PATH; no PATH entry is set for
		// this command.
		String environment[] = new String[] { getPerl5Lib(oracleHome), getLDLib(oracleHome) };
		Vector command = new Vector();
		command.add(getPerl(oracleHome));
		command.add(oracleHome + File.separator + IEMCAConstants.TARGET_DEPLOY);
		if (rac) {
			// Add VIP
			String vip = ClusterUtil.getVIP(node);
			if (vip == null) {
				return false;
			}
			command.add("-v");
			command.add(vip);
			// lTarget is dereferenced only on this path, so it may be null whenever rac or
			// listener is false.
			if (listener) {
				command.add("-l");
				command.add(lTarget.getListenerName());
				command.add("-t");
				command.add(lTarget.getTargetName());
			}

			if (asm) {
				String whichDb = null;
				try {
					String instances[] = ASM.getInstances(node, new Version());
					if ((instances == null) || (instances.length <= 0)) {
						m_logger.log(Level.SEVERE, ResourceBundleManager.getString("ERROR_GETTING_ON_NODE", new String[] {
								ResourceBundleManager.getString("ASM_SID"), node }));
						return false;
					}

					// The SID and home used are those of the first instance returned for the node.
					whichDb = instances[0];

				} catch (Exception e) {
					m_logger.log(Level.CONFIG, "Stack Trace: ", e);
					m_logger.log(Level.SEVERE, ResourceBundleManager.getString("ERROR_GETTING_ON_NODE", new String[] {
							ResourceBundleManager.getString("ASM_SID"), node }));
					return false;
				}
				oracleSID = whichDb;
				try {
					oracleHomeOfAsmDb = ASM.getOracleHome(whichDb, node, new Version());
				} catch (Exception e) {
					m_logger.log(Level.CONFIG, "Stack Trace: ", e);
					m_logger.log(Level.SEVERE, ResourceBundleManager.getString("ERROR_GETTING_ON_NODE", new String[] {
							ResourceBundleManager.getString("ASM_ORACLE_HOME"), node }));
					return false;
				}
				command.add("-s");
				command.add(oracleSID);
				command.add("-o");
				command.add(oracleHomeOfAsmDb);
			}
		}

		// The positional arguments follow all options: directory, host, then sid.
		command.add(dirName);
		command.add(host);
		command.add(sid);

		String cmd[] = new String[command.size()];
		command.toArray(cmd);
		return executeCommand(cmd, environment);

	}

	/**
	 * Runs the agent migration utility from oracleHome's own directory, passing the source and
	 * destination homes and state directories as flag/value pairs. On Windows the script runs
	 * through CMD /C and WINDIR and SystemRoot are copied into the environment. ORACLE_HOME and
	 * EMDROOT in the child point at the destination, while PATH is built from oracleHome.
	 */
	public static boolean migrateAgent(String oracleHome, String sourceOracleHome, String sourceEMDROOT, String destOracleHome, String destEMDROOT) {
		Vector command = new Vector();
		Vector envList = new Vector();

		// construct the command string.
		String agentMigrateCommand = oracleHome + File.separator + IEMCAConstants.EMAGTM_UNIX;

		if (onWindows) {
			agentMigrateCommand = oracleHome + File.separator + IEMCAConstants.EMAGTM_WINDOWS;
			command.add("CMD");
			command.add("/C");
		}

		// add the exec to the command string.
		command.add(agentMigrateCommand);

		// add the arguments to the exec.
		command.add("-from_home");
		command.add(sourceOracleHome);
		command.add("-from_state");
		command.add(sourceEMDROOT);
		command.add("-dest_home");
		command.add(destOracleHome);
		command.add("-dest_state");
		command.add(destEMDROOT);

		// set the environment variables.
		if (onWindows) {
			envList.add("WINDIR=" + getEnvVar("WINDIR"));
			envList.add("SystemRoot=" + getEnvVar("SystemRoot"));
		}
		envList.add("PATH=" + getPath(oracleHome));
		envList.add("ORACLE_HOME=" + destOracleHome);
		envList.add("EMDROOT=" + destEMDROOT);

		// Executing cmd
		String cmdArray[] = new String[command.size()];

		String envArray[] = new String[envList.size()];

		command.toArray(cmdArray);
		envList.toArray(envArray);
		return executeCommand(cmdArray, envArray);

	} /* end migrateAgent() */

	/**
	 * Resolves the Perl interpreter path. A null or empty oracleHome falls back to the ORACLE_HOME
	 * system property, and PERLBIN from that home's properties file then gives the directory. When
	 * FileUtil.getProperties returns null, the bundled interpreter under <home>/perl/bin is used
	 * instead. The file name is perl.exe on Windows and perl elsewhere.
	 */
	static String getPerl(String oracleHome) {
		if ((oracleHome == null) || (oracleHome.length() == 0)) {
			oracleHome = System.getProperty("ORACLE_HOME");
		}

		// Read PERLBIN from <oracleHome>/<IEMCAConstants.EMCA_PROPS>
		Properties props = FileUtil.getProperties(oracleHome + File.separator + IEMCAConstants.EMCA_PROPS);

		String exe = "perl";

		if (onWindows) {
			exe = "perl.exe";
		}

		if (props == null) {
			return oracleHome + File.separator + "perl" + File.separator + "bin" + File.separator + exe;
		}

		String dir = props.getProperty("PERLBIN");
		return dir + File.separator + exe;
	}

	// Computed once and cached
	static String getPerl5Lib(String oracleHome) {
		// Builds "PERL5LIB=" followed by perl/lib and perl/lib/site_perl (non-Windows only), then
		// sysman/admin/scripts and bin under oracleHome, each ending in the path separator, then
		// any PERL5LIB system property. On Unix with home /oh and no property this gives
		// "PERL5LIB=/oh/perl/lib:/oh/perl/lib/site_perl:/oh/sysman/admin/scripts:/oh/bin:".
		// Because the value is cached, the home given on the first call fixes it for all later
		// calls, whatever their argument.
		if (PERL5LIB != null) {
			return PERL5LIB;
		}
		String val = System.getProperty("PERL5LIB");
		StringBuffer perl5Buff = new StringBuffer();
		perl5Buff.append("PERL5LIB=");

		if (!onWindows) {
			perl5Buff.append(oracleHome + File.separator + "perl" + File.separator + "lib" + File.pathSeparator);
			perl5Buff.append(oracleHome + File.separator + "perl" + File.separator + "lib" + File.separator + "site_perl" + File.pathSeparator);
		}

		perl5Buff.append(oracleHome + File.separator + "sysman" + File.separator + "admin" + File.separator + "scripts" + File.pathSeparator);
		perl5Buff.append(oracleHome + File.separator + "bin" + File.pathSeparator);

		if (val != null) {
			perl5Buff.append(val);
		}
		PERL5LIB = perl5Buff.toString();
		return PERL5LIB;
	}

	// Computed once and cached
	static String getLDLib(String oracleHome) {
		// Builds "LD_LIBRARY_PATH=" with lib32, lib and perl/lib under oracleHome, followed by the
		// LD_LIBRARY_PATH system property. Like PERL5LIB it is cached, so only the first call's
		// home counts.
		if (LDLIB != null) {
			return LDLIB;
		}

		StringBuffer ldLibBuffer = new StringBuffer();
		ldLibBuffer.append("LD_LIBRARY_PATH=");
		ldLibBuffer.append(oracleHome + File.separator + "lib32" + File.pathSeparator);
		ldLibBuffer.append(oracleHome + File.separator + "lib" + File.pathSeparator);
		ldLibBuffer.append(oracleHome + File.separator + "perl" + File.separator + "lib" + File.pathSeparator);
		ldLibBuffer.append(System.getProperty("LD_LIBRARY_PATH"));

		LDLIB = ldLibBuffer.toString();
		return LDLIB;
	}

	/**
	 * Performs start/stop/delete/modify service on the machine where this code is run
	 */
	public static boolean serviceCommand(int cmdType, String myHostName, String sid, String oracleHome) {
		// Controls the local Windows service "OracleDBConsole"+sid by numeric cmdType: 0 start, 1
		// stop, 2 delete, 4 modify; any other value, including 3, returns false. The service must
		// already exist. Start and stop poll its state up to 30 times with 10 second sleeps,
		// giving up after about 300 seconds. The state is checked before the first sleep, so a
		// service that has already settled returns at once.
		m_logger.log(Level.CONFIG, "cmdType: " + cmdType, "  host: " + myHostName + " sid: " + sid + " oh: " + oracleHome);
		OsUtilsWindows osUtilsWin = (OsUtilsWindows) OsUtilsBase.getOsUtils();

		String serviceName = "OracleDBConsole" + sid;

		if (!osUtilsWin.isServiceExists(serviceName)) {
			m_logger.log(Level.CONFIG, "Service does not exist");
			return false;
		}

		// start
		if (cmdType == 0) {
			m_logger.log(Level.CONFIG, "Starting Windows service..." + serviceName);
			// If startService reports failure, no polling takes place.
			if (!osUtilsWin.startService(serviceName)) {
				m_logger.log(Level.CONFIG, "Failed to start service");
				return false;
			}
			// max time to wait for the service to start.
			int i, max = 30;

			for (i = 0; i < max; i++) {
				m_logger.log(Level.CONFIG, "Waiting for service '" + serviceName + "' to fully start");

				if (osUtilsWin.isServiceStarted(serviceName)) {
					return true;
				}

				// An interrupted sleep is logged and the loop carries on; it still uses up one of
				// the 30 tries.
				try {
					Thread.sleep(10000L);
				} catch (Exception e) {
					m_logger.log(Level.CONFIG, "Error while waiting for service to start");
					m_logger.log(Level.CONFIG, e.getMessage(), e);
				}
			}
			return false;
		}

		// stop
		if (cmdType == 1) {
			m_logger.log(Level.CONFIG, "Stopping Windows service..." + serviceName);
			// A stop is requested only if the service is not already stopped; either way the loop
			// below confirms the stopped state.
			if (!osUtilsWin.isServiceStopped(serviceName)) {
				if (!osUtilsWin.stopService(serviceName)) {
					m_logger.log(Level.CONFIG, "Failed to stop service");
					return false;
				}
			}
			int i, max = 30;

			for (i = 0; i < max; i++) {
				m_logger.log(Level.CONFIG, "Waiting for service '" + serviceName + "' to fully stop");
				if (osUtilsWin.isServiceStopped(serviceName)) {
					return true;
				}

				try {
					Thread.sleep(10000L);
				} catch (Exception e) {
					m_logger.log(Level.CONFIG, "Error while waiting for service to stop");
					m_logger.log(Level.CONFIG, e.getMessage(), e);
				}
			}
			return false;
		}

		// delete
		if (cmdType == 2) {
			m_logger.log(Level.CONFIG, "Deleting Windows service..." + serviceName);
			// The result comes from deleteLocalWindowsService, which reflects only the registry
			// cleanup, not whether the service itself was removed.
			return deleteLocalWindowsService(serviceName, myHostName, oracleHome);
		}

		// modify
		if (cmdType == 4) {
			m_logger.log(Level.CONFIG, "Modifying Windows service..." + serviceName);
			return modifyLocalWindowsService(myHostName, sid, oracleHome, serviceName);
		}

		return false;
	}

	/**
	 * Performs start/stop/delete/modify service on multiple machines Each machine has unique sid to be used
	 */
	public static boolean serviceCommand(int cmdType, String nodeList[], String sidList[], String oracleHome) {
		// Cluster variant that applies the same cmdType codes to the service
		// "OracleDBConsole"+sidList[i] on each nodeList[i] through ClusterUtil, so sidList needs
		// at least nodeList's length. errorMsg keeps the latest failure and is never cleared, so
		// one failed node makes the call return false while later nodes are still processed. Null
		// or empty lists return false at once; codes other than 0, 1, 2 and 4 do nothing for each
		// node and give true.
		m_logger.log(Level.CONFIG, "cmdType: " + cmdType + " oh: " + oracleHome + " nodeList: " + GeneralUtil.convertArrayToString(nodeList)
				+ " sidList: " + GeneralUtil.convertArrayToString(sidList));
		if ((nodeList == null) || (nodeList.length == 0) || (sidList == null) || (sidList.length == 0)) {
			return false;
		}

		OsUtilsWindows osUtilsWin = (OsUtilsWindows) OsUtilsBase.getOsUtils();

		String localHost = ClusterUtil.getLocalNode();
		String clusterSID = ClusterUtil.getClusterSID(localHost, nodeList, sidList);
		String serviceName = "OracleDBConsole" + clusterSID;

		String startErrorMsg = "Failed to start service on node";
		String stopErrorMsg = "Failed to stop service on node";
		String removeErrorMsg = "Failed to remove all associated service and registry entries from node";
		String modifyErrorMsg = "Failed to modify all associated service and registry entries from node";

		String errorMsg = "";

		for (int i = 0; i < nodeList.length; i++) {
			serviceName = "OracleDBConsole" + sidList[i];
			try {
				if (cmdType == 0) {
					m_logger.log(Level.CONFIG, "Starting Windows service.... " + serviceName + " node: " + nodeList[i]);
					if (!ClusterUtil.startServiceOnNode(serviceName, nodeList[i])) {
						errorMsg = startErrorMsg + " " + nodeList[i];
					}

				} else if (cmdType == 1) {
					m_logger.log(Level.CONFIG, "Stopping Windows service.... " + serviceName + " node: " + nodeList[i]);
					if (!ClusterUtil.stopServiceOnNode(serviceName, nodeList[i])) {
						errorMsg = stopErrorMsg + " " + nodeList[i];
					}

				} else if (cmdType == 2) {
					m_logger.log(Level.CONFIG, "Deleting Windows service.... " + serviceName + " node: " + nodeList[i]);
					if (!ClusterUtil.deleteServiceOnNode(serviceName, nodeList[i])) {
						errorMsg = removeErrorMsg + " " + nodeList[i];
					}

					// Registry cleanup runs whether or not the service deletion succeeded: first
					// the service's SYSMAN key and its Eventlog key, then the parent SYSMAN key
					// through deleteEmptyRegKeyOnNode, once its per-service child is gone.
					ClusterUtil.deleteRegKeyOnNode("HKEY_LOCAL_MACHINE", "SOFTWARE\\Oracle\\SYSMAN\\" + serviceName, nodeList[i]);

					ClusterUtil.deleteRegKeyOnNode("HKEY_LOCAL_MACHINE", "SYSTEM\\CurrentControlSet\\Services\\Eventlog\\Application\\"
							+ serviceName, nodeList[i]);
					ClusterUtil.deleteEmptyRegKeyOnNode("HKEY_LOCAL_MACHINE", "SOFTWARE\\Oracle\\SYSMAN", nodeList[i]);

				} else if (cmdType == 4) {
					m_logger.log(Level.CONFIG, "Modifying Windows service.... " + serviceName + " node: " + nodeList[i]);
					if (!modifyWindowsService(nodeList[i], sidList[i], oracleHome, serviceName)) {
						errorMsg = modifyErrorMsg + " " + nodeList[i];
					}

				}

				if (errorMsg.length() > 0) {
					m_logger.log(Level.CONFIG, errorMsg);
				}
			} catch (ClusterException e) {
				// A ClusterException in any step sets the message for that command type and skips
				// the node's remaining steps; for example, a failure deleting the Eventlog key
				// leaves that node's SYSMAN parent untouched.
				if (cmdType == 0) {
					errorMsg = startErrorMsg + " " + nodeList[i];
				} else if (cmdType == 1) {
					errorMsg = stopErrorMsg + " " + nodeList[i];
				} else if (cmdType == 2) {
					errorMsg = removeErrorMsg + " " + nodeList[i];
				} else if (cmdType == 4) {
					errorMsg = modifyErrorMsg + " " + nodeList[i];
				}

				m_logger.log(Level.CONFIG, e.getLocalizedMessage());
				m_logger.log(Level.CONFIG, errorMsg);
				m_logger.log(Level.CONFIG, "Cluster Error Message: " + e.getMessage(), e);
			}
		}

		if ((errorMsg != null) && (errorMsg.length() > 0)) {
			return false;
		}

		return true;
	}

	/**
	 * Deletes the Windows service and all the associated registry entries on machine where this code is run
	 */
	public static boolean deleteLocalWindowsService(String serviceName, String nodeName, String oracleHome) {
		// Deletes the service with the SERVICE_OPS script through CMD /C, then removes its
		// registry keys on this machine. The canonical local host name replaces nodeName when it
		// can be resolved; otherwise the caller's name is used for the registry calls. A failure
		// of the delete script is only logged, so the return value reflects the registry cleanup
		// alone.
		String localHost = null;
		try {
			localHost = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			m_logger.log(Level.CONFIG, "Unable to find localHost by java api");
		}

		if ((localHost != null) && (localHost.length() != 0)) {
			nodeName = localHost;
		}

		String exec[] = { "CMD", "/C", oracleHome + File.separator + IEMCAConstants.SERVICE_OPS, "delete", serviceName };
		if (!executeCommand(exec)) {
			m_logger.log(Level.CONFIG, "Failed to delete service " + serviceName);
		}

		try {
			ClusterUtil.deleteRegKeyOnNode("HKEY_LOCAL_MACHINE", "SOFTWARE\\Oracle\\SYSMAN\\" + serviceName, nodeName);
			ClusterUtil.deleteRegKeyOnNode("HKEY_LOCAL_MACHINE", "SYSTEM\\CurrentControlSet\\Services\\Eventlog\\Application\\" + serviceName, nodeName);
			ClusterUtil.deleteEmptyRegKeyOnNode("HKEY_LOCAL_MACHINE", "SOFTWARE\\Oracle\\SYSMAN", nodeName);
		} catch (ClusterException e) {
			m_logger.log(Level.CONFIG, "Failed to remove the registry entries.");
			m_logger.log(Level.CONFIG, "Error Message: " + e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * Updates the registry entries of the service on the given node.
	 */
	public static boolean modifyWindowsService(String hostName, String sid, String oracleHome, String serviceName) {
		// Construct keyPath
		String regKeyPath = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Oracle\\SYSMAN\\" + serviceName;
		// get the emstate
		String emstate = FileUtil.getStateDir(oracleHome, ClusterUtil.getHostName(hostName), hostName, sid);

		// set key/value pairs
		String serviceKeyPath = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\" + serviceName;

		// service executable used as ImagePath
		String serviceExecutable = oracleHome + File.separator + IEMCAConstants.SERVICE_EXECUTABLE;

		// Sets EMDROOT, ORACLE_HOME and EMSTATE under the SYSMAN key, then the Eventlog message
		// file and the service ImagePath on the given node, using full HKEY_LOCAL_MACHINE paths.
		// The writes run in that order and the first ClusterException stops the rest, so a failure
		// can leave the entries partly updated. EMSTATE comes from FileUtil.getStateDir, using
		// both the resolved host name and the node name.
		try {
			ClusterUtil.setRegValueOnNode(regKeyPath, "EMDROOT", oracleHome, hostName);
			ClusterUtil.setRegValueOnNode(regKeyPath, "ORACLE_HOME", oracleHome, hostName);
			ClusterUtil.setRegValueOnNode(regKeyPath, "EMSTATE", emstate, hostName);

			// Add registry entries needed for Event Log
			ClusterUtil.setRegValueOnNode("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\Eventlog\\Application\\" + serviceName,
					"EventMessageFile", oracleHome + File.separator + IEMCAConstants.REG_DATA_EVENT_MSG_FILE, hostName);
			ClusterUtil.setRegValueOnNode(serviceKeyPath, "ImagePath", serviceExecutable, hostName);
		} catch (ClusterException e) {
			m_logger.log(Level.CONFIG, "Failed to change the registry entries.");
			m_logger.log(Level.CONFIG, "Error Message: " + e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * used on non-cluster
	 */
	public static boolean modifyLocalWindowsService(String myHostName, String sid, String oracleHome, String serviceName) {
		// Local counterpart of modifyWindowsService that calls OsUtilsWindows directly, with key
		// paths that omit the HKEY_LOCAL_MACHINE prefix. Unlike the cluster variant, it tries all
		// five writes even after one fails, and returns false if any of them failed. EMSTATE is
		// derived from the caller's host name and the local node name from
		// ClusterUtil.getLocalNode(false).
		OsUtilsWindows osUtilsWin = (OsUtilsWindows) OsUtilsBase.getOsUtils();

		// Construct keyPath
		String regKeyPath = "SOFTWARE\\Oracle\\SYSMAN\\" + serviceName;
		// get the emstate

		String hostName = ClusterUtil.getLocalNode(false);
		String emstate = FileUtil.getStateDir(oracleHome, myHostName, hostName, sid);

		// set key/value pairs;

		String serviceKeyPath = "SYSTEM\\CurrentControlSet\\Services\\" + serviceName;

		// service executable used as ImagePath
		String serviceExecutable = oracleHome + File.separator + IEMCAConstants.SERVICE_EXECUTABLE;

		boolean success = true;

		if (!osUtilsWin.addRegistryEntry(regKeyPath, "EMDROOT", oracleHome)) {
			success = false;
		}

		if (!osUtilsWin.addRegistryEntry(regKeyPath, "ORACLE_HOME", oracleHome)) {
			success = false;

		}

		if (!osUtilsWin.addRegistryEntry(regKeyPath, "EMSTATE", emstate)) {
			success = false;
		}

		if (!osUtilsWin.addRegistryEntry("SYSTEM\\CurrentControlSet\\Services\\Eventlog\\Application\\" + serviceName, "EventMessageFile",
				oracleHome + File.separator + IEMCAConstants.REG_DATA_EVENT_MSG_FILE)) {
			success = false;
		}

		if (!osUtilsWin.addRegistryEntry(serviceKeyPath, "ImagePath", serviceExecutable)) {
			success = false;
		}
		return success;
	}

	/**
	 * Creates windows service and the corresponding entries in the registry
	 */
	public static boolean createWindowsService(String nodeList[], String sidList[], String oracleHome) {
		// For each node, creates the service "OracleDBConsole"+sidList[i] pointing at the service
		// executable, then its SYSMAN registry key with home, state directory, console config,
		// SID, timeout and trace values, then an Eventlog key with its message file. A failed
		// service creation is logged, but that node's registry steps still run, while a
		// ClusterException skips the node's remaining steps. Every node is attempted, and any
		// recorded error makes the result false.
		String errorMsg = null;
		for (int i = 0; i < nodeList.length; i++) {
			String serviceName = "OracleDBConsole" + sidList[i];

			try {
				// Create the new service
				if (!ClusterUtil.createServiceOnNode(serviceName, oracleHome + File.separator + IEMCAConstants.SERVICE_EXECUTABLE,
						2, nodeList[i])) {
					errorMsg = "Error in creating service on node '" + nodeList[i] + "' with SID '" + sidList[i] + "'";
					m_logger.log(Level.CONFIG, errorMsg);
				}

				ClusterUtil.createRegKeyOnNode("HKEY_LOCAL_MACHINE", "SOFTWARE\\Oracle\\SYSMAN\\" + serviceName, nodeList[i]);

				String regKeyPath = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Oracle\\SYSMAN\\" + serviceName;
				String emstate = FileUtil.getStateDir(oracleHome, ClusterUtil.getHostName(nodeList[i]), nodeList[i], sidList[i]);

				ClusterUtil.setRegValueOnNode(regKeyPath, "EMDROOT", oracleHome, nodeList[i]);
				ClusterUtil.setRegValueOnNode(regKeyPath, "ORACLE_HOME", oracleHome, nodeList[i]);
				ClusterUtil.setRegValueOnNode(regKeyPath, "EMSTATE", emstate, nodeList[i]);
				ClusterUtil.setRegValueOnNode(regKeyPath, "CONSOLE_CFG", "dbconsole", nodeList[i]);
				ClusterUtil.setRegValueOnNode(regKeyPath, "ORACLE_SID", sidList[i], nodeList[i]);
				ClusterUtil.setRegValueOnNode(regKeyPath, "TIMEOUT", "15", nodeList[i]);
				ClusterUtil.setRegValueOnNode(regKeyPath, "TRACE_LEVEL", "16", nodeList[i]);

				// Add registry entries needed for Event Log
				ClusterUtil.createRegKeyOnNode("HKEY_LOCAL_MACHINE", "SYSTEM\\CurrentControlSet\\Services\\Eventlog\\Application\\" + serviceName,
						nodeList[i]);

				String eventLogKey = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\Eventlog\\Application\\" + serviceName;

				ClusterUtil.setRegValueOnNode(eventLogKey, "EventMessageFile", oracleHome + File.separator
						+ IEMCAConstants.REG_DATA_EVENT_MSG_FILE, nodeList[i]);
				ClusterUtil.setRegValueOnNode(eventLogKey, "TypesSupported", new Integer(7), nodeList[i]);
			} catch (ClusterException e) {
				errorMsg = e.getLocalizedMessage();
				m_logger.log(Level.WARNING, errorMsg);
				m_logger.log(Level.CONFIG, "Failed to create all necessary service and registry entries");
				m_logger.log(Level.CONFIG, "Cluster Error Message: " + e.getMessage(), e);

			}
		}

		if ((errorMsg != null) && (errorMsg.length() > 0)) {
			return false;
		}

		return true;
	}

	/**
	 * Same as the five-argument form with no emstate value.
	 */
	public static boolean executeEMCTL(String cmdArray[], String nodeList[], String sidList[], String oracleHome) {
		return executeEMCTL(cmdArray, nodeList, sidList, null, oracleHome);
	}

	/**
	 * Runs emctl with cmdArray on each node in turn through ClusterUtil.runCmd. The environment is
	 * the emctl list plus one final slot rewritten for each node: ORACLE_SID=<sid> when sidList[i]
	 * is non-empty, otherwise EMSTATE=<emstate>. After trying every node it returns false if any
	 * failed or threw; null or empty lists return false without running anything.
	 */
	public static boolean executeEMCTL(String cmdArray[], String nodeList[], String sidList[], String emstate, String oracleHome) {
		if ((nodeList == null) || (nodeList.length == 0) || (sidList == null) || (sidList.length == 0)) {
			return false;
		}
		String sidEnv = "ORACLE_SID=";
		String emStateEnv = "EMSTATE=";

		String executable = null;
		String unixScript = IEMCAConstants.EMCTL_UNIX;
		List envList = getEMCTLEnvList(oracleHome);
		// The extra slot at the end of the array stays empty until the loop fills it for each
		// node.
		String envArray[] = new String[envList.size() + 1];

		envList.toArray(envArray);

		// On Windows the executable is CMD and the arguments become "/C", the emctl script, then
		// the caller's arguments; elsewhere the script itself is the executable and the arguments
		// pass through unchanged.
		if (onWindows) {
			String winScript = IEMCAConstants.EMCTL_WINDOWS;
			executable = "CMD";

			// prepend "/C <emctl script>" to the arguments
			String tmpArray[] = new String[cmdArray.length + 2];
			tmpArray[0] = "/C";
			tmpArray[1] = oracleHome + File.separator + winScript;
			for (int i = 0; i < cmdArray.length; i++) {
				tmpArray[i + 2] = cmdArray[i];
			}

			cmdArray = tmpArray;
		} else {
			executable = oracleHome + File.separator + unixScript;
		}

		String singleNodeArray[] = new String[1];
		String errorMsg = null;

		for (int i = 0; i < nodeList.length; i++) {
			singleNodeArray[0] = nodeList[i];

			StringBuffer cmdBuffer = new StringBuffer();
			for (int j = 0; j < cmdArray.length; j++) {
				cmdBuffer = cmdBuffer.append(cmdArray[j] + " ");
			}
			m_logger.log(Level.CONFIG, "Executing 'emctl " + cmdBuffer.toString() + "' on node " + nodeList[i] + " with sid " + sidList[i]);
			try {

				if ((sidList[i] == null) || (sidList[i].length() == 0)) {
					envArray[envArray.length - 1] = emStateEnv + emstate;
				} else {
					envArray[envArray.length - 1] = sidEnv + sidList[i];
				}
				if (!ClusterUtil.runCmd(executable, cmdArray, envArray, singleNodeArray)) {
					errorMsg = "Failed to execute emctl on node " + nodeList[i];
					m_logger.log(Level.CONFIG, errorMsg);
				}
			} catch (ClusterException e) {
				errorMsg = e.getLocalizedMessage();
				m_logger.log(Level.CONFIG, errorMsg);
				m_logger.log(Level.CONFIG, "Cluster Error Message: " + e.getMessage(), e);
			}
		}

		if ((errorMsg != null) && (errorMsg.length() > 0)) {
			return false;
		}

		return true;
	}

	/**
	 * Local emctl run with the emctl environment and ORACLE_SID taken from sidName.
	 */
	public static boolean executeEMCTL(String cmdArray[], String sidName, String oracleHome) {
		return executeEMCTL(cmdArray, true, sidName, oracleHome);
	}

	/**
	 * Like the previous overload, but EMSTATE=emstate is used instead when sidName is null or
	 * empty.
	 */
	public static boolean executeEMCTL(String cmdArray[], String sidName, String emstate, String oracleHome) {
		return executeEMCTL(cmdArray, true, sidName, emstate, oracleHome);
	}

	/**
	 * With printEnv false no environment array is built, so the child inherits this JVM's
	 * environment.
	 */
	public static boolean executeEMCTL(String cmdArray[], boolean printEnv, String sidName, String oracleHome) {
		return executeEMCTL(cmdArray, printEnv, sidName, null, oracleHome);
	}

	/**
	 * Wrapper for emdctl commands
	 */
	public static boolean executeEMDCTL(String cmdArray[], boolean printEnv, String emdroot) {
		// Runs the emdctl script from emdroot on this host, prefixed by "CMD /C" on Windows. With
		// printEnv the environment is the emctl list built from emdroot, with EMDROOT=<emdroot> in
		// its final slot; without it the process inherits the JVM environment. Failures are logged
		// at CONFIG rather than WARNING.
		String emdroot_env = "EMDROOT=";

		String envArray[] = null;
		String tmpArray[] = null;
		String unixScript = IEMCAConstants.EMDCTL_UNIX;

		if (printEnv) {
			List envList = getEMCTLEnvList(emdroot);

			envArray = new String[envList.size() + 1];
			envList.toArray(envArray);
		}

		if (onWindows) {
			String winScript = IEMCAConstants.EMDCTL_WINDOWS;

			// prepend "CMD /C <emdctl script>" to the arguments
			tmpArray = new String[cmdArray.length + 3];
			tmpArray[0] = "CMD";
			tmpArray[1] = "/C";
			tmpArray[2] = emdroot + File.separator + winScript;
			for (int i = 0; i < cmdArray.length; i++) {
				tmpArray[i + 3] = cmdArray[i];
			}

			cmdArray = tmpArray;
		} else {
			// prepend the emdctl script to the arguments
			tmpArray = new String[cmdArray.length + 1];
			tmpArray[0] = emdroot + File.separator + unixScript;
			for (int i = 0; i < cmdArray.length; i++) {
				tmpArray[i + 1] = cmdArray[i];
			}

			cmdArray = tmpArray;
		}

		if (printEnv) {
			envArray[envArray.length - 1] = emdroot_env + emdroot;
		}

		return executeCommand(cmdArray, envArray, null, true, false);
	}

	/**
	 * Wrapper for emctl commands
	 */
	public static boolean executeEMCTL(String cmdArray[], boolean printEnv, String sidName, String emstate, String oracleHome) {
		// Local emctl run, and the target of the shorter overloads. Arguments ["a", "b"] become
		// ["CMD", "/C", <home>\<EMCTL_WINDOWS>, "a", "b"] on Windows or [<home>/<EMCTL_UNIX>, "a",
		// "b"] elsewhere. With printEnv the last environment slot is ORACLE_SID=sidName when
		// sidName is non-empty, otherwise EMSTATE=emstate; without it the environment is
		// inherited.
		String sidEnv = "ORACLE_SID=";
		String emStateEnv = "EMSTATE=";
		String envArray[] = null;
		String tmpArray[] = null;

		String unixScript = IEMCAConstants.EMCTL_UNIX;

		if (printEnv) {
			List envList = getEMCTLEnvList(oracleHome);
			envArray = new String[envList.size() + 1];
			envList.toArray(envArray);
		}

		if (onWindows) {
			String winScript = IEMCAConstants.EMCTL_WINDOWS;

			// prepend "CMD /C <emctl script>" to the arguments
			tmpArray = new String[cmdArray.length + 3];
			tmpArray[0] = "CMD";
			tmpArray[1] = "/C";
			tmpArray[2] = oracleHome + File.separator + winScript;
			for (int i = 0; i < cmdArray.length; i++) {
				tmpArray[i + 3] = cmdArray[i];
			}

			cmdArray = tmpArray;

		} else {
			// prepend the emctl script to the arguments
			tmpArray = new String[cmdArray.length + 1];
			tmpArray[0] = oracleHome + File.separator + unixScript;
			for (int i = 0; i < cmdArray.length; i++) {
				tmpArray[i + 1] = cmdArray[i];
			}

			cmdArray = tmpArray;
		}
		if (printEnv) {
			if ((sidName != null) && (sidName.length() != 0)) {
				envArray[envArray.length - 1] = sidEnv + sidName;
			} else {
				envArray[envArray.length - 1] = emStateEnv + emstate;
			}
		}
		return executeCommand(cmdArray, envArray);
	}

	/**
	 * Runs the DB utility wrapper, passing the PERL5LIB value, the Perl path, the Perl script,
	 * then home, type, name, role, operation, the count of extra input lines and any storageArgs.
	 * The password is kept off the command line: it goes to the process's standard input as
	 * DB_PWD=<password>, followed by each inputs entry. A null password is sent as an empty value,
	 * and null inputs give a count of "0".
	 */
	public static boolean executeEmcaDbUtil(String oracleHome, String type, String name, String role, String dbPassword, String operation,
			String storageArgs[], String inputs[]) {
		ArrayList cmdList = new ArrayList();

		int numExtraInputs = 0;
		String numExtraInputsStr = "0";

		if (inputs != null) {
			numExtraInputs = inputs.length;
			numExtraInputsStr = "" + numExtraInputs;
		}

		if (onWindows) {
			cmdList.add("CMD");
			cmdList.add("/C");
			cmdList.add(oracleHome + File.separator + IEMCAConstants.EMCA_DB_UTIL_WINDOWS);
		} else {
			cmdList.add(oracleHome + File.separator + IEMCAConstants.EMCA_DB_UTIL_UNIX);
		}

		String perl5Lib = getPerl5Lib(oracleHome);
		// Strips the "PERL5LIB=" prefix by cutting after the first '=', so "PERL5LIB=/oh/bin:"
		// becomes "/oh/bin:".
		String goodPerl5Lib = perl5Lib.substring(perl5Lib.indexOf("=") + 1, perl5Lib.length());

		if (onWindows) {
			// On Windows the value is wrapped in double quotes before it is passed through CMD /C.
			goodPerl5Lib = "\"" + goodPerl5Lib + "\"";
		}

		cmdList.add(goodPerl5Lib);
		cmdList.add(getPerl(oracleHome));
		cmdList.add(oracleHome + File.separator + IEMCAConstants.EMCA_DB_UTIL_PERL);
		cmdList.add(oracleHome);
		cmdList.add(type);
		cmdList.add(name);
		cmdList.add(role);
		cmdList.add(operation);
		cmdList.add(numExtraInputsStr);
		if (storageArgs != null) {
			for (int i = 0; i < storageArgs.length; i++) {
				cmdList.add(storageArgs[i]);
			}
		}

		// lines written to the process's standard input
		ArrayList lineList = new ArrayList();

		if (dbPassword == null) {
			dbPassword = "";
		}

		lineList.add("DB_PWD=" + dbPassword);

		for (int i = 0; i < numExtraInputs; i++) {
			lineList.add(inputs[i]);
		}

		String cmd[] = new String[cmdList.size()];
		cmdList.toArray(cmd);

		String lineArray[] = new String[lineList.size()];
		lineList.toArray(lineArray);

		// logCommandInfo true logs the full argument list, which holds no password; logOnFailure
		// false keeps a failure at CONFIG level.
		return executeCommand(cmd, null, lineArray, true, false);

	}

	/**
	 * Builds the environment used to run emctl/emdctl
	 */
	static List getEMCTLEnvList(String oracleHome) {
		// Builds the emctl/emdctl environment: WINDIR, SystemRoot and COMPUTERNAME on Windows or
		// DISPLAY elsewhere, then PATH from getPath, NEED_EXIT_CODE=1 and TZ. ORACLE_HOSTNAME is
		// added only when non-empty, and the system property takes precedence over the environment
		// variable. Each call returns a new list, which callers copy into arrays with one spare
		// slot.
		ArrayList envList = new ArrayList();

		if (onWindows) {
			envList.add("WINDIR=" + getEnvVar("WINDIR"));
			envList.add("SystemRoot=" + getEnvVar("SystemRoot"));
			envList.add("COMPUTERNAME=" + getEnvVar("COMPUTERNAME"));
		} else {
			envList.add("DISPLAY=" + getEnvVar("DISPLAY"));
		}

		envList.add("PATH=" + getPath(oracleHome));
		envList.add("NEED_EXIT_CODE=1");

		envList.add("TZ=" + getEnvVar("TZ"));

		String val = System.getProperty("ORACLE_HOSTNAME");
		if ((val != null) && (val.length() > 0)) {
			envList.add("ORACLE_HOSTNAME=" + val);
		} else {
			val = getEnvVar("ORACLE_HOSTNAME");
			if ((val != null) && (val.length() > 0)) {
				envList.add("ORACLE_HOSTNAME=" + val);
			}
		}

		return envList;
	}

	/**
	 * A null or empty name gives null without consulting OsUtils.
	 */
	public static String getEnvVar(String varname) {
		if ((varname == null) || (varname.length() == 0)) {
			return null;
		}
		return OsUtilsBase.getOsUtils().getEnvironmentValue(varname);
	}

	// No environment variables set.
	public static boolean executeCommand(String command[]) {
		// The process inherits this JVM's environment, because a null list means no array is
		// passed to Runtime.exec.
		return executeCommand(command, null);
	}

	/**
	 * Defaults: the command is logged in full, nothing is written to stdin, and a failure is
	 * logged at WARNING.
	 */
	public static boolean executeCommand(String command[], String envList[]) {
		return executeCommand(command, envList, true);
	}

	public static boolean executeCommand(String command[], String envList[], boolean logCommandInfo) {
		return executeCommand(command, envList, null, logCommandInfo);
	}

	/**
	 * generic code to execute a command. It prints out the command and returns execute status
	 */
	public static boolean executeCommand(String command[], String envList[], String contentArray[], boolean logCommandInfo) {
		// A failure is logged at WARNING.
		return executeCommand(command, envList, contentArray, logCommandInfo, true);
	}

	/**
	 * generic code to execute a command. It prints out the command and returns execute status
	 */
	public static boolean executeCommand(String command[], String envList[], String contentArray[], boolean logCommandInfo, boolean logOnFailure) {
		// Starts command[0] with the remaining elements as arguments, so command must hold at
		// least one element. A non-null envList is first filtered and sorted by getSortedEnvArray
		// and becomes the whole child environment. Each non-null contentArray entry is written to
		// stdin as a line, and stdin is closed before waiting. Standard output and error are
		// handed to StreamPipeThreads along with two StringWriters, which are logged once the
		// process ends. Returns true only for exit code 0; a non-zero code or any exception ends
		// in a logged failure and false.
		String executable = command[0];

		Process process = null;
		Runtime runtime = null;
		BufferedWriter bwr = null;

		// StringWriter is threadsafe and buff used by the reader threads.
		StringWriter buff = new StringWriter();
		StringWriter ebuff = new StringWriter();
		String envOut[] = null;

		if (envList != null) {
			envOut = getSortedEnvArray(envList);
		}

		StringBuffer buffer = new StringBuffer();
		// With logCommandInfo false only a generic resource string is logged, so the arguments
		// stay out of the log.
		if (logCommandInfo) {
			for (int j = 0; j < command.length; j++) {
				buffer = buffer.append(command[j] + " ");
			}
		} else {
			buffer.append(ResourceBundleManager.getString("COMMAND"));
		}
		m_logger.log(Level.CONFIG, ResourceBundleManager.getString("START_COMMAND", new String[] { buffer.toString() }));

		runtime = Runtime.getRuntime();
		try {
			if (envOut == null) {
				process = runtime.exec(command);
			} else {
				process = runtime.exec(command, envOut);
			}

			if (process != null) {
				bwr = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

				if (contentArray != null) {
					for (int j = 0; j < contentArray.length; j++) {
						if (contentArray[j] != null) {
							bwr.write(contentArray[j]);
							bwr.newLine();

						}
					}
				}
				// Closing stdin before waitFor ends the child's input, so a child that reads until
				// end of input can finish.
				bwr.close();

				StreamPipeThread outThread = new StreamPipeThread(new InputStreamReader(process.getInputStream()), buff);
				outThread.start();

				StreamPipeThread errThread = new StreamPipeThread(new InputStreamReader(process.getErrorStream()), ebuff);
				errThread.start();

				int retval = process.waitFor();

				// Joining waits for both threads to finish before their buffers are read in the
				// finally block.
				try {
					outThread.join();
					errThread.join();
				} catch (InterruptedException iEx) {
					// ignore the Interrupt
				}

				try {
					buff.close();
					ebuff.close();
				} catch (Exception e1) {
					// ignore
				}

				m_logger.log(Level.CONFIG, "Exit value of " + retval);
				if (retval == 0) {
					m_logger.log(Level.CONFIG, ResourceBundleManager.getString("COMMAND_COMPLETE", new String[] { buffer.toString() }));
					return true;
				}

			}
		} catch (Exception e) {
			m_logger.log(Level.WARNING, e.getMessage());
			m_logger.log(Level.CONFIG, "Stack trace: ", e);
		} finally {
			// On success and failure alike, captured output is logged and the process is
			// destroyed; on the normal path this happens after waitFor has returned.
			if (process != null) {
				String outputStr = buff.toString();
				String errorStr = ebuff.toString();

				if ((outputStr != null) && !outputStr.equals("")) {
					m_logger.log(Level.CONFIG, outputStr);
				}
				if ((errorStr != null) && !errorStr.equals("")) {
					m_logger.log(Level.CONFIG, errorStr);
				}
				process.destroy();

			}
		}

		if (logOnFailure) {
			m_logger.log(Level.WARNING, ResourceBundleManager.getString("ERROR_RUNNING", new String[] { buffer.toString() }));
		} else {
			m_logger.log(Level.CONFIG, ResourceBundleManager.getString("ERROR_RUNNING", new String[] { buffer.toString() }));
		}
		return false;
	}

	// Assumes oracleHome to be of the oracleHome that is being configured
	public static boolean createStartMenuShortcut(String titleName, String url, String oracleHome) {
		// Off Windows this does nothing and returns true. On Windows the .url file goes into the
		// Oracle home's Start Menu group folder, and false is returned if that folder cannot be
		// found.
		if (onWindows) {
			String location = getOracleHomeShortcutLocation(oracleHome);
			if ((location == null) || (location.length() == 0)) {
				return false;
			}
			return createShortcutFile(location + File.separator + titleName, url, oracleHome);
		}
		return true;
	}

	public static boolean removeStartMenuShortcut(String shortCutName, String oracleHome) {
		if (onWindows) {
			String location = getOracleHomeShortcutLocation(oracleHome);
			if ((location == null) || (location.length() == 0)) {
				return false;
			}

			// The result of File.delete is ignored, so a shortcut that does not exist still gives
			// true.
			File urlFile = new File(getOracleHomeShortcutLocation(oracleHome) + File.separator + shortCutName + ".url");
			urlFile.delete();
		}

		return true;
	}

	/**
	 * Writes <shortCutName>.url in INI form: an [InternetShortcut] section with URL=<url>, plus
	 * IconIndex=0 and IconFile=<icon path> only when the icon file exists. Any exception,
	 * including failure to open the file, gives false. The close in finally tolerates a writer
	 * that was never opened.
	 */
	public static boolean createShortcutFile(String shortCutName, String url, String oracleHome) {
		BufferedWriter bwr = null;
		boolean result = true;

		String urlFileName = shortCutName + ".url";
		String iFileName = oracleHome + File.separator + IEMCAConstants.DBCONTROL_ICON_FILE;
		try {
			bwr = new BufferedWriter(new FileWriter(urlFileName));
			String str = "[InternetShortcut]";
			bwr.write(str, 0, str.length());
			bwr.newLine();
			str = "URL=" + url;
			bwr.write(str, 0, str.length());
			bwr.newLine();

			// If icon file exists, set it as icon name
			File iFile = new File(iFileName);
			if (iFile.isFile()) {
				str = "IconIndex=0";
				bwr.write(str, 0, str.length());
				bwr.newLine();

				str = "IconFile=" + iFileName;
				bwr.write(str, 0, str.length());
				bwr.newLine();
			}
		} catch (Exception e) {
			m_logger.log(Level.CONFIG, "Failed to create shortcut file.");
			m_logger.log(Level.CONFIG, "Stack Trace: ", e);
			result = false;
		} finally {
			try {
				bwr.close();
			} catch (Exception e) {
				// Do nothing
			}
		}
		return result;
	}

	/**
	 * Reads a registry value through OsUtilsWindows; returns null off Windows.
	 */
	public static String getRegKeyValue(String key_name, String valueName) {
		if (onWindows) {
			OsUtilsWindows osUtilsWin = (OsUtilsWindows) OsUtilsBase.getOsUtils();
			return osUtilsWin.getRegistryEntry(key_name, valueName);
		}
		return null;
	}

	// Assumes oracleHome to be of the oracleHome that is being configured
	public static String getOracleHomeShortcutLocation(String oracleHome) {
		// Joins two registry values: the "Common Programs" folder from the Explorer Shell Folders
		// key and ORACLE_GROUP_NAME under the home's Oracle key, so <programs> and <group> give
		// <programs>\<group>. Returns null off Windows or when any of the three lookups comes back
		// empty.
		if (onWindows) {
			OsUtilsWindows osUtilsWin = (OsUtilsWindows) OsUtilsBase.getOsUtils();
			String oracleKey = osUtilsWin.getOracleHomeKey(oracleHome);
			if ((oracleKey == null) || (oracleKey.length() == 0)) {
				m_logger.log(Level.CONFIG, "Unable to get the oracle key");
				return null;
			}
			m_logger.log(Level.CONFIG, "oracleKey: " + oracleKey);

			String key_name = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
			String valueName = "Common Programs";

			String programMenuLoc = getRegKeyValue(key_name, valueName);
			if ((programMenuLoc == null) || (programMenuLoc.length() == 0)) {
				m_logger.log(Level.CONFIG, "Unable to get the Program Menu location.");
				return null;
			}

			m_logger.log(Level.CONFIG, "programMenuLoc: " + programMenuLoc);
			valueName = "ORACLE_GROUP_NAME";

			String oracleGroupName = getRegKeyValue(oracleKey, valueName);
			if ((oracleGroupName == null) || (oracleGroupName.length() == 0)) {
				m_logger.log(Level.CONFIG, "Unable to get the oracle group name");
				return null;
			}

			m_logger.log(Level.CONFIG, "oracleGroupName: " + oracleGroupName);
			return programMenuLoc + File.separator + oracleGroupName;
		}
		return null;
	}

	/**
	 * Wraps the command and its environment into a single shell command line
	 */
	public static String[] getCommandArray(String command[], String envArray[]) {
		// Folds a command and its environment into one shell string run by "/bin/sh -c" or "CMD
		// /C". On Unix, command ["a", "b"] with env ["X=1"] gives ["/bin/sh", "-c", " X=1 a b"],
		// where the leading assignment applies to that command. On Windows each variable becomes
		// SET "X=1" && and the whole string is wrapped in quotes, giving ["CMD", "/C", "" SET
		// "X=1" && a b""]. A null or empty command yields null.
		if ((command == null) || (command.length == 0)) {
			return null;
		}

		ArrayList cmdList = new ArrayList();

		if (onWindows) {
			cmdList.add("CMD");
			cmdList.add("/C");
		} else {
			cmdList.add("/bin/sh");
			cmdList.add("-c");
		}

		String cmdStr = "";
		if (onWindows) {
			cmdStr += '"';
		}

		// Quote the environment variables
		if ((envArray != null) && (envArray.length > 0)) {
			for (int i = 0; i < envArray.length; i++) {
				cmdStr = cmdStr + " ";
				if (onWindows) {
					cmdStr += "SET \"";
					cmdStr += envArray[i];
					cmdStr += "\" &&";
				} else {
					cmdStr += envArray[i];
				}
			}
		}

		for (int i = 0; i < command.length; i++) {
			cmdStr = cmdStr + " ";
			cmdStr += command[i];
		}

		if (onWindows) {
			cmdStr += '"';
		}

		cmdList.add(cmdStr);

		m_logger.log(Level.CONFIG, "New Command line: " + cmdList.toString());
		String cmdArray[] = new String[cmdList.size()];
		cmdList.toArray(cmdArray);
		return cmdArray;
	}

	/**
	 * Removes invalid env variables (i.e ones without equal to). If env variable is assigned twice, it will have a duplicate entry in the new array.
	 */
	static String[] getSortedEnvArray(String envArray[]) {
		// Validates and orders "NAME=value" entries. Null entries and entries without '=' are
		// logged and dropped; names are sorted (case-insensitively on Windows, case-sensitively
		// elsewhere) and each is rejoined with the last value given for it. A repeated name is
		// kept once per occurrence, all with that last value, so ["PATH=/x", "A=1", "PATH=/y",
		// "bad"] gives ["A=1", "PATH=/y", "PATH=/y"]. Only the first '=' splits, so "X=a=b" keeps
		// the value "a=b" and "X=" gives an empty value.
		if (envArray == null) {
			m_logger.log(Level.CONFIG, "Env array is null");
			return null;
		}

		ArrayList retList = new ArrayList();
		// Properties keeps only the last value of a duplicated variable
		Properties props = new Properties();
		ArrayList envVarList = new ArrayList();

		for (int i = 0; i < envArray.length; i++) {
			String envStr = envArray[i];
			if (envStr == null) {
				m_logger.log(Level.CONFIG, "Invalid env variable: " + envStr);
			} else {
				int idx = envStr.indexOf("=");
				if (idx == -1) {
					m_logger.log(Level.CONFIG, "Invalid env variable: " + envStr);
				} else {
					String envName = envStr.substring(0, idx);

					String envValue = envStr.substring(idx + 1, envStr.length());
					if (envValue == null) {
						envValue = "";
					}
					props.setProperty(envName, envValue);
					envVarList.add(envName);
				}
			}
		}

		String envVarArray[] = new String[envVarList.size()];
		envVarList.toArray(envVarArray);

		// sort by key value unix- case sensitive, Windows - case insensitive
		if (onWindows) {
			Arrays.sort(envVarArray, String.CASE_INSENSITIVE_ORDER);
		} else {
			Arrays.sort(envVarArray);
		}

		for (int i = 0; i < envVarArray.length; i++) {
			retList.add(envVarArray[i] + "=" + props.getProperty(envVarArray[i]));
		}

		m_logger.log(Level.CONFIG, "New Env List: " + retList.toString());
		String retArray[] = new String[retList.size()];
		retList.toArray(retArray);
		return retArray;
	}

	/**
	 * Results are cached per Oracle home.
	 */
	public static boolean isInView(String oracleHome) {
		// Reports whether the home's properties file has a non-empty IN_VIEW value; any non-empty
		// text counts as true. The cache lookup uses the argument as given, but the result is
		// stored under the home actually read, so a null or empty argument resolved through the
		// ORACLE_HOME system property is read from disk on every call. A missing or unreadable
		// file returns false without caching.
		if (s_inViewMap.containsKey(oracleHome)) {
			Object cached = s_inViewMap.get(oracleHome);
			if (cached instanceof Boolean) {
				return ((Boolean) cached).booleanValue();
			}
		}

		if ((oracleHome == null) || (oracleHome.length() == 0)) {
			oracleHome = System.getProperty("ORACLE_HOME");
			if ((oracleHome == null) || (oracleHome.length() == 0)) {
				m_logger.log(Level.CONFIG, "OracleHome not set");
				return false;
			}
		}

		String filePath = oracleHome + File.separator + IEMCAConstants.EMCA_PROPS;
		File file = new File(filePath);
		if (!file.isFile()) {
			m_logger.log(Level.CONFIG, filePath + " file not present");
			return false;
		}

		Properties props = new Properties();
		// try-with-resources closes the stream whether or not load succeeds.
		try (FileInputStream in = new FileInputStream(filePath)) {
			props.load(in);
		} catch (IOException e) {
			m_logger.log(Level.CONFIG, "Unable to read file: " + filePath);
			return false;
		}

		String valIsInView = props.getProperty("IN_VIEW");
		boolean isInView = true;

		if ((valIsInView == null) || (valIsInView.length() == 0)) {
			isInView = false;
			m_logger.log(Level.CONFIG, "IN_VIEW marker not instantiated in " + filePath);
		} else {
			m_logger.log(Level.CONFIG, "Value of IN_VIEW in " + filePath + " is " + valIsInView);
		}

		s_inViewMap.put(oracleHome, new Boolean(isInView));
		return isInView;
	}

	/**
	 * On Windows with a non-empty home, the home's JRE server directory is put in front of the
	 * current PATH so it is searched first; otherwise PATH is returned unchanged.
	 */
	public static String getPath(String oracleHome) {
		String path = getEnvVar("PATH");

		if (onWindows && (oracleHome != null) && (oracleHome.length() != 0)) {
			String jrePath = oracleHome + File.separator + IEMCAConstants.JRE_SERVER_PATH;
			path = jrePath + File.pathSeparator + path;
		}
		return path;
	}
}
