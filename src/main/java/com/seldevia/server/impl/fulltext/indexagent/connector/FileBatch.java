package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.core.IRetryableDocbaseOperationFactory;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemDebugMode;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemStatus;
import com.seldevia.server.impl.fulltext.indexagent.queue.PrepWorkItem;

import java.util.List;

/**
 * File implementation of the IFileBatch class.
 *
 */
public class FileBatch extends AbstractBatch implements IFileBatch {
  //////////////////////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////////////////////
  
  /**
   * Construct this file batch.
   */
  public FileBatch(IRetryableDocbaseOperationFactory retryableOperationFactory) {
    super(retryableOperationFactory);
  }

  //////////////////////////////////////////////////////////////////////////////
  // AbstractBatch / IFileBatch
  //////////////////////////////////////////////////////////////////////////////
  
  @Override
  protected void finalizeErrorItem(IDfSession session, 
                                      IWorkItem item, 
                                      IDfId queueItemId, 
                                      String reason) throws DfException {
    // A failed file item is recorded on the work item itself, with the reason as its status
    // message.
    item.updateWithMessage(ItemStatus.FAILED, reason);
  }

  /**
   * Add a new item to this batch and to the list that is passed in.
   * @param id id of the object to submit.
   * @param batch list to receive the work item.
   * @param connector the connector that is adding the item.
   * @param session session to use in retrieving the documentum object.
   */
  public void addItem(String id, List batch, IConnector connector, IDfSession session)
  throws DfException {
    // prepare the item
    IDfId itemId = new DfId(id);
    PrepWorkItem prepWorkItem = new PrepWorkItem(id, null, connector, System.currentTimeMillis(), "");

    // The batch is attached before the item is queued, so finalization of the item can reach this
    // batch.
    prepWorkItem.setBatch(this);
    
    // keep_dftxml in the agent configuration switches each new item to debug mode.
    boolean debugMode = Context.getInstance().getConfig().getKeepDftxml();
    if (debugMode)
    	prepWorkItem.setDebugMode(ItemDebugMode.DEBUG);
    
    // The item goes into the caller's list only when the object was attached. Otherwise it is
    // dropped from this batch without being queued.
    if (addPObjectToWorkItem(session, prepWorkItem, itemId, null))
      batch.add(prepWorkItem);
  }
}
