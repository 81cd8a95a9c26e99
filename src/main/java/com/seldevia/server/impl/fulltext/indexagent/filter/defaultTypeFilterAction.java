/*
 * Returns SKIP as soon as isInstanceOf matches any type name in defaultFilters.typesToExclude, and
 * INDEX when none matches or the list is unset.
 */
package com.seldevia.server.impl.fulltext.indexagent.filter;

import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.indexagent.DfCustomIndexFilterAction;
import com.seldevia.fc.indexagent.IDfCustomIndexFilter;

import java.util.Vector;

/**
 * Default index filter: skips the objects of an excluded type or of its subtypes (defaultFilters.typesToExclude).
 */
public class defaultTypeFilterAction implements IDfCustomIndexFilter, IDfModule
{
    public DfCustomIndexFilterAction getCustomIndexAction(IDfPersistentObject object) throws DfException
    {
        // The static list is read once into a local, so the loop works on one list even if the
        // field is replaced meanwhile; null means no type is excluded.
        Vector<String> types = defaultFilters.typesToExclude;
        for (int i = 0; types != null && i < types.size(); i++)
            if (object.isInstanceOf(types.get(i)))
                return DfCustomIndexFilterAction.SKIP;
        return DfCustomIndexFilterAction.INDEX;
    }
}
