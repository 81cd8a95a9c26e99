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
import com.seldevia.fc.client.IDfVirtualDocument;
import com.seldevia.fc.client.distributed.replica.IDfReplica;
import com.seldevia.fc.client.internal.ISysObjectInternal;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

/**
 * Serves documents, folders, replicas and virtual documents, with attributes kept through the
 * inherited persistence. setFileEx only checks that the file exists and queues it. save stores the
 * object, copies each queued file into the repository's content folder with one dmr_content object
 * per page, then saves again so the page count and size are recorded. A folder saved without paths
 * gets one path for each folder it is linked to. checkout writes the lock straight to the type's
 * table. Lifecycle moves pick states from the policy's lists by index and save r_current_state.
 */
public class SysObject extends PersistentObject implements IDfDocument, IDfFolder, IDfReplica, IDfVirtualDocument,
        ISysObjectInternal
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

    /** The folder given by its path or id; linking to a folder twice is refused. */
    public void link(String folderPath) throws DfException
    {
        IDfId folder = folderId(folderPath);
        if (findId("i_folder_id", folder) >= 0)
            throw new DfException("[DM_SYSOBJECT_E_ALREADY_LINKED] " + describe() + " is linked to " + folderPath
                    + " already.");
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
        content.setId("format", m_session.getIdByQualification("dm_format where name = '" + format.replace("'", "''") + "'"));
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

    public boolean isVirtualDocument() throws DfException
    {
        return getBoolean("r_is_virtual_doc");
    }

    public IDfVirtualDocument asVirtualDocument(String lateBindingValue, boolean followAssembly)
    {
        return this;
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

    private IDfId folderId(String folderSpec) throws DfException
    {
        IDfId folder = m_session.getIdByQualification(new DfId(folderSpec).isObjectId()
                ? "dm_folder where r_object_id = '" + folderSpec + "'"
                : "dm_folder where any r_folder_path = '" + folderSpec.replace("'", "''") + "'");
        if (folder.isNull())
            throw new DfException("Folder '" + folderSpec + "' does not exist.");
        return folder;
    }

    public void unlink(String folderSpec) throws DfException
    {
        int index = findId("i_folder_id", folderId(folderSpec));
        if (index < 0)
            throw new DfException("[DM_SYSOBJECT_E_NOT_LINKED] " + describe() + " is not linked to " + folderSpec
                    + ".");
        remove("i_folder_id", index);
    }

    public void mark(String versionLabel) throws DfException
    {
        if (findString("r_version_label", versionLabel) < 0)
            appendString("r_version_label", versionLabel);
    }

    public void unmark(String versionLabel) throws DfException
    {
        int index = findString("r_version_label", versionLabel);
        if (index < 0)
            throw new DfException(describe() + " has no version label " + versionLabel + ".");
        remove("r_version_label", index);
    }

    /** Queues the object to the user: a dmi_queue_item in the user's inbox (no mail is sent). */
    public IDfId queue(String user, String event, int priority, boolean sendMail, IDfTime dueDate, String message)
            throws DfException
    {
        PersistentObject item = (PersistentObject) m_session.newObject("dmi_queue_item");
        item.setString("name", user);
        item.setId("item_id", getObjectId());
        item.setString("item_name", getObjectName());
        item.setString("item_type", m_type.name);
        item.setString("event", event);
        item.setInt("priority", priority);
        item.setString("sent_by", m_session.getLoginUserName());
        item.set("date_sent", 0, new Date());
        item.setTime("due_date", dueDate);
        item.setString("message", message);
        item.save();
        return item.getObjectId();
    }

    public IDfId getPolicyId() throws DfException
    {
        return getId("r_policy_id");
    }

    public void setPolicyInfo(IDfId policyId, int currentState, int resumeState, IDfId aliasSetId, boolean attach)
            throws DfException
    {
        setId("r_policy_id", policyId);
        setInt("r_current_state", currentState);
        setInt("r_resume_state", resumeState);
        if (attach)
            setId("r_alias_set_id", aliasSetId);
    }

    /*
     * The lifecycle operations: the states are the policy's repeating state_name / i_state_no / state_class (0 for a
     * normal state, else an exception state); r_current_state and r_resume_state hold state numbers.
     */
    private IDfPersistentObject policy() throws DfException
    {
        if (getPolicyId().isNull())
            throw new DfException(describe() + " is not attached to a lifecycle.");
        return m_session.getObject(getPolicyId());
    }

    private int stateIndex(IDfPersistentObject policy, String state, int otherwise) throws DfException
    {
        if (state == null || state.length() == 0)
            return otherwise;
        int index = policy.findString("state_name", state);
        if (index < 0)
            throw new DfException("The lifecycle " + policy.getObjectId() + " has no state " + state + ".");
        return index;
    }

    private void enter(IDfPersistentObject policy, int index, boolean testOnly, String operation) throws DfException
    {
        if (index < 0 || index >= policy.getValueCount("i_state_no"))
            throw new DfException("Cannot " + operation + " " + describe() + ": no such state in its lifecycle.");
        if (testOnly)
            return;
        setInt("r_current_state", policy.getRepeatingInt("i_state_no", index));
        save();
    }

    public void promote(String state, boolean override, boolean testOnly) throws DfException
    {
        IDfPersistentObject policy = policy();
        int current = policy.findInt("i_state_no", getInt("r_current_state"));
        int next = current + 1;
        while (next < policy.getValueCount("state_class") && policy.getRepeatingInt("state_class", next) != 0)
            next++;
        int target = stateIndex(policy, state, next);
        if (target <= current)
            throw new DfException("Cannot promote " + describe() + " to a state before its current one.");
        enter(policy, target, testOnly, "promote");
    }

    public void demote(String state, boolean toBase) throws DfException
    {
        IDfPersistentObject policy = policy();
        int current = policy.findInt("i_state_no", getInt("r_current_state"));
        int target = toBase ? 0 : stateIndex(policy, state, current - 1);
        if (target >= current)
            throw new DfException("Cannot demote " + describe() + " to a state after its current one.");
        enter(policy, target, false, "demote");
    }

    public void suspend(String state, boolean override, boolean testOnly) throws DfException
    {
        IDfPersistentObject policy = policy();
        int target = stateIndex(policy, state, -1);
        if (!testOnly)
            setInt("r_resume_state", getInt("r_current_state"));
        enter(policy, target, testOnly, "suspend");
    }

    public void resume(String state, boolean toBase, boolean override, boolean testOnly) throws DfException
    {
        IDfPersistentObject policy = policy();
        int target = toBase ? 0 : stateIndex(policy, state, policy.findInt("i_state_no", getInt("r_resume_state")));
        enter(policy, target, testOnly, "resume");
    }

    public void setSubject(String subject) throws DfException
    {
        setString("subject", subject);
    }

    public void lock() throws DfException
    {
        checkout();
    }
}
