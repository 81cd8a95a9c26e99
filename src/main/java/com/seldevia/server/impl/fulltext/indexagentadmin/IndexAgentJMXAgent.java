/*
 * Starts a JMX management endpoint for an index agent. The constructor finds the repository name,
 * reads the agent name, MBean type, host and port from ConfigXmlFileReader, and creates a
 * dedicated MBeanServer. It then registers the IndexAgentMBean singleton there and starts an RMI
 * connector server, which can only start once startRMIRegistry has a registry on the configured
 * port, because the connector binds itself there under "indexagent". Each remote client must pass
 * the inner authenticator, which logs in to the repository with the given user name and password,
 * requires a superuser, and hands the session manager to the same MBean held in m_indexAgentMBean.
 */
package com.seldevia.server.impl.fulltext.indexagentadmin;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfUser;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.DfLoginInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

/**
 *
 * The IndexAgentJMXAgent class retrieves a MBeanServer for creating MBeans inside it.
 */
public class IndexAgentJMXAgent
{
    /**
     * Created in the constructor; the MBean is registered in this server and the connector server
     * exposes exactly this server.
     */
    protected MBeanServer m_mbs = null;
    /**
     * Obtained once in the constructor and shared with the authenticator, which calls connect on
     * it after each successful login.
     */
    private IndexAgentMBean m_indexAgentMBean = null;
    /**
     * The configured instance name with each colon turned into a pipe, plus " JMX Agent";
     * registerMBean uses it as the ObjectName domain, where a colon would end the domain early,
     * e.g. "srv:1" gives "srv|1 JMX Agent".
     */
    private String m_strAgentName = null;
    /**
     * Repository that the authenticator logs in to; set from the argument, or from AdminAgent when
     * the argument is null or empty.
     */
    private String m_strDocbase = null;

    /**
     * Constructor for the IndexAgentJMXAgent class.
     *
     * @param strDocbase Name of the repository.
     */
    public IndexAgentJMXAgent(String strDocbase) throws Exception
    {
        // Initialize variables
        if (strDocbase == null || strDocbase.length() <= 0)
        {
            // A null or empty argument means the repository name comes from the AdminAgent
            // singleton instead.
            AdminAgent adminAgent = AdminAgent.getInstance();
            m_strDocbase = adminAgent.getRepositoryName();
        }
        else
            m_strDocbase = strDocbase;

        // All connection settings come from the configuration singleton; the same host and port
        // feed both the logged URL and initConnectorServer.
        ConfigXmlFileReader config = ConfigXmlFileReader.getInstance();
        String strName = config.getAgentInstanceName();
        String strType = config.getAgentInstanceMBeanType();
        m_strAgentName = strName.replace(":", "|") + " JMX Agent";
        String strHost = config.getAgentInstanceHost();
        int intPort = config.getAgentInstanceJMXPort();

        String strMessage = m_strAgentName + " starting...";
        DfLogger.info(this, strMessage, new String[0], null);
        // Logged before anything is started, so it appears even when the connector start later
        // fails.
        strMessage = "<> JMX Service URL: service:jmx:rmi:///jndi/rmi://" + strHost + ":" + intPort + "/indexagent";
        DfLogger.info(this, strMessage, new String[0], null);

        // Create a dedicated MBeanServer for this agent
        m_mbs = MBeanServerFactory.createMBeanServer(strName + m_strAgentName);

        if (m_mbs != null)
        {
            try
            {
                // A failure here is logged as fatal but not rethrown; construction still goes on
                // to registration and connector start.
                if (m_indexAgentMBean == null)
                    m_indexAgentMBean = IndexAgentMBean.getInstance(strDocbase);
            }
            catch(Exception e)
            {
                DfLogger.fatal(this, "IndexAgentMBean Exception", new String[0], e);
            }

            // Register the index agent MBean to the MBean server.
            registerMBean(m_indexAgentMBean, strName, strType);

            // Create/get connector server and start it.
            initConnectorServer(strHost, intPort);
        }
        else
        {
            // Throwing here ends construction, so no connector is started without an MBean server.
            DfLogger.fatal(this, "Unable to get MBean Server", new String[0], null);
            throw new Exception("Unable to get MBean Server");
        }
    }

    /**
     * Initialize the connector server.
     */
    private void initConnectorServer(String strHost, int intPort)
    {
        // Order matters: the registry on intPort has to be running before cs.start() binds the
        // connector under the name "indexagent" in it. Any failure is printed and rethrown, so
        // the constructor does not return when no connector is listening.
        try
        {
            JMXConnectorServer cs = null;

            // Start the RMI registry
            startRMIRegistry(intPort);

            Map<String, Object> env = new HashMap<String, Object>();
            // Each new client connection goes through DctmJMXAuthenticator; a SecurityException
            // from it refuses the connection.
            env.put(JMXConnectorServer.AUTHENTICATOR, new DctmJMXAuthenticator());

            // Create an RMI connector server based on the service URL
            String strJmxUrl = "service:jmx:rmi:///jndi/rmi://" + strHost + ":" + intPort + "/indexagent";
            JMXServiceURL jmxurl = new JMXServiceURL(strJmxUrl);
            DfLogger.info(this, "- JMXURL: " + jmxurl.toString(), new String[0], null);
            // The connector serves m_mbs, the dedicated server, not the platform MBean server.
            cs = JMXConnectorServerFactory.newJMXConnectorServer(jmxurl, env, m_mbs);

            // Start the JMX connector server
            cs.start();
            DfLogger.info(this, "- JMX Connector started...", new String[0], null);
        }
        catch (MalformedURLException me)
        {
            me.printStackTrace();
            throw new IllegalStateException("Unable to start JMX connector server", me);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            throw new IllegalStateException("Unable to start JMX connector server", ioe);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new IllegalStateException("Unable to start JMX connector server", e);
        }

        return;
    }

