/*
 * Part of the stand-in for the repository client library: a login to one repository, over its own JDBC
 * connection. Any user of dm_user may log in; passwords are not checked. A principal-mode login needs this client's
 * dm_client_rights object with principal_auth_priv (see PrivilegedDfcRegistry). traceDMCL writes the session's calls to
 * the trace file, for the whole process, as the client's trace does.
 */
package stub.repository;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfIdNotFoundException;
import com.seldevia.fc.client.DfNoServersException;
import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfModuleRegistry;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.client.IDfUser;
import com.seldevia.fc.client.security.impl.PublicIdentity;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfLoginInfo;

public class Session implements IDfSession
{
    private static PrintWriter s_trace;
    private static int s_count;
    /** Per repository name the mark of this process, and the marks' locks, held while the process runs. */
    private static final Map s_marks = new HashMap();
    private static final List s_locks = new ArrayList();

    private final String m_docbaseName;
    private final IDfLoginInfo m_loginInfo;
    private final Connection m_connection;
    private final String m_sessionId;
    private final TypedObject m_sessionConfig = new TypedObject();
    private final StringBuffer m_messages = new StringBuffer();
    private IDfSessionManager m_manager;
    private Map m_types;

    private Session(String docbaseName, IDfLoginInfo loginInfo, Connection connection)
    {
        m_docbaseName = docbaseName;
        m_loginInfo = loginInfo;
        m_connection = connection;
        m_sessionConfig.define("r_user_name", TypedObject.STRING, false);
        m_sessionConfig.define("application_code", TypedObject.STRING, true);
        ((TypedObject.Attr) m_sessionConfig.m_attrs.get("r_user_name")).values.set(0, loginInfo.getUser());
        synchronized (Session.class)
        {
            m_sessionId = sessionId(connection, ++s_count);
        }
        m_sessionConfig.define("alias_set", TypedObject.STRING, false);
        m_sessionConfig.define("_isdeadlocked", TypedObject.BOOLEAN, false);
        m_sessionConfig.define("session_id", TypedObject.ID, false);
        ((TypedObject.Attr) m_sessionConfig.m_attrs.get("session_id")).values.set(0, m_sessionId);
    }

    /** Session ids are ids of tag 01, numbered by the repository: their digits 2..7 are the repository id. */
    private static String sessionId(Connection connection, int count)
    {
        try
        {
            long number = Repository.nextNumber(connection);
            return "01" + Repository.docbaseHex(connection) + String.format("%08x", Long.valueOf(number));
        }
        catch (SQLException e)
        {
            return String.format("01%06x", Integer.valueOf(count));
        }
    }

    /** The repository is named alone or as "docbase.serverconfig", with the name of its server config. */
    public static Session open(String docbaseName, IDfLoginInfo loginInfo) throws DfServiceException
    {
        int dot = docbaseName == null ? -1 : docbaseName.indexOf('.');
        Connection c = Repository.connect(dot > 0 ? docbaseName.substring(0, dot) : docbaseName);
        try
        {
            if (dot > 0)
            {
                PreparedStatement server = c.prepareStatement("SELECT COUNT(*) FROM dm_server_config WHERE object_name = ?");
                server.setString(1, docbaseName.substring(dot + 1));
                ResultSet servers = server.executeQuery();
                servers.next();
                if (servers.getInt(1) == 0)
                {
                    c.close();
                    throw new DfNoServersException("Repository " + docbaseName + " has no such server.");
                }
                docbaseName = docbaseName.substring(0, dot);
            }
            PreparedStatement p = c.prepareStatement("SELECT COUNT(*) FROM dm_user WHERE user_name = ? OR user_os_name = ?");
            p.setString(1, loginInfo.getUser());
            p.setString(2, loginInfo.getUser());
            ResultSet rs = p.executeQuery();
            rs.next();
            if (rs.getInt(1) == 0)
            {
                c.close();
                throw new DfServiceException("Authentication failed for user " + loginInfo.getUser()
                        + " in repository " + docbaseName + ".");
            }
            if (loginInfo.isPrincipalMode())
            {
                p = c.prepareStatement("SELECT COUNT(*) FROM dm_client_rights WHERE client_id = ? AND principal_auth_priv");
                p.setString(1, new PublicIdentity().getIdentity());
                rs = p.executeQuery();
                rs.next();
                if (rs.getInt(1) == 0)
                {
                    c.close();
                    throw new DfServiceException("This client has no principal authentication privilege in repository "
                            + docbaseName + ".");
                }
            }
            Session s = new Session(docbaseName, loginInfo, c);
            s.register();
            return s;
        }
        catch (SQLException | IOException e)
        {
            throw new DfServiceException("Cannot log in to repository " + docbaseName + ": " + e.getMessage());
        }
    }

