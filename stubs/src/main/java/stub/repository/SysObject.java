/*
 * Part of the stand-in for the repository client library: an object of dm_sysobject or a subtype. Content given by
 * setFileEx is copied into the repository's content folder on save and described by a dmr_content object. A
 * replica (i_is_replica) is refreshed from i_replica_source_id of the repository i_replica_source_docbase.
 */
package stub.repository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.distributed.replica.IDfReplica;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

public class SysObject extends PersistentObject implements IDfDocument, IDfFolder, IDfReplica
{
    /** Pending content: file name, format and page of each setFileEx since the last save. */
    private final List m_files = new ArrayList();

    SysObject(Session session, Repository.Type type, String id, boolean isNew)
    {
        super(session, type, id, isNew);
    }

    public String getObjectName() throws DfException
    {
        return getString("object_name");
    }

    public void setObjectName(String name) throws DfException
    {
        setString("object_name", name);
    }

    public void setACLDomain(String domain) throws DfException
    {
        setString("acl_domain", domain);
    }

    public void setACLName(String name) throws DfException
    {
        setString("acl_name", name);
    }

    public void setGroupName(String name) throws DfException
    {
        setString("group_name", name);
    }

    public void setGroupPermit(int permit) throws DfException
    {
        setInt("group_permit", permit);
    }

    public void setWorldPermit(int permit) throws DfException
    {
        setInt("world_permit", permit);
    }

    public void setFullText(boolean fullText) throws DfException
    {
        setBoolean("a_full_text", fullText);
    }

    public void setStorageType(String storageName) throws DfException
    {
        setString("a_storage_type", storageName);
    }

    public void link(String folderPath) throws DfException
    {
        IDfId folder = m_session.getIdByQualification("dm_folder where any r_folder_path = '"
                + folderPath.replace("'", "''") + "'");
        if (folder.isNull())
            throw new DfException("Folder '" + folderPath + "' does not exist.");
        appendString("i_folder_id", folder.getId());
    }

    public void setFileEx(String fileName, String formatName, int pageNumber, String otherFile) throws DfException
    {
        if (!new File(fileName).isFile())
            throw new DfException("File '" + fileName + "' does not exist.");
        m_files.add(new Object[] {fileName, formatName, Integer.valueOf(pageNumber)});
        setString("a_content_type", formatName);
    }

    public void save() throws DfException
    {
        if (isInstanceOf("dm_folder") && getValueCount("r_folder_path") == 0)
            for (int i = 0; i < getValueCount("i_folder_id"); i++)
                appendString("r_folder_path", ((SysObject) m_session.getObject(getRepeatingId("i_folder_id", i)))
                        .getRepeatingString("r_folder_path", 0) + "/" + getObjectName());
        super.save();
        for (int i = 0; i < m_files.size(); i++)
        {
            Object[] f = (Object[]) m_files.get(i);
            storeContent((String) f[0], (String) f[1], ((Integer) f[2]).intValue());
        }
        if (!m_files.isEmpty())
        {
            m_files.clear();
            super.save();
        }
    }

