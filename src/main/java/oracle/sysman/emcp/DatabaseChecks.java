package oracle.sysman.emcp;

import java.io.File;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.emcp.exception.DatabaseUnavailableException;
import oracle.sysman.emcp.exception.EMConfigException;
import oracle.sysman.emcp.resource.ResourceBundleManager;
import oracle.sysman.emcp.util.EMCALogManager;
import oracle.sysman.emcp.util.GeneralUtil;

/**
 * Runs checks against one database instance, found by Oracle home and SID, through a SYS/SYSDBA
 * connection. Most lookups first take a value already held in ParamsManager. They query the
 * database only when that value is null or empty, and they store any non-empty result back into
 * ParamsManager.
 */
public class DatabaseChecks {
    private static Logger s_logger = EMCALogManager.getLogger();
    private String       m_sid          = null;
    private String       m_oracleHome   = null;
    private String m_sysPwd = null;
    private boolean m_isClusterDbDone = false;
    private boolean m_isASMDbDone = false;
    /**
     * True once a connection attempt has begun, whether or not it succeeded. Together with
     * m_isDbAvail it holds the outcome for the life of this object.
     */
    private boolean m_isDbAvailChkDone = false;
    private boolean m_isDbAvail = false;
    private String m_serviceName = null;
    /**
     * Set only by checkDbAvailabilityImpl. The private repository checks never connect themselves,
     * so they rely on a caller having run checkDbAvailability first. With no engine they fail
     * inside their own catch and return false.
     */
    private SQLEngine m_engine = null;
    
    public DatabaseChecks(String oracleHome, String sid)
    {
        this(oracleHome, sid, null);
    }

    /**
     * Constructor
     * @param oracleHome Oracle home of the database
     * @param sid SID of the database
     * @param sysPwd password of the SYS user
     */
    public DatabaseChecks(String oracleHome, String sid, String sysPwd)
    {
        m_oracleHome = oracleHome;
        m_sid = sid;
        m_sysPwd = sysPwd;
    }

    /**
     * Check the db availability: is the database up?
     * @throws DatabaseUnavailableException 
     * 
     */
    void checkDbAvailabilityImpl() throws DatabaseUnavailableException
    {
        String result[] = null;
        // Runs once. throwDBUnavailableException always throws, so each failed guard leaves the
        // method.
        do
        {
            if ((m_oracleHome == null) || (m_oracleHome.length() == 0))
            {
                throwDBUnavailableException();
            }

            if ((m_sid == null) || (m_sid.length() == 0))
            {
                throwDBUnavailableException();
            }
            // The flag is set before connecting, so a failed connection is never retried: later
            // checkDbAvailability calls skip this method and throw because m_isDbAvail is still
            // false. An empty Oracle home or SID throws before this line, so those cases are
            // checked again on every call.
            m_isDbAvailChkDone = true;
            m_engine = GeneralUtil.initSQLEngine(m_oracleHome, m_sid, "SYS", m_sysPwd, "SYSDBA");
            if (m_engine == null)
            {
                throwDBUnavailableException();
            }

            try
            {
                // A connection alone does not count as available; this trivial query must also
                // return a row.
                result = m_engine.executeQuery("select 1 from dual");
                if ((result == null) || (result.length == 0))
                {
                    throwDBUnavailableException();
                }
                // at this point we know the DB is good
                m_isDbAvail = true;
            }
            catch (Exception e)
            {
                // The DatabaseUnavailableException thrown for an empty result inside this try is
                // also caught here. It is logged at CONFIG and replaced by a new one with the same
                // message.
                s_logger.log(Level.CONFIG, e.getMessage(), e);
                throwDBUnavailableException();
            }
        }
        while (false);
    }

    /**
     * Helper method to throw the DB unavailable exception.
     * 
     * @throws DatabaseUnavailableException
     */
    void throwDBUnavailableException()
    throws DatabaseUnavailableException
    {
        String sMessage = ResourceBundleManager.getString("DATABASE_UNAVAILABLE");
        throw new DatabaseUnavailableException(sMessage);
    }

    /**
     * Simple check to see if the DB is available and up.
     * 
     * @throws DatabaseUnavailableException
     */
    public void checkDbAvailability() throws DatabaseUnavailableException
    {
        // Only the first call connects, and later calls reuse its outcome.
        if(!m_isDbAvailChkDone)
            checkDbAvailabilityImpl();
        if(!m_isDbAvail)
            throwDBUnavailableException();
    }

