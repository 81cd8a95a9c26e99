/*
 * Stand-in for the search engine's connector toolkit: a connection to the configuration server (named only).
 */
package no.fast.connectortoolkit.api;

public class ConfigServerConnection
{
}
