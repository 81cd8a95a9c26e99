/*
 * Renders a plain-text startup banner into an in-memory byte buffer. Version lines from
 * VersionData come first, then the configuration in Instance, Status, Connectors, Exporter,
 * Indexer and Indexer Plugin Config sections. Each setting line has the form
 * key(GetterName)=value, for example queue_size(PrepQSize)=100. Maps go through writeMap, which
 * prints none for a null map. The caller gets the buffer back and decides where the text goes.
 */
package com.seldevia.server.impl.fulltext.indexagent.context;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InfoBanner
{

	public InfoBanner()
	{
	}

	/**
	 * Text is encoded with the platform default charset because the PrintStream is built without
	 * one; the docbase argument is printed as given rather than taken from config.
	 */
	public static ByteArrayOutputStream write(VersionData versionData, String docbase, IConfig config)
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream printer = new PrintStream(buffer);
		// Each header value is printed on its own line after a tab-aligned label.
		printer.println("Start");
		printer.println(versionData.getProductName());
		printer.print("Java Version\t\t\t");
		printer.println(versionData.getJavaVersion());
		printer.print("DFC Version \t\t\t");
		printer.println(versionData.getDfcVersion());
		printer.print("DMCL Version\t\t\t");
		printer.println(versionData.getDmclVersion());
		printer.print("Docbase (");
		printer.print(docbase);
		printer.print(") \t\t");
		printer.println(versionData.getServerVersionString());
		writeConfigData(printer, config);
		// Flushing ensures everything printed has reached the buffer before it is returned.
		printer.flush();
		return buffer;
	}

	/**
	 * getConnectors and getPartitionConfig must return non-null values because both are
	 * dereferenced directly; numbers and booleans are printed in decimal or as true/false through
	 * their wrapper toString.
	 */
	private static void writeConfigData(PrintStream printer, IConfig config)
	{
		// A blank line separates the version header from the configuration block.
		printer.println("");
		printer.println("Start Configuration Information");
		printer.println(" Instance");
		printer.println("  indexagent_instance_name(AgentInstanceName)=" + config.getAgentInstanceName());
		printer.println("  docbase_name(DocbaseName)=" + config.getDocbaseName());
		printer.println("  docbase_user(DocbaseUser)=" + config.getDocbaseUser());
		printer.println("  docbase_domain(DocbaseDomain)=" + config.getDocbaseDomain());
		printer.println("  runaway_item_timeout(RunawayItemTimeout)=" + (new Integer(config.getRunawayItemTimeout())).toString());
		printer.println("  runaway_thread_timeout(RunawayThreadTimeout)=" + (new Integer(config.getRunawayThreadTimeout())).toString());
		writeMap(config.getInstanceOptionalParams(), printer, "  parameter_list(InstanceOptionalParams)", "  ");
		printer.println(" Status");
		printer.println("  frequency(StatusFrequency)=" + (new Integer(config.getStatusFrequency())).toString());
		printer.println("  history_size(StatusHistorySize)=" + (new Integer(config.getStatusHistorySize())).toString());
		printer.println(" Connectors");
		ConnectorConfig connectors[] = config.getConnectors();
		// Each connector prints its class name followed by its options map, in array order.
		for(int i = 0; i < connectors.length; i++)
		{
			ConnectorConfig connector = connectors[i];
			printer.println("  class_name(ClassName)=" + connector.getClassName());
			writeMap(connector.getOptions(), printer, "  parameter_list(Options)", "  ");
		}

		printer.println(" Exporter");
		printer.println("  queue_size(PrepQSize)=" + (new Integer(config.getPrepQSize())).toString());
		printer.println("  queue_low_percent(PrepQLowPercentage)=" + (new Integer(config.getPrepQLowPercentage())).toString());
		printer.println("  wait_time(PrepWaitTime)=" + (new Integer(config.getPrepWaitTime())).toString());
		printer.println("  thread_count(PrepWorkers)=" + (new Integer(config.getPrepWorkers())).toString());
		printer.println("  shutdown_timeout(PrepShutdownTimeout)=" + (new Integer(config.getPrepShutdownTimeout())).toString());
		printer.println("  runaway_timeout(RunawayItemTimeout)=" + (new Integer(config.getRunawayItemTimeout())).toString());
		printer.println("  all_filestores_local(areAll_filestores_local)=" + config.areAll_filestores_local());
		printer.println("  local_content_area(LocalContentArea)=" + config.getLocalContentArea());
		writeMap(config.getLocalFileStoreMap(), printer, "  local_filestore_map(LocalFileStoreMap)", "  ");
		printer.println("  local_content_remote_mount(LocalContentRemoteMount)=" + config.getLocalContentRemoteMount());
		printer.println("  content_clean_interval(ContentCleanInterval)=" + (new Integer(config.getContentCleanInterval())).toString());
		printer.println("  keep_dftxml(KeepDftxml)=" + (new Boolean(config.getKeepDftxml())).toString());
		writeMap(config.getPrepOptionalParameters(), printer, "  parameter_list(PrepOptionalParameters)", "  ");
		printer.println(" Indexer");
		printer.println("  queue_size(IndexQSize)=" + (new Integer(config.getIndexQSize())).toString());
		printer.println("  queue_low_percent(IndexQLowPercentage)=" + (new Integer(config.getIndexQLowPercentage())).toString());
		printer.println("  queue_size(CallbackQSize)=" + (new Integer(config.getCallbackQSize())).toString());
		printer.println("  queue_low_percent(CallbackQLowPercentage)=" + (new Integer(config.getCallbackQLowPercentage())).toString());
		printer.println("  wait_time(IndexWaitTime)=" + (new Integer(config.getIndexWaitTime())).toString());
		printer.println("  thread_count(IndexWorkers)=" + (new Integer(config.getIndexWorkers())).toString());
		printer.println("  shutdown_timeout(IndexShutdownTimeout)=" + (new Integer(config.getIndexShutdownTimeout())).toString());
		printer.println("  runaway_timeout(IndexRunawayTimeout)=" + (new Integer(config.getIndexRunawayTimeout())).toString());
		printer.println("  partition_config");
		// String concatenation prints null when no default collection is set.
		printer.println("   default_partition collection_name(DefaultCollection)=" + config.getPartitionConfig().getDefaultCollection());
		writeMap(config.getPartitionConfig().getPartitionMap(), printer, "  partitions(PartitionMap)", "  ");
		printer.println(" Indexer Plugin Config");
		printer.println("  class_name(IndexerClassName)=" + config.getIndexerClassName());
		writeMap(config.getIndexerParams(), printer, "  parameter_list(IndexerParams)", "  ");
		printer.println("End Configuration Information");
	}

	/**
	 * Prints the heading, then one line per entry in the map's iteration order; a null map gives a
	 * single heading=none line, and an empty map gives only the heading.
	 */
	private static void writeMap(Map map, PrintStream printer, String mapName, String mapSpacing)
	{
		if(map == null)
		{
			printer.println(mapName + "=" + "none");
		} else
		{
			printer.println(mapName);
			Set set = map.entrySet();
			Map.Entry entry = null;
			// The print sits in the loop's update clause, so it runs after the body fetches the
			// entry: the map {a=1} with spacing "  " yields "   parameter=a, value=1".
			for(Iterator iter = set.iterator(); iter.hasNext(); printer.println(mapSpacing + " parameter=" + entry.getKey() + ", value=" + entry.getValue()))
				entry = (Map.Entry)iter.next();

		}
	}
}
