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

    /** True when r_is_virtual_doc is set. */
    boolean isVirtualDocument() throws DfException;

    IDfVirtualDocument asVirtualDocument(String lateBindingValue, boolean followAssembly) throws DfException;

    IDfId getPolicyId() throws DfException;

    /** Adds the version label. */
    void mark(String versionLabel) throws DfException;

    void unmark(String versionLabel) throws DfException;

    /** Unlinks the object from the folder of the path or id. */
    void unlink(String folderSpec) throws DfException;

    /** Moves the object to the next state of its lifecycle, or to the named one; testOnly changes nothing. */
    void promote(String state, boolean override, boolean testOnly) throws DfException;

    /** Moves the object back to the previous state, the named one, or the base state. */
    void demote(String state, boolean toBase) throws DfException;

    /** Moves the object to the named exception state; its state is kept as the resume state. */
    void suspend(String state, boolean override, boolean testOnly) throws DfException;

    /** Moves a suspended object back to its resume state, the named one, or the base state. */
    void resume(String state, boolean toBase, boolean override, boolean testOnly) throws DfException;

    void setSubject(String subject) throws DfException;

    /** Locks the object for the session's user, as checkout does. */
    void lock() throws DfException;

    /** Queues the object to the user's inbox as a dmi_queue_item; its id. */
    IDfId queue(String user, String event, int priority, boolean sendMail, IDfTime dueDate, String message)
            throws DfException;
}