    /**
     * Performs a set of checks to determine if the repository can be successfully run
     * 
     */
    public void performReposChecks() throws EMConfigException,DatabaseUnavailableException{
        // Order: availability, then repository existence, which fails at once. Next the shared
        // pool size, which only warns. Last the job queue and, with -backup, the recovery area:
        // their problems are collected and reported together in one EMConfigException ending with
        // ERROR_RUN_EMCA.
        String result[] = null;
        String error = null;
        
        // check if db is available
        checkDbAvailability();
        
        // check if repository exists.
        try{
            String query = "select user_id from sys.dba_users" +
                " where username='SYSMAN'";
            // A failed query leaves result null and counts as "no SYSMAN user". With "create" set
            // this passes; without it the check fails.
            result = m_engine.executeQuery(query);
        }catch(Exception e){
            s_logger.log(Level.CONFIG, e.getMessage(), e);
        }

        // without "create" the repository must exist, with it it must not
        if(!ParamsManager.getFlag("create")){
            if((result == null) || (result.length == 0)){
                error =
                    ResourceBundleManager.getString("ERROR_REPOS_DOESNOT_EXIST") + " "
                    + ResourceBundleManager.getString("ERROR_RUN_EMCA");
                s_logger.log(Level.SEVERE, error);
                throw new EMConfigException(error);
            }
        }else{
            if((result != null) && (result.length > 0)){
                error =
                    ResourceBundleManager.getString("ERROR_REPOS_EXISTS")+"  "
                    + ResourceBundleManager.getString("ERROR_RUN_EMCA");
                s_logger.log(Level.SEVERE, error);
                throw new EMConfigException(error);
            }
        }

        // check if the shared pool size is large enough.
        result = null;
        error = null;
        String shrdPool = ResourceBundleManager.getString("ERROR_SHARED_POOL_SIZE")+"  ";
        try{
            String query = "select current_size from V$SGA_DYNAMIC_COMPONENTS where component like 'shared pool'";
            result = m_engine.executeQuery(query);
        }catch(Exception e){
            s_logger.log(Level.CONFIG, e.getMessage(), e);
        }

        // warn if the shared pool is smaller than 80MB or its size is unknown
        if((result == null) || (result.length == 0)){
            s_logger.log(Level.WARNING, shrdPool);
        }else{
            String size = result[0];
            try{
                double sizeD = Double.parseDouble(size);
                // Compared as a plain number, so 67108864 warns and 100663296 does not. A warning
                // never stops the checks.
                if(sizeD < 80000000){
                    s_logger.log(Level.WARNING, shrdPool);
                }
            }catch(NumberFormatException e){
                s_logger.log(Level.WARNING, shrdPool);
            }
        }

        // check if the job_queue_processes is the correct value.
        result = null;
        String errorMsg = "";
        String jobQ = ResourceBundleManager.getString("ERROR_JOB_QUEUE")+"  ";
        try{
            String query = "select value from v$parameter where name='job_queue_processes'";
            result = m_engine.executeQuery(query);
        }catch(Exception e){
            s_logger.log(Level.CONFIG, e.getMessage(), e);
        }

        if((result == null) || (result.length == 0)){
            // Each message ends in two spaces so the collected messages stay apart when joined.
            errorMsg += jobQ;
        }else{
            String size = result[0];
            try{
                int sizeI = Integer.parseInt(size);
                // Zero, a negative value, a missing row or a non-numeric value all count as wrong.
                if(sizeI < 1){
                    errorMsg += jobQ;
                }
            }catch(NumberFormatException e){
                errorMsg += jobQ;
            }
        }

        // Only with the -backup flag are the recovery area parameters checked.
        if(ParamsManager.getFlag("-backup")){
            result=null;
            String fileDest = ResourceBundleManager.getString("ERROR_DB_RECOVERY_FILE_DEST")+"  ";
            try{
                String query = "select value from v$parameter where name='db_recovery_file_dest'";
                result = m_engine.executeQuery(query);
            }catch(Exception e){
                s_logger.log(Level.CONFIG, e.getMessage(), e);
            }

            if((result == null) || (result.length == 0)){
                errorMsg += fileDest;
            }else{
                String dest = result[0];
                // A value starting with "+" is taken as an ASM disk group and is not looked up as
                // a path. Any other value must exist on the file system of the host running this
                // code.
                if((!dest.startsWith("+")) && !(new File(dest).exists()))
                    errorMsg += fileDest;
            }

            // check if the db_recovery_file_dest_size is the correct value.
            result = null;
            String fileSize = ResourceBundleManager.getString("ERROR_DB_RECOVERY_FILE_SIZE")+"  ";
            try{
                String query = "select value from v$parameter where name='db_recovery_file_dest_size'";
                result = m_engine.executeQuery(query);
            }catch(Exception e){
                s_logger.log(Level.CONFIG, e.getMessage(), e);
            }

            if((result == null) || (result.length == 0)){
                errorMsg += fileSize;
            }else{
                String size = result[0];
                try{
                    double sizeD = Double.parseDouble(size);
                    // Zero counts as wrong, not only negative values.
                    if(sizeD <= 0){
                        errorMsg += fileSize;
                    }
                }catch(NumberFormatException e){
                    errorMsg += fileSize;
                }
            }
        }
        
        // errorMsg starts as "" and is never null here, so any appended message makes the checks
        // fail.
        if(errorMsg != null && errorMsg.length() != 0){
            error = errorMsg + ResourceBundleManager.getString("ERROR_RUN_EMCA");
            s_logger.log(Level.SEVERE, error);
            throw new EMConfigException(error);
        }
    }
    
