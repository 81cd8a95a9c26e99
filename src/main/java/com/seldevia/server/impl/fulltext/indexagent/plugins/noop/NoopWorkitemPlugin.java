/*
 * Workitem half of the noop plugin pair: getOperation hands back the operation it receives, so no
 * queued item has its operation changed.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.noop;

import com.seldevia.server.impl.fulltext.indexagent.queue.ItemOperation;
import com.seldevia.server.impl.fulltext.indexagent.spi.IWorkitemPlugin;

public class NoopWorkitemPlugin implements IWorkitemPlugin{

	/**
	 * Returns the given operation unchanged.
	 */
	public ItemOperation getOperation(ItemOperation operation) {
		return operation;
	}
}
