/*
 * Part of the stand-in for the repository client library: an object of a type's table T_s, read and written whole.
 * Saving does what the server does on save: dates, the key identifier of a certificate, the start of a dm_job
 * whose run_now is set.
 */
package stub.repository;

import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import com.seldevia.fc.client.IDfPersistentObjectInternal;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOpManager;
import com.seldevia.fc.client.fulltext.internal.IDfFtExportResult;
import com.seldevia.fc.client.fulltext.internal.IDfFtFileStoreMap;
import com.seldevia.fc.client.fulltext.internal.IDfFtOptions;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

public class PersistentObject extends TypedObject implements IDfPersistentObjectInternal
{
    protected final Session m_session;
    protected final Repository.Type m_type;
    private boolean m_new;

    PersistentObject(Session session, Repository.Type type, String id, boolean isNew)
    {
        m_session = session;
        m_type = type;
        m_new = isNew;
        define("r_object_id", ID, false);
        define("r_object_type", STRING, false);
        for (int i = 0; i < type.names.size(); i++)
            define((String) type.names.get(i), type.type(i), type.repeating(i));
        ((Attr) m_attrs.get("r_object_id")).values.set(0, id);
        ((Attr) m_attrs.get("r_object_type")).values.set(0, type.name);
    }

    protected String describe()
    {
        return m_type.name + " " + getObjectIdString();
    }

    String getObjectIdString()
    {
        return (String) ((Attr) m_attrs.get("r_object_id")).values.get(0);
    }

    public IDfId getObjectId()
    {
        return new DfId(getObjectIdString());
    }

    public IDfSession getSession()
    {
        return m_session;
    }

    public IDfSession getObjectSession()
    {
        return m_session;
    }

    public IDfType getType()
    {
        return m_type;
    }

    public boolean isInstanceOf(String typeName)
    {
        return m_type.isTypeOf(typeName);
    }

    /** Reads the object's row again. */
    void load() throws DfException
    {
        try
        {
            PreparedStatement p = m_session.connection().prepareStatement(
                    "SELECT " + m_type.columns() + " FROM " + m_type.name + "_s WHERE r_object_id = ?");
            p.setString(1, getObjectIdString());
            ResultSet rs = p.executeQuery();
            if (!rs.next())
                throw new DfException("The " + m_type.name + " object " + getObjectIdString() + " does not exist.");
            for (int i = 0; i < m_type.names.size(); i++)
            {
                Attr a = attr((String) m_type.names.get(i));
                a.values.clear();
                a.values.addAll(Repository.read(rs, i + 3, a.type, a.repeating));
            }
            rs.close();
            m_new = false;
            setDirtyFlag(false);
        }
        catch (SQLException e)
        {
            throw new DfException("Cannot read " + describe() + ": " + e.getMessage(), e);
        }
    }

    /** The server gives a certificate without a key identifier the SHA-1 (hex) of its certificate_value. */
    private void setKeyIdentifier() throws DfException
    {
        if (!m_type.isTypeOf("dm_public_key_certificate") || getString("key_identifier").length() > 0)
            return;
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(getString("certificate_value").getBytes("UTF-8"));
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < digest.length; i++)
                hex.append(String.format("%02x", Integer.valueOf(digest[i] & 0xff)));
            setString("key_identifier", hex.toString());
        }
        catch (Exception e)
        {
            throw new DfException("Cannot compute the key identifier: " + e.getMessage(), e);
        }
    }

    public void save() throws DfException
    {
        setKeyIdentifier();
        if (hasAttr("r_modify_date"))
        {
            set("r_modify_date", 0, new Date());
            set("r_modifier", 0, m_session.getLoginInfo().getUser());
            if (m_new)
                set("r_creation_date", 0, new Date());
        }
        StringBuffer sql = new StringBuffer();
        if (m_new)
        {
            sql.append("INSERT INTO ").append(m_type.name).append("_s (").append(m_type.columns()).append(") VALUES (?, ?");
            for (int i = 0; i < m_type.names.size(); i++)
                sql.append(", ?");
            sql.append(")");
        }
        else
        {
            sql.append("UPDATE ").append(m_type.name).append("_s SET r_object_id = ?, r_object_type = ?");
            for (int i = 0; i < m_type.names.size(); i++)
                sql.append(", ").append(m_type.names.get(i)).append(" = ?");
            sql.append(" WHERE r_object_id = ?");
        }
        try
        {
            PreparedStatement p = m_session.connection().prepareStatement(sql.toString());
            p.setString(1, getObjectIdString());
            p.setString(2, m_type.name);
            for (int i = 0; i < m_type.names.size(); i++)
            {
                Attr a = attr((String) m_type.names.get(i));
                p.setObject(i + 3, Repository.toSql(a.values, a.repeating));
            }
            if (!m_new)
                p.setString(m_type.names.size() + 3, getObjectIdString());
            p.executeUpdate();
            m_session.trace("save " + describe());
            m_new = false;
            setDirtyFlag(false);
            if (m_type.isTypeOf("dm_job") && getBoolean("run_now"))
                JobAgent.start(m_session.getDocbaseName(), m_session.getLoginInfo(), getObjectIdString());
        }
        catch (SQLException e)
        {
            throw new DfException("Cannot save " + describe() + ": " + e.getMessage(), e);
        }
    }

    public void fetch(String typeName) throws DfException
    {
        load();
    }

    public void revert() throws DfException
    {
        load();
    }

    public void destroy() throws DfException
    {
        try
        {
            PreparedStatement p = m_session.connection().prepareStatement(
                    "DELETE FROM " + m_type.name + "_s WHERE r_object_id = ?");
            p.setString(1, getObjectIdString());
            p.executeUpdate();
            m_session.trace("destroy " + describe());
        }
        catch (SQLException e)
        {
            throw new DfException("Cannot destroy " + describe() + ": " + e.getMessage(), e);
        }
    }

    public boolean isDirty()
    {
        return isDirtyFlag();
    }

    public IDfFtExportResult exportForFtIndexing(String operation, IDfFtOptions options, IDfFtFileStoreMap fileStoreMap,
            IDfFtBatchOpManager batchOpManager) throws DfException
    {
        return FtExport.export(this, operation, options, fileStoreMap, batchOpManager);
    }
}
