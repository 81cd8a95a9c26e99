/*
 * Sends an index work item to the full-text indexer for its collection. It picks delete, add or
 * update from the item's operation and passes a fresh result recorder so the indexer can report
 * the outcome later. The item is marked WAITING_CALLBACK before the call. While the engine reports
 * that it is not running, the call is retried every 30 seconds. Other plugin exceptions become a
 * FAILED status. The longest call time is tracked under the instance lock, and gatherStats reports
 * it and then resets it.
 */
package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.core.xml.XMLGeneratorMapping;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;
import com.seldevia.server.impl.fulltext.indexagent.queue.IndexWorkItem;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemOperation;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemStatus;
import com.seldevia.server.impl.fulltext.indexagent.spi.BadDftxmlException;
import com.seldevia.server.impl.fulltext.indexagent.spi.ConfigurationException;
import com.seldevia.server.impl.fulltext.indexagent.spi.ConnectionException;
import com.seldevia.server.impl.fulltext.indexagent.spi.FTIndexerException;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexer;
import com.seldevia.server.impl.fulltext.indexagent.spi.IndexEngineNotRunningException;
import com.seldevia.server.impl.fulltext.indexagent.spi.PluginInternalException;
import com.seldevia.server.impl.fulltext.indexagent.status.IResource;
import com.seldevia.server.impl.fulltext.indexagent.status.IResourceCounters;

import java.util.HashMap;
import java.util.Map;

/**
 * IndexAction is in charge of delegating indexing calls to the
 * private plug-ins.
 */
public final class IndexAction implements IAction, IResource
{
    /** The maximal time taken indexing a document. */
    public static final String STATS_COUNTER_PAUSED_TIME = "Max Call Time";

    private static final String THIS_ACTION_NAME = "IndexAction";
    private static final String INDEXCATEGORY = "category";
    /**
     * This key is read from the indexer params to override the collection. It is also the key
     * under which the collection goes into the index options.
     */
    private static final String INDEXCOLLECTION = "collection";
    /**
     * These option keys are set only when the object type maps to the "acl" or "group" category.
     */
    private static final String ACLCATEGORYNAME = "acl_category_name";
    private static final String GROUPCATEGORYNAME = "group_category_name";

    // ----------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param indexPluginFactory a non-null plug-in factory.
     */
    public IndexAction(FTIndexPluginFactory indexPluginFactory)
    {
        m_indexPluginFactory = indexPluginFactory;
        // Starts the maximum call time at zero.
        resetTiming();
    }

    // ----------------------------------------------------------------
    // Implementation of the IAction interface
    // ----------------------------------------------------------------

