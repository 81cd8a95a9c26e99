/*
 * Stand-in for the task framework: one input content of a task, holding an object.
 */
package com.seldevia.tcf.content;

public interface Content
{
    Object getObject();
}
