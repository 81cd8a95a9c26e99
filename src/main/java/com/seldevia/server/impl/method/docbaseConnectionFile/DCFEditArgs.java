/*
 * Collects the edit method's arguments on top of the standard job arguments and checks the two
 * that every operation needs: the file path and an operation tag that names a known operation. The
 * remaining connection arguments stay null when absent, and each operation decides whether it
 * requires or forbids them.
 */
package com.seldevia.server.impl.method.docbaseConnectionFile;

import com.seldevia.fc.methodserver.DfMethodArgumentException;
import com.seldevia.fc.methodserver.DfStandardJobArguments;
import com.seldevia.fc.methodserver.IDfMethodArgumentManager;

public class DCFEditArgs extends DfStandardJobArguments
{
    public static DCFEditArgs get(IDfMethodArgumentManager methodArgumentManager) throws Exception
    {
        DCFEditArgs result = new DCFEditArgs(methodArgumentManager);
        return result;
    }

    private DCFEditArgs(IDfMethodArgumentManager methodArgumentManager)
            throws DfMethodArgumentException, DocbaseConnectionFileException
    {
        super(methodArgumentManager);
        // A null value is kept as is; the operations treat null as absent when they validate.
        m_serverConfig = methodArgumentManager.getString(SERVER_CONFIG);
        m_loginDomain = methodArgumentManager.getString(LOGIN_DOMAIN);
        m_loginUser = methodArgumentManager.getString(LOGIN_USER);
        m_password = methodArgumentManager.getString(PASSWORD);
        m_path = methodArgumentManager.getString(PATH);
        if (m_path == null)
            throw DfMethodArgumentException.missingArgument(PATH);
        // Parsing raises DocbaseConnectionFileException for an unknown tag, including a missing
        // operation argument, since a null tag finds no entry.
        m_op = DCFEditOperation.parse(methodArgumentManager.getString(OPERATION));
    }

    public String toString()
    {
        // The password shows as **** when set, so it does not appear in this text.
        String result = "EditDCFArgs: " + super.toString() + " serverConfig=" + m_serverConfig + " domain="
                + m_loginDomain + " user=" + m_loginUser + " password=" + (m_password == null ? null : "****")
                + " path=" + m_path + " op" + m_op;
        return result;
    }

    public DCFEditOperation getOp()
    {
        return m_op;
    }

    public String getPassword()
    {
        return m_password;
    }

    public String getPath()
    {
        return m_path;
    }

    public String getServerConfig()
    {
        return m_serverConfig;
    }

    public String getLoginUser()
    {
        return m_loginUser;
    }

    public String getLoginDomain()
    {
        return m_loginDomain;
    }

    private final String m_serverConfig;
    private final String m_loginDomain;
    private final String m_loginUser;
    private final String m_password;
    private final String m_path;
    private final DCFEditOperation m_op;

    public static final String SERVER_CONFIG = "server_config";
    public static final String LOGIN_DOMAIN = "login_domain";
    public static final String LOGIN_USER = "login_user";
    public static final String METHOD_TRACE_LEVEL = "method_trace_level";
    public static final String PASSWORD = "password";
    /**
     * The path is passed under the short name f.
     */
    public static final String PATH = "f";
    public static final String OPERATION = "operation";
}
