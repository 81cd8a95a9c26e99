/*
 * Stand-in for the repository client library: a document.
 */
package com.seldevia.fc.client;

public interface IDfDocument extends IDfSysObject
{
}
