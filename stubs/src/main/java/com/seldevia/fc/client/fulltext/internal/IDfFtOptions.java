/*
 * Stand-in for the repository client library: the options of an export for full-text indexing.
 */
package com.seldevia.fc.client.fulltext.internal;

public interface IDfFtOptions
{
    /** The option's value, or null. */
    String getOption(String name);
}