    Connection connection()
    {
        return m_connection;
    }

    void setSessionManager(IDfSessionManager manager)
    {
        m_manager = manager;
    }

    public IDfSessionManager getSessionManager()
    {
        return m_manager;
    }

    public String getDocbaseName()
    {
        return m_docbaseName;
    }

    public String getLoginUserName()
    {
        return m_loginInfo.getUser();
    }

    public IDfClient getClient()
    {
        return DfClient.getLocalClient();
    }

    public IDfTypedObject getClientConfig()
    {
        return ((DfClient) DfClient.getLocalClient()).getClientConfig();
    }

    public IDfTypedObject getSessionConfig()
    {
        return m_sessionConfig;
    }

    public String getServerVersion() throws DfException
    {
        return getServerConfig().getString("r_server_version");
    }

    /**
     * Unlike the client library, which reports the repository's actual database, this stub returns
     * the stub.dbms setting, "SQLServer" by default; the tables behind it are H2.
     */
    public String getDBMSName()
    {
        return Settings.get("stub.dbms", "SQLServer");
    }

    /** Adds a line to the messages that getMessage returns. */
    void message(String text)
    {
        synchronized (m_messages)
        {
            m_messages.append(m_messages.length() == 0 ? "" : "\n").append(text);
        }
    }

    /**
     * The level is ignored here: every message gathered since the last call is returned and then
     * cleared, whatever its severity.
     */
    public String getMessage(int level)
    {
        synchronized (m_messages)
        {
            String result = m_messages.toString();
            m_messages.setLength(0);
            return result;
        }
    }

    /**
     * The mark of this process in a repository: a file in the repository's folder "sessions" that the process keeps
     * locked while it runs ("memory" for a repository in memory, which one process holds).
     */
    private static String mark(String docbaseName) throws IOException
    {
        if (Repository.inMemory())
            return "memory";
        synchronized (s_marks)
        {
            if (!s_marks.containsKey(docbaseName))
            {
                File dir = new File(Repository.dataDir(docbaseName), "sessions");
                dir.mkdirs();
                File file = File.createTempFile("process", ".lock", dir);
                file.deleteOnExit();
                s_locks.add(new RandomAccessFile(file, "rw").getChannel().lock());
                s_marks.put(docbaseName, file.getName());
            }
            return (String) s_marks.get(docbaseName);
        }
    }

    /** Whether the process of a mark runs: its file is locked. */
    private static boolean running(String docbaseName, String mark) throws IOException
    {
        if (mark.equals(mark(docbaseName)))
            return true;
        File file = new File(new File(Repository.dataDir(docbaseName), "sessions"), mark);
        if (!file.exists())
            return false;
        RandomAccessFile f = new RandomAccessFile(file, "rw");
        FileLock lock = f.getChannel().tryLock();
        f.close();
        if (lock == null)
            return true;
        file.delete();
        return false;
    }

    /** Lists the login in dmi_session, under the mark of this process. */
    private void register() throws SQLException, IOException
    {
        PreparedStatement p = m_connection.prepareStatement("INSERT INTO dmi_session (process, session_id, user_name) "
                + "VALUES (?, ?, ?)");
        p.setString(1, mark(m_docbaseName));
        p.setString(2, m_sessionId);
        p.setString(3, m_loginInfo.getUser());
        p.execute();
    }

