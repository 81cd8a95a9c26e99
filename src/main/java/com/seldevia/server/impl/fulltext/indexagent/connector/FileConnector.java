/*
 * Feeds object IDs from a text file, one per line, into indexing batches. Each processBatch call
 * first calls loadFile, which finds the file and opens a reader that stays open across calls. The
 * call then reads up to the configured batch size of IDs and adds them to a FileBatch, using a
 * fresh docbase session. When a call hits end of file on its first read, the reader is closed and
 * the file is renamed with a ".done" suffix. finalizeProcessing adds each completed work item to
 * static counters, which loadFile resets whenever it opens a file.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.context.Config;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.core.FTIndexPluginFactory;
import com.seldevia.server.impl.fulltext.indexagent.core.IRetryableDocbaseOperationFactory;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * File connector
 * 
 */
public final class FileConnector 
	implements IConnector
{
	// IConnector
	public String getName()
	{
		return "File Connector";
	}

	public void init(Map options, FTIndexPluginFactory indexPluginFactory)
		throws IndexAgentException
	{
		assert  options != null : "options can not be null";

        m_fileName = (String)options.get("file_name");
	   	// "batch_size" must hold an Integer, and a missing entry fails on intValue. Clearing
	   	// m_fileAvailable makes the first processBatch open the file.
	   	m_batchSize = ((Integer)options.get("batch_size")).intValue();
	   	m_fileAvailable = false;

        // get the docbase name from the agent context
        m_docbase = Context.getInstance().getConfig().getDocbaseName();
	}

	public boolean processBatch(List batch, IRetryableDocbaseOperationFactory retryableOperationFactory)
		throws ConnectorException, IndexAgentException
    {
    	loadFile();
    	// Returning false means no file was found or opened, so no batch was built.
    	if (!m_fileAvailable) return false;

		IDfSession session = null;
        try
        {
	        // create a new session
            session = Context.getInstance().getSessionManager().newSession(m_docbase);

			// create a batch of work items
			IFileBatch fileBatch = new FileBatch(retryableOperationFactory);

			// read the next batch of ID's from the file
			for (int i = 0; i < m_batchSize; i++)
			{
				// read a line from the file
				String id = null;
				try
				{
					// Lines starting with # or // are skipped. The check runs after trim, so an
					// indented "# x" is treated as a comment. Blank lines are skipped too.
					while((id = m_bufferedReader.readLine()) != null)
					{
						id = id.trim();
						// if first character is # or "//" it's a comment line, or the line is blank, try again. Else, break
						if(id.length() > 0 && !id.startsWith("#") && !id.startsWith("//"))
						{
							// idCnt counts every accepted ID since the file was last opened.
							idCnt++;
							break;
						}
					}
				}
				catch (IOException e)
				{
					throw ConnectorException.makeFileConnectorIOException(getName(), m_fileName, e);
				}

				// With a batch size of 3 and two IDs left, one call adds both IDs and its third
				// read gets null, which does nothing. The next call gets null when i is 0 and
				// renames the file.
				if (id == null)
				{
					// if it's the first time, rename the file
					if (i == 0)
					{
						// Returns true with an empty batch; the finally block still releases the
						// session. The next call goes back through loadFile to look for a file
						// again.
						renameFile();
						return true;
					}
				}
				else
				{
					// remove trailing and leading spaces
					id = id.trim();

					// add it to the batch
					fileBatch.addItem(id, batch, this, session);
				}
			}
        }
        catch (DfException e)
        {
            throw IndexAgentException.makeUnexpectedDfExceptionException("process batch", e);
        }
        finally
        {
	        if (session != null)
	        {
	        	Context.getInstance().getSessionManager().release(session);
	        }
        }

        return true;
    }

    /**
     * Resolves m_fileName against the directory of the indexagent.xml resource. For example, with
     * /opt/ia/config/indexagent.xml and ids.txt the result is /opt/ia/config/ids.txt. Returns null
     * when indexagent.xml is not a resource.
     */
    private File getFilefromIAConfigFile(ClassLoader classLoader)
    	throws ConnectorException
    {
	    // we didn't find it as a resource, so try using the indexagent config file to look for the file

	    URL url = classLoader.getResource("indexagent.xml");
		if (url == null)
		{
			// the indexagent config file could not be found as a resource either
			return null;
		}

		String path = null;
		try
		{
			// Plus signs are escaped first because URLDecoder turns "+" into a space, so "a+b%20c"
			// decodes to "a+b c" and not "a b c".
			path = URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw ConnectorException.makeFileConnectorUnsupportedEncodingException(getName(), m_fileName, e);
		}

		File iaConfigFile = new File(path);
		String parentDir = iaConfigFile.getParent();

		return new File(parentDir, m_fileName);
    }

    private void loadFile()
    	throws ConnectorException
    {
    	// Once a reader is open, later calls keep reading from where the previous batch stopped.
    	if (m_fileAvailable)
    		return;

        // Lookup order is a classpath resource, then a file beside indexagent.xml, then the bare
        // name. Config's loader is used when the thread has no context loader.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null)
        	classLoader = Config.class.getClassLoader();
        URL url = classLoader.getResource(m_fileName);
        if (url == null)
        {
        	m_file = getFilefromIAConfigFile(classLoader);
        	if (m_file == null || !m_file.isFile())
        	{
				// A relative name here resolves against the working directory. If that is not a
				// file either, m_fileAvailable stays false.
				m_file = new File(m_fileName); // last resort
        	}
        }
        else
        {
        	m_file = getFileFromUrl(url);
        }

		try
		{
			// Only an existing regular file is opened. Opening it resets all six static counters,
			// so they describe the current file only.
			if (m_file.isFile())
			{
				m_filePath = m_file.getAbsolutePath();
				m_bufferedReader = new BufferedReader(new FileReader(m_file));
				m_fileAvailable = true;

				idCnt = 0;
				processedIDCnt = 0;
				doneDocs = 0;
				warningDocs = 0;
				failedDocs = 0;
				filteredDocs = 0;
			}
		}
		catch (FileNotFoundException e)
		{
			throw ConnectorException.makeFileConnectorFileNotFoundException(getName(), m_fileName, e);
		}
    }

	private File getFileFromUrl(URL url)
		throws ConnectorException
	{
		String path = url.getPath();
		// For nested URLs such as jar: ones, getPath itself begins with "file:", and that prefix
		// is cut off here.
		if (path.startsWith("file:"))
		 	path = path.substring(5);
		try
		{
			// decode escaped characters such as "%20"
			path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw ConnectorException.makeFileConnectorUnsupportedEncodingException(getName(), m_fileName, e);
		}
		return new File(path);
	}

    private void renameFile()
    	throws ConnectorException
    {
    	try
    	{
	    	// The reader is closed before the rename, since the file is still open through it.
	    	m_bufferedReader.close();
	    }
	    catch (IOException e)
	    {
	    	throw ConnectorException.makeFileConnectorIOException(getName(), m_fileName, e);
	    }

    	// The flag is cleared before the rename, so if the rename throws, the next loadFile
    	// reopens the file and reads it again from its first line.
    	m_fileAvailable = false;
		String fileNameString = m_filePath + ".done";
		// renameTo reports failure by returning false, not by throwing. For example,
		// /opt/ia/config/ids.txt becomes /opt/ia/config/ids.txt.done.
		boolean success = m_file.renameTo(new File(fileNameString));
		if (!success)
		{
			throw ConnectorException.makeFileConnectorRenameFailedException(m_filePath, fileNameString);
		}
    }
    
    public void finalizeProcessing(IWorkItem workItem) 
        throws IndexAgentException
    {
    	if (DfLogger.isInfoEnabled(this))
    		DfLogger.info(this, "DM_INDEX_AGENT_FILE_CONNECTOR_FINALIZE", new String[]{ workItem.getObjectId(), workItem.getStatus().toString()}, null);

		// processedIDCnt counts every finalized item. A status other than the four checked below
		// raises only this counter.
		processedIDCnt++;
    	ItemStatus finalStatus = workItem.getStatus();
    	if (finalStatus == ItemStatus.DONE)
    	{
        	doneDocs++;
    	}
    	else if (finalStatus == ItemStatus.FILTERED)
    	{
        	filteredDocs++;
    	}
    	else if (finalStatus == ItemStatus.FAILED)
    	{
        	failedDocs++;
    	}
    	else if (finalStatus == ItemStatus.WARNING)
    	{
        	warningDocs++;
    	}

        // Errors and warnings both go through logMessages, which logs every entry at error level.
        logMessages(workItem, workItem.getErrors(), "DM_INDEX_AGENT_ITEM_NO_ERRORS", "DM_INDEX_AGENT_WORK_ITEM_ERROR");
        logMessages(workItem, workItem.getWarnings(), "DM_INDEX_AGENT_ITEM_NO_WARNINGS", "DM_INDEX_AGENT_WORK_ITEM_WARNING");

		List history = workItem.getHistory();
		// An item with no history is logged as an error; otherwise its history is logged only at
		// debug level.
		if (history.size() == 0)
		{
			DfLogger.error(this, "DM_INDEX_AGENT_ITEM_NO_HISTORY", new String[]{workItem.getObjectId()}, null);
		}
		else if (DfLogger.isDebugEnabled(this))
		{
			for (Iterator iterator = history.iterator(); iterator.hasNext();)
			{
				IWorkItem.HistoryEvent historyEvent = (IWorkItem.HistoryEvent) iterator.next();
				if (DfLogger.isDebugEnabled(this))
					DfLogger.debug(this, "DM_INDEX_AGENT_WORK_ITEM_HISTORY", new String[]{workItem.getObjectId(), (new Long(historyEvent.getTimeStamp())).toString(), historyEvent.getStatus().toString(), historyEvent.getMessage()}, null);
			}
		}
    }

    /**
     * Works the same for whichever list is passed. An empty list gives one debug message naming
     * the object.
     */
    private void logMessages(IWorkItem workItem, List errors, String noErrorMessageName, String logMessageName)
    {
        if (errors.size() == 0)
        {
            if (DfLogger.isDebugEnabled(this))
                DfLogger.debug(this, noErrorMessageName, new String[]{workItem.getObjectId()}, null);
        }
        else
        {
            for (Iterator iterator = errors.iterator(); iterator.hasNext();)
            {
                IWorkItem.HistoryEvent historyEvent = (IWorkItem.HistoryEvent) iterator.next();
                DfLogger.error(this, logMessageName, new String[]{workItem.getObjectId(), (new Long(historyEvent.getTimeStamp())).toString(), historyEvent.getStatus().toString(), historyEvent.getMessage()}, null);
            }
        }
    }

    public void deinit()
    	throws IndexAgentException
    {
		try
		{
			// The reader is null only if no file was ever opened. It stays set after renameFile
			// closes it, and closing a BufferedReader that is already closed has no effect.
			if(m_bufferedReader != null)
			{
				m_bufferedReader.close();
			}
		}
		catch (IOException e)
		{
			throw ConnectorException.makeFileConnectorIOException(getName(), m_fileName, e);
		}
    }

    private String m_docbase;
    private String m_fileName;
    private File m_file;
    private String m_filePath;
    /**
     * True while m_bufferedReader is open on m_file, positioned after the last line read.
     */
    private boolean m_fileAvailable;
    private BufferedReader m_bufferedReader;
    private int m_batchSize;
    
    /**
     * These counters are static, so every FileConnector instance shares them.
     */
    public static long idCnt = 0;
    public static long processedIDCnt = 0;
    public static long doneDocs = 0;
    public static long filteredDocs = 0;
    public static long warningDocs = 0;
    public static long failedDocs = 0;

}
