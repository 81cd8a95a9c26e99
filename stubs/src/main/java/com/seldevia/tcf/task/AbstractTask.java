/*
 * Stand-in for the task framework: the base of task classes.
 */
package com.seldevia.tcf.task;

public abstract class AbstractTask implements Task
{
}
