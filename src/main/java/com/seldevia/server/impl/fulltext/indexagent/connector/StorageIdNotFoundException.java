package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;

/**
 * Raised when a storage id cannot be resolved. The message key and arguments are fixed by the
 * factory below.
 */
public class StorageIdNotFoundException extends IndexAgentException {
    /**
     * Constructor
     * 
     * @param key -
     *            The resource key for the message format to use for this
     *            message.
     * @param arguments -
     *            The arguments to use for formatting the message.
     */
    protected StorageIdNotFoundException(final String key,
            final String[] arguments) {
        super(key, arguments);
    }

    /**
     * idLabel and taskSubject fill the message arguments, in that order.
     */
    public static StorageIdNotFoundException makeBadStorageIdException(
            final String idLabel, final String taskSubject) {
        return new StorageIdNotFoundException(
                "DM_INDEX_AGENT_BAD_STORAGE_ID_EXCEPTION", new String[] {
                        idLabel, taskSubject });
    }

}
