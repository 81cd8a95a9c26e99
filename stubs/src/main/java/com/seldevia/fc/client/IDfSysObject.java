/*
 * Stand-in for the repository client library: a repository object with a name, folders, permissions, a lock and
 * content.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

public interface IDfSysObject extends IDfPersistentObject
{
    String getObjectName() throws DfException;

    void setObjectName(String name) throws DfException;

    void setACLDomain(String domain) throws DfException;

    void setACLName(String name) throws DfException;

    void setGroupName(String name) throws DfException;

    void setGroupPermit(int permit) throws DfException;

    void setWorldPermit(int permit) throws DfException;

    void setFullText(boolean fullText) throws DfException;

    void setStorageType(String storageName) throws DfException;

    /** Links the object into the folder of that path. */
    void link(String folderPath) throws DfException;

    /** The file becomes the object's content of that format and page when the object is saved. */
    void setFileEx(String fileName, String formatName, int pageNumber, String otherFile) throws DfException;

    boolean isCheckedOut() throws DfException;

    void checkout() throws DfException;

    IDfId checkin(boolean keepLock, String versionLabels) throws DfException;

    void setSubject(String subject) throws DfException;

    /** Locks the object for the session's user, as checkout does. */
    void lock() throws DfException;

    /** Queues the object to the user's inbox; the new dmi_queue_item's id. */
    IDfId queue(String queueOwner, String event, int priority, boolean sendMail, IDfTime dueDate, String message)
            throws DfException;
}
