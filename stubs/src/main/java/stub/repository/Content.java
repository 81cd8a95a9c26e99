/*
 * Part of the stand-in for the repository client library: a dmr_content object.
 */
package stub.repository;

import com.seldevia.fc.client.content.IDfContent;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public class Content extends PersistentObject implements IDfContent
{
    Content(Session session, Repository.Type type, String id, boolean isNew)
    {
        super(session, type, id, isNew);
    }

    public int getParentCount() throws DfException
    {
        return getValueCount("parent_id");
    }

    public IDfId getFormatId() throws DfException
    {
        return getId("format");
    }

    public int getPage(int index) throws DfException
    {
        return getRepeatingInt("page", index);
    }

    public String getPageModifier(int index) throws DfException
    {
        return getRepeatingString("page_modifier", index);
    }
}
