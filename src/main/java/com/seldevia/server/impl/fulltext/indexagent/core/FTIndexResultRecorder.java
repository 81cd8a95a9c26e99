/*
 * Records asynchronous indexing results for one work item. Each status setter builds a message
 * from the code and first parameter, logs it under its own key, stores the status and message on
 * the item, and notifies the active item registry. addWarning only formats and appends a warning
 * to the item: it neither changes the status nor notifies the registry.
 */
package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.queue.IActiveItemRegistry;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemStatus;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexResultRecorder;

public class FTIndexResultRecorder implements IFTIndexResultRecorder
{
    public FTIndexResultRecorder(IWorkItem item,
            IActiveItemRegistry activeItemRegistry)
    {
        m_item = item;
        m_activeItemRegistry = activeItemRegistry;
    }

    public void setStatusIndex(String messageCode, String[] params)
    {
        setStatus(messageCode, params,
                "DM_INDEX_AGENT_RECEIVED_FT_CALLBACK_INDEX",
                ItemStatus.INDEX);
    }

    private void setStatus(String messageCode, String[] params,
            String messageKey, ItemStatus status)
    {
        String message = getMessage(messageCode, params);

        DfLogger.debug(this, messageKey, new String[] { m_item.getObjectId(),
                message }, null);
        // The item is updated before the registry is notified, so the notification already sees
        // the new status and message.
        m_item.updateWithMessage(status, message);
        m_activeItemRegistry.notify(m_item);
    }

    public void addWarning(String messageCode, String[] params)
    {
        String message = getMessage(messageCode, params);

        message = DfLogger.getFullMessage(
                "DM_INDEX_AGENT_RECEIVED_FT_CALLBACK_WARN",
                new String[] { m_item.getObjectId(), message });
        m_item.addWarning(message);
    }

    public void setStatusDone(String messageCode, String[] params)
    {
        setStatus(messageCode, params,
                "DM_INDEX_AGENT_RECEIVED_FT_CALLBACK_DONE",
                ItemStatus.DONE);
    }

    public void setStatusError(String messageCode, String[] params)
    {
        setStatus(messageCode, params,
                "DM_INDEX_AGENT_RECEIVED_FT_CALLBACK_ERROR",
                ItemStatus.FAILED);

    }

    /**
     * Only params[0] is used. For example, code "E1" with params {"x", "y"} gives "E1 x". Null or
     * empty params leave just the code.
     */
    private String getMessage(String messageCode, String[] params)
    {
        String message = messageCode;
        if (params != null && params.length > 0)
            message = message + " " + params[0];
        return message;
    }

    private final IWorkItem m_item;
    private final IActiveItemRegistry m_activeItemRegistry;
}
