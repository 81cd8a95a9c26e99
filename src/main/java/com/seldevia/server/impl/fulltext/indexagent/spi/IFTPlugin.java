package com.seldevia.server.impl.fulltext.indexagent.spi;

/**
 *
 * <p>The factory interface for creation of IFTIndexer and IWorkitemPlugin instances.</p>
 */
public interface IFTPlugin
{

    IWorkitemPlugin makeWorkitemPlugin();

    /**
     * Unlike makeWorkitemPlugin, creating an indexer may throw any checked exception.
     */
    IFTIndexer makeIndexer() throws Exception;

}
