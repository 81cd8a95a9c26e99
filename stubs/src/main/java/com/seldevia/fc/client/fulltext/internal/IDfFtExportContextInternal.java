/*
 * Stand-in for the repository client library: the document of an export being built, and its result.
 */
package com.seldevia.fc.client.fulltext.internal;

import org.w3c.dom.Document;

public interface IDfFtExportContextInternal
{
    Document getDocument();

    IDfFtExportResult getResult();
}
