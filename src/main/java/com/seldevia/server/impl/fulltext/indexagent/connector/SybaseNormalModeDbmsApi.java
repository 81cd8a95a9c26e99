/*
 * Builds the Sybase statement that claims pending queue items for this agent, setting the same
 * claim columns as an UPDATE over queue rows chosen by a subquery with an index hint. The number
 * of updated rows is capped with set rowcount, which the statement clears again at its end;
 * getResetConnectionAfterFailureSQL supplies that clearing statement on its own. The index name
 * for the hint is derived from the docbase config object id on first use and cached on the
 * instance.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.server.impl.fulltext.indexagent.plugins.enterprisesearch.ESSIndexer;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemStatus;

public class SybaseNormalModeDbmsApi extends
		ASelectAfterUpdateNormalModeDbmsApi {

	public SybaseNormalModeDbmsApi(final String agentConfigName,
			final int batchSize, final String queueUser) {
		super(agentConfigName, batchSize, queueUser, false);
	}

	@Override
	protected String getTheUpdateString(final IDfSession session,
			final INormalModeBatch batch) throws DfException {
		final StringBuffer sb = new StringBuffer();

		// set rowcount caps the UPDATE at batch size queue rows, so the cap applies to rows rather
		// than to distinct item_ids.
		sb.append("set rowcount ");
		sb.append(getBatchSize());
		sb.append(" ");

		sb.append("UPDATE dmi_queue_item_s");
		sb.append(" SET sign_off_user = '");
		sb.append(getAgentConfigName());
		sb.append("',");
		sb.append(" task_state = '");
		sb.append(ItemStatus.ACQUIRED.getTag());
		sb.append("', ");
		sb.append(" dequeued_by = '");
		sb.append(batch.getBatchId());
		sb.append("', ");
		sb.append(" i_vstamp = i_vstamp + 1");

		// Rows are chosen by r_object_id, so other rows sharing an item_id are not claimed along
		// with a chosen row.
		sb.append(" WHERE r_object_id in");
		sb.append("(");
		sb.append("select q.r_object_id ");
		sb.append("FROM  dmi_queue_item_s q (INDEX ");
		sb.append(getIndexNameForHint(session));
		sb.append(")");
		sb.append("WHERE ");
		appendEqualsConditionApplySQL(sb, "q.name", getQueueUser());
		sb.append(" AND ");
		sb.append("q.sign_off_user = ' ' AND ");
		sb.append("q.task_state = ' ' AND ");
		sb.append("q.dequeued_by = ' ' AND ");

		// this is for acl/group support
		if (ESSIndexer.m_indexType.equalsIgnoreCase("aclgroup")) {
			sb.append(" ( ");
			appendEqualsConditionApplySQL(sb, "q.router_id",
					"0000000000000001");
			sb.append(" OR ");
			appendEqualsConditionApplySQL(sb, "q.router_id",
					"0000000000000002");
			sb.append(") ");
			sb.append(" AND ");
		} else if (ESSIndexer.m_indexType.equalsIgnoreCase("sysobject")) {
			sb.append(" ( ");
			appendNotEqualsConditionApplySQL(sb, "q.router_id",
					"0000000000000001");
			sb.append(" AND ");
			appendNotEqualsConditionApplySQL(sb, "q.router_id",
					"0000000000000002");
			sb.append(" ) ");
			sb.append(" AND ");
		}

		// Skips a row when another, non-blank sign_off_user already holds an acquired row for the
		// same item_id under this queue user.
		sb.append("NOT EXISTS ");
		sb.append(
		" (SELECT qis1.r_object_id ");
		sb.append("  FROM  dmi_queue_item_s qis1");
		sb.append("  WHERE qis1.item_id = q.item_id AND ");
		sb.append("        qis1.task_state = 'acquired' AND ");
		appendEqualsConditionApplySQL(sb, "qis1.name", getQueueUser());
		sb.append("        AND ");
		sb.append("        qis1.sign_off_user != ' ' AND ");
		sb.append("        qis1.sign_off_user != '");
		sb.append(getAgentConfigName());
		sb.append("' ");
		sb.append(" )");
		sb.append(") ");
		// Restores the unlimited row count for later statements on the same connection; this reset
		// does not run if the UPDATE fails first.
		sb.append("set rowcount 0 ");

		return sb.toString();
	}

	/**
	 * Clears the row limit that getTheUpdateString leaves in force when its statement fails before
	 * the trailing reset.
	 */
	@Override
	protected String getResetConnectionAfterFailureSQL() {
		return "set rowcount 0";
	}

	/**
	 * Builds the name of the dmi_queue_item_s index used as a query hint,
	 * derived from the docbase id in the docbase config object id. The name is
	 * computed once and cached.
	 */
	private synchronized String getIndexNameForHint(IDfSession session)
			throws DfException {
		// Computed once per instance under the instance lock; later calls return the cached name
		// whatever session they pass.
		if (m_indexNameForHint == null) {
			String localId = session.getDocbaseConfig().getObjectId().getId();
			// Characters 2 through 7 of the id, six in all, go between the fixed prefix and
			// suffix; an id shorter than 8 characters makes substring throw.
			m_indexNameForHint = "d_1f" + localId.substring(2, 8)
					+ "80000043";
		}

		return m_indexNameForHint;
	}

	/**
	 * Use this to cache the string that we and the query engine expect as the
	 * name of the index to use.
	 */
	private String m_indexNameForHint;
}
