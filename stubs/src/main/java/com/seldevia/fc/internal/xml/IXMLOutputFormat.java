/*
 * Stand-in for the repository client library's XML helpers: how a serializer writes.
 */
package com.seldevia.fc.internal.xml;

public interface IXMLOutputFormat
{
    void setMethod(String method);

    void setEncoding(String encoding);

    void setLineWidth(int width);

    void setIndenting(boolean indenting);

    void setIndent(int indent);
}
