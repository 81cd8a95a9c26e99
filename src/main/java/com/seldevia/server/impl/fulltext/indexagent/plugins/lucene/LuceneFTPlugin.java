/*
 * Plugin entry point for Lucene-backed full-text indexing: each factory call builds a fresh
 * object, a LuceneWorkitemPlugin for work items or an LIndexer for indexing.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.lucene;

import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexer;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTPlugin;
import com.seldevia.server.impl.fulltext.indexagent.spi.IWorkitemPlugin;

public class LuceneFTPlugin
    implements IFTPlugin
{
    public LuceneFTPlugin()
    {
    }

    public IWorkitemPlugin makeWorkitemPlugin()
    {
        return new LuceneWorkitemPlugin();
    }

    public IFTIndexer makeIndexer()
        throws Exception
    {
        return new LIndexer();
    }
}
