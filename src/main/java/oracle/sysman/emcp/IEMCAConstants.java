package oracle.sysman.emcp;

/**
 * Names and relative paths that the assistant uses. Every path is relative: callers append it after
 * the home (or state directory) and a file separator.
 */
public interface IEMCAConstants
{
  // agent and console configuration, relative to a home or a state directory
  String CONFIG_DIR = "sysman/config";
  String EMD_PROPS = "sysman/config/emd.properties";
  String EMOMS_PROPS = "sysman/config/emoms.properties";
  String SYSMAN_SERVER_DIR = "sysman/config/server";
  String SYSMAN_WALLETS_DIR = "sysman/wallets";
  String TARGETS_DIR = "sysman/emd";
  String TARGETS_XML = "sysman/emd/targets.xml";
  String CENTRALAGENTS_LST = "sysman/emd/centralagents.lst";
  String RECV_DIR = "sysman/recv";
  String LOG_DIR = "log";
  String README_TXT = "install/readme.txt";

  // programs of the home
  String EMCTL_UNIX = "bin/emctl";
  String EMCTL_WINDOWS = "bin/emctl.bat";
  String EMDCTL_UNIX = "bin/emdctl";
  String EMDCTL_WINDOWS = "bin/emdctl.exe";
  String EMCA_UNIX = "bin/emca";
  String EMCA_WINDOWS = "bin/emca.bat";
  String EMAGTM_UNIX = "bin/emagtm";
  String EMAGTM_WINDOWS = "bin/emagtm.bat";
  String EMCA_DB_UTIL_UNIX = "bin/emca_db_util";
  String EMCA_DB_UTIL_WINDOWS = "bin/emca_db_util.bat";
  String EMCA_DB_UTIL_PERL = "sysman/admin/scripts/emca_db_util.pl";
  String SGASTOP_PERL = "sysman/admin/scripts/sgastop.pl";
  String TARGET_DEPLOY = "sysman/admin/scripts/target_deploy.pl";
  String REP_MANAGER_UNIX = "sysman/admin/emdrep/bin/RepManager";
  String REP_MANAGER_WINDOWS = "sysman/admin/emdrep/bin/RepManager.bat";
  String ORACLE_UNIX = "bin/oracle";
  String ORACLE_WINDOWS = "bin/oracle.exe";
  String JAVA_EXEC = "bin/java";

  // repository scripts
  String EMREPOS_SQL = "sysman/admin/emdrep/sql/emreposcre.sql";
  String EMREPOS_OUTOFBOX_SQL = "sysman/admin/emdrep/sql/emreposoutofbox.sql";
  String STOP_DBMS_JOBS_SQL = "sysman/admin/emdrep/sql/stop_dbms_jobs.sql";
  String REPOS_VARS = "sysman/admin/emdrep/sql/repos_vars.sql";

  // the console web application
  String OC4J_RELATIVE_PATH = "oc4j/j2ee";
  String HTTP_WEB_SITE_XML_RELATIVE_PATH = "config/http-web-site.xml";
  String RMI_XML_RELATIVE_PATH = "config/rmi.xml";
  String JMS_XML_RELATIVE_PATH = "config/jms.xml";

  // listener, installer and the assistant's own files
  String LISTENER_DIR = "network/admin";
  String LISTENER_TMP_DIR = "network/admin/tmp";
  String PORT_LIST_INI = "install/portlist.ini";
  String STATIC_PORT_FILE = "install/staticports.ini";
  String COMPS_XML = "inventory/ContentsXML/comps.xml";
  String INV_XML = "ContentsXML/inventory.xml";
  String EMCA_PROPS = "sysman/config/emca.properties";
  String EMCA_LOG = "sysman/config/emcalog.properties";

  // Windows only
  String SERVICE_EXECUTABLE = "bin/nmesrvc.exe";
  String SERVICE_OPS = "bin/nmesrvops.bat";
  String REG_DATA_EVENT_MSG_FILE = "bin/nmemsg.dll";
  String DBCONTROL_ICON_FILE = "sysman/config/dbcontrol.ico";
  String JRE_SERVER_PATH = "jdk/jre/bin/server";
}
