/*
 * Supplies the noop plugin pair for the index agent: each call to makeWorkitemPlugin or
 * makeIndexer builds a fresh NoopWorkitemPlugin or NoopIndexer.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.noop;

import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexer;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTPlugin;
import com.seldevia.server.impl.fulltext.indexagent.spi.IWorkitemPlugin;

public class NoopFTPlugin implements IFTPlugin {

	public IWorkitemPlugin makeWorkitemPlugin() {
		return new NoopWorkitemPlugin();
	}

	public IFTIndexer makeIndexer() throws Exception {
		return new NoopIndexer();
	}
}
