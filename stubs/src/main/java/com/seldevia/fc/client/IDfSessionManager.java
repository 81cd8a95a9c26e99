/*
 * Stand-in for the repository client library: hands out sessions for the identity set per repository.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfLoginInfo;

public interface IDfSessionManager
{
    boolean hasIdentity(String docbaseName);

    void setIdentity(String docbaseName, IDfLoginInfo loginInfo) throws DfServiceException;

    void clearIdentities();

    /** The manager's shared session of the repository, opened on first use. */
    IDfSession getSession(String docbaseName) throws DfException;

    /** A session of its own, which the caller releases. */
    IDfSession newSession(String docbaseName) throws DfServiceException;

    void release(IDfSession session);

    /** Logs in with the repository's identity once, to check it. */
    void authenticate(String docbaseName) throws DfException;

    /** The manager's sessions, open and later ones, work in one transaction until commit or abort. */
    void beginTransaction() throws DfException;

    void commitTransaction() throws DfException;

    void abortTransaction() throws DfException;

    boolean isTransactionActive();
}
