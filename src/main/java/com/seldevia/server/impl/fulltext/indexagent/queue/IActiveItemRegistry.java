package com.seldevia.server.impl.fulltext.indexagent.queue;

import com.seldevia.server.impl.fulltext.indexagent.core.IStatusEventListener;
import com.seldevia.server.impl.fulltext.indexagent.status.IResource;
import com.seldevia.server.impl.fulltext.indexagent.status.IResourceCounters;

import java.util.List;

/**
 * This class takes care of a cache of operations processed by the main program.
 * The processor can check wether or not an operation for the given object has
 * already been registered. When it's processed, it is removed from the
 * registry.
 */
public interface IActiveItemRegistry extends IStatusEventListener, IResource
{
  /**
   * Get the number of items registered
   */
  int size ();

  /**
   * Check wether or not the registry is empty.
   */
  boolean isEmpty ();

  /**
   * Registers the fact that the processor interacts on the given operation.
   * this method returns null if the registration was successful, or returns the
   * item that is being processed if the interaction can't be started.
   * 
   * @param workItem
   *          the fully filled IWorkItem.
   * @return a result.
   */
  IWorkItem registerActiveItem (IWorkItem workItem);

  /**
   * Get the activeObject IWorkItem
   * 
   * @param objectId
   * @return IWorkItem
   */
  IWorkItem getActiveItem (String objectId);

  /**
   * Notification from the processing. The IWorkItem parameter contains the
   * status of the operation that was done.
   * 
   * @param workItem
   *          the processed item.
   * @return true if the given item was registered and dealt with, false if
   *         the item was ignored.
   */
  boolean notify (IWorkItem workItem);

  /**
   * Check elements in queue and closes operations/processing that do not
   * respond to the timeout configured.
   */
  void checkRunawayItems ();

  /**
   * Dump whole registry.
   * It's not a livelly View of the registry. ie when you're received the objects, 
   * it doesn't mean that the objects are still in the registry.
   *
   * @return List
   */
  List adminIterator ();

  /**
   * This class gather all stats of the registry.
   */
  void gatherStats (final IResourceCounters statsCollector);

}
