/*
 * Reads named settings from a DOM config element: each read finds the first direct child element
 * with the given tag, joins that child's direct text nodes, and returns the result as a string,
 * int or boolean. A missing child gives null for strings and false for booleans. A missing or
 * empty integer fails with a BadConfigException that names the file.
 */
package com.seldevia.server.impl.fulltext.indexagent.context;

import java.util.Vector;

public class DOMUtils
{

	public DOMUtils()
	{
	}

	/**
	 * Returns null when no such direct child exists, and an empty string when the child has no
	 * text nodes.
	 */
	public static String readStringParam(String name, org.w3c.dom.Element elem)
	{
		return getChildTextOptional(elem, name);
	}

	public static int readIntegerParam(String name, org.w3c.dom.Element elem, String fileName)
		throws BadConfigException
	{
		String value = getChildTextOptional(elem, name);
		if(value == null || value.length() == 0)
			throw BadConfigException.makeInvalidXMLException(fileName, "Parameter " + name + " must be specified.", null);
		try
		{
			// Parsing does not trim, so "12" gives 12 but " 12" fails and is reported as a
			// bad-config error.
			return (new Integer(value)).intValue();
		}
		catch(NumberFormatException e)
		{
			throw BadConfigException.makeInvalidXMLException(fileName, "NumberFormatException reading value " + name, e);
		}
	}

	public static boolean readBooleanParam(String name, org.w3c.dom.Element elem)
	{
		String value = getChildTextOptional(elem, name);
		// The match ignores case: "TRUE" gives true, while "yes", an empty value or a missing
		// child gives false.
		return value != null && value.equalsIgnoreCase("true");
	}

	public static String getChildText(org.w3c.dom.Element el)
	{
		org.w3c.dom.NodeList nodes = el.getChildNodes();
		StringBuffer text = new StringBuffer();
		// Only TEXT_NODE children count, so text inside nested elements or CDATA sections is left
		// out.
		for(int i = 0; i < nodes.getLength(); i++)
			if(nodes.item(i).getNodeType() == org.w3c.dom.Node.TEXT_NODE)
				text.append(nodes.item(i).getNodeValue());

		return text.toString();
	}

	public static org.w3c.dom.Element getChild(org.w3c.dom.Element el, String tagName)
	{
		// getElementsByTagName searches all descendants, so the parent check keeps only direct
		// children, and the first one in document order wins.
		org.w3c.dom.NodeList nodes = el.getElementsByTagName(tagName);
		for(int i = 0; i < nodes.getLength(); i++)
			if(nodes.item(i).getParentNode() == el)
				return (org.w3c.dom.Element)nodes.item(i);

		return null;
	}

	public static org.w3c.dom.Element[] getChildren(org.w3c.dom.Element el, String tagNames[])
	{
		Vector elements = new Vector();
		org.w3c.dom.NodeList nodes = el.getChildNodes();
		for(int i = 0; i < nodes.getLength(); i++)
		{
			// A child is added once for each matching entry in tagNames, so a name repeated in
			// tagNames adds the same child twice.
			for(int j = 0; j < tagNames.length; j++)
				if(nodes.item(i).getNodeName().equals(tagNames[j]))
					elements.addElement(nodes.item(i));

		}

		org.w3c.dom.Element result[] = new org.w3c.dom.Element[elements.size()];
		elements.copyInto(result);
		return result;
	}

	private static String getChildTextOptional(org.w3c.dom.Element el, String tagName)
	{
		org.w3c.dom.Element child = getChild(el, tagName);
		if(child != null)
			return getChildText(child);
		else
			return null;
	}
}
