/*
 * Stand-in for the repository client library's XML helpers: makes DOM parsers.
 */
package com.seldevia.fc.internal.xml;

import javax.xml.parsers.DocumentBuilder;

public interface IXMLParserFactory
{
    DocumentBuilder getDOMParser();

    /** A parser that validates against the schema that the document names when validating is true. */
    DocumentBuilder getDOMParser(boolean validating);
}
