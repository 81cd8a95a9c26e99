package com.seldevia.server.impl.fulltext.indexagent.queue;

import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOpManager;
import com.seldevia.server.impl.fulltext.indexagent.connector.IConnector;
import com.seldevia.server.impl.fulltext.indexagent.connector.IConnectorClientData;
import com.seldevia.server.impl.fulltext.indexagent.core.IRetryableDocbaseOperationFactory;

import java.util.List;

/**
 * An item of work handled by the queues and the processing threads.
 */
public interface IWorkItem
{
  /**
   * Provides access to the object Id for the operation.
   * 
   * @return the object Id.
   */
  String getObjectId ();

  /**
   * Data associated with an item.
   * 
   * @return the client data.
   */
  IConnectorClientData getClientData ();

  /**
   * Provides access to the connector.
   * 
   * @return the connector.
   */
  IConnector getConnector ();

  /**
   * Interface to the current status of the processed item.
   * 
   * @return the current status.
   */
  ItemStatus getStatus ();

  /**
   * change the property of the item to the given status.
   * 
   * @param newStatus
   */
  void update (ItemStatus newStatus);

  /**
   * Changes the item to the given status with the given message.
   * 
   * @param newStatus
   * @param msg
   */
  void updateWithMessage (ItemStatus newStatus, String msg);

  /**
   * Get the history of the item.
   * 
   * @see HistoryEvent
   * @return a list
   */
  List getHistory ();

  /**
   * returns the list of warnings that occurred on the given item.
   * 
   * @return a list of messages.
   */
  List getWarnings ();

  /**
   * returns the list of errors that occurred on the given item.
   * 
   * @return a list of messages.
   */
  List getErrors ();

  /**
   * Returns the creation time stamp (long, system format)
   * 
   * @return the time of creation of the object.
   */
  long getCreationTimeStamp ();

  /**
   * Returns the last updated operation time stamp.
   */
  long getCurrentOperationTimeStamp ();

  /**
   * Sets the last updated operation time stamp.
   */
  void setCurrentOperationTimeStamp (long value);

  /**
   * Returns the item time stamp (long, system format)
   * 
   * @return the item time stamp.
   */
  long getItemTimeStamp ();

  /**
   * Provides access to the total content size of the operation
   */
  long getTotalContentSize ();

  /**
   * Sets the total content size of the operation
   * 
   * @param size
   */
  void setTotalContentSize (long size);

  /**
   * Provides access to the DFT XML size of the operation
   */
  long getDftXmlSize ();

  /**
   * Sets the DFT XML size of the operation
   * 
   * @param size
   */
  void setDftXmlSize (long size);

  /**
   * Returns the necessary operation to process the operation
   */
  ItemOperation getOperation ();

  /**
   * Returns the debug mode.
   * 
   */
  ItemDebugMode getDebugMode ();

  /**
   * Sets the debug mode
   * 
   */
  void setDebugMode (ItemDebugMode debugMode);

  /**
   * Merges another work item into the current item.
   */
  void mergeWorkItem (IWorkItem idxItem);

  // ////////////////////////////////////////////////
  // Pending object processing.
  /**
   * Registers a pending item inside this item.
   * 
   * @param handle
   *          the handle to process.
   */
  void registerPendingItem (IPendingItemHandle handle);

  /**
   * Activates the pending item.
   */
  void activatePendingItem ();

  /**
   * Gives back control to the item once its processing is over.
   * 
   * @param retryableDocbaseOperationFactory
   *          fully instantiated IRetryableDocbaseOperationFactory object.
   */
  void finalizeProcessing (IRetryableDocbaseOperationFactory retryableDocbaseOperationFactory);

  /**
   * this method returns an identity object used for comparison.
   * 
   * @return the unique identifier of the workItem.
   */
  Object getIdentityObject ();

  /**
   * returns the messages (warnings+errors)
   */
  String errorsAndWarningsToString ();

  /**
   * Returns the connectorTag.
   * 
   * @return String
   */
  String getConnectorTag ();

  /**
   * Adds a warning to the work item
   * 
   * @param warning
   */
  void addWarning (String warning);

  /**
   * Return the prior collection name
   */
  String getPriorCollectionName ();

  /**
   * Return the current collection name
   */
  String getCurrentCollectionName ();

  /**
   * Seter for the collection name
   * 
   * @param collectionName
   */
  void setCurrentCollectionName (String collectionName);

  /**
   * Setter for the prior collection name
   * 
   * @param collectionName
   */
  void setPriorCollectionName (String collectionName);

  /**
   * Add messages (warning/error)
   * 
   * @param from
   */
  void addMessages (IWorkItem from);

  /**
   * Adds an extra step to be treated for this work item
   * 
   * @param extraStep
   */
  public void addExtraStep (final ExtraStepWorkItem extraStep);

  /**
   * Get Batch thread to send docs to content engine
   */
  IDfFtBatchOpManager getBatch ();

  /**
   * Gets the first extra step item and remove it from the list
   */
  ExtraStepWorkItem getAndRemoveNextExtraStepWorkItem ();

  /**
   * Defines the type of item
   */
  String getType ();

  /**
   * Setter for the type
   * 
   * @param type
   */
  void setType (String type);

  /**
   * HistoryEvent is a traceable event attached to the workitem, with the
   * status at which it was created and the message.
   */
  interface HistoryEvent
  {
    /**
     * Provides access to the status time stamp.
     * 
     * @return the time stamp in system format (long)
     */
    long getTimeStamp ();

    /**
     * Provides access to the item status at which was created the event.
     * 
     * @return the status
     */
    ItemStatus getStatus ();

    /**
     * returns the message associated with the given event.
     * 
     * @return a string message.
     */
    String getMessage ();

  }

}