    /**
     * Retrieves the database unique name.
     * 
     * @return value of the db_unique_name parameter, or db_name if that is unavailable
     * @throws DatabaseUnavailableException
     */
    public String getDbUniqueName() throws DatabaseUnavailableException
    {
        // A stored DB_UNIQUE_NAME wins, and then no connection is made.
        String uniqueName = null;

        uniqueName = ParamsManager.getParam("DB_UNIQUE_NAME");
        if((uniqueName == null) || (uniqueName.length() == 0))
        {
            checkDbAvailability();

            s_logger.log(Level.CONFIG, "No Database unique name available." +
                " Will try to retrieve it from DB itself");

            try
            {
                // first try db_unique_name 
                String query = "select value from v$parameter where name='db_unique_name'";
                String result[] = m_engine.executeQuery(query);
                // Falls back to db_name when db_unique_name returns no row. If neither returns a
                // row, or a query fails, null is returned and nothing is stored.
                if((result == null) || (result.length == 0)){
                    // then try db_name
                    query = "select value from v$parameter where name='db_name'";
                    result = m_engine.executeQuery(query);
                    if((result == null) || (result.length == 0)){
                        return null;
                    }
                }
                uniqueName = result[0];
            }
            catch (Exception e)
            {
                s_logger.log(Level.CONFIG, e.getMessage(), e);
                return null;
            }

            if((uniqueName != null) && (uniqueName.length() != 0)){
                // save it in the ParamsManager before returning.
                ParamsManager.setParam("DB_UNIQUE_NAME", uniqueName);
            }
        }

        return uniqueName;
    }

    /**
     * Retrieves the global database unique name.
     * 
     * @return global database unique name
     */
    public String getGlobalDbUniqueName()
    {
        // Builds the unique name plus "." and db_domain, for example "db1" and "dom" give
        // "db1.dom". Under -view an unavailable database is ignored, and whatever name was found
        // so far is stored and returned.
        String globalDBName = null;
        globalDBName = ParamsManager.getParam("GLOBAL_DB_UNIQUE_NAME");

        try
        {
            // try to assign to db name. if not available try retrieving it from DB itself.
            if((globalDBName == null) || (globalDBName.length() == 0)){
                s_logger.log(Level.CONFIG, "No Global database unique name available."
                    + " Will try to retrieve it from DB itself");
                globalDBName = getDbUniqueName();
            }
    
            if((globalDBName == null) || (globalDBName.length() == 0)){
                return null;
            }
    
            checkDbAvailability();
    
            // try to extend this with db_domain name.
            String dbDomain = getDbDomain();
            // Under -view getDbDomain returns only the stored DB_DOMAIN and never queries.
            if((dbDomain != null) && (dbDomain.length() != 0)){
                globalDBName += "." + dbDomain;
            }
        }catch(DatabaseUnavailableException e){
            // ignore this exception if it is EM Call (-view)
            if(!ParamsManager.getFlag("-view"))
                throw e;
        }catch (Exception e)
        {
            s_logger.log(Level.CONFIG, e.getMessage(), e);
            return null;
        }

        if((globalDBName != null) && (globalDBName.length() != 0)){
            // save it in the ParamsManager before returning.
            ParamsManager.setParam("GLOBAL_DB_UNIQUE_NAME", globalDBName);
        }

        return globalDBName;
    }

