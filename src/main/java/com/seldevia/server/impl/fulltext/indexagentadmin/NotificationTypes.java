/*
 * Lists the kinds of index agent notification; each constant fixes a short type string and a
 * readable description, and its two getters return them unchanged.
 */
package com.seldevia.server.impl.fulltext.indexagentadmin;

/**
 * The NotificationTypes class contains all the index agent notification types.
 */
public enum NotificationTypes
{
    /**
     * The first string is returned by getNotificationType, the second by getDescription; valueOf
     * looks constants up by their own name, not by the type string.
     */
    INDEX_AGENT_ATTRIBUTE_CHANGED_NOTIFICATION        ("Attributes",                "The attributes have been updated"),
    INDEX_AGENT_DOWNLOAD_LOG_FILES_NOTIFICATION       ("DownloadLogFiles",          "The Log file has been downloaded"),
    INDEX_AGENT_GET_LOG_FILE_LINES_NOTIFICATION       ("GetLogFileLines",           "Log file lines received"),
    INDEX_AGENT_STARTED_NOTIFICATION                  ("Started",                   "Index agent has been started"),
    INDEX_AGENT_STOPPED_NOTIFICATION                  ("Stopped",                   "Index agent has been stopped"),
    INDEX_AGENT_SHOW_STATUS_REPORT_NOTIFICATION       ("ShowStatusReport",          "Index agent status report has been generated");
    
    /**
     * Both fields are set only by the constructor and never changed afterwards.
     */
    private String m_notificationType = null;
    private String m_description = null;

    /**
     * Constructor.
     *
     */
    NotificationTypes(String type, String description)
    {
        m_notificationType = type;
        m_description = description;
    }

    /**
     * Returns the notification type.
     */
    public String getNotificationType()
    {
        return m_notificationType;
    }
    
	/**
     * Returns the description associated with the notification type.
     */
    public String getDescription()
    {
        return m_description;
    }

}
