/*
 * Workitem plugin that changes nothing: getOperation returns the operation it is given,
 * unmodified.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.fast;

import com.seldevia.server.impl.fulltext.indexagent.queue.ItemOperation;
import com.seldevia.server.impl.fulltext.indexagent.spi.IWorkitemPlugin;

/**
 *
 * FdsWorkitemPlugin.java
 */
public class FdsWorkitemPlugin implements IWorkitemPlugin
{

        /**
         * simple version of getOperation(ItemOperation op)
         * @return ItemOperation
         */	 	
	public ItemOperation getOperation(ItemOperation op)
	{
		return op;
	}


}
