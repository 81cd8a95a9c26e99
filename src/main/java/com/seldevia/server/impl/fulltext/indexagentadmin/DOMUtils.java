package com.seldevia.server.impl.fulltext.indexagentadmin;

import com.seldevia.fc.internal.xml.XMLUtilsFactory;
import com.seldevia.server.impl.fulltext.indexagent.core.DOMSerializer;

import java.io.IOException;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The agent's DOM helpers (context.DOMUtils) and those that the admin classes add: editing, writing, parsing and
 * searching documents.
 */
class DOMUtils extends com.seldevia.server.impl.fulltext.indexagent.context.DOMUtils
{
    /** The direct children of the element with that tag name. */
    public static Element[] getChildren(Element el, String tagName)
    {
        return getChildren(el, new String[] {tagName});
    }

    /** Replaces the element's text. */
    public static void setChildText(Element el, String text)
    {
        while (el.getFirstChild() != null)
            el.removeChild(el.getFirstChild());
        el.appendChild(el.getOwnerDocument().createTextNode(text));
    }

    public static void writeXmlToFile(String path, Document document) throws IOException
    {
        DOMSerializer.domToFile(path, document);
    }

    public static Document getDocumentObject(String xml) throws SAXException, IOException
    {
        return new XMLUtilsFactory().getParserFactory().getDOMParser().parse(new InputSource(new StringReader(xml)));
    }

    /** The first element of the tag name in the document, or null. */
    public static Node findFirst(Document document, String tagName)
    {
        NodeList nodes = document.getElementsByTagName(tagName);
        return nodes.getLength() == 0 ? null : nodes.item(0);
    }

    /** The element of the tag name whose attribute has the value, after skipping that many such elements; or null. */
    public static Node findFirstDescendentNode(Document document, String tagName, String attrName, String attrValue,
            int skip)
    {
        NodeList nodes = document.getElementsByTagName(tagName);
        for (int i = 0; i < nodes.getLength(); i++)
            if (attrValue.equals(((Element) nodes.item(i)).getAttribute(attrName)) && skip-- == 0)
                return nodes.item(i);
        return null;
    }
}
