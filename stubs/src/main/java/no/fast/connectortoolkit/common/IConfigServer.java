/*
 * Stand-in for the search engine's connector toolkit: the engine's configuration server (named only).
 */
package no.fast.connectortoolkit.common;

public interface IConfigServer
{
}
