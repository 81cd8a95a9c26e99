/*
 * Stand-in for the task framework: a task output kept in memory.
 */
package com.seldevia.tcf.task.io;

public class ByteArrayTaskOutput implements TaskOutput
{
}
