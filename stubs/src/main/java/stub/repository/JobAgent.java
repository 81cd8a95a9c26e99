/*
 * Part of the stand-in for the repository server: its job agent. A dm_job saved with run_now set is run at once in a
 * thread of its own: its method (the dm_method named by method_name; method_verb is the class name of an IDfMethod)
 * gets the standard job arguments and the job's method_arguments ("-name value"), and writes its log to
 * <repository folder>/log/<job name>.log. run_now, a_last_invocation, a_last_completion, a_last_return_code (and
 * a_current_status when the method cannot start) tell the run.
 */
package stub.repository;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfLoginInfo;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.IDfMethod;

class JobAgent
{
    static void start(final String docbaseName, final IDfLoginInfo loginInfo, final String jobId)
    {
        new Thread("job " + jobId) {
            public void run()
            {
                try
                {
                    runJob(docbaseName, loginInfo, jobId);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private static void runJob(String docbaseName, IDfLoginInfo loginInfo, String jobId) throws Exception
    {
        Session session = Session.open(docbaseName, loginInfo);
        try
        {
            IDfPersistentObject job = session.getObject(new DfId(jobId));
            job.setBoolean("run_now", false);
            job.setTime("a_last_invocation", new DfTime());
            job.setTime("a_last_completion", DfTime.DF_NULLDATE);
            job.save();
            int returnCode;
            String failure = null;
            File log = new File(Repository.dataDir(docbaseName), "log" + File.separator + job.getString("object_name") + ".log");
            PrintWriter writer = new PrintWriter(new FileWriter(log));
            try
            {
                IDfPersistentObject method = session.getObjectByQualification("dm_method where object_name = '"
                        + job.getString("method_name").replace("'", "''") + "'");
                if (method == null)
                    throw new DfException("Method " + job.getString("method_name") + " does not exist.");
                List args = new ArrayList();
                String[] standard = {"-docbase_name", docbaseName, "-user_name", loginInfo.getUser(), "-job_id", jobId,
                        "-method_trace_level", "0"};
                for (int i = 0; i < standard.length; i++)
                    args.add(standard[i]);
                for (int i = 0; i < job.getValueCount("method_arguments"); i++)
                {
                    String argument = job.getRepeatingString("method_arguments", i).trim();
                    int blank = argument.indexOf(' ');
                    args.add(blank < 0 ? argument : argument.substring(0, blank));
                    args.add(blank < 0 ? "" : argument.substring(blank + 1).trim());
                }
                Map arguments = DfMethodArgumentManager.getArgumentsFromCommandLine((String[]) args.toArray(new String[0]));
                IDfMethod m = (IDfMethod) Class.forName(method.getString("method_verb").trim()).newInstance();
                returnCode = m.execute(arguments, writer);
            }
            catch (Exception e)
            {
                e.printStackTrace(writer);
                failure = e.toString();
                returnCode = -1;
            }
            finally
            {
                writer.close();
            }
            job.fetch(null);
            job.setTime("a_last_completion", new DfTime(new Date()));
            job.setInt("a_last_return_code", returnCode);
            if (failure != null)
                job.setString("a_current_status", "FAILED: " + failure);
            job.save();
        }
        finally
        {
            session.disconnect();
        }
    }
}
