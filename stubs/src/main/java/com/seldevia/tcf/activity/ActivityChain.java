/*
 * Stand-in for the task framework: an activity made of other activities, performed one after the other.
 */
package com.seldevia.tcf.activity;

import java.util.List;

public class ActivityChain extends Activity
{
    private final List m_activities;

    public ActivityChain(String identifier, List activities)
    {
        super(identifier, null, new TaskProperties());
        m_activities = activities;
    }

    /** The activities of the chain, in order. */
    public List getActivities()
    {
        return m_activities;
    }
}
