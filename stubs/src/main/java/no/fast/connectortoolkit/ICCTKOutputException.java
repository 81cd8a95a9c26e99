/*
 * Stand-in for the search engine's connector toolkit: a request could not be sent to the engine.
 */
package no.fast.connectortoolkit;

public class ICCTKOutputException extends Exception
{
    public ICCTKOutputException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
