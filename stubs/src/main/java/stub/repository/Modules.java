/*
 * Part of the stand-in for the repository client library: the module registries. A repository's modules are its
 * dmc_module objects (object_name, primary_class, a_module_type: "SBO" for a service); the client's own registry
 * holds the services of the client stand-in. A module is an instance of its primary class, made with the session
 * manager when the class has such a constructor.
 */
package stub.repository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.client.IDfModuleDescriptor;
import com.seldevia.fc.client.IDfModuleRegistry;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.services.workflow.inbox.IInbox;
import com.seldevia.services.workqueue.IWorkQueueMgmt;

public class Modules
{
    private static final Map s_clientServices = new HashMap();

    static
    {
        s_clientServices.put(IInbox.class.getName(), InboxService.class.getName());
        s_clientServices.put(IWorkQueueMgmt.class.getName(), WorkQueueService.class.getName());
    }

    static class Descriptor implements IDfModuleDescriptor
    {
        private final String m_category;
        private final String m_primaryClass;

        Descriptor(String category, String primaryClass)
        {
            m_category = category;
            m_primaryClass = primaryClass;
        }

        public Category getCategory()
        {
            return new Category() {
                public String getName()
                {
                    return m_category;
                }
            };
        }

        public String getPrimaryClass()
        {
            return m_primaryClass;
        }
    }

    /** The module of that name (or primary class) in the repository, or null. */
    private static Descriptor find(Session session, String name) throws DfException
    {
        try
        {
            PreparedStatement p = session.connection().prepareStatement(
                    "SELECT a_module_type, primary_class FROM dmc_module WHERE object_name = ? OR primary_class = ?");
            p.setString(1, name);
            p.setString(2, name);
            ResultSet rs = p.executeQuery();
            return rs.next() ? new Descriptor(rs.getString(1), rs.getString(2)) : null;
        }
        catch (SQLException e)
        {
            throw new DfException("Cannot read the module registry: " + e.getMessage(), e);
        }
    }

    static IDfModuleRegistry registry(final Session session)
    {
        return new IDfModuleRegistry() {
            public IDfModuleDescriptor getModuleDescriptor(String name) throws DfException
            {
                Descriptor d = find(session, name);
                if (d == null)
                    throw new DfServiceException("The module " + name + " is not registered in repository "
                            + session.getDocbaseName() + ".");
                return d;
            }

            public IDfModuleDescriptor getServiceDescriptor(String name) throws DfException
            {
                Descriptor d = find(session, name);
                return d != null && "SBO".equals(d.getCategory().getName()) ? d : null;
            }
        };
    }

    public static IDfModuleRegistry clientRegistry()
    {
        return new IDfModuleRegistry() {
            public IDfModuleDescriptor getModuleDescriptor(String name) throws DfException
            {
                IDfModuleDescriptor d = getServiceDescriptor(name);
                if (d == null)
                    throw new DfServiceException("The client has no module " + name + ".");
                return d;
            }

            public IDfModuleDescriptor getServiceDescriptor(String name)
            {
                String className = (String) s_clientServices.get(name);
                return className == null ? null : new Descriptor("SBO", className);
            }
        };
    }

    /** A service of the client, else of a repository that the session manager has an identity for. */
    public static IDfModule newService(String name, IDfSessionManager manager) throws DfException
    {
        String className = (String) s_clientServices.get(name);
        for (Iterator it = ((SessionManager) manager).docbases().iterator(); className == null && it.hasNext();)
        {
            IDfSession session = manager.getSession((String) it.next());
            try
            {
                IDfModuleDescriptor d = registry((Session) session).getServiceDescriptor(name);
                className = d == null ? null : d.getPrimaryClass();
            }
            finally
            {
                manager.release(session);
            }
        }
        if (className == null)
            throw new DfServiceException("The service " + name + " is not registered.");
        return instantiate(className, manager);
    }

    public static IDfModule newModule(String docbaseName, String name, IDfSessionManager manager) throws DfException
    {
        IDfSession session = manager.getSession(docbaseName);
        try
        {
            return instantiate(registry((Session) session).getModuleDescriptor(name).getPrimaryClass(), manager);
        }
        finally
        {
            manager.release(session);
        }
    }

    private static IDfModule instantiate(String className, IDfSessionManager manager) throws DfException
    {
        try
        {
            Class c = Class.forName(className);
            try
            {
                return (IDfModule) c.getConstructor(new Class[] {IDfSessionManager.class}).newInstance(
                        new Object[] {manager});
            }
            catch (NoSuchMethodException e)
            {
                return (IDfModule) c.newInstance();
            }
        }
        catch (Exception e)
        {
            throw new DfServiceException("Cannot make the module " + className + ": " + e);
        }
    }
}