    /**
     * @see IAction
     */
    public IWorkItem execute(IWorkItem item, WorkerThreadState status, IRetryableDocbaseOperationFactory retryableDocbaseOperationFactory)
        throws IndexAgentException
    {
        // These checks run only with assertions enabled. Without them, a non-index item fails with
        // a ClassCastException on the cast below.
        assert (item != null) : "Index action must receive a non-null work item";
        assert (item instanceof IndexWorkItem) : "Index action must receive an index work item";

        IndexWorkItem indexWItem = (IndexWorkItem) item;

        // With no document, the item is marked FAILED without calling the indexer. The thread
        // state and the max time are left untouched, and the item is still returned for the next
        // action.
        if (indexWItem.getDocument() == null)
        {
            DfLogger.error(this,
                    "DM_INDEX_AGENT_UNEXPECTED_NULL_DFTXML",
                    new String[] { indexWItem.getObjectId() }, null);

            indexWItem.updateWithMessage(ItemStatus.FAILED,
                    DfLogger.getFullMessage(
                            "DM_INDEX_AGENT_UNEXPECTED_NULL_DFTXML",
                            new String[] { indexWItem.getObjectId() }));
            return indexWItem;
        }

        // Taken before the retry loop, so the 30-second sleeps count toward the reported maximum
        // call time.
        long startingTime = System.currentTimeMillis();

        // Set the status to blocked immediately before the
        // indexing call.
        if (status != null)
        {
            // The finally block below calls run, so the thread is marked running again even when
            // the call throws.
            status.blocked(null);
        }

        if (DfLogger.isDebugEnabled(this))
        {
            DfLogger.debug(this,
                    "DM_INDEX_AGENT_CALL_INDEXDOC_BEGIN",
                    new String[] { item.toString() }, null);
        }
        try
        {
            /** Seconds to wait before retrying when the index engine is not running. */
            int sleepSeconds = 30;

            /** Counts the attempts to reach the index engine. */
            int tries = 1;

            /** Controls the success or failure of the indexing call. */
            boolean success = false;

            // Exits when a call succeeds, when the sleep is interrupted, or when a non-engine
            // exception escapes. No retry limit exists, so an engine that stays down keeps the
            // thread here.
            while (!success)
            {
                try
                {
                    String collectionName = null;
                    // Deletes target the item's prior collection; adds and updates target its
                    // current one.
                    if (indexWItem.getOperation() != ItemOperation.DELETE)
                        collectionName = indexWItem.getCurrentCollectionName();
                    else
                        collectionName = indexWItem.getPriorCollectionName();

                    // On first use of a collection, the factory creates, initializes and caches
                    // the indexer. It throws IllegalStateException after shutdown. An
                    // IndexAgentException from here is not caught in this method and propagates
                    // after the finally block.
                    IFTIndexer indexer = m_indexPluginFactory
                            .get(collectionName);

                    // Set before the indexer call, so any status the indexer reports through the
                    // recorder during the call is not overwritten afterward. On a retry this is
                    // set again.
                    indexWItem.update(ItemStatus.WAITING_CALLBACK);

                    Map indexerParams =
                        Context.getInstance().getConfig().getIndexerParams();

                    // This only changes the collection option. The indexer was already chosen from
                    // the item's own collection.
                    if (indexerParams.containsKey(INDEXCOLLECTION))
                        collectionName = indexerParams.get(INDEXCOLLECTION)
                                .toString();

                    Map indexOptions = new HashMap();

                    String objectType = indexWItem.getType();

                    // When the type maps to any category, the collection option is dropped. Only
                    // "acl" and "group" add a category option. For example, a type mapped to "acl"
                    // yields options {acl_category_name: "acl"} with no collection.
                    if (objectType != null)
                    {
                        String category_name = XMLGeneratorMapping
                                .getMapCategoryName(objectType);

                        if (category_name != null)
                        {
                            if (category_name.equalsIgnoreCase("acl"))
                            {
                                indexOptions.put(ACLCATEGORYNAME,
                                        category_name);
                            }
                            else
                                if (category_name.equalsIgnoreCase("group"))
                                    indexOptions.put(GROUPCATEGORYNAME,
                                            category_name);

                            collectionName = null;
                        }
                    }

                    if (collectionName != null)
                    {
                        indexOptions.put(INDEXCOLLECTION,
                                collectionName);
                    }

                    // Any operation other than DELETE or ADD is sent as an update.
                    if (indexWItem.getOperation() == ItemOperation.DELETE)
                    {
                        indexer.delete(indexWItem.getObjectId(),
                            indexWItem.getDocument(),
                            m_indexPluginFactory.getIndexResultRecorder(
                                indexWItem),
                            indexOptions);
                    }
                    else if (indexWItem.getOperation() == ItemOperation.ADD)
                    {
                        indexer.add(indexWItem.getObjectId(),
                            indexWItem.getDocument(),
                            m_indexPluginFactory.getIndexResultRecorder(
                                indexWItem), indexOptions);
                    }
                    else
                    {
                        indexer.update(indexWItem.getObjectId(),
                            indexWItem.getDocument(),
                            m_indexPluginFactory.getIndexResultRecorder(
                                indexWItem),
                            indexOptions);
                    }

                    success = true;
                }

                catch (IndexEngineNotRunningException e)
                {
                    // Only the first failure is logged, so later retries sleep silently.
                    if (tries == 1)
                    {
                        DfLogger
                                .error(
                                        this,
                                        "DM_INDEX_AGENT_PLUGIN_BAD_CONNECTION_RETRY",
                                        new String[] { (new Integer(tries))
                                                .toString(),
                                                (new Integer(sleepSeconds))
                                                        .toString(),
                                                e.getMessage() }, e);
                    }

                    tries++;

                    try
                    {
                        // 30 seconds becomes 30000 ms.
                        Thread.sleep(sleepSeconds * 1000);
                    }
                    catch (java.lang.InterruptedException e1)
                    {
                        DfLogger
                                .error(
                                        this,
                                        "DM_INDEX_AGENT_PLUGIN_BAD_CONNECTION_INTERRUPTED",
                                        new String[] { (new Integer(tries))
                                                .toString(),
                                                (new Integer(sleepSeconds))
                                                        .toString(),
                                                e.getMessage() }, e);

                        // Catching InterruptedException clears the thread's interrupt flag, so it
                        // is set again before the exception leaves the loop.
                        Thread.currentThread().interrupt();
                        throw PluginException.makeConnectionException(e1);
                    }
                }
            }
        }
        catch (ConfigurationException e)
        {
            DfLogger
                    .error(
                            this,
                            "DM_INDEX_AGENT_BAD_PLUGIN_CONFIG_EXCEPTION",
                            new String[0], e);

            indexWItem.updateWithMessage(ItemStatus.FAILED, e.getMessage());
        }
        catch (ConnectionException e)
        {
            DfLogger
                    .error(
                            this,
                            "DM_INDEX_AGENT_PLUGIN_CONNECTION_EXCEPTION",
                            new String[0], e);

            indexWItem.updateWithMessage(ItemStatus.FAILED, e.getMessage());
        }
        catch (BadDftxmlException e)
        {
            DfLogger
                    .error(
                            this,
                            "DM_INDEX_AGENT_PLUGIN_BAD_DFTXML",
                            new String[] { indexWItem.getObjectId(),
                                    e.getMessage() }, e);

            indexWItem.updateWithMessage(ItemStatus.FAILED, e.getMessage());
        }
        catch (PluginInternalException e)
        {
            DfLogger
                    .error(
                            this,
                            "DM_INDEX_AGENT_PLUGIN_INTERNAL_ERROR",
                            new String[] { e.getMessage(), e.getClass().getName() },
                            e);

            indexWItem.updateWithMessage(ItemStatus.FAILED, e.getMessage());
        }
        catch (FTIndexerException e)
        {
            DfLogger
                    .error(
                            this,
                            "DM_INDEX_AGENT_PLUGIN_UNEXPECTED_EXCEPTION",
                            new String[] { e.getMessage() }, e);

            indexWItem.updateWithMessage(ItemStatus.FAILED, e.getMessage());
        }
        finally
        {
            if (DfLogger.isDebugEnabled(this))
            {
                DfLogger
                        .debug(
                                this,
                                "DM_INDEX_AGENT_CALL_INDEXDOC_END",
                                new String[] { item.toString() }, null);
            }
            if (status != null)
            {
                status.run(null);
            }
        }
        // Reached only when no exception escaped, so propagated failures are never timed.
        updateMaxTime(startingTime);
        return indexWItem;
    }

