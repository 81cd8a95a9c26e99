/*
 * Stand-in for the DSearch engine's client: a document to index, with its id.
 */
package com.emc.documentum.core.fulltext.common.index;

import org.w3c.dom.Document;

public interface IFtDocument
{
    String getId();

    Document getContent();
}
