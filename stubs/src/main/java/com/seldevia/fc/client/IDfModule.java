/*
 * Stand-in for the repository client library: a module (or service) that the client makes from the module
 * registry.
 */
package com.seldevia.fc.client;

public interface IDfModule
{
}
