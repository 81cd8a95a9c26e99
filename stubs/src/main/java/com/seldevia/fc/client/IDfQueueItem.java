/*
 * Stand-in for the repository client library: an item of a user's queue (dmi_queue_item).
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

public interface IDfQueueItem extends IDfPersistentObject
{
    IDfTime getDateSent() throws DfException;

    IDfId getRouterId() throws DfException;

    IDfTime getActualStartDate() throws DfException;
}
