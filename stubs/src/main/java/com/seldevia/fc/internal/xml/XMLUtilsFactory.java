/*
 * Stand-in for the repository client library's XML helpers, on the JDK's JAXP: parsers, new documents and a
 * serializer. The line width of the output format is not kept: JAXP does not wrap lines.
 */
package com.seldevia.fc.internal.xml;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUtilsFactory
{
    public IXMLParserFactory getParserFactory()
    {
        return new IXMLParserFactory() {
            public DocumentBuilder getDOMParser()
            {
                return getDOMParser(false);
            }

            public DocumentBuilder getDOMParser(boolean validating)
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(validating);
                factory.setValidating(validating);
                if (validating)
                    factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                            XMLConstants.W3C_XML_SCHEMA_NS_URI);
                try
                {
                    return factory.newDocumentBuilder();
                }
                catch (ParserConfigurationException e)
                {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        };
    }

    public Document newDocument()
    {
        return getParserFactory().getDOMParser().newDocument();
    }

    public IXMLOutputFormat getXMLOutputFormat()
    {
        return new Format();
    }

    public IXMLSerializer getXMLSerializer()
    {
        return new IXMLSerializer() {
            private OutputStream m_out;
            private Format m_format = new Format();

            public void setOutputStream(OutputStream out)
            {
                m_out = out;
            }

            public void setOutputFormat(IXMLOutputFormat format)
            {
                m_format = (Format) format;
            }

            public void serialize(Document document) throws IOException
            {
                write(document);
            }

            public void serialize(Element element) throws IOException
            {
                write(element);
            }

            private void write(Node node) throws IOException
            {
                try
                {
                    Transformer t = TransformerFactory.newInstance().newTransformer();
                    t.setOutputProperty(OutputKeys.METHOD, m_format.method);
                    t.setOutputProperty(OutputKeys.ENCODING, m_format.encoding);
                    t.setOutputProperty(OutputKeys.INDENT, m_format.indenting ? "yes" : "no");
                    t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(m_format.indent));
                    t.transform(new DOMSource(node), new StreamResult(m_out));
                    m_out.flush();
                }
                catch (TransformerException e)
                {
                    throw new IOException("Cannot serialize the document: " + e.getMessage(), e);
                }
            }
        };
    }

    private static class Format implements IXMLOutputFormat
    {
        String method = "xml";
        String encoding = "UTF-8";
        boolean indenting;
        int indent;

        public void setMethod(String method)
        {
            this.method = method.toLowerCase();
        }

        public void setEncoding(String encoding)
        {
            this.encoding = encoding;
        }

        public void setLineWidth(int width)
        {
        }

        public void setIndenting(boolean indenting)
        {
            this.indenting = indenting;
        }

        public void setIndent(int indent)
        {
            this.indent = indent;
        }
    }
}
