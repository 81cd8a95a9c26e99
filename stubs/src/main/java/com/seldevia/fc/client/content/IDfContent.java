/*
 * Stand-in for the repository client library: a content object (dmr_content), one file of one or more objects.
 */
package com.seldevia.fc.client.content;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IDfContent extends IDfPersistentObject
{
    int getParentCount() throws DfException;

    IDfId getFormatId() throws DfException;

    /** The page number for the parent at that index of parent_id. */
    int getPage(int index) throws DfException;

    String getPageModifier(int index) throws DfException;
}
