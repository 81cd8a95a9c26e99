/*
 * Builds the index agent's processing pipeline and drives its lifecycle and back-pressure.
 * initialize creates the queues, a connector manager that fills the prep queue, worker managers
 * that export items from the prep queue into the index queue, index them through the plugin and
 * run finalization, plus a watchdog, then registers them all for status reporting. start and
 * shutdown work on the fields that initialize sets, so initialize must come first. As the queue
 * sensor, high and low pause or resume whichever stage feeds a full or drained queue.
 */
package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.connector.ConnectorManager;
import com.seldevia.server.impl.fulltext.indexagent.context.BadConfigException;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.context.IConfig;
import com.seldevia.server.impl.fulltext.indexagent.plugins.fast.FdsFTPlugin;
import com.seldevia.server.impl.fulltext.indexagent.queue.AbstractQueue;
import com.seldevia.server.impl.fulltext.indexagent.queue.ActiveItemRegistry;
import com.seldevia.server.impl.fulltext.indexagent.queue.CallbackQueue;
import com.seldevia.server.impl.fulltext.indexagent.queue.FinalizationQueue;
import com.seldevia.server.impl.fulltext.indexagent.queue.IQueueSensor;
import com.seldevia.server.impl.fulltext.indexagent.queue.IQueueSink;
import com.seldevia.server.impl.fulltext.indexagent.queue.IQueueSource;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;
import com.seldevia.server.impl.fulltext.indexagent.queue.IndexQueue;
import com.seldevia.server.impl.fulltext.indexagent.queue.PrepQueue;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTPlugin;
import com.seldevia.server.impl.fulltext.indexagent.status.IAgentStatus;
import com.seldevia.server.impl.fulltext.indexagentadmin.AdminAgent;

import java.util.Iterator;
import java.util.List;

/**
 * Mainline object that ties together all of the activities of the agent core.
 * In normal use the coordinator would be:
 * <ol>
 * <li>initialized</li>
 * <li>started</li>
 * <li>paused/resumed -- at any time, driven by queue level signals</li>
 * <li>stopped</li>
 * </ol>
 */
public class Coordinator implements IQueueSensor {

  public static final String RESOURCE_ACTIVE_ITEM_REGISTRY =
      "Active Item Registry";

  public static final String RESOURCE_EXPORTER_QUEUE =
      "Exporter queue";

  public static final String RESOURCE_INDEXER_QUEUE =
      "Indexer Queue";

  public static final String RESOURCE_CALLBACK_QUEUE =
      "Callback Queue";

  public static final String RESOURCE_FINALIZATION_QUEUE =
      "Finalization queue";

  public static final String RESOURCE_CONNECTORS = "Connectors";

  public static final String RESOURCE_EXPORTERS = "Exporters";

  public static final String RESOURCE_INDEXERS = "Indexers";

  public static final String RESOURCE_FINALIZAERS = "Finalizers";

  public static final String RESOURCE_INDEXER_PLUGIN = "Indexer Plugin";


