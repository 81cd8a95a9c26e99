/*
 * Static helpers for creating an authenticated repository session manager, testing and reading
 * request-style string parameters, and backing up a file by renaming it to the first unused
 * numbered .bak. name.
 */
package com.seldevia.server.impl.fulltext.indexagentadmin;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfLoginInfo;

import java.io.File;
import java.io.IOException;

public class Utils {

    /**
     * Placed between the file path and a counter, e.g. a.xml becomes a.xml.bak.0.
     */
    private static final String BACKUP_EXTENSION = ".bak.";

    public static IDfSessionManager createSessionManager(String docbase,
                                                  String user,
                                                  String pass,
                                                  String domain) throws DfException
    {
        IDfClientX clientx = new DfClientX();
        IDfClient client = clientx.getLocalClient();
        IDfSessionManager sMgr = client.newSessionManager();

        IDfLoginInfo loginInfoObj = clientx.getLoginInfo();
        loginInfoObj.setUser(user);
        loginInfoObj.setPassword(pass);
        loginInfoObj.setDomain(domain);

        sMgr.setIdentity(docbase, loginInfoObj);
        // Authenticating here makes bad credentials fail when the manager is created instead of on
        // the first getSession.
        sMgr.authenticate(docbase);

        return sMgr;
    }

    public static boolean isNull(String s) {
        if(s==null || s.length() == 0) return true ;
        return false ;
    }

    /**
     * Only the first element counts; a null array or a null or empty first value gives false, and
     * "TRUE" in any case gives true.
     */
    public static boolean extractBooleanParam(String[] paramValues){
        boolean value = false;
        if(paramValues != null && ! isNull(paramValues[0])) {
            value = paramValues[0].equalsIgnoreCase("true") ;
        }
        return value ;
    }

    public static String getStringParam(String[] paramValues){
        // Same rule as extractBooleanParam: the first element, or null when the array is null or
        // that element is null or empty.
        if(paramValues != null && ! isNull(paramValues[0])) return paramValues[0] ;
        return null ;
    }

    /**
     * Routine to backup a specified file and return a java.io.File object
     * that corresponds to the file that was backed up.
     *
     * @param file The file to backup.
     *
     * @return java.io.File The backed up file java.io.File object.
     *
     * @exception java.lang.Exception Thrown by procedure on failure.
     */
    public static final File backupFile(File file)
        throws Exception
    {
        String FAIL_MSG = "Failed to backup file: ";
        try
        {
            if(file == null)
            {
                throw new Exception("Failed to backup file: " +
                    " illegal argument, file cannot be null.");
            }
            if(!file.exists())
            {
                throw new Exception("Failed to backup file: " +
                    file.getCanonicalPath() + " does not exist.");
            }
            if(!file.isFile())
            {
                throw new Exception("Failed to backup file: " +
                    file.getCanonicalPath() + " is not a file.");
            }
            if(!file.canWrite())
            {
                throw new Exception("Failed to backup file: " +
                    file.getCanonicalPath() +
                    " - current user may lack adequate security access privileges.");
            }
            File backup = null;
            // Tries suffixes 0 to 9998 and stops at the first unused name; e.g. with a.xml.bak.0
            // and a.xml.bak.1 present it picks a.xml.bak.2.
            for(int i = 0; i < 9999; i++)
            {
                backup = new File(file.getCanonicalPath() + Utils.BACKUP_EXTENSION + i);
                if(!backup.exists())
                    break;
            }
            // True only when all 9999 names exist, since the loop exits on the first free one.
            if(backup.exists())
            {
                throw new Exception("Failed to backup file: " +
                    file.getCanonicalPath() + " to: " + backup.getCanonicalPath() +
                    " - a backup file that does not already exist could not be generated.");
            }
            // renameTo moves the file, so after success the original path no longer exists and the
            // caller gets the moved file back.
            if(!file.renameTo(backup))
            {
                throw new Exception("Failed to backup file: " +
                    file.getCanonicalPath() + " to: " + backup.getCanonicalPath() +
                    " - file may be locked or in use.");
            }
            return backup;
        }
        catch(IOException e)
        {
            // An IOException from getCanonicalPath is wrapped with the shared message prefix; the
            // other failures above are thrown directly.
            throw new Exception(FAIL_MSG, e);
        }
    }

}
