/*
 * Stand-in for the repository client library: the client's preferences, read from dfc.properties through
 * stub.repository.Settings. A repeating preference is written key[0], key[1], ...; a single one as key. A preference
 * that the file does not set is defaulted.
 */
package com.seldevia.fc.common;

import java.io.File;

import stub.repository.Settings;

public class DfPreferences
{
    private static final DfPreferences s_instance = new DfPreferences();

    public static DfPreferences getInstance()
    {
        return s_instance;
    }

    /** dfc.data.local_dir, or the temporary folder when it is not set. */
    public String getLocalDir()
    {
        return Settings.get("dfc.data.local_dir", System.getProperty("java.io.tmpdir"));
    }

    public boolean isDefaulted(String key)
    {
        return getValueCount(key) == 0;
    }

    public int getValueCount(String key)
    {
        if (Settings.get(key) != null)
            return 1;
        int count = 0;
        while (Settings.get(key + "[" + count + "]") != null)
            count++;
        return count;
    }

    public String getRepeatingString(String key, int index)
    {
        String value = Settings.get(key + "[" + index + "]");
        return value == null && index == 0 ? Settings.get(key) : value;
    }

    public static DfPreferences access()
    {
        return s_instance;
    }

    /** The folder for exported files: the setting dfc.export_dir, else "export" in the temporary folder. */
    public String getExportDirectory()
    {
        return Settings.get("dfc.export_dir", new File(System.getProperty("java.io.tmpdir"), "export").getPath());
    }
}
