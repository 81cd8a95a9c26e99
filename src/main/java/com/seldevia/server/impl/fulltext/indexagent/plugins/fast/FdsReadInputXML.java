/*
 * Turns a parsed dmftdoc input document into the three values the indexer needs: the document key,
 * the operation, and the whole document serialized as UTF-8 bytes without indenting. The
 * constructor takes the operation and key from attributes of the dmftdoc elements, falls back to a
 * dmftkey child element for the key, and then serializes the root element. Problems while reading
 * or serializing are logged and rethrown as BadDftxmlException. main is a command-line check that
 * parses a file and prints the results.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.fast;

import com.seldevia.fc.internal.xml.IXMLOutputFormat;
import com.seldevia.fc.internal.xml.IXMLSerializer;
import com.seldevia.fc.internal.xml.XMLUtilsFactory;
import com.seldevia.server.impl.fulltext.indexagent.spi.BadDftxmlException;
import com.seldevia.server.impl.fulltext.indexagent.spi.FTIndexerException;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *
 * FdsReadInputXML Read via infile and generate corresponding field id, operation and XML content as byte array
 */
public class FdsReadInputXML
{
    // Constants for the dm-xml schema parsing
    public static final String _TOP_NODE = "dmftdoc";
    public static final String _OPER_ATTR = "dmftoperation";
    public static final String _ID_ATTR = "dmftkey";
    public static final String _ID_ELEM = "dmftkey";
    
    /**
     * After construction the list holds three entries in fixed order: the key String, the
     * operation String and the serialized byte array.
     */
    private List _XMLValueList = null;
    private final IFTIndexLogger m_logger;

    public List getXMLValueList()
    {
        return _XMLValueList;
    }

    /**
     * When there are several dmftdoc elements, a later element overwrites the operation and key
     * only where it has the attribute. A key already found is kept otherwise, because the
     * child-element scan runs only while no key is set.
     */
    public FdsReadInputXML(Document document, IFTIndexLogger logger) throws FTIndexerException
    {
        m_logger = logger;
        String operation = null;
        String docId = null;
        byte nodeContent[] = null;
        
        // Used when no dmftdoc element has a dmftoperation attribute.
        operation = "add"; // default if not set in the input xml. set in Node loop
        _XMLValueList = new ArrayList();
        

        // loop through XML content
        try
        {
            NodeList nl = document.getElementsByTagName(_TOP_NODE);
            for (int i = 0; i < nl.getLength(); i++)
            {
                Node n = nl.item(i);
                if (n.getNodeName().equals(_TOP_NODE))
                {
                    if (n.getAttributes().getNamedItem(_OPER_ATTR) != null) 
                    {
                    	operation = n.getAttributes().getNamedItem(_OPER_ATTR).getNodeValue();
                    }
                    if (n.getAttributes().getNamedItem(_ID_ATTR) != null)
                    {
                    	docId = n.getAttributes().getNamedItem(_ID_ATTR).getNodeValue();
                    }

                    // The attribute takes precedence over the child element. A CDATA key is used
                    // as is, while a text key is trimmed, so <dmftkey> abc </dmftkey> yields abc.
                    // If several dmftkey children exist, the last one wins.
                    if (docId == null)
                    {
						Node child = n.getFirstChild();
						while (child != null)
						{
							if (child.getNodeName().equals(_ID_ELEM))
							{
								Node idNode = child.getFirstChild();
								if (idNode.getNodeType() == Node.CDATA_SECTION_NODE)
								{
									CDATASection cdata = (CDATASection) idNode;
									docId = cdata.getData();
								}
								else
								{
									Node idValue = idNode;
									docId = idValue.getNodeValue().trim();
								}
							}
							child = child.getNextSibling();
						}
                    }
                    // Each dmftdoc element must yield a key by this point. A document with no
                    // dmftdoc element skips this check and stores a null key.
                    if (docId == null)
                        throw new BadDftxmlException("No document id found in XML dom object : ");
                }
            }
        }
		catch (Exception e)
		{
			// This also catches the BadDftxmlException thrown above, which is logged and wrapped
			// again with the parsing prefix.
			m_logger.error(this, "Error parsing XML dom object ", e);
			throw new BadDftxmlException("Error parsing XML dom object - " + e.getMessage(), e);
		}

		try
		{
            // Serializes the entire root element, not a single dmftdoc element, so the bytes hold
            // the whole input document.
            ByteArrayOutputStream xmlStream = new ByteArrayOutputStream();
            // Create serializer
            XMLUtilsFactory xmlUtilsFactory = new XMLUtilsFactory();
            IXMLSerializer serializer = xmlUtilsFactory.getXMLSerializer();
            serializer.setOutputStream(xmlStream);
            IXMLOutputFormat format = xmlUtilsFactory.getXMLOutputFormat();
            format.setIndenting(false);
            format.setEncoding("UTF-8");
            serializer.setOutputFormat(format);
            // Serialize the content into the output stream
            serializer.serialize(document.getDocumentElement());
            nodeContent = xmlStream.toByteArray();
        }
		catch (Exception e)
		{
			String message = "Error serializing XML dom object for " + docId;
			m_logger.error(this, message, e);
			throw new BadDftxmlException(message + e.getMessage(), e);
	    }
		// The order key, operation, bytes must match what readers of getXMLValueList expect.
		_XMLValueList.add(docId);
        _XMLValueList.add(operation);
        _XMLValueList.add(nodeContent);
        
        return;
    }


