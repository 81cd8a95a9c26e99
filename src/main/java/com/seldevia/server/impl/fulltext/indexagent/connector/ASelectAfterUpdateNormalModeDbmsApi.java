/*
 * Acquires batches of queue items for a normal-mode index agent in two steps. First an SQL update,
 * supplied by the subclass through getTheUpdateString, is sent through the EXEC_SQL apply method
 * to mark items as acquired. Then a DQL select over dmi_queue_item reads back the acquired rows
 * whose dequeued_by holds the batch id, and those rows fill the batch. acquireBatch wraps both
 * steps in a retryable operation, so the update runs at most once per call while the select may
 * repeat. In one-at-a-time mode the update runs inside a transaction that holds a lock on a shared
 * lock object, whose id is cached after the first lookup.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.core.IDocbaseOperation;
import com.seldevia.server.impl.fulltext.indexagent.core.IRetryableDocbaseOperationFactory;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemStatus;

/**
 * A NormalModeDbmsApi which requires a select after an update.
 */
public abstract class ASelectAfterUpdateNormalModeDbmsApi implements INormalModeDbmsApi {

    /**
     * The maximum number of items acquired for one batch.
     */
    private final int m_batchSize;

    /**
     * Matched against sign_off_user when reading acquired items, and named in acquire and reset
     * error logs.
     */
    private final String m_agentConfigName;

    /**
     * Matched against the queue item name column, and used to find a lock object owned by this
     * user.
     */
    private final String m_queueUser;

    /**
     * When true, each update is wrapped in a transaction that holds a lock on the lock object.
     */
    private final boolean m_allowOneUpdateAtATime;

    /**
     * Looked up on the first locked acquire and reused afterwards. If both lookups return
     * DF_NULLID, that value is cached, so every later locked acquire fails without a new lookup.
     */
    private IDfId m_lockObjectId;

    /**
     * Package-private accessors let subclasses build their update string from the same settings
     * the select uses.
     */
    String getAgentConfigName() {
        return m_agentConfigName;
    }

    int getBatchSize() {
        return m_batchSize;
    }

    String getQueueUser() {
        return m_queueUser;
    }

    /**
     * batchSize caps both the rows addWorkItemsToBatch adds and the count at which acquireBatch
     * reports a full batch.
     */
    ASelectAfterUpdateNormalModeDbmsApi(String agentConfigName, int batchSize, String queueUser,
                                        boolean allowOneUpdateAtATime) {
        m_agentConfigName = agentConfigName;
        m_batchSize = batchSize;
        m_queueUser = queueUser;
        m_allowOneUpdateAtATime = allowOneUpdateAtATime;
    }

    /**
     * See INormalModeDbmsApi.acquireBatch().
     */
    public boolean acquireBatch(final IDfSession session,
                                final INormalModeBatch batch,
                                IRetryableDocbaseOperationFactory retryableOperationFactory)
        throws DfException, IndexAgentException {

        // The anonymous operation is wrapped by the factory. Its flag lives in the anonymous
        // object, so it survives if the wrapper calls doIt again. The method returns true only
        // when the batch reached m_batchSize items: with a batch size of 50, 50 rows read give
        // true and 49 give false.
        IDocbaseOperation retryableDocbaseOperation
            = retryableOperationFactory.getRetryableDocbaseOperation(
            new IDocbaseOperation() {
                // Set before the update runs, so an update that throws is not re-run when doIt is
                // called again.
                private boolean iAttemptedTheUpdate = false;

                public Object doIt()
                    throws DfException, IndexAgentException {
                    // The update runs at most once; retries only re-read the acquired items
                    if (!iAttemptedTheUpdate) {
                        try {
                            // Begins the transaction and locks the object before the update, so
                            // the update runs while the lock is held.
                            getAcquireLockIfNeeded(session);

                            iAttemptedTheUpdate = true;

                            doTheUpdate(session, batch);
                        } finally {
                            // Runs even when the lock lookup or the update throws, so a
                            // transaction begun for the lock is committed.
                            releaseAcquireLockIfNeeded(session);
                        }
                    }
                    // Runs on every call, including after an update that reported failure without
                    // throwing.
                    addAcquiredWorkItemsToBatch(session, batch);


                    return null;
                }
            }
        );

        // We don't care about the return..
        retryableDocbaseOperation.doIt();

        // Fullfilled?
        return (batch.getItemCount() >= m_batchSize);
    }

    /**
     * Empties the batch only after the select has returned, then refills it, so a repeated select
     * replaces items rather than adding them twice. The collection is closed even if reading the
     * rows throws.
     */
    private void addAcquiredWorkItemsToBatch(IDfSession session, INormalModeBatch batch)
        throws DfException {
        IDfCollection coll = null;
        try {
            coll = getTheCollection(session, batch);
            batch.clear();
            addWorkItemsToBatch(coll, batch, session);
        } finally {
            if (coll != null) {
                coll.close();
            }
        }
    }