    /**
     * The sessions of the repository that the running clients hold open, as {session id, user}; the rows of
     * processes that ended are dropped.
     */
    static List openSessions(Session session) throws SQLException, IOException
    {
        List result = new ArrayList();
        Map running = new HashMap();
        ResultSet rs = session.m_connection.createStatement().executeQuery("SELECT process, session_id, user_name FROM "
                + "dmi_session ORDER BY session_id");
        while (rs.next())
        {
            String mark = rs.getString(1);
            if (!running.containsKey(mark))
                running.put(mark, Boolean.valueOf(running(session.m_docbaseName, mark)));
            if (((Boolean) running.get(mark)).booleanValue())
                result.add(new String[] {rs.getString(2), rs.getString(3)});
        }
        PreparedStatement p = session.m_connection.prepareStatement("DELETE FROM dmi_session WHERE process = ?");
        for (Iterator it = running.keySet().iterator(); it.hasNext();)
        {
            String mark = (String) it.next();
            if (!((Boolean) running.get(mark)).booleanValue())
            {
                p.setString(1, mark);
                p.execute();
            }
        }
        return result;
    }

    String getSessionId()
    {
        return m_sessionId;
    }

    public void beginTrans() throws DfException
    {
        try
        {
            if (!m_connection.getAutoCommit())
                throw new DfException("A transaction is active already.");
            m_connection.setAutoCommit(false);
        }
        catch (SQLException e)
        {
            throw new DfException("Cannot begin a transaction: " + e.getMessage(), e);
        }
    }

    public void commitTrans() throws DfException
    {
        endTrans(true);
    }

    public void abortTrans() throws DfException
    {
        endTrans(false);
    }

    private void endTrans(boolean commit) throws DfException
    {
        try
        {
            if (m_connection.getAutoCommit())
                throw new DfException("No transaction is active.");
            if (commit)
                m_connection.commit();
            else
                m_connection.rollback();
            m_connection.setAutoCommit(true);
        }
        catch (SQLException e)
        {
            throw new DfException("Cannot end the transaction: " + e.getMessage(), e);
        }
    }

    public boolean isTransactionActive() throws DfException
    {
        try
        {
            return !m_connection.getAutoCommit();
        }
        catch (SQLException e)
        {
            throw new DfException(e.getMessage(), e);
        }
    }

    /** The type, or null when the repository has no such type. */
    public IDfType getType(String typeName) throws DfException
    {
        return typeOrNull(typeName);
    }

    public IDfUser getUser(String userName) throws DfException
    {
        String name = userName == null ? m_loginInfo.getUser() : userName;
        return (IDfUser) getObjectByQualification("dm_user where user_name = '" + name.replace("'", "''") + "'");
    }

    public IDfUser getUserByLoginName(String loginDomain, String loginName) throws DfException
    {
        return (IDfUser) getObjectByQualification("dm_user where user_os_name = '" + loginName.replace("'", "''")
                + "' or user_name = '" + loginName.replace("'", "''") + "'");
    }

    public IDfFolder getFolderByPath(String folderPath) throws DfException
    {
        return (IDfFolder) getObjectByQualification("dm_folder where any r_folder_path = '"
                + folderPath.replace("'", "''") + "'");
    }

    /**
     * This stub does less than the client library, which hands API commands to the server. Here
     * only "reinit" is accepted, and it does nothing beyond the trace line. Any other command
     * throws.
     */
    public boolean apiExec(String command, String arguments) throws DfException
    {
        trace("apiExec " + command + " " + arguments);
        if (!"reinit".equalsIgnoreCase(command))
            throw new DfException("The stand-in server does not run the command '" + command + "'.");
        return true;
    }

