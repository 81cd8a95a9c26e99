/*
 * Turns a metadata-only update into a complete update; every other queued operation passes through
 * unchanged.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.lucene;

import com.seldevia.server.impl.fulltext.indexagent.queue.ItemOperation;
import com.seldevia.server.impl.fulltext.indexagent.spi.IWorkitemPlugin;

public class LuceneWorkitemPlugin
    implements IWorkitemPlugin
{
    public LuceneWorkitemPlugin()
    {
    }

    public ItemOperation getOperation(ItemOperation op)
    {
        // op must not be null, since equals is called on it.
        if(op.equals(ItemOperation.UPDATEMETADATA))
            op = ItemOperation.UPDATECOMPLETE;
        return op;
    }
}
