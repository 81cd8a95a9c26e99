/*
 * Part of the stand-in for the repository client library: keeps one identity and one shared session per repository.
 */
package stub.repository;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfLoginInfo;

public class SessionManager implements IDfSessionManager
{
    private final Map m_identities = new HashMap();
    private final Map m_sessions = new HashMap();

    public synchronized boolean hasIdentity(String docbaseName)
    {
        return m_identities.containsKey(docbaseName);
    }

    public synchronized void setIdentity(String docbaseName, IDfLoginInfo loginInfo)
    {
        m_identities.put(docbaseName, loginInfo);
    }

    public synchronized void clearIdentities()
    {
        for (Iterator it = m_sessions.values().iterator(); it.hasNext();)
            try
            {
                ((Session) it.next()).disconnect();
            }
            catch (DfException e)
            {
                // the connection is gone either way
            }
        m_sessions.clear();
        m_identities.clear();
    }

    public synchronized IDfSession getSession(String docbaseName) throws DfException
    {
        Session s = (Session) m_sessions.get(docbaseName);
        if (s == null || !s.isConnected())
        {
            s = (Session) newSession(docbaseName);
            m_sessions.put(docbaseName, s);
        }
        return s;
    }

    public synchronized IDfSession newSession(String docbaseName) throws DfServiceException
    {
        IDfLoginInfo loginInfo = (IDfLoginInfo) m_identities.get(docbaseName);
        if (loginInfo == null)
            throw new DfServiceException("No identity is set for repository " + docbaseName + ".");
        return Session.open(docbaseName, loginInfo);
    }

    /** A session of its own is closed; the shared one stays for the next getSession. */
    public synchronized void release(IDfSession session)
    {
        if (session != null && !m_sessions.containsValue(session))
            try
            {
                ((Session) session).disconnect();
            }
            catch (DfException e)
            {
                // the connection is gone either way
            }
    }
}
