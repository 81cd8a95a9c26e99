/*
 * Stand-in for the repository client library: the marker of a class that IDfClient.newModule hands out.
 */
package com.seldevia.fc.client;

public interface IDfModule
{
}
