/*
 * Stand-in for the repository client library: no object answers a qualification or path.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public class DfObjectNotFoundException extends DfException
{
    public DfObjectNotFoundException(String message)
    {
        super(message);
    }
}
