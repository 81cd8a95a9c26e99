/*
 * Part of the stand-in for the repository server: the server methods that IDfSession.apply runs. Each takes the
 * session, the object id and the arguments by upper-case name, and answers with a collection as the server does.
 */
package stub.repository;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.common.DfException;

public class ServerMethods
{
    interface Method
    {
        IDfCollection run(Session session, String objectId, Map arguments) throws DfException;
    }

    private static final Map s_methods = new HashMap();

    static
    {
        s_methods.put("EXEC_SQL", new Method() {
            /** Runs the SQL of QUERY on the repository's database; result is T when it ran. */
            public IDfCollection run(Session session, String objectId, Map arguments)
            {
                boolean ok;
                try
                {
                    session.connection().createStatement().execute((String) arguments.get("QUERY"));
                    ok = true;
                }
                catch (SQLException e)
                {
                    session.message(e.getMessage());
                    ok = false;
                }
                return row(new String[] {"result"}, new int[] {TypedObject.BOOLEAN}, new Object[] {Boolean.valueOf(ok)});
            }
        });
        s_methods.put("LIST_SESSIONS", new Method() {
            /** The open sessions of the repository, of every client, as repeating session, user_name, session_status. */
            public IDfCollection run(Session session, String objectId, Map arguments) throws DfException
            {
                List ids = new ArrayList();
                List users = new ArrayList();
                List states = new ArrayList();
                try
                {
                    List open = Session.openSessions(session);
                    for (int i = 0; i < open.size(); i++)
                    {
                        ids.add(((String[]) open.get(i))[0]);
                        users.add(((String[]) open.get(i))[1]);
                        states.add("Active");
                    }
                }
                catch (SQLException | IOException e)
                {
                    throw new DfException("Cannot list the sessions: " + e.getMessage(), e);
                }
                return row(new String[] {"session", "user_name", "session_status"}, new int[] {TypedObject.STRING,
                        TypedObject.STRING, TypedObject.STRING}, new Object[] {ids, users, states});
            }
        });
        s_methods.put("DO_METHOD", new DoMethod());
        s_methods.put("MIGRATE_CONTENT", new MigrateContent());
        s_methods.put("FTINDEX_AGENT_ADMIN", new IndexAgentAdmin());
    }

    static IDfCollection apply(Session session, String objectId, String methodName, Map arguments)
            throws DfException
    {
        Method method = (Method) s_methods.get(methodName);
        if (method == null)
            throw new DfException("The stand-in server has no method " + methodName + ".");
        return method.run(session, objectId, arguments);
    }

    /** A one-row result; a List value makes a repeating attribute. */
    static Collection row(String[] names, int[] types, Object[] values)
    {
        boolean[] repeating = new boolean[names.length];
        List row = new ArrayList();
        for (int i = 0; i < names.length; i++)
        {
            repeating[i] = values[i] instanceof List;
            row.add(repeating[i] ? values[i] : Arrays.asList(new Object[] {values[i]}));
        }
        List rows = new ArrayList();
        rows.add(row);
        return new Collection(names, types, repeating, rows);
    }
}
