/*
 * Stand-in for the search engine's connector toolkit: a document is stored in the index.
 */
package no.fast.connectortoolkit.event;

public class CCTKPersistentIndexedEvent
{
    private final String m_uri;

    public CCTKPersistentIndexedEvent(String uri)
    {
        m_uri = uri;
    }

    public String getIndexedURI()
    {
        return m_uri;
    }
}
