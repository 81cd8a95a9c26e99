/*
 * Stand-in for the method server library: a method argument is missing, not supported or not readable.
 */
package com.seldevia.fc.methodserver;

import com.seldevia.fc.common.DfException;

public class DfMethodArgumentException extends DfException
{
    private DfMethodArgumentException(String message)
    {
        super(message);
    }

    public static DfMethodArgumentException missingArgument(String name)
    {
        return new DfMethodArgumentException("Missing required argument '" + name + "'.");
    }

    public static DfMethodArgumentException unsupportedArgument(String name)
    {
        return new DfMethodArgumentException("Unsupported argument '" + name + "'.");
    }

    static DfMethodArgumentException invalidArgument(String name, String value)
    {
        return new DfMethodArgumentException("Invalid value '" + value + "' of argument '" + name + "'.");
    }
}