  //////////////////////////////////////////////////////////////////////////////
  // PUBLIC METHODS
  //////////////////////////////////////////////////////////////////////////////
  /**
   * Performs all the initialization for core of the agent. This includes all of
   * the operations to collect the changed objects and prepare them for
   * indexing. This also includes all of the operations that actually index the
   * objects.
   */
  public void initialize()
    throws IndexAgentException
  {

    // Supplies worker counts, wait times, shutdown timeouts and the runaway timeout for the
    // exporter and indexer stages.
    IConfig config = Context.getInstance().getConfig();

    // Dependencies between the queues and the coordinator are managed
    // by passing 'this', the coordinator.
    m_indexQueue = new IndexQueue(this);
    // The finalization queue gets null where the other queues get the coordinator, and high and
    // low have no branch for it, so it takes no part in the pause and resume scheme here.
    m_finalizationQueue = new FinalizationQueue(null);
    // Built after the finalization queue because it takes that queue as an argument.
    m_activeItemRegistry = new ActiveItemRegistry(m_finalizationQueue);
    m_prepQueue = new PrepQueue(this, m_activeItemRegistry);
    m_callbackQueue = new CallbackQueue(this);

    // Create the index plugin and the index plugin factory.
    IFTPlugin myPlugin = instantiatePlugin();
    // Ties the registry, a new logger, the loaded plugin and the callback queue together; this
    // factory is started before, and shut down after, every worker manager.
    m_indexPluginFactory =  new FTIndexPluginFactory(
      m_activeItemRegistry, new FTIndexLogger(), myPlugin, m_callbackQueue);
    // Connectors write the items they collect into the prep queue.
    m_connectorManager = new ConnectorManager(m_prepQueue, m_indexPluginFactory);

    // Exporter stage: reads the prep queue, gets a new ExportAction from its factory on each
    // makeAction call, and passes results on to the index queue.
    m_prepWorkerManager = new WorkerManager(
        config.getPrepWorkers(),
        config.getPrepWaitTime(),
        config.getPrepShutdownTimeout(),
        m_prepQueue,
        new ExportActionFactory(),
        m_indexQueue,
        m_activeItemRegistry,
        true);

    // The index action is shared by all indexers, so it is created once and
    // injected in the factory.
    m_indexWorkerManager = new WorkerManager(
        config.getIndexWorkers(),
        config.getIndexWaitTime(),
        config.getIndexShutdownTimeout(),
        m_indexQueue,
        new IndexActionFactory(m_indexPluginFactory),
        new NoOperationQueueSink(),
        m_activeItemRegistry,
        true);

    // Finalization stage: fixed values of one worker and 1000 ms in the wait-time and
    // shutdown-timeout positions instead of config values. An ErrorHandler bound to this
    // coordinator sits where the other stages pass the registry, and its output is discarded.
    m_finalizationManager = new WorkerManager(
        1,
        1000,
        1000,
        m_finalizationQueue,
        new FinalizationActionFactory(),
        new NoOperationQueueSink(),
        new ErrorHandler(this),
        false);

    m_procManager = ProcessManager.getInstance();

    // The watchdog gets the registry, the content area and the process manager.
    m_watchDog = new WatchDog(m_activeItemRegistry, Context.getInstance().getContentArea(), m_procManager);
    // Only the exporter manager is registered with the watchdog, using the prep runaway timeout;
    // indexers and finalizers are not registered.
    m_watchDog.registerManager(m_prepWorkerManager, config.getPrepRunawayTimeout());
    // Runs last so that every registered resource already exists; the test-only initialize skips
    // this step.
    registerResources();
  }



  /**
   * Private method to instantiate the IFTPlugin class using the configuration file parameter
   * @return IFTPlugin object
   * @throws IndexAgentException
   */
  private IFTPlugin instantiatePlugin()
      throws IndexAgentException {
    String className = null;
    Class myPluginClass = null;
    Object myPluginObj = null;
    IFTPlugin myPlugin = null;
    // The plugin class comes from the indexer class name in the configuration.
    className = Context.getInstance().getConfig().getIndexerClassName();
    try {
       // Loads the class by name and calls its public no-argument constructor; the cast below
       // throws ClassCastException if the class does not implement IFTPlugin.
       myPluginClass = Class.forName(className);
       myPluginObj = myPluginClass.newInstance();
       myPlugin = (IFTPlugin) myPluginObj;
    } catch(ClassNotFoundException e) {
      // Each reflective failure is rethrown as a BadConfigException naming "plugin" and the class,
      // so a bad class setting surfaces from initialize before any worker manager is built.
      throw BadConfigException.makeClassNotFoundException("plugin", className, e);
    } catch(IllegalAccessException e) {
      throw BadConfigException.makeClassLoadException("plugin", className, e);
    } catch(InstantiationException e) {
      throw BadConfigException.makeClassLoadException("plugin", className, e);
    } catch(ClassCastException e) {
      throw BadConfigException.makeClassLoadException("plugin", className, e);
    }
    return myPlugin;
  }


  /**
     * Stops the Indexer
     */
  void stopIndexer() {
    // Shuts down only the indexer stage; connectors, exporters, finalizers, the watchdog and the
    // plugin factory are left running.
    m_indexWorkerManager.shutdown();
  }

  /**
   * Starts the components of the agent.
   */
  public void start()
    throws IndexAgentException {

    // The plugin factory starts first, then the producing stages in pipeline order, and the
    // watchdog last, after every manager it may inspect is running.
    m_indexPluginFactory.start();
    m_connectorManager.start();
    m_prepWorkerManager.start();
    m_indexWorkerManager.start();
    m_finalizationManager.start();
    m_watchDog.start();
  }

