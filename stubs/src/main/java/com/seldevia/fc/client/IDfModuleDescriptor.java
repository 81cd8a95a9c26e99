/*
 * Stand-in for the repository client library: the registry entry of a module: its category ("SBO" for a service)
 * and its class.
 */
package com.seldevia.fc.client;

public interface IDfModuleDescriptor
{
    /** A category of modules. */
    interface Category
    {
        String getName();
    }

    Category getCategory();

    String getPrimaryClass();
}
