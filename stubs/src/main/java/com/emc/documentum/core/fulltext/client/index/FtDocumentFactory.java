/*
 * Stand-in for the DSearch engine's client: makes documents to index.
 */
package com.emc.documentum.core.fulltext.client.index;

import org.w3c.dom.Document;

import com.emc.documentum.core.fulltext.common.index.IFtDocument;

public class FtDocumentFactory
{
    public static IFtDocument newDocument(final String id, final Document content)
    {
        return new IFtDocument() {
            public String getId()
            {
                return id;
            }

            public Document getContent()
            {
                return content;
            }
        };
    }
}
