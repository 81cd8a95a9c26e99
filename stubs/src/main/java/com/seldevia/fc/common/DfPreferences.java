/*
 * Stand-in for the repository client library: the client's preferences, from the settings file (dfc.properties).
 */
package com.seldevia.fc.common;

import java.io.File;

import stub.repository.Settings;

public class DfPreferences
{
    private static final DfPreferences s_preferences = new DfPreferences();

    public static DfPreferences access()
    {
        return s_preferences;
    }

    /** The folder for exported files: the setting dfc.export_dir, else "export" in the temporary folder. */
    public String getExportDirectory()
    {
        return Settings.get("dfc.export_dir", new File(System.getProperty("java.io.tmpdir"), "export").getPath());
    }
}
