/*
 * Stand-in for the repository client library: the object of an id does not exist.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public class DfIdNotFoundException extends DfException
{
    public DfIdNotFoundException(String message)
    {
        super(message);
    }
}
