/*
 * Stand-in for the task framework: access to the activity templates of the registry. The stand-in's activities
 * name their task class themselves, so no template is read through it.
 */
package com.seldevia.tcf.activity.registry;

public interface ActivityTemplateDAO
{
}
