/*
 * Stand-in for the repository client library: an object seen as a virtual document. The stand-in keeps no
 * component tree: it is the root object itself.
 */
package com.seldevia.fc.client;

public interface IDfVirtualDocument
{
}