    /**
     * @return The Language specific acquire query.
     */
    protected abstract String getTheUpdateString(IDfSession session, INormalModeBatch batch) throws DfException;

    /**
     * Subclasses return SQL to run after a failed update; null, the default, skips the reset.
     */
    protected String getResetConnectionAfterFailureSQL() {
        return null;
    }

    /**
     * Does nothing unless one-at-a-time mode is on. Otherwise it starts a transaction, resolves
     * the lock object and locks it. The lookup prefers the object named for the queue user and
     * falls back to the generic name. The transaction is left open for releaseAcquireLockIfNeeded
     * to commit.
     */
    private void getAcquireLockIfNeeded(IDfSession session)
        throws DfException, IndexAgentException {
        if (!allowOneUpdateAtATime())
            return;

        DfLogger.debug(this, "DM_INDEX_AGENT_NORMAL_MODE_CONNECTOR_GET_ACQUIRE_LOCK", new String[0], null);

        session.beginTrans();
        if (m_lockObjectId == null) {
            m_lockObjectId = session.getIdByQualification("dm_sysobject where object_name = 'dm_indexAgentAcquireLock_FTUser' and owner_name='" + getQueueUser() + "'");
            if (m_lockObjectId.equals(DfId.DF_NULLID)) {
                m_lockObjectId = session.getIdByQualification("dm_sysobject where object_name = 'dm_indexAgentAcquireLock'");
            }
        }

        // Reached when both lookups found nothing; the transaction already begun is committed by
        // the caller's finally block.
        if (m_lockObjectId.equals(DfId.DF_NULLID))
            throw ConnectorException.makeConnectorAcquireLockException("dm_sysobject with object_name='dm_indexAgentAcquireLock'");

        IDfSysObject lo = (IDfSysObject) session.getObject(m_lockObjectId);
        lo.lock();

        DfLogger.debug(this, "DM_INDEX_AGENT_NORMAL_MODE_CONNECTOR_GET_ACQUIRE_LOCK_DONE", new String[]{m_lockObjectId.toString()}, null);
    }

    /**
     * Commits the transaction begun in getAcquireLockIfNeeded; does nothing when one-at-a-time
     * mode is off.
     */
    private void releaseAcquireLockIfNeeded(IDfSession session)
        throws DfException {
        if (!allowOneUpdateAtATime())
            return;

        DfLogger.debug(this, "DM_INDEX_AGENT_NORMAL_MODE_CONNECTOR_RELEASE_ACQUIRE_LOCK", new String[0], null);
        session.commitTrans();
        DfLogger.debug(this, "DM_INDEX_AGENT_NORMAL_MODE_CONNECTOR_RELEASE_ACQUIRE_LOCK_DONE", new String[0], null);
    }

