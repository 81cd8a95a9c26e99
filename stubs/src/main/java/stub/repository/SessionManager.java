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

/**
 * Keeps login info per repository and caches one shared session each, which getSession reopens
 * through newSession when it is missing or disconnected. A manager-wide transaction flag makes
 * beginTransaction start transactions on the cached sessions, and getSession start one on each
 * session it newly opens. Commit or abort reaches only sessions with an active transaction, and
 * release disconnects only sessions that are not cached.
 */
public class SessionManager implements IDfSessionManager
{
    private final Map m_identities = new HashMap();
    private final Map m_sessions = new HashMap();
    private boolean m_transaction;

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
            if (m_transaction)
                s.beginTrans();
            m_sessions.put(docbaseName, s);
        }
        return s;
    }

    public synchronized IDfSession newSession(String docbaseName) throws DfServiceException
    {
        IDfLoginInfo loginInfo = (IDfLoginInfo) m_identities.get(docbaseName);
        if (loginInfo == null)
            throw new DfServiceException("No identity is set for repository " + docbaseName + ".");
        Session s = Session.open(docbaseName, loginInfo);
        s.setSessionManager(this);
        return s;
    }

    public synchronized void authenticate(String docbaseName) throws DfException
    {
        ((Session) newSession(docbaseName)).disconnect();
    }

    public synchronized void beginTransaction() throws DfException
    {
        if (m_transaction)
            throw new DfException("A transaction is active already.");
        for (Iterator it = m_sessions.values().iterator(); it.hasNext();)
            ((Session) it.next()).beginTrans();
        m_transaction = true;
    }

    public synchronized void commitTransaction() throws DfException
    {
        endTransaction(true);
    }

    public synchronized void abortTransaction() throws DfException
    {
        endTransaction(false);
    }

    private void endTransaction(boolean commit) throws DfException
    {
        if (!m_transaction)
            throw new DfException("No transaction is active.");
        m_transaction = false;
        for (Iterator it = m_sessions.values().iterator(); it.hasNext();)
        {
            Session s = (Session) it.next();
            if (s.isTransactionActive())
            {
                if (commit)
                    s.commitTrans();
                else
                    s.abortTrans();
            }
        }
    }

    public synchronized boolean isTransactionActive()
    {
        return m_transaction;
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

    /** The repositories that the manager has an identity for. */
    synchronized java.util.Set docbases()
    {
        return new java.util.HashSet(m_identities.keySet());
    }
}
