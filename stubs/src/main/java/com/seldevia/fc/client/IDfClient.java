/*
 * Stand-in for the repository client library: the client of this process.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.client.license.ILicenseManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfLoginInfo;

public interface IDfClient
{
    IDfSessionManager newSessionManager();

    IDfSession newSession(String docbaseName, IDfLoginInfo loginInfo) throws DfException;

    /** The client settings; r_trace_file names the trace file while a trace is on. */
    IDfTypedObject getClientConfig() throws DfException;

    /** The connection brokers of the settings, as repeating host_name and port_number. */
    IDfTypedObject getDocbrokerMap() throws DfException;

    String encryptPassword(String password) throws DfException;

    ILicenseManager getLicenseManager() throws DfException;

    /** A new instance of the module's class, which the repository holds for the modules it lists. */
    Object newModule(String docbaseName, String moduleName, IDfSessionManager sessionManager) throws DfException;
}
