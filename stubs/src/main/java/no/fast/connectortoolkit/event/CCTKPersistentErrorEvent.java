/*
 * Stand-in for the search engine's connector toolkit: a document could not be stored in or removed from the index.
 */
package no.fast.connectortoolkit.event;

public class CCTKPersistentErrorEvent
{
    private final String m_uri;
    private final String m_message;

    public CCTKPersistentErrorEvent(String uri, String message)
    {
        m_uri = uri;
        m_message = message;
    }

    public String getErrorURI()
    {
        return m_uri;
    }

    public String getErrorMsg()
    {
        return m_message;
    }
}
