/*
 * Adapts the plugin-facing logging interface to DfLogger. Every log method sends the fixed message
 * key "DM_INDEX_AGENT_PLUGIN" with the caller's text as the only element of the parameter array,
 * so that text is not formatted here. Every isXxxEnabled check hands the caller straight to the
 * matching DfLogger query.
 */
package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexLogger;

/**
 * Delegate logging to the DFC logger.
 */
public class FTIndexLogger implements IFTIndexLogger
{
    /**
     * Variants without a Throwable pass null in its place. Callers such as info and the
     * one-argument warn do the same.
     */
    public void debug(Object caller, String msg) {
        DfLogger.debug(caller, "DM_INDEX_AGENT_PLUGIN",
                new String[] { msg }, null);
    }

    public void debug(Object caller, String format, Throwable e){
        DfLogger.debug(caller, "DM_INDEX_AGENT_PLUGIN",
                new String[] { format }, e);
    }

    public boolean isDebugEnabled(Object caller){
        return DfLogger.isDebugEnabled(caller);
    }

    public void error(Object caller, String format, Throwable e){
        DfLogger.error(caller, "DM_INDEX_AGENT_PLUGIN",
                new String[] { format }, e);
    }

    public boolean isErrorEnabled(Object caller){
        return DfLogger.isErrorEnabled(caller);
    }

    public void fatal(Object caller, String format, Throwable e){
        DfLogger.fatal(caller, "DM_INDEX_AGENT_PLUGIN",
                new String[] { format }, e);
    }

    public boolean isFatalEnabled(Object caller){
        return DfLogger.isFatalEnabled(caller);
    }

    public void info(Object caller, String msg){
        DfLogger.info(caller, "DM_INDEX_AGENT_PLUGIN",
                new String[] { msg }, null);
    }

    public boolean isInfoEnabled(Object caller){
        return DfLogger.isInfoEnabled(caller);
    }

    /**
     * Logs the warning with no Throwable. The three-argument overload below carries one.
     */
    public void warn(Object caller, String format){
        DfLogger.warn(caller, "DM_INDEX_AGENT_PLUGIN",
                new String[] { format }, null);
    }
    
    public void warn(Object caller, String format, Throwable e){
        DfLogger.warn(caller, "DM_INDEX_AGENT_PLUGIN",
                new String[] { format }, e);
    }
    
    public boolean isWarnEnabled(Object caller){
        return DfLogger.isWarnEnabled(caller);
    }
}
