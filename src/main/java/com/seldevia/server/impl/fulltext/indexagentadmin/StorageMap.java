/*
 * Holds one file store's name, its resolved location path, a mapping level and an optional local
 * mount path, as StorageMaps builds it from query results and configuration.
 */
package com.seldevia.server.impl.fulltext.indexagentadmin;

import com.seldevia.server.impl.fulltext.indexagent.context.BadConfigException;

public class StorageMap
{
    private String m_storeName;
    private String m_storeLocation;
    private String m_localMount;
    private int m_fileStoreMappingLevel;

    /**
     * Named mapping levels; neither the constructors nor setFileStoreMappingLevel check that a
     * given level is one of them.
     */
    public static final int NOT_MAPPED  = 0;
    public static final int MAPPED      = 1;

    public int getFileStoreMappingLevel()
    {
        return m_fileStoreMappingLevel;
    }

    /**
     * Declares BadConfigException but stores the value as given.
     */
    public void setFileStoreMappingLevel(int fileStoreMappingLevel) throws BadConfigException
    {
        m_fileStoreMappingLevel = fileStoreMappingLevel;
    }

    public void setLocalMount(String localMount) throws BadConfigException
    {
        m_localMount = localMount;
    }

    /**
     * Leaves the local mount null; the four-argument form sets it, and setLocalMount may set it
     * later.
     */
    public StorageMap(String storeName, String storeLocation, int mappingLevel)
    {
        m_storeName = storeName;
        m_storeLocation = storeLocation;
        m_fileStoreMappingLevel = mappingLevel;
    }

    public StorageMap(String storeName, String storeLocation, int mappingLevel, String localMount)
    {
        m_storeName = storeName;
        m_storeLocation = storeLocation;
        m_fileStoreMappingLevel = mappingLevel;
        m_localMount = localMount;
    }

    public String getFileStoreName()
    {
        return m_storeName;
    }

    public String getFileStoreLocation()
    {
        return m_storeLocation;
    }

    public String getLocalMount()
    {
        return m_localMount;
    }

}
