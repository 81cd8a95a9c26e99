/*
 * Part of the stand-in for the repository client library: a dm_format object.
 */
package stub.repository;

import com.seldevia.fc.client.IDfFormat;
import com.seldevia.fc.common.DfException;

public class Format extends PersistentObject implements IDfFormat
{
    Format(Session session, Repository.Type type, String id, boolean isNew)
    {
        super(session, type, id, isNew);
    }

    public String getName() throws DfException
    {
        return getString("name");
    }
}
