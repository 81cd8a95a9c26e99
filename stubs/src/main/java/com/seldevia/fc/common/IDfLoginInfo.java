/*
 * Stand-in for the repository client library: the credentials of one login.
 */
package com.seldevia.fc.common;

public interface IDfLoginInfo
{
    void setUser(String user);

    String getUser();

    void setPassword(String password);

    String getPassword();

    void setDomain(String domain);

    String getDomain();

    /** A trusted login of a privileged client, as the user named; the password is not used. */
    void setPrincipalMode(boolean principalMode);

    boolean isPrincipalMode();
}
