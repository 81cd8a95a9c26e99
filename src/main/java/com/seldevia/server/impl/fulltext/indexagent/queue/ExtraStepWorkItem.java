/*
 * Work item for an extra step that belongs to a parent item: a failed step copies its status and a
 * derived message onto the parent and then finalizes the parent, and on activation it merges its
 * messages into the parent before killing or activating its own pending item.
 */
package com.seldevia.server.impl.fulltext.indexagent.queue;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.core.IRetryableDocbaseOperationFactory;

public class ExtraStepWorkItem extends AbstractWorkItem
{

  public ExtraStepWorkItem (final ItemOperation itemOperation, final String priorCollectionName,
    final String currentCollectionName, final IWorkItem parent)
  {
    super(itemOperation, priorCollectionName, currentCollectionName, parent);
    assert parent != null;
    m_parent = parent;
  }

  @Override
  public void finalizeProcessing (final IRetryableDocbaseOperationFactory factory)
  {
    if (DfLogger.isDebugEnabled(this))
    {
      DfLogger.debug(this, "DM_WORK_ITEM_FINALIZE", new String []
      { toString() }, null);
    }

    // Only a failed step affects the parent here; for any other status this method only logs.
    if (getStatus() == ItemStatus.FAILED)
    {
      m_parent.updateWithMessage(getStatus(), DfLogger.getFullMessage(
        "DM_INDEX_AGENT_DERIVED_FINALIZE", new String []
        { getObjectId(), getStatus().toString() }));
      m_parent.finalizeProcessing(factory);
    }
  }

  @Override
  public void activatePendingItem ()
  {
    // Messages are merged before the status check, so the parent receives them whether the step
    // failed or not.
    m_parent.addMessages(this);
    if (getStatus() == ItemStatus.FAILED)
    {
      // if we're in an error condition, we invalidate the whole
      // thing.
      super.killPendingItem();
    }
    else
    {
      super.activatePendingItem();
    }
  }

  @Override
  public String toString ()
  {
    return "ExtraStepItem{" + super.toString() + " parent: " + m_parent + "}";
  }

  private final IWorkItem m_parent;
}
