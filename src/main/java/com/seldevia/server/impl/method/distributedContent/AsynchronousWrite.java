/*
 * Finds content objects whose i_parked_state is 1 or 2 and asks for each one that still has a
 * parent to be stored through an AcsStoreProcessable, logging progress to a report. It runs as a
 * method-server job or from the command line. execute parses the job arguments, creates the report
 * writer, opens a session, writes an argument banner, then runs the query and walks the result.
 * The job arguments and report writer are instance fields set inside execute; until the writer
 * exists, output goes to standard output. execute returns 0 whether or not processing succeeded,
 * so failure shows only in the status passed when the report is closed.
 */
package com.seldevia.server.impl.method.distributedContent;

import com.seldevia.com.DfClientX;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.acs.impl.content.saver.store.AcsStoreProcessable;
import com.seldevia.fc.client.acs.impl.dms.acs.IAcsMessageSendFactory;
import com.seldevia.fc.client.acs.impl.dms.acs.impl.AcsMessageSendFactory;
import com.seldevia.fc.client.content.IDfContent;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.methodserver.DfMethodArgumentException;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.DfStandardJobArguments;
import com.seldevia.fc.methodserver.IDfMethod;
import com.seldevia.server.impl.method.common.SessionManagerManager;
import com.seldevia.server.impl.method.report.IReportWriter;
import com.seldevia.server.impl.method.report.ReportFactory;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class AsynchronousWrite implements IDfMethod
{
   /**
    * Instance field, also read by the inner argument class when it builds its banner text.
    */
   final String              EOL = System.getProperty("line.separator");
   private AsynchWriteJobArgs       m_jobArgs;
   private IReportWriter            m_reportWriter             = null;
   /**
    * SimpleDateFormat keeps mutable state and this instance is shared across all objects, so
    * timestamp() synchronizes on it; the trailing space in the pattern separates the stamp from
    * the message.
    */
   private static final SimpleDateFormat s_timeFormat           = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS ");

   /**
    * Runs the job from the command line, taking arguments
    * as "-name value" pairs.
    *
    * @param args
    */
   public static void main(String[] args)
   {
      Map parameters = new HashMap();
      // Reads arguments in pairs. For example, {"-expiration", "3600"} becomes the key
      // "expiration" mapped to {"3600"}. A token that is not a dash-prefixed name of at least two
      // characters is skipped together with the value after it, and a trailing unpaired token is
      // ignored.
      for (int idx = 0; idx + 1 < args.length; idx += 2)
      {
         if ((args[idx].length() >= 2) && (args[idx].startsWith("-")))
         {
            String argName = args[idx].substring(1);
            String[] argValue = { args[idx + 1] };
            parameters.put(argName, argValue);
         }
      }

      try
      {
         AsynchronousWrite asyncWriter = new AsynchronousWrite();
         // No PrintWriter is given, so the report factory gets null. The exit code is execute's
         // return value, and any exception leads to exit code 1.
         System.exit(asyncWriter.execute(parameters, null));
      } catch (Exception e)
      {
         System.exit(1);
      }
   }

   /*
    *  (non-Javadoc)
    * @see com.seldevia.fc.methodserver.IDfMethod#execute(java.util.Map, java.io.PrintWriter)
    */
   public final int execute(Map parameters, PrintWriter writer) throws Exception
   {
      boolean successful = false;
      // An invalid argument throws here, before any report writer exists, and propagates out of
      // execute.
      m_jobArgs = new AsynchWriteJobArgs(new DfMethodArgumentManager(parameters));
      createReportWriter(writer);
      // The session is obtained before the try, so the finally releases only a session that was
      // actually acquired. A failure here closes the report and propagates out of execute.
      IDfSession session;
      try
      {
         session = SessionManagerManager.getSession(m_jobArgs.getDocbaseName(), m_jobArgs.getUserName(), null);
      } catch (Exception e)
      {
         m_reportWriter.close();
         throw e;
      }

      try
      {
         // The banner calls asString, which also resolves the expiration, so a bad expiration
         // value is logged before any content is processed.
         writeOutputNoTimestamp("---------------------------------------");
         writeOutputNoTimestamp(m_jobArgs.asString());
         writeOutputNoTimestamp("---------------------------------------");	      
         requestUploadForParkedContent(session);
         successful = true;
      } catch (Exception e)
      {
         writeOutputNoTimestamp(EOL + EOL);
         writeOutput("Failed to complete job. Error: " + e.getMessage());
      } finally
      {
         SessionManagerManager.release(session);
      }
      // Runs after the session is released; the return value stays 0 either way.
      closeReportWriter(successful);
      return 0;
   }


   private void requestUploadForParkedContent(IDfSession session) throws Exception
   {
      writeOutputNoTimestamp(EOL + EOL);
      writeOutput("Parked content to be migrated:" + EOL + EOL);
      // A null result is treated as no parked content.
      IDfCollection collection = getCollection(session);
      if (collection != null)
      {
         processCollection(session, collection);
      } else
      {
         writeOutput("No parked content found.");
      }
      writeOutputNoTimestamp(EOL + EOL);
   }

    /**
     * Query for parked content that will now be migrated
     * into the repository.
     */
   private IDfCollection getCollection(IDfSession session) throws DfException
   {
      String query = "select r_object_id from dmr_content " +
                     "where i_parked_state = 1" +
                     " or i_parked_state = 2";
      DfClientX clientX = new DfClientX();
      IDfQuery q = clientX.getQuery();
      q.setDQL(query);
      // Issued as a read query; the collection is closed in processCollection's finally block.
      return q.execute(session, IDfQuery.DF_READ_QUERY);
   }

   private void processCollection(IDfSession session, IDfCollection collection) throws Exception
   {
      try
      {
         // One factory instance is shared by every content item in the loop.
         IAcsMessageSendFactory acsMessageSendFactory = AcsMessageSendFactory.getInstance();
         while (collection.next())
         {
             IDfId contentId = collection.getId("r_object_id");
             IDfContent content = (IDfContent) session.getObject(contentId);
             // Content with no parents is noted only in DfLogger, not in the report, and no
             // request is made for it.
             if (content.getParentCount() == 0) {
            	       		 DfLogger.info(this, "Skipping request to upload orphaned parked content. m_contentId={0}", new String[] {contentId.getId()}, null);
            } else {
                 writeOutput("Migrate content for object " + contentId);
                 // Only a DfException is caught per item, so one failed request does not stop the
                 // loop. Any other exception ends the loop, closes the collection and is reported
                 // by execute.
                 try
                 {
                    AcsStoreProcessable acsStoreProcessable = new AcsStoreProcessable(contentId);
                    acsStoreProcessable.setAcsMessageSendFactory(acsMessageSendFactory);
                    // Time-to-live in milliseconds, as computed by getExpiration.
                    acsStoreProcessable.setTimeToLive(m_jobArgs.getExpiration());
                    acsStoreProcessable.process(session);
                 } catch (DfException e)
                 {
                    writeOutput("Migrate request failed " + e.getMessage());
                 }
                 writeOutputNoTimestamp(EOL);
             }
         }
      } finally
      {
         if (collection != null)
         {
            collection.close();
         }
      }
   }

   private void createReportWriter(PrintWriter writer) throws Exception
   {
      ReportFactory reportFactory = new ReportFactory();
      // The writer passed to execute is handed through, and an empty string is given as the third
      // argument.
      m_reportWriter = reportFactory.getReport(m_jobArgs.getDocbaseName(), m_jobArgs.getUserName(), 
                                               "", m_jobArgs.getMethodTraceLevel(), 
                                               m_jobArgs.getJobId(), writer);
   }
   
   private void closeReportWriter(boolean successful) throws Exception
   {
      if (m_reportWriter != null)
      {
         m_reportWriter.closeOut(successful);
      }
   }
   
   private class AsynchWriteJobArgs extends DfStandardJobArguments
   {
      public static final String OPTIONAL_EXPIRATION = "expiration";
      /**
       * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
       */
      public static final long DEFAULT_EXPIRATION = 1000 * 60 * 60 * 24;      
      /**
       * -1 marks the value as not yet computed; getExpiration fills it in on its first call and
       * caches it.
       */
      private long               m_expiration        = -1;
      private DfMethodArgumentManager m_argMgr = null;  
      
      public AsynchWriteJobArgs(DfMethodArgumentManager argMgr)
            throws DfMethodArgumentException, DfException
      {
         super(argMgr);
         m_argMgr = argMgr;
      }
      
      public long getExpiration() throws DfMethodArgumentException
      {
         // The argument is read in seconds and converted to milliseconds. For example, "3600"
         // gives 3600 * 1000L = 3,600,000 ms; the long multiplier keeps large second counts from
         // overflowing int. A blank, missing or unparseable value leaves the one-day default.
         if (m_expiration == -1)
         {
            m_expiration = DEFAULT_EXPIRATION;
            String value = m_argMgr.getString(OPTIONAL_EXPIRATION);
            if (value != null)
               value = value.trim();
            if (value != null && value.length() > 0) 
            {
                try
                {
                   m_expiration = Integer.parseInt(value) * 1000L;
                } catch (NumberFormatException nfe)
                {
                   DfLogger.info(this,
                            "Expiration of " + value + " cannot be parsed as an decimal integer.",
                            new String[] {value},
                            null);
                }
             }
         }         
         return m_expiration;
      }

      public String asString() throws Exception
      {
         StringBuffer sb = new StringBuffer();

         sb.append(EOL);
         sb.append(EOL);

         sb.append("dm_AsynchronousWrite Job");
         sb.append(EOL);
         sb.append(EOL);

         sb.append("This sends request to migrate parked content to Content Server storage.");
         sb.append(EOL);
         sb.append(EOL);
         sb.append(EOL);

         sb.append("Job Arguments:");
         sb.append(EOL);
         sb.append(EOL);

         sb.append("(");
         // Adds the standard job arguments' own text form inside parentheses.
         sb.append(super.toString());
         sb.append(")");
         sb.append(EOL);

         sb.append(OPTIONAL_EXPIRATION);
         sb.append("=");
         sb.append(this.getExpiration());
         sb.append(EOL);
         sb.append(EOL);         

         return sb.toString();
      }  
   }  
   
   /**
    * Prefixes each line with the current timestamp. It writes to standard output when no report
    * writer exists, such as when argument parsing failed.
    */
   public void writeOutput(String s)
   {
      if (m_reportWriter != null)
      {
         m_reportWriter.emitLineToReport(timestamp() + s);
      } else
      {
         System.out.println(timestamp() + s);
      }
   }

   private static String timestamp()
   {
      synchronized (s_timeFormat)
      {
         return s_timeFormat.format(new Date());
      }
   }

   /**
    * Writes without a timestamp and is used for banners and blank separator lines; it falls back
    * to standard output in the same way as writeOutput.
    */
   private void writeOutputNoTimestamp(String s)
   {
      if (m_reportWriter != null)
      {
         m_reportWriter.emitLineToReport(s);
      } else
      {
         System.out.println(s);
      }
   }
}
