/*
 * Stand-in for the repository client library: a repository could not be reached or refused the login.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public class DfServiceException extends DfException
{
    public DfServiceException(String message)
    {
        super(message);
    }
}
