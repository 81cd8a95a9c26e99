package com.seldevia.server.impl.fulltext.indexagent.queue;

/**
 * Deferred work that its owner either activates or kills.
 */
public interface IPendingItemHandle
{
  // //////////////////
  // Public methods.
  /**
   * Activate the pending item
   */
  void activate ();

  /**
   * Kill the pending item.
   */
  void kill ();
}
