/*
 * Runs as a server job method that parses the job arguments, opens a job report and writes the
 * arguments to it. It then optimizes the Lucene index found at the collection path and closes the
 * report with the outcome. execute must run before optimize, because optimize reads the arguments
 * and the report writer that execute stores in the two instance fields. Failures while opening the
 * report are rethrown to the caller. Failures while optimizing are only written to the report, and
 * optimize's boolean result becomes the report's closing status.
 */
package com.seldevia.server.impl.method.fulltext.admin;

import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.IDfMethod;
import com.seldevia.server.impl.method.report.IReportWriter;
import com.seldevia.server.impl.method.report.ReportFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexModifier;
import org.apache.lucene.index.IndexReader;

/**
 * ============================================================= 
 * Job method that optimizes the Lucene index at the given
 * collection path.
 *
 * ==============================================================
 */

public class FTOptimizeIndex implements IDfMethod
{

   
	/**
	 * @param args - method arguments
	 * @param writer - receives the job report
	 * @return 0 on success, otherwise exception is thrown
	 */
   public int execute(Map args, PrintWriter writer) throws Exception
   {   
		// Argument parsing sits outside the try block, so a missing or out-of-range argument
		// throws before any report writer exists.
		m_jobArgs = new FTOptimizeIndexJobArgs(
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
			m_reportWriter.emitLineToReport("---------------------------------------");
			m_reportWriter.emitLineToReport(m_jobArgs.toString());
			m_reportWriter.emitLineToReport("---------------------------------------");
			
		}catch(Exception e)
		{
			// The writer is still null when getReport itself failed, so nothing can be written in
			// that case; otherwise the failure is reported and the writer closed before the
			// exception is rethrown.
			if (m_reportWriter != null)
			{
				m_reportWriter.emitLine("Failed to generate job report. Error: " + e.getMessage());
				m_reportWriter.close();
			}
			throw e;
		}
		
		// optimize returns false when the index is missing, is locked or raises an IOException,
		// and the report is closed out with that status, while execute still returns 0.
		m_reportWriter.closeOut(optimize());
				
		m_reportWriter.close();		
		
		return 0;
   }
	   
	
	   
   public boolean optimize(){
	   String collectionPath = m_jobArgs.getCollectionPath();
	   boolean indexExists = IndexReader.indexExists(collectionPath);
	   
	   if(indexExists == false){
		   m_reportWriter.emitLineToReport("The index does not exist at collection path " + collectionPath);
		   return false;
	   }else{
		   		   
		   try{
			   String tempDir = collectionPath + System.getProperty("file.separator") + "temp";
			   // The lock directory property is set before isLocked so the lock check looks in a
			   // temp subfolder of the collection, e.g. path /data/coll with separator "/" gives
			   // /data/coll/temp; as a system property it applies to the whole JVM.
			   System.setProperty("org.apache.lucene.lockDir", tempDir);
			   
			   boolean isLocked = IndexReader.isLocked(collectionPath);
			   
			   // A held lock means another writer has the index open, so the job reports it and
			   // gives up at once instead of waiting.
			   if(isLocked){
				   m_reportWriter.emitLineToReport("The index at " + collectionPath +
						 " is currently locked. Please shutdown the indexagent servlet and retry.");
				   return false;
			   }else
			   {
			   // The false create flag opens the existing index rather than creating a new, empty
			   // one in its place.
			   IndexModifier modifier = new IndexModifier(
					   collectionPath,
					   new StandardAnalyzer(),
					   false);
			   
			   try{
				   modifier.optimize();
			   }finally{
				   modifier.close();
			   }
	       
			   m_reportWriter.emitLineToReport("The index at " + collectionPath + " was successfully optimized.");
			   }
			   return true;	       	  
		   }
		   catch(IOException e){
			   m_reportWriter.emitLineToReport("IOException occured with error " + e.getMessage());
			   return false; 	  
		   }	       	   
	   }
   }
   
   
   // ==================== TEST
   /**
    * main method for testing only
    * @param argv
    * @throws Exception
    */
   public static void main(String[] argv) throws Exception
   {
      FTOptimizeIndex optJob = new FTOptimizeIndex();
      optJob.execute(DfMethodArgumentManager.getArgumentsFromCommandLine(argv), 
                     new PrintWriter(System.out));
   }
      	   
   // ==============================================  
   // =========== Member variables  ================
   // ==============================================  

	private IReportWriter m_reportWriter;
	private FTOptimizeIndexJobArgs						m_jobArgs;
}