    /**
     * Starts the RMI registry on the server, if it hasn't been started.
     */
    private boolean startRMIRegistry(int intPort) throws RemoteException
    {
        boolean blnIsRegistryStarted = false;
        Registry registry = null;

        try
        {
            // Attempting to start a new RMI registry.
            DfLogger.info(this, "Starting RMI Registry for port: " + intPort, new String[0], null);
            // createRegistry throws a RemoteException when the port is already in use, for example
            // when a registry is already running there.
            registry = LocateRegistry.createRegistry(intPort);
            if (registry != null) { blnIsRegistryStarted = true; } else { blnIsRegistryStarted = false; }
        }
        catch(RemoteException e)
        {
            // Starting new RMI registry failed, will get the existing registry instead.
            DfLogger.info(this, "Unable to create the RMI Registry for port: " + intPort + ", will try to reuse the existing one", new String[0], null);
            // getRegistry only builds a local reference to the registry on this host and port and
            // does not contact it, so this branch reports true even if nothing is listening; a
            // missing registry only shows up when cs.start() binds.
            registry = LocateRegistry.getRegistry(intPort);
            if (registry != null) { blnIsRegistryStarted = true; } else { blnIsRegistryStarted = false; }
        }

        return blnIsRegistryStarted;
    }

    /**
     * Registers the specified MBean with m_mbs.
     */
    private void registerMBean(IndexAgentMBean indexAgentMBean, String strName, String strType)
    {
        try
        {
            // Unquoted ObjectName values may not contain colons, so they become pipes, matching
            // the domain held in m_strAgentName.
            strName = strName.replaceAll(":", "|");

            // For configured name "srv:1" and type T this gives "srv|1 JMX
            // Agent:name=srv|1,type=T".
            String strObjectName = m_strAgentName + ":name=" + strName + ",type=" + strType;

            //create Instance Name
            ObjectName objectName = new ObjectName(strObjectName);

            // register MBean
            m_mbs.registerMBean(indexAgentMBean, objectName);
            DfLogger.info(this, "- created " + strObjectName, new String[0], null);
        }
        catch (MalformedObjectNameException me)
        {
            // Every registration failure is printed and swallowed, so the constructor still starts
            // the connector even when the MBean is not registered.
            me.printStackTrace();
        }
        catch (InstanceAlreadyExistsException ie)
        {
            ie.printStackTrace();
        }
        catch (NotCompliantMBeanException ne)
        {
            ne.printStackTrace();
        }
        catch (MBeanRegistrationException mre)
        {
            mre.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Inner class that authenticates the credentials.
     */
    private class DctmJMXAuthenticator implements JMXAuthenticator
    {
        /**
         * Receives the credentials object the client supplied, which must be a String[] holding
         * user name then password.
         */
        public Subject authenticate(Object credentials)
        {
            String strUsername = null;
            String strPassword = null;
            IDfSession session = null;

			if (credentials == null)
                throw new SecurityException("Credentials required");

            if (!(credentials instanceof String[]))
                throw new SecurityException("Credentials should be String[]");

            final String[] strCredentials = (String[]) credentials;

            // Only the first two entries are read; a longer array is accepted.
            if (strCredentials.length < 2)
                throw new SecurityException("Invalid credentials");

            // The user name also becomes the JMXPrincipal of the returned read-only Subject, which
            // carries no credentials.
            strUsername = strCredentials[0];
            strPassword = strCredentials[1];

            try
            {
                // Authenticate against the repository
                DfLoginInfo loginInfo = new DfLoginInfo();
                loginInfo.setUser(strUsername);
                loginInfo.setPassword(strPassword);
                // Each authentication builds its own session manager, so one client's identity is
                // never set on another client's manager.
                IDfClient client = DfClient.getLocalClient();
                IDfSessionManager sessionManager = client.newSessionManager();
                sessionManager.setIdentity(m_strDocbase, loginInfo);
                // Wrong credentials throw here, and the catch below turns that into "Invalid
                // credentials".
                sessionManager.authenticate(m_strDocbase);
                session = sessionManager.getSession(m_strDocbase);

                // Check user is superuser
				IDfUser user = session.getUserByLoginName(null, strUsername);
                // The SecurityException thrown in this branch is caught below as well, so a valid
                // login without superuser rights also ends as "Invalid credentials"; disconnecting
                // first lets the isConnected check in the catch skip a second disconnect.
                if (!user.isSuperUser())
                {
                	session.disconnect();
                    throw new SecurityException("Must be superuser in repository: " + m_strDocbase);
                }

				// The MBean gets this login's session manager, and the session is released back to
				// that manager rather than disconnected.
				m_indexAgentMBean.connect(sessionManager);
				sessionManager.release(session);
            }
            catch (Exception e)
            {
                // Errors from disconnect are ignored so cleanup cannot replace the
                // SecurityException below.
                if (session != null && session.isConnected())
                {
                    try
                    {
                        session.disconnect();
                    }
                    catch (Exception e1)
                    {
                    }
                }

                // No cause is attached, so a bad password, a failed session or missing superuser
                // rights all look the same to the client.
                throw new SecurityException("Invalid credentials");
            }

            // Return the subject.
            return new Subject(true, Collections.singleton(new JMXPrincipal(strUsername)), Collections.emptySet(), Collections.emptySet());
        }
    }
}
