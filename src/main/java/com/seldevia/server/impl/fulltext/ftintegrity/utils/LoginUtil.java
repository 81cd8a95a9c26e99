/*
 * Opens sessions or a session manager for a docbase, using settings taken from the command line, a
 * parameter file and prompts. initialize must run first: it sets up CommandLineAppUtil, resolves
 * the docbase list from -D:, reads the user name and password from the file named by -i:, and adds
 * a backup broker from -BROKER:. These values sit in static fields that later calls, such as
 * getLoginInfo, read. When verbose output is on, version details are printed at most once per
 * docbase name, tracked in a shared map.
 */
package com.seldevia.server.impl.fulltext.ftintegrity.utils;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfLoginInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * The LoginUtil class contains static methods for initializing the session manager to establish a session.
 */
public class LoginUtil
{

    /**
     * Creates a new session for the specified docbase and returns it. The
     * docbase is taken from the command line parameter
     *
     * <pre>
     *  -D:[docbase]
     * </pre>
     *
     * and the user name and password are read from the parameter file named by
     * <tt>-i:</tt>, in lines starting with <tt>-U</tt> and <tt>-P</tt>.
     * <p>
     * Optional command line parameter -verbose will output messages indicating
     * progress is being made.
     * <p>
     * A second way to access this functionality is to pass in the application
     * name. This name will be displayed on the command line when -verbose is
     * specified:
     *
     * <pre>
     * connectToDocbase(args, &quot;CreateFolder&quot;);
     * </pre>
     *
     * @param args
     *            command line arguments, if any.
     * @return a new session for the specified docbase.
     * @throws DfException
     *             if the session cannot be established.
     */
    public static IDfSession connectToDocbase(String[] args) throws IOException,
            DfException
    {
        return connectToDocbase(args, null);
    }

    /**
     *
     * Same as {@link #connectToDocbase(String[])} but with an application name.
     */
    public static IDfSession connectToDocbase(String[] args, String appName)
            throws IOException, DfException
    {
        // initialize runs on every call and re-reads the parameter file; only the first docbase in
        // the list is used.
        initialize(args, appName);

        return connectToDocbaseAt(0);
    }

    public static IDfSession connectToDocbaseAt(int docbaseIndex)
            throws IOException, DfException
    {
        // The index must be below getDocbaseCount, or the list lookup throws.
        return connectToDocbase(getDocbaseAt(docbaseIndex));
    }

    public static IDfSession connectToDocbase(String docbase) throws IOException, DfException
    {
        try
        {
            IDfClient client = DfClient.getLocalClient();
            // The login info carries the user and password stored by the last getUser or
            // getPassword call.
            IDfLoginInfo loginInfo = getLoginInfo();
            // "Connecting to" appears only for a docbase whose version info has not yet been
            // printed, so a second connection to the same docbase prints nothing.
            if (CommandLineAppUtil.isVerbose()
                    && !isVersionInfoReported(docbase))
            {
                System.out.println();
                System.out.println("Connecting to " + docbase);
            }
            IDfSession session = client.newSession(docbase, loginInfo);
            printVersionInfo(session);
            return session;
        }
        catch (DfException e)
        {
            // The message is printed, and the same exception is rethrown to the caller.
            System.out.println("\nError: connectToDocbase ():" + e.toString());
            throw (e);
        }
    }

    /**
     * The map works as a set of docbase names; only its keys matter.
     */
    protected static boolean isVersionInfoReported(String docbase)
    {
        return s_versionInfoReportedDocbases.containsKey(docbase);
    }

    protected static void versionInfoReported(String docbase)
    {
        s_versionInfoReportedDocbases.put(docbase, Boolean.TRUE);
    }

    public static IDfSessionManager getSessionManager(String[] args)
            throws IOException, DfException
    {
        return getSessionManager(args, null);
    }

    public static IDfSessionManager getSessionManager(String[] args,
            String appName) throws IOException, DfException
    {
        return getSessionManager(args, appName, true);
    }

