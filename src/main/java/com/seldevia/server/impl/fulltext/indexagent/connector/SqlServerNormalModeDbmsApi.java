/*
 * Builds the SQL Server statement that claims pending queue items for this agent in a single
 * UPDATE, writing the agent config name to sign_off_user, the acquired tag to task_state and the
 * batch id to dequeued_by, and incrementing i_vstamp. A row qualifies when it belongs to the queue
 * user, its three claim columns are blank, it passes the router_id filter chosen by
 * ESSIndexer.m_indexType, and its item_id is among those picked by a TOP subquery that skips any
 * item_id already acquired by another agent.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.server.impl.fulltext.indexagent.plugins.enterprisesearch.ESSIndexer;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemStatus;

public class SqlServerNormalModeDbmsApi extends
		ASelectAfterUpdateNormalModeDbmsApi {

	SqlServerNormalModeDbmsApi(final String agentConfigName,
			final int batchSize, final String queueUser) {
		super(agentConfigName, batchSize, queueUser, false);
	}

	@Override
	protected String getTheUpdateString(final IDfSession session,
			final INormalModeBatch batch) {
		final StringBuffer sb = new StringBuffer();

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

		sb.append(" WHERE ");
		// The outer conditions repeat the subquery's, so only still-pending rows of the chosen
		// item_ids are updated, not rows of the same item_id that are already claimed.
		appendEqualsConditionApplySQL(sb, "name", getQueueUser());
		sb.append(" AND ");
		appendEqualsConditionApplySQL(sb, "sign_off_user", " ");
		sb.append(" AND ");
		appendEqualsConditionApplySQL(sb, "task_state", " ");
		sb.append(" AND ");
		appendEqualsConditionApplySQL(sb, "dequeued_by", " ");
		sb.append(" AND ");

		// For aclgroup only the two listed router_id values qualify, for sysobject both are
		// excluded, and for any other index type no router_id condition is added.
		if (ESSIndexer.m_indexType.equalsIgnoreCase("aclgroup")) {
			sb.append(" ( ");
			appendEqualsConditionApplySQL(sb, "router_id",
					"0000000000000001");
			sb.append(" OR ");
			appendEqualsConditionApplySQL(sb, "router_id",
					"0000000000000002");
			sb.append(") ");
			sb.append(" AND ");
		} else if (ESSIndexer.m_indexType.equalsIgnoreCase("sysobject")) {
			sb.append(" ( ");
			appendNotEqualsConditionApplySQL(sb, "router_id",
					"0000000000000001");
			sb.append(" AND ");
			appendNotEqualsConditionApplySQL(sb, "router_id",
					"0000000000000002");
			sb.append(" ) ");
			sb.append(" AND ");
		}

		// TOP limits rows, not items: the distinct item_ids of those rows are taken and every
		// pending row with one of them is updated. Example: batch size 2, the two top rows share
		// item_id A, so one id results and all pending rows for A are claimed, possibly more than
		// 2.
		sb.append("item_id = ANY ");
		sb.append("(SELECT  DISTINCT item_id ");
		sb.append("FROM (SELECT top ");
		sb.append(getBatchSize());
		sb.append(" qis.item_id ");
		sb.append("FROM dmi_queue_item_s qis ");
		sb.append(" WHERE ");
		appendEqualsConditionApplySQL(sb, "qis.name", getQueueUser());
		sb.append(" AND ");
		appendEqualsConditionApplySQL(sb, "qis.sign_off_user", " ");
		sb.append(" AND ");
		appendEqualsConditionApplySQL(sb, "qis.task_state", " ");
		sb.append(" AND ");
		appendEqualsConditionApplySQL(sb, "qis.dequeued_by", " ");

		if (ESSIndexer.m_indexType.equalsIgnoreCase("aclgroup")) {
			sb.append(" AND ");
			sb.append(" ( ");
			appendEqualsConditionApplySQL(sb, "qis.router_id",
					"0000000000000001");
			sb.append(" OR ");
			appendEqualsConditionApplySQL(sb, "qis.router_id",
					"0000000000000002");
			sb.append(" ) ");
		} else if (ESSIndexer.m_indexType.equalsIgnoreCase("sysobject")) {
			sb.append(" AND ");
			sb.append(" ( ");
			appendNotEqualsConditionApplySQL(sb, "qis.router_id",
					"0000000000000001");
			sb.append(" AND ");
			appendNotEqualsConditionApplySQL(sb, "qis.router_id",
					"0000000000000002");
			sb.append(" ) ");
		}

		// Lowest priority value first, then oldest date_sent, decides which rows TOP keeps.
		sb.append(" ORDER BY  priority ASC, qis.date_sent ASC");
		sb.append(") qis2 ");
		// An item_id survives only when the count of rows for it that are acquired under this
		// queue user by a non-blank sign_off_user other than this agent is 0.
		sb.append(" WHERE 0 = ANY (SELECT count(qis1.r_object_id) ");
		sb.append(" FROM dmi_queue_item_s qis1 ");
		sb.append(" WHERE qis1.item_id = qis2.item_id AND ");

		appendEqualsConditionApplySQL(sb, "qis1.task_state",
				ItemStatus.ACQUIRED.getTag());
		sb.append(" AND ");
		appendEqualsConditionApplySQL(sb, "qis1.name", getQueueUser());
		sb.append(" AND qis1.sign_off_user != ' ' AND");
		sb.append(" qis1.sign_off_user != '");
		sb.append(getAgentConfigName());
		sb.append("' ");
		sb.append(")");
		sb.append(")");

		return sb.toString();
	}

}
