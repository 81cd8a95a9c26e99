/*
 * Reads a whole extracted text file into memory and adds it to the Lucene document as the stored,
 * tokenized dmftcontents field. The charset is taken from the document's own charset field.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.lucene.filter;

import com.seldevia.server.impl.fulltext.indexagent.plugins.lucene.DocumentHandler;
import com.seldevia.server.impl.fulltext.indexagent.plugins.lucene.DocumentHandlerException;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Indexes a plain text file (the text that casample extracted) as the dmftcontents field, read in the
 * document's detected charset when Java knows it, else in UTF-8.
 */
public class PlainTextHandler implements DocumentHandler
{
    public String indexDocument(File file, Document doc, int content_index, IFTIndexLogger logger, String filterAppPath)
            throws DocumentHandlerException
    {
        String charset = doc.get("charset");
        try
        {
            // An absent charset field, or a name that Charset.isSupported rejects, falls back to
            // UTF-8 rather than failing the document.
            Charset cs = charset != null && Charset.isSupported(charset) ? Charset.forName(charset) : Charset.forName("UTF-8");
            String text = new String(Files.readAllBytes(file.toPath()), cs);
            doc.add(new Field("dmftcontents", text, Field.Store.YES, Field.Index.TOKENIZED));
            // Success is signalled by an empty string.
            return "";
        }
        catch (IOException e)
        {
            // Read failures are wrapped with the file path in the message and the IOException kept
            // as the cause.
            throw new DocumentHandlerException("IOException occured while reading text file " + file + ": " + e.getMessage(), e);
        }
    }
}
