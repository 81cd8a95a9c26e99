/*
 * Stand-in for the method server's interface of a method: the arguments map each name to a String[] of values.
 */
package com.seldevia.fc.methodserver;

import java.io.PrintWriter;
import java.util.Map;

public interface IDfMethod
{
    int execute(Map parameters, PrintWriter writer) throws Exception;
}
