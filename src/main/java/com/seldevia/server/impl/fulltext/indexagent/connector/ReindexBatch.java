package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfQueueItem;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.core.IRetryableDocbaseOperationFactory;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemStatus;
import com.seldevia.server.impl.fulltext.indexagent.queue.PrepWorkItem;

import java.util.Date;
import java.util.List;

/**
 * Tracks one reindex batch through a progress queue item in the docbase. Per-status counts are
 * kept for the batch and also added to connector-wide totals. Once every one of the m_size items
 * has a final status, the progress item is updated or deleted.
 */
public class ReindexBatch extends AbstractBatch implements IReindexBatch {
	public ReindexBatch(
			final IRetryableDocbaseOperationFactory retryableOperationFactory) {
		super(retryableOperationFactory);
	}

	/**
	 * assemble a progress queue item
	 */
	public IDfQueueItem create(final IDfSession session,
			final String queueUser, final List idList,
			final boolean saveQueueItems) throws IndexAgentException {
		assert !m_batchIsFinal : "Shouldn't try to setBounds on a batch if the batch is already done";

		m_docbaseName = Context.getInstance().getConfig().getDocbaseName();
		m_agentInstanceName = Context.getInstance().getConfig()
				.getAgentInstanceName();

		m_saveQueueItems = saveQueueItems;

		// A list with a number of items, and the theoretical lower and upper
		// bound, even if the actual objects don't exist any longer.
		m_size = idList.size();
		// idList must not be empty, or get(0) throws IndexOutOfBoundsException. The first and last
		// entries act as the batch bounds only because ReindexQuery returns ids in ascending
		// r_object_id order.
		final String firstId = (String) idList.get(0);
		final String lastId = (String) idList.get(idList.size() - 1);

		try {
			// get an arbitrary object to queue the progress item against
			IDfSysObject dummy = (IDfSysObject) session
					.getObjectByQualification("dm_server_config");

			// queue a dummy item to get an item id
			m_batchQueueId = dummy.queue(queueUser, REINDEX_QUEUE_NAME, 0,
					false, new DfTime(new Date()), "");

			// queue() returns only the new item's id, so the item is fetched again to set the
			// progress fields.
			IDfQueueItem batchQueueItem = (IDfQueueItem) session
					.getObject(m_batchQueueId);
			batchQueueItem.setString("event", REINDEX_QUEUE_NAME);
			batchQueueItem.setString("item_name",
					REINDEX_PROGRESS_ITEM_NAME + m_agentInstanceName);
			batchQueueItem.setString("task_state", " ");

			batchQueueItem.setTime("date_sent", new DfTime(new Date()));

			batchQueueItem.setString("task_name", firstId);
			// lastId must parse as an object id, because it is stored in an id attribute.
			batchQueueItem.setId("item_id", new DfId(lastId));

			batchQueueItem.setString("task_state",
					ItemStatus.ACQUIRED.toString());
			batchQueueItem.setInt("task_number", m_size);
			// A single save persists all the progress fields set above.
			batchQueueItem.save();

			DfLogger.info(this, "DM_INDEX_AGENT_REINDEX_BATCH",
					new String[] { "Created progress queue item "
							+ m_batchQueueId + " with name= "
							+ REINDEX_QUEUE_NAME + ", item_name= "
							+ REINDEX_PROGRESS_ITEM_NAME + ", task_name= "
							+ firstId + ", item_id= " + lastId
							+ ", task_number= " + m_size
							+ ", task_state= " + ItemStatus.ACQUIRED.toString()
							+ ", for agent instance " + m_agentInstanceName }, null);

			return batchQueueItem;

		} catch (final DfException e) {
			throw ConnectorException.makeConnectorReindexBatchException(
					DocbaseReindexConnector.class.getName(), e);
		}
	}

	/**
	 * Convert each id in the list to a work item
	 * 
	 * @param session
	 *            The docbase session
	 * @param idList
	 *            A list of IDs
	 * @param batch
	 *            Accumulate the assembled work items in the batch parameter.
	 * @param connector
	 *            The connecto for making prepwork item
	 * @param clientData
	 *            The client data
	 * 
	 * @return Always returns true
	 */
	public boolean assembleBatch(final IDfSession session, final List idList,
			final List batch, final IConnector connector,
			final IConnectorClientData clientData) throws IndexAgentException {

		// Only items for which addPObjectToWorkItem returns true are added to batch, so batch can
		// end up smaller than idList.
		for (int i = 0; i < idList.size(); i++) {
			final IDfId id = new DfId((String) idList.get(i));

			final PrepWorkItem prepWorkItem = new PrepWorkItem(id.getId(),
					clientData, connector, System.currentTimeMillis(), "");

			prepWorkItem.setBatch(this);

			try {
				if (addPObjectToWorkItem(session, prepWorkItem, id, null)) {
					batch.add(prepWorkItem);
				}
			} catch (final DfException e) {
				// The first DfException stops the loop. Work items added before it stay in batch.
				throw IndexAgentException.makeUnexpectedDfExceptionException(
						"assembleBatch", e);
			}

		}

		return true;
	}

	/**
	 * Only marks the work item as failed
	 */
	@Override
	protected void finalizeErrorItem(final IDfSession session,
			IWorkItem workItem, final IDfId queueItemId, final String msg)
			throws DfException {
		// Only the work item is changed. The progress queue item and the counters are left alone.
		workItem.updateWithMessage(ItemStatus.FAILED, msg);
	}

