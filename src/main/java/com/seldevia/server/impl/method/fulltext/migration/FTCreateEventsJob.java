package com.seldevia.server.impl.method.fulltext.migration;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.IDfMethod;
import com.seldevia.server.impl.method.common.SessionManagerManager;
import com.seldevia.server.impl.method.report.IReportWriter;
import com.seldevia.server.impl.method.report.ReportFactory;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * ============================================================= 
 * Implements the full text create events job, which creates events 
 * for objects created or modified between an IndexAgent migration 
 * and a complete upgrade.
 *
 * ==============================================================
 */

public class FTCreateEventsJob  implements IDfMethod
{
   /**
    * @param args - Contains lots of arguments, such as queue_person, current docbase etc.
    * @param writer - receives the job report
    * @return 0 in all cases unless an exception is thrown while setting up the report
    */
   public int execute(Map args, PrintWriter writer) throws Exception
   {   
		synchronized (FTCreateEventsJob.class) {
		// Argument errors throw here, before any report exists, and reach the caller directly.
		m_jobArgs = new FTCreateEventsJobArgs(
				new DfMethodArgumentManager(args));
		
	   try{
		   ReportFactory rf = new ReportFactory();
			m_reportWriter	= rf.getReport(m_jobArgs.getDocbaseName(), 
										   m_jobArgs.getUserName(), 
										   "",
										   m_jobArgs.getMethodTraceLevel(),
										   m_jobArgs.getJobId(),
										   writer);
			// Dump the job arguments.
			writeOutput("---------------------------------------");
			writeOutput(m_jobArgs.toString());
			writeOutput("---------------------------------------");
		}catch(Exception e)
		{
			if (m_reportWriter != null)
			{
				writeOutput("Failed to generate job report. Error: " + e.getMessage());
				m_reportWriter.close();
			}
			throw e;
		}
		
		// This session is only used to deactivate the job; event creation logs in through its own
		// session manager.
		IDfSession s = null;
		
		try {
			s = SessionManagerManager.getSession(m_jobArgs.getDocbaseName(),
				m_jobArgs.getUserName(),
				null,
				null
			);
			FTCreateEventsJobImpl impl = new FTCreateEventsJobImpl();
			// true means every object has been processed, so the job has nothing left to do.
			boolean turnOffJob = impl.doCreateEvents(m_jobArgs);
			
			if(turnOffJob){
				// The job is done, turn it off
				IDfSysObject job = (IDfSysObject)s.getObjectByQualification("dm_job where object_name='dm_FTCreateEvents'");
				job.setBoolean("is_inactive", true);
				job.save();	
			}
			
			writeOutput("---------------------------------------");
			m_reportWriter.closeOut(true);
		}
		catch(Exception e){
			writeOutput("Error happened while processing job. Error: " + e.getMessage());
			m_reportWriter.closeOut(false);
			// Errors are reported in the job report only; the method still returns 0.
		}
		finally{
			if (m_reportWriter != null){
				m_reportWriter.close();	
			}
			if(s != null){
				SessionManagerManager.release(s);	
			}
		}
		return 0;
		}
   }   

   
   // ================ TEST ===============================
   
   /**
	* main method for running job for testing thru command-line.
	*
	* @param argv - Arguments expected within the same parameters as DQL EXECUTE
	* @throws Exception
	*/
    public static void main(String[] argv) throws Exception
   {
      FTCreateEventsJob createEventsJob = new FTCreateEventsJob();
      createEventsJob.execute(DfMethodArgumentManager.getArgumentsFromCommandLine(argv), new PrintWriter(System.out));
   }
   
    // =============== Output =============================================

    
    public static void writeOutput(String s){
    	// Without a report writer, lines go to standard output with the same timestamp prefix; the
    	// pattern's trailing space separates it from the text.
    	if(m_reportWriter != null){
    		m_reportWriter.emitLineToReport(s_timeFormat.format(new Date()) + s);	
    	}else{
    		System.out.println(s_timeFormat.format(new Date()) + s);
    	}    	
    }

    // =============== Member variables =============================================
    // static
    private static final SimpleDateFormat s_timeFormat =
		new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS ");

	/**
	 * Static because writeOutput is static; each execute call replaces the writer seen by every
	 * instance in the JVM.
	 */
	private static IReportWriter m_reportWriter;	
	private static FTCreateEventsJobArgs m_jobArgs;	
}
