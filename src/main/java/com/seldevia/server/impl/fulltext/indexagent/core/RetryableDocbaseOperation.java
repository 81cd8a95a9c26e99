package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.client.DfDocbaseUnreachableException;
import com.seldevia.fc.client.DfDocbrokerException;
import com.seldevia.fc.client.DfNoServersException;
import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;

/**
 * DocbaseOperation implementation that wraps an underlying DocbaseOperation;
 * if the underlying DocbaseOperation fails because the docbase is unavailable
 * (directly or as the cause of an IndexAgentException), the class retries
 * every second. The class also updates the last activity timestamp
 * in its thread as it is retrying on an interval; this is necessary for
 * flagging of runaway threads to work.
 */
class RetryableDocbaseOperation implements IDocbaseOperation
{
  /*
   * Constructor
   */
  RetryableDocbaseOperation(IDocbaseOperation operation, AbstractWorkerThread workerThread)
  {
    m_operation = operation;
    m_workerThread = workerThread;
    // The name is captured once and used in every log message about the docbase.
    m_threadName = m_workerThread.getName();
  }

  /*
   * Actually does the doIt() work
   */
  public Object doIt() throws DfException, IndexAgentException
  {
    boolean iHaveDoneARetry = false;
    Exception lastFailure = null;
    // There is no retry limit. The loop ends only when the operation succeeds or throws something
    // that is not retryable.
    while(true)
    {
      try {  
        Object result =  m_operation.doIt();
        if(iHaveDoneARetry) // and we're done, log a message
        {
          DfLogger.info(this, "DM_INDEX_AGENT_DOCBASE_AVAILABLE", new String[] {m_threadName}, null);
        }
        return result;
      }
      catch(DfException dfe) {
        // Only these four connectivity exceptions are retried. Any other DfException propagates on
        // the first attempt.
        if(!(dfe instanceof DfDocbaseUnreachableException) &&
           !(dfe instanceof DfNoServersException) &&
           !(dfe instanceof DfDocbrokerException) &&
           !(dfe instanceof DfServiceException)) {
          throw dfe;
        }
        lastFailure = dfe;

        // we have an acceptable exception so initiate retry...
        if(!iHaveDoneARetry) // log a message if this is our first failure
        {
          DfLogger.warn(this, "DM_INDEX_AGENT_DOCBASE_UNAVAILABLE", new String[] {m_threadName}, dfe);
        }
      }
      catch(IndexAgentException iae) {
        Throwable t = iae.getCause();
        // Only the direct cause is inspected, so a retryable exception nested deeper, or no cause
        // at all, rethrows the IndexAgentException.
        if(t == null || 
           (!(t instanceof DfDocbaseUnreachableException) &&
            !(t instanceof DfNoServersException) &&
            !(t instanceof DfDocbrokerException) &&
            !(t instanceof DfServiceException))) {
          throw iae;
        }
        lastFailure = iae;

        // we have an acceptable exception so initiate retry...
        if(!iHaveDoneARetry) // log a message if this is our first failure
        {
          // A warning is logged only on the first failure and an info message on the eventual
          // success, so an outage of any length produces two messages.
          DfLogger.warn(this, "DM_INDEX_AGENT_DOCBASE_UNAVAILABLE", new String[] {m_threadName}, iae);
        }
      }
  
      // in order to avoid the runaway thread being killed, we need to 
      // set the last activity timestamp here
      m_workerThread.setLastActivityTimestamp();
      // if we get here, we're retrying so set the flag
      iHaveDoneARetry = true;

      // and finally, sleep for 1 second
      try {
        // An interrupt ends the retries: the flag is restored and the last failure is rethrown.
        Thread.sleep(1000);
      } catch(InterruptedException ie) {
        Thread.currentThread().interrupt();
        if(lastFailure instanceof DfException)
          throw (DfException) lastFailure;
        throw (IndexAgentException) lastFailure;
      }
    }
  }

  /*
   * Members
   */
  private final IDocbaseOperation m_operation;
  private final AbstractWorkerThread m_workerThread;
  private final String m_threadName;
}