    /**
     * Retrieves the db domain name.
     * 
     * @return db domain name
     * @throws DatabaseUnavailableException
     */
    public String getDbDomain() throws DatabaseUnavailableException
    {
        String dbDomName = null;
        dbDomName = ParamsManager.getParam("DB_DOMAIN");
        
        // With -view the database is never queried, so the stored value is returned even if it is
        // null or empty.
        if(ParamsManager.getFlag("-view"))
            return dbDomName;

        if((dbDomName == null) || (dbDomName.length() == 0)){
            s_logger.log(Level.CONFIG, "No db domain available."
                + " Will query db for db_domain parameter");
            checkDbAvailability();
            try
            {
                String query = "select value from v$parameter where name='db_domain'";
                String result[] = m_engine.executeQuery(query);
                if((result != null) && (result.length != 0)){
                    dbDomName = result[0];
                }
            }
            catch (Exception e)
            {
                s_logger.log(Level.CONFIG, e.getMessage(), e);
                // A failed query returns null instead of throwing, and nothing is stored.
                return null;
            }
        }

        if((dbDomName != null) && (dbDomName.length() != 0)){
            // save it in the ParamsManager before returning.
            ParamsManager.setParam("DB_DOMAIN", dbDomName);
        }

        return dbDomName;
    }

    /**
     * Get the dbid of the current database.
     * 
     * @return database id of the database
     */
    public String getDbid() throws DatabaseUnavailableException
    {
        // Only SQLFatalErrorException and InterruptedException from the query are caught, each
        // returning null. An unavailable database is ignored only under -view.
        String dbid = null;
        dbid = ParamsManager.getParam("DBID");
        
        try{
            if((dbid == null) || (dbid.length() == 0)){
                s_logger.log(Level.CONFIG, "No dbid available." + " Will query " +
                    "db to extract it.");
                checkDbAvailability();
                try{
                    String query = "select dbid from v$database";
                    String result[] = m_engine.executeQuery(query);
                    if((result != null) && (result.length != 0)){
                        dbid = result[0];
                    }
                }catch (SQLFatalErrorException e){
                    s_logger.log(Level.CONFIG, e.getMessage(), e);
                    return null;
                }catch (java.lang.InterruptedException e){
                    s_logger.log(Level.CONFIG, e.getMessage(), e);
                    return null;
                }
            }
        }catch(DatabaseUnavailableException e){
            // ignore this error if it is EM Call (-view)
            if(!ParamsManager.getFlag("-view"))
                throw e;
        }
        
        if((dbid != null) && (dbid.length() != 0))
        {
            // save it in the ParamsManager before returning.
            ParamsManager.setParam("DBID", dbid);
        }
        return dbid;
    }

    /**
     * Get the service_name of the current database from v$parameter.
     * 
     * @return service_name
     * @throws DatabaseUnavailableException 
     */
    public String getDbServiceName() throws DatabaseUnavailableException
    {
        // The result is held per object in m_serviceName, not read from ParamsManager. It is
        // looked for in this order: db_unique_name from the database plus "." and db_domain, then
        // the first entry of service_names, then the global database name. Under -view an
        // unavailable database is ignored and null is returned.
        if((m_serviceName != null) && (m_serviceName.length() != 0))
            return m_serviceName;
        try{
            s_logger.log(Level.CONFIG, "No service name available." + 
                " Will try to set db_unique_name.db_domain");
            checkDbAvailability();
            String dbUniqueName = null;
            String saveDbUniqueName = null;
            try{
                // The stored DB_UNIQUE_NAME is blanked so that getDbUniqueName reads it from the
                // database. The finally block puts the saved value back even on failure,
                // overwriting what getDbUniqueName stored. If nothing was saved, the queried value
                // stays in ParamsManager.
                saveDbUniqueName = ParamsManager.getParam("DB_UNIQUE_NAME");
                if((saveDbUniqueName != null) && (saveDbUniqueName.length() != 0)){
                    // clear the dbUniqueName in ParamsManager so that
                    // getDbUniqueName fetches it from the DB instead.
                    ParamsManager.setParam("DB_UNIQUE_NAME", "");
                }
    
                // set dbUniqueName to the one retrieved from database.
                dbUniqueName = getDbUniqueName();
                if((dbUniqueName != null) && (dbUniqueName.length() != 0)){
                    m_serviceName = dbUniqueName;
                    String dbDomainName = getDbDomain();
                    if((dbDomainName != null) && (dbDomainName.length() != 0)){
                        m_serviceName += "." + dbDomainName;
                    }
                }
            }catch(Exception e){
                s_logger.log(Level.SEVERE, e.getMessage());
                s_logger.log(Level.CONFIG, "Stack Trace: ", e);
                return null;
            }finally{
                // restore the dbuniquename if it is available.
                if((saveDbUniqueName != null) && (saveDbUniqueName.length() != 0)){
                    ParamsManager.setParam("DB_UNIQUE_NAME", saveDbUniqueName);
                }
            }
            // if not got the serviceName from above then query service_names parameter.
            if((m_serviceName == null) || (m_serviceName.length() == 0)){
                s_logger.log(Level.CONFIG, "No service name available." + 
                    " Will query db for service_names parameter");
                // query for the service_name parameter
                try{
                    String query = "select value from v$parameter where name = 'service_names'";
                    String result[] = m_engine.executeQuery(query);
                    if((result != null) && (result.length > 0) &&
                            (result[0] != null) && (result[0].length() > 0)){
                        // return the first entry of this service_names param
                        int idx = result[0].indexOf(",");
                        // Only the text before the first comma is used, untrimmed. For example
                        // "svc1,svc2" gives "svc1".
                        if(idx != -1){
                            m_serviceName = result[0].substring(0,idx);
                        }else{
                            m_serviceName = result[0];
                        }
                    }
                }catch(Exception e){
                    s_logger.log(Level.SEVERE, e.getMessage());
                    s_logger.log(Level.CONFIG, "Stack Trace: ", e);
                    return null;
                }
            }
            
            if((m_serviceName == null) || (m_serviceName.length() == 0)){
                s_logger.log(Level.CONFIG, "No service name available." + 
                    " Will assign globalDbName if possible");
                String globalDbName = getGlobalDbName();
                if((globalDbName != null) && (globalDbName.length() != 0)){
                    m_serviceName = globalDbName;
                }
            }
            
            if((m_serviceName != null) && (m_serviceName.length() != 0))
            {
                // save it in the ParamsManager before returning.
                ParamsManager.setParam("SERVICE_NAME", m_serviceName);
            }
        }catch(DatabaseUnavailableException e){
            // ignore this error if it is EM Call (-view)
            if(!ParamsManager.getFlag("-view"))
                throw e;
        }
        
        return m_serviceName;
    }

