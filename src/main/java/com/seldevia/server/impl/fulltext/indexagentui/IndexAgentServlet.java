package com.seldevia.server.impl.fulltext.indexagentui;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagentadmin.IndexAgentJMXAgent;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The IndexAgentServlet runs under web server to serve and process requests
 * to manage index agent instances.
 * 
 */
public class IndexAgentServlet extends HttpServlet
{
    private static final String STATUS_XSL = "IndexAgentStatus.xsl";
    private static final String AGENT_STATUS_HTTP_HEADER = "X-DM_INDEX_AGENT_STATUS";
    private static final String AGENT_ERROR_HTTP_HEADER = "X-DM_INDEX_AGENT_ERROR";

    /**
     * Initializes the servlet
     * 
     * @param servletConfig
     *            Servlet configuration parameters.
     * @throws ServletException
     */
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        // Replaces the instance set by the static initializer. The stylesheet path comes from
        // getRealPath, which is null when the web application is not expanded on disk.
        s_servletMethods = ServletMethodsImpl.getInstance();
        s_servletMethods.init(getServletContext().getRealPath(STATUS_XSL));

        // Default is it's not an embedded edition.
        m_oemEdition = false;

        // Check the servlet init-params for embedded edition indicator.
        String embedded = servletConfig.getInitParameter("embedded");

        // If we have the embedded indicator, not null.
        if (embedded != null) {
            // Boolean.valueOf is true only for "true" in any case; any other value leaves the
            // embedded edition off.
            m_oemEdition = Boolean.valueOf(embedded).booleanValue();
        }

        String strDocbase = servletConfig.getInitParameter("docbase");

        // Runs before the embedded start. A failure here is only logged, so the agent can still
        // start without the MBean.
        initIndexAgentMBean(strDocbase);

        // If we're in embedded edition, let's start the server.
        if (m_oemEdition) {
            // Prepare the parameter map.
            m_initParams = new HashMap();
            // Values are String arrays to match the shape of request.getParameterMap, so
            // executeAction handles this map like a request.
            m_initParams.put("command", new String[] { "start" });
            m_initParams.put("docbase", new String[] { strDocbase });
            m_initParams.put("user", new String[] { servletConfig.getInitParameter("user") });
            // Pass in a pseudo-ticket.
            m_initParams.put("ticket", new String[] { "null" });
            m_initParams.put("instance", new String[] { servletConfig.getInitParameter("instance") });
            m_initParams.put("details", new String[] { servletConfig.getInitParameter("details") });

            // Run the start.
            s_servletMethods.executeAction(m_initParams);
        }
    }

    private void initIndexAgentMBean(String strDocbase) {
        try {
            // The field is static, so only the first initialization creates the agent; a later
            // docbase value is ignored.
            if (null == m_indexAgentJMXAgent) {
                m_indexAgentJMXAgent = new IndexAgentJMXAgent(strDocbase);
                DfLogger.info(this, "IndexAgentMBean initialized", new String[] {}, null);
            }
        } catch (final Exception e) {
            DfLogger.fatal(this, "Unable to initialize IndexAgentMBean", new String[] {}, e);
        }
    }

    /**
     * Processes a POST request Delegates the request to the ServletMethodsImpl
     * instance and returns the result of the processing as a string.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            UnsupportedEncodingException, IOException {
        DfLogger.info(this, "DM_INDEX_AGENT_SERVLET_POST", null, null);
        // Must run before any parameter is read, or the container's default decoding is used for
        // the parameters.
        request.setCharacterEncoding("UTF-8");

        // Set STATUS_XSL directory.
        s_servletMethods.setStatusXSLPath(getServletContext().getRealPath(STATUS_XSL));

        ResponseObject ro;

        // Delegate to the servlet methods
        try {
            ro = s_servletMethods.executeAction(request.getParameterMap());
            // add index agent status to http header
            response.setHeader(AGENT_STATUS_HTTP_HEADER, s_servletMethods.getStatus());
        } catch (ServletException e) {
            response.setContentType("text/html; charset=UTF-8");
            PrintWriter writer = response.getWriter();
            writer.println("Failed with error message: " + escapeHtml(e.getMessage()));

            // add error message to http header
            response.setHeader(AGENT_ERROR_HTTP_HEADER, e.getMessage());
            writer.close();
            // rethrow the exception
            throw e;
        }

        // A null result is reported the same way as a thrown failure: error body, error header,
        // then rethrow.
        if (ro != null) {
            response.setContentType(ro.getContentType());
            String tempRes = new String(ro.getResponseStringBuffer());
            PrintWriter pw = response.getWriter();
            pw.print(tempRes);
            pw.close();
            response.setContentLength(ro.getResponseStringBuffer().length());
        } else {
            IndexAgentServletException e = IndexAgentServletException.makeUnexpectedNullStatus(s_servletMethods
                    .getClass().getName());
            response.setContentType("text/html; charset=UTF-8");
            PrintWriter writer = response.getWriter();
            writer.println("Failed with error message: " + escapeHtml(e.getMessage()));

            // add error message to http header
            response.setHeader(AGENT_ERROR_HTTP_HEADER, e.getMessage());
            writer.close();
            throw e;
        }
    }

    /**
     * Returns null for null input and escapes the five HTML-special characters; for example, "a<b"
     * becomes "a&lt;b".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException,
            UnsupportedEncodingException {
        // GET is handled exactly like POST, so every action can be triggered by either method.
        doPost(request, response);
    }

    /**
     * Cleans up resources of the servlet
     * 
     */
    public void destroy() {
        super.destroy();

        // m_initParams is only built in embedded mode, so this guard also keeps the map from being
        // null here.
        if (m_oemEdition) {
            // Reuses the startup parameters with only the command swapped, so shutdown targets the
            // same docbase and instance.
            m_initParams.put("command", new String[] { "shutdown" });

            try {
                s_servletMethods.executeAction(m_initParams);
            } catch (ServletException e) {
                // Logged rather than rethrown, so destroy always completes.
                DfLogger.error(this, "ServletException occured while attempting to shutdown IndexAgent servlet", null,
                        e);
            }
        }
    }

    /**
     * Static fields are shared by every instance of this servlet in the class loader.
     */
    private static IServletMethods s_servletMethods = ServletMethodsImpl.getInstance();
    private static HashMap m_initParams;
    private static boolean m_oemEdition;

    private static IndexAgentJMXAgent m_indexAgentJMXAgent = null;

}