    /** Copies the file into the content folder; the page's dmr_content object is made or replaced. */
    private void storeContent(String fileName, String format, int page) throws DfException
    {
        IDfPersistentObject content = m_session.getObjectByQualification("dmr_content where any parent_id = '"
                + getObjectIdString() + "' and any page = " + page);
        if (content == null)
        {
            content = m_session.newObject("dmr_content");
            content.appendString("parent_id", getObjectIdString());
            content.appendString("page", String.valueOf(page));
            setInt("r_page_cnt", getInt("r_page_cnt") + 1);
        }
        File stored = new File(Repository.dataDir(m_session.getDocbaseName()), "content" + File.separator
                + content.getObjectId().getId() + "." + format);
        try
        {
            stored.getParentFile().mkdirs();
            Files.copy(new File(fileName).toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new DfException("Cannot store the content of " + describe() + ": " + e.getMessage(), e);
        }
        content.setString("full_format", format);
        content.setString("set_file", stored.getPath());
        content.setInt("content_size", (int) stored.length());
        ((TypedObject) content).set("set_time", 0, new Date());
        content.save();
        setInt("r_content_size", (int) stored.length());
    }

    public boolean isCheckedOut() throws DfException
    {
        return getString("r_lock_owner").length() > 0;
    }

    /** The lock is stored at once, as the server does. */
    public void checkout() throws DfException
    {
        String user = m_session.getLoginInfo().getUser();
        if (isCheckedOut() && !getString("r_lock_owner").equals(user))
            throw new DfException(describe() + " is checked out by " + getString("r_lock_owner") + ".");
        Date now = new Date();
        try
        {
            PreparedStatement p = m_session.connection().prepareStatement("UPDATE " + m_type.name
                    + "_s SET r_lock_owner = ?, r_lock_date = ? WHERE r_object_id = ?");
            p.setString(1, user);
            p.setTimestamp(2, new Timestamp(now.getTime()));
            p.setString(3, getObjectIdString());
            p.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new DfException("Cannot check out " + describe() + ": " + e.getMessage(), e);
        }
        ((Attr) m_attrs.get("r_lock_owner")).values.set(0, user);
        ((Attr) m_attrs.get("r_lock_date")).values.set(0, now);
    }

    /** The stand-in keeps no versions: the object is saved in place and unlocked. */
    public IDfId checkin(boolean keepLock, String versionLabels) throws DfException
    {
        if (!isCheckedOut())
            throw new DfException(describe() + " is not checked out.");
        if (!keepLock)
        {
            setString("r_lock_owner", "");
            set("r_lock_date", 0, null);
        }
        save();
        return getObjectId();
    }

    public void refreshReplica(boolean checkSource, boolean deep, boolean force) throws DfException
    {
        if (!getBoolean("i_is_replica"))
            throw new DfException(describe() + " is not a replica.");
        String docbase = getString("i_replica_source_docbase");
        boolean local = docbase.length() == 0 || docbase.equals(m_session.getDocbaseName());
        Session source = local ? m_session : Session.open(docbase, m_session.getLoginInfo());
        try
        {
            SysObject original;
            try
            {
                original = (SysObject) source.getObject(getId("i_replica_source_id"));
            }
            catch (DfException e)
            {
                if (checkSource)
                    throw e;
                return;
            }
            if (!force && getTime("r_modify_date").compareTo(original.getTime("r_modify_date")) >= 0)
                return;
            for (int i = 0; i < original.m_type.names.size(); i++)
            {
                String name = (String) original.m_type.names.get(i);
                if (hasAttr(name) && !name.startsWith("i_") && !name.startsWith("r_lock") && !name.equals("r_page_cnt"))
                {
                    Attr a = attr(name);
                    a.values.clear();
                    a.values.addAll(original.attr(name).values);
                }
            }
            if (deep)
            {
                IDfCollection pages = source.query("select page, set_file, full_format from dmr_content where any "
                        + "parent_id = '" + original.getObjectIdString() + "'");
                while (pages.next())
                    setFileEx(pages.getString("set_file"), pages.getString("full_format"), pages.getInt("page"), null);
                pages.close();
            }
            save();
        }
        finally
        {
            if (!local)
                source.disconnect();
        }
    }

    public void setSubject(String subject) throws DfException
    {
        setString("subject", subject);
    }

    public void lock() throws DfException
    {
        checkout();
    }

    public IDfId queue(String queueOwner, String event, int priority, boolean sendMail, IDfTime dueDate,
            String message) throws DfException
    {
        PersistentObject item = (PersistentObject) m_session.newObject("dmi_queue_item");
        item.setString("name", queueOwner);
        item.setString("event", event);
        item.setInt("priority", priority);
        item.setString("message", message);
        item.setId("item_id", getObjectId());
        item.setString("item_name", getObjectName());
        item.setString("item_type", m_type.name);
        item.setTime("date_sent", new DfTime());
        item.setTime("due_date", dueDate);
        item.setString("sent_by", m_session.getLoginInfo().getUser());
        item.save();
        return item.getObjectId();
    }
}
