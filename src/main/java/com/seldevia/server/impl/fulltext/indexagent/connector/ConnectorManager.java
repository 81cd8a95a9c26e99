/*
 * Builds one worker thread for each configured connector. Each config's class is loaded by name,
 * created through its no-argument constructor and initialised with the config options and the
 * index plugin factory. The connector is then paired with the queue sink in a ConnectorThread. The
 * public constructor reads the configs from the global Context, while the package-private one
 * takes them directly and passes a null plugin factory to each connector's init. createThread
 * returns null; threads are added only in createThreadPool.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.context.BadConfigException;
import com.seldevia.server.impl.fulltext.indexagent.context.ConnectorConfig;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.core.AbstractWorkerManager;
import com.seldevia.server.impl.fulltext.indexagent.core.AbstractWorkerThread;
import com.seldevia.server.impl.fulltext.indexagent.core.FTIndexPluginFactory;
import com.seldevia.server.impl.fulltext.indexagent.queue.IQueueSink;

import java.util.Iterator;

public final class ConnectorManager extends AbstractWorkerManager {
    private final IQueueSink m_sink;
    private final FTIndexPluginFactory m_indexPluginFactory;

    public ConnectorManager(IQueueSink sink, FTIndexPluginFactory indexPluginFactory) throws IndexAgentException {
        super(1000);

        // Both fields are set before createThreadPool, so makeConnector sees the plugin factory
        // and each thread gets the sink.
        m_sink = sink;
        m_indexPluginFactory = indexPluginFactory;

        createThreadPool(Context.getInstance().getConfig().getConnectors());
    }

    /**
     * Alternative constructor, which creates the connectors directly
     * from the given configurations, without an index plugin factory.
     */
    ConnectorManager(IQueueSink sink, ConnectorConfig[] connectorConfigs) throws IndexAgentException {
        super(1000);

        m_sink = sink;
        m_indexPluginFactory = null;

        // The configs are used as given; Context is not consulted on this path.
        createThreadPool(connectorConfigs);
    }

    /**
     * Get a list iterator to the connector threads.
     */
    Iterator getThreads() {
        return threads();
    }

    /**
     * Factory method for Thread.
     */
    protected AbstractWorkerThread createThread() {
        // Connector threads are created in createThreadPool
        return null;
    }

    /**
     * Create a worker thread for each configured connector.
     */
    protected void createThreadPool(ConnectorConfig[] configs) throws IndexAgentException {
        ConnectorConfig[] connectors = configs;

        for (int i = 0; i < connectors.length; i++) {
            ConnectorConfig config = connectors[i];
            IConnector connector = makeConnector(config);
            // wait_time must be present in the options as an Integer; a missing entry or another
            // type throws here uncaught. Zero or negative values fall back to 60000, so 0 becomes
            // 60000 while 5000 is kept.
            int waitTimeout = ((Integer) config.getOptions().get("wait_time")).intValue();
            if (waitTimeout <= 0) {
                waitTimeout = 60000;
            }
            addThread(new ConnectorThread(connector, m_sink, waitTimeout));
        }
    }

    /**
     * Create a new connector.
     */
    private IConnector makeConnector(ConnectorConfig connectorConfig) throws IndexAgentException {
        // Reflection and cast failures become BadConfigException naming the class; anything
        // connector.init throws is not caught here.
        try {
            Class<?> clazz = Class.forName(connectorConfig.getClassName());

            // Needs an accessible no-argument constructor; a class that does not implement
            // IConnector fails the cast and is reported as a load error.
            IConnector connector = (IConnector) clazz.newInstance();
            connector.init(connectorConfig.getOptions(), m_indexPluginFactory);
            return connector;
        } catch (ClassNotFoundException e) {
            throw BadConfigException.makeClassNotFoundException(
                    "connector class name", connectorConfig.getClassName(), e);
        } catch (IllegalAccessException e) {
            throw BadConfigException.makeClassLoadException(
                    "connector class name", connectorConfig.getClassName(), e);
        } catch (InstantiationException e) {
            throw BadConfigException.makeClassLoadException(
                    "connector class name", connectorConfig.getClassName(), e);
        } catch (ClassCastException e) {
            throw BadConfigException.makeClassLoadException(
                    "connector class name", connectorConfig.getClassName(), e);
        }
    }

}