    /**
     * Checks if this is a cluster database.
     * 
     * @return <b>true</b> if it is a cluster DB, <b>false</b> otherwise.
     * @throws DatabaseUnavailableException
     */
    public boolean isClusterDb() throws DatabaseUnavailableException
    {
        boolean isCluster = false;

        // query only once, and never for an EM call (-view); otherwise use the stored flag
        if(!m_isClusterDbDone && !ParamsManager.getFlag("-view")){
            // return false if the database is not up
            try{
                checkDbAvailability();

                String result[] = null;
                String query = "select count (*) from dba_registry where comp_id='RAC'";
                result = m_engine.executeQuery(query);
                // Set before the count is parsed. If parsing fails, this call returns false and
                // later calls return the -cluster flag, which this call never set.
                m_isClusterDbDone = true;
                if ((result != null) && (result.length > 0))
                {
                    // Only a count of exactly 1 means cluster. Any failure, including an
                    // unavailable database, is caught below and returns false instead of throwing.
                    isCluster = (Integer.parseInt(result[0]) == 1);
                    ParamsManager.setFlag("-cluster", isCluster);
                }
            }
            catch (Exception e)
            {
                s_logger.log(Level.CONFIG, e.getMessage(), e);
                return false;
            }
        }else{
            return ParamsManager.getFlag("-cluster");
        }
        return isCluster;
    }

    /**
     * Checks if this is a ASM database.
     * 
     * @return <b>true</b> if it is a ASM DB, <b>false</b> otherwise.
     * @throws DatabaseUnavailableException
     */
    public boolean isASMDb() throws DatabaseUnavailableException
    {
        boolean isASM = false;

        // query only once, and never for an EM call (-view); otherwise use the stored flag
        if(!m_isASMDbDone && !ParamsManager.getFlag("-view")){
            // return false if the database is not up
            try{
                checkDbAvailability();

                String result[] = null;
                String query = "select instance_name from v$asm_client";
                result = m_engine.executeQuery(query);
                m_isASMDbDone = true;
                if ((result != null) && (result.length > 0))
                {
                    isASM = true;
                }
                // Unlike isClusterDb, the flag is stored even when false. Any row in v$asm_client
                // counts as ASM.
                ParamsManager.setFlag("asm_db",isASM);
            }
            catch (Exception e)
            {
                s_logger.log(Level.CONFIG, e.getMessage(), e);
                return false;
            }
        }else{
            return ParamsManager.getFlag("asm_db");
        }
        return isASM;
    }
    
