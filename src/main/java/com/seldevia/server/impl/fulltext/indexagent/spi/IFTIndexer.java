package com.seldevia.server.impl.fulltext.indexagent.spi;

import com.seldevia.server.impl.fulltext.indexagent.queue.CallbackQueue;

import java.util.Map;

import org.w3c.dom.Document;

/**
 * <p>The interface should be implemented by the indexers classes exposing their services to FTEngine framework.
 *
 * </p><p>The interface defines a set of functions which should be implemented in order to index a document of the repository.
 * </p>
 */
public interface IFTIndexer
{
   /**
    * Initializes the instance of the indexer assigned to an IndexAgent.
    * @param jobName the name of FT Index Agent
    * @param properties argument properties of the indexer
    * @param logger the logger to be used by the indexer
    * @param callbackQueue provides an optional functionality, might be null
    */
   void init(String jobName, Map properties, IFTIndexLogger logger, CallbackQueue callbackQueue) throws FTIndexerException;

   /**
    *
    * Submits a document to indexer for addition to the search engine
    * @param objectId the identifier of the object being added
    * @param curVerDocument provides the metadata of the object including r_object_id
    * @param resultRecorder the callback result recorder
    * @param contentPaths paths to the content resources cached by FT SYstem
    */
   void add(String objectId, Document curVerDocument, IFTIndexResultRecorder resultRecorder, Map contentPaths) throws FTIndexerException;

   /**
    * Submits a document to indexer for update in the search engine
    * @param objectId the identifier of the object being updated
    * @param curVerDocument provides the metadata of the object including r_object_id
    * @param resultRecorder the callback result recorder
    * @param contentPaths paths to the content resources cached by FT SYstem
    */
   void update(String objectId, Document curVerDocument, IFTIndexResultRecorder resultRecorder, Map contentPaths) throws FTIndexerException;

   /**
    * Submits a document to indexer for deletion from the search engine
    * @param objectId the identifier of the object being deleted
    * @param curVerDocument provides the metadata of the object including r_object_id
    * @param resultRecorder the callback result recorder
    * @param contentPaths paths to the content resources cached by FT System
    */
   void delete(String objectId, Document curVerDocument, IFTIndexResultRecorder resultRecorder, Map contentPaths) throws FTIndexerException;

    /**
     * De-initializes the instance of the indexer assigned to an IndexAgent.
     */
    void deinit() throws FTIndexerException;

}