	/**
	 * Called with each item's final status. A status other than the four below increments
	 * processedItems only.
	 */
	public void finalize(final ItemStatus status) throws IndexAgentException {
		assert !m_batchIsFinal : "Shouldn't try to finalize an item in a batch if the batch is already done";

		DocbaseReindexConnector.processedItems++;

		if (status == ItemStatus.DONE) {
			m_doneItems++;
			DocbaseReindexConnector.doneItems++;
		} else if (status == ItemStatus.FILTERED) {
			m_filteredItems++;
			DocbaseReindexConnector.filteredItems++;
		} else if (status == ItemStatus.FAILED) {
			m_failedItems++;
			DocbaseReindexConnector.failedItems++;
		} else if (status == ItemStatus.WARNING) {
			m_warnItems++;
			DocbaseReindexConnector.warningItems++;
		}

		// This fires only on the call that makes the sum equal m_size. For example, m_size 100
		// with 95 done and 5 filtered is a success. A single failed or warning item makes it a
		// failure.
		if ((m_doneItems + m_filteredItems + m_failedItems + m_warnItems) == m_size) {
			if (m_failedItems <= 0 && m_warnItems <= 0)
				updateSuccess();
			else
				updateFailure();
		}
	}

	/**
	 * A failed batch always keeps its progress item with status FAILED, whatever m_saveQueueItems
	 * says.
	 */
	private void updateFailure() throws IndexAgentException {
		String message = "Incomplete batch. From a total of " + m_size + ", "
				+ m_doneItems + " done" + ", " + m_filteredItems + " filtered"
				+ ", " + m_failedItems + " errors" + ", and " + m_warnItems
				+ " warnings.";

		DfLogger.info(this, "DM_INDEX_AGENT_REINDEX_BATCH",
				new String[] { "Updating queue item " + m_batchQueueId
						+ " with message= " + message }, null);

		String status = ItemStatus.FAILED.toString();
		updateProgressItem(status, message);
	}

	private void updateSuccess() throws IndexAgentException {
		String message = "Successful batch. From a total of " + m_size
				+ ", all done";
		if (m_filteredItems > 0) {
			message += (" with " + m_filteredItems + " filtered");
		}

		DfLogger.info(this, "DM_INDEX_AGENT_REINDEX_BATCH",
				new String[] { "Updating queue item " + m_batchQueueId
						+ " with message= " + message }, null);

		// On success the progress item is deleted unless saving was requested.
		if (!m_saveQueueItems) {
			deleteProgressItem();
		} else {
			String status = ItemStatus.DONE.toString();
			updateProgressItem(status, message);
		}
	}

	/**
	 * Opens its own session for m_docbaseName and releases it in finally, on both success and
	 * failure.
	 */
	private void updateProgressItem(String status, String message)
			throws IndexAgentException {
		IDfSession session = null;

		try {
			session = Context.getInstance().getSessionManager().newSession(
					m_docbaseName);
			IDfQueueItem batchQueueItem = (IDfQueueItem) session
					.getObject(m_batchQueueId);

			batchQueueItem.setString("task_state", status);
			batchQueueItem.setString("message", message);

			batchQueueItem.save();
		} catch (DfServiceException e) {
			throw IndexAgentException.makeBadSessionException(e);
		} catch (final DfException e) {
			throw ConnectorException.makeConnectorReindexBatchException(
					DocbaseReindexConnector.class.getName(), e);
		} finally {
			if (session != null) {
				Context.getInstance().getSessionManager().release(session);
			}
		}
	}

	/**
	 * Uses the same session handling as updateProgressItem, but destroys the progress item instead
	 * of updating it.
	 */
	private void deleteProgressItem() throws IndexAgentException {
		IDfSession session = null;

		try {
			session = Context.getInstance().getSessionManager().newSession(
					m_docbaseName);
			IDfQueueItem batchQueueItem = (IDfQueueItem) session
					.getObject(m_batchQueueId);

			batchQueueItem.destroy();
		} catch (DfServiceException e) {
			throw IndexAgentException.makeBadSessionException(e);
		} catch (final DfException e) {
			throw ConnectorException.makeConnectorReindexBatchException(
					DocbaseReindexConnector.class.getName(), e);
		} finally {
			if (session != null) {
				Context.getInstance().getSessionManager().release(session);
			}
		}
	}

	/**
	 * The docbase name
	 */
	private String m_docbaseName = null;

	/**
	 * Appended to item_name so each agent instance gets its own progress item.
	 */
	private String m_agentInstanceName = null;

	/**
	 * Save queue item after finish
	 */
	private boolean m_saveQueueItems;

	/**
	 * A number of items
	 */
	private int m_size = 0;

	/**
	 * The four counters together reach m_size once every item has been finalized.
	 */
	private int m_failedItems = 0;

	private int m_warnItems = 0;

	private int m_doneItems = 0;

	private int m_filteredItems = 0;

	/**
	 * Indicates whether this is a final batch, with a fixed lower/upper bound,
	 * instead of being open ended. The meaningful value is to set a flag to
	 * make sure the lower/upper bound of a batch should not be retouched.
	 */
	private boolean m_batchIsFinal = false;

	/**
	 * The ID of reindex batch queue in docbase
	 */
	private IDfId m_batchQueueId = null;

	/**
	 * The queue name and event of the progress item
	 */
	private static final String REINDEX_QUEUE_NAME = "FT re-index";

	/**
	 * The name of a queue item
	 */
	private static final String REINDEX_PROGRESS_ITEM_NAME = "Full-text re-index progress item by ";
}
