package com.seldevia.server.impl.fulltext.indexagent.queue;

import com.seldevia.server.impl.fulltext.indexagent.status.IResource;
import com.seldevia.server.impl.fulltext.indexagent.status.IResourceCounters;

public abstract class AbstractQueue
        implements IQueueSource, IQueueSink, IResource {

    public static final String STATS_COUNTER_SIZE = "Size";

    /**
     * lowAlarm is a percentage of queueSize. For example, queueSize 200 and lowAlarm 20 give a
     * high level of 200 and a low level of round(40) + 1 = 41.
     */
    public AbstractQueue(int queueSize, int lowAlarm, IQueueSensor queueSensor) {
        m_sensor = queueSensor;
        float low = lowAlarm / 100.0f;

        m_highLevel = queueSize;
        m_lowLevel  = Math.round(queueSize * low) + 1;
    }

    /**
     * Records queue related statistics.
     */
    public void gatherStats(IResourceCounters counters) {
        counters.put(STATS_COUNTER_SIZE, new Integer(size()));
    }

    /**
     * Call this method when an item is put in the queue.
     */
    protected void onPut() {
        // Fires on every put while the size is at or above the high level, not only when the level
        // is first crossed. A null sensor turns off both alarms.
        if ((size() >= m_highLevel) && (m_sensor != null)) {
            m_sensor.high(this);
        }
    }

    /**
     * Call this method when an item is taken from the queue.
     */
    protected void onTake() {
        // Likewise fires on every take while the size is at or below the low level.
        if ((size() <= m_lowLevel) && (m_sensor != null)) {
            m_sensor.low(this);
        }
    }

    private int m_lowLevel;
    private int m_highLevel;
    private IQueueSensor m_sensor;

}
