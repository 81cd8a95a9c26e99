/*
 * Stand-in for the task framework: reads activities from the registry.
 */
package com.seldevia.tcf.activity.registry;

import com.seldevia.tcf.activity.Activity;

public interface ActivityDAO
{
    /** The activity of that identifier; an error when the registry has none. */
    Activity get(String identifier) throws Exception;
}
