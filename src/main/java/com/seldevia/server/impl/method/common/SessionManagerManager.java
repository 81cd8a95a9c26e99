package com.seldevia.server.impl.method.common;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.IDfLoginInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class keeps never more than one session manager for each
 * (loginuser, domain) pair in each thread, and makes it possible to
 * clear the identities of all of them. Sessions to multiple docbases
 * can be obtained this way without leaking sessions.
 */
public class SessionManagerManager {

	/**
	 * One SessionManagerManager per thread.
	 */
	private static final ThreadLocal s_threadLocalSessionManagerManager =
	new ThreadLocal() {
		// Each thread gets its own instance on first use, so the map and provider are per thread
		// and m_sessionManagers needs no locking.
		protected synchronized Object initialValue() {
			return new SessionManagerManager();
		}
	};

	/**
	 * Session managers, keyed by login user name and domain.
	 */
	private final Map m_sessionManagers = new HashMap();
	
	/**
	 * The ConnectionInfoProvider instance. Possibly null, in which case no
	 * password is set when connecting without one.
	 */
	private IConnectionInfoProvider m_cip;

	/**
	 * Affects only the calling thread's instance.
	 */
	public void setCIP(IConnectionInfoProvider cip) {
		m_cip = cip;
	}

	private SessionManagerManager() {}

	private ConnectionInfo getConnectionInfo(String serverConfigName, String loginUserName, String loginDomain) throws Exception{
		if (m_cip == null)
			return null;
		else
			return m_cip.getConnectionInfo(serverConfigName, loginUserName, loginDomain);
	}

	/**
	 * User name must be non-null, since the key hashes it. A null domain and "" share one session
	 * manager.
	 */
	private IDfSessionManager getSessionManagerI(String loginUserName, String loginDomainName)
	throws Exception {
		SessionManagerManagerKey key = new SessionManagerManagerKey(loginUserName, loginDomainName);
		IDfSessionManager sessionManager = (IDfSessionManager)m_sessionManagers.get(key);

		if (sessionManager == null) {
			// Construct a new session manager
			IDfClientX clientX = new DfClientX();
			IDfClient client = clientX.getLocalClient();
			sessionManager = client.newSessionManager();

			// Remember the session manager for the user identity to which it corresponds
			m_sessionManagers.put(key, sessionManager);
		}
		return sessionManager;
	}

	/**
	 * This returns the session manager for a specific
	 * user name/domain. It reuses it if previously defined, or
	 * creates a new one if not.
	 * @param loginUserName - user name
	 * @param loginDomain - domain
	 * @return IDfSessionManager (reused, or new if not previously seen).
	 * @throws Exception
	 */
	static IDfSessionManager getSessionManager(String loginUserName, String loginDomain)
	throws Exception {
		return SessionManagerManager.get().getSessionManagerI(loginUserName, loginDomain);
	}

	/**
	 * This version of clientX.getLocalClient().connect(...) returns a
	 * session in a way that scales to multiple sessions to multiple
	 * docbases, including clean-up. The password comes from the
	 * connection info provider, if one is set.
	 * @param docbaseName - name of the repository to logon to
	 * @param loginUserName - user name to logon as
	 * @param loginDomainName - Domain name to log in with
	 * @return IDfSession for logged on user, shared among all code in this container,
	 * 			needs to be release to manager to return the session to the pool,
	 * 			but does not need to clean-up as it is reused.
	 * @throws Exception if something goes wrong getting the login info.
	 */
	public static IDfSession getSession(
			String docbaseName
		, 	String loginUserName
		, 	String loginDomainName
	)
	throws Exception {
		IDfSessionManager sm = SessionManagerManager.getSessionManager(loginUserName, loginDomainName);
		// The identity is set only once per docbase per manager. Later calls reuse it, even if the
		// provider would now return a different password.
		if (!sm.hasIdentity(docbaseName)) {
			IDfClientX clientX = new DfClientX();
			clientX.getLocalClient();
			IDfLoginInfo loginInfo = clientX.getLoginInfo();
			loginInfo.setUser(loginUserName);

			loginInfo.setDomain(loginDomainName);

			// The docbase name is passed to the provider as the server config name.
			ConnectionInfo ci = SessionManagerManager.get().getConnectionInfo(docbaseName, loginUserName, loginDomainName);
			if (ci != null)
				loginInfo.setPassword(ci.getPassword());

			sm.setIdentity(docbaseName, loginInfo);
		}
		return sm.getSession(docbaseName);
	}

