/*
 * Controls full-text index agent instances from the command line. execute stores the job arguments
 * in m_jobArgs, which every later session depends on, and checks that the action is start,
 * shutdown, status or reset. For reset, the queue items still acquired under the named agent
 * config are cleared. For the other actions, the index/instance pairs are looked up and
 * FTINDEX_AGENT_ADMIN is applied to each one. Each step opens its own session and releases it in a
 * finally block, and errors or unwanted agent states print a message and end the process with
 * status 1.
 */
package com.seldevia.server.impl.utils;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.DfStandardJobArguments;
import com.seldevia.server.impl.method.common.SessionManagerManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IndexAgentCtrl
{
    // doubles single quotes so the value can be placed inside a quoted DQL literal
    private static String escapeDql(String value)
    {
        // Null passes through unchanged. For example, O'Brien becomes O''Brien.
        return value == null ? null : value.replace("'", "''");
    }

    //Reset acquired items from an earlier run
    //that were left assigned to this agent instance.
    private void resetAcquiredItemsFromEarlierRun(String agentConfigName) throws Exception
    {
        // m_jobArgs must already be set by execute, because the docbase and user come from it.
        IDfSession session = SessionManagerManager.getSession(
                m_jobArgs.getDocbaseName(), 
                m_jobArgs.getUserName(), 
                null, null);
            
        try
        {
            StringBuffer sq = new StringBuffer();
            sq.append("select queue_user from dm_ftindex_agent_config where object_name = '");
            sq.append(escapeDql(agentConfigName));
            sq.append("'");
            // If the lookup fails the process exits, so the update below never runs with this
            // empty value.
            String queueUser = new String();

            try
            {
                IDfQuery query = new DfQuery();
                String queryText = sq.toString();
                query.setDQL(queryText);
                IDfCollection coll = query.execute(session, IDfQuery.DF_EXEC_QUERY);
                try
                {
                    // Only the first row is read, and the object name is expected to select a
                    // single agent config.
                    coll.next();
                    queueUser = coll.getString("queue_user");
                }
                finally
                {
                    coll.close();
                }
            }
            catch (Exception e)
            {
                System.out.println("Retrieving queue user failed - " + e.getMessage());
                System.exit(1);
            }
            StringBuffer sb = new StringBuffer();
            // The update matches items in the queue user's queue that are still 'acquired' and
            // signed off by this agent config name. It sets task_state, sign_off_user, dequeued_by
            // and message each to a single space, so those items no longer count as acquired.
            sb.append("update dmi_queue_item objects ");
            sb.append("set task_state = ' ', ");
            sb.append("set sign_off_user = ' ', ");
            sb.append("set dequeued_by = ' ', ");
            sb.append("set message = ' ' ");
            sb.append("where name = '");
            sb.append(escapeDql(queueUser));
            sb.append("' and ");
            sb.append("task_state = 'acquired' and ");
            sb.append("sign_off_user = '");
            sb.append(escapeDql(agentConfigName));
            sb.append("'");
            try
            {
                IDfQuery query = new DfQuery();
                String queryText = sb.toString();
                query.setDQL(queryText);
                IDfCollection coll = query.execute(session, IDfQuery.DF_EXEC_QUERY);
                try
                {
                    coll.next();
                    // The update returns one row whose objects_updated value is the number of
                    // items changed.
                    int countUpdated = coll.getInt("objects_updated");
                    System.out.println(countUpdated + " objects are updated.");
                }
                finally
                {
                    coll.close();
                }
            }
            catch (Exception e)
            {
                System.out.println("Updating dmi_queue_item objects failed - " + e.getMessage());
                System.exit(1);
            }
        }
        finally
        {
            SessionManagerManager.release(session);
        }
    }

    public void execute(Map args) throws Exception
    {
        DfMethodArgumentManager argMgr = new DfMethodArgumentManager(args);
        m_jobArgs = new DfStandardJobArguments(argMgr);
        // The action is lower-cased before the check, so "Start" and "START" are both accepted as
        // start.
        String action = argMgr.getString("action").toLowerCase();
        if (!action.equals("start") && !action.equals("shutdown")
                && !action.equals("status") && !action.equals("reset"))
        {
            System.out.println("Invalid action: '" + action
                    + "'. Valid action verbs are either 'start', 'shutdown', 'status', or 'reset'.");
            System.exit(1);
        }

        // When this is null, getIndexList selects every active index agent instead of a single
        // named one.
        String indexAgentConfigName = argMgr.getString("index_agent");

        if (action.equals("reset"))
        {
            try
            {
                resetAcquiredItemsFromEarlierRun(indexAgentConfigName);
            }
            catch (Exception e)
            {
                System.out.println("Error happened while reset acquired task for index agent " + indexAgentConfigName + ". Error: " + e.getMessage());
                System.exit(1);
            }
        }
        else
        {
            try
            {
                controlIndexAgents(action, indexAgentConfigName);
            }
            catch (Exception e)
            {
                System.out.println("Error happened while " + action + " index agents. Error: " + e.getMessage());
                System.exit(1);
            }
        }
    }

    /**
     * start, shutdown or get the status of the index agent instances
     * @param action the action: start, shutdown, or status
     * @param indexAgentConfigName the index agent instance, or null for all active instances
     */

    public void controlIndexAgents(String action, String indexAgentConfigName) throws Exception
    {
        try{
            // Instances are handled in the order the query returns them. Any exception from the
            // lookup or from an instance is rewrapped as a DfException naming the action, which
            // execute then catches and turns into exit status 1.
            List l = getIndexList(indexAgentConfigName);
            for(Iterator it = l.iterator(); it.hasNext(); ){
                controlIndexAgentInstance((IndexAgentInstanceInfo)it.next(), action);
            }
        }catch(Exception e){
            throw new DfException("Failed to " + action + " the index agents: " + e.getMessage());
        }
    }

    private List getIndexList(String indexAgentConfigName) throws Exception
    {
        List result = new ArrayList();
        IDfSession s = SessionManagerManager.getSession(m_jobArgs.getDocbaseName(), m_jobArgs.getUserName(), null, null);
        try
        {
            IDfQuery q = new DfQuery();
            // With no name given, only pairs whose index is not a standby and whose agent is not
            // force_inactive are selected. A named config is joined with its index without those
            // two filters.
            if (indexAgentConfigName == null)
            {
                q
                    .setDQL("select fti.index_name,iac.object_name as instance_name from dm_fulltext_index fti, dm_ftindex_agent_config iac" +
                            " where fti.index_name =  iac.index_name and fti.is_standby = false and iac.force_inactive = false");
            }
            else
            {
                q
                    .setDQL("select fti.index_name,iac.object_name as instance_name from dm_fulltext_index fti, dm_ftindex_agent_config iac"
                        + " where iac.object_name = '" + escapeDql(indexAgentConfigName) + "' and fti.index_name =  iac.index_name");
            }

            IDfCollection col = q.execute(s, IDfQuery.READ_QUERY);
            try
            {
                while (col.next())
                {
                    // The values are trimmed so that padded strings from the query are not passed
                    // to the admin call.
                    String indexName = col.getString("index_name").trim();
                    String instanceName = col.getString("instance_name").trim();

                    result.add(new IndexAgentInstanceInfo(indexName, instanceName));
                }
            }
            finally
            {
                col.close();
            }
        }
        finally
        {
            SessionManagerManager.release(s);
        }
        return result;
    }

    /**
     * start, shutdown or get the status of the given index agent instance
     * @param indexAgentInstanceInfo the index and the index agent instance
     * @param action the action: start, shutdown, or status
     */

    void controlIndexAgentInstance(IndexAgentInstanceInfo indexAgentInstanceInfo, String action) throws Exception
    {
        // The text defaults to "Starting", which covers the start action, and is also reused in
        // the error message below.
        String actionText = new String("Starting");
        if (action.equals("shutdown"))
        {
            actionText = new String("Stopping");
        }
        else if (action.equals("status"))
        {
            actionText = new String("Checking");
        }

        System.out.println(actionText + " index agent instance '" + indexAgentInstanceInfo.getInstanceName() + "' for index '"
                + indexAgentInstanceInfo.getIndexName() + "'");

        IDfList argumentValues = new DfList();
        IDfList dataTypes = new DfList();
        IDfList values = new DfList();

        // The three lists are parallel, one entry per argument at the same position: NAME/S/index
        // name, AGENT_INSTANCE_NAME/S/instance name, ACTION/S/action. Appending to all three
        // together keeps them aligned.
        argumentValues.appendString("NAME");
        dataTypes.appendString("S");
        values.appendString(indexAgentInstanceInfo.getIndexName());
        argumentValues.appendString("AGENT_INSTANCE_NAME");
        dataTypes.appendString("S");
        values.appendString(indexAgentInstanceInfo.getInstanceName());
        argumentValues.appendString("ACTION");
        dataTypes.appendString("S");
        values.appendString(action);
        IDfSession s = SessionManagerManager.getSession(m_jobArgs.getDocbaseName(), m_jobArgs.getUserName(), null, null);
        try
        {
            IDfCollection col = s.apply("0000000000000000", "FTINDEX_AGENT_ADMIN", argumentValues, 
                    dataTypes, values);
            try
            {
                s.getMessage(1);
                col.next();

                // The name and status values are parallel repeating values, so the count of names
                // bounds the loop over both.
                int count = col.getValueCount("name");

                for (int ix = 0; ix < count; ix++)
                {
                    String indexAgentName = col.getRepeatingString("name", ix);

                    String status = col.getRepeatingString("status", ix);

                    // A non-numeric status throws NumberFormatException, which the DfException
                    // catch below does not handle; it is rewrapped instead by controlIndexAgents.
                    if (Integer.parseInt(status) == INDEX_AGENT_UNAVAILABLE)
                    {
                        System.out.println("No response from index agent instance '" + indexAgentName + "'");
                        System.exit(1);
                    }
                    else if (Integer.parseInt(status) == INDEX_AGENT_STOPPED)
                    {
                        // A stopped agent is the expected outcome only for shutdown. For start or
                        // status it ends the process with status 1.
                        System.out.println("The index agent instance '" + indexAgentName + "' is stopped");
                        if (!action.equals("shutdown"))
                            System.exit(1);
                    }
                    else
                    {
                        // Any status other than 100 or 200 is reported as running. Under shutdown
                        // that ends the process with status 1; for example, a status of 0 after
                        // shutdown exits.
                        System.out.println("The index agent instance '" + indexAgentName + "' is running");
                        if (action.equals("shutdown"))
                            System.exit(1);
                    }
                }
            }
            finally
            {
                col.close();
            }
        }
        catch (DfException dfe)
        {
            System.out.println("Error " + actionText + " index agent instance '" + indexAgentInstanceInfo.getInstanceName() + "' - " + dfe.getMessage());
            System.exit(1);
        }
        finally
        {
            SessionManagerManager.release(s);
        }
    }

    /**
     * Holds one index name paired with one agent instance name. Both fields are final, so each
     * pair is fixed once it has been built from a query row.
     */
    private final class IndexAgentInstanceInfo
    {
        IndexAgentInstanceInfo(String indexName, String instanceName)
        {
            m_indexName = indexName;
            m_instanceName = instanceName;
        }

        String getIndexName()
        {
            return m_indexName;
        }

        String getInstanceName()
        {
            return m_instanceName;
        }

        private final String m_indexName;
        private final String m_instanceName;
    }

    public static void main(String[] args) throws Exception
    {
        IndexAgentCtrl iactrl = new IndexAgentCtrl();
        iactrl.execute(DfMethodArgumentManager.getArgumentsFromCommandLine(args));
    }
    
    /**
     * This is set by execute and read by every method that opens a session, so it is null until
     * execute has run.
     */
    private DfStandardJobArguments m_jobArgs;
    /**
     * These are compared with the parsed status values returned by FTINDEX_AGENT_ADMIN.
     */
    private final int INDEX_AGENT_STOPPED = 100;
    private final int INDEX_AGENT_UNAVAILABLE = 200;
}
