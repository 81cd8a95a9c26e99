/*
 * Mutable holder for one operation's retrieved map; AbstractBatch.getBatchOpMap locks it and sets
 * it.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

import java.util.Map;

class BatchOpMapHolder{
    Map batchOpMap = null;
}
