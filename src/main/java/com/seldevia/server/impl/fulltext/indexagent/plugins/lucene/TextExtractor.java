package com.seldevia.server.impl.fulltext.indexagent.plugins.lucene;

import com.seldevia.fc.common.DfLogger;

/**
 * Singleton class that is used to extract text out of binary files.
 */
public class TextExtractor
{
    /**
     * Constructs a TextExtractor object.
     */
    private TextExtractor()
    {
        // A failed initialization is only logged; the instance is still created and returned.
        startup();
    }

    /**
     * Creates and returns an instance of a TextExtractor object if it doesn't already exist.
     * 
     * @return an instance of a TextExtractor.
     */
    public static synchronized TextExtractor getInstance()
    {
        if (m_textExtractor == null)
        {
            m_textExtractor = new TextExtractor();
        }

        return m_textExtractor;
    }

    /**
     * Extract text out of binary files.
     * 
     * @param filename absolute path of the input binary file.
     * @return extracted text
     */
    public synchronized String processFile(String filename) throws TextExtractorException
    {
        // Synchronized on the singleton, so native extractions run one at a time.
        return extractText(filename);
    }

    /**
     * Initializes text extractor module.
     */
    public synchronized void startup()
    {

        // Log any errors that occur
        int daErr = initialize();

        if (daErr != 0)
        {
            DfLogger.error(this,
                           "ERROR: Failed to initialize text extractor with error code: " + daErr, null, null);
        }
        else
        {
            DfLogger.info(this, "Text Extractor module initialized successfully", null, null);
        }
    }

    /**
     * Deinitilizes text extractor module.
     */
    public synchronized void shutdown()
    {
        // The singleton reference is kept, so getInstance afterwards returns this deinitialized
        // instance.
        int daErr = deinit();

        if (daErr != 0)
        {
            DfLogger.error(this,
                           "ERROR: Failed to deinitialize text extractor with error code: " + daErr,
                           null, null);
        }
        else
        {
            DfLogger.info(this, "Text Extractor module deinitialized successfully", null, null);
        }
    }

    /**
     * Native methods
     */
    private native int initialize();
    public native int   deinit();
    public native String extractText(String filename) throws TextExtractorException;
    

    // initialize the parser module on class load
    static
    {
        // A load failure throws UnsatisfiedLinkError during class initialization, before any
        // instance exists.
        System.loadLibrary("TextExtractor");
    }

    private static TextExtractor m_textExtractor;
}
