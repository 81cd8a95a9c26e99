/*
 * Carries the connection-file errors as plain checked exceptions, built only through package-level
 * factory methods that each fix the message text.
 */
package com.seldevia.server.impl.method.docbaseConnectionFile;

public class DocbaseConnectionFileException extends Exception
{
    static final DocbaseConnectionFileException invalidConnectionFile(String fileName)
    {
        DocbaseConnectionFileException result = new DocbaseConnectionFileException(
                "Invalid DocbaseConnectionFile: '" + fileName + "'");
        return result;
    }

    static final DocbaseConnectionFileException connectionFileNotAFile(String fileName)
    {
        // Uses the same message as invalidConnectionFile, so a path that is not a regular file
        // reads like a malformed file.
        DocbaseConnectionFileException result = new DocbaseConnectionFileException(
                "Invalid DocbaseConnectionFile: '" + fileName + "'");
        return result;
    }

    static final DocbaseConnectionFileException invalidOperation(String tag)
    {
        // The tag is quoted as given, so a missing tag shows as 'null'.
        DocbaseConnectionFileException result = new DocbaseConnectionFileException("Invalid operation '" + tag + "'.");
        return result;
    }

    private DocbaseConnectionFileException(String m)
    {
        super(m);
    }
}
