/*
 * Returns the operation to use in place of a given earlier ItemOperation.
 */
package com.seldevia.server.impl.fulltext.indexagent.spi;

import com.seldevia.server.impl.fulltext.indexagent.queue.ItemOperation;

public interface IWorkitemPlugin
{
  ItemOperation getOperation(ItemOperation oldOperation);
}
