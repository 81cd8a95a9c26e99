package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOpManager;
import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOperation;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Collects the ids of persistent objects so that one batch operation can retrieve data for all of
 * them in a single call.
 */
public class MockBatchOpMgr implements IDfFtBatchOpManager
{
   /**Add persistent object to the list
    * @param po the persistent object whose id is collected
    */
   public void addPO (IDfPersistentObject po)
   {
      // An object whose id cannot be read is skipped without notice. The list keeps duplicates, so
      // an object added twice is passed twice.
      try {
         this.m_poc.add(po.getObjectId());
      }catch (DfException dfe) {
      }

   }

   /**Get the batch retrieval map for the collected persistent objects.
    * @param batchOp Utility class responsible for retrieving the requested information
    * @throws DfException
    */
   public Map getBatchOpMap (IDfFtBatchOperation batchOp) throws DfException
   {
      // The collected list is passed as it is, and it is still passed when it is empty.
      return batchOp.batchRetrieval(this.m_poc);
   }

   //persistent object id collection
   Collection<IDfId> m_poc = new ArrayList<IDfId>();

}
