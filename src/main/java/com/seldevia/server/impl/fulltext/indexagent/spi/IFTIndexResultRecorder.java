package com.seldevia.server.impl.fulltext.indexagent.spi;

/**
 * The interface allowing an indexer to record an indexing status in asynchronous manner.
 */
public interface IFTIndexResultRecorder
{
    /**
     * @param objectId
     */
    void setStatusIndex(String objectId, String[] dataAttrNames);

    /**
     * Adds a warning for the item
     * @param objectId
     * @param dataAttrNames
     */
    void addWarning(String objectId, String[] dataAttrNames);

    /**
     * Recording is asynchronous, so these calls may come after add(), update() or delete() has
     * already returned.
     */
    void setStatusDone(String objectId, String[] dataAttrNames);

    void setStatusError(String objectId, String[] dataAttrNames);
}
