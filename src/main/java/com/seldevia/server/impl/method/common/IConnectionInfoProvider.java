package com.seldevia.server.impl.method.common;

/**
 * Interface for obtaining connection info for connecting to a session,
 * given particular parameters.
 */
public interface IConnectionInfoProvider
{
	/**
	 * A null result is accepted; the login then gets no password.
	 */
	ConnectionInfo getConnectionInfo(String serverConfigName, String userName, String domain) throws Exception;
}