	/**
	 * This version of clientX.getLocalClient().connect(...) returns a
	 * session in a way that scales to multiple sessions to multiple
	 * docbases, including clean-up.
	 * @param docbaseName - name of the repository to logon to
	 * @param loginUserName - user name to logon as
	 * @param loginDomainName - Domain name to log in with
	 * @param password - password for same
	 * @return IDfSession for logged on user, shared among all code in this container,
	 * 			needs to be release to manager to return the session to the pool,
	 * 			but does not need to clean-up as it is reused.
	 * @throws Exception if something goes wrong getting the login info.
	 */
	public static IDfSession getSession(
		String docbaseName
	, 	String loginUserName
	, 	String loginDomainName
	, 	String password
	)
	throws Exception {
		IDfSessionManager sm = SessionManagerManager.getSessionManager(loginUserName, loginDomainName);
		// If the identity already exists, the given password is ignored.
		if (!sm.hasIdentity(docbaseName)) {
			IDfClientX clientX = new DfClientX();
			clientX.getLocalClient();
			IDfLoginInfo loginInfo = clientX.getLoginInfo();
			loginInfo.setUser(loginUserName);
			loginInfo.setPassword(password);

			loginInfo.setDomain(loginDomainName);

			sm.setIdentity(docbaseName, loginInfo);
		}
		return sm.getSession(docbaseName);
	}

	/**
	 * This allows code to return a session to its session manager.
	 * @param s - session to "return".
	 * @throws Exception
	 */
	public static void release(IDfSession s)
	throws Exception {

		// Null is accepted, so callers can release in finally blocks without checking.
		if ( s == null )
			{
			// There's nothing to do here
			return;
			}

		IDfLoginInfo loginInfo = s.getLoginInfo();
		String userName = loginInfo.getUser();
		String domain = loginInfo.getDomain();
		// The manager is looked up by the session's own login user and domain in this thread's
		// map. Release must therefore run on the thread that got the session to reach the manager
		// that issued it.
		IDfSessionManager sm = SessionManagerManager.getSessionManager(userName, domain);
		if (sm == null)
			throw new IllegalArgumentException("s" + s);
		sm.release(s);
	}

	/**
	 * This method loops over every session manager of this thread, clears
	 * its identities and forgets it.
	 * @throws Exception
	 */
	public static void clear()
	throws Exception {
		// Only this thread's managers are cleared; the provider stays set.
		SessionManagerManager me = get();

		Iterator it = me.m_sessionManagers.values().iterator();
		while (it.hasNext()) {
			IDfSessionManager sm = (IDfSessionManager)it.next();
			sm.clearIdentities();
			// Removing through the iterator avoids ConcurrentModificationException during the
			// loop.
			it.remove();
		}
	}

	public static void setConnectionInfoProvider(IConnectionInfoProvider cip) throws Exception {
		get().setCIP(cip);
	}

	private static SessionManagerManager get() {
		return (SessionManagerManager)s_threadLocalSessionManagerManager.get();
	}

	/**
	 * Key of the session manager map: login user name and domain.
	 */
	private static class SessionManagerManagerKey {
		private final String m_loginUserName;
		private final String m_loginDomainName;
		/**
		 * A null domain is stored as "", so it matches an empty domain in equals and hashCode.
		 */
		SessionManagerManagerKey(String loginUserName, String loginDomainName) {
			m_loginUserName = loginUserName;
			m_loginDomainName = loginDomainName == null ? "" : loginDomainName;
		}
		public String toString() {
			return "SessionManagerManagerKey: loginUserName=" + m_loginUserName + " loginDomain=" + m_loginDomainName;
		}
		public boolean equals(Object o) {
			if (o instanceof SessionManagerManagerKey)
				return equals((SessionManagerManagerKey)o);
			return false;
		}
		public boolean equals(SessionManagerManagerKey o) {
			return m_loginUserName.equals(o.m_loginUserName) && m_loginDomainName.equals(o.m_loginDomainName);
		}
		public int hashCode() {
			return m_loginUserName.hashCode() ^ m_loginDomainName.hashCode();
		}
	}
}