    /**
     * Retrieves the global database name of the database.
     * 
     * @return Global database name
     */
    public String getGlobalDbName() throws DatabaseUnavailableException
    {
        String globalDBName = null;
        String[] result =  null;
        globalDBName = ParamsManager.getParam("GLOBAL_DB_NAME");

        // A row from global_name is used as it is. Only the db_name fallback gets the domain
        // appended, and a failure to get the domain is just logged.
        if((globalDBName == null) || (globalDBName.length() == 0))
        {
            checkDbAvailability();
            try
            {
                //try to select it from global_name table
                String query = "select * from global_name";
                result = m_engine.executeQuery(query);
                if ((result == null) || (result.length == 0))
                {
                    //check db_name parameter
                    query = "select value from v$parameter where name = 'db_name'";
                    String[] dbName = m_engine.executeQuery(query); 
                    globalDBName = dbName[0];
                    if ((dbName != null) && (dbName.length != 0))
                    {
                        // append db_domain if possible
                        String dbDomain = null;
                        try{
                            dbDomain = getDbDomain();
                            if((dbDomain != null) && (dbDomain.length() != 0)){
                                globalDBName += "." + dbDomain;
                            }
                        }catch(Exception ne){
                            s_logger.log(Level.CONFIG, "Unable to get the db_domain", ne);
                        }
                    }
                }else{
                    globalDBName = result[0];
                }
            }
            catch (Exception e)
            {
                s_logger.log(Level.SEVERE, e.getMessage());
                s_logger.log(Level.CONFIG, "Stack Trace: ", e);
                return null;
            }
            
            if((globalDBName != null) && (globalDBName.length() != 0))
            {
                // save it in the ParamsManager before returning.
                ParamsManager.setParam("GLOBAL_DB_NAME", globalDBName);
            }
        }

        return globalDBName;
    }
    
    /**
     * Check if the repository is ready for the current operation.
     * 
     * @return status of the repository, true if ready, false otherwise
     */
    private boolean isDBCRepositoryReady()
    {
        boolean result = false;
        String componentStatus[] = null;
        
        try
        {
            componentStatus = m_engine.executeQuery("select STATUS from" +
                " SYSMAN.MGMT_VERSIONS");

            // check if the query succeeded
            if ((componentStatus == null) || (componentStatus.length != 2))
            {
                // MGMT_VERSIONS must hold exactly two rows. Every STATUS must parse to at least 1:
                // "0" or a non-numeric value means not ready.
                s_logger.log(Level.CONFIG, ResourceBundleManager.getString("ERROR_REPOS_INCORRECT_COMPS"));
                return false;
            }
            result = true;
            for (int i = 0; i < 2; i++)
            {
            	String compStatus = componentStatus[i];
            	try{
            		if(Integer.parseInt(compStatus) < 1){
            			result = false;
            			break;
            		}
            	}catch(NumberFormatException ex){
            		s_logger.log(Level.CONFIG, 
            				"Invalid repository STATUS value: " + compStatus, ex);
            		result = false;
            		break;
            	}
            }
        }
        catch (Exception e)
        {
            s_logger.log(Level.SEVERE, e.getMessage());
            s_logger.log(Level.CONFIG, "Stack Trace: ", e);
            result = false;
        }
        return result;
    }

    /**
     * Check if repository contains a DB Control (not Grid Control) schema.
     * 
     * @return true if it is a DB Control repository, false otherwise
     */
    private boolean isRepositoryDBC()
    {
        boolean result = false;
        String componentNames[] = null;
        
        try
        {
            componentNames = m_engine.executeQuery("select COMPONENT_NAME from" +
                " SYSMAN.MGMT_VERSIONS");

            // check if the query succeeded
            if ((componentNames == null) || (componentNames.length != 2))
            {
                s_logger.log(Level.CONFIG, ResourceBundleManager.getString("ERROR_REPOS_INCORRECT_COMPS"));
                return false;
            }
            
            boolean validCompNames = false;
            
    		// && binds tighter than ||, so the pair DB and CORE is accepted in either row order,
    		// ignoring case.
    		if(componentNames[0].equalsIgnoreCase("DB") && componentNames[1].equalsIgnoreCase("CORE") || 
				componentNames[0].equalsIgnoreCase("CORE") && componentNames[1].equalsIgnoreCase("DB")){
    			validCompNames = true;
    			componentNames = null;
    		}
    		
    		if(validCompNames){
    			componentNames = m_engine.executeQuery("select COMPONENT_MODE" +
                " from SYSMAN.MGMT_VERSIONS");
    			if((componentNames == null) || (componentNames.length != 2))
                {
                    s_logger.log(Level.CONFIG, ResourceBundleManager.getString("ERROR_REPOS_INCORRECT_COMPS"));
                    return false;
                }
    			result = false;
    			boolean gcRepFound = false;
    			for(int i = 0; i < 2; i++){
    				// A single row in CENTRAL mode marks a Grid Control repository, and the method
    				// then returns false.
    				if(componentNames[i].equalsIgnoreCase("CENTRAL")){
    					gcRepFound = true;
    					break;
    				}
    			}
    			if(!gcRepFound){
    				result = true;
    			}else{
    				s_logger.log(Level.CONFIG, "Existing repository is for Grid Control");
    			}
    		}else{
    			s_logger.log(Level.CONFIG, "Invalid component names: " + 
    				GeneralUtil.convertArrayToString(componentNames));
    		}
        }
        catch (Exception e)
        {
            s_logger.log(Level.SEVERE, e.getMessage());
            s_logger.log(Level.CONFIG, "Stack Trace: ", e);
            result = false;
        }
        return result;
    }

