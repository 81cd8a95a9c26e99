/*
 * Indexes an XML file by walking its DOM tree. Every element adds a field named after its tag that
 * holds the non-blank text of its subtree, built bottom-up by the recursive getNode, and the
 * root's text also goes into "dmftcontents". External entities resolve to empty input, and one
 * parser built in the constructor serves every call on the handler.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.lucene.filter;

import com.seldevia.fc.internal.xml.IXMLParserFactory;
import com.seldevia.fc.internal.xml.XMLUtilsFactory;
import com.seldevia.server.impl.fulltext.indexagent.plugins.lucene.DocumentHandler;
import com.seldevia.server.impl.fulltext.indexagent.plugins.lucene.DocumentHandlerException;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtilsHandler implements DocumentHandler
{
    public XMLUtilsHandler()
    {
        m_factory = (new XMLUtilsFactory()).getParserFactory();
        m_parser = m_factory.getDOMParser(false);
        // never resolve external entities of indexed documents
        m_parser.setEntityResolver(new EntityResolver()
        {
            // Returning empty input for every entity means DTDs and external entities referenced
            // by a document are never fetched and contribute no text.
            public InputSource resolveEntity(String publicId, String systemId)
            {
                return new InputSource(new StringReader(""));
            }
        });
    }

    /**
     * Returns "" on success; I/O and parse errors are wrapped in DocumentHandlerException with the
     * cause attached, and no fields are added when parsing fails, since parsing comes first.
     */
    public String indexDocument(File file, Document doc, int content_index,
                                IFTIndexLogger logger, String filterAppPath)
            throws DocumentHandlerException
    {
        try
        {

            org.w3c.dom.Document document;
            FileInputStream in = new FileInputStream(file);
            try
            {
                document = m_parser.parse(in);
            } finally
            {
                // Closes the stream whether or not parsing succeeds; a failed close is ignored, so
                // it cannot replace the parse result or exception.
                try
                {
                    in.close();
                } catch (IOException ignored)
                {
                }
            }

            StringBuffer str = new StringBuffer();
            Element element = document.getDocumentElement();
            NodeList children = element.getChildNodes();

            // let's get the entire contents in dmftcontents
            for (int i = 0; i < children.getLength(); i++)
            {
                Node node = children.item(i);
                // Only text and element nodes contribute, so CDATA sections, comments and
                // processing instructions add nothing; non-blank text is kept untrimmed and
                // followed by a space.
                if (node.getNodeType() == Node.TEXT_NODE)
                {
                    String value = node.getNodeValue();
                    if (value.trim().length() > 0)
                    {
                        str.append(value);
                        str.append(" ");
                    }

                } else if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element subelement = (Element) node;
                    str.append(getNode(subelement, doc));
                }
            }

            String name = element.getTagName();
            String value = str.toString();

            // Example: <a>x<b>y</b></a> gives field b = "y " from getNode, then a and dmftcontents
            // both = "x y ".
            doc.add(new Field(name, value, Field.Store.YES, Field.Index.TOKENIZED));
            doc.add(new Field("dmftcontents", value, Field.Store.YES, Field.Index.TOKENIZED));
            return "";
        } catch (java.io.IOException e)
        {
            throw new DocumentHandlerException("IOException occured while parsing xml document: " + e.getMessage(), e);
        } catch (org.xml.sax.SAXException e)
        {
            // The SAXException is logged and then rethrown; this method does no fallback indexing
            // itself.
            logger.warn(this, "SAXException occured while parsing xml document: " + e.getMessage() +
                    " Using StellentHandler to index document");
            throw new DocumentHandlerException("SAXException occured while parsing xml document: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the concatenated text of element's subtree and adds one field per element in it to
     * doc; repeated tags add repeated fields of the same name. Recursion depth follows the nesting
     * depth of the XML.
     */
    public String getNode(Element element, Document doc)
    {
        StringBuffer str = new StringBuffer();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node node = children.item(i);
            if (node.getNodeType() == Node.TEXT_NODE)
            {
                String value = node.getNodeValue();
                if (value.trim().length() > 0)
                {
                    str.append(value);
                    str.append(" ");
                }

            } else if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Element subelement = (Element) node;
                str.append(getNode(subelement, doc));
            }
        }


        String name = element.getTagName();
        String value = str.toString();

        doc.add(new Field(name, value, Field.Store.YES, Field.Index.TOKENIZED));
        return value;
    }

    IXMLParserFactory m_factory;
    DocumentBuilder m_parser;
}
