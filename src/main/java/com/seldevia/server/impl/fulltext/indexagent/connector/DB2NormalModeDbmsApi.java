/*
 * Builds the DB2 SQL that claims a batch of unclaimed queue items for one queue user by stamping
 * them with this agent's name, the acquired state and the batch id. The inner query ranks
 * candidate rows by priority and then send date, keeps the first batch-size rows, and drops any
 * item_id that another agent already holds as acquired. Both the outer WHERE and the inner query
 * narrow rows by router_id, and that filter depends on the index type set on ESSIndexer.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.server.impl.fulltext.indexagent.plugins.enterprisesearch.ESSIndexer;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemStatus;

public class DB2NormalModeDbmsApi extends ASelectAfterUpdateNormalModeDbmsApi
{
  /**
   * Initializes a new instance of the <code>DB2NormalModeDbmsApi</code> class.
   */
  DB2NormalModeDbmsApi(String agentConfigName, int size, String queueUser)
  {
    super(agentConfigName, size, queueUser, false);
  }

  /**
   * The outer conditions re-check each row, so only rows still blank in sign_off_user, task_state
   * and dequeued_by are stamped. Because the match is on item_id, every such row sharing a chosen
   * item_id is updated, which can exceed the batch size. The dequeued_by stamp lets rows claimed
   * by this call be told apart from other batches.
   */
  protected String getTheUpdateString(IDfSession session, INormalModeBatch batch)
  {
      StringBuffer sb = new StringBuffer();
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
      // Bumping i_vstamp records that the row changed.
      sb.append(" i_vstamp = i_vstamp + 1");
      sb.append(" WHERE ");
      appendEqualsConditionApplySQL(sb, "name", getQueueUser());
      sb.append(" AND ");
      appendEqualsConditionApplySQL(sb, "sign_off_user", " ");
      sb.append(" AND ");
      appendEqualsConditionApplySQL(sb, "task_state", " ");
      sb.append(" AND ");
      appendEqualsConditionApplySQL(sb, "dequeued_by", " ");
      sb.append(" AND ");
//restrict queue items by router_id depending on the index type
      if(ESSIndexer.m_indexType.equalsIgnoreCase("aclgroup")) {
		  sb.append(" ( ");
		  appendEqualsConditionApplySQL(sb, "router_id", "0000000000000001");
      	  sb.append(" OR ");
		  appendEqualsConditionApplySQL(sb, "router_id", "0000000000000002");
		  sb.append(") ");
	   	  sb.append(" AND ");
	   } else if(ESSIndexer.m_indexType.equalsIgnoreCase("sysobject")) {
	   		sb.append(" ( ");
	   		appendNotEqualsConditionApplySQL(sb, "router_id", "0000000000000001");
		   	sb.append(" AND ");
	   		appendNotEqualsConditionApplySQL(sb, "router_id", "0000000000000002");
	   		sb.append(" ) ");
	   		sb.append(" AND ");	   	   
	   }


      

      sb.append("item_id = ANY ");
      sb.append("(SELECT DISTINCT item_id FROM");
      sb.append(" (SELECT item_id FROM");
      // Example with a batch size of 3: rows ranked 1 to 3 survive; if two of them share an
      // item_id, DISTINCT yields two item ids.
      sb.append(" (SELECT qis.item_id, ROW_NUMBER() over (ORDER BY priority ASC, qis.date_sent ASC) as rownum");
      sb.append(" FROM dmi_queue_item_s qis");
      sb.append(" WHERE ");
      appendEqualsConditionApplySQL(sb, "qis.name", getQueueUser());
      sb.append(" AND ");
      appendEqualsConditionApplySQL(sb, "qis.sign_off_user", " ");
      sb.append(" AND ");
      appendEqualsConditionApplySQL(sb, "qis.task_state", " ");
      sb.append(" AND ");
      appendEqualsConditionApplySQL(sb, "qis.dequeued_by", " ");
//restrict queue items by router_id for sysobjects and acl/group
      if(ESSIndexer.m_indexType.equalsIgnoreCase("aclgroup")) {
    	  	sb.append(" AND ");
    	  	sb.append(" ( ");
    	  	appendEqualsConditionApplySQL(sb, "qis.router_id", "0000000000000001");
	   		sb.append(" OR ");
    	  	appendEqualsConditionApplySQL(sb, "qis.router_id", "0000000000000002");
    	  	sb.append(" ) ");

      } else if(ESSIndexer.m_indexType.equalsIgnoreCase("sysobject")) {
    	  	sb.append(" AND ");
    	  	sb.append(" ( ");
    	  	appendNotEqualsConditionApplySQL(sb, "qis.router_id", "0000000000000001");
	    	sb.append(" AND ");
    	  	appendNotEqualsConditionApplySQL(sb, "qis.router_id", "0000000000000002");
    	  	sb.append(" ) ");
   }

      
      
   
      sb.append(" ) foo ");
      sb.append(" WHERE rownum <= ");
      sb.append(getBatchSize());
      // The count subquery returns a single row, so "0 = ANY" holds only when no row for this
      // item_id and queue user is acquired under a non-blank sign_off_user other than this agent.
      sb.append(" ) qis2 WHERE 0 = ANY ");
      sb.append("(SELECT count(qis1.r_object_id) FROM dmi_queue_item_s qis1");
      sb.append(" WHERE");
      sb.append(" qis1.item_id = qis2.item_id AND ");
      sb.append(" qis1.task_state = 'acquired' AND ");
      appendEqualsConditionApplySQL(sb, "qis1.name", getQueueUser());
      sb.append(" AND qis1.sign_off_user != ' ' AND");
      sb.append(" qis1.sign_off_user != '");
      sb.append(getAgentConfigName());
      sb.append("' ) )");

      return sb.toString();
  }
}
