/*
 * Single entry point that starts, stops and reports on the index agent. Each start variant maps
 * its arguments to "DocbaseMode" or "FileMode" and calls doStart. doStart initializes the shared
 * Context when it is not yet initialized, then builds, initializes and starts a Coordinator before
 * marking the agent started. shutdown stops the coordinator and deinitializes the Context. status
 * returns a fixed Idle document when no Context exists, otherwise it describes the coordinator's
 * current items.
 */
package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.internal.xml.XMLUtilsFactory;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.status.AgentStatusXmlWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Implementation of IIndexAgent interface.
 */
public final class IndexAgentImpl implements IIndexAgent
{

    /**
     *
     * Constructor.
     */
    private IndexAgentImpl()
    {
        m_started = false;
    }

    /**
     *
     * @return the IIndexAgent instance
     */
    public static synchronized IIndexAgent getInstance()
    {
        // The instance is created lazily under the class lock, so concurrent callers get the same
        // object.
        if (s_ourInstance == null)
            s_ourInstance = new IndexAgentImpl();

        return s_ourInstance;
    }

    /**
    *
    * @throws IndexAgentException
    */
   public synchronized void start(IDfSessionManager p_sessionMngr, String docbaseName, String indexagentName)
       throws IndexAgentException
   {
       String mode = "DocbaseMode";
       doStart(mode, p_sessionMngr, indexagentName, docbaseName);
   }

   public synchronized void start(IDfSessionManager p_sessionMngr, String docbaseName)
   		throws IndexAgentException
	{
  	    // File mode passes no agent name.
  	    doStart("FileMode", p_sessionMngr, null, docbaseName);
	}

   public synchronized void start(
       IDfSessionManager p_sessionMngr,
       String docbaseName,
       String indexagentName,
       String mode)
       throws IndexAgentException
   {
       // "normal" is compared ignoring case. Any other value gives file mode and drops the agent
       // name, and a null mode throws NullPointerException.
       if(mode.equalsIgnoreCase("normal"))
           doStart("DocbaseMode", p_sessionMngr, indexagentName, docbaseName);
       else
           doStart("FileMode", p_sessionMngr, null, docbaseName);

   }

   public boolean isStarted() throws IndexAgentException
   {
       return m_started;
   }

    /**
     * Common start routine for the start methods.
     * @param mode
     * @throws IndexAgentException
     */
   private void doStart(String mode, IDfSessionManager p_sessionMngr, String indexagentName, String docbaseName)
            throws IndexAgentException
    {
        try
        {
            // This runs before the started check, so a repeated start reuses the existing Context
            // and then fails below. The Context also stays initialized if the coordinator fails to
            // start.
            if (!Context.isInitialized())
            {
                Context.initialize(mode, p_sessionMngr, indexagentName, docbaseName);
            }

            if (m_started)
            {
                // A RuntimeException is not caught by the IndexAgentException handler, so it is
                // not logged as fatal.
                throw new RuntimeException(
                    "not allowed to start after already started");
            }

            m_coordinator = new Coordinator();
            m_coordinator.initialize();
            m_coordinator.start();

            // Set only after the coordinator has started, so a failure leaves the agent not
            // started.
            m_started = true;
        }
        catch (IndexAgentException iae)
        {
            // Logged and rethrown unchanged; m_started stays false.
            DfLogger.fatal(this, "Unexpected Exception", new String[] {}, iae);
            throw iae;
        }
    }

    // If not started, shutdown is a no-op.
    /**
     * @throws IndexAgentException
     */
    public synchronized void shutdown()
        throws IndexAgentException
    {
        // Does nothing when not started. The coordinator is stopped before the Context it uses is
        // deinitialized.
        if (m_started)
        {
            m_coordinator.shutdown();
            m_started = false;
            Context.deinitialize();
        }
    }

    /**
     * @return XML Document
     */
    public synchronized Document status()
        throws IndexAgentException
    {
        // This also holds after shutdown, which deinitializes the Context, so a stopped agent
        // reports Idle.
        if (!Context.isInitialized())
        {
            Document dom = null;
            try
            {
                DocumentBuilder builder = new XMLUtilsFactory().getParserFactory()
                        .getDOMParser();
                // The text is plain ASCII, so the default charset used by getBytes() yields the
                // bytes that the UTF-8 declaration describes.
                InputStream is = new ByteArrayInputStream(
                        ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                                + "<ia_status>"
                                + "<resource name=\"Status\">"
                                + "<value name=\"Idle\"></value>" + "</resource>"
                                + "</ia_status>")
                                .getBytes());

                dom = builder.parse(is);
            }
            catch (IOException e)
            {
                // a null document is returned on failure
            }
            catch (SAXException e)
            {
                // a null document is returned on failure
            }
            // Null when parsing failed.
            return dom;
        }
        return new AgentStatusXmlWriter().generateStatus(m_coordinator
                .getCurrentItems());
    }

    private boolean m_started = false;
    private Coordinator m_coordinator;

    private static IIndexAgent s_ourInstance = null;
}
