/*
 * Counts failed work items per configured error code and stops the indexer when a code fails often
 * enough within its time window. The constructor builds one ErrorConfig per configured code,
 * converting the time threshold from seconds to milliseconds. notify passes each status event on,
 * ignores everything except FAILED items with error text, and updates the counter of the first
 * configured code found in that text. The coordinator is kept in a static field so the enum action
 * can reach it, which means the most recently constructed handler's coordinator is the one all
 * actions use.
 */
package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.impl.util.StringUtil;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.context.ErrorHandlerConfig;
import com.seldevia.server.impl.fulltext.indexagent.context.IConfig;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemStatus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ErrorHandler implements IStatusEventListener {
    /**
     * Configured action names must equal a constant name exactly, because the valueOf call in the
     * ErrorConfig constructor throws IllegalArgumentException for any other string and aborts
     * handler construction.
     */
    enum ErrorAction {
        stop {
            @Override
            void execute(String addMsg) {
                DfLogger.info(this, "Stop the indexer: " + addMsg, null, null);
                m_coordinator.stopIndexer();
            }
        };

        abstract void execute(String addMsg);
    }

    private static class ErrorConfig {

        private String m_errorCode;
        private long m_timeThreshold;
        private int m_erroThreshold;
        private ErrorAction m_action;
        private AtomicInteger m_count = new AtomicInteger(0);
        private long m_lastResetTime;

        private ErrorConfig(String errorCode, long timeThreshold, int erroThreshold, String action) {

            m_errorCode = errorCode;
            m_timeThreshold = timeThreshold;
            m_erroThreshold = erroThreshold;
            m_action = ErrorAction.valueOf(action);
            m_lastResetTime = System.currentTimeMillis();
        }

        /**
         * The window is fixed from the last reset rather than sliding. Example with 60000 ms and
         * threshold 3: failures at 0 s, 10 s and 20 s give counts 1, 2 and 3, so the action runs;
         * a failure at 25 s gives 4 and runs it again; a failure at 70 s resets the count to 1.
         */
        void update() {

            int count;
            // The check-and-reset runs under the lock so concurrent updates cannot both reset or
            // lose an increment, while the action itself runs outside the lock.
            synchronized (this) {
                long now = System.currentTimeMillis();
                if (now - m_lastResetTime < m_timeThreshold) {
                    count = m_count.incrementAndGet();
                } else {
                    DfLogger.debug(this, "Counter reset for error: " + m_errorCode, null, null);
                    m_count.set(1);
                    count = 1;
                    m_lastResetTime = now;
                }
            }

            if (count >= m_erroThreshold) {
                // m_timeThreshold is kept in milliseconds
                m_action.execute(count + " items failed in " + (m_timeThreshold / 1000) + " seconds with error " + m_errorCode);
            }
        }
    }

    public ErrorHandler(Coordinator coordinator) {

        m_coordinator = coordinator;

        IConfig config = Context.getInstance().getConfig();
        List<ErrorHandlerConfig> list = config.getErrorConfig();
        if (list == null || list.size() <= 0) {
            return;
        }

        for (ErrorHandlerConfig errorHandlerConfig : list) {
            // A repeated error code in the configuration replaces the earlier entry, since both
            // map to the same key.
            m_errorConfigs.put(errorHandlerConfig.getErrorCode(), new ErrorConfig(errorHandlerConfig.getErrorCode(), errorHandlerConfig.getTimeThreshold() * 1000L, errorHandlerConfig.getErroThreshold(), errorHandlerConfig.getAction()));
        }
    }

    @Override
    public boolean notify(IWorkItem item) {

        if (item.getStatus() != ItemStatus.FAILED) {
            return true;
        }

        String errorsAndWarnings = item.errorsAndWarningsToString();
        if (StringUtil.isEmptyOrNull(errorsAndWarnings)) {
            return true;
        }

        // Only one code is counted per failed item, and with several matching codes the one chosen
        // depends on the map's unspecified iteration order.
        for (Map.Entry<String, ErrorConfig> stringErrorConfigEntry : m_errorConfigs.entrySet()) {
            if (errorsAndWarnings.contains(stringErrorConfigEntry.getKey())) {
                stringErrorConfigEntry.getValue().update();
                break;
            }
        }

        // Always returns true.
        return true;
    }

    private Map<String, ErrorConfig> m_errorConfigs = new ConcurrentHashMap<String, ErrorConfig>();
    /**
     * Static, so every handler instance and the enum constant share whichever coordinator was
     * assigned last.
     */
    private static Coordinator m_coordinator;
}
