/*
 * Writes the trace for a job sequence run: first a framed header that lists the job arguments,
 * then one line for each sequence or job event. get() returns the trace already registered with
 * MethodTrace, or creates and registers one, so every caller writes to the same instance. Each
 * event line starts with the event and, for job events, the job name. Key/value fields are then
 * added with the inherited append(), and the line is sent through emitLine at the standard trace
 * level.
 */
package com.seldevia.server.impl.method.jobSequence;

import com.seldevia.server.impl.method.common.MethodTrace;

import java.util.Iterator;
import java.util.Map;

public class JobSequenceTrace extends MethodTrace {
	static final String ERROR_JOB_CONTINUATION_NOT_SUPPORTED = "Job continuation not supported" ;
	static final String ERROR_STARTING_JOB = "Error starting job" ;
	static final String ERROR_READING_JOB = "Error reading job" ;
	static final String TRACE_HEADER_START = "Job Report for Job Sequencing" ;
	static final String TRACE_HEADER_END = "Please refer to the individual job's report for information on any failed jobs" ;

	/**
	 * Argument lines use a deeper indent than the plain "++    " prefix, so they sit under the
	 * "Job Arguments:" heading.
	 */
	private static final String ARG_INDENT = "++            " ;
	
	/**
	 * The cast assumes that any trace already registered is a JobSequenceTrace; a different
	 * MethodTrace subclass there would throw ClassCastException.
	 */
	static JobSequenceTrace get() {
		JobSequenceTrace result = (JobSequenceTrace) MethodTrace.getMethodTrace() ;
		if (result == null) {
			result = new JobSequenceTrace() ;
			MethodTrace.setMethodTrace(result) ;
		}
		return result ;
	}
	
	void traceHeader(JobSequenceJobArgs args) {
       StringBuffer sb = new StringBuffer() ;
    	emitLine(false, "++    ", STANDARD_TRACE_LEVEL) ;
    	emitLine(false, "++    ", STANDARD_TRACE_LEVEL) ;
    	emitLine(false, "++    " + TRACE_HEADER_START, STANDARD_TRACE_LEVEL) ;
    	emitLine(false, "++    ", STANDARD_TRACE_LEVEL) ;
    	emitLine(false, "++    ", STANDARD_TRACE_LEVEL) ;
    	emitLine(false, "++    " + "Job Arguments:", STANDARD_TRACE_LEVEL) ;
		// Arguments print in the map's own iteration order, one line each, as the key, a space,
		// and then the value.
		Map m = args.getArgMap() ;
		for (Iterator it = m.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry e = (Map.Entry) it.next() ;
			emitLine(false, ARG_INDENT + e.getKey() + " " + e.getValue(), STANDARD_TRACE_LEVEL) ;
		}

    	emitLine(false, "++    ", STANDARD_TRACE_LEVEL) ;
    	emitLine(false, "++    ", STANDARD_TRACE_LEVEL) ;
    	emitLine(false, "++    " + TRACE_HEADER_END, STANDARD_TRACE_LEVEL) ;
    	emitLine(false, "++    ", STANDARD_TRACE_LEVEL) ;
    	emitLine(false, "++    ", STANDARD_TRACE_LEVEL) ;
	}

	/**
	 * Sequence-level events have no job, so they use the shorter header without a job name.
	 */
	void startJobSequence(String jobSequenceName) {
		StringBuffer sb = mkJobSequenceEventHeader(JobSequenceEvent.START) ;
		append("sequence", jobSequenceName, sb) ;
		emitLine(true, sb.toString(), STANDARD_TRACE_LEVEL) ;
	}

	void endJobSequence(String jobSequenceName, boolean succeed) {
		StringBuffer sb = mkJobSequenceEventHeader(JobSequenceEvent.END) ;
		append("sequence", jobSequenceName, sb) ;
		sb.append(" ") ;
		append("result", succeed ? "succeed" : "fail", sb) ;
		emitLine(true, sb.toString(), STANDARD_TRACE_LEVEL) ;
	}
	
	void startJob(AJobSequenceJob jsj) {
		StringBuffer sb = mkJobEventHeader(JobSequenceEvent.START_JOB, jsj) ;
		append("docbase", jsj.getDocbase(), sb) ;
		sb.append(" ") ;
		append("jobId", jsj.getJobId(), sb) ;
		sb.append(" ") ;
		// The attempt number is shown one-based: an attempt count of 0 prints as attempt 1, and a
		// count of 2 prints as 3.
		append("attempt", jsj.getAttemptCount() + 1, sb) ;
		emitLine(true, sb.toString(), STANDARD_TRACE_LEVEL) ;
	}
	
	void endJob(AJobSequenceJob jsj, boolean succeed) {
		StringBuffer sb = mkJobEventHeader(JobSequenceEvent.END_JOB, jsj) ;
		append("docbase", jsj.getDocbase(), sb) ;
		sb.append(" ") ;
		append("jobId", jsj.getJobId(), sb) ;
		sb.append(" ") ;
		append("result", succeed ? "succeed" : "fail", sb) ;
		sb.append(" ") ;
		// The last return code, document id and job status are read from the job as it is when
		// endJob is called, so this should run after the job has recorded them.
		append("lastReturnCode", jsj.getLastReturnCode(), sb) ;
		sb.append(" ") ;
		append("lastDocumentId", jsj.getLastDocumentId(), sb) ;
		sb.append(" ") ;
		append("lastJobStatus", jsj.getLastJobStatus(), sb) ;
		sb.append(" ") ;
		emitLine(true, sb.toString(), STANDARD_TRACE_LEVEL) ;
	}
	
	void error(AJobSequenceJob jsj, String msg) {
		StringBuffer sb = mkJobEventHeader(JobSequenceEvent.ERROR, jsj) ;
		append("docbase", jsj.getDocbase(), sb) ;
		sb.append(" ") ;
		append("jobId", jsj.getJobId(), sb) ;
		sb.append(" ") ;
		// The free-text message goes after the jobId field as it is and ends with a period, for
		// example one of the ERROR_ constants above.
		sb.append(msg) ;
		sb.append(".") ;
		emitLine(true, sb.toString(), STANDARD_TRACE_LEVEL) ;
	}
	
	
	void skipJob(AJobSequenceJob jsj) {
		StringBuffer sb = mkJobEventHeader(JobSequenceEvent.SKIP_JOB, jsj) ;
		append("docbase", jsj.getDocbase(), sb) ;
		sb.append(" ") ;
		append("jobId", jsj.getJobId(), sb) ;
		emitLine(true, sb.toString(), STANDARD_TRACE_LEVEL) ;
	}
	
	/**
	 * The header is the event's string form followed by " - "; the fields are added after it.
	 */
	private StringBuffer mkJobSequenceEventHeader(JobSequenceEvent jse) {
		StringBuffer sb = new StringBuffer() ;
		sb.append(jse) ;
		sb.append(" - ") ;
		return sb ;
	}
	
	
	/**
	 * Same as the sequence header, but with a space and the job name between the event and " - ".
	 */
	private StringBuffer mkJobEventHeader(JobSequenceEvent jse, AJobSequenceJob jsj) {
		StringBuffer sb = new StringBuffer() ;
		sb.append(jse) ;
		sb.append(" ") ;
		sb.append(jsj.getJobName()) ;
		sb.append(" - ") ;
		return sb ;
	}


	/**
	 * The constructor is private, so instances can only be created through get(), which also
	 * registers them.
	 */
	private JobSequenceTrace() {
	}
}
