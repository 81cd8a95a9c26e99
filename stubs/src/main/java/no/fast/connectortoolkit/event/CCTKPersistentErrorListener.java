/*
 * Stand-in for the search engine's connector toolkit: told of each document that failed.
 */
package no.fast.connectortoolkit.event;

public interface CCTKPersistentErrorListener
{
    void persistanceError(CCTKPersistentErrorEvent event);
}
