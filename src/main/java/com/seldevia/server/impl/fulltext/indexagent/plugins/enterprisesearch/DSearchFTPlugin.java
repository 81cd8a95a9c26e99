package com.seldevia.server.impl.fulltext.indexagent.plugins.enterprisesearch;

import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexer;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTPlugin;
import com.seldevia.server.impl.fulltext.indexagent.spi.IWorkitemPlugin;

/**
 * Factory the agent uses to obtain this plug-in's indexer and workitem handler.
 */
public class DSearchFTPlugin implements IFTPlugin
{

	/**
	 * This method should create an instance of a class that implements the plug-in specific workitem recovery
	 * functionality.
	 * 
	 * @return IWorkitemPlugin instance, IWorkitemPlugin will not be used if no such functionality needed
	 */
	public IWorkitemPlugin makeWorkitemPlugin()
	{
		// The returned plug-in hands every operation back unchanged, so recovery keeps queued
		// operations as they are.
		return new ESSWorkitemPlugin();
	}

	/**
	 * This method should create and return new instance of class implementing indexing functions
	 * 
	 * @return IFTIndexer instance implementing indexing functions
	 */
	public IFTIndexer makeIndexer() throws Exception
	{
		return new ESSIndexer();
	}
}