    /**
     * Check if repository contains 10g Release 1 (10.1) DB Control schema.
     * 
     * @return status of the repository, true if ready, false otherwise
     */
    private boolean isDBCRepository10gR1()
    {
        return isDBCRepositoryOfVersion("10.1");
    }

    /**
     * Check if repository contains 10g Release 2 (10.2) DB Control schema.
     * 
     * @return status of the repository, true if ready, false otherwise
     */
    private boolean isDBCRepository10gR2()
    {
        return isDBCRepositoryOfVersion("10.2");
    }

    /**
     * Check if repository contains the current of DB Control schema.
     * NOTE: Set this to one of the above functions
     * 
     * @return status of the repository, true if ready, false otherwise
     */
    private boolean isDBCRepositoryCurrentVersion()
    {
        return isDBCRepositoryOfVersion("10.2");
    }

    /**
     * Check that the repository versions start with the given version.
     */
    private boolean isDBCRepositoryOfVersion(String version)
    {
        boolean result = false;
        String reposVersions[] = null;
        
        try
        {
            reposVersions = m_engine.executeQuery("select VERSION from" +
                " SYSMAN.MGMT_VERSIONS");

            // check if the query succeeded
            if ((reposVersions == null) || (reposVersions.length != 2))
            {
                s_logger.log(Level.CONFIG, ResourceBundleManager.getString("ERROR_REPOS_INCORRECT_COMPS"));
                return false;
            }
            
            result = true;
            
            for(int i = 0; i < 2; i++){
                if(!reposVersions[i].startsWith(version)){
                    result = false;
                    s_logger.log(Level.CONFIG, "Non-" + version + " repository version detected: " +
                            reposVersions[i]);
                    break;
                }
            }
        }
        catch (Exception e)
        {
            s_logger.log(Level.SEVERE, e.getMessage());
            s_logger.log(Level.CONFIG, "Stack Trace: ", e);
            result = false;
        }
        return result;
    }

    /**
     * This method validates whether a user existing and has CREATE SESSION privilege
     *
     * @return true if the user has the create session privilege
     *              false otherwise
     */
    public static boolean validateUserCredentials(String oracleHome, String sid,
            String user, String password, String sysPwd)
    {
        // Tries in this order: log on as the user (as SYSDBA when the user is SYS), then as SYS
        // with sysPwd, unlock the account or reset an expired password, then retry as the user.
        // This can change the account, and an expired password is reset to the one given here.
        if((oracleHome==null) || (oracleHome.length()==0) || (sid==null) ||
                (sid.length()==0) || (user==null) || (user.length()==0)){
            s_logger.log(Level.CONFIG, "Invalid arguments.");
            return false;
        }

        
        // If running EmCallUtil, then always return true.
        if(ParamsManager.getFlag("-view")){
            // Under -view no connection is made at all.
            return true;
        }

        
        // see if you can logon with provided user and password credentials.
        String role = "";
        // The role stays empty for any user other than SYS.
        if(user.equalsIgnoreCase("SYS")){
            role="SYSDBA";
        }
        
        // try to get the SQLEngine with "user" credentials.
        SQLEngine engine = GeneralUtil.initSQLEngine(oracleHome, sid, user,
                password, role);
        if(engine != null){
            // able to connect and user has create session privilege
            return true;
        }
        
        // SYS cannot fall back on its own SYS connection, so a failed SYS logon is final.
        if(user.equalsIgnoreCase("SYS")){
            // the connection failed using "sys" with sysdba privilege. return
            // false.
            return false;
        }

        // now try to see if we can get connected using "sys" credentials, we
        // can unlock the user.
        engine = GeneralUtil.initSQLEngine(oracleHome, sid, "SYS", 
                sysPwd, "SYSDBA");
        if(engine == null){
            // return false
            return false;
        }

        // we are connected to the db with "sys" credentials, try to update the
        // user status.
        // update the password for "user" and unlock the user.
        try{
            updateAccountStatus(engine, user, password);
        }
        catch (Exception e){
            s_logger.log(Level.CONFIG, "Failed to update account status.", e);
            return false;
        }

        // lets see if we will be able to connect to "user" with "pwd".
        engine = GeneralUtil.initSQLEngine(oracleHome, sid, user, password);
        if(engine == null){
            // still unable to connect as the user
            return false;
        }
        
        return true;
    }
    
