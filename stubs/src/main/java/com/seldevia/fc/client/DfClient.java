/*
 * Stand-in for the repository client library: the one client of the process. Sessions go to the H2 repositories
 * of stub.repository (see the README); the broker map comes from dfc.docbroker.host[n] / dfc.docbroker.port[n].
 */
package com.seldevia.fc.client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import com.seldevia.fc.client.license.ILicenseManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfLoginInfo;

import stub.repository.Session;
import stub.repository.SessionManager;
import stub.repository.Settings;
import stub.repository.TypedObject;

public class DfClient implements IDfClient
{
    private static final DfClient s_client = new DfClient();

    private final TypedObject m_clientConfig = new TypedObject();

    private DfClient()
    {
        m_clientConfig.define("r_trace_file", TypedObject.STRING, false);
        m_clientConfig.define("r_dmcl_version", TypedObject.STRING, false);
        try
        {
            m_clientConfig.setString("r_dmcl_version", getDFCVersion());
        }
        catch (DfException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static IDfClient getLocalClient()
    {
        return s_client;
    }

    /** The version of the client library that this stand-in takes the place of. */
    public static String getDFCVersion()
    {
        return "6.0";
    }

    public static IDfClient getInstance()
    {
        return s_client;
    }

    public IDfSessionManager newSessionManager()
    {
        return new SessionManager();
    }

    public IDfSession newSession(String docbaseName, IDfLoginInfo loginInfo) throws DfException
    {
        return Session.open(docbaseName, loginInfo);
    }

    /** Shared by the whole process: traceDMCL of any session sets r_trace_file. */
    public IDfTypedObject getClientConfig()
    {
        return m_clientConfig;
    }

    public IDfTypedObject getDocbrokerMap() throws DfException
    {
        TypedObject map = new TypedObject();
        map.define("host_name", TypedObject.STRING, true);
        map.define("port_number", TypedObject.INT, true);
        for (int i = 0; Settings.get("dfc.docbroker.host[" + i + "]") != null; i++)
        {
            map.appendString("host_name", Settings.get("dfc.docbroker.host[" + i + "]"));
            map.appendString("port_number", Settings.get("dfc.docbroker.port[" + i + "]", "1489"));
        }
        return map;
    }

    /** One way only: the stand-in repository does not check passwords. */
    public String encryptPassword(String password) throws DfException
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return "SHA256:" + Base64.getEncoder().encodeToString(digest);
        }
        catch (Exception e)
        {
            throw new DfException("Cannot encrypt the password: " + e.getMessage(), e);
        }
    }

    public ILicenseManager getLicenseManager()
    {
        return new ILicenseManager() {
            public void getLicense(String feature, String version, String user, String domain) throws DfException
            {
                String message = "License refused: feature " + feature + " version " + version + " for user " + user
                        + (domain == null || domain.length() == 0 ? "" : " in domain " + domain);
                DfLogger.warn(ILicenseManager.class, message, null, null);
                throw new DfException(message);
            }
        };
    }

    /** The stand-in finds the module's class on the class path. */
    public Object newModule(String docbaseName, String moduleName, IDfSessionManager sessionManager) throws DfException
    {
        try
        {
            return Class.forName(moduleName).newInstance();
        }
        catch (Exception e)
        {
            throw new DfException("Cannot make module " + moduleName + " of repository " + docbaseName + ": " + e, e);
        }
    }
}
