/*
 * Read-only view of the index agent's settings, grouped into repository login and instance
 * identity, status reporting, connectors, the exporter (prep) queue and workers, the indexer
 * queue, workers and plugin, and partition, filter, content and error-handling options. The
 * interface declares only getters, so values are filled in by the implementing class. InfoBanner
 * prints many of these values but leaves out the password.
 */
package com.seldevia.server.impl.fulltext.indexagent.context;

import java.util.List;
import java.util.Map;

public interface IConfig
{

	public abstract String getAgentInstanceName();

	public abstract String getDocbaseName();

	public abstract String getDocbaseUser();

	public abstract String getDocbasePassword();

	public abstract String getDocbaseDomain();

	public abstract int getStatusFrequency();

	public abstract int getStatusHistorySize();

	public abstract int getRunawayThreadTimeout();

	public abstract int getUpdateWMInterval();

	public abstract int getUpdateFilterInSec();

	public abstract int getRunawayItemTimeout();

	/**
	 * InfoBanner loops over this array without a null check, so implementations return an empty
	 * array rather than null.
	 */
	public abstract ConnectorConfig[] getConnectors();

	public abstract int getPrepQSize();

	public abstract int getPrepQLowPercentage();

	public abstract int getPrepWaitTime();

	public abstract int getPrepWorkers();

	public abstract int getPrepShutdownTimeout();

	public abstract int getPrepRunawayTimeout();

	public abstract boolean areAll_filestores_local();

	public abstract String getLocalContentArea();

	/**
	 * A null map is printed as none by InfoBanner.
	 */
	public abstract Map getLocalFileStoreMap();

	public abstract int getIndexQSize();

	public abstract int getIndexQLowPercentage();

	public abstract int getCallbackQSize();

	public abstract int getCallbackQLowPercentage();

	public abstract int getIndexWaitTime();

	public abstract int getIndexWorkers();

	public abstract int getIndexShutdownTimeout();

	public abstract int getIndexRunawayTimeout();

	public abstract String getIndexerClassName();

	public abstract Map getIndexerParams();

	public abstract Map getInstanceOptionalParams();

	public abstract String getLocalContentRemoteMount();

	public abstract int getContentCleanInterval();

	public abstract boolean getKeepDftxml();

	public abstract int getProcessTimeout();

	public abstract int getProcessKillInterval();

	public abstract Map getPrepOptionalParameters();

	/**
	 * InfoBanner calls methods on the result directly, so this must not return null.
	 */
	public abstract PartitionConfig getPartitionConfig();

	public abstract ObjectFilter getFilterConfig();

	public abstract ContentOptionConfig[] getContentExportOptions();

	public abstract String getEngineType();

	public abstract List<ErrorHandlerConfig>  getErrorConfig();
}
