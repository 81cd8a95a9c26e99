package com.seldevia.server.impl.method.replica;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.distributed.replica.IDfReplica;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.IDfMethod;
import com.seldevia.server.impl.method.common.SessionManagerManager;

import java.io.PrintWriter;
import java.util.Map;

/**
 * Method-server entry point that refreshes one replica object named by object_id. It returns 0 on
 * success and -1 on failure.
 */
public class RefreshReplicaMethod implements IDfMethod
{
	public static final int RETURN_SUCCESS = 0;
	public static final int RETURN_FAILURE = -1;
	
	public static final int TRACE_LEVEL_INFO = 4;
	
    /*
     * Entry point to all java methods.  
     */ 
    public int execute(Map parameters, PrintWriter writer) throws Exception
    {
 	   int retVal = RETURN_SUCCESS; 
 	   // Arguments are parsed first. A missing required argument throws out of execute before any
 	   // writer is created or anything is logged.
 	   RefreshReplicaArgs refreshArgs = new RefreshReplicaArgs(
 			   new DfMethodArgumentManager(parameters));
 	   
 	   IDfId replicaId = refreshArgs.getReplicaId();
 	   
 	   // With no writer supplied, output goes to standard output.
 	   if (writer == null )
 		  writer = createWriter();
 	   
 	   logArgumentString(writer,refreshArgs);

 	   // do the work and return the appropriate return code:
 	   // RETURN_SUCCESS if the refresh succeeded, RETURN_FAILURE otherwise
 	   IDfSession 	session =  SessionManagerManager.getSession(refreshArgs.getDocbaseName(), refreshArgs.getUserName(), null, null);
 	   // The session is released and the writer flushed in finally on every path, including the
 	   // early return on failure.
 	   try
 	   {        
            IDfReplica replicaObject= (IDfReplica)session.getObject(replicaId);
            // Reloads the replica from the repository before refreshing it.
            replicaObject.fetch("");
            replicaObject.refreshReplica(true,refreshArgs.isDeep(),refreshArgs.isForce());
            logMessage(writer,refreshArgs,"dm_RefreshReplicaMethod succeeded for object with ID - "+replicaId);
 	   }
 	   catch (Exception e)
 	   {
 		  // Errors are printed regardless of trace level, unlike logMessage output.
 		  writer.println("Error happened while processing method. Error: "+e.getMessage());
 		  retVal = RETURN_FAILURE;
 		  return retVal;
 	   }
 	   finally
 	   {
          // Release the session.
          SessionManagerManager.release(session);
          // Flush the writer.
          writer.flush();
 	   }

 	   return retVal;
    }
    
    /*
     * Logs a message to write after taking into consideration method trace level.
     */
    private void logMessage(PrintWriter writer, RefreshReplicaArgs refreshArgs, String message)
    {
        // Messages appear only at method trace level 4 or higher.
        if (refreshArgs.getMethodTraceLevel() >= TRACE_LEVEL_INFO)
        	writer.println(message);
    }
    
    /*
     * Logs the string representation of the RefreshReplicaArgs.
     */
    private void logArgumentString(PrintWriter writer, RefreshReplicaArgs refreshArgs)
    {
        logMessage(writer,refreshArgs,"---------------------------------------");
        logMessage(writer,refreshArgs,refreshArgs.toString());
        logMessage(writer,refreshArgs,"---------------------------------------");
    }
    
    /*
     * Creates writer to write the method execution status.
     */
    private PrintWriter createWriter()
    {
	   // The writer does not autoflush, so its output appears when execute flushes it in finally.
	   return new PrintWriter(System.out);
    }
    
	/** 
	 * The main method supporting local debugging.
     */
	public static void main(String [] args) throws Exception
	{
        // The return code of execute is not checked when run from the command line.
        RefreshReplicaMethod method = new RefreshReplicaMethod();
        
        // Run the method.
        method.execute(DfMethodArgumentManager.getArgumentsFromCommandLine(args),new PrintWriter(System.out));
	}
}
