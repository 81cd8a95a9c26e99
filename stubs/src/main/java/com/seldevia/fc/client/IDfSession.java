/*
 * Stand-in for the repository client library: a login to one repository.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfLoginInfo;

public interface IDfSession
{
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
}