    /**
     * Sends the subclass's update as a single argument, QUERY of type S. A false result is logged
     * and triggers the reset SQL but does not throw, so acquireBatch still runs the select. A
     * DfException also triggers the reset and is then rethrown.
     */
    private void doTheUpdate(IDfSession session, INormalModeBatch batch)
        throws DfException {
        String queryText = getTheUpdateString(session, batch);
        IDfList argumentNames = new DfList();
        IDfList dataTypes = new DfList();
        IDfList values = new DfList();

        argumentNames.appendString("QUERY");
        dataTypes.appendString("S");
        values.appendString(queryText);

        DfLogger.info(this, "DM_INDEX_AGENT_NORMAL_MODE_CONNECTOR_QUERY_ACQUIRE",
            new String[]{queryText}, null);
        IDfCollection result = null;
        try {
            // The null object id sends the query through EXEC_SQL
            result = session.apply("0000000000000000", "EXEC_SQL", argumentNames, dataTypes, values);
            // Reads the first row of the apply result, whose boolean result column reports
            // success.
            result.next();
            boolean succeeded = result.getBoolean("result");
            if (!succeeded) {
                DfLogger.error(this, "DM_INDEX_AGENT_CONNECTOR_ACQUIRE_FAILED", new String[]{m_agentConfigName, batch.getBatchId()}, null);
                resetConnectionAfterFailure(session, batch);
            }
        } catch (DfException dfe) {
            resetConnectionAfterFailure(session, batch);
            throw dfe;
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    /**
     * Runs the subclass's reset SQL the same way as the update. Its own failures, a false result
     * or a DfException, are only logged and never propagate, so any update exception stays the one
     * thrown.
     */
    private void resetConnectionAfterFailure(IDfSession session, INormalModeBatch batch) throws DfException {

        String rcafSQL = getResetConnectionAfterFailureSQL();
        if (rcafSQL == null) {
            return;
        }

        DfLogger.info(this, "DM_INDEX_AGENT_NORMAL_MODE_CONNECTOR_QUERY_RESET_CONNECTION",
            new String[]{rcafSQL}, null);
        IDfCollection result = null;
        try {
            IDfList argumentNames = new DfList();
            IDfList dataTypes = new DfList();
            IDfList values = new DfList();

            argumentNames.appendString("QUERY");
            dataTypes.appendString("S");
            values.appendString(rcafSQL);

            result = session.apply("0000000000000000", "EXEC_SQL", argumentNames, dataTypes, values);
            result.next();
            boolean succeeded = result.getBoolean("result");
            if (!succeeded) {
                DfLogger.error(this, "DM_INDEX_AGENT_CONNECTOR_RESET_CONNECTION_FAILED", new String[]{m_agentConfigName, batch.getBatchId()}, null);
            }
        } catch (DfException dfe) {
            DfLogger.error(this, "DM_INDEX_AGENT_CONNECTOR_RESET_CONNECTION_FAILED", new String[]{m_agentConfigName, batch.getBatchId()}, dfe);
            // No reset possible....
            return;
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    /**
     * Builds name = 'value' with the value in single quotes; every condition of the acquired-items
     * select is built this way.
     */
    final void appendEqualsConditionDQL(StringBuffer sb, String name, String value) {
        sb.append(name).append(" = '").append(value).append("'");
    }

    final void appendEqualsConditionApplySQL(StringBuffer sb, String name, String value) {
        sb.append(name).append(" = '").append(value).append("'");
    }

    /**
     * Produces name != 'value' in the same quoted form.
     */
    final void appendNotEqualsConditionApplySQL(
        StringBuffer buf, String name, String value) {

        buf.append(name).append(" != '").append(value).append("'");

    }

    /**
     * Numeric form with no quotes, for example name = 3.
     */
    final void appendEqualsCondition(
        StringBuffer sb, String name, int value) {

        sb.append(name).append(" = ").append(value);

    }

    /**
     * Builds and runs the acquired-items select, joining four equality conditions with and. If the
     * dmi_queue_item type lacks i_event_flags, the constant -1 is selected under that name, so
     * addWorkItemsToBatch can read the column either way.
     */
    private IDfCollection getTheCollection(IDfSession session, INormalModeBatch batch)
        throws DfException {

        IDfType dmiQueueItemType = session.getType("dmi_queue_item");
        String eventFlags;
        if (dmiQueueItemType.findTypeAttrIndex("i_event_flags") != -1) {
            eventFlags = "i_event_flags";
        } else {
            eventFlags = "-1 as i_event_flags";
        }

        StringBuffer sb = new StringBuffer();
        sb.append("select r_object_id, item_id, event,").append(eventFlags).append(", date_sent, message, task_subject,item_type ");
        sb.append("from dmi_queue_item ");

        sb.append("where ");

        appendEqualsConditionDQL(sb, "name", m_queueUser);
        sb.append(" and ");
        appendEqualsConditionDQL(sb, "sign_off_user", m_agentConfigName);
        sb.append(" and ");
        appendEqualsConditionDQL(sb, "task_state", ItemStatus.ACQUIRED.getTag());
        sb.append(" and ");
        // acquired items carry the batch id in dequeued_by
        appendEqualsConditionDQL(sb, "dequeued_by", batch.getBatchId());

        String queryText = sb.toString();

        IDfQuery query = new DfQuery();
        query.setDQL(queryText);
        DfLogger.info(this, "DM_INDEX_AGENT_NORMAL_MODE_CONNECTOR_QUERY_BEGIN",
            new String[]{queryText}, null);

        // Read-only query; the caller closes the returned collection.
        return query.execute(session, IDfQuery.DF_EXECREAD_QUERY);
    }

    /**
     * Adds rows until the collection ends or m_batchSize rows are taken and returns how many were
     * added. For example, 120 matching rows with a batch size of 50 add 50.
     */
    private int addWorkItemsToBatch(IDfCollection coll, INormalModeBatch batch, IDfSession session)
        throws DfException {

        int countAcquired = 0;
        while (coll.next()) {
            IDfId queueItemId = coll.getId("r_object_id");
            IDfId itemId = coll.getId("item_id");
            String event = coll.getString("event");
            int eventFlags = coll.getInt("i_event_flags");
            // date_sent is converted to milliseconds since the epoch.
            long dateSent = coll.getTime("date_sent").getDate().getTime();
            String message = coll.getString("message");
            String taskSubject = coll.getString("task_subject");
            String itemType = coll.getString("item_type");

            countAcquired++;

            batch.addItem(
                event, eventFlags, itemId,
                queueItemId, dateSent, message, taskSubject, session, itemType);
            // The check comes after the add, so a batch size of zero or less still adds one row
            // before stopping.
            if (countAcquired >= m_batchSize) {
                break;
            }

        }

        DfLogger.debug(this, "DM_INDEX_AGENT_NORMAL_MODE_CONNECTOR_BATCH_DONE",
            new String[]{batch.getBatchId(), new Integer(countAcquired).toString()}, null);

        return countAcquired;
    }

    private final boolean allowOneUpdateAtATime() {
        return m_allowOneUpdateAtATime;
    }
}