    /**
     * With autenticate false, the manager is returned with its identities set but without a call
     * to authenticate.
     */
    public static IDfSessionManager getSessionManager(String[] args,
            String appName, boolean autenticate) throws IOException,
            DfException
    {

        initialize(args, appName);

        IDfSessionManager sessMgr = DfClient.getLocalClient()
                .newSessionManager();

        IDfLoginInfo loginInfo = getLoginInfo();
        // A user name written with a leading '*' in the parameter file also registers the same
        // login under the key "*", besides s_docbase.
        if (s_defaultIdentity)
            sessMgr.setIdentity("*", loginInfo);
        sessMgr.setIdentity(s_docbase, loginInfo);

        if (CommandLineAppUtil.isVerbose()
                && !isVersionInfoReported(s_docbase))
        {
            System.out.println("\nAttempting to authenticate for Docbase: "
                    + s_docbase);
        }

        if (autenticate)
        {
            sessMgr.authenticate(s_docbase);
            printVersionInfo(sessMgr, s_docbase);
        }

        return sessMgr;
    }

    private static IDfLoginInfo getLoginInfo()
    {
        // A new object is built on each call from the current static user and password.
        IDfLoginInfo loginInfo = new DfLoginInfo();
        loginInfo.setUser(s_userName);
        loginInfo.setPassword(s_password);

        return loginInfo;
    }

    /**
     * Splits on ';', trims each part and drops empty parts; the first part becomes s_docbase. For
     * example, " a ; ;b" gives [a, b] and s_docbase "a". Input with no non-empty part leaves the
     * list empty, and get(0) then throws.
     */
    public static void setDocbase(String strDocbase)
    {
        String delimiter = ";";
        int delimiterLen = delimiter.length();
        int startPos = 0;
        int delimiterPos = strDocbase.indexOf(delimiter, startPos);
        s_docbases = new ArrayList();
        while ((delimiterPos = strDocbase.indexOf(delimiter, startPos)) >= 0)
        {
            String docbase = strDocbase.substring(startPos, delimiterPos)
                    .trim();
            startPos = delimiterPos + delimiterLen;
            if (docbase.length() > 0)
                s_docbases.add(docbase);
        }

        // After the loop delimiterPos is always negative, so the text after the last ';' is always
        // examined.
        if (delimiterPos < 0)
        {
            String docbase = strDocbase.substring(startPos).trim();
            if (docbase.length() > 0)
                s_docbases.add(docbase);
        }

        s_docbase = (String) s_docbases.get(0);
    }

    public static int getDocbaseCount()
    {
        return s_docbases.size();
    }

    public static String getDocbaseAt(int docbaseIndex)
    {
        return (String) s_docbases.get(docbaseIndex);
    }

    /**
     * CommandLineAppUtil returns s_docbase unchanged when it is already set; otherwise it takes
     * -D:, then the properties file, then a prompt. The list is rebuilt only when it does not
     * exist yet or the answer differs.
     */
    public static String getDocbase(String[] args) throws IOException
    {
        String answer = CommandLineAppUtil.getParameter(s_docbase, "-D:", args,
                "Enter a Docbase name:     ");
        if (s_docbases == null || !answer.equals(s_docbase))
            setDocbase(answer);
        return s_docbase;
    }

