/*
 * Part of the stand-in for the repository server: the server method MIGRATE_CONTENT. The object's contents of the
 * kind given by RENDITIONS (primary, secondary or all) are moved to the store named by TARGET_STORE: their
 * storage_id becomes the store's. The result is the number of contents moved.
 */
package stub.repository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.common.DfException;

class MigrateContent implements ServerMethods.Method
{
    public IDfCollection run(Session session, String objectId, Map arguments) throws DfException
    {
        String store = (String) arguments.get("TARGET_STORE");
        String renditions = (String) arguments.get("RENDITIONS");
        String kind = "primary".equals(renditions) ? " AND rendition = 0"
                : "secondary".equals(renditions) ? " AND rendition <> 0" : "";
        try
        {
            PreparedStatement p = session.connection().prepareStatement("SELECT r_object_id FROM dm_store WHERE name = ?");
            p.setString(1, store);
            ResultSet rs = p.executeQuery();
            if (!rs.next())
                throw new DfException("The store " + store + " does not exist.");
            p = session.connection().prepareStatement("UPDATE dmr_content_s SET storage_id = ? WHERE ? = ANY(parent_id)"
                    + kind);
            p.setString(1, rs.getString(1));
            p.setString(2, objectId);
            int moved = p.executeUpdate();
            return ServerMethods.row(new String[] {"result"}, new int[] {TypedObject.INT},
                    new Object[] {Integer.valueOf(moved)});
        }
        catch (SQLException e)
        {
            throw new DfException("Cannot migrate the content of " + objectId + ": " + e.getMessage(), e);
        }
    }
}