    public IDfCollection apply(String objectId, String methodName, IDfList argumentNames, IDfList dataTypes,
            IDfList values) throws DfException
    {
        trace("apply " + methodName + " " + objectId + " " + argumentNames + " " + values);
        Map arguments = new HashMap();
        for (int i = 0; argumentNames != null && i < argumentNames.getCount(); i++)
            arguments.put(argumentNames.getString(i).toUpperCase(), values.getString(i));
        try
        {
            return ServerMethods.apply(this, objectId, methodName.toUpperCase(), arguments);
        }
        catch (DfException e)
        {
            message(e.getMessage());
            throw e;
        }
    }
    public IDfLoginInfo getLoginInfo()
    {
        return m_loginInfo;
    }

    Repository.Type type(String name) throws DfException
    {
        Repository.Type t = typeOrNull(name);
        if (t == null)
            throw new DfException("Type '" + name + "' does not exist.");
        return t;
    }

    private Repository.Type typeOrNull(String name) throws DfException
    {
        try
        {
            if (m_types == null || !m_types.containsKey(name))
                m_types = Repository.types(m_connection);
        }
        catch (SQLException e)
        {
            throw new DfException("Cannot read the types: " + e.getMessage(), e);
        }
        return (Repository.Type) m_types.get(name == null ? null : name.toLowerCase());
    }

    /** Runs DQL; after a type change the types are read again. */
    public Collection query(String dql) throws DfException
    {
        trace("query " + dql);
        Collection result = Dql.execute(m_connection, dql);
        if (!dql.trim().toLowerCase().startsWith("select"))
            m_types = null;
        return result;
    }

    public IDfPersistentObject getObject(IDfId id) throws DfException
    {
        String typeName = null;
        try
        {
            PreparedStatement p = m_connection.prepareStatement("SELECT r_object_type FROM dmi_object_type WHERE r_object_id = ?");
            p.setString(1, id == null ? "" : id.getId());
            ResultSet rs = p.executeQuery();
            if (rs.next())
                typeName = rs.getString(1);
            rs.close();
        }
        catch (SQLException e)
        {
            throw new DfException("Cannot read object " + id + ": " + e.getMessage(), e);
        }
        if (typeName == null)
            throw new DfIdNotFoundException("Object " + id + " does not exist in repository " + m_docbaseName + ".");
        trace("get " + typeName + " " + id);
        PersistentObject o = object(type(typeName), id.getId(), false);
        o.load();
        return o;
    }

    private PersistentObject object(Repository.Type type, String id, boolean isNew) throws DfException
    {
        PersistentObject workflowObject = Workflows.object(this, type, id, isNew);
        if (workflowObject != null)
            return workflowObject;
        if (type.isTypeOf("dm_sysobject"))
            return new SysObject(this, type, id, isNew);
        if (type.isTypeOf("dm_user"))
            return new User(this, type, id, isNew);
        if (type.isTypeOf("dmr_content"))
            return new Content(this, type, id, isNew);
        if (type.isTypeOf("dm_format"))
            return new Format(this, type, id, isNew);
        if (type.isTypeOf("dmi_queue_item"))
            return new QueueItem(this, type, id, isNew);
        return new PersistentObject(this, type, id, isNew);
    }

    public IDfPersistentObject getObjectByQualification(String qualification) throws DfException
    {
        IDfId id = getIdByQualification(qualification);
        return id.isNull() ? null : getObject(id);
    }

    public IDfId getIdByQualification(String qualification) throws DfException
    {
        IDfCollection c = query("select r_object_id from " + qualification);
        IDfId id = c.next() ? c.getId("r_object_id") : DfId.DF_NULLID;
        c.close();
        return id;
    }

    public IDfPersistentObject newObject(String typeName) throws DfException
    {
        Repository.Type type = type(typeName);
        try
        {
            PersistentObject o = object(type, Repository.newId(m_connection, type), true);
            trace("new " + typeName + " " + o.getObjectIdString());
            return o;
        }
        catch (SQLException e)
        {
            throw new DfException("Cannot make a new " + typeName + ": " + e.getMessage(), e);
        }
    }

