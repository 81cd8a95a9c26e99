package com.seldevia.server.impl.utils;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.server.impl.method.common.SessionManagerManager;

import java.util.Map;

/**
 * Command-line tool that adds or removes one application server entry on the dm_server_config
 * object whose name equals the repository name.
 */
public class AppServerConfig
{
    /**
     * app_server_name and app_server_uri are repeating attributes kept as parallel lists: the name
     * at index i belongs with the URI at index i.
     */
    private static final String APP_SERVER_NAME = "app_server_name";
    private static final String APP_SERVER_URI = "app_server_uri";

    /**
     * add or delete the application server specified in dm_server_config
     * 
     * @param Map
     *            : must contain the following argument
     *            (<em>docbase_name</em>) the name of the docbase
     *            (<em>user_name</em>) the name of user
     *            (<em>action</em>) the action: add or delete
     *            (<em>servlet</em>) the name of the servlet
     *            (<em>host</em>) the name of the host that application server is installed
     *            (<em>port</em>) the port number of the application server
     */

    private void usage()
    {
        System.out.println("Invalid arguments.");
        System.out.println("usage: java AppServerConfig -docbase_name <docbase> -user_name <user> -action add|delete -servlet <servlet> -host <host_name> -port <port>.");
    }

    public void updateServerConfig(Map args) throws Exception
    {
        DfMethodArgumentManager argMgr = new DfMethodArgumentManager(args);
        String docbaseName = argMgr.getString("docbase_name");
        String userName = argMgr.getString("user_name");
        // Lowercased so "ADD" or "Delete" are accepted. Host and port are not checked here.
        String action = argMgr.getString("action").toLowerCase();
        String servletName = argMgr.getString("servlet");
        String hostName = argMgr.getString("host");
        Integer portNumber = argMgr.getInt("port");

        if (action.length() == 0 || (!action.equals("add") && !action.equals("delete"))
                || servletName.length() == 0 || docbaseName.length() == 0 || userName.length() == 0)
        {
            usage();
            System.exit(1);
        }

        String actionText = new String("Adding");
        if (action.equals("delete"))
            actionText = new String("Deleting");

        System.out.println(actionText + " application server '" + servletName + "'");
        IDfSession session = SessionManagerManager.getSession(docbaseName, userName, null, null);
        try
        {
            if (action.equals("add"))
                addAppServerEntry(session, servletName, hostName, portNumber);
            else if (action.equals("delete"))
            {
                // False means the name was not found with the exact rebuilt URI at its index.
                // Nothing is changed then, and the process ends with status 1.
                if (!deleteAppServerEntry(session, servletName, hostName, portNumber))
                {
                    System.out.println("Error attempting to delete java method server entry, cannot find application server '" + servletName + "'.");
                    System.exit(1);
                }
            }
        }
        catch (DfException dfe)
        {
            System.out.println("Error attempting to " + action + " java method server entry for application server '" + servletName + "' - " + dfe.getMessage());
            System.exit(1);
        }
        finally
        {
            SessionManagerManager.release(session);
        }
    }

    /**
     * An existing name only has its URI replaced at the same index. A new name and its URI are
     * appended together, so both lists stay the same length.
     */
    private static void addAppServerEntry(IDfSession session, String servletName, String hostName, int httpPort) throws DfException
    {
        String qualification = "dm_server_config where object_name = '" + session.getDocbaseName() + "'";
        IDfSysObject serverConfigObject = (IDfSysObject) session.getObjectByQualification(qualification);

        // The URI is built before anything is changed, so a servlet name that getUri rejects ends
        // the process with the object untouched.
        String uri = getUri(hostName, Integer.toString(httpPort), servletName);

        int appServerNameIndex = serverConfigObject.findString(APP_SERVER_NAME, servletName);
        if (appServerNameIndex == -1)
        {
            serverConfigObject.appendString(APP_SERVER_NAME, servletName);
            serverConfigObject.appendString(APP_SERVER_URI, uri);
        }
        else
        {
            serverConfigObject.setRepeatingString(APP_SERVER_URI, appServerNameIndex, uri);
        }
        // Saved before the reinit request, so the saved values are in place when it runs.
        serverConfigObject.save();
        session.apiExec("reinit", null);
    }

    private static String getUri(String hostName, String httpPort, String servletName)
    {
        // The host is lowercased so that a delete matches an entry added with the host in another
        // case.
        String uri = "http://" + hostName.toLowerCase() + ":" + httpPort + "/";
        if (servletName.equals("do_method"))
        {
            uri += "DmMethods/servlet/DoMethod";
        }
        else if (servletName.equals("do_mail"))
        {
            uri += "DmMail/servlet/DoMail";
        }
        else
        {
            int iaIndex = servletName.indexOf("_");
            if (iaIndex != -1)
            {
                uri += servletName.substring(iaIndex + 1) + "/servlet/IndexAgent";
            }
            else
                System.exit(1);
        }
        return uri;
    }

    /**
     * Returns true only if this method deleted something.
     * 
     * @param session
     * @param servletName
     * @param hostName
     * @param httpPort
     * @return
     * @throws DfException
     */
    public static boolean deleteAppServerEntry(IDfSession session, String servletName, String hostName, int httpPort) throws DfException
    {
        String qualification = "dm_server_config where object_name = '" + session.getDocbaseName() + "'";
        IDfSysObject serverConfigObject = (IDfSysObject) session.getObjectByQualification(qualification);

        int appServerNameIndex = serverConfigObject.findString(APP_SERVER_NAME, servletName);
        String uri = getUri(hostName, Integer.toString(httpPort), servletName);
        int appServerUriIndex = (appServerNameIndex != -1 && uri.equals(serverConfigObject.getRepeatingString(APP_SERVER_URI, appServerNameIndex))) ? appServerNameIndex : -1;
        
        // Both must be present, with the URI paired to the name. Both are removed at the index of
        // the name.
        if (appServerNameIndex != -1 && appServerUriIndex != -1)
        {
            serverConfigObject.remove(APP_SERVER_NAME, appServerNameIndex);
            serverConfigObject.remove(APP_SERVER_URI, appServerUriIndex);
            serverConfigObject.save();
            session.apiExec("reinit", null);
            return true;
        }
        return false;
    }

    public static void main(String[] args) throws Exception
    {
        AppServerConfig jmsconf = new AppServerConfig();
        jmsconf.updateServerConfig(DfMethodArgumentManager.getArgumentsFromCommandLine(args));
    }
}