    /**
     * @see IAction
     */
    public String getName()
    {
        return THIS_ACTION_NAME;
    }

    /**
     * @see IResource
     */
    public void gatherStats(IResourceCounters counters)
    {
        synchronized (this)
        {
            // Reading and resetting under one lock means no new maximum slips in between. For
            // example, after calls of 120 ms and 40 ms this reports 120, and the next report
            // covers only later calls.
            counters.put(STATS_COUNTER_PAUSED_TIME, new Long(m_maxWaitingTime));
            resetTiming();
        }
    }

    // ----------------------------------------------------------------
    // Private methods
    // ----------------------------------------------------------------
    private void updateMaxTime(long startingTime)
    {
        // Computed outside the lock; only the compare-and-store needs it.
        long callTime = System.currentTimeMillis() - startingTime;
        synchronized (this)
        {
            if (callTime > m_maxWaitingTime)
                m_maxWaitingTime = callTime;
        }
    }

    /**
     * Called from gatherStats while the lock is already held, which works because Java monitors
     * are reentrant.
     */
    private synchronized void resetTiming()
    {
        m_maxWaitingTime = 0;
    }

    // ----------------------------------------------------------------
    // Private members
    // ----------------------------------------------------------------

    private FTIndexPluginFactory m_indexPluginFactory;
    /**
     * Longest single execute duration in milliseconds since the last reset.
     */
    private long m_maxWaitingTime;
}