    private IDfTypedObject first(String typeName) throws DfException
    {
        IDfId id = getIdByQualification(typeName + " order by r_object_id");
        if (id.isNull())
            throw new DfException("Repository " + m_docbaseName + " has no " + typeName + ".");
        return getObject(id);
    }

    public IDfTypedObject getServerConfig() throws DfException
    {
        return first("dm_server_config");
    }

    public IDfTypedObject getDocbaseConfig() throws DfException
    {
        return first("dm_docbase_config");
    }

    public void traceDMCL(int level, String traceFile) throws DfException
    {
        synchronized (Session.class)
        {
            if (s_trace != null)
                s_trace.close();
            s_trace = null;
            boolean on = level > 0 && traceFile != null && traceFile.length() > 0;
            try
            {
                if (on)
                    s_trace = new PrintWriter(new FileWriter(traceFile, true), true);
            }
            catch (IOException e)
            {
                throw new DfException("Cannot open trace file " + traceFile + ": " + e.getMessage(), e);
            }
            ((TypedObject) getClientConfig()).setString("r_trace_file", on ? traceFile : "");
        }
    }

    void trace(String call)
    {
        synchronized (Session.class)
        {
            if (s_trace != null)
                s_trace.println(new Date() + " " + m_docbaseName + " " + m_loginInfo.getUser() + ": " + call);
        }
    }

    /** The session's open transaction is rolled back, and its row in dmi_session dropped. */
    public void disconnect() throws DfException
    {
        try
        {
            if (!m_connection.isClosed())
            {
                if (!m_connection.getAutoCommit())
                {
                    m_connection.rollback();
                    m_connection.setAutoCommit(true);
                }
                PreparedStatement p = m_connection.prepareStatement("DELETE FROM dmi_session WHERE session_id = ?");
                p.setString(1, m_sessionId);
                p.execute();
            }
            m_connection.close();
        }
        catch (SQLException e)
        {
            throw new DfException("Cannot disconnect: " + e.getMessage(), e);
        }
    }

    public boolean isConnected()
    {
        try
        {
            return !m_connection.isClosed();
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    public IDfModuleRegistry getModuleRegistry()
    {
        return Modules.registry(this);
    }

    /** Any user of dm_user may have a ticket; tickets are not checked, as passwords are not. */
    public String getLoginTicketForUser(String userName) throws DfException
    {
        if (getUser(userName) == null)
            throw new DfException("There is no user " + userName + " in repository " + m_docbaseName + ".");
        return "DM_TICKET=" + java.util.UUID.randomUUID();
    }

    public String resolveAlias(IDfId objectId, String alias) throws DfException
    {
        String name = alias.startsWith("%") ? alias.substring(1) : alias;
        int dot = name.indexOf('.');
        List sets = new ArrayList();
        if (dot > 0)
            sets.add("object_name = '" + name.substring(0, dot).replace("'", "''") + "'");
        else
        {
            IDfPersistentObject o = objectId == null || objectId.isNull() ? null : getObject(objectId);
            if (o != null && o.hasAttr("r_alias_set_id") && !o.getId("r_alias_set_id").isNull())
                sets.add("r_object_id = '" + o.getId("r_alias_set_id") + "'");
            if (m_sessionConfig.getString("alias_set").length() > 0)
                sets.add("object_name = '" + m_sessionConfig.getString("alias_set").replace("'", "''") + "'");
        }
        String aliasName = dot > 0 ? name.substring(dot + 1) : name;
        for (int i = 0; i < sets.size(); i++)
        {
            IDfPersistentObject set = getObjectByQualification("dm_alias_set where " + sets.get(i));
            int index = set == null ? -1 : set.findString("alias_name", aliasName);
            if (index >= 0)
                return set.getRepeatingString("alias_value", index);
        }
        throw new DfException("The alias " + alias + " cannot be resolved.");
    }
}
