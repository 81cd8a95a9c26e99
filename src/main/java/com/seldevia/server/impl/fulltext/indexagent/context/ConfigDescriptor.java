/*
 * Names string constants for the parallel exporter and indexer counts and for the prep and index
 * queue sizes and low percentages, visible only within this package.
 */
package com.seldevia.server.impl.fulltext.indexagent.context;

class ConfigDescriptor
{
    public static final String PARALLEL_EXPORTERS = "parallel_exporters";
    public static final String PARALLEL_INDEXERS = "parallel_indexers";
    public static final String PREP_QUEUE_SIZE = "prep_queue_size";
    public static final String PREP_QUEUE_LOW_PERCENT = "prep_queue_low_percent";
    public static final String INDEX_QUEUE_SIZE = "index_queue_size";
    public static final String INDEX_QUEUE_LOW_PERCENT = "index_queue_low_percent";
}
