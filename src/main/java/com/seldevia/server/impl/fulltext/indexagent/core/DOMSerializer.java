/*
 * Turns a DOM document into indented UTF-8 XML through the platform's XMLUtilsFactory serializer.
 * domToStream does the actual formatting, domToString captures its output in memory, and domToFile
 * writes that string to a file.
 */
package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.internal.xml.IXMLOutputFormat;
import com.seldevia.fc.internal.xml.IXMLSerializer;
import com.seldevia.fc.internal.xml.XMLUtilsFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.w3c.dom.Document;

/**
 * Serializes DOM documents to strings, streams and files.
 */
public class DOMSerializer {
  /**
   * Only static methods are provided, so instances are not created.
   */
  private DOMSerializer() {};

  public static String domToString(
      Document dom)
          throws IOException {

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    domToStream(dom, out);
    // Decoded as UTF-8 to match the encoding set in domToStream.
    return out.toString("UTF-8");
  }

  public static void domToStream(
      Document dom,
      OutputStream out)
          throws IOException {

    XMLUtilsFactory factory = new XMLUtilsFactory();
    IXMLSerializer serializer = factory.getXMLSerializer();
    serializer.setOutputStream(out);
    IXMLOutputFormat outputFormat = factory.getXMLOutputFormat();
    // Output is XML, UTF-8, wrapped at 72 characters, and indented two spaces per nesting level.
    outputFormat.setMethod("XML");
    outputFormat.setEncoding("UTF-8");
    outputFormat.setLineWidth(72);
    outputFormat.setIndenting(true);
    outputFormat.setIndent(2);
    serializer.setOutputFormat(outputFormat);
    serializer.serialize(dom);
  }

  public static void domToFile(
      String fileName,
      Document dom)
          throws IOException {
    // The whole document is serialized before the file is opened, so a serialization error leaves
    // no file created or truncated.
    String xmlString = domToString(dom);
    Writer out =
      new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
    try {
      out.write(xmlString);
      out.flush();
    } finally {
      // Closing in finally releases the file handle even when the write fails.
      out.close();
    }
  }
}
