package com.seldevia.server.impl.fulltext.indexagent.connector;

/**
 * The factory for creating objects that implement INormalModeDbmsApi interface
 */
interface INormalModeDbmsApiFactory
{
    /**
     * Return the instance of INormalModeDbmsApi implementation that is suitable for 
     * for the dbms type that is being used.
     * @return INormalModeDbmsApi
     */
    INormalModeDbmsApi getDbmsApi();
}
