/*
 * Stand-in for the repository client library: an export document with its warnings and content size.
 */
package com.seldevia.fc.client.fulltext.internal;

import org.w3c.dom.Document;

public interface IDfFtExportResult
{
    String[] getMessages();

    Document getDocument();

    long getTotalContentSize();
}
