/*
 * Stand-in for the repository client library: one export for full-text indexing being built; its document starts
 * empty, its result carries the document, the warnings and the size of the exported content.
 */
package com.seldevia.fc.client.fulltext.impl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOpManager;
import com.seldevia.fc.client.fulltext.internal.IDfFtExportContextInternal;
import com.seldevia.fc.client.fulltext.internal.IDfFtExportResult;
import com.seldevia.fc.client.fulltext.internal.IDfFtFileStoreMap;
import com.seldevia.fc.client.fulltext.internal.IDfFtOptions;
import com.seldevia.fc.internal.xml.XMLUtilsFactory;

public class DfFtExportContext implements IDfFtExportContextInternal
{
    private final Document m_document = new XMLUtilsFactory().newDocument();
    private final List m_messages = new ArrayList();
    private final IDfFtOptions m_options;
    private final IDfFtFileStoreMap m_fileStoreMap;
    private long m_contentSize;

    public DfFtExportContext(IDfSession session, String operation, IDfFtOptions options,
            IDfFtFileStoreMap fileStoreMap, IDfFtBatchOpManager batchOpManager)
    {
        m_options = options;
        m_fileStoreMap = fileStoreMap;
    }

    public Document getDocument()
    {
        return m_document;
    }

    public IDfFtOptions getOptions()
    {
        return m_options;
    }

    public IDfFtFileStoreMap getFileStoreMap()
    {
        return m_fileStoreMap;
    }

    public void addMessage(String message)
    {
        m_messages.add(message);
    }

    public void addContentSize(long size)
    {
        m_contentSize += size;
    }

    public IDfFtExportResult getResult()
    {
        final String[] messages = (String[]) m_messages.toArray(new String[m_messages.size()]);
        final long size = m_contentSize;
        return new IDfFtExportResult() {
            public String[] getMessages()
            {
                return messages;
            }

            public Document getDocument()
            {
                return m_document;
            }

            public long getTotalContentSize()
            {
                return size;
            }
        };
    }
}
