package com.seldevia.server.impl.fulltext.ftintegrity.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Reads test/program parameters from the resource file 'TestParams.properties'.
 */

class TestParams
{

    private static Properties mRes;

    static
    {
        mRes = new Properties();

        try
        {
            //Look for the property file using the class loader, so it can find it from a jar file.
            InputStream input = TestParams.class.getClassLoader()
                    .getResourceAsStream("TestParams.properties");
            // If the file is not on the class path the properties stay empty, so every key reads
            // as missing.
            if (input != null)
            {
                mRes.load(input);
                input.close();
            }
        }
        catch (IOException e)
        {
            // After a read error mRes is null, and getString then returns the given default.
            mRes = null;
        }
    }

    /**
     * Gets a resource string from the parameter file. Returns <code>null</code>
     * if the parameter does not exist.
     * 
     * @param strKey
     *            Key for parameter whose value is to be obtained.
     * @return Parameter value (<code>String</code>) or <code>null</code>.
     */
    static String getString(String strKey)
    {
        return getString(strKey, null);
    }

    /**
     * Gets a resource string from the parameter file. Returns the default value
     * if the parameter does not exist.
     * 
     * @param strKey
     *            Key for parameter whose value is to be obtained.
     * @param strDefault
     *            Value to return if parameter is not found.
     * @return Parameter value (<code>String</code>) or the default value.
     */
    static synchronized String getString(String strKey, String strDefault)
    {
        try
        {
            if (mRes == null)
                return strDefault;

            // A trailing colon is dropped, so "-fo:" is looked up as "-fo". Keys in the file are
            // therefore written without it.
            if (strKey.endsWith(":"))
                strKey = strKey.substring(0, strKey.length() - 1);

            String strResult = mRes.getProperty(strKey);
            if (strResult == null)
                strResult = strDefault;

            return strResult;
        }
        catch (MissingResourceException e)
        {
            return strDefault;
        }
    }
}
