/*
 * Runs as a server job, or from the command line, that asks a predictive caching operation to
 * pre-load content at chosen network locations. It selects content objects set since a cutoff time
 * whose parent objects match a configured type and predicate. execute parses arguments into
 * PreCacheJobArgs, opens a session and a report writer, then fillSink runs the query and feeds
 * each row to ContentCacheFactory, which batches nodes and executes one operation per batch.
 * Afterwards the set_time recorded at the latest batch reset is written back into the job's
 * method_arguments as -cutoff_time, so the next run starts from there.
 */
package com.seldevia.server.impl.method.distributedContent;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.client.IDfFormat;
import com.seldevia.fc.client.IDfNetworkLocationEntry;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.content.IDfContent;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.fc.methodserver.DfMethodArgumentException;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.DfStandardJobArguments;
import com.seldevia.fc.methodserver.IDfMethod;
import com.seldevia.operations.IDfOperationError;
import com.seldevia.operations.IDfPredictiveCachingNode;
import com.seldevia.operations.IDfPredictiveCachingOperation;
import com.seldevia.server.impl.method.common.SessionManagerManager;
import com.seldevia.server.impl.method.report.IReportWriter;
import com.seldevia.server.impl.method.report.ReportFactory;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public final class PreCacheContent
implements IDfMethod
{
	/**
	 * Command-line entry: builds the argument map from args and exits with execute's return code,
	 * or with 1 when anything throws out of it.
	 */
	public static void main(String args[])
	{
		try
		{

			Map parameters = DfMethodArgumentManager.getArgumentsFromCommandLine(args);
			PreCacheContent preCache = new PreCacheContent();
			System.exit(preCache.execute(parameters, new PrintWriter(System.out)));
		}
		catch(Exception exception)
		{
			System.exit(1);
		}
		
	}


	/**
	 * Returns 0 both on success and when work after setup fails, since such failures are only
	 * written to the report. Errors while parsing arguments, getting the session or creating the
	 * report writer still propagate to the caller.
	 */
	public final int execute(Map parameters, PrintWriter writer)
	throws Exception
	{
		boolean successful = false;


		m_jobArgs = new PreCacheJobArgs(new DfMethodArgumentManager(parameters));

		IDfSession session = SessionManagerManager.getSession(m_jobArgs
				.getDocbaseName(), m_jobArgs.getUserName(), null);

		// The finally below is not reached yet, so the session must be released here before
		// rethrowing.
		try {
			createReportWriter(writer);
		} catch (Exception e) {
			SessionManagerManager.release(session);
			throw e;
		}
		try {
			writeOutputNoTimestamp("---------------------------------------");
			writeOutputNoTimestamp(m_jobArgs.asString());
			writeOutputNoTimestamp("---------------------------------------");

			// Minimum content size 0 passes every content size to the operation.
			m_sink = new ContentCacheFactory(m_jobArgs.getNetworkLocations(),
					0, 
					m_jobArgs.getBatchSize(), m_jobArgs.getExpiration());


			// successful is set only if fillSink returns normally; closeReportWriter receives it
			// in the finally.
			fillSink(session);

			successful = true;
		}
		catch(Exception exception)
		{
			writeOutput((new StringBuilder())
					.append("Failed to complete job. Error: ")
					.append(exception.getMessage()).toString());
			return 0;
		} finally {
			try {
				// Runs even after a failure, so batches that completed before the error are not
				// selected again next run. The time stays null until some batch has been reset
				// after at least one add.
				if (m_sink != null && m_sink.getLastSuccessfullExecutionTime()!= null)
					updateJobCutoffTime(session, m_sink.getLastSuccessfullExecutionTime());
			} finally {
				// The nested finallys make each cleanup step run even if the one before throws;
				// the session goes last because updateJobCutoffTime uses it.
				try {
					closeReportWriter(successful);
				} finally {
					SessionManagerManager.release(session);
				}
			}
		}

		return 0;
	}

	/**
	 * Replaces the first method_arguments value starting with -cutoff_time, or appends one if none
	 * exists. It is written in the same pattern getCutoffTime parses, so the value round-trips
	 * into the next run.
	 */
	private void updateJobCutoffTime(IDfSession session, IDfTime datelastSuccessfulTime)
	throws DfException
	{

		final String METHOD_ARGUMENTS = "method_arguments";

		// No job id is set, for example when started from the command line.
		if (m_jobArgs.getJobId() == DfId.DF_NULLID) {
			//we don't have a job id, nothing to update, so return without any errors.
			return;
		}

		IDfSysObject jobObject =  (IDfSysObject)session.getObject(m_jobArgs.getJobId());

		int cnt = jobObject.getValueCount(METHOD_ARGUMENTS);
		String cutOffArgument = "-cutoff_time " + datelastSuccessfulTime.asString("mm/dd/yyyy hh:mi:ss");

		boolean found = false;
		// The loop stops at the first match, so at most one entry is replaced and saved.
		for (int i = 0; (i < cnt) && !found; i++)
		{

			String methodArgument =  jobObject.getRepeatingString(METHOD_ARGUMENTS, i);

			if(methodArgument.startsWith("-cutoff_time")) {
				found = true;
				jobObject.setRepeatingString(METHOD_ARGUMENTS, i, cutOffArgument);
				jobObject.save();
			}
		}

		if (!found) {
			//If not found, append a new method argument string
			jobObject.appendString(METHOD_ARGUMENTS, cutOffArgument);
			jobObject.save();
		}


		return;
	}

	private void fillSink(IDfSession session)
	throws DfException
	{
		writeOutputNoTimestamp(EOL + EOL); //Visual seperation
		writeOutput((new StringBuilder()).append(
				"Content selected for caching:").append(EOL).append(
				EOL).toString());

		IDfCollection collection = null;
		collection = getCollection(session, m_jobArgs.getCutoffTime(), m_jobArgs
				.getQueryType(), m_jobArgs.getQueryPredicate());
		// A null collection from the query is reported instead of processed.
		if (collection != null)
			processCollection(session, collection);
		else
			writeOutput("No content selected by query");

		writeOutputNoTimestamp(EOL + EOL); //Visual seperation
	}


	/**
	 * Builds DQL over dmr_content, grouped by set_time and content id with max(parent_id), so each
	 * content row yields one parent even when several parents share it. Ordering by set_time
	 * ascending makes the last added row's time a valid resume point. Example with no cutoff, type
	 * my_type and predicate a = 1: "select max(parent_id) as parent_id, r_object_id, set_time from
	 * dmr_content where any parent_id in (select r_object_id from my_type where a = 1) group by
	 * set_time, r_object_id order by set_time".
	 */
	private IDfCollection getCollection(IDfSession session, IDfTime contentModifyTime, String queryType, String queryPredicate)
	throws DfException
	{

		String timeModifiedClause = "";

		// A null or null-date cutoff leaves the clause empty, so all matching content is selected;
		// otherwise date() parses the time's string form with the same pattern used for the job
		// argument.
		if (contentModifyTime != null && !contentModifyTime.isNullDate()) 
			timeModifiedClause = (new StringBuilder()).append("set_time >= date('").append(contentModifyTime.toString()).append("', '").append("mm/dd/yyyy hh:mi:ss").append("') and ").toString();



		String query = (new StringBuilder())
		.append("select max(parent_id) as parent_id, r_object_id, set_time from dmr_content where ")
		.append(timeModifiedClause).append("any parent_id in (select r_object_id from ")
		.append(queryType).append(" where ").append(queryPredicate).append(") ")
		.append("group by set_time, r_object_id ")
		.append("order by set_time ")
		.toString();


		IDfClientX clientx = new DfClientX();
		IDfQuery queryObj = clientx.getQuery();
		queryObj.setDQL(query);
		// processCollection closes the returned collection.
		return queryObj.execute(session, IDfQuery.DF_READ_QUERY);
	}

	/**
	 * For each row it loads the parent and content objects, reads page and page modifier at the
	 * parent's position, looks up the format name, logs the row and adds it to the sink. After the
	 * last row, drain sends any partial batch. The collection is closed in the finally even when a
	 * row or the drain throws.
	 */
	private void processCollection(IDfSession session, IDfCollection collection)
	throws DfException {
		try {

			while (collection.next()) {
				IDfId sysObjID = collection.getId("parent_id"); // shouldn't be
				// null
				IDfSysObject sysObj = (IDfSysObject)session.getObject(sysObjID);

				IDfId contentID = collection.getId("r_object_id");
				IDfContent contentObj = (IDfContent)session.getObject(contentID);

				// Page number and modifier are indexed by the position of this parent in the
				// content's parent_id list.
				int index = contentObj.findId("parent_id", sysObjID);
				IDfFormat formatObj = (IDfFormat) session.getObject(contentObj
						.getFormatId());
				String format = formatObj.getName();
				int pageNumber = contentObj.getPage(index);
				String pageModifier = contentObj.getPageModifier(index);
				IDfTime setTime = collection.getTime("set_time");


				StringBuffer message = new StringBuffer();
				// Virtual documents are logged without a page number or modifier.
				if (sysObj.isVirtualDocument()) {
					message.append("Cache content for virtual document object "+sysObjID);
				}
				else {
					message.append("Cache content for object "+sysObjID+" at page "+pageNumber);
					if (pageModifier != null && pageModifier.length() > 0) {
						message.append(" with page modifier "+pageModifier);
					}
				}

				writeOutput(message.toString());
				m_sink.add(sysObj, format, pageNumber, pageModifier, setTime);
			}

			// drain sink of any remaining content
			m_sink.drain();

		} finally {
			if (collection != null) {
				collection.close();
			}
		}
	}

	private void createReportWriter(PrintWriter writer) 
	throws Exception
	{
		ReportFactory reportFactory = new ReportFactory();
		m_reportWriter = reportFactory.getReport(m_jobArgs.getDocbaseName(),
				m_jobArgs.getUserName(), 
				"", 
				m_jobArgs.getMethodTraceLevel(), 
				m_jobArgs.getJobId(), 
				writer);    
	}

	private void closeReportWriter(boolean successful)
	throws Exception
	{
		if (m_reportWriter != null)
			m_reportWriter.closeOut(successful);
	}

	/**
	 * Prefixes a timestamp; the formatter is a shared static SimpleDateFormat, which is not
	 * thread-safe, so formatting is synchronized on it.
	 */
	private void writeOutput(String s) {
		String stamp;
		synchronized (s_timeFormat) {
			stamp = s_timeFormat.format(new Date());
		}
		if (m_reportWriter != null)
			m_reportWriter.emitLineToReport(stamp + s);
		else
			System.out.println(stamp + s);
	}

	private void writeOutputNoTimestamp(String s) {
		if (m_reportWriter != null)
			m_reportWriter.emitLineToReport(s);
		else
			System.out.println(s);

	}

	/**
	 * Collects nodes into one predictive caching operation and executes it when the batch is full
	 * or when the same object is added again. Each successful drain starts a fresh operation and
	 * records the resume time.
	 */
	class ContentCacheFactory
	{

		private IDfPredictiveCachingOperation m_precachingOperation;
		private List<IDfSysObject> m_nodeObjects;
		private IDfList m_networkLocations;
		private int m_minContentSize;
		private int m_batchSize;
		private long m_expiration;


		ContentCacheFactory(IDfList networkLocations, int minContentSize, int batchSize, long expiration)
		throws DfException
		{
			m_batchSize = batchSize;
			m_networkLocations = networkLocations;
			m_minContentSize = minContentSize;
			m_expiration = expiration;
			m_nodeObjects = new ArrayList<IDfSysObject>();
			reset();
		}


		/**
		 * With batch size 50, the 51st add first drains the 50 pending nodes and then starts the
		 * new batch with this object. A repeated object also forces a drain first, so each object
		 * appears once per operation.
		 */
		private void add(IDfSysObject sysObj, String format, int page, String modifier, IDfTime timeModified)
		throws DfException
		{
			if ((m_nodeObjects.contains(sysObj)) || m_nodeObjects.size() >= m_batchSize) 
				drain();

			m_nodeObjects.add(sysObj);
			IDfPredictiveCachingNode node;
			// Virtual documents are added through their virtual-document view rather than as a
			// plain object.
			if (sysObj.isVirtualDocument()) {
				node = (IDfPredictiveCachingNode)m_precachingOperation.add(sysObj
						.asVirtualDocument("", false));
			}
			else {
				node = (IDfPredictiveCachingNode)m_precachingOperation.add(sysObj);
			}

			node.setFormat(format);
			node.setContentPageNumber(page);
			node.setPageModifier(modifier);
			// Recorded per add, but only copied to the resume time when reset runs after a drain.
			m_lastNodeAddedTime = timeModified ;

		}

		/**
		 * An empty batch returns early without reset, so the resume time is unchanged.
		 */
		private void drain()
		throws DfException
		{
			if (m_nodeObjects.size() == 0) {
				//If nothing to drain, just return
				return;
			}

			//Execute the drain, and check for any errors
			if (!m_precachingOperation.execute()) 
			{
				String errorMessage = null;
				IDfList errors = m_precachingOperation.getErrors();
				for (int i = 0; i < errors.getCount(); i++)
				{
					IDfOperationError error = (IDfOperationError)errors.get(i);
					if (errorMessage == null)
						errorMessage = "";
					errorMessage += "\nerror code=" + error.getErrorCode() +
					" message=" + error.getMessage() +
					" node id=" + error.getNode().getId().getId()+
					" - " + error.getException();
				}

				if(errorMessage != null) {
					throw new DfException("Error executing precaching operation. Error: " + errorMessage);

				}
			}

			reset();

		}

		/**
		 * Replaces the operation with a new one configured with the stored locations, minimum size
		 * and time to live.
		 */
		private void reset()
		throws DfException
		{
			m_nodeObjects.clear();
			IDfClientX clientx = new DfClientX();
			m_precachingOperation = clientx.getPredictiveCachingOperation();
			m_precachingOperation.setNetworkLocationIds(m_networkLocations);
			m_precachingOperation.setMinimumContentSize(m_minContentSize);
			// The default expiration of 172800 seconds becomes 172800000 milliseconds.
			m_precachingOperation.setTimeToLive(m_expiration*1000);  // seconds to milliseconds

			// assume successful execution until last invocation of drain method fails
			m_lastSuccessfullExecution = m_lastNodeAddedTime;
			
		}


		public IDfTime getLastSuccessfullExecutionTime() {
			return m_lastSuccessfullExecution;
		}
		
		private IDfTime m_lastSuccessfullExecution = null;
		private IDfTime m_lastNodeAddedTime = null;
		
	}//End ContentCacheFactory

	/**
	 * Each getter reads its argument on first call and caches the result, with null or -1 marking
	 * a value not yet read.
	 */
	private class PreCacheJobArgs extends DfStandardJobArguments
	{

		private static final String QUERY_TYPE = "query_type";
		private static final String QUERY_PREDICATE = "query_predicate";
		private static final String NETWORK_LOCATIONS = "network_locations";
		private static final String OPTIONAL_CUTOFF_TIME = "cutoff_time";
		private static final String OPTIONAL_BATCH_SIZE = "batch_size";
		private static final String OPTIONAL_EXPIRATION = "expiration";

		public static final int DEFAULT_BATCH_SIZE = 50;
		public static final long DEFAULT_EXPIRATION = 172800;
		public static final String CUTOFF_TIME_PATTERN = "mm/dd/yyyy hh:mi:ss";


		public PreCacheJobArgs(DfMethodArgumentManager argMgr)
		throws DfMethodArgumentException, DfException
		{
			super(argMgr);
			m_argMgr = argMgr;
		}

		public String getQueryType()
		throws DfMethodArgumentException
		{
			if (m_queryType == null)
			{
				String value = m_argMgr.getString("query_type");
				m_queryType = value;
			}
			return m_queryType;
		}

		/**
		 * Joins query_predicate, query_predicate_1, query_predicate_2 and so on with spaces,
		 * stopping at the first missing name. Each value is trimmed and, if it starts with a
		 * double quote, loses its first and last characters. Example: "\"a = 1\"" and "and b = 2"
		 * give "a = 1 and b = 2". The result is null when query_predicate is absent.
		 */
		public String getQueryPredicate()
		throws DfMethodArgumentException
		{
			if (m_queryPredicate == null)
			{

				String value = m_argMgr.getString("query_predicate");
				int counter = 0;

				while (value != null)
				{
					// The separating space is added only once the text built so far is non-empty.
					if (m_queryPredicate == null)
						m_queryPredicate = new String();
					else if (m_queryPredicate.length() > 0)
						m_queryPredicate = m_queryPredicate + " ";

					value = value.trim();
					if (value.charAt(0) == '"')
						m_queryPredicate += value.substring(1, value.length() - 1);
					else
						m_queryPredicate += value;
					
					counter++;
					value = m_argMgr.getString("query_predicate_" + counter);
				}
			}
			return m_queryPredicate;
		}

		public IDfList getNetworkLocations()
		throws DfException
		{
			if (m_networkLocations == null)
			{
				String value = m_argMgr.getString("network_locations");
				setNetworkLocations(value);
			}
			return m_networkLocations;
		}

		
		/**
		 * A null or blank value leaves an empty list. all_docbase_network_locations, in any case,
		 * expands to the id of every network location the client reports. Otherwise
		 * comma-separated tokens are appended as given, untrimmed, so "a,b" gives two entries.
		 */
		private void setNetworkLocations(String networkLocationList)
		throws DfException
		{
			m_networkLocations = new DfList();
			if(networkLocationList == null) {
				return;
			}
			networkLocationList=networkLocationList.trim();  //strip spaces
			if(networkLocationList.length() == 0) {
				return;
			}
			
			if(networkLocationList.equalsIgnoreCase("all_docbase_network_locations") ){
				IDfClientX clientx = new DfClientX();
				for (IDfEnumeration locations = clientx.getAcsClient().getAllNetworkLocations(""); locations.hasMoreElements();) {
					IDfNetworkLocationEntry entry = (IDfNetworkLocationEntry)locations.nextElement();
					m_networkLocations.append(entry.getId());
				}
			}
			else {
				StringTokenizer nls = new StringTokenizer(networkLocationList, ",");
				int tokenCount =  nls.countTokens();
	
				for (int i = 0; i < tokenCount; i++) {
					String netLocationIdStr = nls.nextToken();
					m_networkLocations.append(netLocationIdStr);
				}
			}
		}
		
		/**
		 * An absent argument yields DF_NULLDATE, which getCollection treats as no time filter. A
		 * value starting with a double quote loses its first and last characters before parsing.
		 */
		public IDfTime getCutoffTime ()
		throws DfMethodArgumentException
		{
			if (m_cutoffTime == null)
			{
				IDfClientX clientx = new DfClientX();
				if (m_argMgr.getString(OPTIONAL_CUTOFF_TIME) != null) {
					String cutOffDateTimeFromArg = m_argMgr.getString(OPTIONAL_CUTOFF_TIME).trim();
					if(cutOffDateTimeFromArg.charAt(0) == '"')
						cutOffDateTimeFromArg = cutOffDateTimeFromArg.substring(1, cutOffDateTimeFromArg.length() - 1);

					m_cutoffTime = clientx.getTime(cutOffDateTimeFromArg, CUTOFF_TIME_PATTERN);
				}
				else
					m_cutoffTime = DfTime.DF_NULLDATE;

			}
			return m_cutoffTime;
		}


		/**
		 * A missing or blank value gives 50. Other values go through Integer.parseInt, which
		 * throws NumberFormatException on non-numeric text.
		 */
		public int getBatchSize()
		throws DfMethodArgumentException
		{
			if (m_batchSize == -1)
			{
				String value = m_argMgr.getString(OPTIONAL_BATCH_SIZE);
				if (value != null)
					value = value.trim();

				m_batchSize = (value == null || value.length()<= 0)?DEFAULT_BATCH_SIZE:Integer.parseInt(value);
			}
			return m_batchSize;
		}



		/**
		 * Expiration is in seconds and defaults to 172800; reset converts it to milliseconds.
		 */
		public long getExpiration()
		throws DfMethodArgumentException
		{
			if (m_expiration == -1)
			{
				String value = m_argMgr.getString(OPTIONAL_EXPIRATION);
				if (value != null)
					value = value.trim();

				m_expiration = (value == null || value.length()<= 0)?DEFAULT_EXPIRATION:Integer.parseInt(value);
			}
			return m_expiration;
		}

		/**
		 * Builds the report header; calling the getters here also fills their caches before the
		 * query runs.
		 */
		public String asString()
		throws DfException
		{
			StringBuffer sb = new StringBuffer();
			sb.append(EOL);
			sb.append(EOL);
			sb.append("Predicative Caching Job");
			sb.append(EOL);
			sb.append(EOL);
			sb.append("This sends request to cache content on BOCS.");
			sb.append(EOL);
			sb.append(EOL);
			sb.append(EOL);
			sb.append("Job Arguments:");
			sb.append(EOL);
			sb.append(EOL);
			sb.append("(");
			sb.append(super.toString());
			sb.append(")");
			sb.append(EOL);
			sb.append("query_type");
			sb.append("=");
			sb.append(getQueryType());
			sb.append(EOL);
			sb.append("query_predicate");
			sb.append("=");
			sb.append(getQueryPredicate());
			sb.append(EOL);
			sb.append("network_locations");
			sb.append("=");
			IDfList locations = getNetworkLocations();
			for (int idx = 0; idx < locations.getCount(); idx++)
			{
				if (idx > 0)
					sb.append(", ");
				sb.append(locations.getString(idx));
			}

			sb.append(EOL);
			sb.append("cutoff_time");
			sb.append("=");
			sb.append(getCutoffTime());
			sb.append(EOL);
			sb.append("expiration");
			sb.append("=");
			sb.append(getExpiration());
			sb.append(EOL);
			sb.append("batch_size");
			sb.append("=");
			sb.append(getBatchSize());
			sb.append(EOL);
			sb.append(EOL);
			return sb.toString();
		}

		private String m_queryType;
		private String m_queryPredicate;
		private IDfList m_networkLocations;
		private IDfTime m_cutoffTime;
		private int m_batchSize = -1;
		private long m_expiration = -1;
		private DfMethodArgumentManager m_argMgr;

		{
			m_queryType = null;
			m_queryPredicate = null;
			m_networkLocations = null;
			m_cutoffTime = null;
			m_batchSize = -1;
			m_expiration = -1;
		}

	} // End PreCacheJobArgs

	/**
	 * Used for blank lines and line ends in report text.
	 */
	final String EOL = System.getProperty("line.separator");
	private ContentCacheFactory m_sink;
	private PreCacheJobArgs m_jobArgs;
	private IReportWriter m_reportWriter = null;
	/**
	 * The trailing space in the pattern separates the timestamp from the message.
	 */
	private static final SimpleDateFormat s_timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS ");
	


}
