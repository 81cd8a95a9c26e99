/*
 * Stand-in for the task framework: a filter of the contents a task accepts.
 */
package com.seldevia.tcf.task.filter;

public interface ContentFilter
{
}
