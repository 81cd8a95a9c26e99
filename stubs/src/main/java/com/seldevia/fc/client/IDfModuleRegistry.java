/*
 * Stand-in for the repository client library: a module registry, of a repository or of the client.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfModuleRegistry
{
    /** The entry of the module; an error when there is none. */
    IDfModuleDescriptor getModuleDescriptor(String name) throws DfException;

    /** The entry of the service, or null. */
    IDfModuleDescriptor getServiceDescriptor(String name) throws DfException;
}
