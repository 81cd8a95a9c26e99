/*
 * Stand-in for the work-queue service: the skills of a user (dmc_workqueue_user_profile).
 */
package com.seldevia.services.workqueue;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.common.DfException;

public interface IWorkQueueUserProfile extends IDfPersistentObject
{
    /** The user's skill level for the queue and document profile; 0 when the profile has none. */
    int findSkillLevel(String queueName, String docProfile) throws DfException;
}
