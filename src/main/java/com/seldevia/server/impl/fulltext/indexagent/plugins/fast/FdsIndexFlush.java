/*
 * Background Runnable that flushes the indexer's pending batch once it has waited too long. The
 * indexer marks a pending batch with setFlushTime. run wakes every flushTestWait seconds, and when
 * the mark is older than flushTime seconds it calls flushBatch, timeToPollStatus and logStatus in
 * turn. shutdown ends the loop after the current sleep.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.fast;

import java.util.Date;

/**
 *
 * FdsIndexFlush.java
 */
public  class FdsIndexFlush implements Runnable
{
	
	public static Date _flushDateTime = null;
	public volatile long _flushTime = 0;
	private long _maxWait = 0;
	private int _flushTestWait = 0; 
	private FdsIndexer _indexTask = null;
	private volatile boolean _runLoop = false;

	public FdsIndexFlush(FdsIndexer indexTask, int flushTime, int flushTestWait)
	{
        // Both settings arrive in seconds and are kept in milliseconds; for example, flushTime 30
        // becomes 30000.
        _maxWait = flushTime * 1000;
        _flushTestWait = flushTestWait *1000;
        _indexTask = indexTask;
        _runLoop = true;
        _indexTask.logDebug("Starting indexflush thread....");
    }
	
	public void setFlushTime()
	{
		_flushTime = System.currentTimeMillis(); 
	}

	public void resetFlushTime()
	{
		_flushTime = 0; 
	}
	
	public void shutdown()
	{
		_runLoop = false; 
	}

	public void run()
	{
		long now = 0;
		while (_runLoop)
		{
			try {Thread.sleep(_flushTestWait);}catch(InterruptedException e){if (_runLoop)_indexTask.logError("Could not wait in sleep loop - msg " + e.getMessage(), e);}
	         now = System.currentTimeMillis();
	         // A mark of zero means nothing is pending. For example, with a maxWait of 30000 and a
	         // mark set at 1000, a flush starts on the first wake after now passes 31000.
	         if (_runLoop && _flushTime > 0 && (now - _flushTime) > _maxWait )
	         {
				try
				{
						_indexTask.logDebug("Run flush thread, flushTime : " + _flushTime + " now - _flushTime : " + (now - _flushTime) + " maxWait : " + _maxWait);
						// The mark is cleared before flushing, so the same mark cannot start a
						// second flush, even when this flush throws.
						resetFlushTime();
						_indexTask.flushBatch();
						_indexTask.timeToPollStatus();
						_indexTask.logStatus();
				}
				catch (Exception e)
				{
					_indexTask.logError("Could not flush batch - msg " + e.getMessage(), e);
				}
	         }
		}
		_indexTask.logDebug("Stopping indexflush thread....");
	}
}
