package com.seldevia.server.impl.fulltext.indexagent.queue;

import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.plugins.IndexingStatus;

import java.util.Hashtable;
import java.util.Map;

/**
 * This is a specific implementation to store the indexing statuses, keyed by
 * operation id.
 */
public final class CallbackQueue extends AbstractQueue implements IWorkQueue
{

  /**
   * Size and low percentage come from the callback queue configuration.
   */
  public CallbackQueue (final IQueueSensor receiver)
  {
    super(Context.getInstance().getConfig().getCallbackQSize(), Context.getInstance().getConfig().getCallbackQLowPercentage(),
      receiver);
    m_commitedDocs = new Hashtable();
  }

  /**
   * @param item
   *          The item to insert. Is useless, returns immediately. Use
   *          put(String opId, IndexingStatus status) instead.
   */
  public synchronized void put (final IWorkItem item)
  {

  }

  /**
   * Registers the result of the indexing operation.
   * 
   * @param opId
   * @param status
   */
  public void put (final String opId, final IndexingStatus status)
  {
    // Hashtable locks each call on its own, so these keyed methods are not synchronized on the
    // queue. A null opId or status throws NullPointerException.
    m_commitedDocs.put(opId, status);
    onPut();
  }

  /**
   * Always returns null. Use the get method.
   * 
   * @see #get(String)
   */
  public synchronized IWorkItem take ()
  {
    return null;
  }

  /**
   * Remove element with key operationId
   * 
   * @param operationId
   */
  public void remove (final String operationId)
  {
    m_commitedDocs.remove(operationId);
    onTake();
  }

  /**
   * Get indexing status for a given item
   * 
   * @param operationId
   * @return indexing status
   */
  public IndexingStatus get (final String operationId)
  {
    // Returns null while no status has been registered for the operation id.
    return (IndexingStatus) m_commitedDocs.get(operationId);
  }

  /**
   * size
   * 
   * @see IQueueSource#size()
   */
  public int size ()
  {
    return m_commitedDocs.size();
  }

  /**
   * Indexing statuses by operation id.
   */
  private Map m_commitedDocs = null;
}
