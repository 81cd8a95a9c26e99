/*
 * Reads object ids of one type in ascending id order, one page per call, starting from a watermark
 * id. query has runQuery build and run a read-only DQL statement, then populateBatch copies up to
 * batchSize ids into a new list and closes the collection. Two static flags shared by every
 * instance shape the DQL: the first-query flag makes the first query include the watermark id
 * itself and is cleared after that query, and the optimizable flag adds row-limit hints. Each
 * constructor call resets both flags.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;

import java.util.ArrayList;
import java.util.List;

public class ReindexQuery implements IReindexQuery {
	public ReindexQuery(final boolean areQueriesOptimizable) {
		s_isFirstQuery = true;
		s_areQueriesOptimizable = areQueriesOptimizable;
	}

	/**
	 * Returns id strings, at most batchSize of them, or an empty list when no id matches the
	 * conditions.
	 */
	public List query(final IDfSession session, final String waterMarkId, final int batchSize, 
			final String typeName)
			throws IndexAgentException {
		final List batch = new ArrayList();

		IDfCollection coll = runQuery(session, waterMarkId, batchSize, typeName);

		populateBatch(coll, batch, batchSize);

		// The flag is cleared only after populateBatch returns, so if running or reading the query
		// throws, the next call still includes the watermark id.
		if (s_isFirstQuery)
			s_isFirstQuery = false;

		return batch;
	}

	private IDfCollection runQuery(final IDfSession session,
			final String waterMark, int batchSize, final String typeName)
			throws ConnectorException {

		final IDfQuery query = new DfQuery();

		// Only the first query includes the watermark id itself
		char equals = ' ';
		// Example: with watermark 'X', the first query tests r_object_id >= 'X' and later ones
		// test r_object_id > 'X'.
		if (s_isFirstQuery)
			equals = '=';

		String addModifyDate = " ";
		String addAll = "";
		// Types other than dm_acl and dm_group get the DQL (all) keyword, which covers all
		// versions, and, when a watermark date is set, an upper bound on r_modify_date.
		if (!typeName.equals("dm_acl") && !typeName.equals("dm_group")) {
			// dm_acl and dm_group types don't have r_modify_date
			if (WaterMark.WaterMarkModifyDate != null) {
				addModifyDate = " and r_modify_date <= DATE('"
						+ WaterMark.WaterMarkModifyDate
						+ " utc','MM/dd/yyyy HH:mm:ss') ";
			}

			addAll = " (all) ";

		}

		// Example for dm_document on a first call with no watermark date: select r_object_id from
		// dm_document (all) where r_object_id >= 'X' order by r_object_id asc.
		String dql = "select r_object_id from " + typeName + addAll
				+ " where " + "r_object_id >" + equals + " '" + waterMark
				+ "' " + addModifyDate + "order by r_object_id asc ";

		// The hints limit rows on the server; populateBatch still stops at batchSize, so the page
		// size is the same without them.
		if (s_areQueriesOptimizable) {
			dql += "enable (optimize_top " + batchSize + ", return_top "
					+ batchSize + ")";
		}

		query.setDQL(dql);

		DfLogger.info(this, "DM_INDEX_AGENT_REINDEX_CONNECTOR_QUERY_BEGIN",
				new String[] { query.getDQL() }, null);

		IDfCollection coll;

		try {
			coll = query.execute(session, IDfQuery.DF_EXECREAD_QUERY);
		} catch (final DfException e) {
			throw ConnectorException.makeConnectorQueryExecuteException(
					DocbaseReindexConnector.class.getName(), query.getDQL(), e);
		}

		DfLogger.info(this, "DM_INDEX_AGENT_REINDEX_CONNECTOR_QUERY_END",
				new String[] { query.getDQL() }, null);

		return coll;
	}

	private void populateBatch(IDfCollection coll, final List batch,
			final int batchSize) throws IndexAgentException {
		int collCount = 0;

		try {
			while (coll.next()) {
				
				String sysObjectId = coll.getId("r_object_id").getId();
				batch.add(sysObjectId);
				
				// The increment comes before the test, so a batchSize of 3 stops after the third
				// id, and a batchSize of 0 or less still adds one id.
				if (++collCount >= batchSize) {
					break;
				}
			}
		} catch (final DfException e) {
			throw IndexAgentException.makeUnexpectedDfExceptionException(
					"Reading query collection", e);
		} finally {
			// The collection is closed whether reading succeeds or fails; an exception thrown
			// while closing replaces any exception from reading.
			if (coll != null) {
				try {
					coll.close();
				} catch (final DfException e) {
					throw IndexAgentException
							.makeUnexpectedDfExceptionException(
									"Closing query collection", e);
				}
			}
		}
	}

	/**
	 * Indicates if this is the first time the query has been executed. Used to
	 * determine whether the watermark id itself should be included in the
	 * query.
	 */
	private static boolean s_isFirstQuery;

	/**
	 * Indicates whether or not the connector-specific query used by this
	 * instance may be extended with optimization hints.
	 */
	private static boolean s_areQueriesOptimizable;
}
