/*
 * Part of the stand-in for the content-transfer and caching servers, which are not rebuilt: a content "sent" to the
 * cache of a network location is copied to <repository folder>/acs/cache/<location>/<content id>.<format>, with
 * the time it expires (milliseconds since 1970) in a file of the same name and ".expires".
 */
package stub.acs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.operations.IDfOperationError;
import com.seldevia.operations.IDfOperationNode;
import com.seldevia.operations.IDfPredictiveCachingNode;
import com.seldevia.operations.IDfPredictiveCachingOperation;

import stub.repository.Repository;
import stub.repository.Session;

public class PredictiveCachingOperation implements IDfPredictiveCachingOperation
{
    private final List m_nodes = new ArrayList();
    private IDfList m_locations = new DfList();
    private IDfList m_errors = new DfList();
    private int m_minimumSize;
    private long m_timeToLive;

    static class Node implements IDfPredictiveCachingNode
    {
        final IDfSysObject object;
        String format;
        int page;
        String pageModifier;

        Node(IDfSysObject object)
        {
            this.object = object;
        }

        public IDfId getId()
        {
            try
            {
                return object.getObjectId();
            }
            catch (DfException e)
            {
                throw new IllegalStateException(e);
            }
        }

        public void setFormat(String format)
        {
            this.format = format;
        }

        public void setContentPageNumber(int page)
        {
            this.page = page;
        }

        public void setPageModifier(String pageModifier)
        {
            this.pageModifier = pageModifier;
        }
    }

    public IDfOperationNode add(Object object) throws DfException
    {
        Node node = new Node((IDfSysObject) object);
        m_nodes.add(node);
        return node;
    }

    public void setNetworkLocationIds(IDfList networkLocationIds)
    {
        m_locations = networkLocationIds;
    }

    public void setMinimumContentSize(int bytes)
    {
        m_minimumSize = bytes;
    }

    public void setTimeToLive(long milliseconds)
    {
        m_timeToLive = milliseconds;
    }

    public boolean execute() throws DfException
    {
        m_errors = new DfList();
        for (int i = 0; i < m_nodes.size(); i++)
        {
            final Node node = (Node) m_nodes.get(i);
            try
            {
                cache(node);
            }
            catch (final DfException e)
            {
                m_errors.append(new IDfOperationError() {
                    public int getErrorCode()
                    {
                        return 1;
                    }

                    public String getMessage()
                    {
                        return e.getMessage();
                    }

                    public IDfOperationNode getNode()
                    {
                        return node;
                    }

                    public DfException getException()
                    {
                        return e;
                    }
                });
            }
        }
        return m_errors.getCount() == 0;
    }

    private void cache(Node node) throws DfException
    {
        Session session = (Session) node.object.getSession();
        IDfCollection c = session.query("select r_object_id, set_file, content_size from dmr_content where any "
                + "parent_id = '" + node.getId().getId() + "' and any page = " + node.page + " and full_format = '"
                + (node.format == null ? "" : node.format.replace("'", "''")) + "'" + (node.pageModifier == null
                || node.pageModifier.length() == 0 ? " and (page_modifier is null or any page_modifier = '')"
                : " and any page_modifier = '" + node.pageModifier.replace("'", "''") + "'"));
        try
        {
            if (!c.next())
                throw new DfException("No " + node.format + " content at page " + node.page + " of " + node.getId() + ".");
            if (c.getInt("content_size") < m_minimumSize)
                return;
            for (int i = 0; i < m_locations.getCount(); i++)
            {
                File dir = new File(Repository.dataDir(session.getDocbaseName()), "acs" + File.separator + "cache"
                        + File.separator + m_locations.getString(i));
                dir.mkdirs();
                File cached = new File(dir, c.getString("r_object_id") + "." + node.format);
                Files.copy(new File(c.getString("set_file")).toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.write(new File(dir, cached.getName() + ".expires").toPath(),
                        String.valueOf(System.currentTimeMillis() + m_timeToLive).getBytes());
            }
        }
        catch (IOException e)
        {
            throw new DfException("Cannot cache the content of " + node.getId() + ": " + e.getMessage(), e);
        }
        finally
        {
            c.close();
        }
    }

    public IDfList getErrors()
    {
        return m_errors;
    }
}
