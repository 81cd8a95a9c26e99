package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.server.impl.fulltext.indexagent.plugins.enterprisesearch.ESSIndexer;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemStatus;

/**
 * Normal mode DBMS API for Oracle.
 */
public class OracleNormalModeDbmsApi extends ASelectAfterUpdateNormalModeDbmsApi
{
  OracleNormalModeDbmsApi(final String agentConfigName, final int batchSize, final String queueUser)
  {
    super(agentConfigName, batchSize, queueUser, true);
  }

  /*
   * Update the dmi_queue_item table to set task_state to ACQUIRED for up to
   * 'batchsize' free rows of the queue user, marking them with this agent and batch.
   * If for any item_id there exist other rows that are ACQUIRED by another agent, the
   * item is skipped, ie. actions on the same item id are serialized.
   * Rows are restricted by router_id according to the index type, and every 100th
   * call orders the candidates by priority and date_sent.
   */
  @Override
  protected String getTheUpdateString(final IDfSession session, final INormalModeBatch batch)
  {
    // The free-row conditions are repeated in the outer WHERE, so only rows still free when the
    // update runs are taken. The update sets every free row whose item_id was picked, so one batch
    // may hold more than batchSize rows when an item id has several rows.
    final StringBuffer sb = new StringBuffer();

    sb.append("UPDATE /*+ USE_NL(dmi_queue_item_s) */ dmi_queue_item_s");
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
    appendEqualsConditionApplySQL(sb, "name", getQueueUser());
    sb.append(" AND ");
    // A single blank marks a column that is not yet set.
    appendEqualsConditionApplySQL(sb, "sign_off_user", " ");
    sb.append(" AND ");
    appendEqualsConditionApplySQL(sb, "task_state", " ");
    sb.append(" AND ");
    appendEqualsConditionApplySQL(sb, "dequeued_by", " ");
    sb.append(" AND ");

    // The index type is read on every call. Any other value adds no router_id filter.
    if (ESSIndexer.m_indexType.equalsIgnoreCase("aclgroup"))
    {
      // Selecting Assigned ACLs and ACLGroups
      sb.append(" ( ");
      appendEqualsConditionApplySQL(sb, "router_id", "0000000000000001");
      sb.append(" OR ");
      appendEqualsConditionApplySQL(sb, "router_id", "0000000000000002");
      sb.append(") ");
      sb.append(" AND ");
    }
    else if (ESSIndexer.m_indexType.equalsIgnoreCase("sysobject"))
    {
      // Selecting everything but Assigned ACLs and ACLGroups
      sb.append(" ( ");
      appendNotEqualsConditionApplySQL(sb, "router_id", "0000000000000001");
      sb.append(" AND ");
      appendNotEqualsConditionApplySQL(sb, "router_id", "0000000000000002");
      sb.append(" ) ");
      sb.append(" AND ");
    }

    sb.append("item_id = ANY ");
    sb.append("(SELECT /*+ CARDINALITY(1) */ DISTINCT item_id ");
    sb.append("FROM ");
    sb.append("(SELECT item_id ");
    sb.append("FROM ");
    sb.append("(SELECT /*+ CARDINALITY(1) */qis.item_id");
    sb.append(" FROM dmi_queue_item_s qis");
    sb.append(" WHERE ");
    appendEqualsConditionApplySQL(sb, "qis.name", getQueueUser());
    sb.append(" AND ");
    appendEqualsConditionApplySQL(sb, "qis.sign_off_user", " ");
    sb.append(" AND ");
    appendEqualsConditionApplySQL(sb, "qis.task_state", " ");
    sb.append(" AND ");
    appendEqualsConditionApplySQL(sb, "qis.dequeued_by", " ");

    if (ESSIndexer.m_indexType.equalsIgnoreCase("aclgroup"))
    {
      // Selecting Assigned ACLs and ACLGroups
      sb.append(" AND ");
      sb.append(" ( ");
      appendEqualsConditionApplySQL(sb, "qis.router_id", "0000000000000001");
      sb.append(" OR ");
      appendEqualsConditionApplySQL(sb, "qis.router_id", "0000000000000002");
      sb.append(" ) ");
    }
    else if (ESSIndexer.m_indexType.equalsIgnoreCase("sysobject"))
    {
      // Selecting everything but Assigned ACLs and ACLGroups
      sb.append(" AND ");
      sb.append(" ( ");
      appendNotEqualsConditionApplySQL(sb, "qis.router_id", "0000000000000001");
      sb.append(" AND ");
      appendNotEqualsConditionApplySQL(sb, "qis.router_id", "0000000000000002");
      sb.append(" ) ");
    }

    final int next = nextSeq();
    // Calls 0, 100, 200 and so on sort by priority and date_sent, so the very first call is
    // sorted. Other calls take whatever rows come first.
    if ((next % 100) == 0)
    {
      sb.append(" ORDER BY  priority ASC, qis.date_sent ASC");
    }
    // The sort sits in its own inline view so that Oracle applies rownum after ordering, not
    // before.
    sb.append(")");
    sb.append(" WHERE rownum <= ");
    sb.append(getBatchSize());
    sb.append(" ");
    sb.append(") qis2 ");
    // Drops item ids that already have a row acquired by a different agent config under the same
    // queue user. Rows held by this agent config do not block.
    sb.append(" WHERE 0 = ANY ");
    sb.append(" (SELECT count(qis1.r_object_id) ");
    sb.append(" FROM dmi_queue_item_s qis1 ");
    sb.append(" WHERE qis1.item_id = qis2.item_id AND ");
    appendEqualsConditionApplySQL(sb, "qis1.task_state", ItemStatus.ACQUIRED.getTag());
    sb.append(" AND ");
    appendEqualsConditionApplySQL(sb, "qis1.name", getQueueUser());
    sb.append(" AND ");
    sb.append(" qis1.sign_off_user != ' ' AND");
    sb.append(" qis1.sign_off_user != '");
    sb.append(getAgentConfigName());
    sb.append("' ");
    sb.append(" ) ");
    sb.append(" ) ");
    return sb.toString();
  }

  /**
   * Synchronized because the manager gives every caller the same Oracle instance.
   */
  private synchronized int nextSeq()
  {
    return m_seq++;
  }

  private int m_seq;
}
