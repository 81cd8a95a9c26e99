/*
 * Runs as a server method that starts each full-text index agent instance not marked
 * force-inactive and records progress in a job report. execute builds the job arguments from the
 * passed map and opens the report writer. bootTheIndexAgents then fetches index/instance pairs
 * through getIndexList and hands each pair to bootIndexAgentInstance, which applies the admin
 * method with the action start. The report writer and job arguments are fields set by execute and
 * read by every later step, so execute must run first. Each query and each apply takes its own
 * session and releases it afterwards.
 */
package com.seldevia.server.impl.method.fulltext.startup;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.DfStandardJobArguments;
import com.seldevia.fc.methodserver.IDfMethod;
import com.seldevia.server.impl.method.common.SessionManagerManager;
import com.seldevia.server.impl.method.report.IReportWriter;
import com.seldevia.server.impl.method.report.ReportFactory;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FTIndexAgentBoot
    implements IDfMethod
{
    private IReportWriter m_reportWriter;
    private DfStandardJobArguments m_jobArgs;
    /**
     * Always returns 0, so success or failure shows only in the report, through closeOut(true) or
     * closeOut(false).
     */
    public int execute(Map args, PrintWriter writer) throws Exception
    {
       m_jobArgs = new DfStandardJobArguments(
                new DfMethodArgumentManager(args));
       // This runs outside the try block, so a failure here propagates to the caller;
       // initReportWriter has already closed any writer it created.
       this.initReportWriter(writer);
    
    try
    {
        this.bootTheIndexAgents();
        m_reportWriter.closeOut(true);
    }
    catch (Exception e)
    {
        // Only the message of the exception is reported, not its stack trace.
        m_reportWriter.emitLineToReport("Error happened while processing job. Error: " + e.getMessage());
        m_reportWriter.closeOut(false);
    }
    finally
    {
        if (m_reportWriter != null)
            m_reportWriter.close();
    }
    return 0;
}
    
   private void initReportWriter(PrintWriter writer) throws Exception
   {
        try
        {
            ReportFactory rf = new ReportFactory();

            // The third argument is passed as an empty string.
            m_reportWriter = rf.getReport(m_jobArgs.getDocbaseName(), 
                                                          m_jobArgs.getUserName(),
                                                          "",
                                                          m_jobArgs.getMethodTraceLevel(),
                                                          m_jobArgs.getJobId(), 
                                                          writer);
            m_reportWriter.emitLineToReport(m_jobArgs.toString());
        }
        catch (Exception e)
        {
            if (m_reportWriter != null)
            {
                m_reportWriter.emitLine("Failed to generate job report. Error: " + e.getMessage());
                m_reportWriter.close();
            }
            // The exception is rethrown after the partial report is closed, so execute never
            // continues with an unusable writer.
            throw e;
        }
    }

    /**
     * Attempt to boot index agents. Each selected index agent instance is
     * started through the FTINDEX_AGENT_ADMIN method.
     */
    public void bootTheIndexAgents() throws Exception
    {
        try
        {
            List l = this.getIndexList();
            Iterator it = l.iterator();
            while (it.hasNext()) {
                this.bootIndexAgentInstance((IndexAgentInstanceInfo) it.next());
            }
        }
        catch(Exception e)
        {
            // Any failure, including one from getIndexList, is rewrapped as a DfException that
            // keeps only the original message, and no further instances are booted after it.
            throw new DfException("Failed to boot the index agents: " + e.getMessage());
        }
    }

    private List getIndexList() throws Exception
    {
        m_reportWriter.emitLineToReport("---------------------------------------");
        m_reportWriter.emitLineToReport("Selecting indexes");

        // get a list of indexes, and index agent instance
        List result = new ArrayList();
        // The session is released in the finally block even if the query or the iteration throws.
        IDfSession s = SessionManagerManager.getSession(m_jobArgs.getDocbaseName(), m_jobArgs.getUserName(), null, null);
        try {
            IDfQuery q = new DfQuery();
            // This joins indexes to agent configurations by index name and drops configurations
            // with force_inactive set. An index with two active configurations yields two rows and
            // two boot attempts.
            q.setDQL("select fti.index_name,iac.object_name as instance_name from dm_fulltext_index fti, dm_ftindex_agent_config iac where fti.index_name =  iac.index_name and iac.force_inactive = false");
            IDfCollection col = q.execute(s, IDfQuery.DF_READ_QUERY);

            try {
                while (col.next()) {
                    // Values are trimmed before use, so padded column values do not reach the
                    // apply arguments.
                    String indexName = col.getString("index_name").trim();
                    String instanceName = col.getString("instance_name").trim();
                    m_reportWriter.emitLineToReport("selected instance '" + instanceName + "' for index '" + indexName + "' selected");
                    result.add(new IndexAgentInstanceInfo(indexName, instanceName));
                } 
            } finally {
                col.close();
            }
        } finally {
            SessionManagerManager.release(s);
        }

        // An empty list means no agents are started, and the job still closes its report as a
        // success.
        return result;
    }

    /**
     * Starts one index agent instance by applying the FTINDEX_AGENT_ADMIN method
     * and reports the resulting status of each agent.
     * @param indexAgentInstanceInfo the index and agent instance to start
     */
    private void bootIndexAgentInstance(IndexAgentInstanceInfo indexAgentInstanceInfo) throws Exception
    {
        m_reportWriter.emitLineToReport("---------------------------------------");
        m_reportWriter.emitLineToReport("Booting index instance '" + indexAgentInstanceInfo.getInstanceName() + "' for index '" + indexAgentInstanceInfo.getIndexName() + "'");

        // These three lists run in parallel: position i of each gives one argument's name, type
        // code and value. For example, position 0 holds NAME, S and the index name.
        IDfList argumentValues = new DfList();
        IDfList dataTypes = new DfList();
        IDfList values = new DfList();
        argumentValues.appendString("NAME");
        dataTypes.appendString("S");
        values.appendString(indexAgentInstanceInfo.getIndexName());

        argumentValues.appendString("AGENT_INSTANCE_NAME");
        dataTypes.appendString("S");
        values.appendString(indexAgentInstanceInfo.getInstanceName());

        argumentValues.appendString("ACTION");
        dataTypes.appendString("S");
        values.appendString("start");

        IDfSession s = SessionManagerManager.getSession(m_jobArgs.getDocbaseName(), m_jobArgs.getUserName(), null, null);
        try {
            // A DfException raised here is caught below and reported, so one failing instance does
            // not stop the loop in bootTheIndexAgents.
            IDfCollection col = s.apply("0000000000000000", "FTINDEX_AGENT_ADMIN", argumentValues, dataTypes, values);

            try {
                s.getMessage(1);
                col.next();
                // The count of values in the repeating name attribute drives the loop, and
                // position ix of name is paired with position ix of status.
                int count = col.getValueCount("name");
                for (int ix = 0; ix < count; ix++) {
                    String indexAgentName = col.getRepeatingString("name", ix);
                    String status = col.getRepeatingString("status", ix);
                    m_reportWriter.emitLineToReport("Attempted start for index agent instance '" + indexAgentName + "' got status " + status);
                } 
            } finally {
                col.close();
            }
        } catch(DfException dfe) {
            m_reportWriter.emitLineToReport("Error starting index agent instance '" + indexAgentInstanceInfo.getInstanceName() + "' - " + dfe.getMessage());
        } finally {
            SessionManagerManager.release(s);
        }
    }

    /**
     * An immutable pair holding one index name and the agent instance chosen for it.
     */
    private final class IndexAgentInstanceInfo {
        private final String m_indexName;
        private final String m_instanceName;
        IndexAgentInstanceInfo(String indexName, String instanceName) {
            m_indexName = indexName;
            m_instanceName = instanceName;
        }
        String getIndexName() {
            return m_indexName;
        }
        String getInstanceName() {
            return m_instanceName;
        }
    }

    /**
     * Entry point for running the method from a command line, with the report written to standard
     * output.
     */
    public static void main(String[] args) throws Exception
    {
        FTIndexAgentBoot ib = new FTIndexAgentBoot();
        java.io.PrintWriter pw = new PrintWriter(System.out);
        ib.execute(DfMethodArgumentManager.getArgumentsFromCommandLine(args), pw);
        // Flushing before close makes sure buffered report lines reach standard output.
        pw.flush();
        pw.close();
    }
}