    /**
     * Reads every line of the -i: file. A line starting with -U sets the user and one starting
     * with -P sets the password, each to the text after the first space, and later lines win. For
     * "-U *svc" the user becomes "svc" and s_defaultIdentity is set. A line with no space keeps
     * the whole line, since indexOf returns -1.
     */
    public static String getUser(String[] args) throws IOException
    {
        s_parameterFile = CommandLineAppUtil.getParameter("-i:", args);
        try
        {
            FileReader fileReader = null;
            BufferedReader bufferedReader = null;
            String record = null;
            int index = 0;
            try
            {
                fileReader = new FileReader(s_parameterFile);
                bufferedReader = new BufferedReader(fileReader);
                while ((record = bufferedReader.readLine()) != null)
                {
                    if (record.startsWith("-P"))
                    {
                        index = record.indexOf(" ");
                        s_password = (record.substring(index + 1));
                    }
                    else if (record.startsWith("-U"))
                    {
                        index = record.indexOf(" ");
                        s_userName = (record.substring(index + 1));
                    }
                }
                bufferedReader.close();
                fileReader.close();
            }
            catch (FileNotFoundException fileNotFound)
            {
                // A missing file is printed, and the previous user and password stay in place.
                fileNotFound.printStackTrace();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        if (s_userName.startsWith("*"))
        {
            s_userName = s_userName.substring(1);
            s_defaultIdentity = true;
        }

        return s_userName;
    }

    /**
     * Unlike getUser, this reads only -P lines and turns any failure, including a missing file,
     * into an IOException.
     */
    public static String getPassword(String[] args) throws IOException
    {
        s_parameterFile = CommandLineAppUtil.getParameter("-i:", args);
        try
        {
            FileReader fileReader = null;
            BufferedReader bufferedReader = null;
            String record = null;
            int index = 0;
            fileReader = new FileReader(s_parameterFile);
            bufferedReader = new BufferedReader(fileReader);
            while ((record = bufferedReader.readLine()) != null)
            {
                if (record.startsWith("-P"))
                {
                    index = record.indexOf(" ");
                    s_password = (record.substring(index + 1));
                }
            }
            bufferedReader.close();
            fileReader.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new IOException(ex.toString());
        }
        return s_password;
    }

    public static String getUserName()
    {
        return s_userName;
    }

    public static String getPassword()
    {
        return s_password;
    }

    public static String getDocbase()
    {
        return s_docbase;
    }

    /**
     * Initialize this class so its methods can be called. This should be the
     * first call to this class and should be called at the very beginning of
     * the 'main' method of any parameterized program in the framework.
     *
     * @param args
     *            Command line arguments.
     * @throws DfException
     * @throws IOException
     */
    public static void initialize(String[] args) throws IOException,
            DfException
    {
        initialize(args, null);
    }

    /**
     * Order matters: CommandLineAppUtil is set up first so that -verbose and parameter lookup
     * work, and the docbase and user are resolved before any login info is built.
     */
    public static void initialize(String[] args, String appName)
            throws IOException, DfException
    {
        CommandLineAppUtil.initialize(args, appName);

        getDocbase(args);
        getUser(args);
        setDocbaseBroker(args);
    }

    /**
     * Borrows a session from the manager for the current s_docbase and releases it in the finally
     * block, even if printing fails.
     */
    public static void printVersionInfo(IDfSessionManager mgr,
            String docbase) throws DfException
    {
        IDfSession session = mgr.getSession(getDocbase());
        try
        {
            printVersionInfo(session);
        }
        finally
        {
            if (session != null)
                mgr.release(session);
        }
    }

    /**
     * @param session
     *            IDfSession
     * @throws DfException
     */
    public static void printVersionInfo(IDfSession session) throws DfException
    {
        // The name is marked as reported before printing, so each docbase's block appears at most
        // once, and never when verbose is off or the session is not connected.
        String docbaseName = session.getDocbaseName();
        if (session.isConnected() && CommandLineAppUtil.isVerbose()
                && !isVersionInfoReported(docbaseName))
        {
            versionInfoReported(docbaseName);
            System.out.println("\tDate:              " + new Date());
            System.out.println("\tJava version:      "
                    + System.getProperty("java.version"));
            System.out.println("\tDM Server Version: "
                    + session.getServerVersion() + "   Docbase: "
                    + docbaseName);
            System.out.println("\tDFC Version:       " + DfClient.getDFCVersion());
            System.out.println("\tDMCL Version:      "
                    + session.getClientConfig().getString("r_dmcl_version"));
            System.out.println();
        }
    }

    private static void setDocbaseBroker(String[] args) throws DfException
    {
        // Each call appends one more value to each of the four backup entries of the shared client
        // config, with the fixed port, protocol and service shown.
        String broker = CommandLineAppUtil.getParameter("-BROKER:", args);
        if ((broker != null) && (broker.length() > 0))
        {
            IDfClient client = DfClient.getLocalClient();
            IDfTypedObject config = client.getClientConfig();
            config.appendString("backup_host", broker);
            config.appendString("backup_port", "1489");
            config.appendString("backup_protocol", "rpc_static");
            config.appendString("backup_service", "dmdocbroker");
        }
    }

    /**
     * Holds the path from -i:, overwritten by every getUser or getPassword call.
     */
    private static String s_parameterFile = null;

    /**
     * Null until a -U line is read; a leading '*' is removed before the name is stored.
     */
    private static String s_userName = null;

    private static String s_password = null;

    private static String s_docbase = null;

    /**
     * Wrapped with Collections.synchronizedMap, so each get and put is synchronized; it holds the
     * docbases whose version info was printed.
     */
    private static Map s_versionInfoReportedDocbases = Collections
            .synchronizedMap(new HashMap());

    /**
     * Set by getUser and read by getSessionManager; it is never reset, so it stays true after one
     * starred user name.
     */
    private static boolean s_defaultIdentity = false;

    /**
     * Null until setDocbase runs; getDocbaseCount and getDocbaseAt need it set.
     */
    private static List s_docbases = null;

}