  /**
   * Makes the agent halt operation after updating the watermark status.
   */
  public void shutdown() {

    // The watermark status is written while sessions are still available. Stages then stop
    // upstream first, so producers halt before their consumers, and the plugin factory stops only
    // after the indexers that use it.
    updateWMStatus();
    m_connectorManager.shutdown();
    m_prepWorkerManager.shutdown();
    m_indexWorkerManager.shutdown();
    m_finalizationManager.shutdown();
    m_watchDog.shutdown();
    m_indexPluginFactory.shutdown();
  }

  //////////////////////////////////////////////////////////////////////////////
  // IQUEUESENSOR
  //////////////////////////////////////////////////////////////////////////////
  /**
   * Listen for full queue signals.
   */
  public void high(
      IQueueSink queue) {
    // Identity checks match the exact queue instances made in initialize. A full prep queue pauses
    // the connectors that fill it, and the isPaused guard keeps repeated signals from pausing or
    // logging twice.
    if (queue == m_prepQueue) {
      if (!m_connectorManager.isPaused()) {
        m_connectorManager.pause();
        DfLogger.info(this, "Pause the connector", null, null);
      }
    }
    else if (queue == m_indexQueue) {
      // A full index queue pauses the exporters that feed it.
      if (!m_prepWorkerManager.isPaused()) {
        m_prepWorkerManager.pause();
        DfLogger.info(this, "Pause the exporter", null, null);
      }
    }
    else if (queue == m_callbackQueue) {
      // A full callback queue pauses the indexers.
      if (!m_indexWorkerManager.isPaused()) {
        m_indexWorkerManager.pause();
        DfLogger.info(this, "Pause the indexer", null, null);
      }
    }
  }

  /**
   * Listen for ok queue signals.
   */
  public void low(
      IQueueSource queue) {
    if (queue == m_prepQueue) {
      // Resumes only a stage that is actually paused, so a low signal with nothing paused does
      // nothing.
      if (m_connectorManager.isPaused()) {
        m_connectorManager.resume();
        DfLogger.info(this, "Resume the connector", null, null);

        // notify all threads so they get out of any blocking
        // activity they may be currently performing.
        for (Iterator threads = m_connectorManager.threads(); threads.hasNext();) {
          AbstractWorkerThread thread = (AbstractWorkerThread) threads.next();
          thread.notifyThread();
        }
      }
    }
    else if (queue == m_indexQueue) {
      if (m_prepWorkerManager.isPaused()) {
        m_prepWorkerManager.resume();
        DfLogger.info(this, "Resume the exporter", null, null);
      }
    }
    else if (queue == m_callbackQueue) {
      if (m_indexWorkerManager.isPaused()) {
        m_indexWorkerManager.resume();
        DfLogger.info(this, "Resume the indexer", null, null);
      }
    }
  }

  /**
   * Gets the currently active items.
   * @return List of currently active items.
   *
   */

  public List getCurrentItems()
  {
    // Delegates to the registry; its adminIterator method returns a List despite the name.
    return m_activeItemRegistry.adminIterator();
  }

  //////////////////////////////////////////////////////////////////////////////
  // FOR TESTING HOOKS ONLY
  //////////////////////////////////////////////////////////////////////////////
  /**
   * This is for testing hooks only. Should only be used in unit tests.
   */
  void initialize(
      ConnectorManager connectorManager,
      WorkerManager prepWorkerManager,
      WorkerManager indexWorkerManager,
      WorkerManager finalizationManager,
      AbstractQueue prepQueue,
      AbstractQueue indexQueue,
      AbstractQueue finalizationQueue,
      ActiveItemRegistry  activeItemRegistry,
      CallbackQueue callbackQueue) {
    // Replaces the collaborators with the given ones but still builds a new plugin factory,
    // process manager reference and watchdog, and registers no status resources.
    m_connectorManager = connectorManager;
    m_prepWorkerManager = prepWorkerManager;
    m_indexWorkerManager = indexWorkerManager;
    m_prepQueue = prepQueue;
    m_indexQueue = indexQueue;
    m_callbackQueue = callbackQueue;
    m_finalizationQueue = finalizationQueue;
    m_activeItemRegistry = activeItemRegistry;
    // Uses FdsFTPlugin directly instead of the class named in the configuration.
    m_indexPluginFactory = new FTIndexPluginFactory(activeItemRegistry,
        new FTIndexLogger(), new FdsFTPlugin(), m_callbackQueue);
    m_finalizationManager = finalizationManager;
    m_procManager = ProcessManager.getInstance();
    m_watchDog = new WatchDog(m_activeItemRegistry, Context.getInstance().getContentArea(), m_procManager);
    m_watchDog.registerManager(m_prepWorkerManager,Context.getInstance().getConfig().getPrepRunawayTimeout());
  }

