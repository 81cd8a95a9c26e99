package com.seldevia.server.impl.method.jobSequence;

import com.seldevia.fc.client.IDfPersistentObject;

/**
 * A functional object for updating a job-related persistent object.
 */

public interface IJobUpdate {

    /**
     * Implementations receive the job object to change and may throw any exception.
     */
    public void doJobUpdate(IDfPersistentObject job) throws Exception;
}
