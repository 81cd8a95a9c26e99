/*
 * Writes each object id as one line of a text file that the constructor opens and deinit closes.
 * Lines pass through a BufferedWriter, so the file may be incomplete until deinit closes it.
 */
package com.seldevia.server.impl.method.fulltext.migration;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.IDfId;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FTFileEventSink implements IFTEventSink
{
    private File m_file = null;
    private BufferedWriter m_bufferedWriter = null;

    public FTFileEventSink(IDfSessionManager notUsed, String fileName) throws FTCreateEventsException
    {
        m_file = new File(fileName);

        try {

            // When the path is not a regular file, createNewFile must create it; it returns false
            // if something such as a directory already occupies the path, which is reported as in
            // use.
            if (!m_file.isFile())
            {
                if (!m_file.createNewFile())
                {
                    throw FTCreateEventsException.unableToOpenFileException(fileName, " filename already in use.", null);
                }
                if (!m_file.isFile())
                {
                    throw FTCreateEventsException.unableToOpenFileException(fileName, " file does not exist", null);
                }
            }
            // FileWriter without the append flag truncates an existing file, so each sink starts
            // from an empty file.
            m_bufferedWriter =  new BufferedWriter(new FileWriter(m_file));
        }
        catch (IOException e)
        {
            throw FTCreateEventsException.unableToOpenFileException(fileName, e.getMessage(), e);
        }
    }

    public void writeEvent(IDfId objectId) throws FTCreateEventsException
    {
        try
        {
            // newLine writes the platform line separator after each id.
            m_bufferedWriter.write(objectId.getId());
            m_bufferedWriter.newLine();
        }
        catch (IOException e)
        {
            throw FTCreateEventsException.failedToWriteToFileException(objectId.getId(),
                                                                       m_file.getName(),
                                                                       e);
        }
    }

    /**
     * Closing flushes the buffered lines, so ids written earlier may never reach the file if this
     * fails.
     */
    public void deinit() throws FTCreateEventsException
    {
        try
        {
            m_bufferedWriter.close();
        }
        catch (IOException e)
        {
            throw FTCreateEventsException.failedToCloseFileException(m_file.getName(), e);
        }
    }
}
