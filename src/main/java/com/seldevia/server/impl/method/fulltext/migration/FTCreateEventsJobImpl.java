package com.seldevia.server.impl.method.fulltext.migration;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfLoginInfo;

/**
 * ============================================================= 
 * Class that implements the Create Events facility.
 *
 * ==============================================================
 */

public class FTCreateEventsJobImpl  
{     
	/**
	 * Top level object to kickoff event creation.
	 *
	 * @return true if all objects have been processed and the job can be turned off
	 */
	public boolean doCreateEvents(FTCreateEventsJobArgs args) throws FTCreateEventsException
	{
		boolean reachedLastId = false;
		m_immutableArgs = args;
				
		// Setup docbase connection and session manager.
		IDfSessionManager sMgr = null;
		IDfSession session = null;
		try {
			// The ticket argument serves as the password for this login.
			sMgr = createSessionManager(
					m_immutableArgs.getDocbaseName(), 
					m_immutableArgs.getUserName(), 
					m_immutableArgs.getTicket(), 
					m_immutableArgs.getDomain());
						
			session = sMgr.getSession(m_immutableArgs.getDocbaseName());
						
			// Reads the high water mark attributes and provides the last r_object_id.
			FTHighWaterMarkOps highWMOps = new FTHighWaterMarkOps(
					args, session);
						
			// The returned id is where the date query resumes.
			m_lastId = highWMOps.readHighWaterMarkAttrs();
						
			// Initialize the date-order query 
			FTDateQuery dateQuery = new FTDateQuery(m_lastId, 
					highWMOps.getMinDate(), 
					highWMOps.getMaxDate(), 
					m_immutableArgs.getCurrentOnly(), 
					m_immutableArgs.getReverseMode(), 
					m_immutableArgs.getObjectOrder());
									
			// An abstraction representing optionally either a docbase queue or a file.
			IFTEventSink eventSink = createEventSink(sMgr);
			try {
			
			int batchSize = DEFAULT_BATCH_SIZE;
			
			// A limit below the default batch size becomes the batch size, e.g. max_events_per_run
			// 30000 gives one 30000-row batch, after which total equals the limit.
			if (m_immutableArgs.getMaxEventsPerRun() > 0 && 
					m_immutableArgs.getMaxEventsPerRun() < batchSize)
			{
				batchSize = m_immutableArgs.getMaxEventsPerRun();				
			}
																		
			// Run the query in batches, sending each result to the event sink;
			// a short batch means no more rows remain.
			int numDoneInBatch = 0, total = 0;
			// A batch shorter than batchSize, including an empty one, ends the loop. With a limit
			// of 120000: two batches of 50000 bring total to 100000, the next is shrunk to 20000,
			// and a full 20000 reaches the limit and breaks.
			while ( (numDoneInBatch = dateQuery.query(session, batchSize, eventSink)) > 0 &&
					numDoneInBatch >= batchSize)
			{
				// Only count toward the limit when one is set
				if (m_immutableArgs.getMaxEventsPerRun()  > 0)
				{
					total += numDoneInBatch;
					
					// We reached the limit, terminate
					if (total == m_immutableArgs.getMaxEventsPerRun() )
					{
						break;
					}
					
					// Check total + batchSize won't exceed max. events, 
					// if so shrink the next batch
					if (total + batchSize >  m_immutableArgs.getMaxEventsPerRun())
					{
						batchSize = m_immutableArgs.getMaxEventsPerRun() - total;
					}					
				}				
			}
									
			// Read after the loop so it reflects the last row of the final batch.
			m_lastId = dateQuery.getLastId();
									
			if (m_immutableArgs.getMaxEventsPerRun() > 0)
			{
				// A full last batch means more rows may remain, so store the progress
				// in the high water mark.
				if (numDoneInBatch > 0 && numDoneInBatch == batchSize)
				{
					
					//Note special case of 'modify_date order
					highWMOps.updateHighWaterMarkWithLastId(m_lastId);
					
					// Modify-date order also stores the last date for the next run and requires
					// reverse mode, which full_reindex always sets.
					if ("r_modify_date".equals(m_immutableArgs.getObjectOrder()))
					{
						if (!m_immutableArgs.getReverseMode())
							throw FTCreateEventsException.unsupportedFeatureException(
								"modify date order must be in reverse mode");
						
						highWMOps.updateHighWaterMarkWithMaxDate(
								dateQuery.getLastDate());
						
					}	
				}
				else
				{
					// All objects processed, reset the high water mark.
					highWMOps.updateHighWaterMarkWithLastId("0000000000000000");
					
					// Only here, or when no limit is set, is the job asked to turn itself off.
					reachedLastId =  true;
				}					
			}
			else
			{
				// No limit per run: all objects were processed in this run.
				reachedLastId =  true;
			}
			
			} finally {
				eventSink.deinit();
			}
		}
		// Wrap docbase errors in the job's own exception type.
		catch(DfException e)
		{
			// Any DfException from the steps above, including queries, surfaces with the docbase
			// and user in the message.
			throw FTCreateEventsException.docbaseSessionException(
					m_immutableArgs.getDocbaseName(), 
					m_immutableArgs.getUserName(), e);			
		}
		finally
		{
			// RELEASE SESSION CONNECTION
			if (session != null)
				sMgr.release(session);
		}
			
		return reachedLastId;
	} // End createEvents(...)
	
	// =========================================== INTERNAL OPERATIONS ===============
	
	/**
	 * For creating file or docbase based event sink.
	 */
	private IFTEventSink createEventSink(IDfSessionManager sMgr) throws FTCreateEventsException
	{
		// File-based or docbase based event sink.
		String fileName = m_immutableArgs.getFileName();
		
		IFTEventSink eventSink;
		
		// A null or empty file name selects the docbase queue sink.
		if (fileName != null && fileName.length() != 0)
			eventSink = new FTFileEventSink(null, fileName);
		else
		{
			eventSink = new FTDocbaseEventSink(
					sMgr, 
					m_immutableArgs.getDocbaseName(), 
					m_immutableArgs.getQueuePerson());
		}
		return eventSink;
	}
	
	/**
	 * A private utility method for creating a session manager.
	 */
	private static IDfSessionManager createSessionManager(
			String docbase,
			String user,
			String pass,
			String domain
			)
	throws DfException
	{
		// Setup the docbase connection and session manager
		IDfClientX clientx = new DfClientX();
		IDfClient client = clientx.getLocalClient();
		IDfSessionManager sMgr = client.newSessionManager();

		IDfLoginInfo loginInfoObj = clientx.getLoginInfo();
		loginInfoObj.setUser(user) ;
		loginInfoObj.setPassword(pass);
		loginInfoObj.setDomain(domain);

		sMgr.setIdentity(docbase, loginInfoObj);
		// Authenticates up front so bad credentials raise DfException here, before any query runs.
		sMgr.authenticate(docbase);
		return sMgr;
	}
			   			   
	// ====================== MEMBER VARIABLES ======================
	
	/**
	 * The last r_object_id processed, read from the high water mark and
	 * updated from the date query.
	 */
	private String m_lastId = "0000000000000000";
	
	/**
	 * Immutably holds the arguments for the job run.
	 */
	private FTCreateEventsJobArgs m_immutableArgs;

    /**
     * Number of objects queried per batch.
     */
	private static final int DEFAULT_BATCH_SIZE = 50000;
	   
}
