/*
 * Stand-in for the search engine's connector toolkit: told of each document stored in the index.
 */
package no.fast.connectortoolkit.event;

public interface CCTKPersistentIndexedListener
{
    void persistanceIndexed(CCTKPersistentIndexedEvent event);
}
