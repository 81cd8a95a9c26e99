/*
 * Stand-in for the task framework: where a task puts its output.
 */
package com.seldevia.tcf.task.io;

public interface TaskOutput
{
}
