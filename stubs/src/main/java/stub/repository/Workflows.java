/*
 * Part of the stand-in for the repository server: the workflow objects (workitems, workflows, workflow templates,
 * activity definitions) and the work-queue policies and user profiles, with the server operations the code calls.
 * The workflow engine itself is not rebuilt: completing a workitem records its output ports and finishes it; no
 * next workitem is made. Workitem states: 0 dormant, 1 acquired, 2 finished, 3 paused, 4/5/6 halted from
 * dormant/acquired/paused. Activity instance states (dm_workflow.r_act_state): 1 active, 3 suspended.
 */
package stub.repository;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import com.seldevia.fc.client.IDfActivity;
import com.seldevia.fc.client.IDfProcess;
import com.seldevia.fc.client.IDfWorkflow;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.workqueue.IWorkQueuePolicy;
import com.seldevia.services.workqueue.IWorkQueueUserProfile;

/**
 * Picks the object class for a repository type by testing workitem, workflow, process, activity,
 * work-queue policy and user-profile types in that order, so the first test that passes decides.
 * Each class reads and writes its attributes through the inherited accessors. A workitem has to be
 * acquired from dormant before it can be completed. Workflow.resume saves the activity state and
 * then updates the workitem rows directly over the session's JDBC connection.
 */
public class Workflows
{
    /** The object of one of these types, or null for another type. */
    static PersistentObject object(Session session, Repository.Type type, String id, boolean isNew)
    {
        if (type.isTypeOf("dmi_workitem"))
            return new Workitem(session, type, id, isNew);
        if (type.isTypeOf("dm_workflow"))
            return new Workflow(session, type, id, isNew);
        if (type.isTypeOf("dm_process"))
            return new Process(session, type, id, isNew);
        if (type.isTypeOf("dm_activity"))
            return new Activity(session, type, id, isNew);
        if (type.isTypeOf("dmc_workqueue_policy"))
            return new WorkQueuePolicy(session, type, id, isNew);
        if (type.isTypeOf("dmc_workqueue_user_profile"))
            return new UserProfile(session, type, id, isNew);
        return null;
    }

    static class Workitem extends PersistentObject implements IDfWorkitem
    {
        Workitem(Session session, Repository.Type type, String id, boolean isNew)
        {
            super(session, type, id, isNew);
        }

        public int getRuntimeState() throws DfException
        {
            return getInt("r_runtime_state");
        }

        public String getPerformerName() throws DfException
        {
            return getString("r_performer_name");
        }

        public IDfId getWorkflowId() throws DfException
        {
            return getId("r_workflow_id");
        }

        public void acquire() throws DfException
        {
            if (getRuntimeState() != DF_WI_STATE_DORMANT)
                throw new DfException("The workitem " + getObjectId() + " is not dormant.");
            setInt("r_runtime_state", DF_WI_STATE_ACQUIRED);
            if (getPerformerName().length() == 0)
                setString("r_performer_name", m_session.getLoginUserName());
            save();
        }

        public void complete() throws DfException
        {
            if (getRuntimeState() != DF_WI_STATE_ACQUIRED)
                throw new DfException("The workitem " + getObjectId() + " is not acquired.");
            setInt("r_runtime_state", DF_WI_STATE_FINISHED);
            save();
        }

        /** The output ports that the workitem leaves by when it completes. */
        void selectPorts(IDfList ports) throws DfException
        {
            truncate("r_output_port", 0);
            for (int i = 0; i < ports.getCount(); i++)
                appendString("r_output_port", ports.getString(i));
        }
    }

    static class Workflow extends PersistentObject implements IDfWorkflow
    {
        Workflow(Session session, Repository.Type type, String id, boolean isNew)
        {
            super(session, type, id, isNew);
        }

        public IDfId getProcessId() throws DfException
        {
            return getId("process_id");
        }

        public int getRuntimeState() throws DfException
        {
            return getInt("r_runtime_state");
        }

        public int getActivityCount() throws DfException
        {
            return getValueCount("r_act_seqno");
        }

        public int getActSeqno(int index) throws DfException
        {
            return getRepeatingInt("r_act_seqno", index);
        }

        public int getActState(int index) throws DfException
        {
            return getRepeatingInt("r_act_state", index);
        }

        public void resume(int actSeqno) throws DfException
        {
            int index = findInt("r_act_seqno", actSeqno);
            if (index < 0 || getActState(index) != 3)
                throw new DfException("Activity instance " + actSeqno + " of workflow " + getObjectId()
                        + " is not suspended.");
            set("r_act_state", index, Integer.valueOf(1));
            save();
            try
            {
                PreparedStatement p = m_session.connection().prepareStatement("UPDATE dmi_workitem_s SET "
                        + "r_runtime_state = CASE r_runtime_state WHEN 4 THEN 0 WHEN 5 THEN 1 ELSE 3 END "
                        + "WHERE r_workflow_id = ? AND r_act_seqno = ? AND r_runtime_state IN (4, 5, 6)");
                p.setString(1, getObjectIdString());
                p.setInt(2, actSeqno);
                p.executeUpdate();
            }
            catch (SQLException e)
            {
                throw new DfException("Cannot resume the workitems of " + describe() + ": " + e.getMessage(), e);
            }
        }
    }

    static class Process extends SysObject implements IDfProcess
    {
        Process(Session session, Repository.Type type, String id, boolean isNew)
        {
            super(session, type, id, isNew);
        }

        public IDfId getActivityDefId(int index) throws DfException
        {
            return getRepeatingId("r_act_def_id", index);
        }

        public int getProcessLinkCount() throws DfException
        {
            return getValueCount("r_link_name");
        }

        public String getLinkSrcActivity(int index) throws DfException
        {
            return getRepeatingString("r_link_src_act", index);
        }

        public String getLinkDestActivity(int index) throws DfException
        {
            return getRepeatingString("r_link_dest_act", index);
        }

        public String getLinkSrcPort(int index) throws DfException
        {
            return getRepeatingString("r_link_src_port", index);
        }

        public String getLinkDestPort(int index) throws DfException
        {
            return getRepeatingString("r_link_dest_port", index);
        }

        public String getSpecialApp() throws DfException
        {
            return getString("r_special_app");
        }
    }

    static class Activity extends SysObject implements IDfActivity
    {
        Activity(Session session, Repository.Type type, String id, boolean isNew)
        {
            super(session, type, id, isNew);
        }

        public String getPortType(int index) throws DfException
        {
            return getRepeatingString("r_port_type", index);
        }
    }

    static class WorkQueuePolicy extends PersistentObject implements IWorkQueuePolicy
    {
        WorkQueuePolicy(Session session, Repository.Type type, String id, boolean isNew)
        {
            super(session, type, id, isNew);
        }

        public int getPercentQualityCheck() throws DfException
        {
            return getInt("percent_quality_check");
        }

        public int getMaxPriority() throws DfException
        {
            return getInt("max_priority");
        }

        public int getMaxThreshold() throws DfException
        {
            return getInt("max_threshold");
        }
    }

    static class UserProfile extends PersistentObject implements IWorkQueueUserProfile
    {
        UserProfile(Session session, Repository.Type type, String id, boolean isNew)
        {
            super(session, type, id, isNew);
        }

        public int findSkillLevel(String queueName, String docProfile) throws DfException
        {
            for (int i = 0; i < getValueCount("wq_name"); i++)
                if (getRepeatingString("wq_name", i).equals(queueName)
                        && getRepeatingString("wq_doc_profile", i).equals(docProfile == null ? "" : docProfile))
                    return getRepeatingInt("skill_level", i);
            return 0;
        }
    }
}
