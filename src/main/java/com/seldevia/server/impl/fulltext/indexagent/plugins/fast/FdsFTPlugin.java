/*
 * Plugin factory for the FDS index agent. Each call builds a new workitem plugin or a new indexer,
 * and no instance is cached between calls.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.fast;

import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexer;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTPlugin;
import com.seldevia.server.impl.fulltext.indexagent.spi.IWorkitemPlugin;

public class FdsFTPlugin implements IFTPlugin
{


	public IWorkitemPlugin makeWorkitemPlugin()
	{
		return new FdsWorkitemPlugin(); 
	}

	/**
	 * 
	 * @return IFTIndexer
	 */	 	
	public IFTIndexer makeIndexer() throws Exception 
	{
        return new FdsIndexer();
    }
	
}
