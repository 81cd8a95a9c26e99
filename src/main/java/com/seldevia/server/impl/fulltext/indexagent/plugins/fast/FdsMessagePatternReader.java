/*
 * Loads the errors.xml resource into a map from message pattern text to code, through a singleton
 * created on first use. The constructor finds the resource through the thread's context class
 * loader or, failing that, the class's own loader. It parses the resource with external entities
 * disabled and with a handler that turns parse errors into exceptions, then reads the error
 * entries under error_list. Each failure is logged and ends loading early, so the map may be empty
 * but getPatterns never returns null.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.fast;

import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexLogger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 *
 * Reading of XML error configuration file, to retrieve message code and corresponding pattern
 */
 public class FdsMessagePatternReader
{

	/**
	 * The first call creates the instance and loads the patterns. Later calls return that instance
	 * and do not use their logger argument.
	 */
	public static FdsMessagePatternReader getInstance(IFTIndexLogger logger)
	{
		if (m_thisInstance == null)
		{
			m_thisInstance = new FdsMessagePatternReader(logger);
		}
		return m_thisInstance;
	}

	public HashMap getPatterns()
	{
		return m_messagePatterns;
	}

    private FdsMessagePatternReader(IFTIndexLogger logger)
    {
        // The map is created before any step that can fail, so a failed load still leaves an empty
        // map rather than null.
        m_messagePatterns = new HashMap();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null)
            loader = FdsMessagePatternReader.class.getClassLoader();
        URL url = loader.getResource(XML_ERROR_CONFIG);
        if (url == null)
        {
            logger.error(this, "Failed to locate error pattern database :" + XML_ERROR_CONFIG, null);
            return;
        }
        DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities
        try
        {
            // If the parser does not support these features, a warning is logged and parsing goes
            // on with the parser's defaults.
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e)
        {
            logger.warn(this, e.getMessage(), e);
        }
        DocumentBuilder parser = null;
		try
		{
			parser = parserFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			logger.warn(this, e.getMessage(), e);
			return;
		}
        // Errors and fatal errors are rethrown, so they end in the SAXException branch below;
        // warnings are only logged.
        parser.setErrorHandler(new ConfigErrorHandler(logger));
        File errorConfigFile = getFileFromUrl(url, logger);
        Document doc = null;
        try
        {
            // A file URL is parsed through its decoded File path. Any other protocol, such as a
            // resource inside a jar, is parsed from the URL string.
            if ("file".equals(url.getProtocol()))
                doc = parser.parse(errorConfigFile);
            else
                doc = parser.parse(url.toExternalForm());
        }
        catch (SAXException e)
        {
            logger.error(this, "SAXException parsing " + XML_ERROR_CONFIG, e);
            return;
        }
        catch (IOException e) 
        {
           logger.error(this, "IOException parsing " + XML_ERROR_CONFIG, e);
            return;
        }
        readErrorPatterns(doc.getDocumentElement());
    }
    
    /**
     * Strips a leading file: prefix and percent-decodes the path. Plus signs become %2B first, so
     * URLDecoder keeps them as plus signs instead of turning them into spaces; for example,
     * /opt/my%20app/a+b/errors.xml becomes /opt/my app/a+b/errors.xml. If decoding fails, the path
     * is used undecoded.
     */
    private File getFileFromUrl(URL url, IFTIndexLogger logger)
    {
        String filePath = url.getPath();
        if (filePath.startsWith("file:"))
            filePath = filePath.substring(5);
        try
        {
            filePath = URLDecoder.decode(filePath.replace("+", "%2B"), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            logger.error(this, "UnsupportedEncodingException decoding URL:" + filePath + " to extract path to file " + "errors.xml", e);
        }
        return new File(filePath);
    }
    
    /**
     * Only a root element named error_list is read. Each direct error child adds one entry, keyed
     * by its pattern text, with its code text as the value. A missing pattern or code is stored as
     * null, and when a pattern repeats, the last code wins.
     */
    private void readErrorPatterns(Element elem)
    {
        if ("error_list".equals(elem.getTagName()))
        {
            Element el[] = getChildren(elem, new String[]{ "error"});
            for (int i = 0; i < el.length; i++)
            {
            	Element param = el[i];
            	if (param != null)
            	{
	                 m_messagePatterns.put(getChildTextOptional(param, ErrorDescriptor.PATTERN),getChildTextOptional(param, ErrorDescriptor.CODE));
            	}
            }
 
        }
    }
    
    private static String getChildTextOptional(Element el, String tagName)
    {
        Element newel = getChild(el, tagName);
        if (newel != null)
            return getChildText(newel);
        else
            return null;
    }
    
    /**
     * Joins only direct text nodes, so CDATA sections and text inside nested elements are left
     * out. The result is not trimmed.
     */
    private static String getChildText(Element el)
    {
        NodeList nl;
        int i;
        nl = el.getChildNodes();
        StringBuffer str = new StringBuffer();
        for (i = 0; i < nl.getLength(); i++)
            if (nl.item(i).getNodeType() == Node.TEXT_NODE)
                str.append(nl.item(i).getNodeValue());

        return str.toString();
    }
    
    private static Element getChild(Element el, String tagName)
    {
        // getElementsByTagName searches every descendant, so the parent check below keeps only the
        // first match that is a direct child.
        NodeList nl = el.getElementsByTagName(tagName);
        Element newel = null;
        for (int i = 0; i < nl.getLength(); i++)
            if (nl.item(i).getParentNode() == el)
            {
                newel = (Element)nl.item(i);
                break;
            }
           return newel;
        }
        
        /**
         * Returns the direct children whose node name equals one of the given tags, in document
         * order.
         */
        private static Element[] getChildren(Element el, String tagNames[])
        {
            Vector v = new Vector();
			NodeList nl = el.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++)
            {
                for (int j = 0; j < tagNames.length; j++)
                    if (nl.item(i).getNodeName().equals(tagNames[j]))
                        v.addElement(nl.item(i));

            }

            Element rc[] = new Element[v.size()];
            v.copyInto(rc);
            return rc;
        }
        
 
        /**
         * Error handler for the pattern file: errors and fatal errors are rethrown, while warnings
         * are only logged.
         */
        private static class ConfigErrorHandler implements ErrorHandler
        {
            public void error(SAXParseException e)
                throws SAXException
            {
                throw e;
            }

            public void fatalError(SAXParseException e)
                throws SAXException
            {
                throw e;
            }

            public void warning(SAXParseException e)
                throws SAXException
            {
                m_logger.warn(this, "SAXParseException " + e.getMessage());
            }

           
            ConfigErrorHandler(IFTIndexLogger logger)
            {
                m_logger = logger;
            }

            private final IFTIndexLogger m_logger;
        }

        private static class ErrorDescriptor
        {

            private static final String ERROR_LIST = "error_list";
            private static final String ERROR = "error";
            private static final String PATTERN = "pattern";
            private static final String CODE = "code";
        }
        private HashMap m_messagePatterns = null;
        private static FdsMessagePatternReader m_thisInstance = null;
        private static final String XML_ERROR_CONFIG = "errors.xml";

}