    static void updateAccountStatus(SQLEngine engine, String user, 
            String password) throws Exception {
        
        String sqlQuery = null, status[], resultActStatus = null;
        
        // query the dba_users to know the account status
        String quotedUser = (user == null) ? null : user.replace("'", "''");
        // Single quotes are doubled so the name stays inside the string literal, for example O'X
        // becomes O''X. upper() on both sides makes the match ignore case.
        sqlQuery = "select account_status from sys.dba_users where upper(username)" +
            " = upper('" + quotedUser + "')";
        status = engine.executeQuery(sqlQuery);        
        
        if(status != null && status.length != 0)
        {
            // dba_users has this user entry
            // check if user is unlocked and open
            // if account is not open then it could be either expired,locked or {expired & locked}                        
            resultActStatus = status[0];
        }else{
            // user is not found in dba_users, nothing to do
            return;
        }
        
        // found the user account status.. check if it needs any action
        if(resultActStatus.indexOf("OPEN")==-1)
        {   
            //build the sql to be executed and the message to displayed              
            sqlQuery="alter user "+quoteName(user.toUpperCase(Locale.ENGLISH))+" ";
            // No action is taken when the status contains OPEN. A status containing both EXPIRED
            // and LOCKED gets both clauses. The user name is upper-cased with Locale.ENGLISH so
            // the default locale cannot change letters; the password keeps its case. The password
            // clause is added only for a non-empty password.
            String pwdChangeMsg = null;
            String unlockMsg = null;
            
            // add password statement if password is expired
            if(resultActStatus.indexOf("EXPIRED")!=-1)
            {
                if((password != null) && (password.length() != 0)){
                    sqlQuery += "identified by "+quoteName(password)+" ";
                    pwdChangeMsg = user +" password modified";
                }
            }
            
            // add unlock to the sql statement if it is locked
            if(resultActStatus.indexOf("LOCKED")!=-1)
            {
                sqlQuery += "account unlock ";
                unlockMsg = "Unlocked "+user+" account";
            }
            
            // execute the final sql query
            engine.executeSql(sqlQuery);
            
            // print the message about the action performed
            if(pwdChangeMsg != null){
                s_logger.log(Level.CONFIG, pwdChangeMsg);
            }
            if(unlockMsg != null){
                s_logger.log(Level.CONFIG, unlockMsg);
            }
        }
    }

    /**
     * Encloses a user name or password in double quotes for use in a
     * SQL statement.
     */
    private static String quoteName(String name)
    {
        // A double quote would end the quoted name, and NUL is refused as well. The
        // IllegalArgumentException reaches validateUserCredentials, which returns false. A null
        // name throws NullPointerException here.
        if((name.indexOf('"') != -1) || (name.indexOf('\0') != -1)){
            throw new IllegalArgumentException("Invalid character in user name or password");
        }
        return "\"" + name + "\"";
    }

    /**
     * Verify if the existing repository was properly upgraded.
     * 
     * @return true if repository properly upgraded, false otherwise
     */
    public boolean checkIfRepositoryUpgraded(String version)
    {
        boolean result = false;
        
        try
        {
            try
            {
                // Connects first, because the repository checks use m_engine without connecting. A
                // failure here ends up in the outer catch and gives false.
                checkDbAvailability();
            }
            catch (Exception dbe)
            {
                throw dbe;
            }

            // && short-circuits, so each later query runs only if the earlier checks passed.
            result = isRepositoryDBC() &&
                isDBCRepositoryReady() && isDBCRepositoryOfVersion(version);
            if(result){
                s_logger.log(Level.CONFIG, "Passed check: DBC repository" +
                    " successfully upgraded to version " + version);
            }
        }
        catch (Exception e)
        {
            s_logger.log(Level.SEVERE, e.getMessage());
            s_logger.log(Level.CONFIG, "Stack Trace: ", e);
            result = false;
        }
        return result;
    }
}
