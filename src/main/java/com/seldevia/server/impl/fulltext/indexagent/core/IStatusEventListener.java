package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;

/**
 * A status event listener is a component interested in receiving status events
 * on an observed object. Event listeners register with event transmitters to
 * communicate events through calls to their own
 * {@link IStatusEventListener#notify(IWorkItem)} method. As communication is
 * expected to run synchronously to reduce messaging overhead, the notify method
 * is expected to return as fast as possible.
 */
public interface IStatusEventListener
{
    /**
     * Notifies the listener about an event.
     *
     * @param workItem is the work item that caused the event.  Can be null if the
     * specific work item is not available.
     */
    boolean notify(IWorkItem workItem);
}
