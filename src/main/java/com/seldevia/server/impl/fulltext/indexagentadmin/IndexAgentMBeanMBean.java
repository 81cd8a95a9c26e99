package com.seldevia.server.impl.fulltext.indexagentadmin;

/**
 * The IndexAgentMBeanMBean class interface defines all the methods available for the MBean that corresponds to the Index Agent attributes.
 */
public interface IndexAgentMBeanMBean
{
    /**
     * Returns whether this is a Documentum MBean.
    */
    public Boolean isDctmMBean();

    /**
     * Returns the index agent name.
    */
    public String getName();

    /**
     * Returns the index agent description.
     */
    public String getDescription();

    /**
     * Returns the index agent type.
     */
    public String getType();

    /**
     * Returns the index agent current status.
     */
    public String getStatus();

    /**
     * Returns the index agent current locale.
     */
    public String getLocale();

    /**
     * Sets the index agent current locale.
     */
    public void setLocale(String locale);

    /**
     * Returns the index agent heartbeat frequency.
     */
    public Integer getHeartbeatNotificationInterval();

    /**
     * Sets the index agent heartbeat frequency.
     */
    public void setHeartbeatNotificationInterval(Integer interval);

    /**
     * Download the Log File.
     */
    public String downloadLogFile();

    /**
     * Returns the name of the Log File.
     */
    public String getLogFileName();

    /**
     * Returns the index agent log file size.
     */
    public Long getLogFileSize();

    /**
     * Returns the current log level.
     */
    public String getLogLevel();

    /**
     * Sets the current log level.
     */
    public void setLogLevel(String logLevel);

    /**
     * Returns the list of log levels.
     */
    public String[] getLogLevelsList();

    /**
     * Returns the list of show lines.
     */
    public String[] getShowLinesList();

    /**
     * Returns the list of No Of Lines.
     */
    public String[] getNoOfLinesList();

    /**
     * Returns true, if the Log Level Lines field have been enabled.
     */
    public Boolean getIsLogLevelLinesEnabled();

    /**
     * Returns the content of the log file.
     */
    public String getLogFileLines(String strLevel, String strShow, Integer noOfLines);
}
