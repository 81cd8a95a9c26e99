package com.seldevia.server.impl.fulltext.indexagent.plugins.lucene;

import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexLogger;

import java.io.File;

import org.apache.lucene.document.Document;

/**
 * A non-blank return is treated by LIndexer as a failure and appended to the object's warning.
 * LIndexer trims the result, so return an empty string rather than null when there is nothing to
 * report.
 */
public interface FileHandler {
    /**
     * Processes document referenced by the content element.
     * @param file document to be processed
     * @param doc document to be indexed
     * @param content_index id of content in XML
     * @param logger index logger
     * @param filterAppPath filter application path
     * @return warning message (empty string if no warning)
     * @throws FileHandlerException
     */
    public String processDocument(File file, Document doc, int content_index, IFTIndexLogger logger, String filterAppPath)
            throws FileHandlerException;
}
