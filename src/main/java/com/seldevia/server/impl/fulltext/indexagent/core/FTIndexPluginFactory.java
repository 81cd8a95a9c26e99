package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.context.BadConfigException;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.context.IConfig;
import com.seldevia.server.impl.fulltext.indexagent.queue.CallbackQueue;
import com.seldevia.server.impl.fulltext.indexagent.queue.IActiveItemRegistry;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;
import com.seldevia.server.impl.fulltext.indexagent.spi.FTIndexerException;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexLogger;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexResultRecorder;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexer;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTPlugin;
import com.seldevia.server.impl.fulltext.indexagent.spi.IWorkitemPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Factory for configured FT indexers (plugins).
 * As FT indexers can be expensive to initialize, this factory
 * initializes only one IFTIndexer per collection.
 */
public final class FTIndexPluginFactory
{
    /**
     * Constructor.
     * 
     * @param activeItemRegistry {@link IActiveItemRegistry}
     * @param indexLogger {@link IFTIndexLogger}
     * @param ftPlugin is the foreign plugin object that provides indexer.
     */
    public FTIndexPluginFactory(IActiveItemRegistry activeItemRegistry,
            IFTIndexLogger indexLogger,
            IFTPlugin ftPlugin,
            CallbackQueue callbackQueue)
    {
        m_activeItemRegistry = activeItemRegistry;
        m_plugins = new HashMap();
        m_indexLogger = indexLogger;
        m_ftPlugin = ftPlugin;
        // Made once here, so getWorkitemPlugin always returns the same instance. This needs
        // m_ftPlugin, which is assigned on the line above.
        m_workitemPlugin = m_ftPlugin.makeWorkitemPlugin();
        m_callbackQueue = callbackQueue;
    }
    
    /**
     * Returns the active workitem plug-in.
     * 
     * @return the workitem plug-in made by the FT plugin.
     */
    public IWorkitemPlugin getWorkitemPlugin()
    {
        return m_workitemPlugin;
    }

    /**
     * For the given work item, this method returns a result
     * recorder object that can be subsequently used to update
     * index results asynchronously.
     * 
     * @param item is the work item for which the recorder is to be created.
     * @return a non-null indexing result recorder.
     */
    public IFTIndexResultRecorder getIndexResultRecorder(IWorkItem item)
    {
        // A fresh recorder on every call. It holds only the item and the shared registry, so it is
        // not cached per collection.
        return new FTIndexResultRecorder(item, m_activeItemRegistry);
    }

    /**
     * Returns the configured indexer for the collection.
     * If none exists yet, the indexer is created, initialized
     * and cached.
     * 
     * @param collectionName is the target collection
     * @return the indexer object.
     */
    public synchronized IFTIndexer get(String collectionName)
        throws IndexAgentException, FTIndexerException
    {
        // Checked under the same lock as shutdown, so no indexer can be created and cached after
        // shutdown has cleared the map.
        if (m_isShutdown)
        {
            throw new IllegalStateException();
        }
        
        // A null collection name is a valid HashMap key and gets its own cached indexer.
        IFTIndexer result = (IFTIndexer) m_plugins.get(collectionName);

        if (result == null)
        {
            // If makePlugin throws, nothing is cached and the next call tries again. Creation runs
            // under the factory lock, so callers for any collection wait until init finishes, and
            // each collection is initialized only once.
            result = makePlugin(collectionName);
            m_plugins.put(collectionName, result);
        }
        
        return result;
    }

    /**
     * Creates and initializes the indexer for the default collection.
     */
    public void start()
        throws IndexAgentException
    {
        try
        {
            // Creating the default collection's indexer here makes plugin or config failures show
            // up at start. FTIndexerException is wrapped, while IndexAgentException passes through
            // unchanged.
            IConfig config = Context.getInstance().getConfig();
            get(config.getPartitionConfig().getDefaultCollection());
        }
        catch (FTIndexerException ftie)
        {
            throw IndexAgentException.makeIndexServiceException(ftie);
        }
    }

    /**
     * Shuts-down the factory and deinitializes all indexers.
     * Subsequent calls to get() throw an IllegalStateException.
     */
    public synchronized void shutdown()
    {
        // Because get() shares this lock, every get() after this call throws
        // IllegalStateException.
        m_isShutdown = true;
        
        for (Iterator it = m_plugins.entrySet().iterator();
            it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            IFTIndexer indexer = (IFTIndexer) e.getValue();
            // deinitIndexer logs and swallows FTIndexerException, so one failing indexer does not
            // stop the rest from being deinitialized and removed.
            deinitIndexer(indexer);
            // Removing through the iterator clears the map without a
            // ConcurrentModificationException.
            it.remove();
        }
    }

    // ------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------

    /**
     * Method to create plugin.
     * @param collectionName the collection name.
     * @return ftindexer object.
     * @throws IndexAgentException
     * @throws FTIndexerException
     */
    private IFTIndexer makePlugin(String collectionName)
        throws IndexAgentException, FTIndexerException
    {
        IFTIndexer indexer = instantiateIndexer();
        initIndexer(collectionName, indexer);
        return indexer;
    }

    /**
     * @return a new indexer made by the FT plugin
     * @throws IndexAgentException if the indexer can't be made
     */
    private IFTIndexer instantiateIndexer()
        throws IndexAgentException
    {
        try
        {
            return m_ftPlugin.makeIndexer();
        }
        catch (Exception e)
        {
            // Any failure while building the indexer, checked or runtime, is reported as a
            // class-load error for "indexer".
            throw BadConfigException.makeClassLoadException("indexer", "", e);
        }
    }

    /**
     * @param indexer
     * @throws FTIndexerException
     */
    private void initIndexer(String collectionName, IFTIndexer indexer)
        throws FTIndexerException
    {
        Map indexerParams = Context.getInstance().getConfig().getIndexerParams();
        DfLogger.debug(this, "Initializing plug-in", null, null);
        // Every indexer gets the same global params, logger and callback queue; only the
        // collection name differs.
        indexer.init(collectionName, indexerParams, m_indexLogger, m_callbackQueue);
        DfLogger.debug(this, "Initializing plug-in done", null, null);
    }

    private void deinitIndexer(IFTIndexer indexer)
    {
        try
        {
            if (indexer != null)
                indexer.deinit();
        }
        catch (FTIndexerException e)
        {
            DfLogger.error(indexer,
                "DM_INDEX_AGENT_PLUGIN_UNEXPECTED_EXCEPTION",
                new String[] { e.getMessage() }, e);
        }
    }

    // ------------------------------------------------------------
    // Private members
    // ------------------------------------------------------------
    
    private boolean m_isShutdown = false;
    private final IActiveItemRegistry m_activeItemRegistry;
    private final Map m_plugins;
    private final IFTIndexLogger m_indexLogger;
    private final IFTPlugin m_ftPlugin;
    private final IWorkitemPlugin m_workitemPlugin;
    private final CallbackQueue m_callbackQueue;
}