  //////////////////////////////////////////////////////////////////////////////
  // PRIVATE METHODS
  //////////////////////////////////////////////////////////////////////////////
  private void registerResources() {
    // Each resource is registered under one of the fixed names above; the indexer plugin is
    // registered separately by IndexActionFactory.
    IAgentStatus status = Context.getInstance().getStatus();
    status.register(RESOURCE_ACTIVE_ITEM_REGISTRY, m_activeItemRegistry);
    status.register(RESOURCE_EXPORTER_QUEUE, m_prepQueue);
    status.register(RESOURCE_INDEXER_QUEUE, m_indexQueue);
    status.register(RESOURCE_FINALIZATION_QUEUE, m_finalizationQueue);
    status.register(RESOURCE_CALLBACK_QUEUE,m_callbackQueue);
    status.register(RESOURCE_CONNECTORS, m_connectorManager);
    status.register(RESOURCE_EXPORTERS, m_prepWorkerManager);
    status.register(RESOURCE_INDEXERS, m_indexWorkerManager);
    status.register(RESOURCE_FINALIZAERS, m_finalizationManager);
  }

  private static class ExportActionFactory implements IActionFactory {
    public IAction makeAction() {

      // A new ExportAction is created for every makeAction call.
      return new ExportAction();
    }
  }

  private void updateWMStatus() {
    IDfSession session = null;
    String iaInstanceName = null;
    String mode = null;
    try {
      // Gets a session for the configured docbase; it is released in the finally block below.
      session =  Context.getInstance().getSessionManager().getSession(
          Context.getInstance().getConfig().getDocbaseName());
      iaInstanceName = AdminAgent.getInstance().getFtIndexAgentConfig(session).getIndexAgentName();
      mode = AdminAgent.getInstance().getMode(session);

      // Compared without regard to case, so "normal" also skips the update; only a non-NORMAL mode
      // writes status into the watermark queue item.
      if (!mode.equalsIgnoreCase("NORMAL")) {
        // update WaterMark queue item with status information
        AdminAgent.getInstance().getFtIndexAgent(session).updateWMStatus(session, iaInstanceName);
      }
    }catch(DfException e) {
      // Failures are only logged as warnings, so shutdown goes on to stop every stage even when
      // the update fails.
      DfLogger.warn(this, "UPDATE_WATERMARK_OBJECT_WARNING", new String[] {e.getMessage()}, null);
    }catch(BadConfigException e) {
      DfLogger.warn(this, "UPDATE_WATERMARK_OBJECT_WARNING", new String[] {e.getMessage()}, null);
    }finally {
      // The session is null when getSession failed, in which case there is nothing to release.
      if (session != null)
        Context.getInstance().getSessionManager().release(session);
    }
  }

  private static class IndexActionFactory implements IActionFactory {
    public IndexActionFactory(
            FTIndexPluginFactory indexPluginFactory) {
      // The IndexAction is built once, when the factory is constructed, and is registered under
      // RESOURCE_INDEXER_PLUGIN as part of that construction.
      m_indexAction = new IndexAction(indexPluginFactory);
      Context.getInstance().getStatus().register(RESOURCE_INDEXER_PLUGIN, m_indexAction);

    }

    public IAction makeAction() {
      // Every call returns the same IndexAction instance, unlike the export and finalization
      // factories.
      return m_indexAction;
    }
    private IndexAction m_indexAction;

  }

  private static class FinalizationActionFactory implements IActionFactory {
    public IAction makeAction() {

      return new FinalizationAction();
    }
  }

  /**
   * Discards every item; it is the output of the indexer and finalization stages, which have no
   * next queue.
   */
  private static class NoOperationQueueSink implements IQueueSink {
    public void put(IWorkItem item) {

    }
  }

  private ConnectorManager m_connectorManager;
  private WorkerManager m_prepWorkerManager;
  private WorkerManager m_indexWorkerManager;
  private WorkerManager m_finalizationManager;
  private AbstractQueue m_prepQueue;
  private AbstractQueue m_indexQueue;
  private AbstractQueue m_finalizationQueue;
  private CallbackQueue m_callbackQueue;
  private ActiveItemRegistry m_activeItemRegistry;
  private WatchDog m_watchDog;
  private FTIndexPluginFactory m_indexPluginFactory;
  private ProcessManager m_procManager;
}
