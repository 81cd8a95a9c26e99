/*
 * Holds the server config name, user name, domain and password for one connection as final fields.
 * Instances compare and hash by all four fields, and the text form hides the password.
 */
package com.seldevia.server.impl.method.common;

public class ConnectionInfo
{
	private final String m_serverConfigName;
	private final String m_userName;
	private final String	m_domain;
	private final String m_password;

	public ConnectionInfo(String serverConfigName, String userName, String domain, String password)
	{
		super();
		m_serverConfigName = serverConfigName;
		m_userName = userName;
		m_domain = domain;
		m_password = password;
	}

	@Override
	public String toString()
	{
		// The password is always printed as asterisks, so logging this object never shows it.
		return "ConnectionInfo: " + "serverConfigName=" + m_serverConfigName + " userName="
				+ m_userName + " domain=" + m_domain + " password=****";
	}

	public String getDomain()
	{
		return m_domain;
	}
	
	public String getPassword()
	{
		return m_password;
	}

	public String getServerConfigName()
	{
		return m_serverConfigName;
	}

	public String getUserName()
	{
		return m_userName;
	}

	@Override
	public boolean equals(Object o)
	{
		// Passes to the typed overload. A null or any other type yields false.
		if (o instanceof ConnectionInfo)
			return equals((ConnectionInfo)o);
		
		return false;
	}
	
	/**
	 * Domain may be null on either side, and two null domains match. The other three fields are
	 * dereferenced directly, so they must be non-null on this instance.
	 */
	public boolean equals(ConnectionInfo o)
	{
		// Compare server config name
		if (!m_serverConfigName.equals(o.m_serverConfigName))
			return false;

		// Compare user name
		if (!m_userName.equals(o.m_userName))
			return false;

		// Compare domains
		if ((m_domain == null) != (o.m_domain == null))
			return false;
		
		// This is reached only when both domains are null or both are non-null, so checking this
		// side alone is enough.
		if (m_domain != null)
		if (!m_domain.equals(o.m_domain))
			return false;
		
		// Compare passwords
		if (!m_password.equals(o.m_password))
			return false;

		return true;
	}

	/**
	 * A null domain adds 0. Two instances that are equal, including with null domains, therefore
	 * get the same hash.
	 */
	@Override
	public int hashCode()
	{
		// XOR the hashes of all fields
		return m_serverConfigName.hashCode() ^ m_userName.hashCode()
				^ (m_domain == null ? 0 : m_domain.hashCode()) ^ m_password.hashCode();
	}
}
