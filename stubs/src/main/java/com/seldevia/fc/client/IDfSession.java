/*
 * Stand-in for the repository client library: a login to one repository.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfLoginInfo;

public interface IDfSession
{
    String getDocbaseName() throws DfException;

    String getLoginUserName() throws DfException;

    boolean isConnected();

    void disconnect() throws DfException;

    IDfClient getClient();

    /** The manager that handed out the session, or null for a session of IDfClient.newSession. */
    IDfSessionManager getSessionManager();

    IDfTypedObject getClientConfig() throws DfException;

    /** r_user_name and the repeating application_code of this session. */
    IDfTypedObject getSessionConfig() throws DfException;

    String getServerVersion() throws DfException;

    /** The database under the repository: the setting stub.dbms, SQLServer when absent. */
    String getDBMSName() throws DfException;

    /** The server's messages since the last call; the level is not used. */
    String getMessage(int level) throws DfException;

    void beginTrans() throws DfException;

    void commitTrans() throws DfException;

    void abortTrans() throws DfException;

    boolean isTransactionActive() throws DfException;

    IDfType getType(String typeName) throws DfException;

    /** The user of that name, or the session's user for null. */
    IDfUser getUser(String userName) throws DfException;

    /** The user who logs in with that name (in any domain when the domain is null), or null. */
    IDfUser getUserByLoginName(String loginDomain, String loginName) throws DfException;

    /** The folder of the path, or null. */
    IDfFolder getFolderByPath(String folderPath) throws DfException;

    /** A server command; the stand-in serves "reinit", which has nothing to re-read. */
    boolean apiExec(String command, String arguments) throws DfException;

    /** Runs a server method on the object (the null id for none) with named, typed arguments. */
    IDfCollection apply(String objectId, String methodName, IDfList argumentNames, IDfList dataTypes,
            IDfList values) throws DfException;

    /** The user and domain exactly as given at login. */
    IDfLoginInfo getLoginInfo() throws DfException;

    IDfTypedObject getServerConfig() throws DfException;

    IDfTypedObject getDocbaseConfig() throws DfException;

    IDfPersistentObject getObject(IDfId id) throws DfException;

    /** The first object of "type where ...", or null. */
    IDfPersistentObject getObjectByQualification(String qualification) throws DfException;

    /** The id of the first object of "type where ...", or the null id. */
    IDfId getIdByQualification(String qualification) throws DfException;

    IDfPersistentObject newObject(String typeName) throws DfException;

    /** Level 0 ends the trace; above 0 the session's calls are written to the file. */
    void traceDMCL(int level, String traceFile) throws DfException;

    /** The repository's module registry (dmc_module objects). */
    IDfModuleRegistry getModuleRegistry() throws DfException;

    /** A ticket with which the user logs in, in place of a password. */
    String getLoginTicketForUser(String userName) throws DfException;

    /** The value of an alias ("%name" or "%set.name") in the object's alias set, else in the session's alias_set. */
    String resolveAlias(IDfId objectId, String alias) throws DfException;
}
