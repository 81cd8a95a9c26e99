/*
 * Indexes a binary document in two stages. First the external casample program, found under
 * filterAppPath, writes the text it extracts into a temp file, and its exit code and stderr become
 * warning text. Then the plain-text handler from FileHandlerHashMap indexes that temp file, and
 * LangDetector guesses its language, which replaces the document's "language" field. The process
 * is added to the ProcessManager while it runs, and the temp file is removed afterwards unless
 * debug logging is enabled.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.lucene.filter;

import com.seldevia.server.impl.fulltext.indexagent.core.ProcessManager;
import com.seldevia.server.impl.fulltext.indexagent.plugins.lucene.DocumentHandler;
import com.seldevia.server.impl.fulltext.indexagent.plugins.lucene.DocumentHandlerException;
import com.seldevia.server.impl.fulltext.indexagent.plugins.lucene.FileHandlerException;
import com.seldevia.server.impl.fulltext.indexagent.plugins.lucene.FileHandlerHashMap;
import com.seldevia.server.impl.fulltext.indexagent.plugins.lucene.LangDetector;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Handler that extracts text with the external casample process and
 * detects the language of the extracted text.
 */
public class StellentHandler implements DocumentHandler
{

    public StellentHandler()
    {
        // Instance from ProcessManager.getInstance(); each launched extractor process is added to
        // it and removed once it exits normally.
        m_processManager = ProcessManager.getInstance();
    }

    /**
     * Returns the collected warning text, empty when nothing went wrong, with each warning
     * starting with a space. Problems before indexing only produce warnings, while failures while
     * indexing the extracted text are thrown as DocumentHandlerException. content_index must be a
     * valid position in the document's "content-type" values.
     */
    public String indexDocument(File file, Document doc, int content_index,
                                IFTIndexLogger logger, String filterAppPath)
            throws DocumentHandlerException
    {
        String objectId = doc.get("id");
        String warning = "";
        File tFile; // temp file to store the text extracted from source document

        try
        {
            tFile = File.createTempFile("lucene-" + objectId + "-text", ".txt");
        } catch (IOException e)
        {
            logger.warn(this, "IOException occured. Could not create temp file to store extracted text for object " + objectId, e);
            warning = warning + " IOException occured. Could not create temp file to store extracted text for object " + objectId +
                    ". Exception message: " + e.getMessage();
            // Without a temp file there is nowhere to extract to, so this handler indexes nothing
            // for the document and only returns the warning.
            return warning;
        }

        try
        {
            String value = file.getCanonicalPath();
            String charcode = doc.get("charcode");
            String charset = doc.get("charset");
            // A missing charcode or charset is passed as "???", so casample always gets its
            // arguments in fixed order: source path, output path, charcode, charset.
            if (charcode == null)
            {
                charcode = "???";
            }
            if (charset == null)
            {
                charset = "???";
            }

            String[] command = new String[] {
                    filterAppPath + File.separator + "casample",
                    value,
                    tFile.getCanonicalPath(),
                    charcode,
                    charset
            };

            logger.debug(this, "Launching process with command: " + Arrays.asList(command));
            Process p = Runtime.getRuntime().exec(command);
            m_processManager.add(p);
            InputStream is = p.getErrorStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line;
            int lineLen = 0;
            StringBuffer stderrBuf = new StringBuffer();
            // Reads stderr to its end, so the process never blocks on a full pipe, but collects it
            // only until about 128 characters have been read; a single long line can exceed that.
            // Empty lines add nothing to lineLen.
            while ((line = br.readLine()) != null)
            {
                if (lineLen < 128)
                {
                    stderrBuf.append(line);
                    lineLen += line.length();
                }
            }
            int exitcode = p.waitFor();
            m_processManager.remove(p);

            logger.debug(this, "Process exited with code " + exitcode + " and error stream: " + stderrBuf.toString());

            // Any stderr text counts as a problem even with exit code 0; for example, exit 0 with
            // one stderr line "warning" still yields a warning.
            if (exitcode != 0 || lineLen > 0)
            {
                logger.warn(this, "text extractor process for object " + objectId + " exited with code " + exitcode +
                        " with error stream: " + stderrBuf.toString(),
                         null);
                warning = warning + " text extractor process for object " + objectId + " exited with code " + exitcode +
                        " with error stream: " + stderrBuf.toString();
            }
        } catch (InterruptedException e)
        {
            logger.warn(this, "InterruptedException occured with exception message: " + e.getMessage());
            warning = warning + " InterruptedException occured with exception message: " + e.getMessage();
        } catch (IOException e)
        {
            logger.warn(this, "IOException occured with exception message: " + e.getMessage());
            warning = warning + " IOException occured with exception message: " + e.getMessage();
        }

        // Index the extracted text with the plain text handler and detect its language
        try
        {
            // This stage runs even when extraction failed or was interrupted, so the plain-text
            // handler may see an empty temp file.
            FileHandlerHashMap fileHandlerMap = FileHandlerHashMap.getInstance();
            // The handler registered under this key indexes the temp file's text into the same
            // doc; its returned warning is discarded.
            DocumentHandler handler = fileHandlerMap.getDocumentHandler("DMBEGIN text DMEND");
            handler.indexDocument(tFile, doc, content_index, logger, filterAppPath);

            String options = "";
            String format = doc.getValues("content-type")[content_index];
            // Markup formats get a detection option: -H1 for HTML, SGML, SHTML and JavaScript
            // types, -H2 for XML; other types pass no option.
            if (format.equals("text/html") ||
                    format.equals("text/sgml") ||
                    format.equals("text/shtml") ||
                    format.equals("application/x-javascript"))
            {
                options += "-H1";
            } else if (format.equals("text/xml"))
            {
                options += "-H2";
            }
            String langdetect = LangDetector.langdetect(tFile.getCanonicalPath(), filterAppPath + File.separator + "lrdb-v21.dat", options);
            if (langdetect != null)
            {
                if (langdetect.startsWith("ERR"))
                {
                    logger.debug(this, "Could not determine language and codepage of document");
                } else
                {
                    // A usable result has exactly three space-separated parts, and only the first
                    // is kept as the language; ERR-prefixed or other results leave the field
                    // unchanged.
                    String langelements[] = langdetect.split(" ");
                    if (langelements.length == 3)
                    {
                        // Old language values are removed first, so the document ends up with a
                        // single untokenized language term.
                        doc.removeFields("language");
                        doc.add(new Field("language", langelements[0], Field.Store.YES, Field.Index.UN_TOKENIZED));
                    } else
                    {
                        logger.debug(this, "Could not determine language and codepage of document");
                    }
                }
            }
            return warning;
        } catch (FileHandlerException e)
        {
            throw new DocumentHandlerException("FileHandlerException occured with " +
                    "exception message: " + e.getMessage());
        } catch (IOException e)
        {
            throw new DocumentHandlerException("IOException occured with exception " +
                    "message: " + e.getMessage());
        } finally
        {
            // With debug logging on, the temp file stays on disk; otherwise a failed delete is
            // only logged.
            if (tFile.exists() && logger.isDebugEnabled(this) == false)
            {
                if (!tFile.delete())
                {
                    logger.warn(this, "Could not successfully delete temp file " + tFile.getPath());
                }
            }
        }
    }

    private ProcessManager m_processManager;
}
