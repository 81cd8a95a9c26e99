/*
 * Reports whether the content server has any sessions by applying LIST_SESSIONS and reading the
 * repeating "session" attribute of the first result row. The command-line entry turns arguments
 * into a map, opens a session from docbase_name and user_name, and prints each session before
 * printing an up or down verdict. A DfException during the check is taken to mean the server is
 * down and ends the process with status 1. The session is released in every path.
 */
package com.seldevia.server.impl.utils;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.server.impl.method.common.SessionManagerManager;

import java.util.Map;

public class ContentServerStatus
{
    public boolean getStatus(IDfSession session, boolean list) throws DfException
    {
        IDfCollection col = session.apply("0000000000000000", "LIST_SESSIONS", null, null, null);
        col.next();
        // The session, user_name and session_status values are read at the same index as parallel
        // repeating values, so this count bounds all three; with a count of 2, two lines are
        // printed.
        int count = col.getValueCount("session");
        boolean retVal;

        // Zero session values gives false, which the caller prints as "not running".
        if (count > 0)
        {
            retVal = true;
            if (list)
            {
                for (int ix = 0; ix < count; ix++)
                {
                    String sessionId = col.getRepeatingString("session", ix);
                    String userName = col.getRepeatingString("user_name", ix);
                    String status = col.getRepeatingString("session_status", ix);
                    System.out.println("Session " + sessionId + " of user " + userName + " is " + status);
                }
            }
        }
        else
        {
            retVal = false;
        }

        if (col != null)
        {
            col.close();
        }

        return retVal;
    }
    
    void listSession(Map args) throws Exception
    {
        DfMethodArgumentManager argMgr = new DfMethodArgumentManager(args);

        // Only the docbase and user arguments are passed; the two remaining parameters are null.
        IDfSession s = SessionManagerManager.getSession(argMgr.getString("docbase_name"), 
            argMgr.getString("user_name"),
                null, null);
        try
        {
            if (getStatus(s, true))
                System.out.println("Server is up running.");
            else
                System.out.println("Server is not running.");
        }
        catch (DfException dfe)
        {
            System.out.println("Error listing server session - " + dfe.getMessage());
            System.out.println("Server is presumablly down.");
            System.exit(1);
        }
        finally
        {
            SessionManagerManager.release(s);
        }

    }
    
    public static void main(String[] args) throws Exception
    {
        ContentServerStatus csStatus = new ContentServerStatus();
        csStatus.listSession(DfMethodArgumentManager.getArgumentsFromCommandLine(args));
    }
}
