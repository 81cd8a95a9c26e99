package com.seldevia.server.impl.fulltext.indexagent.plugins.lucene;

import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexLogger;

import java.io.File;

import org.apache.lucene.document.Document;

/**
 * Implementations are created by class name in FileHandlerHashMap and cast to this interface, so
 * each needs an accessible no-argument constructor.
 */
public interface DocumentHandler {
    /**
     * Extracts text from document and adds it to Document object for indexing
     * @param file document file
     * @param doc document to be indexed
     * @param content_index id of content in XML
     * @param logger index logger
     * @param filterAppPath filter application path
     * @return warning message (empty string if no warning)
     * @throws DocumentHandlerException
     */
    public String indexDocument(File file, Document doc, int content_index, IFTIndexLogger logger, String filterAppPath)
            throws DocumentHandlerException;
}