 /**
  * Manual check: parses a fixed input file, builds the reader with the console logger, and prints
  * the key and operation. It exits with status 1 on parse or IO failure.
  */
 public  static void main(String argv[])
	{
        FdsReadInputXML cc = null;
	    String inputFile ="c:\\Data\\prosjekter\\Connector Toolkit\\Documentum\\oem\\dftxml_28_7\\dm-idx-2004-07-16-16-16-37-0-0009.xml";
        Document doc=null;
        String id = null;
        String oper = null;

		try 
		{
            // Create a DOM builder
            System.setProperty ( "javax.xml.parsers.DocumentBuilderFactory","org.apache.crimson.jaxp.DocumentBuilderFactoryImpl") ;
            // The system property set just before makes newInstance create that parser
            // implementation.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try
            {
            	DocumentBuilder builder = factory.newDocumentBuilder();
            	doc = builder.parse(inputFile) ;
            }
            catch (ParserConfigurationException e1)
            {
            	System.out.println("ParserConfigurationException : " + e1.getMessage());
            }
            catch (SAXException sxe)
            {
            	// Error generated by this application
            	// (or a parser-initialization error)
            	Exception  x = sxe;
            	if (sxe.getException() != null) {
            	    x = sxe.getException();
            	}
            	System.out.println("parse errors " + x.getMessage());
            	System.exit(1);
            }
            catch (IllegalArgumentException  ie)
            {
            	System.out.println("InputSource is null - " +  ie.getMessage());
            	System.exit(1);
            }
            catch (IOException  e) 
            {
               System.out.println("IO errors " + e.getMessage());
               System.exit(1);
            }
 
            // doc is still null here if the builder could not be configured, since that branch
            // only prints a message.
            if (doc != null)
            {
                cc = new FdsReadInputXML(doc, new TFTIndexLogger());
            }
            else
			{
                System.out.println("Not able to build dom from XML file: " + inputFile);
                System.exit(1);
	        }
            List myList = cc.getXMLValueList();
            // A valid result has a size that is a multiple of three, so the loop reads key,
            // operation and bytes in turn.
            if (myList.size() % 3 == 0)
            {
                for (Iterator it = myList.iterator(); it.hasNext();)
                {
            		String listItem = it.next().toString().trim();
                    System.out.println("ID   : " + listItem );
                    if (it.hasNext())
				    {
            			listItem = it.next().toString().trim();
                        System.out.println("operation   : " + listItem );
				    }
                 	if (it.hasNext())
				    {
                    	byte[] xmlContent = (byte[])it.next() ;
                        System.out.println("XML   byte content OK ");
				    }
                }
            }
            else
			{
                System.out.println("Wrong number of id, operation and XMLcontent parsed from XML input");
            }
        }
 
		catch (Exception e)
		{
			e.printStackTrace();
	    }

		return ;
    }
}
