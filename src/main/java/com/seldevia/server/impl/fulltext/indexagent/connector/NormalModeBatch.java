/*
 * Gathers the queue items dequeued into one batch as work items and writes their results back to
 * the queue table. addItem turns an event name, flag bits and task subject into a work item with
 * an operation and prior and current collection names, then stores it in m_items. If the task
 * subject cannot be resolved, addItem marks the queue row failed at once instead. finalizeItem is
 * called for each finished item: it rewrites the item's queue row or counts it for deletion. When
 * the last item left in m_items is finalized, it runs one DQL delete for the rows this batch still
 * holds as acquired.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfQueueItem;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfId;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.context.PartitionLookup;
import com.seldevia.server.impl.fulltext.indexagent.core.FTIndexPluginFactory;
import com.seldevia.server.impl.fulltext.indexagent.core.IRetryableDocbaseOperationFactory;
import com.seldevia.server.impl.fulltext.indexagent.plugins.fast.FdsWorkitemPlugin;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemDebugMode;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemOperation;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemStatus;
import com.seldevia.server.impl.fulltext.indexagent.queue.PrepWorkItem;
import com.seldevia.server.impl.fulltext.indexagent.spi.IWorkitemPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NormalModeBatch extends AbstractBatch implements
		INormalModeBatch, IConnectorClientData {

	/**
	 * Each batch takes the next id from a counter shared by all instances, so ids read "B#0",
	 * "B#1" and so on; when no plugin factory is given, an FdsWorkitemPlugin supplies the
	 * operation mapping.
	 */
	NormalModeBatch(final IConnector connector,
			final String agentConfigName,
			final String queueUser,
                        final boolean saveQueueItems,
                        final FTIndexPluginFactory indexPluginFactory,
                        final IRetryableDocbaseOperationFactory retryableOperationFactory) {
		super(retryableOperationFactory);
		m_connector = connector;
		m_batchId = getNextBatchId();
		m_agentConfigName = agentConfigName;
		m_queueUser = queueUser;
		m_saveQueueItems = saveQueueItems;
                m_expectDelete = 0;
                  m_partitionLookup = Context.getInstance().getPartitionLookup();
                if(indexPluginFactory == null){
                  m_workitemPlugin = new FdsWorkitemPlugin();
                }
                else{
                  m_workitemPlugin = indexPluginFactory.getWorkitemPlugin();
                }
	}

	// ========== INormalModeBatch implementation ==========
	public void addItem(final String event,
                        final int eventFlags,
			IDfId pitemId,
			final IDfId queueItemId,
			final long sentTimeMillis,
			final String message,
                        final String taskSubject,
			final IDfSession session,
                        final String itemType) throws DfException {
	  StorageIdNotFoundException savedException = null;

	  try{
	    // Only for a dm_move_content event is the object id replaced, by the one held in
	    // characters 32 to 48 of the task subject; for every other event pitemId is kept.
	    IDfId newIdForMoveContent = getIdForMoveContent(event, taskSubject);
	    if(newIdForMoveContent != null){
	      pitemId = newIdForMoveContent;
	    }
	  }  catch(StorageIdNotFoundException ex){
	    // The exception is kept rather than rethrown so that the work item is
	    // still built; it is then finalized as failed below.
	    savedException = ex;
	  }

	  final IDfId itemId = pitemId;
          // The operation comes from getOperation, which falls back to ADD for a null or unknown
          // event, and the item is tied to this batch and its connector.
          final PrepWorkItem item = new PrepWorkItem(getOperation(event, eventFlags, queueItemId),
                                        itemId.getId(), this,
                                        m_connector, sentTimeMillis,
                                        queueItemId.getId(), null, null);
          item.setType(itemType);
          // Bit 0x00400000 of the flags marks the event as affecting child objects; for example
          // flags 0x00400001 set it and 0x00000001 clear it.
          if((eventFlags & QueueItemEventFlagValues.AFFECTS_CHILD_OBJECTS) != 0){
            item.setAffectsChildObjects(true);
          }
          else{
            item.setAffectsChildObjects(false);
          }

	  item.setBatch(this);

	  // When the object cannot be attached the method ends here and the item is never added to
	  // m_items.
	  if(!addPObjectToWorkItem(session, item, itemId, queueItemId)){
	    return;
	  }
	  // A move-content event whose task subject is not 48 characters ends here: the queue row is
	  // marked failed and the item is not added to m_items.
	  if(savedException != null){
	    finalizeErrorItem(session, item, queueItemId, savedException.getMessage());
	    return;
	  }

          // Both names come from fixed 16-character slices of the task subject; a length other
          // than 0, 16, 32 or 48 throws, and any exception, including a failed lookup, marks the
          // queue row failed.
          try{
            item.setCurrentCollectionName(getCurrentCollection(taskSubject));
            item.setPriorCollectionName(getPriorCollection(taskSubject, item.getOperation()));
          }
          catch(Exception ex){
            finalizeErrorItem(session, item, queueItemId, ex.getMessage());
            return;
          }

	  // If the message field contains "debug" then put the item in debug mode
	  if(message != null && message.indexOf("debug") != -1){
	    // The check is case-sensitive and matches anywhere in the message, so "debug" inside a
	    // longer word also turns debug mode on.
	    item.setDebugMode(ItemDebugMode.DEBUG);
	  }



		// Keys are work items and values their queue item ids, which finalizeItem looks up later;
		// the assertion holds only while each new PrepWorkItem is distinct under equals.
		final Object previous = m_items.put(item, queueItemId);
		assert (previous == null);
	}

	/**
	 * Used for items that fail before joining m_items; with no queue item id only a log entry is
	 * possible, otherwise the queue row gets the FAILED status and the item's error text and is
	 * saved at once.
	 */
	@Override
	protected void finalizeErrorItem(final IDfSession session,
                                         final IWorkItem item, final IDfId queueItemId,
                                         final String reason) throws DfException{
	  // NB: status must be FAILED
	  item.updateWithMessage(ItemStatus.FAILED, reason);
	  if(queueItemId == null){
	    // Object has no queueItemId -- this means it did not come from the dmi_queue_item table
	    DfLogger.error(this,
			   "DM_INDEX_AGENT_NORMAL_MODE_CONNECTOR_FINALIZE_UNKNOWN_ITEM",
			   new String[] {item.getObjectId(), getBatchId()},
			   null);
	    // There's no way to update what's in the docbase here.
	  }
	  else{
	      DfLogger.error(this,
			   "DM_INDEX_AGENT_NORMAL_MODE_CONNECTOR_FINALIZE_ERROR_ITEM",
			   new String[] {item.getObjectId(), queueItemId.getId(),
                                         item.getStatus().toString(), reason},
			   null);
	    // Object has queueItemId -- this means it came from the dmi_queue_item table
	    final IDfQueueItem queueItem =
	      (IDfQueueItem) session.getObject(queueItemId);

	    // Update the dmi_queue_item table with status and message
	    queueItem.setString("task_state", item.getStatus().toString());
	    // The message is cut to the declared length of the message attribute, and 255 is used only
	    // when that attribute cannot be found; for example a 300-character message with a
	    // 255-length attribute keeps its first 255 characters.
	    final int MAX_ERR_LEN = 255;
	    final String message = item.errorsAndWarningsToString();
	    int messageAttrLength = MAX_ERR_LEN;
	    final int messageAttrIndex = queueItem.findAttrIndex("message");
	    if(messageAttrIndex > -1){
	      final IDfAttr messageAttr = queueItem.getAttr(messageAttrIndex);
	      messageAttrLength = messageAttr.getLength();
	    }
	    if(message.length() > messageAttrLength){
	      // Truncate the message
	      queueItem.setString("message",
				  message.substring(0, messageAttrLength));
	    }
	    else{
	      queueItem.setString("message", message);
	    }
	    queueItem.save();
	  }
	}


  /**
   * Writes a finished item's outcome to its queue row or counts the row for deletion, and on the
   * last remaining item triggers the batch-wide delete.
   */
  public void finalizeItem(final IDfSession session, final IWorkItem item)
        throws DfException {


    // A null here means the item is not in m_items, so there is no queue row to update and only a
    // log entry follows.
    final IDfId queueItemId = (IDfId) m_items.get(item);
    /* Count the delete for later batch-oriented deletion optimization */
    int countExpectDelete = m_expectDelete;

    if (queueItemId == null) {
      DfLogger.error(this,
		     "DM_INDEX_AGENT_NORMAL_MODE_CONNECTOR_FINALIZE_UNKNOWN_ITEM",
		     new String[] {item.getObjectId(), getBatchId()},
		     null);
			// There's no way to update what's in the docbase here.
    } else {
			if (DfLogger.isDebugEnabled(this))
				DfLogger.debug(this,
							"DM_INDEX_AGENT_NORMAL_MODE_CONNECTOR_FINALIZE",
						new String[] { item.getObjectId(), queueItemId.getId(),
								getBatchId(), item.getStatus().toString(),
								String.valueOf(m_items.size()) }, null);
			// The row is rewritten when queue items are to be kept, or whenever the item ended in
			// a status other than DONE or FILTERED.
			if (m_saveQueueItems == true
					|| (item.getStatus() != ItemStatus.DONE && item.getStatus() != ItemStatus.FILTERED)) {
				// update the dmi_queue_item table with the item's status and
				// message
				final IDfQueueItem queueItem = (IDfQueueItem) session
						.getObject(queueItemId);

				queueItem.setString("task_state", item.getStatus().toString());

				// Truncate the message, if necessary to avoid truncation
				// exceptions
				final String message = item.errorsAndWarningsToString();
				final int len = queueItem.getAttr(
						queueItem.findAttrIndex("message")).getLength();
				if (len < message.length())
					queueItem.setString("message", message.substring(0, len));
				else
					queueItem.setString("message", message);
				queueItem.save();
			}
			/* If nothing's saved and item is DONE or FILTERED, delete */
			if (m_saveQueueItems == false
					&& (item.getStatus() == ItemStatus.DONE || item.getStatus() == ItemStatus.FILTERED))
				countExpectDelete++;
    }

    /* Check if we can delete queue items now that the last item
     * in the batch has been processed
     */
    if (m_items.size() == 1) {
			// The size is checked before the item is removed, so the delete fires while the last
			// item is finalized: in a batch of 3 the third call sees size 1, runs finalizeBatch,
			// then removes the item.
			finalizeBatch(session, countExpectDelete);
    }

    /* Remove item so that we dont try to finalize it again */
    m_items.remove(item);


    /* Record how many queue items we asked to delete */
    m_expectDelete = countExpectDelete;
  }

  /* Private helper for finalizeItem() above: deletes the queue items acquired
   * by this batch and logs whether the deleted count matches the expected one */
	private void finalizeBatch(final IDfSession session,
			final int countExpectDelete) throws DfException {

	// Only rows that still read task_state 'acquired' and carry this queue user, agent config name
	// and batch id are deleted.
	final String q = "delete dmi_queue_item" + " object" + " where name='"
				+ m_queueUser + "'" + " and task_state = '"
				+ "acquired" + "'"
				+ " and sign_off_user = '" + m_agentConfigName + "'"
				+ " and dequeued_by = '" + getBatchId() + "'";

		final DfQuery query = new DfQuery();
		query.setDQL(q);
		// The delete returns a single row whose objects_deleted column holds the number of rows
		// removed.
		final IDfCollection coll = query.execute(session, IDfQuery.DF_EXEC_QUERY);

		int countDeleted = 0;
		try {
			coll.next();

			countDeleted = coll.getInt("objects_deleted");
		} finally {
			coll.close();
		}

		// A mismatch between deleted and expected counts is only logged at debug level; nothing is
		// retried or undone.
		if (countDeleted == countExpectDelete)
			DfLogger.debug(this,
					"DM_INDEX_AGENT_NORMAL_MODE_BATCH_FINALIZE",
					new String[] { getBatchId(), String.valueOf(countDeleted) },
					null);
		else
			DfLogger.debug(
					this,
					"DM_INDEX_AGENT_NORMAL_MODE_BATCH_FINALIZE_UNEXPECTED_DELETE_COUNT",
					new String[] { getBatchId(), String.valueOf(countDeleted),
							String.valueOf(countExpectDelete) }, null);
	}

  public String getBatchId(){ return m_batchId; }

  /**
   * Appends this batch's current work items, in HashMap order, to the caller's list.
   */
  public void getWorkItems(final List workItems){ workItems.addAll(m_items.keySet()); }

  public int getItemCount(){ return m_items.size(); }

  /**
   * Drops the items without touching their queue rows.
   */
  public void clear(){
    m_items.clear();
  }

  /**
   * Synchronized on the class so concurrent batches never share an id; the counter starts at 0
   * whenever the class is loaded.
   */
  private static synchronized String getNextBatchId(){
    return "B#" + (s_nextBatchIx++);
  }

  /**
   * Each branch picks a base operation and hands it to the plugin, which may return its own; a
   * null or unrecognised event logs a warning and falls back to ADD.
   */
  private ItemOperation getOperation(final String event, final int eventFlags,
                                     final IDfId queueId) throws DfException{
    ItemOperation operation;
    if(event == null){
      DfLogger.warn(this,
                    "DM_INDEX_AGENT_QUEUE_MISSING_EVENT",
                    new String[]{queueId.getId()}, null);
      operation = m_workitemPlugin.getOperation(ItemOperation.ADD);
    }
    else if(event.equals(QueueItemEventNames.DM_DESTROY_EVENT)){
      operation = m_workitemPlugin.getOperation(ItemOperation.DELETE);
    }
    else if(event.equals(QueueItemEventNames.DM_READONLYSAVE_EVENT)){
      operation = m_workitemPlugin.getOperation(ItemOperation.UPDATEMETADATA);
    }
    else if(event.equals(QueueItemEventNames.DM_FORCE_FTINDEX_EVENT)){
      operation = m_workitemPlugin.getOperation(ItemOperation.ADD);
    }
    else if(event.equals(QueueItemEventNames.DM_CHECKIN_EVENT)){
      operation = m_workitemPlugin.getOperation(ItemOperation.ADD);
    }
    else if(event.equals(QueueItemEventNames.DM_MOVE_CONTENT)){
      operation = m_workitemPlugin.getOperation(ItemOperation.ADD);
    }
    else if(event.equals(QueueItemEventNames.DM_SAVE_EVENT)){
      // The flags are tested in this order and the first match wins: 0x111 gives ADD, 0x110 gives
      // UPDATECOMPLETE, 0x100 gives ADD and 0x2 gives UPDATEMETADATA.
      if((eventFlags & QueueItemEventFlagValues.NEW_OBJECT) == QueueItemEventFlagValues.NEW_OBJECT){
        operation = m_workitemPlugin.getOperation(ItemOperation.ADD);
      }
      // A content change leads to a complete update.
      else if((eventFlags & QueueItemEventFlagValues.CONTENT_CHANGE) == QueueItemEventFlagValues.CONTENT_CHANGE){
        operation = m_workitemPlugin.getOperation(ItemOperation.UPDATECOMPLETE);
      }
      // A storage change is handled as an add.
      else if((eventFlags & QueueItemEventFlagValues.STORAGE_CHANGE) == QueueItemEventFlagValues.STORAGE_CHANGE) {
      	operation = m_workitemPlugin.getOperation(ItemOperation.ADD);
      }
      else{
        operation = m_workitemPlugin.getOperation(ItemOperation.UPDATEMETADATA);
      }
    }
    else{
      DfLogger.warn(this,
                    "DM_INDEX_AGENT_QUEUE_UNEXPECTED_EVENT",
                    new String[]{queueId.getId(), event}, null);
      operation = m_workitemPlugin.getOperation(ItemOperation.ADD);
    }
    return operation;
  }


  /**
   * A null task subject, or an empty one on a delete, resolves to the default collection; an empty
   * one for any other operation gives null.
   */
  private String getPriorCollection(final String taskSubject, final ItemOperation operation)
    throws StorageIdNotFoundException, DfException{
    String priorCollection;
    if(taskSubject == null || 
       (taskSubject.length() == 0 && operation == ItemOperation.DELETE)){
      priorCollection = m_partitionLookup.getDefaultCollection();
    }
    else if(taskSubject == null || taskSubject.length() == 0){
      priorCollection = null;
    }
    else if(taskSubject.length() == 16 || taskSubject.length() == 32 || taskSubject.length() == 48){

      // The prior storage id is held in the first 16 characters
      // of the task subject.

      final IDfId priorStorageId = 
        new DfId(taskSubject.substring(0, 16));
      // A null prior storage id is replaced by the default collection only for deletes; for other
      // operations it is still passed to the lookup.
      if(priorStorageId.isNull() && operation == ItemOperation.DELETE){
	    priorCollection = m_partitionLookup.getDefaultCollection();
      }
      else{
        priorCollection =
	  m_partitionLookup.getCollection(priorStorageId, 
					  "priorCollection", taskSubject);
      }
    }
    else{
      // For example a 20-character subject throws here.
      throw StorageIdNotFoundException.makeBadStorageIdException("priorCollection", taskSubject);
    }
    return priorCollection;
  }

  /**
   * Task subject layout: characters 0 to 16 hold the prior storage id, 16 to 32 the current one,
   * and 32 to 48 the new object id for content moves, so a 16-character subject has no current
   * collection.
   */
  private String getCurrentCollection(final String taskSubject)
    throws StorageIdNotFoundException, DfException{
    String currentCollection;
    if(taskSubject == null || taskSubject.length() == 0 ||
       taskSubject.length() == 16){
      currentCollection = null;
    }
    else if(taskSubject.length() == 32 || taskSubject.length() == 48){

      // The current storage id is held in characters 16 to 32
      // of the task subject.
	currentCollection =
	    m_partitionLookup.getCollection(new DfId(taskSubject.substring(16, 32)), 
					    "currentCollection", taskSubject);
    }
    else{
      throw StorageIdNotFoundException.makeBadStorageIdException("currentCollection", taskSubject);
    }
    return currentCollection;
  }

	private IDfId getIdForMoveContent(final String event,
			final String taskSubject) throws StorageIdNotFoundException {
		IDfId id = null;
		// The subject must be non-null for a move-content event, and any length but 48, such as
		// 32, throws; addItem keeps the exception and fails the item.
		if (QueueItemEventNames.DM_MOVE_CONTENT.equals(event)
				&& taskSubject.length() != 48)
			throw StorageIdNotFoundException.makeBadStorageIdException(
					"getIdForMoveContent", taskSubject);

		if (QueueItemEventNames.DM_MOVE_CONTENT.equals(event)
				&& taskSubject.length() == 48)
			id = new DfId(taskSubject.substring(32, 48));

		return id;
  }

  /**
   * Shared by all instances; read and advanced only inside the synchronized getNextBatchId.
   */
  private static int s_nextBatchIx = 0;
  private final IWorkitemPlugin m_workitemPlugin;
  /**
   * Maps each work item to its queue item id; addItem adds entries and finalizeItem removes them
   * one by one, the last removal triggering the batch delete.
   */
  private final Map m_items = new HashMap();
  private final IConnector m_connector;
  private final String m_batchId;
  private final boolean m_saveQueueItems;
  private final String m_agentConfigName;
  private final String m_queueUser;
  /**
   * Running count of queue rows expected to be deleted, carried between finalizeItem calls and
   * compared with the real count in finalizeBatch.
   */
  private int m_expectDelete;
  private PartitionLookup m_partitionLookup;
}
