/*
 * Part of the stand-in for the repository client library: a dm_user object.
 */
package stub.repository;

import com.seldevia.fc.client.IDfUser;
import com.seldevia.fc.common.DfException;

public class User extends PersistentObject implements IDfUser
{
    User(Session session, Repository.Type type, String id, boolean isNew)
    {
        super(session, type, id, isNew);
    }

    public boolean isSuperUser() throws DfException
    {
        return getInt("user_privileges") >= 16;
    }
}
