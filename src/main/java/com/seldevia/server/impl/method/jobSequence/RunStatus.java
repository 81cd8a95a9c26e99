/*
 * A closed set of three run-state constants; the private constructor prevents any other instance,
 * and toString shows the tag.
 */
package com.seldevia.server.impl.method.jobSequence;

public class RunStatus  {

	public static final RunStatus RUNNING = new RunStatus("Running") ;
	public static final RunStatus RETRY = new RunStatus("Rety") ;
	public static final RunStatus FAILED = new RunStatus("Failed") ;

	private String m_tag ;
	private RunStatus(String tag) {
		m_tag = tag ;
	}

	@Override
	public String toString() {
		return "RunStatus: tag=" + m_tag ;
	}

}
