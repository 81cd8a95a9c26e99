/*
 * Part of the stand-in for the repository client library: the one settings file, dfc.properties, read from the
 * file named by the system property dfc.properties.file, or else from the class path.
 */
package stub.repository;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Settings
{
    private static Properties s_properties;

    public static synchronized Properties all()
    {
        if (s_properties == null)
        {
            Properties p = new Properties();
            String file = System.getProperty("dfc.properties.file");
            try
            {
                InputStream in = file != null ? new FileInputStream(file)
                        : Settings.class.getClassLoader().getResourceAsStream("dfc.properties");
                if (in != null)
                {
                    p.load(in);
                    in.close();
                }
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Cannot read the settings " + file + ": " + e.getMessage(), e);
            }
            s_properties = p;
        }
        return s_properties;
    }

    public static String get(String key)
    {
        String value = all().getProperty(key);
        return value == null ? null : value.trim();
    }

    public static String get(String key, String defaultValue)
    {
        String value = get(key);
        return value == null ? defaultValue : value;
    }
}
