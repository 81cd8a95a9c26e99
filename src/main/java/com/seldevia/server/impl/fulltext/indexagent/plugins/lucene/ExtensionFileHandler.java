/*
 * Adds language and codepage fields for text content, then hands the file to the handler that
 * FileHandlerHashMap returns from getStellentHandler and returns that handler's warning. The
 * content-type value at position content_index of the Lucene document decides whether language
 * detection runs; a type starting with "text" triggers the native LangDetector call, which reads a
 * data file under filterAppPath. A DocumentHandlerException whose message starts with
 * "SAXException" gets one retry with the same handler. Any other failure, or a failure on the
 * retry, becomes a FileHandlerException that names the file.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.lucene;

import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexLogger;

import java.io.File;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class ExtensionFileHandler implements FileHandler {

    public String processDocument(File file, Document doc, int content_index, IFTIndexLogger logger, String filterAppPath)
            throws FileHandlerException {
        String dataType = null;
        String[] dataTypes = doc.getValues("content-type");
        // If content_index is past the last content-type value, or the document has no
        // content-type field, dataType stays null and detection is skipped.
        if (dataTypes != null && content_index < dataTypes.length) {
            dataType = dataTypes[content_index];
        }
        String value = file.getAbsolutePath();
        // detect language and codepage of text documents
        if (dataType != null && dataType.startsWith("text")) {
            String langdetect = LangDetector.langdetect(value, filterAppPath + File.separator + "lrdb-v21.dat", "");
            // A null result adds nothing and logs nothing; only an "ERR" prefix or a malformed
            // answer is logged.
            if (langdetect != null) {
                if (langdetect.startsWith("ERR")) {
                    logger.debug(this, "Could not determine language and codepage of document");
                } else {
                    // The answer must split on single spaces into exactly three parts, stored in
                    // order as language, charcode and charset; any other count adds no fields.
                    String[] langelements = langdetect.split(" ");
                    if (langelements.length == 3) {
                        doc.add(new Field("language", langelements[0], Field.Store.YES, Field.Index.UN_TOKENIZED));
                        doc.add(new Field("charcode", langelements[1], Field.Store.YES, Field.Index.UN_TOKENIZED));
                        doc.add(new Field("charset", langelements[2], Field.Store.YES, Field.Index.UN_TOKENIZED));
                    } else {
                        logger.debug(this, "Could not determine language and codepage of document");
                    }
                }
            }
        }
        try {
            FileHandlerHashMap fileHandlerMap = FileHandlerHashMap.getInstance();
            DocumentHandler handler = fileHandlerMap.getStellentHandler();
            return handler.indexDocument(file, doc, content_index, logger, filterAppPath);
        } catch (DocumentHandlerException e) {
            String msg = e.getMessage();
            if (msg.startsWith("SAXException")) {
                try {
                    DocumentHandler handler = FileHandlerHashMap.getInstance().getStellentHandler();
                    return handler.indexDocument(file, doc, content_index, logger, filterAppPath);
                } catch (DocumentHandlerException ex) {
                    throw new FileHandlerException("Document cannot be handled: " + file.getAbsolutePath(), ex);
                }
            } else {
                throw new FileHandlerException("Document cannot be handled: " + file.getAbsolutePath(), e);
            }
        }
    }
}
