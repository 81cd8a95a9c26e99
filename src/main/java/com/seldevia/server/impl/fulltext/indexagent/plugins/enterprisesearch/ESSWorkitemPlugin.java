/*
 * Supplies workitem recovery that hands back each operation object it receives, unchanged.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.enterprisesearch;

import com.seldevia.server.impl.fulltext.indexagent.queue.ItemOperation;
import com.seldevia.server.impl.fulltext.indexagent.spi.IWorkitemPlugin;

public class ESSWorkitemPlugin implements IWorkitemPlugin
{
	public ItemOperation getOperation(ItemOperation op)
	{
		return op;
	}
}
