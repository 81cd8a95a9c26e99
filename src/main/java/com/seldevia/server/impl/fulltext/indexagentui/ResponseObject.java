package com.seldevia.server.impl.fulltext.indexagentui;

/**
 * Stores a response string buffer and its content type.
 *
 */
public class ResponseObject
{
    /**
     * Keeps the caller's buffer by reference, so later appends to it appear in the response.
     */
    ResponseObject(StringBuffer responseStream, String contentType)
    {
        m_resposeStream = responseStream;
        m_contentType = contentType;
    }

    /**
     * Getter function
     * @return Content type of the response
     */
    public String getContentType()
    {
        return m_contentType;
    }

    /**
     * Getter function.
     * @return response string buffer.
     */
    public StringBuffer getResponseStringBuffer()
    {
        // The servlet writes this buffer's contents as the response body.
        return m_resposeStream;
    }

    private String m_contentType;
    private StringBuffer m_resposeStream;
}
