/*
 * Stand-in for the repository client library: an item of a user's inbox queue (dmi_queue_item).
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

    String getEvent() throws DfException;

    String getTaskType() throws DfException;

    /** The index of the attribute among the object's attributes, or -1. */
    int findAttrIndex(String name) throws DfException;
}
