/*
 * Declares the operations a servlet delegates to: setup with a path, running an action from a
 * request parameter map, and status reporting.
 */
package com.seldevia.server.impl.fulltext.indexagentui;

import com.seldevia.server.impl.fulltext.indexagent.IndexAgent;

import java.util.Map;

public interface IServletMethods
{
	public void init(String path);	
	public ResponseObject executeAction(Map parameters) throws IndexAgentServletException; 
    public String getStatus() throws IndexAgentServletException;
    public String getStatusHTML(IndexAgent agent);
    public void setStatusXSLPath(String path);
}
